package obvatia.dal.garment;

import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Business model: GarmentDispenser
 */
public interface IPDGarmentDispenser extends IPersistenceDelegate<GarmentDispenser> {

	/**
	 * Checks if there is an active garment dispenser for a customer
	 * 
	 * @param customerID
	 * @return garmentDispenserCode as string
	 */
	public String getFirstGarmentDispenserCode(long customerID, boolean useGarmentTypes) throws ServerArchipelException;

	//CUSTOMER*********************************************************************************

	public boolean hasCustomerNotConnectedWearers(long customerID) throws ServerArchipelException;

	/**
	 * fieldName and fieldValue filter the dispensers picked for the initial upload.
	 */
	public ArrayList getGarmentDispensersForInitialUpload(long customerID, String fieldName, String fieldValue) throws ServerArchipelException;

	/**
	 * selects the GarmentDispensers that have an IN COLLECTION wearer batch, that is not yet transformed to a wearer, but in status COLLECTING_GARMENTS
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllRecordsLinkedWithActivePLPC(long customerID) throws ServerArchipelException;

	/**
	 * Highest dispenser number in use for the customer.
	 */
	public int getMaxDispenserNumberForCustomer(long customerID) throws ServerArchipelException;

	//WEARER**************************************************************************************

	/**
	 * Checks if there is an active garment dispenser for a wearer of a Customer
	 * 
	 * @param wearerID
	 * @return garmentDispenserCode as string
	 */
	public String getFirstGarmentDispenserCodeFromWearer(long wearerID) throws ServerArchipelException;

	/**
	 * Checks the interfaceType for a GPS to know if it is a ABSNETWORK or RNetwork interfaced one
	 * 
	 * @param garmentDispenserID
	 * @throws ServerArchipelException
	 */
	public int getInterfaceTypeGarmentDispenser(long garmentDispenserID) throws ServerArchipelException;

	//COMMON********************************************************************************

	/**
	 * fetches the correct garmentdispenser based on the CaptionIfSpecified
	 * 
	 * @param ID
	 * @param captionIfSpecified
	 */
	public GarmentDispenser getGarmentDispenserForCode(long ID, String captionIfSpecified) throws ServerArchipelException;

	/**
	 * A wearer can have min 1 and max 2 GarmentDispenser accounts... What to do when it is 2?? How to know which to update ...
	 * 
	 * @param wearerID
	 * @param deliveryPointID
	 * @return the garment dispenser
	 */
	public GarmentDispenser getGarmentDispenserForDeliveryPoint(long wearerID, long deliveryPointID) throws ServerArchipelException;
	//end wearer


	public GarmentDispenser getGarmentDispenserForCustomerPool(long customerID) throws ServerArchipelException;


	/**
	 * checks in GPS the flag hasGarmentDispenserSecondaryID
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public boolean hasGarmentDispenserForSecondaryID(long customerID) throws ServerArchipelException;

}
