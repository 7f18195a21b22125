/*
 * Holds one definition of an employee function authorization that takes effect from a start date,
 * with an authorization type, a period definition, an order priority category and per-currency
 * detail rows. It points back to its parent authorization while the parent lists it, so both sides
 * must be set for the link to hold in memory.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Authorization definition of an employee function authorization from a start date, with its maximum amounts per currency.
 */
public class EmployeeFunctionAuthDef extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private EmployeeFunctionAuth employeeFunctionAuth;
	/**
	 * The java.sql.Date JDBC date type, null until set.
	 */
	private Date startDate;
	/**
	 * The type, period and category are int codes that are not validated here, and each defaults
	 * to zero.
	 */
	private int authorizationType;
	private int periodDefinition;
	private int orderPriorityCategory;
	/**
	 * Detail rows carrying the amounts per currency. The list is null until the setter is called,
	 * so callers must check before iterating, and the setter stores the given list itself.
	 */
	private ArrayList<EmployeeFunctionAuthDefDet> employeeFunctionAuthDefDetList;

	public EmployeeFunctionAuthDef() {
		super();
	}

	public EmployeeFunctionAuthDef(long id) {
		super(id);
	}

	public EmployeeFunctionAuth getEmployeeFunctionAuth() {
		return employeeFunctionAuth;
	}

	public void setEmployeeFunctionAuth(EmployeeFunctionAuth employeeFunctionAuth) {
		this.employeeFunctionAuth = employeeFunctionAuth;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getAuthorizationType() {
		return authorizationType;
	}

	public void setAuthorizationType(int authorizationType) {
		this.authorizationType = authorizationType;
	}

	public int getPeriodDefinition() {
		return periodDefinition;
	}

	public void setPeriodDefinition(int periodDefinition) {
		this.periodDefinition = periodDefinition;
	}

	public int getOrderPriorityCategory() {
		return orderPriorityCategory;
	}

	public void setOrderPriorityCategory(int orderPriorityCategory) {
		this.orderPriorityCategory = orderPriorityCategory;
	}

	public ArrayList<EmployeeFunctionAuthDefDet> getEmployeeFunctionAuthDefDetList() {
		return employeeFunctionAuthDefDetList;
	}

	public void setEmployeeFunctionAuthDefDetList(ArrayList<EmployeeFunctionAuthDefDet> employeeFunctionAuthDefDetList) {
		this.employeeFunctionAuthDefDetList = employeeFunctionAuthDefDetList;
	}
}
