/*
 * Declares the child persistence contract for ClientInvoiceCategoryCharge, with removal by
 * category and client and a typed list of SpecCharge lines to invoice per category.
 */
package obvatia.dal.pwb;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDClientInvoiceCategoryCharge extends IPDPOChild<ClientInvoiceCategoryCharge> {

	void removeClientInvoiceCategoryCharge(long invoiceCategoryId, long clientId) throws ServerArchipelException;
	
	ArrayList<SpecialCharge> getLinesToInvoice(long pInvoiceCategoryID) throws ServerArchipelException; 
}
