package obvatia.dal.customer;

import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALSALESPRICE: sales prices of a general price list per product and
 * size (or size billing group for the special size prices), with the volume the price holds from
 * (VOLUMEPRICE).
 */
@Repository
public class PDGeneralSalesPrice extends PDGeneralPriceLine<GeneralSalesPrice> implements IPDGeneralSalesPrice
{
	public PDGeneralSalesPrice()
	{
		// Must match the order of ownValues and readOwn.
		super("GENERALSALESPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "SIZEBILLINGGROUP_ID", "VOLUMEPRICE");
	}

	@Override
	protected GeneralSalesPrice newPrice(long id)
	{
		return new GeneralSalesPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralSalesPrice price)
	{
		// Product and size definition are required. The size billing group may be absent.
		return new Object[] { price.getProduct().getID(), price.getSizeDefinition().getID(), id(price.getSizeBillingGroup()), price.getVolume() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralSalesPrice price) throws SQLException
	{
		price.setProduct(new Product(rs.getLong(col++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		long sbgID = rs.getLong(col++);
		// 0 or NULL reads back as no size billing group.
		price.setSizeBillingGroup(sbgID > 0 ? new SizeBillingGroup(sbgID) : null);
		// The volume from which this price holds. isPriceForVolume1 looks for the value 1.
		price.setVolume(rs.getInt(col++));
	}

	@Override
	protected void copyOwn(GeneralSalesPrice from, GeneralSalesPrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setSizeBillingGroup(from.getSizeBillingGroup());
		to.setVolume(from.getVolume());
	}

	/**
	 * True when another sales price of the list (not gsp_id) for the product and size holds from
	 * volume 1, whether the price is being entered or changed (mode).
	 */
	@Override
	public boolean isPriceForVolume1(long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException
	{
		// Excluding gsp_id keeps the price being changed from matching itself. Only rows with
		// VOLUMEPRICE exactly 1 count.
		return !query("where A.GENERALPRICELIST_ID = ? and A.PRODUCT_ID = ? and A.SIZEDEFINITION_ID = ? and A.GENERALSALESPRICE_ID <> ? "
				+ "and A.VOLUMEPRICE = 1 ", gpl_id, prod_id, size_id, gsp_id).isEmpty();
	}

	@Override
	public ArrayList getGeneralSalesPrice(long gplID, long productID, long idSizeCode) throws ServerArchipelException
	{
		// Hands list, product and size code to the shared price lookup.
		return getPrices(gplID, productID, idSizeCode);
	}

	@Override
	public ArrayList getSizeSpecialSalesPricesForToolTip(GeneralSalesPrice parentPrice) throws ServerArchipelException
	{
		return getSizeSpecialPrices(parentPrice, parentPrice.getProduct().getID());
	}
}
