/*
 * Persists the link rows between activities and invoice headers in ACTIVITYPERINVOICE, keyed by
 * the pair ACTIVITY_ID and INVOICEHEADER_ID. The constructor builds the inherited statements from
 * static SQL builders, including a row-locking select. create, loadInfo and getCollection bind or
 * read columns in the order those statements declare. A link has no changeable columns, so store
 * does nothing and create returns no generated id.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ActivityPerInvoice;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.product.Activity;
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
public final class PDActivityPerInvoice extends PersistenceDelegate<ActivityPerInvoice> implements IPDActivityPerInvoice {



	public PDActivityPerInvoice() {
		super();
                // Every SQL statement is assigned in the constructor, before the base class can
                // prepare it.
                CREATE = getSQLInsert() ;
                STORE = getSQLUpdate() ;
                REMOVE = getSQLDelete() ;
                LOAD = getSQLSelectOneRecord() ;
                LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		
                
    }


	public ArrayList getCollection(SelectionCriteria sc)  throws ServerArchipelException {


		Connection con = Transaction.getConnection() ;
		PreparedStatement stmt = null ;
		ResultSet rs = null ;
		ArrayList al = null ;
		try {
			String sqlStatement = getSQLSelectAll() ;
			String sqlWhere = getSQLWhere(sc) ; 
			if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere); 
			stmt = con.prepareStatement(sqlStatement) ; 
			if (sqlWhere != null)
				doBindVariables(stmt, sc) ; 
			rs = stmt.executeQuery() ; 
			al = new ArrayList(rs.getFetchSize()) ;
			while (rs.next()) {
				// Column 1 is read first so that the wasNull check below reports whether
				// ACTIVITY_ID was NULL. The index then moves past it to column 2.
				long id = rs.getLong(1); 
				int index = 1 ; 
				index++;
				ActivityPerInvoice activityperinvoice;                
				activityperinvoice = new ActivityPerInvoice();                
				if (rs.wasNull())
					activityperinvoice.setActivity(null);
				else
					activityperinvoice.setActivity(new Activity(id));		
				long invoiceHeaderID = rs.getLong(index++);
				if (rs.wasNull())
					activityperinvoice.setInvoiceHeader(null);
				else
					activityperinvoice.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));		
				activityperinvoice.setSystemUserID(rs.getLong(index++));        // SYSTEMUSER_ID
				activityperinvoice.setTimestamp(rs.getTimestamp(index++));        // TIMESTAMP
				al.add(activityperinvoice) ;	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt) ;
		}
		return al ;
	}


	/**
	 * Both key parts come from the object, so its activity and invoice header must be non-null.
	 * Column 1 is not read back because the activity is already known.
	 */
	public void loadInfo(PreparedStatement stmt, ActivityPerInvoice po)  throws Exception {
		ResultSet rs = null ; 
		try {
			int index = 1 ; 
			ActivityPerInvoice activityperinvoice = po;
			stmt.setLong(index, activityperinvoice.getActivity().getID()) ;
			stmt.setLong(2, activityperinvoice.getInvoiceHeader().getID()) ;
			
			rs = stmt.executeQuery() ;
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			index = 2;
			long invoiceHeaderID = rs.getLong(index++);
			if (rs.wasNull())
				activityperinvoice.setInvoiceHeader(null);
			else
				activityperinvoice.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));		
			activityperinvoice.setSystemUserID(rs.getLong(index++));        // SYSTEMUSER_ID      
			activityperinvoice.setTimestamp(rs.getTimestamp(index++));        // TIMESTAMP      
		} finally {
			DbUtils.close(rs);
		}
	}
	
	public void loadDetails(ActivityPerInvoice po)  throws ServerArchipelException {
        
    }
    
	/**
	 * Binds five values in the INSERT column order: activity, invoice header, user, timestamp and
	 * the "Y"/"N" restore flag. A missing activity or invoice header is written as NUMERIC NULL.
	 * The id stays 0 because the row is identified by its two foreign keys.
	 */
	public long create(PreparedStatement stmt, ActivityPerInvoice po, long sysUserID)  throws Exception{  

		long id = 0 ; 
		int index = 1 ; 
		ActivityPerInvoice activityperinvoice = po;
		if (activityperinvoice.getActivity() == null) 
			stmt.setNull(index, Types.NUMERIC);
		else                   
			stmt.setLong(index, activityperinvoice.getActivity().getID()) ;        
		// The index is advanced outside the if/else so that both branches leave it on the next
		// slot.
		++index;
		if (activityperinvoice.getInvoiceHeader() == null) 
			stmt.setNull(index, Types.NUMERIC);
		else                   
			stmt.setLong(index, activityperinvoice.getInvoiceHeader().getID()) ;        
		++index;
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, activityperinvoice.isRestoreCutOffDate()? "Y":"N");
        
		int rows = stmt.executeUpdate() ; 
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        
		return id;
	}
	
	public void store(PreparedStatement stmt, ActivityPerInvoice po, long sysUserID)  throws Exception{
		// No alterable columns
	}

	private static String getSQLSelectAll() {
		return "select ACTIVITY_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from ACTIVITYPERINVOICE where 0=0"; 
	}
        
	private static String getSQLSelectOneRecord() {
		return "select ACTIVITY_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from ACTIVITYPERINVOICE where ACTIVITY_ID = ? and INVOICEHEADER_ID = ?"; 
	}
        
	private static String getSQLInsert() {
		// Five columns, so five placeholders. RESTORECUTOFFDATE is written here but is not read
		// back by any select in this class.
		return "insert into ACTIVITYPERINVOICE (ACTIVITY_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP, RESTORECUTOFFDATE ) values ( " + getParams(5) + " )" ; 
	}
        
	private static String getSQLUpdate() {
                return "update ACTIVITYPERINVOICE set SYSTEMUSER_ID = ?, TIMESTAMP = ?  where ACTIVITY_ID = ? " ;        
	}
        
	private static String getSQLDelete() {
		return "delete from ACTIVITYPERINVOICE where ACTIVITY_ID = ? and INVOICEHEADER_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the matched row until the surrounding transaction ends.
		return "select SYSTEMUSER_ID, TIMESTAMP from ACTIVITYPERINVOICE where ACTIVITY_ID = ? and INVOICEHEADER_ID = ? for update " ;        
	}	

	
}
