/*
 * Maps packing boxes of a cleanroom batch to rows of the CLEANROOMBATCHPKBOX table, and builds the
 * per-product content list used for one box label. The constructor loads the inherited statement
 * fields from the static SQL builders. create and store both go through createOrStore, so its bind
 * order must follow the column order of the insert and update text. getCollection and loadInfo
 * read the same seven columns in the same order and attach customer and batch objects that hold
 * only IDs; loadDetails then fills those through genericLoad. getNextBoxLabelNumber and
 * getProductsForBoxLabel run their own queries on the connection from Transaction.getConnection
 * and close their statements themselves.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.CleanroomBatchPKBox;
import obvatia.bl.ors.CleanroomBatchPKBoxQty;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The annotation registers the class with Spring as a repository component; callers use it through
 * IPDCleanroomBatchPKBox.
 */
@Repository
public final class PDCleanroomBatchPKBox extends PersistenceDelegate<CleanroomBatchPKBox>
		implements IPDCleanroomBatchPKBox
{

	/**
	 * The SQL text comes from static builders and does not depend on instance state, so every
	 * instance holds identical statements.
	 */
	public PDCleanroomBatchPKBox()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		// LOAD has a single placeholder, the record ID, which loadInfo binds at parameter 1 before
		// reading the row.
		LOAD = getSQLSelectOneRecord();
		// This query ends in FOR UPDATE, so running it locks the selected row until the
		// surrounding transaction commits or rolls back.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}

	/**
	 * Builds one CleanroomBatchPKBox per selected row. Related customer and batch objects carry
	 * only their IDs, and nothing is loaded for them here.
	 */
	@Override
	public ArrayList<CleanroomBatchPKBox> getCollection(final SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CleanroomBatchPKBox> al = null;

		try {
			// The base query ends in where 0=0, so a filter can be attached with AND without first
			// checking for an existing WHERE. For example, if getSQLWhere returns a clause C, the
			// text becomes the base select followed by AND C.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere( sc );
			if (sqlWhere != null)
			{
				// A null result from getSQLWhere means no filter, and the bare select then returns
				// every row of the table.
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement( sqlStatement );
			// The bare select has no placeholders, so values are bound only when a filter clause
			// was appended.
			if (sqlWhere != null)
			{
				doBindVariables( stmt, sc );
			}
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and may be 0. The list grows as rows are added
			// either way.
			al = new ArrayList<>(rs.getFetchSize());
			int index;
			while (rs.next())
			{
				// Columns are read by position, so this order must match getSQLSelectAll: ID,
				// customer, box number, deleted flag, batch, user, timestamp.
				index = 1;
				long id = rs.getLong(index);
				index++;
				CleanroomBatchPKBox cleanroombatchpkbox = new CleanroomBatchPKBox(id);
				// Customer and batch are created from their IDs only; loadDetails replaces them
				// with full records.
				cleanroombatchpkbox.setCleanroomBatchCustomer(new CleanroomBatchCustomer(rs.getLong(index++)));
				cleanroombatchpkbox.setBoxNumber(rs.getLong(index++));
				// Only the exact string Y counts as deleted. N, null or any other value reads as
				// not deleted.
				cleanroombatchpkbox.setDeleted("Y".equals(rs.getString(index++)));
				cleanroombatchpkbox.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
				cleanroombatchpkbox.setSystemUserID(rs.getLong(index++));
				cleanroombatchpkbox.setTimestamp(rs.getTimestamp(index++));
				al.add(cleanroombatchpkbox);
			}
		} catch (Exception e) {
			// Every failure, SQL or not, goes to the central server handler instead of propagating
			// from here directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed here. The connection belongs to the transaction
			// and stays open.
			DbUtils.close( rs, stmt );
		}
		return al;
	}

	/**
	 * Fills an object that already has its ID, using the LOAD statement prepared by the caller.
	 * The caller owns the statement, so only the result set is closed here.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchPKBox cleanroombatchpkbox) throws Exception
	{
		int index = 1;
		ResultSet rs = null;
		try {
			// The single placeholder in getSQLSelectOneRecord is the record ID.
			stmt.setLong(index, cleanroombatchpkbox.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Reading starts at column 2 because column 1 is the ID the object already holds.
				// The remaining order matches getSQLSelectOneRecord.
				index = 2;
				cleanroombatchpkbox.setCleanroomBatchCustomer(new CleanroomBatchCustomer(rs.getLong(index++)));
				cleanroombatchpkbox.setBoxNumber(rs.getLong(index++));
				cleanroombatchpkbox.setDeleted("Y".equals(rs.getString(index++)));
				cleanroombatchpkbox.setCleanroomBatch(new CleanroomBatch(rs.getLong(index++)));
				cleanroombatchpkbox.setSystemUserID(rs.getLong(index++));
				cleanroombatchpkbox.setTimestamp(rs.getTimestamp(index++));
			}
			else
			{
				// An unknown ID raises an SQLException whose vendor code is
				// ExceptionHandlerServer.NO_DATA_FOUND, the same code createOrStore raises for an
				// update that matches no row.
				throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close( rs );
		}
	}


	/**
	 * Replaces the ID-only customer and batch references with fully loaded records through
	 * genericLoad. A null reference is skipped instead of loaded.
	 */
	@Override
	public void loadDetails(CleanroomBatchPKBox cleanroombatchpkbox) throws ServerArchipelException
	{
		if (cleanroombatchpkbox.getCleanroomBatchCustomer() != null)
			genericLoad(cleanroombatchpkbox.getCleanroomBatchCustomer());
		if (cleanroombatchpkbox.getCleanroomBatch() != null)
			genericLoad(cleanroombatchpkbox.getCleanroomBatch());
	}

	/**
	 * Binds and runs the insert when createOperation is true, otherwise the update. Both take the
	 * same six data values in the same order; the insert puts the ID first and the update puts it
	 * last in its where clause. Returns the generated ID on create and 0 on store. The customer
	 * and batch references must be non-null, because their IDs are read directly.
	 */
	public long createOrStore(PreparedStatement stmt, CleanroomBatchPKBox cleanroombatchpkbox, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;

		int index = 1;
		if (createOperation)
		{
			try
			{
				// The ID is drawn from the table's next-ID source before the insert runs. The
				// object is given it right away, so it still carries the new ID if the insert
				// later fails.
				id = getTableNextID( "CLEANROOMBATCHPKBOX" );
			}
			catch( Exception ex )
			{
				// Any failure while getting the ID surfaces as an SQLException carrying the
				// localized text stored under msgFail_to_get_nextID.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			cleanroombatchpkbox.setID(id);
			// On create the ID takes parameter 1, so the data values occupy 2 to 7. On store they
			// occupy 1 to 6 and the ID takes 7.
			stmt.setLong(index, cleanroombatchpkbox.getID());
			index++;
		}
		// Data values bind in the column order of getSQLInsert and getSQLUpdate: customer, box
		// number, deleted flag, batch, user, timestamp.
		stmt.setLong(index++, cleanroombatchpkbox.getCleanroomBatchCustomer().getID());
		stmt.setLong(index++, cleanroombatchpkbox.getBoxNumber());
		// The flag is written as Y or N, which matches the Y test used when reading it back.
		stmt.setString(index++, cleanroombatchpkbox.isDeleted() ?"Y":"N");
		stmt.setLong(index++, cleanroombatchpkbox.getCleanroomBatch().getID());
		stmt.setLong(index++, sysUserID);
		// The stored user is the sysUserID argument and the stored time is the server's current
		// time. The object's own user and timestamp fields are not written.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Only the update has the trailing where CLEANROOMBATCHPKBOX_ID = ? placeholder; the
		// insert ends at the timestamp.
		if (!createOperation)
			stmt.setLong(index++, cleanroombatchpkbox.getID());

		int rows = stmt.executeUpdate();
		// An update that touches no row means the ID does not exist, and it raises NO_DATA_FOUND
		// like loadInfo. The row count of an insert is not checked.
		if (!createOperation && rows == 0)
		{
			throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchPKBox cleanroombatchpkbox, long sysUserID) throws Exception
	{
		// Returns the ID generated inside createOrStore, which is also set on the object.
		return createOrStore(stmt, cleanroombatchpkbox, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchPKBox cleanroombatchpkbox, long sysUserID) throws Exception
	{
		// The return value of createOrStore is 0 for updates, so it is dropped.
		createOrStore(stmt, cleanroombatchpkbox, sysUserID, false);
	}

	//@formatter:off
	private static String getSQLSelectAll()
	{
		// getCollection reads this select list by position and appends its filter after where 0=0.
		// Adding or reordering a column means changing those reads as well.
		return " select CLEANROOMBATCHPKBOX_ID, CLEANROOMBATCHCUSTOMER_ID, BOXNUMBER, DELETED, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP "
		+ " from CLEANROOMBATCHPKBOX "
		+ " where 0=0";
	}
	private static String getSQLSelectOneRecord()
	{
		// Same columns as getSQLSelectAll. loadInfo binds the ID and reads from column 2 onward.
		return " select CLEANROOMBATCHPKBOX_ID, CLEANROOMBATCHCUSTOMER_ID, BOXNUMBER, DELETED, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP "
		+ " from CLEANROOMBATCHPKBOX "
		+ " where CLEANROOMBATCHPKBOX_ID = ? ";
	}
	private static String getSQLInsert()
	{
		// Seven columns with the ID first. getParams(7) supplies the values list, and
		// createOrStore binds the values in this column order.
		return new StringBuilder(" insert into CLEANROOMBATCHPKBOX ")
				.append(" (CLEANROOMBATCHPKBOX_ID, CLEANROOMBATCHCUSTOMER_ID, BOXNUMBER, DELETED, CLEANROOMBATCH_ID, SYSTEMUSER_ID, TIMESTAMP ) ")
				.append(" values ( ")
				.append(getParams(7))
				.append(" )")
				.toString();
	}
	private static String getSQLUpdate()
	{
		// Sets six columns and keys on the ID, which is the seventh and last parameter.
		return " update CLEANROOMBATCHPKBOX "
		+ " set "
		+ " CLEANROOMBATCHCUSTOMER_ID = ?, BOXNUMBER = ?, DELETED = ?, CLEANROOMBATCH_ID = ? "
		+ ",SYSTEMUSER_ID = ?, TIMESTAMP = ? "
		+ " where CLEANROOMBATCHPKBOX_ID = ? ";
	}
	private static String getSQLDelete()
	{
		// Takes the record ID as its only parameter.
		return " delete from CLEANROOMBATCHPKBOX where CLEANROOMBATCHPKBOX_ID = ? ";
	}
	private static String getLockAndGetUpdateInfo()
	{
		// Returns the stored user and timestamp while locking the row, so nobody else can change
		// it before the transaction ends.
		return " select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHPKBOX where CLEANROOMBATCHPKBOX_ID = ? for update ";
	}
	//@formatter:on

	@Override
	public int getNextBoxLabelNumber(final long cleanroomBatchID) throws ServerArchipelException
	{
		// Returns one more than the highest box number in the batch, or 1 when the batch has no
		// boxes. Over no rows, max still yields one row holding NULL, so wasNull skips the early
		// return. For example, boxes 1, 2 and 5 give 6. Boxes flagged as deleted still count,
		// because the query does not filter on DELETED.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// The aggregate always returns exactly one row, even when the batch has no boxes.
			String sqlStatement = "select max(box.boxnumber) from cleanroombatchpkbox box where box.cleanroombatch_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				int quantity = rs.getInt(1);
				if (!rs.wasNull()) { return quantity + 1; }
			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached when the maximum was NULL, meaning the batch has no box yet, so numbering starts
		// at 1.
		return 1;

	}

	/**
	 * Lists the lines of box boxNumber in batch cleanroomBatchID for one distribution point. Each
	 * line is one product, finishing method and size, and may be expected, already packed, or
	 * both. When showAdditionalBatches is true, the list also holds lines from other batches
	 * delivered on the same date and route. It further holds packed lines that are not part of
	 * their box customer's expected content. Descriptions come in the session language. The list
	 * starts empty, so a query that matches nothing returns an empty list.
	 */
	@Override
	public List<CleanroomBatchPKBoxQty> getProductsForBoxLabel(final long cleanroomBatchID, final long distributionPointID,
				final int boxNumber, final boolean showAdditionalBatches) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchPKBoxQty> cleanroomBatchBoxQty = new ArrayList<CleanroomBatchPKBoxQty>();

		try {

			// PRODUCTS unions expected lines from count content and from unique-item content,
			// grouped by parent product, finishing method and size and marked with -1 as batch ID,
			// number and status. With showAdditionalBatches it adds the same two sources for other
			// batches at the same distribution point, delivery date and route, limited to three
			// statuses and to lines not yet in a box with this number. BOX holds this box's
			// quantity lines. The full outer join keeps expected-only, packed-only and matched
			// lines, and NVL prefers the PRODUCTS value.
			String sqlStatement = new StringBuilder("select BOX.CLEANROOMBATCHPKBOXQTY_ID,")
						.append("       BOX.CLEANROOMBATCHPKBOX_ID,")
						.append("       BOX.QUANTITY,")
						.append("       BOX.DELETED,")
						.append("       BOX.SYSTEMUSER_ID,")
						.append("       BOX.TIMESTAMP, ")
						.append(showAdditionalBatches
									? "       case          when BOX.CLEANROOMBATCHPKBOX_ID is null then"
												+ "           (select CBCUST.CLEANROOMBATCHCUSTOMER_ID"
												+ "              from CLEANROOMBATCHCUSTOMER CBCUST"
												+ "             where CBCUST.CLEANROOMBATCH_ID = ?"
												+ "               and CBCUST.DISTRIBUTIONPOINT_LINK_ID = ?"
												+ "               and ROWNUM = 1)"
												+ "          else"
												+ "           NVL(PRODUCTS.CLEANROOMBATCHCUSTOMER_ID, BOX.CLEANROOMBATCHCUSTOMER_ID)"
												+ "        end CLEANROOMBATCHCUSTOMER_ID, "
									: "	NVL(PRODUCTS.CLEANROOMBATCHCUSTOMER_ID, BOX.CLEANROOMBATCHCUSTOMER_ID), ")
						.append(" 			NVL(PRODUCTS.PRODUCTID, BOX.PRODUCT_LINK_ID), ")
						.append("       NVL(PRODUCTS.PRODUCTCODE, BOX.PRODUCTCODE), ")
						.append("       NVL(PRODUCTS.FINISHINGMETHODID, BOX.FINISHINGMETHOD_ID), ")
						.append("       NVL(PRODUCTS.FINISHINGMETHODCODE, BOX.FINISHINGMETHODCODE), ")
						.append("       NVL(PRODUCTS.FINISHMETHDESC, BOX.FINISHMETHDESC), ")
						.append("       NVL(PRODUCTS.SIZEID, BOX.SIZEID), ")
						.append("       NVL(PRODUCTS.SIZECODE, BOX.SIZECODE), ")
						.append("       NVL(PRODUCTS.SIZEDESC, BOX.SIZEDESC), ")
						.append("       NVL(PRODUCTS.PARENTPRODUCTDESC, BOX.PARENTPRODUCTDESC), ")
						.append("			  case ")
						.append("         when BOX.QTYCLEANROOMBATCHCUSTOMER_ID is not null then ")
						.append("          BOX.QTYCLEANROOMBATCHCUSTOMER_ID ")
						.append("         when PRODUCTS.CLEANROOMBATCH_ID <> -1 then ")
						.append("          PRODUCTS.CLEANROOMBATCHCUSTOMER_ID ")
						.append("         else ")
						.append("          null ")
						.append("       end QTYCLEANROOMBATCHCUSTOMER_ID, ")
						.append("				NVL(DECODE(PRODUCTS.CLEANROOMBATCH_ID, ")
						.append("                  -1, ")
						.append("                  BOX.CLEANROOMBATCH_ID, ")
						.append("                  PRODUCTS.CLEANROOMBATCH_ID), ")
						.append("           BOX.CLEANROOMBATCH_ID), ")
						.append("       NVL(DECODE(PRODUCTS.CLEANROOMBATCHNUMBER, ")
						.append("                  -1, ")
						.append("                  BOX.CLEANROOMBATCHNUMBER, ")
						.append("                  PRODUCTS.CLEANROOMBATCHNUMBER), ")
						.append("           BOX.CLEANROOMBATCHNUMBER), ")
						.append("       NVL(DECODE(PRODUCTS.BATCHSTATUS, ")
						.append("                  -1, ")
						.append("                  BOX.BATCHSTATUS, ")
						.append("                  PRODUCTS.BATCHSTATUS), ")
						.append("           BOX.BATCHSTATUS), ")
						.append("				(select sum(BQ.QUANTITY) ")
						.append("          from CLEANROOMBATCHPKBOXQTY BQ, ")
						.append("               CLEANROOMBATCHPKBOX    B, ")
						.append("               CLEANROOMBATCHCUSTOMER CCB, ")
						.append("               CLEANROOMBATCHCUSTOMER CCBQ ")
						.append("         where B.CLEANROOMBATCHPKBOX_ID = BQ.CLEANROOMBATCHPKBOX_ID ")
						.append("           and CCB.CLEANROOMBATCHCUSTOMER_ID = B.CLEANROOMBATCHCUSTOMER_ID ")
						.append("           and CCB.CLEANROOMBATCH_ID = ")
						.append("               NVL(DECODE(PRODUCTS.CLEANROOMBATCH_ID, ")
						.append("                          -1, ")
						.append("                          BOX.CLEANROOMBATCH_ID, ")
						.append("                          PRODUCTS.CLEANROOMBATCH_ID), ")
						.append("                   BOX.CLEANROOMBATCH_ID) ")
						.append("           and BQ.CLEANROOMBATCHCUSTOMER_ID = CCBQ.CLEANROOMBATCHCUSTOMER_ID ")
						.append("           and CCBQ.CLEANROOMBATCH_ID = ? ")
						.append("           and BQ.PRODUCT_LINK_ID = PRODUCTS.PRODUCTID ")
						.append("           and BQ.FINISHINGMETHOD_ID = PRODUCTS.FINISHINGMETHODID ")
						.append("           and BQ.SIZEDEFINITION_ID = PRODUCTS.SIZEID ) ITEMS_IN_AN_ADDITIONAL_BATCH ")
						.append("  from (select -1 CLEANROOMBATCH_ID, ")
						.append("               CBC.CLEANROOMBATCHCUSTOMER_ID CLEANROOMBATCHCUSTOMER_ID, ")
						.append("               -1 BATCHSTATUS, ")
						.append("               -1 CLEANROOMBATCHNUMBER, ")
						.append("               PARENTPRODUCT.PRODUCT_ID PRODUCTID, ")
						.append("               PARENTPRODUCT.CODE PRODUCTCODE, ")
						.append("               FM.FINISHINGMETHOD_ID FINISHINGMETHODID, ")
						.append("               FM.CODE FINISHINGMETHODCODE, ")
						.append("               (select PD.DESCRIPTION ")
						.append("                  from PRODUCT_DESC PD ")
						.append("                 where PD.PRODUCT_ID = PARENTPRODUCT.PRODUCT_ID ")
						.append("                   and PD.LANGUAGE_ID = ?) PARENTPRODUCTDESC, ")
						.append("               (select FINISHINGMETHOD_DESC.DESCRIPTION ")
						.append("                  from FINISHINGMETHOD_DESC ")
						.append("                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = ")
						.append("                       FM.FINISHINGMETHOD_ID ")
						.append("                   and LANGUAGE_ID = ?) FINISHMETHDESC, ")
						.append("               SD.SIZEDEFINITION_ID SIZEID, ")
						.append("               SD.CODE SIZECODE, ")
						.append("               (select sizedefinition_desc.DESCRIPTION ")
						.append("                  from sizedefinition_desc ")
						.append("                 where sizedefinition_desc.SIZEDEFINITION_ID = ")
						.append("                       SD.SIZEDEFINITION_ID ")
						.append("                   and LANGUAGE_ID = ?) SIZEDESC ")
						.append("          from CLEANROOMBATCHCUSTOMER     CBC, ")
						.append("               CLEANROOMBATCH             CB, ")
						.append("               CLEANROOMBATCHCOUNTCONTENT CBCOUNT, ")
						.append("               PRODUCT                    P, ")
						.append("               PRODUCT                    PARENTPRODUCT, ")
						.append("               FINISHINGMETHOD            FM, ")
						.append("               SIZEDEFINITION             SD ")
						.append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
						.append("           and CBC.CLEANROOMBATCH_ID = ? ")
						.append("           and CBC.DISTRIBUTIONPOINT_LINK_ID = ? ")
						.append("           and CBC.CLEANROOMBATCHCUSTOMER_ID = ")
						.append("               CBCOUNT.CLEANROOMBATCHCUSTOMER_ID ")
						.append("           and CBCOUNT.PRODUCT_LINK_ID = P.PRODUCT_ID ")
						.append("           and P.PARENTPRODUCT_ID = PARENTPRODUCT.PRODUCT_ID ")
						.append("           and FM.FINISHINGMETHOD_ID = CBCOUNT.FINISHINGMETHOD_ID ")
						.append("           and SD.SIZEDEFINITION_ID = CBCOUNT.SIZEDEFINITION_LINK_ID ")
						.append("         group by CBC.CLEANROOMBATCH_ID, ")
						.append("                  CBC.CLEANROOMBATCHCUSTOMER_ID, ")
						.append("                  CB.BATCHSTATUS, ")
						.append("								 CB.CLEANROOMBATCHNUMBER, ")
						.append("                  PARENTPRODUCT.PRODUCT_ID, ")
						.append("                  PARENTPRODUCT.CODE, ")
						.append("                  FM.FINISHINGMETHOD_ID, ")
						.append("                  FM.CODE, ")
						.append("                  SD.SIZEDEFINITION_ID, SD.CODE ")
						.append("        union all ")
						.append("        select -1 CLEANROOMBATCH_ID, ")
						.append("               CBC.CLEANROOMBATCHCUSTOMER_ID CLEANROOMBATCHCUSTOMER_ID, ")
						.append("               -1 BATCHSTATUS, ")
						.append("               -1 CLEANROOMBATCHNUMBER, ")
						.append("               PARENTPRODUCT.PRODUCT_ID PRODUCTID, ")
						.append("               PARENTPRODUCT.CODE PRODUCTCODE, ")
						.append("               FM.FINISHINGMETHOD_ID FINISHINGMETHODID, ")
						.append("               FM.CODE FINISHINGMETHODCODE, ")
						.append("               (select PD.DESCRIPTION ")
						.append("                  from PRODUCT_DESC PD ")
						.append("                 where PD.PRODUCT_ID = PARENTPRODUCT.PRODUCT_ID ")
						.append("                   and PD.LANGUAGE_ID = ?) PARENTPRODUCTDESC, ")
						.append("               (select FINISHINGMETHOD_DESC.DESCRIPTION ")
						.append("                  from FINISHINGMETHOD_DESC ")
						.append("                 where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = ")
						.append("                       FM.FINISHINGMETHOD_ID ")
						.append("                   and LANGUAGE_ID = ?) FINISHMETHDESC, ")
						.append("               SD.SIZEDEFINITION_ID SIZEID, ")
						.append("               SD.CODE SIZECODE, ")
						.append("               (select sizedefinition_desc.DESCRIPTION ")
						.append("                  from sizedefinition_desc ")
						.append("                 where sizedefinition_desc.SIZEDEFINITION_ID = ")
						.append("                       SD.SIZEDEFINITION_ID ")
						.append("                   and LANGUAGE_ID = ?) SIZEDESC ")
						.append("          from CLEANROOMBATCHCUSTOMER CBC, ")
						.append("               CLEANROOMBATCH         CB, ")
						.append("               CLEANROOMBATCHCONTENT  CBCONTENT, ")
						.append("               PRODUCT                P, ")
						.append("               PRODUCT                PARENTPRODUCT, ")
						.append("               FINISHINGMETHOD        FM, ")
						.append("               SIZEDEFINITION             SD, ")
						.append("               UNIQUEITEM             UI ")
						.append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
						.append("           and CBC.CLEANROOMBATCH_ID = ? ")
						.append("           and CBC.DISTRIBUTIONPOINT_LINK_ID = ? ")
						.append("           and CBC.CLEANROOMBATCHCUSTOMER_ID = ")
						.append("               CBCONTENT.CLEANROOMBATCHCUSTOMER_ID ")
						.append("           and CBCONTENT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ")
						.append("           and UI.PRODUCT_ID = P.PRODUCT_ID ")
						.append("           and P.PARENTPRODUCT_ID = PARENTPRODUCT.PRODUCT_ID ")
						.append("           and FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID ")
						.append("           and SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID ")
						.append("         group by CBC.CLEANROOMBATCH_ID, ")
						.append("                  CBC.CLEANROOMBATCHCUSTOMER_ID, ")
						.append("                  CB.BATCHSTATUS, ")
						.append("								 CB.CLEANROOMBATCHNUMBER, ")
						.append("                  PARENTPRODUCT.PRODUCT_ID, ")
						.append("                  PARENTPRODUCT.CODE, ")
						.append("                  FM.FINISHINGMETHOD_ID, ")
						.append("                  FM.CODE, ")
						.append("                  SD.SIZEDEFINITION_ID, SD.CODE ")
						.append(showAdditionalBatches
									? ("        union all"
												+ "         select CBC.CLEANROOMBATCH_ID,"
												+ "                CBC.CLEANROOMBATCHCUSTOMER_ID CLEANROOMBATCHCUSTOMER_ID,"
												+ "                CB.BATCHSTATUS,"
												+ "                CB.CLEANROOMBATCHNUMBER,"
												+ "                PARENTPRODUCT.PRODUCT_ID PRODUCTID,"
												+ "                PARENTPRODUCT.CODE PRODUCTCODE,"
												+ "                FM.FINISHINGMETHOD_ID FINISHINGMETHODID,"
												+ "                FM.CODE FINISHINGMETHODCODE,"
												+ "                (select PD.DESCRIPTION"
												+ "                   from PRODUCT_DESC PD"
												+ "                  where PD.PRODUCT_ID = PARENTPRODUCT.PRODUCT_ID"
												+ "                    and PD.LANGUAGE_ID = ?) PARENTPRODUCTDESC,"
												+ "                (select FINISHINGMETHOD_DESC.DESCRIPTION"
												+ "                   from FINISHINGMETHOD_DESC"
												+ "                  where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID ="
												+ "                        FM.FINISHINGMETHOD_ID"
												+ "                    and LANGUAGE_ID = ?) FINISHMETHDESC,"
												+ "                SD.SIZEDEFINITION_ID SIZEID,"
												+ "                SD.CODE SIZECODE,"
												+ "                (select sizedefinition_desc.DESCRIPTION"
												+ "                   from sizedefinition_desc"
												+ "                  where sizedefinition_desc.SIZEDEFINITION_ID ="
												+ "                        SD.SIZEDEFINITION_ID"
												+ "                    and LANGUAGE_ID = ?) SIZEDESC"
												+ "           from CLEANROOMBATCHCUSTOMER     CBC,"
												+ "                CLEANROOMBATCH             CB,"
												+ "                CLEANROOMBATCHCOUNTCONTENT CBCOUNT,"
												+ "                PRODUCT                    P,"
												+ "                PRODUCT                    PARENTPRODUCT,"
												+ "                FINISHINGMETHOD            FM,"
												+ "                SIZEDEFINITION             SD"
												+ "          where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID"
												+ "            and CBC.CLEANROOMBATCH_ID in"
												+ "                (select A.CLEANROOMBATCH_ID"
												+ "                   from CLEANROOMBATCH         A,"
												+ "                        CLEANROOMBATCHCUSTOMER B,"
												+ "                        CLEANROOMBATCH         CB1,"
												+ "                        CLEANROOMBATCHCUSTOMER CBC1"
												+ "                  where A.CLEANROOMBATCH_ID = B.CLEANROOMBATCH_ID"
												+ "                    and B.DISTRIBUTIONPOINT_LINK_ID = ?"
												+ "                    and B.DISTRIBUTIONPOINT_LINK_ID ="
												+ "                        CBC1.DISTRIBUTIONPOINT_LINK_ID"
												+ "                    and CB1.CLEANROOMBATCH_ID = CBC1.CLEANROOMBATCH_ID"
												+ "                    and CB1.CLEANROOMBATCH_ID = ?"
												+ "                    and CBC1.DELIVERYDATE = B.DELIVERYDATE"
												+ "                    and CBC1.DELIVERYROUTE_ID = B.DELIVERYROUTE_ID"
												+ "                    and B.DISTRIBUTIONPOINT_LINK_ID ="
												+ "                        CBC1.DISTRIBUTIONPOINT_LINK_ID"
												+ "                    and A.CLEANROOMBATCH_ID <> CB1.CLEANROOMBATCH_ID)"
												+ "            and CBC.DISTRIBUTIONPOINT_LINK_ID = ?"
												+ "            and CBC.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                CBCOUNT.CLEANROOMBATCHCUSTOMER_ID"
												+ "            and CBCOUNT.PRODUCT_LINK_ID = P.PRODUCT_ID"
												+ "            and P.PARENTPRODUCT_ID = PARENTPRODUCT.PRODUCT_ID"
												+ "            and FM.FINISHINGMETHOD_ID = CBCOUNT.FINISHINGMETHOD_ID"
												+ "            and SD.SIZEDEFINITION_ID = CBCOUNT.SIZEDEFINITION_LINK_ID"
												+ "            and CB.BATCHSTATUS in (?, ?, ?) "
												+ " 					and not exists"
												+ "                (select 1"
												+ "                   from CLEANROOMBATCHPKBOXQTY BQ,"
												+ "                        CLEANROOMBATCHPKBOX    B,"
												+ "                        CLEANROOMBATCHCUSTOMER CC"
												+ "                  where B.CLEANROOMBATCHPKBOX_ID = BQ.CLEANROOMBATCHPKBOX_ID"
												+ "                    and CC.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                        B.CLEANROOMBATCHCUSTOMER_ID"
												+ "                    and CC.CLEANROOMBATCH_ID = ?"
												+ "                    and BQ.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                        CBC.CLEANROOMBATCHCUSTOMER_ID "
												+ "										and BQ.PRODUCT_LINK_ID = PARENTPRODUCT.PRODUCT_ID"
												+ "                    and BQ.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID"
												+ "                    and BQ.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
												+ "										and B.BOXNUMBER = ?)"
												+ "          group by CBC.CLEANROOMBATCH_ID,"
												+ "                   CBC.CLEANROOMBATCHCUSTOMER_ID,"
												+ "                   CB.BATCHSTATUS, "
												+ "									 CB.CLEANROOMBATCHNUMBER,"
												+ "                   PARENTPRODUCT.PRODUCT_ID,"
												+ "                   PARENTPRODUCT.CODE,"
												+ "                   FM.FINISHINGMETHOD_ID,"
												+ "                   FM.CODE,"
												+ "                   SD.SIZEDEFINITION_ID, SD.CODE"
												+ "         union all"
												+ "         select CBC.CLEANROOMBATCH_ID,"
												+ "                CBC.CLEANROOMBATCHCUSTOMER_ID CLEANROOMBATCHCUSTOMER_ID,"
												+ "                CB.BATCHSTATUS,"
												+ "                CB.CLEANROOMBATCHNUMBER,"
												+ "                PARENTPRODUCT.PRODUCT_ID PRODUCTID,"
												+ "                PARENTPRODUCT.CODE PRODUCTCODE,"
												+ "                FM.FINISHINGMETHOD_ID FINISHINGMETHODID,"
												+ "                FM.CODE FINISHINGMETHODCODE,"
												+ "                (select PD.DESCRIPTION"
												+ "                   from PRODUCT_DESC PD"
												+ "                  where PD.PRODUCT_ID = PARENTPRODUCT.PRODUCT_ID"
												+ "                    and PD.LANGUAGE_ID = ?) PARENTPRODUCTDESC,"
												+ "                (select FINISHINGMETHOD_DESC.DESCRIPTION"
												+ "                   from FINISHINGMETHOD_DESC"
												+ "                  where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID ="
												+ "                        FM.FINISHINGMETHOD_ID"
												+ "                    and LANGUAGE_ID = ?) FINISHMETHDESC,"
												+ "                SD.SIZEDEFINITION_ID SIZEID,"
												+ "                SD.CODE SIZECODE,"
												+ "                (select sizedefinition_desc.DESCRIPTION"
												+ "                   from sizedefinition_desc"
												+ "                  where sizedefinition_desc.SIZEDEFINITION_ID ="
												+ "                        SD.SIZEDEFINITION_ID"
												+ "                    and LANGUAGE_ID = ?) SIZEDESC"
												+ "           from CLEANROOMBATCHCUSTOMER CBC,"
												+ "                CLEANROOMBATCH         CB,"
												+ "                CLEANROOMBATCHCONTENT  CBCONTENT,"
												+ "                PRODUCT                P,"
												+ "                PRODUCT                PARENTPRODUCT,"
												+ "                FINISHINGMETHOD        FM,"
												+ "                SIZEDEFINITION         SD,"
												+ "                UNIQUEITEM             UI"
												+ "          where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID"
												+ "            and CBC.CLEANROOMBATCH_ID in"
												+ "                (select A.CLEANROOMBATCH_ID"
												+ "                   from CLEANROOMBATCH         A,"
												+ "                        CLEANROOMBATCHCUSTOMER B,"
												+ "                        CLEANROOMBATCH         CB1,"
												+ "                        CLEANROOMBATCHCUSTOMER CBC1"
												+ "                  where A.CLEANROOMBATCH_ID = B.CLEANROOMBATCH_ID"
												+ "                    and B.DISTRIBUTIONPOINT_LINK_ID = ?"
												+ "                    and B.DISTRIBUTIONPOINT_LINK_ID ="
												+ "                        CBC1.DISTRIBUTIONPOINT_LINK_ID"
												+ "                    and CB1.CLEANROOMBATCH_ID = CBC1.CLEANROOMBATCH_ID"
												+ "                    and CB1.CLEANROOMBATCH_ID = ?"
												+ "                    and CBC1.DELIVERYDATE = B.DELIVERYDATE"
												+ "                    and CBC1.DELIVERYROUTE_ID = B.DELIVERYROUTE_ID"
												+ "                    and B.DISTRIBUTIONPOINT_LINK_ID ="
												+ "                        CBC1.DISTRIBUTIONPOINT_LINK_ID"
												+ "                    and A.CLEANROOMBATCH_ID <> CB1.CLEANROOMBATCH_ID)"
												+ "            and CBC.DISTRIBUTIONPOINT_LINK_ID = ?"
												+ "            and CBC.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                CBCONTENT.CLEANROOMBATCHCUSTOMER_ID"
												+ "            and CBCONTENT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
												+ "            and UI.PRODUCT_ID = P.PRODUCT_ID"
												+ "            and P.PARENTPRODUCT_ID = PARENTPRODUCT.PRODUCT_ID"
												+ "            and FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID"
												+ "            and UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID"
												+ "            and CB.BATCHSTATUS in (?, ?, ?) "
												+ " 					and not exists"
												+ "                (select 1"
												+ "                   from CLEANROOMBATCHPKBOXQTY BQ,"
												+ "                        CLEANROOMBATCHPKBOX    B,"
												+ "                        CLEANROOMBATCHCUSTOMER CC"
												+ "                  where B.CLEANROOMBATCHPKBOX_ID = BQ.CLEANROOMBATCHPKBOX_ID"
												+ "                    and CC.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                        B.CLEANROOMBATCHCUSTOMER_ID"
												+ "                    and CC.CLEANROOMBATCH_ID = ?"
												+ "                    and BQ.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                        CBC.CLEANROOMBATCHCUSTOMER_ID "
												+ "										and BQ.PRODUCT_LINK_ID = PARENTPRODUCT.PRODUCT_ID"
												+ "                    and BQ.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID"
												+ "                    and BQ.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
												+ "										and B.BOXNUMBER = ?)"
												+ "          group by CBC.CLEANROOMBATCH_ID,"
												+ "                   CBC.CLEANROOMBATCHCUSTOMER_ID,"
												+ "                   CB.BATCHSTATUS, "
												+ "									 CB.CLEANROOMBATCHNUMBER,"
												+ "                   PARENTPRODUCT.PRODUCT_ID,"
												+ "                   PARENTPRODUCT.CODE,"
												+ "                   FM.FINISHINGMETHOD_ID,"
												+ "                   FM.CODE,"
												+ "                   SD.SIZEDEFINITION_ID, SD.CODE ")
									: "")
						.append(") PRODUCTS ")
						.append("  full outer join (select CBOX.CLEANROOMBATCHPKBOX_ID, ")
						.append("                          CBOX.CLEANROOMBATCHCUSTOMER_ID, ")
						.append("                          CBOX.BOXNUMBER, ")
						.append("                          CBOX.DELETED, ")
						.append("                          CBOXQTY.CLEANROOMBATCHPKBOXQTY_ID, ")
						.append("                          CBOXQTY.PRODUCT_LINK_ID, ")
						.append("                          P.CODE PRODUCTCODE, ")
						.append("                          CBOXQTY.FINISHINGMETHOD_ID, ")
						.append("                          FM.CODE FINISHINGMETHODCODE, ")
						.append("                          (select PD.DESCRIPTION ")
						.append("                             from PRODUCT_DESC PD ")
						.append("                            where PD.PRODUCT_ID = P.PRODUCT_ID ")
						.append("                              and PD.LANGUAGE_ID = ?) PARENTPRODUCTDESC, ")
						.append("                          (select FINISHINGMETHOD_DESC.DESCRIPTION ")
						.append("                             from FINISHINGMETHOD_DESC ")
						.append("                            where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = ")
						.append("                                  FM.FINISHINGMETHOD_ID ")
						.append("                              and LANGUAGE_ID = ?) FINISHMETHDESC, ")
						.append("               SD.SIZEDEFINITION_ID SIZEID, ")
						.append("               SD.CODE SIZECODE, ")
						.append("               (select sizedefinition_desc.DESCRIPTION ")
						.append("                  from sizedefinition_desc ")
						.append("                 where sizedefinition_desc.SIZEDEFINITION_ID = ")
						.append("                       SD.SIZEDEFINITION_ID ")
						.append("                   and LANGUAGE_ID = ?) SIZEDESC, ")
						.append("                          CBOXQTY.QUANTITY, ")
						.append("                          CBOXQTY.SYSTEMUSER_ID, ")
						.append("                          CBOXQTY.TIMESTAMP ")
						.append("								 , CBOXQTY.CLEANROOMBATCHCUSTOMER_ID QTYCLEANROOMBATCHCUSTOMER_ID, ")
						.append("                          EXTBATCH.CLEANROOMBATCH_ID, ")
						.append("                          EXTBATCH.CLEANROOMBATCHNUMBER, ")
						.append("                          EXTBATCH.BATCHSTATUS ")
						.append("                     from CLEANROOMBATCHPKBOX CBOX ")
						.append("                     left outer join CLEANROOMBATCHPKBOXQTY CBOXQTY ")
						.append("                       on CBOX.CLEANROOMBATCHPKBOX_ID = ")
						.append("                          CBOXQTY.CLEANROOMBATCHPKBOX_ID ")
						.append("                     left outer join (select A1.CLEANROOMBATCH_ID, ")
						.append("                                            A1.CLEANROOMBATCHNUMBER, ")
						.append("                                            A1.BATCHSTATUS, ")
						.append("                                            A2.CLEANROOMBATCHCUSTOMER_ID ")
						.append("                                       from CLEANROOMBATCH         A1, ")
						.append("                                            CLEANROOMBATCHCUSTOMER A2 ")
						.append("                                      where A1.CLEANROOMBATCH_ID = ")
						.append("                                            A2.CLEANROOMBATCH_ID) EXTBATCH ")
						.append("                       on EXTBATCH.CLEANROOMBATCHCUSTOMER_ID = ")
						.append("                          CBOXQTY.CLEANROOMBATCHCUSTOMER_ID ")
						.append("							join PRODUCT P ")
						.append("                       on P.PRODUCT_ID = CBOXQTY.PRODUCT_LINK_ID ")
						.append("                     join FINISHINGMETHOD FM ")
						.append("                       on FM.FINISHINGMETHOD_ID = CBOXQTY.FINISHINGMETHOD_ID")
						.append("                     join SIZEDEFINITION SD ")
						.append("                       on SD.SIZEDEFINITION_ID = CBOXQTY.SIZEDEFINITION_ID")
						.append("                    where CBOX.BOXNUMBER = ? ")
						.append("			  									 and CBOX.CLEANROOMBATCH_ID = ?) BOX ")
						.append("    on PRODUCTS.CLEANROOMBATCHCUSTOMER_ID = BOX.CLEANROOMBATCHCUSTOMER_ID ")
						.append("   and PRODUCTS.PRODUCTID = BOX.PRODUCT_LINK_ID ")
						.append("   and PRODUCTS.FINISHINGMETHODID = BOX.FINISHINGMETHOD_ID ")
						.append("   and PRODUCTS.SIZEID = BOX.SIZEID ")
						.append(" group by BOX.CLEANROOMBATCHPKBOX_ID, ")
						.append("          BOX.CLEANROOMBATCHPKBOXQTY_ID, ")
						.append("          BOX.QUANTITY, ")
						.append("          BOX.DELETED, ")
						.append("          BOX.SYSTEMUSER_ID, ")
						.append("          BOX.TIMESTAMP, ")
						.append("          PRODUCTS.CLEANROOMBATCHCUSTOMER_ID, ")
						.append("					 BOX.CLEANROOMBATCHCUSTOMER_ID, ")
						.append("          PRODUCTS.PRODUCTID, ")
						.append("          PRODUCTS.PRODUCTCODE, ")
						.append("          PRODUCTS.FINISHINGMETHODID, ")
						.append("          PRODUCTS.FINISHINGMETHODCODE, ")
						.append("          PRODUCTS.FINISHMETHDESC, ")
						.append("          PRODUCTS.SIZEID, ")
						.append("          PRODUCTS.SIZECODE, ")
						.append("          PRODUCTS.SIZEDESC, ")
						.append("          PRODUCTS.PARENTPRODUCTDESC, ")
						.append("					 BOX.PRODUCT_LINK_ID, ")
						.append("          BOX.PRODUCTCODE, ")
						.append("          BOX.FINISHINGMETHOD_ID, ")
						.append("          BOX.FINISHINGMETHODCODE, ")
						.append("          BOX.FINISHMETHDESC, ")
						.append("          BOX.SIZEID, ")
						.append("          BOX.SIZECODE, ")
						.append("          BOX.SIZEDESC, ")
						.append("          BOX.PARENTPRODUCTDESC, ")
						.append("          BOX.CLEANROOMBATCH_ID, ")
						.append("          BOX.CLEANROOMBATCHNUMBER, ")
						.append("          BOX.BATCHSTATUS, ")
						.append("					 BOX.QTYCLEANROOMBATCHCUSTOMER_ID, ")
						.append("          PRODUCTS.CLEANROOMBATCH_ID, ")
						.append("          PRODUCTS.CLEANROOMBATCHNUMBER, ")
						.append("          PRODUCTS.BATCHSTATUS ")
						.append(showAdditionalBatches
									? (" union all select ?,"
												+ "        null,"
												+ "        null,"
												+ "        null,"
												+ "        null,"
												+ "        null,"
												+ "        null,"
												+ "        CBOXQTY.PRODUCT_LINK_ID,"
												+ "        P.CODE PRODUCTCODE,"
												+ "        CBOXQTY.FINISHINGMETHOD_ID,"
												+ "        FM.CODE FINISHINGMETHODCODE,"
												+ "        (select FINISHINGMETHOD_DESC.DESCRIPTION"
												+ "           from FINISHINGMETHOD_DESC"
												+ "          where FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID ="
												+ "                FM.FINISHINGMETHOD_ID"
												+ "            and LANGUAGE_ID = ?) FINISHMETHDESC, "
												+ "         SD.SIZEDEFINITION_ID SIZEID, "
												+ "         SD.CODE SIZECODE,"
												+ "        (select sizedefinition_desc.DESCRIPTION"
												+ "                   from sizedefinition_desc"
												+ "                  where sizedefinition_desc.SIZEDEFINITION_ID ="
												+ "                        SD.SIZEDEFINITION_ID"
												+ "                    and LANGUAGE_ID = ?) SIZEDESC,"
												+ "        (select PD.DESCRIPTION"
												+ "           from PRODUCT_DESC PD"
												+ "          where PD.PRODUCT_ID = P.PRODUCT_ID"
												+ "            and PD.LANGUAGE_ID = ?) PARENTPRODUCTDESC,"
												+ "        CBOX.CLEANROOMBATCHCUSTOMER_ID,"
												+ "        CB.CLEANROOMBATCH_ID,"
												+ "        CB.CLEANROOMBATCHNUMBER,"
												+ "        CB.BATCHSTATUS,"
												+ "        sum(CBOXQTY.QUANTITY) ITEMS_IN_AN_ADDITIONAL_BATCH"
												+ "   from CLEANROOMBATCHPKBOX CBOX"
												+ "   join CLEANROOMBATCHPKBOXQTY CBOXQTY"
												+ "     on CBOX.CLEANROOMBATCHPKBOX_ID = CBOXQTY.CLEANROOMBATCHPKBOX_ID"
												+ "   join (select A2.CLEANROOMBATCHCUSTOMER_ID"
												+ "           from CLEANROOMBATCHCUSTOMER A2"
												+ "          where A2.CLEANROOMBATCH_ID = ?"
												+ "            and A2.DISTRIBUTIONPOINT_LINK_ID = ?) EXTBATCH"
												+ "     on EXTBATCH.CLEANROOMBATCHCUSTOMER_ID ="
												+ "        CBOXQTY.CLEANROOMBATCHCUSTOMER_ID"
												+ "   join CLEANROOMBATCH CB"
												+ "     on CB.CLEANROOMBATCH_ID = CBOX.CLEANROOMBATCH_ID"
												+ "   join PRODUCT P"
												+ "     on P.PRODUCT_ID = CBOXQTY.PRODUCT_LINK_ID"
												+ "   join FINISHINGMETHOD FM"
												+ "     on FM.FINISHINGMETHOD_ID = CBOXQTY.FINISHINGMETHOD_ID"
												+ "   join SIZEDEFINITION SD"
												+ "     on SD.SIZEDEFINITION_ID = CBOXQTY.SIZEDEFINITION_ID"
												+ " where not exists"
												+ "  (select 1"
												+ "           from CLEANROOMBATCHCOUNTCONTENT CC1, PRODUCT PC"
												+ "          where CC1.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                cbox.CLEANROOMBATCHCUSTOMER_ID"
												+ "            and CC1.PRODUCT_LINK_ID = PC.PRODUCT_ID"
												+ "            and PC.PARENTPRODUCT_ID = CBOXQTY.PRODUCT_LINK_ID"
												+ "            and CC1.FINISHINGMETHOD_ID = CBOXQTY.FINISHINGMETHOD_ID"
												+ "            and CC1.SIZEDEFINITION_LINK_ID = CBOXQTY.SIZEDEFINITION_ID)"
												+ "    and not exists"
												+ "  (select 1"
												+ "           from CLEANROOMBATCHCONTENT CC1, UNIQUEITEM UI, PRODUCT PC"
												+ "          where CC1.CLEANROOMBATCHCUSTOMER_ID ="
												+ "                cbox.CLEANROOMBATCHCUSTOMER_ID"
												+ "            and CC1.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
												+ "            and UI.PRODUCT_ID = PC.PRODUCT_ID"
												+ "            and PC.PARENTPRODUCT_ID = CBOXQTY.PRODUCT_LINK_ID"
												+ "            and UI.FINISHINGMETHOD_ID = CBOXQTY.FINISHINGMETHOD_ID"
												+ "            and UI.SIZEDEFINITION_ID = CBOXQTY.SIZEDEFINITION_ID)"
												+ "  group by CBOXQTY.PRODUCT_LINK_ID,"
												+ "           P.CODE,"
												+ "           CBOXQTY.FINISHINGMETHOD_ID,"
												+ "           FM.CODE,"
												+ "           P.PRODUCT_ID,"
												+ "           FM.FINISHINGMETHOD_ID,"
												+ "           SD.CODE, "
												+ "            SD.SIZEDEFINITION_ID,"
												+ "           CBOX.CLEANROOMBATCHCUSTOMER_ID,"
												+ "           CB.CLEANROOMBATCH_ID,"
												+ "           CB.CLEANROOMBATCHNUMBER,"
												+ "           CB.BATCHSTATUS")
									: "")
						.toString();

			// With showAdditionalBatches, a final union adds one row per product, finishing
			// method, size and box customer. It sums the quantities of this batch's customers
			// packed in boxes whose customer's expected content lacks that line. Its first column
			// is a bound value and its box columns are null. The outer group by merges identical
			// rows of the joined result. Each placeholder must be bound in its textual order.
			stmt = con.prepareStatement(sqlStatement);

			// Each description subquery uses this ID, so product, finishing method and size texts
			// come in the session's current language.
			long languageID = getSession().getCurrentLanguage().getID();
			// Binding follows the placeholders in text order: 46 values with
			// showAdditionalBatches, 16 without. Skipping or adding one shifts every later value
			// onto the wrong placeholder.
			int index = 1;
			// missing box
			if (showAdditionalBatches)
			{
				// These two fill the CASE in the customer column. A line with no box ID takes the
				// first customer (ROWNUM = 1) of this batch at this distribution point, in place
				// of the NVL merge.
				stmt.setLong(index++, cleanroomBatchID);
				stmt.setLong(index++, distributionPointID);
			}
			// first part
			stmt.setLong(index++, cleanroomBatchID);
			// The batch ID bound just before fills CCBQ.CLEANROOMBATCH_ID in the additional-batch
			// sum. These three language IDs and the following batch and distribution point fill
			// the count-content branch of PRODUCTS.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, distributionPointID);

			// second part
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Batch and distribution point for the unique-item branch, which comes after its three
			// description languages.
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, distributionPointID);

			if (showAdditionalBatches)
			{
				// third part
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				// Distribution point, then batch, for the subquery that finds other batches
				// sharing this batch's distribution point, delivery date and route. The next
				// distribution point filters the outer rows of that branch.
				stmt.setLong(index++, distributionPointID);

				stmt.setLong(index++, cleanroomBatchID);
				stmt.setLong(index++, distributionPointID);

				// These fill BATCHSTATUS in (?, ?, ?). Rows from other batches come only from
				// batches in one of these statuses.
				stmt.setInt(index++, 7);
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 2);
				// Batch and box number for the not-exists check. It drops an other-batch line
				// already packed for that customer into a box with this number whose customer
				// belongs to this batch.
				stmt.setLong(index++, cleanroomBatchID);
				stmt.setInt(index++, boxNumber);

				// fourth part
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				// The unique-item branch for other batches repeats the count-content bindings in
				// the same order.
				stmt.setLong(index++, distributionPointID);

				stmt.setLong(index++, cleanroomBatchID);
				stmt.setLong(index++, distributionPointID);

				stmt.setInt(index++, 7);
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 2);
				stmt.setLong(index++, cleanroomBatchID);
				stmt.setInt(index++, boxNumber);
			}

			// fifth part
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// The three language IDs fill the descriptions inside the BOX subquery.
			stmt.setLong(index++, languageID);

			// Box number and batch pick the box whose lines form BOX. PRODUCT, FINISHINGMETHOD and
			// SIZEDEFINITION are inner-joined on the quantity columns, so only boxes that have
			// quantity lines contribute rows.
			stmt.setInt(index++, boxNumber);
			stmt.setLong(index++, cleanroomBatchID);
			if (showAdditionalBatches)
			{
				// This value becomes column 1, the quantity-line ID, of every row of the final
				// union. Those rows therefore get a CleanroomBatchPKBoxQty with ID -999 instead of
				// -1.
				stmt.setLong(index++, -999);

				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);

				// Batch and distribution point limit the final union to quantity lines whose own
				// customer is a customer of this batch at this distribution point.
				stmt.setLong(index++, cleanroomBatchID);
				stmt.setLong(index++, distributionPointID);
			}

			rs = stmt.executeQuery();

			// boxId stays -1 until a row with a box ID is read. It ends up holding the last
			// non-null box ID seen.
			long id = 0;
			long boxId = -1;
			CleanroomBatchPKBoxQty boxQty;
			int quantity;
			long systemUserID;
			Timestamp boxQtyTimestamp;

			while (rs.next())
			{
				index = 1;
				// A null quantity-line ID marks an expected line that is not packed yet, and it
				// gets ID -1.
				id = rs.getLong(index++);
				boxQty = null;
				if (rs.wasNull())
					boxQty = new CleanroomBatchPKBoxQty(-1);
				else
					boxQty = new CleanroomBatchPKBoxQty(id);

				id = rs.getLong(index++);
				// A null box ID, meaning nothing is packed for this line, gives a box with ID -1.
				if (rs.wasNull())
				{
					boxQty.setCleanroomBatchPKBox(new CleanroomBatchPKBox(-1));
				}
				else
				{
					boxQty.setCleanroomBatchPKBox(new CleanroomBatchPKBox(id));
					boxId = id;
				}
				// Quantity is set only for packed lines, so unpacked lines keep the object's
				// default value.
				quantity = rs.getInt(index++);
				if (!rs.wasNull()) boxQty.setQuantity(quantity);

				// Box number and batch come from the arguments, not the row, so every line's box
				// refers to the requested box even when its box ID is -1.
				boxQty.getCleanroomBatchPKBox().setBoxNumber(boxNumber);
				boxQty.getCleanroomBatchPKBox().setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
				boxQty.getCleanroomBatchPKBox().setDeleted("Y".equals(rs.getString(index++)));

				// User and timestamp exist only for packed lines. Null values leave the object's
				// defaults in place.
				systemUserID = rs.getLong(index++);
				if (!rs.wasNull()) boxQty.setSystemUserID(systemUserID);
				boxQtyTimestamp = rs.getTimestamp(index++);
				if (!rs.wasNull()) boxQty.setTimestamp(boxQtyTimestamp);

				// Column 7 is the resolved customer. getLong reads NULL as 0, as in rows of the
				// final union, so the box then refers to customer 0.
				boxQty.getCleanroomBatchPKBox().setCleanroomBatchCustomer(new CleanroomBatchCustomer(rs.getLong(index++)));
				// Columns 8 to 16 hold product, finishing method, size and the product
				// description, each already merged by NVL from the expected and packed values.
				boxQty.setProduct(new Product(rs.getLong(index++)));
				boxQty.getProduct().setCode(rs.getString(index++));
				boxQty.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				boxQty.getFinishingMethod().setCode(rs.getString(index++));
				boxQty.getFinishingMethod().setDescription(rs.getString(index++));
				boxQty.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				boxQty.getSizeDefinition().setCode(rs.getString(index++));
				boxQty.getSizeDefinition().setDescription(rs.getString(index++));
				boxQty.getProduct().setDescription(rs.getString(index++));

				// Column 17 is the quantity line's stored customer if there is one, otherwise the
				// customer of an other-batch expected line, otherwise null. In final-union rows it
				// is the box's customer. Only a non-null value attaches a customer to the line.
				id = rs.getLong(index++);
				if (!rs.wasNull())
				{
					boxQty.setCleanroomBatchCustomer(new CleanroomBatchCustomer(id));
				}

				// Column 18 is the batch. DECODE swaps the -1 marker of this batch's expected
				// lines for the batch of the packed line's customer and keeps the real ID of
				// other-batch lines. NVL then falls back to the packed value for lines with no
				// expected row. For example, an other-batch line in batch 42 gives 42, while a -1
				// line with nothing packed gives NULL, read as 0.
				id = rs.getLong(index++);
				if (id > 0 && boxQty.getCleanroomBatchCustomer() != null)
				{
					boxQty.getCleanroomBatchCustomer().setCleanroomBatch(new CleanroomBatch(id));
					boxQty.getCleanroomBatchCustomer().getCleanroomBatch().setCleanRoomBatchNumber(rs.getLong(index++));
					boxQty.getCleanroomBatchCustomer().getCleanroomBatch().setBatchStatus(rs.getInt(index++));
				}
				else
				{
					// Skipping columns 19 and 20 keeps index on column 21 when no batch is
					// attached.
					index += 2;
				}

				// Column 21 sums the quantities this batch's customers have packed, for the same
				// product, finishing method and size, in boxes whose customer belongs to the row's
				// batch. In final-union rows it is the summed packed quantity. NULL leaves the
				// field unset.
				quantity = rs.getInt(index++);
				if (!rs.wasNull())
				{
					boxQty.setQuantityInAdditionalBatch(quantity);
				}

				cleanroomBatchBoxQty.add(boxQty);
			}

			// The box ID is copied only in the additional-batches mode. Otherwise lines read
			// without a box keep ID -1.
			if (showAdditionalBatches)
			{
				// if boxid = -1 it means that the box with boxnumber doesn't exist, we
				// don't need to set the ID
				if (boxId > 0)
				{
					if (!ABSUtil.isEmpty(cleanroomBatchBoxQty))
					{
						for (CleanroomBatchPKBoxQty boxQty1 : cleanroomBatchBoxQty)
						{
							// Lines read with box ID -1, such as unpacked expected lines and
							// final-union rows, get the existing box's ID. For example, if box 3
							// exists as ID 120, an unpacked line's box changes from -1 to 120.
							boxQty1.getCleanroomBatchPKBox().setID(boxId);
						}
					}
				}
			}

		} catch (SQLException sqle) {
			// Only SQLException is caught here; other runtime exceptions propagate to the caller.
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The list holds the rows read before any failure that the handler let pass.
		return cleanroomBatchBoxQty;
	}

}
