package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.IContractImageCareGroupFields;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements
		IPDContractProduct {

	/**
	 * Processes the compliancy status codes and adds the data to the DTOProductCompliancyStatus object.
	 * @return the descriptions of the non-compliant attributes, each preceded by a comma
	 */
	private StringBuilder processProductImageCareCompliancyStatus(DTOProductCompliancyStatus dto, int plpcValue, int contractValue, boolean isCompliant) {
		// Both codes are expanded into per-field Y/N maps so that each image-care field can be
		// compared on its own.
		Map<IContractImageCareGroupFields.FIELDS, String> plpcComponentValues = IContractImageCareGroupFields.getComponentValues(plpcValue);
		Map<IContractImageCareGroupFields.FIELDS, String> contractComponentValues = IContractImageCareGroupFields.getComponentValues(contractValue);
		StringBuilder nonCompliantAttributes = new StringBuilder("");
		// Every field is added to the DTO's attributes, whether or not it differs, so repeated
		// calls with the same DTO add the fields again.
		for (IContractImageCareGroupFields.FIELDS component : IContractImageCareGroupFields.FIELDS.values()) {
			String attributeName = component.getName();
			String attributeDescription = IContractImageCareGroupFields.getFieldLabel(component.getName());
			DTOProductAttributeCompliancyStatus componentCompliancyStatus = new DTOProductAttributeCompliancyStatus();
			componentCompliancyStatus.setAttribute(attributeName);
			componentCompliancyStatus.setAttributeDescription(attributeDescription);
			componentCompliancyStatus.setPlpcValue(plpcComponentValues.get(component));
			componentCompliancyStatus.setContractValue(contractComponentValues.get(component));
			dto.getAttributes().add(componentCompliancyStatus);
			// Only a Y against an N, in either direction, counts as non-compliant; a missing or
			// other value on either side is listed but not flagged.
			if ("Y".equals(componentCompliancyStatus.getPlpcValue()) && "N".equals(componentCompliancyStatus.getContractValue()) 
					|| "N".equals(componentCompliancyStatus.getPlpcValue()) && "Y".equals(componentCompliancyStatus.getContractValue())) {
				// Each description gets a leading comma, so a caller joining the result has to
				// strip the first character. For example, two mismatches give ",A,B".
				nonCompliantAttributes.append(new StringBuilder(",").append(attributeDescription));
			}
		}
		// The DTO's flag only moves from compliant to non-compliant and is never set back to true,
		// so one failing call marks the whole DTO.
		if (!isCompliant && dto.isCompliant()) {
			dto.setCompliant(false);
		}
		return nonCompliantAttributes;
	}
	
	/**
	 * Finds the contract product for a customer link. Returns -1 when no row matches, and also
	 * when the query fails and the handler does not throw.
	 */
	@Override
	public long getContractProductForPLPC(long customerLinkID, long productID,
			long sizeDefinitionID, long finishingMethodID)
					throws ServerArchipelException {
		Connection            con     = Transaction.getConnection();
		PreparedStatement     stmt    = null;
		ResultSet             rs      = null;
		String                sqlStatement;
		//Actual product match has precedence over the '*' one.
		long contractProductID = -1;
		try { 
			// The second column ranks the rows: 1 for an exact size match, 2 for a product whose
			// size definition has code '*'. Sorting on it ascending lets the first row pick the
			// exact match over the wildcard.
			sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n"
					+"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC\n"
					+" where CC.CONTRACT_ID = C.CONTRACT_ID\n"
					+"   and C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+"   and CC.CUSTOMER_LINK_ID = ?\n"
					+"   and CP.PRODUCT_ID = ?\n"
					+"   and CP.SIZEDEFINITION_ID = ?\n"
					+"   and CP.FINISHINGMETHOD_ID = ?\n"
					+"union all\n"
					+"select CP.CONTRACTPRODUCT_ID, 2\n"
					+"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC,  SIZEDEFINITION SD\n"
					+" where CC.CONTRACT_ID = C.CONTRACT_ID\n"
					+"   and C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+"   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
					+"   and CC.CUSTOMER_LINK_ID = ?\n"
					+"   and CP.PRODUCT_ID = ?\n"
					+"   and SD.CODE = '*'\n"
					+"   and CP.FINISHINGMETHOD_ID = ?\n"
					+ " order by 2 asc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			// The binds follow the placeholder order. The first branch takes four values and the
			// wildcard branch takes three, because its size comes from SD.CODE, not from
			// sizeDefinitionID.
			stmt.setLong(index++, customerLinkID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, customerLinkID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			rs = stmt.executeQuery();
			// Only the first, best-ranked row is read; any further matches of the same rank are
			// ignored.
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractProductID;
	}

	@Override
	public ContractPriceList getContractPriceListForContractAndPriceType(
			ContractProduct contractProduct,Date startDate, long pricetypeid)
					throws ServerArchipelException {
		Connection            con     = Transaction.getConnection();
		PreparedStatement     stmt    = null;
		ResultSet             rs      = null;
		String                sqlStatement;
		try { 
			// Price lists that have per-customer pricing in PRICELISTPERCUSTOMER are left out, so
			// only general price lists can match.
			sqlStatement = " select CPL.CONTRACTPRICELIST_ID "
					+" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL "
					+" where CPL.CONTRACT_ID = ? "
					+" and CPL.PRICETYPE = ? "
					+" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID "
					+" and GSP.PRODUCT_ID = ? "
					+" and GSP.SIZEDEFINITION_ID = ? "
					+" and GSP.STARTDATE <= ? "
					+" and not exists "
					+" (select 1 "
					+" from PRICELISTPERCUSTOMER PLPC "
					+" where PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID) " ;
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++,pricetypeid);
			stmt.setLong(index++,contractProduct.getProduct().getID());
			stmt.setLong(index++,contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++,startDate);
			rs = stmt.executeQuery();
			// When several price lists qualify, whichever row the database returns first is used;
			// the query has no ordering.
			if (rs.next())  {
				ContractPriceList contractPriceList = new ContractPriceList(rs.getLong(1));
				genericLoadInfo(contractPriceList);
				return contractPriceList;
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(
			ContractProduct contractProduct,Date startDate)
					throws ServerArchipelException {
		Connection            con     = Transaction.getConnection();
		PreparedStatement     stmt    = null;
		ResultSet             rs      = null;
		String                sqlStatement;
		try { 
			// A price with no size billing group matches, and so does one whose group is the
			// product/size's group with STANDARD = 'Y', bound below.
			sqlStatement = " select GSP.GENERALSALESPRICE_ID "
					+" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL "
					+" where CPL.CONTRACT_ID = ? "
					+" and CPL.PRICETYPE = ? "
					+" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID "
					+" and GSP.PRODUCT_ID = ? "
					+" and GSP.SIZEDEFINITION_ID = ? "
					+" and GSP.STARTDATE <= ? "
					+" and (GSP.SIZEBILLINGGROUP_ID is null or " 
							+"     GSP.SIZEBILLINGGROUP_ID = " 
							+"     (select SBG.SIZEBILLINGGROUP_ID " 
							+"        from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG" 
							+"        where PS.PRODUCT_ID = GSP.PRODUCT_ID " 
							+"        and PS.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID " 
							+"        and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID " 
							+"        and SBG.STANDARD = ?))" ; 
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++,4L);
			stmt.setLong(index++,contractProduct.getProduct().getID());
			stmt.setLong(index++,contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++,startDate);
			stmt.setString(index++,"Y");
			rs = stmt.executeQuery();
			if (rs.next()) {
				GeneralSalesPrice generalSalesPrice = new GeneralSalesPrice(rs.getLong(1));
				genericLoadInfo(generalSalesPrice);
				return generalSalesPrice;
			}	
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}	  
	
	/**
	 * Marks the contract product as released and records the current user and time as audit
	 * fields.
	 */
	@Override
	public void updateRelease (
			long contractproductID
			) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String  sqlStatement = null ;
		try {
			sqlStatement = 
		" update CONTRACTPRODUCT CPR " +
		"   set CPR.RELEASED = ? , CPR.SYSTEMUSER_ID = ?, CPR.TIMESTAMP = ? " +
		" where CPR.CONTRACTPRODUCT_ID = ? ";

			int index=1;
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setString(index++,"Y");
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractproductID);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true as soon as one customer on the contract has no CONTRACTPRODUCTPLPC link to a
	 * product list entry with this product, size and finishing method. rownum = 1 stops the search
	 * at the first such customer.
	 */
	@Override
	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement;
		try {
			sqlStatement = """
 select 1
  from CONTRACTCUSTOMER CC
 where CC.CONTRACT_ID = ?
   and not exists
 (select 1
          from CONTRACTPRODUCTPLPC CPLPC
         where CPLPC.CONTRACTPRODUCT_ID = ?
           and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any
         (select PLPC.PRODUCTLISTPERCUSTOMER_ID
                  from PRODUCTLISTPERCUSTOMER PLPC
                 where PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID
                   and PLPC.PRODUCT_ID = ?
                   and PLPC.SIZEDEFINITION_ID = ?
                   and PLPC.FINISHINGMETHOD_ID = ?))
and rownum = 1""";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractProduct.getContract().getID());
			stmt.setLong(idx++, contractProduct.getID());
			stmt.setLong(idx++, contractProduct.getProduct().getID());
			stmt.setLong(idx++, contractProduct.getSizeDefinition().getID());
			stmt.setLong(idx++, contractProduct.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			// A returned row means some customer lacks the link; an empty result, or a handled
			// error, gives false.
			result = rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the contract product linked to this product-list entry whose customer contract is
	 * active today, or null when there is none.
	 */
	@Override
	public ContractProduct getActiveContractForPLPC(long plpc_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProduct contractProduct = null;
		String sqlStatement;
		try {
			// The contract has to start no later than the later of today and the customer's
			// DATEACTIVE, and its end date is exclusive: a contract ending today is no longer
			// active.
			sqlStatement = """
select CP.CONTRACTPRODUCT_ID, C.CONTRACT_ID, C.CODE, C.DESCRIPTION
  from CONTRACT               C,
       CONTRACTCUSTOMER       CC,
       PRODUCTLISTPERCUSTOMER PLPC,
       CONTRACTPRODUCT        CP,
       CONTRACTPRODUCTPLPC    CPL
 where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID
   and CC.STARTDATE <= (select GREATEST(?, C2.DATEACTIVE)
          from CUSTOMER C2
         where C2.CUSTOMER_ID = PLPC.CUSTOMER_ID)
   and CC.ENDDATE > ?
   and CC.CONTRACT_ID = C.CONTRACT_ID
   and CP.CONTRACTPRODUCT_ID = CPL.CONTRACTPRODUCT_ID
   and CP.CONTRACT_ID = C.CONTRACT_ID
   and CPL.PRODUCTLISTPERCUSTOMER_ID = ?
   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?
""";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Today's date is bound twice, once for the start check and once for the end check,
			// and the plpc_id is bound twice for the two tables.
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, plpc_id);
			stmt.setLong(index++, plpc_id);
			rs = stmt.executeQuery();
			// Only the first matching row is read; the contract is filled with just its ID, code
			// and description.
			if (rs.next()) {
				index = 1;
				contractProduct = new ContractProduct(rs.getLong(index++));
				contractProduct.setContract(new Contract(rs.getLong(index++)));
				contractProduct.getContract().setCode(rs.getString(index++));
				contractProduct.getContract().setDescription(rs.getString(index));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractProduct;
	}

	/**
	 * This works like getContractProductForPLPC but is scoped to one contract. The exact size
	 * match ranks 1 and the '*' size ranks 2, and -1 means none was found.
	 */
	@Override
	public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID,
													 long finishingMethodID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		String sqlStatement;
		try {
			sqlStatement = """
	 select CP.CONTRACTPRODUCT_ID, 1
	  from CONTRACTPRODUCT CP
	 where CP.CONTRACT_ID = ?
	   and CP.PRODUCT_ID = ?
	   and CP.SIZEDEFINITION_ID = ?
	   and CP.FINISHINGMETHOD_ID = ?
	union all
	select CP.CONTRACTPRODUCT_ID, 2
	  from CONTRACTPRODUCT CP, SIZEDEFINITION SD
	 where CP.CONTRACT_ID = ?
	   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID
	   and CP.PRODUCT_ID = ?
	   and SD.CODE = ?
	   and CP.FINISHINGMETHOD_ID = ?
	 order by 2 asc
	""";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			// The wildcard code is bound here as a parameter; in getContractProductForPLPC it is
			// written into the SQL.
			stmt.setString(index++, "*");
			stmt.setLong(index++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractProductID;
	}
	/**
	 * The result depends only on whether any CONTRACTPRODUCTPLPC row refers to this contract
	 * product ID. rownum = 1 limits the outer scan to a single row.
	 */
	@Override
	public boolean isContractProductNotUsed(ContractProduct contractProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement;
		try {
			sqlStatement = """
	 select 1
	  from CONTRACTPRODUCT CP
	  where not exists
	 (select 1
	          from CONTRACTPRODUCTPLPC CPLPC
	         where CPLPC.CONTRACTPRODUCT_ID = ?)
	 and rownum = 1""";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProduct.getID());
			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Moves the end date of the contract's products that still carry the contract's current end
	 * date. Products given their own end date keep it.
	 */
	@Override
	public void updateContractProductsEndDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// The new end date is the first invoice date plus the contract duration in months. For
			// example, a first invoice on 15 March with a duration of 12 gives 15 March of the
			// following year.
			sqlStatement = """
	 update CONTRACTPRODUCT CP
	   set CP.ENDDATE = ?, CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ?
	 where CP.CONTRACT_ID = ?
	   and CP.ENDDATE = ?
	""";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSUtil.getDatePlusMonths(ABSUtil.fromLongToDate(firstInvoiceDateLong), contract.getDuration()));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contract.getID());
			// Rows are matched on contract.getEndDate(), so this must run while the DTO still
			// holds the old end date; otherwise no rows match.
			stmt.setDate(index++, contract.getEndDate());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure while closing is passed to the handler, so it is treated like an error
			// from the update itself.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

}
