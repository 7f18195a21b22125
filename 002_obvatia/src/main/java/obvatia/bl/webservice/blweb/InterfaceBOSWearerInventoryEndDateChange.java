/*
 * Handles a web-service request that changes the inactive (end) dates of a wearer's inventory
 * items. processWearerInventoryEndDateChange accepts only update mode, then processUpdateMode
 * resolves the customer, the wearer and the wearer employment in that order, each validate method
 * taking the previous result, and finally validates and updates each end-date entry. Each
 * ABSWebServiceException carries an error code that becomes the response's error code; every
 * failure path rolls back the transaction, and the finally block always attempts to write the log
 * and message response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.survey.ProcessSurveyScore;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest.EndDateChange;
import obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest.WearerEmployment;
import obvatia.webservice.generated.xmlbindings.wearerinventoryenddatechangerequest.WearerInventoryEndDateChangeRequest;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWearerInventoryEndDateChange extends InterfaceBOSGenericWebSrv{

	/**
	 * Errors are reported through setWebServiceLogAndMessageResponse instead of being thrown; the
	 * returned string stays empty unless createWebServiceLog is set, in which case it is replaced
	 * by the XML from convertToXML(null).
	 */
	@AbsTransactional(doCommit = true)
	public String processWearerInventoryEndDateChange(final Session aSession, final Object objType, ABSServiceHeader header) throws ServerArchipelException,
	ABSWebServiceException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		try {
			// Only update mode is supported; any other header mode is rejected with ABS006 before
			// the request object is even cast.
			boolean isUpdateMode = isUpdateModeOnly(header);
			if (! isUpdateMode) {
				throw new ABSWebServiceException("ABS006");
			}
			WearerInventoryEndDateChangeRequest wearerInventoryEndDateChangeRequestType = (WearerInventoryEndDateChangeRequest) objType;

			processUpdateMode(wearerInventoryEndDateChangeRequestType);

			// Committing only after every entry has been processed lets the rollbacks below undo
			// inventory rows already stored for earlier entries of the same request.
			Transaction.commit();		

		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			// The exception message holds the error code itself, such as CUS001 or WRR028.
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! "+ ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: "+ ex.getMessage();
			returnCode = "ERROR";
		} finally{
			// The response is filled in only when logging is enabled and nothing was produced, so
			// the log always gets some XML body.
			if (super.createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessSurveyScore.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try {
				setWebServiceLogAndMessageResponse(header , errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}

	/**
	 * The three validate calls must run in this order because each one needs the entity found by
	 * the previous one; any of them throwing stops the request before any inventory row is
	 * touched.
	 */
	public void processUpdateMode(WearerInventoryEndDateChangeRequest wearerInventoryEndDateChangeRequestType) throws ABSWebServiceException, ServerArchipelException, Exception {
		Customer customer = null;
		Wearer wearer = null;
		obvatia.bl.garment.WearerEmployment wearerEmployment = null;
		WearerEmployment we = wearerInventoryEndDateChangeRequestType.getWearerEmployment();

		customer = validateCustomerNumber(we);
		wearer = validateWearerNumber(customer, we);
		wearerEmployment = validateSequenceNumber(we, wearer);
		
		@SuppressWarnings("unchecked")
		ArrayList<EndDateChange> endDateChangeList = (ArrayList<EndDateChange>) we.getEndDateChange();
		for (EndDateChange endDate : endDateChangeList) {
			WearerInventory wearerInventory = validateEndDateChange(endDate, wearerEmployment);
			// An entry without a date is treated as open-ended and gets the system maximum date.
			Date wDateInactive = ABSUtil.getABSMaxDate();
			if (endDate.getDateInactive() != null) {
				wDateInactive = InterfaceBOSBasicWebSrv.convertFromDateTimaStampToDate(endDate.getDateInactive());
			}
			// Rows whose current inactive date is null are left unchanged, and a row is stored
			// only when the date really differs, so resending the same date causes no write.
			if (wearerInventory.getDateInActive() != null
					&& ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), wDateInactive) != 0) {
				wearerInventory.setDateInActive(wDateInactive);
				pdWearerInventory.store(wearerInventory);
			}
		}
	}

	/**
	 * The customer number is turned into an ID and loaded as active; a missing number gives
	 * CUS001, and other lookup failures are only logged, leave customer null and also end in
	 * CUS001.
	 */
	public Customer validateCustomerNumber(WearerEmployment we) throws ABSWebServiceException, ServerArchipelException {
		Customer customer = null;
		Date currentDate = new Date(System.currentTimeMillis());
		long custID = -1;
		try{
			custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", we.getCustomerNumber());
			customer = pdCustomer.getCustomerInfoForActive(custID);
		}catch(ExhaustedResultSetException sae) {
			throw new ABSWebServiceException("CUS001");
		} catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		// Checks run in a fixed order, so a customer that is both inactive and not a garment
		// customer reports CUS002, not CUS041.
		if (customer == null) {
			throw new ABSWebServiceException("CUS001");

		} else if (ABSUtil.compareSQLDates(customer.getDateActive(), currentDate)>0 ||
				ABSUtil.compareSQLDates(customer.getDateInactive(), currentDate)<0){
			throw new ABSWebServiceException("CUS002");

		} else if(!pdCustomer.isGarmentCust(custID)){
			throw new ABSWebServiceException("CUS041");			
		}

		return customer;
	}

	/**
	 * The wearer is found by the pair of customer ID and wearer number, so the same wearer number
	 * under another customer is not matched.
	 */
	public Wearer validateWearerNumber(Customer customer, WearerEmployment we) throws ABSWebServiceException, ServerArchipelException {
		Wearer wearer = null;
		Date currentDate = new Date(System.currentTimeMillis());
		try {
			long wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", 2, 
					new String[] {"CUSTOMER_ID", "WEARERNUMBER"}, new Object[] {customer.getID(), we.getWearerNumber()});
			wearer = new Wearer(wearerID);
			pdWearer.loadInfo(wearer);
		} catch(ExhaustedResultSetException sae){
			throw new ABSWebServiceException("WRR018");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		if (wearer == null) {
			throw new ABSWebServiceException("WRR018");
		}else{
			wearer.setCustomer(customer);
		}
		// A wearer whose active date is after today or whose inactive date is before today is
		// rejected with WRR019.
		if (ABSUtil.compareSQLDates(wearer.getDateActive(), currentDate)>0 ||
				ABSUtil.compareSQLDates(wearer.getDateInactive(), currentDate)<0){
			throw new ABSWebServiceException("WRR019");
		}
		return wearer;
	}

	public obvatia.bl.garment.WearerEmployment validateSequenceNumber(WearerEmployment we, Wearer wearer) throws ABSWebServiceException, ServerArchipelException{
		obvatia.bl.garment.WearerEmployment wearerEmployment = null;
		// Only sequence numbers 1 to 5 are accepted; for example 0 or 6 fails here with WRR024
		// without any database lookup.
		if(we.getSequenceNumber().intValue() > 5 || we.getSequenceNumber().intValue() < 1){
			throw new ABSWebServiceException("WRR024");
		}
		
		try{
			// The employment is located by wearer ID plus sequence number; a missing row or a null
			// result also ends in WRR024.
			long wearerEmploymentID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", 2, 
					new String[] {"WEARER_ID", "SEQUENCENUMBER"}, new Object[] {wearer.getID(), Long.valueOf(we.getSequenceNumber().longValue())});
			wearerEmployment = new obvatia.bl.garment.WearerEmployment(wearerEmploymentID);
			pdWearerEmployment.loadJustInfo(wearerEmployment);
		} catch(ExhaustedResultSetException sae){
			throw new ABSWebServiceException("WRR024");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		if (wearerEmployment == null) {
			throw new ABSWebServiceException("WRR024");
		} else {
			wearerEmployment.setWearer(wearer);
		}
		return wearerEmployment;
	}

	/**
	 * Builds a single error code through staged checks; each lookup stage runs only while no code
	 * is set, but the date check at the end runs whenever an inventory row was loaded and can
	 * overwrite WRR032 with WRR002.
	 */
	public WearerInventory validateEndDateChange(EndDateChange endDate, obvatia.bl.garment.WearerEmployment wearerEmployment ) throws ABSWebServiceException, ServerArchipelException {
		String codeError = "";
		long prodID = 0;
		long sizeID = 0;
		long wearerInventoryID = 0;
		WearerInventory wearerInventory = null;

		Date currentDate = new Date(System.currentTimeMillis());
		if(codeError.equals("")){
			try {
				prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", endDate.getProductCode());
				// This first lookup ignores size and only proves that the product belongs to this
				// employment; a result of 0 gives WRR028.
				wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 2, 
						new String[] {"PRODUCT_ID", "WEAREREMPLOYMENT_ID"}, new Object[] {prodID, wearerEmployment.getID()});		
				if (wearerInventoryID == 0) {
					codeError = "WRR028";
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				codeError = "WRR028";
			}			
		}
		if(codeError.equals("")){
			try {
				sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", endDate.getSizeCode());
				// The second lookup narrows by size, so a product held in a different size also
				// yields 0 and WRR028.
				wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3, 
						new String[] {"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"}, new Object[] {prodID, sizeID, wearerEmployment.getID()});
				if (wearerInventoryID == 0) {
					codeError = "WRR028";
				} else {
					wearerInventory = new WearerInventory(wearerInventoryID);
					pdWearerInventory.load(wearerInventory);
					// An item whose inactive date already lies before today can no longer be
					// changed and gives WRR032.
					if (ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0) {
						codeError = "WRR032";
					}
				}
			} catch (Exception ex) {
				// Any failure here, including an unknown size code, is mapped to WRR028 without
				// logging.
				codeError = "WRR028";
			}
		}
		if((endDate.getDateInactive() != null) && (wearerInventory != null)){
			// The requested end date may not precede the item's active date; for example, an item
			// active from the 10th with a requested end on the 5th gives WRR002.
			if (ABSUtil.compareSQLDates(InterfaceBOSBasicWebSrv.convertFromDateTimaStampToDate(endDate.getDateInactive()), wearerInventory.getDateActive()) < 0) {
				codeError = "WRR002";
			}
		}
		//Excepciones
		if(!"".equals(codeError)){
			throw new ABSWebServiceException(codeError);			
		}else{
			// Linking the employment happens only on success, where the inventory row is known to
			// be loaded.
			wearerInventory.setWearerEmployment(wearerEmployment);
		}
		return wearerInventory;		
	}
}
