/*
 * Describes one entry of a web menu: the dialog it opens, its menu group and its place in that
 * group, BI settings, print and export options, and switches for license and customer kind. It
 * extends a persistent base class that carries a description and implements IPOSequence, and it
 * overrides the dbFlag accessors to keep its own flag. Every member only stores a value, with no
 * checks between fields.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObjectDesc;

/**
 * Web menu dialog as loaded and stored by its persistence delegate.
 */
public class WebMenuDialog extends PersistentObjectDesc implements IPOSequence {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private String biAnalysis;
	private int biFilter;
	private int biWebPortalContent;
	private Dialogs dialog;
	/**
	 * A single signed byte, so the options value must lie between -128 and 127.
	 */
	private byte optionsPrintExport;
	/**
	 * A short, so sequence numbers above 32767 cannot be held, and a cast from a larger int wraps
	 * around to a negative value.
	 */
	private short sequenceNumber;
	private WebMenuGroup webMenuGroup;
	/**
	 * All the switches start false, so a new entry is inactive until active is set.
	 */
	private boolean active;
	private boolean notInTheLicense;
	/**
	 * The two customer-kind switches are independent fields, and nothing here stops both from
	 * being true.
	 */
	private boolean showForGarmentCustOnly;
	private boolean showForResidentialCustOnly;

	public WebMenuDialog() {
		super();
	}

	public WebMenuDialog(long id) {
		super(id);
	}

	/**
	 * The flag is only stored. The setters below leave it unchanged, so changes must be flagged
	 * separately.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getBiAnalysis() {
		return biAnalysis;
	}

	public void setBiAnalysis(String biAnalysis) {
		this.biAnalysis = biAnalysis;
	}

	public int getBiFilter() {
		return biFilter;
	}

	public void setBiFilter(int biFilter) {
		this.biFilter = biFilter;
	}

	public int getBiWebPortalContent() {
		return biWebPortalContent;
	}

	public void setBiWebPortalContent(int biWebPortalContent) {
		this.biWebPortalContent = biWebPortalContent;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public byte getOptionsPrintExport() {
		return optionsPrintExport;
	}

	public void setOptionsPrintExport(byte optionsPrintExport) {
		this.optionsPrintExport = optionsPrintExport;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public WebMenuGroup getWebMenuGroup() {
		return webMenuGroup;
	}

	public void setWebMenuGroup(WebMenuGroup webMenuGroup) {
		this.webMenuGroup = webMenuGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isNotInTheLicense() {
		return notInTheLicense;
	}

	public void setNotInTheLicense(boolean notInTheLicense) {
		this.notInTheLicense = notInTheLicense;
	}

	public boolean isShowForGarmentCustOnly() {
		return showForGarmentCustOnly;
	}

	public void setShowForGarmentCustOnly(boolean showForGarmentCustOnly) {
		this.showForGarmentCustOnly = showForGarmentCustOnly;
	}

	public boolean isShowForResidentialCustOnly() {
		return showForResidentialCustOnly;
	}

	public void setShowForResidentialCustOnly(boolean showForResidentialCustOnly) {
		this.showForResidentialCustOnly = showForResidentialCustOnly;
	}

}
