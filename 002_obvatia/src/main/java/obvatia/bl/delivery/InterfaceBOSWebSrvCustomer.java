package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.process.ProcessCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web service of the CUSTOMER function: retrieves, creates and updates customers by their
 * customer number. Fields that were absent in the request carry the -999 marker set by
 * ProcessCustomer and are left unchanged by the store.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvCustomer extends InterfaceBOSGenericWebSrv {

    /**
     * Processes the customers of a CUSTOMER request.
     *
     * @param session  the session of the web user
     * @param custList Customer objects mapped from the request
     * @param header   header of the web service message
     * @return the processed customers as XML, or the empty customer response on error
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public String processCustomer(Session session, ArrayList custList, ABSServiceHeader header) throws ServerArchipelException {
        // Stays empty on every error path, so the check after the try sends the empty customer
        // response then.
        String response = "";
        String returnCode = CODE_OK;
        String codeError = "";
        String codeAdditional = "";
        ArrayList result = new ArrayList();
        try {
            initializeWebServiceForUsage(hasWS_CUSTOMER, "WS_CUSTOMER");
            // A non-null result is returned as it stands, before the customer list is checked and
            // without the logging at the end.
            String reissue = reIssue(header);
            if (reissue != null) {
                return reissue;
            }
            if (custList == null || custList.isEmpty()) {
                throw new ABSWebServiceException("ABS007", "Customer");
            }
            // One failing customer throws out of the loop, so the rollback also undoes the
            // customers already created or stored in this request.
            for (Iterator it = custList.iterator(); it.hasNext();) {
                Customer custWS = (Customer) it.next();
                if (custWS.getNumber() <= 0) {
                    throw new ABSWebServiceException("ABS007", "CustomerNumber");
                }
                // -1 when the number is unknown; the add and update branches reject the customer
                // on that basis.
                long id = getCustomerID(custWS.getNumber());
                if (isRetrieveModeOnly(header)) {
                    result.add(validateCustomer(custWS.getNumber(), null, false, false));
                } else if (isDeleteModeOnly(header)) {
                    throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
                } else if (isAddMode(header, id)) {
                    if (id > 0) {
                        throw new ABSWebServiceException("ABS001", "CustomerNumber " + custWS.getNumber());
                    }
                    custWS.setID(pdCustomer.create(custWS));
                    result.add(custWS);
                } else if (isUpdateMode(header, id)) {
                    if (id <= 0) {
                        throw new ABSWebServiceException("ABS002", "CustomerNumber " + custWS.getNumber());
                    }
                    custWS.setID(id);
                    pdCustomer.store(custWS);
                    // The response takes a freshly loaded customer rather than the request object,
                    // so it shows the values as stored.
                    Customer stored = new Customer(id);
                    pdCustomer.load(stored);
                    result.add(stored);
                } else {
                    throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
                }
            }
            // Converted before the commit, so a conversion failure also rolls back the changes.
            response = ProcessCustomer.convertCustomerToXML(result);
            Transaction.commit();
        } catch (ABSWebServiceException webEx) {
            Transaction.rollback();
            codeError = webEx.getMessage();
            codeAdditional = webEx.getAditionalErrorMessage();
            returnCode = CODE_ERROR;
        } catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on process customer! error : " + ex.getMessage());
            // Unexpected errors are reported with the generic code ABS999 and the exception
            // message.
            codeError = "ABS999";
            codeAdditional = ex.getMessage();
            returnCode = CODE_ERROR;
        }
        // A failure here is only logged, and the response then stays empty.
        if (response == null || response.equals("")) {
            try {
                response = ProcessCustomer.convertNULLToXML();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        setWebServiceLogAndMessageResponse(header, codeError, codeAdditional, returnCode, response);
        return response;
    }

    /**
     * @return the ID of the customer with the given number, or -1 when there is none
     */
    private long getCustomerID(long customerNumber) throws ServerArchipelException {
        try {
            return HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(customerNumber));
        } catch (ExhaustedResultSetException erse) {
            return -1;
        }
    }
}
