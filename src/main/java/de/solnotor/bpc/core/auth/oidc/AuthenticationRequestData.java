package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.time.LocalDateTime;

/**
 * What an authentication request must be checked against when its response comes back: the
 * state, until when the response is accepted, and the PKCE challenge and verifier (null without
 * PKCE). It travels encrypted in the auth_state cookie, see {@link AuthStateCrypto}.
 */
public record AuthenticationRequestData(State state, LocalDateTime expirationDateTime, CodeChallenge pkceCodeChallenge,
                                        CodeVerifier pkceCodeVerifier) {

    /**
     * The default record toString would print every component, verifier included. This one shows
     * only whether PKCE is used.
     */
    @Override
    public String toString() {
        // The verifier is a secret and stays out of logs.
        return "AuthenticationRequestData{state=" + state + ", expirationDateTime=" + expirationDateTime
                + ", pkce=" + (pkceCodeVerifier != null) + "}";
    }
}
