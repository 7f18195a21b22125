/*
 * Records one row per price change made by a price update run and reads those rows back. create
 * writes all 23 columns of FIELDS under a freshly drawn id. store rewrites only the undo date plus
 * the user and timestamp, so every other value stays as first written. read turns a result row in
 * FIELDS order into a new object; loadInfo copies its values onto the caller's instance, and
 * getCollection collects them into a list. The bind order in create and the column order in read
 * both have to follow FIELDS exactly.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceUpdateHistory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the history of price updates (table PRICEUPDATEHISTORY): per changed price
 * the customer or chain, what was priced (product with size and finishing method, weighing category,
 * repair type or special charge), old and new price, price index code and lock date, the
 * percentage, the kind of run and adjustment, and the log job part of the run. An update can be
 * undone for its start date with this history.
 */
@Repository
public class PDPriceUpdateHistory extends PersistenceDelegate<PriceUpdateHistory> implements IPDPriceUpdateHistory {

	/**
	 * This column order drives the insert placeholders, the select list and the positions read in
	 * read, so adding a column means changing all three together, as well as the count passed to
	 * getParams.
	 */
	private static final String FIELDS = "PRICEUPDATEHISTORY_ID, ADJUSTMENTTYPE, CHAIN_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
			+ "WEIGHINGCATEGORY_ID, REPAIRTYPE_ID, SPECIALCHARGE_ID, OLDPRICE, NEWPRICE, OLDPRICEINDEXCODE, NEWPRICEINDEXCODE, OLDLOCKDATE, NEWLOCKDATE, "
			+ "PERCENTAGE, RUNTYPE, STARTDATEPRICEUPDATE, UNDOPRICEUPDATEFORDATE, ABSLOGPROCESSJOBPART_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDPriceUpdateHistory() {
		TABLENAME = "PRICEUPDATEHISTORY";
		TABLENAME_ID = "PRICEUPDATEHISTORY_ID";
		// The 23 passed to getParams matches the number of columns in FIELDS.
		CREATE = "insert into PRICEUPDATEHISTORY (" + FIELDS + ") values (" + getParams(23) + ")";
		STORE = "update PRICEUPDATEHISTORY set UNDOPRICEUPDATEFORDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICEUPDATEHISTORY_ID = ?";
		LOAD = "select " + FIELDS + " from PRICEUPDATEHISTORY where PRICEUPDATEHISTORY_ID = ?";
		REMOVE = "delete from PRICEUPDATEHISTORY where PRICEUPDATEHISTORY_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Lowercasing makes the match case-insensitive, so "Customer" and "CUSTOMER_ID" both map
		// to CUSTOMER_ID.
		String p = property.toLowerCase();
		if (p.equals("id")) {
			return "PRICEUPDATEHISTORY_ID";
		}
		if (p.equals("customer") || p.equals("customer_id")) {
			return "CUSTOMER_ID";
		}
		if (p.equals("chain") || p.equals("chain_id")) {
			return "CHAIN_ID";
		}
		if (p.equals("product") || p.equals("product_id")) {
			return "PRODUCT_ID";
		}
		if (p.equals("startdatepriceupdate")) {
			return "STARTDATEPRICEUPDATE";
		}
		if (p.equals("runtype")) {
			return "RUNTYPE";
		}
		if (p.equals("abslogprocessjobpart")) {
			return "ABSLOGPROCESSJOBPART_ID";
		}
		// Properties not listed here, such as the prices or any date other than the start date,
		// cannot be used in selection criteria.
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPriceUpdateHistory");
	}

	private static Long id(PersistentObject po) {
		// Turns a missing reference, or one with an id of 0 or below, into a SQL null, so the
		// foreign key column stays empty instead of holding 0.
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static PriceUpdateHistory read(ResultSet rs) throws SQLException {
		// The counter walks the columns in FIELDS order, from 1 for the id to 23 for the
		// timestamp.
		int i = 1;
		PriceUpdateHistory h = new PriceUpdateHistory(rs.getLong(i++));
		h.setAdjustmentType(rs.getInt(i++));
		long v = rs.getLong(i++);
		// wasNull must be checked right after getLong, because getLong returns 0 for a SQL null; a
		// null column becomes a null reference rather than an object with id 0.
		h.setChain(rs.wasNull() ? null : new Chain(v));
		v = rs.getLong(i++);
		h.setCustomer(rs.wasNull() ? null : new Customer(v));
		v = rs.getLong(i++);
		h.setProduct(rs.wasNull() ? null : new Product(v));
		v = rs.getLong(i++);
		h.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(v));
		v = rs.getLong(i++);
		h.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(v));
		v = rs.getLong(i++);
		h.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(v));
		v = rs.getLong(i++);
		h.setRepairType(rs.wasNull() ? null : new RepairType(v));
		v = rs.getLong(i++);
		h.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(v));
		// The prices and the percentage read a SQL null as 0, and the integer codes do the same.
		h.setOldPrice(rs.getDouble(i++));
		h.setNewPrice(rs.getDouble(i++));
		h.setOldPriceIndexCode(rs.getString(i++));
		h.setNewPriceIndexCode(rs.getString(i++));
		h.setOldLockDate(rs.getDate(i++));
		h.setNewLockDate(rs.getDate(i++));
		h.setPercentage(rs.getDouble(i++));
		h.setRunType(rs.getInt(i++));
		h.setStartDatePriceUpdate(rs.getDate(i++));
		h.setUndoPriceUpdateForDate(rs.getDate(i++));
		v = rs.getLong(i++);
		h.setAbsLogProcessJobPart(rs.wasNull() ? null : new AbsLogProcessJobPart(v));
		h.setSystemUserID(rs.getLong(i++));
		h.setTimestamp(rs.getTimestamp(i++));
		return h;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PriceUpdateHistory h) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, h.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// read builds a separate object, so every field is copied onto h to fill the instance
			// the caller holds; h keeps the id that was bound.
			PriceUpdateHistory r = read(rs);
			h.setAdjustmentType(r.getAdjustmentType());
			h.setChain(r.getChain());
			h.setCustomer(r.getCustomer());
			h.setProduct(r.getProduct());
			h.setSizeDefinition(r.getSizeDefinition());
			h.setFinishingMethod(r.getFinishingMethod());
			h.setWeighingCategory(r.getWeighingCategory());
			h.setRepairType(r.getRepairType());
			h.setSpecialCharge(r.getSpecialCharge());
			h.setOldPrice(r.getOldPrice());
			h.setNewPrice(r.getNewPrice());
			h.setOldPriceIndexCode(r.getOldPriceIndexCode());
			h.setNewPriceIndexCode(r.getNewPriceIndexCode());
			h.setOldLockDate(r.getOldLockDate());
			h.setNewLockDate(r.getNewLockDate());
			h.setPercentage(r.getPercentage());
			h.setRunType(r.getRunType());
			h.setStartDatePriceUpdate(r.getStartDatePriceUpdate());
			h.setUndoPriceUpdateForDate(r.getUndoPriceUpdateForDate());
			h.setAbsLogProcessJobPart(r.getAbsLogProcessJobPart());
			h.setSystemUserID(r.getSystemUserID());
			h.setTimestamp(r.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, PriceUpdateHistory h, long sysUserID) throws Exception {
		// A new id is always drawn, so any id already set on h is replaced once the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "PRICEUPDATEHISTORY");
		// The arguments follow the column order of FIELDS; the user and the current time fill the
		// last two columns.
		DbUtils.bind(stmt, id, h.getAdjustmentType(), id(h.getChain()), id(h.getCustomer()), id(h.getProduct()), id(h.getSizeDefinition()),
				id(h.getFinishingMethod()), id(h.getWeighingCategory()), id(h.getRepairType()), id(h.getSpecialCharge()), h.getOldPrice(), h.getNewPrice(),
				h.getOldPriceIndexCode(), h.getNewPriceIndexCode(), h.getOldLockDate(), h.getNewLockDate(), h.getPercentage(), h.getRunType(),
				h.getStartDatePriceUpdate(), h.getUndoPriceUpdateForDate(), id(h.getAbsLogProcessJobPart()), sysUserID,
				new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	/** A history row only changes when its update is undone. */
	@Override
	public void store(PreparedStatement stmt, PriceUpdateHistory h, long sysUserID) throws Exception {
		// The order matches STORE: undo date, user, current time, and then the id for the where
		// clause.
		DbUtils.bind(stmt, h.getUndoPriceUpdateForDate(), sysUserID, new Timestamp(System.currentTimeMillis()), h.getID());
		// A history row that no longer exists is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public ArrayList<PriceUpdateHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceUpdateHistory> al = new ArrayList<PriceUpdateHistory>();
		try {
			// Rows come with the newest start date first, and rows with the same start date come
			// by ascending id.
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from PRICEUPDATEHISTORY" + (where == null ? "" : " where " + where)
					+ " order by STARTDATEPRICEUPDATE desc, PRICEUPDATEHISTORY_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The history rows matching the criteria (the history dialog's selection). */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException {
		// Hands back getCollection's typed list through the raw ArrayList the interface declares.
		return getCollection(criteria);
	}
}
