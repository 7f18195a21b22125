/*
 * Reads and writes the containers of a packing note with hand-written SQL. COLUMNS fixes one
 * column order for the select, the insert and, without its key, the update's SET list; values
 * builds the bound values in that order, and create and store add the key at the front or at the
 * end to fit their statements. Reads go through list, which runs SELECT with a where clause and
 * turns each row into an object by column position in getPackingNoteContainersFromRs. The rows,
 * oneLong and update helpers run the counts, lookups and deletes on the connection from
 * Transaction and pass any exception to the handler, returning an empty result, -1 or 0 when it
 * does not throw.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PANumberOfContainersDTO;
import obvatia.dto.ra.TransportItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the containers (colli) of a delivery note (table PACKINGNOTECONTAINER,
 * child of PACKINGNOTE): each with its sequence number on the note, the container or only its
 * type, the bag label code and the weights when weighed. A container whose note is processed
 * (PN 30) is processed.
 */
@Repository
public class PDPackingNoteContainer extends PDPOChild<PackingNoteContainer> implements IPDPackingNoteContainer {

	/**
	 * getPackingNoteContainersFromRs reads these positions by index (1 key, 2 note, 3 container, 4
	 * type, through 16 timestamp), so a reordering must be made there too.
	 */
	private static final String COLUMNS = "PNC.PACKINGNOTECONTAINER_ID, PNC.PACKINGNOTE_ID, PNC.CONTAINER_ID, PNC.CONTAINERTYPE_ID, PNC.SEQUENCENUMBER, "
			+ "PNC.BAGLABELIDCODE, PNC.GROSSWEIGHT, PNC.TAREWEIGHT, PNC.SOILPORTION, PNC.WEIGHTDECIMALS, PNC.WEIGHINGCATEGORY_ID, PNC.WEIGHINGSEQUENCENR, "
			+ "PNC.DELIVERYSCANTIMESTAMP, PNC.WEIGHINGTIMESTAMP, PNC.SYSTEMUSER_ID, PNC.TIMESTAMP";

	/**
	 * The trailing space lets list append its where clause directly.
	 */
	private static final String SELECT = "select " + COLUMNS + " from PACKINGNOTECONTAINER PNC ";

	/**
	 * These 15 columns are in the same order as the array from values; the update adds the key as
	 * the 16th placeholder in its where clause.
	 */
	private static final String VALUES = "PACKINGNOTE_ID = ?, CONTAINER_ID = ?, CONTAINERTYPE_ID = ?, SEQUENCENUMBER = ?, BAGLABELIDCODE = ?, GROSSWEIGHT = ?, "
			+ "TAREWEIGHT = ?, SOILPORTION = ?, WEIGHTDECIMALS = ?, WEIGHINGCATEGORY_ID = ?, WEIGHINGSEQUENCENR = ?, DELIVERYSCANTIMESTAMP = ?, WEIGHINGTIMESTAMP = ?, "
			+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?";

	public PDPackingNoteContainer() {
		// Removing the alias turns the select list into the insert column list; the 16
		// placeholders are the key plus the 15 values.
		super("insert into PACKINGNOTECONTAINER (" + COLUMNS.replace("PNC.", "") + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update PACKINGNOTECONTAINER set " + VALUES + " where PACKINGNOTECONTAINER_ID = ?",
				"delete from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?");
		// TABLENAME is also the name create passes to getTableNextID for a new key.
		TABLENAME = "PACKINGNOTECONTAINER";
		TABLENAME_ID = "PACKINGNOTECONTAINER_ID";
		// Deletes every container of one note, bound by the parent key.
		REMOVE_ALL = "delete from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The packing note ID serves as the parent key.
		return ((PackingNoteContainer) po).getPackingNoteID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po == null ? "" : "Delivery note container " + po.getID();
	}

