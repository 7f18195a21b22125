/*
 * Reads and writes the budget protection of a customer's product lines: four yes/no components
 * plus two percentages, kept as separate rows per line for garment (1) and linen (2). Single rows
 * go through the CREATE, STORE and LOAD statements the constructor sets for the
 * PersistenceDelegate base; their bind order comes from values and their read order from SELECT
 * via toProtection. Changes to a customer's protection are spread over its lines of one product
 * type by storeChanged, which issues one update per changed column, and by createAll, which
 * inserts rows for lines that have none. The remaining methods are reads filtered by customer,
 * product type or component.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.execute;
import static obvatia.dal.SqlRows.longs;
import static obvatia.dal.SqlRows.now;
import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toDouble;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toTimestamp;
import static obvatia.dal.SqlRows.isYes;
import static obvatia.dal.SqlRows.yn;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.MmpSpecificPercentage;
import obvatia.bl.customer.PLPCBudgetProtection;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PLPCBUDGETPROTECTION: the budget protection components (maintenance,
 * set-up, loss, repair) and percentages installed on a product line of a customer, kept apart for
 * garment (PRODUCTTYPE 1) and linen (PRODUCTTYPE 2) lines; STATUS holds how the protection was
 * installed (for the defined products or for all products).
 */
@Repository
public class PDPLPCBudgetProtection extends PersistenceDelegate<PLPCBudgetProtection> implements IPDPLPCBudgetProtection
{
	/**
	 * These codes are the values written to and filtered on in the PRODUCTTYPE column.
	 */
	private static final int PRODUCTTYPE_GARMENT = 1;
	private static final int PRODUCTTYPE_LINEN = 2;

	/**
	 * Twelve columns follow the id, so the createAll insert needs 13 placeholders.
	 * MMPSPECIFICPERCENTAGE comes before MBYOPERCENTAGE here, and the insert's values keep that
	 * order.
	 */
	private static final String COLUMNS = "PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCTTYPE, GARMENTMAINTENANCE, GARMENTSETUP, GARMENTLOSS, GARMENTREPAIR, "
			+ "MMPSPECIFICPERCENTAGE, MBYOPERCENTAGE, STATUS, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * toProtection reads these nine columns by position, so a change here must be matched there
	 * and in the getters of loadInfo and getCollection.
	 */
	private static final String SELECT = "select PLPCBUDGETPROTECTION_ID, GARMENTMAINTENANCE, GARMENTSETUP, GARMENTLOSS, GARMENTREPAIR, MMPSPECIFICPERCENTAGE, "
			+ "MBYOPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from PLPCBUDGETPROTECTION ";

	public PDPLPCBudgetProtection()
	{
		// This insert writes neither the line, the customer, the product type nor the status. Rows
		// made through create carry only the flags, percentages, user and time.
		CREATE = "insert into PLPCBUDGETPROTECTION (PLPCBUDGETPROTECTION_ID, GARMENTMAINTENANCE, GARMENTSETUP, GARMENTLOSS, GARMENTREPAIR, "
				+ "MMPSPECIFICPERCENTAGE, MBYOPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update PLPCBUDGETPROTECTION set GARMENTMAINTENANCE = ?, GARMENTSETUP = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, MMPSPECIFICPERCENTAGE = ?, "
				+ "MBYOPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPCBUDGETPROTECTION_ID = ?";
		REMOVE = "delete from PLPCBUDGETPROTECTION where PLPCBUDGETPROTECTION_ID = ?";
		LOAD = SELECT + "where PLPCBUDGETPROTECTION_ID = ?";
		TABLENAME = "PLPCBUDGETPROTECTION";
		TABLENAME_ID = "PLPCBUDGETPROTECTION_ID";
	}

	/**
	 * Returns the four flags as yes/no values, then the MMP and MBYO percentages. This is the
	 * order of the CREATE columns after the id and of the STORE set list.
	 */
	private static Object[] values(PLPCBudgetProtection p)
	{
		return new Object[] { yn(p.isGarmentMaintenance()), yn(p.isGarmentSetup()), yn(p.isGarmentLoss()), yn(p.isGarmentRepair()),
				p.getMmpSpecificPercentage(), p.getMBYOPercentage() };
	}

