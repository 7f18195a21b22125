package obvatia.dal.ors;

import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOLabelsExecutor;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * PDProductORPack data access interface
 */
public interface IPDProductORPack extends IPersistenceDelegate<ProductORPack>
{
  
   /**
    * Getting collection of orPacks for appropriate expiration date code.
    * 
    * @param expirationCodeID Expiration date code for which packs are retrieced
    * @param sc SelectionCriteria
    * @return collection
    * @throws ServerArchipelException server exception
    */
   public ArrayList getAllProductsByExpirationCode(long expirationCodeID, SelectionCriteria sc) throws ServerArchipelException;   

   /**
    * Returning UniqueORPack object with given uniqueORPackId.
    * 
    * @param uniqueORPackId
    * @return UniqueORPack with its contents
    * @throws ServerArchipelException server exception
    */
   public UniqueORPack getUniqueORPackWithContents(long uniqueORPackId, boolean includeReserved) throws ServerArchipelException;
   
   /**
    * Returning UniqueORPack object with given uniqueORPackId, but without contents.
    * Use this method when contents data is not needed, because this method is faster.
    * 
    * @param uniqueORPackId
    * @return UniqueORPack who has given uniqueORPackId
    * @throws ServerArchipelException server exception
    */
   public UniqueORPack getUniqueORPack(long uniqueORPackId) throws ServerArchipelException;
   
   /** 
    * Retrieving OR history data.
    * 
    * @param sc SelectionCriteria
    * @param processID PROCESS_ID
    * @param loadContents if <code>true</code> contents will be loaded; otherwise <code>false</code>.
    * @return collection
    * @throws ServerArchipelException server exception
    */
   public ArrayList getORHistory(SelectionCriteria sc, long processID, boolean loadContents) throws ServerArchipelException ;

   /**
    * Retrieving ProductORPack for appropriate ID.
    * 
    * @param productORPackID ProductORPack ID 
    * @return ProductORPack
    * @throws ServerArchipelException server exception
    */
   public ProductORPack getProductOrPack(long productORPackID) throws ServerArchipelException;  
   

   /**
    * Get LabelQuantity for ORPack.
    * 
    * @param productORPackID PRODUCTORPACK_ID 
    * @return label quantity
    * @throws ServerArchipelException server exception
    */
   public int getLabelsPerORPack(long productORPackID) throws ServerArchipelException;

  /**
     * Checking if ORPack has contents.
     * ORPack has to: <br>
     *    1. be closed (CLOSEDFROMCLEANROOM=Y) <br>
     *    2. has contents <br>
     * 
     * @param productORPackID PRODUCTORPACK_ID
     * @return <code>UniqueORPack</code> or <code>null</code>
     * @throws ServerArchipelException server exception
     */
   public UniqueORPack isORPackContents(long productORPackID) throws ServerArchipelException;
  /**
     * Checking if ORPack has contents.
     * ORPack has to: <br>
     *    1. be closed (CLOSEDFROMCLEANROOM=Y) if checkOpened=true 
     *    2. has contents <br>
     * 
     * @param productORPackID PRODUCTORPACK_ID
     * @param checkOpened
     * @return <code>UniqueORPack</code> or <code>null</code>
     * @throws ServerArchipelException server exception
     */
   public UniqueORPack isORPackContents(long productORPackID, boolean checkOpened ) throws ServerArchipelException; 
   
   /**
    * Checking if ORPack has contents.
    * ORPack has to: <br>
    *    1. be closed (CLOSEDFROMCLEANROOM=Y) if checkOpened=true <br>
    *    2. not be closed (CLOSEDFROMCLEANROOM = N) if checkClosed = true <br>
    *    3. has contents <br>
    * 
    * @param productORPackID PRODUCTORPACK_ID
    * @param checkOpened
    * @return <code>UniqueORPack</code> or <code>null</code>
    * @throws ServerArchipelException server exception
    */
   public UniqueORPack isORPackContents(long productORPackID, boolean checkOpened, boolean checkClosed ) throws ServerArchipelException; 
   
   
	/**
	 * Checking if ORPack has contents.
	 * ORPack has to: <br>
	 *    1. be closed (CLOSEDFROMCLEANROOM=Y) if checkOpened=true <br>
	 *    2. not be closed (CLOSEDFROMCLEANROOM = N) if checkClosed = true <br>
	 *    3. has contents <br>
	 * 
	 * @param productORPackID PRODUCTORPACK_ID
	 * @param checkOpened
	 * @return <code>UniqueORPack</code> or <code>null</code>
	 * @throws ServerArchipelException server exception
	 */
	public UniqueORPack isORPackContents( long productORPackID, boolean checkOpened, boolean checkClosed,boolean checkCoolingDown,boolean sealed ) throws ServerArchipelException;

