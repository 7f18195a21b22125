package obvatia.dal.garment;

import obvatia.bl.garment.FlagOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Business model: FlagOptions.
 */
public interface IPDFlagOptions extends IPersistenceDelegate<FlagOptions> {
	/**
	 * Fills option rows for one flag from its short type code.
	 */
	public void fillTable(long flagID, short type) throws ServerArchipelException;

	/**
	 * Untyped list of screens for a flag type, chosen by the criteria.
	 */
	public ArrayList getScreens4FlagType(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Fetches the FlagOptionBase for a certain dialogname
	 * @param dialogName The name of the dialog, should be in the PRPA_DIALOG table
	 * @return An ArrayList of FlagOptionBase with FlagType removed (also with objects)
	 * @throws ServerArchipelException
	 */
	public ArrayList<FlagOptions> getFlagsForDialog(String dialogName) throws ServerArchipelException;
	
	/**
	 * Fetches all the flaggoptions for a list of dialognames.  This is done in a single query so can have
	 * performance benefits over calling getFlagsForDialog multiple times.
	 * @param dialogNames The list of dialog names to fetch
	 * @return A mapping of dialognames to an arraylist of FlagOptionBase.  The key is the dialogName.
	 * @throws ServerArchipelException
	 */
	public HashMap<String, ArrayList<FlagOptions>> getFlagsForMultipleDialogs(ArrayList<String> dialogNames) throws ServerArchipelException;

	/**
	 * returns the flagoptions available for the flag with given id
	 * @param flagID
	 * @throws ServerArchipelException
	 */
	public ArrayList<FlagOptions> getFlagOptionsForFlag(long flagID) throws ServerArchipelException;
	
}
