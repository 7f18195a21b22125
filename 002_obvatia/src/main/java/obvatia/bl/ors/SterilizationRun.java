package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * Run of a sterilizer: the carts sterilized together, with program, times and result.
 */
public class SterilizationRun extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Employee of the run; read-only here, with no setter, and null on a new instance.
	 */
	private Employee employee;

	public SterilizationRun() {
		super();
	}

	public SterilizationRun(long id) {
		super(id);
	}

	public Employee getEmployee() {
		return employee;
	}
}
