package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.IContractBgProtectionGroupFields;
import obvatia.bl.contract.IContractBillingGroupFields;
import obvatia.bl.contract.IContractLogisticsGroupFields;
import obvatia.bl.contract.IContractMiscellaneousGroupFields;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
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
public final class PDContractProduct extends PersistenceDelegate<ContractProduct>
		implements IPDContractProduct {

	/**
	 * Lists each customer of the contract that has at least one contract product linked through
	 * its own product list, one row per customer because of the GROUP BY.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(
			long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> contractCustomersWithProducts = new ArrayList<>();

		try {
			// Name and number come from scalar subqueries so that grouping by the customer link
			// alone is enough.
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, "
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, "
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME "
					+ " from CONTRACTCUSTOMER       CC, "
					+ "     CONTRACTPRODUCT        CP, "
					+ "     CONTRACTPRODUCTPLPC    CPLPC, "
					+ "     PRODUCTLISTPERCUSTOMER PLPC "
					+ "  where CP.CONTRACT_ID = CC.CONTRACT_ID " + "  "
					+ "and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  "
					+ "and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "  " + "and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " + "  "
					+ "and CC.CONTRACT_ID = ? "
					+ " group by CC.CUSTOMER_LINK_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(
						rs.getLong(1));
				contractCustomer.setNumber(rs.getLong(2));
				contractCustomer.setName(rs.getString(3));
				// Every customer returned here is marked as a pricing group.
				contractCustomer.setPricingGroup(true);
				contractCustomersWithProducts.add(contractCustomer);
			}
			return contractCustomersWithProducts;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return contractCustomersWithProducts;
		} finally {
			// Only the result set and statement are closed; the connection belongs to the
			// transaction.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * One DTO per contract product and PLPC pair for the customer, comparing each logistics
	 * attribute in the contract's compliancy group with CONTRACTPRODUCTORDERDELIVERY. With the
	 * left outer join, a missing delivery row gives an empty contract value.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(
			long contractID, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<>();
		try {
			// Each max(DECODE(...)) column picks, within a product group, the "<PLPC
			// value>/<contract value>" pair from the row whose attribute has this internal name.
			// The other rows give NULL, which max ignores. The column alias is the attribute name
			// read back through the result metadata.
			String sqlStatement = getProductCompliancyStatusSelectFields()
					+ "          max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'rbDelayedEvenExchange',\n"
					+ "                    PLPC.DELAYEDEVENEXCHANGE || '/' || CPOL.DELAYEDEVENEXCHANGE, '')) rbDelayedEvenExchange,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbStraightEvenExchange',\n"
					+ "                    PLPC.STRAIGHTEVENEXCHANGE || '/' || CPOL.STRAIGHTEVENEXCHANGE, '')) cbStraightEvenExchange,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbOrderViaWeb',\n"
					+ "                    PLPC.ORDERVIAWEB || '/' || CPOL.ORDERVIAWEB, '')) cbOrderViaWeb,           \n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbSoilCountMethod',\n"
					+ "                    PLPC.SOILCOUNTMETHOD || '/' || CPOL.SOILCOUNTMETHOD, '')) cmbSoilCountMethod,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCleanCounted',\n"
					+ "                    PLPC.CLEANCOUNT || '/' || CPOL.CLEANCOUNT, '')) cbCleanCounted,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCodeUniquely',\n"
					+ "                    PLPC.CODEUNIQUELY || '/' || CPOL.CODEUNIQUELY, '')) cbCodeUniquely,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbOnSiteInventoryCount',\n"
					+ "                    PLPC.ONSITEINVENTORYCOUNT || '/' || CPOL.ONSITEINVENTORYCOUNT, '')) cbOnSiteInventoryCount,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbAutomaticSales',\n"
					+ "                    PLPC.AUTOMATICSALES || '/' || CPOL.AUTOMATICSALES, '')) cbAutomaticSales,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCustomerRelated',\n"
					+ "                    PLPC.CUSTOMERRELATED || '/' || CPOL.CUSTOMERRELATED, '')) cbCustomerRelated,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbAutoReplAfterLifeTime',\n"
					+ "                    PLPC.AUTOREPLAFTERLIFETIME || '/' || CPOL.AUTOREPLAFTERLIFETIME, '')) cbAutoReplAfterLifeTime,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbAllowReturnToStock',\n"
					+ "                    PLPC.ALLOWRETURNTOSTOCK || '/' || CPOL.ALLOWRETURNTOSTOCK, '')) cmbAllowReturnToStock,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbRaggedItemAction',\n"
					+ "                    PLPC.RAGGEDITEMACTION || '/' || CPOL.RAGGEDITEMACTION, '')) cmbRaggedItemAction, "
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'PLPCAutoSoilPercentage',\n"
					+ "                    PLPC.AUTOSOILPERCENTAGE || '/' || CPOL.AUTOSOILPERCENTAGE, '')) PLPCAutoSoilPercentage "
					+ "    from CONTRACTCUSTOMER          CC,\n"
					+ "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
					+ "         CONTRACTATTRIBUTE         CA,\n"
					+ "         CONTRACTPRODUCT           CP\n"
					+ "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL\n"
					+ "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, "
					+ "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
					+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
					+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "     and CA.GROUPNUMBER = ?\n"
					+ "     and CC.CONTRACT_ID = ?\n"
					+ "     and CC.CUSTOMER_LINK_ID = ?\n"
					+ "   group by CP.CONTRACTPRODUCT_ID, \n"
					+ "            CP.PRODUCT_ID,\n"
					+ "            CP.SIZEDEFINITION_ID,\n"
					+ "            CP.FINISHINGMETHOD_ID,\n"
					+ "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "            PLPC.DATEACTIVE,\n"
					+ "            PLPC.DATEINACTIVE,\n"
					+ "            PLPC.SYSTEMUSER_ID,\n"
					+ "            PLPC.TIMESTAMP,\n"
					+ "            CP.STARTDATE,\n"
					+ "            CP.ENDDATE,\n"
					+ "            CP.SYSTEMUSER_ID,\n"
					+ "            CP.TIMESTAMP ";

			// Placeholder order is fixed by the text: three in the shared select fields, then
			// group number, contract and customer in the WHERE clause. Reordering either part
			// shifts the bindings.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Group number for the logistics attributes. It is passed again below so the labels
			// come from the same group.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Reset per row: the first 19 columns are the fixed fields in select order, and
				// index then points at the first attribute column.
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
				// Read in GROUP BY order. Changing the shared select list or the GROUP BY columns
				// shifts every index below, including the start of the attribute columns.
				dto.setID(rs.getLong(index++)); // PLPC ID
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				processProductAttributesCompliancyStatus(rs, index, dto,
						nonCompliantAttributes,
						12);
				// Drops the leading comma added by the attribute loop. Contents of length 0 or 1
				// are stored unchanged, so a lone "," stays as it is.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes
						.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
			// The list is empty when no product matches. On error the handler is called and
			// whatever was collected so far is returned.
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same as the logistics variant, but reads group 13 and compares PLPC values with
	 * CONTRACTPRODUCTMISCELLANEOUS. The left outer join means a product with no row there compares
	 * against an empty contract value.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(
			long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<>();
		try {
			String sqlStatement = getProductCompliancyStatusSelectFields()
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtCode',\n"
					+ "                    PLPC.CUSTOMCODE || '/' || CPM.CUSTOMCODE, '')) txtCode,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtDescription',\n"
					+ "                    PLPC.CUSTOMDESCRIPTION || '/' || CPM.CUSTOMDESCRIPTION, '')) txtDescription,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'dfEANNumber',\n"
					+ "                    PLPC.EANNUMBER || '/' || CPM.EANNUMBER, '')) dfEANNumber,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtNANNumber',\n"
					+ "                    PLPC.NANNUMBER || '/' || CPM.NANNUMBER, '')) txtNANNumber,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'srfSalesPerson',\n"
					+ "                    PLPC.SALESEMPLOYEE_ID || '/' || CPM.SALESEMPLOYEE_ID, '')) srfSalesPerson,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'srfSalesEmployee2',\n"
					+ "                    PLPC.SALESEMPLOYEE2_ID || '/' || CPM.SALESEMPLOYEE2_ID, '')) srfSalesEmployee2,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cbCommissionPayable',\n"
					+ "                    PLPC.COMMISSIONPAYABLE || '/' || CPM.COMMISSIONPAYABLE, '')) cbCommissionPayable,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbPurchaseOrderNumber',\n"
					+ "                    PLPC.CONTRACTPURCHASEORDER_ID || '/' || CPM.CONTRACTPURCHASEORDER_ID, '')) cmbPurchaseOrderNumber,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbPurchaseOrderLine',\n"
					+ "                    PLPC.CONTRACTPURCHASEORDERLINE_ID || '/' || CPM.CONTRACTPURCHASEORDERLINE_ID, '')) cmbPurchaseOrderLine,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbGainReason',\n"
					+ "                    PLPC.GAINREASON_ID || '/' || CPM.GAINREASON_ID, '')) cmbGainReason,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbGainCompetitor',\n"
					+ "                    PLPC.GAINCOMPETITOR_ID || '/' || CPM.GAINCOMPETITOR_ID, '')) cmbGainCompetitor,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbLostReason',\n"
					+ "                    PLPC.LOSTREASON_ID || '/' || CPM.LOSTREASON_ID, '')) cmbLostReason,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'cmbLostCompetitor',\n"
					+ "                    PLPC.LOSTCOMPETITOR_ID || '/' || CPM.LOSTCOMPETITOR_ID, '')) cmbLostCompetitor,\n"
					+ "         max(DECODE(CA.INTERNALNAME,\n"
					+ "                    'txtRemark',\n"
					+ "                    PLPC.REMARK || '/' || CPM.REMARK, '')) txtRemark  "

					+ "    from CONTRACTCUSTOMER          CC,\n"
					+ "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
					+ "         CONTRACTATTRIBUTE         CA,\n"
					+ "         CONTRACTPRODUCT           CP\n"
					+ "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
					+ "      on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID,\n"
					+ "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
					+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
					+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "     and CA.GROUPNUMBER = ?\n"
					+ "     and CC.CONTRACT_ID = ?\n"
					+ "     and CC.CUSTOMER_LINK_ID = ?\n"
					+ "   group by CP.CONTRACTPRODUCT_ID, \n"
					+ "            CP.PRODUCT_ID,\n"
					+ "            CP.SIZEDEFINITION_ID,\n"
					+ "            CP.FINISHINGMETHOD_ID,\n"
					+ "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "            PLPC.DATEACTIVE,\n"
					+ "            PLPC.DATEINACTIVE,\n"
					+ "            PLPC.SYSTEMUSER_ID,\n"
					+ "            PLPC.TIMESTAMP,\n"
					+ "            CP.STARTDATE,\n"
					+ "            CP.ENDDATE,\n"
					+ "            CP.SYSTEMUSER_ID,\n"
					+ "            CP.TIMESTAMP ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Group number for the miscellaneous attributes, matched by the label lookup further
			// down.
			stmt.setInt(index++, 13);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Same fixed 19-column prefix as the logistics query, so the attribute columns
				// start at index 20.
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
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				processProductAttributesCompliancyStatus(rs, index, dto,
						nonCompliantAttributes,
						13);
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes
						.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Appends one attribute status per grouped column to the DTO and collects the labels of the
	 * differing ones into nonCompliantAttributes. Starts at the given column index and runs to the
	 * last column. It does not set the DTO to compliant; it only clears the flag.
	 */
	private void processProductAttributesCompliancyStatus(ResultSet rs,
			int index, DTOProductCompliancyStatus dto,
			StringBuilder nonCompliantAttributes, int groupNumber)
			throws SQLException {

		// Walks every column after the fixed product and PLPC fields, so each trailing DECODE
		// column in the query becomes one attribute; adding a column to the query adds an
		// attribute here with no other change.
		for (; index <= rs.getMetaData().getColumnCount(); index++) {

			String attributeValues = rs.getString(index);
			String attributeName = rs.getMetaData().getColumnName(index);
			String attributeDescription = "";

			// The label lookup follows the group number the caller passed, which must match the
			// CA.GROUPNUMBER bound in its query. Any other group leaves the description empty.
			switch (groupNumber) {
			case 10: {
				// The billing column name is shorter than the label key it needs, so it is mapped
				// to the full key before the lookup.
				if (attributeName.equalsIgnoreCase("cbInvoiceFreqRelatedRentPrice"))
					attributeDescription = IContractBillingGroupFields
							.getFieldLabel("cbInvoiceFrequencyRelatedRentPrice");
				else
					attributeDescription = IContractBillingGroupFields
							.getFieldLabel(attributeName);
				break;
			}
			case 14: {
				attributeDescription = IContractBgProtectionGroupFields
						.getFieldLabel(attributeName);
				break;
			}
			case 12: {
				attributeDescription = IContractLogisticsGroupFields
						.getFieldLabel(attributeName);
				break;
			}
			case 13: {
				attributeDescription = IContractMiscellaneousGroupFields
						.getFieldLabel(attributeName);
				break;
			}
			}

			// A null or empty column means this attribute is not in the contract's compliancy
			// group, because DECODE falls back to '' and Oracle treats that as NULL. Such columns
			// are skipped, and no attribute entry is added for them.
			if (attributeValues == null || "".equals(attributeValues)) {
				continue;
			}

			// values are stored as "<plpc value>/<contract value>"
			String[] values = attributeValues.split("/");

			// String.split drops trailing empty strings: "Y/" gives ["Y"], so the contract value
			// becomes "". "/Y" gives ["", "Y"], and "/" gives an empty array, so the PLPC value
			// becomes "".
			String plpcValue = values.length == 0 ? "" : values[0];
			String contractValue = values.length > 1 ? values[1] : "";

			DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
			attributeCompliancyStatus.setAttribute(attributeName);
			attributeCompliancyStatus
					.setAttributeDescription(attributeDescription);
			attributeCompliancyStatus.setPlpcValue(plpcValue);
			attributeCompliancyStatus.setContractValue(contractValue);

			dto.getAttributes().add(attributeCompliancyStatus);

			// An attribute is non-compliant when the two sides differ as strings. Both sides empty
			// counts as compliant. Every differing attribute is listed, even after the DTO is
			// already marked non-compliant.
			if (!plpcValue.equals(contractValue)) {
				// A comma goes before each entry. The caller strips the first character, so ",A,B"
				// is stored as "A,B".
				nonCompliantAttributes.append(","
						+ attributeDescription);
				if (dto.isCompliant()) {
					dto.setCompliant(false);
				}
			}
		}
	}
}
