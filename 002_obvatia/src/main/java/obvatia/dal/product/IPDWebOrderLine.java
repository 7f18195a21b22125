package obvatia.dal.product;

import obvatia.bl.product.WebOrderLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for WebOrderLine objects; updates act on whole lists of lines at once.
 */
public interface IPDWebOrderLine extends IPersistenceDelegate<WebOrderLine> {

    /**
     * Get WebOrdersLines for distributionPoint.
     * @param distrPtID
     * @param customerID
     * @param deliveryDate
     * @return ArrayList
     */
    public ArrayList<WebOrderLine> getWebOrdersLinesForDistributionPoint(long distrPtID,
                                                                         long customerID,
                                                                         long webOrderID,
                                                                         java.sql.Date deliveryDate,
                                                                         long loggedUserID,
                                                                         long parameterProductListID, boolean completeInfo )
            throws ServerArchipelException;

    /**
    * Update WebOrdersLines.
    * @param webOrdersLines.
    */
    public void updateWebOrderQuantity(ArrayList<WebOrderLine> webOrdersLines) throws ServerArchipelException;


    /**
    * CHeck if new deliveryDate was not used before for another webOrder.
    * @param webOrderID.
    * @param deliveryDate.
    * @return true if WebOrderDate is valid.
    */
    public boolean checkWebOrderForDeliveyDate(long parameterWebOrderID, java.sql.Date deliveryDate) throws ServerArchipelException;
    
    /**
    * Gets web order line for web.
    * @param webOrderId
    * @param productId.
    * @param locationId.
    * @param customerId.
    * @return WebOrderLine
    * @throws ServerArchipelException
    */
    public WebOrderLine getWebOrderLineForWeb(long webOrderId, long productId, long sizeId, long colorId, long customerId, long locationId) throws ServerArchipelException;
}
