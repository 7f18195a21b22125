package obvatia.bl.scan;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * What every unique item offers, whether issued to a wearer or kept in a pool.
 */
public interface IUniqueItem {

	/**
	 * getID is the numeric key; the primary and secondary IDs are strings.
	 */
	long getID();

	String getPrimaryID();

	String getSecondaryID();

	Product getProduct();

	SizeDefinition getSizeDefinition();

	Stay getStay();

	Status getStatus();
}
