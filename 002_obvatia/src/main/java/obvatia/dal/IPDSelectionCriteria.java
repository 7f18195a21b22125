package obvatia.dal;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence delegate of the saved selection criteria of the grids (table SELECTIONCRITERIA).
 */
public interface IPDSelectionCriteria extends IPersistenceDelegate<SelectionCriteria> {

    /**
     * @return ID of the criteria saved under the name for the grid
     */
    public long getID(String selectionGrid, String selectionName) throws ServerArchipelException;

    /**
     * @return IDs (Long) of the conditions of the criteria saved under the name for the grid
     */
    public ArrayList getConditions(String selectionGrid, String selectionName) throws ServerArchipelException;

    /**
     * @return names of the criteria of the grid that belong to the current user or are global
     */
    public ArrayList restoreSelections(String gridName) throws ServerArchipelException;

    /**
     * Removes the saved criteria of the system user profile.
     */
    public void removeRecordsForSystemUser(long sysUserProfileID) throws ServerArchipelException;

    /**
     * All selection criteria saved for the grid.
     */
    public ArrayList<SelectionCriteria> getSelectionCriteriasForGrid(String gridName) throws ServerArchipelException;

    /**
     * The conditions of the criteria with the ID scID as objects; getConditions gives only their
     * IDs.
     */
    public ArrayList<SelectionCondition> getSelectionConditionsForSelectionCriteriaByID(long scID)
            throws ServerArchipelException;

    /**
     * Marks the criteria as converted and commits.
     */
    public void convertSelectionCriteria(long sc_id) throws ServerArchipelException;
}
