package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value= "prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    ArrayList selections;

    /**
     * Validates a size/product change for one inventory line of a wearer employment and, when
     * every check passes, queues a ReplacementRenewal in selections. Errors are never thrown to
     * the caller: the first failing check sets codeError, later blocks are skipped because each
     * starts with codeError.equals(""), and the finally block always copies codeError into
     * msgResponse, so an empty code means success.
     */
    private void productSizeChange(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS) throws ServerArchipelException {
        String codeError="";
        WearerInventory wearerInventoryOld=null;
        try {
            long wearerInventoryID = 0;
            long prodID = 0;
            if (codeError.equals("")) {
                //quick exist - assignment
                try {
                    prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2, new String[]{"PRODUCT_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, wearerEmployment.getID()});
                    if (wearerInventoryID == 0) {
                        codeError = "WRR028";
                    }
                } catch (Exception ex) {
                    codeError = "WRR028";
                }
            }
            long sizeID = 0;
            ProductListPerCustomer plpcSize = null;
            if (codeError.equals("")) {
                //quick exist - assignment
                try {
                    sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
                    // Reuses wearerInventoryID from the product-only lookup above; the line must
                    // also match the given size, otherwise the request is rejected with the same
                    // WRR028 code.
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, sizeID, wearerEmployment.getID()});
                    if (wearerInventoryID == 0) {
                        codeError = "WRR028";
                    } else {
                        //check if there are not completed workorders for the knowledge refence...
                        ArrayList existsNotCompletedWO = pdWorkOrder.existsNotCompletedWorkOrders(wearerEmployment.getID(), prodID, sizeID, -1);
                        if (existsNotCompletedWO.size() > 0) {
                            codeError = "WRR027";
                        } else {
                            plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, -1, -1, true, true);
                            if (plpcSize == null) {
                                codeError = "PLC002";//Knowledge ref does not exists
                            }
                        }
                    }
                } catch (Exception ex) {
                    codeError = "WRR028";
                }
            }
            long newProdID = 0;
            if (codeError.equals("")) {
                try {
                    // Without a new product code the change stays on the current product, and only
                    // the size is changed.
                    if (wearerInventoryWS.getNewProduct().getCode() != null) {
                        newProdID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getNewProduct().getCode());
                        Product newProd = pdProduct.getInfoProduct(newProdID);
                        // The new product must be active with merchandise type 2. A lookup or load
                        // failure in this block is also reported as PRD001.
                        if ((newProd.getTypeOfMerchandise() != 2) || (!newProd.isActive())) {
                            codeError = "PRD001";
                        }
                        if (codeError.equals("")) {
                            //check plpc
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID);
                            if (plpc == null) {
                                codeError = "PLC001";
                            }
                        }
                    } else {
                        newProdID = prodID;
                    }
                } catch (Exception ex) {
                    codeError = "PRD001";
                }
            }
            long newSizeID = 0;
            ProductListPerCustomer newPlpcSize = null;
            if (codeError.equals("")) {
                //check size
                try {
                    newSizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getNewSizeDefinition().getCode());
                    // The wildcard size "*" is rejected even when it exists as a product size.
                    if ((!pdProductSize.existsProductSize(newProdID, newSizeID)) || wearerInventoryWS.getNewSizeDefinition().getCode().equals("*")) {
                        codeError = "PRD002";
                    } else {
                    //check plpc2
                        newPlpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), newProdID, newSizeID, -1, -1, true, true);
                        if (newPlpcSize == null) {
                            codeError = "PLC002"; //knowledgereference does not exists
                        }
                        // This check runs after the price-list check, so WRR033 replaces PLC002
                        // when both apply; the reported code is the last one set.
                        if (pdWearerInventory.getWearerInventory(wearerEmployment.getID(), newProdID, newSizeID)!=null){
                            codeError = "WRR033"; //new product allready an inventory at this wearer
                        }
                    }
                } catch (Exception ex) {
                    codeError = "PRD002";
                }
            }
            long fmID = 0;
            if (codeError.equals("")) {
                //0 = can be ok, but default...
                if ((wearerInventoryWS.getFinishingMethod() != null) && (wearerInventoryWS.getFinishingMethod().getCode() != null) && (!wearerInventoryWS.getFinishingMethod().getCode().equals(""))) {
                    try {
                        fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
                        // The finishing method is checked against the current product and size
                        // (prodID, sizeID), not against the new ones.
                        if (!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)) {
                            codeError = "PRD003";
                        } else {
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(), wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, fmID, -1, false, true);
                            if (plpc == null) {
                                codeError = "PLC003"; //knowledgereference does not exists
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD003";
                    }
                } else {
                    fmID = plpcSize.getFinishingMethod().getID();
                }
            }
            Wearer wearer = wearerEmployment.getWearer();
            // The change date may not lie before the wearer's active date. A null date skips this
            // check.
            if (codeError.equals("") && (wearerInventoryWS.getDateActive() != null) && (ABSUtil.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive()) > 0)) {
                codeError = "WRR013";
            }
            long emblemTemplateID = 0;
            if (codeError.equals("") && (wearerInventoryWS.getEmblemTemplate() != null)) {
                try {
                    // An empty code or "DEFAULT" skips the lookup by code. Only "DEFAULT" takes
                    // the template from the new size price-list entry, and only when that entry
                    // has one; otherwise emblemTemplateID stays 0 and no destination template is
                    // set.
                    if ((!wearerInventoryWS.getEmblemTemplate().getCode().equals("")) && (!wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT"))) {
                        emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", "CODE", wearerInventoryWS.getEmblemTemplate().getCode(), "CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
                    } else {//default
                        if (wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT") && (newPlpcSize.getEmblemTemplate() != null)) {
                            emblemTemplateID = newPlpcSize.getEmblemTemplate().getID();
                        }
                    }
                } catch (Exception ex) {
                    codeError = "WRR014";
                }
            }
            long qualityGradeID = 0;
            if (codeError.equals("")) {
                //0 can be ok
                try {
                    // An absent or empty grade leaves qualityGradeID at 0, meaning no destination
                    // grade. A code that is given but unknown yields WRR015.
                    if ((wearerInventoryWS.getSpecialGrade() != null) && (!wearerInventoryWS.getSpecialGrade().getCode().equals(""))) {
                        qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", wearerInventoryWS.getSpecialGrade().getCode());
                        if (qualityGradeID == 0) {
                            codeError = "WRR015";
                        }
                    }
                } catch (Exception ex) {
                    codeError = "WRR015";
                }

            }
            long seasonID = 0;
            if (codeError.equals("") && (wearerInventoryWS.getSeason() != null) && (!wearerInventoryWS.getSeason().getCode().equals(""))) {
                //quick exist - assignment
                try {
                    seasonID = HelperService.getIDByCode("SEASON", "CODE", "SEASON_ID", wearerInventoryWS.getSeason().getCode());
                } catch (Exception ex) {
                    codeError = "WRR016";
                }

            }

            if (codeError.equals("")) {
                try {
                    // Looks up the line again and loads it in full, because its current max
                    // inventory is needed when -999 is passed.
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[]{prodID, sizeID, wearerEmployment.getID()});
                    if (wearerInventoryID == 0) {
                        codeError = "ABS002";
                        ExceptionHandlerServer.addToLog(" no wearerInventory defined for : prodID " + prodID + " sizeID " + sizeID + " emplWearer " + wearerEmployment.getID());
                    } else {
                        wearerInventoryOld = new WearerInventory(wearerInventoryID);
                        pdWearerInventory.load(wearerInventoryOld);
                    }

                } catch (Exception ex) {
                    codeError = "ABS002";
                }
            }
            if (codeError.equals("")) {
                // Accepted ranges are max inventory 1..999 and changes per week 0..999, with -999
                // as a "keep current" marker for either. Out-of-range values queue nothing and set
                // no error code, so the call still reports success.
                if (((wearerInventoryWS.getMaxInventory() >= 1) && (wearerInventoryWS.getMaxInventory() <= 999)) || (wearerInventoryWS.getMaxInventory() == -999)) {
                    if (((wearerInventoryWS.getChangesPerWeek() >= 0) && (wearerInventoryWS.getChangesPerWeek() <= 999)) || (wearerInventoryWS.getChangesPerWeek() == -999)) {
                        //try and get systemsettings
                        int intCHANGESWEEKRELATEDTOMAX = 0;

                        try {
                            // If the setting cannot be read, it stays 0 and the given changes per
                            // week are used as they are.
                            intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                        }

                        ReplacementRenewal replace = new ReplacementRenewal();
                        replace.setWearerEmployment(wearerEmployment);
                        replace.setEmploymentNr(wearerEmployment.getSequenceNumber());
                        replace.setProduct(new Product(prodID));
                        replace.setSize(new SizeDefinition(sizeID));

                        //to inventory
                        replace.setDestProduct(new Product(newProdID));
                        replace.setDestSize(new SizeDefinition(newSizeID));

                        if (fmID != 0) {
                            replace.setDestFinishingMethod(new FinishingMethod(fmID));
                        }
                        if (emblemTemplateID != 0) {
                            replace.setDestEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                        }
                        if (qualityGradeID != 0) {
                            replace.setDestSpecialGrade(new QualityGrade(qualityGradeID));
                        }

                        replace.setDestDispenseCredit(wearerInventoryWS.getDispenseCredit());

                        //-999 keeps the current max inventory
                        if (wearerInventoryWS.getMaxInventory() ==-999) {
                            replace.setDestMaxInventory(wearerInventoryOld.getMaxInventory());
                        } else {
                            replace.setDestMaxInventory(wearerInventoryWS.getMaxInventory());
                        }
                        if (wearerInventoryWS.getChangesPerWeek() == -999) {
                            // Setting 1 derives changes per week from the destination max
                            // inventory using integer division, for example 7 / 2 = 3. Setting 0
                            // with -999 sets no destination value.
                            if (intCHANGESWEEKRELATEDTOMAX == 1) {  //related to max inventory
                                replace.setDestChangesPerWeek(replace.getDestMaxInventory() / 2);
                            } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                replace.setDestChangesPerWeek(replace.getDestMaxInventory()); //value of changes per week = max inventory
                            }
                            //else keep value
                        } else {
                            // Setting 2 always makes changes per week equal to max inventory, even
                            // when an explicit value was passed.
                            if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                replace.setDestChangesPerWeek(replace.getDestMaxInventory()); //value of changes per week = max inventory
                            } else {
                                replace.setDestChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                            }
                        }
                        if (seasonID != 0) {
                            replace.setDestSeason(new Season(seasonID));
                        }                        
                        WearerInventoryModification wearerInventoryModification = null;
                        if (wearerInventoryWS != null) {

                            Iterator it = wearerInventoryWS.getAllModifications().iterator();
                            int i = 0;
                            // Modifications are numbered from 1 in iteration order. The loop stops
                            // at the first one that leaves a code in msgResponse, and in that case
                            // the replacement is not queued.
                            while (msgResponse.getCode().equals("") && (it.hasNext())) {
                                wearerInventoryModification = addWearerInventoryModification(newProdID,(WearerInventoryModification) it.next());
                                i++;
                                replace.setDestModification(i, wearerInventoryModification);
                            }
                        }

                       
                        if (codeError.equals("") && msgResponse.getCode().equals("")) {
                            selections.add(replace);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            msgResponse.setResponseCode("ERROR");
            codeError = "ABS002";
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error on Product size change function!"+ ex.getMessage());
        } finally {
            msgResponse.setCode(codeError);
        }
    }

    
}
