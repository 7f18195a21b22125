/*
 * Maps CUSTOMERBGPROTECTIONPRICE rows to CustomerBgProtectionPrice objects and back over JDBC, as
 * a Spring repository built on the generic PersistenceDelegate. The constructor fills the
 * inherited insert, update, delete, single-row and lock statement texts. create, store and
 * loadInfo receive a PreparedStatement rather than SQL, so their bind and read positions must
 * follow those texts; create and store share createOrStore. The query methods take the connection
 * from Transaction, build their own SQL, bind values in placeholder order, map columns by position
 * and close the result set and statement in finally. The query methods pass errors to
 * ExceptionHandlerServer and then return what they have, so callers can receive null or a partial
 * list.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerBgProtectionPrice extends PersistenceDelegate<CustomerBgProtectionPrice> implements IPDCustomerBgProtectionPrice {

    /**
     * Product delegate that loadDetails calls for every row, so getCollection needs it set before
     * its first row is mapped.
     */
    IPDProduct pdProduct;
//<editor-fold defaultstate="collapsed" desc=" Constructor ">
	
    public PDCustomerBgProtectionPrice() {
        // create, store and loadInfo take a PreparedStatement rather than SQL, so their bind order
        // has to follow these texts exactly.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
		
        // The lock text selects the row with for update, which also blocks other writers to that
        // row until the transaction ends.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
//</editor-fold>

    /**
    * getCollection
    * @param SelectionCriteria sc
    * @return ArrayList of CustomerBgProtectionPrice
     * @throws ServerArchipelException
    */

    @Override
    public ArrayList<CustomerBgProtectionPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
       
        // The connection comes from Transaction and is not closed here; only the result set and
        // statement are closed in finally.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerBgProtectionPrice> al = null;
		
        try {
            // The base text ends in where 0=0, so criteria can be appended with a leading AND
            // without checking whether a where clause exists.
            String sqlStatement = getSQLSelectAll();
			
            // A null result means no criteria apply; then neither the AND clause nor
            // doBindVariables is used, which keeps placeholders and binds in step.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            stmt = con.prepareStatement(sqlStatement);

 			
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint; the list grows as rows are read.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 is the ID read above, so mapping starts at column 2: CUSTOMER_ID at 2
                // through TIMESTAMP at 9, following the select list in getSQLSelectAll.
                int index = 1;
				index++;
                CustomerBgProtectionPrice customerbgprotectionprice = new CustomerBgProtectionPrice(id);
          
                customerbgprotectionprice.setCustomer(new Customer(rs.getLong(index++)));

                customerbgprotectionprice.setProduct(new Product(rs.getLong(index++)));

                customerbgprotectionprice.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

                customerbgprotectionprice.setPriceComponent(rs.getInt(index++));

                customerbgprotectionprice.setStartDate(rs.getDate(index++));

                customerbgprotectionprice.setPrice(rs.getDouble(index++));

                customerbgprotectionprice.setSystemUserID(rs.getLong(index++));

                customerbgprotectionprice.setTimestamp(rs.getTimestamp(index++));
				
                // Each row triggers loadDetails, which replaces the Product built from the bare ID
                // and loads the size definition, so every row costs extra lookups.
                loadDetails(customerbgprotectionprice);               
                al.add(customerbgprotectionprice);
            }

            return al;
        } catch (Exception e) {
			// If the handler returns instead of throwing, the method returns the list built so
			// far: null when the failure came before the query returned, otherwise possibly
			// partial.
			ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    //<editor-fold defaultstate="collapsed" desc=" load mehods ">

    
	/**
     * loadInfo
     * @param PreparedStatement stmt, CustomerBgProtectionPrice customerbgprotectionprice 
     * @throws Exception
     */

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerBgProtectionPrice customerbgprotectionprice) throws Exception
    {
        // index is set to 2 below because column 1 holds the ID, which the object already carries.
        int index = 1; 
        ResultSet rs = null;
        try
        {
            // Position 1 is the single ID placeholder of the one-record select.
            stmt.setLong(1, customerbgprotectionprice.getID());
            rs = stmt.executeQuery();
	
            // A missing row is reported as SQLException with ExceptionHandlerServer.NO_DATA_FOUND
            // as the vendor code, with empty reason and state.
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			
			index = 2;
           
            customerbgprotectionprice.setCustomer(new Customer(rs.getLong(index++)));

            customerbgprotectionprice.setProduct(new Product(rs.getLong(index++)));

            customerbgprotectionprice.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

            customerbgprotectionprice.setPriceComponent(rs.getInt(index++));

            customerbgprotectionprice.setStartDate(rs.getDate(index++));

            customerbgprotectionprice.setPrice(rs.getDouble(index++));

            customerbgprotectionprice.setSystemUserID(rs.getLong(index++));

            customerbgprotectionprice.setTimestamp(rs.getTimestamp(index++));

            
        }
        finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }
	
	
    
	/**
     *loadDetails
     * @param CustomerBgProtectionPrice customerbgprotectionprice
     * @return void
     * @throws ServerArchipelException
     */    
	
	@Override
    public void loadDetails(CustomerBgProtectionPrice customerbgprotectionprice)
        throws ServerArchipelException {
		
		// The Product holding only an ID is swapped for the one pdProduct returns; getProduct must
		// not be null at this point.
		customerbgprotectionprice.setProduct(pdProduct.getProductMinimalInfo(customerbgprotectionprice.getProduct().getID()));
        
        // The size definition is handed to the inherited genericLoadInfo; the object keeps the
        // same SizeDefinition instance.
        genericLoadInfo(customerbgprotectionprice.getSizeDefinition());		
    
	}
	
	
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc=" create/store methods ">
    
	
	/**
	* createOrStore
	* @param PreparedStatement statement, CustomerBgProtectionPrice customerbgprotectionprice ,long sysUserID, boolean createOperation
	* @return new id in case of creation OR 0 in case of edit/store
	* @throws Exception
	*/
    
    public long createOrStore(PreparedStatement stmt, CustomerBgProtectionPrice customerbgprotectionprice,  long sysUserID, boolean createOperation)
        throws Exception
    {
         
        // id stays 0 on store, and that 0 is what the store path returns.
        long id = 0;
        int index = 1;

        if(createOperation) {
            try{
                // On create the key comes from getTableNextID for this table; any failure there is
                // rethrown as SQLException with the localized msgFail_to_get_nextID text.
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERBGPROTECTIONPRICE");
            }
            catch(Exception ex){
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is set on the object before the insert runs, so it stays set even if
            // executeUpdate then fails.
            customerbgprotectionprice.setID(id);  
            stmt.setLong(1, customerbgprotectionprice.getID());
            
            // Skipping position 1 lets create and store share the binds below: on create the ID is
            // at 1 and CUSTOMER_ID at 2 through TIMESTAMP at 9; on store CUSTOMER_ID is at 1
            // through TIMESTAMP at 8, and the ID at 9 fills the where clause.
            index++;
        }

        // Customer, product and size definition must be non-null, since only their IDs are
        // written.
        stmt.setLong(index++, customerbgprotectionprice.getCustomer().getID());

        stmt.setLong(index++, customerbgprotectionprice.getProduct().getID());

        stmt.setLong(index++, customerbgprotectionprice.getSizeDefinition().getID());

        stmt.setInt(index++, customerbgprotectionprice.getPriceComponent());

        stmt.setDate(index++, customerbgprotectionprice.getStartDate());

        stmt.setDouble(index++, customerbgprotectionprice.getPrice());

        // The editor ID comes from the parameter, not from the object.
        stmt.setLong(index++, sysUserID);

        // The stored timestamp is the server clock at write time; the object's own timestamp is
        // neither written nor updated here.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        
        if(!createOperation)
            stmt.setLong(index++, customerbgprotectionprice.getID()); 
            
        // An update count of 0 means no row had this ID and is reported as NO_DATA_FOUND; the
        // insert count is not checked.
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0)
             throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }
    
	
	/**
    * create
    * @param PreparedStatement statement, CustomerBgProtectionPrice customerbgprotectionprice ,long sysUserID
    * @return new id
	* @throws Exception
    */
     
    @Override
    public long create(PreparedStatement stmt, CustomerBgProtectionPrice customerbgprotectionprice,  long sysUserID)
        throws Exception
    {
         // Returns the ID drawn from getTableNextID, which is also set on the object.
         return createOrStore(stmt, customerbgprotectionprice, sysUserID, true);
    }
    
   
    /**
    * store
    * @param PreparedStatement statement, CustomerBgProtectionPrice customerbgprotectionprice ,long sysUserID
    * @return void
    * @throws Exception
    */
     
    @Override
    public void store(PreparedStatement stmt, CustomerBgProtectionPrice customerbgprotectionprice, long sysUserID)
        throws Exception
    {
       // The 0 from createOrStore is discarded; a missing row surfaces only as the NO_DATA_FOUND
       // SQLException.
       createOrStore(stmt, customerbgprotectionprice, sysUserID, false);
             
    }
   //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" SQL getters ">

    
    private static String getSQLSelectAll(){
        // This column order fixes the positions getCollection reads, from the ID at 1 to TIMESTAMP
        // at 9.
        return  " select CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP " +
                " from CUSTOMERBGPROTECTIONPRICE " +
                " where 0=0";
    }
       
    /**
     * Same column order as getSQLSelectAll, so loadInfo reads it with the same positions.
     */
    private static String getSQLSelectOneRecord(){
        return   " select CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP " +
                " from CUSTOMERBGPROTECTIONPRICE " +
                " where CUSTOMERBGPROTECTIONPRICE_ID = ? ";
    }
    
    private static String getSQLInsert(){
        // getParams(9) supplies the values list for the nine columns, which createOrStore binds in
        // this order with the ID first.
        return  new StringBuilder(" insert into CUSTOMERBGPROTECTIONPRICE " +
                " (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( ").append(getParams(9)).append(" )").toString();
    }
    
    private static String getSQLUpdate(){
        // The ID is the last placeholder, which is why createOrStore binds it after the timestamp
        // on store.
        return  " update CUSTOMERBGPROTECTIONPRICE " +
                " set " +
                " CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PRICECOMPONENT = ?, STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where CUSTOMERBGPROTECTIONPRICE_ID = ? ";
    }
    
    private static String getSQLDelete(){
        return  " delete from CUSTOMERBGPROTECTIONPRICE where CUSTOMERBGPROTECTIONPRICE_ID = ? ";
    }
    
	  
    private static String getLockAndGetUpdateInfo(){
        return  " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBGPROTECTIONPRICE where CUSTOMERBGPROTECTIONPRICE_ID = ? for update ";
    }
	
    //</editor-fold>

    /**
     * getAllCustomerBgProtectionPrices
     * @param ProductListPerCustomer plpc
     * @param int price component
     * @return ArrayList of CustomerBgProtectionPrice
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<CustomerBgProtectionPrice> getAllCustomerBgProtectionPrices(ProductListPerCustomer plpc, int priceComponent)
        throws ServerArchipelException {

        // Returns every price row for one customer, product, size definition and price component,
        // in no set order.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<CustomerBgProtectionPrice> al = null;
		
        try {
            String sqlStatement =
                "select CBPP.CUSTOMERBGPROTECTIONPRICE_ID,\n" + 
                "        CBPP.PRICE,\n" + 
                "        CBPP.STARTDATE,\n" + 
                "        CBPP.SYSTEMUSER_ID,\n" + 
                "        CBPP.TIMESTAMP\n" + 
                "   from CUSTOMERBGPROTECTIONPRICE CBPP\n" + 
                "  where CBPP.CUSTOMER_ID = ?\n" + 
                "    and CBPP.PRODUCT_ID = ?\n" + 
                "    and CBPP.SIZEDEFINITION_ID = ?\n" + 
                "    and CBPP.PRICECOMPONENT = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpc.getCustomerID());
            stmt.setLong(2, plpc.getProduct().getID());
            // plpc must carry a product and a size definition; only their IDs are bound.
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setInt(4, priceComponent);
            
            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Positions follow this query's own select list (ID, PRICE, STARTDATE,
                // SYSTEMUSER_ID, TIMESTAMP), not getSQLSelectAll.
                int index = 1;
				
                CustomerBgProtectionPrice customerBgProtectionPrice = new CustomerBgProtectionPrice(rs.getLong(index++));
                customerBgProtectionPrice.setPrice(rs.getDouble(index++));
                customerBgProtectionPrice.setStartDate(rs.getDate(index++));
                customerBgProtectionPrice.setSystemUserID(rs.getLong(index++));
                customerBgProtectionPrice.setTimestamp(rs.getTimestamp(index++));
                // The key fields are not selected; they are filled from the arguments, since the
                // where clause fixes them for every row.
                customerBgProtectionPrice.setCustomer(new Customer(plpc.getCustomerID()));
                customerBgProtectionPrice.setProduct(plpc.getProduct());
                customerBgProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
                customerBgProtectionPrice.setPriceComponent(priceComponent);
                    
                al.add(customerBgProtectionPrice);
            }
            return al;
        } catch (Exception e) {
			// As in getCollection, the list so far or null is returned if the handler returns.
			ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Only CUSTOMER_ID and STARTDATE map to columns, each to the same name; any other property
     * throws IllegalArgumentException, and a null property fails on equals.
     */
    @Override
    public String getDBColumnByProperty (String property) {
            if(property.equals("CUSTOMER_ID")){ 
                    return "CUSTOMER_ID";
            }
            if(property.equals("STARTDATE")){ 
                    return "STARTDATE"; 
            }
            
            throw new IllegalArgumentException("Wrong property : " + property);
    }
    
	
	/**
	* getCollectionExtended
	* @param SelectionCriteria sc
	* @return ArrayList of CustomerBgProtectionPrice
	* @throws ServerArchipelException
	*/
	
	@Override
    public ArrayList<CustomerBgProtectionPrice> getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerBgProtectionPrice> al = null;
		
        // Reading the language needs a session with a current language; this runs before the try,
        // so a failure here bypasses this method's handler.
        long languageID = getSession().getCurrentLanguage().getID();

        try {
						
            // The three special conditions are read and removed from sc before getSQLWhere runs,
            // so they never reach the generic where clause; this changes the caller's criteria
            // object.
            SelectionCriteria.ConditionObject co = null;
            // Defaults apply when a condition is absent: selection type 1, no contract check and
            // customer ID -999, which is then bound unchanged.
            int productSelectionType = 1;
            boolean checkContractOnly = false;
            long customerID = -999;

            co = sc.getConditionForField("showOnlyProducts");
            if (co != null) {
                // The casts expect Integer, Boolean and Long values; any other type throws
                // ClassCastException, which is caught and handled below.
                productSelectionType = (Integer)co.value;
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("showOnlyProductsOwnedByContract");
            if (co != null) {
                checkContractOnly = (Boolean)co.value;
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("CUSTOMER_ID");
            if (co != null) {
                customerID = (Long)co.value;
                sc.removeCondition(co);
            }

            // With selection type 3 no query runs and the method returns null, not an empty list.
            if (productSelectionType != 3) {
                // The last selected column is the lowest PRIORITY among the customer's price lists
                // of the bound price type with no general price list, NVL treating a null link as
                // 0; it is null when none match.
                String sqlStatement =
                    " select CBP.CUSTOMERBGPROTECTIONPRICE_ID,\n" +
                    "       CBP.PRODUCT_ID,\n" +
                    "       CBP.SIZEDEFINITION_ID,\n" +
                    "       CBP.PRICECOMPONENT,\n" +
                    "       CBP.STARTDATE,\n" +
                    "       CBP.PRICE,\n" +
                    "       CBP.SYSTEMUSER_ID,\n" +
                    "       CBP.TIMESTAMP,\n" +
                    "       P.CODE,\n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID",
                                                                   "PRODUCT") +
                    ",\n" + "       SZ.CODE,\n" +
                    PersistenceDelegate.getCFsDescriptionSubSelect("SZ.SIZEDEFINITION_ID",
                                                                   "SIZEDEFINITION") +
                    " ,\n" +
                    "       (select min(PLC.PRIORITY)\n" +
                    "          from PRICELISTPERCUSTOMER PLC\n" +
                    "         where PLC.CUSTOMER_ID = CBP.CUSTOMER_ID\n" +
                    "           and PLC.PRICETYPE = ?\n" +
                    "           and NVL(PLC.GENERALPRICELIST_ID, 0) = 0)\n" +
                    "  from CUSTOMERBGPROTECTIONPRICE CBP, SIZEDEFINITION SZ, PRODUCT P\n" +
                    " where P.PRODUCT_ID = CBP.PRODUCT_ID\n" +
                    "   and SZ.SIZEDEFINITION_ID = CBP.SIZEDEFINITION_ID\n" +
                    "   and CBP.CUSTOMER_ID = ?\n";

                // Criteria are appended after CBP.CUSTOMER_ID = ? and before the order by.
                String sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null)                
                    sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
                // Sorting by product code, size code and component, with newest start date first,
                // keeps each combination's prices together with its latest entry on top.
                sqlStatement += "\t\torder by P.CODE asc, SZ.CODE asc, CBP.PRICECOMPONENT asc, CBP.STARTDATE desc ";
                stmt = con.prepareStatement(sqlStatement);

                // The first two positions take the language ID, bound ahead of the PRICETYPE and
                // CUSTOMER_ID placeholders that follow the description sub-selects in the text;
                // then the fixed price type 9 and the customer, and doBindVariables continues from
                // position 5.
                int idx = 1;
                stmt.setLong(idx++, languageID);
                stmt.setLong(idx++, languageID);
                stmt.setInt(idx++, 9);
                stmt.setLong(idx++, customerID);
                if (sqlWhere != null)
                    doBindVariables(idx, stmt, sc);

                rs = stmt.executeQuery();

                al = new ArrayList<>(rs.getFetchSize());
                while (rs.next()) {
                    // Positions: ID 1, PRODUCT_ID 2, SIZEDEFINITION_ID 3, PRICECOMPONENT 4,
                    // STARTDATE 5, PRICE 6, SYSTEMUSER_ID 7, TIMESTAMP 8, product code 9 and
                    // description 10, size code 11 and description 12, priority 13. CUSTOMER_ID is
                    // not selected, so the customer stays unset.
                    int index = 1;
                    CustomerBgProtectionPrice customerbgprotectionprice = new CustomerBgProtectionPrice(rs.getLong(index++));

                    customerbgprotectionprice.setProduct(new Product(rs.getLong(index++)));

                    customerbgprotectionprice.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));

                    customerbgprotectionprice.setPriceComponent(rs.getInt(index++));

                    customerbgprotectionprice.setStartDate(rs.getDate(index++));

                    customerbgprotectionprice.setPrice(rs.getDouble(index++));

                    customerbgprotectionprice.setSystemUserID(rs.getLong(index++));

                    customerbgprotectionprice.setTimestamp(rs.getTimestamp(index++));

                    customerbgprotectionprice.getProduct().setCode(rs.getString(index++));
                    String prodDesription = rs.getString(index++);
                    // wasNull refers to the column just read, the description; a null description
                    // leaves the product's descriptions untouched.
                    if (!rs.wasNull()) {
                        ArrayList<DescriptionObject> descrProd = getProductDescription(languageID, prodDesription);
                        customerbgprotectionprice.getProduct().setAllDescriptions(descrProd);
                    }
                    
                    customerbgprotectionprice.getSizeDefinition().setCode(rs.getString(index++));
                    String sizeDescription = rs.getString(index++);
                    if (!rs.wasNull()) {
                        ArrayList<DescriptionObject> descrSize = getSizeDescription(languageID, sizeDescription);
                        customerbgprotectionprice.getSizeDefinition().setAllDescriptions(descrSize);
                    }
                    
                    // getInt turns a null priority, where no price list matched, into 0.
                    customerbgprotectionprice.setPriority(rs.getInt(index++));

                    al.add(customerbgprotectionprice);
                }
            }
            return al;
        } catch (Exception e) {
			// As above, the list so far or null is returned if the handler returns.
			ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Wraps one description text in a single-element list tagged with the given language, the form
     * setAllDescriptions takes here.
     */
    protected ArrayList<DescriptionObject> getSizeDescription(long languageID, String sizeDescription) {
        ArrayList<DescriptionObject> descrSize = new ArrayList<DescriptionObject>(1);
            
        DescriptionObject dobSize = new DescriptionObject();
        dobSize.setLanguage(new Language(languageID));
        dobSize.setDescription(sizeDescription);
        descrSize.add(dobSize);
        return descrSize;
    }

    protected ArrayList<DescriptionObject> getProductDescription(long languageID, String prodDesription) {
        // Product descriptions have the same shape, so the size builder is reused.
        ArrayList<DescriptionObject> descrProd = getSizeDescription(languageID, prodDesription);
        return descrProd;
    }

     /**
     * selectPLPCBudgetPrice
     * @param long customerID
     * @param long productID
     * @param long sizeDefinitionID
     * @param Date date
     * @param boolean searchPriorTo
     * @param boolean searchAny
     * @param int priceComponent
     * @return PreparedStatement
     * @throws ServerArchipelException
     */
    private PreparedStatement selectPLPCBudgetPrice(long customerID, long productID, long sizeDefinitionID,
                                                    java.sql.Date date, boolean searchPriorTo, boolean searchAny, int priceComponent)
        throws ServerArchipelException {
        // Builds and binds the lookup without running it; the caller owns the returned statement
        // and must close it.
        Connection con = Transaction.getConnection();
		
        PreparedStatement stmt = null;
    
        try {
            String sqlStatement =
                "select PIP.CUSTOMERBGPROTECTIONPRICE_ID, \n" +
                "       PIP.PRICE, \n" + 
                "       PIP.STARTDATE, \n" +
                "       PIP.SYSTEMUSER_ID, \n" +
                "       PIP.TIMESTAMP \n" +
                "  from CUSTOMERBGPROTECTIONPRICE PIP \n" +
                " where PIP.CUSTOMER_ID = ? \n" +
                "   and PIP.PRODUCT_ID = ? \n" +
                "   and PIP.SIZEDEFINITION_ID = ? \n" +
                "\t\tand PIP.PRICECOMPONENT = ? ";
            // With searchPriorTo only rows starting on or before date qualify; without it every
            // start date qualifies and date is not bound.
            if (searchPriorTo)
                sqlStatement += "and PIP.STARTDATE <= ? ";
            if (searchAny && searchPriorTo)
                sqlStatement += " and PIP.STARTDATE <= ? ";
            // Newest start date first puts the price in force at date on top: rows starting on
            // days 1, 10 and 20 with date on day 15 come back as day 10, then day 1.
            sqlStatement += "order by PIP.STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
 
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setInt(index++, priceComponent);
            if (searchPriorTo)
                stmt.setDate(index++, date);
            if (searchAny && searchPriorTo)
                stmt.setDate(index++, date);
            return stmt;
        }
        catch (Exception e) {
            // On failure the handler runs and null is returned instead of a statement.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }
        
     /**
     * findCustomerBgProtectionPrice
     * @param long customerID
     * @param long productID 
     * @param long sizeDefinitionID
     * @param Date date
     * @param boolean searchPriorTo
     * @param boolean searchAny
     * @param int priceComponent
     * @return GenericPrice
     * @throws ServerArchipelException
     */

    @Override
    public GenericPrice findCustomerBgProtectionPrice(long customerID, long productID,
                                                    long sizeDefinitionID, java.sql.Date date,
                                                    boolean searchPriorTo, boolean searchAny, 
                                                    int priceComponent) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        GenericPrice po = null;
        try  {
                   
                // Only the first row, the one with the latest qualifying start date, is mapped;
                // any further rows are ignored.
                stmt = selectPLPCBudgetPrice(customerID, productID, sizeDefinitionID, date, searchPriorTo, searchAny, priceComponent);
            
                rs = stmt.executeQuery();
                // With no row, or after a handled error, the result stays null.
                if (rs.next()) {
                    int index = 1;
					// Only ID, price, start date, editor and timestamp are set; customer, product,
					// size and component are left unset on the returned object.
					CustomerBgProtectionPrice customerBgProtectionPrice = new CustomerBgProtectionPrice(rs.getLong(index++));
                    customerBgProtectionPrice.setPrice(rs.getDouble(index++));
                    customerBgProtectionPrice.setStartDate(rs.getDate(index++));
					po = customerBgProtectionPrice;
                    po.setSystemUserID(rs.getLong(index++));
                    po.setTimestamp(rs.getTimestamp(index++));
                }
            
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } 
            finally {
            DbUtils.close(rs, stmt);
            }   
        return po;
     }
     
     	/**
	* isCustomerBgProtectionDefined
	* @param long customerID
	* @return boolean
	* @throws ServerArchipelException
	*/

    @Override
    public boolean isCustomerBgProtectionDefined(long customerID) throws ServerArchipelException {        
        
            // Checks CUSTOMERBUDGETPROTECTION, not the price table: true when at least one row
            // exists for the customer.
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {             
                String sqlStatement =
                            "select 1 from CUSTOMERBUDGETPROTECTION CBP where CBP.CUSTOMER_ID = ?";

                stmt = con.prepareStatement(sqlStatement);
   
                stmt.setLong(1, customerID); 
                            
                rs = stmt.executeQuery();

                if (!rs.next()) {
                    return false;
                }                        
                
            } catch (SQLException e) {
                // A SQL error is handled and reported as false, the same as no row; only
                // SQLException is caught here.
                ExceptionHandlerServer.handle(e);
                return false;
            } finally {
                DbUtils.close(rs, stmt);
            }
            
            return true;
    }
    
}
