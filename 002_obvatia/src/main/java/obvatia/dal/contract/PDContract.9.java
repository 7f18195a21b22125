package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract 
				extends PersistenceDelegate<Contract> 
				implements IPDContract
{	

    @Override
    public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpc_id) throws ServerArchipelException {
    	Connection con = Transaction.getConnection ();
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<Boolean>();
        try {
	        String sql =  
	                "SELECT cpb.compliancyrulepricing,\n" + 
	                "       cpd.compliancyrule,\n" + 
	                "       cpp.compliancyrule,\n" + 
	                "       cpi.compliancyrule\n" + 
	                "  FROM contractproductplpc        cp\n" + 
	                "  LEFT OUTER JOIN contractproductbilling cpb\n" + 
	                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" + 
	                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" + 
	                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" + 
	                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" + 
	                "WHERE cp.productlistpercustomer_id = ?\n";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpc_id);
            rs = stmt.executeQuery();
            // Only the first matching row is used. When there is no row the list stays empty, so
            // callers must handle a size of 0 as well as the normal size of 3 (pricing, delivery,
            // insurance).
            if (rs.next()) {  
            	// Index 0 is the billing pricing rule and index 1 is the order delivery rule. The
            	// insurance value at index 2 is read from column 3 or 4, or again from column 1.
            	al.add(rs.getInt(1) != 2);
            	al.add(rs.getInt(2) != 2);
            	al.add(this.getInsuranceEditableValueFromResultSet(rs));
            }
        } catch (SQLException sqe) {
            // After the handler returns, the method still returns the list, which may be empty or
            // only partly filled.
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    @Override
    public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldp_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection ();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<Boolean>();
        try {
        	String sql =  
	                "SELECT cpb.compliancyrulepricing,\n" + 
	                "       cpd.compliancyrule,\n" + 
	                "       cpp.compliancyrule,\n" + 
	                "       cpi.compliancyrule\n" + 
	                "  FROM productlistpercustomer     plpc,\n" + 
	                "       distributionpoint          dp,\n" + 
	                "       department                 d,\n" + 
	                "       productlistperdistribpoint pldp,\n" + 
	                "       contractproductplpc        cp\n" + 
	                "  LEFT OUTER JOIN contractproductbilling cpb\n" + 
	                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" + 
	                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" + 
	                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" + 
	                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" + 
	                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" + 
	                " WHERE pldp.distributionpoint_id = dp.distributionpoint_id\n" + 
	                "   AND dp.department_id = d.department_id\n" + 
	                "   AND d.customer_id = plpc.customer_id\n" + 
	                "   AND plpc.product_id = pldp.product_id\n" + 
	                "   AND plpc.sizedefinition_id = pldp.sizedefinition_id\n" + 
	                "   AND plpc.finishingmethod_id = pldp.finishingmethod_id\n" + 
	                "   AND cp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" + 
	                "   AND pldp.productlistperdistribpoint_id = ?\n";
        	
            stmt = con.prepareStatement(sql);
            stmt.setLong (1, pldp_id);
            rs = stmt.executeQuery();
            // The result has the same layout as the PLPC variant: either empty or three flags in
            // the same order.
            if (rs.next()) {  
            	al.add(rs.getInt(1) != 2);
            	al.add(rs.getInt(2) != 2);
            	al.add(this.getInsuranceEditableValueFromResultSet(rs));
            }
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Picks which result-set column decides the third (insurance) flag: column 3 when the
     * IMAGECARE module is present, else column 4 when BUDGETPROTECTION is, else column 1. The
     * caller's select list must keep that column order.
     */
    private Boolean getInsuranceEditableValueFromResultSet(ResultSet rs) throws SQLException{
    	boolean hasIMAGECARE = false;
		boolean hasBUDGETPROTECTION = false;
		// A failure while checking a module is only logged, and the module then counts as absent,
		// so the lookup falls through to the next branch.
		try
		{
			hasIMAGECARE = AppServer.getInstance().hasModule("IMAGECARE");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
				
		try
		{
			hasBUDGETPROTECTION = AppServer.getInstance().hasModule("BUDGETPROTECTION");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}   
		// IMAGECARE is tested first, so when both modules are present only column 3 is used. The
		// final else branch, which combines columns 3 and 4, is never reached, because the first
		// three conditions cover every combination of the two flags.
		if(hasIMAGECARE){
			// Every flag in this class treats compliancy rule value 2 as "not editable" and any
			// other value as editable. A NULL from an outer join reads as 0, so a missing rule
			// counts as editable.
			return rs.getInt(3) != 2 ? true : false;
		} else if(hasBUDGETPROTECTION){
			return rs.getInt(4) != 2 ? true : false; 
		} else if(!hasIMAGECARE && !hasBUDGETPROTECTION){
			// With neither module present, the insurance flag follows the billing pricing rule in
			// column 1.
			return rs.getInt(1) != 2 ? true : false; 
		} else {
			return (rs.getInt(3) != 2 && rs.getInt(4) != 2) ? true : false;
		}
    }

	/**
	 * Returns true only if at least one contract linked to the customer allows non-contract
	 * products and is currently active. Active means now is inside both the customer-link and
	 * contract date ranges, before termination, and the status code is 20 or 30.
	 */
	@Override
	public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allow = false;
        try { 
            String sql = "select 1 " +  
            		"   from CONTRACT CO " + 
            		"\t\tjoin CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
            		" where CO.ALLOWNONCONTRACTPRODUCTS = ? " + 
            		" \t and SYSDATE between CC.STARTDATE and CC.ENDDATE " + 
            		"    and SYSDATE between CO.STARTDATE and CO.ENDDATE " + 
            		"    and SYSDATE < CO.TERMINATIONDATE " + 
            		"    and CO.STATUS_ID in " + 
					"\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
            		"    and CC.CUSTOMER_LINK_ID = ? ";           

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setLong(4, customerID);
            rs = stmt.executeQuery();
            // Existence check: any returned row means true, and an SQL error leaves the result
            // false.
            allow = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allow;
	}
	
	/**
	 * Uses the same activity filter as isContractAllowNotContractProductsForPLPC, but tests the
	 * BRANDED flag instead.
	 */
	@Override
	public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try { 
            String sql = "select 1 " +  
            		"   from CONTRACT CO " + 
            		"\t\tjoin CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
            		" where CO.BRANDED = ? " + 
            		" \t and SYSDATE between CC.STARTDATE and CC.ENDDATE " + 
            		"    and SYSDATE between CO.STARTDATE and CO.ENDDATE " + 
            		"    and SYSDATE < CO.TERMINATIONDATE " + 
            		"    and CO.STATUS_ID in " + 
					"\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
            		"    and CC.CUSTOMER_LINK_ID = ? ";           

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setLong(4, customerID);
            rs = stmt.executeQuery();
            result = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}
	
	@Override
	public int getContractCategory(long contractID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            String sql = "select C.CATEGORY from CONTRACT C where C.CONTRACT_ID = ?";           

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            // Returns -1 when no contract has this ID. A NULL category reads as 0.
            return rs.next() ? rs.getInt(1) : -1;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after the exception handler returns, so -1 also covers a query failure.
        return -1;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getContractMinimalInfo(long)
	 */
	@Override
	public ContractDTO getContractMinimalInfo(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try { 
            String sql =  " select CONTRACT.CODE,\n" + 
            		"          CONTRACT.DESCRIPTION,\n" + 
            		"          CONTRACT.STARTDATE,\n" + 
            		"          CONTRACT.ENDDATE,\n" + 
            		"          CONTRACT.DURATION,\n" + 
            		"          CONTRACT.RENEGOTIATIONDATE,\n" + 
            		"          CONTRACT.SYSTEMUSER_ID,\n" + 
            		"          CONTRACT.TIMESTAMP\n" + 
            		"     from CONTRACT\n" + 
            		"    where CONTRACT.CONTRACT_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Returns null for an unknown ID and also after a handled SQL error. Callers cannot
            // tell these two cases apart.
            if (!rs.next()) return null;
            // The column indexes follow the order of the select list, so any change to the SQL
            // must keep that order in step.
            int index = 1;
            ContractDTO c = new ContractDTO();
            c.setID(id);
            c.setCode(rs.getString(index++));
            c.setDescription(rs.getString(index++));
            c.setStartDate(rs.getDate(index++));
            c.setEndDate(rs.getDate(index++));
            c.setDuration(rs.getShort(index++));
            c.setRenegotiationDate(rs.getDate(index++));
            // A NULL system user reads as 0.
            c.setSystemUserID(rs.getLong(index++));
            c.setTimestamp(rs.getTimestamp(index++));
            return c;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle (sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getSalesLeadsForContract(long)
	 */
	@Override
	public ArrayList<DTOEmployee> getSalesLeadsForContract(long contractID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOEmployee> result = new ArrayList<DTOEmployee>();
        try { 
            String sqlStatement = "select E.EMPLOYEE_ID, " + 
            		"       E.EMPLOYEENUMBER, " + 
            		"       E.NAME, " + 
            		"       (select EF.DESCRIPTION " + 
            		"          from EMPLOYEEFUNCTION EF " + 
            		"         where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID), " + 
            		"       (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID) " + 
            		"  from EMPLOYEE E " + 
            		"  join CONTRACTSALESLEADS CSL " + 
            		"    on CSL.EMPLOYEE_ID = E.EMPLOYEE_ID " + 
            		" where CSL.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            // Builds one employee per linked sales lead. The function description and plant name
            // come from scalar subqueries and are null when there is no match.
            while (rs.next()) {
            	int index = 1;
            	DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
            	employee.setNumber(rs.getLong(index++));
            	employee.setName(rs.getString(index++));
            	employee.setFunctionDesc(rs.getString(index++));
            	employee.setPlantName(rs.getString(index++));
            	result.add(employee);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#deleteSalesLeads(long)
	 */
	@Override
	public void deleteSalesLeads(long contractID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try { 
            String sqlStatement = "delete from CONTRACTSALESLEADS CSL " + 
            		" where CSL.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(stmt);
        }
		
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#addSalesLeads(long, java.util.List)
	 */
	@Override
	public void addSalesLeads(long contractID, List<DTOEmployee> employeeList) throws ServerArchipelException {

		// A null or empty list is a no-op and does not touch the connection.
		if (ABSUtil.isEmpty(employeeList)) return;
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try { 
            String sqlStatement = new StringBuilder (" insert into CONTRACTSALESLEADS ")
            							.append(" (CONTRACT_ID, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) ")
            							.append(" values ( ").append(getParams(4)).append(" )").toString();
            
            int index = 1;
            // A statement is prepared, run and closed for each employee. The finally block closes
            // the last statement again when the loop ends or fails part-way. Rows inserted before
            // a failure stay in the current transaction.
            for (DTOEmployee employee : employeeList) {
	            stmt = con.prepareStatement(sqlStatement);
	        	index = 1;
	            stmt.setLong(index++, contractID);
	            stmt.setLong(index++, employee.getID());
	            stmt.setLong(index++, getSysUserID());
	            // Each row gets its own current time, so timestamps can differ within one call.
	            stmt.setTimestamp(index++ , new Timestamp (System.currentTimeMillis()));
	            stmt.executeUpdate();            
	            DbUtils.close(stmt);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(stmt);
        }	
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getPurchaseOrderTypeForCustomer(long)
	 */
	@Override
	public int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try { 
            // Several current contracts can apply, so max() reduces them to one value. With no
            // match, max yields NULL, which reads as 0, the same as the default.
            String sqlStatement = "select max(C.PURCHASEORDERTYPE) " + 
            		"  from CONTRACTCUSTOMER CC " + 
            		"  join CONTRACT C " + 
            		"    on CC.CONTRACT_ID = C.CONTRACT_ID " + 
            		" where CC.CUSTOMER_LINK_ID = ? " + 
            		"   and ? between CC.STARTDATE and CC.ENDDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Binds today's date from the application server's clock instead of SYSDATE.
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#isContractUsingSurchargePricing(long)
	 */
	@Override
	public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try { 
            // Filters on C.CUSTOMERNUMBER, so the customerID argument is matched against the
            // customer number. rownum <= 1 keeps only the first joined row, in no defined order.
            String sqlStatement = "select CON.USEPRODSIZESURCHARGEPRICING\n" + 
            		"from CUSTOMER C,\n" + 
            		"CUSTOMER_LINK CL,\n" + 
            		"CONTRACT CON,\n" + 
            		"PRODUCTLISTPERCUSTOMER PLPC\n" + 
            		"where CON.OWNER = CL.NAME\n" + 
            		"and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
            		"and C.CUSTOMERNUMBER = ?\n" + 
            		"and rownum <= 1";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Any value other than "Y", including NULL or no row, counts as false.
        if ("Y".equals(result)) return true;
        return false;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#isContractAllowNonContractProducts(long)
	 */
	@Override
	public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try { 
            // Checks only the customer-link date range. Unlike the PLPC variant above, it does not
            // check contract dates, termination or status.
            String sqlStatement = "    select c.allownoncontractproducts\n" + 
            		"                      from CONTRACTCUSTOMER CC   \n" + 
            		"                              join CONTRACT C   \n" + 
            		"                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n" + 
            		"                             where CC.CUSTOMER_LINK_ID = ? \n" + 
            		"                               and c.allownoncontractproducts = 'Y'  \n" + 
            		"                               and sysdate between CC.STARTDATE and CC.ENDDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        if ("Y".equals(result)) return true;
        return false;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#isContractNotAllowNonContractEmbTemp(long)
	 */
	@Override
	public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    int result = 0;
	    try { 
	        // count(1) always returns one row, so a result greater than 0 means at least one
	        // current, active contract forbids non-contract emblem templates.
	        String sqlStatement = "    select count(1) \n" + 
	        		"                      from CONTRACTCUSTOMER CC   \n" + 
	        		"                              join CONTRACT C   \n" + 
	        		"                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n" + 
	        		"                             where CC.CUSTOMER_LINK_ID = ? \n" + 
	        		"                               and C.ALLOWNONCONTRACTEMBTEMP = 'N'  \n " + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand SYSDATE between CC.STARTDATE and CC.ENDDATE\n" + 
					"                               and SYSDATE between C.STARTDATE and C.ENDDATE\n" + 
					"                               and SYSDATE < C.TERMINATIONDATE\n" + 
					"                               and C.STATUS_ID in \n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customerID);
	        rs = stmt.executeQuery();
	        if (rs.next()) result = rs.getInt(1);
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle (e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	    
	    if (result > 0) return true;
	    return false;
	}
	
	/* (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContract#getCompliancyAttributeRuleForContractEmblemTemplate(long)
	 */
	@Override
	public int getCompliancyAttributeRuleForContractEmblemTemplate(long id) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns 0 when no template line matches or when the query fails.
        int result = 0;
        try { 
            String sqlStatement = "    select CTL.COMPLIANCYRULE\n" + 
            		"from COMPLIANCYTEMPLATELINE CTL, COMPLIANCYTEMPLATE CT, CONTRACT C\n" + 
            		"where CTL.CONTRACTATTRIBUTE_ID = ? \n" + 
            		"and CTL.COMPLIANCYTEMPLATE_ID = CT.COMPLIANCYTEMPLATE_ID\n" + 
            		"and CT.COMPLIANCYTEMPLATE_ID = C.COMPLIANCYTEMPLATE_ID\n" + 
            		"and C.CONTRACT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // contract attribute of the emblem template
            stmt.setInt(1, 180);
            stmt.setLong(2, id);
            rs = stmt.executeQuery();
            if (rs.next()) result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle (e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}
}
