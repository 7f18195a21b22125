/*
 * Handles a web-service request that creates, updates or retrieves standard delivery lines, each
 * tied to a distribution point's product line and a customer's product list.
 * processStandardDeliveryLine runs inside one committing transaction and hands each request line
 * to processOneSDL. That method validates the references (distribution point line, delivery
 * scheme, customer product list, season), then loads or prepares the line through loadSDL, and
 * finally creates or stores it. createSDL and storeSDL both copy request fields through
 * setValuesFromRequest, which ends in processAmounts to merge per-day amounts and their detail
 * rows. Plant settings read once at construction steer several of these steps.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.AmountPerDay;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessStandardDeliveryLine;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.LifeSpanException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribRequest;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryAmountDetailsType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryAmountType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryLineRequest;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinerequest.StandardDeliveryLineType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so the plant settings below
 * are read again for every instance.
 */
@SuppressWarnings("serial")
@Service @Scope("prototype")
public class InterfaceBOSStandardDeliveryLine extends InterfaceBOSGenericPLPD{
	
	/**
	 * Read once in initialize; if any setting lookup throws, this and later fields keep their Java
	 * defaults (false or 0), because one catch covers all four reads.
	 */
	private boolean hasAverageBasedStd;
	private boolean allowDuplCPL, freeOfChargeCplPerDate;
	private int settingDeliveryHistory;

	/**
	 * Runs after injection, so session is already available for the current business unit's plant.
	 */
	@PostConstruct
	private void initialize() {
		try {
			hasAverageBasedStd = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
	
			allowDuplCPL = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDUPLICATECPL");
			freeOfChargeCplPerDate = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGEINCPLPERDATE");
			settingDeliveryHistory = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYSTDHISTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting System setting");
		}
	}	
	
