/*
 * Child persistence delegate contract for ProdSizeAggSupplProdSize with two boolean existence
 * checks, one keyed by product, size and supplier product ids.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProdSizeAggSupplProdSize;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProdSizeAggSupplProdSize  extends IPDPOChild<ProdSizeAggSupplProdSize>{
	boolean existPSPSForProduct(long prodId,long sizeId,long suppProdId)throws ServerArchipelException;
	boolean existPSPSWithSDISupplyChainRule(long prodSizeId) throws ServerArchipelException;

}
