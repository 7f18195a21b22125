/*
 * Holds one link between a contract product and a brand as a plain data record. The brand is kept
 * only by its numeric ID. The product, size definition and finishing method are held as object
 * references, alongside a released flag and a start date. No method validates or derives anything,
 * and each setter stores its argument as given.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Link of a contract product to a contract brand.
 */
public class ContractProductBrand extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The brand is referenced by ID only, not by object, and stays 0 until set.
	 */
	private long contractBrandID;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	private boolean released;
	/**
	 * java.sql.Date is mutable and the getter returns the stored instance, so changing the
	 * returned object also changes this record.
	 */
	private Date startDate;

	public ContractProductBrand() {
		super();
	}

	public ContractProductBrand(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getContractBrandID() {
		return contractBrandID;
	}

	public void setContractBrandID(long contractBrandID) {
		this.contractBrandID = contractBrandID;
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
