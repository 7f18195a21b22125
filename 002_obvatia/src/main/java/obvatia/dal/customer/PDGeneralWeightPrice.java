/*
 * Maps weight price rows of a general price list to GeneralWeightPrice objects, an optional
 * weighing category and a soil flag stored as a Y/N string.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.product.WeighingCategory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALWEIGHTPRICE: weight prices of a general price list per weighing
 * category, for soiled (SOIL = 'Y') or clean weight.
 */
@Repository
public class PDGeneralWeightPrice extends PDGeneralPriceLine<GeneralWeightPrice> implements IPDGeneralWeightPrice
{
	public PDGeneralWeightPrice()
	{
		super("GENERALWEIGHTPRICE", "WEIGHINGCATEGORY_ID", "SOIL");
	}

	@Override
	protected GeneralWeightPrice newPrice(long id)
	{
		return new GeneralWeightPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralWeightPrice price)
	{
		// The weighing category may be unset and goes through id; the boolean soil flag is stored
		// as "Y" or "N".
		return new Object[] { id(price.getWeighingCategory()), price.isSoil() ? "Y" : "N" };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralWeightPrice price) throws SQLException
	{
		long categoryID = rs.getLong(col++);
		// 0 or SQL NULL (read as 0) gives no weighing category.
		price.setWeighingCategory(categoryID > 0 ? new WeighingCategory(categoryID) : null);
		// Only an exact "Y" reads as true; "N", null or a lowercase "y" all read as false.
		price.setSoil("Y".equals(rs.getString(col++)));
	}

	@Override
	protected void copyOwn(GeneralWeightPrice from, GeneralWeightPrice to)
	{
		to.setWeighingCategory(from.getWeighingCategory());
		to.setSoil(from.isSoil());
	}
}
