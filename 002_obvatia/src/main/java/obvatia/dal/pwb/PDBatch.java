/*
 * Reads and writes rows of the BATCH table for the Batch business object, always on the connection
 * that Transaction.getConnection() returns. The constructor fills the inherited CREATE, STORE,
 * REMOVE, LOAD and LOCK_AND_GET_UPD_INFO statement texts. createOrStore and loadInfo bind and read
 * values in exactly the column order of those strings, so a column change must be made in the SQL
 * text and in the matching index sequence together. The list queries join customer, colour, day,
 * route, user and master-batch rows, while per-row extras such as delivery note counts, scan
 * percentages and resident delivery note status come from separate small queries. Batch numbers
 * come from getNextAvailableBatchNumber and getLowestFreeBatchNumber, and createOrStore falls back
 * to the latter when an insert hits a duplicate key. Most methods hand SQL failures to
 * ExceptionHandlerServer.handle and then return a default such as null, false, 0 or 1.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PresortBatch;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for Batch persistence. Of the two delegate fields below, loadDetails uses
 * only pdCustomer and getRDNStatus uses only pdClientDeliveryNote. No connection is held between
 * calls; each query fetches the transaction's connection when it runs.
 */
@Repository
public final class PDBatch extends PersistenceDelegate<Batch> implements IPDBatch {
    
    /**
     * Supplies the reduced customer record that loadDetails puts in place of the bare Customer
     * built from CUSTOMER_LINK_ID.
     */
    private IPDCustomer pdCustomer;
    /**
     * Asked by getRDNStatus for the packing note status codes of the batch's client delivery
     * notes, but only when the batch has no presort batches.
     */
    private IPDClientDeliveryNote pdClientDeliveryNote;
    

