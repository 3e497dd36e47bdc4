package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.core.auth.UnsupportedIdentityProviderOperationsFallbackHandler;

/**
 * An identity provider that hands the operations it cannot perform itself to a
 * {@link UnsupportedIdentityProviderOperationsFallbackHandler}, when one is set.
 */
public interface IdentityProviderWithUnsupportedOperationsFallbackHandler {

    /**
     * Null when no handler is set; the provider then has nothing to hand unsupported operations
     * to.
     */
    UnsupportedIdentityProviderOperationsFallbackHandler getUnsupportedIdentityProviderOperationsFallbackHandler();

    /**
     * @param unsupportedIdentityProviderOperationsFallbackHandler null removes the handler
     */
    void setUnsupportedIdentityProviderOperationsFallbackHandler(UnsupportedIdentityProviderOperationsFallbackHandler unsupportedIdentityProviderOperationsFallbackHandler);
}
