/*
 * Holds the setup of one serial port on a workstation as a child persistent object: the port
 * number, the attached serial device, and a sort layout given as rows and boxes per row.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Comport configuration as loaded and stored by its persistence delegate.
 */
public class ComportConfiguration extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private int comport;
	private SerialDevice serialDevice;
	private int sortBoxesPerRow;
	private int sortDeviceNumber;
	/**
	 * Nothing here keeps or checks the product of rows and boxes; with sortRows 4 and
	 * sortBoxesPerRow 6, a caller has to work out the 24 boxes itself.
	 */
	private int sortRows;
	private Workstation workstation;

	public ComportConfiguration() {
		super();
	}

	public ComportConfiguration(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char, not only the four listed for dbFlag; a configuration built by either
	 * constructor reads ' ' until this is called.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getComport() {
		return comport;
	}

	public void setComport(int comport) {
		this.comport = comport;
	}

	public SerialDevice getSerialDevice() {
		return serialDevice;
	}

	public void setSerialDevice(SerialDevice serialDevice) {
		this.serialDevice = serialDevice;
	}

	public int getSortBoxesPerRow() {
		return sortBoxesPerRow;
	}

	public void setSortBoxesPerRow(int sortBoxesPerRow) {
		this.sortBoxesPerRow = sortBoxesPerRow;
	}

	public int getSortDeviceNumber() {
		return sortDeviceNumber;
	}

	public void setSortDeviceNumber(int sortDeviceNumber) {
		this.sortDeviceNumber = sortDeviceNumber;
	}

	public int getSortRows() {
		return sortRows;
	}

	public void setSortRows(int sortRows) {
		this.sortRows = sortRows;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

}
