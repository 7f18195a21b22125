/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

/**
 * Gateway system information: environment, API version and data center.
 */
public class SystemInfo {

    private String environment;
    private String apiVersion;
    private String datacenter;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }
}
