/*
 * Manages straight-even-return (pick-up) records for route controls. It loads a route's delivery
 * and pick-up lines, merging soil counts into them when a plant setting asks for it. It saves
 * edited lines and their soil count lines, and when a route is processed it creates future return
 * records with a computed pick-up date, updates soil history and on-site inventory, and processes
 * the route's packing notes. The session is captured when the bean is created and the message
 * bundle is built from it right after. actualBusinessUnit is set by getAllDeliveriesAndPickUps,
 * and every plant setting lookup reads it through getActualBusinessUnit. detInfoForStrEvenReturn
 * supplies the pick-up date, keep-zero, end-contract and yearly-stop values used each time
 * processDeliveriesAndPickUps creates a return record.
 */
package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StraightEvenReturnProcessing implements MethodObject {
	
	protected static final String	SPACE	= " ";
	
	private Session session;
	private DeliveryService	deliveryService;
	
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDRouteControl		pdRouteControl;
	private IPDProductListPerCustomer		pdProductListPerCustomer;
	private IPDSoilHistory 		pdSoilHistory;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDDeliveryScheme pdDeliveryScheme;
	private ABSResourceBundle res;
	private IPDSoilCountLine pdSoilCountLine;
	private IPDCustomer pdCustomer;
	private IPDCustomerActivities pdCustomerActivities;
	/**
	 * When non-null this overrides the session's business unit for every plant setting lookup; a
	 * null value makes getActualBusinessUnit fall back to the session.
	 */
	private BusinessUnit actualBusinessUnit;
	private IPDPackingNote pdPackingNote;

	{
		// The instance initializer runs before the @PostConstruct method, so session is already
		// set when initialize reads its language.
		session = AppServer.getCurrentSession();
	}

	@PostConstruct
	private void initialize() throws ServerArchipelException {

		actualBusinessUnit = null;

		// Messages are localized with the language of the session that was current when the bean
		// was created.
		res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

	}
	
	/**
	 * Splits one flat list of lines across several route controls. Lines without a route control
	 * go only to the first route control's batch. Each batch is saved without the route assistant
	 * or not-visiting-date flags.
	 */
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {
		
		ArrayList lines = null;
		boolean firstCycle = true;
		RouteControl rc;
		
		if (routeControls == null || routeControls.getRouteControls() == null || routeControls.getRouteControls().size() == 0) {
			return;
		}
		
		boolean hasModuleROUTEASSISTANTPDS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTPDS");
		
		for (Iterator<RouteControl> iterrc = routeControls.getRouteControls().iterator(); iterrc.hasNext(); ) {
			rc = iterrc.next();

			// getLinesForRouteControl removes matched lines from allDeliveriesAndPickUps, so the
			// caller's list shrinks and a later route control never receives a line already taken.
			lines = getLinesForRouteControl(allDeliveriesAndPickUps, rc.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
			
			updateAllDeliveriesAndPickUps(rc, lines, false, false);
				
			firstCycle = false;
		}
	}
	
	/**
	 * Returns null, not an empty list, for a null or empty input. Matched entries are removed from
	 * the input through the iterator. Example: routeControlID 7 with entries on route control 7,
	 * on none and on 9, and addLinesWithNoRouteControl true: the first two are returned and
	 * removed, and the entry on 9 stays in the input.
	 */
	public static ArrayList getLinesForRouteControl(ArrayList allDeliveriesAndPickUps, long routeControlID, boolean addLinesWithNoRouteControl, boolean hasModuleROUTEASSISTANTPDS) {
	
		ArrayList data = null;
		DeliveryOrPickUp deliveryOrPickUp = null;
		long rcID;
		Iterator it;
		
		if (allDeliveriesAndPickUps == null || allDeliveriesAndPickUps.size() == 0) {
			return data;
		}
		
		data = new ArrayList();
		deliveryOrPickUp = null;
		rcID = -1;
		
		for (it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ) {
			deliveryOrPickUp = (DeliveryOrPickUp) it.next();
			
			if (deliveryOrPickUp == null) {
				continue;
			}
			
			// With the ROUTEASSISTANTPDS module, lines whose stop carries a reason code are left
			// out and stay in the input list.
			if (hasModuleROUTEASSISTANTPDS && deliveryOrPickUp.getStop() != null && deliveryOrPickUp.getStop().getReasonCode() != null) {
				continue;
			}
			
			// -1 stands for a line without a route control, which matches only when
			// addLinesWithNoRouteControl is set.
			rcID = deliveryOrPickUp.getRouteControl() != null ? deliveryOrPickUp.getRouteControl().getID() : -1L;
			
			if (rcID == routeControlID || (rcID == -1L && addLinesWithNoRouteControl)) {
				data.add(deliveryOrPickUp);
				it.remove();
			}
		}
		
		return data;
	}

	/**
	 * Saves edited lines and, when SOILCOUNTINSTREVENEXCH is on, their soil count lines, then
	 * completes each soil count header. Every exception raised in the body, including setting
	 * lookups that failed despite their fallbacks, is passed to ExceptionHandlerServer.handle.
	 */
	@SuppressWarnings("unchecked")
	public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps, boolean isFromRouteAssistant, boolean setNotExitForNotVistingDate) throws ServerArchipelException {
		SoilCountLine scl;
		ArrayList soilCountLines;
		HashMap soilCounts;
		ArrayList recordsWithDS;
		ArrayList recordsNoDS;
		boolean isSOILCOUNTINSTREVENEXCH;
		boolean recordOnSiteInventory;
		ArrayList soilCountLinesPerSoilCount;
		SoilCount soilCount = null;
		Iterator it;
		Iterator it2;
		DeliveryOrPickUp deliveryOrPickUp;
	
		try {
			
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);

			try {
				isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + "SOILCOUNTINSTREVENEXCH" + 
									                                           SPACE + res.getString("systemsetting_"));
				// A failed lookup is only logged and the setting counts as off, so no soil count
				// is written.
				isSOILCOUNTINSTREVENEXCH = false;
			}

			recordOnSiteInventory = false;
			try {
				recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + SPACE + "RECORDONSITEINVENTORY" + 
		                                                                   SPACE + res.getString("systemsetting_"));
			}

			// The straight-even-return status is only raised from 0 to 1; any other value is left
			// untouched.
			if (routeControl.getStraightEvenReturnStatus() == 0) {
				pdRouteControl.updateColumn("ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), Integer.valueOf(1));
			}

			soilCountLines = new ArrayList();
			soilCounts = new HashMap();

			if (allDeliveriesAndPickUps != null && allDeliveriesAndPickUps.size() > 0) {

				recordsWithDS = new ArrayList();
				recordsNoDS = new ArrayList();

				for (it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ) {
					deliveryOrPickUp = (DeliveryOrPickUp) it.next();

					// Lines with a delivery scheme are saved through
					// updateAllDeliveriesAndPickUps, and lines without one but with a packing note
					// line are saved through updateAllPNLs. A line with neither is not saved, but
					// its soil count line is still collected below.
					if (deliveryOrPickUp.getDeliveryScheme() != null) {
						recordsWithDS.add(deliveryOrPickUp);
					}
					else if (deliveryOrPickUp.getPackingNoteLine() != null) {
						recordsNoDS.add(deliveryOrPickUp);
					}

					scl = deliveryOrPickUp.getSoilCountLine();
					// Only soil count lines flagged 'U' are collected.
					if (scl != null && scl.getDbFlag() == 'U') {
						// A keypad value of -999 is replaced by the counted value; otherwise a
						// counted value other than -999 is added. Example: keypad -999 and counted
						// 3 give 3, while keypad 5 and counted 3 give 8.
						if (scl.getCountKeyPad() == -999) {
							scl.setCountKeyPad(scl.getCounted());
						}
						else if (scl.getCounted() != -999) {
							scl.setCountKeyPad(scl.getCountKeyPad() + scl.getCounted());
						}
							
						// soilCountLines receives one entry per occurrence, while the
						// per-soil-count lists below skip duplicates through contains.
						soilCountLines.add(scl);
	
						// Lines are grouped in a HashMap keyed by their SoilCount, so grouping
						// depends on SoilCount's equals and hashCode.
						soilCountLinesPerSoilCount = (ArrayList) soilCounts.get(scl.getSoilCount());
						if (soilCountLinesPerSoilCount == null) {
							soilCountLinesPerSoilCount = new ArrayList();
						}
						if (!soilCountLinesPerSoilCount.contains(scl)) {
							soilCountLinesPerSoilCount.add(scl);
						}
						soilCounts.put(scl.getSoilCount(), soilCountLinesPerSoilCount);
					}

				}

				if (recordsWithDS != null && recordsWithDS.size() > 0) {
					pdStraightEvenReturn.updateAllDeliveriesAndPickUps(routeControl, recordsWithDS);
				}
				if (recordsNoDS != null && recordsNoDS.size() > 0) {
					pdStraightEvenReturn.updateAllPNLs(recordsNoDS);
				}
			}

			if (isSOILCOUNTINSTREVENEXCH) {

				// The soil count status is moved from 1 to 2 only; other values stay as they are.
				if (routeControl.getSoilcountstatus() == 1) {
					pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(2));
				}

				if (soilCountLines != null && soilCountLines.size() > 0) {
					pdSoilCountLine.updateAllSCLines(soilCountLines);
				}
				
				for (it2 = soilCounts.keySet().iterator(); it2.hasNext(); ) {
					soilCount = (SoilCount) it2.next();
					// Each header is given exactly its grouped lines before
					// processCompleteSoilHeader runs. The route's ID is read from
					// routeControl.getRoute(), so the route control must carry a route.
					soilCount.setAllSoilLines((ArrayList) soilCounts.get(soilCount));
					settlementAndSoilCountProcessing.processCompleteSoilHeader(isFromRouteAssistant, routeControl.getRoute().getID(), soilCount, recordOnSiteInventory, false);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Returns a four-element list read by position: [0] the pick-up Date, [1] keepZeroReturned,
	 * [2] endContract, [3] inYearlyStop. The flags start as true, true and false. endContract
	 * becomes false only when a standard delivery line was found and one still matches on the
	 * computed pick-up date. A visiting-date failure either falls back to today (when
	 * setNotExitForNotVistingDate is set, logged) or rethrows the ServerArchipelException.
	 */
	public ArrayList detInfoForStrEvenReturn(Date startingFromDate, DeliveryOrPickUp deliveryOrPickUp, boolean oneDayEarlier, boolean setNotExitForNotVistingDate) throws ServerArchipelException {

		Date pickUpDate = null;
		Date pickUpDateSeasonal = null;
		ProductListPerCustomer plpc = null;
		StandardDeliveryLine sdl = null;
		StandardDeliveryLine seasonSdl = null;
		StandardDeliveryLine sdl_Overlap;
		boolean keepZeroReturned = true;
		boolean endContract = true;
	    Date currentDate = new Date(System.currentTimeMillis());
	    long seasonTypeID;
		ArrayList sdl_Overlaps;
		ArrayList activeSDL;
		ArrayList seasonWeeks;
		ArrayList arrayWithNeededInfo;
		ArrayList seasonRelatedSDL;
		
		TemporaryDeliveryStop weekStopNext, weekStop, yearWeekStop, dateStop;
		boolean inYearlyStop;
		boolean isTemporaryStop;
		DeliverySchemeProcedures deliverySchemeProcedures;
		int yearlyStopReturnWeek;
		int intPICKUPSTREVENATTEMPSTOP;
		
		deliverySchemeProcedures  = Main.getBean(DeliverySchemeProcedures.class);
		// Unlike the boolean settings, this value is read without a fallback, so a failed lookup
		// leaves the method.
		intPICKUPSTREVENATTEMPSTOP = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "PICKUPSTREVENATTEMPSTOP");

		inYearlyStop = false;
		
		plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(startingFromDate, deliveryOrPickUp.getStop().getCustomer().getID(),
                                                                   deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getSizeDefinition().getID(),
				                                                   deliveryOrPickUp.getFinishingMethod().getID());
		if (plpc != null) {
			// Soil count method 2 turns keepZeroReturned off, which makes callers set the returned
			// quantity equal to the expected quantity instead of 0.
			if (plpc.getSoilCountMethod() == 2) {
				keepZeroReturned = false;
			}
			
			activeSDL = pdStandardDeliveryLine.getMatchingSDL(plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint().getID(), startingFromDate);
			
			sdl = null;
			if (activeSDL != null && activeSDL.size() > 0) {
				if (plpc.getSeasonType() != null) {
					//find the relevant sdl - check if there is a sdl related to seasons
					int nextWeekSeasonNumber = ABSUtil.getWeekNumber(startingFromDate) + 1 > ABSUtil.getWeeksInYear(startingFromDate) ? 1 : ABSUtil.getWeekNumber(startingFromDate) + 1;
					// The first active line whose season contains the next week is taken. Lines
					// without a season are skipped. If none matches, sdl stays null and the
					// fallback date lookup near the end is used.
					seasonLoop:
					for (int i = 0; i < activeSDL.size(); i++) {
						if (((StandardDeliveryLine)activeSDL.get(i)).getSeason() == null) {
							continue;
						}
						seasonWeeks = ((StandardDeliveryLine)activeSDL.get(i)).getSeason().getAllWeeks();
						 for (int j = 0; j < seasonWeeks.size(); j++) {
							 if (((SeasonWeek)seasonWeeks.get(j)).getWeekNumber() == (nextWeekSeasonNumber)) {
								 sdl = (StandardDeliveryLine)activeSDL.get(i);
								 break seasonLoop;
							 }
						 }
					}
				}
				else {
					//without a season type the first active sdl is used
					sdl = (StandardDeliveryLine)activeSDL.get(0);
				}
			}
			
			if (sdl != null) {
				// The line and the delivery scheme are loaded in full before getNextDeliveryDate
				// reads them.
				pdStandardDeliveryLine.load(sdl);
				pdDeliveryScheme.load(deliveryOrPickUp.getDeliveryScheme());
				try {
					pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(startingFromDate, deliveryOrPickUp.getDeliveryScheme(), sdl, true, deliveryOrPickUp.getStop().getCustomer().getID(), false);
				}
				catch (ServerArchipelException ex) {
					if (setNotExitForNotVistingDate) {
						ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
						pickUpDate = currentDate;
					}
					else {
						throw ex;
					}
				}
				
				if (pickUpDate != null) {
					// A positive season type ID on the product list entry triggers a second date
					// lookup on the first season-related standard delivery line.
					seasonTypeID = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "SEASONTYPE_ID", Long.valueOf(plpc.getID()));
					if (seasonTypeID > 0L) {
						seasonRelatedSDL = pdStandardDeliveryLine.getMatchingSDL(plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint().getID(), startingFromDate, true);
						
						seasonSdl = null;
						if (seasonRelatedSDL != null && seasonRelatedSDL.size() > 0) {
							seasonSdl = (StandardDeliveryLine) seasonRelatedSDL.get(0);
						}

						if (seasonSdl != null) {
							pdStandardDeliveryLine.load(seasonSdl);
							pdDeliveryScheme.load(seasonSdl.getDeliveryScheme());
							try {
								pickUpDateSeasonal = deliverySchemeProcedures.getNextDeliveryDate(startingFromDate, seasonSdl.getDeliveryScheme(), seasonSdl, true, deliveryOrPickUp.getStop().getCustomer().getID(), false);
							}
							catch (ServerArchipelException ex) {
								if (setNotExitForNotVistingDate) {
									ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
									pickUpDateSeasonal = currentDate;
								}
								else {
									throw ex;
								}
							}
						}
						
					}
				}
				
				// The seasonal date wins when it is not later than the regular one. Example:
				// regular on the 10th and seasonal on the 8th gives the 8th; a seasonal date on
				// the 12th leaves the 10th.
				if (pickUpDateSeasonal != null && ABSUtil.compareSQLDates(pickUpDateSeasonal, pickUpDate) <= 0) {
					pickUpDate = pickUpDateSeasonal;
				}
				
				if (pickUpDate != null) {
						weekStop = null;
						yearWeekStop = null;
						dateStop = null;
						
						weekStop = sdl.getWeekStop(pickUpDate);
						yearWeekStop = sdl.getYearWeekStop(pickUpDate);
						dateStop = sdl.getDateStop(pickUpDate);
	
						// yearlyStopReturnWeek only becomes positive from a non-null weekStop,
						// which the year arithmetic below relies on.
						yearlyStopReturnWeek = 0;
						if (weekStop != null) {
			    			yearlyStopReturnWeek = weekStop.getYearlyStopReturnWeek();
						}
	
		    			// Overlapping standard delivery lines share this line's product list,
		    			// standard delivery, delivery scheme and season; -1 is passed for a
		    			// missing scheme or season.
		    			sdl_Overlaps = pdStandardDeliveryLine.getAllOverlapSDL(sdl.getProductListPerDistrPoint().getID(), sdl.getStandardDelivery().getID(), 
		    						                                 sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getID() : -1L, sdl.getSeason() != null ? sdl.getSeason().getID() : -1L);
	
						if (sdl_Overlaps != null && sdl_Overlaps.size() > 0) {
							for (Iterator<StandardDeliveryLine> sdlIt = sdl_Overlaps.iterator(); sdlIt.hasNext(); ) {
								sdl_Overlap = sdlIt.next();
			
			    			// When both have a week stop, weekStop is narrowed in place to the
			    			// intersection of the two ranges, and the return week comes from the
			    			// range that ends first (weekStop on a tie). Example: 10–20 and 12–18
			    			// give 12–18 with the second range's return week.
			    			weekStopNext = sdl_Overlap.getWeekStop(pickUpDate);
			    			if (weekStopNext != null && weekStop != null) {
			    				
			    				weekStop.setTemporaryStopStartWeek(Math.max(weekStopNext.getTemporaryStopStartWeek(), weekStop.getTemporaryStopStartWeek()));
			    				
			    				if (weekStopNext.getTemporaryStopEndWeek() < weekStop.getTemporaryStopEndWeek()) {
			    					yearlyStopReturnWeek = weekStopNext.getYearlyStopReturnWeek();
			    				}
			    				else {
			    					yearlyStopReturnWeek = weekStop.getYearlyStopReturnWeek();
			    				}
			    				weekStop.setTemporaryStopEndWeek(Math.min(weekStopNext.getTemporaryStopEndWeek(), weekStop.getTemporaryStopEndWeek()));
			    			}
			    			// yearWeekStop and dateStop are replaced by each overlap's values,
			    			// null included, so after the loop they hold the last overlap's stops.
			    			yearWeekStop = sdl_Overlap.getYearWeekStop(pickUpDate);
			    			dateStop = sdl_Overlap.getDateStop(pickUpDate);
			    			
			    		}
			    	}
			
			   		// Any of the three kinds of stop at the pick-up date moves the date according
			   		// to the PICKUPSTREVENATTEMPSTOP setting: mode 3 uses the yearly return week,
			   		// mode 2 waits one week, and otherwise the next delivery after the stop begins
			   		// is used.
			   		isTemporaryStop = yearWeekStop != null || weekStop != null  || dateStop != null;
			      	if (isTemporaryStop) {
			    		
			      		boolean calculatedPickUpDate = false;
						int dayNo = -1;
		    			int year;
		    			ArrayList visitDays = null;
		    			
			    		// Mode 3 needs a return week; without one it drops to mode 2. The change
			    		// only affects this call, because the setting was copied into a local.
			    		if (intPICKUPSTREVENATTEMPSTOP == 3 && yearlyStopReturnWeek == 0) {
			    			intPICKUPSTREVENATTEMPSTOP = 2;
			    		}
			    		
			    		if (intPICKUPSTREVENATTEMPSTOP == 3 && yearlyStopReturnWeek > 0) {

			    			year = ABSUtil.getYearNumber(startingFromDate);
			    			dayNo = -1;
			    			
		    				// A return week beyond the year's weeks means week 1 of the next year;
		    				// the week stop is updated to match.
		    				if (yearlyStopReturnWeek > ABSUtil.getWeeksInYear(startingFromDate)) {
		    					yearlyStopReturnWeek = 1;
		    					weekStop.setYearlyStopReturnWeek(1);
		    					year++;
		    				}
		    				
		    				// A stop range that wraps the year end (start week after end week)
		    				// with a return week before its start falls in the next year. Example:
		    				// a stop from 50 to 2 with return week 3 moves to the following year.
		    				if (weekStop.getTemporaryStopStartWeek() > weekStop.getTemporaryStopEndWeek() && yearlyStopReturnWeek < weekStop.getTemporaryStopStartWeek()) {
		    					year++;
		    				}
		    				
			    			try {
								// The customer's first visit day is used; any failure or empty
								// result leaves dayNo at -1, which drops to mode 2.
								visitDays = pdCustomer.getVisitDaysOfCustomer(deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0);
				    			if (visitDays != null && visitDays.size() > 0) {
				    				dayNo = ((Integer)visitDays.get(0)).intValue();
				    			}
							} catch (Exception e) {
				    			//dayNo not found
							}
			    			
			    			if (dayNo > 0) {
			    				// The visit day is converted from the application's day numbering
			    				// to Java's before the date is built.
			    				pickUpDate = ABSUtil.getDateFromYearWeekDay(year, yearlyStopReturnWeek, ABSUtil.fromABSToJavaDayOfWeek(dayNo));
				    			inYearlyStop = true;
				    			calculatedPickUpDate = true;
			    			}
			    			else {
			    				intPICKUPSTREVENATTEMPSTOP = 2;
			    			}
			    		}

			    		// In mode 2, with a week stop on the pick-up date, the date becomes one
			    		// week after startingFromDate, one day less when oneDayEarlier is set.
			    		// Example: start on the 1st gives the 8th, or the 7th.
			    		if (!calculatedPickUpDate && intPICKUPSTREVENATTEMPSTOP == 2 && sdl.hasWeekStop(pickUpDate)) {
			    			pickUpDate = ABSUtil.getDatePlusDays(startingFromDate, 7 - (oneDayEarlier ? 1 : 0));
			    			inYearlyStop = true;
			    			calculatedPickUpDate = true;
			    		}
			    		else if (!calculatedPickUpDate) {
		    				// Otherwise the next delivery date is searched from the first day of
		    				// the temporary stop.
		    				Date startDateTemporaryStop = sdl.getFirstStopDate(pickUpDate);
		    					try {
									pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(startDateTemporaryStop, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0, true);
								} catch (ServerArchipelException ex) {
									if (setNotExitForNotVistingDate) {
										pickUpDate = currentDate;
										ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
									}
									else {
										throw ex;
									}
								}
			    		}
			    	}
					
			    	// The product list entry is reloaded for the final pick-up date. A missing
			    	// entry or no matching standard delivery line leaves endContract true.
			    	plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(pickUpDate, deliveryOrPickUp.getStop().getCustomer().getID(),
	                                                                    deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getSizeDefinition().getID(),
	                                                                    deliveryOrPickUp.getFinishingMethod().getID());
			    	
					if (plpc != null) {
						activeSDL = pdStandardDeliveryLine.getMatchingSDL(plpc.getID(), deliveryOrPickUp.getDeliveryScheme().getID(), deliveryOrPickUp.getDistributionPoint().getID(), pickUpDate);
					    endContract = activeSDL == null || activeSDL.size() <= 0;
					}
				}
		  	}
		}

	    // Fallback whenever no date was produced above, including when no product list entry or
	    // standard delivery line was found.
	    if (pickUpDate == null) {
	    	try {
				pickUpDate = deliverySchemeProcedures.getNextDeliveryDate(startingFromDate, deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getDistributionPoint().getDepartment().getID(), 0, true);
			} catch (ServerArchipelException ex) {
				if (setNotExitForNotVistingDate) {
					pickUpDate = currentDate;
					ExceptionHandlerServer.addToLogOnly("pickupdate used currentDate, for reason : " + ex.getMessage());
				}
				else {
					throw ex;
				}
			}
	    }
	    
	    // A fixed cutoff date: an inactive date after it does not cap the pick-up date.
	    Date my128BirthDay = HelperTools.doubleToSQLDate(2.0991231E07);

	    //pickUpDate is limited to the inactive date of the customer
	    if (deliveryOrPickUp.getStop().getCustomer().getDateInactive() != null && 
	    	!deliveryOrPickUp.getStop().getCustomer().getDateInactive().after(my128BirthDay) && 
	         (pickUpDate == null || pickUpDate.after(deliveryOrPickUp.getStop().getCustomer().getDateInactive()))) {
	    	pickUpDate = deliveryOrPickUp.getStop().getCustomer().getDateInactive();
	    }
	    
		// The positions in this list must match the index reads in processDeliveriesAndPickUps.
		arrayWithNeededInfo = new ArrayList();
		arrayWithNeededInfo.add(pickUpDate);
		arrayWithNeededInfo.add(Boolean.valueOf(keepZeroReturned));
		arrayWithNeededInfo.add(Boolean.valueOf(endContract));
		arrayWithNeededInfo.add(Boolean.valueOf(inYearlyStop));

		return arrayWithNeededInfo;
	}
	
	
	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps, boolean setNotExitForNotVistingDate) throws ServerArchipelException {
		
		processDeliveriesAndPickUps(routeControl, allDeliveriesAndPickUps, null, setNotExitForNotVistingDate);
	}
	
	@SuppressWarnings("unchecked")
	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps, ArrayList pnDontProcess, boolean setNotExitForNotVistingDate) throws ServerArchipelException {
		
		ArrayList packingNotes;
		PackingNote pn;
		DeliveryOrPickUp deliveryOrPickUp;
		long srOutstandingStatusID;
		long srStatusProcessedID;
		long pnStatusNewID;
		long pnStatusInProgressID;
		long statusID;
		
		boolean endContract;
		boolean keepZeroReturned;
		boolean inYearlyStop;
		boolean recordOnSiteInventory;
		boolean settlementActive;
		boolean isSOILCOUNTINSTREVENEXCH;
		
		Date pickUpDate;
		StraightEvenReturn straightEvenReturn;
		LinkedStrEvenReturn recordSER;
		ArrayList allLinkedSERs;
		ArrayList arrayWithNeededInfo;
		Date referenceDate;
		Iterator it;
		SoilHistory soilHistory;
		SoilHistory soilHistoryOLD;
		
		recordOnSiteInventory = false;
		settlementActive = false;
		isSOILCOUNTINSTREVENEXCH = false;
		
		// A null skip list becomes empty so the contains check below can run.
		if (pnDontProcess == null) {
			pnDontProcess = new ArrayList();
		}
		
		try {
			// Each setting lookup that fails is logged and the setting counts as off.
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + SPACE + "RECORDONSITEINVENTORY" + 
	                                                                  SPACE + res.getString("systemsetting_"));
		}

		try {
			settlementActive = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_getting1") + SPACE + "SETTLEMENTACTIVE" + 
                    SPACE + res.getString("systemsetting_"));
		}

		try {

			try {
				isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_getting1") + "SOILCOUNTINSTREVENEXCH" + 
						                                                      SPACE + res.getString("systemsetting_"));
			}
			
			// The route control is locked before any column update; a concurrent change surfaces
			// as the RecordChangedException handled at the end.
			pdRouteControl.lockAndGetUpdateInfo(routeControl);
			pdRouteControl.updateColumn("ROUTECONTROL", "STRAIGHTEVENRETURNSTATUS", routeControl.getID(), Integer.valueOf(2));
			// The soil count status is set to 3 only when settlement is off and soil counts are
			// kept in straight-even-exchange.
			if (!settlementActive && isSOILCOUNTINSTREVENEXCH) {
				pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(3));
			}
			// Status IDs are looked up by type and code for the session locale.
			srStatusProcessedID = AppServer.getInstance().getStatusID("SR", "20", session.getLocale());
			srOutstandingStatusID = AppServer.getInstance().getStatusID("SR", "10", session.getLocale());
			pnStatusNewID = AppServer.getInstance().getStatusID("PN", "10", session.getLocale());
			pnStatusInProgressID = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());

			packingNotes = new ArrayList();

			if (allDeliveriesAndPickUps != null) {
				for (it = allDeliveriesAndPickUps.iterator(); it.hasNext(); ) {
					deliveryOrPickUp = (DeliveryOrPickUp) it.next();
					
					// Lines without a delivery scheme only contribute their packing note and
					// create no return records.
					if (deliveryOrPickUp.getDeliveryScheme() == null) {
						if (deliveryOrPickUp.getPackingNoteLine() != null && !packingNotes.contains(deliveryOrPickUp.getPackingNoteLine().getPackingNote())) {
							packingNotes.add(deliveryOrPickUp.getPackingNoteLine().getPackingNote());
						}
						continue;
					}

					// A valid packing-note-per-scheme ID means getPackingNoteLine() is expected to
					// be set here.
					if (deliveryOrPickUp.getPackingNotePerDelSchemeID() > -1L) {

						if (!packingNotes.contains(deliveryOrPickUp.getPackingNoteLine().getPackingNote())) {
							packingNotes.add(deliveryOrPickUp.getPackingNoteLine().getPackingNote());
						}
	
						if (deliveryOrPickUp.getQtyDelivered() > 0) {
	
							// The reference date is the later of the route control date from the
							// moved stop and the packing note's delivery date (the latter wins
							// when the first compares as earlier).
							referenceDate = null;
							if (deliveryOrPickUp.getStop() != null) {
								referenceDate = pdRouteControl.getRouteControlDateFromMovedStop(deliveryOrPickUp.getStop().getID());
							}
							if (ABSUtil.compareSQLDates(referenceDate, deliveryOrPickUp.getPackingNoteLine().getPackingNote().getDeliveryDate()) == -1) {
								referenceDate = deliveryOrPickUp.getPackingNoteLine().getPackingNote().getDeliveryDate();
							}
							arrayWithNeededInfo = detInfoForStrEvenReturn(referenceDate, deliveryOrPickUp, false, setNotExitForNotVistingDate);
	
							pickUpDate = (Date) arrayWithNeededInfo.get(0);
							keepZeroReturned = ((Boolean) arrayWithNeededInfo.get(1)).booleanValue();
							endContract = ((Boolean) arrayWithNeededInfo.get(2)).booleanValue();
							inYearlyStop = ((Boolean) arrayWithNeededInfo.get(3)).booleanValue();
							
							// The new record is created as outstanding. If a matching record
							// already exists, the unique-constraint failure switches to storing
							// over it, so the step behaves like an upsert.
							straightEvenReturn = deliveryOrPickUp.createFutureStraightEvenReturn();
							straightEvenReturn.setStatus(new Status(srOutstandingStatusID));
							straightEvenReturn.setQtyReturned(keepZeroReturned ? 0 : straightEvenReturn.getQtyExpected());
							straightEvenReturn.setEndContract(endContract);
							straightEvenReturn.setPickUpDate(pickUpDate);
							straightEvenReturn.setInYearlyStop(inYearlyStop);
							try {
								straightEvenReturn.setID(pdStraightEvenReturn.create(straightEvenReturn, false));
							}
							catch (UniqueConstrainedException uce) {
								straightEvenReturn.setID(pdStraightEvenReturn.getUnique(straightEvenReturn));
								pdStraightEvenReturn.storeInfo(straightEvenReturn);
							}
						}
	
					}
					
					// Each linked return record is copied onto the same deliveryOrPickUp object,
					// so its ID, date, quantities and packing note line change on every pass and
					// the last linked record's values remain afterwards.
					if (deliveryOrPickUp.getID() > -1L) {
						allLinkedSERs = deliveryOrPickUp.getLinkedStrEvenReturnRecords();
						for (Iterator it2 = allLinkedSERs.iterator(); it2.hasNext(); ) {
							recordSER = (LinkedStrEvenReturn) it2.next();
							
							deliveryOrPickUp.setID(recordSER.getStraightEvenReturnID());
							deliveryOrPickUp.setPickUpDate(recordSER.getPickUpDate());
							deliveryOrPickUp.setQtyExpected(recordSER.getQtyExpected());
							deliveryOrPickUp.setQtyReturned(recordSER.getQtyReturned());
							if (recordSER.getPackingNoteLineID() > -1L) {
								deliveryOrPickUp.setPackingNoteLine(new PackingNoteLine(recordSER.getPackingNoteLineID()));
							}
							else {
								deliveryOrPickUp.setPackingNoteLine(null);
							}
							
							pdStraightEvenReturn.updateStatus("STRAIGHTEVENRETURN", deliveryOrPickUp.getID(), srStatusProcessedID);

							if (recordOnSiteInventory) {
								if (deliveryOrPickUp.getQtyReturned() != 0) {
									// The on-site inventory is lowered by the returned quantity.
									// The date is the route control's driving date, else the
									// pick-up date, and the customer is the stop's, else the one
									// from the distribution point's department.
									pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
													                    deliveryOrPickUp.getRouteControl() != null && deliveryOrPickUp.getRouteControl().getDrivingDate() != null ? 
													                    deliveryOrPickUp.getRouteControl().getDrivingDate() : deliveryOrPickUp.getPickUpDate(), 
													                    deliveryOrPickUp.getStop() != null && deliveryOrPickUp.getStop().getCustomer() != null ? 
													                    deliveryOrPickUp.getStop().getCustomer().getID() : deliveryOrPickUp.getDistributionPoint().getDepartment().getCustomer().getID(),
													                    deliveryOrPickUp.getDistributionPoint().getID(),
											                            deliveryOrPickUp.getProduct().getID(),
											                            deliveryOrPickUp.getSizeDefinition().getID(),
											                            deliveryOrPickUp.getFinishingMethod().getID(),
											                            6,
											                            null,
											                            -deliveryOrPickUp.getQtyReturned());
								}
							}

							// A positive invoice business unit ID is used for the soil history;
							// otherwise the line's process business unit is used.
							long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(deliveryOrPickUp.getStop().getCustomer().getID(), deliveryOrPickUp.getProduct().getID(), deliveryOrPickUp.getProcessBusinessUnit().getID());
							
							soilHistory = deliveryOrPickUp.createSoilHistory(invoiceBusinessUnitID > 0 ? new BusinessUnit(invoiceBusinessUnitID) : deliveryOrPickUp.getProcessBusinessUnit());
							
							soilHistoryOLD = null;
							try {
								soilHistoryOLD = pdSoilHistory.getUnique(soilHistory, true);
								// getUnique returning ID -1 means no history exists yet and a new
								// one is created. Otherwise the returned quantity is added to the
								// stored one. Example: stored 40 and returned 5 give 45.
								if (soilHistoryOLD.getID() == -1L) {
									pdSoilHistory.create(soilHistory, false); 
								}
								else {
									soilHistory.setID(soilHistoryOLD.getID());
									soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + deliveryOrPickUp.getQtyReturned());
									pdSoilHistory.store(soilHistory);
								}
							}
							catch (UniqueConstrainedException ex) {
								// After a unique-constraint failure, the new history's own
								// quantity plus the returned quantity is stored over the existing
								// ID.
								if (soilHistoryOLD.getID() != -1L) {
									soilHistory.setID(soilHistoryOLD.getID());
									soilHistory.setQuantitySoil(soilHistory.getQuantitySoil() + deliveryOrPickUp.getQtyReturned());
									pdSoilHistory.store(soilHistory);
								}
							}

							// The unreturned remainder carries over to a new outstanding record
							// dated from the day after this pick-up. Example: expected 10 and
							// returned 7 give a record expecting 3. Its stop is cleared.
							if (deliveryOrPickUp.getQtyReturned() < deliveryOrPickUp.getQtyExpected()) {
								arrayWithNeededInfo = detInfoForStrEvenReturn(ABSUtil.getDatePlusDays(deliveryOrPickUp.getPickUpDate(), 1), deliveryOrPickUp, false, setNotExitForNotVistingDate);
								
								pickUpDate = (Date) arrayWithNeededInfo.get(0);
								keepZeroReturned = ((Boolean) arrayWithNeededInfo.get(1)).booleanValue();
								endContract = ((Boolean) arrayWithNeededInfo.get(2)).booleanValue();
								inYearlyStop = ((Boolean) arrayWithNeededInfo.get(3)).booleanValue();
								
								straightEvenReturn = (StraightEvenReturn) deliveryOrPickUp.makeCopy();
								straightEvenReturn.setQtyExpected(deliveryOrPickUp.getQtyExpected() - deliveryOrPickUp.getQtyReturned());
								straightEvenReturn.setStatus(new Status(srOutstandingStatusID));
								straightEvenReturn.setQtyReturned(keepZeroReturned ? 0 : straightEvenReturn.getQtyExpected());
								straightEvenReturn.setStop(null);
								straightEvenReturn.setEndContract(endContract);
								straightEvenReturn.setPickUpDate(pickUpDate);
								straightEvenReturn.setInYearlyStop(inYearlyStop);
								try {
									straightEvenReturn.setID(pdStraightEvenReturn.create(straightEvenReturn, false));
								}
								catch (UniqueConstrainedException uce) {
									straightEvenReturn.setID(pdStraightEvenReturn.getUnique(straightEvenReturn));
									pdStraightEvenReturn.storeInfo(straightEvenReturn);
								}
							}

						}
					}

				}
			}
			
			// Packing notes are processed in ascending ID order.
			Collections.sort(packingNotes, 
					(pn1, pn2) -> {
						if (((PackingNote)pn1).getID() == ((PackingNote)pn2).getID()) {
							return 0;
						}
						if (((PackingNote)pn1).getID() < ((PackingNote)pn2).getID()) {
							return -1;
						}
						else {
							return 1;
						}
					}
			);
				
			for (it = packingNotes.iterator(); it.hasNext(); ) {
				pn = (PackingNote) it.next();
				statusID = pn.getStatus().getID();
				// Notes whose status is neither the new nor the in-progress status ID are skipped,
				// as are notes in pnDontProcess (matched through equals).
				if ((statusID != pnStatusNewID && statusID != pnStatusInProgressID) || pnDontProcess.contains(pn)) {
					continue;
				}

				// The note's delivery date is aligned with the route's driving date before the
				// note is processed.
				if (!pn.getDeliveryDate().equals(routeControl.getDrivingDate())) {
					pdPackingNote.updatePackingNoteDeliveryDate(pn.getID(), routeControl.getDrivingDate(), false);
				}
                
				deliveryService.processDeliveryNote(null, pn, getActualBusinessUnit().getPlant(), false, true);
			}
			
			pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", routeControl.getID(), Integer.valueOf(4));

		} 
		catch (RecordChangedException ex) {
			// The update info is kept so the caller can identify the changed record.
			throw new RecordChangedException(ex.getPOUpdateInfo(), res.getString("Packingnote_is_locked"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	public BusinessUnit getActualBusinessUnit() {
		// Falls back to the session's current business unit when no override is set.
		return actualBusinessUnit != null ? actualBusinessUnit : session.getCurrentBusinessUnit();
	}

	public void setActualBusinessUnit(BusinessUnit actualBusinessUnit) {
		this.actualBusinessUnit = actualBusinessUnit;
	}	
	
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, true);
	}
	
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop) throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, allowReasonCodeOnStop, false, true, null, false);
	}
	
	/**
	 * Sets actualBusinessUnit first, even to null, which resets the fallback to the session unit
	 * for later calls on this bean. Returns the raw lines when SOILCOUNTINSTREVENEXCH is off, and
	 * the lines merged with the route's soil counts when it is on. null is returned only if
	 * ExceptionHandlerServer.handle returns normally.
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean allowReasonCodeOnStop, boolean isForRouteAssistant, boolean checkOnPLPCEndDate, BusinessUnit businessUnit, boolean setNotExitForNotVistingDate) throws ServerArchipelException {
		
		setActualBusinessUnit(businessUnit);
		
		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
		
		boolean isSOILCOUNTINSTREVENEXCH;
		
		try {
			isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTINSTREVENEXCH");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "System setting SOILCOUNTINSTREVENEXCH not in the database");
			isSOILCOUNTINSTREVENEXCH = false;
		}

		try {

			boolean isLST = CustomerCode.LST.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			ArrayList lines = new ArrayList();
			ArrayList soilCounts;
			
			lines = pdStraightEvenReturn.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, allowReasonCodeOnStop, checkOnPLPCEndDate);
			if (!isSOILCOUNTINSTREVENEXCH) {
				return lines;
			}
			
			// isSOILCOUNTINSTREVENEXCH is true on this path, so the third argument is always true.
			soilCounts = settlementAndSoilCountProcessing.getSoilCounts(routeControl, false, isLST || isSOILCOUNTINSTREVENEXCH, stop_id, isForRouteAssistant);

			ArrayList linesWithSoilcount = pdStraightEvenReturn.mixArrayListsSC(lines, soilCounts);

			return linesWithSoilcount;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}
	
	public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		try {
			// The first failing route control ends the loop, and the exception goes to
			// ExceptionHandlerServer.handle.
			for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
				RouteControl rc = (RouteControl) it.next();
				updateStraightEvenReturnRecords(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
	}

	public void updateStraightEvenReturnRecords(RouteControl rc) throws ServerArchipelException {
		
		ArrayList stops;
		SelectionCriteria sc = new SelectionCriteria();
		// Selects the stops whose route control matches rc's ID.
		sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
		stops = deliveryService.genericGetAll(sc, Stop.class);
		
		if (stops == null || stops.size() <= 0) {
			return;
		}

		for (Iterator it = stops.iterator(); it.hasNext(); ) {
			Stop stop = (Stop) it.next();
			
			// Each stop's records are updated with its customer, delivery point, the route's
			// driving date and the route's plant.
			pdStraightEvenReturn.updateRecordsForStop(stop.getCustomer().getID(), rc.getDrivingDate(), stop.getID(), stop.getDeliveryPoint(), rc.getPlant().getID());
		}
	}

	/**
	 * Cancels (action 1) or deletes (any other action) the return records the DAO selects for the
	 * date, number range and status filters. Progress messages are sent through the callback, with
	 * a count per pick-up date.
	 */
	public void cleanUpPickUpQuantities(CallbackObject progress, long lfromPickUpDate, long ltoPickUpDate,
            							long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, 
            							String statusCode, int action) throws ServerArchipelException {
		
		Date fromPickUpDate = ABSUtil.fromLongToDate(lfromPickUpDate);
		Date toPickUpDate = ABSUtil.fromLongToDate(ltoPickUpDate);
		int nrRecords = 0;
		long cancelledStatusID;
		Date lastPickUpDate;
		StraightEvenReturn straightEvenReturn;
		ArrayList straightEvenReturns;
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		try {
			proxyPL.startProcess();
			
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + res.getString(" proxyPL_Message1") + " " + session.getSysUserProfile().getName() + " " + res.getString("started_Clean_Up3"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(res.getString("proxyPL_Message145") + " " + fromPickUpDate.toString() + " " + res.getString("proxyPL_Message5") + " " + toPickUpDate.toString());
			// A bound of -1 is shown as the widest range only in the message; the raw value is
			// passed to the query.
			proxyPL.setMessage(res.getString("proxyPL_Message120") + " " + ( minCustomerNo == -1 ? 0 : minCustomerNo) + " " + res.getString("proxyPL_Message5") + " " + ( maxCustomerNo == -1 ? 999999 : maxCustomerNo ));
			proxyPL.setMessage(res.getString("proxyPL_Message121") + " " + ( minDepartmentNo == -1 ? 0 : minDepartmentNo) + " " + res.getString("proxyPL_Message5") + " " + ( maxDepartmentNo == -1 ? 999 : maxDepartmentNo ));
			proxyPL.setMessage(res.getString("proxyPL_Message122") + " " + ( minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " " + res.getString("proxyPL_Message5") + " " + ( maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));
			if (statusCode.equals("10")) {
				proxyPL.setMessage(res.getString("proxyPL_Message146"));
			}
			else if (statusCode.equals("20")) {
				proxyPL.setMessage(res.getString("proxyPL_Message124"));
			}
			else {
				proxyPL.setMessage(res.getString("proxyPL_Message147"));
			}
			String line = "-";
			StringBuilder sb = new StringBuilder(line);
			// Builds a separator line of 110 dashes.
			while (sb.length() < 110) {
				sb.append("-");
			}

			line = sb.toString();
			proxyPL.setMessage(line);
			proxyPL.setMessage(res.getString("proxyPL_Message149"));
			proxyPL.setMessage(line);
			
			cancelledStatusID = AppServer.getInstance().getStatusID("SR", "30", session.getLocale());
			
			straightEvenReturns = pdStraightEvenReturn.cleanUpPickUpQuantities(fromPickUpDate, toPickUpDate, 
					   minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo, statusCode);
			
			if (straightEvenReturns != null) {
				lastPickUpDate = null;
				for (Iterator it = straightEvenReturns.iterator(); it.hasNext(); ) {
					straightEvenReturn = (StraightEvenReturn) it.next();
					
					if (action == 1) {
						pdStraightEvenReturn.updateStatus("STRAIGHTEVENRETURN", straightEvenReturn.getID(), cancelledStatusID);
					}
					else {
						pdStraightEvenReturn.remove(straightEvenReturn.getID());
					}
					
					// Counts are per run of consecutive equal pick-up dates, so per-date totals
					// rely on the DAO returning records grouped by date. Example: dates A, A, B
					// report "A 2" and then "B 1".
					if (lastPickUpDate != null && !lastPickUpDate.equals(straightEvenReturn.getPickUpDate())) {
						proxyPL.setMessage(lastPickUpDate + "           " + nrRecords);
						nrRecords = 0;
					}
					
					nrRecords++;
					lastPickUpDate = straightEvenReturn.getPickUpDate();
				}
				if (lastPickUpDate != null) {
					proxyPL.setMessage(lastPickUpDate + "     " + nrRecords);
				}
			}
		} 
		catch (ProcessCancelledException pce) {
			// nrRecords holds only the count of the current pick-up date run at the moment of
			// cancellation.
			proxyPL.setCancelledMessage(nrRecords + " " + res.getString("proxyPL_CancelledMessage100"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The process is ended on every path, including cancellation and errors.
			proxyPL.endProcess(session);
		}
		
	}
	
}
