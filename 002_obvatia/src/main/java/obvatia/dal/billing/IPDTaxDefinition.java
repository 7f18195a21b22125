/*
 * Persistence contract for TaxDefinition, extending IPersistenceDelegate<TaxDefinition> with bulk
 * store and load of tax definitions and a States-based lookup of TaxGroup entries; every method
 * throws ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxDefinition;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDTaxDefinition extends IPersistenceDelegate<TaxDefinition> 
{
    public void storeAllTaxDefinitions(ArrayList pTaxDefinitionsList) throws ServerArchipelException;
    public ArrayList<TaxDefinition> loadAllTaxDefinitions (long filterId) throws ServerArchipelException;
    public ArrayList<TaxGroup> getTaxGroupsToSuppress(States state) throws ServerArchipelException;
}
