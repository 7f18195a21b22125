/*
 * Stores and reads the dated default prices of one standard inventory line, one row per price with
 * its start date. The constructor gives the base class the insert, update and delete statements.
 * It also sets the statements that remove all prices of a line, load one price and lock one row.
 * create and store bind values in the same order as those statements name the columns. loadAll
 * returns the whole history newest first, getActualPrice picks the price in force today, and load
 * copies one row onto an existing object.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.contract.ContractDefWearInvPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the default prices of a standard inventory line of a contract wearer
 * function (table CONTRACTDEFWEARINVPRICE: price from STARTDATE on). PDContractStdInventory saves
 * them with the line and shows the one in force today.
 */
@Repository
public final class PDContractDefWearInvPrice extends PDPOChild<ContractDefWearInvPrice> implements IPDContractDefWearInvPrice {

	/**
	 * toPrice reads the columns by this order, from index 0 for the ID to 5 for the timestamp. The
	 * trailing space lets a where clause be appended directly.
	 */
	private static final String SELECT = "select CONTRACTDEFWEARINVPRICE_ID, CONTRACTSTDINVENTORY_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTDEFWEARINVPRICE ";

	public PDContractDefWearInvPrice() {
		super("insert into CONTRACTDEFWEARINVPRICE (CONTRACTDEFWEARINVPRICE_ID, CONTRACTSTDINVENTORY_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(6) + ")",
				"update CONTRACTDEFWEARINVPRICE set CONTRACTSTDINVENTORY_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTDEFWEARINVPRICE_ID = ?",
				"delete from CONTRACTDEFWEARINVPRICE where CONTRACTDEFWEARINVPRICE_ID = ?");
		REMOVE_ALL = "delete from CONTRACTDEFWEARINVPRICE where CONTRACTSTDINVENTORY_ID = ?";
		LOAD = SELECT + "where CONTRACTDEFWEARINVPRICE_ID = ?";
		// Reads the audit columns of one price and, through for update, locks its row until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTDEFWEARINVPRICE where CONTRACTDEFWEARINVPRICE_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractDefWearInvPrice price, long sysUserID) throws Exception {
		// The new key comes from getTableNextID on the transaction's connection, not from the
		// object, and is handed back as the return value.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTDEFWEARINVPRICE");
		DbUtils.bind(stmt, id, parentID, price.getPrice(), price.getStartDate(), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractDefWearInvPrice price, long sysUserID) throws Exception {
		// The price ID is bound last because it fills the where clause. The parent ID rewrites
		// CONTRACTSTDINVENTORY_ID, so the row takes whatever line is passed as parent.
		DbUtils.bind(stmt, parentID, price.getPrice(), price.getStartDate(), sysUserID, now(), price.getID());
		// Zero updated rows means no price has this ID, which is reported as a no-data-found SQL
		// error.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContractStdInventory inventory = ((ContractDefWearInvPrice) po).getContractStdInventory();
		// A price with no inventory line gives parent ID 0.
		return inventory == null ? 0 : inventory.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "price " + ((ContractDefWearInvPrice) po).getPrice() + " from " + ((ContractDefWearInvPrice) po).getStartDate();
	}

	private static ContractDefWearInvPrice toPrice(Object[] row) {
		ContractDefWearInvPrice price = new ContractDefWearInvPrice(toLong(row[0]));
		price.setContractStdInventory(new ContractStdInventory(toLong(row[1])));
		price.setPrice(toDouble(row[2]));
		price.setStartDate(toDate(row[3]));
		price.setSystemUserID(toLong(row[4]));
		price.setTimestamp(toTimestamp(row[5]));
		return price;
	}

	/** The default prices of the standard inventory line, newest start date first. */
	@Override
	public ArrayList<ContractDefWearInvPrice> loadAll(long contractStdInventoryID) throws ServerArchipelException {
		ArrayList<ContractDefWearInvPrice> prices = new ArrayList<ContractDefWearInvPrice>();
		for (Object[] row : rows(SELECT + "where CONTRACTSTDINVENTORY_ID = ? order by STARTDATE desc", contractStdInventoryID)) {
			prices.add(toPrice(row));
		}
		return prices;
	}

	/** The price of the standard inventory line that started last on or before today; 0 when none has started. */
	@Override
	public double getActualPrice(long contractStdInventoryID) throws ServerArchipelException {
		ArrayList<Object[]> found = rows("select PRICE from CONTRACTDEFWEARINVPRICE where CONTRACTSTDINVENTORY_ID = ? and STARTDATE <= ? "
				+ "order by STARTDATE desc", contractStdInventoryID, new java.sql.Date(System.currentTimeMillis()));
		// The filter keeps only prices whose start date is not after today, and the descending
		// order puts the latest of those first. Example: 10.0 starting last month and 12.0
		// starting next week give 10.0. With only the 12.0 row, nothing passes and the result is
		// 0.
		return found.isEmpty() ? 0 : toDouble(found.get(0)[0]);
	}

	@Override
	public void load(ContractDefWearInvPrice price) throws ServerArchipelException {
		ArrayList<Object[]> found = rows(LOAD, price.getID());
		if (found.isEmpty()) {
			// With no row the error goes to ExceptionHandlerServer, and if that returns, the
			// object is left unchanged.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ContractDefWearInvPrice loaded = toPrice(found.get(0));
		price.setContractStdInventory(loaded.getContractStdInventory());
		price.setPrice(loaded.getPrice());
		price.setStartDate(loaded.getStartDate());
		price.setSystemUserID(loaded.getSystemUserID());
		price.setTimestamp(loaded.getTimestamp());
	}
}
