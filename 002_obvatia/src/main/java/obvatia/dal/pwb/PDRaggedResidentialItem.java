/*
 * Stores ragged residential items, one RAGGEDRESIDENTIALITEM row each. The same COLUMNS order is
 * used for binding in create and store and for reading in loadInfo and getCollection. References
 * to client, business units, product, size, finishing method, status and stay are stored as IDs,
 * with NULL for a missing one. They come back as objects that hold only their ID.
 * getRaggedResidentialItemID finds an item by its id code without loading it.
 */
package obvatia.dal.pwb;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.RaggedResidentialItem;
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

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for RAGGEDRESIDENTIALITEM, the residential items taken out of circulation
 * (ragged): the item's id code, client, product and last status and stay, kept with the rag date.
 */
@Repository
public class PDRaggedResidentialItem extends PersistenceDelegate<RaggedResidentialItem> implements IPDRaggedResidentialItem {

	/** Columns after RAGGEDRESIDENTIALITEM_ID, in bind and read order. */
	private static final String COLUMNS = "PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
			+ "FINISHINGMETHOD_ID, STATUS_ID, STAY_ID, NUMBEROFIMAGES, RAGDATE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The key column comes first, so read starts at column 2.
	 */
	private static final String SELECT = "select RAGGEDRESIDENTIALITEM_ID, " + COLUMNS + " from RAGGEDRESIDENTIALITEM ";

	public PDRaggedResidentialItem() {
		// The key plus the 13 names in COLUMNS give the 14 placeholders.
		CREATE = "insert into RAGGEDRESIDENTIALITEM (RAGGEDRESIDENTIALITEM_ID, " + COLUMNS + ") values (" + getParams(14) + ")";
		LOAD = SELECT + "where RAGGEDRESIDENTIALITEM_ID = ?";
		// Each comma becomes " = ?,", which gives 13 assignments, so the key is parameter 14.
		STORE = "update RAGGEDRESIDENTIALITEM set " + COLUMNS.replace(",", " = ?,") + " = ? where RAGGEDRESIDENTIALITEM_ID = ?";
		REMOVE = "delete from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ? for update";
	}

	/** A ragged item keeps the ID of the unique residential item when it has one. */
	@Override
	public long create(PreparedStatement stmt, RaggedResidentialItem item, long sysUserID) throws Exception {
		// A new ID from the table sequence is drawn only when the item's ID is 0 or below;
		// otherwise the item's own ID is inserted.
		long id = item.getID() > 0 ? item.getID() : getTableNextID(Transaction.getConnection(), "RAGGEDRESIDENTIALITEM");
		stmt.setLong(1, id);
		bindValues(stmt, item, sysUserID, 2);
		stmt.executeUpdate();
		// The ID is set on the item only after the insert succeeds, so a failing insert leaves the
		// item's ID as it was.
		item.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RaggedResidentialItem item, long sysUserID) throws Exception {
		int col = bindValues(stmt, item, sysUserID, 1);
		// bindValues used 1 to 13 and returned 14 for the key.
		stmt.setLong(col, item.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static void setId(PreparedStatement stmt, int col, obvatia.bl.PersistentObject po) throws SQLException {
		// A null reference and an ID of 0 or below both store NULL, and read turns either back
		// into a null reference.
		if (po != null && po.getID() > 0) {
			stmt.setLong(col, po.getID());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	private int bindValues(PreparedStatement stmt, RaggedResidentialItem item, long sysUserID, int col) throws SQLException {
		stmt.setString(col++, item.getPrimaryid());
		setId(stmt, col++, item.getClient());
		setId(stmt, col++, item.getBusinessunit());
		setId(stmt, col++, item.getInternalProcessingBusinessUnit());
		setId(stmt, col++, item.getProduct());
		setId(stmt, col++, item.getSizeDefinition());
		setId(stmt, col++, item.getFinishingMethod());
		setId(stmt, col++, item.getStatus());
		setId(stmt, col++, item.getStay());
		stmt.setInt(col++, item.getNumberOfImages());
		// A missing rag date is stored as the current time, but unlike TIMESTAMP it is not set on
		// the item.
		stmt.setTimestamp(col++, item.getRagDate() != null ? item.getRagDate() : new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, sysUserID);
		// The object gets the TIMESTAMP that is written, so it matches the row after create or
		// store.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		item.setTimestamp(now);
		stmt.setTimestamp(col++, now);
		return col;
	}

	private static long id(ResultSet rs, int col) throws SQLException {
		long id = rs.getLong(col);
		// getLong returns 0 for NULL; wasNull makes that explicit, and read treats any ID of 0 or
		// below as no reference.
		return rs.wasNull() ? 0 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RaggedResidentialItem item) throws Exception {
		stmt.setLong(1, item.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, item);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, RaggedResidentialItem item) throws SQLException {
		int col = 2;
		item.setPrimaryid(rs.getString(col++));
		long id = id(rs, col++);
		// Example: a CLIENT_ID of 42 gives new Client(42), while NULL gives null.
		item.setClient(id > 0 ? new Client(id) : null);
		id = id(rs, col++);
		item.setBusinessunit(id > 0 ? new BusinessUnit(id) : null);
		id = id(rs, col++);
		item.setInternalProcessingBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		id = id(rs, col++);
		item.setProduct(id > 0 ? new Product(id) : null);
		id = id(rs, col++);
		item.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = id(rs, col++);
		item.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		id = id(rs, col++);
		item.setStatus(id > 0 ? new Status(id) : null);
		id = id(rs, col++);
		item.setStay(id > 0 ? new Stay(id) : null);
		item.setNumberOfImages(rs.getInt(col++));
		item.setRagDate(rs.getTimestamp(col++));
		item.setSystemUserID(rs.getLong(col++));
		item.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = sc == null ? null : getSQLWhere(sc);
			boolean hasWhere = where != null && where.trim().length() > 0;
			// Items are listed in id-code order, and without a condition every row is read.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (hasWhere ? "where " + where : "") + " order by PRIMARYID");
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RaggedResidentialItem item = new RaggedResidentialItem(rs.getLong(1));
				// The ID comes from column 1 because the object is created here, and read fills
				// columns 2 to 14.
				read(rs, item);
				list.add(item);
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
		return property;
	}

	/** The ragged item with the id code; -1 when there is none. */
	@Override
	public long getRaggedResidentialItemID(String primaryID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// max picks the highest ID when several ragged items share the id code. With no match
			// the aggregate still returns one row holding NULL, which gives -1.
			stmt = Transaction.getConnection().prepareStatement("select max(RAGGEDRESIDENTIALITEM_ID) from RAGGEDRESIDENTIALITEM where PRIMARYID = ?");
			DbUtils.bind(stmt, primaryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				return rs.wasNull() ? -1L : id;
			}
			return -1L;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Also -1 if the handler returns after an error, so callers see an error the same way
			// as a missing item.
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
