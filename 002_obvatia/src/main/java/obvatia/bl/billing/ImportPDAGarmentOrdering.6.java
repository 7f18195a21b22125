package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerationResult;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the per-run fields below (dates, debug
 * level, selection) are not shared between imports.
 */
@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject {

    private ContractService contractService;

    private GarmentService garmentService;
    private IPDWearer pdWearer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDWorkOrder pdWorkOrder;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDOrderPriority pdOrderPriority;

    private boolean settingSwingSuitDelivery;
    private int  debugLevel;

    /**
     * Compared against inventory end dates for Add Product (code 3), so it has to be set before
     * createWearerInv handles that code.
     */
    Date currentDate = null ;
    /**
     * Used as the start date of new inventory lines and prices, and as the inactive date of a quit
     * wearer.
     */
    Date dateForUpdate = null;
    /**
     * When 1, the inventory lines just created are handed to the work order generator; any other
     * value passes null.
     */
    private int wearerInventorySelection;


    /**
     * Check if product, size definition, finishing meth are still valid
     * @param pID product ID
     * @param sID size definition ID
     * @param fID finishing method ID
     * @param tID emblem template ID
     * @return true if everything is valid
     */
    public boolean existsProdSize(ProxyCallbackProgressListener proxyPL, long pID, long sID, long fID, long tID, Customer cust){

        String msgError = "Error";

        // getIDByCode looks the ID up in its own column, so a result different from pID means the
        // row is gone.
        if(pID>0){
           try{
               msgError = "Product " + pID + " does not exist any longer!";
               long prodID = HelperService.getIDByCode("PRODUCT","PRODUCT_ID","PRODUCT_ID",pID);
               if(prodID != pID){
                    if(proxyPL!=null) proxyPL.setErrorMessage(msgError);
                    writeInLog(msgError, 3);
                    return false;
               }
           }catch(Exception ex){
               writeLogs(msgError, proxyPL, ex);
               return false;                     
           }
        }

        if(sID>0){
           try{
               msgError = "Size " + sID + " does not exist any longer!";
               long sizeID = HelperService.getIDByCode("SIZEDEFINITION","SIZEDEFINITION_ID","SIZEDEFINITION_ID",sID);
               if(sizeID != sID){
                    writeLogs(msgError, proxyPL);
                    return false;
               }
           }catch(Exception ex){
               writeLogs(msgError, proxyPL, ex);
               return false;
           }
        }


        if(fID>0){
           try{
               msgError = "Fin method " + fID + " does not exist any longer!";
               long finID = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID","FINISHINGMETHOD_ID",fID);
               if(finID != fID){
                    writeLogs(msgError, proxyPL);
                    return false;
               }
           }catch(Exception ex){
               // Unlike the product and size checks, this error goes to the log only, not to
               // proxyPL.
               writeLogs(msgError, 3, ex);
               return false;
           }
        }

        if(tID>0){
           try{
               msgError = "Emblem template " + tID + " does not exist any longer for customer "+ cust.getNumber();
               // The return value is ignored here; only a thrown exception marks the template as
               // missing.
               HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID","CUSTOMER_ID",tID);
           }catch(Exception ex){
               writeLogs(msgError, 3, ex);
               return false;
           }
        }

        return true;
    }


    /**
     * Logs one line per product of the transaction and returns false at the first product whose
     * product or size code cannot be resolved. Code 1 transactions log nothing and always return
     * true.
     */
    public boolean getTransInvDetail(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Wearer w){
        ArrayList invList = invTrans.getInventories();
        Iterator itProds = invList.iterator();

        String msg = "";
        InvProdXML prodXML;
        while (itProds.hasNext()) {
            prodXML = (InvProdXML) itProds.next();

            // transactions with code 1 are not reported per product
            if(invTrans.getCode() == 1 ) continue;

            // msg is set before each lookup so the catch block reports the step that failed.
            msg = "Product does not exists";
            try {
                String prodCode = getCodeValue("PRODUCT","PRODUCT_ID", prodXML.getPID());
                msg = "Size definition "+" does not exists";
                String sizeCode = getCodeValue("SIZEDEFINITION","SIZEDEFINITION_ID", prodXML.getSID());
                
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()) + "for wearer "+w.getWearerNumber()+" product "+prodCode
                                    +" size " + sizeCode);
                if (debugLevel > 1)  writeMsgInLog(getTransactionCode(invTrans.getCode()) + "for wearer "+w.getWearerNumber()+" product "
                                    +prodCode+" size " + sizeCode);
            } catch (Exception e) {
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
                writeInLog(getTransactionCode(invTrans.getCode()), 3);
                writeLogs(msg, 3, e);
                return false;
            }
        }

        return true;
    }

    /**
     * Creates wearer inventories per wearer based on given inventory transaction
     * @param invTrans Wearer inventory transaction
     * @return true if wearer inv. insert successful otherwise false
     */
    public boolean createWearerInv(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, WearerEmployment we, Date routeDate){
        ArrayList invList = invTrans.getInventories();
        ArrayList wearerInventories = new ArrayList();
        WearerInventory updateWearerInventory = null;
        boolean wiFound = false;
        Iterator itProds = invList.iterator();

        InvProdXML prodXML;
        while (itProds.hasNext()) {
            // Reset for each product, so a match found for an earlier product does not carry over.
            updateWearerInventory = null;
            wiFound = false;
            prodXML = (InvProdXML) itProds.next();

            // for transaction code 1 check that product, size, finishing method and template still exist
            if(invTrans.getCode() == 1 )
                if(!existsProdSize(proxyPL, prodXML.getPID(), prodXML.getSID(),prodXML.getFID(),prodXML.getTID(),cust)){
                    return false;
                }

            // for other codes check the product size combination of the wearer
            // for operation Add Product look up the existing inventory lines of the wearer
            if(invTrans.getCode()!=1)
            if(invTrans.getCode() != 3 &&
                !checkIfProdSizeExistsPerWearer(proxyPL,invTrans.getWearerID(),prodXML.getPID(), prodXML.getSID(), 
                    prodXML.getFID(), prodXML.getTID(),we,cust)){
                // Code 3 never reaches this point, so only codes above 3 abort on a missing
                // combination. Code 2 goes on.
                if(invTrans.getCode() >=3  ){
                    return false;
                }
            }else{
                if(invTrans.getCode() == 3 ){
                    ArrayList listWI =  getProductSizePerWearer(proxyPL,invTrans.getWearerID(),prodXML.getPID(), prodXML.getSID(),
                            prodXML.getFID(),prodXML.getTID(), we,cust);

                    try {
                        // When matches exist, wiFound makes the new line reuse an existing row
                        // instead of creating one. If no match qualifies as updateWearerInventory,
                        // nothing is written for this product, but wi is still added to the list.
                        if(listWI != null && listWI.size()!=0){
                            wiFound = true;
                            for (Iterator it = listWI.iterator();it.hasNext();) {
                                WearerInventory wi = (WearerInventory) it.next();

                                // ended inventory line without garments in circulation is deleted
                                if(wi.getDateInActive().compareTo(currentDate) <= 0){
                                    if(wi.getCircInventory() ==0){
                                        pdWearerInventory.deleteWearerInventory(wi.getID());
                                        wiFound = false;
                                    }else{
                                        // A row becomes the update candidate only if its end date
                                        // is not past the ABS max date and no work order line
                                        // refers to it. When several rows qualify, the last one
                                        // wins.
                                        if(wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate())<=0 &&
                                        !pdWorkOrder.existsWorkOrderLine(wi))
                                            updateWearerInventory = wi;                                                                               
                                    }
                                    continue;
                                }

                                if(wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate())<=0 &&
                                  !pdWorkOrder.existsWorkOrderLine(wi))
                                    updateWearerInventory = wi;
                            }
                        }
                     } catch (Exception ex) {
                         // Errors here are only logged. The product goes on with wiFound and
                         // updateWearerInventory as far as they were set.
                         ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                     }
                }
            }

            WearerInventory wi = new WearerInventory();
            wi.fillDefaultValues();
            wi.setWearerEmployment(we);
            wi.setProduct(new Product(prodXML.getPID()));
            wi.setSizeDefinition(new SizeDefinition(prodXML.getSID()));
            String prodCode = "",sizeCode = "",finMethodCode = "",msgError = "";
            try {
                msgError = "Product does not exists";
                 prodCode = getCodeValue("PRODUCT","PRODUCT_ID", prodXML.getPID());
                 msgError = "Size definition does not exists";
                 sizeCode = getCodeValue("SIZEDEFINITION","SIZEDEFINITION_ID", prodXML.getSID());
            } catch (Exception e) {
                writeLogs(msgError, 3, e);
                return false;
            }

            long idFM = prodXML.getFID();

            // determine default finishing method for prod/ size combination if not given
            if(idFM == 0){
                try {
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(cust.getID(), prodXML.getPID(), prodXML.getSID());
                    // If that list entry has no finishing method, idFM stays 0 and the else branch
                    // below rejects the product.
                    if (plpc.getFinishingMethod()!=null) idFM = plpc.getFinishingMethod().getID();
                } catch (Exception e) {
                     msgError = "Error when determine first finishing method for customer "+cust.getNumber() + " product "+
                     prodCode + " size "+sizeCode;
                     writeLogs(msgError,  3, e);
                     return false;
                }
            }

            if(idFM>0){
                wi.setFinishingMethod(new FinishingMethod(idFM));
                try {
                    msgError = "Finishing method ID "+ idFM+"does not exists";
                    finMethodCode = getCodeValue("FINISHINGMETHOD","FINISHINGMETHOD_ID", idFM);                    
                }
                catch(Exception e) {
                    writeLogs(msgError, 3, e);
                    return false;
                }
            }
            else {
                msgError = "No finishing method for customer " + cust.getNumber() + " product " + prodCode + " size " + sizeCode + ".";
                if(proxyPL!=null) proxyPL.setErrorMessage(msgError);
                writeInLog(msgError, 3);
                return false;
            }

            if(prodXML.getTID()>0){
                wi.setEmblemTemplate(new EmblemTemplate(prodXML.getTID()));
            }

            // Quantity and changes per week are taken from the import as they are.
            wi.setMaxInventory(prodXML.getQty());
            wi.setChangesPerWeek(prodXML.getChg());

            wi.setDateActive(dateForUpdate);
            // The new line is open-ended, running from dateForUpdate to the ABS max date.
            wi.setDateInActive(ABSUtil.getABSMaxDate());
            wi.setPersonalizedGarment(true);
            
            try {
                // Reusing the existing ID and timestamp makes store update that row rather than
                // insert a new one.
                if(wiFound){
                    if(updateWearerInventory!=null){
                        wi.setID(updateWearerInventory.getID());
                        wi.setTimestamp(updateWearerInventory.getTimestamp());
                        pdWearerInventory.store(wi);
                    }

                }else pdWearerInventory.create(wi);
                
                // Commits after each product, so a failure on a later product does not roll back
                // earlier ones.
                Transaction.commit();
            }
            catch (Exception e) {
               msgError = "Error importing wearer inventory for wearer "+we.getWearer().getWearerNumber()
               +" product "+prodCode + " size "+sizeCode+" finishing method "+ finMethodCode
                       +". Inventory line already exists!";
               writeLogs(msgError, 3, e);
               return false;
            }

            // A price of 0 means no price row is written.
            if(prodXML.getPrice()!=0){
                // Add a price for the inventory
                WearerInvPrice wiPrice = new WearerInvPrice();
                wiPrice.setWearerInventory(wi);
                wiPrice.setPrice(prodXML.getPrice());
                wiPrice.setStartDate(dateForUpdate);
                try {
                    pdWearerInvPrice.create(wiPrice);
                    Transaction.commit();
                } catch (Exception e) {
                    msgError = "Error importing wearer inventory price record for wearer : "+we.getWearer().getWearerNumber()
                            +". Please check if already exists a price created for the same product "+
                            prodCode + " size "+sizeCode+" and startdate " + new Date(routeDate.getTime());
                    writeLogs(msgError, 3, e);
                    return false;
                }
            }
            wearerInventories.add(wi);
        }

         // A single work order is generated after all products are handled, and it covers every
         // inventory line collected in wearerInventories.
         try {
            String msgError = "Error when create work order for wearer " + we.getWearer().getWearerNumber() + ".";
            //generate workorder
            final long woID = generateWorkOrderImportPDA(routeDate,invTrans,cust, we, wearerInventories);
            // -1 from the generator means no work order was created. This counts as a failure even
            // though the inventory lines are already committed.
            if (woID>-1){
                msgError = "\t\tWork order " + woID + " is created for wearer " + we.getWearer().getWearerNumber() + ".";
                if (null!= proxyPL)  proxyPL.setMessage(msgError);
                else writeInLog(msgError, 1);
                Transaction.commit();
            }
            else {
                msgError = "No Work Order it is created for wearer " + we.getWearer().getWearerNumber() + ".";
                if (null!= proxyPL)  proxyPL.setErrorMessage(msgError);
                writeInLog(msgError, 1);
                return false;                
            }
        } catch (Exception e) {
                writeLogs("Error", 3, e);
                return false;
        }
        return true;
    }




    /**
     * Generates work order from import from pocket PC
     * @param dateRoute date route
     * @param invTrans Inventory transaction
     * @param cust Customer
     * @return Work order number
     */
    public long generateWorkOrderImportPDA(Date dateRoute, InvTransXML invTrans, Customer cust, WearerEmployment we, ArrayList wearerInventories){
        OrderPriority orderPriority = null;
        try {
            long idReason = HelperService.getIDByCode("REASONCODE","CODE","REASONCODE_ID",invTrans.getReasonCode());

            // Replaces the customer's internet options with a new object whose
            // garmentsUseFunctions is false. loadInfo below may then fill it from stored data. If
            // none is stored, the flag stays false.
            CustomerInternetOptions cio = new CustomerInternetOptions();
            cio.setID(cust.getID());
            cio.setGarmentsUseFunctions(false);
            cust.setCustomerInternetOptions(cio);
            
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
            // When no default work order priority is configured, a new priority of the work order
            // type is used, so orderPriority.getID() below always has an object to call.
            if (orderPriority == null ){
                orderPriority =
                    new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
                }
            
            try {
                pdCustomerInternetOptions.loadInfo(cust.getCustomerInternetOptions(), false);
            }
            catch (NoDataFoundException e) {
                //no customer internet option found, ignore
            }

            WorkOrderGenerator workOrderGenerator =
                Main.getBean(WorkOrderGenerator.class);

            
            // The route date is the fallback requested date. It is copied, so the value passed in
            // is not shared.
            Date requestedDate = new Date(dateRoute.getTime());          
            try {
                long dpID = pdWearer.getDeliveryPointOfEmployment(we.getWearer().getID(),we.getSequenceNumber());
                // Looks for the next delivery date from the day after the route date, at the
                // delivery point of this employment.
                requestedDate =
                        contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(dateRoute, 1),
                                                                    we.getWearer().getCustomer().getID(),
                                                                    -1L,
                                                                    2,
                                                                    true, dpID);
            } catch (Exception ex) {
                //no next delivery date found, the route date is kept
                writeInLog(ex.getMessage(),  3);
            }

            WorkOrderGenerationResult workOrderGenerationResult =
                    workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
                                                                       we.getID(),
                                                                       idReason,
                                                                       requestedDate,
                                                                       invTrans.getRef(),
                                                                       invTrans.getRem(),
                                                                       settingSwingSuitDelivery,
                                                                       cust.getCustomerInternetOptions().isGarmentsUseFunctions(),
                                                                       null,
                                                                       false,
                                                                       false,
                                                                       4,
                                                                       false,
                                                                       orderPriority.getID(),
                                                                       wearerInventorySelection == 1 ?
                                                                       wearerInventories : null, this);
            List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
            if (workOrderList == null || workOrderList.isEmpty()) return -1;
            // Only the first work order's number is returned, even when several were generated.
            return ((WorkOrder) workOrderList.get(0)).getWorkOrderNumber();

        } catch (Exception e) {
            writeInLog(e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        return -1;
    }


   /**
    * Quit wearer procedure
    * @param invTrans inventory transaction
    * @param cust customer
    * @return true if the procedure succeeded, otherwise false
    */
    public boolean quitWearer(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, Date routeDate){
        String msgError = "";
        try {
            long idW = HelperService.getIDByCode("WEARER","WEARER_ID","WEARER_ID",invTrans.getWearerID());
            // A different ID from the lookup means the wearer row no longer exists.
            if(idW != invTrans.getWearerID()){
                writeMsgInLog("\t\tTransaction : Quit Wearer", proxyPL);
                msgError = "Wearer does not exists anymore.";
                writeLogs(msgError, proxyPL);
                return false;
            }

            Wearer w = new Wearer(idW);
            try{
                pdWearer.load(w);
                writeMsgInLog("\t\tTransaction : Quit Wearer " + w.getWearerNumber() + " "+w.getFullName(), proxyPL);
            }catch(Exception ex){
                msgError = "Error when load wearer information : ";
                writeLogs(msgError, proxyPL, ex);
                return false;
            }

            // A wearer cannot be quit with a route date before the wearer's start date.
            if(routeDate.compareTo(w.getDateActive()) < 0){
                msgError = "Route date is smaller than start date of wearer  " + w.getWearerNumber() + ", wearer can not be quit ";
                writeLogs(msgError,proxyPL);
                return false;
            }

             // Set date Inactive
            w.setChangeDateInactive(true);
            // dateForUpdate must be set by this point; it becomes the wearer's inactive date.
            w.setDateInactive(dateForUpdate);

            // Release the lockers of the wearer employments
            ArrayList wearerEmplList  = w.getWearerEmployments();
            Iterator it = wearerEmplList.iterator();
            int i = 0;
            while (it.hasNext()){
            	WearerEmployment we = (WearerEmployment) it.next();
                // Only employments with a locker change. They take the locker's delivery point, or
                // the distribution point's delivery point if that is null. They are flagged 'U' so
                // the update below writes them.
                if(we.getLocker()!=null){
                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                    we.setLocker(null);
                    we.setDbFlag('U');
                    we.setWearer(w);
                    if(we.getDeliveryPoint() == null ){
                        we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                    }
                }
            }

            try {
                msgError = "Error on procedure for quit wearer: update wearer/ release lockers " +String.valueOf(w.getWearerNumber()) + ", wearer can not be quit";
                // Stores the wearer and the released lockers in one call. The method returns true
                // only when it succeeds.
                garmentService.updateWearerAndLockerOnTrans(w,false,true,true,true,true);
                return true;
            } catch (Exception e) {
                writeLogs(msgError, proxyPL, e);
                return false;
            }
        } catch (Exception e) {
            msgError = "Wearer does not exists anymore. " ;
            writeLogs(msgError, proxyPL, e);
            return false;
        }
    }


    /**
     * Get transaction code
     * @param itrans inventory transaction code
     * @return String transaction code
     */
    public String getTransactionCode(int itrans){
        String code = "";
        switch(itrans){
            case 2:{
               code = "\t\tTransaction : Quit Wearer ";
            };break;
            case 3:{
               code = "\t\tTransaction : Add Product ";
            };break;
            case 4:{
               code = "\t\tTransaction : Quit Product ";
            };break;
            case 5:{
               code = "\t\tTransaction : Exchange Product ";
            };break;
            case 6:{
               code = "\t\tTransaction : Decrease Quantity ";
            };break;
            case 7:{
               code = "\t\tTransaction : Increase Quantity ";
            };break;
        }        
        return code;
    }

    /**
     * Check if wearer ID from invTrans exists
     * @param wID wearer ID
     * @param invTrans inventory Transaction
     * @return the loaded wearer, or null if it does not exist
     */
    public Wearer checkIfExistsWearer(ProxyCallbackProgressListener proxyPL, long wID, InvTransXML invTrans){
        Wearer w = null;
        try {
            long idW = HelperService.getIDByCode("WEARER","WEARER_ID","WEARER_ID",wID);
            // A different ID from the lookup means the wearer row no longer exists.
            if(idW != wID){
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
                else if (debugLevel > 1)  writeInLog(getTransactionCode(invTrans.getCode()), 3);
                String msgError = "Wearer does not exists anymore.";
                if(proxyPL!=null) proxyPL.setErrorMessage(msgError);
                writeInLog(msgError, 3);
                return null;
            }
            w = new Wearer(idW);

            try{
                pdWearer.load(w);                
            }catch(Exception ex){
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
                writeInLog(getTransactionCode(invTrans.getCode()), 3);
                String msgError = "Error when load wearer ";
                writeLogs(msgError, proxyPL, ex);
                return null;
            }
            return w;
        } catch (Exception e) {
            if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
            String msgError = "Wearer does not exists anymore.";
            writeLogs(msgError, proxyPL, e);
            return null;
        }
    }    

}
