/*
 * Handles an update-only web service request that sets a bill-to customer's full payment on
 * delivery flag. The service is initialized first, and the header must allow update mode.
 * processUpdateMode then validates the customer and writes the flag through pdCustomerBillingInfo
 * before the commit. Exceptions roll back the work and become an error code and message, and the
 * finally block reports the outcome and may commit again.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.customer.Customer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessFullPaymentOnDelivery;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.fullpaymentondeliveryrequest.FullPaymentOnDeliveryRequest;

import java.sql.Date;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSFullPaymentOnDelivery extends InterfaceBOSGenericWebSrv {

    /**
     * Has no setup beyond the implicit superclass constructor call.
     */
    public InterfaceBOSFullPaymentOnDelivery() throws ServerArchipelException, JAXBException, ABSWebServiceException {
    }

    /**
     * Update only: errors are rolled back and reported through the web service log and message response.
     */
    @AbsTransactional(doCommit=true)
    public String processFullPaymentOnDelivery(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException {
        // Runs before the mode check, so it is called even for requests that are then rejected,
        // with the hasWS_FULLPAYMENTONDELIVERY flag and the service name.
        initializeWebServiceForUsage(hasWS_FULLPAYMENTONDELIVERY, "WS_FULLPAYMENTONDELIVERY");
        logger.debug(objType);
        String response = "";
        String returnCode = "OK";
        String errorCode = null;
        String errorMessageDetailed = null;
        try {
            // Retrieval and any other access type are refused with ABS006, which names the
            // rejected transaction type.
            if (this.isUpdateModeOnly(header)) {
                FullPaymentOnDeliveryRequest fullPaymentOnDeliveryRequest = (FullPaymentOnDeliveryRequest) objType;
                processUpdateMode(header, fullPaymentOnDeliveryRequest);
                Transaction.commit();
            } else {
                throw new ABSWebServiceException("ABS006", new StringBuilder("Transaction ").append(header.getTransactionType()).append(" ").append("not allowed!").toString());
            }
        } catch (ABSWebServiceException wex) {
            // The rollback comes first, so nothing written by processUpdateMode is kept after an
            // error.
            Transaction.rollback();
            errorCode = wex.getMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        } catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Error! ").append(ex.getMessage()).toString());
            errorCode = "Error";
            errorMessageDetailed = new StringBuilder("Error in processing: ").append(ex.getMessage()).toString();
            returnCode = "ERROR";
        } finally {
            // When logging is on and no response exists, the reply from convertToXML(null) is
            // used, so the returned value and the log carry that document even on error.
            if (this.createWebServiceLog && (response == null || response.equals(""))) {
                try {
                    response = ProcessFullPaymentOnDelivery.convertToXML(null);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            try {
                // A true result triggers a further commit; after an error, this is the only commit
                // after the rollback. A failure in either call is only logged.
                if(super.setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response)){
                    Transaction.commit();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
        }
        return response;
    }

    /**
     * Validates the bill-to customer and stores its full payment on delivery flag.
     *
     * @param header
     * @param fullPaymentOnDeliveryRequest
     * @throws ABSWebServiceException
     * @throws ServerArchipelException
     * @throws Exception
     */
    public void processUpdateMode(ABSServiceHeader header, FullPaymentOnDeliveryRequest fullPaymentOnDeliveryRequest) throws ABSWebServiceException, ServerArchipelException, Exception {

        // The customer is validated against today's date; any exception thrown here reaches the
        // caller, which rolls back.
        Customer customer = this.validateCustomer(fullPaymentOnDeliveryRequest.getBillToCustomerNumber(), new Date(System.currentTimeMillis()), false, true, true);
        boolean isFullPaymentOnDelivery = fullPaymentOnDeliveryRequest.isFullPaymentOnDelivery();
        // The request's true or false value is passed on unchanged, keyed by the validated
        // customer's ID.
        pdCustomerBillingInfo.updateFullPaymentOnDelivery(customer.getID(), isFullPaymentOnDelivery);
    }
}
