/*
 * Holds a cluster's code, description, financial year start, invoice frequency and two flags as
 * plain fields with getters and setters. No setter checks its value, and the invoice frequency is
 * kept as a reference to the billing object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;

/**
 * An invoice cluster: customers that are invoiced together.
 */
public class Cluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Kept as a bare int with no range check here, and it reads 0 until set.
	 */
	private int financialYearStart;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * Both flags are primitive booleans, so a new cluster starts inactive and not financial until
	 * they are set.
	 */
	private boolean active;
	private boolean financialCluster;

	public Cluster() {
		super();
	}

	public Cluster(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFinancialYearStart() {
		return financialYearStart;
	}

	public void setFinancialYearStart(int financialYearStart) {
		this.financialYearStart = financialYearStart;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isFinancialCluster() {
		return financialCluster;
	}

	public void setFinancialCluster(boolean financialCluster) {
		this.financialCluster = financialCluster;
	}
}
