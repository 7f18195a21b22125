/*
 * Maps wash discount rows of a general discount list to GeneralWashDiscount objects, with product,
 * size definition and an optional finishing method, written and read in the order named in the
 * constructor.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALWASHDISCOUNT: wash discounts of a general discount list per
 * product, size and finishing method.
 */
@Repository
public class PDGeneralWashDiscount extends PDGeneralDiscountLine<GeneralWashDiscount> implements IPDGeneralWashDiscount
{
	public PDGeneralWashDiscount()
	{
		// ownValues and readOwn keep this column order; a new column must go in the same place in
		// each.
		super("GENERALWASHDISCOUNT", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID");
	}

	@Override
	protected GeneralWashDiscount newDiscount(long id)
	{
		return new GeneralWashDiscount(id);
	}

	@Override
	protected Object[] ownValues(GeneralWashDiscount discount)
	{
		// Product and size definition must be set, as their ids are read directly; the finishing
		// method may be unset and goes through id.
		return new Object[] { discount.getProduct().getID(), discount.getSizeDefinition().getID(), id(discount.getFinishingMethod()) };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralWashDiscount discount) throws SQLException
	{
		discount.setProduct(new Product(rs.getLong(col++)));
		discount.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		long fmID = rs.getLong(col++);
		// getLong gives 0 for SQL NULL, so a missing finishing method is read back as null.
		discount.setFinishingMethod(fmID > 0 ? new FinishingMethod(fmID) : null);
	}

	@Override
	protected void copyOwn(GeneralWashDiscount from, GeneralWashDiscount to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setFinishingMethod(from.getFinishingMethod());
	}
}
