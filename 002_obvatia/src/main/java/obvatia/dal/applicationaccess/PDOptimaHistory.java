package obvatia.dal.applicationaccess;

import obvatia.dal.SqlRows;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the optima history (table OPTIMAHISTORY): the quantities of a product delivered
 * and produced in a plant, one row per booking with its date and time.
 */
@Repository
public class PDOptimaHistory implements IPDOptimaHistory {

	/**
	 * Per product booked on the date in the plant: {PRODUCT_ID, product code, delivered quantity,
	 * produced quantity}, by product code.
	 */
	@Override
	public ArrayList getAllOptimaHistoryPerDate(long plantID, Date date) throws ServerArchipelException {
		ArrayList history = new ArrayList();
		// DELIVERED 'Y' counts as delivered; any other value, null included, counts as produced.
		// The left join keeps a product whose PRODUCT row is gone, with a null code.
		for (Object[] r : SqlRows.rows("select H.PRODUCT_ID, P.CODE, sum(case when H.DELIVERED = 'Y' then H.QUANTITY else 0 end), "
				+ "sum(case when H.DELIVERED = 'Y' then 0 else H.QUANTITY end) from OPTIMAHISTORY H left join PRODUCT P on P.PRODUCT_ID = H.PRODUCT_ID "
				+ "where H.PLANT_ID = ? and H.HISTORYDATE = ? group by H.PRODUCT_ID, P.CODE order by P.CODE, H.PRODUCT_ID", plantID, date)) {
			history.add(new Object[] { Long.valueOf(SqlRows.toLong(r[0])), SqlRows.toStr(r[1]), Integer.valueOf(SqlRows.toInt(r[2])),
					Integer.valueOf(SqlRows.toInt(r[3])) });
		}
		return history;
	}

	@Override
	public void createOptimaHistory(long plantID, long productID, int quantity, boolean delivered) throws ServerArchipelException {
		// The ID comes from the sequence SEQ_OPTIMAHISTORY, not from getTableNextID.
		long id = SqlRows.firstLong("select SEQ_OPTIMAHISTORY.nextval from DUAL");
		// HISTORYDATE is taken from the application server's clock and is matched by equality in
		// getAllOptimaHistoryPerDate.
		SqlRows.execute("insert into OPTIMAHISTORY (OPTIMAHISTORY_ID, PLANT_ID, PRODUCT_ID, HISTORYDATE, QUANTITY, DELIVERED, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", id, SqlRows.fk(plantID), SqlRows.fk(productID), new Date(System.currentTimeMillis()), quantity,
				SqlRows.yn(delivered), SqlRows.now());
	}
}
