package obvatia.dal.customer;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * the persistence delegate for class Customer
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Copies the customer's deliveryDays of one day to another day. A deliveryDay is only copied when the target day has none for the same
	 * type of merchandise. A 'B' on the from day turns the target's deliveryType into 'B', a 'D' on the from day turns a target 'P' into 'D'.
	 * The department deliveryDays are copied along.
	 * 
	 * @param customerID
	 * @param fromDayID
	 * @param toDayID
	 * @throws ServerArchipelException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void copyDeliveryDay(final long customerID, final long fromDayID, final long toDayID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			final ArrayList days = this.getAllDeliveryDays(customerID, 1);
			// The day list is read before any insert below, so dayExists reflects whether the
			// target day was already among the customer's days before the copy started.
			final boolean dayExists = days.contains(new Day(toDayID));

			// Only merchandise types that the target day lacks are inserted, so a second run with
			// the same days inserts nothing new. The new rows get the target day, the current
			// system user and one shared timestamp.
			String sqlStatement = "insert into CUSTOMERDELIVERYDAY(CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select CUSTOMER_ID, ?, DELIVERYTYPE, TYPEOFMERCHADISE, ?, ?"
					+ " from CUSTOMERDELIVERYDAY CDD1"
					+ " where CDD1.CUSTOMER_ID = ? and CDD1.DAY_ID = ? and not exists (select 1 from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CDD1.CUSTOMER_ID and CDD2.DAY_ID = ? and CDD2.TYPEOFMERCHADISE = CDD1.TYPEOFMERCHADISE)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, this.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.setLong(5, fromDayID);
			stmt.setLong(6, toDayID);
			stmt.executeUpdate();
			stmt.close();

			// This runs after the insert, and the inserted rows already carry the from day's
			// delivery type, so in effect it changes target rows that existed before the copy. A
			// 'B' on the from day wins over any other type for the same merchandise.
			sqlStatement = "update CUSTOMERDELIVERYDAY"
					+ " set DELIVERYTYPE = 'B' where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE != 'B' "
					+ "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? and CDD2.DELIVERYTYPE = 'B' and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Only a 'P' is raised to 'D', so a target row that is already 'B' keeps its 'B'.
			// Running this after the 'B' update means a row that became 'B' above is no longer 'P'
			// and is left alone.
			sqlStatement = "update CUSTOMERDELIVERYDAY "
					+ " set DELIVERYTYPE = 'D' where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = 'P' "
					+ "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? and CDD2.DELIVERYTYPE = 'D' and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// This removes the customer's department rows on the target day for departments that
			// have no row on the from day. It limits itself to departments of this customer,
			// because DELIVERYDAY has no customer column.
			sqlStatement = "delete from DELIVERYDAY where DAY_ID = ? and exists "
					+ "(select 1 from DEPARTMENT where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "and DEPARTMENT.CUSTOMER_ID = ?) "
					+ "and not exists (select 1 from DELIVERYDAY DD1 where DD1.DEPARTMENT_ID = DELIVERYDAY.DEPARTMENT_ID and DD1.DAY_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Department days are copied only when the target day was not a delivery day of the
			// customer before the copy. Otherwise the departments keep what they had on the target
			// day, minus what was deleted above.
			if (!dayExists) {
				// The not exists guard keeps a department from getting a second row for the target
				// day.
				sqlStatement = "insert into DELIVERYDAY(DAY_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP)"
						+ " select ?, DEPARTMENT_ID, ?, ?"
						+ " from DELIVERYDAY DD1"
						+ " where DD1.DAY_ID = ?"
						+ " and not exists (select 1 from DELIVERYDAY DD2 where DD2.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DD2.DAY_ID = ?) "
						+ "and exists (select 1 from DEPARTMENT where DEPARTMENT.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ?)";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, toDayID);
				stmt.setLong(2, this.getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, fromDayID);
				stmt.setLong(5, toDayID);
				stmt.setLong(6, customerID);
				stmt.executeUpdate();
			}
		} catch (final Exception e) {
			// Failures go to the handler, and the statements are closed in finally whatever
			// happens. Nothing here commits or rolls back; that is left to the transaction that
			// owns the connection.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Deletes the customer's deliveryDays and the department deliveryDays of the given day.
	 * 
	 * @param customerID
	 * @param fromDayID
	 * @throws ServerArchipelException
	 */
	@Override
	public void deleteDeliveryDay(final long customerID, final long fromDayID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The customer rows are removed first, then the rows of the customer's departments,
			// which are found through DEPARTMENT.
			String sqlStatement = "delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			sqlStatement = "delete from DELIVERYDAY where DAY_ID = ? and exists "
					+ "(select 1 from DEPARTMENT where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
					+ "and DEPARTMENT.CUSTOMER_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, fromDayID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Selects the customers for which an order form is to be printed. Selection type 1 selects on driving day and communication method,
	 * type 2 also on depot, route number and plant, type 3 on customer number and communication method of the active customers.
	 * 
	 * @param deliveryDate
	 * @param selectionType
	 * @param minDepotCode
	 * @param maxDepotCode
	 * @param minRouteNr
	 * @param maxRouteNr
	 * @param minCustomerNr
	 * @param maxCustomerNr
	 * @param minCommMeth
	 * @param maxCommMeth
	 * @param languageID
	 * @param plantID
	 * @return the selected customers
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCustomersToPrintOrderForm(final Date deliveryDate, final int selectionType, final String minDepotCode, final String maxDepotCode,
			final long minRouteNr, final long maxRouteNr, final long minCustomerNr, final long maxCustomerNr, final String minCommMeth, final String maxCommMeth,
			final long languageID, final long plantID) throws ServerArchipelException {

		final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// This is the weekday number of the delivery date as the application counts it. It is
			// matched against day.daynumber in selections 1 and 2.
			final int dayNr = ABSUtil.getABSDayOfWeek(deliveryDate);
			final Connection con = Transaction.getConnection();

			/**
			 * Selections 1 and 2 union the route stops with a deliverypoint, for customers that have no stop without a deliverypoint on the same
			 * route, and the route stops without a deliverypoint.
			 */
			String sqlStatement = "";
			switch (selectionType) {
			case 1:
				sqlStatement = new StringBuilder(
						"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id,"
								+ "  r.routenumber || ' ' || r.description "
								+ " from route r, routestop rs, customer c, day dy, communicationmethod cm "
								+ "where  "
								+ "      dy.daynumber = ? and  "
								+ "      r.drivingday_id = dy.day_id "
								+ "      and rs.route_id = r.route_id "
								+ "      and rs.customer_id = c.customer_id "
								+ "      and cm.communicationmethod_id = c.communicationmethod_id "
								+ "      and cm.code >= ? and cm.code <= ? "
								+ "      and rs.deliverypoint_id is not null "
								+ "and not exists (select rs1.deliverypoint_id "
								+ " from routestop rs1 where c.customer_id = rs1.customer_id "
								+ "  and rs1.route_id = r.route_id "
								+ "  and rs1.deliverypoint_id is null) ").append(
										languageID != -1 ? " and c.language_id = ? " : "").append("union ").append(
												"select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id ")
												.append(" ,  r.routenumber || ' ' || r.description ")
												.append("from route r, routestop rs, customer c, day dy, communicationmethod cm ").append("where  ")
												.append("      dy.daynumber = ? and  ").append("      r.drivingday_id = dy.day_id ")
												.append("      and rs.route_id = r.route_id ")
												.append("      and rs.customer_id = c.customer_id ")
												.append("      and cm.communicationmethod_id = c.communicationmethod_id ")
												.append("      and cm.code >= ? and cm.code <= ? ")
												.append("      and rs.deliverypoint_id is null ").append(languageID != -1 ? " and c.language_id = ? " : "").append(")")
						.toString();
				break;
			case 2:
				sqlStatement = new StringBuilder(
						"select * from (select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id"
								+ " ,  r.routenumber || ' ' || r.description "
								+ "from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm where "
								+ "       d.code >= ? and d.code <= ? "
								+ "       and dy.daynumber = ? "
								+ "       and r.depot_id = d.depot_id "
								+ "      and r.drivingday_id = dy.day_id "
								+ "      and rs.route_id = r.route_id "
								+ "      and rs.customer_id = c.customer_id "
								+ "      and cm.communicationmethod_id = c.communicationmethod_id "
								+ "      and cm.code >= ? and cm.code <= ? "
								+ "      and r.routenumber >= ? and r.routenumber <= ? "
								+ "      and rs.deliverypoint_id is not null "
								+ "and not exists (select rs1.deliverypoint_id "
								+ " from routestop rs1 where c.customer_id = rs1.customer_id "
								+ "  and rs1.route_id = r.route_id "
								+ "  and rs1.deliverypoint_id is null) ").append(languageID != -1 ? " and c.language_id = ? " : "").append("    and d.plant_id=? ")
												   .append("union ")
												   .append(
														   "select c.customer_id, c.customernumber, r.routenumber, rs.stopnumber, rs.routestop_id, rs.deliverypoint_id, r.route_id")
														   .append(" ,  r.routenumber || ' ' || r.description ")
														   .append("from route r, depot d, routestop rs, customer c, day dy, communicationmethod cm ")
														   .append("where  ")
														   .append("      d.code >= ? and d.code <= ?  ")
														   .append("      and dy.daynumber = ?  ")
														   .append("      and r.depot_id = d.depot_id ")
														   .append("      and r.drivingday_id = dy.day_id ")
														   .append("      and rs.route_id = r.route_id ")
														   .append("      and rs.customer_id = c.customer_id ")
														   .append("      and cm.communicationmethod_id = c.communicationmethod_id ")
														   .append("      and cm.code >= ? and cm.code <= ? ")
														   .append("      and r.routenumber >= ? and r.routenumber <= ? ")
														   .append("      and rs.deliverypoint_id is null ").append(languageID != -1 ? " and c.language_id = ?" : "")
														   .append("      and d.plant_id=? ")
														   .append(")").toString();
				break;
			case 3:
				sqlStatement = new StringBuilder(
						"select c.customer_id, c.customernumber from customer c, communicationmethod cm where c.customernumber >= ? and c.customernumber <= ? and "
								+ "      cm.code >= ? and cm.code <= ? and "
								+ "      cm.communicationmethod_id = c.communicationmethod_id and "
								+ "      c.active = 'Y' and ? between c.dateactive and c.dateinactive ").append(
										languageID != -1 ? " and c.language_id = ? " : "").toString();
				break;
			default:
				// no selection
			}
			/**
			 * Selections 1 and 2 are sorted on route number and stop number, selection 3 on customer number.
			 */
			if (selectionType == 1 || selectionType == 2) {
				// ORDER BY uses column positions. Position 3 is routenumber and position 4 is
				// stopnumber in both halves of the union, so the select lists must keep this
				// column order.
				sqlStatement = new StringBuilder(sqlStatement).append(" ORDER BY 3, 4 ").toString();
			}
			if (selectionType == 3) {
				sqlStatement = new StringBuilder(sqlStatement).append(" ORDER BY c.customernumber ").toString();
			}
			stmt = con.prepareStatement(sqlStatement);
			// The placeholders are bound in the order they appear in the SQL text. The language
			// placeholder exists only when languageID is not -1, so every bind after it shifts by
			// one in that case. In selection 2 the plant is bound last in each half, after the
			// language.
			int idx = 1;

			switch (selectionType) {
			case 1:
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				break;
			case 2:
				stmt.setString(idx++, minDepotCode);
				stmt.setString(idx++, maxDepotCode);
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				stmt.setLong(idx++, minRouteNr);
				stmt.setLong(idx++, maxRouteNr);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				stmt.setLong(idx++, plantID);

				stmt.setString(idx++, minDepotCode);
				stmt.setString(idx++, maxDepotCode);
				stmt.setInt(idx++, dayNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				stmt.setLong(idx++, minRouteNr);
				stmt.setLong(idx++, maxRouteNr);
				if (languageID != -1) {
					stmt.setLong(idx++, languageID);
				}
				stmt.setLong(idx++, plantID);
				break;
			case 3:
				stmt.setLong(idx++, minCustomerNr);
				stmt.setLong(idx++, maxCustomerNr);
				stmt.setString(idx++, minCommMeth);
				stmt.setString(idx++, maxCommMeth);
				// Activity is checked against today's date, not the delivery date, so a customer
				// who becomes active after today is not selected even for a later delivery date.
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
				if (languageID != -1) {
					stmt.setLong(idx, languageID);
				}
				idx++;
				break;
			default:
				// no selection
			}
			rs = stmt.executeQuery();

			long idrsID;
			Customer c;
			// The fetch size is only used as the starting capacity of the list. It does not limit
			// how many rows are read.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				// In selections 1 and 2 the same customer can come back once per route stop, and
				// each visited row is added, so the list can hold one Customer per stop.
				c = new Customer(rs.getLong(1));
				/*
				 * Selections 1 or 2 reveal customers linked to a route
				 */
				if (selectionType != 3) {
					/*
					 * These customers must be contained on the visitdays of the selected deliverytype- and week and will not be printed it they aren't. If the customer for
					 * some reason is off duty, but needs an orderform, that customer can be found in selection type 3, manually.
					 */
					if (deliverySchemeProcedures.isCustomerVisited(deliveryDate, c.getID(), false, true)) {
						// The Customer fields are reused to carry route data: tdcCode holds
						// routestop_id, ilnNumber holds deliverypoint_id, contractWeeksLeft holds
						// route_id and extraname1 holds the route number plus description. A SQL
						// NULL is stored as 0 here.
						idrsID = rs.getLong(5);
						if (!rs.wasNull()) {
							c.setTdcCode(idrsID);
						} else {
							c.setTdcCode(0L);
						}
						idrsID = rs.getLong(6);
						if (!rs.wasNull()) {
							c.setIlnNumber(idrsID);
						} else {
							c.setIlnNumber(0L);
						}
						idrsID = rs.getLong(7);
						if (!rs.wasNull()) {
							c.setContractWeeksLeft(idrsID);
						} else {
							c.setContractWeeksLeft(0L);
						}
						c.setExtraname1(rs.getString(8));
						al.add(c);
					}
				}
				// Selection 3 adds each customer once, as judged by Customer's equals. Rows that
				// are already in the list are skipped.
				if (selectionType == 3 && !al.contains(c)) {
					al.add(c);
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/*
	 * Add actions which are to be performed after a po is removed from the database
	 */
	@Override
	protected void actionsAfterRemovePO(final long id) throws ServerArchipelException {
		// The id is placed in the session by actionsBeforeRemovePO. It is cleared after use so
		// that a later removal does not delete the same address again.
		if (getSessionVariable("visitAddressID", null) != null) {
			this.removeAddress((Long) getSessionVariable("visitAddressID", null));
			setSessionVariable("visitAddressID", null);
		}
	}

	/*
	 * Add actions which are to be performed before a po is removed from the database
	 */

	@Override
	protected void actionsBeforeRemovePO(final long id) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Before the customer is removed, every link row that points at it or at its
			// departments is detached by setting the reference to null. The link rows themselves
			// stay.
			String sqlStatement = "UPDATE distributionpoint_link SET distributionpoint_id = null "
					+ "WHERE department_link_id IN       " + " (select department_link_id from department_link a, customer_link b " + "			where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
			// The distribution point links are cleared before the department links, because their
			// subselect finds its rows through department_link and customer_link, which are
			// updated next.
			sqlStatement = "UPDATE department_link SET department_id = null "
					+ "WHERE department_link_id IN      " + " (select department_link_id from department_link a, customer_link b " + "			where a.customer_link_id = b.customer_link_id and b.customer_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
			// customer_link must be detached after the two statements above, because their
			// subselects find the rows through customer_link.customer_id.
			sqlStatement = "update customer_link set customer_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			sqlStatement = "update costcenter_link set costcenter_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			sqlStatement = "update deliverypoint_link set deliverypoint_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where customer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			/*
			 * The visit address is saved to the session first; after the po is removed, it is deleted in actionsAfterRemovePO.
			 */
			setSessionVariable("visitAddressID", null);
			// The address can only be deleted after the customer row is gone, which is why only
			// its id is kept here.
			sqlStatement = "select visitaddress_id from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				setSessionVariable("visitAddressID", rs.getLong(1));
			}
			stmt.close();
			rs.close();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private void removeAddress(final long addressID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		String sqlStatement;
		PreparedStatement stmt = null;
		try {
			sqlStatement = "delete from address where address_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, addressID);
			stmt.executeUpdate();
			stmt.close();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
	}

	private boolean existsCustomerLockerManagement(final long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMERLOCKERMANAGEMENT WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// This returns true when at least one row exists. It also returns false when the query
			// fails, after the handler has run.
			if (!rs.next()) {
				/*
				 * No locker management exists
				 */
				return false;
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;

	}

	@Override
	public long getBulkDeliveryDepartment(final long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// When several departments are marked for bulk deliveries, whichever row the database
			// returns first is used. The result is -1 when there is none or when the query fails.
			sqlStatement = "SELECT D.DEPARTMENT_ID FROM DEPARTMENT D WHERE D.BULKDELIVERIESDEPT = 'Y' AND D.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				/*
				 * There is no bulk deliveries department
				 */
				return -1;
			} else {
				return rs.getLong(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Sets BULKDELIVERIESDEPT to 'N' for all departments of the given customer.
	 * @throws ServerArchipelException
	 */
	private void updateDepartmentsForBulkDelivery(final long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// This clears the bulk flag on all of the customer's departments, so a department can
			// then be marked again without two of them holding 'Y'.
			sqlStatement = "UPDATE DEPARTMENT SET DEPARTMENT.BULKDELIVERIESDEPT = 'N' WHERE DEPARTMENT.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.executeUpdate();
			stmt.close();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
