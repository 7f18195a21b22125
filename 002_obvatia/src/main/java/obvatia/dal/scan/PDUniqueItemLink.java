package obvatia.dal.scan;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of a unique item seen as the link of another object (a scan, a stock
 * transaction, a temporary assignment): the row is the item's UNIQUEITEM row, so reading and
 * writing go through the unique item delegate; the link of the items to their wearer inventory
 * (UNIQUEITEMNONPOOL) is undone here for LCT transactions.
 */
@Repository
public class PDUniqueItemLink extends PersistenceDelegate<UniqueItemLink> implements IPDUniqueItemLink {

	private IPDUniqueItem pdUniqueItem;

	@Override
	public long create(PreparedStatement stmt, UniqueItemLink link, long sysUserID) throws Exception {
		// The statement and user ID passed in are not used; the unique item delegate runs its own
		// statements. The same holds for store and loadInfo below.
		return pdUniqueItem.create(link);
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemLink link, long sysUserID) throws Exception {
		pdUniqueItem.store(link);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLink link) throws Exception {
		pdUniqueItem.loadInfo(link);
	}

	@Override
	public long create(UniqueItemLink link) throws ServerArchipelException {
		return pdUniqueItem.create(link);
	}

	@Override
	public void store(UniqueItemLink link) throws ServerArchipelException {
		pdUniqueItem.store(link);
	}

	@Override
	public void loadInfo(UniqueItemLink link) throws ServerArchipelException {
		pdUniqueItem.loadInfo(link);
	}

	@Override
	public void loadInfo(UniqueItemLink link, boolean logNoDataFoundException) throws ServerArchipelException {
		pdUniqueItem.loadInfo(link, logNoDataFoundException);
	}

	@Override
	public void remove(long id) throws ServerArchipelException {
		pdUniqueItem.remove(id);
	}

	/** The items the unique item delegate selects, each read as a link. */
	@Override
	public ArrayList<UniqueItemLink> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<UniqueItemLink> list = new ArrayList<UniqueItemLink>();
		ArrayList<UniqueItem> items = pdUniqueItem.getCollection(sc);
		if (items != null) {
			for (UniqueItem item : items) {
				// Each item is read again as a link, one load per item. A null collection gives an
				// empty list.
				UniqueItemLink link = new UniqueItemLink(item.getID());
				pdUniqueItem.loadInfo(link);
				list.add(link);
			}
		}
		return list;
	}

	/** The columns of the UNIQUEITEM row (alias ui), as the unique item delegate names them. */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("id")) return "ui.UNIQUEITEM_ID";
		if (property.equals("primaryID")) return "ui.PRIMARYID";
		if (property.equals("customer")) return "ui.CUSTOMER_ID";
		if (property.equals("product")) return "ui.PRODUCT_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Unlinks the unique items from their wearer inventory for an LCT transaction; returns the IDs
	 * of the wearer inventory lines the items were linked to.
	 */
	@Override
	public ArrayList updateForLCTTransaction(ArrayList uniqueItemIDs) throws ServerArchipelException {
		// A null or empty list returns at once, so no statement with an empty condition is run.
		if (uniqueItemIDs == null || uniqueItemIDs.isEmpty()) {
			return new ArrayList<Long>();
		}
		// The same condition and the same ID array bind both the select and the update.
		String in = ABSUtil.prepareConditionsForSqlInSplitted("UNIQUEITEM_ID", uniqueItemIDs.size());
		Object[] ids = uniqueItemIDs.toArray();
		// The select has to run before the update, because the update clears the very column it
		// reads. Distinct gives each wearer inventory line once, even when several of the items
		// were linked to it.
		ArrayList<Long> inventoryIDs = longs("select distinct WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID is not null and " + in, ids);
		execute("update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = null where " + in, ids);
		return inventoryIDs;
	}
}
