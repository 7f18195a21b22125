/*
 * Reads and writes the rows that tie a customer to general discount lists per price type, and
 * confirms or deletes the customer's wash and rent discounts that wait for ratification. The
 * persistence base runs the CREATE, STORE, LOAD and REMOVE statements built in the constructor
 * through create, store and loadInfo. values and read both follow the order of VALUE_COLUMNS, so
 * one bind array serves the insert and the update. The ratification methods choose their table
 * through table(priceType), find pending rows by the maximum start date, and on confirmation copy
 * the stored ratification start date into the start date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for DISCOUNTLISTPERCUSTOMER: the general discount lists a customer uses per
 * price type, with priority and period; and the ratification of the customer's own wash (price
 * type 1) and rent (2) discounts. A discount waiting for ratification starts on the maximum date
 * and keeps the date it is to start on in RATIFICATIONSTARTDATE.
 */
@Repository
public class PDDiscountListPerCustomer extends PersistenceDelegate<DiscountListPerCustomer> implements IPDDiscountListPerCustomer
{
	/**
	 * The eight value columns, in bind and read order: values() binds them in this order and
	 * read() reads them from column 2 on, so a column added here must be handled in both.
	 */
	private static final String VALUE_COLUMNS = "CUSTOMER_ID, GENERALDISCOUNTLIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Adds the DLPC alias to every column: replacing each ", " with ", DLPC." covers all but the
	 * first, which the literal "DLPC." covers. Column 1 is the id and columns 2 to 9 are the value
	 * columns.
	 */
	private static final String SELECT = "select DLPC.DISCOUNTLISTPERCUSTOMER_ID, DLPC." + VALUE_COLUMNS.replace(", ", ", DLPC.")
			+ " from DISCOUNTLISTPERCUSTOMER DLPC ";

