/*
 * Links a printer name to a Workstation and, as an IPOChild, carries a one-character change flag.
 * The flag is stored and returned as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Printer per workstation as loaded and stored by its persistence delegate.
 */
public class PrinterPerWorkstation extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private String printerName;
	private Workstation workstation;

	public PrinterPerWorkstation() {
		super();
	}

	public PrinterPerWorkstation(long id) {
		super(id);
	}

	/**
	 * Returns the flag unchanged, so a newly built object reports ' ' until a caller marks it.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char; a value outside the four listed is not rejected here.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

}
