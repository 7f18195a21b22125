package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * One product contained in a pack product, with its quantity.
 */
public class PackContents extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * A double, so fractional quantities can be held; 0 until set.
	 */
	private double amount;
	private char dbFlag;
	private FinishingMethod finishingMethod;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * The pack is held only by its id, not as a Product, so no pack object is reachable from its
	 * contents.
	 */
	private long packID;
	private int sequenceNumber;
	private java.sql.Date dateActive;
	private java.sql.Date dateInactive;

	public PackContents() {
		super();
	}

	/**
	 * Only the id is set; product, size, finishing method and both dates stay null.
	 */
	public PackContents(long id) {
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

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** Id of the pack product that holds this content. */
	public long getPackID() {
		return packID;
	}

	public void setPackID(long packID) {
		this.packID = packID;
	}

	/** Position of the content in its pack. */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** First day the content belongs to the pack; null for always. */
	public java.sql.Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(java.sql.Date dateActive) {
		this.dateActive = dateActive;
	}

	/** First day the content no longer belongs to the pack; null for never. */
	public java.sql.Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(java.sql.Date dateInactive) {
		this.dateInactive = dateInactive;
	}
}
