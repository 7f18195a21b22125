package obvatia.bl;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.IPDPOChild;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base class of the business services. The services run inside the transaction of the manager
 * that calls them; they reach the other services through the fields below and the persistence
 * delegate of a business object class through the generic methods.
 */
public abstract class GenericService {
	protected static final String BUNDLE_NAME = "ServerMessages_Res";

	protected ApplicationAccessService applicationAccessService;
	protected BillingService billingService;
	protected ConfigurationService configurationService;
	protected ContractService contractService;
	protected CustomerService customerService;
	protected DeliveryService deliveryService;
	protected GarmentService garmentService;
	protected ScanService scanService;
	protected StockCountingService stockCountingService;
	protected StockRoomService stockRoomService;
	/**
	 * Uses the runtime class, so each subclass logs under its own name.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * The session of the current call, null outside of a session.
	 */
	public Session getSession() {
		return AppServer.getCurrentSession();
	}

	/**
	 * Server messages in the language of the session (the default locale without a session).
	 */
	protected ABSResourceBundle getResourceBundle() {
		return getResourceBundle(BUNDLE_NAME);
	}

	protected ABSResourceBundle getResourceBundle(String bundleName) {
		// Without a session, for example outside a call, messages use the server's default locale.
		return ABSResourceBundle.getBundle(bundleName, getSession() == null ? Locale.getDefault() : getSession().getLocale());
	}

	/**
	 * Loads the object with the given ID, with its details.
	 */
	public <T extends PersistentObject> T genericLoad(long id, Class<T> poClass) throws ServerArchipelException {
		// newInstance gives null only after a failed instantiation was handled. Nothing is loaded
		// then, and null is returned.
		T po = newInstance(id, poClass);
		if (po != null) {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			pdTable.load(po);
		}
		return po;
	}

	/**
	 * Loads only the general data of the object with the given ID, without its details.
	 */
	public <T extends PersistentObject> T genericLoadInfo(long id, Class<T> poClass) throws ServerArchipelException {
		T po = newInstance(id, poClass);
		if (po != null) {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
			pdTable.loadInfo(po);
		}
		return po;
	}

	/**
	 * Creates the object and returns its new ID, which is also set on the object.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject> long genericCreate(T obj) throws ServerArchipelException {
		// The delegate is looked up by the object's runtime class, so a subclass instance is
		// written through its own delegate. The cast is unchecked because getClass is not typed as
		// Class<T>.
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());
		pdTable.create(obj);
		// The delegate's create sets the new ID on the object.
		return obj.getID();
	}

	/**
	 * Stores the changes of the object (checking its timestamp when the delegate locks rows).
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject> void genericStore(T obj) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());
		pdTable.store(obj);
	}

	/**
	 * All objects of the class matching the criteria; null criteria select all of them.
	 */
	public <T extends PersistentObject> ArrayList<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		// A class without a delegate gives null rather than an empty list, so callers must check
		// for null.
		if (pdTable == null) {
			return null;
		}
		return pdTable.getCollection(sc);
	}

	/**
	 * All children of the class that belong to the given owner.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject & IPOChild> ArrayList<T> genericLoadAll(long parentID, Class<T> poClass) throws ServerArchipelException {
		// The delegate must implement IPDPOChild, otherwise the cast throws ClassCastException.
		IPDPOChild<T> pdTable = (IPDPOChild<T>) PersistenceDelegate.<T>getPersistenceDelegateByPO(poClass);
		return pdTable.loadAll(parentID);
	}

	/**
	 * New instance of the class carrying the ID, null (after handling the error) when the class
	 * cannot be instantiated.
	 */
	private <T extends PersistentObject> T newInstance(long id, Class<T> poClass) throws ServerArchipelException {
		try {
			// Needs a no-argument constructor that is accessible; otherwise
			// ReflectiveOperationException is thrown.
			T po = poClass.getDeclaredConstructor().newInstance();
			po.setID(id);
			return po;
		} catch (ReflectiveOperationException ex) {
			// If handle returns normally, the caller gets null.
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}
}
