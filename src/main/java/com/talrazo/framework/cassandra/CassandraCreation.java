/*
 * Reads a schema XML from a file path, an already parsed root node or an input stream, and creates
 * the described tables and indexes on the given session. The path and stream overloads only parse
 * the XML and pass the root node to the node overload, which does all the building and executing.
 * The node overload first turns each table under each database element into a CREATE TABLE string.
 * When index creation is enabled, it also groups CREATE INDEX strings by keyspace. It then runs
 * all table statements, followed by a USE and the indexes for each keyspace group. Errors are
 * logged, never thrown: a bad table statement is skipped, a bad index stops the rest of its group,
 * and any error while parsing aborts before anything runs.
 */
package com.talrazo.framework.cassandra;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.datastax.oss.driver.api.core.CqlSession;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

/**
 * CassandraCreation class is created to create the schema that is defined in the
 * schema XML file
 *
 *
 */
class CassandraCreation {

	/**
	 * Creates the base schema required to start
	 * This is done based on the details present in the schema XML
	 * file
	 *
	 * @param CqlSession session
	 */
	static void cassandraSchemaCreation(CqlSession session, String xmlpath)
	{
		LoggerUtil.cassandraLogger.log(Level.INFO, "INTO SCHEMA CREATION");
		FileInputStream fis = null;
		try
		{
			// The stream is closed in the finally block whether parsing succeeds or not. A missing
			// file or a parse error is only logged, so the caller cannot tell failure from
			// success.
			fis =  new FileInputStream(xmlpath);
			XMLDataReader reader = new XMLDataReader(fis);
			XMLNode rootnode = reader.getRootNode();
			cassandraSchemaCreation(session, rootnode);
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Creates the base schema required to start
	 * This is done based on the details present in the schema XML
	 * file
	 *
	 * @param CqlSession session
	 * @param XMLNode rootnode - the rootnode of the schema file
	 * is passed
	 */
	static void cassandraSchemaCreation(CqlSession session, XMLNode rootnode)
	{
		LoggerUtil.cassandraLogger.log(Level.INFO, "INTO SCHEMA CREATION");

		FileInputStream fis =  null;
		try
		{
			// Table statements are collected here. Each Properties in cassandraIndexes maps one
			// keyspace name to its list of CREATE INDEX strings. availableKeyspaces records which
			// keyspaces already have such an entry.
			List<String> cassandraCreateStatements = new ArrayList<String>();
			List<Properties> cassandraIndexes = new ArrayList<>();
			ArrayList<String> availableKeyspaces = new ArrayList<String>();
			// Only a root whose name attribute is "cassandra" is read. For any other root, the
			// lists stay empty, nothing runs, and the completion message is still logged.
			if (rootnode.getAttribute("name").equals("cassandra"))
			{
				Vector<XMLNode> nodes = rootnode.getChildNodes();
				int nodesize = nodes.size();
				for (int i = 0; i < nodesize; i++)
				{
					XMLNode node = nodes.get(i);
					if (node.getNodeName().equals("database"))
					{
						// A ParsingException here or below ends the whole parse in the outer
						// catch, so tables from earlier database elements are not created either.
						String keyspaceName = node.getAttribute("name").toString();
						//SANITY CHECK FOR KEYSPACE NAME
						if(keyspaceName.contains("-"))
						{
							throw new ParsingException("KEYSPACE NAME CANNOT HAVE CHARACTERS LIKE - "+keyspaceName);
						}
						Vector<XMLNode> keyspaceCreationItems = node.getChildNodes();
						for (XMLNode item : keyspaceCreationItems)
						{
							if (item.getNodeName().equals("table"))
							{
								// The table name is qualified with the keyspace, e.g. keyspace
								// "ks" and table "users" give "ks.users".
								String tableName = keyspaceName + "." + item.getAttribute("name");
								String columns = "";
								// The closing parenthesis is added only after every child of the
								// table has been read.
								String keys = "PRIMARY KEY(";
								Vector<XMLNode> tableNodes = item.getChildNodes();
								String attributeClause ="";
								Boolean attributesAvailable = false;
								for (XMLNode columnNodes : tableNodes)
								{
									if (columnNodes.getNodeName().equals("columns"))
									{
										if (columnNodes.getChildNode("primary-key") == null)
										{
											throw new ParsingException("CANNOT DEFINE A TABLE WITHOUT A PRIMARY KEY. TABLE NAME ==>"+tableName);
										}
										Vector<XMLNode> columnParts = columnNodes.getChildNodes();
										for (XMLNode columnNode : columnParts)
										{
											if (columnNode.getNodeName().equals("column"))
											{
												String columnName = columnNode.getAttribute("name").toString();
												String value = columnNode.getChildNode("data-type").getNodeValue();
												// Generic types may be written with entities, e.g.
												// "map&lt;text,int&gt;" becomes "map<text,int>".
												value = value.replaceAll("&lt;", "<");
												value = value.replaceAll("&gt;", ">");
												// Each column adds "name type," so the PRIMARY KEY
												// clause can follow directly, e.g. "id int,name
												// text,".
												columns = columns + columnName + " " + value + ",";
											}
											else if (columnNode.getNodeName().equals("primary-key"))
											{
												Vector<XMLNode> keyNodes = columnNode.getChildNodes();
												String partitionKey ="";
												String clusteringKey="";
												for (XMLNode keyNode : keyNodes)
												{
													if (keyNode.getNodeName().equals("row-keys"))
													{
														// Partition keys are looked up by the names row-key1
														// to row-keyN, where N is the child count, so they
														// must be numbered in sequence from 1. For example,
														// two keys a and b give "(a,b)".
														int partitionKeysCount = keyNode.getChildCount();
														partitionKey = partitionKey+"(";
														for (int j = 1; j <= partitionKeysCount; j++)
														{
															XMLNode key = keyNode.getChildNode("row-key" + j);
															partitionKey = partitionKey + key.getNodeValue();
															if (j != partitionKeysCount)
															{
																partitionKey = partitionKey + ",";
															}
														}
														partitionKey = partitionKey + ")";
													}
													else if (keyNode.getNodeName().equals("column-keys"))
													{
														// The leading comma separates the clustering part
														// from the partition part. For example, column-key1
														// c gives ",c", so keys becomes "PRIMARY
														// KEY((a,b),c".
														clusteringKey=",";
														int clusteringKeysCount = keyNode.getChildCount();
														for (int j = 1; j <= clusteringKeysCount; j++)
														{
															XMLNode key = keyNode.getChildNode("column-key" + j);
															clusteringKey=clusteringKey+key.getNodeValue();
															if (j != clusteringKeysCount)
															{
																clusteringKey=clusteringKey+",";
															}
														}
													}
												}
												keys = keys + partitionKey + clusteringKey;
											}

										}
									}
									else if (columnNodes.getNodeName().equals("order-by"))
									{
										// The first table option opens with WITH and each later
										// one joins with AND. order-by and attributes share this
										// flag, so their order in the XML sets the clause order.
										if (attributesAvailable)
										{
											attributeClause = attributeClause+" AND ";
										}
										else
										{
											attributeClause = attributeClause+" WITH ";
											attributesAvailable = true;
										}
										attributeClause = attributeClause + "CLUSTERING ORDER BY (";
										Vector<XMLNode> orderconfigs = columnNodes.getChildNodes();
										// Commas go between entries, counted over all children.
										// Each child needs key and order children, e.g. ts and
										// DESC give "CLUSTERING ORDER BY (ts DESC)".
										int childCount = orderconfigs.size();
										int count=0;
										for (XMLNode config : orderconfigs)
										{
											count++;
											String key = config.getChildNode("key").getNodeValue();
											String orderType = config.getChildNode("order").getNodeValue();
											attributeClause = attributeClause + key+" "+orderType;
											if(count != childCount)
											{
												attributeClause = attributeClause + ",";
											}
										}
										attributeClause = attributeClause + ")";
									}
									else if (columnNodes.getNodeName().equals("attributes"))
									{
										Vector<XMLNode> attributes = columnNodes.getChildNodes();
										for(XMLNode attributeNode : attributes)
										{
											if (attributeNode.getNodeName().equals("attribute"))
											{
												XMLNode name = attributeNode.getChildNode("name");
												XMLNode value = attributeNode.getChildNode("value");
												if (attributesAvailable)
												{
													attributeClause = attributeClause+" AND ";
												}
												else
												{
													attributeClause = attributeClause+" WITH ";
													attributesAvailable = true;
												}
												// Name and value are inserted verbatim, so any
												// quoting the value needs must already be in the
												// XML.
												attributeClause = attributeClause + name.getNodeValue()+"="+value.getNodeValue();
											}
											else if (attributeNode.getNodeName().equals("multi-node-attribute"))
											{
												String attributeName = attributeNode.getAttribute("name").toString();
												XMLNode innerNodeName = attributeNode.getChildNode("name");
												XMLNode innerNodeValue = attributeNode.getChildNode("value");
												// The name attribute plus inner name and value make
												// a one-entry map literal. For example, compaction,
												// class and X give "compaction={'class':'X'}".
												String innerNodeString = "{'"+innerNodeName.getNodeValue()+"':'"+innerNodeValue.getNodeValue()+"'}";
												if (attributesAvailable)
												{
													attributeClause = attributeClause+" AND ";
												}
												else
												{
													attributeClause = attributeClause+" WITH ";
													attributesAvailable = true;
												}
												attributeClause = attributeClause + attributeName+"="+innerNodeString;
											}
										}
									}
								}
								keys = keys + ")";
								// For example, the result is "CREATE TABLE ks.users(id int,name
								// text,PRIMARY KEY((id)))" followed by any WITH clause.
								cassandraCreateStatements.add("CREATE TABLE " + tableName + "(" + columns + keys + ")" + attributeClause);
							}
							else if (item.getNodeName().equals("index") && CassandraConstants.isIndexCreationEnabled())
							{
								/**
								 * IF INDEX CREATION IS ENABLED THEN IT ADDS INDEXES IN PROPERTIES
								 * WITH KEYSPACE AS KEY AND VALUE AS A LIST THAT HAS THE CREATE INDEX QUERIES
								 * REQUIRED. EACH PROPERTY CORRESPONDS TO A NEW KEYSPACE THAT CONTAINS INDEXES
								 * THEREFORE IS REQUIRED TO GROUP THE INDEXES BASED ON KEYSPACE. THE ARRAY LIST CONTAINS
								 * THE QUERIES. THE ARRAY LIST "availableKeyspaces" IS USED IS TO CHECK IF THE KEYSPACE IS
								 * AVAILABLE IF AVAILABLE APPEND TO EXISTING TEMPORARY CREATED PROPERTY "tempIndexProps"
								 * A COPY OF CASSANDRAINDEXES
								 * IF NOT AVAILABLE ADD A NEW PROPERTY TO CASSANDRAINDEXES
								 */


								String indexname = item.getAttribute("name").toString();
								// Each table child gives one CREATE INDEX with the shared index
								// name, e.g. "CREATE INDEX idx ON users(email);". The table name
								// is not qualified, which is why a USE of the keyspace runs before
								// these statements.
								Vector<XMLNode> tableNodes =  item.getChildNodes();
								for(XMLNode tableNode : tableNodes)
								{
									String indexStatement = "CREATE INDEX "+indexname+" ON ";
									if(tableNode.getNodeName().equals("table")){
										String tableName = tableNode.getAttribute("name").toString();
										XMLNode childNode = tableNode.getChildNode("column");
										String columnName = childNode.getNodeValue();
										String index = indexStatement+tableName+"("+columnName+");";
										// The first index of a keyspace adds a new Properties at
										// the end of the list. Later ones append to that
										// keyspace's existing list in place, and the rebuild keeps
										// the same objects and order. So there is one entry per
										// keyspace, in first-seen order.
										if(cassandraIndexes.size() == 0)
										{
											ArrayList<String> indexes = new ArrayList<String>();
											indexes.add(index);
											Properties props = new Properties();
											props.put(keyspaceName,indexes);
											cassandraIndexes.add(props);
											availableKeyspaces.add(keyspaceName);
										}
										else
										{
											if(availableKeyspaces.contains(keyspaceName))
											{
												ArrayList<Properties> tempIndexProps = new ArrayList<Properties>();
												for(Properties availableProps : cassandraIndexes)
												{
													if(availableProps.containsKey(keyspaceName))
													{
														List<String> availableItems = (List)availableProps.get(keyspaceName);
														availableItems.add(index);
														availableProps.put(keyspaceName, availableItems);
														tempIndexProps.add(availableProps);
													}
													else
													{
														tempIndexProps.add(availableProps);
													}
												}
												cassandraIndexes.clear();
												cassandraIndexes.addAll(tempIndexProps);
											}
											else
											{
												availableKeyspaces.add(keyspaceName);
												ArrayList<String> indexes = new ArrayList<String>();
												indexes.add(index);
												ArrayList<Properties> tempIndexProps = new ArrayList<Properties>();
												Properties props = new Properties();
												props.put(keyspaceName, indexes);
												tempIndexProps.add(props);
												cassandraIndexes.addAll(tempIndexProps);
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// All tables run before any index so that the indexed tables exist. A failing
			// statement is logged and the loop moves on.
			for(String query : cassandraCreateStatements)
			{
				LoggerUtil.cassandraLogger.log(Level.INFO, query);
				try
				{
					session.execute(query);
				}
				catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e)+"QUERY FAILED===>"+query);
				}
			}
			LoggerUtil.cassandraLogger.log(Level.INFO, "INDEXES===>"+cassandraIndexes.toString());
			for(Properties queryProps : cassandraIndexes)
			{
				LoggerUtil.cassandraLogger.log(Level.INFO, "PROPS===>"+queryProps.toString());
				String query = null;
				try
				{
					// query holds the statement last attempted, for the error log. An exception
					// skips the remaining indexes of this group, but the next group still runs.
					for(Object keySpace : queryProps.keySet())
					{
						query = "USE "+keySpace+";";
						session.execute("USE "+keySpace+";");
						List<String> queries = (List)(queryProps.get(keySpace));
						for(String queryUsed : queries)
						{
							query = queryUsed;
							session.execute(queryUsed);
						}
					}
				}
				catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "POSSIBLE QUERY FAILED===>"+query+".CHECK IF INDEX HAS GOT CREATED"+LoggerUtil.getStackTrace(e));
				}
			}
			LoggerUtil.cassandraLogger.log(Level.INFO, "CASSANDRA BASE SCHEMA HAS BEEN CREATED.");
		}
		catch (Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Parses the given stream and passes its root to the node overload. Parse errors are logged,
	 * not thrown.
	 */
	static void cassandraSchemaCreation(CqlSession session, InputStream stream)
	{
		FileInputStream fis = null;
		try
		{
			XMLDataReader reader = new XMLDataReader(stream);
			XMLNode rootnode = reader.getRootNode();
			cassandraSchemaCreation(session, rootnode);
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
				}
			}
		}
	}
}
