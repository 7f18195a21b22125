/*
 * Reads and writes invoice appendix records over JDBC and answers yes/no questions about whether
 * an invoice has data for a given kind of appendix. Each database call takes its connection from
 * Transaction.getConnection(), and statements and result sets are closed in finally blocks through
 * DbUtils. Most checks run one COUNT query and return true when the count is above zero; several
 * choose a different view or filter depending on the company short name that AppServer reports.
 * The CRUD methods use the SQL templates set in the constructor, and their bind order must match
 * those templates. The export method walks unarchived invoices, hands each appendix row to the
 * archiving process, and flags and commits one invoice at a time.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceAppendix extends PersistenceDelegate<InvoiceAppendix> implements IPDInvoiceAppendix {

	/**
	 * Assigns the inherited SQL templates. CREATE and LOAD list the same nine columns in the same
	 * order, and loadInfo reads them by position 2 to 9. STORE puts the id last, in its where
	 * clause, which is why createOrStore binds the id first on create but last on store.
	 */
	public PDInvoiceAppendix() {

		CREATE = "insert into " + "INVOICEAPPENDIX" + " (invoiceappendix_id, code, description, invoiceappendixtype, reportname, invoiceAppendixDefinition_id " + "\t, systemuser_id, timestamp, reporttype) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

		STORE = "update " + "INVOICEAPPENDIX" + " set code = ?, description = ?, invoiceappendixtype = ?, reportname = ?, invoiceAppendixDefinition_id = ?, " + "\tsystemuser_id = ?, timestamp = ?, reporttype = ? where invoiceappendix_id = ?";

		LOAD = "select invoiceappendix_id, code, description, invoiceappendixtype, reportname, invoiceAppendixDefinition_id " + "\t, systemuser_id, timestamp, reporttype from " + "INVOICEAPPENDIX" + " where invoiceappendix_id = ? ";

		REMOVE = "delete from " + "INVOICEAPPENDIX" + " where " + "invoiceappendix_id" + " = ?";
	}

	/**
	 * Loads every appendix that matches the selection criteria, and loads each appendix's
	 * definition with one extra generic load per row.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Stays false if the module lookup throws, because that error is only logged; the query
		// then uses the join and the type exclusion below.
		boolean hasWearerInvoiceCategory = false;

		try {
			hasWearerInvoiceCategory = AppServer.getInstance().hasModule("WEARERINVOICECATEGORY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		try {
			String sqlStatement = " SELECT ia.invoiceappendix_id, ia.code, ia.description, ia.invoiceappendixtype, ia.reportname, ia.invoiceAppendixDefinition_id, ia.systemuser_id, ia.timestamp, ia.reporttype "
					+ " FROM " + "INVOICEAPPENDIX" + " ia ";

			// Without the module, the query joins the definition table and later drops definitions
			// of type 37. With the module, the definition table is not joined, and "WHERE 0=0"
			// only lets every later clause start with " AND ".
			if (!hasWearerInvoiceCategory) {
				sqlStatement = sqlStatement.concat(", INVOICEAPPENDIXDEFINITION iad where ia.invoiceappendixdefinition_id = iad.invoiceappendixdefinition_id ");
			} else {
				sqlStatement = sqlStatement.concat(" WHERE 0=0 ");
			}

			// The criteria are turned into SQL through getDBColumnByProperty, whose columns use
			// the IA and IAD aliases. So a criterion on directInvoice needs the IAD join, which is
			// only present when the module is absent.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			// This filter is added after the caller's criteria, so it applies to the whole where
			// clause and does not replace it.
			if (!hasWearerInvoiceCategory) {
				sqlStatement = sqlStatement.concat(" AND iad.INVOICEAPPENDIXTYPE <> 37");
			}

			stmt = con.prepareStatement(sqlStatement);

			// Binding only happens when there is a where fragment; an empty criteria set leaves
			// the statement with no parameters.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity of the list, not its length. The list
			// is assigned only after the query has run, so a failure before this point leaves al
			// null if the handler returns.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				long id = rs.getLong(1);
				InvoiceAppendix invoiceappendix = new InvoiceAppendix(id);

				invoiceappendix.setCode(rs.getString(2));
				invoiceappendix.setDescription(rs.getString(3));
				invoiceappendix.setInvoiceAppendixType(rs.getInt(4));
				invoiceappendix.setReportName(rs.getString(5));
				invoiceappendix.setInvoiceAppendixDefinition(new InvoiceAppendixDefinition(rs.getLong(6)));
				// Fills in the definition that was just created with only its id. The loop
				// therefore costs one extra load per returned row.
				genericLoadInfo(invoiceappendix.getInvoiceAppendixDefinition());
				invoiceappendix.setSystemUserID(rs.getLong(7));
				invoiceappendix.setTimestamp(rs.getTimestamp(8));
				invoiceappendix.setReportType(rs.getInt(9));

				al.add(invoiceappendix);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Fills an existing appendix from a statement the caller prepared from LOAD, whose only
	 * parameter is the id. Column 1 is the id, so it is skipped. The definition is left as a stub
	 * that holds only its id; loadDetails loads the rest. Only the result set is closed here,
	 * because the caller owns the statement.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceAppendix po) throws Exception {

		ResultSet rs = null;

		try {
			InvoiceAppendix invoiceappendix = po;

			stmt.setLong(1, invoiceappendix.getID());

			rs = stmt.executeQuery();

			// A missing row becomes an SQLException whose vendor code is NO_DATA_FOUND, so callers
			// can tell "not found" apart from other SQL errors.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			invoiceappendix.setCode(rs.getString(2));
			invoiceappendix.setDescription(rs.getString(3));
			invoiceappendix.setInvoiceAppendixType(rs.getInt(4));
			invoiceappendix.setReportName(rs.getString(5));
			invoiceappendix.setInvoiceAppendixDefinition(new InvoiceAppendixDefinition(rs.getLong(6)));
			invoiceappendix.setSystemUserID(rs.getLong(7));
			invoiceappendix.setTimestamp(rs.getTimestamp(8));
			invoiceappendix.setReportType(rs.getInt(9));

		} finally {
			DbUtils.close(rs);
		}

	}

	/**
	 * Completes the stub definition that loadInfo leaves behind, using the inherited generic
	 * loader.
	 */
	@Override
	public void loadDetails(InvoiceAppendix po) throws ServerArchipelException {

		InvoiceAppendix invoiceappendix = po;

		genericLoadInfo(invoiceappendix.getInvoiceAppendixDefinition());
	}

	/**
	 * Binds the shared columns for both CREATE and STORE; index moves forward with each bind. On
	 * create the new id is bound at 1 and the eight fields at 2 to 9. On store the eight fields go
	 * at 1 to 8 and the existing id at 9. It returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		long id = 0;
		int index = 1;

		InvoiceAppendix invoiceappendix = (InvoiceAppendix) po;

		if (createOperation) {

			// The id comes from the table sequence helper before any bind, and it is set on po at
			// once, so the caller sees the new id even before the insert runs.
			id = getTableNextID(Transaction.getConnection(), "INVOICEAPPENDIX");
			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setString(index++, invoiceappendix.getCode());
		stmt.setString(index++, invoiceappendix.getDescription());
		stmt.setInt(index++, invoiceappendix.getInvoiceAppendixType());
		stmt.setString(index++, invoiceappendix.getReportName());
		stmt.setLong(index++, invoiceappendix.getInvoiceAppendixDefinition().getID());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the server's current time; the timestamp held on the
		// object is ignored when writing.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, invoiceappendix.getReportType());

		if (!createOperation) {

			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that touches no rows means the id does not exist, and it is reported the same
		// way loadInfo reports a missing row. An insert is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;

	}

	@Override
	public long create(PreparedStatement stmt, InvoiceAppendix po, long sysUserID) throws Exception {

		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceAppendix po, long sysUserID) throws Exception {

		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Tells whether the invoice header exists in the invoice view. For the VEN company it must
	 * also have at least one garment charge with a non-zero amount.
	 */
	@Override
	public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isVEN = false;

		try {
			// Compares case-insensitively with the company short name. If the lookup throws, the
			// message is logged and the non-VEN query is used.
			isVEN = (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			if (isVEN)
				sqlStatement = "" + "	SELECT count(1) FROM V_INVOICEHEADER V, V_GARMENTCHARGES_VEN G WHERE V.INVOICEHEADER_ID = ? and G.INVOICEHEADER_ID = V.INVOICEHEADER_ID and G.AMOUNT <> 0 ";
			else
				sqlStatement = "" + "	SELECT count(1) FROM V_INVOICEHEADER v WHERE V.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invHeaderID);

			rs = stmt.executeQuery();

			// Reading column 1 before wasNull() is needed, because wasNull() reports only on the
			// last column read; the value is then read again for the comparison. With no row or a
			// NULL count, OK stays false.
			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Runs seven separate checks, each with its own statement, and returns their Booleans at fixed
	 * positions. Position 0 is residual value, then restocking fees, sales, prep charges, repairs,
	 * emblem, and finally labels at position 6. Callers read the list by these positions, so the
	 * order of the add calls must not change.
	 */
	@Override
	public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {

		// Seven matches the number of entries added below.
		ArrayList result = new ArrayList(7);
		boolean ok = false;

		ok = checkAppendixGarmentCharges_ResidualValue(invHeaderID, languageCode);
		result.add(0, Boolean.valueOf(ok));

		ok = checkAppendixGarmentCharges_RstockingFees(invHeaderID, languageCode);
		result.add(1, Boolean.valueOf(ok));

		ok = checkAppendixGarmentCharges_Sales(invHeaderID, languageCode);
		result.add(2, Boolean.valueOf(ok));

		ok = checkAppendixGarmentCharges_PrepCharges(invHeaderID, languageCode);
		result.add(3, Boolean.valueOf(ok));

		ok = checkAppendixGarmentCharges_Repairs(invHeaderID, languageCode);
		result.add(4, Boolean.valueOf(ok));

		ok = checkAppendixGarmentCharges_Emblem(invHeaderID, languageCode);
		result.add(5, Boolean.valueOf(ok));

		ok = checkAppendixGarmentCharges_Labels(invHeaderID, languageCode);
		result.add(6, Boolean.valueOf(ok));

		return result;
	}

	/**
	 * Counts out-of-circulation rows of charge type 1 and status 0 with a non-zero residual value
	 * for this invoice and language.
	 */
	private boolean checkAppendixGarmentCharges_ResidualValue(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean OK = false;

		try {
			String sqlStatement = "SELECT count(*) FROM V_OUTOFCIRCULATIONHISTORY v WHERE " + "	    v.LANGUAGECODE = ? AND v.INVOICEHEADER_ID = ? AND " + "	    v.CHARGETYPE = 1 AND "
					+ "v.STATUS = 0 AND v.residualvalue <> 0 ";

			stmt = con.prepareStatement(sqlStatement);
			// The language is bound first and the header id second, which follows the placeholder
			// order in this query.
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Same view and filters as the residual value check, but with charge type 2.
	 */
	private boolean checkAppendixGarmentCharges_RstockingFees(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean OK = false;

		try {
			String sqlStatement = "SELECT count(*) FROM V_OUTOFCIRCULATIONHISTORY v WHERE " + "	    v.CHARGETYPE = 2 AND v.STATUS = 0 AND " + "	    V.INVOICEHEADER_ID = ? AND V.LANGUAGECODE = ? AND v.residualvalue <> 0 ";

			stmt = con.prepareStatement(sqlStatement);
			// Unlike the residual value check, this query names the header id before the language,
			// so the bind order is reversed to match.
			stmt.setLong(1, invHeaderID);
			stmt.setString(2, languageCode);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Counts garment history rows for the invoice and language. Only the VEN company also requires
	 * a non-zero amount.
	 */
	private boolean checkAppendixGarmentCharges_Sales(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isVEN = false;

		try {
			isVEN = (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			if (isVEN)
				sqlStatement = "SELECT count(*) FROM V_GARMENTHISTORY v WHERE " + "	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? AND V.AMOUNT <> 0 ";
			else
				sqlStatement = "SELECT count(*) FROM V_GARMENTHISTORY v WHERE " + "	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Counts issue history rows with a non-zero prep charge. For VEN, rows with a zero quantity
	 * are excluded as well.
	 */
	private boolean checkAppendixGarmentCharges_PrepCharges(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isVEN = false;

		try {
			isVEN = (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			if (isVEN)
				sqlStatement = "SELECT COUNT(1) FROM V_ISSUEHISTORY V WHERE " + "	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? and v.prepcharge <> 0 and v.QUANTITY <> 0 ";
			else
				sqlStatement = "SELECT COUNT(1) FROM V_ISSUEHISTORY V WHERE " + "	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? and v.prepcharge <> 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Counts invoiced garment label rows, with a non-zero amount required for VEN. For the NAF
	 * company the result is always false, even though the query still runs.
	 */
	private boolean checkAppendixGarmentCharges_Labels(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isVEN = false;
		boolean isNAF = false;

		try {
			isVEN = (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			// This test uses equals, so it is case-sensitive, unlike the VEN test. A null short
			// name throws here and is only logged, which leaves isNAF false.
			isNAF = (AppServer.getInstance().getCompanyShortName().equals("NAF"));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			if (isVEN)
				sqlStatement = "SELECT COUNT(1) FROM V_INVOICEDGARMENTLABELS V WHERE V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? and v.AMOUNT <> 0 ";
			else
				sqlStatement = "SELECT COUNT(1) FROM V_INVOICEDGARMENTLABELS V WHERE V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = ((!isNAF) && (rs.getLong(1) > 0));
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Counts repair history rows. For VEN, a row counts only when unit price plus price per minute
	 * is non-zero; for example 5 + (-5) = 0 is excluded.
	 */
	private boolean checkAppendixGarmentCharges_Repairs(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isVEN = false;

		try {
			isVEN = (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			if (isVEN)
				sqlStatement = "SELECT count(1) FROM V_REPAIRHISTORY V WHERE " + "	    V.LANGUAGECODE = ? AND " + "V.INVOICEHEADER_ID = ? AND ((V.UNITPRICE + V.PRICEPERMINUTE) <> 0) ";
			else
				sqlStatement = "SELECT count(1) FROM V_REPAIRHISTORY V WHERE " + "	    V.LANGUAGECODE = ? AND " + "V.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Counts emblem rows linked either directly to the invoice or to it as the parent invoice. VEN
	 * also requires a non-zero amount.
	 */
	private boolean checkAppendixGarmentCharges_Emblem(long invHeaderID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isVEN = false;

		try {
			isVEN = (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			if (isVEN)
				sqlStatement = "SELECT count(1) FROM V_EMBLEMHISTORY V WHERE " + "     V.LANGUAGECODE = ? AND ( V.INVOICEHEADER_ID = ? or V.PARENTINVOICEHEADER_ID = ? ) and v.AMOUNT <> 0 ";
			else
				sqlStatement = "SELECT count(1) FROM V_EMBLEMHISTORY V WHERE " + "     V.LANGUAGECODE = ? AND ( V.INVOICEHEADER_ID = ? or V.PARENTINVOICEHEADER_ID = ? ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			// The same header id fills both placeholders, so rows match either on the invoice
			// itself or on its parent.
			stmt.setLong(2, invHeaderID);
			stmt.setLong(3, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Counts garments that are still to be returned for the given customer, invoice and language.
	 * For the CBD company it reads a separate view; the filters are the same in both cases. The
	 * customer number is bound as the second parameter, between the language and the header id.
	 */
	@Override
	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		boolean OK = false;
		boolean isCBD = false;

		try {
			isCBD = (CustomerCode.CBD.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()));
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

		try {
			// The STAYNR filter keeps rows where it is NULL or 0, or where it is from 20 up to 29.
			// For example, 25 is counted and 30 is not.
			if (isCBD)
				sqlStatement = "SELECT COUNT(*) FROM V_TOBERETURNEDGARMENTS_CBD V WHERE " + "    V.LANGUAGECODE = ? AND " + "    V.CUSTOMERNUMBER = ? AND " + "    V.INVOICEHEADER_ID = ? AND " + "    V.WEARERACTIVE < 0 AND "
						+ "    V.CUSTOMEROWNED = 'N' AND " + "    V.LANGUAGE_ID = V.CUSTOMERLANGUAGE_ID AND " + "    (nvl(V.STAYNR, 0) = 0 OR (V.STAYNR >= 20 AND V.STAYNR < 30)) ";
			else
				sqlStatement = "SELECT COUNT(*) FROM V_TOBERETURNEDGARMENTS V WHERE " + "    V.LANGUAGECODE = ? AND " + "    V.CUSTOMERNUMBER = ? AND " + "    V.INVOICEHEADER_ID = ? AND " + "    V.WEARERACTIVE < 0 AND "
						+ "    V.CUSTOMEROWNED = 'N' AND " + "    V.LANGUAGE_ID = V.CUSTOMERLANGUAGE_ID AND " + "    (nvl(V.STAYNR, 0) = 0 OR (V.STAYNR >= 20 AND V.STAYNR < 30)) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, customerNumber);
			stmt.setLong(3, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * True when the residual value check or the additions check finds rows. The additions check
	 * runs only when the residual check is false.
	 */
	@Override
	public boolean checkAppendixInvoiceAdditionsBNL(long invoiceID, String languageCode) throws ServerArchipelException {
		boolean ok = false;

		ok = checkAppendixGarmentCharges_ResidualValue(invoiceID, languageCode);
		if (!ok) {
			// A non-null language code only makes the additions check use the _BNL view; the code
			// itself is not bound there.
			ok = checkAppendixInvoiceAdditions(invoiceID, languageCode);
			if (!ok) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Passing null selects the plain additions view.
	 */
	@Override
	public boolean checkAppendixInvoiceAdditions(long invoiceID) throws ServerArchipelException {
		return checkAppendixInvoiceAdditions(invoiceID, null);
	}

	/**
	 * The languageCode argument only chooses between the two views; the query filters by invoice
	 * header alone.
	 */
	public boolean checkAppendixInvoiceAdditions(long invoiceID, String languageCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean OK = false;

		try {
			String sqlStatement = "select count(*) from v_invoiceaddition v where v.invoiceheader_id = ? ";
			if (languageCode != null) {
				sqlStatement = "select count(*) from v_invoiceaddition_BNL v where v.invoiceheader_id = ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);

				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return OK;
	}

	/**
	 * Returns the appendixes assigned to the delivery customer of the given invoice, limited to
	 * appendix types 12 or 11 and to a header of document type 1, sorted by code. Only id, code,
	 * description, type and report name are filled; the definition, user, timestamp and report
	 * type stay unset.
	 */
	@Override
	public ArrayList getDNAppendixesForDirectInvoice(long invoiceID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<InvoiceAppendix> appendixes = new ArrayList<InvoiceAppendix>();

		try {
			String sqlStatement = "select ia.invoiceappendix_id, ia.code, ia.description, ia.invoiceappendixtype, ia.reportname " + "from invoiceappendix ia, invoiceappendixpercustomer iac, invoiceheader h "
					+ "where ia.invoiceappendix_id = iac.invoiceappendix_id " + "      and iac.customer_id = h.deltocustomer_link_id " + "      and (ia.invoiceappendixtype = ? or ia.invoiceappendixtype = ?) " + "      and h.invoiceheader_id = ? and h.documenttype = ? "
					+ "order by ia.code ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 12);
			stmt.setInt(2, 11);
			stmt.setLong(3, invoiceID);
			stmt.setInt(4, 1);

			rs = stmt.executeQuery();

			while (rs.next()) {

				long id = rs.getLong(1);
				InvoiceAppendix ia = new InvoiceAppendix(id);

				ia.setCode(rs.getString(2));
				ia.setDescription(rs.getString(3));
				ia.setInvoiceAppendixType(rs.getInt(4));
				ia.setReportName(rs.getString(5));

				appendixes.add(ia);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return appendixes;
	}

	/**
	 * Maps a property name used in selection criteria to a column with a table alias. The match is
	 * exact and case-sensitive; any other name returns null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {

		if (property.equals("invoiceAppendixType"))
			return "IA.INVOICEAPPENDIXTYPE";
		else if (property.equals("directInvoice"))
			return "IAD.DIRECTINVOICE";
		else if (property.equals("reporttype"))
			return "IA.REPORTTYPE";

		return null;
	}

	/**
	 * Works like getCollection but always joins the definition table and never excludes any
	 * appendix type, whatever modules are enabled.
	 */
	@Override
	public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceAppendix> al = null;

		try {

			String sqlStatement = "SELECT ia.invoiceappendix_id, ia.code, ia.description, ia.invoiceappendixtype, ia.reportname, ia.invoiceAppendixDefinition_id, ia.systemuser_id, ia.timestamp, ia.reporttype " + "FROM " + "INVOICEAPPENDIX"
					+ " IA, INVOICEAPPENDIXDEFINITION IAD WHERE IA.invoiceAppendixDefinition_id = IAD.invoiceAppendixDefinition_id ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<InvoiceAppendix>(rs.getFetchSize());

			while (rs.next()) {

				long id = rs.getLong(1);

				InvoiceAppendix invoiceappendix = new InvoiceAppendix(id);

				invoiceappendix.setCode(rs.getString(2));
				invoiceappendix.setDescription(rs.getString(3));
				invoiceappendix.setInvoiceAppendixType(rs.getInt(4));
				invoiceappendix.setReportName(rs.getString(5));
				invoiceappendix.setInvoiceAppendixDefinition(new InvoiceAppendixDefinition(rs.getLong(6)));
				genericLoadInfo(invoiceappendix.getInvoiceAppendixDefinition());
				invoiceappendix.setSystemUserID(rs.getLong(7));
				invoiceappendix.setTimestamp(rs.getTimestamp(8));
				invoiceappendix.setReportType(rs.getInt(9));

				al.add(invoiceappendix);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * The argument is bound to customer_id, despite its name. The method returns true only when
	 * the customer has at least one appendix whose definition is marked for direct invoices. A
	 * missing row, a zero count and a handled exception all give false, and the finally block
	 * still closes resources on the early returns.
	 */
	@Override
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select count(*)  " + "from invoiceappendixdefinition iad, invoiceappendix ia, customer c, invoiceappendixpercustomer iapc  " + "where c.customer_id = ?  " + "and iapc.customer_id = c.customer_id  " +
					"and iapc.invoiceappendix_id = ia.invoiceappendix_id  " + "and ia.invoiceappendixdefinition_id = iad.invoiceappendixdefinition_id  " + "and iad.directinvoice = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerCode);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int count = rs.getInt(1);
				if (count <= 0) {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Selects one row per pair of an unarchived invoice header in the plant and an appendix
	 * assigned to its delivery customer, and passes each row to the archiving process. An appendix
	 * is taken when its last printed date equals the invoice date. It is also taken when that date
	 * is later and no newer invoice for the same bill-to customer, delivery customer and business
	 * unit falls on or before it.
	 */
	@Override
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, Plant plant, ProcessSaperionPDFArchiving process) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "" + "select ih.invoiceheader_id, ih.invoicenumber, ia.invoiceappendix_id, \n" + "ia.code, \n" + "ia.reportname, \n" + "ia.invoiceappendixtype, \n"
					+ "bu.code, \n" + "delt.customernumber, \n" + "l.code, \n" + "l.translatedescription, \n" + "debt.customernumber, \n" + "ih.invoicedate, \n" + "ih.startdate, \n" + "ih.enddate, \n" + "ih.startyear, \n"
					+ "ih.endyear, \n" + "ih.startweek, \n" + "ih.endweek, \n" + "ih.splitupcode, \n" + "pih.invoicenumber \n" + "  from invoiceheader              ih \n" + "  left outer join invoiceheader pih \n"
					+ "    on pih.invoiceheader_id = ih.parentinvoiceheader_id, \n" + "       businessunit               bu, \n" + "       invoiceappendixpercustomer iac, \n" + "       invoiceappendix            ia, \n"
					+ "       customer                   delt, \n" + "       languages                  l, \n" + "       customer                   debt \n" + " where ih.invoicebusinessunit_id = bu.businessunit_id \n" + "   and bu.plant_id = ? \n"
					+ "   and ih.documenttype = ? \n" + "   and ih.status_id = (select s.status_id \n" + "                         from status s \n" + "                        where s.statustype = ? \n" + "                          and s.code = ?) \n"
					+ "   and ih.pdfarchivedappendix = ? \n" + "   and ih.deltocustomer_link_id = delt.customer_id \n" + "   and delt.language_id = l.language_id \n"
					+ "   and ih.deltocustomer_link_id = iac.customer_id \n" + "   and ih.billtocustomer_link_id = debt.customer_id \n" + "   and ( iac.lastprinteddate = ih.invoicedate or \n"
					+ "       (iac.lastprinteddate > ih.invoicedate and (not exists \n" + "        (select 1 \n" + "            from invoiceheader ih2 \n"
					+ "           where ih2.billtocustomer_link_id = ih.billtocustomer_link_id \n" + "             and ih2.deltocustomer_link_id = ih.deltocustomer_link_id \n"
					+ "             and ih2.invoicebusinessunit_id = ih.invoicebusinessunit_id \n" + "             and ih2.invoicedate > ih.invoicedate \n"
					+ "             and ih2.invoicedate <= iac.lastprinteddate))) ) \n" + "   and iac.invoiceappendix_id = ia.invoiceappendix_id \n" + "   and ia.invoiceappendixtype <> ? and ia.reporttype <> ? order by ih.invoiceheader_id \n";

			// The seven binds are, in order: plant id, document type, status type, status code,
			// the archived flag value to select, the excluded appendix type, and the excluded
			// report type.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plant.getID());
			stmt.setInt(idx++, 1);
			stmt.setString(idx++, "IN");
			stmt.setString(idx++, "2");
			stmt.setString(idx++, "N");
			stmt.setInt(idx++, 18);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			InvoiceHeader ih = null;
			// Ids are taken to be positive, so -1 means that no invoice has been seen yet and the
			// > 0 checks skip flagging before the first row.
			long previousInvoiceID = -1;
			InvoiceAppendix ia = null;

			// Because the rows are sorted by header id, all appendixes of one invoice arrive
			// together. For example, rows for headers 5, 5 and 8 export both appendixes of 5; at
			// the first row of 8, header 5 is flagged and committed; header 8 is flagged after the
			// loop.
			while (rs.next()) {
				idx = 1;

				long id = rs.getLong(idx++);
				ih = new InvoiceHeader(id);

				ih.setInvoiceNumber(rs.getLong(idx++));
				id = rs.getLong(idx++);
				ia = new InvoiceAppendix(id);
				ia.setCode(rs.getString(idx++));
				ia.setReportName(rs.getString(idx++));
				ia.setInvoiceAppendixType(rs.getInt(idx++));
				BusinessUnit invoiceBU = new BusinessUnit();
				invoiceBU.setCode(rs.getString(idx++));
				ih.setInvoiceBusinessUnit(invoiceBU);
				Customer delToCust = new Customer();
				delToCust.setNumber(rs.getLong(idx++));
				Language language = new Language();
				language.setCode(rs.getString(idx++));
				// Only the exact value "Y" counts as true for the translate flag.
				language.setTranslateDescription((rs.getString(idx++)).equals("Y"));
				delToCust.setLanguage(language);
				ih.setCustomer(delToCust);
				Customer billToCust = new Customer();
				billToCust.setNumber(rs.getLong(idx++));
				ih.setBillToCustomer(billToCust);
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setStartDate(rs.getDate(idx++));
				ih.setEndDate(rs.getDate(idx++));
				ih.setStartYear(rs.getInt(idx++));
				ih.setEndYear(rs.getInt(idx++));
				ih.setStartWeek(rs.getInt(idx++));
				ih.setEndWeek(rs.getInt(idx++));
				ih.setSplitUpCode(rs.getString(idx++));

				// The parent invoice number comes from a left outer join, so it is set only when
				// the joined value is not NULL.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setParentInvoiceHeaderNumber(id);
				}
				// Export happens before flagging. If it fails partway, the current invoice stays
				// unflagged, so it still matches the query on the next run.
				process.exportInvoiceAppendix(sendReportsFromServer, ih, ia);
				// an invoice is marked as archived once all rows of the next invoice start
				if (previousInvoiceID != ih.getID()) {
					if (previousInvoiceID > 0) {
						updateColumn("invoiceheader", "pdfarchivedappendix", previousInvoiceID, "Y");
						// Committing after each invoice keeps the earlier flags even if a later
						// export fails.
						Transaction.commit();
					}
					previousInvoiceID = ih.getID();
				}
			}
			// The last invoice has no following row to trigger its flag, so it is flagged and
			// committed here.
			if (previousInvoiceID > 0) {
				updateColumn("invoiceheader", "pdfarchivedappendix", previousInvoiceID, "Y");
				Transaction.commit();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return;
	}
}
