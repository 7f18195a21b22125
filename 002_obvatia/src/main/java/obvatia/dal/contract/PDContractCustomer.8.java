package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
final public class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		// The connection belongs to the current transaction and is not closed here; only the
		// result set and statement are released in finally.
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();

		try {
			// Each attribute in the group contributes 1 when the product-list field equals the
			// contract field and 0 otherwise; attribute names not listed in the DECODE add 0, so
			// they can never be matched. Oracle DECODE treats two nulls as equal, so a field empty
			// on both sides counts as a match.
			String sqlStatement=
					"  select CC.CUSTOMER_LINK_ID, \n" + 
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
					"    and CP.CONTRACTPRODUCT_ID = ? \n" + 
					"  group by CC.CUSTOMER_LINK_ID \n";

			stmt= con.prepareStatement(sqlStatement);
			int index = 1;
			// Both bind values are positional: the attribute group number goes first and the
			// contract product ID second, matching the order of the two placeholders in the WHERE
			// clause.
			stmt.setInt(index++,13);
			stmt.setLong(index++,contractProductID);

			rs= stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				int i =1;
				dto.setID(rs.getLong(i++)); 
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				// Column 4 counts the attribute rows whose product-list value equals the
				// contract's miscellaneous value; column 5 is the total row count for the
				// customer. The customer is compliant only when every row matched, e.g. 26 matched
				// of 26 gives true, 25 of 26 gives false.
				int sumCompliancy =rs.getInt(i++);
				dto.setMiscellaneousGroup(sumCompliancy == rs.getInt(i));
				list.add(dto);
			}
			return list;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any failure is passed to the server exception handler, and null is returned instead
			// of the list, so callers must be ready for null as well as for an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();
		try {
			String sqlStatement= 
					" select CC.CUSTOMER_LINK_ID, " + 
							" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
							" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
							" sum(DECODE(PLPC.IMAGECARE, CPIC.IMAGECARE, 1, 0)), " + 
							" count(1), " + 
							" count(CICP.PRICE) " + 
							" from CONTRACTCUSTOMER          CC, " + 
							"      CONTRACTPRODUCTPLPC       CPLPC, " + 
							"      CONTRACTPRODUCTIMAGECARE  CPIC, " + 
							"      PRODUCTLISTPERCUSTOMER    PLPC " + 
							"      left outer join CUSTOMERIMAGECAREPRICE CICP " +
							"                 on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
							"                 and CICP.PRODUCT_ID = PLPC.PRODUCT_ID " +
							"                 and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "+
							" where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
							" and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
							" and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
							" and CPLPC.CONTRACTPRODUCT_ID = ? " + 
							" group by CC.CUSTOMER_LINK_ID";

			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractProductID);
			rs= stmt.executeQuery();

			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++)); 
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerImageCarePrices = rs.getInt(i);
				// A customer passes only when every product-list line carries the contract's image
				// care value and no customer-specific image care price exists. For example, sum 4,
				// count 4 and prices 0 give true, while sum 4, count 4 and prices 1 give false.
				dto.setPlpcImageCareField(sumCompliancy == countCompliancy? customerImageCarePrices ==0: false);
				list.add(dto);
			}
			return list;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(final long contractProductID) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();
		try {
			String sqlStatement= " select CC.CUSTOMER_LINK_ID, " +
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
					"sum(DECODE(" +
					"      DECODE(PLPCBP.MMPSPECIFICPERCENTAGE, CPBP.MMPSPECIFICPERCENTAGE, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTSETUP, CPBP.GARMENTSETUP, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTMAINTENANCE, CPBP.GARMENTMAINTENANCE, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTLOSS, CPBP.GARMENTLOSS, 1, 0)+" +
					"      DECODE(PLPCBP.GARMENTREPAIR, CPBP.GARMENTREPAIR, 1, 0)," +
					"      5, 1, 0))," + 
					"      count(1),"+
					"      count(CBPP.PRICE) " +
					" from CONTRACTCUSTOMER            CC," +
					"       CONTRACTPRODUCTPLPC         CPLPC," +
					"       CONTRACTPRODUCTBGPROTECTION CPBP," +
					"       PRODUCTLISTPERCUSTOMER      PLPC" +
					"       left outer join CUSTOMERBGPROTECTIONPRICE CBPP  " +
					"\t\t\t\t\ton CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  " +
					"\t\t\t\t\tand CBPP.PRODUCT_ID = PLPC.PRODUCT_ID "+
					"\t\t\t\t\tand CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
					"\t\t\tleft outer join PLPCBUDGETPROTECTION PLPCBP  " +
					"\t\t\ton PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
					" where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
					"      and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID   "+
					"\t\tand CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID   " +
					"\t\tand CPLPC.CONTRACTPRODUCT_ID = ? "+
					" group by CC.CUSTOMER_LINK_ID";

			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractProductID);
			rs= stmt.executeQuery();

			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++)); 
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerBGPrices = rs.getInt(i);
				// This follows the same rule as image care: all lines must match and there must be
				// no customer budget protection prices.
				dto.setPlpcBudgetProtectionField(sumCompliancy == countCompliancy? customerBGPrices ==0: false);
				list.add(dto);
			}
			return list;
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		List<DTOCustomerContractCompliancy> list= new ArrayList<>();

		try{
			String sqlStatement=
					"  select CC.CUSTOMER_LINK_ID,\n"
							+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
							+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
							+ "       sum(DECODE(CA.INTERNALNAME,\n"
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
							+ " \t\t\t\t\t\t\t\t 'cmbResidualValueScheme', \n"
							+ "                  DECODE(PLPC.RESIDUALVALUESCHEME_ID, CPBA.RESIDUALVALUESCHEME_ID, 1, 0), \n"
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
							+ "   and CP.CONTRACTPRODUCT_ID = ?\n"
							+ "   and CA.SEQUENCENUMBER > ? "
							+ " group by CC.CUSTOMER_LINK_ID\n";

			stmt= con.prepareStatement(sqlStatement);
			int index = 1;
			// The placeholders are bound in this order: group number, contract product ID, then
			// the lower bound on the sequence number. Only attributes whose sequence is strictly
			// above that bound take part in the check.
			stmt.setInt(index++,10);
			stmt.setLong(index++,contractProductID);
			stmt.setInt(index++,18);

			rs= stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto= new DTOCustomerContractCompliancy();
				int i =1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy =rs.getInt(i++);
				// Billing compliance is true when every counted attribute row matched, with the
				// matched count equal to the total row count.
				dto.setBillingGroup(sumCompliancy == rs.getInt(i));
				list.add(dto);
			}
			return list;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(long contractID,long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		ArrayList<ContractCustomer> contractCustomers= new ArrayList<>();
		// The same date is bound twice, so both date placeholders of the shared SQL fragment
		// compare against one instant.
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			String sqlStatement= new StringBuilder("select CC.CONTRACTCUSTOMER_ID, " +
					"\t\t\t\tCC.CUSTOMER_LINK_ID,  " +
					"\t\t\t(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
					"\t\t\t(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),  " +
					"\t\t\tCC.ENDDATE, " +
					"\t\t\t\tCC.STARTDATE ")
					.append(getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands))
					.toString();
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt= con.prepareStatement(sqlStatement);

			int index =1;
			stmt.setLong(index++,contractID);
			stmt.setDate(index++,currentDate);
			stmt.setDate(index++,currentDate);
			stmt.setLong(index++,contractProductID);
			// The extra contract product placeholder exists only when the brand restriction is
			// added to the fragment, so the bind count must follow the same flag.
			if(restrictToCustomersWithBrands){
				stmt.setLong(index++,contractProductID);
			}

			rs= stmt.executeQuery();
			while (rs.next()) {
				// The index counter is reset for each row so that reading starts at column 1
				// again; the columns are read in select order: link ID, customer ID, number, name,
				// end date, start date.
				index =1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers; 
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
