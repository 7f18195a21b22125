/*
 * Adds IPOPrice resolution for DefaultWearerPrice to IPDPOChild, for a record id alone or with a
 * date.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Business model: DefaultWearerPrice
 */
public interface IPDDefaultWearerPrice extends IPDPOChild<DefaultWearerPrice> {
    public IPOPrice getActualPrice(long defaultWearerPriceID) throws ServerArchipelException;
    
    /**
     * Takes java.sql.Date, so a caller holding a java.util.Date must convert it first.
     */
    public IPOPrice getActualPrice(long defaultWearerPriceID, Date date) throws ServerArchipelException;
}
