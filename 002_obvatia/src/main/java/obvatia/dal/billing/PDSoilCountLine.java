/*
 * Reads and writes soil count lines (per-product/size/finishing-method counts belonging to one
 * soil count) in the SOILCOUNTLINE table over the connection held by Transaction. The constructor
 * hands the insert, update and delete SQL to PDPOChild and sets the single-row LOAD query;
 * createOrStore binds parameters in the exact column order of the first two. The large loadAll
 * builds one query by concatenating optional select columns, joins and filters according to its
 * flags, then binds placeholders in the same order and reads columns back in that order, so any
 * change must be mirrored in all three places. A NULL in the converted, keypad or light-frame
 * counts is held in memory as -999 and written back as NULL.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistent mechanism for SoilCountLine.
 * 
 */
@Repository
public final class PDSoilCountLine extends PDPOChild<SoilCountLine> implements IPDSoilCountLine
{
	/**
	 * Used only to obtain the size ID that loadAll binds wherever a product list entry may match
	 * any size of a line.
	 */
	private IPDSizeDefinition pdSizeDefinition;


	/**
	 * The three statements passed to PDPOChild are the create, store and delete SQL; createOrStore
	 * depends on their placeholder order, with the create list opening with the new ID and the
	 * store list closing with the ID in its WHERE clause.
	 */
	public PDSoilCountLine()
	{
		super(
		/* CREATE */"insert into SOILCOUNTLINE " + "(soilcountline_id, soilcount_id, product_link_id, "
						+ "sizedefinition_link_id, finishingmethod_id, countconverted "
						+ "\t, countkeypad, countlightframe, countabused, soilweight, delayevenexchange, unrelatedloan "
						+ " , countrejected, countshortage, countcustomer "
						+ " , systemuser_id, timestamp "
						+ " , countheavysoil, countcleanreturn, processedsoilcount, processedheavysoil, processedcleanreturn) "
						+ "values (?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, "
						+ "?, ?, ?, ?, ?)",
				// Store
				"update SOILCOUNTLINE set " + "soilcount_id = ?, product_link_id = ?, sizedefinition_link_id = ?, "
						+ "finishingmethod_id = ?, " + " \t" + "countconverted = ?, countkeypad = ?, countlightframe = ?, "
						+ "countabused = ?, soilweight = ?, delayevenexchange = ?, " + " \t"
						+ "unrelatedloan = ?, countrejected = ?, countshortage = ?, countcustomer = ?, systemuser_id = ?, timestamp = ?, "
						+ " " + "countheavysoil = ?, countcleanreturn = ?, processedsoilcount = ?, processedheavysoil = ?, "
						+ "processedcleanreturn = ? " + "  " + "where soilcountline_id = ?",
				// DELETE
				"delete from SOILCOUNTLINE where soilcountline_id = ?");
		// Column order here differs from loadAll's select (converted, keypad, light frame come in
		// this order), and load reads by these fixed positions 1 to 22.
		LOAD = "select soilcountline_id, soilcount_id, product_link_id, "
				+ "sizedefinition_link_id, finishingmethod_id, countconverted "
				+ "\t, countkeypad, countlightframe, countabused, soilweight, delayevenexchange, unrelatedloan "
				+ " , countrejected, countshortage, countcustomer "
				+ "\t, systemuser_id, timestamp, countheavysoil, countcleanreturn "
				+ " " + ", processedsoilcount, processedheavysoil, processedcleanreturn" + " from SOILCOUNTLINE "
				+ "where soilcountline_id = ? ";
	}

	
	/**
	 * Loads every line of the given soil count with no criteria and none of the optional customer,
	 * circulation or cleanroom data.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException
	{
		return loadAll(null, parentID);
	}
	
	
	/**
	 * Delegates with the extra flags off, -1 for customer and distribution point IDs and a null
	 * date.
	 */
	@Override
	public ArrayList loadAll(SelectionCriteria sc, long parentID) throws ServerArchipelException
	{
		return loadAll(sc, parentID, false, -1L, -1L, null);
	}	
	

	/**
	 * Same as the full loader with no selection criteria and with internal-calculation and
	 * cleanroom options off.
	 */
	@Override
	public ArrayList loadAll(long parentID, boolean loadInfoForStrEvenReturn, long custID, long dipID, Date date) throws ServerArchipelException
	{
		return loadAll(null, parentID, loadInfoForStrEvenReturn, custID, dipID, date);	
	}
	
	
	/**
	 * Passes through to the ten-argument loader with internal calculation and cleanroom batch off
	 * and -1 for washing process and batch IDs.
	 */
	@Override
	public ArrayList loadAll(SelectionCriteria sc, long parentID, boolean loadInfoForStrEvenReturn, long custID, long dipID, Date date) throws ServerArchipelException
	{
		return loadAll(sc, parentID, loadInfoForStrEvenReturn, custID, dipID, date, false, false, -1, -1L);
	}
	
	
	/**
	 * Variant that lets the caller ask for the internal-calculation filter without selection
	 * criteria.
	 */
	@Override
	public ArrayList loadAll(long parentID, boolean loadInfoForStrEvenReturn, long custID, long dipID, Date date, boolean forInternalCalc) throws ServerArchipelException
	{
		return loadAll(null, parentID, loadInfoForStrEvenReturn, custID, dipID, date, forInternalCalc, false, -1, -1L);
	}


