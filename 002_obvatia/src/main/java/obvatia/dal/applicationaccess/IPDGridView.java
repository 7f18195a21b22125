/*
 * Persistence contract for GridView whose queries are keyed by grid ID, some also narrowed by an
 * owner ID or a description.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridView;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the grid view records.
 */
public interface IPDGridView extends IPersistenceDelegate<GridView> {

	/**
	 * Takes a grid ID plus an owner ID and returns a list.
	 */
	public ArrayList<GridView> getGridViewsForGrid(long gridID, long ownerID) throws ServerArchipelException;

	/**
	 * Takes only a grid ID and returns a single GridView.
	 */
	public GridView getLastGridView(long gridID) throws ServerArchipelException;

	/**
	 * Takes only a grid ID and returns a list with no owner filter.
	 */
	public ArrayList<GridView> getAllGridViewsForGrid(long gridID) throws ServerArchipelException;

	/**
	 * Takes the same grid ID and owner ID parameters as getGridViewsForGrid.
	 */
	public ArrayList<GridView> getPersonalNonSharedGridViews(long gridID, long ownerID) throws ServerArchipelException;

	/**
	 * Looks up by description and grid ID and returns one GridView.
	 */
	public GridView findGridViewByName(String description, long gridID) throws ServerArchipelException;

}
