package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("all")
public class BillingService extends GenericService
{
	//**** DAL FACTORIES ****
	private IPDInvoiceHeader					pdInvoiceHeader;
	private IPDARTransaction					pdARTransaction;
	private IPDStatementLine					pdStatementLine;
	private IPDSoilTicket						pdSoilTicket;
	private IPDSoilTicketLine					pdSoilTicketLine;
	private IPDSoilCount						pdSoilCount;
	private IPDSoilCountLine					pdSoilCountLine;

	private IPDCashApplication					pdCashApplication;

	public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate) throws ServerArchipelException
	{
		Iterator<ARTransaction> it = debits.iterator();
		long typeDebit2_id = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 2);
		long typeDebit4_id = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 4);
		long typeCredit4_id = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "C", "TYPENUMBER", 4);

		Timestamp applyTimestampToday = applyDate != null ? new Timestamp(applyDate.getTime()) : new Timestamp(System.currentTimeMillis());
		long currentSystemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
		Date applyDateToday = applyDate != null ? applyDate : new Date(System.currentTimeMillis());
		ARTransaction at, at1;
		double appliedAmount;
		double limit;
		at1 = null;

		ArrayList debitIDs = new ArrayList();
		at = new ARTransaction(parentTransactionID);
		pdARTransaction.load(at);
		int decimals = at.getCurrency().getInvoiceAmountDecimals();
		// Tolerance is one tenth of the currency's smallest invoice unit: with 2 decimals, limit =
		// 10^-3 = 0.001. Any open remainder inside +/-limit counts as fully settled, so rounding
		// noise never triggers a write-off.
		limit = Math.pow(10, -(decimals+1));
		// For a negative parent amount the limit is made negative so the comparison at the
		// write-off check still brackets zero from both sides.
		if (at.getAmount() < 0){
			limit = -limit;
		}
		while (it.hasNext())
		{
		 //LOOP THROUGH ALL DEBITS OF THE PAYMENT A: CREATE A CASH APPLICATION LINE FOR EVERY INVOICE / OVERPAYMENT B: CREATE WRITEOFF TRANSACTION / C: CREATE A DISCOUNT TRANSACTION IF NECESSARY
			at1 = it.next();
			pdARTransaction.load(at1);
			debitIDs.add(at1.getID());
			CashApplication ca = null;
			// For a type-2 debit the cash application is keyed on the original transaction, not on
			// the debit itself, so repeated applications against the same original add up into one
			// record instead of creating duplicates.
			ca = pdCashApplication.getExistingCashApplication(at1.getARTransactionType().getID() == typeDebit2_id ? at1.getOriginalArtransaction() : at1.getID(), at.getID());
			if (ca == null){
				ca = new CashApplication();
				ca.setCreditARTransaction(at);
				if (at1.getARTransactionType().getID() == typeDebit2_id){
					ca.setDebitARTransaction(new ARTransaction(at1.getOriginalArtransaction()));
				} else {
					ca.setDebitARTransaction(at1);
				}
				ca.setApplyDate(applyDateToday);
				ca.setApplyTimestamp(applyTimestampToday);
				ca.setApplySystemUserID(currentSystemUserID);
				ca.setAmount(at1.getAppliedAmount());
				ca.setUnapplyDate(null);
				ca.setUnapplyTimestamp(null);
				ca.setUnapplySystemUserID(-1);
				ca.setUnapplied_YN(false);
				ca.setOrigin((byte)1);
				pdCashApplication.create(ca);
			} else {
				// An existing application accumulates the newly applied amount; it is stored, not
				// recreated.
				ca.setAmount(ca.getAmount() + at1.getAppliedAmount());
				pdCashApplication.store(ca);
			}
			// The debit is reloaded after the cash application is written so its totals reflect
			// that write before the remit batch is set and stored.
			pdARTransaction.load(at1);
			at1.setRemitBatch(at.getRemitBatch());
			pdARTransaction.store(at1);
			// The parent is refreshed so its remit batch and identification read below match what
			// is stored.
			pdARTransaction.loadInfo(at);
			appliedAmount = at1.getTotalAppliedAmount();

			// Open remainder = amount - (applied + discount). Example: 100.00 - (99.50 + 0) =
			// 0.50, outside 0.001, so a write-off is considered.
			if ((at1.getAmount() - (appliedAmount + at1.getDiscount())) > limit || (at1.getAmount() - (appliedAmount + at1.getDiscount())) < -limit)//BEGIN TRANSACTION WRITEOFF
			{
				// The amount is rounded to the currency decimals before subtracting, so the
				// write-off covers the exact open rest. Example: 100.004 rounds to 100.00, and
				// 100.00 - 99.50 = 0.50.
				double openDiff = (ABSUtil.round(at1.getAmount(), decimals) - (appliedAmount + at1.getDiscount()));
				// A write-off is made only when the debit has a write-off type. A positive rest is
				// written off for any debit, a negative rest only when the debit amount itself is
				// negative.
				if ((openDiff > 0 || (openDiff < 0 && at1.getAmount() < 0)) && at1.getWriteOff() != null) //BEGIN TRANSACTION WRITEOFF
				{
					ARTransaction arWriteOff = (ARTransaction) at1.makeCopy();
					arWriteOff.setDebitCredit("C");
					arWriteOff.setRemitIdentification(at.getRemitIdentification());
					arWriteOff.setARTransactionType(at1.getWriteOff());
					arWriteOff.setAmount(openDiff);
					arWriteOff.setOrigin(6);
					// For a type-2 debit the write-off gets the same original-transaction link, so
					// its cash application below points at that original too.
					arWriteOff.setOriginalArtransaction(at1.getOriginalArtransaction());
					arWriteOff.setARBalance(null);
					arWriteOff.setParentARTransaction(null);
					arWriteOff.setTotalAppliedAmount(0);
					arWriteOff.setRemitBatch(at.getRemitBatch());
					arWriteOff.setArtransactionDate(at.getArtransactionDate());
					pdARTransaction.create(arWriteOff);

					CashApplication caWriteOff = new CashApplication();
					caWriteOff.setCreditARTransaction(arWriteOff);
					if (at1.getARTransactionType().getID() == typeDebit2_id){
						caWriteOff.setDebitARTransaction(new ARTransaction(at1.getOriginalArtransaction()));
					} else {
						caWriteOff.setDebitARTransaction(at1);
					}
					caWriteOff.setApplyDate(applyDateToday);
					caWriteOff.setApplyTimestamp(applyTimestampToday);
					caWriteOff.setApplySystemUserID(currentSystemUserID);
					caWriteOff.setAmount(openDiff);
					caWriteOff.setUnapplyDate(null);
					caWriteOff.setUnapplyTimestamp(null);
					caWriteOff.setUnapplySystemUserID(-1);
					caWriteOff.setUnapplied_YN(false);
					caWriteOff.setOrigin((byte)1);
					pdCashApplication.create(caWriteOff);
					pdARTransaction.loadInfo(at1);
					pdARTransaction.loadInfo(arWriteOff);

				}//END TRANSACTION WRITEOFF
			}

			// A discount line is created only when the discount has the same sign as the parent
			// amount; a zero discount never creates one.
			if(((at.getAmount() >= 0) && (at1.getDiscount() > 0)) || ((at.getAmount() < 0) && (at1.getDiscount() < 0))) //BEGIN TRANSACTION DISCOUNT
			{
				ARTransaction arDiscount = (ARTransaction) at1.makeCopy();
				arDiscount.setDebitCredit("C");
				arDiscount.setARTransactionType(new ARTransactionType(typeCredit4_id));
				// The discount amount is rounded to the currency decimals, and its cash
				// application below uses that same rounded value so both records match.
				arDiscount.setAmount(ABSUtil.round(at1.getDiscount(), decimals));
				arDiscount.setRemitBatch(at.getRemitBatch());
				arDiscount.setARBalance(null);
				arDiscount.setParentARTransaction(null);
				arDiscount.setTotalAppliedAmount(0);
				arDiscount.setRemitIdentification(at.getRemitIdentification());
				pdARTransaction.create(arDiscount);

				CashApplication caDiscount = new CashApplication();
				caDiscount.setCreditARTransaction(arDiscount);
				if (at1.getARTransactionType().getID() == typeDebit2_id){
					caDiscount.setDebitARTransaction(new ARTransaction(at1.getOriginalArtransaction()));
				} else {
					caDiscount.setDebitARTransaction(at1);
				}
				caDiscount.setApplyDate(applyDateToday);
				caDiscount.setApplyTimestamp(applyTimestampToday);
				caDiscount.setApplySystemUserID(currentSystemUserID);
				caDiscount.setAmount(ABSUtil.round(at1.getDiscount(), decimals));
				caDiscount.setUnapplyDate(null);
				caDiscount.setUnapplyTimestamp(null);
				caDiscount.setUnapplySystemUserID(-1);
				caDiscount.setUnapplied_YN(false);
				caDiscount.setOrigin((byte)1);
				pdCashApplication.create(caDiscount);

				pdARTransaction.loadInfo(at1);
				pdARTransaction.loadInfo(arDiscount);
			}	//END TRANSACTION DISCOUNT
		}//END LOOP INVOICTRANSACTIONS

		// When the flag is set, the remaining difference is booked as a type-4 debit against the
		// parent, so the overpayment no longer stays open on the parent.
		if (discount) 	{	//BEGIN TRANSACTION OVERPAYMENT	clean overpayment

			ARTransaction arOverpayment = (ARTransaction) at.makeCopy();
			arOverpayment.setDebitCredit("D");
			arOverpayment.setAmount(ABSUtil.round(difference, decimals));
			arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4_id));
			arOverpayment.setARBalance(null);
			arOverpayment.setTotalAppliedAmount(0);
			arOverpayment.setParentARTransaction(null);
			// With no debits in the list the overpayment keeps the invoice number copied from the
			// parent.
			if (debitIDs != null && debitIDs.size() > 0)
			{
				long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(debitIDs);
				arOverpayment.setInvoiceNumber(maxInvoiceNumber);
			}
			try{
				pdARTransaction.create(arOverpayment);
			} catch (Exception ex){
				// Only a duplicate-index error is retried, and only once. The retry changes just
				// the remit identification; if the second create also fails, that error leaves
				// this method.
				if (ex instanceof SQLException && ((SQLException)ex).getErrorCode() ==ExceptionHandlerServer.DUP_VAL_ON_INDEX)
				{
					String remitIdentif = null;
					int itemNo = 1;
					if (arOverpayment.getRemitIdentification() != null)
					{
						String ri = arOverpayment.getRemitIdentification();
						// Example: "R1" becomes "R1__1" and "R1__1" becomes "R1__2". A suffix
						// after the last "__" that is not a number makes parseInt throw.
						if (ri.lastIndexOf("__") != -1)
						{
							// the item number follows the last "__" separator
							int separatorEnd = ri.lastIndexOf("__") + 2;
							String i = ri.substring(separatorEnd, ri.length());
							itemNo = Integer.parseInt(i) + 1;
							remitIdentif = ri.substring(0, separatorEnd) + itemNo;
							arOverpayment.setRemitIdentification(remitIdentif);
						}
						else
						{
							ri = ri + "__" + itemNo;
							remitIdentif = ri + "";
							arOverpayment.setRemitIdentification(remitIdentif);
						}
					}
					else
					{
						// A missing identification becomes "__1".
						remitIdentif = "__" + itemNo;
						arOverpayment.setRemitIdentification(remitIdentif);
					}
					pdARTransaction.create(arOverpayment);
				} else {
					// Any other create failure rolls back before the handler is called.
					Transaction.rollback();
					ExceptionHandlerServer.handle(ex);
				}
			}

			CashApplication caOverpayment = new CashApplication();
			caOverpayment.setCreditARTransaction(at);
			caOverpayment.setDebitARTransaction(arOverpayment);
			caOverpayment.setApplyDate(applyDateToday);
			caOverpayment.setApplyTimestamp(applyTimestampToday);
			caOverpayment.setApplySystemUserID(currentSystemUserID);
			caOverpayment.setAmount(ABSUtil.round(difference, decimals));
			caOverpayment.setUnapplyDate(null);
			caOverpayment.setUnapplyTimestamp(null);
			caOverpayment.setUnapplySystemUserID(-1);
			caOverpayment.setUnapplied_YN(false);
			caOverpayment.setOrigin((byte)1);
			pdCashApplication.create(caOverpayment);

			pdARTransaction.loadInfo(at);
			pdARTransaction.loadInfo(arOverpayment);
		} //END TRANSACTION OVERPAYMENT
	}

	/**
	 * Returns null when the statement query finds nothing. Otherwise it returns a list that may be
	 * empty, because null numbers and headers that fail to load or are not found are skipped
	 * silently.
	 */
	public java.util.ArrayList getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException
	{
	    ArrayList result = null;
	    result = pdStatementLine.getInvoicesToPrintForStatement(statements, printStatementCutOffDateList);
	    ArrayList invoices = null;
	    if (result != null && result.size() > 0){
	    	invoices = new ArrayList();
	    	Iterator it = result.iterator();
	    	while (it.hasNext())
	    	{
	    		Object obj = it.next();
	    		if (obj != null)
	    		{
	    			// The query result holds invoice numbers as Long values; any other element
	    			// type fails on this cast.
	    			long invNr = (Long)obj;
	    			InvoiceHeader h = null;
	    			try{
	    				h = pdInvoiceHeader.getDocumentHeaderByNumber(invNr, 1);
	    			} catch (Exception ex){
	    				h = null;
	    			}
	    			if (h != null){
	    				invoices.add(h);
	    			}
	    		}
	    	}
	    	return invoices;
	    }
	    return invoices;
	}

	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode) throws ServerArchipelException
	{
		reloadSoilQuantities(soilHeader, countMode, false);
	}

	/**
	 * Rereads the stored header, and its lines when the caller holds lines, then merges the stored
	 * counts into the caller's objects. The timestamp and user are always copied back.
	 */
	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode, boolean forBagTags) throws ServerArchipelException
	{
		SoilHeader newSoilHeader = null;
		if (soilHeader instanceof SoilCount)
		{
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo((SoilCount)newSoilHeader);
		}else{
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo((SoilTicket)newSoilHeader);
		}
		if (soilHeader.getAllSoilLines() != null && soilHeader.getAllSoilLines().size() > 0)
		{
			if (newSoilHeader instanceof SoilCount)
			{
				newSoilHeader.setAllSoilLines(pdSoilCountLine.loadAll(newSoilHeader.getID()));
			}else{
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(newSoilHeader.getID()));
			}
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), newSoilHeader, countMode, forBagTags);
		}
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}

	/**
	 * Merges stored lines into the caller's lines flagged 'U', matched by ID. Each matched stored
	 * line is removed from newSoilLines, so each stored line is used at most once. Unflagged or
	 * unmatched lines keep their values, and the new list is changed by this call.
	 */
	public static void reloadSoilLines(ArrayList newSoilLines, ArrayList oldSoilLines, SoilHeader newSoilHeader, int countMode, boolean forBagTags)
	{
		if (newSoilLines != null && newSoilLines.size() > 0)
		{
			SoilLine scl = null;
			SoilLine newScl = null;
			Iterator it = oldSoilLines.iterator();
			while (it.hasNext())
			{
				scl = (SoilLine)it.next();
				if (scl.getDbFlag() == 'U')// only lines flagged for update are merged
				{
					boolean found = false;
					Iterator it2 = newSoilLines.iterator();
					while (it2.hasNext() && found == false)
					{
						newScl = (SoilLine)it2.next();
						found = (newScl.getID() == scl.getID()) ? true : false;
						if (found)
						{
							it2.remove();
						}
					}
					if (found)
					{
						scl.setSystemUserID(newScl.getSystemUserID());
						scl.setTimestamp(newScl.getTimestamp());
						if (newSoilHeader instanceof SoilCount)
						{
							// In count mode 1 the stored counts replace the caller's values. Any
							// other mode adds the caller's entered quantities on top of the stored
							// counts.
							if (countMode == 1)
							{
								scl.setCountAbused(newScl.getCountAbused());
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							else
							{
								// -999 stands for "no value" and is treated as 0 when adding.
								// Example: stored -999 plus entered 5 gives 5; stored 3 plus
								// entered 5 gives 8. An entered 0 or -999 leaves the line's count
								// unchanged.
								if (scl.getAbused() != -999 && scl.getAbused() != 0){
									scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
								}
								if (scl.getCounted() != -999 && scl.getCounted() != 0){
									scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
								}else if(forBagTags){
									scl.setCountKeyPad(newScl.getCountKeyPad());								
								}
								if (scl.getCountLightFrame() != newScl.getCountLightFrame()){
									scl.setCountLightFrame(newScl.getCountLightFrame());
								}
								if (scl.getCountConverted() != newScl.getCountConverted()){
									scl.setCountConverted(newScl.getCountConverted());
								}
								if (scl.getHeavySoil() != 0){
									scl.setCountHeavySoil(newScl.getCountHeavySoil() + scl.getHeavySoil());		
								}
								if (scl.getCleanReturn() != 0){
									scl.setCountCleanReturn(newScl.getCountCleanReturn() + scl.getCleanReturn());
								}
							}
						}
						else{
							// Ticket lines always take a value: they add when something was
							// entered and otherwise take the stored count.
							if (scl.getAbused() != -999 && scl.getAbused() != 0)
							{
								scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
							}
							else
							{
								scl.setCountAbused(newScl.getCountAbused());
							}

							if (scl.getCounted() != -999 && scl.getCounted() != 0)
							{
								scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
							}
							else
							{
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							if (scl.getCountLightFrame() != newScl.getCountLightFrame())
							{
								scl.setCountLightFrame(newScl.getCountLightFrame());
							}
							if (scl.getCountConverted() != newScl.getCountConverted())
							{
								scl.setCountConverted(newScl.getCountConverted());
							}
						}
					}
				}
			}
		}
	}
}
