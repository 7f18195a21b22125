package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.id.ItemDispenseFlagDTO;
import obvatia.dto.ra.FlagDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Business model: Flag.
 */
public interface IPDFlag extends IPersistenceDelegate<Flag> {
	/**
	 * Untyped flagOptionsCollection; automatic flags join only when includeAutomaticFlags is true.
	 */
	public ArrayList<Flag> getAllSelectableFlagsForDialog(short dialogIndex, ArrayList flagOptionsCollection, boolean includeAutomaticFlags, boolean isLookUp) throws ServerArchipelException;

	/**
	 * Leaves out the flag given by automaticFlagID.
	 */
	public ArrayList getNoAutomaticFlagCollection(SelectionCriteria sc, long automaticFlagID) throws ServerArchipelException;

	/**
	 * gives all flags for dialog type
	 * 
	 * @param dialogType
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllFlagsNoAutomatic(short dialogType, boolean showEverything) throws ServerArchipelException;

	/**
	 * gets all Flags for Web for customer/non customer items so for the ItemTypes NON_CUSTOMER_GARMENT_ITEM and CUSTOMER_ITEM
	 * also looks for empty characteristicsTemplate and label to get the none customer items
	 */
	public ArrayList<Flag> getAllFlagsForWeb(int webType, long customerID, boolean isLookup) throws ServerArchipelException;

	/**
	 * checks if there are flags with a FlagOption named available in the Web
	 * 
	 * @throws ServerArchipelException
	 */
	public boolean areFlagsForWebAvailable() throws ServerArchipelException;

	/**
	 * Returns the flag used for a plant's flag settings.
	 */
	public Flag getFlagForPlantFlagSettings(long plantID) throws ServerArchipelException;

	/**
	 * gets flagID, the link from flag to the location, is found on flags with availablefor flaggarments is option
	 * 
	 * @param locationCode
	 */
	public long getFlagForFlagGarments(String locationCode) throws ServerArchipelException;	

	/**
	 * load the flag and return it
	 * 
	 * @param automaticFlagID
	 */
	public Flag getFlagForAutomaticFlagID(long automaticFlagID) throws ServerArchipelException;

	/**
	 * here the available for poolscan property in the flag is taken to determine it availability in the packing assistant
	 * 
	 * @param flagID
	 * @throws ServerArchipelException
	 */
	public short getFlagOptsForPackingAssistantPoolScan(long flagID) throws ServerArchipelException;

	/**
	 * PIC method returns a list of all flags and their optionsdtobases
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList<FlagDTO> getAllFlagsForRA() throws ServerArchipelException;
	
	/**
	 * Flags the customer's garments can use at item dispense.
	 */
	public List<ItemDispenseFlagDTO> getAllFlagsForGarments(long customerID) throws ServerArchipelException;
}
