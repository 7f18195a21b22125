package obvatia.dal.product;

import obvatia.bl.garment.IPOPrice;
import obvatia.bl.product.SupplierProductPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence contract for supplier product price objects, implemented by PDSupplierProductPrice; database failures surface as ServerArchipelException.
 */
public interface IPDSupplierProductPrice extends IPDPOChild<SupplierProductPrice> {
    /**
     * Returns the price with the latest start date on or before the date, or null when none
     * exists; a null date means the newest price overall.
     */
    public IPOPrice getActualPrice(long parentID, Date date) throws ServerArchipelException;

    /**
     * The return type is a primitive double, so a missing price cannot be returned as null.
     * productID and sizeDefID are both long and easy to swap.
     */
    public double getPurchasePriceForSQExtension(long productID, long sizeDefID) throws ServerArchipelException;
}
