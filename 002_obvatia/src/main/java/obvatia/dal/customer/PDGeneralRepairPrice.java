/*
 * Maps repair price rows of a general price list to GeneralRepairPrice objects, one optional
 * repair type and a price per minute, through the hooks of the base price line class.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.scan.RepairType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALREPAIRPRICE: repair prices of a general price list per repair
 * type, with the price per minute of repair work.
 */
@Repository
public class PDGeneralRepairPrice extends PDGeneralPriceLine<GeneralRepairPrice> implements IPDGeneralRepairPrice
{
	public PDGeneralRepairPrice()
	{
		super("GENERALREPAIRPRICE", "REPAIRTYPE_ID", "PRICEPERMINUTE");
	}

	@Override
	protected GeneralRepairPrice newPrice(long id)
	{
		return new GeneralRepairPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralRepairPrice price)
	{
		// The repair type may be unset and goes through id; the price per minute is written as the
		// double the object holds.
		return new Object[] { id(price.getRepairType()), price.getPricePerMinute() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralRepairPrice price) throws SQLException
	{
		long typeID = rs.getLong(col++);
		// A stored 0, which getLong also returns for SQL NULL, is read back as no repair type.
		price.setRepairType(typeID > 0 ? new RepairType(typeID) : null);
		price.setPricePerMinute(rs.getDouble(col++));
	}

	@Override
	protected void copyOwn(GeneralRepairPrice from, GeneralRepairPrice to)
	{
		to.setRepairType(from.getRepairType());
		to.setPricePerMinute(from.getPricePerMinute());
	}
}
