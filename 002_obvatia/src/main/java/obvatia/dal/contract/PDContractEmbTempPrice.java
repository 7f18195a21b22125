/*
 * Saves and reads the dated prices of one contract emblem template, one row per price with its
 * start date. The base class gets the insert, update and delete statements from the constructor,
 * which also sets the statements to remove a template's prices, load one price and lock one row.
 * create and store must bind in the column order those statements use. loadAll gives the price
 * history newest first and load fills a given object from one row.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempPrice;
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
 * Persistence delegate of the prices of a contract emblem template (table CONTRACTEMBTEMPPRICE:
 * price from STARTDATE on). PricesPDHelper saves them as price type 8 of a contract emblem
 * template and reads the one in force.
 */
@Repository
public final class PDContractEmbTempPrice extends PDPOChild<ContractEmbTempPrice> implements IPDContractEmbTempPrice {

	/**
	 * Column order is the index order of toPrice, from 0 for the ID to 5 for the timestamp. The
	 * trailing space lets a where clause follow.
	 */
	private static final String SELECT = "select CONTRACTEMBTEMPPRICE_ID, CONTRACTEMBTEMP_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPPRICE ";

	public PDContractEmbTempPrice() {
		super("insert into CONTRACTEMBTEMPPRICE (CONTRACTEMBTEMPPRICE_ID, CONTRACTEMBTEMP_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(6) + ")",
				"update CONTRACTEMBTEMPPRICE set CONTRACTEMBTEMP_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPPRICE_ID = ?",
				"delete from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMPPRICE_ID = ?");
		// Removes every price of one template; the value bound is the template ID.
		REMOVE_ALL = "delete from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMP_ID = ?";
		LOAD = SELECT + "where CONTRACTEMBTEMPPRICE_ID = ?";
		// Reads the audit columns of one price and locks its row with for update until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMPPRICE_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractEmbTempPrice price, long sysUserID) throws Exception {
		// The key is taken from getTableNextID on the transaction's connection, not from the
		// object, and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPPRICE");
		DbUtils.bind(stmt, id, parentID, price.getPrice(), price.getStartDate(), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractEmbTempPrice price, long sysUserID) throws Exception {
		// The price ID comes last because it fills the where clause. The parent ID rewrites
		// CONTRACTEMBTEMP_ID.
		DbUtils.bind(stmt, parentID, price.getPrice(), price.getStartDate(), sysUserID, now(), price.getID());
		// Zero updated rows means the ID is unknown, which is reported as no data found.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContractEmbTemp cet = ((ContractEmbTempPrice) po).getContractEmbTemp();
		// A price with no template gives parent ID 0.
		return cet == null ? 0 : cet.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "price " + ((ContractEmbTempPrice) po).getPrice() + " from " + ((ContractEmbTempPrice) po).getStartDate();
	}

	private static ContractEmbTempPrice toPrice(Object[] row) {
		ContractEmbTempPrice price = new ContractEmbTempPrice(toLong(row[0]));
		price.setContractEmbTemp(new ContractEmbTemp(toLong(row[1])));
		price.setPrice(toDouble(row[2]));
		price.setStartDate(toDate(row[3]));
		price.setSystemUserID(toLong(row[4]));
		price.setTimestamp(toTimestamp(row[5]));
		return price;
	}

	/** The prices of the contract emblem template, newest start date first. */
	@Override
	public ArrayList<ContractEmbTempPrice> loadAll(long contractEmbTempID) throws ServerArchipelException {
		ArrayList<ContractEmbTempPrice> prices = new ArrayList<ContractEmbTempPrice>();
		// All prices are listed, past and future, sorted so the latest start date comes first.
		for (Object[] row : rows(SELECT + "where CONTRACTEMBTEMP_ID = ? order by STARTDATE desc", contractEmbTempID)) {
			prices.add(toPrice(row));
		}
		return prices;
	}

	@Override
	public void load(ContractEmbTempPrice price) throws ServerArchipelException {
		ArrayList<Object[]> found = rows(LOAD, price.getID());
		if (found.isEmpty()) {
			// With no row the error goes to ExceptionHandlerServer, and if that returns, the
			// object keeps its values.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		ContractEmbTempPrice loaded = toPrice(found.get(0));
		price.setContractEmbTemp(loaded.getContractEmbTemp());
		price.setPrice(loaded.getPrice());
		price.setStartDate(loaded.getStartDate());
		price.setSystemUserID(loaded.getSystemUserID());
		price.setTimestamp(loaded.getTimestamp());
	}
}
