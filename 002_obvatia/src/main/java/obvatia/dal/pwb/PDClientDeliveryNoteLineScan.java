/*
 * Stores and queries scan records that link a unique residential item to the client delivery note
 * line it was scanned in on and the line it was scanned out on. The constructor fills the insert,
 * update, load and delete SQL, and create and store both go through createOrStore, which binds
 * values in the column order of those statements. Every read that returns full scans maps the
 * first ten columns through setFieldsFromRS, which returns the next column index so callers keep
 * reading by position. getCollection builds a joined query with correlated subqueries, can narrow
 * it to one client delivery note, and appends the criteria-derived where clause. The remaining
 * lookups return an item's latest scan or in-scan batch and the delayed or delivered items of a
 * note line, all on the connection held by Transaction.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineDelItems;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for ClientDeliveryNoteLineScan; the statement strings set in the
 * constructor and the binding order in createOrStore and setFieldsFromRS must change together.
 */
@Repository
public final class PDClientDeliveryNoteLineScan extends PersistenceDelegate<ClientDeliveryNoteLineScan>
        implements IPDClientDeliveryNoteLineScan
{
	public PDClientDeliveryNoteLineScan()
	{
        // CREATE takes the scan id first and STORE takes it last, in its where clause;
        // createOrStore relies on this to share one binding sequence for both.
        CREATE = "insert into CLIENTDELNOTELINESCAN " +
                        "(CLIENTDELNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID," +
                        "        INSCANCLIENTDELNOTELINE_ID, OUTSCANCLIENTDELNOTELINE_ID," +
                        "        INSCANTIMESTAMP, OUTSCANTIMESTAMP," +
                        "        DELAYED, SYSTEMUSER_ID, TIMESTAMP, BOXLOAD) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        STORE = "update CLIENTDELNOTELINESCAN set UNIQUERESIDENTIALITEM_LINK_ID = ?, INSCANCLIENTDELNOTELINE_ID = ?, " +
                 " OUTSCANCLIENTDELNOTELINE_ID = ?, INSCANTIMESTAMP = ?, OUTSCANTIMESTAMP = ?, " +
                 " DELAYED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, BOXLOAD = ? " +
                 "  where CLIENTDELNOTELINESCAN_ID = ?";

        // LOAD lists the same ten columns in the same order as the start of the getCollection
        // query, so setFieldsFromRS can read either result.
        LOAD = "SELECT CLIENTDELNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID," +
                "        INSCANCLIENTDELNOTELINE_ID, OUTSCANCLIENTDELNOTELINE_ID," +
                "        INSCANTIMESTAMP, OUTSCANTIMESTAMP," +
                "        DELAYED, SYSTEMUSER_ID, TIMESTAMP, BOXLOAD " +
                " FROM CLIENTDELNOTELINESCAN where CLIENTDELNOTELINESCAN_ID = ? ";

        REMOVE = "delete from CLIENTDELNOTELINESCAN where clientdelnotelinescan_id = ?";
	}

    /**
     * Builds one scan per matching row, with in-scan and out-scan notes, batches, optional packing
     * note and the item's stay filled from subquery columns; when filtered to a delivery note it
     * also loads item product data and flags.
     */
    @Override
    public ArrayList<ClientDeliveryNoteLineScan> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        ArrayList<ClientDeliveryNoteLineScan> al = null;
        // When the module is present, two packing note columns are added to the select, and the
        // column walk below must skip the same two columns to stay aligned.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
		try {
            String hlpSql = "";
            boolean isFromClientDelNote = false;
            long delNoteID = -1;
            // The note filter is taken out of the criteria before getSQLWhere runs, so it is bound
            // here as its own parameter and not turned into a generic where term; its value must
            // be a Long.
            if (sc.getConditionForField("FILTER_FOR_CLIENT_DELIVERY_NOTE") != null) {
                delNoteID = (Long) sc.getConditionForField("FILTER_FOR_CLIENT_DELIVERY_NOTE").value;
                hlpSql = " and icn.clientdeliverynote_id = ? ";
                sc.removeCondition(sc.getConditionForField("FILTER_FOR_CLIENT_DELIVERY_NOTE"));
                isFromClientDelNote = true;
            }

			// Columns 1 to 10 are the scan fields, 11 to 14 the in-scan note id, note number,
			// batch id and batch number, 15 to 18 the same for the out-scan, then 19 and 20 for
			// packing note id and number if the module is present, and last the item's stay id.
			// The outer join matches a scan once for its in-scan line and once for its out-scan
			// line; the selected columns do not depend on which line matched, so distinct folds
			// both rows into one.
			String sqlStatement = "SELECT distinct cds.CLIENTDELNOTELINESCAN_ID,\n" +
                    "       cds.UNIQUERESIDENTIALITEM_LINK_ID,\n" +
                    "       cds.INSCANCLIENTDELNOTELINE_ID,\n" +
                    "       cds.OUTSCANCLIENTDELNOTELINE_ID,\n" +
                    "       cds.INSCANTIMESTAMP,\n" +
                    "       cds.OUTSCANTIMESTAMP,\n" +
                    "       cds.DELAYED,\n" +
                    "       cds.SYSTEMUSER_ID,\n" +
                    "       cds.TIMESTAMP,\n" +
                    "       cds.BOXLOAD,\n" +
                    "       (select icl.CLIENTDELIVERINOTE_ID from clientdeliverynoteline icl where cds.inscanclientdelnoteline_id = icl.clientdeliverynoteline_id ) iclientdeliverinote_id,\n" +
                    "       (select icn.CLIENTDELIVERYNOTENUMBER from clientdeliverynote icn, clientdeliverynoteline icl where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.inscanclientdelnoteline_id = icl.clientdeliverynoteline_id) iclientdeliverynotenumber,\n" +
                    "       (select icn.BATCH_ID from clientdeliverynote icn, clientdeliverynoteline icl where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.inscanclientdelnoteline_id = icl.clientdeliverynoteline_id) ibatch_id,\n" +
                    "       (select ib.BATCHNUMBER from clientdeliverynote icn, clientdeliverynoteline icl, batch ib where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.inscanclientdelnoteline_id = icl.clientdeliverynoteline_id and ib.batch_id = icn.batch_id) ibatchnumber,\n" +
                    "       (select icl.CLIENTDELIVERINOTE_ID from clientdeliverynoteline icl where cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id ) oclientdeliverinote_id,\n" +
                    "       (select icn.CLIENTDELIVERYNOTENUMBER from clientdeliverynote icn, clientdeliverynoteline icl where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id) oclientdeliverynotenumber,\n" +
                    "       (select icn.BATCH_ID from clientdeliverynote icn, clientdeliverynoteline icl where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id) obatch_id,\n" +
                    "       (select ib.BATCHNUMBER from clientdeliverynote icn, clientdeliverynoteline icl, batch ib where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id and ib.batch_id = icn.batch_id) obatchnumber,\n" +
                    (hasRESIDENTDELNOTE ?
                    "       (select icn.PACKINGNOTE_ID from clientdeliverynote icn, clientdeliverynoteline icl where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id) opackingnote_id,\n" +
                    "       (select ip.NOTENUMBER from clientdeliverynote icn, clientdeliverynoteline icl, packingnote ip where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id and ip.packingnote_id = icn.packingnote_id) opackingnotenumber,\n" : "") +
                    "       (select URI.STAY_ID from UNIQUERESIDENTIALITEM uri where cds.UNIQUERESIDENTIALITEM_LINK_ID = URI.UNIQUERESIDENTIALITEM_ID)\n" +
                    "  from CLIENTDELNOTELINESCAN cds, clientdeliverynoteline icl, clientdeliverynote icn\n" +
                    "  where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID\n" +
                    "        and (cds.INSCANCLIENTDELNOTELINE_ID = ICL.CLIENTDELIVERYNOTELINE_ID or cds.outscanclientdelnoteline_id = icl.CLIENTDELIVERYNOTELINE_ID)\n";
            // The note filter is appended before the criteria clause, so its placeholder is
            // parameter 1 and the criteria values are bound from 2 on.
            if (isFromClientDelNote) {
                sqlStatement += hlpSql;
            }
            String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
            if (isFromClientDelNote)
                stmt.setLong(1, delNoteID );
			// doBindVariables receives the first free placeholder index: 2 when the note id took
			// index 1, else 1.
			if (sqlWhere != null)
				doBindVariables(isFromClientDelNote ? 2 : 1, stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size only sizes the list's first capacity; the list still grows with every
			// row.
			al = new ArrayList<ClientDeliveryNoteLineScan>(rs.getFetchSize());
            int idx = 1;
			while (rs.next()) {
				ClientDeliveryNoteLineScan scan = new ClientDeliveryNoteLineScan();
                if (isFromClientDelNote) {
                    // The filtered path needs the product subtype because the item is cast to
                    // UniqueResidentialItemProduct further down.
                    idx = setFieldsFromRS(rs, scan, true);
                } else
                    idx = setFieldsFromRS(rs, scan);
                // missing note lines still occupy their columns, so skip them
                if (scan.getInscanClientDeliveryNoteLine() != null) {
                    // Reads columns 11 to 14; when the in-scan line is null the four increments
                    // below move idx from 11 to 15 so the out-scan block starts at the right
                    // column.
                    scan.getInscanClientDeliveryNoteLine().setClientDeliveryNote( new ClientDeliveryNote( rs.getLong(idx++)));
                    scan.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(idx++));
                    scan.getInscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch( new Batch(rs.getLong(idx++)));
                    scan.getInscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }
                // Out-scan note data occupies columns 15 to 18 whether or not the line is present.
                if (scan.getOutscanClientDeliveryNoteLine() != null) {
                    scan.getOutscanClientDeliveryNoteLine().setClientDeliveryNote( new ClientDeliveryNote( rs.getLong(idx++)));
                    scan.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setNoteNumber(rs.getLong(idx++));
                    scan.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setBatch( new Batch(rs.getLong(idx++)));
                    scan.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().setBatchNumber(rs.getLong(idx++));
                    if (hasRESIDENTDELNOTE) {
                        // A null packing note id means the note number column is skipped unread;
                        // either way idx advances by two, ending at 21.
                        long idPN = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            scan.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().setPackingNote(new PackingNote(idPN));
                            scan.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getPackingNote().
                                    setNoteNumber(rs.getLong(idx ++));
                        } else
                            idx ++;
                    }
                } else {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    if (hasRESIDENTDELNOTE) {
                        idx++;
                        idx++;
                    }
                }
                // The stay id is the last column: 19 without the module and 21 with it, reached
                // the same way whether or not the note lines were present.
                scan.getUniqueResidentialItem().setStay(new Stay(rs.getLong(idx++)));
                if (isFromClientDelNote) {
                    ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine();
                    // Picks the note line that belongs to the filtered note: the out-scan line
                    // when its note id equals delNoteID, otherwise the in-scan line; a copy is
                    // used so the scan's own line object is not changed by the load below.
                    if (scan.getOutscanClientDeliveryNoteLine() != null && scan.getOutscanClientDeliveryNoteLine().
                            getClientDeliveryNote().getID() == delNoteID)
                        cdl = (ClientDeliveryNoteLine) scan.getOutscanClientDeliveryNoteLine().makeCopy();
                    else
                        cdl = (ClientDeliveryNoteLine) scan.getInscanClientDeliveryNoteLine().makeCopy();
                    UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) scan.getUniqueResidentialItem() ;
                    try {
                        // Loads the item's base fields, then the copied note line, and copies its
                        // product, size definition and finishing method onto the item.
                        genericLoadInfo(urip, UniqueResidentialItem.class);
                        if(cdl != null){
                            genericLoad(cdl);
                            urip.setProduct(cdl.getProduct());
                            urip.setSizeDefinition(cdl.getSizeDefinition());
                            urip.setFinishingMethod(cdl.getFinishingMethod());
                        }
                        scan.setUniqueResidentialItem(urip);
                    } catch (NoDataFoundException ex) {
                        // A missing item or line is only logged; the scan is still added, without
                        // product data.
                        ExceptionHandlerServer.handleWithLogOnly( ex,  "");
                    }
                    // Flags are loaded for every row on the filtered path, including rows whose
                    // item data was not found.
                    scan.getUniqueResidentialItem().setAllUniqueResidentialItemFlags( genericLoadAll(scan.getUniqueResidentialItem().getID(), UniqueResidentialItemFlag.class));
                }

				al.add(scan);
			}

			return al;
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			// Only the result set and statement are closed here; the connection stays with
			// Transaction.
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Reads the base scan columns with a plain UniqueResidentialItem.
     */
    private int setFieldsFromRS( ResultSet rs,  ClientDeliveryNoteLineScan scan) throws SQLException
    {
        return setFieldsFromRS(rs, scan, false);
    }

    /**
     * Maps columns 1 to 10 onto the scan and returns 11, the first column after them. Null line
     * ids become null line references, which is what later code tests to decide whether a note
     * line is present.
     */
    private int setFieldsFromRS( ResultSet rs,  ClientDeliveryNoteLineScan scan, boolean needResidItemProduct) throws SQLException
    {
        long clientDeliveryNoteLineID;
        int idx=1;
        scan.setID(rs.getLong(idx++));
        if (needResidItemProduct)
            scan.setUniqueResidentialItem(new UniqueResidentialItemProduct(rs.getLong(idx++)));
        else
            scan.setUniqueResidentialItem(new UniqueResidentialItem(rs.getLong(idx++)));
        clientDeliveryNoteLineID = rs.getLong(idx++);
        if (rs.wasNull())
            scan.setInscanClientDeliveryNoteLine(null);
        else
            scan.setInscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(clientDeliveryNoteLineID));
        clientDeliveryNoteLineID = rs.getLong(idx++);
        if (rs.wasNull())
            scan.setOutscanClientDeliveryNoteLine(null);
        else
            scan.setOutscanClientDeliveryNoteLine(new ClientDeliveryNoteLine(clientDeliveryNoteLineID));
        scan.setInscanTimestamp(rs.getTimestamp(idx++));
        scan.setOutscanTimestamp(rs.getTimestamp(idx++));
        // Only "Y" in any letter case counts as delayed; any other value, including SQL NULL,
        // gives false.
        scan.setDelayed("Y".equalsIgnoreCase(rs.getString(idx++)));
        // getLong returns 0 for a null user id, so 0 and null cannot be told apart here.
        scan.setSystemUserID(rs.getLong(idx++));
        scan.setTimestamp(rs.getTimestamp(idx++));
        scan.setBoxLoad(rs.getInt(idx++));
        return idx;
    }

    /**
     * Executes the passed statement with the scan's id as its single parameter, which fits LOAD,
     * and fills the scan from the first row.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteLineScan po) throws Exception
    {

		ClientDeliveryNoteLineScan scan = po;
		ResultSet rs = null;

		try {
			stmt.setLong(1, scan.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false)
			{
				// An empty result is reported as an SQLException carrying the NO_DATA_FOUND code,
				// the same signal createOrStore gives for an update that hits no row.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
            setFieldsFromRS(rs, scan);
		} finally {
			// Only the result set is closed; the statement is left to whoever passed it in.
			DbUtils.close(rs);
		}
	}

    @Override
    public void loadDetails(ClientDeliveryNoteLineScan po) throws ServerArchipelException
    {
    }

	/**
	 * Binds one scan row into CREATE or STORE. For a create, the new id goes to index 1, the item
	 * to 2 and box load to 10; for a store, the item goes to 1, box load to 9 and the id to 10,
	 * which is the where parameter of STORE. Returns the new id, or 0 for a store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
		long id = 0;
		int idx=1;
		ClientDeliveryNoteLineScan scan = (ClientDeliveryNoteLineScan) po;

		if (createOperation)
        {
			// The id is drawn and written onto the object before the insert runs, so the object
			// already carries it if the insert then fails.
			id = getTableNextID(Transaction.getConnection(), "CLIENTDELNOTELINESCAN");
			stmt.setLong(idx++,id);
			po.setID(id);
		}

        stmt.setLong(idx++, scan.getUniqueResidentialItem().getID());
        // A missing note line is written as SQL NULL, which setFieldsFromRS turns back into a null
        // line on reading.
        if (scan.getInscanClientDeliveryNoteLine() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, scan.getInscanClientDeliveryNoteLine().getID());
        if (scan.getOutscanClientDeliveryNoteLine() == null)
            stmt.setNull(idx++, Types.NUMERIC);
        else
            stmt.setLong(idx++, scan.getOutscanClientDeliveryNoteLine().getID());
        stmt.setTimestamp(idx++, scan.getInscanTimestamp());
        stmt.setTimestamp(idx++, scan.getOutscanTimestamp());
        stmt.setString(idx++, scan.isDelayed()?"Y":"N");
		// The user id and the change time come from the call and the clock; the scan's own values
		// for these fields are not written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(idx++, scan.getBoxLoad());

		if (createOperation == false)
			stmt.setLong(idx++, po.getID());
		int rows = stmt.executeUpdate();
		// Only updates are checked for a zero row count; an insert's row count is not checked.
		if (createOperation == false && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

    @Override
    public long create(PreparedStatement stmt, ClientDeliveryNoteLineScan po, long sysUserID) throws Exception
    {
		return createOrStore(stmt, po, sysUserID, true);
	}

    @Override
    public void store(PreparedStatement stmt, ClientDeliveryNoteLineScan po, long sysUserID) throws Exception
    {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Maps filter property names to SQL column expressions. Unknown names throw
	 * IllegalArgumentException. Batch and out-scan note columns are read through subqueries
	 * correlated on cds, since the outer query of getCollection has no aliases for them.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if (property.equals("UNIQUERESIDENTIALITEM_ID"))
			return "cds.UNIQUERESIDENTIALITEM_LINK_ID";
		else if (property.equals("DELAYED"))
			return "cds.DELAYED";
		else if (property.equals("INSCANCLIENTDELNOTELINE_ID"))
			return "cds.INSCANCLIENTDELNOTELINE_ID";
		else if (property.equals("INSCANCLIENTDELNOTENUMBER"))
			return "icn.CLIENTDELIVERYNOTENUMBER";
		else if (property.equals("INSCANTIMESTAMP"))
			return "cds.INSCANTIMESTAMP";
		else if (property.equals("INSCANBATCHNUMBER"))
			return "(select ib.BATCHNUMBER from clientdeliverynote icn, clientdeliverynoteline icl, batch ib where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.inscanclientdelnoteline_id = icl.clientdeliverynoteline_id and ib.batch_id = icn.batch_id)";
		else if (property.equals("OUTSCANCLIENTDELNOTELINE_ID"))
			return "cds.OUTSCANCLIENTDELNOTELINE_ID";
		else if (property.equals("OUTSCANCLIENTDELNOTENUMBER"))
			return "(select icn.CLIENTDELIVERYNOTENUMBER from clientdeliverynote icn, clientdeliverynoteline icl where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id)";
		else if (property.equals("OUTSCANTIMESTAMP"))
			return "cds.OUTSCANTIMESTAMP";
		else if (property.equals("OUTSCANBATCHNUMBER"))
			return "(select ib.BATCHNUMBER from clientdeliverynote icn, clientdeliverynoteline icl, batch ib where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id and ib.batch_id = icn.batch_id)";
		else if (property.equals("OUTSCANRDNNOTENUMBER"))
			return "(select ip.NOTENUMBER from clientdeliverynote icn, clientdeliverynoteline icl, packingnote ip where icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID and cds.outscanclientdelnoteline_id = icl.clientdeliverynoteline_id and ip.packingnote_id = icn.packingnote_id)";
		else
			throw new IllegalArgumentException("Wrong column property " + property);
	}
	
	/**
	 * Instance form of the static mapping, so callers that hold the delegate can resolve filter
	 * properties.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

    /**
     * Returns the batch of the item's most recent scan, by highest scan id, among scans whose
     * in-scan line belongs to a note with a batch; scans without such a chain are dropped by the
     * inner joins.
     */
    @Override
    public Batch getInscanBatch(long uriID) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        // The hint sits in a SQL line comment that runs to the end of the line, so the newline
        // after it is what keeps c.batch_id and the rest of the query in effect.
        String sqlStatement=
            " select --+ ordered index(a XIF3CLIENTDELNOTELINESCAN) index(b XPKCLIENTDELIVERYNOTELINE) index(c XIF3CLIENTDELIVERYNOTE) index(d XPKBATCH) \n " +
            " c.batch_id" +
            " from clientdelnotelinescan a , clientdeliverynoteline b, clientdeliverynote c,batch d" +
            " where a.uniqueresidentialitem_link_id = ? and a.inscanclientdelnoteline_id = b.clientdeliverynoteline_id" +
            " and b.clientdeliverinote_id = c.clientdeliverynote_id and c.batch_id = d.batch_id" +
            " order by a.clientdelnotelinescan_id desc";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, uriID );
		rs = stmt.executeQuery();

        // Only the first row, the newest matching scan, is used; no match gives null.
        if (!rs.next())
            return null;
    		Batch batch = new Batch(rs.getLong(1));
            return batch;
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
        } finally {
                DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the item's scan with the highest id, fully loaded, or null when the item has none.
     */
    @Override
    public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan(long uriID) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        String sqlStatement=
            " select max(a.clientdelnotelinescan_id)" +
            " from clientdelnotelinescan a" +
            " where a.uniqueresidentialitem_link_id = ? " ;
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, uriID );
		rs = stmt.executeQuery();

        // An aggregate query always yields one row; with no scans max gives SQL NULL, getLong
        // reads that as 0, and the id check returns null.
        if (!rs.next())
            return null;
		long id = rs.getLong(1);
        if (id <= 0)
            return null;
		ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan(id);
		loadInfo(cdnls);
        return cdnls;
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
        } finally {
                DbUtils.close(rs, stmt);
        }
    }


    /**
     * With delayed set, lists what is still owed on an in-scan line: its scans that are delayed or
     * have no out-scan line, plus rows of the delayed-lines table for that line. Otherwise it
     * lists what a delivery line handed over late: delayed scans out-scanned on it, plus
     * delayed-table rows delivered on it. Each row gives item code, note number, date and credit
     * date.
     */
    @Override
    public ArrayList getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException
    {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList result = new ArrayList();
        try {
            String sqlStatementDelayed=
                " select uri.primaryid, cd.clientdeliverynotenumber, cds.outscantimestamp, null " +

                " from clientdelnotelinescan cds " +
                "      left outer join ( " +
                "           clientdeliverynoteline cdl join clientdeliverynote cd on cdl.clientdeliverinote_id = cd.clientdeliverynote_id " +
                "      ) on cds.outscanclientdelnoteline_id = cdl.clientdeliverynoteline_id " +
                "      , uniqueresidentialitem uri " +
                " where cds.inscanclientdelnoteline_id = ? " +
                "       and (cds.delayed = 'Y' or nvl(cds.outscanclientdelnoteline_id, 0) = 0) " +
                "       and cds.uniqueresidentialitem_link_id = uri.uniqueresidentialitem_id " +

                " union all " +
                " select null, cd.clientdeliverynotenumber, cdd.delivereddate, cdd.creditdate " +
                " from clientdelnotelinedelayed cdd " +
                "      left outer join ( " +
                "           clientdeliverynoteline cdl join clientdeliverynote cd on cdl.clientdeliverinote_id = cd.clientdeliverynote_id " +
                "      ) on cdd.deliverdline_id = cdl.clientdeliverynoteline_id " +
                " where cdd.clientdeliverynoteline_id = ? "
                ;

            String sqlStatementDelivered=
                " select uri.primaryid, cd.clientdeliverynotenumber, cds.outscantimestamp, null " +
                " from clientdelnotelinescan cds " +
                "      join ( " +
                "           clientdeliverynoteline cdl join clientdeliverynote cd on cdl.clientdeliverinote_id = cd.clientdeliverynote_id " +
                "      ) on cds.inscanclientdelnoteline_id = cdl.clientdeliverynoteline_id " +
                "      , uniqueresidentialitem uri " +
                " where cds.outscanclientdelnoteline_id = ? " +
                "       and cds.delayed = 'Y' " +
                "       and cds.uniqueresidentialitem_link_id = uri.uniqueresidentialitem_id " +
                
                " union all " +
                " select null, cd.clientdeliverynotenumber, cdd.delivereddate, cdd.creditdate " +
                " from clientdelnotelinedelayed cdd " +
                "      join ( " +
                "           clientdeliverynoteline cdl join clientdeliverynote cd on cdl.clientdeliverinote_id = cd.clientdeliverynote_id " +
                "      ) on cdd.clientdeliverynoteline_id = cdl.clientdeliverynoteline_id " +
                " where cdd.deliverdline_id = ?";

            if (delayed)
                stmt = con.prepareStatement(sqlStatementDelayed);
            else
                stmt = con.prepareStatement(sqlStatementDelivered);
            // both queries bind the line id once per union branch
            stmt.setLong(1, clientDelNoteLineID );
            stmt.setLong(2, clientDelNoteLineID );
            rs = stmt.executeQuery();
            // Row ids are only a running number from 1 within this result and do not come from any
            // table.
            long id = 1;
            Timestamp time = null;
            long noteNr = 0;
            while (rs.next()) {
                ClientDeliveryNoteLineDelItems line = new ClientDeliveryNoteLineDelItems(id++);
                int idx = 1;
                line.setIDCode(rs.getString(idx ++));
                // wasNull keeps a missing note number as null, so it is not shown as 0.
                noteNr = rs.getLong(idx ++);
                if (rs.wasNull())
                    line.setNoteNumber( null);
                else
                    line.setNoteNumber( noteNr);
                time = rs.getTimestamp(idx ++);
                if (rs.wasNull())
                    line.setDelDate( null);
                else
                    line.setDelDate( time);
                time = rs.getTimestamp(idx ++);
                if (rs.wasNull())
                    line.setCreditDate( null);
                else
                    line.setCreditDate( time);
                result.add(line);
            }
            return result;
            } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return result;
            } finally {
                    DbUtils.close(rs, stmt);
            }
    }

    /**
     * Reads the item's most recent scan by change time, with the ids and scanned and counted
     * quantities of its in-scan and out-scan lines; returns null when the item has no scan.
     */
    @Override
    public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScanForSortDeviceScan(long uriID) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ClientDeliveryNoteLineScan scan = null;
        try {
            // Column layout: 1 scan id, 2 in-scan line id, 3 to 6 its quantities, 7 out-scan line
            // id, 8 to 11 its quantities. The batch joins sit inside the outer joins, so a line
            // whose note has no batch comes back as null columns.
            String sqlStatement=
            " SELECT cds.CLIENTDELNOTELINESCAN_ID, " +
                "       cds.INSCANCLIENTDELNOTELINE_ID, " +
                " ICL.QTYSCANNEDIN, ICL.QTYSCANNEDOUT, ICL.QTYCOUNTEDIN, ICL.QTYCOUNTEDOUT  " +
                ",cds.OUTSCANCLIENTDELNOTELINE_ID " +
                " ,OCL.QTYSCANNEDIN, OCL.QTYSCANNEDOUT, OCL.QTYCOUNTEDIN, OCL.QTYCOUNTEDOUT "+

                " from CLIENTDELNOTELINESCAN cds " +
                "         left outer join (CLIENTDELIVERYNOTELINE ICL join                                     (CLIENTDELIVERYNOTE icn join batch ib on icn.batch_id = ib.batch_id)" +
                "                             on icn.CLIENTDELiverynote_id = icl.CLIENTDELIVERINOTE_ID)  " +
                "              ON cds.INSCANCLIENTDELNOTELINE_ID = ICL.CLIENTDELIVERYNOTELINE_ID " +
                "         left outer join (CLIENTDELIVERYNOTELINE OCL join                                     (CLIENTDELIVERYNOTE ocn join batch ob on ocn.batch_id = ob.batch_id)" +
                "                             on ocn.CLIENTDELIVERyNOTE_ID = ocl.CLIENTDELIVERINOTE_ID)  " +
                "              ON cds.OUTSCANCLIENTDELNOTELINE_ID = OCL.CLIENTDELIVERYNOTELINE_ID " +
                "         left outer join UNIQUERESIDENTIALITEM on cds.UNIQUERESIDENTIALITEM_LINK_ID = UNIQUERESIDENTIALITEM.UNIQUERESIDENTIALITEM_ID " +
                " where UNIQUERESIDENTIALITEM.UNIQUERESIDENTIALITEM_ID = ? " +
                " order by cds.timestamp DESC "
            ;

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, uriID );
        rs = stmt.executeQuery();
        int idx = 1;
        // only the most recent scan is used
        if (rs.next()) {
            // The scan is built from its id only; item, timestamps and other scan fields are not
            // filled.
            scan = new ClientDeliveryNoteLineScan ( rs.getLong(idx++));
            long idInscan = rs.getLong(idx++);
            if (!rs.wasNull()) {
                scan.setInscanClientDeliveryNoteLine(new ClientDeliveryNoteLine (idInscan));
                // getInt reads a null quantity as 0.
                scan.getInscanClientDeliveryNoteLine().setQtyScannedIn(rs.getInt(idx++));
                scan.getInscanClientDeliveryNoteLine().setQtyScannedOut(rs.getInt(idx++));
                scan.getInscanClientDeliveryNoteLine().setQtyCountedIn(rs.getInt(idx++));
                scan.getInscanClientDeliveryNoteLine().setQtyCountedOut(rs.getInt(idx++));
            } else {
                // Skipping the four quantity columns keeps idx at 7 for the out-scan line id when
                // the in-scan line is absent.
                idx++;
                idx++;
                idx++;
                idx++;
            }

            long idOutscan = rs.getLong(idx++);
            if (!rs.wasNull()) {
                scan.setOutscanClientDeliveryNoteLine(new ClientDeliveryNoteLine (idOutscan));
                scan.getOutscanClientDeliveryNoteLine().setQtyScannedIn(rs.getInt(idx++));
                scan.getOutscanClientDeliveryNoteLine().setQtyScannedOut(rs.getInt(idx++));
                scan.getOutscanClientDeliveryNoteLine().setQtyCountedIn(rs.getInt(idx++));
                scan.getOutscanClientDeliveryNoteLine().setQtyCountedOut(rs.getInt(idx++));
            } else {
                idx++;
                idx++;
                idx++;
                idx++;
            }
        }
            return scan;
        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return scan;
        } finally {
                DbUtils.close(rs, stmt);
        }
    }

}
