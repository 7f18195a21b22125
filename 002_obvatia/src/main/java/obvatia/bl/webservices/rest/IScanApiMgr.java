package obvatia.bl.webservices.rest;

import obvatia.dto.rest.LostAndFoundDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Scan functions offered by the REST API.
 */
public interface IScanApiMgr {

	/**
	 * Returns the unique items reported lost and found on the given day.
	 *
	 * @param date the day in milliseconds since the epoch
	 */
	public List<LostAndFoundDTO> getLostAndFoundInfo(long date) throws ServerArchipelException;
}
