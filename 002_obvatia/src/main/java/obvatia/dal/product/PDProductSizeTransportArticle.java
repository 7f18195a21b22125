/*
 * Persists productsizetransparticle rows, each holding the maximum cart quantity of one transport
 * article for a product and size definition. The constructor fills the CREATE, LOAD, STORE and
 * REMOVE statements of PersistenceDelegate, and create, store and loadInfo only bind and run a
 * statement prepared by their caller. Apart from LOAD, which uses the generated ID, rows are
 * matched by the triple of product, size definition and transport article.
 * saveTransportArticlesPerProductSize applies a batch of lines by deleting, updating or, when the
 * update finds nothing, inserting, and existsMaxCartTransportArticlesPerProductSize asks whether
 * any positive quantity is set for a product size.
 */
package obvatia.dal.product;

import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSizeTransportArticle;
import obvatia.bl.product.SizeDefinition;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductSizeTransportArticle extends PersistenceDelegate<ProductSizeTransportArticle> implements IPDProductSizeTransportArticle {
	public PDProductSizeTransportArticle(){
		CREATE = "insert into productsizetransparticle (PRODUCTSIZETRANSPORTARTICLE_ID, PRODUCT_ID, sizedefinition_id, " +
				"TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP) " +
				"values (?, ?, ?, ?, ?, ?, ?)";
		
		LOAD = "select PRODUCTSIZETRANSPORTARTICLE_ID, product_id, sizedefinition_id, transportarticle_id, " +
				"maxcartqty, systemuser_id, timestamp " +
				"from productsizetransparticle where PRODUCTSIZETRANSPORTARTICLE_ID = ?";
		
		// STORE and REMOVE find the row by the product, size definition and transport article
		// triple rather than by PRODUCTSIZETRANSPORTARTICLE_ID, so callers need not know the
		// generated ID.
		STORE = "update productsizetransparticle " +
				"set PRODUCT_ID = ?, sizedefinition_id = ?, TRANSPORTARTICLE_ID = ?, MAXCARTQTY = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCT_ID = ? and sizedefinition_id = ? and TRANSPORTARTICLE_ID = ?";
		
		REMOVE = "delete from productsizetransparticle " +
				"where PRODUCT_ID = ? and sizedefinition_id = ? and TRANSPORTARTICLE_ID = ?";
	}
	
	@Override
	public long create(PreparedStatement stmt, ProductSizeTransportArticle obj, long sysUserID) throws Exception {
		ProductSizeTransportArticle productSizeTransportArticle = obj;
		
		int index = 1;
		long id = 0;
		
		//prepare statement
		id = getTableNextID(Transaction.getConnection(), "PRODUCTSIZETRANSPARTICLE");
		
		stmt.setLong(index++, id);
		
		// A missing reference is stored as SQL NULL of type NUMERIC instead of failing, so create
		// accepts incomplete lines.
		if (productSizeTransportArticle.getProduct() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, productSizeTransportArticle.getProduct().getID());
		}
		
		if (productSizeTransportArticle.getSizeDefinition() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, productSizeTransportArticle.getSizeDefinition().getID());
		}
		
		if (productSizeTransportArticle.getTransportArticle() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, productSizeTransportArticle.getTransportArticle().getID());
		}
		
		// The quantity is bound as is; lines carrying the -999 removal marker never reach here
		// from saveTransportArticlesPerProductSize because they are handled and skipped first.
		stmt.setInt(index++, productSizeTransportArticle.getMaxCartQty());
		
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductSizeTransportArticle obj, long sysUserID) throws Exception {
		ProductSizeTransportArticle productSizeTransportArticle = obj;
		
		int index = 1;
		
		//prepare statement
		if (productSizeTransportArticle.getProduct() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, productSizeTransportArticle.getProduct().getID());
		}
		
		if (productSizeTransportArticle.getSizeDefinition() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, productSizeTransportArticle.getSizeDefinition().getID());
		}
		
		if (productSizeTransportArticle.getTransportArticle() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, productSizeTransportArticle.getTransportArticle().getID());
		}

		stmt.setInt(index++, productSizeTransportArticle.getMaxCartQty());
		
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		// The WHERE keys are read without null checks, so all three references must be set even
		// though the SET part above tolerates nulls; each key value is bound twice, once as the
		// new value and once to find the row.
		stmt.setLong(index++, productSizeTransportArticle.getProduct().getID());
		stmt.setLong(index++, productSizeTransportArticle.getSizeDefinition().getID());
		stmt.setLong(index++, productSizeTransportArticle.getTransportArticle().getID());
		
		int rows = stmt.executeUpdate();
		// Zero rows means no row has this triple; saveTransportArticlesPerProductSize catches this
		// NO_DATA_FOUND code and inserts instead.
		if (rows == 0) { 
			throw new java.sql.SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND) ;
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductSizeTransportArticle obj) throws Exception {
		ProductSizeTransportArticle productSizeTransportArticle = obj;
		
		// Only the ID is bound; the statement stays open for the caller, and only the result set
		// is closed below.
		stmt.setLong(1, productSizeTransportArticle.getID());
		
		ResultSet rs = null;
		
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1, the ID, is not read back. getLong returns 0 for SQL NULL, so wasNull
				// decides whether a reference object or null is set.
				long id = rs.getLong(2);
				
				if (rs.wasNull()){
					productSizeTransportArticle.setProduct(null);
				} else {
					productSizeTransportArticle.setProduct(new Product(id));
				}
				
				id = rs.getLong(3);
				
				if (rs.wasNull()){
					productSizeTransportArticle.setSizeDefinition(null);
				} else {
					productSizeTransportArticle.setSizeDefinition(new SizeDefinition(id));
				}
				
				id = rs.getLong(4);
				
				if (rs.wasNull()){
					productSizeTransportArticle.setTransportArticle(null);
				} else {
					productSizeTransportArticle.setTransportArticle(new TransportArticle(id));
				}
				
				productSizeTransportArticle.setMaxCartQty(rs.getInt(5));

				productSizeTransportArticle.setSystemUserID(rs.getLong(6));
				productSizeTransportArticle.setTimestamp(rs.getTimestamp(7));
			} else {
				// A missing ID raises a NO_DATA_FOUND SQLException and obj keeps its previous
				// values.
				throw new java.sql.SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND) ;
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<ProductSizeTransportArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return null;
	}

	@Override
	public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException{
		// The iterator is taken before the try, so a null list throws a NullPointerException that
		// bypasses the handler.
		Iterator it = lines.iterator();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		
		try {
			// All three statements are prepared once, reused for every line and closed in the
			// finally block.
			stmtStore = con.prepareStatement(STORE);
			stmtCreate = con.prepareStatement(CREATE);
			stmtRemove = con.prepareStatement(REMOVE);
			
			long sysUserID = getSysUserID();
			
			ProductSizeTransportArticle productSizeTransportArticle;
			
			while (it.hasNext()) {
				productSizeTransportArticle = (ProductSizeTransportArticle) it.next();
				
				if (productSizeTransportArticle.getMaxCartQty() == -999){
					// a max cart quantity of -999 marks the entry for removal
					try {
						// Removal needs all three references set, as their IDs are read without
						// null checks.
						stmtRemove.setLong(1, productSizeTransportArticle.getProduct().getID());
						stmtRemove.setLong(2, productSizeTransportArticle.getSizeDefinition().getID());
						stmtRemove.setLong(3, productSizeTransportArticle.getTransportArticle().getID());
						
						stmtRemove.executeUpdate();
					} catch (SQLException sqle){
						// A NO_DATA_FOUND code from the delete is ignored so removing an absent
						// row does not stop the batch; any other SQL error aborts the remaining
						// lines.
						if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND){
							throw sqle;
						}
					}
					
					continue;
				}
				
				// Update is tried first and insert only when the update hit no row, which makes
				// each line an insert-or-update keyed by the triple.
				try{
					store(stmtStore, productSizeTransportArticle, sysUserID);
				} catch (SQLException sqle){
					if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND){
						create(stmtCreate, productSizeTransportArticle, sysUserID);
					} else {
						throw sqle;
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop at the current line; lines before it have already been
			// written on the transaction connection.
			ExceptionHandlerServer.handle(e) ;
		} finally{
			DbUtils.close(stmtStore);
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtRemove);
		}	
		
		
	}

	@Override
	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			// Only existence matters: one row with a positive quantity makes the result true,
			// while rows with zero or negative quantities are ignored.
			String sqlStatement = "select pst.productsizetransportarticle_id\r\n" + 
					"  from productsizetransparticle pst\r\n" + 
					" where pst.product_id = ?\r\n" + 
					"   and pst.sizedefinition_id = ?\r\n" + 
					"   and pst.maxcartqty > 0";
			
			stmt = con.prepareStatement(sqlStatement);
					
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()){
				return false;
			}
		} catch (Exception e) {
			// If the handler returns, an error is reported as false, the same as finding no
			// matching row.
			ExceptionHandlerServer.handle(e) ;
			return false;
		} finally{
			DbUtils.close(rs, stmt);
		}	
		
		return true;
	}
}
