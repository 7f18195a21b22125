/*
 * Holds one line of a stock transfer as a mutable bean. It records how much was shipped, accepted
 * and rejected. It links the line to its header, its source stockroom location, and the item
 * (product, size, grade and optional customer), along with a piece value and the users who acted
 * on it. No method computes or checks anything. Each getter returns what its setter last stored,
 * and object references are kept as given, not copied.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Stock transfer line of the garment module, stored in table STOCKTRANSFERLINE by PDStockTransferLine.
 */
public class StockTransferLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Quantities are doubles, so fractional amounts are accepted. Nothing here relates accepted
	 * plus rejected to shipped, so any such rule must be kept by the code that sets them.
	 */
	private double qtyAccepted;
	private double qtyRejected;
	private double qtyShipped;
	/**
	 * The line points back to its header, and StockTransferUniqueItem points to both header and
	 * line; keeping those references consistent is up to the code that builds them.
	 */
	private StockTransferHeader stockTransferHeader;
	private StockRoomLocation sourceStockroomLocation;
	private Product productLink;
	private SizeDefinition sizeDefinitionLink;
	private QualityGrade qualityGrade;
	private Customer customerLink;
	private Currency pieceValueCurrency;
	private SysUserProfile shippingUser;
	/**
	 * An int rather than a boolean, so any number can be stored; what each value means is decided
	 * outside this class.
	 */
	private int uniquelyCoded;
	/**
	 * customerOwned and customerLink are independent; setting one leaves the other unchanged.
	 */
	private boolean customerOwned;
	/**
	 * pieceValue has no currency of its own and is meaningful only together with
	 * pieceValueCurrency.
	 */
	private double pieceValue;
	private SysUserProfile acceptingUser;
	private SysUserProfile rejectingUser;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * This ID is a field of this class, separate from the id handed to the PersistentObject
	 * constructor; a new line holds 0 here until setStockTransferLineID is called.
	 */
	private long stockTransferLineID;
	private SysUserProfile systemUser;
	/**
	 * Starts null; getIdCode returns null until a value is set.
	 */
	private String idCode;

	public StockTransferLine() {
		super();
	}

	/**
	 * Passes the id straight to PersistentObject and sets no field of this class, so
	 * stockTransferLineID still reads 0 afterwards.
	 */
	public StockTransferLine(long id) {
		super(id);
	}

	public double getQtyAccepted() {
		return qtyAccepted;
	}

	public void setQtyAccepted(double qtyAccepted) {
		this.qtyAccepted = qtyAccepted;
	}

	public double getQtyRejected() {
		return qtyRejected;
	}

	public void setQtyRejected(double qtyRejected) {
		this.qtyRejected = qtyRejected;
	}

	public double getQtyShipped() {
		return qtyShipped;
	}

	public void setQtyShipped(double qtyShipped) {
		this.qtyShipped = qtyShipped;
	}

	public StockTransferHeader getStockTransferHeader() {
		return stockTransferHeader;
	}

	public void setStockTransferHeader(StockTransferHeader stockTransferHeader) {
		this.stockTransferHeader = stockTransferHeader;
	}

	public StockRoomLocation getSourceStockroomLocation() {
		return sourceStockroomLocation;
	}

	public void setSourceStockroomLocation(StockRoomLocation sourceStockroomLocation) {
		this.sourceStockroomLocation = sourceStockroomLocation;
	}

	public Product getProductLink() {
		return productLink;
	}

	public void setProductLink(Product productLink) {
		this.productLink = productLink;
	}

	public SizeDefinition getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinition sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public Customer getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(Customer customerLink) {
		this.customerLink = customerLink;
	}

	public Currency getPieceValueCurrency() {
		return pieceValueCurrency;
	}

	public void setPieceValueCurrency(Currency pieceValueCurrency) {
		this.pieceValueCurrency = pieceValueCurrency;
	}

	public SysUserProfile getShippingUser() {
		return shippingUser;
	}

	public void setShippingUser(SysUserProfile shippingUser) {
		this.shippingUser = shippingUser;
	}

	public int getUniquelyCoded() {
		return uniquelyCoded;
	}

	public void setUniquelyCoded(int uniquelyCoded) {
		this.uniquelyCoded = uniquelyCoded;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public double getPieceValue() {
		return pieceValue;
	}

	public void setPieceValue(double pieceValue) {
		this.pieceValue = pieceValue;
	}

	public SysUserProfile getAcceptingUser() {
		return acceptingUser;
	}

	public void setAcceptingUser(SysUserProfile acceptingUser) {
		this.acceptingUser = acceptingUser;
	}

	public SysUserProfile getRejectingUser() {
		return rejectingUser;
	}

	public void setRejectingUser(SysUserProfile rejectingUser) {
		this.rejectingUser = rejectingUser;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public long getStockTransferLineID() {
		return stockTransferLineID;
	}

	public void setStockTransferLineID(long stockTransferLineID) {
		this.stockTransferLineID = stockTransferLineID;
	}

	public SysUserProfile getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SysUserProfile systemUser) {
		this.systemUser = systemUser;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

}
