package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

import java.sql.Date;

/**
 * One line of a batch job: the department whose goods are in the batch and its planned delivery.
 */
public class BatchJobContent extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** change flag used when the list is stored with its owner */
	private char dbFlag;
	/**
	 * Reference to the owning batch job; the no-argument constructor leaves it null until it is
	 * set.
	 */
	private BatchJob batchJob;
	private boolean bulk;
	private Department department;
	/**
	 * java.sql.Date, so the planned delivery is a day for a database date column, not a moment.
	 */
	private Date plannedDeliveryDate;
	/**
	 * Status of this line, held apart from the status of its batch job.
	 */
	private int status;

	public BatchJobContent() {
		super();
	}

	public BatchJobContent(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public BatchJob getBatchJob() {
		return batchJob;
	}

	public void setBatchJob(BatchJob batchJob) {
		this.batchJob = batchJob;
	}

	public boolean isBulk() {
		return bulk;
	}

	public void setBulk(boolean bulk) {
		this.bulk = bulk;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
