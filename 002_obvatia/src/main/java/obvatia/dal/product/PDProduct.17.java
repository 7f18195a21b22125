package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@SuppressWarnings("rawtypes")
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{

	private CustomerService customerService;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCluster pdCluster;
	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private IPDCustomer pdCustomer;


	@Override
	@SuppressWarnings("unchecked")
	public void loadInfoForPrintQueue(Product product, Language language)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = new StringBuilder(
					"select MODEL.PARENTPRODUCT_ID, PROD.CODE, ")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect(
									"MODEL.PARENTPRODUCT_ID", "PRODUCT"))
							.append(", MODEl.MODEL, ").append("MODEL.CODE, ")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect(
									"MODEL.PRODUCT_ID", "PRODUCT"))
							.append(", ").append("MODEL.FABRIC_ID, FABRIC.CODE, ")
							.append(PersistenceDelegate.getCFsDescriptionSubSelect(
									"MODEL.FABRIC_ID", "FABRIC"))
							.append(", ").append("MODEL.WASHINGPROCESS_ID, WP.CODE, WP.SORTCODE ")
							.append(", ").append("MODEL.Abccode, \r\n")
							.append("       MODEL.Legacyproductcode ")
							.append("from PRODUCT PROD, PRODUCT MODEL, FABRIC, WASHINGPROCESS WP ")
							.append("where MODEL.PRODUCT_ID = ? and ")
							.append("MODEL.PARENTPRODUCT_ID = PROD.PRODUCT_ID and ")
							.append("MODEL.FABRIC_ID = FABRIC.FABRIC_ID and ")
							.append("MODEL.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID ").toString();

			stmt = con.prepareStatement(sqlStatement);
			// The first three parameters are the language IDs used by the three description
			// sub-selects, in SELECT order; the product ID is the fourth because the WHERE clause
			// comes after them.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, language.getID());
			stmt.setLong(3, language.getID());
			stmt.setLong(4, product.getID());

			rs = stmt.executeQuery();
			// Exactly one row is expected for a model joined to its parent, fabric and washing
			// process; if any of those joins finds nothing, no row comes back and this throws.
			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			product.setParentProduct(new Product(rs.getLong(1)));
			product.getParentProduct().setCode(rs.getString(2));
			// The three descriptions are attached for the requested language only; other languages
			// are not loaded here.
			product.getParentProduct().addDescription(new DescriptionObject('X', language, rs.getString(3)));
			// The MODEL column is read as a flag; only the exact string "Y" counts as true, so
			// null or any other value gives false.
			product.setModel("Y".equals(rs.getString(4)));
			product.setCode(rs.getString(5));
			product.addDescription(new DescriptionObject('X', language, rs.getString(6)));
			product.setFabric(new Fabric(rs.getLong(7)));
			product.getFabric().setCode(rs.getString(8));
			product.getFabric().addDescription(new DescriptionObject('X', language, rs.getString(9)));
			product.setWashingProcess(new WashingProcess(rs.getLong(10)));
			product.getWashingProcess().setCode(rs.getString(11));
			product.getWashingProcess().setSortCode(rs.getString(12));
			product.setABCCode(rs.getString(13));
			product.setLegacyProductCode(rs.getString(14));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Inserts or updates the emblem data of a product in the DB
	 *
	 * @param conn connection to use
	 * @param obj the emblem product
	 * @param sysUserID modify user id (who is making the change)
	 * @param createOrStore true to insert, false to update
	 * @throws Exception if any error
	 */
	public void createOrStoreEmblemProduct(Connection conn, PersistentObject obj,
			long sysUserID, boolean createOrStore) throws Exception
	{
		EmblemProduct eProduct = (EmblemProduct) obj;
		PreparedStatement stmt = null;
		int index = 1;

		try
		{
			stmt = conn.prepareStatement(createOrStore
					? "insert into EMBLEMPRODUCT"
							+ "(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) "
							+ " values (?, ?, ?, ?, ?, ?, ?)"
					: "update EMBLEMPRODUCT "
							+ " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?,"
							+ "      BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
							+ " where PRODUCT_ID = ?");

			// The parameter order differs between the two statements: the insert takes PRODUCT_ID
			// first, the update takes it last in the WHERE clause, so index starts at 1 and only
			// moves on when a value is bound.
			if (createOrStore)
			{
				stmt.setLong(index++, eProduct.getID());
			}
			stmt.setInt(index++, eProduct.getEmblemType());

			// Font, text color and border color are optional; a null reference is stored as a
			// NUMERIC null, not as ID 0.
			if (eProduct.getFont() == null)
			{
				stmt.setNull(index++, Types.NUMERIC);
			}
			else
			{
				stmt.setLong(index++, eProduct.getFont().getID());
			}

			if (eProduct.getTextColor() == null)
			{
				stmt.setNull(index++, Types.NUMERIC);
			}
			else
			{
				stmt.setLong(index++, eProduct.getTextColor().getID());
			}

			if (eProduct.getBorderColor() == null)
			{
				stmt.setNull(index++, Types.NUMERIC);
			}
			else
			{
				stmt.setLong(index++, eProduct.getBorderColor().getID());
			}
			stmt.setLong(index++, sysUserID);
			// The row is stamped with the application server's clock at the time of the call, not
			// the database's.
			stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

			if (!createOrStore)
			{
				stmt.setLong(index++, eProduct.getID());
			}
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void removeEmblemProduct(Connection conn, PersistentObject obj) throws Exception
	{
		EmblemProduct eProduct = (EmblemProduct) obj;
		// The text color ID is read before the emblem row is deleted; a null text color throws
		// here, before anything is removed.
		long textColorID = eProduct.getTextColor().getID();

		PreparedStatement stmt = null;

		try
		{

			// The emblem row is deleted before the color it points to, so the reference is gone by
			// the time the color row is removed.
			stmt = conn.prepareStatement("delete from EMBLEMPRODUCT where PRODUCT_ID = ?");
			stmt.setLong(1, eProduct.getID());
			stmt.executeUpdate();

			// Closed explicitly because the variable is reused for the second statement, and the
			// finally block closes only the last one.
			stmt.close();

			stmt = conn.prepareStatement("delete from color where color_id = ?");
			stmt.setLong(1, textColorID);
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * When a product moves to another product group, this gives customers who list the product or
	 * one of its variants under the old group a link to the new group. If the activity changed
	 * too, their customer activities are copied to the new activity.
	 */
	@SuppressWarnings("unchecked")
	protected void createPgpcAndCustomerActivities(Product product)
			throws ServerArchipelException
	{
		getSession().getSysUserProfile().getObjectID();
		long newPGID = product.getProductGroup().getID();
		long oldPGID = -1;
		long newActivityID = -1;
		long oldActivityID = -1;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = obvatia.dal.Transaction.getConnection();
			// Retrieve old product group
			String sqlStatement = "SELECT PG.PRODUCTGROUP_ID, PG.ACTIVITY_ID"
					+ " from PRODUCT, PRODUCTGROUP PG " + " WHERE PRODUCT_ID = ? "
					+ "and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			// If the product is not found, oldPGID stays -1. The method then goes on unless the
			// new group ID is also -1.
			if (rs.next())
			{
				oldPGID = rs.getLong(1);
				oldActivityID = rs.getLong(2);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// Nothing to do when the group is unchanged; the following steps apply only on a real
			// move.
			if (oldPGID == newPGID)
			{
				return;
			}

			// Retrieve activity of the new product group
			sqlStatement = "select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, newPGID);
			rs = stmt.executeQuery();
			// A missing group leaves newActivityID at -1, which then never equals a real old
			// activity ID.
			if (rs.next())
			{
				newActivityID = rs.getLong(1);
			}
			DbUtils.close(rs, stmt);

			// Select customers that have the old product group but not
			// the new one
			sqlStatement = "select PGPC.CUSTOMER_ID\n"
					+ "               from PRODUCTGROUPPERCUSTOMER PGPC\n"
					+ "              where PGPC.PRODUCTGROUP_ID = ?\n"
					+ "                and not exists (select X.PRODUCTGROUP_ID\n"
					+ "                                  from PRODUCTGROUPPERCUSTOMER X\n"
					+ "                                 where X.PRODUCTGROUP_ID = ?\n"
					+ "                                   and X.CUSTOMER_ID = PGPC.CUSTOMER_ID)\n"
					+ "                and exists (select distinct X.PRODUCT_ID\n"
					+ "                              from PRODUCTLISTPERCUSTOMER X\n"
					+ "                             where X.CUSTOMER_ID = PGPC.CUSTOMER_ID\n"
					+ "                               and (X.PRODUCT_ID = ? or exists (select PRODUCT_ID\n"
					+ "                                                                  from PRODUCT\n"
					+ "                                                                 where PARENTPRODUCT_ID = ?\n"
					+ "                                                                   and PRODUCT_ID != PARENTPRODUCT_ID)))";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, oldPGID);
			stmt.setLong(2, newPGID);
			stmt.setLong(3, product.getID());
			stmt.setLong(4, product.getID());

			rs = stmt.executeQuery();
			while (rs.next())
			{
				long customerID = rs.getLong(1);
				// add new PGPC for this customer
				// - don't add new PGPC in case current one exists
				if (pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPGID,
						customerID))
				{
					continue;
				}
				ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
				pg.setProductGroup(new ProductGroup(newPGID));
				pg.setCustomer(new Customer(customerID));
				pg.setActive(true);
				try
				{
					genericCreate(pg, false);
				}
				catch (Exception ex)
				{
					// A failed insert is logged and skipped so the remaining customers are still
					// processed.
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() + " "
							+ newPGID + "/" + customerID);
				}
			}
			DbUtils.close(rs, stmt);

			// copy the customer activities of the old activity to the new
			// activity for customers of the new product group
			if (oldActivityID == newActivityID)
			{
				return;
			}

			// Each old activity row is copied to the new activity, keeping its business units,
			// cut-off date and frequency. This happens only if the customer has no row for the new
			// activity yet and the old process business unit also supports the new activity.
			sqlStatement = "select  newPGPC.CUSTOMER_ID, oldCA.PROCESSBUSINESSUNIT_ID , oldCA.INVOICEBUSINESSUNIT_ID, oldCA.CUTOFFDATE, oldCA.INVOICEFREQUENCY_ID"
					+ " FROM PRODUCTGROUPPERCUSTOMER newPGPC, CUSTOMERACTIVITIES oldCA "
					+ " WHERE newPGPC.CUSTOMER_ID = oldCA.CUSTOMER_ID"
					+ " AND oldCA.ACTIVITY_ID = ? and newPGPC.PRODUCTGROUP_ID = ? and "
					+ " NOT EXISTS (SELECT x.ACTIVITY_id from CUSTOMERACTIVITIES x "
					+ " WHERE x.ACTIVITY_ID = ? AND "
					+ " x.CUSTOMER_ID = newPGPC.CUSTOMER_ID "
					+ " ) AND "
					+ " EXISTS (SELECT newBUA.ACTIVITY_id from BUSINESSUNITACTIVITIES newBUA "
					+ " WHERE newBUA.ACTIVITY_ID = ? AND "
					+ " newBUA.BUSINESSUNIT_ID = oldCA.PROCESSBUSINESSUNIT_ID) ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, oldActivityID);
			stmt.setLong(2, newPGID);
			stmt.setLong(3, newActivityID);
			stmt.setLong(4, newActivityID);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				CustomerActivities cua = new CustomerActivities();
				cua.setActivity(new Activity(newActivityID));
				cua.setCustomer(new Customer(rs.getLong(1)));
				cua.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
				cua.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(3)));
				cua.setFinalInvoiceCreated(false);
				cua.setCutOffDate(rs.getDate(4));
				cua.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(5)));
				try
				{
					// Failed inserts here are ignored, so a customer whose copy fails simply has
					// no row for the new activity.
					genericCreate(cua, false);
				}
				catch (Exception ex)
				{
				}
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Links one customer to the product's group and makes sure the customer has a customer
	 * activity for that group's activity. The group is read from the database when the product has
	 * none.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void createPgpcAndCustomerActivities(Product product, Customer customer)
			throws ServerArchipelException
	{
		long newPGID = product.getProductGroup() != null
				? product.getProductGroup().getID() : -1L;
		// -1 marks a product without a group; the group is then loaded by product ID and set on
		// the product, and stays -1 if nothing is found.
		if (newPGID == -1L)
		{
			String sqlStatementPG = "SELECT PRODUCT.PRODUCTGROUP_ID FROM PRODUCT WHERE 0 = 0 ";

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCT.PRODUCT_ID",
					1, product.getID(),
					9);
			newPGID = ABSUtil.toLong(
					selectOneColumnGeneric(Transaction.getConnection(),
							sqlStatementPG, sc),
					-1L);
			product.setProductGroup(new ProductGroup(newPGID));
		}
		long newActivityID = -1;
		boolean hasInvoicePerActivity = false, hasBM2Excess = false;
		try
		{
			// If the module check fails, it counts as absent, so the standard cut-off logic is
			// used.
			hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot check module INVOICEPERACTIVITY");
			hasInvoicePerActivity = false;
		}

		try
		{
			hasBM2Excess = AppServer.getInstance().hasModule("BM2EXCESS");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Cannot check module BM2EXCESS");
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = obvatia.dal.Transaction.getConnection();

			if (product.getProductGroup().getActivity() == null)
			{
				// Retrieve activity of the new product group
				String sqlStatement = "SELECT PG.ACTIVITY_ID from PRODUCTGROUP PG"
						+ " WHERE PG.PRODUCTGROUP_ID =?";

				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, newPGID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					newActivityID = rs.getLong(1);
				}
				DbUtils.close(stmt);
			}
			else
			{
				newActivityID = product.getProductGroup().getActivity().getID();
			}
			ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
			pg.setProductGroup(new ProductGroup(newPGID));
			pg.setCustomer(customer);
			pg.setActive(true);
			// An existing link makes this insert fail; the failure is swallowed so the activity
			// step still runs.
			try
			{
				genericCreate(pg, false);
			}
			catch (Exception e)
			{

			}

			long existingProcessBUID = -1;

			String sqlStatement = "select ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? and ca.activity_id = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, newActivityID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				existingProcessBUID = rs.getLong(1);
			}
			DbUtils.close(stmt);
			DbUtils.close(rs);

			// -1 means no customer activity exists yet for this customer and activity; an existing
			// one is left untouched.
			if (existingProcessBUID == -1)
			{
				CustomerActivities cua = new CustomerActivities();
				cua.setActivity(new Activity(newActivityID));
				cua.setCustomer(customer);
				cua.setProcessBusinessUnit(
						new BusinessUnit(customer.getDefaultBU().getID()));
				// get info from business unit activities for direct invoice
				// for rent or all
				ArrayList cutOffDateAndInvoicingBU = null;

				if (customer.isDirectInvAllServices())
				{
					cutOffDateAndInvoicingBU = pdCustomerActivities
							.getCutOffDateAndInvoicingBU(customer.getID());
				}

				// Index 1 of the list is the invoicing business unit and index 0 the cut-off date.
				if (cutOffDateAndInvoicingBU != null)
				{
					cua.setInvoiceBusinessUnit(new BusinessUnit(
							(Long) cutOffDateAndInvoicingBU.get(1)));
				}
				else
				{
					cua.setInvoiceBusinessUnit(
							new BusinessUnit(customer.getDefaultInvoiceBU().getID()));
				}

				cua.setFinalInvoiceCreated(false);
				InvoiceFrequency invoiceFreq = pdCustomer
						.getCustomerDefaultFrequency(customer.getID());
				// A customer activity cannot be created without a frequency, so this aborts
				// instead of storing one without it.
				if (invoiceFreq == null)
				{
					throw new ServerArchipelException(
							"Invoice Frequency of Customer Activity related must be not null!",
							"");
				}
				cua.setInvoiceFrequency(invoiceFreq);
				try
				{
					Date dateActivitiesCombined = null;
					if (customer.isDirectInvAllServices())
					{
						if (cutOffDateAndInvoicingBU != null)
						{
							dateActivitiesCombined = (Date) cutOffDateAndInvoicingBU.get(0);
						}
						else
						{
							// Without business unit data, the cut-off is the day before the
							// customer became active, e.g. active on the 10th gives a cut-off on
							// the 9th.
							dateActivitiesCombined = ABSUtil.getDatePlusDays(
									customer.getDateActive(), -1);
						}
					}
					else
					{
						dateActivitiesCombined = ABSUtil.fromLongToDate(
								customerService.getCutOffDate(customer.getID(),
										customer.getDefaultInvoiceBU().getID(), false,
										invoiceFreq, hasInvoicePerActivity, false));
						SelectionCriteria sc = new SelectionCriteria();

						sc.addCondition("customer_id",
								1,
								customer.getID(),
								9);
						sc.addCondition("invoicebusinessunit",
								1,
								customer.getDefaultInvoiceBU().getID(),
								9);
						ArrayList data = genericGetAll(sc, CustomerActivities.class);

						// Only the first activity on this invoice business unit, with a valid
						// frequency, gets the invoice-per-activity default. Later ones keep the
						// computed date.
						if (hasInvoicePerActivity && invoiceFreq.getID() != -1
								&& data.size() < 1)
						{
							int clusterFinancialYearStart = pdCluster
									.getClusterFinancialYearStart(customer.getID(),
											invoiceFreq.getID());
							// A cluster financial year starting at 1 is treated as a calendar
							// year; any other start value marks a shifted financial year.
							boolean clusterFinancial = !(clusterFinancialYearStart == 1);
							dateActivitiesCombined = InvoiceFrequency
									.getDefaultCutOffDateForInvoicePerActivity(
											dateActivitiesCombined,
											invoiceFreq.getInvoiceFrequencyNumber(),
											clusterFinancial, clusterFinancialYearStart);
						}
						else if (dateActivitiesCombined == null)
						{
							// With the BM2EXCESS module and a non-zero rent period, the cut-off is
							// the last day of the month before activation. For example, activation
							// in March gives the end of February.
							if (hasBM2Excess && customer.getRentPeriod() != 0)
							{
								dateActivitiesCombined = ABSUtil.getLastMonthDate(
										ABSUtil.getDatePlusMonths(
												customer.getDateActive(), -1));
							}
							else
							{
								dateActivitiesCombined = ABSUtil.getDatePlusDays(
										customer.getDateActive(), -1);
							}
						}
					}
					// If the date logic throws, the exception is handled and the activity is still
					// inserted below, without a cut-off date having been set.
					cua.setCutOffDate(dateActivitiesCombined);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				try
				{
					genericCreate(cua, false);
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}

	}

}
