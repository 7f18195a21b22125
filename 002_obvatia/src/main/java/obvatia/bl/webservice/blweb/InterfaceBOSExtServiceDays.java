/*
 * Answers which product groups a customer's delivery point is served with between two dates. The
 * request's customer number, delivery point code and optional language code are resolved to IDs,
 * and each failed lookup raises its own error code. Planned groups come from the point's standard
 * delivery lines, expanded into yearly visit schemes and tested by checkVisitSchemeForDelivery.
 * Past groups come from packing notes, and the two lists are merged and rendered as XML.
 * Exceptions roll back the transaction and are reported through setWebServiceLogAndMessageResponse
 * instead of being thrown.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.webservice.process.ProcessExtServiceDays;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.extservicedaysrequest.ExtServiceDaysRequest;
import obvatia.webservice.generated.xmlbindings.extservicedaysrequest.ExtServiceDaysType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSExtServiceDays extends InterfaceBOSGenericWebSrv {
	
	protected IPDNonBusinessDay pdNonBusinessDay;
	
	@AbsTransactional(doCommit = true)
	public String processExtServiceDays(ExtServiceDaysRequest request, ABSServiceHeader header) throws ServerArchipelException {
		String codeError = "";
		String returnCode = "";
		String codeAdittion = "";
		String response = "";
		Date currentDate = new Date(System.currentTimeMillis());
		// The session language is the default; a language code in the request replaces it below.
		long languageID = session.getCurrentLanguage().getID();
		Date fromDate, toDate;
		try {
			returnCode = "OK";
			boolean validAccessTypeOk = this.isRetrieveMode(header, -1L);
			if (validAccessTypeOk){
				ExtServiceDaysType esd = request.getExtServiceDays();
				// A request without an ExtServiceDays element skips all work, leaving the response
				// empty with return code OK.
				if(esd != null){
			    	fromDate = convertFromDateTimaStampToDate(esd.getFromDate());
			    	toDate = convertFromDateTimaStampToDate(esd.getToDate());
			    	Customer customer = null;
			    	long custID = -1L;
			    	try {
							custID = HelperService.getIDByCode("CUSTOMER",
									"CUSTOMERNUMBER", "CUSTOMER_ID", esd
											.getCustomerNumber());
							customer = new Customer(custID);
			    		
			    	} catch (ExhaustedResultSetException sae) {
						throw new ABSWebServiceException("CUS001");
					} catch (Exception ex) {
						// Lookup errors other than an exhausted result set are only logged;
						// customer then stays null and the check below still reports CUS001.
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}				    
		    		if (customer == null)
						throw new ABSWebServiceException("CUS001");
					DeliveryPoint devp = null;
					try {
						long devpid = HelperService.getIDByCode(
								"DELIVERYPOINT",
								"DELIVERYPOINT_ID",
								"CODE", esd.getDeliveryPointCode(),
								"CUSTOMER_ID", custID);
						// The delivery point is searched by code within the resolved customer. As
						// above, any other failure leaves devp null, which gives CUS005.
						devp = new DeliveryPoint(devpid);
						pdDeliveryPoint.loadInfo(devp);
					} catch (ExhaustedResultSetException sae) {
						throw new ABSWebServiceException("CUS005");
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
		    		if(devp == null)
						throw new ABSWebServiceException("CUS005");	
		    		if(esd.isSetLanguageCode() && esd.getLanguageCode()!= null) {
		    			try {
		    				languageID = HelperService.getIDByCode("LANGUAGES",
		    						"CODE", "LANGUAGE_ID", esd.getLanguageCode());
		    			} catch (ExhaustedResultSetException sae) {
							throw new ABSWebServiceException("CUS019");
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
						}
		    		}
		    		// If the language lookup fails with another exception, languageID keeps the
		    		// session value, so this check only rejects an ID of -1.
		    		if(languageID == -1)
						throw new ABSWebServiceException("CUS019");
		    		DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
		    		List<StandardDeliveryLine> sdlList = pdStandardDeliveryLine.getMatchingSDLForDeliverypoint(devp.getID(), currentDate, languageID);
		    		StandardDeliveryLine sdl = null;
		    		List<ProductGroup> pgPlanned = new ArrayList<ProductGroup>();
		    		if(sdlList != null) {
			    		Iterator<StandardDeliveryLine> itSdl = sdlList.iterator();
			    		while(itSdl.hasNext()) {
			    			sdl = itSdl.next();
			    			pdStandardDeliveryLine.fillAllAmounts(sdlList, sdl.getID());
			    			// Planned deliveries are only taken into account from today onwards
			    			Date fromDateCalc = ABSUtil.compareSQLDates(fromDate, currentDate) > 0 ? fromDate : currentDate;
			    			// Example: with fromDate two days ago and toDate in the next calendar
			    			// year, fromDateCalc is today, and the loop builds and checks one
			    			// visit scheme for this year and one for next year.
			    			int fromYear = ABSUtil.getYearNumber(fromDateCalc);
			    			int toYear = ABSUtil.getYearNumber(toDate);
			    			Map<Integer, List<Integer>> hmCalc;
			    			for(int y = fromYear ; y <= toYear; y++) {
			    				hmCalc = dsp.calculateVisitScheme(
									custID, 
									sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), 
									y, 
									sdl, 
									languageID);
			    				if(checkVisitSchemeForDelivery(y, hmCalc, fromDateCalc, toDate)) {
			    					// contains uses equals, so a product group is listed once even
			    					// when several lines or years match.
			    					if(!pgPlanned.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup()))
			    						pgPlanned.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
			    				}
			    			}
		    			}
		    		}
		    		
		    		// ActualDeliveries
		    		List<ProductGroup> pgPast = new ArrayList<ProductGroup>();
		    		// A period wholly in the future gets no packing-note lookup, so pgPast stays
		    		// empty. A period that spans today is searched only up to today.
		    		if (ABSUtil.compareSQLDates(toDate, currentDate) <= 0) {
		    			// history delivery
		    			pgPast = pdPackingNote.getVisitedDaysForDeliveryPoint(
		    				devp.getID(), fromDate, toDate, languageID);
		    		} else {
		    			if (ABSUtil.compareSQLDates(fromDate, currentDate) <= 0 && ABSUtil.compareSQLDates(currentDate, toDate) <= 0) {
		    				// FromDate is today or in the past and toDate is in the future
		    				pgPast = pdPackingNote.getVisitedDaysForDeliveryPoint(
		    						devp.getID(), fromDate, currentDate, languageID);
		    			}
		    		}
		    		// Past groups that are already planned are removed from a copy before
		    		// appending, so the merged list keeps the planned groups first and adds only
		    		// the extra ones.
		    		ArrayList<ProductGroup> pgPastCopy = new ArrayList<ProductGroup>(pgPast);
		    		pgPastCopy.removeAll(pgPlanned);
		    		pgPlanned.addAll(pgPastCopy);
	    			response = ProcessExtServiceDays.convertResponseToXML(pgPlanned, devp, languageID);
				}
			} else {
				throw new ABSWebServiceException("ABS006");
			}
		} catch (ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			Transaction.rollback();
		} catch(Exception ex){
			codeError = "Error";
			codeAdittion = new StringBuilder(" Error in processing ").append(ex.getMessage()).toString();
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Error !error : " ).append(ex.getMessage()).toString());
			Transaction.rollback();
		} finally {
			try {
				// The log call receives null rather than the XML response.
				super.setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, null);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}
	
	/**
	 * Returns true when any day marked 1 in the visit scheme falls on or after fromDate and on or
	 * before toDate.
	 */
	public boolean checkVisitSchemeForDelivery(int year, Map<Integer, List<Integer>> hm, Date fromDate, Date toDate) {
		// Map keys are week numbers 0 to 54, each holding seven flags indexed by ABS weekday minus
		// one. Week 0 is the previous year's last week and week 54 is the next year's first week.
		int nrWeeks = ABSUtil.getWeeksInYear(year);
		for (int i = 0; i <= 54; i++) {
			// Week 0 may be absent, and so may week 53 in a year with fewer than 53 weeks, because
			// it is skipped before the lookup; weeks 1 to 52 and 54 must be present in the map.
			if (i != 0 || hm.get(i) != null) {
				for (int j = 1; j <=7; j++) {
					if ((i == 53 && nrWeeks < 53)) continue;
					// Each date comes from a fresh Calendar with weekday, week and year set, so it
					// follows the default locale's week rules and keeps the current time of day.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(j));
					if (i == 54) {
						// Next year first week
						cal.set(Calendar.WEEK_OF_YEAR, 1);
						cal.set(Calendar.YEAR, year+1);
					} else if (i == 0) {
						// Last year last week
						cal.set(Calendar.WEEK_OF_YEAR, ABSUtil.getWeeksInYear(year-1));
						cal.set(Calendar.YEAR, year-1);
					} else {
						cal.set(Calendar.WEEK_OF_YEAR, i);
						cal.set(Calendar.YEAR, year);
					}
					Date date = new Date(cal.getTime().getTime());
					int checkNo = hm.get(i).get(j-1);
					if (checkNo == 1) {
						// Flags in the neighbouring years' weeks are read but never count as a
						// delivery for this year.
						if (i == 54 || i == 0) continue;
						if (ABSUtil.compareSQLDates(fromDate, date) <= 0 && ABSUtil.compareSQLDates(date, toDate) <= 0) {
							return true;
						}
					}
					
				}
			}
		}
		return false;
	}
}
