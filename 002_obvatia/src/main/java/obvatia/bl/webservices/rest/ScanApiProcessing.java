package obvatia.bl.webservices.rest;

import obvatia.bl.MethodObject;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dto.rest.LostAndFoundDTO;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Processing of the scan requests of the REST API.
 */
@Service
@Scope("prototype")
public class ScanApiProcessing implements MethodObject {

	private IPDUniqueItemLoss pdUniqueItemLoss;

	/**
	 * Returns the unique items lost and found on the given day; an empty list if there are none.
	 */
	public List<LostAndFoundDTO> getLostAndFoundInfo(Date date) throws ServerArchipelException {
		// A missing date is refused with 400 before the data layer is queried.
		if (date == null) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST, "The date cannot be empty!");
		}
		List<LostAndFoundDTO> result = pdUniqueItemLoss.getLostAndFoundInfo(date);
		// A null result from the data layer becomes an empty list, so callers never receive null.
		return result == null ? new ArrayList<LostAndFoundDTO>() : result;
	}
}
