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
     * @param customerID
     * @param distributionID
     * @param deliveryDate
     * @return ArrayList
     */
    public ArrayList<WebOrderLine> getWebOrdersLinesForDistributionPoint(long customerID,
                                                                         long distributionID,
                                                                         long workOrderID,
                                                                         java.sql.Date deliveryDate,
                                                                         long languageID,
                                                                         long webuserID, boolean isCustomerDeliveryDate )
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
    * @param distributionPointId.
    * @param finishingMethod.
    * @param webUserId.
    * @return WebOrderLine
    * @throws ServerArchipelException
    */
    public WebOrderLine getWebOrderLineForWeb(long webOrderId, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethod, long webUserId) throws ServerArchipelException;
}