	@AbsTransactional(doCommit = true)
	public String processStandardDeliveryLine(
			StandardDeliveryLineRequest sdlRequest, ABSServiceHeader header)
			throws ServerArchipelException {
		// returnCode, codeError and codeAdittion stay at their success values unless a catch block
		// changes them; the finally block passes them to the web-service log.
		String returnCode= "";
		String codeError = "";
		String response="";
		ArrayList responseArray = new ArrayList();
		UniquePLPDPType uniquePlpdp;
		ProductListPerDistribRequest prodListPerDistribPointReq = null;
		String codeAdittion="";
		try{
			Iterator it;
			StandardDeliveryLineType sdlType;
			returnCode = "OK";
			
			initializeWebServiceForUsage(hasWS_CPL, "WS_CPL");
			// A non-null message ends the request before any line is handled. The finally block
			// still runs, building XML from the empty response list and logging it, but the caller
			// gets the message because the return value was already fixed.
			String message = reIssue(header);
			if (message != null)
				return message;
	
			boolean isJustCreate = isAddMode(header, 1);
			boolean isJustUpdate = isUpdateMode(header, -1);
			// Create-or-update mode counts as a write here, so later season validation treats it
			// like a plain create or update.
			boolean isAnyFormOfCreateOrUpdate = isJustCreate  || isJustUpdate  || isCreateOrUpdateMode(header);
			boolean isRetrieve = isRetrieveMode(header, 1);

			// Delete is never supported for this service and is rejected with ABS006 before any
			// line is read.
			if (isDeleteMode(header, -1))
				throw new ABSWebServiceException("ABS006");

			List all = sdlRequest.getStandardDeliveryLine();
			it = all.iterator();
			// Lines are handled in request order; the first failure stops the loop, and the catch
			// rolls back every line already written in this call.
			while (it.hasNext()) {
				sdlType = (StandardDeliveryLineType)it.next();
				uniquePlpdp = sdlType.getProductListPerDistributionPoint();
				StandardDeliveryLine sdl = processOneSDL(uniquePlpdp, sdlType, header, isJustCreate, isJustUpdate, isAnyFormOfCreateOrUpdate, 
						isRetrieve);
				responseArray.add(sdl);
			}
			
			// Built only after every line succeeded; on failure response is still empty here and
			// the finally block rebuilds it from the lines handled so far.
			response = ProcessStandardDeliveryLine.convertToXML(responseArray, isRetrieveMode(header, -1));
		} catch (ABSWebServiceException webEx) {
 			codeError = webEx.getMessage();
 			codeAdittion = webEx.getAditionalErrorMessage();
 			returnCode="ERROR";
 			Transaction.rollback();
 		} catch (Exception ex) {
 			codeError = "Error";
 			codeAdittion = " Error in processing";
 			returnCode="ERROR";
 			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
 			Transaction.rollback();
		} finally {
			// Covers both the error paths and the early reIssue return, so the log always gets
			// some XML.
			if (response == null || response.equals(""))
				try {
					response = ProcessStandardDeliveryLine.convertToXML(responseArray, isRetrieveMode(header, -1));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}			
			try{
				// Logging failures are swallowed so they can't replace the response or the error
				// already recorded.
				setWebServiceLogAndMessageResponse(header,codeError,codeAdittion,returnCode, response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;	 		
	}
	
	/**
	 * Validation order matters: the customer ID comes from the distribution point line, and the
	 * season type comes from the customer product list, so each check feeds the next.
	 */
	private StandardDeliveryLine processOneSDL(UniquePLPDPType plpdType, StandardDeliveryLineType sdlType, ABSServiceHeader header, 
			boolean isJustCreate, boolean isJustUpdate, boolean isAnyFormOfCreateOrUpdate, boolean isRetrieve) 
	throws Exception {

		// Throws on an invalid distribution point line, so the chained getters below assume a
		// fully loaded object.
		ProductListPerDistributionPoint plpdp = validateAndLoadPLPDP(plpdType, false, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);
		long custID = plpdp.getDistributionPoint().getDepartment().getCustomer().getID();
		
		DeliveryScheme dScheme = validateDeliveryScheme(sdlType.getDeliverySchemeCode(), custID);							

		Date dateActive = convertFromDateTimaStampToDate(sdlType.getDateActive());
		// The customer product list must be valid on the line's active date for the same product,
		// size and finishing method as the distribution point line.
		ProductListPerCustomer plpc = validatePLPC(custID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), 
				plpdp.getFinishingMethod().getID(), dateActive);
		Season season = validateSeason(sdlType.getSeasonCode(), plpc.getSeasonType(), isAnyFormOfCreateOrUpdate);
		
		// Update and retrieve require the line to exist; plain create requires it not to.
		// Create-or-update passes false for both, so either outcome is allowed.
		StandardDeliveryLine sdl = loadSDL(plpdp, dateActive, season, dScheme.getID(), plpc, isJustUpdate || isRetrieve, isJustCreate);
		
		// a not yet stored distribution point line is created first
		if ((isCreateOrUpdateMode(header) || isJustCreate) && plpdp.getID() < 0)
			createPLPD(null, plpdp);
		// In create-or-update mode, an ID above zero from loadSDL means the line already exists
		// and is stored; otherwise it is created.
		if (isCreateOrUpdateMode(header)){
			if (sdl.getID() > 0){
				storeSDL(sdlType, sdl, plpc);	
			}else
				createSDL(sdlType, sdl, plpc);
		}else 
			if (isJustUpdate)
				storeSDL(sdlType, sdl, plpc);
			else	
				if (isJustCreate)
					createSDL(sdlType, sdl, plpc);
				else
					if (!isRetrieveMode(header, -1))
						throw new ABSWebServiceException("ABS999");
		return sdl;
	}
	
	/**
	 * Returns a DeliveryScheme holding only the ID. Errors: CUS043 when the code matches no
	 * scheme, CPL008 when the scheme exists but isn't defined for this customer.
	 */
	protected DeliveryScheme validateDeliveryScheme(String deliverySchemeCode, long customerID) throws ABSWebServiceException, ServerArchipelException {
		DeliveryScheme dScheme = null;
		try{
			long deliverySchemeID = -1;
			try {
				deliverySchemeID = HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", deliverySchemeCode);
			} catch (ExhaustedResultSetException erse) {
				// No matching row is treated like an unknown code, so it ends in CUS043 rather
				// than a generic error.
				deliverySchemeID = -1;
			}
			if (deliverySchemeID <= 0)
				throw new ABSWebServiceException("CUS043");
			if (!pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(customerID, deliverySchemeID))
				throw new ABSWebServiceException("CPL008");
			dScheme = new DeliveryScheme(deliverySchemeID);
		}catch(Exception ex){
			// Unexpected errors become ABS999, logged unless levelLog is 2.
			if (levelLog != 2 && !(ex instanceof ABSWebServiceException))  {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if (ex instanceof ABSWebServiceException)
				throw (ABSWebServiceException)ex;
			// Reached only when levelLog is 2 and the exception is not an ABSWebServiceException.
			throw new ABSWebServiceException("ABS999");
		}
		return dScheme;
	}
	
	/**
	 * Throws CPL004 when no customer product list matches on dateActive.
	 */
	protected ProductListPerCustomer validatePLPC(long custID, long prodID, long sizeID, long fmID, Date dateActive) throws ServerArchipelException, ABSWebServiceException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(dateActive, custID, 
				prodID, sizeID, fmID, -1, true, false, false);
		if (plpc == null)
			throw new ABSWebServiceException("CPL004");		
		
		// setValuesFromRequest later reads the customer's split-invoice and standards-based-on
		// values from this same customer object.
		pdCustomer.loadInfo(plpc.getCustomer());		
		return plpc;
	}
	
	/**
	 * Finds the customer's standard delivery (distribution point plus sequence number 1), then
	 * looks for a line matching all five key fields. shouldExist and shouldNotExist turn a missing
	 * or present line into ABS002 or ABS001.
	 */
	protected StandardDeliveryLine loadSDL(ProductListPerDistributionPoint plpdp, Date dateActive, Season season, 
			long dSchemeID, ProductListPerCustomer plpc, boolean shouldExist, boolean shouldNotExist) throws ABSWebServiceException {
		StandardDeliveryLine sdl = null;
		String[] fieldNames1 = {"DISTRIBUTIONPOINT_ID","SEQUENCENUMBER"};
		String[] fieldNames2 = {"STANDARDDELIVERY_ID", "PRODUCTLISTPERDISTRIBPOINT_ID", "DATEACTIVE","SEASON_ID", "DELIVERYSCHEME_ID"};
		// Sequence number 1 selects one standard delivery per distribution point; none found gives
		// ABS002 naming STANDARDDELIVERY.
		Object[] values1 = {plpdp.getDistributionPoint().getID(), 1};		
		try{
			long sdID =-1;
			try {
				sdID = HelperService.getIDByCode("STANDARDDELIVERY", "STANDARDDELIVERY_ID", 2, fieldNames1, values1);
			} catch (ExhaustedResultSetException erse) {
				sdID = -1;
			}
			if (sdID <= 0)
				throw new ABSWebServiceException("ABS002", "STANDARDDELIVERY");
			// A null season is passed as a null key value, so lines without a season match only
			// season-less rows.
			Object[] values2 = {sdID, plpdp.getID(), dateActive, season != null ? season.getID() : null, dSchemeID};
			long sdlID = -1;
			try {
				sdlID = HelperService.getIDByCode("STANDARDDELIVERYLINE", "STANDARDDELIVERYLINE_ID", 5, fieldNames2, values2);
			} catch (ExhaustedResultSetException erse) {
				sdlID = -1;
			}
			sdl = new StandardDeliveryLine(sdlID);
			// A new line keeps ID -1 and gets only its key fields here; every other field is
			// filled later by setValuesFromRequest in create mode.
			if (sdlID <= 0){
				if (shouldExist)
					throw new ABSWebServiceException("ABS002", "STANDARDDELIVERYLINE");
				sdl.setStandardDelivery(new StandardDelivery(sdID)); 
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dSchemeID));
				sdl.setDateActive(dateActive);
				sdl.setProductListPerCustomerID(plpc.getID());
				sdl.setSeason(season);
			}
			if (sdlID > 0){
				if (shouldNotExist)
					throw new ABSWebServiceException("ABS001");
				pdStandardDeliveryLine.loadInfo(sdl);
			}			
			// Set on both new and loaded lines because setValuesFromRequest passes this object to
			// processAmounts for delivery-day checks.
			sdl.setProductListPerDistrPoint(plpdp);
		}catch(Exception ex){
			// ABS002 and ABS001 raised above pass through unchanged; anything else becomes ABS999.
			if (levelLog != 2 && !(ex instanceof ABSWebServiceException))  {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if (ex instanceof ABSWebServiceException)
				throw (ABSWebServiceException)ex;
			throw new ABSWebServiceException("ABS999");
		}
		return sdl;
	}	
	
	/**
	 * A missing code is an error (ABS007) only for writes when the customer product list has a
	 * season type. A code given without a season type fails with CPL021, and an unknown code for
	 * that type fails with CPL020.
	 */
	protected Season validateSeason(String code, SeasonType seasonType, boolean isAnyFormOfCreateOrUpdate) throws ABSWebServiceException {
		if (code == null) {
			if (isAnyFormOfCreateOrUpdate && seasonType != null)
				throw new ABSWebServiceException("ABS007", "","SeasonCode");
			return null;
		}
		if (seasonType == null)
			throw new ABSWebServiceException("CPL021");
		Season season = null;
		String[] fieldNames = {"CODE", "SEASONTYPE_ID"};
		Object[] values = {code, seasonType.getID()};		
		try{
			long sID = -1;
			try{
				sID = HelperService.getIDByCode("SEASON", "SEASON_ID", 2, fieldNames, values);
			} catch (ExhaustedResultSetException erse) {
				sID = -1;
			}
			// The Season is built before the ID check, but it is returned only when the lookup
			// found a positive ID.
			season = new Season(sID);
			if (sID <= 0)
				throw new ABSWebServiceException("CPL020");
		}catch(Exception ex){
			if (levelLog != 2 && !(ex instanceof ABSWebServiceException))  {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}else if (ex instanceof ABSWebServiceException)
				throw (ABSWebServiceException)ex;
			throw new ABSWebServiceException("ABS999");
		}
		return season;
	}
	
	/**
	 * Each field follows one pattern: if present in the request it is validated and applied; if
	 * absent, create mode sets a default and update mode keeps the stored value. Field order
	 * matters, since later checks read values set earlier.
	 */
	private void setValuesFromRequest(StandardDeliveryLineType sdlType, StandardDeliveryLine sdl, ProductListPerCustomer plpc, boolean forCreate) throws Exception {
		if (sdlType.isSetDateInactive()){
			Date dateInactive = convertFromDateTimaStampToDate(sdlType.getDateInactive());
			// An inactive date equal to the active date is accepted; only an earlier one fails
			// with CPL009.
			if (ABSUtil.compareSQLDates(dateInactive, sdl.getDateActive()) < 0)
				throw new ABSWebServiceException("CPL009");
			sdl.setDateInactive(dateInactive);
		}else if (forCreate)
			sdl.setDateInactive(ABSUtil.getABSMaxDate());
	
		if (sdlType.isSetLocation()){
			// A unique location on the customer product list overrides whatever location the
			// request sends.
			if (plpc.isUniqueLocation())
				sdl.setLocation(plpc.getLocation());
			else
				sdl.setLocation(sdlType.getLocation());
		}else if (forCreate)
			sdl.setLocation(plpc.getLocation());
		
		if (sdlType.isSetRemarkForPackingInstructions())
			sdl.setRemarkForPackingInstructions(sdlType.getRemarkForPackingInstructions());
		else if (forCreate)
			sdl.setRemarkForPackingInstructions(null);
		
		if (sdlType.isSetFixedRentQuantity()){
			// Fixed rent applies only with billing method 1; any other method forces 0 even when
			// the request sends a quantity.
			if (plpc.getBillingMethod() != 1)
				sdl.setFixedRentQuantity(0);
			else{
				long qty = sdlType.getFixedRentQuantity();
				if (qty < 0 || qty > 99999) 
					throw new ABSWebServiceException("ABS005","", "FixedRentQuantity");
				sdl.setFixedRentQuantity((int)qty);
			}
		}else if (forCreate)
			sdl.setFixedRentQuantity(0);
			
		if (sdlType.isSetQtyFreeOfCharge()){
			// Free-of-charge quantity is accepted only when the per-date setting is off and the
			// customer's split-invoices value is 2; otherwise it is forced to 0.
			if (!freeOfChargeCplPerDate && plpc.getCustomer().getSplitInvoices() == 2){
				long qty = sdlType.getQtyFreeOfCharge();				
				if (qty < 0 || qty > 999) 
					throw new ABSWebServiceException("ABS005","", "QtyFreeOfCharge");
				sdl.setQtyFreeOfCharge((int)qty);
			}else
				sdl.setQtyFreeOfCharge(0);
		}else if (forCreate)
			sdl.setQtyFreeOfCharge(0);		

		if (sdlType.isSetFreeQtyFrequency()){
			// Reads the free-of-charge quantity just set above, so a request that zeroes it also
			// forces the frequency to 0. Only 0 and 1 are accepted.
			if (sdl.getQtyFreeOfCharge() > 0){
				int freq = sdlType.getFreeQtyFrequency().intValue();
				if (freq < 0 || freq > 1) 
					throw new ABSWebServiceException("ABS005","", "FreeQtyFrequency");
				sdl.setFreeQtyFrequency(freq);
			}else
				sdl.setFreeQtyFrequency(0);
		}else if (forCreate)
			sdl.setFreeQtyFrequency(0);
		
		// The request value counts only when the module is present and the customer's standards
		// are based on 1 or 2; in every other case the line is forced to average-based.
		if (sdlType.isSetAverageBasedStandard()) 
			if (hasAverageBasedStd && 
					(plpc.getCustomer().getStandardsBasedOn() == 1 ||
					plpc.getCustomer().getStandardsBasedOn() == 2))
				sdl.setAverageBasedStandard(sdlType.isAverageBasedStandard());
			else
				sdl.setAverageBasedStandard(true);
		else if (forCreate)
			sdl.setAverageBasedStandard(true);		
		
		// renewal is only possible for short, season-less lines that are not yet renewed
		boolean renewalDefaults = false;
		if (sdlType.isSetRenewal()){
			// Depends on dateInactive being final by now: an open-ended line (max date) or one
			// lasting 365 days or more can't renew. Example: a line lasting 200 days with no
			// season qualifies.
			if (allowDuplCPL && ABSUtil.compareSQLDates(sdl.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 && 
			   			sdl.getSeason() == null && 
			   			ABSUtil.getNoDaysInBetween(sdl.getDateActive(), sdl.getDateInactive()) < 365){
				// A line that already points to a renewal line can't be marked for renewal again.
				if (sdl.getRenewalStandardDeliveryLineID() <= 0){
					sdl.setRenewal(sdlType.isRenewal());
					// Lets update mode default the renewal dates below, the same way create mode
					// does.
					renewalDefaults = true;
				}else
					sdl.setRenewal(false);
			}else{
				sdl.setRenewal(false);
				sdl.setRenewalStartDate(null);
				sdl.setRenewalEndDate(null);		  
			}
		}else if (forCreate)
			sdl.setRenewal(false);
		
		// Reads the flag as set above or as stored, so an existing renewing line keeps its stored
		// start date unless the request sends a new one.
		if (sdl.isRenewal()){
			if (sdlType.isSetRenewalStartDate()){
				sdl.setRenewalStartDate(convertFromDateTimaStampToDate(sdlType.getRenewalStartDate()));
			}else if (forCreate || renewalDefaults)
				sdl.setRenewalStartDate(dateOfNextYear(sdl.getDateActive())); 
		}else if (forCreate)
			sdl.setRenewalStartDate(null);
		
		if (sdl.isRenewal()){
			boolean checkRenewalPeriod = false;
			if (sdlType.isSetRenewalEndDate()){	
				sdl.setRenewalEndDate(convertFromDateTimaStampToDate(sdlType.getRenewalEndDate()));
				checkRenewalPeriod = true;
			}else if (forCreate || renewalDefaults){
				// The default end is the inactive date plus 364 days, matching the default start,
				// so the renewal period lasts as long as the original line.
				sdl.setRenewalEndDate(dateOfNextYear(sdl.getDateInactive()));
				checkRenewalPeriod = true;
			}
			if (checkRenewalPeriod && ABSUtil.compareSQLDates(sdl.getRenewalStartDate(), sdl.getRenewalEndDate()) > 0)
				throw new ABSWebServiceException("CPL013");	
			// The period may not exceed the start year's week count times 7. Example: a 52-week
			// year allows 364 days, a 53-week year 371.
			if (checkRenewalPeriod && ABSUtil.getNoDaysInBetween(sdl.getRenewalStartDate(), sdl.getRenewalEndDate()) > (ABSUtil.getWeeksInYear(sdl.getRenewalStartDate()) * 7))
				throw new ABSWebServiceException("CPL014");	
		}else if (forCreate)
			sdl.setRenewalEndDate(null);
								
		// Runs last so the amounts can be checked against the distribution point line attached in
		// loadSDL.
		processAmounts(sdlType.getStandardDeliveryAmount(), sdl, sdl.getProductListPerDistrPoint(), forCreate);
	}

	/**
	 * Merges request amounts into the line's existing per-day lists: matching days and detail rows
	 * are updated, new ones are appended, and entries the request leaves out stay as they are.
	 * Create mode needs at least one amount (CPL022).
	 */
	protected void processAmounts(List allFromReq, StandardDeliveryLine sdl, ProductListPerDistributionPoint plpdp, boolean forCreate) throws Exception {
		Iterator it = allFromReq.iterator();
		if (sdl.getAllAmounts() == null)
			sdl.setAllAmounts(new ArrayList());
		ArrayList all = sdl.getAllAmounts();
		if (sdl.getAllAmountsDetails() == null)
			sdl.setAllAmountsDetails(new ArrayList());
		ArrayList allDetails = sdl.getAllAmountsDetails();
		if (forCreate && allFromReq.size() < 1)
			throw new ABSWebServiceException("CPL022");
		while (it.hasNext()) {
			StandardDeliveryAmountType sda = (StandardDeliveryAmountType)it.next();
		
			int day = sda.getDayNumber();
			// Day numbers run from 1 to 7; the day must be a delivery day for the customer and
			// merchandise type (CPL006) and must not already exist for the department (CPL007).
			if (day < 1 || day > 7)
				throw new ABSWebServiceException("CPL005");
			if (pdCustomer.isDeliveryDay(plpdp.getDistributionPoint().getDepartment().getCustomer().getID(), day, plpdp.getProduct().getTypeOfMerchandise()) <= 0)
				throw new ABSWebServiceException("CPL006");
			if (pdDepartment.existsDeliveryDayForDepartment(day, plpdp.getDistributionPoint().getDepartment().getID()))
				throw new ABSWebServiceException("CPL007");
			
			int amount =  sda.getAmount().intValue();			
			if (amount < 0 || amount > 9999)
				throw new ABSWebServiceException("ABS005","", ": Amount");
			
			AmountPerDay normStockAmnt;
			// indexOf calls equals on the new Day, so a match depends on Day's equals accepting
			// the stored amount entries.
			int idx = all.indexOf(new Day(day));
			if (idx >= 0){
				normStockAmnt = (AmountPerDay)all.get(idx);				
				normStockAmnt.setAmount(amount);
			}else{
				normStockAmnt = new AmountPerDay(new Day(day), amount);
				all.add(normStockAmnt);
			}
			
			StandardDeliveryAmntDetails sdld;
			Iterator it2 = sda.getInstructions().iterator();  
			while (it2.hasNext()){ 
				StandardDeliveryAmountDetailsType sdad = (StandardDeliveryAmountDetailsType)it2.next();
				int itemNumber = (int)sdad.getItemNumber();
				// Item numbers must lie within the day's amount. Example: amount 3 allows items 1
				// to 3, and amount 0 rejects every detail row.
				if (itemNumber < 1 || itemNumber > amount)
					throw new ABSWebServiceException("ABS005","", "StandardDeliveryAmnt-Details.ItemNumber must be between 1 and StandardDeliveryAmount.Amount");
				// details are matched by day and item number only
				sdld = new StandardDeliveryAmntDetails(day, itemNumber){					
					// indexOf calls equals on this argument object, so this override decides
					// matches whatever equals the stored details use.
					public boolean equals(Object obj){
						if (!(obj instanceof StandardDeliveryAmntDetails))
							return false;
						StandardDeliveryAmntDetails amntDet = (StandardDeliveryAmntDetails)obj;
						if (amntDet.getDayID() == this.getDayID() &&
								amntDet.getItemNumber() == this.getItemNumber())
							return true;
						return false; 
					}
				};
				idx = allDetails.indexOf(sdld);
				if (idx >= 0)
					sdld = (StandardDeliveryAmntDetails)allDetails.get(idx);
				else{
					// A new detail row must carry instructions and starts with quantity 1; an
					// existing row may leave instructions out.
					if (!sdad.isSetInstructions())
						throw new ABSWebServiceException("ABS007","", "When adding a new row in StandardDeliveryAmntDetail then the Instructions field is obligated");
					sdld.setQuantity(1);
					allDetails.add(sdld);
				}
				
				if (sdad.isSetQuantity()){
					int qty = sdad.getQuantity().intValue();
					// Same bound as the item number: with amount 3, quantities 1 to 3 are valid.
					if (qty < 1 || qty > amount)
						throw new ABSWebServiceException("ABS005","", "StandardDeliveryAmnt-Details.Quantity must be between 1 and StandardDeliveryAmount.Amount");
					sdld.setQuantity(qty);
				}
					
				if (sdad.isSetInstructions())
					sdld.setInstructions(sdad.getInstructions());					
				// Every detail row named in the request is stamped with the current user, even if
				// none of its values changed.
				sdld.setSystemUserID(session.getSysUserProfile().getID());
			}

		}
    }
	
	/**
	 * Adding 364 days, exactly 52 weeks, keeps the weekday. Example: a Monday maps to the Monday
	 * 52 weeks later.
	 */
	private Date dateOfNextYear(Date source){
		return ABSUtil.getDatePlusDays(source, 364);
	}
	
	/**
	 * Returns the date a history-keeping update takes effect. A request date must fall on or after
	 * dateActive and before dateInactive (CPL011, CPL012); without one, today is used, moved up to
	 * dateActive if the line starts later.
	 */
	private Date validateDateOfChange(StandardDeliveryLineType sdlType, StandardDeliveryLine sdl) throws Exception {
		Date res = null;
		if (sdlType.isSetDateOfChange()){
			res = convertFromDateTimaStampToDate(sdlType.getDateOfChange());
			if (ABSUtil.compareSQLDates(res, sdl.getDateActive()) < 0)
				throw new ABSWebServiceException("CPL011");
			if (ABSUtil.compareSQLDates(res, sdl.getDateInactive()) >= 0)
				throw new ABSWebServiceException("CPL012");			
		}else{
			res = new Date(System.currentTimeMillis());
			if (ABSUtil.compareSQLDates(res, sdl.getDateActive()) < 0)
				res = sdl.getDateActive();
		}
		return res;
	}
	
	private void createSDL(StandardDeliveryLineType sdlType,  StandardDeliveryLine sdl, ProductListPerCustomer plpc) throws Exception{
		// Values are set before the lifespan check so the check sees the final dates.
		setValuesFromRequest(sdlType, sdl, plpc, true);

		// When duplicate customer product lines are not allowed, a lifespan conflict reported as
		// LifeSpanException becomes CPL010.
		if (!allowDuplCPL){
			try{
				pdStandardDeliveryLine.checkLifespan(sdl);
			}catch(LifeSpanException ex){
				throw new ABSWebServiceException("CPL010");
			}
		}		
		// The new line keeps the ID returned by create, so the response XML carries it.
		sdl.setID(pdStandardDeliveryLine.create(sdl));
	}
	
	private void storeSDL(StandardDeliveryLineType sdlType, StandardDeliveryLine sdl, ProductListPerCustomer plpc) throws Exception{
		setValuesFromRequest(sdlType, sdl, plpc, false);		
		// Only setting value 2 sends the update through storeStandardDeliveryLine with a date of
		// change and change flags 2; any other value uses a plain store.
		if (settingDeliveryHistory != 2)
			pdStandardDeliveryLine.store(sdl);
		else{
			Date dateOfChange = validateDateOfChange(sdlType, sdl);
			sdl.setChangeFlags(2);			
			try{
				pdStandardDeliveryLine.storeStandardDeliveryLine(sdl, dateOfChange, true);
			}catch(LifeSpanException ex){
				throw new ABSWebServiceException("CPL010");
			}			
		}
	}
}
