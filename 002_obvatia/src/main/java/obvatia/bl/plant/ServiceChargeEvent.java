package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/**
 * Event for which a service charge can be defined per business unit, with translated descriptions.
 */
public class ServiceChargeEvent extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The factory description is a single string kept apart from the translated descriptions.
	 */
	private String factoryDescription;

	public ServiceChargeEvent() {
		super();
	}

	public ServiceChargeEvent(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}
}
