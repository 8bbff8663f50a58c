/*
 * Supplies the Cassandra driver with one TLS engine per node connection, all made from a single
 * context that the constructor initialises with the platform's default key and trust sources. The
 * client-mode and client-auth flags are read once and fixed for the factory's life, while the
 * host-validation switch is read again for every new engine.
 */
package com.talrazo.authentication;

import com.datastax.oss.driver.api.core.context.DriverContext;
import com.datastax.oss.driver.api.core.metadata.EndPoint;
import com.datastax.oss.driver.api.core.ssl.SslEngineFactory;
import com.talrazo.cassandra.util.CassandraConstants;

import java.net.InetSocketAddress;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public class CustomSslEngineFactory implements SslEngineFactory {
    private boolean clientMode;
    private boolean clientAuth;
    private SSLContext sslContext;

    /**
     * The driver context is not read; both flags come from CassandraConstants at the moment the
     * driver creates the factory.
     */
    public CustomSslEngineFactory(DriverContext driverContext) {
    	this(CassandraConstants.getSslClientMode() , CassandraConstants.getSslClientAuth());
    }

    private CustomSslEngineFactory(boolean setClientMode , boolean setClientAuth) {
        try {
            this.clientAuth = setClientAuth;
            this.clientMode = setClientMode;
            this.sslContext = SSLContext.getInstance("TLS");
            // Use the platform's default trust managers to validate certificate chains
            this.sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            // Errors from getInstance or init are rethrown unchecked, so building the factory
            // fails at once.
            throw new RuntimeException("Failed to initialize CustomSslEngineFactory", e);
        }
    }

    @Override
    public SSLEngine newSslEngine(EndPoint endPoint) {
        InetSocketAddress address = (InetSocketAddress) endPoint.resolve();
        // resolve() must yield an InetSocketAddress, or the cast throws ClassCastException. The
        // node's certificate must name that host unless host validation is disabled.
        SSLEngine engine = sslContext.createSSLEngine(address.getHostString(), address.getPort());
        if (!CassandraConstants.getHostValidationIsDisabled()) {
            SSLParameters parameters = engine.getSSLParameters();
            // With this algorithm the handshake checks the node's certificate against the host
            // string given to createSSLEngine.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(parameters);
        }
        engine.setUseClientMode(clientMode);
        engine.setNeedClientAuth(clientAuth);
        return engine;
    }

    @Override
    public void close() throws Exception { }
}
