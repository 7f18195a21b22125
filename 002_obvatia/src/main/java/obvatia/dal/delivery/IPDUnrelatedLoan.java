/*
 * Declares the data-access contract for UnrelatedLoan records on top of IPersistenceDelegate. It
 * covers lookup by packing note line, processing a loan quantity for a customer and asset product,
 * filtered collections, moving and deleting loans by date, code and customer, and existence
 * checks.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * The abstract modifier adds nothing, since every interface is implicitly abstract.
 */
public abstract interface IPDUnrelatedLoan extends IPersistenceDelegate<UnrelatedLoan>
{
	public PersistentObject getUnrelatedLoanForPackingNoteLine(long packingNoteLineID) throws ServerArchipelException;
	
	/**
	 * Returns a double rather than a persisted object or an ID.
	 */
	public double processUnrelatedLoan(long operatorID, long customerID, long assetProductID, double quantity, String loanCode, String comment, boolean createUnrelatedLoanLinkRecord) throws ServerArchipelException;

	//Variant taking the transaction date of the loan
	public double processUnrelatedLoan(long operatorID, long customerID, long assetProductID, double quantity, String loanCode, String comment, boolean createUnrelatedLoanLinkRecord, java.sql.Date transactionDate) throws ServerArchipelException;
	
	public ArrayList getCollection(long customerID, boolean sortInProductOrder, java.sql.Date date, String loanCode) throws ServerArchipelException;

	public ArrayList getCollectionForLossCharges(long customerID, java.sql.Date date) throws ServerArchipelException;

	public ArrayList getCollectionForSoilTicket(long customerID, java.sql.Date date, boolean sortInProductOrder) throws ServerArchipelException;

	public void moveUnrelatedLoans(java.sql.Date unrelatedLoanDate, java.sql.Date newUnrelatedLoanDate, String unrelatedLoanCode, java.sql.Date packingNoteDate, String packingNoteDocumentNr, long customerID)	throws ServerArchipelException;

	public void deleteUnrelatedLoans(java.sql.Date date, String unrelatedLoanCode, long customerID) throws ServerArchipelException;
	
	public boolean existsOutstandingUnrelatedLoans(long customerID) throws ServerArchipelException;
	
	/**
	 * Unlike every other method here, it declares no ServerArchipelException.
	 */
	public boolean existUnrelatedLoan(long customerID, long productID, long packingNoteLineID, java.sql.Date unrelatedLoanDate, String loanCode);

}
