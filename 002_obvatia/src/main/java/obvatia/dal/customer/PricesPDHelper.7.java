package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection its own instance, so washCOGPriceSeparate is never shared
 * between callers.
 */
@Service  @Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper,
                  MethodObject
{
	private boolean washCOGPriceSeparate = false;
	
	/**
	 * Builds the customer-specific wash price or discount query. With searchAny, four UNION ALL
	 * branches are produced. They are tagged 1 to 4 in column 8: exact size and finishing method,
	 * special star size, special finishing method, then both special. The bind code further down
	 * must supply parameters in exactly the order the placeholders appear here.
	 */
	private PreparedStatement selectCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		String text = price ? "PRICE" : "DISCOUNT";
		try
		{
			String sqlStatement = "select CWP.CUSTOMERWASH" +
							text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
							"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 1 " + " " +
							", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                			1 +
                			" and plc.generalpricelist_id is null) prio " +
							"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
							"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
							"PLPC.CUSTOMER_ID = ? and " +
							"PLPC.PRODUCT_ID = ? and " +
							"PLPC.SIZEDEFINITION_ID = ? and " +
							"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
			if (searchPriorTo)
				sqlStatement += "and CWP.STARTDATE <= ? ";
			if (price)
				sqlStatement += "and CWP.PRICETYPE = ? ";
			if (searchAny)
			{
				sqlStatement += " UNION ALL ";
				sqlStatement += "select CWP.CUSTOMERWASH" +
								text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
								"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 2 " + " " +
								", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                    			1 +
                    			" and plc.generalpricelist_id is null) prio " +
								"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
								"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
								"PLPC.CUSTOMER_ID = ? and " +
								"PLPC.PRODUCT_ID = ? and " +
								"PLPC.SIZEDEFINITION_ID = ? and " +
								"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
				if (searchPriorTo)
					sqlStatement += "and CWP.STARTDATE <= ? ";
				if (price)
					sqlStatement += "and CWP.PRICETYPE = ? ";
				sqlStatement += " UNION ALL ";
				sqlStatement += "select CWP.CUSTOMERWASH" +
								text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
								"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 3 " + " " +
								", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                    			1 +
                    			" and plc.generalpricelist_id is null) prio " +
								"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
								"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
								"PLPC.CUSTOMER_ID = ? and " +
								"PLPC.PRODUCT_ID = ? and " +
								"PLPC.SIZEDEFINITION_ID = ? and " +
								"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
				if (searchPriorTo)
					sqlStatement += "and CWP.STARTDATE <= ? ";
				if (price)
					sqlStatement += "and CWP.PRICETYPE = ? ";
				sqlStatement += " UNION ALL ";
				sqlStatement += "select CWP.CUSTOMERWASH" +
								text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
								"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 4 " + " " +
								", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                    			1 +
                    			" and plc.generalpricelist_id is null) prio " +
								"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
								"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
								"PLPC.CUSTOMER_ID = ? and " +
								"PLPC.PRODUCT_ID = ? and " +
								"PLPC.SIZEDEFINITION_ID = ? and " +
								"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
				if (searchPriorTo)
					sqlStatement += "and CWP.STARTDATE <= ? ";
				if (price)
					sqlStatement += "and CWP.PRICETYPE = ? ";
				// Sorting by branch tag first and start date second puts the most specific match
				// first, and within it the newest start. Example: a tag 1 row from last year comes
				// before a tag 2 row from yesterday.
				sqlStatement += " order by 8 asc, 3 desc";
			}
			else
			{
				sqlStatement += " order by CWP.STARTDATE desc"; 
			}
			// Each branch binds customer id twice, then product, size, and finishing method. After
			// that come the optional plpc id, date and price type, in the same order the SQL
			// conditions were appended. Reordering either side shifts every later parameter.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			if (plpc.getID() > 0)
				stmt.setLong(index++, plpc.getID());
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if (price)
				stmt.setInt(index++, priceType);
			if (searchAny)
			{
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// Branch 2 keeps the finishing method but swaps the size for the special star
				// size.
				stmt.setLong(index++, this.getSpecialSizeStarID());
				stmt.setLong(index++, plpc.getFinishingMethod().getID());
				if (plpc.getID() > 0)
					stmt.setLong(index++, plpc.getID());
				if (searchPriorTo)
                	stmt.setDate(index++, date);
				if (price)
                	stmt.setInt(index++, priceType);
				stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				// Branch 3 keeps the size but swaps the finishing method for the special one.
				stmt.setLong(index++, this.getSpecialFinishingMethodID());
				if (plpc.getID() > 0)
					stmt.setLong(index++, plpc.getID());
				if (searchPriorTo)
                	stmt.setDate(index++, date);
				if (price)
                	stmt.setInt(index++, priceType);
				stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// Branch 4 replaces both size and finishing method with their special values.
				stmt.setLong(index++, this.getSpecialSizeStarID());
				stmt.setLong(index++, this.getSpecialFinishingMethodID());
				if (plpc.getID() > 0)
					stmt.setLong(index++, plpc.getID());
				if (searchPriorTo)
                	stmt.setDate(index++, date);
				if (price)
                	stmt.setInt(index++, priceType);
			}
			return stmt;
		}
		catch (Exception e)
		{
			// Errors are passed to the shared handler, and null is returned in place of a
			// statement.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	@Override
	public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException
	{
		// Delegates with exactMatchPLPC false, so rows of any matching product list entry are
		// accepted.
		return this.findCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType, false);
	}
	
	public PersistentObject findCustomerWashPriceDiscount(
	    ProductListPerCustomer plpc, 
	    Date date, 
	    boolean price, 
	    boolean searchPriorTo, 
	    boolean searchAny, 
	    int priceType, 
	    boolean exactMatchPLPC) throws ServerArchipelException
	{
		// Price lookups stop early, before any query, when all of these hold: price type is not 5,
		// COG prices are not kept separate, a price is requested, the entry charges washes only
		// for COG, and the billing method is not 1. In that case there is no wash price to return,
		// so the method gives null.
		if (priceType != 5 &&
		    !washCOGPriceSeparate &&
		    price && 
		    plpc.getChargeWashesOnlyForCOG() == 1 &&
		    plpc.getBillingMethod() != 1)
			return null;
		ResultSet rs = null;
        PreparedStatement stmt = null;
		try
		{
			stmt = this.selectCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			long plpcID = 0;
			// Only the first accepted row is used. Because of the sort order, that is the most
			// specific and most recent match. With exactMatchPLPC set, rows belonging to other
			// product list entries are skipped.
			while (rs.next()) {
				plpcID = rs.getLong(6);
				if (exactMatchPLPC && plpcID != plpc.getID())
					continue;
				if (price)
				{
					// The caller's plpc object is reused when the row belongs to it. Otherwise a
					// new object is built that carries only the id.
					po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
					((CustomerWashPrice)po).setPriceType(priceType);
                    ((CustomerWashPrice)po).setPriority(rs.getInt(9));              
				}
				else
					po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				return po;
			}
			// No row, or no row passing the exact-match filter, gives null.
			return null;
	    }
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
            DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * Returns the rows covering a period. The query is bound with endDate, so rows start on or
	 * before the period end. The rows are read newest first.
	 */
	public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException
    {
	    // Returns null, not an empty list, when COG is enabled for a price and the billing method
	    // is not 1.
	    if (price && plpc.isCOGEnabled(hasSsCogEnabled()) &&
	            plpc.getBillingMethod() != 1)
            return null;
	    ResultSet rs = null;
        PreparedStatement stmt = null;
	    try
        {
            stmt = this.selectCustomerWashPriceDiscount(plpc, endDate, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            long plpcID = 0;
            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            Date inactivateDateOfThePlpc = null;
            // Rows are collected until the first price whose start lies before date. That row is
            // still added, so the list also holds the price already in force at the period start.
            // Example: with starts on the 20th, 10th and 1st and a period from the 5th, the rows
            // from the 20th and 10th are kept, together with the row from the 1st.
            while (rs.next() && !found)
            {
                plpcID = rs.getLong(6);
                dt = rs.getDate(3);
                inactivateDateOfThePlpc = rs.getDate(7); 
                if (price)
                {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), dt, (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
                    ((CustomerWashPrice)po).setPriceType(priceType);
                    if (ABSUtil.compareSQLDates(dt, date) < 0)
                    found = true;
                    ((CustomerWashPrice)po).setEndDate(inactivateDateOfThePlpc);    
                }
                else
                {
                    // For discounts only the first row is ever returned.
                    found = true;
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), dt, (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            // An empty list means no row matched.
            return result;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
	
	/**
	 * General list version of the lookup. It always uses all four specificity branches and the
	 * STARTDATE <= date condition, and sorts the same way as the customer query. The price type is
	 * written directly into the SQL text rather than bound, so each branch binds only 5
	 * parameters: list id, product, size, finishing method and date.
	 */
	private PreparedStatement selectGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";
		String addWhere = price ? " and PRICETYPE = " + priceType : " ";
		try
		{
			String sqlStatement = "select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " +
								"where GENERAL" + text + "LIST_ID = ? and " +
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " +
								"FINISHINGMETHOD_ID = ? and " +
								"STARTDATE <= ? " + addWhere + 
								" UNION ALL " +
								"select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " + 
								"where GENERAL" + text + "LIST_ID = ? and " +
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " +
								"FINISHINGMETHOD_ID = ? and " +
								"STARTDATE <= ? " + addWhere + 
								" UNION ALL " +
								"select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " +
								"where GENERAL" + text + "LIST_ID = ? and " +
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " +
								"FINISHINGMETHOD_ID = ? and " +
								"STARTDATE <= ? " + addWhere + 
								" UNION ALL " +
								"select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " +
								"where GENERAL" + text + "LIST_ID = ? and " + 
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " + 
								"FINISHINGMETHOD_ID = ? and " + 
								"STARTDATE <= ? " + addWhere + 
								" order by 8 asc, 3 desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Twenty parameters are bound, five per branch, in branch order 1 to 4.
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			return stmt;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	private PersistentObject findGeneralWashPriceDiscount( PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price ) throws ServerArchipelException
    {
        // Price type -1 is passed when no specific price type is requested.
        return this.findGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, -1); 
    }
}
