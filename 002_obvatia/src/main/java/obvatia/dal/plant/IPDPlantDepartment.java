/*
 * Persistence contract for plant departments, handled as child objects through IPDPOChild. It
 * offers queries by customer, plant, code and workstation. Several methods return a raw ArrayList,
 * so callers must cast the elements themselves.
 */
package obvatia.dal.plant;

import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPDPOChild;
import obvatia.dto.pa.PAPlantDepartmentDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public interface IPDPlantDepartment extends IPDPOChild<PlantDepartment>
{
	ArrayList getAllPlantDepartmentPerCustomer(long customerID) throws 
		ServerArchipelException;
	PlantDepartment getDefaultPlantDepartment(long plantID) throws 
		ServerArchipelException;
	/**
	 * Only method here that takes a JDBC Connection from the caller.
	 */
	ArrayList getAllPlantDepartmentWithDefaults(Connection conn) throws 
		ServerArchipelException;
	/**
	 * Returns a count of departments with the given code, not the departments themselves.
	 */
	int getNoOfPlantDepartmentsForCode(String tempCode) throws 
		ServerArchipelException;
	ArrayList loadAllWithBUCheck() throws ServerArchipelException;
	ArrayList<PlantDepartment> loadAllForCombo(long plantID) throws ServerArchipelException;
	ArrayList getAllFromOtherPlants(long plantID) throws 
		ServerArchipelException;
	/**
	 * Returns an ID as a long, not a PlantDepartment object.
	 */
	long getPlantDepartmentForWorstation(long objDBID) throws 
		ServerArchipelException;
	/**
	 * Fills the given PlantDepartment in place; loadDetail is passed in to decide how much is
	 * loaded.
	 */
	public void loadPlantDepartment(PlantDepartment pd, boolean loadDetail) throws ServerArchipelException;
	
	ArrayList getAllPlantDepForCustomersDefOrProcBU(long customerID) throws 
		ServerArchipelException;
	List<PAPlantDepartmentDTO> getAllPlantDepartmentsForPA(
			long customerID) throws ServerArchipelException;
	<T extends GeneralUserInstructionExclPlantDep> ArrayList<T> getAvailablePlantDepartmentsForUserInstractionsExclude(
			T instruction) throws ServerArchipelException;
}
