/*
 * Serializable holder for one route as sent to the route assistant: route identity and dates, the
 * driver and truck, stop counts, nested lists of stops, safety items and delivery dates, and a
 * block of money and expense amounts. Nothing is computed here: counts and totals are whatever the
 * sender stored, so totalStops, settledStops and undeliveredStops are not checked against stopList
 * or against each other. Fields are filled through setters after the no-argument constructor.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Route data exchanged with the Route Assistant app.
 */
public class RouteDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Dates are plain longs with no conversion in this class; drivingDate and originalDrivingDate
	 * are separate fields and neither is derived from the other.
	 */
	private long drivingDate;
	/**
	 * Kept apart from routeNumber and routeCode; setting one never changes the others.
	 */
	private long originalRouteID;
	private String routeCode;
	private long routeNumber;
	/**
	 * The three lists start null, not empty, and their setters keep the caller's list reference,
	 * so check for null before iterating and expect later changes to the caller's list to show
	 * here.
	 */
	private List<SafetyDTO> safetyList;
	private int settledStops;
	private List<StopDTO> stopList;
	/**
	 * Stop counts are ints that default to 0; no setter keeps them in step with stopList.
	 */
	private int totalStops;
	private int undeliveredStops;
	/**
	 * The field is named for wearer accountability but holds DeliveryDateDTO elements, as its
	 * getter and setter do.
	 */
	private List<DeliveryDateDTO> wearerAccountabilityList;
	private long originalDrivingDate;
	private String routeDescription;
	private long routeManNumber;
	/**
	 * Driver name and number are stored separately and neither is looked up from the other.
	 */
	private String routeManName;
	private String truckCode;
	private String truckDescription;
	/**
	 * All money and expense amounts are primitive doubles: they read 0.0 when unset and carry
	 * binary floating-point rounding, so summing them may not give an exact cents total.
	 */
	private double preBillAmount;
	private double totalAdjustments;
	private double totalUndelivered;
	/**
	 * Stored as set; it is not computed here from preBillAmount, totalAdjustments,
	 * totalUndelivered or totalCollectionsCharge.
	 */
	private double payThisAmount;
	private double totalCollectionsCharge;
	private double voucherAmount;
	private double parking;
	private double tolls;
	private double fuel;
	private double repair;
	private double food;
	private double lodging;
	/**
	 * A double like the amounts, so it holds fractional values and reads 0.0 when unset.
	 */
	private double startMileage;

	public RouteDTO() {
	}

	public long getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(long drivingDate) {
		this.drivingDate = drivingDate;
	}

	public long getOriginalRouteID() {
		return originalRouteID;
	}

	public void setOriginalRouteID(long originalRouteID) {
		this.originalRouteID = originalRouteID;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public List<SafetyDTO> getSafetyList() {
		return safetyList;
	}

	public void setSafetyList(List<SafetyDTO> safetyList) {
		this.safetyList = safetyList;
	}

	public int getSettledStops() {
		return settledStops;
	}

	public void setSettledStops(int settledStops) {
		this.settledStops = settledStops;
	}

	public List<StopDTO> getStopList() {
		return stopList;
	}

	public void setStopList(List<StopDTO> stopList) {
		this.stopList = stopList;
	}

	public int getTotalStops() {
		return totalStops;
	}

	public void setTotalStops(int totalStops) {
		this.totalStops = totalStops;
	}

	public int getUndeliveredStops() {
		return undeliveredStops;
	}

	public void setUndeliveredStops(int undeliveredStops) {
		this.undeliveredStops = undeliveredStops;
	}

	public List<DeliveryDateDTO> getWearerAccountabilityList() {
		return wearerAccountabilityList;
	}

	public void setWearerAccountabilityList(List<DeliveryDateDTO> wearerAccountabilityList) {
		this.wearerAccountabilityList = wearerAccountabilityList;
	}

	public long getOriginalDrivingDate() {
		return originalDrivingDate;
	}

	public void setOriginalDrivingDate(long originalDrivingDate) {
		this.originalDrivingDate = originalDrivingDate;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public long getRouteManNumber() {
		return routeManNumber;
	}

	public void setRouteManNumber(long routeManNumber) {
		this.routeManNumber = routeManNumber;
	}

	public String getRouteManName() {
		return routeManName;
	}

	public void setRouteManName(String routeManName) {
		this.routeManName = routeManName;
	}

	public String getTruckCode() {
		return truckCode;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public String getTruckDescription() {
		return truckDescription;
	}

	public void setTruckDescription(String truckDescription) {
		this.truckDescription = truckDescription;
	}

	public double getPreBillAmount() {
		return preBillAmount;
	}

	public void setPreBillAmount(double preBillAmount) {
		this.preBillAmount = preBillAmount;
	}

	public double getTotalAdjustments() {
		return totalAdjustments;
	}

	public void setTotalAdjustments(double totalAdjustments) {
		this.totalAdjustments = totalAdjustments;
	}

	public double getTotalUndelivered() {
		return totalUndelivered;
	}

	public void setTotalUndelivered(double totalUndelivered) {
		this.totalUndelivered = totalUndelivered;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getTotalCollectionsCharge() {
		return totalCollectionsCharge;
	}

	public void setTotalCollectionsCharge(double totalCollectionsCharge) {
		this.totalCollectionsCharge = totalCollectionsCharge;
	}

	public double getVoucherAmount() {
		return voucherAmount;
	}

	public void setVoucherAmount(double voucherAmount) {
		this.voucherAmount = voucherAmount;
	}

	public double getParking() {
		return parking;
	}

	public void setParking(double parking) {
		this.parking = parking;
	}

	public double getTolls() {
		return tolls;
	}

	public void setTolls(double tolls) {
		this.tolls = tolls;
	}

	public double getFuel() {
		return fuel;
	}

	public void setFuel(double fuel) {
		this.fuel = fuel;
	}

	public double getRepair() {
		return repair;
	}

	public void setRepair(double repair) {
		this.repair = repair;
	}

	public double getFood() {
		return food;
	}

	public void setFood(double food) {
		this.food = food;
	}

	public double getLodging() {
		return lodging;
	}

	public void setLodging(double lodging) {
		this.lodging = lodging;
	}

	public double getStartMileage() {
		return startMileage;
	}

	public void setStartMileage(double startMileage) {
		this.startMileage = startMileage;
	}
}
