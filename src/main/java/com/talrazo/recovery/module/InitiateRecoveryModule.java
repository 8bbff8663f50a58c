package com.talrazo.recovery.module;

import com.talrazo.cassandra.util.LoggerUtil;

import java.io.File;
import java.util.logging.Level;

import org.apache.cassandra.config.DatabaseDescriptor;

/**
 * Readies the SSTable writers that RecoveryUtil builds: Cassandra's configuration is read from the
 * given yaml and initialised for offline tools.
 */
public class InitiateRecoveryModule {
	String cassandraYamlPath;

	public InitiateRecoveryModule(String cassandraYamlPath) {
		this.cassandraYamlPath = cassandraYamlPath;
	}

	public void initiate() throws Exception {
		// Cassandra reads the yaml once per JVM; later calls keep the first configuration.
		System.setProperty("cassandra.config", new File(cassandraYamlPath).toURI().toString());
		DatabaseDescriptor.toolInitialization();
		RecoveryUtil.backUpConfirgured = true;
		LoggerUtil.cassandraLogger.log(Level.INFO, "RECOVERY MODULE INITIATED WITH " + cassandraYamlPath);
	}
}
