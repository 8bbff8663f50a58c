/*
 * Parses a CQL string once to learn its table and the column names its placeholders fill, then
 * maps positional bind values onto those names and binds them into a statement prepared for the
 * keyspace. The constructor's parse must happen before either setVariableBinding method, because
 * both read setNames and names by position. A single row fills singleQueryAttributes and
 * singleQueryValue, which getQueryStatement binds. A batch fills one QueryAttributes per row and
 * sets isBatch. Consistency starts at the default read level until resetConsistency replaces it.
 */
package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.framework.cassandra.PrepareStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreparedQuery extends CQueryAbstract{
    /**
     * Replaced with a new PrepareStatement on each getPreparedStatement or getQueryStatement call.
     */
    PrepareStatement statement;
    List<Object[]> values;
    /**
     * WHERE-clause column names for SELECT, UPDATE and DELETE, or the column list for INSERT, in
     * the order their values follow any SET values in a bind row.
     */
    List<String> names = new ArrayList<String>();
    /**
     * Columns assigned in an UPDATE's SET clause; their values come first in each bind row.
     */
    List<String> setNames = new ArrayList<String>();
    private ConsistencyLevel consistency = CassandraConstants.defaultReadConsistency;
    Object singleQueryValue[];

    List<Object[]> getValues() {
        return this.values;
    }

    Object[] getSingleQueryValue() {
        return this.singleQueryValue;
    }
    /**
     * Set only by setVariableBindingForBatch and never cleared.
     */
    Boolean isBatch = false;
    String keyspaceName;
    String tableName;

    PreparedStatement getPreparedStatement() throws Exception {
    	// The keyspace is the lowercased name given to the constructor, and query is the full text
    	// as given, because the constructor's trimming reassigns only its local parameter.
    	statement = new PrepareStatement(keyspaceName,query);
    	return statement.getPreparedStatement();
    }

    QueryAttributes singleQueryAttributes = new QueryAttributes();
    List<QueryAttributes> multipleQueryAttribtues = new ArrayList<QueryAttributes>();
    private String query;
    
    public String getQuery() {
    	return this.query;
    }

    public PreparedQuery(String keyspace, String query) throws Exception {
        this.query = query;
        keyspaceName = keyspace.toLowerCase();
        // s is the lowercased text following the keyspace prefix, so it starts with the table
        // name; a query that lacks the keyspace name fails here with an index error.
        String s = query.toLowerCase().split(keyspaceName + ".")[1];

        if (query.toLowerCase().startsWith("select")
                || query.toLowerCase().startsWith("update")
                || query.toLowerCase().startsWith("delete")) {
            // For these statements the table name ends at the first space, so "select * from
            // ks.users where id = ?" gives "users".
            int tableEndIndex = s.indexOf(" ");
            tableName = s.substring(0, tableEndIndex);
            query = query.substring(tableEndIndex);
            String[] words = query.split("\\s"); // splits the query on whitespace
            // The SET, WHERE and USING keywords switch which list a key goes into; keys seen
            // outside SET and WHERE, such as after USING, are dropped.
            Boolean isSetValue = false;
            Boolean isWhereClause = false;
            String prevString = "";

            for (String singleWord : words) {
            	if(singleWord.equalsIgnoreCase("set")) {
            		isSetValue = true;
            	}
            	else if(singleWord.equalsIgnoreCase("where")) {
            		isSetValue = false;
            		isWhereClause = true;
            	}
            	else if(singleWord.equalsIgnoreCase("using")) {
            		isSetValue = false;
            		isWhereClause = false;
            	}
            	else {
                	// Only '=' pairs yield keys: in "a = ?" it is the word before the '=', in
                	// "a=?" and "a=" the text before it, and for "=?" the previous word. Other
                	// operators such as IN or > add no name.
                	String key = "";
                    if (singleWord.equals("=")) {
                        key = prevString;
                    } else if (singleWord.endsWith("=")) {
                        key = singleWord.split("=")[0];
                    } else if (singleWord.contains("=")) {
                        if (singleWord.startsWith("=")) {
                            key = prevString;
                        } else {
                            String keyValues[] = singleWord.split("=");
                            if (keyValues.length > 0) {
                                key = keyValues[0];
                            }
                        }
                    }
                    if(key.length() > 0)
                    {
	                    if(isSetValue)
	                    {
	                    	setNames.add(key);
	                    }
	                    else if(isWhereClause)
	                    {
	                    	names.add(key);
	                    }
                    }
            	}

                /*
                 * #################### KEY NAME EXTRACTING LOGIC
                 * ###################################### Input strings can be
                 * 1. key= 2. key =value 3. key = value 4. key=value 5.key= value
                 */

                prevString = singleWord;
            }
        } else if (query.toLowerCase().startsWith("insert")) {
            // For INSERT the table name ends at the first '(' and is trimmed, so "ks.users (id,
            // name)" gives "users".
            int tableEndIndex = s.indexOf("(");
            tableName = s.substring(0, tableEndIndex).trim();

            Pattern pat = Pattern.compile("\\((.*?)\\)");
            Matcher m = pat.matcher(query);
            Boolean name = false;
            int nameLength = 0;

            // The first parenthesized group is the column list. Each later group is only checked
            // for having as many comma-separated entries as there are columns, and a mismatch is
            // logged, not rejected.
            while (m.find()) {
                if (!name) {
                    // Names are split on commas and trimmed; Arrays.asList gives a fixed-size list.
                    String[] namesArray = m.group(1).trim().split("\\s*,\\s*");
                    nameLength = namesArray.length;
                    names = Arrays.asList(namesArray);
                    name = true;
                } else {
                    if (m.group().split(",").length != nameLength) {
                        LoggerUtil.cassandraLogger.log(Level.INFO, "NAME AND VALUE COUNT MISMATCH");
                    }
                }
            }
        }
    };

    public void setVariableBindingForBatch(List<Object[]> values) {
        this.isBatch = true;
        this.values = values;
        // Each row is read positionally: the first setNames.size() values go to SET columns, the
        // next names.size() to WHERE or INSERT columns, and any remainder becomes query extras.
        // With setNames [a], names [id] and row [5, 7, 60], a=5 is an update clause, id=7 a
        // condition and 60 an extra.
        for (int i = 0; i < values.size(); i++) {
            QueryAttributes singleValues = new QueryAttributes();
            for(int j=0;j<setNames.size();j++)
            {
            	String key = setNames.get(j);
                singleValues.setUpdateClauses(key, values.get(i)[j]);
            }
            int k = 0;
            for (int j = setNames.size(); j < values.get(i).length; j++, k++) {
            	if (k < names.size()) {
            		String key = names.get(k);
            		singleValues.set(key, values.get(i)[j]);
                }
            	else {singleValues.setQueryExtras(values.get(i)[j]);}
            }
            this.multipleQueryAttribtues.add(singleValues);
        }
    }

    /**
     * Applies the same positional mapping as the batch form to one row, and keeps the raw array
     * for binding in getQueryStatement.
     */
    public void setVariableBindingForSingle(Object[] values) {
        this.singleQueryValue = values;
        for(int i=0;i<setNames.size();i++)
        {
        	String key = setNames.get(i);
            this.singleQueryAttributes.setUpdateClauses(key, values[i]);
        }
        int j = 0;
        for (int i = setNames.size(); i < values.length; i++, j++) {
            if (j < names.size()) {
                String key = names.get(j);
                singleQueryAttributes.set(key, values[i]);
            }
            else {
                singleQueryAttributes.setQueryExtras(values[i]);
            }
        }
    }

    @Override
    void resetConsistency(Consistency consistency) {
        this.consistency = consistency.getConsistency();
    };

    @Override
    public BoundStatement getQueryStatement() throws Exception {
    	statement = new PrepareStatement(keyspaceName,query);
        // Prepares afresh and binds singleQueryValue in array order, so the values must follow
        // placeholder order; batch rows are not bound here.
        return statement.getPreparedStatement().bind(this.singleQueryValue).setConsistencyLevel(this.consistency);
    }

    @Override
    public String getKeyspaceName() {
        return keyspaceName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public QueryAttributes getQueryAttributes() {
        return this.singleQueryAttributes;
    }

    public List<QueryAttributes> getBatchQueryAttributes() {
        return this.multipleQueryAttribtues;
    }

    public Boolean isBatch() {
        return this.isBatch;
    }
}
