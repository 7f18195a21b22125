/*
 * Maps PRODUCTCONVERSIONFM rows, each holding a conversion id and a source and a destination
 * finishing method, to ProductConversionFM objects and back. create and store bind one value order
 * built by values; loadInfo and getCollection fill objects from columns 2 to 6 through read.
 * getCollection turns SelectionCriteria into a where clause using the column names from
 * getDBColumnByProperty. updateFinishingMethodID rewrites the source or the destination method of
 * a conversion's pairs in place with direct update statements.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the finishing method pairs of a product conversion (table
 * PRODUCTCONVERSIONFM: garments in the source finishing method are converted to the destination
 * one). PDProductConversion saves them with their conversion; changing the finishing method of a
 * product list line moves the pairs that name the old one.
 */
@Repository
public class PDProductConversionFM extends PersistenceDelegate<ProductConversionFM> implements IPDProductConversionFM {

	/**
	 * read and getCollection take these columns by index, so the order here is fixed.
	 */
	private static final String SELECT = "select PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINISHINGMETHOD_ID, DESTINATIONFINISHINGMETHOD_ID, "
			+ "SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONFM ";

	public PDProductConversionFM() {
		// The row id is the last parameter of both the insert and the update, which lets values
		// serve both.
		CREATE = "insert into PRODUCTCONVERSIONFM (PRODUCTCONVERSION_ID, SOURCEFINISHINGMETHOD_ID, DESTINATIONFINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PRODUCTCONVERSIONFM_ID) values (" + getParams(6) + ")";
		STORE = "update PRODUCTCONVERSIONFM set PRODUCTCONVERSION_ID = ?, SOURCEFINISHINGMETHOD_ID = ?, DESTINATIONFINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where PRODUCTCONVERSIONFM_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ?";
		LOAD = SELECT + "where PRODUCTCONVERSIONFM_ID = ?";
	}

	private static Object[] values(ProductConversionFM fm, long sysUserID, long id) {
		// A missing source or destination method binds SQL null; otherwise its id goes through fk
		// like the conversion id.
		return new Object[] { fk(fm.getProductConversionID()), fm.getSourceFM() == null ? null : fk(fm.getSourceFM().getID()),
				fm.getDestinationFM() == null ? null : fk(fm.getDestinationFM().getID()), sysUserID, now(), id };
	}

	@Override
	public long create(PreparedStatement stmt, ProductConversionFM fm, long sysUserID) throws Exception {
		// The new id is only returned to the caller; fm's own ID is not set here.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONFM");
		DbUtils.bind(stmt, values(fm, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductConversionFM fm, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(fm, sysUserID, fm.getID()));
		// Zero updated rows means no row has this id, and that case is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static void read(ResultSet rs, ProductConversionFM fm) throws SQLException {
		// The id in column 1 is not read here: loadInfo's object already has it and getCollection
		// passes it to the constructor. getLong turns SQL null into 0, so a null method becomes
		// FinishingMethod(0).
		fm.setProductConversionID(rs.getLong(2));
		fm.setSourceFM(new FinishingMethod(rs.getLong(3)));
		fm.setDestinationFM(new FinishingMethod(rs.getLong(4)));
		fm.setSystemUserID(rs.getLong(5));
		fm.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversionFM fm) throws Exception {
		// The id is the only parameter of LOAD; the result set is closed here, but the statement
		// is left to the caller.
		stmt.setLong(1, fm.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, fm);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The pairs selected by the criteria (productConversion, sourceFM, destinationFM). */
	@Override
	public ArrayList<ProductConversionFM> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria or criteria without conditions select every row.
		String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConversionFM> list = new ArrayList<ProductConversionFM>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by PRODUCTCONVERSIONFM_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductConversionFM fm = new ProductConversionFM(rs.getLong(1));
				read(rs, fm);
				list.add(fm);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; if it returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Both property names map to the same column; an unknown property gives null.
		if ("productConversion".equals(property) || "productConversionID".equals(property)) {
			return "PRODUCTCONVERSION_ID";
		}
		if ("sourceFM".equals(property)) {
			return "SOURCEFINISHINGMETHOD_ID";
		}
		if ("destinationFM".equals(property)) {
			return "DESTINATIONFINISHINGMETHOD_ID";
		}
		return null;
	}

	/**
	 * In the product conversion, replaces the old finishing method by the new one: with a source
	 * finishing method (> 0) the pairs converting from it, with a destination finishing method
	 * (> 0) the pairs converting to it (ContractService passes one of the two, -1 for the other).
	 * Returns the number of pairs changed.
	 */
	@Override
	public int updateFinishingMethodID(long pcID, long sourceFinishingMethodID, long destinationFinishingMethodID, long newFinishingMethodID)
			throws ServerArchipelException {
		int count = 0;
		// Example: pcID 7, source 3, destination -1, new 5 runs only this update, turning each
		// 3-to-x pair of conversion 7 into 5-to-x; with both above 0 both updates run and the
		// counts are added.
		if (sourceFinishingMethodID > 0) {
			count += execute("update PRODUCTCONVERSIONFM set SOURCEFINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where PRODUCTCONVERSION_ID = ? and SOURCEFINISHINGMETHOD_ID = ?", newFinishingMethodID, getSysUserID(), now(), pcID,
					sourceFinishingMethodID);
		}
		if (destinationFinishingMethodID > 0) {
			count += execute("update PRODUCTCONVERSIONFM set DESTINATIONFINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where PRODUCTCONVERSION_ID = ? and DESTINATIONFINISHINGMETHOD_ID = ?", newFinishingMethodID, getSysUserID(), now(), pcID,
					destinationFinishingMethodID);
		}
		return count;
	}
}
