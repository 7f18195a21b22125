package obvatia.dal.customer;

import static obvatia.dal.SqlRows.rows;
import static obvatia.dal.SqlRows.toDate;
import static obvatia.dal.SqlRows.toDouble;
import static obvatia.dal.SqlRows.toInt;
import static obvatia.dal.SqlRows.toLong;
import static obvatia.dal.SqlRows.toStr;

import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for GENERALBGPROTECTIONPRICE: budget protection prices of a general price
 * list per product, size and price component (1 maintenance, 2 set-up, 3 loss, 4 repair).
 */
@Repository
public class PDGeneralBgProtectionPrice extends PDGeneralPriceLine<GeneralBgProtectionPrice> implements IPDGeneralBgProtectionPrice
{
	public PDGeneralBgProtectionPrice()
	{
		super("GENERALBGPROTECTIONPRICE", "PRODUCT_ID", "SIZEDEFINITION_ID", "PRICECOMPONENT");
	}

	@Override
	protected GeneralBgProtectionPrice newPrice(long id)
	{
		return new GeneralBgProtectionPrice(id);
	}

	@Override
	protected Object[] ownValues(GeneralBgProtectionPrice price)
	{
		return new Object[] { id(price.getProduct()), id(price.getSizeDefinition()), price.getPriceComponent() };
	}

	@Override
	protected void readOwn(ResultSet rs, int col, GeneralBgProtectionPrice price) throws SQLException
	{
		long productID = rs.getLong(col++);
		price.setProduct(productID > 0 ? new Product(productID) : null);
		long sizeID = rs.getLong(col++);
		price.setSizeDefinition(sizeID > 0 ? new SizeDefinition(sizeID) : null);
		price.setPriceComponent(rs.getInt(col++));
	}

	@Override
	protected void copyOwn(GeneralBgProtectionPrice from, GeneralBgProtectionPrice to)
	{
		to.setProduct(from.getProduct());
		to.setSizeDefinition(from.getSizeDefinition());
		to.setPriceComponent(from.getPriceComponent());
	}

	/** The prices of the contract's price lists (the budget protection lists among them hold such rows) for the product and size of the line and the component, latest first. */
	@Override
	public ArrayList<GenericPrice> getAllGeneralBgProtectionPricesForContractProduct(long contractID, ProductListPerCustomer plpc, int priceComponent)
			throws ServerArchipelException
	{
		return new ArrayList<GenericPrice>(contractPrices(contractID, plpc, priceComponent, null));
	}

	/** The contract price in force on the date for the line and component; null when there is none. */
	@Override
	public GenericPrice findContractGeneralBudgetProtectionPrice(long contractID, ProductListPerCustomer plpc, int priceComponent, Date date)
			throws ServerArchipelException
	{
		ArrayList<GeneralBgProtectionPrice> prices = contractPrices(contractID, plpc, priceComponent, date);
		return prices.isEmpty() ? null : prices.get(0);
	}

	private ArrayList<GeneralBgProtectionPrice> contractPrices(long contractID, ProductListPerCustomer plpc, int priceComponent, Date date)
			throws ServerArchipelException
	{
		long productID = plpc.getProduct() == null ? 0 : plpc.getProduct().getID();
		long sizeID = plpc.getSizeDefinition() == null ? 0 : plpc.getSizeDefinition().getID();
		String where = "where A.PRODUCT_ID = ? and A.SIZEDEFINITION_ID = ? and A.PRICECOMPONENT = ? and A.GENERALPRICELIST_ID in "
				+ "(select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?) ";
		if (date == null)
			return query(where + "order by A.STARTDATE desc ", productID, sizeID, priceComponent, contractID);
		return query(where + "and A.STARTDATE <= ? order by A.STARTDATE desc ", productID, sizeID, priceComponent, contractID, date);
	}

