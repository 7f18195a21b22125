package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSCPerCustomerDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract extends PersistenceDelegate<Contract>  implements IPDContract {

	private IPDContractProduct pdContractProduct;
	

	@Override
	public void updateContractForComponentsProducts(long contractID, boolean allowNonContractProducts) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			int index = 1;
			sqlStatement = "\tupdate contract c " +
						" \tset c.allownoncontractproducts = ?, c.systemuser_id = ?, c.timestamp = ? " +
						" where c.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// The flag is stored as 'Y' or 'N'; every update also stamps the current session user
			// and the current time.
			stmt.setString(index++, allowNonContractProducts ? "Y" : "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
		}catch (SQLException e) {
			// SQL errors go to the handler; the statement is closed in finally either way, and a
			// close failure goes to the same handler.
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	@Override
	public void updateContractForEmblemTemplate(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = 
					"update CONTRACT C " +
					"   set C.ALLOWNONCONTRACTEMBTEMP = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? " +
					" where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, allowNonContractEmbTemp ? "Y" : "N");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	
	@Override
	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The first branch matches when the user belongs to the contract's user group. The second
		// matches any user when the contract has no user group. A contract with no user group
		// therefore counts every user as a member.
		try{
			final String sqlStatement = " select 1 " + 
					"  from contract c, systemuser su " +
					" where c.usergroup_id = su.usergroup_id " +
					"   and su.systemuser_id = ? " +
					"   and c.contract_id = ? " +
					"union " +
					"select 1 " +
					"  from contract c " +
					" where c.usergroup_id is null " +
					"   and c.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, systemUserID);
			stmt.setLong(2, contractID);
			stmt.setLong(3, contractID);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return false;
			}
			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Any failure is reported through the handler and then read as not a member.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	

	@Override
	public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// Picks a contract linked to the customer whose link has started by now, or by the
			// customer's activation date if that is later, and ends after now. The bound customer
			// ID is used both for the link and for the activation-date lookup.
			String sqlStatement = 
					"select c.contract_id, c.code, c.description " +
							"  from contract c, contractcustomer cc " +
							" where cc.customer_link_id = ? " +
							"   and cc.startdate <= (select greatest(sysdate, c2.dateactive) " +
							"                          from customer c2 " +
							"                         where c2.customer_id = ?) " +
							"   and cc.enddate > sysdate " +
							"   and cc.contract_id = c.contract_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();

			// Only the first matching row is used; with several active links, which one comes
			// first is not fixed because the query has no ordering.
			if (rs.next()){
				Contract contract = new Contract(rs.getLong(1));
				
				contract.setCode(rs.getString(2));
				contract.setDescription(rs.getString(3));
				
				return contract;
			} else {
				return null;
			}
			
		} catch (ProcessCancelledException pce){
			return null;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public List<RSContractsDTO> getAllRSContractsForRA(List<Long> customerIDList, Date routeDate, long plantID) throws ServerArchipelException{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		List<RSContractsDTO> rsContractsDTOs=new ArrayList<RSContractsDTO>();
		List<RSContractsDTO> rsAllContractsList  = new ArrayList<>();
		
		try{
			// Builds the customer-linked, non-route-service contracts (category other than 4) that
			// hold at least one product missing from the customer's product list. A product-list
			// row matches when product and finishing method agree and the size matches or the list
			// row uses the size definition coded '*'.
			String sqlStatement1=new StringBuilder(
					 "select unique CT.CONTRACT_ID,\n" +
							"       CT.CODE,\n" +
							"       CT.DESCRIPTION,\n" +
							"       (case\n" +
							"         when CT.CATEGORY = ? then\n" +
							"          'Y'\n" +
							"         else\n" +
							"          'N'\n" +
							"       end) as ROUTESERVICECONTRACT,\n" +
							
							"       (case\n" + 
							"         when not exists (select 1\n" + 
							"                 from CONTRACTCOMPLIANCY CPL\n" + 
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"                  and CPL.CONTRACTATTRIBUTE_ID = 101\n" + 
							"                  and CPL.COMPLIANCYRULE = '2') then\n" + 
							"          'Y'\n" + 
							"         else\n" + 
							"          'N'\n" + 
							"       end) as BILLINGCANBEEDITED,\n" +
							
							"       (case\n" + 
							"         when not exists (select 1\n" + 
							"                 from CONTRACTCOMPLIANCY CPL\n" + 
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"                  and CPL.CONTRACTATTRIBUTE_ID = 102\n" + 
							"                  and CPL.COMPLIANCYRULE = '2') then\n" + 
							"          'Y'\n" + 
							"         else\n" + 
							"          'N'\n" + 
							"       end) as LOGISTICSCANBEEDITED,\n" +
							
							"       (case " +
							"         when not exists (select 1 " +
							"                 from CONTRACTCOMPLIANCY CPL " +
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID " +
							"                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or " +
							"                      CPL.CONTRACTATTRIBUTE_ID = 106 or " +
							"                      CPL.CONTRACTATTRIBUTE_ID = 174) " +
							"                  and CPL.COMPLIANCYRULE = '2') then " +
							"          'Y' " +
							"         else " +
     						"\t\t\t\t\t 'N' " +
							"       end) as INSURANCECANBEEDITED, " + 
        					"\t\t\t\tCC.CUSTOMER_LINK_ID\n"+ 
							"  from CONTRACT CT, STATUS S, CONTRACTCUSTOMER CC\n" +
							" where CT.STARTDATE <= ?\n" + 
							"   and CT.ENDDATE >= ?\n" +
							"   and CT.STATUS_ID = S.STATUS_ID\n" + 
							"   and CC.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							
							"   and (CT.CATEGORY <> ? and exists\n" + 
							"        (select 1\n" + 
							"           from CONTRACTPRODUCT CP\n" + 
							"          where CP.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"            and CP.PRODUCT_ID not in\n" + 
							"                (select CP2.PRODUCT_ID\n" + 
							"                   from CONTRACTPRODUCT CP2, PRODUCTLISTPERCUSTOMER PLPC\n" + 
							"                  where CP2.CONTRACT_ID = CT.CONTRACT_ID\n" + 
							"                    and PLPC.CUSTOMER_ID = CT.CUSTOMER_LINK_ID\n" + 
							"                    and CP2.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
							"                    and CP2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" + 
							"                    and (CP2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\n" + 
							"                        PLPC.SIZEDEFINITION_ID =\n" + 
							"                        (select SIZEDEFINITION_ID\n" + 
							"                            from SIZEDEFINITION\n" + 
							"                           where CODE = '*')))) and\n"
				).append(ABSUtil.prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIDList,customerIDList.size())).append(") \n")
				.append("   and S.CODE in (20, 30)\n") .toString();
			stmt=con.prepareStatement(sqlStatement1);
			int index=1;
			// Bind order follows placeholder order: category 4 for the route-service flag, the
			// route date twice for the start and end bounds, then category 4 again for the
			// exclusion.
			stmt.setInt(index++, 4);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setInt(index++, 4);
			rs=stmt.executeQuery();
			// Columns are read by position; the order must match the select list, where
			// CUSTOMER_LINK_ID comes last.
			while(rs.next()){
				index=1;
				RSContractsDTO rsContract=new RSContractsDTO();
				rsContract.setContract_id(rs.getLong(index++));
				rsContract.setCode(rs.getString(index++));
				rsContract.setDescription(rs.getString(index++));
				rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
				
				rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setCustomerID(rs.getLong(index++));
				// One extra query runs per row to load the contract's products for this customer,
				// date and plant.
				rsContract.setRsContractProducList(pdContractProduct.getAllRSContractProductsForRA(rsContract.getCustomerID(), rsContract.getContract_id(), routeDate, plantID));
				// Each contract carries a one-entry per-customer list pairing its own contract ID
				// and customer ID.
				List<RSCPerCustomerDTO> rscPerCustomer=new ArrayList<>();
				RSCPerCustomerDTO rscPerCustomerDTO=new RSCPerCustomerDTO();
				rscPerCustomerDTO.setRsContractsDto_id(rsContract.getContract_id());
				rscPerCustomerDTO.setCustomer_id(rsContract.getCustomerID());
				rscPerCustomer.add(rscPerCustomerDTO);
				rsContract.setRscPerCustomerList(rscPerCustomer);
				rsContractsDTOs.add(rsContract);
			}
			// Plant-based route-service contracts are appended after the customer-linked ones. The
			// two queries exclude each other by category, so no contract comes from both.
			rsAllContractsList=Stream.concat(rsContractsDTOs.stream(), 
					getRSContractsFromPlantForRA(customerIDList, routeDate,plantID).stream()).collect(Collectors.toList());   
			return  rsAllContractsList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return rsAllContractsList;
	}
	
	@Override
	public List<RSContractsDTO> getRSContractsFromPlantForRA(List<Long> customerIDList, Date routeDate, long plantID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractsDTO> rsContractsDTOs = new ArrayList<>();
		try{
			// Selects route-service contracts (category 4) linked to the plant that hold a
			// contract product in a product group whose activity is billed through a business unit
			// of that plant. Unlike the customer-linked query, this one has no customer filter, so
			// the customer list is not used here.
			String sqlStatement =
					"select CT.CONTRACT_ID, "+
							"       CT.CODE, "+
							"       CT.DESCRIPTION, "+
							" \t\t\tCT.CUSTOMER_LINK_ID, "+
							"       (case "+
							"         when CT.CATEGORY = ? then "+
							"          'Y' "+
							"         else "+
							"          'N' "+
							"       end) as ROUTESERVICECONTRACT, "+
							"       (case "+
							"         when not exists (select 1 "+
							"                 from CONTRACTCOMPLIANCY CPL "+
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID "+
							"                  and CPL.CONTRACTATTRIBUTE_ID = 101 "+
							"                  and CPL.COMPLIANCYRULE = '2') then "+
							"          'Y' "+
							"         else "+
							"          'N' "+
							"       end) as BILLINGCANBEEDITED, "+
							"       (case "+
							"         when not exists (select 1 "+
							"                 from CONTRACTCOMPLIANCY CPL "+
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID "+
							"                  and CPL.CONTRACTATTRIBUTE_ID = 10 "+
							"                  and CPL.COMPLIANCYRULE = '2') then "+
							"          'Y' "+
							"         else "+
							"          'N' "+
							"       end) as LOGISTICSCANBEEDITED, "+
							"       (case "+
							"         when not exists (select 1 "+
							"                 from CONTRACTCOMPLIANCY CPL "+
							"                where CPL.CONTRACT_ID = CT.CONTRACT_ID "+
							"                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or "+
							"                      CPL.CONTRACTATTRIBUTE_ID = 106 or "+
							"                      CPL.CONTRACTATTRIBUTE_ID = 174) "+
							"                  and CPL.COMPLIANCYRULE = '2') then "+
							"          'Y' "+
							"         else "+
							"\t\t\t\t\t 'N' "+
							"       end) as INSURANCECANBEEDITED "+
							"   from CONTRACT CT, STATUS S "+
							"  where CT.STARTDATE <= ? "+
							"    and CT.ENDDATE >= ? "+
							"    and CT.STATUS_ID = S.STATUS_ID "+
							"    and (CT.CATEGORY = ? and exists "+
							"         (select 1 "+
							"            from PLANTSPERRSCONTRACT PRS "+
							"           where PRS.CONTRACT_ID = CT.CONTRACT_ID " +
							"             and PRS.PLANT_ID = ?) and exists "+ 
							"         (select 1 "+
							"            from PRODUCT P "+
							"            left outer join PLANTPRODUCT PP "+
							"              on P.PRODUCT_ID = PP.PRODUCT_ID "+ 
							"           where (P.PRODUCT_ID is not null or not exists " +
							"                  (select 1 from PLANTPRODUCT PP2 where PP2.PLANT_ID = ?)) "+ //PlantId
							"             and exists "+
							"           (select 1 "+
							"                    from PRODUCTGROUP PG "+
							"                   where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "+
							"                     and PG.ACTIVITY_ID in "+
							"                         (select CA.ACTIVITY_ID "+
							"                            from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU "+
							"                           where CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "+
							"                             and BU.PLANT_ID = ?)) "+ //PlantId
							"             and P.PRODUCT_ID in "+
							"                 (select CP3.PRODUCT_ID "+
							"                    from CONTRACTPRODUCT CP3 "+
							"                   where CP3.CONTRACT_ID = CT.CONTRACT_ID))) "+
							"    and S.CODE in (20, 30) ";
			// Placeholders bind in text order: category, route date twice, category again, then
			// the plant ID three times, for the plants-per-contract check, the plant-product check
			// and the business-unit check.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 4);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setInt(index++, 4);

			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);

			rs = stmt.executeQuery();
			// Here CUSTOMER_LINK_ID is the fourth column, before the flags, unlike the
			// customer-linked query.
			while (rs.next()){
				index = 1; 
				RSContractsDTO rsContract = new RSContractsDTO();
				
				rsContract.setContract_id(rs.getLong(index++));
				rsContract.setCode(rs.getString(index++));
				rsContract.setDescription(rs.getString(index++));
				rsContract.setCustomerID(rs.getLong(index++));
				rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
				rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
				rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));

				rsContract.setRsContractProducList(pdContractProduct.getAllRSContractProductsForRA(rsContract.getCustomerID(), rsContract.getContract_id(), routeDate, plantID));
				
				rsContractsDTOs.add(rsContract);
			}
			return rsContractsDTOs;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return rsContractsDTOs;
	}

	@Override
	public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select c.description from contractproduct cp, contract c where cp.contract_id = c.contract_id and cp.contractproduct_id = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			// An empty string stands for both "no such contract product" and a handled SQL
			// failure.
			if(!rs.next()){
				return "";
			}
			return rs.getString(1);
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
		
	}
	
	@Override
	public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT c.description\n" + 
					"  FROM contractproductplpc cpplpc, contractproduct cp, contract c\n" + 
					" WHERE cpplpc.contractproduct_id = cp.contractproduct_id\n" + 
					"   AND cp.contract_id = c.contract_id\n" + 
					"   AND cpplpc.productlistpercustomer_id = ?\n";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if(!rs.next()){
				return "";
			}
			return rs.getString(1);
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
		
	}

	@Override
	public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contract_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Boolean> al = new ArrayList<Boolean>();
		
		try {
			// Each flag is true unless its rule equals 2. Selecting from dual with outer joins
			// always yields one row, so a missing rule row reads as SQL NULL, getInt returns 0,
			// and the flag is true. Column 3 is the bgprotection rule and column 4 the imagecare
			// rule, the reverse of the join order.
			String sql = "SELECT cpb.compliancyrulepricing, \n" + 
					"                 cpd.compliancyrule, \n" + 
					"                 cpp.compliancyrule, \n" + 
					"                 cpi.compliancyrule \n" + 
					"            FROM dual \n" + 
					"            LEFT OUTER JOIN contractproductbilling cpb \n" + 
					"              on cpb.contractproduct_id = ? \n" + 
					"            LEFT OUTER JOIN contractproductorderdelivery cpd \n" + 
					"              on cpd.contractproduct_id = ? \n" + 
					"            LEFT OUTER JOIN contractproductimagecare cpi \n" + 
					"              on cpi.contractproduct_id = ?\n" +
					"            LEFT OUTER JOIN Contractproductbgprotection cpp \n" + 
					"              on cpp.contractproduct_id = ? ";
			stmt = con.prepareStatement(sql);
			// All four placeholders bind the argument against contractproduct_id columns, so the
			// value passed in is matched as a contract product ID.
			stmt.setLong(1, contract_ID);
			stmt.setLong(2, contract_ID);
			stmt.setLong(3, contract_ID);
			stmt.setLong(4, contract_ID);
			rs = stmt.executeQuery();
			// The list is filled only when a row comes back; on a handled SQLException the caller
			// gets an empty list, so callers must not assume three entries.
			if(rs.next()){
				al.add(rs.getInt(1) != 2);
				al.add(rs.getInt(2) != 2);
				al.add(getInsuranceEditableValueFromResultSet(rs));
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


}
