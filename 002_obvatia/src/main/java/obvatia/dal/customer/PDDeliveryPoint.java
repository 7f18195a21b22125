package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPointDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the delivery points of a customer (table DELIVERYPOINT, children of the
 * customer): where the driver delivers, with its delivery address, break times, GPS position and
 * opening hours per day (DELIVERYPOINTOPENINGHOUR). Distribution points, route stops, stops and
 * wearer employments point at a delivery point. A customer of a main customer (CUSTOMER.OTHERCUSTOMER_ID)
 * may use the delivery points of its main customer.
 */
@Repository
public class PDDeliveryPoint extends PDPOChild<DeliveryPoint> implements IPDDeliveryPoint {

	/**
	 * This order is the read order of fill(). values() gives the same columns without the id.
	 */
	private static final String COLUMNS = "dlp.DELIVERYPOINT_ID, dlp.CUSTOMER_ID, dlp.CODE, dlp.DESCRIPTION, dlp.DELIVERYADDRESS_ID, dlp.BREAKSTARTTIME, "
			+ "dlp.BREAKENDTIME, dlp.SIGNATUREBARCODE, dlp.SORTADDRESS, dlp.ACTIVE, dlp.GPSLATITUDE, dlp.GPSLONGITUDE, dlp.SYSTEMUSER_ID, dlp.TIMESTAMP";

	/**
	 * "where 0=0" lets every filter that follows start with "and".
	 */
	private static final String SELECT = "select " + COLUMNS + " from DELIVERYPOINT dlp where 0=0 ";

	private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;

	private IPDAddress pdAddress;

