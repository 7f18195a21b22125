package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionCPL;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of product conversion CPL rows.
 */
public interface IPDProductConversionCPL extends IPDPOChild<ProductConversionCPL> {

	/**
	 * Returns an int, not an object. The java.sql.Date comes last, after four IDs.
	 */
	public int getPhaseOutConversionProduct(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException;

	public boolean existsRQAForPhaseInProducts(long productConversionId) throws ServerArchipelException;

	public boolean existsSDLAmountForPhaseInProducts(long productConversionId) throws ServerArchipelException;

	/**
	 * IDs come back as boxed Long.
	 */
	public ArrayList<Long> getAllPhaseInPLDPsForProductConversion(long productConversionId) throws ServerArchipelException;

	/**
	 * The conversion record of the product line of the distribution point for the product conversion,
	 * null when none exists.
	 */
	public ProductConversionCPL getUnique(long productConversionID, long productListPerDistributionPointID) throws ServerArchipelException;
}
