package obvatia.dal.billing;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl>
implements IPDRouteControl {

	@Override
	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> al = null;
		boolean showPendingOnly = false;
		// Without a current business unit or plant, -1 is used; the PLANT_ID filter then matches
		// only rows carrying that value.
		final long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit()
						.getPlant().getID() : -1;
		try {
			// Each subquery counts transactions whose status is neither 2 nor 4, one per
			// transaction type 1 to 5, plus a total across all types. Only route controls with
			// Pocketpcstatus 2 in the current plant are returned.
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n" +
					"       A.ROUTE_ID,\n" +
					"       A.DRIVINGDATE,\n" +
					"       R.ROUTENUMBER,\n" +
					"       R.DESCRIPTION,\n" +
					"       DAY.DAYNUMBER, DAY_DESC.Description,\n" +
					"       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n" +
					"       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n" +
					"       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n" +
					"      \n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)) totalPending                  \n" +
					"       \n" +
					"  FROM ROUTECONTROL A, \n" +
					"  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n" +
					"          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
					"          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n" +
					" ,DAY, DISTRICT DI, DISTRICTPLANT DP\n" +
					" WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
					"   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n" +
					"   AND DP.Plant_Id = R.Plant_Id\n" +
					"   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plant_id;

			if (sc != null) {
				// The showPendingOnly condition is not a column, so it is taken out of the
				// criteria before getSQLWhere builds the rest; left in, it would be turned into
				// SQL against a field that does not exist. The criteria object is changed for the
				// caller as well.
				final SelectionCriteria.ConditionObject co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					// Assumes the condition value is a Boolean; any other type throws, and the
					// exception is routed to the handler below.
					showPendingOnly = (Boolean) co.value;
					sc.removeCondition(co);
				}
			}
			if (showPendingOnly) {
				// Keeps only route controls with at least one transaction whose status is not 2 or
				// 4, the same test as the totalPending column.
				sqlStatement += " AND (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
						"          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";
			}

			int idx = 1;
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}

			stmt = con.prepareStatement(sqlStatement);

			// The only placeholder in the fixed text is DAY_DESC.LANGUAGE_ID, so it always takes
			// index 1; plant_id is concatenated into the text, not bound.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

			if (sqlWhere != null) {
				// Criteria variables start at index 2, after the language id, matching the order
				// in which the extra condition text was appended.
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>();
			RouteControl routecontrol = null;
			while (rs.next()) {
				// Column positions follow the select list exactly: 16 entity columns, then the six
				// pending counts. Adding or reordering a selected column means shifting every read
				// below it.
				idx = 1;

				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));

				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				// DAY.DAYNUMBER is passed to the Day constructor, so the Day holds the day number
				// rather than DAY_ID.
				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				// DAY_DESC is outer-joined, so the description may be null when no text exists for
				// the current language.
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					// The DEPOT join is outer, so a route without a depot yields a null Depot_Id;
					// the code and description columns are skipped to keep idx aligned with the
					// select list, and the route's depot is left unset.
					idx += 2;
				}

				// DISTRICT and DISTRICTPLANT are inner-joined, so these columns are always
				// present; the DistrictPlant is built from DI.DISTRICT_ID.
				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					// The EMPLOYEE join is outer, so a route without a driver yields null columns;
					// skipping two positions keeps the six pending counts that follow on their own
					// columns.
					idx += 2;
				}

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));

				// List.add on an ArrayList always returns true, so this loop never leaves early.
				if (!al.add(routecontrol)) {
					break;
				}

			}
			return al;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the route control header, its plant and all its RouteAssistantTransaction rows.
	 * Returns null when no row matches or when the handled error occurs.
	 */
	@Override
	public RouteControl loadRouteControlMinInfo(long routecontrol_id)
	throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;

		try {
			final String sqlStatement = "SELECT A.ROUTECONTROL_ID, " +
					"A.ROUTE_ID, " +
					"A.DRIVINGDATE, " +
					"ROUTE.ROUTENUMBER, " +
					"A.PLANT_ID, " +
					"ROUTE.DESCRIPTION " +
					" FROM ROUTECONTROL A, ROUTE WHERE A.ROUTE_ID = ROUTE.ROUTE_ID  AND" +
					" A.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routecontrol_id);

			rs = stmt.executeQuery();

			// ROUTECONTROL_ID identifies at most one row, so only the first row is read.
			if (rs.next()) {
				long id = rs.getLong(1);
				routecontrol = new RouteControl(id);

				final long id2 = rs.getLong(2);
				routecontrol.setRoute(new Route(id2));

				routecontrol.setDrivingDate(rs.getDate(3));

				routecontrol.getRoute().setRouteNumber(rs.getInt(4));

				id = rs.getLong(5);
				routecontrol.setPlant(new Plant(id));

				routecontrol.getRoute().setDescription(rs.getString(6));

				// Transactions are loaded by this route control's id in a separate query, after
				// the header columns are read.
				routecontrol.setRouteAssistantTransaction(genericLoadAll(routecontrol.getID(),
						RouteAssistantTransaction.class));
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Same query and column mapping as getImportedRouteControls, narrowed to one route control;
	 * returns null if it is not imported (Pocketpcstatus 2), belongs to another plant, or does not
	 * exist.
	 */
	@Override
	public RouteControl getImportedRouteControlInfo(final long routecontrol_id) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		final long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit()
						.getPlant().getID() : -1;
		try {
			final String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n" +
					"       A.ROUTE_ID,\n" +
					"       A.DRIVINGDATE,\n" +
					"       R.ROUTENUMBER,\n" +
					"       R.DESCRIPTION,\n" +
					"       DAY.DAYNUMBER, DAY_DESC.Description,\n" +
					"       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n" +
					"       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n" +
					"       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n" +
					"      \n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)) totalPending                  \n" +
					"       \n" +
					"  FROM ROUTECONTROL A, \n" +
					"  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n" +
					"          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
					"          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n" +
					" ,DAY, DISTRICT DI, DISTRICTPLANT DP\n" +
					" WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
					"   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n" +
					"   AND DP.Plant_Id = R.Plant_Id\n" +
					"   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plant_id + "" +
					"   AND A.Routecontrol_Id = " + routecontrol_id;
			stmt = con.prepareStatement(sqlStatement);

			// The language id is still the only bound parameter; the route control id is
			// concatenated into the text as a long.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Positions match the select list exactly as in getImportedRouteControls; both
				// mappings must change together with the shared query text.
				int idx = 1;

				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));

				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}

				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
			return routecontrol;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return routecontrol;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

}
