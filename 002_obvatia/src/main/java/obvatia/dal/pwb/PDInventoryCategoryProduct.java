/*
 * Reads and writes the link rows between inventory categories and products in
 * INVENTORYCATEGORYPRODUCT, keyed by category id and product id, on the connection from
 * Transaction. The base PDPOChild receives the insert, update and delete texts from the
 * constructor and calls create, store and remove with prepared statements, and createOrStore binds
 * both the insert and the update. The query methods build domain objects row by row from fixed
 * column positions, so a SELECT list and its getter indexes must change together.
 * copyProductsFromInventoryCategory combines an optional wipe, a duplicate check across the
 * customer's categories and per-row inserts, reporting progress as it goes.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.InventoryCategoryProduct;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; apart from the SQL texts set at construction, no
 * per-call state is kept in fields.
 */
@Repository
public final class PDInventoryCategoryProduct extends PDPOChild<InventoryCategoryProduct> implements IPDInventoryCategoryProduct 
{
    public PDInventoryCategoryProduct()
    {
        // The three texts handed to the base are the insert, update and delete for one link row,
        // and their placeholder order must match what createOrStore and remove bind.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // REMOVE_ALL clears every product of one category; copyProductsFromInventoryCategory runs
        // it when asked to erase before copying.
        REMOVE_ALL = "delete from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ? ";
    }
    
