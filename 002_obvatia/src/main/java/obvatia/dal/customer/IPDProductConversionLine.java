/*
 * Declares the ProductConversionLine persistence contract on top of IPDPOChild. It adds two
 * overloads of one lookup: one returns a single line and the other a list of lines.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversionLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Persistence of product conversion line rows.
 */
public interface IPDProductConversionLine extends IPDPOChild<ProductConversionLine> {

	/**
	 * This two-ID form returns one ProductConversionLine rather than a list. Pick it when a single
	 * line is expected for the plpc ID and the pc_toID.
	 */
	public ProductConversionLine getProductLineToConvertTo(long plpcID, long pc_toID) throws ServerArchipelException;

	/**
	 * This four-ID form returns a List. The two plpc IDs come first, in source-then-destination
	 * order, and are both long, so an argument mix-up is not caught by the compiler.
	 */
	public List<ProductConversionLine> getProductLineToConvertTo(long sourcePlpcID, long destinationPlpcID, long conversionID, long destinationProductID) throws ServerArchipelException;
}
