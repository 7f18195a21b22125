package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for contract-customer data. Each query below checks, per customer linked to a
 * contract, whether that customer's product-list settings agree with the contract's product
 * settings for one group of compliancy attributes.
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer>
	implements IPDContractCustomer
{

/**
 * Billing compliancy. The returned list is empty when no customer of the contract has a matching
 * product-list row and billing attribute. If the exception handler returns instead of throwing,
 * the method returns null rather than a list.
 */
@Override
public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(long contractID)
	throws ServerArchipelException {
	// The connection belongs to the current transaction and is not closed here. Only the result
	// set and statement are closed in the finally block.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DTOCustomerContractCompliancy> list = new ArrayList<>();
	try
	{
		// Each joined row is one (customer product-list entry, contract product, group attribute)
		// triple. The inner DECODE picks the column pair named by CA.INTERNALNAME and scores 1 on
		// agreement, else 0. Oracle DECODE treats two NULLs as equal, so a product with no billing
		// row (outer join) still matches a product-list value that is also NULL. An attribute name
		// not listed here falls through to 0, so it counts as non-compliant. count(1) counts every
		// triple, so sum equals count only when every attribute of every product agrees. For
		// example, 3 products and 4 attributes give 12 rows; 11 matches means the customer is not
		// compliant.
		String sqlStatement = 
			
		  "  select CC.CUSTOMER_LINK_ID,\n"
		+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" 
		+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
		+ "       sum(DECODE(CA.INTERNALNAME,\n"
		+ "                  'cmbBillingMethod',\n"
		+ "                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n"
		+ "                  'rbChangesPerWeek',\n"
		+ "                  DECODE(PLPC.CHANGESPERWEEK, CPB.CHANGESPERWEEK, 1, 0),\n"
		+ "                  'cbChargeOveruse1',\n"
		+ "                  DECODE(PLPC.CHARGEOVERUSE, CPB.CHARGEOVERUSE, 1, 0),\n"
		+ "                  'cbDelFreqRelatedPricing',\n"
		+ "                  DECODE(PLPC.RENTPRICEPERFREQUENCY, CPB.RENTPRICEPERFREQUENCY, 1, 0),\n"
		+ "                  'cbChargeWashesOnlyCOG',\n"
		+ "                  DECODE(PLPC.CHARGEWASHESONLYFORCOG, CPB.CHARGEWASHESONLYFORCOG, 1, 0),\n"
		+ "                  'btnGroupInvBillingType',\n"
		+ "                  DECODE(PLPC.INVENTORYBILLINGTYPE, nvl(CPB.INVENTORYBILLINGTYPE, 0), 1, 0),\n"
		+ "                  'rbMinTurnArround',\n"
		+ "                  DECODE(PLPC.MINIMUMTURNAROUND, CPB.MINIMUMTURNAROUND, 1, 0),\n"
		+ "                  'cmbCalcRentEvery',\n"
		+ "                  DECODE(PLPC.MINIMUMFREQUENCY, CPB.MINIMUMFREQUENCY, 1, 0),\n"
		+ "                  'cbChargeLossForPool',\n"
		+ "                  DECODE(PLPC.CHARGELOSSFORPOOL, CPB.CHARGELOSSFORPOOL_YN, 1, 0),\n"
		+ "                  'spAfterDays',\n"
		+ "                  DECODE(PLPC.CHARGELOSSUNIQUEPOOLDAYS, CPB.CHARGELOSSUNIQUEPOOLDAYS, 1, 0),\n"
		+ "                  'rbPriceUsage',\n"
		+ "                  DECODE(PLPC.PRICEUSAGE, CPB.PRICEUSAGE, 1, 0),\n"
		+ "                  'spAfterWeeks',\n"
		+ "                  DECODE(PLPC.CHARGERENTNORETURNPOOLAFTERWKS, CPB.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n"
		+ "                  'cmbChargeRentNotReturned',\n"
		+ "                  DECODE(PLPC.CHARGERENTNOTRETURNED, CPB.CHARGERENTNOTRETURNED, 1, 0),\n"
		+ "                  'spAfterDeprecCharge',\n"
		+ "                  DECODE(PLPC.PERCENTAGEAFTERDEPRECIATION, CPB.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n"
		+ "                  'cbInvoiceFrequencyRelatedRentPrice',\n"
		+ "                  DECODE(PLPC.INVOICEFREQRELATEDRENTPRICE, CPB.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n"
		+ "                  'cbInvWashBasedOnSoil',\n"
		+ "                  DECODE(PLPC.INVWASHBASEDONSOIL, CPB.INVWASHBASEDONSOILCOUNT, 1, 0),\n"
		+ "                  'cmbChargeWashesFor4',\n"
		+ "                  DECODE(PLPC.CHARGEWASHESPACK, CPB.CHARGEWASHESPACK, 1, 0),\n"
		+ "                  'cbReturnStockAllowed5',\n"
		+ "                  DECODE(PLPC.RETURNSTOCKALLOWED, CPB.RETURNSTOCKALLOWED, 1, 0),\n"
		+ "                  'cmbSeasonType',\n"
		+ "                  DECODE(PLPC.SEASONTYPE_ID, CPBA.SEASONTYPE_ID, 1, 0),\n"
		+ "                  'cmbSeasonalRent',\n"
		+ "                  DECODE(PLPC.SEASONALRENT, CPBA.SEASONALRENT, 1, 0),\n"
		+ "                  'cbChargeRentInactive',\n"
		+ "                  DECODE(PLPC.CHARGERENTINACTIVESEASON, CPBA.CHARGEWASHINACTIVESEASON, 1, 0),\n"
		+ "                  'cbrbSystematicReplacement',\n"
		+ "                  DECODE(PLPC.SRCMETHOD, CPBA.SRCMETHOD, 1, 0),\n"
		+ "                  'dfPercOfSoilCount',\n"
		+ "                  DECODE(PLPC.SRCPERCENTAGESOILCOUNT, CPBA.SRCPERCENTAGESOILCOUNT, 1, 0),\n"
		+ "                  'dfPercOfCircInv',\n"
		+ "                  DECODE(PLPC.SRCPERCENTAGEINVENTORY, CPBA.SRCPERCENTAGEINVENTORY, 1, 0),\n"
		+ "                  'dfPercOfBilledQty',\n"
		+ "                  DECODE(PLPC.SRCPERCENTAGEBILLEDQTY, CPBA.SRCPERCENTAGEBILLEDQTY, 1, 0),\n"
		+ "                  'cmbCalculateEvery',\n"
		+ "                  DECODE(PLPC.SRCFREQUENCY, CPBA.SRCFREQUENCY, 1, 0),\n"
		+ "                  'cbSRCChargeRent',\n"
		+ "                  DECODE(PLPC.SRCCHARGERENT, CPBA.SRCCHARGERENT, 1, 0),\n"
		+ "                  'cbShowFOCInv',\n"
		+ "                  DECODE(PLPC.SHOWFOCRENTONINVOICE, CPBA.SHOWFOCRENTONINVOICE, 1, 0),\n"
		+ "                  'cbResetRvUponReissue',\n"
		+ "                  DECODE(PLPC.RESETRVUPONREISSUE, CPBA.RESETRVUPONREISSUE, 1, 0),\n"
		+ "                  'cbDeliverReplaceQty',\n"
		+ "                  DECODE(PLPC.DELIVERREPLACEMENTQTY, CPBA.DELIVERREPLACEMENTQTY, 1, 0),\n"           
		+ "                 'cmbResidualValueScheme',\n"
		+ "                  DECODE(NVL(PLPC.RESIDUALVALUESCHEME_ID, 0), NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), 1, 0),"
		+ "                  0)),\n"
		+ "       count(1)\n"
		+ "  from CONTRACTCUSTOMER          CC,\n"
		+ "       COMPLIANCYGROUPATTRIBUTES CGA,\n"
		+ "       CONTRACTATTRIBUTE         CA,\n"
		+ "       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n"
		+ "       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n"
		+ "       PRODUCTLISTPERCUSTOMER    PLPC,\n"
		+ "       CONTRACTPRODUCTPLPC       CPLPC\n"
		+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
		+ "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
		+ "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
		+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
		+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
		+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
		+ "   and CA.GROUPNUMBER = ?\n"
		+ "   and CC.CONTRACT_ID = ?\n"
		+ " group by CC.CUSTOMER_LINK_ID" + "\n";
		
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		// The parameter order must follow the placeholders: group number first, contract id
		// second.
		stmt.setInt(index++, 10);//Billing group number
		stmt.setLong(index++, contractID);
		rs = stmt.executeQuery();
		while (rs.next())
		{
			DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
			// The columns are read by position. They must stay in the select order: id, number,
			// name, sum, count.
			index = 1;
			dto.setID(rs.getLong(index++));
			dto.setNumber(rs.getLong(index++));	
			dto.setName(rs.getString(index++));		
			int sumCompliancy = rs.getInt(index++);
			// The index is now 5, the count(1) column. It is read without increment because it is
			// the last column.
			dto.setBillingGroup(sumCompliancy == rs.getInt(index));
			list.add(dto);
		}
		return list;
	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return null;
	}  finally {
		DbUtils.close(rs, stmt);
	}
}

/**
 * Logistics compliancy. It follows the same scheme as the billing query and compares product-list
 * settings with the contract's order/delivery settings. It returns null only if the exception
 * handler does not throw.
 */
@Override
public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID)
	throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			// Same scoring as the billing query. DECODE matches NULL with NULL, so a contract
			// product without an order/delivery row still agrees with product-list values that are
			// NULL. Unlisted attribute names score 0. The customer is compliant only when the
			// per-customer sum equals the row count.
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" +
					         "         (select C.CUSTOMERNUMBER \n" +
			                 "            from CUSTOMER C \n" +
			                 "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
			                 "         (select C.NAME \n" +
			                 "            from CUSTOMER C \n" +
			                 "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
			                 "         sum(DECODE(CA.INTERNALNAME, \n" +
			                 "                    'rbDelayedEvenExchange', \n" +
			                 "                    DECODE(PLPC.DELAYEDEVENEXCHANGE, CPOL.DELAYEDEVENEXCHANGE, 1, 0), \n" +
			                 "                    'cbDeeDeliveryFrequency', \n" +
			                 "                    DECODE(PLPC.DEEDELIVERYFREQUENCY, CPOL.DEEDELIVERYSCHEME, 1, 0),\n" +
			                 "                    'cbStraightEvenExchange', \n" +
			                 "                    DECODE(PLPC.STRAIGHTEVENEXCHANGE, CPOL.STRAIGHTEVENEXCHANGE, 1, 0), \n" +
			                 "                    'cbOrderViaWeb', \n" +
			                 "                    DECODE(PLPC.ORDERVIAWEB, CPOL.ORDERVIAWEB, 1, 0), \n" +
			                 "                    'cmbSoilCountMethod', \n" +
			                 "                    DECODE(PLPC.SOILCOUNTMETHOD, CPOL.SOILCOUNTMETHOD, 1, 0), \n" +
			                 "                    'cbCleanCounted', \n" +
			                 "                    DECODE(PLPC.CLEANCOUNT, CPOL.CLEANCOUNT, 1, 0), \n" +
			                 "                    'cbCodeUniquely', \n" +
			                 "                    DECODE(PLPC.CODEUNIQUELY, CPOL.CODEUNIQUELY, 1, 0), \n" +
			                 "                    'cbOnSiteInventoryCount', \n" +
			                 "                    DECODE(PLPC.ONSITEINVENTORYCOUNT, CPOL.ONSITEINVENTORYCOUNT, 1, 0), \n" +
			                 "                    'cbAutomaticSales', \n" +
			                 "                    DECODE(PLPC.AUTOMATICSALES, CPOL.AUTOMATICSALES, 1, 0), \n" +
			                 "                    'cbCustomerRelated', \n" +
			                 "                    DECODE(PLPC.CUSTOMERRELATED, CPOL.CUSTOMERRELATED, 1, 0), \n" +
			                 "                    'cbAutoReplAfterLifeTime', \n" +
			                 "                    DECODE(PLPC.AUTOREPLAFTERLIFETIME, CPOL.AUTOREPLAFTERLIFETIME, 1, 0), \n" +
			                 "                    'cmbAllowReturnToStock', \n" +
			                 "                    DECODE(PLPC.ALLOWRETURNTOSTOCK, CPOL.ALLOWRETURNTOSTOCK, 1, 0), \n" +
			                 "                    'cmbRaggedItemAction', \n" +
			                 "                    DECODE(PLPC.RAGGEDITEMACTION, CPOL.RAGGEDITEMACTION, 1, 0), \n" +
			                 "                    0)), \n" +
			                 "         count(1) \n" +
			                 "    from CONTRACTCUSTOMER          CC, \n" +
			                 "         COMPLIANCYGROUPATTRIBUTES CGA, \n" +
			                 "         CONTRACTATTRIBUTE         CA, \n" +
			    	         "         CONTRACTPRODUCT           CP \n" +
			    	         "    left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n" +
			    	         "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" +
			    	         "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" +
			    	         "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
			    	         "     and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" +
			    	         "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" +
			    	         "     and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
			    	         "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
			    	         "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
			    	         "     and CA.GROUPNUMBER = ? \n" +
			    	         "     and CC.CONTRACT_ID = ? \n" +
			    	         "   group by CC.CUSTOMER_LINK_ID \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Group number first, contract id second, matching the placeholder order.
				stmt.setInt(index++, 12);//Order/Delivery group number
				stmt.setLong(index++, contractID);
			    rs = stmt.executeQuery();
				while(rs.next())
				{
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					// The column order is id, number, name, sum, count. Any change to the select
					// list must shift these reads.
					index = 1;
					dto.setID(rs.getLong(index++));
					dto.setNumber(rs.getLong(index++));	
					dto.setName(rs.getString(index++));		
					int sumCompliancy = rs.getInt(index++);
					// Index 5 is count(1). Equality with the sum means all order/delivery
					// attributes agree for all of this customer's products.
					dto.setLogisticsgGroup(sumCompliancy == rs.getInt(index));	
					list.add(dto);
				}
				return list;
		 } catch (Exception e){
				ExceptionHandlerServer.handle(e);
				return null;
		}finally{
				DbUtils.close(rs, stmt);
		}
	}

