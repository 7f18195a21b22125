/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

import java.math.BigInteger;

/**
 * Result of a gateway transaction. resultCode is "A" (approved), "D" (declined) or "E" (error);
 * result holds the matching text.
 */
public class TransactionResponse {

    public static final String RESULT_CODE_APPROVED = "A";
    public static final String RESULT_CODE_DECLINED = "D";
    public static final String RESULT_CODE_ERROR = "E";

    private BigInteger refNum;
    private BigInteger batchNum;
    private BigInteger custNum;
    private String result;
    private String resultCode;
    private String authCode;
    private String error;
    private int errorCode;
    private String status;
    private String statusCode;
    private double authAmount;

    public BigInteger getRefNum() {
        return refNum;
    }

    public void setRefNum(BigInteger refNum) {
        this.refNum = refNum;
    }

    public BigInteger getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(BigInteger batchNum) {
        this.batchNum = batchNum;
    }

    public BigInteger getCustNum() {
        return custNum;
    }

    public void setCustNum(BigInteger custNum) {
        this.custNum = custNum;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public double getAuthAmount() {
        return authAmount;
    }

    public void setAuthAmount(double authAmount) {
        this.authAmount = authAmount;
    }
}