    /**
     * Returns the products linked to category parentID, ordered by product code, each with its
     * code, a description in the session language and the tax group for one country. Errors go to
     * ExceptionHandlerServer, and the list built so far is returned if the handler returns.
     */
    @Override
    public ArrayList<InventoryCategoryProduct> loadAll(long parentID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        
        ArrayList<InventoryCategoryProduct> al = new ArrayList<>();
        // The language id is passed to the description subselect as text, so column 6 comes out in
        // the session's current language.
        String crtLanguageID = String.valueOf(getSession().getCurrentLanguage().getID());

        try 
        {
            // The US tax flag chooses which country selects the PRODUCTTAX row; if the lookup
            // throws, the flag stays false and the plant country of the current business unit is
            // used.
            boolean isTaxDefinitionUS = false;
            try 
            {
               isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
            } 
            catch (Exception e) 
            {
                ExceptionHandlerServer.handle(e);
            }

            // With the US flag the query joins the category's customer and filters on that
            // customer's country; otherwise the session plant's country id is concatenated into
            // the text. A product with no tax row for that country is dropped by the inner join.
            // Column order: 1 category, 2 product, 3 user, 4 timestamp, 5 code, 6 description, 7
            // tax group.
            String sqlStatement = "SELECT INVENTORYCATEGORYPRODUCT.INVENTORYCATEGORY_ID, INVENTORYCATEGORYPRODUCT.PRODUCT_ID, "
                + "       INVENTORYCATEGORYPRODUCT.SYSTEMUSER_ID, INVENTORYCATEGORYPRODUCT.TIMESTAMP "
                + "       , PRODUCT.CODE, " 
                + PDPOChild.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
                + ", PRODUCTTAX.TAXGROUP_ID "
                + "from INVENTORYCATEGORYPRODUCT, PRODUCT, PRODUCTTAX "
                 + (isTaxDefinitionUS ? ", INVENTORYCATEGORY, CUSTOMER " : "")
                + "WHERE INVENTORYCATEGORYPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID"
                + "      AND PRODUCT.PRODUCT_ID = PRODUCTTAX.PRODUCT_ID"
                + "      AND INVENTORYCATEGORYPRODUCT.INVENTORYCATEGORY_ID = ? "
                + (isTaxDefinitionUS ? " AND PRODUCTTAX.COUNTRY_ID = CUSTOMER.COUNTRY_ID"
                                     + " AND CUSTOMER.CUSTOMER_ID = INVENTORYCATEGORY.CUSTOMER_ID"
                                     + " AND INVENTORYCATEGORY.INVENTORYCATEGORY_ID = INVENTORYCATEGORYPRODUCT.INVENTORYCATEGORY_ID " :
                         " AND PRODUCTTAX.COUNTRY_ID = " + getSession().getCurrentBusinessUnit().getPlant().getCountry().getID() )
                + " ORDER BY PRODUCT.CODE";

            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();

            while (rs.next())
            {
                InventoryCategoryProduct icp = new InventoryCategoryProduct();
                // The category is rebuilt from parentID rather than column 1, which the WHERE
                // clause makes equal anyway.
                icp.setInventoryCategory(new InventoryCategory(parentID));
                icp.setProduct(new Product(rs.getLong(2)));
                icp.setSystemUserID(rs.getLong(3));
                icp.setTimestamp(rs.getTimestamp(4));
                icp.getProduct().setCode(rs.getString(5));
                icp.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(6)));
                icp.getProduct().setTaxGroup(new TaxGroup(rs.getLong(7)));
                icp.setDbFlag('X');
                al.add(icp); 
            }
        }

        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        
        finally
        {
            // Closing errors go to the handler on their own, so the list is still returned after
            // the finally block.
            try
            {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            }   
            catch (Exception e) { ExceptionHandlerServer.handle(e); }
        }
        
        return al;
       
    }
     
    /**
     * Refreshes only the user id and timestamp of an existing link, found by the category id and
     * product id already set on po. A missing row raises an SQLException carrying NO_DATA_FOUND,
     * which goes to the handler like any other error.
     */
    @Override
    public void load(InventoryCategoryProduct po) throws ServerArchipelException
    {
        InventoryCategoryProduct icp = po;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, icp.getInventoryCategory().getID());
            stmt.setLong(2, icp.getProduct().getID());

            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
              
            icp.setSystemUserID(rs.getLong(3));
            icp.setTimestamp(rs.getTimestamp(4));
         
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
     }
     
     /**
      * Binds and runs one insert or update on a statement the caller prepared. The insert order is
      * parent, product, user, timestamp; the update order is user, timestamp, parent, product,
      * because the key columns sit in its WHERE clause. Example: create with parent 7 and product
      * 42 binds 7, 42, user, now; store binds user, now, 7, 42. The timestamp is always the
      * current server time, not the one held by po.
      */
     public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID , boolean createOperation) throws SQLException
     {
        InventoryCategoryProduct icp = (InventoryCategoryProduct)po;
        int index = 1;
        
        if (createOperation)
        {
           stmt.setLong(index++, parentID);
           stmt.setLong(index++, icp.getProduct().getID());
        }

        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        
        if (!createOperation)
        {
           stmt.setLong(index++, parentID);
           stmt.setLong(index++, icp.getProduct().getID());
        }                    
     
        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND; the insert's row count is
        // not checked.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        
        // The parent id is returned because the link has no generated key of its own.
        return parentID;
     }

     @Override
     public long create(PreparedStatement stmt, long parentID, InventoryCategoryProduct po, long sysUserID) throws SQLException
     {
        return createOrStore(stmt, parentID, po, sysUserID , true);
     }
     
     @Override
     public void store(PreparedStatement stmt, long parentID, InventoryCategoryProduct po, long sysUserID) throws SQLException
     {
        createOrStore(stmt, parentID, po, sysUserID , false);
     }

     /**
      * The owning category id is the parent key; it is also the first key column in the select,
      * update and delete texts.
      */
     @Override
     public long getParentID(PersistentObject po)
     {
        InventoryCategoryProduct icp = (InventoryCategoryProduct)po;
          return icp.getInventoryCategory().getID();
     }
 
     @Override
     public String getErrorMessage(PersistentObject po)
     {
        InventoryCategoryProduct icp = (InventoryCategoryProduct)po;
          // The message text relies on the object's own string form.
          return "InventoryCategoryProduct: " + icp;
     }
       
     /**
      * The always-true 0=0 condition lets callers append filters that start with and, as
      * existsInventoryCategoryForProduct does.
      */
     private static String getSQLSelectAll()
     {
        return "select INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from INVENTORYCATEGORYPRODUCT where 0=0";
     }
     
     /**
      * Both key columns together pick one link; load binds the category first, then the product.
      */
     private static String getSQLSelectOneRecord()
     {
        return "select INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ?";
     }
     
    private static String getSQLInsert() 
    {
       // Four placeholders for the four columns, bound in column order by createOrStore when
       // createOperation is true.
       return "insert into INVENTORYCATEGORYPRODUCT (INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP )"
                    + " values ( " + getParams(4) + " )";
    }
    
    private static String getSQLUpdate() 
    {
       return "update INVENTORYCATEGORYPRODUCT set SYSTEMUSER_ID = ?, TIMESTAMP = ?  where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ? ";
    }
    
    private static String getSQLDelete() 
    {
        return "delete from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ? ";
    }
    
    private static String getLockAndGetUpdateInfo() 
    {
        return "select SYSTEMUSER_ID, TIMESTAMP from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ? for update ";
    }
         
    /**
     * Deletes a single link with the inherited REMOVE text, binding category then product.
     * Deleting nothing raises NO_DATA_FOUND, which goes to the handler. The statement is prepared
     * and closed here on the transaction connection.
     */
    @Override
    public void removeInventoryCategoryProduct(long parentID, long productID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try
        {
            int result = 0;
            
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, parentID);
            stmt.setLong(2, productID);
            result = stmt.executeUpdate();
            if (result < 1)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
               
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Runs the same delete on a statement supplied by the caller; the parameter order matches
     * getSQLDelete. A zero row count is thrown to the caller instead of being handled here.
     */
    @Override
    protected void remove(PreparedStatement stmt, long parentID, InventoryCategoryProduct po) throws SQLException
    {
        InventoryCategoryProduct icp = po;
           
        stmt.setLong(1, parentID);
        stmt.setLong(2, icp.getProduct().getID());
        int result = stmt.executeUpdate();
        if (result < 1)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
               
    }
    
    /**
     * Lists products a customer could still add to a category: those not yet in any of the
     * customer's categories, optionally limited to a tax group in the session plant's country.
     * With useForInvoicing 0 it takes merchandise types 5 or 1 that have an active customer
     * product-list entry today; with 1 it takes type 1 products the customer rents today. Each
     * result is a link to parentID with only code and description set.
     */
    @Override
    public ArrayList getAllAvailableProductsPerInventoryCategory(long customerID, long parentID, long taxGroupID, int useForInvoicing) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        String crtLanguageID = String.valueOf(getSession().getCurrentLanguage().getID());
        
        try
        {
            String sqlStatement = "";
            if (useForInvoicing == 0)
            {
                sqlStatement = sqlStatement + "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + 
                                                   PDPOChild.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) +
                                              "from PRODUCT" +
                                                   (taxGroupID > 0 ? ", PRODUCTTAX " : " ") +
                                              "WHERE (PRODUCT.TYPEOFMERCHANDISE = " + 5 + " " +
                                                     "OR PRODUCT.TYPEOFMERCHANDISE = " + 1 + ") " +
                                                     (taxGroupID > 0 ? "AND PRODUCT.PRODUCT_ID = PRODUCTTAX.PRODUCT_ID AND PRODUCTTAX.TAXGROUP_ID = ?" : "");
                
                // The not-exists subquery excludes products linked to any category of this
                // customer, not only parentID, so each product is offered to a customer until it
                // sits in one of their categories.
                sqlStatement = sqlStatement + "   and not exists (Select * from inventorycategoryproduct icp, inventorycategory ic" +
                                              "                    where icp.product_id = product.product_id" +
                                              "                      and icp.inventorycategory_id = ic.inventorycategory_id and ic.customer_id = ?) " +
                                              (taxGroupID > 0 ? " AND PRODUCTTAX.COUNTRY_ID = " + getSession().getCurrentBusinessUnit().getPlant().getCountry().getID() : "") +
                                              "     and exists (select * from productlistpercustomer plpc " +
                                              "                   where plpc.product_id = product.product_id  " +
                                              "                         and plpc.customer_id = ? " +
                                              "                         and plpc.dateactive <= ? and plpc.dateinactive > ? ) " +
                                              "ORDER BY PRODUCT.CODE";
            }
            else if (useForInvoicing == 1)
            {
                sqlStatement = sqlStatement + "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + 
                                                   PDPOChild.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) +
                                              "from PRODUCT" +
                                                   (taxGroupID > 0 ? ", PRODUCTTAX " : " ") +
                                              "WHERE PRODUCT.TYPEOFMERCHANDISE = " + 1 +
                                                     (taxGroupID > 0 ? "AND PRODUCT.PRODUCT_ID = PRODUCTTAX.PRODUCT_ID AND PRODUCTTAX.TAXGROUP_ID = ?" : "");
                
                sqlStatement = sqlStatement + "   and not exists (Select * from inventorycategoryproduct icp, inventorycategory ic" +
                                              "                    where icp.product_id = product.product_id" +
                                              "                      and icp.inventorycategory_id = ic.inventorycategory_id and ic.customer_id = ?) " +
                                              (taxGroupID > 0 ? " AND PRODUCTTAX.COUNTRY_ID = " + getSession().getCurrentBusinessUnit().getPlant().getCountry().getID() : "") +
                                              "   and PRODUCT.PRODUCT_ID in (select rr.product_id" +
                                              "          from residentialrent rr" +
                                              "         where rr.customer_id = ?" +
                                              "           and rr.startdate <= ?" +
                                              "           and rr.enddate > ?) " +
                                              "ORDER BY PRODUCT.CODE";
            }
            
            stmt = con.prepareStatement(sqlStatement);
            
            // A running index is used because the tax group placeholder exists only when
            // taxGroupID > 0. Example: taxGroupID 3 binds 1=3, 2=customer, 3=customer, 4=today,
            // 5=today; taxGroupID 0 shifts these to positions 1 to 4. The first customer id fills
            // the not-exists subquery and the second fills the list or rent subquery.
            int idx = 1;
            if (taxGroupID > 0)
               stmt.setLong(idx++, taxGroupID);

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            // Both dates are today's date on the server, one for each side of the active window.
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
                
            rs = stmt.executeQuery();
            while (rs.next())
            {
                InventoryCategoryProduct icp = new InventoryCategoryProduct();
                icp.setInventoryCategory(new InventoryCategory(parentID));
                icp.setProduct(new Product(rs.getLong(1)));
                icp.getProduct().setCode(rs.getString(2));
                icp.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(3)));
                
                al.add(icp);
            }
        
            return al;
        }

        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // After the handler returns, the partial list is returned; the finally block closes
            // the result set and statement before either return completes.
            return al;
        }
        
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Copies the product links of one category into another, skipping products the target customer
     * already has in a category with the same useForInvoicing value, and reports each skip as a
     * progress message.
     */
    @Override
    public void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID, long toInventoryCategoryID, long toCustomerID , boolean eraseProducts, int useForInvoicing) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList productsAlreadyDefined = new ArrayList();
        ABSResourceBundle resCC = ABSResourceBundle.getBundle("ClientCategories_Res");
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        // startProcess here and endProcess in the finally block bracket the whole copy, including
        // runs that fail.
        proxyPL.startProcess();
        
        try
        {
            // Erasing runs first, so products just removed from the target no longer count as
            // already defined in the next query.
            if (eraseProducts)
            { // first erase all existing product
                stmt = con.prepareStatement(REMOVE_ALL);
                stmt.setLong(1, toInventoryCategoryID);
                stmt.executeUpdate();
                stmt.close();
            }
          
                // build a collection with products in customer files for a inventory category
            InventoryCategory ic = null;
            // Collects every product in any category of the target customer with the same
            // useForInvoicing value; those products are skipped below. ic keeps the category code
            // of the last row read, for use in the skip message.
            sqlStatement = "select distinct icp.product_id, ic.categorycode from inventorycategoryproduct icp," + 
                                "     inventorycategory ic where icp.inventorycategory_id = ic.inventorycategory_id " +  
                                "  and ic.customer_id = ? and ic.useforinvoicing = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toCustomerID);
            stmt.setInt(2, useForInvoicing);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                Product p = new Product(rs.getLong(1));
                productsAlreadyDefined.add(p);
                ic = new InventoryCategory(-1);
                ic.setCategoryCode(rs.getString(2));
            }
            
            DbUtils.close(rs, stmt);
            
            sqlStatement = "select inventorycategoryproduct.inventorycategory_id, inventorycategoryproduct.product_id, " +
                               "       inventorycategoryproduct.systemuser_id, inventorycategoryproduct.timestamp, product.code from inventorycategoryproduct, product where inventorycategoryproduct.product_id = product.product_id " +
                               "      and inventorycategoryproduct.inventorycategory_id = ? ";
            
            // The source rows are read through a scrollable, read-only result set because the row
            // count for the progress bar is taken from that same result set before the loop reads
            // it.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, fromInventoryCategoryID);
          
            rs = stmt.executeQuery();
            
            int units = 0;
            
            try 
            {
                // If counting fails, units stays 0 and the copy still goes ahead.
                units = ABSUtil.getRowCount(rs);
            } 
            
            catch (SQLException ex) 
            {
                ExceptionHandlerServer.handle(ex);
               
            }
               
            proxyPL.setNoOfUnitsBar(units);
            
            while (rs.next())
            {
                InventoryCategoryProduct icp = new InventoryCategoryProduct();
                // Each copied link points at the target category; column 1, the source category
                // id, is not used.
                icp.setInventoryCategory(new InventoryCategory(toInventoryCategoryID));
                icp.setProduct(new Product(rs.getLong(2)));
                icp.setSystemUserID(rs.getLong(3));
                icp.setTimestamp(rs.getTimestamp(4));
                icp.getProduct().setCode(rs.getString(5));
                // The size check means ic was set by the earlier loop before its code is read. The
                // match uses contains, so it depends on how Product objects compare.
                if (productsAlreadyDefined.size() > 0 && productsAlreadyDefined.contains(icp.getProduct()))
                    proxyPL.setMessage(resCC.getString("msgCannotCopyProduct_1") + " " + icp.getProduct().getCode() + " " +
                                       resCC.getString("msgCannotCopyProduct_2") + " " +
                                       ic.getCategoryCode());
                else    
                   create(icp);
               
                // The bar advances for skipped and created rows alike, so it reaches the unit
                // count when all rows are read.
                proxyPL.incrementBar();
            }
        }
        
        catch (SQLException e)
        {
            // Only SQLException is caught here; any other exception leaves the method, though the
            // finally block still closes resources and ends the progress process.
            ExceptionHandlerServer.handle(e);
        }
        
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
                if (proxyPL != null)
                    proxyPL.endProcess(getSession());
             
            }   
            catch (Exception e) { ExceptionHandlerServer.handle(e); }
        }
    }

      /**
       * Reports whether the product is linked to any inventory category, stopping at the first row
       * found. On error the handler runs, and false is returned if it returns.
       */
      @Override
      public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException
      {
         Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        
        try
        {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll + " and PRODUCT_ID = ?");
            stmtLoadAll.setLong(1,productID);
            rs = stmtLoadAll.executeQuery();
            
            if (rs.next())
            { 
               return true;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            }   
            catch (Exception e) { ExceptionHandlerServer.handle(e); }
        }
        
        return false;
         
      }
      
      /**
       * Maps client category, invoicing flag and product to the inventory category that supplies
       * them for one customer. Categories with useforinvoicing 0 or 1 give one row per product
       * taxed in countryID; categories above 1 give one row each, with product, tax group and
       * invoice-to set to -1.
       */
      @Override
      public Hashtable getAllInventoryCategoryUseForInvoicingPerCustomer(long customerID, long countryID) throws ServerArchipelException
      {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        Hashtable allInventoryCategory = new Hashtable();
        String key = null;
        
        try
        {
            sqlStatement = sqlStatement + "select cci.clientcategory_id, ic.useforinvoicing, ic.inventorycategory_id, ic.categorycode, icp.product_id, pt.taxgroup_id, cci.invoiceto " +
                                               " from inventorycategory        ic," +
                                               "       inventorycategoryproduct icp," +
                                               "       clientcategoryinventory  cci," +
                                               "       producttax pt" +
                                               " where ic.customer_id = ?" +
                                               " and icp.inventorycategory_id = ic.inventorycategory_id " +
                                                 "  and (ic.useforinvoicing = 0 or ic.useforinvoicing = 1) " +
                                                 "  and icp.product_id = pt.product_id and pt.country_id = ? " +
                                                 "  and cci.inventorycategory_id = ic.inventorycategory_id" +
                                                 " union " +
                                                 "select cci.clientcategory_id, ic.useforinvoicing, ic.inventorycategory_id, ic.categorycode, -1, -1, -1 " +
                                                 " from inventorycategory        ic," +
                                                 "       clientcategoryinventory  cci" +
                                                 " where ic.customer_id = ?" +
                                                 " and ic.useforinvoicing > 1" +
                                                 " and cci.inventorycategory_id = ic.inventorycategory_id" +
                                                 " order by 2, 1";
           
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, countryID);
            // customerID is bound twice, once for each branch of the union, with countryID between
            // them for the first branch's tax filter.
            stmt.setLong(idx++, customerID);
            
            rs = stmt.executeQuery();

            while (rs.next())
            {
                // The key is clientcategory*flag*product; for example, client category 12, flag 1
                // and product 345 give "12*1*345", and a flag-2 category gives "12*2*-1". With
                // duplicate keys the last row put wins, in the order set by ORDER BY 2, 1.
                key = String.valueOf(rs.getLong(1)) + "*" + rs.getInt(2) + "*" + rs.getLong(5) ;
                
                InventoryCategory ic = new InventoryCategory(rs.getLong(3));
                ic.setCategoryCode(rs.getString(4));
                
                // invoiceto comes from clientcategoryinventory for the first union branch and is
                // -1 for the second.
                ic.setClientCategoryInventoryInvoiceTo(rs.getInt(7));
                allInventoryCategory.put(key, ic);
 
            }
            
            return allInventoryCategory; 
        }

        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return allInventoryCategory;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
      }
  }
