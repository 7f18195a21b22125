package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A transport article (container, trolley) used for a customer, and whether it is the default one.
 */
public class CustomerTransportArticle extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	private Customer customer;
	private TransportArticle transportArticle;
	/**
	 * Nothing in this class keeps a single default transport article per customer.
	 */
	private boolean defaultTransportArticle;

	public CustomerTransportArticle() {
		super();
	}

	public CustomerTransportArticle(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public boolean isDefaultTransportArticle() {
		return defaultTransportArticle;
	}

	public void setDefaultTransportArticle(boolean defaultTransportArticle) {
		this.defaultTransportArticle = defaultTransportArticle;
	}
}
