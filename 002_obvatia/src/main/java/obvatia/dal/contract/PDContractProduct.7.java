package obvatia.dal.contract;

import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct
		extends PersistenceDelegate<ContractProduct>
		implements IPDContractProduct  {

	@Override
	public long getContractIDForContractProduct(long contractProductID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no contract product has this ID, or when the handler returns after an
		// error.
		long contractID = -1;

		try {

			String sqlStatement = " select CP.CONTRACT_ID  "
					+ " from CONTRACTPRODUCT CP "
					+ " where CP.CONTRACTPRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				contractID = rs.getLong(1);
			}

		} catch (Exception e) {
			// If the handler returns instead of throwing, the method still returns -1.
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return contractID;
	}

	@Override
	public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(long contractID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();

		try {

			// The three LANGUAGE_ID placeholders come before the contract and customer
			// placeholders, so the binding below must keep the same order.
			String sqlStatement = 
					
					"  select CP.CONTRACTPRODUCT_ID,\n" + 
		            "         CP.PRODUCT_ID,\n" + 
		            "         (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" + 
		            "         (select PD.DESCRIPTION from PRODUCT_DESC PD\n" + 
		            "           where PD.PRODUCT_ID = CP.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n" + 
		            "         CP.SIZEDEFINITION_ID,\n" + 
		            "         (select SD.CODE from SIZEDEFINITION SD\n" + 
		            "           where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" + 
		            "         (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD\n" + 
		            "           where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n" + 
		            "         CP.FINISHINGMETHOD_ID,\n" + 
		            "         (select FM.CODE from FINISHINGMETHOD FM\n" + 
		            "           where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" + 
		            "         (select FMD.DESCRIPTION from FINISHINGMETHOD_DESC FMD\n" + 
		            "           where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ?),\n" + 
		            "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
		            "         PLPC.DATEACTIVE,\n" + 
		            "         PLPC.DATEINACTIVE,\n" + 
		            "         PLPC.SYSTEMUSER_ID,\n" + 
		            "         PLPC.TIMESTAMP,\n" + 
		            "         CP.STARTDATE,\n" + 
		            "         CP.ENDDATE,\n" + 
		            "         CP.SYSTEMUSER_ID,\n" + 
		            "         CP.TIMESTAMP \n" + 
		            " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC\n" + 
		            " where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
		            "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
		            "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" + 
		            "   and CP.CONTRACT_ID = ? \n" + 
		            "   and PLPC.CUSTOMER_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// One language ID fills all three description subqueries; a missing description in
			// that language reads as null.
			long languageID = this.getSession().getCurrentLanguage().getID();

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

				// Columns are read by position and must match the select order: ID, product, code,
				// description, then size and finishing method in the same pattern.
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				// PLPC Contract Product fields
         		dto.setID(rs.getLong(index++));
		        dto.setPlpcStartDate(rs.getDate(index++));
		        dto.setPlpcEndDate(rs.getDate(index++));
		        dto.setPlpcSystemUser(rs.getLong(index++));
		        dto.setPlpcTimestamp(rs.getTimestamp(index++));

                // Contract Product fields
         		dto.setContractProductStartDate(rs.getDate(index++));
		        dto.setContractProductEndDate(rs.getDate(index++));
		        dto.setSystemUserID(rs.getLong(index++));
		        dto.setTimestamp(rs.getTimestamp(index++));

				list.add(dto);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return list;
	}

	@Override
    public int getContractCategory(long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
 
        PreparedStatement stmt = null;
 
        ResultSet rs = null;
 
        try {
             String sqlStatement = " select C.CATEGORY "
                 + " from CONTRACT C, CONTRACTPRODUCT CP "
                 + " where C.CONTRACT_ID = CP.CONTRACT_ID "
                 + " and CP.CONTRACTPRODUCT_ID = ?";
          
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            // -1 means no contract product exists with this ID; a category stored as SQL NULL
            // reads as 0.
            if (!rs.next()) {
                return -1;
            }
 
            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
	
	 @Override
	    public boolean isReleased(long contractProductID) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	 
	        PreparedStatement stmt = null;
	 
	        ResultSet rs = null;
	 
	        try {
	             String sqlStatement = " select CP.RELEASED "
	            		     + " from CONTRACTPRODUCT CP "
	            		     + " where CP.CONTRACTPRODUCT_ID = ?";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, contractProductID);
	            rs = stmt.executeQuery();
	            if (!rs.next()) {
	                return false;
	            }
	 
	            // Only the exact value "Y" counts as released; null or any other value gives
	            // false.
	            return "Y".equals(rs.getString(1));
	        } catch (SQLException e) {
	            ExceptionHandlerServer.handle(e);
	            return false;
	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	    }
	  
	@Override
	public List<DTOCustomerContractCompliancy> getCustomersUsingContractProduct(long contractProductID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> contractCustomersUsingContractProduct = new ArrayList<DTOCustomerContractCompliancy>();

		try {

			String sqlStatement = " select CC.CUSTOMER_LINK_ID, "
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, "
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME "
					+ " from CONTRACTCUSTOMER       CC, "
					+ "     CONTRACTPRODUCT        CP, "
					+ "     CONTRACTPRODUCTPLPC    CPLPC, "
					+ "     PRODUCTLISTPERCUSTOMER PLPC "
					+ "  where CP.CONTRACT_ID = CC.CONTRACT_ID "
					+ "  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "  and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
					+ "  and CP.CONTRACTPRODUCT_ID = ? "
					+ " group by CC.CUSTOMER_LINK_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(1));
				contractCustomer.setNumber(rs.getLong(2));
				contractCustomer.setName(rs.getString(3));
				// Every customer found through this query is marked as a pricing group.
				contractCustomer.setPricingGroup(true);

				contractCustomersUsingContractProduct.add(contractCustomer);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return contractCustomersUsingContractProduct;
	}

	@Override
	public List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID,
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();

		try {

			String sqlStatement =
					getProductCompliancyStatusSelectFields()
					+ "        max(PLPCBP.MMPSPECIFICPERCENTAGE || '/' || CPBP.MMPSPECIFICPERCENTAGE) MMP,\n"
					+ "        max(PLPCBP.GARMENTSETUP || '/' || CPBP.GARMENTSETUP) GSP,\n"
					+ "        max(PLPCBP.GARMENTMAINTENANCE || '/' || CPBP.GARMENTMAINTENANCE) GMP,\n"
					+ "        max(PLPCBP.GARMENTLOSS || '/' || CPBP.GARMENTLOSS) GLP,\n"
					+ "        max(PLPCBP.GARMENTREPAIR || '/' || CPBP.GARMENTREPAIR) GRP\n"
					+ "   from CONTRACTCUSTOMER            CC,\n"
					+ "        CONTRACTPRODUCT             CP,\n"
					+ "        CONTRACTPRODUCTPLPC         CPLPC,\n"
					+ "        CONTRACTPRODUCTBGPROTECTION CPBP,\n"
					+ "        PRODUCTLISTPERCUSTOMER      PLPC\n"
					+ "   left outer join CUSTOMERBGPROTECTIONPRICE CBPP\n"
					+ "     on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
					+ "    and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID\n"
					+ "    and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
					+ "   left outer join PLPCBUDGETPROTECTION PLPCBP\n" 
					+ "     on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n"
					+ "    and CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n"
					+ "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "    and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "    and CC.CONTRACT_ID = ?\n"
					+ "    and CC.CUSTOMER_LINK_ID = ?\n" + "  group by CP.CONTRACTPRODUCT_ID,\n"
					+ "           CP.PRODUCT_ID,\n" + "           CP.SIZEDEFINITION_ID,\n"
					+ "           CP.FINISHINGMETHOD_ID,\n" + "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "           PLPC.DATEACTIVE,\n" + "           PLPC.DATEINACTIVE,\n"
					+ "           PLPC.SYSTEMUSER_ID,\n" + "           PLPC.TIMESTAMP,\n"
					+ "           CP.STARTDATE,\n" + "           CP.ENDDATE,\n" + "           CP.SYSTEMUSER_ID,\n"
					+ "           CP.TIMESTAMP ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				// PLPC Contract Product fields
         		dto.setID(rs.getLong(index++));
		        dto.setPlpcStartDate(rs.getDate(index++));
		        dto.setPlpcEndDate(rs.getDate(index++));
		        dto.setPlpcSystemUser(rs.getLong(index++));
		        dto.setPlpcTimestamp(rs.getTimestamp(index++));

                // Contract Product fields
         		dto.setContractProductStartDate(rs.getDate(index++));
		        dto.setContractProductEndDate(rs.getDate(index++));
		        dto.setSystemUserID(rs.getLong(index++));
		        dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");

				// index points at column 19, the first of the "customer/contract" columns; the 14
				// is passed through unchanged and the rows must keep the column order this call
				// expects.
				this.processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 14);

				// Strips the first character, a leading separator, when anything was collected; an
				// empty or one-character builder is returned unchanged.
				dto.setNonCompliantAttributes(
						nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());

				list.add(dto);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return list;
	}

	private String getProductCompliancyStatusSelectFields() {
		String sqlStatement = "  select CP.CONTRACTPRODUCT_ID,\n" + "        CP.PRODUCT_ID,\n"
				+ "        CP.SIZEDEFINITION_ID,\n" + "        CP.FINISHINGMETHOD_ID,\n"
				+ "        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n"
				+ "        (select PD.DESCRIPTION\n" + "           from PRODUCT_DESC PD\n"
				+ "          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" + "            and PD.LANGUAGE_ID = ?),\n"
				+ "        (select SD.CODE\n" + "           from SIZEDEFINITION SD\n"
				+ "          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n"
				+ "        (select SDD.DESCRIPTION\n" + "           from SIZEDEFINITION_DESC SDD\n"
				+ "          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
				+ "            and SDD.LANGUAGE_ID = ?),\n" + "        (select FM.CODE\n"
				+ "           from FINISHINGMETHOD FM\n"
				+ "          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n"
				+ "        (select FMD.DESCRIPTION\n" + "           from FINISHINGMETHOD_DESC FMD\n"
				+ "          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n"
				+ "            and FMD.LANGUAGE_ID = ?),\n" + "        PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
				+ "        PLPC.DATEACTIVE,\n" + "        PLPC.DATEINACTIVE,\n" + "        PLPC.SYSTEMUSER_ID,\n"
				+ "        PLPC.TIMESTAMP,\n" + "        CP.STARTDATE,\n" + "        CP.ENDDATE,\n"
				+ "        CP.SYSTEMUSER_ID,\n" + "        CP.TIMESTAMP,\n";

		return sqlStatement;
	}

	@Override
	public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID,
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		List<DTOProductCompliancyStatus> result = new ArrayList<DTOProductCompliancyStatus>();

		try {

			String sqlStatement = getProductCompliancyStatusSelectFields()
					+ "        PLPC.IMAGECARE PLPC_IC,\n" 
					+ "        CPIC.IMAGECARE CONTRACT_IC,\n"
					+ "        min(case\n"
					+ "         when CPIC.IMAGECARE <> PLPC.IMAGECARE then\n"
					+ "          0\n"
					+ "         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n"
					+ "          0\n"
					+ "         when exists\n"
					+ "          (select 1\n" 
					+ "                 from CUSTOMERIMAGECAREPRICE CICP\n" 
					+ "                where CICP.CUSTOMER_ID = ?\n"
					+ "                  and CICP.PRODUCT_ID = PLPC.PRODUCT_ID\n" 
					+ "                  and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) then\n" 
					+ "          0\n"
					+ "         else\n" 
					+ "          1\n" + "       end) COMPLIANT\n" 
					+ "  from CONTRACTPRODUCT          CP,\n"
					+ "       CONTRACTPRODUCTPLPC      CPPLPC,\n" 
					+ "       PRODUCTLISTPERCUSTOMER   PLPC,\n"
					+ "       CONTRACTPRODUCTIMAGECARE CPIC,\n" 
					+ "       CONTRACTPRICELIST        CPL,\n"
					+ "       GENERALINSURANCEPRICE    GPL\n" 
					+ "  left join PRICELISTPERCUSTOMER PRLPC\n"
					+ "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n"
					+ "   and PRLPC.CUSTOMER_ID = ?\n" 
					+ " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n"
					+ "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "   and CPPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID\n"
					+ "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n"
					+ "   and CPL.PRICETYPE = ?\n" 
					+ "   and CPL.CONTRACT_ID = ?\n" 
					+ "   and CP.CONTRACT_ID = ?\n"
					+ "   and PLPC.CUSTOMER_ID = ?\n" 
					+ "  group by CP.CONTRACTPRODUCT_ID,\n"
					+ "           CP.PRODUCT_ID,\n" 
					+ "           CP.SIZEDEFINITION_ID,\n"
					+ "           CP.FINISHINGMETHOD_ID,\n"
					+ "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "           PLPC.DATEACTIVE,\n" 
					+ "           PLPC.DATEINACTIVE,\n"
					+ "           PLPC.SYSTEMUSER_ID,\n"
					+ "           PLPC.TIMESTAMP,\n" 
					+ "           CP.STARTDATE,\n"
					+ "           CP.ENDDATE,\n" 
					+ "           CP.SYSTEMUSER_ID,\n"
					+ "           CP.TIMESTAMP,\n" 
					+ "           CPIC.IMAGECARE,\n"
					+ "           PLPC.IMAGECARE\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			stmt.setLong(index++, languageID);

			// Customer for the exists subquery on CUSTOMERIMAGECAREPRICE.
			stmt.setLong(index++, customerID);
			
			// Customer for the left join condition on PRICELISTPERCUSTOMER.
			stmt.setLong(index++, customerID);

			// price type of the image care price list
			stmt.setInt(index++, 9);

			// Contract for CPL.CONTRACT_ID, followed by the contract for CP.CONTRACT_ID.
			stmt.setLong(index++, contractID);

			stmt.setLong(index++, contractID);

			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {

				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				// This query lists the three IDs before the codes and descriptions, unlike
				// getAllContractProductsForCompliancyStatus, so the read order here differs from
				// that method.
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				// PLPC Contract Product fields
         		dto.setID(rs.getLong(index++));
		        dto.setPlpcStartDate(rs.getDate(index++));
		        dto.setPlpcEndDate(rs.getDate(index++));
		        dto.setPlpcSystemUser(rs.getLong(index++));
		        dto.setPlpcTimestamp(rs.getTimestamp(index++));

                // Contract Product fields
         		dto.setContractProductStartDate(rs.getDate(index++));
		        dto.setContractProductEndDate(rs.getDate(index++));
		        dto.setSystemUserID(rs.getLong(index++));
		        dto.setTimestamp(rs.getTimestamp(index++));

		        // Column 19, the customer list image care value, followed by column 20, the
		        // contract value; getInt returns 0 for SQL NULL.
		        int plpcValue = rs.getInt(index++);
		        int contractValue = rs.getInt(index++);

				// Column 21 is the COMPLIANT flag computed by min(case ...).
				boolean isCompliant = rs.getInt(index++) == 1;

				StringBuilder nonCompliantAttributes = this.processProductImageCareCompliancyStatus(dto, plpcValue, contractValue, isCompliant);

				dto.setNonCompliantAttributes(
						nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());

				result.add(dto);
			}

		} catch (Exception e) {
			
			ExceptionHandlerServer.handle(e);
			
		} finally {

			DbUtils.close(rs, stmt);

		}

		return result;
	}

}
