package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each user its own instance, because the COG and ratification flags below
 * are instance state that shapes every query.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	private IPDSizeBillingGroup pdSizeBillingGroup;
	
	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;
	private boolean hasPriceRatification;

	/**
	 * This method finds General Wash Price/Discount 
	 */
	private PersistentObject findGeneralWashPriceDiscount (
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, int priceType
			) throws ServerArchipelException {
		
		// For price lookups, a product list with COG enabled yields no general wash price unless
		// its billing method is 1, or is 3 with price usage 1. This check is skipped when
		// washCOGPriceSeparate is set, and discounts always pass.
		if ( !washCOGPriceSeparate && price && plpc.isCOGEnabled( hasSsCogEnabled() )
				&& plpc.getBillingMethod() != 1
				&& ( plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1 )
				) {
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		// A negative priceType means "derive it". The default is 1, and the COG wash conditions
		// give 2. Price usage 1 is checked last, so 4 overrides 2. getWashPriceType checks in the
		// other order, so there 2 wins over 4.
		if (priceType<0) { 
			priceType = 1;
			if (!washCOGPriceSeparate 
					&& plpc.getChargeWashesOnlyForCOG() == 3 
					|| washCOGPrice
					)
				priceType = 2;
			if (plpc.getPriceUsage() == 1)
				priceType = 4;
		}
		try {

			// Search in cache if item exists
			Object cacheKey = 
				new StringBuilder("#GeneralWashPriceDiscount#")
					.append(priceDiscountList.getID()).append("#")
					.append(plpc.getID()).append("#")
					.append(date.toString()).append("#")
					.append(price).append("#")
					.append(priceType).toString();
			// Only stored product lists (ID > 0) use cache 4. A list with ID 0 or below always
			// goes to the database.
			if (plpc.getID() > 0){
				try {
					// A cache failure is only logged, and the lookup falls through to the database
					// query.
					if (Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey))
						return (PersistentObject) AppServer.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
				} catch (Exception ex){
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}
			}
			
			stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, priceType);
			rs = stmt.executeQuery();
			// Only the first row is used. The order of rows comes from
			// selectGeneralWashPriceDiscount.
			if (rs.next()) {
				PersistentObject po = null;
				if (price) {
					// A price takes its size and finishing method from the row (columns 6 and 7).
					// A discount below takes them from the product list instead.
					po = new GeneralWashPrice(
							rs.getLong(1),
							rs.getDouble(2),
							rs.getDate(3),
							plpc.getProduct(),
							new SizeDefinition(rs.getLong(6)),
							new FinishingMethod(rs.getLong(7)),
							(GeneralPriceList)priceDiscountList);
					((GeneralWashPrice) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashPrice) po).setCreationUserID(rs.getLong(10));
				} else {
					po = new GeneralWashDiscount(
							rs.getLong(1),
							rs.getDouble(2),
							rs.getDate(3),
							plpc.getProduct(),
							plpc.getSizeDefinition(),
							plpc.getFinishingMethod(),
							(GeneralDiscountList)priceDiscountList);
					((GeneralWashDiscount) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashDiscount) po).setCreationUserID(rs.getLong(10));
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				
				// Add to Cache
				try {
					// Only a found object is cached, so a miss is queried again on every call.
					if (Transaction.isCaching() && plpc.getID() > 0)
						AppServer.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, po);
				}catch (Exception ex){
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}				
				
				return po;
			}
			else
				return null;
		} catch (Exception e) {
			// An error is reported through the handler and the method then returns null, the same
			// value it returns when nothing is found.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * This is the range variant. It queries as of endDate and collects rows until it reaches the
	 * first price starting before date. That row is included, because it is still valid on date.
	 * Unlike the single-date variant, it does not check washCOGPriceSeparate, and it derives
	 * priceType from getChargeWashesOnlyForCOG() == 1 without looking at washCOGPrice.
	 */
	private ArrayList findGeneralWashPriceDiscount (
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, Date endDate,
			boolean forContractProduct
			) throws ServerArchipelException {

		if (price && plpc.isCOGEnabled( hasSsCogEnabled() )
				&& plpc.getBillingMethod() != 1
				&& ( plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1 )
				) {
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		int priceType = 1;
		if (plpc.getChargeWashesOnlyForCOG() == 1)
			priceType = 2;
		if (plpc.getPriceUsage() == 1)
			priceType = 4;
		try {
			stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, endDate, price, priceType);
			rs = stmt.executeQuery();		
			PersistentObject po = null;
			// The HashSet drops duplicates but loses the query order, so the returned list is
			// unordered.
			HashSet<PersistentObject> result = new HashSet<PersistentObject>();
			boolean found = false;
			Date dt = null;
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (price) {
					po = new GeneralWashPrice(
							rs.getLong(1),
							rs.getDouble(2),
							dt,
							plpc.getProduct(),
							new SizeDefinition(rs.getLong(6)),
							new FinishingMethod(rs.getLong(7)),
				            (GeneralPriceList)priceDiscountList);
					((GeneralWashPrice) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashPrice) po).setCreationUserID(rs.getLong(10));
		            // For contract products, every row up to endDate is kept.
		            if (ABSUtil.compareSQLDates(dt, date) < 0 && !forContractProduct) //stop after the first price before the date
		            	found = true;
				} else {
					// Outside contract products, only the first discount row is read.
					if (!forContractProduct)
						found = true; //only the first discount is read
					po = new GeneralWashDiscount(
							rs.getLong(1),
							rs.getDouble(2),
							dt,
							plpc.getProduct(),
							plpc.getSizeDefinition(),
							plpc.getFinishingMethod(),
							(GeneralDiscountList)priceDiscountList);
					((GeneralWashDiscount) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashDiscount) po).setCreationUserID(rs.getLong(10));
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			return new ArrayList(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public boolean existsGeneralWashPriceForReleaseContractProduct (
			PersistentObject priceList, ProductListPerCustomer plpc,
			Date date) throws ServerArchipelException {
	
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Uses the same type derivation as the negative-priceType path, except for the
			// precedence between 2 and 4.
			stmt = selectGeneralWashPriceDiscount(priceList, plpc, date, true, getWashPriceType (plpc));
			rs = stmt.executeQuery();
			if (rs.next())
				return true;
			else
				return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public int getWashPriceType (ProductListPerCustomer plpc) {
		// && binds tighter than ||, so washCOGPrice alone is enough to return 2. Type 2 is
		// returned before price usage is checked.
		if ( !washCOGPriceSeparate && plpc.getChargeWashesOnlyForCOG() == 3 || washCOGPrice )
			return 2;
		if (plpc.getPriceUsage() == 1)
			return 4;
		return 1;
	}

	/**
	 * Returns all Wash Prices/Wash Discounts of a customer product list
	 */
	private ArrayList getAllCustomerWashPriceDiscounts (ProductListPerCustomer plpc, boolean price) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = (price) ? "PRICE" : "DISCOUNT";
		// Only the price table has PRICETYPE. This shifts the later columns: for a price, creation
		// is 7–8 and ratification 9–11. For a discount, creation is 6–7 and ratification 8–10.
		String textPriceType = (price) ? ", PRICETYPE " : "";
		try {
			String sqlStatement =
				  "select CUSTOMERWASH"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+textPriceType+" , CREATIONUSER_ID \n"
				+			" , CREATIONTIMESTAMP \n"
				+ ( hasPriceRatification() ? 
						" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "" )
				+ 	"from CUSTOMERWASH"+text+" "
				+	  "where PRODUCTLISTPERCUSTOMER_ID = ? ";
			
			// 0 means no PRICETYPE filter. COG without LOG filters on 2. Otherwise the filter is 1
			// unless the charge-washes flag is 1. Discounts are never filtered.
			int priceType = 0;
			if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled())
				priceType = 2;
			else if (plpc.getChargeWashesOnlyForCOG() != 1)
				priceType = 1;
			if (priceType!=0 && price){
				sqlStatement += " and PRICETYPE = "+priceType;
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				if (price) {
					if ( hasPriceRatification() )
						po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(7), rs.getTimestamp(8), //CREATION
										rs.getDate(9), rs.getLong(10), rs.getTimestamp(11)); //RATIFICATION
					else
						po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(7), rs.getTimestamp(8)); //CREATION
					((CustomerWashPrice) po).setPriceType(rs.getInt(6));
				} else {
					if ( hasPriceRatification() )
						po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(6), rs.getTimestamp(7), //CREATION
															rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)); //RATIFICATION
					else
						po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(6), rs.getTimestamp(7)); //CREATION
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a failure, the result is null if the query never ran, or holds the rows read
			// so far.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Defaults to searching prior to the date and including the special size star rows.
	 */
	private GenericPrice findCustomerReplacementSalesPrice (ProductListPerCustomer plpc, Date date, boolean replacement) throws ServerArchipelException {
		return findCustomerReplacementSalesPrice(plpc, date, replacement, true, true );
	}
	
	private ArrayList findCustomerImageCarePrice (ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
	    try {
	    	
	        stmt = selectCustomerImageCarePrice(plpc, endDate, searchPriorTo, searchAny);
	        rs = stmt.executeQuery();
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null; 
			// The loop stops after keeping the first price that starts before date. Earlier rows,
			// up to endDate, are all kept.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				CustomerImageCarePrice cip = new CustomerImageCarePrice(rs.getLong(1));
				cip.setPrice(rs.getDouble(2));
				cip.setStartDate(dt);
				cip.setCustomer(plpc.getCustomer());
				cip.setProduct(plpc.getProduct());
				cip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = cip;
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
			    result.add (po);
				if (ABSUtil.compareSQLDates(dt, date) < 0) //stop after the first price before the date
			    	found = true;
			}
			return result;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }
	}

	private PreparedStatement selectCustomerImageCarePrice (ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException{
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = "IMAGECARE";
		try {
			// The constant in column 7 tags the branch. 1 marks the product list's own size and 2
			// marks the special size star.
			String sqlStatement =
				  "select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1  "
				+	"from CUSTOMER"+text+"PRICE "
				+ 	"where CUSTOMER_ID = ? and "
				+		"PRODUCT_ID = ? and "
				+		"SIZEDEFINITION_ID = ? ";

			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			if (searchAny) {
				sqlStatement += " UNION ALL select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2  "
				+ 		"from CUSTOMER"+text+"PRICE "
				+ 		"where CUSTOMER_ID = ? and "
				+			"PRODUCT_ID = ? and "
				+			"SIZEDEFINITION_ID = ? ";
				if (searchPriorTo)
					sqlStatement += "and STARTDATE <= ? ";
				// Column 7 ascending puts exact-size rows before star-size rows. Within each
				// branch, the newest start date comes first, so the first row is the preferred
				// price.
				sqlStatement += "order by 7 asc, 3 desc";
			} else
				sqlStatement += "order by STARTDATE desc";
	
			stmt = con.prepareStatement(sqlStatement);
			// Parameters must be bound in the same order the placeholders were appended, including
			// the optional date in each branch.
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if (searchAny){
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The second branch binds the special size star in place of the product list's
				// size.
				stmt.setLong(index++, getSpecialSizeStarID());
				if (searchPriorTo)
					stmt.setDate(index++, date);
			}
			return stmt;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    }
	}

	@Override
	public GenericPrice findCustomerImageCarePrice (ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException{
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
	    try {
	    	
	        stmt = selectCustomerImageCarePrice(plpc, date, searchPriorTo, searchAny);
	        rs = stmt.executeQuery();
		    if (rs.next()) {
				GenericPrice po = null;
				CustomerImageCarePrice cicp = new CustomerImageCarePrice(rs.getLong(1));
				cicp.setPrice(rs.getDouble(2));
				cicp.setStartDate(rs.getDate(3));
				cicp.setCustomer(plpc.getCustomer());
				cicp.setProduct(plpc.getProduct());
				cicp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = cicp;
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
			    return po;
		    } else {
		    	return null;
		    }
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }
	}

	/**
	 * Builds the query for customer replacement or sales prices.
	 * @param searchPriorTo only prices starting on or before the date
	 * @param searchAny also prices of the special size star
	 */
	private PreparedStatement selectCustomerReplacementSalesPrice (ProductListPerCustomer plpc, Date date, boolean replacement, 
			boolean searchPriorTo, boolean searchAny, long sizeBillingGroupID 
			) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = (replacement) ? "REPLACEMENT" : "SALES";
		// The ternary condition is sizeBillingGroupID <= 0 && replacement. In every other case the
		// sales option is consulted.
		boolean checkStandardSizeBilling = sizeBillingGroupID <= 0 && replacement ?
				PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()) :
					PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions());
		// The standard size billing group is only loaded when the option applies. -1 marks it
		// unused.
		long standardSizeBillingGroupID = checkStandardSizeBilling ? 
				pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		try {
			String sqlStatement =
				  "select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
				+ (checkStandardSizeBilling ? ", nvl(SIZEBILLINGGROUP_ID , 0) " : "") 
				+	"from CUSTOMER"+text+"PRICE "
				+ 	"where CUSTOMER_ID = ? and "
				+		"PRODUCT_ID = ? and "
				+		"SIZEDEFINITION_ID = ? ";
			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			// An explicit group ID filters on that group only. Otherwise, with standard billing, a
			// row matches if it has no group (nvl maps null to 0) or has the standard group.
			if (sizeBillingGroupID > 0)
				sqlStatement += "and SIZEBILLINGGROUP_ID = ? ";
			else if ( checkStandardSizeBilling )
				sqlStatement += "and nvl(SIZEBILLINGGROUP_ID , 0) in (?, ?) ";
			if (searchAny) {
				sqlStatement += " UNION ALL select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
							 +	(checkStandardSizeBilling ? ", nvl(SIZEBILLINGGROUP_ID , 0) " : "") 
							 + "from CUSTOMER"+text+"PRICE "
							 +   "where CUSTOMER_ID = ? and "
							 +	 "PRODUCT_ID = ? and "
				   			 +	 "SIZEDEFINITION_ID = ? ";
				if (searchPriorTo)
					sqlStatement += "and STARTDATE <= ? ";
				if (sizeBillingGroupID > 0)
					sqlStatement += " and SIZEBILLINGGROUP_ID = ? ";
				else if ( checkStandardSizeBilling )
					sqlStatement += " and nvl(SIZEBILLINGGROUP_ID , 0) in (?, ?) ";
				// Exact size rows come first, then the newest start date.
				sqlStatement += "order by 7 asc, 3 desc";
				// With standard billing, ties on date are then broken by ascending group, with no
				// group (0) sorting lowest.
				sqlStatement += (checkStandardSizeBilling) ? ", 8" : "" ;
			} else
				sqlStatement += "order by STARTDATE desc, nvl(SIZEBILLINGGROUP_ID , 0)";
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if (sizeBillingGroupID > 0)
				stmt.setLong(index++, sizeBillingGroupID);
			else if ( checkStandardSizeBilling ){
				// These two values fill the "in (?, ?)" placeholders: 0 for rows without a group,
				// then the standard group.
				stmt.setLong(index++, 0);
				stmt.setLong(index++, standardSizeBillingGroupID);
			}
			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
				if (searchPriorTo)
					stmt.setDate(index++, date);
				if (sizeBillingGroupID > 0)
					stmt.setLong(index++, sizeBillingGroupID);
				else if ( checkStandardSizeBilling ){
					stmt.setLong(index++, 0);
					stmt.setLong(index++, standardSizeBillingGroupID);
				}
			} 
			return stmt;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    }
	}
}