	public PDDiscountListPerCustomer()
	{
		// Nine parameters: the eight value columns, then the id, which is the order values()
		// returns.
		CREATE = "insert into DISCOUNTLISTPERCUSTOMER (" + VALUE_COLUMNS + ", DISCOUNTLISTPERCUSTOMER_ID) values (" + getParams(9) + ")";
		// Turning each "," into " = ?," and then appending " = ?" gives eight assignments, with
		// the id in the where clause: nine parameters in the same order as the insert, so values()
		// binds both statements.
		STORE = "update DISCOUNTLISTPERCUSTOMER set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where DISCOUNTLISTPERCUSTOMER_ID = ? ";
		LOAD = SELECT + "where DLPC.DISCOUNTLISTPERCUSTOMER_ID = ? ";
		REMOVE = "delete from DISCOUNTLISTPERCUSTOMER where DISCOUNTLISTPERCUSTOMER_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, DiscountListPerCustomer dl, long sysUserID) throws Exception
	{
		// The id is taken before the insert but set on the object only after execute returns, so a
		// failed insert leaves the object's id unchanged.
		long id = getTableNextID(Transaction.getConnection(), "DISCOUNTLISTPERCUSTOMER");
		DbUtils.bind(stmt, values(dl, sysUserID, id));
		stmt.execute();
		dl.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DiscountListPerCustomer dl, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(dl, sysUserID, dl.getID()));
		// An update that touches no row means the id no longer exists, and it is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static Object[] values(DiscountListPerCustomer dl, long sysUserID, long id)
	{
		// A missing customer or list is bound as NULL. The timestamp is the current time rather
		// than the object's, so each write refreshes it.
		return new Object[] { dl.getCustomer() != null ? dl.getCustomer().getID() : null,
				dl.getGeneralDiscountList() != null ? dl.getGeneralDiscountList().getID() : null, dl.getPriceType(), dl.getPriority(),
				dl.getDateActive(), dl.getDateInactive(), sysUserID, new Timestamp(System.currentTimeMillis()), id };
	}

	private static void read(ResultSet rs, DiscountListPerCustomer dl) throws SQLException
	{
		// Starts at column 2 because column 1 holds the id, which callers set when they build the
		// object.
		int col = 2;
		// getLong gives 0 for a NULL column, so a customer is set even then, with id 0.
		dl.setCustomer(new Customer(rs.getLong(col++)));
		long listID = rs.getLong(col++);
		// A NULL list id reads as 0 and leaves no list; getCollection relies on this to skip the
		// joined code and description.
		dl.setGeneralDiscountList(listID > 0 ? new GeneralDiscountList(listID) : null);
		dl.setPriceType(rs.getInt(col++));
		dl.setPriority(rs.getInt(col++));
		dl.setDateActive(rs.getDate(col++));
		dl.setDateInactive(rs.getDate(col++));
		dl.setSystemUserID(rs.getLong(col++));
		dl.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DiscountListPerCustomer dl) throws Exception
	{
		stmt.setLong(1, dl.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// Only the first row is read; no row at all gives NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, dl);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(sc, false);
	}

	/**
	 * The discount lists per customer selected by the criteria (customer, priceType), with their
	 * list's code and description, by price type and priority; with onlyActive only those whose
	 * period holds today.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException
	{
		// With null criteria, or criteria without conditions, no where text is built and nothing
		// is bound below.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		StringBuilder where = new StringBuilder();
		if (sqlWhere != null)
			where.append("where ").append(sqlWhere);
		// The date filter is joined to the criteria with "and", or opens the where clause itself;
		// for example, onlyActive with no criteria gives "where CURRENT_DATE between ...".
		if (onlyActive)
			where.append(where.length() == 0 ? "where " : " and ").append("CURRENT_DATE between DLPC.DATEACTIVE and DLPC.DATEINACTIVE");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			// The outer join keeps rows that have no general discount list. GDL.CODE and
			// GDL.DESCRIPTION become columns 10 and 11, after the id and the eight value columns.
			stmt = Transaction.getConnection().prepareStatement("select DLPC.DISCOUNTLISTPERCUSTOMER_ID, DLPC." + VALUE_COLUMNS.replace(", ", ", DLPC.")
					+ ", GDL.CODE, GDL.DESCRIPTION from DISCOUNTLISTPERCUSTOMER DLPC left outer join GENERALDISCOUNTLIST GDL "
					+ "on GDL.GENERALDISCOUNTLIST_ID = DLPC.GENERALDISCOUNTLIST_ID " + where + " order by DLPC.PRICETYPE, DLPC.PRIORITY");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DiscountListPerCustomer dl = new DiscountListPerCustomer(rs.getLong(1));
				read(rs, dl);
				if (dl.getGeneralDiscountList() != null)
				{
					dl.getGeneralDiscountList().setCode(rs.getString(10));
					dl.getGeneralDiscountList().setDescription(rs.getString(11));
				}
				list.add(dl);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the rows read so far are returned.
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
		// Maps the properties usable in the criteria to qualified columns; any other property
		// gives null.
		switch (property)
		{
		case "customer":
			return "DLPC.CUSTOMER_ID";
		case "priceType":
			return "DLPC.PRICETYPE";
		case "generalDiscountList":
			return "DLPC.GENERALDISCOUNTLIST_ID";
		default:
			return null;
		}
	}

	// ------------------------------------------------------------------ ratification

	/** The customer discount table of the price type: 1 wash, 2 rent. */
	private static String table(int priceType)
	{
		// Any price type other than 2, such as 0 or 3, falls back to the wash table.
		return priceType == 2 ? "CUSTOMERRENTDISCOUNT" : "CUSTOMERWASHDISCOUNT";
	}

	/**
	 * The customer's wash (1) or rent (2) discounts waiting for ratification (both for 0 or less),
	 * with product, size and finishing method of their line.
	 */
	@Override
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException
	{
		List<DTOPriceRatification> list = new ArrayList<DTOPriceRatification>();
		// A price type of 0 or less queries both tables, wash first, so the list holds all wash
		// rows before the rent rows. A type above 2 matches neither table and gives an empty list.
		for (int type = 1; type <= 2; type++)
		{
			if (priceType <= 0 || priceType == type)
				addPending(list, customerID, type);
		}
		return list;
	}

	private void addPending(List<DTOPriceRatification> list, long customerID, int priceType) throws ServerArchipelException
	{
		String table = table(priceType);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A row is pending when STARTDATE equals the maximum date bound below and
			// RATIFICATIONSTARTDATE is set. The subquery yields the creating user's name, or NULL
			// when no user matches. The outer joins keep lines without a product, size or
			// finishing method, whose codes then read as null.
			stmt = Transaction.getConnection().prepareStatement("select D." + table + "_ID, D.DISCOUNT, D.RATIFICATIONSTARTDATE, D.CREATIONTIMESTAMP, "
					+ "D.TIMESTAMP, P.CODE, S.CODE, F.CODE, C.CUSTOMERNUMBER, C.NAME, (select U.USERNAME from SYSTEMUSER U where U.SYSTEMUSER_ID = D.CREATIONUSER_ID) "
					+ "from " + table + " D join PRODUCTLISTPERCUSTOMER L on L.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID "
					+ "join CUSTOMER C on C.CUSTOMER_ID = L.CUSTOMER_ID left outer join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID "
					+ "left outer join SIZEDEFINITION S on S.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID "
					+ "left outer join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = L.FINISHINGMETHOD_ID "
					+ "where L.CUSTOMER_ID = ? and D.STARTDATE = ? and D.RATIFICATIONSTARTDATE is not null order by P.CODE, D.RATIFICATIONSTARTDATE");
			DbUtils.bind(stmt, customerID, ABSUtil.getABSMaxDate());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOPriceRatification dto = new DTOPriceRatification();
				dto.setID(rs.getLong(1));
				// The price type is not a query column; it is stored so that confirmation and
				// deletion pick the same table again.
				dto.setPriceListType(priceType);
				dto.setPercentage(rs.getDouble(2));
				dto.setRatificationStartDate(rs.getDate(3));
				dto.setCreationTimestamp(rs.getTimestamp(4));
				dto.setTimestamp(rs.getTimestamp(5));
				dto.setProductCode(rs.getString(6));
				dto.setSizeCode(rs.getString(7));
				dto.setFinishingMethodCode(rs.getString(8));
				dto.setCustomerNumber(rs.getString(9));
				dto.setCustomerName(rs.getString(10));
				dto.setCreationUser(rs.getString(11));
				list.add(dto);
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
	}

	/**
	 * Each discount starts on its ratification start date, ratified by the session's user; one that
	 * would start on the same date as another discount of its line is refused as overlapping.
	 */
	@Override
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		for (DTOPriceRatification dto : prices)
		{
			String table = table(dto.getPriceListType());
			PreparedStatement stmt = null;
			try
			{
				// STARTDATE takes the RATIFICATIONSTARTDATE stored in the row; the date held in
				// the DTO is used only for the error message.
				stmt = Transaction.getConnection().prepareStatement("update " + table + " set STARTDATE = RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID = ?, "
						+ "RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?");
				Timestamp now = new Timestamp(System.currentTimeMillis());
				// The session's user is both the ratifying user and the last system user, and both
				// timestamps share one instant.
				DbUtils.bind(stmt, getSysUserID(), now, getSysUserID(), now, dto.getID());
				// The update count is not checked, so an id without a row raises no error.
				stmt.executeUpdate();
			}
			catch (SQLException e)
			{
				// A duplicate key means another discount of the line already starts on that date.
				// Other SQL errors go to the handler, and rows confirmed earlier in the loop are
				// not undone here.
				if (e.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || e.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
				{
					throw new ServerArchipelException(getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " "
							+ PriceUpdates.getPriceListTypeCode(dto.getPriceListType(), false, getSession().getLocale()) + ", "
							+ getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " + dto.getRatificationStartDate());
				}
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
		}
	}

	/** Deletes the refused discounts. */
	@Override
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		for (DTOPriceRatification dto : prices)
		{
			String table = table(dto.getPriceListType());
			PreparedStatement stmt = null;
			try
			{
				// The table follows the entry's price type, as it did when the entry was listed.
				stmt = Transaction.getConnection().prepareStatement("delete from " + table + " where " + table + "_ID = ?");
				DbUtils.bind(stmt, dto.getID());
				stmt.executeUpdate();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
		}
	}
}
