/*
 * Maps GENERALEMBLEMPRICE rows onto GeneralEmblemPrice objects by filling the hooks of
 * PDGeneralPriceLine, which binds and reads the common price columns itself; this class supplies
 * product, size and emblem template line after them, in one order for writing, reading and copying
 * into a loaded price.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALEMBLEMPRICE: emblem prices of a general price list per product,
 * size and emblem template line.
 */
@Repository
public class PDGeneralEmblemPrice extends PDGeneralPriceLine<GeneralEmblemPrice> implements IPDGeneralEmblemPrice
{
	public PDGeneralEmblemPrice()
	{
		// This column order must match ownValues and readOwn, since the base class appends these
		// columns after its common ones.
		super("GENERALEMBLEMPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "EMBLEMTEMPLATELINE_ID");
	}

	@Override
	protected GeneralEmblemPrice newPrice(long id)
	{
		return new GeneralEmblemPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralEmblemPrice price)
	{
		// Product and size are dereferenced without a check, so both must be set; a missing
		// template line, or one with an ID of 0 or less, is written as NULL by id(..).
		return new Object[] { price.getProduct().getID(), price.getSizeDefinition().getID(), id(price.getEmblemTemplateLine()) };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralEmblemPrice price) throws SQLException
	{
		price.setProduct(new Product(rs.getLong(col++)));
		price.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		// getLong gives 0 for SQL NULL, so a NULL template line reads back as null, as id(..)
		// wrote it.
		long lineID = rs.getLong(col);
		price.setEmblemTemplateLine(lineID > 0 ? new EmblemTemplateLine(lineID) : null);
	}

	@Override
	protected void copyOwn(GeneralEmblemPrice from, GeneralEmblemPrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setEmblemTemplateLine(from.getEmblemTemplateLine());
	}
}
