package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * Sales area of the customer data, as loaded and stored by its persistence delegate.
 */
public class SalesArea extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Kept by reference exactly as passed to the setter. It stays null until set, whichever
	 * constructor built the area.
	 */
	private Employee responsibleEmployee;

	public SalesArea() {
		super();
	}

	public SalesArea(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Employee getResponsibleEmployee() {
		return responsibleEmployee;
	}

	public void setResponsibleEmployee(Employee responsibleEmployee) {
		this.responsibleEmployee = responsibleEmployee;
	}
}
