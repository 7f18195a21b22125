/*
 * Data holder counting containers of one type at one stop, with separate delivered and picked-up
 * quantities and no logic.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;

/**
 * Number of containers of a type delivered or picked up at a stop.
 */
public class ContainersPerStop extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Stop stop;
	private ContainerType containerType;
	/**
	 * Both counts are independent ints defaulting to 0. Nothing here nets them, so a balance such
	 * as 5 delivered and 3 picked up giving 2 left at the stop is up to callers.
	 */
	private int quantityDelivered;
	private int quantityPickedUp;

	public ContainersPerStop() {
		super();
	}

	public ContainersPerStop(long id) {
		super(id);
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public int getQuantityDelivered() {
		return quantityDelivered;
	}

	public void setQuantityDelivered(int quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}

	public int getQuantityPickedUp() {
		return quantityPickedUp;
	}

	public void setQuantityPickedUp(int quantityPickedUp) {
		this.quantityPickedUp = quantityPickedUp;
	}
}
