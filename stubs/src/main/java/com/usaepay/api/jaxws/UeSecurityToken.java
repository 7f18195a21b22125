/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

/**
 * Security token sent with every gateway call: merchant source key, PIN hash and client IP.
 */
public class UeSecurityToken {

    private String sourceKey;
    private UeHash pinHash;
    private String clientIP;

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public UeHash getPinHash() {
        return pinHash;
    }

    public void setPinHash(UeHash pinHash) {
        this.pinHash = pinHash;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }
}
