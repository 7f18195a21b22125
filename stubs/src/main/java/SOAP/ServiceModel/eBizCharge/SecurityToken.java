/*
 * Stand-in for the eBizCharge SOAP service client (the vendor's generated web service library, not
 * on Maven Central; the service host cannot be reached here). The stand-in service DECLINES
 * everything: adding a customer and creating a payment web form fail, and no payment is ever
 * reported as received. Only a test may switch it to accept (EBizServiceLocator.setAcceptForTest).
 */
package SOAP.ServiceModel.eBizCharge;

/**
 * Credentials sent with every call: security id, user id and password of the merchant.
 */
public class SecurityToken implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String securityId;
    private String userId;
    private String password;

    public SecurityToken() {
    }

    public SecurityToken(String securityId, String userId, String password) {
        this.securityId = securityId;
        this.userId = userId;
        this.password = password;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
