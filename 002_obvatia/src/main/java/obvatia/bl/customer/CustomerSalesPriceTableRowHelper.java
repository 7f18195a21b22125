package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ITableRowHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Turns a sales price of a customer (a customer specific price or a price of a general price list)
 * into the row of the customer sales price table. The cells of a row, in column order:
 * <ol>
 * <li>the price object itself (the client opens it on a double click)</li>
 * <li>product code and product description in the language of the session</li>
 * <li>size code and size description; the multiple text for a price that applies to all sizes</li>
 * <li>price list: the code of the general price list, or empty for a customer specific price</li>
 * <li>start date, price and volume (the number of items from which a volume price applies)</li>
 * <li>ratification start date, only with the price ratification module</li>
 * <li>description of the size billing group of the price (the one the price query reads), only when special sizes are charged for
 * sales</li>
 * </ol>
 */
public class CustomerSalesPriceTableRowHelper implements ITableRowHelper, Serializable {

	private static final long serialVersionUID = 1L;

	private final String multipleText;
	private final Language language;
	private final boolean priceRatification;
	private final boolean chargeSpecialSizeForSales;

	/**
	 * The application server and the master account management flag are taken for the common
	 * signature of the price row helpers; the sales price rows do not depend on them (prices of
	 * master account price lists arrive as general price list prices).
	 */
	public CustomerSalesPriceTableRowHelper(AppServer appServer, String multipleText, Language language,
			boolean masterAccountManagement, boolean priceRatification, boolean chargeSpecialSizeForSales) {
		this.multipleText = multipleText;
		this.language = language;
		this.priceRatification = priceRatification;
		this.chargeSpecialSizeForSales = chargeSpecialSizeForSales;
	}

	/**
	 * The row of the given price (a GenericPrice); any other object gives a row with only the object.
	 */
	@Override
	public ArrayList mapObjectToRow(Object object) {
		// The object goes first in every row, also for a non price, so the client always finds it
		// in the first cell.
		ArrayList<Object> row = new ArrayList<Object>();
		row.add(object);
		if (!(object instanceof GenericPrice)) {
			return row;
		}
		GenericPrice price = (GenericPrice) object;
		Product product = null;
		SizeDefinition size = null;
		SizeBillingGroup group = null;
		// the customer's own prices come as CustomerSalesPrice, the prices of its general price
		// lists as GeneralSalesPrice (IPDCustomerSalesPrice.getCollection)
		if (price instanceof CustomerSalesPrice) {
			product = ((CustomerSalesPrice) price).getProduct();
			size = ((CustomerSalesPrice) price).getSizeDefinition();
			group = ((CustomerSalesPrice) price).getSizeBillingGroup();
		} else if (price instanceof GeneralSalesPrice) {
			product = ((GeneralSalesPrice) price).getProduct();
			size = ((GeneralSalesPrice) price).getSizeDefinition();
			group = ((GeneralSalesPrice) price).getSizeBillingGroup();
		}
		// A GenericPrice of any other subclass leaves product, size and group null. It gets empty
		// product cells, the multiple text as size and an empty group cell.
		row.add(product != null ? product.getCode() : "");
		row.add(product != null ? descriptionOf(product.getDescription(language)) : "");
		// The size code shows only for a stored size (ID above 0). A size with an ID of 0 still
		// gets its description in the next cell, while no size leaves that cell empty.
		row.add(size != null && size.getID() > 0 ? size.getCode() : multipleText);
		row.add(size != null ? descriptionOf(size.getDescription(language)) : "");
		GeneralPriceList priceList = price.getGeneralPriceList();
		// A null code also gives an empty cell, so a price list without a code looks like a
		// customer specific price.
		row.add(priceList != null && priceList.getCode() != null ? priceList.getCode() : "");
		row.add(price.getStartDate());
		row.add(Double.valueOf(price.getPrice()));
		row.add(Integer.valueOf(price.getVolume()));
		// Optional columns are appended at the end. With both flags a row has 11 cells, with
		// neither 9, and the group column moves one to the left when ratification is off. Readers
		// must index by the same flags.
		if (priceRatification) {
			row.add(price.getRatificationStartDate());
		}
		if (chargeSpecialSizeForSales) {
			row.add(group != null && group.getDescription() != null ? group.getDescription() : "");
		}
		return row;
	}

	/**
	 * A null object and a null text both give an empty string, so no description cell is ever
	 * null.
	 */
	private static String descriptionOf(DescriptionObject description) {
		return description != null && description.getDescription() != null ? description.getDescription() : "";
	}
}
