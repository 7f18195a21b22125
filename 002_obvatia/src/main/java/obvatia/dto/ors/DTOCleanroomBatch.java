/*
 * Mutable bean for one batch. It holds the batch's identity and machine placement, a status
 * number, and timestamps with names for stages such as creation, washing, drying and folding. It
 * also holds lists of container numbers, delivery dates and route numbers, plus a quantity and a
 * weight. It has no logic: nothing checks that stage times are in order or that the status matches
 * which times are set. Until setters fill them, object fields are null, numbers 0 and repairBatch
 * false. Getters return stored references, so lists and timestamps handed out can be changed in
 * place.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

/**
 * Cleanroom batch data (transfer object).
 */
public class DTOCleanroomBatch implements Serializable {

	/**
	 * Fixed serialization version. With Java serialization, a stream written before fields are
	 * added still reads, with the new fields at their defaults, as long as this value is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * The batch card is known two ways, by this ID and by internalBatchCardNumber below, and this
	 * class keeps them independent.
	 */
	private long internalBatchCardID;
	private long machineCompartmentID;
	private String remark;
	/**
	 * The batch card employee is kept as both an ID and a name, set independently. The other stage
	 * fields keep only a name string.
	 */
	private long batchCardEmployeeID;
	private String batchCardEmployeeName;
	private Timestamp batchCardPrintedDate;
	private long batchNumber;
	/**
	 * A plain int with no allowed range checked here, so an unset batch reads as status 0.
	 */
	private int batchStatus;
	/**
	 * The stage fields come in pairs of a Timestamp and a name string, such as this one with
	 * cancelledEmployee. Both stay null until a caller records the stage, so null means not set
	 * rather than a zero time.
	 */
	private Timestamp cancelledDate;
	private String cancelledEmployee;
	/**
	 * A primitive long, so an unset value reads 0 and cannot be told apart from a stored 0 by type
	 * alone.
	 */
	private long clonedBatchNumber;
	private Timestamp closedDate;
	private String closedUser;
	private Timestamp completionDate;
	private String completionUser;
	private Timestamp creationDate;
	private String creationUserName;
	/**
	 * The three list fields hold whatever list the caller set, without a copy, so later edits to
	 * that list show here. They are null until set.
	 */
	private List<String> customerContainerNumberList;
	private List<Date> deliveryDateList;
	private Timestamp dryingDate;
	private String dryingUser;
	private Timestamp foldingDate;
	private String foldingUser;
	private long internalBatchCardNumber;
	private String lastUpdatedWorkstationDesc;
	/**
	 * The machine code and compartment code are text kept beside machineCompartmentID. Changing
	 * the ID here does not update them.
	 */
	private String machineCode;
	private String machineCompartmentCode;
	/**
	 * This is a java.sql.Date rather than a Timestamp, so only the calendar day is meant to carry
	 * meaning, unlike the stage times around it.
	 */
	private Date minSterilizationDate;
	private Timestamp outOfCleanroomDate;
	private String outOfCleanroomUser;
	/**
	 * The department code and description are stored as given and not validated.
	 */
	private String plantDepartmentCode;
	private String plantDepartmentDescription;
	private Timestamp rejectedDate;
	private String rejectedEmployee;
	private String rejectedReasonDescription;
	/**
	 * Defaults to false, so a batch built without calling setRepairBatch counts as not a repair
	 * batch.
	 */
	private boolean repairBatch;
	/**
	 * The boxed Integer elements may be null, and unboxing a null element into an int throws
	 * NullPointerException.
	 */
	private List<Integer> routeNumberList;
	private long systemUserID;
	/**
	 * Timestamp.equals returns true only for another Timestamp. Comparing these fields with a
	 * plain java.util.Date by equals therefore gives false even for the same instant.
	 */
	private Timestamp timestamp;
	private Timestamp washingDate;
	private String washingProcessDescription;
	/**
	 * A plain int with no unit stated or applied here.
	 */
	private int washingProcessDuration;
	/**
	 * The washing process ID sits beside the process description and duration, which are stored as
	 * plain values. Nothing here looks them up from the ID or keeps them in step.
	 */
	private long washingProcessID;
	private String washingUser;
	/**
	 * The quantity and weight are set independently, and nothing here derives one from the other.
	 */
	private long batchQuantity;
	/**
	 * A double, so sums of weights can pick up binary rounding: 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	private double batchWeight;

	public DTOCleanroomBatch() {
	}

	/**
	 * Sets only the ID; all other fields keep their defaults.
	 */
	public DTOCleanroomBatch(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getInternalBatchCardID() {
		return internalBatchCardID;
	}

	public void setInternalBatchCardID(long internalBatchCardID) {
		this.internalBatchCardID = internalBatchCardID;
	}

	public long getMachineCompartmentID() {
		return machineCompartmentID;
	}

	public void setMachineCompartmentID(long machineCompartmentID) {
		this.machineCompartmentID = machineCompartmentID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getBatchCardEmployeeID() {
		return batchCardEmployeeID;
	}

	public void setBatchCardEmployeeID(long batchCardEmployeeID) {
		this.batchCardEmployeeID = batchCardEmployeeID;
	}

	public String getBatchCardEmployeeName() {
		return batchCardEmployeeName;
	}

	public void setBatchCardEmployeeName(String batchCardEmployeeName) {
		this.batchCardEmployeeName = batchCardEmployeeName;
	}

	public Timestamp getBatchCardPrintedDate() {
		return batchCardPrintedDate;
	}

	public void setBatchCardPrintedDate(Timestamp batchCardPrintedDate) {
		this.batchCardPrintedDate = batchCardPrintedDate;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public Timestamp getCancelledDate() {
		return cancelledDate;
	}

	public void setCancelledDate(Timestamp cancelledDate) {
		this.cancelledDate = cancelledDate;
	}

	public String getCancelledEmployee() {
		return cancelledEmployee;
	}

	public void setCancelledEmployee(String cancelledEmployee) {
		this.cancelledEmployee = cancelledEmployee;
	}

	public long getClonedBatchNumber() {
		return clonedBatchNumber;
	}

	public void setClonedBatchNumber(long clonedBatchNumber) {
		this.clonedBatchNumber = clonedBatchNumber;
	}

	public Timestamp getClosedDate() {
		return closedDate;
	}

	public void setClosedDate(Timestamp closedDate) {
		this.closedDate = closedDate;
	}

	public String getClosedUser() {
		return closedUser;
	}

	public void setClosedUser(String closedUser) {
		this.closedUser = closedUser;
	}

	public Timestamp getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Timestamp completionDate) {
		this.completionDate = completionDate;
	}

	public String getCompletionUser() {
		return completionUser;
	}

	public void setCompletionUser(String completionUser) {
		this.completionUser = completionUser;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationUserName() {
		return creationUserName;
	}

	public void setCreationUserName(String creationUserName) {
		this.creationUserName = creationUserName;
	}

	public List<String> getCustomerContainerNumberList() {
		return customerContainerNumberList;
	}

	public void setCustomerContainerNumberList(List<String> customerContainerNumberList) {
		this.customerContainerNumberList = customerContainerNumberList;
	}

	public List<Date> getDeliveryDateList() {
		return deliveryDateList;
	}

	public void setDeliveryDateList(List<Date> deliveryDateList) {
		this.deliveryDateList = deliveryDateList;
	}

	public Timestamp getDryingDate() {
		return dryingDate;
	}

	public void setDryingDate(Timestamp dryingDate) {
		this.dryingDate = dryingDate;
	}

	public String getDryingUser() {
		return dryingUser;
	}

	public void setDryingUser(String dryingUser) {
		this.dryingUser = dryingUser;
	}

	public Timestamp getFoldingDate() {
		return foldingDate;
	}

	public void setFoldingDate(Timestamp foldingDate) {
		this.foldingDate = foldingDate;
	}

	public String getFoldingUser() {
		return foldingUser;
	}

	public void setFoldingUser(String foldingUser) {
		this.foldingUser = foldingUser;
	}

	public long getInternalBatchCardNumber() {
		return internalBatchCardNumber;
	}

	public void setInternalBatchCardNumber(long internalBatchCardNumber) {
		this.internalBatchCardNumber = internalBatchCardNumber;
	}

	public String getLastUpdatedWorkstationDesc() {
		return lastUpdatedWorkstationDesc;
	}

	public void setLastUpdatedWorkstationDesc(String lastUpdatedWorkstationDesc) {
		this.lastUpdatedWorkstationDesc = lastUpdatedWorkstationDesc;
	}

	public String getMachineCode() {
		return machineCode;
	}

	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}

	public String getMachineCompartmentCode() {
		return machineCompartmentCode;
	}

	public void setMachineCompartmentCode(String machineCompartmentCode) {
		this.machineCompartmentCode = machineCompartmentCode;
	}

	public Date getMinSterilizationDate() {
		return minSterilizationDate;
	}

	public void setMinSterilizationDate(Date minSterilizationDate) {
		this.minSterilizationDate = minSterilizationDate;
	}

	public Timestamp getOutOfCleanroomDate() {
		return outOfCleanroomDate;
	}

	public void setOutOfCleanroomDate(Timestamp outOfCleanroomDate) {
		this.outOfCleanroomDate = outOfCleanroomDate;
	}

	public String getOutOfCleanroomUser() {
		return outOfCleanroomUser;
	}

	public void setOutOfCleanroomUser(String outOfCleanroomUser) {
		this.outOfCleanroomUser = outOfCleanroomUser;
	}

	public String getPlantDepartmentCode() {
		return plantDepartmentCode;
	}

	public void setPlantDepartmentCode(String plantDepartmentCode) {
		this.plantDepartmentCode = plantDepartmentCode;
	}

	public String getPlantDepartmentDescription() {
		return plantDepartmentDescription;
	}

	public void setPlantDepartmentDescription(String plantDepartmentDescription) {
		this.plantDepartmentDescription = plantDepartmentDescription;
	}

	public Timestamp getRejectedDate() {
		return rejectedDate;
	}

	public void setRejectedDate(Timestamp rejectedDate) {
		this.rejectedDate = rejectedDate;
	}

	public String getRejectedEmployee() {
		return rejectedEmployee;
	}

	public void setRejectedEmployee(String rejectedEmployee) {
		this.rejectedEmployee = rejectedEmployee;
	}

	public String getRejectedReasonDescription() {
		return rejectedReasonDescription;
	}

	public void setRejectedReasonDescription(String rejectedReasonDescription) {
		this.rejectedReasonDescription = rejectedReasonDescription;
	}

	public boolean isRepairBatch() {
		return repairBatch;
	}

	public void setRepairBatch(boolean repairBatch) {
		this.repairBatch = repairBatch;
	}

	public List<Integer> getRouteNumberList() {
		return routeNumberList;
	}

	public void setRouteNumberList(List<Integer> routeNumberList) {
		this.routeNumberList = routeNumberList;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public Timestamp getWashingDate() {
		return washingDate;
	}

	public void setWashingDate(Timestamp washingDate) {
		this.washingDate = washingDate;
	}

	public String getWashingProcessDescription() {
		return washingProcessDescription;
	}

	public void setWashingProcessDescription(String washingProcessDescription) {
		this.washingProcessDescription = washingProcessDescription;
	}

	public int getWashingProcessDuration() {
		return washingProcessDuration;
	}

	public void setWashingProcessDuration(int washingProcessDuration) {
		this.washingProcessDuration = washingProcessDuration;
	}

	public long getWashingProcessID() {
		return washingProcessID;
	}

	public void setWashingProcessID(long washingProcessID) {
		this.washingProcessID = washingProcessID;
	}

	public String getWashingUser() {
		return washingUser;
	}

	public void setWashingUser(String washingUser) {
		this.washingUser = washingUser;
	}

	public long getBatchQuantity() {
		return batchQuantity;
	}

	public void setBatchQuantity(long batchQuantity) {
		this.batchQuantity = batchQuantity;
	}

	public double getBatchWeight() {
		return batchWeight;
	}

	public void setBatchWeight(double batchWeight) {
		this.batchWeight = batchWeight;
	}
}
