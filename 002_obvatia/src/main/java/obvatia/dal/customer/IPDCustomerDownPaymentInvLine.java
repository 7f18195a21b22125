package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence for down payment invoice lines owned by a customer.
 */
public interface IPDCustomerDownPaymentInvLine extends IPDPOChild<CustomerDownPaymentInvLine> {

	/**
	 * Sets the invoiced flag on every line in the collection to the given value.
	 */
	void setLinesToInvoiced(ArrayList<CustomerDownPaymentInvLine> downPaymentLineCollection, boolean value) throws ServerArchipelException;
	
	/**
	 * Lines still to invoice for the customer up to the due date.
	 */
	public ArrayList<CustomerDownPaymentInvLine> getLinesToInvoice(long customerId, Date dueDate) throws ServerArchipelException;
	
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException;
	
}
