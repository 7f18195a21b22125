/*
 * Looks up an employee by number for a mobile packing-assistant device and returns that employee's
 * basic data as XML. The request must be in retrieve mode, not update mode. The device is
 * validated first because the employee is searched only within the device's plant. Errors become
 * an ERROR entry in the web-service log, and the caller gets placeholder XML or an empty string.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantEmployee;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantemployeerequest.PackingAssistantEmployeeRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantEmployee extends InterfaceBOSGenericPackingAssistant {
    public InterfaceBOSPackingAssistantEmployee() throws ABSWebServiceException {
    }

    @AbsTransactional(doCommit=true)
    public String processPackingAssistantEmployee(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException {
        logger.debug(objType);
        String response="";
        String returnCode="OK";
        String errorCode=null;
        String errorMessage=null;
        String errorMessageDetailed=null;
        long updatedEntityID=-1;

        try {
            // Unlike the count and delivered-quantity handlers, this one accepts only retrieve
            // transactions; update requests end with ABS006.
            boolean retrieveMode=isRetrieveMode(header, updatedEntityID);

            if (!retrieveMode) throw new ABSWebServiceException("ABS006", "Transaction "+header.getTransactionType()+" "+"not allowed!");

            PackingAssistantEmployeeRequest emplType = (PackingAssistantEmployeeRequest) objType;
            MobileDevice mobileDevice = validateMobileDevice(emplType.getMobileDeviceID());
            // The plant ID comes from the device validated on the line above, which limits the
            // employee search to that plant.
            Employee employee = validateEmployee(emplType.getEmployeeNumber(), mobileDevice.getPlant().getID(), false);
            // Fills only the fields the packing assistant needs into the same Employee object
            // before it is turned into XML.
            pdEmployee.loadMinInfoForPackingAssistant(employee);
            response = ProcessPackingAssistantEmployee.convertToXML(employee);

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
            if (createWebServiceLog && (response==null || response.equals(""))) {
                try {
                    // A null employee yields placeholder XML, so the web-service log still gets a
                    // body on the error path.
                    response = ProcessPackingAssistantEmployee.convertToXML(null);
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
