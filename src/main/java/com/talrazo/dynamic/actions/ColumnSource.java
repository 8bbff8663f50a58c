/*
 * Builds Java source text for a final constants class named after the upper-cased table, holding
 * the keyspace and table names plus a name constant and a data-type constant for each column.
 */
package com.talrazo.dynamic.actions;

import java.util.List;

import org.json.JSONObject;

public class ColumnSource implements Creation{
    String sourceCode="package com.talrazo.constants.schema;";
    String className;
    /**
     * Each column needs string keys name and type, and this must run before getSourceCode.
     * Example: name user_id with type uuid yields USER_ID="user_id" and USER_ID_DATATYPE="uuid".
     */
    public void setColumns(List<JSONObject> columns) throws Exception{
        for(JSONObject column:columns){
            sourceCode+="public static final String "+column.getString("name").toUpperCase()+"="+"\""+column.getString("name")+"\";";
            sourceCode+="public static final String "+column.getString("name").toUpperCase()+"_DATATYPE="+"\""+column.getString("type")+"\";";
        }
    }
    @Override
    public String getSourceCode() {
        // The closing brace goes only on the returned copy, so repeated calls give the same text.
        return sourceCode+"}";
    }

    public ColumnSource(String keyspace,String table){
        className=table.toUpperCase();
        sourceCode=sourceCode+" public final class "+className+"{";
        sourceCode=sourceCode+"public static final String KEYSPACE="+"\""+keyspace+"\";";
        sourceCode=sourceCode+"public static final String TABLE="+"\""+table+"\";";
    }

    @Override
    public String getClassName() {
        return this.className;
    }
}
