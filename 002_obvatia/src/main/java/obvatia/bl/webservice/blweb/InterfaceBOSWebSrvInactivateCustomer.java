/*
 * Marks every customer in an inactivate request as lost business inside a single transaction. For
 * each entry it turns the customer number into an ID and loads the customer. It rejects a customer
 * whose stored inactive date compares below the current date. It then resolves the optional dates,
 * lost-reason code and competitor code and passes them to contractService.recordLostBusiness. An
 * ABSWebServiceException from any entry rolls back the whole batch and becomes an error code. In
 * every case the finally block builds the response when logging is on and records the outcome
 * through setWebServiceLogAndMessageResponse.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.webservice.process.ProcessInactivateCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.inactivatecustomerrequest.InactivateCustomerRequest;
import obvatia.webservice.generated.xmlbindings.inactivatecustomerrequest.InactivateCustomerType;

import java.sql.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvInactivateCustomer extends InterfaceBOSGenericWebSrv
{
	
	/**
	 * Returns the reissue string when reIssue finds one. Otherwise it returns the XML from
	 * ProcessInactivateCustomer, or an empty string when createWebServiceLog is false. Errors are
	 * reported through the codes passed to setWebServiceLogAndMessageResponse, not by throwing.
	 */
	public @AbsTransactional(doCommit = true) String inactivateCustomer(InactivateCustomerRequest inactivateCustomer, ABSServiceHeader header)
	throws ServerArchipelException
    {

		 String returnCode = "";
		 String codeError = "";
		 String codeAdittion = "";
		 
		 String response = "";
		 
		 java.util.List customers = null;
		 
		 // One Customer instance serves every entry: setID re-targets it and loadInfo reloads it
		 // for each customer number.
		 Customer cust = new Customer();
		 InactivateCustomerType custType = null;
		 DateTimeStamp dateInactiveReq = null;
		 DateTimeStamp flagStartDateReq = null;
		 
		 // -1 means the request gave no lost-reason code, and later becomes a null GainLostReason.
		 // Both IDs are reset at the top of each iteration so one entry's codes cannot carry over
		 // to the next.
		 long lostReasonID = -1;
		 long competitorID = -1;
		 java.sql.Date dateInactive = null;
		 java.sql.Date flagStartDate = null;
		 
		 // The current instant is taken once, so every entry is compared against the same date and
		 // gets the same default inactive date.
		 java.sql.Date curentDate = new java.sql.Date(System.currentTimeMillis());
	 
		 try 
		 {	 
			 returnCode = "OK";
			 
			 initializeWebServiceForUsage(hasWS_CUSTOMER, "WS_CUSTOMER");
			 
	    	 // A non-null reissue result is returned at once, before any customer is processed.
	    	 // The finally block still runs with returnCode "OK", but the returned value stays the
	    	 // reissue string.
	    	 String reissue = reIssue(header);
	    	 if(reissue != null)
	    	       return reissue;
	         
	         customers = inactivateCustomer.getInactivateCustomer();	        
	         for(Iterator customersIt = customers.iterator(); customersIt.hasNext();)
	         {
	        	 custType = (InactivateCustomerType) customersIt.next();
	        	 lostReasonID = -1;
	        	 competitorID = -1;
	        	 
	        	 try
	        	 {
	        		 // The customer number is parsed with Long.valueOf and looked up in the
	        		 // CUSTOMER table; a lookup or load failure becomes error CUS001.
	        		 long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(custType.getCustomerNumber()));
	        		 cust.setID(customerID);
	        		 pdCustomer.loadInfo(cust);
	        		 
	        		 if (ABSUtil.compareSQLDates(cust.getDateInactive(), curentDate) < 0)
		        	 {
		        		throw new ABSWebServiceException("CUS002", "", "");
		        	 }
	        		 
	        	 }
	             catch (ServerArchipelException ex)
	             {
	            	// Logging is skipped when levelLog is 2; the error code is thrown either way.
	            	if(levelLog != 2)
	                   ExceptionHandlerServer.handleWithLogOnly(ex, "");
	               throw new ABSWebServiceException("CUS001", "", ""); 
	             }        	 
	           
	        	// DateInactvie == null =>  DateInactive = curentDate
	        	// DateInactive IS NOT NULL => DateInactive = ReqDateInactive
	        	 
	        	 if(custType.getDateInactive() != null)
	        	 {
	        		 dateInactiveReq = custType.getDateInactive();
	        	 
		        	 // Year, month and day are required, and a null in any of them fails with an
		        	 // exception that ends up as the generic error. Missing time parts default to
		        	 // 0, so a date-only stamp means midnight.
		        	 int year = dateInactiveReq.getYear().intValue();
		    		 int month = dateInactiveReq.getMonth().intValue();
		    		 int day = dateInactiveReq.getDay().intValue();
		    		 int minutes = (dateInactiveReq.getMinutes() != null) ? dateInactiveReq.getMinutes().intValue() : 0;
		    		 int hour = (dateInactiveReq.getHours() != null) ? dateInactiveReq.getHours().intValue() : 0;
		    		 int seconds = (dateInactiveReq.getSeconds() != null) ? dateInactiveReq.getSeconds().intValue() : 0;
		    		 int miliseconds = (dateInactiveReq.getMilliseconds() != null) ? dateInactiveReq.getMilliseconds().intValue() : 0;
		    		 
		    		 validateDateTimeStamp(year, month, day, minutes, hour, seconds, miliseconds);
		    		 dateInactive = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
	        	 }	 
	        	 else if(custType.getDateInactive() == null)
	        	 {
	        		 // With no requested date the customer is inactivated as of the instant taken
	        		 // at method start.
	        		 dateInactive = curentDate; 
	        	 }	 	
	        	       	 
	        	 // LostReasonCode != null =>  lostReasonID = ID of ReqLostReasonCode
	        	        	 
	        	 if(custType.getLostReasonCode() != null)
	        	 {
	        		 // The lookup filters on two columns, CODE equal to the request code and
	        		 // LOSTREASON equal to Y. If no matching row is found, the failure is reported
	        		 // as CUS082.
	        		 try
					 {
						 // Get GainLOST Reason ID based on GainLostReason Code
						 lostReasonID = HelperService.getIDByCode("GAINLOSTREASON", "GAINLOSTREASON_ID", 2, new String[]{"CODE", "LOSTREASON"}, new String[]{custType.getLostReasonCode(), "Y"}); 
					 }
					 catch(ServerArchipelException e)
					 {
					   if(levelLog != 2)
					      ExceptionHandlerServer.handleWithLogOnly(e, "");
					   throw new ABSWebServiceException("CUS082", "", "");
					 }	 				
	        	 }	 
	        	 
	        	 // LostCompetitorCode != null =>  CompetitorID = ID of ReqLostCompetitorCode
	        	 
	        	 if(custType.getLostCompetitorCode() != null)
	        	 {
		        	 // The competitor code is matched on the CODE column of COMPETITOR; a failure
		        	 // is reported as CUS083.
		        	 try
					 {
					   // Get Competitor ID based on Competitor Code
					   competitorID = HelperService.getIDByCode("COMPETITOR", "CODE", "COMPETITOR_ID", new String(custType.getLostCompetitorCode()));
					 }
					 catch (ServerArchipelException e)
					 {
					   if(levelLog != 2)
					      ExceptionHandlerServer.handleWithLogOnly(e, "");
					   throw new ABSWebServiceException("CUS083", "", "");
					 }
	        	 }
	        	   	 
		        // FlagStartDate IS NOT NULL => FlagStartDate = ReqFlagStartDate
	        	 // IF FlagStartDate == null AND FlagItems == true ===> FlagStartDate = DateInactive
	        	 
	        	 if(custType.getFlagStartDate() != null)
	        	 {
	        		 // An explicit flag start date always wins, and its parts are defaulted and
	        		 // validated the same way as the inactive date.
	        		 flagStartDateReq = custType.getFlagStartDate();
	        	 
		        	 int year = flagStartDateReq.getYear().intValue();
		    		 int month = flagStartDateReq.getMonth().intValue();
		    		 int day = flagStartDateReq.getDay().intValue();
		    		 int minutes = (flagStartDateReq.getMinutes() != null) ? flagStartDateReq.getMinutes().intValue() : 0;
		    		 int hour = (flagStartDateReq.getHours() != null) ? flagStartDateReq.getHours().intValue() : 0;
		    		 int seconds = (flagStartDateReq.getSeconds() != null) ? flagStartDateReq.getSeconds().intValue() : 0;
		    		 int miliseconds = (flagStartDateReq.getMilliseconds() != null) ? flagStartDateReq.getMilliseconds().intValue() : 0;
		    		 
		    		 validateDateTimeStamp(year, month, day, minutes, hour, seconds, miliseconds);
		    		 flagStartDate = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
	        	 }	 
	        	 else if(custType.getFlagStartDate() == null && custType.isSetFlagItems() && custType.isFlagItems())
	        	 {
	        		 // Without an explicit date, the flag start date follows the inactive date
	        		 // only when FlagItems is both present and true.
	        		 flagStartDate = dateInactive; 
	        	 }
	        	 else 
	        	 {
	        		 flagStartDate = null;
	        	 }
	        	 
	        	 // Record the lost business; without a flag start date the maximum ABS date is used
	        	 try {
		        
			        // Dates are passed as longs. A null flag start date is replaced by the maximum
			        // ABS date, and a -1 ID is replaced by null. Any exception here is rewrapped
			        // with error code "Error" and the original message appended.
			        contractService.recordLostBusiness(null, cust, true, null, 
			        								   ABSUtil.fromDateToLong(dateInactive), 
			        								   (lostReasonID != -1) ? new GainLostReason(lostReasonID) : null, 
			        								   (competitorID != -1) ? new Competitor(competitorID) : null, 
			        								   custType.isInactivateWearers(), 
			        								   (flagStartDate != null) ? ABSUtil.fromDateToLong(flagStartDate) : ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate())
			        								  );
	        	 } catch (Exception e) {
	        		throw new ABSWebServiceException("Error", "", " Error while processing recordLostBusiness() method : "+e.getMessage());
	        	 }
	         }
	     
	         // The commit is reached only after every entry succeeds, so a single bad customer
	         // undoes the entries processed before it.
	         Transaction.commit();
		   	 
		  } 
		  catch (ABSWebServiceException webEx) 
		  {
		   Transaction.rollback();
		   // The exception message carries the error code, such as CUS001, and the additional
		   // message carries the detail.
		   codeError = webEx.getMessage();
		   codeAdittion = webEx.getAditionalErrorMessage();		   
		   returnCode = "ERROR";
		  } 
		  catch(Exception ex)
		  {
		   // Unexpected failures, such as a null year in a date, also roll back, but they report a
		   // fixed generic code and are logged.
		   Transaction.rollback();
		   codeError = "Error";
		   codeAdittion = " Error in processing";
		   returnCode = "ERROR";
		   ExceptionHandlerServer.handleWithLogOnly(ex, "Error !"+"error : "+ex.getMessage());
		  }
		  finally
		  {
		   // The response XML is produced only when web-service logging is on; otherwise an empty
		   // string is returned.
		   if(createWebServiceLog)
		   { 
		       try
			   {
		         response = ProcessInactivateCustomer.convertToXML();
			   }
		       catch(Exception e)
		       {
		    	 ExceptionHandlerServer.handleWithLogOnly(e, "");   
		       }
		      
		   }
		    
				 
		   try
		   {
		     // This runs on success, on error and on reissue; a failure here is only logged, so it
		     // never changes the returned value.
		     setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
		   }
		   catch(Exception ex)
		   {
			 ExceptionHandlerServer.handleWithLogOnly(ex, "");  
		   }
		  }
		 
		  return response;
    }
	
	
}
