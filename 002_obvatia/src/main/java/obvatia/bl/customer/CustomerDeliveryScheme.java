package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * A delivery scheme of a customer for one day of the week: frequency, offset week and routes.
 */
public class CustomerDeliveryScheme extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Raw list; null until set, and unlike CustomerDeliverySchemePerWeek there is no add method
	 * that creates it.
	 */
	private ArrayList allRoutes;
	private String code;
	/**
	 * A plain id rather than a Customer reference; 0 until set.
	 */
	private long customerID;
	/**
	 * One day per row; a scheme that delivers on several days has one row per day, which
	 * CustomerDeliverySchemePerWeek gathers into one object.
	 */
	private Day day;
	/**
	 * Frequency and offset week are stored as given and are 0 until set; nothing here checks them
	 * against each other.
	 */
	private int frequency;
	private int offsetWeek;
	private boolean active;
	private String descriptionUserLang;

	public CustomerDeliveryScheme() {
		super();
	}

	public CustomerDeliveryScheme(long id) {
		super(id);
	}

	/**
	 * Answer of the delivery day check: the day is the last garment delivery day of the customer.
	 */
	public static final int LAST_DAY_FOR_GARMENTS = 2;

	/**
	 * Answer of the delivery day check: the day is the last residential delivery day of the customer.
	 */
	public static final int LAST_DAY_FOR_RESIDENTIAL = 3;

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList getAllRoutes() {
		return allRoutes;
	}

	public void setAllRoutes(ArrayList allRoutes) {
		this.allRoutes = allRoutes;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getOffsetWeek() {
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek) {
		this.offsetWeek = offsetWeek;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDescriptionUserLang() {
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}
}
