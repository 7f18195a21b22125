package obvatia.dal.garment;

import static obvatia.dal.SqlRows.rows;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.DTOStockReservationPerGrade;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.SrpgApparelCenter;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the stock of one stock definition (stock room, product, size, customer)
 * in one quality grade (table STOCKRESERVATIONPERGRADE): non-unique quantity on stock, quantities
 * ordered (of which for direct issue) and reserved, each for unique and non-unique items. Unique
 * items on stock are counted from STOCKQUANTITY.
 */
@Repository
public class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade
{
	/** The data columns after the id, in the order of bind and fill. */
	private static final String COLUMNS = "STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE, QTYUNIQUEORDERED, QTYUNIQUEORDEREDDIRECTISSUE, "
			+ "QTYNONUNIQUEORDERED, QTYNONUNIQUEORDEREDDIRECTISSUE, QTYUNIQUERESERVED, QTYNONUNIQUERESERVED, QTYUNIQUEWIITHMODIFRESERVED";

	/**
	 * The replace prefixes every column after the first with SRG. The first one gets its prefix
	 * from the literal. Result order: id, the ten data columns, user, timestamp (13), as fill
	 * reads them.
	 */
	private static final String SELECT = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG." + COLUMNS.replace(", ", ", SRG.")
			+ ", SRG.SYSTEMUSER_ID, SRG.TIMESTAMP from STOCKRESERVATIONPERGRADE SRG ";

	/** Unique items on stock of the reservation (STOCKQUANTITY over all locations). */
	private static final String QTY_UNIQUE_ON_STOCK = "(select nvl(sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS), 0) from STOCKQUANTITY SQ "
			+ "where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID)";

	/** Joins a reservation to its stock definition and grade. */
	private static final String JOIN_SDI = " join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
			+ "left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID ";

	public PDStockReservationPerGrade()
	{
		// 13 placeholders: id, the ten COLUMNS, user, timestamp.
		CREATE = "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		// "A, B" becomes "A = ?, B", and the last " = ?" is appended here. The id comes after the
		// timestamp.
		STORE = "update STOCKRESERVATIONPERGRADE set " + COLUMNS.replace(", ", " = ?, ") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?";
		LOAD = SELECT + "where SRG.STOCKRESERVATIONPERGRADE_ID = ?";
		REMOVE = "delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?";
		TABLENAME = "STOCKRESERVATIONPERGRADE";
		TABLENAME_ID = "STOCKRESERVATIONPERGRADE_ID";
	}

