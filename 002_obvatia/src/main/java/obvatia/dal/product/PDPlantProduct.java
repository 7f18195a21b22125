/*
 * Maps rows of the PLANTPRODUCT table, which links a plant to a product, to PlantProduct objects
 * and back. The read methods build joined SQL with per-language description sub-selects and append
 * optional selection criteria. They bind parameters and pass each row to loadProduct, which fills
 * a Product and its group, color, fabric, washing process and supplier strictly by column
 * position. Writes go through createOrStore, which binds values in the order of the insert or
 * update text handed to the superclass constructor. The read and delete methods take the current
 * connection from Transaction and send failures to ExceptionHandlerServer.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.PlantProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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
public final class PDPlantProduct extends PDPOSequence<PlantProduct> implements IPDPlantProduct {
	
	/**
	 * The insert, update and delete SQL are fixed strings, so they are built once here and handed
	 * to the superclass.
	 */
	public PDPlantProduct() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	@Override
	public ArrayList<PlantProduct> loadAll(long parentID) throws ServerArchipelException {
		return loadAll(null, parentID);
	}
	
	@Override
	public ArrayList<PlantProduct> loadAll(SelectionCriteria sc, long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		PlantProduct plantproduct = null;
		ArrayList<PlantProduct> al = null;
		try {
			int index;
			String sqlStatement = getSQLSelectAll(getSession().getCurrentLanguage().getID());
			String whereClause = getSQLWhere(sc);
			if (whereClause != null) {
				// The base query already ends in a where clause, so criteria are ANDed onto the
				// plant filter.
				sqlStatement += " and " + whereClause;
			}
			stmtLoadAll = con.prepareStatement(sqlStatement);
			index = 1;
			stmtLoadAll.setLong(index++, parentID);
			if (whereClause != null) {
				// index is 2 here because the plant ID took position 1.
				doBindVariables(index, stmtLoadAll, sc);
			}
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();
			long id;
			while (rs.next()) {
				// skip PLANT_ID, the plant is already known
				index = 2;
				plantproduct = new PlantProduct(-1);
				plantproduct.setPlant(new Plant(parentID));
				id = rs.getLong(index++);
				plantproduct.setProduct(new Product(id));
				plantproduct.setID(id);
				plantproduct.setSystemUserID(rs.getLong(index++));
				plantproduct.setTimestamp(rs.getTimestamp(index++));
				// Columns 2 to 4 were read above, so the product columns start at 5 and run
				// through 18.
				loadProduct(plantproduct.getProduct(), rs, index);
				al.add(plantproduct);
			}
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public ArrayList<Product> loadAllProducts(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		Product product = null;
		ArrayList<Product> al = null;
		try {
			int index;
			String sqlStatement = getSQLAllProducts(getSession().getCurrentLanguage().getID());
			String whereClause = getSQLWhere(sc);
			if (whereClause != null) {
				sqlStatement += " and " + whereClause;
			}
			stmtLoadAll = con.prepareStatement(sqlStatement);
			index = 1;
			if (whereClause != null) {
				doBindVariables(index, stmtLoadAll, sc);
			}
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();
			long id;
			while (rs.next()) {
				index = 1;
				id = rs.getLong(index++);
				product = new Product(id);
				// Column 1 is PRODUCT_ID, so the product columns start at 2.
				loadProduct(product, rs, index);
				al.add(product);
			}
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				obvatia.exceptions.ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	
		/**
		 * Reads 14 consecutive columns from index onward in the exact order of the select lists in
		 * getSQLSelectAll and getSQLAllProducts; reordering either query without changing this
		 * method shifts every field. The related objects get ID -1 because only their code and
		 * description are selected. The index parameter is a copy, so the caller's counter does
		 * not move.
		 */
		private void loadProduct(final Product product, ResultSet rs, int index) throws SQLException {
		product.setCode(rs.getString(index++));
		// The description is attached in the session's current language, the same language ID used
		// to build the sub-selects.
		product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		product.setTypeOfMerchandise(rs.getInt(index++));
		product.setProductGroup(new ProductGroup(-1));
		product.getProductGroup().setCode(rs.getString(index++));
		product.getProductGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		product.setShortDescription(rs.getString(index++));
		product.setColor(new Color(-1));
		product.getColor().setCode(rs.getString(index++));
		product.getColor().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		product.setFabric(new Fabric(-1));
		product.getFabric().setCode(rs.getString(index++));
		product.getFabric().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		product.setWashingProcess(new WashingProcess(-1));
		product.getWashingProcess().setCode(rs.getString(index++));
		product.getWashingProcess().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
		product.setSupplier(new Supplier(-1));
		// Supplier and product group come from outer joins, so their columns may be NULL; getInt
		// then yields 0 and getString yields null.
		product.getSupplier().setSupplierNumber(rs.getInt(index++));
		product.getSupplier().setName(rs.getString(index++));
	}

	@Override
	public void load(PlantProduct po) throws ServerArchipelException {
		int index = 1;
		PlantProduct plantproduct = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plantproduct.getPlant().getID());
			stmt.setLong(index++, plantproduct.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An empty result is turned into a SQLException carrying the NO_DATA_FOUND vendor
				// code so the handler can treat it as a missing row.
				throw new SQLException("", "", obvatia.exceptions.ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is PLANT_ID, which the caller already supplied.
			index = 2;
			long id = rs.getLong(index++);
      // wasNull must be checked right after getLong, because getLong returns 0 for SQL NULL.
      if (rs.wasNull()){
        plantproduct.setProduct(null);
      } else {
				plantproduct.setProduct(new Product(id));
      }
			plantproduct.setSystemUserID(rs.getLong(index++));
			plantproduct.setTimestamp(rs.getTimestamp(index++));
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Bind order follows the SQL: for an insert it is plant, product, user, time; for an update it
	 * is user, time, plant, product, because the keys sit in the where clause. For example, a
	 * store for plant 7 and product 12 binds user at 1, time at 2, 7 at 3 and 12 at 4. The
	 * returned value is 0 on both paths.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		PlantProduct plantproduct = (PlantProduct) po;
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, parentID);
			if (plantproduct.getProduct() == null) {
				// A missing product is written as SQL NULL instead of calling getID on null.
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, plantproduct.getProduct().getID());
			}
		}
		// A create and a store both stamp the row with the calling user and the current time.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, parentID);
			if (plantproduct.getProduct() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, plantproduct.getProduct().getID());
			}
		}
		int rows = stmt.executeUpdate();
		// An update touching no row means no link exists for this plant and product; a create is
		// not checked this way.
		if ((!createOperation) && (rows == 0)) {
			throw new SQLException("", "", obvatia.exceptions.ExceptionHandlerServer.NO_DATA_FOUND);
		} 
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, PlantProduct po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, PlantProduct po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
		
	@Override
	public long getParentID(PersistentObject po) {
		return -1;
	}
	
	@Override
	public String getErrorMessage( PersistentObject po ) {
		return "formatted message here";
	}
	
	@Override
	public void deletePlantProduct(final long plantID, final long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
    try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			int result = stmt.executeUpdate();
			if (result < 1) {
				// This exception is thrown inside the try so the SQLException catch below can
				// translate it.
				throw new SQLException("", "", obvatia.exceptions.ExceptionHandlerServer.NO_DATA_FOUND);
			}
    } catch (SQLException sqle) {
      // Only the NO_DATA_FOUND code becomes a NoDataFoundException; any other SQL error goes to
      // the general handler.
      if (sqle.getErrorCode() == obvatia.exceptions.ExceptionHandlerServer.NO_DATA_FOUND) {
        throw new obvatia.exceptions.NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + sqle.getErrorCode() + ".", sqle.getMessage());
      } else {
        obvatia.exceptions.ExceptionHandlerServer.handle(sqle);
      }
    } catch (Exception e) {
      obvatia.exceptions.ExceptionHandlerServer.handle(e);
    } finally {
			DbUtils.close(stmt);
    }
  }

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}
	
	/**
	 * Maps a property name from the selection criteria to a column qualified with an alias used in
	 * the select queries, for example "COLOR.code" to "c.CODE". The tests run in order and the
	 * first match wins, so a bare "code" yields p.CODE. An unknown name throws
	 * IllegalArgumentException, and a null name fails on equals.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if (property.equals("PRODUCT.code")) {
			return "p.code";
		}
		if (property.equals("PRODUCT.typeOfMerchandise")) {
			return "p.typeofmerchandise";
		}
		if (property.equals("PRODUCT.shortDescription")) {
			return "p.shortdescription";
		}
		if (property.equals("PRODUCTGROUP.code")) {
			return "pg.CODE";
		}
		if (property.equals("COLOR.code")) {
			return "c.CODE";
		}
		if (property.equals("FABRIC.code")) {
			return "f.CODE";
		}
		if (property.equals("WASHINGPROCESS.code")) {
			return "w.CODE";
		}
		if (property.equals("SUPPLIER.supplierNumber")) {
			return "s.SUPPLIERNUMBER";
		}
		if (property.equals("SUPPLIER.name")) {
			return "s.NAME";
		}
		if (property.equals("code")) {
			return "p.CODE";
		}
		if (property.equals("typeOfMerchandise")) {
			return "p.TYPEOFMERCHANDISE";
		}
		if (property.equals("shortDescription")) {
			return "p.shortdescription";
		}
		if (property.equals("code")) {
			return "pg.CODE";
		}
		if (property.equals("code")) {
			return "c.CODE";
		}
		if (property.equals("code")) {
			return "f.CODE";
		}
		if (property.equals("code")) {
			return "w.CODE";
		}
		if (property.equals("supplierNumber")) {
			return "s.SUPPLIERNUMBER";
		}
		if (property.equals("name")) {
			return "s.NAME";
		}
		throw new IllegalArgumentException("Wrong column property " + property);
	}

	/**
	 * Color, fabric and washing process are inner-joined, so a product missing any of them is left
	 * out; supplier and product group are outer-joined and may come back NULL. The single
	 * placeholder is the plant ID.
	 */
	private String getSQLSelectAll(long languageID) {
		return
				"select pp.PLANT_ID, pp.PRODUCT_ID, pp.SYSTEMUSER_ID, pp.TIMESTAMP, "  +
					"p.CODE, " + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
					"p.typeofmerchandise, " + 
						"pg.CODE, " + getCFsDescriptionSubSelect("p.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + ", " + 
						"p.shortdescription, " +
					"c.CODE, " + getCFsDescriptionSubSelect("p.COLOR_ID", "COLOR", String.valueOf(languageID)) + ", " +
					"f.CODE, " + getCFsDescriptionSubSelect("p.FABRIC_ID", "FABRIC", String.valueOf(languageID)) + ", " + 
					"w.CODE, " + getCFsDescriptionSubSelect("p.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(languageID)) + ", " + 
					"s.suppliernumber, s.name " + 
				" from PLANTPRODUCT pp, COLOR c, FABRIC f, WASHINGPROCESS w,  " +
				" PRODUCT p LEFT OUTER JOIN SUPPLIER s on p.supplier_id = s.supplier_id " +
					" LEFT OUTER JOIN PRODUCTGROUP pg on p.productgroup_id = pg.productgroup_id " +
				" where pp.PRODUCT_ID = p.PRODUCT_ID and p.color_id = c.color_id and p.fabric_id = f.fabric_id and p.washingprocess_id = w.washingprocess_id " +
				" and pp.PLANT_ID = ? "; 
	}

	/**
	 * Same column list as getSQLSelectAll minus the PLANTPRODUCT columns, so loadProduct can read
	 * both results.
	 */
	private String getSQLAllProducts(long languageID) {
		return
				"select p.PRODUCT_ID, p.CODE, " + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
					"p.typeofmerchandise, " + 
						"pg.CODE, " + getCFsDescriptionSubSelect("p.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + ", " + 
						"p.shortdescription, " +
					"c.CODE, " + getCFsDescriptionSubSelect("p.COLOR_ID", "COLOR", String.valueOf(languageID)) + ", " +
					"f.CODE, " + getCFsDescriptionSubSelect("p.FABRIC_ID", "FABRIC", String.valueOf(languageID)) + ", " + 
					"w.CODE, " + getCFsDescriptionSubSelect("p.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(languageID)) + ", " + 
					"s.suppliernumber, s.name " + 
				" from COLOR c, FABRIC f, WASHINGPROCESS w, " +
				" PRODUCT p LEFT OUTER JOIN SUPPLIER s on  p.supplier_id = s.supplier_id " +
					" LEFT OUTER JOIN PRODUCTGROUP pg on p.productgroup_id = pg.productgroup_id " +
				" where p.color_id = c.color_id and p.fabric_id = f.fabric_id and p.washingprocess_id = w.washingprocess_id " ; 
	}

		
	private static String getSQLSelectOneRecord() {
		return "select PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID=? ";
	}

	/**
	 * Four placeholders, filled in the create order of createOrStore.
	 */
	private	static String getSQLInsert()	{
		return "insert into PLANTPRODUCT (PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams( 4 ) + " )";
	}

	private	static String getSQLUpdate()	{ 
		return "update PLANTPRODUCT set SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PLANT_ID = ? and PRODUCT_ID=? ";
	}
	
	private	static String getSQLDelete() {
		return "delete from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID=? ";
	}
	
	private	static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID=? for update ";
	}
	
}
