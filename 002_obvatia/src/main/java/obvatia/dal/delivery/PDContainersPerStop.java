package obvatia.dal.delivery;

import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the containers delivered and picked up per stop (table
 * CONTAINERSPERSTOP), per container type.
 */
@Repository
public class PDContainersPerStop extends AbsDeliveryPD<ContainersPerStop> implements IPDContainersPerStop {

	public PDContainersPerStop() {
		super("CONTAINERSPERSTOP", "STOP_ID", "CONTAINERTYPE_ID", "QUANTITYDELIVERED", "QUANTITYPICKEDUP");
	}

	@Override
	protected ContainersPerStop newObject() {
		return new ContainersPerStop();
	}

	@Override
	protected Object[] values(ContainersPerStop c) {
		return new Object[] { ref(c.getStop()), ref(c.getContainerType()), Integer.valueOf(c.getQuantityDelivered()),
				Integer.valueOf(c.getQuantityPickedUp()) };
	}

	@Override
	protected void fill(Object[] row, ContainersPerStop c) {
		c.setStop(row[1] == null ? null : new Stop(asLong(row[1])));
		c.setContainerType(row[2] == null ? null : new ContainerType(asLong(row[2])));
		c.setQuantityDelivered(asInt(row[3]));
		c.setQuantityPickedUp(asInt(row[4]));
	}

	/**
	 * The container quantities of the stops at the distribution point (DeliveryMgr passes its id):
	 * the stops of the customer of its department at its delivery point (at any point when it has
	 * none), with the container type codes, newest stop first.
	 */
	@Override
	public ArrayList getAllContainersPerStopForGrid(long distributionPointId) throws ServerArchipelException {
		// The distribution point is bound in the join condition, so an unknown ID gives an empty
		// list. A point without a delivery point matches every stop of the customer.
		ArrayList<ContainersPerStop> result = list("join STOP S on S.STOP_ID = T.STOP_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = ? "
				+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where S.CUSTOMER_LINK_ID = D.CUSTOMER_ID and (DP.DELIVERYPOINT_ID is null "
				+ "or S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID) order by T.STOP_ID desc, T.CONTAINERTYPE_ID", distributionPointId);
		// One query per row; only the type code is filled, nothing else of the type.
		for (ContainersPerStop c : result) {
			if (c.getContainerType() != null) {
				// A type ID with no row gets the code that asString gives for null.
				c.getContainerType().setCode(asString(one("select CODE from CONTAINERTYPE where CONTAINERTYPE_ID = ?", c.getContainerType().getID())));
			}
		}
		return result;
	}
}
