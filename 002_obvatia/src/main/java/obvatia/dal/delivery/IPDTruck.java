package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for Truck records.
 */
public interface IPDTruck extends IPersistenceDelegate<Truck>
{

	/**
	 * getStockRoomLocationFromTruck
	 * 
	 * @param Truck ID
	 * @return Business place ID
	 * @throws ServerArchipelException
	 */
	public long getStockRoomLocationFromTruck(long truckID) throws ServerArchipelException;
	
	/**
	 * Finds the truck by its registration string rather than by ID.
	 */
	public void updateTruckMileage(String truckRegistration, long systemUser, double mileage) throws ServerArchipelException;
	
	/**
	 * Function to retrieve trucks for a plant
	 * @param plantID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<Truck> getTruckStockLocations(long plantID) throws ServerArchipelException;

}
