package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
	ABSResourceBundle resServer = null;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
	private IPDFinishingMethod pdFinishingMethod;
	private PlantProcess plantProcess;
	private boolean hasPriceRatification;
	private String previousPlantCodeRatification = null;
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
	private IPDGeneralWashDiscount pdGeneralWashDiscount;
	private IPDGeneralRentDiscount pdGeneralRentDiscount;

	private PreparedStatement selectCustomerEasyCarePrice(
			ProductListPerCustomer plpc, Date refDate,
			boolean searchPriorTo, boolean searchAny)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "SELECT cecp.customereasycareprice_id,\n" +
					"       cecp.productlistpercustomer_id,\n" +
					"       cecp.price,\n" +
					"       cecp.startdate,\n" +
					"       cecp.systemuser_id,\n" +
					"       cecp.timestamp, 1\n" +
					"  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
					" where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
					"   and plpc.customer_id = ?\n" +
					"   and plpc.product_id = ?\n" +
					"   and plpc.sizedefinition_id = ? ";
			if (searchPriorTo) {
				sqlStatement = sqlStatement + "and cecp.startdate <= ? ";
			}
			if (searchAny) {
				// second branch looks up the price for the special "star" size
				sqlStatement = sqlStatement + " UNION ALL " +
						"SELECT cecp.customereasycareprice_id,\n" +
						"       cecp.productlistpercustomer_id,\n" +
						"       cecp.price,\n" +
						"       cecp.startdate,\n" +
						"       cecp.systemuser_id,\n" +
						"       cecp.timestamp, 2\n" +
						"  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
						" where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
						"   and plpc.customer_id = ?\n" +
						"   and plpc.product_id = ?\n" +
						"   and plpc.sizedefinition_id = ? ";
				if (searchPriorTo) {
					sqlStatement = sqlStatement + "and cecp.startdate <= ? ";
				}
				// Rows from the exact size carry sort key 1 and rows from the star size carry 2,
				// so ordering by column 7 first puts any exact-size price ahead of a star-size
				// price, and column 4 (startdate) descending then picks the newest. Only the first
				// row is read by the caller, so this order decides which price wins.
				sqlStatement = sqlStatement + "order by 7 asc, 4 desc";
			} else {
				// Without the star branch there is no sort key to order by, so only the newest
				// start date decides.
				sqlStatement = sqlStatement + "order by cecp.startdate desc";
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc
					.getSizeDefinition().getID());
			if (searchPriorTo) {
				stmt.setDate(index++, refDate);
			}
			// Parameters must be bound in the same order the placeholders were appended: the three
			// ids, the optional date, then the same for the star branch. Adding a condition to one
			// branch without matching it here shifts every later index.
			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// When the star size id cannot be read this binds -1, so the second branch simply
				// matches nothing and only the exact size is searched.
				stmt.setLong(index++, getSpecialSizeStarID());
				if (searchPriorTo) {
					stmt.setDate(index++, refDate);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors are handed to the handler and null is returned, so callers that execute the
			// result must expect a null statement.
			return null;
		}
		return stmt;
	}

	/**
	 * Returns the newest matching easy care price, optionally limited to start dates on or before
	 * refDate and optionally falling back to the star size, or null when none matches or the
	 * lookup fails.
	 */
	@Override
	public GenericPrice findCustomerEasyCarePrice(ProductListPerCustomer plpc,
			Date refDate, boolean searchPriorTo, boolean searchAny)
			throws ServerArchipelException {
		GenericPrice po = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = selectCustomerEasyCarePrice(plpc, refDate, searchPriorTo,
					searchAny);
			// A null statement from the builder throws here and ends up in the catch below, so the
			// method then returns null as if no price existed.
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			CustomerEasyCarePrice cecp = new CustomerEasyCarePrice(rs.getLong(1));
			// Only the id of the matched list entry is kept, because with the star branch the row
			// may belong to a different entry than the one passed in.
			cecp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(2)));
			cecp.setPrice(rs.getDouble(3));
			cecp.setStartDate(rs.getDate(4));
			po = cecp;
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			po = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}

	@SuppressWarnings("unused")
	private PreparedStatement preparePriceUpdateAtAnniversaryDateEasyCare(
			Connection conn) throws SQLException {
		return conn.prepareStatement("select plpc.productlistpercustomer_id, sd.sizedefinition_id," +
				"cecp.price, \n" +
				"       pro.code, \n" +
				PersistenceDelegate.getCFsDescriptionSubSelect("pro.PRODUCT_ID", "PRODUCT") +
				"      , sd.code, fm.code \n" +
				"  from customereasycareprice  cecp,\n" +
				"       productlistpercustomer plpc,\n" +
				"       product                pro,\n" +
				"       sizedefinition         sd, \n" +
				"       finishingmethod        fm \n" +
				" where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
				"   and plpc.product_id = pro.product_id\n" +
				"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
				"   and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
				"   and cecp.startdate < ?\n" +
				"   and cecp.startdate =\n" +
				"       (select max(y.startdate) --//      this is the maximum start date less than today\n" +
				"          from customereasycareprice y\n" +
				"         where y.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
				"           and y.startdate < ?)\n" +
				"   and not exists\n" +
				" (select x.customereasycareprice_id -- //   // there is no other price in the future\n" +
				"          from customereasycareprice x\n" +
				"         where x.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
				"           and x.startdate >= ?)\n" +
				"   and exists\n" +
				" (select z.productlistpercustomer_id --/ // plpc is active\n" +
				"          from productlistpercustomer z\n" +
				"         where cecp.productlistpercustomer_id = z.productlistpercustomer_id\n" +
				"           and z.dateactive <= ?\n" +
				"           and ? <= z.dateinactive)\n" +
				"   and plpc.customer_id = ?");
	}

	/**
	 * Returns the newest easy care price that started on or before the date for the list entry
	 * active on that date, with id -1 because only the price is filled in. Returns null when
	 * nothing matches or on error.
	 */
	public GenericPrice findEasyCarePrice(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, java.sql.Date date)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"  select price\n" +
							"  from customereasycareprice\n" +
							"  where productlistpercustomer_id =\n" +
							"                   (select plpc.productlistpercustomer_id\n" +
							"                    from productlistpercustomer plpc \n" +
							"                    where plpc.customer_id = ? and" +
							"                          plpc.product_id = ? and \n" +
							"                          plpc.sizedefinition_id = ? and \n" +
							"                          plpc.finishingmethod_id = ? and \n" +
							"                          ? >= plpc.dateactive and \n" +
							"                          ? < plpc.dateinactive)\n" +
							"  and startdate <= ?\n" +
							"  order by startdate desc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// The same date fills all three date placeholders: active from, active until and price
			// start.
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same lookup as the easy care price but against the insurance price table, with the same
	 * single-entry and date rules.
	 */
	public GenericPrice findPLPCInsurancePrice(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, java.sql.Date date)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try

		{
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"  select price\n" +
							"  from plpcinsuranceprice\n" +
							"  where productlistpercustomer_id =\n" +
							"                   (select plpc.productlistpercustomer_id\n" +
							"                    from productlistpercustomer plpc \n" +
							"                    where plpc.customer_id = ? and" +
							"                          plpc.product_id = ? and \n" +
							"                          plpc.sizedefinition_id = ? and \n" +
							"                          plpc.finishingmethod_id = ? and \n" +
							"                          ? >= plpc.dateactive and \n" +
							"                          ? < plpc.dateinactive)\n" +
							"  and startdate <= ?\n" +
							"  order by startdate desc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(
			long iCustomerID, long iProductID, long iSizeDefinitionID,
			long iFinishingMethodID, java.sql.Date iDate)
			throws ServerArchipelException {
		return pdPLPCInsurancePrice.findPLPCInsurancePriceForInvoiceLines(iCustomerID,
				iProductID, iSizeDefinitionID, iFinishingMethodID, iDate);
	}

	protected boolean hasImageCare() {
		Plant plant;
		boolean hasImageCare = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasImageCare = AppServer.getInstance().hasModule(
						plant.getCode(), "IMAGECARE");
			} catch (Exception e) {
				hasImageCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasImageCare;
	}

	protected boolean hasEasyCare() {
		Plant plant;
		boolean hasEasyCare = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasEasyCare = AppServer.getInstance().hasModule(
						plant.getCode(), "EASYCARE");
			} catch (Exception e) {
				hasEasyCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasEasyCare;
	}

	protected boolean hasCustomerInsurancePriceProduct() {
		Plant plant;
		boolean hasCustomerInsurancePriceProduct = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasCustomerInsurancePriceProduct = AppServer.getInstance()
						.hasModule(plant.getCode(),
								"CUSTOMERINSURANCEPRICEPRODUCT");
			} catch (Exception e) {
				hasCustomerInsurancePriceProduct = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasCustomerInsurancePriceProduct;
	}

	protected boolean hasBudgetProtection() {
		Plant plant;
		boolean hasBudgetProtection = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasBudgetProtection = AppServer.getInstance().hasModule(
						plant.getCode(), "BUDGETPROTECTION");
			} catch (Exception e) {
				hasBudgetProtection = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasBudgetProtection;
	}

	/**
	 * Returns -1 when the star size id cannot be read, which matches no stored id in the queries
	 * that use it.
	 */
	private long getSpecialSizeStarID() throws ServerArchipelException {
		long specialSizeID = -1;
		try {
			specialSizeID = pdSizeDefinition.getSizeStarID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return specialSizeID;
	}

	private long getSpecialFinishingMethodID()
			throws ServerArchipelException {
		long specialFinMethodID = -1;
		try {
			specialFinMethodID = pdFinishingMethod.getFinishingMethodStarID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return specialFinMethodID;
	}

	public GenericPrice findCustomerMinResValueAmount(ProductListPerCustomer plpc,
			Date refDate, boolean searchPriorTo)
			throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po;
		try {
			// Unlike the easy care lookup this binds the list entry id directly, so plpc must
			// already carry its id.
			stmt = selectCustomerMinResValueAmount(plpc, refDate, searchPriorTo);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			CustomerMinResValueAmount cmrva = new CustomerMinResValueAmount(rs.getLong(1));
			// The passed entry is attached instead of a new one built from the row, since the
			// query filters on exactly that entry.
			cmrva.setProductListPerCustomer(plpc);
			cmrva.setPrice(rs.getDouble(2));
			cmrva.setStartDate(rs.getDate(3));
			po = cmrva;
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}

	private PreparedStatement selectCustomerMinResValueAmount(ProductListPerCustomer plpc,
			Date refDate, boolean searchPriorTo)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id," +
					"       cmrva.amount," +
					"       cmrva.startdate," +
					"       cmrva.systemuser_id," +
					"       cmrva.timestamp, 1" +
					"  FROM customerminresvalueamount cmrva" +
					" where cmrva.productlistpercustomer_id = ? ";
			if (searchPriorTo) {
				sqlStatement = sqlStatement + "and cmrva.startdate <= ? ";
			}
			sqlStatement = sqlStatement + "order by cmrva.startdate desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, refDate);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}

	public ArrayList getAllCustomerMinResValueAmounts(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id," +
					"       cmrva.amount," +
					"       cmrva.startdate," +
					"       cmrva.systemuser_id," +
					"       cmrva.timestamp" +
					"  FROM customerminresvalueamount cmrva" +
					" where cmrva.productlistpercustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// The fetch size is only a hint used as the initial capacity; the list still grows as
			// rows are read. On error the method returns null when the failure happened before the
			// list was created, otherwise the rows read so far.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				CustomerMinResValueAmount cmrva = new CustomerMinResValueAmount(rs.getLong(1));
				cmrva.setPrice(rs.getDouble(2));
				cmrva.setStartDate(rs.getDate(3));
				cmrva.setSystemUserID(rs.getLong(4));
				cmrva.setTimestamp(rs.getTimestamp(5));
				cmrva.setProductListPerCustomer(plpc);
				al.add(cmrva);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Unlike the module checks above, this assumes a business unit or plant process is present and
	 * throws when neither is.
	 */
	private boolean hasPriceRatification() {
		String plantCode = plantProcess == null ? getSession()
				.getCurrentBusinessUnit().getPlant().getCode()
				: plantProcess.getPlant().getCode();
		// the result is cached per plant code
		if (plantCode != null && plantCode.equals(previousPlantCodeRatification))
			return hasPriceRatification;
		try {
			hasPriceRatification = AppServer.getInstance().hasModule(
					plantCode, "PRICERATIFICATION");
			previousPlantCodeRatification = plantCode;
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			hasPriceRatification = false;
			// Clearing the cached plant code makes the next call retry the lookup instead of
			// reusing the failed result.
			previousPlantCodeRatification = null;
		}
		return hasPriceRatification;

	}

	@Override
	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price)
			throws ServerArchipelException {
		IPersistenceDelegate<? extends GenericPrice> pd = null;
		// The flag chooses between the price and the discount delegate for the same type code. An
		// unknown type code yields no delegate and the call then does nothing.
		if (price) {
			pd = getGeneralPricePDForType(priceType);
		} else {
			pd = getGeneralDiscountPDForType(priceType);
		}
		if (pd != null) {
			pd.remove(genericPriceDiscount.getID());
		}
	}

	/**
	 * Only types 1, 2, 3, 4 and 9 have a price delegate; any other value returns null.
	 */
	private IPersistenceDelegate<? extends GenericPrice> getGeneralPricePDForType(int priceType) {
		switch (priceType) {
			case 1:
				return pdGeneralWashPrice;
			case 2:
				return pdGeneralRentPrice;
			case 3:
				return pdGeneralReplacementPrice;
			case 4:
				return pdGeneralSalesPrice;
			case 9:
				return pdGeneralInsurancePrice;
		}
		return null;
	}

	/**
	 * Only types 1 and 2 have a discount delegate; any other value returns null.
	 */
	private IPersistenceDelegate getGeneralDiscountPDForType(int priceType) {
		switch (priceType) {
			case 1:
				return pdGeneralWashDiscount;
			case 2:
				return pdGeneralRentDiscount;
		}
		return null;
	}

	//Retrieve the latest customer budget protection price valid on the specified date
	public GenericPrice findCustomerBudgetProtectionPrice(long customerID, long productID,
			long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GenericPrice cp = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CBGP.PRICE " +
					"  from CUSTOMERBGPROTECTIONPRICE CBGP " +
					" where CBGP.CUSTOMER_ID = ? " +
					"   and CBGP.PRODUCT_ID = ? " +
					"   and CBGP.SIZEDEFINITION_ID = ? " +
					"   and CBGP.PRICECOMPONENT = ? " +
					"   and CBGP.STARTDATE <= ? " +
					" order by CBGP.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setInt(index++, priceComponent);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			// Only the first row, the newest start date on or before the date, is used. When there
			// is no row or an error occurs the method returns null.
			if (rs.next()) {
				cp = new GenericPrice(-1);
				cp.setPrice(rs.getDouble(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}


}
