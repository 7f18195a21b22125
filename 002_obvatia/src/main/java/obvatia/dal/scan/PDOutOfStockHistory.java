/*
 * Reads and writes out-of-stock history rows. The constructor builds the insert, load, update and
 * delete SQL. create, store and loadInfo only bind values to the statement they receive and run
 * it. One column list, COLUMNS, serves the insert, the single-row load and the collection query,
 * and read maps result columns 2 to 19 in that same order. A new column therefore has to be added
 * to COLUMNS, the parameter count, the bind list in create and read together.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.OutOfStockHistory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItemPool;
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
 * Out-of-stock history (table OUTOFSTOCKHISTORY): garments taken out of a stock room (ragged from
 * stock or corrected away), with their product, size, grade, reason and the stock room.
 */
@Repository
public class PDOutOfStockHistory extends PersistenceDelegate<OutOfStockHistory> implements IPDOutOfStockHistory {

	/**
	 * Prefixed with the osh alias for the selects; the constructor strips the prefix for the
	 * insert. The leading and trailing spaces let it sit directly after select and before from.
	 */
	private static final String COLUMNS = " osh.outofstockhistory_id, osh.uniqueitem_id, osh.product_id, osh.sizedefinition_id, osh.qualitygrade_id, osh.reasoncode_id,"
			+ " osh.ragreason_id, osh.relatedcustomer_id, osh.stockroom_id, osh.supplier_id, osh.processedbusinessunit_id, osh.outofstockdate, osh.outofstockyear,"
			+ " osh.outofstockweek, osh.outofstockday, osh.quantity, osh.customerowned, osh.systemuser_id, osh.timestamp ";

	public PDOutOfStockHistory() {
		TABLENAME = "OUTOFSTOCKHISTORY";
		TABLENAME_ID = "OUTOFSTOCKHISTORY_ID";
		// 19 placeholders, one per column of COLUMNS.
		CREATE = "insert into OUTOFSTOCKHISTORY (" + COLUMNS.replace("osh.", "") + ") values (" + getParams(19) + ")";
		LOAD = "select" + COLUMNS + " from OUTOFSTOCKHISTORY osh where osh.outofstockhistory_id = ? ";
		// store can change only quantity, reason code, rag reason and the audit columns; product,
		// size, stock room and the out-of-stock date stay as inserted.
		STORE = "update OUTOFSTOCKHISTORY set quantity = ?, reasoncode_id = ?, ragreason_id = ?, systemuser_id = ?, timestamp = ? where outofstockhistory_id = ? ";
		REMOVE = "delete from OUTOFSTOCKHISTORY where outofstockhistory_id = ? ";
	}

	/**
	 * Null for a missing object or one whose ID is 0 or negative, so an unsaved reference is not
	 * written as key 0.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, OutOfStockHistory h, long sysUserID) throws Exception {
		// The key comes from a sequence before the insert, so it is known without reading it back.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_OUTOFSTOCKHISTORY");
		// One time value serves as the audit timestamp and as the out-of-stock date when the
		// object has none.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.bind(stmt, id, idOf(h.getUniqueitem()), idOf(h.getProduct()), idOf(h.getSizeDefinition()), idOf(h.getQualityGrade()), idOf(h.getReasoncode()),
				idOf(h.getRagReason()), idOf(h.getRelatedCustomer()), idOf(h.getStockroom()), idOf(h.getSupplier()), idOf(h.getProcessedBusinessUnit()),
				h.getOutOfStockDate() != null ? h.getOutOfStockDate() : now, h.getOutOfStockYear(), h.getOutOfStockWeek(), h.getOutOfStockDay(), h.getQuantity(),
				h.isCustomerOwned() ? "Y" : "N", sysUserID, now);
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OutOfStockHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, h.getQuantity(), idOf(h.getReasoncode()), idOf(h.getRagReason()), sysUserID, new Timestamp(System.currentTimeMillis()), h.getID());
		// No updated row means the ID is not in the table, which is raised with the NO_DATA_FOUND
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfStockHistory h) throws Exception {
		stmt.setLong(1, h.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, h);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, OutOfStockHistory h) throws SQLException {
		// Column 1 is the key, which the caller has already set on the object, so reading starts
		// at 2.
		int c = 2;
		// getLong returns 0 for SQL NULL, so the id > 0 tests below turn both NULL and 0 into no
		// reference.
		long id = rs.getLong(c++);
		h.setUniqueitem(id > 0 ? new UniqueItemPool(id) : null);
		id = rs.getLong(c++);
		h.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(c++);
		h.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(c++);
		h.setQualityGrade(id > 0 ? new QualityGrade(id) : null);
		id = rs.getLong(c++);
		h.setReasoncode(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(c++);
		h.setRagReason(id > 0 ? new RagReason(id) : null);
		id = rs.getLong(c++);
		h.setRelatedCustomer(id > 0 ? new Customer(id) : null);
		id = rs.getLong(c++);
		h.setStockroom(id > 0 ? new StockRoom(id) : null);
		id = rs.getLong(c++);
		h.setSupplier(id > 0 ? new Supplier(id) : null);
		id = rs.getLong(c++);
		h.setProcessedBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		h.setOutOfStockDate(rs.getTimestamp(c++));
		h.setOutOfStockYear(rs.getInt(c++));
		h.setOutOfStockWeek(rs.getInt(c++));
		h.setOutOfStockDay(rs.getInt(c++));
		h.setQuantity(rs.getInt(c++));
		// Any value other than Y, NULL included, reads as not customer owned.
		h.setCustomerOwned("Y".equals(rs.getString(c++)));
		h.setSystemUserID(rs.getLong(c++));
		h.setTimestamp(rs.getTimestamp(c++));
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			// A null or blank clause leaves out both the where part and the variable binding.
			boolean hasWhere = where != null && where.trim().length() > 0;
			// Rows with the same date are ordered by key.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from OUTOFSTOCKHISTORY osh" + (hasWhere ? " where " + where : "")
					+ " order by osh.outofstockdate, osh.outofstockhistory_id");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The key is read here because read skips column 1.
				OutOfStockHistory h = new OutOfStockHistory(rs.getLong(1));
				read(rs, h);
				list.add(h);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Same query and ordering as getCollection.
		return getCollection(sc);
	}
}
