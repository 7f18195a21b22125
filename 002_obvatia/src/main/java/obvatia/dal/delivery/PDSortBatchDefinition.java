/*
 * Maps sort batch definitions to SORTBATCHDEFINITION through the generic delivery base, storing
 * code, description and plant in the constructor's column order.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the sort batch definitions (table SORTBATCHDEFINITION) of a plant.
 */
@Repository
public class PDSortBatchDefinition extends AbsDeliveryPD<SortBatchDefinition> implements IPDSortBatchDefinition {

	public PDSortBatchDefinition() {
		super("SORTBATCHDEFINITION", "CODE", "DESCRIPTION", "PLANT_ID");
	}

	@Override
	protected SortBatchDefinition newObject() {
		return new SortBatchDefinition();
	}

	@Override
	protected Object[] values(SortBatchDefinition d) {
		return new Object[] { d.getCode(), d.getDescription(), ref(d.getPlant()) };
	}

	@Override
	protected void fill(Object[] r, SortBatchDefinition d) {
		d.setCode(asString(r[1]));
		d.setDescription(asString(r[2]));
		// A null plant column gives a null plant; otherwise only the plant id is set.
		d.setPlant(r[3] == null ? null : new Plant(asLong(r[3])));
	}

	@Override
	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
		// True when the table has any row at all, for any plant.
		return exists("select 1 from SORTBATCHDEFINITION");
	}
}
