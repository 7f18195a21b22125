/*
 * Persistence contract for email documents that extends the raw IPersistenceDelegate, so the
 * inherited members carry no EmailDocument type. The declared methods work on SelectionCriteria,
 * PersistentObject and a plant ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of the email document records.
 */
public interface IPDEmailDocument extends IPersistenceDelegate {

	/**
	 * Filtered by a SelectionCriteria, it returns a raw list.
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the base PersistentObject type and returns nothing.
	 */
	public void loadDetails(PersistentObject po) throws ServerArchipelException;

	/**
	 * Maps a property name to a column name and, unlike the other methods, declares no checked
	 * exception.
	 */
	public String getDBColumnByProperty(String property);

	/**
	 * The only typed result here: a List of EmailDocument for one plant ID.
	 */
	public List<EmailDocument> getProcessDataCollection(long plantID) throws ServerArchipelException;

}
