/*
 * Holds one product of a customer line as delivered to a single distribution point, mostly as
 * plain fields with getters and setters that store exactly what they are given. Only two queries
 * derive anything. The free of charge quantity for a date adds up the adjustments in
 * allFreeOfChargeAdjustments that have started by that date and not yet expired; the per month,
 * per week and year/week/day variants all end in the same private sum. isCounted combines the
 * counted flag of the distribution point with the Day entries kept in allAmounts.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A product of the contract of a customer as delivered to one distribution point: amounts per day,
 * count sequence, rental quantities and free of charge adjustments.
 */
public class ProductListPerDistributionPoint extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int adjustCircInventory;
	/**
	 * Raw list; isCounted reads only its Day elements and skips anything else, and a null list
	 * makes isCounted false.
	 */
	private ArrayList allAmounts = new ArrayList();
	private int countSequence;
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private int freeOfChargeQuantity;
	private int holydayUsageFactor;
	private int onSiteQuantity;
	private byte orderingMethod;
	/**
	 * Stored separately from plpcID below; setting one does not change the other.
	 */
	private ProductListPerCustomer pLPC;
	private long plpcID;
	private ProductSize prodSize;
	private Product product;
	private SizeDefinition sizeDefinition;
	private int delQtyPrevYear;
	private int plannedDelQtyCurrentYear;
	private int prevYear;
	private ArrayList<RentalQuantityAdjustment> allRentalQuantitiesAdjustment = new ArrayList<>();
	private ArrayList allOnSiteInventories = new ArrayList();
	private int rentalQuantity;
	private int contractPeriod;
	private int prolongationPeriod;
	private int cancelAdvancePeriod;
	private PlantDepartment plantDepartment;
	private int freeQtyFrequency;
	private int freeQtyFrequencyFromCustomerActivities;
	private String freeQtyFrequencyDescriptionFromCustomerActivities;
	/**
	 * Raw list summed by freeOfChargeQuantityOn, which ignores elements that are not
	 * FreeOfChargeAdjustment; a null list yields 0.
	 */
	private ArrayList allFreeOfChargeAdjustments = new ArrayList();

	public ProductListPerDistributionPoint() {
		super();
	}

	public ProductListPerDistributionPoint(long id) {
		super(id);
	}

	public int getAdjustCircInventory() {
		return adjustCircInventory;
	}

	public void setAdjustCircInventory(int adjustCircInventory) {
		this.adjustCircInventory = adjustCircInventory;
	}

	public ArrayList getAllAmounts() {
		return allAmounts;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up in isCounted.
	 */
	public void setAllAmounts(ArrayList allAmounts) {
		this.allAmounts = allAmounts;
	}

	public int getCountSequence() {
		return countSequence;
	}

	public void setCountSequence(int countSequence) {
		this.countSequence = countSequence;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getFreeOfChargeQuantity() {
		return freeOfChargeQuantity;
	}

	public void setFreeOfChargeQuantity(int freeOfChargeQuantity) {
		this.freeOfChargeQuantity = freeOfChargeQuantity;
	}

	public int getHolydayUsageFactor() {
		return holydayUsageFactor;
	}

	public void setHolydayUsageFactor(int holydayUsageFactor) {
		this.holydayUsageFactor = holydayUsageFactor;
	}

	public int getOnSiteQuantity() {
		return onSiteQuantity;
	}

	public void setOnSiteQuantity(int onSiteQuantity) {
		this.onSiteQuantity = onSiteQuantity;
	}

	public byte getOrderingMethod() {
		return orderingMethod;
	}

	public void setOrderingMethod(byte orderingMethod) {
		this.orderingMethod = orderingMethod;
	}

	public ProductListPerCustomer getPLPC() {
		return pLPC;
	}

	public void setPLPC(ProductListPerCustomer pLPC) {
		this.pLPC = pLPC;
	}

	public long getPlpcID() {
		return plpcID;
	}

	public void setPlpcID(long plpcID) {
		this.plpcID = plpcID;
	}

	public ProductSize getProdSize() {
		return prodSize;
	}

	public void setProdSize(ProductSize prodSize) {
		this.prodSize = prodSize;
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

	public int getDelQtyPrevYear() {
		return delQtyPrevYear;
	}

	public void setDelQtyPrevYear(int delQtyPrevYear) {
		this.delQtyPrevYear = delQtyPrevYear;
	}

	public int getPlannedDelQtyCurrentYear() {
		return plannedDelQtyCurrentYear;
	}

	public void setPlannedDelQtyCurrentYear(int plannedDelQtyCurrentYear) {
		this.plannedDelQtyCurrentYear = plannedDelQtyCurrentYear;
	}

	public int getPrevYear() {
		return prevYear;
	}

	public void setPrevYear(int prevYear) {
		this.prevYear = prevYear;
	}

	public ArrayList<RentalQuantityAdjustment> getAllRentalQuantitiesAdjustment() {
		return allRentalQuantitiesAdjustment;
	}

	public void setAllRentalQuantitiesAdjustment(ArrayList<RentalQuantityAdjustment> allRentalQuantitiesAdjustment) {
		this.allRentalQuantitiesAdjustment = allRentalQuantitiesAdjustment;
	}

	public ArrayList getAllOnSiteInventories() {
		return allOnSiteInventories;
	}

	public void setAllOnSiteInventories(ArrayList allOnSiteInventories) {
		this.allOnSiteInventories = allOnSiteInventories;
	}

	public int getRentalQuantity() {
		return rentalQuantity;
	}

	public void setRentalQuantity(int rentalQuantity) {
		this.rentalQuantity = rentalQuantity;
	}

	public int getContractPeriod() {
		return contractPeriod;
	}

	public void setContractPeriod(int contractPeriod) {
		this.contractPeriod = contractPeriod;
	}

	public int getProlongationPeriod() {
		return prolongationPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod) {
		this.prolongationPeriod = prolongationPeriod;
	}

	public int getCancelAdvancePeriod() {
		return cancelAdvancePeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod) {
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public int getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency) {
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public int getFreeQtyFrequencyFromCustomerActivities() {
		return freeQtyFrequencyFromCustomerActivities;
	}

	public void setFreeQtyFrequencyFromCustomerActivities(int freeQtyFrequencyFromCustomerActivities) {
		this.freeQtyFrequencyFromCustomerActivities = freeQtyFrequencyFromCustomerActivities;
	}

	public String getFreeQtyFrequencyDescriptionFromCustomerActivities() {
		return freeQtyFrequencyDescriptionFromCustomerActivities;
	}

	public void setFreeQtyFrequencyDescriptionFromCustomerActivities(String freeQtyFrequencyDescriptionFromCustomerActivities) {
		this.freeQtyFrequencyDescriptionFromCustomerActivities = freeQtyFrequencyDescriptionFromCustomerActivities;
	}

	public ArrayList getAllFreeOfChargeAdjustments() {
		return allFreeOfChargeAdjustments;
	}

	/**
	 * Keeps the caller's list itself, so adjustments added to it later count in the free of charge
	 * sums.
	 */
	public void setAllFreeOfChargeAdjustments(ArrayList allFreeOfChargeAdjustments) {
		this.allFreeOfChargeAdjustments = allFreeOfChargeAdjustments;
	}

	/**
	 * Free of charge quantity valid on the date (used per month): the sum of the free of charge
	 * adjustments that started on or before the date and have not expired before it.
	 */
	public int getAllFreeOfChargeAdjustmentsPerMonth(java.util.Date date) {
		// Same result as the per week variant for the same date; only the name differs.
		return freeOfChargeQuantityOn(date);
	}

	/**
	 * Free of charge quantity valid on the date (used per week), see
	 * getAllFreeOfChargeAdjustmentsPerMonth.
	 */
	public int getAllFreeOfChargeAdjustmentsPerWeeks(java.util.Date date) {
		// Gives exactly the per month result for the same date.
		return freeOfChargeQuantityOn(date);
	}

	/**
	 * Free of charge quantity valid on the given day (1 = Monday) of the ISO week of the year.
	 */
	public int getAllFreeOfChargeAdjustmentsPerWeeks(int year, int week, int dayOfWeek) {
		// Cleared so that no current date or time of day is left to mix into the fields set below.
		Calendar calendar = new GregorianCalendar();
		calendar.clear();
		// Monday as first day and at least four days in the first week give ISO week numbering,
		// where week 1 is the week holding the year's first Thursday.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.WEEK_OF_YEAR, week);
		// Anchors on the Monday of the requested week before moving forward to the wanted day.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// dayOfWeek is raised to at least 1 but not capped: 3 adds two days (Wednesday), 0 or a
		// negative value stays on Monday, and 9 lands on Tuesday of the following week.
		calendar.add(Calendar.DAY_OF_MONTH, Math.max(dayOfWeek, 1) - 1);
		// Converted to java.sql.Date because the sum compares dates with ABSUtil.compareSQLDates.
		return freeOfChargeQuantityOn(new java.sql.Date(calendar.getTimeInMillis()));
	}

	private int freeOfChargeQuantityOn(java.util.Date date) {
		int quantity = 0;
		// A missing date or a null list yields 0 rather than an exception.
		if (date == null || allFreeOfChargeAdjustments == null) {
			return 0;
		}
		for (Object element : allFreeOfChargeAdjustments) {
			if (!(element instanceof FreeOfChargeAdjustment)) {
				continue;
			}
			FreeOfChargeAdjustment adjustment = (FreeOfChargeAdjustment) element;
			// Skipped when compareSQLDates ranks the start after the date; a null adjustment date
			// counts as already started.
			if (adjustment.getAdjustmentDate() != null && ABSUtil.compareSQLDates(adjustment.getAdjustmentDate(), date) > 0) {
				continue;
			}
			// Skipped only when the expiration ranks before the date, so an adjustment expiring on
			// the date itself still counts; a null expiration never expires.
			if (adjustment.getExpirationDate() != null && ABSUtil.compareSQLDates(adjustment.getExpirationDate(), date) < 0) {
				continue;
			}
			// Example: adjustments of 5 with no expiration and 3 that expired before the date give
			// 5.
			quantity += adjustment.getQuantity();
		}
		return quantity;
	}

	/**
	 * Counted on the date: the distribution point is a counted point and the product has a
	 * standard amount on the day of the week of the date.
	 */
	public boolean isCounted(java.util.Date date) {
		// The flag of the distribution point is checked first, so an uncounted point is never
		// counted whatever amounts exist.
		if (date == null || distributionPoint == null || !distributionPoint.isCounted()) {
			return false;
		}
		// Day number of the date in ABSUtil's own numbering, compared below with the Day entries.
		int dayNumber = ABSUtil.getABSDayOfWeek(date);
		// Checked after the day number is computed; a null amount list means no day matches.
		if (allAmounts == null) {
			return false;
		}
		for (Object element : allAmounts) {
			if (element instanceof Day) {
				Day day = (Day) element;
				// A Day matches when either its day number or its ID equals the computed number;
				// the first match ends the search.
				if (day.getDayNumber() == dayNumber || day.getID() == dayNumber) {
					return true;
				}
			}
		}
		return false;
	}
}
