/*
 * One priced line under a cost price list, keyed by product, size definition, finishing method and
 * start date, with a price and depreciation figures. It is a plain holder: every setter stores its
 * argument unchanged and each getter returns it. Choosing the line in force on a given date and
 * applying depreciation happen outside this class.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Line of a cost price list: the cost price and depreciation settings of a product, size and finishing method from a start date.
 */
public class CostPriceListDetail extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning list. Setting it does not add this line to that list's details,
	 * so the caller must set both sides.
	 */
	private CostPriceList costPriceList;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Null until set, and the line itself has no end date.
	 */
	private Date startDate;
	private double price;
	/**
	 * Kept separately from the header's own price type and not compared with it here.
	 */
	private int priceType;
	/**
	 * Plain int week value with no range check; it is 0 until set.
	 */
	private int depreciationStartWeek;
	/**
	 * The stock and pool percentages are independent doubles with no bounds or sum check. The code
	 * does not fix whether they hold fractions or whole percents.
	 */
	private double depreciationPercentageStock;
	private double depreciationPercentagePool;
	private char dbFlag;

	public CostPriceListDetail() {
		super();
	}

	public CostPriceListDetail(long id) {
		super(id);
	}

	public CostPriceList getCostPriceList() {
		return costPriceList;
	}

	public void setCostPriceList(CostPriceList costPriceList) {
		this.costPriceList = costPriceList;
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public int getDepreciationStartWeek() {
		return depreciationStartWeek;
	}

	public void setDepreciationStartWeek(int depreciationStartWeek) {
		this.depreciationStartWeek = depreciationStartWeek;
	}

	public double getDepreciationPercentageStock() {
		return depreciationPercentageStock;
	}

	public void setDepreciationPercentageStock(double depreciationPercentageStock) {
		this.depreciationPercentageStock = depreciationPercentageStock;
	}

	public double getDepreciationPercentagePool() {
		return depreciationPercentagePool;
	}

	public void setDepreciationPercentagePool(double depreciationPercentagePool) {
		this.depreciationPercentagePool = depreciationPercentagePool;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
