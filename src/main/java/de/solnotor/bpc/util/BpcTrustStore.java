package de.solnotor.bpc.util;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust store used for outgoing HTTPS calls: the JDK trust store, i.e. the one named by
 * the system property javax.net.ssl.trustStore or else the JDK's cacerts.
 */
public final class BpcTrustStore {

    /**
     * Created eagerly, while the socket factory itself is built lazily on first use.
     */
    private static final BpcTrustStore INSTANCE = new BpcTrustStore();

    private SSLSocketFactory sslSocketFactory;

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    /**
     * Makes an HTTPS connection check server certificates against this trust store. Other
     * connections are left unchanged.
     */
    public void setTo(URLConnection connection) throws GeneralSecurityException {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLSocketFactory());
        }
    }

    /**
     * Makes the request check server certificates against this trust store.
     */
    public void setTo(HTTPRequest request) throws GeneralSecurityException {
        request.setSSLSocketFactory(getSSLSocketFactory());
    }

    /**
     * Synchronized so that concurrent first calls build the factory only once, and later calls
     * reuse it. If building fails, the field stays null and the next call tries again.
     */
    private synchronized SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException {
        if (sslSocketFactory == null) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // null selects the JDK trust store
            trustManagerFactory.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null random
            // selects the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        }
        return sslSocketFactory;
    }
}
