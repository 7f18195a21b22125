/*
 * Wraps a USAePay SOAP client. The constructor takes a plant credit card configuration, picks the
 * client for its API URL or the library default, and builds one security token from its source
 * key, client IP and PIN hash. Sale, refund and system-info calls all reuse that token and turn
 * library faults into plain exceptions. Sale and refund replies pass through a response adapter
 * and are returned as the caller's CreditCardTransaction type.
 */
package obvatia.ws.usaepay;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.plant.PlantCreditCardEBC;

import com.usaepay.api.jaxws.CustomerTransactionRequest;
import com.usaepay.api.jaxws.GeneralFault_Exception;
import com.usaepay.api.jaxws.SystemInfo;
import com.usaepay.api.jaxws.TransactionResponse;
import com.usaepay.api.jaxws.UeHash;
import com.usaepay.api.jaxws.UeSecurityToken;
import com.usaepay.api.jaxws.UeSoapServerPortType;
import com.usaepay.api.jaxws.usaepay;

import java.math.BigInteger;
import java.net.MalformedURLException;

public class USAEpayService {

    /**
     * Both fields are filled only by the two-argument constructor; after the no-argument
     * constructor they stay null and every call method fails.
     */
    UeSoapServerPortType client;

    UeSecurityToken token;

    private String version;

    public USAEpayService() {

    }

    /**
     * The argument must actually be a PlantCreditCardEBC, or the cast throws ClassCastException
     * before the try block is reached.
     */
    public <T extends PersistentObject> USAEpayService(T creditCardDto, String apiVersion) {
        PlantCreditCardEBC cc = (PlantCreditCardEBC) creditCardDto;
        String apiURL = cc.getTestApi();
        String sourceKey = cc.getSourceKey();
        String pinHashString = cc.getPinCode();
        String clientIP = cc.getClientIP();
        long seed = cc.getID();
        try {
            version = apiVersion;
            // A null test API URL selects the library's default client. A malformed URL becomes
            // IllegalArgumentException, and any other failure during setup becomes
            // IllegalStateException.
            client = (apiURL != null) ? usaepay.getClient(apiURL) : usaepay.getClient();
            // Create a security token which can be used with any requests.
            token = new UeSecurityToken();
            token.setClientIP(clientIP);
            token.setSourceKey(sourceKey);

            UeHash hash = new UeHash();
            // The hash seed is the card configuration's record ID and the hash value is the stored
            // PIN code as given, with SHA1 named as the hash type.
            hash.setType("SHA1");
            hash.setSeed(String.valueOf(seed));
            hash.setHashValue(pinHashString);
            token.setPinHash(hash);

        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid API URL: " + apiURL, e);
        } catch (Exception e) {
            throw new IllegalStateException("Could not create USAePay client", e);
        }

    }

    /**
     * The profile number must be a decimal string, since new BigInteger throws
     * NumberFormatException otherwise. The returned object is whatever the response adapter
     * builds, cast unchecked to the caller's T.
     */
    public <T extends CreditCardTransaction> T runCustomerTransaction(T cctransaction) throws Exception {
        TransactionResponse response = null;
        try {
            response = client.runCustomerTransaction(token, new BigInteger(cctransaction.getProfileNumber()), BigInteger.valueOf(0),
                    createCustomerTransactionRequest(cctransaction));
        } catch (GeneralFault_Exception e) {
            // The fault is replaced by a plain Exception carrying its message and its underlying
            // cause.
            throw new Exception(e.getMessage(), e.getCause());
        }
        IUsaEPayAdapter adaptedResponse = new UsaEPayResponseAdapter(response);
        return (T) adaptedResponse.convert();
    }

    /**
     * Refunds go by the original transaction reference number and an amount, with the same fault
     * handling and unchecked result cast as a sale.
     */
    public <T extends CreditCardTransaction> T runRefundTransaction(BigInteger transactionRefNum, Double amount) throws Exception {
        TransactionResponse response = null;
        try {
            response = client.refundTransaction(token, transactionRefNum, amount);
        } catch (GeneralFault_Exception e) {
            throw new Exception(e.getMessage(), e.getCause());
        }

        IUsaEPayAdapter adaptedResponse = new UsaEPayResponseAdapter(response);
        return (T) adaptedResponse.convert();
    }

    public String testSecurityToken() throws Exception {
        SystemInfo response = null;
        try {
            response = client.getSystemInfo(token);
        } catch (GeneralFault_Exception e) {
            throw new Exception(e.getMessage(), e.getCause());
        }

        // Joins environment, API version and data center with semicolons, giving
        // "environment;version;datacenter"; a missing value appears as "null" in its slot.
        return ((new StringBuilder(String.valueOf(response.getEnvironment()))).append(";").append(response.getApiVersion()).append(";")
                .append(response.getDatacenter())).toString();
    }

    // =========================== HELPER METHODS ==============================//
    private <T extends CreditCardTransaction> CustomerTransactionRequest createCustomerTransactionRequest(T ccTransaction) {
        // Every customer transaction built here is a "sale" command, and it reuses the token's
        // client IP and the API version given to the constructor.
        IUsaEPayAdapter request = new UsaEPayRequestAdapter(ccTransaction, "sale", token.getClientIP().toString(), version);
        return (CustomerTransactionRequest) request.convert();
    }

}
