/*
 * Persistence delegate contract for Color with two list queries. One is keyed by plant and a flag
 * restricting results to allowed business units; the other is driven by selection criteria.
 */
package obvatia.dal.product;

import obvatia.bl.product.Color;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDColor  extends IPersistenceDelegate<Color>{
	ArrayList<Color> getAllColorsForWeb(long plantId,boolean canOnlyUseAllowedBusinessUnits)throws ServerArchipelException;
	ArrayList<Color> getCollectionForCombo(SelectionCriteria sC) throws ServerArchipelException;
}
