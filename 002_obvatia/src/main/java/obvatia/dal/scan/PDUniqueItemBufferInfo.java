package obvatia.dal.scan;

import static obvatia.dal.SqlRows.*;

import obvatia.dto.uhf.BufferSizeTrendGraphValueDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.InfluxOutfluxGraphValueDTO;
import obvatia.dto.uhf.ProductPerProcessBufferDTO;
import obvatia.dto.uhf.TimeInBufferGraphDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The stay of unique items in the buffers of the production process, for the UHF monitor (table
 * UNIQUEITEMBUFFERINFO: one row per item and stay in a buffer, from the scan that put it in until
 * the scan that took it out; an item still in the buffer has no exit time). The graphs cover the
 * last hours of the filter (24 without), one interval per hour; the filter narrows the items by
 * product and size, product, product group and customer.
 */
@Repository
public class PDUniqueItemBufferInfo implements IPDUniqueItemBufferInfo {

	/**
	 * Milliseconds per hour. All interval bounds are epoch milliseconds.
	 */
	private static final long HOUR = 3600000L;
	private static final int DEFAULT_HOURS = 24;
	private static final int TOP_PRODUCTS = 10;
	/** Upper bounds (hours) of the time-in-buffer classes; the last class is open. */
	private static final int[] TIME_CLASSES = {1, 2, 4, 8, 24};

	/** The filter as a condition on UBI (the table's alias) with its values. */
	private static String filter(FilterOptionsMonitorSelectionDTO filterOptions, List<Object> params) {
		StringBuilder sql = new StringBuilder();
		// Without a filter nothing is added, and params keeps only what the caller put in.
		if (filterOptions == null) {
			return "";
		}
		// A product takes precedence over a product group, and the size only applies together with
		// a product. Values are appended in the order of their placeholders, so callers add the
		// values of their own placeholders before calling this.
		if (filterOptions.getProductID() > 0) {
			sql.append(" and UBI.PRODUCT_LINK_ID = ?");
			params.add(filterOptions.getProductID());
			if (filterOptions.getSizeDefinitionID() > 0) {
				sql.append(" and UBI.SIZEDEFINITION_LINK_ID = ?");
				params.add(filterOptions.getSizeDefinitionID());
			}
		} else if (filterOptions.getProductGroupID() > 0) {
			sql.append(" and exists (select 1 from PRODUCT P where P.PRODUCT_ID = UBI.PRODUCT_LINK_ID and P.PRODUCTGROUP_ID = ?)");
			params.add(filterOptions.getProductGroupID());
		}
		if (filterOptions.getCustomerID() > 0) {
			sql.append(" and UBI.RELATEDCUSTOMER_LINK_ID = ?");
			params.add(filterOptions.getCustomerID());
		}
		return sql.toString();
	}

	private static int hours(FilterOptionsMonitorSelectionDTO filterOptions) {
		return filterOptions != null && filterOptions.getNumberOfHours() > 0 ? filterOptions.getNumberOfHours() : DEFAULT_HOURS;
	}

	/** Start of the first interval: the hour that began (hours - 1) hours before the current one. */
	private static long windowStart(long now, int hours) {
		// Aligns to whole hours of epoch time. Example: now 14:35 and 24 hours give 15:00 of the
		// day before, so the 24th interval is 14:00-15:00, the one still running.
		return now - now % HOUR - (hours - 1) * HOUR;
	}

