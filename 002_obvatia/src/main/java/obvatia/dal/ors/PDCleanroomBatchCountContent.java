/*
 * Reads and writes rows of the CLEANROOMBATCHCOUNTCONTENT table, each of which records a counted
 * quantity of one product, size definition and finishing method, plus an optional customer
 * container, for a cleanroom batch customer. The constructor registers the insert, update, delete,
 * single-row select and lock queries with the PersistenceDelegate base class, and create, store
 * and loadInfo fill those statements. The other methods run their own queries on the connection
 * from Transaction, so they share its transaction. They load lighter or more detailed object
 * graphs, find matching rows, move rows to another batch customer, and adjust linked SOILCOUNTLINE
 * and DELIVERYVARIATIONS rows when a count changes or is deleted. Errors caught by these methods
 * are passed to ExceptionHandlerServer.handle, and statements are closed in finally blocks.
 */
package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatchCountContent extends PersistenceDelegate<CleanroomBatchCountContent>
		implements
			IPDCleanroomBatchCountContent {

	/**
	 * Stores the SQL text in the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO
	 * fields. The parameter order of each statement must match the binding order in create, store
	 * and loadInfo.
	 */
	public PDCleanroomBatchCountContent() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<CleanroomBatchCountContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CleanroomBatchCountContent> al = null;
		try {String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The base query ends in "where 0=0", so any criteria text can be joined with AND.
			// With a null where clause every row is returned and no variables are bound.
			if(sqlWhere != null){sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());}
				stmt = con.prepareStatement(sqlStatement);
				if (sqlWhere != null) {doBindVariables(stmt, sc);}
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint. The list still grows for every row
			// read.
			al = new ArrayList<CleanroomBatchCountContent>(rs.getFetchSize());
			while(rs.next()) {
				long id = rs.getLong(1);			
				// Column 1 is the ID, read above, so index is moved to 2 before the remaining
				// columns are read in getSQLSelectAll order.
				int index = 1;
						index++;
						CleanroomBatchCountContent cleanroombatchcountcontent = new CleanroomBatchCountContent(id);
						cleanroombatchcountcontent.setCleanroomBatchCustomer(new CleanroomBatchCustomer(rs.getLong(index++)));
						cleanroombatchcountcontent.setProductLink(new ProductLink(rs.getLong(index++)));
						cleanroombatchcountcontent.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
						cleanroombatchcountcontent.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
						cleanroombatchcountcontent.setQuantity(rs.getInt(index++));
						cleanroombatchcountcontent.setEntryWorkstation(new Workstation(rs.getLong(index++)));
						cleanroombatchcountcontent.setProductWeight(rs.getDouble(index++));
						// CUSTOMERCONTAINER is nullable. The setter is skipped on NULL, so the new
						// object keeps its default value.
						String customerContainer = rs.getString(index++);
						if (!rs.wasNull()){
							cleanroombatchcountcontent.setCustomerContainer(customerContainer);
						}   
						cleanroombatchcountcontent.setSoilCount(new SoilCount(rs.getLong(index++)));
						// The local id is reused here, but the content object was already built
						// with the row ID, so overwriting it does not change that ID. The nullable
						// foreign keys DELIVERYVARIATION_ID and STERILIZATIONRUN_ID are only
						// linked when wasNull is false.
						id = rs.getLong(index++);
						if (!rs.wasNull()){
							cleanroombatchcountcontent.setDeliveryVariations(new DeliveryVariations(id));
						}  
						id = rs.getLong(index++);
						if (!rs.wasNull()){
							cleanroombatchcountcontent.setSterilizationRun(new SterilizationRun(id));
						}
						// REQUIREDSTERILIZATIONDATE may be NULL, and in that case null is stored
						// explicitly.
						Date sterilizationDate = rs.getDate(index++);
						if(rs.wasNull()) {
							cleanroombatchcountcontent.setRequiredSterilizationDate(null);
						} else {
							cleanroombatchcountcontent.setRequiredSterilizationDate(sterilizationDate);
						}
						cleanroombatchcountcontent.setSystemUserID(rs.getLong(index++));
						cleanroombatchcountcontent.setTimestamp(rs.getTimestamp(index++));
				al.add(cleanroombatchcountcontent);
			}
		} catch(Exception e) {ExceptionHandlerServer.handle(e);
		} finally {DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCountContent cleanroombatchcountcontent) throws Exception {
		int index = 1;
		ResultSet rs = null;
        try {stmt.setLong(1, cleanroombatchcountcontent.getID());
			rs = stmt.executeQuery();
			// With no matching row it throws an SQLException carrying NO_DATA_FOUND, so callers
			// can tell a missing record from other failures.
			if (!rs.next()) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}
				// Column 1 repeats the ID, so reading starts at column 2 in getSQLSelectOneRecord
				// order.
				index = 2;
				cleanroombatchcountcontent.setCleanroomBatchCustomer(new CleanroomBatchCustomer(rs.getLong(index++)));
				cleanroombatchcountcontent.setProductLink(new ProductLink(rs.getLong(index++)));
				cleanroombatchcountcontent.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cleanroombatchcountcontent.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				cleanroombatchcountcontent.setQuantity(rs.getInt(index++));
				cleanroombatchcountcontent.setEntryWorkstation(new Workstation(rs.getLong(index++)));
				cleanroombatchcountcontent.setProductWeight(rs.getDouble(index++));
				String customerContainer = rs.getString(index++);
				// Unlike getCollection, each nullable column is set explicitly to null when
				// wasNull is true. Reloading an object therefore clears values it held before.
				if (rs.wasNull()){
					cleanroombatchcountcontent.setCustomerContainer(null);
				} else {
					cleanroombatchcountcontent.setCustomerContainer(customerContainer);
				}
				cleanroombatchcountcontent.setSoilCount(new SoilCount(rs.getLong(index++)));
				long id = rs.getLong(index++);
				if (rs.wasNull()){
					cleanroombatchcountcontent.setDeliveryVariations(null);
				} else {
					cleanroombatchcountcontent.setDeliveryVariations(new DeliveryVariations(id));
				}  
				id = rs.getLong(index++);
				if (rs.wasNull()){
					cleanroombatchcountcontent.setSterilizationRun(null);
				}
				else {
					cleanroombatchcountcontent.setSterilizationRun(new SterilizationRun(id));
				}
				Date sterilizationDate = rs.getDate(index++);
				if(rs.wasNull()) {
					cleanroombatchcountcontent.setRequiredSterilizationDate(null);
				} else {
					cleanroombatchcountcontent.setRequiredSterilizationDate(sterilizationDate);
				}
				cleanroombatchcountcontent.setSystemUserID(rs.getLong(index++));
				cleanroombatchcountcontent.setTimestamp(rs.getTimestamp(index++));
		} finally {if(rs != null) {rs.close();}
		}
	}

	@Override
	public void loadDetails(CleanroomBatchCountContent cleanroombatchcountcontent) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = new StringBuilder(
					" select CUSTL.CUSTOMERNUMBER, CUSTL.NAME, CUSTL.SEARCHNAME,")
						.append("\t\t\t\tDPL.DISTRIBUTIONPOINTNUMBER,  DPL.DESCRIPTION,")
						.append("     \t\tP.PRODUCT_ID, P.CODE, ")
						.append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?"))).append(", ")
						.append("\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, ")
						.append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?"))).append(", ")
						.append("\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, ")
						.append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?"))).append(", ")
						.append("       DEPL.DEPARTMENT_ID, DEPL.DEPARTMENTNUMBER, DEPL.DESCRIPTION, ")
						.append("       CRBCONT.CUSTOMERCONTAINER, CRBCONT.QUANTITY")
						.append("  \tfrom CLEANROOMBATCHCOUNTCONTENT CRBCONT ")
						.append("  \t\t\tjoin CLEANROOMBATCHCUSTOMER CRBCUST on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID")
						.append("  \t\t\tjoin DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID ")
						.append("  \t\t\tjoin DEPARTMENT_LINK DEPL on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID ")
						.append("  \t\t\tjoin CUSTOMER CUSTL on CUSTL.CUSTOMER_ID = DEPL.CUSTOMER_LINK_ID ")
						.append("  \t\t\tjoin PRODUCT P on P.PRODUCT_ID = CRBCONT.PRODUCT_LINK_ID ")
						.append("\t\t\t\tjoin PRODUCT PP on PP.PRODUCT_ID = P.PARENTPRODUCT_ID ")
						.append("\t\t\t\tjoin SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CRBCONT.SIZEDEFINITION_LINK_ID ")
						.append("\t\t\t\tjoin FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CRBCONT.FINISHINGMETHOD_ID ")
						.append(" where CRBCONT.CLEANROOMBATCHCOUNTCONTENT_ID = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The same current-language ID fills the three description placeholders, in the order
            // product, size definition, finishing method. The content ID goes into the fourth.
            long languageID = getSession().getCurrentLanguage().getID();
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
    		stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroombatchcountcontent.getID());

			rs = stmt.executeQuery();
			
			// If the joins return several rows, each one overwrites the same object, and the last
			// row's values remain.
			while (rs.next()) {
				index = 1;
				
				// A fresh CleanroomBatchCustomer replaces the existing one, so the object's batch
				// customer no longer carries the ID it had before this call.
				CleanroomBatchCustomer cbc = new CleanroomBatchCustomer();
				Customer cust = new Customer();
				
				cust.setNumber(rs.getLong(index++));
				cust.setName(rs.getString(index++));
				cust.setSearchName(rs.getString(index++));
				
				DistributionPoint dp = new DistributionPoint();
				dp.setDistributionPointNumber(rs.getInt(index++));
				dp.setDescription(rs.getString(index++));
				cbc.setDistributionPoint(dp);
				cleanroombatchcountcontent.setCleanroomBatchCustomer(cbc);
				
				cleanroombatchcountcontent.setProductLink(new ProductLink(rs.getLong(index++)));
				cleanroombatchcountcontent.getProductLink().setCode(rs.getString(index++));
				cleanroombatchcountcontent.getProductLink().setDescription(rs.getString(index++));
				cleanroombatchcountcontent.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				cleanroombatchcountcontent.getSizeDefinitionLink().setCode(rs.getString(index++));
				cleanroombatchcountcontent.getSizeDefinitionLink().setDescription(rs.getString(index++));
				cleanroombatchcountcontent.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cleanroombatchcountcontent.getFinishingMethod().setCode(rs.getString(index++));
				cleanroombatchcountcontent.getFinishingMethod().setDescription(rs.getString(index++));


				// The department and customer hang below the distribution point. The Customer
				// built from columns 1 to 3 is attached only at this point, after the department
				// is created.
				cbc.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				cbc.getDistributionPoint().getDepartment().setNumber(rs.getInt(index++));
				cbc.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
				cbc.getDistributionPoint().getDepartment().setCustomer(cust);
			
				cleanroombatchcountcontent.setCustomerContainer(rs.getString(index++));
				cleanroombatchcountcontent.setQuantity(rs.getInt(index++));
			}
		} catch (Exception e) { ExceptionHandlerServer.handle(e);
		} finally { DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Shared body of create and store, which bind the same 14 data columns in the same order. For
	 * create, a new ID from getTableNextID is set on the object and bound first, so data starts at
	 * position 2 and the ID is returned. For store, data starts at position 1, the ID is bound
	 * last for the WHERE clause, and 0 is returned.
	 */
	public long createOrStore(PreparedStatement stmt, CleanroomBatchCountContent cleanroombatchcountcontent, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCOUNTCONTENT");
			} catch (Exception ex) {  //resources: msgFail_to_get_nextID
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));  			
			}
			cleanroombatchcountcontent.setID(id);  
			stmt.setLong(1, cleanroombatchcountcontent.getID());
			index++;
		}
		// The required links must be non-null, because their IDs are read without a check. Only
		// container, delivery variations, sterilization run and required date are bound as SQL
		// NULL when absent.
		stmt.setLong(index++, cleanroombatchcountcontent.getCleanroomBatchCustomer().getID());
		stmt.setLong(index++, cleanroombatchcountcontent.getProductLink().getID());
		stmt.setLong(index++, cleanroombatchcountcontent.getFinishingMethod().getID());
		stmt.setLong(index++, cleanroombatchcountcontent.getSizeDefinitionLink().getID());
		stmt.setInt(index++, cleanroombatchcountcontent.getQuantity());
		stmt.setLong(index++, cleanroombatchcountcontent.getEntryWorkstation().getID());
		stmt.setDouble(index++, cleanroombatchcountcontent.getProductWeight());
		if (cleanroombatchcountcontent.getCustomerContainer() == null) {stmt.setNull(index++, Types.VARCHAR);
	    } else { stmt.setString(index++, cleanroombatchcountcontent.getCustomerContainer()); }
		stmt.setLong(index++, cleanroombatchcountcontent.getSoilCount().getID());
		if (cleanroombatchcountcontent.getDeliveryVariations() == null) {stmt.setNull(index++, Types.NUMERIC); 
	    } else { stmt.setLong(index++, cleanroombatchcountcontent.getDeliveryVariations().getID()); }
		if (cleanroombatchcountcontent.getSterilizationRun() == null) {stmt.setNull(index++, Types.NUMERIC); 
	    } else { stmt.setLong(index++, cleanroombatchcountcontent.getSterilizationRun().getID()); }
		if (cleanroombatchcountcontent.getRequiredSterilizationDate() == null) {stmt.setNull(index++, Types.DATE);
	    } else { stmt.setDate(index++, cleanroombatchcountcontent.getRequiredSterilizationDate());}  
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current server time, not the value held on the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Example for store: the 14 data columns take positions 1 to 14, and the ID takes position
		// 15, which is the WHERE parameter of getSQLUpdate.
		if (!createOperation){stmt.setLong(index++, cleanroombatchcountcontent.getID());}
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND. An insert is not checked for
		// its row count.
		if(!createOperation && rows == 0) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCountContent cleanroombatchcountcontent, long sysUserID) throws Exception {
		return createOrStore(stmt, cleanroombatchcountcontent, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCountContent cleanroombatchcountcontent, long sysUserID) throws Exception {
		createOrStore(stmt, cleanroombatchcountcontent, sysUserID, false);
	}

	/**
	 * The trailing "where 0=0" lets getCollection append extra conditions with AND. The column
	 * order here is the order getCollection reads.
	 */
	private static String getSQLSelectAll() {
		return " select CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_LINK_ID, QUANTITY, ENTRYWORKSTATION_ID,   PRODUCTWEIGHT, CUSTOMERCONTAINER, SOILCOUNT_ID, DELIVERYVARIATION_ID, STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP "+
			" from CLEANROOMBATCHCOUNTCONTENT "+
			" where 0=0";
	}

	private static String getSQLSelectOneRecord()  {
		// This is the same column list as getSQLSelectAll, restricted to one ID. loadInfo depends
		// on this column order.
		return " select CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_LINK_ID, QUANTITY, ENTRYWORKSTATION_ID,   PRODUCTWEIGHT, CUSTOMERCONTAINER, SOILCOUNT_ID, DELIVERYVARIATION_ID, STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP "+
			" from CLEANROOMBATCHCOUNTCONTENT "+
			" where CLEANROOMBATCHCOUNTCONTENT_ID = ? ";

	}

	private static String getSQLInsert() {
		// There are 15 columns: the ID followed by the 14 data columns bound by createOrStore in
		// the same order. getParams is asked for the same count.
		return new StringBuilder(
			" insert into CLEANROOMBATCHCOUNTCONTENT "+
			" (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_LINK_ID, QUANTITY, ENTRYWORKSTATION_ID, " + " PRODUCTWEIGHT, CUSTOMERCONTAINER, SOILCOUNT_ID, DELIVERYVARIATION_ID, STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP ) "+
			" values ( ").append(getParams(15)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		// The 14 SET columns follow the createOrStore binding order, and the ID is the 15th and
		// last parameter.
		return " update CLEANROOMBATCHCOUNTCONTENT "+
			" set " +
			" CLEANROOMBATCHCUSTOMER_ID = ?, PRODUCT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, SIZEDEFINITION_LINK_ID = ?, QUANTITY = ?, ENTRYWORKSTATION_ID = ?, " +
			" PRODUCTWEIGHT = ?, CUSTOMERCONTAINER = ?, SOILCOUNT_ID = ?, DELIVERYVARIATION_ID = ?, STERILIZATIONRUN_ID = ?, REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
			" where CLEANROOMBATCHCOUNTCONTENT_ID = ? ";
	}


	private static String getSQLDelete() {
		return " delete from CLEANROOMBATCHCOUNTCONTENT"+
			" where CLEANROOMBATCHCOUNTCONTENT_ID = ? ";


	}

	private static String getLockAndGetUpdateInfo()  {
		// Locks the row until the transaction ends, and returns the last user and timestamp for
		// the base class's update check.
		return " select SYSTEMUSER_ID, TIMESTAMP"+
			" from CLEANROOMBATCHCOUNTCONTENT"+
			" where CLEANROOMBATCHCOUNTCONTENT_ID = ?"+
			" for update ";
	}

	@Override
	public long getUnique(CleanroomBatchCountContent cleanroomBatchCountContent) throws ServerArchipelException {
		if (cleanroomBatchCountContent == null) return -1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try{
			String sqlStatement = new StringBuilder(
					"select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID  " ).append(
					" from CLEANROOMBATCHCOUNTCONTENT CBCC ").append(
					" where CBCC.PRODUCT_LINK_ID = ?   " ).append(
					" and CBCC.SIZEDEFINITION_LINK_ID = ?   " ).append(
					" and CBCC.FINISHINGMETHOD_ID = ?   " ).append(
					" and CBCC.CLEANROOMBATCHCUSTOMER_ID = ?   " ).append(
					" and CBCC.CUSTOMERCONTAINER ").append(!ABSUtil.isEmpty(cleanroomBatchCountContent.getCustomerContainer()) ? " = ? " : " is null ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchCountContent.getProductLink().getID());
			stmt.setLong(2, cleanroomBatchCountContent.getSizeDefinitionLink().getID());
			stmt.setLong(3, cleanroomBatchCountContent.getFinishingMethod().getID());
			stmt.setLong(4, cleanroomBatchCountContent.getCleanroomBatchCustomer().getID());
			if(!ABSUtil.isEmpty(cleanroomBatchCountContent.getCustomerContainer())) {
				stmt.setString(5, cleanroomBatchCountContent.getCustomerContainer()); 
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) { ExceptionHandlerServer.handle(e);
		} finally { DbUtils.close(rs, stmt);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("CLEANROOMBATCHCUSTOMER_ID".equals(property)) 
			return "CLEANROOMBATCHCUSTOMER_ID";
		if ("STERILIZATIONRUN_ID".equals(property)) 
			return "STERILIZATIONRUN_ID";

		throw new IllegalArgumentException("Wrong property : " + property);
	}


	@Override
	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long cleanroomBatchCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List <CleanroomBatchCountContent> al = null;

		try{
			String sqlStatement = new StringBuilder(
					" select CRBCONT.CLEANROOMBATCHCOUNTCONTENT_ID, CUSTL.CUSTOMERNUMBER, CUSTL.NAME, CUSTL.SEARCHNAME,")
						.append("\t\t\t\tDPL.DISTRIBUTIONPOINTNUMBER,  DPL.DESCRIPTION,")
						.append("     \t\tP.PRODUCT_ID, P.CODE, ")
						.append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?"))).append(", ")
						.append(getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?"))).append(", ")
						.append("\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, ")
						.append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?"))).append(", ")
						.append("\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, ")
						.append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?"))).append(", ")
						.append("       DEPL.DEPARTMENT_ID, DEPL.DEPARTMENTNUMBER, DEPL.DESCRIPTION, ")
						.append("       CRBCONT.CUSTOMERCONTAINER, CRBCONT.QUANTITY, CRBCONT.REQUIREDSTERILIZATIONDATE ")
						.append("  \tfrom CLEANROOMBATCHCOUNTCONTENT CRBCONT ")
						.append("  \t\t\tjoin CLEANROOMBATCHCUSTOMER CRBCUST on CRBCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID")
						.append("  \t\t\tjoin DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID ")
						.append("  \t\t\tjoin DEPARTMENT_LINK DEPL on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID ")
						.append("  \t\t\tjoin CUSTOMER CUSTL on CUSTL.CUSTOMER_ID = DEPL.CUSTOMER_LINK_ID ")
						.append("  \t\t\tjoin PRODUCT P on P.PRODUCT_ID = CRBCONT.PRODUCT_LINK_ID ")
						.append("\t\t\t\tjoin PRODUCT PP on PP.PRODUCT_ID = P.PARENTPRODUCT_ID ")
						.append("\t\t\t\tjoin SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CRBCONT.SIZEDEFINITION_LINK_ID ")
						.append("\t\t\t\tjoin FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CRBCONT.FINISHINGMETHOD_ID ")
						.append(" where CRBCUST.CLEANROOMBATCHCUSTOMER_ID = ? ").toString();

			al = new ArrayList<CleanroomBatchCountContent>();

			stmt = con.prepareStatement(sqlStatement);
          int index = 1;
          // Four language placeholders are bound here, for product, parent product, size
          // definition and finishing method, followed by the batch customer ID as the fifth
          // parameter.
          long languageID = getSession().getCurrentLanguage().getID();
  		stmt.setLong(index++, languageID);
  		stmt.setLong(index++, languageID);
  		stmt.setLong(index++, languageID);
  		stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchCustomerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Column 1 is the content ID, which is why this query reads one column more than
				// loadDetails before the customer fields.
				CleanroomBatchCountContent cbcc = new CleanroomBatchCountContent(rs.getLong(index++));
				
				CleanroomBatchCustomer cbc = new CleanroomBatchCustomer();
				Customer cust = new Customer();
				
				cust.setNumber(rs.getLong(index++));
				cust.setName(rs.getString(index++));
				cust.setSearchName(rs.getString(index++));
				
				DistributionPoint dp = new DistributionPoint();
				dp.setDistributionPointNumber(rs.getInt(index++));
				dp.setDescription(rs.getString(index++));
				cbc.setDistributionPoint(dp);
				cbcc.setCleanroomBatchCustomer(cbc);
				
				cbcc.setProductLink(new ProductLink(rs.getLong(index++)));
				cbcc.getProductLink().setCode(rs.getString(index++));
				cbcc.getProductLink().setDescription(rs.getString(index++));
				cbcc.getProductLink().setLegacyProductCode(rs.getString(index++));
				cbcc.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				cbcc.getSizeDefinitionLink().setCode(rs.getString(index++));
				cbcc.getSizeDefinitionLink().setDescription(rs.getString(index++));
				cbcc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cbcc.getFinishingMethod().setCode(rs.getString(index++));
				cbcc.getFinishingMethod().setDescription(rs.getString(index++));


				cbc.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				cbc.getDistributionPoint().getDepartment().setNumber(rs.getInt(index++));
				cbc.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
				cbc.getDistributionPoint().getDepartment().setCustomer(cust);
			
				cbcc.setCustomerContainer(rs.getString(index++));
				cbcc.setQuantity(rs.getInt(index++));
				cbcc.setRequiredSterilizationDate(rs.getDate(index++));
				al.add(cbcc);
			}
		} catch (Exception e) { ExceptionHandlerServer.handle(e);
		} finally { DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int getQuantityForSoilCountLine(long cleanroomBatchID, SoilCountLine scl, String customerContainer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int quantity = 0;

		try{
			String sqlStatement = new StringBuilder("select CBCC.QUANTITY" )
						.append("\n  from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBC")
						.append("\n where CBCC.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID")
						.append("\n   and CBC.CLEANROOMBATCH_ID = ?")
						.append("\n   and CBCC.SOILCOUNT_ID = ?")
						.append("\n   and CBCC.PRODUCT_LINK_ID = ?")
						.append("\n   and CBCC.SIZEDEFINITION_LINK_ID = ?")
						.append("\n   and CBCC.FINISHINGMETHOD_ID = ?")
						.append("\n   and CBCC.CUSTOMERCONTAINER ").append(!ABSUtil.isEmpty(customerContainer) ? " = ? " : " is null ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.setLong(2, scl.getSoilCount().getID());
			stmt.setLong(3, scl.getProduct().getID());
			stmt.setLong(4, scl.getSizeDefinition().getID());
			stmt.setLong(5, scl.getFinishingMethod().getID());
			if(!ABSUtil.isEmpty(customerContainer)) {
				stmt.setString(6, customerContainer); 
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				quantity = rs.getInt(1);
			}
		} catch (Exception e) { ExceptionHandlerServer.handle(e);
		} finally { DbUtils.close(rs, stmt);
		}
		return quantity;
	}

	@Override
	public void deleteCleanroomBatchCountContentUpdateSoilCountLine(
			CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		  Connection con = Transaction.getConnection();
		  PreparedStatement stmtUpdateSoilCountLine = null;
		  String sqlStmtUpdateSoilCountLine = "update SOILCOUNTLINE SC set SC.COUNTKEYPAD = SC.COUNTKEYPAD - ?"
		          + " where SC.PRODUCT_LINK_ID=?"
		          + " and SC.SIZEDEFINITION_LINK_ID=?"
		          + " and SC.FINISHINGMETHOD_ID=?"
		          + " and SC.SOILCOUNT_ID=(select CBCC.SOILCOUNT_ID from CLEANROOMBATCHCOUNTCONTENT CBCC where CBCC.CLEANROOMBATCHCOUNTCONTENT_ID =?)" ;
		  try {
			  stmtUpdateSoilCountLine = con.prepareStatement(sqlStmtUpdateSoilCountLine);
			  int index = 1;
			  stmtUpdateSoilCountLine.setInt(index++, cbcc.getQuantity());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getProductLink().getID());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getSizeDefinitionLink().getID());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getFinishingMethod().getID());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getID());
			  stmtUpdateSoilCountLine.executeUpdate();
		  } catch(SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
		  }finally {
			  DbUtils.close(stmtUpdateSoilCountLine);
		  }	
	}

	@Override
	public void deleteCleanroomBatchCountContentUpdateDV(
			CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		  Connection con = Transaction.getConnection();
		  PreparedStatement stmtUpdateDV = null;
		  String sqlStmtUpdateDV = " delete from DELIVERYVARIATIONS DV " +
		  		" where DV.CLEANROOMBATCH_ID = (select CBC.CLEANROOMBATCH_ID" +
		  				" from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER" +
		  		"     CBC" +
		  				" where CBCC.CLEANROOMBATCHCOUNTCONTENT_ID =?" +
		  		" and CBC.CLEANROOMBATCHCUSTOMER_ID = CBCC.CLEANROOMBATCHCUSTOMER_ID)" +
		  		" and DV.PRODUCT_ID =?" +
		  		" and DV.SIZEDEFINITION_ID=?" +
		  		" and DV.FINISHINGMETHOD_ID=? "  ;
		  
		  try {
			  stmtUpdateDV = con.prepareStatement(sqlStmtUpdateDV);
			  int index = 1;
			  stmtUpdateDV.setLong(index++, cbcc.getID());
			  stmtUpdateDV.setLong(index++, cbcc.getProductLink().getID());
			  stmtUpdateDV.setLong(index++, cbcc.getSizeDefinitionLink().getID());
			  stmtUpdateDV.setLong(index++, cbcc.getFinishingMethod().getID());
			  stmtUpdateDV.executeUpdate();
		  } catch(SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
		  }finally {
			  DbUtils.close(stmtUpdateDV);
		  }			
	}

	@Override
	public void updateDeliveryVariations(
			CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		  Connection con = Transaction.getConnection();
		  PreparedStatement stmtUpdateDV = null;
		  String sqlStmtUpdateDV = "update DELIVERYVARIATIONS DV" +
		  		" set DV.AMOUNT = DV.AMOUNT - ?" +
		  		" where DV.CLEANROOMBATCH_ID = (select CBCC.SOILCOUNT_ID" +
		  		" from CLEANROOMBATCHCOUNTCONTENT CBCC" +
		  		" where CBCC.CLEANROOMBATCHCOUNTCONTENT_ID =?)" +
		  		" and DV.PRODUCT_ID =?" +
		  		" and DV.SIZEDEFINITION_ID=?" +
		  		" and DV.FINISHINGMETHOD_ID=? ";
		  try {
			  int index = 1;			  
			  stmtUpdateDV = con.prepareStatement(sqlStmtUpdateDV);
			  // The amount is reduced by old minus new quantity. Example: old 10 and new 7
			  // subtract 3, while old 7 and new 10 subtract -3, which adds 3. QuantityOld must
			  // hold the value from before the edit.
			  stmtUpdateDV.setInt(index++, ( cbcc.getQuantityOld() -  cbcc.getQuantity()));
			  stmtUpdateDV.setLong(index++,  cbcc.getID());
			  stmtUpdateDV.setLong(index++,  cbcc.getProductLink().getID());
			  stmtUpdateDV.setLong(index++,  cbcc.getSizeDefinitionLink().getID());
			  stmtUpdateDV.setLong(index++,  cbcc.getFinishingMethod().getID());
			  stmtUpdateDV.executeUpdate();
		  } catch(SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
		  }finally {
			  DbUtils.close(stmtUpdateDV);
		  }			
	}

	@Override
	public void updateSoilCountLine(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		  Connection con = Transaction.getConnection();
		  PreparedStatement stmtUpdateSoilCountLine = null;
		  String sqlStmtUpdateSoilCountLine = "update SOILCOUNTLINE SC set SC.COUNTKEYPAD = SC.COUNTKEYPAD - ?"
		          + " where" +
		          " SC.PRODUCT_LINK_ID=?" +
		          " and SC.SIZEDEFINITION_LINK_ID=?" +
		          " and SC.FINISHINGMETHOD_ID=?" +
		          " and SC.SOILCOUNT_ID=(select CBCC.SOILCOUNT_ID from CLEANROOMBATCHCOUNTCONTENT CBCC where CBCC.CLEANROOMBATCHCOUNTCONTENT_ID =?)" ;
		  try {
			  stmtUpdateSoilCountLine = con.prepareStatement(sqlStmtUpdateSoilCountLine);
			  int index = 1;
			  // The delta is old minus new. Example: COUNTKEYPAD 20 with old 10 and new 12
			  // subtracts -2 and leaves 22.
			  stmtUpdateSoilCountLine.setInt(index++, (cbcc.getQuantityOld() -  cbcc.getQuantity()));
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getProductLink().getID());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getSizeDefinitionLink().getID());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getFinishingMethod().getID());
			  stmtUpdateSoilCountLine.setLong(index++, cbcc.getID());
			  stmtUpdateSoilCountLine.executeUpdate();
		  } catch(SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
		  }finally {
			  DbUtils.close(stmtUpdateSoilCountLine);
		  }		
	}

	@Override
	public List<CleanroomBatchCountContent> getCleanroomBatchCountsForSoilCount(long cleanroomBatchID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CleanroomBatchCountContent> cleanroomBatchCounts = new ArrayList<CleanroomBatchCountContent>();

		try {
			String sqlStatement = "select CBCOUNT.CLEANROOMBATCHCOUNTCONTENT_ID, " + "\t\t  CBCOUNT.QUANTITY, "
					+ " \t\tCBCOUNT.PRODUCT_LINK_ID, " + " \t\tCBCOUNT.SIZEDEFINITION_LINK_ID, "
					+ "\t\t  CBCOUNT.FINISHINGMETHOD_ID " + "  from CLEANROOMBATCHCUSTOMER     CBCUST, "
					+ " \t\t\tCLEANROOMBATCHCOUNTCONTENT CBCOUNT " + " where CBCUST.CLEANROOMBATCH_ID = ? "
					+ " and CBCOUNT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				CleanroomBatchCountContent cbcc = new CleanroomBatchCountContent(rs.getLong(index++));
				cbcc.setQuantity(rs.getInt(index++));
				cbcc.setProductLink(new ProductLink(rs.getLong(index++)));
				cbcc.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				cbcc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));

				cleanroomBatchCounts.add(cbcc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchCounts;
	}
	
	@Override
	public List<Long> getCleanroomBatchCountContentWithoutSterilizationRun(
			long cleanroomBatchID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> cleanroomBatchCountContents = new ArrayList<Long>();
		
		String sqlStatement = "   select CBCOUNT.CLEANROOMBATCHCUSTOMER_ID " +
				" from CLEANROOMBATCHCOUNTCONTENT CBCOUNT, CLEANROOMBATCHCUSTOMER CBCUST " +
		" where CBCOUNT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID " + 
          " and CBCUST.CLEANROOMBATCH_ID = ? " +
          " and CBCOUNT.STERILIZATIONRUN_ID is null ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				cleanroomBatchCountContents.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchCountContents;  	  }

	@Override
	public void updateSterilizationRunForCleanroomBatchCountContentList(long sterilizationRunId,
			List<Long> cleanroomBatchCountContentList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;
		
		if (cleanroomBatchCountContentList == null || cleanroomBatchCountContentList.size() == 0) {
			return;
		}	
		// The IN list needs one placeholder per ID. The empty check above matters, because
		// argumentsListForSterilizationRunUpdate cannot trim an empty builder.
		String list = argumentsListForSterilizationRunUpdate(cleanroomBatchCountContentList);
		String sqlStmtUpdate = new StringBuilder(
				" update CLEANROOMBATCHCOUNTCONTENT CBCOUNT ")
		   .append("   set CBCOUNT.STERILIZATIONRUN_ID = ?, ")
		   .append("   CBCOUNT.SYSTEMUSER_ID = ?, ")
		   .append("   CBCOUNT.TIMESTAMP = ? ")
		   .append(" where CBCOUNT.CLEANROOMBATCHCOUNTCONTENT_ID in ( ").append(list).append(" ) ").toString();
		try {
			stmtUpdate = con.prepareStatement(sqlStmtUpdate);
			int index = 1;
			stmtUpdate.setLong(index++, sterilizationRunId);
			// The user ID comes from the session's system user profile, not from a parameter.
			stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
			stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			
			// The IDs follow the three fixed values, so for two IDs they take positions 4 and 5.
			for (Long cleanroomBatchCountContent : cleanroomBatchCountContentList) {
				stmtUpdate.setLong(index++, cleanroomBatchCountContent);
			}			
			stmtUpdate.executeUpdate();			
		} catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmtUpdate);
		}
   }  
	
	
	/**
	 * Builds the IN-list placeholders by appending " ?, " once per element and cutting off the
	 * final two characters. Example with three IDs: " ?,  ?,  ?, " becomes " ?,  ?,  ?". An empty
	 * list makes substring throw StringIndexOutOfBoundsException.
	 */
	private String argumentsListForSterilizationRunUpdate(List<Long> cleanroomBatchCountContentList) {	
		StringBuilder batchCountContentID = new StringBuilder();
    	for (Long cleanroomBatchCountContent : cleanroomBatchCountContentList) {         			
    		batchCountContentID.append(" ?, ");

        }
        String list = batchCountContentID.substring(0, batchCountContentID.length() - 2);
        return list;	
	}

	
	
	@Override
	public void updateSterilizationRunForCleanroomBatchCountContent(long sterilizationRunId, long cleanroomBatchId,
			DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;

		String sqlStmtUpdate = 
				  new StringBuilder(
				" update CLEANROOMBATCHCOUNTCONTENT CBCOUNT ")
				.append(" set CBCOUNT.STERILIZATIONRUN_ID = ?, ")
				.append("    CBCOUNT.SYSTEMUSER_ID = ?, ")
				.append("    CBCOUNT.TIMESTAMP = ? ")
				.append(" where CBCOUNT.CLEANROOMBATCHCOUNTCONTENT_ID in "
						+ " (select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID ")
							 .append(" \tfrom CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBC ")
			                 .append(" \twhere CBCC.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
			                 .append(" \tand CBC.CLEANROOMBATCH_ID = ? ")
			                 .append(" \tand CBCC.PRODUCT_LINK_ID = ? ")
			                 .append(" \tand CBCC.SIZEDEFINITION_LINK_ID = ? ")
			                 .append(" \tand CBCC.FINISHINGMETHOD_ID = ? ")
			                 .append((cleanroomBatchDetailsDto.getCustomerContainer() != null
			                 && !cleanroomBatchDetailsDto.getCustomerContainer().isEmpty()) ?
			                		 " \tand CBCC.CUSTOMERCONTAINER = ?)" :
			                		 " and CBCC.CUSTOMERCONTAINER is NULL)").toString();
        try {
        	stmtUpdate = con.prepareStatement(sqlStmtUpdate);
            int index = 1;
            stmtUpdate.setLong(index++, sterilizationRunId);
            stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
            stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(index++, cleanroomBatchId);
            stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getProductID());
            stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getSizeID());
            stmtUpdate.setLong(index++, cleanroomBatchDetailsDto.getFinishingMethodID());            
            if (cleanroomBatchDetailsDto.getCustomerContainer() != null 
            && !cleanroomBatchDetailsDto.getCustomerContainer().isEmpty()){
            	stmtUpdate.setString(index++, cleanroomBatchDetailsDto.getCustomerContainer());
            }
            int rows = stmtUpdate.executeUpdate();
            logger.debug(new StringBuilder("updateSterilizationRunForCleanroomBatchCountContent, updated ").append(rows).append(" rows. sterilizationRunId / cleanroomBatchId = ")
            		.append(sterilizationRunId).append(" / ").append(cleanroomBatchId).toString());
        } catch(SQLException sqle) {
              ExceptionHandlerServer.handle(sqle);
        } finally {
              DbUtils.close(stmtUpdate);
        }		
	}
	
	
	
	@Override
	public SterilizationRun getSterilizationRunForCleanroomBatchCountContent(long cleanroomBatchId,
			DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SterilizationRun sterilizationRun = null;
		
        String sqlStatement = 
        		new StringBuilder(
        		" select CBCC.STERILIZATIONRUN_ID ")
        		.append(" \tfrom CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBC ")
                .append(" \twhere CBCC.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
                .append(" \tand CBC.CLEANROOMBATCH_ID = ? ")
                .append(" \tand CBCC.PRODUCT_LINK_ID = ? ")
                .append(" \tand CBCC.SIZEDEFINITION_LINK_ID = ? ")
                .append(" \tand CBCC.FINISHINGMETHOD_ID = ? ")
                .append((cleanroomBatchDetailsDto.getCustomerContainer() != null) ? 
                		          " \tand CBCC.CUSTOMERCONTAINER = ?" :
		                          " and CBCC.CUSTOMERCONTAINER is NULL").toString();

        try {
        	stmt = con.prepareStatement(sqlStatement);
            int index = 1;           
			stmt.setLong(index++, cleanroomBatchId);
            stmt.setLong(index++, cleanroomBatchDetailsDto.getProductID());
            stmt.setLong(index++, cleanroomBatchDetailsDto.getSizeID());
            stmt.setLong(index++, cleanroomBatchDetailsDto.getFinishingMethodID());
            if (cleanroomBatchDetailsDto.getCustomerContainer() != null) {
            	stmt.setString(index++, cleanroomBatchDetailsDto.getCustomerContainer());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
            	sterilizationRun = new SterilizationRun(rs.getLong(1));            	
               	genericLoadInfo(sterilizationRun);
               	// The employee is loaded only when the run refers to one, which keeps
               	// genericLoadInfo from receiving null.
               	if (sterilizationRun.getEmployee() != null) {
               		genericLoadInfo(sterilizationRun.getEmployee());
               	}
            }
        } catch(SQLException sqle) {
              ExceptionHandlerServer.handle(sqle);
        } finally {
              DbUtils.close(rs, stmt);
        }
		
		return sterilizationRun;
	}
	
	@Override
	public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Date, Long> routeAndDateForUniqueItem = null;
		
		String sqlStmt = " select CBC.DELIVERYDATE, CBC.DELIVERYROUTE_ID "
			  		+ " \t\tfrom CLEANROOMBATCHCOUNTCONTENT CBCC, "
					+ "    CLEANROOMBATCHCUSTOMER     CBC"
					+ " \t\twhere CBCC.PRODUCT_LINK_ID = ? "
					+ "  \t\tand CBCC.CLEANROOMBATCHCUSTOMER_ID = "
					+ "    CBC.CLEANROOMBATCHCUSTOMER_ID"
					+ "\t\t\tand CBCC.SIZEDEFINITION_LINK_ID = ?"
					+ "  \t\tand CBCC.FINISHINGMETHOD_ID = ?"
					+ " \t\tand CBC.CLEANROOMBATCH_ID = ?"
					+ "  \t\tand CBC.DISTRIBUTIONPOINT_LINK_ID = "
					+ " (select WE.DISTRIBUTIONPOINT_ID "
					+ "     from UNIQUEITEMNONPOOL UINP, "
					+ "      WEAREREMPLOYMENT  WE"
					+ "  where UINP.UNIQUEITEM_ID = ? "
					+ " and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID)"
					+ " order by CBC.DELIVERYDATE asc";
		
		try {
			stmt = con.prepareStatement(sqlStmt);
			
			int index = 1;
			stmt.setLong(index++, uniqueItem.getProduct().getID());
			stmt.setLong(index++, uniqueItem.getSizeDefinition().getID());
			stmt.setLong(index++, uniqueItem.getFinishingMethod().getID());
			stmt.setLong(index++, cleanroomBatchId);
			stmt.setLong(index++, uniqueItem.getID());
			
			rs = stmt.executeQuery();			
			if (rs.next()) {
				routeAndDateForUniqueItem = new HashMap<Date, Long>();
				routeAndDateForUniqueItem.put(rs.getDate(1), rs.getLong(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return routeAndDateForUniqueItem;
	}

	@Override
	public void updateCleanroomBatchCustomer(long oldCleanroomBatchCustomerID , long newCleanroomBatchCustomerID, long cleanroomBatchCountContentID) 
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
        String sqlStatement = 
        		new StringBuilder(" UPDATE CLEANROOMBATCHCOUNTCONTENT CBCC"
        		+ " SET CBCC.CLEANROOMBATCHCUSTOMER_ID = ? , CBCC.TIMESTAMP = ?, CBCC.SYSTEMUSER_ID = ? "
        		+ " WHERE  CBCC.CLEANROOMBATCHCUSTOMER_ID = ? ")
        		.append((cleanroomBatchCountContentID > 0) ? " AND CBCC.CLEANROOMBATCHCOUNTCONTENT_ID = ?" : "").toString();

        try {
        	stmt = con.prepareStatement(sqlStatement);
            int index = 1;           
            
            stmt.setLong(index++, newCleanroomBatchCustomerID);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, oldCleanroomBatchCustomerID);
            if (cleanroomBatchCountContentID > 0) {
            	stmt.setLong(index++, cleanroomBatchCountContentID);
            }
            stmt.executeUpdate();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
              DbUtils.close(stmt);
        }	
		
	}
	
	@Override
	public List<CleanroomBatchCountContent> getOldCleanroomBatchCounts(long oldCleanroomBatchCustomerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchCountContent> cleanroomBatchCountsList = new ArrayList<CleanroomBatchCountContent>();
		
		try
		{
			String sqlStatement = 
					" select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID, CBCC.PRODUCT_LINK_ID, "
				  + " CBCC.FINISHINGMETHOD_ID, " 
				  + " CBCC.SIZEDEFINITION_LINK_ID, " 
				  + " CBCC.QUANTITY, " 
				  + " CBCC.CUSTOMERCONTAINER "
				  + "from CLEANROOMBATCHCOUNTCONTENT CBCC "
				  + " WHERE  CBCC.CLEANROOMBATCHCUSTOMER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);  
			stmt.setLong(1, oldCleanroomBatchCustomerID);
			
			rs = stmt.executeQuery();
			CleanroomBatchCountContent cbcc;
			int index = 1;
			while (rs.next()) {
				index = 1;
				cbcc = new CleanroomBatchCountContent(rs.getLong(index++));
				cbcc.setProductLink(new ProductLink(rs.getLong(index++)));
				cbcc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cbcc.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				cbcc.setQuantity(rs.getInt(index++));
				cbcc.setCustomerContainer(rs.getString(index++));
				cleanroomBatchCountsList.add(cbcc);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return cleanroomBatchCountsList;
	}

	@Override
	public long getExistingCleanroomBatchCountContent(long newCleanroomBatchCustomerID, CleanroomBatchCountContent cleanroomBatchCountContent)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{			
		String sqlStatement = 
				" select CBCC.CLEANROOMBATCHCOUNTCONTENT_ID " 
			  + " from CLEANROOMBATCHCOUNTCONTENT CBCC "
			  + " WHERE  CBCC.CLEANROOMBATCHCUSTOMER_ID = ? "
			  + " AND CBCC.PRODUCT_LINK_ID = ? AND CBCC.SIZEDEFINITION_LINK_ID = ? AND CBCC.FINISHINGMETHOD_ID = ?"			  
			  + ((cleanroomBatchCountContent.getCustomerContainer() != null) ? " AND CBCC.CUSTOMERCONTAINER = ?" : "");
			  
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, newCleanroomBatchCustomerID);
		stmt.setLong(2, cleanroomBatchCountContent.getProductLink().getID());
		stmt.setLong(3, cleanroomBatchCountContent.getSizeDefinitionLink().getID());
		stmt.setLong(4, cleanroomBatchCountContent.getFinishingMethod().getID());
		if(cleanroomBatchCountContent.getCustomerContainer() != null) {
			stmt.setString(5, cleanroomBatchCountContent.getCustomerContainer());
		}

		rs = stmt.executeQuery();

		if(!rs.next()) {
			return -1L;
		}
		return rs.getLong(1);
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}

	@Override
	public void updateQuantityForCleanroomBatchCountContent(long cleanroomBatchCountContentID, long oldQuantity)
			throws ServerArchipelException {
		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
		String sqlStatement = 
				" UPDATE CLEANROOMBATCHCOUNTCONTENT CBCC"
				+ " SET CBCC.QUANTITY = CBCC.QUANTITY + ? , CBCC.TIMESTAMP = ?, CBCC.SYSTEMUSER_ID = ? " 
				+ " WHERE  CBCC.CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, oldQuantity);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, getSession().getSysUserProfile().getID());
		stmt.setLong(index++, cleanroomBatchCountContentID);
		
		stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	@Override
	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement =
					"  select (1) FROM CLEANROOMBATCHCOUNTCONTENT CBCC "
				  + "\twhere CBCC.CLEANROOMBATCHCUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchCustomerID);
			
			rs = stmt.executeQuery();
			if(!rs.next())
			{
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	@Override
	public void updateCountContentSterilizationDateForBatch(Date newSterilizationDate, long cleanroomBatchID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;
		String sqlStmtUpdate = "update CLEANROOMBATCHCOUNTCONTENT " +
				"   set REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where CLEANROOMBATCHCOUNTCONTENT_ID in "
				+ "       (select CRBCCONT.CLEANROOMBATCHCOUNTCONTENT_ID " + "          from CLEANROOMBATCHCOUNTCONTENT CRBCCONT "
				+ "          join CLEANROOMBATCHCUSTOMER CRBCUST on CRBCCONT.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID "
				+ "          join PRODUCT P on CRBCCONT.PRODUCT_LINK_ID = P.PRODUCT_ID " 
				+ "         where CRBCUST.CLEANROOMBATCH_ID = ? "
				+ "           and CRBCCONT.REQUIREDSTERILIZATIONDATE is not null)";
		try {
			stmtUpdate = con.prepareStatement(sqlStmtUpdate);
			
			int index = 1;
			// Parameter order follows the SQL: date, user, timestamp, then the batch ID inside the
			// sub-select.
			stmtUpdate.setDate(index++, newSterilizationDate);
			stmtUpdate.setLong(index++, getSession().getSysUserProfile().getID());
			stmtUpdate.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmtUpdate.setLong(index++, cleanroomBatchID);
			
			stmtUpdate.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmtUpdate);
		}		
	}
}
