package obvatia.dal.uhf;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Data access for the UHF frequency regions a reader can be set to.
 */
public interface IPDUhfRegion {

	/**
	 * Regions matching the criteria; null criteria gives all regions.
	 */
	public ArrayList<?> getCollection(SelectionCriteria criteria) throws ServerArchipelException;
}
