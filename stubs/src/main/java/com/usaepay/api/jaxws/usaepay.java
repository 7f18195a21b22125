/*
 * Stand-in for the USAePay SOAP card gateway client (the vendor's generated JAX-WS library, not on
 * Maven Central; the gateway host cannot be reached here). The stand-in gateway DECLINES every
 * transaction; only a test may switch it to accept them (usaepay.setAcceptTransactionsForTest).
 */
package com.usaepay.api.jaxws;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Factory of gateway clients. The clients returned here are the stand-in gateway: every
 * transaction comes back declined (result code "D") unless a test has called
 * setAcceptTransactionsForTest(true).
 */
public class usaepay {

    /** Address of the live gateway, used when no other address is given. */
    public static final String DEFAULT_URL = "https://www.usaepay.com/soap/gate/";

    private static volatile boolean acceptTransactionsForTest = false;

    private static final AtomicLong nextRefNum = new AtomicLong(1000000L);

    private usaepay() {
    }

    /**
     * Only for tests: with true the stand-in approves transactions, with false (the default) it
     * declines them.
     */
    public static void setAcceptTransactionsForTest(boolean accept) {
        acceptTransactionsForTest = accept;
    }

    public static boolean isAcceptTransactionsForTest() {
        return acceptTransactionsForTest;
    }

    public static UeSoapServerPortType getClient() throws MalformedURLException {
        return getClient(DEFAULT_URL);
    }

    /**
     * @throws MalformedURLException when url is not a valid URL
     */
    public static UeSoapServerPortType getClient(String url) throws MalformedURLException {
        return new StandInPort(new URL(url));
    }

    /**
     * The stand-in gateway behind a client.
     */
    private static final class StandInPort implements UeSoapServerPortType {

        private final URL url;

        StandInPort(URL url) {
            this.url = url;
        }

        @Override
        public TransactionResponse runCustomerTransaction(UeSecurityToken token, BigInteger custNum, BigInteger paymentMethodID,
                CustomerTransactionRequest parameters) throws GeneralFault_Exception {
            checkToken(token);
            TransactionResponse response = newResponse();
            response.setCustNum(custNum);
            response.setAuthAmount(parameters != null && acceptTransactionsForTest ? parameters.getAmount() : 0.0);
            return response;
        }

        @Override
        public TransactionResponse refundTransaction(UeSecurityToken token, BigInteger refNum, Double amount) throws GeneralFault_Exception {
            checkToken(token);
            if (refNum == null) {
                throw new GeneralFault_Exception("Missing reference number");
            }
            TransactionResponse response = newResponse();
            // Nothing ties refNum to an earlier sale here, and a full refund (amount 0) reports
            // authAmount 0.
            response.setAuthAmount(amount != null && acceptTransactionsForTest ? amount.doubleValue() : 0.0);
            return response;
        }

        @Override
        public SystemInfo getSystemInfo(UeSecurityToken token) throws GeneralFault_Exception {
            checkToken(token);
            SystemInfo info = new SystemInfo();
            info.setEnvironment("stand-in " + url.getHost());
            info.setApiVersion("1.7");
            info.setDatacenter("none");
            return info;
        }

        private static void checkToken(UeSecurityToken token) throws GeneralFault_Exception {
            // Any non-blank source key passes and the pin hash is never checked, unlike the live
            // gateway, which rejects an unknown key.
            if (token == null || token.getSourceKey() == null || token.getSourceKey().trim().isEmpty()) {
                throw new GeneralFault_Exception("Invalid source key");
            }
        }

        private static TransactionResponse newResponse() {
            TransactionResponse response = new TransactionResponse();
            response.setRefNum(BigInteger.valueOf(nextRefNum.incrementAndGet()));
            response.setBatchNum(BigInteger.ZERO);
            if (acceptTransactionsForTest) {
                response.setResult("Approved");
                response.setResultCode(TransactionResponse.RESULT_CODE_APPROVED);
                response.setAuthCode(String.format("%06d", response.getRefNum().longValue() % 1000000L));
                response.setStatus("Pending");
                response.setStatusCode("P");
            } else {
                response.setResult("Declined");
                response.setResultCode(TransactionResponse.RESULT_CODE_DECLINED);
                response.setAuthCode("000000");
                response.setError("Transaction declined by the stand-in gateway");
                response.setErrorCode(10);
                response.setStatus("Declined");
                response.setStatusCode("D");
            }
            return response;
        }
    }
}
