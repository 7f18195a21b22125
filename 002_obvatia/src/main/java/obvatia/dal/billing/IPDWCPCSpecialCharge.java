package obvatia.dal.billing;

import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Child delegate for the special charges of a weighing category of a customer.
 */
public interface IPDWCPCSpecialCharge extends IPDPOChild<WCPCSpecialCharge> {

    /**
     * Keyed by weighing category and customer IDs, and returns a raw list.
     */
    public ArrayList loadSpecialChargesPerCsutomerWeghingCategory(long weighingCat, long customerID) throws ServerArchipelException;
    /**
     * Deletes by customer and special charge IDs.
     */
    public void deleteWCPCSpecialCharge(long customerID, long specialChargID) throws ServerArchipelException;
}
