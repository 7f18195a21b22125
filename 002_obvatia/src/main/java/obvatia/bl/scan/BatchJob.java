/*
 * Stores one batch job as a persistent record: a batch number kept as a String, a status as an
 * int, and two workstation references. Nothing in the class interprets the status value or relates
 * the two workstations, so their meaning is set by the code that reads and writes them.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

/**
 * A batch job: a numbered batch of work handled at a workstation, with its status.
 */
public class BatchJob extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String batchnumber;
	/**
	 * Plain int that defaults to 0; no named status values are defined here.
	 */
	private int status;
	/**
	 * Two separate workstation references; setting one never changes the other.
	 */
	private Workstation useAtWorkstation;
	private Workstation workstation;

	public BatchJob() {
		super();
	}

	public BatchJob(long id) {
		super(id);
	}

	public String getBatchnumber() {
		return batchnumber;
	}

	public void setBatchnumber(String batchnumber) {
		this.batchnumber = batchnumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Workstation getUseAtWorkstation() {
		return useAtWorkstation;
	}

	public void setUseAtWorkstation(Workstation useAtWorkstation) {
		this.useAtWorkstation = useAtWorkstation;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}
}
