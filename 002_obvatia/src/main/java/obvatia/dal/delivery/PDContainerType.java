/*
 * Maps container types to rows of table CONTAINERTYPE through the base persistence delegate: the
 * constructor names the columns, values writes code and tare weight in that order, and fill reads
 * them back.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the container types (table CONTAINERTYPE): code and tare weight.
 */
@Repository
public class PDContainerType extends AbsDeliveryPD<ContainerType> implements IPDContainerType {

	public PDContainerType() {
		super("CONTAINERTYPE", "CODE", "TAREWEIGHT");
	}

	@Override
	protected ContainerType newObject() {
		return new ContainerType();
	}

	@Override
	protected Object[] values(ContainerType t) {
		return new Object[] { t.getCode(), Double.valueOf(t.getTareWeight()) };
	}

	@Override
	protected void fill(Object[] row, ContainerType t) {
		// Row slots begin at 1, one per constructor column in the same order; fill does not read
		// slot 0.
		t.setCode(asString(row[1]));
		t.setTareWeight(asDouble(row[2]));
	}
}
