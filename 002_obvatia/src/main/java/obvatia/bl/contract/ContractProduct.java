/*
 * Describes one product offered under a contract. It combines the product, its size definition and
 * its finishing method with a start and end date and five boolean state flags. Every member is a
 * plain field with a getter and setter, and nothing validates the dates or ties the flags
 * together. A DTOContractForContractProduct reference sits beside the Contract reference, and each
 * of the two is set on its own.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.contract.DTOContractForContractProduct;

import java.sql.Date;

/**
 * Product (size and finishing method) of a contract, with its validity and release state. Its
 * settings are kept in the contract product component objects stored under the same ID.
 */
public class ContractProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The Contract and the DTO are separate references, and setting one does not update the other,
	 * so callers must keep them consistent.
	 */
	private Contract contract;
	private Date endDate;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Date startDate;
	/**
	 * All five booleans start false, so a new product reads as branded, defined for all customers,
	 * unreleased, used and without available customers until set.
	 */
	private boolean brandless;
	private boolean notDefinedForAllCustomers;
	private boolean released;
	private boolean notUsed;
	private boolean existsAvailableCustomers;
	private DTOContractForContractProduct dtoContractForContractProduct;

	public ContractProduct() {
		super();
	}

	/**
	 * The ID given here is passed to the superclass, and the object references start null.
	 */
	public ContractProduct(long id) {
		super(id);
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isBrandless() {
		return brandless;
	}

	public void setBrandless(boolean brandless) {
		this.brandless = brandless;
	}

	public boolean isNotDefinedForAllCustomers() {
		return notDefinedForAllCustomers;
	}

	public void setNotDefinedForAllCustomers(boolean notDefinedForAllCustomers) {
		this.notDefinedForAllCustomers = notDefinedForAllCustomers;
	}

	/**
	 * Released is a flag like the others, and nothing here prevents editing the fields of a
	 * released product.
	 */
	public boolean isReleased() {
		return released;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}

	public boolean isNotUsed() {
		return notUsed;
	}

	public void setNotUsed(boolean notUsed) {
		this.notUsed = notUsed;
	}

	public boolean isExistsAvailableCustomers() {
		return existsAvailableCustomers;
	}

	public void setExistsAvailableCustomers(boolean existsAvailableCustomers) {
		this.existsAvailableCustomers = existsAvailableCustomers;
	}

	public DTOContractForContractProduct getDtoContractForContractProduct() {
		return dtoContractForContractProduct;
	}

	public void setDtoContractForContractProduct(DTOContractForContractProduct dtoContractForContractProduct) {
		this.dtoContractForContractProduct = dtoContractForContractProduct;
	}
}
