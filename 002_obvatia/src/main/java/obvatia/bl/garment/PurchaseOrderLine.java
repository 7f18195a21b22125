/*
 * Holds one line of a purchase order as plain mutable state: the parent header, the product, size
 * and quality grade it is for, up to three modifications, and separate counters and dates for
 * ordering, cancelling, confirming and receiving. Every setter stores its argument as given and
 * every getter returns the stored value. No field is derived from another, and no quantity is
 * checked against another. The dbFlag accessors override a contract declared above this class, and
 * the two constructors differ only in whether an id is handed to PersistentObject.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Purchase order line of the garment module, with the values its persistence delegate loads and stores.
 */
public class PurchaseOrderLine extends PersistentObject implements IPOChild {

	/**
	 * Fixed so that Java serialization does not derive a version id from the class shape; changing
	 * it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning header; setting it here does not touch the header object
	 * itself.
	 */
	private PurchaseOrderHeader purchaseOrderHeader;
	private Product product;
	private SizeDefinition sizeDefinition;
	private QualityGrade qualityGrade;
	private boolean uniqueitem;
	/**
	 * The quantity counters are separate ints that start at 0 and are not kept in step, so setting
	 * quantityCancelled to 5 while quantityOrdered is 3 is stored as is.
	 */
	private int quantityOrdered;
	private int quantityCancelled;
	private int quantityOrderedDirrectIssue;
	/**
	 * A java.sql.Date, which JDBC maps to an SQL DATE, whereas finExpDate below is a Timestamp and
	 * also keeps the time of day.
	 */
	private Date confirmedDate;
	private int quantityConfirmed;
	private int prewashBySupplier;
	private Modification modification1;
	private Modification modification2;
	private Modification modification3;
	/**
	 * A double, so a price such as 0.10 is held only approximately in binary floating point, and
	 * sums over many lines can drift by rounding.
	 */
	private double purchasePrice;
	private int quantityReceived;
	private Timestamp finExpDate;
	private int finExpQtyOrdered;
	private int finExpQtyCancelled;
	private String taxCode;
	/**
	 * Kept as a raw id rather than a reference to a user object, and defaults to 0.
	 */
	private long confirmationUser_id;
	private String supplierProductCode;
	private TurnoverGroup turnoverGroup;
	private String supplierSizeCode;
	private int quantityOrderedStock;
	private int packing;
	private String remark;
	/**
	 * Refers to a purchase request only by its numeric id, so the line holds no PurchaseRequest
	 * object; defaults to 0.
	 */
	private long purchaseRequestID;
	private Date lastReceiveDate;
	private MarketSegment marketSegment;
	private boolean received;
	/**
	 * Starts as a space character rather than the zero char default, so a newly built line never
	 * reports a zero flag.
	 */
	private char dbFlag = ' ';

	public PurchaseOrderLine() {
		super();
	}

	/**
	 * Hands the id to PersistentObject; every other field keeps its default of null, 0 or false,
	 * and dbFlag stays a space.
	 */
	public PurchaseOrderLine(long id) {
		super(id);
	}

	public PurchaseOrderHeader getPurchaseOrderHeader() {
		return purchaseOrderHeader;
	}

	public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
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

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public boolean isUniqueitem() {
		return uniqueitem;
	}

	public void setUniqueitem(boolean uniqueitem) {
		this.uniqueitem = uniqueitem;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityCancelled() {
		return quantityCancelled;
	}

	public void setQuantityCancelled(int quantityCancelled) {
		this.quantityCancelled = quantityCancelled;
	}

	public int getQuantityOrderedDirrectIssue() {
		return quantityOrderedDirrectIssue;
	}

	public void setQuantityOrderedDirrectIssue(int quantityOrderedDirrectIssue) {
		this.quantityOrderedDirrectIssue = quantityOrderedDirrectIssue;
	}

	public Date getConfirmedDate() {
		return confirmedDate;
	}

	/**
	 * Stores the caller's Date object itself, not a copy, so later changes to that object show
	 * through getConfirmedDate; the same holds for setFinExpDate and setLastReceiveDate.
	 */
	public void setConfirmedDate(Date confirmedDate) {
		this.confirmedDate = confirmedDate;
	}

	public int getQuantityConfirmed() {
		return quantityConfirmed;
	}

	public void setQuantityConfirmed(int quantityConfirmed) {
		this.quantityConfirmed = quantityConfirmed;
	}

	public int getPrewashBySupplier() {
		return prewashBySupplier;
	}

	public void setPrewashBySupplier(int prewashBySupplier) {
		this.prewashBySupplier = prewashBySupplier;
	}

	public Modification getModification1() {
		return modification1;
	}

	/**
	 * The three modification slots are independent and each may stay null; nothing moves
	 * modification2 into the first slot when modification1 is empty.
	 */
	public void setModification1(Modification modification1) {
		this.modification1 = modification1;
	}

	public Modification getModification2() {
		return modification2;
	}

	public void setModification2(Modification modification2) {
		this.modification2 = modification2;
	}

	public Modification getModification3() {
		return modification3;
	}

	public void setModification3(Modification modification3) {
		this.modification3 = modification3;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public int getQuantityReceived() {
		return quantityReceived;
	}

	public void setQuantityReceived(int quantityReceived) {
		this.quantityReceived = quantityReceived;
	}

	public Timestamp getFinExpDate() {
		return finExpDate;
	}

	public void setFinExpDate(Timestamp finExpDate) {
		this.finExpDate = finExpDate;
	}

	public int getFinExpQtyOrdered() {
		return finExpQtyOrdered;
	}

	public void setFinExpQtyOrdered(int finExpQtyOrdered) {
		this.finExpQtyOrdered = finExpQtyOrdered;
	}

	public int getFinExpQtyCancelled() {
		return finExpQtyCancelled;
	}

	public void setFinExpQtyCancelled(int finExpQtyCancelled) {
		this.finExpQtyCancelled = finExpQtyCancelled;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public long getConfirmationUser_id() {
		return confirmationUser_id;
	}

	public void setConfirmationUser_id(long confirmationUser_id) {
		this.confirmationUser_id = confirmationUser_id;
	}

	public String getSupplierProductCode() {
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode) {
		this.supplierProductCode = supplierProductCode;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public String getSupplierSizeCode() {
		return supplierSizeCode;
	}

	public void setSupplierSizeCode(String supplierSizeCode) {
		this.supplierSizeCode = supplierSizeCode;
	}

	public int getQuantityOrderedStock() {
		return quantityOrderedStock;
	}

	public void setQuantityOrderedStock(int quantityOrderedStock) {
		this.quantityOrderedStock = quantityOrderedStock;
	}

	public int getPacking() {
		return packing;
	}

	public void setPacking(int packing) {
		this.packing = packing;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getPurchaseRequestID() {
		return purchaseRequestID;
	}

	public void setPurchaseRequestID(long purchaseRequestID) {
		this.purchaseRequestID = purchaseRequestID;
	}

	public Date getLastReceiveDate() {
		return lastReceiveDate;
	}

	public void setLastReceiveDate(Date lastReceiveDate) {
		this.lastReceiveDate = lastReceiveDate;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

	/**
	 * Overrides an inherited flag accessor and backs it with this class's own dbFlag field.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
