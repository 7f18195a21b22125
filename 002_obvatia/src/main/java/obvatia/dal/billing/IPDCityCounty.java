/*
 * Declares a child persistence contract for CityCounty, with cities and counties each loaded as a
 * raw list for one ctID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CityCounty;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCityCounty extends IPDPOChild<CityCounty> {

    ArrayList loadAllCities(long ctID) throws ServerArchipelException;

    ArrayList loadAllCounties(long ctID) throws ServerArchipelException;

}
