/*
 * Links finishing methods to products through PRODUCTFINISHINGMETHOD, where a row is identified by
 * the product id together with the finishing method id, and the id of the object is the finishing
 * method id. Reads join FINISHINGMETHOD to get its code and flags, along with a description in the
 * session language. The loadAll variants add optional filters and can attach special charges from
 * PRODUCTFINISHINGMETHODCHARGE. create, store and remove bind the insert, update and delete set in
 * the constructor in their own column orders, and the first two also stamp the user and time on
 * the object.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the finishing methods defined for a product (table
 * PRODUCTFINISHINGMETHOD, owner the product; the id of a row is the FINISHINGMETHOD_ID). The
 * special charges of a finishing method of a product are in PRODUCTFINISHINGMETHODCHARGE.
 */
@Repository
public final class PDProductFinishingMethod extends PDPOChild<ProductFinishingMethod>
		implements IPDProductFinishingMethod {

	/** Finishing method columns with the description in the session language (first bind variable). */
	private static final String SELECT = "select FM.FINISHINGMETHOD_ID, FM.CODE, "
			+ PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
			+ ", FM.ACTIVE, FM.PRICEFACTOR, FM.WASHTYPE, FM.CHIPPED, FM.SORTADDRESS, PFM.STANDARD, PFM.SYSTEMUSER_ID, PFM.TIMESTAMP "
			+ "from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM "
			+ "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? ";

	/**
	 * The size is bound twice. A size of 0 matches every row; any other size matches rows with no
	 * size or with that size, so size 5 returns charges with a null size or size 5.
	 */
	private static final String LOAD_CHARGES = "select distinct PFC.SPECIALCHARGE_ID from PRODUCTFINISHINGMETHODCHARGE PFC "
			+ "where PFC.PRODUCT_ID = ? and PFC.FINISHINGMETHOD_ID = ? "
			+ "and (? = 0 or PFC.SIZEDEFINITION_ID is null or PFC.SIZEDEFINITION_ID = ?) ";

	public PDProductFinishingMethod() {
		super("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, STANDARD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update PRODUCTFINISHINGMETHOD set STANDARD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
				"delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
		// The finishing method id becomes the third parameter, after the language and the product.
		LOAD = SELECT + "and PFM.FINISHINGMETHOD_ID = ?";
		REMOVE_ALL = "delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ?";
	}

	/**
	 * Reads the columns in the order of SELECT and attaches the description under the session
	 * language.
	 */
	private ProductFinishingMethod read(ResultSet rs, long productID) throws SQLException {
		int idx = 1;
		ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(idx++));
		pfm.setProduct(new Product(productID));
		pfm.setCode(rs.getString(idx++));
		pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		// A null ACTIVE counts as active, while a null CHIPPED or STANDARD counts as no.
		pfm.setActive(!"N".equals(rs.getString(idx++)));
		pfm.setPriceFactor(rs.getInt(idx++));
		pfm.setWashType(rs.getInt(idx++));
		pfm.setChipped("Y".equals(rs.getString(idx++)));
		pfm.setSortAddress(rs.getString(idx++));
		pfm.setStandard("Y".equals(rs.getString(idx++)));
		pfm.setSystemUserID(rs.getLong(idx++));
		pfm.setTimestamp(rs.getTimestamp(idx++));
		pfm.setDbFlag(' ');
		return pfm;
	}

	/**
	 * All finishing methods of the product with their special charges.
	 */
	@Override
	public ArrayList<ProductFinishingMethod> loadAll(long productID) throws ServerArchipelException {
		// An id of -1 turns off the size filter and the finishing method filter.
		return loadAll(productID, false, true, -1L, -1L);
	}

	@Override
	public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean loadCharges)
			throws ServerArchipelException {
		return loadAll(productID, onlyActive, loadCharges, -1L, -1L);
	}

	/**
	 * The finishing methods of the product, standard one first, then by code. A size id other
	 * than -1 keeps the methods only when the product has that size; a finishing method id other
	 * than -1 keeps that method only.
	 */
	@Override
	public ArrayList<ProductFinishingMethod> loadAll(long productID, boolean onlyActive, boolean loadCharges,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder(SELECT);
		if (onlyActive)
			sql.append("and FM.ACTIVE = 'Y' ");
		// The conditions are appended in the same order in which their variables are bound below,
		// finishing method before size, so the two orders must change together.
		if (finishingMethodID != -1L)
			sql.append("and PFM.FINISHINGMETHOD_ID = ? ");
		if (sizeDefinitionID != -1L)
			sql.append("and exists (select 1 from PRODUCTSIZE PS where PS.PRODUCT_ID = PFM.PRODUCT_ID and PS.SIZEDEFINITION_ID = ?) ");
		// The standard method sorts first, and the others follow by code.
		sql.append("order by case when PFM.STANDARD = 'Y' then 0 else 1 end, FM.CODE");

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductFinishingMethod> list = new ArrayList<ProductFinishingMethod>();
		try {
			stmt = con.prepareStatement(sql.toString());
			int idx = 1;
			// The language is bound first because the description subselect holds the first ?.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, productID);
			if (finishingMethodID != -1L)
				stmt.setLong(idx++, finishingMethodID);
			if (sizeDefinitionID != -1L)
				stmt.setLong(idx++, sizeDefinitionID);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(read(rs, productID));
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Charges are loaded after the statement is closed, with one query per method. Size ids of
		// 0 or below mean any size, and per-piece-rent charges are included. If the main query
		// failed, the list is empty and no charges are loaded.
		if (loadCharges) {
			for (ProductFinishingMethod pfm : list)
				pfm.setAllSpecialCharges(loadRelatedSpecialCharges(productID, pfm.getID(), sizeDefinitionID > 0 ? sizeDefinitionID : 0, true));
		}
		return list;
	}

	@Override
	public List<ProductFinishingMethod> getAllProductFinishingMethods(long productID) throws ServerArchipelException {
		return loadAll(productID, false, false, -1L, -1L);
	}

	@Override
	public boolean existsFinMethodSize(long productID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select count(*) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an SQL error.
		return false;
	}

	/**
	 * The standard finishing method of the product, else the first by code; null when the
	 * product has none.
	 */
	@Override
	public FinishingMethod getFirstFinMethod(long productID) throws ServerArchipelException {
		ArrayList<ProductFinishingMethod> list = loadAll(productID, false, false, -1L, -1L);
		// Because of the loadAll ordering, the first element is the standard method when there is
		// one. It is returned as the FinishingMethod that ProductFinishingMethod extends.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public ArrayList<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, long sizeDefinitionID)
			throws ServerArchipelException {
		// Leaves out the charges flagged for delivery per piece of rent.
		return loadRelatedSpecialCharges(productID, finishingMethodID, sizeDefinitionID, false);
	}

	/**
	 * The special charges of the finishing method of the product for the size (0: any size).
	 * Charges billed per delivered piece of rent (DELIVERYPERPIECERENT = 'Y') are included only
	 * when deliveryPerPieceRent is set.
	 */
	@Override
	public ArrayList<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, long sizeDefinitionID,
			boolean deliveryPerPieceRent) throws ServerArchipelException {
		// A null DELIVERYPERPIECERENT counts as 'N'. The distinct keyword returns each charge
		// once, even when it has rows for several sizes.
		String sql = LOAD_CHARGES + (deliveryPerPieceRent ? "" : "and coalesce(PFC.DELIVERYPERPIECERENT, 'N') = 'N' ")
				+ "order by PFC.SPECIALCHARGE_ID";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SpecialCharge> charges = new ArrayList<SpecialCharge>();
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, sizeDefinitionID);
			rs = stmt.executeQuery();
			while (rs.next())
				charges.add(new SpecialCharge(rs.getLong(1)));
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return charges;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductFinishingMethod pfm) throws Exception {
		// The product comes from the object and is -1 when there is none, in which case no row
		// matches and NO_DATA_FOUND is raised.
		long productID = getParentID(pfm);
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, productID);
		stmt.setLong(3, pfm.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The row is read into a new object and its fields are copied over, so the caller's id
			// and product stay as they were.
			ProductFinishingMethod loaded = read(rs, productID);
			pfm.setCode(loaded.getCode());
			pfm.setAllDescriptions(loaded.getAllDescriptions());
			pfm.setActive(loaded.isActive());
			pfm.setPriceFactor(loaded.getPriceFactor());
			pfm.setWashType(loaded.getWashType());
			pfm.setChipped(loaded.isChipped());
			pfm.setSortAddress(loaded.getSortAddress());
			pfm.setStandard(loaded.isStandard());
			pfm.setSystemUserID(loaded.getSystemUserID());
			pfm.setTimestamp(loaded.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductFinishingMethod po, long sysUserID) throws SQLException {
		// The object gets the same timestamp that is written to the row, so the two stay equal.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.setString(3, po.isStandard() ? "Y" : "N");
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, now);
		stmt.executeUpdate();
		po.setSystemUserID(sysUserID);
		po.setTimestamp(now);
		// No new key is generated: the id returned is the finishing method id.
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductFinishingMethod po, long sysUserID) throws SQLException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setString(1, po.isStandard() ? "Y" : "N");
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, now);
		stmt.setLong(4, parentID);
		stmt.setLong(5, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		po.setSystemUserID(sysUserID);
		po.setTimestamp(now);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ProductFinishingMethod po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		if (stmt.executeUpdate() < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ProductFinishingMethod pfm = (ProductFinishingMethod) po;
		// -1 stands for a method that has no product.
		return pfm.getProduct() == null ? -1L : pfm.getProduct().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ProductFinishingMethod " + ((ProductFinishingMethod) po).getCode();
	}
}
