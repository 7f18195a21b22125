package obvatia.dal.product;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.WebOrder;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence contract for WebOrder objects; some creation paths also declare
 * ABSWebServiceException and SQLException.
 */
public interface IPDWebOrder extends IPersistenceDelegate<WebOrder> {

    /**
     * Dynamic get which intelligently retrieves a collection.
     * @return ArrayList object that contains found items.
     */
    public java.util.ArrayList getAllWebOrders(long customer, long prodType, int number, long page) throws ServerArchipelException;

    /**
     * Dynamic get which intelligently retrieves a collection.
     * @return ArrayList object that contains found items.
     */
    public ArrayList<WebOrder> getAllWebOrdersMinInfoForCustomerAndDate(long customer, java.sql.Date deliveryDate) throws ServerArchipelException;
    
    /**
     * Dynamic get which intelligently retrieves a collection.
     * @return ArrayList object that contains found items.
     */
    public ArrayList<Department> getAllWebOrderDepartmentsMinInfoForWeb(long customer, long prodType, java.sql.Date deliveryDate) throws ServerArchipelException;

    /**
     * Revoke Confirmation per WebOrder line of WebOrders.
     * @return Collection of WebOrders that have to be revoked.
     */
    public ArrayList<WebOrder> revokeConfirmationPerWebOrders(ArrayList<WebOrder> revokeColl,
                                                              long confLogID) throws ServerArchipelException;

    /**
    * Dynamic get which intelligently retrieves a collection.
    * @return ArrayList object that contains found items.
    */
    public ArrayList<WebOrder> getAllWebOrdersForOrderByDatePage(long customerParameterName,
                                                                 long productListParameterName,
                                                                 long parameterDeliveryDate)
            throws ServerArchipelException;

    /**
    * Next ID for Web Order.
    * @return next temporary ID.
    */
    public long getNextIDForWebOrder(long webOrderId) throws ServerArchipelException;

    /**
    * Gets web order ID for delivery date.
    * @param customerId.
    */
    public long getWebOrderIDForDeliveryDate(long parameterCustomerID, long parameterProductList, java.sql.Date parameterDeliveryDate) throws ServerArchipelException;

    /**
    * Creates WebOrdersLines for distribution point with productList.
    * @param customerID.
    * @param distributionPointID
    * @param productListID
    * @param deliveryDate
    * @param loggedUserID
    * @param orderedProductListLines
    * @return web order id
    */
    public long createWebOrdersLinesForDistributionPoint(long parameterCustomerID,
                                                         long parameterDistributionPointID,
                                                         long parameterProductListID,
                                                         String parameterUserID,
                                                         java.sql.Date parameterDeliveryDate,
                                                         long loggedUserID,
                                                         boolean orderedProductListLines) throws ServerArchipelException;

    /**
    * Update information of web order.
    * @param id.
    * @param deliveryDate.
    * @param comments.
    */
    public void updateInfoForWebOrder(long id,
                                      long companyID,
                                      java.sql.Date deliveryDate,
                                      String comments) throws ServerArchipelException;

    /**
    * Method to create WebOrder object with all WebOrderLines linked to this WebOrder
    * @param webOrder.
    * @return WebOrder object
    */
    public WebOrder createWebOrder(WebOrder webOrder) throws ServerArchipelException;

    /**
    * Creates or updates webOrder for laundryOrder.
    * @param productListPerDistrPointID.
    * @param deliveryDate.
    * @param loggedUserID
    * @return WebOrder
    */
    public WebOrder createOrUpdateWebOrderForLaundryOrder(ProductListPerDistributionPoint plPerDisPt,
                                                          long customerID,
                                                          java.sql.Date expectedDeliveryDate,
                                                          int userID)
            throws ServerArchipelException, ABSWebServiceException, SQLException;

    /**
    * Method to get WebOrder for PLPDPLines based on customerId and deliveryDate.
    * @param customerId
    * @param deliveryDate
    */
    public WebOrder getWebOrderForDeliveryDate(long customerId,
                                               java.sql.Date deliveryDate) throws ServerArchipelException, ABSWebServiceException;

    /**
    * Get the webOrder customers for logOff.
    * @param companyId.
    * @return ArrayList
    * @throws ServerArchipelException
    */
    public ArrayList<String> getCountedWebOrderCustomersForLogOff(long companyId) throws ServerArchipelException;

    /**
     * Overload of createWebOrder whose flag marks the request as an order; the one-argument form
     * above takes no such flag.
     */
    public WebOrder createWebOrder(WebOrder webOrder, boolean isOrder) throws ServerArchipelException;
    
    /**
    * Get the webOrder for web.
    * @param customerId.
    * @param webOrderId.
    * @param locationId.
    * @return WebOrder
    * @throws ServerArchipelException
    */
    public WebOrder getWebOrderForWeb(long webOrderId, long customerId, long locationId) throws ServerArchipelException;  
}
