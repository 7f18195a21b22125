/*
 * Carries one row of customer information: number, search name, name, city, three ints for days,
 * hours and min, and the row id. The three time parts are stored separately and the bean carries
 * nothing from one to another, so a min of 90 stays 90 and hours is not raised.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/**
 * Customer info data (transfer object).
 */
public class DTOCustomerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long number;
	private String searchName;
	private String name;
	private String city;
	private int days;
	private int hours;
	private int min;
	private long id;

	public DTOCustomerInfo() {
	}

	/**
	 * Sets only id; the strings stay null and the numbers 0.
	 */
	public DTOCustomerInfo(long id) {
		this.id = id;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
