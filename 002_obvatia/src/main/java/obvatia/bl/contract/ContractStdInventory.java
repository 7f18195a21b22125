/*
 * Adds contract-level fields to StandardInventory for one standard inventory line. These are
 * changes per week, a ContractEmbTemp, the contract wearer function, a finishing method and a
 * season each with an int change mode, and an actual price. Both constructors only pass on to the
 * matching StandardInventory constructor.
 */
package obvatia.bl.contract;

import obvatia.bl.customer.Season;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.product.FinishingMethod;

/**
 * Standard (default wearer) inventory line of a contract.
 */
public class ContractStdInventory extends StandardInventory {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a short, so values above 32767 cannot be stored, and a cast from a larger int wraps
	 * around.
	 */
	private short changesPerWeek;
	private ContractEmbTemp contractEmbTemp;
	private ContractWearerFunction contractWearerFunction;
	private FinishingMethod finishingMethod;
	/**
	 * The change modes are plain ints paired with the finishing method and the season. Nothing
	 * here ties a mode to a non-null finishing method or season.
	 */
	private int fmChangeMode;
	private Season season;
	private int seasonChangeMode;
	/**
	 * The actual price is kept as its own double and is not derived from any inherited field.
	 */
	private double actualPrice;

	public ContractStdInventory() {
		super();
	}

	public ContractStdInventory(long id) {
		super(id);
	}

	public short getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(short changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public ContractEmbTemp getContractEmbTemp() {
		return contractEmbTemp;
	}

	public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
		this.contractEmbTemp = contractEmbTemp;
	}

	public ContractWearerFunction getContractWearerFunction() {
		return contractWearerFunction;
	}

	public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
		this.contractWearerFunction = contractWearerFunction;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getFmChangeMode() {
		return fmChangeMode;
	}

	public void setFmChangeMode(int fmChangeMode) {
		this.fmChangeMode = fmChangeMode;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public int getSeasonChangeMode() {
		return seasonChangeMode;
	}

	public void setSeasonChangeMode(int seasonChangeMode) {
		this.seasonChangeMode = seasonChangeMode;
	}

	public double getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(double actualPrice) {
		this.actualPrice = actualPrice;
	}
}