	@Override
	public long create(PreparedStatement stmt, PLPCBudgetProtection p, long sysUserID) throws Exception
	{
		// The id is drawn before the insert and written back to p only after executeUpdate
		// returns.
		long id = getTableNextID(Transaction.getConnection(), "PLPCBUDGETPROTECTION");
		Object[] v = values(p);
		DbUtils.bind(stmt, id, v[0], v[1], v[2], v[3], v[4], v[5], sysUserID, now());
		stmt.executeUpdate();
		p.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBudgetProtection p, long sysUserID) throws Exception
	{
		Object[] v = values(p);
		DbUtils.bind(stmt, v[0], v[1], v[2], v[3], v[4], v[5], sysUserID, now(), p.getID());
		// Zero updated rows means the id is gone, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Expects r in SELECT order: id, four Y/N flags, MMP, MBYO, user, timestamp.
	 */
	private static PLPCBudgetProtection toProtection(Object[] r)
	{
		PLPCBudgetProtection p = new PLPCBudgetProtection(toLong(r[0]));
		p.setGarmentMaintenance(isYes(r[1]));
		p.setGarmentSetup(isYes(r[2]));
		p.setGarmentLoss(isYes(r[3]));
		p.setGarmentRepair(isYes(r[4]));
		p.setMmpSpecificPercentage(toDouble(r[5]));
		p.setMBYOPercentage(toDouble(r[6]));
		p.setSystemUserID(toLong(r[7]));
		p.setTimestamp(toTimestamp(r[8]));
		return p;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBudgetProtection p) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, p.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reusing toProtection shares the yes/no decoding. The values are then copied onto the
			// caller's object so it keeps its identity.
			PLPCBudgetProtection read = toProtection(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
					rs.getDouble(6), rs.getDouble(7), rs.getLong(8), rs.getTimestamp(9) });
			p.setGarmentMaintenance(read.isGarmentMaintenance());
			p.setGarmentSetup(read.isGarmentSetup());
			p.setGarmentLoss(read.isGarmentLoss());
			p.setGarmentRepair(read.isGarmentRepair());
			p.setMmpSpecificPercentage(read.getMmpSpecificPercentage());
			p.setMBYOPercentage(read.getMBYOPercentage());
			p.setSystemUserID(read.getSystemUserID());
			p.setTimestamp(read.getTimestamp());
		}
		finally
		{
			// Only the result set is closed here; the statement is left to its caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<PLPCBudgetProtection> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<PLPCBudgetProtection> list = new ArrayList<PLPCBudgetProtection>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With no criteria there is no where clause, and every row is returned by id.
			String where = sc == null ? null : getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by PLPCBUDGETPROTECTION_ID");
			// Variables are bound only when a where clause was built, so the statement and its
			// parameters stay in step.
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(toProtection(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
						rs.getDouble(6), rs.getDouble(7), rs.getLong(8), rs.getTimestamp(9) }));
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only these two properties can be filtered on; any other property throws
		// IllegalArgumentException.
		switch (property)
		{
		case "customer":
			return "CUSTOMER_ID";
		case "productListPerCustomer":
			return "PRODUCTLISTPERCUSTOMER_ID";
		default:
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** Whether a line of the customer of the product type has at least one protection component. */
	@Override
	public boolean isPLPCBudgetProtected(long customerId, int productType) throws ServerArchipelException
	{
		return !getPLPCBudgetProtected(customerId, productType).isEmpty();
	}

	/** The protections of the customer's lines of the product type that have at least one component. */
	@Override
	public List<PLPCBudgetProtection> getPLPCBudgetProtected(long customerId, int productType) throws ServerArchipelException
	{
		List<PLPCBudgetProtection> list = new ArrayList<PLPCBudgetProtection>();
		// A line counts as protected when any of the four components is 'Y'. Percentages alone do
		// not count.
		for (Object[] r : rows(SELECT + "where CUSTOMER_ID = ? and PRODUCTTYPE = ? and (GARMENTMAINTENANCE = 'Y' or GARMENTSETUP = 'Y' "
				+ "or GARMENTLOSS = 'Y' or GARMENTREPAIR = 'Y') order by PLPCBUDGETPROTECTION_ID", customerId, productType))
			list.add(toProtection(r));
		return list;
	}

	@Override
	public PLPCBudgetProtection getPLPCBudgetProtection(long budgetProtectionId) throws ServerArchipelException
	{
		ArrayList<Object[]> r = rows(SELECT + "where PLPCBUDGETPROTECTION_ID = ?", budgetProtectionId);
		// Returns null when no row has the id.
		return r.isEmpty() ? null : toProtection(r.get(0));
	}

	/**
	 * The material maintenance percentages of the customer's protected lines (the caller passes the
	 * customer id), as percentage prices of the product line.
	 */
	@Override
	public List<MmpSpecificPercentage> getPLPCMaterialProtectionPercentage(long customerId) throws ServerArchipelException
	{
		List<MmpSpecificPercentage> list = new ArrayList<MmpSpecificPercentage>();
		// Only rows with maintenance on and a non-zero MMP percentage are returned. Each
		// percentage takes the protection row's id, and its price holds the percentage.
		for (Object[] r : rows("select PLPCBUDGETPROTECTION_ID, MMPSPECIFICPERCENTAGE from PLPCBUDGETPROTECTION where CUSTOMER_ID = ? "
				+ "and GARMENTMAINTENANCE = 'Y' and MMPSPECIFICPERCENTAGE <> 0 order by PLPCBUDGETPROTECTION_ID", customerId))
		{
			MmpSpecificPercentage percentage = new MmpSpecificPercentage(toLong(r[0]));
			percentage.setPrice(toDouble(r[1]));
			list.add(percentage);
		}
		return list;
	}

	@Override
	public void storeAllPLPCGarmentBudgetProtectionForCustomer(CustomerBudgetProtection edited, CustomerBudgetProtection original, int status)
			throws ServerArchipelException
	{
		storeChanged(edited, original, PRODUCTTYPE_GARMENT, status);
	}

	@Override
	public void storeAllPLPCLinenBudgetProtectionForCustomer(CustomerBudgetProtection edited, CustomerBudgetProtection original, int status)
			throws ServerArchipelException
	{
		storeChanged(edited, original, PRODUCTTYPE_LINEN, status);
	}

	/**
	 * Puts the components and percentages the customer's protection changed on the customer's lines
	 * of the product type; the lines keep the values the edit did not change.
	 */
	private void storeChanged(CustomerBudgetProtection edited, CustomerBudgetProtection original, int productType, int status) throws ServerArchipelException
	{
		// The protection's id is used as the customer id of the lines.
		long customerID = edited.getID();
		// Here MBYO comes before MMP, unlike in values. columns, now and before must keep the same
		// order, index for index.
		String[] columns = { "GARMENTMAINTENANCE", "GARMENTSETUP", "GARMENTLOSS", "GARMENTREPAIR", "MBYOPERCENTAGE", "MMPSPECIFICPERCENTAGE" };
		Object[] now = { yn(edited.isGarmentMaintenance()), yn(edited.isGarmentSetup()), yn(edited.isGarmentLoss()), yn(edited.isGarmentRepair()),
				edited.getMBYOPercentage(), edited.getMaterialMaintenacePercentage() };
		// Without an original every entry is null, so all six columns differ and are written.
		Object[] before = original == null ? new Object[columns.length] : new Object[] { yn(original.isGarmentMaintenance()), yn(original.isGarmentSetup()),
				yn(original.isGarmentLoss()), yn(original.isGarmentRepair()), original.getMBYOPercentage(), original.getMaterialMaintenacePercentage() };
		for (int i = 0; i < columns.length; i++)
		{
			// Each changed column becomes its own update over all the customer's lines of the
			// type, and each also sets the status. For example, if only the loss component changes
			// from N to Y, a single update sets GARMENTLOSS. Percentages are compared as boxed
			// Double values.
			if (!now[i].equals(before[i]))
				execute("update PLPCBUDGETPROTECTION set " + columns[i] + " = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where CUSTOMER_ID = ? and PRODUCTTYPE = ?", now[i], status, getSysUserID(), now(), customerID, productType);
		}
	}

	@Override
	public void createAllPLPCGarmentBudgetProtectionForCustomer(CustomerBudgetProtection protection) throws ServerArchipelException
	{
		createAll(protection, PRODUCTTYPE_GARMENT);
	}

	@Override
	public void createAllPLPCLinenBudgetProtectionForCustomer(CustomerBudgetProtection protection) throws ServerArchipelException
	{
		createAll(protection, PRODUCTTYPE_LINEN);
	}

	/** A protection of the product type with the customer's components on every product line of the customer without one. */
	private void createAll(CustomerBudgetProtection protection, int productType) throws ServerArchipelException
	{
		long customerID = protection.getID();
		// Only lines that have no protection row of this product type yet are selected, so a
		// repeat call inserts nothing for lines already covered.
		for (long plpcID : longs("select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and not exists "
				+ "(select 1 from PLPCBUDGETPROTECTION B where B.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and B.PRODUCTTYPE = ?) "
				+ "order by PLPC.PRODUCTLISTPERCUSTOMER_ID", customerID, productType))
		{
			// Status 0 marks a protection copied from the customer. The values follow COLUMNS,
			// with MMP before MBYO.
			execute("insert into PLPCBUDGETPROTECTION (PLPCBUDGETPROTECTION_ID, " + COLUMNS + ") values (" + getParams(13) + ")",
					getSequenceNextVal("SEQ_PLPCBUDGETPROTECTION"), plpcID, customerID, productType, yn(protection.isGarmentMaintenance()),
					yn(protection.isGarmentSetup()), yn(protection.isGarmentLoss()), yn(protection.isGarmentRepair()),
					protection.getMaterialMaintenacePercentage(), protection.getMBYOPercentage(), 0, getSysUserID(), now());
		}
	}

	/** Marks the linen protections of the product's lines with the status of a protection installed for all products. */
	@Override
	public void storeAllPLPCLinenBudgetProtectionForProduct(long productId, int status) throws ServerArchipelException
	{
		// Reaches the product's lines through PRODUCTLISTPERCUSTOMER and changes only their linen
		// rows.
		execute("update PLPCBUDGETPROTECTION set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTTYPE = ? and PRODUCTLISTPERCUSTOMER_ID in "
				+ "(select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = ?)", status, getSysUserID(), now(),
				PRODUCTTYPE_LINEN, productId);
	}

	/** The MBYO percentage of the customer's budget protection; 0 without one. */
	@Override
	public double getMBYOPercentage(long customerId) throws ServerArchipelException
	{
		// Reads CUSTOMERBUDGETPROTECTION rather than this table, and takes the first row returned.
		ArrayList<Object[]> r = rows("select MBYOPERCENTAGE from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?", customerId);
		return r.isEmpty() ? 0 : toDouble(r.get(0)[0]);
	}
}