	/**
	 * Builds one SQL statement for all lines of soil count parentID, adding customer product list
	 * data (loadInfoForStrEvenReturn), circulating inventory, an internal-processing filter
	 * (forInternalCalc) and cleanroom batch quantities, parent product and weights
	 * (calledFromCleanroomBatch) as requested. Returns SoilCountLine objects ordered by product,
	 * size and finishing method. The date is used for every validity and adjustment comparison, so
	 * it must be given whenever the product list join or circulation columns are included.
	 */
	@Override
	public ArrayList loadAll(SelectionCriteria sc, long parentID, boolean loadInfoForStrEvenReturn, long custID, long dipID, Date date, boolean forInternalCalc,
			boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException
	{
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long customerID = custID;
		// Setting value 2 switches the circulating inventory column to a sum of rental adjustments
		// for the criteria's distribution point instead of the billing-method-based case
		// expression.
		int settingSoilCountCirc = AppServer.getIntSettingValue("SOILCOUNTCIRC");

		try
		{
			// Load customerID...
			if (customerID <= 0)
			{
				// Only when no customer ID is passed: the customer is derived from the
				// distribution point via its department; if dipID finds no row, customerID keeps
				// the passed value and the product list join then matches nothing.
				stmt = con.prepareStatement(" select d.customer_id from distributionpoint dp, department d \n " + 
						"where dp.distributionpoint_id = ? and dp.department_id = d.department_id ");
				stmt.setLong(1, dipID);
				rs = stmt.executeQuery();
				if (rs.next())
					customerID = rs.getLong(1);
				// Closed here because stmt and rs are reassigned for the main query below.
				DbUtils.close(rs, stmt);
			}

			boolean fromSoilCountEntryPerCons = false;
			long dipIDfromSCEPC = -1;
			if (sc != null)
			{
				// A "fromSoilCountEntryPerCons" condition in the criteria carries a distribution
				// point ID as a Long; its presence enables the rental-adjustment circulation
				// column.
				SelectionCriteria.ConditionObject condition = sc.getConditionForField("fromSoilCountEntryPerCons");
				if (condition != null)
				{
					dipIDfromSCEPC = (Long) condition.value;
					fromSoilCountEntryPerCons = true;
				}
			}

			if (!calledFromCleanroomBatch)
			{
				// The washing process filter below references PLPC, so it is forced off outside
				// cleanroom batch calls even if a washing process ID was passed.
				washingProcessID = -1L;
			}
			
			// Select list in fixed read order; the three description sub-selects (four with the
			// parent product) come before any other placeholder, which is why the language ID is
			// bound first.
			String sqlStatement = 
				 "select A.SOILCOUNTLINE_ID,A.SOILCOUNT_ID,A.PRODUCT_LINK_ID,A.SIZEDEFINITION_LINK_ID," 
				+"A.FINISHINGMETHOD_ID,A.COUNTLIGHTFRAME,A.COUNTKEYPAD,A.COUNTCONVERTED,A.COUNTABUSED,"
				+"A.DELAYEVENEXCHANGE,A.SOILWEIGHT, A.SYSTEMUSER_ID,A.TIMESTAMP, A.COUNTHEAVYSOIL," 
				+" A.COUNTCLEANRETURN,A.PROCESSEDSOILCOUNT, A.PROCESSEDHEAVYSOIL, A.PROCESSEDCLEANRETURN,"
				+"PRODUCT.CODE, PRODUCT.COLOR_ID, PRODUCT.SIZEBREAKDOWN, " + getCFsDescriptionSubSelect("A.PRODUCT_LINK_ID", "PRODUCT") + ","
				+(calledFromCleanroomBatch 
						? "PRODUCT.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID), " + getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT") +", "
						: "")
				+"SIZEDEFINITION.CODE," + getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ","
				+"FINISHINGMETHOD.CODE," + getCFsDescriptionSubSelect("A.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
				+"A.UNRELATEDLOAN, PRODUCT.THEORETICALWEIGHT, A.COUNTREJECTED, A.COUNTSHORTAGE, A.COUNTCUSTOMER "
				+ (calledFromCleanroomBatch 
						?" , (SELECT NVL(SUM(CBCC.QUANTITY), 0) \n"
						+"          FROM CLEANROOMBATCHCOUNTCONTENT CBCC, \n"
						+"               CLEANROOMBATCH             CB, \n"
						+"               CLEANROOMBATCHCUSTOMER     CBC \n"
						+"         WHERE CBCC.CLEANROOMBATCHCUSTOMER_ID = \n"
						+"               CBC.CLEANROOMBATCHCUSTOMER_ID \n"
						+"           AND CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID \n"
						+"           AND CBC.DISTRIBUTIONPOINT_LINK_ID = ?  \n"
						+"           AND CB.CLEANROOMBATCH_ID = ?  \n"
						+"           AND CBCC.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID \n"
						+"           AND CBCC.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_LINK_ID \n"
						+"           AND CBCC.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID \n"
						+"           AND CBCC.SOILCOUNT_ID = A.SOILCOUNT_ID) CLEANROOMQTY "
						: "");
			
			// Product-list columns: the ID, methods, merchandise type, price usage, the lowest
			// wash price ID whose type equals the bound value and the lowest whose type differs.
			if (loadInfoForStrEvenReturn )
			{
				sqlStatement += 
					", PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.SOILCOUNTMETHOD, PLPC.BILLINGMETHOD, PLPC.CHARGEWASHESONLYFORCOG, PRODUCT.TYPEOFMERCHANDISE,  "
					+ " PLPC.Inventorybillingtype, "
					+ " PLPC.PRICEUSAGE, \n "
					+ " (SELECT MIN(CWP.CUSTOMERWASHPRICE_ID) FROM CUSTOMERWASHPRICE CWP WHERE CWP.PRODUCTLISTPERCUSTOMER_ID = plpc.productlistpercustomer_id AND CWP.PRICETYPE = ?), \n"
					+ " (SELECT MIN(CWP.CUSTOMERWASHPRICE_ID) FROM CUSTOMERWASHPRICE CWP WHERE CWP.PRODUCTLISTPERCUSTOMER_ID = plpc.productlistpercustomer_id AND CWP.PRICETYPE <> ?), \n";
				
				// Circulation from rental adjustments up to the date for the criteria's
				// distribution point, matched on the exact product, size and finishing method of
				// the line.
				if(settingSoilCountCirc == 2 && fromSoilCountEntryPerCons)
				{				
					sqlStatement += " (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" + 
									"            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" + 
									"                  AND PLPD.DISTRIBUTIONPOINT_ID = ?  \n" + 
									"                  AND PLPD.PRODUCT_ID = A.PRODUCT_LINK_ID AND PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID AND PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID   \n" + 
									"                  AND R.ADJUSTMENTDATE <= ?) CircInventory, ";
				}
				else
				{
					// Without a matching product list entry, or when neither billing method branch
					// applies, the column holds -999; otherwise it sums rental adjustments up to
					// the date, or fixed rent quantities of delivery lines active on the date.
					sqlStatement += " (case  when plpc.PRODUCTLISTPERCUSTOMER_ID is null then -999 "
									+ " when PLPC.BILLINGMETHOD = ? AND PLPC.Inventorybillingtype = ? then (SELECT (coalesce(sum(RQA.QUANTITY), 0)) \n"
									+ " from  RENTALQTYADJUSTMENT RQA, \n"
									+ "       PRODUCTLISTPERDISTRIBPOINT PLPDP, \n"
									+ "       DISTRIBUTIONPOINT DIP, \n"
									+ "       DEPARTMENT DEP \n"
									+ " where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n"
									+ "   and DIP.DISTRIBUTIONPOINT_ID = ? \n"
									+ "   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
									+ "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
									+ "   and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
									+ "   and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
									+ "   and (PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) \n"
									+ "   and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
									+ "   and RQA.ADJUSTMENTDATE <= ?) \n"
									+ " when PLPC.BILLINGMETHOD = ? then    (select (coalesce(sum(sdl.fixedrentquantity), 0)) \n"
									+ "    from standarddeliveryline sdl, productlistperdistribpoint pd  \n"
									+ "    where sdl.dateactive <= ? and sdl.dateinactive > ? \n"
									+ "      and sdl.productlistperdistribpoint_id = pd.productlistperdistribpoint_id\n"
									+ "      and pd.product_id = PLPC.PRODUCT_ID \n"
									+ "       and (pd.sizedefinition_id = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) \n"
									+ "      and pd.finishingmethod_id = PLPC.FINISHINGMETHOD_ID \n"
									+ "      and pd.distributionpoint_id = ?)"
									+ " else -999 "
									+ " end) circulatingInventory, \n ";
				}
				// Both delivery-variation sub-selects share the same filters: one sums the
				// amounts, the other returns the largest reference; each yields a result only when
				// the entry's soil count method equals the bound value.
				sqlStatement += " PLPC.straightevenexchange, \n" 
							 + "    (case when plpc.soilcountmethod = ? then ("
							 + "         select nvl(sum(dv.amount), 0) "
							 + "          from deliveryvariations dv, reasoncode rc "
							 + "         where dv.distributionpoint_id = ? "
							 + "           and dv.deliverydate < ? "
							 + "           and dv.product_id = plpc.product_id "
							 + "           and (dv.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = ?) "
							 + "           and dv.finishingmethod_id = plpc.finishingmethod_id "
							 + "           and dv.adjustmentreason_id = rc.reasoncode_id "
							 + "           and rc.inventorytrigger = ? "
							 + "           and dv.processed = ? "
							 + "           and dv.amount < ?  "
							 + " ) else 0 end), "
							 + "    (case when plpc.soilcountmethod = ? then ("
							 + "         select max(dv.reference) "
							 + "          from deliveryvariations dv, reasoncode rc "
							 + "         where dv.distributionpoint_id = ? "
							 + "           and dv.deliverydate < ? "
							 + "           and dv.product_id = plpc.product_id "
							 + "           and (dv.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = ?) "
							 + "           and dv.finishingmethod_id = plpc.finishingmethod_id "
							 + "           and dv.adjustmentreason_id = rc.reasoncode_id "
							 + "           and rc.inventorytrigger = ? "
							 + "           and dv.processed = ? "
							 + "           and dv.amount < ?  "
							 + " ) else null end) ";
			}
			else if(fromSoilCountEntryPerCons && dipIDfromSCEPC > -1 && settingSoilCountCirc == 2)
			{
				// Adds only the circulation column when product list data is not requested but the
				// per-consumer criteria and setting 2 apply; it needs a non-negative distribution
				// point ID from the criteria.
				sqlStatement += ", (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" + 
												"            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" + 
												"                  AND PLPD.DISTRIBUTIONPOINT_ID = ?  \n" + 
												"                  AND PLPD.PRODUCT_ID = A.PRODUCT_LINK_ID AND PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID " + 
												"AND PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID   \n" + 
												"                  AND R.ADJUSTMENTDATE <= ?) CircInventory ";
			}
			
			if(calledFromCleanroomBatch)
			{
				// Weight candidates read later in this order to pick the line's soil weight:
				// product list entry, product size, then product.
				sqlStatement += ", PLPC.SOILWEIGHT, "
								+ "  (select PS.THEORETICALWEIGHT "
								+ "     from PRODUCTSIZE PS "
								+ "    where PS.PRODUCT_ID = PRODUCT.PRODUCT_ID "
								+ "      and PS.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID), "
								+ " PRODUCT.THEORETICALWEIGHT ";
			}

			// The product list entry is left-joined so lines without one still load; an entry with
			// the size-ID value bound here is used only when no entry for the exact size is active
			// on the date.
			sqlStatement += "FROM SOILCOUNTLINE A "
					+ (!loadInfoForStrEvenReturn && !calledFromCleanroomBatch 
							?"" 
							:" left outer join PRODUCTLISTPERCUSTOMER PLPC "
							+ "on \n"
							+ "PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = A.PRODUCT_LINK_ID and \n"
							+ "(PLPC.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID or \n"
							+ "  PLPC.SIZEDEFINITION_ID = ? and \n"
							+ "  (not exists (select PLPCa.PRODUCTLISTPERCUSTOMER_ID from \n"
							+ "                      PRODUCTLISTPERCUSTOMER PLPCa "
							+ "               where PLPCa.CUSTOMER_ID = ? \n"
							+ "                 and PLPCa.PRODUCT_ID = A.PRODUCT_LINK_ID\n"
							+ "                  and PLPCa.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID \n"
							+ "                  and PLPCa.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID\n"
							+ "                  and PLPCa.DATEACTIVE <= ? \n"
							+ "                  and PLPCa.DATEINACTIVE >= ?  ) ) ) and \n"
							+ "PLPC.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID and \n"
							+ "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? \n")
							+ ",PRODUCT,"
					+ "SIZEDEFINITION, FINISHINGMETHOD "
					+ "WHERE A.SOILCOUNT_ID = ? AND A.PRODUCT_LINK_ID = PRODUCT.PRODUCT_ID AND "
					+ "A.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND "
					+ "A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ";

			if (forInternalCalc)
			{
				// Keeps only lines whose product group activity is processed for this customer by
				// the session's business unit, either internally or as the processing unit.
				sqlStatement += " and ( exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG "
						+ " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
						+ " PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
						+ " PRODUCT.PRODUCT_ID = A.PRODUCT_LINK_ID and " 
						+ " CA.CUSTOMER_ID = ? and "
						+ " (CA.INTERNALPROCESSINGBU_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? )" + 
						")) ";
			}

			if (washingProcessID > 0)
			{
				// Matches the product list's washing process, falling back to the product's,
				// either directly or through an alternative listed for the requested process.
				sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, PRODUCT.WASHINGPROCESS_ID) = ? "
							+ "\t\t\tor exists"
							+ "        (select 1"
							+ "           from WASHINGPROCESSALTERNATIVE WPA"
							+ "          where WPA.WASHINGPROCESS_ID = ?"
							+ "            and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, PRODUCT.WASHINGPROCESS_ID)) ) " ;
			}
			
			sqlStatement +=	"ORDER BY A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID ";
					

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound strictly in text order of the assembled SQL; each conditional
			// block below mirrors the matching block above.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// One language ID per description sub-select in the base select list.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			
			if(calledFromCleanroomBatch)
			{
				// The parent product's description sub-select precedes the cleanroom quantity
				// sub-select; it can be bound here because it takes the same language value as the
				// other three.
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, dipID);
				stmt.setLong(index++, cleanroomBatchID);
			}
			
			if (loadInfoForStrEvenReturn)
			{
				// Price-type values for the two wash price sub-selects.
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 2);
				
				if(settingSoilCountCirc == 2 && fromSoilCountEntryPerCons)
				{
					stmt.setLong(index++, dipIDfromSCEPC);
					stmt.setDate(index++, date);
				}
				else
				{
					// Ten values for the case expression, in text order: billing method, inventory
					// billing type, distribution point, size ID, date, second billing method, two
					// dates, size ID and distribution point.
					stmt.setInt(index++, 3);
					stmt.setInt(index++, 0);
					stmt.setLong(index++, dipID);
					stmt.setLong(index++, sizeStarID);
					stmt.setDate(index++, date);
					stmt.setInt(index++, 1);
					stmt.setDate(index++, date);
					stmt.setDate(index++, date);
					stmt.setLong(index++, sizeStarID);
					stmt.setLong(index++, dipID);
				}
				
				// Seven values for each of the two delivery-variation sub-selects, identical for
				// both.
				stmt.setInt(index++, 0);
				stmt.setLong(index++, dipID);
				stmt.setDate(index++, date);
				stmt.setLong(index++, sizeStarID);
				stmt.setLong(index++, 3L);
				stmt.setString(index++, "N");
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 0);
				stmt.setLong(index++, dipID);
				stmt.setDate(index++, date);
				stmt.setLong(index++, sizeStarID);
				stmt.setLong(index++, 3L);
				stmt.setString(index++, "N");
				stmt.setInt(index++, 0);
			}
			else if(fromSoilCountEntryPerCons && dipIDfromSCEPC > -1 && settingSoilCountCirc == 2)
			{
				stmt.setLong(index++, dipIDfromSCEPC);
				stmt.setDate(index++, date);
			}

