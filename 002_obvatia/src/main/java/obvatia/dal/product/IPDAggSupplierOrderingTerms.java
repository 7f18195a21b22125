/*
 * Declares queries over aggregated supplier ordering terms beyond the child-object operations
 * inherited from IPDPOChild. There are two existence checks returning booleans and three purchase
 * requisition lookups. Each lookup takes a stockroom id and a supplier id and returns a DTO list
 * for the model, product or product size level. One more method reads a transport charge
 * percentage as an int for one terms id.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for agg supplier ordering terms objects, implemented by PDAggSupplierOrderingTerms; database failures surface as ServerArchipelException.
 */
public interface IPDAggSupplierOrderingTerms extends IPDPOChild<AggSupplierOrderingTerms> {
    public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException;

    public ArrayList<DTOSupplierOrderingTerm> getSupplierModelOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException;

    public ArrayList<DTOSupplierOrderingTerm> getSupplierProductOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException;

    public ArrayList<DTOSupplierOrderingTerm> getSupplierProductSizeOrderingTermsForPurchaseRequisition(long stockroomID, long supplierID) throws ServerArchipelException;

    public int getTransportChargePercentage(long aggSupplierOrderingTermsID) throws ServerArchipelException;

    public boolean existsSupplierOrderingTermsForDelDay(long id) throws ServerArchipelException;
}
