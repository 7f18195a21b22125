/*
 * Maps rent discount rows of a general discount list to GeneralRentDiscount objects: the base
 * class gets the table and its own columns, and the methods below build, write, read and copy
 * those columns in the order of the names given to the constructor.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALRENTDISCOUNT: rent discounts of a general discount list per
 * product, size, finishing method and type of rent.
 */
@Repository
public class PDGeneralRentDiscount extends PDGeneralDiscountLine<GeneralRentDiscount> implements IPDGeneralRentDiscount
{
	public PDGeneralRentDiscount()
	{
		// Column order here is the order ownValues produces and readOwn consumes, so a new column
		// goes at the same place in all three.
		super("GENERALRENTDISCOUNT", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "TYPEOFRENT");
	}

	@Override
	protected GeneralRentDiscount newDiscount(long id)
	{
		return new GeneralRentDiscount(id);
	}

	@Override
	protected Object[] ownValues(GeneralRentDiscount discount)
	{
		// Product and size definition are dereferenced directly and must be set; only the
		// finishing method is optional and goes through id.
		return new Object[] { discount.getProduct().getID(), discount.getSizeDefinition().getID(), id(discount.getFinishingMethod()),
				discount.getTypeOfRent() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralRentDiscount discount) throws SQLException
	{
		discount.setProduct(new Product(rs.getLong(col++)));
		discount.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		long fmID = rs.getLong(col++);
		// getLong returns 0 for SQL NULL, so a missing finishing method becomes null instead of an
		// object with id 0.
		discount.setFinishingMethod(fmID > 0 ? new FinishingMethod(fmID) : null);
		discount.setTypeOfRent(rs.getByte(col++));
	}

	@Override
	protected void copyOwn(GeneralRentDiscount from, GeneralRentDiscount to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setFinishingMethod(from.getFinishingMethod());
		to.setTypeOfRent(from.getTypeOfRent());
	}
}
