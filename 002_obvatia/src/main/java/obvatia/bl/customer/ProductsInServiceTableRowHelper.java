package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.session.AppServer;
import obvatia.util.ITableRowHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Turns a product list line of a customer (ProductListPerCustomer) into the row of the products
 * in service table, which lists the lines of several customers. The cells of a row, in column
 * order:
 * <ol>
 * <li>the line itself (the client opens it on a double click)</li>
 * <li>customer number and name</li>
 * <li>product code and description, size code and description, finishing method code and
 * description, in the language of the session</li>
 * <li>start date, quantity in circulation, quantity returned</li>
 * <li>with the underuse module: the minimum frequency</li>
 * <li>when on-site inventory is recorded: whether the line is counted on site</li>
 * <li>with cost of goods per week: whether changes per week are charged</li>
 * <li>when prices are displayed: the actual cost report price, and with cost of goods per week
 * the current change per week price</li>
 * </ol>
 */
public class ProductsInServiceTableRowHelper implements ITableRowHelper, Serializable {

	/**
	 * Fixed so that rows serialized with this helper stay readable after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Picks the language of the product, size and finishing method descriptions.
	 */
	private final Language language;
	private final boolean underuse;
	private final boolean recordOnSite;
	private final boolean costOfGoodsPerWeek;
	private final boolean displayPrices;

	/**
	 * The application server is taken for the common signature of the row helpers.
	 *
	 * @param displayDiscounts whether the user may see discounts; a product line carries no
	 *                         discounts, so it adds no column here
	 */
	public ProductsInServiceTableRowHelper(AppServer appServer, Language language, boolean underuse, boolean recordOnSite,
			boolean costOfGoodsPerWeek, boolean displayPrices, boolean displayDiscounts) {
		this.language = language;
		this.underuse = underuse;
		this.recordOnSite = recordOnSite;
		this.costOfGoodsPerWeek = costOfGoodsPerWeek;
		this.displayPrices = displayPrices;
	}

	/**
	 * The row of the given line (a ProductListPerCustomer); any other object gives a row with only
	 * the object.
	 */
	@Override
	public ArrayList mapObjectToRow(Object object) {
		// The line itself is always cell 0, also for rows of other objects, so the client can open
		// any row.
		ArrayList<Object> row = new ArrayList<Object>();
		row.add(object);
		// Other objects give a one-cell row, shorter than the table's columns.
		if (!(object instanceof ProductListPerCustomer)) {
			return row;
		}
		ProductListPerCustomer plpc = (ProductListPerCustomer) object;
		Customer customer = plpc.getCustomer();
		// When there is no customer, the cells are still added (null and an empty name) so the
		// later columns keep their index.
		row.add(customer != null ? Long.valueOf(customer.getNumber()) : null);
		row.add(customer != null && customer.getName() != null ? customer.getName() : "");
		// Each call adds exactly two cells; a missing product gives two empty strings.
		addCodeAndDescription(row, plpc.getProduct() != null ? plpc.getProduct().getCode() : null, plpc.getProduct());
		addCodeAndDescription(row, plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getCode() : null, plpc.getSizeDefinition());
		addCodeAndDescription(row, plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getCode() : null, plpc.getFinishingMethod());
		row.add(plpc.getDateActive());
		row.add(Integer.valueOf(plpc.getTotalInCirculation()));
		row.add(Integer.valueOf(plpc.getQuantityReturned()));
		// The optional cells follow the column order of the class comment; adding or moving one
		// shifts every cell after it.
		if (underuse) {
			row.add(Integer.valueOf(plpc.getMinFrequency()));
		}
		if (recordOnSite) {
			row.add(Boolean.valueOf(plpc.isOnSiteInventoryCount()));
		}
		if (costOfGoodsPerWeek) {
			row.add(Boolean.valueOf(plpc.isChangesPerWeek()));
		}
		if (displayPrices) {
			CustomerCostReportPrice costReportPrice = plpc.getActualCostReportPrice();
			row.add(costReportPrice != null ? Double.valueOf(costReportPrice.getPrice()) : null);
			// The change per week price needs both flags; with prices but without cost of goods
			// per week only the cost report price is added.
			if (costOfGoodsPerWeek) {
				row.add(currentChangePerWeekPrice(plpc));
			}
		}
		return row;
	}

	/**
	 * The price of the first current change per week price of the line, or null when it has none.
	 */
	private static Double currentChangePerWeekPrice(ProductListPerCustomer plpc) {
		// Entries that are not GenericPrice are skipped, and a null or empty list gives null.
		ArrayList prices = plpc.getAllChangePerWeekCurrentPrices();
		if (prices != null) {
			for (Object price : prices) {
				if (price instanceof GenericPrice) {
					return Double.valueOf(((GenericPrice) price).getPrice());
				}
			}
		}
		return null;
	}

	private void addCodeAndDescription(ArrayList<Object> row, String code, PersistentObjectDesc object) {
		row.add(code != null ? code : "");
		// Falls back to an empty string when the object, its description in the session language,
		// or the text is missing.
		DescriptionObject description = object != null ? object.getDescription(language) : null;
		row.add(description != null && description.getDescription() != null ? description.getDescription() : "");
	}
}
