package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject{

    private Session session = AppServer.getCurrentSession();
    
    private IPDUniqueItem pdUniqueItem;
        
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerEmployment pdWearerEmployment;
    
    private IPDWorkOrder pdWorkOrder;
        
    private IPDNonUniqueItem pdNonUniqueItem;
    
    /**
     * Shared across calls on this instance; the prototype scope gives each caller its own list.
     */
    private ArrayList selection = null;
    /**
     * Not set in these methods; the size change compares against it, so it must be assigned first.
     */
    Date currentDate;  
    Date dateForUpdate;
    
    public WearerEmployment getWearerEmpl(ProxyCallbackProgressListener proxyPL, Wearer w, InvTransXML invTrans){
        String msgError= "Error when get wearer employment for wearer : ";
        msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
        WearerEmployment we = null;
        try{              
           ArrayList weList = w.getWearerEmployments();
           if (weList != null && weList.size() > 0){
               // stop at the employment with sequence number 1, otherwise keep the last one
               Iterator itWE = weList.iterator();
                while(itWE.hasNext()){
                    we = (WearerEmployment)itWE.next();
                    we.setWearer(w);
                    if (we.getSequenceNumber() == 1){
                        break;
                    }                   
                }
            }
           if (we != null){
                return we;
           }

           if (proxyPL!= null){
               proxyPL.setMessage(getTransactionCode(invTrans.getCode())); 
           }
           msgError = "There are no wearer employments for this wearer ";
           msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
           if (proxyPL != null){
                proxyPL.setErrorMessage(msgError);    
           }
           writeInLog(msgError,3); 
           return null;
        }catch (Exception ex){                
                if (proxyPL != null){  
                    proxyPL.setMessage(getTransactionCode(invTrans.getCode()));                    
                    proxyPL.setErrorMessage(ex.getMessage());                    
                }
                writeLogs(getTransactionCode(invTrans.getCode()),ex);
                return null;
        }
       
    }
    
    /**
     * Returns the CODE column for the given ID, or idStr itself when idStr is null or empty.
     */
    private String getCodeValue(String tableName, String idStr, long idValue)throws ServerArchipelException{
        if (idStr != null && !idStr.equals("")){

            String rtn = "";
            String[] codeFld = new String[1];
            codeFld[0] = idStr;
            Long[] codeVal = new Long[1];
            codeVal[0] = idValue;
            String fldName = "CODE";
            try{
                rtn = (String)HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
            }catch (Exception ex){
                rtn = "";
                // Any lookup failure becomes a no-data error; an empty or null code falls back to
                // the ID column name.
                throw new ExhaustedResultSetException("No data found !");
            }
            if (rtn == null || rtn.equals("")){
                    rtn = idStr;
            }
            return rtn;
        }
        
        return idStr;
        
    }
    
    /**
     * The error text is replaced before each step so a failure reports the step that was running.
     */
    public ArrayList getWearerInvForProdSizePerWearer(ProxyCallbackProgressListener proxyPL,long wID, long pID, long fID, long sID, Wearer w, WearerEmployment we){        
        String msgError = "";
        ArrayList listWI =new ArrayList();    
        try{           
            msgError = "Product does not exists";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);            
            msgError = "Size definition does not exists";            
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);
            String finMethodCode ="";
            if (fID > 0){
                msgError = "Finishing mothod does not exists";            
                finMethodCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
            } 
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, Long.valueOf(pID), 9);
            sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
            if (fID > 0){
                sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
            }
            sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);         
            msgError = "Error when get the product ";
            msgError = msgError.concat(prodCode);
            msgError = msgError.concat(" size ");
            msgError = msgError.concat(sizeCode);
            if (fID >0){
                msgError = msgError.concat(" finishing method ");
                msgError = msgError.concat(finMethodCode);
            }
            msgError = msgError.concat(" for this wearer ");
            msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
            listWI = pdWearerInventory.getCollection(sc);
            // A null or empty result is treated as missing and reported, and null is returned
            // instead of an empty list.
            if (listWI != null && listWI.size() != 0){                        
                return listWI;
            } 
            if (proxyPL!= null){
                   String errorMsg =  "Product ";
                   errorMsg = errorMsg.concat(prodCode);
                   errorMsg = errorMsg.concat(" size  ");
                   errorMsg = errorMsg.concat(sizeCode);
                   if (fID >0){
                       errorMsg = errorMsg.concat(" finishing method ");
                       errorMsg = errorMsg.concat(finMethodCode);
                   }
                   errorMsg = errorMsg.concat(" does not exist for this wearer ");
                   errorMsg = errorMsg.concat(String.valueOf(w.getWearerNumber()));
                   proxyPL.setErrorMessage(errorMsg);   
             }
             String errorMsg =  "Product ";
                errorMsg = errorMsg.concat(prodCode);
                errorMsg = errorMsg.concat(" size  ");
                errorMsg = errorMsg.concat(sizeCode);
                if (fID >0){
                    errorMsg = errorMsg.concat(" finishing method ");
                    errorMsg = errorMsg.concat(finMethodCode);
                }
                errorMsg = errorMsg.concat(" does not exist for this wearer ");
                errorMsg = errorMsg.concat(String.valueOf(w.getWearerNumber())); 
             writeErrInLog(errorMsg, proxyPL);     
             return null;                      
        }catch (ProcessCancelledException | ServerArchipelException ex){
            if (proxyPL != null){                  
                proxyPL.setErrorMessage(msgError);
            }
            writeInLog(msgError,3);
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error"); 
            return null;
        } 
    }
    
    /**
     * Returns true only when the product/size is valid for the customer and the employment has no
     * row for it yet.
     */
    public boolean checkIfProdSizeExistsPerWearer(ProxyCallbackProgressListener proxyPL,long wID, long pID, long sID, long fID,long tID, WearerEmployment we, Customer cust){        
        
        try{           
            boolean bOkProdSize = existsProdSize(proxyPL, pID, sID, fID, tID, cust);
            if (bOkProdSize == false){
                return false;
            }
            String msgError = "Product does not exists";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);
            
            msgError = "Size definition does not exists";            
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);
            
            msgError = "Fin method does not exists";
            String finCode = "";
            // The finishing method and emblem template filters are only added for positive IDs, so
            // 0 matches rows with any value.
            if (fID > 0){
                 finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
            }
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, Long.valueOf(pID), 9);
            sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
            if (fID > 0){
                sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
            }
            if (tID > 0){
                sc.addCondition("emblemTemplate", 1, Long.valueOf(tID), 9);
            }
            sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);                
            ArrayList listWI = pdWearerInventory.getCollection(sc);            
            // No matching row means the combination is free to add, so true; any existing row is
            // reported as a duplicate.
            if (listWI == null || listWI.size() == 0){
                return true;
            }            
            String errorMsg =  "Product ";
               errorMsg = errorMsg.concat(prodCode);
               errorMsg = errorMsg.concat(" size ");
               errorMsg = errorMsg.concat(sizeCode);
               errorMsg = errorMsg.concat(" fin method ");
               errorMsg = errorMsg.concat(finCode);
               errorMsg = errorMsg.concat(" already exist for this wearer ");
               errorMsg = errorMsg.concat(String.valueOf(we.getWearer().getWearerNumber()));                
            writeErrInLog(errorMsg, proxyPL);
            return false;
        }catch (Exception ex){
            if (proxyPL != null){                  
                proxyPL.setErrorMessage(ex.getMessage());
            }
            writeInLog(ex.getMessage(),3);
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
            return false;
        }
    }
    
    /**
     * Returns the matching inventory rows, possibly empty, or null when the product/size check
     * fails or an error occurs; unlike the existence check, the emblem template is not part of the
     * filter.
     */
    public ArrayList getProductSizePerWearer(ProxyCallbackProgressListener proxyPL,long wID, long pID, long sID, long fID,long tID, WearerEmployment we, Customer cust){        
        
        try{           
            boolean bOkProdSize = existsProdSize(proxyPL, pID, sID, fID, tID, cust);
            if (bOkProdSize == false){
                return null;
            }
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, Long.valueOf(pID), 9);
            sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
            if (fID > 0){
                sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
            }            
            sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);                
            ArrayList listWI = pdWearerInventory.getCollection(sc);         
            return listWI;          
        }catch (Exception ex){
            if (proxyPL != null){                  
                proxyPL.setErrorMessage(ex.getMessage());
            }
            writeInLog(ex.getMessage(),3);
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
            return null;
        }
    }
    
    /**
     * Adds a product for the transaction's wearer; false when the wearer or employment is missing
     * or the inventory cannot be created.
     */
    public boolean addProduct(ProxyCallbackProgressListener proxyPL,InvTransXML invTrans, Customer cust, Date routeDate){    
        try{
            Wearer w = null;                  
            try{
                String msgError = "Error when check if wearer is valid !";  
                w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(),invTrans);
                if (w == null){
                    return false;
                }
            }catch (Exception e){     
                writeLogs("\t\tTransaction : Add Product",proxyPL);
                writeLogs("Error : " + e.getMessage(),proxyPL,e);
                return false;
         }
            String msgError = "Error when determine wearer employment!";                      
            WearerEmployment we = getWearerEmpl(proxyPL, w, invTrans);
            if (we != null)
            {
               msgError = "Error importing wearer inventory!";
               // The employment is reloaded from storage and the wearer link restored afterwards.
               pdWearerEmployment.load(we);
               we.setWearer(w);
               getTransInvDetail(proxyPL,invTrans,w);
               if (createWearerInv(proxyPL,invTrans,cust,we,routeDate) == true){          
                    return true;
               }
            }     
        return false;
      }catch (Exception e){  
          if (proxyPL != null){                  
                proxyPL.setErrorMessage("Error : " + e.getMessage());
          }
          writeInLog("Error : " + e.getMessage(),3);
          ExceptionHandlerServer.handleWithLogOnly(e,"Error");
          return false;
      }
    }
    
    /**
     * Returns false as soon as any check or store fails; rows already stored stay stored.
     */
    public boolean quitProduct(ProxyCallbackProgressListener proxyPL,InvTransXML invTrans, Customer cust, Date routeDate){
        String msgError = "";
        try{
            Wearer w = null;            
            w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(),invTrans);
            if (w == null){
                return false;
            }
            getTransInvDetail(proxyPL, invTrans, w);    
                      
            ArrayList invList = invTrans.getInventories();
            Iterator itProds = invList.iterator();
            // Only the first product in the transaction is processed; an empty product list counts
            // as success.
            if (itProds.hasNext()){           
                InvProdXML prodXML = (InvProdXML)itProds.next();                
                WearerEmployment we = null;                          
                // Check if product and size combination exists                    
                if (existsProdSize(proxyPL, prodXML.getPID(),prodXML.getSID(),prodXML.getFID(), prodXML.getTID(), cust) == false){
                    return false;
                }         
                // get wearer employment
                we = getWearerEmpl(proxyPL, w, invTrans);
                if (we == null){
                    return false;
                }               
                msgError = "Product does not exists when try to quit a wearer inventory record";
                String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", prodXML.getPID());
                msgError = "Size definition does not exists when try to quit a wearer inventory record";
                String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", prodXML.getSID());
                // The finishing ID is passed before the size ID, matching this method's parameter
                // order, which differs from the other lookups.
                ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(), prodXML.getFID(), prodXML.getSID(),w,we);
                if (listWI == null){
                    return false;
                }  
                Iterator itWearerInv = listWI.iterator();
                while(itWearerInv.hasNext()){
                    WearerInventory wInv = (WearerInventory)itWearerInv.next();
                    // A route date before the row's start date aborts the whole quit, even if
                    // earlier rows in the list were already stored.
                    if(routeDate.compareTo(wInv.getDateActive()) < 0){
                        msgError = "Route date is smaller than start date of wearer inventory of wearer ";
                        msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
                        msgError = msgError.concat(" this product ");
                        msgError = msgError.concat(prodCode);
                        msgError = msgError.concat(" size ");
                        msgError = msgError.concat(sizeCode);
                        msgError = msgError.concat("  can not be quit on this date");
                        if (proxyPL != null){
                            proxyPL.setErrorMessage(msgError);
                        }
                        writeInLog(msgError,3);
                        return false;
                    }
                    // Quitting closes the row with dateForUpdate, marks all circulating garments
                    // to be returned and sets the max quantity to 0.
                    wInv.setDateInActive(dateForUpdate);
                    wInv.setQtyToBeReturnedDecreaseMax(wInv.getCircInventory());
                    wInv.setMaxInventory(0);
                    try{
                        msgError = "Error when update wearer inventory for quit. ";
                        pdWearerInventory.store(wInv);

                        msgError = "Error when update with flag for quit wearer all garments in circulation.";
                        // Auto flag 24 is looked up for the current business unit's plant, or -1
                        // when there is no unit or plant.
                        Flag flag = AppServer.getInstance().getAutoFlag(24, session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null ? session.getCurrentBusinessUnit().getPlant().getID() : -1L);
                        if(flag != null){
                            Calendar cal = Calendar.getInstance();
                            Date currentDate = new Date(cal.getTime().getTime()); 
                            // When the route date is today or later the flag is dated today; for a
                            // past route date the route date is used, so the flag date is never
                            // later than today.
                            if (currentDate.compareTo(new Date(routeDate.getTime())) <= 0){
                                pdUniqueItem.putFlagForWInvInCirculationGarments(wInv.getID(), AppServer.getInstance().getStatusID("UI","20",session.getLocale()), flag.getID(), currentDate);
                                pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1L, currentDate, wInv.getID(),false);
                            }else{
                                pdUniqueItem.putFlagForWInvInCirculationGarments(wInv.getID(), AppServer.getInstance().getStatusID("UI","20",session.getLocale()), flag.getID(), new Date(routeDate.getTime()));
                                pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1L, new Date(routeDate.getTime()), wInv.getID(), false);
                            }
                            
                        }  
                    }catch (ServerArchipelException ex){
                        if (proxyPL != null){                  
                            proxyPL.setErrorMessage(msgError);
                        }
                        writeInLog(msgError,3);
                        ExceptionHandlerServer.handleWithLogOnly(ex,"Error");               
                       return false;
                    }
                }               
            }else{            
                return true;
            }
        }catch (ServerArchipelException | ProcessCancelledException ex){
                if (proxyPL != null){                  
                    proxyPL.setErrorMessage(msgError);
                }
                writeInLog(msgError,3);
                ExceptionHandlerServer.handleWithLogOnly(ex,"Error");               
                return false;
        }
        return true;
    }
    
    /**
     * Queues a product/size replacement for a wearer employment, starting on the route date and
     * open-ended to the max date.
     */
    private boolean productSizeChange(ProxyCallbackProgressListener proxyPL,WearerEmployment wearerEmployment,InvProdXML prodXML, Date routeDate,Customer cust) throws ServerArchipelException{
        String codeError = "";                       
        WearerInventory wearerInventoryOld = null;
        try {                   
            long wearerInventoryID = 0;
            long prodID = 0;
            long sizeID = 0;
            long newProdID = 0;
            long newSizeID = 0;
            long fmID = 0;
            long embTmpID = 0;                        
            // set new product size            
            newProdID = prodXML.getPID();
            newSizeID = prodXML.getSID();                                             
            fmID = prodXML.getFID();
            // original product and size
            prodID = prodXML.getOrgPID(); 
            sizeID = prodXML.getOrgSID();                  
           
            // get wearer inventory for the new size product                
            ArrayList listWI = getProductSizePerWearer(proxyPL,wearerEmployment.getWearer().getID(), prodXML.getPID(), prodXML.getSID(),prodXML.getFID(),prodXML.getTID(), wearerEmployment, cust);
             try{
                if (listWI != null  && listWI.size() != 0){
                    Iterator it = listWI.iterator();
                    while (it.hasNext()){
                        WearerInventory wi = (WearerInventory)it.next();
                        // An existing row for the new product/size blocks the change when it is
                        // still active after currentDate or has garments in circulation, and also
                        // is open-ended beyond the max date or has a work order line; otherwise it
                        // is deleted so the replacement can recreate it.
                        if ((wi.getDateInActive().compareTo(currentDate) > 0 || wi.getCircInventory() != 0)
                                        && (wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate()) > 0 || pdWorkOrder.existsWorkOrderLine(wi))){
                            return false;
                        }
                        pdWearerInventory.deleteWearerInventory(wi.getID());

                    }            
                }
             }catch (Exception e){
                ExceptionHandlerServer.handle(e);
             }    
            // set replacement
            ReplacementRenewal replace = new ReplacementRenewal();           
            replace.setWearerEmployment(wearerEmployment);       
            replace.setProduct(new Product(prodID));
            replace.setSize(new SizeDefinition(sizeID));
            // set destination product
            replace.setDestProduct(new Product(newProdID));
            replace.setDestSize(new SizeDefinition(newSizeID));
            
                   
            if (fmID != 0){
                replace.setDestFinishingMethod(new FinishingMethod(fmID));
            
            }
            
             
            if(prodXML.getTID() > 0L){
                replace.setDestEmblemTemplate(new EmblemTemplate(prodXML.getTID()));
            }else{
                // Without a template in the transaction, -1 is passed as the destination template
                // rather than leaving it unset.
                replace.setDestEmblemTemplate(new EmblemTemplate(-1L));
            }
            
            replace.setDestMaxInventory(prodXML.getQty());
            replace.setDestChangesPerWeek(prodXML.getChg());
            replace.setDestStartDate(new Date(routeDate.getTime()));               
            replace.setDestEndDate(ABSUtil.getABSMaxDate());
            
            // A price row is only created for a positive price; zero or negative keeps the
            // destination without its own price.
            if (prodXML.getPrice() > 0){
                WearerInvPrice wiPrice = new WearerInvPrice();
                wiPrice.setPrice(prodXML.getPrice());
                wiPrice.setStartDate(new Date(routeDate.getTime()));
                ArrayList priceList = new ArrayList();
                priceList.add(wiPrice);
                replace.setDestPrice(wiPrice);
                replace.setAllPrices(priceList);
            }           
            
            // The selection list is created lazily and only grows; each accepted change adds one
            // ReplacementRenewal.
            if (selection == null){
                selection = new ArrayList();
            }
            // add in select list
            selection.add(replace);            
            // True means the change was queued, not stored; nothing here writes the replacement.
            return true;                                               
     
        }catch (Exception ex) {
                writeInLog("Error on Product size change function!" + ex.getMessage(), 3);
                ExceptionHandlerServer.handleWithLogOnly(
                                ex, 
                                "Error on Product size change function!" + ex.getMessage());					
                return false;			
        }
    }
}
