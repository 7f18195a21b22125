/*
 * Maps rows of the CUSTOMERBUDGETDEFINITION table to CustomerBudgetDefinition objects and back,
 * and answers existence and date-overlap queries about them. The constructor stores the insert,
 * update, delete, single-row select and lock statements, and createOrStore binds and loadInfo
 * reads their columns by position. Filtered reads append the SQL built from a SelectionCriteria
 * after a "where 0=0" clause, then bind that criteria's values. After a definition is created or
 * stored, its departments, prices, client records and invoice line types are written through the
 * delegate fields and generic helpers. Before a definition is removed, its invoice line types are
 * deleted.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerBudgetPrice;
import obvatia.bl.garment.BudgetUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.IPDNoBudgetClient;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for budget definitions; the four delegate fields below handle the child
 * records, which this class only reads and writes through them.
 */
@Repository
public final class PDCustomerBudgetDefinition extends 
                            PersistenceDelegate<CustomerBudgetDefinition> 
                                  implements IPDCustomerBudgetDefinition{
    
    
    /**
     * Reads and updates the per-department budget flags of a definition; used in loadDetails and
     * actionsAfterCreatePO.
     */
    private IPDNoBudgetDepartment pdNoBudgetDepartment;
    /**
     * Gives the price in effect on a date; getCollection and loadDetails ask it for today's price.
     */
    private IPDCustomerBudgetPrice pdCustomerBudgetPrice;
    /**
     * Refreshes client records after a definition is saved, in actionsAfterCreatePO.
     */
    private IPDNoBudgetClient pdNoBudgetClient;
    /**
     * Loads, replaces and deletes the invoice line types tied to a definition.
     */
    private IPDCustomerBudgetDefInvoiceLineType pdCustomerBudgetDefInvoiceLineType;

    /**
     * Builds each SQL text once per instance so that the column order matches what createOrStore
     * binds and loadInfo reads.
     */
    public PDCustomerBudgetDefinition() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    
    /**
     * Retrieves all persistent objects that match the conditions in <b>sc</b> 
     * from the persistent store.
     * @param sc
     * @return the collection of retrieved persistent object
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc)  throws ServerArchipelException {
        // Statements run on the connection of the current Transaction, so this method closes only
        // the result set and statement, not the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        ArrayList al=null;
        try {
            // The select ends in "where 0=0", so any criteria can always be joined with " AND "
            // without checking for an existing WHERE clause.
            String sqlStatement =  getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt =  con.prepareStatement(sqlStatement);
            // Values are bound only when the criteria produced a WHERE fragment; with no fragment
            // the statement has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; a hint of 0 still gives a valid
            // list that grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by position in the order of getSQLSelectAll, so adding or
                // moving a selected column means changing these reads too.
                int i = 1;
                long id = rs.getLong(i++);
                CustomerBudgetDefinition customerbudgetdefinition = new CustomerBudgetDefinition(id);
                customerbudgetdefinition.setCustomer(new Customer(rs.getLong(i++)));
                customerbudgetdefinition.setCode(rs.getString(i++));
                customerbudgetdefinition.setDescription(rs.getString(i++));
                customerbudgetdefinition.setBudgetUnit(new BudgetUnit(rs.getLong(i++)));

                // JDBC getLong returns 0 for a SQL NULL, so a definition with no budget unit gets
                // a unit of ID 0 and skips the extra load.
                if(customerbudgetdefinition.getBudgetUnit() != null &&
                        customerbudgetdefinition.getBudgetUnit().getID() > 0){
                    genericLoadInfo(customerbudgetdefinition.getBudgetUnit());
                }
                
                customerbudgetdefinition.setStartDate(rs.getDate(i++));
                customerbudgetdefinition.setEndDate(rs.getDate(i++));
                customerbudgetdefinition.setBudgetType(rs.getInt(i++));
                customerbudgetdefinition.setUsedForInvoicing("Y".equals(rs.getString(i++)));
                customerbudgetdefinition.setUsedForReporting("Y".equals(rs.getString(i++)));
                customerbudgetdefinition.setSystemUserID(rs.getLong(i++));
                customerbudgetdefinition.setTimestamp(rs.getTimestamp(i++));
                //load prices for each budget
                customerbudgetdefinition.setPrices(genericLoadAll(
                            customerbudgetdefinition.getID(), 
                            CustomerBudgetPrice.class));
                // The current price is the one that pdCustomerBudgetPrice reports as active today,
                // taken from the server clock at the moment each row is read.
                customerbudgetdefinition.setCurrentPrice((CustomerBudgetPrice)pdCustomerBudgetPrice.
                        getActualPrice(customerbudgetdefinition.getID(), 
                                       new java.sql.Date(Calendar.getInstance().
                                                           getTime().getTime())));                
                al.add(customerbudgetdefinition);
            }
        } 
        catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally {
            try {
                DbUtils.close(rs,stmt);               
            }catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
        }
        // If the exception handler returns instead of throwing, this is null when the failure came
        // before the list was made, or otherwise the rows read so far.
        return al;
    }
    
    /**
     * If CustomerBUdgetDef exist this method returns true
     * @param sc
     * @return
     */
    @Override
    public boolean existCustomerBudgetUnit(SelectionCriteria sc) throws ServerArchipelException {
        // Returns true when at least one definition matches the criteria; no row data is read,
        // only whether a first row exists.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try {
            String sqlStatement =  "select customerbudgetdefinition_id "
                                    + "from customerbudgetdefinition cbd "
                                    + "where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt =  con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            return rs.next() ? true : false;
        } catch (Exception e) {ExceptionHandlerServer.handle(e);}
        finally {
            try {
                DbUtils.close(rs,stmt);               
            }catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
        }
        // Reached only when the exception handler returns without throwing, so a failed query
        // answers false.
        return false;
    }
    
    /**
     * @param stmt
     * @param po
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CustomerBudgetDefinition po) 
                                                            throws Exception {
        //load only master info
        int i = 1;
        // Fills master columns only; budget unit details, prices and child lists are left for
        // loadDetails.
        CustomerBudgetDefinition customerbudgetdefinition = po;
        ResultSet rs = null;
        try {
            // The single-row select has one placeholder, the definition ID.
            stmt.setLong(1, customerbudgetdefinition.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as a SQLException carrying the handler's no-data code
                // rather than leaving the object half filled.
                throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the ID, already set on the object, so reading starts at column 2.
            i = 2;
            customerbudgetdefinition.setCustomer(new Customer(rs.getLong(i++)));
            customerbudgetdefinition.setCode(rs.getString(i++));
            customerbudgetdefinition.setDescription(rs.getString(i++));
            customerbudgetdefinition.setBudgetUnit(new BudgetUnit(rs.getLong(i++)));
            customerbudgetdefinition.setStartDate(rs.getDate(i++));
            customerbudgetdefinition.setEndDate(rs.getDate(i++));
            customerbudgetdefinition.setBudgetType(rs.getInt(i++));
            customerbudgetdefinition.setUsedForInvoicing("Y".equals(rs.getString(i++)));
            customerbudgetdefinition.setUsedForReporting("Y".equals(rs.getString(i++)));
            customerbudgetdefinition.setSystemUserID(rs.getLong(i++));
            customerbudgetdefinition.setTimestamp(rs.getTimestamp(i++));
        } finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }
    
    @Override
    public void loadDetails(CustomerBudgetDefinition po) throws ServerArchipelException {
        // Called after loadInfo, which has set the customer, budget unit and ID that this method
        // relies on.
        CustomerBudgetDefinition customerbudgetdefinition = po;

        if(customerbudgetdefinition.getBudgetUnit() != null &&
                customerbudgetdefinition.getBudgetUnit().getID() > 0){
            // Replaces the bare budget unit ID with its full data; an ID of 0, from a NULL column,
            // skips this.
            genericLoadInfo(customerbudgetdefinition.getBudgetUnit());
        }
        
        //retrieve all client departments for selected customer, 
        //with budget checked properly
        SelectionCriteria sc  = new SelectionCriteria();
        // The customer condition is added only when a customer is set; the definition ID condition
        // is always added.
        if(customerbudgetdefinition != null 
                && customerbudgetdefinition.getCustomer() != null)
            sc.addCondition("customer_id", 1, 
                    (Long)customerbudgetdefinition.getCustomer().getID(), 
                                 9);
        sc.addCondition("customerbudgetdefinition_id", 1, 
                                    (Long)customerbudgetdefinition.getID(), 
                                        9);
        // The returned departments cover the customer's departments together with their budget
        // flag for this definition, as the comment above describes.
        customerbudgetdefinition.setAllNoBudgetDepartments(
                pdNoBudgetDepartment.getAllBudgetsOrNoBudgetsDepartment(sc));
        customerbudgetdefinition.setPrices(genericLoadAll(
                    customerbudgetdefinition.getID(), 
                    CustomerBudgetPrice.class));
        // Price active today by the server clock, as in getCollection.
        customerbudgetdefinition.setCurrentPrice(
            (CustomerBudgetPrice)pdCustomerBudgetPrice.getActualPrice(customerbudgetdefinition.getID(), 
                new java.sql.Date(Calendar.getInstance().getTime().getTime())));
        
        //customer budget definition invoice line types
        customerbudgetdefinition.setAllCustomerBudgetLineTypes(
                pdCustomerBudgetDefInvoiceLineType.getInvoiceLinesTypesForCustomerBudget(
                        customerbudgetdefinition.getID()));
    }
    
    /**
     * Shared by create and store. The insert has 12 placeholders with the ID first, and the update
     * has 12 with the ID last. For an insert, i becomes 2 after the ID, so customer goes to 2 and
     * the timestamp to 12. For an update, i stays 1, so customer goes to 1, the timestamp to 11
     * and the ID to 12. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, 
                                long sysUserID, boolean createOperation) 
                                                            throws Exception {
        long id = 0;
        int i = 1;
        CustomerBudgetDefinition customerbudgetdefinition = (CustomerBudgetDefinition)po;
        if (createOperation) {
            try {
                // The next ID comes from getTableNextID on the current transaction's connection;
                // any failure there is turned into a SQLException with a localized message,
                // dropping the original cause.
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERBUDGETDEFINITION");
            }catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));    
            }
            // The ID is set on the object before the insert, so later steps such as
            // actionsAfterCreatePO can use it.
            customerbudgetdefinition.setID(id);
            stmt.setLong(1, customerbudgetdefinition.getID());
            i++;
        }
        if (customerbudgetdefinition.getCustomer() != null) {
            stmt.setLong(i++, customerbudgetdefinition.getCustomer().getID());
        } else stmt.setNull(i++, java.sql.Types.NUMERIC);
        stmt.setString(i++, customerbudgetdefinition.getCode());
        stmt.setString(i++, customerbudgetdefinition.getDescription());
        if (customerbudgetdefinition.getBudgetUnit() != null) {
            stmt.setLong(i++, customerbudgetdefinition.getBudgetUnit().getID());
        } else stmt.setNull(i++, java.sql.Types.NUMERIC);
        stmt.setDate(i++, customerbudgetdefinition.getStartDate());
        stmt.setDate(i++, customerbudgetdefinition.getEndDate());
        stmt.setInt(i++, customerbudgetdefinition.getBudgetType());
        // Booleans are stored as "Y" or "N", matching the "Y" comparison used when reading.
        stmt.setString(i++, customerbudgetdefinition.isUsedForInvoicing() ? "Y" : "N");
        stmt.setString(i++, customerbudgetdefinition.isUsedForReporting() ? "Y" : "N");
        stmt.setLong(i++, sysUserID);
        // The timestamp is always the server's current time, not the value held on the object.
        stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(i++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update touching no rows means the ID no longer exists, and this is reported as no
        // data found; an insert that touches no rows is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CustomerBudgetDefinition po, long sysUserID) 
                                                                throws Exception {
        // Returns the new ID assigned inside createOrStore.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerBudgetDefinition po, long sysUserID) 
                                                                throws Exception {
        // The returned value is ignored, as it is always 0 for a store.
        createOrStore(stmt, po, sysUserID, false);
    }
    
    /**
     * Returns the SQL 'SELECT' statement, with an always true where clause
     * so that further conditions can be appended with AND.
     * @return
     */
    private static String getSQLSelectAll() {

        // The column order here is the order read by position in getCollection; the alias cbd is
        // what getDBColumnByProperty qualifies with.
        return " select CUSTOMERBUDGETDEFINITION_ID, CUSTOMER_ID, CODE, DESCRIPTION, "
                + "BUDGETUNIT_ID, STARTDATE, ENDDATE, BUDGETTYPE, USEDFORINVOICING, "
                + "USEDFORREPORTING, SYSTEMUSER_ID, TIMESTAMP "
                + " from CUSTOMERBUDGETDEFINITION cbd "
                + " where 0=0"; //$NON-NLS-1$
    }
     
    /**
     * Obtains the SQL 'SELECT' clause for a selection of single record.
     * @return
     */
    private static String getSQLSelectOneRecord() {
        // Same columns as getSQLSelectAll, read by loadInfo starting at column 2; the one
        // placeholder is the ID.
        return 
            " select CUSTOMERBUDGETDEFINITION_ID, CUSTOMER_ID, CODE, DESCRIPTION, " +
                  "BUDGETUNIT_ID, STARTDATE, ENDDATE, BUDGETTYPE, USEDFORINVOICING, " +
                  "USEDFORREPORTING, SYSTEMUSER_ID, TIMESTAMP " +
            " from CUSTOMERBUDGETDEFINITION " + 
            " where CUSTOMERBUDGETDEFINITION_ID = ? ";
    }
    
    /**
     * Returns the SQL 'INSERT' statement.
     * @return
     *     
     */
    private static String getSQLInsert() {

        // Twelve placeholders from getParams(12), one per listed column, ID first, bound in that
        // order by createOrStore.
        return new StringBuilder()
                .append(" insert into CUSTOMERBUDGETDEFINITION ")
                .append(" (CUSTOMERBUDGETDEFINITION_ID, CUSTOMER_ID, CODE, DESCRIPTION, ")
                .append("BUDGETUNIT_ID, STARTDATE, ENDDATE, BUDGETTYPE, USEDFORINVOICING, ") 
                .append("USEDFORREPORTING, SYSTEMUSER_ID, TIMESTAMP )")
                .append("  values ( ")
                .append(getParams(12)).append(" )").toString();
    }
    
    /**
     * Returns the SQL 'UPDATE' statement.
     * @return
     */
    private static String getSQLUpdate() {

     // Eleven SET placeholders followed by the ID in the WHERE, which is why createOrStore binds
     // the ID last on a store.
     return 
            " update CUSTOMERBUDGETDEFINITION " + 
            " set " +
                " CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, " + 
                "BUDGETUNIT_ID = ?, STARTDATE = ?, ENDDATE = ?, " + 
                "BUDGETTYPE = ?, USEDFORINVOICING = ?, USEDFORREPORTING = ?, " + 
                "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
            " where CUSTOMERBUDGETDEFINITION_ID = ? " ;
    }
    
    /**
     * Returns the SQL 'DELETE' statement.
     * @return
     */
    private static String getSQLDelete() {

          // Single placeholder for the ID of the row to delete.
          return " delete from CUSTOMERBUDGETDEFINITION" + 
                 " where CUSTOMERBUDGETDEFINITION_ID = ? ";
    }

    /**
     * Returns the SQL 'LOCK AND GET UPDATE INFO' statement.
     * @return
     */
    private static String getLockAndGetUpdateInfo() {

        // FOR UPDATE locks the row while the last user and timestamp are read.
        return 
            " select SYSTEMUSER_ID, TIMESTAMP" +
            " from CUSTOMERBUDGETDEFINITION" + 
            " where CUSTOMERBUDGETDEFINITION_ID = ?" + //$NON-NLS-1$
            " for update ";
    }
    
    @Override
    public String getDBColumnByProperty(String property) {
        // Both "customer_id" and "CUSTOMER_ID" map to the same qualified column. The date, type
        // and invoicing columns are left unqualified, which works only while no joined table in
        // the query has a column of the same name.
        if (property.equals("customer_id"))
            return "cbd.CUSTOMER_ID";
        if(property.equals("CUSTOMERBUDGETDEFINITION_ID"))
            return "cbd.CUSTOMERBUDGETDEFINITION_ID";
        if(property.equals("CUSTOMER_ID"))
            return "cbd.CUSTOMER_ID";
        if (property.equals("STARTDATE"))
            return "STARTDATE";
        if (property.equals("ENDDATE"))
            return "ENDDATE";
        if(property.equals("BUDGETTYPE"))
            return "BUDGETTYPE";
        if(property.equals("USEDFORINVOICING"))
            return "USEDFORINVOICING";
        // Any property not listed is rejected, so criteria built on a new property need a mapping
        // added here.
        throw new IllegalArgumentException("Wrong column property " + property); //$NON-NLS-1$
    }
    
    @Override
    public boolean canCustomerBudgetDefinitionBeDeleted(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try {
            // Finds each pair of a definition and a department of the same customer that has no
            // nobudgetdepartment row for that definition; the result is true when at least one
            // such pair matches the criteria.
            String sqlStatement =  "select cbd.customerbudgetdefinition_id, d.department_id, d.systemuser_id  " +
                                        " from customerbudgetdefinition cbd, department d " +
                                        " where d.customer_id = cbd.customer_id   " +
                                        " and not exists (select * " +
                                        "          from nobudgetdepartment nbd " +
                                        "         where nbd.department_id = d.department_id "+
                                        "           and nbd.customerbudgetdefinition_id = " +
                                        "               cbd.customerbudgetdefinition_id)";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt =  con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            return rs.next() ? true : false;
        }catch (Exception ex) {ExceptionHandlerServer.handle(ex);return true;}
        finally {
            try {
                DbUtils.close(rs,stmt);               
            } catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
        }
    }
    
    @Override
    public boolean existsCustomerBudgetDefForCust(long customerID, Date startDate, Date endDate) 
                                                            throws ServerArchipelException {
        // Answers whether any definition of the customer overlaps the period from startDate to
        // endDate, ends included.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try {
            String sqlStatement =  "select 1\n"
                                    + "from customerbudgetdefinition cbd\n"
                                    + "where cbd.customer_id = ?\n"
                                    + "and cbd.startdate <= ?\n"
                                    + "and cbd.enddate >= ? ";
            stmt =  con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // The dates are bound crosswise for the overlap test. For example, a period from day
            // 10 to day 20 overlaps a stored definition from day 15 to day 31, because 15 <= 20
            // and 31 >= 10.
            stmt.setDate(2, endDate);
            stmt.setDate(3, startDate);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            // The query selects the constant 1, so any row found gives true.
            return rs.getInt(1) > 0; 
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }finally {
            try {
                DbUtils.close(rs, stmt);
            }catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
        }
        // Also reached after a handled exception, giving false.
        return false;
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        //delete all lines types for customer budget  
        pdCustomerBudgetDefInvoiceLineType.deleteAllCustomerBudgetInvLineTypesPerCustomerBudgetDef(id);
    }

    @Override
    protected void actionsAfterCreatePO(CustomerBudgetDefinition obj) throws ServerArchipelException {
        // Runs after the definition row has been inserted, so cbd.getID() is the new ID.
        final CustomerBudgetDefinition cbd = obj;
        //what if customer req removes departments which are checked 
        //from this budget
        pdNoBudgetDepartment.updateAfterBudgetCheckedUnchecked(cbd.getAllNoBudgetDepartments(), 
                                                            cbd.getID());
        // Saves the same department list through the generic helper, after the flag update above.
        genericStoreAll(
                cbd.getID(), 
                cbd.getAllNoBudgetDepartments());
        
        //store prices
        genericStoreAll(cbd.getID(), cbd.getPrices(), CustomerBudgetPrice.class);
         
        //store info for all No Budget Clients based on this customer budget
        pdNoBudgetClient.updateClientsAfterNewCustomerBudgetDefinition(cbd);
        
        //customer budget definition invoice line types
        pdCustomerBudgetDefInvoiceLineType.updateInvoiceLineTypesForCustomerBudget(
                                    cbd.getAllCustomerBudgetLineTypes());
    }

    /**
     * A store rewrites the same child records as a create, in the same order.
     */
    @Override
    protected void actionsAfterStorePO(CustomerBudgetDefinition obj) 
                                            throws ServerArchipelException {
        //here are the same actions after create 
        actionsAfterCreatePO(obj);
    }
    
    /**
     * Returns the definitions of the customer that are marked for invoicing and active on
     * ihEndDate.
     */
    @Override
    public ArrayList<CustomerBudgetDefinition> getCustomerBudgetForInvoice(
                                                            long customerID, 
                                                            Date ihEndDate) 
                                                            throws ServerArchipelException {
        // Only the ID, code, description and budget type are filled in; other fields, prices and
        // child lists stay unset.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        ArrayList<CustomerBudgetDefinition> al = null;
        try {
            String sqlStatement = "select cbd.customerbudgetdefinition_id, cbd.code, cbd.description, cbd.budgettype\n"
                                    + "from customerbudgetdefinition cbd\n"
                                    + "where cbd.customer_id = ?\n"
                                    + "and cbd.usedforinvoicing = ?\n"
                                    + "and cbd.startdate <= ?\n"
                                    + "and cbd.enddate >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setString(idx++, "Y");
            // The same date is bound to both bounds, so a definition qualifies when startdate <=
            // ihEndDate <= enddate.
            stmt.setDate(idx++, ihEndDate);
            stmt.setDate(idx++, ihEndDate);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int i = 1;
                long id = rs.getLong(i++);
                CustomerBudgetDefinition customerbudgetdefinition = new CustomerBudgetDefinition(id);
                customerbudgetdefinition.setCode(rs.getString(i++));
                customerbudgetdefinition.setDescription(rs.getString(i++));
                customerbudgetdefinition.setBudgetType(rs.getInt(i++));
                al.add(customerbudgetdefinition);
            }
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }finally {
            try {DbUtils.close(rs, stmt);}catch (Exception e) {ExceptionHandlerServer.handle(e);}
        }
        // If the exception handler returns, this may be null or a partly filled list.
        return al;
    }
    
    /**
     * Checks whether the customer has a definition for the budget unit; when activeAtDate is
     * given, the definition must also be active on that date.
     */
    @Override
    public boolean existsCustomerBudgetDefinition(long customerID, long budgetUnitId, Date activeAtDate) 
                                                            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder()
                                    .append("SELECT cbd.customerbudgetdefinition_id \n")
                                    .append("FROM customerbudgetdefinition cbd \n")
                                    .append("WHERE cbd.customer_id = ? \n")
                                    .append("      AND cbd.budgetunit_id = ? \n")
                                    .append(activeAtDate == null ? "" : "      AND cbd.startdate <= ? AND ? <= cbd.enddate \n")
                                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, budgetUnitId);
            // The date is bound twice, once for each bound of the range, only when the clause was
            // added above.
            if(activeAtDate != null) {
                stmt.setDate(idx++, activeAtDate);
                stmt.setDate(idx++, activeAtDate);
            }
            rs = stmt.executeQuery();
            return rs.next();
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            try {DbUtils.close(rs, stmt);}catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
        }
        // Reached only after a handled exception, giving false.
        return false;
    }
}
