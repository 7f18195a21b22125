/*
 * Describes one customer budget as a mutable bean: its code and description, type and unit, start
 * and end dates, whether it counts for invoicing or reporting, its prices with one held as
 * current, and the invoice line types and departments attached to it. Accessors read and write
 * fields directly, so a returned list is the very object stored and changes made to it show
 * through.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.BudgetUnit;

import java.sql.Date;
import java.util.ArrayList;

/**
 * A budget of a customer: budget type and unit, validity period, use for invoicing and reporting,
 * its prices and the invoice line types and departments it covers or leaves out.
 */
public class CustomerBudgetDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The getter returns this list itself, so adding to it changes the definition; it is null
	 * until set.
	 */
	private ArrayList<CustomerBudgetInvLineType> allCustomerBudgetLineTypes;
	/**
	 * Raw ArrayList: element types are not checked, so callers must cast what they read.
	 */
	private ArrayList allNoBudgetDepartments;
	private int budgetType;
	private BudgetUnit budgetUnit;
	private String code;
	private Customer customer;
	private String description;
	/**
	 * Start and end dates are not checked against each other; an end before the start is kept as
	 * given.
	 */
	private Date endDate;
	private ArrayList<CustomerBudgetPrice> prices;
	private Date startDate;
	private boolean usedForInvoicing;
	private boolean usedForReporting;
	/**
	 * currentPrice is kept apart from prices. Nothing here checks that it is one of the list's
	 * entries or picks it by date, so callers keep the two in step.
	 */
	private CustomerBudgetPrice currentPrice;

	public CustomerBudgetDefinition() {
		super();
	}

	public CustomerBudgetDefinition(long id) {
		super(id);
	}

	public ArrayList<CustomerBudgetInvLineType> getAllCustomerBudgetLineTypes() {
		return allCustomerBudgetLineTypes;
	}

	public void setAllCustomerBudgetLineTypes(ArrayList<CustomerBudgetInvLineType> allCustomerBudgetLineTypes) {
		this.allCustomerBudgetLineTypes = allCustomerBudgetLineTypes;
	}

	public ArrayList getAllNoBudgetDepartments() {
		return allNoBudgetDepartments;
	}

	public void setAllNoBudgetDepartments(ArrayList allNoBudgetDepartments) {
		this.allNoBudgetDepartments = allNoBudgetDepartments;
	}

	public int getBudgetType() {
		return budgetType;
	}

	public void setBudgetType(int budgetType) {
		this.budgetType = budgetType;
	}

	public BudgetUnit getBudgetUnit() {
		return budgetUnit;
	}

	public void setBudgetUnit(BudgetUnit budgetUnit) {
		this.budgetUnit = budgetUnit;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public ArrayList<CustomerBudgetPrice> getPrices() {
		return prices;
	}

	public void setPrices(ArrayList<CustomerBudgetPrice> prices) {
		this.prices = prices;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isUsedForInvoicing() {
		return usedForInvoicing;
	}

	public void setUsedForInvoicing(boolean usedForInvoicing) {
		this.usedForInvoicing = usedForInvoicing;
	}

	public boolean isUsedForReporting() {
		return usedForReporting;
	}

	public void setUsedForReporting(boolean usedForReporting) {
		this.usedForReporting = usedForReporting;
	}

	public CustomerBudgetPrice getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(CustomerBudgetPrice currentPrice) {
		this.currentPrice = currentPrice;
	}
}
