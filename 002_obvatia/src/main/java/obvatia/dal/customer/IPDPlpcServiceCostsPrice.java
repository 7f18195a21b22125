/*
 * Extends IPersistenceDelegate for PlpcServiceCostsPrice with one lookup of a single price for a
 * plpcID, an end date as java.sql.Date and an int type.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Persistence of plpc service costs price rows.
 */
public interface IPDPlpcServiceCostsPrice extends IPersistenceDelegate<PlpcServiceCostsPrice> {

	public PlpcServiceCostsPrice getActualPrice(long plpcID, Date endDate, int type) throws ServerArchipelException;
}
