/*
 * Saves and reads the dated prices of one contract emblem template line, one row per price with
 * its start date. The constructor gives the base class its insert, update and delete statements.
 * It also sets the statements that remove all prices of a line, load one price and lock one row.
 * create and store bind in the column order of those statements. loadAll lists a line's prices
 * newest first and load copies one row onto a given object.
 */
package obvatia.dal.contract;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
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
 * Persistence delegate of the prices of a contract emblem template line without product (table
 * CONTRACTEMBTEMPLINEPRICE: price from STARTDATE on). PricesPDHelper saves them as price type 7 of
 * such a line; lines with a product are priced from the contract's general price list instead.
 */
@Repository
public final class PDContractEmbTempLinePrice extends PDPOChild<ContractEmbTempLinePrice> implements IPDContractEmbTempLinePrice {

	/**
	 * toPrice reads the columns by this order, at indexes 0 to 5. The string ends in a space so a
	 * where clause can follow.
	 */
	private static final String SELECT = "select CONTRACTEMBTEMPLINEPRICE_ID, CONTRACTEMBTEMPLINE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINEPRICE ";

	public PDContractEmbTempLinePrice() {
		super("insert into CONTRACTEMBTEMPLINEPRICE (CONTRACTEMBTEMPLINEPRICE_ID, CONTRACTEMBTEMPLINE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(6) + ")",
				"update CONTRACTEMBTEMPLINEPRICE set CONTRACTEMBTEMPLINE_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPLINEPRICE_ID = ?",
				"delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINEPRICE_ID = ?");
		// Removes every price of one line; the value bound is the line ID.
		REMOVE_ALL = "delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ?";
		LOAD = SELECT + "where CONTRACTEMBTEMPLINEPRICE_ID = ?";
		// Reads one price's audit columns and, with for update, locks that row for the rest of the
		// transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINEPRICE_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractEmbTempLinePrice price, long sysUserID) throws Exception {
		// The key comes from getTableNextID on the transaction's connection and is returned so the
		// caller learns it.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPLINEPRICE");
		DbUtils.bind(stmt, id, parentID, price.getPrice(), price.getStartDate(), sysUserID, now());
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractEmbTempLinePrice price, long sysUserID) throws Exception {
		// The price ID is bound last for the where clause. The parent ID is written into
		// CONTRACTEMBTEMPLINE_ID, so the row follows whatever line is passed as parent.
		DbUtils.bind(stmt, parentID, price.getPrice(), price.getStartDate(), sysUserID, now(), price.getID());
		// Zero updated rows means no price with this ID, which is reported as no data found.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContractEmbTempLine line = ((ContractEmbTempLinePrice) po).getContractEmbTempLine();
		// A price without a line gives parent ID 0.
		return line == null ? 0 : line.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "price " + ((ContractEmbTempLinePrice) po).getPrice() + " from " + ((ContractEmbTempLinePrice) po).getStartDate();
	}

	private static ContractEmbTempLinePrice toPrice(Object[] row) {
		ContractEmbTempLinePrice price = new ContractEmbTempLinePrice(toLong(row[0]));
		price.setContractEmbTempLine(new ContractEmbTempLine(toLong(row[1])));
		price.setPrice(toDouble(row[2]));
		price.setStartDate(toDate(row[3]));
		price.setSystemUserID(toLong(row[4]));
		price.setTimestamp(toTimestamp(row[5]));
		return price;
	}

	/** The prices of the contract emblem template line, newest start date first. */
	@Override
	public ArrayList<ContractEmbTempLinePrice> loadAll(long contractEmbTempLineID) throws ServerArchipelException {
		ArrayList<ContractEmbTempLinePrice> prices = new ArrayList<ContractEmbTempLinePrice>();
		// There is no filter on today, so future prices are listed too. The descending order puts
		// the latest start date first.
		for (Object[] row : rows(SELECT + "where CONTRACTEMBTEMPLINE_ID = ? order by STARTDATE desc", contractEmbTempLineID)) {
			prices.add(toPrice(row));
		}
		return prices;
	}

	@Override
	public void load(ContractEmbTempLinePrice price) throws ServerArchipelException {
		ArrayList<Object[]> found = rows(LOAD, price.getID());
		if (found.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			// With no row the error goes to ExceptionHandlerServer, and if that returns, the price
			// object is left as it was.
			return;
		}
		ContractEmbTempLinePrice loaded = toPrice(found.get(0));
		price.setContractEmbTempLine(loaded.getContractEmbTempLine());
		price.setPrice(loaded.getPrice());
		price.setStartDate(loaded.getStartDate());
		price.setSystemUserID(loaded.getSystemUserID());
		price.setTimestamp(loaded.getTimestamp());
	}
}
