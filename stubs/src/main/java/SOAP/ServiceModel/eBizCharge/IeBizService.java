/*
 * Stand-in for the eBizCharge SOAP service client (the vendor's generated web service library, not
 * on Maven Central; the service host cannot be reached here). The stand-in service DECLINES
 * everything: adding a customer and creating a payment web form fail, and no payment is ever
 * reported as received. Only a test may switch it to accept (EBizServiceLocator.setAcceptForTest).
 */
package SOAP.ServiceModel.eBizCharge;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * The eBizCharge operations the server uses.
 */
public interface IeBizService extends Remote {

    /**
     * Creates a customer record; the response holds its internal id or an error.
     */
    CustomerResponse addCustomer(SecurityToken securityToken, Customer customer) throws RemoteException;

    /**
     * Returns the customer with the given number or internal id.
     */
    Customer getCustomer(SecurityToken securityToken, String customerId, String customerInternalId) throws RemoteException;

    /**
     * Returns the URL of a payment web form for the given request.
     */
    String getEbizWebFormURL(SecurityToken securityToken, EbizWebForm ebizWebForm) throws RemoteException;

    /**
     * Returns the payments received through web forms for a customer between two moments that pass
     * all filters, at most limit of them starting at start.
     */
    Payment[] searchEbizWebFormReceivedPayments(SecurityToken securityToken, String customerId, Calendar fromDateTime, Calendar toDateTime,
            SearchFilter[] filters, int start, int limit, String sort) throws RemoteException;
}