	/**
	 * Binds the ten COLUMNS values, user and timestamp from index i on, and returns the next free
	 * index. create starts at 2 after the id. store puts the id at the returned index. An id of 0
	 * or below is bound as NULL.
	 */
	private int bind(PreparedStatement stmt, int i, StockReservationPerGrade srg, long sysUserID) throws SQLException
	{
		if (srg.getStockDefinitionPerItem() == null || srg.getStockDefinitionPerItem().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, srg.getStockDefinitionPerItem().getID());
		if (srg.getQualityGrade() == null || srg.getQualityGrade().getID() <= 0)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, srg.getQualityGrade().getID());
		stmt.setLong(i++, srg.getQtyNonUnique());
		stmt.setLong(i++, srg.getQtyUniqueOrdered());
		stmt.setLong(i++, srg.getQtyUniqueOrderedDirectIssue());
		stmt.setLong(i++, srg.getQtyNonUniqueOrdered());
		stmt.setLong(i++, srg.getQtyNonUniqueOrderedDirectIssue());
		stmt.setLong(i++, srg.getQtyUniqueReserved());
		stmt.setLong(i++, srg.getQtyNonUniqueReserved());
		stmt.setLong(i++, srg.getQtyUniqueWithModifReserved());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, now());
		return i;
	}

	/** Reads the SELECT columns from the given index (the id) on; returns the next index. */
	private static int fill(ResultSet rs, int i, StockReservationPerGrade srg) throws SQLException
	{
		srg.setID(rs.getLong(i++));
		// wasNull tells a NULL apart from a stored 0, which getLong returns for both.
		long id = rs.getLong(i++);
		srg.setStockDefinitionPerItem(rs.wasNull() ? null : new StockDefinitionPerItem(id));
		id = rs.getLong(i++);
		srg.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id));
		srg.setQtyNonUnique(rs.getLong(i++));
		srg.setQtyUniqueOrdered(rs.getLong(i++));
		srg.setQtyUniqueOrderedDirectIssue(rs.getLong(i++));
		srg.setQtyNonUniqueOrdered(rs.getLong(i++));
		srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(i++));
		srg.setQtyUniqueReserved(rs.getLong(i++));
		srg.setQtyNonUniqueReserved(rs.getLong(i++));
		srg.setQtyUniqueWithModifReserved(rs.getLong(i++));
		srg.setSystemUserID(rs.getLong(i++));
		srg.setTimestamp(rs.getTimestamp(i++));
		// The returned index lets callers read the columns that follow SELECT's, as the move-stock
		// query does.
		return i;
	}

	@Override
	public long create(PreparedStatement stmt, StockReservationPerGrade srg, long sysUserID) throws Exception
	{
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_STOCKRESERVATIONPERGRADE");
		stmt.setLong(1, id);
		bind(stmt, 2, srg, sysUserID);
		stmt.execute();
		srg.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockReservationPerGrade srg, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, srg, sysUserID);
		stmt.setLong(i, srg.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockReservationPerGrade srg) throws Exception
	{
		stmt.setLong(1, srg.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, 1, srg);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The reservations of the criteria (e.g. of one stock definition, as its full load reads
	 * them); the option orderBySdiAndPriority sorts them by definition and grade priority (new
	 * grades first), otherwise by id. The option loadOOS is taken out: a reservation carries no
	 * out-of-stock data.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// Options are removed before getSQLWhere, which is meant to see column conditions only.
		boolean byPriority = option(sc, "orderBySdiAndPriority");
		option(sc, "loadOOS");
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		ArrayList<StockReservationPerGrade> list = new ArrayList<StockReservationPerGrade>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// "where 0 = 0" lets an optional condition follow with " and ". nvl(..., 'N') desc
			// puts new grades first and treats a reservation without a grade as used.
			stmt = Transaction.getConnection().prepareStatement(SELECT + JOIN_SDI + "where 0 = 0" + (hasWhere ? " and " + where : "")
					+ (byPriority ? " order by SDI.STOCKDEFINITIONPERITEM_ID, nvl(QG.NEWGARMENT, 'N') desc, QG.PRIORITY, SRG.STOCKRESERVATIONPERGRADE_ID"
							: " order by SRG.STOCKRESERVATIONPERGRADE_ID"));
			if (hasWhere)
				doBindVariables(1, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StockReservationPerGrade srg = new StockReservationPerGrade();
				fill(rs, 1, srg);
				list.add(srg);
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

	/**
	 * Takes the options of a purchase request run out of the criteria and returns their conditions
	 * (each starting with " and "), their values added to params: excludeCustomerRelated keeps the
	 * general stock, excludeEmblems leaves emblem products out, filterOnSupplierID,
	 * filterProductID, filterOnProductGroupMultiple (a comma list of ids), filterProductRankingID and
	 * filterMRPCodeID limit the products. genPurchaseReqForGrades, useForPurchReqCalculation,
	 * loadSupplier and orderBySdiAndPriority are taken out only: the grade of the request is chosen
	 * by the run, the summary rows always carry the default supplier and their order is the
	 * caller's argument.
	 */
	private static String purchaseOptions(SelectionCriteria sc, List<Object> params)
	{
		StringBuilder sql = new StringBuilder();
		// Without criteria there are no conditions. The single space still separates the text that
		// follows.
		if (sc == null)
			return " ";
		for (String name : new String[] { "genPurchaseReqForGrades", "useForPurchReqCalculation", "loadSupplier", "orderBySdiAndPriority" })
			sc.getAndRemoveCondition(name);
		if (option(sc, "excludeCustomerRelated"))
			sql.append(" and nvl(SDI.CUSTOMER_ID, 0) = 0");
		if (option(sc, "excludeEmblems"))
			sql.append(" and not exists (select 1 from EMBLEMPRODUCT EP where EP.PRODUCT_ID = SDI.PRODUCT_ID)");
		SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("filterOnSupplierID");
		if (co != null)
		{
			sql.append(" and SDI.DEFAULTSUPPLIER_ID = ?");
			params.add(co.value);
		}
		co = sc.getAndRemoveCondition("filterProductID");
		if (co != null)
		{
			sql.append(" and SDI.PRODUCT_ID = ?");
			params.add(co.value);
		}
		co = sc.getAndRemoveCondition("filterOnProductGroupMultiple");
		if (co != null && co.value != null)
		{
			String[] groups = co.value.toString().split(",");
			// Example: "3, 7" gives two placeholders bound to 3 and 7. A non-numeric entry throws
			// NumberFormatException.
			sql.append(" and SDI.PRODUCT_ID in (select PG.PRODUCT_ID from PRODUCT PG where PG.PRODUCTGROUP_ID in (").append(getParams(groups.length)).append("))");
			for (String g : groups)
				params.add(Long.valueOf(g.trim()));
		}
		co = sc.getAndRemoveCondition("filterProductRankingID");
		if (co != null)
		{
			sql.append(" and SDI.PRODUCT_ID in (select PR.PRODUCT_ID from PRODUCT PR where PR.PRODUCTRANKING_ID = ?)");
			params.add(co.value);
		}
		co = sc.getAndRemoveCondition("filterMRPCodeID");
		if (co != null)
		{
			sql.append(" and SDI.PRODUCT_ID in (select PM.PRODUCT_ID from PRODUCT PM where PM.MRPCODE_ID = ?)");
			params.add(co.value);
		}
		return sql.append(' ').toString();
	}

	/** Takes the option (a condition that is no column) out of the criteria; whether it was set. */
	private static boolean option(SelectionCriteria sc, String name)
	{
		// Only Boolean.TRUE counts. Any other value is removed too, but reads as not set.
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getAndRemoveCondition(name);
		return co != null && Boolean.TRUE.equals(co.value);
	}

	/**
	 * Summary rows (DTOStockReservationPerGrade) of the reservations of the criteria, with the unique
	 * items on stock, the grade's new-garment switch and the default supplier of the definition;
	 * sdiExt (stock definition ids) limits them to those definitions when given. onlyActive keeps
	 * the reservations with stock, orders or reservations; onlyNew the new-garment grades;
	 * orderBySdi sorts by definition then new grades first (the grouping order of the purchase run).
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean onlyActive, boolean onlyNew, boolean orderBySdi, ArrayList sdiExt) throws ServerArchipelException
	{
		ArrayList<DTOStockReservationPerGrade> list = new ArrayList<DTOStockReservationPerGrade>();
		List<Object> optionParams = new ArrayList<Object>();
		// Options are added to the SQL before the definition list and the criteria. They are bound
		// in the same order at 793 to 798.
		String options = purchaseOptions(sc, optionParams);
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		StringBuilder sql = new StringBuilder("select SDI.STOCKDEFINITIONPERITEM_ID, nvl(SDI.DEFAULTSUPPLIER_ID, 0), nvl(SUP.SUPPLIERTYPE, 0), nvl(QG.NEWGARMENT, 'N'), ")
				.append("SRG.QTYUNIQUERESERVED, SRG.QTYNONUNIQUERESERVED, SRG.QTYUNIQUEWIITHMODIFRESERVED, SRG.QTYNONUNIQUE, SRG.QTYUNIQUEORDERED, SRG.QTYNONUNIQUEORDERED, ")
				.append("SRG.QTYUNIQUEORDEREDDIRECTISSUE, SRG.QTYNONUNIQUEORDEREDDIRECTISSUE, ").append(QTY_UNIQUE_ON_STOCK)
				.append(", SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QUALITYGRADE_ID")
				.append(" from STOCKRESERVATIONPERGRADE SRG").append(JOIN_SDI).append("left join SUPPLIER SUP on SUP.SUPPLIER_ID = SDI.DEFAULTSUPPLIER_ID where 0 = 0 ")
				.append(options);
		List<Long> sdiIds = ids(sdiExt);
		// A null list means no limit. An empty list gives "in (null)", which matches nothing.
		if (sdiExt != null)
			sql.append(" and SDI.STOCKDEFINITIONPERITEM_ID in (").append(sdiIds.isEmpty() ? "null" : getParams(sdiIds.size())).append(") ");
		if (hasWhere)
			sql.append(" and ").append(where);
		// Direct-issue quantities are part of the ordered ones, so they are not added again.
		if (onlyActive)
			sql.append(" and (SRG.QTYNONUNIQUE + SRG.QTYUNIQUEORDERED + SRG.QTYNONUNIQUEORDERED + SRG.QTYUNIQUERESERVED + SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED > 0 or ")
					.append(QTY_UNIQUE_ON_STOCK).append(" > 0) ");
		// A reservation without a grade row has a null NEWGARMENT and is left out.
		if (onlyNew)
			sql.append(" and QG.NEWGARMENT = 'Y' ");
		sql.append(orderBySdi ? " order by SDI.STOCKDEFINITIONPERITEM_ID, nvl(QG.NEWGARMENT, 'N') desc, QG.PRIORITY" : " order by SRG.STOCKRESERVATIONPERGRADE_ID");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			int next = 1;
			for (Object p : optionParams)
				stmt.setObject(next++, p);
			for (Long id : sdiIds)
				stmt.setLong(next++, id);
			if (hasWhere)
				doBindVariables(next, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOStockReservationPerGrade dto = new DTOStockReservationPerGrade();
				dto.setStockDefinitionPerItemID(rs.getLong(1));
				dto.setSupplierID(rs.getLong(2));
				dto.setSupplierType(rs.getInt(3));
				dto.setNewGarment("Y".equals(rs.getString(4)));
				dto.setQtyUniqueReserved(rs.getInt(5));
				dto.setQtyNonUniqueReserved(rs.getInt(6));
				dto.setQtyUniqueWithModifReserved(rs.getInt(7));
				dto.setQtyNonUnique(rs.getInt(8));
				dto.setQtyUniqueOrdered(rs.getInt(9));
				dto.setQtyNonUniqueOrdered(rs.getInt(10));
				dto.setQtyUniqueOrderedDirectIssue(rs.getInt(11));
				dto.setQtyNonUniqueOrderedDirectIssue(rs.getInt(12));
				// Column 13 is the unique stock summed over STOCKQUANTITY. Column 8 serves both
				// the non-unique quantity and its sum.
				dto.setSumQtyUnique(rs.getInt(13));
				dto.setSumQtyNonUnique(rs.getInt(8));
				dto.setID(rs.getLong(14));
				dto.setQualityGradeID(rs.getLong(15));
				list.add(dto);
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
			case "stockRoomID":
			case "stockRoom":
				return "SDI.STOCKROOM_ID";
			case "product":
			case "productID":
				return "SDI.PRODUCT_ID";
			case "sizeDefinition":
			case "sizeDefinitionID":
				return "SDI.SIZEDEFINITION_ID";
			case "customer":
			case "customerID":
				return "SDI.CUSTOMER_ID";
			case "customerOwned":
				return "SDI.CUSTOMEROWNED";
			case "qualityGrade":
			case "qualityGradeID":
				return "SRG.QUALITYGRADE_ID";
			case "stockDefinitionPerItem":
				return "SRG.STOCKDEFINITIONPERITEM_ID";
			default:
				// qualified columns (e.g. RC.INVENTORYTRIGGER) are used as they are
				if (property.matches("[A-Za-z]+\\.[A-Za-z_]+"))
					return property.toUpperCase();
				throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/** The reservation of the stock definition in the grade, null when there is none. */
	@Override
	public StockReservationPerGrade getStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException
	{
		List<StockReservationPerGrade> l = select(SELECT + "where SRG.STOCKDEFINITIONPERITEM_ID = ? and SRG.QUALITYGRADE_ID = ?", stockDefinitionPerItemID, qualityGradeID);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The reservation of the item in the stock room and grade: of the customer's stock when
	 * customerStock is set, otherwise of the general stock (no customer); null when there is none.
	 */
	@Override
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, boolean customerStock, long customerID,
			long qualityGradeID) throws ServerArchipelException
	{
		// Both branches use two customer placeholders so the binds stay the same. "nvl(?, 0) =
		// nvl(?, 0)" is always true and only takes up the two values.
		List<StockReservationPerGrade> l = select(SELECT + JOIN_SDI + "where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
				+ "and SRG.QUALITYGRADE_ID = ? and " + (customerStock ? "SDI.CUSTOMER_ID = ? and SDI.CUSTOMER_ID = ? " : "nvl(SDI.CUSTOMER_ID, 0) = 0 and nvl(?, 0) = nvl(?, 0) ")
				+ "order by SRG.STOCKRESERVATIONPERGRADE_ID", stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerID, customerID);
		return l.isEmpty() ? null : sdiOf(l.get(0));
	}

	/** Loads the stock definition of the reservation (stock room, product, size, customer). */
	private StockReservationPerGrade sdiOf(StockReservationPerGrade srg) throws ServerArchipelException
	{
		// The reservation must carry a stock definition with its id.
		List<Object[]> r = rows("select STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, CUSTOMEROWNED from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?",
				srg.getStockDefinitionPerItem().getID());
		if (!r.isEmpty())
		{
			StockDefinitionPerItem sdi = srg.getStockDefinitionPerItem();
			sdi.setStockRoom(r.get(0)[0] == null ? null : new StockRoom(num(r.get(0)[0])));
			sdi.setProduct(r.get(0)[1] == null ? null : new Product(num(r.get(0)[1])));
			sdi.setSizeDefinition(r.get(0)[2] == null ? null : new SizeDefinition(num(r.get(0)[2])));
			// A customer id of 0 or null leaves the definition without customer.
			sdi.setCustomer(num(r.get(0)[3]) > 0 ? new Customer(num(r.get(0)[3])) : null);
			sdi.setCustomerOwned("Y".equals(r.get(0)[4]));
		}
		return srg;
	}

	/** Takes qty back from the ordered quantity (unique or non-unique) of the reservation, not below 0; a negative qty adds. */
	@Override
	public void updateQtyOrdered(long srgID, int qty, boolean uniqueItem) throws ServerArchipelException
	{
		String col = uniqueItem ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";
		// Example: ordered 3, qty 5 gives 0, not -2.
		update("update STOCKRESERVATIONPERGRADE set " + col + " = greatest(0, " + col + " - ?), SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?",
				qty, getSysUserID(), now(), srgID);
	}

	/** Takes qty back from the ordered quantity and from its direct-issue part, neither below 0. */
	@Override
	public void updateQtyOrderedDirectIssue(long srgID, int qty, boolean uniqueItem) throws ServerArchipelException
	{
		String col = uniqueItem ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";
		String di = uniqueItem ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE";
		// Each column is floored on its own. Example: ordered 10, direct issue 2, qty 4 gives 6
		// and 0.
		update("update STOCKRESERVATIONPERGRADE set " + col + " = greatest(0, " + col + " - ?), " + di + " = greatest(0, " + di + " - ?), SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?", qty, qty, getSysUserID(), now(), srgID);
	}

	/** Adds a new purchase order line's quantities: ordered and, of it, ordered for direct issue. */
	@Override
	public void updateQtyOrderedDirectIssue(long srgID, int quantityOrdered, int quantityOrderedDirectIssue, boolean uniqueItem) throws ServerArchipelException
	{
		String col = uniqueItem ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";
		String di = uniqueItem ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE";
		// Adds without a floor. Negative quantities can take these columns below 0.
		update("update STOCKRESERVATIONPERGRADE set " + col + " = " + col + " + ?, " + di + " = " + di + " + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where STOCKRESERVATIONPERGRADE_ID = ?", quantityOrdered, quantityOrderedDirectIssue, getSysUserID(), now(), srgID);
	}

	/** Non-unique plus unique items on stock of the reservation (the grade's stock, whatever is reserved). */
	@Override
	public long getPhysicalOnStock(StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException
	{
		return number("select SRG.QTYNONUNIQUE + " + QTY_UNIQUE_ON_STOCK + " from STOCKRESERVATIONPERGRADE SRG where SRG.STOCKRESERVATIONPERGRADE_ID = ?", srpg.getID());
	}

	/** Quantity reserved on the reservation (unique, unique with modifications and non-unique). */
	@Override
	public long getQtyReserved(StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException
	{
		return number("select SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED + SRG.QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE SRG "
				+ "where SRG.STOCKRESERVATIONPERGRADE_ID = ?", srpg.getID());
	}

	/** Part of the reservations already covered by purchase orders for direct issue. */
	@Override
	public long getQtyReservedAlreadyOrdered(StockReservationPerGrade srpg, int supplierType, boolean fixedGradeReservation, int genPurchaseReqForGrades) throws ServerArchipelException
	{
		// Example: reserved 5 and ordered for direct issue 8 gives 5.
		return number("select least(SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED + SRG.QTYNONUNIQUERESERVED, "
				+ "SRG.QTYUNIQUEORDEREDDIRECTISSUE + SRG.QTYNONUNIQUEORDEREDDIRECTISSUE) from STOCKRESERVATIONPERGRADE SRG where SRG.STOCKRESERVATIONPERGRADE_ID = ?", srpg.getID());
	}

	/**
	 * Quantity still open on purchase orders of the definition's stock room for the item and grade
	 * (orders waiting for approval, new, sent, confirmed or partly received).
	 */
	@Override
	public long getQuantityOrdered(StockDefinitionPerItem sdpi, StockReservationPerGrade srpg, long statusPO_WaitingForApproval, long statusPO_New, long statusPO_Send,
			long statusPO_Confirmed, long statusPO_Received) throws ServerArchipelException
	{
		// Each line's open quantity is floored at 0, so an over-received line does not offset
		// another. nvl on both sides matches general stock to orders without customer.
		return number("select nvl(sum(greatest(0, POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED)), 0) from PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH, "
				+ "STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID and POH.STATUS_ID in (?, ?, ?, ?, ?) "
				+ "and SDI.STOCKDEFINITIONPERITEM_ID = ? and SRG.STOCKRESERVATIONPERGRADE_ID = ? and POH.STOCKROOM_ID = SDI.STOCKROOM_ID and POL.PRODUCT_LINK_ID = SDI.PRODUCT_ID "
				+ "and POL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID and POL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID "
				+ "and nvl(POH.CUSTOMER_LINK_ID, 0) = nvl(SDI.CUSTOMER_ID, 0)", statusPO_WaitingForApproval, statusPO_New, statusPO_Send, statusPO_Confirmed,
				statusPO_Received, sdpi.getID(), srpg.getID());
	}

	/**
	 * Quantity to order to bring the stock of the grade to the definition's maximum (new or used
	 * grade): maximum minus stock minus ordered plus reserved, not below 0.
	 */
	@Override
	public long getQuantityToOrder(StockDefinitionPerItem sdpi, StockReservationPerGrade srpg) throws ServerArchipelException
	{
		// Example: maximum 50, non-unique 10, unique 5, ordered 8, reserved 6 gives 50 - 10 - 5 -
		// 8 + 6 = 33. A reservation without a grade row uses MAXQTYUSED.
		return number("select greatest(0, case when nvl(QG.NEWGARMENT, 'N') = 'Y' then SDI.MAXQTYNEW else SDI.MAXQTYUSED end - SRG.QTYNONUNIQUE - " + QTY_UNIQUE_ON_STOCK
				+ " - SRG.QTYUNIQUEORDERED - SRG.QTYNONUNIQUEORDERED + SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED + SRG.QTYNONUNIQUERESERVED) "
				+ "from STOCKRESERVATIONPERGRADE SRG" + JOIN_SDI + "where SDI.STOCKDEFINITIONPERITEM_ID = ? and SRG.STOCKRESERVATIONPERGRADE_ID = ?", sdpi.getID(), srpg.getID());
	}

	/**
	 * Stock definitions of the stock room to purchase for from suppliers (grade: 0 new grades only,
	 * 1 used grades only, -1 all): those below their minimum or with reservations not covered by
	 * stock and orders (only the latter with reservationsOnly); withRanking keeps definitions with a
	 * consumption ranking.
	 */
	@Override
	public ArrayList getSDIListForPurchasingExternal(int grade, long stockRoomID, int genPurchaseReqForGrades, int purchaseType, boolean withRanking, SelectionCriteria sc,
			boolean reservationsOnly) throws ServerArchipelException
	{
		return sdiList(grade, stockRoomID, withRanking, sc, reservationsOnly);
	}

	/** As for external purchasing, the definitions to be supplied from another stock room. */
	@Override
	public ArrayList getSDIListForPurchasingInternal(int grade, long stockRoomID, int genPurchaseReqForGrades, int purchaseType, SelectionCriteria sc) throws ServerArchipelException
	{
		return sdiList(grade, stockRoomID, false, sc, false);
	}

	private ArrayList sdiList(int grade, long stockRoomID, boolean withRanking, SelectionCriteria sc, boolean reservationsOnly) throws ServerArchipelException
	{
		// need is reserved minus stock minus ordered. Above 0, the reservations are not covered.
		String need = "SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED + SRG.QTYNONUNIQUERESERVED - SRG.QTYNONUNIQUE - " + QTY_UNIQUE_ON_STOCK
				+ " - SRG.QTYUNIQUEORDERED - SRG.QTYNONUNIQUEORDERED";
		// The minimum of the new or used quantities. A reservation without a grade row counts as
		// used.
		String min = "case when nvl(QG.NEWGARMENT, 'N') = 'Y' then SDI.MINQTYNEW else SDI.MINQTYUSED end";
		List<Object> optionParams = new ArrayList<Object>();
		String options = purchaseOptions(sc, optionParams);
		String where = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = where != null && where.trim().length() > 0;
		// need + min > 0 means stock plus ordered, less reserved, is under the minimum. Example:
		// min 20, stock 15, nothing ordered or reserved gives -15 + 20 = 5, so the definition is
		// listed. Grade values other than 0 and 1 keep all grades. distinct gives one id per
		// definition across its grades.
		String sql = "select distinct SDI.STOCKDEFINITIONPERITEM_ID from STOCKRESERVATIONPERGRADE SRG" + JOIN_SDI + "where SDI.STOCKROOM_ID = ? " + options
				+ (grade == 0 ? "and QG.NEWGARMENT = 'Y' " : grade == 1 ? "and nvl(QG.NEWGARMENT, 'N') = 'N' " : "")
				+ (withRanking ? "and SDI.PRODUCTCONSUMPTIONRANKING > 0 " : "")
				+ "and (" + need + " > 0" + (reservationsOnly ? "" : " or " + need + " + " + min + " > 0") + ") "
				+ (hasWhere ? " and " + where : "") + " order by 1";
		ArrayList<Long> list = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, stockRoomID);
			// Bind order follows the SQL: stock room, option values, then the criteria.
			int next = 2;
			for (Object p : optionParams)
				stmt.setObject(next++, p);
			if (hasWhere)
				doBindVariables(next, stmt, sc);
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

	/**
	 * Non-unique stock rows (StockQuantity with its reservation, definition and location) of the
	 * stock room (one location when given) in the product and size code ranges, for moving within
	 * the stock room; stockGradeType 1 new grades, 2 used grades, otherwise all; productsToBeMoved
	 * (product ids) limits the rows when given.
	 */
	@Override
	public ArrayList getCollectionForMoveStockWithinStockroomProcess(long fromStockRoomID, long fromStockRoomLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID,
			boolean isStoreNonUniqueQtyPerLocationSysSetting, ArrayList productsToBeMoved) throws ServerArchipelException
	{
		List<Long> products = ids(productsToBeMoved);
		List<Object> binds = new ArrayList<Object>();
		// The substring takes SELECT's 13 columns, so the reservation is read from column 5 and
		// the definition from column 18.
		StringBuilder sql = new StringBuilder("select SQ.STOCKROOMLOCATION_ID, SQ.QTYUNIQUE, SQ.QTYUNIQUEWITHMODIFICATIONS, SQ.QTYNONUNIQUE, ")
				.append(SELECT.substring("select ".length(), SELECT.indexOf(" from ")))
				.append(", SDI.STOCKROOM_ID, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.CUSTOMER_ID, SDI.CUSTOMEROWNED from STOCKQUANTITY SQ ")
				.append("join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID").append(JOIN_SDI)
				.append("join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID ")
				.append("where SDI.STOCKROOM_ID = ? and P.CODE between nvl(?, P.CODE) and nvl(?, P.CODE) and SD.CODE between nvl(?, SD.CODE) and nvl(?, SD.CODE) ");
		binds.add(fromStockRoomID);
		binds.add(minProductCode);
		binds.add(maxProductCode);
		binds.add(minSizeCode);
		binds.add(maxSizeCode);
		if (fromStockRoomLocationID > 0)
		{
			sql.append("and SQ.STOCKROOMLOCATION_ID = ? ");
			binds.add(fromStockRoomLocationID);
		}
		if (stockGradeType == 1)
			sql.append("and QG.NEWGARMENT = 'Y' ");
		else if (stockGradeType == 2)
			sql.append("and nvl(QG.NEWGARMENT, 'N') = 'N' ");
		sql.append("and SDI.CUSTOMEROWNED = ? ");
		binds.add(customerOwnedStock ? "Y" : "N");
		// With customerRelated set and no customer id, the stock of any customer, or of none, is
		// kept.
		if (customerRelatedStock && relatedCustomerID > 0)
		{
			sql.append("and SDI.CUSTOMER_ID = ? ");
			binds.add(relatedCustomerID);
		}
		else if (!customerRelatedStock)
			sql.append("and nvl(SDI.CUSTOMER_ID, 0) = 0 ");
		if (productsToBeMoved != null)
		{
			// An empty list gives "in (null)", which matches nothing. A null list means no limit.
			sql.append("and SDI.PRODUCT_ID in (").append(products.isEmpty() ? "null" : getParams(products.size())).append(") ");
			binds.addAll(products);
		}
		sql.append("and SQ.QTYNONUNIQUE > 0 order by P.CODE, SD.CODE, SQ.STOCKROOMLOCATION_ID");
		ArrayList<StockQuantity> list = new ArrayList<StockQuantity>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			DbUtils.bind(stmt, binds.toArray());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StockQuantity sq = new StockQuantity();
				sq.setStockRoomLocation(new StockRoomLocation(rs.getLong(1)));
				sq.setQtyUnique(rs.getLong(2));
				sq.setQtyUniqueWithModifications(rs.getLong(3));
				sq.setQtyNonUnique(rs.getLong(4));
				StockReservationPerGrade srg = new StockReservationPerGrade();
				int i = fill(rs, 5, srg);
				// A new definition is used when the reservation's definition id was NULL.
				StockDefinitionPerItem sdi = srg.getStockDefinitionPerItem() == null ? new StockDefinitionPerItem() : srg.getStockDefinitionPerItem();
				sdi.setStockRoom(new StockRoom(rs.getLong(i++)));
				sdi.setProduct(new Product(rs.getLong(i++)));
				sdi.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				long customerID = rs.getLong(i++);
				sdi.setCustomer(customerID > 0 ? new Customer(customerID) : null);
				sdi.setCustomerOwned("Y".equals(rs.getString(i++)));
				srg.setStockDefinitionPerItem(sdi);
				sq.setStockReservationPerGrade(srg);
				list.add(sq);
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

	/**
	 * Reservations of the item in the stock room that can be issued from, for the grade priority
	 * (grades of that priority or better, lower number first): of the customer's stock when the
	 * stock is customer owned or related, else the general stock; with an alternative size the
	 * unfinished size's reservations follow. Each carries its non-unique quantity and the first
	 * location with non-unique stock.
	 */
	@Override
	public ArrayList getMixedStockReservationsPerGrade(long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelated, long customerID,
			int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException
	{
		// Without a customer id the general stock is used, even for customer-owned or related
		// stock.
		boolean customer = (customerOwned || customerRelated) && customerID > 0;
		// Without an alternative size both placeholders are the requested size. The requested size
		// sorts first, then lower priority numbers. The priority test leaves out reservations
		// without a grade row.
		String sql = SELECT + JOIN_SDI + "where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID in (?, ?) and SDI.CUSTOMEROWNED = ? and "
				+ (customer ? "SDI.CUSTOMER_ID = ? and SDI.CUSTOMER_ID = ? " : "nvl(SDI.CUSTOMER_ID, 0) = 0 and nvl(?, 0) = nvl(?, 0) ") + "and QG.PRIORITY <= ? "
				+ "order by case when SDI.SIZEDEFINITION_ID = ? then 0 else 1 end, QG.PRIORITY, SRG.STOCKRESERVATIONPERGRADE_ID";
		ArrayList<StockReservationPerGrade> list = select(sql, stockRoomID, productID, sizeID, hasAlternativeSize ? unfinishedSizeID : sizeID, customerOwned ? "Y" : "N",
				customerID, customerID, priorityGrade, sizeID);
		for (StockReservationPerGrade srg : list)
		{
			// One query per reservation: the lowest location id with non-unique stock, or 0 when
			// there is none.
			srg.setLocationID(number("select nvl(min(STOCKROOMLOCATION_ID), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and QTYNONUNIQUE > 0", srg.getID()));
			srg.setQtyOnStock((int) srg.getQtyNonUnique());
		}
		return list;
	}

	/** Non-unique items free on stock (stock minus reserved) of the item in grades up to the priority, over all stock rooms. */
	@Override
	public long getNUQuantityOnStock(long productID, long sizeDefinitionID, long customerID, int priority, int stockRoomID, boolean customerOwned, int reservedToo)
			throws ServerArchipelException
	{
		// reservedToo 0 subtracts the non-unique reservations. Any other value gives the stock as
		// is. A stock room of 0 or below means all rooms. A customer id of 0 or below means
		// general stock only, otherwise only that customer's stock. Reservations without a grade
		// row are left out.
		return number("select nvl(sum(SRG.QTYNONUNIQUE" + (reservedToo == 0 ? " - SRG.QTYNONUNIQUERESERVED" : "") + "), 0) from STOCKRESERVATIONPERGRADE SRG" + JOIN_SDI
				+ "where SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and (? <= 0 or SDI.STOCKROOM_ID = ?) and SDI.CUSTOMEROWNED = ? "
				+ "and (? <= 0 and nvl(SDI.CUSTOMER_ID, 0) = 0 or SDI.CUSTOMER_ID = ?) and QG.PRIORITY <= ?", productID, sizeDefinitionID, stockRoomID, stockRoomID,
				customerOwned ? "Y" : "N", customerID, customerID, priority);
	}

	/** Share in percent of the first delivery of the product (product setting), 100 when not set. */
	@Override
	public double getProductPercentageForSRPG(long stockReservationPerGradeID) throws ServerArchipelException
	{
		List<Object[]> r = rows("select P.PERCENTAGEFIRSTDELIVERY from STOCKRESERVATIONPERGRADE SRG" + JOIN_SDI
				+ "join PRODUCT P on P.PRODUCT_ID = SDI.PRODUCT_ID where SRG.STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		// 100 when the reservation is unknown or the product has no percentage.
		return r.isEmpty() || r.get(0)[0] == null ? 100.0 : ((Number) r.get(0)[0]).doubleValue();
	}

	/**
	 * Reservations of the item in the stock room for the grade (general stock, or the customer's
	 * when customer owned), each with its first non-unique location when stored per location.
	 */
	@Override
	public ArrayList getSizesReserved(long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLocSysSetting, long sizeID,
			long gradeID) throws ServerArchipelException
	{
		ArrayList<StockReservationPerGrade> list = select(SELECT + JOIN_SDI + "where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? "
				+ "and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and (? <= 0 and nvl(SDI.CUSTOMER_ID, 0) = 0 or SDI.CUSTOMER_ID = ?) order by SRG.STOCKRESERVATIONPERGRADE_ID",
				stockRoomID, productID, sizeID, gradeID, customerOwned ? "Y" : "N", customerID, customerID);
		// Locations are looked up only when non-unique stock is stored per location.
		if (storeNonUniqueLocSysSetting)
			for (StockReservationPerGrade srg : list)
			{
				long location = number("select nvl(min(STOCKROOMLOCATION_ID), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and QTYNONUNIQUE > 0", srg.getID());
				srg.setLocationID(location);
				srg.setFirstLocation(location > 0 ? new StockRoomLocation(location) : null);
			}
		return list;
	}

	/** The reservation with its stock definition, non-unique stock and first stock location, for the picking assistant; null when unknown. */
	@Override
	public StockReservationPerGrade getStockInfoForPickingAssistant(long stockReservationPerGradeID) throws ServerArchipelException
	{
		List<StockReservationPerGrade> l = select(SELECT + "where SRG.STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		if (l.isEmpty())
			return null;
		StockReservationPerGrade srg = sdiOf(l.get(0));
		// The lowest location of any STOCKQUANTITY row of the reservation, whatever its quantity.
		long location = number("select nvl(min(STOCKROOMLOCATION_ID), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?", srg.getID());
		srg.setLocationID(location);
		srg.setFirstLocation(location > 0 ? new StockRoomLocation(location) : null);
		// Non-unique stock plus the unique items counted from STOCKQUANTITY.
		srg.setQtyOnStock((int) (srg.getQtyNonUnique() + number("select " + QTY_UNIQUE_ON_STOCK + " from STOCKRESERVATIONPERGRADE SRG where SRG.STOCKRESERVATIONPERGRADE_ID = ?",
				srg.getID())));
		return srg;
	}

	/**
	 * Per reservation (grade of the requested grade of the lines) the lines of the work order lines
	 * given, delivered from the origin (deliverFrom), with stock, reservation, ordered quantity and
	 * the default supplier, to order for the apparel center.
	 */
	@Override
	public ArrayList getStockReservationPerGradeForApparelCenter(ArrayList wolIDs, int deliverFrom) throws ServerArchipelException
	{
		List<Long> ids = ids(wolIDs);
		// Returns before the query, as an empty "in ()" would not be valid SQL.
		if (ids.isEmpty())
			return new ArrayList();
		List<Object> binds = new ArrayList<Object>(ids);
		// deliverFrom follows the ids, as its placeholder follows the id list.
		binds.add(deliverFrom);
		return apparelCenter("WOL.WORKORDERLINE_ID in (" + getParams(ids.size()) + ") and WO.DELIVERFROM = ? ", binds.toArray());
	}

	/** As for the apparel center, for all lines of the picked work orders given. */
	@Override
	public ArrayList getStockReservationPerGradeForPickedOrdersAC(ArrayList woIDs) throws ServerArchipelException
	{
		List<Long> ids = ids(woIDs);
		if (ids.isEmpty())
			return new ArrayList();
		return apparelCenter("WO.WORKORDER_ID in (" + getParams(ids.size()) + ") and WO.WORKORDERPICKED = 'Y' ", ids.toArray());
	}

	private ArrayList apparelCenter(String condition, Object... binds) throws ServerArchipelException
	{
		// Only general stock (no customer), in the requested grade of each line. Rows come sorted
		// by reservation, so the lines of one reservation arrive together. The last column is the
		// line's open quantity: ordered minus filled minus cancelled.
		List<Object[]> rows = rows("select SRG.STOCKRESERVATIONPERGRADE_ID, SDI.STOCKDEFINITIONPERITEM_ID, SDI.STOCKROOM_ID, SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, "
				+ "SDI.DEFAULTSUPPLIER_ID, SUP.BUYERCODE, SRG.QTYNONUNIQUE + " + QTY_UNIQUE_ON_STOCK + ", SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED "
				+ "+ SRG.QTYNONUNIQUERESERVED, SRG.QTYUNIQUEORDERED + SRG.QTYNONUNIQUEORDERED, WO.WORKORDER_ID, WO.WORKORDERNUMBER, WOL.WORKORDERLINE_ID, "
				+ "WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID "
				+ "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID and SDI.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
				+ "and SDI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID and nvl(SDI.CUSTOMER_ID, 0) = 0 join STOCKRESERVATIONPERGRADE SRG "
				+ "on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SRG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID "
				+ "left join SUPPLIER SUP on SUP.SUPPLIER_ID = SDI.DEFAULTSUPPLIER_ID where " + condition
				+ "order by SRG.STOCKRESERVATIONPERGRADE_ID, WO.WORKORDERNUMBER, WOL.WORKORDERLINE_ID", binds);
		// Keeps the reservations in the order of their first row.
		Map<Long, SrpgApparelCenter> bySrg = new LinkedHashMap<Long, SrpgApparelCenter>();
		for (Object[] r : rows)
		{
			SrpgApparelCenter ac = bySrg.get(num(r[0]));
			if (ac == null)
			{
				// The stock figures, supplier and work order are taken from the reservation's
				// first row, which has the lowest work order number.
				ac = new SrpgApparelCenter();
				StockDefinitionPerItem sdi = new StockDefinitionPerItem(num(r[1]));
				ac.setStockReservationPerGrade(new StockReservationPerGrade(num(r[0])));
				ac.setStockDefinitionPerItem(sdi);
				ac.setStockRoom(new StockRoom(num(r[2])));
				ac.setProduct(new Product(num(r[3])));
				ac.setSizeDefinition(new SizeDefinition(num(r[4])));
				ac.setSupplier(r[5] == null ? null : new Supplier(num(r[5])));
				ac.setBuyerCode(r[6] == null ? null : r[6].toString());
				ac.setQtyPhysicalOnStock((int) num(r[7]));
				ac.setQtyReserved((int) num(r[8]));
				ac.setQtyOrdererd(num(r[9]));
				ac.setWorkOrder(new WorkOrder(num(r[10])));
				ac.setWorkOrderLines(new ArrayList());
				ac.setWorkOrderNumbersForLog(new ArrayList());
				bySrg.put(num(r[0]), ac);
			}
			ac.getWorkOrderLines().add(Long.valueOf(num(r[12])));
			// A work order number is logged once, however many of its lines share the reservation.
			if (!ac.getWorkOrderNumbersForLog().contains(Long.valueOf(num(r[11]))))
				ac.getWorkOrderNumbersForLog().add(Long.valueOf(num(r[11])));
			ac.setSumWolOrdered(ac.getSumWolOrdered() + (int) num(r[13]));
		}
		return new ArrayList<SrpgApparelCenter>(bySrg.values());
	}

	// ---- helpers ----

	private static long num(Object o)
	{
		// Null gives 0. A value that is not a Number throws ClassCastException.
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	/** Ids of a list of ids (numbers) or persistent objects; empty for null. */
	private static List<Long> ids(List<?> list)
	{
		List<Long> ids = new ArrayList<Long>();
		if (list != null)
			for (Object o : list)
				ids.add(o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID());
		return ids;
	}

	private ArrayList<StockReservationPerGrade> select(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockReservationPerGrade> list = new ArrayList<StockReservationPerGrade>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StockReservationPerGrade srg = new StockReservationPerGrade();
				fill(rs, 1, srg);
				list.add(srg);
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


	private long number(String sql, Object... params) throws ServerArchipelException
	{
		List<Object[]> r = rows(sql, params);
		// 0 when there is no row or the value is null.
		return r.isEmpty() ? 0 : num(r.get(0)[0]);
	}

	/**
	 * Returns the number of rows updated, or 0 after an error the handler has taken.
	 */
	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
