package obvatia.bl.webservice;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsServerTransactional;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Finds the plant and business unit the requests of the web service endpoint run for, in a
 * server transaction (the endpoint has no user session of its own).
 */
@Service
public class WebServicePlantService {

	/**
	 * Both collaborators are used without a null check, so they must be set before the first call.
	 */
	protected IPDPlant pdPlant;
	protected IPDBusinessUnit pdBusinessUnit;

	/**
	 * @param plantCode code of the plant; empty or null for the first plant
	 * @return the first business unit of the plant (a business unit without ID when the plant has
	 *         none), holding the loaded plant; null when there is no such plant
	 */
	@AbsServerTransactional(throwToCaller = ServerArchipelException.class)
	public BusinessUnit getWebServiceBusinessUnit(String plantCode) throws ServerArchipelException {
		Plant plant;
		// A code of only blanks counts as no code, so the first plant is used.
		if (plantCode == null || plantCode.trim().length() == 0) {
			plant = pdPlant.getFirstPlant();
		} else {
			// The code is trimmed before the lookup, so " P1 " is searched as "P1".
			plant = pdPlant.getPlantByCode(plantCode.trim());
		}
		if (plant == null) {
			return null;
		}
		BusinessUnit businessUnit = pdBusinessUnit.getFirstBusinessUnitOfPlant(plant.getID());
		// A plant without business units still yields a business unit, so callers always reach the
		// plant through getPlant().
		if (businessUnit == null) {
			businessUnit = new BusinessUnit();
		}
		businessUnit.setPlant(plant);
		return businessUnit;
	}
}
