package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.bl.delivery.TruckReload;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the truck loads to reload (table TRUCKRELOAD): per truck, product and
 * size (and the base line it comes from) the standard, variation and virtual quantity in the truck.
 * The stock of a truck is kept in its stock room location (STOCKROOMSTOCK).
 */
@Repository
public class PDTruckReload extends AbsDeliveryPD<TruckReload> implements IPDTruckReload {

	public PDTruckReload() {
		// values() must list these columns in this order, and fill() reads them from r[1] to r[8].
		super("TRUCKRELOAD", "TRUCK_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "BASELINETYPE", "BASELINETABLELINK_ID", "STANDARDQTYINTRUCK", "VARIATIONQTYINTRUCK",
				"VIRTUALQTYINTRUCK");
	}

	@Override
	protected TruckReload newObject() {
		return new TruckReload();
	}

	@Override
	protected Object[] values(TruckReload t) {
		return new Object[] { ref(t.getTruck()), ref(t.getProduct()), ref(t.getSizeDefinition()), Integer.valueOf(t.getBaseLineType()),
				t.getBaseLineTableLinkID(), Integer.valueOf(t.getStandardQtyInTruck()), Integer.valueOf(t.getVariationQtyInTruck()),
				Integer.valueOf(t.getVirtualQtyInTruck()) };
	}

	@Override
	protected void fill(Object[] r, TruckReload t) {
		t.setTruck(r[1] == null ? null : new Truck(asLong(r[1])));
		t.setProduct(r[2] == null ? null : new Product(asLong(r[2])));
		t.setSizeDefinition(r[3] == null ? null : new SizeDefinition(asLong(r[3])));
		t.setBaseLineType(asInt(r[4]));
		// A null link stays null rather than becoming 0, which loadByUniqueIndex relies on to tell
		// "no base line link" apart.
		t.setBaseLineTableLinkID(r[5] == null ? null : Long.valueOf(asLong(r[5])));
		t.setStandardQtyInTruck(asInt(r[6]));
		t.setVariationQtyInTruck(asInt(r[7]));
		t.setVirtualQtyInTruck(asInt(r[8]));
	}

	/** The truck of the route control with its stock room and location, null when it has none. */
	@Override
	public Truck getTruckStdLocationPerRouteControl(long routeControlID) throws ServerArchipelException {
		// Only the first row is used; the loop returns at once.
		for (Object[] r : rows("select T.TRUCK_ID, T.CODE, T.STOCKROOM_ID, T.STOCKROOMLOCATION_ID from TRUCK T join ROUTECONTROL RC on RC.TRUCK_ID = T.TRUCK_ID "
				+ "where RC.ROUTECONTROL_ID = ?", routeControlID)) {
			Truck truck = new Truck(asLong(r[0]));
			truck.setCode(asString(r[1]));
			truck.setStockRoom(r[2] == null ? null : new StockRoom(asLong(r[2])));
			truck.setStockRoomLocation(r[3] == null ? null : new StockRoomLocation(asLong(r[3])));
			return truck;
		}
		return null;
	}

	/** The route control as one row {ID, route ID, driving date, truck ID}; empty when unknown. */
	@Override
	public ArrayList getSelectedRouteControl(long routeControlID) throws ServerArchipelException {
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		result.addAll(rows("select ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE, TRUCK_ID from ROUTECONTROL where ROUTECONTROL_ID = ?", routeControlID));
		return result;
	}

	/**
	 * Quantity of the product and size in the truck's stock room (location when given); only the
	 * virtual quantity of the reloads of the trucks of that stock room with the flag.
	 */
	@Override
	public int getTruckQty(long stockRoomID, long productID, long sizeDefinitionID, boolean onlyVirtual, long customerID, long stockRoomLocationID)
			throws ServerArchipelException {
		if (onlyVirtual) {
			// Only the stock room, product and size filter this sum; the location is not used. A
			// sizeDefinitionID of 0 or less counts every size. The cast to int drops any fraction.
			return (int) oneDouble("select sum(R.VIRTUALQTYINTRUCK) from TRUCKRELOAD R join TRUCK T on T.TRUCK_ID = R.TRUCK_ID where T.STOCKROOM_ID = ? and "
					+ "R.PRODUCT_ID = ? and (? <= 0 or R.SIZEDEFINITION_ID = ?)", stockRoomID, productID, sizeDefinitionID, sizeDefinitionID);
		}
		// A stockRoomLocationID of 0 or less counts every location of the stock room, and a size
		// of 0 or less counts every size.
		return (int) oneDouble("select sum(R.STANDARDQTYINTRUCK + R.VARIATIONQTYINTRUCK) from TRUCKRELOAD R join TRUCK T on T.TRUCK_ID = R.TRUCK_ID where "
				+ "T.STOCKROOM_ID = ? and (? <= 0 or T.STOCKROOMLOCATION_ID = ?) and R.PRODUCT_ID = ? and (? <= 0 or R.SIZEDEFINITION_ID = ?)", stockRoomID,
				stockRoomLocationID, stockRoomLocationID, productID, sizeDefinitionID, sizeDefinitionID);
	}

	/** Loads the reload of the same truck, product, size and base line; the ID stays 0 when there is none. */
	@Override
	public void loadByUniqueIndex(TruckReload truckReload) throws ServerArchipelException {
		// A null size or base line link is compared as -1 on both sides, because SQL never finds
		// null equal to null. For example, a reload without a size binds -1 and matches a stored
		// row whose SIZEDEFINITION_ID is null. This relies on -1 never being a real ID.
		TruckReload found = first("where T.TRUCK_ID = ? and T.PRODUCT_ID = ? and coalesce(T.SIZEDEFINITION_ID, -1) = ? and T.BASELINETYPE = ? and "
				+ "coalesce(T.BASELINETABLELINK_ID, -1) = ?", ref(truckReload.getTruck()), ref(truckReload.getProduct()),
				truckReload.getSizeDefinition() == null ? -1L : truckReload.getSizeDefinition().getID(), truckReload.getBaseLineType(),
				truckReload.getBaseLineTableLinkID() == null ? -1L : truckReload.getBaseLineTableLinkID());
		if (found != null) {
			// The stored ID, quantities, user and timestamp are copied in, so the object describes
			// the existing row rather than a new one.
			truckReload.setID(found.getID());
			truckReload.setStandardQtyInTruck(found.getStandardQtyInTruck());
			truckReload.setVariationQtyInTruck(found.getVariationQtyInTruck());
			truckReload.setVirtualQtyInTruck(found.getVirtualQtyInTruck());
			truckReload.setSystemUserID(found.getSystemUserID());
			truckReload.setTimestamp(found.getTimestamp());
		}
	}
}
