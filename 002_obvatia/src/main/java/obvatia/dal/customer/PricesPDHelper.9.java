package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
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
 * Prototype scope means each injection gets its own instance, so hasChargeSpecialSize is not
 * shared between users of this helper.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject  {
	/**
	 * Loads the size billing group attached to a general price before that price is returned.
	 */
	private IPDSizeBillingGroup pdSizeBillingGroup;
	/**
	 * Read through hasChargeSpecialSize(). When set, the general price list lookup returns all
	 * matching prices deduplicated rather than stopping at date.
	 */
	private boolean hasChargeSpecialSize;

	@Override
	public GenericPrice findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;		
		try {
			stmt = selectCustomerReplacementSalesPrice(plpc, date, replacement, searchPriorTo, searchAny, -1L);
			rs = stmt.executeQuery();
			// Returns the first row only. Its sort order comes from
			// selectCustomerReplacementSalesPrice.
			if (!rs.next())
				return null;
			GenericPrice po = null;
			// Column 6 carries the size the row was found for, which can differ from the plpc
			// size. Customer and product are taken from plpc rather than from the row.
			if (replacement) {
				CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setCustomerID(plpc.getCustomerID());
				crp.setProduct(plpc.getProduct());
				crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = crp;
			} else {
				CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
				csp.setPrice(rs.getDouble(2));
				csp.setStartDate(rs.getDate(3));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = csp;
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch(Exception e) {
			// Errors are passed to the handler, and null is returned the same as for a missing
			// price.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public GenericPrice findCustomerSalesPriceWithVolume(ProductListPerCustomer plpc
	                                                          ,Date date
	                                                          ,int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			// A quantity larger than the range we have should always give us a result, so ordering we let result with largest range first
			// Small quantities can only match vector price prices of smaller ranges (so if order for 3000, 5000 range can not be used)
			sqlStatement = "select CUSTOMERSALESPRICE_ID,\n" +
			               "       PRICE,\n" +
			               "       STARTDATE,\n" +
			               "       SYSTEMUSER_ID,\n" +
			               "       TIMESTAMP,\n" +
			               "       SIZEDEFINITION_ID,\n" +
			               "       VOLUMEPRICE,\n" +
			               "       1\n" +
			               "  from CUSTOMERSALESPRICE\n" +
			               " where CUSTOMER_ID = ?\n" +
			               "   and PRODUCT_ID = ?\n" +
			               "   and SIZEDEFINITION_ID = ?\n" +
			               "   and STARTDATE <= ?\n" +
			               "   and VOLUMEPRICE <= ?\n" +
			               "UNION ALL\n" +
			               "select CUSTOMERSALESPRICE_ID,\n" +
			               "       PRICE,\n" +
			               "       STARTDATE,\n" +
			               "       SYSTEMUSER_ID,\n" +
			               "       TIMESTAMP,\n" +
			               "       SIZEDEFINITION_ID,\n" +
			               "       VOLUMEPRICE,\n" +
			               "       2\n" +
			               "  from CUSTOMERSALESPRICE\n" +
			               " where CUSTOMER_ID = ?\n" +
			               "   and PRODUCT_ID = ?\n" +
			               "   and SIZEDEFINITION_ID = ?\n" +
			               "   and STARTDATE <= ?\n" +
			               "   and VOLUMEPRICE <= ?\n" +
			               " order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// Rows from the exact size sort before rows from the special-size-star entry (column 8
			// is 1 or 2). Within each group the highest volume threshold not above qty comes
			// first, then the latest start date. Only the first row is read, so the order clause
			// decides the price. Example: qty 4000 with thresholds 0, 1000 and 5000 picks 1000.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			// The second half of the UNION matches the special-size-star definition instead of the
			// plpc size. It is reached only when no exact-size row qualifies, because of the
			// column 8 ordering.
			stmt.setLong(idx++, getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			// Reading restarts at column 1. The columns follow the select list order: id, price,
			// start date, user, timestamp, size, volume.
			idx = 1;
			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(idx++));
			csp.setPrice(rs.getDouble(idx++));
			csp.setStartDate(rs.getDate(idx++));
			csp.setCustomerID(plpc.getCustomerID());
			csp.setProduct(plpc.getProduct());
			csp.setSystemUserID(rs.getLong(idx++));
			csp.setTimestamp(rs.getTimestamp(idx++));
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			csp.setVolume(rs.getInt(idx++));
			return csp;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			try {
				// The query is bounded by endDate, not date, so every price starting within the
				// period is included.
				stmt = selectCustomerReplacementSalesPrice(plpc, endDate, replacement, searchPriorTo, searchAny, -1L);
				rs = stmt.executeQuery();
				GenericPrice po = null;
				ArrayList result = new ArrayList();
				boolean found = false;
				Date dt = null;
				// found is checked after rs.next(), so one extra row is advanced past before the
				// loop exits. That row is not read.
				while (rs.next() && !found) {
					dt = rs.getDate(3);
					if (replacement) {
							CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
							crp.setPrice(rs.getDouble(2));
							crp.setStartDate(dt);
							crp.setCustomerID(plpc.getCustomerID());
							crp.setProduct(plpc.getProduct());
							crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
							po = crp;
					} else {
							CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
							csp.setPrice(rs.getDouble(2));
							csp.setStartDate(dt);
							csp.setCustomerID(plpc.getCustomerID());
							csp.setProduct(plpc.getProduct());
							csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
							po = csp;							
					}
					po.setSystemUserID(rs.getLong(4));
					po.setTimestamp(rs.getTimestamp(5));
					result.add(po);
					// Rows arrive newest first up to endDate. Collecting stops after the first
					// price whose start lies before date, because that price already applies at
					// date. Prices starting exactly on date do not stop the loop.
					if (ABSUtil.compareSQLDates(dt, date) < 0) {
						found = true;
					}
				}
				return result;
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Without the contract-product flag the billing group filter applies whenever
	 * sizeBillingGroupID > 0.
	 */
	private PreparedStatement selectGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID) throws ServerArchipelException {
		return selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, replacement, sizeBillingGroupID, false);
	}
	
	private PreparedStatement selectGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID, boolean forContractProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = replacement ? "REPLACEMENT" : "SALES";
		try {
			String sqlStatement = new StringBuilder("select GENERAL").append(text).append("PRICE_ID, PRICE, ")
				.append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, 1 , nvl(SIZEBILLINGGROUP_ID, 0) ")
				.append("from GENERAL").append(text).append("PRICE ")
				.append("where GENERALPRICELIST_ID = ? and ")
				.append("PRODUCT_ID = ? and ")
				.append("SIZEDEFINITION_ID = ? and ")
				.append("STARTDATE")
				.append(" <= ? ")
				.append(forContractProduct ? "" : sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? " : " ")
				.append(" UNION ALL ")
				.append("select GENERAL").append(text).append("PRICE_ID, PRICE, ")
				.append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, 2, nvl(SIZEBILLINGGROUP_ID, 0) ")
				.append("from GENERAL").append(text).append("PRICE ")
				.append("where GENERALPRICELIST_ID = ? and ")
				.append("PRODUCT_ID = ? and ")
				.append("SIZEDEFINITION_ID = ? and ")
				.append("STARTDATE")
				.append(" <= ? ")
				.append(forContractProduct ? "" : sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? " : " ")
				.append("order by 9 asc, 3 desc").toString();
			// Any failure here returns null. Callers call executeQuery on the result straight
			// away, so that becomes an exception in their own catch block.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			// This binding must match the conditional SQL text above. A mismatch shifts every
			// later parameter index.
			if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			// The second branch binds the special-size-star definition in place of the plpc size.
			// The ordering "9 asc" puts exact-size rows first, then by start date descending.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setDate(index++, date);
			if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}

	private GenericPrice findGeneralSalesPriceWithVolume(GeneralPriceList generalPriceList
	                                                          ,ProductListPerCustomer plpc
	                                                          ,Date date
	                                                          ,int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			// A quantity larger than the range we have should always give us a result, so ordering we let result with largest range first
			// Small quantities can only match vector price prices of smaller ranges (so if order for 3000, 5000 range can not be used)
			sqlStatement = "select GENERALSALESPRICE_ID,\n" +
			               "       PRICE,\n" +
			               "       STARTDATE,\n" +
			               "       SYSTEMUSER_ID,\n" +
			               "       TIMESTAMP,\n" +
			               "       SIZEDEFINITION_ID,\n" +
			               "       VOLUMEPRICE,\n" +
			               "       1\n" +
					       "  from GENERALSALESPRICE\n" +
					       " where GENERALPRICELIST_ID = ?\n" +
					       "   and PRODUCT_ID = ?\n" +
					       "   and SIZEDEFINITION_ID = ?\n" +
					       "   and STARTDATE <= ?\n" +
					       "   AND VOLUMEPRICE <= ?\n" +
					       "UNION ALL\n" +
					       "select GENERALSALESPRICE_ID,\n" +
					       "       PRICE,\n" +
					       "       STARTDATE,\n" +
					       "       SYSTEMUSER_ID,\n" +
					       "       TIMESTAMP,\n" +
					       "       SIZEDEFINITION_ID,\n" +
					       "       VOLUMEPRICE,\n" +
					       "       2\n" +
					       "  from GENERALSALESPRICE\n" +
					       " where GENERALPRICELIST_ID = ?\n" +
					       "   and PRODUCT_ID = ?\n" +
					       "   and SIZEDEFINITION_ID = ?\n" +
					       "   and STARTDATE <= ?\n" +
					       "   AND VOLUMEPRICE <= ?\n" +
					       " order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// Same two-branch ordering as the customer volume query: exact size first, then the
			// largest qualifying volume, then the newest start date. Only the first row is used.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			idx = 1;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(idx++));
			gsp.setPrice(rs.getDouble(idx++));
			gsp.setStartDate(rs.getDate(idx++));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(plpc.getProduct());
			gsp.setSystemUserID(rs.getLong(idx++));
			gsp.setTimestamp(rs.getTimestamp(idx++));
			gsp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			gsp.setVolume(rs.getInt(idx++));
			return gsp;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private GenericPrice findGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// The key holds the price list, the plpc id, the date and the sales/replacement flag. Two
		// lookups share a cached price only when all four agree.
		Object cacheKey = new StringBuilder("#").append(GenericPrice.class).append("#")
								.append(generalPriceList.getID()).append("#").append(plpc.getID())
								.append("#").append(date.toString()).append("#").append(replacement).append("#")
								.toString();
		// Unsaved plpc rows (id 0 or below) may share an id, so they are neither read from nor
		// written to the cache.
		if (plpc.getID() > 0) { // otherwise no caching
			try {
				if (Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
					return (GenericPrice)AppServer.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
				}
			} catch(Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());}
		}
		
		try {
			try {
				// Passing -1 leaves out the billing group filter, so any group matches.
				stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, replacement, -1L);
				rs = stmt.executeQuery();
				if (!rs.next())
					return null;
				GenericPrice po = null;
				if (replacement) {
					GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					grp.setCreationTimestamp(rs.getTimestamp(7));
					grp.setCreationUserID(rs.getLong(8));
					// nvl in the query turns a missing billing group into 0, so a value above 0
					// means a real group that is then loaded.
					long sizeBillingGroupId = rs.getLong(10);
					if (sizeBillingGroupId > 0) {
						grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(grp.getSizeBillingGroup());
					}
					po = grp;
				} else {
					GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(rs.getDate(3));
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					gsp.setCreationTimestamp(rs.getTimestamp(7));
					gsp.setCreationUserID(rs.getLong(8));
					long sizeBillingGroupId = rs.getLong(10);
					if (sizeBillingGroupId > 0) {
						gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
					}
					po = gsp;
				}
				
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				try {
					// Only found prices are cached. A null result is not, so a missing price is
					// queried again each time.
					if (Transaction.isCaching() && plpc.getID() > 0) {
						AppServer.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, po);
					}
				} catch(Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());}
				return po;
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try { 
			// Any exception, including a null statement from the select helper, is handled and
			// reported as false.
			stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, false, -1L);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else  {
				// Only the first row counts: the exact size beats the star size, then the newest
				// start date. A price of 0 or less is reported as absent.
				return rs.getDouble(2) > 0;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private ArrayList findGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, Date endDate, boolean forContractProduct) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, endDate, replacement, -1L, forContractProduct);
			rs = stmt.executeQuery();
			GenericPrice po = null;
			HashSet result = new HashSet();
			boolean found = false;
			Date dt = null;
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (replacement) {
						GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
						grp.setPrice(rs.getDouble(2));
						grp.setStartDate(dt);
						grp.setGeneralPriceList(generalPriceList);
						grp.setProduct(plpc.getProduct());
						grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
						grp.setCreationTimestamp(rs.getTimestamp(7));
						grp.setCreationUserID(rs.getLong(8));
						long sizeBillingGroupId = rs.getLong(10);
						if (sizeBillingGroupId > 0) {
							grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
							pdSizeBillingGroup.load(grp.getSizeBillingGroup());
						}
						po = grp;
				} else {
						GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
						gsp.setPrice(rs.getDouble(2));
						gsp.setStartDate(dt);
						gsp.setGeneralPriceList(generalPriceList);
						gsp.setProduct(plpc.getProduct());
						gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
						gsp.setCreationTimestamp(rs.getTimestamp(7));
						gsp.setCreationUserID(rs.getLong(8));
						long sizeBillingGroupId = rs.getLong(10);
						if (sizeBillingGroupId > 0) {
							gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
							pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
						}
						po = gsp;							
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				// In special-size surcharge mode every row from both UNION branches is collected;
				// the start-date cutoff is skipped and the loop never ends early. Rows are
				// deduplicated by ID because the two branches can return the same price when the
				// plpc size is the star size.
				if (hasChargeSpecialSize() && (plpc.getCustomer().isUseProdSizeSurchargePricing() || forContractProduct)) {
					boolean priceAlreadyAdded = false;
					for(Object o : result) {
						GenericPrice gp = (GenericPrice) o;
						if (gp.getID() == po.getID()) {
							priceAlreadyAdded = true;
						}
					}
					if (!priceAlreadyAdded) {
						result.add(po);
					}
					continue;
				}
				// Otherwise rows are taken newest first, down to and including the first one that
				// starts before date. That row was the price in force at date, so the list covers
				// date through endDate. The row is still added after found is set.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
						found = true;
				}
				result.add(po);
			}
			// Order follows the HashSet, not the query order. Callers cannot rely on start-date
			// order in the returned list.
			return new ArrayList(result);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
