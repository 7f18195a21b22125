/*
 * Child persistence delegate for PlantDepartmentFinMethod that adds removal by a finMethodID and
 * plantDepID pair.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.PlantDepartmentFinMethod;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

public interface IPDPlantDepartmentFinMethod 
	extends IPDPOChild<PlantDepartmentFinMethod>
{
	void removePlantDepartmentFinMethod(long finMethodID, long plantDepID) 
		throws 
		ServerArchipelException;
}
