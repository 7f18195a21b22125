/*
 * Maps replacement price rows of a general price list to GeneralReplacementPrice objects and adds
 * two queries: prices for a list, product and size, and the special size prices shown in a
 * tooltip, both delegated to the base class.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALREPLACEMENTPRICE: replacement prices of a general price list per
 * product and size (or size billing group for the special size prices).
 */
@Repository
public class PDGeneralReplacementPrice extends PDGeneralPriceLine<GeneralReplacementPrice> implements IPDGeneralReplacementPrice
{
	public PDGeneralReplacementPrice()
	{
		super("GENERALREPLACEMENTPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "SIZEBILLINGGROUP_ID");
	}

	@Override
	protected GeneralReplacementPrice newPrice(long id)
	{
		return new GeneralReplacementPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralReplacementPrice price)
	{
		// Product and size definition must be set, as their ids are taken directly; the size
		// billing group is optional and goes through id.
		return new Object[] { price.getProduct().getID(), price.getSizeDefinition().getID(), id(price.getSizeBillingGroup()) };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralReplacementPrice price) throws SQLException
	{
		price.setProduct(new Product(rs.getLong(col++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		// This is the last own column, so the index is not advanced further.
		long sbgID = rs.getLong(col);
		// 0 or less, including SQL NULL read as 0, means no size billing group.
		price.setSizeBillingGroup(sbgID > 0 ? new SizeBillingGroup(sbgID) : null);
	}

	@Override
	protected void copyOwn(GeneralReplacementPrice from, GeneralReplacementPrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setSizeBillingGroup(from.getSizeBillingGroup());
	}

	@Override
	public ArrayList getGeneralReplPrice(long gplID, long productID, long idSizeCode) throws ServerArchipelException
	{
		// The list, product and size ids are passed on in the same order to the base class query.
		return getPrices(gplID, productID, idSizeCode);
	}

	@Override
	public ArrayList getSizeSpecialReplacementPricesForToolTip(GeneralReplacementPrice parentPrice) throws ServerArchipelException
	{
		// The parent's product id selects the special size prices, so the parent must carry a
		// product.
		return getSizeSpecialPrices(parentPrice, parentPrice.getProduct().getID());
	}
}
