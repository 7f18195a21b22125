package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.plant.Plant;

import java.sql.Date;

/**
 * Statement handling price of a plant, valid from its start date; charged on the statement fee line when the
 * debtor has no price of its own.
 */
public class PlantStmtHandlingPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private double price;
	/**
	 * The price applies from this date on. The class itself holds no end date.
	 */
	private Date startDate;

	public PlantStmtHandlingPrice() {
		super();
	}

	/**
	 * For a price that is already stored, identified by its ID.
	 */
	public PlantStmtHandlingPrice(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
