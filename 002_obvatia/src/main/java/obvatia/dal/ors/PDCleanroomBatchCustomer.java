/*
 * Maps CLEANROOMBATCHCUSTOMER rows to CleanroomBatchCustomer objects and answers lookups about a
 * batch's lines. The constructor fills the CREATE, LOAD, STORE, REMOVE and LOCK_AND_GET_UPD_INFO
 * strings inherited from PersistenceDelegate, and create, store and loadInfo bind the statements
 * they receive in the column order of those strings. create and store share bindValues, and the
 * same read method fills objects in loadInfo, select and getCollection from the shared SELECT
 * column list. Lookups by customer go through CUSTOMER_OF_LINE, because a line only holds a
 * distribution point. Single-value queries use queryLong, and query methods pass any exception to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CLEANROOMBATCHCUSTOMER, the customer lines of a cleanroom batch: the
 * distribution point the OR packs of the batch go to, with delivery date and route. The contents
 * (CLEANROOMBATCHCONTENT per unique item, CLEANROOMBATCHCOUNTCONTENT per counted product) and the
 * boxes (CLEANROOMBATCHPKBOX) point at a line.
 */
@Repository
public class PDCleanroomBatchCustomer extends PersistenceDelegate<CleanroomBatchCustomer> implements IPDCleanroomBatchCustomer {

	/**
	 * Column positions 1 to 7 are fixed: select and getCollection read the id at 1, and read takes
	 * 2 to 7. The trailing space lets a where clause be appended directly.
	 */
	private static final String SELECT = "select CBC.CLEANROOMBATCHCUSTOMER_ID, CBC.CLEANROOMBATCH_ID, CBC.DISTRIBUTIONPOINT_LINK_ID, CBC.DELIVERYDATE, "
			+ "CBC.ROUTE_ID, CBC.SYSTEMUSER_ID, CBC.TIMESTAMP from CLEANROOMBATCHCUSTOMER CBC ";

	/** Customer of a line: the customer of the department of its distribution point. */
	private static final String CUSTOMER_OF_LINE = "(select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
			+ "where DP.DISTRIBUTIONPOINT_ID = CBC.DISTRIBUTIONPOINT_LINK_ID)";

