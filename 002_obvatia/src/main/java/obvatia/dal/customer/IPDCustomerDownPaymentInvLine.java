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
	 * With downPaymentInvoice stores the lines as not invoiced yet; otherwise marks every line in the
	 * collection invoiced, with its credit invoice line.
	 */
	void setLinesToInvoiced(ArrayList<CustomerDownPaymentInvLine> downPaymentLineCollection, boolean downPaymentInvoice) throws ServerArchipelException;
	
	/**
	 * Lines still to invoice for the customer up to the due date.
	 */
	public ArrayList<CustomerDownPaymentInvLine> getLinesToInvoice(long customerId, Date dueDate) throws ServerArchipelException;
	
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException;
	
}
