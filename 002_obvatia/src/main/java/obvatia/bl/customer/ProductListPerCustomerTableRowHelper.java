package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.util.ITableRowHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Turns a product list line of a customer (ProductListPerCustomer) into the row of the product
 * list table of the customer screen. The cells of a row, in column order:
 * <ol>
 * <li>the line itself (the client opens it on a double click)</li>
 * <li>product code and description, size code and description, finishing method code and
 * description, in the language of the session</li>
 * <li>start and end date, billing method, quantity in circulation, minimum quantity, location and
 * remark</li>
 * <li>with the underuse module: the underuse value of the underuse method (minimum turn around for
 * method 1, minimum frequency otherwise)</li>
 * <li>with the wearer garments budget module: the garments budget value</li>
 * <li>with central stock: the code of the processing business unit</li>
 * <li>with budget control: budget relevant and budget usage</li>
 * <li>with related loan billing: outstanding loans not charged</li>
 * <li>with textile controlling: code of the residual value scheme and percentage after
 * depreciation</li>
 * <li>with self paying clients: price usage</li>
 * <li>with commission: name of the sales person</li>
 * <li>with budget management invoicing: code of the customer budget definition</li>
 * <li>with the web portal: customer related</li>
 * <li>with cost of goods per week: charge washes only for cost of goods</li>
 * <li>with minimum residual value amount: the minimum residual value amount flag</li>
 * <li>with special size charges: size uniquely coded</li>
 * <li>with contract management: contract code; with contract brands also the custom code</li>
 * </ol>
 */
public class ProductListPerCustomerTableRowHelper implements ITableRowHelper, Serializable {

	private static final long serialVersionUID = 1L;

	private final Language language;
	private final boolean underuse;
	private final boolean wearerGarmentsBudget;
	private final boolean centralStock;
	private final boolean budgetControl;
	private final int underuseMethod;
	private final boolean relatedLoanBilling;
	private final boolean textileControlling;
	private final boolean selfPayingClients;
	private final boolean commission;
	private final boolean budgetManagementInvoicing;
	private final boolean webPortal;
	private final boolean costOfGoodsPerWeek;
	private final boolean minResidualValueAmount;
	private final boolean chargeSpecialSize;
	private final boolean contractManagement;
	private final boolean contractManagementBrand;

	/**
	 * The application server and the contract manager are taken for the common signature of the
	 * row helpers; every cell is read from the line itself.
	 */
	public ProductListPerCustomerTableRowHelper(AppServer appServer, Language language, boolean underuse,
			boolean wearerGarmentsBudget, boolean centralStock, boolean budgetControl, int underuseMethod,
			boolean relatedLoanBilling, boolean textileControlling, boolean selfPayingClients, boolean commission,
			IContractMgr contractMgr, boolean budgetManagementInvoicing, boolean webPortal, boolean costOfGoodsPerWeek,
			boolean minResidualValueAmount, boolean chargeSpecialSize, boolean contractManagement,
			boolean contractManagementBrand) {
		this.language = language;
		this.underuse = underuse;
		this.wearerGarmentsBudget = wearerGarmentsBudget;
		this.centralStock = centralStock;
		this.budgetControl = budgetControl;
		this.underuseMethod = underuseMethod;
		this.relatedLoanBilling = relatedLoanBilling;
		this.textileControlling = textileControlling;
		this.selfPayingClients = selfPayingClients;
		this.commission = commission;
		this.budgetManagementInvoicing = budgetManagementInvoicing;
		this.webPortal = webPortal;
		this.costOfGoodsPerWeek = costOfGoodsPerWeek;
		this.minResidualValueAmount = minResidualValueAmount;
		this.chargeSpecialSize = chargeSpecialSize;
		this.contractManagement = contractManagement;
		this.contractManagementBrand = contractManagementBrand;
	}

