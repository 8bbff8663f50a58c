/*
 * Keeps a per-instance registry of Cassandra schemas by key, a list of keyspace names and the
 * driver's keyspace metadata. Both registries keep the first entry given and ignore repeats.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchemaMapper {
	
	private HashMap<String,CassandraSchema> schemaHolder = new HashMap<String,CassandraSchema>();
	
	private List<KeyspaceMetadata> keyspaceMetadata;
	
	  void setKeyspaceMetadata(List<KeyspaceMetadata> keyspaceMetadata) {
	    this.keyspaceMetadata = keyspaceMetadata;
	  }
	  
	/**
	 * Returns the live map, so changes made by callers affect this mapper.
	 */
	public HashMap<String,CassandraSchema> getSchemaHolder(){
		return this.schemaHolder;
	}
	
	/**
	 * The first schema stored under a key wins; later calls with the same key are ignored.
	 */
	public void setSchemaHolder(String key,CassandraSchema schema){
		if(!schemaHolder.containsKey(key)){
			schemaHolder.put(key, schema);
		}
	}
	
	private ArrayList<String> keyspaces = new ArrayList<String>();
	
	public ArrayList<String> getKeyspaces(){
		return this.keyspaces;
	}

	/**
	 * Adds a keyspace name only once, keeping insertion order.
	 */
	public void setKeyspaces(String keyspace){
		if(!keyspaces.contains(keyspace)){
			keyspaces.add(keyspace);
		}
	}

  List<KeyspaceMetadata> getKeyspaceMetadata() {
    return keyspaceMetadata;
  }
	
}
