/*
 * Stand-in for the eBizCharge SOAP service client (the vendor's generated web service library, not
 * on Maven Central; the service host cannot be reached here). The stand-in service DECLINES
 * everything: adding a customer and creating a payment web form fail, and no payment is ever
 * reported as received. Only a test may switch it to accept (EBizServiceLocator.setAcceptForTest).
 */
package SOAP.ServiceModel.eBizCharge;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives the service client. The client returned here is the stand-in service: it declines
 * everything unless a test has called setAcceptForTest(true).
 */
public class EBizServiceLocator {

    /** Error code of an existing customer. */
    public static final int ERROR_CODE_CUSTOMER_EXISTS = 2;

    /** Error code of a declined request. */
    public static final int ERROR_CODE_DECLINED = 10;

    private static volatile boolean acceptForTest = false;

    private static final StandInService service = new StandInService();

    public EBizServiceLocator() {
    }

    /**
     * Only for tests: with true the stand-in accepts customers and web forms and reports a web
     * form as paid; with false (the default) it declines them.
     */
    public static void setAcceptForTest(boolean accept) {
        acceptForTest = accept;
    }

    public static boolean isAcceptForTest() {
        return acceptForTest;
    }

    public IeBizService geteBizService() {
        return service;
    }

    /**
     * The stand-in service. Accepted customers and web forms are kept in memory.
     */
    private static final class StandInService implements IeBizService {

        private final Map<String, Customer> customers = new ConcurrentHashMap<String, Customer>();
        private final Map<String, EbizWebForm> webForms = new ConcurrentHashMap<String, EbizWebForm>();
        private final AtomicLong nextId = new AtomicLong(1000L);

        @Override
        public CustomerResponse addCustomer(SecurityToken securityToken, Customer customer) throws RemoteException {
            checkToken(securityToken);
            CustomerResponse response = new CustomerResponse();
            response.setCustomerId(customer.getCustomerId());
            if (!acceptForTest) {
                response.setError("Customer declined by the stand-in service");
                response.setErrorCode(ERROR_CODE_DECLINED);
                response.setStatus("Error");
                response.setStatusCode(1);
                return response;
            }
            if (customer.getCustomerId() == null || customer.getCompanyName() == null) {
                response.setError("Number and company name are required");
                response.setErrorCode(1);
                response.setStatus("Error");
                response.setStatusCode(1);
                return response;
            }
            if (customers.containsKey(customer.getCustomerId())) {
                response.setError("Customer already exists");
                response.setErrorCode(ERROR_CODE_CUSTOMER_EXISTS);
                response.setStatus("Error");
                response.setStatusCode(1);
                return response;
            }
            customer.setCustomerInternalId(String.valueOf(nextId.incrementAndGet()));
            customers.put(customer.getCustomerId(), customer);
            response.setCustomerInternalId(customer.getCustomerInternalId());
            response.setStatus("Success");
            response.setStatusCode(0);
            return response;
        }

        @Override
        public Customer getCustomer(SecurityToken securityToken, String customerId, String customerInternalId) throws RemoteException {
            checkToken(securityToken);
            if (customerId != null && customers.containsKey(customerId)) {
                return customers.get(customerId);
            }
            for (Customer customer : customers.values()) {
                if (customerInternalId != null && customerInternalId.equals(customer.getCustomerInternalId())) {
                    return customer;
                }
            }
            throw new RemoteException("Customer " + customerId + " not found");
        }

        @Override
        public String getEbizWebFormURL(SecurityToken securityToken, EbizWebForm ebizWebForm) throws RemoteException {
            checkToken(securityToken);
            if (!acceptForTest) {
                throw new RemoteException("Web form declined by the stand-in service");
            }
            String key = ebizWebForm.getTransactionLookupKey() != null ? ebizWebForm.getTransactionLookupKey()
                    : String.valueOf(nextId.incrementAndGet());
            webForms.put(key, ebizWebForm);
            // The address uses the reserved .invalid domain, which never resolves, so unlike the
            // real service's form page it cannot be opened.
            return "https://ebizcharge.invalid/webform/" + key;
        }

        @Override
        public Payment[] searchEbizWebFormReceivedPayments(SecurityToken securityToken, String customerId, Calendar fromDateTime,
                Calendar toDateTime, SearchFilter[] filters, int start, int limit, String sort) throws RemoteException {
            checkToken(securityToken);
            List<Payment> payments = new ArrayList<Payment>();
            if (!acceptForTest) {
                return new Payment[0];
            }
            // Every stored web form counts as paid, with its amount due or, if that is zero, its
            // total, and with a fixed card, currency and codes. fromDateTime, sort and every
            // filter except TransactionLookupKey eq are ignored, whereas the real service reports
            // only actual payments, with their own details and in the requested time range.
            for (Map.Entry<String, EbizWebForm> entry : webForms.entrySet()) {
                EbizWebForm form = entry.getValue();
                if (customerId != null && !customerId.equals(form.getCustomerId())) {
                    continue;
                }
                if (!matches(entry.getKey(), filters)) {
                    continue;
                }
                Payment payment = new Payment();
                // A new id is drawn on each search, so the same form yields a different payment id
                // on every call, unlike a real stored payment.
                payment.setPaymentInternalId(String.valueOf(nextId.incrementAndGet()));
                payment.setCustomerId(form.getCustomerId());
                payment.setInvoiceNumber(form.getInvoiceNumber());
                payment.setOrderId(form.getOrderId());
                payment.setPaidAmount(form.getAmountDue() != 0 ? form.getAmountDue() : form.getTotalAmount());
                payment.setCurrency("USD");
                payment.setDatePaid(toDateTime != null ? toDateTime : Calendar.getInstance());
                payment.setPaymentMethod("Visa");
                payment.setLast4("1111");
                payment.setAuthCode("123456");
                payment.setRefNum(payment.getPaymentInternalId());
                payment.setResultCode("A");
                payment.setTransactionLookupKey(entry.getKey());
                payments.add(payment);
            }
            int from = Math.min(Math.max(start, 0), payments.size());
            int to = limit > 0 ? Math.min(from + limit, payments.size()) : payments.size();
            return payments.subList(from, to).toArray(new Payment[to - from]);
        }

        private static boolean matches(String lookupKey, SearchFilter[] filters) {
            if (filters == null) {
                return true;
            }
            for (SearchFilter filter : filters) {
                if (filter != null && "TransactionLookupKey".equalsIgnoreCase(filter.getFieldName())
                        && "eq".equalsIgnoreCase(filter.getComparisonOperator()) && !lookupKey.equals(filter.getFieldValue())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Only checks that a security id is present and not empty: user id and password are
         * ignored and no id is rejected as unknown, whereas the real service authenticates the
         * merchant.
         */
        private static void checkToken(SecurityToken securityToken) throws RemoteException {
            if (securityToken == null || securityToken.getSecurityId() == null || securityToken.getSecurityId().isEmpty()) {
                throw new RemoteException("Invalid security token");
            }
        }
    }
}
