/*
 * Records delivered quantities that a mobile device sends for the lines of a packing note. The
 * request must be in update mode. The device, the note and an optional employee are validated, and
 * the note must have status "10" or "20" and must not be locked by another workstation. Each
 * submitted line is checked against the note and priced as a customer-owned garment or not. Its
 * delivered quantity is stored, and the note and its route control are marked in progress. The
 * reply XML carries the note ID and status code, and errors are turned into an ERROR entry in the
 * web-service log.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantDeliveredQuantity;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest.PackingAssistantDeliveredQuantityRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest.PackingAssistantPackingNoteLineType;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantDeliveredQuantity extends InterfaceBOSGenericPackingAssistant {
    public InterfaceBOSPackingAssistantDeliveredQuantity() throws ABSWebServiceException {
    }

    @AbsTransactional(doCommit=true)
    public String processPackingAssistantDeliveredQuantity(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException {
        logger.debug(objType);
        String response="";
        String returnCode="OK";
        String errorCode=null;
        String errorMessage=null;
        String errorMessageDetailed=null;
        long updatedEntityID=-1;

        try {
            boolean updateMode=isUpdateMode(header, updatedEntityID);

            if (!updateMode) throw new ABSWebServiceException("ABS006", "Transaction "+header.getTransactionType()+" "+"not allowed!");

            // Here the status lookups are inside the try, so a failed lookup is rolled back and
            // logged as an ERROR response.
            final long statusPackingNoteNew =AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
            final long statusPackingNoteInProgress =AppServer.getInstance().getStatusID("PN", "20", session.getLocale());

            PackingAssistantDeliveredQuantityRequest deliveredQuantityType = (PackingAssistantDeliveredQuantityRequest) objType;
            validateMobileDevice(deliveredQuantityType.getMobileDeviceID());

            validatePackingNote(deliveredQuantityType.getPackingNoteID());
            Employee employee = null;
            if (deliveredQuantityType.isSetEmployeeID())
                    employee = validateEmployee(deliveredQuantityType.getEmployeeID(), -1);

            PackingNote pn = new PackingNote(deliveredQuantityType.getPackingNoteID());
            pdPackingNote.load(pn);

            if (pn.getStatus().getID()!=statusPackingNoteNew &&
                    pn.getStatus().getID()!=statusPackingNoteInProgress) throw new ABSWebServiceException("PAS020");

            if (pdPackingNote.isPackingNoteLockedByAnotherWorkstation(
                    deliveredQuantityType.getMobileDeviceID(),
                    deliveredQuantityType.getPackingNoteID())) throw new ABSWebServiceException("PAS008", null, " Packing Note locked.");

            // The SYSTEMUSER_ID lookup runs only for an employee with a real ID. If it throws
            // ExhaustedResultSetException, the value stays -1 and processing goes on; any other
            // exception falls to the generic catch.
            if (employee!=null && employee.getID()!=-1) {
                long sysUserID = -1l;
                try {
                    sysUserID = HelperService.getIDByCode("SYSTEMUSER", "EMPLOYEE_ID", "SYSTEMUSER_ID", employee.getID());
                }
                catch (ExhaustedResultSetException erse) {
                    sysUserID = -1l;
                }
            }

            // Taken once per request, so every line is looked up in the customer product list at
            // the same date.
            Date currentDate = new Date(System.currentTimeMillis());

            if (deliveredQuantityType.getDeliveredLines()!=null) {
                for (PackingAssistantPackingNoteLineType pnltype : deliveredQuantityType.getDeliveredLines()) {
                    // The note ID is passed along with the line ID, so each line is validated
                    // against the note named in the request.
                    PackingNoteLine pnl=validatePackingNoteLine(pnltype.getPackingNoteLineID(), deliveredQuantityType.getPackingNoteID());
                    int chargeWashOnlyForCog=0;
                    chargeWashOnlyForCog = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(currentDate,
                            pn.getDistributionPoint().getDepartment().getCustomer().getID(),
                            pnl.getProduct().getID(),
                            pnl.getSizeDefinition().getID(),
                            pnl.getFinishingMethod().getID());

                    // value 3 marks the line as a customer-owned garment (COG)
                    boolean isCOG = chargeWashOnlyForCog==3 ? true : false;
                    // A charge value of 3 makes isCOG true, so false is passed as the first
                    // argument; any other value, such as 0, passes true. The delivered value is
                    // narrowed to int by the cast.
                    pdPackingNoteLine.updateDeliveredQty(!isCOG, (int)pnltype.getDelivered(), pnl.getID(), false);

                    // These updates sit inside the loop, so a request with 5 lines writes the same
                    // in-progress status and route packing status 3 five times.
                    pdPackingNote.updatePackingNoteStatus(deliveredQuantityType.getPackingNoteID(), statusPackingNoteInProgress);
                    if (pn.getRouteControl()!=null)
                        pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl().getID(), 3);
                }
                // An empty line list still marks the note and route as in progress. A null list
                // skips both blocks, and no status changes.
                if (deliveredQuantityType.getDeliveredLines().size()==0) {
                    pdPackingNote.updatePackingNoteStatus(deliveredQuantityType.getPackingNoteID(), statusPackingNoteInProgress);
                    if (pn.getRouteControl()!=null)
                        pdRouteControl.updateRouteControlPackingStatus(pn.getRouteControl().getID(), 3);
                }
            }

            // pn was loaded before the status updates and is not reloaded, so the reply carries
            // the status code read at load time, not the new in-progress status.
            response = ProcessPackingAssistantDeliveredQuantity.convertToXML(pn.getID(), pn.getStatus().getCode());

            Transaction.commit();

        }
        catch (ABSWebServiceException wex) {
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
            // When logging is on and no reply was built, a placeholder with ID -1 and no status is
            // used for the log and the return value.
            if (createWebServiceLog && (response==null || response.equals(""))) {
                try {
                    response = ProcessPackingAssistantDeliveredQuantity.convertToXML(-1l, null);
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

        return response;
    }

}
