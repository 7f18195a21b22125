/*
 * Maps status quo header objects to the STATUSQUOHEADER table and runs the queries and side
 * effects that go with those headers. The constructor fills the CREATE, STORE, LOAD and REMOVE SQL
 * templates, and the create, store and loadInfo hooks bind or read their columns by position, so
 * the column order in each template and in the binding code must stay in step. Further queries
 * list headers by selection criteria, look for an existing header in a period, list year and week
 * pairs and find the latest header in a date range. duplicateStatusQuoHeaderLines copies detail
 * rows from one header to another, actionsBeforeRemovePO reverses lease, commission and
 * circulation effects before a header is removed, and actionsAfterStorePO keeps
 * item-in-circulation rows in line with a stored header's year and week. The SQL run in this class
 * gets its connection from Transaction.getConnection() and closes only the statements and result
 * sets it opens.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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

import org.springframework.stereotype.Repository;

/**
 * Typed to StatusQuoHeader, so the hooks below receive that type directly; the SQL template fields
 * assigned in the constructor are inherited, not declared here.
 */
@Repository
public final class PDStatusQuoHeader extends PersistenceDelegate<StatusQuoHeader> implements IPDStatusQuoHeader
{
    /**
     * Used by updateUniqueItemForLease to move a formerly customer-owned unique item to its
     * related customer's stock.
     */
    private StockRoomService stockRoomService;
    /**
     * Writes the recomputed residual value and lease data of a unique item in
     * updateUniqueItemForLease.
     */
    private IPDUniqueItem pdUniqueItem;
    
    /**
     * Builds the four SQL templates once per instance; each template lists STATUSQUOHEADER columns
     * in the same order that createOrStore binds them and loadInfo reads them.
     */
    public PDStatusQuoHeader()
    {
       	// Thirteen values: the new id first, then the twelve data columns, matching the order
       	// createOrStore binds when createOperation is true.
       	CREATE = new StringBuilder("insert into STATUSQUOHEADER").
			append(" (statusquoheader_id, processbusinessunit_id, invoicebusinessunit_id, statusquodate, statusquotype, totalquantity \t, year, week, month, systemuser_id, timestamp, subtype, abslogprocessjob_id) values (").
			append(getParams(13)).
			append(")").toString(); 
			
        	// Twelve SET placeholders followed by the id in the WHERE clause as the thirteenth,
        	// which is why createOrStore binds the id last on update.
        	STORE = "update STATUSQUOHEADER set processbusinessunit_id = ?, invoicebusinessunit_id = ?, statusquodate = ?, statusquotype = ?, "+
                                                 " \ttotalquantity = ?, year = ?, week = ?, month = ?, systemuser_id = ?, timestamp = ?, subtype = ?, abslogprocessjob_id = ? "+
        								  "  where statusquoheader_id = ?";
        	
        	// loadInfo reads this result by position: 2 and 3 are the business unit ids, 12 is
        	// subtype and 13 the log process job id.
        	LOAD = "select statusquoheader_id, processbusinessunit_id, invoicebusinessunit_id, statusquodate, statusquotype, totalquantity "+
        			"\t, year, week, month, systemuser_id, timestamp, subtype, abslogprocessjob_id from STATUSQUOHEADER" +
        								  " where statusquoheader_id = ? ";

        	// Removes only the header row; the clean-up of related rows is in
        	// actionsBeforeRemovePO.
        	REMOVE = "delete from STATUSQUOHEADER" + 
                                 " where statusquoheader_id = ?"; 

    }

 

