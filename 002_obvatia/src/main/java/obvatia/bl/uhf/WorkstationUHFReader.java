/*
 * Links one UHF reader configuration to one workstation as a persisted record that also implements
 * IPOChild, keeping a one-character flag next to the two references.
 */
package obvatia.bl.uhf;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

/**
 * UHF reader configuration linked to a workstation.
 */
public class WorkstationUHFReader extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private UhfReaderConfiguration uhfReaderConfiguration;
	private Workstation workstation;
	private char dbFlag;

	public WorkstationUHFReader() {
		super();
	}

	public WorkstationUHFReader(long id) {
		super(id);
	}

	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setUhfReaderConfiguration(UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
