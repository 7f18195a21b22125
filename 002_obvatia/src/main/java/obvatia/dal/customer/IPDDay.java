/*
 * Declares persistence for Day, with a full-info listing, an id lookup and two day lists keyed by
 * a long id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Day;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDDay extends IPersistenceDelegate<Day> {

	public ArrayList<Day> getAllDaysFullInfo() throws ServerArchipelException;

	/**
	 * Maps a byte day-of-week value to a long id.
	 */
	public long getID(byte publicHolidayDayOfWeek) throws ServerArchipelException;

	List<Day> getDeliveryDaysForOrderDeadLine(long id) throws ServerArchipelException;

	List<Day> getDaysForPlantOperatingHours(long id) throws ServerArchipelException;

}
