/*
 * Handles a web-service request that creates, updates, retrieves, adds or deletes temporary
 * delivery stops on standard delivery lines. processStandardDeliveryLineDeliveryStop reads the
 * mode flags from the header. It turns each request entry into a TemporaryDeliveryStop through
 * validateTDS, applies the mode in processTDS, gathers the results into one XML response and
 * commits. Any failure rolls the transaction back and records an error code instead. The
 * persistence objects pdTemporaryDeliveryStop and pdStandardDeliveryLine and the validation
 * helpers come from the superclass.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.webservice.process.ProcessStandardDeliveryLineDeliveryStop;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest.DeliveryStopType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest.StandardDeliveryLineDeliveryStopRequest;
import obvatia.webservice.generated.xmlbindings.standarddeliverylinedeliverystoprequest.StandardDeliveryLineType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each Spring lookup or injection its own instance of this service.
 */
@Service
@Scope("prototype")
public class InterfaceBOSStandardDeliveryLineDeliveryStop 
extends		InterfaceBOSStandardDeliveryLine
{

	/** 
	 * Processes StandardDeliveryLineDeliveryStop WebService request
	 * @param sdldsRequest Deliver Stop info.
	 * @param header Service header info.
	 * @return XML response.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
    public String processStandardDeliveryLineDeliveryStop(		StandardDeliveryLineDeliveryStopRequest	sdldsRequest,
																ABSServiceHeader						header)
	throws ServerArchipelException
	{
		// Stays empty until the try block sets it to "OK". Either catch then replaces it with
		// "ERROR", and the finally block passes it to the response log.
		String 							returnCode = "";
		String 							codeError = "";
		
		// Collects the stops returned for every request entry. In delete mode nothing is added, so
		// the XML renders an empty list.
		ArrayList<TemporaryDeliveryStop>tmpDSTops = new ArrayList<TemporaryDeliveryStop>(); 
		String 							codeAdittion = "";
		
		String 							xmlResponse = "";
		
		try
		{
            returnCode = "OK";
            
            // Runs inside the try, so a failure during initialisation is caught and reported as
            // ERROR with a rollback.
            initializeWebServiceForUsage(hasWS_CPL, "WS_CPL");					
			// A non-null reissued response is returned at once. The finally block still runs: it
			// sees xmlResponse empty, builds the empty-list XML and logs that with returnCode
			// "OK", while the caller receives the reissued text.
			String reIssuedResponse = reIssue(header);
			if (reIssuedResponse != null)
				return reIssuedResponse;
			
			// More than one flag may be true. processTDS checks them in a fixed order: retrieve,
			// then delete, then update or create-or-update, then add.
			boolean createOrUpdateModeOnly = isCreateOrUpdateModeOnly(header);
			boolean updateModeOnly = isUpdateModeOnly(header);
			boolean retrieveModeOnly = isRetrieveModeOnly(header);
			boolean addModeOnly = isAddModeOnly(header);
			boolean deleteModeOnly = isDeleteModeOnly(header);
			
			if(		!createOrUpdateModeOnly
			   	&&	!updateModeOnly
			   	&&	!retrieveModeOnly
			   	&&	!addModeOnly
			   	&&	!deleteModeOnly
			 ) throw new ABSWebServiceException("ABS006"); // none of the 5 modes given.
			
			// Entries are handled in request order, and the commit happens only after all of them.
			// An error in any entry therefore rolls back the changes of the entries before it as
			// well.
			List<DeliveryStopType> dsTypes = sdldsRequest.getDeliveryStop();
			for (DeliveryStopType dsType : dsTypes)
			{
				TemporaryDeliveryStop tds = validateTDS(dsType);
				// process TDS
				ArrayList<TemporaryDeliveryStop> response = processTDS(tds, createOrUpdateModeOnly, updateModeOnly, retrieveModeOnly, addModeOnly, deleteModeOnly);
				// processTDS returns an empty list for deletes, so this guard only skips an addAll
				// that would add nothing.
				if(!deleteModeOnly) tmpDSTops.addAll(response);
			}
			
			// The conversion sits inside the try, so a conversion failure is reported as ERROR and
			// the data changes are rolled back.
			xmlResponse = ProcessStandardDeliveryLineDeliveryStop.convertToXML(tmpDSTops);
			Transaction.commit();
		}
		catch(ABSWebServiceException webEx)
		{
			// The exception's message and additional text become the error code and extra detail
			// written by setWebServiceLogAndMessageResponse.
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			Transaction.rollback();
		}
		catch(Exception ex)
		{
			// Any other failure gets a fixed generic code and text, is logged with its message and
			// rolls back.
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			Transaction.rollback();
		}
		finally{
			// Reached on every path, including after a caught error, so the caller always gets an
			// XML body. If conversion failed or an exception hit before the conversion, an empty result
			// list is rendered so the response is never blank.
			if(xmlResponse == null || xmlResponse.equals(""))
				try
				{
					// A null list is passed so that only the empty response structure is produced.
					xmlResponse = ProcessStandardDeliveryLineDeliveryStop.convertToXML(null);
				}
				catch(Exception e)
				{ ExceptionHandlerServer.handleWithLogOnly(e, ""); }
			try
			{
				// Logging failures are swallowed, so the method still returns its XML.
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, xmlResponse);
			}
			catch(Exception e)
			{ ExceptionHandlerServer.handleWithLogOnly(e, ""); }
		}
		return xmlResponse;
	}

	/**
	 * Validates info into TemporaryDeliveryStop wrapping instance.
	 * @param dsType
	 * @return an validated instance of TemporaryDeliveryStop.
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 */
	private TemporaryDeliveryStop validateTDS(DeliveryStopType dsType) 
	throws ABSWebServiceException, ServerArchipelException
	{
		// validate StandardDeliveryLine
		StandardDeliveryLineType sdlType = dsType.getStandardDeliveryLine();
		// The line ID must be present and at least 1; otherwise the whole entry fails with CPL024.
		if (sdlType.isSetStandarddeliverylineID() && sdlType.getStandarddeliverylineID() >= 1)
		{
			boolean isByLabelSet = false;
			boolean isByWeightSet = false;
			boolean isByProductCodeSet = false;
			// Only the barcode flag is true. Booleans are passed by value, so validateAndLoadPLPDP
			// cannot change these locals.
			boolean isByBarcodeSet = true;
			
			ProductListPerDistributionPoint plpdp = validateAndLoadPLPDP(sdlType.getProductListPerDistributionPoint(), isByLabelSet, isByWeightSet, isByProductCodeSet, isByBarcodeSet);
			// The customer is reached through distribution point, department and customer. Its ID
			// then scopes both the delivery scheme check and the product-list-per-customer lookup.
			long custID = plpdp.getDistributionPoint().getDepartment().getCustomer().getID();
			validateDeliveryScheme(sdlType.getDeliverySchemeCode(), custID);
			Date dateActive = convertFromDateTimaStampToDate(sdlType.getDateActive());
			ProductListPerCustomer plpc = validatePLPC(	custID,
														plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID(), dateActive);
			// The season code is checked against the season type of the product list per customer
			// just found.
			Season season = validateSeason(sdlType.getSeasonCode(), plpc.getSeasonType(), false);
			StandardDeliveryLine sdl = loadAndCheckSDL(sdlType, plpdp, plpc);
			// The stored line's season is replaced by the season validated here, after
			// loadAndCheckSDL has compared codes.
			sdl.setSeason(season);
			
			boolean stopRent = dsType.isStopRent();
			
			// Make TemporaryDeliveryStop Instance
			TemporaryDeliveryStop tds = new TemporaryDeliveryStop();
			tds.setStandardDeliveryLine(sdl);
			// The form is chosen by which fields are set. A start date wins over a start week, and
			// the yearly form is used when neither is set. Fields of the other forms are ignored.
			if (dsType.isSetStartDate())
			{
				Date startDate = convertFromDateTimaStampToDate(dsType.getStartDate());
				if (!dsType.isSetEndDate()) throw new ABSWebServiceException("ABS005", "", "EndDate");
				Date endDate = convertFromDateTimaStampToDate(dsType.getEndDate());
				// A start after the end fails with ABS004. Equal start and end dates are accepted.
				if (ABSUtil.compareSQLDates(startDate,endDate)>0) throw new ABSWebServiceException("ABS004");
				
				tds.setStartDate(startDate);
				tds.setEndDate(endDate);
				
				tds.setTempStopRentForDate(stopRent);
			}
			else if (dsType.isSetStartWeek())
			{
				int startWeek, endWeek, startYear, endYear;
				
				startWeek = dsType.getStartWeek();
				// Weeks must be in 1..53. Each missing or out-of-range field is reported by name
				// under ABS005.
				if (startWeek < 1 || startWeek > 53) throw new ABSWebServiceException("ABS005", "", "StartWeek");
				if (!dsType.isSetEndWeek()) throw new ABSWebServiceException("ABS005", "", "EndWeek");
				endWeek = dsType.getEndWeek();
				if (endWeek < 1 || endWeek > 53) throw new ABSWebServiceException("ABS005", "", "EndWeek");
				if (!dsType.isSetStartYear()) throw new ABSWebServiceException("ABS005", "", "StartYear");
				startYear = dsType.getStartYear();
				if (!dsType.isSetEndYear()) throw new ABSWebServiceException("ABS005", "", "EndYear");
				endYear = dsType.getEndYear();
				// The end must not come before the start. For example, start week 50 of year Y
				// with end week 2 of year Y+1 passes, but end week 2 of year Y fails. The error
				// names "EndYear" even when only the weeks are out of order.
				if (endYear < startYear || (endYear == startYear && endWeek < startWeek)) throw new ABSWebServiceException("ABS005", "", "EndYear");
				
				tds.setTemporaryStopStartYearWeek(startWeek);
				tds.setTemporaryStopStartYear(startYear);
				tds.setTemporaryStopEndYearWeek(endWeek);
				tds.setTemporaryStopEndYear(endYear);
				
				tds.setTempRentStopYearWeek(stopRent);
			}
			else
			{
				int yearlyStartWeek, yearlyStopWeek, returnWeek;
				
				// All three yearly weeks are required and range-checked, but no order is enforced
				// among them.
				if (!dsType.isSetYearlyStartWeek()) throw new ABSWebServiceException("ABS005", "", "YearlyStartWeek");
				yearlyStartWeek = dsType.getYearlyStartWeek();
				if (yearlyStartWeek < 1 || yearlyStartWeek > 53) throw new ABSWebServiceException("ABS005", "", "YearlyStartWeek");
				if (!dsType.isSetYearlyStopWeek()) throw new ABSWebServiceException("ABS005", "", "YearlyStopWeek");
				yearlyStopWeek = dsType.getYearlyStopWeek();
				if (yearlyStopWeek < 1 || yearlyStopWeek > 53) throw new ABSWebServiceException("ABS005", "", "YearlyStopWeek");
				if (!dsType.isSetReturnWeek()) throw new ABSWebServiceException("ABS005", "", "ReturnWeek");
				returnWeek = dsType.getReturnWeek();
				if (returnWeek < 1 || returnWeek > 53) throw new ABSWebServiceException("ABS005", "", "ReturnWeek");
				
				tds.setTemporaryStopStartWeek(yearlyStartWeek);
				tds.setTemporaryStopEndWeek(yearlyStopWeek);
				tds.setYearlyStopReturnWeek(returnWeek);
				
				// The stop-rent flag goes into the setter that matches the chosen form: date,
				// year-week, or yearly week.
				tds.setTempRentStopWeek(stopRent);
			}
			
			return tds;
		}
		else throw new ABSWebServiceException("CPL024");
		
	}
	
	/**
	 * Processes validated TemporaryDeliveryStop instance corresponding to Create, Update,<br>
	 * Retrieve, Add and Delete operation.
	 *  
	 * @param tds
	 * @param createOrUpdateMode
	 * @param updateMode
	 * @param retrieveMode
	 * @param createMode
	 * @param deleteMode
	 * 
	 * @return ArrayList<TemporaryDeliveryStop> or blank.
	 * @throws ServerArchipelException
	 * @throws ABSWebServiceException
	 */
	private ArrayList<TemporaryDeliveryStop> processTDS(TemporaryDeliveryStop tds, boolean createOrUpdateMode, boolean updateMode, boolean retrieveMode, boolean createMode, boolean deleteMode)
	throws ServerArchipelException, ABSWebServiceException
	{
		// Returned unchanged, and so empty, for deletes and when no mode branch applies.
		ArrayList<TemporaryDeliveryStop> ret = new ArrayList<TemporaryDeliveryStop>();
		
		// if retrieve, only retrieve ALL
		if(retrieveMode)
		{
			// Retrieve ignores the other flags and the request's dates. It returns every stored
			// stop of the line, each linked to the validated line object.
			ret = pdTemporaryDeliveryStop.loadAll(tds.getStandardDeliveryLine().getID());
			for(TemporaryDeliveryStop t : ret) t.setStandardDeliveryLine(tds.getStandardDeliveryLine());
			return ret;
		}
		
		// load DB TDS (if any)
		TemporaryDeliveryStop dbTds = pdTemporaryDeliveryStop.getTemporaryDeliveryStopForWS(tds);
		
		// if delete, only delete by TDS given by ID
		if(deleteMode)
		{
			// Deleting a stop that has no stored match fails with ABS002, and the request stop is
			// passed to removeWS.
			if (dbTds != null)
			{
				pdTemporaryDeliveryStop.removeWS(tds);
				return ret;
			}
			else throw new ABSWebServiceException("ABS002", "", "");
		}
		// ---
		
		// ELSE
		if(		updateMode || 
				createOrUpdateMode&& dbTds != null)
		{
			// if updateMode or createOrUpdateMode & TDS exists
			// save data
			if(dbTds != null)
			{
				// storeWS is given the request instance; its ID is copied from the stored stop
				// only afterwards, below.
				pdTemporaryDeliveryStop.storeWS(tds);
			} else throw new ABSWebServiceException("ABS002", "", "");
		}
		else if(		(createMode) ||
						(createOrUpdateMode && dbTds == null))
		{
			// if createMode | -------
			//				| createOrUpdateMode & TDS does not exist 
			if(dbTds == null)
			{
				// The ID returned by create is written back so the response carries it.
				long id = pdTemporaryDeliveryStop.create(tds);
				tds.setID(id);
			} else throw new ABSWebServiceException("ABS001", "", "");
		}
		else return ret; // DO NOTHING
		// ---
		
		// SET TDS ID
		if (dbTds != null) tds.setID(dbTds.getID());
		// The returned list holds the request instance with its ID set. For an update that ID is
		// copied from the stored stop; for a create it comes from create.
		ret.add(tds);
		return ret;
	}
	
	/**
	 * Builds a StandardDeliveryLine from the request ID and loads its stored data; any load
	 * failure becomes ACP999. The request's optional scheme code, season code and active date must
	 * each match the stored value, otherwise CPL023 is thrown. Finally the already validated
	 * product lists are attached to the line.
	 */
	protected StandardDeliveryLine loadAndCheckSDL(StandardDeliveryLineType sdlType, ProductListPerDistributionPoint plpdp, ProductListPerCustomer plpc)
	throws ABSWebServiceException
	{
		StandardDeliveryLine sdl = null;
		sdl = new StandardDeliveryLine(sdlType.getStandarddeliverylineID());
		try
		{
			pdStandardDeliveryLine.loadInfo(sdl);
		}
		catch(Exception ex)
		{
			throw new ABSWebServiceException("ACP999"); // unhandled error.
		}
		// && binds tighter than ||, so each comparison runs only when its field is set in the
		// request. An unset field is never compared.
		if (	sdlType.isSetDeliverySchemeCode() && !sdl.getDeliveryScheme().getCode().equals(sdlType.getDeliverySchemeCode())
			||	sdlType.isSetSeasonCode() && !sdl.getSeason().getCode().equals(sdlType.getSeasonCode())
			||	sdlType.isSetDateActive() && ABSUtil.compareSQLDates(sdl.getDateActive(), convertFromDateTimaStampToDate(sdlType.getDateActive())) != 0
			 ) throw new ABSWebServiceException("CPL023"); // mutually incompatible info.
		
		// SET VALIDATED SDL INFO
		sdl.setProductListPerCustomer(plpc);
		sdl.setProductListPerDistrPoint(plpdp);
		
		return sdl;
	}
}
