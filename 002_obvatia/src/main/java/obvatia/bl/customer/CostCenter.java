/*
 * Holds one cost center of a customer as a mutable bean: code, description, accounting string,
 * EAN, purchase order and requisition numbers, links to its Customer, CostCenterGroup,
 * ContactPerson, invoice Address and BenchmarkCategory, and budget and special-charge flags. As an
 * IPOChild it carries the dbFlag change marker, which starts at ' ' and which no data setter
 * updates. The dialog flex fields list is the one field created on construction; it is handed out
 * and replaced by reference, while every other field stays null, 0 or false until set.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * A cost center of a customer; invoice lines can be split per cost center.
 */
public class CostCenter extends PersistentObject implements IPOChild {

	/**
	 * Fixed at 1, so serialized forms stay readable when fields change, with new fields left at
	 * defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private String accountingString;
	/**
	 * A raw ArrayList, so the compiler does not check element types and readers must cast. It
	 * starts as an empty list, so a new cost center returns non-null from getAllDialogFlexFields;
	 * setAllDialogFlexFields(null) makes it null again.
	 */
	private ArrayList allDialogFlexFields = new ArrayList();
	private BenchmarkCategory benchmarkCategory;
	private String code;
	private ContactPerson contactPerson;
	/**
	 * The group has its own invoice address and contact person; this cost center keeps separate
	 * invoiceAddress and contactPerson fields, and nothing here falls back to the group's values
	 * when they are null.
	 */
	private CostCenterGroup costCenterGroup;
	private Customer customer;
	private String description;
	private String eanNumber;
	private int exportEdi;
	private Address invoiceAddress;
	private String pONumber;
	private String requisitionNumber;
	private boolean budgetRelevant;
	private boolean specificSpecialCharge;

	/**
	 * Only the flex field list is created; every other field keeps its Java default.
	 */
	public CostCenter() {
		super();
	}

	public CostCenter(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getAccountingString() {
		return accountingString;
	}

	public void setAccountingString(String accountingString) {
		this.accountingString = accountingString;
	}

	/**
	 * Returns the list itself, not a copy, so items a caller adds end up in this cost center's
	 * list.
	 */
	public ArrayList getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public BenchmarkCategory getBenchmarkCategory() {
		return benchmarkCategory;
	}

	public void setBenchmarkCategory(BenchmarkCategory benchmarkCategory) {
		this.benchmarkCategory = benchmarkCategory;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public CostCenterGroup getCostCenterGroup() {
		return costCenterGroup;
	}

	public void setCostCenterGroup(CostCenterGroup costCenterGroup) {
		this.costCenterGroup = costCenterGroup;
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

	public String getEanNumber() {
		return eanNumber;
	}

	public void setEanNumber(String eanNumber) {
		this.eanNumber = eanNumber;
	}

	public int getExportEdi() {
		return exportEdi;
	}

	public void setExportEdi(int exportEdi) {
		this.exportEdi = exportEdi;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	/**
	 * Under JavaBeans naming this pair exposes the property PONumber rather than the field name
	 * pONumber.
	 */
	public String getPONumber() {
		return pONumber;
	}

	public void setPONumber(String pONumber) {
		this.pONumber = pONumber;
	}

	public String getRequisitionNumber() {
		return requisitionNumber;
	}

	public void setRequisitionNumber(String requisitionNumber) {
		this.requisitionNumber = requisitionNumber;
	}

	public boolean isBudgetRelevant() {
		return budgetRelevant;
	}

	public void setBudgetRelevant(boolean budgetRelevant) {
		this.budgetRelevant = budgetRelevant;
	}

	public boolean isSpecificSpecialCharge() {
		return specificSpecialCharge;
	}

	public void setSpecificSpecialCharge(boolean specificSpecialCharge) {
		this.specificSpecialCharge = specificSpecialCharge;
	}
}
