package obvatia.dal.product;

import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for the size billing groups of a product group (owner: the product group).
 */
public interface IPDSizeBillGroupPerProdGroup extends IPDPOChild<SizeBillGroupPerProdGroup> {
}
