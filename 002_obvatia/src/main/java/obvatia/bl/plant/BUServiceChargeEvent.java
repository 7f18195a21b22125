/*
 * Persistent record pairing one BusinessUnit with one ServiceChargeEvent. Both references start
 * null after either constructor and are set separately with no checks. Nothing here stops a
 * half-filled record or two records with the same unit and event.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * Service charge event settings of one business unit.
 */
public class BUServiceChargeEvent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private ServiceChargeEvent serviceChargeEvent;

	public BUServiceChargeEvent() {
		super();
	}

	public BUServiceChargeEvent(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public ServiceChargeEvent getServiceChargeEvent() {
		return serviceChargeEvent;
	}

	public void setServiceChargeEvent(ServiceChargeEvent serviceChargeEvent) {
		this.serviceChargeEvent = serviceChargeEvent;
	}
}
