package de.solnotor.bpc.core.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Creates JAX-RS clients for calls to REST web services. The caller closes the client.
 */
public final class RestWebServiceClientFactory {

    private RestWebServiceClientFactory() {
    }

    /**
     * @param allowUntrustedConnections true accepts any server certificate and host name;
     *                                  false uses the default certificate and host name checks
     * @throws RestWebServiceClientInitException if the client cannot be created
     */
    public static Client newClient(boolean allowUntrustedConnections) throws RestWebServiceClientInitException {
        try {
            ClientBuilder clientBuilder = ClientBuilder.newBuilder();
            if (allowUntrustedConnections) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers are given, so the client presents no certificate of its own.
                sslContext.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
                clientBuilder.sslContext(sslContext).hostnameVerifier((hostname, session) -> true);
            }
            // Without the flag the builder keeps the default SSL context and host name
            // verification.
            return clientBuilder.build();
        } catch (Exception ex) {
            // Checked failures (missing TLS algorithm, failed context init) and runtime failures
            // of the builder lookup all end up in this one exception.
            throw new RestWebServiceClientInitException("Failed to create the REST web service client.", ex);
        }
    }

    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
