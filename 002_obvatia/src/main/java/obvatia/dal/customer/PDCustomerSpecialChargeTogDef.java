/*
 * Reads and writes CUSTOMERSPECIALCHARGETOGDEF rows, each giving, for one customer and special
 * charge, the percentage of an amount that goes to one turnover group, and splits an amount over
 * those groups. A row has no ID of its own: customer, turnover group and special charge together
 * form its key, and loadAll and load treat the object's ID as the customer ID. The insert, update
 * and delete SQL built by the static helpers is handed to PDPOChild in the constructor. create,
 * store and remove fill the placeholders of those statements by position, in the column order of
 * the SQL. The read methods take their connection from Transaction and pass any exception to
 * ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSpecialChargeTogDef;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerSpecialChargeTogDef extends PDPOChild<CustomerSpecialChargeTogDef> implements IPDCustomerSpecialChargeTogDef
{
    /**
     * Built once per class; its three placeholders are customer, special charge and turnover
     * group, in the order load binds them.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    /** Create new PDCustomerSpecialChargeTogDef : Constructor */
    public PDCustomerSpecialChargeTogDef()
    {
      // createOrStore and remove bind these statements purely by position, so the column order in
      // the helper strings must stay in step with them.
      super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
    }
    
    public ArrayList loadAll(long customerID) throws ServerArchipelException {
    	return null;
    
    }
    
    /**
     * Returns the turnover group splits for one customer and special charge. Each comes with its
     * turnover group code, its description in the session's current language, and its tax group
     * when it has one.
     */
    public ArrayList loadAll(long customerID,long specialChargeID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null; ResultSet rs = null;
        ArrayList al = null;
        try
        {

        	// The description comes from a subselect for the current language. The left outer join
        	// keeps turnover groups without a tax group, and those give NULL in both tax group
        	// columns.
        	stmtLoadAll = con.prepareStatement(
        			"select A.CUSTOMER_ID, A.SPECIALCHARGE_ID, A.TURNOVERGROUP_ID, A.PERCENTAGE, A.SYSTEMUSER_ID, A.TIMESTAMP, B.CODE, "
        			+getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(getSession().getCurrentLanguage().getID()))
        			+",B.TAXGROUP_ID,C.CODE "
        			+" from CUSTOMERSPECIALCHARGETOGDEF A, TURNOVERGROUP B left outer join TAXGROUP C on B.TAXGROUP_ID = C.TAXGROUP_ID "
        			+" where A.CUSTOMER_ID= ? and A.SPECIALCHARGE_ID = ? AND A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ");
            stmtLoadAll.setLong(1,customerID);
            stmtLoadAll.setLong(2,specialChargeID);

            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            long id;
            long taxGroupID;
            int index;
            while (rs.next())
            {
                // Columns are read by a running index in select order: 1 customer, 2 special
                // charge, 3 turnover group, 4 percentage, 5 user, 6 timestamp, 7 code, 8
                // description, 9 and 10 tax group ID and code.
                index = 1;
                id = rs.getLong(index++);
                // Column 1 is the customer ID; it becomes both the object's ID and its customer.
                CustomerSpecialChargeTogDef customerspecialchargetogdef = new CustomerSpecialChargeTogDef(id);

                customerspecialchargetogdef.setCustomer(new Customer(id));
                customerspecialchargetogdef.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
                customerspecialchargetogdef.setTurnoverGroup(new TurnoverGroup(rs.getLong(index++)));
                customerspecialchargetogdef.setPercentage(rs.getDouble(index++));
                customerspecialchargetogdef.setSystemUserID(rs.getLong(index++));
                customerspecialchargetogdef.setTimestamp(rs.getTimestamp(index++));
                customerspecialchargetogdef.getTurnoverGroup().setCode(rs.getString(index++));
                customerspecialchargetogdef.getTurnoverGroup().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(index++)));

                taxGroupID = rs.getLong(index++);
                // getLong gives 0 for NULL, so wasNull is what tells a missing tax group from ID
                // 0. The tax group code is read only when a tax group is present.
                if(rs.wasNull())
                	customerspecialchargetogdef.getTurnoverGroup().setTaxGroup(null);
                else {
                	customerspecialchargetogdef.getTurnoverGroup().setTaxGroup(new TaxGroup(taxGroupID));
                	customerspecialchargetogdef.getTurnoverGroup().getTaxGroup().setCode(rs.getString(index++));
                }               
                al.add(customerspecialchargetogdef);
            }
        }
        catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally
        {
            try
            {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            }
            catch (Exception e) {ExceptionHandlerServer.handle(e);}
        }
        return al;
    }

    /**
     * Reloads percentage, user and timestamp for one row. The row is found by the object's ID
     * taken as the customer, plus its special charge and turnover group, so both of those must be
     * set beforehand. If no row matches, a NO_DATA_FOUND SQLException goes to the handler.
     */
    public void load(CustomerSpecialChargeTogDef po)
        throws ServerArchipelException
    {
        int index = 1;
        
        CustomerSpecialChargeTogDef customerspecialchargetogdef = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null; 
        try
        {
            stmt = con.prepareStatement(LOAD);
            long turnoverGroupID;
            long specialChargeID;
            
            stmt.setLong(1,customerspecialchargetogdef.getID());
            // Moves index past placeholder 1, which was bound just above, so special charge and
            // turnover group land on 2 and 3.
            index++;
            stmt.setLong(index++,customerspecialchargetogdef.getSpecialCharge().getID());
            stmt.setLong(index++,customerspecialchargetogdef.getTurnoverGroup().getID());

            rs = stmt.executeQuery();
            if(!rs.next())
                throw new SQLException("","",
                                           ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1, the customer, is skipped. LOAD selects turnover group as column 2 and
            // special charge as column 3, the reverse of the where clause's order.
            index = 2;
            
            turnoverGroupID = rs.getLong(index++);
            // A NULL key column clears the reference instead of creating an object with ID 0.
            if (rs.wasNull()) customerspecialchargetogdef.setTurnoverGroup(null);
            else customerspecialchargetogdef.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
            
            specialChargeID = rs.getLong(index++);
            if (rs.wasNull()) customerspecialchargetogdef.setSpecialCharge(null);
            else customerspecialchargetogdef.setSpecialCharge(new SpecialCharge(specialChargeID));
            
            customerspecialchargetogdef.setPercentage(rs.getDouble(index++));
            customerspecialchargetogdef.setSystemUserID(rs.getLong(index++));
            customerspecialchargetogdef.setTimestamp(rs.getTimestamp(index++));
        }
        catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally
        {
           DbUtils.close(rs, stmt);
        }
    }
    
   
    /**
     * Binds one row for the insert or the update SQL and runs it. On create the three key columns
     * come first; on store they come last, for the where clause. Percentage, user and a fresh
     * timestamp sit between them either way, so both statements take six values. The method always
     * returns 0, since the row has no generated ID.
     */
    public long createOrStore(java.sql.PreparedStatement stmt,long parentID,PersistentObject po,long sysUserID,boolean createOperation)
        throws SQLException{
    	long id = 0;
    	CustomerSpecialChargeTogDef customerspecialchargetogdef = (CustomerSpecialChargeTogDef) po;
        int index=1,rows;
        if(createOperation)
        {
			stmt.setLong(index++,customerspecialchargetogdef.getCustomer().getID());
			stmt.setLong(index++,customerspecialchargetogdef.getTurnoverGroup().getID());
			stmt.setLong(index++,customerspecialchargetogdef.getSpecialCharge().getID());
        } 
        
        stmt.setDouble(index++,customerspecialchargetogdef.getPercentage());
        stmt.setLong(index++,sysUserID);
        // The timestamp is the current time at this call, not the timestamp held in the object.
        stmt.setTimestamp(index++,new java.sql.Timestamp(System.currentTimeMillis()));
        
        if(!createOperation)
        {
			stmt.setLong(index++,customerspecialchargetogdef.getCustomer().getID());
			stmt.setLong(index++,customerspecialchargetogdef.getTurnoverGroup().getID());
			stmt.setLong(index++,customerspecialchargetogdef.getSpecialCharge().getID());
        } 
        rows = stmt.executeUpdate();
        // An update that touches no row means the key no longer exists, and this is reported as
        // NO_DATA_FOUND. The row count of an insert is not checked.
        if(!createOperation && rows==0)
            throw new SQLException("","",
                                   ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
        
     
    }
    public long create(java.sql.PreparedStatement stmt,long parentID,CustomerSpecialChargeTogDef po,long sysUserID)
        throws SQLException{
    	return createOrStore(stmt,parentID ,po ,sysUserID,true);
    }

	public void store(java.sql.PreparedStatement stmt,long parentID,CustomerSpecialChargeTogDef po,long sysUserID)
        throws SQLException{
		createOrStore(stmt,parentID ,po ,sysUserID,false);
	}

    /**
     * Rows of this table are children of the customer.
     */
    public long getParentID(PersistentObject po)
    {
    	CustomerSpecialChargeTogDef customerspecialchargetogdef = (CustomerSpecialChargeTogDef) po;
        return customerspecialchargetogdef.getCustomer().getID();
    }

    public String getErrorMessage(PersistentObject po)
    {
        return "formatted message here";
    }
  private static String getSQLSelectOneRecord()
  {

       return new StringBuilder("select CUSTOMER_ID, TURNOVERGROUP_ID, SPECIALCHARGE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPECIALCHARGETOGDEF where CUSTOMER_ID = ? AND SPECIALCHARGE_ID = ? AND TURNOVERGROUP_ID = ?").toString();
  }

  private static String getSQLInsert()
  {

       // getParams(6) supplies the values list for the six columns, which createOrStore binds in
       // this order on create.
       return new StringBuilder("insert into CUSTOMERSPECIALCHARGETOGDEF (CUSTOMER_ID, TURNOVERGROUP_ID, SPECIALCHARGE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) values ( ").append(getParams(6)).append(" )").toString();

  }

  private static String getSQLUpdate()
  {

       // Only percentage, user and timestamp change. The key columns follow in the where clause,
       // which is why createOrStore binds them last when storing.
       return "update CUSTOMERSPECIALCHARGETOGDEF set PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CUSTOMER_ID = ? AND TURNOVERGROUP_ID = ? AND SPECIALCHARGE_ID = ? ";

  }

  private static String getSQLDelete()
  {

       return "delete from CUSTOMERSPECIALCHARGETOGDEF where CUSTOMER_ID = ? AND SPECIALCHARGE_ID = ? AND TURNOVERGROUP_ID = ? ";

  }

    /**
     * Deletes the row by its three keys, in the delete SQL's order of customer, special charge,
     * turnover group. Deleting nothing raises NO_DATA_FOUND.
     */
    protected void remove(java.sql.PreparedStatement stmt,long parentID,CustomerSpecialChargeTogDef po) throws SQLException {
    	CustomerSpecialChargeTogDef obj = po;  
        stmt.setLong(1,obj.getCustomer().getID());
        stmt.setLong(2,obj.getSpecialCharge().getID());
        stmt.setLong(3,obj.getTurnoverGroup().getID());
        int result = stmt.executeUpdate();
        if(result<1) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);	
    }
  
    /**
     * Splits amount over the customer's turnover groups for the special charge with the given
     * code. The map key is "turnoverGroupID||businessUnitID" and the value is the share as a
     * Double. Without activities, every share uses the current business unit. With activities,
     * each activity's amount is split and booked under its processing business unit.
     */
    public HashMap getCustomerProductTogForInvoiceLine(long customerID, String specialChargeCode, double amount, int invoiceAmountDecimals, ArrayList invoiceLineActivities) throws ServerArchipelException {
    	Connection conn = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	HashMap result = null;
    	try {
    		//-- Get customer product TogDef for given specialCharge
    		stmt = conn.prepareStatement(
    				"select cs.turnovergroup_id, cs.percentage "
    				+	"\tfrom customerspecialchargetogdef cs, specialcharge s "
    				+	"\twhere cs.specialcharge_id = s.specialcharge_id and "
    				+			"\t\t\t\tcustomer_id = ? and s.code = ? "
    				+	"\torder by cs.turnovergroup_id");
    		stmt.setLong(1, customerID);
    		stmt.setString(2, specialChargeCode);
    		rs = stmt.executeQuery();
    		
    		//-- Calculate resulting hashMap
    		long tgID = 0;
    		double amountPerTg = 0;
    		// Running total of all shares written, used at the end to work out the rounding
    		// remainder.
    		double sumAmount = 0;
    		double percentage = 0;
    		Iterator it = null;
    		InvoiceLineActivity ilA = null;
    		// Business unit for the branch without activities; inside the activity loop it is
    		// overwritten with each activity's unit.
    		long usedBU_ID = getSession().getCurrentBusinessUnit().getID();
    		while (rs.next()) {
    			// The map is created only once a row is found, so no matching row leaves result
    			// null.
    			if (result == null) result = new HashMap();		//-- Create map if needed
    			tgID = rs.getLong(1);
    			percentage = rs.getDouble(2);
				if (invoiceLineActivities != null) {
					//-- Calculate amount per BU
					it = invoiceLineActivities.iterator();
					while (it.hasNext()) {
						ilA = (InvoiceLineActivity) it.next();
						usedBU_ID = ilA.getProcessingBusinessUnit().getID();
						// For example, an activity amount of 200 at percentage 25 gives 50 for
						// that group and unit.
						amountPerTg = ilA.getAmount() * percentage / 100;
						// Two activities with the same processing unit and turnover group share
						// one key, so their amounts add up in that entry.
						sumAmount += amountPerTg
						;
						Double previous = (Double) result.get(tgID+"||"+usedBU_ID);
						// After this addition amountPerTg holds the entry's full value, which the
						// final remainder step relies on.
						if (previous != null) amountPerTg += previous.doubleValue();
						result.put(tgID+"||"+usedBU_ID, amountPerTg);
					}
				} else {
					// For example, amount 100 split at 33.33 and 66.66 over groups 10 and 20 gives
					// 33.33 and 66.66, a sum of 99.99.
					amountPerTg = amount * percentage / 100;
					result.put(tgID+"||"+usedBU_ID, amountPerTg);
					sumAmount += amountPerTg;
				}
    		}	//-- end while
    		//-- Rounding difference goes to the last entry
    		if (result != null) result.put(tgID+"||"+usedBU_ID, amountPerTg+(amount-sumAmount));
    	}
    	catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
    	finally {
    		try {
    			DbUtils.close(rs, stmt);
    		}
    		catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
    	}
    	// Just before this, the last key written had amount minus sumAmount added, so the map
    	// values add up to amount. In the example above, group 20 ends at 66.67. With activities,
    	// this remainder also absorbs any gap between amount and the shares written.
    	return result;
    }
 

}
