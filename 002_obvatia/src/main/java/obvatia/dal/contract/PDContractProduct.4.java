package obvatia.dal.contract;

import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {

	/**
	 * Lists the contract products of one contract that are valid on the route date and available
	 * at the plant. The list never comes back null and is empty when nothing matches. Database
	 * errors are passed to ExceptionHandlerServer rather than thrown from here, and whatever was
	 * collected is still returned.
	 */
	@Override
	public List<RSContractProdDTO> getAllRSContractProductsForRA(long customerID, long contractID, Date routeDate,
			long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<RSContractProdDTO> rsContractProdDTOs = new ArrayList<>();
		try {
			sqlStatement = " select CP.CONTRACTPRODUCT_ID,\n"
					+ "        CP.PRODUCT_ID,\n"
					+ "        CP.FINISHINGMETHOD_ID,\n"
					+ "        CP.SIZEDEFINITION_ID,\n"
					+ "        (case\n"
					+ "          when CPM.CUSTOMDESCRIPTION is not null then\n"
					+ "           CPM.CUSTOMDESCRIPTION\n"
					+ "          else\n"
					+ "           NVL((select PD.DESCRIPTION\n"
					+ "                 from PRODUCT_DESC PD\n"
					+ "                where PD.PRODUCT_ID = P.PRODUCT_ID\n"
					+ "                  and PD.LANGUAGE_ID = ?),\n"
					+ "               P.CODE)\n"
					+ "        end) as DESCRIPTION,\n"
					+ "        C.CONTRACT_ID,\n"
					+ "        CPB.MINIMUMTURNAROUND,\n"
					+ "        (case\n"
					+ "          when CPAB.SRCPERCENTAGESOILCOUNT > 0 then\n"
					+ "           CPAB.SRCPERCENTAGESOILCOUNT\n"
					+ "          when CPAB.SRCPERCENTAGEINVENTORY > 0 then\n"
					+ "           CPAB.SRCPERCENTAGEINVENTORY\n"
					+ "          when CPAB.SRCPERCENTAGEBILLEDQTY > 0 then\n"
					+ "           CPAB.SRCPERCENTAGEBILLEDQTY\n"
					+ "          else\n"
					+ "           null\n"
					+ "        end) as SRC,\n"
					+ "        (case\n"
					+ "          when exists\n"
					+ "           (select *\n"
					+ "                  from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG\n"
					+ "                 where PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID\n"
					+ "                   and CP.PRODUCT_ID = PS.PRODUCT_ID\n"
					+ "                   and CP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID\n"
					+ "\t\t\t\t\t\t\t\t\t\tand SBG.STANDARD = 'N') then\n"
					+ "           'Y'\n"
					+ "          else\n"
					+ "           'N'\n"
					+ "        end) as SIZEBILLINGGROUP,\n"
					+ "        P.MOUNTINGPRODUCT,\n"
					+ "       CPOD.STRAIGHTEVENEXCHANGE,\n"
					+ "       CPOD.DELAYEDEVENEXCHANGE,\n"
					+ "       P.TYPEOFMERCHANDISE,\n"
					+ "       CPB.BILLINGMETHOD,\n"
					+ "\t\t\t\tCPB.INVENTORYBILLINGTYPE,\n"
					+ "       CPB.CHANGESPERWEEK,\n"
					+ "\t\t\t\tCPB.RENTPRICEPERFREQUENCY,\n"
					+ "\t\t\t\tCPB.PRICEUSAGE\n"
					+ ",       CPOD.CODEUNIQUELY"
					+ "    from PRODUCT P\n"
					+ "   left join PLANTPRODUCT PP\n"
					+ "     on P.PRODUCT_ID = PP.PRODUCT_ID\n"
					+ "   join CONTRACTPRODUCT CP\n"
					+ "     on P.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTADDBILLING CPAB\n"
					+ "     on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   join CONTRACT C\n"
					+ "     on C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+ "   left join CONTRACTPRODUCTBILLING CPB\n"
					+ "     on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
					+ "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTORDERDELIVERY CPOD\n"
					+ "   on CP.CONTRACTPRODUCT_ID = CPOD.CONTRACTPRODUCT_ID\n"
					+ "  where (P.PRODUCT_ID = PP.PRODUCT_ID or not exists\n"
					+ "         (select 1 from PLANTPRODUCT PP2 where PP2.PLANT_ID = ?))\n"
					+ "    and exists (select 1\n"
					+ "           from PRODUCTGROUP PG\n"
					+ "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
					+ "            and PG.ACTIVITY_ID in\n"
					+ "                (select ACT.ACTIVITY_ID\n"
					+ "                   from ACTIVITY ACT, CUSTOMERACTIVITIES CA, PLANT PL, BUSINESSUNIT BU\n"
					+ "                  where ACT.ACTIVITY_ID = CA.ACTIVITY_ID\n"
					+ "                    and CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "                    and PL.PLANT_ID = BU.PLANT_ID\n"
					+ "                    and PL.PLANT_ID = ?))\n"
					+ "    and CP.STARTDATE <= ?\n"
					+ "    and CP.ENDDATE >= ?\n"
					+ "    and CP.FINISHINGMETHOD_ID is not null\n"
					+ "    and CP.SIZEDEFINITION_ID is not null\n"
					+ "    and CPB.BILLINGMETHOD is not null\n"
					+ "    and CP.RELEASED = ?\n"
					+ "    and not exists\n"
					+ "  (select *\n"
					+ "           from PRODUCTLISTPERCUSTOMER PLPC\n"
					+ "          where PLPC.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "            and (CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\n"
					+ "                PLPC.SIZEDEFINITION_ID =\n"
					+ "                (select SIZEDEFINITION_ID\n"
					+ "                    from SIZEDEFINITION\n"
					+ "                   where CODE = '*'))\n"
					+ "            and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
					+ "            and PLPC.CUSTOMER_ID in\n"
					+ "                (select CT2.CUSTOMER_LINK_ID\n"
					+ "                   from CONTRACTCUSTOMER CT2\n"
					+ "                  where CT2.CONTRACT_ID = ?))\n"
					+ "    and CP.CONTRACT_ID = ?";
			// Placeholder order in the SQL above: language, plant (PLANTPRODUCT fallback), plant
			// (activity filter), route date (start), route date (end), released flag, contract
			// (customer exclusion list), contract (main filter). Adding or moving a "?" means
			// changing the binds below in the same order.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binds the language of the session's current language. When no PRODUCT_DESC row
			// exists for it, the query falls back to the product code.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			// Only released contract products are returned.
			stmt.setString(index++, "Y");
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);

			rs = stmt.executeQuery();

			// Extract data from result set
			while (rs.next()) {
				// The column index restarts at 1 for every row.
				index = 1;
				RSContractProdDTO rsContractProd = new RSContractProdDTO();
				rsContractProd.setContractProduct_id(rs.getLong(index++)); // set ContractProduct_id
				rsContractProd.setProduct_id(rs.getLong(index++)); // set Product_id
				rsContractProd.setFinishingMethod_id(rs.getLong(index++)); // set FinishingMethod_id
				rsContractProd.setSizeDefinition_id(rs.getLong(index++)); // set SizeDefinition_id
				rsContractProd.setProductDescription(rs.getString(index++)); // set ProductDescription
				rsContractProd.setRsContract_id(rs.getLong(index++)); // set RS_Contract_id
				rsContractProd.setMinimumTurnararound(rs.getInt(index++)); // set MinimumTurnararound
				// SRC is the first positive of the soil-count, inventory and billed-quantity
				// percentages, or SQL NULL. getDouble turns NULL into 0, so 0 here means no
				// positive percentage.
				rsContractProd.setSrc(rs.getDouble(index++));

				//set prices and add to list if theres a price
				setRSContractProductPricesForRA(rsContractProd, routeDate);
				// A product is left out of the result when none of its four prices resolve for the
				// route date. Skipping happens before the rest of the row is read, so skipped rows
				// cost no further column reads.
				if (rsContractProd.getRentPrice() == null
				&& rsContractProd.getWashPrice() == null
				&& rsContractProd.getSalesPrice() == null
				&& rsContractProd.getReplacementPrice() == null) {
					continue;
				}

				// The remaining columns are read only for rows that have a price, but they must
				// still be read in select-list order, starting at column 9 (SIZEBILLINGGROUP).
				rsContractProd.setSizeBillingGroup("Y".equals(rs.getString(index++))); // set SizeBillingGroup
				rsContractProd.setMountedProduct("Y".equals(rs.getString(index++))); // set MountedProduct
				rsContractProd.setStraightEvenReturnYN("Y".equals(rs.getString(index++))); // set StraightEvenReturnYN
				rsContractProd.setDelayedEvenExchange(rs.getInt(index++));
				rsContractProd.setTypeOfMerchandise(rs.getInt(index++)); // set TypeOfMerchandise
				int billingMethod = rs.getInt(index++);
				rsContractProd.setBillingMethod(billingMethod); // set BillingMethod
				rsContractProd.setInventoryBillingType(rs.getInt(index++)); // set InventoryBillingType
				rsContractProd.setChangesPerWeek("Y".equals(rs.getString(index++)));
				rsContractProd.setRentPriceFrequency("Y".equals(rs.getString(index++)));
				int priceUsage = rs.getInt(index++);
				rsContractProd.setPriceUsage(priceUsage);
				// With billing method 3, price usage picks which price survives. Usage 2 drops the
				// wash price and usage 3 drops the rent price. Any other combination keeps both.
				if(billingMethod == 3 && priceUsage == 2) { // clear WashPrice
					rsContractProd.setWashPrice(null);
				} else if (billingMethod == 3 && priceUsage == 3) { // clear RentPrice
					rsContractProd.setRentPrice(null);
				}
				rsContractProd.setUniquelyCoded("Y".equals(rs.getString(index++)));
				rsContractProdDTOs.add(rsContractProd);
			}
		} catch (Exception e) {
			// After the handler runs, the method still returns the list built so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes only the statement and result set. The connection belongs to the current
			// transaction.
			DbUtils.close(rs, stmt);
		}

		return rsContractProdDTOs;
	}

	/** Set RS-Product Prices. */
	public void setRSContractProductPricesForRA(RSContractProdDTO rsContractProd, Date routeDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			sqlStatement = "select (select PRICES.PRICE\n"
					+ "          from (select GRP.PRICE\n"
					+ "                  from GENERALRENTPRICE GRP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where GRP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and GRP.PRODUCT_ID = ?\n"
					+ "                   and GRP.FINISHINGMETHOD_ID = ?\n"
					+ "                   and GRP.SIZEDEFINITION_ID = ?\n"
					+ "                   and GRP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by GRP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as RENTPRICE,\n"
					+ "       (select PRICES.PRICE\n"
					+ "          from (select GWP.PRICE\n"
					+ "                  from GENERALWASHPRICE GWP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where GWP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and GWP.PRODUCT_ID = ?\n"
					+ "                   and GWP.FINISHINGMETHOD_ID = ?\n"
					+ "                   and GWP.SIZEDEFINITION_ID = ?\n"
					+ "                   and GWP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by GWP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as WASHPRICE,\n"
					+ "       (select PRICES.PRICE\n"
					+ "          from (select GSP.PRICE\n"
					+ "                  from GENERALSALESPRICE GSP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where GSP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and GSP.PRODUCT_ID = ?\n"
					+ "                   and GSP.SIZEDEFINITION_ID = ?\n"
					+ "                   and GSP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by GSP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as SALESPRICE,\n"
					+ "       (select PRICES.PRICE\n"
					+ "          from (select RP.PRICE\n"
					+ "                  from GENERALREPLACEMENTPRICE RP, CONTRACTPRICELIST CTPRL\n"
					+ "                 where RP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\n"
					+ "                   and CTPRL.CONTRACT_ID = ?\n"
					+ "                   and RP.PRODUCT_ID = ?\n"
					+ "                   and RP.SIZEDEFINITION_ID = ?\n"
					+ "                   and RP.STARTDATE <= ?\n"
					+ "                   and CTPRL.STARTDATE <= ?\n"
					+ "                   and CTPRL.ENDDATE >= ?\n"
					+ "                 order by RP.STARTDATE desc) PRICES\n"
					+ "         where ROWNUM = 1) as REPLACEMENTPRICE\n"
					+ "  from CONTRACTPRODUCT CP\n" + " where CP.CONTRACTPRODUCT_ID = ?";

			// Each price block binds its placeholders in this order: contract, product, [finishing
			// method], size definition, then routeDate three times. The sales and replacement
			// blocks have no finishing method placeholder, so they take six binds instead of
			// seven. The last placeholder is the contract product id.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getFinishingMethod_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getFinishingMethod_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setLong(index++, rsContractProd.getRsContract_id());
			stmt.setLong(index++, rsContractProd.getProduct_id());
			stmt.setLong(index++, rsContractProd.getSizeDefinition_id());
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			// Identifies the CONTRACTPRODUCT row the scalar subqueries are projected from, so the
			// result has at most one row.
			stmt.setLong(index++, rsContractProd.getContractProduct_id());
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				// Get prices from result set
				rsContractProd.setRentPrice(rs.getDouble(index++)); // set RentPrice
				// getDouble returns 0 for SQL NULL, and wasNull is what tells a missing price
				// apart from a real price of 0.
				if(rs.wasNull()) {
					rsContractProd.setRentPrice(null);
				}

				rsContractProd.setWashPrice(rs.getDouble(index++)); // set WashPrice
				if(rs.wasNull()) {
					rsContractProd.setWashPrice(null);
				}

				rsContractProd.setSalesPrice(rs.getDouble(index++)); // set SalesPrice
				if(rs.wasNull()) {
					rsContractProd.setSalesPrice(null);
				}

				rsContractProd.setReplacementPrice(rs.getDouble(index++)); // set ReplacementPrice
				if(rs.wasNull()) {
					rsContractProd.setReplacementPrice(null);
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns, for each CHANGESPERWEEK value, the rent price of type 2 with the latest start date
	 * on or before routeDate. Only non-size-billing-group prices or standard groups count. RANK
	 * gives ties the same rank, so two prices with the same latest start date both appear, one per
	 * row.
	 */
	@Override
	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(long rsContractProdID, Date routeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<RSContractProdChngDTO> rsContractProdChngDTOs = new ArrayList<>();
		try {
			sqlStatement = "select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n"
					+ "  from (select CP.CONTRACTPRODUCT_ID,\n"
					+ "               GRP.CHANGESPERWEEK,\n"
					+ "               GRP.PRICE,\n"
					+ "               RANK() OVER(partition by GRP.CHANGESPERWEEK order by GRP.STARTDATE desc) ROWNUMBER\n"
					+ "          from CONTRACTPRODUCT CP\n"
					+ "          join CONTRACTPRICELIST CPL\n"
					+ "            on CP.CONTRACT_ID = CPL.CONTRACT_ID\n"
					+ "          join GENERALRENTPRICE GRP\n"
					+ "            on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
					+ "          left outer join SIZEBILLINGGROUP SB\n"
					+ "            on SB.SIZEBILLINGGROUP_ID = GRP.SIZEBILLINGGROUP_ID\n"
					+ "         where CP.PRODUCT_ID = GRP.PRODUCT_ID\n"
					+ "           and GRP.TYPEOFRENT = ?\n"
					+ "           and GRP.STARTDATE <= ?\n"
					+ "           and ((GRP.SIZEBILLINGGROUP_ID is not null and SB.STANDARD = 'Y') or\n"
					+ "               GRP.SIZEBILLINGGROUP_ID is null)\n"
					+ "           and CP.CONTRACTPRODUCT_ID = ?)\n"
					+ " where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// Rent type 2 is the type this lookup reads. The delivery-frequency lookup below uses
			// 4 instead.
			stmt.setInt(index++, 2);
			stmt.setDate(index++, routeDate);
			stmt.setLong(index++, rsContractProdID);

			rs = stmt.executeQuery();

			// Extract data from result set
			while (rs.next()) {
				index = 1;
				RSContractProdChngDTO rsContractProdChng = new RSContractProdChngDTO();
				rsContractProdChng.setRsContractProdDto_id(rs.getLong(index++)); // set contract product id
				rsContractProdChng.setChanges(rs.getInt(index++)); // set changes per week
				rsContractProdChng.setRentPrice(rs.getDouble(index++)); // set RentPrice
				// A NULL price stays null on the DTO instead of becoming 0.
				if(rs.wasNull())
				{
					rsContractProdChng.setRentPrice(null); //set as null if not found in the query
				}
				rsContractProdChngDTOs.add(rsContractProdChng); //add to the list
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdChngDTOs;
	}

	/**
	 * Same shape as the changes-per-week lookup, but for rent type 4 and with no size billing
	 * group filter. CHANGESPERWEEK is mapped to the delivery frequency here.
	 */
	@Override
	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(long rsContractProdID, Date routeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<RSContractProdDelFDTO> rsContractProdDelFDTOs = new ArrayList<>();
		try {
			sqlStatement = "  select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n"
					+ "   from (select CP.CONTRACTPRODUCT_ID,\n"
					+ "                GRP.CHANGESPERWEEK,\n"
					+ "                GRP.PRICE,\n"
					+ "                RANK() OVER(partition by GRP.CHANGESPERWEEK order by GRP.STARTDATE desc) ROWNUMBER\n"
					+ "           from CONTRACTPRODUCT CP\n"
					+ "           join CONTRACTPRICELIST CPL\n"
					+ "             on CP.CONTRACT_ID = CPL.CONTRACT_ID\n"
					+ "           join GENERALRENTPRICE GRP\n"
					+ "             on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n"
					+ "          where CP.PRODUCT_ID = GRP.PRODUCT_ID\n"
					+ "            and GRP.TYPEOFRENT = ?\n"
					+ "            and GRP.STARTDATE <= ?\n"
					+ "            and CP.CONTRACTPRODUCT_ID = ?)\n"
					+ "  where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// Rent type 4 selects the delivery-frequency prices.
			stmt.setInt(index++, 4);
			stmt.setDate(index++, routeDate);
			stmt.setLong(index++, rsContractProdID);

			rs = stmt.executeQuery();

			// Extract data from result set
			while (rs.next()) {
				index = 1;
				RSContractProdDelFDTO rsContractProdDel = new RSContractProdDelFDTO();
				rsContractProdDel.setRsContractProdDto_id(rs.getLong(index++)); // set contract product id
				rsContractProdDel.setDeliveryFrequency(rs.getInt(index++)); // set delivery frequency
				rsContractProdDel.setRentPrice(rs.getDouble(index++)); // set RentPrice
				if(rs.wasNull())
				{
					rsContractProdDel.setRentPrice(null); //set as null if not found in the query
				}
				rsContractProdDelFDTOs.add(rsContractProdDel); //add to the list
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdDelFDTOs;
	}

}
