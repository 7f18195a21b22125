/*
 * Checks that a scanned unique item can be picked against a stock reservation from a
 * picking-assistant mobile device, and returns the item as XML. The single method first requires
 * retrieve mode, then validates the device, stockroom location and reservation IDs. It resolves
 * the item code to an ID and compares the item's business unit, status, product, size, grade,
 * customer and, optionally, location with the reservation. Each failed check throws a coded
 * exception; the catch blocks roll back the transaction and turn it into an ERROR return code. The
 * finally block then writes the web service log and response message through the inherited helper.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantUniqueStockItem;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantuniquestockitemrequest.PickingAssistantUniqueStockItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")

public class InterfaceBOSPickingAssistantUniqueStockItem extends InterfaceBOSGenericPickingAssistant{

    public InterfaceBOSPickingAssistantUniqueStockItem()throws ABSWebServiceException, ServerArchipelException {
        super();
    }
    
    /**
     * On success this returns the item XML. On failure it returns an empty string, or the XML for
     * a null item when createWebServiceLog is set.
     */
    @AbsTransactional(doCommit=true)    
    public String processPickingAssistantUniqueStockItem(Session session,
                                                        Object objType, 
                                                        ABSServiceHeader header) throws ServerArchipelException {
        
        logger.debug(objType);
        // The response starts empty so the finally block can tell that no XML was produced. The
        // return code stays OK unless a catch block sets ERROR.
        String response = "", returnCode = "OK", errorCode = null,  errorMessageDetailed = null;
        try{
            // Only retrieve-mode transactions are accepted; any other mode ends with ABS006, which
            // names the transaction type.
            boolean retrieveMode = isRetrieveMode(header, -1);
            if (!retrieveMode)
                throw new ABSWebServiceException("ABS006","Transaction " + header.getTransactionType() + " not allowed!");

            // A request object of another type throws ClassCastException, which the generic catch
            // reports under the code Error.
            PickingAssistantUniqueStockItemRequest uniqueStockItemType = (PickingAssistantUniqueStockItemRequest)objType;
            // The validated device must also be flagged as a picking assistant, or PIAS004 is
            // thrown.
            MobileDevice mobileDevice = validateMobileDeviceID(uniqueStockItemType.getMobileDeviceID());
            if (!mobileDevice.isPickingAssistant())
                throw new ABSWebServiceException("PIAS004");

            // update picking assistant version
            if (header.getVersion()!=null && !header.getVersion().equals(mobileDevice.getPackingAssistantVersion())){
                // The version is written only when the header carries one that differs from the
                // stored value. Because the checks below may still fail, this update is kept only
                // if the later commit is reached.
                pdMobileDevice.updatePickingAssistantVersion(header.getVersion(), mobileDevice.getID());
            }

            validateStockroomLocationID(uniqueStockItemType.getStockroomLocationID());

            validateStockReservationPerGradeID(uniqueStockItemType.getStockReservationPerGradeID());

            // An ID of -1 means the code could not be resolved to an item.
            long uniqueItemID = pdUniqueItem.getUniqueItemID(uniqueStockItemType.getUniqueItemIDCode(), true, false, true,true, -1, false, false, true);
            if (uniqueItemID==-1){
                throw new ABSWebServiceException("PIAS030");
            }




            UniqueItem ui = pdUniqueItem.getUniqueItemForPickingAssistant(uniqueItemID);
            // The reservation's stock definition supplies the stockroom, product, size, customer
            // and ownership flag that the item is compared against below.
            StockReservationPerGrade srpg = pdStockReservationPerGrade.getStockInfoForPickingAssistant(uniqueStockItemType.getStockReservationPerGradeID());

            //check if ui has the same bu as its stockroom
            if(ui.getBusinessUnit().getID()!=srpg.getStockDefinitionPerItem().getStockRoom().getManagedByBU().getID()){
            throw new ABSWebServiceException("PIAS032");

            }
        //reject unique items that are not in stock

            long statusUIInStock = AppServer.getInstance().getStatusID("UI", "10", session.getLocale());
            // Status IDs are looked up by category and code for the session locale, so the checks
            // compare IDs rather than codes.
            long statusUIInCirc = AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
            long statusUIAssigned = AppServer.getInstance().getStatusID("UI", "30", session.getLocale());
            long statusUIRagged = AppServer.getInstance().getStatusID("UI", "40", session.getLocale());
            long statusUISold = AppServer.getInstance().getStatusID("UI", "50", session.getLocale());
            long statusUIPicked = AppServer.getInstance().getStatusID("UI", "25", session.getLocale());
            long statusUIShippedToOtherStock = AppServer.getInstance().getStatusID("UI", "35", session.getLocale());

            // Each of the six listed non-in-stock statuses gets its own error code. A status that
            // matches none of them passes this check.
            if (ui.getStatus().getID() != statusUIInStock){
                if(ui.getStatus().getID() == statusUIInCirc)
                    throw new ABSWebServiceException("PIAS033");
                else if (ui.getStatus().getID() == statusUIAssigned)
                    throw new ABSWebServiceException("PIAS034");
                else if (ui.getStatus().getID() == statusUIRagged)
                    throw new ABSWebServiceException("PIAS035");
                else if (ui.getStatus().getID() == statusUISold)
                    throw new ABSWebServiceException("PIAS036");
                else if (ui.getStatus().getID() == statusUIPicked)
                    throw new ABSWebServiceException("PIAS038");
                else if (ui.getStatus().getID() == statusUIShippedToOtherStock)
                    throw new ABSWebServiceException("PIAS039");
            }

            //check if product, size and grade of the ui match the stock reservation
            if (ui.getProduct().getID()!=srpg.getStockDefinitionPerItem().getProduct().getID() ||
                        ui.getSizeDefinition().getID()!=srpg.getStockDefinitionPerItem().getSizeDefinition().getID() ||
                        ui.getUniqueItemFixedInfo().getQualityGrade().getID()!=srpg.getQualityGrade().getID()){
                // PIAS040 is thrown if any one of product, size or quality grade differs.
                throw new ABSWebServiceException("PIAS040");
            }
            if(ui.getRelatedCustomer().getID()!= srpg.getStockDefinitionPerItem().getCustomer().getID() || ui.isCustomerOwned()!=srpg.getStockDefinitionPerItem().isCustomerOwned()){
                throw new ABSWebServiceException("PIAS041");

            }
            //check location: if param check location is 1 then check introduced locationID is the same as uniqueitem locationID

            if(uniqueStockItemType.getCheckItemLocation()==1){
                // The location is compared only when the flag equals exactly 1; any other value
                // skips this check.
                if(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID()!=uniqueStockItemType.getStockroomLocationID())
                    throw new ABSWebServiceException("PIAS042");
            }
            response = ProcessPickingAssistantUniqueStockItem.convertToXML(ui);
            // The commit comes last, so a failure in the XML conversion still rolls back the
            // version update.
            Transaction.commit();
        }catch(ABSWebServiceException wex){
            // The exception message is used as the error code, and its additional message as the
            // detail text.
            Transaction.rollback();
            errorCode = wex.getMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        }catch(Exception ex){
            Transaction.rollback();
            // Unexpected exceptions are only logged and are reported under the generic code Error,
            // with the exception message appended to the detail.
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error! " + ex.getMessage());
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: " + ex.getMessage();
            returnCode = "ERROR";
        }
        finally{
            // make sure the web service log gets a response
            if (createWebServiceLog && (response==null || response.equals("")) ){
                try {
                    // The XML for a null item gives the log entry a response body; if building it
                    // fails, that failure is only logged.
                    response = ProcessPickingAssistantUniqueStockItem.convertToXML(null);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            }
            try {
                // Failures while writing the log are logged and swallowed, so the method still
                // returns its response.
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        return response;
    }
}
