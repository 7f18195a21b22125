/*
 * Records one stock movement with its dates and timestamp, transaction type, reason code,
 * reservation per grade, source and target locations, quantity, price, document reference and
 * follow-up links. Two constructors build it from raw IDs: the shorter one forwards to the longer,
 * and the longer turns each positive ID into a new link object built from that ID alone. The
 * delayed and exported flags and the unique item, new size, return customer and delivery note
 * fields are set by no constructor and are filled only through setters after construction.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;

/**
 * Stock transaction of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Date and timestamp are stored independently; nothing checks that they describe the same
	 * moment.
	 */
	private Date transactionDate;
	private TransactionType transactionType;
	private Timestamp transactionTimestamp;
	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * Kept as a double, so price values are subject to binary floating-point rounding.
	 */
	private double calculationPrice;
	private ReasonCode reasoncode;
	private boolean uniqueStock;
	/**
	 * Stored as given with no sign or range check, so a signed correction from the short
	 * constructor passes through unchanged.
	 */
	private long quantity;
	private boolean delayed;
	private StockRoomLocation fromStockRoomLocation;
	private StockRoomLocation toStockRoomLocation;
	private String remark;
	/**
	 * Document type, number and prefix are copied from the long constructor; the short one sets
	 * them to 0, 0 and null.
	 */
	private int documentType;
	private long documentNumber;
	private String documentNumberPrefix;
	/**
	 * Int code copied as given; this class checks no set of allowed values.
	 */
	private int stockValuationMethod;
	private UniqueItemLink uniqueItemLink;
	private SizeDefinition newSizeDefinition;
	private CustomerLink returnCustomerLink;
	private String supplierDelNoteNumber;
	/**
	 * Defaults to false, and no constructor sets it.
	 */
	private boolean exported;

	public StockTransaction() {
		super();
	}

	/**
	 * Only the id is passed on; every link stays null, numbers stay 0 and flags stay false until
	 * the setters run.
	 */
	public StockTransaction(long id) {
		super(id);
	}

	/**
	 * Stock transaction built from the IDs of its links; an ID of -1 or less leaves the link
	 * empty.
	 */
	public StockTransaction(long stockReservationPerGradeID, Date transactionDate, long reasonCodeID,
			long transactionTypeID, boolean uniqueStock, Timestamp transactionTimestamp, long fromStockRoomLocationID,
			long toStockRoomLocationID, int documentType, long documentNumber, String documentNumberPrefix,
			int stockValuationMethod, double calculationPrice, String remark, long quantity) {
		// Each link below follows the same rule: an ID greater than 0 makes a new object from that
		// ID, and any ID of 0 or below leaves the field null. For example reasonCodeID 5 gives new
		// ReasonCode(5), while 0 or -1 gives null.
		super();
		this.stockReservationPerGrade = stockReservationPerGradeID > 0 ? new StockReservationPerGrade(stockReservationPerGradeID) : null;
		this.transactionDate = transactionDate;
		this.reasoncode = reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null;
		this.transactionType = transactionTypeID > 0 ? new TransactionType(transactionTypeID) : null;
		this.uniqueStock = uniqueStock;
		this.transactionTimestamp = transactionTimestamp;
		// Source and target are resolved separately, so passing the same ID twice creates two
		// distinct StockRoomLocation objects with equal IDs rather than one shared instance.
		this.fromStockRoomLocation = fromStockRoomLocationID > 0 ? new StockRoomLocation(fromStockRoomLocationID) : null;
		this.toStockRoomLocation = toStockRoomLocationID > 0 ? new StockRoomLocation(toStockRoomLocationID) : null;
		this.documentType = documentType;
		this.documentNumber = documentNumber;
		this.documentNumberPrefix = documentNumberPrefix;
		this.stockValuationMethod = stockValuationMethod;
		this.calculationPrice = calculationPrice;
		this.remark = remark;
		this.quantity = quantity;
	}

	/**
	 * Stock correction transaction: the same location is given as source and target and the
	 * quantity is the signed correction.
	 */
	public StockTransaction(Long stockReservationPerGradeID, Date transactionDate, long reasonCodeID,
			long transactionTypeID, boolean uniqueStock, Timestamp transactionTimestamp, long fromStockRoomLocationID,
			long toStockRoomLocationID, long quantity) {
		// A null boxed reservation ID becomes -1, which the long constructor turns into a null
		// link; a non-null value is unboxed, so 0 also ends as null. The remaining parameters are
		// filled with document type 0, document number 0, a null prefix, valuation method 0, price
		// 0.0 and a null remark.
		this(stockReservationPerGradeID != null ? stockReservationPerGradeID.longValue() : -1L, transactionDate,
				reasonCodeID, transactionTypeID, uniqueStock, transactionTimestamp, fromStockRoomLocationID,
				toStockRoomLocationID, 0, 0L, null, 0, 0.0, null, quantity);
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public double getCalculationPrice() {
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice) {
		this.calculationPrice = calculationPrice;
	}

	public ReasonCode getReasoncode() {
		return reasoncode;
	}

	public void setReasoncode(ReasonCode reasoncode) {
		this.reasoncode = reasoncode;
	}

	public boolean isUniqueStock() {
		return uniqueStock;
	}

	public void setUniqueStock(boolean uniqueStock) {
		this.uniqueStock = uniqueStock;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	public StockRoomLocation getFromStockRoomLocation() {
		return fromStockRoomLocation;
	}

	public void setFromStockRoomLocation(StockRoomLocation fromStockRoomLocation) {
		this.fromStockRoomLocation = fromStockRoomLocation;
	}

	public StockRoomLocation getToStockRoomLocation() {
		return toStockRoomLocation;
	}

	public void setToStockRoomLocation(StockRoomLocation toStockRoomLocation) {
		this.toStockRoomLocation = toStockRoomLocation;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public long getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(long documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getDocumentNumberPrefix() {
		return documentNumberPrefix;
	}

	public void setDocumentNumberPrefix(String documentNumberPrefix) {
		this.documentNumberPrefix = documentNumberPrefix;
	}

	public int getStockValuationMethod() {
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod) {
		this.stockValuationMethod = stockValuationMethod;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public SizeDefinition getNewSizeDefinition() {
		return newSizeDefinition;
	}

	public void setNewSizeDefinition(SizeDefinition newSizeDefinition) {
		this.newSizeDefinition = newSizeDefinition;
	}

	public CustomerLink getReturnCustomerLink() {
		return returnCustomerLink;
	}

	public void setReturnCustomerLink(CustomerLink returnCustomerLink) {
		this.returnCustomerLink = returnCustomerLink;
	}

	public String getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

}
