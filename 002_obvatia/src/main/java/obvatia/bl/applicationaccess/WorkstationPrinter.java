package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Workstation printer as loaded and stored by its persistence delegate.
 */
public class WorkstationPrinter extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/** the label printer used at the workstation (WORKSTATIONPRINTER.LABELPRINTER_ID) */
	private LabelPrinter labelPrinter;

	/**
	 * Both constructors leave dbFlag at ' ', so a fresh instance reads as unchanged until a flag
	 * is set.
	 */
	public WorkstationPrinter() {
		super();
	}

	public WorkstationPrinter(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

}