	/** Entry and exit times of the stays in the buffer that overlap [from, now]. */
	private static ArrayList<long[]> stays(long plantID, long bufferID, FilterOptionsMonitorSelectionDTO filterOptions, long from)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<Object>();
		params.add(plantID);
		params.add(bufferID);
		// Stays with no exit, or an exit at or after from, overlap the window. The filter values
		// follow these three.
		params.add(new Timestamp(from));
		String sql = "select UBI.ENTRYTIMESTAMP, UBI.EXITTIMESTAMP from UNIQUEITEMBUFFERINFO UBI where UBI.PLANT_ID = ? and UBI.PRODUCTIONPROCESSBUFFER_ID = ?"
				+ " and (UBI.EXITTIMESTAMP is null or UBI.EXITTIMESTAMP >= ?)" + filter(filterOptions, params);
		ArrayList<long[]> stays = new ArrayList<long[]>();
		for (Object[] row : rows(sql, params.toArray())) {
			Timestamp entry = toTimestamp(row[0]);
			Timestamp exit = toTimestamp(row[1]);
			// A missing entry time counts as in since always, and a missing exit as still in the
			// buffer. The comparisons below rely on these extremes.
			stays.add(new long[] {entry != null ? entry.getTime() : Long.MIN_VALUE, exit != null ? exit.getTime() : Long.MAX_VALUE});
		}
		return stays;
	}

	private static String time(long millis) {
		// A new formatter per call, as SimpleDateFormat is not thread-safe. The label is in the
		// JVM's default time zone.
		return new SimpleDateFormat("HH:mm").format(new java.util.Date(millis));
	}

	/** The items in the buffer now. */
	@Override
	public int getNumberOfItemsInBuffer(long productionProcessBufferID, long plantID, FilterOptionsMonitorSelectionDTO filterOptions)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<Object>();
		params.add(plantID);
		params.add(productionProcessBufferID);
		// The filter is built after the plant and buffer, so its values follow their placeholders.
		String where = filter(filterOptions, params);
		return (int) firstLong("select count(*) from UNIQUEITEMBUFFERINFO UBI where UBI.PLANT_ID = ? and UBI.PRODUCTIONPROCESSBUFFER_ID = ?"
				+ " and UBI.EXITTIMESTAMP is null" + where, params.toArray());
	}

	/**
	 * Per hour of the period the number of items in the buffer at the end of the hour (now for the
	 * current hour); empty when no item was in the buffer in the period. The reader status is the
	 * one the monitor shows beside the graph: the numbers are the scanned ones whatever it is.
	 */
	@Override
	public List<BufferSizeTrendGraphValueDTO> getTrendGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID,
			FilterOptionsMonitorSelectionDTO filterOptions, int readerStatus) throws ServerArchipelException {
		long now = System.currentTimeMillis();
		int hours = hours(filterOptions);
		long start = windowStart(now, hours);
		ArrayList<long[]> stays = stays(plantID, productionProcessBufferID, filterOptions, start);
		List<BufferSizeTrendGraphValueDTO> values = new ArrayList<BufferSizeTrendGraphValueDTO>();
		// With no overlapping stay the result is an empty list, not hours of zero.
		if (stays.isEmpty()) {
			return values;
		}
		for (int i = 0; i < hours; i++) {
			long from = start + i * HOUR;
			// The current hour is counted at now, not at its end, while its label still shows the
			// full hour.
			long to = Math.min(from + HOUR, now);
			int quantity = 0;
			for (long[] stay : stays) {
				// In the buffer at the instant to means it entered by then and had not yet left.
				// An exit exactly at to is no longer counted.
				if (stay[0] <= to && stay[1] > to) {
					quantity++;
				}
			}
			values.add(trendValue(from, from + HOUR, quantity));
		}
		return values;
	}

	private static BufferSizeTrendGraphValueDTO trendValue(long from, long to, int quantity) {
		BufferSizeTrendGraphValueDTO value = new BufferSizeTrendGraphValueDTO();
		value.setXAxisIntervalStartTime(time(from));
		value.setXAxisIntervalEndTime(time(to));
		value.setQuantity(quantity);
		return value;
	}

	/** The hours of the last day with quantity 0, for a buffer in which nothing was scanned. */
	@Override
	public List<BufferSizeTrendGraphValueDTO> getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(long plantID,
			long productionProcessBufferID, int readerStatus) throws ServerArchipelException {
		// Always the default 24 hours, as there is no filter.
		long start = windowStart(System.currentTimeMillis(), DEFAULT_HOURS);
		List<BufferSizeTrendGraphValueDTO> values = new ArrayList<BufferSizeTrendGraphValueDTO>();
		for (int i = 0; i < DEFAULT_HOURS; i++) {
			values.add(trendValue(start + i * HOUR, start + (i + 1) * HOUR, 0));
		}
		return values;
	}

	/** Per hour of the period the items that came into the buffer and the items that left it. */
	@Override
	public List<InfluxOutfluxGraphValueDTO> findInfluxOutfluxGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID,
			FilterOptionsMonitorSelectionDTO filterOptions, int readerStatus) throws ServerArchipelException {
		long now = System.currentTimeMillis();
		int hours = hours(filterOptions);
		long start = windowStart(now, hours);
		ArrayList<long[]> stays = stays(plantID, productionProcessBufferID, filterOptions, start);
		List<InfluxOutfluxGraphValueDTO> values = new ArrayList<InfluxOutfluxGraphValueDTO>();
		// Unlike the trend there is no early return: there is always one value per hour, zero when
		// nothing moved.
		for (int i = 0; i < hours; i++) {
			long from = start + i * HOUR;
			long to = from + HOUR;
			int influx = 0;
			int outflux = 0;
			for (long[] stay : stays) {
				// The hours are half-open [from, to), so an entry or exit on the hour falls in
				// exactly one interval. The extreme values of missing times never fall in.
				influx += stay[0] >= from && stay[0] < to ? 1 : 0;
				outflux += stay[1] >= from && stay[1] < to ? 1 : 0;
			}
			InfluxOutfluxGraphValueDTO value = new InfluxOutfluxGraphValueDTO();
			value.setXAxisIntervalStartTime(time(from));
			value.setXAxisIntervalEndTime(time(to));
			value.setInflux(influx);
			value.setOutflux(outflux);
			values.add(value);
		}
		return values;
	}

	/** The items in the buffer now by how long they are in it: up to 1, 2, 4, 8, 24 hours and longer. */
	@Override
	public List<TimeInBufferGraphDTO> findTimeInBufferGraphValuesForProductionProcessBuffer(long plantID, long productionProcessBufferID,
			FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {
		long now = System.currentTimeMillis();
		int[] counts = new int[TIME_CLASSES.length + 1];
		// With from set to now, the stays kept are those with no exit or an exit not before now.
		// Only those with no exit are counted.
		for (long[] stay : stays(plantID, productionProcessBufferID, filterOptions, now)) {
			if (stay[1] != Long.MAX_VALUE) {
				continue;
			}
			long inBuffer = now - stay[0];
			int c = 0;
			// Index of the first class whose bound is above the time in the buffer. Example: 3
			// hours passes 1 and 2 but not 4, so c = 2 and the label is 2-4h. Exactly 1 hour goes
			// to 1-2h, and past 24 hours c is 5, the open class.
			while (c < TIME_CLASSES.length && inBuffer >= TIME_CLASSES[c] * HOUR) {
				c++;
			}
			counts[c]++;
		}
		List<TimeInBufferGraphDTO> values = new ArrayList<TimeInBufferGraphDTO>();
		for (int c = 0; c < counts.length; c++) {
			TimeInBufferGraphDTO value = new TimeInBufferGraphDTO();
			// The labels are 0-1h, 1-2h, 2-4h, 4-8h, 8-24h and >24h.
			value.setTimeInterval(c < TIME_CLASSES.length ? (c == 0 ? 0 : TIME_CLASSES[c - 1]) + "-" + TIME_CLASSES[c] + "h"
					: ">" + TIME_CLASSES[TIME_CLASSES.length - 1] + "h");
			value.setQuantity(counts[c]);
			values.add(value);
		}
		return values;
	}

	/** The products with the most items in the buffer now (at most ten), described in the plant's language. */
	@Override
	public List<ProductPerProcessBufferDTO> findTopProductsPerProcessBuffer(long plantID, long productionProcessBufferID,
			FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException {
		List<Object> params = new ArrayList<Object>();
		// The plant ID is added twice: first for the language in the select list, then for the
		// where, following the order of the placeholders.
		params.add(plantID);
		params.add(plantID);
		params.add(productionProcessBufferID);
		String where = filter(filterOptions, params);
		List<ProductPerProcessBufferDTO> products = new ArrayList<ProductPerProcessBufferDTO>();
		// The left join keeps items of no known product, with null code and description. min picks
		// one description when the language has several.
		for (Object[] row : rows("select UBI.PRODUCT_LINK_ID, P.CODE, (select min(D.DESCRIPTION) from PRODUCT_DESC D where D.PRODUCT_ID = P.PRODUCT_ID"
				+ " and D.LANGUAGE_ID = (select PL.LANGUAGE_ID from PLANT PL where PL.PLANT_ID = ?)), count(*) from UNIQUEITEMBUFFERINFO UBI"
				+ " left join PRODUCT P on P.PRODUCT_ID = UBI.PRODUCT_LINK_ID where UBI.PLANT_ID = ? and UBI.PRODUCTIONPROCESSBUFFER_ID = ?"
				+ " and UBI.EXITTIMESTAMP is null" + where + " group by UBI.PRODUCT_LINK_ID, P.CODE, P.PRODUCT_ID order by count(*) desc, P.CODE",
				params.toArray())) {
			// The limit is applied while reading the ordered rows. Ties in count are ordered by
			// product code.
			if (products.size() == TOP_PRODUCTS) {
				break;
			}
			ProductPerProcessBufferDTO product = new ProductPerProcessBufferDTO();
			product.setProductID(toLong(row[0]));
			product.setProductCode(toStr(row[1]));
			product.setProductDescription(toStr(row[2]));
			product.setQuantity(toInt(row[3]));
			products.add(product);
		}
		return products;
	}
}
