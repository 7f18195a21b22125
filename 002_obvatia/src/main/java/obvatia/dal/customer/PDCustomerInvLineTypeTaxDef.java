/*
 * Reads and writes CUSTOMERINVLINETYPETAXDEF rows through just three columns: the row id,
 * SYSTEMUSER_ID and TIMESTAMP. The constructor fills the inherited single-row SQL, and loadInfo,
 * create and store bind into statements of those shapes. getCollection builds its own select with
 * the criteria's where clause. getDBColumnByProperty lets criteria filter on the customer and
 * invoice line type columns, even though those values are never read into the objects.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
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
 * Persistence delegate of the tax group a customer has for an invoice line type (table
 * CUSTOMERINVLINETYPETAXDEF; the tax groups themselves are read by PDTaxGroup per customer and
 * invoice line type). The object carries only its row id, so this delegate keeps the row's user and
 * time; the customer, line type and tax group columns are written by the tax definitions.
 */
@Repository
public class PDCustomerInvLineTypeTaxDef extends PersistenceDelegate<CustomerInvLineTypeTaxDef> implements IPDCustomerInvLineTypeTaxDef {

	/**
	 * STORE touches only the user and timestamp, so saving an object here never changes its
	 * customer, line type or tax group columns.
	 */
	public PDCustomerInvLineTypeTaxDef() {
		TABLENAME = "CUSTOMERINVLINETYPETAXDEF";
		TABLENAME_ID = "CUSTOMERINVLINETYPETAXDEF_ID";
		CREATE = "insert into CUSTOMERINVLINETYPETAXDEF (CUSTOMERINVLINETYPETAXDEF_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update CUSTOMERINVLINETYPETAXDEF set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVLINETYPETAXDEF_ID = ?";
		LOAD = "select CUSTOMERINVLINETYPETAXDEF_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ?";
		REMOVE = "delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Names match case-insensitively. "customer" and "invoiceLineType" map to columns used
		// only for filtering, and any other name throws.
		if (property.equalsIgnoreCase("id")) {
			return "CUSTOMERINVLINETYPETAXDEF_ID";
		}
		if (property.equalsIgnoreCase("customer")) {
			return "CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("invoiceLineType")) {
			return "INVOICELINETYPE_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDCustomerInvLineTypeTaxDef");
	}

	@Override
	public ArrayList<CustomerInvLineTypeTaxDef> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerInvLineTypeTaxDef> al = new ArrayList<CustomerInvLineTypeTaxDef>();
		try {
			// Uses the same three columns as LOAD, without its id filter, ordered by row id.
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINVLINETYPETAXDEF_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVLINETYPETAXDEF"
					+ (where == null ? "" : " where " + where) + " order by CUSTOMERINVLINETYPETAXDEF_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerInvLineTypeTaxDef def = new CustomerInvLineTypeTaxDef(rs.getLong(1));
				def.setSystemUserID(rs.getLong(2));
				def.setTimestamp(rs.getTimestamp(3));
				al.add(def);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInvLineTypeTaxDef def) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, def.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the id already bound from def, so only the user and timestamp are
			// copied.
			def.setSystemUserID(rs.getLong(2));
			def.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInvLineTypeTaxDef def, long sysUserID) throws Exception {
		// A positive preset id is kept; otherwise getTableNextID supplies one. For example, an
		// object with id 0 gets the generated id, which is then set back on def and returned.
		long id = def.getID() > 0 ? def.getID() : getTableNextID(Transaction.getConnection(), "CUSTOMERINVLINETYPETAXDEF");
		DbUtils.bind(stmt, id, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		def.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInvLineTypeTaxDef def, long sysUserID) throws Exception {
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), def.getID());
		// Zero updated rows means the id has no row, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
}
