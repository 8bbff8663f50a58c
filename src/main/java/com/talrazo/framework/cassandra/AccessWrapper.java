/*
 * Connects to one or more Cassandra clusters through the DataStax driver and runs statements on
 * them with layered retries. Startup comes first. initiateCassandraSchema reads the properties
 * into CassandraConstants and the static fields here. It opens a short-lived session per listed
 * cluster to register it in clustersDet and apply the schema. initialiseCassandraCluster then
 * builds AccessWrapper instances per keyspace, and each one's connect builds a long-lived
 * CqlSession limited to the local data center and files it in that cluster's Sessions map. The
 * query path is execute(CQuery): the pre-hook runs, then the statement runs on the cluster picked
 * by the inheritable thread-local name or the default, then it is replayed on any extra clusters
 * the multi-write processor names. All wrappers share the static cluster registry, localDC,
 * latency counters and the stop flag, and localDC must be set before any connect.
 */
package com.talrazo.framework.cassandra;

import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.DriverExecutionException;
import com.datastax.oss.driver.api.core.DriverTimeoutException;
import com.datastax.oss.driver.api.core.NoNodeAvailableException;
import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.datastax.oss.driver.api.core.config.ProgrammaticDriverConfigLoaderBuilder;
import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.metadata.Metadata;
import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.api.core.metadata.schema.KeyspaceMetadata;
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException;
import com.datastax.oss.driver.api.core.servererrors.ReadTimeoutException;
import com.datastax.oss.driver.api.core.servererrors.UnavailableException;
import com.datastax.oss.driver.api.core.servererrors.WriteTimeoutException;
import com.datastax.oss.driver.api.core.session.Session;
import com.datastax.oss.driver.internal.core.connection.ExponentialReconnectionPolicy;
import com.talrazo.cassandra.config.CassConfigReader;
import com.talrazo.cassandra.config.CustomCassConfigReader;
import com.talrazo.cassandra.config.DefaultCassConfigReader;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.Consistency;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.Utility;
import com.talrazo.framework.input.ClusterInitialisationParams;
import com.talrazo.recovery.module.InitiateRecoveryModule;

