/*
 * Persistence for legal entities, with an existence check and a grid listing typed as
 * ArrayList<LegalEntity> and filtered by SelectionCriteria.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LegalEntity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDLegalEntity extends IPersistenceDelegate<LegalEntity>
{	
	public boolean existsLegalEntity() throws ServerArchipelException;

	public ArrayList<LegalEntity> getCollectionForGrid(SelectionCriteria selCriteria) throws ServerArchipelException;
}
