/*
 * Holds the quantity limits of one product, in a given size definition and finishing method,
 * within one quantity management group. The limits are a maximum billing quantity, a maximum
 * circulating inventory and a maximum delivery quantity, plus a released flag and a start date.
 * Both the owning contract product and the group are held as object references, and the dbFlag
 * field carries the pending database action. The setters store their values unchecked.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Quantity management limits of a contract product in a contract quantity management group.
 */
public class ContractProductQMGLimit extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * These fields are back-references to the owning contract product and group. ContractQM also
	 * lists its limits in its own contractProducts list. When a limit moves to another group, the
	 * caller must update both this field and those lists.
	 */
	private ContractProduct contractProduct;
	private ContractQM contractQM;
	private FinishingMethod finishingMethod;
	/**
	 * The three maximums are ints starting at 0, and negative values are accepted. Nothing here
	 * decides whether 0 means no limit or a limit of zero.
	 */
	private int maxBillingQuantity;
	private int maxCirculatingInventory;
	private int maxDeliveryQuantity;
	private Product product;
	private SizeDefinition sizeDefinition;
	private boolean released;
	private Date startDate;

	public ContractProductQMGLimit() {
		super();
	}

	public ContractProductQMGLimit(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ContractProduct getContractProduct() {
		return contractProduct;
	}

	public void setContractProduct(ContractProduct contractProduct) {
		this.contractProduct = contractProduct;
	}

	public ContractQM getContractQM() {
		return contractQM;
	}

	public void setContractQM(ContractQM contractQM) {
		this.contractQM = contractQM;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getMaxBillingQuantity() {
		return maxBillingQuantity;
	}

	public void setMaxBillingQuantity(int maxBillingQuantity) {
		this.maxBillingQuantity = maxBillingQuantity;
	}

	public int getMaxCirculatingInventory() {
		return maxCirculatingInventory;
	}

	public void setMaxCirculatingInventory(int maxCirculatingInventory) {
		this.maxCirculatingInventory = maxCirculatingInventory;
	}

	public int getMaxDeliveryQuantity() {
		return maxDeliveryQuantity;
	}

	public void setMaxDeliveryQuantity(int maxDeliveryQuantity) {
		this.maxDeliveryQuantity = maxDeliveryQuantity;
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

	public boolean isReleased() {
		return released;
	}

	public void setReleased(boolean released) {
		this.released = released;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
