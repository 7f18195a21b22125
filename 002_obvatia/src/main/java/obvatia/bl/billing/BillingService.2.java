package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

    private IPDARTransaction pdARTransaction;
    private IPDReasonCode pdReasonCode;
    

    /**
     * Ages the open balance of each transaction into current, 30, 60, 90 and 120 day belts. An
     * empty or null list gives an empty result.
     */
    public ARAgingControlDTO populateAgeAmounts(ArrayList data, Date refferenceDate) throws ServerArchipelException {
        if(data == null || data.size() == 0)
            return new ARAgingControlDTO();

        // Without a reference date, aging is measured against today.
        Date currentDate = refferenceDate == null ? new Date(System.currentTimeMillis()) : refferenceDate;
        Date dueDateMin = null;
        // The earliest due date is only tracked and reported for AMM, and only under the due-date
        // method.
        boolean isAMM = isAMM();

        double am_current = 0.;
        double am_30days = 0.;
        double am_60days = 0.;
        double am_90days = 0.;
        double am_unapplied = 0.;
        double am_120days = 0.;
        Date startDate = null;
        Date startDate30 = null;
        Date startDate60 = null;
        Date startDate90 = null;
        int currentMonth = ABSUtil.getMonthNumber(currentDate);
        int currentYear = ABSUtil.getYearNumber(currentDate);
        
        // Any value other than 1 or 2 selects due-date aging.
        int settingAragingMethod = 1;
        settingAragingMethod = getARAggingMethod();
        if(settingAragingMethod == 2 ) {
        	startDate = getStartDate(1, currentMonth, currentYear);
            startDate30 = getStartDate(2, currentMonth, currentYear);
            startDate60 = getStartDate(3, currentMonth, currentYear);
            startDate90 = getStartDate(4, currentMonth, currentYear);
        }
        
        Iterator it = data.iterator();
        while (it.hasNext())    {
            ARTransaction at = (ARTransaction) it.next();
            // amount still to pay, ie amount not applied yet
            double amount = at.getAmount() - at.getTotalAppliedAmount();

            // Method 1 ages from the transaction date in whole days; 86400000 ms per day,
            // truncated, so 29.9 days still counts as current.
            if(settingAragingMethod==1) {
            	// compute no. of days from transaction date
            	long age;
                if(currentDate != null && at.getArtransactionDate() != null)
                    age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / 86400000;
                else
                    age = 0;

                // see if any unpaid invoice amount ie debit amount &
                // aggregated them to their aging belt
                if (at.getDebitCredit().equals("D"))   {
                    am_current += age < 30 ? amount : 0;
                    am_30days += age >= 30 && age < 60 ? amount : 0;
                    am_60days += age >= 60 && age < 90 ? amount : 0;
                    am_90days += age>= 90  && age < 120 ? amount : 0;
                    am_120days += age >= 120 ? amount : 0;
                }
            } else if(settingAragingMethod==2 ) {
            	// Method 2 buckets by calendar month: after the first of the previous month is
            	// current, then each earlier month start marks the next belt. Example: reference
            	// date in March gives boundaries Feb 1, Jan 1, Dec 1 and Nov 1 of the prior year.
            	if( at.getDebitCredit().equals("D")) {
                       if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate) > 0) {
                    	   am_current += amount;
                    	} else if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate30) > 0 && ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate) <= 0) {
                    		am_30days += amount;
                        } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate60) > 0 && ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate30) <= 0) {
                        	am_60days += amount;
                         } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate90) > 0 && ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate60) <= 0) {
                        	 am_90days += amount;
                         } else if( ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate90) <= 0) {
                        	 am_120days += amount;
                         }
            	}
            } else {
            	// Third method ages by due date: invoices use their payment terms due date, other
            	// transactions fall back to their own date, and a transaction with neither is
            	// skipped entirely, not even counted as unapplied.
            	Date dueDate = null;

    	        if (at.getInvoiceHeader() == null)
    	            dueDate = at.getArtransactionDate();
    	        else dueDate = (at.getInvoiceHeader() != null) ? at.getInvoiceHeader().getPaymentTermsDueDate() : null;

    	        if (dueDate == null)
    	            continue;   //no date of reference found

    	        if(isAMM) {
                    try {
                        Date dueDateSql = new Date(dueDate.getTime());
                        dueDateMin = dueDateMin == null ? dueDateSql : ABSUtil.getMinDate(dueDateMin, dueDateSql);
                    } catch (Exception e)   {
                        // the minimum due date stays as it was
                    }
                }

    	        // compute no. of days from transaction due date
                long days = ABSUtil.getNoDaysInBetween(currentDate, dueDate);
                // Not yet due, including due today, counts as current; only past-due days are
                // bucketed, so a debit 30 days overdue lands in the 30-day belt.
                boolean currentDayMinor = ABSUtil.compareSQLDates(currentDate, dueDate) <= 0;

                // see if any unpaid invoice amount ie debit amount &
                // aggregated them to their aging belt
                if (at.getDebitCredit().equals("D"))   {
                    am_current += currentDayMinor ? amount : 0;
                    am_30days += !currentDayMinor && days <= 30 ? amount : 0;
                    am_60days += ! currentDayMinor && days > 30 && days <= 60 ? amount : 0;
                    am_90days += ! currentDayMinor && days > 60 && days <= 90 ? amount : 0;
                    am_120days += ! currentDayMinor && days > 90 ? amount : 0;
                }
            }

            // Credits are summed as unapplied under every method, apart from those skipped by the
            // missing due date above.
            if (at.getDebitCredit().equals("C"))   {
                am_unapplied += amount;
            }
        }

        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
        arAgingControlDTO.setAmountCurrent(am_current);
        arAgingControlDTO.setAmount30(am_30days);
        arAgingControlDTO.setAmount60(am_60days);
        arAgingControlDTO.setAmount90(am_90days);
        arAgingControlDTO.setAmount120(am_120days);
        arAgingControlDTO.setAmountUnapplied(am_unapplied);

        if(isAMM) {
            arAgingControlDTO.setDueDateMin(dueDateMin);
        }

        return arAgingControlDTO;
    }
    
   /**
    * On a lookup failure the error is handled and null is returned rather than a list.
    */
   public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
    	ArrayList data = null;
    	try {
			data = pdARTransaction.getARTransForAragingControl(sc);
		} catch (ServerArchipelException pe) {
			data = null;
			ExceptionHandlerServer.handle(pe);
		}
   	return data;     
   }
   
   /**
    * Any failure while reading the company name is reported and treated as not AMM.
    */
   public boolean isAMM() throws ServerArchipelException {
	   boolean isAMM = false;

	   try {
	       isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	   } catch (Exception ex) {
	       isAMM = false;
	       ExceptionHandlerServer.handle(ex);
	   }
	   
	   return isAMM;
    }
    
    /**
     * A failed setting read is reported and falls back to method 1.
     */
    public int getARAggingMethod() throws ServerArchipelException{
    	try {
    		return AppServer.getIntSettingValue("ARAGINGMETHOD");
    	} catch (Exception ex) {
    		 ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting");
    		return 1;
    	}
    }
    
    public Date getStartDate(int minus, int currentMonth, int currentYear) {
    	int month = currentMonth - minus;
    	int year = currentYear;
    	
    	// Rolls back into the previous year, e.g. month 2 minus 4 gives -2, which becomes 10 of
    	// the year before. Only minus values up to 12 stay valid.
    	if (month <= 0) {
    		 month += 12;
   	      	 year = currentYear - 1;
   		 }
        
       // The month is passed zero-based here, so month 2 (February) goes in as 1; the day is
       // always the first of the month.
       return ABSUtil.getDateFromYearMonthDay(year, month-1, 1); 
    }
    
    /**
     * Only the first invoice's adjustment reason is looked up; an empty list or null first entry
     * returns null.
     */
    public ReasonCode getAdjustmentReasonForStop(ArrayList invoiceList) throws Exception {
    	if(invoiceList == null || invoiceList.size() == 0)
    		return null;
    	InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML)invoiceList.get(0);
    	if(invoiceXML == null)
    		return null;
		return getAdjustmentReason(invoiceXML.getAdjustmentReasonCode());	
	}
    
   /**
    * A blank code returns null, but a non-blank code with no match throws, so callers must handle
    * both outcomes.
    */
   public ReasonCode getAdjustmentReason(String reasonCode) throws Exception {
	   if(reasonCode == null || reasonCode.trim().equals(""))
		   return null;
	   
	   SelectionCriteria sc = new SelectionCriteria();
	   sc.addCondition("code",1,reasonCode,9);
	   ArrayList reasonCodes = pdReasonCode.getCollection(sc);
	   if(reasonCodes != null && reasonCodes.size() > 0) {
		   return (ReasonCode)reasonCodes.get(0);
	   }
	   else throw new Exception("Reason code "+reasonCode+" "+"not found !");
   }
    
}
