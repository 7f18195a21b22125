package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    ABSResourceBundle res;
    private Session session = AppServer.getCurrentSession();
    private Status genPackingNoteStatus;
    private Status prePackingNoteStatus;
    private DeliveryService deliveryService;
    private IPDCustomer pdCustomer;
    private IPDPackingNote pdPackingNote;
    private IPDRoute pdRoute;
    private IPDRouteStop pdRouteStop;
    private IPDStop pdStop;
    private IPDRouteControl pdRouteControl;
    private IPDLanguage pdLanguage;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private boolean hasBagTags;
    private boolean hasExtraBags;
    private boolean hasScrutinyModule;
    private boolean generatePrePackingNotes;
    /**
     * Delivery variations to be updated once the packing notes are processed
     */
    private ArrayList<String> dvToBeUpdated;
	/**
	 * Key that pairs a route stop ID with a customer ID, used to process each combination only
	 * once per route control.
	 */
	public static class UniqueRouteStop {
		private long ID;
		private long customerID;
		
		public UniqueRouteStop(long ID, long customerID) {
			this.ID = ID;
			this.customerID = customerID;
		}
		
		@Override
		public boolean equals(Object obj) {
			if( obj == null ) {
				return false;
			}
			else if( !(obj instanceof UniqueRouteStop) ) {
				return false;
			}
			
			UniqueRouteStop r = (UniqueRouteStop) obj;
			if( this.ID == r.ID && this.customerID == r.customerID ) {
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Concatenating the digits gives the same hash for pairs such as (1, 23) and (12, 3).
			// equals still tells them apart, so only hashing spreads less evenly.
			return (""+ID + customerID).hashCode();
		}
	}
    /**
     * Generate Packing Notes
     * @param pl CallbackObject
     * @param routeControls ArrayList
     * @param minPackingDepartmentCode String
     * @param maxPackingDepartmentCode String
     * @param productionDate Date
     * @param dialogCode
     * @param ssRestrictGeneratePN
     * @throws ServerArchipelException
     */
    public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, Date deliveryDate,
            ArrayList routeControls, String minPackingDepartmentCode, String maxPackingDepartmentCode,
            Date productionDate, Time packDeadlineDate, boolean skipDepartments, String dialogCode,
            int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference)
    throws ServerArchipelException {
        BusinessUnit processBU = new BusinessUnit(businessUnitID);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
                "GeneratePackingNotes", session);
        // Nothing is locked or started when there are no route controls, so the early return needs
        // no cleanup.
        if (routeControls == null || routeControls.isEmpty()) {
            return;
        }
        
        // Filled while customers are processed. The finally block hands it to
        // updateProcessedDVNotOnPN even after a failure.
        dvToBeUpdated = new ArrayList<String>();
        try {
            // The delivery note sequence of the current business unit stays locked for the whole
            // run and is unlocked only in the finally block, even on failure or cancellation.
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            proxyPL.startProcess();
            writePNSelections(proxyPL, plantID, businessUnitID, deliveryDate, routeControls,
                    minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate,
                    skipDepartments);
            processBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(businessUnitID);
            genPackingNoteStatus = deliveryService.getStatus("PN", "10");
            if (generatePrePackingNotes) {
                prePackingNoteStatus = deliveryService.getStatus("PN", "60");
            }


            // Bag tags created per customer during this run are collected here and used for extra
            // bag tags at the end.
            pdPackingNote.setBtCreatedPerCust(new Hashtable<Long, ArrayList<BagTag>>());

            // get route stops for each route control
            Iterator it = routeControls.iterator();
            // The total of all loaded route stops sets the progress bar range. Inactive stops also
            // increment the bar later, so the bar can pass this total.
            int noOfRouteStops = 0;
            while (it.hasNext()) {
                RouteControl routeControl = (RouteControl) it.next();
                if (routeControl.getRoute() == null) {
                    pdRouteControl.loadInfo(routeControl);
                }
                pdRoute.loadInfo(routeControl.getRoute());
                // Route controls whose invoices are generated (status 3), or whose scrutiny status
                // is 10 when the scrutiny module is on, get no route stops loaded. The second loop
                // then reports a warning for them instead of processing.
                if (routeControl.getInvoicesGenStatus() != 3
                        && (!hasScrutinyModule || (hasScrutinyModule && routeControl.getScrutinyStatus() != 10))) {
                    routeControl.getRoute().setAllRouteStops(
                            pdRouteStop.getRouteStopsAtCustomersToDeliver(routeControl,
                            routeControl.getRoute().getPutUpReportPerCustomer() == 1));
                    if (routeControl.getRoute().getAllRouteStops() != null) {
                        noOfRouteStops += routeControl.getRoute().getAllRouteStops().size();
                    }
                    routeControl.getRoute().setAllInactiveStops(
                            pdStop.getInactiveStopsForInactiveCustomers(routeControl,
                            routeControl.getRoute().getPutUpReportPerCustomer() == 1));
                }
            }
            // set total process units
            proxyPL.setNoOfUnitsBar(noOfRouteStops);

            // process each route control
            it = routeControls.iterator();
            while (it.hasNext()) {
                RouteControl routeControl = (RouteControl) it.next();
                proxyPL.setMessage(res.getString("Process_Route_Control") + " "
                        + routeControl.getRoute().getRouteNumber());
                Date pnProductionDate = productionDate;
                Date pnProductionDateCalc = productionDate;
                int packDay = -1;
                // Without an explicit production date, each route control derives its own date
                // from its driving date and packing day. The route is saved and restored around
                // loadInfo so the route stops loaded in the first pass are kept.
                if (productionDate == null) {
                    Route r = routeControl.getRoute();
                    pdRouteControl.loadInfo(routeControl);
                    routeControl.setRoute(r);
                    pnProductionDate = routeControl.getDrivingDate();
                    packDay = (routeControl.getPackingDay() != null ? (int) routeControl.getPackingDay().getID()
                            : -1);
                    // A pack day of -1 (no packing day) or 0 leaves the production date equal to
                    // the driving date.
                    if (packDay > 0) {
                        int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
                        if (packDay < drivingDay) {
                            // Pack day earlier in the same week as the driving day: step back by
                            // the difference. Example: pack day 2, driving day 5, so 2 - 5 = -3
                            // days.
                            pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay);
                        } else if (packDay > drivingDay) {
                            // Pack day later in the week than the driving day means the previous
                            // week: step back by the difference minus 7. Example: pack day 6,
                            // driving day 2, so 6 - 2 - 7 = -3 days.
                            pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay - 7);
                        }
                        // If the shifted production date already lies in the past, fall back to
                        // the driving date, so a packing note is never dated before today.
                        if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()), pnProductionDate) > 0) {
                            pnProductionDate = routeControl.getDrivingDate();
                        }
                    }
                    // Kept separately so each route stop can reset to the route control's date
                    // after a moved stop has overridden pnProductionDate.
                    pnProductionDateCalc = pnProductionDate;
                }
                if (routeControl.getInvoicesGenStatus() == 3) {
                    proxyPL.setWarningMessage("\t" + res.getString("Invoices_are_already"));
                } else if (hasScrutinyModule && routeControl.getScrutinyStatus() == 10) {
                    proxyPL.setWarningMessage("\t" + res.getString("ScrutinyStatus_not_started"));
                } else if (routeControl.getRoute().getAllRouteStops() == null
                        || routeControl.getRoute().getAllRouteStops().isEmpty()) {
                    proxyPL.setWarningMessage("\t" + res.getString("No_data_found_"));
                } else {
                    // process straight, even and return deliveries for inactive stops
                    Iterator itInactiveStops = routeControl.getRoute().getAllInactiveStops().iterator();
                    while (itInactiveStops.hasNext()) {
                        Stop stop = (Stop) itInactiveStops.next();
                        try {
                            if (stop.getID() > 0) {
                                pdStraightEvenReturn
                                        .updateRecordsForStopPerPlantDepartment(stop.getCustomer().getID(),
                                        routeControl.getDrivingDate(), stop.getID(),
                                        (stop.getRouteStop() != null ? stop.getRouteStop().getDeliveryPoint()
                                                : null), routeControl.getPlant().getID(), minPackingDepartmentCode,
                                        maxPackingDepartmentCode);
                                // Each inactive stop commits on its own, so one failing stop does
                                // not undo the others.
                                Transaction.commit();
                            }
                        } catch (ProcessCancelledException pce) {
                            // Cancellation and sequence failures escape the per-stop handler so
                            // they stop the whole run. Any other error is logged and the loop
                            // moves on.
                            throw pce;
                        } catch (SeqNextValFailure snvfe) {
                            throw snvfe;
                        } catch (Exception ex) {
                            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                        }
                        proxyPL.incrementBar();
                    }
					// process each unique route stop only once
					Set<UniqueRouteStop> alreadyProcessedRouteStopSet = new HashSet<UniqueRouteStop>();
                    // process route stops
                    Iterator itInner = routeControl.getRoute().getAllRouteStops().iterator();
                    while (itInner.hasNext()) {
                        // loop through route stops at customer stops
                        RouteStop rs = (RouteStop) itInner.next();

						UniqueRouteStop urs = new UniqueRouteStop( rs.getID(), rs.getCustomer().getID() );
						if( alreadyProcessedRouteStopSet.contains( urs ) ) {
							continue;
						}
						alreadyProcessedRouteStopSet.add( urs );
                        
                        proxyPL.setMessage(res.getString("Route_Stop") + " " + String.valueOf(rs.getStopNumber())
                                + " " + res.getString("Customer") + " "
                                + Long.toString(rs.getCustomer().getNumber()));
                        // Reset here because a previous moved stop may have replaced
                        // pnProductionDate with its move-out route's date.
                        pnProductionDate = pnProductionDateCalc;
                        try {
                            // A stop ID of 0 or less means no stop row exists yet for this route
                            // stop. setStopFields then creates one with status 0.
                            Stop stop = new Stop(rs.getStopID());
                            if (stop.getID() > 0) {
                                pdStop.loadInfo(stop);
                                pdRouteControl.loadInfo(stop.getRouteControl());
                            } else {
                                setStopFields(routeControl, rs, stop);
                            }
                            // Straight, even and return records are updated only for stops not in
                            // status 1, 2 or 4, not service-only (services 1), and, with scrutiny
                            // on, whose scrutiny status is 10 or 30. The same conditions pick the
                            // warning branches below.
                            if (stop.getStatus() != 1 && stop.getStatus() != 4
                                    && stop.getStatus() != 2 && stop.getServices() != 1
                                    && (!hasScrutinyModule || stop.getScrutinyStatus() == 10 || stop.getScrutinyStatus() == 30)) {
                                // process straight, even and return deliveries
                                // for stop
                                pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(stop.getCustomer()
                                        .getID(), routeControl.getDrivingDate(), stop.getID(),
                                        (stop.getDeliveryPoint() != null ? stop.getDeliveryPoint() : null),
                                        routeControl.getPlant().getID(), minPackingDepartmentCode,
                                        maxPackingDepartmentCode);
                                Transaction.commit();
                            }
                            
                            // A moved stop (status 3) is packed on the move-out route, so its
                            // production date is recomputed from that route control's driving date
                            // and packing day, using the same rules as for the route control.
                            if (productionDate == null && (stop.getStatus() == 3) && stop.getMoveOutStop() != null) {
                                pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
                                pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
                                packDay = (stop.getMoveOutStop().getRouteControl().getPackingDay() != null ? (int) stop.getMoveOutStop().getRouteControl().getPackingDay().getID()
                                        : -1);
                                if (packDay > 0) {
                                    int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
                                    if (packDay < drivingDay) {
                                        pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate,
                                                packDay - drivingDay);
                                    } else if (packDay > drivingDay) {
                                        pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay
                                                - 7);
                                    }
                                    if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()),
                                            pnProductionDate) > 0) {
                                        pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
                                    }
                                }
                            }
                            
                            if (stop.getStatus() == 1) {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_2"));
                            } else if (stop.getStatus() == 4) {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_3"));
                            } else if (stop.getStatus() == 2) {
                                // The moved-to details serve only to build the warning text. If
                                // loading them fails, a generic warning is shown instead and
                                // processing goes on.
                                try {
                                    pdStop.loadInfo(stop.getMoveToStop());
                                    pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
                                    pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
                                    Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveToStop().getRouteControl().getID());
                                    proxyPL.setWarningMessage(
                                            "\t\t" + res.getString("Generate_Packing_4")
                                            + " " + stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " "
                                            + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " "
                                            + res.getString("Generate_Packing_5") + " "
                                            + ABSUtil.getDefaultDateFormat().format(rcDrivingDate));
                                } catch (Exception sqe) {
                                    proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_7"));
                                }
                            } else if (stop.getServices() == 1) {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_Services_1"));
                            } else if (hasScrutinyModule
                                    && (stop.getScrutinyStatus() != 10 && stop.getScrutinyStatus() != 30)) {
                                // "Stop 1 of customer 100000003 Customer Three
                                // has not scrutiny approval"
                                if (stop.getCustomer() != null && stop.getCustomer().getNumber() <= 0) {
                                    pdCustomer.loadCustomerShortInfo(stop.getCustomer());
                                }
                                logScrutinyStatus(proxyPL, stop);
                            } else if (stop.getStatus() == 3) {
                                // for moved stops generate packing note
                                // on move route
                                // get move stop info
                                stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                                // No move-out stop was found, so no packing note is made and only
                                // a warning is given.
                                if (stop.getMoveOutStop() == null) {
                                    pdCustomer.loadCustomerShortInfo(stop.getCustomer());
                                    proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_6") + " " + stop.getStopNumber() + " "
                                            + stop.getCustomer().getName());
                                } else {
                                    Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                                    // The driving date is read straight from the route control
                                    // record and stored on the move-out route control before it is
                                    // passed as the delivery date.
                                    stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

                                    pdCustomer.loadInfo(rs.getCustomer());
                                    pdLanguage.loadInfo(rs.getCustomer().getLanguage());
                                    processCustomer(proxyPL, rs.getCustomer(), routeControl, routeControl.getRoute(),
                                            rs, stop, processBU, stop.getMoveOutStop().getRouteControl().getDrivingDate(),
                                            routeControl.getPackingDeadline(), pnProductionDate, false, skipDepartments, false,
                                            minPackingDepartmentCode, maxPackingDepartmentCode, -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(), false, ssRestrictGeneratePN, fromExchangeCart, isSplitByReference);

                                }
                            } else {
                                pdCustomer.loadInfo(rs.getCustomer());
                                pdLanguage.loadInfo(rs.getCustomer().getLanguage());
                                processCustomer(proxyPL, rs.getCustomer(), routeControl, routeControl.getRoute(),
                                        rs, stop, processBU, routeControl.getDrivingDate(),
                                        routeControl.getPackingDeadline(), pnProductionDate, false, skipDepartments, false,
                                        minPackingDepartmentCode, maxPackingDepartmentCode, -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(), false, 
                                                 ssRestrictGeneratePN, fromExchangeCart, isSplitByReference);
                            }
                            // delete the service stop if no packing note
                            // was generated for it
                            checkAndDeleteStopIfNoPN(stop);
                        } catch (ProcessCancelledException pce) {
                            throw pce;
                        } catch (SeqNextValFailure snvfe) {
                            throw snvfe;
                        } catch (Exception ex) {
                            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                        }
                        proxyPL.incrementBar();
                    }
                    // update route control packing status
                    pdRouteControl.updateRouteControlPackingStatus(routeControl);
                    Transaction.commit();
                }
            }
            // Extra bag tags are processed only when both the bag tag and the extra bags options
            // are on.
            if (hasBagTags && hasExtraBags) {
                processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());
            }
        } catch (ProcessCancelledException pce) {
            // Cancellation rolls back uncommitted work. Stops and route controls already committed
            // stay.
            Transaction.rollback();
        } catch (SeqNextValFailure snvfe) {
        } catch (Exception ex) {
            proxyPL.setErrorMessage(res.getString("Error_") + " " + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            updateProcessedDVNotOnPN(dvToBeUpdated);
            proxyPL.endProcess(session);
        }
    }
    
    /**
     * Reads the driving date of the given route control straight from its record, for moved stops.
     */
    private Date loadDrivingDateForMoveStopRouteControl(long routeControlID) throws ServerArchipelException {
        return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, new String[] {"ROUTECONTROL_ID"}, new Object[] {Long.valueOf(routeControlID)}, Date.class);
    }
    
    /**
     * Warns that a stop lacks scrutiny approval. Statuses other than 11, 20 and 21 add no reason
     * text.
     */
    private void logScrutinyStatus(ProxyCallbackProgressListener proxyPL, Stop stop) {
        // "Stop 1 of customer 100000003 Customer Three has not scrutiny
        // approval"
        String stopScrutStatus = "";
        switch (stop.getScrutinyStatus()) {
        case 11:
            stopScrutStatus = "Not Checked";
            break;
        case 20:
            stopScrutStatus = "Not Approved (Soil receiving). ";
            break;
        case 21:
            stopScrutStatus = "Not Approved (Delivery variation).";
            break;
        default:
            break;
        }
        proxyPL.setWarningMessage("\t\t" + res.getString("Stop") + " " + stop.getStopNumber() + " "
                + res.getString(" proxyPL_Message59") + " " + stop.getCustomer().getNumber() + " "
                + res.getString("Generate_Packing_Scrutiny_2") + stopScrutStatus);
    }
    
    /**
     * Fills a new stop from the route stop, with status 0 and a contact flag, and stores the ID
     * returned by create. That ID is above 0 from then on, so later checks treat the stop as
     * existing.
     */
    private void setStopFields(RouteControl routeControl, RouteStop rs, Stop stop) throws ServerArchipelException {
        stop.setRouteControl(routeControl);
        stop.setRouteStop(rs);
        stop.setCustomer(rs.getCustomer());
        stop.setStatus(0);
        stop.setStopNumber(rs.getStopNumber());
        stop.setHasContact(true);
        stop.setID(pdStop.create(stop));
    }
    
    /**
     * Removes a type 4 route stop's stop that has contact but no packing notes for the customer,
     * route and driving date. Errors are only logged, so a failed removal never stops generation.
     */
    private void checkAndDeleteStopIfNoPN(Stop stop) {
        try {
            if (stop != null && stop.isHasContact() && stop.getRouteStop() != null
                    && stop.getRouteStop().getStopType() == 4
                    && stop.getRouteStop().getCustomer() != null && stop.getRouteControl() != null
                    && stop.getRouteControl().getRoute() != null && !pdPackingNote.arePackingNotesForCustomerRouteDate(
                            (stop.getRouteStop().getCustomer() != null ? stop.getRouteStop().getCustomer().getID() : -1L),
                            stop.getRouteControl().getRoute().getID(), stop.getRouteControl().getDrivingDate(),
                            true)) {
                pdStop.remove(stop.getID());
                Transaction.commit();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Generate Packing Notes for Distribution Points without dialog code, reference and remarks
     */
    public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl, long businessUnitID,
            ArrayList<DistributionPoint> distributionPoints, Date deliveryDate, Date productionDate, Time packDeadlineDate,
            boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference)
            throws ServerArchipelException {

        // Fills in the defaults: dialog code, reference and remarks null, deliveries type 1.
        return generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate,
                packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN,
                null, null, fromExchangeCart, isSplitByReference);
    }

    /**
     * Generate Packing Notes for Distribution Points
     * @param pl CallbackObject
     * @param distributionPoints ArrayList, contains DistributionPoints
     * @param isCalledFromDeliveryVarForm boolean
     * @param dialogCode String
     * @param deliveriesType int
     * @param reference String
     * @param ssRestrictGeneratePN int
     * @return the packing notes that are generated
     * @throws ServerArchipelException
     */
    public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl, long businessUnitID,
            ArrayList<DistributionPoint> distributionPoints, Date deliveryDate, Date productionDate, Time packDeadlineDate,
            boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA, int deliveriesType, String reference, int ssRestrictGeneratePN, String pnRemark, String dnRemark, boolean fromExchangeCart, boolean isSplitByReference)
            throws ServerArchipelException {

        // Delegates with the extra int argument set to 0.
        return generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate,
                packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, isCalledFromPDA, deliveriesType, reference,
                ssRestrictGeneratePN, 0, pnRemark, dnRemark, fromExchangeCart, isSplitByReference);
    }
}
