/*
 * Declares the CityCountyTaxRate persistence contract, adding loadAll, which returns the rates for
 * one parent id as a typed list.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CityCountyTaxRate;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for CityCountyTaxRate
 */
public interface IPDCityCountyTaxRate extends IPersistenceDelegate<CityCountyTaxRate> {

    public ArrayList<CityCountyTaxRate> loadAll(long parentID) throws ServerArchipelException;

}
