/*
 * Gives each request the OIDC provider metadata that belongs to it. The OidcUri picks a discovery
 * URI from the request URL, and the Nimbus metadata is fetched from that URI over HTTP GET and
 * kept in a concurrent map. A failed fetch throws IdentityProviderException and caches nothing, so
 * the next call fetches again.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The metadata of the OIDC provider, read from the configured discovery URIs (see
 * {@link OidcUri}). Each discovery URI is fetched when first needed and kept; a failed fetch is
 * tried again on the next call.
 */
public class OidcProviderMetadata {

    private static final Logger LOGGER = LogManager.getLogger(OidcProviderMetadata.class);

    private final OidcUri discoveryUri;
    /**
     * Keyed by the URI objects OidcUri returns; entries have no expiry and stay as long as this
     * object exists.
     */
    private final Map<URI, OIDCProviderMetadata> metadataByDiscoveryUri = new ConcurrentHashMap<>();

    public OidcProviderMetadata(List<Map<String, Object>> metadataDiscoveryUriSetting) throws URISyntaxException {
        this.discoveryUri = new OidcUri(metadataDiscoveryUriSetting);
    }

    public List<URI> getAllOidcDiscoveryURIs() {
        return discoveryUri.getURIs();
    }

    public String getOidcDiscoveryUrl(String requestUrl) {
        return discoveryUri.getURIforRequestUrl(requestUrl).toString();
    }

    public OIDCProviderMetadata getOIDCProviderMetadataForRequestUrl(String requestUrl) throws IdentityProviderException {
        return getOIDCProviderMetadataForDiscoveryURI(discoveryUri.getURIforRequestUrl(requestUrl));
    }

    public OIDCProviderMetadata getOIDCProviderMetadataForDiscoveryURI(URI oidcDiscoveryUri) throws IdentityProviderException {
        // The lookup and the put are separate steps, so two threads that miss at the same time can
        // both fetch, and the metadata from the later put is kept.
        OIDCProviderMetadata metadata = metadataByDiscoveryUri.get(oidcDiscoveryUri);
        if (metadata == null) {
            metadata = fetch(oidcDiscoveryUri);
            metadataByDiscoveryUri.put(oidcDiscoveryUri, metadata);
        }
        return metadata;
    }

    private OIDCProviderMetadata fetch(URI oidcDiscoveryUri) throws IdentityProviderException {
        LOGGER.info("fetch oidcDiscoveryUri={}", oidcDiscoveryUri);
        HTTPResponse response;
        try {
            HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, oidcDiscoveryUri);
            // The request is given the BpcTrustStore before it is sent.
            BpcTrustStore.getInstance().setTo(request);
            response = request.send();
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "Failed to fetch the OIDC provider metadata from '" + oidcDiscoveryUri + "'.", ex);
        }
        try {
            // A status other than 200, or a body that is not valid JSON or valid metadata, throws
            // inside this block and ends up with the "read" message.
            response.ensureStatusCode(200);
            return OIDCProviderMetadata.parse(response.getContentAsJSONObject());
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "Failed to read the OIDC provider metadata from '" + oidcDiscoveryUri + "'.", ex);
        }
    }
}
