/*
 * Loads a schema XML, and optionally a separate replication XML, and records what it finds in the
 * static CassandraSchemaHolder. It registers keyspaces, table schemas, columns, row and column
 * keys, check columns and indexes. createJar walks each database child of a root whose name
 * attribute is "cassandra" in document order. A database's keyspace is registered only if it has
 * replication attributes, taken either from the database itself or from a matching entry in the
 * replication file. While walking, createJar calls removeEmptyNodes, which changes the parsed
 * document. The constructor also writes the shared CassandraConstants.jarDir.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;

import java.io.FileInputStream;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemaParser {

	String xmlPath;
	String replicationXML;
	String jarDir;

	/**
	 * Assigning the static CassandraConstants.jarDir means the most recently constructed parser
	 * decides the value every other user of that field sees.
	 */
	public SchemaParser(String schemaXMLPath, String replication, String jarpath) {
		xmlPath = schemaXMLPath;
		replicationXML = replication;
		jarDir = jarpath;
		CassandraConstants.jarDir = jarpath;
	}

	/**
	 * Every exception is logged here and thrown on to the caller. Keyspaces and tables registered
	 * before the error stay registered.
	 */
	public void createJar() throws Exception {
		FileInputStream fis = null;
		LoggerUtil.cassandraLogger.log(Level.INFO, "INTO SCHEMA CREATION  " + replicationXML);

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the schema files
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse(String) treats xmlPath as a URI, so a plain path is resolved against the
			// working directory.
			Document doc = db.parse(xmlPath);

			NodeList list_replication = null;
			Document doc_replication = null;
			// When a replication file is given, inline replication attributes no longer register
			// keyspaces. Each database name must instead match the name attribute of one of this
			// file's entries.
			if (replicationXML != null) {
				DocumentBuilderFactory dbf_replication = DocumentBuilderFactory.newInstance();
				dbf_replication.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf_replication.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db_replication = dbf_replication.newDocumentBuilder();
				doc_replication = db_replication.parse(replicationXML);
				list_replication = doc_replication.getElementsByTagName("database-replication-attributes");
				if (list_replication.getLength() == 0) {
					throw new ParsingException("REPLICATION FILE IS HAVING EMPTY ENTRIES");
				}
			}

			dbf.setValidating(false);
			doc.normalize();
			Element rootNode = doc.getDocumentElement();
			// With any other root name nothing is registered, but createSchemaObjects still runs
			// when jarDir is set.
			if (rootNode.getAttribute("name").equals("cassandra")) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, rootNode.toString());
				NodeList nodes = rootNode.getChildNodes();
				int nodesize = nodes.getLength();
				for (int i = 0; i < nodesize; i++) {
					Node node = nodes.item(i);

					// The length was read once, and removeEmptyNodes can detach database nodes
					// from this live list, so the last indexes can run past its end.
					if (node == null)
						continue;

					if (node.getNodeName().equals("database")) {

						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Boolean replicationPresent = false;
							Element database = (Element) node;
							String keyspaceName = database.getAttribute("name").toString();
							NodeList keyspaceCreationItems = node.getChildNodes();

							// Without a replication file, every database needs at least one inline
							// replication child, or parsing stops before any of its tables are
							// registered.
							if (this.replicationXML == null) {
								for (int j = 0; j < keyspaceCreationItems.getLength(); j++) {
									Node item = keyspaceCreationItems.item(j);

									if (item.getNodeName().equals("database-replication-attributes")) {
										replicationPresent = true;
										break;
									}
								}
								if (!replicationPresent)
									throw new ParsingException(
											"NO REPLICATION ATTRIBUTES PRESENT FOR DATABASE " + keyspaceName);
							}

							// Keyspace registration happens inside this child loop. In the
							// replication-file case the lookup runs on the first child, including
							// a whitespace text node, and the contains check skips it for later
							// children. A database with no child nodes is neither registered nor
							// rejected.
							for (int j = 0; j < keyspaceCreationItems.getLength(); j++) {
								Node item = keyspaceCreationItems.item(j);

								// setKeyspaces is called once for each inline replication child,
								// so two such children register the name twice.
								if (this.replicationXML == null
										&& item.getNodeName().equals("database-replication-attributes"))
									CassandraSchemaHolder.schemaHolder.setKeyspaces(keyspaceName);

								if (this.replicationXML != null
										&& !CassandraSchemaHolder.getKeyspaces().contains(keyspaceName)) {
									boolean added = false;
									int replicationNodesLength = list_replication.getLength();
									for (int k = 0; k < replicationNodesLength; k++) {
										Node replicationNode = list_replication.item(k);

										if (replicationNode.getNodeType() != Node.ELEMENT_NODE)
											continue;

										Element replicationElement = (Element) replicationNode;
										if (!replicationElement.getAttribute("name").equals(keyspaceName))
											continue;

										added = true;
										CassandraSchemaHolder.schemaHolder.setKeyspaces(keyspaceName);
										break;
									}
									if (!added)
										throw new ParsingException(
												"REPLICATION FILE DOES NOT HAVE AN ENTRY FOR ==>" + keyspaceName);
								}

								// The schema object is stored before its columns are read, so a
								// table later rejected for lacking a primary key stays in the
								// holder.
								if (item.getNodeName().equals("table")) {
									Boolean isNewTable = true;

									Element tableElement = (Element) item;
									String tableName = tableElement.getAttribute("name").toString();

									if (isNewTable)
										LoggerUtil.cassandraLogger.log(Level.SEVERE, "NEW TABLES TO BE ADDED " + tableName);

									CassandraSchema tableSchema = new CassandraSchema(keyspaceName, tableName);
									CassandraSchemaHolder.setSchema(keyspaceName, tableName, tableSchema);


									if(tableElement.hasAttribute("conditionRequired")) {
										// Boolean.valueOf gives true only for "true" in any letter
										// case; every other value, including an empty one, gives
										// false.
										Boolean conditionRequired = Boolean.valueOf(tableElement.getAttribute("conditionRequired"));
										tableSchema.setConditionRequired(conditionRequired);
									}

									NodeList tableNodes = item.getChildNodes();

									Boolean hasPrimaryKey = false;

									for (int k = 0; k < tableNodes.getLength(); k++) {
										Node columnNodes = tableNodes.item(k);
										
										// Only "columns" children are read; the primary-key
										// element is expected inside columns, next to the column
										// elements.
										if (columnNodes.getNodeName().equals("columns")) 
										{
											NodeList columnParts = columnNodes.getChildNodes();
											for(int m = 0; m< columnParts.getLength(); m++) {
												Node column = columnParts.item(m);
												
												if(column.getNodeType() != Node.ELEMENT_NODE)
													continue;

												Element columnNode = (Element)column;
												if(columnNode.getNodeName().equals("column")) {
													JSONObject columnObject = new JSONObject();
													// Column names are lower-cased, while the data-type
													// text is stored as written.
													final String columnName = columnNode.getAttribute("name").toString().toLowerCase();
													columnObject.put("name", columnName);
													NodeList columnChilds = columnNode.getChildNodes();
													for(int c = 0;c<columnChilds.getLength(); c++) {
														if(column.getNodeType() != Node.ELEMENT_NODE)
															continue;
														Node columnTypeNode = columnChilds.item(c);
														if(columnTypeNode.getNodeName().equals("data-type")) {
															columnObject.put("type", columnTypeNode.getTextContent());
														}
													}
													tableSchema.insertNewColumn(columnObject);
													// check="true" marks the column. With idSplitter,
													// idPosition must also be present: getAttribute
													// returns "" for a missing attribute and
													// Integer.valueOf then throws NumberFormatException.
													// For example, idSplitter="_" with idPosition="2"
													// passes "_" and 2.
													if(columnNode.hasAttribute("check")) {
														final Boolean checkValue = Boolean.valueOf(columnNode.getAttribute("check"));
														if(checkValue) {
															if(columnNode.hasAttribute("idSplitter")) {
																final String idSplitter = columnNode.getAttribute("idSplitter").toString();
																final int idPosition = Integer.valueOf(columnNode.getAttribute("idPosition").toString());
																tableSchema.setCheckColumnAttributes(columnName, idSplitter, idPosition);
															}else {
																tableSchema.setCheckColumnAttributes(columnName);
															}
														}
													}
												}else if(columnNode.getNodeName().equals("primary-key")) {
													hasPrimaryKey = true;
													NodeList keyNodes = columnNode.getChildNodes();
													for(int keys = 0;keys<keyNodes.getLength();keys++) {
														Node keyNode = keyNodes.item(keys);
														if(keyNode.getNodeType() != Node.ELEMENT_NODE)
															continue;
														NodeList partitionKeys = keyNode.getChildNodes();
														for(int rowKey = 0; rowKey<=partitionKeys.getLength(); rowKey++) {
															final Node key = partitionKeys.item(rowKey);
															if(key == null)
																continue;
															if(key.getNodeType() == Node.ELEMENT_NODE) {
																if(keyNode.getNodeName().equals("row-keys")) {
																	tableSchema.insertRowKey(key.getTextContent().toLowerCase());
																}else if(keyNode.getNodeName().equals("column-keys")) {
																	tableSchema.insertColumnKey(key.getTextContent().toLowerCase());
																}
															}
														}
													}
												}
											}
											// hasPrimaryKey is per table, not per columns element.
											// A second columns element without a key therefore
											// passes if an earlier one had a key, and a table with
											// no columns element is never checked.
											if(!hasPrimaryKey) {
												throw new ParsingException("CANNOT DEFINE A TABLE WITHOUT A PRIMARY KEY. TABLE NAME ==>" + tableName);
											}
										}
									}
								}

								// Each table child of an index names the table in its name
								// attribute and the indexed column in its text content. The table
								// must be registered by an earlier table element of the same
								// database.
								if (item.getNodeName().equals("index")) {
									Element indexItem = (Element) item;
									String indexname = indexItem.getAttribute("name").toString();

									NodeList tableNodes = item.getChildNodes();

									for (int k = 0; k < tableNodes.getLength(); k++) {
										Node tableNode = tableNodes.item(k);
										if (tableNode.getNodeName().equals("table")) {

											Element tableNodeElement = (Element) tableNode;
											String tableName = tableNodeElement.getAttribute("name").toString();
											String columnName = tableNode.getTextContent();
											// A missing table surfaces here as a
											// NullPointerException, which is only logged, so the
											// remaining index entries and databases are still
											// processed.
											try{
												CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(keyspaceName, tableName);
												schemaObject.setIndex(indexname, columnName);
											}catch(NullPointerException n) {
												LoggerUtil.cassandraLogger.log(Level.SEVERE, "TABLE "+tableName+" not configured "
														+ "when trying to create index\n" + LoggerUtil.getStackTrace(n));
											}
										}
									}
								}
							}
						}
						// Detaches the database node when nothing but replication attributes is
						// left in it; the next node then takes its index in the live list.
						if (removeEmptyNodes(node))
							i--;
					}
				}

			}

			LoggerUtil.cassandraLogger.log(Level.SEVERE, "CREATION ");
			// createSchemaObjects runs only after the whole walk, so it sees every keyspace and
			// table registered above.
			if (jarDir != null)
				CassandraSchemaHolder.createSchemaObjects();

		} catch (Exception e) {
			// The exception is rethrown unchanged after logging, so callers get the original type
			// and message.
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
				}
			}
		}

	}

	/**
	 * Returns true when the node has no element child other than database-replication-attributes;
	 * text and comment children do not count, and a node with no children counts as empty. In that
	 * case the node is detached from its parent, which shortens the parent's live child list by
	 * one.
	 */
	public Boolean removeEmptyNodes(Node node) {
		NodeList remainingNodes = node.getChildNodes();
		Boolean isEmptyNode = true;
		for (int temp = 0; temp < remainingNodes.getLength(); temp++) {
			Node tempNode = remainingNodes.item(temp);
			// make sure it's element node.
			if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
				if (!tempNode.getNodeName().equals("database-replication-attributes")) {
					isEmptyNode = false;
					break;
				}
			}
		}
		if (isEmptyNode) {
			node.getParentNode().removeChild(node);
		}
		return isEmptyNode;
	}
}