    /**
     * Builds the statement texts once per instance. CREATE lists BATCH_ID first, while STORE puts
     * it last in the WHERE clause. That is why createOrStore binds the ID at position 1 only when
     * creating, and appends it after all other values only when storing.
     */
    public PDBatch() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }    
    
    /**
     * Runs before a batch row is deleted. The batch is loaded to learn its bulk master batch; when
     * that master is a different row, it is removed first, so deleting a batch that points to a
     * bulk master also deletes the master. The ID comparison stops a batch that names itself as
     * master from removing itself.
     */
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        Batch batch = new Batch(id);
        loadInfo(batch);
        if(batch.getBulkMasterBatch() != null && batch.getBulkMasterBatch().getID() != id) {
            remove(batch.getBulkMasterBatch().getID());
        }
    }    
    
    /**
     * Returns full Batch objects for a selection, each carrying joined customer, colour, day,
     * user, employee, route and master-batch values. Per-row counts and scan percentages are
     * added, plus the resident delivery note status when the RESIDENTDELNOTE module is present. A
     * pseudo-condition named batchForPresortCustomer is taken out of the criteria and turned into
     * extra SQL, whose binds come after the regular condition binds.
     */
    public ArrayList<Batch> getCollection(SelectionCriteria sc) 
            throws ServerArchipelException {
    	
    	boolean hasRESIDENTDELNOTE = false;
    
    	try {
    		
    		// A failure in the module lookup is only handed to the exception handler. The flag
    		// then stays false, and the RDN status is not computed for any row.
    		hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
    	}catch(Exception e) {
    		
    		ExceptionHandlerServer.handle(e);
    	}

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Batch> al = null;
        try {
            String sqlStatement = getSQLSelectAll();       
            
            // The condition is removed from the caller's SelectionCriteria before getSQLWhere
            // runs. As a result, the generic WHERE builder never sees it, and getNoConditions
            // below no longer counts it. The caller's object stays changed after this call.
            SelectionCriteria.ConditionObject co = sc == null ? null : sc.getAndRemoveCondition("batchForPresortCustomer"); 
            long customerID = -1;
            if(co != null) {
                customerID = ((Long)co.value).longValue();
            }
            
            String sqlWhere = getSQLWhere(sc);
                        
            // Keeps batches with status 0 whose customer is empty or equals the given customer,
            // plus batches with status 1 for exactly that customer. NVL makes a null
            // CUSTOMER_LINK_ID compare equal by replacing it with the customer ID itself. When the
            // criteria produced no clause, the string starts with the customer filter instead of a
            // leading AND.
            if(customerID > 0) {
                sqlWhere = new StringBuilder((sqlWhere == null ? "" : sqlWhere + " AND"))
                        .append(" ((A.STATUS = ? AND NVL(A.CUSTOMER_LINK_ID, ?) = ?)\n")
                        .append("       OR\n")
                        .append("       (A.STATUS = ? AND A.CUSTOMER_LINK_ID = ?)) ").toString();
            }
            
            // The base SELECT ends in where 0 = 0, so any clause can be appended after AND.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());                
            }            
            
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            
            // The customer binds follow the regular condition binds. Example: with two ordinary
            // conditions at positions 1 and 2, the five customer values take positions 3 to 7, in
            // the order status 0, customer, customer, status 1, customer.
            int idx = sc == null ? 1 : (sc.getNoConditions() + 1);
            
            if(customerID > 0) {
                stmt.setInt(idx++, 0);
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, customerID);
                stmt.setInt(idx++, 1);
                stmt.setLong(idx++, customerID);                
            }
                        
            rs = stmt.executeQuery();
            // getFetchSize is only the driver's fetch hint. It is used here as the initial list
            // capacity and does not limit how many rows are read.
            al = new ArrayList<Batch>(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read strictly in the order getSQLSelectAll lists them. Each nullable
                // foreign key is read with getLong and then checked with wasNull, because getLong
                // returns 0 for SQL NULL.
                int index = 1;
                Batch batch = new Batch(rs.getLong(index++));
                
                long businessUnitID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setBusinessUnit(null);
                } else {
                    batch.setBusinessUnit(new BusinessUnit(businessUnitID));
                }
                batch.setYear(rs.getInt(index++));
                batch.setWeek(rs.getInt(index++));
                batch.setBatchNumber(rs.getLong(index++));
                batch.setBatchCode(rs.getString(index++));
                long dayID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setDay(null);
                } else {
                    batch.setDay(new Day(dayID));
                }
                batch.setBatchDate(rs.getDate(index++));
                batch.setOrigin(rs.getInt(index++));
                batch.setStatus(rs.getInt(index++));
                batch.setExtrahandling("Y".equals(rs.getString(index++)));
                long bulkMasterBatchID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setBulkMasterBatch(null);
                } else {
                    batch.setBulkMasterBatch(new Batch(bulkMasterBatchID));
                }
                batch.setClosingDate(rs.getDate(index++));
                long closingUserID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setClosingUser(null);
                } else {
                    batch.setClosingUser(new SysUserProfile(closingUserID));
                }

                long customerLinkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setCustomer(null);
                } else {
                    batch.setCustomer(new Customer(customerLinkID));
                }
                long batchColorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setBatchColor(null);
                } else {
                    batch.setBatchColor(new BatchColor(batchColorID));
                }                

                batch.setSystemUserID(rs.getLong(index++));
                batch.setTimestamp(rs.getTimestamp(index++));

                long employeeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    batch.setEmployee(new Employee(employeeID));
                } else {
                    batch.setEmployee(null);
                }
                long routeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    batch.setRoute(new Route(routeID));
                } else {
                    batch.setRoute(null);
                }
                
                // Name and number come from the outer-joined CUSTOMER row. When there is no
                // customer, both columns are skipped so the index stays aligned with the select
                // list.
                if (batch.getCustomer() != null) {
                    batch.getCustomer().setName(rs.getString(index++));
                    batch.getCustomer().setNumber(rs.getLong(index++));
                } else {
                    index++;
                    index++;
                }
                
                // Colour and day need no null checks here. The select uses inner joins on
                // BATCHCOLOR and DAY, so every returned row has both IDs set, and both objects
                // were created above.
                batch.getBatchColor().setBatchColorNumber(rs.getInt(index++));
                batch.getBatchColor().setDescription(rs.getString(index++));
                
                batch.getDay().setDayNumber(rs.getByte(index++));
                // The day description and code come from two subselects in the current session
                // language. Both are stored under that same language, one as the description and
                // one as the code.
                batch.getDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), 
                        rs.getString(index++)));
                batch.getDay().addCode(new DescriptionObject('X', getSession().getCurrentLanguage(), 
                        rs.getString(index++)));
                
                // The closing user name is SYSTEMUSER.USERNAME from the outer join. Each optional
                // lookup below skips its column when the related object is absent, keeping later
                // reads aligned.
                if (batch.getClosingUser() != null) {
                    batch.getClosingUser().setName(rs.getString(index++));
                } else {
                    index++;
                }                
                
                if (batch.getEmployee() != null) {
                    batch.getEmployee().setName(rs.getString(index++));
                } else {
                    index++;
                }
                
                if (batch.getRoute() != null) {
                    batch.getRoute().setDescription(rs.getString(index++));
                } else {
                    index++;
                }

                // The master batch number comes from the self-join on BATCH under alias A2.
                if (batch.getBulkMasterBatch() != null) {
                    batch.getBulkMasterBatch().setBatchNumber(rs.getLong(index++));
                } else {
                    index++;
                }
                
                batch.setDirectInvoiceTimestamp(rs.getTimestamp(index++));
                
                batch.setDeliveryDate(rs.getDate(index++));
                
                batch.setSequenceNumber(rs.getInt(index++));
                
                batch.setRemark(rs.getString(index++));
                
                batch.setInfection("Y".equals(rs.getString(index++)));
                
                // The delivery note count needs a separate query per row. The two columns read
                // next already come from subselects in the main query.
                batch.setCountDelNote(getCountDelNote(batch.getID()));
                
                batch.setNoOfDistinctClientDeliveryNoteDeliveryDates(rs.getInt(index++)) ;
                
                batch.setMinClientDeliveryNoteDeliveryDate(rs.getDate(index++)) ;
                
	            	// Three more queries per row count the scans of transaction types 1, 6 and 2
	            	// for the batch. The percentages are the second and third counts divided by
	            	// the first. Example: 200, 150 and 50 scans give 75.0 sorted and 25.0
	            	// outscanned. With no type-1 scans both stay 0 instead of dividing by zero,
	            	// and nothing caps either value at 100.
	            	long inscans = getCountScans(batch.getID(), 1L);
	            	long sortscans = getCountScans(batch.getID(), 6L);
	            	long outscans = getCountScans(batch.getID(), 2L);
	            	
	            	double percentageSorted = 0;
	            	if(inscans>0) {
	            		
	            		percentageSorted = (double) sortscans / inscans * 100;
	            	}
	
	            	double percentageOutscanned = 0;
	            	if(inscans>0) {
	            		
	            		percentageOutscanned = (double) outscans / inscans * 100;
	            	}
	            	
	            	batch.setPercentageSorted(percentageSorted);
	            	batch.setPercentageOutscanned(percentageOutscanned);

	            	// getRDNStatus runs its own queries, so with the module present each row costs
	            	// further round trips.
	            	if(hasRESIDENTDELNOTE) {
	            		
	            		batch.setRdnStatus(getRDNStatus(batch.getID()));
	            	}

                al.add(batch);
            }
        } catch(SQLException e) {
        	// If the handler returns instead of throwing, the method returns the list read so far.
        	// That list is null when the failure happened before the query produced a result set.
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }
    
    /**
     * Fills a Batch from the single-row LOAD statement prepared by the caller. It binds the ID at
     * position 1 and reads from column 2 on, because column 1 is BATCH_ID itself. A missing row
     * raises an SQLException with the NO_DATA_FOUND code. Only BATCH columns and the two
     * delivery-date subselects are read, so related objects hold IDs only until loadDetails or
     * loadExtraInfo completes them.
     */
    public void loadInfo(PreparedStatement stmt, Batch po) throws Exception {

        int index = 1;
        Batch batch = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, batch.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                long businessUnitID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setBusinessUnit(null);
                } else {
                    batch.setBusinessUnit(new BusinessUnit(businessUnitID));
                }
                batch.setYear(rs.getInt(index++));
                batch.setWeek(rs.getInt(index++));
                batch.setBatchNumber(rs.getLong(index++));
                batch.setBatchCode(rs.getString(index++));
                long dayID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setDay(null);
                } else {
                    batch.setDay(new Day(dayID));
                }
                batch.setBatchDate(rs.getDate(index++));
                batch.setOrigin(rs.getInt(index++));
                batch.setStatus(rs.getInt(index++));
                batch.setExtrahandling("Y".equals(rs.getString(index++)));
                long bulkMasterBatchID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setBulkMasterBatch(null);
                } else {
                    batch.setBulkMasterBatch(new Batch(bulkMasterBatchID));
                }
                batch.setClosingDate(rs.getDate(index++));
                long closingUserID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setClosingUser(null);
                } else {
                    batch.setClosingUser(new SysUserProfile(closingUserID));
                }

                long customerLinkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setCustomer(null);
                } else {
                    batch.setCustomer(new Customer(customerLinkID));
                }
                long batchColorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    batch.setBatchColor(null);
                } else {
                    batch.setBatchColor(new BatchColor(batchColorID));
                }                

                batch.setSystemUserID(rs.getLong(index++));
                batch.setTimestamp(rs.getTimestamp(index++));

                long employeeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    batch.setEmployee(new Employee(employeeID));
                } else {
                    batch.setEmployee(null);
                }
                long routeID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    batch.setRoute(new Route(routeID));
                } else {
                    batch.setRoute(null);
                }
                
                batch.setDirectInvoiceTimestamp(rs.getTimestamp(index++));
                
                batch.setDeliveryDate(rs.getDate(index++));
                
                batch.setSequenceNumber(rs.getInt(index++));
                
                batch.setRemark(rs.getString(index++));
                
                batch.setInfection("Y".equals(rs.getString(index++)));                
                
                // These are the number of distinct delivery dates and the earliest delivery date
                // among the batch's client delivery notes. With no notes, the count is 0 and the
                // date is null.
                batch.setNoOfDistinctClientDeliveryNoteDeliveryDates(rs.getInt(index++)) ;
                batch.setMinClientDeliveryNoteDeliveryDate(rs.getDate(index++)) ;
                
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Completes the related objects that loadInfo left as bare IDs. The customer becomes its
     * minimal record, with residential settings loaded by the same customer ID. The master batch
     * is loaded through loadInfo, and the colour and route are loaded generically; each step runs
     * only when that object is present.
     */
    public void loadDetails(Batch po) throws ServerArchipelException {
        Batch batch = po;        
        if (batch.getCustomer() != null) {
            batch.setCustomer(pdCustomer.getCustomerMinimalInfo(batch.getCustomer().getID()));
            
            CustomerResidentialSettings crs = new CustomerResidentialSettings(batch.getCustomer().getID());
            genericLoadInfo(crs);
            batch.getCustomer().setCustomerResidentialSettings(crs);
        }
        if (batch.getBulkMasterBatch() != null) {
            loadInfo(batch.getBulkMasterBatch());
        }
        if (batch.getBatchColor() != null) {
            genericLoadInfo(batch.getBatchColor());
        }
        if (batch.getRoute() != null) {
            genericLoadInfo(batch.getRoute());

            // The driving day's number is set from its ID cast to byte, so day IDs are used
            // directly as day numbers; an ID of 3 gives day number 3.
            batch.getRoute().getDrivingDay()
                    .setDayNumber((byte) batch.getRoute().getDrivingDay()
                    .getID());
        }
    }            

    /**
     * Shared by create and store. The bind order follows the INSERT column list after BATCH_ID,
     * which is also the SET order of the UPDATE, so one sequence serves both and only the ID
     * placement differs. On create, the new ID is set on the Batch and returned; on store, 0 is
     * returned.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, 
        boolean createOperation) throws Exception {
       long id = 0;
       int index = 1;
       Batch batch = (Batch) po;
       if (createOperation) {
           try {
                // Any failure from getTableNextID is replaced by an SQLException carrying the
                // localized message, so the original cause does not reach the caller.
                id = getTableNextID(Transaction.getConnection(), "BATCH");
           } catch (Exception ex) {
               throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
           }
           batch.setID(id);
           stmt.setLong(1, batch.getID());
           index++;
       }
        if (batch.getBusinessUnit() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, batch.getBusinessUnit().getID());
        }
        index++;
        stmt.setInt(index++, batch.getYear());
        stmt.setInt(index++, batch.getWeek());
        stmt.setLong(index++, batch.getBatchNumber());
        stmt.setString(index++, batch.getBatchCode());
        if (batch.getDay() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, batch.getDay().getID());
        }
        index++;
        stmt.setDate(index++, batch.getBatchDate());
        stmt.setInt(index++, batch.getOrigin());
        stmt.setInt(index++, batch.getStatus());
        stmt.setString(index++, batch.isExtrahandling() ? "Y" : "N");
        if (batch.getBulkMasterBatch() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, batch.getBulkMasterBatch().getID());
        }
        index++;
        stmt.setDate(index++, batch.getClosingDate());
        if (batch.getClosingUser() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, batch.getClosingUser().getID());
        }
        index++;
        if (batch.getCustomer() != null) {
            stmt.setLong(index++, batch.getCustomer().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (batch.getBatchColor() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, batch.getBatchColor().getID());
        }
        index++;
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is written as the current time, not taken from the Batch. Together with the
        // user ID bound just before, it fills the two columns that the lock statement selects.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (batch.getEmployee() != null) {
            stmt.setLong(index++, batch.getEmployee().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        if (batch.getRoute() != null) {
            stmt.setLong(index++, batch.getRoute().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setTimestamp(index++, batch.getDirectInvoiceTimestamp());

        // A null delivery date is bound explicitly as DATE. The other date, timestamp and string
        // values go to the setters as they are.
        if (batch.getDeliveryDate() == null) {
            stmt.setNull(index++, java.sql.Types.DATE);
        } else {
            stmt.setDate(index++, batch.getDeliveryDate());
        }
        stmt.setInt(index++, batch.getSequenceNumber());
        stmt.setString(index++, batch.getRemark());
        stmt.setString(index++, batch.isInfection() ? "Y" : "N");

       if (!createOperation) {
           stmt.setLong(index++, po.getID());
       }
       int rows = 0;
       try {
           rows = stmt.executeUpdate();
       } catch (Exception e) {
           // Only a duplicate-key error during create is handled. The batch number is moved to the
           // next free one in the same year and week, and the whole insert is retried; every other
           // failure is rethrown unchanged.
           if ((e instanceof SQLException) && createOperation
                   && ExceptionHandlerServer.DUP_VAL_ON_INDEX == ((SQLException) e).getErrorCode()) {
               // Batch number 1 ends the attempt with INVALID_NUMBER. Because
               // getLowestFreeBatchNumber returns 1 when it finds nothing, this check also ends
               // the retry chain once no higher number is free.
               if(batch.getBatchNumber() == 1) {
                   throw new SQLException("Batch no 1 already exists, no other number available for the same week, year",
                           "", ExceptionHandlerServer.INVALID_NUMBER);
               }
               ExceptionHandlerServer.addToLogOnly("Batch number is already used, is changed in the save method to next number : ");
               
               // The search starts at the current number, so it returns the first gap at or after
               // it. Example: with 5, 6 and 7 used and 8 free in that week, a current number of 5
               // gives 8.
               long nextAvailableNo = getLowestFreeBatchNumber(stmt.getConnection(), true, batch.getYear(), 
                       batch.getWeek(), false, batch.getBatchNumber());
               batch.setBatchNumber(nextAvailableNo);
               
               ExceptionHandlerServer.addToLogOnly(" " + batch.getBatchNumber());
               
               // The retry reuses the same statement. Because createOperation is still true, it
               // draws a new BATCH ID before binding again.
               return createOrStore(stmt, batch, sysUserID, createOperation);
           } else {
               throw e;
           }
       }

       // An update that touched no row is reported with the NO_DATA_FOUND code, the same code
       // loadInfo uses for a missing row.
       if (!createOperation && rows == 0) {
           throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
       }

       return id;
   }
    
    /**
     * Insert path: returns the newly drawn ID, which createOrStore has also set on po.
     */
    public long create(PreparedStatement stmt, Batch po, long sysUserID) throws Exception {
       return createOrStore(stmt, po, sysUserID, true);
   }    
    
    /**
     * Update path: the returned 0 is discarded, and a row count of zero surfaces as an
     * SQLException from createOrStore.
     */
    public void store(PreparedStatement stmt, Batch po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
             
         
 
    /**
     * Base query for getCollection. It is an instance method because it embeds the session's
     * language ID as literal text in two subselects. The inner joins on BATCHCOLOR and DAY leave
     * out any batch without a colour or day, while every other related table is outer joined. The
     * trailing where 0 = 0 lets callers always append AND clauses.
     */
    private String getSQLSelectAll() {
        return new StringBuilder("select ")
            .append("A.BATCH_ID, A.BUSINESSUNIT_ID, A.YEAR, A.WEEK, A.BATCHNUMBER, ")
            .append("A.BATCHCODE, A.DAY_ID, A.BATCHDATE, A.ORIGIN, A.STATUS, ")
            .append("A.EXTRAHANDLING, A.BULKMASTERBATCH_ID, ")
            .append("A.CLOSINGDATE, A.CLOSINGUSER_ID, A.CUSTOMER_LINK_ID, ")
            .append("A.BATCHCOLOR_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.EMPLOYEE_ID, A.ROUTE_ID, ")
            .append("C.NAME, C.CUSTOMERNUMBER, ")
            .append("B.BATCHCOLORNUMBER, B.DESCRIPTION, ")
            .append("D.DAYNUMBER, ")            
            .append(getCFsDescriptionSubSelect("A.DAY_ID", "DAY", 
            getSession().getCurrentLanguage().getID()+ ""))
            .append(",(select code from day_desc where day_desc.day_id = a.day_id ")
            .append("and day_desc.language_id = ").append(getSession().getCurrentLanguage().getID()).append(")")
            .append(",S.USERNAME,E.NAME,R.DESCRIPTION,A2.BATCHNUMBER, A.DIRECTINVOICETIMESTAMP, ")
            .append("A.deliverydate, A.sequencenumber, A.remark, A.infection, \n")
            
            .append("       (SELECT COUNT(DISTINCT cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = A.BATCH_ID) ddates, \n")
            .append("       (SELECT MIN(cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = A.BATCH_ID) minDelDate \n")            
            
            .append("from BATCH A ")
            .append("left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ")
            .append("left outer join SYSTEMUSER S on A.CLOSINGUSER_ID = S.SYSTEMUSER_ID ")
            .append("left outer join EMPLOYEE E on A.EMPLOYEE_ID = E.EMPLOYEE_ID ")
            .append("left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ")
            .append("left outer join BATCH A2 on A.BULKMASTERBATCH_ID = A2.BATCH_ID ")
            .append("join BATCHCOLOR B on A.BATCHCOLOR_ID = B.BATCHCOLOR_ID ")
            .append("join DAY D on A.DAY_ID = D.DAY_ID ")
            .append("where 0 = 0 ").toString();
    }    
    
    /**
     * No table alias is used, so the two subselects correlate through the table name Batch. The
     * select order fixes the read order in loadInfo(PreparedStatement, Batch).
     */
    private static String getSQLSelectOneRecord() {
        return "select "
                    + "BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, "
                    + "BATCHCODE, DAY_ID, BATCHDATE, ORIGIN, STATUS, "
                    + "EXTRAHANDLING, BULKMASTERBATCH_ID, "
                    + " CLOSINGDATE, CLOSINGUSER_ID, CUSTOMER_LINK_ID, "
                    + "BATCHCOLOR_ID, SYSTEMUSER_ID, "
                    + " TIMESTAMP, EMPLOYEE_ID, ROUTE_ID, DIRECTINVOICETIMESTAMP, DELIVERYDATE, SEQUENCENUMBER, REMARK, INFECTION, "
                    
                    + "(SELECT COUNT(DISTINCT cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = Batch.BATCH_ID), "
                    + "(SELECT MIN(cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = Batch.BATCH_ID) "
                    
                    + "from BATCH where BATCH_ID = ?";
    }
    
    
    /**
     * The column list holds twenty-five columns and must match getParams(25). Adding a column
     * means raising that count and extending the bind sequence in createOrStore.
     */
    private static String getSQLInsert() {
        return new StringBuilder("insert into BATCH ( ")
                .append("BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, ")
                .append(" BATCHCODE, DAY_ID, BATCHDATE, ORIGIN, STATUS, ")
                .append("EXTRAHANDLING, BULKMASTERBATCH_ID, ")
                .append(" CLOSINGDATE, CLOSINGUSER_ID, CUSTOMER_LINK_ID, ")
                .append("BATCHCOLOR_ID, SYSTEMUSER_ID, ")
                .append(" TIMESTAMP, EMPLOYEE_ID, ROUTE_ID, DIRECTINVOICETIMESTAMP, ")
                .append("DELIVERYDATE, SEQUENCENUMBER, REMARK, INFECTION")
                .append(" ) values ( ")
                .append(getParams(25)).append(" )").toString();
    }
    
     /**
      * Same column order as the insert minus BATCH_ID, which is bound last for the WHERE clause.
      */
     private static String getSQLUpdate() {
        return "update BATCH set " 
                    + "BUSINESSUNIT_ID = ?, YEAR = ?, WEEK = ?, BATCHNUMBER = ?, "
                    +"BATCHCODE = ?, DAY_ID = ?, "
                    +"BATCHDATE = ?, ORIGIN = ?, STATUS = ?, "
                    +"EXTRAHANDLING = ?, BULKMASTERBATCH_ID = ?, "
                    + "CLOSINGDATE = ?,  CLOSINGUSER_ID = ?, CUSTOMER_LINK_ID = ?, "
                    + "BATCHCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, EMPLOYEE_ID = ?, ROUTE_ID = ?, "
                    + "DIRECTINVOICETIMESTAMP = ?, DELIVERYDATE = ?, SEQUENCENUMBER = ?, REMARK = ?, INFECTION = ? " 
                    + " where BATCH_ID = ? ";                    
    }

    
    private static final String getSQLDelete() {
        return "delete from BATCH where BATCH_ID = ? ";                    
    }
        
    /**
     * FOR UPDATE keeps the row locked until the surrounding transaction ends. The statement
     * returns the user and time columns that createOrStore writes.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from BATCH where "
                    + "BATCH_ID = ? for update " ;
    }     
    
    
    
    /**
     * Maps a Batch property name to an SQL column expression on alias A; batchTS maps to B.Origin
     * instead. The comparison is case-sensitive, and any other name throws
     * IllegalArgumentException. In dynamicGetCollection's diagnostic block, that exception is
     * caught and handed to the exception handler.
     */
    public String getDBColumnByProperty(String property){
        if(property.equals("year")) {
            return "A.YEAR";
        }
        else if(property.equals("week")) {
            return "A.WEEK";
        }
        else if(property.equals("batchDate")) {
            return "A.BATCHDATE";
        }
        else if(property.equals("batchNumber")) {
            return "A.BATCHNUMBER";
        }
        else if(property.equals("businessUnit")) {
            return "A.BUSINESSUNIT_ID";
        }
        else if(property.equals("bulkMasterBatch")) {
            return "A.Bulkmasterbatch_Id";
        }
        else if(property.equals("origin")) {
            return "A.Origin";
        }
        else if(property.equals("status")) {
            return "A.STATUS";
        }
        else if(property.equals("batchTS")) {
            return "B.Origin";
        }
        else throw new IllegalArgumentException("Wrong property : " + property);        
    }
    
    
    /**
     * Counts the client delivery notes pointing at the batch. COUNT always yields one row, so 0
     * comes back both for a batch without notes and, once the handler returns, for a failed query.
     */
    public int getCountDelNote(long batchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(1) from clientdeliverynote a where a.batch_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);

        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }   
    
    /**
     * Counts scans of one transaction type for the batch; the percentage code calls it with types
     * 1, 6 and 2. It returns 0 on failure once the handler returns.
     */
    public long getCountScans(long batchID, long transactionTypeID) throws ServerArchipelException {
        
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from residentialitemscan a where a.batch_id = ? and a.transactiontype_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, transactionTypeID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getLong(1);

        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }       
    
    
    /**
     * Summarises the client delivery note lines of a batch per product, size definition and
     * finishing method. For each group it returns the codes, descriptions in the session language,
     * the four summed quantities, and a correlated count of type-6 scans in the same batch for the
     * same three keys.
     */
    public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException  {
    Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        List<DTOProductInBatch> all = new ArrayList<DTOProductInBatch>();
        try {
            sqlStatement = 
                    new StringBuilder("select A.PRODUCT_LINK_ID, P.CODE,")
            		.append(getCFsDescriptionSubSelect("A.PRODUCT_LINK_ID", "PRODUCT_LINK", 
                     getSession().getCurrentLanguage().getID()+ "")).append(",")
                    .append("A.SIZEDEFINITION_LINK_ID, ")
                    .append("S.CODE,")
                    .append(getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", 
                     getSession().getCurrentLanguage().getID()+ "")).append(",")
                    .append("A.FINISHINGMETHOD_ID,")
                    .append("F.CODE,")
                    .append(getCFsDescriptionSubSelect("A.FINISHINGMETHOD_ID", "FINISHINGMETHOD", 
                     getSession().getCurrentLanguage().getID()+ "")).append(",")
                        .append("sum(A.QTYSCANNEDIN), sum(A.QTYCOUNTEDIN),")
                        .append("sum(A.QTYSCANNEDOUT), sum(A.QTYCOUNTEDOUT),")
                        .append ("(select count(*) from RESIDENTIALITEMSCAN C where C.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID ")
                        .append("and C.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_LINK_ID and ")
                        .append("A.FINISHINGMETHOD_ID = C.FINISHINGMETHOD_ID ")
                        .append("and C.TRANSACTIONTYPE_ID = ? and C.BATCH_ID = ? ) ")
                    .append("from CLIENTDELIVERYNOTELINE A , CLIENTDELIVERYNOTE B, PRODUCT_LINK P, SIZEDEFINITION_LINK S, ")
                    .append("FINISHINGMETHOD F ")
                    .append("where A.CLIENTDELIVERINOTE_ID = B.CLIENTDELIVERYNOTE_ID ")
                    .append("and B.BATCH_ID = ? and A.PRODUCT_LINK_ID = P.PRODUCT_LINK_ID ")
                    .append("and A.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_LINK_ID ")
                    .append("and A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID ")
                    .append("group by A.PRODUCT_LINK_ID, ")
                    .append("P.CODE,")
                    .append("A.SIZEDEFINITION_LINK_ID, ")
                    .append("S.CODE,")
                    .append("A.FINISHINGMETHOD_ID,")
                    .append("F.CODE").toString();
            stmt = con.prepareStatement(sqlStatement);
            // The subselect's two placeholders appear in the select list before the WHERE clause.
            // They therefore take positions 1 and 2, and the WHERE batch ID takes position 3.
            stmt.setLong(1, 6L);
            stmt.setLong(2, batchID);
            stmt.setLong(3, batchID);
            rs = stmt.executeQuery();
            int index = -1;
            while (rs.next()) {
                index = 1;
                DTOProductInBatch dto = new DTOProductInBatch();
                Product p = new Product(rs.getLong(index++));
                p.setCode(rs.getString(index++));
                p.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                SizeDefinition s = new SizeDefinition(rs.getLong(index++));
                s.setCode(rs.getString(index++));
                s.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                FinishingMethod fin = new FinishingMethod(rs.getLong(index++));
                fin.setCode(rs.getString(index++));
                fin.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                
                dto.setProduct(p);
                dto.setSizeDefinition(s);
                dto.setFinishingMethod(fin);
                dto.setQtyScannedIn(rs.getInt(index++));
                dto.setQtyCountedIn(rs.getInt(index++));
                dto.setQtyScannedOut(rs.getInt(index++));
                dto.setQtyCountedOut(rs.getInt(index++));
                dto.setQtyCheckpointScanned(rs.getInt(index++));
                all.add(dto);
            }
            // Returns an empty list, not null, when nothing matches or when the handler returns
            // after an SQLException.
            return all;
        } catch (SQLException e) {
        	
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;    
    }

    /**
     * Same query with no extra criteria.
     */
    public ArrayList getAllBatchesForTS(long businessUnitID, int year, 
            int week, int absDayOfWeek, ArrayList possibleStatuses) 
            throws ServerArchipelException {
        
        return getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, 
            possibleStatuses, null);
    }
    
    /**
     * Same query with no customer filter (-1) and without excluding scanned batches.
     */
    public ArrayList getAllBatchesForTS(long businessUnitID, int year, 
            int week, int absDayOfWeek, ArrayList possibleStatuses, 
            SelectionCriteria sc) 
            throws ServerArchipelException {
        
        return getAllBatchesForTS(businessUnitID, year, 
            week, absDayOfWeek, possibleStatuses, sc, -1, false);
    }

    /**
     * Lists the batches of one business unit, excluding origin 6, optionally narrowed by year and
     * week, customer, day, a status set and extra criteria. Clauses are appended in a fixed order,
     * and the binds below follow that same order: language, business unit, year, week, customer,
     * day, then the criteria. The status clause is appended without any bind being set here.
     */
    @Override
    public ArrayList getAllBatchesForTS(long businessUnitID, int year, 
            int week, int absDayOfWeek, ArrayList possibleStatuses, 
            SelectionCriteria sc, long customerID, boolean forSoilScanID) 
            throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Batch> result = null;
        try {
            String sqlStatus = getEquivalentORStatement("B.STATUS", possibleStatuses, false);

            // The year and week filter is added only when both values are positive, so passing 0
            // for either lists every year and week.
            String sqlStatement = 
                      new StringBuilder("select b.batch_id, b.day_id, b.batchcode, b.batchnumber, b.batchdate, b.year, b.week, \n")
                    .append("       b.batchcolor_id, bc.batchcolornumber, bc.description, bc.screencolor, \n")
                    .append("       b.customer_link_id, c.customernumber, c.name, \n")
                    .append("       b.status, (select count(1) from clientdeliverynote cdn where cdn.batch_id = b.batch_id), \n")
                    .append("       (select code from day_desc where day_desc.day_id = b.day_id and day_desc.language_id = ?) \n")
                    .append("       , b.BULKMASTERBATCH_ID, A2.BATCHNUMBER, b.route_id, br.routenumber, br.description, br.drivingday_id \n")
                    .append("from batch b left outer join customer c on b.customer_link_id = c.customer_id \n")
                    .append("             left outer join BATCH A2 on b.BULKMASTERBATCH_ID = A2.BATCH_ID \n")
                    .append("             left outer join route br on br.route_id = b.route_id, \n")
                    .append("batchcolor bc \n")
                    .append("where b.batchcolor_id = bc.batchcolor_id \n")
                    .append("      and b.businessunit_id = ? \n")
                    .append(year > 0 && week > 0 ? "      and b.year = ? and b.week = ? \n" : "")
                    .append("      and b.origin != ").append(6).append(" \n")
					.toString();

        // The customer filter is on the outer-joined C.CUSTOMER_ID, so it also drops batches
        // without a customer. A customerID of -1 disables both this filter and the descending ID
        // order added at the end.
        if(customerID > -1) {
            sqlStatement = new StringBuilder(sqlStatement)
                    .append("      and c.customer_id = ? \n")
            .toString();
        }
        
        // Keeps only batches in which no delivery note line has a scan linked to it as its outscan
        // line.
        if(forSoilScanID) {
            sqlStatement = new StringBuilder(sqlStatement)
                        .append("      and not exists \n")
                        .append(" (select cdnls.clientdelnotelinescan_id \n")
                        .append("          from clientdeliverynote     cdn, \n")
                        .append("               clientdeliverynoteline cdnl, \n")
                        .append("               clientdelnotelinescan  cdnls \n")
                        .append("         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id \n")
                        .append("           and cdnl.clientdeliverynoteline_id = cdnls.outscanclientdelnoteline_id \n")
                        .append("           and cdn.batch_id = b.batch_id) \n")
            .toString();
        }

        // absDayOfWeek is compared with DAY_ID directly, and -1 disables the filter.
        if (absDayOfWeek != -1) {
            sqlStatement = new StringBuilder(sqlStatement)
                    .append("      and b.day_id = ? \n")
                    .toString();
        }
        if (sqlStatus != null) {
            sqlStatement = new StringBuilder(sqlStatement)
                    .append("      and ").append(sqlStatus).append(" \n")
                    .toString();
        }              
        String sqlWhere = null;
        if(sc != null) {
            sqlWhere = getSQLWhere(sc);
            
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());                
            }                        
        }
                    
        if(customerID > -1) {
            sqlStatement = new StringBuilder(sqlStatement)
                    .append(" order by b.batch_id desc").toString();
        }                

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, businessUnitID);
            if(year > 0 && week > 0) {
                stmt.setInt(idx++, year);
                stmt.setInt(idx++, week);
            }
            if(customerID > -1) {
                stmt.setLong(idx++, customerID);
            }
            if (absDayOfWeek != -1) {
                stmt.setLong(idx++, absDayOfWeek);
            }
            
            if(sqlWhere != null) {
                // Criteria binds start right after the fixed ones, at whatever position idx has
                // reached.
                doBindVariables(idx, stmt, sc);
            }
            
            rs = stmt.executeQuery();

            result = new ArrayList<Batch>();
            Batch b;
            while (rs.next()) {
                idx = 1;
                b = new Batch(rs.getLong(idx++));
                b.setDay(new Day(rs.getLong(idx++)));
                b.setBatchCode(rs.getString(idx++));
                b.setBatchNumber(rs.getLong(idx++));
                b.setBatchDate(rs.getDate(idx++));
                b.setYear(rs.getInt(idx++));
                b.setWeek(rs.getInt(idx++));
                
                b.setBatchColor(new BatchColor(rs.getLong(idx++)));
                b.getBatchColor().setBatchColorNumber(rs.getInt(idx++));
                b.getBatchColor().setDescription(rs.getString(idx++));
                b.getBatchColor().setScreenColor(rs.getString(idx++));
                                
                // Customer number and name are read in that order here, the reverse of
                // getCollection. Both columns are skipped when there is no customer.
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    b.setCustomer(null);
                    idx++;
                    idx++;
                } else {
                    b.setCustomer(new Customer(id));
                    b.getCustomer().setNumber((rs.getLong(idx++)));
                    b.getCustomer().setName(rs.getString(idx++));
                }
                b.setStatus(rs.getInt(idx++));
        
                // The delivery note count comes from a subselect in the main query, so no per-row
                // query is needed.
                b.setCountDelNote(rs.getInt(idx++));

                b.getDay().addCode(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));


                long idMaster = rs.getLong(idx++);
                if (rs.wasNull()) {
                    b.setBulkMasterBatch(null);
                    idx++;
                } else {
                    b.setBulkMasterBatch(new Batch(idMaster));
                    b.getBulkMasterBatch().setBatchNumber(rs.getLong(idx++));
                }
                
                // Route number, description and driving day come from the outer-joined route. When
                // there is no route, all three columns are skipped. The driving day number is
                // again set from its ID.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    b.setRoute(new Route(id));
                    b.getRoute().setRouteNumber(rs.getInt(idx++));
                    b.getRoute().setDescription(rs.getString(idx++));
                    b.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                    b.getRoute().getDrivingDay()
                            .setDayNumber((byte) b.getRoute().getDrivingDay()
                                .getID());
                } else {
                    b.setRoute(null);
                    idx++;
                    idx++;
                    idx++;
                }
                
                result.add(b);
            }
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null only when the handler returns after a failure that came before the list was
        // created; otherwise it returns the rows read so far.
        return result;
    }
    
    
    /**
     * Criteria-driven list that runs through persistenceDelegateHelper.prepareDynamicSql, which
     * derives the executed statement from the column list, the FROM/WHERE part and the key column
     * A.BATCH_ID. A count request returns a one-element list holding the count as a Long. When the
     * criteria search by batch number and nothing matches, a second query works out which
     * condition excluded that batch and throws the explanation as a WarningException.
     */
    public ArrayList dynamicGetCollection(SelectionCriteria sc)
            throws ServerArchipelException {
    	
        ABSResourceBundle resBatch = ABSResourceBundle.getBundle("Batch_Res");
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        getSession().getCurrentLanguage().getID();

        boolean oneRecordFound = false;
        
        try {
            con = Transaction.getConnection();

            String sqlColumns = 
                    new StringBuilder(" A.BATCH_ID, A.BUSINESSUNIT_ID, A.YEAR, A.WEEK, A.BATCHNUMBER, ")
                    .append("A.BATCHCODE, A.DAY_ID, A.BATCHDATE, A.ORIGIN, A.STATUS, A.EXTRAHANDLING, ")
                    .append(" A.CLOSINGDATE,A.CUSTOMER_LINK_ID, A.BATCHCOLOR_ID, C.NAME, B.BATCHCOLORNUMBER, ")
                    .append("B.DESCRIPTION, B.SCREENCOLOR, D.DAYNUMBER, ")
                    .append(getCFsDescriptionSubSelect("A.DAY_ID", "DAY", 
                     getSession().getCurrentLanguage().getID() +" "))
                     .append(" dayDesc, ")
                     .append("(select count(*) from clientdeliverynote cdn where cdn.batch_id = a.batch_id) count, C.Customernumber ")
                     .append(", A.route_id, br.routenumber, br.description brDesc, br.drivingday_id ")
                    .toString();
            // The FROM and WHERE part is kept apart from the column list because prepareDynamicSql
            // receives it on its own as well as inside the full statement.
            String sqlFromWhere = 
                    new StringBuilder(" from BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ")
                    .append("              left outer join route br on br.route_id = A.route_id ,BATCHCOLOR B , DAY D ")
                    .append("where A.BATCHCOLOR_ID = B.BATCHCOLOR_ID AND A.DAY_ID = D.DAY_ID ")
                    .toString();
            String sqlWhere = getSQLWhere(sc);
            
            if (sqlWhere != null) {
                sqlFromWhere = sqlFromWhere.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            sqlFromWhere = sqlFromWhere.concat(" ORDER BY A.BATCHNUMBER ");
            
            String sqlStatement = "select " + sqlColumns + sqlFromWhere;
            String sqlToEx = 
                    persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "A.BATCH_ID"
                    , this, sqlStatement); 
            
            // A scroll-insensitive, read-only result set is requested, but the rows are then read
            // forward only.
            stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);
            
            int i = 1, startBindingPosition;

            // Criteria binds start at position 1, and the helper's row-load binds are set after
            // them.
            startBindingPosition = i;
            if (sqlWhere != null) {
                doBindVariables(startBindingPosition, stmt, sc);                
            }
            doBindRowLoadVariables(stmt, sc);
            
            rs = stmt.executeQuery();
            
            
            al = new ArrayList<Batch>(rs.getFetchSize());

                // For a count request, the first column of the first row is returned as a Long,
                // and no Batch objects are built.
                if(isCountSelect(sc) && rs.next()) {
                    al.add(rs.getLong(1));
                    return al;
                }
                
            while (rs.next()) {
                i = 1;
                Batch batch = new Batch(rs.getLong(i++));
                // Business unit and day are created without null checks. The join condition on DAY
                // guarantees the day ID; a null business unit column becomes a BusinessUnit with
                // ID 0, since getLong returns 0.
                batch.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                batch.setYear(rs.getInt(i++));
                batch.setWeek(rs.getInt(i++));
                batch.setBatchNumber(rs.getLong(i++));
                batch.setBatchCode(rs.getString(i++));
                batch.setDay(new Day(rs.getInt(i++)));
                batch.setBatchDate(rs.getDate(i++));
                batch.setOrigin(rs.getInt(i++));
                batch.setStatus(rs.getInt(i++));
                batch.setExtrahandling("Y".equals(rs.getString(i++)));
                batch.setClosingDate(rs.getDate(i++));
                long idCust = rs.getLong(i++);
                if (!rs.wasNull()) {
                    batch.setCustomer(new Customer(idCust));
                }
                batch.setBatchColor(new BatchColor(rs.getLong(i++)));
                
                // The customer name here and the customer number further down are skipped together
                // whenever CUSTOMER_LINK_ID is null, which keeps later reads aligned.
                if (batch.getCustomer() != null) {
                    batch.getCustomer().setName(rs.getString(i++));
                } else {
                    i++;
                }
                
                batch.getBatchColor().setBatchColorNumber(rs.getInt(i++));
                batch.getBatchColor().setDescription(rs.getString(i++));
                batch.getBatchColor().setScreenColor(rs.getString(i++));
                
                batch.getDay().setDayNumber(rs.getByte(i++));
                batch.getDay().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(i++)));
                batch.setCountDelNote(rs.getInt(i++));
                if (batch.getCustomer() != null) {
                    batch.getCustomer().setNumber(rs.getLong(i++));
                } else {
                    i++;
                }
                
                long id = rs.getLong(i++);
                if (!rs.wasNull()) {
                    batch.setRoute(new Route(id));
                    batch.getRoute().setRouteNumber(rs.getInt(i++));
                    batch.getRoute().setDescription(rs.getString(i++));
                    batch.getRoute().setDrivingDay(new Day(rs.getLong(i++)));
                    batch.getRoute().getDrivingDay()
                            .setDayNumber((byte) batch.getRoute().getDrivingDay()
                                    .getID());
                } else {
                    batch.setRoute(null);
                    i++;
                    i++;
                    i++;
                }
                
                al.add(batch);
                // Decides after the loop whether the diagnostic query runs.
                oneRecordFound = true;
            }
            
            // nothing found for a batch number: explain which of the other conditions failed
            if(!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("A.BATCHNUMBER = ?") >= 0) {
                String errorMsg = "";
                try {
                    // The diagnostic query selects STATUS first, then one column per remaining
                    // condition in condition order, for all batches with the requested number and
                    // no other filter. posToTakeObject later walks the same column order, starting
                    // at 2.
                    StringBuilder newSql = new StringBuilder("SELECT distinct A.STATUS ");
                    String newSqlTables;
                    String newSqlWhere;
                    
                    int noOfCond = sc.getNoConditions();
                    int saveIndexBatchNumber = 0;
                    // The batch number condition adds no column; its position is saved so its
                    // value can be bound as the only parameter.
                    for(i=0; i<noOfCond; i++) {
                        if(sc.getField(i).equals("batchNumber")) {
                            saveIndexBatchNumber = i;
                            continue;
                        }
                        ABSUtil.concatenateStringsToStringBuilder(newSql, new String[] {", " , getDBColumnByProperty(sc.getField(i))});                        
                    }
                    newSqlTables = " FROM BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
                    newSqlWhere = new StringBuilder(" WHERE ").append(getDBColumnByProperty("batchNumber")).append(" = ? ").toString();
                    
                    ABSUtil.concatenateStringsToStringBuilder(newSql, new String[]{newSqlTables, newSqlWhere});
                    // The first statement is closed before the variable is reused. rs is replaced
                    // as well, and the finally block closes only the last pair.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql.toString());
                    stmt.setObject(1, sc.getValue(saveIndexBatchNumber));
                    
                    rs = stmt.executeQuery();
                    
                    // Only the first row is checked, although several batches in different years
                    // or weeks can share the number.
                    if(rs.next()) {
                        int status = rs.getInt(1);
                        // The status condition's value is taken as the list of allowed statuses.
                        // When the batch's status is not in that list, the message names the
                        // actual status.
                        SelectionCriteria.ConditionObject cond = sc.getConditionForField("status");
                        ArrayList<Integer> possibleStatuses = null;
                        if(cond != null) {
                            possibleStatuses = (ArrayList<Integer>)cond.value;
                            sc.removeCondition(cond);
                        }
                        if(possibleStatuses != null && possibleStatuses.contains(status) == false) {
                            errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                .append(getResourceBundle().getString("msgPDBatch1"))
                                .append(" ").append(Batch.getStatusDescription(status, resBatch)).toString();
                        }
                        
                        int posToTakeObject = 2;
                        String wantedValue = "", existingValue = "";
                        for(i=0; i<noOfCond; i++) {
                            if(i==saveIndexBatchNumber) {
                                continue;
                            }
                            if(sc.getField(i).equals("closingDate")) {
                                Date wantedClosingDate = (Date)sc.getValue(i);
                                Date realClosingDate = rs.getDate(posToTakeObject);
                                // Date conditions are judged by realValueMatchWantedValue using
                                // the condition's relational operator. A mismatch adds a line
                                // naming the actual value.
                                if(realValueMatchWantedValue(sc.getRelOperator(i), wantedClosingDate, realClosingDate) == false) {
                                    errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                        .append(getResourceBundle().getString("msgPDBatch2"))
                                        .append(" ").append(realClosingDate).toString();
                                }                                
                                
                            } else if(sc.getField(i).equals("batchDate")) {
                                Date wantedDate = (Date)sc.getValue(i);
                                Date realDate = rs.getDate(posToTakeObject);
                                if(realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate) == false) {
                                    errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                        .append(getResourceBundle().getString("msgPDBatch6"))
                                        .append(" ").append(realDate).toString();
                                }                                
                                
                            } else if(sc.getField(i).equals("businessUnit")) {
                                int wantedBU_ID = ((Long)sc.getValue(i)).intValue();
                                long realBU_ID = rs.getLong(posToTakeObject);
                                // For numeric fields, operator 1 is treated as equality and 2 as
                                // inequality: the message is added when the values differ under 1
                                // or match under 2. The wanted business unit is a Long narrowed to
                                // int before the comparison.
                                if(((wantedBU_ID != realBU_ID) && sc.getRelOperator(i) == 1) ||
                                    ((wantedBU_ID == realBU_ID) && sc.getRelOperator(i) == 2)
                                    ) {
                                    errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                        .append(getResourceBundle().getString("msgPDBatch3"))
                                        .append(" ").append(realBU_ID).toString();
                                }                                
                                
                            } else if(sc.getField(i).equals("year")) {
                                int wanted_year = ((Integer)sc.getValue(i)).intValue();
                                long real_year = rs.getInt(posToTakeObject);
                                if(((wanted_year != real_year) && sc.getRelOperator(i) == 1) ||
                                    ((wanted_year == real_year) && sc.getRelOperator(i) == 2)
                                    ) {
                                    errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                        .append(getResourceBundle().getString("msgPDBatch4"))
                                        .append(" ").append(real_year).toString();
                                }
                            } else if(sc.getField(i).equals("week")) {
                                int wanted_WEEK = ((Integer)sc.getValue(i)).intValue();
                                long real_WEEK = rs.getInt(posToTakeObject);
                                if(((wanted_WEEK != real_WEEK) && sc.getRelOperator(i) == 1) ||
                                    ((wanted_WEEK == real_WEEK) && sc.getRelOperator(i) == 2)
                                    ) {
                                    errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                        .append(getResourceBundle().getString("msgPDBatch5"))
                                        .append(" ").append(real_WEEK).toString();
                                }
                            } else if(sc.getField(i).equals("origin")) {
                                int wanted_ID = ((Integer)sc.getValue(i)).intValue();
                                int real_ID = rs.getInt(posToTakeObject);
                                if(((wanted_ID != real_ID) && sc.getRelOperator(i) == 1) ||
                                    ((wanted_ID == real_ID) && sc.getRelOperator(i) == 2)
                                    ) {
                                    errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                        .append(getResourceBundle().getString("msgPDBatch7"))
                                        .append(" ").append(Batch.getOriginDescription(real_ID, resBatch)).toString();
                                }
                            } else {
                                errorMsg = new StringBuilder(errorMsg).append("\n -  ")
                                    .append(getResourceBundle().getString("msgPDProduct13"))
                                    .append(" ").append(getDBColumnByProperty((sc.getField(i) + ":" + rs.getObject(posToTakeObject)))).toString();
                            }
                            // Advances in step with the select list built above, one column per
                            // condition other than batch number.
                            posToTakeObject++;
                        }
                        
                    } else {
                        // No batch carries the requested number at all.
                        errorMsg = new StringBuilder("\n - ").append(getResourceBundle().getString("msgPDCustomer16")).toString();
                    }
                } catch(Exception exx) {
                	
                	// A failure while building the explanation is only handed to the handler. The
                	// warning is still thrown, possibly with an empty message.
                	ExceptionHandlerServer.handle(exx);                	
                }
                // The warning is raised inside the outer try, so it passes through the catch
                // clauses below rather than going straight to the caller.
                throw new WarningException(errorMsg, "");                
            }
            
        } catch (ProcessCancelledException pce) {
            // A cancelled process returns whatever rows were collected. Other failures return null
            // once the handler returns.
            return al;
                }catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
        	return null;

                } finally {
                    try {
                        DbUtils.close(rs, stmt);
                    } catch (Exception e) {
                    	
                    	ExceptionHandlerServer.handle(e);
                    }
                }
            
            return al;
    }

    /**
     * Uses the current transaction's connection.
     */
    public long getNextAvailableBatchNumber(boolean perWeek, int year, int week)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        return getNextAvailableBatchNumber(con, perWeek, year, week);
    }

    /**
     * Chooses the next batch number for the session's business unit. With setting BATCHNUMBERING
     * 0, it returns the lowest gap, counting from 1. Otherwise it takes the year's maximum plus
     * one over batches not of origin 6 or 8, then moves past numbers held by origin 6 or 8
     * batches. In that path week and perWeek matter only in the fallbacks. Failures return 1 once
     * the handler returns.
     */
    public long getNextAvailableBatchNumber(Connection con, boolean perWeek, int year, int week)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        String sqlStatement = null;

        int idx = 1;
        long foundNumber = 1;
        try {
            
            int batchNumbering = AppServer.getIntSettingValue("BATCHNUMBERING");
            
            boolean databaseCodeCBD = AppServer.getInstance().getDatabaseCode()
                    .equals("CBD");
            
            // Example: with numbers 1, 2 and 4 in use the result is 3, and an empty week or year
            // gives 1.
            if(batchNumbering == 0) {
                foundNumber = getLowestFreeBatchNumber(con, perWeek, year, week, true, -1);
                return foundNumber;
            }
            
            sqlStatement = "SELECT MAX(b.batchnumber) + 1\n"
                    + "  FROM batch b\n"
                    + " WHERE b.businessunit_id = ?\n"
                    + "   AND origin <> 6"
                    + "   AND origin <> 8"
                    + "   AND b.year = ?";


            idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(idx++, year);
            rs = stmt.executeQuery();

            // MAX over no rows still returns one row holding NULL, which the wasNull check below
            // detects.
            foundNumber = 1;
            if (rs.next()) {
                foundNumber = rs.getLong(1);
                
            }
            if (rs.wasNull()) {
                foundNumber = 1;
                // This is the first number of a year with no batches of other origins than 6 and
                // 8: 3 when the database code is CBD, otherwise 1.
                return databaseCodeCBD ? 3 : 1;
            }
            boolean freeBatchNo = false;

            sqlStatement = "SELECT 1 FROM batch b1\n"
                    + "  WHERE b1.businessunit_id = ?\n"
                    + "    AND (b1.origin = 6 "
                    + "    OR b1.origin = 8 )\n"
                    + "    AND b1.year = ?"
                    + "     AND b1.batchnumber = ? ";

            stmt2 = con.prepareStatement(sqlStatement);
            // Steps upward while the candidate is taken by an origin 6 or 8 batch. Example: a
            // maximum of 41 gives 42; if an origin 6 batch already has 42, 43 is tried next. The
            // loop stops at 9999 at the latest.
            while(foundNumber < 9999 && !freeBatchNo) {
                idx = 1;
                stmt2.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt2.setInt(idx++, year);
                stmt2.setLong(idx++, foundNumber);
                    
                DbUtils.close(rs2);
                
                rs2 = stmt2.executeQuery();
                
                if(!rs2.next()) {
                    freeBatchNo = true;
                }
                
                if(!freeBatchNo) {
                    
                    foundNumber++;
                }
            }
            // Reached only when the first candidate already exceeded 9999, that is, when the
            // year's maximum is 9999 or more.
            if(foundNumber > 9999) {
                
                // With code CBD and numbering 1, the lowest gap from 3 upward in the given week is
                // taken. A lookup value below 3 from the query after it, or a result outside 3 to
                // 9999, makes the number 3.
                if(databaseCodeCBD && batchNumbering == 1) {
                    
                int lowestBatchNo = (int) getLowestFreeBatchNumber(con, true, year, week, false, 3L);
                
                long firstBatchNo = -1;
                String sqlString = " SELECT b.batchnumber \n"
                        + "  FROM batch b\n"
                        + " WHERE"
                        + "   origin <> 6"
                        + "   AND   origin   <> 8";
                SelectionCriteria sc = new SelectionCriteria();                        
                sc.addCondition("b.businessunit_id", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getID()), 9);
                sc.addCondition("b.year", 1, Long.valueOf(year), 9);
                sc.addCondition("b.week", 1, Long.valueOf(week), 9);
                sc.addCondition("b.batchnumber", 1, Long.valueOf(3L), 9);
                // The single selected value is converted by ABSUtil.toInt with 1 as its second
                // argument; any value below 3 then forces the lowest choice to 3.
                firstBatchNo = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc  ), 1);
                    if(firstBatchNo < 3) {
                        lowestBatchNo = 3;
                    }
                if(lowestBatchNo >= 3 && lowestBatchNo <= 9999) {
                    
                    foundNumber = lowestBatchNo;
                } else {
                     
                    foundNumber = 3;
                }
                } else {
                    
                    // Every other configuration falls back to the lowest gap, counting from 1.
                    foundNumber = getLowestFreeBatchNumber(con, perWeek, year, week, true, -1);
                }
            }
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
        	return 1;
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }

        return foundNumber;
    }
    
    /**
     * A second entry point with the same behaviour as getNextAvailableBatchNumber.
     */
    public long getNextBatchNumber(boolean perWeek, int year, int week) 
            throws ServerArchipelException {
        return getNextAvailableBatchNumber(perWeek, year, week);
                    }
    
    /**
     * Finds the smallest used number n whose successor n + 1 is unused, and returns n + 1. The
     * search is limited to the session's business unit and the year, plus the week when perWeek is
     * true. alsoNotexisting adds a synthetic row numbered 0 so that 1 can be found when it is
     * free. A greaterThanBatchNumber above 0 limits the search to numbers from that value upward.
     * Example: numbers 1, 2, 3 and 5 give 4; with alsoNotexisting and numbers 2 and 3, the
     * synthetic 0 gives 1.
     */
    private long getLowestFreeBatchNumber(Connection con, boolean perWeek, int year, int week,
        boolean alsoNotexisting, long greaterThanBatchNumber)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        int idx = 1;
        long ret = 1;
        try {

            sqlStatement = "SELECT MIN(b.batchnumber) + 1\n"
                    + "  FROM (SELECT batch.batchnumber, batch.businessunit_id, batch.year"
                        + (perWeek ? ", batch.week" : "") + " FROM batch ";
            if(alsoNotexisting) {
                // The business unit ID, year and week of the synthetic row are concatenated into
                // the SQL text. Because the row is selected FROM batch, it appears only when BATCH
                // has at least one row, and UNION removes the duplicates.
                sqlStatement += "         UNION "
                        + "        SELECT 0, " + getSession().getCurrentBusinessUnit().getID() + ", " + year
                        + (perWeek ? ", " + week : "") + " FROM batch ";
            }
            sqlStatement +=" ) b\n"
                    + " WHERE b.businessunit_id = ?\n"
                    + "   AND b.year = ?\n"
                    + (greaterThanBatchNumber > 0? "   AND b.batchnumber >= ?\n" : "")
                    + (perWeek ? "   AND b.week = ?\n" : "")
                    + "   AND NOT EXISTS\n"
                    + "           (SELECT 1\n"
                    + "              FROM batch b2\n"
                    + "             WHERE b2.businessunit_id = b.businessunit_id\n"
                    + "               AND b2.year = b.year\n"
                    + (perWeek ? "               AND b2.week = b.week\n" : "")
                    + "               AND b2.batchnumber = b.batchnumber + 1)";

            idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(idx++, year);
            if(greaterThanBatchNumber > 0) {
                stmt.setLong(idx++, greaterThanBatchNumber);                
            }
            if(perWeek) {
                stmt.setInt(idx++, week);
            }
            rs = stmt.executeQuery();

            
            if (!rs.next()) {
                return 1;
            }
        
            ret = rs.getLong(1);
            
            // MIN over no rows reads as 0 through getLong. Both that case and a result above 9999
            // come back as 1.
            if(ret == 0 || ret > 9999) {
                return 1;
            }

        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return 1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }    
    
    
    /**
     * Loads through the inherited LOAD path, then adds the delivery note count, which that path
     * does not set.
     */
    public void loadInfo(Batch obj) throws ServerArchipelException {
        super.loadInfo(obj);
        Batch b = obj;
        b.setCountDelNote(getCountDelNote(b.getID()));
    }
    
    
    /**
     * Checks if an UniqueResidentialItem was scanned in a certain Batch.
     */    
    public boolean isUIScannedInBatch(long batchID, long uriID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            sqlStatement = "select count(*) from residentialitemscan a where a.batch_id = ? and a.uniqueresidentialitem_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, uriID);

            rs = stmt.executeQuery();

            // COUNT always returns one row, so the unchecked next() call is enough. A failure
            // gives false once the handler returns.
            rs.next();
            
            return rs.getLong(1) > 0;
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the batch row exists with status 4. A missing batch and a failed query both give
     * false.
     */
    public boolean isBatchClosed(long batchID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            sqlStatement = "select count(1) from batch b where b.batch_id = ? and b.status = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setInt(2, 4);

            rs = stmt.executeQuery();

            rs.next();
            
            return rs.getLong(1) > 0;
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }    
    
    
    /**
     * Finds a batch by business unit, year, week and number, then loads it with loadInfo, which
     * also sets the delivery note count. Returns null when nothing matches, and uses only the
     * first row if several match.
     */
    public Batch getBatchForLabelPrinting(long buID, int year, int week, long batchNr)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Batch b = null;

        try {

            sqlStatement = " select b.batch_id from batch b \n"
                    + "  where b.businessunit_id = ? and \n"
                    + "      b.year = ? and b.week = ? and \n"
                    + "      b.batchnumber = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, buID);
            stmt.setInt(idx++, year);
            stmt.setInt(idx++, week);
            stmt.setLong(idx++, batchNr);

            rs = stmt.executeQuery();

            if (rs.next()) {
                b = new Batch(rs.getLong(1));
                loadInfo(b);
            } else {
                b = null;
            }
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return b;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return b;
    }    
 
    
    /**
     * Returns the batch with the highest ID among batches numbered batchNr or more, across all
     * business units and years. When none exists, it returns a new Batch with ID -1 that carries
     * only the lowest active batch colour ID. It returns null when no active colour exists either.
     */
    public Batch getMaxBatchForLabelPrinting(long batchNr) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Batch b = null;

        try {

            sqlStatement = " select max(b.batch_id) from batch b where b.batchnumber >= ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, batchNr);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);

                if(!rs.wasNull()) {
                    b = new Batch(id);
                    loadInfo(b);
                    
                } else {
                    
                    // The first statement and result set are closed before the variables are
                    // reused; the finally block closes the second pair.
                    DbUtils.close(rs, stmt);

                    sqlStatement = " select min(bc.batchcolor_id) from batchcolor bc where bc.active = 'Y' ";

                    stmt = con.prepareStatement(sqlStatement);
                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        id = rs.getLong(1);
                        if(!rs.wasNull()) {
                            b = new Batch(-1);
                            b.setBatchColor(new BatchColor(id));
                        }
                    }
                }
            }
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return b;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return b;
    }

    /**
     * Stamps every given Batch with one shared current timestamp by ID, using UPDATE statements
     * whose IN lists hold at most 1000 IDs. An empty or null list does nothing, and every element
     * must be a Batch.
     */
    public void updateDirectInvoiceTimestamp(ArrayList batches) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        Timestamp directInvoiceTimestamp = new Timestamp(System.currentTimeMillis());
    
        try {
        	
        	if(batches != null && batches.size() > 0) {
        		
        		// j counts the placeholders of the statement being built, and nrBatches counts the
        		// IDs not yet updated. Example: 2500 batches run statements of 1000, 1000 and 500
        		// placeholders, while 3 batches run one statement of 3. itValue supplies exactly j
        		// IDs per statement; itVar advances only one step per pass.
        		int nrBatches = batches.size();
	        	int j = 0;
	        	Iterator itVar = batches.iterator();
	        	Iterator itValue = batches.iterator();
	        	
	        	// updates in chunks of at most 1000 ids per IN list
	        	while(itVar.hasNext() && nrBatches > 0) {
	        		
	        		// j is 0 only at the start of a new statement. At that point the previous
	        		// statement is closed, and the text restarts with its first placeholder.
	        		if(j % 1000 == 0) {
	        			
	        			DbUtils.close(stmt);
	        			
	         			sqlStatement = "update BATCH set " 
	    		 				+ "DIRECTINVOICETIMESTAMP = ? where Batch_Id in (? ";
	         			j++;
	        		}
	        			
	        		itVar.next();
	        		
	        		// With a single remaining ID, the opening placeholder is the only one;
	        		// otherwise each pass adds one more.
	        		if(nrBatches != 1) {
	        			
	        			sqlStatement += ", ? ";
	        			j++;	        			
	        		}
	        		
	        		if(j != 0) {
	        			
		        		// The last, smaller chunk is closed once its placeholders equal the
		        		// remaining IDs, and a full chunk is closed at 1000 placeholders. Until
		        		// then, the pass continues with the next element.
		        		if(nrBatches < 1000) {
		        		
		        			if(j == nrBatches) {
		        				
		        				sqlStatement += ")";
		        			} else {
		        				
		        				continue;
		        			}
		        		} else if(j % 1000 != 0) {
		        			
		        			continue;
		        		} else {
		        			
		        			sqlStatement += ")";
		        		}
	        		} else {
	        			
	        			continue;
	        		}
	        		
	        		if(logger.isDebugEnabled()) {
	        			
	        			logger.debug("sqlStatement = " + sqlStatement);
	        		}
	        		
	        		stmt = con.prepareStatement(sqlStatement);
	        		int index = 1;       
	        		stmt.setTimestamp(index++, directInvoiceTimestamp);
		
	        		// IDs are bound in list order, after the timestamp at position 1.
	        		for(int i = 0; i < j; i++) {
	        			
		        		long batchID = ((Batch)itValue.next()).getID();
		        		stmt.setLong(index++, batchID);
	        		}
		        	
		        	stmt.executeUpdate();
		        	// Subtracting the bound IDs and resetting j makes the next pass start a new
		        	// statement.
		        	nrBatches = nrBatches - j;
		        	j = 0;
	        	}
			}
			
			DbUtils.close(stmt);
				
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return ;
        } finally {
            DbUtils.close(stmt);
        }

        return ;                
    }
    
    /**
     * Lists batches of the session's business unit for one customer with status 1 or 2, newest ID
     * first, with colour, customer, delivery note count, day code and week. Because the filter is
     * on the outer-joined C.CUSTOMER_ID, rows without a customer are not returned. Returns null on
     * failure once the handler returns.
     */
    public ArrayList getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
            
            String sqlStatement = "SELECT B.BATCH_ID, B.DAY_ID, B.BATCHCODE, B.BATCHNUMBER, B.BATCHDATE, B.BATCHCOLOR_ID, BC.BATCHCOLORNUMBER, BC.DESCRIPTION, BC.SCREENCOLOR, B.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME, B.STATUS, (SELECT COUNT(*) FROM CLIENTDELIVERYNOTE CDN WHERE CDN.BATCH_ID = B.BATCH_ID), (SELECT CODE FROM DAY_DESC WHERE DAY_DESC.DAY_ID = B.DAY_ID AND DAY_DESC.LANGUAGE_ID = ?),B.WEEK FROM BATCH B LEFT OUTER JOIN CUSTOMER C ON B.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
            		+ "\t\t\t, BATCHCOLOR BC WHERE B.BUSINESSUNIT_ID = ? AND "
            		+ "\tC.CUSTOMER_ID = ?  AND B.BATCHCOLOR_ID = BC.BATCHCOLOR_ID  "
            		+ "AND B.STATUS IN ( ?, ? ) "
            		+ " ORDER BY B.BATCH_ID DESC";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, customerID);
            stmt.setLong(4, 1L);
            stmt.setLong(5, 2L);

            rs = stmt.executeQuery();
            result = new ArrayList();
            Batch b;
            while (rs.next()) {
                int idx = 1;
                b = new Batch(rs.getLong(idx++));
                b.setDay(new Day(rs.getLong(idx++)));
                b.setBatchCode(rs.getString(idx++));
                b.setBatchNumber(rs.getLong(idx++));
                b.setBatchDate(rs.getDate(idx++));
                b.setBatchColor(new BatchColor(rs.getLong(idx++)));
                b.getBatchColor().setBatchColorNumber(rs.getInt(idx++));
                b.getBatchColor().setDescription(rs.getString(idx++));
                b.getBatchColor().setScreenColor(rs.getString(idx++));
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    b.setCustomer(null);
                    idx++;
                    idx++;
                } else {
                    b.setCustomer(new Customer(id));
                    b.getCustomer().setNumber((rs.getLong(idx++)));
                    b.getCustomer().setName(rs.getString(idx++));
                }
                b.setStatus(rs.getInt(idx++));
                b.setCountDelNote(rs.getInt(idx++));
                b.getDay().addCode(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));
                b.setWeek(rs.getInt(idx++));
                result.add(b);
            }
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * True when at least one client delivery note of the batch belongs to a customer whose print
     * client delivery note setting is one of the given codes. The codes are int values written
     * into an IN list in the SQL text. A null or empty array returns false without running a
     * query.
     */
    public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, int[] printCDN) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
		if(printCDN == null || printCDN.length == 0) {
			
			return false;
		}
        
        try {
            
            sqlStatement = "select cdn.clientdeliverynote_id\n"
                        + "          from clientdeliverynote cdn, customerresidentialsettings c\n"
                        + "         where cdn.customer_link_id = c.customer_id\n"
                        + "           and cdn.batch_id = ?\n"
                        + "           and c.printclientdeliverynote in  ";
            
            StringBuilder printModes = new StringBuilder("(");
            for(int i=0; i<printCDN.length; i++) {
                
                printModes.append(String.valueOf(printCDN[i]));
                
                if(i<printCDN.length-1) {
                    
                    printModes.append(",");
                }
            }
            
            printModes.append(")");
            
            sqlStatement += printModes.toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);

            rs = stmt.executeQuery();
            // Only the first row is examined, and the wasNull test guards against a null note ID.
            if (rs.next()) {
                rs.getLong(1);
                if(!rs.wasNull()) {
                    
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }// end existsCustomersInBatchForDeliveryNotePrinting

    /**
     * Covers the given batch and every batch whose bulk master it is, provided the batch has
     * client delivery notes. Each such batch gets the earliest note delivery date as its delivery
     * date, and a sequence number one above the highest already used by the session's business
     * unit on that date. Returns the updated batches as bare IDs; batches without notes are left
     * unchanged and are not returned.
     */
    public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;        
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList<Batch> result = new ArrayList<Batch>();
        try {
            sqlStatement = "select min(cdn.deliverydate), cdn.batch_id\n"
                    + "  from clientdeliverynote cdn\n"
                    + " where cdn.batch_id in (select b.batch_id\n"
                    + "                          from batch b\n"
                    + "                         where b.batch_id = ?\n"
                    + "                            or b.bulkmasterbatch_id = ?)\n"
                    + " group by cdn.batch_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, batchID);

            rs = stmt.executeQuery();
            
            // The update runs once per group, so each later batch on the same date sees the
            // sequence numbers written before it. Example: existing numbers 1 and 2 on a date give
            // 3, then 4 for the next batch with that date. NVL gives the first batch of a date the
            // number 1.
            stmtUpdate = con.prepareStatement(
                    "update batch\n"
                    + "   set deliverydate   = ?,\n"
                    + "       sequencenumber =\n"
                    + "       (select nvl(max(b2.sequencenumber), 0) + 1\n"
                    + "          from batch b2\n"
                    + "         where b2.businessunit_id = ?\n"
                    + "           and b2.deliverydate = ?)\n"
                    + " where batch_id = ?");
            
            while(rs.next()) {
                
                Date deliveryDate = rs.getDate(1);
                long batchIDToUpdate = rs.getLong(2);

                stmtUpdate.setDate(1, deliveryDate);
                stmtUpdate.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmtUpdate.setDate(3, deliveryDate);
                stmtUpdate.setLong(4, batchIDToUpdate);
                
                if(stmtUpdate.executeUpdate() > 0) {
                    
                    result.add(new Batch(batchIDToUpdate));
                }
                
            }
            
        } catch (Exception e) {
        	
        	// A failure midway leaves the earlier updates in place, and the batches updated so far
        	// are returned once the handler returns.
        	ExceptionHandlerServer.handle(e);
        } finally {
            
            try {
                
                DbUtils.close(rs, stmt);
                if(stmtUpdate != null) {
                
                    stmtUpdate.close();
                }
            } catch(Exception e) {
            	
            	ExceptionHandlerServer.handle(e);
            }
        }
        
        return result;
    }    /* end updateBatchesForPrintBatchCards */
    
    /**
     * Lightweight list for the session's business unit, returning ID, day, code, number, colour
     * ID, date, status and week. It is filtered by the criteria, whose binds start at position 2
     * after the business unit. Returns null on failure once the handler returns.
     */
    public ArrayList getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {            
            
            String sqlStatement = "SELECT A.BATCH_ID, A.DAY_ID, A.BATCHCODE, A.BATCHNUMBER, A.BATCHCOLOR_ID, "
                    + "A.BATCHDATE, A.STATUS, A.WEEK FROM BATCH A WHERE A.BUSINESSUNIT_ID = ? ";
            String sqlWhere = getSQLWhere(sc);
            
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());

            if (sqlWhere != null) {
                doBindVariables(2, stmt, sc);
            }

            rs = stmt.executeQuery();
            result = new ArrayList();
            Batch b;
            while (rs.next()) {
                int idx = 1;
                b = new Batch(rs.getLong(idx++));                
                b.setDay(new Day(rs.getLong(idx++)));
                b.setBatchCode(rs.getString(idx++));
                b.setBatchNumber(rs.getLong(idx++));
                b.setBatchColor(new BatchColor(rs.getLong(idx++)));
                b.setBatchDate(rs.getDate(idx++));                        
                b.setStatus(rs.getInt(idx++));
                b.setWeek(rs.getInt(idx++));
                result.add(b);
            }
            return result;
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * True when any client delivery note of the batch belongs to a customer whose
     * print-sticker-at-packing-station flag is Y. A failure gives false once the handler returns.
     */
    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select cdn.clientdeliverynote_id\n"
                        + "          from clientdeliverynote cdn, customerresidentialsettings c\n"
                        + "         where cdn.customer_link_id = c.customer_id\n"
                        + "           and cdn.batch_id = ?\n"
                        + "           and c.printstickeratpackingstation = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            rs.getLong(1);
            if(!rs.wasNull()) {
                
                return true;
            }
            
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }// end existsCustomersInBatchForCustomerStickersPrinting
    
    /**
     * Derives a resident delivery note status for a batch from its presort batches' RDN created
     * values 0, 1 and 2; other values are not counted. All 0 gives 0; all 1, or some 1 with some 0
     * and no 2, gives 1; all 2 gives 3; any other mix containing a 2 gives 2; anything else gives
     * 0. Without presort batches, the packing note statuses of the batch's client delivery notes
     * decide: any 10 or 20 gives 1, otherwise 3, and none at all gives 0.
     */
    public int getRDNStatus(long batchID) throws ServerArchipelException {
    	
    	SelectionCriteria sc = new SelectionCriteria();
    	// Filters presort batches on their batch property using the batch ID; the numbers 1 and 9
    	// are passed to SelectionCriteria as they stand.
    	sc.addCondition("batch", 1, Long.valueOf(batchID), 9);
    	ArrayList<PresortBatch> presortBatches = genericGetAll(sc, PresortBatch.class);
    	
    	//if there are presortBatch we set it
    	if(presortBatches != null && presortBatches.size() > 0) {
    		
    		int noRdnCreatedNr = 0;
    		int rdnInProgressNr = 0;
    		int rdnFinalizedNr = 0;
    		
    		for(PresortBatch pb : presortBatches) {
    			
    			switch (pb.getRdnCreated()) {
				
    				case 0:
    					noRdnCreatedNr += 1;
    					break;
    				case 1:
    					rdnInProgressNr +=1;
    					break;
    				case 2:
    					rdnFinalizedNr += 1;
    					break;
    			}
    		}
    		
    		// Example: the values 2, 2 and 0 are not all 0, not all 1, not a 1-and-0 mix and not
    		// all 2. Because they contain a 2, the result is 2.
    		if(presortBatches.size() == noRdnCreatedNr) {
    			
    			return 0;
    		} else if((presortBatches.size() == rdnInProgressNr)
    				|| ((rdnInProgressNr > 0) && (noRdnCreatedNr >0) && (rdnFinalizedNr == 0))) {
    			
    			return 1;
    		} else if(presortBatches.size() == rdnFinalizedNr) {
    			return 3;
    		} else if(rdnFinalizedNr > 0) {
    			return 2;
    		} else {
    			return 0;
    		}
    	}
    	
    	//there are no presortbatches let's get the CDN status
		List<String> pnStatusesForCDNsInBatch = 
				pdClientDeliveryNote.getPackingNoteStatusForClientDelNotesInBatch(batchID);
		if(pnStatusesForCDNsInBatch != null && pnStatusesForCDNsInBatch.size() > 0) {
			
			boolean inProgress = false;
			for(String statusCode : pnStatusesForCDNsInBatch) {
				if("10".equals(statusCode) 
						|| "20".equals(statusCode)) {
					inProgress = true;
					break;
				}
			}
			if(inProgress) {
				return 1;
			} else {
				return 3;
			}
		}

    	return 0;
    }
    
    /**
     * Completes a Batch loaded through loadInfo. The scan percentages and, when the
     * RESIDENTDELNOTE module is present, the RDN status are computed as in getCollection. One
     * joined query then supplies the day number, description and code, the closing user name and
     * the employee name. Nothing from that query is set when the row is missing, for example for a
     * batch without a day, because of the inner join on DAY.
     */
    public void loadExtraInfo(PersistentObject po) throws ServerArchipelException {
		
		Batch batch = (Batch) po;
		
    	long inscans = getCountScans(batch.getID(), 1L);
    	long sortscans = getCountScans(batch.getID(), 6L);
    	long outscans = getCountScans(batch.getID(), 2L);
    	
    	double percentageSorted = 0;
    	if(inscans>0) {
    		
    		percentageSorted = (double) sortscans / inscans * 100;
    	}

    	double percentageOutscanned = 0;
    	if(inscans>0) {
    		
    		percentageOutscanned = (double) outscans / inscans * 100;
    	}
    	
    	batch.setPercentageSorted(percentageSorted);
    	batch.setPercentageOutscanned(percentageOutscanned);

    	boolean hasRESIDENTDELNOTE = false;
        
    	try {
    		
    		hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
    	}catch(Exception e) {
    		
    		ExceptionHandlerServer.handle(e);
    	}
    	
    	if(hasRESIDENTDELNOTE) {
    		
			batch.setRdnStatus(getRDNStatus(batch.getID()));
    	}
		
		String sql =    new StringBuilder("select D.DAYNUMBER, ")            
		            .append(getCFsDescriptionSubSelect("A.DAY_ID", "DAY", 
		                     getSession().getCurrentLanguage().getID()+ ""))
		                    .append(",(select code from day_desc where day_desc.day_id = a.day_id ")
		                    .append("and day_desc.language_id = ").append(getSession().getCurrentLanguage().getID()).append(")")
		                    .append(",S.USERNAME,E.NAME ")
		                    .append("from BATCH A ")
		                    .append("left outer join SYSTEMUSER S on A.CLOSINGUSER_ID = S.SYSTEMUSER_ID ")
		                    .append("left outer join EMPLOYEE E on A.EMPLOYEE_ID = E.EMPLOYEE_ID ")
		                    .append("join DAY D on A.DAY_ID = D.DAY_ID ")
		                    .append("where A.BATCH_ID = ? ").toString();        
		        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sql);

            stmt.setLong(1, batch.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                // The day columns are read only into an existing Day. The closing user and
                // employee columns after them are each skipped when that object is absent.
                if (batch.getDay() != null) {
                    batch.getDay().setDayNumber(rs.getByte(index++));
                    batch.getDay().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)));
                    batch.getDay().addCode(new DescriptionObject('X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)));
                } 
                if (batch.getClosingUser() != null) {
                    batch.getClosingUser().setName(rs.getString(index++));
                } else {
                    index++;
                }
                if (batch.getEmployee() != null) {
                    batch.getEmployee().setName(rs.getString(index++));
                } else {
                    index++;
                }
                
                
            }
        } catch (SQLException e) {
        	
        	// SQL failures go to the handler, and the percentages and status set earlier stay on
        	// the batch.
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }    	
    }    

    /**
     * True when any of the listed client delivery notes of the batch belongs to a customer whose
     * sticker-at-packing-station flag is Y. The Long IDs are written into an IN list in the SQL
     * text. A null or empty list returns false without running a query.
     */
    public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        if(deliveryNoteIDs == null || deliveryNoteIDs.isEmpty()) {
			
			return false;
		}
        try {
            sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID \n"
                        + "  from CLIENTDELIVERYNOTE CDN, CUSTOMERRESIDENTIALSETTINGS C \n"
                        + " where CDN.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n"
                        + "   and CDN.BATCH_ID = ? \n"
                        + "   and C.PRINTSTICKERATPACKINGSTATION = ? \n"
            			+ "   and CDN.CLIENTDELIVERYNOTE_ID in ";
            
            StringBuilder deliveryNoteIDBuilfer = new StringBuilder("(");
            for(int i=0; i < deliveryNoteIDs.size(); i++) {
                
            	deliveryNoteIDBuilfer.append(String.valueOf(deliveryNoteIDs.get(i)));
                
                if(i< deliveryNoteIDs.size() - 1) {
                    
                	deliveryNoteIDBuilfer.append(",");
                }
            }
            
            deliveryNoteIDBuilfer.append(")");
            
            sqlStatement += deliveryNoteIDBuilfer.toString();
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setString(2, "Y");

            rs = stmt.executeQuery();
            if (rs.next()) {
                rs.getLong(1);
                if(!rs.wasNull()) {
                    
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }// end shouldPrintCustomerStickersForClientDeliveryNote


    /**
     * Finds a batch of the business unit whose status is not 4 and whose batch date is today,
     * taken in the server's default time zone, then loads it with loadInfo. With no ORDER BY, the
     * first matching row decides when several exist; the result is null when none matches.
     */
    public Batch getCurrentBatchForResidentialItemScanning(long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Batch b = null;

        try {
            sqlStatement = " select B.BATCH_ID\n"
                         + "  from BATCH B\n"
                         + " where B.BUSINESSUNIT_ID = ?\n"
                         + "   and B.STATUS <> ?\n"
                         + "   and B.BATCHDATE = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, businessUnitID);
            stmt.setInt(idx++, 4);

            stmt.setDate(idx, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            if (rs.next()) {
                b = new Batch(rs.getLong(1));
                loadInfo(b);
            } else {
                b = null;
            }
        } catch (Exception e) {
        	
        	ExceptionHandlerServer.handle(e);
            return b;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return b;
    }
}
