/*
 * Flat row of the reload totals view. It implements Serializable directly instead of extending the
 * persistent base, so it has no ID of its own and only a no-argument constructor. Truck, stock
 * room, location, product and size are held as plain IDs and codes rather than object references,
 * so a row can be read without loading those records. Each field is set and read as given.
 */
package obvatia.bl.delivery;

import java.io.Serializable;
import java.sql.Date;

/**
 * Row of the truck reload totals view: per driving date, route and truck the standard truck load
 * of a product size and the quantities to be delivered and delivered.
 */
public class VReloadTotals implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date drivingDate;
	/**
	 * Day is an int stored beside the driving date. Nothing here derives one from the other, so
	 * the two can disagree if set inconsistently.
	 */
	private int day;
	private int routeNumber;
	private String routeDesc;
	/**
	 * The employee number and name are copied into the row, not linked to an employee record.
	 */
	private long empNumber;
	private String empName;
	private long truckID;
	private String truckCode;
	private String truckDesc;
	/**
	 * Stock room and location IDs are plain longs that default to zero, standing for the
	 * references Truck holds as objects.
	 */
	private long stockRoomID;
	private long stockRoomLocationID;
	private long productID;
	private String productCode;
	private long sizeDefinitionID;
	private String sizeDefinitionCode;
	/**
	 * The three quantities are independent ints that no method here combines. The caller works out
	 * what remains: 12 to be delivered with 9 delivered leaves 3.
	 */
	private int standardTruckLoad;
	private int toBeDelivered;
	private int delivered;

	public VReloadTotals() {
		super();
	}

	public Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDesc() {
		return routeDesc;
	}

	public void setRouteDesc(String routeDesc) {
		this.routeDesc = routeDesc;
	}

	public long getEmpNumber() {
		return empNumber;
	}

	public void setEmpNumber(long empNumber) {
		this.empNumber = empNumber;
	}

	public String getEmpName() {
		return empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	public long getTruckID() {
		return truckID;
	}

	public void setTruckID(long truckID) {
		this.truckID = truckID;
	}

	public String getTruckCode() {
		return truckCode;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public String getTruckDesc() {
		return truckDesc;
	}

	public void setTruckDesc(String truckDesc) {
		this.truckDesc = truckDesc;
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public int getStandardTruckLoad() {
		return standardTruckLoad;
	}

	public void setStandardTruckLoad(int standardTruckLoad) {
		this.standardTruckLoad = standardTruckLoad;
	}

	public int getToBeDelivered() {
		return toBeDelivered;
	}

	public void setToBeDelivered(int toBeDelivered) {
		this.toBeDelivered = toBeDelivered;
	}

	public int getDelivered() {
		return delivered;
	}

	public void setDelivered(int delivered) {
		this.delivered = delivered;
	}
}
