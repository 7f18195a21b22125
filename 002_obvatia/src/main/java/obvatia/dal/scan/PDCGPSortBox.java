package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.SqlRows;
import obvatia.dal.delivery.AbsDeliveryPD;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the customer garment pool sort boxes (table CGPSORTBOX): a box per
 * customer, route and delivery date, numbered (BOXNUMBER), holding bags of one bag type, with its
 * free volume in liters and the number of extra bags put in it; its unique items are in
 * CGPSORTBOXUNIQUEITEM.
 */
@Repository
public class PDCGPSortBox extends AbsDeliveryPD<CGPSortBox> implements IPDCGPSortBox {

	public PDCGPSortBox() {
		super("CGPSORTBOX", "CUSTOMER_ID", "CUSTOMERNUMBER", "DELIVERYDATE", "ROUTE_ID", "BOXNUMBER", "BAGTYPEDESC", "VOLUMELITERS", "EXTRABAGS");
	}

	@Override
	protected CGPSortBox newObject() {
		return new CGPSortBox();
	}

	@Override
	protected Object[] values(CGPSortBox box) {
		return new Object[] { ref(box.getCustomer()), Integer.valueOf(box.getCustomerNumber()), box.getDeliveryDate(), ref(box.getRoute()),
				Integer.valueOf(box.getBoxNumber()), box.getBagTypeDesc(), Double.valueOf(box.getVolumeLiters()), Integer.valueOf(box.getExtraBags()) };
	}

	@Override
	protected void fill(Object[] row, CGPSortBox box) {
		box.setCustomer(row[1] == null ? null : new Customer(SqlRows.toLong(row[1])));
		box.setCustomerNumber(SqlRows.toInt(row[2]));
		box.setDeliveryDate(SqlRows.toDate(row[3]));
		box.setRoute(row[4] == null ? null : new Route(SqlRows.toLong(row[4])));
		box.setBoxNumber(SqlRows.toInt(row[5]));
		box.setBagTypeDesc(SqlRows.toStr(row[6]));
		box.setVolumeLiters((float) SqlRows.toDouble(row[7]));
		box.setExtraBags(SqlRows.toInt(row[8]));
	}

	/** The lowest number of a box of the customer with bags of the type that still has room for the volume; -1 when none. */
	@Override
	public int getMinBoxNumberWhereThisFits(long customerID, String bagTypeDesc, float bagVolumeLiters) throws ServerArchipelException {
		ArrayList<Object[]> rows = SqlRows.rows("select min(BOXNUMBER) from CGPSORTBOX where CUSTOMER_ID = ? and BAGTYPEDESC = ? and VOLUMELITERS >= ?",
				customerID, bagTypeDesc, Double.valueOf(bagVolumeLiters));
		return rows.get(0)[0] == null ? -1 : SqlRows.toInt(rows.get(0)[0]);
	}

	/** The highest box number in use; 0 when there is no box. */
	@Override
	public int getMaxBoxNumber() throws ServerArchipelException {
		return (int) SqlRows.firstLong("select coalesce(max(BOXNUMBER), 0) from CGPSORTBOX");
	}

	/** The number of the box of the customer with bags of the type that holds the fewest extra bags; -1 when none. */
	@Override
	public int getBoxNumberWithFewestExtraBags(long customerID, String bagTypeDesc) throws ServerArchipelException {
		ArrayList<Object[]> rows = SqlRows.rows("select BOXNUMBER from CGPSORTBOX where CUSTOMER_ID = ? and BAGTYPEDESC = ? "
				+ "order by coalesce(EXTRABAGS, 0), BOXNUMBER", customerID, bagTypeDesc);
		return rows.isEmpty() ? -1 : SqlRows.toInt(rows.get(0)[0]);
	}

	@Override
	public void updateVolume(float volumeLiters, int boxNumber) throws ServerArchipelException {
		SqlRows.execute("update CGPSORTBOX set VOLUMELITERS = ?, TIMESTAMP = ? where BOXNUMBER = ?", Double.valueOf(volumeLiters), SqlRows.now(), boxNumber);
	}

	@Override
	public void removeIfEmpty(long cgpSortBoxID) throws ServerArchipelException {
		SqlRows.execute("delete from CGPSORTBOX B where B.CGPSORTBOX_ID = ? and not exists (select 1 from CGPSORTBOXUNIQUEITEM I "
				+ "where I.CGPSORTBOX_ID = B.CGPSORTBOX_ID)", cgpSortBoxID);
	}

	/** The boxes holding items, by route, delivery date, customer number and box number. */
	@Override
	public ArrayList getSortBoxesForPackingScreen() throws ServerArchipelException {
		return list("where exists (select 1 from CGPSORTBOXUNIQUEITEM I where I.CGPSORTBOX_ID = T.CGPSORTBOX_ID) "
				+ "order by T.ROUTE_ID, T.DELIVERYDATE, T.CUSTOMERNUMBER, T.BOXNUMBER");
	}

	/** True when no other box of the customer still holds items. */
	@Override
	public boolean isCustomerLastBoxToPack(long customerID, long cgpSortBoxID) throws ServerArchipelException {
		return !SqlRows.exists("select 1 from CGPSORTBOX B where B.CUSTOMER_ID = ? and B.CGPSORTBOX_ID <> ? and exists "
				+ "(select 1 from CGPSORTBOXUNIQUEITEM I where I.CGPSORTBOX_ID = B.CGPSORTBOX_ID)", customerID, cgpSortBoxID);
	}

	/** The box the unique item lies in; null when none. */
	@Override
	public CGPSortBox getSortBoxForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return first("where T.CGPSORTBOX_ID in (select I.CGPSORTBOX_ID from CGPSORTBOXUNIQUEITEM I where I.UNIQUEITEM_ID = ?)", uniqueItemID);
	}

	@Override
	public boolean existsCGPSortBox(long cgpSortBoxID) throws ServerArchipelException {
		return SqlRows.exists("select 1 from CGPSORTBOX where CGPSORTBOX_ID = ?", cgpSortBoxID);
	}
}
