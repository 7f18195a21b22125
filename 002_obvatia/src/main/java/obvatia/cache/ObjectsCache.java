/*
 * Keeps a string-keyed map of objects behind an enable flag, plus a set of classes that callers
 * can test with isCacheable. A new instance starts enabled and empty. clear empties and disables
 * it, and initialize empties and enables it. While it is disabled, containsKey, get, addToCache
 * and copyValues do nothing or return false or null. copyValues fills a caller's object with bean
 * properties from a cached one; if that fails, it evicts the entry and stops treating the class as
 * cacheable.
 */
package obvatia.cache;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.exceptions.ExceptionHandlerServer;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;
import org.apache.log4j.Logger;

public class ObjectsCache implements ICache {

	private boolean isCacheEnabled = false;
	
	/**
	 * The constructor's initialize call creates this map, and both addToCache forms store keys as
	 * strings.
	 */
	private HashMap<String,Object> cache = null;

	/**
	 * Holds exact runtime classes. isCacheable tests value.getClass(), so a subclass of a
	 * registered class does not match.
	 */
	private HashSet<Class<?>> cacheableObjects = new HashSet<Class<?>>();
  
	protected Logger logger = Logger.getLogger(getClass());

	/**
	 * Constructor. 
	 * IMPORTANT: does not contain any statement to register an Object to the cache.
	 */
	public ObjectsCache(){

		// Registers converters with a null default on the shared BeanUtilsBean instance, so
		// converting a null or unconvertible value to these types yields null instead of throwing.
		// This registration affects every user of that shared instance.
		BeanUtilsBean beanUtilsBean = BeanUtilsBean.getInstance();
		
		beanUtilsBean.getConvertUtils().register(new BigDecimalConverter(null), BigDecimal.class);
		beanUtilsBean.getConvertUtils().register(new SqlDateConverter(null), Date.class);
		beanUtilsBean.getConvertUtils().register(new SqlTimestampConverter(null), Timestamp.class);
		beanUtilsBean.getConvertUtils().register(new SqlTimeConverter(null), Time.class);
		
		initialize();
	}

	public boolean isCacheEnabled() {
		return isCacheEnabled;
	}

	public void setCacheEnabled(boolean aIsCacheEnabled) {
		this.isCacheEnabled = aIsCacheEnabled;
	}

	/**
	 * Adds to the current set instead of replacing it, unlike the HashSet overload below.
	 */
	public void setCacheableObjects(List<Class<?>> aCacheableObjects){

		for (int i=0; i<aCacheableObjects.size(); i++) {
			getCacheableObjects().add(aCacheableObjects.get(i));
			logger.debug("Set cacheable item: " + aCacheableObjects.get(i));
		}
	}

	protected void removeCacheableObjects(List<Class<?>> cacheableObjectsToBeRemoved){

		for (int idx=0; idx < cacheableObjectsToBeRemoved.size(); idx++){
			if (cacheableObjects.contains(cacheableObjectsToBeRemoved.get(idx))){
				logger.debug("Remove cacheable item: " + cacheableObjectsToBeRemoved.get(idx).toString());
				cacheableObjects.remove(cacheableObjectsToBeRemoved.get(idx));
			}
		}
	}

	protected void clearCacheableObjects(){
		cacheableObjects = new HashSet<Class<?>>();
	}

	
	public boolean containsKey(Object key) {
		
	   if (!isCacheEnabled())
		     return false;
	   else if (cache!=null)
			 return cache.containsKey( key);
		
		return false;
	}


	public Object get(Object key) {
		
	   if (!isCacheEnabled()){
		  return null;
	   }
	   else if (cache!=null){
		  	Object object = cache.get(key);
			logger.debug("Get object " + object.getClass() + " id: " + key.toString() + " from cache");
			return object;
	   }
		
		return null;
	}

	
	/**
	 * Empties the cache data and disables the cache.
	 * 
	 */
	public void clear(){
		if (cache != null)
		  cache.clear();
		this.setCacheEnabled(false);
	}

/**
 * 	
 * Empties the cache data and enables the cache.
 */
	public void initialize(){
		
		this.setCacheEnabled(true);
		
		if (cache != null) 
			cache.clear();
		else 
			cache = new HashMap<String,Object>();
	}

	/**
	 * Returns true if the class of the object is registered as cacheable.
	 * IMPORTANT: The cacheable classes must be registered before with setCacheableObjects.
	 */

	protected boolean isCacheable(Object value){
		
                 boolean isCacheable = false;
		
		if (getCacheableObjects().contains(value.getClass()))
			isCacheable = true;
		
		return isCacheable;
	}

	public HashSet<Class<?>> getCacheableObjects() {
		return cacheableObjects;
	}

	public void setCacheableObjects(HashSet<Class<?>> cacheableObjects) {
		this.cacheableObjects = cacheableObjects;
	}

	
	/**
	 * Unlike containsKey, this ignores the enable flag.
	 */
	public boolean isCached(Object value){
		return cache.containsKey(value);
	}
	
	public void removeFromCache(Object key){
		cache.remove(key);
	}
	

	/**
	 * copy values to param value from cached object
	 * 	if cached object's AllDescriptions are not empty or null, they are copied to param value.
	 * 
	 * @throws Exception
	 */
	public void copyValues(Object value, long id) throws Exception{
				
		if (!isCacheEnabled()) return;
		
		Object orig = null;

		try {
			orig = get(value);
			
			logger.debug("Copy object properties " + value.getClass() + " id: " + id + " from cache");
			// Destination comes first: properties are copied from the cached orig into value.
			BeanUtils.copyProperties(value,orig);

			
			//copy descriptions
			if(orig instanceof PersistentObjectDesc && ((PersistentObjectDesc)orig).getAllDescriptions() != null && !((PersistentObjectDesc)orig).getAllDescriptions().isEmpty()){
				// Copying into a new list keeps value from sharing the cached object's description
				// list.
				ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>(((PersistentObjectDesc)orig).getAllDescriptions());
				((PersistentObjectDesc)value).setAllDescriptions(descriptions);
			}
			
		} catch (Exception e) {
			// On any failure the entry is evicted and the class is removed from the cacheable set
			// before rethrowing, so later isCacheable calls for this class return false.
			removeFromCache(value);
			removeCacheableObjects(Arrays.asList(value.getClass()));
			String err = "Unable to retrieve " + value.getClass() + ":" + id + " from cache. ";
			ExceptionHandlerServer.addToLog(err);
			throw e;
		} 


	}

	public void addToCache(Object aValue) {
		if (!isCacheEnabled()) {
			return;
		}
		logger.debug("Add object " + aValue.getClass() + " id: " + aValue.toString() + " to cache");
		// Objects with equal toString() values overwrite each other. The cacheable set is not
		// consulted here, so callers are expected to check isCacheable first.
		this.cache.put(aValue.toString(), aValue);
	}

	public void addToCache(Object key, Object aValue) {
		if (!isCacheEnabled()) {
			return;
		}
		logger.debug("Add object/key " + aValue.getClass() + " key: " + key.toString() + " to cache");
		this.cache.put(key.toString(), aValue);
	}

}
