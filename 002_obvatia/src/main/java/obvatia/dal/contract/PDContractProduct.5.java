package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.webservices.ra.RAMobileContractHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for contract product reads. Each method runs its query on the connection taken from
 * Transaction and closes only the result set and statement it opened.
 */
@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {
	/**
	 * Returns the insurance rows for one contract product as of routeDate. Budget protection is
	 * checked first, so when both flags are true the image care query never runs. If neither flag
	 * is set, or budget protection is set with a merchandise type other than 1 or 2, no query runs
	 * and an empty list is returned.
	 */
	@Override
	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtection(
			RSContractProdDTO rsContractProd, Date routeDate,
			boolean hasBudgetProtection, boolean hasImageCare)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
		
		String sqlStatement = null;
		
		try {
			if (hasBudgetProtection) {
				if (rsContractProd.getTypeOfMerchandise() == 2) {
					// Per price component, RANK keeps the price rows with the latest STARTDATE on
					// or before routeDate. A component is only matched when its flag in
					// CONTRACTPRODUCTBGPROTECTION equals the bound value. Two rows of one
					// component sharing that latest STARTDATE both get rank 1, so both are
					// returned.
					sqlStatement = 
						   "select CONTRACTPRODUCT_ID,\n" +
					       "       PRICECOMPONENT     as INSURANCETYPE,\n" +
					       "       PRICE,\n" +
					       "       null               as PRICEPERCENTAGE\n" +
					       "  from (select CP.CONTRACTPRODUCT_ID,\n" +
					       "               GBP.PRICECOMPONENT,\n" +
					       "               GBP.PRICE,\n" +
					       "               RANK() OVER(partition by GBP.PRICECOMPONENT order by GBP.STARTDATE desc) ROWNUMBER\n" +
					       "          from GENERALBGPROTECTIONPRICE    GBP,\n" +
					       "               CONTRACTPRODUCT             CP,\n" +
					       "               CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
					       "               CONTRACTPRICELIST           CPL\n" +
					       "         where GBP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					       "           and GBP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					       "           and CPBP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
					       "           and CPL.CONTRACT_ID = CP.CONTRACT_ID\n" +
					       "           and CPL.GENERALPRICELIST_ID = GBP.GENERALPRICELIST_ID\n" +
					       "           and ((GBP.PRICECOMPONENT = ? and CPBP.GARMENTMAINTENANCE = ?) or\n" + 
					       "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTSETUP = ?) or\n" + 
					       "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTLOSS = ?) or\n" + 
					       "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTREPAIR = ?))\n" +
					       "           and GBP.STARTDATE <= ?\n" +
					       "           and CP.CONTRACTPRODUCT_ID = ?)\n" +
					       " where ROWNUMBER = 1";
				}
				else if (rsContractProd.getTypeOfMerchandise() == 1) {
					// Takes no date and returns at most the percentage rows above zero.
					// INSURANCETYPE is the constant 0 here, and it is mapped by the budget
					// protection helper like the other codes.
					sqlStatement = 
						   "select CPBG.CONTRACTPRODUCT_ID,\n" +
						   "       0                          as INSURANCETYPE,\n" +
						   "       null                       as PRICE,\n" +
						   "       CPBG.MMPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n" +
						   "  from CONTRACTPRODUCTBGPROTECTION CPBG\n" +
						   " where CPBG.CONTRACTPRODUCT_ID = ?\n" +
						   "   and CPBG.MMPSPECIFICPERCENTAGE > 0";
				}
			}
			else if (hasImageCare) {
				// Vais buscar o registo de imagecare para esta prenda que seja ativo na data passada para efeitos de procura.
				sqlStatement = "select CONTRACTPRODUCT_ID,\n" +
							   "       IMAGECARE as INSURANCETYPE,\n" +
							   "       PRICE,\n" +
							   "       null as PERCENTAGE\n" +
							   "  from (select CP.CONTRACTPRODUCT_ID, GIP.PRICE, CPIC.IMAGECARE\n" +
							   "          from GENERALINSURANCEPRICE GIP,\n" +
							   "               CONTRACTPRODUCT CP,\n" +
							   "               CONTRACTPRODUCTIMAGECARE CPIC\n" +
							   "         where CP.PRODUCT_ID = GIP.PRODUCT_ID\n" +
							   "           and CP.SIZEDEFINITION_ID = GIP.SIZEDEFINITION_ID\n" +
							   "           and CP.FINISHINGMETHOD_ID = GIP.FINISHINGMETHOD_ID\n" +
							   "           and CPIC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
							   "           and CP.CONTRACTPRODUCT_ID = ?\n" +
							   "           and GIP.STARTDATE <= ?\n" +
							   "         order by GIP.STARTDATE desc)\n" +
							   " where ROWNUM = 1";									   
			}

			// A null statement means no branch applied, and the method falls through to return the
			// empty list.
			if (sqlStatement != null) {
				stmt = con.prepareStatement(sqlStatement);
				
				// The bind order below must follow the placeholder order of the statement chosen
				// above. The branch tests repeat those above, so changing a condition in one place
				// means changing it in both.
				int index = 1;
				
				if (hasBudgetProtection) {
					if (rsContractProd.getTypeOfMerchandise() == 2) {
						// price components: maintenance, setup, loss, repair
						stmt.setInt(index++, 1);
						// Each price component number is paired with the "Y" its protection flag
						// must hold. The four pairs are followed by the date bound and then the
						// contract product id.
						stmt.setString(index++, "Y");
						stmt.setInt(index++, 2);
						stmt.setString(index++, "Y");
						stmt.setInt(index++, 3);
						stmt.setString(index++, "Y");
						stmt.setInt(index++, 4);
						stmt.setString(index++, "Y");
						stmt.setDate(index++, routeDate);
						stmt.setLong(index++, rsContractProd.getContractProduct_id());
					}
					else if (rsContractProd.getTypeOfMerchandise() == 1) {
						stmt.setLong(index++, rsContractProd.getContractProduct_id());
					}
				}
				else if (hasImageCare) {
					// In the image care query the contract product id comes before the date,
					// unlike the type 2 budget protection query.
					stmt.setLong(index++, rsContractProd.getContractProduct_id());
					stmt.setDate(index++, routeDate);				
				}
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					// Columns are read by position: id, insurance type, price, percentage. All
					// three queries must keep this column order.
					index = 1;
					
					RSContractProdInsPDTO rsContractProdInsPDTO = new RSContractProdInsPDTO();
					rsContractProdInsPDTO.setId(rs.getLong(index++));
					
					int insuranceTypeCode = rs.getInt(index++);
					
					// The same raw code is translated by a different helper depending on the flag.
					// This mirrors which query produced it.
					if (hasBudgetProtection) {
						rsContractProdInsPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(insuranceTypeCode));
					}
					else {
						rsContractProdInsPDTO.setInsuranceTypeCode(RAMobileContractHelper.getInsuranceTypeCodeForImageCare(insuranceTypeCode));
					}
					
					rsContractProdInsPDTO.setPrice(rs.getDouble(index++));
					
					// getDouble returns 0 for SQL NULL, so wasNull is checked right after it to
					// keep a missing price as null rather than 0.
					if (rs.wasNull()) {
						rsContractProdInsPDTO.setPrice(null);
					}
					
					// No wasNull check here, so a NULL percentage (every row of the type 2 and
					// image care queries) is stored as 0.
					rsContractProdInsPDTO.setPercentage(rs.getDouble(index++));
					
					rsContractProdInsPDTOs.add(rsContractProdInsPDTO);
				}
				
				return rsContractProdInsPDTOs;
			}
		} 
		catch (Exception e) {
			// Failures are passed to the handler instead of rethrown. The caller then receives
			// whatever rows were added before the failure, possibly none.
			ExceptionHandlerServer.handle(e);
			return rsContractProdInsPDTOs;
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

	/**
	 * Returns one row per contract product of the given contract and customer. Each row compares
	 * the customer product list value with the contract product billing value for every billing
	 * attribute in the group.
	 */
	@Override
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try {
			// Each max(DECODE(...)) pivots the attribute rows into one column per INTERNALNAME,
			// holding "customerValue/contractValue". The group by then collapses them to one row
			// per contract product. The left outer joins keep products that have no billing rows;
			// their contract side concatenates as empty.
			String sqlStatement = getProductCompliancyStatusSelectFields() +
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbBillingMethod',\n" + 
					 "                    PLPC.BILLINGMETHOD || '/' || CPB.BILLINGMETHOD, '')) cmbBillingMethod,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'rbChangesPerWeek',\n" + 
					 "                    PLPC.CHANGESPERWEEK || '/' || CPB.CHANGESPERWEEK,'')) rbChangesPerWeek,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeOveruse1',\n" + 
					 "                    PLPC.CHARGEOVERUSE || '/' || CPB.CHARGEOVERUSE, '')) cbChargeOveruse1,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbDelFreqRelatedPricing',\n" + 
					 "                    PLPC.RENTPRICEPERFREQUENCY || '/' || CPB.RENTPRICEPERFREQUENCY, '')) cbDelFreqRelatedPricing,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeWashesOnlyCOG',\n" + 
					 "                    PLPC.CHARGEWASHESONLYFORCOG || '/' || CPB.CHARGEWASHESONLYFORCOG, '')) cbChargeWashesOnlyCOG,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'btnGroupInvBillingType',\n" + 
					 "                    PLPC.INVENTORYBILLINGTYPE || '/' || nvl(CPB.INVENTORYBILLINGTYPE, 0), '')) btnGroupInvBillingType,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'rbMinTurnArround',\n" + 
					 "                    PLPC.MINIMUMTURNAROUND || '/' || CPB.MINIMUMTURNAROUND, '')) rbMinTurnArround,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbCalcRentEvery',\n" + 
					 "                    PLPC.MINIMUMFREQUENCY || '/' || CPB.MINIMUMFREQUENCY, '')) cmbCalcRentEvery,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeLossForPool',\n" + 
					 "                    PLPC.CHARGELOSSFORPOOL || '/' || CPB.CHARGELOSSFORPOOL_YN, '')) cbChargeLossForPool,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'spAfterDays',\n" + 
					 "                    PLPC.CHARGELOSSUNIQUEPOOLDAYS || '/' || CPB.CHARGELOSSUNIQUEPOOLDAYS, '')) spAfterDays,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'rbPriceUsage',\n" + 
					 "                    PLPC.PRICEUSAGE || '/' || CPB.PRICEUSAGE, '')) rbPriceUsage,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'spAfterWeeks',\n" + 
					 "                    PLPC.CHARGERENTNORETURNPOOLAFTERWKS || '/' || CPB.CHARGERENTNORETURNPOOLAFTERWKS, '')) spAfterWeeks,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbChargeRentNotReturned',\n" + 
					 "                    PLPC.CHARGERENTNOTRETURNED || '/' || CPB.CHARGERENTNOTRETURNED, '')) cmbChargeRentNotReturned,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'spAfterDeprecCharge',\n" + 
					 "                    PLPC.PERCENTAGEAFTERDEPRECIATION || '/' || CPB.PERCENTAGEAFTERDEPRECIATION, '')) spAfterDeprecCharge,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					 "                    PLPC.INVOICEFREQRELATEDRENTPRICE || '/' || CPB.INVOICEFREQRELATEDRENTPRICE, '')) cbInvoiceFreqRelatedRentPrice,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbInvWashBasedOnSoil',\n" + 
					 "                    PLPC.INVWASHBASEDONSOIL || '/' || CPB.INVWASHBASEDONSOILCOUNT, '')) cbInvWashBasedOnSoil,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbChargeWashesFor4',\n" + 
					 "                    PLPC.CHARGEWASHESPACK || '/' || CPB.CHARGEWASHESPACK, '')) cmbChargeWashesFor4,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbReturnStockAllowed5',\n" + 
					 "                    PLPC.RETURNSTOCKALLOWED || '/' || CPB.RETURNSTOCKALLOWED, '')) cbReturnStockAllowed5,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbSeasonType',\n" + 
					 "                    PLPC.SEASONTYPE_ID || '/' || CPBA.SEASONTYPE_ID, '')) cmbSeasonType,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbSeasonalRent',\n" + 
					 "                    PLPC.SEASONALRENT || '/' || CPBA.SEASONALRENT, '')) cmbSeasonalRent,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbrbSystematicReplacement',\n" + 
					 "                    PLPC.SRCMETHOD || '/' || CPBA.SRCMETHOD, '')) cbrbSystematicReplacement,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'dfPercOfSoilCount',\n" + 
					 "                    PLPC.SRCPERCENTAGESOILCOUNT || '/' || CPBA.SRCPERCENTAGESOILCOUNT, '')) dfPercOfSoilCount,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'dfPercOfCircInv',\n" + 
					 "                    PLPC.SRCPERCENTAGEINVENTORY || '/' || CPBA.SRCPERCENTAGEINVENTORY, '')) dfPercOfCircInv,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'dfPercOfBilledQty',\n" + 
					 "                    PLPC.SRCPERCENTAGEBILLEDQTY || '/' || CPBA.SRCPERCENTAGEBILLEDQTY, '')) dfPercOfBilledQty,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cmbCalculateEvery',\n" + 
					 "                    PLPC.SRCFREQUENCY || '/' || CPBA.SRCFREQUENCY, '')) cmbCalculateEvery,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbSRCChargeRent',\n" + 
					 "                    PLPC.SRCCHARGERENT || '/' || CPBA.SRCCHARGERENT, '')) cbSRCChargeRent,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbShowFOCInv',\n" + 
					 "                    PLPC.SHOWFOCRENTONINVOICE || '/' || CPBA.SHOWFOCRENTONINVOICE, '')) cbShowFOCInv,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbResetRvUponReissue',\n" + 
					 "                    PLPC.RESETRVUPONREISSUE || '/' || CPBA.RESETRVUPONREISSUE, '')) cbResetRvUponReissue,\n" + 
					 "         max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbDeliverReplaceQty',\n" + 
					 "                    PLPC.DELIVERREPLACEMENTQTY || '/' || CPBA.DELIVERREPLACEMENTQTY, '')) cbDeliverReplaceQty,\n" + 
					 "          max(DECODE(CA.INTERNALNAME,\n" + 
					 "                    'cbChargeRentInactive',\n" + 
					 "\t\t\t\t\t\t\t\t\t\t\tPLPC.CHARGERENTINACTIVESEASON || '/' || CPBA.CHARGEWASHINACTIVESEASON, '')) cbChargeRentInactive,\n" + 
					 "\t\t\t\t\tmax(DECODE(CA.INTERNALNAME,\n" + 
					 "\t\t\t\t\t\t\t\t\t\t'cmbResidualValueScheme',\n" + 
					 "             \t\t  NVL(PLPC.RESIDUALVALUESCHEME_ID, 0)|| '/' || NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), '')) cmbResidualValueScheme\n " + 
					 
					 "    from CONTRACTCUSTOMER          CC,\n" +
					 "         COMPLIANCYGROUPATTRIBUTES CGA,\n" +
					 "         CONTRACTATTRIBUTE         CA,\n" +
					 "         CONTRACTPRODUCT           CP\n" +
					 "    left outer join CONTRACTPRODUCTBILLING CPB\n" +
					 "      on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" +
					 "    left outer join CONTRACTPRODUCTADDBILLING CPBA\n" +
					 "      on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID,\n" +
					 "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" +
					 "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
					 "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
					 "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					 "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					 "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					 "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					 "     and CA.GROUPNUMBER = ?\n" + 
					 "     and CC.CONTRACT_ID = ?\n" + 
					 "     and CC.CUSTOMER_LINK_ID = ?\n" + 
					 "   group by CP.CONTRACTPRODUCT_ID, \n" +
					 "            CP.PRODUCT_ID,\n" +
					 "            CP.SIZEDEFINITION_ID,\n" +
					 "            CP.FINISHINGMETHOD_ID,\n" +
					 "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
					 "            PLPC.DATEACTIVE,\n" +
					 "            PLPC.DATEINACTIVE,\n" +
					 "            PLPC.SYSTEMUSER_ID,\n" +
					 "            PLPC.TIMESTAMP,\n" +
					 "            CP.STARTDATE,\n" +
					 "            CP.ENDDATE,\n" +
					 "            CP.SYSTEMUSER_ID,\n" +
					 "            CP.TIMESTAMP ";
			 
			// The statement body has only three placeholders, for group number, contract and
			// customer. The three language binds therefore fill placeholders in the select field
			// prefix and must stay first.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			long languageID = this.getSession().getCurrentLanguage().getID();
			
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// attribute group number of the billing attributes
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// The nineteen fixed columns are read in select order. Ten are product, size and
				// finishing method fields, five are PLPC fields and four are CP fields. The
				// pivoted attribute columns start at the index left after them.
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
				
				this.processProductAttributesCompliancyStatus(rs, 
						                                      index, 
						                                      dto,
						                                      nonCompliantAttributes,
						                                      10);
				
				// substring(1) drops the first character, taken to be a leading separator added
				// before each attribute name. An empty builder stays empty, and a single-character
				// builder is kept as is.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? 
						                      nonCompliantAttributes.substring(1) : 
						                      nonCompliantAttributes.toString());

				list.add(dto);
			} //while
			return list;
		} 
		catch (Exception e) {
			// As above, errors go to the handler, and the rows collected so far are returned
			// instead of an exception.
			ExceptionHandlerServer.handle(e);
			return list;			
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
}
