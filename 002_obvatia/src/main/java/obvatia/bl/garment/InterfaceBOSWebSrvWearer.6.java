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
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * statefull
 *
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    /**
     *
     * @param saveRecordToDB false to delay creation to apply webservice
     * transaction with commit at the end
     * @throws ServerArchipelException
     */
    private long addWearerInventory(WearerEmployment wearerEmployment,
            WearerInventory wearerInventoryWS, String transactionType, boolean saveRecordToDB) throws ServerArchipelException {
        // Each check below runs only while codeError is still empty, so the first failing check
        // sets the code that is reported. A failed lookup is turned into a code here rather than
        // thrown.
        String codeError = "";
        WearerInventory wearerInventory = null;
        try {
            try {
                initializeWebServiceForUsage(this.hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

                long wearerInventoryID = 0;
                long prodID = 0;
                Product prod = new Product();
                long sizeID = 0;
                long fmID = 0;
                long emblemTemplateID = 0;
                long qualityGradeID = 0;
                long seasonID = 0;

                Wearer wearer = wearerEmployment.getWearer();
                java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

                if (codeError.equals("")) {
                    try {
                        if (wearerInventoryWS.getDateActive() != null) {
                            // The inventory may not start before the wearer does. Without a start
                            // date it takes the later of the wearer's start and today, so it never
                            // starts in the past.
                            if (ABSUtil.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive()) > 0) {
                                codeError = "WRR013";
                            }
                        } else {
                            wearerInventoryWS.setDateActive(ABSUtil.getMaxDate(wearer.getDateActive(), currentDate));
                        }
                    } catch (Exception ex) {
                        codeError = "WRR018";
                    }
                }

                if (codeError.equals("")) {
                    if (wearerInventoryWS.getDateInActive() != null) {
                        // The end date may not come before the start date or before today. Without
                        // an end date the inventory ends together with the wearer.
                        if (ABSUtil.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventoryWS.getDateActive()) < 0
                                || ABSUtil.compareSQLDates(wearerInventoryWS.getDateInActive(), currentDate) < 0) {
                            codeError = "WRR002";
                        }
                    } else {
                        wearerInventoryWS.setDateInActive(wearer.getDateInactive());
                    }
                }

                if (codeError.equals("")) {
                    try {
                        prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
                        prod = pdProduct.getInfoProduct(prodID);
                        // Only active products with merchandise type 2 can be put on a wearer's
                        // inventory.
                        if (prod.getTypeOfMerchandise() != 2 || !prod.isActive()) {
                            codeError = "PRD001";
                        }
                        if (codeError.equals("")) {
                            //check if product is on customer productlist at dateActive of inventory
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
                                    wearerEmployment.getWearer().getCustomer().getID(), prodID);
                            if (plpc == null) {
                                codeError = "PLC001";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD001";
                    }
                }

                ProductListPerCustomer plpcSize = null;
                if (codeError.equals("")) {
                    try {
                        sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
                        if (!pdProductSize.existsProductSize(prodID, sizeID)) {
                            codeError = "PRD002";
                        } else {
                            //check if size is on productlist at date active of inventory
                            plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
                                    wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, -1L, -1, true, true);
                            if (plpcSize == null) {
                                codeError = "PLC002";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "PRD002";
                    }
                }

                if (codeError.equals("")) {
                    if (wearerInventoryWS.getFinishingMethod() != null && wearerInventoryWS.getFinishingMethod().getCode() != null && !wearerInventoryWS.getFinishingMethod().getCode().equals("")) {
                        try {
                            fmID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
                            if (!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)) {
                                codeError = "PRD003";
                            } else {
                                //check if size and finishing method are on productlist at date active of inventory
                                plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
                                        wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID, fmID, -1, true, true);
                                if (plpcSize == null) {
                                    codeError = "PLC003";
                                }
                            }
                        } catch (Exception ex) {
                            codeError = "PRD003";
                        }
                    } else { //get it from productlist
                        // plpcSize is never null here: this branch runs only when the size step
                        // left no error, and that step fails with PLC002 whenever no entry is
                        // found.
                        if (plpcSize.getFinishingMethod() != null) {
                            fmID = plpcSize.getFinishingMethod().getID();
                        }
                    }
                }

                if (codeError.equals("") && wearerInventoryWS.getEmblemTemplate() != null) {
                    try {
                        // An empty code and "DEFAULT" are both excluded from the lookup. "DEFAULT"
                        // takes the emblem from the product list entry. An empty code leaves the
                        // emblem unset.
                        if (!wearerInventoryWS.getEmblemTemplate().getCode().equals("") && !wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT")) {
                            emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", "CODE", wearerInventoryWS.getEmblemTemplate().getCode(),
                                    "CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
                            //check if this emblem is part of the customer
                            HelperService.getIDByCode("EMBLEMTEMPLATE", "CUSTOMER_ID", "EMBLEMTEMPLATE_ID", wearerEmployment.getWearer().getCustomer().getID());
                        } else if (wearerInventoryWS.getEmblemTemplate().getCode().equalsIgnoreCase("DEFAULT")) {
                            // look into the productlist of the customer to see if an emblemtemplate is present
                            if (plpcSize.getEmblemTemplate() != null) {
                                emblemTemplateID = plpcSize.getEmblemTemplate().getID();
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "WRR014";
                    }
                }

                if (codeError.equals("")) {
                    try {
                        if (wearerInventoryWS.getSpecialGrade() != null && !wearerInventoryWS.getSpecialGrade().getCode().equals("")) {
                            qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", wearerInventoryWS.getSpecialGrade().getCode());
                            // A quality grade that resolves to ID 0 is treated as unknown.
                            if (qualityGradeID == 0) {
                                codeError = "WRR015";
                            }
                        }
                    } catch (Exception ex) {
                        codeError = "WRR015";
                    }
                }

                if (codeError.equals("") && wearerInventoryWS.getSeason() != null && wearerInventoryWS.getSeason().getCode() != null && !wearerInventoryWS.getSeason().getCode().equals("")) {
                    try {
                        seasonID = HelperService.getIDByCode("SEASON", "CODE", "SEASON_ID", wearerInventoryWS.getSeason().getCode());
                    } catch (Exception ex) {
                        codeError = "WRR016";
                    }
                }

                if (codeError.equals("")) {
                    //check if wearerinventory is already present
                    try {
                        // An existing inventory is matched on product, size and employment
                        // together. A failed lookup leaves the ID at 0: "Update" and "Remove" then
                        // need an existing row and report ABS002, while "New" goes on.
                        wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
                                new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, 
                                new Object[]{prodID, sizeID, wearerEmployment.getID()});
                    } catch (Exception ex) {
                        if (wearerInventoryID == 0) {
                            if (transactionType.equals("Update") || transactionType.equals("Remove")) {
                                codeError = "ABS002";
                            }
                        }
                    }
                    // "New" must not duplicate an inventory that already exists.
                    if (wearerInventoryID > 0 && transactionType.equals("New")) {
                        codeError = "WRR026";
                    }
                }
                if (codeError.equals("")) {
                    
                    // The maximum must be 1 to 999. Changes per week must be 0 to 999, or -999
                    // when the caller left it open.
                    if ((wearerInventoryWS.getMaxInventory() >= 1) && (wearerInventoryWS.getMaxInventory() <= 999) //max value 999
                            && ((wearerInventoryWS.getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) 
                            || wearerInventoryWS.getChangesPerWeek() == -999)) { //changes per week number between 0 and 999, -999 if not specified
                        // Only new inventories are built here. Update and Remove that pass the
                        // checks change nothing and return 0.
                        if (transactionType.equals("New") && wearerInventoryID == 0) { //we must create a new one
                            wearerInventory = new WearerInventory();
                            wearerInventory.setWearerEmployment(wearerEmployment);
                            wearerInventory.setProduct(new Product(prodID));
                            wearerInventory.setSizeDefinition(new SizeDefinition(sizeID));
                            if (fmID != 0) {
                                wearerInventory.setFinishingMethod(new FinishingMethod(fmID));
                            }
                            wearerInventory.setDateActive(wearerInventoryWS.getDateActive());
                            wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
                            if (emblemTemplateID != 0) {
                                wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                            } else {
                                wearerInventory.setEmblemTemplate(null);
                            }
                            if (qualityGradeID != 0) {
                                wearerInventory.setSpecialGrade(new QualityGrade(qualityGradeID));
                            }
                            wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
                            // If the setting cannot be read, it stays 0. Explicit values are then
                            // kept, and -999 leaves changes per week unset.
                            int intCHANGESWEEKRELATEDTOMAX = 0;
                            try {
                                //1 : maximum DIV 2, 2 : maximum
                                intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
                            } catch (Exception e) {
                                ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                            }
                            // Setting 1 uses half the maximum, rounded down by integer division: a
                            // maximum of 5 gives 2. Setting 2 uses the full maximum. Any other
                            // setting leaves the value unset.
                            if (wearerInventoryWS.getChangesPerWeek() == -999) {
                                if (intCHANGESWEEKRELATEDTOMAX == 1) {
                                    wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory() / 2);
                                } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                    wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                                }
                            } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                            } else {//allow all values, maximum 999
                                wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                            }
                            if (seasonID != 0) {
                                wearerInventory.setSeason(new Season(seasonID));
                            }
                            wearerInventory.setRemark(wearerInventoryWS.getRemark());
                            // Without a garment dispenser there is no dispense credit. When the
                            // employment has credit 0, the default comes from the wearer function,
                            // or 1 when there is no function. Otherwise the caller's value is used
                            // unless it is -999.
                            if (wearerEmployment.getGarmentDispenser() == null) {
                                wearerInventory.setDispenseCredit(0);
                            } else {
                                if (wearerEmployment.getDispenseCredit() == 0) {
                                    //default dispense credit of the wearer function
                                    if (wearerEmployment.getWearerFunction() != null) {
                                        pdWearerFunction.loadInfo(wearerEmployment.getWearerFunction());
                                        wearerInventory.setDispenseCredit(wearerEmployment.getWearerFunction().getDefaultDispenseCredit());
                                    } else {
                                        wearerInventory.setDispenseCredit(1);
                                    }
                                } else if (wearerInventoryWS.getDispenseCredit() != -999) {
                                    //value indicated within the inventory
                                    wearerInventory.setDispenseCredit(wearerInventoryWS.getDispenseCredit());
                                }
                            }
                            wearerInventory.setCircInventory(0);
                            wearerInventory.setMaxFreeOfCharge(0);
                            wearerInventory.setSwingSuitStatus((short) 0);
                            // Only pool dummy wearers that use a dispenser get non-personalized
                            // garments.
                            if ((wearer.isDummyForPool()) && (wearerEmployment.getGarmentDispenser() != null)) {
                                wearerInventory.setPersonalizedGarment(false);
                            } else {
                                wearerInventory.setPersonalizedGarment(true);
                            }
                            WearerInventoryModification wearerInventoryModification = null;
                            ArrayList<WearerInventoryModification> wiModificationList = new ArrayList<WearerInventoryModification>();
                            if (wearerInventoryWS != null) {
                                // The loop stops at the first modification that sets a response
                                // code. That call always writes the code, including an empty one.
                                for (Iterator it = wearerInventoryWS.getAllModifications().iterator(); msgResponse.getCode().equals("") && it.hasNext();) {
                                    WearerInventoryModification wiModificationWS = (WearerInventoryModification) it.next();
                                    wearerInventoryModification = addWearerInventoryModification(prodID, wiModificationWS);
                                    wiModificationList.add(wearerInventoryModification);
                                }
                                // Modifications are attached only when at least one was given.
                                if (wiModificationList.size() > 0) {
                                    wearerInventory.setAllModifications(wiModificationList);
                                }
                            }
                            // A failing modification keeps the inventory off the employment and
                            // out of the database.
                            if (codeError.equals("") && msgResponse.getCode().equals("")) {
                                if (wearerEmployment.getWearerInventories() != null) {
                                    wearerEmployment.getWearerInventories().add(wearerInventory);
                                } else {
                                    ArrayList<WearerInventory> wearerInventories = new ArrayList<WearerInventory>();
                                    wearerInventories.add(wearerInventory);
                                    wearerEmployment.setWearerInventories(wearerInventories);
                                }
                                // With saveRecordToDB false the inventory is only attached to the
                                // employment, so it can be stored later with the rest of the web
                                // service transaction.
                                if (saveRecordToDB && transactionType.equals("New")) {
                                    pdWearerInventory.create(wearerInventory);
                                }
                            }
                        }//end if new
                    } else {
                        codeError = "ABS005";
                    }
                }//end if codeerror
            } catch (Exception ex) {
                // Any unexpected exception turns into WRR000 and the response code ERROR.
                msgResponse.setResponseCode("ERROR");
                codeError = "WRR000";
                // levelLog 2 suppresses this log entry.
                if (this.levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Add wearer inventory function!");
                }
            }
        } catch (Throwable t) {
        }

        // A code already set, for example by a modification, is kept instead of this method's
        // code.
        if (msgResponse.getCode().equals("")) {
            msgResponse.setCode(codeError);
        }
        // 0 is returned whenever no inventory was built, including every error case and every
        // Update or Remove.
        if (wearerInventory != null) {
            return wearerInventory.getID();
        } else {
            return 0;
        }
    }

    private WearerInventoryModification addWearerInventoryModification(long prodID, WearerInventoryModification wiModificationWS) throws ServerArchipelException {
        String codeError = "";
        WearerInventoryModification wiModification = null;
        try {
            try {
                long modificationGroupID = 0;
                long modificationID = 0;
                short seqNumber = 0;

                try {
                    // The modification group is found by its legacy code. Its sequence number for
                    // this product also shows that the group belongs to the product, and a failed
                    // lookup gives PRD004.
                    modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", wiModificationWS.getLegacyModificationCode());
                    //check if modificationgroup is connected to the product
                    seqNumber = (short) HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2, 
                            new String[]{"PRODUCT_ID","MODIFICATIONGROUP_ID"}, 
                            new Object[]{prodID,modificationGroupID});
                } catch (Exception ex) {
                    codeError = "PRD004";
                }

                if (codeError.equals("")) {
                    try {
                        // An unknown modification code gives PRD005. A code that exists but is not
                        // in the group gives PRD006.
                        modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", wiModificationWS.getCode());
                        //check if combination group - modification exists
                        if (!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)) {
                            codeError = "PRD006";
                        }
                    } catch (Exception ex) {
                        codeError = "PRD005";
                    }
                }
                if (codeError.equals("")) {
                    wiModification = new WearerInventoryModification();
                    // The record carries the modification ID and the product's sequence number for
                    // its group.
                    wiModification.setID(modificationID);
                    wiModification.setSequenceNumber(seqNumber);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Add Wearer Inventory function!");
            }
        } catch (Throwable t) {
        }
        // The response code is always overwritten here, and an empty code on success clears any
        // earlier one.
        msgResponse.setCode(codeError);
        // null is returned on any error, together with the code set above.
        return wiModification;
    }
}
