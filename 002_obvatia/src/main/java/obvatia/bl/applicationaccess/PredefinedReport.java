/*
 * Holds a report definition: the report file name, a description in each of three languages, and
 * the Dialogs object it is linked to. Getters return values exactly as they were set, so choosing
 * which description to show is left to the caller.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Predefined report as loaded and stored by its persistence delegate.
 */
public class PredefinedReport extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Dialogs dialogs;
	/**
	 * There is no fallback between languages, so a description that was never set stays null.
	 */
	private String enDescription;
	private String geDescription;
	private String nlDescription;
	private String rptFileName;

	public PredefinedReport() {
		super();
	}

	public PredefinedReport(long id) {
		super(id);
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public String getEnDescription() {
		return enDescription;
	}

	public void setEnDescription(String enDescription) {
		this.enDescription = enDescription;
	}

	public String getGeDescription() {
		return geDescription;
	}

	public void setGeDescription(String geDescription) {
		this.geDescription = geDescription;
	}

	public String getNlDescription() {
		return nlDescription;
	}

	public void setNlDescription(String nlDescription) {
		this.nlDescription = nlDescription;
	}

	public String getRptFileName() {
		return rptFileName;
	}

	public void setRptFileName(String rptFileName) {
		this.rptFileName = rptFileName;
	}

}