	/** The prices of the price list with the criteria, with the codes of product and size, by product, size, component and start date (latest first). */
	@Override
	public List<GeneralBgProtectionPrice> getInfoCollection(SelectionCriteria sc, long generalPriceListID) throws ServerArchipelException
	{
		ArrayList<GeneralBgProtectionPrice> prices = loadAll(generalPriceListID, sc);
		// per product and size by price component, latest start date first
		prices.sort(java.util.Comparator.comparingLong((GeneralBgProtectionPrice p) -> p.getProduct() == null ? 0 : p.getProduct().getID())
				.thenComparingLong(p -> p.getSizeDefinition() == null ? 0 : p.getSizeDefinition().getID())
				.thenComparingInt(GeneralBgProtectionPrice::getPriceComponent)
				.thenComparing(GeneralBgProtectionPrice::getStartDate, java.util.Comparator.nullsLast(java.util.Comparator.reverseOrder())));
		for (GeneralBgProtectionPrice price : prices)
		{
			if (price.getProduct() != null)
				price.getProduct().setCode(toStr(first("select CODE from PRODUCT where PRODUCT_ID = ?", price.getProduct().getID())));
			if (price.getSizeDefinition() != null)
				price.getSizeDefinition().setCode(toStr(first("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", price.getSizeDefinition().getID())));
		}
		return prices;
	}

	private static Object first(String sql, long id) throws ServerArchipelException
	{
		ArrayList<Object[]> r = rows(sql, id);
		return r.isEmpty() ? null : r.get(0)[0];
	}

	/**
	 * The general budget protection prices of the price lists the customer (condition CUSTOMER_ID)
	 * uses, with the priority of the list for the customer; nothing when only customer prices are
	 * asked for (showOnlyProducts 3). The special conditions are taken out of the criteria, the others
	 * (STARTDATE among them) narrow the prices.
	 */
	@Override
	public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException
	{
		int productSelectionType = 1;
		long customerID = -999;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("showOnlyProducts");
		if (co != null)
		{
			productSelectionType = (Integer) co.value;
			sc.removeCondition(co);
		}
		co = sc.getConditionForField("showOnlyProductsOwnedByContract");
		if (co != null)
			sc.removeCondition(co);
		co = sc.getConditionForField("CUSTOMER_ID");
		if (co != null)
		{
			customerID = (Long) co.value;
			sc.removeCondition(co);
		}
		ArrayList<GeneralBgProtectionPrice> list = new ArrayList<GeneralBgProtectionPrice>();
		if (productSelectionType == 3)
			return list;
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select A.GENERALBGPROTECTIONPRICE_ID, A.GENERALPRICELIST_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.PRICECOMPONENT, A.STARTDATE, "
				+ "A.PRICE, P.CODE, SZ.CODE, PLC.PRIORITY from GENERALBGPROTECTIONPRICE A "
				+ "join PRICELISTPERCUSTOMER PLC on PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID and PLC.CUSTOMER_ID = ? "
				+ "join PRODUCT P on P.PRODUCT_ID = A.PRODUCT_ID join SIZEDEFINITION SZ on SZ.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID "
				+ (sqlWhere != null ? "where " + sqlWhere + " " : "") + "order by P.CODE, SZ.CODE, A.PRICECOMPONENT, A.STARTDATE desc");
			stmt.setLong(1, customerID);
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Object[] r = new Object[10];
				for (int i = 0; i < r.length; i++)
					r[i] = rs.getObject(i + 1);
				GeneralBgProtectionPrice price = new GeneralBgProtectionPrice(toLong(r[0]));
				price.setGeneralPriceList(new GeneralPriceList(toLong(r[1])));
				price.setProduct(new Product(toLong(r[2])));
				price.setSizeDefinition(new SizeDefinition(toLong(r[3])));
				price.setPriceComponent(toInt(r[4]));
				price.setStartDate(toDate(r[5]));
				price.setPrice(toDouble(r[6]));
				price.getProduct().setCode(toStr(r[7]));
				price.getSizeDefinition().setCode(toStr(r[8]));
				price.setPriority(toInt(r[9]));
				list.add(price);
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

	/** The customer price screens select on STARTDATE as well (getCollectionExtended). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		return property.equals("STARTDATE") ? "A.STARTDATE" : super.getDBColumnByProperty(property);
	}
}