	public PDDeliveryPoint() {
		// CREATE takes the id first and STORE takes it last. values() gives the 13 values in
		// between for both.
		super("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION, DELIVERYADDRESS_ID, BREAKSTARTTIME, BREAKENDTIME, "
				+ "SIGNATUREBARCODE, SORTADDRESS, ACTIVE, GPSLATITUDE, GPSLONGITUDE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")",
				"update DELIVERYPOINT set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, DELIVERYADDRESS_ID = ?, BREAKSTARTTIME = ?, BREAKENDTIME = ?, "
				+ "SIGNATUREBARCODE = ?, SORTADDRESS = ?, ACTIVE = ?, GPSLATITUDE = ?, GPSLONGITUDE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where DELIVERYPOINT_ID = ?",
				"delete from DELIVERYPOINT where DELIVERYPOINT_ID = ?");
		TABLENAME = "DELIVERYPOINT";
		TABLENAME_ID = "DELIVERYPOINT_ID";
		LOAD = SELECT + "and dlp.DELIVERYPOINT_ID = ?";
		REMOVE_ALL = "delete from DELIVERYPOINT where CUSTOMER_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Both property names and column names are accepted, ignoring case.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("DELIVERYPOINT_ID")) {
			return "dlp.DELIVERYPOINT_ID";
		}
		if (property.equalsIgnoreCase("customer") || property.equalsIgnoreCase("CUSTOMER_ID")) {
			return "dlp.CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "dlp.CODE";
		}
		if (property.equalsIgnoreCase("description")) {
			return "dlp.DESCRIPTION";
		}
		if (property.equalsIgnoreCase("active")) {
			return "dlp.ACTIVE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDDeliveryPoint");
	}

	@Override
	protected long getParentID(PersistentObject po) {
		DeliveryPoint dp = (DeliveryPoint) po;
		return dp.getCustomer() != null ? dp.getCustomer().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Delivery point " + ((DeliveryPoint) po).getCode();
	}

	private static Long id(PersistentObject po) {
		// Ids of 0 or less are bound as SQL null.
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static Object[] values(DeliveryPoint dp, long customerID, long sysUserID) {
		// A customer id of 0 or less is bound as null. Active is written as 'Y' or 'N', and the
		// timestamp is always now.
		return new Object[] { customerID > 0 ? Long.valueOf(customerID) : null, dp.getCode(), dp.getDescription(), id(dp.getDeliveryAddress()),
				time(dp.getBreakStartTime()), time(dp.getBreakEndTime()), dp.getSignatureBarcode(), dp.getSortAddress(), dp.isActive() ? "Y" : "N",
				dp.getGpsLatitude(), dp.getGpsLongitude(), sysUserID, new Timestamp(System.currentTimeMillis()) };
	}

	/** The break times are kept as date-times (Oracle DATE) of the day 1-1-1970. */
	private static Timestamp time(java.sql.Time t) {
		return t == null ? null : new Timestamp(t.getTime());
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, DeliveryPoint dp, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINT");
		Object[] v = values(dp, parentID, sysUserID);
		// The id is prepended to match the order of CREATE.
		Object[] all = new Object[v.length + 1];
		all[0] = id;
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		// The id is set before the opening hours are stored, because they are stored under
		// dp.getID().
		dp.setID(id);
		storeOpeningHours(dp);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, DeliveryPoint dp, long sysUserID) throws Exception {
		Object[] v = values(dp, parentID, sysUserID);
		Object[] all = new Object[v.length + 1];
		// The id is appended for the where clause of STORE.
		System.arraycopy(v, 0, all, 0, v.length);
		all[v.length] = dp.getID();
		DbUtils.bind(stmt, all);
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// Opening hours are stored only after the point's update found its row.
		storeOpeningHours(dp);
	}

	/** The opening hours go with the point: each carries its point before they are stored by their flags. */
	private void storeOpeningHours(DeliveryPoint dp) throws ServerArchipelException {
		// A null or empty list leaves the stored opening hours untouched; it does not remove them.
		if (dp.getOpeningHours() != null && !dp.getOpeningHours().isEmpty()) {
			for (obvatia.bl.customer.DeliveryPointOpeningHour oh : dp.getOpeningHours()) {
				// Each hour gets this point before storeAll, so new hours refer to it.
				oh.setDeliveryPoint(dp);
			}
			pdDeliveryPointOpeningHour.storeAll(dp.getID(), dp.getOpeningHours());
		}
	}

	@Override
	protected void actionsBeforeRemove(long parentID, DeliveryPoint dp) throws ServerArchipelException {
		// The opening hours are removed before the point row itself.
		pdDeliveryPointOpeningHour.removeAll(dp.getID(), false);
	}

	private static void fill(ResultSet rs, DeliveryPoint dp) throws SQLException {
		int i = 1;
		dp.setID(rs.getLong(i++));
		long customerID = rs.getLong(i++);
		// wasNull separates SQL null from id 0; only null gives no customer.
		dp.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		dp.setCode(rs.getString(i++));
		dp.setDescription(rs.getString(i++));
		long addressID = rs.getLong(i++);
		dp.setDeliveryAddress(rs.wasNull() ? null : new Address(addressID));
		dp.setBreakStartTime(rs.getTime(i++));
		dp.setBreakEndTime(rs.getTime(i++));
		dp.setSignatureBarcode(rs.getString(i++));
		dp.setSortAddress(rs.getString(i++));
		// Anything but 'N', including null, reads as active.
		dp.setActive(!"N".equals(rs.getString(i++)));
		dp.setGpsLatitude(rs.getString(i++));
		dp.setGpsLongitude(rs.getString(i++));
		dp.setSystemUserID(rs.getLong(i++));
		dp.setTimestamp(rs.getTimestamp(i++));
		dp.setDbFlag('U');
	}

	private ArrayList<DeliveryPoint> query(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryPoint> al = new ArrayList<DeliveryPoint>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryPoint dp = new DeliveryPoint();
				fill(rs, dp);
				al.add(dp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private ArrayList<Long> ids(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> al = new ArrayList<Long>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private int update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Returns the number of changed rows, or 0 when the handler returns after an error.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static DeliveryPoint first(ArrayList<DeliveryPoint> al) {
		return al.isEmpty() ? null : al.get(0);
	}

	/** Loads the point with its opening hours. */
	@Override
	public void load(DeliveryPoint dp) throws ServerArchipelException {
		load(dp, true);
	}

	@Override
	public void load(DeliveryPoint dp, boolean logNoDataFound) throws ServerArchipelException {
		// LOAD has the single parameter of the point id.
		DeliveryPoint row = first(query(LOAD, dp.getID()));
		if (row == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		// The values are copied into the caller's object, so references to it stay valid and its
		// id is kept.
		copy(row, dp);
		dp.setOpeningHours(pdDeliveryPointOpeningHour.loadAll(dp.getID()));
	}

	private static void copy(DeliveryPoint from, DeliveryPoint to) {
		to.setCustomer(from.getCustomer());
		to.setCode(from.getCode());
		to.setDescription(from.getDescription());
		to.setDeliveryAddress(from.getDeliveryAddress());
		to.setBreakStartTime(from.getBreakStartTime());
		to.setBreakEndTime(from.getBreakEndTime());
		to.setSignatureBarcode(from.getSignatureBarcode());
		to.setSortAddress(from.getSortAddress());
		to.setActive(from.isActive());
		to.setGpsLatitude(from.getGpsLatitude());
		to.setGpsLongitude(from.getGpsLongitude());
		to.setSystemUserID(from.getSystemUserID());
		to.setTimestamp(from.getTimestamp());
		to.setDbFlag('U');
	}

	/** The delivery points of the customer, by code, with their opening hours. */
	@Override
	public ArrayList<DeliveryPoint> loadAll(long customerID) throws ServerArchipelException {
		ArrayList<DeliveryPoint> al = query(SELECT + "and dlp.CUSTOMER_ID = ? order by dlp.CODE", customerID);
		for (DeliveryPoint dp : al) {
			dp.setOpeningHours(pdDeliveryPointOpeningHour.loadAll(dp.getID()));
		}
		return al;
	}

	@Override
	public ArrayList<DeliveryPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryPoint> al = new ArrayList<DeliveryPoint>();
		try {
			// SELECT already ends in "where 0=0", so the criteria are appended with "and".
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : "and " + where) + " order by dlp.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryPoint dp = new DeliveryPoint();
				fill(rs, dp);
				al.add(dp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Active points of the customer whose code or description contains the name (all with an empty name). */
	@Override
	public ArrayList getInfoCollection(long customerId, String name) throws ServerArchipelException {
		// The name is upper-cased and wrapped in %, so a null name matches every point. Example:
		// "ab" becomes "%AB%" and matches the code "LAB1".
		String like = "%" + (name == null ? "" : name.toUpperCase()) + "%";
		return query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N' and (upper(dlp.CODE) like ? or upper(dlp.DESCRIPTION) like ?) "
				+ "order by dlp.CODE", customerId, like, like);
	}

	/**
	 * As getInfoCollection(customerId, name); unless isNotForMainCust, also the points of the main
	 * customer of the customer.
	 */
	@Override
	public ArrayList<DeliveryPoint> getInfoCollection(long customerId, String name, boolean isNotForMainCust) throws ServerArchipelException {
		ArrayList<DeliveryPoint> al = getInfoCollection(customerId, name);
		if (!isNotForMainCust) {
			String like = "%" + (name == null ? "" : name.toUpperCase()) + "%";
			// These are the main customer's points. "<> ?" keeps a customer that is its own main
			// customer from listing its points twice. They follow the customer's own points, and
			// each part is sorted by code on its own.
			al.addAll(query(SELECT + "and dlp.CUSTOMER_ID = (select c.OTHERCUSTOMER_ID from CUSTOMER c where c.CUSTOMER_ID = ?) and dlp.CUSTOMER_ID <> ? "
					+ "and dlp.ACTIVE <> 'N' and (upper(dlp.CODE) like ? or upper(dlp.DESCRIPTION) like ?) order by dlp.CODE", customerId, customerId, like, like));
		}
		return al;
	}

	/** Loads the point and, when it belongs to another (main) customer, that customer's number and name. */
	@Override
	public void loadMainCustomerInfo(DeliveryPoint deliveryPoint) throws ServerArchipelException {
		load(deliveryPoint);
		// Number and name are loaded only for a point with a customer. Without a CUSTOMER row they
		// stay as they are.
		if (deliveryPoint.getCustomer() != null) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = Transaction.getConnection().prepareStatement("select CUSTOMERNUMBER, NAME from CUSTOMER where CUSTOMER_ID = ?");
				DbUtils.bind(stmt, deliveryPoint.getCustomer().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					deliveryPoint.getCustomer().setNumber(rs.getLong(1));
					deliveryPoint.getCustomer().setName(rs.getString(2));
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
	}

	/** The points of the main customer of the customer that match the criteria. */
	@Override
	public ArrayList<DeliveryPoint> getCollectionForMainCustomerDeliveryPoints(long customerId, SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryPoint> al = new ArrayList<DeliveryPoint>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + "and dlp.CUSTOMER_ID = (select c.OTHERCUSTOMER_ID from CUSTOMER c where c.CUSTOMER_ID = ?) "
					+ (where == null ? "" : "and " + where) + " order by dlp.CODE");
			// Parameter 1 is the customer, so the criteria are bound from index 2 on.
			stmt.setLong(1, customerId);
			if (where != null) {
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryPoint dp = new DeliveryPoint();
				fill(rs, dp);
				al.add(dp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Active points of the customer for container stickers printed in advance: only the ordering
	 * person's point (orderByPeronOrgDpId, when given), only points the person is the contact of
	 * (orderByPersonId, when given), only points with a stop of the route (routeId, when given) and,
	 * for a stop schedule container (stopScheduleContainerId, when given), the points of its stop
	 * schedule's route stops. containTemplate keeps the inactive points too (a template run prints
	 * every point).
	 */
	@Override
	public ArrayList getDeliveryPointsForContainerStickerInAdvance(long customerId, long orderByPersonId, long orderByPeronOrgDpId,
			long stopScheduleContainerId, long routeId, boolean containTemplate) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder(SELECT + "and dlp.CUSTOMER_ID = ? ");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		// A template run keeps the inactive points too.
		if (!containTemplate) {
			sql.append("and dlp.ACTIVE <> 'N' ");
		}
		if (orderByPeronOrgDpId > 0) {
			sql.append("and dlp.DELIVERYPOINT_ID = ? ");
			params.add(orderByPeronOrgDpId);
		}
		if (orderByPersonId > 0) {
			sql.append("and dlp.CONTACTPERSON_ID = ? ");
			params.add(orderByPersonId);
		}
		if (routeId > 0) {
			sql.append("and exists (select 1 from ROUTESTOP rs where rs.DELIVERYPOINT_ID = dlp.DELIVERYPOINT_ID and rs.ROUTE_ID = ?) ");
			params.add(routeId);
		}
		if (stopScheduleContainerId > 0) {
			sql.append("and exists (select 1 from STOP s where s.DELIVERYPOINT_ID = dlp.DELIVERYPOINT_ID and s.STOP_ID = ?) ");
			params.add(stopScheduleContainerId);
		}
		sql.append("order by dlp.CODE");
		// The parameters were added in the same order as their placeholders.
		return query(sql.toString(), params.toArray());
	}

	/**
	 * The customer's active points with their opening hours, for the overview of a week: a point is
	 * in it when it has a route stop on the customer's delivery days of that week (its opening hours
	 * are shown per day); weeks without route stops show every active point.
	 */
	@Override
	public ArrayList getDeliveryPointOverview(long customerId, int weekNr) throws ServerArchipelException {
		ArrayList<DeliveryPoint> al = existsDeliveryPointOverview(customerId, weekNr)
				? query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N' and exists (select 1 from ROUTESTOP rs where rs.DELIVERYPOINT_ID = "
						+ "dlp.DELIVERYPOINT_ID and rs.CUSTOMER_ID = dlp.CUSTOMER_ID) order by dlp.CODE", customerId)
				: query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N' order by dlp.CODE", customerId);
		for (DeliveryPoint dp : al) {
			dp.setOpeningHours(pdDeliveryPointOpeningHour.loadAll(dp.getID()));
		}
		return al;
	}

	/** True when route stops of the customer name one of its delivery points (weekNr 1..53 only). */
	@Override
	public boolean existsDeliveryPointOverview(long customerId, int weekNr) throws ServerArchipelException {
		// Outside 1 to 53 the answer is false, and the overview then shows every active point.
		if (weekNr < 1 || weekNr > 53) {
			return false;
		}
		return !ids("select rs.DELIVERYPOINT_ID from ROUTESTOP rs, DELIVERYPOINT dlp where rs.DELIVERYPOINT_ID = dlp.DELIVERYPOINT_ID "
				+ "and dlp.CUSTOMER_ID = ? and rs.CUSTOMER_ID = ?", customerId, customerId).isEmpty();
	}

	/** Id of the customer's point with the code (the client's delivery point code), -1 when there is none. */
	@Override
	public long existsDeliveryPoint(long customerId, String code) throws ServerArchipelException {
		ArrayList<Long> al = ids("select DELIVERYPOINT_ID from DELIVERYPOINT where CUSTOMER_ID = ? and CODE = ?", customerId, code);
		// If several points share the code, the first id found is returned.
		return al.isEmpty() ? -1L : al.get(0).longValue();
	}

	/**
	 * The customer's (first active) delivery point with its address and its opening hours, whose
	 * first slot per day the route planning export writes; null when it has none.
	 */
	@Override
	public DeliveryPoint getDeliveryPointForRoutePlanningInfoExport(long customerId) throws ServerArchipelException {
		// Ordering by code and then id makes the first point fixed when codes are equal.
		DeliveryPoint dp = first(query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N' order by dlp.CODE, dlp.DELIVERYPOINT_ID", customerId));
		if (dp != null && dp.getDeliveryAddress() != null) {
			pdAddress.loadInfo(dp.getDeliveryAddress());
		}
		if (dp != null) {
			dp.setOpeningHours(pdDeliveryPointOpeningHour.loadAll(dp.getID()));
		}
		return dp;
	}

	/** The customer's first active delivery point (by code); NO_DATA_FOUND when it has none. */
	@Override
	public DeliveryPoint getFirstDEliveryPoint(long customerId) throws ServerArchipelException {
		DeliveryPoint dp = first(query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N' order by dlp.CODE, dlp.DELIVERYPOINT_ID", customerId));
		if (dp == null) {
			// If the handler returns, null is returned.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		}
		return dp;
	}

	/**
	 * The points of the main customer that carry the code of the delivery point (or the given code
	 * when the point is not given).
	 */
	@Override
	public ArrayList getMainCustDelPointForDelPoint(long deliveryPointId, String deliveryPointCode) throws ServerArchipelException {
		// coalesce takes the code of the point when it exists, and otherwise the given code. The
		// point id is bound twice, once per subquery.
		return query(SELECT + "and dlp.CUSTOMER_ID = (select c.OTHERCUSTOMER_ID from CUSTOMER c, DELIVERYPOINT d where d.DELIVERYPOINT_ID = ? "
				+ "and c.CUSTOMER_ID = d.CUSTOMER_ID) and dlp.CODE = coalesce((select d2.CODE from DELIVERYPOINT d2 where d2.DELIVERYPOINT_ID = ?), ?) "
				+ "order by dlp.CODE", deliveryPointId, deliveryPointId, deliveryPointCode);
	}

	/**
	 * The customer's active points the web customer may order for: the points of the departments of
	 * the web user customer when it is limited to departments, else every active point.
	 */
	@Override
	public ArrayList getDeliveryPointForWebCustomer(long customerId, long webCustomerId) throws ServerArchipelException {
		// A web user customer without departments sees every active point. One with departments
		// sees only points of their distribution points.
		return query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N' and (not exists (select 1 from WEBUSERDEPARTMENT wud "
				+ "where wud.WEBUSERCUSTOMER_ID = ?) or exists (select 1 from WEBUSERDEPARTMENT wud, DISTRIBUTIONPOINT dp where "
				+ "wud.WEBUSERCUSTOMER_ID = ? and dp.DEPARTMENT_ID = wud.DEPARTMENT_ID and dp.DELIVERYPOINT_ID = dlp.DELIVERYPOINT_ID)) "
				+ "order by dlp.CODE", customerId, webCustomerId, webCustomerId);
	}

	/** The delivery point of the distribution point; null when it has none. */
	@Override
	public DeliveryPoint getDeliveryPointForDistribPoint(long distribPointId) throws ServerArchipelException {
		return first(query(SELECT + "and dlp.DELIVERYPOINT_ID = (select dp.DELIVERYPOINT_ID from DISTRIBUTIONPOINT dp where dp.DISTRIBUTIONPOINT_ID = ?)",
				distribPointId));
	}

	/** Points whose contact person was replaced get the replacing person. */
	@Override
	public void updateDeliveryPointForReplacedPerson(long replacingPersonId, long replacedPersonId) throws ServerArchipelException {
		update("update DELIVERYPOINT set CONTACTPERSON_ID = ?, TIMESTAMP = ? where CONTACTPERSON_ID = ?", replacingPersonId,
				new Timestamp(System.currentTimeMillis()), replacedPersonId);
	}

	/**
	 * Stores the GPS position a driver sent (string value 1 latitude, 2 longitude) on the delivery
	 * point, or, without a point (-1), on the visit address of the customer.
	 */
	@Override
	public void updateGPSCoordinates(long deliveryPointId, long customerId, RouteTransaction stopTransaction) throws ServerArchipelException {
		String latitude = stopTransaction.getStringValue1();
		String longitude = stopTransaction.getStringValue2();
		// A point id of 0 or less falls back to the customer. With neither id above 0, nothing is
		// stored.
		if (deliveryPointId > 0) {
			update("update DELIVERYPOINT set GPSLATITUDE = ?, GPSLONGITUDE = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ?", latitude, longitude,
					new Timestamp(System.currentTimeMillis()), deliveryPointId);
		} else if (customerId > 0) {
			update("update ADDRESS set LATITUDE = ?, LONGITUDE = ? where ADDRESS_ID = (select c.VISITADDRESS_ID from CUSTOMER c where c.CUSTOMER_ID = ?)",
					latitude, longitude, customerId);
		}
	}

	/** The delivery points of the customers, for the route assistant. */
	@Override
	public List<DeliveryPointDTO> getAllDeliveryPointsForRA(List<Long> ids) throws ServerArchipelException {
		List<DeliveryPointDTO> result = new ArrayList<DeliveryPointDTO>();
		// An empty list returns at once, since "in ()" is not valid SQL.
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			// There is one placeholder per id. Example: 3 ids give "?, ?, ?".
			in.append(i == 0 ? "?" : ", ?");
		}
		for (DeliveryPoint dp : query(SELECT + "and dlp.CUSTOMER_ID in (" + in + ") order by dlp.CUSTOMER_ID, dlp.CODE", ids.toArray())) {
			DeliveryPointDTO dto = new DeliveryPointDTO();
			dto.setID(dp.getID());
			dto.setCustomerID(dp.getCustomer() != null ? dp.getCustomer().getID() : 0);
			dto.setCode(dp.getCode());
			dto.setDescription(dp.getDescription());
			dto.setSignatureBarcode(dp.getSignatureBarcode());
			dto.setActiveYn(dp.isActive());
			result.add(dto);
		}
		return result;
	}

	/** The customer's delivery points no longer get the container usage report by e-mail. */
	@Override
	public void inactivateAllContainerUsageReportsByEmail(long customerId) throws ServerArchipelException {
		// Only rows that are still 'Y' are changed and get a new timestamp.
		update("update DELIVERYPOINT set CNTUSAGEREPORTTOEMAIL = 'N', TIMESTAMP = ? where CUSTOMER_ID = ? and CNTUSAGEREPORTTOEMAIL = 'Y'",
				new Timestamp(System.currentTimeMillis()), customerId);
	}

	/** The point with its delivery address loaded; null when the point does not exist. */
	@Override
	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointId) throws ServerArchipelException {
		DeliveryPoint dp = first(query(LOAD, deliveryPointId));
		if (dp != null && dp.getDeliveryAddress() != null) {
			pdAddress.loadInfo(dp.getDeliveryAddress());
		}
		return dp;
	}

	/** The customer's only active delivery point; null when it has none or more than one. */
	@Override
	public DeliveryPoint getOnlyUniqueDeliveryPoint(long customerId) throws ServerArchipelException {
		ArrayList<DeliveryPoint> al = query(SELECT + "and dlp.CUSTOMER_ID = ? and dlp.ACTIVE <> 'N'", customerId);
		// None, or more than one, active point gives null.
		return al.size() == 1 ? al.get(0) : null;
	}

	/** The delivery address of the point with its coordinates; null when the point has no address. */
	@Override
	public Address getDeliveryPointAddressCoordinates(long deliveryPointId) throws ServerArchipelException {
		DeliveryPoint dp = getDeliveryPointWithDeliveryAddressDetails(deliveryPointId);
		return dp == null ? null : dp.getDeliveryAddress();
	}

	/**
	 * True when the delivery point serves a distribution point of the customer within the department
	 * numbers and distribution point numbers (the packing note generator's selection).
	 */
	@Override
	public boolean existsDeliveryPointForDistributionPoints(long deliveryPointId, long customerId, long minDepartmentNo, long maxDepartmentNo,
			long minDistributionPointNo, long maxDistributionPointNo) throws ServerArchipelException {
		return !ids("select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DEPARTMENT_ID = d.DEPARTMENT_ID "
				+ "and dp.DELIVERYPOINT_ID = ? and d.CUSTOMER_ID = ? and d.DEPARTMENTNUMBER between ? and ? "
				+ "and dp.DISTRIBUTIONPOINTNUMBER between ? and ?", deliveryPointId, customerId, minDepartmentNo, maxDepartmentNo,
				minDistributionPointNo, maxDistributionPointNo).isEmpty();
	}

	@Override
	public void updateLockerFeedScanDeliveryPoint(long deliveryPointId, boolean isLockerScan) throws ServerArchipelException {
		update("update DELIVERYPOINT set LOCKERFEEDSCAN = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ?", isLockerScan ? "Y" : "N",
				new Timestamp(System.currentTimeMillis()), deliveryPointId);
	}

	/**
	 * Ids of the customer's delivery points of the stops from stopId to stopId2 (by stop number) of
	 * the order's route control (orderId, when given) on the delivery day (deliveryDayId, when given).
	 */
	@Override
	public List<Long> getDeliveryPointsInRange(long customerId, long stopId, long stopId2, long orderId, long deliveryDayId) throws ServerArchipelException {
		// Each "? <= 0 or" makes its filter optional, so orderId and deliveryDayId are each bound
		// twice. The stop number range is inclusive; if stopId2 has the lower number, nothing
		// matches.
		return ids("select distinct s.DELIVERYPOINT_ID from STOP s, STOP s1, STOP s2 where s.CUSTOMER_LINK_ID = ? and s.DELIVERYPOINT_ID is not null "
				+ "and s1.STOP_ID = ? and s2.STOP_ID = ? and s.ROUTECONTROL_ID = s1.ROUTECONTROL_ID "
				+ "and s.STOPNUMBER between s1.STOPNUMBER and s2.STOPNUMBER and (? <= 0 or s.ROUTECONTROL_ID = ?) "
				+ "and (? <= 0 or exists (select 1 from ROUTESTOP rs, ROUTE r where rs.ROUTESTOP_ID = s.ROUTESTOP_ID and r.ROUTE_ID = rs.ROUTE_ID "
				+ "and r.DRIVINGDAY_ID = ?)) order by s.DELIVERYPOINT_ID", customerId, stopId, stopId2, orderId, orderId, deliveryDayId, deliveryDayId);
	}

	/** The delivery point of the wearer employment; null when it has none. */
	@Override
	public DeliveryPoint getDeliveryPointForWearerEmployment(long wearerEmploymentId) throws ServerArchipelException {
		return first(query(SELECT + "and dlp.DELIVERYPOINT_ID = (select we.DELIVERYPOINT_ID from WEAREREMPLOYMENT we where we.WEAREREMPLOYMENT_ID = ?)",
				wearerEmploymentId));
	}
}
