/*
 * Persists status quo headers and answers whether one exists for a plant, date, frequency and
 * type. Its overloads add an invoice and process business unit, a header ID and sub-type, and a
 * flag for reading types from the database. It also copies lines between headers, updates a unique
 * item's lease price and looks up years, weeks and the last header per type.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence delegate for StatusQuoHeader, implemented by PDStatusQuoHeader.
 */
public interface IPDStatusQuoHeader extends IPersistenceDelegate<StatusQuoHeader> {

	/**
	 * Declared to throw Exception, so callers must handle any checked exception.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Answers with a long rather than a boolean, for the given invoice business unit.
	 */
	public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU_id) throws ServerArchipelException;

	/**
	 * Adds the process business unit to the invoice business unit.
	 */
	public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU, long processBU) throws ServerArchipelException;

	/**
	 * Adds a header ID and a sub-type on top of both business units.
	 */
	public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU, long processBU, long sqHeaderID, long subType) throws ServerArchipelException;

	/**
	 * Adds sqTypesFromDB to the fullest overload, passed to the implementation.
	 */
	public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU, long processBU, long sqHeaderID, long subType, boolean sqTypesFromDB) throws ServerArchipelException;

	/**
	 * Updates one unique item by ID with the given price.
	 */
	public void updateUniqueItemForLease(long uniqueitemID, double price) throws ServerArchipelException;

	/**
	 * Copies lines from header oldId to header newId for the given type.
	 */
	public void duplicateStatusQuoHeaderLines(long oldId, long newId, int type) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList of years and weeks for one status quo type.
	 */
	public ArrayList getAllYearsWeeksForSQType(int sqType) throws ServerArchipelException;

	/**
	 * Returns one header for the type and invoice business unit, within the date range and the
	 * given sub-types.
	 */
	public StatusQuoHeader getLastSQForSQType(int sqType, long invoiceBusinessUnitID, Date fromDate, Date toDate, ArrayList subTypes) throws ServerArchipelException;
}
