/*
 * Produces source for a final constants class named after the upper-cased keyspace, holding only a
 * KEYSPACE constant set to the keyspace name as given.
 */
package com.talrazo.dynamic.actions;

public class KeyspaceSource implements Creation
{
	String sourceCode="package com.talrazo.constants.schema;";
	String className;
	@Override
	public String getSourceCode() {
		return sourceCode+"}";
	}
	public KeyspaceSource(String keyspace){
		className=keyspace.toUpperCase();
		sourceCode=sourceCode+" public final class "+className+"{";
		sourceCode=sourceCode+"public static final String KEYSPACE="+"\""+keyspace+"\";";
	}

	@Override
	public String getClassName() {
		return className;
	}
}
