/*
 * Stores and reads rows of LEDGERACCNTSPERPRODUCT, each of which ties a product, a stock type and
 * a ledger account type to one ledger account, and maps them to LedgerAccountsPerProduct objects.
 * The constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements. create and store
 * both go through createOrStore, which must bind values in the placeholder order of those
 * statements. The other queries take the current connection from Transaction, pass any exception
 * to ExceptionHandlerServer.handle and close what they opened in finally. A row is keyed by
 * product, stock type and ledger account type together, and no generated id exists.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.LedgerAccountType;
import obvatia.bl.billing.LedgerAccountsPerProduct;
import obvatia.bl.garment.StockType;
import obvatia.bl.product.Product;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDLedgerAccountsPerProduct extends PersistenceDelegate<LedgerAccountsPerProduct> implements IPDLedgerAccountsPerProduct {
    public PDLedgerAccountsPerProduct(){
		// Placeholder order is type, product, stock type, account, user, timestamp, which
		// createOrStore follows when creating.
		CREATE = "insert into LEDGERACCNTSPERPRODUCT " +
				"(ledgeraccnttype_id, product_id, stocktype_id, ledgeraccounts_id, systemuser_id, timestamp ) " +
					"values " +
					"(?, ?, ?, ?, ?, ?)";
		// The three new values come first and the three-column key last, so a store binds 1 to 3
		// with data and 4 to 6 with the key.
		STORE = "update LEDGERACCNTSPERPRODUCT set " +
				"ledgeraccounts_id = ?, systemuser_id = ?,"+
				"	timestamp = ? " +
					"  where product_id = ? and  stocktype_id = ? and ledgeraccnttype_id = ? ";
		// Filters only on ledger account type id; loadInfo binds the object's ID here, so a type
		// used by several products matches several rows and only the first is read.
		LOAD = "select ledgeraccnttype_id, product_id, " +
				" stocktype_id, ledgeraccounts_id, systemuser_id, timestamp " +
					" from LEDGERACCNTSPERPRODUCT where ledgeraccnttype_id = ? ";
		// Uses the same three-column key as STORE.
		REMOVE = "delete from LEDGERACCNTSPERPRODUCT " +
				"where product_id = ? and  stocktype_id = ? and ledgeraccnttype_id = ?  ";
	}
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = " SELECT ledgeraccnttype_id, product_id, stocktype_id, ledgeraccounts_id, systemuser_id,timestamp " +
                            "  FROM LEDGERACCNTSPERPRODUCT " +
                            " WHERE 0=0 ";

            // A null clause means no filter, and then no variables are bound either, keeping
            // placeholders and bindings in step.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null){
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null){
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list; it does not limit how
            // many rows are read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Column 1, the ledger account type id, becomes the object's ID and is not set as
                // a type object; index starts past it so the product is read from column 2.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                LedgerAccountsPerProduct ledgerAccntPerProd = new LedgerAccountsPerProduct(id);
                ledgerAccntPerProd.setProduct(new Product(rs.getLong(index++)));
                ledgerAccntPerProd.setStockType(new StockType(rs.getLong(index++)));
                ledgerAccntPerProd.setLedgerAccnts(new LedgerAccount(rs.getLong(index++)));
                ledgerAccntPerProd.setSystemUserID(rs.getLong(index++));
                ledgerAccntPerProd.setTimestamp(rs.getTimestamp(index++));
                al.add(ledgerAccntPerProd);
            }
        }
        catch (Exception e) {
            // Should handle return rather than throw, the method returns null or a partly filled
            // list, and finally still closes the result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LedgerAccountsPerProduct po) throws Exception {
        ResultSet rs = null;
        try{
                int index = 1;
                LedgerAccountsPerProduct ledgerAccntPerProd = po;
                stmt.setLong(1, ledgerAccntPerProd.getID());
		        index++;

                rs = stmt.executeQuery();
                if (rs.next()) {

                // Columns 2 to 6 hold product, stock type, account, user and timestamp; column 1
                // is read separately for the type.
                index = 2;
                ledgerAccntPerProd.setProduct(new Product(rs.getLong(index++)));
                ledgerAccntPerProd.setLedgerAccntType(new LedgerAccountType(rs.getLong(1)));
                ledgerAccntPerProd.setStockType(new StockType(rs.getLong(index++)));
                ledgerAccntPerProd.setLedgerAccnts(new LedgerAccount(rs.getLong(index++)));
                ledgerAccntPerProd.setSystemUserID(rs.getLong(index++));
                ledgerAccntPerProd.setTimestamp(rs.getTimestamp(index++));
		} else
		    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            DbUtils.close(rs);
        }

    }


    /**
     * Shared by create and store; createOperation decides whether the key is bound before the
     * values (insert) or after them (update). It returns 0 in every case, since the table has no
     * generated key.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        LedgerAccountsPerProduct ledgerAccntPerProd = (LedgerAccountsPerProduct)po;

        // Insert binding example: type 3, product 10, stock 2 go to 1 to 3, then account, user and
        // timestamp to 4 to 6.
        if(createOperation){
            stmt.setLong(index++, ledgerAccntPerProd.getLedgerAccntType().getID());
            stmt.setLong(index++, ledgerAccntPerProd.getProduct().getID());
            stmt.setLong(index++, ledgerAccntPerProd.getStockType().getID());
        }
        stmt.setLong(index++, ledgerAccntPerProd.getLedgerAccnts().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's current time, not a value taken from the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if(!createOperation){
            stmt.setLong(index++, ledgerAccntPerProd.getProduct().getID());
            stmt.setLong(index++, ledgerAccntPerProd.getStockType().getID());
            stmt.setLong(index++, ledgerAccntPerProd.getLedgerAccntType().getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND; inserts are not checked this
        // way.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LedgerAccountsPerProduct po, long sysUserID) throws Exception {
        return createOrStore(stmt,po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LedgerAccountsPerProduct po, long sysUserID) throws Exception {
        createOrStore(stmt,po, sysUserID, false);
    }
    
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("stocktypecode")) {
            return " s.code";
        } else if (property.equals("stocktypedesc")) {
            return "s.description";
        } else if (property.equals("stocktypefactorydesc")) {
            return "s.factorydescription";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    @Override
    public ArrayList getAllLedgerAccPerProd(long prodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtType = null;
        ResultSet rs = null;
        ResultSet rsType = null;
        ArrayList al = null;
        ArrayList aTypes = null;
        try {
            // The left outer join keeps stock types with no description in the session language;
            // their description is then null.
            String sqlStatement = "  SELECT distinct lp.stocktype_id, s.code, s.factorydescription, sd.description " +
                    "  FROM LEDGERACCNTSPERPRODUCT lp, stocktype s " +
                    "  LEFT OUTER JOIN stocktype_desc sd ON s.stocktype_id = sd.stocktype_id AND \n" +
                    "          sd.LANGUAGE_ID = ? " +
                    "  WHERE lp.product_id = ? and lp.stocktype_id = s.stocktype_id  ";

            stmt = con.prepareStatement(sqlStatement);
            // The language placeholder sits in the join clause, before the WHERE, so it is bound
            // first and the product second.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, prodID);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            String sqlStatementAccType = " SELECT lp.ledgeraccnttype_id, lt.code, lt.factorydescription, lt.timestamp, lt.systemuser_id," +
            "   la.accountnumber " +
            "  FROM LEDGERACCNTSPERPRODUCT lp, ledgeraccnttype lt , ledgeraccounts la " +
            " WHERE lp.product_id = ? and lp.stocktype_id = ?  and lt.ledgeraccnttype_id = lp.ledgeraccnttype_id and  la.ledgeraccounts_id = lp.ledgeraccounts_id   ";
            // Prepared once before the loop: parameter 1 is fixed to the product and parameter 2
            // is rebound for each stock type.
            stmtType = con.prepareStatement(sqlStatementAccType);
            stmtType.setLong(1, prodID);
            long stockTypeID = 0;
            while (rs.next()) {
                // Here column 1 is the stock type id, so the object's ID is the stock type, unlike
                // getCollection where it is the ledger account type.
                long id = rs.getLong(1);
                int index = 1;
                LedgerAccountsPerProduct ledgerAccntPerProd = new LedgerAccountsPerProduct(id);
                ledgerAccntPerProd.setProduct(new Product(prodID));
                ledgerAccntPerProd.setStockType(new StockType(rs.getLong(index++)));
                stockTypeID = ledgerAccntPerProd.getStockType().getID();
                ledgerAccntPerProd.getStockType().setCode(rs.getString(index++));
                ledgerAccntPerProd.getStockType().setFactoryDescription(rs.getString(index++));
                ledgerAccntPerProd.getStockType().setDescription(rs.getString(index++));



            // get all ledgerTypes for - LedgerAccntsPerProduct
                stmtType.setLong(2, ledgerAccntPerProd.getStockType().getID());
                // The previous stock type's result set is closed before the same statement is run
                // again.
                if (rsType != null)
                    rsType.close();
                rsType = stmtType.executeQuery();
                aTypes = new ArrayList(rsType.getFetchSize());
                // Each type carries ID, code, factory description and user id from columns 1, 2, 3
                // and 5.
                while (rsType.next()){
                    LedgerAccountType laType = new LedgerAccountType(rsType.getLong(1));
                    laType.setCode(rsType.getString(2));
                    laType.setFactoryDescription(rsType.getString(3));
                    laType.setSystemUserID(rsType.getLong(5));
                    aTypes.add(laType);
                }
                ledgerAccntPerProd.setAllTypes(aTypes);
                al.add(ledgerAccntPerProd);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            // These closes sit in their own try so that a failure there still lets DbUtils.close
            // release the outer result set and statement.
            try {
                if (rsType != null)
                    rsType.close();
                if (stmtType != null)
                    stmtType.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            DbUtils.close(rs, stmt);
        }
        return al;
    }      
    @Override
    public ArrayList getAllLedgerAccPerProdStock(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtType = null;
        ResultSet rsType = null;
        ArrayList aTypes = null;
        try {

            // get all ledgerTypes for - LedgerAccntsPerProduct
            String sqlStatementAccType = " SELECT ledgeraccnttype_id,  ledgeraccounts_id,  systemuser_id, timestamp " +
            " FROM LEDGERACCNTSPERPRODUCT   "+
            " WHERE  product_id = ? and  stocktype_id = ?  ";
            if (ledgerAccTypeID != -1)
                sqlStatementAccType +=" and ledgeraccnttype_id = ? ";

            stmtType = con.prepareStatement(sqlStatementAccType);
            stmtType.setLong(1, prodID);
            stmtType.setLong(2, stockID);
            if (ledgerAccTypeID != -1)
                stmtType.setLong(3, ledgerAccTypeID);

            rsType = stmtType.executeQuery();
            aTypes = new ArrayList(rsType.getFetchSize());
            while (rsType.next()){
                // Objects are built with the no-argument constructor, so no ID is set; product and
                // stock type come from the arguments, not from the row.
                LedgerAccountsPerProduct ledgerAccntPerProd = new LedgerAccountsPerProduct();
                ledgerAccntPerProd.setProduct(new Product(prodID));
                ledgerAccntPerProd.setStockType(new StockType(stockID));

                LedgerAccountType lat = new LedgerAccountType(rsType.getLong(1));
                // genericLoad runs for both the type and the account on every row, so each
                // returned row costs two further loads.
                genericLoad(lat);
                LedgerAccount la = new LedgerAccount(rsType.getLong(2));
                genericLoad(la);
                ledgerAccntPerProd.setLedgerAccnts(la);
                ledgerAccntPerProd.setLedgerAccntType(lat);
                ledgerAccntPerProd.setSystemUserID(rsType.getLong(3));
                ledgerAccntPerProd.setTimestamp(rsType.getTimestamp(4));
                aTypes.add(ledgerAccntPerProd);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            try {
                if (rsType != null)
                    rsType.close();
                if (stmtType != null)
                    stmtType.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return aTypes;
    }
    //For exist ledger accounts per product stock
    @Override
    public boolean existLedgerAccPerProdStock(long prodID, long stockID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtType = null;
        ResultSet rsType = null;
        try {
            // get all ledgerTypes for - LedgerAccntsPerProduct
            String sqlStatementAccType = " SELECT ledgeraccnttype_id " +
            "  FROM LEDGERACCNTSPERPRODUCT  WHERE product_id = ? and stocktype_id = ?  ";
            stmtType = con.prepareStatement(sqlStatementAccType);
            stmtType.setLong(1, prodID);
            stmtType.setLong(2, stockID);
            rsType = stmtType.executeQuery();

            if (rsType.next())
              return true;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsType != null)
                    rsType.close();
                if (stmtType != null)
                    stmtType.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return false;
    }
    //remove Ledger Accounts from Product
    @Override
    public void removeLedgerAccProduct(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtType = null;
        try {
            String sqlStatement = "delete from LEDGERACCNTSPERPRODUCT  " +
                                    " where product_id = ? and  stocktype_id = ? and ledgeraccnttype_id = ?  ";
            stmtType = con.prepareStatement(sqlStatement);
            stmtType.setLong(1, prodID);
            stmtType.setLong(2, stockID);
            stmtType.setLong(3, ledgerAccTypeID);
            stmtType.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtType != null)
                    stmtType.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
     //for delete
    @Override
    public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtType = null;
        try {
            String sql = "delete from LEDGERACCNTSPERPRODUCT  "+
            " where product_id = ? and  stocktype_id = ?   ";
            stmtType = con.prepareStatement(sql);
            stmtType.setLong(1, prodID);
            stmtType.setLong(2, stockID);
            stmtType.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtType != null)
                    stmtType.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }
    //For exist ledger accounts per product stock
    @Override
    public boolean existLedgerAccPerProd(long ledAccTypeID, long stockID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtType = null;
        ResultSet rsType = null;
        try {

            // get all ledgerTypes for - LedgerAccntsPerProduct
            String sqlStatementAccType = " SELECT ledgeraccnttype_id " +
            "  FROM LEDGERACCNTSPERPRODUCT  WHERE 0=0 ";
            if (ledAccTypeID != -1)
            	sqlStatementAccType += " and ledgeraccnttype_id = ? ";
            if (stockID != -1)
            	sqlStatementAccType += " and stocktype_id = ? ";
            stmtType = con.prepareStatement(sqlStatementAccType);
            if (ledAccTypeID != -1)
            	stmtType.setLong(1, ledAccTypeID);
            if (stockID != -1)
            	stmtType.setLong(ledAccTypeID != -1 ? 2 : 1, stockID);
            rsType = stmtType.executeQuery();
            if (rsType.next())
              return true;

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsType != null)
                    rsType.close();
                if (stmtType != null)
                    stmtType.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return false;
    }
}