	public PDCleanroomBatchCustomer() {
		// The seven columns here match seven binds in create: the new id at 1, then bindValues
		// from 2 to 7.
		CREATE = "insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE, ROUTE_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = SELECT + "where CBC.CLEANROOMBATCHCUSTOMER_ID = ?";
		// Six assigned columns come before the id, so store binds the id at position 7, the index
		// that bindValues returns when started at 1.
		STORE = "update CLEANROOMBATCHCUSTOMER set CLEANROOMBATCH_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, DELIVERYDATE = ?, ROUTE_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where CLEANROOMBATCHCUSTOMER_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ?";
		// "for update" locks the row until the transaction ends and reads the user and timestamp
		// that bindValues rewrites on every save.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCustomer line, long sysUserID) throws Exception {
		// The id is taken from getTableNextID on the transaction's connection before the insert,
		// because the insert needs it at position 1.
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCUSTOMER");
		stmt.setLong(1, id);
		bindValues(stmt, line, sysUserID, 2);
		stmt.executeUpdate();
		// The object gets its id only after executeUpdate returns, so a failed insert leaves the
		// object's id unchanged.
		line.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCustomer line, long sysUserID) throws Exception {
		// Starting at 1 fills positions 1 to 6 and returns 7, which is the placeholder of the
		// WHERE id.
		int col = bindValues(stmt, line, sysUserID, 1);
		stmt.setLong(col, line.getID());
		// No updated row means the id no longer exists or never did, and this is reported as
		// NO_DATA_FOUND instead of succeeding silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the six data columns starting at col and returns the next free index: started at 1 it
	 * returns 7, started at 2 it returns 8.
	 */
	private int bindValues(PreparedStatement stmt, CleanroomBatchCustomer line, long sysUserID, int col) throws SQLException {
		// A missing batch is written as 0, whereas a missing distribution point or route is
		// written as SQL NULL.
		stmt.setLong(col++, line.getCleanroomBatch() != null ? line.getCleanroomBatch().getID() : 0);
		if (line.getDistributionPoint() != null) {
			stmt.setLong(col++, line.getDistributionPoint().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setDate(col++, line.getDeliveryDate());
		// A route with id 0 or less counts as no route and is written as NULL, the same as a null
		// route.
		if (line.getDeliveryRoute() != null && line.getDeliveryRoute().getID() > 0) {
			stmt.setLong(col++, line.getDeliveryRoute().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The object gets the same timestamp that is written, so after a save it matches the row.
		line.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCustomer line) throws Exception {
		// Only the result set is closed here; the statement came in from the caller.
		stmt.setLong(1, line.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, line);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, CleanroomBatchCustomer line) throws SQLException {
		// The batch is always wrapped in an object, even when its column holds 0.
		line.setCleanroomBatch(new CleanroomBatch(rs.getLong(2)));
		// getLong returns 0 for SQL NULL, so wasNull is checked right after it, and a NULL
		// distribution point or route becomes null rather than an object with id 0.
		long id = rs.getLong(3);
		line.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		line.setDeliveryDate(rs.getDate(4));
		id = rs.getLong(5);
		line.setDeliveryRoute(rs.wasNull() ? null : new Route(id));
		line.setSystemUserID(rs.getLong(6));
		line.setTimestamp(rs.getTimestamp(7));
	}

	/**
	 * The where argument must begin with "where" and may carry its own "order by". The params are
	 * bound in placeholder order, and the result is an empty list when nothing matches.
	 */
	private ArrayList<CleanroomBatchCustomer> select(String where, Object... params) throws ServerArchipelException {
		ArrayList<CleanroomBatchCustomer> list = new ArrayList<CleanroomBatchCustomer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchCustomer line = new CleanroomBatchCustomer(rs.getLong(1));
				read(rs, line);
				list.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The first column of the first row as a long; -1 when there is no row or it is null. */
	private long queryLong(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Only the first row is read, so a "select 1" query returns 1 as soon as any row
			// matches, and -1 when none does.
			if (rs.next()) {
				long value = rs.getLong(1);
				return rs.wasNull() ? -1L : value;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1L;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// A null SelectionCriteria or a blank clause from getSQLWhere gives an unfiltered
			// select. Variables are bound only when a clause exists, so doBindVariables never runs
			// against a statement without placeholders.
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by CBC.DELIVERYDATE, CBC.CLEANROOMBATCHCUSTOMER_ID");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchCustomer line = new CleanroomBatchCustomer(rs.getLong(1));
				read(rs, line);
				list.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case, so "deliveryDate" maps to CBC.DELIVERYDATE, and both
		// DELIVERYROUTE and ROUTE map to the route column. Unknown names come back unchanged in
		// their original case. A null property throws NullPointerException.
		switch (property.toUpperCase()) {
			case "CLEANROOMBATCH":
				return "CBC.CLEANROOMBATCH_ID";
			case "DISTRIBUTIONPOINT":
				return "CBC.DISTRIBUTIONPOINT_LINK_ID";
			case "DELIVERYDATE":
				return "CBC.DELIVERYDATE";
			case "DELIVERYROUTE":
			case "ROUTE":
				return "CBC.ROUTE_ID";
			default:
				return property;
		}
	}

	/** The line of the batch for the customer delivered on the date (the order is not kept on the line); null when none. */
	@Override
	public CleanroomBatchCustomer getCleanroomBatchCustomer(long cleanroomBatchID, long customerID, long orderID, Date deliveryDate) throws ServerArchipelException {
		// The date is bound twice: when it is null, "? is null" holds and lines of any date match.
		// When several lines match, the lowest id wins.
		ArrayList<CleanroomBatchCustomer> found = select("where CBC.CLEANROOMBATCH_ID = ? and " + CUSTOMER_OF_LINE + " = ? and (? is null or CBC.DELIVERYDATE = ?) "
				+ "order by CBC.CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchID, customerID, deliveryDate, deliveryDate);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public boolean existsCustomerInBatch(long cleanroomBatchID, long customerID) {
		try {
			// Any line of the batch whose distribution point belongs to the customer yields 1.
			return queryLong("select 1 from CLEANROOMBATCHCUSTOMER CBC where CBC.CLEANROOMBATCH_ID = ? and " + CUSTOMER_OF_LINE + " = ?", cleanroomBatchID,
					customerID) == 1;
		} catch (ServerArchipelException e) {
			// An error is only logged and reads as "customer not in batch".
			ExceptionHandlerServer.handleWithLogOnly(e, "existsCustomerInBatch");
			return false;
		}
	}

	/** One entry per delivery date and route of the batch's lines, with the customer and its route. */
	@Override
	public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
		List<DTOPackingNoteForCleanroomBatch> list = new ArrayList<DTOPackingNoteForCleanroomBatch>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// distinct runs over date, route id, route number and customer, so two distribution
			// points of one customer with the same date and route give one entry. Results are
			// sorted by date, route number and customer. The left join keeps lines without a
			// route, and their route id and number read as 0.
			stmt = Transaction.getConnection().prepareStatement("select distinct CBC.DELIVERYDATE, CBC.ROUTE_ID, R.ROUTENUMBER, " + CUSTOMER_OF_LINE + " CUST "
					+ "from CLEANROOMBATCHCUSTOMER CBC left outer join ROUTE R on R.ROUTE_ID = CBC.ROUTE_ID where CBC.CLEANROOMBATCH_ID = ? "
					+ "order by 1, 3, 4");
			DbUtils.bind(stmt, cleanroomBatchID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOPackingNoteForCleanroomBatch dto = new DTOPackingNoteForCleanroomBatch();
				dto.setCleanroomBatchID(cleanroomBatchID);
				dto.setDeliveryDate(rs.getDate(1));
				dto.setRouteID(rs.getLong(2));
				dto.setRouteNumber(rs.getInt(3));
				dto.setCustomerID(rs.getLong(4));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Fills in the customer's name and the route's number of the entry. */
	@Override
	public DTOPackingNoteForCleanroomBatch fillDataForDateRouteAndCleanroomBatch(long cleanroomBatchID, DTOPackingNoteForCleanroomBatch dto)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Two scalar subqueries against the one-row DUAL table always yield one row. An
			// unknown customer therefore gives a null name, and an unknown route gives route
			// number 0, rather than no row.
			stmt = Transaction.getConnection().prepareStatement("select (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = ?), "
					+ "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = ?) from DUAL");
			DbUtils.bind(stmt, dto.getCustomerID(), dto.getRouteID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				dto.setCustomerName(rs.getString(1));
				dto.setRouteNumber(rs.getInt(2));
			}
			// The batch id is set even when the query returned no row.
			dto.setCleanroomBatchID(cleanroomBatchID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	/** Delivery dates of the lines of the unique item's batch contents, with the route of each. */
	@Override
	public Map<Date, Long> getRouteAndDateForUniqueItem(long uniqueItemId, UniqueItem uniqueItem) throws ServerArchipelException {
		Map<Date, Long> routes = new LinkedHashMap<Date, Long>();
		// The item object's id wins when it is positive; otherwise the separate id argument is
		// used.
		long itemID = uniqueItem != null && uniqueItem.getID() > 0 ? uniqueItem.getID() : uniqueItemId;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select CBC.DELIVERYDATE, CBC.ROUTE_ID from CLEANROOMBATCHCUSTOMER CBC "
					+ "join CLEANROOMBATCHCONTENT CONT on CONT.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID where CONT.UNIQUEITEM_ID = ? "
					+ "and CBC.DELIVERYDATE is not null order by CBC.DELIVERYDATE");
			DbUtils.bind(stmt, itemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// A later row with the same delivery date replaces that date's route but keeps its
				// first position in the LinkedHashMap. A NULL route reads as 0.
				routes.put(rs.getDate(1), Long.valueOf(rs.getLong(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routes;
	}

	@Override
	public List<DistributionPoint> getDistributionPointsForBatch(long cleanroomBatchID) throws ServerArchipelException {
		List<DistributionPoint> points = new ArrayList<DistributionPoint>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Each distinct, non-null distribution point id of the batch is returned once, in
			// ascending order, as an object holding only its id.
			stmt = Transaction.getConnection().prepareStatement("select distinct CBC.DISTRIBUTIONPOINT_LINK_ID from CLEANROOMBATCHCUSTOMER CBC "
					+ "where CBC.CLEANROOMBATCH_ID = ? and CBC.DISTRIBUTIONPOINT_LINK_ID is not null order by 1");
			DbUtils.bind(stmt, cleanroomBatchID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				points.add(new DistributionPoint(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return points;
	}

	/** The line, customer and distribution point of the box (by its internal number, or its printed number). */
	@Override
	public DTOCleanroomBatchContent getBatchInfoForBoxNumber(long internalBoxNumber, int boxNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select CBC.CLEANROOMBATCHCUSTOMER_ID, CBC.DISTRIBUTIONPOINT_LINK_ID, DP.DISTRIBUTIONPOINTNUMBER, "
					+ "DP.DESCRIPTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, CBC.DELIVERYDATE "
					+ "from CLEANROOMBATCHPKBOX BOX join CLEANROOMBATCHCUSTOMER CBC on CBC.CLEANROOMBATCHCUSTOMER_ID = BOX.CLEANROOMBATCHCUSTOMER_ID "
					+ "left outer join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CBC.DISTRIBUTIONPOINT_LINK_ID "
					+ "left outer join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left outer join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
					+ "where (BOX.CLEANROOMBATCHPKBOX_ID = ? or (? <= 0 and BOX.BOXNUMBER = ?)) and nvl(BOX.DELETED, 'N') = 'N' "
					+ "order by BOX.CLEANROOMBATCHPKBOX_ID desc");
			// The internal number is bound twice. A box matches by its internal id, or, when the
			// internal number is 0 or less, by its printed number. For example, (0, 12) matches
			// any undeleted box numbered 12 and takes the one with the highest id. nvl treats a
			// NULL DELETED flag as not deleted.
			DbUtils.bind(stmt, internalBoxNumber, internalBoxNumber, boxNumber);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			DTOCleanroomBatchContent dto = new DTOCleanroomBatchContent();
			// The outer joins keep the line when its distribution point, department or customer is
			// missing, and those numeric fields then read as 0.
			dto.setID(rs.getLong(1));
			dto.setConsPointID(rs.getLong(2));
			dto.setConsPointNo(rs.getLong(3));
			dto.setConsPointName(rs.getString(4));
			dto.setDepartmentID(rs.getLong(5));
			dto.setDepartmentNo(rs.getLong(6));
			dto.setDepartmentName(rs.getString(7));
			dto.setCustomerID(rs.getLong(8));
			dto.setCustomerNumber(rs.getLong(9));
			dto.setCustomerName(rs.getString(10));
			dto.setDeliveryDate(rs.getDate(11));
			return dto;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the exception handler returns, null is returned, just as when no box is found.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The date by which an OR pack of the product must be sterilized: today plus the sterile days
	 * of the expiration code of the product's OR pack settings, for sterile packs only; null when
	 * the product needs no sterilization.
	 */
	@Override
	public Date getSterilizationDateIfRequired(long customerID, long productID) throws ServerArchipelException {
		// queryLong gives -1 when the product has no sterile OR pack setting with positive days,
		// so the check below returns null. Only the first matching row counts.
		long days = queryLong("select EC.DAYSSTERILE from PRODUCTORPACK POP join EXPIRATIONCODE EC on EC.EXPIRATIONCODE_ID = POP.EXPIRATIONCODE_ID "
				+ "where POP.PRODUCT_ID = ? and POP.STERILE = 'Y' and EC.DAYSSTERILE > 0", productID);
		if (days <= 0) {
			return null;
		}
		// For example, 7 days adds 7 × 86,400,000 = 604,800,000 ms to the current time, so the
		// date carries the current time of day. The long literals keep the multiplication out of
		// int overflow.
		return new Date(System.currentTimeMillis() + days * 24L * 3600L * 1000L);
	}

	/**
	 * The line of the batch for the distribution point whose counted contents hold the product with
	 * its finishing method and size in the container (callers pass batch, distribution point,
	 * product, finishing method, size and container); null when none.
	 */
	@Override
	public CleanroomBatchCustomer getCleanroombatchCustomerForPoolItem(long cleanroomBatchID, long distributionPointID, long productID,
			long finishingMethodID, long sizeDefinitionID, String container) throws ServerArchipelException {
		// A null container matches any container. Among matching lines, the earliest delivery date
		// comes first, then the lowest id.
		ArrayList<CleanroomBatchCustomer> found = select("where CBC.CLEANROOMBATCH_ID = ? and CBC.DISTRIBUTIONPOINT_LINK_ID = ? and exists (select 1 "
				+ "from CLEANROOMBATCHCOUNTCONTENT CC where CC.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID and CC.PRODUCT_LINK_ID = ? "
				+ "and CC.FINISHINGMETHOD_ID = ? and CC.SIZEDEFINITION_LINK_ID = ? and (? is null or CC.CUSTOMERCONTAINER = ?)) "
				+ "order by CBC.DELIVERYDATE, CBC.CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchID, distributionPointID, productID, finishingMethodID,
				sizeDefinitionID, container, container);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public long getCleanroomBatchCustomerIdForCBContent(long cleanroombatchContentId) throws ServerArchipelException {
		// Returns -1 when the content row does not exist or its line column is NULL.
		return queryLong("select CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?", cleanroombatchContentId);
	}

	@Override
	public long getCleanroomBatchCustomerIdForCBCountContent(long cleanroombatchCountContentId) throws ServerArchipelException {
		return queryLong("select CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?", cleanroombatchCountContentId);
	}

	@Override
	public boolean existCleanRoomBatchContentLinkedToCleanroombatchCustomer(long cleanroombatchCustomerID) throws ServerArchipelException {
		// True as soon as at least one content row points at the line.
		return queryLong("select 1 from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroombatchCustomerID) == 1;
	}

	@Override
	public boolean existCleanRoomBatchCountContentLinkedToCleanroombatchCustomer(long cleanroombatchCustomerID) throws ServerArchipelException {
		// Same check as above, run against the counted contents instead of the unique-item
		// contents.
		return queryLong("select 1 from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroombatchCustomerID) == 1;
	}
}
