/*
 * Describes a printed form layout by code, type and report name, with a default flag and an
 * optional statement-settings object, on top of the description-bearing persistent base.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * Layout of a printed form (report name and type), optionally with a statement layout.
 */
public class FormLayout extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String type;
	private String reportName;
	/**
	 * Named defaultValue because default is a Java keyword, and exposed through isDefault and
	 * setDefault.
	 */
	private boolean defaultValue;
	/**
	 * Null when the layout has no statement settings. The statement object points back through its
	 * own formLayout field, and each side is set separately.
	 */
	private FormLayoutStatement formLayoutStatement;

	public FormLayout() {
		super();
	}

	public FormLayout(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public boolean isDefault() {
		return defaultValue;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public FormLayoutStatement getFormLayoutStatement() {
		return formLayoutStatement;
	}

	public void setFormLayoutStatement(FormLayoutStatement formLayoutStatement) {
		this.formLayoutStatement = formLayoutStatement;
	}
}