   /**
    * Check if content of specified ORPack is cooled down.
    * Checks difference if between ORPack and Process timestamp and current date and time.
    *  
    * @param productORPackID Product ORPack
    * @return ORPack is cooling down or not
    * @throws ServerArchipelException server exception
    */
   public boolean isORPackCooledDown(long productORPackID) throws ServerArchipelException;
      
   /**
    * Retrieving ORLabels info.
    * 
    * @param sc
    * @param timeUnitCode
    * @param operator
    * @param planID
    * @param plannedOrderID
    * @param customerID
    * @param customNo
    * @param orPackID
    * @param fromDate
    * @param toDate
    */
   public ArrayList getORLabelsInfo(SelectionCriteria sc, int timeUnitCode, int operator, long planID, long plannedOrderID, long customerID, long customNo, int orPackID,	Date fromDate, Date toDate)  throws ServerArchipelException;
  
   
   /**
    * Retrieving OROrderPlan info.
    * 
    * @param planID
    * @param plannedOrderID
    * @param customerID
    * @param orPackID
    * @param customNumString
    * @param sc
    */
   public ArrayList getOROrders(long planID,	long plannedOrderID, long customerID, long orPackID, long customNumString, SelectionCriteria sc ) throws ServerArchipelException;
   
   
   /**
    * Save or update OROrderPlan info.
    * 
    * @param data
    * @param update true if update, false if insert
    */
   public void saveOrUpdateORLabelsPerWorkstation(DTOORPackStatusControlLabels data, boolean update)  throws ServerArchipelException;  
   
   
   /**
    * Retrieving OROrderPlan info for Process info.
    * 
    * @param processID
    * @param plannedOrderID
    * @param tuCode
    * @param fromDate
    */
   public ArrayList getORProcessOrders(long processID,	long plannedOrderID, int tuCode, Long fromDate) throws ServerArchipelException;
   
   /** 
    * Used for productORPack combo box. 
    * 
    */
   public ArrayList getAllORProductsMinimalInfo() throws ServerArchipelException;
   
   /**
    * Label count is returned as a double, although getLabelsPerORPack returns an int.
    */
   public double getAvailableLabelsForProductID(long orderID, long productORPackID, long customerCode)  throws ServerArchipelException;
   
   /* Retrieving data for assembling packs. */
   public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException;
   
   /**
    * Same filter parameters as getORLabelsInfo, returning customer rows instead of label rows.
    */
   public ArrayList getORCustomerInfo(SelectionCriteria sc, int timeUnitCode, int operator, long planID, long plannedOrderID, long customerID, long customNo, int orPackID,	Date fromDate, Date toDate)  throws ServerArchipelException;
   public ArrayList getORCustomerDetailsInfo(long customerID)  throws ServerArchipelException;
   
   /**
    * Earliest date that has assemble-pack data for the criteria.
    */
   public Date getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException;
   
   public TreatmentType getTreatmentTypeFromProductORPack(long productORPackID)  throws ServerArchipelException;

   public long getAssemblyLabelLayoutIDFromProductORPack(long productORPackID)  throws ServerArchipelException;
   
   public boolean existsORPackForUniqueItem(long uniqueItemID) throws ServerArchipelException;
   
   public int getDaySterileForProduct(long productID)  throws ServerArchipelException;

   /**
    * Fills the passed Product and ProductORPack in place instead of returning new objects.
    */
   void loadProductAndProductORPackForPrintLabels(long orderId, Product product, ProductORPack productORPack) throws SQLException;

   /**
    * Like the method above, this reports SQLException rather than ServerArchipelException.
    */
   List<DTOLabelsExecutor> getDTOLabelsExecutorsForPrintLabels(long processId) throws SQLException;
   
   int getSterile(long productID) throws ServerArchipelException;
   
}
