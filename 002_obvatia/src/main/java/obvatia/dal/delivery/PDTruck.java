package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the trucks (table TRUCK) of a plant, each with the stock room (location)
 * that holds the goods loaded on it and its mileage.
 */
@Repository
public class PDTruck extends AbsDeliveryPD<Truck> implements IPDTruck {

	public PDTruck() {
		// values() must list these columns in this order; fill() reads them from row[1] on and
		// never reads row[0].
		super("TRUCK", "CODE", "DESCRIPTION", "PLANT_ID", "STOCKROOM_ID", "STOCKROOMLOCATION_ID");
	}

	@Override
	protected Truck newObject() {
		return new Truck();
	}

	@Override
	protected Object[] values(Truck t) {
		return new Object[] { t.getCode(), t.getDescription(), ref(t.getPlant()), ref(t.getStockRoom()), ref(t.getStockRoomLocation()) };
	}

	@Override
	protected void fill(Object[] row, Truck t) {
		t.setCode(asString(row[1]));
		t.setDescription(asString(row[2]));
		t.setPlant(row[3] == null ? null : new Plant(asLong(row[3])));
		t.setStockRoom(row[4] == null ? null : new StockRoom(asLong(row[4])));
		t.setStockRoomLocation(row[5] == null ? null : new StockRoomLocation(asLong(row[5])));
	}

	/** Stock room location of the truck of the route control (the callers pass the route control), -1 when none. */
	@Override
	public long getStockRoomLocationFromTruck(long routeControlID) throws ServerArchipelException {
		return oneLong("select T.STOCKROOMLOCATION_ID from TRUCK T join ROUTECONTROL RC on RC.TRUCK_ID = T.TRUCK_ID where RC.ROUTECONTROL_ID = ?",
				routeControlID);
	}

	/** Records the mileage of the truck with the registration (code) of the plant (the callers pass the plant second). */
	@Override
	public void updateTruckMileage(String truckRegistration, long plantID, double mileage) throws ServerArchipelException {
		// plantID is bound twice, once per placeholder. A plantID of 0 or less drops the plant
		// filter, so every truck with this code gets the mileage.
		update("update TRUCK set MILEAGE = ?, TIMESTAMP = CURRENT_TIMESTAMP where CODE = ? and (? <= 0 or PLANT_ID = ?)", mileage, truckRegistration,
				plantID, plantID);
	}

	@Override
	public ArrayList<Truck> getTruckStockLocations(long plantID) throws ServerArchipelException {
		// Trucks without a stock room location are left out, so every truck returned carries one.
		return list("where T.PLANT_ID = ? and T.STOCKROOMLOCATION_ID is not null order by T.CODE", plantID);
	}
}
