package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the contents of the sort batches (table SORTBATCHCONTENTS): the garments
 * (unique items) of a batch with their customer, wearer, position and sort string. Lists carry
 * the customer number and the wearer's number, search name and emblem name.
 */
@Repository
public class PDSortBatchContents extends AbsDeliveryPD<SortBatchContents> implements IPDSortBatchContents {

	/** The contents with the customer and wearer data shown when a batch is closed. */
	private static final String SELECT_FULL = "select T.SORTBATCHCONTENTS_ID, T.SORTBATCH_ID, T.CUSTOMER_ID, T.WEARER_ID, T.UNIQUEITEM_ID, T.POSITION, "
			+ "T.SORTSTRING, C.CUSTOMERNUMBER, W.WEARERNUMBER, W.SEARCHNAME, W.EMBLEMNAME from SORTBATCHCONTENTS T "
			+ "left join CUSTOMER C on C.CUSTOMER_ID = T.CUSTOMER_ID left join WEARER W on W.WEARER_ID = T.WEARER_ID ";

	public PDSortBatchContents() {
		// The column order is the order of values() and of row[1] to row[6] in fill(). SELECT_FULL
		// starts with the same columns, so fill() can read its rows. Its extra columns sit at
		// row[7] to row[10].
		super("SORTBATCHCONTENTS", "SORTBATCH_ID", "CUSTOMER_ID", "WEARER_ID", "UNIQUEITEM_ID", "POSITION", "SORTSTRING");
	}

	@Override
	protected SortBatchContents newObject() {
		return new SortBatchContents();
	}

	@Override
	protected Object[] values(SortBatchContents c) {
		return new Object[] { ref(c.getSortBatch()), ref(c.getCustomer()), ref(c.getWearer()), ref(c.getUniqueItemNonPool()),
				Long.valueOf(c.getPosition()), c.getSortString() };
	}

	@Override
	protected void fill(Object[] row, SortBatchContents c) {
		c.setSortBatch(row[1] == null ? null : new SortBatch(asLong(row[1])));
		c.setCustomer(row[2] == null ? null : new Customer(asLong(row[2])));
		c.setWearer(row[3] == null ? null : new Wearer(asLong(row[3])));
		c.setUniqueItemNonPool(row[4] == null ? null : new UniqueItemNonPool(asLong(row[4])));
		c.setPosition(asLong(row[5]));
		c.setSortString(asString(row[6]));
	}

	/**
	 * The contents of the selection with customer number and wearer data; the condition
	 * "changeOrderByCustomerWearer" orders them by customer and wearer (else by position).
	 */
	@Override
	public ArrayList<SortBatchContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The flag is removed from the criteria before any use, so super.getCollection never sees
		// it, whether or not a batch is given.
		boolean byCustomerWearer = sc != null && sc.getAndRemoveCondition("changeOrderByCustomerWearer") != null;
		// On the batch path only this condition's value, a Number, is used; other conditions are
		// ignored.
		SelectionCriteria.ConditionObject batch = sc == null ? null : sc.getConditionForField("sortBatch");
		if (batch == null) {
			return super.getCollection(sc);
		}
		// SORTBATCHCONTENTS_ID is the last sort key, so rows that tie on customer, wearer or
		// position still come in a fixed order.
		return full("where T.SORTBATCH_ID = ? order by " + (byCustomerWearer ? "C.CUSTOMERNUMBER, T.CUSTOMER_ID, W.WEARERNUMBER, T.WEARER_ID, " : "T.POSITION, ")
				+ "T.SORTBATCHCONTENTS_ID", Long.valueOf(((Number) batch.value).longValue()));
	}

	private ArrayList<SortBatchContents> full(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<SortBatchContents> al = new ArrayList<SortBatchContents>();
		for (Object[] row : rows(SELECT_FULL + whereAndOrder, values)) {
			SortBatchContents c = new SortBatchContents(asLong(row[0]));
			fill(row, c);
			// Customer and wearer data are only filled when the row references them; the left
			// joins return nulls otherwise.
			if (c.getCustomer() != null) {
				c.getCustomer().setNumber(asLong(row[7]));
			}
			if (c.getWearer() != null) {
				c.getWearer().setWearerNumber(asLong(row[8]));
				c.getWearer().setSearchName(asString(row[9]));
				c.getWearer().setEmblemName(asString(row[10]));
			}
			al.add(c);
		}
		return al;
	}

	/**
	 * The contents of a closed (exported) batch for the export, by position; the date is the export
	 * day. The export (DeliveryMgr.getSortBatchContentsForLuumakiExport) reads the plant of the batch
	 * and, of each garment, its article, size, finishing method, flags (sort addresses) and wearer
	 * employment (distribution point): the batch and the garments are loaded with them.
	 */
	@Override
	public ArrayList getSortBatcheContentsForExportToLuumaki(long sortBatchID, Date date) throws ServerArchipelException {
		// The list is empty when the batch is dated after the given date.
		ArrayList<SortBatchContents> al = full("where T.SORTBATCH_ID = ? and exists (select 1 from SORTBATCH B where B.SORTBATCH_ID = T.SORTBATCH_ID "
				+ "and B.BATCHDATE <= ?) order by T.POSITION, T.SORTBATCHCONTENTS_ID", sortBatchID, date);
		SortBatch batch = null;
		// The bean is looked up once, not once per garment.
		IPDUniqueItemNonPool pdUniqueItemNonPool = obvatia.bl.Main.getBean(IPDUniqueItemNonPool.class);
		for (SortBatchContents contents : al) {
			// All rows share one SORTBATCH_ID. The batch is loaded once, and that single instance
			// is set on every row.
			if (batch == null && contents.getSortBatch() != null) {
				batch = contents.getSortBatch();
				obvatia.bl.Main.getBean(IPDSortBatch.class).loadInfo(batch);
			}
			contents.setSortBatch(batch);
			UniqueItemNonPool item = contents.getUniqueItemNonPool();
			if (item != null) {
				pdUniqueItemNonPool.loadInfo(item);
				// This runs one flag query per garment.
				item.setAllUniqueItemFlags(obvatia.bl.Main.getBean(IPDUniqueItemFlag.class).loadAll(item.getID()));
				if (item.getWearerEmployment() != null) {
					getPersistenceDelegateByPO(WearerEmployment.class).loadInfo(item.getWearerEmployment());
				}
			}
		}
		return al;
	}

	/**
	 * The latest contents row of the unique item in a batch that is still open (scan type 0) or
	 * prepared for sorting (other scan types), null when none. Its sort batch is loaded: the scan
	 * screen shows the batch's colour and number.
	 */
	@Override
	public SortBatchContents getSortBatchContentsForOutscan(long uniqueItemID, int scanType) throws ServerArchipelException {
		// Scan type 0 looks for open batches (status 0); any other scan type looks for prepared
		// ones (status 1). Rows come newest id first, so al.get(0) is the latest.
		ArrayList<SortBatchContents> al = full("where T.UNIQUEITEM_ID = ? and exists (select 1 from SORTBATCH B where B.SORTBATCH_ID = T.SORTBATCH_ID "
				+ "and B.STATUS = ?) order by T.SORTBATCHCONTENTS_ID desc", uniqueItemID, Integer.valueOf(scanType == 0 ? 0 : 1));
		if (al.isEmpty()) {
			return null;
		}
		SortBatchContents contents = al.get(0);
		// The exists clause ties the row to a batch, so its sort batch is set here.
		obvatia.bl.Main.getBean(IPDSortBatch.class).loadInfo(contents.getSortBatch());
		return contents;
	}
}
