/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

import java.math.BigInteger;

/**
 * The gateway operations the server uses.
 */
public interface UeSoapServerPortType {

    /**
     * Runs a transaction (e.g. a sale) against the stored payment method of a customer profile.
     */
    TransactionResponse runCustomerTransaction(UeSecurityToken token, BigInteger custNum, BigInteger paymentMethodID,
            CustomerTransactionRequest parameters) throws GeneralFault_Exception;

    /**
     * Refunds an earlier transaction; an amount of 0 refunds it in full.
     */
    TransactionResponse refundTransaction(UeSecurityToken token, BigInteger refNum, Double amount) throws GeneralFault_Exception;

    SystemInfo getSystemInfo(UeSecurityToken token) throws GeneralFault_Exception;
}
