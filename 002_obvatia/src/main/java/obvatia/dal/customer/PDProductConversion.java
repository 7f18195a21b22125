package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCTCONVERSION: the conversion of a source product to a destination
 * product (optionally with an emblem template), for one customer or a selection of customers, from
 * a start date on. Its sizes (PRODUCTCONVERSIONSIZE) and finishing methods (PRODUCTCONVERSIONFM)
 * map source to destination; its lines (PRODUCTCONVERSIONLINE) pair the converted product list
 * lines. Status 0 is a conversion not run yet, 1 one that has run. A product category other than 0
 * makes it a phase in/out conversion; a phase-out conversion superseded by a newer one points to it
 * in PHASEOUTPRODUCTCONVERSION_ID.
 */
@Repository
public class PDProductConversion extends PersistenceDelegate<ProductConversion> implements IPDProductConversion
{
	private static final String VALUE_COLUMNS = "CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, DESTINATIONEMBLEMTEMPLATE_ID, PRODUCTCATEGORY, "
			+ "CUSTOMERSELECTION, STARTDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * replace only prefixes the columns after a comma, so the first one gets its "PC." from the
	 * literal. Column 1 is the id and the value columns follow from column 2, the layout read()
	 * expects.
	 */
	private static final String SELECT = "select PC.PRODUCTCONVERSION_ID, PC." + VALUE_COLUMNS.replace(", ", ", PC.") + " from PRODUCTCONVERSION PC ";

	/** Conversions of the customer that have started. */
	private static final String OF_CUSTOMER = "where PC.CUSTOMER_ID = ? and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE) ";

	/** Filter type of getProductConversionDTO: the customer's distribution point. */
	private static final int FILTER_DISTRIBUTION_POINT = 1;

	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerSalesPrice pdCustomerSalesPrice;
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;

	public PDProductConversion()
	{
		// PRODUCTCONVERSION_ID comes last so that one values() array, ending in the id, serves
		// both CREATE and STORE; 11 is the ten value columns plus the id.
		CREATE = "insert into PRODUCTCONVERSION (" + VALUE_COLUMNS + ", PRODUCTCONVERSION_ID) values (" + getParams(11) + ")";
		// Turns "A, B" into "A = ?, B" and the trailing " = ?" finishes the last column, so the
		// ten value columns bind in VALUE_COLUMNS order and the key binds eleventh in the where
		// clause.
		STORE = "update PRODUCTCONVERSION set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where PRODUCTCONVERSION_ID = ? ";
		LOAD = SELECT + "where PC.PRODUCTCONVERSION_ID = ? ";
		REMOVE = "delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ? ";
	}

	// ------------------------------------------------------------------ persistence

	@Override
	public long create(PreparedStatement stmt, ProductConversion pc, long sysUserID) throws Exception
	{
		// The ID is taken before the insert, but it is set on the object only after the insert
		// succeeds. storeChildren needs it, so it runs last.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSION");
		DbUtils.bind(stmt, values(pc, sysUserID, id));
		stmt.execute();
		pc.setID(id);
		storeChildren(pc, sysUserID);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductConversion pc, long sysUserID) throws Exception
	{
		DbUtils.bind(stmt, values(pc, sysUserID, pc.getID()));
		// When no row matches, NO_DATA_FOUND is raised before any child rows are touched.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		storeChildren(pc, sysUserID);
	}

	private static Object[] values(ProductConversion pc, long sysUserID, long id)
	{
		// The order must match VALUE_COLUMNS followed by the id. A customer that is absent or has
		// an ID of 0 or less is stored as NULL, as is a missing emblem template. Source and
		// destination products are required here.
		return new Object[] { pc.getCustomer() != null && pc.getCustomer().getID() > 0 ? Long.valueOf(pc.getCustomer().getID()) : null,
				pc.getSourceProduct().getID(), pc.getDestinationProduct().getID(),
				pc.getDestinationEmblemTemplate() != null ? Long.valueOf(pc.getDestinationEmblemTemplate().getID()) : null, pc.getProductCategory(),
				pc.getCustomerSelection(), pc.getStartDate(), pc.getStatus(), sysUserID, new Timestamp(System.currentTimeMillis()), id };
	}

