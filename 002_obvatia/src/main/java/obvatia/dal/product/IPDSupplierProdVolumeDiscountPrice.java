package obvatia.dal.product;

import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for supplier prod volume discount price objects, implemented by PDSupplierProdVolumeDiscountPrice; database failures surface as ServerArchipelException.
 */
public interface IPDSupplierProdVolumeDiscountPrice extends IPDPOChild<SupplierProdVolumeDiscountPrice> {
    /**
     * The date is a java.sql.Date. sortQuantity and retrieveFirst are adjacent booleans, so the
     * compiler does not check their order.
     */
    public ArrayList<SupplierProdVolumeDiscountPrice> loadAll(long parentID, Date date, boolean sortQuantity, boolean retrieveFirst) throws ServerArchipelException;
}
