package obvatia.dal.billing;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ReversePaymentException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {
	private IPDARTransactionType pdARTransactionType;
	private IPDCreditCardTransaction pdCreditCardTrans;
	private IPDCashApplication pdCashApplication;
	private BillingService billingService;
    
	
	/**
	 * Creates a debit of the same amount as payment artransactionID, dated today, with origin 6,
	 * then reverses the payment against it. The debit is saved before the reversal, so it stays
	 * even if the reversal fails later.
	 */
	public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ReversePaymentException, ServerArchipelException{
		ARTransaction cat = new ARTransaction(artransactionID);
		loadInfo(cat);
		
		Date cDate = new Date(System.currentTimeMillis());
		
		ARTransaction undoTrans = new ARTransaction();
		undoTrans.setBusinessUnit(cat.getBusinessUnit());
		undoTrans.setBillToCustomerLinK(cat.getBillToCustomerLinK());
		undoTrans.setDelToCustomerLink(null);
		undoTrans.setArtransactionDate(cDate);
		undoTrans.setDebitCredit("D");
		undoTrans.setARTransactionType(new ARTransactionType(transactionTypeID)); 
		undoTrans.setCurrency(cat.getCurrency());
		undoTrans.setAmount(cat.getAmount());
		undoTrans.setRoute(null);
		undoTrans.setPaymenttype(cat.getPaymenttype());  
		undoTrans.setRemitIdentification(cat.getRemitIdentification());  
		undoTrans.setInvoiceNumber(0);
		undoTrans.setRemark(remark);
		undoTrans.setRemitBatch(null);
		undoTrans.setInvoiceHeader(null);
		undoTrans.setExportStatus(0);
		undoTrans.setARBalance(null);					
		undoTrans.setParentARTransaction(null);
	    undoTrans.setClientLink(null);
	    
	    undoTrans.setCommissionCalculated(false);
	    undoTrans.setProcessBusinessUnitID(this.getSession().getCurrentBusinessUnit());
	    
	    undoTrans.setOriginalArtransaction(cat.getOriginalArtransaction());
	    undoTrans.setOrigin(6);
	    
	    undoTrans.setID(create(undoTrans));
	   
	    reversePayment(cat, undoTrans, cDate, recordNsfFee, remark, true);
	    
	    
	}
	
	/**
	 * Uses a caller-supplied neutralizing debit, sets its amount to the payment's amount and
	 * stores it, then reverses without an NSF fee or a new remark.
	 */
	public void reversePayment(long artransactionID,  ARTransaction neutralizingARTrans, Date in_cDate) throws ReversePaymentException, ServerArchipelException{
		try{
			ARTransaction cat = new ARTransaction(artransactionID);
			loadInfo(cat);
			
			neutralizingARTrans.setAmount(cat.getAmount());
			store(neutralizingARTrans);
						
		    reversePayment(cat, neutralizingARTrans, in_cDate, false, null, false);
		    
		}catch(Exception e){
		    if (e instanceof ReversePaymentException){
		       throw (ReversePaymentException)e;
		    }else{
		       ExceptionHandlerServer.handle(e);
		    }
		}    
	}
	
	
	
	/**
	 * Reverses payment cat with debit undoTrans. It unapplies every cash application of cat, then
	 * applies cat fully against undoTrans. It can add an NSF fee and mark a card transaction with
	 * status 4. Only ReversePaymentException is rethrown as is; every other exception goes to
	 * ExceptionHandlerServer.handle.
	 */
	public void reversePayment(ARTransaction cat, ARTransaction undoTrans, Date cDate, boolean recordNsfFee, String remark, boolean calledFromCashApp) throws ReversePaymentException, ServerArchipelException{
		int throwReversePaymentExceptionType = -1;
		
		try{
			//unapply all the previous one
			unapplyPayment(cat.getID(), remark);
	
			Timestamp timestampcDate = new Timestamp(cDate.getTime());
			long currentSystemUserID = getSession().getSysUserProfile().getID();

		//#Second step is to reverse the payment itself .. 
		
			CashApplication caUndo = new CashApplication();
			caUndo = new CashApplication();
			caUndo.setCreditARTransaction(cat);
			caUndo.setDebitARTransaction(undoTrans);
			caUndo.setApplyDate(cDate);
			caUndo.setApplyTimestamp(timestampcDate);
			caUndo.setApplySystemUserID(currentSystemUserID);
			// The reversal always covers the whole payment amount, not what is still open.
			caUndo.setAmount(cat.getAmount());
			caUndo.setUnapplyDate(null);
			caUndo.setUnapplyTimestamp(null);
			caUndo.setUnapplySystemUserID(-1);
			caUndo.setUnapplied_YN(false);
			caUndo.setOrigin((byte) 1);
			     
			
			genericCreate(caUndo);	
		
			if (recordNsfFee){
			  //#Third step is to record an NSF fee ?	
				ARTransactionType nsfFeeTransType = pdARTransactionType.getARTransactionTypeForUsage(5, null, -1);
				
				Float f = AppServer.getFloatSettingValue("NSFFEE");
				// With no NSFFEE setting the fee is still created, with amount 0.
				float nsfFeeSysSetting = f == null ? 0.0F : f.floatValue();
				
			    ARTransaction nsfFee = new ARTransaction();
			    nsfFee.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
			    nsfFee.setBillToCustomerLinK(cat.getBillToCustomerLinK());
			    nsfFee.setDelToCustomerLink(null);
			    nsfFee.setArtransactionDate(cDate);
			    nsfFee.setDebitCredit("D");
			    nsfFee.setARTransactionType(nsfFeeTransType); 
			    nsfFee.setCurrency(cat.getCurrency());
			    nsfFee.setAmount(nsfFeeSysSetting);
			    nsfFee.setRoute(null);
			    nsfFee.setPaymenttype(cat.getPaymenttype());  
			    nsfFee.setRemitIdentification(cat.getRemitIdentification());  
			    nsfFee.setInvoiceNumber(0);
			    nsfFee.setRemark(remark);
			    nsfFee.setRemitBatch(null);
			    nsfFee.setInvoiceHeader(null);
			    nsfFee.setExportStatus(0);
			    nsfFee.setARBalance(null);					
			    nsfFee.setParentARTransaction(null);
			    nsfFee.setClientLink(null);
			    nsfFee.setCommissionCalculated(false);
			    nsfFee.setProcessBusinessUnitID(this.getSession().getCurrentBusinessUnit());
			    nsfFee.setIsOpen_YN(true);
			    
			    // An open NSF fee equal to this one (same customer, date, type, amount and remark)
			    // means the fee was already recorded, so none is created and exception type 1 is
			    // raised at the end.
			    long existingNsfFeeID = getUnique(nsfFee);
			    if (existingNsfFeeID> 0){
			    	throwReversePaymentExceptionType = 1;
			    	
			    }else{
			    	nsfFee.setID(create(nsfFee));
			    }
			}
			
			if (hasCreditCardInterface()){
			   CreditCardTransaction cct = null;
			   try{
				   // A failed lookup is only logged, so card problems never stop the reversal.
				   cct = billingService.findCreditCardTransaction(cat.getID());
			   } catch(Exception e){
				   ExceptionHandlerServer.handleWithLogOnly(e, "");
			   }
			   
			   // Only card transactions in status 0 or 3 move to status 4; others keep their
			   // status.
			   if (cct != null 
					   && (cct.getStatus() == 0 || cct.getStatus() == 3)){
				   pdCreditCardTrans.updateCreditCardTransactionStatus(cct.getID(), 4);
			   }
			}

			// The NSF duplicate is raised only here, after the reversal, the optional fee and the
			// card status update have all been done. The caller still gets type 1 while that work
			// has already been written.
			if (throwReversePaymentExceptionType > 0){
				throw new ReversePaymentException(throwReversePaymentExceptionType);
			}
		}catch(Exception e){
		    if (e instanceof ReversePaymentException){
		       throw (ReversePaymentException)e;
		    }else{
		       ExceptionHandlerServer.handle(e);
		    }
		}
	}
	
	
	public void unapplyPayment(long artransactionID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException{
		unapplyPayment(artransactionID, null, debitTransWithNeutralizingWriteOffs);
	}
	
	public void unapplyPayment(long artransactionID) throws Exception{
		unapplyPayment(artransactionID, null, null);
	}
	
	public void unapplyPayment(long artransactionID, String newRemark) throws Exception{
		unapplyPayment(artransactionID, newRemark, null);
	}
	
	/**
	 * Marks each applied cash application of the payment as unapplied now, by the current user.
	 * The debit of each one then gets its write-offs neutralized and its discounts compensated. A
	 * blank or whitespace-only newRemark keeps the old remark.
	 */
	private void unapplyPayment(long artransactionID, String newRemark, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException{
		ARTransaction artrans = new ARTransaction(artransactionID);
		loadInfo(artrans);
		if(newRemark != null && !newRemark.trim().equals("")){
			artrans.setRemark(newRemark);
		}
		artrans.setOrigin(6);
		store(artrans);
		
		ArrayList appliedCashApplications = pdCashApplication.getAppliedCashApplications(artransactionID);
		CashApplication ca;
		
		Iterator it = appliedCashApplications.iterator();
		
		double am = 0;
		
		while(it.hasNext()){
			ca = (CashApplication)it.next();
			// Reset for each debit, so write-off sums from one debit never count toward the next.
			am = 0;
			
			ARTransaction at = ca.getDebitARTransaction();
			
			load(at);

			Date applyDateToday = new Date(System.currentTimeMillis());
			Timestamp applyTimestampToday = new Timestamp(System.currentTimeMillis());
			long currentSystemUserID = getSession().getSysUserProfile().getID();
			
			
			ca.setUnapplied_YN(true);
			ca.setUnapplyDate(applyDateToday);
			ca.setUnapplyTimestamp(applyTimestampToday);
			ca.setUnapplySystemUserID(currentSystemUserID);
			
			genericStore(ca);
			
			am += checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, at.getID());
			compensateCreditDiscount(at, am, false, 4);
			if((at.getARTransactionType().getTypeNumber() == 4)){
				compensateDebitDiscount(at, false, 4);	
				
			}
			
			// Type 1 debits lose their remit batch once they are no longer paid by this payment.
			if(at.getARTransactionType().getTypeNumber() == 1){
                // nullify RemitBatch in debit transaction before unapplication
				loadInfo(at);
				at.setRemitBatch(null);
				try{
				  store(at);
				}catch(Exception e){
					throw e;
				}
			}
		}
	}
	

	/**
	 * Returns the total amount of all write-offs mapped to debit at_ID, including those not
	 * neutralized. Credit write-offs with an applied cash application on this debit get a new
	 * debit, with the selected neutralizing type, applied against them. Their old application is
	 * unapplied and their invoice link is cleared. Returns 0 for a null map or an unknown debit.
	 */
	private double checkWriteOffTransAndNeutralizeThem(HashMap debitTransWithNeutralizingWriteOffs, long at_ID) throws ServerArchipelException{		
		if(debitTransWithNeutralizingWriteOffs == null){
			return 0;
		}
		
		double amount = 0;
		
		if(debitTransWithNeutralizingWriteOffs.containsKey(at_ID)){
			HashMap neutralizingWriteOffARTrans = (HashMap)debitTransWithNeutralizingWriteOffs.get(at_ID);
			
			if(neutralizingWriteOffARTrans != null && neutralizingWriteOffARTrans.size() > 0){
				Iterator ithm = neutralizingWriteOffARTrans.keySet().iterator();
				ARTransaction writeOffRTrans;
				
				while(ithm.hasNext()){
					writeOffRTrans = (ARTransaction)ithm.next();
					ARTransactionType neutralizingArTransType = (ARTransactionType)neutralizingWriteOffARTrans.get(writeOffRTrans);
					
					loadInfo(writeOffRTrans);
					
					// Loaded as a separate object so the neutralizing debit copies the write-off's
					// fields without changing writeOffRTrans itself.
					ARTransaction artNeu = new ARTransaction(writeOffRTrans.getID());
					loadInfo(artNeu);
					
					if(writeOffRTrans.getDebitCredit().equals("C")){
						CashApplication ca = null;
						ca = pdCashApplication.getWriteOffCashApplicationTransaction(at_ID, writeOffRTrans.getID(), true);
						if(ca != null){
							artNeu.setDebitCredit("D");
							artNeu.setAmount(writeOffRTrans.getAmount());
							artNeu.setARTransactionType(neutralizingArTransType);
							artNeu.setInvoiceNumber(0);
							artNeu.setInvoiceHeader(null);
							artNeu.setOriginalArtransaction(-1);
							artNeu.setTotalAppliedAmount(0);
							artNeu.setIsOpen_YN(true);
							create(artNeu);
							
							Date dateToday = new Date(System.currentTimeMillis());
							Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
							long currentSystemUserID = getSession().getSysUserProfile().getID();
							
							ca.setUnapplied_YN(true);
							ca.setUnapplyDate(dateToday);
							ca.setUnapplySystemUserID(currentSystemUserID);
							ca.setUnapplyTimestamp(timestampToday);
							genericStore(ca);
							
							CashApplication caNew = new CashApplication();
							caNew.setCreditARTransaction(writeOffRTrans);
							caNew.setDebitARTransaction(artNeu);
							caNew.setApplyDate(dateToday);
							caNew.setApplyTimestamp(timestampToday);
							caNew.setApplySystemUserID(currentSystemUserID);
							caNew.setAmount(artNeu.getAmount());
							caNew.setUnapplyDate(null);
							caNew.setUnapplyTimestamp(null);
							caNew.setUnapplySystemUserID(-1);
							caNew.setUnapplied_YN(false);
							caNew.setOrigin((byte) 1);
							
							genericCreate(caNew);
							
							writeOffRTrans.setOriginalArtransaction(writeOffRTrans.getID());
							writeOffRTrans.setInvoiceNumber(0);
							writeOffRTrans.setInvoiceHeader(null);
							store(writeOffRTrans);	
						}	
					}
					// Added for every mapped write-off, whether or not it was neutralized above.
					amount += writeOffRTrans.getAmount();
				}
				return amount;
			}
		}
		return amount;
	}
	
	
	/**
	 * Unapplies only the cash applications between debit artransactionID and paymentID, or one
	 * application when cashApplicationID picks it. It also unapplies any debit-discount
	 * application of the payment, after that discount is compensated with a credit.
	 */
	public void unapplySelectedPayment(long artransactionID, long paymentID,
			HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException{
		ARTransaction arDebit = new ARTransaction(artransactionID);
		
		arDebit = getMinInfo(artransactionID);
		
		ARTransaction payment = new ARTransaction(paymentID);
		loadInfo(payment);
		
		ArrayList cashApplications = null;
		try{
		   cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(artransactionID, paymentID, cashApplicationID);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		Date applyDateToday = new Date(System.currentTimeMillis());
		Timestamp applyTimestampToday = new Timestamp(System.currentTimeMillis());
		long currentSystemUserID = getSession().getSysUserProfile().getID();
		
		// If the lookup failed and the handler returned, cashApplications is still null here.
		Iterator it = cashApplications.iterator();
		while(it.hasNext()){
			CashApplication ca = (CashApplication)it.next();
			ca.setUnapplied_YN(true);
			ca.setUnapplyDate(applyDateToday);
			ca.setUnapplyTimestamp(applyTimestampToday);
			ca.setUnapplySystemUserID(currentSystemUserID);
			
			genericStore(ca);
		}
		
		double am = 0;
		try{
		   am +=	checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, artransactionID);
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		compensateCreditDiscount(arDebit, am, true, 4);
		
		
		CashApplication debitDiscount = null;
		try{
		  debitDiscount = pdCashApplication.getDiscountDebit(paymentID);
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		
		if(debitDiscount != null){
			ARTransaction atDD = debitDiscount.getDebitARTransaction();
			load(atDD);
			compensateDebitDiscount(atDD, false, 4);
			debitDiscount.setUnapplied_YN(true);
			debitDiscount.setUnapplyDate(applyDateToday);
			debitDiscount.setUnapplyTimestamp(applyTimestampToday);
			debitDiscount.setUnapplySystemUserID(currentSystemUserID);
			
			genericStore(debitDiscount);
		}
	
		if(arDebit.getARTransactionType().getTypeNumber() == 1){
			// nullify RemitBatch in debit transaction before unapplication
			loadInfo(arDebit);
			arDebit.setRemitBatch(null);
			try{
			  store(arDebit);
			}catch(Exception e){
				throw e;
			}
		}
	}
	
	
	/**
	 * Only acts on a debit of type 4. It offsets the debit with a credit of type typeNo. An
	 * identical existing credit has its open amount updated instead of getting a duplicate.
	 * updateDebitWithTheDiscount is not read.
	 */
	public void compensateDebitDiscount(ARTransaction at, boolean updateDebitWithTheDiscount, int typeNo)throws ServerArchipelException {
		if(at.getDebitCredit().equals("D") 
				&& at.getARTransactionType().getTypeNumber() == 4){
			
			ARTransaction atDC = new ARTransaction();

			atDC.setDebitCredit("C");
			atDC.setARTransactionType((ARTransactionType)pdARTransactionType.getARTransactionType("C", typeNo));
			atDC.setAmount(at.getAmount());
			atDC.setInvoiceNumber(0);
			atDC.setInvoiceHeader(null);
			atDC.setBusinessUnit(at.getBusinessUnit());
			atDC.setBillToCustomerLinK(at.getBillToCustomerLinK());
			atDC.setCurrency(at.getCurrency());
			atDC.setArtransactionDate(at.getArtransactionDate());
			atDC.setPaymenttype(4);
			atDC.setExportStatus(0);

			
			long otherArTransactionSimilarWithArDebitID = verifyIfAnyOtherTransactionExist(atDC.getBusinessUnit().getID(), atDC.getArtransactionDate(), 
					atDC.getBillToCustomerLinK().getID(), atDC.getARTransactionType().getID(), atDC.getInvoiceNumber(), atDC.getRemitIdentification(), atDC.getDebitCredit());
			
			if(otherArTransactionSimilarWithArDebitID == -1){
			  create(atDC);
			}else{
				atDC.setID(otherArTransactionSimilarWithArDebitID);
				
				ArrayList ar = new ArrayList();
				ar.add(Long.valueOf(otherArTransactionSimilarWithArDebitID));
				updateAmountForOpenDiference(atDC.getAmount(), ar);
			}
			
			// the cash application between debit discount and debit is only created if none exists yet
			ArrayList cashApplications = null;
			try{
				cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(at.getID(), atDC.getID(), -1);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
			// A null list from a failed lookup is treated like an empty one, so the application is
			// created.
			if(cashApplications == null || cashApplications.size() == 0){	
				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();
				
				CashApplication caDC = new CashApplication();
				caDC.setCreditARTransaction(atDC);
				caDC.setDebitARTransaction(at);
				caDC.setApplyDate(dateToday);
				caDC.setApplyTimestamp(timestampToday);
				caDC.setApplySystemUserID(currentSystemUserID);
				caDC.setAmount(at.getAmount());
				caDC.setUnapplyDate(null);
				caDC.setUnapplyTimestamp(null);
				caDC.setUnapplySystemUserID(-1);
				caDC.setUnapplied_YN(false);
				caDC.setOrigin((byte) 1);
				
				genericCreate(caDC);
			}
		}		
	}
	
	/**
	 * Turns the debit's credit discount into a new debit of type typeNo applied to it, after the
	 * old discount application is unapplied. updateDebitWithTheDiscount is not read.
	 */
	public void compensateCreditDiscount(ARTransaction at, double am, boolean updateDebitWithTheDiscount, int typeNo) throws ServerArchipelException{
		// Runs only while the open balance (amount minus total applied) still covers the
		// neutralized write-off sum am. Example: amount 100, applied 30, am 50 gives 20, so it
		// runs; am 80 gives -10, so nothing happens.
		if(((at.getAmount() - at.getTotalAppliedAmount()) - am) >= 0){
			CashApplication ca = null;			
			
			try{
				ca = pdCashApplication.getDiscountCredit(at.getID());
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
			
			if(ca != null){
				ARTransaction atDC = ca.getCreditARTransaction();
				load(atDC);
				
				ARTransaction atDD = new ARTransaction();

				atDD.setDebitCredit("D");
				atDD.setARTransactionType((ARTransactionType)pdARTransactionType.getARTransactionType("D", typeNo));
				atDD.setAmount(atDC.getAmount());
				atDD.setInvoiceNumber(0);
				atDD.setInvoiceHeader(null);
				atDD.setBusinessUnit(atDC.getBusinessUnit());
				atDD.setBillToCustomerLinK(atDC.getBillToCustomerLinK());
				atDD.setCurrency(atDC.getCurrency());
				atDD.setArtransactionDate(atDC.getArtransactionDate());
				atDD.setPaymenttype(4);
				atDD.setExportStatus(0);				
				
				create(atDD);
				
				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();
				
				ca.setUnapplied_YN(true);
				ca.setUnapplyDate(dateToday);
				ca.setUnapplySystemUserID(currentSystemUserID);
				ca.setUnapplyTimestamp(timestampToday);
				genericStore(ca);
				
				CashApplication caDD = new CashApplication();
				caDD.setCreditARTransaction(atDC);
				caDD.setDebitARTransaction(atDD);
				caDD.setApplyDate(dateToday);
				caDD.setApplyTimestamp(timestampToday);
				caDD.setApplySystemUserID(currentSystemUserID);
				caDD.setAmount(atDC.getAmount());
				caDD.setUnapplyDate(null);
				caDD.setUnapplyTimestamp(null);
				caDD.setUnapplySystemUserID(-1);
				caDD.setUnapplied_YN(false);
				caDD.setOrigin((byte) 1);
				
				genericCreate(caDD);
				
				// Points the credit discount to itself as its original transaction, as is done for
				// neutralized write-offs.
				atDC.setOriginalArtransaction(atDC.getID());
				store(atDC);
			}
		}
	}
}
