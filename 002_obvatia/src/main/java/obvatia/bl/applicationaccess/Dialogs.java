/*
 * Holds one dialog record on PersistentObjectDesc: a code, six description slots, a dialog type
 * and a report type, a report server cluster, a demo end date and a set of feature flags. Most
 * members are plain accessors. setFields is the one bulk writer: it fills the code, the first
 * three descriptions and eight flags from a menu row, then stamps the system user and timestamp
 * through inherited setters. Fields it does not touch keep what they held before, so a reused
 * object can mix old and new values.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A dialog (screen or report) of the application, with its descriptions per language, its type and the
 * options it supports.
 */
public class Dialogs extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Kept as an int, not a flag; 0 until set.
	 */
	private int defineUserInstructions;
	private Date demoEndDate;
	private String description;
	/**
	 * description2 to description6 are extra language slots; setFields writes Dutch into
	 * description2 and German into description3 and leaves 4 to 6 alone.
	 */
	private String description2;
	private String description3;
	private String description4;
	private String description5;
	private String description6;
	/**
	 * dialogType and reportType are plain ints that start at 0; this class gives no meaning to
	 * their values.
	 */
	private int dialogType;
	/**
	 * Reference to another object, null until set; setFields leaves it unchanged.
	 */
	private ReportServerCluster reportServerCluster;
	private int reportType;
	/**
	 * The flags below start false. setFields writes active, dialogOnly, gridOnly,
	 * confPrintPreview, containerscan, orpackscan, garmentscan and residentialItemScan, but not
	 * demo, flexFields or singleTask.
	 */
	private boolean active;
	private boolean confPrintPreview;
	private boolean containerscan;
	private boolean demo;
	private boolean dialogOnly;
	private boolean flexFields;
	private boolean garmentscan;
	private boolean gridOnly;
	private boolean orpackscan;
	private boolean residentialItemScan;
	private boolean singleTask;

	public Dialogs() {
		super();
	}

	public Dialogs(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDefineUserInstructions() {
		return defineUserInstructions;
	}

	public void setDefineUserInstructions(int defineUserInstructions) {
		this.defineUserInstructions = defineUserInstructions;
	}

	public Date getDemoEndDate() {
		return demoEndDate;
	}

	public void setDemoEndDate(Date demoEndDate) {
		this.demoEndDate = demoEndDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription2() {
		return description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public String getDescription3() {
		return description3;
	}

	public void setDescription3(String description3) {
		this.description3 = description3;
	}

	public String getDescription4() {
		return description4;
	}

	public void setDescription4(String description4) {
		this.description4 = description4;
	}

	public String getDescription5() {
		return description5;
	}

	public void setDescription5(String description5) {
		this.description5 = description5;
	}

	public String getDescription6() {
		return description6;
	}

	public void setDescription6(String description6) {
		this.description6 = description6;
	}

	public int getDialogType() {
		return dialogType;
	}

	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isConfPrintPreview() {
		return confPrintPreview;
	}

	public void setConfPrintPreview(boolean confPrintPreview) {
		this.confPrintPreview = confPrintPreview;
	}

	public boolean isContainerscan() {
		return containerscan;
	}

	public void setContainerscan(boolean containerscan) {
		this.containerscan = containerscan;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public boolean isDialogOnly() {
		return dialogOnly;
	}

	public void setDialogOnly(boolean dialogOnly) {
		this.dialogOnly = dialogOnly;
	}

	public boolean isFlexFields() {
		return flexFields;
	}

	public void setFlexFields(boolean flexFields) {
		this.flexFields = flexFields;
	}

	public boolean isGarmentscan() {
		return garmentscan;
	}

	public void setGarmentscan(boolean garmentscan) {
		this.garmentscan = garmentscan;
	}

	public boolean isGridOnly() {
		return gridOnly;
	}

	public void setGridOnly(boolean gridOnly) {
		this.gridOnly = gridOnly;
	}

	public boolean isOrpackscan() {
		return orpackscan;
	}

	public void setOrpackscan(boolean orpackscan) {
		this.orpackscan = orpackscan;
	}

	public boolean isResidentialItemScan() {
		return residentialItemScan;
	}

	public void setResidentialItemScan(boolean residentialItemScan) {
		this.residentialItemScan = residentialItemScan;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}


	/**
	 * Fills the dialog from a menu row: code, English, Dutch and German description, the flags and
	 * the update info.
	 */
	public void setFields(String code, String enDescription, String nlDescription, String geDescription,
			boolean active, boolean dialogOnly, boolean gridOnly, boolean confPrintPreview, boolean containerscan,
			boolean orpackscan, boolean garmentscan, boolean residentialItemScan, long systemUserID,
			Timestamp timestamp) {
		// The parameter order differs from the field order, so swapping two adjacent booleans at a
		// call site still compiles but stores the wrong flags; for example confPrintPreview comes
		// right after gridOnly in the call.
		this.code = code;
		// English goes into description; each language's slot is fixed by position, not looked up.
		this.description = enDescription;
		this.description2 = nlDescription;
		this.description3 = geDescription;
		this.active = active;
		this.dialogOnly = dialogOnly;
		this.gridOnly = gridOnly;
		this.confPrintPreview = confPrintPreview;
		this.containerscan = containerscan;
		this.orpackscan = orpackscan;
		this.garmentscan = garmentscan;
		this.residentialItemScan = residentialItemScan;
		// The update info is set last, through inherited setters, after the dialog's own fields.
		setSystemUserID(systemUserID);
		setTimestamp(timestamp);
	}

}
