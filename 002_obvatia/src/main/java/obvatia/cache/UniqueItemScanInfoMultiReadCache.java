/*
 * Keeps UniqueItemScanInfoMultiRead entries in a concurrent map whose value is the time each entry
 * was added. Two entries count as the same when their getId() values compare equal with ==. get,
 * removeFromCache and isCached therefore scan every key instead of hashing, so matching depends
 * only on the ID and not on the key's equals or hashCode. addToCache removes any entry with the
 * same ID before storing the new one, so a re-added item replaces the older one and its timestamp
 * restarts. clearOldItems drops entries older than an hour, and nothing in this class calls it.
 */
package obvatia.cache;

import obvatia.bl.scan.UniqueItemScanInfoMultiRead;

import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class UniqueItemScanInfoMultiReadCache implements ICache<UniqueItemScanInfoMultiRead>
{

	protected Logger logger = Logger.getLogger(getClass());
	/**
	 * The value is only the insertion time, and only clearOldItems reads it.
	 */
	private ConcurrentHashMap<UniqueItemScanInfoMultiRead, Date> allCaches =  new ConcurrentHashMap<UniqueItemScanInfoMultiRead, Date>();
	
	public void clear() 
	{
		allCaches.clear();
		if(logger.isDebugEnabled())
			logger.debug("CLEAR CACHE");
	}

	public void addToCache(UniqueItemScanInfoMultiRead aValue) 
	{

		if (aValue == null){
			return;
		}
		
		if(logger.isDebugEnabled())
			logger.debug("Add object id: " +  aValue.getId() + " to cache");
		
		// Removing by ID first keeps an object with the same ID but a different equals from
		// sitting beside the old entry, where get could return either one.
		removeFromCache(aValue);
		
		allCaches.put(aValue, new Date(System.currentTimeMillis()));

	}

	public UniqueItemScanInfoMultiRead get(UniqueItemScanInfoMultiRead aValue) 
	{
		if (aValue == null){
			return null;
		}
		
		UniqueItemScanInfoMultiRead po = null;
		UniqueItemScanInfoMultiRead ui = null;
		
		Enumeration<UniqueItemScanInfoMultiRead> it = allCaches.keys();
		while(it.hasMoreElements())
		{
			ui = it.nextElement();
			if(ui.getId() == aValue.getId())
			{
				po = ui;
				break;
			}
		}
		
		if(logger.isDebugEnabled())
			logger.debug("Get object id: " +  aValue.getId() + " from cache");	
		
		// Returns the stored instance rather than the argument, or null when no key has a matching
		// ID.
		return po;
	}

	public void removeFromCache(UniqueItemScanInfoMultiRead aValue) 
	{
		if (aValue == null){
			return;
		}
		
		UniqueItemScanInfoMultiRead ui = null;
		
		Enumeration<UniqueItemScanInfoMultiRead> it = allCaches.keys();
		while(it.hasMoreElements())
		{
			ui = it.nextElement();
			if(ui.getId() == aValue.getId())
			{
				allCaches.remove(ui);
				if(logger.isDebugEnabled())
					logger.debug("Remove object id: " +  aValue.getId() + " from cache");	
				
				return;
			}
		}
		
		if(logger.isDebugEnabled())
			logger.debug("Remove object id: " +  aValue.getId() + " from cache failed because it was not found!");	

	}

	public boolean isCached(UniqueItemScanInfoMultiRead aValue) 
	{
		if (aValue == null){
			return false;
		}
		
		UniqueItemScanInfoMultiRead ui = null;
		
		Enumeration<UniqueItemScanInfoMultiRead> it = allCaches.keys();
		while(it.hasMoreElements())
		{
			ui = it.nextElement();
			if(ui.getId() == aValue.getId())					
			{
				return true;
			}
		}
		return false;
	}
	
public void clearOldItems()
{
	UniqueItemScanInfoMultiRead ui = null;
	
	Date date = null;
	// A ConcurrentHashMap enumeration is weakly consistent, so removing entries while it runs does
	// not throw.
	Enumeration<UniqueItemScanInfoMultiRead> it = allCaches.keys();
	while(it.hasMoreElements())
	{
		ui = it.nextElement();
		// The date can be null when another thread removed the key after the enumeration yielded
		// it, and the null check skips that key.
		date = allCaches.get(ui);
		// drop entries older than one hour
		if(date != null && System.currentTimeMillis() - date.getTime() > 3600000 )
		{
			allCaches.remove(ui);
			
		}
	}
}

public void addToCache(Object key, UniqueItemScanInfoMultiRead aValue)
{
	
	
}
	
}
