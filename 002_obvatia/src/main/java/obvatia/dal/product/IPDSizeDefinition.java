package obvatia.dal.product;

import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseSizeDefinitionDTO;
import obvatia.dto.ra.SizeDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Persistence contract for SizeDefinition objects; every lookup reports database failures as
 * ServerArchipelException instead of SQL exceptions.
 */
public interface IPDSizeDefinition extends IPersistenceDelegate<SizeDefinition> {
    /**
     * Description of one size definition in the given language, so the same id can yield different
     * text per language.
     */
    public String getDescription(long id, long language) throws ServerArchipelException;

    /**
     * Raw list of size definitions for one product type; the flag selects whether the ordering
     * follows the description.
     */
    public ArrayList getAllSizeDefinitions(long typeProduct, boolean isorderDescription) throws ServerArchipelException;

    /**
     * Two-argument form resolves the unfinished size id for a company product and product size; a
     * one-argument form for a stock room follows below.
     */
    public long getUnfinishedSizeID(long companyProductId, long productSizeId) throws ServerArchipelException;
    
    /**
     * The only lookup here that declares no checked exception, so callers need no
     * ServerArchipelException handling around it.
     */
    public long getSpecialSizeID();

    /**
     * Resolves the id of the star size definition.
     */
    public long getSizeStarID() throws ServerArchipelException;
    
    /**
     * Resolves a size definition id from its code; the return is a plain long, not an object.
     */
    public long getSizeDefinitionByCode(String code) throws ServerArchipelException;

    /**
     * Raw list of the sizes for a stock room within a plant.
     */
    public ArrayList getAllStockRoomSize(long srId, long plantId) throws ServerArchipelException;

    /**
     * Overload of the unfinished size lookup keyed on a stock room id alone.
     */
    public long getUnfinishedSizeID(long srId) throws ServerArchipelException;


    /**
     * Loads only stocktacked articles from the list of sizedefinitions of a specific productsize.
     * @param prodsize The productsizeid we wish to get the sizedefinitions for
     * @throws ServerArchipelException
     */
    public void loadProductSizeDefined(SizeDefinition def,long id,long prodsize) throws ServerArchipelException;

    /**
     * Raw list of sizes usable for conversion of an article within a plant; the article is
     * identified by a String, not a long id.
     */
    public ArrayList getAllSizesForConversion(long prodSizeID, String articleID, long plant) throws ServerArchipelException;

    /**
     * Get all sizeDefinition-productconversion combinations.
     */
    public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long prodSizeID,
    		                                                                String articleID,
    		                                                                long plant,
    		                                                                java.sql.Date date) throws ServerArchipelException;
    
    /**
     * Both arguments are lists of ids, so one call covers several ids and works groups.
     */
    public List<SizeDTO> getAllSizesForRA(List<Long> ids, List<Long> worksgroup) throws ServerArchipelException;
    
    /**
     * Returns the size definition of the supplier product that matches the given size definition
     * id.
     */
    public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long suppProdId, 
            long sizeDefnId) throws ServerArchipelException;

	/**
	 * The three getAllSizesForProdSize variants below share a product size id and differ only in
	 * the supplier-side key: supplier product size, supplier product or supplier model.
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long prodSizeId, long suppProdSizeId) throws ServerArchipelException;
	
	/**
	 * Same lookup as above, keyed on the supplier product.
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long prodSizeId, long suppProdId) throws ServerArchipelException;

	/**
	 * Same lookup as above, keyed on the supplier model.
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long prodSizeId, long suppProdModelId) throws ServerArchipelException;
	
	/**
	 * Returns code objects for the process buffer of one customer location.
	 */
	public List<DTOCode> findAllSizeDefinitionsForProcessBuffer(long customerId,long locationId) throws ServerArchipelException;
	
	/**
	 * Batch lookup of item dispense size definitions for several ids within one company.
	 */
	public List<ItemDispenseSizeDefinitionDTO> getAllSizeDefinition(List<Long> ids,long companyId) throws ServerArchipelException;
	
	/**
	 * Returns the billing group attached to one size.
	 */
	public SizeBillingGroup loadSizeBillingGroupForSpecificSize(long sizeId) throws ServerArchipelException;

    /**
     * This method gets all the different descriptions for all the sizedefinitions that were defined so far in the db
     * @param _idLng referencing the language
     * @return Collection of all those descriptions
     */
    public Collection getAllDescriptions(long _idLng) throws ServerArchipelException;

    /**
     * This method get the code of a sizedefinition
     * @param id The id of the sizedefinition we're looking for
     * @return The code
     */
    public String getSizeDefinitionCode(long id) throws ServerArchipelException;
    
    /**
     * Loads the full productsize, included all sizedefinitions which are 
     * linked to that productsize
     * @param customerId
     * @param productId
     */
    public void loadProductAllSizeDefined(ArrayList sizes,long customerId,long productId) throws ServerArchipelException;

    /**
     * This method only sets the code and description of a SizeDefinition
     * <IMPORTANT> This method should only be called when you're only interested in
     * these fields because the other fields are NOT set and the are used in other BusinessLogic
     * classes</IMPORTANT>
     * @param sizeDefinition The sizeDefinition of which we want to load the description
     * @throws ServerArchipelException in case of SQLexceptions
     */
    public void loadSizeDefinitionCodeAndDescription(SizeDefinition sizeDefinition) throws ServerArchipelException;
}
