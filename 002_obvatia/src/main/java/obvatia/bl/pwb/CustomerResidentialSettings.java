/*
 * Carries a customer's residential service settings as a persistent bean. They are a sort group
 * string, a sorting method, a label printer with a sticker-at-packing-station switch, and a set of
 * int settings covering free labels, capped invoices, clients, rent, product filters,
 * registration, price printing, pool clients and special scans. Getters are grouped ahead of
 * setters for most fields, but each method still reads or writes exactly one field.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;

/**
 * Residential-services settings of a customer (same ID as the customer): how client items are
 * registered, labelled, sorted, priced and invoiced.
 */
public class CustomerResidentialSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String sortGroup;
	/**
	 * Null until set; this class never falls back to a default sorting method.
	 */
	private LTXSortingMethod ltxSortingMethod;
	private boolean printStickerAtPackingStation;
	private LabelPrinter labelPrinter;
	/**
	 * Count stored as given; nothing here lowers it when labels are printed.
	 */
	private int firstTimeFreeOfChargeLabels;
	/**
	 * Int rather than boolean, stored without validation; no value is rejected.
	 */
	private int cappedClientInvoice;
	private int customerClients;
	/**
	 * One of only two booleans here, with printStickerAtPackingStation; the other settings are
	 * ints or objects.
	 */
	private boolean presortCustomer;
	private int rentForClients;
	private int clientFilterAssignProduct;
	private int outRegistration;
	private int printPriceOnDelNote;
	/**
	 * Char flag that only its getter and setter touch; starts as the null character.
	 */
	private char dbFlag;
	/**
	 * Int like the other switches, with no range check.
	 */
	private int allowPoolClients;
	private int invoiceSpecialScans;

	public CustomerResidentialSettings() {
		super();
	}

	/**
	 * Gives the settings the passed ID; every setting keeps its default (null, false or 0) until
	 * set.
	 */
	public CustomerResidentialSettings(long id) {
		super(id);
	}

	public String getSortGroup() {
		return sortGroup;
	}

	public void setSortGroup(String sortGroup) {
		this.sortGroup = sortGroup;
	}

	public LTXSortingMethod getLtxSortingMethod() {
		return ltxSortingMethod;
	}

	public void setLtxSortingMethod(LTXSortingMethod ltxSortingMethod) {
		this.ltxSortingMethod = ltxSortingMethod;
	}

	public boolean isPrintStickerAtPackingStation() {
		return printStickerAtPackingStation;
	}

	public void setPrintStickerAtPackingStation(boolean printStickerAtPackingStation) {
		this.printStickerAtPackingStation = printStickerAtPackingStation;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public int getFirstTimeFreeOfChargeLabels() {
		return firstTimeFreeOfChargeLabels;
	}

	public int getCappedClientInvoice() {
		return cappedClientInvoice;
	}

	public int getCustomerClients() {
		return customerClients;
	}

	public boolean isPresortCustomer() {
		return presortCustomer;
	}

	public int getRentForClients() {
		return rentForClients;
	}

	public int getClientFilterAssignProduct() {
		return clientFilterAssignProduct;
	}

	public int getOutRegistration() {
		return outRegistration;
	}

	public int getPrintPriceOnDelNote() {
		return printPriceOnDelNote;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public int getAllowPoolClients() {
		return allowPoolClients;
	}

	public int getInvoiceSpecialScans() {
		return invoiceSpecialScans;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public void setFirstTimeFreeOfChargeLabels(int firstTimeFreeOfChargeLabels) {
		this.firstTimeFreeOfChargeLabels = firstTimeFreeOfChargeLabels;
	}

	public void setCappedClientInvoice(int cappedClientInvoice) {
		this.cappedClientInvoice = cappedClientInvoice;
	}

	public void setCustomerClients(int customerClients) {
		this.customerClients = customerClients;
	}

	public void setPresortCustomer(boolean presortCustomer) {
		this.presortCustomer = presortCustomer;
	}

	public void setRentForClients(int rentForClients) {
		this.rentForClients = rentForClients;
	}

	public void setClientFilterAssignProduct(int clientFilterAssignProduct) {
		this.clientFilterAssignProduct = clientFilterAssignProduct;
	}

	public void setOutRegistration(int outRegistration) {
		this.outRegistration = outRegistration;
	}

	public void setPrintPriceOnDelNote(int printPriceOnDelNote) {
		this.printPriceOnDelNote = printPriceOnDelNote;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setAllowPoolClients(int allowPoolClients) {
		this.allowPoolClients = allowPoolClients;
	}

	public void setInvoiceSpecialScans(int invoiceSpecialScans) {
		this.invoiceSpecialScans = invoiceSpecialScans;
	}
}
