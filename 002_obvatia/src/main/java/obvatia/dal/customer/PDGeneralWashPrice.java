/*
 * Maps wash price rows of a general price list to GeneralWashPrice objects, with product, size,
 * optional finishing method, price type and volume as own columns, written, read and copied in the
 * order named in the constructor.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALWASHPRICE: wash prices of a general price list per product, size
 * and finishing method, with price type and volume.
 */
@Repository
public class PDGeneralWashPrice extends PDGeneralPriceLine<GeneralWashPrice> implements IPDGeneralWashPrice
{
	public PDGeneralWashPrice()
	{
		// This order is the one ownValues writes and readOwn reads, so the three must change
		// together.
		super("GENERALWASHPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "PRICETYPE", "VOLUME");
	}

	@Override
	protected GeneralWashPrice newPrice(long id)
	{
		return new GeneralWashPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralWashPrice price)
	{
		// Product and size definition must be non-null; the finishing method is optional and goes
		// through id.
		return new Object[] { price.getProduct().getID(), price.getSizeDefinition().getID(), id(price.getFinishingMethod()), price.getPriceType(), price.getVolume() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralWashPrice price) throws SQLException
	{
		price.setProduct(new Product(rs.getLong(col++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		long fmID = rs.getLong(col++);
		// 0 or SQL NULL (read as 0) means no finishing method.
		price.setFinishingMethod(fmID > 0 ? new FinishingMethod(fmID) : null);
		// Price type and volume are read as ints; a SQL NULL in either reads as 0.
		price.setPriceType(rs.getInt(col++));
		price.setVolume(rs.getInt(col++));
	}

	@Override
	protected void copyOwn(GeneralWashPrice from, GeneralWashPrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setFinishingMethod(from.getFinishingMethod());
		to.setPriceType(from.getPriceType());
		to.setVolume(from.getVolume());
	}
}
