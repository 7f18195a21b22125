/*
 * Records one change to a client's rent as a persistent child: which product, size and finishing
 * method, from which date, by what quantity, with a reason code and remark. The rent business unit
 * is kept as a plain long ID, while the other links are object references. Nothing here applies
 * the adjustment; each setter stores its value as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Adjustment of the rent of a client for a product, size and finishing method from a start date.
 */
public class ClientRentAdjustment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * JDBC date type; null while unset.
	 */
	private Date adjustmentDate;
	/**
	 * Signed int with no range check, so a negative value is stored as given.
	 */
	private int quantity;
	private ReasonCode reasonCode;
	private String remark;
	/**
	 * Plain ID, 0 when unset; no business unit object is loaded here.
	 */
	private long residentialRentBU_ID;
	private Client client;
	/**
	 * Char flag that only its getter and setter touch.
	 */
	private char dbFlag;

	public ClientRentAdjustment() {
		super();
	}

	public ClientRentAdjustment(long id) {
		super(id);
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getAdjustmentDate() {
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate) {
		this.adjustmentDate = adjustmentDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getResidentialRentBU_ID() {
		return residentialRentBU_ID;
	}

	public void setResidentialRentBU_ID(long residentialRentBU_ID) {
		this.residentialRentBU_ID = residentialRentBU_ID;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
