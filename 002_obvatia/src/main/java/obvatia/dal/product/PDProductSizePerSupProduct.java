/*
 * Reads and writes PRODUCTSIZEPERSUPPRODUCT rows, each linking a supplier product (the parent) to
 * one product and one size definition. The constructor passes the insert, update and delete SQL to
 * PDPOChild, and create and store bind and run a statement prepared by the caller, through
 * createOrStore, whose binding order fits both statements. loadAll joins in product and size codes
 * and current-language descriptions for display, while load fills only the raw IDs of one row.
 * linkSuppliersToProductSize replaces the supplier links of a product size by deleting all of them
 * and then creating one row per supplier product.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSizePerSupProduct;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierProduct;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductSizePerSupProduct extends PDPOChild<ProductSizePerSupProduct> implements IPDProductSizePerSupProduct{

	public PDProductSizePerSupProduct() {
		super (getSQLInsert(), getSQLUpdate(), getSQLDelete()) ;

		// REMOVE_ALL is keyed by SUPPLIERPRODUCT_ID, so it deletes every size link of one parent
		// supplier product rather than a single row.
		REMOVE_ALL = "delete from PRODUCTSIZEPERSUPPRODUCT where SUPPLIERPRODUCT_ID = ? " ;
	}

	@Override
	public ArrayList<ProductSizePerSupProduct> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection() ;
		PreparedStatement stmtLoadAll = null ;
		ResultSet rs = null ;
		ArrayList<ProductSizePerSupProduct> al = new ArrayList<ProductSizePerSupProduct>();
        // The session language ID is spliced into both description sub-selects, so descriptions
        // come back only in the current language, and that same language is attached to each
        // DescriptionObject below.
        String crtLanguageID = String.valueOf(getSession().getCurrentLanguage().getID());
		
		try {
			// Columns are read by position: 1 link ID, 2-4 product ID, code and description, 5-7
			// size ID, code and description, 8-9 user and timestamp, so each description
			// sub-select must yield exactly one column. The joins drop any link whose product or
			// size definition row is absent, and rows are sorted by product code, then size code.
			String sqlStatement = "SELECT PRODUCTSIZEPERSUPPRODUCT_ID, PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
				PDPOChild.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " +
				"SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
				PDPOChild.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", crtLanguageID) + ", " +
				"PRODUCTSIZEPERSUPPRODUCT.SYSTEMUSER_ID, PRODUCTSIZEPERSUPPRODUCT.TIMESTAMP " +
				" FROM PRODUCTSIZEPERSUPPRODUCT, PRODUCT, SIZEDEFINITION " +
				" WHERE PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID = ? " +
				" and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
				" and PRODUCTSIZEPERSUPPRODUCT.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
				" ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE " ;
			
			stmtLoadAll = con.prepareStatement(sqlStatement) ;
			
			stmtLoadAll.setLong(1, parentID) ;

			rs = stmtLoadAll.executeQuery() ;

			while (rs.next()) {
				ProductSizePerSupProduct productSizePerSupplierProduct = new ProductSizePerSupProduct(rs.getLong(1));
				// The parent ID is not selected, so it is copied from the argument.
				productSizePerSupplierProduct.setSupplierProductID(parentID) ;
				
				productSizePerSupplierProduct.setProduct(new Product(rs.getLong(2)));
				productSizePerSupplierProduct.getProduct().setCode(rs.getString(3));
				productSizePerSupplierProduct.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(4))) ;

				productSizePerSupplierProduct.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				productSizePerSupplierProduct.getSizeDefinition().setCode(rs.getString(6));
				productSizePerSupplierProduct.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(7))) ;
				
				productSizePerSupplierProduct.setSystemUserID(rs.getInt(8)) ;
				productSizePerSupplierProduct.setTimestamp(rs.getTimestamp(9)) ;

				productSizePerSupplierProduct.setDbFlag('X') ;
				al.add(productSizePerSupplierProduct) ;
			}
		}
		catch (Exception e) {
			// On any failure the handler is called and, if it returns, the rows built so far are
			// returned instead of an error.
			ExceptionHandlerServer.handle(e) ;
			return al ;
		}
		finally {
			// Closing is wrapped separately so a close failure goes to the handler without
			// discarding the list already built.
			try {
				DbUtils.close(rs) ;
				if (stmtLoadAll !=null){stmtLoadAll.close();} ;
			}
			catch (Exception ef) {
				ExceptionHandlerServer.handle(ef) ;
			}
		}
		return al ;
	}

	@Override
	public void load(ProductSizePerSupProduct po) throws ServerArchipelException {
		int index = 1;
		ProductSizePerSupProduct productSizePerSupProduct = po;
		Connection con = Transaction.getConnection();
		this.getSysUserID() ;

		PreparedStatement stmt = null ;
		ResultSet rs = null ;

		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			// Only the record ID is bound; index is reset to 1 below to walk the result columns in
			// the order of getSQLSelectOneRecord.
			stmt.setLong(index, productSizePerSupProduct.getID());
			index++;
			
			rs = stmt.executeQuery() ;
			if (rs.next()) {
				index = 1;
				productSizePerSupProduct.setID(rs.getLong(index++)) ;
				productSizePerSupProduct.setSupplierProductID(rs.getLong(index++));
				// Product and size definition get only their IDs here, unlike loadAll, so their
				// codes and descriptions stay unset.
				productSizePerSupProduct.setProduct(new Product(rs.getLong(index++)));
				productSizePerSupProduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				productSizePerSupProduct.setSystemUserID(rs.getLong(index++));
				productSizePerSupProduct.setTimestamp(rs.getTimestamp(index++));

			}
			else {
				// A missing row is raised as a SQLException carrying NO_DATA_FOUND as vendor code
				// and goes, like any other failure, to ExceptionHandlerServer.handle; po keeps its
				// previous values.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND) ;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e) ;
		}
		finally {
			DbUtils.close(rs, stmt) ;
		}
	}
	
	/**
	 * The new ID goes first only on create and the record ID last only on store, matching the
	 * column order of getSQLInsert and getSQLUpdate. For example create binds ID, parent, product,
	 * size, user, time as 1-6, while store binds parent, product, size, user, time as 1-5 and the
	 * ID as 6. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws java.sql.SQLException {
		long id = 0;
		ProductSizePerSupProduct productSizePerSupProduct = (ProductSizePerSupProduct) po;
		
		int index = 1 ;
		
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "PRODUCTSIZEPERSUPPRODUCT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The ID is written back to po so the caller's object matches the inserted row.
			productSizePerSupProduct.setID(id);
			stmt.setLong (index, productSizePerSupProduct.getID()) ;
			
			index++;
		} 

		stmt.setLong (index++, parentID) ;

		// Product and size definition must be set, since their IDs are read without a null check.
		stmt.setLong (index++, productSizePerSupProduct.getProduct().getID()) ;
		stmt.setLong (index++, productSizePerSupProduct.getSizeDefinition().getID()) ;

		stmt.setLong (index++, sysUserID);
		// The timestamp is always the current server time, not the one held by po.
		stmt.setTimestamp (index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong (index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// Zero updated rows on store means the record ID no longer exists and becomes a
		// NO_DATA_FOUND SQLException; the row count of an insert is not checked.
		if (!createOperation && rows == 0) { //aka Store
			throw new java.sql.SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND) ;
		}
		
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, ProductSizePerSupProduct po, long sysUserID) throws java.sql.SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, ProductSizePerSupProduct po, long sysUserID) throws java.sql.SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	@Override
	public long getParentID (PersistentObject po) {
		ProductSizePerSupProduct productSizePerSupProduct = (ProductSizePerSupProduct) po;
		return productSizePerSupProduct.getSupplierProductID();
	}

	
	@Override
	public String getErrorMessage(PersistentObject po) {
		ProductSizePerSupProduct productSizePerSupProduct = (ProductSizePerSupProduct) po;
		return "formatted message here";
	}

	
	private static String getSQLSelectAll() {
		return "select PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, " + 
		"SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZEPERSUPPRODUCT where 0=0";
	}
	
	
	private static String getSQLSelectOneRecord() {
		return "select PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, " + 
		"SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ?";
	}
	
	
	private static String getSQLInsert() {
		return "insert into PRODUCTSIZEPERSUPPRODUCT " +
				"(PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(6) + " )";
	}
	
	
	private static String getSQLUpdate() {
		return "update PRODUCTSIZEPERSUPPRODUCT " +
		"set SUPPLIERPRODUCT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, " + 
		"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		" where PRODUCTSIZEPERSUPPRODUCT_ID = ? ";
	}
	
	
	private static String getSQLDelete() {
		return "delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ? ";
	}
	
	
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ? for update ";
	}
	

	@Override
	public void removeProductSizePerSupProduct(long productID, long sizeDefinitionID, long supplierProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection() ;
		PreparedStatement stmt = null ;
		
		try {
			String sqlStatement = "DELETE PRODUCTSIZEPERSUPPRODUCT where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?";
			// A supplierProductID of zero or less omits the supplier filter and deletes the pair
			// for all supplier products; linkSuppliersToProductSize passes -1 for exactly that.
			if (supplierProductID > 0) {
				sqlStatement += " and SUPPLIERPRODUCT_ID = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, productID) ;
			stmt.setLong(2, sizeDefinitionID) ;
			if (supplierProductID > 0) {
				stmt.setLong(3, supplierProductID) ;
			}
			
			stmt.execute();
		}
		catch (Exception e) {
			// Failures go to the handler; the statement is closed in the finally block either way.
			ExceptionHandlerServer.handle(e) ;
		}
		finally {
			try {
				DbUtils.close(stmt) ;
			}
			catch (Exception ef) {
				ExceptionHandlerServer.handle(ef) ;
			}
		}
	}
	
	@Override
	public void linkSuppliersToProductSize(long productID, long sizeDefinitionID, ArrayList supplierProducts) throws ServerArchipelException{
		// All existing links of this product and size are removed before any are created, so the
		// list given becomes the complete set, and a null or empty list leaves none.
		removeProductSizePerSupProduct(productID, sizeDefinitionID, -1);
		
		if (supplierProducts == null || supplierProducts.size() <= 0){
			return;
		}
		
		// One instance is passed to every create call, with only its supplier product ID changed
		// per element.
		ProductSizePerSupProduct productSizePerSupProduct = new ProductSizePerSupProduct();
		productSizePerSupProduct.setProduct(new Product(productID));
		productSizePerSupProduct.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		
		Iterator it = supplierProducts.iterator();
		
		while (it.hasNext()) {
			// Elements must be SupplierProduct; any other type fails the cast with a
			// ClassCastException.
			SupplierProduct supplierProduct = (SupplierProduct) it.next();
			
			productSizePerSupProduct.setSupplierProductID(supplierProduct.getID());
			
			this.create(productSizePerSupProduct);
		}
	}
}