/**
 * Miscellaneous compliancy. It compares product-list fields such as code, description and sales
 * employees with the contract product's miscellaneous settings. The empty and failure behaviour is
 * the same as in the two methods above.
 */
@Override
public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID)
	throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			// Same scoring as above. Attributes not named in the DECODE always score 0. A missing
			// miscellaneous row compares as NULL, which DECODE treats as equal only to NULL.
			// Customers without any joined rows do not appear in the result at all.
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n" +
			                "        (select C.CUSTOMERNUMBER \n" +
			                "           from CUSTOMER C \n" +
			                "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
			                "        (select C.NAME \n" +
			                "           from CUSTOMER C \n" +
			                "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
			                "        sum(DECODE(CA.INTERNALNAME, \n" +
			                "                   'txtCode', \n" +
			                "                   DECODE(PLPC.CUSTOMCODE, CPM.CUSTOMCODE, 1, 0), \n" +
			                "                   'txtDescription', \n" +
			                "                   DECODE(PLPC.CUSTOMDESCRIPTION, CPM.CUSTOMDESCRIPTION, 1, 0), \n" +
			                "                   'dfEANNumber', \n" +
			                "                   DECODE(PLPC.EANNUMBER, CPM.EANNUMBER, 1, 0), \n" +
			                "                   'txtNANNumber', \n" +
			                "                   DECODE(PLPC.NANNUMBER, CPM.NANNUMBER, 1, 0), \n" +
			                "                   'srfSalesPerson', \n" +
			                "                   DECODE(PLPC.SALESEMPLOYEE_ID, CPM.SALESEMPLOYEE_ID, 1, 0), \n" +
			                "                   'srfSalesEmployee2', \n" +
			                "                   DECODE(PLPC.SALESEMPLOYEE2_ID, CPM.SALESEMPLOYEE2_ID, 1, 0), \n" +
			                "                   'cbCommissionPayable', \n" +
			                "                   DECODE(PLPC.COMMISSIONPAYABLE, CPM.COMMISSIONPAYABLE, 1, 0), \n" +
			                "                   'cmbPurchaseOrderNumber', \n" +
			                "                   DECODE(PLPC.CONTRACTPURCHASEORDER_ID, CPM.CONTRACTPURCHASEORDER_ID, 1, 0), \n" +
			                "                   'cmbPurchaseOrderLine', \n" +
			                "                   DECODE(PLPC.CONTRACTPURCHASEORDERLINE_ID, CPM.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n" +
			                "                   'cmbGainReason', \n" +
			                "                   DECODE(PLPC.GAINREASON_ID, CPM.GAINREASON_ID, 1, 0), \n" +
			                "                   'cmbGainCompetitor', \n" +
			                "                   DECODE(PLPC.GAINCOMPETITOR_ID, CPM.GAINCOMPETITOR_ID, 1, 0), \n" +
			                "                   'cmbLostReason', \n" +
			                "                   DECODE(PLPC.LOSTREASON_ID, CPM.LOSTREASON_ID, 1, 0), \n" +
			                "                   'cmbLostCompetitor', \n" +
			                "                   DECODE(PLPC.LOSTCOMPETITOR_ID, CPM.LOSTCOMPETITOR_ID, 1, 0), \n" +
			                "                   'txtRemark', \n" +
			                "                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n" +
			                "                   0)), \n" +
			                "        count(1) \n" +
			                "   from CONTRACTCUSTOMER          CC, \n" +
			                "        COMPLIANCYGROUPATTRIBUTES CGA, \n" +
			                "        CONTRACTATTRIBUTE         CA, \n" +
			                "        CONTRACTPRODUCT           CP \n" +
			                "   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n" +
			                "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" +
			                "  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" +
			                "  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
			                "    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" +
			                "    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" +
			                "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
			                "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
			                "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
			                "    and CA.GROUPNUMBER = ? \n" +
			                "    and CC.CONTRACT_ID = ? \n" +
			                "  group by CC.CUSTOMER_LINK_ID \n";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Group number first, contract id second, matching the placeholder order.
			stmt.setInt(index++, 13);//Miscellaneous group number
			stmt.setLong(index++, contractID);
		    rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				// Positional reads must track the select list: id, number, name, sum, count.
				index = 1;
				dto.setID(rs.getLong(index++));
				dto.setNumber(rs.getLong(index++));	
				dto.setName(rs.getString(index++));		
				int sumCompliancy = rs.getInt(index++);
				// Index 5 is count(1). The flag is true only when every joined row scored 1.
				dto.setMiscellaneousGroup(sumCompliancy == rs.getInt(index));	
				list.add(dto);
			}
			return list;
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}//end of PDContractCustomer