	/** Replaces the sizes and finishing methods of the conversion by those the object holds. */
	private void storeChildren(ProductConversion pc, long sysUserID) throws SQLException
	{
		// All children written in one call share this timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The children are replaced rather than merged: every store deletes them and inserts them
		// again with new IDs. An empty list leaves the conversion with no sizes or finishing
		// methods.
		execute("delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSION_ID = ?", pc.getID());
		for (Object o : pc.getAllProductConversionSizes())
		{
			ProductConversionSize pcs = (ProductConversionSize) o;
			// The new ID is set on the child object, so after store the object holds the IDs in
			// the database.
			long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONSIZE");
			execute("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, "
					+ "DESTINATIONSIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)", id, pc.getID(),
					pcs.getSourceSizeDefinition().getID(), pcs.getDestinationSizeDefinition().getID(), sysUserID, now);
			pcs.setID(id);
		}
		execute("delete from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ?", pc.getID());
		for (Object o : pc.getAllProductConversionFMs())
		{
			ProductConversionFM fm = (ProductConversionFM) o;
			long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONFM");
			execute("insert into PRODUCTCONVERSIONFM (PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINISHINGMETHOD_ID, "
					+ "DESTINATIONFINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)", id, pc.getID(),
					fm.getSourceFM().getID(), fm.getDestinationFM().getID(), sysUserID, now);
			fm.setID(id);
		}
	}

	/**
	 * The statement is closed even when binding or execution fails. The SQLException reaches the
	 * caller unhandled.
	 */
	private static int execute(String sql, Object... params) throws SQLException
	{
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql);
		try
		{
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		try
		{
			return execute(sql, params);
		}
		catch (Exception e)
		{
			// Returns 0 only if the handler returns instead of throwing.
			ExceptionHandlerServer.handle(e);
		}
		return 0;
	}

