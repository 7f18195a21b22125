/*
 * Maps invoice categories between CLIENTINVOICECATEGORY rows and ClientInvoiceCategory objects for
 * the PersistenceDelegate base class, left-joining BUSINESSUNIT so the unit's code and description
 * come back with each category. The constructor hands the base class its insert, update, delete,
 * single-row select and lock statements. readDataIntoObject and createOrStore must keep their
 * column positions in step with those statements. Before a create or store, a category flagged
 * default first clears the default flag on all of its customer's categories. After a create or
 * store, the product and special-charge child lists are saved, and before a remove they are
 * deleted; two extra queries list the clients billed under a category and the active categories
 * for the web.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryProduct;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

@Repository
public final class PDClientInvoiceCategory extends PersistenceDelegate<ClientInvoiceCategory> implements IPDClientInvoiceCategory {

    /**
     * These two delegates are used only in actionsBeforeRemovePO, to delete a category's child
     * products and charges before the category row itself.
     */
    private IPDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    private IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;

    /**
     * Fills the base class statement fields once per instance; the order in which createOrStore
     * binds values depends on the column lists in getSQLInsert and getSQLUpdate.
     */
    public PDClientInvoiceCategory() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public int readDataIntoObject(ResultSet rs, ClientInvoiceCategory clientinvoicecategory, int index) throws SQLException {
        clientinvoicecategory.setID(rs.getLong(index++));
        clientinvoicecategory.setCustomer(new Customer(rs.getLong(index++)));
        clientinvoicecategory.setCode(rs.getString(index++));
        clientinvoicecategory.setDescription(rs.getString(index++));
        // Flags are stored as "Y"/"N"; any other value, including SQL NULL, reads as false.
        clientinvoicecategory.setActive(("Y".equals(rs.getString(index++))));
        clientinvoicecategory.setDefaultCategory(("Y".equals(rs.getString(index++))));
        clientinvoicecategory.setInvoiceTo(rs.getInt(index++));
        clientinvoicecategory.setMinInvoiceAmount(rs.getDouble(index++));
        clientinvoicecategory.setInvoiceWeight(rs.getDouble(index++));
        clientinvoicecategory.setMinimumInvoiceWeight(rs.getDouble(index++));
        clientinvoicecategory.setInvoiceLabels(rs.getInt(index++));
        clientinvoicecategory.setSystemUserID(rs.getLong(index++));
        clientinvoicecategory.setTimestamp(rs.getTimestamp(index++));
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing payment term apart
        // from ID 0; a present term is built from its ID only.
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {clientinvoicecategory.setPaymentTerms(new PaymentTerms(id));}
        else {clientinvoicecategory.setPaymentTerms(null);}
        clientinvoicecategory.setCreditSqueezePerc(rs.getDouble(index++));
        clientinvoicecategory.setClientInvoiceType(rs.getInt(index++));
        id = rs.getLong(index++);
        // The joined BUSINESSUNIT code and description are copied only when the category has a
        // business unit ID.
        if (!rs.wasNull()) {
        	clientinvoicecategory.setBusinessUnit(new BusinessUnit(id)); 
        	String code = rs.getString(index++);
        	if (code != null) clientinvoicecategory.getBusinessUnit().setCode(code);
        	String description = rs.getString(index++);
        	if (description != null) clientinvoicecategory.getBusinessUnit().setDescription(description);
        } else {
        	clientinvoicecategory.setBusinessUnit(null);
        	// Both increments keep the position aligned when there is no unit: BUSINESSUNIT_ID is
        	// column 17, so 18 and 19 are skipped and MARKCLIENTPAIDPRODUCTS is read from 20
        	// rather than from the unit's code column.
        	index++; // skip business unit code/description
        	index++;
        }
        clientinvoicecategory.setMarkClientPaidProducts(("Y".equals(rs.getString(index++)))); 
        return index;
    }

    @Override
    public ArrayList<ClientInvoiceCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ClientInvoiceCategory> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            // The base query ends in "where 0=0", so any extra clause can always be attached with
            // AND.
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                this.doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity; the list still grows with
            // every row.
            al = new ArrayList<ClientInvoiceCategory>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ClientInvoiceCategory clientinvoicecategory = new ClientInvoiceCategory();
                index = readDataIntoObject(rs, clientinvoicecategory, 1);
                // Payment terms are fully loaded for each row; the business unit needs no extra
                // load because the join already supplied its code and description.
                if (clientinvoicecategory.getPaymentTerms() != null) genericLoadInfo(clientinvoicecategory.getPaymentTerms());
                al.add(clientinvoicecategory);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ClientInvoiceCategory po) throws Exception {
        int index = 1;
        ClientInvoiceCategory clientinvoicecategory = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, clientinvoicecategory.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                readDataIntoObject(rs, clientinvoicecategory, 1);
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }
    
    @Override
    public void loadDetails(ClientInvoiceCategory po) throws ServerArchipelException {
		ClientInvoiceCategory clientinvoicecategory = po;
		if(clientinvoicecategory.getPaymentTerms()!=null) genericLoadInfo((PersistentObject)clientinvoicecategory.getPaymentTerms());
		clientinvoicecategory.setAllClientInvoiceCategoryProducts(genericLoadAll(clientinvoicecategory.getID(),ClientInvoiceCategoryProduct.class));
		clientinvoicecategory.setAllClientInvoiceCategorySpecialCharges(genericLoadAll(clientinvoicecategory.getID(),ClientInvoiceCategoryCharge.class));
	}

    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;
        int index = 1;
        ClientInvoiceCategory clientinvoicecategory = (ClientInvoiceCategory) po;
        if (createOperation) {
            try {
                // Any failure while getting the next ID is reported as SQLException with the
                // resource-bundle message msgFail_to_get_nextID.
                id = getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORY");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is set on the object before binding so that actionsAfterCreatePO can store
            // the child lists under it.
            clientinvoicecategory.setID(id);
            stmt.setLong(index++, clientinvoicecategory.getID());
        }
        stmt.setLong(index++, clientinvoicecategory.getCustomer().getID());
        stmt.setString(index++, clientinvoicecategory.getCode());
        stmt.setString(index++, clientinvoicecategory.getDescription());
        stmt.setString(index++, clientinvoicecategory.isActive() ? "Y" : "N");
        stmt.setString(index++, clientinvoicecategory.isDefaultCategory() ? "Y" : "N");
        stmt.setInt(index++, clientinvoicecategory.getInvoiceTo());
        stmt.setDouble(index++, clientinvoicecategory.getMinInvoiceAmount());
        stmt.setDouble(index++, clientinvoicecategory.getInvoiceWeight());
        stmt.setDouble(index++, clientinvoicecategory.getMinimumInvoiceWeight());
        stmt.setInt(index++, clientinvoicecategory.getInvoiceLabels());
        // Every write stamps the current user and time; these are the same two columns the lock
        // statement selects.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // A category without payment terms, or without a business unit below, is written as a
        // NUMERIC NULL.
        if (clientinvoicecategory.getPaymentTerms() != null) stmt.setLong(index++, clientinvoicecategory.getPaymentTerms().getID());
        else stmt.setNull(index++, Types.NUMERIC);
        stmt.setDouble(index++, clientinvoicecategory.getCreditSqueezePerc());
        stmt.setInt(index++, clientinvoicecategory.getClientInvoiceType());
        if(clientinvoicecategory.getBusinessUnit() != null) {
        	// Only the unit's ID is written; its code and description belong to BUSINESSUNIT and
        	// come back only through the join.
        	stmt.setLong(index++, clientinvoicecategory.getBusinessUnit().getID());
        } else {
        	stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, clientinvoicecategory.isMarkClientPaidProducts() ? "Y" : "N");

        if (!createOperation) stmt.setLong(index++, po.getID());

        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND; the row count of an insert
        // is not checked.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, ClientInvoiceCategory po,long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ClientInvoiceCategory po,long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
    private static String getSQLSelectAll() {
    	// Column order must match readDataIntoObject. The left outer join keeps categories with no
    	// business unit, leaving BU.CODE and BU.DESCRIPTION null.
    	return " select cic.CLIENTINVOICECATEGORY_ID, cic.CUSTOMER_ID, cic.CODE, cic.DESCRIPTION, "+
    			"  cic.ACTIVE, cic.DEFAULTCATEGORY, cic.INVOICETO, cic.MINIMUMINVOICEAMOUNT, cic.INVOICEWEIGHT, "+
    			"  cic.MINIMUMINVOICEWEIGHT, cic.INVOICELABELS, cic.SYSTEMUSER_ID, cic.TIMESTAMP, "+
    			"  cic.PAYMENTTERMS_ID, cic.CREDITSQUEEZEPERC, cic.CLIENTINVOICETYPE, cic.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, cic.MARKCLIENTPAIDPRODUCTS "+
    			" from CLIENTINVOICECATEGORY cic "+ 
    			" left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = cic.BUSINESSUNIT_ID " +
    			" where 0=0 ";
    }

    private static String getSQLSelectOneRecord() {
        // Selects the same 20 columns as getSQLSelectAll, restricted to one category ID.
        return "select cic.CLIENTINVOICECATEGORY_ID, cic.CUSTOMER_ID, cic.CODE, cic.DESCRIPTION, cic.ACTIVE, cic.DEFAULTCATEGORY, cic.INVOICETO, cic.MINIMUMINVOICEAMOUNT, cic.INVOICEWEIGHT, cic.MINIMUMINVOICEWEIGHT, cic.INVOICELABELS, cic.SYSTEMUSER_ID, cic.TIMESTAMP, cic.PAYMENTTERMS_ID, cic.CREDITSQUEEZEPERC, cic.CLIENTINVOICETYPE, cic.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, cic.MARKCLIENTPAIDPRODUCTS "+ 
    			" from CLIENTINVOICECATEGORY cic "+
    			" left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = cic.BUSINESSUNIT_ID " +
    			" where CLIENTINVOICECATEGORY_ID = ?";
    }

    private static String getSQLInsert() {
        // Lists the 18 columns whose values createOrStore binds on create, with the ID first.
        return new StringBuilder("insert into CLIENTINVOICECATEGORY (CLIENTINVOICECATEGORY_ID, CUSTOMER_ID, CODE, DESCRIPTION, ACTIVE, DEFAULTCATEGORY, INVOICETO, MINIMUMINVOICEAMOUNT, INVOICEWEIGHT, MINIMUMINVOICEWEIGHT, INVOICELABELS, SYSTEMUSER_ID, TIMESTAMP, PAYMENTTERMS_ID, CREDITSQUEEZEPERC, CLIENTINVOICETYPE, BUSINESSUNIT_ID, MARKCLIENTPAIDPRODUCTS) values ( ").append(getParams(18)).append(" )").toString();
    }

    private static String getSQLUpdate() {
        // Binds 17 values in the SET list plus the ID in the WHERE clause, 18 in all, matching
        // createOrStore's store path.
        return "update CLIENTINVOICECATEGORY set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, ACTIVE = ?, DEFAULTCATEGORY = ?, INVOICETO = ?, MINIMUMINVOICEAMOUNT = ?, INVOICEWEIGHT = ?, MINIMUMINVOICEWEIGHT = ?, INVOICELABELS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, " +
                " PAYMENTTERMS_ID = ?, CREDITSQUEEZEPERC = ?, CLIENTINVOICETYPE = ?, BUSINESSUNIT_ID = ?, MARKCLIENTPAIDPRODUCTS = ? " +
                " where CLIENTINVOICECATEGORY_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row while its last user and timestamp are read.
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ? for update ";
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    	pdClientInvoiceCategoryProduct.removeAll(id, false);
    	pdClientInvoiceCategoryCharge.removeAll(id,false);    	
    }
    
    @Override
    protected void actionsAfterStorePO(ClientInvoiceCategory obj) throws ServerArchipelException {
    	ClientInvoiceCategory cic = obj;
    	genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategoryProducts());
    	genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategorySpecialCharges());
    }
    
    @Override
	protected void actionsAfterCreatePO(ClientInvoiceCategory obj) throws ServerArchipelException {
    	ClientInvoiceCategory cic = obj;
    	genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategoryProducts());
    	genericStoreAll(cic.getID(), cic.getAllClientInvoiceCategorySpecialCharges());    	
	}

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("customer")) return "cic.CUSTOMER_ID";
        else if (property.equals("code")) return "cic.CODE";
        else if (property.equals("description")) return "cic.DESCRIPTION";
        else if (property.equals("defaultCategory")) return "cic.DEFAULTCATEGORY";
        else if (property.equals("active")) return "cic.ACTIVE";
        else if (property.equals("invoiceTo")) return "cic.INVOICETO";
        else if (property.equals("invoiceLabels")) return "cic.INVOICELABELS";
        else throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
    }

	@Override
	protected void actionsBeforeCreatePO(ClientInvoiceCategory obj)
			throws ServerArchipelException {
		ClientInvoiceCategory cic = obj;
		if(cic.isDefaultCategory()){		    
		    updateDefaultAllClientInvocieCategories(cic.getCustomer().getID());// only one category can be default for a customer
		}
	}

	@Override
	protected void actionsBeforeStorePO(ClientInvoiceCategory obj)
			throws ServerArchipelException {
    	ClientInvoiceCategory cic = obj;
		if(cic.isDefaultCategory()){		    
		    updateDefaultAllClientInvocieCategories(cic.getCustomer().getID());// only one category can be default for a customer
		}
	}

	/**
	 * Clears the default flag on all categories of the given customer.
	 * @param customerID
	 * @throws ServerArchipelException
	 */
		protected void  updateDefaultAllClientInvocieCategories(long customerID) throws ServerArchipelException {	
		// Every category of the customer is restamped with the current user and time, including
		// those that were not default. Errors are passed to ExceptionHandlerServer before the
		// method returns.
		PreparedStatement stmt=null;	
		Connection conn=null;	
		long sysUserID=0;
		long id=-1;
		try {	
			sysUserID=getSysUserID();
			conn=Transaction.getConnection();
			String sqlStatement=
		            "update clientinvoicecategory set defaultcategory = 'N', systemuser_id=?, timestamp=? where customer_id = ? ";           
		 
		    stmt=conn.prepareStatement(sqlStatement);		
		    stmt.setObject( 1, getSysUserID());	 
		    stmt.setObject( 2, new Timestamp(System.currentTimeMillis()));	
		    stmt.setObject( 3, customerID);	
		    stmt.executeUpdate();			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);			
		}
	} 
		
	@Override
	public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select c.client_id, c.clientnumber, c.name, " +
                    "        c.searchname, c.firstname, c.gender, c.email, c.phonenumber, " +
                    "       c.mobilephonenumber, c.dateactive, c.dateinactive, " +
                    "       c.remark, " +
                    "       cr.departmentroom_id, dr.roomnumber " +
                    "from client c left outer join (clientresident cr join departmentroom dr on cr.departmentroom_id = dr.departmentroom_id) " +
                    "            on c.client_id = cr.client_id " +
            "     , clientbillinginfo cb where c.customer_id = ? " +
            "      and c.client_id = cb.client_id " +
            "      and cb.clientinvoicecategory_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, customerID );
            stmt.setLong( 2, clientInvoiceCategoryID );
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                ClientResident c = new ClientResident(rs.getLong( 1 ));
                c.setClientNumber( rs.getLong( 2 ) );
                c.setName( rs.getString( 3 ) );
                c.setSearchName( rs.getString( 4 ) );
                c.setFirstName( rs.getString( 5 ) );
                c.setGender( rs.getByte( 6 ) );
                c.setEmail( rs.getString( 7 ) );
                c.setPhoneNumber( rs.getString( 8 ) );
                c.setMobilePhoneNumber( rs.getString( 9 ) );
                c.setDateActive( rs.getDate( 10 ));
                c.setDateInactive( rs.getDate( 11 ));
                c.setRemark( rs.getString( 12 ) );
                // Column 13 is NULL for clients with no resident record, and wasNull detects this.
                long id = rs.getLong( 13 );
                if (!rs.wasNull())
                {
                	c.setDepartmentRoom( new DepartmentRoom(id) );
                	c.getDepartmentRoom().setRoomNumber( rs.getString( 14 ) );
                } else {
                	// Clients without a room still get an empty DepartmentRoom with a null room
                	// number, so getDepartmentRoom() is non-null for every returned client.
                	c.setDepartmentRoom(new DepartmentRoom());
                	c.getDepartmentRoom().setRoomNumber( null );
                }
                al.add(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }
	
	@Override
	public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ClientInvoiceCategory> al = null;
        try {
            String sqlStatement = "select cat.clientinvoicecategory_id,cat.description,cat.invoiceto,cat.defaultcategory " +
            		" from clientinvoicecategory cat "+
            		"\nwhere cat.customer_id=?\n"+
            		"and cat.active='Y'\n"; 
            			
            // The base string ends with a newline, so the appended condition starts on its own
            // line and still forms valid SQL.
            if(onlyDefault)
            	sqlStatement+="and cat.defaultcategory='Y'";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();
            al = new ArrayList<ClientInvoiceCategory>(rs.getFetchSize());
            while (rs.next()) {
            	ClientInvoiceCategory category=new ClientInvoiceCategory(rs.getLong(1));
            	category.setDescription(rs.getString(2));
            	category.setInvoiceTo(rs.getInt(3));     
            	category.setDefaultCategory("Y".equals(rs.getString(4)));
                al.add(category);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return al;
	}
}
