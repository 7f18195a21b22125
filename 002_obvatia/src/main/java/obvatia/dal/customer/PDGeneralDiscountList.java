package obvatia.dal.customer;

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
 * Persistence delegate for GENERALDISCOUNTLIST: general discount lists of a price type (1 wash
 * discounts in GENERALWASHDISCOUNT, 2 rent discounts in GENERALRENTDISCOUNT) with code,
 * description and active flag; their lines are stored with the list. Also the ratification of the
 * general discounts: a discount waiting for ratification starts on the maximum date and keeps the
 * date it is to start on in RATIFICATIONSTARTDATE.
 */
@Repository
public class PDGeneralDiscountList extends PersistenceDelegate<GeneralDiscountList> implements IPDGeneralDiscountList
{
	private static final String SELECT = "select GDL.GENERALDISCOUNTLIST_ID, GDL.CODE, GDL.DESCRIPTION, GDL.PRICETYPE, GDL.ACTIVE, GDL.SYSTEMUSER_ID, "
			+ "GDL.TIMESTAMP from GENERALDISCOUNTLIST GDL ";

	private IPDGeneralWashDiscount pdGeneralWashDiscount;
	private IPDGeneralRentDiscount pdGeneralRentDiscount;

	public PDGeneralDiscountList()
	{
		// The key is bound last, after the audit columns, as in STORE.
		CREATE = "insert into GENERALDISCOUNTLIST (CODE, DESCRIPTION, PRICETYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, GENERALDISCOUNTLIST_ID) values ("
				+ getParams(7) + ")";
		STORE = "update GENERALDISCOUNTLIST set CODE = ?, DESCRIPTION = ?, PRICETYPE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where GENERALDISCOUNTLIST_ID = ? ";
		LOAD = SELECT + "where GDL.GENERALDISCOUNTLIST_ID = ? ";
		REMOVE = "delete from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralDiscountList gdl, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "GENERALDISCOUNTLIST");
		// The active flag is stored as "Y" or "N".
		DbUtils.bind(stmt, gdl.getCode(), gdl.getDescription(), gdl.getPriceType(), gdl.isActive() ? "Y" : "N", sysUserID,
				new Timestamp(System.currentTimeMillis()), id);
		stmt.execute();
		gdl.setID(id);
		// The lines are stored after the list row so that they can carry its new key.
		actionsAfterStorePO(gdl);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralDiscountList gdl, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, gdl.getCode(), gdl.getDescription(), gdl.getPriceType(), gdl.isActive() ? "Y" : "N", sysUserID,
				new Timestamp(System.currentTimeMillis()), gdl.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// This is reached only when a row was updated.
		actionsAfterStorePO(gdl);
	}

	/** Stores the discount lines the list holds (by their flags) in the table of its price type. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void actionsAfterStorePO(GeneralDiscountList gdl) throws ServerArchipelException
	{
		// A list holding no lines leaves the stored lines untouched.
		ArrayList lines = gdl.getDiscountLines();
		if (lines == null || lines.isEmpty())
			return;
		// Price type 2 goes to the rent table. Every other type, including 0, goes to the wash
		// table.
		if (gdl.getPriceType() == 2)
			pdGeneralRentDiscount.storeAll(gdl.getID(), lines);
		else
			pdGeneralWashDiscount.storeAll(gdl.getID(), lines);
	}

	private static void read(ResultSet rs, GeneralDiscountList gdl) throws SQLException
	{
		// Column 1, the key, is read by the caller. The indexes follow SELECT.
		gdl.setCode(rs.getString(2));
		gdl.setDescription(rs.getString(3));
		gdl.setPriceType(rs.getInt(4));
		// Anything but "Y", including null, reads as inactive.
		gdl.setActive("Y".equals(rs.getString(5)));
		gdl.setSystemUserID(rs.getLong(6));
		gdl.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralDiscountList gdl) throws Exception
	{
		stmt.setLong(1, gdl.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, gdl);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The discount lists selected by the criteria (code, priceType, active), by price type and code. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// There is no extra condition, so the -1 is never bound.
		return query(sc, "", -1);
	}

	/**
	 * The wash and rent discount lists of the contract (through its contract discount lists),
	 * selected by the criteria, each with its discount lines.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList loadBothDiscountlists(SelectionCriteria sc, long contractID) throws ServerArchipelException
	{
		// The one parameter is the contract ID. Only wash and rent lists are returned.
		ArrayList<GeneralDiscountList> lists = query(sc, "GDL.GENERALDISCOUNTLIST_ID in (select CDL.GENERALDISCOUNTLIST_ID from CONTRACTDISCOUNTLIST CDL "
				+ "where CDL.CONTRACT_ID = ?) and GDL.PRICETYPE in (1, 2)", contractID);
		for (GeneralDiscountList gdl : lists)
			gdl.setDiscountLines(gdl.getPriceType() == 2 ? pdGeneralRentDiscount.loadAll(gdl.getID()) : pdGeneralWashDiscount.loadAll(gdl.getID()));
		return lists;
	}

	/** Lists selected by the criteria and an extra condition (with its one parameter when above -1). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ArrayList query(SelectionCriteria sc, String extra, long extraParam) throws ServerArchipelException
	{
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		StringBuilder where = new StringBuilder();
		// The extra condition must hold exactly one parameter, since only one is bound for it,
		// ahead of the criteria.
		if (!extra.isEmpty())
			where.append("where ").append(extra);
		if (sqlWhere != null)
			where.append(where.length() == 0 ? "where " : " and ").append(sqlWhere);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where + " order by GDL.PRICETYPE, GDL.CODE");
			int next = 1;
			// The bind order follows the WHERE text: the extra parameter first, then the criteria
			// from the next index.
			if (!extra.isEmpty())
				stmt.setLong(next++, extraParam);
			if (sqlWhere != null)
				doBindVariables(next, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GeneralDiscountList gdl = new GeneralDiscountList(rs.getLong(1));
				read(rs, gdl);
				list.add(gdl);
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

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
		case "code":
			return "GDL.CODE";
		case "priceType":
			return "GDL.PRICETYPE";
		case "active":
			return "GDL.ACTIVE";
		case "description":
			return "GDL.DESCRIPTION";
		default:
			return null;
		}
	}

	// ------------------------------------------------------------------ ratification

	/** The general discount table of the price type: 1 wash, 2 rent. */
	private static String table(int priceType)
	{
		// Every type other than 2 maps to the wash table.
		return priceType == 2 ? "GENERALRENTDISCOUNT" : "GENERALWASHDISCOUNT";
	}

