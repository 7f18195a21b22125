/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

/**
 * PIN hash of a security token: hash type, seed and hash value.
 */
public class UeHash {

    private String type;
    private String seed;
    private String hashValue;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getHashValue() {
        return hashValue;
    }

    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }
}
