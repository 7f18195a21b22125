/*
 * Stand-in for the eBizCharge SOAP service client (the vendor's generated web service library, not
 * on Maven Central; the service host cannot be reached here). The stand-in service DECLINES
 * everything: adding a customer and creating a payment web form fail, and no payment is ever
 * reported as received. Only a test may switch it to accept (EBizServiceLocator.setAcceptForTest).
 */
package SOAP.ServiceModel.eBizCharge;

/**
 * Answer to addCustomer: the internal id of the new customer, or an error text with its code (2: the customer already exists).
 */
public class CustomerResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String customerInternalId;
    private String customerId;
    private String error;
    private int errorCode;
    private String status;
    private int statusCode;

    public CustomerResponse() {
    }

    public String getCustomerInternalId() {
        return customerInternalId;
    }

    public void setCustomerInternalId(String customerInternalId) {
        this.customerInternalId = customerInternalId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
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

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
