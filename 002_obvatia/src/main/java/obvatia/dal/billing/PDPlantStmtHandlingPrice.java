/*
 * Finds the statement handling price in force for a plant on a date by taking the row with the
 * latest start date that is not after that date. It builds the price object from that row, with
 * the plant set from the requested ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.PlantStmtHandlingPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * Repository for the dated statement handling prices of a plant (table PLANTSTMTHANDLINGPRICE).
 */
@Repository
public class PDPlantStmtHandlingPrice implements IPDPlantStmtHandlingPrice {

	/**
	 * Example: with prices starting on day A and on a later day B, a date between them gets A's
	 * row first and a date after B gets B's.
	 */
	private static final String SELECT_ACTUAL = "select PLANTSTMTHANDLINGPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
			+ "from PLANTSTMTHANDLINGPRICE where PLANT_ID = ? and STARTDATE <= ? order by STARTDATE desc ";

	public IPOPrice getActualPrice(long plantID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(SELECT_ACTUAL);
			stmt.setLong(1, plantID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			// the descending sort puts the most recent start date first
			if (!rs.next()) {
				// No price starts on or before the date, so the plant has no price then.
				return null;
			}
			PlantStmtHandlingPrice price = new PlantStmtHandlingPrice(rs.getLong(1));
			price.setPlant(new Plant(plantID));
			price.setStartDate(rs.getDate(2));
			price.setPrice(rs.getDouble(3));
			price.setSystemUserID(rs.getLong(4));
			price.setTimestamp(rs.getTimestamp(5));
			return price;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception was passed to the handler.
		return null;
	}
}
