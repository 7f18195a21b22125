/*
 * Answers a packing-assistant count request from a mobile device by returning the lines of a
 * packing note as XML for counting. At construction, initialize reads the plant's
 * MINMAXQTYTODELIVER setting into a field; processPackingAssistantPackingNote later uses it to
 * choose which lines to load. The request is checked in this order: update mode, device, note,
 * optional employee, then note status and workstation lock. Delivery note lines are added for
 * counting before the status and lock checks run. Any failure becomes an ERROR return code in the
 * web-service log instead of an exception to the caller.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantCount;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantcountrequest.PackingAssistantCountRequest;

import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantCount extends InterfaceBOSGenericPackingAssistant {
    /**
     * Value 1 makes line loading at the pdPackingNoteLine call pass true; any other value,
     * including the fallback 0, passes false.
     */
    int systemSettingMINMAXQTYTODELIVER;

    public InterfaceBOSPackingAssistantCount() throws ABSWebServiceException {
    }

    /**
     * Runs once the prototype bean has been built and injected, so the inherited session field is
     * set by the time it is read here.
     */
    @PostConstruct
    private void initialize() {
        try {
            systemSettingMINMAXQTYTODELIVER = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "MINMAXQTYTODELIVER");
        } catch (Exception e) {
            // A missing or unreadable setting is only logged; the request still works with the
            // setting treated as 0.
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting MINMAXQTYTODELIVER for plant " + (session.getCurrentBusinessUnit().getPlant() == null ? "null" : session.getCurrentBusinessUnit().getPlant().getCode()));
            systemSettingMINMAXQTYTODELIVER =  0;
        }
    }


    @AbsTransactional(doCommit=true)
    public String processPackingAssistantPackingNote(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException {
        logger.debug(objType);
        String response="";
        String returnCode="OK";
        String errorCode=null;
        String errorMessage=null;
        String errorMessageDetailed=null;
        long updatedEntityID=-1;
        Language language;

        // Both status lookups sit outside the try, so if they throw, the exception goes straight
        // to the caller and skips the catch and finally blocks below.
        long statusPackingNoteNew =AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
        long statusPackingNoteInProgress =AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
        try {
            boolean updateMode=isUpdateMode(header, updatedEntityID);
            if (!updateMode) throw new ABSWebServiceException("ABS006", "Transaction "+header.getTransactionType()+" "+"not allowed!");
            PackingAssistantCountRequest countType = (PackingAssistantCountRequest) objType;
            validateMobileDevice(countType.getMobileDeviceID());
            validatePackingNote(countType.getPackingNoteID());
            if (countType.isSetEmployeeID())
                validateEmployee(countType.getEmployeeID(), -1);
            PackingNote pn = new PackingNote(countType.getPackingNoteID());
            pdPackingNote.load(pn);
            // This write happens before the status and lock checks; if either check throws, the
            // catch below rolls the transaction back along with these added lines.
            deliveryService.addDeliveryNoteLinesForCounting(
                    countType.getPackingNoteID(),
                    pn.getDistributionPoint().getDepartment().getCustomer().getID(),
                    pn.getDistributionPoint().getID(),
                    pn.getSequenceNumber(),
                    pn.getInvoiceBU().getID(),
                    session.getWorkstation().isDelNoteAddFromDelStd(),
                    pn.getTimestamp(),
                    pn.getDeliveryDate(),
                    1,
                    -1l,
                    -1l,
                    false, false);
            // Only notes whose status is "10" or "20" in group "PN" can be counted; any other
            // status ends with error PAS020.
            if (pn.getStatus().getID()!=statusPackingNoteNew &&
                    pn.getStatus().getID()!=statusPackingNoteInProgress)
                throw new ABSWebServiceException("PAS020");

            if (pdPackingNote.isPackingNoteLockedByAnotherWorkstation(
                    countType.getMobileDeviceID(),
                    countType.getPackingNoteID())) throw new ABSWebServiceException("PAS008", null, " Packing Note locked.");

            ArrayList pnlLines = pdPackingNoteLine.loadAllForPackingAssistant(pn.getID(), systemSettingMINMAXQTYTODELIVER==1, true, true);

            // The session language is the default; an employee ID in the request replaces it with
            // that employee's language.
            language = session.getCurrentLanguage();
            if (countType.isSetEmployeeID()) {
                language = getEmployeeLanguage(countType.getEmployeeID());
            }
            response = ProcessPackingAssistantCount.convertToXML(
                    pnlLines,
                    pn.getID(),
                    pn.getStatus().getCode(),
                    language);

            Transaction.commit();
        }
        catch (ABSWebServiceException wex) {
            // Business errors carry their code in the exception message, so that code becomes
            // errorCode for the log.
            Transaction.rollback();
            errorCode = wex.getMessage();
            errorMessage = wex.getDetailedErrorMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        }
        catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error! "+ex.getMessage());
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: "+ex.getMessage();
            returnCode = "ERROR";
        }
        finally {
            // On an error path response is still empty, so when logging is on, an XML body with no
            // lines, ID -1 and no status is built for the log and the return value.
            if (createWebServiceLog && (response==null || response.equals(""))) {
                try {
                    response = ProcessPackingAssistantCount.convertToXML(null, -1L, null, session.getCurrentLanguage());
                }
                catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            try {
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

        // Errors never reach the caller as exceptions from the try block: the caller gets the line
        // XML, the empty placeholder XML, or an empty string when logging is off.
        return response;
    }



}
