package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Generic operations every manager offers on any business object class: load, create, update,
 * delete and select through the persistence delegate of that class.
 */
public interface IGenericManager {

	/**
	 * Deletes by ID. Child objects are deleted through genericChildDelete with the object itself.
	 */
	public <T extends PersistentObject> void genericDelete(long id, Class<T> poClass) throws ServerArchipelException;

	public <T extends PersistentObject & IPOChild> void genericChildDelete(T obj, Class<? extends T> poClass) throws ServerArchipelException;

	/**
	 * Stores the object and returns its new update info (user and timestamp).
	 */
	public <T extends PersistentObject> POUpdateInfo genericUpdateAndReturnUpdateInfo(T obj) throws ServerArchipelException;

	/**
	 * Same as genericUpdateAndReturnUpdateInfo, but without returning the new user and timestamp.
	 */
	public <T extends PersistentObject> void genericUpdate(T obj) throws ServerArchipelException;

	/**
	 * Stores the object, or creates it when it does not exist yet; returns its ID.
	 */
	public <T extends PersistentObject> long genericCreateOrUpdate(T obj) throws ServerArchipelException;

	public <T extends PersistentObject> long genericCreate(T obj) throws ServerArchipelException;

	public <T extends PersistentObject> T genericLoad(long id, Class<T> poClass) throws ServerArchipelException;

	/**
	 * logNoDataFound controls whether a missing row is logged.
	 */
	public <T extends PersistentObject> T genericLoad(long id, Class<T> poClass, boolean logNoDataFound) throws ServerArchipelException;

	public <T extends PersistentObject & IPOChild> T genericChildLoad(T obj, Class<T> poClass) throws ServerArchipelException;

	public <T extends PersistentObject> ArrayList<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException;

	/**
	 * U is not tied to T, so the caller picks the element type without a type check.
	 */
	public <T extends PersistentObject, U> ArrayList<U> genericDynamicGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException;

	public <T extends PersistentObject & IPOChild> ArrayList<T> genericLoadAll(long parentID, Class<T> poClass) throws ServerArchipelException;

	/**
	 * Writes one column of the row whose primaryKeyColumnName equals id.
	 */
	public <T extends PersistentObject> void genericUpdateColumn(Class<T> c, String tableName, String columnName, String primaryKeyColumnName, long id, Object value) throws ServerArchipelException;

	/**
	 * Update info of the row with the given ID. The next overload also names the key column.
	 */
	public POUpdateInfo getPOUpdateInfo(String tableName, long id) throws ServerArchipelException;

	public POUpdateInfo getPOUpdateInfo(String tableName, String primaryKey, long id) throws ServerArchipelException;
}
