/*
 * Wraps an OpenSearch access failure under OPENSEARCH_ERROR, passing no message or details, only
 * the cause.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * Thrown when accessing OpenSearch fails.
 */
public class OpenSearchRelatedException extends SystemException {
    public OpenSearchRelatedException(Throwable cause) {
        super(BpcErrorCode.OPENSEARCH_ERROR, cause);
    }
}
