package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the containers picked up per route control and customer (table
 * PICKEDUPCONTAINERS), per container type.
 */
@Repository
public class PDPickedUpContainers extends AbsDeliveryPD<PickedUpContainers> implements IPDPickedUpContainers {

	public PDPickedUpContainers() {
		super("PICKEDUPCONTAINERS", "ROUTECONTROL_ID", "CUSTOMER_ID", "CONTAINERTYPE_ID", "QUANTITY");
	}

	@Override
	protected PickedUpContainers newObject() {
		return new PickedUpContainers();
	}

	@Override
	protected Object[] values(PickedUpContainers p) {
		// Values in the order of the constructor's column list: route control, customer, container
		// type, quantity.
		return new Object[] { ref(p.getRouteControl()), ref(p.getCustomer()), ref(p.getContainerType()), Integer.valueOf(p.getQuantity()) };
	}

	@Override
	protected void fill(Object[] row, PickedUpContainers p) {
		p.setRouteControl(row[1] == null ? null : new RouteControl(asLong(row[1])));
		p.setCustomer(row[2] == null ? null : new Customer(asLong(row[2])));
		p.setContainerType(row[3] == null ? null : new ContainerType(asLong(row[3])));
		p.setQuantity(asInt(row[4]));
	}

	/** Sets the picked up quantity; a record not stored yet is created with it. */
	@Override
	public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
		// The quantity is set first so both the store and the create write it.
		pickedUpContainers.setQuantity(quantity);
		// An id above 0 means the record is already stored.
		if (pickedUpContainers.getID() > 0) {
			store(pickedUpContainers);
		} else {
			create(pickedUpContainers);
		}
	}
}
