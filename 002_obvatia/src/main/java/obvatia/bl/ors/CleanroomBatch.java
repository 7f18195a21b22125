/*
 * Carries the state of one cleanroom batch as a mutable bean with no logic between its fields.
 * Each setter stores the value it is given and each getter returns it, so changing the status
 * stamps no date or user by itself. Creation, closing, completion, washing, drying, folding, card
 * printing, leaving the cleanroom, rejection and cancellation are each recorded as a separate who
 * and when, and a caller that records a step sets each half itself. The one piece of logic is the
 * static getStatusDescription, which turns the int status into display text.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;

/**
 * Cleanroom batch: the OR packs and items packed together in the cleanroom for one or more
 * customers, loaded on carts and sterilized in sterilization runs.
 */
public class CleanroomBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Status is a bare int whose text comes from getStatusDescription; a new instance holds 0, and
	 * no check here limits which numbers may be stored.
	 */
	private int batchStatus;
	private BusinessUnit businessUnit;
	private PlantDepartment plantDepartment;
	/**
	 * The batch number is a long kept apart from the persistent id given to the constructor;
	 * nothing here keeps the two equal or makes the number unique.
	 */
	private long cleanRoomBatchNumber;
	/**
	 * Timestamp fields start as null, and the getters hand out the same mutable java.sql.Timestamp
	 * object, so calling setTime on a returned value changes this batch as well.
	 */
	private Timestamp creationDate;
	private Timestamp closingDate;
	private String remark;
	private TreatmentType treatmentType;
	private Workstation workstation;
	private ReasonCode rejectionReasonCode;
	private String characteristicsFile;
	/**
	 * Who created the batch is kept twice, as a bare long user number here and as an Employee in
	 * creationEmployee; the two are set independently and nothing here keeps them in step.
	 */
	private long creationUser;
	/**
	 * Closing likewise has a long user, an Employee in closingEmployee, a workstation and a date,
	 * each set on its own.
	 */
	private long closingUser;
	private Workstation closingWorkstation;
	/**
	 * Completion has its own user, date and workstation, distinct from the closing fields above.
	 */
	private long completionUser;
	private Timestamp completionDate;
	private Workstation completionWorkstation;
	/**
	 * Kept as a String, so a cycle number with leading zeros or letters is stored exactly as
	 * given.
	 */
	private String washCycleNumber;
	private Cart internalCart;
	private MachineCompartment machineCompartment;
	private WashingProcess washingProcess;
	/**
	 * Plain flag; a new batch is not a repair batch until this is set to true.
	 */
	private boolean repairBatch;
	/**
	 * Rejection pairs this Employee with rejectedDate and rejectionReasonCode, and each of the
	 * three is set separately.
	 */
	private Employee rejectedEmployee;
	private Timestamp rejectedDate;
	/**
	 * Washing, drying, folding and leaving the cleanroom record the user as a long that reads 0
	 * while unset, but rejection, card printing and cancellation use an Employee that reads null
	 * while unset, so code that asks whether a step happened must test the two kinds differently.
	 */
	private long washedUser;
	private Timestamp washedDate;
	private long driedUser;
	private Timestamp driedDate;
	private Employee batchCardPrintedEmployee;
	private Timestamp batchCardPrintedDate;
	private long foldedUser;
	private Timestamp foldedDate;
	private long outOfCleanroomUser;
	private Timestamp outOfCleanroomDate;
	/**
	 * Refers to another CleanroomBatch, the batch this one was cloned from, and is null when none
	 * is set; because the type is the same, such references can form a chain.
	 */
	private CleanroomBatch clonedFromBatch;
	private Employee cancelledEmployee;
	private Timestamp cancelledDate;
	/**
	 * Kept apart from workstation, closingWorkstation and completionWorkstation; its setter
	 * updates none of those.
	 */
	private Workstation lastUpdatedWorkstation;
	private Employee creationEmployee;
	private Employee closingEmployee;

	public CleanroomBatch() {
		super();
	}

	public CleanroomBatch(long id) {
		super(id);
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public long getCleanRoomBatchNumber() {
		return cleanRoomBatchNumber;
	}

	public void setCleanRoomBatchNumber(long cleanRoomBatchNumber) {
		this.cleanRoomBatchNumber = cleanRoomBatchNumber;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public Timestamp getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Timestamp closingDate) {
		this.closingDate = closingDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public ReasonCode getRejectionReasonCode() {
		return rejectionReasonCode;
	}

	public void setRejectionReasonCode(ReasonCode rejectionReasonCode) {
		this.rejectionReasonCode = rejectionReasonCode;
	}

	public String getCharacteristicsFile() {
		return characteristicsFile;
	}

	public void setCharacteristicsFile(String characteristicsFile) {
		this.characteristicsFile = characteristicsFile;
	}

	public long getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(long creationUser) {
		this.creationUser = creationUser;
	}

	public long getClosingUser() {
		return closingUser;
	}

	public void setClosingUser(long closingUser) {
		this.closingUser = closingUser;
	}

	public Workstation getClosingWorkstation() {
		return closingWorkstation;
	}

	public void setClosingWorkstation(Workstation closingWorkstation) {
		this.closingWorkstation = closingWorkstation;
	}

	public long getCompletionUser() {
		return completionUser;
	}

	public void setCompletionUser(long completionUser) {
		this.completionUser = completionUser;
	}

	public Timestamp getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Timestamp completionDate) {
		this.completionDate = completionDate;
	}

	public Workstation getCompletionWorkstation() {
		return completionWorkstation;
	}

	public void setCompletionWorkstation(Workstation completionWorkstation) {
		this.completionWorkstation = completionWorkstation;
	}

	public String getWashCycleNumber() {
		return washCycleNumber;
	}

	public void setWashCycleNumber(String washCycleNumber) {
		this.washCycleNumber = washCycleNumber;
	}

	public Cart getInternalCart() {
		return internalCart;
	}

	public void setInternalCart(Cart internalCart) {
		this.internalCart = internalCart;
	}

	public MachineCompartment getMachineCompartment() {
		return machineCompartment;
	}

	public void setMachineCompartment(MachineCompartment machineCompartment) {
		this.machineCompartment = machineCompartment;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public boolean isRepairBatch() {
		return repairBatch;
	}

	public void setRepairBatch(boolean repairBatch) {
		this.repairBatch = repairBatch;
	}

	public Employee getRejectedEmployee() {
		return rejectedEmployee;
	}

	public void setRejectedEmployee(Employee rejectedEmployee) {
		this.rejectedEmployee = rejectedEmployee;
	}

	public Timestamp getRejectedDate() {
		return rejectedDate;
	}

	public void setRejectedDate(Timestamp rejectedDate) {
		this.rejectedDate = rejectedDate;
	}

	public long getWashedUser() {
		return washedUser;
	}

	public void setWashedUser(long washedUser) {
		this.washedUser = washedUser;
	}

	public Timestamp getWashedDate() {
		return washedDate;
	}

	public void setWashedDate(Timestamp washedDate) {
		this.washedDate = washedDate;
	}

	public long getDriedUser() {
		return driedUser;
	}

	public void setDriedUser(long driedUser) {
		this.driedUser = driedUser;
	}

	public Timestamp getDriedDate() {
		return driedDate;
	}

	public void setDriedDate(Timestamp driedDate) {
		this.driedDate = driedDate;
	}

	public Employee getBatchCardPrintedEmployee() {
		return batchCardPrintedEmployee;
	}

	public void setBatchCardPrintedEmployee(Employee batchCardPrintedEmployee) {
		this.batchCardPrintedEmployee = batchCardPrintedEmployee;
	}

	public Timestamp getBatchCardPrintedDate() {
		return batchCardPrintedDate;
	}

	public void setBatchCardPrintedDate(Timestamp batchCardPrintedDate) {
		this.batchCardPrintedDate = batchCardPrintedDate;
	}

	public long getFoldedUser() {
		return foldedUser;
	}

	public void setFoldedUser(long foldedUser) {
		this.foldedUser = foldedUser;
	}

	public Timestamp getFoldedDate() {
		return foldedDate;
	}

	public void setFoldedDate(Timestamp foldedDate) {
		this.foldedDate = foldedDate;
	}

	public long getOutOfCleanroomUser() {
		return outOfCleanroomUser;
	}

	public void setOutOfCleanroomUser(long outOfCleanroomUser) {
		this.outOfCleanroomUser = outOfCleanroomUser;
	}

	public Timestamp getOutOfCleanroomDate() {
		return outOfCleanroomDate;
	}

	public void setOutOfCleanroomDate(Timestamp outOfCleanroomDate) {
		this.outOfCleanroomDate = outOfCleanroomDate;
	}

	public CleanroomBatch getClonedFromBatch() {
		return clonedFromBatch;
	}

	public void setClonedFromBatch(CleanroomBatch clonedFromBatch) {
		this.clonedFromBatch = clonedFromBatch;
	}

	public Employee getCancelledEmployee() {
		return cancelledEmployee;
	}

	public void setCancelledEmployee(Employee cancelledEmployee) {
		this.cancelledEmployee = cancelledEmployee;
	}

	public Timestamp getCancelledDate() {
		return cancelledDate;
	}

	public void setCancelledDate(Timestamp cancelledDate) {
		this.cancelledDate = cancelledDate;
	}

	public Workstation getLastUpdatedWorkstation() {
		return lastUpdatedWorkstation;
	}

	public void setLastUpdatedWorkstation(Workstation lastUpdatedWorkstation) {
		this.lastUpdatedWorkstation = lastUpdatedWorkstation;
	}

	public Employee getCreationEmployee() {
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee) {
		this.creationEmployee = creationEmployee;
	}

	public Employee getClosingEmployee() {
		return closingEmployee;
	}

	public void setClosingEmployee(Employee closingEmployee) {
		this.closingEmployee = closingEmployee;
	}

	/**
	 * Text of a cleanroom batch status from the CleanroomBatch_Res bundle (key "status_" + status);
	 * the number itself when the bundle has no text for it.
	 */
	public static String getStatusDescription(int status) {
		// The bundle is looked up again on each call because no instance holds it, so the method
		// needs no batch object.
		ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");
		// For status 4 the key is "status_4"; a negative status such as -1 gives "status_-1",
		// which is looked up the same way.
		String key = "status_" + status;
		// containsKey is tested first, so a missing key falls through to the number instead of
		// reaching getString.
		if (res.containsKey(key)) {
			return res.getString(key);
		}
		// The fallback text is the bare number, for example "4" when the bundle has no "status_4"
		// entry.
		return String.valueOf(status);
	}
}
