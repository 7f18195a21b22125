package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Product persistence delegate: data-access methods that check stock, models, EAN uniqueness and
 * bundle product lookups.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	/**
	 * A product can have another product as Model. A Model is a product base attributes with Parentproduct_id <> Product_ID
	 * Here this link is updated for all Models when the main product change attributes.
	 *
	 * @param product product to update
	 */
	private void updateModelsPerProduct(final Product product) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// Models are rows whose PARENTPRODUCT_ID points at the product but differ from it; the
			// product's own row is excluded, so only the copies follow its product group.
			sqlStatement = "UPDATE PRODUCT set PRODUCTGROUP_ID = ?, systemuser_id = ?, timestamp = ? where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, product.getProductGroup().getID());
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, product.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(stmt);
		}
	}

	/**
	 * Determines if a product has some models
	 * @param productID Product_Id
	 * @return true if the product has models
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasModels(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		String sqlStatement = null;
		try {
			// The self-referencing row is excluded, so a product that is only its own parent
			// counts as having no models.
			sqlStatement = "select COUNT(*)  from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			// COUNT always returns one row; false is also returned when the handler absorbs an
			// exception.
			if (rs.next()) {
				final int count = rs.getInt(1);
				return (count != 0);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Delete the stock info at SKU level, when this product is delete on the database
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	public void deleteStockInfo(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Deletes only definitions whose every joined quantity group is zero; this is the exact
		// complement of the condition in existItemsInStock.
		final String sqlStatement = "DELETE STOCKDEFINITIONPERITEM  " +
									"WHERE STOCKDEFINITIONPERITEM_id IN " +
									"(SELECT A.STOCKDEFINITIONPERITEM_id " +
									"FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C " +
									" WHERE product_id = ? and " +
									"A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND " +
									"B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID AND " +
									"(C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 AND " +
									"B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 AND " +
									"B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(stmt);
		}
	}

	/**
	 * Determines if a product has some items in stock for this product
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existItemsInStock(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlStatement = " SELECT * FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C " +
									" WHERE product_id = ? and " +
									"A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND " +
									"B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID AND " +
									"(C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 OR " +
									"B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED <> 0 OR " +
									"B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED <> 0)";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			// When the check fails, stock is assumed to exist, so callers lean towards refusing a
			// removal rather than permitting it.
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Determines if a product has some standard locations
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existStandardLocations(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final String sqlStatement = " SELECT * FROM STANDARDLOCATIONPERPRODUCT " +
									" WHERE PRODUCT_ID = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			// As with the stock check, a failure reports that locations exist.
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Determines product actions before product is removed
	 * @param id Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeRemovePO(final long id)
			throws ServerArchipelException {

		// Only stock rows whose on-hand, ordered and reserved quantities all sum to zero are
		// deleted first; rows still carrying quantities stay.
		deleteStockInfo(id);

		// Unlink the product links and delete the old-to-new item mappings that point to the product.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Links keep their rows but lose the product reference, and the change is stamped with
			// the current user and time.
			String sqlStatement = "update product_link set product_id = null, " +
									"SYSTEMUSER_ID = ? , TIMESTAMP = ? where product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			// Closed explicitly so the statement can be reused for the second query; the finally
			// close covers the path where an exception occurs between the two.
			stmt.close();

			sqlStatement = "delete from olditemtonewitem where newproduct_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				obvatia.dal.DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Determines if passive stock is recorded for a product.
	 * Returns true if the product's recordpassivestock flag is 'Y' and false otherwise
	 *
	 * @param productID Product_Id
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isRecordPassiveStock(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select recordpassivestock  from PRODUCT where PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// A null flag throws here, and after the handler, this gives false, the same as
				// for a missing product.
				return rs.getString(1).equals("Y");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * Checks if an EAN number is not used by any other product
	 *
	 * @param productID Product_Id of the product to leave out
	 * @param eanNumber EAN number to check
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean isEANNumberUnique(final long productID, final long eanNumber)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Excluding the product's own id lets a product keep its current EAN when it is saved
			// again; for a new product, pass an id that matches no row.
			sqlStatement = "select count(*) from PRODUCT where PRODUCT_ID != ? and EANNUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);
			stmt.setLong(2, eanNumber);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return (rs.getInt(1) == 0);
			} else {
				// Unreachable in practice because COUNT always returns a row; if the handler
				// absorbs the exception, the method reports the EAN as not unique.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Get the fulfillment group of a product
	 * @param productID product
	 * @return the fulfillmentgroup id
	 * @throws ServerArchipelException 
	 */
	@Override
	public int getFulfillmentGroup(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select fulfillmentgroup  from product where product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// A NULL column reads as 0, which matches the result for a missing product.
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Get the type of merchandise
	 * @param productID product
	 * @return the type of merchandise id
	 * @throws ServerArchipelException 
	 */
	@Override
	public int getTypeOfMerchandise(final long productID)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select typeofmerchandise from product where product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// A NULL column or a missing product both give 0.
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Retrive products which can be part of a bundle product
	 * Parameterized by shortdescription or product
	 */
	@Override
	public ArrayList<BundleProduct> getAllBundleProducts(final long customerID, final long productID, final String shortDesc, final boolean distinct)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BundleProduct> all = null;
		String sqlStatement = null;

		// Read the UNIQUEBUNDLESINGLEPRODUCT system setting; when it is 2 the bundle quantity starts from one, otherwise from two
		int uniqueBundleSingleProductSystemSetting = 1;
		try {
			uniqueBundleSingleProductSystemSetting = AppServer.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}

		try {
			final long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");

			sqlStatement = "select a.product_id , a.code , d.sizedefinition_id ," +
							"d.code ,e.finishingmethod_id ,e.code , b.packingamount, " +
							getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID() + "") +
							"," +
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", getSession().getCurrentLanguage().getID() + "") +
							" fin_descr, a.pack ";
			sqlStatement += ",a.shortdescription ";
			if (customerID > 0) {
				sqlStatement += ",plpc.custombundlesize ";
			}
			sqlStatement += " from product a ,productsize b, productfinishingmethod c, sizedefinition d, finishingmethod e ";

			if (customerID > 0) {
				sqlStatement += ", productlistpercustomer plpc ";
			}
			// With the setting at 2, a single unit already counts as a bundle quantity; any other
			// value, including the fallback of 1 when the setting cannot be read, requires at
			// least two units.
			int defaultBundleQuantity = (uniqueBundleSingleProductSystemSetting == 2) ? 1 : 2;
			sqlStatement += "where a.active = 'Y' and a.product_id = b.product_id and a.product_id = c.product_id " +
							"and b.sizedefinition_id = d.sizedefinition_id " +
							"and c.finishingmethod_id = e.finishingmethod_id " +
							((productID > 0) ? (" and a.product_id = " + productID) : "") +
							((customerID > 0) ?
							("and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity + " " + "or plpc.custombundlesize >= " + defaultBundleQuantity + ")) ") :
							("and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity + ")) ")) +
							" and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";

			if (customerID > 0) {
				sqlStatement += " and plpc.customer_id = ? and plpc.product_id = a.product_id " +
								" and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) " +
								" and plpc.finishingmethod_id = c.finishingmethod_id and plpc.dateactive <= ? " +
								"and plpc.dateinactive >= ? ";
			}

			final boolean filterByShortDesc = shortDesc != null && !shortDesc.equals("");
			if (filterByShortDesc) {

				sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
			}

			// An empty short description does not filter but still switches to ordering by short
			// description; only null keeps the code, sequence and finishing ordering.
			if (shortDesc != null) {
				sqlStatement += " order by a.shortdescription ";
			} else {
				sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
			}

			stmt = con.prepareStatement(sqlStatement);

			// The '*' size definition is excluded from the product sizes, but with a customer it
			// is also accepted as a wildcard on the customer list size, so the same id is bound
			// twice.
			stmt.setLong(1, sizestar_id);
			if (customerID > 0) {
				stmt.setLong(2, customerID);
				stmt.setLong(3, sizestar_id);
				stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
				stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			}
			if (filterByShortDesc) {
				// the short description parameter follows the customer parameters, if any
				stmt.setString((customerID > 0) ? 6 : 2, shortDesc + "%");
			}

			rs = stmt.executeQuery();
			all = new ArrayList<BundleProduct>();

			BundleProduct product;
			ProductSize ps;
			ProductFinishingMethod pfm;
			while (rs.next()) {
				product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(8)));

				ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));

				pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9)));

				ps.setPackingAmount(rs.getLong(7));
				product.setPack(rs.getString(10).equals("Y"));
				product.setShortDescription(rs.getString(11));

				// A customer-specific bundle size only replaces the packing amount when it is
				// above one; a null column reads as 0 and keeps the product size value.
				if ((customerID > 0) && (rs.getLong(12) > 1)) {
					ps.setPackingAmount(rs.getLong(12));
				}

				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);

				// Duplicates are decided by BundleProduct.contains/equals, so with distinct set,
				// later rows for the same product are dropped along with their size and finishing
				// method rather than merged.
				if (distinct) {
					if (!all.contains(product)) {
						all.add(product);
					}
				} else {
					all.add(product);
				}
			} // end of while
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
		// Null is returned if an SQLException is handled before the list is created; other
		// exceptions are not caught here.
		return all;
	}
}
