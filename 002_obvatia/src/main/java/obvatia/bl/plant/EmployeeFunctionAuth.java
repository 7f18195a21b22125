/*
 * Links one employee function to an order type with an authorization level, and holds the list of
 * dated definitions for that pairing. The back reference to the function and the definition list
 * are set separately, and nothing here keeps them in step with the function's own authorization
 * list.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Authorization of an employee function for an order type, with its dated definitions.
 */
public class EmployeeFunctionAuth extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private EmployeeFunction employeeFunction;
	/**
	 * The order type and the level are plain ints with no range check, and both are zero until
	 * set.
	 */
	private int orderType;
	private int authorizationLevel;
	private ArrayList<EmployeeFunctionAuthDef> employeeFunctionAuthorizationsDef;

	public EmployeeFunctionAuth() {
		super();
	}

	public EmployeeFunctionAuth(long id) {
		super(id);
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	public void setAuthorizationLevel(int authorizationLevel) {
		this.authorizationLevel = authorizationLevel;
	}

	public ArrayList<EmployeeFunctionAuthDef> getEmployeeFunctionAuthorizationsDef() {
		return employeeFunctionAuthorizationsDef;
	}

	public void setEmployeeFunctionAuthorizationsDef(ArrayList<EmployeeFunctionAuthDef> employeeFunctionAuthorizationsDef) {
		this.employeeFunctionAuthorizationsDef = employeeFunctionAuthorizationsDef;
	}
}
