package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

//TODO Handle ArrayLists with List

@Service
@Scope(value = "prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	private IPDInvoiceFrequency	pdInvoiceFrequency;
	private IPDSizeBillingGroup	pdSizeBillingGroup;
	private boolean				hasUnderUse;
	private boolean				hasPriceRatification;

	@Override
	public ArrayList<GenericPrice> getAllCustomerReplacementSalesPrice(final ProductListPerCustomer plpc,
			final boolean replacement) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text;
		if (replacement) {
			text = "REPLACEMENT";
		} else {
			text = "SALES";
		}
		// Without both a product and a size definition there is nothing to bind to the query, so
		// an empty list is returned instead of running it.
		if ((plpc.getProduct() == null) || (plpc.getSizeDefinition() == null))
			return new ArrayList<GenericPrice>();
		try {
			// The table and id column names are built from text, e.g. replacement gives
			// CUSTOMERREPLACEMENTPRICE with CUSTOMERREPLACEMENTPRICE_ID and sales gives
			// CUSTOMERSALESPRICE.
			String sqlStatement = "select CUSTOMER" + text
					+ "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";
			// VOLUMEPRICE
			// Only for Sales Prices
			if (!replacement) {
				sqlStatement += " , VOLUMEPRICE ";
			}
			sqlStatement += " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
					: "")
					+ " , SIZEBILLINGGROUP_ID \n"
					+ "from CUSTOMER"
					+ text
					+ "PRICE "
					+ "where CUSTOMER_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			// getFetchSize() is only a driver hint used as initial capacity; the list still grows
			// to hold every row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				int index = 1;
				if (replacement) {
					final CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(index++));
					crp.setPrice(rs.getDouble(index++));
					crp.setStartDate(rs.getDate(index++));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					crp.setSizeDefinition(plpc.getSizeDefinition());
					// Skips the SYSTEMUSER_ID and TIMESTAMP columns (4 and 5), which are read
					// after the branch by fixed position; CREATIONUSER_ID is then column 6.
					index++;
					index++;
					crp.setCreationUserID(rs.getLong(index++));
					crp.setCreationTimestamp(rs.getTimestamp(index++));
					// The ratification columns exist in the select only when
					// hasPriceRatification() is true, so this check must match the one used when
					// building the SQL, or SIZEBILLINGGROUP_ID is read from the wrong column.
					if (hasPriceRatification()) {
						crp.setRatificationStartDate(rs.getDate(index++));
						crp.setRatificationUserID(rs.getLong(index++));
						crp.setRatificationTimestamp(rs.getTimestamp(index++));
					}
					// SIZEBILLINGGROUP_ID is always the last selected column; wasNull() tells a
					// NULL group apart from id 0, and only a non-null id gets a loaded
					// SizeBillingGroup.
					final long sizeBillingGroupId = rs.getLong(index++);
					if (!rs.wasNull()) {
						crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(crp.getSizeBillingGroup());
					}
					po = crp;
				} else {
					final CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(index++));
					csp.setPrice(rs.getDouble(index++));
					csp.setStartDate(rs.getDate(index++));
					csp.setCustomerID(plpc.getCustomerID());
					// Sales rows carry VOLUMEPRICE after TIMESTAMP, so skipping columns 4 and 5
					// here puts the volume read on column 6. The two skips must stay together with
					// the VOLUMEPRICE clause, or every later column shifts by one.
					index++;
					csp.setProduct(plpc.getProduct());
					index++;
					csp.setSizeDefinition(plpc.getSizeDefinition());
					csp.setVolume(rs.getInt(index++));
					csp.setCreationUserID(rs.getLong(index++));
					csp.setCreationTimestamp(rs.getTimestamp(index++));
					if (hasPriceRatification()) {
						csp.setRatificationStartDate(rs.getDate(index++));
						csp.setRatificationUserID(rs.getLong(index++));
						csp.setRatificationTimestamp(rs.getTimestamp(index++));
					}
					final long sizeBillingGroupId = rs.getLong(index++);
					if (!rs.wasNull()) {
						csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(csp.getSizeBillingGroup());
					}
					po = csp;
				}
				// SYSTEMUSER_ID and TIMESTAMP are always columns 4 and 5
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (final Exception e) {
			// If the handler returns instead of throwing, al may be null when the failure came
			// before it was created, or hold only the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the latest CustomerRepairPrice for the specified RepairType and
	 * Customer starting on or before the specified date.
	 * 
	 * @param repairType
	 * @param customer
	 * @param date
	 */
	private GenericRepairPrice findCustomerRepairPrice(final RepairType repairType, final Customer customer,
			final Date date) throws ServerArchipelException {
		return findCustomerRepairPrice(repairType, customer, date, true);
	}

	/**
	 * Returns the latest CustomerRepairPrice for the specified RepairType and
	 * Customer.
	 * 
	 * @param repairType
	 * @param customer
	 * @param date
	 * @param searchPriorTo - if true, consider only prices starting on or
	 *            before the specified date
	 */
	@Override
	public GenericRepairPrice findCustomerRepairPrice(final RepairType repairType, final Customer customer,
			final Date date, final boolean searchPriorTo) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMERREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
					+ " from CUSTOMERREPAIRPRICE "
					+ "where CUSTOMER_ID = ? and "
					+ "REPAIRTYPE_ID = ? " + "";
			// Check for price of earlier date
			if (searchPriorTo) {
				// Parameter 3 exists only when searchPriorTo is true; the bind below must follow
				// the same condition.
				sqlStatement += "and STARTDATE <= ? ";
			}
			// Newest start date first, so the first row is the current price; only that row is
			// turned into an object.
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, repairType.getID());
			// Check for price of earlier date
			if (searchPriorTo) {
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			// No matching price gives null, not an exception.
			if (!rs.next())
				return null;
			final CustomerRepairPrice crp = new CustomerRepairPrice(rs.getLong(1));
			crp.setPrice(rs.getDouble(2));
			crp.setPricePerMinute(rs.getDouble(3));
			crp.setStartDate(rs.getDate(4));
			crp.setCustomer(customer);
			crp.setRepairType(repairType);
			crp.setSystemUserID(rs.getLong(5));
			crp.setTimestamp(rs.getTimestamp(6));
			return crp;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Unlike the customer lookup, the start-date limit here always applies: the latest general
	 * repair price starting on or before date, or null if none.
	 */
	private GenericRepairPrice findGeneralRepairPrice(final GeneralPriceList generalPriceList,
			final RepairType repairType, final Date date) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select GENERALREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
					+ "from GENERALREPAIRPRICE "
					+ "where GENERALPRICELIST_ID = ? and "
					+ "REPAIRTYPE_ID = ? and "
					+ "STARTDATE <= ? " + "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, repairType.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			final GeneralRepairPrice grp = new GeneralRepairPrice(rs.getLong(1));
			grp.setPrice(rs.getDouble(2));
			grp.setPricePerMinute(rs.getDouble(3));
			grp.setStartDate(rs.getDate(4));
			grp.setGeneralPriceList(generalPriceList);
			grp.setRepairType(repairType);
			grp.setSystemUserID(rs.getLong(5));
			grp.setTimestamp(rs.getTimestamp(6));
			return grp;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Appends customer rent prices valid on date to result and returns that same list, or null
	 * when skipped or on failure.
	 */
	private ArrayList findCustomerChangesPerWeekPrices(final ProductListPerCustomer plpc, final Date date,
			final int priority, final ArrayList result, final boolean checkFreq, final boolean checkSizeBillingGroup)
			throws ServerArchipelException {
		// Runs only for billing method 1 with changes per week or a rent price frequency, or
		// billing method 3 with an invoice-frequency-related rent price; otherwise null is
		// returned and result is left unchanged.
		if (((plpc.getBillingMethod() != 1) || !(plpc.isChangesPerWeek() || plpc.isRentPriceFrequency()))
				&& ((plpc.getBillingMethod() != 3) || !plpc.isInvoiceFreqRelatedRentPrice()))
			return null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final Connection con = Transaction.getConnection();
			final String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID "
					+ "from CUSTOMERRENTPRICE "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? and "
					+ "TYPEOFRENT = ? and "
					+ "STARTDATE <= ? "
					+ (isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek() ? ""
							: " and CHANGESPERWEEK <> -1 ")
					+ "order by STARTDATE desc, nvl(SIZEBILLINGGROUP_ID, 0) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			stmt.setInt(2, plpc.getRentType(hasUnderUse()));
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
				crp.setChangesPerWeek(rs.getInt(2));
				crp.setPrice(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setProductListPerCustomer(plpc);
				crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));
				crp.setInvoiceFrequencyNumber(rs.getInt(7));
				crp.setCoefficient(rs.getDouble(8));
				final long sizeBillingGroupID = rs.getLong(9);
				// ToDo : Consider to optimize ( for speed ) since is
				// disassembling the SizeBillingGroup one by one
				if (!rs.wasNull()) {
					crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(crp.getSizeBillingGroup());
				}
				// result is shared with the caller, and a price is added only if no equal one is
				// already in it, so rows found earlier, and newer rows from this query, take
				// precedence. The priority marks which lookup a price came from.
				if (!isChangesPerWeekPriceFound(crp, result, checkFreq, checkSizeBillingGroup)) {
					crp.setPriority(priority);
					result.add(crp);
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Looks up general rent prices in up to four rounds: exact size and finishing method, then the
	 * special size star, then the special finishing method, then both. It stops at the first round
	 * that leaves result non-empty.
	 */
	private ArrayList findGeneralChangesPerWeekPrices(PersistentObject priceDiscountList,
			final ProductListPerCustomer plpc, final Date date, final int priority, final ArrayList result,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (((plpc.getBillingMethod() != 1) || !(plpc.isChangesPerWeek() || plpc.isRentPriceFrequency()))
				&& ((plpc.getBillingMethod() != 3) || !plpc.isInvoiceFreqRelatedRentPrice()))
			return null;
		// Get invoice freq
		final int customerInvoiceFreq = pdInvoiceFrequency.getInvoiceFrequencyForPLPC(plpc.getCustomerID(), plpc
				.getProduct().getID());
		// An exact invoice-frequency match is required only when asked for and when such a price
		// exists; otherwise every frequency is allowed.
		matchExactCustomerFrequency = matchExactCustomerFrequency
				&& existsExactCustomerFrequency(priceDiscountList, plpc, date, matchExactCustomerFrequency,
						customerInvoiceFreq);
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select GENERALRENTPRICE_ID, PRICE, CHANGESPERWEEK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALRENTPRICE "
					+ "where GENERALPRICELIST_ID = ? and "
					+ "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and "
					+ "FINISHINGMETHOD_ID = ? and "
					+ "TYPEOFRENT = ? and "
					+ "STARTDATE <= ?"
					+ (matchExactCustomerFrequency ? "  and INVOICEFREQUENCYNUMBER = ? " : " ")
					+ (isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek() ? ""
							: " and CHANGESPERWEEK <> -1 ") + "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				// The cast assumes priceDiscountList is a GeneralPriceList; any other
				// PersistentObject gives a ClassCastException, which the handler below receives.
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
			// Because result is shared, entries the caller added earlier also end the fallback
			// here, not just rows from this query.
			if ((result != null) && (result.size() > 0))
				return result;
			// RentPrice for the special size star
			rs.close();
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			// The special size star id replaces the actual size definition, while the object still
			// records the plpc size definition.
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
			if ((result != null) && (result.size() > 0))
				return result;
			// RentPrice for the special finishing method
			rs.close();
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			// The special finishing method id replaces the plpc one in the query only; the price
			// object still gets plpc.getFinishingMethod().
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
			if ((result != null) && (result.size() > 0))
				return result;
			// RentPrice for both the special size star and the special finishing method
			rs.close();
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
