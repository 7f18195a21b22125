/*
 * Stores four percentages for linnen, garments, emblems and sales. It holds no Plant reference of
 * its own, unlike the other plant links here. The values are plain doubles with no range check and
 * default to 0.0, and nothing here fixes whether 5 means five percent or a factor of five.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * Cost percentages of a plant per kind of article.
 */
public class CostSettingsPerPlant extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double linnenPercentage;
	private double garmentPercentage;
	private double emblemPercentage;
	private double salesPercentage;

	public CostSettingsPerPlant() {
		super();
	}

	public CostSettingsPerPlant(long id) {
		super(id);
	}

	public double getLinnenPercentage() {
		return linnenPercentage;
	}

	public void setLinnenPercentage(double linnenPercentage) {
		this.linnenPercentage = linnenPercentage;
	}

	public double getGarmentPercentage() {
		return garmentPercentage;
	}

	public void setGarmentPercentage(double garmentPercentage) {
		this.garmentPercentage = garmentPercentage;
	}

	public double getEmblemPercentage() {
		return emblemPercentage;
	}

	public void setEmblemPercentage(double emblemPercentage) {
		this.emblemPercentage = emblemPercentage;
	}

	public double getSalesPercentage() {
		return salesPercentage;
	}

	public void setSalesPercentage(double salesPercentage) {
		this.salesPercentage = salesPercentage;
	}
}
