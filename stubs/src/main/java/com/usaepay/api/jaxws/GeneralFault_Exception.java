/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

/**
 * Fault returned by the gateway, e.g. for an invalid source key.
 */
public class GeneralFault_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public GeneralFault_Exception(String message) {
        super(message);
    }

    public GeneralFault_Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
