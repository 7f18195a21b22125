/*
 * Persistent history row for stock leaving a stock room, with product, size, grade, quantity,
 * reasons and related customer. Besides the bean accessors, one constructor builds a row from a
 * moment in milliseconds and fills the date together with its year, week and day using ABSUtil
 * helpers. Later setters change each field alone, so the date and its parts only agree if the
 * caller keeps them so.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * History of items taken out of stock (corrected, ragged, moved) with the reason.
 */
public class OutOfStockHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean customerOwned;
	/**
	 * The date and its day, week and year are stored separately; only the full constructor fills
	 * them all from one moment.
	 */
	private Timestamp outOfStockDate;
	private int outOfStockDay;
	private int outOfStockWeek;
	private int outOfStockYear;
	private Product product;
	private QualityGrade qualityGrade;
	private int quantity;
	/**
	 * The accessors use the lowercase spellings getReasoncode, getStockroom and getUniqueitem, so
	 * the bean property names follow those spellings.
	 */
	private ReasonCode reasoncode;
	private Customer relatedCustomer;
	private SizeDefinition sizeDefinition;
	private StockRoom stockroom;
	private Supplier supplier;
	/** the item taken out of stock; null for non-unique stock */
	private UniqueItem uniqueitem;
	private RagReason ragReason;
	private BusinessUnit processedBusinessUnit;

	public OutOfStockHistory() {
		super();
	}

	public OutOfStockHistory(long id) {
		super(id);
	}

	/**
	 * History of a stock correction: the quantity taken out of the stock of the product, size
	 * and grade at the given moment (milliseconds), with year, week and day of that moment.
	 */
	public OutOfStockHistory(BusinessUnit processedBusinessUnit, StockRoom stockroom, ReasonCode reasoncode, Customer relatedCustomer,
			Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int quantity, long outOfStockMillis) {
		// this() runs the no-argument constructor first, so its setup is done before the fields
		// are assigned; supplier, uniqueitem and ragReason are not taken here and stay null.
		this();
		this.processedBusinessUnit = processedBusinessUnit;
		this.stockroom = stockroom;
		this.reasoncode = reasoncode;
		this.relatedCustomer = relatedCustomer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.qualityGrade = qualityGrade;
		this.customerOwned = customerOwned;
		this.quantity = quantity;
		// The Timestamp and the calendar use the same millis, so the date and its parts describe
		// one instant.
		this.outOfStockDate = new Timestamp(outOfStockMillis);
		// Calendar.getInstance() uses the JVM default time zone, so the day of week read below
		// follows that zone, and a moment near midnight can fall on a different day on a server in
		// another zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(outOfStockMillis);
		// Year and week come from ABSUtil helpers given the calendar's Date rather than from
		// Calendar fields, so their rules are those of ABSUtil.
		this.outOfStockYear = ABSUtil.getYearNumberOfWeek(calendar.getTime());
		this.outOfStockWeek = ABSUtil.getWeekNumber(calendar.getTime());
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; that value is handed to
		// ABSUtil for conversion, so a Sunday moment passes it 1.
		this.outOfStockDay = ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Timestamp getOutOfStockDate() {
		return outOfStockDate;
	}

	public void setOutOfStockDate(Timestamp outOfStockDate) {
		this.outOfStockDate = outOfStockDate;
	}

	public int getOutOfStockDay() {
		return outOfStockDay;
	}

	public void setOutOfStockDay(int outOfStockDay) {
		this.outOfStockDay = outOfStockDay;
	}

	public int getOutOfStockWeek() {
		return outOfStockWeek;
	}

	public void setOutOfStockWeek(int outOfStockWeek) {
		this.outOfStockWeek = outOfStockWeek;
	}

	public int getOutOfStockYear() {
		return outOfStockYear;
	}

	public void setOutOfStockYear(int outOfStockYear) {
		this.outOfStockYear = outOfStockYear;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ReasonCode getReasoncode() {
		return reasoncode;
	}

	public void setReasoncode(ReasonCode reasoncode) {
		this.reasoncode = reasoncode;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public UniqueItem getUniqueitem() {
		return uniqueitem;
	}

	public void setUniqueitem(UniqueItem uniqueitem) {
		this.uniqueitem = uniqueitem;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public BusinessUnit getProcessedBusinessUnit() {
		return processedBusinessUnit;
	}

	public void setProcessedBusinessUnit(BusinessUnit processedBusinessUnit) {
		this.processedBusinessUnit = processedBusinessUnit;
	}
}
