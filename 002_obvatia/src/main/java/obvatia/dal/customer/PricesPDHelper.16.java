package obvatia.dal.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOPriceUpdate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {


	ABSResourceBundle resPrice = null;

	/**
	 * Find a price for a given wearer employment at a given date in the
	 * prescribed mutation table (wearerempprice or wearerinvprice).
	 * Use it to determine the wearer employment / wearer inventory price.
	 * 
	 * @param wearerEmp
	 *            the wearer employment
	 * @param wearerInv
	 *            the wearer inventory
	 * @param date
	 *            the date
	 * @param searchPriorTo
	 *            if the prior price is to be searched
	 * @return the wearer employment / inventory price object
	 * 
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	@Override
	public PersistentObject findWearerPrice(WearerEmployment wearerEmp,
			WearerInventory wearerInv, Date date, boolean searchPriorTo)
					throws ServerArchipelException {

		// Exactly one of wearerEmp and wearerInv must be given. It decides both the table that is
		// queried and the type of the object that is returned.
		if (wearerEmp == null && wearerInv == null) {
			throw new IllegalArgumentException(
					"Wearer employment and wearer inventory must not be both null.");
		}

		if (wearerEmp != null && wearerInv != null) {
			throw new IllegalArgumentException(
					"Wearer employment and wearer inventory must not be both NOT null.");
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PersistentObject po = null;

		String sqlStatement = "";
		long id = 0;

		try {

			if (wearerEmp != null) {
				sqlStatement = "select wearerempprice_id, startdate, price "
						+ "from wearerempprice p "
						+ "	where p.weareremployment_id = ? ";
				id = wearerEmp.getID();
				po = new WearerEmpPrice();
				((WearerEmpPrice) po).setWearerEmployment(wearerEmp);
			}

			if (wearerInv != null) {
				sqlStatement = "select wearerinvprice_id, startdate, price "
						+ "from wearerinvprice p "
						+ "	where p.wearerinventory_id = ? ";
				id = wearerInv.getID();
				po = new WearerInvPrice();
				((WearerInvPrice) po).setWearerInventory(wearerInv);
			}

			// Without searchPriorTo the date is ignored and the newest price of all is returned,
			// including a future one.
			if (searchPriorTo) {
				sqlStatement += "and p.startdate <= ? ";
			}
			sqlStatement += "order by p.startdate desc ";

			stmt = con.prepareStatement(sqlStatement);

			// Parameter 2 exists only when the prior-date condition was appended.
			stmt.setLong(1, id);
			if (searchPriorTo) {
				stmt.setDate(2, date);
			}
			rs = stmt.executeQuery();

			// If no price exists, null is returned instead of the prepared po.
			if (!rs.next()) {
				return null;
			}

			po.setID(rs.getLong(1));
			if (wearerEmp != null) {
				((WearerEmpPrice) po).setStartDate(rs.getDate(2));
				((WearerEmpPrice) po).setPrice(rs.getDouble(3));
			}
			if (wearerInv != null) {
				((WearerInvPrice) po).setStartDate(rs.getDate(2));
				((WearerInvPrice) po).setPrice(rs.getDouble(3));
			}
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when the exception handler does not rethrow.
		return null;
	}

	// find GPL price by customer product size

	private PreparedStatement selectGeneralInsurancePrice(
			GeneralPriceList generalPriceList,
			CustomerProdSizeFM prodSizeFM, Date date)
					throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// most specific match first: exact size and finishing method, then the special size,
			// then the special finishing method, then both special
			String sqlStatement = "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ?  "
					+ "UNION ALL "
					+ "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ?  "
					+ "UNION ALL "
					+ "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ?  "
					+ "UNION ALL "
					+ "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? "
					+ "order by 8 asc, 3 desc";

			stmt = con.prepareStatement(sqlStatement);
			// The parameter order must match the four union branches exactly, five values per
			// branch, 20 in total.
			int index = 1;

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			// A special size ID acts as a wildcard row for any size of the product.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			return stmt;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Find general insurance price.
	 *
	 * @param generalPriceList
	 *            the general price list
	 * @param prodSizeFM
	 *            for the customer the specific product, sizedefinition, finishing method, used to
	 *            determine the price
	 * @param date
	 *            the date
	 * @return the generic price
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private GenericPrice findGeneralInsurancePriceForGPL(
			GeneralPriceList generalPriceList,
			CustomerProdSizeFM prodSizeFM, Date date)
					throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;

		GeneralInsurancePrice gip = new GeneralInsurancePrice();
		gip.setGeneralPriceList(generalPriceList);
		gip.setProduct(prodSizeFM.getProduct());
		gip.setSizeDefinition( prodSizeFM.getSizeDefinition());
		gip.setFinishingMethod(prodSizeFM.getFinishingMethod());

		try {
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, date);

			// The stmt is never null here, because any failure in the builder is handled and
			// rethrown by the exception handler before it could return null.
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			// set object on most detailed level
			gip.setID(rs.getLong(1));
			gip.setPrice(rs.getDouble(2));
			gip.setStartDate(rs.getDate(3));
			// The matched row may be a wildcard row, so the size and finishing method are taken
			// from the database instead of being left as requested.
			gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
			gip.setCreationTimestamp(rs.getTimestamp(9));
			gip.setCreationUserID(rs.getLong(10));
			po = gip;

			// set object on less detailed, inheriting
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Find the general insurance prices valid from the given date up to the end date.
	 *
	 * @param generalPriceList
	 *            the general price list
	 * @param prodSizeFM
	 *            for the customer the specific product, sizedefinition, finishing method
	 * @param date
	 *            the date
	 * @param endDate
	 *            the end date
	 * @return the generic prices
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private ArrayList<GenericPrice> findGeneralInsurancePriceForGPL(
			GeneralPriceList generalPriceList,
			CustomerProdSizeFM prodSizeFM, Date date, Date endDate)
					throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		GeneralInsurancePrice gip = null;

		try {
			// The query is bounded by the end date, so every price that starts inside the period
			// is returned as well as the one already running at its start.
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, endDate);

			rs = stmt.executeQuery();
			// Duplicates are removed according to GeneralInsurancePrice's equals and hashCode, so
			// the order of the returned list is not the query order.
			HashSet<GeneralInsurancePrice> result = new HashSet<GeneralInsurancePrice>();
			boolean found = false;

			// The prices come back ordered by match level, then newest start date first.
			// Collection stops after the first price that starts strictly before the requested
			// start date, because that price is still in force at the start of the period.
			// Example: with start 2020-03-01 and rows dated 2020-06-01, 2020-04-01 and 2020-01-01,
			// all three are kept and nothing after 2020-01-01 is read.
			while (rs.next() && !found) {
				gip = new GeneralInsurancePrice();
				gip.setGeneralPriceList(generalPriceList);
				gip.setProduct(prodSizeFM.getProduct());
				gip.setSizeDefinition( prodSizeFM.getSizeDefinition());
				gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
				// set object on most detailed level
				gip.setID(rs.getLong(1));
				gip.setPrice(rs.getDouble(2));
				gip.setStartDate(rs.getDate(3));
				gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
				gip.setCreationTimestamp(rs.getTimestamp(9));
				gip.setCreationUserID(rs.getLong(10));
				po = gip;

				// set object on less detailed, inheriting
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				result.add(gip);
				if (ABSUtil.compareSQLDates(gip.getStartDate(), date) < 0) {
					found = true;
				}
			}
			return new ArrayList<GenericPrice>(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Raises prices for every customer of the plant whose anniversary falls on or before
	 * checkDate. Each customer is processed through processCustomer, and the process fails as a
	 * whole if any customer fails.
	 */
	@Override
	public void priceUpdateAtAnniversaryDate(PersistentObject obj)
			throws ServerArchipelException {

		PlantProcess plantProcess = (PlantProcess) obj;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ScheduledProcessLogFile logAutomaticUpdate = null;
		ScheduledProcessLogFile logSignalList = null;

		long plantID = 0;
		double cpiPerc = 0;
		boolean isWearerInvPrice = false;
		boolean groupByRoute = false;
		int daysInAdvance = 0;

		Date checkDate = null;
		DTOPriceUpdate dtoPriceUpdate = new DTOPriceUpdate();

		boolean hasImageCare = false;
		boolean hasEasyCare = false;

		int settingLogDestination = -1;
		long absLogProcessJobID = -1;

		try {
			conn = Transaction.getConnection();

			if (plantProcess.getAbsLogProcessJob() != null) {
				absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
			}

			plantID = plantProcess.getPlant().getID();

			// The CPI percentage is rounded to 6 decimals so that repeated calculations produce
			// the same result.
			cpiPerc = ABSUtil.round(AppServer.getInstance().getFloatSettingValue(plantProcess.getPlant(),
					"CPI_INCREASEPERCENTAGE").floatValue(), 6);

			isWearerInvPrice = AppServer.getInstance().getBooleanSettingValue(plantProcess.getPlant(),
					"WEARERINVENTPRICE");

			daysInAdvance = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),
					"DAYSINADVANCEANNIVUPD");

			// checkDate is today plus the setting DAYSINADVANCEANNIVUPD. For example, a setting of
			// 14 run on 1 May gives 15 May, so anniversaries are picked up 14 days early.
			checkDate = new Date(Calendar.getInstance().getTime().getTime());
			checkDate = ABSUtil.getDatePlusDays(checkDate, daysInAdvance);

			hasImageCare = AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "IMAGECARE");
			hasEasyCare = AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "EASYCARE");

			groupByRoute = AppServer.getInstance().getBooleanSettingValue(plantProcess.getPlant(),
					"GROUPBYROUTEANNIVUPD");

			settingLogDestination = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),
					"LOGDESTINATION");

			logAutomaticUpdate = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName() + "s",
					ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID,
					settingLogDestination);
			logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13")
					+ " " + checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today")
					+ " + " + daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days")
					+ ")");
			logAutomaticUpdate.addMessageLine("");

			logSignalList = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName()
					+ "SignalList", ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID,
					settingLogDestination);
			logSignalList.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13") + " "
					+ checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today") + " + "
					+ daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days") + ")");
			logSignalList.addMessageLine("");
			logSignalList.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_2"));
			logSignalList.addMessageLine("");

			// When grouping by route, the header is written per route inside processCustomer
			// rather than once at the top.
			if (!groupByRoute) {
				writeHeaderLogSign(logSignalList);
			}

			// These instances are created once and handed to every processCustomer call, so they
			// are shared across customers and hold no per-call state of their own.
			ContractsPerCustomer contractsPerCustomer = new ContractsPerCustomer();
			ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer();
			Product product = new Product();
			SizeDefinition sizeDefinition = new SizeDefinition();
			WeighingCategoryPerCustomer weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
			WearerEmployment wearerEmployment = new WearerEmployment();
			WearerInventory wearerInventory = new WearerInventory();
			CustomerWashPrice customerWashPrice = new CustomerWashPrice();
			CustomerRentPrice customerRentPrice = new CustomerRentPrice();
			CustomerReplacementPrice customerReplacementPrice = new CustomerReplacementPrice();
			CustomerSalesPrice customerSalesPrice = new CustomerSalesPrice();
			CustomerWeightPrice customerWeightPrice = new CustomerWeightPrice();
			CustomerImageCarePrice customerImageCarePrice = new CustomerImageCarePrice();
			CustomerEasyCarePrice customerEasyCarePrice = new CustomerEasyCarePrice();
			WearerEmpPrice wearerEmpPrice = new WearerEmpPrice();
			WearerInvPrice wearerInvPrice = new WearerInvPrice();
			DefaultWearerPrice defaultWearerPrice = new DefaultWearerPrice();
			WearerFunction wearerFunction = new WearerFunction();


			stmt = preparePriceUpdateAtAnniversaryDateCustomer(conn, groupByRoute);
			int index = 1;
			// One plant ID is followed by four uses of checkDate. This must match the placeholders
			// in the customer query.
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, checkDate);
			stmt.setDate(index++, checkDate);
			stmt.setDate(index++, checkDate);
			stmt.setDate(index++, checkDate);

			rs = stmt.executeQuery();

			boolean success = true;
			while (rs.next()) {
				try {
					// call processCustomer through the Spring bean
					success = success && Main.getBean(PricesPDHelper.class).processCustomer(rs, cpiPerc, groupByRoute, dtoPriceUpdate,
							plantID, logAutomaticUpdate, logSignalList,
							contractsPerCustomer,
							productListPerCustomer,
							product,
							sizeDefinition,
							weighingCategoryPerCustomer,
							wearerEmployment,
							wearerInventory,
							customerWashPrice,
							customerRentPrice,
							customerReplacementPrice,
							customerSalesPrice,
							customerWeightPrice,
							customerImageCarePrice,
							customerEasyCarePrice,
							wearerEmpPrice,
							wearerInvPrice,
							defaultWearerPrice,
							wearerFunction,
							hasImageCare,
							hasEasyCare,
							isWearerInvPrice, checkDate);
				} catch (ServerArchipelException e) {
					// A failing customer marks the run as failed but does not stop the loop.
					success = false;
				}
			}

			// Throwing here routes to the rollback below, so a single failed customer rolls back
			// the work still open on this connection.
			if (!success) {
				throw new ServerArchipelException("Process Anniversary price update failed.");
			}
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
			// The logs are always closed, even after a rollback, so that partial runs leave a
			// readable log.
			try {
				if (logAutomaticUpdate != null) {
					logAutomaticUpdate.end();
				}
				if (logSignalList != null) {
					logSignalList.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
}