	private static void read(ResultSet rs, ProductConversion pc) throws SQLException
	{
		// Starts at 2 because column 1 is the id, which the caller reads. The columns after that
		// must keep the VALUE_COLUMNS order.
		int col = 2;
		// getLong returns 0 for SQL NULL, so a NULL customer or emblem template comes back as a
		// null reference and a NULL category as 0, which is not a phase in/out conversion.
		long customerID = rs.getLong(col++);
		pc.setCustomer(customerID > 0 ? new Customer(customerID) : null);
		pc.setSourceProduct(new Product(rs.getLong(col++)));
		pc.setDestinationProduct(new Product(rs.getLong(col++)));
		long emblemTemplateID = rs.getLong(col++);
		pc.setDestinationEmblemTemplate(emblemTemplateID > 0 ? new EmblemTemplate(emblemTemplateID) : null);
		pc.setProductCategory(rs.getLong(col++));
		pc.setCustomerSelection(rs.getInt(col++));
		pc.setStartDate(rs.getDate(col++));
		pc.setStatus(rs.getInt(col++));
		pc.setSystemUserID(rs.getLong(col++));
		pc.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversion pc) throws Exception
	{
		stmt.setLong(1, pc.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, pc);
		}
		finally
		{
			DbUtils.close(rs);
		}
		// Children are loaded after the row's result set is closed. The statement belongs to the
		// caller and only the result set is closed here.
		pc.setAllProductConversionSizes(sizes("where PCS.PRODUCTCONVERSION_ID = ? order by PCS.PRODUCTCONVERSIONSIZE_ID ", pc.getID()));
		pc.setAllProductConversionFMs(finishingMethods(pc.getID()));
	}

	private ArrayList<ProductConversion> query(String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConversion> list = new ArrayList<ProductConversion>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversion pc = new ProductConversion(rs.getLong(1));
				read(rs, pc);
				list.add(pc);
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the rows read before the error are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Sizes of conversions; the condition on PCS follows the FROM clause. */
	private ArrayList<ProductConversionSize> sizes(String where, Object... params) throws SQLException
	{
		// The where argument starts with "where" and may carry its own order by. Unlike the query
		// helpers, SQLException propagates to the caller.
		PreparedStatement stmt = Transaction.getConnection().prepareStatement("select PCS.PRODUCTCONVERSIONSIZE_ID, PCS.SOURCESIZEDEFINITION_ID, "
				+ "PCS.DESTINATIONSIZEDEFINITION_ID from PRODUCTCONVERSIONSIZE PCS " + where);
		ResultSet rs = null;
		ArrayList<ProductConversionSize> list = new ArrayList<ProductConversionSize>();
		try
		{
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversionSize pcs = new ProductConversionSize(rs.getLong(1));
				pcs.setSourceSizeDefinition(new SizeDefinition(rs.getLong(2)));
				pcs.setDestinationSizeDefinition(new SizeDefinition(rs.getLong(3)));
				list.add(pcs);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private ArrayList<ProductConversionFM> finishingMethods(long conversionID) throws SQLException
	{
		PreparedStatement stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSIONFM_ID, SOURCEFINISHINGMETHOD_ID, "
				+ "DESTINATIONFINISHINGMETHOD_ID from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ? order by PRODUCTCONVERSIONFM_ID");
		ResultSet rs = null;
		ArrayList<ProductConversionFM> list = new ArrayList<ProductConversionFM>();
		try
		{
			DbUtils.bind(stmt, conversionID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversionFM fm = new ProductConversionFM(rs.getLong(1));
				fm.setSourceFM(new FinishingMethod(rs.getLong(2)));
				fm.setDestinationFM(new FinishingMethod(rs.getLong(3)));
				list.add(fm);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private long number(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			// count(*) always yields a row, so -1 comes back only after an error has been handed
			// to the handler. Callers test "> 0", so an error reads as "none".
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	private ArrayList<Long> ids(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> list = new ArrayList<Long>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The conversions selected by the criteria (customer, sourceProduct, destinationProduct, status, startDate). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A null selection, or one with no conditions, selects every conversion. Variables are
		// bound only when a where clause was built.
		String sqlWhere = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (sqlWhere != null ? "where " + sqlWhere : "")
					+ " order by PC.STARTDATE desc, PC.PRODUCTCONVERSION_ID ");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductConversion pc = new ProductConversion(rs.getLong(1));
				read(rs, pc);
				list.add(pc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
		case "customer":
			return "PC.CUSTOMER_ID";
		case "sourceProduct":
			return "PC.SOURCEPRODUCT_ID";
		case "destinationProduct":
			return "PC.DESTINATIONPRODUCT_ID";
		case "status":
			return "PC.STATUS";
		case "startDate":
			return "PC.STARTDATE";
		case "productCategory":
			return "PC.PRODUCTCATEGORY";
		// the names the conversion run (ProductConversionProcedures) selects with
		case "STATUS":
			return "PC.STATUS";
		case "CUSTOMERLINK":
			return "PC.CUSTOMER_ID";
		case "CUSTOMERSELECTION":
			return "PC.CUSTOMERSELECTION";
		// the reason code of phase in/out products, read through this delegate from REASONCODE
		case "phaseinoutproducts":
			return "PHASEINOUTPRODUCTS";
		default:
			return null;
		}
	}

	// ------------------------------------------------------------------ prices of converted lines

	/** The customer price table and the column of its owner, or null for a table not known here. */
	private static String ownerColumn(String table)
	{
		// Matching is case-insensitive. Only these four names ever reach the SQL text of the price
		// checks.
		switch (table.toUpperCase())
		{
		case "CUSTOMERWASHPRICE":
		case "CUSTOMERRENTPRICE":
			return "PRODUCTLISTPERCUSTOMER_ID";
		case "CUSTOMERSALESPRICE":
		case "CUSTOMERREPLACEMENTPRICE":
			return "CUSTOMER_ID";
		default:
			return null;
		}
	}

	/**
	 * The price table when the customer (sales, replacement) already has prices in it for the
	 * product and size; null when it has none.
	 */
	@Override
	public String checkCustomerPriceForProductSize(String table, long customerId, long productId, long sizeId, boolean isReadOnly)
			throws ServerArchipelException
	{
		if (ownerColumn(table) == null)
			return null;
		// The table is returned as the caller spelled it, not in upper case.
		return number("select count(*) from " + table.toUpperCase() + " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				customerId, productId, sizeId) > 0 ? table : null;
	}

	/** The first of the tables in which the customer has prices for the product and size; null when none. */
	@Override
	public String checkCustomerPriceForProductSize(String[] tables, long customerId, long productId, long sizeId, boolean isReadOnly)
			throws ServerArchipelException
	{
		for (String table : tables)
		{
			if (checkCustomerPriceForProductSize(table, customerId, productId, sizeId, isReadOnly) != null)
				return table;
		}
		return null;
	}

	/** The price table (wash, rent) when the product list line already has prices in it; null when it has none. */
	@Override
	public String checkCustomerPriceForPlpc(String table, long plpcId, boolean isReadOnly) throws ServerArchipelException
	{
		// Only the wash and rent tables have a product list line as their owner. For any other
		// table the answer is null without a query.
		if (!"PRODUCTLISTPERCUSTOMER_ID".equals(ownerColumn(table)))
			return null;
		return number("select count(*) from " + table.toUpperCase() + " where PRODUCTLISTPERCUSTOMER_ID = ?", plpcId) > 0 ? table : null;
	}

	/** The first of the tables in which the product list line has prices; null when none. */
	@Override
	public String checkCustomerPriceForPlpc(String[] tables, long plpcId, boolean isReadOnly) throws ServerArchipelException
	{
		for (String table : tables)
		{
			if (checkCustomerPriceForPlpc(table, plpcId, isReadOnly) != null)
				return table;
		}
		return null;
	}

	/**
	 * The customer prices of the price type: 1 wash and 2 rent of the product list line, 3
	 * replacement and 4 sales of the customer's product and size, loaded by their delegates.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getAllPrices(int priceType, long plpcId, long customerId, long productId, long sizeId) throws ServerArchipelException
	{
		ArrayList prices = new ArrayList();
		switch (priceType)
		{
		case 1:
			for (long id : ids("select CUSTOMERWASHPRICE_ID from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE", plpcId))
			{
				CustomerWashPrice price = new CustomerWashPrice(id);
				pdCustomerWashPrice.load(price);
				prices.add(price);
			}
			break;
		case 2:
			for (long id : ids("select CUSTOMERRENTPRICE_ID from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE", plpcId))
			{
				CustomerRentPrice price = new CustomerRentPrice(id);
				pdCustomerRentPrice.load(price);
				prices.add(price);
			}
			break;
		case 3:
			for (long id : ids("select CUSTOMERREPLACEMENTPRICE_ID from CUSTOMERREPLACEMENTPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? "
					+ "and SIZEDEFINITION_ID = ? order by STARTDATE", customerId, productId, sizeId))
			{
				CustomerReplacementPrice price = new CustomerReplacementPrice(id);
				pdCustomerReplacementPrice.load(price);
				prices.add(price);
			}
			break;
		case 4:
			for (long id : ids("select CUSTOMERSALESPRICE_ID from CUSTOMERSALESPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? "
					+ "and SIZEDEFINITION_ID = ? order by STARTDATE", customerId, productId, sizeId))
			{
				CustomerSalesPrice price = new CustomerSalesPrice(id);
				pdCustomerSalesPrice.load(price);
				prices.add(price);
			}
			break;
		default:
			break;
		}
		return prices;
	}

	// ------------------------------------------------------------------ conversions

	/**
	 * Deletes the conversions not run yet (status 0) that are new for their customer: due (start
	 * date) after the first product list line the customer was given, with their lines, sizes and
	 * finishing methods.
	 */
	@Override
	public void deleteNewConversions() throws ServerArchipelException
	{
		// A NULL start date, or a customer with no product list lines (min gives NULL), makes the
		// comparison unknown, so such conversions are never selected.
		String newOnes = "select PC.PRODUCTCONVERSION_ID from PRODUCTCONVERSION PC where PC.STATUS = 0 and PC.STARTDATE > "
				+ "(select min(P.DATEACTIVE) from PRODUCTLISTPERCUSTOMER P where P.CUSTOMER_ID = PC.CUSTOMER_ID)";
		for (long id : ids(newOnes))
		{
			// Lines, sizes and finishing methods go before the conversion row that they refer to.
			// Each delete goes through update, so a failure is handed to the handler one statement
			// at a time.
			update("delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSION_ID = ?", id);
			update("delete from PRODUCTCONVERSIONSIZE where PRODUCTCONVERSION_ID = ?", id);
			update("delete from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ?", id);
			update("delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?", id);
		}
	}

	/** The old phase-out conversion is superseded by the new one: it points to it from now on. */
	@Override
	public void updatePhaseOutProductConversion(long oldConversionId, long newConversionId) throws ServerArchipelException
	{
		update("update PRODUCTCONVERSION set PHASEOUTPRODUCTCONVERSION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSION_ID = ?",
				newConversionId, getSysUserID(), new Timestamp(System.currentTimeMillis()), oldConversionId);
	}

	/**
	 * The latest phase in/out conversion of the customer (passed first) whose destination is the
	 * product (a new conversion phases it out again) and that is not superseded yet; -1 when none.
	 */
	@Override
	public long getPhaseOutProductConversion(long customerId, long productId) throws ServerArchipelException
	{
		ArrayList<Long> found = ids("select PC.PRODUCTCONVERSION_ID from PRODUCTCONVERSION PC where PC.CUSTOMER_ID = ? and PC.DESTINATIONPRODUCT_ID = ? "
				+ "and PC.PRODUCTCATEGORY <> 0 and PC.PHASEOUTPRODUCTCONVERSION_ID is null order by PC.STARTDATE desc, PC.PRODUCTCONVERSION_ID desc",
				customerId, productId);
		// The first row is the latest start date, with the higher conversion ID breaking ties.
		return found.isEmpty() ? -1 : found.get(0);
	}

	/**
	 * The conversions of the customer (passed first) with the source product and the destination
	 * product, each only when above 0.
	 */
	@Override
	public List<ProductConversion> getProductConversion(long customerId, long sourceProductId, long destinationProductId)
			throws ServerArchipelException
	{
		// The customer is always a condition. A product ID of 0 or less adds no condition, and the
		// parameters are added in the order the conditions are appended.
		StringBuilder where = new StringBuilder("where PC.CUSTOMER_ID = ? ");
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		if (sourceProductId > 0)
		{
			where.append("and PC.SOURCEPRODUCT_ID = ? ");
			params.add(sourceProductId);
		}
		if (destinationProductId > 0)
		{
			where.append("and PC.DESTINATIONPRODUCT_ID = ? ");
			params.add(destinationProductId);
		}
		return query(where + "order by PC.STARTDATE, PC.PRODUCTCONVERSION_ID ", params.toArray());
	}

	/** True when a conversion of the product and size exists (of the product's group when productGroupId is above 0). */
	@Override
	public boolean existsProductConversion(long productId, long sizeId, long productGroupId) throws ServerArchipelException
	{
		return number("select count(*) from PRODUCTCONVERSION PC, PRODUCTCONVERSIONSIZE PCS, PRODUCT P where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
				+ "and P.PRODUCT_ID = PC.SOURCEPRODUCT_ID and PC.SOURCEPRODUCT_ID = ? and PCS.SOURCESIZEDEFINITION_ID = ? "
				+ "and (? <= 0 or P.PRODUCTGROUP_ID = ?)", productId, sizeId, productGroupId, productGroupId) > 0;
	}

	/** True when a conversion maps exactly the original product and size to the product and size (the colour is part of the size here). */
	@Override
	public boolean existsProductConversion(long originalProductId, long originalSizeId, long originalColorId, long productId, long sizeId,
			long colorId) throws ServerArchipelException
	{
		return number("select count(*) from PRODUCTCONVERSION PC, PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
				+ "and PC.SOURCEPRODUCT_ID = ? and PCS.SOURCESIZEDEFINITION_ID = ? and PC.DESTINATIONPRODUCT_ID = ? "
				+ "and PCS.DESTINATIONSIZEDEFINITION_ID = ?", originalProductId, originalSizeId, productId, sizeId) > 0;
	}

	/** The started conversion of the wearer's customer for the product; null when none. */
	@Override
	public ProductConversion getProductConversionForWearerInventory(long wearerId, long productId) throws ServerArchipelException
	{
		// Ignores the size, so a conversion without size mappings also counts.
		return getProductConversionForWearerInventory(wearerId, productId, true);
	}

	/**
	 * The started conversion of the wearer's customer for the product; unless the size is ignored,
	 * only one that converts sizes.
	 */
	@Override
	public ProductConversion getProductConversionForWearerInventory(long wearerId, long productId, boolean ignoreSize) throws ServerArchipelException
	{
		// An unknown wearer gives a NULL customer, which matches no conversion. The first row
		// found is the one with the latest start date.
		ArrayList<ProductConversion> found = query("where PC.CUSTOMER_ID = (select W.CUSTOMER_ID from WEARER W where W.WEARER_ID = ?) "
				+ "and PC.SOURCEPRODUCT_ID = ? and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE) "
				+ (ignoreSize ? "" : "and exists (select 1 from PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID) ")
				+ "order by PC.STARTDATE desc ", wearerId, productId);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The conversion lines that have the product list line as source or as destination. */
	@Override
	public int getNumberOfDependentRecords(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		return (int) number("select count(*) from PRODUCTCONVERSIONLINE where SOURCEPLPC_ID = ? or DESTINATIONPLPC_ID = ?", plpc.getID(), plpc.getID());
	}

	/**
	 * The conversions with their sizes and finishing methods, selected by the criteria keys
	 * customerID, sourceProductID, destinationProductID and status (when present).
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList loadInfoForAllProdConversions(HashMap criteria) throws ServerArchipelException
	{
		// "1 = 1" lets every criterion append "and". A null map or an absent key adds no
		// condition.
		StringBuilder where = new StringBuilder("where 1 = 1 ");
		ArrayList<Object> params = new ArrayList<Object>();
		criterion(criteria, "customerID", "PC.CUSTOMER_ID", where, params);
		criterion(criteria, "sourceProductID", "PC.SOURCEPRODUCT_ID", where, params);
		criterion(criteria, "destinationProductID", "PC.DESTINATIONPRODUCT_ID", where, params);
		criterion(criteria, "status", "PC.STATUS", where, params);
		ArrayList<ProductConversion> list = query(where + "order by PC.STARTDATE, PC.PRODUCTCONVERSION_ID ", params.toArray());
		try
		{
			for (ProductConversion pc : list)
			{
				// Two extra queries per conversion load its sizes and finishing methods.
				pc.setAllProductConversionSizes(sizes("where PCS.PRODUCTCONVERSION_ID = ? order by PCS.PRODUCTCONVERSIONSIZE_ID ", pc.getID()));
				pc.setAllProductConversionFMs(finishingMethods(pc.getID()));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}

	@SuppressWarnings("rawtypes")
	private static void criterion(HashMap criteria, String key, String column, StringBuilder where, ArrayList<Object> params)
	{
		// A null value is treated like an absent key.
		Object value = criteria == null ? null : criteria.get(key);
		if (value != null)
		{
			where.append("and ").append(column).append(" = ? ");
			params.add(value);
		}
	}

	/**
	 * The started conversion of the customer (passed first) for the product (second): the one with
	 * the product as source, or with searchPhaseOutDest also a phase in/out conversion with it as
	 * destination; null when there is none.
	 */
	@Override
	public DTOProductConversion getProductConversionDTO(long customerId, long productId, boolean searchPhaseOutDest, long distributionPointId)
			throws ServerArchipelException
	{
		// Always filters by the distribution point, and only when its ID is above 0.
		return getProductConversionDTO(customerId, productId, searchPhaseOutDest, FILTER_DISTRIBUTION_POINT, distributionPointId, false);
	}

	@Override
	public DTOProductConversion getProductConversionDTO(long customerId, long productId, boolean searchPhaseOutDest, int filterType, long filterId)
			throws ServerArchipelException
	{
		return getProductConversionDTO(customerId, productId, searchPhaseOutDest, filterType, filterId, false);
	}

	/**
	 * As above; with filter type 1 and a distribution point, only a conversion whose lines hold a
	 * product list line of the customer at that point counts when the conversion has lines.
	 */
	@Override
	public DTOProductConversion getProductConversionDTO(long customerId, long productId, boolean searchPhaseOutDest, int filterType, long filterId,
			boolean isNumber) throws ServerArchipelException
	{
		// A conversion without lines passes this filter. One with lines passes only if a source or
		// destination line is on a product list at the distribution point.
		String dpFilter = filterType == FILTER_DISTRIBUTION_POINT && filterId > 0
				? "and (not exists (select 1 from PRODUCTCONVERSIONLINE L where L.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID) "
						+ "or exists (select 1 from PRODUCTCONVERSIONLINE L, PRODUCTLISTPERDISTRIBPOINT PD where L.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
						+ "and PD.PRODUCTLISTPERCUSTOMER_ID in (L.SOURCEPLPC_ID, L.DESTINATIONPLPC_ID) and PD.DISTRIBUTIONPOINT_ID = " + "?)) "
				: "";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerId);
		params.add(productId);
		if (searchPhaseOutDest)
			params.add(productId);
		if (!dpFilter.isEmpty())
			params.add(filterId);
		ArrayList<ProductConversion> found = query(OF_CUSTOMER + "and (PC.SOURCEPRODUCT_ID = ? "
				+ (searchPhaseOutDest ? "or (PC.PRODUCTCATEGORY <> 0 and PC.DESTINATIONPRODUCT_ID = ?)" : "") + ") " + dpFilter
				+ "order by PC.STARTDATE desc, PC.PRODUCTCONVERSION_ID desc ", params.toArray());
		if (found.isEmpty())
			return null;
		ProductConversion pc = found.get(0);
		DTOProductConversion dto = new DTOProductConversion();
		dto.setProductConversionID(pc.getID());
		dto.setFromProductID(pc.getSourceProduct().getID());
		dto.setToProductID(pc.getDestinationProduct().getID());
		dto.setPhaseOut(pc.getProductCategory() != 0);
		dto.setStartDate(pc.getStartDate());
		try
		{
			// The DTO carries only the first size mapping and the first finishing method, taking
			// the lowest child ID of each.
			ArrayList<ProductConversionSize> sizes = sizes("where PCS.PRODUCTCONVERSION_ID = ? order by PCS.PRODUCTCONVERSIONSIZE_ID ", pc.getID());
			if (!sizes.isEmpty())
			{
				dto.setFromSizeDefinitionID(sizes.get(0).getSourceSizeDefinition().getID());
				dto.setToSizeDefinitionID(sizes.get(0).getDestinationSizeDefinition().getID());
			}
			ArrayList<ProductConversionFM> fms = finishingMethods(pc.getID());
			if (!fms.isEmpty())
				dto.setToFinishingMethodID(fms.get(0).getDestinationFM().getID());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return dto;
	}

	/**
	 * True when the wearer has inventory of a product that a started conversion of the customer of
	 * the employment converts (moving the wearer then needs the conversion).
	 */
	@Override
	public boolean checkProductConversionForMoveWearerEmployment(long wearerId, long employmentId) throws ServerArchipelException
	{
		return number("select count(*) from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W, PRODUCTCONVERSION PC "
				+ "where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = ? and WE.WEAREREMPLOYMENT_ID = ? "
				+ "and W.WEARER_ID = WE.WEARER_ID and PC.CUSTOMER_ID = W.CUSTOMER_ID and PC.SOURCEPRODUCT_ID = WI.PRODUCT_ID "
				+ "and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE)", wearerId, employmentId) > 0;
	}

	/** The conversion a line of the product list line belongs to, for the product and size; null when none. */
	@Override
	public ProductConversion getProductConversionWO(long productId, long sizeId, long productListPerCustomerId) throws ServerArchipelException
	{
		// A size of 0 or less skips the size condition, which is why sizeId is bound twice.
		ArrayList<ProductConversion> found = query("where PC.SOURCEPRODUCT_ID = ? and exists (select 1 from PRODUCTCONVERSIONLINE L "
				+ "where L.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and L.SOURCEPLPC_ID = ?) and (? <= 0 or exists (select 1 from "
				+ "PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and PCS.SOURCESIZEDEFINITION_ID = ?)) "
				+ "order by PC.STARTDATE desc ", productId, productListPerCustomerId, sizeId, sizeId);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The latest started conversion of the product and size (any customer); null when none. */
	@Override
	public ProductConversion getProductConversionForMoveWearer(long productId, long sizeId, int filterType, boolean isNumber)
			throws ServerArchipelException
	{
		// Any customer's conversion counts. The first row is the one with the latest start date.
		ArrayList<ProductConversion> found = query("where PC.SOURCEPRODUCT_ID = ? and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE) "
				+ "and exists (select 1 from PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
				+ "and PCS.SOURCESIZEDEFINITION_ID = ?) order by PC.STARTDATE desc ", productId, sizeId);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The size mapping a started conversion of the wearer's customer gives the original product and size; null when none. */
	@Override
	public ProductConversionSize getProductConversionForIssue(long originalProduct, long originalSize, long originalColor, long wearerId,
			int filterType, boolean isNumber) throws ServerArchipelException
	{
		return firstSize("where PCS.SOURCESIZEDEFINITION_ID = ? and exists (select 1 from PRODUCTCONVERSION PC where PC.PRODUCTCONVERSION_ID = "
				+ "PCS.PRODUCTCONVERSION_ID and PC.SOURCEPRODUCT_ID = ? and PC.CUSTOMER_ID = (select W.CUSTOMER_ID from WEARER W where W.WEARER_ID = ?) "
				+ "and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE)) ", originalSize, originalProduct, wearerId);
	}

	/** The size mapping of the latest started conversion to the product (a substitute issued in its place); null when none. */
	@Override
	public ProductConversionSize getProductConversionForIssueSubstitute(long productId, int filterType) throws ServerArchipelException
	{
		return firstSize("where exists (select 1 from PRODUCTCONVERSION PC where PC.PRODUCTCONVERSION_ID = PCS.PRODUCTCONVERSION_ID "
				+ "and PC.DESTINATIONPRODUCT_ID = ? and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE)) ", productId);
	}

	/** The size mapping of the latest started conversion of the linen product; null when none. */
	@Override
	public ProductConversionSize getProductConversionForLinen(long productId) throws ServerArchipelException
	{
		return sizeOfSource(productId);
	}

	/** The size mapping of the latest started conversion of the garment product; null when none. */
	@Override
	public ProductConversionSize getProductConversionForGarment(long productId) throws ServerArchipelException
	{
		return sizeOfSource(productId);
	}

	private ProductConversionSize sizeOfSource(long productId) throws ServerArchipelException
	{
		return firstSize("where exists (select 1 from PRODUCTCONVERSION PC where PC.PRODUCTCONVERSION_ID = PCS.PRODUCTCONVERSION_ID "
				+ "and PC.SOURCEPRODUCT_ID = ? and (PC.STARTDATE is null or PC.STARTDATE <= CURRENT_DATE)) ", productId);
	}

	private ProductConversionSize firstSize(String where, Object... params) throws ServerArchipelException
	{
		try
		{
			// "Latest" here means the highest conversion ID, not the latest start date. Within
			// that conversion the lowest size ID comes first.
			ArrayList<ProductConversionSize> found = sizes(where + "order by PCS.PRODUCTCONVERSION_ID desc, PCS.PRODUCTCONVERSIONSIZE_ID ", params);
			return found.isEmpty() ? null : found.get(0);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Product, size and finishing method ([product id, size id, finishing method id] as Longs) of the
	 * destination lines the customer's product list line is phased out to.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getPhaseOutDestinationProdSizeFM(long productListPerCustId, long productId, long sizeId, long colorId)
			throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only phase in/out conversions count. Each element is a Long[3] in conversion line ID
			// order.
			stmt = Transaction.getConnection().prepareStatement("select D.PRODUCT_ID, D.SIZEDEFINITION_ID, D.FINISHINGMETHOD_ID from PRODUCTCONVERSIONLINE L, "
					+ "PRODUCTCONVERSION PC, PRODUCTLISTPERCUSTOMER D where L.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and PC.PRODUCTCATEGORY <> 0 "
					+ "and L.SOURCEPLPC_ID = ? and D.PRODUCTLISTPERCUSTOMER_ID = L.DESTINATIONPLPC_ID and PC.SOURCEPRODUCT_ID = ? order by L.PRODUCTCONVERSIONLINE_ID");
			DbUtils.bind(stmt, productListPerCustId, productId);
			rs = stmt.executeQuery();
			while (rs.next())
				result.add(new Long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) });
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The conversions of the original product and size (of the customer when filter is above 0),
	 * grouped by the destination product and size they convert to.
	 */
	@Override
	public HashMap<ProductSizeDTO, ArrayList<Long>> getAllProductConversionForScannedUI(long originalProduct, long originalSize, long originalColor,
			long filter) throws ServerArchipelException
	{
		HashMap<ProductSizeDTO, ArrayList<Long>> map = new HashMap<ProductSizeDTO, ArrayList<Long>>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PC.PRODUCTCONVERSION_ID, PC.DESTINATIONPRODUCT_ID, PCS.DESTINATIONSIZEDEFINITION_ID "
					+ "from PRODUCTCONVERSION PC, PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
					+ "and PC.SOURCEPRODUCT_ID = ? and PCS.SOURCESIZEDEFINITION_ID = ? and (? <= 0 or PC.CUSTOMER_ID = ?) order by PC.PRODUCTCONVERSION_ID");
			// A filter of 0 or less selects every customer, which is why it is bound twice.
			DbUtils.bind(stmt, originalProduct, originalSize, filter, filter);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductSizeDTO key = new ProductSizeDTO();
				key.setProduct_id(rs.getLong(2));
				key.setSize_id(rs.getLong(3));
				// Grouping relies on ProductSizeDTO's equals and hashCode. Each key lists
				// conversion IDs in ascending order.
				map.computeIfAbsent(key, k -> new ArrayList<Long>()).add(rs.getLong(1));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return map;
	}

	/** The phase in/out conversions of the customer that phase out a product of the standard inventories. */
	@Override
	public ArrayList<ProductConversion> getOldPhaseOutProductForStandardInventorys(long customerId,
			ArrayList<? extends StandardInventory> standardInventoryList) throws ServerArchipelException
	{
		ArrayList<ProductConversion> found = new ArrayList<ProductConversion>();
		// A null list gives an empty result. Inventories without a product are skipped.
		if (standardInventoryList == null)
			return found;
		for (StandardInventory si : standardInventoryList)
		{
			if (si.getProduct() == null)
				continue;
			for (ProductConversion pc : query("where PC.CUSTOMER_ID = ? and PC.SOURCEPRODUCT_ID = ? and PC.PRODUCTCATEGORY <> 0 "
					+ "order by PC.STARTDATE ", customerId, si.getProduct().getID()))
			{
				// Two inventories with the same product would otherwise add the same conversion
				// twice. The result keeps inventory order, then start date order.
				if (!containsID(found, pc.getID()))
					found.add(pc);
			}
		}
		return found;
	}

	/**
	 * Linear search, so deduplication grows with the square of the result size.
	 */
	private static boolean containsID(ArrayList<ProductConversion> list, long id)
	{
		for (ProductConversion pc : list)
		{
			if (pc.getID() == id)
				return true;
		}
		return false;
	}
}
