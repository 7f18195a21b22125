/*
 * Keeps an invoice line's amounts in further currencies in INVOICELINEVARIOUSCURRENCY, one row per
 * line, currency and currency type. The constructor passes the insert, update and delete texts to
 * PDPOChild and sets LOAD and REMOVE_ALL. load, store and remove all bind the same three-part key
 * taken from the object, with currencyID turning a missing currency into 0. loadAll lists every
 * row of a line. load fills one object whose line, currency and type are set before the call.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the amounts of an invoice line in other currencies (table
 * INVOICELINEVARIOUSCURRENCY). The object's ID is the invoice line; a row is keyed by invoice
 * line, currency and currency type (1 invoice currency, 2 plant currency).
 */
@Repository
public class PDInvoiceLineVariousCurrency extends PDPOChild<InvoiceLineVariousCurrency> implements IPDInvoiceLineVariousCurrency
{
	/**
	 * Left without a where clause so LOAD and loadAll each append their own condition; the
	 * trailing space keeps the join valid.
	 */
	private static final String SELECT = "select INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, OVERAMOUNT, VATAMOUNT, SYSTEMUSER_ID, TIMESTAMP "
			+ "from INVOICELINEVARIOUSCURRENCY ";

	public PDInvoiceLineVariousCurrency()
	{
		super("insert into INVOICELINEVARIOUSCURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, OVERAMOUNT, VATAMOUNT, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update INVOICELINEVARIOUSCURRENCY set PRICE = ?, OVERAMOUNT = ?, VATAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where INVOICELINE_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ?",
				"delete from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ?");
		LOAD = SELECT + "where INVOICELINE_ID = ? and CURRENCY_ID = ? and INVOICECURRENCYTYPE = ?";
		// Narrows by line only, so it drops the line's amounts in every currency and type at once.
		REMOVE_ALL = "delete from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ?";
	}

	private static long currencyID(InvoiceLineVariousCurrency po)
	{
		// 0 stands for no currency, so reads and writes for such an object match only rows stored
		// with CURRENCY_ID 0.
		return po.getCurrency() != null ? po.getCurrency().getID() : 0;
	}

	private static void read(ResultSet rs, InvoiceLineVariousCurrency po) throws SQLException
	{
		// A Currency is built from whatever the column holds, including 0 for NULL, so the object
		// has a currency after every read.
		po.setCurrency(new Currency(rs.getLong(2)));
		po.setInvoiceCurrencyType(rs.getInt(3));
		po.setPrice(rs.getDouble(4));
		po.setOverAmount(rs.getDouble(5));
		po.setVatAmount(rs.getDouble(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	/** The amounts of the invoice line in all its currencies. */
	@Override
	public ArrayList<InvoiceLineVariousCurrency> loadAll(long invoiceLineID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceLineVariousCurrency> list = new ArrayList<InvoiceLineVariousCurrency>();
		try
		{
			// Ordered by type, then currency; for example, all type 1 rows come before any type 2
			// row.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where INVOICELINE_ID = ? order by INVOICECURRENCYTYPE, CURRENCY_ID");
			DbUtils.bind(stmt, invoiceLineID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				InvoiceLineVariousCurrency po = new InvoiceLineVariousCurrency(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Loads the amounts of the line (ID) in the currency and currency type set on the object;
	 * a missing row is NO_DATA_FOUND (NoDataFoundException for the callers that look it up).
	 */
	@Override
	public void load(InvoiceLineVariousCurrency po) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			// Key parameters follow LOAD's where clause: line, currency, type.
			DbUtils.bind(stmt, po.getID(), currencyID(po), po.getInvoiceCurrencyType());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e, false);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, InvoiceLineVariousCurrency po, long sysUserID) throws Exception
	{
		// Binds the key first, then the amounts, user and time, in the insert's column order;
		// returns the parent line as the object's ID.
		DbUtils.bind(stmt, parentID, currencyID(po), po.getInvoiceCurrencyType(), po.getPrice(), po.getOverAmount(), po.getVatAmount(),
				sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return parentID;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, InvoiceLineVariousCurrency po, long sysUserID) throws Exception
	{
		// The three amounts are the only values updated; the key is bound last for the where
		// clause, so a changed currency or type on the object targets a different row.
		DbUtils.bind(stmt, po.getPrice(), po.getOverAmount(), po.getVatAmount(), sysUserID, new Timestamp(System.currentTimeMillis()),
				parentID, currencyID(po), po.getInvoiceCurrencyType());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long id, InvoiceLineVariousCurrency po) throws SQLException
	{
		// Binds the object's own ID rather than the id argument; if no row is deleted,
		// NO_DATA_FOUND is raised.
		DbUtils.bind(stmt, po.getID(), currencyID(po), po.getInvoiceCurrencyType());
		if (stmt.executeUpdate() < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineVariousCurrency po) throws Exception
	{
		// Ignores the given statement; load prepares its own from LOAD.
		load(po);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		return po.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		InvoiceLineVariousCurrency ilvc = (InvoiceLineVariousCurrency) po;
		return "Invoice line " + ilvc.getID() + " currency " + currencyID(ilvc) + " type " + ilvc.getInvoiceCurrencyType();
	}
}