	/**
	 * The row of the given line (a ProductListPerCustomer); any other object gives a row with only
	 * the object.
	 */
	@Override
	public ArrayList mapObjectToRow(Object object) {
		// The line itself is always the first cell, even for an object of another type, so the
		// client can always open it from column 0.
		ArrayList<Object> row = new ArrayList<Object>();
		row.add(object);
		if (!(object instanceof ProductListPerCustomer)) {
			return row;
		}
		ProductListPerCustomer plpc = (ProductListPerCustomer) object;
		// Each lookup adds two cells, code and description. A missing product, size or finishing
		// method still adds two empty strings, so later columns do not shift.
		addCodeAndDescription(row, plpc.getProduct() != null ? plpc.getProduct().getCode() : null, plpc.getProduct());
		addCodeAndDescription(row, plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getCode() : null, plpc.getSizeDefinition());
		addCodeAndDescription(row, plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getCode() : null, plpc.getFinishingMethod());
		row.add(plpc.getDateActive());
		row.add(plpc.getDateInactive());
		row.add(Integer.valueOf(plpc.getBillingMethod()));
		row.add(Integer.valueOf(plpc.getTotalInCirculation()));
		row.add(Integer.valueOf(plpc.getMinimumQuantity()));
		row.add(textOf(plpc.getLocation()));
		row.add(textOf(plpc.getRemark()));
		// Each module flag adds a fixed number of cells, and the blocks run in column order.
		// Moving or dropping a block shifts every column after it.
		if (underuse) {
			// The cell type depends on the method: a Double minimum turn around for method 1,
			// otherwise an Integer minimum frequency. It is always one cell.
			row.add(underuseMethod == 1 ? (Object) Double.valueOf(plpc.getMinimumTurnAround()) : (Object) Integer.valueOf(plpc.getMinFrequency()));
		}
		if (wearerGarmentsBudget) {
			row.add(Integer.valueOf(plpc.getWearerGarmentsBudgetValue()));
		}
		if (centralStock) {
			BusinessUnit bu = plpc.getProcessingBU();
			// With no processing business unit the cell is an empty string, which keeps the
			// column.
			row.add(bu != null ? textOf(bu.getCode()) : "");
		}
		if (budgetControl) {
			row.add(Boolean.valueOf(plpc.isBudgetRelevant()));
			row.add(Integer.valueOf(plpc.getBudgetUsage()));
		}
		if (relatedLoanBilling) {
			row.add(Boolean.valueOf(plpc.isNotChargeOutstandingLoans()));
		}
		if (textileControlling) {
			row.add(plpc.getResidualValueScheme() != null ? textOf(plpc.getResidualValueScheme().getCode()) : "");
			row.add(Float.valueOf(plpc.getPercentageAfterDepreciation()));
		}
		if (selfPayingClients) {
			row.add(Integer.valueOf(plpc.getPriceUsage()));
		}
		if (commission) {
			Employee salesPerson = plpc.getSalesPerson();
			row.add(salesPerson != null ? textOf(salesPerson.getName()) : "");
		}
		if (budgetManagementInvoicing) {
			row.add(plpc.getCustomerBudegetDef() != null ? textOf(plpc.getCustomerBudegetDef().getCode()) : "");
		}
		if (webPortal) {
			row.add(Boolean.valueOf(plpc.isCustomerRelated()));
		}
		if (costOfGoodsPerWeek) {
			row.add(Integer.valueOf(plpc.getChargeWashesOnlyForCOG()));
		}
		if (minResidualValueAmount) {
			row.add(Boolean.valueOf(plpc.isMinResidualValueAmount()));
		}
		if (chargeSpecialSize) {
			row.add(Boolean.valueOf(plpc.isCodeUniquely()));
		}
		// With contract management there is one cell, and two when contract brands are also on.
		// The brand flag alone adds nothing.
		if (contractManagement) {
			row.add(textOf(plpc.getContractCode()));
			if (contractManagementBrand) {
				row.add(textOf(plpc.getCustomCode()));
			}
		}
		return row;
	}

	private void addCodeAndDescription(ArrayList<Object> row, String code, PersistentObjectDesc object) {
		row.add(textOf(code));
		// The description is taken in the language of the session. A null object or a missing
		// description gives an empty string.
		DescriptionObject description = object != null ? object.getDescription(language) : null;
		row.add(description != null ? textOf(description.getDescription()) : "");
	}

	/**
	 * Turns null text into an empty string, so text cells are never null.
	 */
	private static String textOf(String text) {
		return text != null ? text : "";
	}
}
