/*
 * Maps RouteAssistantTransaction objects to and from the ROUTEASSISTANTTRANSACTION table and runs
 * a few targeted updates and look-ups around them. getCollection and load share one joined select
 * of 53 columns that are read in a fixed order, with a running index that steps over the joined
 * columns of any absent reference. createOrStore binds an object back in the column order of the
 * insert and update statements that the constructor hands to PDPOChild. Cancelling, marking
 * processed and changing status each run their own UPDATE on the connection from
 * Transaction.getConnection, stamped with the session user and the current time. The remaining two
 * queries build route, stop and address views, using the customer's visit address when no delivery
 * address exists.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository. Besides the static LOAD text, its only own field is the product-list DAO that
 * getCollection calls for each row that carries a product list reference.
 */
@Repository
public final class PDRouteAssistantTransaction extends PDPOChild<RouteAssistantTransaction> implements IPDRouteAssistantTransaction {

	/**
	 * Single-row select, built once when the class loads from the shared select plus an ID
	 * condition. It takes five bind values: four language IDs and then the transaction ID.
	 */
	private static final String LOAD = getSQLSelectOneRecord();

    /**
     * Used only in getCollection, to load the complete product list per customer for each row that
     * references one. load sets just an ID shell in the same place.
     */
    private IPDProductListPerCustomer pdProductListPerCustomer;
    