	private static Long id(PersistentObject po) {
		// Null references and unsaved objects (ID 0 or below) both bind as SQL null, so these
		// foreign key columns get null instead of 0.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	private static Object[] values(long parentID, PackingNoteContainer c, long sysUserID, Timestamp now) {
		// A parent ID of 0 or below also becomes null; the user and the given timestamp are
		// written on each create and store.
		return new Object[] { parentID > 0 ? Long.valueOf(parentID) : null, id(c.getContainer()), id(c.getContainerType()), Integer.valueOf(c.getSequenceNumber()),
				c.getBagLabelIDCode(), Double.valueOf(c.getGrossWeight()), Double.valueOf(c.getTareWeight()), Double.valueOf(c.getSoilPortion()),
				Integer.valueOf(c.getWeightDecimals()), id(c.getWeighingCategory()), c.getWeighingSequencenr(), c.getDeliveryScanTimestamp(),
				c.getWeighingTimestamp(), Long.valueOf(sysUserID), now };
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackingNoteContainer c, long sysUserID) throws Exception {
		// The key comes from getTableNextID before the insert runs, so the object can be given it
		// afterwards.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Object[] v = values(parentID, c, sysUserID, now);
		Object[] all = new Object[v.length + 1];
		// The key goes first because the insert column list starts with it.
		all[0] = Long.valueOf(id);
		System.arraycopy(v, 0, all, 1, v.length);
		DbUtils.bind(stmt, all);
		stmt.executeUpdate();
		// The object gets the key and the same timestamp that was written, so it matches the row
		// without being read again.
		c.setID(id);
		c.setTimestamp(now);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackingNoteContainer c, long sysUserID) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Object[] v = values(parentID, c, sysUserID, now);
		Object[] all = new Object[v.length + 1];
		System.arraycopy(v, 0, all, 0, v.length);
		// The key goes last to fill the placeholder in the update's where clause.
		all[v.length] = Long.valueOf(c.getID());
		DbUtils.bind(stmt, all);
		// When no row is updated, the ID has no row, and this is raised as a NO_DATA_FOUND
		// SQLException; the object's timestamp is then left unchanged.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		c.setTimestamp(now);
	}

	private List<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			// The column count is taken from the metadata, so each row array fits whatever the
			// query selects.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows collected before the failure
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private long oneLong(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> r = rows(sql, values);
		// Returns -1 when there is no row or the first value is not a Number, for example the SQL
		// null that max gives over no rows; callers clamp it with Math.max(..., 0).
		return r.isEmpty() || !(r.get(0)[0] instanceof Number) ? -1L : ((Number) r.get(0)[0]).longValue();
	}

	private int update(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reports 0 rows changed when the handler returns instead of throwing.
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	private ArrayList<PackingNoteContainer> list(String whereAndOrder, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + whereAndOrder);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			// With true, every row becomes an object, including rows with neither container nor
			// type.
			return getPackingNoteContainersFromRs(rs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Gives an empty list when the handler returns instead of throwing.
			return new ArrayList<PackingNoteContainer>();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The containers of the rows of a result set with the columns of this delegate (key first);
	 * without createObjectsForAll a row without container or container type is skipped.
	 */
	@Override
	public ArrayList getPackingNoteContainersFromRs(ResultSet rs, boolean createObjectsForAll) throws SQLException, ServerArchipelException {
		ArrayList<PackingNoteContainer> al = new ArrayList<PackingNoteContainer>();
		while (rs.next()) {
			// getLong returns 0 for SQL null, so wasNull right after each read is what tells a
			// missing reference from one with the value 0.
			long containerID = rs.getLong(3);
			boolean hasContainer = !rs.wasNull();
			long typeID = rs.getLong(4);
			boolean hasType = !rs.wasNull();
			// A row is skipped only when both the container and the type are null and objects are
			// not wanted for all rows.
			if (!createObjectsForAll && !hasContainer && !hasType) {
				continue;
			}
			PackingNoteContainer c = new PackingNoteContainer(rs.getLong(1));
			c.setPackingNoteID(rs.getLong(2));
			c.setContainer(hasContainer ? new Container(containerID) : null);
			c.setContainerType(hasType ? new ContainerType(typeID) : null);
			c.setSequenceNumber(rs.getShort(5));
			c.setBagLabelIDCode(rs.getString(6));
			c.setGrossWeight(rs.getDouble(7));
			c.setTareWeight(rs.getDouble(8));
			c.setSoilPortion(rs.getDouble(9));
			c.setWeightDecimals(rs.getInt(10));
			long wc = rs.getLong(11);
			// wasNull refers to the getLong of column 11 just before it.
			c.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(wc));
			c.setWeighingSequencenr(rs.getString(12));
			c.setDeliveryScanTimestamp(rs.getTimestamp(13));
			c.setWeighingTimestamp(rs.getTimestamp(14));
			c.setSystemUserID(rs.getLong(15));
			c.setTimestamp(rs.getTimestamp(16));
			c.setDbFlag('U');
			al.add(c);
		}
		return al;
	}

	@Override
	public ArrayList<PackingNoteContainer> loadAll(long packingNoteID) throws ServerArchipelException {
		// The key breaks ties, so containers with the same sequence number keep a stable order.
		return list("where PNC.PACKINGNOTE_ID = ? order by PNC.SEQUENCENUMBER, PNC.PACKINGNOTECONTAINER_ID", packingNoteID);
	}

	/** Reads the row of the object's ID. */
	@Override
	public void load(PackingNoteContainer c) throws ServerArchipelException {
		ArrayList<PackingNoteContainer> found = list("where PNC.PACKINGNOTECONTAINER_ID = ?", c.getID());
		if (found.isEmpty()) {
			// When no row is found and the handler returns, the object is left as it was.
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		PackingNoteContainer f = found.get(0);
		// Values are copied into the caller's object one by one, so the caller's instance keeps
		// its identity and ID.
		c.setPackingNoteID(f.getPackingNoteID());
		c.setContainer(f.getContainer());
		c.setContainerType(f.getContainerType());
		c.setSequenceNumber(f.getSequenceNumber());
		c.setBagLabelIDCode(f.getBagLabelIDCode());
		c.setGrossWeight(f.getGrossWeight());
		c.setTareWeight(f.getTareWeight());
		c.setSoilPortion(f.getSoilPortion());
		c.setWeightDecimals(f.getWeightDecimals());
		c.setWeighingCategory(f.getWeighingCategory());
		c.setWeighingSequencenr(f.getWeighingSequencenr());
		c.setDeliveryScanTimestamp(f.getDeliveryScanTimestamp());
		c.setWeighingTimestamp(f.getWeighingTimestamp());
		c.setSystemUserID(f.getSystemUserID());
		c.setTimestamp(f.getTimestamp());
		c.setDbFlag('U');
	}

	@Override
	public int getNumberOfContainersPerDeliveryNote(long packingNoteID) throws ServerArchipelException {
		// count(*) always gives a row; the clamp only covers the -1 that oneLong returns when the
		// query fails.
		return (int) Math.max(oneLong("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", packingNoteID), 0L);
	}

	/** The containers of the note with their type's code as description (the callers pass the language second). */
	@Override
	/**
	 * The containers of the note with the primary ID of the container and the code of the container
	 * type, as the printed note shows them.
	 */
	public ArrayList getDeliveryNoteContainersForAsciiPrinting(long deliveryNoteId, long languageID) throws ServerArchipelException {
		// Runs one extra query per container for its primary ID and one per container type for its
		// code, so N containers cost up to 2N further queries.
		ArrayList containers = loadAll(deliveryNoteId);
		for (Object o : containers) {
			PackingNoteContainer c = (PackingNoteContainer) o;
			if (c.getContainer() != null) {
				c.getContainer().setPrimaryID(SqlRows.firstString("select PRIMARYID from CONTAINER where CONTAINER_ID = ?", c.getContainer().getID()));
			}
			if (c.getContainerType() != null) {
				c.getContainerType().setCode(SqlRows.firstString("select CODE from CONTAINERTYPE where CONTAINERTYPE_ID = ?", c.getContainerType().getID()));
			}
		}
		return containers;
	}

	/** One more than the highest sequence number on the note (1 for the first container). */
	@Override
	public short getNextAvailableSequenceNrForPackingNote(long deliveryNoteId) throws ServerArchipelException {
		// Example: sequence numbers 1, 2 and 5 give max 5 and so 6; a note without containers
		// gives SQL null, then -1, clamped to 0, and so 1.
		return (short) (Math.max(oneLong("select max(SEQUENCENUMBER) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", deliveryNoteId), 0L) + 1);
	}

	/** The delivery note of the container (primary ID) last packed, or of the bag label code; null when none. */
	@Override
	public PackingNote getPackingNoteForPackingAssistantContainer(String barcode) throws ServerArchipelException {
		// The barcode is matched against the container's primary ID or the bag label code; the
		// left join keeps bag-label rows that have no container, and max picks the highest note
		// key when the barcode is on several notes.
		long id = oneLong("select max(PNC.PACKINGNOTE_ID) from PACKINGNOTECONTAINER PNC left join CONTAINER C on C.CONTAINER_ID = PNC.CONTAINER_ID where "
				+ "C.PRIMARYID = ? or PNC.BAGLABELIDCODE = ?", barcode, barcode);
		// -1 (no match) and 0 both give null.
		return id > 0 ? new PackingNote(id) : null;
	}

	@Override
	public long onlyCreate(PackingNoteContainer container) throws ServerArchipelException {
		return create(container);
	}

	@Override
	public boolean existsProcessedPackingNoteContainer(long containerId) throws ServerArchipelException {
		// Processed means the note's status is of type PN with code 30; one such row is enough.
		return oneLong("select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID join STATUS S on "
				+ "S.STATUS_ID = PN.STATUS_ID where PNC.CONTAINER_ID = ? and S.STATUSTYPE = 'PN' and S.CODE = '30'", containerId) > 0;
	}

	@Override
	public ArrayList<PackingNote> getScannedPackingNoteForContainer(long containerId) throws ServerArchipelException {
		ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
		// Only delivery-scanned rows count; distinct gives each note once, ordered by note ID.
		for (Object[] r : rows("select distinct PACKINGNOTE_ID from PACKINGNOTECONTAINER where CONTAINER_ID = ? and DELIVERYSCANTIMESTAMP is not null "
				+ "order by 1", containerId)) {
			notes.add(new PackingNote(((Number) r[0]).longValue()));
		}
		return notes;
	}

	@Override
	public void disconnectContainerFromDN(long containerId, long packingNoteId) throws ServerArchipelException {
		// Removes every row of that container on that note, even if there are several.
		update("delete from PACKINGNOTECONTAINER where CONTAINER_ID = ? and PACKINGNOTE_ID = ?", containerId, packingNoteId);
	}

	/** The containers of the delivery notes of the stop per container (or container type), for the route assistant. */
	@Override
	public ArrayList<TransportItemDTO> getPackingNoteContainersForStop(long stopId) throws ServerArchipelException {
		ArrayList<TransportItemDTO> items = new ArrayList<TransportItemDTO>();
		// Rows are grouped per note, per barcode (the container's primary ID, or the bag label
		// when there is no container) and per type code. Each group's lowest key becomes the item
		// ID and its row count the quantity. Example: three rows of one note with bag label X and
		// type A give one item with quantity 3 and the lowest of the three keys.
		for (Object[] r : rows("select min(PNC.PACKINGNOTECONTAINER_ID), PNC.PACKINGNOTE_ID, coalesce(C.PRIMARYID, PNC.BAGLABELIDCODE), CT.CODE, count(*) "
				+ "from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID left join CONTAINER C on C.CONTAINER_ID = "
				+ "PNC.CONTAINER_ID left join CONTAINERTYPE CT on CT.CONTAINERTYPE_ID = PNC.CONTAINERTYPE_ID where PN.STOP_ID = ? group by PNC.PACKINGNOTE_ID, "
				+ "coalesce(C.PRIMARYID, PNC.BAGLABELIDCODE), CT.CODE order by 2, 3", stopId)) {
			TransportItemDTO dto = new TransportItemDTO();
			dto.setID(((Number) r[0]).longValue());
			dto.setStopID(stopId);
			dto.setPackingNoteID(((Number) r[1]).longValue());
			// The barcode is null when a row has neither a container primary ID nor a bag label.
			dto.setBarcode(r[2] == null ? null : r[2].toString());
			dto.setContainerTypeDescription(r[3] == null ? null : r[3].toString());
			dto.setQuantity(((Number) r[4]).intValue());
			items.add(dto);
		}
		return items;
	}

	@Override
	public boolean existsPackingNoteContainerForPN(long containerId, long packingNoteId) throws ServerArchipelException {
		// True when at least one row links the container to the note.
		return oneLong("select count(*) from PACKINGNOTECONTAINER where CONTAINER_ID = ? and PACKINGNOTE_ID = ?", containerId, packingNoteId) > 0;
	}

	/** Number of colli of the note with a bag label and no container. */
	@Override
	public int getNrOfBaglabelsColiForPackingNote(long packingNoteId) throws ServerArchipelException {
		// The clamp turns the -1 from oneLong into 0.
		return (int) Math.max(oneLong("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and BAGLABELIDCODE is not null and CONTAINER_ID "
				+ "is null", packingNoteId), 0L);
	}

	@Override
	public PackingNoteContainer getPackingNoteContainerFromPN(long packingNoteId) throws ServerArchipelException {
		// Because loadAll orders by sequence number, this is the container with the lowest
		// sequence number; null when the note has none.
		ArrayList<PackingNoteContainer> all = loadAll(packingNoteId);
		return all.isEmpty() ? null : all.get(0);
	}

	@Override
	public void updatePackingNoteContainerForReplacement(long packingNoteId, long containerId, long newContainerId) throws ServerArchipelException {
		// Only that container's rows on that note change; TIMESTAMP takes the database clock and
		// SYSTEMUSER_ID is not touched.
		update("update PACKINGNOTECONTAINER set CONTAINER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", newContainerId,
				packingNoteId, containerId);
	}

	/** The note of the code (note number) with its number of containers and the number it needs (CONTAINERS_NUMBER); null when unknown. */
	@Override
	public PANumberOfContainersDTO getNumberOfContainersForPackingNote(String packingNoteCode) throws ServerArchipelException {
		long number;
		try {
			// The code is trimmed before parsing, so padding is allowed; an empty or non-numeric
			// code gives null.
			number = Long.parseLong(packingNoteCode.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The newest key comes first and the loop returns at once, so when several notes share a
		// number the one with the highest key is used.
		for (Object[] r : rows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, coalesce(PN.CONTAINERS_NUMBER, 0) from PACKINGNOTE PN where PN.NOTENUMBER = ? "
				+ "order by PN.PACKINGNOTE_ID desc", number)) {
			PANumberOfContainersDTO dto = new PANumberOfContainersDTO();
			dto.setPackingNoteID(((Number) r[0]).longValue());
			dto.setNoteNumber(((Number) r[1]).longValue());
			dto.setNumberOfContainersRequired(((Number) r[2]).intValue());
			// The current container count comes from a separate query.
			dto.setNumberOfContainers(getNumberOfContainersPerDeliveryNote(dto.getPackingNoteID()));
			return dto;
		}
		return null;
	}

	/** The containers of the cancelled note are removed, except the green circle container (when given). */
	@Override
	public void deletePNContainerForCancelPackingNote(long packingNoteId, long greenCircleContainerId) throws ServerArchipelException {
		// A green circle ID of 0 or below deletes all rows of the note. Otherwise only that
		// container's rows stay. Example: with 42, rows with container 42 stay, and rows with
		// container 17 or with no container are deleted.
		update("delete from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and (? <= 0 or CONTAINER_ID is null or CONTAINER_ID <> ?)", packingNoteId,
				greenCircleContainerId, greenCircleContainerId);
	}

	/** The colli of the cancelled note that were never delivery-scanned are removed. */
	@Override
	public void deletePNContainerDSForCancelPackingNote(long packingNoteId) throws ServerArchipelException {
		// Rows with a delivery-scan timestamp are kept.
		update("delete from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and DELIVERYSCANTIMESTAMP is null", packingNoteId);
	}
}
