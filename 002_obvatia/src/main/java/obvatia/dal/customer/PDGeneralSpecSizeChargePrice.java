/*
 * Maps special size charge rows of a general price list to GeneralSpecSizeChargePrice objects,
 * with an optional product and size definition as the only own columns.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALSPECSIZECHARGEPRICE: the charges of a general price list for
 * garments of a special (custom) size, per product and size definition.
 */
@Repository
public class PDGeneralSpecSizeChargePrice extends PDGeneralPriceLine<GeneralSpecSizeChargePrice> implements IPDGeneralSpecSizeChargePrice
{
	public PDGeneralSpecSizeChargePrice()
	{
		super("GENERALSPECSIZECHARGEPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID");
	}

	@Override
	protected GeneralSpecSizeChargePrice newPrice(long id)
	{
		return new GeneralSpecSizeChargePrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralSpecSizeChargePrice price)
	{
		// Unlike most price lines, both references go through id, so either may be unset when the
		// row is written.
		return new Object[] { id(price.getProduct()), id(price.getSizeDefinition()) };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralSpecSizeChargePrice price) throws SQLException
	{
		long productID = rs.getLong(col++);
		// A stored 0 or SQL NULL (read as 0) gives no product.
		price.setProduct(productID > 0 ? new Product(productID) : null);
		long sizeID = rs.getLong(col++);
		// The size definition follows the same rule.
		price.setSizeDefinition(sizeID > 0 ? new SizeDefinition(sizeID) : null);
	}

	@Override
	protected void copyOwn(GeneralSpecSizeChargePrice from, GeneralSpecSizeChargePrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
	}
}