    /**
     * Passes the insert, update and delete texts to PDPOChild. The insert and update texts must
     * list their columns in exactly the order createOrStore binds them, or values land in the
     * wrong columns.
     */
    public PDRouteAssistantTransaction(){
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    /**
     * Loads the transactions of one route control. It adds a condition on the routeControl
     * property, which getDBColumnByProperty maps to RAT.ROUTECONTROL_ID, and delegates to
     * getCollection.
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, parentID, 9);
        return getCollection(sc);
    }

    /**
     * Runs the shared select, optionally narrowed by the criteria, and turns each row into a
     * RouteAssistantTransaction with shallow referenced objects. Columns are read strictly left to
     * right through index, so every branch must consume exactly the columns its reference owns,
     * even when it sets the reference to null.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList results = null;
        int index = 1;
        try {
            // The shared select already ends in WHERE conditions (its joins to business unit,
            // customer link and stop), so extra criteria are attached with AND rather than WHERE.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            index = 1;

            // The four language IDs fill the four description sub-selects in the select list, in
            // the order product, size definition, finishing method, delivery scheme. They come
            // before any criteria values because they appear earlier in the statement text.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // Criteria values start at placeholder 5, right after the language IDs. With no WHERE
            // text there is nothing further to bind.
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint. The list grows as rows are added,
            // and an empty result yields an empty list.
            results = new ArrayList<RouteAssistantTransaction>(rs.getFetchSize());
            while (rs.next()) {
                // Each row restarts at column 1, the transaction ID. The remaining 52 columns
                // follow the layout of getSQLSelectAll.
                index = 1;
                long id = rs.getLong(index++);
                RouteAssistantTransaction rat = new RouteAssistantTransaction(id);
                rat.setTransactionType(rs.getInt(index++));
                rat.setStatus(rs.getInt(index++));
                rat.setImportTimestamp(rs.getTimestamp(index++));
                //rat processedByUser
                id = rs.getLong(index++);
                // A null or zero user ID both mean "not processed". The username column that
                // follows is skipped with index++, so the process timestamp is still read from
                // column 7.
                if (rs.wasNull() || id == 0L) {
                    rat.setProcessedByUser(null);
                    index ++;
                } else {
                    rat.setProcessedByUser(new SysUserProfile(id));
                    rat.getProcessedByUser().setName(rs.getString(index++));
                }
                
                rat.setProcessTimestamp(rs.getTimestamp(index++));
                
                //rat cancelledByUser
                id = rs.getLong(index++);
                // Same rule as for the processing user. A null or zero ID leaves cancelledByUser
                // null and skips the username in column 9.
                if (rs.wasNull() ||id == 0l) {
                    rat.setCancelledByUser(null);
                    index++;
                } else {
                    rat.setCancelledByUser(new SysUserProfile(id));
                    rat.getCancelledByUser().setName(rs.getString(index++));
                }
                
                
                // rat businessunit 
                id = rs.getLong(index++);
                // The business unit owns three columns: ID, code and description. When the ID is
                // null, index += 2 skips code and description so the customer link ID is read from
                // column 13.
                if (rs.wasNull()) {
                    rat.setBusinessUnit(null);
                    index += 2;
                } else {
                    rat.setBusinessUnit(new BusinessUnit(id));
                    rat.getBusinessUnit().setCode(rs.getString(index++));
                    rat.getBusinessUnit().setDescription(rs.getString(index++));
                }
                
                // rat customer link
                id = rs.getLong(index++);
                // The customer link owns ID, customer number and name. A null ID skips the two
                // data columns to land on the route control ID in column 16.
                if (rs.wasNull()) {
                    rat.setCustomerLink(null);
                    index += 2;
                } else {
                    rat.setCustomerLink(new CustomerLink(id));
                    rat.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                    rat.getCustomerLink().setName(rs.getString(index++));
                }
                
                // rat route control
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setRouteControl(null);
                } else {
                    rat.setRouteControl(new RouteControl(id));
                }
                
                
                //rat stop
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setStop(null);
                    index++;
                    index++;
                } else {
                    rat.setStop(new Stop(id));
                    rat.getStop().setStopNumber(rs.getInt(index++));
                    rat.getStop().setStatus(rs.getInt(index++));
                }
                
                // rat product
                id = rs.getLong(index++);
                // The product owns four columns: ID, code, the language description sub-select and
                // type of merchandise. Example: a null product ID read at column 20 leaves index
                // at 21, and index += 3 moves it to 24, the size definition ID.
                if (rs.wasNull()) {
                	rat.setProduct(null);
                    index += 3;
                } else {
                    // The description is stored as a DescriptionObject tagged 'X' for the session
                    // language, because the sub-select returned the text in that language only.
                    rat.setProduct(new Product(id));
                    rat.getProduct().setCode(rs.getString(index++));
                    rat.getProduct().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                    rat.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                }
                
                // rat product size definition
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setSizeDefinition(null);
                    index += 2;
                } else {
                    rat.setSizeDefinition(new SizeDefinition(id));
                    rat.getSizeDefinition().setCode(rs.getString(index++));
                    rat.getSizeDefinition().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                }
                
                // rat product finishingMethod
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setFinishingMethod(null);
                    index += 2;
                } else {
                    rat.setFinishingMethod(new FinishingMethod(id));
                    rat.getFinishingMethod().setCode(rs.getString(index++));
                    rat.getFinishingMethod().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                }
                
                // rat product deliveryScheme
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setDeliveryScheme(null);
                    index += 2;
                } else {
                    rat.setDeliveryScheme(new DeliveryScheme(id));
                    rat.getDeliveryScheme().setCode(rs.getString(index++));
                    rat.getDeliveryScheme().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                }
                
                // Plain value columns 33 to 38. getInt and getDouble return 0 for SQL NULL here,
                // so no -999 marker is restored on read, although createOrStore writes -999 as
                // NULL.
                rat.setFixedQuantity(rs.getInt(index++));
                rat.setCircQuantity(rs.getInt(index++));
                rat.setMinPercentage(rs.getInt(index++));
                rat.setBillingMethod(rs.getInt(index++));
                rat.setPrice(rs.getDouble(index++));
                rat.setDateActive(rs.getDate(index++));
                
                
                // rat product list per customer
                id = rs.getLong(index++);
                // Column 39. Unlike load, this issues one extra query per row with a product list
                // reference, through getPLPCbelongingToRAT, and stores the fully loaded object.
                if (rs.wasNull()) {
                    rat.setPlpc(null);
                } else {
                    // load the full PLPC
                    rat.setPlpc(pdProductListPerCustomer.getPLPCbelongingToRAT(id));
                }
                
                // rat standard delivery line
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setSdl(null);
                } else {
                    rat.setSdl(new StandardDeliveryLine(id));
                }
                
                // rentalQuantityAdjustment
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setRentalQtyAdjustment(null);
                } else {
                    rat.setRentalQtyAdjustment(new RentalQuantityAdjustment(id));
                }
                
                
                // Dates come back as java.sql.Date or null. The rent flag in column 45 is true
                // only for the exact string "Y", so NULL or any other value reads as false.
                rat.setQuitDate(rs.getDate(index++));
                rat.setTempDelStopStartDate(rs.getDate(index++));
                rat.setTempDelStopEndDate(rs.getDate(index++));
                rat.setTempDelStopRent("Y".equals(rs.getString(index++)));
                
                // rat temporaryDeliveryStop
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setTempDeliveryStop(null);
                } else {
                    rat.setTempDeliveryStop(new TemporaryDeliveryStop(id));
                }
                
                // rat weareremployment link
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setWearerEmploymentLink(null);
                } else {
                    rat.setWearerEmploymentLink(new WearerEmploymentLink(id));
                }
                
                // rat wearerinventory link
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setWearerInventory(null);
                } else {
                    rat.setWearerInventory(new WearerInventory(id));
                }
                
                // rat uniqueitem
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setUniqueItem(null);
                } else {
                    rat.setUniqueItem(new UniqueItemLink(id));
                }
                
                // Columns 50 to 53: error message, new stop number, then the audit pair of system
                // user ID and timestamp that createOrStore writes on every create and store.
                rat.setErrorMessage(rs.getString(index++));
                //rat newStopN
                rat.setNewStopNumber(rs.getInt(index++));
                //rat PO base fields
                rat.setSystemUserID(rs.getLong(index++));
                rat.setTimestamp(rs.getTimestamp(index++));

                // Rows are added in database order. The shared select has no ORDER BY, so any
                // ordering must come from the criteria.
                results.add(rat);
            }

        } catch (SQLException e) {
    		// Any SQL failure goes to the central handler. results then holds whatever was built
    		// before the failure, or null if the failure came before the query ran.
    		ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Result set and statement are closed in every case. The connection belongs to
                // Transaction and is left open for the surrounding transaction.
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Callers receive the raw list built above.
        return results;
    }

    /**
     * Refreshes an existing object in place from its database row, found by po.getID(). The column
     * handling mirrors getCollection, except that the product list becomes a bare ID shell, so
     * this issues no extra per-row query.
     */
    @Override
    public void load(RouteAssistantTransaction po) throws ServerArchipelException {
        int index = 1;
        RouteAssistantTransaction rat = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = -1L;
        try {
            // LOAD expects four language IDs for the description sub-selects followed by the
            // transaction ID as parameter 5.
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, getSession().getCurrentLanguage().getID());
            stmt.setLong(5, rat.getID());
            index++;
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is the ID already held by po, so reading starts at column 2.
                index = 2; // skip the ID column
                rat.setTransactionType(rs.getInt(index++));
                rat.setStatus(rs.getInt(index++));
                rat.setImportTimestamp(rs.getTimestamp(index++));
                //rat processedByUser
                id = rs.getLong(index++);
                // A null or zero processing user leaves the field null and skips the username
                // column, keeping every later column aligned.
                if (rs.wasNull() || id == 0L) {
                    rat.setProcessedByUser(null);
                    index ++;
                } else {
                    rat.setProcessedByUser(new SysUserProfile(id));
                    rat.getProcessedByUser().setName(rs.getString(index++));
                }
                rat.setProcessTimestamp(rs.getTimestamp(index++));
                
                //rat cancelledByUser
                id = rs.getLong(index++);
                if (rs.wasNull() ||id == 0l) {
                    rat.setCancelledByUser(null);
                    index++;
                } else {
                    rat.setCancelledByUser(new SysUserProfile(id));
                    rat.getCancelledByUser().setName(rs.getString(index++));
                }
                
                // rat businessunit 
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setBusinessUnit(null);
                    index += 2;
                } else {
                    rat.setBusinessUnit(new BusinessUnit(id));
                    rat.getBusinessUnit().setCode(rs.getString(index++));
                    rat.getBusinessUnit().setDescription(rs.getString(index++));
                }
                
                // rat customer link
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setCustomerLink(null);
                    index += 2;
                } else {
                    rat.setCustomerLink(new CustomerLink(id));
                    rat.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                    rat.getCustomerLink().setName(rs.getString(index++));
                }
                
