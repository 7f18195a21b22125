/*
 * Declares the data-access contract for LabelLayout, extending the generic persistence delegate
 * typed on that class, with lookups keyed by customer, plant and layout ids.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public interface IPDLabelLayout extends obvatia.dal.IPersistenceDelegate<LabelLayout>
{
	/**
	 * Takes the customer id as an int while the sibling lookups take a long, so a caller holding a
	 * long id must narrow it.
	 */
	public LabelLayout getDefaultLabelLayout( int customerId ) throws ServerArchipelException;
	public LabelLayout getLabelLayoutForReceiveOnStock( long customerId ) throws ServerArchipelException;	
	public LabelLayout getLabelLayoutForUsedForPool( long customerId ) throws ServerArchipelException;	
	public LabelLayout getDefaultConfiguredLabelLayout( long customerId, long plantId) throws ServerArchipelException;
	public int getLabelLayoutType( long labelLayoutId ) throws ServerArchipelException;
	public HashMap getCollectionPerTypes(ArrayList customerIds) throws ServerArchipelException;
	/**
	 * Unlike the rest of this interface it throws java.sql.SQLException, so callers must handle
	 * the JDBC exception directly.
	 */
	public long getLayoutForReprintLabels( long pLabelLayoutId ) throws SQLException;
	public LabelLayout getLabelLayoutForPoolItems( ) throws ServerArchipelException;
}
