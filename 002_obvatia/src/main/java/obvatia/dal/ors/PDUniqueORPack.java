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

/**
 * DATA ACCESS OBJECT FOR UniqueORPack
 */
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack
{
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDStatus pdStatus;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDCart pdCart;
	private HelperService helperService;
	private IPDProductORPack pdProductORPack;
	
	/**
	 * The SQL text for each operation is fixed once at construction, and the base class uses it
	 * for every call.
	 */
	public PDUniqueORPack() {		
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();		
		
	}
	
	@Override
	public ArrayList getCollection(SelectionCriteria sc)	throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		ArrayList al = null;
		try
		{
			String sqlStatement = this.getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
			{
				// The extra condition is joined with AND, so the base select must already carry
				// its own WHERE clause.
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}

			stmt = con.prepareStatement(sqlStatement);


			// Bind variables only exist when a WHERE part was added, so binding is skipped
			// otherwise.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; a value of 0 still gives a working list.
			al = new ArrayList( rs.getFetchSize() );
			while (rs.next())
			{
				long id = rs.getLong(1);

				// Column 1 was read as the ID above, so reading continues from column 2.
				int index = 1;
				index++; // id
				UniqueORPack uniqueorpack = new UniqueORPack(id);			
				long id1;
				// getLong yields 0 for NULL. wasNull decides between a null reference and an ID
				// shell; this pattern repeats for each foreign key below.
				id1 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setTreatmentType(null);
				else
					uniqueorpack.setTreatmentType(new TreatmentType(id1));
				uniqueorpack.setStockExpirationDate(rs.getDate(index++));
				uniqueorpack.setCreationTimestamp(rs.getTimestamp(index++));
				long id2;
				id2 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setCreationEmployee(null);
				else
					uniqueorpack.setCreationEmployee(new Employee(id2));
				long id3;
				id3 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setLabelLayout(null);
				else
					uniqueorpack.setLabelLayout(new LabelLayout(id3));
				uniqueorpack.setAssembleTimestamp(rs.getTimestamp(index++));
				long id4;
				id4 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setAssembleEmployee(null);
				else
					uniqueorpack.setAssembleEmployee(new Employee(id4));
				long id41;
				id41 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setAssemblePackingNoteLine(null);
				else
					uniqueorpack.setAssemblePackingNoteLine(new PackingNoteLine(id41));
				uniqueorpack.setLoadTimestamp(rs.getTimestamp(index++));
				long id5;
				id5 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setLoadEmployee(null);
				else
					uniqueorpack.setLoadEmployee(new Employee(id5));
				uniqueorpack.setDeliveryTimestamp(rs.getTimestamp(index++));
				long id6;
				id6 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setDeliveryEmployee(null);
				else
					uniqueorpack.setDeliveryEmployee(new Employee(id6));
				uniqueorpack.setCancelTimestamp(rs.getTimestamp(index++));
				long id7;
				id7 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setCancelEmployee(null);
				else
					uniqueorpack.setCancelEmployee(new Employee(id7));
				uniqueorpack.setRecallTimestamp(rs.getTimestamp(index++));
				long id8;
				id8 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setRecallEmployee(null);
				else
					uniqueorpack.setRecallEmployee(new Employee(id8));
				long id9;
				id9 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setReasoneCode(null);
				else
					uniqueorpack.setReasoneCode(new ReasonCode(id9));
				// The system user ID is read without a null check, so a NULL column becomes 0.
				uniqueorpack.setSystemUserID(rs.getLong(index++));
				uniqueorpack.setTimestamp(rs.getTimestamp(index++));
				long id10;
				id10 = rs.getLong(index++);
				if(rs.wasNull())
					uniqueorpack.setProducedByBU(null);
				else
					uniqueorpack.setProducedByBU(new BusinessUnit(id10));
				uniqueorpack.setDepositStockLocation(rs.getString(index++));
				al.add(uniqueorpack);

			}
			return al;
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs,stmt);
		}
		return  al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPack po) throws Exception
	{
		int index = 1;
		UniqueORPack uniqueorpack = po;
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
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// From here the read order must match the column order of the LOAD select exactly.
			// Every nullable foreign key is checked with wasNull, because getLong returns 0 for
			// SQL NULL.
			index = 2; //1 is an id
            long id9;
            id9 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setTreatmentType(null);
            else
                uniqueorpack.setTreatmentType(new TreatmentType(id9));
            uniqueorpack.setStockExpirationDate(rs.getDate(index++));
            uniqueorpack.setCreationTimestamp(rs.getTimestamp(index++));
            long id10;
            id10 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setCreationEmployee(null);
            else
                uniqueorpack.setCreationEmployee(new Employee(id10));
            long id11;
            id11 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setLabelLayout(null);
            else
                uniqueorpack.setLabelLayout(new LabelLayout(id11));
            uniqueorpack.setAssembleTimestamp(rs.getTimestamp(index++));
            long id12;
            id12 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setAssembleEmployee(null);
            else
                uniqueorpack.setAssembleEmployee(new Employee(id12));
            long id41;
            id41 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setAssemblePackingNoteLine(null);
            else
                uniqueorpack.setAssemblePackingNoteLine(new PackingNoteLine(id41));
            uniqueorpack.setLoadTimestamp(rs.getTimestamp(index++));
            long id13;
            id13 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setLoadEmployee(null);
            else
                uniqueorpack.setLoadEmployee(new Employee(id13));
            uniqueorpack.setDeliveryTimestamp(rs.getTimestamp(index++));
            long id14;
            id14 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setDeliveryEmployee(null);
            else
                uniqueorpack.setDeliveryEmployee(new Employee(id14));
            uniqueorpack.setCancelTimestamp(rs.getTimestamp(index++));
            long id15;
            id15 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setCancelEmployee(null);
            else
                uniqueorpack.setCancelEmployee(new Employee(id15));
            uniqueorpack.setRecallTimestamp(rs.getTimestamp(index++));
            long id16;
            id16 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setRecallEmployee(null);
            else
                uniqueorpack.setRecallEmployee(new Employee(id16));
            long id17;
            id17 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setReasoneCode(null);
            else
                uniqueorpack.setReasoneCode(new ReasonCode(id17));
            uniqueorpack.setSystemUserID(rs.getLong(index++));
            uniqueorpack.setTimestamp(rs.getTimestamp(index++));
            uniqueorpack.setInscanTimestamp(rs.getTimestamp(index++));
            long id18;
            id18 = rs.getLong(index++);
            if(rs.wasNull())
                uniqueorpack.setProducedByBU(null);
            else
                uniqueorpack.setProducedByBU(new BusinessUnit(id18));
            uniqueorpack.setDepositStockLocation(rs.getString(index++));
		} finally
		{
			if (rs != null) rs.close( );
		}
	}

	@Override
	public ArrayList getUniqueItemsFromUPUC(long uniqueItemID) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection( );
		PreparedStatement stmt = null; 
		ResultSet rs = null;
		
		ArrayList uniqueItems = new ArrayList();
		try
		{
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
	
	@Override
	public void loadDetails(UniqueORPack po) throws ServerArchipelException { 
		UniqueORPack o = po;
		// The audit fields are saved before genericLoad, because genericLoad overwrites them.
		long systemUserID = o.getSystemUserID();
		Timestamp timestamp = o.getTimestamp();
		genericLoad(o, UniqueItem.class);
		// genericLoad overwrites the audit fields, so they are restored here
		o.setSystemUserID(systemUserID);
		o.setTimestamp(timestamp);
		// The treatment type starts as a bare ID reference, so it is filled in separately, and
		// only when one is set.
		if(o.getTreatmentType() != null){
			this.genericLoadInfo(o.getTreatmentType());
		}
	}
	
	/**
	 * Binds one UniqueORPack to either the insert or the update statement. On create the ID goes
	 * first, so every later column shifts one placeholder to the right. On update the ID is bound
	 * last, for the WHERE clause. The bind order must match the column order of the SQL built by
	 * getSQLInsert and getSQLUpdate.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		int index = 1;
		UniqueORPack uniqueorpack = (UniqueORPack) po;
		long id = uniqueorpack.getID();
		if (createOperation) {
			stmt.setLong(1, uniqueorpack.getID());
			index++;
		}
		// Nullable references are bound as NUMERIC NULL, so the driver gets a typed null instead
		// of an ID.
		if (uniqueorpack.getTreatmentType() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getTreatmentType().getID());
		}
		index++;

		// The date and timestamp values are passed straight through. A null value here depends on
		// the driver's handling of null in setDate and setTimestamp.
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
		// Unlike its neighbours, this branch advances the index inside the call. Both branches do
		// so, so exactly one placeholder is consumed either way.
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
		// Placeholders run in order from here to the end: system user, timestamp, inscan
		// timestamp, producing business unit, deposit stock location. For example, on create with
		// all columns present, the ID is at 1 and the location ends at 21.
		stmt.setLong(index++, sysUserID);

		// The row timestamp is always the server's current time at write, whatever the object
		// holds. The system user comes from the caller, not from the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		stmt.setTimestamp(index++, uniqueorpack.getInscanTimestamp());
		
		if (uniqueorpack.getProducedByBU() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniqueorpack.getProducedByBU().getID());
		}
		index++;
		
		// The deposit stock location is the only text column, so its null is bound as VARCHAR.
		if (uniqueorpack.getDepositStockLocation() == null) {
			stmt.setNull(index, Types.VARCHAR);
		} else {
			stmt.setString(index, uniqueorpack.getDepositStockLocation());
		}
		index++;
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND, not ignored. An insert never
		// reaches this check.
		if(!createOperation && rows == 0){
			 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	
		
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPack po, long sysUserID) throws Exception {
		
			
		return createOrStore(stmt, po, sysUserID, true);
		
	}
	
	@Override
	public void store(PreparedStatement stmt, UniqueORPack po, long sysUserID) throws Exception	{
		createOrStore(stmt, po, sysUserID, false);
		
	}

}
