package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Bundle sort boxes (table BUNDLESORTBOX) and the pool items sorted into them
 * (BUNDLESORTBOXCONTENTS).
 */
@Repository
public class PDBundleSortBox implements IPDBundleSortBox {

	/** A ragged item leaves the bundle sort box it was sorted into. */
	@Override
	public void deleteBundleSortBoxContentForRag(long uniqueItemID) throws ServerArchipelException {
		exec("delete from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/**
	 * Records the item in the bundle sort box used for its scan (once) and returns the box; -1 when
	 * no box was used.
	 */
	@Override
	public long getBundleSortBoxForScan(UniqueItem uniqueItem, long bundleSortBoxID) throws ServerArchipelException {
		// With no box or no item, nothing is recorded and -1 is returned.
		if (bundleSortBoxID <= 0 || uniqueItem == null) {
			return -1;
		}
		try {
			// The count check keeps a repeated scan into the same box from adding a second row for
			// the item.
			if (UniqueItemPDHelper.firstLong("select count(*) from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ? and UNIQUEITEM_ID = ?", 0, bundleSortBoxID,
					uniqueItem.getID()) == 0) {
				long id = UniqueItemPDHelper.firstLong("select nextval('SEQ_BUNDLESORTBOXCONTENTS')", -1);
				UniqueItemPDHelper.exec("insert into BUNDLESORTBOXCONTENTS (BUNDLESORTBOXCONTENTS_ID, BUNDLESORTBOX_ID, UNIQUEITEM_ID, TIMESTAMP) values (?, ?, ?, ?)",
						id, bundleSortBoxID, uniqueItem.getID(), new Timestamp(System.currentTimeMillis()));
			}
		} catch (SQLException e) {
			// The box ID is still returned if the handler returns after a failure.
			ExceptionHandlerServer.handle(e);
		}
		return bundleSortBoxID;
	}

	/** Removes the box with its contents. */
	@Override
	public void remove(long bundleSortBoxID) throws ServerArchipelException {
		// Contents are deleted first, so no content row is left pointing at a removed box.
		exec("delete from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ?", bundleSortBoxID);
		exec("delete from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?", bundleSortBoxID);
	}

	private static void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
