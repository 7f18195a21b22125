/*
 * Holds the statement settings of one form layout: a usage code, a charge statement handling flag
 * and a one-character database flag. It marks itself as a child persistent object through
 * IPOChild.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Statement settings of a form layout.
 */
public class FormLayoutStatement extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private FormLayout formLayout;
	private int usage;
	private boolean chargeStatementHandling;
	/**
	 * The null character until set. Its values are assigned by callers, not in this class.
	 */
	private char dbFlag;

	public FormLayoutStatement() {
		super();
	}

	public FormLayoutStatement(long id) {
		super(id);
	}

	public FormLayout getFormLayout() {
		return formLayout;
	}

	public void setFormLayout(FormLayout formLayout) {
		this.formLayout = formLayout;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public boolean isChargeStatementHandling() {
		return chargeStatementHandling;
	}

	public void setChargeStatementHandling(boolean chargeStatementHandling) {
		this.chargeStatementHandling = chargeStatementHandling;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