	/**
	 * The wash (1) or rent (2) discounts of the list (of every list when 0 or less) waiting for
	 * ratification, with product, size and finishing method codes; both types for a type of 0 or less.
	 */
	@Override
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalDiscountListID) throws ServerArchipelException
	{
		List<DTOPriceRatification> list = new ArrayList<DTOPriceRatification>();
		// A type of 0 or less gathers wash first, then rent. A type above 2 gathers nothing.
		for (int type = 1; type <= 2; type++)
		{
			if (priceType <= 0 || priceType == type)
				addPending(list, type, generalDiscountListID);
		}
		return list;
	}

	private void addPending(List<DTOPriceRatification> list, int priceType, long generalDiscountListID) throws ServerArchipelException
	{
		String table = table(priceType);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A pending discount starts on the maximum date and has a ratification start date set.
			// The left outer joins keep discounts without a product, size or finishing method,
			// with null codes.
			stmt = Transaction.getConnection().prepareStatement("select D." + table + "_ID, D.DISCOUNT, D.RATIFICATIONSTARTDATE, D.CREATIONTIMESTAMP, "
					+ "D.TIMESTAMP, P.CODE, S.CODE, F.CODE, (select U.USERNAME from SYSTEMUSER U where U.SYSTEMUSER_ID = D.CREATIONUSER_ID) "
					+ "from " + table + " D left outer join PRODUCT P on P.PRODUCT_ID = D.PRODUCT_ID "
					+ "left outer join SIZEDEFINITION S on S.SIZEDEFINITION_ID = D.SIZEDEFINITION_ID "
					+ "left outer join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = D.FINISHINGMETHOD_ID "
					+ "where D.STARTDATE = ? and D.RATIFICATIONSTARTDATE is not null and (? <= 0 or D.GENERALDISCOUNTLIST_ID = ?) "
					+ "order by P.CODE, D.RATIFICATIONSTARTDATE");
			// The list ID is bound twice: once for the "? <= 0" test that selects every list, once
			// for the match.
			DbUtils.bind(stmt, ABSUtil.getABSMaxDate(), generalDiscountListID, generalDiscountListID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOPriceRatification dto = new DTOPriceRatification();
				dto.setID(rs.getLong(1));
				dto.setPriceListType(priceType);
				dto.setPercentage(rs.getDouble(2));
				dto.setRatificationStartDate(rs.getDate(3));
				dto.setCreationTimestamp(rs.getTimestamp(4));
				dto.setTimestamp(rs.getTimestamp(5));
				dto.setProductCode(rs.getString(6));
				dto.setSizeCode(rs.getString(7));
				dto.setFinishingMethodCode(rs.getString(8));
				dto.setCreationUser(rs.getString(9));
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
	 * would start on the date another discount of the same key starts on is refused as overlapping.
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
				// Copies the stored ratification start into STARTDATE, so the discount drops out
				// of the pending selection. The session user becomes both the ratifier and the
				// last changer.
				stmt = Transaction.getConnection().prepareStatement("update " + table + " set STARTDATE = RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID = ?, "
						+ "RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?");
				Timestamp now = new Timestamp(System.currentTimeMillis());
				DbUtils.bind(stmt, getSysUserID(), now, getSysUserID(), now, dto.getID());
				stmt.executeUpdate();
			}
			catch (SQLException e)
			{
				// A unique index or key violation means another discount with the same key already
				// starts on that date. It is reported with the price type and date instead of the
				// raw error. Earlier items of the list have already been updated by then.
				if (e.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || e.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
				{
					throw new ServerArchipelException(getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " "
							+ PriceUpdates.getPriceListTypeCode(dto.getPriceListType(), false, getSession().getLocale()) + ", "
							+ getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " + dto.getRatificationStartDate());
				}
				// Other SQL errors go to the common handler.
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
				// The row is deleted by key from the table of its own price type. A missing row is
				// not reported.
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
