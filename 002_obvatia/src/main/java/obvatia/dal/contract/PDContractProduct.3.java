package obvatia.dal.contract;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct
        extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {

    /**
     * Loads the contract products of a contract that overlap the given period, each mapped to a list
     * holding its billing, additional billing, order delivery, miscellaneous and protection parts
     * (an entry is null when the part does not exist).
     *
     * @param contractID long
     * @param contractStartDate Date
     * @param contractEndDate Date
     * @param selectedContractProductIDs List<Long>
     * @param brandRestriction boolean
     * @param contractCustomerID long
     * @return Map<ContractProduct,List<ContractProduct>>
     * @throws ServerArchipelException
     * @see obvatia.dal.contract.IPDContractProduct#getContractProductsForCopyPLPC(long, java.sql.Date, java.sql.Date,
     * List, boolean, long)
     */
    @Override
    public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(
            long contractID, Date contractStartDate, Date contractEndDate,
            List<Long> selectedContractProductIDs,
            boolean brandRestriction, long contractCustomerID)
            throws ServerArchipelException {

        // The connection comes from the surrounding transaction rather than being opened here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Products are keyed by the ContractProduct object. Each key maps to the list of its
        // parts.
        HashMap<ContractProduct, List<ContractProduct>> contractProducts = new HashMap<ContractProduct, List<ContractProduct>>();

        try {
            // A null or empty list means no selection. In that case the release flag filters the
            // products instead.
            boolean usingSelectProducts = (selectedContractProductIDs != null && selectedContractProductIDs.size() > 0);

            // Fetches one row per contract product, with the five part tables outer-joined so that
            // a missing part leaves its columns null instead of dropping the product. The column
            // order here must match, one for one, the index-based reads in the loop below.
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID, " +
                    "       P.PRODUCT_ID, " +
                    "       SD.SIZEDEFINITION_ID, " +
                    "       FM.FINISHINGMETHOD_ID, " +
                    "       CP.STARTDATE, " +
                    "       CP.ENDDATE, " +
                    "\t\t\t\t" +
                    "CPB.CONTRACTPRODUCT_ID, " +
                    "       CPB.BILLINGMETHOD, " +
                    "       CPB.CHANGESPERWEEK, " +
                    "       CPB.CHARGEOVERUSE, " +
                    "       CPB.RENTPRICEPERFREQUENCY, " +
                    "       CPB.CHARGEWASHESONLYFORCOG, " +
                    "       CPB.INVENTORYBILLINGTYPE, " +
                    "       CPB.MINIMUMTURNAROUND, " +
                    "       CPB.MINIMUMQUANTITY, " +
                    "       CPB.MINIMUMFREQUENCY, " +
                    "       CPB.CHARGELOSSFORPOOL_YN, " +
                    "       CPB.CHARGELOSSUNIQUEPOOLDAYS, " +
                    "       CPB.PRICEUSAGE, " +
                    "       CPB.CHARGERENTNORETURNPOOLAFTERWKS, " +
                    "       CPB.CHARGERENTNOTRETURNED, " +
                    "       CPB.PERCENTAGEAFTERDEPRECIATION, " +
                    "       CPB.INVOICEFREQRELATEDRENTPRICE, " +
                    "       CPB.INVWASHBASEDONSOILCOUNT, " +
                    "       CPB.CHARGEWASHESPACK, " +
                    "       CPB.RETURNSTOCKALLOWED, " +
                    "\t\t\t\t" +
                    "CPAB.CONTRACTPRODUCT_ID, " +
                    "       CPAB.SEASONTYPE_ID, " +
                    "       CPAB.SEASONALRENT, " +
                    "       CPAB.CHARGEWASHINACTIVESEASON, " +
                    "       CPAB.RESIDUALVALUESCHEME_ID, " +
                    "       CPAB.SRCMETHOD, " +
                    "       CPAB.SRCPERCENTAGESOILCOUNT, " +
                    "       CPAB.SRCPERCENTAGEINVENTORY, " +
                    "       CPAB.SRCPERCENTAGEBILLEDQTY, " +
                    "\t\t\t\t" +
                    "CPAB.DELIVERREPLACEMENTQTY, " +
                    "       CPAB.SRCFREQUENCY, " +
                    "       CPAB.SRCCHARGERENT, " +
                    "       CPAB.SHOWFOCRENTONINVOICE, " +
                    "       CPAB.RESETRVUPONREISSUE, " +
                    "\t\t\t\t" +
                    "CPOD.CONTRACTPRODUCT_ID, " +
                    "       CPOD.DELAYEDEVENEXCHANGE, " +
                    "       CPOD.DEEDELIVERYSCHEME, " +
                    "       CPOD.STRAIGHTEVENEXCHANGE, " +
                    "       CPOD.ORDERVIAWEB, " +
                    "       CPOD.SOILCOUNTMETHOD, " +
                    "       CPOD.CLEANCOUNT, " +
                    "       CPOD.CODEUNIQUELY, " +
                    "       CPOD.ONSITEINVENTORYCOUNT, " +
                    "       CPOD.AUTOMATICSALES, " +
                    "       CPOD.CUSTOMERRELATED, " +
                    "       CPOD.AUTOREPLAFTERLIFETIME, " +
                    "       CPOD.ALLOWRETURNTOSTOCK, " +
                    "       CPOD.RAGGEDITEMACTION, " +
                    "       CPOD.AUTOSOILPERCENTAGE, " +
                    "\t\t\t\t" +
                    "CPM.CONTRACTPRODUCT_ID, " +
                    "       CPM.CUSTOMCODE, " +
                    "       CPM.CUSTOMDESCRIPTION, " +
                    "       CPM.EANNUMBER, " +
                    "       CPM.NANNUMBER, " +
                    "       CPM.SALESEMPLOYEE_ID, " +
                    "       CPM.COMMISSIONPAYABLE, " +
                    "       CPM.SALESEMPLOYEE2_ID, " +
                    "       CPM.CONTRACTPURCHASEORDER_ID, " +
                    "       CPM.CONTRACTPURCHASEORDERLINE_ID, " +
                    "       CPM.GAINREASON_ID, " +
                    "       CPM.GAINCOMPETITOR_ID, " +
                    "       CPM.LOSTREASON_ID, " +
                    "       CPM.LOSTCOMPETITOR_ID, " +
                    "       CPM.REMARK, " +
                    "       CPBGP.CONTRACTPRODUCT_ID, " +
                    "       CPBGP.GARMENTSETUP, " +
                    "       CPBGP.GARMENTMAINTENANCE, " +
                    "       CPBGP.GARMENTLOSS, " +
                    "       CPBGP.GARMENTREPAIR, " +
                    "       CPBGP.MMPSPECIFICPERCENTAGE, " +
                    "       CPBGP.MBYOPPERCENTAGE " +

                    "  from CONTRACTPRODUCT CP " +
                    "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  left outer join CONTRACTPRODUCTBGPROTECTION CPBGP ON CPBGP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  , PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                    " where CP.PRODUCT_ID = P.PRODUCT_ID " +
                    "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                    "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    "   and CP.CONTRACT_ID = ? " +
                    "   and CP.STARTDATE <= ? " +
                    "   and CP.ENDDATE >= ? " +
                    (usingSelectProducts ? (" and " + ABSUtil.prepareConditionsForSqlInSplitted(
                    "CP.CONTRACTPRODUCT_ID", selectedContractProductIDs, selectedContractProductIDs.size())) : " and CP.RELEASED = ? ") +
                    (!brandRestriction ? "" : " and (CPM.BRANDLESS = 'Y' or exists\n" +
                            "        (select 1\n" +
                            "           from CONTRACTPRODUCTBRAND CPBRAND\n" +
                            "           join CONTRACTCUSTOMERBRAND CCBRAND\n" +
                            "             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" +
                            "          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
                            "            and CCBRAND.CONTRACTCUSTOMER_ID = ?))");

            // The placeholders are bound in the order they appear in the SQL: contract, period
            // end, period start, then the optional RELEASED flag, then the optional customer. Any
            // new condition must be bound in the same position.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractID);
            // The contract end date goes into "CP.STARTDATE <= ?" and the start date into
            // "CP.ENDDATE >= ?". This selects every product whose period overlaps the contract
            // period, not only those fully inside it. For example, a contract running from March
            // to June picks up a product that runs from January to April.
            stmt.setDate(index++, contractEndDate);
            stmt.setDate(index++, contractStartDate);

            // This placeholder exists only when no selection was given, matching the SQL choice
            // above.
            if (!usingSelectProducts) {
                stmt.setString(index++, "Y");
            }

            // This placeholder is present only with the brand restriction, and it always comes
            // last.
            if (brandRestriction) {
                stmt.setLong(index++, contractCustomerID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Each row is read left to right with one running index. Every part block must
                // consume exactly its own column count, whether or not the part exists.
                index = 1;

                ContractProduct cp = new ContractProduct(rs.getLong(index++));
                cp.setProduct(new Product(rs.getLong(index++)));
                cp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                cp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                cp.setStartDate(rs.getDate(index++));
                cp.setEndDate(rs.getDate(index++));

                ContractProductBilling cpb = null;
                // A null part key means the outer join found no row for that part. The part then
                // stays null and its columns are skipped.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpb = new ContractProductBilling(id);
                    cpb.setBillingMethod(rs.getInt(index++));
                    // Flag columns count as true only for exactly "Y". A null or any other value
                    // reads as false.
                    cpb.setChangesPerWeek("Y".equals(rs.getString(index++)));
                    cpb.setChargeOverUse("Y".equals(rs.getString(index++)));
                    cpb.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
                    // getInt and getFloat return 0 for a SQL null. Numeric settings that are null
                    // in the database therefore arrive as 0.
                    cpb.setChargeWashesOnlyForCOG(rs.getInt(index++));
                    cpb.setInventoryBillingType(rs.getInt(index++));
                    cpb.setMinimumTurnAround(rs.getInt(index++));
                    cpb.setMinimumQuantity(rs.getInt(index++));
                    cpb.setMinimumFrequency(rs.getInt(index++));
                    cpb.setChargeLossForPool("Y".equals(rs.getString(index++)));
                    cpb.setChargeLossUniquePoolDays(rs.getInt(index++));
                    cpb.setPriceUsage(rs.getInt(index++));
                    cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(index++));
                    cpb.setChargeRentNotReturned(rs.getInt(index++));
                    cpb.setPercentageAfterDepreciation(rs.getFloat(index++));
                    cpb.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
                    cpb.setInvWashBasedOnSoilCount("Y".equals(rs.getString(index++)));
                    cpb.setChargeWashesPack(rs.getInt(index++));
                    cpb.setReturnStockAllowed("Y".equals(rs.getString(index++)));
                } else {
                    // Skips the 19 billing columns that follow the key, from BILLINGMETHOD to
                    // RETURNSTOCKALLOWED.
                    index += 19;
                }

                ContractProductAddBilling cpab = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpab = new ContractProductAddBilling(id);
                    // Nullable foreign keys are checked with wasNull, so that an absent reference
                    // becomes null rather than an object with id 0.
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpab.setSeasonType(null);
                    } else {
                        cpab.setSeasonType(new SeasonType(id));
                    }

                    cpab.setSeasonalRent(rs.getInt(index++));
                    cpab.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));

                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpab.setResidualValueScheme(null);
                    } else {
                        cpab.setResidualValueScheme(new ResidualValueScheme(id));
                    }

                    cpab.setSrcMethod(rs.getInt(index++));
                    cpab.setSrcPercentageSoilCount(rs.getFloat(index++));
                    cpab.setSrcPercentageInventory(rs.getFloat(index++));
                    cpab.setSrcPercentageBilledQty(rs.getFloat(index++));

                    cpab.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
                    cpab.setSrcFrequency(rs.getInt(index++));
                    cpab.setSrcChargeRent(rs.getInt(index++));
                    cpab.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
                    cpab.setResetRVUponReissue(rs.getInt(index++));
                } else {
                    // Skips the 13 additional billing columns that follow the key, from
                    // SEASONTYPE_ID to RESETRVUPONREISSUE.
                    index += 13;
                }

                ContractProductOrderDelivery cpod = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpod = new ContractProductOrderDelivery(id);
                    cpod.setDelayedEvenExchange(rs.getInt(index++));
                    cpod.setDeeDeliveryFrequency(rs.getInt(index++));
                    cpod.setStraightEvenExchange("Y".equals(rs.getString(index++)));
                    // ORDERVIAWEB is stored as a number, unlike the Y/N flags around it. Only the
                    // value 1 means true.
                    int value = rs.getInt(index++);
                    cpod.setOrderViaWeb(value == 1);
                    cpod.setSoilCountMethod(rs.getInt(index++));
                    cpod.setCleanCount("Y".equals(rs.getString(index++)));
                    cpod.setCodeUniquely("Y".equals(rs.getString(index++)));
                    cpod.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
                    cpod.setAutomaticSales("Y".equals(rs.getString(index++)));
                    cpod.setCustomerRelated("Y".equals(rs.getString(index++)));
                    cpod.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
                    cpod.setAllowReturnToStock(rs.getInt(index++));
                    cpod.setRaggedItemAction(rs.getInt(index++));
                    cpod.setAutoSoilPercentage(rs.getDouble(index++));
                } else {
                    // Skips the 14 order delivery columns that follow the key, from
                    // DELAYEDEVENEXCHANGE to AUTOSOILPERCENTAGE.
                    index += 14;
                }

                ContractProductMiscellaneous cpm = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpm = new ContractProductMiscellaneous(id);
                    cpm.setCustomCode(rs.getString(index++));
                    cpm.setCustomDescription(rs.getString(index++));
                    // A null EAN number is stored as -999 rather than 0, so that a missing EAN can
                    // be told apart from a zero.
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setEanNumber(-999L);
                    } else {
                        cpm.setEanNumber(id);
                    }
                    // NANNUMBER has no null check, so a null value reads as 0.
                    cpm.setNanNumber(rs.getLong(index++));
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setSalesEmployee(null);
                    } else {
                        cpm.setSalesEmployee(new Employee(id));
                    }
                    cpm.setCommissionPayable("Y".equals(rs.getString(index++)));
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setSalesEmployee2(null);
                    } else {
                        cpm.setSalesEmployee2(new Employee(id));
                    }

                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setContractPurchaseOrder(null);
                    } else {
                        cpm.setContractPurchaseOrder(new ContractPurchaseOrder(id));
                    }

                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setContractPurchaseOrderLine(null);
                    } else {
                        cpm.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setGainReason(null);
                    } else {
                        cpm.setGainReason(new GainLostReason(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setGainCompetitor(null);
                    } else {
                        cpm.setGainCompetitor(new Competitor(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setLostReason(null);
                    } else {
                        cpm.setLostReason(new GainLostReason(id));
                    }
                    id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        cpm.setLostCompetitor(null);
                    } else {
                        cpm.setLostCompetitor(new Competitor(id));
                    }
                    cpm.setRemark(rs.getString(index++));
                } else {
                    // Skips the 14 miscellaneous columns that follow the key, from CUSTOMCODE to
                    // REMARK.
                    index += 14;
                }

                ContractProductBgProtection cpbgp = null;
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cpbgp = new ContractProductBgProtection(id);
                    cpbgp.setGarmentSetup("Y".equals(rs.getString(index++)));
                    cpbgp.setGarmentMaintenance("Y".equals(rs.getString(index++)));
                    cpbgp.setGarmentLoss("Y".equals(rs.getString(index++)));
                    cpbgp.setGarmentRepair("Y".equals(rs.getString(index++)));
                    cpbgp.setMmpSpecificPercentage(rs.getInt(index++));
                    cpbgp.setMBYOPercentage(rs.getInt(index++));
                } else {
                    index += 5;
                }

                // the parts are stored in a raw list next to the product
                List<ContractProduct> productParts = new ArrayList<ContractProduct>();
                ((List) productParts).add(cpb);
                ((List) productParts).add(cpab);
                ((List) productParts).add(cpod);
                ((List) productParts).add(cpm);
                ((List) productParts).add(cpbgp);

                // The parts list always has five entries in a fixed order: billing, additional
                // billing, order delivery, miscellaneous, protection. Callers read the entries by
                // position, and any entry may be null.
                contractProducts.put(cp, productParts);
            }
        } catch (Exception e) {
            // Any failure, including SQL errors, is passed to the handler. The method then returns
            // an empty immutable map, so callers cannot tell a failure from a period that has no
            // products.
            ExceptionHandlerServer.handle(e);
            return Collections.emptyMap();
        } finally {
            // Closes the result set and statement on every path. The connection belongs to the
            // current transaction and is left open.
            DbUtils.close(rs, stmt);
        }

        return contractProducts;
    }
}
