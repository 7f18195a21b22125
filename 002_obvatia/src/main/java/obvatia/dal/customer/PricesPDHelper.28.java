package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance. The hasPriceRatification flag is per
 * instance and changes the column layout of the sales price queries.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	private IPDSizeBillingGroup pdSizeBillingGroup;

	private boolean hasPriceRatification;

	@Override
	public GenericSpecialChargePrice findSpecialChargePrice(ArrayList priceLists,
			SpecialCharge specialCharge, Customer customer, Date date)
			throws ServerArchipelException {
		GenericSpecialChargePrice price;

		// ако нямаме ценоразпис, нашите услуги не са нужни
		if (priceLists == null || priceLists.size() == 0)
			return null;

		// Price lists are tried in list order, and the first one that yields a price wins. The
		// caller's ordering therefore decides precedence, and the winning list's priority is
		// copied onto the returned price.
		for (Iterator it = priceLists.iterator(); it.hasNext();) { // ценоразпис по ценоразпис
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
			// An entry with no general price list stands for the customer's own prices. The date
			// passed on here always limits the search to start dates on or before it.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				// отиди в цена по клиент
				price = findCustomerSpecialChargePrice(specialCharge, customer, date);
			} else {
				// отиди в цена по общ ценоразпис
				price = findGeneralSpecialChargePrice(priceListPerCustomer.getGeneralPriceList(),
						specialCharge, date);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		} // ценоразпис по ценоразпис
		return null;
	}

	private GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge,
			Customer customer, Date date) throws ServerArchipelException {
		return findCustomerSpecialChargePrice(specialCharge, customer, date, true);
	}

	@Override
	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge,
					Customer customer, Date date, boolean searchPriorTo) throws ServerArchipelException{
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, PERCENTAGE, MINIMUMAMOUNT, "
					+ "MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " +
					" from CUSTOMERSPECIALCHARGEPRICE " +
					"where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			// With searchPriorTo false the date filter is dropped and date is never bound, so the
			// row returned is the one with the latest STARTDATE overall, even if that date is
			// still in the future.
			if(searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, specialCharge.getID());
			if(searchPriorTo)
				stmt.setDate(3, date);
			rs = stmt.executeQuery();
			int i;
			if (!rs.next())
				return null;

			i = 1;
			// Columns are read by a running index in SELECT order. CUSTOMER and SPECIALCHARGE are
			// set between the amounts and SYSTEMUSER_ID without reading a column, so i still
			// points at SYSTEMUSER_ID afterwards.
			CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(rs.getLong(i++));
			cscp.setPrice(rs.getDouble(i++));
			cscp.setStartDate(rs.getDate(i++));
			cscp.setPercentage(rs.getDouble(i++));					
			// A SQL NULL in MINIMUMAMOUNT is stored as -999.0 rather than 0, so a real zero
			// minimum and a missing minimum stay distinguishable. MAXIMUMAMOUNT below follows the
			// same rule.
			double chargePrice = rs.getDouble(i++);
			if (!rs.wasNull())
				cscp.setMinimumAmount(chargePrice);
			else
				cscp.setMinimumAmount(-999.0);
			chargePrice = rs.getDouble(i++);
			if (!rs.wasNull())
				cscp.setMaximumAmount(chargePrice);
			else
				cscp.setMaximumAmount(-999.0);
			cscp.setCustomer(customer);
			cscp.setSpecialCharge(specialCharge);

			cscp.setSystemUserID(rs.getLong(i++));
			cscp.setTimestamp(rs.getTimestamp(i++));
			return cscp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public GenericSpecialChargePrice findGeneralSpecialChargePrice(
			GeneralPriceList generalPriceList, SpecialCharge specialCharge,
			Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select GENERALSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, "
					+ "PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP from "
					+ "GENERALSPECIALCHARGEPRICE where GENERALPRICELIST_ID = ? and SPECIALCHARGE_ID = ? and STARTDATE <= ? order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, specialCharge.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();

			// Only the first row is used. Because of "order by STARTDATE desc" this is the price
			// with the latest start date on or before the given date.
			if (!rs.next())
				return null;

			GeneralSpecialChargePrice gscp = new GeneralSpecialChargePrice(rs.getLong(1));
			gscp.setPrice(rs.getDouble(2));
			gscp.setStartDate(rs.getDate(3));
			gscp.setPercentage(rs.getDouble(4));
			
			// getDouble returns 0 for SQL NULL, so wasNull must be checked right after it, before
			// any other column is read. A missing bound becomes -999.0, the same marker the
			// customer queries use.
			double angPrice = rs.getDouble(5);
			if (rs.wasNull())
				gscp.setMinimumAmount(-999.0);
			else
				gscp.setMinimumAmount(angPrice); 
			
			angPrice = rs.getDouble(6);
			if (rs.wasNull())
				gscp.setMaximumAmount(-999.0);
			else
				gscp.setMaximumAmount(angPrice); 
			
			gscp.setSystemUserID(rs.getLong(7));
			gscp.setTimestamp(rs.getTimestamp(8));
			gscp.setGeneralPriceList(generalPriceList);
			gscp.setSpecialCharge(specialCharge);
			return gscp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	public ArrayList getAllCustomerSpecialChargePrices(
			CustomerSpecialCharge csc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, "
					+ "MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP  from CUSTOMERSPECIALCHARGEPRICE "
					+ "where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, csc.getCustomer().getID());
			// The special charge id is taken from csc.getID(), the same id that is then wrapped
			// into a new SpecialCharge on each row.
			stmt.setLong(2, csc.getID());
			rs = stmt.executeQuery();
			// Unlike the single-price lookups, this query has no date filter and no ORDER BY, so
			// every price row comes back in the order the database returns it.
			al = new ArrayList<GenericPrice>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// column 1 is the id, already read
				int i = 2;
				CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(
						id);
				customerspecialchargeprice.setCustomer(new Customer(csc
						.getCustomer().getID()));
				customerspecialchargeprice.setSpecialCharge(new SpecialCharge(
						csc.getID()));
				customerspecialchargeprice.setStartDate(rs.getDate(i++));
				customerspecialchargeprice.setPrice(rs.getDouble(i++));
				customerspecialchargeprice.setPercentage(rs.getDouble(i++));
				double chargePrice = rs.getDouble(i++);
				if (!rs.wasNull())
					customerspecialchargeprice.setMinimumAmount(chargePrice);
				else
					customerspecialchargeprice.setMinimumAmount(-999.0);
				chargePrice = rs.getDouble(i++);
				if (!rs.wasNull())
					customerspecialchargeprice.setMaximumAmount(chargePrice);
				else
					customerspecialchargeprice.setMaximumAmount(-999.0);
				customerspecialchargeprice.setSystemUserID(rs.getLong(i++));
				customerspecialchargeprice.setTimestamp(rs.getTimestamp(i++));
				al.add(customerspecialchargeprice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	private ArrayList findCustomerSalesPrices(ProductListPerCustomer plpc, int priority) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomerSalesPrice csp = null;
		ArrayList al = null;

		// Without a product and a size definition no query is run, and an empty list is returned
		// rather than null.
		if(plpc.getProduct() == null || plpc.getSizeDefinition() == null)
			return new ArrayList();

		try {
			String sqlStatement =
				(new StringBuilder(
						" select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, "
					+ " VOLUMEPRICE, SYSTEMUSER_ID, TIMESTAMP ").append(" , CREATIONUSER_ID \n")
					.append(" , CREATIONTIMESTAMP \n")
					.append(hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
					.append(" , SIZEBILLINGGROUP_ID \n")
				.append(" from CUSTOMERSALESPRICE "))
				.append(" where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ")
				.append(" order by STARTDATE desc, VOLUMEPRICE desc, nvl(SIZEBILLINGGROUP_ID, 0) ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			al = new ArrayList (rs.getFetchSize());
			while (rs.next()) {
				int i = 1;
				csp = new CustomerSalesPrice (rs.getLong(i++));
				csp.setPrice(rs.getDouble(i++));
				csp.setStartDate(rs.getDate(i++));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(plpc.getSizeDefinition());
				csp.setVolume(rs.getInt(i++));
				csp.setSystemUserID(rs.getLong(i++));
				csp.setTimestamp(rs.getTimestamp(i++));
				csp.setPriority(priority);
				csp.setCreationUserID(rs.getLong(i++));
				csp.setCreationTimestamp(rs.getTimestamp(i++));
				// The ratification columns exist in the SELECT only when the flag is on. Skipping
				// this branch keeps the running index in line for SIZEBILLINGGROUP_ID.
				if (hasPriceRatification()) {
					csp.setRatificationStartDate(rs.getDate(i++));
					csp.setRatificationUserID(rs.getLong(i++));
					csp.setRatificationTimestamp(rs.getTimestamp(i++));
				}
				long sizeBillingGroupID = rs.getLong(i++);
				// A null SIZEBILLINGGROUP_ID leaves the price without a group. Otherwise the group
				// is loaded in full through pdSizeBillingGroup for each row.
				if(!rs.wasNull()) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(csp.getSizeBillingGroup());
				}
				al.add(csp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	private ArrayList<GeneralSalesPrice> findAllGeneralSalesPrices(GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, int priority) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GeneralSalesPrice gsp  = null;

		ArrayList<GeneralSalesPrice> al = new ArrayList<GeneralSalesPrice>();
		try {
			Connection con= Transaction.getConnection();
			String sqlStatement = (("SELECT "
					+ "gsp.generalsalesprice_id, gsp.startdate, gsp.price,"
					+ " gsp.volumeprice, gsp.systemuser_id, gsp.timestamp,"
					+ " gsp.creationuser_id, gsp.creationtimestamp ")
					+ (hasPriceRatification() ? ", gsp.ratificationstartdate, "
							+ "gsp.ratificationuser_id, gsp.ratificationtimestamp " : "")
					+ (", gsp.sizebillinggroup_id ")
					+ "FROM generalsalesprice gsp WHERE ")
					+ "gsp.generalpricelist_id = ? AND gsp.product_id = ? AND gsp.sizedefinition_id = ? and trunc(gsp.startdate) <= trunc(?) ORDER BY gsp.startdate desc, gsp.volumeprice desc";

			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gpl.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			int i = 1;
			while (rs.next())
			{
				i = 1;
				gsp = new GeneralSalesPrice();
				gsp.setID(rs.getLong(i++));
				gsp.setStartDate(rs.getDate(i++));
				gsp.setPrice(rs.getDouble(i++));
				gsp.setVolume(rs.getInt(i++));
				gsp.setSystemUserID(rs.getLong(i++));
				gsp.setTimestamp(rs.getTimestamp(i++));
				gsp.setCreationUserID(rs.getLong(i++));
				gsp.setCreationTimestamp(rs.getTimestamp(i++));
				if (hasPriceRatification()) {
					gsp.setRatificationStartDate(rs.getDate(i++));
					gsp.setRatificationUserID(rs.getLong(i++));
					gsp.setRatificationTimestamp(rs.getTimestamp(i++));
				}
				long sizeBillingGroupID = rs.getLong(i++);
				if(!rs.wasNull()) {
					gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
				}
				gsp.setPriority(priority);
				gsp.setGeneralPriceList(gpl);
				al.add(gsp);
			}
			// Returns an empty list when nothing matches but null on error, whereas
			// findCustomerSalesPrices can return a partly filled list.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns a statement that is bound but not yet executed, or null if preparing or binding
	 * fails. The caller owns it and must close it.
	 */
	private PreparedStatement selectCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// This query has no ORDER BY, so when several rows start on or before date, which one
			// comes first is left to the database.
			String sqlStatement = "select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, " +
					"SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID from CUSTOMERSALESPRICE " +
					"where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and STARTDATE <= ? ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, etl.getCustomerID());
			stmt.setLong(i++, etl.getProduct().getID());
			stmt.setLong(i++, etl.getSizeDefinition().getID());
			stmt.setDate(i++, date);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}
	
	public PersistentObject findCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date)  throws ServerArchipelException {
		ResultSet rs = null;
		CustomerSalesPrice csp;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemSalesPrice(etl, date);
			// If selectCustomerEmblemSalesPrice returned null, this call throws. The catch below
			// turns that into a null result.
			rs = stmt.executeQuery();
			GenericPrice po = null;

			if (!rs.next())
				return null;

			csp = new CustomerSalesPrice(rs.getLong(1));
			csp.setPrice(rs.getDouble(2));
			csp.setStartDate(rs.getDate(3));
			// The customer id is taken from the emblem template rather than from
			// etl.getCustomerID(), which is the one bound in the query. The size definition is
			// rebuilt from column 6.
			csp.setCustomerID(etl.getEmblemTemplate().getCustomer().getID());
			csp.setProduct(etl.getProduct());
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			// Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP; SIZEDEFINITION_ID is column 6.
			csp.setSystemUserID(rs.getLong(4));
			csp.setTimestamp(rs.getTimestamp(5));
			po = csp;
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private ArrayList getAllCustomerSalesPrice(EmblemTemplateLine etl) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomerSalesPrice csp = null;
		ArrayList al = null;

		if(etl.getProduct() == null || etl.getSizeDefinition() == null)
			return new ArrayList();

		try {
			// This is the same layout as findCustomerSalesPrices but without VOLUMEPRICE and
			// without ordering, so column positions differ between the two readers.
			String sqlStatement =
				(new StringBuilder(
						"select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, "
					+ "SYSTEMUSER_ID, TIMESTAMP ").append(" , CREATIONUSER_ID \n")
					.append(" , CREATIONTIMESTAMP \n")
					.append(hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
					.append(" , SIZEBILLINGGROUP_ID \n")
					.append("from CUSTOMERSALESPRICE "))
					.append("where CUSTOMER_ID = ? and ")
					.append("PRODUCT_ID = ? and ")
					.append("SIZEDEFINITION_ID = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, etl.getCustomerID());
			stmt.setLong(2, etl.getProduct().getID());
			stmt.setLong(3, etl.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			al = new ArrayList (rs.getFetchSize());
			while (rs.next()) {
				int i = 1;
				csp = new CustomerSalesPrice (rs.getLong(i++));
				csp.setPrice(rs.getDouble(i++));
				csp.setStartDate(rs.getDate(i++));
				csp.setCustomerID(etl.getCustomerID());
				csp.setProduct(etl.getProduct());
				csp.setSizeDefinition(etl.getSizeDefinition());
				csp.setSystemUserID(rs.getLong(i++));
				csp.setTimestamp(rs.getTimestamp(i++));
				csp.setCreationUserID(rs.getLong(i++));
				csp.setCreationTimestamp(rs.getTimestamp(i++));
				if (hasPriceRatification()) {
					csp.setRatificationStartDate(rs.getDate(i++));
					csp.setRatificationUserID(rs.getLong(i++));
					csp.setRatificationTimestamp(rs.getTimestamp(i++));
				}
				long sizeBillingGroupID = rs.getLong(i++);
				if(!rs.wasNull()) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(csp.getSizeBillingGroup());
				}
				al.add(csp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	private GenericPrice findGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// selectGeneralEmblemSalesPrice is expected to select id, price, start date, user,
			// timestamp and size definition, in that column order.
			stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			GenericPrice po = null;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
			gsp.setPrice(rs.getDouble(2));
			gsp.setStartDate(rs.getDate(3));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(etl.getProduct());
			gsp.setSizeDefinition(new SizeDefinition (rs.getLong(6)));
			gsp.setSystemUserID(rs.getLong(4));
			gsp.setTimestamp(rs.getTimestamp(5));
			po = gsp;
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
