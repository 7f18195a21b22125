/*
 * Abstract base for the business managers, giving them type-generic create, load, update and
 * delete operations. Most of these look up the persistence delegate for a persistent-object class
 * and forward to it. When an instance is passed, the lookup uses the object's runtime class.
 * Methods that change data carry doCommit=true on the transaction annotation, and the load methods
 * carry none. Subclasses also inherit resource-bundle access in the current session's locale, plus
 * a set of service references.
 */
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
import obvatia.bl.ors.OrsService;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.ProductService;
import obvatia.bl.pwb.PwbService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UhfService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.IPDPOChild;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

@AbsTransactional
public abstract class GenericManager implements IGenericManager {
	protected static final String TAB = "\t";
	protected static final String SPACE = " ";
	protected static final String COMMA = ", ";
	protected static final String NEWLINE = "\r\n";
	protected static final String SLASH = "/";
	
	protected static final String BUNDLE_NAME = "ServerMessages_Res";
	protected ConfigurationService configurationService;
	protected ScanService scanService;
	protected ContractService contractService;
	protected BillingService billingService;
	protected CustomerService customerService;
	protected DeliveryService deliveryService;
	protected OrsService orsService;
	protected StockRoomService stockRoomService;
	protected ApplicationAccessService applicationAccessService;
	protected PwbService pwbService;
	protected StockCountingService stockCountingService;
	protected HelperService helperService;
	protected ProductService productService;
	protected GarmentService garmentService;
	protected PlantService plantService;
	protected UhfService uhfService;
	/**
	 * Built from the runtime class, so each subclass logs under its own class name.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass());
	
	@SuppressWarnings("unchecked")
	protected <T extends GenericManager> T self(T instance){
		return (T) Main.getBean(instance.getClass());
	}
	
	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject> void genericDelete(long id, java.lang.Class<T> poClass) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		pdTable.remove(id);
	}
	
	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject & IPOChild> void genericChildDelete(final T obj, java.lang.Class<? extends T> poClass) throws ServerArchipelException {		
		// The cast assumes the delegate registered for a child class implements IPDPOChild; any
		// other delegate type fails here with ClassCastException.
		IPDPOChild<T> pdTable = (IPDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		pdTable.remove(obj);
	}

	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject> POUpdateInfo genericUpdateAndReturnUpdateInfo(final T obj) throws ServerArchipelException {			
		// Uses the runtime class of obj, so a subclass instance goes to its own delegate rather
		// than to one for a declared supertype.
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());				
		pdTable.store(obj);			
		// The update info is read back by ID after the store, inside the same committing method.
		return pdTable.getPOUpdateInfo(obj.getID());
	}
		
	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject> void genericUpdate(final T obj) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());				
		pdTable.store(obj);			
	}

	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject> long genericCreateOrUpdate(final T obj) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());
		// Tries an update first; a NoDataFoundException from store means no row exists for this
		// ID, and the object is inserted instead.
		try{
			pdTable.store(obj);
		}catch( NoDataFoundException nfe ){
			pdTable.create(obj);
		}
		
		// Returns whatever ID obj holds after the store or the create.
		return obj.getID();
	}
	
	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject> long genericCreate(final T obj) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO((Class<T>) obj.getClass());				
		pdTable.create(obj);
		return obj.getID();
	}

	public @Override <T extends obvatia.bl.PersistentObject> T genericLoad(long id, java.lang.Class<T> poClass) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);			
			// newInstance needs an accessible no-argument constructor; if it fails, handle is
			// called and po is still null when returned, unless handle throws.
			po = poClass.newInstance();
			// The blank instance carries only the ID; the delegate's load fills in the rest.
			po.setID(id);
			pdTable.load(po);
		} catch (InstantiationException | IllegalAccessException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		return po;
	}
	
	public @Override <T extends obvatia.bl.PersistentObject> T genericLoad(long id, java.lang.Class<T> poClass, boolean logNoDataFound) throws ServerArchipelException {
		T po = null;
		try {
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);			
			po = poClass.newInstance();
			po.setID(id);
			// Same as the two-argument load, except that logNoDataFound is passed on to the
			// delegate's load.
			pdTable.load(po, logNoDataFound);
		} catch (InstantiationException | IllegalAccessException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		return po;
	}
	
	@SuppressWarnings("unchecked")
	public @Override <T extends obvatia.bl.PersistentObject & IPOChild> T genericChildLoad(T obj,  Class<T> poClass) throws ServerArchipelException {
		// Loads into the caller's object and returns that same object, not a new instance.
		PDPOChild<T> pdTable = (PDPOChild<T>) PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		pdTable.load(obj);
		return obj;
	}

	public @Override <T extends obvatia.bl.PersistentObject> ArrayList<T> genericGetAll(SelectionCriteria sc, java.lang.Class<T> poClass) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = null;
		pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		
		// A class with no delegate yields null instead of an empty list, so callers must check for
		// it.
		if (pdTable != null) {
			return pdTable.getCollection(sc);
		} else {
			return null;
		}
	}
	
	public @Override <T extends obvatia.bl.PersistentObject,U> ArrayList<U> genericDynamicGetAll(SelectionCriteria sc, java.lang.Class<T> poClass) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = null;
		pdTable = PersistenceDelegate.getPersistenceDelegateByPO(poClass);
		
		if (pdTable != null) {
			// The element type U is chosen by the caller and is not checked here; the delegate's
			// dynamic collection is returned as it is.
			return pdTable.dynamicGetCollection(sc);
		} else {
			return null;
		}
	}

	public @Override <T extends obvatia.bl.PersistentObject & IPOChild> ArrayList<T> genericLoadAll(long parentID, java.lang.Class<T> poClass) throws ServerArchipelException {
		// Child collections by parent ID are served by the scan service, with no delegate lookup
		// here.
		return scanService.genericLoadAll(parentID, poClass);
	}
	
	@AbsTransactional(doCommit=true)
	public @Override <T extends obvatia.bl.PersistentObject> void genericUpdateColumn(java.lang.Class<T> c, String tableName, String columnName, String primaryKeyColumnName, long id, Object value) throws ServerArchipelException {
		IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(c);
		// Mind the delegate's argument order: the key column and id come before the updated column
		// and its value.
		pdTable.updateColumn(tableName, primaryKeyColumnName, id, columnName, value, 1);
	}

	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	protected ABSResourceBundle getResourceBundle(){
		return getResourceBundle(BUNDLE_NAME);
	}
	
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	protected ABSResourceBundle getResourceBundle(String bundleName){
		// Without a current session the JVM default locale is used; otherwise the session's locale
		// picks the translation.
		return ABSResourceBundle.getBundle(bundleName, getSession() == null ? Locale.getDefault() : getSession().getLocale());
	}
	
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public Session getSession(){
		return AppServer.getCurrentSession();
	}

	public @Override POUpdateInfo getPOUpdateInfo(String tableName, long id)
			throws ServerArchipelException {
		// Unlike getResourceBundle, this reads the locale with no null check, so it needs a
		// current session.
		return PersistenceDelegate.getPOUpdateInfo(tableName, id, getSession().getLocale());		
	}

	public @Override POUpdateInfo getPOUpdateInfo(String tableName, String primaryKey, long id)
			throws ServerArchipelException { 
		return PersistenceDelegate.getPOUpdateInfo(tableName, primaryKey, id, getSession().getLocale());
	}	
}
