/*
 * Holds one plant's PDF export setting as a child row: the owning plant, a report number, an int
 * keyword file format, an exportPDF switch and a dbFlag character, each through a getter and
 * setter that only assigns.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Report type of a plant that is exported as PDF for archiving.
 */
public class PlantPDFExport extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	/**
	 * As a long, a report number above 2,147,483,647 still fits. On a new object it starts at 0,
	 * as does keywordFileFormat, and exportPDF starts false.
	 */
	private long reportNumber;
	private int keywordFileFormat;
	private boolean exportPDF;
	private char dbFlag;

	public PlantPDFExport() {
		super();
	}

	public PlantPDFExport(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public long getReportNumber() {
		return reportNumber;
	}

	public void setReportNumber(long reportNumber) {
		this.reportNumber = reportNumber;
	}

	public int getKeywordFileFormat() {
		return keywordFileFormat;
	}

	public void setKeywordFileFormat(int keywordFileFormat) {
		this.keywordFileFormat = keywordFileFormat;
	}

	public boolean isExportPDF() {
		return exportPDF;
	}

	public void setExportPDF(boolean exportPDF) {
		this.exportPDF = exportPDF;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