			if (loadInfoForStrEvenReturn || calledFromCleanroomBatch)
			{
				// Seven values for the product list join: customer, size ID, customer of the
				// not-exists check, then two dates there and two for the outer validity window.
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, sizeStarID);
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
			}
			// The soil count ID comes after all select-list and join placeholders because it is in
			// the WHERE clause.
			stmt.setLong(index++, parentID);

			if (forInternalCalc)
			{
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			if (washingProcessID > 0)
			{
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next())
			{
    			// idx walks the result columns in the same order as the select list; every
    			// optional block below must advance it even when the value is not used.
    			int idx = 1;
				long id = rs.getLong(idx++);
				SoilCountLine soilcountline = new SoilCountLine(id);
				soilcountline.setSoilCount(new SoilCount(rs.getLong(idx++)));
				soilcountline.setProduct(new Product(rs.getLong(idx++)));
				soilcountline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				soilcountline.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				soilcountline.setCountLightFrame(rs.getInt(idx++));
				// A NULL count is kept as -999 so createOrStore can write it back as NULL.
				if (rs.wasNull())
					soilcountline.setCountLightFrame(-999);
				soilcountline.setCountKeyPad(rs.getInt(idx++));
				if (rs.wasNull())
					soilcountline.setCountKeyPad(-999);
				soilcountline.setCountConverted(rs.getInt(idx++));
				if (rs.wasNull())
					soilcountline.setCountConverted(-999);
				soilcountline.setCountAbused(rs.getInt(idx++));
				soilcountline.setDelayedEvenExchange(rs.getInt(idx++));
				soilcountline.setSoilWeight(rs.getDouble(idx++));
				soilcountline.setSystemUserID(rs.getLong(idx++));
				soilcountline.setTimestamp(rs.getTimestamp(idx++));
				soilcountline.setCountHeavySoil(rs.getInt(idx++));
				soilcountline.setCountCleanReturn(rs.getInt(idx++));
				soilcountline.setProcessedSoilCount(rs.getInt(idx++));
				soilcountline.setProcessedHeavySoil(rs.getInt(idx++));
				soilcountline.setProcessedCleanReturn(rs.getInt(idx++));
				soilcountline.getProduct().setCode(rs.getString(idx++));

				// Only the color ID comes from the query; genericLoadInfo fills the rest of the
				// color.
				Color color = new Color(rs.getLong(idx++));
				genericLoadInfo(color);
				soilcountline.getProduct().setColor(color);
				soilcountline.getProduct().setSizeBreakDown("Y".equals(rs.getString(idx++)));
				
				// Descriptions are registered under the session language with type 'X'.
				soilcountline.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				if(calledFromCleanroomBatch)
				{
					// Parent product columns exist only in cleanroom mode, so reading them
					// elsewhere would shift every later index.
					soilcountline.getProduct().setParentProduct(new Product(rs.getLong(idx++)));
					soilcountline.getProduct().getParentProduct().setCode(rs.getString(idx++));
					soilcountline.getProduct().getParentProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				}
				
				soilcountline.getSizeDefinition().setCode(rs.getString(idx++));
				soilcountline.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				soilcountline.getFinishingMethod().setCode(rs.getString(idx++));
				soilcountline.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				// Unrelated loan is true only for the exact value "Y".
				soilcountline.setUnrelatedLoan(rs.getString(idx++).equals("Y"));
				soilcountline.getProduct().setTheoreticalWeight(rs.getDouble(idx++));

				soilcountline.setCountRejected(rs.getInt(idx++));
				soilcountline.setCountShortage(rs.getInt(idx++));
				soilcountline.setCountCustomer(rs.getInt(idx++));
				if(calledFromCleanroomBatch)
				{
					// Quantity already in the given cleanroom batch for this distribution point
					// and this line's product, size, finishing method and soil count; 0 when none.
					soilcountline.setCountInCurrentBatchQty(rs.getInt(idx++));
				}
				
				if (loadInfoForStrEvenReturn)
				{
					// When the left join found no product list entry the ID is NULL; the entry is
					// dropped and its three method columns skipped so idx stays aligned.
					ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
					if (rs.wasNull())
					{
						plpc = null;
						idx +=3;
					}
					else
					{
						plpc.setSoilCountMethod(rs.getInt(idx++));
						plpc.setBillingMethod(rs.getInt(idx++));
			            plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
					}
					soilcountline.setPlpc(plpc);
					soilcountline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

					// Inventory billing type, price usage and the two price IDs are read only with
					// an entry; without one the four columns are skipped.
					if(soilcountline.getPlpc() != null)
					{
						plpc.setInventoryBillingType(rs.getInt(idx++));
						soilcountline.getPlpc().setPriceUsage(rs.getInt(idx++));
						id = rs.getLong(idx++);
						if (!rs.wasNull())
						{
							// The first price ID becomes a one-element list under key 1 with price
							// type 2.
							ArrayList prcs = new ArrayList(1);
							GeneralWashPrice p = new GeneralWashPrice(id);
							p.setPriceType(2);
							prcs.add(p);
							soilcountline.getPlpc().setAllPrices(1, prcs);
						}
						id = rs.getLong(idx++);
						if (!rs.wasNull())
						{
							GeneralWashPrice p = new GeneralWashPrice(id);
							p.setPriceType(1);
							// The second price ID, type 1, is appended to the list from the first
							// ID when it exists, or starts a new list otherwise.
							if (soilcountline.getPlpc().getAllPrices(1) == null)
							{
								ArrayList prcs = new ArrayList(1);
								prcs.add(p);
								soilcountline.getPlpc().setAllPrices(1, prcs);
							}
							else
							{
								ArrayList prcs = soilcountline.getPlpc().getAllPrices(1);
								prcs.add(p);
								soilcountline.getPlpc().setAllPrices(1, prcs);
							}
						}
					}
					else
					{
						idx +=4;
					}
					// Read whether or not an entry exists; -999 when the case expression found no
					// applicable branch.
					soilcountline.setCirculatingInventory(rs.getInt(idx++));

					if(soilcountline.getPlpc() != null)
					{
						String strEvEx = rs.getString(idx++);
						// A NULL or blank flag counts as "N", so only "Y" turns straight even
						// exchange on.
						if (rs.wasNull() || strEvEx == null || strEvEx.trim().equals(""))
							strEvEx = "N";
						plpc.setStraightEvenExchange(strEvEx.equals("Y"));
						// The summed delivery-variation amount goes into SrcChargeRent and the
						// largest reference into location; both are skipped without an entry.
						plpc.setSrcChargeRent(rs.getInt(idx++));
						plpc.setLocation(rs.getString(idx++));
					}
					else
					{
						idx +=3;
					}
				}
				else if(fromSoilCountEntryPerCons && dipIDfromSCEPC > -1 && settingSoilCountCirc == 2)
				{
					// Only the circulation column was added in this mode, so it is the last column
					// read.
					soilcountline.setCirculatingInventory(rs.getInt(idx++));
				}
				
				if(calledFromCleanroomBatch)
				{
					// Cleanroom lines always get a product list object so the chosen soil weight
					// has somewhere to go, even without a matching entry.
					if(soilcountline.getPlpc() == null) soilcountline.setPlpc(new ProductListPerCustomer());
					
					double plpcSoilWeight = rs.getDouble(idx++);
					double productSizeWeight = rs.getDouble(idx++);
					double productWeight = rs.getDouble(idx++);
					double itemWeight = 0d;
					// JDBC returns 0 for NULL, so a missing or zero weight falls through; for
					// example 0, 0.35 and 0.4 give 0.35.
					if(plpcSoilWeight != 0)
					{
						itemWeight = plpcSoilWeight;
					}
					else if(productSizeWeight != 0)
					{
						itemWeight = productSizeWeight;
					}
					else
					{
						itemWeight = productWeight;
					}
					soilcountline.getPlpc().setSoilWeight(itemWeight);
				}

				al.add(soilcountline);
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
		return al;
	}


	/**
	 * Fills the given object from its own row by ID, then completes product, size definition and
	 * finishing method with genericLoadInfo.
	 */
	@Override
	public void load(SoilCountLine po) throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);

			SoilCountLine soilcountline = po;
			stmt.setLong(1, soilcountline.getID());
			rs = stmt.executeQuery();

			// No row for the ID is reported as a NO_DATA_FOUND SQLException, which then goes to
			// the handler below.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

			soilcountline.setSoilCount(new SoilCount(rs.getLong(2)));
			soilcountline.setProduct(new Product(rs.getLong(3)));
			soilcountline.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
			soilcountline.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
			soilcountline.setCountConverted(rs.getInt(6));
			if (rs.wasNull())
				soilcountline.setCountConverted(-999);
			soilcountline.setCountKeyPad(rs.getInt(7));
			if (rs.wasNull())
				soilcountline.setCountKeyPad(-999);
			soilcountline.setCountLightFrame(rs.getInt(8));
			if (rs.wasNull())
				soilcountline.setCountLightFrame(-999);
			soilcountline.setCountAbused(rs.getInt(9));
			soilcountline.setSoilWeight(rs.getDouble(10));
			soilcountline.setDelayedEvenExchange(rs.getInt(11));
			soilcountline.setUnrelatedLoan(rs.getString(12).equals("Y"));

			// Columns 13 to 22 follow the LOAD order: rejected, shortage, customer, user,
			// timestamp, then the heavy-soil, clean-return and processed counts.
			int idx = 13;
			soilcountline.setCountRejected(rs.getInt(idx++));
			soilcountline.setCountShortage(rs.getInt(idx++));
			soilcountline.setCountCustomer(rs.getInt(idx++));
            
			soilcountline.setSystemUserID(rs.getLong(idx++));
			soilcountline.setTimestamp(rs.getTimestamp(idx++));

			soilcountline.setCountHeavySoil(rs.getInt(idx++));
			soilcountline.setCountCleanReturn(rs.getInt(idx++));
			soilcountline.setProcessedSoilCount(rs.getInt(idx++));
			soilcountline.setProcessedHeavySoil(rs.getInt(idx++));
			soilcountline.setProcessedCleanReturn(rs.getInt(idx++));
						                                    
			// load
			genericLoadInfo(soilcountline.getProduct());
			genericLoadInfo(soilcountline.getSizeDefinition());
			genericLoadInfo(soilcountline.getFinishingMethod());
		}

		catch (Exception ex)
		{
														ExceptionHandlerServer.handle(ex);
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
	 * Description:
	 * 
	 * insert and update db Entity -
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
			boolean createOperation) throws SQLException
	{
		// Shared body of create and store: binds every column in the order of the insert or update
		// SQL given to the constructor, executes once and returns the new ID on create or 0 on
		// store. The statement must be the one prepared from the matching SQL.
		long id = 0;
		SoilCountLine soilcountline = (SoilCountLine) po;

		int index = 1;

		if (createOperation)
		{
			try
			{
				// The new ID is fetched from the table's sequence source before binding; any
				// failure there is turned into an SQLException with a localized message.
				id = getTableNextID(Transaction.getConnection(), "SOILCOUNTLINE");
			}
			catch (Exception ex)
			{
															throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
            
			stmt.setLong(index++, id);
			// The ID is set on the object before the insert runs, so the object carries it even if
			// executeUpdate then fails.
			po.setID(id);
		}

		// parentID is written as the soil count ID rather than taking it from the object.
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, soilcountline.getProduct().getID());
		stmt.setLong(index++, soilcountline.getSizeDefinition().getID());
		stmt.setLong(index++, soilcountline.getFinishingMethod().getID());
		// -999 in any of the three nullable counts is written as SQL NULL, the reverse of what the
		// loaders do.
		if (soilcountline.getCountConverted() == -999)
			stmt.setNull(index++, Types.NUMERIC); // null value
		else
			stmt.setInt(index++, soilcountline.getCountConverted());
		if (soilcountline.getCountKeyPad() == -999)
			stmt.setNull(index++, Types.NUMERIC); // null value
		else
			stmt.setInt(index++, soilcountline.getCountKeyPad());
		if (soilcountline.getCountLightFrame() == -999)
			stmt.setNull(index++, Types.NUMERIC); // null value
		else
			stmt.setInt(index++, soilcountline.getCountLightFrame());
        			
		stmt.setInt(index++, soilcountline.getCountAbused());
		stmt.setDouble(index++, soilcountline.getSoilWeight());
		stmt.setInt(index++, soilcountline.getDelayedEvenExchange());

		stmt.setString(index++, soilcountline.isUnrelatedLoan() ? "Y" : "N");
		stmt.setInt(index++, soilcountline.getCountRejected());
		stmt.setInt(index++, soilcountline.getCountShortage());
		stmt.setInt(index++, soilcountline.getCountCustomer());
		// User and timestamp always reflect this write: the passed user and the current time, not
		// the object's values.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		

		stmt.setInt(index++, soilcountline.getCountHeavySoil());
		stmt.setInt(index++, soilcountline.getCountCleanReturn());
		stmt.setInt(index++, soilcountline.getProcessedSoilCount());
		stmt.setInt(index++, soilcountline.getProcessedHeavySoil());
		stmt.setInt(index++, soilcountline.getProcessedCleanReturn());
                
		// On store the ID is the last placeholder because it sits in the WHERE clause.
		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// An update that touched no row means the line is gone and is reported as NO_DATA_FOUND;
		// an insert's count is not checked.
		if (!createOperation && rows == 0)
		{
												throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}


	@Override
	public long create(PreparedStatement stmt, long parentID, SoilCountLine po, long sysUserID) throws SQLException
	{
		// Creates through the shared binder and returns the ID it assigned.
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}


	@Override
	public void store(PreparedStatement stmt, long parentID, SoilCountLine po, long sysUserID) throws SQLException
	{
		// Updates through the shared binder; the 0 it returns is ignored.
		createOrStore(stmt, parentID, po, sysUserID, false);
	}


	@Override
	public long getParentID(PersistentObject po)
	{
		SoilCountLine soilcountline = (SoilCountLine) po;
		// The parent of a line is its soil count, so the object must have one set.
		return soilcountline.getSoilCount().getID();
	}


	@Override
	public String getErrorMessage(PersistentObject po)
	{
		SoilCountLine soilcountline = (SoilCountLine) po;
		// Identifies the line by product, size and finishing method codes, e.g. "SoilCountLine
		// P1/M/STD/" with a trailing slash.
		return "SoilCountLine " + soilcountline.getProduct().getCode() + 
				"/" + soilcountline.getSizeDefinition().getCode() + 
				"/" + soilcountline.getFinishingMethod().getCode() + "/";
	}


	/**
	 * Looks for an existing line in the same soil count with the same product, size, finishing
	 * method and unrelated-loan flag, returning its ID or -1.
	 */
	@Override
	public long getUnique(SoilCountLine po) throws ServerArchipelException
	{
		if(po == null)
		{
			// A null object has no key to look up and yields -1 without touching the database.
			return -1L;
		}
		
		SoilCountLine soilCountLine = po;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ? "
					+ "and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ? "
					+ "and UNRELATEDLOAN = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, soilCountLine.getSoilCount().getID());
			stmt.setLong(2, soilCountLine.getProduct().getID());
			stmt.setLong(3, soilCountLine.getSizeDefinition().getID());
			stmt.setLong(4, soilCountLine.getFinishingMethod().getID());
			stmt.setString(5, soilCountLine.isUnrelatedLoan() ? "Y" : "N");
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			// Only the first matching row's ID is returned.
			return rs.getLong(1);
		}
		catch (Exception e)
		{
																ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return -1;

	}


	/**
	 * Stores the keypad count of every given soil count line.
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void updateAllSCLines(ArrayList soilCountLines) throws ServerArchipelException
	{
		// Uses one prepared statement for the whole list, clearing parameters for each line and
		// running a separate update per line; only the keypad count, user and timestamp change. An
		// empty list runs no update, and an ID without a row updates nothing without error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			String sqlStatement = "update SOILCOUNTLINE set COUNTKEYPAD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "WHERE SOILCOUNTLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			for (Iterator it = soilCountLines.iterator(); it.hasNext();)
			{
				stmt.clearParameters();
				SoilCountLine soilcountline = (SoilCountLine) it.next();
				// -999 is written as NULL, as in createOrStore.
				if (soilcountline.getCountKeyPad() == -999)
					stmt.setNull(1, Types.NUMERIC); // null value
				else
					stmt.setLong(1, soilcountline.getCountKeyPad());
				// Every line is stamped with the session user and the current time.
				stmt.setLong(2, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, soilcountline.getID());
				stmt.executeUpdate();
			}

		}
		catch (Exception e)
		{
																ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * updateSoilCountLine() 
	 * 
	 * Update any field in the soilcountline. For being used with quick entry counting
	 * methods.  Returns soilcountline object with counter values required by quick 
	 * entry counts. 
	 * 
	 * @param slID 
	 * @param col (0 = Reject, 1 = Shortage, 2 = Customer, 3 = KeyPad, 4 = Abused)
	 * @param qty
	 * @return scl
	 * 
	 */
	@Override
    public SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException
	{
		// Adds qty to one counter chosen by col (0 rejects, 1 shortages, 2 customer, 3 keypad, 4
		// abused) rather than replacing it, so repeated quick entries accumulate. The session user
		// and current time are written as well, then a fresh object with only the ID is passed to
		// loadInfo and returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		SoilCountLine scl = new SoilCountLine(slID);
		
		try
		{
			String sqlStatement = null;
			
			switch(col)
			{
				case 0:  // Rejects
				{
					sqlStatement = 
						" update soilcountline scl " +
						"    set scl.countrejected = scl.countrejected + ?, scl.systemuser_id = ?, scl.timestamp = ?  " +
						" where scl.soilcountline_id = ? ";
					break;
				}
				case 1:  // Shortages
				{
					sqlStatement =
						" update soilcountline scl " +
						"    set scl.countshortage = scl.countshortage + ?, scl.systemuser_id = ?, scl.timestamp = ?  " +
						" where scl.soilcountline_id = ? ";
					break;
				}
				case 2:  // Customer direct
				{
					sqlStatement = 
						" update soilcountline scl " +
						"    set scl.countcustomer = scl.countcustomer + ?, scl.systemuser_id = ?, scl.timestamp = ?  " +
						" where scl.soilcountline_id = ? ";
					break;
				}
				case 3:  // Keypad
				{
					// Keypad and abused counts can be NULL, so coalesce treats NULL as 0: NULL
					// plus 5 becomes 5 instead of staying NULL.
					sqlStatement =
						"update soilcountline scl \n" +
						"set scl.countkeypad = coalesce(scl.countkeypad, 0) + ?, scl.systemuser_id = ?, scl.timestamp = ? \n" +
						"where scl.soilcountline_id = ? ";
					break;
				}
				case 4: // Abused
				{
					sqlStatement =
						"update soilcountline scl \n" +
						"set scl.countabused = coalesce(scl.countabused, 0) + ?, scl.systemuser_id = ?, scl.timestamp = ? \n" +
						"where scl.soilcountline_id = ? ";
					break;
				}
			}

			stmt = con.prepareStatement(sqlStatement);
			// One timestamp is taken per call and written to the row.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			stmt.setInt(1, qty);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, slID);
			stmt.executeUpdate();
			// Closed before loadInfo runs; the finally block closes it again.
			stmt.close();
			
			// Now load all relevant info into the soilcountline object for passing onto the quick entry soil count screen.
			loadInfo(scl);
		}
		catch (Exception e)
		{
																ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		
		return scl;
	}
	
	
	/**
	 * Loads the line together with the soil count's date, the distribution point, department and
	 * customer it belongs to (IDs and numbers) and the product, size and finishing method codes,
	 * walking soil count to distribution point to department to customer. When no row matches, the
	 * returned object carries only the given ID.
	 */
	@Override
	public SoilCountLine getLineForContactManager(long slID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SoilCountLine scl = new SoilCountLine(slID);
		
		try
		{
			String sqlStatement = 
				"select sc.soilcount_id, sc.countdate, \n" + 
    					"       dp.distributionpoint_id, dp.distributionpointnumber, \n" + 
    					"       d.department_id, d.departmentnumber, \n" + 
    					"       c.customer_id, c.customernumber, \n" + 
    					"       scl.product_link_id, p.code, \n" + 
    					"       scl.sizedefinition_link_id, s.code, \n" + 
    					"       scl.finishingmethod_id, f.code \n" + 
    					"from soilcount sc, distributionpoint dp, department d, customer c \n" + 
    					"     , soilcountline scl, product p, sizedefinition s, finishingmethod f \n" + 
    					"where sc.distributionpoint_link_id = dp.distributionpoint_id \n" + 
    					"      and dp.department_id = d.department_id \n" + 
    					"      and d.customer_id = c.customer_id \n" + 
    					"      and scl.soilcount_id = sc.soilcount_id \n" + 
    					"      and scl.product_link_id = p.product_id \n" + 
    					"      and scl.sizedefinition_link_id = s.sizedefinition_id \n" + 
    					"      and scl.finishingmethod_id = f.finishingmethod_id \n" + 
    					"      and scl.soilcountline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, slID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				scl.setSoilCount(new SoilCount(rs.getLong(idx++)));
				scl.getSoilCount().setCountDate(rs.getDate(idx++));
                scl.getSoilCount().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                scl.getSoilCount().getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                scl.getSoilCount().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                scl.getSoilCount().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                scl.getSoilCount().getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
                scl.setProduct(new Product(rs.getLong(idx++)));
                scl.getProduct().setCode(rs.getString(idx++));
                scl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                scl.getSizeDefinition().setCode(rs.getString(idx++));
                scl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                scl.getFinishingMethod().setCode(rs.getString(idx++));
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
		
		return scl;
	}
	
	
	/**
	 * Finds the delivery scheme of the standard delivery line active on date for the distribution
	 * point and product, size and finishing method. Active means dateactive is on or before the
	 * date and dateinactive after it; for a line running from the 1st to the 10th, the 10th no
	 * longer matches. Returns null when nothing is active and the first row when several are.
	 */
	@Override
	public DeliveryScheme getDeliverySchemeForSoilCountLine(Date date, long dipID, long prodID, long sizeID, long finMethID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryScheme ds = null;
		
		try
		{
			String sqlStatement = 
				"select sdl.deliveryscheme_id, ds.code, \n" + 
				"       (select dss.description from deliveryscheme_desc dss \n" + 
				"        where dss.deliveryscheme_id = ds.deliveryscheme_id and dss.language_id = ?) \n" + 
				"from standarddeliveryline sdl, productlistperdistribpoint plpd, deliveryscheme ds \n" + 
				"where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n" + 
				"      and sdl.dateactive <= ? and sdl.dateinactive > ? \n" + 
				"      and plpd.distributionpoint_id = ? \n" + 
				"      and plpd.product_id = ? and plpd.sizedefinition_id = ? and plpd.finishingmethod_id = ? \n" + 
				"      and ds.deliveryscheme_id = sdl.deliveryscheme_id ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, dipID);
			stmt.setLong(idx++, prodID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				ds = new DeliveryScheme(rs.getLong(idx++));
				ds.setCode(rs.getString(idx++));
				// The description comes from a sub-select in the session language and may be null
				// when no translation row exists.
				ds.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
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
		
		return ds;
	}

	
	/**
	 * getCountedAndProcessedForCustomer()
	 * 
	 * For a given customer, product / size / fin method combination and count date, returns the summed
	 * keypad count (only when it is not null) followed by the summed processed soil count.
	 * 
	 */
	@Override
	public ArrayList getCountedAndProcessedForCustomer(long customerId, Date countDate, 
			long productId, long sizeDefinitionId, long finishingMethodId, boolean unrelatedLoan) 
			throws ServerArchipelException
	{
		// Sums keypad and processed soil counts over all lines with the given key, count date and
		// unrelated-loan flag in soil counts processed by the session's business unit for the
		// customer, reached through the _Link tables.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try
		{
			String sqlStatement = 
			      "select sum(SCL.CountKeyPad),\n" +
                  "       sum(SCL.ProcessedSoilCount)\n" +
                  "  From SoilCountLine          SCL,\n" +
                  "       SoilCount              SC,\n" +
                  "       DistributionPoint_Link DP,\n" +
                  "       Department_Link        DEP\n" +
                  " Where SCL.SoilCount_ID = SC.SoilCount_ID\n" +
                  "   And SC.DistributionPoint_Link_ID = DP.DistributionPoint_Link_ID\n" +
                  "   And DP.Department_Link_ID = DEP.Department_Link_ID\n" +
                  "   And DEP.Customer_Link_ID = ?\n" +
                  "   And SC.ProcessBusinessUnit_ID = ?\n" +
                  "   And SC.CountDate = ?\n" +
                  "   And SCL.Product_Link_ID = ?\n" +
                  "   And SCL.SizeDefinition_Link_ID = ?\n" +
                  "   And SCL.FinishingMethod_ID = ?\n" +
                  "   And SCL.Unrelatedloan = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(idx++, countDate);		
			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, sizeDefinitionId);
			stmt.setLong(idx++, finishingMethodId);
			stmt.setString(idx++, unrelatedLoan ? "Y" : "N");
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY returns one row even when nothing matches, with NULL
			// sums in that case.
			if (rs.next())
			{
				al = new ArrayList();
				int sum = rs.getInt(1);
				// SQL SUM ignores NULLs and gives NULL when no keypad value is present; then the
				// keypad entry is left out, so the list holds only the processed sum, e.g. [0]
				// instead of [12, 10].
				if(!rs.wasNull())
				{
					al.add(sum);
				}
				// getInt turns a NULL processed sum into 0, so this entry is always added once the
				// row is read.
				al.add(rs.getInt(2));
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
		
		return al;
	}

	
}
