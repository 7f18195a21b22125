/*
 * Caches persistent objects in one map per runtime class, each keyed by the object's ID, so
 * objects of different classes can share an ID without colliding. addToCache, get, removeFromCache
 * and isCached cast their argument to PersistentObject and return early when it is null or the
 * inherited isCacheable rejects it. Otherwise they reach the per-class map through getMapForClass,
 * which creates that map on first use. clear empties every inner map and the outer map, then calls
 * the inherited clearCacheableObjects.
 */
package obvatia.cache;

import obvatia.bl.PersistentObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PersistentObjectsCache extends ObjectsCache
{


	/**
	 * Keyed by getClass(), so a subclass instance goes into a different map than its superclass,
	 * and a lookup made with an instance of another class misses.
	 */
	private HashMap<Class, HashMap<Long, PersistentObject>> allCaches = 
		new HashMap<Class, HashMap<Long, PersistentObject>>();
	
	/**
	 * @see obvatia.cache.ObjectsCache#clear()
	 */
	@Override
	public void clear() 
	{
		Set<Class> keys = allCaches.keySet();
		if (keys != null)
		{
			Class key = null;
			HashMap map = null;
			Iterator<Class> it = keys.iterator();
			while (it.hasNext())
			{
				key = it.next();
				map = allCaches.get(key);
				if (map != null){
					map.clear();
				}
			}
		}
		allCaches.clear();
		super.clearCacheableObjects();
	}

	/**
	 * Creates and registers an empty map when none exists, so get and isCached also leave an empty
	 * entry behind for each class they are asked about.
	 */
	private HashMap<Long, PersistentObject> getMapForClass(Class key)
	{
		HashMap<Long, PersistentObject> map = allCaches.get(key);
		if (map == null){
			map = new HashMap<Long, PersistentObject>();
			allCaches.put(key, map);
		}
		return map;
	}

	/**
	 * @see obvatia.cache.ObjectsCache#addToCache(java.lang.Object)
	 */
	@Override
	public void addToCache(Object aValue) 
	{
		// Any argument that is not a PersistentObject raises ClassCastException here, before the
		// null check.
		PersistentObject value = (PersistentObject) aValue;
		if (value == null || !isCacheable(value)){
			return;
		}
		
		logger.debug("Add object " +  value.getClass() + " id: " + value.getID() + " to cache");	
		HashMap<Long, PersistentObject> map = getMapForClass(value.getClass());
		map.put(value.getID(), value);
		// The flag is set on the object itself, and removeFromCache resets it to false.
		value.setCached(true);

	}

	/**
	 * @see obvatia.cache.ObjectsCache#get(java.lang.Object)
	 */
	@Override
	public Object get(Object aValue) 
	{
		PersistentObject value = (PersistentObject) aValue;
		if (value == null || !isCacheable(value)){
			return null;
		}
		HashMap<Long, PersistentObject> map = getMapForClass(value.getClass());
		// Returns the instance stored under that ID, which may be a different object than the
		// argument, or null when the ID is absent.
		Object po = map.get(value.getID());
		logger.debug("Get object " +  value.getClass() + " id: " + value.getID() + " from cache");	
		return po;
	}

	/**
	 * @see obvatia.cache.ObjectsCache#removeFromCache(java.lang.Object)
	 */
	@Override
	public void removeFromCache(Object aValue) 
	{
		PersistentObject value = (PersistentObject) aValue;
		if (value == null || !isCacheable(value)){
			return;
		}	
		HashMap<Long, PersistentObject> map = getMapForClass(value.getClass());
		map.remove(value.getID());		
		logger.debug("Remove object " +  value.getClass() + " id: " + value.getID() + " from cache");	
		value.setCached(false);
	}

	/**
	 * @see obvatia.cache.ObjectsCache#isCached(java.lang.Object)
	 */
	@Override
	public boolean isCached(Object aValue) 
	{
		// we do not cache java.lang.String class objects
		if (aValue instanceof String) {
			return false;
		}
		PersistentObject value = (PersistentObject) aValue;
		if (value == null || !isCacheable(value)){
			return false;
		}	
		HashMap<Long, PersistentObject> map = getMapForClass(value.getClass());
		return map.containsKey(value.getID());
	}
}
