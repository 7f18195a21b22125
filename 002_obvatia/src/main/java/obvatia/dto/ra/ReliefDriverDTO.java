package obvatia.dto.ra;

import java.io.Serializable;
import obvatia.bl.plant.Employee;

/**
 * Relief driver (employee) that can take over a route, as sent to the route assistant.
 */
public class ReliefDriverDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long employeeNumber;
	private String name;
	private int pdaNumber;

	public ReliefDriverDTO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Bean introspection names this property "PDANumber" because its first two letters are
	 * uppercase.
	 */
	public int getPDANumber() {
		return pdaNumber;
	}

	public void setPDANumber(int pdaNumber) {
		this.pdaNumber = pdaNumber;
	}

	/**
	 * Converts employees to relief driver DTOs.
	 */
	public static final class ReliefDriverMapper {
		/**
		 * Private constructor: the mapper holds only static methods and is never instantiated.
		 */
		private ReliefDriverMapper() {
		}
		/**
		 * @param employee the employee
		 * @return the relief driver DTO for the employee
		 */
		public static ReliefDriverDTO convert(Employee employee) {
			// A null employee throws NullPointerException at the first getter call, and no DTO is
			// returned.
			ReliefDriverDTO dto = new ReliefDriverDTO();
			dto.setID(employee.getID());
			dto.setEmployeeNumber(employee.getEmployeeNumber());
			dto.setName(employee.getName());
			dto.setPDANumber(employee.getPDANumber());
			return dto;
		}
	}
}
