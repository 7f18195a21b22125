/*
 * Records one stock movement with fields for average purchase price valuation. It covers the item
 * identity (product, size, grade, customer ownership), the stockroom, and the transaction date,
 * type and origin. It also holds the moved quantity, its purchase price with currency and exchange
 * rate, and stock quantity and average price values before and after. No method computes anything:
 * each value arrives already derived and is returned exactly as set.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/**
 * Stock value avgpp of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockValueAvgpp extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Uses the ProductLink, SizeDefinitionLink and CustomerLink types, whereas StockTransferLine
	 * holds Product, SizeDefinition and Customer directly, so moving values between the two needs
	 * a conversion.
	 */
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private QualityGrade qualityGrade;
	private boolean customerOwned;
	private CustomerLink customerLink;
	/**
	 * java.sql.Timestamp keeps time of day down to fractions of a second, unlike the java.sql.Date
	 * in StockValueFifo, so comparing dates across the two classes must account for the time part.
	 */
	private Timestamp transactionDate;
	private StockRoom stockRoom;
	/**
	 * transactionType and origin are plain ints with no range check; the meaning of each code is
	 * fixed outside this class.
	 */
	private int transactionType;
	private int origin;
	/**
	 * Quantities are whole numbers (long) while prices and the exchange rate are doubles, so a
	 * product such as quantity times purchasePrice is a double: 3 pieces at 12.5 gives 37.5.
	 */
	private long quantity;
	private double purchasePrice;
	private Currency purchaseCurrency;
	/**
	 * Stored as given and never applied to purchasePrice here, so any conversion into
	 * stockValueCurrency is done by the caller.
	 */
	private double exchangeRate;
	private double pieceValue;
	/**
	 * The prev fields and the actual/avg fields are set independently; this class does not check
	 * that the later values follow from the earlier ones and the moved quantity.
	 */
	private long prevStockQty;
	private double prevAvgPurchasePrice;
	private long actualStockQuantity;
	private double avgPurchasePrice;
	private Currency stockValueCurrency;
	private String remark;
	/**
	 * A Long, so it can be null when no purchase order applies; unboxing a null return into a long
	 * throws NullPointerException.
	 */
	private Long purchaseOrderNumber;
	private ReasonCode reasonCode;
	private StockTransaction stockTransaction;
	/**
	 * stockRoomName and stockRoomCode are separate strings next to the stockRoom reference;
	 * setting stockRoom does not fill them, so they can differ from it.
	 */
	private String stockRoomName;
	private String stockRoomCode;

	public StockValueAvgpp() {
		super();
	}

	public StockValueAvgpp(long id) {
		super(id);
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public Timestamp getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Timestamp transactionDate) {
		this.transactionDate = transactionDate;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public Currency getPurchaseCurrency() {
		return purchaseCurrency;
	}

	public void setPurchaseCurrency(Currency purchaseCurrency) {
		this.purchaseCurrency = purchaseCurrency;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public double getPieceValue() {
		return pieceValue;
	}

	public void setPieceValue(double pieceValue) {
		this.pieceValue = pieceValue;
	}

	public long getPrevStockQty() {
		return prevStockQty;
	}

	public void setPrevStockQty(long prevStockQty) {
		this.prevStockQty = prevStockQty;
	}

	public double getPrevAvgPurchasePrice() {
		return prevAvgPurchasePrice;
	}

	public void setPrevAvgPurchasePrice(double prevAvgPurchasePrice) {
		this.prevAvgPurchasePrice = prevAvgPurchasePrice;
	}

	public long getActualStockQuantity() {
		return actualStockQuantity;
	}

	public void setActualStockQuantity(long actualStockQuantity) {
		this.actualStockQuantity = actualStockQuantity;
	}

	public double getAvgPurchasePrice() {
		return avgPurchasePrice;
	}

	public void setAvgPurchasePrice(double avgPurchasePrice) {
		this.avgPurchasePrice = avgPurchasePrice;
	}

	public Currency getStockValueCurrency() {
		return stockValueCurrency;
	}

	public void setStockValueCurrency(Currency stockValueCurrency) {
		this.stockValueCurrency = stockValueCurrency;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(Long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public String getStockRoomName() {
		return stockRoomName;
	}

	public void setStockRoomName(String stockRoomName) {
		this.stockRoomName = stockRoomName;
	}

	public String getStockRoomCode() {
		return stockRoomCode;
	}

	public void setStockRoomCode(String stockRoomCode) {
		this.stockRoomCode = stockRoomCode;
	}

}
