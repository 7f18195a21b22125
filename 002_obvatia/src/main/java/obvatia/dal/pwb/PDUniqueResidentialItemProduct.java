/*
 * Maps the product assignment of a unique residential item (product, size, finishing method,
 * colour, washing process, processing business unit) to and from the UNIQUERESIDENTIALITEMPRODUCT
 * row keyed by the item's ID. The constructor builds the CRUD statements from COLUMNS, and create,
 * store and loadInfo share bindValues and read, so all of them depend on that one column order.
 * The list queries join the item table to add its primary ID, client and business unit, or
 * aggregate rows through queryRows. References are held as objects that carry only their ID, and
 * an absent reference is stored as SQL NULL and read back as null.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UNIQUERESIDENTIALITEMPRODUCT, the product, size and finishing method
 * assigned to a unique residential item (same ID as the item). The item's own columns are kept by
 * the unique residential item delegate; a plain item has no row here.
 */
@Repository
public class PDUniqueResidentialItemProduct extends PersistenceDelegate<UniqueResidentialItemProduct> implements
		IPDUniqueResidentialItemProduct {

	/** Columns after UNIQUERESIDENTIALITEM_ID, in bind and read order. */
	private static final String COLUMNS = "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, "
			+ "ASSIGNDATE, INTERNALPROCESSINGBU_ID, NUMBEROFIMAGES, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueResidentialItemProduct() {
		// Eleven placeholders: the item ID followed by the ten COLUMNS.
		CREATE = "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, " + COLUMNS + ") values (" + getParams(11) + ")";
		LOAD = "select UNIQUERESIDENTIALITEM_ID, " + COLUMNS + " from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ?";
		// The replace turns the list into "PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, ..." and the
		// last column gets " = ?" appended, so the item ID is the eleventh parameter.
		STORE = "update UNIQUERESIDENTIALITEMPRODUCT set " + COLUMNS.replace(",", " = ?,") + " = ? where UNIQUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEM_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItemProduct urip, long sysUserID) throws Exception {
		stmt.setLong(1, urip.getID());
		// The ID takes parameter 1, so the values start at 2 and end at 11.
		bindValues(stmt, urip, sysUserID, 2);
		stmt.executeUpdate();
		return urip.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItemProduct urip, long sysUserID) throws Exception {
		// bindValues fills parameters 1 to 10 and returns 11, the index of the WHERE ID.
		int col = bindValues(stmt, urip, sysUserID, 1);
		stmt.setLong(col, urip.getID());
		// No updated row means the item has no product row; the NO_DATA_FOUND code raised here is
		// the same one loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the ten COLUMNS values starting at col and returns the next free index, for example 2
	 * gives 12. The fresh timestamp is also set on urip, so after a create or store the object
	 * holds the value that was written.
	 */
	private int bindValues(PreparedStatement stmt, UniqueResidentialItemProduct urip, long sysUserID, int col) throws SQLException {
		setId(stmt, col++, urip.getProduct() != null ? urip.getProduct().getID() : 0);
		setId(stmt, col++, urip.getSizeDefinition() != null ? urip.getSizeDefinition().getID() : 0);
		setId(stmt, col++, urip.getFinishingMethod() != null ? urip.getFinishingMethod().getID() : 0);
		setId(stmt, col++, urip.getSpecificColor() != null ? urip.getSpecificColor().getID() : 0);
		setId(stmt, col++, urip.getSpecificWashingProcess() != null ? urip.getSpecificWashingProcess().getID() : 0);
		stmt.setDate(col++, urip.getAssignDate());
		setId(stmt, col++, urip.getInternalProcessingBusinessUnit() != null ? urip.getInternalProcessingBusinessUnit().getID() : 0);
		stmt.setInt(col++, urip.getNumberOfImages());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		urip.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	/**
	 * A missing reference is mapped to 0 by the callers, and any ID of 0 or below is written as
	 * NULL rather than as a number.
	 */
	private static void setId(PreparedStatement stmt, int col, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(col, id);
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	private static long id(ResultSet rs, int col) throws SQLException {
		long id = rs.getLong(col);
		// A NULL column comes back as 0, the same "no reference" value that setId writes as NULL.
		return rs.wasNull() ? 0 : id;
	}

	/** Loads the product row only; an item without one raises NoDataFoundException. */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItemProduct urip) throws Exception {
		stmt.setLong(1, urip.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Only the first row is read, since the query selects by the key.
			read(rs, urip);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, UniqueResidentialItemProduct urip) throws SQLException {
		// Column 1 is the item ID, which the caller already holds, so reading starts at 2 and
		// follows COLUMNS. Both LOAD and the queryItems select must keep columns 2 to 11 in that
		// order.
		int col = 2;
		long id = id(rs, col++);
		urip.setProduct(id > 0 ? new Product(id) : null);
		id = id(rs, col++);
		urip.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = id(rs, col++);
		urip.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		id = id(rs, col++);
		urip.setSpecificColor(id > 0 ? new Color(id) : null);
		id = id(rs, col++);
		urip.setSpecificWashingProcess(id > 0 ? new WashingProcess(id) : null);
		urip.setAssignDate(rs.getDate(col++));
		id = id(rs, col++);
		urip.setInternalProcessingBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		urip.setNumberOfImages(rs.getInt(col++));
		// Read with getLong, so a NULL user becomes 0.
		urip.setSystemUserID(rs.getLong(col++));
		urip.setTimestamp(rs.getTimestamp(col++));
	}

	/** All rows of the query as arrays of their column values. */
	private ArrayList<Object[]> queryRows(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// Each row array has one entry per selected column, in select order.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed whether the query succeeds or fails.
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private static long longOf(Object value) {
		// Numeric columns arrive as a Number subtype chosen by the driver, so the value is
		// narrowed through Number; NULL gives 0.
		return value == null ? 0 : ((Number) value).longValue();
	}

	/** Item products selected by the condition after the FROM clause (alias URIP, URI for the item). */
	private ArrayList<UniqueResidentialItemProduct> queryItems(String where, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueResidentialItemProduct> list = new ArrayList<UniqueResidentialItemProduct>();
		try {
			// The replace prefixes each of the COLUMNS with "URIP.", which puts them at 2 to 11;
			// PRIMARYID, CLIENT_ID and BUSINESSUNIT_ID follow at 12, 13 and 14. The where text is
			// appended as it stands, so callers may also add joins and an ORDER BY.
			stmt = Transaction.getConnection().prepareStatement("select URIP.UNIQUERESIDENTIALITEM_ID, URIP." + COLUMNS.replace(", ", ", URIP.")
					+ ", URI.PRIMARYID, URI.CLIENT_ID, URI.BUSINESSUNIT_ID from UNIQUERESIDENTIALITEMPRODUCT URIP "
					+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID " + where);
			// The params are bound in order to the placeholders in where.
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(rs.getLong(1));
				read(rs, urip);
				urip.setPrimaryid(rs.getString(12));
				long clientID = id(rs, 13);
				urip.setClient(clientID > 0 ? new Client(clientID) : null);
				long buID = id(rs, 14);
				urip.setBusinessunit(buID > 0 ? new BusinessUnit(buID) : null);
				list.add(urip);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that give a blank condition, every product row is
		// returned, ordered by primary ID.
		String where = sc == null ? null : getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			return queryItems("order by URI.PRIMARYID");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// First pass: only the IDs matching the criteria are collected, with the criteria's
			// bind variables.
			stmt = Transaction.getConnection().prepareStatement("select URIP.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEMPRODUCT URIP "
					+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID where " + where);
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList list = new ArrayList();
		// Second pass: one queryItems call per ID, so the list follows the order of the first
		// query, which has no ORDER BY.
		for (Long id : ids) {
			list.addAll(queryItems("where URIP.UNIQUERESIDENTIALITEM_ID = ?", id));
		}
		return list;
	}

	/** Conditions name the columns (URIP for the product row, URI for the item). */
	@Override
	public String getDBColumnByProperty(String property) {
		return property;
	}

	/**
	 * Quantities of the active items of the customer's clients at the business unit, one row per
	 * product, size and finishing method.
	 */
	@Override
	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long customerID, long businessUnitID) throws ServerArchipelException {
		ArrayList<CustomerProdSizeFM> list = new ArrayList<CustomerProdSizeFM>();
		// Inner joins limit the count to items whose client belongs to the customer. nvl treats a
		// NULL DELETED as not deleted. For example, three such items with product 7, size 2 and no
		// finishing method give one row (7, 2, null, 3).
		for (Object[] row : queryRows("select URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID, count(*) "
				+ "from UNIQUERESIDENTIALITEMPRODUCT URIP join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID "
				+ "join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID where C.CUSTOMER_ID = ? and URI.BUSINESSUNIT_ID = ? and nvl(URI.DELETED, 'N') = 'N' "
				+ "group by URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID order by 1, 2, 3", customerID, businessUnitID)) {
			// A NULL group key becomes a null reference, and the count is narrowed to int.
			list.add(new CustomerProdSizeFM(new Customer(customerID), row[0] == null ? null : new Product(longOf(row[0])),
					row[1] == null ? null : new SizeDefinition(longOf(row[1])), row[2] == null ? null : new FinishingMethod(longOf(row[2])),
					(int) longOf(row[3])));
		}
		return list;
	}

	/** The items of the product scanned in on a client delivery note line and not delivered yet (DELAYED = 'Y'). */
	@Override
	public ArrayList getDelayedProducts(long productID) throws ServerArchipelException {
		// EXISTS lists an item once, however many matching scan lines it has.
		return queryItems("where URIP.PRODUCT_ID = ? and exists (select 1 from CLIENTDELNOTELINESCAN S where S.UNIQUERESIDENTIALITEM_LINK_ID = "
				+ "URIP.UNIQUERESIDENTIALITEM_ID and S.DELAYED = 'Y' and S.OUTSCANCLIENTDELNOTELINE_ID is null) order by URI.PRIMARYID", productID);
	}

	@Override
	public ArrayList getAllUniqueResidentialItemProducts(long customerID, long businessUnitID) throws ServerArchipelException {
		// The condition starts with a join, which queryItems places after its own join of the item
		// table.
		return queryItems("join CLIENT C on C.CLIENT_ID = URI.CLIENT_ID where C.CUSTOMER_ID = ? and URI.BUSINESSUNIT_ID = ? "
				+ "and nvl(URI.DELETED, 'N') = 'N' order by URI.PRIMARYID", customerID, businessUnitID);
	}

	@Override
	public ArrayList getAllUniqueResidentialItems(long clientID) throws ServerArchipelException {
		// Because of the inner join, only items that have a product row are returned.
		return queryItems("where URI.CLIENT_ID = ? and nvl(URI.DELETED, 'N') = 'N' order by URI.PRIMARYID", clientID);
	}

	@Override
	public List<UniqueResidentialItemProduct> getDistinctProductSizeFm(long clientID) throws ServerArchipelException {
		List<UniqueResidentialItemProduct> list = new ArrayList<UniqueResidentialItemProduct>();
		// the products of the client's items, with the codes the client move check reports a missing one by
		for (Object[] row : queryRows("select distinct URIP.PRODUCT_ID, P.CODE, URIP.SIZEDEFINITION_ID, SD.CODE, URIP.FINISHINGMETHOD_ID, FM.CODE "
				+ "from UNIQUERESIDENTIALITEMPRODUCT URIP "
				+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = URIP.UNIQUERESIDENTIALITEM_ID "
				+ "left join PRODUCT P on P.PRODUCT_ID = URIP.PRODUCT_ID "
				+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = URIP.SIZEDEFINITION_ID "
				+ "left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = URIP.FINISHINGMETHOD_ID "
				+ "where URI.CLIENT_ID = ? order by 2, 4, 6", clientID)) {
			// These objects carry no item ID; each one holds only the combination found.
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct();
			if (row[0] != null) {
				urip.setProduct(new Product(longOf(row[0])));
				urip.getProduct().setCode((String) row[1]);
			}
			if (row[2] != null) {
				urip.setSizeDefinition(new SizeDefinition(longOf(row[2])));
				urip.getSizeDefinition().setCode((String) row[3]);
			}
			if (row[4] != null) {
				urip.setFinishingMethod(new FinishingMethod(longOf(row[4])));
				urip.getFinishingMethod().setCode((String) row[5]);
			}
			list.add(urip);
		}
		return list;
	}
}
