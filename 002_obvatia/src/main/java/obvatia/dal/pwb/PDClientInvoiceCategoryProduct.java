/*
 * Stores and queries CLIENTINVOICECATEGORYPRODUCT rows, each linking a client invoice category to
 * one product, size definition and finishing method combination. The constructor passes the
 * insert, update and delete SQL to the PDPOChild base, and create and store both go through
 * createOrStore, which binds parameters in the column order of those strings. loadAll and load
 * read rows back. loadAll also joins product, size and finishing method codes with descriptions in
 * the session's current language. The remaining queries list a customer's combinations not yet in
 * a category, delete one combination, and report a client's client-paid marking for a combination,
 * all on the connection from Transaction with errors routed to ExceptionHandlerServer.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final  class PDClientInvoiceCategoryProduct extends PDPOChild <ClientInvoiceCategoryProduct> implements IPDClientInvoiceCategoryProduct{
   /**
    * REMOVE_ALL is an inherited field, set here to a statement that deletes every product row
    * belonging to one category, keyed by the parent category ID.
    */
   public PDClientInvoiceCategoryProduct(){
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        REMOVE_ALL = "delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGORY_ID = ? ";
    }

    @Override
   public ArrayList<ClientInvoiceCategoryProduct> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ClientInvoiceCategoryProduct cicp;
        ArrayList<ClientInvoiceCategoryProduct> al = null;
        // The language ID is read once and embedded as text in each description subselect, so
        // product, size and finishing method descriptions all come back in the session's current
        // language.
        final String crtLanguageID = String.valueOf(getSession().getCurrentLanguage().getID());
        try{
            // The fourteen selected columns are read positionally by the loop below with a running
            // index, so adding or moving a column here requires the same change at the matching
            // place in the loop.
            final String sqlStatement = new StringBuilder("select cicp.CLIENTINVOICECATEGPRODUCT_ID, cicp.clientinvoicecategory_id,")
                    .append("        cicp.product_id, p.code, ")
                    .append(PDPOChild.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", crtLanguageID))
                    .append(", ")
                    .append("       cicp.sizedefinition_id, s.code, ")
                    .append(PDPOChild.getCFsDescriptionSubSelect("s.sizedefinition_id",
                    "sizedefinition", crtLanguageID))
                    .append(", ")
                    .append("       cicp.finishingmethod_id, f.code, f.washtype, ")
                    .append(PDPOChild.getCFsDescriptionSubSelect("f.finishingmethod_id",
                    "finishingmethod", crtLanguageID))
                    .append(", ")
                    .append("       cicp.systemuser_id, ")
                    .append("       cicp.timestamp ")
                    .append(" from clientinvoicecategoryproduct cicp, product p, sizedefinition s, finishingmethod f ")
                    .append(" where cicp.product_id = p.product_id ")
                    .append("       and cicp.sizedefinition_id = s.sizedefinition_id ")
                    .append("       and cicp.finishingmethod_id = f.finishingmethod_id ")
                    .append("       and cicp.clientinvoicecategory_id = ? ").toString();
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            // The list is only created after the query runs; if an exception occurs earlier and
            // the handler returns, the method returns null instead of an empty list.
            al = new ArrayList<>();
            int index = 1;
            while (rs.next()) {
                // The index restarts at 1 for every row; for example, the finishing method wash
                // type is always column 11 and the timestamp column 14.
                index = 1;
                cicp = new ClientInvoiceCategoryProduct(rs.getLong(index++));
                cicp.setClientInvoiceCategory(new ClientInvoiceCategory(rs.getLong(index++)));
                cicp.setProduct(new Product(rs.getLong(index++)));
                cicp.getProduct().setCode(rs.getString(index++));
                // Only a description for the current session language is attached, so the returned
                // product carries one description, not its full set.
                cicp.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),
                        rs.getString(index++)));
                cicp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                cicp.getSizeDefinition().setCode(rs.getString(index++));
                cicp.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),
                        rs.getString(index++)));
                cicp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                cicp.getFinishingMethod().setCode(rs.getString(index++));
                cicp.getFinishingMethod().setWashType(rs.getInt(index++));
                cicp.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),
                        rs.getString(index++)));
                cicp.setSystemUserID(rs.getLong(index++));
                cicp.setTimestamp(rs.getTimestamp(index++));
                al.add(cicp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // The result set is closed before its statement, and a failure while closing is passed
            // to the same handler as query errors.
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
       return al;
    }

 @Override
   public void load(ClientInvoiceCategoryProduct po) throws ServerArchipelException {
        // Fills the given object in place from its ID and returns nothing; no row for that ID
        // raises NO_DATA_FOUND through the handler.
        int index = 1;
        final ClientInvoiceCategoryProduct cicp = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cicp.getID());
            // The statement needs only parameter 1, and the read below resets the index to 2
            // because column 1 is the ID already held by the object.
            ++index;
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            else {
                index = 2;
                // Only IDs of the category, finishing method, size and product are set here, with
                // no codes or descriptions, unlike loadAll; the read order follows
                // getSQLSelectOneRecord, where finishing method precedes size and product.
                cicp.setClientInvoiceCategory(new ClientInvoiceCategory(rs.getLong(index++)));
                cicp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                cicp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                cicp.setProduct(new Product(rs.getLong(index++)));
                cicp.setSystemUserID(rs.getLong(index++));
                cicp.setTimestamp(rs.getTimestamp(index++));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
   public long getSequenceNextVal(java.sql.Connection conn, String seqName) throws java.sql.SQLException {
        // IDs for new rows come from a named database sequence through the base class's Oracle
        // helper.
        return getSequenceNextValOracle(conn, seqName);
    }

   public long createOrStore(PreparedStatement stmt, long parentID, final PersistentObject po,
                              long sysUserID, boolean createOperation) throws SQLException {
        // Returns the new sequence ID for a create and 0 for a store.
        long id = 0;
        final ClientInvoiceCategoryProduct cicp = (ClientInvoiceCategoryProduct)po;
        int index = 1;
        // For a create, parameter 1 is the new ID and the rest shift by one: parent 2, finishing
        // method 3, size 4, product 5, user 6, timestamp 7, matching the insert's seven columns.
        // For a store, parent is 1 through timestamp 6, and the ID goes last as 7 for the WHERE
        // clause.
        if (createOperation) {
            try {
                id = this.getSequenceNextVal(stmt.getConnection(), "SEQ_CLIENTINVOICECATEGPRODUCT");
            } catch (Exception ex) {
                // Any failure fetching the next sequence value is turned into an SQLException
                // carrying a localized message from the resource bundle.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The object receives its new ID before the insert runs, so it keeps that ID even if
            // the insert then fails.
            cicp.setID(id);
            stmt.setLong(1, cicp.getID());
            ++index;
        }
        stmt.setLong(index++, parentID);
        // The finishing method, size definition and product must all be set on the object, as
        // their IDs are read unconditionally.
        stmt.setLong(index++, cicp.getFinishingMethod().getID());
        stmt.setLong(index++, cicp.getSizeDefinition().getID());
        stmt.setLong(index++, cicp.getProduct().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's current time, not the object's own timestamp, and
        // the object is not updated with it.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, cicp.getID());
        }
        int rows = stmt.executeUpdate();
        // Only updates check the row count; zero rows updated means the ID no longer exists, and
        // the NO_DATA_FOUND SQLException propagates to the caller because this method does not
        // catch it.
        if (!(createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
   public long create(PreparedStatement stmt, long parentID, ClientInvoiceCategoryProduct po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
   public void store(PreparedStatement stmt, long parentID,ClientInvoiceCategoryProduct po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
   public long getParentID(PersistentObject po) {
        // The parent is the ID of the object's client invoice category, which must be set.
        final ClientInvoiceCategoryProduct cicp = (ClientInvoiceCategoryProduct)po;
        return cicp.getClientInvoiceCategory().getID();
    }

    @Override
   public String getErrorMessage(PersistentObject po) {
        final ClientInvoiceCategoryProduct cicp = (ClientInvoiceCategoryProduct)po;
        // The message relies on the object's toString for identifying detail.
        return new StringBuilder("ClientInvoiceCategoryProduct: ").append(cicp).toString();
    }

    private static String getSQLSelectOneRecord(){
        // Column order here drives the positional reads in load.
        return "select CLIENTINVOICECATEGPRODUCT_ID, CLIENTINVOICECATEGORY_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORYPRODUCT " +
                 " where CLIENTINVOICECATEGPRODUCT_ID = ? ";
    }

    private static  String getSQLInsert(){
        // getParams(7) must yield one placeholder per listed column, seven, in the order
        // createOrStore binds them for a create.
        return new StringBuilder("insert into CLIENTINVOICECATEGORYPRODUCT (CLIENTINVOICECATEGPRODUCT_ID, CLIENTINVOICECATEGORY_ID, ")
                    .append("FINISHINGMETHOD_ID, SIZEDEFINITION_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
                .append(getParams(7)).append(" )").toString();
    }

    private static String getSQLUpdate(){
        // The ID is the last placeholder, which is why createOrStore binds it after the timestamp
        // on a store.
        return "update CLIENTINVOICECATEGORYPRODUCT set CLIENTINVOICECATEGORY_ID = ?, FINISHINGMETHOD_ID = ?, " +
                "SIZEDEFINITION_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, " +
                "TIMESTAMP = ? " +
                " where CLIENTINVOICECATEGPRODUCT_ID = ? ";
    }

    private static String getSQLDelete(){
        return " delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGPRODUCT_ID  = ? ";
    }

    private static String getLockAndGetUpdateInfo(){
        // Selects the audit columns of one row and locks it with FOR UPDATE until the transaction
        // ends.
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGPRODUCT_ID = ? for update ";
    }

       @Override
  public void removeClientInvoiceCategoryProduct(long parentID, long productID,
        long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
        stmt = con.prepareStatement(REMOVE);
        stmt.setLong(1, parentID);
        stmt.setLong(2, productID);
        stmt.setLong(3, sizeID);
        stmt.setLong(4, finMethID);
        int result = stmt.executeUpdate();
           // Deleting nothing is reported as NO_DATA_FOUND through the handler rather than
           // silently ignored.
           if (result < 1){
    	            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
           }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    @Override
  public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID,
       long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al  = new ArrayList();
        final String crtLanguageID = String.valueOf(getSession().getCurrentLanguage().getID());
 	try {
            String sqlStatement = new StringBuilder("select distinct ")
   	       .append("       p.product_id, p.code, ")
   	       .append(PDPOChild.getCFsDescriptionSubSelect("P.PRODUCT_ID","PRODUCT",crtLanguageID))
   	       .append(", ")
   	       .append("       s.sizedefinition_id, s.code, ")
               .append("       f.finishingmethod_id, f.code ")
   	       .append("       , ")
   	       .append(PDPOChild.getCFsDescriptionSubSelect("s.sizedefinition_id","sizedefinition",crtLanguageID))
   	       .append(" ")
               .append("       , ")
   	       .append(PDPOChild.getCFsDescriptionSubSelect("f.finishingmethod_id","finishingmethod",crtLanguageID))
   	       .append(" ")
               .append("       , f.washtype ")
               .append("from productlistpercustomer plpc, product p, sizedefinition s, finishingmethod f ")
   	       .append("where plpc.customer_id = ? ")
               .append("      and plpc.product_id = p.product_id ")
   	       .append("      and plpc.sizedefinition_id = s.sizedefinition_id ")
  	       .append("      and plpc.finishingmethod_id = f.finishingmethod_id ")
               .append("      and p.typeofmerchandise in (")
               .append(1).append(", ")
               .append(5).append(", ")
               .append(3).append(") ").toString();
            // With a positive parentID, combinations already in that category are excluded; with 0
            // or a negative value, every matching combination of the customer is returned.
            if (parentID > 0){
              sqlStatement += "     and not exists (select * from clientinvoicecategoryproduct cicp where " +
        "       cicp.product_id = p.product_id and cicp.sizedefinition_id = s.sizedefinition_id " +
        "       and cicp.finishingmethod_id = f.finishingmethod_id " +
        "       and cicp.clientinvoicecategory_id = ?) ";
            }
            // The ORDER BY is appended after the optional NOT EXISTS clause so it always ends the
            // statement.
            sqlStatement = sqlStatement + "order by p.code, s.code, f.code" ;
   	    stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
   	    stmt.setLong(idx++, customerID);
            if (parentID > 0){
                // The category ID is bound only when the NOT EXISTS clause was added, keeping
                // parameter positions aligned with the text.
                stmt.setLong(idx++, parentID);
            }
  	    rs = stmt.executeQuery();
            ClientInvoiceCategoryProduct cicp;
            // unsaved entries get temporary negative IDs
            idx = -1;
  	    while (rs.next()){
                // idx is reused after parameter binding, so the first row gets ID -1, the second
                // -2, and so on.
                cicp = new ClientInvoiceCategoryProduct(idx);
                cicp.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
                // Column order differs from loadAll: the product description is column 3, size and
                // finishing method IDs and codes are 4 to 7, their descriptions are 8 and 9, and
                // wash type is 10.
                cicp.setProduct(new Product(rs.getLong(1)));
                cicp.getProduct().setCode(rs.getString(2));
                cicp.getProduct().addDescription(new DescriptionObject(' ',
                     getSession().getCurrentLanguage(), rs.getString(3)));
                cicp.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
   	        cicp.getSizeDefinition().setCode(rs.getString(5));
                cicp.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
                cicp.getFinishingMethod().setCode(rs.getString(7));
   	        cicp.getSizeDefinition().addDescription(new DescriptionObject(' ',
                      getSession().getCurrentLanguage(), rs.getString(8)));
                cicp.getFinishingMethod().addDescription(new DescriptionObject(' ',
                     getSession().getCurrentLanguage(), rs.getString(9)));
                cicp.getFinishingMethod().setWashType(rs.getInt(10));
                --idx;
  	        al.add(cicp);
  	    }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
  public int getClientInvoiceCategoryProductSelfPaid(long clientID, long productID,
          long sizeID, long fmID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int selfPaid = 0;
 	try {
            // The client's billing info selects the category; the correlated COUNT tells how many
            // rows of that category match the product, size and finishing method.
            final String sqlStatement = "SELECT CIC.MARKCLIENTPAIDPRODUCTS,\n" +
       "       (SELECT COUNT(*)\n" +
       "          FROM CLIENTINVOICECATEGORYPRODUCT CICP\n" +
       "         WHERE CICP.CLIENTINVOICECATEGORY_ID = C.CLIENTINVOICECATEGORY_ID\n" +
       "           AND CICP.PRODUCT_ID = ?\n" +
       "           AND CICP.SIZEDEFINITION_ID = ?\n" +
       "           AND CICP.FINISHINGMETHOD_ID = ?)\n" +
       "  FROM CLIENTINVOICECATEGORY CIC, CLIENTBILLINGINFO C\n" +
       " WHERE CIC.CLIENTINVOICECATEGORY_ID = C.CLIENTINVOICECATEGORY_ID\n" +
       "   AND C.CLIENT_ID = ? ";
   	    stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, fmID);
            stmt.setLong(idx++, clientID);
            rs = stmt.executeQuery();
            // 0: marking disabled, 1: enabled but product not listed, 2: enabled and product listed
            if (rs.next()){
                // Any marking value other than "Y", including null, leaves 0; for example, "Y"
                // with a count of 3 gives 2, and "Y" with a count of 0 gives 1.
                if ("Y".equals(rs.getString(1))){
                    selfPaid = rs.getInt(2) > 0 ? 2 : 1 ;
                }
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return selfPaid;
    }


}
