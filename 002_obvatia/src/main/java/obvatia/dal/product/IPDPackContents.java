/*
 * Child persistence delegate contract for PackContents. It groups sequence-number queries, content
 * and aggregate loaders, pack-nesting checks, bulk removal, packing-note content creation and a
 * weight calculation. Many queries take a Date atDate or a plant id to scope their results, and
 * several return a raw ArrayList whose elements need casting.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.PackContents;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDPackContents extends IPDPOChild<PackContents> {
	/**
	 * Two overloads of getMaxSequenceNumber exist: this one is keyed by explicit ids, and the one
	 * below takes the pack object itself.
	 */
	int getMaxSequenceNumber(long plId, long productId, long sizeId, long plantId) throws ServerArchipelException;
	int getMaxSequenceNumber(PersistentObject pack) throws ServerArchipelException;
	boolean isProductaPackContent(long productId) throws ServerArchipelException;
	ArrayList getAggregateContent(long packId) throws ServerArchipelException;
	/**
	 * Overloaded with an as-of date; the one-argument form above takes only the pack id.
	 */
	ArrayList getAggregateContent(long packId,Date atDate) throws ServerArchipelException;
	ArrayList getUniqueORPackContents(long packId)throws ServerArchipelException;
	 ArrayList getPackContentsForASCIIDeliveryNote(long pl,long plantId) throws ServerArchipelException;	
		ArrayList getPackContentsWithNoPLPC(long packId,long plantId) throws ServerArchipelException;
		/**
		 * loadAllActive and loadAllPackContents share the same parameters and typed return, and
		 * differ only by name.
		 */
		ArrayList<PackContents> loadAllActive(long packId, Date atDate, int productGroupId)throws ServerArchipelException;
		ArrayList getCollectionForAssembleOrPack(SelectionCriteria selectionCriteria)throws ServerArchipelException;
		ArrayList getCollectionForAssembleOrPack(SelectionCriteria selectionCriteria , boolean isPack)throws ServerArchipelException;
		ArrayList getCollectionForQuickLoad(String code)throws ServerArchipelException;
		boolean isParentPack(long childPack,long parentPackId)throws ServerArchipelException;
		ArrayList getPackContentsForScanUniqueItemInGivenPack(long parentPackId,long uniqueItemId)throws ServerArchipelException;
		boolean packHasOnlyUniquelyCodedItems(long parentPack)throws ServerArchipelException;
		void createPNLContentForORPack(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException;
		 ArrayList<PackContents> loadAllPackContents(long packId, Date atDate, int productGroupId)throws ServerArchipelException;
		ArrayList<PackContents> getCollectionForAssembleOrPackGroupByProduct(SelectionCriteria selectionCriteria)throws ServerArchipelException;
		/**
		 * removeAllContents and removeAllPNLContents both take only a pack id and return nothing.
		 */
		void removeAllContents(long packId) throws ServerArchipelException;
		
		void removeAllPNLContents(long packId) throws ServerArchipelException;
		boolean isFMDefinedInPackContents(long ppContentsId,long finishingMethodId) throws ServerArchipelException;
		
		ArrayList<PackContents> getPackContentForLabelPrinting(SelectionCriteria sC,boolean onlyActive) throws ServerArchipelException;
		
		/**
		 * Returns a double; the weight is scoped to a pack, a client, a supplier and an as-of
		 * date.
		 */
		double getMTheoreticalWeightForPack(long packId,long clientId,long supplierId,Date atDate)throws ServerArchipelException;
}
