package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

/**
 * The HF reader of a workstation: the com port it is connected to. A workstation carries at most
 * one (Workstation.getHfReaderConfiguration).
 */
public class HFReaderConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private int comport;

	public HFReaderConfiguration() {
		super();
	}

	public HFReaderConfiguration(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public int getComport() {
		return comport;
	}

	/**
	 * Number of the com port the reader is on; 0 until set, since the field has no other default.
	 */
	public void setComport(int comport) {
		this.comport = comport;
	}
}
