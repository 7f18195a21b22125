/*
 * Maps special charge price rows of a general price list to GeneralSpecialChargePrice objects and
 * loads them per list with the code of their special charge. loadAll joins SPECIALCHARGE under
 * alias SC, appends the where clause built from the selection criteria and fills each price
 * through the base read, then sets the code from the last column. getDBColumnByProperty turns
 * criteria property names into the A. and SC. columns this query uses.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.billing.SpecialCharge;
import obvatia.dal.DbUtils;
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
 * Persistence delegate for GENERALSPECIALCHARGEPRICE: the prices of a special charge in a general
 * price list, as an amount or as a percentage limited by a minimum and a maximum amount.
 */
@Repository
public class PDGeneralSpecialChargePrice extends PDGeneralPriceLine<GeneralSpecialChargePrice> implements IPDGeneralSpecialChargePrice
{
	public PDGeneralSpecialChargePrice()
	{
		// Own column order, kept by ownValues and readOwn: special charge, percentage, minimum and
		// maximum amount.
		super("GENERALSPECIALCHARGEPRICE", "SPECIALCHARGE_ID", "PERCENTAGE", "MINIMUMAMOUNT", "MAXIMUMAMOUNT");
	}

	@Override
	protected GeneralSpecialChargePrice newPrice(long id)
	{
		return new GeneralSpecialChargePrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralSpecialChargePrice price)
	{
		// The special charge is optional and goes through id; the amounts are written as the
		// doubles held.
		return new Object[] { id(price.getSpecialCharge()), price.getPercentage(), price.getMinimumAmount(), price.getMaximumAmount() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralSpecialChargePrice price) throws SQLException
	{
		long specialChargeID = rs.getLong(col++);
		// 0, including SQL NULL read as 0, gives no special charge; loadAll relies on this null to
		// skip setting a code.
		price.setSpecialCharge(specialChargeID > 0 ? new SpecialCharge(specialChargeID) : null);
		price.setPercentage(rs.getDouble(col++));
		price.setMinimumAmount(rs.getDouble(col++));
		price.setMaximumAmount(rs.getDouble(col++));
	}

	@Override
	protected void copyOwn(GeneralSpecialChargePrice from, GeneralSpecialChargePrice to)
	{
		to.setSpecialCharge(from.getSpecialCharge());
		to.setPercentage(from.getPercentage());
		to.setMinimumAmount(from.getMinimumAmount());
		to.setMaximumAmount(from.getMaximumAmount());
	}

	/**
	 * The special charge prices of the price list, restricted by the criteria, by special charge
	 * code and start date (latest first), with the code of the special charge.
	 */
	@Override
	public ArrayList<GeneralSpecialChargePrice> loadAll(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException
	{
		// No criteria or no conditions leave sqlWhere null, so neither a where fragment nor extra
		// bindings are added.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralSpecialChargePrice> list = new ArrayList<GeneralSpecialChargePrice>();
		try
		{
			// The left join keeps prices without a matching special charge; their code is then
			// NULL.
			stmt = Transaction.getConnection().prepareStatement("select " + columns("A.") + ", SC.CODE from GENERALSPECIALCHARGEPRICE A "
					+ "left join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = A.SPECIALCHARGE_ID where A.GENERALPRICELIST_ID = ? "
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by SC.CODE, A.STARTDATE desc ");
			stmt.setLong(1, generalPriceListID);
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			// SC.CODE is selected after all columns of A, so its index equals the column count;
			// with N base columns the code is column N + 1 of N + 1.
			int codeColumn = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				GeneralSpecialChargePrice price = read(rs, 1);
				// Only prices with a special charge get a code; a row with no charge id has a null
				// reference here.
				if (price.getSpecialCharge() != null)
					price.getSpecialCharge().setCode(rs.getString(codeColumn));
				list.add(price);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Result set and statement are closed on both the normal and the exception path.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Maps criteria properties onto this class's queries; SC.CODE only resolves where
		// SPECIALCHARGE is joined as SC, as in loadAll.
		switch (property)
		{
		case "specialCharge":
			return "A.SPECIALCHARGE_ID";
		case "specialCharge.code":
			return "SC.CODE";
		default:
			return super.getDBColumnByProperty(property);
		}
	}
}
