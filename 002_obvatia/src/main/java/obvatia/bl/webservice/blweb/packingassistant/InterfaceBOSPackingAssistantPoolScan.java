/*
 * Validates and books a scan of a pool unique item or a unique bundle against an open packing
 * note, called as a web service from a mobile device. processPackingAssistantPoolScan checks the
 * request, then resolves the scanned code through checksIDCode, checksUniqueItem or
 * checksUniqueItemBundle, which find a matching packing note line or approve creating one. It then
 * loads or creates that line with createPnl or createPnlFromBundle, runs the outscan, adds size
 * and finishing info and returns an XML response, committing or rolling back the transaction. The
 * fields errorCode, returnCode and isBundle are shared state: the check methods set them and the
 * main method reads them later and in its finally block. initialize must run first so that
 * hasUNIQUEBUNDLE can turn on the bundle fallback in checksIDCode.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProceduresHelper;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPoolScan;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantpoolscanrequest.PackingAssistantPoolScanRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Packing Assistant Pool Scan
 */
@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantPoolScan extends InterfaceBOSGenericPackingAssistant {
    // datalayer instances
    protected IPDUniqueBundle pdUniqueBundle ;
    /**
     * Reloads a unique item's flags when the treatment check setting is 1.
     */
    protected IPDUniqueItemFlag pdUniqueItemFlag ;
    /**
     * Gives the transfer option of each flag, which decides whether the scan may be processed.
     */
    protected IPDFlag pdFlag;

    //default values.
    boolean hasUNIQUEBUNDLE = false ;
    /**
     * Starts as "OK"; the check methods change it to "WARNING" and the catch blocks change it to
     * "ERROR". The finally block passes it to the web service log and response.
     */
    String returnCode = "OK";
    /**
     * Stays null until a warning or error code is set. For action 0, any non-empty value,
     * including a warning from a check method, stops the unique item outscan.
     */
    String errorCode = null ;
    /**
     * Set to true when the scanned code is a bundle; it chooses the bundle branch for processing,
     * size info and the XML response.
     */
    boolean isBundle = false;

    /**
     * Does no setup; module detection happens in initialize after injection.
     */
    public InterfaceBOSPackingAssistantPoolScan() throws ABSWebServiceException {
    }

    /**
     * Check if the module is activated
     * @throws ServerArchipelException
     */
    @PostConstruct
    private void initialize() throws ServerArchipelException {
        try {
            // If the lookup throws, the error is only logged and hasUNIQUEBUNDLE stays false, so
            // checksIDCode never tries the bundle configuration.
            hasUNIQUEBUNDLE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
        }catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "Error retrieving module UNIQUEBUNDLES");
        }
    }

    /**
     * Returns the XML response, or an empty string if no response could be built. Commit and
     * rollback are also called explicitly, so all database changes made before an exception are
     * undone.
     */
    @AbsTransactional(doCommit = true)
    public String processPackingAssistantPoolScan(Session session,Object objType, ABSServiceHeader header) throws ServerArchipelException{
        logger.debug(objType);

        //initialize
        ArrayList flagList = null;
        UniqueItemPool uiPool = null;
        PackingNoteLine pnl = null;
        UniqueBundle uniqueBundle = null;
        String response = "";
        String errorMessage = null;
        String errorMessageDetailed = null;
        String statusCode = "";
        // The helper must be initialized before use; it provides the wash counting settings, the
        // treatment check and the flag dialog order.
        ScanProceduresHelper spHelper = Main.getBean(ScanProceduresHelper.class);
        spHelper.initialize(null);

        try{
            // Status IDs for packing note codes "10" and "20" in the session locale; only notes
            // with one of these two statuses are accepted below.
            long statusPackingNoteNew = AppServer.getInstance().getStatusID( "PN",
                                        "10", session.getLocale());

            long statusPackingNoteInProgress = AppServer.getInstance().getStatusID( "PN",
                                        "20", session.getLocale());

            //Validate transaction type
            boolean updateMode = isUpdateMode(header,-1L);
            // Only update transactions are allowed; any other type fails with ABS006 before the
            // request is read.
            if(!updateMode){
                throw new ABSWebServiceException("ABS006","Transaction " + header.getTransactionType() + " not allowed!");
            }

            // If the object is not this request type, the ClassCastException reaches the generic
            // catch and the result is the error code "Error".
            PackingAssistantPoolScanRequest poolScanType = (PackingAssistantPoolScanRequest)objType;

            //Validate mobile device check
            String mobileDeviceCode = validateMobileDevice(poolScanType.getMobileDeviceID()).getCode();

            //Validate packing note check
            validatePackingNote(poolScanType.getPackingNoteID());

            //Validate employee check
            if (poolScanType.isSetEmployeeID())
                validateEmployee(poolScanType.getEmployeeID().longValue(), -1L);

            //Validate timestamp check
            retrieveAndValidateScanTimestamp(poolScanType);


            // The note is loaded only after validatePackingNote has accepted its ID.
            PackingNote pn = new PackingNote(poolScanType.getPackingNoteID());
            pdPackingNote.load(pn);

            // Starts as the note's current status code and is replaced by "30" only when the
            // unique item outscan returns a positive result.
            statusCode = pn.getStatus().getCode();

            //status check
            if((!(pn.getStatus().getID() == statusPackingNoteNew))&&(!(pn.getStatus().getID() == statusPackingNoteInProgress))) {
                // Any other status, for example one already past code "20", rejects the scan with
                // PAS020.
                throw new ABSWebServiceException("PAS020");
            }

            //lock check
            if(pdPackingNote.isPackingNoteLockedByAnotherWorkstation(poolScanType.getMobileDeviceID(), poolScanType.getPackingNoteID()))
                throw new ABSWebServiceException("PAS008", null, " Packing Note locked.");

            //action check
            short action = -1;
            // An unset action stays -1 and later takes the same branch as action 1, so only the
            // maxOption < 3 limit applies.
            if(poolScanType.isSetAction()) {
                action = poolScanType.getAction();
                // Only 0 and 1 are accepted; for example, action 2 fails with ABS005.
                if(action != 0 && action != 1)
                    throw new ABSWebServiceException("ABS005", "", " <Action>");
            }

            // -1 means that no existing packing note line was found and one will be created.
            long pnlID = -1;

            //scan processing, called through Pool
            isBundle = false;
            // The raw ID code is used as is only when neither a unique item ID nor a bundle ID is
            // sent; otherwise it is replaced by the looked-up primary ID.
            String code = poolScanType.getIDCode();

            //previous versions: only the ID code is sent
            if (!poolScanType.isSetUniqueItemID() && !poolScanType.isSetUniqueBundleID())
                pnlID = checksIDCode(poolScanType.getIDCode(), pn, spHelper);
            else {
                //at least one is set. If UI is set, validation happens on it
                if (poolScanType.isSetUniqueItemID()) {
                    // If both IDs are sent, the unique item ID takes priority and the bundle ID is
                    // ignored.
                    code = (String)HelperService.getObjectByCode("uniqueitem", "primaryid", 1, new String[]{"uniqueitem_id"}, new Object[]{poolScanType.getUniqueItemID()});

                    pnlID = checksUniqueItem(code, pn, spHelper);
                }
                else {
                    // pnlID is still -1 from its initialization here, so this branch runs every
                    // time only a bundle ID is sent.
                    if (pnlID == -1) {
                        //bundle exists. Validation happens on UIB
                        code = (String)HelperService.getObjectByCode("uniquebundle", "primaryid", 1, new String[]{"uniquebundle_id"}, new Object[]{poolScanType.getUniqueBundleID()});

                        pnlID = checksUniqueItemBundle(code, pn);
                        // Set after the checks succeed, so a failed bundle check leaves isBundle
                        // false.
                        isBundle = true;
                    }
                }
            }

            ScanProcesses scanProcesses = Main.getBean(ScanProcesses.class);
            // The scan process bean is initialized before either the item or the bundle lookup.
            scanProcesses.initialize(null);
            if(!isBundle) {
                // Looks up the pool item for outscan by the note's process business unit and the
                // resolved code.
                uiPool = (UniqueItemPool) scanProcesses.getUniqueItemForPoolOutScan(pn.getProcessBU().getID(), code, null, -1L);
                UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                // Copies the pool item's data into the scan info that createPnl and the delivery
                // note checks use.
                loadUniqueItemScanInfoFromUIPool(uiPool, uisi);

                // checksUniqueItem turns a zero line ID into -1, so only a positive ID means an
                // existing line.
                if (pnlID > 0) {
                    //line exists, just set it in the same way as when it is a barcode
                    pnl = new PackingNoteLine(pnlID);
                    pdPackingNoteLine.load(pnl);
                } else {
                    //line needs to be created
                    pnl = createPnl(pn, uisi);
                    // The line is stored right away, so processOutScanOnDeliveryNote below gets a
                    // saved line.
                    pdPackingNoteLine.create(pnl);
                }

                // By default the flags come from the pool item; with the treatment check on, the
                // list is reloaded from the flag table.
                flagList = uiPool.getAllUniqueItemFlags();
                //we need to recover the list since the procedure is simulating an idcodeoutscan and we have to ask which flags are active
                if(getUseTreatmentCheck() == 1) {
                    // With USETREATMENTCHECK = 1 the flags are attached to the scan info only when
                    // a treatment check is needed and the reloaded list is non-empty.
                    int treatmentCheckNeeded = spHelper.treatmentCheckNeeded(uisi);
                    flagList = pdUniqueItemFlag.loadAll(uisi.getId(), false);
                    if (treatmentCheckNeeded != 0 && flagList != null && flagList.size() != 0) uisi.setFlags(flagList);
                }

                ArrayList allFlagsOutscan = spHelper.getShowFlagsPerDialog(2);
                // Sorts the flags into the order used by flag dialog 2 of the helper, so the
                // response lists them in that order.
                Collections.sort(flagList, new ABSUtil.MyFlagComparator(allFlagsOutscan));

                // maxOption holds the highest transfer option among all flags; with no flags it
                // stays 0 and every action may proceed.
                int maxOption = 0;
                for (Iterator iterator = flagList.iterator(); iterator.hasNext(); ) {
                    UniqueItemFlag uiFlag = (UniqueItemFlag) iterator.next();
                    short transfer = pdFlag.getFlagOptsForPackingAssistantPoolScan(uiFlag.getID());
                    uiFlag.setTransfer(transfer);
                    maxOption = Math.max(maxOption, transfer);

                    // A single flag that prohibits delivery throws PAS034, which rolls back any
                    // line created above.
                    if (uiFlag.isProhibitDelivery()) throw new ABSWebServiceException("PAS034");
                }

                boolean canProcessScan = true;
                // For example, flags with transfer 0 and 2 give maxOption 2. Action 0 is then
                // blocked and action 1 still runs, and a PASW004 warning from checksUniqueItem
                // also blocks action 0.
                if (action == 0) {
                    canProcessScan = errorCode == null || errorCode.isEmpty();
                    canProcessScan = canProcessScan && maxOption < 2;
                }
                else {
                    //scrap or repair
                    canProcessScan = maxOption < 3;
                }

                if(canProcessScan) {
                    // The workstation code is set to the mobile device code during processing. If
                    // processing throws, the restore below is skipped.
                    String oldWsCode = session.getWorkstation().getCode();
                    session.getWorkstation().setCode(mobileDeviceCode);

                    scanProcesses.addUI(uiPool);
                    // Sets the note's plant department on the session for the outscan.
                    session.setCurrentPlantDepartmentID(pn.getPlantDepartment().getID());

                    // The delivered amount is raised by one before the line is passed to outscan
                    // processing.
                    pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);

                    //todo, here the sequence must be determined!
                    long resultOfProcessing = -1;
                    // The last argument pair tells processing whether the note is still in its
                    // first status and which note is affected. The loop keeps the key of the last
                    // map entry in iteration order.
                    HashMap<Long, ArrayList<PrintQueue>> hm = scanProcesses.processOutScanOnDeliveryNote(uiPool.getID(), null, true, pn.getCustomer().getID(), pnl, pn.getStatus().getID() == statusPackingNoteNew, pn.getID());
                    for (Iterator iter = hm.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next();
                        resultOfProcessing = entry.getKey();
                    }

                    // A positive processing result reports status code "30" in the response in
                    // place of the loaded code.
                    if (resultOfProcessing > 0) statusCode = "30";

                    session.getWorkstation().setCode(oldWsCode);
                }
                boolean addAll = false;
                boolean addCog = false;
                try {
                    // Expects a list whose first two elements are Booleans. If the call fails, the
                    // error is only logged and both values stay false.
                    ArrayList boolList = scanService.validateDeliveryNote(uisi, pn.getCustomer(), pn, true);
                    addAll = (Boolean) boolList.get(0);
                    addCog = (Boolean) boolList.get(1);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error on InterfaceBOSPackingAssistantPoolScan.ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote()..." +
                            e.getMessage());
                }
                // For example, when validation fails, addAll is false, so the no-charge counter
                // rises by one and the cog quantity is unchanged.
                if (!addAll) pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + 1);
                if (addCog) pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
            }
            else {
                boolean canProcessScan = true;
                if (action == 0) {
                    canProcessScan = errorCode == null || errorCode.isEmpty();
                }
                try {
                    // Runs only as validation; the result is discarded, ScanException is ignored
                    // and other server errors go to the exception handler.
                    scanProcesses.getUniqueBundleForPoolOutScan(pn.getProcessBU().getID(), code, pn.getCustomer().getID());
                } catch (ScanException e) {
                    //scan validation errors are ignored for bundles
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }

                // Reloads the bundle by its primary code to read its quantity, product and size.
                uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(pn.getProcessBU().getID(), code);

                if (pnlID > 0) {
                    //line exists, just set it in the same way as when it is a barcode
                    pnl = new PackingNoteLine(pnlID);
                    pdPackingNoteLine.load(pnl);
                } else {
                    //line needs to be created
                    pnl = createPnlFromBundle(pn, uniqueBundle);
                    pdPackingNoteLine.create(pnl);
                }

                // The line is loaded again after the load or create, so later changes build on
                // stored values.
                pdPackingNoteLine.load(pnl);
                // For example, a line with 3 delivered and a bundle of 10 ends with 13.
                pnl.setDeliveredAmount(pnl.getDeliveredAmount() + uniqueBundle.getQuantity());

                // The first bundle scan on a note in status "10" moves it to status "20" on both
                // the note and the line's note, and tells processing that the note was new.
                if (pn.getStatus().getID() == statusPackingNoteNew) {
                    Status st = new Status( AppServer.getInstance().getStatusID("PN",
                            "20",session.getLocale()));

                    pn.setStatus(st);
                    pnl.getPackingNote().setStatus(st);
                    pnl.setPackingNote(pn);

                    scanProcesses.processOutScanBundleOnDeliveryNote(pn.getCustomer().getID(), pnl, true);
                } else {
                    scanProcesses.processOutScanBundleOnDeliveryNote(pn.getCustomer().getID(), pnl, false);
                }
            }

            //Load size info, for mobile APP
            if (isBundle) {
                // Size and finishing method info is loaded for the mobile app; when the bundle has
                // no finishing method, the customer's product list supplies one.
                pdSizeDefinition.loadInfo(uniqueBundle.getSizeDefinition());
                if (uniqueBundle.getFinishingMethod() != null) pdFinishingMethod.loadInfo(uniqueBundle.getFinishingMethod());
                else {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(), -1L);
                    pdFinishingMethod.loadInfo(plpc.getFinishingMethod());
                    // Stored back on the bundle so the response carries the finishing method that
                    // was found.
                    uniqueBundle.setFinishingMethod(plpc.getFinishingMethod());
                }
            }  else {
                // Same fallback for the pool item. If the product list has no entry for the item,
                // plpc is null here.
                pdSizeDefinition.loadInfo(uiPool.getSizeDefinition());
                if (uiPool.getFinishingMethod() != null) pdFinishingMethod.loadInfo(uiPool.getFinishingMethod());
                else {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), uiPool.getProduct().getID(), uiPool.getSizeDefinition().getID(), -1L);
                    pdFinishingMethod.loadInfo(plpc.getFinishingMethod());
                    uiPool.setFinishingMethod(plpc.getFinishingMethod());
                }
            }

            // Sends the item ID or 0 and the bundle ID or 0 depending on isBundle, and uses the
            // employee's language, with -1 when no employee ID was sent.
            response = ProcessPackingAssistantPoolScan.convertToXML(pn.getID(), statusCode, !isBundle ? uiPool.getID() : 0, isBundle ? uniqueBundle.getID() : 0, flagList,
                    uiPool, pnl, getEmployeeLanguage(poolScanType.getEmployeeID() != null ?
                    poolScanType.getEmployeeID().longValue() : -1L).getID());

            // The commit happens only after the response has been built, so a failure while
            // converting to XML rolls back the scan.
            Transaction.commit();
        }catch(ABSWebServiceException wex){
            Transaction.rollback();
            // The exception message becomes the error code, for example "PAS030", and replaces any
            // earlier warning code.
            errorCode = wex.getMessage();
            errorMessage = wex.getDetailedErrorMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        }catch(Exception ex){
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error! " + ex.getMessage());
            // Unexpected failures are logged and reported with the fixed code "Error" and the
            // exception text.
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: " + ex.getMessage();
            returnCode = "ERROR";
        }finally {
            // When logging is on and nothing was built, an empty response with -1 IDs in the
            // session language gives the log a body.
            if (createWebServiceLog && (response == null || response.equals("")))
                try {
                    response = ProcessPackingAssistantPoolScan.convertToXML(-1, null, -1,-1, null, null, null, session.getCurrentLanguage().getID());
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            try {
                // Failures while writing the log or the response message are only logged, so they
                // never change the returned value.
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

        return response;
    }

    /**
     * determines the module and assigns the ID accordingly.
     * From there, it validates the proper processing
     * @param IDCode
     * @param pn
     * @param spHelper
     * @return
     * @throws ServerArchipelException
     * @throws ABSWebServiceException
     * @throws ScanException
     */
    private long checksIDCode(String IDCode, PackingNote pn, ScanProceduresHelper spHelper) throws ServerArchipelException, ABSWebServiceException, ScanException {
        // Tries the package type 1 ID ranges first and then, only with the bundle module on,
        // package type 4. For example, a code that matches no type 1 range but matches a type 4
        // range is handled as a bundle.
        long pnlID = -1;

        //retrieve configuration and check
        boolean foundConfiguration = checkConfiguration(IDCode, pn.getProcessBU().getID(), 1);
        if (foundConfiguration) {
            long uiID = pdUniqueItem.getUniqueItemID(IDCode, true, false,true, false, pn.getProcessBU().getID());
            // The code matches a unique item range, but no unique item exists for it: PAS025.
            if(uiID == -1) throw new ABSWebServiceException("PAS025");
            pnlID = checksUniqueItem(IDCode, pn, spHelper);
        }
        // Runs only when no unique item range matched, so a code is never checked as both.
        if (hasUNIQUEBUNDLE && !foundConfiguration) {
            foundConfiguration = checkConfiguration(IDCode, pn.getProcessBU().getID(), 4);
            if(foundConfiguration){
                UniqueBundle uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(pn.getProcessBU().getID(), IDCode);
                if(uniqueBundle == null) throw new ABSWebServiceException("PAS026");
                // This sets the shared isBundle field that drives the rest of processing.
                isBundle = true;
                pnlID = checksUniqueItemBundle(IDCode, pn);
            }
        }
        if (!foundConfiguration) {
            // A code that matches no range, or no unique item range while the bundle module is
            // off, fails with PAS024.
            throw new ABSWebServiceException("PAS024");
        }

        return pnlID;
    }

    /**
     * checks on a pool unique item
     * @param IDCode
     * @param pn
     * @param spHelper
     * @return
     * @throws ServerArchipelException
     * @throws ABSWebServiceException
     * @throws ScanException
     */
    private long checksUniqueItem(String IDCode, PackingNote pn, ScanProceduresHelper spHelper) throws ServerArchipelException, ABSWebServiceException, ScanException {
        // Wash counting mode and the outscan hour interval come from the scan helper's settings.
        char countWashesAt = spHelper.getCountWashesAt();
        int outscanAllowHourInterval = spHelper.getOutscanAllowHourInterval();
        // Items must have unique item status code "20" to be accepted.
        long statusUniqueItemInCirc = AppServer.getInstance().getStatusID( "UI",
                "20", session.getLocale());


        // The last argument pair depends on whether the database uses unique garment IDs across
        // all business units.
        UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(pn.getProcessBU().getID(), IDCode, false, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), false, false);
        //poolitem check
        if (uniqueItem.getPoolItem() != 1) throw new ABSWebServiceException("PAS027");

        //status in circulation
        if (uniqueItem.getStatus().getID() != statusUniqueItemInCirc) throw new ABSWebServiceException("PAS028");

        //last outscan date
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20 &&
                ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval)
            throw new ABSWebServiceException("PAS029");

        //customer check UI and PN
        if (uniqueItem.getRelatedCustomer() != null){
            // The customer check runs only for items with a related customer.
            pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
            if (uniqueItem.getCustomer().getID() != pn.getCustomer().getID()) {
                // Relation types 2 to 5 compare the item's customer with the note customer's
                // debtor, master account, common customer and other customer. For example, type 2
                // with a debtor ID equal to the item's customer passes, and any other type fails
                // with PAS030.
                if (pn.getCustomer().getCustomerRelated() != 2 &&
                        pn.getCustomer().getCustomerRelated() != 3 &&
                        pn.getCustomer().getCustomerRelated() != 4 &&
                        pn.getCustomer().getCustomerRelated() != 5) {
                    throw new ABSWebServiceException("PAS030");
                }
                else if ((pn.getCustomer().getCustomerRelated() == 2 && pn.getCustomer().getDebtor().getID() != uniqueItem.getCustomer().getID()) ||
                        (pn.getCustomer().getCustomerRelated() == 3 && pn.getCustomer().getMasterAccount().getID() != uniqueItem.getCustomer().getID()) ||
                        (pn.getCustomer().getCustomerRelated() == 4 && pn.getCustomer().getCommonCustomer() != null && pn.getCustomer().getCommonCustomer().getID() != uniqueItem.getCustomer().getID()) ||
                        (pn.getCustomer().getCustomerRelated() == 5 && pn.getCustomer().getOtherCustomer() != null && pn.getCustomer().getOtherCustomer().getID() != uniqueItem.getCustomer().getID())) {
                    throw new ABSWebServiceException("PAS030");
                }
            }
        }

        //unique bundle not present
        if (uniqueItem.getUniqueBundle() != null) {
            // Items that belong to a bundle cannot be scanned on their own: PAS031.
            throw new ABSWebServiceException("PAS031");
        }

        //product check
        pdProduct.loadInfo(uniqueItem.getProduct());
        // A value of 0 or less disables the wash limit in all three checks below.
        int maxWashes = uniqueItem.getProduct().getMaxWashes();
        //max washes check
        long pnlID = -1;
        // Taken together, the three branches throw PAS032 whenever maxWashes is positive and
        // washesTotal is at least maxWashes. For example, with a limit of 50, a total of 50 fails
        // and 49 passes.
        if ((((getUseTreatmentCheck() == 0 && countWashesAt == 'O')||(countWashesAt == 'I' && outscanAllowHourInterval>0 && uniqueItem.getStay().getStayNr() == 20)) && (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1)))
            throw new ABSWebServiceException("PAS032");
        else if ((countWashesAt != 'O' && (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal())))
            throw new ABSWebServiceException("PAS032");
        else if ((maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1))
            throw new ABSWebServiceException("PAS032");

        //pn exists?
        if (uniqueItem.getFinishingMethod() != null)
            pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
        else
            pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID());

        // With no matching line, only notes of origin 1 may get a new one, and only if the
        // customer's product list has the product. This returns a warning, not an error.
        if (pnlID <= 0) {
            if (pn.getOrigin() != 1) {
                throw new ABSWebServiceException("PAS033");
            } else {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(),
                        uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), (uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1));
                if (plpc == null) throw new ABSWebServiceException("PAS036");

                errorCode = "PASW004";
                returnCode = "WARNING";
            }
        }

        // Zero is turned into -1, so the caller tests only for a positive line ID.
        return pnlID == 0 ? -1 : pnlID;
    }

    /**
     * validation on bundle level.
     * @param IDCode
     * @param pn
     * @return
     * @throws ServerArchipelException
     * @throws ABSWebServiceException
     */
    private long checksUniqueItemBundle(String IDCode, PackingNote pn) throws ServerArchipelException, ABSWebServiceException {

        // Looks up the bundle again by the process business unit and the code.
        UniqueBundle uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(pn.getProcessBU().getID(), IDCode);

        // A bundle with any outscan date has already left and fails with PAS029.
        if (uniqueBundle.getOutscanDate() != null) throw new ABSWebServiceException("PAS029");

        if(uniqueBundle.getCustomer() != null) {
            // The first clause alone fails whenever the customer IDs differ, so the relation
            // checks apply only when the IDs match. For example, when both customers are 5 and the
            // bundle's customer has relation type 2 with debtor 7, the check fails.
            if ((uniqueBundle.getCustomer().getID() != pn.getCustomer().getID()) ||
                    (uniqueBundle.getCustomer().getCustomerRelated() == 2 && uniqueBundle.getCustomer().getDebtor().getID() != pn.getCustomer().getID()) ||
                    (uniqueBundle.getCustomer().getCustomerRelated() == 3 && uniqueBundle.getCustomer().getMasterAccount().getID() != pn.getCustomer().getID()) ||
                    (uniqueBundle.getCustomer().getCustomerRelated() == 4 && uniqueBundle.getCustomer().getCommonCustomer() != null && uniqueBundle.getCustomer().getCommonCustomer().getID() != pn.getCustomer().getID()) ||
                    (uniqueBundle.getCustomer().getCustomerRelated() == 5 && uniqueBundle.getCustomer().getOtherCustomer() != null && uniqueBundle.getCustomer().getOtherCustomer().getID() != pn.getCustomer().getID())) {
                throw new ABSWebServiceException("PAS030");
            }
        }

        //pnl exist?
        long pnlID = -1;
        if (uniqueBundle.getFinishingMethod() != null)
            pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(), uniqueBundle.getFinishingMethod().getID());
        else
            pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID());

        // Same rule as for unique items: with no line, the note must have origin 1 and a product
        // list entry, and PASW004 is set.
        if (pnlID <= 0) {
            //no line yet: only allowed for packing notes with origin 1
            if (pn.getOrigin() != 1) {
                throw new ABSWebServiceException("PAS033");
            } else {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(),
                        uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(), (uniqueBundle.getFinishingMethod() != null ? uniqueBundle.getFinishingMethod().getID() : -1));
                if(plpc == null) throw new ABSWebServiceException("PAS036");
                errorCode = "PASW004";
                returnCode = "WARNING";
            }
        } else {
            //line exists, warn when the bundle exceeds the amount to be delivered
            PackingNoteLine pnl = new PackingNoteLine(pnlID);
            pdPackingNoteLine.loadInfo(pnl);

            // For example, amount 8 plus a quantity of 5 gives 13, which exceeds 12 to be
            // delivered and sets PASW005. The line is still used.
            if ((pnl.getAmount() + uniqueBundle.getQuantity()) > pnl.getToBeDeliveredAmount()) {
                errorCode = "PASW005";
                returnCode = "WARNING";
            }
        }

        return pnlID;
    }



    /**
     * check on the uniqueitemID range
     * @param IDCode
     * @param buID
     * @param packageType
     * @return
     * @throws ServerArchipelException
     */
    protected boolean checkConfiguration(String IDCode, long buID, int packageType) throws ServerArchipelException {
        boolean foundConfigMatch = false;

        SelectionCriteria sc = new SelectionCriteria();
        // Only configurations of this business unit and package type are fetched.
        sc.addCondition("businessUnit", 1, buID, 9);
        sc.addCondition("packageType", 1, packageType, 9);

        ArrayList<UniqueIdConfiguration> idCodeRanges = configurationService.getAllUniqueIdConfigurations(sc);
        //no configurations set, return false immediately
        if (idCodeRanges == null || idCodeRanges.size() < 1) return foundConfigMatch;
        //run through configurations and find a match
        for (Iterator it = idCodeRanges.iterator(); it.hasNext() && !foundConfigMatch; ) {
            UniqueIdConfiguration uiConf = (UniqueIdConfiguration)it.next();
            // The loop condition stops at the first configuration whose format matches the code.
            foundConfigMatch = foundConfigMatch || uiConf.doesMatchConfiguration(uiConf.getFormat(), IDCode);
        }
        return foundConfigMatch;
    }

    /**
     * Obtains outscanallowhourinterval from database
     * @return
     * @throws ServerArchipelException
     */
    protected int getOutscanAllowHourInterval() throws ServerArchipelException {
        try{
            // Reads the plant-level setting of the session's current business unit.
            return  AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTSCANALLOWHOURINTERVAL");
        }
        catch (Exception ex) {
                // If the handler does not rethrow, the method falls through and returns 0.
                ExceptionHandlerServer.handle(ex);
        }
        return 0;
    }

    /**
     * Obtains USETREATMENTCHECK from database
     * @return
     * @throws ServerArchipelException
     */
    protected int getUseTreatmentCheck() throws ServerArchipelException {
        try{
            // Read again on each call, from both processPackingAssistantPoolScan and
            // checksUniqueItem.
            return  AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK");
        }
        catch (Exception ex) {
            // If the handler does not rethrow, the method returns 0, which turns off the treatment
            // check branches.
            ExceptionHandlerServer.handle(ex);
        }
        return 0;
    }

    /**
     * Validates and retrieves the xml date and time
     * @param poolScanType
     * @return
     * @throws ABSWebServiceException
     */
    protected Timestamp retrieveAndValidateScanTimestamp(PackingAssistantPoolScanRequest poolScanType)throws ABSWebServiceException {
        // Without a timestamp in the request, the current time is used.
        Timestamp scanTimestamp = new Timestamp(System.currentTimeMillis());
        if (poolScanType.isSetScanTimestamp()) {
            int year = poolScanType.getScanTimestamp().getYear().intValue();
            int month = poolScanType.getScanTimestamp().getMonth().intValue();
            int day = poolScanType.getScanTimestamp().getDay().intValue();
            // Missing time parts default to 0, so a request with only a date gives midnight of
            // that day.
            int minutes = poolScanType.getScanTimestamp().getMinutes() != null ?
                    poolScanType.getScanTimestamp().getMinutes().intValue() : 0;
            int hour = poolScanType.getScanTimestamp().getHours() != null ?
                    poolScanType.getScanTimestamp().getHours().intValue() : 0;
            int seconds = poolScanType.getScanTimestamp().getSeconds() != null ?
                    poolScanType.getScanTimestamp().getSeconds().intValue() : 0;
            int miliseconds = poolScanType.getScanTimestamp().getMilliseconds() != null ?
                    poolScanType.getScanTimestamp().getMilliseconds().intValue() : 0;

            // The parts are validated before the Timestamp is built, so invalid values fail with a
            // web service exception.
            validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
            scanTimestamp = ABSUtil.getTimestamp(year, month, day, hour, minutes, seconds, miliseconds);
        }
        return scanTimestamp;
    }

    /**
     * Loads necessary information needed from the pool unique item for the scan
     * @param uiPool
     * @param uisi
     */

    public void loadUniqueItemScanInfoFromUIPool(UniqueItemPool uiPool, UniqueItemScanInfo uisi) throws Exception {

        uisi.setPoolItem(uiPool.getPoolItem() == 1);
        uisi.setId(uiPool.getID());
        uisi.setProductID(uiPool.getProduct().getID());
        uisi.setSizeID(uiPool.getSizeDefinition().getID());
        // -1 marks a missing finishing method or related customer; createPnl relies on this -1 to
        // use the product list.
        uisi.setFinishingMethodID(uiPool.getFinishingMethod() != null ? uiPool.getFinishingMethod().getID() : -1);
        uisi.setRelatedCustomerID(uiPool.getRelatedCustomer() != null ? uiPool.getRelatedCustomer().getID() : -1);
        // The plant comes from the pool item's business unit, not from the session.
        uisi.setPlantID(uiPool.getBusinessUnit().getPlant().getID());
    }

    /**
     * Builds an unsaved line for one scanned item; the caller saves it with create.
     */
    public PackingNoteLine createPnl(PackingNote packingNote, UniqueItemScanInfo uniqueitemScan) throws Exception {
        // ID 0 with database flag 'I' marks the line as new.
        PackingNoteLine pnLine = new PackingNoteLine(0);
        pnLine.setDbFlag('I');
        // Delivered and to-be-delivered both start at 1, for the single scanned item.
        pnLine.setDeliveredAmount(1);

        pnLine.setProduct(new Product(uniqueitemScan.getProductID()));
        pnLine.setSizeDefinition(new SizeDefinition(uniqueitemScan.getSizeID()));

        if(uniqueitemScan.getFinishingMethodID() != -1) pnLine.setFinishingMethod(new FinishingMethod(uniqueitemScan.getFinishingMethodID()));
        else {
            // Without a finishing method, the customer's product list entry for the delivery date
            // supplies one.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(), packingNote.getCustomer().getID(), uniqueitemScan.getProductID(), uniqueitemScan.getSizeID(), -1);
            pnLine.setFinishingMethod(new FinishingMethod(plpc.getFinishingMethod().getID()));
        }

        pnLine.setPackingNote(packingNote);
        // Origin 1 and packing sequence 1 match the origin 1 notes that may receive new lines.
        pnLine.setOrigin(1);
        pnLine.setToBeDeliveredAmount(1);
        pnLine.setSystemUserID(session.getSysUserProfile().getID());
        pnLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setPackingSequence(1);
        pnLine.setFreeOfChargeReason(packingNote.getFreeOfChargeReason());
        pnLine.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setCreationSystemUserId(session.getSysUserProfile().getID());
        return pnLine;
    }

    /**
     * Builds an unsaved line for a bundle and fills the same fields as createPnl.
     */
    public PackingNoteLine createPnlFromBundle(PackingNote packingNote, UniqueBundle uniqueBundle) throws Exception {
        PackingNoteLine pnLine = new PackingNoteLine(0);
        pnLine.setDbFlag('I');
        // Delivered starts at 0 because the caller adds the bundle quantity; for example, a bundle
        // of 10 gives 10.
        pnLine.setDeliveredAmount(0);

        pnLine.setProduct(new Product(uniqueBundle.getProduct().getID()));
        pnLine.setSizeDefinition(new SizeDefinition(uniqueBundle.getSizeDefinition().getID()));

        if(uniqueBundle.getFinishingMethod() != null) pnLine.setFinishingMethod(new FinishingMethod(uniqueBundle.getFinishingMethod().getID()));
        else {
            // The finishing method fallback uses the bundle's product and size on the note's
            // delivery date.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(), packingNote.getCustomer().getID(), uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(), -1);
            pnLine.setFinishingMethod(new FinishingMethod(plpc.getFinishingMethod().getID()));
        }
        pnLine.setPackingNote(packingNote);
        pnLine.setOrigin(1);
        pnLine.setToBeDeliveredAmount(1);
        pnLine.setSystemUserID(session.getSysUserProfile().getID());
        pnLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setPackingSequence(1);
        pnLine.setFreeOfChargeReason(packingNote.getFreeOfChargeReason());
        pnLine.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setCreationSystemUserId(session.getSysUserProfile().getID());

        return pnLine;
    }
}
