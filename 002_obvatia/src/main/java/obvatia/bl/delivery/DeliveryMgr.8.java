package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service manager for consignment notes, weighing tickets and their lines, delivery variations and
 * unrelated loans. Every public method runs under the class-level AbsTransactional setting unless
 * the method sets its own attributes.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional 
public class DeliveryMgr
                 extends GenericManager
                 implements  
                            IDeliveryMgr 
{
    /************************************************************************
     * members
     ************************************************************************/
    private transient IPDConsignmentNote pdConsignmentNote;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDWeighingTicket pdWeighingTicket;
    private transient IPDWeighingTicketLine pdWeighingTicketLine;
    private transient IPDUnrelatedLoan pdUnrelatedLoan;
    private transient IPDStop pdStop;

    
    /*CONSIGNMENTNOTES*/ 
    /************************************************************************************************************
     * generateConsignmentNoteForRoutes 
     * populate the consignment note for all customers in the route
     ************************************************************************************************************/
    public List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException
        {
        // Dates come in as long values and are converted with ABSUtil before any query.
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
 
        try 
        {
            proxyPL.startProcess();
            ArrayList<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(fromRoute, toRoute, deliveryDate));

            if (routeStopList!=null && routeStopList.size()!=0) {
                proxyPL.setNoOfUnitsBar(routeStopList.size());
                for(RouteStop routeStop : routeStopList) { 
                    // Called through self(this), not directly, so that the proxy applies the
                    // transaction attributes of innerGenerateConsignmentNoteForCustomer. Every
                    // note generated is appended to the shared notes list.
                    self(this).innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(),routeStop , externalOrderNumber);
                    proxyPL.incrementBar();
                }
            }
            else {
                proxyPL.setMessage(getResourceBundle().getString("No_Customer_Found_"));
                // No stops in the route range returns null, not an empty list, so callers must
                // check for null. The finally block still ends the process.
                return null;
            }
        }
        catch (Exception e) 
        {
            // On any failure the caller gets null, not the notes built so far, even when some
            // customers were already processed.
            notes = null;
            proxyPL.setErrorMessage(e.getMessage()); 
            ExceptionHandlerServer.handle(e);
        } 
        finally
        {
            // Ends the progress process on every path, including the early return when no stops
            // are found.
            proxyPL.endProcess(getSession());
        }
        return notes;
    }
    
    
    /************************************************************************************************************
     * getConsignmentNotesForRouteAndDate  
     ************************************************************************************************************/
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);

        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, routeID, minBU, maxBU);
    }

    /************************************************************************************************************
     * getConsignmentNotesForRouteAndDate 
     ************************************************************************************************************/
    public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, fromRoute, toRoute, minBU, maxBU);
    }
    
    
    /************************************************************************************************************
     * getConsignmentNotesForCustomerAndDate  
     ************************************************************************************************************/
    public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference) throws ServerArchipelException
    {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        
        return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(deliveryDate, customerID, minBU, maxBU, cnReference);
    }
    

    
    /*WEIGHINGTICKETS*/ 
    /**********************************************************************************************
     * addWeighingTicket
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException
    {
        DeliverySchemeProcedures deliverySchemesProcedures = (DeliverySchemeProcedures) Main.getBean(DeliverySchemeProcedures.class);
        WeighingTicket wt = (WeighingTicket)obj;
        
        boolean chargeSoilWeightOnDeliveryDate = AppServer.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");
        
        // The delivery date is filled in only when the setting is on, the ticket is a soil ticket
        // and no date was given, so a date the caller supplied is never overwritten.
        if(chargeSoilWeightOnDeliveryDate && wt.isSoilTicket()&& wt.getDeliveryDate() == null) {
            // The search starts the day after weighing. For example, a ticket weighed on the 10th
            // asks for the customer's next delivery date from the 11th onwards.
            wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(wt.getWeighingDate(),1), wt.getCustomer().getID(), -1L, 1, true));
        } 
        // Creates the same object that wt points to, so the delivery date set above is the one
        // stored.
        return pdWeighingTicket.create(obj);
    }
    
    /**********************************************************************************************
     * getAllWeighingTicketsForSearchField 
     **********************************************************************************************/
    public ArrayList getAllWeighingTicketsForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException
    {
        return pdWeighingTicket.getCollectionForSearchField(pl, sc, possibleStatuses, possibleOrigins);
    }

    
    /**********************************************************************************************
     * isTransferTicket
     **********************************************************************************************/
    public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException
    {
        return pdWeighingTicket.isTransferTicket(weighingTicketID);
    }    
    
    
    /**********************************************************************************************
     * getAllWeighingTicketsForTSSearchField
     **********************************************************************************************/
    public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException
    {
        return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
    }
    

    
     /**********************************************************************************************
     * cleanUpWeighingTickets
     **********************************************************************************************/
    public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        
         ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        List<WeighingTicket> weighingTickets = null;
        int deleted = 0;
        
        try {
            proxyPL.startProcess();
       
            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1")+ " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up2"));
            proxyPL.setMessage(" ");

            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38") + " " +((soil)? getResourceBundle().getString(" proxyPL_Message39"):"") + " " +((clean)? getResourceBundle().getString(" proxyPL_Message40"):"") + ((processed)?getResourceBundle().getString(" proxyPL_Message32"):"") + " " + ((inProgress)? getResourceBundle().getString(" proxyPL_Message33"):"") + " " + ((cancelled)? getResourceBundle().getString(" proxyPL_Message34"):""));
            
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date);
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            
            // The condition is added only when exactly one of soil and clean is chosen. With both
            // or neither there is no soil filter. This sc is never passed on: the query below
            // takes the flags directly.
            if (soil && !clean)
                  sc.addCondition("soilTicket", 1, "Y", 9); // SOIL
            if (!soil && clean)
                  sc.addCondition("soilTicket", 1, "N", 9); // CLEAN
            
            try {
                weighingTickets = pdWeighingTicket.getCollectionForCleanUp(soil, clean, processed, inProgress, cancelled, date);
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137")); 
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
            
            // A null or empty result ends the process with a message and returns early. The
            // finally block then calls endProcess again.
            if (!(weighingTickets != null && weighingTickets.size()!=0)) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;
            }
            
            proxyPL.setMessage("--------------------------------------------------"); 
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            
            for (WeighingTicket wt: weighingTickets)
            {
                // Goes through self(this) so the REQUIRES_NEW attribute on removeWeighingTicket
                // applies, and each ticket is deleted and committed in its own transaction. A
                // cancel or failure part-way therefore leaves the tickets already listed as
                // deleted, and the deleted count reports how many that was.
                self(this).removeWeighingTicket(wt);
                deleted++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10)+"     "+wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(String.valueOf(deleted) + " " + getResourceBundle().getString(" proxyPL_Message42"));
        }
        catch (ProcessCancelledException pce) {
            proxyPL.setCancelledMessage(String.valueOf(deleted) + " " + getResourceBundle().getString("proxyPL_CancelledMessage2") );
            return;
        }
        
        catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally
        {
            proxyPL.endProcess(getSession());
        }
    }

    /**********************************************************************************************
     * removeWeighingTicket
     **********************************************************************************************/
    @AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW, doCommit=true)
    public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException
    {
        pdWeighingTicket.remove(wt.getID());
    }


    /**********************************************************************************************
     * cancelWeighingTickets
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException
    {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        int cancelled = 0;
        
        try {
            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Cancel"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") +  " " + ((soil)? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")) + ((onlyZeroWeights)?getResourceBundle().getString(" proxyPL_Message47"):""));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // The soil flag picks exactly one kind of ticket here, either "Y" or "N", unlike
            // cleanUpWeighingTickets, which can select both kinds.
            sc.addCondition("soilTicket", 1, ((soil)? "Y" : "N"), 9); // SOIL
            // Conditions 4 and 5 are paired on each field to bound it from below and above by the
            // given min and max.
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);    
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);  
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);
            
            List<WeighingTicket> weighingTickets = null;
           
            long statusId = 0;
            try {
                // This looks up the status id for code "40" of status type "WN"; the inline
                // comment marks it as cancelled. If the lookup fails, the exception is handed on
                // and no return follows, so statusId may still be 0 when the tickets are stored.
                statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40" /* cancelled */);
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
            }
            
            try {
                weighingTickets = pdWeighingTicket.getCollectionForCancel(sc, onlyZeroWeights);
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137")); 
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            
            if (!(weighingTickets != null && weighingTickets.size()!=0)) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                proxyPL.endProcess(getSession());
                return;
            }
            
            proxyPL.setMessage("--------------------------------------------------"); 
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            
            // Every ticket is stored in this one committing transaction. Unlike the clean-up, an
            // exception or a cancel part-way does not commit the tickets one by one.
            for (WeighingTicket wt: weighingTickets)
            {
                wt.setStatus(new Status(statusId));
                wt.setCancelSystemUserID(getSession().getSysUserProfile().getID());
                // All tickets share the same user but get a fresh timestamp each, so times within
                // one run can differ slightly.
                wt.setCancelTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                pdWeighingTicket.store(wt);
                cancelled++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(String.valueOf(cancelled) + " " +  getResourceBundle().getString(" proxyPL_Message48"));
        }
        catch (ProcessCancelledException pce) {
            proxyPL.setMessage(String.valueOf(cancelled) + " " + getResourceBundle().getString("proxyPL_Message141"));
            return;
        }
        
        catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally
        {
            proxyPL.endProcess(getSession());
        }
    }

    /**********************************************************************************************
     * reprintWeighingTickets
     **********************************************************************************************/
    public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr) throws ServerArchipelException
    {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        
        // The process is started but never ended here, unlike the other batch methods.
        ArrayList weighingTickets = null;
        
        try {
            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_reprint"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " " + ((soil)? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            if (soil)
                  sc.addCondition("soilTicket", 1, "Y", 9); // SOIL
            else sc.addCondition("soilTicket", 1, "N", 9); // CLEAN
            
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, minTicketNr, 9);    
            sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
            sc.addCondition("customernumber", 4, minCustomerNr, 9);    
            sc.addCondition("customernumber", 5, maxCustomerNr, 9);
            
            try {
               weighingTickets = pdWeighingTicket.getCollectionForReprint(sc); 
            }
            catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                ExceptionHandlerServer.handle(e);
                return null;
            }
            
            return weighingTickets;
        }
        catch (ProcessCancelledException pce) {
            
        }
        
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        return null;
    }
    
    /**********************************************************************************************
     * processWeighingTicket
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException
    {
        deliveryService.processWeighingTicketWithinTrans(wt);
    }

    
    /**********************************************************************************************
     * processMultipleWeighingTickets
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException
    {
        // A null or empty array does nothing.
        if (!(weighingTicketIds != null && weighingTicketIds.length != 0)) return;
        WeighingTicket wt = null;
        for (int i=0; i < weighingTicketIds.length; i++) {
            // Only the id is set on each ticket. processWeighingTicketWithinTrans receives a
            // ticket with no other fields loaded. All tickets are handled in one committing
            // transaction.
            wt = new WeighingTicket(weighingTicketIds[i]);
            deliveryService.processWeighingTicketWithinTrans(wt);
        }
    }

    /* WEIGHINGTICKETLINES*/ 
    /**********************************************************************************************
     * getAllWeighingTicketLines
     **********************************************************************************************/
    public ArrayList getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException
    {
        return pdWeighingTicketLine.loadAll(weighingTicketID);
    }


    /**********************************************************************************************
     * addWeighingTicketLineRetObj
     **********************************************************************************************/
    @AbsTransactional(propagation=AbsPropagation.SUPPORTS)
    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException
    {
        // Goes through self(this) so createWeighingTicketLine's doCommit attribute applies, and
        // the line exists before loadInfo reads it back.
        self(this).createWeighingTicketLine(wtl);
        self(this).loadWeighingTicketLine(wtl, exportPath);
        return wtl;
    }

    @AbsTransactional(doCommit=true)
    public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException
    {
        deliveryService.createWeighingTicketLine(wtl);
    }

    /**********************************************************************************************
     * loadWeighingTicketLine 
     **********************************************************************************************/
    public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
    {
                
        // Reloads the line's fields from storage. The export below relies on getID being set.
        pdWeighingTicketLine.loadInfo(obj);

        // Export happens only for a non-empty path. "+" marks an added line, "*" an updated one
        // and "-" a deleted one.
        if(exportPath != null && !exportPath.equals("")) {
            ExportWeighingLinesToCSV exportWeighingLinesToCSV = (ExportWeighingLinesToCSV) Main.getBean(ExportWeighingLinesToCSV.class );  
            exportWeighingLinesToCSV.addLine(exportPath, "+", obj.getID());
        }
    }
    

    /**********************************************************************************************
     * updateWeighingTicketLineRetTimestamp
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
    {
        // Stores the line, then reloads it, so the returned timestamp is the stored one and not
        // the caller's.
        pdWeighingTicketLine.store(obj);
        pdWeighingTicketLine.loadInfo(obj);
       
        if(exportPath != null && !exportPath.equals("")) {
            ExportWeighingLinesToCSV exportWeighingLinesToCSV = (ExportWeighingLinesToCSV) Main.getBean(ExportWeighingLinesToCSV.class );  
            exportWeighingLinesToCSV.addLine(exportPath, "*", obj.getID());
        }
        return obj.getTimestamp();
    }


    /**********************************************************************************************
     * deleteWeighingTicketLine
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException
    {
        // The export entry is written before the delete, while the id is still known. The delete
        // is a direct call, not a proxied one, so it runs inside this method's transaction.
        if(exportPath != null && !exportPath.equals("")) {
            ExportWeighingLinesToCSV exportWeighingLinesToCSV = (ExportWeighingLinesToCSV) Main.getBean(ExportWeighingLinesToCSV.class );  
            exportWeighingLinesToCSV.addLine(exportPath, "-", id);
        }
        
        deleteWeighingTicketLine(id);
    }

    
    /**********************************************************************************************
     * deleteWeighingTicketLine
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void deleteWeighingTicketLine(long id) throws ServerArchipelException
    {
        pdWeighingTicketLine.remove(id);
    }



    /* DELIVERYVARIATIONS */ 
    /**********************************************************************************************
     * getFutureAdjustments
     **********************************************************************************************/
    public ArrayList getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException
    {
        return pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, populateShowOption);
    }
    
    
    
    /**********************************************************************************************
     * UNRELATEDLOANS
     **********************************************************************************************/
    public ArrayList getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException
    {
        // Converts the epoch-millisecond argument to a SQL date before the query, the same way as
        // every other long date parameter in this class.
        Date fromDate = ABSUtil.fromLongToDate(lfromDate);
        return pdUnrelatedLoan.getCollection(customerID, outstandingOnly, fromDate, reference);
    }
    
    
    /**********************************************************************************************
     * saveAllUnrelatedLoans
     **********************************************************************************************/
    @AbsTransactional(doCommit=true)
    public void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException
    {
        // A null or empty list is a no-op. Each element must be an UnrelatedLoan, or the cast
        // throws.
        if(unrelatedLoans == null || unrelatedLoans.size() == 0) 
           return; 
        UnrelatedLoan ul = null;
        // All loans are stored in one committing transaction, so one failure affects the whole
        // batch.
        for (Iterator it = unrelatedLoans.iterator(); it.hasNext();) {
            ul = ((UnrelatedLoan)it.next());
            pdUnrelatedLoan.storeInfo(ul);
        }
    }
    
    
}