import io.micrometer.core.instrument.Counter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AccessWrapper {
	/**
	 * Default metrics handler class name. getCustomMetricClassName returns it until
	 * initiateCassandraSchema instantiates a configured CassandraMetricsHandler class without
	 * error; a failed instantiation leaves this default in place.
	 */
	static final String DUMMY_MI_CLASSNAME = "com.talrazo.framework.cassandra.DummyCassandraMetricsHandler";
	private static String customCassMetricClassName = DUMMY_MI_CLASSNAME;
	
	protected static String getCustomMetricClassName() {
		return customCassMetricClassName;
	}

	/**
	 * One Prometheus registry is handed to every CqlSession built in this class, temporary or
	 * long-lived, so driver meters such as cql.requests from all clusters land in the same
	 * registry.
	 */
	private static PrometheusMeterRegistry prometheusRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
	/**
	 * Maps each configured cluster name, with whitespace removed, to its
	 * zcp.cassandra.<name>.tls.enabled flag. isSSLEnabledCluster reads it before any session is
	 * built, and a name missing from the map counts as TLS off.
	 */
	private static HashMap<String, Boolean> clusterSslMap = new HashMap<String, Boolean>();
	/**
	 * Reset to null at the start of every initiateCassandraSchema call and then refilled from
	 * cassandra.cluster.list, so it reflects only the latest call.
	 */
	private static List<String> sanitizedClusterList = null;

	/**
	 * Stores the Class details of the Cassandra Clusters involved.
	 */
	public static class ClustersList {
		/**
		 * Holds one cluster's data: the seed string from config, the nodes seen when the cluster
		 * was registered, the long-lived session built by connect, and the Sessions map from
		 * keyspace name to session.
		 */
		static class ClusterInfo {
			String clusterName;
			String seeds;
			Set<Node> allHosts;
			CqlSession clusterObj;
			Sessions cassandraSessions = new Sessions();

			/**
			 * clusterObj starts null and only connect sets it. close() and the
			 * NoNodeAvailableException branch of execute read it, so they meet null for a cluster
			 * that was registered but never connected.
			 */
			ClusterInfo(String clusterName, String seeds, Set<Node> allHosts) {
				this.clusterName = clusterName;
				this.seeds = seeds;
				this.allHosts = allHosts;
			}

			public String getClusterName() {
				return clusterName;
			}

			public String getSeeds() {
				return seeds;
			}

			public Set<Node> getAllHosts() {
				return allHosts;
			}

			public Sessions getSessions() {
				return cassandraSessions;
			}

			public CqlSession getClusterObject() {
				return clusterObj;
			}

			public void setClusterObject(CqlSession clusterObj) {
				this.clusterObj = clusterObj;
			}

			@Override
			public String toString() {
				// Each session entry shows its hashCode and closed state. Because connect stores
				// one session object under every keyspace of a cluster, the entries of one cluster
				// normally show the same hash.
				StringBuilder sb = new StringBuilder("");
				sb.append("\nClusterInfo: " + "clusterName=" + clusterName + " ," + " seeds=" + seeds + " ," + " allHosts=" + allHosts);
				sb.append("\nSessions Info:");
				int i = 0;

				for (String sessName : cassandraSessions.getCassandraSessions().keySet()) {
					i++;
					sb.append(i + "." + sessName + " : " + cassandraSessions.getCassandraSessions().get(sessName).hashCode() + "("
							+ cassandraSessions.getCassandraSessions().get(sessName).isClosed() + ") , ");
				}

				return sb.toString();
			}
		}

		/**
		 * Validate the cluster names given in cassandra.cluster.list prop. The
		 * clusters who define the columnfamilies.
		 */
		private static boolean validateClusterSession(ArrayList<String> clusterNameList) {
			// Valid means the sorted list of names equals the sorted registry keys and every
			// registered cluster holds at least one session. For example, ["b","a"] against
			// clusters a and b, both connected, is valid. ["a","a"] never matches, because the
			// keys are unique. Any exception is logged and turned into false.
			boolean isClusterSessionValid = false;

			try {
				if (clusterNameList == null || clusterNameList.isEmpty()) {
					LoggerUtil.cassandraLogger.log(Level.INFO,
							"CASSANDRA CLUSTER ENTRY MISSING/INCORRECT SYNTAX IN CONFIG PROP ===> ");
					return false;
				}

				// The sort reorders the caller's own list in place. Both sides must be sorted
				// because ArrayList.equals compares element by element in order.
				Collections.sort(clusterNameList);

				ArrayList<String> availableSessions = new ArrayList<String>(clustersDet.clusterList.keySet());
				Collections.sort(availableSessions);

				isClusterSessionValid = availableSessions.equals(clusterNameList);

				if (isClusterSessionValid) {
					// The name sets match, but a cluster with an empty session map still fails,
					// because it was registered by initiateCassandraSchema and never connected for
					// any keyspace.
					for (Map.Entry<String, ClusterInfo> cassInfo : clustersDet.clusterList.entrySet()) {
						HashMap<String, CqlSession> cassSessionMap = cassInfo.getValue().getSessions().getCassandraSessions();

						if (cassSessionMap.isEmpty()) {
							isClusterSessionValid = false;
							break;
						}

					}
				}

				if (!isClusterSessionValid) {
					LoggerUtil.cassandraLogger.log(Level.INFO, "CASSANDRA CLUSTER MISSING ===> " + clusterNameList);
				}

			} catch (Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception is ", e);
				isClusterSessionValid = false;
			}

			return isClusterSessionValid;
		}

		/**
		 * Keys are the cluster names the driver metadata reports at registration, not the names
		 * listed in cassandra.cluster.list.
		 */
		public Map<String, ClusterInfo> clusterList = new HashMap<String, ClusterInfo>();

		/**
		 * Only addToClusterList sets this, and only for a cluster flagged as default. While it
		 * stays null, a lookup of the default cluster returns null.
		 */
		String defaultClusterName;

		public String getDefaultClusterName() {
			return defaultClusterName;
		}

		/**
		 * Registering a name that is already present replaces its ClusterInfo, which drops that
		 * cluster's stored sessions and session object.
		 */
		public void addToClusterList(String clusterName, String seeds, Set<Node> allHosts, boolean defaultCluster) {
			clusterList.put(clusterName, new ClusterInfo(clusterName, seeds, allHosts));

			if (defaultCluster) {
				defaultClusterName = clusterName;
			}
		}

		public Map<String, ClusterInfo> getClustersInfoList() {
			return clusterList;
		}

		/**
		 * A null name means the default cluster. An unknown name returns null.
		 */
		public ClusterInfo getClusterInfo(String clusterName) {
			if (clusterName == null) {
				clusterName = defaultClusterName;
			}

			return clusterList.get(clusterName);
		}

		/**
		 * Resolves the cluster for the current thread. A thread-local name that is not a registry
		 * key returns null and does not fall back to the default.
		 */
		public ClusterInfo getClusterInfo() {
			if (CASS_CLUSTER_NAME_THREAD_LOCAL.get() != null) {
				return clusterList.get(CASS_CLUSTER_NAME_THREAD_LOCAL.get());
			} else {
				LoggerUtil.cassandraLogger.log(Level.FINE, "Using default cluster: "
						+ defaultClusterName);
				return clusterList.get(defaultClusterName);
			}
		}

		/**
		 * Logs each registered cluster through ClusterInfo.toString, which includes its session
		 * list.
		 */
		public void getAllClustersInfo() {
			for (String clusterName : clustersDet.clusterList.keySet()) {
				LoggerUtil.cassandraLogger.log(Level.INFO, "\n<br/>" + clustersDet.clusterList.get(clusterName));
			}
		}
	}
	/**
	 * Inheritable, so any thread started after a value is set copies that value.
	 * initiateCassandraSchema sets it, and executeForMultipleWrite swaps it briefly while building
	 * a statement for another cluster.
	 */
	public static final ThreadLocal<String> CASS_CLUSTER_NAME_THREAD_LOCAL = new InheritableThreadLocal<String>();
	/*
	 * Common space is used for queries that are not mapped to a specific cluster.
	 */
	public static String commonSpaceClusterName;

	/**
	 * Loaded by reflection from cassandra.PreQueryExecutionClassname. When set, execute(CQuery)
	 * passes every query to it before running anything. It stays null when the property is absent.
	 */
	public static PreQueryExecution preQueryExecution;

	/**
	 * Loaded by reflection from cassandra.PostQueryExecutionClassname. It stays null when the
	 * property is absent.
	 */
	public static PostQueryExecution postQueryExecution;
	
	/**
	 * Loaded by reflection from cassandra.MultiWriteProcessorClassname. It names the extra
	 * clusters that executeForMultipleWrite replays a query on.
	 */
	public static MultiWriteProcessor multiWriteProcessor;

	/**
	 * A blank or whitespace-only name falls back to the default cluster, which may itself be null.
	 */
	public static String getCommonSpaceClusterName() {
		if (commonSpaceClusterName != null && commonSpaceClusterName.trim().length() > 0) {
			return commonSpaceClusterName;
		} else {
			return clustersDet.getDefaultClusterName();
		}
	}

	public static String getDefaultClusterName() {
		return clustersDet.getDefaultClusterName();
	}

	/**
	 * The one process-wide cluster registry, read by every instance and every static method here.
	 */
	public static ClustersList clustersDet = new ClustersList();

	/**
	 * The key this wrapper uses in each cluster's Sessions map, both when connecting and when
	 * executing.
	 */
	private String keyspace;
	/**
	 * Counts attempts while execute recurses through retries. Each frame increments it before
	 * calling itself, and every frame's finally sets it back to 0, so a fresh call always starts
	 * at 0.
	 */
	private int retryCount = 0;
	/**
	 * Monitor passed to Utility.waitLock for the pause before each waited retry.
	 */
	static Object waitForLock = new Object();

	/**
	 * latencyMillis and requests hold the running average that trackLatency keeps; only the
	 * synchronized trackLatency changes them.
	 */
	private static long latencyMillis = 0l;
	private static long requests = 0l;
	/**
	 * Set by initialiseCassandraCluster when a keyspace ends up without a session. cAllowed then
	 * turns false, so every later execute returns null and every later connect does nothing.
	 */
	public static boolean stopCassOpForInstance = false;
	/**
	 * Static count of failed attempts to store a session in connect. It allows a single recursive
	 * reconnect and goes back to 0 after a successful connect.
	 */
	private static int clusterRetry = 0;
	/**
	 * The data center name used for every session builder. connect throws when it is null or
	 * empty, so an initialise method must set it first.
	 */
	private static String localDC =null;
	/**
	 * When true, execute skips the immediate retries. The waited retries controlled by
	 * retryEfforts still apply.
	 */
	private boolean doNotRetry = false;
	/**
	 * When true, retries resend the statement at its original consistency level instead of
	 * alternating it.
	 */
	private boolean doNotUseSwtichConsistencyForLocal = false;
	/**
	 * Upper bound on retryCount for waited retries. A value of 0 disables them.
	 */
	int retryEfforts = 0;

	void setRetryEfforts(int retryEfforts) {
		this.retryEfforts = retryEfforts;
	}

	void setDoNotUseSwtichConsistencyForLocal(Boolean doNotUseSwtichConsistency) {

		this.doNotUseSwtichConsistencyForLocal = doNotUseSwtichConsistency;

	}

	void setDoNotRetry(Boolean doNotRetry) {

		this.doNotRetry = doNotRetry;

	}

	/**
	 * Close all Cassandra sessions involving all keyspaces
	 */
	public static void closeAllSessions() {
		// Closes the session of every keyspace the schema holder knows, on every cluster, through
		// closeSession.
		for (String ks : CassandraSchemaHolder.getKeyspaces()) {
			closeSession(ks);
		}
	}

	public static Boolean closeSession(String keyspace) {
		// Returns true if at least one cluster finished without an exception. connect stores one
		// cluster session under every keyspace, so closing it here also closes the object that
		// other keyspace entries of that cluster point to.
		Boolean sessionClosed = false;
		for (String clusterName : clustersDet.clusterList.keySet()) {
			Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();

			try {
				if (cassSessions.get(keyspace) != null) {
					cassSessions.get(keyspace).close();
				}

				// The entry is removed even when no session was stored, so the next constructor
				// call for this keyspace sees null and connects again.
				cassSessions.getCassandraSessions().remove(keyspace);
				sessionClosed = true;
			} catch (Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, clusterName + "(" + keyspace + ") : " + LoggerUtil.getStackTrace(e));
			}
		}

		return sessionClosed;
	}

	/**
	 * Only logs each cluster's Sessions object; nothing is returned or changed.
	 */
	public static void getCassandraSessions() {
		for (String clusterName : clustersDet.clusterList.keySet()) {
			Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
			LoggerUtil.cassandraLogger.log(Level.INFO, clusterName + "  sessions:" + cassSessions);
		}
	}

	public static HashMap<String, CqlSession> getCassSessions() {
		// Uses the current thread's cluster. It fails with NullPointerException when neither a
		// thread-local nor a default cluster resolves.
		return clustersDet.getClusterInfo().getSessions().getCassandraSessions();
	}

	private Boolean cAllowed() {
		// Queries run only while Cassandra is enabled globally and initialisation has not set the
		// stop flag.
		return CassandraConstants.isCassandraEnabled && !stopCassOpForInstance;
	}

	/**
	 * Connects every known cluster that has no session yet for the keyspace
	 * mentioned. Does nothing if no keyspace is given.
	 *
	 * @param keyspaceName Cassandra keyspace
	 * @throws Exception
	 */
	AccessWrapper(String keyspaceName) throws Exception {
		// A null keyspace builds a wrapper that connects nothing. Otherwise each registered
		// cluster without a session for this keyspace is connected through its comma-separated
		// seeds.
		if (keyspaceName != null) {
			this.keyspace = keyspaceName;

			for (String clusterName : clustersDet.clusterList.keySet()) {
				Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
				if (cassSessions.get(keyspaceName) == null) {
					try {
						connect(clustersDet.getClusterInfo(clusterName).getSeeds().split(","), clustersDet.getClusterInfo(clusterName));
						LoggerUtil.cassandraLogger.log(Level.INFO, clusterName + " : CAccessWrapper keyspaceName: " + keyspaceName);
					} catch (Exception e) {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, clusterName + " :" + LoggerUtil.getStackTrace(e));
						// The first connect failure is logged and rethrown, which stops the loop,
						// so clusters later in the iteration stay unconnected.
						throw e;
					}
				}
			}
		}
	}

	public static HashMap<String, List<String>> getCassandraAllSeedNodesList() {
		// Seed strings are split on commas without trimming. "a, b" becomes ["a", " b"].
		HashMap<String, List<String>> seedNodeInfo = new HashMap<String, List<String>>();

		for (Map.Entry<String, ClustersList.ClusterInfo> entry : clustersDet.clusterList.entrySet()) {
			seedNodeInfo.put(entry.getValue().getClusterName(), Arrays.asList(entry.getValue().getSeeds().split(",")));
		}
		return seedNodeInfo;
	}

	/**
	 * Walks the session's nodes and reads the in-flight request counter.
	 * @param session
	 */
	public void getSessionInfo(Session session) {
		// Called from the retry branches of execute before a retry. Every exception is logged and
		// swallowed, so gathering diagnostics cannot replace the driver error being handled.
		try {
			LoggerUtil.cassandraLogger.log(Level.INFO, "getSessionInfo for " + this.keyspace);
			Metadata state = session.getMetadata();

			double inFlightQueries = 0;
			for (Node host : state.getNodes().values()) {
				host.getDistance();
				host.getOpenConnections();
				Counter cqlRequestsCounter = prometheusRegistry.find("cql.requests").counter();
				if (cqlRequestsCounter != null) {
					inFlightQueries = cqlRequestsCounter.count();
				}
			}
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		}
	}

	/**
	 * Executes the query defined in CQuery object against the keyspace defined when creating this Cassandra object.
	 * @param query CQuery object
	 * @return Resultset
	 * @throws Exception
	 */
	ResultSet execute(CQuery query) throws Exception {
		// The hook runs before anything is sent. The primary execution goes to the thread's
		// cluster or the default cluster.
		if (preQueryExecution != null) {
			preQueryExecution.process(query);
		}

		ResultSet resultSet = execute(query.getQueryStatement(), clustersDet.getClusterInfo());
		// Reached only when the primary execution returned normally. An exception from it skips
		// the extra writes entirely.
		executeForMultipleWrite(query, clustersDet.getClusterInfo().getClusterName());
		return resultSet;
	}

	/**
	 * skipClusterName is the primary cluster. It is skipped so the query is not applied there
	 * twice.
	 */
	private void executeForMultipleWrite(CQuery query, String skipClusterName) throws Exception {
		try {
			if (multiWriteProcessor != null) {
				Set<String> clusterNames = multiWriteProcessor.getClusterNames(query);

				if (clusterNames != null) {
					for (String clusterName : clusterNames) {
						// A null entry in the returned set is also skipped.
						if ((clusterName == null) || skipClusterName.equals(clusterName)) {
							LoggerUtil.cassandraLogger.log(Level.FINE, "agk-test NATIVE-CLUSTER/NULL-DEFAULT");
							continue;
						}

						// A prepared statement is built on the cluster it runs on.
						String threadClusterName = CASS_CLUSTER_NAME_THREAD_LOCAL.get();
						CASS_CLUSTER_NAME_THREAD_LOCAL.set(clusterName);
						Statement statement;
						try {
							statement = query.getQueryStatement();
						} finally {
							// Restored in finally so the caller's cluster choice survives even
							// when building the statement throws.
							CASS_CLUSTER_NAME_THREAD_LOCAL.set(threadClusterName);
						}
						// Any failure on an extra cluster reaches the outer catch and is only
						// logged. That also ends the loop, so later clusters in the set are not
						// written and the caller never sees the error.
						execute(statement, clustersDet.getClusterInfo(clusterName));
					}
				}
			}
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in executing multiple writes : ", e);
		}
	}

	/**
	 * Executes the statement against the keyspace of this object on the given cluster, retrying on driver and timeout errors.
	 * @param query query Query Statement
	 * @return Resultset
	 * @throws Exception
	 */
	ResultSet execute(Statement query, ClustersList.ClusterInfo clusterInfo) throws Exception {
		// Returns null without touching the driver when cAllowed is false. Retryable failures call
		// this method again recursively on the same cluster.
		ResultSet resultSet = null;

		if (cAllowed()) {
			long cassandraLatency = System.currentTimeMillis();

			try {
				// A keyspace with no stored session gives null here. The NullPointerException from
				// execute is then logged and rethrown without retry.
				CqlSession session = clusterInfo.cassandraSessions.get(keyspace);
				LoggerUtil.cassandraLogger.log(Level.FINER, "AW Using : " + clusterInfo.getClusterName());
				resultSet = session.execute(query);
			} catch (NoNodeAvailableException nohost) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "ERROR RETRY --> " + retryCount), nohost);
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "NoHostAvailableException -- List of errors: " + nohost.getErrors());
				DriverExecutionProfile profile = clusterInfo.getClusterObject().getContext().getConfig().getDefaultProfile();
				LoggerUtil.cassandraLogger.log(Level.FINER, "PoolingOptions: " + "heartbeat=" + profile.getDuration(DefaultDriverOption.HEARTBEAT_INTERVAL) + " ," + "IdleTimeoutSeconds=" + profile.getDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT));
				LoggerUtil.cassandraLogger.log(Level.FINER, "SocketOptions: " + "ConnectTimeoutMillis=" + profile.getDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT) + " ," + "ReadTimeoutMillis=" + profile.getDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ZERO) + " ," + "ReceiveBufferSize=" + profile.getInt(DefaultDriverOption.SOCKET_RECEIVE_BUFFER_SIZE, 0) + " " + "SendBufferSize," + "=" + profile.getInt(DefaultDriverOption.SOCKET_SEND_BUFFER_SIZE, 0));
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				// Each retryable branch has two stages. Immediate retries run while retryCount is
				// below the type's limit and doNotRetry is false; after that, waited retries run
				// while retryCount is below retryEfforts. With sameSessionRetries 2 and
				// retryEfforts 4, counts 1 and 2 retry at once, counts 3 and 4 wait first, and the
				// fifth failure is thrown.
				if (retryCount < CassandraConstants.sameSessionRetries && !doNotRetry) {
					retryCount = retryCount + 1;
					resultSet = execute(query, clusterInfo);
				} else {
					if (retryEfforts > 0 && retryCount < retryEfforts) {
						Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
						retryCount = retryCount + 1;
						resultSet = execute(query, clusterInfo);
					} else {
						throw nohost;
					}
				}
			} catch (UnavailableException ua) {
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "ERROR RETRY --> " + retryCount), ua);
				if (retryCount < CassandraConstants.sameSessionRetries && !doNotRetry) {
					retryCount = retryCount + 1;
					if (!doNotUseSwtichConsistencyForLocal) {
						// The switch is applied to the statement handed to the next frame, so
						// repeated retries alternate LOCAL_QUORUM, LOCAL_ONE, LOCAL_QUORUM.
						query = switchLocalConsistency(query);
					}

					resultSet = execute(query, clusterInfo);
				} else {
					if (retryEfforts > 0 && retryCount < retryEfforts) {
						Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
						retryCount = retryCount + 1;
						resultSet = execute(query, clusterInfo);
					} else {
						throw ua;
					}
				}
			} catch (DriverExecutionException driver) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "DRIVER ERROR OCCURED retry -> " + retryCount), driver);
				if (retryCount < CassandraConstants.sameSessionRetries && !doNotRetry) {
					retryCount = retryCount + 1;
					if (!doNotUseSwtichConsistencyForLocal) {
						query = switchLocalConsistency(query);
					}

					resultSet = execute(query, clusterInfo);
				} else {
					if (retryEfforts > 0 && retryCount < retryEfforts) {
						Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
						retryCount = retryCount + 1;
						resultSet = execute(query, clusterInfo);
					} else {
						throw driver;
					}
				}
			} catch (ReadTimeoutException e) {
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "host -> " + getHostAddress(e.getExecutionInfo().getCoordinator()), "READ ERROR RETRY -> " + retryCount), e);
				// Read timeouts use defaultMaxReadRetries for the immediate stage instead of
				// sameSessionRetries.
				if (retryCount < CassandraConstants.defaultMaxReadRetries && !doNotRetry) {
					retryCount = retryCount + 1;
					if (!doNotUseSwtichConsistencyForLocal) {
						query = switchLocalConsistency(query);
					}

					resultSet = execute(query, clusterInfo);
				} else {
					if (retryEfforts > 0 && retryCount < retryEfforts) {
						Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
						retryCount = retryCount + 1;
						resultSet = execute(query, clusterInfo);
					} else {
						throw e;
					}
				}
			} catch (WriteTimeoutException e) {
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "host->" + getHostAddress(e.getExecutionInfo().getCoordinator()) + " WRITE ERROR RETRY -> " + retryCount), e);

				// Write timeouts use defaultMaxWriteRetries for the immediate stage.
				if (retryCount < CassandraConstants.defaultMaxWriteRetries && !doNotRetry) {
					retryCount = retryCount + 1;
					if (!doNotUseSwtichConsistencyForLocal) {
						query = switchLocalConsistency(query);
					}

					resultSet = execute(query, clusterInfo);
				} else {
					if (retryEfforts > 0 && retryCount < retryEfforts) {
						Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
						retryCount = retryCount + 1;
						resultSet = execute(query, clusterInfo);
					} else {
						throw e;
					}
				}
			} catch (DriverTimeoutException operationTOEx) {
				// The host logged is simply the first node in the metadata map, not necessarily
				// the coordinator that timed out.
				String host = clusterInfo.getSessions().get(keyspace).getMetadata().getNodes().values().stream().findFirst().get().getEndPoint().toString();
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "host->" + host, "Query size " + query.toString().length(), "OPERATION ERROR RETRY -> " + retryCount), operationTOEx);
				// Client-side timeouts use defaultMaxOperationTimeOutRetries, which can be set
				// through the OPERATION_TIMEOUT_RETRY_COUNT key.
				if (retryCount < CassandraConstants.defaultMaxOperationTimeOutRetries && !doNotRetry) {
					retryCount = retryCount + 1;
					if (!doNotUseSwtichConsistencyForLocal) {
						query = switchLocalConsistency(query);
					}

					resultSet = execute(query, clusterInfo);
				} else {
					if (retryEfforts > 0 && retryCount < retryEfforts) {
						Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
						retryCount = retryCount + 1;
						resultSet = execute(query, clusterInfo);
					} else {
						throw operationTOEx;
					}
				}
			} catch (InvalidQueryException queryInvalid) {
				String host = clusterInfo.getSessions().get(keyspace).getMetadata().getNodes().values().stream().findFirst().get().getEndPoint().toString();
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "host->" + host), queryInvalid);
				// Invalid queries are rethrown at once, because a retry would fail the same way.
				throw queryInvalid;
			} catch (NullPointerException np) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query), np);
				throw np;
			} catch (Exception e) {
				// Every other exception, including ones thrown by nested retries, is logged with
				// the query text and rethrown without retry.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo, query, "FAILED QUERY IN WRAPPER"), e);
				throw e;
			} finally {
				// Runs for every frame, whether it succeeded or failed. The reset affects only the
				// counter, not the statement.
				cassandraLatency = (System.currentTimeMillis() - cassandraLatency);
				retryCount = 0;
			}

			// Only reached on success. Each recursion frame records its own sample, so a call that
			// succeeds after two retries adds three samples. The outer samples include the time of
			// the attempts that failed.
			trackLatency(cassandraLatency);
		} else {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, Utility.threadPrint() + "CALLOWED===>" + "CASSANDRA ACCESS IS NOT ALLOWED. ERROR COUNT EXCEEDED");
		}
		return resultSet;
	}

	/**
	 * Builds readable CQL for logging. Bound statements show their prepared query text without
	 * values. A null statement fails inside the try and returns the exception marker string.
	 */
	public static String getStatementQueryString(Statement query) {
		try {
			String queryValue = "";

			if (query instanceof SimpleStatement) {
				queryValue = ((SimpleStatement) query).getQuery();
			} else if (query instanceof BoundStatement) {
				BoundStatement bound = (BoundStatement) query;
				PreparedStatement prepared = bound.getPreparedStatement();
				queryValue = prepared.getQuery();
			} else if (query instanceof BatchStatement) {
				BatchStatement batch = (BatchStatement) query;

				// Inner queries are joined without separators. Two simple statements give "BEGIN
				// BATCH " + q1 + q2 + " APPLY BATCH;".
				queryValue = "BEGIN BATCH ";

				for (Statement<?> inner : batch) {
					if (inner instanceof SimpleStatement) {
						queryValue = queryValue + ((SimpleStatement) inner).getQuery();
					} else if (inner instanceof BoundStatement) {
						BoundStatement bound = (BoundStatement) inner;
						PreparedStatement prepared = bound.getPreparedStatement();
						queryValue = queryValue + prepared.getQuery();
					} else {
						queryValue = queryValue + "Unknown inner statement: " + inner.getClass().getSimpleName();
					}
				}

				queryValue = queryValue + " APPLY BATCH;";
			} else {
				queryValue = "Unknown Statement Type: " + query.getClass();
			}

			return queryValue;
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in building query statement", e);
			return "EXCEPTION GENERATING CASSANDRA QUERY STATEMENT";
		}
	}

	/**
	 * The query is truncated by Utility.truncateQuery, and each extra argument follows as ", arg".
	 * If building the text fails, a fixed marker string is returned so logging never throws.
	 */
	private String logPrintBuilder(ClustersList.ClusterInfo clusInfo, Statement query, String... args) {
		StringBuilder sb = new StringBuilder();

		try {
			String queryValue = getStatementQueryString(query);
			sb.append("--" + clusInfo.getClusterName() + "--, Query -> " + Utility.truncateQuery(queryValue));

			for (String arg : args) {
				sb.append(", " + arg);
			}
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in building Print statement", e);
			return "EXCEPTION GENERATING CASSANDRA LOG STATEMENT";
		}

		return sb.toString();
	}

	/**
	 * Switches between LOCAL_QUORUM and LOCAL_ONE before a retry.
	 * @param query
	 * @return the statement to retry: statements are immutable, so a switched level is a new one
	 */
	private Statement switchLocalConsistency(Statement query) {
		// The driver's level is matched by its string form against the Consistency constants.
		// Levels other than the two local ones come back unchanged.
		if (query.getConsistencyLevel().toString().equals(Consistency.LOCAL_QUORUM.toString())) {
			return query.setConsistencyLevel(ConsistencyLevel.LOCAL_ONE);
		} else if (query.getConsistencyLevel().toString().equals(Consistency.LOCAL_ONE.toString())) {
			return query.setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM);
		}
		return query;
	}

	/**
	 * The current running average in whole milliseconds. It is 0 before the first sample and right
	 * after a reset.
	 */
	public static long getLatencyMillis() {
		return latencyMillis;
	}

	/**
	 * Keeps a running mean with integer division. With an average of 10 over 3 requests and a new
	 * sample of 30, the sum is 10*3+30=60, requests becomes 4 and the average 15.
	 */
	public static synchronized long trackLatency(long latMillis) {
		latencyMillis = ((latencyMillis * requests) + latMillis);

		requests = requests + 1;

		if (requests > 0) {
			latencyMillis = latencyMillis / requests;
		}

		// Reset the running average after 1000 requests.
		if (requests > 1000) {
			LoggerUtil.cassandraLogger.log(Level.INFO, "Reseting latency. Last known Latency in ms  : " + latencyMillis);
			// The reset happens on the 1001st sample. That call returns 0 rather than the average
			// just logged.
			requests = 0l;
			latencyMillis = 0l;
		}

		return latencyMillis;
	}

	/**
	 * Get all the nodes in the given data center
	 * @param ipArr seed nodes
	 * @return Set<String>
	 */
	public static Set<String> getAllNodesInLocalDC(String[] ipArr, String dcName, String clusterName) {
		// Opens a temporary session through the seeds and collects the addresses of nodes whose
		// data center matches dcName after trimming. Connection errors are logged and give back
		// whatever was collected, often an empty set. The session is always closed.
		Set<String> ipsList = new HashSet<String>();
		List<InetSocketAddress> contactPoints = getContactPoints(ipArr);
		CqlSession curCluster = null;
		try {
			// The builder's local data center comes from the static localDC. dcName only filters
			// the nodes that are returned.
			CqlSessionBuilder builder = CqlSession.builder().withMetricRegistry(prometheusRegistry).withLocalDatacenter(localDC).addContactPoints(contactPoints);

			ProgrammaticDriverConfigLoaderBuilder configLoaderBuilder = DriverConfigLoader.programmaticBuilder();

			if (CassandraConstants.isCassandraAuthRequired) {
				builder.withAuthCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
			}

			if (isSSLEnabledCluster(clusterName)) {
				configLoaderBuilder.withClass(DefaultDriverOption.SSL_ENGINE_FACTORY_CLASS, CassandraConstants.getSslEngineFactoryClass());
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL connection ENABLED. Going to connect with ssl connection");
			} else {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL connection DISABLED. Going to connect with non ssl connection");
			}

			if (CassandraConstants.getHostValidationIsDisabled()) {
				configLoaderBuilder.withBoolean(DefaultDriverOption.SSL_HOSTNAME_VALIDATION, false);
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL Hostname Validation DISABLED.");
			}
			if (CassandraConstants.getIsReplicaAvoidanceDisabled()) {
				configLoaderBuilder.withBoolean(DefaultDriverOption.LOAD_BALANCING_POLICY_SLOW_AVOIDANCE, false);
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Replica Avoidance DISABLED.");
			}
			
			// The config loader is attached after all the SSL and load-balancing options above, so
			// each withX call is included in it.
			builder.withConfigLoader(configLoaderBuilder.build());
			curCluster = builder.build();
			Collection<Node> liveNodes = curCluster.getMetadata().getNodes().values();
			for (Node node : liveNodes) {
				String dc = node.getDatacenter();
				if (dcName != null && dcName.trim().equals(dc.trim())) {
					// getHostAddress prefixes each address with "/", so the returned strings look
					// like "/host".
					ipsList.add(getHostAddress(node));
				}
			}
		}catch(AllNodesFailedException e){
			LoggerUtil.cassandraLogger.log(Level.INFO, "getAllNodesInLocalDC-Unable to connect to cluster using IpList, check SSL connection/property:" + Arrays.asList(ipArr) + " , excep=" + e);
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.INFO, "getAllNodesInLocalDC-Unable to connect to cluster using IpList:" + Arrays.asList(ipArr) + " , excep=" + e);
		}finally{
			try{
				if(curCluster != null){
					curCluster.close();
				}
			}
			catch(Exception e){
				LoggerUtil.cassandraLogger.severe("Exception occured during closing cass cluster " + LoggerUtil.getStackTrace(e));
			}
		}

		return ipsList;
	}

	/**
	 * Connects to the cassandra cluster
	 * @param node
	 * @throws Exception
	 */
	private void connect(String node[], ClustersList.ClusterInfo curClusterInfo) throws Exception {
		// Reuses the cluster's open session if there is one. Otherwise it builds a new one limited
		// to nodes of localDC, minus blacklisted addresses. Either way it files the session under
		// this wrapper's keyspace and refreshes the schema holder's keyspace metadata.
		if (cAllowed()) {
			ProgrammaticDriverConfigLoaderBuilder configLoaderBuilder = null;

			CqlSession curCluster = curClusterInfo.getClusterObject();
			configLoaderBuilder = DriverConfigLoader.programmaticBuilder();
			// closeSession closes the cluster's shared session, so a closed one is built anew.
			if (curCluster == null || curCluster.isClosed()) {

				ProtocolVersion protocolVersion = null;

				// Names of one character or less are ignored, and an unrecognised name yields
				// null, which lets the driver negotiate.
				if (CassandraConstants.protocolVersionName != null && CassandraConstants.protocolVersionName.trim().length() > 1) {
					protocolVersion = getProtocolVersion(CassandraConstants.protocolVersionName);
				}

				if (CassandraConstants.reconnectPolicyName != null && CassandraConstants.reconnectPolicyName.trim().length() > 1) {

					if (CassandraConstants.reconnectPolicyName.contains("ExponentialReconnectionPolicy")) {
						// The policy value is comma-separated.
						// "ExponentialReconnectionPolicy,1,60" gives a base delay of 1 second and
						// a maximum of 60 seconds. A value missing these fields throws
						// ArrayIndexOutOfBoundsException out of connect.
						long baseDelayMs = Long.parseLong(CassandraConstants.reconnectPolicyName.split(",")[1].trim());
						long maxDelayMs = Long.parseLong(CassandraConstants.reconnectPolicyName.split(",")[2].trim());
						configLoaderBuilder.withString(DefaultDriverOption.RECONNECTION_POLICY_CLASS, ExponentialReconnectionPolicy.class.getName());
						configLoaderBuilder.withDuration(DefaultDriverOption.RECONNECTION_BASE_DELAY , Duration.ofSeconds(baseDelayMs));
						configLoaderBuilder.withDuration(DefaultDriverOption.RECONNECTION_MAX_DELAY , Duration.ofSeconds(maxDelayMs));
					} else if (CassandraConstants.reconnectPolicyName.contains("ConstantReconnectionPolicy")) {
						long constantDelayMs = Long.parseLong(CassandraConstants.reconnectPolicyName.split(",")[1].trim());
						configLoaderBuilder.withDuration(DefaultDriverOption.RECONNECTION_BASE_DELAY , Duration.ofSeconds(constantDelayMs));
					}
				}

				String localDCNodes[] ;
				// Without localDC the node whitelist cannot be built, so connect refuses to
				// continue.
				if(localDC != null && localDC.length() > 0){
					localDCNodes = curClusterInfo.getSeeds().split(",");
					Set<String> localDCIps = getAllNodesInLocalDC(curClusterInfo.getSeeds().split(","),localDC, curClusterInfo.getClusterName()); 
					if( localDCIps != null && CassandraConstants.blackListIps !=null  && !CassandraConstants.blackListIps.isEmpty() ){
						// Blacklist entries are compared with strings of the "/host" form produced
						// by getHostAddress, so only entries written that way remove a node.
						localDCIps.removeIf(ip->CassandraConstants.blackListIps.contains(ip));
					}
					if(localDCIps != null && localDCIps.size() > 0){
						localDCNodes = localDCIps.toArray(new String[localDCIps.size()]);
						LoggerUtil.cassandraLogger.log(Level.INFO, localDC + " Nodes found are :"+ localDCIps + "("+ localDCIps.size()+")" );
					}
					else
					{
						// Thrown when the data center has no reachable nodes left after the
						// blacklist, so no session is built with an empty whitelist.
						throw new Exception("WhiteList Address Empty");
					}
				}
				else
				{
					throw new Exception("local DC is null");
				}

				// Contact points come from the node argument. The constructor passes the same
				// seeds that were used for discovery.
				List<InetSocketAddress> contactPoints = getContactPoints(node);

				LoggerUtil.cassandraLogger.log(Level.SEVERE, localDC +"CONNECTION WITH WHITE LIST POLICY ==>"+ Arrays.toString( localDCNodes ));

				// Without a known protocol version the driver negotiates one with the node.
				if (protocolVersion != null) {
					configLoaderBuilder.withString(DefaultDriverOption.PROTOCOL_VERSION, protocolVersion.name());
				}
				configLoaderBuilder.withBoolean(DefaultDriverOption.SOCKET_REUSE_ADDRESS, true);

				if (CassandraConstants.poolingOptionsHeartbeatIntervalSeconds > 0) {
					configLoaderBuilder.withDuration(DefaultDriverOption.HEARTBEAT_INTERVAL, Duration.ofSeconds(CassandraConstants.poolingOptionsHeartbeatIntervalSeconds));
				}
				// The pool size is set to the maximum, and only when both the core and maximum
				// settings are positive.
				if (CassandraConstants.poolingOptionsCoreConnectionsPerHost > 0 && CassandraConstants.poolingOptionsMaxConnectionsPerHost > 0) 
				{
					configLoaderBuilder.withInt(DefaultDriverOption.CONNECTION_POOL_LOCAL_SIZE, CassandraConstants.poolingOptionsMaxConnectionsPerHost);
				}

				if (CassandraConstants.poolingOptionsIdleTimeoutSeconds > 0) 
				{
					// The idle-timeout property is written to the driver's connection connect
					// timeout.
					configLoaderBuilder.withDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT, Duration.ofSeconds(CassandraConstants.poolingOptionsIdleTimeoutSeconds));
				}

				if (CassandraConstants.fetchSize > 0) 
				{
					configLoaderBuilder.withInt(DefaultDriverOption.REQUEST_PAGE_SIZE, CassandraConstants.fetchSize);
				}

				if (CassandraConstants.queryLoggerLogSlowQueryExceedingLatencyInMillis > 0)
				{
					// When slow-query logging is configured, the default request timeout becomes 5
					// seconds and a "slow" profile gets 30 seconds.
					configLoaderBuilder.withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(5))
					.startProfile("slow")
					.withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(30))
					.endProfile();
				}

				if (CassandraConstants.socketReadTimeout > 0) 
				{
					// Written after the slow-query block, so it overrides the default request
					// timeout. With both set and a read timeout of 2000, the default profile gets
					// 2 seconds and "slow" keeps 30.
					configLoaderBuilder.withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofMillis(CassandraConstants.socketReadTimeout));
				}

				// HostListener receives node state changes, and the whitelist filter limits the
				// session to the local data center addresses found above.
				CqlSessionBuilder cassClusBuilder = CqlSession.builder().addContactPoints(contactPoints).withMetricRegistry(prometheusRegistry).withLocalDatacenter(localDC).withNodeStateListener(new HostListener());
				if(localDCNodes != null && localDCNodes.length>=0) {
					cassClusBuilder.withNodeFilter(new WhitelistNodeFilter(Arrays.asList(localDCNodes)));
				}

				if (CassandraConstants.isCassandraAuthRequired) {
					cassClusBuilder.withAuthCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
				}
				
				if (isSSLEnabledCluster(curClusterInfo.getClusterName())) {
					configLoaderBuilder.withClass(DefaultDriverOption.SSL_ENGINE_FACTORY_CLASS, CassandraConstants.getSslEngineFactoryClass());
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL connection ENABLED. Going to connect with ssl connection");
				} else {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL connection DISABLED. Going to connect with non ssl connection");
				}

				if (CassandraConstants.getHostValidationIsDisabled()) {
					configLoaderBuilder.withBoolean(DefaultDriverOption.SSL_HOSTNAME_VALIDATION, false);
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL Hostname Validation DISABLED.");
				}
				if (CassandraConstants.getIsReplicaAvoidanceDisabled()) {
					configLoaderBuilder.withBoolean(DefaultDriverOption.LOAD_BALANCING_POLICY_SLOW_AVOIDANCE, false);
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Replica Avoidance DISABLED.");
				}
				
				// The loader is built only after every option is in place; options added to
				// configLoaderBuilder later would not reach this session.
				cassClusBuilder.withConfigLoader(configLoaderBuilder.build());
				curCluster = cassClusBuilder.build();

				LoggerUtil.cassandraLogger.log(Level.INFO, "Reconnect Policy : " + curCluster.getContext().getReconnectionPolicy() + " , Retry Policy: " + curCluster.getContext().getRetryPolicies() + ", Address Translater: " + curCluster.getContext().getAddressTranslator() + " , speculativePolicy: " + curCluster.getContext().getSpeculativeExecutionPolicies());
				LoggerUtil.cassandraLogger.log(Level.INFO, "Query Options: " + "Fetch Size=" + curCluster.getContext().getConfig().getDefaultProfile().getInt(DefaultDriverOption.REQUEST_PAGE_SIZE));
				LoggerUtil.cassandraLogger.log(Level.INFO, "Socket Options: " + "   ConnectTimeoutMillis=" + curCluster.getContext().getConfig().getDefaultProfile().getDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT, Duration.ZERO) + " , ReadTimeoutMillis=" + curCluster.getContext().getConfig().getDefaultProfile().getDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ZERO) + " , KeepAlive=" + curCluster.getContext().getConfig().getDefaultProfile().getInt(DefaultDriverOption.SOCKET_KEEP_ALIVE, 0) + " , TcpNoDelay=" + curCluster.getContext().getConfig().getDefaultProfile().getBoolean(DefaultDriverOption.SOCKET_TCP_NODELAY, false));
				LoggerUtil.cassandraLogger.log(Level.INFO, "Pooling Options: " + "   HeartbeatIntervalSeconds=" + curCluster.getContext().getConfig().getDefaultProfile().getDuration(DefaultDriverOption.HEARTBEAT_INTERVAL, Duration.ZERO) + " , CoreConnectionsPerHost=" + curCluster.getContext().getConfig().getDefaultProfile().getInt(DefaultDriverOption.CONNECTION_POOL_LOCAL_SIZE, 0) + " , MaxConnectionsPerHost=" + curCluster.getContext().getConfig().getDefaultProfile().getInt(DefaultDriverOption.CONNECTION_POOL_LOCAL_SIZE, 0) + " , PoolTimeoutMillis=" + curCluster.getContext().getConfig().getDefaultProfile().getDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ZERO) + " , IdleTimeoutSeconds=" + curCluster.getContext().getConfig().getDefaultProfile().getDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT, Duration.ZERO));
				// Stored only after build succeeds, so a failed build leaves any earlier closed
				// session object in place.
				curClusterInfo.setClusterObject(curCluster);
			}

			try {
				// The same session object is filed under this keyspace, so every keyspace of a
				// cluster shares one session.
				curClusterInfo.getSessions().put(keyspace, curCluster);
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "SESSION VALUE POST CONNECT===>" + curCluster);
			} catch (Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CLUSTER CONNECT EXCEPTION" + LoggerUtil.getStackTrace(e));

				// A failure to store the session triggers one recursive reconnect while
				// clusterRetry is below 2. The original exception is rethrown either way.
				clusterRetry++;
				curCluster = null;

				if (clusterRetry < 2) {
					connect(node, curClusterInfo);
				}

				throw e;
			}

			// Keyspace metadata from this cluster is handed to the schema holder after each
			// connect.
			Metadata metadata = curCluster.getMetadata();
			List<KeyspaceMetadata> listOfMeta = new ArrayList<KeyspaceMetadata>(metadata.getKeyspaces().values());
			CassandraSchemaHolder.schemaHolder.setKeyspaceMetadata(listOfMeta);

			LoggerUtil.cassandraLogger.log(Level.INFO, "Connected to cluster : " + metadata.getClusterName() + " cluster hash" + curCluster);
			for (Node host : metadata.getNodes().values()) {
				LoggerUtil.cassandraLogger.log(Level.INFO, "datacenter: " + host.getDatacenter() + " host address " + host.getListenAddress().toString() + " Rack: " + host.getRack());
			}
			// Reset only after a full successful connect, which allows one retry again next time.
			clusterRetry = 0;
		}
	}

	/**
	 * Each cluster's session is closed on its own. A failure, including a null session object for
	 * a never-connected cluster, is logged and the loop moves on.
	 */
	public static void close() {
		for (String clusterName : clustersDet.clusterList.keySet()) {
			try {
				clustersDet.getClusterInfo(clusterName).getClusterObject().close();
			} catch (Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, clusterName + ": " + LoggerUtil.getStackTrace(e));
			}
		}
	}

	public static boolean initiateCassandraSchema(String xmlPath, String propertyFilePath) throws Exception {
		// Passes null for both the replication XML and the local data center.
		return initiateCassandraSchema(xmlPath, propertyFilePath, null, null);
	}

	public static boolean initiateCassandraSchema(String xmlPath, String propertyFilePath, String replicationXML, String localDCName) throws Exception {
		return initiateCassandraSchema(null, xmlPath, propertyFilePath, replicationXML, localDCName);
	}

	/**
	 * Reads the config, stores global settings, then for each listed cluster opens a temporary
	 * session to register the cluster, load its keyspace metadata and create the schema. It
	 * returns the schema result of the last cluster processed. Errors are logged and rethrown.
	 */
	private static boolean initiateCassandraSchema(String configReaderClassName, String xmlPath, String propertyFilePath, String replicationXML, String localDCName) throws Exception {
		Boolean cassandraSchemaCreated = false;
		CassConfigReader cassaProps = null;
		try {
			if (configReaderClassName != null) {
				// A reader class name takes priority, and the property path is ignored in that
				// case.
				cassaProps = new CustomCassConfigReader(configReaderClassName);
			} else {
				cassaProps = new DefaultCassConfigReader(propertyFilePath);
			}

			String clusterList = cassaProps.getProperty("cassandra.cluster.list", null);
			sanitizedClusterList = null;
			if (clusterList != null && !clusterList.isEmpty()) {
				sanitizedClusterList = getSanitizedClusterList(clusterList);

				for (String clusterName : sanitizedClusterList) {
					// Names are keyed after sanitising, so "my cluster" in the list looks up
					// zcp.cassandra.mycluster.tls.enabled.
					clusterSslMap.put(clusterName, Boolean.parseBoolean(cassaProps.getProperty("zcp.cassandra." + clusterName + ".tls.enabled", "false").toString()));
				}

				CassandraConstants.isJmxCassAuthEnabled = Boolean.parseBoolean(cassaProps.getProperty("cassandra.jmx.auth.enabled", "false").toString());
				if (CassandraConstants.isJmxCassAuthEnabled) {
					// When JMX auth is enabled, both the username and password keys must exist,
					// otherwise trim throws NullPointerException.
					CassandraConstants.jmxCassAuthUserName = (cassaProps.getProperty("cassandra.jmx.auth.username")).trim();
					CassandraConstants.jmxCassAuthPassword = (cassaProps.getProperty("cassandra.jmx.auth.password")).trim();
				}

				if (cassaProps.containsKey(InputKeyConstants.CASS_AUTH_USER_NAME) && cassaProps.containsKey(InputKeyConstants.CASS_AUTH_PASS_KEY)) {
					// Authentication is turned on only when both keys exist and neither value is
					// blank.
					if (cassaProps.getProperty(InputKeyConstants.CASS_AUTH_USER_NAME).trim().length() > 0 && cassaProps.getProperty(InputKeyConstants.CASS_AUTH_PASS_KEY).trim().length() > 0) {
						CassandraConstants.isCassandraAuthRequired = true;
						CassandraConstants.cassAuthUserName = (cassaProps.getProperty(InputKeyConstants.CASS_AUTH_USER_NAME)).trim();
						CassandraConstants.cassAuthPassword = (cassaProps.getProperty(InputKeyConstants.CASS_AUTH_PASS_KEY)).trim();
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication credentials present");
					} else {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication disabled due to empty username or password");
					}
				} else {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication credentials keys not present");
				}
				if (cassaProps.containsKey("cassandra.protocol.version") && cassaProps.getProperty("cassandra.protocol.version").trim().length() > 0) {
					CassandraConstants.protocolVersionName = cassaProps.getProperty("cassandra.protocol.version");
				}

				if (cassaProps.containsKey("cassandra.reconnect.policy") && cassaProps.getProperty("cassandra.reconnect.policy").trim().length() > 0) {
					CassandraConstants.reconnectPolicyName = cassaProps.getProperty("cassandra.reconnect.policy");
				}

				if (cassaProps.containsKey("cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis") && cassaProps.getProperty("cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis").trim().length() > 0) {
					// Numeric properties are parsed strictly. A non-numeric value throws
					// NumberFormatException, which the outer catch logs and rethrows.
					CassandraConstants.queryLoggerLogSlowQueryExceedingLatencyInMillis = Long.parseLong(cassaProps.getProperty("cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis"));
				}

				if (cassaProps.containsKey("cassandra.queryOptions.fetchSize") && cassaProps.getProperty("cassandra.queryOptions.fetchSize").trim().length() > 0) {
					CassandraConstants.fetchSize = Integer.parseInt(cassaProps.getProperty("cassandra.queryOptions.fetchSize"));
				}

				if (cassaProps.containsKey("cassandra.socketOptions.connectTimeout") && cassaProps.getProperty("cassandra.socketOptions.connectTimeout").trim().length() > 0) {
					CassandraConstants.socketConnectTimeout = Integer.parseInt(cassaProps.getProperty("cassandra.socketOptions.connectTimeout"));
				}

				if (cassaProps.containsKey("cassandra.socketOptions.readTimeout") && cassaProps.getProperty("cassandra.socketOptions.readTimeout").trim().length() > 0) {
					CassandraConstants.socketReadTimeout = Integer.parseInt(cassaProps.getProperty("cassandra.socketOptions.readTimeout"));
				}
				if (cassaProps.containsKey("cassandra.socketOptions.keepAlive") && cassaProps.getProperty("cassandra.socketOptions.keepAlive").trim().length() > 0) {
					CassandraConstants.socketKeepAlive = Boolean.parseBoolean(cassaProps.getProperty("cassandra.socketOptions.keepAlive"));
				}
				if (cassaProps.containsKey("cassandra.socketOptions.tcpNoDelay") && cassaProps.getProperty("cassandra.socketOptions.tcpNoDelay").trim().length() > 0) {
					CassandraConstants.socketTcpNoDelay = Boolean.parseBoolean(cassaProps.getProperty("cassandra.socketOptions.tcpNoDelay"));
				}
				if (cassaProps.containsKey("cassandra.queryOptions.maxSelectLimit") && cassaProps.getProperty("cassandra.queryOptions.maxSelectLimit").trim().length() > 0) {
					CassandraConstants.maxSelectLimit = Integer.parseInt(cassaProps.getProperty("cassandra.queryOptions.maxSelectLimit", "0"));
				}
				if (cassaProps.containsKey("cassandra.poolingOptions.heartbeatIntervalSeconds") && cassaProps.getProperty("cassandra.poolingOptions.heartbeatIntervalSeconds").trim().length() > 0) {
					CassandraConstants.poolingOptionsHeartbeatIntervalSeconds = Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.heartbeatIntervalSeconds"));
				}

				if (cassaProps.containsKey("cassandra.poolingOptions.coreConnectionsPerHost") && cassaProps.getProperty("cassandra.poolingOptions.coreConnectionsPerHost").trim().length() > 0) {
					CassandraConstants.poolingOptionsCoreConnectionsPerHost = Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.coreConnectionsPerHost"));
				}

				if (cassaProps.containsKey("cassandra.poolingOptions.maxConnectionsPerHost") && cassaProps.getProperty("cassandra.poolingOptions.maxConnectionsPerHost").trim().length() > 0) {
					CassandraConstants.poolingOptionsMaxConnectionsPerHost = Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.maxConnectionsPerHost"));
				}

				if (cassaProps.containsKey("cassandra.poolingOptions.idleTimeoutSeconds") && cassaProps.getProperty("cassandra.poolingOptions.idleTimeoutSeconds").trim().length() > 0) {
					CassandraConstants.poolingOptionsIdleTimeoutSeconds = Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.idleTimeoutSeconds"));
				}

				if (cassaProps.containsKey("cassandra.commonspace.cluster") && cassaProps.getProperty("cassandra.commonspace.cluster").trim().length() > 0) {
					commonSpaceClusterName = cassaProps.getProperty("cassandra.commonspace.cluster").trim();
				}

				if (cassaProps.containsKey("cassandra.PreQueryExecutionClassname") && cassaProps.getProperty("cassandra.PreQueryExecutionClassname").trim().length() > 0) {
					String className = cassaProps.getProperty("cassandra.PreQueryExecutionClassname").trim();
					// Hook classes need a public no-argument constructor. A class of the wrong
					// type fails the cast and aborts initialisation.
					preQueryExecution = (PreQueryExecution) Class.forName(className).newInstance();
				}

				if (cassaProps.containsKey("cassandra.PostQueryExecutionClassname") && cassaProps.getProperty("cassandra.PostQueryExecutionClassname").trim().length() > 0) {
					String className = cassaProps.getProperty("cassandra.PostQueryExecutionClassname").trim();
					postQueryExecution = (PostQueryExecution) Class.forName(className).newInstance();
				}
				
				if (cassaProps.containsKey("cassandra.MultiWriteProcessorClassname") && cassaProps.getProperty("cassandra.MultiWriteProcessorClassname").trim().length() > 0) {
					String className = cassaProps.getProperty("cassandra.MultiWriteProcessorClassname").trim();
					multiWriteProcessor = (MultiWriteProcessor) Class.forName(className).newInstance();
				}

				if (cassaProps.containsKey("cassandra.schemacreation.disable") && cassaProps.getProperty("cassandra.schemacreation.disable").trim().length() > 0) {
					CassandraConstants.setDisableSchemaCreation(Boolean.parseBoolean(cassaProps.getProperty("cassandra.schemacreation.disable")));
				}

				if (cassaProps.containsKey(InputKeyConstants.cassMetricClassNameKey) && cassaProps.getProperty(InputKeyConstants.cassMetricClassNameKey).trim().length() > 0) {
					try {
						String metricsClassName = cassaProps.getProperty(InputKeyConstants.cassMetricClassNameKey).trim();
						// The instance is created only to prove that the class loads and
						// implements CassandraMetricsHandler; only the class name is kept.
						CassandraMetricsHandler cassCall = (CassandraMetricsHandler) Class.forName(metricsClassName).newInstance();
						customCassMetricClassName = metricsClassName;
					} catch (Exception e) {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Initializing dummy MI Class Not sending Metrics Instrumentation Data", e);
					}
				} else {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra query performace data will not be pusjed to MI");
				}

				if (cassaProps.containsKey(InputKeyConstants.BLACKLISTED_NODES) && cassaProps.getProperty(InputKeyConstants.BLACKLISTED_NODES).trim().length() > 0) {
					try {
						List<String> propVal = Arrays.asList(cassaProps.getProperty(InputKeyConstants.BLACKLISTED_NODES).trim().split(","));
						// Added on every call, so entries from earlier initialisations remain in
						// blackListIps.
						CassandraConstants.blackListIps.addAll(propVal);
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "The list of Ips blacklisted in driver are " + propVal);
					} catch (Exception e) {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception while loading blacklisted Ips ", e);
					}
				}
				
				ProtocolVersion protocolVersion = null;

				if (CassandraConstants.protocolVersionName != null && CassandraConstants.protocolVersionName.trim().length() > 1) {
					protocolVersion = getProtocolVersion(CassandraConstants.protocolVersionName);
				}
				
				if (cassaProps.containsKey("cassandra.native.port") && !cassaProps.getProperty("cassandra.native.port").trim().isEmpty()) {
					CassandraConstants.setNativeProtocolPort(Integer.parseInt(cassaProps.getProperty("cassandra.native.port")));
				}

				if (cassaProps.containsKey("cassandra.batch.type") && !cassaProps.getProperty("cassandra.batch.type").trim().isEmpty()) {
					CassandraConstants.setDefaultBatchType(cassaProps.getProperty("cassandra.batch.type").trim());
				}

				if (cassaProps.containsKey("cassandra.query.per.batch") && !cassaProps.getProperty("cassandra.query.per.batch").trim().isEmpty()) {
					CassandraConstants.setMaxQueriesPerBatch(Integer.parseInt(cassaProps.getProperty("cassandra.query.per.batch")));
				}

				if (cassaProps.containsKey("cassandra.replica.avoidance.disabled") && !cassaProps.getProperty("cassandra.replica.avoidance.disabled").trim().isEmpty()) {
					CassandraConstants.setIsReplicaAvoidanceDisabled(Boolean.parseBoolean(cassaProps.getProperty("cassandra.replica.avoidance.disabled").trim()));
				}
				if (cassaProps.containsKey("cassandra.datastax.default.ssl.enabled") && !cassaProps.getProperty("cassandra.datastax.default.ssl.enabled").trim().isEmpty()) {
					CassandraConstants.useDefaultSSLEngineFactory(Boolean.parseBoolean(cassaProps.getProperty("cassandra.datastax.default.ssl.enabled").trim()));
				}
				
				if (cassaProps.containsKey("cassandra.host.validation.disabled") && !cassaProps.getProperty("cassandra.host.validation.disabled").trim().isEmpty()) {
					CassandraConstants.setHostValidationIsDisabled(Boolean.parseBoolean(cassaProps.getProperty("cassandra.host.validation.disabled").trim()));
				}
				
				if (cassaProps.containsKey("cassandra.ssl.client.mode") && !cassaProps.getProperty("cassandra.ssl.client.mode").trim().isEmpty()) {
					CassandraConstants.setSslClientMode(Boolean.parseBoolean(cassaProps.getProperty("cassandra.ssl.client.mode").trim()));
				}
				
				if (cassaProps.containsKey("cassandra.ssl.client.auth") && !cassaProps.getProperty("cassandra.ssl.client.auth").trim().isEmpty()) {
					CassandraConstants.setSslClientAuth(Boolean.parseBoolean(cassaProps.getProperty("cassandra.ssl.client.auth").trim()));
				}
				
				if (cassaProps.containsKey("cassandra.enable.index.creation") && !cassaProps.getProperty("cassandra.enable.index.creation").trim().isEmpty()) {
					CassandraConstants.setIndexCreation(Boolean.parseBoolean(cassaProps.getProperty("cassandra.enable.index.creation").trim()));
				}
				
				if (cassaProps.containsKey("cassandra.allowed.consistency") && !cassaProps.getProperty("cassandra.allowed.consistency").trim().isEmpty()) {
					CassandraConstants.setAllowedConsistency(cassaProps.getProperty("cassandra.allowed.consistency").trim());
				}
				
				if (cassaProps.containsKey("cassandra.default.consistency") && !cassaProps.getProperty("cassandra.default.consistency").trim().isEmpty()) {
					CassandraConstants.setDefaultConsistency(cassaProps.getProperty("cassandra.default.consistency").trim());
				}
				
				if (cassaProps.containsKey("cassandra.default.read.consistency") && !cassaProps.getProperty("cassandra.default.read.consistency").trim().isEmpty()) {
					CassandraConstants.setDefaultReadConsistency(cassaProps.getProperty("cassandra.default.read.consistency").trim());
				}
				
				// Set before the cluster loop so that getAllNodesInLocalDC and later connect calls
				// see this call's data center.
				localDC=localDCName;
				
				for (String clusterName : sanitizedClusterList) {
					String seedNodePropName = "cassandra.seednodes";
					
					seedNodePropName = seedNodePropName + "." + clusterName;
					// Every listed cluster needs its own cassandra.seednodes.<name> property,
					// otherwise startup fails.
					if (!cassaProps.containsKey(seedNodePropName)) {
						throw new StartUpException(seedNodePropName + " property is not defined in the properties");
					}
					
					String tempSeeds[] = cassaProps.getProperty(seedNodePropName).split(",");

					// Only a value made up entirely of commas splits to zero elements. ",,"
					// returns false here, while an empty string still gives one empty seed.
					if (tempSeeds.length == 0) {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "CASSANDRA PROPERTIES MAY NOT BE INITIALISED OR NOT PRESENT. CHECK THE DOCS");
						return false;
					}

					LoggerUtil.cassandraLogger.log(Level.INFO, "Going to connect cluster with seed nodes: " + cassaProps.getProperty(seedNodePropName));
					List<InetSocketAddress> contactPoints = getContactPoints(tempSeeds);
					
					ProgrammaticDriverConfigLoaderBuilder configLoaderBuilder = DriverConfigLoader.programmaticBuilder();
					if (protocolVersion != null) {
						configLoaderBuilder.withString(DefaultDriverOption.PROTOCOL_VERSION, protocolVersion.name());
					}

					// This session is temporary. It is closed at the end of this iteration, and
					// connect later builds the long-lived one.
					CqlSessionBuilder cassClusBuider = CqlSession.builder().withMetricRegistry(prometheusRegistry).addContactPoints(contactPoints).withLocalDatacenter(localDC);

					if (CassandraConstants.isCassandraAuthRequired) {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication enabled. Going to connect with credentials");
						cassClusBuider.withAuthCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
					}
					
					if(isSSLEnabledCluster(clusterName)) {
						configLoaderBuilder.withClass(DefaultDriverOption.SSL_ENGINE_FACTORY_CLASS, CassandraConstants.getSslEngineFactoryClass());
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL connection ENABLED. Going to connect with ssl connection");
					} else {
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL connection DISABLED. Going to connect with non ssl connection");
					}	
					
					if (CassandraConstants.getHostValidationIsDisabled()) {
						configLoaderBuilder.withBoolean(DefaultDriverOption.SSL_HOSTNAME_VALIDATION, false);
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra SSL Hostname Validation DISABLED.");
					}
					if (CassandraConstants.getIsReplicaAvoidanceDisabled()) {
						configLoaderBuilder.withBoolean(DefaultDriverOption.LOAD_BALANCING_POLICY_SLOW_AVOIDANCE, false);
						LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Replica Avoidance DISABLED.");
					}
					
					cassClusBuider.withConfigLoader(configLoaderBuilder.build());
					CqlSession cluster = cassClusBuider.build();

					Metadata metadata = cluster.getMetadata();
					Set<Node> set = new HashSet<Node>();
					set.addAll(metadata.getNodes().values());

					// The list name is compared with the sanitised common-space name. When
					// cassandra.commonspace.cluster is unset, that falls back to
					// defaultClusterName, so on a first run no cluster is marked default.
					boolean isDefaultCluster = clusterName.equals(getSanitizedClusterName(getCommonSpaceClusterName()));
					// The cluster is registered under the name the driver reports, not the
					// configured one.
					clustersDet.addToClusterList(metadata.getClusterName().get(), cassaProps.getProperty(seedNodePropName), set, isDefaultCluster);
					CASS_CLUSTER_NAME_THREAD_LOCAL.set(null);
					CASS_CLUSTER_NAME_THREAD_LOCAL.remove();
					// After the clear, the thread-local ends up holding this cluster's reported
					// name. Threads started later inherit it, so without another setting they use
					// the last cluster processed.
					CASS_CLUSTER_NAME_THREAD_LOCAL.set(metadata.getClusterName().get());
					// A new SchemaMapper per cluster replaces the previous one, so after the loop
					// the holder has the last cluster's keyspaces.
					CassandraSchemaHolder.schemaHolder = new SchemaMapper();

					List<KeyspaceMetadata> listOfMeta = new ArrayList<KeyspaceMetadata>(metadata.getKeyspaces().values());
					CassandraSchemaHolder.schemaHolder.setKeyspaceMetadata(listOfMeta);

					LoggerUtil.cassandraLogger.log(Level.INFO, "Connected to schema creation for cluster: " + metadata.getClusterName() + " , cluster hash: " + cluster);
					
					if (cluster != null) {
						cassandraSchemaCreated = CassandraSchemaOperations.getNewSchema(cluster, xmlPath, replicationXML);
					}

					cluster.close();
				}
			} else {
				throw new StartUpException("cassandra.cluster.list property is not defined in the properties");
			}
		} 
		catch(AllNodesFailedException e){
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception while initiating cassandra schema, check SSL connection/ property ", e);
			throw e;
		}
		catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception while initiating cassandra schema", e);
			throw e;
		}

		return cassandraSchemaCreated;
	}

	private static boolean isSSLEnabledCluster(String clusterName) {
		// Whitespace is removed before the lookup so that it matches the keys written from
		// cassandra.cluster.list.
		return clusterSslMap != null && clusterSslMap.getOrDefault(getSanitizedClusterName(clusterName), false);
	}

	private static String getSanitizedClusterName(String clusterName) {
		if (clusterName != null) {
			// Removes every whitespace character, so "my cluster" becomes "mycluster"; null passes
			// through as null.
			return clusterName.replaceAll("\\s+", "");
		}
		return null;
	}

	private static List<String> getSanitizedClusterList(String clusterList) {
		if (clusterList != null && !clusterList.isEmpty()) {
			// Each entry is trimmed and then has its inner whitespace removed. "a, b c" gives
			// ["a", "bc"].
			return Arrays.stream(clusterList.split(",")).map(String::trim).map(AccessWrapper::getSanitizedClusterName).collect(Collectors.toList());
		}
		return null;
	}

	/**
	 * Returns addresses without the leading slash. An unknown cluster name causes an exception
	 * that is logged, and an empty set comes back.
	 */
	public static Set<String> getHostAddresses(String clusterName) {

		Set<String> hostSet = null;

		try {
			hostSet = new HashSet<String>();
			for (Node host : clustersDet.getClusterInfo(clusterName).getAllHosts()) {
				hostSet.add(getHostAddress(host).replace("/", ""));
			}
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "The exception is ", e);
		}

		return hostSet;
	}

	public static boolean validateCassandraClusterSessions(ArrayList<String> clusterNameList) {
		return ClustersList.validateClusterSession(clusterNameList);
	}

	public static void initialiseCassandraCluster(String pathToCassandraProperties, List<String> keyspaces) throws Exception {
		initialiseCassandraCluster(pathToCassandraProperties, keyspaces, null);
	}
	public static void initialiseCassandraCluster(String pathToCassandraProperties, List<String> keyspaces, String localDCName) throws Exception {
		initialiseCassandraCluster(null, pathToCassandraProperties, keyspaces, localDCName);
	}

	/**
	 * For every cluster and keyspace pair still without a session, retry and notifier settings are
	 * reapplied, localDC is set and a wrapper is constructed to connect. A pair that still has no
	 * session afterwards turns on the stop flag. Errors are logged and rethrown.
	 */
	public static void initialiseCassandraCluster(String configReaderClassName, String pathToCassandraProperties, List<String> keyspaces, String localDCName) throws Exception {
		try {
			LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
			getCassandraSessions();
			CassConfigReader cassaProps = null;
			if (configReaderClassName != null) {
				cassaProps = new CustomCassConfigReader(configReaderClassName);
			} else {
				cassaProps = new DefaultCassConfigReader(pathToCassandraProperties);
			}
			for (String clusterName : clustersDet.clusterList.keySet()) {
				Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
				for (String keyspace : keyspaces) {
					if (cassSessions.get(keyspace) == null) {
						// Filtering is allowed by default when the property is missing.
						CassandraConstants.allowFiltering = cassaProps.getProperty("cassandra.allow.filtering") != null ? Boolean.parseBoolean(cassaProps.getProperty("cassandra.allow.filtering")) : true;
						String readRetries = cassaProps.getProperty("cassandra.read.retries");
						if (readRetries != null) {
							CassandraConstants.defaultMaxReadRetries = Integer.valueOf(readRetries);
						}

						String writeRetries = cassaProps.getProperty("cassandra.write.retries");
						if (writeRetries != null) {
							CassandraConstants.defaultMaxWriteRetries = Integer.valueOf(writeRetries);
						}

						String className = cassaProps.getProperty("cassandra.classname");
						if (className != null) {
							HostListener.notifierClass = (CassandraNotifier) Class.forName(className).newInstance();
						}
						if (cassaProps.containsKey(InputKeyConstants.OPERATION_TIMEOUT_RETRY_COUNT)) {
							if (cassaProps.getProperty(InputKeyConstants.OPERATION_TIMEOUT_RETRY_COUNT).trim().length() > 0) {
								CassandraConstants.defaultMaxOperationTimeOutRetries = Integer.valueOf(cassaProps.getProperty(InputKeyConstants.OPERATION_TIMEOUT_RETRY_COUNT));
							}
						}
						localDC=localDCName;
						// The constructor connects every cluster that lacks this keyspace, not
						// just the current one, so later pairs in the loop often find a session
						// already present.
						new AccessWrapper(keyspace);
						LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
						getCassandraSessions();
						cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
						Session session = cassSessions.get(keyspace);

						// A constructor connect error would already have thrown, so null here
						// means connect ran without doing anything, as when cAllowed is false. The
						// flag then blocks all later operations.
						if (session == null) {
							if (!stopCassOpForInstance) {
								stopCassOpForInstance = true;

								if (CassandraConstants.isCassandraEnabled) {
									LoggerUtil.cassandraLogger.log(Level.INFO, "CASSANDRA NEVER GOT INITIATED FOR THIS INSTANCE. HAVE YOU INITIALISED THE CASSANDRA KEYSPACE" + keyspace + " BEFORE THIS.");
								} else {
									LoggerUtil.cassandraLogger.log(Level.INFO, "CHECK YOUR LOCAL CASSANDRA SET UP");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Error getting initializaing from " + "../conf/cassandra.properties. Eg. we get list of Cassandra Seed Nodes here.");
			throw e;
		}
	}

	public static void initialiseCassandraCluster(Properties cassandraProps, List<String> keyspaces) throws Exception {
		initialiseCassandraCluster(cassandraProps, keyspaces, null);
	}
	/**
	 * Same per-keyspace connection flow as the reader-based overload, but read from a Properties
	 * object, with optional recovery setup first. Null or empty properties return without
	 * connecting.
	 */
	public static void initialiseCassandraCluster(Properties cassandraProps, List<String> keyspaces, String localDCName) throws Exception {
		try {
			if (cassandraProps == null || cassandraProps.size() == 0) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CASSANDRA PROPERTIES OBJECT CANNOT BE NULL OR EMPTY, SHOULD HAVE SEED NODES TO INITIALISE CLUSTER");
				return;
			}

			LoggerUtil.cassandraLogger.log(Level.INFO, "CASS PROPS OBJECT===>" + cassandraProps.keySet());
			
			String className = cassandraProps.getProperty("cassandra.classname");
			if (className != null) {
				HostListener.notifierClass = (CassandraNotifier) Class.forName(className).newInstance();
			}
			
			String readRetries = cassandraProps.getProperty("cassandra.read.retries");
			if (readRetries != null) {
				CassandraConstants.defaultMaxReadRetries = Integer.valueOf(readRetries);
			}

			String writeRetries = cassandraProps.getProperty("cassandra.write.retries");
			if (writeRetries != null) {
				CassandraConstants.defaultMaxWriteRetries = Integer.valueOf(writeRetries);
			}
			
			Object isBackUpRequired = cassandraProps.get("backup.required");
			// Backup mode needs both a backup directory and a yaml path. The recovery module runs
			// before any session is connected.
			if (isBackUpRequired != null && Boolean.parseBoolean(isBackUpRequired.toString())) {
				CassandraConstants.isBackUpRequired = Boolean.valueOf(isBackUpRequired.toString());
				CassandraConstants.backUpDir = cassandraProps.getProperty("backup.directory");

				if (CassandraConstants.backUpDir == null) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
					throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
				}

				String yamlFilePath = cassandraProps.getProperty("backup.yamlfile");

				if (yamlFilePath == null) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
					throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
				}

				new InitiateRecoveryModule(yamlFilePath).initiate();
			}

			LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
			getCassandraSessions();

			// Keyspaces are the outer loop here, unlike the reader-based overload; either way a
			// missing pair leads to one constructor call.
			for (String keyspace : keyspaces) {
				for (String clusterName : clustersDet.clusterList.keySet()) {
					Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
					if (cassSessions.get(keyspace) == null) {
						localDC =localDCName;
						new AccessWrapper(keyspace);
						LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
						getCassandraSessions();
						cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
						Session session = cassSessions.get(keyspace);

						if (session == null) {
							if (!stopCassOpForInstance) {
								stopCassOpForInstance = true;

								if (CassandraConstants.isCassandraEnabled) {
									LoggerUtil.cassandraLogger.log(Level.INFO, "CASSANDRA NEVER GOT INITIATED FOR THIS INSTANCE. HAVE YOU INITIALISED THE CASSANDRA KEYSPACE" + keyspace + " BEFORE THIS.");
								} else {
									LoggerUtil.cassandraLogger.log(Level.INFO, "CHECK YOUR LOCAL CASSANDRA SET UP");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Error getting initializaing from " + "../conf/cassandra.properties. Eg. we get list of Cassandra Seed Nodes here.");
			throw e;
		}
	}

	public static void initialiseCassandraCluster(String pathToCassandraProperties) throws Exception {
		if (pathToCassandraProperties == null || pathToCassandraProperties.length() == 0) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "CASSANDRA PROPERTIES PATH CANNOT BE NULL OR EMPTY.");
			return;
		}

		Properties cassaProps = new Properties();
		try (FileInputStream propsStream = new FileInputStream(pathToCassandraProperties)) {
			cassaProps.load(propsStream);
		}
		String localDC = cassaProps.getProperty("cassandra.localDC");
		// cassandra.keyspaces must be present. Without it, split throws NullPointerException
		// before anything connects.
		List<String> keyspaces = Arrays.asList(cassaProps.getProperty("cassandra.keyspaces").split(","));
		initialiseCassandraCluster(cassaProps,  keyspaces, localDC);
	}

	PreparedStatement getPreparedStatement(String query) {
		// The statement is prepared on the current thread's cluster. executeForMultipleWrite
		// relies on this when it swaps the thread-local while building a statement.
		return clustersDet.getClusterInfo().getSessions().get(keyspace).prepare(query);
	}

	/**
	 * The order matters. Recovery runs first, then schema creation registers clusters and fills
	 * the schema holder, and only then are sessions connected for the keyspaces that holder
	 * reports.
	 */
	public static void initialiseCassandraCluster(ClusterInitialisationParams params) throws Exception {
		CassandraConstants.isBackUpRequired = params.isBackUpRequired();

		if (CassandraConstants.isBackUpRequired) {
			CassandraConstants.backUpDir = params.getBackUpDir();
			if (CassandraConstants.backUpDir == null) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
				throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
			}

			if (params.getYamlFilePath() == null) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
				throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
			}

			LoggerUtil.cassandraLogger.log(Level.SEVERE, "GOING TO INITIATE RECOVERY MODULE");
			new InitiateRecoveryModule(params.getYamlFilePath()).initiate();
		}

		AccessWrapper.initiateCassandraSchema(params.getCassConfigReaderClass(),params.getDictionaryXMLPath(), params.getPathToCassandraProperties(), params.getReplicationXMLPath(),params.getLocalDC());

		AccessWrapper.initialiseCassandraCluster(params.getCassConfigReaderClass(), params.getPathToCassandraProperties(), CassandraSchemaHolder.getKeyspaces(),params.getLocalDC());
	}


	static void setCommonSessionMapping(String sessionName, String commonSession) {
		// Applies to the current thread's cluster, or to the default cluster when no thread-local
		// is set.
		clustersDet.getClusterInfo().getSessions().setCommonCassandraSessionsMapping(sessionName, commonSession);
	}

	/**
	 * Adds up the dot-separated numeric parts and returns the total modulo 3 as a string. Parts
	 * summing to 10 give "1". A part that is not a number throws NumberFormatException.
	 */
	public static String getJMXSuffix(String nodeIp) {
		String sumIps[] = nodeIp.split("\\.");
		int result = 0;

		for (String tempVal : sumIps) {
			result = result + Integer.valueOf(tempVal);
		}

		return String.valueOf((result % 3));
	}

	/**
	 * Resolves the node's endpoint and returns its host name with a leading "/", so "node1"
	 * becomes "/node1". A null node or any failure returns null.
	 */
	protected static String getHostAddress(Node node) {
		try {
			if (node == null) {
				return null;
			}
			InetSocketAddress inet =((InetSocketAddress) node.getEndPoint().resolve());
			String hostAddress = inet.getHostName();
			if (hostAddress != null && !hostAddress.startsWith("/")) {
				hostAddress = "/" + hostAddress;
			}
			return hostAddress;
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "getHostAddress", e);
		}
		return null;
	}

	/**
	 * Resolves the name right away and uses the configured native port. A failure is logged and
	 * gives null.
	 */
	private static InetSocketAddress getSocketAddress(String localDCNodes) {
		try {
			return new InetSocketAddress(InetAddress.getByName(localDCNodes), CassandraConstants.getNativeProtocolPort());
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "getSocketAddress", e);
		}
		return null;
	}
	
	private static List<InetSocketAddress> getContactPoints(String node[]) {
		try {
			// The addresses are left unresolved, so no name lookup happens here, and each one uses
			// the configured native protocol port.
			return Stream.of(node)
					.map(host -> InetSocketAddress.createUnresolved(host, CassandraConstants.getNativeProtocolPort()))
					.collect(Collectors.toList());
		} catch (Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "getContactPoints", e);
		}
		return null;
	}
	
	private static ProtocolVersion getProtocolVersion(String protocol) {
		// Matching ignores case, so "V4" and "v4" both select protocol v4. Anything else returns
		// null.
		if ("v3".equalsIgnoreCase(protocol)) {
			return ProtocolVersion.V3;
		} else if ("v4".equalsIgnoreCase(protocol)) {
			return ProtocolVersion.V4;
		} else if ("v5".equalsIgnoreCase(protocol)) {
			return ProtocolVersion.V5;
		}
		return null;
	}
}
