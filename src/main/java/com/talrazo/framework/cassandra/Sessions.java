/*
 * Stores driver sessions by name and resolves alias names to them. A lookup tries the name itself
 * first, then the alias mapping.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.session.Session;

import java.util.HashMap;

public class Sessions {
	
	private HashMap<String,CqlSession> cassandraSessions = new HashMap<String,CqlSession>();

	private HashMap<String,String> commonCassandraSessionsMapping = new HashMap<String,String>();
	
	public void setCommonCassandraSessionsMapping(String sessionName,String sessionType) {
		commonCassandraSessionsMapping.put(sessionName, sessionType);
	}
	
	public HashMap<String,CqlSession> getCassandraSessions(){
		return this.cassandraSessions;
	}
	
	/**
	 * Example: with alias "reports" mapped to "main", get("reports") returns the "main" session.
	 * An unknown name, or an alias whose target is absent, gives null.
	 */
	public CqlSession get(String sessionName){
		if(this.cassandraSessions.containsKey(sessionName)) {
			return this.cassandraSessions.get(sessionName);
		}else if(commonCassandraSessionsMapping.containsKey(sessionName)) {
			return this.cassandraSessions.get(commonCassandraSessionsMapping.get(sessionName));
		}
		return null;
	}
	
	/**
	 * A name already holding a non-null session keeps it; the new session is stored only when the
	 * name is absent or maps to null.
	 */
	public void put(String sessionName,CqlSession session){
		//only add if not exist 
		if(! cassandraSessions.containsKey(sessionName) ||
				cassandraSessions.get(sessionName) == null) {
			cassandraSessions.put(sessionName, session);
		}
	}
	
	/**
	 * Removes only the named session; alias mappings are kept, so aliases pointing to it then
	 * resolve to null.
	 */
	Session removeSession(String sessionName) {
		if(this.cassandraSessions.containsKey(sessionName)){
			return this.cassandraSessions.remove(sessionName);
		}
		return null;
	}
}
