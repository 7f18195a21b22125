/*
 * Records one date that is not a business day, linked to a customer, a department and a plant,
 * together with a number of move days, the date the day is moved to and a close status code. The
 * class implements IPOChild, so its dbFlag tells the storing code whether to insert, update or
 * delete the record.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Date;

/**
 * Non business day of the customer data, as loaded and stored by its persistence delegate.
 */
public class NonBusinessDay extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Close status is an integer code with no range check here.
	 */
	private int closeStatus;
	private Customer customer;
	private Department department;
	private Date nonBusinessDay;
	/**
	 * Move days and moved date are stored independently: neither setter recomputes the other, so a
	 * caller changing one must set the other as well.
	 */
	private int moveDays;
	private Plant plant;
	private Date movedDate;

	public NonBusinessDay() {
		super();
	}

	public NonBusinessDay(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getCloseStatus() {
		return closeStatus;
	}

	public void setCloseStatus(int closeStatus) {
		this.closeStatus = closeStatus;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public Date getNonBusinessDay() {
		return nonBusinessDay;
	}

	public void setNonBusinessDay(Date nonBusinessDay) {
		this.nonBusinessDay = nonBusinessDay;
	}

	public int getMoveDays() {
		return moveDays;
	}

	public void setMoveDays(int moveDays) {
		this.moveDays = moveDays;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}
}
