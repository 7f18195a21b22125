package obvatia.dal.plant;

import obvatia.bl.plant.PlantCompany;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the companies of a plant.
 */
public interface IPDPlantCompany extends IPDPOChild<PlantCompany> {
}
