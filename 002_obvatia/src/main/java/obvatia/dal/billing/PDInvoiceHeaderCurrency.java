/*
 * Maps InvoiceHeaderCurrency objects to rows of the INVOICEHEADERCURRENCY table through JDBC,
 * where a row is identified by invoice header ID, currency ID and currency type together. The
 * constructor hands the insert, update and delete SQL to the PDPOChild superclass, and create and
 * store both go through createOrStore, which binds values in the column order of those statements.
 * loadAll reads every row of one invoice header, load refreshes one object by its three-part key,
 * and getInvoiceHeaderCurrencies adds currency details and a per-currency VAT sum. The reads use
 * the connection from Transaction, close only the result set and statement through DbUtils, and
 * pass any exception to ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
Persist management of <code>InvoiceHeaderCurrency</code> objects.
 */
@Repository
public final class PDInvoiceHeaderCurrency extends PDPOChild<InvoiceHeaderCurrency> implements IPDInvoiceHeaderCurrency {

	/**
	 * The superclass receives the statement texts once, so the parameter order in createOrStore
	 * must keep matching the column lists of getSQLInsert and getSQLUpdate.
	 */
	public PDInvoiceHeaderCurrency() {
		super(	getSQLInsert(),
				getSQLUpdate(),
				getSQLDelete());
	}

