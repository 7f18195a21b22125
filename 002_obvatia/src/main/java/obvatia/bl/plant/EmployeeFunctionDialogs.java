/*
 * Pairs an employee function with a Dialogs entry and a selectable flag, so each row records one
 * dialog's availability to one function.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;

/**
 * Dialog that an employee function may open.
 */
public class EmployeeFunctionDialogs extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private EmployeeFunction employeeFunction;
	private Dialogs dialogs;
	/**
	 * False by default, as for any boolean field, until setSelectable is called.
	 */
	private boolean selectable;

	public EmployeeFunctionDialogs() {
		super();
	}

	public EmployeeFunctionDialogs(long id) {
		super(id);
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
