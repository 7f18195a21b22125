package obvatia.dal.customer;

import obvatia.bl.customer.CustomerDownPayment;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence of the Customer down payment records.
 */
public interface IPDCustomerDownPayment extends IPDPOChild<CustomerDownPayment> {

	/**
	 * Unlike the PersistentObject binders, this takes the parent customer ID separately and a
	 * typed CustomerDownPayment.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, CustomerDownPayment customerDownPayment, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Returns the customer's down payments that fall due on the given date,
	 * marking those already invoiced in a non-credited invoice ending on that date.
	 */
	public ArrayList<CustomerDownPayment> getCustomerDownPaymentsForInvoice(long customerID, java.sql.Date downPaymentDate) throws ServerArchipelException;

	/**
	 * The record's own ID is an input next to customer, cost center and period, so the check is
	 * made against that customer and cost center.
	 */
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Takes the record's own ID along with customer and payment terms, as the overlap check does.
	 */
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException;
}
