/*
 * Holds a lazily filled map from integer cache ID to ObjectsCache, plus an enable flag and a list
 * of cacheable classes. Each new cache copies these two settings when getCache first creates it.
 * The public class lists are preset groups for callers to pass to setCacheableObjects. clear,
 * removeFromCaches and removeCacheableObjects fan out to every cache created so far. Settings are
 * copied only at creation, so setEnabled and setCacheableObjects affect a cache only if called
 * before getCache first requests that ID.
 */
package obvatia.cache;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.CacheFactory;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one ObjectsCache per cache ID.
 */
public class CacheManager {

	public enum WHEN_CALL{
		
		 GENERATE_BATCH_DELIVERYNOTES
	}

	/**
	 * Filled only by getCache and never emptied, so an ID stays mapped to the same cache instance
	 * for this manager's life.
	 */
	private HashMap<Integer, ObjectsCache> caches = new HashMap<Integer, ObjectsCache>();
	
	/**
	 * Stays null until setCacheableObjects is called; getCache hands it to each new cache, and
	 * removeCacheableObjects reads it.
	 */
	private List<Class<?>> cacheableObjects = null;
	
	private boolean isEnabled = false;

	/**
	 * These lists are unmodifiable. removeCacheableObjects replaces the field with a new list
	 * instead of editing it, so passing one of these constants in never changes the constant.
	 */
	public static final List<Class<?>> PROC_INVOICE_JOB = Collections
			.unmodifiableList(Arrays.asList(Activity.class, Address.class, GeneralPriceList.class, Currency.class,
					ProductGroup.class, ProductGroupPerCustomer.class));

	public static final List<Class<?>> BATCHDELIVERYNOTES = Collections.unmodifiableList(
			Arrays.asList(BusinessUnit.class, ProductListPerCustomer.class, Product.class, FinishingMethod.class,
					SizeDefinition.class, ApplicationServer.class, DeliveryPoint.class, DistributionPoint.class));

	public static final List<Class<?>> SCAN_MULTI_READ_DELIVERY_NOTE = Collections.unmodifiableList(
			Arrays.asList(BusinessUnit.class, Customer.class, Department.class, DeliveryPoint.class,
					DistributionPoint.class, FinishingMethod.class, PlantDepartment.class, Product.class,
					ProductListPerCustomer.class, ResidualValueScheme.class, Route.class, SizeDefinition.class,
					SpecialCharge.class, Status.class, Stay.class, TransportArticle.class));

	public static final List<Class<?>> CONTACTPERSON = Collections
			.unmodifiableList(Arrays.asList(ContactPersonFunction.class));

	public static final List<Class<?>> OBJECTS = Collections.unmodifiableList(Arrays.asList(Collection.class, Object.class));

	/**
	 * removes all cache values
	 */
	public void clear(){
	
		// The map keeps each cache after it is cleared. With ObjectsCache.clear, each cache is
		// also disabled until it is initialized again.
		Iterator<ObjectsCache> it = caches.values().iterator();
		
		while(it.hasNext()){
			ObjectsCache cache = it.next();
			cache.clear();
		}
	}
	
	/**
	 * Removes the entry keyed by obj from every cache. ObjectsCache stores string keys, so obj
	 * must equal the stored string key to match.
	 */
	public void removeFromCaches(Object obj){
	
		Iterator<ObjectsCache> it = caches.values().iterator();
		
		while(it.hasNext()){
			ObjectsCache cache = it.next();
			cache.removeFromCache(obj);
		}
	}
	
	
	public void setCacheableObjects(List<Class<?>> aCacheableObjects){
	
		this.cacheableObjects = aCacheableObjects;
	}

	public void removeCacheableObjects(List<Class<?>> cacheableObjectsToBeRemoved){
		
		// First drops the classes from every existing cache, then rebuilds this manager's own list
		// so that caches created later start without them.
		Iterator<ObjectsCache> it = caches.values().iterator();
		
		while(it.hasNext()){
			ObjectsCache cache = it.next();
			cache.removeCacheableObjects(cacheableObjectsToBeRemoved);
		}
		
		// Example: [A, B, C] minus [B] gives {A, C}. Collecting into a HashSet also drops
		// duplicates and loses the original order.
		HashSet<Class<?>> newCacheableObjects = new HashSet<Class<?>>();
		
		for (int i=0; i<cacheableObjects.size(); i++){
			int idx = 0;
			boolean found = false;
			while (!found && idx < cacheableObjectsToBeRemoved.size()){
				if (cacheableObjects.get(i).equals(cacheableObjectsToBeRemoved.get(idx))){
					found = true;
				}else{
					idx++;
				}
			}
			if (!found){
				newCacheableObjects.add(cacheableObjects.get(i));
			}
		}
		
		cacheableObjects = new ArrayList<Class<?>>();
		
		for (Class<?> cacheableClass:newCacheableObjects){
			cacheableObjects.add(cacheableClass);
		}
		
	}
	
	
	/**
	 * On first request the cache is created through CacheFactory with the current class list and
	 * enable flag. Later calls return the stored instance unchanged, even if those settings have
	 * changed since.
	 */
	public ObjectsCache getCache(int cacheID){
	
		if (caches.containsKey(cacheID)){
			return caches.get(cacheID);
		}else{
			ObjectsCache cache = CacheFactory.createCache(cacheID);
			cache.setCacheableObjects(cacheableObjects);
			cache.setCacheEnabled(isEnabled);			
			caches.put(cacheID, cache);
			return caches.get(cacheID);
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
}
