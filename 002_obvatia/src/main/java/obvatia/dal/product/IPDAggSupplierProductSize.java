/*
 * Adds lookups for aggregated supplier product sizes to the inherited child-object operations. Two
 * methods return lists selected by SelectionCriteria, and one returns the sizes for a manual
 * purchase requisition as a List. Three return a single long rather than an object: one for a back
 * order line, one for a back order line entry, and one for a supplier with product and size ids.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for agg supplier product size objects, implemented by PDAggSupplierProductSize; database failures surface as ServerArchipelException.
 */
public interface IPDAggSupplierProductSize extends IPDPOChild<AggSupplierProductSize> {
    public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException;

    public long getAggSupplierProductSizeForBackOrderWOL(long boWOLID, long supplierID) throws ServerArchipelException;

    public long getAggSupplierProductSizeForBackOrderWOLE(long boWOLEID, long supplierID) throws ServerArchipelException;

    public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException;

    public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;

    public long getAggSupplierProductSizesForSupplier(long supplierID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;
}
