package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring context hand out a new instance for every lookup instead of one
 * shared singleton.
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    protected IPDScan pdScan;

    /**
     * Raises the maximum inventory of one product and size for a wearer employment. The outcome is
     * reported through msgResponse, where an empty code means success. The return value is always
     * 0.
     */
    private int increaseWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS,
            String transactionType) throws ServerArchipelException {
        // An empty string means no error so far. Each later step runs only while it is still
        // empty, so the first error found is the one reported.
        String codeError = "";
        WearerInventory wearerInventory = null;
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            try {

                // This runs before any lookup, so a failure here skips all checks and leaves the
                // code empty.
                initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");

                //search for wearer inventory in archipel
                long wearerInventoryID = 0;
                long prodID = 0;

                if (codeError.equals("")) {
                    try {

                        // The first lookup uses product and employment only. This lets a missing
                        // product or a product the wearer lacks fail early, before the size is
                        // looked at.
                        prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct()
                                .getCode());
                        wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2,
                                new String[] {
                                        "PRODUCT_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                        prodID, wearerEmployment.getID() });

                        if (wearerInventoryID == 0L) {
                            codeError = "WRR028";
                        }
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        // Any failure in the product lookups, such as an unknown product code, is
                        // reported as PRD001.
                        codeError = "PRD001";
                    }
                }

                long sizeID = 0;
                if (codeError.equals("")) {
                    try {
                        sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
                                wearerInventoryWS.getSizeDefinition().getCode());
                        // This narrows the match to the exact size. The ID found earlier is
                        // overwritten, and a miss here is also WRR028.
                        wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
                                new String[] {
                                        "PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                        prodID,
                                        sizeID, wearerEmployment.getID() });
                        if (wearerInventoryID == 0L) {
                            codeError = "WRR028";
                        } else {
                            wearerInventory = new WearerInventory(wearerInventoryID);
                            pdWearerInventory.load(wearerInventory);

                            // A line whose inactive date is already before today cannot be
                            // changed.
                            if (ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
                                codeError = "WRR032";
                            }
                        }
                    } catch (Exception ex) {
                        // Size failures are reported as PRD002 and, unlike the product step, are
                        // not logged.
                        codeError = "PRD002";

                    }
                }

                // wearerInventory is always loaded when the code is still empty. An increase may
                // not lower the maximum: stored 10 and requested 8 gives WRR031.
                if (codeError.equals("") && wearerInventory.getMaxInventory() > wearerInventoryWS.getMaxInventory()) {
                    codeError = "WRR031";
                }

                if (codeError.equals("") && wearerInventoryID == 0 && transactionType.equals("Update")) {
                    codeError = "ABS002";
                }

                // The maximum must be 1 to 999. Changes per week must be 0 to 999, or -999, which
                // asks for a value derived from the maximum. Anything else gives ABS005.
                if (codeError.equals("")) {
                    //compatible on maximum values
                    if ((wearerInventoryWS.getMaxInventory() < 1 || wearerInventoryWS.getMaxInventory() > 999)
                            || !((wearerInventoryWS.getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) || wearerInventoryWS
                                    .getChangesPerWeek() == -999)) {
                        codeError = "ABS005";
                    }
                    //try to store wearer
                    if (transactionType.equals("Update")
                            && ((wearerInventoryWS.getMaxInventory() >= 1 && wearerInventoryWS.getMaxInventory() <= 999) && ((wearerInventoryWS
                                    .getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) || wearerInventoryWS
                                    .getChangesPerWeek() == -999))) {
                        //set and save on garment master data :-)
                        wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
                        // If the setting cannot be read, this stays 0 and the changes per week
                        // given in the request are used as they are.
                        int intCHANGESWEEKRELATEDTOMAX = 0;
                        try {
                            intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(
                                    session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                        }
                        //check if change freq set to half of the max or max
                        if (wearerInventoryWS.getChangesPerWeek() == -999) {
                            if (intCHANGESWEEKRELATEDTOMAX == 1) {
                                // This reads the maximum set just above, so it is the new value.
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory() / 2);
                            } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                            }
                        } else {
                            // Setting 2 ties changes per week to the maximum even when the request
                            // sends an explicit value.
                            if (intCHANGESWEEKRELATEDTOMAX == 2) {
                                wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
                            } else {
                                wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                            }
                        }
                        pdWearerInventory.store(wearerInventory);
                    }
                }

            } catch (ServerArchipelException ex) {
                // Only ServerArchipelException rolls back the transaction.
                Transaction.rollback();
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Increase wearer inventory function!");
            }
        } catch (Throwable e) {
            // any other failure is dropped; the response still gets the code found so far
        }
        // The response always gets the code found so far, even after a failure.
        msgResponse.setCode(codeError);
        return 0;
    }

    /**
     * Lowers the maximum inventory, or deactivates the line when the requested maximum is 0. It
     * also works out how many items must come back from the wearer. The result code is set in
     * finally, so it is set on every exit path.
     */
    private void decreaseWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS,
            String transactionType) throws ServerArchipelException {
        String codeError = "";
        WearerInventory wearerInventory = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try {

            initializeWebServiceForUsage(hasWS_WEARERINVENTORY, "WS_WEARERINVENTORY");
            //search for wearer inventory in archipel
            long wearerInventoryID = 0;
            long prodID = 0;

            if (codeError.equals("")) {
                try {

                    prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct()
                            .getCode());

                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2,
                            new String[] {
                                    "PRODUCT_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                    prodID, wearerEmployment.getID() });

                    if (wearerInventoryID == 0L) {
                        codeError = "WRR028";
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    // Unlike in the increase, a failed product lookup is reported as WRR028.
                    codeError = "WRR028";
                }
            }

            long sizeID = 0;
            if (codeError.equals("")) {
                try {
                    sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
                            wearerInventoryWS.getSizeDefinition().getCode());
                    wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
                            new String[] {
                                    "PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID" }, new Object[] {
                                    prodID,
                                    sizeID, wearerEmployment.getID() });
                    if (wearerInventoryID == 0L) {
                        codeError = "WRR028";
                    } else {
                        wearerInventory = new WearerInventory(wearerInventoryID);
                        pdWearerInventory.load(wearerInventory);
                        if (ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
                            codeError = "WRR032";
                        }
                    }
                } catch (Exception ex) {

                    codeError = "WRR028";
                }
            }

            // A decrease may not raise the maximum: stored 5 and requested 8 gives WRR031.
            if (codeError.equals("") && wearerInventory.getMaxInventory() < wearerInventoryWS.getMaxInventory()) {
                codeError = "WRR031";
            }

            // When deactivating with maximum 0, the requested inactive date may not be before the
            // line's active date.
            if (codeError.equals("") && wearerInventoryWS.getMaxInventory() == 0
                    && ABSUtil.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventory.getDateActive()) < 0) {
                codeError = "WRR002";
            }

            if (codeError.equals("") && wearerInventoryID == 0 && transactionType.equals("Update")) {
                codeError = "ABS002";
            }

            // The maximum may be 0 to 999 or -999. Changes per week may be 0 to 999 or -999.
            // Otherwise the code is ABS005 and nothing is stored.
            if (codeError.equals("") && transactionType.equals("Update")) {
                //compatible on maximum values
                if (((wearerInventoryWS.getMaxInventory() >= 0 && wearerInventoryWS.getMaxInventory() <= 999) || wearerInventoryWS
                        .getMaxInventory() == -999)
                        && ((wearerInventoryWS.getChangesPerWeek() >= 0 && wearerInventoryWS.getChangesPerWeek() <= 999) || wearerInventoryWS
                                .getChangesPerWeek() == -999)) {
                    int intCHANGESWEEKRELATEDTOMAX = 0;
                    try {
                        intCHANGESWEEKRELATEDTOMAX = AppServer.getInstance().getIntSettingValue(
                                session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");

                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
                    }
                    //check if change freq set to half of the max or max
                    if (wearerInventoryWS.getChangesPerWeek() == -999) {
                        if (intCHANGESWEEKRELATEDTOMAX == 1) {
                            // Here half or the full value is taken from the requested maximum, not
                            // the stored one.
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory() / 2);
                        } else if (intCHANGESWEEKRELATEDTOMAX == 2) {
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
                        }
                    } else {
                        if (intCHANGESWEEKRELATEDTOMAX == 2) {
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
                        } else {
                            wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
                        }
                    }
                    // Maximum 0 deactivates the line, using today if no date is given. The whole
                    // current maximum is then due for return.
                    if (wearerInventoryWS.getMaxInventory() == 0) {
                        if (wearerInventoryWS.getDateInActive() == null) {
                            wearerInventory.setDateInActive(currentDate);
                        } else {
                            wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
                        }
                        wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory());
                    } else if (wearerInventoryWS.getMaxInventory() > 0) {
                        // The stored maximum is still the old one at this point. Going from 10 to
                        // 6 gives 4 items to be returned.
                        wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory()
                                - wearerInventoryWS.getMaxInventory());
                        int settingFlagReturnItems = 0;
                        try {
                            settingFlagReturnItems = AppServer.getInstance().getIntSettingValue(
                                    session.getCurrentBusinessUnit().getPlant(), "DEFAULTFLAGRETURNITEMS");
                        } catch (Exception e) {
                            // If DEFAULTFLAGRETURNITEMS cannot be read, the value falls back to 0,
                            // which skips the item flagging below.
                            settingFlagReturnItems = 0;
                            ExceptionHandlerServer.handleWithLogOnly(e,
                                    "Error loading system setting DEFAULTFLAGRETURNITEMS");
                        }

                        wearerInventory.setSelectFlagReturn(settingFlagReturnItems);

                        if (wearerInventory.getSelectFlagReturn() > 0) {
                            // Excess is measured against the inventory in circulation: 8 in
                            // circulation with a new maximum of 5 gives 3. The free-of-charge
                            // excess is its quantity minus its maximum.
                            int difference = (wearerInventory.getCircInventory() - wearerInventoryWS.getMaxInventory());
                            int differenceFree = (wearerInventory.getFreeOfChargerQty() - wearerInventory
                                    .getMaxFreeOfCharge());
                            //check in unique item table to see how many items have flag not back in stock
                            int items = 0;
                            long itemsWithFlagReplacement = 0;
                            int itemsCustomerOwned = 0;
                            // Items already flagged (flag 7), items with a replacement flag, and
                            // customer-owned items count as already handled. A failed count leaves
                            // the earlier ones as they were and the rest at 0.
                            try {
                                items = pdScan.getNoOfUniqueItemNonPoolForFlag(wearerInventory.getID(),
                                        7,
                                        false);
                                itemsWithFlagReplacement = pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(
                                        wearerInventory.getID(),
                                        false, false);
                                itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(),
                                        false);
                            } catch (Exception e) {
                            }
                            int itemsFree = 0;
                            long itemsWithFlagReplacementFree = 0;
                            int itemsCustomerOwnedFree = 0;
                            try {
                                itemsFree = pdScan.getNoOfUniqueItemNonPoolForFlag(wearerInventory.getID(),
                                        7, true);
                                itemsWithFlagReplacementFree = pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(
                                        wearerInventory.getID(),
                                        false, true);
                                itemsCustomerOwnedFree = pdScan.getNoOfUniqueItemsCustomerOwned(
                                        wearerInventory.getID(),
                                        true);
                            } catch (Exception e) {
                            }
                            // Flags are only reworked when the charged or free excess is larger
                            // than the items already handled.
                            if ((difference > 0 || differenceFree > 0)
                                    && ((difference > 0 && difference > items + itemsWithFlagReplacement
                                            + itemsCustomerOwned) || (differenceFree > 0 && differenceFree > itemsFree
                                            + itemsWithFlagReplacementFree + itemsCustomerOwnedFree))) {
                                if (difference > 0
                                        && difference > items + itemsWithFlagReplacement + itemsCustomerOwned) {
                                    // For example, a difference of 3 with 1 item already flagged
                                    // leaves 2 more to return.
                                    wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);
                                }
                                if (differenceFree > 0
                                        && differenceFree > itemsFree + itemsWithFlagReplacementFree
                                                + itemsCustomerOwnedFree) {
                                    wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);
                                }
                                if (wearerInventoryWS.getMaxInventory() > 0
                                        || wearerInventoryWS.getMaxFreeOfCharge() > 0) {
                                    if (difference > 0
                                            && difference > items + itemsWithFlagReplacement + itemsCustomerOwned) {
                                        // New return flags are attached to unique items, after
                                        // which the pending return quantity is cleared.
                                        pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, false,
                                                null);
                                        //update flag as back in stock
                                        wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                                    }
                                    if (differenceFree > 0
                                            && differenceFree > itemsFree + itemsWithFlagReplacementFree
                                                    + itemsCustomerOwnedFree) {
                                        pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, true,
                                                null);
                                        //update flag as back in stock
                                        wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                                    }
                                }
                                // When the excess equals the flagged count, every needed item is
                                // already flagged, so nothing more is due.
                                if (difference == items) {
                                    wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                                }
                                if (differenceFree == itemsFree) {
                                    wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                                }
                                // Without excess, any leftover flags are removed. The true
                                // argument appears to select removal in these calls.
                                if (difference <= 0 && items > 0) {
                                    pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null);
                                    wearerInventory.setQtyToBeReturnedDecreaseMax(0);
                                }
                                if (differenceFree <= 0 && itemsFree > 0) {
                                    pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null);
                                    wearerInventory.setQtyToBeReturnedDecreaseFree(0);
                                }
                            }
                        }
                    }
                    // The new maximum must be set only after every calculation above, because they
                    // read the old maximum through getMaxInventory.
                    wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
                    pdWearerInventory.store(wearerInventory);

                } else {
                    codeError = "ABS005";
                }
            }

        } catch (ServerArchipelException | ABSWebServiceException ex) {

            ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Decrease wearer inventory function!");
            // The early return still runs finally, so the response carries the code found before
            // the failure.
            return;
        } finally {
            msgResponse.setCode(codeError);
        }
    }
}
