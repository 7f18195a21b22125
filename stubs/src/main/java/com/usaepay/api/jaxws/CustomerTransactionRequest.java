/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

/**
 * A transaction run against a stored customer profile: the command (e.g. "sale"), amount and
 * invoice details, and the client IP and software making the call.
 */
public class CustomerTransactionRequest {

    private String command;
    private String clientIP;
    private String software;
    private String invoice;
    private String orderID;
    private String description;
    private double amount;
    private String currency;
    private boolean customerReceipt;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getSoftware() {
        return software;
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(boolean customerReceipt) {
        this.customerReceipt = customerReceipt;
    }
}
