/*
 * Maps districts onto DISTRICT rows through the AbsDeliveryPD base: values() gives code,
 * description and plant reference in the constructor's column order, and fill() reads them back
 * from row indexes 1 to 3.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.District;
import obvatia.bl.plant.Plant;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the districts (table DISTRICT) the routes of a plant are grouped in.
 */
@Repository
public class PDDistrict extends AbsDeliveryPD<District> implements IPDDistrict {

	public PDDistrict() {
		super("DISTRICT", "CODE", "DESCRIPTION", "PLANT_ID");
	}

	@Override
	protected District newObject() {
		return new District();
	}

	@Override
	protected Object[] values(District d) {
		return new Object[] { d.getCode(), d.getDescription(), ref(d.getPlant()) };
	}

	@Override
	protected void fill(Object[] row, District d) {
		d.setCode(asString(row[1]));
		d.setDescription(asString(row[2]));
		// Only the plant id is set here; a null column leaves the district without a plant.
		d.setPlant(row[3] == null ? null : new Plant(asLong(row[3])));
	}
}
