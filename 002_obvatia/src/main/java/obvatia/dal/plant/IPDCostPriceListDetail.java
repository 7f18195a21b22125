/*
 * Persistence-delegate contract for CostPriceListDetail children, adding filtered loading, a
 * lookup by price list, unit, customer, article and date, and an existence check by ID.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.CostPriceListDetail;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

/**
 * PD for CostPriceListDetail
 *
 */
public interface IPDCostPriceListDetail extends IPDPOChild<CostPriceListDetail> {

    /**
     * Loads children like the inherited child loading, with a SelectionCriteria filter applied as
     * well.
     */
    public ArrayList loadAll(long poChild_ID, SelectionCriteria sc) throws ServerArchipelException;

    public CostPriceListDetail getCostPriceListDetail(long priceListID, long utID, long customerID, long articleID, Date date)
            throws ServerArchipelException;

    /**
     * returns if a costPriceListDetail exists with given id
     *
     * @param id
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean existsCostPriceListDetail(long id) throws ServerArchipelException;

    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

}
