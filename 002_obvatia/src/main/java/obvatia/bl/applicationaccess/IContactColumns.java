/*
 * Fixes the zero-based index of each contact-list column, from NEW_DATE at 0 to
 * FOLLOW_UP_BY_USER_FULL_NAME at 34, 35 columns in all.
 */
package obvatia.bl.applicationaccess;

/**
 * Column positions of the contact list. The number of fields declared here is the number of
 * columns the list can show, so a column may only be added at the end.
 */
public interface IContactColumns {

	/**
	 * The values run without gaps, so an array of 35 entries can be indexed by any constant here;
	 * CLOSE_DATE at 11, for example, is the twelfth slot.
	 */
	public static final int NEW_DATE = 0;
	public static final int CALL_NUMBER = 1;
	public static final int STATUS = 2;
	public static final int CUSTOMER_NUMBER = 3;
	public static final int CUSTOMER_NAME = 4;
	public static final int CONTACT_PERSON_NAME = 5;
	public static final int CREATED_BY_USER_NAME = 6;
	public static final int CATEGORY_CODE = 7;
	public static final int CATEGORY_DESCRIPTION = 8;
	public static final int FOLLOW_UP_DATE = 9;
	public static final int IN_PROGRESS_DATE = 10;
	public static final int CLOSE_DATE = 11;
	public static final int FOLLOW_UP_BY_USER_NAME = 12;
	public static final int DEPARTMENT_NUMBER = 13;
	public static final int DEPARTMENT_DESCRIPTION = 14;
	public static final int BUSINESS_UNIT_CODE = 15;
	public static final int SYSTEM_USER = 16;
	public static final int TIMESTAMP = 17;
	public static final int SHOW_ON_ROUTE_LIST = 18;
	public static final int PRIORITY = 19;
	public static final int ROUTE_NUMBER = 20;
	public static final int ROUTE_DESCRIPTION = 21;
	public static final int DRIVING_DAY = 22;
	public static final int DISTRICT_CODE = 23;
	public static final int DISTRICT_DESCRIPTION = 24;
	public static final int DRIVER_NUMBER = 25;
	public static final int DRIVER_NAME = 26;
	public static final int ROUTE_MANAGER_NUMBER = 27;
	public static final int ROUTE_MANAGER_NAME = 28;
	public static final int CAUSE_CODE = 29;
	public static final int CAUSE_DESCRIPTION = 30;
	public static final int RESOLUTION_CODE = 31;
	public static final int RESOLUTION_DESCRIPTION = 32;
	/**
	 * The two full-name columns sit at 33 and 34 rather than beside the user-name columns at 6 and
	 * 12, because indices already in use stay where they are.
	 */
	public static final int CREATED_BY_USER_FULL_NAME = 33;
	public static final int FOLLOW_UP_BY_USER_FULL_NAME = 34;
}
