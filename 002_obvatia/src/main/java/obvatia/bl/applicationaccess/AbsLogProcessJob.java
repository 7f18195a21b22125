/*
 * Records one run of a process or job as a plain bean: the plant process, dialog, workstation,
 * mobile device and plant it belongs to, when it started and ended, and totals of lines, errors
 * and warnings. Its parts are not held here; each AbsLogProcessJobPart points up to its job and
 * holds the lines itself.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;

import java.sql.Timestamp;

/**
 * A run of a process or job in the process log (ABSLOGPROCESSJOB), with its parts and lines.
 */
public class AbsLogProcessJob extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Dialogs dialog;
	/**
	 * Both timestamps are null until set. The getters hand out the stored Timestamp objects
	 * themselves, so changing a returned Timestamp changes this job.
	 */
	private Timestamp endTimestamp;
	private MobileDevice mobileDevice;
	private Plant plant;
	private PlantProcess plantProcess;
	private Timestamp startTimestamp;
	private Workstation workstation;
	/**
	 * False unless set. This class only stores the flag and does not act on it.
	 */
	private boolean writeAlsoInFile;
	/**
	 * The three totals start at 0 and are plain stored values, not counted from the parts' line
	 * lists, so whoever adds lines also sets them.
	 */
	private long noOfErrors;
	private long noOfLines;
	private long noOfWarnings;

	public AbsLogProcessJob() {
		super();
	}

	public AbsLogProcessJob(long id) {
		super(id);
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public boolean isWriteAlsoInFile() {
		return writeAlsoInFile;
	}

	public void setWriteAlsoInFile(boolean writeAlsoInFile) {
		this.writeAlsoInFile = writeAlsoInFile;
	}

	public long getNoOfErrors() {
		return noOfErrors;
	}

	public void setNoOfErrors(long noOfErrors) {
		this.noOfErrors = noOfErrors;
	}

	public long getNoOfLines() {
		return noOfLines;
	}

	public void setNoOfLines(long noOfLines) {
		this.noOfLines = noOfLines;
	}

	public long getNoOfWarnings() {
		return noOfWarnings;
	}

	public void setNoOfWarnings(long noOfWarnings) {
		this.noOfWarnings = noOfWarnings;
	}

}
