package obvatia.bl.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@SuppressWarnings("serial")
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses{

    @SuppressWarnings("resource")
	public void ragItemsInBatch(CallbackObject progress,
            SelectionCriteria sc, int settingLogDestination,
            long absLogProcessJobID, ArrayList stays) throws ServerArchipelException {
        
        boolean ragUnique               = false;
        boolean ragNonUnique            = false;
        boolean testRun                 = true;
        boolean ragNonPoolItems         = false;
        boolean ragPoolItems            = false;
        boolean ragStockItems           = false;
        int poolType                    = 0;
        long customerStockRelatedID     = -1;
        String stockRoomCode            = null;
        String stockRoomName            = null;
        String rowCode                  = null;
        String locationCode             = null;        
        long minCustomerNo              = -1;
        long maxCustomerNo              = -1;
        long minDepartmentNo            = -1;
        long maxDepartmentNo            = -1;
        long minWearerNo                = -1;
        long maxWearerNo                = -1;
        long minWearerEmpNo             = -1;
        long maxWearerEmpNo             = -1;
        String minProductCode           = null;
        String maxProductCode           = null;
        String minSizeCode              = null;
        String maxSizeCode              = null;
        String minQualityGradeCode      = null;
        String maxQualityGradeCode      = null;
        Date   minDate                  = null;
        Date   maxDate                  = null;
        ReasonCode adjustmentReason     = null;
        RagReason ragReason             = null;
        boolean allCustomers            = true;
        boolean allDepartments          = true;
        boolean allWearers              = true;
        boolean allWearerEmployments    = true;
        boolean allProducts             = true;
        boolean allSizes                = true;
        boolean allQualityGrades        = true;
        boolean allDates                = true;
        UniqueItem  uniqueItem          = null;
        NonUniqueItem nonUniqueItem     = null; 
        Customer previousCustomer       = null;
        Customer customer               = null;
        Wearer wearer                   = null;
        Wearer previousWearer           = null;
        long totalWearer                = 0;
        long totalCustomer              = 0;
        long totalNotRaggedWearer       = 0;
        long totalNotRaggedCustomer     = 0;
        Customer customerRelated        = null;
        Flag flag                       = null;
        Date flagStartDate_StartDate    = null;
        Date flagStartDate_EndDate      = null;
        boolean createWearerGarmBudgetTrans = false;
        boolean includeAssigned         = true;
        ArrayList assignedItems         = null;
        ArrayList returnedItems         = null;
        ArrayList notDeliveredItems     = null;
        ArrayList invalidStayItems      = null;
        boolean includeReturned         = false;
        
        // setting for checking if a customer is allowed to have his items ragged depending on the included stay(s)
        int settingRagInBatchStay = 0;
        // A failure to read the setting is passed to the handler and the method carries on with 0.
        // With 0, the stay's own isIncludedRagInBatch flag is never consulted.
        try {
            settingRagInBatchStay = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"RAGINBATCHSTAY");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        // setting for log the items with a reason not to be ragged during the batch
        int settingRagInBatchExtraLog = 0;
        // Only the value 1 turns on the extra log. That log adds "not ragged" counts and lists the
        // items that were skipped for being assigned, returned, not delivered or in an invalid
        // stay.
        try {
            settingRagInBatchExtraLog = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),"RAGINBATCHEXTRALOG");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
               
        //extract the testRun parameter
        SelectionCriteria.ConditionObject co = sc.getConditionForField("testRun");
        // testRun starts out true, so ragging is only definitive when the criteria carry an
        // explicit false.
        if(co != null)
            testRun = ((Boolean)co.value).booleanValue();
        
        //extract the adjustmentReason parameter
        co = sc.getConditionForField("adjustmentReason");
        if(co != null)
            adjustmentReason = (ReasonCode)co.value;
        
        //extract the ragReason parameter
        co = sc.getConditionForField("ragReason");
        if(co != null)
            ragReason = (RagReason)co.value;
        
        //extract the ragNonPoolItems parameter and remove it from the selection criteria
        co = sc.getConditionForField("ragNonPoolItems");
        // This flag is removed before sc is copied, so the item query never sees it as a column.
        // Each run adds its own marker condition to its copy instead.
        if(co != null) {
            ragNonPoolItems = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        
        //extract the ragStockItems parameter and remove it from the selection criteria
        co = sc.getConditionForField("ragStockItems");
        if(co != null) {
            ragStockItems = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        
        //extract the ragPoolItems parameter, poolType and customerRelated and remove ragPoolItems and customerRelated from the selection criteria
        co = sc.getConditionForField("ragPoolItems");
        // poolType and customerRelated are read only when ragPoolItems is present. poolType is
        // left in sc, but customerRelated is removed. The code uses 1, 2 and 3 for the three pool
        // kinds named in the log header.
        if(co != null) {
            ragPoolItems = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
            co = sc.getConditionForField("poolType");
            if(co != null) {
                poolType = ((Integer)co.value).intValue();
                co = sc.getConditionForField("customerRelated");
                if(co != null) {
                    customerRelated = (Customer)co.value;
                    sc.removeCondition(co);
                }
            }
        }
        
        // The stock location fields are read only for the stock run. They stay in sc, so the stock
        // query still filters on them.
        if(ragStockItems) {
            co = sc.getConditionForField("customerStockRelatedID");
            if(co != null)
                customerStockRelatedID = ((Long)co.value).longValue();
            
            co = sc.getConditionForField("stockRoomCode");
            if(co != null)
                stockRoomCode = (String)co.value;
            
            co = sc.getConditionForField("stockRoomName");
            if(co != null)
                stockRoomName = (String)co.value;
            
            co = sc.getConditionForField("rowCode");
            if(co != null)
                rowCode = (String)co.value;
            
            co = sc.getConditionForField("locationCode");
            if(co != null)
                locationCode = (String)co.value;
        }
        
        //extract the uniqueness parameter and remove it from selection criteria
        co = sc.getConditionForField("uniqueness");
        // 1 means unique only, 2 means non-unique only, and 3 means both. Any other value, or no
        // condition at all, leaves both flags false, and then the non-pool run fetches nothing.
        if(co != null) {
            int uniqueness = ((Integer)co.value).intValue();
            sc.removeCondition(co);
            if(uniqueness == 1 || uniqueness == 3)
                ragUnique = true;
            if(uniqueness == 2 || uniqueness == 3)
                ragNonUnique = true;
        }
        
        //get the parameters
        co = sc.getConditionForField("minCustomerNo");
        if(co != null)
            minCustomerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxCustomerNo");
        if(co != null)
            maxCustomerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minDepartmentNo");
        if(co != null)
            minDepartmentNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxDepartmentNo");
        if(co != null)
            maxDepartmentNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minWearerNo");
        if(co != null)
            minWearerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxWearerNo");
        if(co != null)
            maxWearerNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minWearerEmpNo");
        if(co != null)
            minWearerEmpNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("maxWearerEmpNo");
        if(co != null)
            maxWearerEmpNo = ((Long)co.value).longValue();
        
        co = sc.getConditionForField("minProductCode");
        if(co != null)
            minProductCode = (String)co.value;
        
        co = sc.getConditionForField("maxProductCode");
        if(co != null)
            maxProductCode = (String)co.value;
        
        co = sc.getConditionForField("minSizeCode");
        if(co != null)
            minSizeCode = (String)co.value;
        
        co = sc.getConditionForField("maxSizeCode");
        if(co != null)
            maxSizeCode = (String)co.value;
        
        co = sc.getConditionForField("minDate");
        if(co != null)
            minDate = (Date)co.value;
        
        co = sc.getConditionForField("maxDate");
        if(co != null)
            maxDate = (Date)co.value;
        
        co = sc.getConditionForField("minQualityGradeCode");
        if(co != null)
            minQualityGradeCode = (String)co.value;
        
        co = sc.getConditionForField("maxQualityGradeCode");
        if(co != null)
            maxQualityGradeCode = (String)co.value;
        
        co = sc.getConditionForField("flag");
        if(co != null)
            flag = (Flag)co.value;
        
        co = sc.getConditionForField("flagStartDate_StartDate");
        if(co != null)
            flagStartDate_StartDate = (Date)co.value;
        
        co = sc.getConditionForField("flagStartDate_EndDate");
        if(co != null)
            flagStartDate_EndDate = (Date)co.value;
        
        co = sc.getConditionForField("createWearerGarmBudgetTrans");
        if(co != null) {
            createWearerGarmBudgetTrans = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        
        co = sc.getConditionForField("includeAssigned");
        if(co != null) {
            includeAssigned = ((Boolean)co.value).booleanValue();
        }
        
        co = sc.getConditionForField("includeReturned");
        if(co != null) {
            includeReturned = ((Boolean)co.value).booleanValue();
        }
        
        // A range counts as "all" only when its minimum is missing. A maximum given without a
        // minimum still counts as "all" in the log header.
        if(minCustomerNo == -1)
            allCustomers = true;
        else
            allCustomers = false;
        
        if(minDepartmentNo == -1)
            allDepartments = true;
        else
            allDepartments = false;
        
        if(minWearerNo == -1)
            allWearers = true;
        else
            allWearers = false;
        
        if(minWearerEmpNo == -1)
            allWearerEmployments = true;
        else
            allWearerEmployments = false;
        
        if(minProductCode == null)
            allProducts = true;
        else
            allProducts = false;
        
        if(minSizeCode == null)
            allSizes = true;
        else
            allSizes = false;
        
        if(minDate == null)
            allDates = true;
        else
            allDates = false;
        
        if(minQualityGradeCode == null)
            allQualityGrades = true;
        else
            allQualityGrades = false;
        
        // The cancel handler reports nrRecords, but the loops below never change it, so a cancel
        // always reports 0.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ScheduledProcessLogFile logProcessing = null;
        int nrRecords = 0;
        String name = "RagInBatch";
        String msg = "";
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        
        try {
            proxyPL.startProcess();
            // The log file name carries a timestamp built from the pattern above, down to the
            // minute, for example "20240131_14h05".
            logProcessing = new ScheduledProcessLogFile(name, sdf.format(java.util.Calendar.getInstance().getTime()), "", -1, absLogProcessJobID, settingLogDestination);
            msg = ABSUtil.rightPad(res.getString("msgSPDateTime")+":", 15, ' ')+ new java.sql.Timestamp(System.currentTimeMillis());
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPUser")+":", 15, ' ')+getSession().getSysUserProfile().getName();
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPTypeRun")+":", 15, ' ')+(testRun ? res.getString("msgSPTest") : res.getString("msgSPDefinitive"));
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPRagFromCirc")+":", 25, ' ')+((ragNonPoolItems || ragPoolItems) ? "Y":"N");
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPRagStock")+":", 25, ' ')+(ragStockItems ? "Y":"N");
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgStockRoom")+":", 25, ' ')+stockRoomCode+" "+stockRoomName;
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgRowLocation")+":", 25, ' ')+rowCode+" / "+locationCode;
            showMessage(proxyPL, logProcessing, msg, false);
            String strC = "";
            if(ragPoolItems && customerRelated != null)
                strC = customerRelated.getNumber()+" "+customerRelated.getName();
            else
                if(allCustomers)
                    strC = res.getString("msgSPAll");
                else
                    strC = minCustomerNo+" - "+maxCustomerNo;
            msg = ABSUtil.rightPad(res.getString("msgSPCustomer")+":", 15, ' ')+ strC;
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPDepartment")+":", 15, ' ')+(allDepartments ? res.getString("msgSPAll") : minDepartmentNo+" - "+maxDepartmentNo);
            showMessage(proxyPL, logProcessing, msg, false);
            if(ragNonPoolItems) {
                msg = ABSUtil.rightPad(res.getString("msgSPWearer")+":", 15, ' ')+(allWearers ? res.getString("msgSPAll") : minWearerNo+" - "+maxWearerNo);
                showMessage(proxyPL, logProcessing, msg, false);
                msg = ABSUtil.rightPad(res.getString("msgSPWearerEmp")+":", 15, ' ')+(allWearerEmployments ? res.getString("msgSPAll") : minWearerEmpNo+" - "+maxWearerEmpNo);
                showMessage(proxyPL, logProcessing, msg, false);
            }
            msg = ABSUtil.rightPad(res.getString("msgSPProduct")+":", 15, ' ')+(allProducts ? res.getString("msgSPAll") : minProductCode+" - "+maxProductCode);
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgSPSize")+":", 15, ' ')+(allSizes ? res.getString("msgSPAll") : minSizeCode+" - "+maxSizeCode);
            showMessage(proxyPL, logProcessing, msg, false);
            msg = ABSUtil.rightPad(res.getString("msgQualityGrade")+":", 15, ' ')+(allQualityGrades ? res.getString("msgSPAll") : minQualityGradeCode+" - "+maxQualityGradeCode);
            showMessage(proxyPL, logProcessing, msg, false);
            msg = res.getString("msgSPEndContr")+": "+(allDates ? res.getString("msgSPAll") : ABSUtil.getDefaultDateFormat().format(minDate)+" - "+ABSUtil.getDefaultDateFormat().format(maxDate));
            showMessage(proxyPL, logProcessing, msg, false);
            // When a flag is given, both flag start dates are formatted, so both must be present
            // whenever a flag is set.
            msg = res.getString("msgSPForFlag")+": "+(flag == null ? res.getString("msgSPAll") : flag.getCode()+" "+(flag.getDescription(getSession().getCurrentLanguage()) != null ?
                    flag.getDescription(getSession().getCurrentLanguage()).getDescription() : "") +", "+res.getString("msgSPForFlagStartDate")+ABSUtil.getDefaultDateFormat().format(flagStartDate_StartDate)+" - "+ABSUtil.getDefaultDateFormat().format(flagStartDate_EndDate));
            showMessage(proxyPL, logProcessing, msg, false);
            if(ragNonPoolItems) {
                msg = res.getString("msgSPRagFromCirc")+" "+res.getString("msgSPRagNonPool");
                showMessage(proxyPL, logProcessing, msg, false);
                if(ragUnique && !ragNonUnique) {
                    msg = res.getString("lblRagFrom")+" "+res.getString("rbUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                }
                else if(!ragUnique && ragNonUnique) {
                    msg = res.getString("lblRagFrom")+" "+res.getString("rbNonUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                }
                else {
                    msg = res.getString("lblRagFrom")+" "+res.getString("rbUniqueAndNot");
                    showMessage(proxyPL, logProcessing, msg, false);
                }

                // The copy keeps the range conditions and adds a marker telling the item query to
                // return non-pool circulation items.
                SelectionCriteria scInCirculation = (SelectionCriteria)sc.makeCopy();
                scInCirculation.addCondition("ragNonPoolItems", 1, Boolean.TRUE, 9);

                java.util.ArrayList allUniqueItemsToRag = null;
                if(ragUnique) {
                    msg = res.getString("msgPleaseWaitUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                    allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);
                }

                java.util.ArrayList allNonUniqueItemsToRag = null;
                if(ragNonUnique) {
                    msg = res.getString("msgPleaseWaitNUnique");
                    showMessage(proxyPL, logProcessing, msg, false);
                    allNonUniqueItemsToRag = pdNonUniqueItem.getNonUniqueItemsToRag(scInCirculation);
                }

                //now we have all unique and non-unique items that are to be ragged
                //mix the two arrays
                msg = res.getString("msgStartPr");
                showMessage(proxyPL, logProcessing, msg, false);

                // Unique and non-unique results are merged into one list. The customer and wearer
                // break logic below expects items of one customer, and of one wearer within it, to
                // come one after another.
                java.util.ArrayList mixedItemsToRag = mixArrays(allUniqueItemsToRag, allNonUniqueItemsToRag);
                // Returning here skips the pool and stock runs too. The finally block still closes
                // the progress and the log.
                if(mixedItemsToRag == null)
                    return;

                //do the processing
                java.util.Iterator it = mixedItemsToRag.iterator();
                Product crtProduct = null;
                SizeDefinition crtSizeDefinition = null;
                WearerEmployment crtWEmp = null;
                Product previousProduct = null;
                PersistentObject po;

                while(it.hasNext()) {
                    po = (PersistentObject)it.next();

                    if(po instanceof UniqueItemNonPool) {
                        uniqueItem = (UniqueItemNonPool)po;
                        
                        // If a customer has any rag reason configured (ID -1 checks for any), then
                        // the chosen reason must be one of them. Otherwise the item is skipped,
                        // and the message is printed only once per run of consecutive items of
                        // that customer.
                        if(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer() != null) {
                            if(pdCustomerRagReason.isCustomerRagReasonForCustomer(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(), -1) &&
                               !pdCustomerRagReason.isCustomerRagReasonForCustomer(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(), ragReason.getID())) {
                                if(!((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().equals(previousCustomer)) {
                                    msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber()+".";
                                    showMessage(proxyPL, logProcessing, msg, false);
                                }
                                // Setting previousCustomer here means the customer-change block
                                // below is not entered for the next accepted item of the same
                                // customer. Its header is then not printed, and its totals are not
                                // reset.
                                previousCustomer = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer();
                                continue;
                            }
                        }

                        // Full item data is loaded only for items that passed the rag reason
                        // check. The fixed info is rebuilt from the item ID so that its reason
                        // code and end date are current.
                        pdUniqueItem.loadInfo(uniqueItem);
                        pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
                        pdProduct.loadInfo(uniqueItem.getProduct());
                        pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
                        pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueItem);
                        pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                        pdStatus.loadInfo(uniqueItem.getStatus());
                        if(uniqueItem.getPrevStatus() != null)
                            pdStatus.loadInfo(uniqueItem.getPrevStatus());
                        pdStay.loadInfo(uniqueItem.getStay());
                        if(uniqueItem.getPrevStay() != null)
                            pdStay.loadInfo(uniqueItem.getPrevStay());
                        UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                        pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

                        nonUniqueItem = null;
                        crtProduct = uniqueItem.getProduct();
                        crtSizeDefinition = uniqueItem.getSizeDefinition();
                        crtWEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
                        customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
                    }
                    else {
                        uniqueItem = null;
                        nonUniqueItem = (NonUniqueItem)po;

                        crtProduct = nonUniqueItem.getWearerInventory().getProduct();
                        crtSizeDefinition = nonUniqueItem.getWearerInventory().getSizeDefinition();
                        crtWEmp = nonUniqueItem.getWearerInventory().getWearerEmployment();
                        customer = nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer();
                        if(customer != null) {
                            if(pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) &&
                                   !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID())) {
                                if(!customer.equals(previousCustomer)) {
                                    msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
                                    showMessage(proxyPL, logProcessing, msg, false);
                                }
                                previousCustomer = customer;
                                continue;
                            }
                        }
                    }

                    wearer = crtWEmp.getWearer();

                    // changed customer
                    if(previousCustomer == null || (customer != null && !customer.equals(previousCustomer))) {

                        // print total for the previous wearer
                        if(previousWearer != null) {
                            // These are the previous wearer's totals, printed before the customer
                            // totals. previousWearer is cleared afterwards, so the wearer-change
                            // block below does not print them a second time.
                            msg = "    "+res.getString("msgSPTotalWearer")+" "+previousWearer.getWearerNumber()+" "+res.getString("msgSPRagged")+": "+totalWearer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedWearer;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        // print total for the previous customer
                        if(previousCustomer != null) {
                            if(settingRagInBatchExtraLog == 1) {
                                // print assigned, returned, not delivered and invalid stay items
                                printAssignedItems(assignedItems, proxyPL, logProcessing);
                                // Skipped items are counted into the customer's not-ragged total
                                // only here, from the collected lists. The per-wearer counters are
                                // incremented directly.
                                if(assignedItems != null) totalNotRaggedCustomer += assignedItems.size();
                                assignedItems = null;

                                printReturnedItems(returnedItems, proxyPL, logProcessing);
                                if(returnedItems != null) totalNotRaggedCustomer += returnedItems.size();
                                returnedItems = null;

                                printNotDeliveredItems(notDeliveredItems, proxyPL, logProcessing);
                                if(notDeliveredItems != null) totalNotRaggedCustomer += notDeliveredItems.size();
                                notDeliveredItems = null;

                                printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, true);
                                if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                                invalidStayItems = null;
                            }

                            msg = res.getString("msgSPTotalCustomer")+" "+previousCustomer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        msg = res.getString("msgSPCustomer")+": "+customer.getNumber()+" "+customer.getName();
                        showMessage(proxyPL, logProcessing, msg, false);
                        previousCustomer = customer;
                        previousWearer = null;
                        previousProduct = null;
                        totalWearer = 0;
                        totalNotRaggedWearer = 0;
                        totalCustomer = 0;
                        totalNotRaggedCustomer = 0;
                    }

                    // changed wearer
                    if(previousWearer == null || !wearer.equals(previousWearer)) {
                        previousProduct = null;
                        if(previousWearer != null) {
                            msg = "  "+res.getString("msgSPTotalWearer")+" "+previousWearer.getWearerNumber()+" "+res.getString("msgSPRagged")+": "+totalWearer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedWearer;
                            showMessage(proxyPL, logProcessing, msg, false);
                            totalWearer = 0;
                            totalNotRaggedWearer = 0;
                        }

                        msg = "  "+res.getString("msgSPWearer")+": "+wearer.getWearerNumber()+" "+wearer.getFullName();
                        showMessage(proxyPL, logProcessing, msg, false);
                        previousWearer = wearer;
                    }

                    // In a definitive run, work is committed each time the product changes within
                    // one wearer or customer, which keeps transactions bounded. The last batch is
                    // committed after the loop.
                    if(!testRun && previousProduct != null && !previousProduct.equals(crtProduct))
                        Transaction.commit();

                    String productDesc = "";
                    if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null)
                        productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();

                    // exclude assigned items unless includeAssigned is checked
                    boolean assigned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        assigned = !includeAssigned && uniqueItem.getStatus().equals(getStatus("30"));

                    // exclude returned items unless includeReturned is checked
                    boolean returned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        returned = !includeReturned && uniqueItem.getStatus().equals(getStatus("70"));

                    // exclude not delivered items
                    boolean notDelivered = uniqueItem != null ? uniqueItem.isNotDelivered() : false;

                    // always exclude items whose stay elements are not selected
                    boolean invalidStay = false;
                    // An explicit stays list always takes precedence. Only when no list is passed
                    // and the setting is 1 does the stay's own isIncludedRagInBatch flag decide.
                    // An item with no stay is never excluded here.
                    if(uniqueItem != null && uniqueItem.getStay() != null)
                    	invalidStay = (stays != null && !stays.contains(uniqueItem.getStay())) ||
                    				  (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch());

                    // Non-unique items are always listed and counted as ragged, with a blank ID
                    // column. Every exclusion check above applies only to unique items.
                    if(uniqueItem == null || !(uniqueItem instanceof UniqueItemNonPool) || (assigned || returned || notDelivered || invalidStay)) {
                        if(uniqueItem == null || !(uniqueItem instanceof UniqueItemNonPool)) {
                            msg = "    "+ABSUtil.rightPad(" ", 20, ' ')+" "+ABSUtil.rightPad(crtProduct.getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(crtSizeDefinition.getCode(), 8, ' ');
                            showMessage(proxyPL, logProcessing, msg, false);
                            totalWearer++;
                            totalCustomer++;
                        }
                        else {
                            // An item can be both assigned and returned only if both status checks
                            // match. In that case it is counted twice toward the wearer's
                            // not-ragged total.
                            if(assigned || returned) {
                                if(assigned) {
                                    if(assignedItems == null) assignedItems = new ArrayList();
                                    assignedItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }

                                if(returned) {
                                    if(returnedItems == null) returnedItems = new ArrayList();
                                    returnedItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }
                            }
                            else {
                                if(notDelivered) {
                                    if(notDeliveredItems == null) notDeliveredItems = new ArrayList();
                                    notDeliveredItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }
                                else // only an invalid stay is left here
                                {
                                    if(invalidStayItems == null) invalidStayItems = new ArrayList();
                                    invalidStayItems.add(uniqueItem);
                                    totalNotRaggedWearer++;
                                }
                            }
                        }
                    }
                    else {
                        // Only unique non-pool items show their full-rent end date, and that date
                        // is taken from the fixed info loaded above.
                        msg = "    "+ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(crtProduct.getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(crtSizeDefinition.getCode(), 8, ' ')+" "+ABSUtil.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent());
                        showMessage(proxyPL, logProcessing, msg, false);
                        totalWearer++;
                        totalCustomer++;
                    }

                    if(!testRun) {
                    
                        if(uniqueItem instanceof UniqueItemNonPool) {

                            if(!(assigned || returned || notDelivered || invalidStay)) {
                                // The residual value is computed as of today, using the item's old
                                // reason code. Only after that is the reason replaced by
                                // adjustmentReason. The returned list holds the norm lifetime,
                                // then the percentage, then the product list entry.
                                ArrayList normValueAndResValue = determineResidualValue(uniqueItem, uniqueItem.getUniqueItemFixedInfo().getReasonCode(), new java.sql.Date(System.currentTimeMillis()));
                                int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                                double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
                                ProductListPerCustomer plpc = (ProductListPerCustomer)normValueAndResValue.get(2);

                                uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                                ragUniqueItem(false, true, uniqueItem, uniqueItem.getSizeDefinition(), calculatedPercentage, calculatedPercentage, normLifeTime, ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null, null, -1, createWearerGarmBudgetTrans, plpc, -1, 3);
                            }
                        }
                        else {
                            // A missing finishing method or reason code is passed on as -1.
                            long finID = -1;
                            if(nonUniqueItem.getWearerInventory().getFinishingMethod() != null)
                                finID = nonUniqueItem.getWearerInventory().getFinishingMethod().getID();

                            long reasonID = -1;
                            if(nonUniqueItem.getReasonCode() != null)
                                reasonID = nonUniqueItem.getReasonCode().getID();

                            ArrayList normValueAndResValue = determineResidualValue(customer.getID(), nonUniqueItem.getWearerInventory().getProduct().getID(), nonUniqueItem.getWearerInventory().getSizeDefinition().getID(), finID, reasonID, nonUniqueItem.getIssueDate(), new java.sql.Date(System.currentTimeMillis()));
                            int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                            double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();

                            ArrayList nonUniqueItems = new java.util.ArrayList();
                            nonUniqueItems.add(nonUniqueItem);
                            ragNonUniqueItem(nonUniqueItems, crtProduct.getID(), crtSizeDefinition.getID(), customer.getID(), customer.getDefaultBU().getID(), crtWEmp.getID(), crtWEmp.getDistributionPoint().getID(), calculatedPercentage, calculatedPercentage, adjustmentReason, ragReason, false, normLifeTime, true, createWearerGarmBudgetTrans, -1);
                        }
                        
                    }
                }

                // This final commit covers the items processed after the last product change.
                if(!testRun)
                    Transaction.commit();

                // print total for the last wearer
                if(wearer != null) {
                    msg = " "+res.getString("msgSPTotalWearer")+" "+wearer.getWearerNumber()+" "+res.getString("msgSPRagged")+": "+totalWearer;
                    if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedWearer;
                    showMessage(proxyPL, logProcessing, msg, false);
                }

                // print total for the last customer
                if(customer != null) {
                    // The customer's not-ragged total is reset here and then rebuilt from the
                    // lists that are still open. Wearer-level increments are not carried into it.
                    totalNotRaggedCustomer = 0;
                    if(settingRagInBatchExtraLog == 1) {
                        printAssignedItems(assignedItems, proxyPL, logProcessing);
                        if(assignedItems != null) totalNotRaggedCustomer += assignedItems.size();
                        assignedItems = null;

                        printReturnedItems(returnedItems, proxyPL, logProcessing);
                        if(returnedItems != null) totalNotRaggedCustomer += returnedItems.size();
                        returnedItems = null;

                        printNotDeliveredItems(notDeliveredItems, proxyPL, logProcessing);
                        if(notDeliveredItems != null) totalNotRaggedCustomer += notDeliveredItems.size();
                        notDeliveredItems = null;

                        printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, true);
                        if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                        invalidStayItems = null;
                    }

                    msg = res.getString("msgSPTotalCustomer")+" "+customer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                    if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                    showMessage(proxyPL, logProcessing, msg, false);
                }
            }

            if(ragPoolItems) {
                // Any poolType other than 1 or 2 gets the third label. Only unique items are
                // ragged from pools.
                msg = res.getString("msgSPRagFromCirc")+" "+res.getString(poolType == 1 ? "msgSPRagGenPool" : poolType == 2 ? "msgSPRagCRPool" : "msgSPRagAtCustPool");
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("lblRagFrom")+" "+res.getString("rbUnique");
                showMessage(proxyPL, logProcessing, msg, false);

                SelectionCriteria scInCirculation = (SelectionCriteria)sc.makeCopy();
                scInCirculation.addCondition("ragPoolItems", 1, Boolean.TRUE, 9);

                msg = res.getString("msgPleaseWaitUnique");
                showMessage(proxyPL, logProcessing, msg, false);
                // Unlike the non-pool run, the pool run fetches only unique items.
                ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);
                msg = res.getString("msgStartPr");
                showMessage(proxyPL, logProcessing, msg, false);

                if(allUniqueItemsToRag == null)
                    return;

                //do the processing
                java.util.Iterator it = allUniqueItemsToRag.iterator();
                Product crtProduct = null;
                SizeDefinition crtSizeDefinition = null;
                Product previousProduct = null;
                PersistentObject po;
                // The distribution point is saved before loadInfo and restored afterwards, because
                // reloading the item or its link could replace it.
                DistributionPoint savedDip;
                long                totalQty        = 0;

                while(it.hasNext()) {
                    po = (PersistentObject)it.next();

                    uniqueItem = (UniqueItemPool)po;
                    savedDip = ((UniqueItemPool)uniqueItem).getDistributionPoint();

                    // For pool type 3, the customer comes from the item's distribution point when
                    // it has one, and otherwise from the related customer. For type 1, customer is
                    // not set here and keeps whatever value the previous run left in it.
                    if(poolType == 3 && ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
                        customer = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
                    }
                    else if(poolType == 2 || poolType == 3) {
                        customer = ((UniqueItemPool)uniqueItem).getRelatedCustomer();
                    }

                    // For pool type 1 there is no customer check and no per-customer grouping. Its
                    // only result line is the overall total, totalQty.
                    if(poolType != 1)
                        if(pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) &&
                           !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID())) {
                            if(poolType != 1 && !customer.equals(previousCustomer)) {
                                msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
                                showMessage(proxyPL, logProcessing, msg, false);
                            }
                            previousCustomer = customer;
                            continue;
                        }

                    pdUniqueItem.loadInfo(uniqueItem);
                    pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
                    if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null)
                        pdDistributionPoint.loadRelatedInfoLink(((UniqueItemPool)uniqueItem).getLastDistributionPointLink());
                    ((UniqueItemPool)uniqueItem).setDistributionPoint(savedDip);
                    pdProduct.loadInfo(uniqueItem.getProduct());
                    pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
                    UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                    uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                    pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

                    crtProduct = uniqueItem.getProduct();
                    crtSizeDefinition = uniqueItem.getSizeDefinition();

                    // Because customer grouping is skipped for pool type 1, the not-ragged lists
                    // collected under it are never printed.
                    if(poolType != 1 && (previousCustomer == null || !customer.equals(previousCustomer))) {
                        // print total for the previous customer
                        if(previousCustomer != null) {
                            if(settingRagInBatchExtraLog == 1) {
                                // print invalid stay items
                                printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
                                if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                                invalidStayItems = null;
                            }
                            msg = res.getString("msgSPTotalCustomer")+" "+previousCustomer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                            if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        msg = res.getString("msgSPCustomer")+": "+customer.getNumber()+" "+customer.getName();
                        showMessage(proxyPL, logProcessing, msg, false);
                        previousCustomer = customer;
                        previousProduct = null;
                        totalCustomer = 0;
                        totalNotRaggedCustomer = 0;
                    }

                    if(!testRun && previousProduct != null && !previousProduct.equals(crtProduct))
                        Transaction.commit();

                    String productDesc = "";
                    if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null)
                        productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();

                    // exclude assigned items unless includeAssigned is checked
                    boolean assigned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        assigned = !includeAssigned && uniqueItem.getStatus().equals(getStatus("30"));

                    // exclude returned items unless includeReturned is checked
                    boolean returned = false;
                    if(uniqueItem != null && uniqueItem.getStatus() != null)
                        returned = !includeReturned && uniqueItem.getStatus().equals(getStatus("70"));

                    // exclude not delivered items
                    boolean notDelivered = uniqueItem != null ? uniqueItem.isNotDelivered() : false;

                    // always exclude items whose stay elements are not selected
                    boolean invalidStay = false;
                    if(uniqueItem != null && uniqueItem.getStay() != null)
                    	invalidStay = (stays != null && !stays.contains(uniqueItem.getStay())) ||
                    				  (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch());

                    // Skipped pool items are collected in lists but are not added to any
                    // not-ragged counter here. Only the invalid stay list is added, when it is
                    // printed.
                    if(assigned || returned) {
                        if(assigned) {
                            if(assignedItems == null) assignedItems = new ArrayList();
                            assignedItems.add(uniqueItem);
                        }

                        if(returned) {
                            if(returnedItems == null) returnedItems = new ArrayList();
                            returnedItems.add(uniqueItem);
                        }
                    }
                    else if(notDelivered) {
                        if(notDeliveredItems == null) notDeliveredItems = new ArrayList();
                        notDeliveredItems.add(uniqueItem);
                    }
                    else if(invalidStay) {
                        if(invalidStayItems == null) invalidStayItems = new ArrayList();
                        invalidStayItems.add(uniqueItem);
                    }
                    else {
                        msg = "    "+ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(crtProduct.getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(crtSizeDefinition.getCode(), 8, ' ');
                        showMessage(proxyPL, logProcessing, msg, false);
                        totalCustomer++;
                        totalQty++;
                    }

                    if(!testRun && !(assigned || returned || notDelivered || invalidStay)) {
                        // Pool items use the overload that takes only the item and today's date.
                        // No wearer garment budget transaction is ever requested for them.
                        ArrayList normValueAndResValue = determineResidualValue(uniqueItem, new java.sql.Date(System.currentTimeMillis()));
                        int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                        double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
                        ProductListPerCustomer plpc = (ProductListPerCustomer)normValueAndResValue.get(2);

                        uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                        ragUniqueItem(false, true, uniqueItem, uniqueItem.getSizeDefinition(), calculatedPercentage, calculatedPercentage, normLifeTime, ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null, null, -1, false, plpc, -1, 3);
                    }
                }

                if(!testRun)
                    Transaction.commit();

                // print total for the last customer
                if(poolType != 1 && customer != null) {
                    // In this final block, only the invalid stay items feed the not-ragged total.
                    // The assigned, returned and not delivered items are printed but not counted.
                    totalNotRaggedCustomer = 0;
                    if(settingRagInBatchExtraLog == 1) {
                        printAssignedItems(assignedItems, proxyPL, logProcessing);
                        assignedItems = null;

                        printReturnedItems(returnedItems, proxyPL, logProcessing);
                        returnedItems = null;

                        // This list is printed inline rather than through a helper, and every
                        // entry in it must be a UniqueItemPool.
                        if(notDeliveredItems != null) {
                            msg = "    "+res.getString("msgNotRaggedNotDelivered");
                            showMessage(proxyPL, logProcessing, msg, false);
                            msg = "    "+ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ')+" "+ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ')+" "+ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ')+" "+ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ')+" "+ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
                            showMessage(proxyPL, logProcessing, msg, false);
                            Iterator it1 = notDeliveredItems.iterator();
                            while(it1.hasNext()) {
                                UniqueItemPool ui = (UniqueItemPool)it1.next();
                                String productDesc = "";
                                if(ui.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
                                    productDesc = ui.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
                                msg = "    "+ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ')+" "+ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
                                showMessage(proxyPL, logProcessing, msg, false);
                            }
                        }

                        if(settingRagInBatchExtraLog == 1) {
                            printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
                            if(invalidStayItems != null) totalNotRaggedCustomer += invalidStayItems.size();
                            invalidStayItems = null;
                        }
                    }

                    msg = res.getString("msgSPTotalCustomer")+" "+customer.getNumber()+" "+res.getString("msgSPRagged")+": "+totalCustomer;
                    if(settingRagInBatchExtraLog == 1) msg += " "+res.getString("msgSPNotRagged")+": "+totalNotRaggedCustomer;
                    showMessage(proxyPL, logProcessing, msg, false);
                }

                if(poolType == 1) {
                    msg = res.getString("msgSPTotalRagStoc")+": "+totalQty;
                    showMessage(proxyPL, logProcessing, msg, false);
                }
            }
            
            msg = "";
            showMessage(proxyPL, logProcessing, msg, false);
            
            //process stock items
            if(ragStockItems) {
                msg = res.getString("msgSPRagStock");
                showMessage(proxyPL, logProcessing, msg, false);

                SelectionCriteria scStock = (SelectionCriteria)sc.makeCopy();
                scStock.addCondition("ragStockItems", 1, Boolean.valueOf(true), 9);
                ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scStock);
                // The query result is iterated directly, so it must not be null.
                java.util.Iterator it = allUniqueItemsToRag.iterator();

                long totalragStock = 0;
                long prevCustID = -1;
                while(it.hasNext()) {
                    uniqueItem = (UniqueItem)it.next();

                    // The rag reason check uses customerStockRelatedID taken from the criteria,
                    // not the item's own customer, and it applies only to items that have a
                    // related customer. ID -1 checks whether the customer has any rag reasons at
                    // all.
                    if(uniqueItem.getRelatedCustomer() != null &&
                        pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, -1) &&
                        !pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, ragReason.getID())) {

                        // The message is repeated only when the related customer ID changes
                        // between consecutive skipped items.
                        if(prevCustID != uniqueItem.getRelatedCustomer().getID()) {
                            msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+uniqueItem.getRelatedCustomer().getNumber()+".";
                            showMessage(proxyPL, logProcessing, msg, false);
                        }

                        prevCustID = uniqueItem.getRelatedCustomer().getID();
                        continue;
                    }

                    pdUniqueItem.loadInfo(uniqueItem);
                    pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
                    pdProduct.loadInfo(uniqueItem.getProduct());
                    pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());

                    String productDesc = "";
                    if(uniqueItem.getProduct().getDescription(getSession().getCurrentLanguage()) != null)
                        productDesc = uniqueItem.getProduct().getDescription(getSession().getCurrentLanguage()).getDescription();
                    
                    // always exclude items whose stay elements are not selected
                    boolean invalidStay = false;
                    if(uniqueItem != null && uniqueItem.getStay() != null)
                    	invalidStay = (stays != null && !stays.contains(uniqueItem.getStay())) ||
                    				  (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch());

                    // Invalid stay items from this run are collected, but no code after this point
                    // prints them.
                    if(invalidStay) {
                        if(invalidStayItems == null) invalidStayItems = new ArrayList();
                        invalidStayItems.add(uniqueItem);
                    }
                    else {
                        msg = ABSUtil.rightPad(uniqueItem.getPrimaryID(), 20, ' ')+" "+ABSUtil.rightPad(uniqueItem.getProduct().getCode(), 8, ' ')+" "+ABSUtil.rightPad(productDesc, 30, ' ')+" "+ABSUtil.rightPad(uniqueItem.getSizeDefinition().getCode(), 8, ' ');
                        showMessage(proxyPL, logProcessing, msg, false);
                    }
                    
                    // In a definitive run, each stock item is committed on its own, right after it
                    // is ragged.
                    if(!testRun && !invalidStay) {
                        UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                        uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                        pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

                        uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);

                        if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
                            pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());

                        // All earlier modifications of the item are loaded before ragging from
                        // stock.
                        uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));

                        ragUniqueItemFromStock(true, uniqueItem, ragReason, !uniqueItem.isStockWithStandardSize(), false, null);
                        Transaction.commit();
                    }
                    
                    // This counts every stock item that passes the reason check, including items
                    // excluded for an invalid stay and items in a test run.
                    totalragStock++;
                }
                msg = res.getString("msgSPTotalRagStoc")+" "+totalragStock;
                showMessage(proxyPL, logProcessing, msg, false);
                
            }
        }
        catch (ProcessCancelledException pce) {
            // Cancelling ends the run and skips any remaining runs. Work already committed stays
            // committed.
            proxyPL.setCancelledMessage(new StringBuilder().append(nrRecords).append(" ").append(res.getString("proxyPL_CancelledMessage100")).toString());
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Progress and the log file are closed on every path, including early returns and
            // caught exceptions. A failure while closing the log is reported to the handler and
            // does not propagate.
            proxyPL.endProcess(getSession());
            try {
                if(logProcessing != null)
                    logProcessing.end();
            }
            catch(Exception x) {
                ExceptionHandlerServer.handle(x);
            }
        }
    }

}
