package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Employee;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl>
		implements IPDRouteControl {
	
	private IPDEmployee pdEmployee;
	
	private IPDBagTag pdBagTag;

	/**
	 * Creates (createOperation) or stores the RouteControl given in po in the
	 * database and returns the new id on create, 0 otherwise.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		// Stays 0 on store, so callers get a real id only from create.
		long id = 0;
		RouteControl routecontrol = (RouteControl) po;
		int idx = 1;
		if (createOperation) {
			// The new id is taken from the table sequence before binding and is bound as the first
			// parameter. Only the insert statement has this leading slot.
			id = getTableNextID(Transaction.getConnection(), "ROUTECONTROL");
			stmt.setLong(idx++, id);
			// The id is set on the object here so that later lookups by routecontrol.getID()
			// during the same create use the new id.
			po.setID(id);
		}
		// The route control always takes the plant of its route
		if (routecontrol.getPlant() == null || routecontrol.getRoute().getPlant() != null
				&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
			// The plant is copied from the route before the re-check, so the handler call below
			// only runs if the ids still differ after the copy.
			routecontrol.setPlant(routecontrol.getRoute().getPlant());
			if (routecontrol.getRoute().getPlant() != null
					&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
				Exception exception = new Exception("Attempt to create/update route control with a different plant than the plant of the corresponding route!");
				ExceptionHandlerServer.handle(exception,
						getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getName() : "null",
						" ", false, true);
			}
		}
		// From here on, each setter advances idx by exactly one. Adding or removing a column means
		// changing the SQL and this sequence together.
		stmt.setLong(idx++, routecontrol.getRoute().getID());
		stmt.setString(idx++, routecontrol.isRouteListPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isSoilTicketPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getInvoicesGenStatus());
		stmt.setInt(idx++, routecontrol.getSoilcountstatus());
		stmt.setInt(idx++, routecontrol.getSettlementstatus());
		stmt.setInt(idx++, routecontrol.getPackingstatus());
		stmt.setDate(idx++, routecontrol.getOriginalDrivingDate());
		stmt.setDate(idx++, routecontrol.getDrivingDate());
		Route route = routecontrol.getRoute();
		// Driver priority: the control's own driver, then the route's driver, then NULL.
		if (routecontrol.getDriver() != null) {
			// Incomplete driver: reload it from the stored route control
			if (routecontrol.getDriver().getID() < 0L || routecontrol.getDriver().getEmployeeNumber() <= 0L) {
				Employee driver = pdEmployee.getRCDriver(Transaction.getConnection(), routecontrol.getID());
				if (driver != null) {
					routecontrol.getDriver().setID(driver.getID());
					routecontrol.getDriver().setEmployeeNumber(driver.getEmployeeNumber());
				}
			}
			stmt.setLong(idx++, routecontrol.getDriver().getEmployeeNumber());
		} else if (route != null && route.getDriver() != null) {
			// Falling back to the route's driver is logged with a stack trace so the caller that
			// left the driver unset can be found. The same pattern is used for the packing
			// deadline and truck fallbacks below.
			stmt.setLong(idx++, route.getDriver().getEmployeeNumber());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Packing day falls back to the route's packing day, and to NULL if neither is set. Unlike
		// the other fallbacks, this one is not logged.
		if (routecontrol.getPackingDay() == null) {
			if (route != null && route.getPackingDay() != null) {
				stmt.setLong(idx++, route.getPackingDay().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
		} else {
			stmt.setLong(idx++, routecontrol.getPackingDay().getID());
		}
		stmt.setDouble(idx++, routecontrol.getOverageAmount());
		stmt.setDouble(idx++, routecontrol.getVoucherAmount());
		stmt.setDouble(idx++, routecontrol.getTotalCashCollected());
		stmt.setDouble(idx++, routecontrol.getTotalCodDelayed());
		stmt.setDouble(idx++, routecontrol.getTotalCodPayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalCodUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalCodPlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodPreBilled());
		stmt.setDouble(idx++, routecontrol.getTotalChargeCollections());
		stmt.setDouble(idx++, routecontrol.getTotalChargePayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalChargeUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalChargePlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargeMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargePreBilled());
		if (routecontrol.getReturnTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getReturnTime());
		}
		stmt.setDate(idx++, routecontrol.getReturnDate());
		if (routecontrol.getStartTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getStartTime());
		}
		// The control's own dock is kept if it is non-empty. It is also kept, even when null or
		// empty, if there is no route dock to fall back on. Otherwise the route's dock is written.
		if (routecontrol.getLoadingDock() != null && !routecontrol.getLoadingDock().isEmpty() || route == null
				|| route.getLoadingDock() == null) {
			stmt.setString(idx++, routecontrol.getLoadingDock());
		} else {
			stmt.setString(idx++, route.getLoadingDock());
			// Copying an empty route dock is not logged. Only a non-empty fallback is logged.
			if (!route.getLoadingDock().isEmpty()) {
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
			}
		}
		if (routecontrol.getPackingDeadline() == null) {
			if (route != null && route.getPackingDeadLine() != null) {
				stmt.setTime(idx++, route.getPackingDeadLine());
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
			} else {
				stmt.setNull(idx++, Types.TIME);
			}
		} else {
			stmt.setTime(idx++, routecontrol.getPackingDeadline());
		}
		if (routecontrol.getTruck() != null) {
			stmt.setString(idx++, routecontrol.getTruck().getCode());
		} else if (route != null && route.getTruck() != null) {
			stmt.setString(idx++, route.getTruck().getCode());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
		} else {
			// With no truck on the control or the route, an empty string is written instead of
			// NULL.
			stmt.setString(idx++, "");
		}
		// Requires a plant at this point. The plant sync above is its only source.
		stmt.setLong(idx++, routecontrol.getPlant().getID());
		stmt.setLong(idx++, sysUserID);
		// The modification timestamp is always taken from the server clock at bind time. Any value
		// held by the object is ignored.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if (routecontrol.getARBalance() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, routecontrol.getARBalance().getID());
		}
		stmt.setInt(idx++, routecontrol.getPocketPCStatus());
		stmt.setDouble(idx++, routecontrol.getStartMileage());
		stmt.setDouble(idx++, routecontrol.getEndMileage());
		stmt.setInt(idx++, routecontrol.getStraightEvenReturnStatus());
		stmt.setString(idx++, routecontrol.isRouteSettlementPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isActiveStockCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isBulkPutUpRouteCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.getSafetyRemarks());
		stmt.setInt(idx++, routecontrol.getOptimizingStatus());
		if (routecontrol.getExportDate() != null) {
			stmt.setDate(idx++, routecontrol.getExportDate());
		} else {
			stmt.setNull(idx++, Types.DATE);
		}
		stmt.setString(idx++, routecontrol.isTruckReloadCalculated() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getSortingStatus());
		stmt.setString(idx++, routecontrol.isDeliveryNotesPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getScrutinyStatus());
		stmt.setInt(idx++, routecontrol.getPackingNoteGeneration());
		stmt.setInt(idx++, routecontrol.getNoOfConnectedUsers());
		if (routecontrol.getCollectWorkstation() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, routecontrol.getCollectWorkstation().getID());
		}
		stmt.setDouble(idx++, routecontrol.getExpenseparking());
		stmt.setDouble(idx++, routecontrol.getExpensetolls());
		stmt.setDouble(idx++, routecontrol.getExpensefuel());
		stmt.setDouble(idx++, routecontrol.getExpenserepair());
		stmt.setDouble(idx++, routecontrol.getExpensefood());
		stmt.setDouble(idx++, routecontrol.getExpenselodging());
		stmt.setInt(idx++, routecontrol.getRaandroidversion());
		stmt.setInt(idx++, routecontrol.getEmailStatusCNTUsageRPT());
		// Lock columns are only written on create
		if (createOperation) {
			// A workstation id of 0 or less is stored as NULL.
			if (routecontrol.getLockWorkstationID() > 0L) {
				stmt.setLong(idx++, routecontrol.getLockWorkstationID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			if (routecontrol.getLockTimestamp() != null) {
				stmt.setTimestamp(idx++, routecontrol.getLockTimestamp());
			} else {
				stmt.setNull(idx++, Types.TIMESTAMP);
			}
		}
		stmt.setString(idx++, routecontrol.isReliefDriver() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getReturnStatus());
		// On update, the id is the last parameter and is bound to the WHERE clause.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row raises NO_DATA_FOUND, so a store against a deleted or
		// unknown id fails instead of passing silently.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, RouteControl po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControl po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * After each store, the bag tag driving dates are refreshed for this control, but only when
	 * hasBagTag() is true.
	 */
	@Override
	protected void actionsAfterStorePO(RouteControl obj)
			throws ServerArchipelException {
		if (this.hasBagTag())
			pdBagTag.updateDrivingDate(obj.getID());
	}

	/**
	 * Maps a sort or filter property name to a SQL expression used in queries. Matching is exact
	 * and case-sensitive. The first match wins, and an unknown name throws
	 * IllegalArgumentException. The returned aliases (A, ROUTE, R, DEPOT, rc, r and others) must
	 * exist in the query that uses them.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// The current session language id is read on every call, even when the property does not
		// need it. This requires a session with a current language.
		String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
		if (property.equals("routenr"))
			return "ROUTE.ROUTENUMBER";
		if (property.equals("route"))
			return "R.ROUTENUMBER";
		if (property.equals("depot"))
			return "DEPOT.CODE";
		if (property.equals("driver"))
			return "EMPLOYEE.NAME";
		if (property.equals("drivernumber"))
			return "EMPLOYEE.EMPLOYEENUMBER";
		if (property.equals("truck"))
			return "TRUCK.DESCRIPTION";
		if (property.equals("drivingDate"))
			return "A.DRIVINGDATE";
		if (property.equals("originalDrivingDate"))
			return "A.ORIGINALDRIVINGDATE";
		if (property.equals("packingstatus"))
			return "A.PACKINGSTATUS";
		if (property.equals("settlementstatus"))
			return "A.SETTLEMENTSTATUS";
		if (property.equals("soilcountstatus"))
			return "A.SOILCOUNTSTATUS";
		if (property.equals("invoicesGenerated"))
			return "A.INVOICESGENERATED";
		if (property.equals("soilTicketPrinted"))
			return "A.SOILTICKETSPRINTED";
		if (property.equals("routeListPrinted"))
			return "A.ROUTELISTPRINTED";
		if (property.equals("packingDeadline"))
			return "A.PACKINGDEADLINE";
		if (property.equals("loadingDock"))
			return "A.LOADINGDOCK";
		if (property.equals("startTime"))
			return "A.STARTTIME";
		if (property.equals("returnDate"))
			return "A.RETURNDATE";
		if (property.equals("returnTime"))
			return "A.RETURNTIME";
		if (property.equals("totalChargePreBilled"))
			return "A.TOTALCHARGEPREBILLED";
		if (property.equals("totalChargeMinusAdj"))
			return "A.TOTALCHARGEMINUSADJ";
		if (property.equals("totalChargePlusAdj"))
			return "A.TOTALCHARGEPLUSADJ";
		if (property.equals("totalChargeUndelivered"))
			return "A.TOTALCHARGEUNDELIVERED";
		if (property.equals("totalChargePayThisAmnt"))
			return "A.TOTALCHARGEPAYTHISAMNT";
		if (property.equals("totalChargeCollections"))
			return "A.TOTALCHARGECOLLECTIONS";
		if (property.equals("totalCodPreBilled"))
			return "A.TOTALCODPREBILLED";
		if (property.equals("totalCodMinusAdj"))
			return "A.TOTALCODMINUSADJ";
		if (property.equals("totalCodPlusAdj"))
			return "A.TOTALCODPLUSADJ";
		if (property.equals("totalCodUndelivered"))
			return "A.TOTALCODUNDELIVERED";
		if (property.equals("totalCodPayThisAmnt"))
			return "A.TOTALCODPAYTHISAMNT";
		if (property.equals("totalCodDelayed"))
			return "A.TOTALCODDELAYED";
		if (property.equals("totalCashCollected"))
			return "A.TOTALCASHCOLLECTED";
		if (property.equals("voucherAmount"))
			return "A.VOUCHERAMOUNT";
		if (property.equals("overageAmount"))
			return "A.OVERAGEAMOUNT";
		if (property.equals("plant"))
			return "A.PLANT_ID";
		if (property.equals("routeControlID"))
			return "A.ROUTECONTROL_ID";

		if (property.equals("route_id"))
			return "A.ROUTE_ID";
		if (property.equals("startmileage"))
			return "A.STARTMILEAGE";
		if (property.equals("endmileage"))
			return "A.ENDMILEAGE";
		if (property.equals("straightevenreturnstatus"))
			return "A.STRAIGHTEVENRETURNSTATUS";
		if (property.equals("pocketpcstatus"))
			return "A.POCKETPCSTATUS";

		if (property.equals("routesettlementprinted"))
			return "A.ROUTESETTLEMENTPRINTED";
		if (property.equals("activestockcompleted"))
			return "A.ACTIVESTOCKCOMPLETED";
		if (property.equals("bulkputuproutecompleted"))
			return "A.BULKPUTUPROUTECOMPLETED";
		if (property.equals("OPTIMIZINGSTATUS"))
			return "A.OPTIMIZINGSTATUS";
		if (property.equals("exportdate"))
			return "A.EXPORTDATE";
		// Delivery scheme
		if (property.equals("DELIVERYSCHEMECODE"))
			return "DS.CODE";
		if (property.equals("DELIVERYSCHEMEDESCRIPTION"))
			return "DES.DESCRIPTION";
		if (property.equals("truckReloadCalculated"))
			return "A.TRUCKRELOADCALCULATED";
		if (property.equals("sortingStatus"))
			return "A.SORTINGSTATUS";

		if (property.equals("ROUTEMANAGER_NUMBER"))
			return "MNG.EMPLOYEENUMBER";

		if (property.equals("ROUTEMANAGER_NAME"))
			return "MNG.NAME";

		if (property.equals("RELIEFDRIVER"))
			return "A.RELIEFDRIVER";
		// Counts the control's stops with status 0, 3 or 4. A stop without a route stop always
		// counts. A stop with a route stop counts only when its stop type is not 1.
		if (property.equals("bdeScNoStops"))
			return " (select count(*) "
					+ "from stop st "
					+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
					+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )"
					+ " ";
		// Uses the same stop set as bdeScNoStops, narrowed to stops where soil count or inscan has
		// started.
		if (property.equals("bdeScStopsInProgress"))
			return "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = a.routecontrol_id "
					+ "and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )"
					+ " ";
		// Share of started stops as a percentage of the stops counted by bdeScNoStops. The CASE
		// returns 0 when no stops are counted, which avoids dividing by zero. For example, 3
		// started out of 4 gives 100 * 3 / 4 = 75.
		if (property.equals("bdeScPercentage"))
			return " ( case when "
					+ " (select count(*) "
					+ "from stop st "
					+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
					+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) "
					+ " = 0 then 0 "
					+ " else ( "
					+ " 100 * (select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = a.routecontrol_id "
					+ "and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) "
					+ " / "
					+ " (select count(*) "
					+ "from stop st "
					+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
					+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) "
					+ " ) " + " end) ";

		if (property.equals("deliveryNotesPrinted"))
			return "A.DELIVERYNOTESPRINTED";
		if (property.equals("district"))
			return "DI.CODE";
		// The trailing space is part of the returned expression.
		if (property.equals("DEPOTID"))
			return "route.depot_id ";

		// BTSC
		if (property.equals("BTSC_DRIVINGDATE"))
			return "rc.drivingdate";
		if (property.equals("BTSC_ROUTENUMBER"))
			return "r.routenumber";
		if (property.equals("BTSC_ROUTEDESCRIPTION"))
			return "r.description";

		if (property.equals("BTSC_PACKINGSTATUS"))
			return "rc.packingstatus";
		if (property.equals("BTSC_ORIGINALDRIVINGDATE"))
			return "rc.originaldrivingdate";
		if (property.equals("BTSC_PACKINGDEADLINE"))
			return "rc.packingdeadline";
		if (property.equals("BTSC_DAYNUMBER"))
			return "d.daynumber";
		if (property.equals("BTSC_DAYCODE"))
			return "dd.code";
		if (property.equals("BTSC_DAYDESCRIPTION"))
			return "dd.description";
		if (property.equals("BTSC_TIMESTAMP"))
			return "rc.timestamp";

		if (property.equals("ScrutinyStatus"))
			return "A.SCRUTINYSTATUS";
		if (property.equals("PackingNoteGeneration"))
			return "A.PACKINGNOTEGENERATION";
		if (property.equals("route.DISTRICT_ID"))
			return "ROUTE.DISTRICT_ID";
		if (property.equals("CollectWorkstationID"))
			return "A.COLLECTWORKSTATION_ID";
			
		if (property.equals("deliveryNotesPrinted"))
			return "A.DELIVERYNOTESPRINTED";
		
		if (property.equals("plantDistrictManager"))
			return "E.EMPLOYEE_ID";
		
		if (property.equals("routeManager"))
			return "RM.EMPLOYEE_ID";
		if (property.equals("expenseparking"))
			return "A.expenseparking";
		if (property.equals("expensetolls"))
			return "A.expensetolls";
		if (property.equals("expensefuel"))
			return "A.expensefuel";
		if (property.equals("expenserepair"))
			return "A.expenserepair";
		if (property.equals("expensefood"))
			return "A.expensefood";
		if (property.equals("expenselodging"))
			return "A.expenselodging";
		if (property.equals("raandroidversion"))
			return "A.raandroidversion";
		if (property.equals("emailstatuscntusagerpt"))
			return "A.EMAILSTATUSCNTUSAGERPT";
		if (property.equals("SCHEDULEDSTARTTIME"))
			return "ROUTE.STARTTIME";
		if (property.equals("SCHEDULEDENDTIME"))
			return "ROUTE.ENDTIME";
		// The language id is concatenated into the subselect as a number, so the code comes from
		// DAY_DESC in the session language.
		if (property.equals("packingDay"))
			return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = "
					+ languageID + ")";
		// Same lookup as packingDay, but the description comes from the shared description
		// subselect.
		if (property.equals("packingDayDesc"))
			return getCFsDescriptionSubSelect("A.PACKINGDAY_ID",
					"DAY", languageID);
		if (property.equals("routeCode"))
			return "ROUTE.ROUTECODE";
		
		if (property.equals("RETURNSTATUS"))
			return "A.RETURNSTATUS";
		
		// Returns the same column as "plant".
		if (property.equals("PLANTID"))
			return "A.PLANT_ID";
		
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
