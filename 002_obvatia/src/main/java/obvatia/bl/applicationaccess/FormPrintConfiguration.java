package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Form print configuration as loaded and stored by its persistence delegate.
 */
public class FormPrintConfiguration extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private Printer localPrinter;
	/**
	 * Defaults to 0 when never set.
	 */
	private int numberOfCopies;
	/** the predefined report (dialog and report file) the configuration is for */
	private PredefinedReport predefinedReportSettings;
	/**
	 * Two printers are kept, localPrinter and printer; nothing here picks between them.
	 */
	private Printer printer;
	/** the workstation the configuration belongs to */
	private Workstation workstation;

	public FormPrintConfiguration() {
		super();
	}

	public FormPrintConfiguration(long id) {
		super(id);
	}

	/**
	 * Part of IPOChild. The flag defaults to ' ', so a new configuration counts as unchanged until
	 * set.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		// Stores any char unchecked.
		this.dbFlag = dbFlag;
	}

	public Printer getLocalPrinter() {
		return localPrinter;
	}

	public void setLocalPrinter(Printer localPrinter) {
		this.localPrinter = localPrinter;
	}

	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	public void setNumberOfCopies(int numberOfCopies) {
		this.numberOfCopies = numberOfCopies;
	}

	public PredefinedReport getPredefinedReportSettings() {
		return predefinedReportSettings;
	}

	public void setPredefinedReportSettings(PredefinedReport predefinedReportSettings) {
		this.predefinedReportSettings = predefinedReportSettings;
	}

	public Printer getPrinter() {
		return printer;
	}

	public void setPrinter(Printer printer) {
		this.printer = printer;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

}
