/*
 * Holds the settings of one label printer as plain fields, each with a getter and a setter that
 * store and return the value unchanged. LabelPrintersManager reads only two of them, the code and
 * the print directory, to build print lines and label file names.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Label printer as loaded and stored by its persistence delegate.
 */
public class LabelPrinter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The code ends every print line, as an empty field when no printer is given. Trimmed, it also
	 * starts each label file name; when it is null, the printer ID is used in its place.
	 */
	private String code;
	private boolean defaultLabelPrinter;
	private String description;
	private int generatePrintFile;
	private LabelPrintEngine labelPrintEngine;
	private Plant plant;
	/**
	 * writeLabelFile throws a ServerArchipelException when this is null or blank. Otherwise it
	 * trims the value and creates the directory if it is missing.
	 */
	private String printDirectory;
	private boolean activeLabelPrinter;

	public LabelPrinter() {
		super();
	}

	public LabelPrinter(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * This boolean getter uses the get prefix, unlike isActiveLabelPrinter, so code that looks up
	 * properties by name must use this exact name.
	 */
	public boolean getDefaultLabelPrinter() {
		return defaultLabelPrinter;
	}

	public void setDefaultLabelPrinter(boolean defaultLabelPrinter) {
		this.defaultLabelPrinter = defaultLabelPrinter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getGeneratePrintFile() {
		return generatePrintFile;
	}

	public void setGeneratePrintFile(int generatePrintFile) {
		this.generatePrintFile = generatePrintFile;
	}

	public LabelPrintEngine getLabelPrintEngine() {
		return labelPrintEngine;
	}

	public void setLabelPrintEngine(LabelPrintEngine labelPrintEngine) {
		this.labelPrintEngine = labelPrintEngine;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getPrintDirectory() {
		return printDirectory;
	}

	public void setPrintDirectory(String printDirectory) {
		this.printDirectory = printDirectory;
	}

	public boolean isActiveLabelPrinter() {
		return activeLabelPrinter;
	}

	public void setActiveLabelPrinter(boolean activeLabelPrinter) {
		this.activeLabelPrinter = activeLabelPrinter;
	}

}
