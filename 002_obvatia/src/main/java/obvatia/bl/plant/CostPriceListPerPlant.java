/*
 * Assigns a cost price list to a plant for a numeric price type, with a priority and a start and
 * end date. The class only stores these values, and callers do the ordering by priority and the
 * choice of the link valid on a date.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Link of a cost price list to a plant for a price type, with priority and validity period.
 */
public class CostPriceListPerPlant extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private CostPriceList costPriceList;
	private int priceType;
	private int priority;
	private Date startDate;
	/**
	 * Either date may stay null, and nothing here checks that the end date lies after the start
	 * date.
	 */
	private Date endDate;

	public CostPriceListPerPlant() {
		super();
	}

	public CostPriceListPerPlant(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public CostPriceList getCostPriceList() {
		return costPriceList;
	}

	public void setCostPriceList(CostPriceList costPriceList) {
		this.costPriceList = costPriceList;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
