/*
 * Child delegate of view misc filters that adds a read by grid and a delete by grid view.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ViewMiscFilter;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the view misc filter records.
 */
public interface IPDViewMiscFilter extends IPDPOChild<ViewMiscFilter> {

	/**
	 * Reads by grid id, while the delete below takes a grid view id.
	 */
	public ArrayList<ViewMiscFilter> getViewMiscFiltersForGrid(long gridID) throws ServerArchipelException;

	public void deleteViewMiscFiltersForGridView(long gridViewID) throws ServerArchipelException;

}
