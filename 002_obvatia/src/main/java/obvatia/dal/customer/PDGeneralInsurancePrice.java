/*
 * Maps GENERALINSURANCEPRICE rows onto GeneralInsurancePrice objects through the hooks of
 * PDGeneralPriceLine, which handles the common price columns; this class adds product, size,
 * finishing method and price component after them, in one order for writing, reading and copying.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALINSURANCEPRICE: insurance prices of a general price list per
 * product, size and finishing method, with the price component they charge.
 */
@Repository
public class PDGeneralInsurancePrice extends PDGeneralPriceLine<GeneralInsurancePrice> implements IPDGeneralInsurancePrice
{
	public PDGeneralInsurancePrice()
	{
		// ownValues and readOwn follow this order; the base class places these columns after its
		// common ones when it builds the insert, update and select.
		super("GENERALINSURANCEPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "PRICECOMPONENT");
	}

	@Override
	protected GeneralInsurancePrice newPrice(long id)
	{
		return new GeneralInsurancePrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralInsurancePrice price)
	{
		// Product and size must be set, as their IDs are read without a check; a finishing method
		// that is absent or has an ID of 0 or less is bound as NULL.
		return new Object[] { price.getProduct().getID(), price.getSizeDefinition().getID(), id(price.getFinishingMethod()), price.getPriceComponent() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralInsurancePrice price) throws SQLException
	{
		price.setProduct(new Product(rs.getLong(col++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		// A NULL finishing method column reads as 0 and becomes null, matching how it is written.
		long fmID = rs.getLong(col++);
		price.setFinishingMethod(fmID > 0 ? new FinishingMethod(fmID) : null);
		// getInt returns 0 when the price component is NULL.
		price.setPriceComponent(rs.getInt(col++));
	}

	@Override
	protected void copyOwn(GeneralInsurancePrice from, GeneralInsurancePrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setFinishingMethod(from.getFinishingMethod());
		to.setPriceComponent(from.getPriceComponent());
	}
}
