/*
 * Maps rent price rows of a general price list to GeneralRentPrice objects: the constructor names
 * the table's own columns, ownValues and readOwn write and read them in that order, copyOwn copies
 * them, and the tooltip lookup hands the special size prices query to the base class.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALRENTPRICE: rent prices of a general price list per product, size
 * (or size billing group for the special size prices) and finishing method, with type of rent,
 * changes per week and invoice frequency number.
 */
@Repository
public class PDGeneralRentPrice extends PDGeneralPriceLine<GeneralRentPrice> implements IPDGeneralRentPrice
{
	public PDGeneralRentPrice()
	{
		// Seven own columns; ownValues and readOwn keep exactly this order, with the two optional
		// references third and fourth.
		super("GENERALRENTPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "SIZEBILLINGGROUP_ID", "TYPEOFRENT", "CHANGESPERWEEK", "INVOICEFREQUENCYNUMBER");
	}

	@Override
	protected GeneralRentPrice newPrice(long id)
	{
		return new GeneralRentPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralRentPrice price)
	{
		// Product and size definition must be non-null here, since their ids are read directly;
		// finishing method and size billing group may be unset and go through id.
		return new Object[] { price.getProduct().getID(), price.getSizeDefinition().getID(), id(price.getFinishingMethod()), id(price.getSizeBillingGroup()), price.getTypeOfRent(),
				price.getChangesPerWeek(), price.getInvoiceFrequencyNumber() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralRentPrice price) throws SQLException
	{
		price.setProduct(new Product(rs.getLong(col++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		long fmID = rs.getLong(col++);
		// A stored 0 (what getLong gives for SQL NULL) means no finishing method and is read back
		// as null.
		price.setFinishingMethod(fmID > 0 ? new FinishingMethod(fmID) : null);
		long sbgID = rs.getLong(col++);
		// The size billing group follows the same rule: 0 or less gives null.
		price.setSizeBillingGroup(sbgID > 0 ? new SizeBillingGroup(sbgID) : null);
		price.setTypeOfRent(rs.getInt(col++));
		price.setChangesPerWeek(rs.getInt(col++));
		price.setInvoiceFrequencyNumber(rs.getInt(col++));
	}

	@Override
	protected void copyOwn(GeneralRentPrice from, GeneralRentPrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setFinishingMethod(from.getFinishingMethod());
		to.setSizeBillingGroup(from.getSizeBillingGroup());
		to.setTypeOfRent(from.getTypeOfRent());
		to.setChangesPerWeek(from.getChangesPerWeek());
		to.setInvoiceFrequencyNumber(from.getInvoiceFrequencyNumber());
	}

	@Override
	public ArrayList getSizeSpecialRentPricesForToolTip(GeneralRentPrice parentPrice) throws ServerArchipelException
	{
		// Special size prices are looked up for the parent price under its product's id, so the
		// parent must carry a product.
		return getSizeSpecialPrices(parentPrice, parentPrice.getProduct().getID());
	}
}
