/*
 * Extends the generic persistence contract for FormLayout with one lookup driven by
 * SelectionCriteria.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.FormLayout;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.HashMap;

/**
 * Persistence of form layouts.
 */
public interface IPDFormLayout extends IPersistenceDelegate<FormLayout> {

	/**
	 * Returns a raw HashMap, so keys and values are untyped.
	 */
	HashMap getMapByFormLayoutType(SelectionCriteria sc) throws ServerArchipelException;
}
