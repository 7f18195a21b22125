/*
 * Declares data access for ClientInvoiceCategoryProduct records kept as children of a parent, with
 * removal, availability listing and self-paid lookup.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientInvoiceCategoryProduct;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for ClientInvoiceCategoryProduct, implemented by PDClientInvoiceCategoryProduct.
 */
public interface IPDClientInvoiceCategoryProduct extends IPDPOChild<ClientInvoiceCategoryProduct> {

	/**
	 * The record is identified by parent, product, size and finMethID together.
	 */
	public void removeClientInvoiceCategoryProduct(long parentID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long parentID) throws ServerArchipelException;

	/**
	 * The result is an int, looked up by client, product, size and fmID.
	 */
	public int getClientInvoiceCategoryProductSelfPaid(long clientID, long productID, long sizeID, long fmID) throws ServerArchipelException;
}
