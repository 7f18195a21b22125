/*
 * Persistence delegate contract for Modification. It offers product-scoped modification lists,
 * existence and activity checks, a creation call and a lookup of a group by product and sequence.
 * Most list methods return a raw ArrayList, which leaves element types to the callers.
 */
package obvatia.dal.product;

import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ra.ModificationDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDModification extends IPersistenceDelegate<Modification>{
	/**
	 * Three overloads are declared: product id alone, product id with a reference code, or product
	 * id with a type, an active-only flag and a repair type id.
	 */
	ArrayList getModificationsOfProduct(long productId)throws ServerArchipelException;
	ArrayList getModificationsOfProduct(long  productId, String refCode) throws ServerArchipelException;
	ArrayList getModificationsOfProduct(long  productId, int type,boolean includeOnlyActive,long repairTypeId) throws ServerArchipelException;
	boolean canChangeStockWithStandardSizeFlag(long productId,boolean standardSizeFlag)throws ServerArchipelException;
	/**
	 * Here repairType is an int, while the other methods take a long repairTypeId.
	 */
	void createProdModification(long productId,long modificationId,int repairType)throws ServerArchipelException;
	boolean existsModificationCodeInModificationGroup(long modificationGroupId, long laundryProductId) throws ServerArchipelException;
	ArrayList getModificationsByRepairType(long repairTypeId)throws ServerArchipelException;
	ModificationGroup getGroupByProductAndSeq(long laundryProductId,short sequence) throws ServerArchipelException;
	/**
	 * Both code-based lookups take and return raw lists, so the compiler does not check the
	 * element types of codes.
	 */
	ArrayList getModificationFlag(ArrayList codes)throws ServerArchipelException;
	ArrayList getModificationRepair(ArrayList codes,boolean includeOnlyActive)throws ServerArchipelException;
	boolean isModificationActive(long modificationId) throws ServerArchipelException;
	List<ModificationDTO> getAllModificatiosForRA()throws ServerArchipelException;
}
