/*
 * Reads an XML schema description and prepares a Cassandra schema from it, with replication
 * settings taken either from each database element or from a separate replication file.
 * getNewSchema walks every database element in turn. It creates missing keyspaces through
 * createKeyspaces, registers each table's columns, keys and options in CassandraSchemaHolder, and
 * runs CREATE INDEX statements directly. Tables already in the live keyspace metadata, and indexes
 * it handles, are removed from the DOM, and removeEmptyNodes drops databases left with only
 * replication attributes. The pruned document is then serialized and passed to CassandraCreation,
 * while any exception ends the run with a log entry and a false result.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.datastax.oss.driver.api.core.metadata.schema.TableMetadata;
import com.datastax.oss.driver.api.core.servererrors.AlreadyExistsException;
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CassandraSchemaOperations {
	/**
	 * Builds and runs a CREATE KEYSPACE statement from a database-replication-attributes element
	 * whose element children each hold a name and a value child; elements with any other name are
	 * ignored. A pair enters the list when its value child is read, so within a pair the name must
	 * come before the value. With a null session the statement is only logged.
	 */
	private static void createKeyspaces(CqlSession session, Element replicationNode, String keyspaceName) {
		if (replicationNode.getNodeName().equals("database-replication-attributes")) {
			NodeList attributeNodes = replicationNode.getChildNodes();
			String replicationParameter = " WITH replication = {";
			int childCount = attributeNodes.getLength();
			List<String> replicationParams = new ArrayList<String>();
			for (int i = 0; i < childCount; i++) {
				String param = "";
				Node attributeNode = attributeNodes.item(i);
				if (attributeNode.getNodeType() == Node.ELEMENT_NODE) {
					NodeList attributes = attributeNode.getChildNodes();
					for (int j = 0; j < attributes.getLength(); j++) {
						Node attribute = attributes.item(j);
						if (attribute.getNodeName().equals("name")) {
							param += ("'" + attribute.getTextContent() + "'");
						} else if (attribute.getNodeName().equals("value")) {
							param += (" : '" + attribute.getTextContent() + "'");
							replicationParams.add(param);
						}

					}

				}

			}
			// Joins the pairs with commas, so class/SimpleStrategy and replication_factor/3 give
			// {'class' : 'SimpleStrategy','replication_factor' : '3'}. With no pairs, get(-1)
			// throws IndexOutOfBoundsException outside the try, and the exception reaches the
			// caller's catch.
			for (int k = 0; k < replicationParams.size() - 1; k++) {
				replicationParameter += (replicationParams.get(k) + ",");
			}
			replicationParameter += replicationParams.get(replicationParams.size() - 1);

			replicationParameter += "}";
			// The keyspace name goes in unquoted and unchanged, for example CREATE KEYSPACE shop
			// WITH replication = {...}.
			String createKeySpace = "CREATE KEYSPACE " + keyspaceName + " " + replicationParameter;
			LoggerUtil.cassandraLogger.log(Level.INFO, createKeySpace);
			try {
				if (session != null) {
					session.execute(createKeySpace);
				}
			} catch (AlreadyExistsException e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, keyspaceName + " ALREADY EXISTS ");

			} catch (Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE,
						LoggerUtil.getStackTrace(e) + "QUERY FAILED===>" + createKeySpace);

			}

		}

	}

	/**
	 * Returns true only when the pruned document reached CassandraCreation without an exception; a
	 * null session, disabled schema creation, an empty document or any failure gives false.
	 * replicationXML may be null, and then every database element must carry its own replication
	 * attributes.
	 */
	public static Boolean getNewSchema(CqlSession session, String xmlPath, String replicationXML) {
		Boolean isEmptyDoc = false;
		Boolean cassandraSchemaCreated = false;
		FileInputStream fis = null;
		LoggerUtil.cassandraLogger.log(Level.INFO, "INTO SCHEMA CREATION  " + replicationXML);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing schema files
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xmlPath);

			NodeList list_replication = null;
			Document doc_replication = null;
			if (replicationXML != null) {
				DocumentBuilderFactory dbf_replication = DocumentBuilderFactory.newInstance();
				dbf_replication.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf_replication.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db_replication = dbf_replication.newDocumentBuilder();
				doc_replication = db_replication.parse(replicationXML);

				list_replication = doc_replication.getElementsByTagName("database-replication-attributes");
				// A replication file must contain at least one database-replication-attributes
				// element somewhere; otherwise the run stops before any keyspace work.
				if (list_replication.getLength() == 0) {
					throw new ParsingException("REPLICATION FILE IS HAVING EMPTY ENTRIES");
				}
			}
			dbf.setValidating(false);
			doc.normalize();
			// If this metadata is null, every keyspace counts as absent, createKeyspaces is tried
			// for each, and no table is recognised as existing.
			List<KeyspaceMetadata> keyspaceMetaData = CassandraSchemaHolder.schemaHolder.getKeyspaceMetadata();
			Element rootNode = doc.getDocumentElement();

			// Only a root whose name attribute is cassandra is processed. Any other root leaves
			// isEmptyDoc false, so the unchanged document still goes to CassandraCreation below
			// when a session is given.
			if (rootNode.getAttribute("name").equals("cassandra")) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, rootNode.toString());
				// The case and quote flags are read from this root first and stay in static fields
				// for later calls.
				CassandraSchemaManager.setSchemaProps(rootNode);
				NodeList nodes = rootNode.getChildNodes();
				int nodesize = nodes.getLength();
				for (int i = 0; i < nodesize; i++) {
					Node node = nodes.item(i);
					if ((node != null) && (node.getNodeName().equals("database"))) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Boolean replicationPresent = false;
							// singledbData lives for the whole database element, so the metadata
							// found in the replication step is what later table children are
							// compared against.
							KeyspaceMetadata singledbData = null;
							Element database = (Element) node;
							String keyspaceName = database.getAttribute("name").toString();
							String commonSession = database.getAttribute("commonsession");
							// getAttribute returns an empty string for an absent attribute, so the
							// length test skips databases without commonsession.
							if (commonSession != null && commonSession.length() > 0) {
								AccessWrapper.setCommonSessionMapping(keyspaceName, commonSession);
							}
							NodeList keyspaceCreationItems = node.getChildNodes();
							// Without a replication file, a database lacking its own attributes
							// element throws and stops the whole run, and keyspaces created for
							// earlier databases stay in place.
							if (replicationXML == null) {
								for (int j = 0; j < keyspaceCreationItems.getLength(); j++) {
									Node item = keyspaceCreationItems.item(j);
									if (item.getNodeName().equals("database-replication-attributes")) {
										replicationPresent = true;
										break;
									}
								}
								if (replicationPresent == false) {
									throw new ParsingException(
											"NO REPLICATION ATTRIBUTES PRESENT FOR DATABASE " + keyspaceName);
								}
							}
							for (int j = 0; j < keyspaceCreationItems.getLength(); j++) {
								Node item = keyspaceCreationItems.item(j);
								Boolean keyspacePresent = false;

								// Children are handled in document order, so tables listed before
								// the attributes element are processed while singledbData is still
								// null, and all of them are treated as new.
								if (replicationXML == null
										&& item.getNodeName().equals("database-replication-attributes")
										&& keyspaceMetaData != null) {
									for (KeyspaceMetadata keyspaceData : keyspaceMetaData) {
										if (keyspaceData.getName().toString().equalsIgnoreCase(keyspaceName)) {
											singledbData = keyspaceData;
											keyspacePresent = true;
											break;
										}
									}
									if (keyspacePresent == false) {
										// With schema creation disabled no keyspace is created,
										// but the name is still registered below.
										if (!CassandraConstants.getDisableSchemaCreation()) {
											createKeyspaces(session, (Element) item, keyspaceName);

										}
									}

									// Registered whether the keyspace already existed, was just
									// created, or failed to be created.
									CassandraSchemaHolder.schemaHolder.setKeyspaces(keyspaceName);

								}
								// With a replication file, this lookup runs on the first child of
								// the database whatever its kind, so an existing keyspace is found
								// before any table. The getKeyspaces check keeps it from running
								// for a keyspace already listed there.
								if (replicationXML != null
										&& !CassandraSchemaHolder.getKeyspaces().contains(keyspaceName)) {
									int replicationNodesLength = list_replication.getLength();
									boolean replicationAttributesPresent = false;

									for (int k = 0; k < replicationNodesLength; k++) {
										Node replicationNode = list_replication.item(k);
										if (replicationNode.getNodeType() == Node.ELEMENT_NODE) {
											Element replicationElement = (Element) replicationNode;
											// Entries are matched on their name attribute,
											// ignoring case, and only the first match is used.
											if (replicationElement.getAttribute("name").equalsIgnoreCase(keyspaceName)) {
												replicationAttributesPresent = true;
												if (keyspaceMetaData != null) {
													for (KeyspaceMetadata keyspaceData : keyspaceMetaData) {
														if (keyspaceData.getName().toString()
																.equalsIgnoreCase(keyspaceName)) {
															singledbData = keyspaceData;
															keyspacePresent = true;
															break;
														}
													}
												}

												if (keyspacePresent == false) {
													if (!CassandraConstants.getDisableSchemaCreation()) {
														createKeyspaces(session, replicationElement, keyspaceName);
													}
												}
												CassandraSchemaHolder.schemaHolder.setKeyspaces(keyspaceName);
												break;
											}

										}

									}
									// A database with no entry in the replication file throws and
									// ends the run.
									if (replicationAttributesPresent == false) {
										throw new ParsingException(
												"REPLICATION FILE DOES NOT HAVE AN ENTRY FOR ==>" + keyspaceName);
									}
								}

								if (item.getNodeName().equals("table")) {

									Boolean isNewTable = true;
									// Only element nodes carry the name table, so the cast holds;
									// text and comment nodes fail every name test in this loop.
									Element tableElement = (Element) item;
									String tableName = tableElement.getAttribute("name").toString();

									// A table already in the live keyspace, compared ignoring
									// case, is removed from the DOM so it is left out of the
									// document given to CassandraCreation; its schema is still
									// registered below.
									if (singledbData != null) {
										Collection<TableMetadata> tables = singledbData.getTables().values();

										for (TableMetadata singleTableData : tables) {
											if (singleTableData.getName().toString().equalsIgnoreCase(tableName)) {
												item.getParentNode().removeChild(item);
												isNewTable = false;
											}
										}

									}

									if (isNewTable) {
										LoggerUtil.cassandraLogger.log(Level.SEVERE, "NEW TABLES TO BE ADDED "
												+ tableName);
									}
									// Every declared table, new or existing, gets a fresh
									// CassandraSchema under its keyspace and table name.
									CassandraSchema tableSchema = new CassandraSchema(keyspaceName, tableName);

									CassandraSchemaHolder.setSchema(keyspaceName, tableName, tableSchema);
									// Absent attributes leave the CassandraSchema defaults.
									// Boolean.valueOf gives true only for the text true in any
									// case. A non-numeric maxSelectLimit throws
									// NumberFormatException, which ends the run.
									if (tableElement.hasAttribute("conditionRequired")) {
										Boolean conditionRequired = Boolean
												.valueOf(tableElement.getAttribute("conditionRequired"));
										tableSchema.setConditionRequired(conditionRequired);
									}
									if (tableElement.hasAttribute("backupUpdates")) {
										Boolean backupUpdates = Boolean
												.valueOf(tableElement.getAttribute("backupUpdates"));
										tableSchema.setBackUpRequired(backupUpdates);
									}
									if (tableElement.hasAttribute("useCommonSpaceCluster")) {
										Boolean commonSpaceClusterName = Boolean
												.valueOf(tableElement.getAttribute("useCommonSpaceCluster"));
										tableSchema.setCommonSpaceClusterName(commonSpaceClusterName);
									}
									if (tableElement.hasAttribute("maxSelectLimit")) {
										int maxSelectLimit = Integer.valueOf(tableElement.getAttribute("maxSelectLimit"));
										tableSchema.setMaxSelectLimit(maxSelectLimit);
									}

									NodeList tableNodes = item.getChildNodes();
									Boolean hasPrimaryKey = false;
									for (int k = 0; k < tableNodes.getLength(); k++) {
										Node columnNodes = tableNodes.item(k);
										if (columnNodes.getNodeName().equals("columns")) {
											NodeList columnParts = columnNodes.getChildNodes();
											for (int m = 0; m < columnParts.getLength(); m++) {

												Node column = columnParts.item(m);
												if (column.getNodeType() == Node.ELEMENT_NODE) {
													Element columnNode = (Element) column;
													if (columnNode.getNodeName().equals("column")) {
														// Names and types are lowercased here regardless of
														// the case-sensitivity flag. A column without a
														// data-type child gets no type key.
														JSONObject columnObject = new JSONObject();
														String columnName = columnNode.getAttribute("name").toString()
																.toLowerCase();
														columnObject.put("name", columnName);
														NodeList columnChilds = columnNode.getChildNodes();
														for (int c = 0; c < columnChilds.getLength(); c++) {
															if (column.getNodeType() == Node.ELEMENT_NODE) {
																Node columnTypeNode = columnChilds.item(c);
																if (columnTypeNode.getNodeName().equals("data-type")) {
																	columnObject.put("type",
																			columnTypeNode.getTextContent().toLowerCase());
																}

															}
														}
														/*
														 * Format of column object-
														 * 
														 * { name:<column name> type:<column type> }
														 * 
														 */
														tableSchema.insertNewColumn(columnObject);

														if (columnNode.hasAttribute("check")) {
															Boolean checkValue = Boolean
																	.valueOf(columnNode.getAttribute("check"));
															if (checkValue) {
																// With idSplitter set, idPosition must also be
																// present and numeric; an absent one reads as an
																// empty string and throws NumberFormatException.
																if (columnNode.hasAttribute("idSplitter")) {
																	String idSplitter = columnNode
																			.getAttribute("idSplitter").toString();
																	int idPosition = Integer.valueOf(columnNode
																			.getAttribute("idPosition").toString());
																	tableSchema.setCheckColumnAttributes(columnName,
																			idSplitter, idPosition);
																} else {
																	tableSchema.setCheckColumnAttributes(columnName);
																}
															}

														}

													} else if (columnNode.getNodeName().equals("primary-key")) {
														// Entries under row-keys go to insertRowKey and
														// entries under column-keys go to insertColumnKey,
														// each lowercased and taken in document order; other
														// key groups are ignored.
														hasPrimaryKey = true;
														NodeList keyNodes = columnNode.getChildNodes();
														for (int keys = 0; keys < keyNodes.getLength(); keys++) {
															Node keyNode = keyNodes.item(keys);
															if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
																NodeList partitionKeys = keyNode.getChildNodes();
																// The bound runs one past the end; item returns null
																// there, and the null test skips it.
																for (int rowKey = 0; rowKey <= partitionKeys
																		.getLength(); rowKey++) {
																	Node key = partitionKeys.item(rowKey);
																	if (key != null && key.getNodeType() == Node.ELEMENT_NODE) {
																		if (keyNode.getNodeName().equals("row-keys")) {
																			tableSchema
																					.insertRowKey(key.getTextContent().toLowerCase());
																		} else if (keyNode.getNodeName()
																				.equals("column-keys")) {
																			tableSchema.insertColumnKey(
																					key.getTextContent().toLowerCase());
																		}

																	}
																}

															}

														}
													}
												}

											}
											// Checked after each columns element, so a columns
											// element without primary-key throws and ends the run;
											// a table with no columns element never reaches this
											// check.
											if (!hasPrimaryKey) {
												throw new ParsingException(
														"CANNOT DEFINE A TABLE WITHOUT A PRIMARY KEY. TABLE NAME ==>"
																+ tableName);
											}
										} else if (columnNodes.getNodeName().equals("order-by")) {
											// Each element child of order-by needs a key and an
											// order child, and the last of each wins. For example,
											// key created with order DESC calls
											// setOrderByConstraints("created", "DESC"), and the
											// text is not trimmed.
											NodeList orderConfigs = columnNodes.getChildNodes();
											for (int configItem = 0; configItem < orderConfigs.getLength(); configItem++) {
												Node config = orderConfigs.item(configItem);
												if (config.getNodeType() == Node.ELEMENT_NODE) {
													Element configElement = (Element) config;
													NodeList keysList = configElement.getChildNodes();
													String orderType = null;
													String keyValue = null;
													for (int keyItem = 0; keyItem < keysList.getLength(); keyItem++) {
														Node keyNode = keysList.item(keyItem);
														if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
															if (keyNode.getNodeName().equals("key")) {
																keyValue = keyNode.getTextContent();
															} else if (keyNode.getNodeName().equals("order")) {
																orderType = keyNode.getTextContent();
															}
														}
													}
													if (keyValue == null || orderType == null) {
														throw new ParsingException("ERROR FOR TABLE ===>" + tableName
																+ "ERROR IN ORDER BY NODE . KEY VALUE==>" + keyValue
																+ " ORDER TYPE===>" + orderType);
													}
													tableSchema.setOrderByConstraints(keyValue, orderType);
												}
											}
										}
									}

								}

								// Index elements are acted on only when index creation is enabled;
								// otherwise they stay in the DOM and reach CassandraCreation.
								if (item.getNodeName().equals("index")
										&& CassandraConstants.isIndexCreationEnabled()) {
									Element indexItem = (Element) item;
									String indexname = indexItem.getAttribute("name").toString();
									// Each table child yields a statement such as CREATE INDEX
									// by_email ON shop.users(email); with the column taken from
									// the trimmed text of that child.
									String indexStatement = "CREATE INDEX " + indexname + " ON ";
									NodeList tableNodes = item.getChildNodes();
									for (int k = 0; k < tableNodes.getLength(); k++) {
										Node tableNode = tableNodes.item(k);
										if (tableNode.getNodeName().equals("table")) {
											Element tableNodeElement = (Element) tableNode;
											String tableName = tableNodeElement.getAttribute("name").toString();
											String columnName = tableNode.getTextContent().trim();
											try {
												CassandraSchema schemaObject = CassandraSchemaHolder
														.getSchemaObject(keyspaceName, tableName);
												// The index is recorded on the table schema before
												// the statement runs, so it stays recorded even when
												// execution then fails.
												schemaObject.setIndex(indexname, columnName);
												String index = indexStatement + keyspaceName + "." + tableName + "("
														+ columnName + ");";

												// With no session or with creation disabled the
												// element stays in the DOM; after a successful run
												// it is removed.
												if (session != null && !CassandraConstants.getDisableSchemaCreation()) {
													session.execute(index);
													LoggerUtil.cassandraLogger.log(Level.SEVERE, "NEW INDEX TO BE ADDED");
													item.getParentNode().removeChild(item);
												}
											} catch (InvalidQueryException e) {

												// Only these exact messages count as an existing
												// index. Any other InvalidQueryException leaves the
												// element in place.
												if (e.getMessage().equals("Index already exists")
														|| e.getMessage().equals("Index " + indexname + " already exists")
														|| e.getMessage().equals("Index '" + indexname + "' already exists")) {
													item.getParentNode().removeChild(item);
												}
											} catch (NullPointerException n) {
												LoggerUtil.cassandraLogger.log(Level.SEVERE,"TABLE "+tableName+" not configured when trying to create index\n"+LoggerUtil.getStackTrace(n));
												// Skipped: it leaves the DOM, so CassandraCreation does
												// not try it either.
												item.getParentNode().removeChild(item);
											}

										}
									}

								}
								// An element removed above gives its index in the live list to the
								// next one.
								if (item.getParentNode() == null)
									j--;

							}

						}
						// A database left with nothing but replication attributes is removed from
						// the document; the next node then takes its index in the live list.
						if (removeEmptyNodes(node))
							i--;
					}

				}
				// The root counts as empty when no element other than replication attributes
				// remains under it. It is then detached from the document, and nothing is sent to
				// CassandraCreation.
				isEmptyDoc = removeEmptyNodes(rootNode);

			}
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "CREATION ");
			// The pruned DOM is written as indented UTF-8 text and turned back into a byte stream
			// for CassandraCreation.
			if (!isEmptyDoc && session != null && !CassandraConstants.getDisableSchemaCreation()) {
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				Writer out = new StringWriter();
				tf.transform(new DOMSource(doc), new StreamResult(out));
				InputStream is = new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
				CassandraCreation.cassandraSchemaCreation(session, is);
				// Reached only when cassandraSchemaCreation returns without throwing.
				cassandraSchemaCreated = true;
			}

		} catch (Exception e) {
			// Every failure, including ParsingException and XML parse errors, ends here with
			// false, while keyspaces, indexes and schema objects created before it remain.
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
				}
			}
		}
		return cassandraSchemaCreated;

	}

	/**
	 * Detaches node from its parent and returns true when it has no element child other than
	 * database-replication-attributes; text and comment children do not count. A database holding
	 * only whitespace and an attributes element is removed, while one still holding a table is
	 * kept. The node must have a parent.
	 */
	public static Boolean removeEmptyNodes(Node node) {
		NodeList remainingNodes = node.getChildNodes();
		Boolean isEmptyNode = true;
		for (int temp = 0; temp < remainingNodes.getLength(); temp++) {
			Node tempNode = remainingNodes.item(temp);

			if (tempNode.getNodeType() == Node.ELEMENT_NODE
					&& !tempNode.getNodeName().equals("database-replication-attributes")) {
				isEmptyNode = false;
				break;

			}
		}
		if (isEmptyNode) {
			node.getParentNode().removeChild(node);
		}
		return isEmptyNode;
	}

}
