package obvatia.dal.product;

import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for Supplier objects; errors surface as ServerArchipelException.
 */
public interface IPDSupplier extends IPersistenceDelegate<Supplier> {

    /**
     * Dynamic get which intelligently retrieves a collection.
     * @param criteria object that contains information about attributes and selection values.
     * @return ArrayList object that contains found items.
     */
    public java.util.ArrayList<Supplier> getCollectionForCombo(SelectionCriteria criteria) throws
            ServerArchipelException;

    /**
     * Returns the StockRoomSupplier object of the supplier of an apparel center.
     */
    public StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException;

    /**
     * Fetches a supplier in the context of OrderWR and Production Input Screen.
     * @param supplierType internal or external supplier.
     * @param includeApparelCenter specifies if an apparel center is or is not included.
     * @param productCategoryId Garment, leather or shoe.
     * @param companyId account that limits the search.
     * @return Supplier found in the context, or null.
     */
    public Supplier getSupplierForWorkOrderLine(long supplierType, long productCategoryId, boolean includeApparelCenter, long machineType, long companyId) throws ServerArchipelException;
    
     /** 
     * Provide data on whether a Stock Room Supplier exists for a certain Stock Room and Supplier.
     */
    public boolean existsStockRoomSupplier(long stockRoomId, long supplierId) 
            throws ServerArchipelException;
    
    /** 
     * Get All Suppliers for a certain company.
     */
    public java.util.ArrayList<Supplier> getSupplierForCombo(long companyId, boolean list) 
            throws ServerArchipelException;
    
    /** 
     * Gets a supplier by visible number.
     */
    public Supplier getSupplierByNumber(int visibleNumber) throws ServerArchipelException;
                        
    /** 
     * Gets a collection of suppliers based on type.
     * @param type:
     *  - 1: retrieve all suppliers that have their linked stockroom linked to a 
     *      supply chain
     *  - 2: retrieve all suppliers 
     */
    public java.util.ArrayList<Supplier> getAllInternalSuppliersForSupplyChains(long plantId, long companyId, int type) 
            throws ServerArchipelException;
    
    /** 
     * Gets a collection of suppliers and customers for a stock room based on type.
     */
    public ArrayList getSupplierAndCustomerForStockRoom(long stockRoomId, int type) 
            throws ServerArchipelException;
    
    /** 
     * Get the supplying stockroom for a supplier
     */
    public long getSupplyingStockroomForSupplier(long supplierId) throws ServerArchipelException;
    
    /**
     * Looks up the internal supplier through the code of its stock room, where
     * getInternalSupplierForStockroom below looks it up by stock room id.
     */
    public Supplier getInternalSupplierForStockroomCode(String code) 
            throws ServerArchipelException;
    
    /** 
     * Get the supplier type
     */
    public long getSupplierType(long supplierId) throws ServerArchipelException;
    
    /**
     * get the external suppliers linked to supplier products that have a certain product and product model
     * @param companyId
     * @param productId
     * @param productModelId
     * @return
     * @throws ServerArchipelException 
     */
    public List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long companyId, long productId, long productModelId) throws ServerArchipelException;
    
    /**
     * Method get supplier from linked stock room id.
     * @param stockRoomId
     * @return
     * @throws ServerArchipelException 
     */
    public Supplier getInternalSupplierForStockroom(long stockRoomId) throws ServerArchipelException;
    
    /**
     * Gets a supplier with only its minimal info loaded.
     */
    public Supplier getSupplierMinimalInfo(long Id) throws ServerArchipelException;
    
    /**
     * Checks whether a supplier exists for delivery day (SupplierDelDays)
     * @param delDay
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public boolean existsSupplierForDelDay(SupplierDelDays delDay) throws ServerArchipelException;
}