	/**
	 * Returns an empty list when the header has no rows; if ExceptionHandlerServer.handle returns
	 * instead of throwing, the result is whatever list existed when the failure happened, or null
	 * if it came before the list was created.
	 */
	@Override
	public ArrayList<InvoiceHeaderCurrency> loadAll(long parentID) throws ServerArchipelException {
		Connection				con = Transaction.getConnection();
		PreparedStatement		stmtLoadAll = null;
		ResultSet				rs = null;
		ArrayList<InvoiceHeaderCurrency>	al = null;
		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<InvoiceHeaderCurrency>();
			while (rs.next()) {
				// Column 1 is INVOICEHEADER_ID, so each object takes its parent header's ID as its
				// own ID.
				long			id = rs.getLong(1);
				// Starting at 1 with pre-increment makes the first read column 2 (CURRENCY_ID) and
				// the last column 14 (TIMESTAMP), following the select list of getSQLSelectAll.
				int				index = 1;
				InvoiceHeaderCurrency		invoiceheadercurrency = new InvoiceHeaderCurrency(id);
				// Only the currency ID is set here; code and description stay unloaded.
				invoiceheadercurrency.setCurrency(new Currency(rs.getLong(++index)));
				invoiceheadercurrency.setInvoiceCurrencyType(rs.getInt(++index));
				invoiceheadercurrency.setExchangeRateDate(rs.getDate(++index));
				invoiceheadercurrency.setExchangeRate(rs.getDouble(++index));
				invoiceheadercurrency.setCreditSqueezeAmount(rs.getDouble(++index));
				invoiceheadercurrency.setRoundingAmount(rs.getDouble(++index));
				invoiceheadercurrency.setPreBillAmount(rs.getDouble(++index));
				invoiceheadercurrency.setTotalAmountExclVAT(rs.getDouble(++index));
				invoiceheadercurrency.setPayThisAmount(rs.getDouble(++index));
				invoiceheadercurrency.setPaidAmount(rs.getDouble(++index));
				invoiceheadercurrency.setUnderUseAmount(rs.getDouble(++index));
				invoiceheadercurrency.setSystemUserID(rs.getLong(++index));
				invoiceheadercurrency.setTimestamp(rs.getTimestamp(++index));
				al.add(invoiceheadercurrency);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	@Override
	public void load(InvoiceHeaderCurrency invoiceheadercurrency) throws ServerArchipelException {
		// The object's ID, currency and type must already be set, because they form the key; a
		// null currency fails before the query runs.
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, invoiceheadercurrency.getID());
			stmt.setLong(++index, invoiceheadercurrency.getCurrency().getID());
			stmt.setInt(++index, invoiceheadercurrency.getInvoiceCurrencyType());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading restarts at column 2 because column 1 only repeats the header ID used as
				// the key.
				index = 2;
				invoiceheadercurrency.setCurrency(new Currency(rs.getLong(index))); index++;
				invoiceheadercurrency.setInvoiceCurrencyType(rs.getInt(index)); index++;
				invoiceheadercurrency.setExchangeRateDate(rs.getDate(index)); index++;
				invoiceheadercurrency.setExchangeRate(rs.getDouble(index)); index++;
				invoiceheadercurrency.setCreditSqueezeAmount(rs.getDouble(index)); index++;
				invoiceheadercurrency.setRoundingAmount(rs.getDouble(index)); index++;
				invoiceheadercurrency.setPreBillAmount(rs.getDouble(index)); index++;
				invoiceheadercurrency.setTotalAmountExclVAT(rs.getDouble(index)); index++;
				invoiceheadercurrency.setPayThisAmount(rs.getDouble(index)); index++;
				invoiceheadercurrency.setPaidAmount(rs.getDouble(index)); index++;
				invoiceheadercurrency.setUnderUseAmount(rs.getDouble(index)); index++;
				invoiceheadercurrency.setSystemUserID(rs.getLong(index)); index++;
				invoiceheadercurrency.setTimestamp(rs.getTimestamp(index)); index++;
			} else {
				// A missing row is raised as an SQLException carrying NO_DATA_FOUND so that it
				// reaches the same handler as driver errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Insert binds the key to parameters 1 to 3 and the data to 4 to 14; update binds the data to
	 * 1 to 11 and the key to 12 to 14, where it fills the where clause. parentID is not bound: the
	 * object's own ID supplies INVOICEHEADER_ID. The returned ID is 0 in both cases.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, InvoiceHeaderCurrency invoiceheadercurrency, long sysUserID, boolean createOperation)
	throws SQLException {
		long id = 0L;
		int index = 1;
		if (createOperation) {
			stmt.setLong(index, invoiceheadercurrency.getID()); index++;
			stmt.setLong(index, invoiceheadercurrency.getCurrency().getID()); index++;
			stmt.setInt(index, invoiceheadercurrency.getInvoiceCurrencyType()); index++;
		}
		stmt.setDate(index, invoiceheadercurrency.getExchangeRateDate()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getExchangeRate()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getCreditSqueezeAmount()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getRoundingAmount()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getPreBillAmount()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getTotalAmountExclVAT()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getPayThisAmount()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getPaidAmount()); index++;
		stmt.setDouble(index, invoiceheadercurrency.getUnderUseAmount()); index++;
		stmt.setLong(index, sysUserID); index++;
		// The stored timestamp is the time of binding, not the one held by the object.
		stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis())); index++;
		if (!createOperation) {
			// key fields go last in the update's where clause
			stmt.setLong(index, invoiceheadercurrency.getID()); index++;
			stmt.setLong(index, invoiceheadercurrency.getCurrency().getID()); index++;
			stmt.setInt(index, invoiceheadercurrency.getInvoiceCurrencyType()); index++;
		}
		int rows = stmt.executeUpdate();
		// Only updates check the row count, because an update matching no key changes zero rows
		// without an error; a failed insert raises its own SQLException.
		if (!createOperation) {
			if (rows ==0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, InvoiceHeaderCurrency invoiceheadercurrency, long sysUserID)
	throws SQLException {
		return createOrStore(stmt, parentID, invoiceheadercurrency, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, InvoiceHeaderCurrency invoiceheadercurrency, long sysUserID)
	throws SQLException {
		createOrStore(stmt, parentID, invoiceheadercurrency, sysUserID, false);
	}

	/**
	 * Returns -1 for every object; the cast only throws if the object is not an
	 * InvoiceHeaderCurrency.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		InvoiceHeaderCurrency invoiceheadercurrency = (InvoiceHeaderCurrency)po;
		return -1;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		InvoiceHeaderCurrency invoiceheadercurrency = (InvoiceHeaderCurrency)po;
		return invoiceheadercurrency.toString();
	}

	/**
	 * The order of the selected columns is what the index-based reads in loadAll and load depend
	 * on.
	 */
	private static String getSQLSelectAll() {
		return
			" select INVOICEHEADER_ID, CURRENCY_ID, INVOICECURRENCYTYPE, EXCHANGERATEDATE, EXCHANGERATE, CREDITSQUEEZEAMOUNT, ROUNDINGAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, PAIDAMOUNT, UNDERUSEAMOUNT, SYSTEMUSER_ID, TIMESTAMP " +
			" from INVOICEHEADERCURRENCY " +
			" where INVOICEHEADER_ID = ? ";
	}

	/**
	 * The three placeholders are bound in load in the order header ID, currency ID, currency type.
	 */
	private static String getSQLSelectOneRecord() {
		return
			" select INVOICEHEADER_ID, CURRENCY_ID, INVOICECURRENCYTYPE, EXCHANGERATEDATE, EXCHANGERATE, CREDITSQUEEZEAMOUNT, ROUNDINGAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, PAIDAMOUNT, UNDERUSEAMOUNT, SYSTEMUSER_ID, TIMESTAMP " +
			" from INVOICEHEADERCURRENCY " +
			" where INVOICEHEADER_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ?";
	}

	/**
	 * The count passed to getParams must stay equal to the 14 listed columns, which createOrStore
	 * binds in the same order on insert.
	 */
	private static String getSQLInsert() {
		return
			" insert into INVOICEHEADERCURRENCY " +
			" (INVOICEHEADER_ID, CURRENCY_ID, INVOICECURRENCYTYPE, EXCHANGERATEDATE, EXCHANGERATE, CREDITSQUEEZEAMOUNT, ROUNDINGAMOUNT, PREBILLAMOUNT, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, PAIDAMOUNT, UNDERUSEAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) " +
			" values ( " + getParams(14) + " )";
	}

	private static String getSQLUpdate() {
		return
			" update INVOICEHEADERCURRENCY  set " +
			" EXCHANGERATEDATE = ?, EXCHANGERATE = ?, CREDITSQUEEZEAMOUNT = ?, ROUNDINGAMOUNT = ?, PREBILLAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, PAYTHISAMOUNT = ?, PAIDAMOUNT = ?, UNDERUSEAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			" where INVOICEHEADER_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ?";
	}

	/**
	 * Keyed only by the header ID, so one delete removes the rows of every currency and type of
	 * that invoice header.
	 */
	private static String getSQLDelete() {
		return " delete from INVOICEHEADERCURRENCY where INVOICEHEADER_ID = ? ";
	}


	/**
	 * Without an "invoiceheader_id" condition the ID stays -1, both header filters are left out of
	 * the SQL, and rows of all headers are returned, with VAT summed over matching lines of every
	 * header; the condition value must be a Long, or the cast throws.
	 */
	@Override
	public ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException {
		Connection				con = Transaction.getConnection();
		PreparedStatement		stmt = null;
		ResultSet				rs = null;
		ArrayList<InvoiceHeaderCurrency>	al = null;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("invoiceheader_id");
		long invoiceHeaderID = -1;
		if (co != null) {
			invoiceHeaderID = (Long)co.value;
		}
		try {
			// the sub-select sums the VAT amounts of the invoice lines of type 18 per currency
			String sqlStatement = 
						"select\tIHC.INVOICECURRENCYTYPE, \t\t\t\t" +
							"IHC.CURRENCY_ID," +
						   "        C.CODE," + 
						   "        C.DESCRIPTION," + 
						   "        C.INVOICEAMOUNTDECIMALS," + 
						   "       IHC.TOTALAMOUNTEXCLVAT," + 
						   "        IHC.PAYTHISAMOUNT," + 
						   "        IHC.ROUNDINGAMOUNT," + 
						   "        IHC.EXCHANGERATE," + 
						   "        IHC.EXCHANGERATEDATE," + 
						   "        IHC.SYSTEMUSER_ID," +
						   "        IHC.TIMESTAMP," +
						   "        (select sum(ILC.VATAMOUNT)" + 
						      "           from INVOICELINEVARIOUSCURRENCY ILC, INVOICELINE IL" + 
						     "          where ILC.INVOICELINE_ID = IL.INVOICELINE_ID and IL.INVOICELINETYPE_ID = 18" +
						     (invoiceHeaderID != -1 ? 
						       " and IL.INVOICEHEADER_ID = ?" : "") + 
						       "           and ILC.INVOICECURRENCYTYPE = IHC.INVOICECURRENCYTYPE " +
						       "           and ILC.CURRENCY_ID = IHC.CURRENCY_ID) " +
							"  from INVOICEHEADERCURRENCY IHC, CURRENCY C " +
							" where IHC.CURRENCY_ID = C.CURRENCY_ID " +
							(invoiceHeaderID != -1 ? " and IHC.INVOICEHEADER_ID = ?" : "") +   
							" order by IHC.INVOICECURRENCYTYPE"; 
			// The subquery's placeholder comes first in the SQL text, so the same header ID is
			// bound twice, to parameters 1 and 2; both filters are added or left out together,
			// which keeps the count in step.
			stmt = con.prepareStatement(sqlStatement);
			int index = 0;
			if (invoiceHeaderID != -1) {
				stmt.setLong(++index, invoiceHeaderID);
				stmt.setLong(++index, invoiceHeaderID); 
			}
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity; the list grows as rows are added.
			al = new ArrayList<InvoiceHeaderCurrency> (rs.getFetchSize());
			while (rs.next()) {
				index = 0;
				// The header ID is not selected, so each object gets the filter value: with a
				// filter of 42 every object has ID 42, and without one every object has ID -1.
				InvoiceHeaderCurrency ihCurrency = new InvoiceHeaderCurrency(invoiceHeaderID);
				ihCurrency.setInvoiceCurrencyType(rs.getInt(++index));
				ihCurrency.setCurrency(new Currency(rs.getLong(++index)));
				ihCurrency.getCurrency().setCode(rs.getString(++index));
				ihCurrency.getCurrency().setDescription(rs.getString(++index));
				ihCurrency.getCurrency().setInvoiceAmountDecimals(rs.getInt(++index));
				ihCurrency.setTotalAmountExclVAT(rs.getDouble(++index));
				ihCurrency.setPayThisAmount(rs.getDouble(++index));
				ihCurrency.setRoundingAmount(rs.getDouble(++index));
				ihCurrency.setExchangeRate(rs.getDouble(++index));
				ihCurrency.setExchangeRateDate(rs.getDate(++index));
				ihCurrency.setSystemUserID(rs.getLong(++index));
				ihCurrency.setTimestamp(rs.getTimestamp(++index));
				// Column 13 is the subquery sum; when no type-18 lines match, SQL returns NULL and
				// getDouble yields 0.
				ihCurrency.setTotalVATAmount(rs.getDouble(++index));
				al.add(ihCurrency);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
