/*
 * Declares the persistence operations for Plant beyond the generic delegate contract. It covers
 * lookups of plants by ID, code, business unit or system user, and reads of single plant
 * attributes such as code, image, language and remit batch time limit. All methods signal failure
 * through ServerArchipelException except the WSDL location lookup, which throws SQLException.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public interface IPDPlant extends IPersistenceDelegate<Plant>
{
	ArrayList<Plant> getInfoCollection(boolean addAll) throws ServerArchipelException;
	PersistentObject creditSqueezeTGOfBU(long businessUnitID) throws ServerArchipelException;
	ArrayList<Plant> getCollectionPerSystemUser() throws ServerArchipelException;
	/**
	 * Overload of the no-argument version above, with a flag passed to the lookup.
	 */
	ArrayList<Plant> getCollectionPerSystemUser(boolean forUpdating) throws ServerArchipelException;
	long createPlantFromLicense(PersistentObject pnc, SysUserProfile userProfile) throws 
		ServerArchipelException;
	Plant getFirstPlant() throws ServerArchipelException;
	Plant getFirstPlant(boolean withAll) throws ServerArchipelException;
	Plant getFirstPlantForSystemUser(long systemUserID) throws 
		ServerArchipelException;
	String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException;
	Plant getPlantForBusinessUnitCode(String businessUnitCode, boolean withAll) throws ServerArchipelException;
	Plant getFirstPlantForTax() throws ServerArchipelException;
	/**
	 * Returns a plant ID as a long, not a Plant object as the code-based lookup below does.
	 */
	long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException;
	ArrayList<Plant> getPlantsForWebUserDialog() throws ServerArchipelException;
	String getPlantCodeByID(long plantID) throws ServerArchipelException;
	/**
	 * Returns code and name together in one DTOCode, where getPlantCodeByID returns only the code.
	 */
	DTOCode getPlantCodeAndNameByID(long plantID) throws ServerArchipelException;
	String getWinWashWSDLLocation(long plantID) throws SQLException;
	/**
	 * Resolves the remit batch time limit starting from a business unit ID, while the next method
	 * starts from a plant ID.
	 */
	Timestamp getRemitBatchTimeLimitForBusinessUnitID(long businessUnitID) throws
		ServerArchipelException;
	Timestamp getRemitBatchTimeLimitForPlantID(long plantID) throws
		ServerArchipelException;
	InternalImage getImage(long plantID) throws ServerArchipelException;
			
	/**
	 * Provided specifically for Uhf monitor.
	 */
	public List<Plant> findAllPlantsForUhfMonitorDisplay() throws ServerArchipelException;
	
	public Plant getPlantByCode(String plantCode) throws ServerArchipelException;

	Language getLanguageFromPlantID(long id) throws ServerArchipelException;
}