    /**
     * Returns one StatusQuoHeader per header row joined to its invoice business unit, with that
     * unit's description filled in. Extra conditions come from getSQLWhere(sc); their column names
     * use the A alias, matching getDBColumnByProperty. When getSQLWhere gives null, the query runs
     * with only the join condition, no bound values and no ORDER BY clause, so row order is then
     * not fixed.
     */
    @Override
    public ArrayList getCollection( SelectionCriteria sc ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            // The inner join on INVOICEBUSINESSUNIT_ID means headers whose invoice business unit
            // is NULL or has no BUSINESSUNIT row are not returned.
            String sqlStatement =
                    " SELECT A.STATUSQUOHEADER_ID,A.PROCESSBUSINESSUNIT_ID,A.INVOICEBUSINESSUNIT_ID,A.STATUSQUODATE," +
                    " A.STATUSQUOTYPE,A.TOTALQUANTITY,A.YEAR,A.WEEK,A.MONTH,A.SYSTEMUSER_ID,A.TIMESTAMP, B.DESCRIPTION, A.SUBTYPE, A.ABSLOGPROCESSJOB_ID" +
                    " FROM STATUSQUOHEADER A, BUSINESSUNIT B WHERE A.INVOICEBUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
            String sqlWhere = getSQLWhere( sc );
            if ( sqlWhere != null )
            {
                // The AND joins the criteria to the join condition; sorting by STATUSQUODATE is
                // added only in this branch.
                sqlStatement = sqlStatement.concat( new StringBuilder(" AND ").append(sqlWhere).
                		append(" ORDER BY A.STATUSQUODATE").toString() );
            }
            stmt = con.prepareStatement( sqlStatement );
            // Binding is tied to the same null test as the SQL text, so values are only bound when
            // the criteria added placeholders.
            if ( sqlWhere != null )
            {
                doBindVariables( stmt, sc );
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while ( rs.next() )
            {
                long statusQuoHeaderID = rs.getLong(1);

                StatusQuoHeader statusquoheader = new StatusQuoHeader(statusQuoHeaderID);
                
                // getLong returns 0 for SQL NULL, so wasNull is what separates a missing business
                // unit from an id of 0; the same check is used for each nullable id column.
                long processBUID = rs.getLong(2);
                if(rs.wasNull()) {
                	statusquoheader.setProcessBusinessUnit(null);
                } else {
                	statusquoheader.setProcessBusinessUnit(new BusinessUnit(processBUID));
                }

                long invoiceBUID = rs.getLong(3);
                if(rs.wasNull()) {
                	statusquoheader.setInvoiceBusinessUnit(null);
                } else {
                	statusquoheader.setInvoiceBusinessUnit(new BusinessUnit(invoiceBUID));
                }
                
                statusquoheader.setStatusQuoDate(rs.getDate(4));
                statusquoheader.setStatusQuoType(rs.getInt(5));
                statusquoheader.setTotalQuantity(rs.getInt(6));
                statusquoheader.setYear(rs.getInt(7));
                statusquoheader.setWeek(rs.getInt(8));
                statusquoheader.setMonth(rs.getInt(9));
                statusquoheader.setSystemUserID(rs.getLong(10));
                statusquoheader.setTimestamp(rs.getTimestamp(11));
                // Column 12 is the joined BUSINESSUNIT description; this is why the column
                // positions here differ from LOAD, where subtype is 12.
                statusquoheader.getInvoiceBusinessUnit().setDescription(rs.getString(12));
                statusquoheader.setSubType(rs.getInt(13) );
                // The log process job link is optional; a NULL becomes a null reference rather
                // than a job with id 0.
                long abslogprocessjob_id = rs.getLong(14);
                if(!rs.wasNull()) {
                	statusquoheader.setAbsLogProcessJob(new AbsLogProcessJob(abslogprocessjob_id));
                } else {
                	statusquoheader.setAbsLogProcessJob(null);
                }
                al.add(statusquoheader);
            }
            return al;
        } catch (Exception e) {
        	// If handle returns instead of throwing, execution falls through to the final return,
        	// giving the rows read so far, or null if the failure came before the list was
        	// created.
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing header in place from the LOAD query; the header's id must already be set
     * because it is the only bound parameter. Column positions follow the LOAD template, so
     * subtype is 12 and the log process job id 13 here.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, StatusQuoHeader po) throws Exception
    {
    	StatusQuoHeader statusquoheader = po;
        stmt.setLong(1, statusquoheader.getID());
        ResultSet rs = null;
        try
        {
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException whose vendor code is
            // ExceptionHandlerServer.NO_DATA_FOUND, the same signal createOrStore uses for an
            // update that touched no rows.
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

            long processBUID = rs.getLong(2);
            if(rs.wasNull()) {
            	statusquoheader.setProcessBusinessUnit(null);
            } else {
            	statusquoheader.setProcessBusinessUnit(new BusinessUnit(processBUID));
            }

            long invoiceBUID = rs.getLong(3);
            if(rs.wasNull()) {
            	statusquoheader.setInvoiceBusinessUnit(null);
            } else {
            	statusquoheader.setInvoiceBusinessUnit(new BusinessUnit(invoiceBUID));
            }    
            statusquoheader.setStatusQuoDate(rs.getDate(4));
            statusquoheader.setStatusQuoType(rs.getInt(5));
            statusquoheader.setTotalQuantity(rs.getInt(6));
            statusquoheader.setYear(rs.getInt(7));
            statusquoheader.setWeek(rs.getInt(8));
            statusquoheader.setMonth(rs.getInt(9));
            statusquoheader.setSystemUserID(rs.getLong(10));
            statusquoheader.setTimestamp(rs.getTimestamp(11));
            statusquoheader.setSubType(rs.getInt(12) );
            long absLogProcessJobID = rs.getLong(13);
            if(rs.wasNull()) {
            	statusquoheader.setAbsLogProcessJob(null);
            } else {
            	statusquoheader.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
            }

        } finally {
            DbUtils.close(rs);
		}
    }
    
    /**
     * Shared by create and store: binds the header's fields in the column order of CREATE or STORE
     * and executes the statement. On create a new id is fetched, bound first and set on the object
     * before the insert runs; on update the id is bound last for the WHERE clause. Year and week
     * fall back to values derived from the status quo date when they are 0 or negative, the system
     * user and current time are always written, and null business units or log job become SQL
     * NULL.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
    {
    	long id = 0;
		StatusQuoHeader statusquoheader = (StatusQuoHeader) po;
		// index advances after every bind, so the create path starts the data columns at 2 and the
		// update path at 1 from the same code.
		int index = 1;
        if( createOperation )
        {
            // po.setID happens before executeUpdate, so the object already carries the new id even
            // if the insert then fails.
            id = getTableNextID(Transaction.getConnection(), "STATUSQUOHEADER");
            stmt.setLong( index++, id );
            po.setID(id);
        }
        
        
        // A missing business unit is written as SQL NULL of NUMERIC type so its bind position is
        // still used up.
        if (statusquoheader.getProcessBusinessUnit() == null) {
    		stmt.setNull(index++, Types.NUMERIC);
    	} else {
    		stmt.setLong(index++, statusquoheader.getProcessBusinessUnit().getID());
    	}
        
        if (statusquoheader.getInvoiceBusinessUnit() == null) {
    		stmt.setNull(index++, Types.NUMERIC);
    	} else {
    		stmt.setLong(index++, statusquoheader.getInvoiceBusinessUnit().getID());
    	}
 
    	stmt.setDate(index++, statusquoheader.getStatusQuoDate());
    	stmt.setInt(index++, statusquoheader.getStatusQuoType());
    	stmt.setInt(index++, statusquoheader.getTotalQuantity() );
    	// Example: a header with year 0 gets the week-based year of its date from
    	// ABSUtil.getYearNumberOfWeek, and week 0 likewise gets ABSUtil.getWeekNumber of the date;
    	// month has no such fallback and is written as it is.
    	stmt.setInt(index++, statusquoheader.getYear() > 0 ? statusquoheader.getYear() : ABSUtil.getYearNumberOfWeek( statusquoheader.getStatusQuoDate()));
    	stmt.setInt(index++, statusquoheader.getWeek() > 0 ? statusquoheader.getWeek() : ABSUtil.getWeekNumber( statusquoheader.getStatusQuoDate()));
    	stmt.setInt(index++, statusquoheader.getMonth());
    	stmt.setLong(index++, sysUserID);
    	// The timestamp column is set from the server clock on every insert and update; the
    	// object's own timestamp is not used.
    	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    	stmt.setLong(index++, statusquoheader.getSubType());
    	if (statusquoheader.getAbsLogProcessJob() == null) {
    		stmt.setNull(index++, Types.NUMERIC);
    	} else {
    		stmt.setLong(index++, statusquoheader.getAbsLogProcessJob().getID());
    	}    	
        if( !createOperation )
        {
            stmt.setLong(index++, po.getID());
        }
        
        int rows = stmt.executeUpdate();
        // Only updates check the row count; zero rows means no header with that id, reported with
        // the NO_DATA_FOUND vendor code.
        if( !createOperation && rows == 0 ) 
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Returns the new id on create and 0 on update.
        return id;
    }    
    
    /**
     * Inserts through createOrStore with createOperation true and returns the generated id.
     */
    @Override
    public long create(PreparedStatement stmt, StatusQuoHeader po, long sysUserID) throws Exception
    {
    	return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Updates through createOrStore; an unknown id raises the NO_DATA_FOUND SQLException.
     */
    @Override
    public void store(PreparedStatement stmt, StatusQuoHeader po, long sysUserID) throws Exception
    {
    	createOrStore(stmt, po, sysUserID, false);
    } 

    // checks for existing status quo according to type & period
    @Override
    public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU_id) throws ServerArchipelException {
    	// Passes -1 for processBU, so no process business unit filter is applied.
    	return existsStatusQuoForDate(plant, date, frequency, type, invoiceBU_id, -1);
    }
    @Override
    public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU, long processBU) throws ServerArchipelException {
    	// Passes -1 for sqHeaderID and subType and false for sqTypesFromDB, so no header is
    	// excluded, subtypes are filtered by type, and types 14, 15 and 16 are remapped.
    	return existsStatusQuoForDate(plant, date, frequency, type, invoiceBU, processBU, -1, -1, false);
    }
    @Override
    public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU, long processBU, long sqHeaderID, long subType) throws ServerArchipelException {
    	// Same as the full version with sqTypesFromDB false, so the type remapping applies.
    	return existsStatusQuoForDate(plant, date, frequency, type, invoiceBU, processBU, sqHeaderID, subType, false);
    }
    
    /**
     * Returns the id of a header of the given type in the same period as date, or -1 when none is
     * found or an exception is handled. The period is chosen from frequency: 31 to 37 means same
     * year and week, 20 to 25 means the exact date, anything else same year and month. The SQL
     * text and the bound values are built by two separate chains of matching conditions, so any
     * new filter must be added to both in the same order.
     */
    @Override
    public long existsStatusQuoForDate(Plant plant, Date date, int frequency, int type, long invoiceBU, long processBU, long sqHeaderID, long subType, boolean sqTypesFromDB) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 
        boolean checkInvoicedBU = true;
        // If the setting cannot be read, invoice business unit checking stays on.
        try {
        	checkInvoicedBU = AppServer.getInstance().getBooleanSettingValue(plant, "CHECKINVOICEBUSINESSUNIT" );
        } catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
			checkInvoicedBU = true;
        }
        
        boolean weekly = (frequency >= 31 && frequency <= 37);
        // All three period values are derived from date up front even though a query uses at most
        // two of them.
        int week = ABSUtil.getWeekNumber( date );
        int month = ABSUtil.getMonthNumber( date );
        int year = ABSUtil.getYearNumberOfWeek(date);
        //Daily Frequency
        boolean daily = (frequency >= 20 && frequency <= 25);
        
        try {
            String sqlStatement = "select statusquoheader_id, subtype from statusquoheader where statusquotype = ? ";
            if(weekly) {
            	sqlStatement += " and year = ? and week = ?";
            	
            } else {
            	if (daily) {
            		sqlStatement += " and STATUSQUODATE = ?";
            	}
            	 else {
            	sqlStatement += " and year = ? and month = ?";
            	 }
            }
            // With checking on, each business unit id is a filter only when positive; invoiceBU 0
            // or -1 drops the invoice filter.
            if (checkInvoicedBU) {
            	if (invoiceBU > 0) {
            		sqlStatement += " and invoicebusinessunit_id = ? ";
            	}
            	if (processBU > 0) {
            		sqlStatement += " and processbusinessunit_id = ? ";
            	}
            } else {
            	// With checking off, invoiceBU is ignored and processBU is compared with both
            	// business unit columns, so it only matches headers whose invoice and process
            	// units are the same; processBU 0 or -1 drops both filters.
            	if( processBU > 0) {
            		sqlStatement += " and invoicebusinessunit_id = ? ";
            		sqlStatement += " and processbusinessunit_id = ? ";
            	}
            }
            
            // A positive sqHeaderID excludes that header, so a caller can look for headers other
            // than the given one.
            if( sqHeaderID > 0) {
        		sqlStatement += " and statusquoheader_id != ? ";
            }
            // subType 0 matches subtypes 0 and 2, subType 1 matches 1 and 2; any other value
            // except -1 adds no subtype condition.
            if( subType != -1 ) {
            	if( subType == 0 ) {
            		sqlStatement += " and (subtype = 0 or subtype = 2) ";
            	} else if (subType == 1) {
            		sqlStatement += " and (subtype = 1 or subtype = 2) ";
            	}  
            } else {
            	// With no subtype given, the filter depends on the type as passed in, before the
            	// remapping below: types 1 and 7 skip subtypes 0 and 2, types 14 and 15 skip
            	// subtypes 1 and 2.
            	if ( type == 1 || type == 7 ) {
            		sqlStatement += " and ( subtype <> 0 and subtype <> 2) ";
            	}
            	
            	if ( type == 14 || type == 15 ) {
            		sqlStatement += " and ( subtype <> 1 and subtype <> 2) ";
            	}
            }
            
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            
            // unless the status quo types come from the DB as they are,
            // types 14, 15, 16 are mapped to 1, 7, 14 respectively
            int orgType = type;
            // The checks run in order, so 16 becomes 14 and is not then turned into 1; type 14
            // becomes 1 and 15 becomes 7. orgType keeps the value passed in for the subtype test
            // after the query.
            if (!sqTypesFromDB) {
	        	if( type == 14 ) {
	        		type = 1;
	        	}
	        	if( type == 15 ) {
	        		type = 7;
	        	}
	        	if( type == 16 ) {
	        		type = 14;
	        	}
            }
        	// Values are bound in the same order the clauses were appended: type, the period
        	// values, business units, then the excluded header id.
        	stmt.setLong(i++, type);
            if(weekly) {
            	stmt.setInt(i++, year);
            	stmt.setInt(i++, week);
            } else {
            	if (daily) {
            		stmt.setDate(i++, date);
            } else {
            	stmt.setInt(i++, year);
            	stmt.setInt(i++, month);
            }
            }
            if (checkInvoicedBU) {
            	if (invoiceBU > 0) {
            		stmt.setLong(i++, invoiceBU);
            	}
            	if (processBU > 0) {
            		stmt.setLong(i++, processBU);
            	}
            } else {
            	if( processBU > 0) {
            		stmt.setLong(i++, processBU);
            		stmt.setLong(i++, processBU);
            	}
            }
            if( sqHeaderID > 0) {
        		stmt.setLong(i++, sqHeaderID);
            }
            
            rs = stmt.executeQuery();

            // The query has no ORDER BY, so when several headers match, the row taken is whichever
            // the database returns first.
            if(!rs.next()) {
                return -1;
            } else { 
                // A match whose subtype belongs to the other group triggers a second search on the
                // exact date. Example: orgType 14 with subType 0 passed matches subtypes 0 and 2;
                // if the row found has subtype 0, the exact-date query decides the result.
                int subTypeFound = rs.getInt( 2 );
                if (  ( (orgType == 1 || orgType == 7) && subTypeFound == 1 ) || 
                	  ( (orgType == 14 || orgType == 15) && subTypeFound == 0 ) ) {

                	// look for a status quo on the exact date
                	sqlStatement = "select statusquoheader_id, subtype from statusquoheader" +
                			" where statusquotype = ? " +
                			"  and STATUSQUODATE = ? ";
                    // The exact-date query uses the same business unit rules, but neither the
                    // excluded header id nor a subtype condition.
                    if (checkInvoicedBU) {
                    	if (invoiceBU > 0) {
                    		sqlStatement += " and invoicebusinessunit_id = ? ";
                    	}
                    	if (processBU > 0) {
                    		sqlStatement += " and processbusinessunit_id = ? ";
                    	}
                    } else {
                    	if( processBU > 0) {
                    		sqlStatement += " and invoicebusinessunit_id = ? ";
                    		sqlStatement += " and processbusinessunit_id = ? ";
                    	}
                    }
        
                	// The first result set and statement are closed before the variables are
                	// reused; the finally block closes only the second pair.
                	DbUtils.close(rs, stmt);
                    stmt = con.prepareStatement(sqlStatement);
                    i = 1;
                	// type is the already remapped value, so both queries look for the same stored
                	// type.
                	stmt.setLong(i++, type);
                	stmt.setDate(i++, date);
                    if (checkInvoicedBU) {
                    	if (invoiceBU > 0) {
                    		stmt.setLong(i++, invoiceBU);
                    	}
                    	if (processBU > 0) {
                    		stmt.setLong(i++, processBU);
                    	}
                    } else {
                    	if( processBU > 0) {
                    		stmt.setLong(i++, processBU);
                    		stmt.setLong(i++, processBU);
                    	}
                    }

                	rs = stmt.executeQuery();
                    if(rs.next()) {
                    	return rs.getLong(1);
                    } else {
                    	// A miss on the exact date is logged and reported as -1 even though the
                    	// first query found a row.
                    	ExceptionHandlerServer.addToLog("not found !");
                    	return -1;
                    }
                	
                } else {
                	// Otherwise the first query's header id is the answer.
                	return rs.getLong(1);
                }
            }
        } catch (Exception e) {
        	// Any failure, including one during SQL building or binding, is handled and turned
        	// into -1, the same value as not found.
        	ExceptionHandlerServer.handle(e);
			return -1;			
        } finally {
            DbUtils.close(rs, stmt);
        }
            
    }

    /**
     * Translates the three supported property names into columns with the A alias used in
     * getCollection; any other name throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty( String property ) {
    	if( property.equals( "statusQuoType" ) ) {
            return "A.STATUSQUOTYPE";
        } else if( property.equals( "statusQuoDate" ) ) {
            return "A.STATUSQUODATE";
        } else if( property.equals( "processBusinessUnit" ) ) {
            return "A.PROCESSBUSINESSUNIT_ID";        
        }
        else {
            throw new IllegalArgumentException( "Wrong property : " + property );
        }      	
    }
    
    
    /**
     * Runs for the header id about to be removed and undoes what the header's lines caused
     * elsewhere: lease prices go back onto unique items, commission flags are reset, commission
     * rows are deleted and circulation totals are zeroed. The commission steps select through the
     * sqcommission rows of this header, so they depend on those rows still being there. Any
     * failure goes to ExceptionHandlerServer.handle.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            con = Transaction.getConnection();
            // DISTINCT works on the price and item pair, so an item with the same price on several
            // lease lines of this header is processed once, while different prices give one call
            // each.
            String sqlStatement = "select distinct a.price, b.uniqueitem_link_id from sqlease a, sqleasedetail b where " +
                                      "a.sqlease_id = b.sqlease_id and a.statusquoheader_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                double price = rs.getDouble(1);
                long uniqueitemID = rs.getLong(2);                
                                    
                // Update Unique Item
                updateUniqueItemForLease( uniqueitemID, price );
            }
        

            // Reset commission flag and delete ArtransactionCommission
            stmt.close();
            // Marks the receivables transactions tied to this header's commission rows as not
            // calculated.
            sqlStatement =  " update artransaction art  set art.commissioncalculated = 'N'  where art.artransaction_id in " + 
            		        " (select sqc.artransaction_id from sqcommission sqc where sqc.statusquoheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            
            stmt.close();
            // Deletes the commission rows of the same transactions selected in the previous step.
            sqlStatement =  " delete ARTRANSACTIONCOMMISSION  where ARTRANSACTION_ID in " + 
    		                " (select sqc.artransaction_id from sqcommission sqc where sqc.statusquoheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();

            // Next, both circulation totals are zeroed for customer product rows whose product has
            // typeofmerchandise 2 and whose customer has an activity of the product's group in
            // this header's process business unit; the inner subquery yields no business unit
            // unless the header's type is 1 or 14, so no rows change for other types.
            stmt.close();
            //Update ProductListPerCustomer
            stmt = con.prepareStatement(
            		  "update productlistpercustomer plpc\n" +
					  "set plpc.totalincirculation = 0, plpc.totalincirculationcharged = 0\n" +
					  "   where 2 = (select p.typeofmerchandise\n" +
					  "              from product p\n" +
					  "             where plpc.product_id = p.product_id)\n" +
					  "   and exists (select 1 \n" +
					  "from product p, productgroup pg, customeractivities ca\n" +
					  "where p.product_id = plpc.product_id\n" +
					  "and pg.productgroup_id = p.productgroup_id\n" +
					  "and pg.activity_id = ca.activity_id\n" +
					  "and ca.customer_id = plpc.customer_id\n" +
					  "and ca.processbusinessunit_id =(select sq.processbusinessunit_id\n" +
					  "                                 from statusquoheader sq\n" +
					  "                                 where sq.statusquoheader_id = ?                                 and (sq.statusquotype = 1                                      or sq.statusquotype = 14)))"
					);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            stmt.close();
            
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }    
    
    /**
     * Puts one lease price back onto a unique item and saves it; an item that cannot be loaded is
     * skipped without error. Example: residual amount 30, lease price 10 and replacement price 80
     * give an amount of 40 and a residual value of round(100 * 40 / 80) = 50.
     */
    public void updateUniqueItemForLease( long uniqueitemID, double price ) throws ServerArchipelException {
    	
        UniqueItemNonPool ui = new UniqueItemNonPool(uniqueitemID);
        
        try {
        	// NoDataFoundException means the item is not there, and the call returns with nothing
        	// changed.
        	genericLoadInfo(ui, UniqueItem.class);
        } catch(NoDataFoundException e) {
        	return;
        }
        
        // Update residual value amount
        ui.setResidualValueAmount( ui.getResidualValueAmount() + price );
        
    	// Update residual value
        ui.setResidualValue(Math.round(100 * ui.getResidualValueAmount() / ui.getReplacementPrice()));

        // Set lease weeks or minus one
        if( ui.getLeaseWeeks() == null ) {
        	// With no lease weeks stored, they are estimated as replacement price over lease
        	// price, 80 / 10 = 8 in the example; otherwise the stored count is lowered by one.
        	ui.setLeaseWeeks((int) Math.round(ui.getReplacementPrice() / price));
        } else {
        	ui.setLeaseWeeks(ui.getLeaseWeeks() - 1);
        }
    	
        // if uniqueitem was customerowned then set flag to false
        boolean customerOwned = ui.isCustomerOwned();
        ui.setCustomerOwned(false);

        // Persists the changed item before any stockroom move.
        pdUniqueItem.updateResidualValueForLease(ui);
        
        // if uniqueitem was stored in customerOwned stockroom, move not only the quantity but the uniqueitem
        // to the stockroom of the customer
        long statusUIStock = AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale());
        if (ui.getStatus().getID() == statusUIStock   && customerOwned  ) {
            stockRoomService.moveUIFromCustomerOwnedStockToCustomerRelatedStock(ui, ui.getRelatedCustomer().getID());
        }    
    }
    
    
    
    // Duplicate status quo lines
    @Override
    public void duplicateStatusQuoHeaderLines( long oldId, long newId, int type ) throws ServerArchipelException
    {
        Connection con = null;
       
        PreparedStatement stmtIns = null;
             
        // Only filled from the database for type 1, where its year and week are needed.
        StatusQuoHeader sqHeader = new StatusQuoHeader(newId);

        try
        {   
            con = Transaction.getConnection();

        	switch (type)
        	{
        	
        	// Copy to sqitemincirculation
        		case 1: 
        			// Reads the new header by id, so header newId must already be stored.
        			loadInfo( sqHeader );
        			// The five placeholders are newId, system user, timestamp, yearweek and oldId,
        			// in the order the second switch binds them for type 1.
        			stmtIns = con.prepareStatement( 
        					"insert into sqitemincirculation (sqitemincirculation_id, " +
        					"  statusquoheader_id, " +
        					" customer_link_id, " +
        					" department_link_id, " +
        					"  distributionpoint_link_id,  weareremployment_link_id, " +
        					" product_link_id,  " +
        					" sizedefinition_link_id, " +
        					" finishingmethod_id,  " +
        					 " maxinv, " +
        					" totalcircinv, " +
        					"changesperweek, maxfreeinv, " +
        					" qtyrentedperpiece,  " +
        					" freeissuedcircinv,  " +
        					" cogcircinv,  " +
        					" freeseasoncircinv,  " +
        					" beyondlifetimecirc,  " +
        					" variationmaxinv,  " +
        					" variationtotalcircinv,  " +
        					" variationchangesperweek, " +
        					"variationmaxfreeinv, " +
        					" variationrentedperpiece,  " +
        					" variationfreeissuedcircinv,  " +
        					" variationcogcircinv,  " +
        					" variationfreeseasoncircinv,  " +
        					" variationbeyondlifetimecirc,  " +
        					" systemuser_id, "+
        					" timestamp,  " +
        					" qtyrentedother, "+
        					" variationrentedother,  " +
        					" qtycustomerrentstop,  " +
        					" variationqtycustomerrentstop,  " +
        					" qtyrentstop, "+
        					" variationqtyrentstop, "+
        					" emblemtemplate_id, "+
        					" qtyrentemblem,  " +
        					" variationqtyrentemblem,  " +
        					" qtyreplacement, "+
        					" variationqtyreplacement,  " +
        					" qtyassigned,  " +
        					" variationqtyassigned,"+
        					"qtyrenteddepositstock ,"+
        					"variationrenteddepositstock ,"+
        					"qtysubstitute ,"+
        					"variationqtysubstitute ,"+
        					"chargeafterdepreciation, "+
        					"yearweek )  " +
       					      "   (select seq_sqitemincirculation.nextval,  " +
        					" ?, " +
        					"sq.customer_link_id, " +
        					" sq.department_link_id, " +
        					" sq.distributionpoint_link_id, " +
        					"sq.weareremployment_link_id, " +
        					"sq.product_link_id, " +
        					" sq.sizedefinition_link_id, " +
        					" sq.finishingmethod_id, " +
        					" sq.maxinv, " +
        					" sq.totalcircinv, " +
        					" sq.changesperweek, " +
        					" sq.maxfreeinv, " +
        					" sq.qtyrentedperpiece,  " +
        					" sq.freeissuedcircinv,  " +
        					" sq.cogcircinv,  " +
        					" sq.freeseasoncircinv,  " +
        					" sq.beyondlifetimecirc,  " +
        					" sq.variationmaxinv,  " +
        					" sq.variationtotalcircinv,  " +
        					" sq.variationchangesperweek,  " +
        					" sq.variationmaxfreeinv,  " +
        					" sq.variationrentedperpiece,  " +
        					" sq.variationfreeissuedcircinv,  " +
        					" sq.variationcogcircinv,  " +
        					" sq.variationfreeseasoncircinv,  " +
        					" sq.variationbeyondlifetimecirc,  " +
        					" ?, " +
        					" ?, " +
        					" sq.qtyrentedother,  " +
        					" sq.variationrentedother, " +
        					" sq.qtycustomerrentstop,  " +
        					" sq.variationqtycustomerrentstop, " +
        					" sq.qtyrentstop,  " +
        					" sq.variationqtyrentstop, " +
        					" sq.emblemtemplate_id, " +
        					" sq.qtyrentemblem, " +
        					" sq.variationqtyrentemblem, " +
        					" sq.qtyreplacement,  " +
        					" sq.variationqtyreplacement, " +
        					" sq.qtyassigned,  " +
        					" sq.variationqtyassigned, "+
        					"sq.qtyrenteddepositstock ,"+
        					"sq.variationrenteddepositstock ,"+
        					"sq.qtysubstitute ,"+
        					"sq.variationqtysubstitute ,"+
        					"sq.chargeafterdepreciation, "+
        					" ? "+  // sqHeader.getYear()*100 + sqHeader.getWeek()  (yearweek)
        					" from sqitemincirculation sq where sq.statusquoheader_id = ?) ");     
        			break;
        			
        	// Copy to sqsetincirculation		
        		case 2:
        			// Four placeholders: newId, system user, timestamp and oldId.
        			stmtIns = con.prepareStatement( 
        					"insert into sqsetincirculation (sqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, product_link_id, "+  
        	       			 " sizedefinition_link_id, finishingmethod_id, changesperweek, numberemploymentscharge, numberemploymentsfree, "+
        	                 " maxinv, totalcircinv, freemaxinv, freecircinv, variationemploymentscharge, variationemploymentsfree, "+
        	                 " variationmaxinv, variationfreemaxinv, variationfreecircinv, systemuser_id, timestamp, "+
        	                 " variationtotalcircinv, numberemplcustrentstop, variationemplcustrentstop, numberemploymentsrentstop, "+
        	                 " variationemploymentsrentstop, weareremployment_link_id) " +                
                            	" (select seq_sqsetincirculation.nextval, "+
        	                     "     ?, "+
                                "       sq.customer_link_id, " +
                                "       sq.department_link_id, " +
                                "       sq.distributionpoint_link_id, " +
                                "       sq.product_link_id, " +
                                "       sq.sizedefinition_link_id, " +
                                "       sq.finishingmethod_id, " +
                                "       sq.changesperweek, " +
                                "       sq.numberemploymentscharge, " +
                                "       sq.numberemploymentsfree, " +
                                "       sq.maxinv, " +
                                "       sq.totalcircinv, " +
                                "       sq.freemaxinv, " +
                                "       sq.freecircinv, " +
                                "       sq.variationemploymentscharge, " +
                                "       sq.variationemploymentsfree, " +
                                "       sq.variationmaxinv, " +
                                "       sq.variationfreemaxinv, " +
                                "       sq.variationfreecircinv, " +
        	                    "       ?, "+
        	                    "       ?, "+
                                "       sq.variationtotalcircinv, " +
                                "       sq.numberemplcustrentstop, " +
                                "       sq.variationemplcustrentstop, " +
                                "       sq.numberemploymentsrentstop, " +
                                "       sq.variationemploymentsrentstop, " +
                                "       sq.weareremployment_link_id " +
                                "   from sqsetincirculation sq "+
        			            " where sq.statusquoheader_id = ?) ");           
        			break;	
        		
        	// Copy to sqwearer		
        		case 3: 
        			// Here statusquoheader_id follows systemuser_id and timestamp in the column
        			// list, so the three bound values come in a different order and the second
        			// switch has a separate case 3.
        			stmtIns = con.prepareStatement( 
        					"insert into sqwearer  (sqwearer_id, customer_link_id, department_link_id, distributionpoint_link_id, activewearers, "+
        							"activewearerswithgarm, inactivewearers, lockersinuse, variationactivewearers, variationinactivewearers, "+ 
        	                        "variationlockersinuse, systemuser_id, timestamp, statusquoheader_id, activeemployments, activeemploymentswithgarm, "+
        	                        " variationactivewearerswithgarm, inactiveemployments, variationactiveemployments, variationactiveemploywithgarm, "+
        	                        "variationinactiveemployments, wearerfunction_id, activewearerswithfunction, variationactivewearerswithfunc) " +
        							"(select seq_sqwearer.nextval, sq.customer_link_id, sq.department_link_id, sq.distributionpoint_link_id, sq.activewearers, "+
        	                        "sq.activewearerswithgarm, sq.inactivewearers, sq.lockersinuse, sq.variationactivewearers, sq.variationinactivewearers, "+
        	                        "sq.variationlockersinuse, ?, ?, ?, sq.activeemployments, sq.activeemploymentswithgarm, "+
        	                        "sq.variationactivewearerswithgarm, sq.inactiveemployments, sq.variationactiveemployments, sq.variationactiveemploywithgarm, "+
        	                        "sq.variationinactiveemployments, sq.wearerfunction_id, sq.activewearerswithfunction, sq.variationactivewearerswithfunc "+
        	                        "from sqwearer sq where sq.statusquoheader_id = ?) ");
        			break;
        			
        	// Copy to sqstockquantity		
        		case 4: 
        			stmtIns = con.prepareStatement( 
        					"insert into sqstockquantity (sqstockquantity_id, statusquoheader_id, stockroom_id, customer_link_id, product_link_id, sizedefinition_link_id, "+
        	                        "stockunique, qtyonstock, qtyuniquewithmodif, qtynew, qtyused, qtynewreserved, qtyusedreserved, qtyordered, qtyassignednew, qtyassignedused, "+ 
        	                        "qtysalenew, qtysaleused, qtyreceivednew, qtyreceivedused, qtyreturnedfromcircnew, qtyreturnedfromcircused, "+
        	                        "qtyragfromstocknew, qtyragfromstockused, qtyreturntosuppliernew, qtyreturntosupplierused, systemuser_id, timestamp, customerowned) " +
        							"(select seq_sqstockquantity.nextval, ?, sq.stockroom_id, sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, "+
        	                                "sq.stockunique, sq.qtyonstock, sq.qtyuniquewithmodif, sq.qtynew, sq.qtyused, sq.qtynewreserved, sq.qtyusedreserved, sq.qtyordered, sq.qtyassignednew, sq.qtyassignedused, "+
        	                                "sq.qtysalenew, sq.qtysaleused, sq.qtyreceivednew, sq.qtyreceivedused, sq.qtyreturnedfromcircnew, sq.qtyreturnedfromcircused, "+
        	                                "sq.qtyragfromstocknew, sq.qtyragfromstockused, sq.qtyreturntosuppliernew, sq.qtyreturntosupplierused, ?, ?, sq.customerowned from sqstockquantity sq where sq.statusquoheader_id = ?) " );
        			break;
        			
        	// Copy to sqstockcharge		
        		case 6:
        			stmtIns = con.prepareStatement( 
        					"insert into sqstockcharge (sqstockcharge_id, statusquoheader_id, customer_link_id, product_link_id, sizedefinition_link_id, quantity, "+
        							" systemuser_id, timestamp, invoiceheader_id, qtygeneralstocknew,   qtygeneralstockused,    qtycustomerrelatednew,    qtycustomerrelatedused,  "+  
        					        "  qtycustomerownednew,    qtycustomerownedused,    qtyleasedstocknew,    qtyleasedstockused) " +
        							"(select seq_sqstockcharge.nextval, ?, sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.quantity, "+
        					 "?, ?, sq.invoiceheader_id, sq.qtygeneralstocknew, sq.qtygeneralstockused, sq.qtycustomerrelatednew, sq.qtycustomerrelatedused, "+
        					 "sq.qtycustomerownednew, sq.qtycustomerownedused, sq.qtyleasedstocknew, sq.qtyleasedstockused "+
        	                          "from sqstockcharge sq where sq.statusquoheader_id = ?) ");
        			break;	
        			
        	// Copy to sqmatincirculation		
        		case 7: 
        			stmtIns = con.prepareStatement( 
        					"insert into sqmatincirculation (sqmatincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "+
        					 "qtyrented, qtyfreeseason, qtyrentstop, variationqtyrented, variationqtyfreeseason, variationqtyrentstop, systemuser_id, timestamp) " +
        							"(select seq_sqmatincirculation.nextval, ?, "+
        							"sq.customer_link_id, "+
        							" sq.department_link_id, "+
        							" sq.distributionpoint_link_id, "+
        							"sq.product_link_id, "+
        							"sq.sizedefinition_link_id, "+
        							"sq.finishingmethod_id, "+
        							"sq.qtyrented, "+
        							"sq.qtyfreeseason, "+
        							"sq.qtyrentstop, "+
        							"sq.variationqtyrented, "+
        							"sq.variationqtyfreeseason, "+
        							"sq.variationqtyrentstop, "+
        							"?, "+
        							"? "+
        							"from sqmatincirculation sq where sq.statusquoheader_id = ?) ");
        			break;   
        			
   		
        		// Types 9, 13 and 14 copy their rows with the same four-placeholder layout as
        		// types 2, 4, 6 and 7.
        		case 9:
        			stmtIns = con.prepareStatement( 
        					"insert into sqcostspba (sqcostspba_id, statusquoheader_id,customer_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "+
        					  "processedqty, processingcostprice, circulatinginventory, merchandisecostprice, soldqty, purchasecostprice, residualvalue, systemuser_id, "+
        					  " timestamp) "+
        	                  "(select seq_sqcostspba.nextval, ?, customer_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "+
        	                  " processedqty, processingcostprice, circulatinginventory, merchandisecostprice, soldqty, purchasecostprice, "+
        	                  " residualvalue, ?, ?  "+
        	                  " from sqcostspba sq where sq.statusquoheader_id = ?) " );
        			break;
        			
        		case 13:
        			stmtIns = con.prepareStatement( 
        					"insert into sqmaxitemincirculation (sqmaxitemincirculation_id, statusquoheader_id,costcenter_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "+
        					   "qtyrentedperpiece, qtyplusadjust, systemuser_id, timestamp) "+
        	                   "(select seq_sqmaxitemincirculation.nextval, ?, costcenter_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "+
        	                   " qtyrentedperpiece, qtyplusadjust,  "+
        	                   "?, ? "+
        	                   " from sqmaxitemincirculation sq where sq.statusquoheader_id = ?) " );
        			break;

        		case 14:
        			stmtIns = con.prepareStatement( 
        					"insert into sqaraging (sqaraging_id, statusquoheader_id, customer_link_id, currency_id, amountcurrent, amount30, amount60, amount90, "+
        				   "  amount120, unappliedcreditamount, systemuser_id, timestamp) "+
                           "(select seq_sqaraging.nextval, ?, customer_link_id, currency_id, amountcurrent, amount30, amount60, amount90, "+
                           "amount120, unappliedcreditamount, ?, ? "+
                           "from sqaraging sq where sq.statusquoheader_id = ?) ");
        			break;
        			
        	}
        	
        	// For some status quote types pass year / week and for others not 
        	switch (type)
        	{
        	    // Status quote types needing year / week
        		case 1: 
        			stmtIns.setLong( 1, newId );
                	stmtIns.setLong( 2, getSysUserID()  );
                	stmtIns.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                	// yearweek is year * 100 + week, so the last two digits always hold the week;
                	// week 7 ends in 07.
                	stmtIns.setInt(4, sqHeader.getYear()*100 + sqHeader.getWeek());
                	stmtIns.setLong(5, oldId);
        			break;
        			
            	// Status quote types not needing year / week		
        		case 2:
        		case 4:
        		case 6:
        		case 7: 
        		case 9:
        		case 13:
        		case 14:
        		
        			// For these types the new header id is the first placeholder and oldId the
        			// last, with user and time in between.
        			stmtIns.setLong( 1, newId );
                	stmtIns.setLong( 2, getSysUserID()  );
                	stmtIns.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                	stmtIns.setLong(4, oldId);
        			break;
        	
            	// 	Status quote type with more arguments		
        		case 3: 
                	// Order matches the sqwearer column list: user, time, new header id, then
                	// oldId in the WHERE clause.
                	stmtIns.setLong( 1, getSysUserID()  );
                	stmtIns.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                	stmtIns.setLong( 3, newId );
                	stmtIns.setLong( 4, oldId );
        			break;
        			
        		// There are no other status quote types to be handled     			
            }

        	// stmtIns stays null for types without a case above.
        	if (stmtIns != null) {
        	    stmtIns.executeUpdate();
        	}

        }
        catch (SQLException ex)
        {
            // A failed copy is handed to ExceptionHandlerServer.handle; the statement is still
            // closed in finally.
            ExceptionHandlerServer.handle(ex);
        } finally {
        	// Close errors are passed to the handler instead of escaping directly from the finally
        	// block.
        	try {
        		if (stmtIns != null) {
        			stmtIns.close();
        		}
        	} catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
		}
    }

    
    // Load years and weeks for certain status quote type
    @Override
    public ArrayList getAllYearsWeeksForSQType( int sqType ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement =
            	"select distinct year,week from statusquoheader a where statusquotype = ? order by year desc, week desc ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setInt( 1, sqType );
            
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while ( rs.next() )
            {
                StatusQuoHeader statusquoheader = new StatusQuoHeader();
                statusquoheader.setYear(rs.getInt(1));
                statusquoheader.setWeek(rs.getInt(2));
                al.add(statusquoheader);
            }
            
            return al;
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }    

    
 // Load last SQ
    @Override
    public StatusQuoHeader getLastSQForSQType( int sqType, long invoiceBusinessUnitID, Date fromDate, Date toDate, ArrayList subTypes) throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try
    	{
    		String sqlStatement =
    				"select a.year, a.week, a.statusquodate from statusquoheader a " +
    						"where a.statusquotype = ? and " +
    						"a.statusquodate >= ? and a.statusquodate <= ? " +
    						( invoiceBusinessUnitID > 0 ?  " and a.invoicebusinessunit_id = ? " : "" );
    		// One placeholder per subtype: for three subtypes the text becomes in ( ? , ? , ? ),
    		// the first added here and two more in the loop.
    		if ( subTypes != null && subTypes.size() > 0)
    		{
    			sqlStatement += " and a.subtype in ( ? ";
    			StringBuilder sb = new StringBuilder(sqlStatement);
    			for (int i = 1; i <= subTypes.size()-1; i++ )
    			{
    				sb.append(", ? ");
    			}
    			sqlStatement= sb.toString();
    			sqlStatement += " ) ";
    		}
    		// Ordering is by year and week only, so among headers in the same week the one
    		// returned is not fixed.
    		sqlStatement += "order by year desc, week desc ";

    		stmt = con.prepareStatement( sqlStatement );
    		int index = 1;
    		stmt.setInt( index++, sqType );
    		stmt.setDate( index++, fromDate );
    		stmt.setDate( index++, toDate );

    		if ( invoiceBusinessUnitID > 0 )
    			stmt.setLong( index++, invoiceBusinessUnitID );
    		if ( subTypes != null && subTypes.size() > 0)
    		{
    			for (int i = 0; i <= subTypes.size()-1; i++ )
    			{
    				// Each list element is cast to Integer, so the list must hold Integer values.
    				stmt.setInt( index++, (Integer) subTypes.get(i) );
    			}
    		}

    		rs = stmt.executeQuery();

    		new ArrayList(rs.getFetchSize());
    		if(! rs.next() ) {
    			return null;
    		} else  {
    			StatusQuoHeader statusquoheader = new StatusQuoHeader();
    			statusquoheader.setYear(rs.getInt(1));
    			statusquoheader.setWeek(rs.getInt(2));
    			statusquoheader.setStatusQuoDate(rs.getDate(3));
    			return statusquoheader;
    		}
    	} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    	return null;
    }   
    
    /**
     * After a header is stored, copies its year and week into the yearweek of its
     * sqitemincirculation lines, using year * 100 + week as in duplicateStatusQuoHeaderLines;
     * other types need no follow-up.
     */
    @Override
	protected void actionsAfterStorePO(StatusQuoHeader obj) throws ServerArchipelException {
		StatusQuoHeader sqHeader = obj;
		
		if( sqHeader.getStatusQuoType() != 1 ) {
			return;
		}
		
		// only for status quo type 1 (items in circulation)
		Connection con = null;
		PreparedStatement stmt = null;
    
        try {
        
        	con = Transaction.getConnection();
        	
        	// update sqitemincirculation.yearweek
			stmt = con.prepareStatement("update sqitemincirculation sqi set sqi.yearweek = ? where sqi.statusquoheader_id = ?");
			stmt.setInt(1, sqHeader.getYear()*100 + sqHeader.getWeek());
	        stmt.setLong(2, sqHeader.getID());
	        stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
    		DbUtils.close(stmt);
        }

	}

}