                // rat route control
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setRouteControl(null);
                } else {
                    rat.setRouteControl(new RouteControl(id));
                }
                
                //rat stop
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setStop(null);
                    index++;
                    index++;
                } else {
                    rat.setStop(new Stop(id));
                    rat.getStop().setStopNumber(rs.getInt(index++));
                    rat.getStop().setStatus(rs.getInt(index++));
                }
                
                // rat product
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setProduct(null);
                    index += 3;
                } else {
                    rat.setProduct(new Product(id));
                    rat.getProduct().setCode(rs.getString(index++));
                    rat.getProduct().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                    rat.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                }
                
                // rat product size definition
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setSizeDefinition(null);
                    index += 2;
                } else {
                    rat.setSizeDefinition(new SizeDefinition(id));
                    rat.getSizeDefinition().setCode(rs.getString(index++));
                    rat.getSizeDefinition().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                }
                
                // rat product finishingMethod
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setFinishingMethod(null);
                    index += 2;
                } else {
                    rat.setFinishingMethod(new FinishingMethod(id));
                    rat.getFinishingMethod().setCode(rs.getString(index++));
                    rat.getFinishingMethod().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                }
                
                // rat product deliveryScheme
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                	rat.setDeliveryScheme(null);
                    index += 2;
                } else {
                    rat.setDeliveryScheme(new DeliveryScheme(id));
                    rat.getDeliveryScheme().setCode(rs.getString(index++));
                    rat.getDeliveryScheme().addDescription(
                        new DescriptionObject(
                            'X',
                            getSession().getCurrentLanguage(),
                            rs.getString(index++)
                        )
                    );
                }
                
                rat.setFixedQuantity(rs.getInt(index++));
                rat.setCircQuantity(rs.getInt(index++));
                rat.setMinPercentage(rs.getInt(index++));
                rat.setBillingMethod(rs.getInt(index++));
                rat.setPrice(rs.getDouble(index++));
                rat.setDateActive(rs.getDate(index++));
                
                // rat product list per customer
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setPlpc(null);
                } else {
                    // Only the ID is set here. getCollection instead loads the whole product list
                    // through pdProductListPerCustomer.
                    rat.setPlpc(new ProductListPerCustomer(id));
                }
                
                // rat standard delivery line
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setSdl(null);
                } else {
                    rat.setSdl(new StandardDeliveryLine(id));
                }
                
                // rentalQuantityAdjustment
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setRentalQtyAdjustment(null);
                } else {
                    rat.setRentalQtyAdjustment(new RentalQuantityAdjustment(id));
                }
                
                rat.setQuitDate(rs.getDate(index++));
                rat.setTempDelStopStartDate(rs.getDate(index++));
                rat.setTempDelStopEndDate(rs.getDate(index++));
                rat.setTempDelStopRent("Y".equals(rs.getString(index++)));
                
                // rat temporaryDeliveryStop
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setTempDeliveryStop(null);
                } else {
                    rat.setTempDeliveryStop(new TemporaryDeliveryStop(id));
                }
                
                // rat weareremployment link
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setWearerEmploymentLink(null);
                } else {
                    rat.setWearerEmploymentLink(new WearerEmploymentLink(id));
                }
                
                // rat wearerinventory link
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setWearerInventory(null);
                } else {
                    rat.setWearerInventory(new WearerInventory(id));
                }
                
              //rat uniqueitem link
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    rat.setUniqueItem(null);
                } else {
                    rat.setUniqueItem(new UniqueItemLink(id));
                }
                
                rat.setErrorMessage(rs.getString(index++));
                //rat newStopN
                rat.setNewStopNumber(rs.getInt(index++));
                //rat PO base fields
                rat.setSystemUserID(rs.getLong(index++));
                rat.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row raises NO_DATA_FOUND, which the catch below passes to the central
                // handler like any other SQL failure.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


    /**
     * Binds every column of one transaction to the prepared insert or update and executes it. On
     * create the new ID goes to parameter 1 and the data to parameters 2 to 36. On store the data
     * go to 1 to 35 and the ID to 36, matching the WHERE of getSQLUpdate. Returns the new ID on
     * create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0L;

        // First write base fields
        RouteAssistantTransaction rat = (RouteAssistantTransaction) po;
        int index = 1;
        // on create the new ID is bound as the first parameter
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "ROUTEASSISTANTTRANSACTION");
            } catch (Exception ex) {
                // Any failure to get the next ID surfaces as an SQLException with a message from
                // the resource bundle. The original cause is not carried along.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            rat.setID(id);
            stmt.setLong(1, rat.getID());
        	index++;
        }

        // Retrieve fields and bind variables
        stmt.setInt(index++, rat.getTransactionType());
        stmt.setInt(index++, rat.getStatus());
        // rat.importTimestamp
        if (rat.getImportTimestamp() == null) {
            // A missing import timestamp is bound as NULL. The index is advanced once after the
            // if/else, so each branch fills the same placeholder.
            stmt.setNull(index, Types.DATE);
        } else {
            stmt.setTimestamp(index, rat.getImportTimestamp());
        }
        index++; //incr index
        // rat.processByUser
        if (rat.getProcessedByUser() != null) {
            stmt.setLong(index++, rat.getProcessedByUser().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // The process timestamp is bound directly whether or not it is set.
        stmt.setTimestamp(index++, rat.getProcessTimestamp());
        // rat.cancelledByUser
        if (rat.getCancelledByUser() != null) {
            stmt.setLong(index++, rat.getCancelledByUser().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        
        //  rat.businessUnit
        if (rat.getBusinessUnit() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getBusinessUnit().getID());
        }
        index++; //incr index
        
        // rat.customerLink
        if (rat.getCustomerLink() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getCustomerLink().getID());
        }
        index++; //incr index
        
        //rat.routeControl
        if (rat.getRouteControl() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getRouteControl().getID());
        }
        
        // rat.stop
        index++; //incr index
        if (rat.getStop() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getStop().getID());
        }
        
        //rat.product
        index++; //incr index
        if (rat.getProduct() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getProduct().getID());
        }
        
        //rat.sizeDefinition
        index++; //incr index
        if (rat.getSizeDefinition() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getSizeDefinition().getID());
        }
        
        //rat.finishingMethod
        index++; //incr index
        if (rat.getFinishingMethod() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getFinishingMethod().getID());
        }
        
        //rat.deliveryScheme
        index++; //incr index
        if (rat.getDeliveryScheme() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getDeliveryScheme().getID());
        }
        
        // The index now points at FIXEDQUANTITY. For the four integer fields and the price below,
        // the value -999 is written as SQL NULL and anything else as the number itself.
        index++; //incr index
        
        // rat.fixed quantity
        if (rat.getFixedQuantity() == -999) {
            // Example: a fixed quantity of -999 binds NULL here, while 0 binds the number 0.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, rat.getFixedQuantity());
        }
        
        // rat.circ quantity
        if (rat.getCircQuantity() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, rat.getCircQuantity());
        }
        
        // rat.min percentage
        if (rat.getMinPercentage() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, rat.getMinPercentage());
        }
        
        // rat.billingMethod
        if (rat.getBillingMethod() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setInt(index++, rat.getBillingMethod());
        }
        
        // rat.price
        if (rat.getPrice() == -999.0) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, rat.getPrice());
        }
        
        // rat.dateActive
        stmt.setDate(index++, rat.getDateActive());
        
        // rat.plpc
        if (rat.getPlpc() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getPlpc().getID());
        }
        index++;//incr index
        
        // rat.sdl
        if (rat.getSdl() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getSdl().getID());
        }
        index++;//incr index
        
        //rentalQuantityAdjustment
        if (rat.getRentalQtyAdjustment() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getRentalQtyAdjustment().getID());
        }
        index++;//incr index
        
        // rat.quitDate
        stmt.setDate(index++, rat.getQuitDate());
        
        // rat.tempDelStartDate
        stmt.setDate(index++, rat.getTempDelStopStartDate());
        
        // rat.tempDelEndDate
        stmt.setDate(index++, rat.getTempDelStopEndDate());
        
        // rat.tempDelStopRent
        stmt.setString(index++, rat.isTempDelStopRent()? "Y" : "N");
        
        // rat.tempDeliveryStop
        if (rat.getTempDeliveryStop() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getTempDeliveryStop().getID());
        }
        index++;//incr index
        
        // rat.weareremployment link
        if (rat.getWearerEmploymentLink() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getWearerEmploymentLink().getID());
        }
        index++;//incr index
        
        // rat wearerinventory link
        if (rat.getWearerInventory() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getWearerInventory().getID());
        }
        index++;//incr index
        
        // rat uniqueitem link
        if (rat.getUniqueItem() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, rat.getUniqueItem().getID());
        }
        index++;//incr index
        
        // The error message, new stop number and audit fields close the data columns, as
        // placeholders 33 to 36 on create or 32 to 35 on store.
        stmt.setString(index++, rat.getErrorMessage());
        // rat.newStopN
        stmt.setInt(index++,rat.getNewStopNumber());
        // rat PO base fields, systemuser id and timestamp
        stmt.setLong(index++,sysUserID);
        // The row timestamp is always the current server time. Any timestamp held on the object is
        // ignored.
        stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
        // Only an update has a WHERE clause, so only then is the object's ID bound, as the last
        // parameter (36).
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND. A create relies on the
        // insert itself to fail.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // 0 on store, since id is assigned only on the create path.
        return id;
    }

    /**
     * Insert path. Returns the sequence ID also written into po.
     */
    @Override
    public long create(PreparedStatement stmt, long parentID, RouteAssistantTransaction po, long sysUserID) throws SQLException {

        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    /**
     * Update path. The returned 0 is dropped.
     */
    @Override
    public void store(PreparedStatement stmt, long parentID, RouteAssistantTransaction po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Always -1, whatever the object. The parentID passed to create and store is not used in the
     * SQL either.
     */
    @Override
    public long getParentID(PersistentObject po) {

        RouteAssistantTransaction rat = (RouteAssistantTransaction) po;
        // route assistant transactions have no parent
        return -1;
    }

    /**
     * The object's own toString serves as the message text for this object.
     */
    @Override
    public String getErrorMessage(PersistentObject po) {

        RouteAssistantTransaction rat = (RouteAssistantTransaction) po;
        return (rat.toString());
    }

    /**
     * Shared select behind getCollection and LOAD. It returns 53 columns in the exact order the
     * readers consume them. The four description sub-selects each take one bind value. Business
     * unit, customer link and stop are joined in the WHERE clause, so only rows with matching
     * records in all three are returned. The text ends in a condition, so callers append more with
     * AND.
     */
    private static String getSQLSelectAll() {
        return new StringBuilder(" select RAT.ROUTEASSISTANTTRANSACTION_ID,\n")
            .append(       "       RAT.TRANSACTIONTYPE, RAT.STATUS,RAT.IMPORTTIMESTAMP,\n")
            .append(       "       RAT.PROCESSEDBYUSER_ID, processedBy.USERNAME, \n")
            .append(       "       RAT.PROCESSEDTIMESTAMP,\n")
            .append(       "       RAT.CANCELLEDBYUSER_ID, cancelledBy.USERNAME, \n ")
            .append(       "\n")
            .append(       "       RAT.BUSINESSUNIT_ID, bu.code, bu.description,\n")
            .append(       "       RAT.CUSTOMER_LINK_ID, c.customernumber, c.name,\n")
            .append(       "       RAT.ROUTECONTROL_ID,\n")
            .append(       "       RAT.STOP_ID, s.stopnumber, s.status, \n")
            .append(       "       RAT.PRODUCT_ID, p.code, ")
            .append(       getCFsDescriptionSubSelect("p.PRODUCT_ID", "product", "?"))
            .append(       ", p.typeofmerchandise, ")
            .append(       "       RAT.SIZEDEFINITION_ID, sz.code, ")
            .append(       getCFsDescriptionSubSelect("sz.SIZEDEFINITION_ID", "sizedefinition", "?"))
            .append(       ", \n ")
            .append(       "       RAT.FINISHINGMETHOD_ID, fm.code,\n")
            .append(       getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", "?"))
            .append(       ", \n ")
            .append(       "       RAT.DELIVERYSCHEME_ID, ds.code, \n")
            .append(       getCFsDescriptionSubSelect("ds.deliveryscheme_id", "deliveryscheme", "?"))
            .append(       ", \n ")
            .append(       "       RAT.FIXEDQUANTITY, RAT.CIRCQUANTITY, RAT.MINIMUMPERCENTAGE, RAT.BILLINGMETHOD, RAT.PRICE, RAT.DATEACTIVE,\n")
            .append(       "       RAT.PRODUCTLISTPERCUSTOMER_ID, \n")
            .append(       "       RAT.STANDARDDELIVERYLINE_ID,  RAT.RENTALQTYADJUSTMENT_ID, \n")
            .append(       "       RAT.QUITDATE, RAT.TEMPDELSTOPSTARTDATE, RAT.TEMPDELSTOPENDDATE, RAT.TEMPDELSTOPRENT,\n")
            .append(       "       RAT.TEMPORARYDELIVERYSTOP_ID, RAT.WEAREREMPLOYMENT_LINK_ID,\n")
            .append(       "       RAT.WEARERINVENTORY_ID,\n")
            .append(       "       RAT.UNIQUEITEM_LINK_ID,\n")
            .append(       "       RAT.ERRORMESSAGE, RAT.NEWSTOPNUMBER, \n")
            .append(       "       RAT.SYSTEMUSER_ID,\n")
            .append(       "       RAT.TIMESTAMP\n")
            .append(       "  from ROUTEASSISTANTTRANSACTION RAT\n")
            .append(       "       left outer join deliveryscheme ds on RAT.Deliveryscheme_Id = ds.deliveryscheme_id\n")
            .append(       "       left outer join productlistpercustomer plpc on RAT.Productlistpercustomer_Id = plpc.productlistpercustomer_id\n")
            .append(       "       left outer join standarddeliveryline sdl on RAT.Standarddeliveryline_Id = sdl.standarddeliveryline_id\n")
            .append(       "       left outer join rentalqtyadjustment rqa on RAT.Rentalqtyadjustment_Id = rqa.rentalqtyadjustment_id\n")
            .append(       "       left outer join temporarydeliverystop tds on RAT.Temporarydeliverystop_Id = tds.temporarydeliverystop_id\n")
            .append(       "       left outer join weareremployment_link we on RAT.Weareremployment_Link_Id = we.weareremployment_link_id\n")
            .append(       "       left outer join wearerinventory wi on RAT.Wearerinventory_Id = wi.wearerinventory_id\n")
            .append(       "       left outer join uniqueitem_link ui on RAT.Uniqueitem_Link_Id = ui.uniqueitem_link_id ")
            .append(       "       left outer join SYSTEMUSER processedBy on RAT.PROCESSEDBYUSER_ID = processedBy.SYSTEMUSER_ID ")
            .append(       "       left outer join SYSTEMUSER cancelledBy on RAT.CANCELLEDBYUSER_ID = cancelledBy.SYSTEMUSER_ID \n")
            .append(       "       left outer join PRODUCT p on RAT.Product_Id = p.product_id \n")
            .append(       "       left outer join SIZEDEFINITION sz on RAT.Sizedefinition_Id = sz.sizedefinition_id \n")
            .append(       "       left outer join FINISHINGMETHOD fm on RAT.Finishingmethod_Id = fm.finishingmethod_id \n")
            .append(       "      , businessunit bu, customer_link c, stop s\n")
            .append(       "        \n")
            .append(       " where /* RAT.ROUTECONTROL_ID = ? and */ \n")
            .append(       "       RAT.Businessunit_Id = bu.businessunit_id\n")
            .append(       "   and RAT.Customer_Link_Id = c.customer_link_id\n")
            .append(       "   and RAT.Stop_Id = s.stop_id\n")
        .toString();
    }

    /**
     * Qualifies the shared select with the transaction ID as the fifth bind value.
     */
    private static String getSQLSelectOneRecord() {
        return new StringBuilder(getSQLSelectAll())
            .append(" and ROUTEASSISTANTTRANSACTION_ID = ? ")
        .toString();
    }

    /**
     * Insert of all 36 columns. getParams(36) supplies the values list, and createOrStore binds ID
     * first and SYSTEMUSER_ID, TIMESTAMP last.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into ROUTEASSISTANTTRANSACTION  (")
        .append(" ROUTEASSISTANTTRANSACTION_ID, TRANSACTIONTYPE, STATUS, IMPORTTIMESTAMP, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, CANCELLEDBYUSER_ID,")
        .append(" BUSINESSUNIT_ID, CUSTOMER_LINK_ID, ROUTECONTROL_ID, STOP_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID,")
        .append(" FIXEDQUANTITY, CIRCQUANTITY, MINIMUMPERCENTAGE, BILLINGMETHOD, PRICE, DATEACTIVE,")
        .append(" PRODUCTLISTPERCUSTOMER_ID, STANDARDDELIVERYLINE_ID,  RENTALQTYADJUSTMENT_ID,")
        .append(" QUITDATE, TEMPDELSTOPSTARTDATE, TEMPDELSTOPENDDATE, TEMPDELSTOPRENT,")
        .append(" TEMPORARYDELIVERYSTOP_ID, WEAREREMPLOYMENT_LINK_ID, WEARERINVENTORY_ID, UNIQUEITEM_LINK_ID,")
        .append(" ERRORMESSAGE, NEWSTOPNUMBER,")
        .append(" SYSTEMUSER_ID, TIMESTAMP )")
        .append(" values ( ")
        .append( getParams(36) )
        .append(" )")
        .toString();
        
    }

    /**
     * Update of the 35 non-key columns in the same order as the insert minus the ID, with the key
     * bound last in the WHERE.
     */
    private static String getSQLUpdate() {
        return new StringBuilder(" update ROUTEASSISTANTTRANSACTION  set ")
        .append(" TRANSACTIONTYPE = ?, STATUS = ?, IMPORTTIMESTAMP = ?, PROCESSEDBYUSER_ID = ?, PROCESSEDTIMESTAMP = ?,")
        .append(" CANCELLEDBYUSER_ID = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, PRODUCT_ID = ?,")
        .append(" SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DELIVERYSCHEME_ID = ?,")
        .append(" FIXEDQUANTITY = ?, CIRCQUANTITY = ?, MINIMUMPERCENTAGE = ?, BILLINGMETHOD = ?, PRICE = ?, DATEACTIVE = ?,")
        .append(" PRODUCTLISTPERCUSTOMER_ID = ?, STANDARDDELIVERYLINE_ID = ?, RENTALQTYADJUSTMENT_ID = ?,")
        .append(" QUITDATE = ?, TEMPDELSTOPSTARTDATE = ?, TEMPDELSTOPENDDATE = ?, TEMPDELSTOPRENT = ?, TEMPORARYDELIVERYSTOP_ID = ?,")
        .append(" WEAREREMPLOYMENT_LINK_ID = ?, WEARERINVENTORY_ID = ?, UNIQUEITEM_LINK_ID = ?,")
        .append(" ERRORMESSAGE = ?, NEWSTOPNUMBER = ?,")
        .append(" SYSTEMUSER_ID = ?, TIMESTAMP = ? ")
        .append(" where")
        .append(" ROUTEASSISTANTTRANSACTION_ID = ? ")
        .toString();
    }

    /**
     * Deletes one row by ID, with a single bind value.
     */
    private static String getSQLDelete() {
        return  " delete from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ? " ;
    }

    /**
     * Selects the audit user and timestamp of one row with FOR UPDATE, which locks that row for
     * the rest of the transaction.
     */
    private static String getLockAndGetUpdateInfo() {
        return new StringBuilder(" select SYSTEMUSER_ID, TIMESTAMP")
            .append(" from ROUTEASSISTANTTRANSACTION")
            .append(" where ROUTEASSISTANTTRANSACTION_ID = ? for update ")
        .toString();
    }

    /**
     * Translates property names used in SelectionCriteria into SQL expressions that are valid
     * against the aliases of getSQLSelectAll (RAT, bu, c, s, p, sz, fm, ds, processedBy,
     * cancelledBy). User properties map to usernames, and code and description properties map to
     * the joined tables.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        if (property.equals("transactionType")) {
            return "RAT.TRANSACTIONTYPE";
        } else if (property.equals("status")) {
            return "RAT.STATUS";
        } else if (property.equals("importTimestamp")) {
            return "RAT.IMPORTTIMESTAMP";
        } else if (property.equals("processedByUser")) {
            return "processedBy.USERNAME";
        } else if (property.equals("processTimestamp")) {
            return "RAT.PROCESSEDTIMESTAMP";
        } else if (property.equals("cancelledByUser")) {
            return "cancelledBy.USERNAME";
        } else if (property.equals("fixedQuantity")) {
            return "RAT.FIXEDQUANTITY";
        } else if (property.equals("circQuantity")) {
            return "RAT.CIRCQUANTITY";
        } else if (property.equals("minPercentage")) {
            return "RAT.MINIMUMPERCENTAGE";
        } else if (property.equals("billingMethod")) {
            return "RAT.BILLINGMETHOD";
        } else if (property.equals("price")) {
            return "RAT.PRICE";
        } else if (property.equals("dateActive")) {
            return "RAT.DATEACTIVE";
        } else if (property.equals("quitDate")) {
            return "RAT.QUITDATE";
        } else if (property.equals("tempDelStopEndDate")) {
            return "RAT.TEMPDELSTOPENDDATE";
        } else if (property.equals("tempDelStopStartDate")) {
            return "RAT.TEMPDELSTOPSTARTDATE";
        } else if (property.equals("tempDelStopRent")) {
            return "RAT.TEMPDELSTOPRENT";
        } else if (property.equals("errorMessage")) {
            return "RAT.ERRORMESSAGE";
        } else if (property.equals("businessUnitCode")) {
            return "bu.code";
        } else if (property.equals("businessUnitDesc")) {
            return "bu.description";
        } else if (property.equals("customerLinkNumber")) {
            return "c.customernumber";
        } else if (property.equals("customerLinkName")) {
            return "c.name";
        } else if (property.equals("productLinkCode")) {
            return "p.code";
        } else if (property.equals("stopNumber")) {
            return "s.stopnumber";
        } else if (property.equals("productLinkDesc")) {
            // The description properties return the same sub-select as the select list, but with
            // the session language ID written into the SQL as a literal rather than a placeholder,
            // so it adds no bind value.
            return getCFsDescriptionSubSelect("p.PRODUCT_ID", "product", getSession().getCurrentLanguage().getID() + "");
        } else if (property.equals("sizeDefCode")) {
            return "sz.code";
        } else if (property.equals("sizeDefDesc")) {
            return getCFsDescriptionSubSelect("sz.SIZEDEFINITION_ID", "sizedefinition", getSession().getCurrentLanguage().getID() + "");
        } else if (property.equals("finishingMethodCode")) {
            return "fm.code";
        } else if (property.equals("finishingMethod_Desc")) {
            return getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + "");
        } else if (property.equals("deliverySchemeCode")) {
            return "ds.code";
        } else if (property.equals("deliverySchemeDesc")) {
            return getCFsDescriptionSubSelect("ds.deliveryscheme_id", "deliveryscheme", getSession().getCurrentLanguage().getID() + "");
        } else if (property.equals("routeControl")) {
            return "RAT.ROUTECONTROL_ID";
        } else if (property.equals("newStopNumber")) {
            return "RAT.NEWSTOPNUMBER";
        }else {
            // Any unmapped property name fails fast here instead of producing invalid SQL.
            throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
        }
    }

    /**
     * Marks a list of transactions as cancelled with status 4, recording the session user as
     * canceller and audit user and now as process time and timestamp. The list must hold Long
     * values. A null or empty list changes nothing.
     */
    @Override
    public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int i = 0;
        // User and time are taken once, so every batch gets identical values.
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            if (ratIDs != null && ratIDs.size() > 0) {

                // The IN list starts with one placeholder, and one more is appended for each
                // further ID in the batch.
                String sqlPrefix = "update routeassistanttransaction rat"
                                 + "\n   set rat.status             = ? ,"
                                 + "\n       rat.processedtimestamp = ? ,"
                                 + "\n       rat.cancelledbyuser_id = ? ,"
                                 + "\n       rat.timestamp          = ? ,"
                                 + "\n       rat.systemuser_id      = ?  "
                                 + " WHERE rat.routeassistanttransaction_id in (? ";

                StringBuffer sqlStatement = null;
                // Two iterators walk the same list in step: idIterator counts placeholders for the
                // statement text, and valueIterator supplies the values to bind. Both must advance
                // exactly 900 times per full batch or the placeholders and values drift apart.
                Iterator idIterator = ratIDs.iterator();
                Iterator valueIterator = ratIDs.iterator();
                // IDs go in batches of at most 900. Example: 2000 IDs give k = 0, 1, 2 with
                // batches of 900, 900 and 200. With exactly 1800, the third pass finds idIterator
                // empty and returns.
                for (int k = 0; k <= ratIDs.size() / 900; k ++) {

                    sqlStatement = new StringBuffer(sqlPrefix);
                    if (idIterator.hasNext()) {
                        idIterator.next();
                    } else {
                        // Returning here is the normal exit when the list size is an exact
                        // multiple of 900. The finally block still runs.
                        return;
                    }
                    // we already have 1 element so begin at 1
                    for (int j = 1; idIterator.hasNext() && j < 900; j++) {
                        // The first ID was consumed above, so this loop adds at most 899 more
                        // placeholders, 900 in total.
                        idIterator.next();
                        sqlStatement.append(",? ");
                    }
                    sqlStatement.append(" )");

                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder("sqlStatement = ").append(sqlStatement).toString());
                    }

                    // A fresh statement per batch, because the IN list length differs for the last
                    // batch.
                    stmt = con.prepareStatement(sqlStatement.toString());
                    // Placeholders 1 to 5 are the status value 4, the process timestamp, the
                    // cancelling user, the row timestamp and the audit user.
                    stmt.setInt(1, 4);
                    stmt.setTimestamp(2, timeStamp);
                    stmt.setLong(3, sysUserID);
                    stmt.setTimestamp(4, timeStamp);
                    stmt.setLong(5, sysUserID);

                    // begin at index = 6
                    i = 6;
                    // IDs fill placeholders from 6 onward. Example: a batch of 200 binds
                    // placeholders 6 to 205.
                    for (int j = 0; valueIterator.hasNext() && j < 900; j++) {
                        long ratID = ((Long)valueIterator.next()).longValue();
                        if (logger.isDebugEnabled()) {
                            logger.debug(new StringBuilder("routeAssistantTransactionID = ").append(i).append(" ").append(ratID).toString());
                        }
                        stmt.setLong(i, ratID);
                        i++;
                    }
                    stmt.executeUpdate();
                    // Each batch's statement is closed before the next is prepared.
                    DbUtils.close(stmt);
                }
            }

        } catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Marks one transaction as processed by the session user and, depending on the runtime type of
     * obj, also links it to what was produced. A product list per customer also sets status 1 and
     * PRODUCTLISTPERCUSTOMER_ID. A standard delivery line or rental quantity adjustment sets only
     * its own ID column. Any other object updates only the processed and audit fields.
     */
    @Override
    public void updateRouteAssistantTransaction(long routeAssistantTrans_id, PersistentObject obj) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        int idx = 1;

        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            conn = Transaction.getConnection();

            // The four common SET items always come first, so their bind positions 1 to 4 are
            // fixed.
            String sql =  "update routeassistanttransaction rat"
                        + "\n   set rat.processedtimestamp = ? ,"
                        + "\n       rat.processedbyuser_id = ? ,"
                        + "\n       rat.timestamp          = ? ,"
                        + "\n       rat.systemuser_id      = ? "
                        + "\n ";

            // The SET fragments and the binds further down use the same instanceof chain in the
            // same order. Changing one without the other misaligns placeholders.
            if (obj instanceof ProductListPerCustomer) {
                sql += " , rat.status = ? ,  rat.productlistpercustomer_id = ? ";
            } else if (obj instanceof StandardDeliveryLine) {
                sql +=" ,rat.standarddeliveryline_id = ? ";
            } else if (obj instanceof RentalQuantityAdjustment) {
                sql += " ,rat.rentalqtyadjustment_id = ? ";
            }

            // The key is always the last placeholder: 7 for a product list, 6 for a delivery line
            // or adjustment, 5 otherwise.
            sql += " WHERE rat.routeassistanttransaction_id = ? ";

            stmt = conn.prepareStatement(sql);

            // Same timestamp and user for the process fields and the audit fields.
            idx = 1;
            stmt.setTimestamp(idx++, timeStamp);
            stmt.setLong(idx++, sysUserID);
            stmt.setTimestamp(idx++,timeStamp);
            stmt.setLong(idx++, sysUserID);

            // For a product list, the status value 1 goes before its ID, matching the order of the
            // SET fragment.
            if (obj instanceof ProductListPerCustomer) {
                stmt.setInt(idx++, 1);
                stmt.setLong(idx++, ((ProductListPerCustomer) obj).getID());
            } else if (obj instanceof StandardDeliveryLine) {
                stmt.setLong(idx++, ((StandardDeliveryLine)obj).getID());
            } else if (obj instanceof RentalQuantityAdjustment) {
                stmt.setLong(idx++, ((RentalQuantityAdjustment)obj).getID());
            }
            stmt.setLong(idx++, routeAssistantTrans_id);

            stmt.executeUpdate();

        } catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
        } finally {
        	DbUtils.close(stmt);
        }
    }

    /**
     * Sets the status of one transaction and stamps it as processed by the session user now. Only
     * 2 is stored as given. Any other requested value is written as 1.
     */
    @Override
    public void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        int idx = 1;

        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            conn = Transaction.getConnection();

            String sql =  "update routeassistanttransaction rat" 
                + "\n   set rat.status = ?, "
                + "\n         rat.processedtimestamp = ? ,"
                + "\n       rat.processedbyuser_id = ? ,"
                + "\n       rat.timestamp          = ? ,"
                + "\n       rat.systemuser_id      = ? "
                + "\n  WHERE rat.routeassistanttransaction_id = ? ";

            stmt = conn.prepareStatement(sql);

            idx = 1;
            // Example: newRatStatus 2 stores 2, while 0, 3 or 4 all store 1.
            if (newRatStatus == 2) {
                stmt.setInt(idx++, 2);
            } else {
                stmt.setInt(idx++, 1);
            }
            stmt.setTimestamp(idx++,timeStamp);
            stmt.setLong(idx++, sysUserID);
            stmt.setTimestamp(idx++, timeStamp);
            stmt.setLong(idx++, sysUserID);
            stmt.setLong(idx++, routeAssistantTrans_id);


            stmt.executeUpdate();

        } catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
        } finally {
        	DbUtils.close(stmt);
        }
    }

    
    /**
     * Loads one transaction of type 5 with the route, stop, customer, plant and address details
     * needed to show a stop change. Returns null if no matching row exists. The route control,
     * customer link, business unit and plant objects are built without IDs and carry only display
     * values.
     */
    @Override
	public RouteAssistantTransaction loadRATforPermanentStopChange(long rat_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteAssistantTransaction rat = null;
		try{
			// Columns in order: 1 to 2 transaction ID and new stop number, 3 route ID, 4 active
			// date, 5 to 6 customer, 7 to 8 plant, 9 to 10 route, 11 to 14 stop, delivery point,
			// stop number and route stop, 15 to 18 delivery address, 19 to 22 visit address. The
			// delivery address comes through an outer join and may be all null.
			String sqlStatement = " select rat.routeassistanttransaction_id, rat.newstopnumber, \n"
								+ "       rc.route_id, rat.dateactive, c.customernumber, c.name,\n"
								+ "       p.code, p.name, r.routenumber, r.description,\n"
								+ "       s.stop_id,s.deliverypoint_id, s.stopnumber, rs.routestop_id,\n"
								+ "       deladr.address_id, deladr.street, deladr.city, deladr.zipcode,\n"
								+ "        visitAdr.address_id, visitAdr.street, visitAdr.city, visitAdr.zipcode  \n"
								+ "  from routeassistanttransaction rat, routestop rs, routecontrol rc, \n"
								+ "       stop s left outer join(deliverypoint dp join address deladr \n"
								+ "       on deladr.address_id = dp.deliveryaddress_id) on dp.deliverypoint_id = s.deliverypoint_id, \n"
								+ "    customer c, address visitAdr, plant p, businessunit bu, route r\n"
								+ " where rat.stop_id = rat.stop_id\n"
								+ "   and rat.transactiontype = 5 \n"
								+ "   and rc.routecontrol_id = rat.routecontrol_id\n"
								+ "   and rc.route_id = rs.route_id\n"
								+ "   and rc.route_id = r.route_id\n"
								+ "   and rat.stop_id = s.stop_id\n"
								+ "   and s.routecontrol_id = rc.routecontrol_id\n"
								+ "   and s.routestop_id = rs.routestop_id\n"
								+ "   and rs.customer_id = rat.customer_link_id\n"
								+ "   and rat.customer_link_id = s.customer_link_id\n"
								+ "   and rat.customer_link_id = c.customer_id\n"
								+ "   and rat.businessunit_id = bu.businessunit_id\n"
								+ "   and bu.plant_id = p.plant_id" 
								+ "    and c.visitaddress_id = visitAdr.Address_Id \n"								
								+ "   and rat.routeassistanttransaction_id = ? \n";
			
			stmt = con.prepareStatement(sqlStatement);
			long id;
			long otherId;
			String zipCode;
			stmt.setLong(1, rat_ID);
			int idx = 1;
			rs = stmt.executeQuery();
			// At most one row is used. A missing row leaves rat null without raising an error.
			if(rs.next()){
				id = rs.getLong(idx++);
				rat = new RouteAssistantTransaction(id);
				rat.setNewStopNumber(rs.getInt(idx++));
				otherId = rs.getLong(idx++);
				// The route ID from column 3 hangs on a new route control without an ID. Number
				// and description are filled in further down.
				rat.setRouteControl(new RouteControl());
				rat.getRouteControl().setRoute(new Route(otherId));
				rat.setDateActive(rs.getDate(idx++));
				// The customer link gets only number and name, from the customer joined on the
				// customer link ID.
				rat.setCustomerLink(new CustomerLink());
				rat.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
				rat.getCustomerLink().setName(rs.getString(idx++));
				// The plant's code and name are reached through the business unit, and neither
				// object receives an ID.
				rat.setBusinessUnit(new BusinessUnit());
				rat.getBusinessUnit().setPlant(new Plant());
				rat.getBusinessUnit().getPlant().setCode(rs.getString(idx++));
				rat.getBusinessUnit().getPlant().setName(rs.getString(idx++));
				rat.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
				rat.getRouteControl().getRoute().setDescription(rs.getString(idx++));
				rat.setStop(new Stop(rs.getLong(idx++)));
				// The stop's delivery point ID may be null, in which case no delivery point is set
				// yet.
				otherId = rs.getLong(idx++);
				if(rs.wasNull() == false)
					rat.getStop().setDeliveryPoint(new DeliveryPoint(otherId));
				rat.getStop().setStopNumber(rs.getInt(idx++));
				rat.getStop().setRouteStop(new RouteStop(rs.getLong(idx++)));
				// The route stop gets an empty delivery point. Address data goes only onto the
				// stop's delivery point below.
				rat.getStop().getRouteStop().setDeliveryPoint(new DeliveryPoint());
				// A non-null delivery address ID in column 15 means the stop has a delivery
				// address.
				otherId = rs.getLong(idx++);
				if(rs.wasNull() == false){
					// If the stop had no delivery point ID, a delivery point with ID -999 is
					// created so there is somewhere to hang the address.
					if(rat.getStop().getDeliveryPoint() == null)
						rat.getStop().setDeliveryPoint(new DeliveryPoint(-999L));
					rat.getStop().getDeliveryPoint().setDeliveryAddress(new Address(otherId));
					rat.getStop().getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
					rat.getStop().getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
					// A null zip code is stored as an empty string.
					zipCode = rs.getString(idx++);
					if(rs.wasNull() == true)
						rat.getStop().getDeliveryPoint().getDeliveryAddress().setZipCode("");
					else
						rat.getStop().getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
				}else{
					// no delivery address: use the visit address
					idx +=3;
					// idx += 3 skipped delivery street, city and zip (16 to 18), so this reads the
					// visit address ID from column 19. Street, city and zip follow in 20 to 22.
					otherId = rs.getLong(idx++);
					if(rat.getStop().getDeliveryPoint() == null)
						rat.getStop().setDeliveryPoint(new DeliveryPoint(-999L));
					rat.getStop().getDeliveryPoint().setDeliveryAddress(new Address(otherId));
					rat.getStop().getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
					rat.getStop().getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
					zipCode = rs.getString(idx++);
					if(rs.wasNull() == true)
						rat.getStop().getDeliveryPoint().getDeliveryAddress().setZipCode("");
					else
						rat.getStop().getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
				}
			}
		} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
        } finally{
			DbUtils.close(rs, stmt);
		}
		// Returns either null or a transaction whose stop always carries a delivery address, from
		// the delivery point or from the visit address.
		return rat;
	}

	/**
	 * Lists the route stops of one route that are active on the given date or start after it, each
	 * with customer number, name and one address. Uses fixed column positions rather than a
	 * running index.
	 */
	@Override
	public ArrayList getRouteStops(long route_ID, java.sql.Date dateActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteStop routeStop = null;
		ArrayList stops = new ArrayList();
		int idx = 1;
		try{
			// A stop qualifies if dateactive <= d < dateinactive, or if dateactive > d. Example
			// for d = the 10th: a stop active from the 1st to the 10th is excluded, since
			// dateinactive must be later than d, while one starting on the 11th is included.
			String sqlStatement = "select rs.stopnumber, rs.customer_id, c.customernumber, c.name,\n"
								+ "       deladr.address_id, deladr.street, deladr.city, deladr.zipcode,\n"
								+ "       adr.address_id, adr.street, adr.city, adr.zipcode\n"
								+ " from routestop rs\n"
								+ " left outer join (deliverypoint dp join address deladr on deladr.address_id = dp.deliveryaddress_id ) \n"
								+ "             on dp.deliverypoint_id = rs.deliverypoint_id\n"
								+ " , customer c, address adr\n"
								+ " where rs.route_id = ? \n"
								+ "  and rs.customer_id = c.customer_id\n"
								+ "  and c.visitaddress_id = adr.address_id\n"
								+ "  and ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ? ) )\n ";
		
			// The same date is bound three times, once for each comparison in the date filter.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, route_ID);
			stmt.setDate(2, dateActive);
			stmt.setDate(3, dateActive);
			stmt.setDate(4, dateActive);
			
			rs =  stmt.executeQuery();
			long addressID;
			String zipCode;
			// Every row yields one RouteStop. An empty result returns an empty list, not null.
			while(rs.next()){
				idx = 1;
				routeStop = new RouteStop();
				// Only stop number and customer are taken from the route stop itself. The route
				// stop and its delivery point get no ID.
				routeStop.setStopNumber(rs.getInt(1));
				routeStop.setCustomer(new Customer(rs.getLong(2)));
				routeStop.getCustomer().setNumber(rs.getLong(3));
				routeStop.getCustomer().setName(rs.getString(4));
				routeStop.setDeliveryPoint(new DeliveryPoint());
				// Column 5 is the delivery address ID from the outer join. It is null when the
				// route stop has no delivery point or that point has no address.
				addressID = rs.getLong(5);
				if(rs.wasNull() == false){
					routeStop.getDeliveryPoint().setDeliveryAddress(new Address(addressID));
					routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(6));
					routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(7));
					zipCode = rs.getString(8);
					if(rs.wasNull() == true)
						routeStop.getDeliveryPoint().getDeliveryAddress().setZipCode("");	
					else
						routeStop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
				} else{
					// no delivery address: use the customer's visit address
					addressID = rs.getLong(9);
					// Fallback to the customer's visit address in columns 9 to 12. Its zip code is
					// also turned into an empty string when null.
					routeStop.getDeliveryPoint().setDeliveryAddress(new Address(addressID));
					routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(10));
					routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(11));
					zipCode = rs.getString(12);
					if(rs.wasNull() == true)
						routeStop.getDeliveryPoint().getDeliveryAddress().setZipCode("");	
					else
						routeStop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
				}
				stops.add(routeStop);
			}
		} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
		// Stops come back in database order, since the query has no ORDER BY.
		return stops;
	}
}
