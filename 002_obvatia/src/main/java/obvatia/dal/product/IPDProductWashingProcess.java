package obvatia.dal.product;

import obvatia.bl.product.ProductWashingProcess;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for the washing processes a product may be washed with (children of the
 * product); the generic load and store of a product reach it through its washing process list.
 */
public interface IPDProductWashingProcess extends IPDPOChild<ProductWashingProcess> {
}
