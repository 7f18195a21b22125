/*
 * Persists UniqueORPack objects in UNIQUEORPACK for the inherited PersistenceDelegate and runs the
 * hand-written JDBC queries around OR packs: status-control lists, pack contents,
 * sterilization-run lists, deposit stock views, and lifecycle updates such as cancel, recall and
 * cart unload. Connections come from Transaction.getConnection and stay open. Methods close only
 * the statements and result sets they open, and most pass caught errors to
 * ExceptionHandlerServer.handle. Placeholder and column positions are counted by hand, so every
 * SQL edit must be matched in the binding and reading code. cancelPack chains the most steps,
 * including unloadFromCart, a Scan record and recursion into nested packs.
 */
package obvatia.dal.ors;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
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
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import java.sql.Date;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.dto.ors.DTOORPackStatusControlPackContents;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import java.util.HashMap;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dto.ors.DTODepositORPacks;
import obvatia.dto.ors.DTODepositORPackContents;

/**
 * DATA ACCESS OBJECT FOR UniqueORPack
 */
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack
{
	/**
	 * Used only by cancelPack, to find the packing note line that matches the pack's packing note,
	 * product and size definition before that line's delivered amount is reduced.
	 */
	private IPDPackingNoteLine pdPackingNoteLine;
	/**
	 * Resolves Status rows by status type and code through loadByUniqueIndex, which fills in the
	 * ID. That ID is then written by cancelPack, unloadFromCart and updateCartStatusToLoaded, and
	 * it also gives the fixed status shown for ragged contents lines.
	 */
	private IPDStatus pdStatus;
	/**
	 * Used by cancelPack to delete the delivery scans that tie a cancelled or recalled pack to its
	 * packing note, after the packing note line has been adjusted.
	 */
	private IPDDeliveryScan pdDeliveryScan;
	/**
	 * Called by unloadFromCart with the cart ID read from UNIQUEORPACKCART, once the pack's link
	 * row has been deleted.
	 */
	private IPDCart pdCart;
	/**
	 * Used by cancelPack for generic column updates on UNIQUEITEM, with one call per content item
	 * moved to the new stay.
	 */
	private HelperService helperService;
	/**
	 * Used only by validateUIStatusIfUIIsPackContent, to find the pack that holds a given unique
	 * item.
	 */
	private IPDProductORPack pdProductORPack;
	
	/**
	 * Fills the inherited statement fields with this table's SQL. The column order of LOAD must
	 * match the reads in loadInfo, and the parameter order of CREATE and STORE must match the
	 * bindings in createOrStore.
	 */
	public PDUniqueORPack() {		
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();		
		
	}
	
	/**
	 * Builds the select from getSQLSelectAll, whose "where 0=0" lets the criteria text be added
	 * with " AND " in every case. Without criteria the bare select runs and returns every
	 * UNIQUEORPACK row. Each row becomes a UniqueORPack whose references are ID-only objects.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc)	throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		// al stays null until the query has run. If preparing or executing fails and
		// ExceptionHandlerServer.handle returns, the method therefore returns null rather than an
		// empty list.
		ArrayList al = null;
		try
		{
			String sqlStatement = this.getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
			{
				// The criteria are appended after the always-true base condition, so no extra
				// WHERE keyword is needed.
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}

			stmt = con.prepareStatement(sqlStatement);


			// The base select has no placeholders of its own, so the criteria values are the only
			// ones to bind.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// getFetchSize is a driver hint, not a row count. It only sets the list's starting
			// capacity, and the list grows as rows are added.
			al = new ArrayList( rs.getFetchSize() );
			while (rs.next())
			{
				// Column 1 is UNIQUEITEM_ID. The object is keyed by it, and reading continues at
				// column 2.
				long id = rs.getLong(1);

				int index = 1;
				// Steps past the ID column already read, so TREATMENTTYPE_ID is read at index 2.
				index++; // id
				UniqueORPack uniqueorpack = new UniqueORPack(id);			
				long treatmentTypeID;
				// Every nullable foreign key follows this pattern. getLong returns 0 for SQL NULL,
				// so wasNull() is checked straight after the read to tell a missing reference,
				// which becomes a null property, from a real ID. Any read placed between getLong
				// and wasNull would make the check test the wrong column.
				treatmentTypeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setTreatmentType(null);
				else
					uniqueorpack.setTreatmentType(new TreatmentType(treatmentTypeID));
				// Dates and timestamps need no null check, because getDate and getTimestamp
				// already return null for SQL NULL.
				uniqueorpack.setStockExpirationDate(rs.getDate(index++));
				uniqueorpack.setCreationTimestamp(rs.getTimestamp(index++));
				long creationEmployeeID;
				creationEmployeeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setCreationEmployee(null);
				else
					uniqueorpack.setCreationEmployee(new Employee(creationEmployeeID));
				long labelLayoutID;
				labelLayoutID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setLabelLayout(null);
				else
					uniqueorpack.setLabelLayout(new LabelLayout(labelLayoutID));
				uniqueorpack.setAssembleTimestamp(rs.getTimestamp(index++));
				long assembleEmployeeID;
				assembleEmployeeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setAssembleEmployee(null);
				else
					uniqueorpack.setAssembleEmployee(new Employee(assembleEmployeeID));
				long assemblePackingNoteLineID;
				assemblePackingNoteLineID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setAssemblePackingNoteLine(null);
				else
					uniqueorpack.setAssemblePackingNoteLine(new PackingNoteLine(assemblePackingNoteLineID));
				uniqueorpack.setLoadTimestamp(rs.getTimestamp(index++));
				long loadEmployeeID;
				loadEmployeeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setLoadEmployee(null);
				else
					uniqueorpack.setLoadEmployee(new Employee(loadEmployeeID));
				uniqueorpack.setDeliveryTimestamp(rs.getTimestamp(index++));
				long deliveryEmployeeID;
				deliveryEmployeeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setDeliveryEmployee(null);
				else
					uniqueorpack.setDeliveryEmployee(new Employee(deliveryEmployeeID));
				uniqueorpack.setCancelTimestamp(rs.getTimestamp(index++));
				long cancelEmployeeID;
				cancelEmployeeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setCancelEmployee(null);
				else
					uniqueorpack.setCancelEmployee(new Employee(cancelEmployeeID));
				uniqueorpack.setRecallTimestamp(rs.getTimestamp(index++));
				long recallEmployeeID;
				recallEmployeeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setRecallEmployee(null);
				else
					uniqueorpack.setRecallEmployee(new Employee(recallEmployeeID));
				long reasonCodeID;
				reasonCodeID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setReasoneCode(null);
				else
					uniqueorpack.setReasoneCode(new ReasonCode(reasonCodeID));
				// SYSTEMUSER_ID is read without a null check, so a NULL value becomes 0.
				uniqueorpack.setSystemUserID(rs.getLong(index++));
				// The select-all list has no INSCANTIMESTAMP, so PRODUCEDBYBU_ID follows TIMESTAMP
				// directly. Objects built here leave the inscan timestamp unset, while loadInfo
				// does read it.
				uniqueorpack.setTimestamp(rs.getTimestamp(index++));
				long producedByBUID;
				producedByBUID = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setProducedByBU(null);
				else
					uniqueorpack.setProducedByBU(new BusinessUnit(producedByBUID));
				// DEPOSITSTOCKLOCATION is the 22nd and last column of the select-all list.
				uniqueorpack.setDepositStockLocation(rs.getString(index++));
				al.add(uniqueorpack);

			}
			return al;
		} catch (Exception e)
		{
			// Any failure, including a bad criteria binding, goes to
			// ExceptionHandlerServer.handle. If that call returns normally, whatever list exists
			// at that point (possibly null) is returned below.
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs,stmt);
		}
		return  al;
	}

	/**
	 * Runs the single-record select for po's ID and copies every column except the ID onto the
	 * same object, so the caller's instance is filled in place. A missing row raises SQLException
	 * with ExceptionHandlerServer.NO_DATA_FOUND as vendor code. Nothing is caught here, so every
	 * error reaches the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPack po) throws Exception
	{
		int index = 1;
		UniqueORPack uniqueorpack = po;
		// Binds the only placeholder, UNIQUEITEM_ID = ?, before the query runs.
		stmt.setLong(1, uniqueorpack.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (rs.next())
			{
				;
			} else 
			{
				// The message and SQL state are empty. Callers identify the missing row by the
				// vendor code NO_DATA_FOUND, the same code createOrStore uses for an update that
				// matched nothing.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID, which po already has, so reading starts at column 2.
			index = 2; //1 is an id
            long treatmentTypeID;
            treatmentTypeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setTreatmentType(null);
            else
                uniqueorpack.setTreatmentType(new TreatmentType(treatmentTypeID));
            uniqueorpack.setStockExpirationDate(rs.getDate(index++));
            uniqueorpack.setCreationTimestamp(rs.getTimestamp(index++));
            long creationEmployeeID;
            creationEmployeeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setCreationEmployee(null);
            else
                uniqueorpack.setCreationEmployee(new Employee(creationEmployeeID));
            long labelLayoutID;
            labelLayoutID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setLabelLayout(null);
            else
                uniqueorpack.setLabelLayout(new LabelLayout(labelLayoutID));
            uniqueorpack.setAssembleTimestamp(rs.getTimestamp(index++));
            long assembleEmployeeID;
            assembleEmployeeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setAssembleEmployee(null);
            else
                uniqueorpack.setAssembleEmployee(new Employee(assembleEmployeeID));
            long assemblePackingNoteLineID;
            assemblePackingNoteLineID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setAssemblePackingNoteLine(null);
            else
                uniqueorpack.setAssemblePackingNoteLine(new PackingNoteLine(assemblePackingNoteLineID));
            uniqueorpack.setLoadTimestamp(rs.getTimestamp(index++));
            long loadEmployeeID;
            loadEmployeeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setLoadEmployee(null);
            else
                uniqueorpack.setLoadEmployee(new Employee(loadEmployeeID));
            uniqueorpack.setDeliveryTimestamp(rs.getTimestamp(index++));
            long deliveryEmployeeID;
            deliveryEmployeeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setDeliveryEmployee(null);
            else
                uniqueorpack.setDeliveryEmployee(new Employee(deliveryEmployeeID));
            uniqueorpack.setCancelTimestamp(rs.getTimestamp(index++));
            long cancelEmployeeID;
            cancelEmployeeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setCancelEmployee(null);
            else
                uniqueorpack.setCancelEmployee(new Employee(cancelEmployeeID));
            uniqueorpack.setRecallTimestamp(rs.getTimestamp(index++));
            long recallEmployeeID;
            recallEmployeeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setRecallEmployee(null);
            else
                uniqueorpack.setRecallEmployee(new Employee(recallEmployeeID));
            long reasonCodeID;
            reasonCodeID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setReasoneCode(null);
            else
                uniqueorpack.setReasoneCode(new ReasonCode(reasonCodeID));
            uniqueorpack.setSystemUserID(rs.getLong(index++));
            // In the single-record select, INSCANTIMESTAMP sits between TIMESTAMP and
            // PRODUCEDBYBU_ID. Here it is column 21, the producing business unit is column 22 and
            // the deposit location is column 23.
            uniqueorpack.setTimestamp(rs.getTimestamp(index++));
            uniqueorpack.setInscanTimestamp(rs.getTimestamp(index++));
            long producedByBUID;
            producedByBUID = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setProducedByBU(null);
            else
                uniqueorpack.setProducedByBU(new BusinessUnit(producedByBUID));
            uniqueorpack.setDepositStockLocation(rs.getString(index++));
		} finally
		{
			// Only the result set is closed here; the statement belongs to the caller that passed
			// it in.
			if (rs != null) rs.close( );
		}
	}

	/**
	 * Treats the argument as a pack ID, matched against UNIQUEORPACKCONTENTS.UNIQUEITEM_ID.
	 * Returns one UniqueORPack-independent UniqueItemPool per unique item linked to that pack
	 * through UNIQUEORPACKUNIQUECONTENTS. An unknown ID, or a pack with only non-unique contents,
	 * gives an empty list.
	 */
	@Override
	public ArrayList getUniqueItemsFromUPUC(long uniqueItemID) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection( );
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		ArrayList uniqueItems = new ArrayList();
		try
		{
			// A pack has several contents lines, and each line can link several unique items. The
			// join therefore yields one row per linked item, and duplicates are not removed.
			String sqlStatement =
					"select upuc.uniqueitem_id " +
							" from uniqueorpackcontents upc, uniqueorpackuniquecontents upuc\n"+
							" where upc.uniqueorpackcontents_id = upuc.uniqueorpackcontents_id\n"+
							"   and upc.uniqueitem_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs  = stmt.executeQuery( );

			while (rs.next())
			{
				// Only the ID is set; every other field of the pool item stays unloaded.
				uniqueItems.add(new UniqueItemPool(rs.getLong(1)));
			}
			return uniqueItems;
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs,stmt);
		}
		return  uniqueItems;
	}
	
	/**
	 * Loads the pack through genericLoad with UniqueItem.class, then puts back the audit pair
	 * captured beforehand. When a treatment type reference is present, it is also expanded with
	 * genericLoadInfo.
	 */
	@Override
	public void loadDetails(UniqueORPack po) throws ServerArchipelException { 
		UniqueORPack o = po;
		long systemUserID = o.getSystemUserID();
		Timestamp timestamp = o.getTimestamp();
		genericLoad(o, UniqueItem.class);
		// genericLoad overwrites the audit fields, so they are restored here
		o.setSystemUserID(systemUserID);
		o.setTimestamp(timestamp);
		// A null treatment type stays null; only an existing reference is loaded in full.
		if(o.getTreatmentType() != null){
			this.genericLoadInfo(o.getTreatmentType());
		}
	}
	
	/**
	 * Binds every UNIQUEORPACK column from po in the order of the CREATE or STORE text and runs
	 * it. On create, UNIQUEITEM_ID is parameter 1 and the other 22 columns take 2 to 23. On store,
	 * the same 22 columns take 1 to 22 and the ID is parameter 23 in the WHERE clause. The method
	 * returns po's existing ID; no ID is generated here.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;
		UniqueORPack uniqueorpack = (UniqueORPack) po;
		long id = uniqueorpack.getID();
		// Only the insert has the ID first. Moving index to 2 keeps every later binding aligned
		// with the insert's column list, while store starts the same sequence at 1.
		if (createOperation) {
			stmt.setLong(1, uniqueorpack.getID());
			index++;
		}
		// A null reference is bound as SQL NULL with Types.NUMERIC, because setLong cannot express
		// a missing value. index is advanced once after either branch, so each column takes
		// exactly one position.
		if (uniqueorpack.getTreatmentType() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getTreatmentType().getID());
		}
		index++;

		// setDate and setTimestamp accept null and then write SQL NULL, so these columns need no
		// branch.
		stmt.setDate(index++, uniqueorpack.getStockExpirationDate());

		stmt.setTimestamp(index++, uniqueorpack.getCreationTimestamp());
		if (uniqueorpack.getCreationEmployee() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getCreationEmployee().getID());
		}
		index++;
		if (uniqueorpack.getLabelLayout() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getLabelLayout().getID());
		}
		index++;

		stmt.setTimestamp(index++, uniqueorpack.getAssembleTimestamp());
		if (uniqueorpack.getAssembleEmployee() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getAssembleEmployee().getID());
		}
		index++;
		// Here index is advanced inside each branch rather than after the if. The effect is the
		// same: one position per column.
		if (uniqueorpack.getAssemblePackingNoteLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueorpack.getAssemblePackingNoteLine().getID());
		}
		stmt.setTimestamp(index++, uniqueorpack.getLoadTimestamp());
		if (uniqueorpack.getLoadEmployee() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getLoadEmployee().getID());
		}

		index++;
		stmt.setTimestamp(index++, uniqueorpack.getDeliveryTimestamp());
		if (uniqueorpack.getDeliveryEmployee() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getDeliveryEmployee().getID());
		}

		index++;
		stmt.setTimestamp(index++, uniqueorpack.getCancelTimestamp());
		if (uniqueorpack.getCancelEmployee() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getCancelEmployee().getID());
		}

		index++;
		stmt.setTimestamp(index++, uniqueorpack.getRecallTimestamp());
		if (uniqueorpack.getRecallEmployee() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getRecallEmployee().getID());
		}

		index++;
		if (uniqueorpack.getReasoneCode() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getReasoneCode().getID());
		}
		index++;
		// The audit user comes from the sysUserID argument, not from po.getSystemUserID(), so
		// whatever user the object carries is ignored.
		stmt.setLong(index++, sysUserID);

		// The row timestamp is taken from the clock at binding time. The stored value therefore
		// differs from po.getTimestamp(), and the object is not updated with it.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		// INSCANTIMESTAMP is written on both create and store. Storing an object whose inscan
		// timestamp was never loaded, such as one built by getCollection, therefore writes NULL to
		// that column.
		stmt.setTimestamp(index++, uniqueorpack.getInscanTimestamp());
		
		if (uniqueorpack.getProducedByBU() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getProducedByBU().getID());
		}
		index++;
		
		// A null location is bound with Types.VARCHAR, matching the column's text type.
		if (uniqueorpack.getDepositStockLocation() == null) {
			stmt.setNull(index, Types.VARCHAR);
		} else {
			stmt.setString(index, uniqueorpack.getDepositStockLocation());
		}
		index++;
		// The update's only WHERE placeholder comes after the 22 SET values, at position 23.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row means the pack does not exist, and it is reported with the
		// NO_DATA_FOUND vendor code that loadInfo also uses. An insert's row count is not checked.
		if(!createOperation && rows == 0){
			 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	
		
	}

	/**
	 * Delegates to createOrStore in insert mode. The ID in po must already be set, because it is
	 * bound as UNIQUEITEM_ID and returned unchanged.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueORPack po, long sysUserID) throws Exception {
		
			
		return createOrStore(stmt, po, sysUserID, true);
		
	}
	
	/**
	 * Delegates to createOrStore in update mode. A missing row surfaces as the NO_DATA_FOUND
	 * SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueORPack po, long sysUserID) throws Exception	{
		createOrStore(stmt, po, sysUserID, false);
		
	}

    /**
     * Builds the OR pack status-control list from the v_uniqueorpack view, joined to master data,
     * with descriptions in the session language. The SQL is assembled in this order: base select,
     * optional lot filter, internal-unit, processing-unit and date filters, plant-department
     * filter, then the generic criteria. The bindings afterwards follow exactly that order. A
     * positive intBusinessUnitID replaces the session's business unit, and forDepositORPack drops
     * the internal-processing-unit conditions.
     */
    @Override
    public ArrayList getORPacks(SelectionCriteria sc,long intBusinessUnitID,long procBusinessUnitID,int dateType,Date fromDate,Date toDate,boolean forDepositORPack) throws ServerArchipelException {

        // dateType selects the packing-note date column: 1 is the production date and 2 the
        // delivery date. The fromDate/toDate pair is bound whenever dateType is not -1.
        final int DATE_PRODUCTION = 1;
        final int DATE_DELIVERY = 2;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList orPacks = null;

        // Both values come from the session. currentBUID is the fallback wherever
        // intBusinessUnitID is not positive.
        long languageID = getSession().getCurrentLanguage().getID();
        long currentBUID = getSession().getCurrentBusinessUnit().getID();

        try {

            // The ten language placeholders in the select list are bound as parameters 1 to 10:
            // product, status, treatment type, size definition, stay, cart type, reject, cancel
            // and recall reason, and finishing method. The two placeholders in the closing
            // subquery keep packs whose unit is the chosen unit or one of its deliver-to units.
            // Descriptions come from correlated subqueries, so a missing translation gives NULL
            // without dropping the row. The comma joins do drop packs lacking product, status,
            // unit, size, stay, creation employee or label layout.
            String sqlStatement = "select v.uniqueitem_id,\n" +
                    "       v.primaryid,\n" +
                    "       p.code,\n" +
                    "       (select pd.description\n" +
                    "          from product_desc pd\n" +
                    "         where pd.product_id = v.product_id\n" +
                    "           and pd.language_id = ?),\n" +
                    "       (select std.description\n" +
                    "          from status_desc std\n" +
                    "         where std.status_id = v.status_id\n" +
                    "           and std.language_id = ?),\n" +
                    "       (select ttd.description\n" +
                    "          from treatmenttype_desc ttd\n" +
                    "         where ttd.treatmenttype_id = v.treatmenttype_id\n" +
                    "           and ttd.language_id = ?),\n" +
                    "       v.chargenumber,\n" +
                    "       v.expirationdate,\n" +
                    "       bu.code,\n" +
                    "       bu.description,\n" +
                    "       sd.code,\n" +
                    "       (select sdd.description\n" +
                    "          from sizedefinition_desc sdd\n" +
                    "         where sdd.sizedefinition_id = v.sizedefinition_id\n" +
                    "           and sdd.language_id = ?),\n" +
                    "       s.code,\n" +
                    "       st.staynr,\n" +
                    "       (select stayd.description\n" +
                    "          from stay_desc stayd\n" +
                    "         where stayd.stay_id = v.stay_id\n" +
                    "           and stayd.language_id = ?),\n" +
                    "       tt.code,\n" +  // getTreatmentTypeCode()
                    "       v.stockexpirationdate,\n" +
                    "       v.creationtimestamp,\n" +
                    "       creationemp.employeenumber,\n" +
                    "       creationemp.name,\n" +
                    "       ll.code,\n" +
                    "       ll.description,\n" +
                    "       v.assembletimestamp,\n" +
                    "       assembleemp.employeenumber,\n" +
                    "       assembleemp.name,\n" +
                    "       v.loadtimestamp,\n" +
                    "       loademp.employeenumber,\n" +
                    "       loademp.name,\n" +
                    "       c.cartnumber,\n" +
                    "       (select ctt.code from carttype ctt where ctt.carttype_id = c.carttype_id),\n" +
                    "       (select ctd.description\n" +
                    "          from carttype_desc ctd\n" +
                    "         where ctd.carttype_id = c.carttype_id\n" +
                    "           and ctd.language_id = ?),\n" +
                    "       cuid.primaryid,\n" +
                    "       ster.code,\n" +
                    "       ster.description,\n" +
                    "       v.sterilizationtimestamp,\n" +
                    "       steremp.employeenumber,\n" +
                    "       steremp.name,\n" +
                    "       rc.code,\n" +

                    "       (select rcd.description\n" +
                    "          from reasoncode_desc rcd\n" +
                    "         where rcd.reasoncode_id = v.rejectreasoncode_id\n" +
                    "           and rcd.language_id = ?),\n" +
                    "       v.deliverytimestamp,\n" +

                    "       delivemp.employeenumber,\n" +
                    "       delivemp.name,\n" +
                    "       pn.notenumber,\n" +

                    "       pn.deliverydate,\n" +

                    "       delivbu.code,\n" +
                    "       delivbu.description,\n" +
                    "       dp.distributionpointnumber,\n" +
                    "       dp.description,\n" +
                    "       d.departmentnumber,\n" +
                    "       d.description,\n" +
                    "       cust.customernumber,\n" +
                    "       cust.name,\n" +
                    "       v.canceltimestamp,\n" +
                    "       cancelemp.employeenumber,\n" +
                    "       cancelemp.name,\n" +
                    "       cancelrc.code,\n" +
                    "       (select rcd.description\n" +
                    "          from reasoncode_desc rcd\n" +
                    "         where rcd.reasoncode_id = v.cancelreasoncode_id\n" +
                    "           and rcd.language_id = ?),\n" +

                    "       v.recalltimestamp,\n" +
                    "       recallemp.employeenumber,\n" +
                    "       recallemp.name,\n" +
                    "       recallrc.code,\n" +
                    "       (select rcdd.description\n" +
                    "          from reasoncode_desc rcdd\n" +
                    "         where rcdd.reasoncode_id = v.recallreasoncode_id\n" +
                    "           and rcdd.language_id = ?),\n" +

                    "       porp.sterile,\n" +
                    "       pn.packingnote_id,\n" +

                    "       v.product_id,\n" +
                    "       v.customer_id,\n" +
                    "       v.distributionpoint_id,\n" +
                    "       v.sizedefinition_id,\n" +
                    "       v.recallreasoncode_id,\n" +
                    "       v.finishingmethod_id,\n" +
                    "       delp.code,\n" +
                    "       delp.description,\n" +
                    "       fm.code,\n" +
                    "       fm.color,\n" +
                    "       (select fmd.description\n" +
                    "          from finishingmethod_desc fmd\n" +
                    "         where fmd.language_id = ?\n" +
                    "           and fmd.finishingmethod_id = fm.finishingmethod_id), \n" +
                    "           v.plantdepartment_id \n" +
                    "  from product        p,\n" +
                    "       productorpack  porp,\n" +
                    "       status         s,\n" +
                    "       businessunit   bu,\n" +
                    "       sizedefinition sd,\n" +
                    "       stay           st,\n" +
                    "       employee       creationemp,\n" +
                    "       labellayout    ll,\n" +
                    "       v_uniqueorpack v\n" +
                    "  left outer join employee assembleemp on v.assembleemployee_id =\n" +
                    "                                          assembleemp.employee_id\n" +
                    "  left outer join employee loademp on v.loademployee_id =\n" +
                    "                                      loademp.employee_id\n" +
                    "  left outer join employee delivemp on v.deliveryemployee_id =\n" +
                    "                                       delivemp.employee_id\n" +
                    "  left outer join employee cancelemp on v.cancelemployee_id =\n" +
                    "                                        cancelemp.employee_id\n" +
                    "  left outer join employee recallemp on v.recallemployee_id =\n" +
                    "                                        recallemp.employee_id\n" +
                    "  left outer join employee steremp on v.sterilizationemployee_id =\n" +
                    "                                      steremp.employee_id\n" +
                    "  left outer join sterilizer ster on v.sterilizer_id = ster.sterilizer_id\n" +
                    "  left outer join packingnote pn on pn.packingnote_id = v.packingnote_id\n" +
                    "  left outer join businessunit delivbu on v.deliverybusinessunit_id =\n" +
                    "                                          delivbu.businessunit_id\n" +
                    "  left outer join treatmenttype tt on v.treatmenttype_id =\n" +
                    "                                      tt.treatmenttype_id\n" +
                    "  left outer join reasoncode rc on v.rejectreasoncode_id = rc.reasoncode_id\n" +
                    "  left outer join reasoncode cancelrc on v.cancelreasoncode_id =\n" +
                    "                                         cancelrc.reasoncode_id\n" +
                    "  left outer join reasoncode recallrc on v.recallreasoncode_id =\n" +
                    "                                         recallrc.reasoncode_id\n" +
                    "  left outer join((distributionpoint dp\n" +
                    " inner join deliverypoint delp on dp.deliverypoint_id =\n" +
                    "                                  delp.deliverypoint_id)\n" +
                    " inner join(department d\n" +
                    " inner join customer cust on d.customer_id = cust.customer_id) on dp.department_id = d.department_id) on (nvl(v.distributionpoint_id,v.lastdistributionpoint_id) = dp.distributionpoint_id)\n" +

                    "  left outer join(cart c\n" +
                    "  left outer join carttype ct on ct.carttype_id = c.cart_id\n" +
                    "  left outer join cartuniqueid cuid on cuid.cart_id = c.cart_id) on v.cart_id = c.cart_id\n" +
                    "  left outer join finishingmethod fm on v.finishingmethod_id =\n" +
                    "                                        fm.finishingmethod_id\n" +
                    "\n" +
                    " where v.product_id = p.product_id\n" +
                    "   and v.product_id = porp.product_id\n" +
                    "   and v.status_id = s.status_id\n" +
                    "   and v.businessunit_id = bu.businessunit_id\n" +
                    "   and v.sizedefinition_id = sd.sizedefinition_id\n" +
                    "   and v.stay_id = st.stay_id\n" +
                    "   and v.creationemployee_id = creationemp.employee_id\n" +
                    "   and v.labellayout_id = ll.labellayout_id\n" +
                    "   and v.businessunit_id  in\n" +
                    "               (select ordbu.delivertobusinessunit_id\n" +
                    "                   from ordeliverbusinessunit ordbu\n" +
                    "                  where ordbu.orbusinessunit_id = ? UNION select ? from dual)\n";


            // The lot number has no mapping in getDBColumnByProperty. It therefore becomes its own
            // EXISTS filter on the pack contents and is removed from sc before getSQLWhere runs.
            // The caller's criteria object no longer holds this condition afterwards.
            SelectionCriteria.ConditionObject lotCondition = sc.getConditionForField("orPackLotNumber");
            boolean hasLotNumber = false;
            String lotNumber = null;
            if(lotCondition != null) {

                // toString lets any value type through; it is then compared as text with
                // upc.lotnumber.
                lotNumber = lotCondition.value.toString();

                sqlStatement = sqlStatement.concat(" and exists (select upc.uniqueitem_id\n" +
                        "          from uniqueorpackcontents upc\n" +
                        "         where upc.uniqueitem_id = v.uniqueitem_id\n" +
                        "           and upc.lotnumber = ?)\n");
                hasLotNumber = true;
                sc.removeCondition(lotCondition);

            }

            // A pack passes when its packing note's internal processing unit is intBusinessUnitID,
            // or when no such unit is set and the pack itself belongs to that unit. The condition
            // is skipped for deposit packs and when no positive unit is given.
            if(intBusinessUnitID>0 && !forDepositORPack){
                sqlStatement += "\n and ( ( pn.INTERNALPROCESSINGBU_ID = ?) or (pn.INTERNALPROCESSINGBU_ID is null and v.businessunit_id=? ))";
            }
            if(procBusinessUnitID>0){
                sqlStatement +=
                        "\n and  (pn.PROCESSBUSINESSUNIT_ID = ?)";
            }
            // The "is null" alternative keeps packs with no packing note, whose pn columns are all
            // NULL from the outer join, whatever the dates are.
            if(dateType==DATE_PRODUCTION){
                sqlStatement +=
                        "\n and  (pn.productiondate between ? AND ? or pn.productiondate is null) ";
            }
            if(dateType==DATE_DELIVERY){
                sqlStatement +=
                        "\n and  (pn.Deliverydate between ?  AND  ? or pn.deliverydate is null) ";

            }

            // A pack passes if its packing note has no plant department, which includes having no
            // packing note at all. Otherwise the note's processing unit must be a deliver-to unit
            // in ordeliverbusinessunit, with that row's plant department unset or equal to the
            // note's. Failing that, the note's plant department must belong to the chosen unit's
            // plant.
            sqlStatement += "\n and (pn.PLANTDEPARTMENT_ID is null or (exists\n" +
                    "             (select 1 from  ordeliverbusinessunit ordbu\n" +
                    "            where pn.processbusinessunit_id=ordbu.delivertobusinessunit_id\n";

            // With a positive intBusinessUnitID, and not for deposit packs, the
            // ordeliverbusinessunit row must also have the note's internal processing unit as its
            // OR unit.
            if(intBusinessUnitID>0 && !forDepositORPack){
                sqlStatement += "  and pn.internalprocessingbu_id=ordbu.orbusinessunit_id\n";
            }
            sqlStatement += "            and nvl(ordbu.orplantdepartment_id, pn.plantdepartment_id)=pn.plantdepartment_id ))";

            // The plant lookup's placeholder takes intBusinessUnitID when it is positive,
            // otherwise the session unit.
            sqlStatement += " or pn.plantdepartment_id in ( select pda.plantdepartment_id from plantdepartment pda, businessunit orbus where \n" +
            "     pda.plant_id = orbus.plant_id and orbus.businessunit_id = ?) ) ";


            // The generic criteria come last, so their placeholders follow every fixed one.
            // Properties resolve through getDBColumnByProperty to the aliases defined in this
            // statement.
            String sqlWhere = getSQLWhere(sc);

            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);

           //initialize parameter index and set languageID
            int i;
            // Positions 1 to 10 are the language subqueries of the select list. Adding or removing
            // a description subquery there shifts every later index.
            for(i = 1 ; i <= 10; i++)
                stmt.setLong(i, languageID);

            // Positions 11 and 12 are the closing subquery's unit, bound twice with the same
            // value. Example: intBusinessUnitID 0 and session unit 7 bind 7 and 7, so packs of
            // unit 7 and of the units that 7 delivers to are listed.
            int index = 11;
            stmt.setLong(index++, (intBusinessUnitID > 0 ? intBusinessUnitID : currentBUID));
            stmt.setLong(index++, (intBusinessUnitID > 0 ? intBusinessUnitID : currentBUID));

            // The lot number comes next because its EXISTS clause was appended straight after the
            // base statement.
            if(hasLotNumber)
                stmt.setString(index++, lotNumber);

            // Same test as when the clause was appended. The unit fills both alternatives of that
            // clause.
            if(intBusinessUnitID>0 && !forDepositORPack){
                stmt.setLong(index++, intBusinessUnitID);
                stmt.setLong(index++, intBusinessUnitID);
            }
            if(procBusinessUnitID>0){
                stmt.setLong(index++, procBusinessUnitID);
            }
            // Example order with every filter on: 1 to 10 languages, 11 and 12 unit, 13 lot, 14
            // and 15 internal unit, 16 processing unit, 17 and 18 dates, 19 plant unit, then
            // criteria from 20.
            if(dateType!=-1){
                stmt.setDate(index++,fromDate);
            }
            if(dateType!=-1){
                stmt.setDate(index++,toDate);
            }

            if(intBusinessUnitID>0){
                stmt.setLong(index++, intBusinessUnitID);
            }else{
                stmt.setLong(index++, currentBUID);
            }

            // doBindVariables receives the next free position. index is not read again before the
            // read loop resets it.
            if(sqlWhere != null )
                doBindVariables(index++, stmt, sc);

            rs = stmt.executeQuery();
            // orPacks is created only after the query has run. A failure earlier leaves it null,
            // and that null is returned if ExceptionHandlerServer.handle returns.
            orPacks = new ArrayList();
            DTOORPackStatusControlPacks dto = null;

            index=1;
            while(rs.next()) {
                // Reads are positional and follow the select list exactly. getLong and getInt give
                // 0 where an outer join found nothing; for example, a pack never loaded on a cart
                // shows cart number 0 and load employee number 0.
                index=1;
                dto = new DTOORPackStatusControlPacks(rs.getLong(index++)); // getPrimaryKey()
                dto.setPrimaryID(rs.getString(index++)); //getPrimaryID()
                dto.setProductCode(rs.getString(index++));//getProductCode()
                dto.setProductDesc(rs.getString(index++)); //getProductDesc()
                dto.setStatusDesc(rs.getString(index++)); //getStatusDesc()
                dto.setTreatmentTypeDesc(rs.getString(index++)); //getTreatmentTypeDesc()
                dto.setChargeNumber(rs.getString(index++)); //getChargeNumber()
                dto.setExpirationDate(rs.getDate(index++)); //getExpirationDate()
                dto.setBUCode(rs.getString(index++)); //getBUCode()
                dto.setBUDesc(rs.getString(index++)); //getBUDesc()
                dto.setSizeDefinitionCode(rs.getString(index++)); //getSizeDefinitionCode()
                dto.setSizeDefinitionDesc(rs.getString(index++)); // getSizeDefinitionDesc()
                // s.code is the 13th column, after the size description, so the status code is
                // read here and not next to the status description.
                dto.setStatusCode(rs.getString(index++)); //getStatusCode()
                dto.setStayCode(rs.getString(index++)); //getStayCode()
                dto.setStayDesc(rs.getString(index++)); //getStayDesc()
                dto.setTreatmentTypeCode(rs.getString(index++));//getTreatmentTypeCode()
                dto.setStockExpirationDate(rs.getDate(index++));
                dto.setCreationTimestamp(rs.getTimestamp(index++)); //getCreationTimestamp()
                dto.setCreationEmpNumber(rs.getLong(index++)); //getCreationEmpNumber()
                dto.setCreationEmpName(rs.getString(index++)); //getCreationEmpName()
                dto.setLabelLayoutCode(rs.getString(index++)); //getLabelLayoutCode()
                dto.setLabelLayoutDesc(rs.getString(index++)); //getLabelLayoutDesc()
                dto.setAssembleTimestamp(rs.getTimestamp(index++)); //getAssembleTimestamp()
                dto.setAssembleEmpNumber(rs.getLong(index++)); //getAssembleEmpNumber()
                dto.setAssembleEmpName(rs.getString(index++)); //getAssembleEmpName()
                dto.setLoadTimestamp(rs.getTimestamp(index++)); //getLoadTimestamp()
                dto.setLoadEmpNumber(rs.getLong(index++)); // getLoadEmpNumber()
                dto.setLoadEmpName(rs.getString(index++)); //getLoadEmpName()
                dto.setCartNumber(rs.getLong(index++)); //getCartNumber()
                dto.setCartTypeCode(rs.getString(index++)); //getCartTypeCode()
                dto.setCartTypeDesc(rs.getString(index++)); //getCartTypeDesc()
                dto.setCartPrimaryID(rs.getString(index++)); //getCartPrimaryID()
                dto.setSterilizerCode(rs.getString(index++)); //getSterilizerCode()
                dto.setSterilizerDesc(rs.getString(index++)); //getSterilizerDesc()
                dto.setSterilizationTimestamp(rs.getTimestamp(index++));//getSterilizationTimestamp()
                dto.setSterilizationEmpNumber(rs.getLong(index++)); //getSterilizationEmpNumber()
                dto.setSterilizationEmpName(rs.getString(index++)); //getSterilizationEmpName()
                dto.setRejectReasonCode(rs.getString(index++)); //getRejectReasonCode()
                dto.setRejectReasonCodeDesc(rs.getString(index++)); //getRejectReasonCodeDesc()
                dto.setDeliveryTimestamp(rs.getTimestamp(index++)); //getDeliveryTimestamp()
                dto.setDeliveryEmpNumber(rs.getLong(index++)); //getDeliveryEmpNumber()
                dto.setDeliveryEmpName(rs.getString(index++)); //getDeliveryEmpName()
                dto.setPackingNoteNumber(rs.getLong(index++)); //getPackingNoteNumber()
                dto.setPackingNoteDeliveryDate(rs.getDate(index++));//getPackingNoteDeliveryDate()
                dto.setDeliveryBUCode(rs.getString(index++)); //getDeliveryBUCode()
                dto.setDeliveryBUDesc(rs.getString(index++)); // getDeliveryBUDesc()
                dto.setDistributionPointNumber(rs.getLong(index++)); //getDistributionPointNumber()
                dto.setDistributionPointDesc(rs.getString(index++)); //getDistributionPointDesc()
                dto.setDistributionPointDepartmentNumber(rs.getLong(index++)); //getDistributionPointDepartmentNumber()
                dto.setDistributionPointDepartmentDesc(rs.getString(index++)); //getDistributionPointDepartmentDesc()
                dto.setDistributionPointDepartmentCustomerNumber(rs.getLong(index++)); //getDistributionPointDepartmentCustomerNumber()
                dto.setDistributionPointDepartmentCustomerName(rs.getString(index++)); //getDistributionPointDepartmentCustomerName()
                dto.setCancelTimestamp(rs.getTimestamp(index++)); //getCancelTimestamp()
                dto.setCancelEmpNumber(rs.getLong(index++)); //getCancelEmpNumber()
                dto.setCancelEmpName(rs.getString(index++)); //getCancelEmpName()
                dto.setCancelReasonCode(rs.getString(index++));//getCancelReasonCode()
                dto.setCancelReasonCodeDesc(rs.getString(index++)); //getCancelReasonCodeDesc()
                dto.setRecallTimestamp(rs.getTimestamp(index++)); //getRecallTimestamp()
                dto.setRecallEmpNumber(rs.getLong(index++)); //getRecallEmpNumber()
                dto.setRecallEmpName(rs.getString(index++)); //getRecallEmpName()
                dto.setRecallReasonCode(rs.getString(index++)); //getRecallReasonCode()
                dto.setRecallReasonCodeDesc(rs.getString(index++)); // getRecallReasonCodeDesc()
                // porp.sterile is read as an int flag.
                dto.setSterile(rs.getInt(index++)); //getSterile()
                dto.setPackingNoteID(rs.getLong(index++));  //getPackingNoteID()
                dto.setProductID(rs.getLong(index++));
                dto.setCustomerID(rs.getLong(index++));
                dto.setDistributionPointID(rs.getLong(index++));
                dto.setSizeDefinitionID(rs.getLong(index++));
                dto.setRecallReasonCodeID(rs.getLong(index++));
                dto.setFinishingMethodID(rs.getLong(index++));
                dto.setDeliveryPointCode(rs.getString(index++));
                dto.setDeliveryPointDesc(rs.getString(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodColor(rs.getString(index++));
                dto.setFinishingMethodDesc(rs.getString(index++));
                // plantdepartment_id is the last column and reads 0 when the view has none.
                dto.setPlantDepartmentID(rs.getLong(index++));
                
                
                orPacks.add(dto);
            }

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return orPacks;
    }

	/**
	 * Lists pack contents by running two statements with the same criteria: regular lines
	 * (non-unique quantities and unique items) and ragged-item lines. The ragged lines are
	 * appended after the regular ones, and the combined list is not sorted by sequence. Both
	 * statements name the contents table UPC, so criteria mapped to upc columns, such as
	 * packContentsID and sequenceNumber, apply to both.
	 */
	@Override
	public ArrayList<DTOORPackStatusControlPackContents> getORPackContents(SelectionCriteria sc) throws ServerArchipelException
    {
        ArrayList<DTOORPackStatusControlPackContents> al = null;
 /* do not use try with resource or close connections to not close connections shared by other delegates */
@SuppressWarnings("squid:S1941")
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // In the regular statement, the contents table is outer-joined to the unique-item chain. A
        // line without a linked item still gives one row with NULL UPUC and UI columns, and a line
        // with several items gives one row per item.
        try
        {
            // sql query to load the pack contents
            String sqlStatement = "SELECT UPC.UNIQUEORPACKCONTENTS_ID,\n" +
                    "       UPUC.UNIQUEORPACKCONTENTS_ID,\n" +//not null if the line holds a unique item, otherwise null
                    "       UPC.PACKSEQUENCE,\n" +
                    "       P.CODE,\n" +
                    "       PR.CODE,\n" +
                    "       (SELECT PD.DESCRIPTION\n" +
                    "          FROM PRODUCT_DESC PD\n" +
                    "         WHERE PD.PRODUCT_ID = P.PRODUCT_ID\n" +
                    "           AND PD.LANGUAGE_ID = ?),\n" +
                    "       (SELECT PD.DESCRIPTION\n" +
                    "          FROM PRODUCT_DESC PD\n" +
                    "         WHERE PD.PRODUCT_ID = PR.PRODUCT_ID\n" +
                    "           AND PD.LANGUAGE_ID = ?),\n" +
                    "       SD.CODE,\n" +
                    "       SDD.CODE,\n" +
                    "       UI.PRIMARYID,\n" +// 10
                    "       UPC.QTYNONUNIQUE,\n" +
                    "       UPC.LOTNUMBER,\n" +
                    "       S.CODE,\n" +
                    "       ST.STAYNR,\n" +
                    "       (SELECT SDDESC.DESCRIPTION\n" +
                    "          FROM SIZEDEFINITION_DESC SDDESC\n" +
                    "         WHERE SDDESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                    "           AND SDDESC.LANGUAGE_ID = ?),\n" +
                    "       (SELECT SDDESC.DESCRIPTION\n" +
                    "          FROM SIZEDEFINITION_DESC SDDESC\n" +
                    "         WHERE SDDESC.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\n" +
                    "           AND SDDESC.LANGUAGE_ID = ?),\n" +
                    "       UPC.REMARK,\n" +
                    "       FM.CODE,\n" +// 18
                    "       (SELECT FMD.DESCRIPTION\n" +
                    "          FROM FINISHINGMETHOD_DESC FMD\n" +
                    "         WHERE FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                    "           AND FMD.LANGUAGE_ID = ?),\n" +
                    "       (SELECT SDESC.DESCRIPTION\n" +
                    "          FROM STATUS_DESC SDESC\n" +
                    "         WHERE SDESC.STATUS_ID = S.STATUS_ID\n" +
                    "           AND SDESC.LANGUAGE_ID = ?),\n" +
                    "       (SELECT STDESC.DESCRIPTION\n" +
                    "          FROM STAY_DESC STDESC\n" +
                    "         WHERE STDESC.STAY_ID = ST.STAY_ID\n" +
                    "           AND STDESC.LANGUAGE_ID = ?),\n" +
                    "       UI.LASTSCANDATE,\n" +
                    "       UI.LASTINSCANDATE,\n" +
                    "       SU.USERNAME,\n" +// 24
                    "       UPC.TIMESTAMP,\n" +
                    "       UI.UNIQUEITEM_ID,\n" +
                    "       UPC.ROWNUMBER,\n" +
                    "       UPC.POSITIONNUMBER,\n" +
                    "       FM.COLOR\n" +// 29
                    "  FROM PRODUCT              P,\n" +
                    "       SIZEDEFINITION       SD,\n" +
                    "       FINISHINGMETHOD      FM,\n" +
                    "       SYSTEMUSER           SU,\n" +
                    "       UNIQUEORPACKCONTENTS UPC\n" +
                    " LEFT OUTER JOIN (UNIQUEORPACKUNIQUECONTENTS UPUC\n" +
                    " INNER JOIN(UNIQUEITEM UI\n" +
                    " INNER JOIN PRODUCT PR\n" +
                    "    ON UI.PRODUCT_ID = PR.PRODUCT_ID\n" +
                    " INNER JOIN SIZEDEFINITION SDD\n" +
                    "    ON UI.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\n" +
                    " INNER JOIN STATUS S\n" +
                    "    ON UI.STATUS_ID = S.STATUS_ID\n" +
                    " INNER JOIN STAY ST\n" +
                    "    ON UI.STAY_ID = ST.STAY_ID) ON UPUC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID) ON UPC.UNIQUEORPACKCONTENTS_ID = UPUC.UNIQUEORPACKCONTENTS_ID\n" +
                    " WHERE UPC.PRODUCT_ID = P.PRODUCT_ID\n" +
                    "   AND UPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                    "   AND UPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                    "   AND UPC.SYSTEMUSER_ID = SU.SYSTEMUSER_ID\n";
                   
            //ragged
            String sqlRagged = "SELECT UPC.UNIQUEORPACKCONTENTS_ID,\n" +
                                "       UPC.PACKSEQUENCE,\n" +
                                "       P.CODE,\n" +
                                "       (SELECT PD.DESCRIPTION\n" +
                                "          FROM PRODUCT_DESC PD\n" +
                                "         WHERE PD.PRODUCT_ID = P.PRODUCT_ID\n" +
                                "           AND PD.LANGUAGE_ID = ?),\n" +
                                "       SD.CODE,\n" +
                                "      (SELECT SDDESC.DESCRIPTION\n" +
                                "          FROM SIZEDEFINITION_DESC SDDESC\n" +
                                "         WHERE SDDESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                                "           AND SDDESC.LANGUAGE_ID = ?),\n" +
                                "       FM.CODE,\n" +
                                "       (SELECT FMD.DESCRIPTION\n" +
                                "          FROM FINISHINGMETHOD_DESC FMD\n" +
                                "         WHERE FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                                "           AND FMD.LANGUAGE_ID = ?),\n" +
                                "       RI.PRIMARYID,\n" +
                                "       UPC.REMARK,\n" +
                                "       (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE  UPC.SYSTEMUSER_ID = SU.SYSTEMUSER_ID),\n" +
                                "       UPC.TIMESTAMP,\n" +
                                "       RI.RAGGEDITEM_ID,\n" +
                                "       UPC.ROWNUMBER,\n" +
                                "       UPC.POSITIONNUMBER,\n" +
                                "       FM.COLOR\n" +// 16
                                "  FROM UNIQUEORPACKCONTENTS UPC\n" +
                                " INNER JOIN(UNIQUEORPACKRAGCONTENTS UPRC\n" +
                                " INNER JOIN(RAGGEDITEM RI\n" +
                                " INNER JOIN PRODUCT P\n" +
                                "    ON RI.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
                                " INNER JOIN SIZEDEFINITION SD\n" +
                                "    ON RI.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\n" +
                                " LEFT OUTER JOIN FINISHINGMETHOD FM\n" +
                                "    ON RI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID \t) ON UPRC.RAGGEDITEM_ID = RI.RAGGEDITEM_ID\n" +
                                " ) ON UPC.UNIQUEORPACKCONTENTS_ID = UPRC.UNIQUEORPACKCONTENTS_ID";
            // Regular lines go first, then ragged lines; the order within each part is whatever
            // the database returns.
            al = new ArrayList<>();
            // Each helper prepares and closes its own statement on con. The connection itself
            // stays open because other delegates share it.
            al.addAll(processResultsForORPack(sqlStatement, con, sc));
            //run the ragged part
            al.addAll(processResultsForRaggedORPack(sqlRagged,con, sc));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Runs the regular-contents statement and turns each row into a DTO, taking product and size
     * either from the contents line or from the linked unique item. SQL errors are thrown to
     * getORPackContents, which hands them to ExceptionHandlerServer.
     */
    public ArrayList<DTOORPackStatusControlPackContents> processResultsForORPack(String sqlStatement, Connection con, SelectionCriteria sc ) throws SQLException, ServerArchipelException {
        //language ID for the description subqueries
        long languageID = getSession().getCurrentLanguage().getID();
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // Positions 1 to 7 are the language subqueries: the line's product, the item's product,
        // the line's size, the item's size, finishing method, status and stay.
        for (int i=index; i<=7; i++){
            stmt.setLong(i, languageID);
        }
        // Criteria placeholders start after the seven languages.
        index=8;
        if (sqlWhere != null)
            this.doBindVariables(index, stmt, sc);
        ResultSet rs = stmt.executeQuery();
        ArrayList<DTOORPackStatusControlPackContents> al = new ArrayList<>();
        DTOORPackStatusControlPackContents dto = null;
        String color;
        while (rs.next()) {
            dto = new DTOORPackStatusControlPackContents(rs.getLong(1));
            // The outer join leaves UPUC's column NULL for lines without a unique item, and
            // getLong turns that into 0. So 0 here means a non-unique line.
            long upucID = rs.getLong(2);
            //no unique item: non-unique contents
            if (upucID == 0) {
                //skip lines without a non-unique quantity
                if(rs.getLong(11) == 0) {
                    // A non-unique line with QTYNONUNIQUE 0 produces no entry. QTYNONUNIQUE 3
                    // gives one entry with quantity 3 and the line's lot number.
                    continue;
                }
                // Non-unique lines take product and size from the contents line itself (columns 4,
                // 6, 8 and 15) and blank the item-only fields.
                dto.setProductCode(rs.getString(4));
                dto.setProductDesc(rs.getString(6));
                dto.setSizeCode(rs.getString(8));
                dto.setIDCode("");
                dto.setQuantityNonUnique(rs.getLong(11));
                dto.setLotNumber(rs.getString(12));
                dto.setStatusCode("");
                dto.setStayCode("");
                dto.setSizeDesc(rs.getString(15));
                dto.setStatusDesc("");
                dto.setStayDesc("");
                dto.setLastScanDate(null);
                dto.setReturnDate(null);
            }
            //unique item
            else{
                // Unique lines take product and size from the item (columns 5, 7, 9 and 16), plus
                // its ID code, status and stay. Their quantity is 0 and their lot number is empty.
                dto.setProductCode(rs.getString(5));
                dto.setProductDesc(rs.getString(7));
                dto.setSizeCode(rs.getString(9));
                dto.setIDCode(rs.getString(10));
                dto.setQuantityNonUnique(0);
                dto.setLotNumber("");
                dto.setStatusCode(rs.getString(13));
                dto.setStayCode(rs.getString(14));
                dto.setSizeDesc(rs.getString(16));
                dto.setStatusDesc(rs.getString(20));
                dto.setStayDesc(rs.getString(21));
                dto.setLastScanDate(rs.getDate(22));
                // The return date, LASTINSCANDATE in column 23, is filled only when the stay
                // description in the session language contains "at customer", ignoring case. In
                // any other language or wording it stays null.
                if(dto.getStayDesc() != null && dto.getStayDesc().toLowerCase().indexOf("at customer") != -1){
                    dto.setReturnDate(rs.getDate(23));
                }
                else{
                    dto.setReturnDate(null);
                }
                // Column 26 is the linked unique item's own ID.
                dto.setUpucUniqueItemID(rs.getLong(26));
            }
            // Fields shared by both kinds follow: sequence, remark, finishing method, user name,
            // timestamp, row and position.
            dto.setSequenceNumber(rs.getLong(3));
            dto.setRemark(rs.getString(17));
            dto.setFinishingMethodCode(rs.getString(18));
            dto.setFinishingMethodDesc(rs.getString(19));
            dto.setSystemUser(rs.getString(24));
            dto.setTimestamp(rs.getTimestamp(25));
            dto.setRowNumber(rs.getInt(27));
            dto.setPositionNumber(rs.getInt(28));
            //add finishing method color
            color = rs.getString(29);
            // getString already returns null for SQL NULL, so a missing color ends up null on
            // either branch.
            if (!rs.wasNull()) {
                dto.setFinishingMethodColor(color);
            }else{
                dto.setFinishingMethodColor(null);
            }
            al.add(dto);
        }
        DbUtils.close(rs, stmt);
        return al;
    }

    /**
     * Runs the ragged-contents statement and builds one DTO per row. The statement has no status
     * column, so every ragged line gets the code and description of the UI status with code "40",
     * loaded once before the query.
     */
    public ArrayList<DTOORPackStatusControlPackContents> processResultsForRaggedORPack(String sqlStatement, Connection con, SelectionCriteria sc) throws SQLException, ServerArchipelException {
        //language ID for the description subqueries
        long languageID = getSession().getCurrentLanguage().getID();
        //get the status of this ragged item
        Status statusORDelivered = new Status();
        // loadByUniqueIndex fills this object from its type and code. That happens once per call,
        // not once per row.
        statusORDelivered.setStatusType("UI");
        statusORDelivered.setCode("40"); //OR Delivered
        this.pdStatus.loadByUniqueIndex(statusORDelivered);
        String statusCode = statusORDelivered.getCode();
        DescriptionObject desc = statusORDelivered.getDescription(new Language(languageID));
        // A status without a description in the session language shows an empty string.
        String statusDesc = (desc != null) ? desc.getDescription() : "";
        
        //continue to build query
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // Three language placeholders: product, size definition and finishing method descriptions.
        stmt.setLong(index++, languageID); //product desc in sql subquery
        stmt.setLong(index++, languageID); //SD desc in sql subquery
        stmt.setLong(index++, languageID); //FM desc in sql subquery

        // The ragged statement has no WHERE clause, so the criteria extend the final ON condition.
        // Because that join is an inner join, the extra condition filters rows just as a WHERE
        // clause would.
        if (sqlWhere != null)
            this.doBindVariables(index, stmt, sc);
        ResultSet rs = stmt.executeQuery();
        ArrayList<DTOORPackStatusControlPackContents> al = new ArrayList<>();
        DTOORPackStatusControlPackContents dto = null;
        
        //process the ragged only parts (i.e. that do not exist in non-ragged)
        while (rs.next()) {
            // Columns are read in select-list order, 16 in all, ending with FM.COLOR.
            index = 1;
            dto = new DTOORPackStatusControlPackContents(rs.getLong(index++));

            //the sequence of the line in the or pack contents
            dto.setSequenceNumber(rs.getLong(index++));
            dto.setProductCode(rs.getString(index++));
            dto.setProductDesc(rs.getString(index++));
            dto.setSizeCode(rs.getString(index++));
            dto.setSizeDesc(rs.getString(index++));
            dto.setFinishingMethodCode(rs.getString(index++));
            dto.setFinishingMethodDesc(rs.getString(index++));
            dto.setIDCode(rs.getString(index++));
            dto.setRemark(rs.getString(index++));
            dto.setSystemUser(rs.getString(index++));
            dto.setTimestamp(rs.getTimestamp(index++));
            // RI.RAGGEDITEM_ID goes into the same field that regular lines use for the unique
            // item's ID.
            dto.setUpucUniqueItemID(rs.getLong(index++));
            dto.setRowNumber(rs.getInt(index++));
            dto.setPositionNumber(rs.getInt(index++));
            // The finishing method is outer-joined, so its code, description and color are null
            // for ragged items without one.
            String color = rs.getString(index++);
            if (!rs.wasNull()) {
                dto.setFinishingMethodColor(color);
            }else{
                dto.setFinishingMethodColor(null);
            }

            //ragged does not have these columns in the sql Query but the gui displays them,
            //so populate them manually as these items are accepted in OR
            dto.setStatusCode(statusCode);
            dto.setStatusDesc(statusDesc);
            
            al.add(dto);
        }
        DbUtils.close(rs, stmt);

        return al;
    }

    /**
     * Translates a criteria property name into the qualified column used in this class's SQL.
     * getORPacks uses v, p, s, pn, d, porp, bu, sd, st, tt, creationemp and ll; the contents
     * statements use upc; the deposit statements use DELTOBU, PRODBU, PORP and UI. Matching is
     * exact and case-sensitive, the first match wins, and an unknown name returns null. property
     * must not be null, because equals is called on it.
     */
    @Override
	public String getDBColumnByProperty(String property) {
        if (property.equals("orPackProduct"))
            return "p.product_id";
        if (property.equals("orPackChargeNumber"))
            return "v.chargenumber";
        if (property.equals("orPackStatus"))
            return "s.status_id";
        if (property.equals("orPackSterilizer"))
            return "v.sterilizer_id";
        if (property.equals("orPackNoteNumber"))
            return "pn.notenumber";
        // The customer comes from the department reached through the distribution point. Packs
        // without a resolved distribution point never match a customer criterion.
        if (property.equals("orPackCustomer"))
            return "d.customer_id";
        if (property.equals("orPackProduct"))
            return "p.product_id";
        if (property.equals("orPackExpirationDate"))
            return "v.expirationdate";
        if (property.equals("orPackLabelGeneratedDate"))
            return "v.creationtimestamp";
        if (property.equals("orPackAssembledDate"))
            return "v.assembletimestamp";
        if (property.equals("orPackLoadedDate"))
            return "v.loadtimestamp";
        if (property.equals("orPackSterilizedDate"))
            return "v.sterilizationtimestamp";
        if (property.equals("orPackDeliveredDate"))
            return "v.deliverytimestamp";        
        if (property.equals("orPackSterile"))
            return "porp.sterile";        
        if (property.equals("orPackPrimaryID"))
            return "v.primaryid";  
        if (property.equals("orPackBUCode"))
            return "bu.code";
        if (property.equals("orPackSizeDefCode"))
            return "sd.code";
        if (property.equals("orPackStatusCode"))
            return "s.code";
       if (property.equals("orPackStayCode"))
            return "st.staynr";
        
        if (property.equals("orPackTreatmentTypeCode"))
            return "tt.code";
        if (property.equals("orPackStockExpirationDate"))
            return "v.stockexpirationdate";
        if (property.equals("orPackEmployeeNumber"))
            return "creationemp.employeenumber";
        if (property.equals("orPackEmployeeName"))
            return "creationemp.name";
        if (property.equals("orPackLabelLayoutCode"))
            return "ll.code";   
      
        // Both contents statements name the table UPC. Unquoted SQL identifiers are
        // case-insensitive, so this lower-case alias fits them.
        if (property.equals("packContentsID"))
            return "upc.uniqueitem_id";
        if (property.equals("sequenceNumber"))
            return "upc.packsequence";

        // These four serve the deposit queries, whose statements define DELTOBU, PRODBU, PORP and
        // UI.
        if (property.equals("orDepositDeliveryBU"))
            return "DELTOBU.BUSINESSUNIT_ID";
        if (property.equals("orDepositProducingBU"))
            return "PRODBU.BUSINESSUNIT_ID";
        if (property.equals("orDepositSterile"))
            return "PORP.STERILE";
        if (property.equals("orDepositPackProduct"))
            return "UI.PRODUCT_ID";

        // The caller receives null for any property not listed above.
        return null;
	}


    /**
     * Twenty-two columns without INSCANTIMESTAMP. The always-true "0=0" exists so that criteria
     * can be appended with AND.
     */
    private static String getSQLSelectAll() {
        return "select UNIQUEITEM_ID, TREATMENTTYPE_ID, STOCKEXPIRATIONDATE, CREATIONTIMESTAMP, CREATIONEMPLOYEE_ID, LABELLAYOUT_ID, ASSEMBLETIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLYPACKINGNOTELINE_ID, LOADTIMESTAMP, LOADEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYEMPLOYEE_ID, CANCELTIMESTAMP, CANCELEMPLOYEE_ID, RECALLTIMESTAMP, RECALLEMPLOYEE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCEDBYBU_ID, DEPOSITSTOCKLOCATION from UNIQUEORPACK where 0=0";
    }

    /**
     * The same list with INSCANTIMESTAMP after TIMESTAMP, 23 columns, keyed by the single ID
     * placeholder that loadInfo binds.
     */
    private static String getSQLSelectOneRecord() {
        return "select UNIQUEITEM_ID, TREATMENTTYPE_ID, STOCKEXPIRATIONDATE, CREATIONTIMESTAMP, CREATIONEMPLOYEE_ID, LABELLAYOUT_ID, ASSEMBLETIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLYPACKINGNOTELINE_ID, LOADTIMESTAMP, LOADEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYEMPLOYEE_ID, CANCELTIMESTAMP, CANCELEMPLOYEE_ID, RECALLTIMESTAMP, RECALLEMPLOYEE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP, INSCANTIMESTAMP, PRODUCEDBYBU_ID, DEPOSITSTOCKLOCATION from UNIQUEORPACK where UNIQUEITEM_ID = ?";
    }

    /**
     * Lists 23 columns and generates 23 placeholders with getParams. Both counts must match each
     * other and the create path of createOrStore.
     */
    private static String getSQLInsert() {
        return new StringBuilder("insert into UNIQUEORPACK (UNIQUEITEM_ID, TREATMENTTYPE_ID, STOCKEXPIRATIONDATE, CREATIONTIMESTAMP, CREATIONEMPLOYEE_ID, LABELLAYOUT_ID, ASSEMBLETIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLYPACKINGNOTELINE_ID, LOADTIMESTAMP, LOADEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYEMPLOYEE_ID, CANCELTIMESTAMP, CANCELEMPLOYEE_ID, RECALLTIMESTAMP, RECALLEMPLOYEE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP, INSCANTIMESTAMP, PRODUCEDBYBU_ID, DEPOSITSTOCKLOCATION )"
                + " values ( ").append(getParams(23)).append(" )").toString();
    }

	/*
	 *  SQL COMMANDS
	 */
	
	private static String getSQLUpdate() {
		// Sets 22 columns in the insert's order minus the ID, which becomes parameter 23 in the
		// WHERE clause.
		return
		"update UNIQUEORPACK set TREATMENTTYPE_ID = ?, STOCKEXPIRATIONDATE = ?, "
				+ "CREATIONTIMESTAMP = ?, CREATIONEMPLOYEE_ID = ?, LABELLAYOUT_ID = ?, ASSEMBLETIMESTAMP = ?, "
				+ "ASSEMBLEEMPLOYEE_ID = ?, ASSEMBLYPACKINGNOTELINE_ID = ?, "
				+ "LOADTIMESTAMP = ?, LOADEMPLOYEE_ID = ?, DELIVERYTIMESTAMP = ?, "
				+ "DELIVERYEMPLOYEE_ID = ?, "
				+ "CANCELTIMESTAMP = ?, CANCELEMPLOYEE_ID = ?, RECALLTIMESTAMP = ?, RECALLEMPLOYEE_ID = ?, "
				+ "REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, INSCANTIMESTAMP = ?, "
				+ "PRODUCEDBYBU_ID = ?, DEPOSITSTOCKLOCATION = ? "
				+ " where UNIQUEITEM_ID = ? ";
	}
	
	private static String getSQLDelete() {
		// Deletes by ID only. Rows in other tables that refer to the pack are not touched here.
		return
		"delete from UNIQUEORPACK where UNIQUEITEM_ID = ? ";
	}
	
	/**
	 * Selects only the audit pair, with FOR UPDATE, which locks the pack's row until the
	 * surrounding transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return
		"select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACK where UNIQUEITEM_ID = ? for update ";
	}
	
	/*
	 *  METHODS
	 */
	
	@Override
	public void getPackContentFromQuickAssemble(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, ArrayList<Long> packsList, ArrayList<String> packsCode, StringBuffer packsAlreadyAssigned,
			StringBuffer differentPacks) throws ServerArchipelException {
		
		// Init local variables
		String prodId = "", productCode = "";
		
		// Retrieve connection
		Connection con = Transaction.getConnection();
		// Sorts the packs whose primary IDs lie between firstUniqueItemID and lastUniqueItemID
		// into the caller's collections. Packs with a status other than "10" go to
		// packsAlreadyAssigned. Packs whose product, size or treatment type differs from the first
		// accepted pack go to differentPacks. The rest go to packsList and packsCode. All outputs
		// are appended to and never cleared, and every text entry ends with ", ".
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The range compares PRIMARYID as text, so IDs of different lengths order lexically: "100"
		// lies between "099" and "2". Ascending order makes the lowest accepted ID set the product
		// key.
		String sqlString = "select UI.UNIQUEITEM_ID, UI.PRIMARYID, P.VOLUMEUNITS, S.CODE, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UOP.TREATMENTTYPE_ID " +
						" from UNIQUEITEM UI, PRODUCT P, STATUS S, UNIQUEORPACK UOP "
				+ "where UI.PRIMARYID >= ? and UI.PRIMARYID <= ? "
				+ " and UI.PRODUCT_ID = P.PRODUCT_ID "
				+ " and UI.STATUS_ID = S.STATUS_ID "
				+ " and UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID order by UI.PRIMARYID asc";

		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, firstUniqueItemID);
			stmt.setString(2, lastUniqueItemID);
			
			rs = stmt.executeQuery();
			
			// Init local variables
			int i = 0;
			
			// Only rows whose status code is exactly "10" are considered. A NULL status code is
			// also let through, because the skip requires a non-null code.
			while (rs.next()) {
				
				// If some packs have already been assigned
				if (rs.getString(4) != null && !rs.getString(4).equals("10")) {
					packsAlreadyAssigned.append(rs.getString(2) + ", ");				
					continue;

				}
				
				// Product / size definition / treatment type key
				prodId = Long.valueOf(rs.getLong(5)).toString() + "/" +
								 Long.valueOf(rs.getLong(6)).toString() + "/" +
								 Long.valueOf(rs.getLong(7)).toString();
				// If it is the first pack
				if (productCode.isEmpty()) {

					// The first eligible row fixes the key for all later rows. The key is product,
					// size and treatment type IDs joined by "/", with getLong giving 0 for NULL.
					// Example: product 12, size 3 and no treatment type give "12/3/0", so a later
					// pack "12/3/5" is reported as different.
					productCode = prodId;

				} else if (!productCode.equals(prodId)) {
					// If the products do not match
					differentPacks.append(rs.getString(2) + ", ");
					
					continue;
				} 
				
				
				// i counts accepted packs only. All accepted packs share one product, so i times
				// the current row's VOLUMEUNITS is their total volume. Example: cart volume 10 and
				// 3 units per pack give 3, 6, 9, then 12 on the fourth pack, which exceeds 10 and
				// throws. The check runs only for a positive cartID.
				i++;
				
				// Check cart volume capacity
				if ((cartID > 0) && (cartVolume < i * rs.getFloat(3))) {
					// The exception is raised inside the try, so it goes through the catch to
					// ExceptionHandlerServer.handle. Packs accepted before it stay in the lists.
					DbUtils.close(rs, stmt);
					throw new ServerArchipelException(
							getResourceBundle().getString(
									"CartVolumeExceeded"),
							getResourceBundle().getString(
									"CartVolumeExceeded"));
				}
				
				// Both lists grow together, so the same position in each refers to the same pack.
				packsList.add(rs.getLong(1));
				packsCode.add(rs.getString(2));

				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}

    /**
     * Cancels the pack (any cancellingType except 1) or recalls it (1) and returns a code. 1 means
     * the pack is not in v_uniqueorpack; 0 means it already has the target status; 2 means it has
     * the opposite one. 3 means a cancel met a packing note in status "30"; 4 means the enclosing
     * pack is "60" or "70". Otherwise the pack is changed throughout, and the result of nested
     * packs, or 0, is returned.
     */
    @Override
    public int cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancellingType)
            throws ServerArchipelException {
        int result = 0;
        String sqlString = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packNoteID = 0;

        // One instant is reused for every date written: status change date, audit timestamps,
        // cancel or recall timestamp, and the scan's timestamps, year, week and day.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // A pack without a packing note reads 0 here through getLong and skips every packing-note
        // step below.
        sqlString = "select vop.packingnote_id from v_uniqueorpack vop where vop.uniqueitem_id = ? ";
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                packNoteID = rs.getLong(1);
            } else {
                // The only exit before anything is changed. Returning inside try still runs the
                // finally.
                return 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        //load unique item
        sqlString = "select        s.code,\n"
                + "       s.status_id,\n"
                + "       ui.product_id,\n"
                + "       ui.sizedefinition_id,\n"
                + "       ui.primaryid,\n"
                + "       sui.secondaryid,\n"
                + "       dpl.distributionpoint_id,\n"
                + "       ui.stay_id,\n"
                + "       ui.prevstay_id,\n"
                + "       ui.customerowned\n"
                + "  from uniqueitem             ui\n"
                + "       left outer join distributionpoint_link dpl on ui.lastdistributionpoint_link_id = dpl.distributionpoint_link_id"
                + "        left outer join secondaryuniqueitem    sui on ui.uniqueitem_id = sui.uniqueitem_id,\n"
                + "       status                 s\n"
                + "       \n"
                + " where ui.status_id = s.status_id\n"
                + "   and ui.uniqueitem_id = ?";
        // These keep their defaults (null, 0, false) if the item row is missing. A null status
        // code then matches neither "60" nor "70", so processing continues.
        String uiStatusCode = null;
        long uiStatusID = 0;
        long uiProductID = 0;
        long uiSizeDefinitionID = 0;
        String uiPrimaryID = null;
        String uiSecondaryID = null;
        long uiLastDistributionPointID = 0;
        long uiStay = 0;
        long uiPrevStay = 0;
        boolean uiIsCustomerOwned = false;

        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                uiStatusCode = rs.getString(1);
                uiStatusID = rs.getLong(2);
                uiProductID = rs.getLong(3);
                uiSizeDefinitionID = rs.getLong(4);
                uiPrimaryID = rs.getString(5);
                uiSecondaryID = rs.getString(6);
                uiLastDistributionPointID = rs.getLong(7);
                uiStay = rs.getLong(8);
                uiPrevStay = rs.getLong(9);
                // Customer ownership is stored as a "Y" flag; any other value, including NULL,
                // counts as false.
                uiIsCustomerOwned = "Y".equalsIgnoreCase(rs.getString(10));
           }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        //pack is already cancelled or recalled
        if (cancellingType != 1) {
            // The codes set further down mark "60" as cancelled and "70" as recalled. Example:
            // cancelling a pack already in "70" returns 2 and changes nothing, while recalling it
            // returns 0.
            if ("60".equalsIgnoreCase(uiStatusCode)) {
                return 0;
            }
            if ("70".equalsIgnoreCase(uiStatusCode)) {
                return 2;
            }
        }
        else if (cancellingType == 1) {
            if ("60".equalsIgnoreCase(uiStatusCode)) {
                return 2;
            } else if ("70".equalsIgnoreCase(uiStatusCode)) {
                return 0;
            }
        }

        //load packnote status
        String pnStatusCode = null;

        // The packing note status is needed only when a packing note exists; otherwise
        // pnStatusCode stays null.
        if (packNoteID > 0) {
            try {
                DbUtils.close(rs, stmt);
                sqlString = "select s.code from packingnote pn, status s where pn.status_id = s.status_id and pn.packingnote_id = ?";
                stmt = con.prepareStatement(sqlString);
                stmt.setLong(1, packNoteID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    pnStatusCode = rs.getString(1);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(rs, stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        //packing note is in status 30
        if (cancellingType != 1 && packNoteID > 0 && "30".equalsIgnoreCase(pnStatusCode)) {
            // Only a cancel stops at a packing note in "30". A recall continues, but it skips the
            // packing-note-line adjustment further down.
            return 3;
        }

        //pack is found in another pack's contents
        try {
            // Looks up the pack that lists this pack among its unique contents. Only the first
            // such row is checked.
            sqlString = "select s.code from uniqueorpackuniquecontents upuc, uniqueorpackcontents upc, uniqueitem u, status s where upuc.uniqueitem_id = ? and upuc.uniqueorpackcontents_id = upc.uniqueorpackcontents_id and upc.uniqueitem_id = u.uniqueitem_id and u.status_id = s.status_id ";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String statusCodeLocal = rs.getString(1);
                if (statusCodeLocal != null && (statusCodeLocal.equalsIgnoreCase("60") || statusCodeLocal.equalsIgnoreCase("70"))) {
                    return 4;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // The order matters. unloadFromCart sets status "20" and stores its own previous status,
        // and the update below overwrites both with the target status and the status read at the
        // start. It returns without changes when the pack is on no cart.
        unloadFromCart(uniqueItemID, employeeID);

        //cancel the pack
        Status newStatus = new Status();
        newStatus.setStatusType("OR");

        if (cancellingType == 1) {
            newStatus.setCode("70"); //RECALLED
        } else {
            newStatus.setCode("60"); //CANCELLED
        }

        // Fills newStatus's ID from the OR status with code "60" or "70".
        pdStatus.loadByUniqueIndex(newStatus);

        try {
            DbUtils.close(rs, stmt);
            sqlString = "update uniqueitem set prevstatus_id = ?, status_id = ?, statuschangedate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlString);

            // prevstatus_id gets the status read at the start, before unloadFromCart ran.
            stmt.setLong(1, uiStatusID);
            stmt.setLong(2, newStatus.getID());
            // statuschangedate is bound as a java.sql.Date built from the same instant as the
            // audit timestamp.
            stmt.setDate(3, new java.sql.Date(timestamp.getTime()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(5, timestamp);
            stmt.setLong(6, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // A cancel with packing-note status "30" has already returned 3. So this block is skipped
        // only for a recall whose packing note is in "30".
        if (packNoteID > 0 && (cancellingType != 1 || cancellingType == 1 && !"30".equalsIgnoreCase(pnStatusCode))) {

            //change packnoteline
            long pnlID = pdPackingNoteLine.getPackingNoteLine(packNoteID, uiProductID, uiSizeDefinitionID);

            // A non-positive line ID skips the amount change, but the delivery scans below are
            // still deleted.
            if (pnlID > 0) {
                int pnlDeliveredAmount = 0;
                int pnlToBeDeliveredAmount = 0;
                try {
                    DbUtils.close(rs, stmt);
                    sqlString = "select pnl.deliveredamount, pnl.tobedeliveredamount from packingnoteline pnl where pnl.packingnoteline_id = ?";
                    stmt = con.prepareStatement(sqlString);
                    stmt.setLong(1, pnlID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        pnlDeliveredAmount = rs.getInt(1);
                        pnlToBeDeliveredAmount = rs.getInt(2);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                } finally {
                    try {
                        DbUtils.close(rs, stmt);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }

                // One delivered pack is taken off the line. Delivered 3 with 3 to be delivered
                // becomes 2 and is updated. Delivered 1 with 0 to be delivered becomes 0, and with
                // nothing left on either side the line is deleted.
                pnlDeliveredAmount = pnlDeliveredAmount - 1;

                try {
                    if (pnlDeliveredAmount > 0 || pnlToBeDeliveredAmount > 0) {
                        DbUtils.close(rs, stmt);
                        sqlString = "update packingnoteline set deliveredamount = ? where packingnoteline_id = ?";
                        stmt = con.prepareStatement(sqlString);
                        stmt.setInt(1, pnlDeliveredAmount);
                        stmt.setLong(2, pnlID);
                        stmt.executeUpdate();
                    } else {
                        DbUtils.close(rs, stmt);
                        sqlString = "delete from packingnoteline where packingnoteline_id = ?";
                        stmt = con.prepareStatement(sqlString);
                        stmt.setLong(1, pnlID);
                        stmt.executeUpdate();
                        stmt.close();
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                } finally {
                    try {
                        DbUtils.close(stmt);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            //delete delivery scan
            pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItemID, packNoteID);
        }

        //
        //remove the item from the assembly list of the packing note
        //
        long packingNoteLineId = -1;
        int assembledQty = 0;

        try {
            DbUtils.close(rs, stmt);
            // The inner join yields no row for a pack without an assembly line. packingNoteLineId
            // then stays -1, and the decrement below is skipped.
            sqlString = "SELECT p.assemblypackingnoteline_id, l.assembledquantity \n"
                    + "FROM Uniqueorpack p, packingnoteline l \n"
                    + "WHERE p.uniqueitem_id = ? \n"
                    + "      AND p.assemblypackingnoteline_id = l.packingnoteline_id \n";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteLineId = rs.getLong(1);
                if (rs.wasNull()) {
                    packingNoteLineId = 0L;
                }
                assembledQty = rs.getInt(2);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // The assembled quantity never goes below 0: 4 becomes 3, and 0 stays 0.
        if (packingNoteLineId > 0 && !"10".equalsIgnoreCase(uiStatusCode)) { // decrease assembled quantity unless the item status is 10
            try {
                DbUtils.close(rs, stmt);
                sqlString = "UPDATE packingnoteline l \n"
                        + "SET l.assembledquantity = ?, l.systemuser_id = ?, l.timestamp = ? \n"
                        + "WHERE l.packingnoteline_id = ? \n";

                stmt = con.prepareStatement(sqlString);
                stmt.setInt(1, assembledQty >= 1 ? assembledQty - 1 : 0);
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, packingNoteLineId);

                stmt.executeUpdate();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        //update uniqueorpack

        try {
            DbUtils.close(rs, stmt);
            // A recall writes the recall employee and timestamp. A cancel writes the cancel fields
            // and also detaches the pack from its assembly packing note line. Both variants have
            // exactly six placeholders in the same order, so one set of bindings serves both.
            sqlString = "update uniqueorpack set "
                    + (cancellingType == 1 ? " recallemployee_id = ?, recalltimestamp = ?" : " cancelemployee_id = ?,  canceltimestamp = ?, assemblypackingnoteline_id = null ")
                    + ", reasoncode_id = ?, systemuser_id = ?, timestamp = ?"
                    + " where uniqueitem_id = ?";

            stmt = con.prepareStatement(sqlString);

            stmt.setLong(1, employeeID);
            stmt.setTimestamp(2, timestamp);
            stmt.setLong(3, reasonCodeID);
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(5, timestamp);

            stmt.setLong(6, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        //save scan

        Scan scan = new Scan();

        // The scan records the pack's state before the change: status uiStatusID, stay and
        // previous stay as read at the start, plus the session's business unit and workstation.
        scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        scan.setPrimaryID(uiPrimaryID);
        scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
        scan.setSecondaryID(uiSecondaryID);
        CustomerLink cl = null;
        // The customer link is resolved through the link tables only when a last distribution
        // point was found. Otherwise the scan carries no customer.
        if (uiLastDistributionPointID > 0) {
            try {
                DbUtils.close(rs, stmt);
                sqlString = "select cl.customer_id from distributionpoint_link dsl, department_link dpl, customer_link cl where dsl.distributionpoint_link_id = ? and dsl.department_link_id = dpl.department_link_id and dpl.customer_link_id = cl.customer_link_id";
                stmt = con.prepareStatement(sqlString);
                stmt.setLong(1, uiLastDistributionPointID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    cl = new CustomerLink(rs.getLong(1));
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(rs, stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        scan.setCustomerLink(cl);
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(uiLastDistributionPointID <= 0 ? null : new DistributionPointLink(uiLastDistributionPointID));
        scan.setProductLink(new ProductLink(uiProductID));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(uiSizeDefinitionID));
        scan.setStay(new Stay(uiStay));
        scan.setPrevStay(uiPrevStay > 0 ? new Stay(uiPrevStay) : null);
        scan.setScanStation(getSession().getWorkstationCode());
        scan.setStatus(new Status(uiStatusID));
        // cancellingType chooses the transaction type: 0 gives 660, 1 gives 670 and 2 gives 632.
        // Any other value leaves it null.
        TransactionType tt = null;
        if (cancellingType == 0) {
            tt = new TransactionType(660);
        } else if (cancellingType == 1) {
            tt = new TransactionType(670);
        } else if (cancellingType == 2) {
            tt = new TransactionType(632);
        }
        scan.setTransactionType(tt);
        scan.setDaysLate(0);
        scan.setReasonCode(new ReasonCode(reasonCodeID));
        scan.setRoute(null);
        scan.setCustomerOwned(uiIsCustomerOwned);

        // ABSUtil derives year, week and day number from the same instant as the scan timestamp.
        scan.setYear(ABSUtil.getYearNumber(new java.sql.Date(timestamp.getTime())));
        scan.setWeek(ABSUtil.getWeekNumber(new java.sql.Date(timestamp.getTime())));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(new java.sql.Date(timestamp.getTime())));

        scan.setSystemUserID(getSession().getSysUserProfile().getID());
        scan.setTimestamp(timestamp);

        scan.setScanTimestamp(timestamp);
        scan.setBatchnumber(chargeNumber);

        genericCreate(scan);

        //move the items of the pack to the inscan stay

        try {
            DbUtils.close(rs, stmt);
            // distinct makes sure each content item is moved once, even when it appears on several
            // contents lines.
            sqlString = "select distinct ui.uniqueitem_id, ui.stay_id from uniqueitem ui, uniqueorpackcontents uopc, uniqueorpackuniquecontents uopuc where uopc.uniqueitem_id = ? and uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id and ui.uniqueitem_id = uopuc.uniqueitem_id";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            // The target stay is looked up once, before the loop. Each item's current stay becomes
            // its PrevStay_ID.
            long stayInscanId = AppServer.getInstance().getStayID(1, 30, getSession().getLocale());
            while (rs.next()) {
                HashMap<String, Object> uniqueItemUpdatableFields = new HashMap<>();
                uniqueItemUpdatableFields.put("PrevStay_ID", rs.getLong(2));
                uniqueItemUpdatableFields.put("Stay_ID", stayInscanId);
                uniqueItemUpdatableFields.put("StayChangeDate", new java.sql.Date(System.currentTimeMillis()));

                uniqueItemUpdatableFields.put("SystemUser_ID", getSession().getSysUserProfile().getID());
                uniqueItemUpdatableFields.put("Timestamp", new Timestamp(System.currentTimeMillis()));
                // The map keys are UNIQUEITEM column names, and each content item gets its own
                // update keyed by UNIQUEITEM_ID.
                helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", rs.getLong(1), uniqueItemUpdatableFields);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        //cancel the pack items that are packs
        try {
            DbUtils.close(rs, stmt);
            // Only contents with poolitem 3 are cancelled recursively, using the same reason,
            // employee, charge number and type.
            sqlString = "select distinct ui.uniqueitem_id from uniqueitem ui, uniqueorpackcontents uopc, uniqueorpackuniquecontents uopuc where uopc.uniqueitem_id = ? and uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id and ui.uniqueitem_id = uopuc.uniqueitem_id and ui.poolitem=3";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Once a nested call returns non-zero, the remaining nested packs are read but
                // left alone, and that code is returned. Example: nested packs A and B, with A
                // returning 4, leave B unchanged and return 4.
                if (result == 0) {
                    long ID = rs.getLong(1);
                    result = this.cancelPack(ID, reasonCodeID, employeeID, chargeNumber, cancellingType);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Takes a pack off its cart. It deletes the UNIQUEORPACKCART link, lets pdCart unload the
     * cart, stamps the load fields, and sets the item to OR status "20" with the former status as
     * previous status. A pack on no cart returns at once, with nothing changed.
     */
    @Override
    public void unloadFromCart(long uiID, long empID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        long cartID = 0;
        long uiStatusID = 0;

        String sqlString = " select upc.cart_id, ui.status_id from uniqueorpackcart upc, uniqueitem ui where upc.uniqueitem_id = ? and ui.uniqueitem_id = upc.uniqueitem_id";
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uiID);
            rs = stmt.executeQuery();
            // Only the first link row is used. The join to UNIQUEITEM supplies the status that
            // later becomes prevstatus_id.
            if (rs.next()) {
                cartID = rs.getLong(1);
                uiStatusID = rs.getLong(2);
            } else {
                return;
            }
            // Closed here because stmt is reassigned for the delete, and the finally only reaches
            // the last statement.
            rs.close();
            stmt.close();

            sqlString = " delete from uniqueorpackcart where uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uiID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Runs after the link row has been removed, using the cart ID read before the delete.
        pdCart.unload(cartID);

        try {
            // A non-negative empID also records the load employee. With -1 only loadtimestamp
            // changes: "update uniqueorpack set  loadtimestamp = ? where uniqueitem_id = ?" with
            // two parameters.
            sqlString = new StringBuilder().append("update uniqueorpack set ")
                    .append(empID > -1 ? "loademployee_id = ?," : "")
                    .append(" loadtimestamp = ? where uniqueitem_id = ?").toString();
            stmt = con.prepareStatement(sqlString);
            int index = 1;
            if (empID > -1)
                stmt.setLong(index++, empID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, uiID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        // update uniqueitem
        Status newStatus = new Status();
        newStatus.setStatusType("OR");
        newStatus.setCode("20");
        pdStatus.loadByUniqueIndex(newStatus);

        try {
            sqlString = "update uniqueitem set prevstatus_id = ?, status_id = ?, statuschangedate = ? where uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uiStatusID);
            stmt.setLong(2, newStatus.getID());
            // Here statuschangedate receives a full Timestamp, and no audit columns are written.
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, uiID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns the packs linked to the cart as UniqueORPack objects holding only the ID plus
     * treatment type, status and stay IDs. An unknown cart gives an empty list.
     */
    @Override
    public ArrayList getORPacksForCart(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList uniqueItems = new ArrayList();

        try {
            String sqlStatement = " SELECT UP.UNIQUEITEM_ID, UP.TREATMENTTYPE_ID, UI.STATUS_ID, UI.STAY_ID" +
                    " FROM UNIQUEORPACKCART UPC, UNIQUEORPACK UP, CART C, UNIQUEITEM UI" +
                    " WHERE UPC.UNIQUEITEM_ID = UP.UNIQUEITEM_ID" +
                    " AND UPC.CART_ID = C.CART_ID" +
                    " AND UI.UNIQUEITEM_ID = UP.UNIQUEITEM_ID" +
                    " AND C.CART_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cartID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                UniqueORPack uip = new UniqueORPack(rs.getLong(idx++));
                // There is no null check, so a pack without treatment type gets a TreatmentType
                // with ID 0, because getLong maps NULL to 0.
                uip.setTreatmentType(new TreatmentType(rs.getLong(idx++)));
                uip.setStatus(new Status(rs.getLong(idx++)));
                uip.setStay(new Stay(rs.getLong(idx++)));
                uniqueItems.add(uip);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }


    /**
     * The argument is a pack ID, and all of that pack's cart link rows are removed. Deleting zero
     * rows is not treated as an error.
     */
    @Override
    public void deletePacksForCart(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " DELETE FROM UNIQUEORPACKCART UPC" +
                    " WHERE UPC.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            int ret = stmt.executeUpdate();
            // The deleted row count appears only in debug logging.
            if (logger.isDebugEnabled()) logger.debug(" delete PacksForCart for uniqueItemID= " + uniqueItemID + ". Deleted " + ret + " rows.");
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Returns false when any content line of the product pack has an amount different from the
     * number of unique items scanned into this pack for the same sequence, product, size and
     * finishing method. It returns true otherwise, including when the product pack has no content
     * lines. Example: a line asking for 2 with 1 scanned gives false.
     */
    @Override
    public boolean isPackCompleted(long productPackID, long uniqueORPack_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This is also the value returned when the query fails and ExceptionHandlerServer.handle
        // returns.
        boolean result = true;

        // The SQL text contains "--" line comments, so the '\n' after those pieces is required.
        // Without it, a comment would swallow the rest of the statement.
        try {
            // this query returns a row when the content amount is not equal to the amount
            // of scanned requests for the request and product combination
            String sqlStatement = "select pc.packcontents_id from packContents pc" + '\n'
                    + "where pc.pack_id = ? -- id pack scanat" + '\n'
                    + "  and pc.amount <> (SELECT COUNT(UPUC.UNIQUEITEM_ID) " + '\n'
                    + "                       FROM UNIQUEORPACKCONTENTS UPC, UNIQUEORPACKUNIQUECONTENTS UPUC " + '\n'
                    + "                      WHERE UPUC.UNIQUEORPACKCONTENTS_ID = UPC.UNIQUEORPACKCONTENTS_ID " + '\n'
                    + "                        AND UPC.UNIQUEITEM_ID = ?  --UniqueORPack.uniqueItem_ID" + '\n'
                    + "                        AND UPC.PACKSEQUENCE = PC.PACKSEQUENCE " + '\n'
                    + "                        AND UPC.PRODUCT_ID = PC.PRODUCT_ID " + '\n'
                    + "                        AND UPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " + '\n'
                    + "                        AND UPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productPackID);
            stmt.setLong(2, uniqueORPack_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Sets the cart's STATUS_ID to the ID of status type CA, code "20". An unknown cart ID updates
     * nothing and raises no error.
     */
    @Override
    public void updateCartStatusToLoaded(long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlString = null;
        try {

            // set the cart status to loaded
            Status loadedCartStatus = new Status();
            loadedCartStatus.setCode("20");
            loadedCartStatus.setStatusType("CA");
            pdStatus.loadByUniqueIndex(loadedCartStatus);

            sqlString = "update CART set STATUS_ID = ? where CART_ID = ?";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, loadedCartStatus.getID());
            stmt.setLong(2, cartID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Returns the distinct IDs of this pack's content items that have their own UNIQUEORPACK row,
     * that is, packs nested in it. Plain unique items drop out through the join with UOP. The list
     * is empty when there are none.
     */
    @Override
    public List<Long> getPackContent(UniqueItem ui) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlString = null;
        ResultSet rs = null;
        List<Long> idList = new ArrayList<>();

        try {
            sqlString = "select distinct UI.UNIQUEITEM_ID from UNIQUEITEM UI, UNIQUEORPACK UOP, UNIQUEORPACKCONTENTS UOPC, UNIQUEORPACKUNIQUECONTENTS UOPUC " +
                    "where UOPC.UNIQUEITEM_ID =  ? " +// get pack content based on the pack scanned
                    " and UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID " +
                    " and UOP.UNIQUEITEM_ID = UOPUC.UNIQUEITEM_ID " +
                    " and UOP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, ui.getID());

            rs = stmt.executeQuery();
            while (rs.next()) {
                idList.add(rs.getLong(1));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return idList;
    }

    /**
     * Updates one pack's load data, optionally its assemble employee and deposit location, and
     * always sets PRODUCEDBYBU_ID to the session's business unit. The cart ID is not stored; it
     * only decides whether the load fields are filled or cleared.
     */
    @Override
    public void updateUniqueORPack(UniqueItem ui, long cartID, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, int type, boolean updateDepositLocation) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlString = null;
        try {
            // The optional parts decide the positions. Type 1 with a location update binds: 1 load
            // employee, 2 timestamp, 3 assemble employee, 4 location, 5 unit, 6 pack ID. With both
            // off, it binds 1 and 2, then unit 3 and ID 4.
            sqlString = new StringBuilder().append("update UNIQUEORPACK set LOADEMPLOYEE_ID = ?, LOADTIMESTAMP = ? ")
                    .append(type == 1 ? ", ASSEMBLEEMPLOYEE_ID = ?" : "")
                    .append(updateDepositLocation ? ", DEPOSITSTOCKLOCATION = ? " : "")
                    .append(",  PRODUCEDBYBU_ID = ? ")
                    .append(" where UNIQUEITEM_ID = ?")
                    .toString();
            stmt = con.prepareStatement(sqlString);

            int index = 1;

            // The first two placeholders always exist. cartID -1 binds both as NULL instead of the
            // employee and timestamp.
            if (cartID != -1) {
                stmt.setLong(index++, loadEmployeeID);
                stmt.setTimestamp(index++, timestamp);
            } else {
                stmt.setNull(index++, Types.NUMERIC);
                stmt.setNull(index++, Types.DATE);
            }
            if (type == 1) {
                stmt.setLong(index++, assembleEmployeeID);
            }
            // The location written is always the current business unit's non-sterile deposit
            // location.
            if (updateDepositLocation)
                stmt.setString(index++, getSession().getCurrentBusinessUnit().getDepositLocationNonSterile());

            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, ui.getID());

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

	/**
	 * Lists every pack of the sterilization run from v_sterilizationrun_packs, with descriptions
	 * in the session language and the cart's unique ID for the session's plant. Customer, cart,
	 * packing note, delivery unit, cancel reason, employees and distribution point are outer
	 * joins, so packs without them still appear with null or 0 fields. Product, stay, business
	 * unit, size definition and status are required.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getAllPacksForSterilizationRun(final long sterilizationRunID)
			throws ServerArchipelException {
		
		final ArrayList result = new ArrayList();

		final Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlString = 
				"select vsr.primaryid,\n"+
						"       vsr.uniqueitem_id,\n"+
						"       p.code,\n"+
						"       (select pdesc.description\n"+
						"          from product_desc pdesc\n"+
						"         where p.product_id = pdesc.product_id\n"+
						"           and pdesc.language_id = ?) description,\n"+
						"       s.staynr,\n"+
						"       (select sdesc.description\n"+
						"          from stay_desc sdesc\n"+
						"         where s.stay_id = sdesc.stay_id\n"+
						"           and sdesc.language_id = ?) description,\n"+
						"       c.customernumber,\n"+
						"       c.name,\n"+
						"       bu.code,\n"+
						"       bu.description,\n"+
						"       sd.code,\n"+
						"       (select sddesc.description\n"+
						"          from sizedefinition_desc sddesc\n"+
						"         where sd.sizedefinition_id = sddesc.sizedefinition_id\n"+
						"           and sddesc.language_id = ?) description,\n"+
						"       st.code,\n"+
						"       (select stdesc.description\n"+
						"          from status_desc stdesc\n"+
						"         where st.status_id = stdesc.status_id\n"+
						"           and stdesc.language_id = ?) description,\n"+
						"       vsr.expirationdate,\n"+
						"       crt.cartnumber,\n"+
						"       (select crtu.primaryid\n"+
						"          from cartuniqueid crtu\n"+
						"         where crtu.cart_id = crt.cart_id\n"+
						"           and crtu.plant_id = ?),\n"+
						"       crtt.code,\n"+
						"       vsr.deliverytimestamp,\n"+
						"       delemp.employeenumber,\n"+
						"       delemp.name,\n"+
						"       pn.notenumber,\n"+
						"       pn.deliverydate,\n"+
						"       delbu.code,\n"+
						"       delbu.description,\n"+
						"       dp.distributionpointnumber,\n"+
						"       dp.description,\n"+
						"       vsr.departmentnumber,\n"+
						"       vsr.description,\n"+
						"       vsr.canceltimestamp,\n"+
						"       cempl.employeenumber,\n"+
						"       cempl.name,\n"+
						"       crc.code,\n"+
						"       (select crcdesc.description\n"+
						"          from reasoncode_desc crcdesc\n"+
						"         where crc.reasoncode_id = crcdesc.reasoncode_id\n"+
						"           and crcdesc.language_id = ?) description,\n"+
						"       vsr.chargenumber\n"+
						"  from v_sterilizationrun_packs vsr\n"+
						"  left outer join customer c\n"+
						"    on vsr.customer_id = c.customer_id\n"+
						"  left outer join(cart crt\n"+
						"  join carttype crtt\n"+
						"    on crt.carttype_id = crtt.carttype_id) on vsr.cart_id = crt.cart_id\n"+
						"  left outer join packingnote pn\n"+
						"    on vsr.packingnote_id = pn.packingnote_id\n"+
						"  left outer join businessunit delbu\n"+
						"    on vsr.deliveryscan_businessunit_id = delbu.businessunit_id\n"+
						"  left outer join(reasoncode crc)\n"+
						"    on vsr.cancelreasoncode_id = crc.reasoncode_id\n"+
						"  left outer join employee delemp\n"+
						"    on vsr.deliveryemployee_id = delemp.employee_id\n"+
						"  left outer join employee cempl\n"+
						"    on vsr.cancelemployee_id = cempl.employee_id\n"+
						"  left outer join distributionpoint dp\n"+
						"    on vsr.distributionpoint_id = dp.distributionpoint_id\n"+
						"  join product p\n"+
						"    on p.product_id = vsr.product_id\n"+
						"  join stay s\n"+
						"    on s.stay_id = vsr.stay_id\n"+
						"  join businessunit bu\n"+
						"    on vsr.uniqueitem_businessunit_id = bu.businessunit_id\n"+
						"  join sizedefinition sd\n"+
						"    on vsr.sizedefinition_id = sd.sizedefinition_id\n"+
						"  join status st\n"+
						"    on vsr.status_id = st.status_id\n"+
						" where vsr.sterilizationrun_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlString);

			int bindIndex = 1;
			
			// Placeholders in order: four languages (product, stay, size definition, status), the
			// plant for the cart unique ID, the language for the cancel reason, then the run ID.
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, sterilizationRunID);

			rs = stmt.executeQuery();
		
			while (rs.next()) {
				
				// Built without an ID, which is set from column 2 because column 1 is the primary
				// ID.
				final DTOORPackStatusControlPacks pack = new DTOORPackStatusControlPacks();
				int idx = 1;
				
				pack.setPrimaryID(rs.getString(idx++));
				pack.setID(rs.getLong(idx++));
				pack.setProductCode(rs.getString(idx++));
				pack.setProductDesc(rs.getString(idx++));
				pack.setStayCode(rs.getString(idx++));
				pack.setStayDesc(rs.getString(idx++));
				// The customer reached through the view's customer_id fills the distribution-point
				// customer fields.
				pack.setDistributionPointDepartmentCustomerNumber(rs.getLong(idx++));
				pack.setDistributionPointDepartmentCustomerName(rs.getString(idx++));
				pack.setBUCode(rs.getString(idx++));
				pack.setBUDesc(rs.getString(idx++));
				pack.setSizeDefinitionCode(rs.getString(idx++));
				pack.setSizeDefinitionDesc(rs.getString(idx++));
				pack.setStatusCode(rs.getString(idx++));
				pack.setStatusDesc(rs.getString(idx++));
				pack.setExpirationDate(rs.getDate(idx++));
				pack.setCartNumber(rs.getLong(idx++));
				pack.setCartPrimaryID(rs.getString(idx++));
				pack.setCartTypeCode(rs.getString(idx++));
				pack.setDeliveryTimestamp(rs.getTimestamp(idx++));
				pack.setDeliveryEmpNumber(rs.getLong(idx++));
				pack.setDeliveryEmpName(rs.getString(idx++));
				pack.setPackingNoteNumber(rs.getLong(idx++));
				pack.setPackingNoteDeliveryDate(rs.getDate(idx++));
				pack.setDeliveryBUCode(rs.getString(idx++));
				pack.setDeliveryBUDesc(rs.getString(idx++));
				pack.setDistributionPointNumber(rs.getLong(idx++));
				pack.setDistributionPointDesc(rs.getString(idx++));
				pack.setDistributionPointDepartmentNumber(rs.getLong(idx++));
				pack.setDistributionPointDepartmentDesc(rs.getString(idx++));
				pack.setCancelTimestamp(rs.getTimestamp(idx++));
				pack.setCancelEmpNumber(rs.getLong(idx++));
				pack.setCancelEmpName(rs.getString(idx++));
				pack.setCancelReasonCode(rs.getString(idx++));
				pack.setCancelReasonCodeDesc(rs.getString(idx++));
				pack.setChargeNumber(rs.getString(idx++));
				
				
				result.add(pack);
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/**
	 * Loads one pack from v_sterilizationrun_packs with its full status-control detail, or returns
	 * null when the pack is not in the view. Stay, size and status descriptions are outer-joined
	 * per language, so a missing translation leaves the row in place with a null description.
	 */
	@Override
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long packID) throws ServerArchipelException {
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOORPackStatusControlPacks dto = null;
		
		try {
			
			String sqlStatement =   "select v.uniqueitem_id,\n"+
					"       v.primaryid,\n"+
					"       p.code,\n"+
					"       (select pd.description\n"+
					"          from product_desc pd\n"+
					"         where pd.product_id = v.product_id\n"+
					"           and pd.language_id = ?),\n"+
					"       (select std.description\n"+
					"          from status_desc std\n"+
					"         where std.status_id = v.status_id\n"+
					"           and std.language_id = ?),\n"+
					"       (select ttd.description\n"+
					"          from treatmenttype_desc ttd\n"+
					"         where ttd.treatmenttype_id = v.treatmenttype_id\n"+
					"           and ttd.language_id = ?),\n"+
					"       v.chargenumber,\n"+
					"       v.expirationdate,\n"+
					"       s.staynr,\n"+
					"       sdesc.description,\n"+
					"       tt.code,\n"+
					"       v.stockexpirationdate,\n"+
					"       v.creationtimestamp,\n"+
					"       creationemp.employeenumber,\n"+
					"       creationemp.name,\n"+
					"       ll.code,\n"+
					"       ll.description,\n"+
					"       v.assembletimestamp,\n"+
					"       assembleemp.employeenumber,\n"+
					"       assembleemp.name,\n"+
					"       v.loadtimestamp,\n"+
					"       loademp.employeenumber,\n"+
					"       loademp.name,\n"+
					"       crt.cartnumber,\n"+
					"       (select crtu.primaryid\n"+
					"          from cartuniqueid crtu\n"+
					"         where crtu.cart_id = crt.cart_id\n"+
					"           and crtu.plant_id = ?),\n"+
					"       crtt.code,\n"+
					"       ster.code,\n"+
					"       ster.description,\n"+
					"       v.sterilizationtimestamp,\n"+
					"       steremp.employeenumber,\n"+
					"       steremp.name,\n"+
					"       rc.code,\n"+
					"       (select rcd.description\n"+
					"          from reasoncode_desc rcd\n"+
					"         where rcd.reasoncode_id = v.rejectreasoncode_id\n"+
					"           and rcd.language_id = ?),\n"+
					"       v.deliverytimestamp,\n"+
					"       delivemp.employeenumber,\n"+
					"       delivemp.name,\n"+
					"       pn.notenumber,\n"+
					"       pn.deliverydate,\n"+
					"       cust.customernumber,\n"+
					"       cust.name,\n"+
					"       v.canceltimestamp,\n"+
					"       cancelemp.employeenumber,\n"+
					"       cancelemp.name,\n"+
					"       cancelrc.code,\n"+
					"       (select rcd.description\n"+
					"          from reasoncode_desc rcd\n"+
					"         where rcd.reasoncode_id = v.cancelreasoncode_id\n"+
					"           and rcd.language_id = ?),\n"+
					"       v.recalltimestamp,\n"+
					"       recallemp.employeenumber,\n"+
					"       recallemp.name,\n"+
					"       recallrc.code,\n"+
					"       (select rcdd.description\n"+
					"          from reasoncode_desc rcdd\n"+
					"         where rcdd.reasoncode_id = v.recallreasoncode_id\n"+
					"           and rcdd.language_id = ?),\n"+
					"       porp.sterile,\n"+
					"       pn.packingnote_id,\n"+
					"       bu.code,\n"+
					"       bu.description,\n"+
					"       sd.code,\n"+
					"       sddesc.description,\n"+
					"       st.code,\n"+
					"       stdesc.description\n"+
					"  from product        p,\n"+
					"       productorpack  porp,\n"+
					"       employee       creationemp,\n"+
					"       labellayout    ll,\n"+
					"       v_sterilizationrun_packs v\n"+
					"  left outer join employee assembleemp on v.assembleemployee_id =\n"+
					"                                          assembleemp.employee_id\n"+
					"  left outer join employee loademp on v.loademployee_id =\n"+
					"                                      loademp.employee_id\n"+
					"  left outer join employee delivemp on v.deliveryemployee_id =\n"+
					"                                       delivemp.employee_id\n"+
					"  left outer join employee cancelemp on v.cancelemployee_id =\n"+
					"                                        cancelemp.employee_id\n"+
					"  left outer join employee recallemp on v.recallemployee_id =\n"+
					"                                        recallemp.employee_id\n"+
					"  left outer join employee steremp on v.sterilizationemployee_id =\n"+
					"                                      steremp.employee_id\n"+
					"  left outer join sterilizer ster on v.sterilizer_id = ster.sterilizer_id\n"+
					"  left outer join packingnote pn on pn.packingnote_id = v.packingnote_id\n"+
					"  left outer join treatmenttype tt on v.treatmenttype_id =\n"+
					"                                      tt.treatmenttype_id\n"+
					"  left outer join reasoncode rc on v.rejectreasoncode_id = rc.reasoncode_id\n"+
					"  left outer join reasoncode cancelrc on v.cancelreasoncode_id =\n"+
					"                                         cancelrc.reasoncode_id\n"+
					"  left outer join reasoncode recallrc on v.recallreasoncode_id =\n"+
					"                                         recallrc.reasoncode_id\n"+
					"  left outer join businessunit bu on v.uniqueitem_businessunit_id = \n"+
					"                                        bu.businessunit_id\n"+
					"  left outer join(distributionpoint dp\n"+
					" inner join(department d\n"+
					" inner join customer cust on d.customer_id = cust.customer_id) on dp.department_id = d.department_id) on ((v.status_id <> ? and v.distributionpoint_id = dp.distributionpoint_id)"+
					"        or (v.status_id = ? and v.lastdistributionpoint_link_id = dp.distributionpoint_id))\n"+
					"  left outer join(cart crt\n"+
					"  join carttype crtt\n"+
					"    on crt.carttype_id = crtt.carttype_id) on v.cart_id = crt.cart_id,\n"+
					" stay s left outer join stay_desc sdesc on s.stay_id = sdesc.stay_id and sdesc.language_id = ?,\n"+
					" sizedefinition sd left outer join sizedefinition_desc sddesc on sd.sizedefinition_id = sddesc.sizedefinition_id and sddesc.language_id = ?, status st left outer join status_desc stdesc on st.status_id = stdesc.status_id and stdesc.language_id = ?\n\n"+
					" where v.product_id = p.product_id\n"+
					"   and v.product_id = porp.product_id\n"+
					"   and v.status_id = st.status_id\n"+
					"   and v.stay_id = s.stay_id\n"+
					"   and v.creationemployee_id = creationemp.employee_id\n"+
					"   and v.labellayout_id = ll.labellayout_id\n"+
					"   and v.sizedefinition_id = sd.sizedefinition_id\n"+
					" and v.uniqueitem_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);

			int bindIndex=1;
			
			// Bind order, 13 parameters: three languages (product, status, treatment type), plant,
			// three languages (reject, cancel, recall reasons), the status ID twice, three
			// languages (stay, size definition, status), then the pack ID.
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			
			// Packs in this status are joined to their last distribution point instead of the current one
			long statusORUsed = AppServer.getInstance().getStatusID("OR", "50", this.getSession().getLocale());
			stmt.setLong(bindIndex++, statusORUsed);
			stmt.setLong(bindIndex++, statusORUsed);

			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, packID);

			rs = stmt.executeQuery();
			

			// If the view yields several rows for the pack, only the first is used.
			if (rs.next()) {
				int idx=1;
				dto = new DTOORPackStatusControlPacks(rs.getLong(idx++));

				dto.setPrimaryID(rs.getString(idx++));
				dto.setProductCode(rs.getString(idx++));
				dto.setProductDesc(rs.getString(idx++));
				// The status description is read here from column 5 and again from column 58, the
				// joined status_desc. The later value is the one kept.
				dto.setStatusDesc(rs.getString(idx++));
				dto.setTreatmentTypeDesc(rs.getString(idx++));
				dto.setChargeNumber(rs.getString(idx++));
				dto.setExpirationDate(rs.getDate(idx++));
				dto.setStayCode(rs.getString(idx++));
				dto.setStayDesc(rs.getString(idx++));
				dto.setTreatmentTypeCode(rs.getString(idx++));
				dto.setStockExpirationDate(rs.getDate(idx++));
				dto.setCreationTimestamp(rs.getTimestamp(idx++));
				dto.setCreationEmpNumber(rs.getLong(idx++));
				dto.setCreationEmpName(rs.getString(idx++));
				dto.setLabelLayoutCode(rs.getString(idx++));
				dto.setLabelLayoutDesc(rs.getString(idx++));
				dto.setAssembleTimestamp(rs.getTimestamp(idx++));
				dto.setAssembleEmpNumber(rs.getLong(idx++));
				dto.setAssembleEmpName(rs.getString(idx++));
				dto.setLoadTimestamp(rs.getTimestamp(idx++));
				dto.setLoadEmpNumber(rs.getLong(idx++));
				dto.setLoadEmpName(rs.getString(idx++));
				dto.setCartNumber(rs.getLong(idx++));
				dto.setCartPrimaryID(rs.getString(idx++));
				dto.setCartTypeCode(rs.getString(idx++));
				dto.setSterilizerCode(rs.getString(idx++));
				dto.setSterilizerDesc(rs.getString(idx++));
				dto.setSterilizationTimestamp(rs.getTimestamp(idx++));
				dto.setSterilizationEmpNumber(rs.getLong(idx++));
				dto.setSterilizationEmpName(rs.getString(idx++));
				dto.setRejectReasonCode(rs.getString(idx++));
				dto.setRejectReasonCodeDesc(rs.getString(idx++));
				dto.setDeliveryTimestamp(rs.getTimestamp(idx++));
				dto.setDeliveryEmpNumber(rs.getLong(idx++));
				dto.setDeliveryEmpName(rs.getString(idx++));
				dto.setPackingNoteNumber(rs.getLong(idx++));
				dto.setPackingNoteDeliveryDate(rs.getDate(idx++));
				dto.setDistributionPointDepartmentCustomerNumber(rs.getLong(idx++));
				dto.setDistributionPointDepartmentCustomerName(rs.getString(idx++));
				dto.setCancelTimestamp(rs.getTimestamp(idx++));
				dto.setCancelEmpNumber(rs.getLong(idx++));
				dto.setCancelEmpName(rs.getString(idx++));
				dto.setCancelReasonCode(rs.getString(idx++));
				dto.setCancelReasonCodeDesc(rs.getString(idx++));
				dto.setRecallTimestamp(rs.getTimestamp(idx++));
				dto.setRecallEmpNumber(rs.getLong(idx++));
				dto.setRecallEmpName(rs.getString(idx++));
				dto.setRecallReasonCode(rs.getString(idx++));
				dto.setRecallReasonCodeDesc(rs.getString(idx++));
				dto.setSterile(rs.getInt(idx++));
				dto.setPackingNoteID(rs.getLong(idx++));
				
				dto.setBUCode(rs.getString(idx++));
				dto.setBUDesc(rs.getString(idx++));
				dto.setSizeDefinitionCode(rs.getString(idx++));
				dto.setSizeDefinitionDesc(rs.getString(idx++));
				dto.setStatusCode(rs.getString(idx++));
				dto.setStatusDesc(rs.getString(idx++));

			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dto;
	}

  /**
   * Loads the packs of the sterilization run for a recall
   *
   * @param sterilizationRunID
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getPacksForRecallSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
    // Reads ID-only links and codes for each pack of the run. The inner joins with v_uniqueorpack
    // and STATUS leave out packs missing there, and numeric columns read 0 when NULL.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOORPackStatusControlPacks dto = null;
    ArrayList al = new ArrayList();
    try {
      String sqlStatement = "select vop.uniqueitem_id,\n" +
              "       vop.distributionpoint_id,\n" +
              "       s.code,\n" +
              "       vop.chargenumber,\n" +
              "       vop.primaryid,\n" +
              "       vop.customer_id,\n" +
              "       vop.product_id,\n" +
              "       vop.sizedefinition_id,\n" +
              "       vop.finishingmethod_id,\n" +
              "       vop.plantdepartment_id\n" +
              "  from v_sterilizationrun_packs vsr, v_uniqueorpack vop, status s\n" +
              " where vsr.uniqueitem_id = vop.uniqueitem_id\n" +
              "   and vsr.sterilizationrun_id = ?\n" +
              "   and vop.status_id = s.status_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sterilizationRunID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        dto = new DTOORPackStatusControlPacks(rs.getLong(idx++));
        dto.setDistributionPointID(rs.getLong(idx++));
        dto.setStatusCode(rs.getString(idx++));
        dto.setChargeNumber(rs.getString(idx++));
        dto.setPrimaryID(rs.getString(idx++));
        dto.setCustomerID(rs.getLong(idx++));
        dto.setProductID(rs.getLong(idx++));
        dto.setSizeDefinitionID(rs.getLong(idx++));
        dto.setFinishingMethodID(rs.getLong(idx++));
        dto.setPlantDepartmentID(rs.getLong(idx++));
        al.add(dto);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Returns one pack assigned to the assembly packing note line that is still in OR status "10"
   * and has no assemble timestamp, or -1 when none matches. There is no ORDER BY, so which of
   * several matches is returned is not defined.
   */
  @Override
  public long findUniqueORPackIdForAssemblePackingNoteLine(long packingNoteLineId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOORPackStatusControlPacks dto = null;
    long id = -1;
    try {
      long statusGeneratedId = AppServer.getInstance().getStatusID("OR", "10", this.getSession().getLocale());
      String sqlStatement = "SELECT up.uniqueitem_id \n" +
              "FROM uniqueorpack up, uniqueitem ui \n" +
              "WHERE up.uniqueitem_id = ui.uniqueitem_id \n" +
              "      AND up.assemblypackingnoteline_id = ? \n" +
              "      AND ui.status_id = ? \n" +
              "      AND up.assembletimestamp IS NULL \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteLineId);
      stmt.setLong(2, statusGeneratedId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return id;
  }


  /**
   * Loads the packs of the sterilization run with their packing note numbers for the recall report
   *
   * @param sterilizationRunID
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException {
    // One DTO per pack of the run with its packing note number. A pack without a packing note
    // reads 0 through the outer join.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOORPackStatusControlPacks dto = null;
    ArrayList al = new ArrayList();
    try {
      String sqlStatement = "select vop.uniqueitem_id,\n" +
              "       pn.notenumber\n" +
              "  from v_sterilizationrun_packs vsr, v_uniqueorpack vop left outer join  packingnote pn on vop.packingnote_id = pn.packingnote_id\n" +
              " where vsr.uniqueitem_id = vop.uniqueitem_id\n" +
              "   and vsr.sterilizationrun_id = ?\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sterilizationRunID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        dto = new DTOORPackStatusControlPacks(rs.getLong(idx++));
        dto.setPackingNoteNumber(rs.getLong(idx++));
        al.add(dto);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Returns null when the pack row is missing or has no assemble timestamp.
   */
  @Override
  public Date getORAssemblyDate(long uiID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date date = null;
    try {
      String sqlStatement = "select uop.assembletimestamp from uniqueorpack uop where uop.uniqueitem_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uiID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        date = rs.getDate(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return date;
  }

  /**
   * Updates treatment type of uniqueorpack
   *
   * @param treatmentTypeID
   * @param uniqueOrPackID
   * @throws ServerArchipelException
   */
  @Override
  public void updateTreatmentType(long treatmentTypeID, long uniqueOrPackID) throws ServerArchipelException {
    // Also refreshes the audit timestamp and the user from getSysUserID. An unknown pack ID
    // updates nothing and raises no error.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement = "update uniqueorpack up\n" +
              "set up.treatmenttype_id = ?, up.timestamp = ?, up.systemuser_id = ?\n" +
              "where up.uniqueitem_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, treatmentTypeID);
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx++, this.getSysUserID());
      stmt.setLong(idx++, uniqueOrPackID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Load Customer, Department and DistributionPoint for UniqueItem
   *
   * @param uopID
   * @return customer, department and distribution point, or an empty list
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<PersistentObject> getCustDepDistribPointForUniqueORPack(long uopID) throws ServerArchipelException {
    // Follows the pack's assembly packing note line to the packing note, its distribution point
    // and department. It returns three ID-only objects in the fixed order customer, department,
    // distribution point. A pack without an assembly line gives an empty list, never a partial
    // one.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<PersistentObject> result = new ArrayList<PersistentObject>();
    try {
      String sqlStatement = "select d.customer_id, d.department_id, dp.distributionpoint_id\n" +
              "  from uniqueorpack      uop,\n" +
              "       packingnote       pn,\n" +
              "       packingnoteline   pnl,\n" +
              "       distributionpoint dp,\n" +
              "       department        d\n" +
              " where uop.assemblypackingnoteline_id = pnl.packingnoteline_id\n" +
              "   and pnl.packingnote_id = pn.packingnote_id\n" +
              "   and dp.distributionpoint_id = pn.distributionpoint_id\n" +
              "   and dp.department_id = d.department_id\n" +
              "   and uop.uniqueitem_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uopID);
      rs = stmt.executeQuery();
          if (rs.next()) {
            Customer cust = new Customer(rs.getLong(1));
            result.add(cust);
            Department dep = new Department(rs.getLong(2));
            result.add(dep);
            DistributionPoint dp = new DistributionPoint(rs.getLong(3));
            result.add(dp);
          }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
    }
    return result;
    }


  /**
   * Return uniqueORPackID if is not opened for delivery (delivery timestamp is null)
   * @param packingNoteLineId
   * @return the uniqueORPackID, or -1 if none is found
   * @throws ServerArchipelException
   */
  @Override
  public long findNotDeliveredUniqueORPackIdForPackingNoteLine(long packingNoteLineId) throws ServerArchipelException {
    // Returns -1 when the line has no pack or every pack on it already has a delivery timestamp.
    // There is no ORDER BY, so the choice among several undelivered packs is not defined.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;
    try {
      String sqlStatement = "SELECT up.uniqueitem_id \n" +
              "FROM uniqueorpack up \n" +
              "WHERE up.assemblypackingnoteline_id = ? \n" +
              "      AND up.deliverytimestamp IS NULL ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteLineId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return id;
  }


  /**
   * If UI is pack content, the pack's status must be 40, 50, 60 or 70
   *
   * @param uiID
   * @return false if the pack has another status, otherwise true
   * @throws ServerArchipelException
   */
  @Override
  public boolean validateUIStatusIfUIIsPackContent(long uiID) throws ServerArchipelException {
    // The enclosing pack is loaded before its status is tested. The result is true when the item
    // is in no pack or the pack has no status. It is false only for a status code outside "40",
    // "50", "60" and "70"; for example, "30" gives false.
    UniqueORPack uniqueORPack = this.pdProductORPack.isORPackContents(uiID, true);
    if (uniqueORPack != null) {
      this.load(uniqueORPack);
    }

    if (uniqueORPack!=null && uniqueORPack.getStatus()!=null) {
      if (!"40".equals(uniqueORPack.getStatus().getCode()) &&
              !"50".equals(uniqueORPack.getStatus().getCode()) &&
              !"60".equals(uniqueORPack.getStatus().getCode()) &&
              !"70".equals(uniqueORPack.getStatus().getCode()))
        return false;
    }
    
    return true;
  }


  /**
   * Update assemble timestamp, or at the end of assembling the end timestamp and the assembling seconds
   * @param uiID
   * @param endAssemble
   * @throws ServerArchipelException
   */
  @Override
  public void updateAssembleTimestamp(long uiID, boolean endAssemble) throws ServerArchipelException {
    // Starting writes assembletimestamp. Ending writes assembleendtimestamp and assembleseconds,
    // which the database computes with get_timediffseconds from the end time and the stored start.
    // One timestamp value feeds both end placeholders, so the stored end and the computed duration
    // agree.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlString = new StringBuilder("update uniqueorpack set ")
        .append(!endAssemble?" assembletimestamp = ? ":" assembleendtimestamp = ?, assembleseconds = get_timediffseconds( ?, assembletimestamp) ")
        .append(" where uniqueitem_id = ? ").toString();
      stmt = con.prepareStatement(sqlString);
      int index = 1;
      // The start variant has two placeholders and the end variant three. The pack ID is always
      // last.
      if(!endAssemble){
        stmt.setTimestamp(index++, timestamp);
      }else{
        stmt.setTimestamp(index++, timestamp);
        stmt.setTimestamp(index++, timestamp);
      }
      stmt.setLong(index++, uiID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try { DbUtils.close(stmt); } catch(Exception e) { ExceptionHandlerServer.handle(e); }
    }
  }


  /**
   * Clears the deposit stock location of the packs delivered with the packing note
   * @param packingNoteID
   * @throws ServerArchipelException
   */
  @Override
  public void updateForPackingNote(long packingNoteID) throws ServerArchipelException {
      // Clears DEPOSITSTOCKLOCATION for every pack with a delivery scan on this packing note whose
      // product has PACKTYPE 2. Other packs of the note keep their location.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
          String sqlString = "update UNIQUEORPACK ORP " +
                  "   set ORP.DEPOSITSTOCKLOCATION = ? " +
                  " where exists (select 1 " +
                  "          from DELIVERYSCAN DS, PRODUCT P " +
                  "         where DS.PACKINGNOTE_ID = ? " +
                  "           and P.PRODUCT_ID = DS.PRODUCT_LINK_ID " +
                  "           and P.PACKTYPE = ? " +
                  "           and ORP.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID)";
          stmt = con.prepareStatement(sqlString);
          int index = 1;
          // The new location is bound as NULL through setNull with VARCHAR.
          stmt.setNull(index++, java.sql.Types.VARCHAR);
          stmt.setLong(index++, packingNoteID);
          stmt.setInt(index++, 2);
          stmt.executeUpdate();
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(stmt);
      }
  }


  /**
   * Returns a partial pack holding only the producing unit, deposit location and treatment type,
   * or null when no row exists. PRODUCEDBYBU_ID is stored with setBusinessUnit, so callers read it
   * from getBusinessUnit.
   */
  @Override
  public UniqueORPack getUniqueORPack (long uniqueItemID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      UniqueORPack uniqueORPack = null;
      try {
          String sqlString = "select UORP.PRODUCEDBYBU_ID, " +
          		"       UORP.DEPOSITSTOCKLOCATION, " +
          		"\t\t\t\tUORP.TREATMENTTYPE_ID " +
          		"  from UNIQUEORPACK UORP" +
          		" where UORP.UNIQUEITEM_ID = ? ";
          stmt = con.prepareStatement(sqlString);
          stmt.setLong(1, uniqueItemID);
          rs = stmt.executeQuery();
          if(rs.next()) {
              int index = 1;
              uniqueORPack = new UniqueORPack(uniqueItemID);
              long id = rs.getLong(index++);
              // Calling wasNull right after each getLong keeps a NULL column from becoming an
              // object with ID 0.
              if (!rs.wasNull())
                  uniqueORPack.setBusinessUnit(new BusinessUnit(id));
              uniqueORPack.setDepositStockLocation(rs.getString(index++));
              id = rs.getLong(index++);
              if (!rs.wasNull())
            	  uniqueORPack.setTreatmentType(new TreatmentType(id));
          }
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      return uniqueORPack;
  }
  
  
  /**
   * Returns -1 when the pack row is missing. A pack without treatment type returns 0, because
   * getLong maps NULL to 0.
   */
  @Override
  public long getTreatmentTypeID (long uniqueItemID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long treatmentTypeID = -1;
      try {
          String sqlString = "select UORP.TREATMENTTYPE_ID " +
          		"  from UNIQUEORPACK UORP" +
          		" where UORP.UNIQUEITEM_ID = ? ";
          stmt = con.prepareStatement(sqlString);
          stmt.setLong(1, uniqueItemID);
          rs = stmt.executeQuery();
          if(rs.next()) {
              treatmentTypeID = rs.getLong(1);
          }
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      return treatmentTypeID;
  }
  
  
  /**
   * Tells whether packs in stay 45 both belong to and were produced by businessUnitID, optionally
   * at oldLocation. Returns false when no row is read and when an error is handled.
   */
  @Override
  public boolean existsORPackOnProducingDepositLocation(long businessUnitID, String oldLocation, boolean sterile) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          // sterile selects packs with a treatment type ("is not null") and non-sterile those
          // without ("is null"). A null oldLocation drops the location condition entirely.
          String sqlStatement = new StringBuilder("select count(UI.UNIQUEITEM_ID) ")
          .append("  from UNIQUEORPACK UORP, UNIQUEITEM UI, STAY ST ")
          .append(" where UORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ")
          .append("   and UI.STAY_ID = ST.STAY_ID ")
          .append("   and ST.STAYNR = ? ")
          .append("   and UI.BUSINESSUNIT_ID = ? ")
          .append("   and UORP.PRODUCEDBYBU_ID = ? ")
          .append("   and UORP.TREATMENTTYPE_ID is ").append(sterile?"not ":"").append("null ")
          .append(oldLocation!=null?"\t\tand UORP.DEPOSITSTOCKLOCATION = ? ":"")
          .toString();
          stmt = con.prepareStatement(sqlStatement);
          int index = 1;
          // Bind order: stay 45, the same unit twice (for the item's unit and the producing unit),
          // then the optional old location.
          stmt.setLong(index++, 45L);
          stmt.setLong(index++, businessUnitID);
          stmt.setLong(index++, businessUnitID);
          if(oldLocation!=null) 
        	  stmt.setString(index++, oldLocation);

          rs = stmt.executeQuery();
          if (rs.next()) {
        	  return (rs.getLong(1) > 0);
          }
    	  return false;
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
          return false;
      } finally {
          DbUtils.close(rs, stmt);
      }
  }

  /**
   * Moves the packs that match the same filters as existsORPackOnProducingDepositLocation to the
   * unit's sterile or non-sterile deposit location, chosen by sterile. In both branches, the
   * closing parenthesis of the IN subquery comes from the final append.
   */
  @Override
  public void updateProducingDepositLocationForORPack(BusinessUnit bu, String oldLocation, boolean sterile) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
          String sqlStatement = new StringBuilder("update UNIQUEORPACK UORP ")
          .append("   set UORP.DEPOSITSTOCKLOCATION = ? ")
          .append(" where UORP.UNIQUEITEM_ID in ")
          .append("\t\t(select UI.UNIQUEITEM_ID from UNIQUEITEM UI, STAY ST ")
          .append("\t\t\twhere UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID ")
          .append("\t\t\t\tand UI.STAY_ID = ST.STAY_ID ")
          .append("\t\t\t\tand ST.STAYNR = ? ")
          .append("\t\t\t\tand UI.BUSINESSUNIT_ID = ? ")
          .append("\t\t\t\tand UORP.PRODUCEDBYBU_ID = ? ")
          .append("\t\t\t\tand UORP.TREATMENTTYPE_ID is ").append(sterile?"not ":"").append("null ")
          .append(oldLocation!=null?"\t\t\t\tand UORP.DEPOSITSTOCKLOCATION = ?) ":")")
          .toString();
          stmt = con.prepareStatement(sqlStatement);
          int index = 1;
          // The new location is parameter 1. The subquery's placeholders follow in the same order
          // as in the existence check.
          stmt.setString(index++, sterile?bu.getDepositLocationSterile():bu.getDepositLocationNonSterile());
          stmt.setLong(index++, 45L);
          stmt.setLong(index++, bu.getID());
          stmt.setLong(index++, bu.getID());
          if(oldLocation!=null) 
        	  stmt.setString(index++, oldLocation);

          stmt.executeUpdate();
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(stmt);
      }
  }

    /**
     * locationType packs two flags: 0 means in and sterile, 1 out and sterile, 2 in and
     * non-sterile, any other value out and non-sterile. In-packs are in stay 45 and belong to the
     * delivery unit. Out-packs are in stay 46 and still belong to the OR unit. Either way they
     * were produced by buID, which must be linked to deliveryBUID in ORDELIVERBUSINESSUNIT.
     */
    @Override
    public boolean existsORPackOnDeliveryDepositLocation(long buID, long deliveryBUID, String oldLocation, int locationType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean in = (locationType == 0 || locationType == 2);
        boolean sterile = (locationType == 0 || locationType == 1);
        boolean existsInDeliveryLocation = false;
        try {
            String sqlStatement = " select count(UI.UNIQUEITEM_ID) "
                    + "  from UNIQUEORPACK UORP, UNIQUEITEM UI, STAY ST, ORDELIVERBUSINESSUNIT ORBU "
                    + " where UORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                    + "   and UI.STAY_ID = ST.STAY_ID "
                    + "   and ST.STAYNR = ? "
                    + "   and UORP.TREATMENTTYPE_ID is " + (sterile ? "not" : "") + " null "
                    + "\t\tand UORP.DEPOSITSTOCKLOCATION = ? "
                    + "   and ORBU.ORBUSINESSUNIT_ID = ? "
                    + "   and ORBU.DELIVERTOBUSINESSUNIT_ID = ? "
                    + "   and UORP.PRODUCEDBYBU_ID = ORBU.ORBUSINESSUNIT_ID ";
            // Appended after every placeholder, so the binding order does not depend on the in/out
            // choice.
            if (in) sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID ";
            else sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID ";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // stay number: 45 = in, 46 = out
            stmt.setLong(index++, (in ? 45 : 46));
            // oldLocation is compared with "=", so null matches no row and the method returns
            // false.
            stmt.setString(index++, oldLocation);
            stmt.setLong(index++, buID);
            stmt.setLong(index++, deliveryBUID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // count always yields a number. Any positive value means at least one matching
                // pack.
                existsInDeliveryLocation = (rs.getLong(1) > 0);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsInDeliveryLocation;
    }

    /**
     * Uses the same flags and filters as the existence check and writes newLocation on the
     * matching packs. The in/out append also closes the IN subquery.
     */
    @Override
    public void updateDeliveryDepositLocationForORPack(long buID, long deliveryBUID, String oldLocation, String newLocation, int locationType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        boolean in = (locationType == 0 || locationType == 2);
        boolean sterile = (locationType == 0 || locationType == 1);
        try {
            String sqlStatement = " update UNIQUEORPACK UORP "
                    + "   set UORP.DEPOSITSTOCKLOCATION = ? "
                    + " where UORP.UNIQUEITEM_ID in "
                    + "\t\t(select UI.UNIQUEITEM_ID from UNIQUEITEM UI, STAY ST, ORDELIVERBUSINESSUNIT ORBU "
                    + "\t\t\twhere UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID "
                    + "\t\t\t\tand UI.STAY_ID = ST.STAY_ID "
                    + "\t\t\t\tand ST.STAYNR = ? "
                    + "   \t\tand UORP.TREATMENTTYPE_ID is " + (sterile ? "not" : "") + " null "
                    + "\t\t\t\tand UORP.DEPOSITSTOCKLOCATION = ? "
                    + "   \t\tand ORBU.ORBUSINESSUNIT_ID = ? "
                    + "   \t\tand ORBU.DELIVERTOBUSINESSUNIT_ID = ? "
                    + "\t\t\t\tand UORP.PRODUCEDBYBU_ID = ORBU.ORBUSINESSUNIT_ID ";
            if (in) sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID) ";
            else sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID) ";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // newLocation is parameter 1, followed by the subquery's stay, old location, OR unit
            // and delivery unit.
            stmt.setString(index++, newLocation);
            // stay number: 45 = in, 46 = out
            stmt.setLong(index++, (in ? 45 : 46));
            stmt.setString(index++, oldLocation);
            stmt.setLong(index++, buID);
            stmt.setLong(index++, deliveryBUID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /* ------------------------------- OR pack deposit ------------------------------------------------------------------------*/
 
    @Override
    public ArrayList<DTODepositORPacks> getDepositORPacks(SelectionCriteria sc) throws ServerArchipelException {
        // Summarises deposit packs per product, size, finishing method, sterile flag, delivery
        // unit and producing unit. availableQty counts stay 45 at the producing unit in its
        // matching deposit location, transferQty stay 46 on a shipment list between the units,
        // orderedQty open quantities on matching packing notes, depositInQty stay 45 at the
        // delivery unit. Cancelled packs are excluded.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTODepositORPacks> al = new ArrayList<DTODepositORPacks>();
        long languageID = getSession().getCurrentLanguage().getID();
        
        // status ID of cancelled ORs
        long statusORCancelled = AppServer.getInstance().getStatusID("OR", "60", getSession().getLocale());
        // extract the min and max dates used to select packing notes
        Timestamp minDate = null;
        Timestamp maxDate = null;
        boolean deliveryDateSelection = false;
        // The date kind and bounds arrive as criteria but are not columns, so they are taken out
        // of sc. The bounds are read only when orDeliveryDateSelection is present; without it,
        // both stay null.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("orDeliveryDateSelection");
        if (co != null) {
            deliveryDateSelection = ((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
            co = sc.getConditionForField("orDepositMinAssembleEndTimestamp");
            if (co != null) {
                minDate = (Timestamp)co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("orDepositMaxAssembleEndTimestamp");
            if (co != null) {
                maxDate = (Timestamp)co.value;
                sc.removeCondition(co);
            }
        }
        
        try {
            // Each getCFsDescriptionSubSelect call is matched by one language binding, three here
            // at positions 1 to 3. The counts use CASE without ELSE, so count() adds only rows
            // where the condition holds.
            String sqlStatement = "select P.PRODUCT_ID, " 
                + "       P.CODE, "
                + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
                + ", "
                + "       SD.SIZEDEFINITION_ID, "
                + "       SD.CODE, "
                + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
                + ", "
                + "       FM.FINISHINGMETHOD_ID, "
                + "       FM.CODE, "
                + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                + ", "
                + "       PORP.STERILE, "
                + "       DELTOBU.BUSINESSUNIT_ID, "
                + "       DELTOBU.CODE, "
                + "       DELTOBU.DESCRIPTION, "
                + "       PRODBU.BUSINESSUNIT_ID, "
                + "       PRODBU.CODE, "
                + "       PRODBU.DESCRIPTION, "
                + "       count (case "
                + "               when ST.STAYNR = ? and UI.BUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID and "
                + "                      ((PORP.STERILE = ? and UORP.DEPOSITSTOCKLOCATION = PRODBU.DEPOSITLOCATIONSTERILE) "
                + "                        or "
                + "                      (PORP.STERILE = ? and UORP.DEPOSITSTOCKLOCATION = PRODBU.DEPOSITLOCATIONNONSTERILE)) then "
                + "                1 "
                + "             end) as availableQty, "
                + "\t\t\t\tcount (case "
                + "               when ST.STAYNR = ? and UI.UNIQUEITEM_ID in "
                + "                 (select SLLORP.UNIQUEITEM_ID from SHIPMENTLISTLINEORPACK SLLORP, SHIPMENTLISTLINEOR SLLOR, SHIPMENTLISTOR SLOR "
                + "                         where SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "                         and SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID "
                + "                         and SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID "
                + "\t\t\t\t\t\t\t\t\t\t\t\t\tand SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID "
                + "\t\t\t\t\t\t\t\t\t\t\t\t\tand SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID) then "
                + "                1 "  
                + "             end) as transferQty, "
                + "\t\t\t\t(select sum(PNL.TOBEDELIVEREDAMOUNT - PNL.DELIVEREDAMOUNT) from PACKINGNOTE PN, PACKINGNOTELINE PNL, STATUS S "
                + "       \t\twhere PN.STATUS_ID = S.STATUS_ID "
                + "       \t\t\tand S.CODE <> ? "
                + "       \t\t\tand S.CODE <> ? "
                + "       \t\t\tand PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                + "       \t\t\tand PNL.PRODUCT_ID = P.PRODUCT_ID "
                + "       \t\t\tand PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "       \t\t\tand PNL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                + "\t\t\t\t\t\t\tand PN.PROCESSBUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID "
                + (deliveryDateSelection ? " and PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? " : " and PN.PRODUCTIONDATE >= ? and PN.PRODUCTIONDATE <= ? ")
                + "\t\t\t\t\t\t\t\t ) as orderedQty, "
                + "       count (case "
                + "               when ST.STAYNR = ? and " 
                + "                    UI.BUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID then "
                + "                1 " 
                + "             end) as depositInQty "
                + "  \t\t\tfrom UNIQUEITEM      UI, "
                + "       \t\t\tUNIQUEORPACK    UORP, "
                + "       \t\t\tSTAY            ST, "
                + "       \t\t\tSTATUS          S, "
                + "       \t\t\tPRODUCTORPACK   PORP, "
                + "       \t\t\tPRODUCT         P, "
                + "       \t\t\tSIZEDEFINITION  SD, "
                + "       \t\t\tFINISHINGMETHOD FM, "
                + "       \t\t\tBUSINESSUNIT    DELTOBU, "
                + "       \t\t\tBUSINESSUNIT    PRODBU, "
                + "\t\t\t\t\t\t\tORDELIVERBUSINESSUNIT ORBU "
                + " \t\t\twhere UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID "
                + "   \t\t\tand UI.STAY_ID = ST.STAY_ID "
                + "\t\t\t\t\tand UI.STATUS_ID = S.STATUS_ID "
                + "   \t\t\tand UI.PRODUCT_ID = PORP.PRODUCT_ID "
                + "   \t\t\tand UI.PRODUCT_ID = P.PRODUCT_ID "
                + "   \t\t\tand UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "   \t\t\tand UI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                + "   \t\t\tand UORP.PRODUCEDBYBU_ID = PRODBU.BUSINESSUNIT_ID "
                + "\t\t\t\t\tand ORBU.ORBUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID "
                + "\t\t\t\t\tand ORBU.DELIVERTOBUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID "
                + "   \t\t\tand ((ST.STAYNR = ? and UI.BUSINESSUNIT_ID in (DELTOBU.BUSINESSUNIT_ID, PRODBU.BUSINESSUNIT_ID)) or "
                + "\t\t\t\t\t\t\t\t(ST.STAYNR = ? and UI.BUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID "
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and UI.UNIQUEITEM_ID in "
                + "                    \t\t\t\t\t\t\t\t\t\t\t(select SLLORP.UNIQUEITEM_ID "
                + "                       \t\t\t\t\t\t\t\t\t\tfrom SHIPMENTLISTLINEORPACK SLLORP, SHIPMENTLISTLINEOR SLLOR, SHIPMENTLISTOR SLOR "
                + "                      \t\t\t\t\t\t\t\t\t\twhere SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID) "
                + "\t\t\t\t\t\t\t)) "
                + "\t\t\t\t\tand S.STATUS_ID <> ? ";
            // The criteria go before GROUP BY, so they filter rows rather than groups. Their
            // placeholders start at position 16.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement += (" and " + sqlWhere);
            }
            // Group by value
            sqlStatement += " \t\t\tgroup by P.PRODUCT_ID, "
                         + "       \t   \t\t\tP.CODE, "
                         + "          \t \t\t\tSD.SIZEDEFINITION_ID, "
                         + "          \t \t\t\tSD.CODE, "
                         + "          \t \t\t\tFM.FINISHINGMETHOD_ID, "
                         + "          \t \t\t\tFM.CODE, "
                         + "          \t \t\t\tPORP.STERILE, "
                         + "          \t \t\t\tDELTOBU.BUSINESSUNIT_ID, "
                         + "          \t \t\t\tDELTOBU.CODE, "
                         + "          \t \t\t\tDELTOBU.DESCRIPTION, "
                         + "          \t \t\t\tPRODBU.BUSINESSUNIT_ID, "
                         + "          \t \t\t\tPRODBU.CODE, "
                         + "          \t \t\t\tPRODBU.DESCRIPTION ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            // Sterile flag 1 pairs with the producing unit's sterile location and 0 with its
            // non-sterile one.
            stmt.setInt(idx++, 45);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 46);
            // Packing notes whose status code is "30" or "40" are left out of orderedQty.
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "40");            
            // Both bounds are inclusive. With null bounds no comparison is true in SQL, so no note
            // qualifies and orderedQty reads 0 through getLong.
            stmt.setTimestamp(idx++, minDate);
            stmt.setTimestamp(idx++, maxDate);
            stmt.setInt(idx++, 45);
            // Main filter: stay 45 at either unit, or stay 46 at the producing unit with a
            // shipment list, then the cancelled status is excluded.
            stmt.setInt(idx++, 45);
            stmt.setInt(idx++, 46);
            stmt.setLong(idx++, statusORCancelled);
            if (sqlWhere != null) doBindVariables(idx++, stmt, sc);
            rs = stmt.executeQuery();
            DTODepositORPacks dto = null;
            // Example row: 3 packs in stay 45 in the producing unit's sterile location, 1 in stay
            // 46 on a shipment list, 2 in stay 45 at the delivery unit, and 5 still to deliver on
            // open notes give available 3, transfer 1, depositIn 2, ordered 5.
            while (rs.next()) {
                idx = 1;
                dto = new DTODepositORPacks();
                dto.setProductID(rs.getLong(idx++));             // product id
                dto.setProductCode(rs.getString(idx++));         // product code
                dto.setProductDesc(rs.getString(idx++));         // product desc
                dto.setSizeDefinitionID(rs.getLong(idx++));      // sizeDefinition id
                dto.setSizeDefinitionCode(rs.getString(idx++));  // sizeDefinition code
                dto.setSizeDefinitionDesc(rs.getString(idx++));  // sizeDefinition desc
                dto.setFinishingMethodID(rs.getLong(idx++));     // finishingMethod id
                dto.setFinishingMethodCode(rs.getString(idx++)); // finishingMethod code
                dto.setFinishingMethodDesc(rs.getString(idx++)); // finishingMethod desc
                dto.setSterile(rs.getInt(idx++));                // sterile status
                dto.setBuID(rs.getLong(idx++));                  // deliver to bu id
                dto.setBuCode(rs.getString(idx++));              // deliver to bu code
                dto.setBuDesc(rs.getString(idx++));              // deliver to bu description
                dto.setProdBuID(rs.getLong(idx++));              // produced by bu id
                dto.setProdBuCode(rs.getString(idx++));          // produced by bu code
                dto.setProdBuDesc(rs.getString(idx++));          // produced by bu description
                dto.setAvailableQty(rs.getLong(idx++));          // available qty
                dto.setTransferQty(rs.getLong(idx++));           // transfer qty
                dto.setOrderedQty(rs.getLong(idx++));            // ordered qty
                dto.setDepositInQty(rs.getLong(idx++));          // deposit in qty   
                al.add(dto);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

	/**
	 * Lists the individual packs behind one row of getDepositORPacks, filtered by product, size,
	 * finishing method, producing unit and delivery unit, with the same stay and shipment-list
	 * rules and cancelled packs excluded. Each row carries the pack's latest sterilization. A pack
	 * that was never sterilized shows null sterilizer fields.
	 */
	@Override
	public ArrayList<DTODepositORPackContents> getDepositORPackDetails(SelectionCriteria sc, long productID, long sizeDefinitionID, long finishingMethodID,
		long prodBUID, long deliveryBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTODepositORPackContents> al = new ArrayList<>();
		long languageID = getSession().getCurrentLanguage().getID();
		long statusORCancelled = AppServer.getInstance().getStatusID("OR", "60", getSession().getLocale());

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select UI.UNIQUEITEM_ID, ").append("\t\t\t\tUI.PRIMARYID, ").append("       P.PRODUCT_ID, ").append("       P.CODE, ");
			sb.append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")).append(", ");
			sb.append("       SD.SIZEDEFINITION_ID, ");
			sb.append("       SD.CODE, ");
			sb.append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ");
			sb.append("       FM.FINISHINGMETHOD_ID, ");
			sb.append("       FM.CODE, ");
			sb.append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ");
			sb.append("       PORP.STERILE, ");
			sb.append("       ST.STAYNR, ");
			sb.append(getCFsDescriptionSubSelect("ST.STAY_ID", "STAY")).append(", ");
			sb.append("       UORP.DEPOSITSTOCKLOCATION, ");
			sb.append("       UI.STAYCHANGEDATE, ");
			// For stay 45 the unit columns show the unit holding the pack. For any other stay,
			// which here can only be 46 at the producing unit, they show the delivery unit.
			sb.append("       (case ");
			sb.append("         when ST.STAYNR = ? then ");
			sb.append("          UIBU.BUSINESSUNIT_ID ");
			sb.append("         else ");
			sb.append("          DELTOBU.BUSINESSUNIT_ID ");
			sb.append("       end) BUId, ");
			sb.append("       (case ");
			sb.append("         when ST.STAYNR = ? then ");
			sb.append("          UIBU.CODE ");
			sb.append("         else ");
			sb.append("          DELTOBU.CODE ");
			sb.append("       end) BUCode, ");
			sb.append("       (case ");
			sb.append("         when ST.STAYNR = ? then ");
			sb.append("          UIBU.DESCRIPTION ");
			sb.append("         else ");
			sb.append("          DELTOBU.DESCRIPTION ");
			sb.append("       end) BUDesc, ");
			sb.append("       PRODBU.BUSINESSUNIT_ID, ");
			sb.append("       PRODBU.CODE, ");
			sb.append("       PRODBU.DESCRIPTION, ");
			// A scalar subquery. A pack on no matching shipment list gives NULL, which reads as 0.
			sb.append("       (select SLOR.SHIPMENTLISTNUMBER ");
			sb.append("          from SHIPMENTLISTLINEORPACK SLLORP, ");
			sb.append("               SHIPMENTLISTLINEOR     SLLOR, ");
			sb.append("               SHIPMENTLISTOR         SLOR ");
			sb.append("         where SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ");
			sb.append("           and SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID ");
			sb.append("           and SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID ");
			sb.append("           and SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID ");
			sb.append("           and SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID), ").append("\t\t\t\t").append("S.CODE, ");
			sb.append(getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS")).append(", ");
			// The treatment type comes from the product's PRODUCTORPACK row, not from the pack's
			// own TREATMENTTYPE_ID.
			sb.append("       TT.CODE, ");
			sb.append(getCFsDescriptionSubSelect("TT.TREATMENTTYPE_ID", "TREATMENTTYPE")).append(", ");
			sb.append("       SR.CHARGENUMBER, ");
			sb.append("       UI.EXPIRATIONDATE, ");
			sb.append("       UORP.CREATIONTIMESTAMP, ");
			sb.append("       CREATIONEMP.EMPLOYEENUMBER, ");
			sb.append("       CREATIONEMP.NAME, ");
			sb.append("       LL.CODE, ");
			sb.append("       LL.DESCRIPTION, ");
			sb.append("       UORP.ASSEMBLETIMESTAMP, ");
			sb.append("       ASSEMBLEEMP.EMPLOYEENUMBER, ");
			sb.append("       ASSEMBLEEMP.NAME, ");
			sb.append("       UORP.ASSEMBLEENDTIMESTAMP, ");
			sb.append("       UORP.LOADTIMESTAMP, ");
			sb.append("       LOADEMP.EMPLOYEENUMBER, ");
			sb.append("       LOADEMP.NAME, ");
			sb.append("       STER.CODE, ");
			sb.append("       STER.DESCRIPTION, ");
			sb.append("       SR.STERILIZATIONTIMESTAMP, ");
			sb.append("       STEREMP.EMPLOYEENUMBER, ");
			sb.append("       STEREMP.NAME ");
			sb.append("  from UNIQUEITEM UI, UNIQUEORPACK UORP ");
			// The outer-joined group keeps only the UNIQUEORPACKSTERILE row whose timestamp equals
			// the pack's maximum, together with its run, sterilizer and employee.
			sb.append("  left outer join (UNIQUEORPACKSTERILE UORPS ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\tjoin (STERILIZATIONRUN SR ");
			sb.append("  \t\t\t\t\t\t\t\t\t\t\t\tjoin STERILIZER STER on SR.STERILIZER_ID = STER.STERILIZER_ID) ");
			sb.append("\t\t\t\t\t\t\t\t\t\ton UORPS.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID and ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\t UORPS.STERILIZATIONTIMESTAMP = (select max(STERILIZATIONTIMESTAMP) ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom UNIQUEORPACKSTERILE UORPS1 ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t where UORPS1.UNIQUEITEM_ID = UORPS.UNIQUEITEM_ID) ");
			sb.append("  join EMPLOYEE STEREMP ");
			sb.append("    on UORPS.STERILIZATIONEMPLOYEE_ID = STEREMP.EMPLOYEE_ID) on UORP.UNIQUEITEM_ID = UORPS.UNIQUEITEM_ID ");
			sb.append("  left outer join EMPLOYEE ASSEMBLEEMP ");
			sb.append("    on UORP.ASSEMBLEEMPLOYEE_ID = ASSEMBLEEMP.EMPLOYEE_ID ");
			sb.append("  left outer join EMPLOYEE LOADEMP ");
			sb.append("    on UORP.LOADEMPLOYEE_ID = LOADEMP.EMPLOYEE_ID, STAY ST, PRODUCTORPACK PORP ");
			sb.append("  left outer join TREATMENTTYPE TT ");
			sb.append("    on PORP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID, PRODUCT P, ");
			sb.append(" SIZEDEFINITION SD, FINISHINGMETHOD FM, BUSINESSUNIT DELTOBU, ");
			sb.append(" BUSINESSUNIT PRODBU, ORDELIVERBUSINESSUNIT ORBU, BUSINESSUNIT UIBU, ");
			sb.append(" EMPLOYEE CREATIONEMP, LABELLAYOUT LL, STATUS S ");
			sb.append(" where UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID ");
			sb.append("   and UI.STAY_ID = ST.STAY_ID ");
			sb.append("   and UI.PRODUCT_ID = PORP.PRODUCT_ID ");
			sb.append("   and UI.PRODUCT_ID = P.PRODUCT_ID ");
			sb.append("   and UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ");
			sb.append("   and UI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ");
			sb.append("   and UI.STATUS_ID = S.STATUS_ID ");
			sb.append("   and UORP.CREATIONEMPLOYEE_ID = CREATIONEMP.EMPLOYEE_ID ");
			sb.append("   and UORP.LABELLAYOUT_ID = LL.LABELLAYOUT_ID ");
			sb.append("   and UI.BUSINESSUNIT_ID = UIBU.BUSINESSUNIT_ID ");
			sb.append("   and UORP.PRODUCEDBYBU_ID = PRODBU.BUSINESSUNIT_ID ");
			sb.append("   and ORBU.ORBUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID ");
			sb.append("   and ORBU.DELIVERTOBUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID ");
			sb.append("\t\tand S.STATUS_ID <> ? ");
			sb.append("   and ((ST.STAYNR = ? and ");
			sb.append("       UI.BUSINESSUNIT_ID in ");
			sb.append("       (DELTOBU.BUSINESSUNIT_ID, PRODBU.BUSINESSUNIT_ID)) or ");
			sb.append("       (ST.STAYNR = ? and UI.BUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID and ");
			sb.append("\t\t\t\t\texists (select 1 ");
			sb.append("            \t\t\t\tfrom SHIPMENTLISTLINEORPACK SLLORP, ");
			sb.append("                 \t\t\t SHIPMENTLISTLINEOR     SLLOR, ");
			sb.append("                 \t\t\t SHIPMENTLISTOR         SLOR ");
			sb.append("           \t\t\t\twhere SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ");
			sb.append("             \t\t\t\tand SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID ");
			sb.append("           \t\t\t\t\tand SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID ");
			sb.append("             \t\t\t\tand SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID ");
			sb.append("             \t\t\t\tand SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID))) ");
			sb.append("   and P.PRODUCT_ID = ? ");
			sb.append("   and SD.SIZEDEFINITION_ID = ? ");
			sb.append("   and FM.FINISHINGMETHOD_ID = ? ");
			sb.append("   and PRODBU.BUSINESSUNIT_ID = ? ");
			sb.append("   and ORBU.DELIVERTOBUSINESSUNIT_ID = ? ");
			String sqlStatement = sb.toString();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" and ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);

			// Bindings: four languages (product, size, finishing method, stay), stay 45 three
			// times for the CASE columns, two languages (status, treatment type), the cancelled
			// status, stays 45 and 46, then product, size, finishing method, producing unit and
			// delivery unit. Criteria start at 18.
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setInt(idx++, 45);
			stmt.setInt(idx++, 45);
			stmt.setInt(idx++, 45);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, statusORCancelled);
			stmt.setInt(idx++, 45);
			stmt.setInt(idx++, 46);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, prodBUID);
			stmt.setLong(idx++, deliveryBUID);
			if (sqlWhere != null) {
				doBindVariables(idx++, stmt, sc);
			}
			rs = stmt.executeQuery();
			DTODepositORPackContents dto = null;
			while (rs.next()) {
				idx = 1;
				dto = new DTODepositORPackContents(rs.getLong(idx++));
				dto.setPrimaryID(rs.getString(idx++));
				dto.setProductID(rs.getLong(idx++));
				dto.setProductCode(rs.getString(idx++));
				dto.setProductDesc(rs.getString(idx++));
				dto.setSizeDefinitionID(rs.getLong(idx++));
				dto.setSizeDefinitionCode(rs.getString(idx++));
				dto.setSizeDefinitionDesc(rs.getString(idx++));
				dto.setFinishingMethodID(rs.getLong(idx++));
				dto.setFinishingMethodCode(rs.getString(idx++));
				dto.setFinishingMethodDesc(rs.getString(idx++));
				dto.setSterile(rs.getInt(idx++));
				dto.setStayCode(rs.getString(idx++));
				dto.setStayDesc(rs.getString(idx++));
				dto.setDepositStockLocation(rs.getString(idx++));
				dto.setStayChangeDate(rs.getTimestamp(idx++));
				dto.setBuID(rs.getLong(idx++));
				dto.setBuCode(rs.getString(idx++));
				dto.setBuDesc(rs.getString(idx++));
				dto.setProdBuID(rs.getLong(idx++));
				dto.setProdBuCode(rs.getString(idx++));
				dto.setProdBuDesc(rs.getString(idx++));
				dto.setShipmentListNumber(rs.getLong(idx++));
				dto.setStatusCode(rs.getString(idx++));
				dto.setStatusDesc(rs.getString(idx++));
				dto.setTreatmentTypeCode(rs.getString(idx++));
				dto.setTreatmentTypeDesc(rs.getString(idx++));
				dto.setChargeNumber(rs.getString(idx++));
				dto.setExpirationDate(rs.getDate(idx++));
				dto.setCreationTimestamp(rs.getTimestamp(idx++));
				dto.setCreationEmpNumber(rs.getLong(idx++));
				dto.setCreationEmpName(rs.getString(idx++));
				dto.setLabelLayoutCode(rs.getString(idx++));
				dto.setLabelLayoutDesc(rs.getString(idx++));
				dto.setAssembleTimestamp(rs.getTimestamp(idx++));
				dto.setAssembleEmpNumber(rs.getLong(idx++));
				dto.setAssembleEmpName(rs.getString(idx++));
				dto.setAssembleEndTimestamp(rs.getTimestamp(idx++));
				dto.setLoadTimestamp(rs.getTimestamp(idx++));
				dto.setLoadEmpNumber(rs.getLong(idx++));
				dto.setLoadEmpName(rs.getString(idx++));
				dto.setSterilizerCode(rs.getString(idx++));
				dto.setSterilizerDesc(rs.getString(idx++));
				dto.setSterilizationTimestamp(rs.getTimestamp(idx++));
				dto.setSterilizationEmpNumber(rs.getLong(idx++));
				dto.setSterilizationEmpName(rs.getString(idx++));

				al.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Finds a pack by its scanned primary ID. Returns a partial pack with pool item, business
	 * unit, producing unit and stay ID and number, or null when no pack has that ID.
	 */
	@Override
	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueORPack uniqueORPack = null;

		try {
			String sqlString = "select UI.UNIQUEITEM_ID, UI.POOLITEM, UI.BUSINESSUNIT_ID, UORP.PRODUCEDBYBU_ID, ST.STAY_ID, ST.STAYNR "
				+ "  from UNIQUEITEM UI, UNIQUEORPACK UORP, STAY ST "
				+ " where UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID "
				+ "   and UI.STAY_ID = ST.STAY_ID "
				+ "   and UI.PRIMARYID = ?";

			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, idCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				uniqueORPack = new UniqueORPack(rs.getLong(idx++));
				uniqueORPack.setPrimaryID(idCode);
				uniqueORPack.setPoolItem(rs.getInt(idx++));
				uniqueORPack.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

				long buID = rs.getLong(idx++);
				// A NULL producing unit stays null instead of becoming a unit with ID 0.
				if (!rs.wasNull()) {
					uniqueORPack.setProducedByBU(new BusinessUnit(buID));
				} else {
					uniqueORPack.setProducedByBU(null);
				}
				uniqueORPack.setStay(new Stay(rs.getLong(idx++)));
				uniqueORPack.getStay().setStayNr(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueORPack;
	}

	/**
	 * Clears the delivery timestamp and employee on every pack that has a scan with this note
	 * number, this business unit and transaction type 2. The match uses the note number, not the
	 * packing note ID.
	 */
	@Override
	public void updateUniqueORPackForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "update uniqueorpack orp\r\n" +
				"   set orp.deliverytimestamp = null, orp.deliveryemployee_id = null\r\n" +
				" where exists (select 1\r\n" +
				"          from scan s where s.deliverynotenumber = ?\r\n" +
				"         and s.businessunit_id = ? and s.uniqueitem_link_id = orp.uniqueitem_id\r\n" +
				"         and s.transactiontype_id = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnNoteNumber);
			stmt.setLong(2, businessUnitID);
			stmt.setLong(3, 2L);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Clears the same delivery fields for poolitem-3 items that have a delivery scan on this
	 * packing note without a wearer employment link.
	 */
	@Override
	public void updateUniqueORPacksforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			String sqlStatement = "update uniqueorpack orp\r\n" +
				"   set orp.deliverytimestamp = null, orp.deliveryemployee_id = null\r\n" +
				" where exists (select 1\r\n" +
				"          from deliveryscan ds, uniqueitem u\r\n" +
				"         where ds.uniqueitem_link_id = u.uniqueitem_id\r\n" +
				"           and u.poolitem = 3\r\n" +
				"           and u.uniqueitem_id = orp.uniqueitem_id\r\n" +
				"           and ds.packingnote_id = ?\r\n" +
				"           and ds.weareremployment_link_id is null)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
