/*
 * Extends the pool item record with the life-cycle trail of one OR pack. For each step (creation,
 * assembly, load, delivery, cancel, recall) it keeps who did it as an Employee and when as a
 * Timestamp. It also holds the in-scan moment, label layout, producing business unit, reason code,
 * treatment type and stock expiry date. Every member is a plain accessor, and the class sets no
 * order on the steps. It does not check that a step's employee and timestamp are set together, so
 * they are only paired when the caller sets both.
 */
package obvatia.bl.scan;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A unique OR pack: a pool item that is a sterile or non-sterile operating room pack, with
 * the employees and moments of its creation, assembly, load, delivery, cancel and recall.
 */
public class UniqueORPack extends UniqueItemPool {

	private static final long serialVersionUID = 1L;

	private Employee assembleEmployee;
	/**
	 * Holds the whole PackingNoteLine object for the assembly, not just an ID.
	 */
	private PackingNoteLine assemblePackingNoteLine;
	/**
	 * A Timestamp keeps date and time, unlike stockExpirationDate, which is a day-only
	 * java.sql.Date.
	 */
	private Timestamp assembleTimestamp;
	private Employee cancelEmployee;
	private Timestamp cancelTimestamp;
	private Employee creationEmployee;
	private Timestamp creationTimestamp;
	private Employee deliveryEmployee;
	private Timestamp deliveryTimestamp;
	/**
	 * The in-scan step has a moment but no employee field, unlike the other steps.
	 */
	private Timestamp inscanTimestamp;
	private LabelLayout labelLayout;
	private Employee loadEmployee;
	private Timestamp loadTimestamp;
	/**
	 * The producing business unit is held as a BusinessUnit object, not as a code and description.
	 */
	private BusinessUnit producedByBU;
	/**
	 * Spelled reasoneCode in the field and its accessors; keep that spelling in mappings and
	 * callers, since bean property names come from the accessor names.
	 */
	private ReasonCode reasoneCode;
	private Employee recallEmployee;
	private Timestamp recallTimestamp;
	/**
	 * Day precision only; nothing here compares it with the timestamps.
	 */
	private Date stockExpirationDate;
	private TreatmentType treatmentType;

	/**
	 * Leaves every pack field null; the superclass sets up the rest.
	 */
	public UniqueORPack() {
		super();
	}

	/**
	 * Hands the id to the UniqueItemPool constructor; all pack fields still start null.
	 */
	public UniqueORPack(long id) {
		super(id);
	}

	public Employee getAssembleEmployee() {
		return assembleEmployee;
	}

	public void setAssembleEmployee(Employee assembleEmployee) {
		this.assembleEmployee = assembleEmployee;
	}

	public PackingNoteLine getAssemblePackingNoteLine() {
		return assemblePackingNoteLine;
	}

	public void setAssemblePackingNoteLine(PackingNoteLine assemblePackingNoteLine) {
		this.assemblePackingNoteLine = assemblePackingNoteLine;
	}

	public Timestamp getAssembleTimestamp() {
		return assembleTimestamp;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp) {
		this.assembleTimestamp = assembleTimestamp;
	}

	public Employee getCancelEmployee() {
		return cancelEmployee;
	}

	public void setCancelEmployee(Employee cancelEmployee) {
		this.cancelEmployee = cancelEmployee;
	}

	public Timestamp getCancelTimestamp() {
		return cancelTimestamp;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp) {
		this.cancelTimestamp = cancelTimestamp;
	}

	public Employee getCreationEmployee() {
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee) {
		this.creationEmployee = creationEmployee;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Employee getDeliveryEmployee() {
		return deliveryEmployee;
	}

	public void setDeliveryEmployee(Employee deliveryEmployee) {
		this.deliveryEmployee = deliveryEmployee;
	}

	public Timestamp getDeliveryTimestamp() {
		return deliveryTimestamp;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public Timestamp getInscanTimestamp() {
		return inscanTimestamp;
	}

	public void setInscanTimestamp(Timestamp inscanTimestamp) {
		this.inscanTimestamp = inscanTimestamp;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public Employee getLoadEmployee() {
		return loadEmployee;
	}

	public void setLoadEmployee(Employee loadEmployee) {
		this.loadEmployee = loadEmployee;
	}

	public Timestamp getLoadTimestamp() {
		return loadTimestamp;
	}

	public void setLoadTimestamp(Timestamp loadTimestamp) {
		this.loadTimestamp = loadTimestamp;
	}

	public BusinessUnit getProducedByBU() {
		return producedByBU;
	}

	public void setProducedByBU(BusinessUnit producedByBU) {
		this.producedByBU = producedByBU;
	}

	public ReasonCode getReasoneCode() {
		return reasoneCode;
	}

	public void setReasoneCode(ReasonCode reasoneCode) {
		this.reasoneCode = reasoneCode;
	}

	public Employee getRecallEmployee() {
		return recallEmployee;
	}

	public void setRecallEmployee(Employee recallEmployee) {
		this.recallEmployee = recallEmployee;
	}

	public Timestamp getRecallTimestamp() {
		return recallTimestamp;
	}

	public void setRecallTimestamp(Timestamp recallTimestamp) {
		this.recallTimestamp = recallTimestamp;
	}

	public Date getStockExpirationDate() {
		return stockExpirationDate;
	}

	public void setStockExpirationDate(Date stockExpirationDate) {
		this.stockExpirationDate = stockExpirationDate;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}
}
