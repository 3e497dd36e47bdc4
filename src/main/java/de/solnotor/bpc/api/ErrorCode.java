package de.solnotor.bpc.api;

/**
 * The code of a {@link SystemException}. Implemented by enums, so the code's name is the enum
 * constant's name.
 */
public interface ErrorCode {

    /**
     * @return the name of the code, as sent in error responses
     */
    String name();

    /**
     * @return the HTTP status of an error response carrying this code
     */
    int getHttpStatus();
}
