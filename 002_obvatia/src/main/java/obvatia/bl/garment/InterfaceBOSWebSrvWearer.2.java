package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    protected boolean useWEARERGARMENTSBUDGET = false;

    /**
     * Resolves codes in the employment to database IDs and validates locker, dispenser, card and
     * credit settings, stopping at the first failure. Returns "" on success or the first error
     * code; later steps run only while codeError is still empty.
     */
    protected String fillWearerEmployment(WearerEmployment wEmpl, WearerEmployment wEmplToUpdate, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser, boolean handleBudget) throws ServerArchipelException {
        String codeError = "";

        // Get the department id by the department number
        if (wEmpl.getDistributionPoint() != null && codeError.equals("")) {
            try {
                long deptID = HelperService.getIDByCode("DEPARTMENT",
                        "DEPARTMENT_ID",
                        2,
                        new String[]{"CUSTOMER_ID", "DEPARTMENTNUMBER"},
                        new Object[]{wearer.getCustomer().getID(),
                                wEmpl.getDistributionPoint().getDepartment().getNumber()});
                wEmpl.getDistributionPoint().getDepartment().setID(deptID);
            } catch (Exception ex) {
                // Level 2 suppresses logging of lookup failures. The error code is returned either
                // way.
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS003";
            }
        }
        // Get the distributionPoint id by the distributionPoint number
        if (wEmpl.getDistributionPoint() != null && codeError.equals("")) {
            try {
                long distribPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT",
                        "DISTRIBUTIONPOINT_ID",
                        2,
                        new String[]{"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"},
                        new Object[]{wEmpl.getDistributionPoint().getDepartment().getID(),
                                wEmpl.getDistributionPoint().getDistributionPointNumber()});
                wEmpl.getDistributionPoint().setID(distribPointID);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS004";
            }
        }
        // Get the wearer function id by code
        if (wEmpl.getWearerFunction() != null && wEmpl.getWearerFunction().getCode() != null
                && !wEmpl.getWearerFunction().getCode().trim().equals("") && codeError.equals("")) {
            try {
                long wearerFunctionID = HelperService.getIDByCode("WEARERFUNCTION",
                        "WEARERFUNCTION_ID",
                        2,
                        new String[]{"CUSTOMER_ID", "CODE"},
                        new Object[]{wearer.getCustomer().getID(),
                                wEmpl.getWearerFunction().getCode()});
                wEmpl.getWearerFunction().setID(wearerFunctionID);
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "WRR003";
            }
        }

        // Get the delivery point id by code
        if (wEmpl.getDeliveryPoint() != null && wEmpl.getDeliveryPoint().getCode() != null
                && !wEmpl.getDeliveryPoint().getCode().trim().equals("") && codeError.equals("")) {
            try {
                long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT",
                        "DELIVERYPOINT_ID",
                        2,
                        new String[]{"CUSTOMER_ID", "CODE"},
                        new Object[]{wearer.getCustomer().getID(),
                                wEmpl.getDeliveryPoint().getCode()});
                wEmpl.getDeliveryPoint().setID(deliveryPointID);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS005";
            }
        }

        // Cannot provide bank only; bank alone is invalid for a wearer
        if (codeError.equals("") && wEmpl.getLocker() != null &&
                (wEmpl.getLocker().getLocker() == null || wEmpl.getLocker().getLocker().equals("")) &&
                (wEmpl.getLocker().getBank() != null && !wEmpl.getLocker().getBank().equals("")))
            codeError = "WRR005";

        // Stays 0 when no locker number is given or the lookup fails. Later steps treat a value of
        // 0 or less as "no existing locker".
        long lockerID = 0;
        // Get the locker id by the bank and locker number
        if (codeError.equals("") && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null
                && !wEmpl.getLocker().getLocker().trim().equals("")) {
            try {
                // With a delivery point, the locker must also belong to that point. The delivery
                // point ID was resolved in the step above.
                if (wEmpl.getDeliveryPoint() != null) {
                    lockerID = HelperService.getIDByCode("LOCKER",
                            "LOCKER_ID",
                            4,
                            new String[]{"CUSTOMER_ID", "BANK", "LOCKER", "DELIVERYPOINT_ID"},
                            new Object[]{wearer.getCustomer().getID(),
                                    wEmpl.getLocker().getBank(),
                                    wEmpl.getLocker().getLocker(),
                                    wEmpl.getDeliveryPoint().getID()});
                } else {
                    lockerID = HelperService.getIDByCode("LOCKER",
                            "LOCKER_ID",
                            3,
                            new String[]{"CUSTOMER_ID", "BANK", "LOCKER"},
                            new Object[]{wearer.getCustomer().getID(),
                                    wEmpl.getLocker().getBank(),
                                    wEmpl.getLocker().getLocker()});
                }

            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "WRR006";
            }
        }

        // Locker found: assign it, drop the delivery point and make sure it is free or already linked to this employment
        if (codeError.equals("") && lockerID > 0) {
            wEmpl.setLocker(new Locker(lockerID));
            pdLocker.loadInfo(wEmpl.getLocker());
            // A found locker replaces the delivery point on the employment. The delivery point ID
            // was only needed to narrow the locker lookup above.
            wEmpl.setDeliveryPoint(null);
            if (wEmpl.getLocker().getLockerStatus() != 1) {
                WearerEmployment connectedWE = pdLocker.getConnectedWearerEmp(lockerID);
                // The locker is in use. It is only acceptable when this update targets the very
                // employment already connected to it. A new employment (wEmplToUpdate null) or a
                // locker without a connected employment is rejected.
                if (wEmplToUpdate == null || connectedWE == null || connectedWE.getID() != wEmplToUpdate.getID()) {
                    codeError = "WRR007";
                }
            }
        }

        // Locker obligated while no locker is specified
        if (codeError.equals("") && lockerID <= 0) {
            if (wearer.getCustomer().isLockerManagement()
                    && wearer.getCustomer().getCustomerLockerManagement() != null
                    && wearer.getCustomer().getCustomerLockerManagement().isUseLockerObligated()) {
                codeError = "WRR008";
                // Clears the locker so the store step below does not act on an unresolved locker.
                wEmpl.setLocker(null);
            }
        }

        // In case no locker was found and no locker management, create a new one
        if (codeError.equals("") && lockerID <= 0 && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && !wEmpl.getLocker().getLocker().equals("")) {
            if (!wearer.getCustomer().isLockerManagement()) {
                wEmpl.getLocker().setCustomer(wearer.getCustomer());
                wEmpl.getLocker().setLockerStatus((short) 2);
                if (wEmpl.getDeliveryPoint() != null) {
                    wEmpl.getLocker().setDeliveryPoint(wEmpl.getDeliveryPoint());
                } else {
                    // Without a delivery point on the employment, the new locker falls back to the
                    // customer's route-planning delivery point.
                    DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForRoutePlanningInfoExport(wearer.getCustomer().getID());
                    wEmpl.getLocker().setDeliveryPoint(delP);
                }
                lockerID = pdLocker.createInfo(wEmpl.getLocker());
            }
        }

        // Store the assigned locker with status 2 in either case
        if (codeError.equals("") && wEmpl.getLocker() != null) {
            // Reloads before marking in use, so a newly created or found locker is stored with its
            // persisted data and status 2.
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.getLocker().setLockerStatus((short) 2);
            pdLocker.storeInfo(wEmpl.getLocker());
        }


        // Get the garment dispenser id by code
        if (codeError.equals("") && wEmpl.getGarmentDispenser() != null && wEmpl.getGarmentDispenser().getCode() != null
                && !wEmpl.getGarmentDispenser().getCode().equals("")) {
            // Dispenser codes are refused outright for customers that do not use garment
            // dispensers.
            if (!wearer.getCustomer().isUsesGarmentDispenser()) {
                codeError = "WRR010";
            }
            if (codeError.equals("")) {
                try {
                    long garmentDispenserID = HelperService.getIDByCode("GARMENTDISPENSER",
                            "GARMENTDISPENSER_ID",
                            2,
                            new String[]{"CUSTOMER_ID", "CODE"},
                            new Object[]{wearer.getCustomer().getID(),
                                    wEmpl.getGarmentDispenser().getCode()});
                    wEmpl.getGarmentDispenser().setID(garmentDispenserID);
                    // A dispenser, like a locker, replaces the delivery point on the employment.
                    wEmpl.setDeliveryPoint(null);
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                    codeError = "WRR009";
                }
            }
            // Only one dispenser link is allowed per wearer, so a second one is refused.
            if (codeError.equals("") && aGarmentDispenserLinkedToWearer) {
                codeError = "WRR011";
            }
            // A dispenser and a locker exclude each other on one employment.
            if (codeError.equals("") && wEmpl.getGarmentDispenser() != null && wEmpl.getLocker() != null) {
                codeError = "WRR012";
            }
        }

        // Garment dispenser obligated while none is specified
        if (codeError.equals("")) {
            // Applies whether or not a dispenser code was given above, so an obligatory dispenser
            // is enforced even when the dispenser block was skipped.
            if ((wEmpl.getGarmentDispenser() == null || wEmpl.getGarmentDispenser().getCode() == null || wEmpl.getGarmentDispenser().getCode().equals(""))
                    && (customerGarmentDispenser != null && customerGarmentDispenser.isUseDispenserObligated())) {
                codeError = "WRR045";
            }
        }

        // A garment dispenser requires a card number
        if (codeError.equals("")) {
            // The card number only has meaning with a dispenser, so it is cleared when there is
            // none.
            if (wEmpl.getGarmentDispenser() == null) {
                wEmpl.setCardNumber(null);
            } else {
                if (wEmpl.getCardNumber() == null || wEmpl.getCardNumber().equals("")) {
                    codeError = "WRR042";
                }
            }
        }

        // Default the dispense credit from the wearer function
        if (codeError.equals("")) {
            if (wEmpl.getGarmentDispenser() == null) {
                wEmpl.setDispenseCredit(0);
            } else if (wEmpl.getDispenseCredit() == 0) {
                if (wEmpl.getWearerFunction() != null) {
                    pdWearerFunction.loadInfo(wEmpl.getWearerFunction());
                    wEmpl.setDispenseCredit(wEmpl.getWearerFunction().getDefaultDispenseCredit());
                } else {
                    wEmpl.setDispenseCredit(1);
                }
            }
        }

        // Budget change date follows the wearer's active date
        if (useWEARERGARMENTSBUDGET) {
            wEmpl.setGarmentsBudgetChangeDate(wearer.getDateActive());
            wEmpl.setCreateBudgetTransAfterInsert(true);
        } else {
            wEmpl.setGarmentsBudgetChangeDate(null);
        }
        return codeError;
    }

    /**
     * Sets the locker back to status 1 and unlinks it, but only when at most one employment is
     * connected. That one is taken to be the employment being disconnected. A null locker is
     * ignored.
     */
    private void disconnectLocker(Locker locker) throws Exception {
        // Free the locker when no other employment uses it
        if (locker != null && pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {
            pdLocker.load(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
    }

}
