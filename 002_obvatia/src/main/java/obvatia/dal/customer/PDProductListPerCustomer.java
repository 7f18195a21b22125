/*
 * Maps PRODUCTLISTPERCUSTOMER rows, a customer's contract lines valid from dateactive up to but
 * excluding dateinactive, to ProductListPerCustomer objects, and answers the queries that billing,
 * delivery, soil count, conversion and copy code make on them. FIELDS fixes one column order
 * shared by CREATE, LOAD, bindFields and readDataIntoObject. SELECT_PLPC puts those columns first,
 * so any query built on it can be read with readDataIntoObject from column 1. Most queries go
 * through small helpers that prepare on the Transaction connection, bind with bind and route
 * failures to ExceptionHandlerServer, giving an empty list, 0, -1 or null after a handled failure.
 * Single-row lookups mostly converge on the eleven-argument getProductListPerCustomer, which tries
 * the row valid at the date, then the size star, any finishing method, the next row and the last
 * ended row.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the product list per customer (table PRODUCTLISTPERCUSTOMER): one row per
 * product, size and finishing method on the contract of a customer, valid from DATEACTIVE up to
 * (excluding) DATEINACTIVE.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    /** The PRODUCTLISTPERCUSTOMER columns in the order create, LOAD and readDataIntoObject use them. */
    static final String FIELDS = "productlistpercustomer_id, customer_id, product_id, sizedefinition_id, finishingmethod_id, dateactive, " +
            "dateinactive, billingmethod, soilcountmethod, customcode, customdescription, customerrelated, codeuniquely, " +
            "cleancount, straightevenexchange, delayedevenexchange, custombundlesize, automaticsales, inventorybillingtype, " +
            "imagecare, priceusage, budgetusage, invoicefreqrelatedrentprice, chargewashesonlyforcog, changesperweek, " +
            "srcmethod, srcfrequency, srcquantity, srcchargerent, srcpercentagesoilcount, srcpercentageinventory, " +
            "srcpercentagebilledqty, showfocrentoninvoice, seasontype_id, seasonalrent, salesemployee_id, salesemployee2_id, " +
            "returnstockallowed, residualvaluescheme_id, depreciationlossscheme_id, resetrvuponreissue, rentpriceperfrequency, " +
            "remark, printremarkoninvoice, percentageafterdepreciation, onsiteinventorycount, nannumber, eannumber, " +
            "minimumturnaround, minimumfrequency, minimumquantity, minquantitytoinvoice, gainreason_id, gaincompetitor_id, " +
            "lostreason_id, lostcompetitor_id, invwashbasedonsoil, deliverreplacementqty, chargewashespack, chargeservicecosts, " +
            "chargeservicecostsfor, chargerentnoreturnpoolafterwks, chargeoveruse, chargerentinactiveseason, chargeresvaluenewonly, " +
            "chargeexcess, autoreplafterlifetime, autoreplacementdifference, allowreturntostock, allowprewash, allowsales, " +
            "autosoil, rentbusinessunit_id, processbusinessunit_id, deedeliveryscheme_id, totalincirculation, inventoryincirc, " +
            "soilweight, notchargeoutstandingloans, minqtytodeliver, maxqtytodeliver, emblemtemplate_id, customerbudgetdefinition_id, " +
            "washingprocess_id, finishingcode_id, deliverylabellayout_id, qtyfreeofcharge, freeqtyfrequency, location, " +
            "uniquelocation, minresidualvalueamount, bm1fixedwearers, logenabled, depositstockallowed, depositstockchargepercentage, " +
            "depositstocklocation, maxwashes, numberwashesspecialtreatment, specificputuptype, budgetrelevant, usechippingratedee, " +
            "usechippingrateexchangecart, specificfillpercentage, createpackingnote, dateutilcorrection, wearergarmentsbudgetvalue, " +
            "clientfilterstandardproductfm, systemuser_id, timestamp";

    /** Number of columns in FIELDS. */
    static final int FIELD_COUNT = 109;

    /** Size code of the "size star" definition that stands for any size of a product. */
    public static final String SPECIAL_SIZE_CODE = "*";

    /** Price types of CUSTOMERWASHPRICE used by getPrices. */
    private static final int WASH_PRICE_TYPE_NORMAL = 1;
    private static final int WASH_PRICE_TYPE_COG = 2;

    /** Select of all columns of alias plpc, to be followed by further tables and a where clause. */
    static final String SELECT_PLPC = "select " + aliased("plpc") + " from PRODUCTLISTPERCUSTOMER plpc ";

    /** Row valid at a date; binds the date twice. */
    static final String ACTIVE_AT = " plpc.dateactive <= ? and (plpc.dateinactive is null or plpc.dateinactive > ?) ";

    public PDProductListPerCustomer() {
        TABLENAME = "PRODUCTLISTPERCUSTOMER";
        TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
        // TABLE_FIELDS is the column list without spaces. getDBColumnByProperty searches it for
        // property names.
        TABLE_FIELDS = FIELDS.replace(" ", "");
        // CREATE gets FIELD_COUNT placeholders: create binds the id at 1 and bindFields binds the
        // other 108 columns from 2. The count must stay equal to the columns in FIELDS.
        CREATE = new StringBuilder("insert into PRODUCTLISTPERCUSTOMER (").append(FIELDS).append(") values (").append(getParams(FIELD_COUNT)).append(")").toString();
        // The set list follows FIELDS without the id. bindFields fills it from index 1 and returns
        // 109, which store uses for the id in the where clause.
        STORE = "update PRODUCTLISTPERCUSTOMER set " +
                "customer_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, dateactive = ?, dateinactive = ?, " +
                "billingmethod = ?, soilcountmethod = ?, customcode = ?, customdescription = ?, customerrelated = ?, codeuniquely = ?, " +
                "cleancount = ?, straightevenexchange = ?, delayedevenexchange = ?, custombundlesize = ?, automaticsales = ?, " +
                "inventorybillingtype = ?, imagecare = ?, priceusage = ?, budgetusage = ?, invoicefreqrelatedrentprice = ?, " +
                "chargewashesonlyforcog = ?, changesperweek = ?, srcmethod = ?, srcfrequency = ?, srcquantity = ?, srcchargerent = ?, " +
                "srcpercentagesoilcount = ?, srcpercentageinventory = ?, srcpercentagebilledqty = ?, showfocrentoninvoice = ?, " +
                "seasontype_id = ?, seasonalrent = ?, salesemployee_id = ?, salesemployee2_id = ?, returnstockallowed = ?, " +
                "residualvaluescheme_id = ?, depreciationlossscheme_id = ?, resetrvuponreissue = ?, rentpriceperfrequency = ?, " +
                "remark = ?, printremarkoninvoice = ?, percentageafterdepreciation = ?, onsiteinventorycount = ?, nannumber = ?, " +
                "eannumber = ?, minimumturnaround = ?, minimumfrequency = ?, minimumquantity = ?, minquantitytoinvoice = ?, " +
                "gainreason_id = ?, gaincompetitor_id = ?, lostreason_id = ?, lostcompetitor_id = ?, invwashbasedonsoil = ?, " +
                "deliverreplacementqty = ?, chargewashespack = ?, chargeservicecosts = ?, chargeservicecostsfor = ?, chargerentnoreturnpoolafterwks = ?, " +
                "chargeoveruse = ?, chargerentinactiveseason = ?, chargeresvaluenewonly = ?, chargeexcess = ?, autoreplafterlifetime = ?, " +
                "autoreplacementdifference = ?, allowreturntostock = ?, allowprewash = ?, allowsales = ?, autosoil = ?, " +
                "rentbusinessunit_id = ?, processbusinessunit_id = ?, deedeliveryscheme_id = ?, totalincirculation = ?, " +
                "inventoryincirc = ?, soilweight = ?, notchargeoutstandingloans = ?, minqtytodeliver = ?, maxqtytodeliver = ?, " +
                "emblemtemplate_id = ?, customerbudgetdefinition_id = ?, washingprocess_id = ?, finishingcode_id = ?, " +
                "deliverylabellayout_id = ?, qtyfreeofcharge = ?, freeqtyfrequency = ?, location = ?, uniquelocation = ?, " +
                "minresidualvalueamount = ?, bm1fixedwearers = ?, logenabled = ?, depositstockallowed = ?, depositstockchargepercentage = ?, " +
                "depositstocklocation = ?, maxwashes = ?, numberwashesspecialtreatment = ?, specificputuptype = ?, budgetrelevant = ?, " +
                "usechippingratedee = ?, usechippingrateexchangecart = ?, specificfillpercentage = ?, createpackingnote = ?, " +
                "dateutilcorrection = ?, wearergarmentsbudgetvalue = ?, clientfilterstandardproductfm = ?, systemuser_id = ?, " +
                "timestamp = ? where productlistpercustomer_id = ? ";
        // Unaliased FIELDS with the id first, so loadInfo reads from column 1.
        LOAD = "select " + FIELDS + " from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ? ";
        REMOVE = "delete from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ? ";
    }

    /** FIELDS with every column prefixed by alias. */
    static String aliased(String alias) {
        // Strips the spaces, turns each comma into ", alias." and prefixes the first column. For
        // example, aliased("plpc") gives "plpc.productlistpercustomer_id, plpc.customer_id, ...".
        return alias + "." + FIELDS.replace(" ", "").replace(",", ", " + alias + ".");
    }

    // ------------------------------------------------------------------ create / store / load

    @Override
    public long create(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        // The id is drawn for the table before the insert and set on the object at once, so the
        // caller sees it on the object once create returns.
        long id = getTableNextID(Transaction.getConnection(), TABLENAME);
        obj.setID(id);
        stmt.setLong(1, id);
        // bindFields fills placeholders 2 to 109 after the id.
        bindFields(stmt, 2, obj, sysUserID);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        // bindFields returns the next free index, which is the where placeholder for the id.
        int index = bindFields(stmt, 1, obj, sysUserID);
        stmt.setLong(index, obj.getID());
        // An update that matches no row is raised as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static void setNullableID(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        // A missing object, or one with id 0 or less, is stored as NULL, so an object without an
        // id clears the reference. readDataIntoObject turns NULL back into a null reference.
        if (po == null || po.getID() <= 0) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /**
     * Binds the columns after productlistpercustomer_id, starting at index; returns the next free
     * index.
     */
    private int bindFields(PreparedStatement stmt, int index, ProductListPerCustomer plpc, long sysUserID) throws SQLException {
        // The customer object wins; without one the plain customer id field is used. The customer
        // is the one reference written as a plain number, never as NULL.
        stmt.setLong(index++, plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID());
        setNullableID(stmt, index++, plpc.getProduct());
        setNullableID(stmt, index++, plpc.getSizeDefinition());
        setNullableID(stmt, index++, plpc.getFinishingMethod());
        stmt.setDate(index++, plpc.getDateActive());
        stmt.setDate(index++, plpc.getDateInactive());
        stmt.setInt(index++, plpc.getBillingMethod());
        stmt.setInt(index++, plpc.getSoilCountMethod());
        stmt.setString(index++, plpc.getCustomCode());
        stmt.setString(index++, plpc.getCustomDescription());
        // Flags are written as 'Y' or 'N'. Reading treats everything but 'Y', NULL included, as
        // false.
        stmt.setString(index++, plpc.isCustomerRelated() ? "Y" : "N");
        stmt.setString(index++, plpc.isCodeUniquely() ? "Y" : "N");
        stmt.setString(index++, plpc.isCleanCount() ? "Y" : "N");
        stmt.setString(index++, plpc.isStraightEvenExchange() ? "Y" : "N");
        stmt.setInt(index++, plpc.getDelayedEvenExchange());
        stmt.setInt(index++, plpc.getCustomBundleSize());
        stmt.setString(index++, plpc.isAutomaticSales() ? "Y" : "N");
        stmt.setInt(index++, plpc.getInventoryBillingType());
        stmt.setInt(index++, plpc.getImageCare());
        stmt.setInt(index++, plpc.getPriceUsage());
        stmt.setInt(index++, plpc.getBudgetUsage());
        stmt.setString(index++, plpc.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        stmt.setInt(index++, plpc.getChargeWashesOnlyForCOG());
        stmt.setString(index++, plpc.isChangesPerWeek() ? "Y" : "N");
        stmt.setInt(index++, plpc.getSrcMethod());
        stmt.setInt(index++, plpc.getSrcFrequency());
        stmt.setInt(index++, plpc.getSrcQuantity());
        stmt.setInt(index++, plpc.getSrcChargeRent());
        stmt.setFloat(index++, plpc.getSrcPercentageSoilCount());
        stmt.setFloat(index++, plpc.getSrcPercentageInventory());
        stmt.setFloat(index++, plpc.getSrcPercentageBilledQty());
        stmt.setString(index++, plpc.isShowFOCRentOnInvoice() ? "Y" : "N");
        setNullableID(stmt, index++, plpc.getSeasonType());
        stmt.setInt(index++, plpc.getSeasonalRent());
        setNullableID(stmt, index++, plpc.getSalesPerson());
        setNullableID(stmt, index++, plpc.getSalesEmployee2());
        stmt.setString(index++, plpc.isReturnStockAllowed() ? "Y" : "N");
        setNullableID(stmt, index++, plpc.getResidualValueScheme());
        setNullableID(stmt, index++, plpc.getDepreciationLossScheme());
        stmt.setInt(index++, plpc.getResetRvUponReissue());
        stmt.setString(index++, plpc.isRentPriceFrequency() ? "Y" : "N");
        stmt.setString(index++, plpc.getRemark());
        stmt.setString(index++, plpc.isPrintRemarkOnInvoice() ? "Y" : "N");
        stmt.setFloat(index++, plpc.getPercentageAfterDepreciation());
        stmt.setString(index++, plpc.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setInt(index++, plpc.getNANNumber());
        stmt.setLong(index++, plpc.getEANNumber());
        stmt.setDouble(index++, plpc.getMinimumTurnAround());
        stmt.setInt(index++, plpc.getMinFrequency());
        stmt.setInt(index++, plpc.getMinimumQuantity());
        stmt.setInt(index++, plpc.getMinQuantityToInvoice());
        setNullableID(stmt, index++, plpc.getGainReason());
        setNullableID(stmt, index++, plpc.getGainedFrom());
        setNullableID(stmt, index++, plpc.getLostReason());
        setNullableID(stmt, index++, plpc.getLostTo());
        stmt.setString(index++, plpc.isInvWashBasedOnSoil() ? "Y" : "N");
        stmt.setString(index++, plpc.isDeliverReplaceQty() ? "Y" : "N");
        stmt.setInt(index++, plpc.getChargeWashesPack());
        stmt.setInt(index++, plpc.getChargeServiceCosts());
        stmt.setInt(index++, plpc.getChargeServiceCostsFor());
        stmt.setInt(index++, plpc.getChargeRentNoReturnPoolAfterWeeks());
        stmt.setString(index++, plpc.isChargeOverUse() ? "Y" : "N");
        stmt.setString(index++, plpc.isChargeRentInactiveSeason() ? "Y" : "N");
        stmt.setString(index++, plpc.isChargeResValueNewOnly() ? "Y" : "N");
        stmt.setInt(index++, plpc.getChargeExcess());
        stmt.setString(index++, plpc.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(index++, plpc.isAutoReplacementDifference() ? "Y" : "N");
        stmt.setInt(index++, plpc.getAllowReturnToStock());
        stmt.setInt(index++, plpc.getAllowPreWash());
        stmt.setInt(index++, plpc.getAllowSales());
        stmt.setInt(index++, plpc.getAutoSoil());
        setNullableID(stmt, index++, plpc.getRentBusinessUnit());
        // The processing business unit is kept as a bare id and written as a number even when 0,
        // unlike the nullable references around it.
        stmt.setLong(index++, plpc.getProcessBU_ID());
        setNullableID(stmt, index++, plpc.getDeeDeliveryScheme());
        stmt.setInt(index++, plpc.getTotalInCirculation());
        stmt.setInt(index++, plpc.getInventoryInCirc());
        stmt.setDouble(index++, plpc.getSoilWeight());
        stmt.setString(index++, plpc.isNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(index++, plpc.getMinQtyToDeliver());
        stmt.setInt(index++, plpc.getMaxQtyToDeliver());
        setNullableID(stmt, index++, plpc.getEmblemTemplate());
        setNullableID(stmt, index++, plpc.getCustomerBudegetDef());
        setNullableID(stmt, index++, plpc.getWashProcess());
        setNullableID(stmt, index++, plpc.getFinishingCode());
        setNullableID(stmt, index++, plpc.getDeliveryLabelLayout());
        stmt.setInt(index++, plpc.getQtyFreeOfCharge());
        stmt.setInt(index++, plpc.getFreeQtyFrequency());
        stmt.setString(index++, plpc.getLocation());
        stmt.setString(index++, plpc.isUniqueLocation() ? "Y" : "N");
        stmt.setString(index++, plpc.isMinResidualValueAmount() ? "Y" : "N");
        stmt.setString(index++, plpc.isBm1FixedWearers() ? "Y" : "N");
        stmt.setString(index++, plpc.isLOGEnabled() ? "Y" : "N");
        stmt.setString(index++, plpc.isDepositStockAllowed() ? "Y" : "N");
        stmt.setDouble(index++, plpc.getDepositStockChargePercentage());
        stmt.setString(index++, plpc.getDepositStockLocation());
        stmt.setInt(index++, plpc.getMaxWashes());
        stmt.setInt(index++, plpc.getNumberWashesSpecialTreatment());
        stmt.setInt(index++, plpc.getSpecificPutUpType());
        stmt.setString(index++, plpc.isBudgetRelevant() ? "Y" : "N");
        stmt.setInt(index++, plpc.getUseChippingRateDEE());
        stmt.setInt(index++, plpc.getUseChippingRateExchangeCart());
        // specificFillPercentage is a nullable Long. It is written as NULL when absent, so it
        // reads back as null rather than 0.
        if (plpc.getSpecificFillPercentage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, plpc.getSpecificFillPercentage());
        }
        stmt.setString(index++, plpc.isCreatePackingNote() ? "Y" : "N");
        stmt.setDate(index++, plpc.getDateUtilCorrection());
        stmt.setInt(index++, plpc.getWearerGarmentsBudgetValue());
        stmt.setInt(index++, plpc.getClientFilterStandardProductFm());
        // Every create and store stamps the acting user and the current time.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductListPerCustomer obj) throws Exception {
        ResultSet rs = null;
        try {
            // LOAD has a single placeholder, for the id.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row is raised as NO_DATA_FOUND before any field of the object is changed.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readDataIntoObject(rs, obj, 1);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the FIELDS columns starting at idx; returns the index after the last one read.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, ProductListPerCustomer plpc, int idx) throws SQLException {
        // Reads in FIELDS order. Each getLong for a reference is followed at once by wasNull,
        // because wasNull only reports on the last column read.
        plpc.setID(rs.getLong(idx++));
        long customerID = rs.getLong(idx++);
        plpc.setCustomerID(customerID);
        // The customer is always built, even for id 0. The other references become null when their
        // column is NULL.
        plpc.setCustomer(new Customer(customerID));
        long id_product = rs.getLong(idx++);
        plpc.setProduct(rs.wasNull() ? null : new Product(id_product));
        long id_sizedefinition = rs.getLong(idx++);
        plpc.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id_sizedefinition));
        long id_finishingmethod = rs.getLong(idx++);
        plpc.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id_finishingmethod));
        plpc.setDateActive(rs.getDate(idx++));
        plpc.setDateInactive(rs.getDate(idx++));
        plpc.setBillingMethod(rs.getInt(idx++));
        plpc.setSoilCountMethod(rs.getInt(idx++));
        plpc.setCustomCode(rs.getString(idx++));
        plpc.setCustomDescription(rs.getString(idx++));
        plpc.setCustomerRelated("Y".equals(rs.getString(idx++)));
        plpc.setCodeUniquely("Y".equals(rs.getString(idx++)));
        plpc.setCleanCount("Y".equals(rs.getString(idx++)));
        plpc.setStraightEvenExchange("Y".equals(rs.getString(idx++)));
        plpc.setDelayedEvenExchange(rs.getInt(idx++));
        plpc.setCustomBundleSize(rs.getInt(idx++));
        plpc.setAutomaticSales("Y".equals(rs.getString(idx++)));
        plpc.setInventoryBillingType(rs.getInt(idx++));
        plpc.setImageCare(rs.getInt(idx++));
        plpc.setPriceUsage(rs.getInt(idx++));
        plpc.setBudgetUsage(rs.getInt(idx++));
        plpc.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(idx++)));
        plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
        plpc.setChangesPerWeek("Y".equals(rs.getString(idx++)));
        plpc.setSrcMethod(rs.getInt(idx++));
        plpc.setSrcFrequency(rs.getInt(idx++));
        plpc.setSrcQuantity(rs.getInt(idx++));
        plpc.setSrcChargeRent(rs.getInt(idx++));
        plpc.setSrcPercentageSoilCount(rs.getFloat(idx++));
        plpc.setSrcPercentageInventory(rs.getFloat(idx++));
        plpc.setSrcPercentageBilledQty(rs.getFloat(idx++));
        plpc.setShowFOCRentOnInvoice("Y".equals(rs.getString(idx++)));
        long id_seasontype = rs.getLong(idx++);
        plpc.setSeasonType(rs.wasNull() ? null : new SeasonType(id_seasontype));
        plpc.setSeasonalRent(rs.getInt(idx++));
        long id_salesemployee = rs.getLong(idx++);
        plpc.setSalesPerson(rs.wasNull() ? null : new Employee(id_salesemployee));
        long id_salesemployee2 = rs.getLong(idx++);
        plpc.setSalesEmployee2(rs.wasNull() ? null : new Employee(id_salesemployee2));
        plpc.setReturnStockAllowed("Y".equals(rs.getString(idx++)));
        long id_residualvaluescheme = rs.getLong(idx++);
        plpc.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id_residualvaluescheme));
        long id_depreciationlossscheme = rs.getLong(idx++);
        // The depreciation loss scheme is read into a ResidualValueScheme object, the same type as
        // the residual value scheme before it.
        plpc.setDepreciationLossScheme(rs.wasNull() ? null : new ResidualValueScheme(id_depreciationlossscheme));
        plpc.setResetRvUponReissue(rs.getInt(idx++));
        plpc.setRentPriceFrequency("Y".equals(rs.getString(idx++)));
        plpc.setRemark(rs.getString(idx++));
        plpc.setPrintRemarkOnInvoice("Y".equals(rs.getString(idx++)));
        plpc.setPercentageAfterDepreciation(rs.getFloat(idx++));
        plpc.setOnSiteInventoryCount("Y".equals(rs.getString(idx++)));
        plpc.setNANNumber(rs.getInt(idx++));
        plpc.setEANNumber(rs.getLong(idx++));
        plpc.setMinimumTurnAround(rs.getDouble(idx++));
        plpc.setMinFrequency(rs.getInt(idx++));
        plpc.setMinimumQuantity(rs.getInt(idx++));
        plpc.setMinQuantityToInvoice(rs.getInt(idx++));
        long id_gainreason = rs.getLong(idx++);
        plpc.setGainReason(rs.wasNull() ? null : new GainLostReason(id_gainreason));
        long id_gaincompetitor = rs.getLong(idx++);
        plpc.setGainedFrom(rs.wasNull() ? null : new Competitor(id_gaincompetitor));
        long id_lostreason = rs.getLong(idx++);
        plpc.setLostReason(rs.wasNull() ? null : new GainLostReason(id_lostreason));
        long id_lostcompetitor = rs.getLong(idx++);
        plpc.setLostTo(rs.wasNull() ? null : new Competitor(id_lostcompetitor));
        plpc.setInvWashBasedOnSoil("Y".equals(rs.getString(idx++)));
        plpc.setDeliverReplaceQty("Y".equals(rs.getString(idx++)));
        plpc.setChargeWashesPack(rs.getInt(idx++));
        plpc.setChargeServiceCosts(rs.getInt(idx++));
        plpc.setChargeServiceCostsFor(rs.getInt(idx++));
        plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(idx++));
        plpc.setChargeOverUse("Y".equals(rs.getString(idx++)));
        plpc.setChargeRentInactiveSeason("Y".equals(rs.getString(idx++)));
        plpc.setChargeResValueNewOnly("Y".equals(rs.getString(idx++)));
        plpc.setChargeExcess(rs.getInt(idx++));
        plpc.setAutoReplAfterLifeTime("Y".equals(rs.getString(idx++)));
        plpc.setAutoReplacementDifference("Y".equals(rs.getString(idx++)));
        plpc.setAllowReturnToStock(rs.getInt(idx++));
        plpc.setAllowPreWash(rs.getInt(idx++));
        plpc.setAllowSales(rs.getInt(idx++));
        plpc.setAutoSoil(rs.getInt(idx++));
        long id_rentbusinessunit = rs.getLong(idx++);
        plpc.setRentBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id_rentbusinessunit));
        // A NULL processing business unit reads as 0, which callers test with getProcessBU_ID() >
        // 0.
        plpc.setProcessBU_ID(rs.getLong(idx++));
        long id_deedeliveryscheme = rs.getLong(idx++);
        plpc.setDeeDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(id_deedeliveryscheme));
        plpc.setTotalInCirculation(rs.getInt(idx++));
        plpc.setInventoryInCirc(rs.getInt(idx++));
        plpc.setSoilWeight(rs.getDouble(idx++));
        plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(idx++)));
        plpc.setMinQtyToDeliver(rs.getInt(idx++));
        plpc.setMaxQtyToDeliver(rs.getInt(idx++));
        long id_emblemtemplate = rs.getLong(idx++);
        plpc.setEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(id_emblemtemplate));
        long id_customerbudgetdefinition = rs.getLong(idx++);
        plpc.setCustomerBudegetDef(rs.wasNull() ? null : new CustomerBudgetDefinition(id_customerbudgetdefinition));
        long id_washingprocess = rs.getLong(idx++);
        plpc.setWashProcess(rs.wasNull() ? null : new WashingProcess(id_washingprocess));
        long id_finishingcode = rs.getLong(idx++);
        plpc.setFinishingCode(rs.wasNull() ? null : new FinishingCode(id_finishingcode));
        long id_deliverylabellayout = rs.getLong(idx++);
        plpc.setDeliveryLabelLayout(rs.wasNull() ? null : new LabelLayout(id_deliverylabellayout));
        plpc.setQtyFreeOfCharge(rs.getInt(idx++));
        plpc.setFreeQtyFrequency(rs.getInt(idx++));
        plpc.setLocation(rs.getString(idx++));
        plpc.setUniqueLocation("Y".equals(rs.getString(idx++)));
        plpc.setMinResidualValueAmount("Y".equals(rs.getString(idx++)));
        plpc.setBm1FixedWearers("Y".equals(rs.getString(idx++)));
        plpc.setLOGEnabled("Y".equals(rs.getString(idx++)));
        plpc.setDepositStockAllowed("Y".equals(rs.getString(idx++)));
        plpc.setDepositStockChargePercentage(rs.getDouble(idx++));
        plpc.setDepositStockLocation(rs.getString(idx++));
        plpc.setMaxWashes(rs.getInt(idx++));
        plpc.setNumberWashesSpecialTreatment(rs.getInt(idx++));
        plpc.setSpecificPutUpType(rs.getInt(idx++));
        plpc.setBudgetRelevant("Y".equals(rs.getString(idx++)));
        plpc.setUseChippingRateDEE(rs.getInt(idx++));
        plpc.setUseChippingRateExchangeCart(rs.getInt(idx++));
        long fill = rs.getLong(idx++);
        // wasNull keeps a NULL fill percentage as null instead of 0.
        plpc.setSpecificFillPercentage(rs.wasNull() ? null : Long.valueOf(fill));
        plpc.setCreatePackingNote("Y".equals(rs.getString(idx++)));
        plpc.setDateUtilCorrection(rs.getDate(idx++));
        plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
        plpc.setClientFilterStandardProductFm(rs.getInt(idx++));
        plpc.setSystemUserID(rs.getLong(idx++));
        plpc.setTimestamp(rs.getTimestamp(idx++));
        // The returned index lets a caller read further joined columns after the plpc ones.
        return idx;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, ProductListPerCustomer po, int idx, boolean loadAll) throws SQLException {
        // loadAll makes no difference; the same columns are read either way.
        return readDataIntoObject(rs, po, idx);
    }

    @Override
    public ArrayList<ProductListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Ordered so the rows of one customer, product and size come together by start date.
        return queryWithCriteria(SELECT_PLPC, sc, " order by plpc.customer_id, plpc.product_id, plpc.sizedefinition_id, plpc.dateactive");
    }

    /** Runs select + where of sc + order and reads the plpc columns of each row. */
    private ArrayList<ProductListPerCustomer> queryWithCriteria(String select, SelectionCriteria sc, String order) throws ServerArchipelException {
        String where = sc != null ? getSQLWhere(sc) : null;
        // Picks the joiner by whether the lowercased select already contains " where ".
        // SELECT_PLPC has none, so the criteria follow " where "; a select that already has a
        // where clause gets " and ".
        String sql = select + (where != null ? (select.toLowerCase().contains(" where ") ? " and " : " where ") + where : "") + order;
        ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                // Each row is read from column 1, which relies on the plpc columns being first in
                // the select.
                readDataIntoObject(rs, plpc, 1);
                result.add(plpc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // A null property maps to no column.
        if (property == null) {
            return null;
        }
        String column = property.toLowerCase();
        if (column.equals("id")) {
            return "plpc.productlistpercustomer_id";
        }
        // These four properties name object references and map to their _id column. For example,
        // "Product" becomes plpc.product_id.
        if (column.equals("customer") || column.equals("product") || column.equals("sizedefinition") || column.equals("finishingmethod")) {
            return "plpc." + column + "_id";
        }
        // Any other name is accepted when its lowercase text occurs anywhere in TABLE_FIELDS, and
        // is returned with the plpc alias. Otherwise the result is null.
        return TABLE_FIELDS.contains(column) ? "plpc." + column : null;
    }

    /**
     * Loads product, size, finishing method and delivery scheme of a row read with the plain
     * columns (only their ids are set then).
     */
    public void loadReferences(ProductListPerCustomer plpc) throws ServerArchipelException {
        // After readDataIntoObject each reference holds only an id; genericLoadInfo fills in the
        // rest.
        genericLoadInfo(plpc.getProduct());
        genericLoadInfo(plpc.getSizeDefinition());
        genericLoadInfo(plpc.getFinishingMethod());
        // The delivery scheme is optional, so it is loaded only when set.
        if (plpc.getDeeDeliveryScheme() != null) {
            genericLoadInfo(plpc.getDeeDeliveryScheme());
        }
    }

    /**
     * Loads the customer data of a customer known by id, with its default business unit (code and
     * plant), which the copy of product lists prints and compares.
     */
    public void loadCustomer(Customer customer) throws ServerArchipelException {
        genericLoadInfo(customer);
        // The default business unit is loaded only when the loaded customer has one.
        if (customer.getDefaultBU() != null) {
            genericLoadInfo(customer.getDefaultBU());
        }
    }

    // ------------------------------------------------------------------ query helpers

    static void bind(PreparedStatement stmt, Object... params) throws SQLException {
        // Positions are 1-based and follow the order of params.
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // A null is sent as a VARCHAR NULL whatever the column type.
            if (p == null) {
                stmt.setNull(i + 1, Types.VARCHAR);
            } else if (p instanceof java.util.Date && !(p instanceof Date) && !(p instanceof Timestamp)) {
                stmt.setDate(i + 1, new Date(((java.util.Date) p).getTime()));
            } else if (p instanceof Boolean) {
                // Booleans become 'Y' or 'N', the format the flag columns use.
                stmt.setString(i + 1, ((Boolean) p).booleanValue() ? "Y" : "N");
            } else {
                stmt.setObject(i + 1, p);
            }
        }
    }

    /** Runs SELECT_PLPC + where (which may start with further tables) and returns the rows. */
    private ArrayList<ProductListPerCustomer> queryPLPCs(String tablesAndWhere, Object... params) throws ServerArchipelException {
        ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // tablesAndWhere continues the from clause, either with further tables (", PRODUCT p
            // where ...") or directly with "where ...".
            stmt = Transaction.getConnection().prepareStatement(SELECT_PLPC + tablesAndWhere);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                readDataIntoObject(rs, plpc, 1);
                result.add(plpc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Like queryPLPCs, returning the first row or null. */
    private ProductListPerCustomer queryPLPC(String tablesAndWhere, Object... params) throws ServerArchipelException {
        // All matching rows are read and the first is kept, so the order clause in the SQL decides
        // which row wins.
        ArrayList<ProductListPerCustomer> list = queryPLPCs(tablesAndWhere, params);
        return list.isEmpty() ? null : list.get(0);
    }

    /** First column of the first row as long; 0 when there is no row or the value is null. */
    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            // A NULL value, such as a sum over no rows, reads as 0 through getLong. No row also
            // gives 0.
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private int queryInt(String sql, Object... params) throws ServerArchipelException {
        // Narrows to int with a plain cast.
        return (int) queryLong(sql, params);
    }

    private boolean exists(String sql, Object... params) throws ServerArchipelException {
        // Counts the rows of the inner select. exists("select 1 from T where x = ?", 5) runs
        // "select count(*) from (select 1 from T where x = ?) x" with 5 bound.
        return queryLong("select count(*) from (" + sql + ") x", params) > 0;
    }

    /** First column of the first row as text; null when there is no row. */
    private String queryString(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** First column of every row as Long. */
    private ArrayList<Long> queryLongs(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Long> result = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // A NULL id reads as 0 through getLong.
                result.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Runs an insert, update or delete; returns the rows changed. */
    private int execute(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            // Returns the JDBC update count, or 0 if handle returns after a failure.
            return stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    private static Date today() {
        return new Date(System.currentTimeMillis());
    }

    private static Date sqlDate(java.util.Date date) {
        // A null date stands for today, so every query built with sqlDate treats a missing date as
        // the current day.
        if (date == null) {
            return today();
        }
        // A java.sql.Date is used as it is; any other date is wrapped through its millisecond
        // value.
        return date instanceof Date ? (Date) date : new Date(date.getTime());
    }

    /** Where clause on customer, product, size and finishing method (4 binds). */
    private static final String KEY = " plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? and plpc.finishingmethod_id = ? ";

    // ------------------------------------------------------------------ single rows by key and date

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long custID, long prodID) throws ServerArchipelException {
        // Size and finishing method are not filtered; among the rows valid at the date, the one
        // that started first is returned. ACTIVE_AT takes the date twice.
        return queryPLPC("where plpc.customer_id = ? and plpc.product_id = ? and " + ACTIVE_AT + " order by plpc.dateactive",
                custID, prodID, sqlDate(referenceDate), sqlDate(referenceDate));
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date mountingDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Billing method 0 means any, and all optional fallbacks are off. The full overload still
        // tries the size star row on its own.
        return getProductListPerCustomer(mountingDate, customerID, productID, sizeDefinitionID, finishingMethodID, 0, false, false, false, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod) throws ServerArchipelException {
        // Same lookup with a billing method filter when above 0.
        return getProductListPerCustomer(referenceDate, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, false, false, false, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date cDate, long customerID, long productID, long sizeDefinitionID, long finMethID, int billingMethod, boolean acceptNextRow) throws ServerArchipelException {
        // Same lookup that also accepts the next row.
        return getProductListPerCustomer(cDate, customerID, productID, sizeDefinitionID, finMethID, billingMethod, acceptNextRow, false, false, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long custID, long destinationProductID, long sizeStarID, long destFmID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow) throws ServerArchipelException {
        // Same lookup that also accepts the last ended row.
        return getProductListPerCustomer(referenceDate, custID, destinationProductID, sizeStarID, destFmID, billingMethod, acceptNextRow, acceptEndedRow, false, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow, boolean anyFinishingMethod) throws ServerArchipelException {
        // Same lookup that can fall back to any finishing method.
        return getProductListPerCustomer(referenceDate, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, acceptNextRow, acceptEndedRow, anyFinishingMethod, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow, boolean anyFinishingMethod, boolean withDeliveryDays) throws ServerArchipelException {
        // Same lookup with delivery days; business units are not loaded.
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, acceptNextRow, acceptEndedRow, anyFinishingMethod, withDeliveryDays, false);
    }

    /**
     * The row of customer, product, size and finishing method valid at the date (without date
     * the latest row, active or inactive); a size or finishing method of 0 or less matches any. When no row has the
     * exact size, the size star row of the product is taken. billingMethod selects the billing method
     * when above 0; acceptNextRow also accepts the row that starts after the date (the next one); acceptEndedRow
     * also accepts the last row ended before the date; anyFinishingMethod takes any finishing method of the
     * product and size when the exact one has no row; withDeliveryDays loads the delivery days; withBusinessUnits
     * loads the business unit objects.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomer(Date referenceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow, boolean anyFinishingMethod, boolean withDeliveryDays, boolean withBusinessUnits) throws ServerArchipelException {
        // The next-row and ended-row searches use this date. It is today when no date is given,
        // because sqlDate maps null to today.
        Date date = sqlDate(referenceDate);
        // a null date asks for a row active or not (the garment callers look for an inactive one with it)
        String activeAt = referenceDate == null ? " 1 = 1 " : ACTIVE_AT;
        // ACTIVE_AT binds the date twice; the no-date condition binds nothing.
        Object[] activeAtParams = referenceDate == null ? new Object[0] : new Object[] { date, date };
        // The latest-starting row wins. With no date, that is simply the newest row of the key,
        // active or not.
        ProductListPerCustomer plpc = findRow(activeAt, " order by plpc.dateactive desc", activeAtParams, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod);
        // The size star fallback runs only when a real size was asked for. For a size 12 request
        // with no size 12 row but an active size star row, the star row is returned with the star
        // as its size.
        if (plpc == null && sizeDefinitionID > 0) {
            long sizeStarID = getSpecialSizeID();
            // getSpecialSizeID gives 0 when no size star exists, which skips the retry; asking for
            // the star itself is not retried either.
            if (sizeStarID > 0 && sizeStarID != sizeDefinitionID) {
                plpc = findRow(activeAt, " order by plpc.dateactive desc", activeAtParams, customerID, productID, sizeStarID, finishingMethodID, billingMethod);
            }
        }
        if (plpc == null && anyFinishingMethod && finishingMethodID > 0) {
            // -1 drops the finishing method filter in findRow, and the lowest finishing method id
            // among the rows of the requested size is taken. The size star is not tried again
            // here.
            plpc = findRow(activeAt, " order by plpc.finishingmethod_id", activeAtParams, customerID, productID, sizeDefinitionID, -1, billingMethod);
        }
        if (plpc == null && acceptNextRow) {
            // Takes the earliest row starting after the date, in the exact size and finishing
            // method only.
            plpc = findRow(" plpc.dateactive > ? ", " order by plpc.dateactive", new Object[] { date }, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod);
        }
        if (plpc == null && acceptEndedRow) {
            // Takes the most recently ended row, one whose dateinactive is on or before the date.
            plpc = findRow(" plpc.dateinactive <= ? ", " order by plpc.dateinactive desc", new Object[] { date }, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod);
        }
        if (plpc != null && withDeliveryDays) {
            // Delivery days are loaded only for the row actually returned.
            plpc.setDeliveryDays(loadDeliveryDays(plpc.getID()));
        }
        if (plpc != null && withBusinessUnits) {
            if (plpc.getRentBusinessUnit() != null) {
                genericLoadInfo(plpc.getRentBusinessUnit());
            }
            // The processing business unit is stored as a bare id, so a new BusinessUnit is built,
            // loaded and attached.
            if (plpc.getProcessBU_ID() > 0) {
                BusinessUnit bu = new BusinessUnit(plpc.getProcessBU_ID());
                genericLoadInfo(bu);
                plpc.setProcessingBU(bu);
            }
        }
        return plpc;
    }

    /**
     * First row of customer and product matching the date condition (with its binds) and, when
     * above 0, size, finishing method and billing method.
     */
    private ProductListPerCustomer findRow(String dateCondition, String order, Object[] dateParams, long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID, int billingMethod) throws ServerArchipelException {
        // Builds the where clause and its bind list side by side so the values line up with the
        // placeholders. The date condition goes last, so its values are appended last. For
        // example, size 5, finishing method 0, billing 2 and ACTIVE_AT give the binds customer,
        // product, 5, 2, date, date.
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder("where plpc.customer_id = ? and plpc.product_id = ? ");
        params.add(customerID);
        params.add(productID);
        // A size, finishing method or billing method of 0 or less adds no filter.
        if (sizeDefinitionID > 0) {
            where.append("and plpc.sizedefinition_id = ? ");
            params.add(sizeDefinitionID);
        }
        if (finishingMethodID > 0) {
            where.append("and plpc.finishingmethod_id = ? ");
            params.add(finishingMethodID);
        }
        if (billingMethod > 0) {
            where.append("and plpc.billingmethod = ? ");
            params.add(billingMethod);
        }
        where.append("and ").append(dateCondition).append(order);
        for (Object p : dateParams) {
            params.add(p);
        }
        return queryPLPC(where.toString(), params.toArray());
    }

    /**
     * The row valid at the date still takes precedence. A later row is looked for only in the
     * exact size and finishing method.
     */
    @Override
    public ProductListPerCustomer getProductListPerCustomerForIssue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // An issue may also be booked on the contract row that starts later (pre-issue).
        return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, 0, true, false, false, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForResValue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Residual values are also charged on a row that ended before the date.
        ProductListPerCustomer plpc = getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, 0, false, true, false, false, false);
        // Only the scheme's id is known after reading the row, so the scheme is loaded in full
        // here.
        if (plpc != null && plpc.getResidualValueScheme() != null) {
            genericLoadInfo(plpc.getResidualValueScheme());
        }
        return plpc;
    }

    @Override
    public ProductListPerCustomer getOldProductListPerCustomer(Date deliveryDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // The billing method is not filtered and the size star is not tried: only the exact key is
        // searched, latest end date first.
        return findRow(" plpc.dateinactive <= ? ", " order by plpc.dateinactive desc", new Object[] { sqlDate(deliveryDate) }, customerID, productID, sizeDefinitionID, finishingMethodID, 0);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerLoadInfo(Date deliveryDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Uses the plain lookup, size star fallback included, and then loads product, size and
        // finishing method.
        ProductListPerCustomer plpc = getProductListPerCustomer(deliveryDate, customerID, productID, sizeDefinitionID, finishingMethodID);
        if (plpc != null) {
            genericLoadInfo(plpc.getProduct());
            genericLoadInfo(plpc.getSizeDefinition());
            genericLoadInfo(plpc.getFinishingMethod());
        }
        return plpc;
    }

    @Override
    public ProductListPerCustomer getPLPCForPNGeneration(Date deliveryDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Differs from the plain lookup only in loading the delivery days.
        return getProductListPerCustomer(deliveryDate, customerID, productID, sizeDefinitionID, finishingMethodID, 0, false, false, false, true, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerBasicInfo(Date today, long customerId, long productID, long sizeDefinitionID, long finishingMethodID, boolean acceptNextRow) throws ServerArchipelException {
        // Any billing method; acceptNextRow is passed through.
        return getProductListPerCustomer(today, customerId, productID, sizeDefinitionID, finishingMethodID, 0, acceptNextRow, false, false, false, false);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Date referenceDate, long customerID, long productID, long sizeDefinitionID, boolean acceptNextRow, boolean acceptEndedRow) throws ServerArchipelException {
        // The finishing method with the highest image care wins.
        Date date = sqlDate(referenceDate);
        // Among the rows valid at the date the highest image care wins, and ties go to the lowest
        // finishing method id. There is no size star fallback.
        ProductListPerCustomer plpc = queryPLPC("where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? and " + ACTIVE_AT
                + " order by plpc.imagecare desc, plpc.finishingmethod_id", customerID, productID, sizeDefinitionID, date, date);
        if (plpc == null && acceptNextRow) {
            // For later rows image care still comes first, so a later-starting row with image care
            // 3 beats an earlier one with 2.
            plpc = queryPLPC("where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? and plpc.dateactive > ? "
                    + "order by plpc.imagecare desc, plpc.dateactive", customerID, productID, sizeDefinitionID, date);
        }
        if (plpc == null && acceptEndedRow) {
            // For ended rows the latest end wins first, and image care only breaks ties.
            plpc = queryPLPC("where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? and plpc.dateinactive <= ? "
                    + "order by plpc.dateinactive desc, plpc.imagecare desc", customerID, productID, sizeDefinitionID, date);
        }
        return plpc;
    }

    @Override
    public ProductListPerCustomer getFirstActiveProductListPerCustomer(long custID, long productID, int billingMethod, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Same lookup with today as the route date.
        return getFirstActiveProductListPerCustomer(custID, productID, billingMethod, sizeDefinitionID, finishingMethodID, today());
    }

    /**
     * The first row of the product (sizes and finishing methods of 0 or less are not filtered)
     * active at routeDate; billingMethod selects the billing method when above 0.
     */
    @Override
    public ProductListPerCustomer getFirstActiveProductListPerCustomer(long custID, long pID, int billingMethod, long sID, long fID, Date routeDate) throws ServerArchipelException {
        Date date = sqlDate(routeDate);
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder("where plpc.customer_id = ? and plpc.product_id = ? ");
        params.add(custID);
        params.add(pID);
        // 0 or less means no filter, so with only customer and product the first row of any size
        // and finishing method is returned.
        if (sID > 0) {
            where.append("and plpc.sizedefinition_id = ? ");
            params.add(sID);
        }
        if (fID > 0) {
            where.append("and plpc.finishingmethod_id = ? ");
            params.add(fID);
        }
        if (billingMethod > 0) {
            where.append("and plpc.billingmethod = ? ");
            params.add(billingMethod);
        }
        where.append("and ").append(ACTIVE_AT).append(" order by plpc.dateactive, plpc.productlistpercustomer_id");
        params.add(date);
        params.add(date);
        return queryPLPC(where.toString(), params.toArray());
    }

    @Override
    public ProductListPerCustomer getPLPCRentBU(long customerID, long productID, long sizeID, long finishingmethodID, Date date) throws ServerArchipelException {
        ProductListPerCustomer plpc = getProductListPerCustomer(date, customerID, productID, sizeID, finishingmethodID);
        // The rent business unit is loaded only when the row has one.
        if (plpc != null && plpc.getRentBusinessUnit() != null) {
            genericLoadInfo(plpc.getRentBusinessUnit());
        }
        return plpc;
    }

    @Override
    public ProductListPerCustomer isInProductListPerCustomer(long pLPCID, long custID, long prodID, long sizeID, long fMID, Date dateQuit) throws ServerArchipelException {
        // Finds another row with the same key that is still open after dateQuit, which is today
        // when null. Rows with a NULL size or finishing method never match KEY's equality tests.
        return queryPLPC("where plpc.productlistpercustomer_id <> ? and " + KEY + " and (plpc.dateinactive is null or plpc.dateinactive > ?)",
                pLPCID, custID, prodID, sizeID, fMID, sqlDate(dateQuit));
    }

    @Override
    public ProductListPerCustomer getPLPCWithFirstFinishingMethod(long custID, long pID, long sID) throws ServerArchipelException {
        Date date = today();
        // Rows valid today, lowest finishing method id first.
        return queryPLPC("where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? and " + ACTIVE_AT
                + " order by plpc.finishingmethod_id", custID, pID, sID, date, date);
    }

    @Override
    public ProductListPerCustomer getAdditionalInfoForSoilTicket(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException {
        // Falls back to the last ended row when no row is valid today; the product is then loaded
        // in full.
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeDefinitionID, finishingMethodID, 0, false, true, false, false, false);
        if (plpc != null) {
            genericLoadInfo(plpc.getProduct());
        }
        return plpc;
    }

    @Override
    public ProductListPerCustomer getPLPCForSpecialScanProduct(long customerID, long productID) throws ServerArchipelException {
        // Ignores size and finishing method and returns the earliest-started row valid today.
        return getProductListPerCustomer(today(), customerID, productID);
    }

    @Override
    public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
        // A converted row is the one that replaced this row: same customer, product, size and
        // finishing method, starting on the day the row ended.
        return queryPLPC(", PRODUCTLISTPERCUSTOMER old where old.productlistpercustomer_id = ? and plpc.customer_id = old.customer_id "
                + "and plpc.product_id = old.product_id and plpc.sizedefinition_id = old.sizedefinition_id "
                + "and plpc.finishingmethod_id = old.finishingmethod_id and plpc.dateactive = old.dateinactive "
                + "and plpc.productlistpercustomer_id <> old.productlistpercustomer_id", plpcId);
    }

    @Override
    public ProductListPerCustomer getPLPCbelongingToRAT(long routeTransactionID) throws ServerArchipelException {
        // The route transaction's plpc is the one of its customer, product, size and
        // finishing method at the transaction date.
        return queryPLPC(", ROUTETRANSACTION rt, STOP s where rt.routetransaction_id = ? and s.stop_id = rt.stop_id "
                + "and plpc.customer_id = s.customer_id and plpc.product_id = rt.product_id and plpc.sizedefinition_id = rt.sizedefinition_id "
                + "and plpc.finishingmethod_id = rt.finishingmethod_id and plpc.dateactive <= rt.transactiondate "
                + "and (plpc.dateinactive is null or plpc.dateinactive > rt.transactiondate) order by plpc.dateactive desc", routeTransactionID);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForLA(long customerID, ProductListPerDistributionPoint plpd) throws ServerArchipelException {
        // Uses the distribution point row's product, size and finishing method with today's date.
        return getProductListPerCustomer(today(), customerID, plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID());
    }

    @Override
    public ProductListPerCustomer loadPLPCminInfo(long oldPlpcID) throws ServerArchipelException {
        // Only the plpc columns are read, so references carry their ids only.
        // getAllProductListPerCustomer uses this to get a separate copy per size.
        return queryPLPC("where plpc.productlistpercustomer_id = ?", oldPlpcID);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForGD(long number, String productCode, String sizeCode) throws ServerArchipelException {
        Date date = today();
        // Looks the row up by customer number, product code and size code instead of ids, among
        // rows valid today, lowest finishing method id first.
        return queryPLPC(", CUSTOMER c, PRODUCT p, SIZEDEFINITION sd where c.customer_id = plpc.customer_id and c.customernumber = ? "
                + "and p.product_id = plpc.product_id and p.code = ? and sd.sizedefinition_id = plpc.sizedefinition_id and sd.code = ? and "
                + ACTIVE_AT + " order by plpc.finishingmethod_id", number, productCode, sizeCode, date, date);
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date referenceDate, UniqueItem uniqueItem, int billingMethod, boolean acceptNextRow, boolean acceptEndedRow) throws ServerArchipelException {
        Customer customer = uniqueItem.getCustomer();
        // Any missing part of the unique item gives null without a query.
        if (customer == null || uniqueItem.getProduct() == null || uniqueItem.getSizeDefinition() == null || uniqueItem.getFinishingMethod() == null) {
            return null;
        }
        // Goes through the eight-argument overload, so delivery days and business units are not
        // loaded.
        return getProductListPerCustomer(referenceDate, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                uniqueItem.getFinishingMethod().getID(), billingMethod, acceptNextRow, acceptEndedRow);
    }

    @Override
    public ProductListPerCustomer getAllPricesForPlpc(ProductListPerCustomer plpc, Date currentDate, int deliveryFrequency) throws ServerArchipelException {
        // The caller (CalculateCancellationFee) passes the frequency of the line's delivery scheme (-1: none) and
        // reads the current wash (1) and rent (2) price and discount of the line on the date: they are found
        // through the customer's active price and discount lists, which hold one price per line and type, so the
        // frequency selects nothing here (the caller looks up invoice-frequency related rent prices itself).
        if (plpc == null) {
            return null;
        }
        // PricesPDHelper is fetched from the application context on each call.
        PricesPDHelper prices = obvatia.bl.Main.getBean(PricesPDHelper.class);
        Date date = sqlDate(currentDate);
        for (int priceType = 1; priceType <= 2; priceType++) {
            plpc.setCurrentPrice(priceType, prices.findPrice(priceType, plpc, date));
            plpc.setCurrentDiscount(priceType, prices.findDiscount(priceType, plpc, date));
        }
        return plpc;
    }

    // ------------------------------------------------------------------ single values

    @Override
    public int getCirculatingInventory(long custID, long distributionPointID, Date referenceDate, long productID, long sizeDefinitionID, long finishingMethodID, boolean onlyNotReturned) throws ServerArchipelException {
        // distributionPointID 0 or less: all; onlyNotReturned: only items not yet returned are counted.
        String sql = "select sum(plpd.inventoryincirculation) from PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc "
                + "where plpd.productlistpercustomer_id = plpc.productlistpercustomer_id and " + KEY + " and " + ACTIVE_AT;
        // The bind order follows the SQL: KEY's four ids, ACTIVE_AT's two dates, then the optional
        // distribution point. A sum over no rows is NULL and comes back as 0.
        Date date = sqlDate(referenceDate);
        if (distributionPointID > 0) {
            return queryInt(sql + " and plpd.distributionpoint_id = ?", custID, productID, sizeDefinitionID, finishingMethodID, date, date, distributionPointID);
        }
        return queryInt(sql, custID, productID, sizeDefinitionID, finishingMethodID, date, date);
    }

    @Override
    public boolean existsAnotherFinMethodForInvWashBasedOnSoil(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date dateActive, Date dateInactive, long plpcID) throws ServerArchipelException {
        // Tests overlap with the period from dateActive to dateInactive: the period's end is
        // compared with each row's start, and its start with the row's end. A null date is bound
        // as today through sqlDate. For example, a period from Jan 1 to Mar 1 overlaps a row from
        // Feb 1 with no end.
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? "
                + "and plpc.finishingmethod_id <> ? and plpc.productlistpercustomer_id <> ? and plpc.invwashbasedonsoil = 'Y' "
                + "and plpc.dateactive <= ? and (plpc.dateinactive is null or plpc.dateinactive > ?)",
                customerID, productID, sizeDefinitionID, finishingMethodID, plpcID, sqlDate(dateInactive), sqlDate(dateActive));
    }

    @Override
    public int getBundleSize(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeID, finMethID);
        // A custom bundle size above 0 on the row valid today wins over the product size's packing
        // amount. The result is 0 when neither gives one.
        if (plpc != null && plpc.getCustomBundleSize() > 0) {
            return plpc.getCustomBundleSize();
        }
        return queryInt("select ps.packingamount from PRODUCTSIZE ps where ps.product_id = ? and ps.sizedefinition_id = ?", productID, sizeID);
    }

    @Override
    public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return getDelayedEvenExchangeFromPLCP(customerID, productID, sizeDefinitionID, finishingMethodID, false);
    }

    @Override
    public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean acceptNextRow) throws ServerArchipelException {
        // 0 when no row is found.
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeDefinitionID, finishingMethodID, 0, acceptNextRow);
        return plpc != null ? plpc.getDelayedEvenExchange() : 0;
    }

    @Override
    public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // With anyFinishingMethod the row found may carry a different finishing method than the
        // one asked for, and that one is returned. Without a row the input comes back.
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeID, finishingMethodID, 0, false, false, true, false, false);
        return plpc != null ? plpc.getFinishingMethod().getID() : finishingMethodID;
    }

    @Override
    public int getFixedRentQuantity(Date date, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
        String sql = "select sum(sdl.fixedrentquantity) from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc "
                + "where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and plpd.productlistpercustomer_id = plpc.productlistpercustomer_id and "
                + KEY;
        // With the date check, the delivery line must be valid at the date. Without it, every
        // delivery line not ended by the date counts, lines starting later included.
        if (checkAlsoForDate) {
            Date d = sqlDate(date);
            return queryInt(sql + " and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive > ?)", customerID, productID, sizeID, finMethodID, d, d);
        }
        return queryInt(sql + " and (sdl.dateinactive is null or sdl.dateinactive > ?)", customerID, productID, sizeID, finMethodID, sqlDate(date));
    }

    @Override
    public boolean isProductInActiveSeasonChargedWashings(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
        // Binds KEY's four ids, the date twice, then the week number.
        Date d = sqlDate(date);
        // the week is in the active season when it belongs to one of the seasons of the line's season type (PDSeason)
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc, SEASON s, SEASONWEEK sw where " + KEY + " and " + ACTIVE_AT
                + " and s.seasontype_id = plpc.seasontype_id and sw.season_id = s.season_id and sw.weeknumber = ?",
                customerID, productID, sizeDefinitionID, finishingMethodID, d, d, weekNo);
    }

    @Override
    public StringBuffer getPDAContractCustomer(long customerID, long customerNumber, long routeControlID, Date drivingDate, int value, long id6, boolean flag) throws ServerArchipelException {
        // One record per active contract row.
        StringBuffer sb = new StringBuffer();
        // id6 above 0 filters on the processing business unit; otherwise -1 turns that filter off.
        // No distribution point filter is applied, value is passed as the billing method to leave
        // out, and flag as addRQA.
        for (ProductListPerCustomer plpc : getAllActiveProductListPerCustomerPerDate(customerID, drivingDate, id6 > 0 ? id6 : -1, -1, false, value, flag)) {
            // One record per row: <PC>customer number;product id;size id;finishing method
            // id;billing method;custom code</PC>, with the code blank when null.
            sb.append("<PC>").append(customerNumber).append(';').append(plpc.getProduct().getID()).append(';').append(plpc.getSizeDefinition().getID())
                    .append(';').append(plpc.getFinishingMethod().getID()).append(';').append(plpc.getBillingMethod()).append(';')
                    .append(plpc.getCustomCode() == null ? "" : plpc.getCustomCode()).append("</PC>");
        }
        return sb;
    }

    @Override
    public StringBuffer getPDAContractProducts(long plantID, Timestamp timestamp, long languageID, boolean flag) throws ServerArchipelException {
        // With timestamp only rows changed since then.
        StringBuffer sb = new StringBuffer();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Products of every open row of the plant's customers; distinct collapses repeats
            // across customers.
            String sql = "select distinct p.product_id, p.code, " + getCFsDescriptionSubSelect("p.product_id", "PRODUCT") + " from PRODUCT p, PRODUCTLISTPERCUSTOMER plpc, CUSTOMER c "
                    + "where plpc.product_id = p.product_id and c.customer_id = plpc.customer_id and c.plant_id = ? "
                    + "and (plpc.dateinactive is null or plpc.dateinactive > ?)" + (timestamp != null ? " and plpc.timestamp >= ?" : "") + " order by p.code";
            stmt = Transaction.getConnection().prepareStatement(sql);
            // The language is bound first, for the placeholder of the description sub-select in
            // the select list; then come plant, today and the optional timestamp.
            if (timestamp != null) {
                bind(stmt, languageID, plantID, today(), timestamp);
            } else {
                bind(stmt, languageID, plantID, today());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Record format <CP>product id;code;description</CP>, with a null description
                // written as empty.
                sb.append("<CP>").append(rs.getLong(1)).append(';').append(rs.getString(2)).append(';').append(rs.getString(3) == null ? "" : rs.getString(3)).append("</CP>");
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sb;
    }

    @Override
    public int getPLPCBillingMethod(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // 0 when no row is valid today.
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeDefinitionID, finishingMethodID);
        return plpc != null ? plpc.getBillingMethod() : 0;
    }

    @Override
    public int getPLPCBillingMethodForSizeStar(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
        // Asks directly for the size star row. With no size star defined the id is 0, which
        // removes the size filter altogether.
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, getSpecialSizeID(), finishingMethodID);
        return plpc != null ? plpc.getBillingMethod() : 0;
    }

    @Override
    public void updateMinQtyInProductListPerCustomer(long customerID, long productID, long sizeID, long finMethodID, int qty, Date deliveryDate) throws ServerArchipelException {
        Date d = sqlDate(deliveryDate);
        // Changes only the rows valid at the delivery date (today when null) and stamps the time;
        // the system user is left as it is.
        execute("update PRODUCTLISTPERCUSTOMER plpc set minimumquantity = ?, timestamp = ? where " + KEY + " and " + ACTIVE_AT,
                qty, new Timestamp(System.currentTimeMillis()), customerID, productID, sizeID, finMethodID, d, d);
    }

    /**
     * [0]: change-of-garment wash price, [1]: normal wash price valid at the date; -1 when there
     * is none.
     */
    @Override
    public ArrayList getPrices(long productListPerCustomerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        result.add(Double.valueOf(washPrice(productListPerCustomerID, WASH_PRICE_TYPE_COG, date)));
        result.add(Double.valueOf(washPrice(productListPerCustomerID, WASH_PRICE_TYPE_NORMAL, date)));
        return result;
    }

    private double washPrice(long plpcID, int priceType, Date date) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The price with the latest start date on or before the date wins; no end date is
            // checked.
            stmt = Transaction.getConnection().prepareStatement("select cwp.price from CUSTOMERWASHPRICE cwp where cwp.productlistpercustomer_id = ? "
                    + "and cwp.pricetype = ? and cwp.startdate <= ? order by cwp.startdate desc");
            bind(stmt, plpcID, priceType, sqlDate(date));
            rs = stmt.executeQuery();
            // -1 means no price, and is also returned after a handled failure.
            return rs.next() ? rs.getDouble(1) : -1;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getPLPCChargeWashOnlyForCog(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerCustomer plpc = getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);
        return plpc != null ? plpc.getChargeWashesOnlyForCOG() : 0;
    }

    @Override
    public int getPLPCChargeWashOnlyForCog(long productListPerCustomerID) throws ServerArchipelException {
        // 0 when the id has no row.
        return queryInt("select chargewashesonlyforcog from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ?", productListPerCustomerID);
    }

    @Override
    public boolean isSterilizationRequired(long customerID, long productID, long sizeID, long finishingMethodID, boolean includeProduct) throws ServerArchipelException {
        Date d = today();
        // The row's finishing method decides first. The product's own flag is queried only when
        // includeProduct is set and the first check found nothing.
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc, FINISHINGMETHOD fm where " + KEY + " and " + ACTIVE_AT
                + " and fm.finishingmethod_id = plpc.finishingmethod_id and fm.sterilization = 'Y'", customerID, productID, sizeID, finishingMethodID, d, d)
                || (includeProduct && exists("select 1 from PRODUCT p where p.product_id = ? and p.sterilization = 'Y'", productID));
    }

    @Override
    public boolean isPLPCCodeUniquely(java.util.Date desiredMountingDate, long custID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // The date is narrowed to java.sql.Date before the lookup; null means today.
        ProductListPerCustomer plpc = getProductListPerCustomer(sqlDate(desiredMountingDate), custID, productID, sizeDefinitionID, finishingMethodID);
        return plpc != null && plpc.isCodeUniquely();
    }

    @Override
    public boolean getPLPCCustomerRelated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeDefinitionID, finishingMethodID);
        return plpc != null && plpc.isCustomerRelated();
    }

    @Override
    public boolean hasWashPrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Any wash price ever recorded for a row of the key counts, whatever its dates.
        return exists("select 1 from CUSTOMERWASHPRICE cwp, PRODUCTLISTPERCUSTOMER plpc where cwp.productlistpercustomer_id = plpc.productlistpercustomer_id and " + KEY,
                customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    @Override
    public long getResidualValueSchemeID(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Also accepts the last ended row. The result is 0 when there is no row or no scheme.
        ProductListPerCustomer plpc = getProductListPerCustomer(today(), customerID, productID, sizeDefinitionID, finishingMethodID, 0, false, true, false, false, false);
        return plpc != null && plpc.getResidualValueScheme() != null ? plpc.getResidualValueScheme().getID() : 0;
    }

    @Override
    public int checkImpProductAssignPLPC(long custID, long prodID, long finID, java.util.Date arg) throws ServerArchipelException {
        Date d = sqlDate(arg);
        // as ImportProductAssign reads it: -1 no product list line at all, 0 only inactive ones,
        // else the number of lines active at the date
        if (!exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.finishingmethod_id = ?",
                custID, prodID, finID)) {
            return -1;
        }
        // Size is not filtered, so rows of every size of the product and finishing method are
        // counted.
        return queryInt("select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.finishingmethod_id = ? and " + ACTIVE_AT,
                custID, prodID, finID, d, d);
    }

    @Override
    public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException {
        // Lowest finishing method id among the rows valid today; 0 when there are none.
        ProductListPerCustomer plpc = getPLPCWithFirstFinishingMethod(customerID, productID, sizeID);
        return plpc != null ? plpc.getFinishingMethod().getID() : 0;
    }

    @Override
    public boolean isEANNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
        // The EAN is compared as stored, so two rows of the customer both holding 0 also count as
        // a clash.
        return !exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.productlistpercustomer_id <> ? and plpc.eannumber = ?",
                customerID, plpcID, eanNumber);
    }

    @Override
    public boolean extstsProductListPerCustomer(long customerID, long productID, long productSizeID) throws ServerArchipelException {
        // Any row of that size, active or not.
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ?",
                customerID, productID, productSizeID);
    }

    @Override
    public boolean extstsProductListPerCustomer(long customerID, long productID) throws ServerArchipelException {
        // Any row of the product in any size, active or not.
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ?", customerID, productID);
    }

    @Override
    public Date getStartDateForNextActivePlpc(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date referenceDate) throws ServerArchipelException {
        // Earliest start after the date in the exact key; null when there is none.
        ProductListPerCustomer plpc = findRow(" plpc.dateactive > ? ", " order by plpc.dateactive", new Object[] { sqlDate(referenceDate) }, customerID, productID, sizeDefinitionID, finishingMethodID, 0);
        return plpc != null ? plpc.getDateActive() : null;
    }

    @Override
    public void updateRentBUFromPLPC(long id, long id2, long id3) throws ServerArchipelException {
        // id: plpc, id2: new rent business unit, id3: customer (all its rows when id is 0 or less).
        if (id > 0) {
            execute("update PRODUCTLISTPERCUSTOMER set rentbusinessunit_id = ?, timestamp = ? where productlistpercustomer_id = ?", id2, new Timestamp(System.currentTimeMillis()), id);
        } else {
            execute("update PRODUCTLISTPERCUSTOMER set rentbusinessunit_id = ?, timestamp = ? where customer_id = ?", id2, new Timestamp(System.currentTimeMillis()), id3);
        }
    }

    @Override
    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
        Date d = today();
        // Only rows not ended by today count.
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.deedeliveryscheme_id = ? and (plpc.dateinactive is null or plpc.dateinactive > ?)",
                customerID, deliverySchemeID, d);
    }

    @Override
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        // An id of 0 or less clears the scheme to NULL.
        if (deliverySchemeID > 0) {
            execute("update PRODUCTLISTPERCUSTOMER set deedeliveryscheme_id = ?, timestamp = ? where productlistpercustomer_id = ?", deliverySchemeID, new Timestamp(System.currentTimeMillis()), plpcID);
        } else {
            execute("update PRODUCTLISTPERCUSTOMER set deedeliveryscheme_id = null, timestamp = ? where productlistpercustomer_id = ?", new Timestamp(System.currentTimeMillis()), plpcID);
        }
    }

    @Override
    public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException {
        // The standard row of the customer's product is the running one marked for the client filter on
        // standard product and finishing method (the mark removeStandardFromProduct clears).
        Date d = today();
        // max picks the highest id when several rows are marked; the result is 0 when none is.
        return queryLong("select max(plpc.productlistpercustomer_id) from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? "
                + "and plpc.clientfilterstandardproductfm = 1 and (plpc.dateinactive is null or plpc.dateinactive > ?)",
                customerID, productID, d);
    }

    @Override
    public long getSingleNotStandardProductFinishingMethod(long customerID, long productID) throws ServerArchipelException {
        Date d = today();
        ArrayList<Long> fms = queryLongs("select distinct plpc.finishingmethod_id from PRODUCTLISTPERCUSTOMER plpc, PRODUCTFINISHINGMETHOD pfm where plpc.customer_id = ? "
                + "and plpc.product_id = ? and pfm.product_id = plpc.product_id and pfm.finishingmethod_id = plpc.finishingmethod_id and pfm.standard <> 'Y' "
                + "and (plpc.dateinactive is null or plpc.dateinactive > ?)", customerID, productID, d);
        // Only a single distinct non-standard finishing method is returned: one gives its id,
        // while none or two give 0.
        return fms.size() == 1 ? fms.get(0).longValue() : 0;
    }

    @Override
    public long getStandardFinishingMethodForCustomer(long customerID, long productID) throws ServerArchipelException {
        // A marked standard row of the customer wins. Otherwise the product's standard finishing
        // method from PRODUCTFINISHINGMETHOD is returned, or 0.
        long plpcID = getExistingStandardProduct(customerID, productID);
        if (plpcID > 0) {
            return queryLong("select finishingmethod_id from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ?", plpcID);
        }
        return queryLong("select pfm.finishingmethod_id from PRODUCTFINISHINGMETHOD pfm where pfm.product_id = ? and pfm.standard = 'Y'", productID);
    }

    @Override
    public long getFirstFinishingMethodForProduct(long customerID, long productID, Date date, int billingMethod, boolean acceptNextRow) throws ServerArchipelException {
        // Size and finishing method 0 mean no filter; this takes the earliest row valid at the
        // date.
        ProductListPerCustomer plpc = getFirstActiveProductListPerCustomer(customerID, productID, billingMethod, 0, 0, date);
        if (plpc == null && acceptNextRow) {
            // For later rows the earliest start wins, then the lowest finishing method id.
            plpc = queryPLPC("where plpc.customer_id = ? and plpc.product_id = ? and plpc.dateactive > ? order by plpc.dateactive, plpc.finishingmethod_id",
                    customerID, productID, sqlDate(date));
        }
        // -1 when the customer has no line of the product: the price lookup of PricesPDHelper tests for it
        return plpc != null ? plpc.getFinishingMethod().getID() : -1;
    }

    @Override
    public String getSortAddressForPlpcIdAndPlantId(long plpcID, long plantID) throws ServerArchipelException {
        // null when the plant has no sort address for the row.
        return queryString("select sa.sortaddress from PLPCSORTADDRESS sa where sa.productlistpercustomer_id = ? and sa.plant_id = ?", plpcID, plantID);
    }

    @Override
    public String getContractCodeForPLPC(long plpcID) throws ServerArchipelException {
        // the code of the contract whose contract product made the row (CONTRACTPRODUCTPLPC), as
        // PDContractProductPLPC shows a row's CONTRACT_CODE
        return queryString("select c.code from CONTRACT c, CONTRACTPRODUCT cp, CONTRACTPRODUCTPLPC cpplpc where cpplpc.productlistpercustomer_id = ? "
                + "and cp.contractproduct_id = cpplpc.contractproduct_id and c.contract_id = cp.contract_id", plpcID);
    }

    @Override
    public long getSeasonTypeID(long plpcID) throws ServerArchipelException {
        // A NULL season type reads as 0.
        return queryLong("select seasontype_id from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ?", plpcID);
    }

    @Override
    public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
        // the customer's flag is kept in CUSTOMEREXTRAINFO, where the invoicing reads it
        return exists("select 1 from CUSTOMEREXTRAINFO cei where cei.customer_id = ? and cei.merchandisebuyoutcharge = 'Y'", customerID);
    }

    @Override
    public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException {
        Date d = today();
        // True when any row valid today is uniquely coded.
        return exists("select 1 from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.codeuniquely = 'Y' and " + ACTIVE_AT, custID, d, d);
    }

    @Override
    public int getNumberWashesSpecialTreatment(long id) throws ServerArchipelException {
        return queryInt("select numberwashesspecialtreatment from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ?", id);
    }

    @Override
    public int getSpecificPutUpTypeByPLPC(ProductListPerCustomer plpc, long productID) throws ServerArchipelException {
        // A specific put-up type on the row wins over the product's own.
        if (plpc != null && plpc.getSpecificPutUpType() > 0) {
            return plpc.getSpecificPutUpType();
        }
        return queryInt("select p.putuptype from PRODUCT p where p.product_id = ?", productID);
    }

    @Override
    public String getPLPCDescriptionForInitialUpload(long customerID, String productCode, String sizeCode) throws ServerArchipelException {
        Date d = today();
        // Looks up by product code and size code among rows valid today; null when there is none.
        return queryString("select plpc.customdescription from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p, SIZEDEFINITION sd where plpc.customer_id = ? "
                + "and p.product_id = plpc.product_id and p.code = ? and sd.sizedefinition_id = plpc.sizedefinition_id and sd.code = ? and " + ACTIVE_AT,
                customerID, productCode, sizeCode, d, d);
    }

    @Override
    public long getSpecialSizeID() throws ServerArchipelException {
        // 0 when no size definition has the star code, which callers treat as no size star.
        return queryLong("select sd.sizedefinition_id from SIZEDEFINITION sd where sd.code = ?", SPECIAL_SIZE_CODE);
    }

    @Override
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException {
        // One update per id; each element must be a Number.
        for (Object id : plpcIDs) {
            execute("update PRODUCTLISTPERCUSTOMER set chargeexcess = ?, timestamp = ? where productlistpercustomer_id = ?",
                    chargeExcess, new Timestamp(System.currentTimeMillis()), ((Number) id).longValue());
        }
    }

    @Override
    public void updatePLPCForChargeRentOnStock(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        // The allowed flag goes through bind as a Boolean and is stored as 'Y' or 'N'.
        execute("update PRODUCTLISTPERCUSTOMER set depositstockallowed = ?, depositstockchargepercentage = ?, depositstocklocation = ?, timestamp = ? where productlistpercustomer_id = ?",
                productListPerCustomer.isDepositStockAllowed(), productListPerCustomer.getDepositStockChargePercentage(), productListPerCustomer.getDepositStockLocation(),
                new Timestamp(System.currentTimeMillis()), productListPerCustomer.getID());
    }

    @Override
    public void updatePLPCPreWashFromCustomer(long customerID, int allowPreWash) throws ServerArchipelException {
        // Changes every row of the customer, ended ones included.
        execute("update PRODUCTLISTPERCUSTOMER set allowprewash = ?, timestamp = ? where customer_id = ?", allowPreWash, new Timestamp(System.currentTimeMillis()), customerID);
    }

    @Override
    public void updatePLPCPreWashFromProduct(long productID, boolean onlyActive, int allowPreWash) throws ServerArchipelException {
        // onlyActive limits the change to rows not ended by today.
        if (onlyActive) {
            execute("update PRODUCTLISTPERCUSTOMER set allowprewash = ?, timestamp = ? where product_id = ? and (dateinactive is null or dateinactive > ?)",
                    allowPreWash, new Timestamp(System.currentTimeMillis()), productID, today());
        } else {
            execute("update PRODUCTLISTPERCUSTOMER set allowprewash = ?, timestamp = ? where product_id = ?", allowPreWash, new Timestamp(System.currentTimeMillis()), productID);
        }
    }

    @Override
    public void updateImageCare(long customerID, int garmentInsurance) throws ServerArchipelException {
        // Only rows not ended by today get the new image care value.
        execute("update PRODUCTLISTPERCUSTOMER set imagecare = ?, timestamp = ? where customer_id = ? and (dateinactive is null or dateinactive > ?)",
                garmentInsurance, new Timestamp(System.currentTimeMillis()), customerID, today());
    }

    @Override
    public void removeStandardFromProduct(long standardPLPCID) throws ServerArchipelException {
        // Clears the mark that getExistingStandardProduct looks for.
        execute("update PRODUCTLISTPERCUSTOMER set clientfilterstandardproductfm = 0, timestamp = ? where productlistpercustomer_id = ?",
                new Timestamp(System.currentTimeMillis()), standardPLPCID);
    }

    @Override
    public void updateStandardForProduct(long nonStandardFMID) throws ServerArchipelException {
        // Sets that mark on the given row.
        execute("update PRODUCTLISTPERCUSTOMER set clientfilterstandardproductfm = 1, timestamp = ? where productlistpercustomer_id = ?",
                new Timestamp(System.currentTimeMillis()), nonStandardFMID);
    }

    @Override
    public void disableSoilCountPerProduct(PlantProcess plantProcess) throws ServerArchipelException {
        // Resets the soil count method to 0 only on rows that count soil, whose product uses the
        // plant process, and whose customer's default business unit belongs to the process's
        // plant.
        execute("update PRODUCTLISTPERCUSTOMER set soilcountmethod = 0, timestamp = ? where soilcountmethod <> 0 and product_id in "
                + "(select pp.product_id from PRODUCTPLANTPROCESS pp where pp.plantprocess_id = ?) and customer_id in (select c.customer_id from CUSTOMER c "
                + "join BUSINESSUNIT bu on bu.businessunit_id = c.defaultbusinessunit_id where bu.plant_id = ?)", new Timestamp(System.currentTimeMillis()),
                plantProcess.getID(), plantProcess.getPlant().getID());
    }

    @Override
    public void checkLifespan(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        // Checked only when both dates are present. An end date equal to or before the start is
        // rejected, for example when start and end are both Mar 1.
        if (productListPerCustomer.getDateInactive() != null && productListPerCustomer.getDateActive() != null
                && !productListPerCustomer.getDateInactive().after(productListPerCustomer.getDateActive())) {
            throw new ServerArchipelException(getResourceBundle().getString("msgDateInactiveBeforeDateActive"));
        }
    }

    @Override
    public int getNumberOfDependentRecords(ProductListPerCustomer productListPerCustomer, int value) throws ServerArchipelException {
        // value 1: distribution point rows; otherwise the price rows as well.
        int count = queryInt("select count(*) from PRODUCTLISTPERDISTRIBPOINT where productlistpercustomer_id = ?", productListPerCustomer.getID());
        if (value != 1) {
            // Wash and rent price rows add to the distribution point count.
            count += queryInt("select count(*) from CUSTOMERWASHPRICE where productlistpercustomer_id = ?", productListPerCustomer.getID());
            count += queryInt("select count(*) from CUSTOMERRENTPRICE where productlistpercustomer_id = ?", productListPerCustomer.getID());
        }
        return count;
    }

    // ------------------------------------------------------------------ exists checks

    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException {
        // No any-finishing-method, no size star and no date.
        return existsProductListPerCustomer(plpc, false, false, null);
    }

    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean anyFinishingMethod) throws ServerArchipelException {
        return existsProductListPerCustomer(plpc, anyFinishingMethod, false, null);
    }

    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean anyFinishingMethod, boolean withSizeStar) throws ServerArchipelException {
        return existsProductListPerCustomer(plpc, anyFinishingMethod, withSizeStar, null);
    }

    /** Result of existsProductListPerCustomer: the product is not on the contract. */
    public static final int PLPC_NOT_EXISTING = 1;
    /** Result of existsProductListPerCustomer: an active row exists. */
    public static final int PLPC_ACTIVE = 2;
    /** Result of existsProductListPerCustomer: rows exist, none active. */
    public static final int PLPC_NOT_ACTIVE = 3;

    /**
     * Whether the customer has other rows (the row of plpc itself is left out) for the product,
     * size and finishing method of plpc: PLPC_NOT_EXISTING (1), PLPC_ACTIVE (2: a row is active at
     * deliveryDate, or overlaps the period of plpc when no date is given) or PLPC_NOT_ACTIVE (3).
     * anyFinishingMethod: any finishing method; withSizeStar: a row of the size star counts as well.
     */
    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean anyFinishingMethod, boolean withSizeStar, Date deliveryDate) throws ServerArchipelException {
        List<Object> params = new ArrayList<Object>();
        // The row itself is excluded by id, so checking an existing row does not find the row
        // itself.
        StringBuilder sql = new StringBuilder("select plpc.dateactive, plpc.dateinactive from PRODUCTLISTPERCUSTOMER plpc where plpc.productlistpercustomer_id <> ? "
                + "and plpc.customer_id = ? and plpc.product_id = ? ");
        params.add(plpc.getID());
        params.add(plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID());
        params.add(plpc.getProduct().getID());
        // With withSizeStar and a size star defined, rows of the size star count as well.
        long sizeStarID = withSizeStar ? getSpecialSizeID() : 0;
        if (sizeStarID > 0) {
            sql.append("and plpc.sizedefinition_id in (?, ?) ");
            params.add(plpc.getSizeDefinition().getID());
            params.add(sizeStarID);
        } else {
            sql.append("and plpc.sizedefinition_id = ? ");
            params.add(plpc.getSizeDefinition().getID());
        }
        // The finishing method is filtered only without anyFinishingMethod and when the object has
        // a finishing method id above 0.
        if (!anyFinishingMethod && plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getID() > 0) {
            sql.append("and plpc.finishingmethod_id = ? ");
            params.add(plpc.getFinishingMethod().getID());
        }
        // from is the delivery date, or else the row's own start (today when that is missing); to
        // is the row's end, which is null when open-ended.
        Date from = deliveryDate != null ? deliveryDate : sqlDate(plpc.getDateActive());
        Date to = plpc.getDateInactive();
        boolean found = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                found = true;
                Date active = rs.getDate(1);
                Date inactive = rs.getDate(2);
                // At a date: active on that day. Without a date: the row overlaps [from, to).
                boolean startsInTime = active == null || (deliveryDate != null ? !active.after(deliveryDate) : to == null || active.before(to));
                boolean endsInTime = inactive == null || inactive.after(from);
                // The first overlapping row ends the search.
                if (startsInTime && endsInTime) {
                    return PLPC_ACTIVE;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Rows found but none overlapping give PLPC_NOT_ACTIVE.
        return found ? PLPC_NOT_ACTIVE : PLPC_NOT_EXISTING;
    }

    private long destinationCustomerID(Customer destinationCustomer) {
        return destinationCustomer.getID();
    }

    /**
     * Number of active activity definitions of the product's product group; below 1 means the
     * activity is not defined.
     */
    @Override
    public int checkActivityNotDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException {
        // Activities with a NULL active flag count as active.
        return queryInt("select count(*) from ACTIVITY a, PRODUCT p, PRODUCTGROUP pg where p.product_id = ? and pg.productgroup_id = p.productgroup_id "
                + "and a.activity_id = pg.activity_id and (a.active is null or a.active = 'Y')", plpc.getProduct().getID());
    }

    /** Number of customer activities of the destination customer for the product's activity. */
    @Override
    public int checkCustomerActivityExistForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException {
        // Counts the destination customer's activities that match the activity of the product's
        // group.
        return queryInt("select count(*) from CUSTOMERACTIVITIES ca, PRODUCT p, PRODUCTGROUP pg where ca.customer_id = ? and p.product_id = ? "
                + "and pg.productgroup_id = p.productgroup_id and ca.activity_id = pg.activity_id",
                destinationCustomerID(destinationCustomer), plpc.getProduct().getID());
    }

    /**
     * Number of open rows of the destination customer with the product and size under another
     * finishing method (the copy warns and still copies the row).
     */
    @Override
    public int checkProductAlreadyDefinedFMForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException {
        Date d = today();
        // Open rows of the same product and size whose finishing method differs; rows with a NULL
        // finishing method are not counted.
        return queryInt("select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? "
                + "and plpc.finishingmethod_id <> ? and (plpc.dateinactive is null or plpc.dateinactive > ?)",
                destinationCustomerID(destinationCustomer), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), d);
    }

    /**
     * Number of open rows of the destination customer with the same product, size and finishing
     * method (the copy skips the row).
     */
    @Override
    public int checkProductAlreadyDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException {
        Date d = today();
        // Open rows matching customer, product, size and finishing method all together.
        return queryInt("select count(*) from PRODUCTLISTPERCUSTOMER plpc where " + KEY + " and (plpc.dateinactive is null or plpc.dateinactive > ?)",
                destinationCustomerID(destinationCustomer), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), d);
    }

    /**
     * The active flag (Y/N) of the destination customer's link to the product's product group;
     * null when the customer has no such link.
     */
    @Override
    public String checkProductGroupNotDefinedForCopyPLPC(Customer destinationCustomer, ProductListPerCustomer plpc) throws ServerArchipelException {
        // nvl makes a link with a NULL flag read as 'Y', so the result is null only when there is
        // no link at all.
        return queryString("select nvl(pgpc.active, 'Y') from PRODUCT p, PRODUCTGROUPPERCUSTOMER pgpc where p.product_id = ? "
                + "and pgpc.productgroup_id = p.productgroup_id and pgpc.customer_id = ?",
                plpc.getProduct().getID(), destinationCustomerID(destinationCustomer));
    }

    // ------------------------------------------------------------------ lists

    /**
     * Rows for the soil count of a distribution point at the date. productID: product (0 or less: all);
     * onlyCleanCount: only clean-count rows; currentBusinessUnitID: processing business unit (0 or less:
     * all); onlyCodedUniquely: only uniquely coded rows; plpcID: one plpc (0 or less: all).
     */
    @Override
    public ArrayList getCollectionForSoilCount(long distributionPointId, long customerId, Date date, long productID, boolean onlyCleanCount, long currentBusinessUnitID, boolean onlyCodedUniquely, long plpcID) throws ServerArchipelException {
        // The date is today when null.
        Date d = sqlDate(date);
        List<Object> params = new ArrayList<Object>();
        // Only rows with a soil count method other than 0 that are valid at the date. The first
        // three binds are the customer and the date twice.
        StringBuilder where = new StringBuilder("where plpc.customer_id = ? and plpc.soilcountmethod <> 0 and ").append(ACTIVE_AT);
        params.add(customerId);
        params.add(d);
        params.add(d);
        // Each optional filter appends its SQL and its value together, so the binds stay in
        // placeholder order.
        if (distributionPointId > 0) {
            where.append(" and exists (select 1 from PRODUCTLISTPERDISTRIBPOINT plpd where plpd.productlistpercustomer_id = plpc.productlistpercustomer_id and plpd.distributionpoint_id = ?)");
            params.add(distributionPointId);
        }
        if (productID > 0) {
            where.append(" and plpc.product_id = ?");
            params.add(productID);
        }
        if (onlyCleanCount) {
            where.append(" and plpc.cleancount = 'Y'");
        }
        if (currentBusinessUnitID > 0) {
            where.append(" and (plpc.processbusinessunit_id is null or plpc.processbusinessunit_id = ?)");
            params.add(currentBusinessUnitID);
        }
        if (onlyCodedUniquely) {
            where.append(" and plpc.codeuniquely = 'Y'");
        }
        if (plpcID > 0) {
            where.append(" and plpc.productlistpercustomer_id = ?");
            params.add(plpcID);
        }
        where.append(" order by plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id");
        return queryPLPCs(where.toString(), params.toArray());
    }

    /**
     * Rows of the customer for the business unit filters, merchandise types (product column
     * typeofmerchandise) and billing methods given.
     */
    @Override
    public ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes, boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException {
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder(", PRODUCT p where p.product_id = plpc.product_id and plpc.customer_id = ? ");
        params.add(customerID);
        // A null onlyActive is taken as false.
        if (onlyActive != null && onlyActive.booleanValue()) {
            where.append("and ").append(ACTIVE_AT);
            params.add(today());
            params.add(today());
        }
        // The internal processing business unit is an exact match and takes precedence. The other
        // business unit filter also lets rows without one through.
        if (internalProcessingBUID > 0) {
            where.append("and plpc.processbusinessunit_id = ? ");
            params.add(internalProcessingBUID);
        } else if (businessUnitID > 0) {
            where.append("and (plpc.processbusinessunit_id is null or plpc.processbusinessunit_id = ?) ");
            params.add(businessUnitID);
        }
        if (invoiceBusinessUnitID > 0) {
            where.append("and exists (select 1 from CUSTOMERACTIVITIES ca where ca.customer_id = plpc.customer_id and ca.invoicebusinessunit_id = ? and ca.activity_id in "
                    + "(select pg.activity_id from PRODUCTGROUP pg, PRODUCT pp where pg.productgroup_id = pp.productgroup_id and (pp.product_id = p.product_id or pp.product_id = p.parentproduct_id))) ");
            params.add(invoiceBusinessUnitID);
        }
        if (allowedMerchandizeTypes != null && !allowedMerchandizeTypes.isEmpty()) {
            where.append("and ").append(getEquivalentINStatement("p.typeofmerchandise", allowedMerchandizeTypes, true)).append(' ');
            params.addAll(allowedMerchandizeTypes);
        }
        if (allowedBillingMethods != null && !allowedBillingMethods.isEmpty()) {
            where.append("and ").append(getEquivalentINStatement("plpc.billingmethod", allowedBillingMethods, true)).append(' ');
            params.addAll(allowedBillingMethods);
        }
        if (uniquePoolProducts != null && !uniquePoolProducts.isEmpty()) {
            where.append("and p.uniquepoolitem = ? ");
            // "Y" asks for unique pool products; any other non-empty text asks for the rest.
            params.add("Y".equals(uniquePoolProducts) ? "Y" : "N");
        }
        if (useCogAllowedOnlyPLPCExt) {
            where.append("and plpc.chargewashesonlyforcog <> 0 ");
        }
        where.append("order by p.code, plpc.sizedefinition_id, plpc.finishingmethod_id");
        ArrayList<ProductListPerCustomer> list = queryPLPCs(where.toString(), params.toArray());
        // -1 matches no size, so without replaceSizeStartWithRealSizes the size star rows are kept
        // as they are.
        long sizeStarID = replaceSizeStartWithRealSizes ? getSpecialSizeID() : -1;
        ArrayList result = new ArrayList();
        for (ProductListPerCustomer plpc : list) {
            if (loadProcessingBU && plpc.getProcessBU_ID() > 0) {
                BusinessUnit bu = new BusinessUnit(plpc.getProcessBU_ID());
                genericLoadInfo(bu);
                plpc.setProcessingBU(bu);
            }
            if (sizeStarID > 0 && plpc.getSizeDefinition().getID() == sizeStarID) {
                // One copy of the row per real size of the product.
                for (Long sizeID : queryLongs("select ps.sizedefinition_id from PRODUCTSIZE ps where ps.product_id = ? and ps.sizedefinition_id <> ? order by ps.sequence",
                        plpc.getProduct().getID(), sizeStarID)) {
                    // A fresh copy is read per size, so every size gets its own object, whose
                    // references hold ids only. For example, a star row of a product sized S, M
                    // and L yields three rows.
                    ProductListPerCustomer copy = loadPLPCminInfo(plpc.getID());
                    copy.setSizeDefinition(new SizeDefinition(sizeID.longValue()));
                    result.add(copy);
                }
            } else {
                result.add(plpc);
            }
        }
        return result;
    }

    @Override
    public ArrayList getProdContractSizesInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Date d = today();
        // Sizes of the customer's open rows for the product, kept only where the filter customer
        // (the customer itself when the filter id is 0 or less) has a row of the same product and
        // size at any date. The finishing method filter applies only when above 0.
        for (Long sizeID : queryLongs("select distinct plpc.sizedefinition_id from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? "
                + "and (plpc.dateinactive is null or plpc.dateinactive > ?) and exists (select 1 from PRODUCTLISTPERCUSTOMER f where f.customer_id = ? "
                + "and f.product_id = plpc.product_id and f.sizedefinition_id = plpc.sizedefinition_id and (? <= 0 or f.finishingmethod_id = ?))",
                customerID, productID, d, filterForPriceListPerCustomer_CustomerID > 0 ? filterForPriceListPerCustomer_CustomerID : customerID,
                filterForPriceListPerCustomer_FinMethodID, filterForPriceListPerCustomer_FinMethodID)) {
            SizeDefinition sd = new SizeDefinition(sizeID.longValue());
            // Each size is loaded separately.
            genericLoadInfo(sd);
            result.add(sd);
        }
        return result;
    }

    @Override
    public ArrayList getCollectionForProductConversion(long custID, long sourceProductID, long sizeDefinitionID, long finishingMethodID, Date startDate) throws ServerArchipelException {
        // sizeDefinitionID and finishingMethodID 0 or less: all; rows active at or after startDate.
        return queryPLPCs("where plpc.customer_id = ? and plpc.product_id = ? and (? <= 0 or plpc.sizedefinition_id = ?) and (? <= 0 or plpc.finishingmethod_id = ?) "
                + "and (plpc.dateinactive is null or plpc.dateinactive > ?) order by plpc.sizedefinition_id, plpc.finishingmethod_id",
                custID, sourceProductID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID, sqlDate(startDate));
    }

    @Override
    public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(long customer_id, Date date, long businessunit_id, long distributionpoint_id, boolean excludeTM3, int plpcToBeSkipped, boolean addRQA) throws ServerArchipelException {
        // The date is today when null. The first three binds are the customer and the date twice.
        Date d = sqlDate(date);
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder("where plpc.customer_id = ? and ").append(ACTIVE_AT);
        params.add(customer_id);
        params.add(d);
        params.add(d);
        if (businessunit_id > 0) {
            where.append(" and (plpc.processbusinessunit_id is null or plpc.processbusinessunit_id = ?)");
            params.add(businessunit_id);
        }
        if (distributionpoint_id > 0) {
            where.append(" and exists (select 1 from PRODUCTLISTPERDISTRIBPOINT plpd where plpd.productlistpercustomer_id = plpc.productlistpercustomer_id and plpd.distributionpoint_id = ?)");
            params.add(distributionpoint_id);
        }
        // Products of merchandise type 3 are left out on request.
        if (excludeTM3) {
            where.append(" and plpc.product_id not in (select p.product_id from PRODUCT p where p.typeofmerchandise = 3)");
        }
        // plpcToBeSkipped is a billing method, and rows with it are excluded.
        if (plpcToBeSkipped > 0) {
            where.append(" and plpc.billingmethod <> ?");
            params.add(plpcToBeSkipped);
        }
        // Without addRQA, rows with inventory billing type 1 are excluded, and rows with a NULL
        // type also fail the <> test.
        if (!addRQA) {
            where.append(" and plpc.inventorybillingtype <> 1");
        }
        where.append(" order by plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id");
        ArrayList<ProductListPerCustomer> plpcs = queryPLPCs(where.toString(), params.toArray());
        if (distributionpoint_id > 0) {
            // the zero lines of the distribution point take the count sequence of its product list entry
            for (ProductListPerCustomer plpc : plpcs) {
                // The row's newest entry for that distribution point, by highest id, is loaded and
                // attached.
                ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(queryLong("select max(plpd.productlistperdistribpoint_id) "
                        + "from PRODUCTLISTPERDISTRIBPOINT plpd where plpd.productlistpercustomer_id = ? and plpd.distributionpoint_id = ?",
                        plpc.getID(), distributionpoint_id));
                genericLoadInfo(plpd);
                plpc.setLastPLPDP(plpd);
            }
        }
        return plpcs;
    }

    @Override
    public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(long customerID, Date deliveryDate, long processBUID) throws ServerArchipelException {
        // No distribution point filter, merchandise type 3 kept, no billing method skipped, and
        // inventory billing type 1 included.
        return getAllActiveProductListPerCustomerPerDate(customerID, deliveryDate, processBUID, -1, false, 0, true);
    }

    @Override
    public ArrayList loadDeliveryDaysPerDeliveryScheme(long plpcID, long dsID, long customerID) throws ServerArchipelException {
        // Only the days of the given scheme that the customer's scheme marks active.
        return queryDeliveryDays("select d.day_id, d.daynumber, pdd.deliverytype from PRODUCTDELIVERYDAY pdd, DAY d where pdd.productlistpercustomer_id = ? "
                + "and pdd.deliveryscheme_id = ? and d.day_id = pdd.day_id and exists (select 1 from CUSTOMERDELIVERYSCHEME cds where cds.customer_id = ? "
                + "and cds.day_id = pdd.day_id and cds.deliveryscheme_id = pdd.deliveryscheme_id and cds.active = 'Y') order by d.daynumber", plpcID, dsID, customerID);
    }

    /** All delivery days of a plpc. */
    private ArrayList loadDeliveryDays(long plpcID) throws ServerArchipelException {
        // Every day of the row, whatever its scheme or the customer's settings, by day number.
        return queryDeliveryDays("select d.day_id, d.daynumber, pdd.deliverytype from PRODUCTDELIVERYDAY pdd, DAY d where pdd.productlistpercustomer_id = ? "
                + "and d.day_id = pdd.day_id order by d.daynumber", plpcID);
    }

    private ArrayList queryDeliveryDays(String sql, Object... params) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the day id, its number and the first character of the delivery type are
                // set.
                DeliveryDay dd = new DeliveryDay(new Day(rs.getLong(1)));
                dd.setDayNumber(rs.getByte(2));
                String type = rs.getString(3);
                // A null or empty type leaves the delivery type unset.
                if (type != null && type.length() > 0) {
                    dd.setDeliveryType(type.charAt(0));
                }
                result.add(dd);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sizes of the product on the contract at the date: the SizeDefinition of each row (the
     * product size from productSizesMap when it holds one). fmID 0 or less: all finishing
     * methods; sizePerConvertedPlpc: rows that were converted to another row are left out.
     */
    @Override
    public ArrayList getProdContractSizeCollection(long custID, long prodID, boolean sizePerConvertedPlpc, long fmID, Date date, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
        Date d = sqlDate(date);
        String sql = "select distinct plpc.sizedefinition_id from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? "
                + "and (? <= 0 or plpc.finishingmethod_id = ?) and (plpc.dateinactive is null or plpc.dateinactive > ?)";
        if (sizePerConvertedPlpc) {
            // CONVERTED_SOURCE adds one date placeholder, so the date is bound a second time.
            sql += " and not " + CONVERTED_SOURCE;
        }
        ArrayList result = new ArrayList();
        // The two bind lists differ only by that extra date. fmID appears twice for the 0-or-less
        // test.
        for (Long sizeID : sizePerConvertedPlpc ? queryLongs(sql, custID, prodID, fmID, fmID, d, d) : queryLongs(sql, custID, prodID, fmID, fmID, d)) {
            // A size already in productSizesMap is used without a query; the others are loaded.
            SizeDefinition sd = productSizesMap != null ? productSizesMap.get(sizeID) : null;
            if (sd == null) {
                sd = new SizeDefinition(sizeID.longValue());
                genericLoadInfo(sd);
            }
            result.add(sd);
        }
        return result;
    }

    /**
     * A converted row (plpc): the source of a line of a product conversion with status 1 started by
     * the date (as PDProduct.getMerchandiseGarmentsPerCustomer reads them).
     */
    private static final String CONVERTED_SOURCE = "exists (select 1 from PRODUCTCONVERSIONLINE pcl, PRODUCTCONVERSION pc "
            + "where pc.productconversion_id = pcl.productconversion_id and pcl.sourceplpc_id = plpc.productlistpercustomer_id "
            + "and pc.status = 1 and pc.startdate <= ?)";

    @Override
    public List<SizeDefinition> getConvertedPlpcSizeList(long custID, long prodID, ArrayList plpcSizeDefList) throws ServerArchipelException {
        // The sizes of plpcSizeDefList whose row of the customer was converted by today.
        List<SizeDefinition> result = new ArrayList<SizeDefinition>();
        // Sizes of the customer's product whose row is a conversion source started by today.
        ArrayList<Long> converted = queryLongs("select distinct plpc.sizedefinition_id from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? "
                + "and " + CONVERTED_SOURCE, custID, prodID, today());
        for (Object o : plpcSizeDefList) {
            SizeDefinition sd = (SizeDefinition) o;
            // Sizes are kept in the order of plpcSizeDefList.
            if (converted.contains(Long.valueOf(sd.getID()))) {
                result.add(sd);
            }
        }
        return result;
    }

    @Override
    public ArrayList getAllProductsPerCustomer(long customerID, long languageID, boolean onlyActive, boolean budgetRelevant) throws ServerArchipelException {
        // Returns the distinct products with their description in the language.
        Date d = today();
        // onlyActive adds ACTIVE_AT, and budgetRelevant keeps only the rows marked budget
        // relevant.
        String sql = "select distinct p.product_id, p.code, " + getCFsDescriptionSubSelect("p.product_id", "PRODUCT") + " from PRODUCT p, PRODUCTLISTPERCUSTOMER plpc "
                + "where plpc.product_id = p.product_id and plpc.customer_id = ?" + (onlyActive ? " and " + ACTIVE_AT : "") + (budgetRelevant ? " and plpc.budgetrelevant = 'Y'" : "")
                + " order by p.code";
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            // The language is bound first, for the description sub-select, before the customer and
            // the optional dates.
            if (onlyActive) {
                bind(stmt, languageID, customerID, d, d);
            } else {
                bind(stmt, languageID, customerID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product p = new Product(rs.getLong(1));
                p.setCode(rs.getString(2));
                p.setDescription(rs.getString(3));
                result.add(p);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getPLPCForInitialUpload(long customerID, long plantLanguageID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Date d = today();
        // Distinct products of the rows valid today, each loaded in full.
        for (Long productID : queryLongs("select distinct plpc.product_id from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and " + ACTIVE_AT, customerID, d, d)) {
            Product p = new Product(productID.longValue());
            genericLoadInfo(p);
            result.add(p);
        }
        return result;
    }

    @Override
    public ArrayList getPLPCSizesForInitialUpload(long customerID, long productID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Date d = today();
        // Distinct sizes of the product's rows valid today, each loaded.
        for (Long sizeID : queryLongs("select distinct plpc.sizedefinition_id from PRODUCTLISTPERCUSTOMER plpc where plpc.customer_id = ? and plpc.product_id = ? and " + ACTIVE_AT,
                customerID, productID, d, d)) {
            SizeDefinition sd = new SizeDefinition(sizeID.longValue());
            genericLoadInfo(sd);
            result.add(sd);
        }
        return result;
    }

    @Override
    public ArrayList getPLPCWithoutOtherBillingDay(long customerID, long dayID) throws ServerArchipelException {
        // Active rows whose only delivery day is dayID.
        Date d = today();
        // Binds the customer, today twice, then the day id for both sub-selects.
        return queryPLPCs("where plpc.customer_id = ? and " + ACTIVE_AT + " and exists (select 1 from PRODUCTDELIVERYDAY pdd where pdd.productlistpercustomer_id = plpc.productlistpercustomer_id and pdd.day_id = ?) "
                + "and not exists (select 1 from PRODUCTDELIVERYDAY pdd where pdd.productlistpercustomer_id = plpc.productlistpercustomer_id and pdd.day_id <> ?)",
                customerID, d, d, dayID, dayID);
    }

    @Override
    public ArrayList getPLPCWithoutOtherBillingDays(long customerID, long deliverySchemeID) throws ServerArchipelException {
        // Active rows delivered only with the given scheme.
        Date d = today();
        // Binds the customer, today twice, then the scheme id for both sub-selects.
        return queryPLPCs("where plpc.customer_id = ? and " + ACTIVE_AT + " and exists (select 1 from PRODUCTDELIVERYDAY pdd where pdd.productlistpercustomer_id = plpc.productlistpercustomer_id and pdd.deliveryscheme_id = ?) "
                + "and not exists (select 1 from PRODUCTDELIVERYDAY pdd where pdd.productlistpercustomer_id = plpc.productlistpercustomer_id and pdd.deliveryscheme_id <> ?)",
                customerID, d, d, deliverySchemeID, deliverySchemeID);
    }

    @Override
    public List<ProductListPerCustomer> getPLPCsForInactivateCustomerWithMBYO(long customerID, long activityID, Date inactiveDate) throws ServerArchipelException {
        // An activityID of 0 or less means all activities. Only open rows with an inventory
        // billing type other than 0 are returned.
        return queryPLPCs(", PRODUCT p where p.product_id = plpc.product_id and plpc.customer_id = ? and (? <= 0 or p.activity_id = ?) "
                + "and (plpc.dateinactive is null or plpc.dateinactive > ?) and plpc.inventorybillingtype <> 0", customerID, activityID, activityID, sqlDate(inactiveDate));
    }

    @Override
    public void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID, long activityID, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException {
        Date d = sqlDate(inactiveDate);
        // Sets the end date on rows open at the date, so rows ending later are shortened to it. A
        // null reason or competitor is bound as NULL.
        int rows = execute("update PRODUCTLISTPERCUSTOMER set dateinactive = ?, lostreason_id = ?, lostcompetitor_id = ?, systemuser_id = ?, timestamp = ? "
                + "where customer_id = ? and (dateinactive is null or dateinactive > ?) and (? <= 0 or product_id in (select p.product_id from PRODUCT p where p.activity_id = ?))",
                d, lostReason != null ? Long.valueOf(lostReason.getID()) : null, competitor != null ? Long.valueOf(competitor.getID()) : null, getSysUserID(),
                new Timestamp(System.currentTimeMillis()), customerID, d, activityID, activityID);
        if (proxyPL != null) {
            // Reports the number of rows changed, with the table name.
            proxyPL.setMessage(rows + " " + TABLENAME);
        }
    }

    /**
     * Gives the customer a product list line from startDate on for every product, size and
     * finishing method the general price list prices (a wash or rent price valid on that date);
     * products already on the customer's contract in that size are skipped.
     */
    @Override
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, Date startDate) throws ServerArchipelException {
        Date d = sqlDate(startDate);
        // Price rows valid at the start date. The condition binds the price list and the date
        // twice, once for each half of the union.
        String valid = " where generalpricelist_id = ? and product_id is not null and startdate <= ? and (enddate is null or enddate >= ?)";
        // The union drops combinations present in both the wash and the rent list.
        for (Object[] r : SqlRows.rows("select product_id, sizedefinition_id, finishingmethod_id from GENERALWASHPRICE" + valid
                + " union select product_id, sizedefinition_id, finishingmethod_id from GENERALRENTPRICE" + valid + " order by 1, 2, 3",
                generalPriceListID, d, d, generalPriceListID, d, d)) {
            long productID = SqlRows.toLong(r[0]);
            long sizeID = SqlRows.toLong(r[1]);
            long fmID = SqlRows.toLong(r[2]);
            // Skips by product and size only. For product P in size S with finishing methods F1
            // and F2, the first creates the row and the second finds it and is skipped.
            if (extstsProductListPerCustomer(customerID, productID, sizeID)) {
                continue;
            }
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomer(new Customer(customerID));
            plpc.setCustomerID(customerID);
            plpc.setProduct(new Product(productID));
            // A size or finishing method id of 0 or less is stored as no reference.
            plpc.setSizeDefinition(sizeID > 0 ? new SizeDefinition(sizeID) : null);
            plpc.setFinishingMethod(fmID > 0 ? new FinishingMethod(fmID) : null);
            plpc.setDateActive(d);
            // Each new row starts at the start date and has no end date.
            plpc.setDateInactive(null);
            createInfo(plpc);
        }
    }

    /**
     * The products the order form lists for the customer (those of its active product list
     * lines), each once, by code, with their descriptions.
     */
    @Override
    public ArrayList getAllProductsForASCIIOrderForm(long customerID, long plantLanguageID) throws ServerArchipelException {
        Date d = today();
        // Rows valid today, ordered by product code.
        ArrayList<ProductListPerCustomer> list = queryPLPCs(", PRODUCT p where p.product_id = plpc.product_id and plpc.customer_id = ? and " + ACTIVE_AT
                + " order by p.code", customerID, d, d);
        ArrayList<Product> products = new ArrayList<Product>();
        java.util.HashSet<Long> seen = new java.util.HashSet<Long>();
        for (ProductListPerCustomer plpc : list) {
            // The set keeps the first row per product, so each product is loaded and listed once.
            if (seen.add(Long.valueOf(plpc.getProduct().getID()))) {
                genericLoadInfo(plpc.getProduct());
                products.add(plpc.getProduct());
            }
        }
        return products;
    }

    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, Date date, boolean withDeliveryDays) throws ServerArchipelException {
        Date d = sqlDate(date);
        // With onlyActive the select already has the customer and two date placeholders.
        String select = SELECT_PLPC + " where plpc.customer_id = ?" + (onlyActive ? " and " + ACTIVE_AT : "");
        String where = sc != null ? getSQLWhere(sc) : null;
        ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(select + (where != null ? " and " + where : "") + " order by plpc.product_id, plpc.sizedefinition_id, plpc.dateactive");
            int next;
            // next is the first index left for the criteria values: 4 after the customer and two
            // dates, 2 after the customer alone.
            if (onlyActive) {
                bind(stmt, customerID, d, d);
                next = 4;
            } else {
                bind(stmt, customerID);
                next = 2;
            }
            if (where != null) {
                doBindVariables(next, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                readDataIntoObject(rs, plpc, 1);
                result.add(plpc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Extra data is loaded after the statement is closed, with one set of queries per row.
        for (ProductListPerCustomer plpc : result) {
            if (loadPrices) {
                getAllPricesForPlpc(plpc, d, WASH_PRICE_TYPE_NORMAL);
            }
            if (loadRentalQuantity) {
                plpc.setTotalInCirculation(getCirculatingInventory(plpc.getCustomerID(), -1, d, plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                        plpc.getFinishingMethod().getID(), false));
            }
            if (loadFixedQuantity) {
                // The fixed rent quantity of the delivery lines valid at the date replaces the
                // minimum quantity on the object.
                plpc.setMinimumQuantity(getFixedRentQuantity(d, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
                        plpc.getFinishingMethod().getID(), true));
            }
            if (withDeliveryDays) {
                plpc.setDeliveryDays(loadDeliveryDays(plpc.getID()));
            }
        }
        return result;
    }

    @Override
    public ArrayList<ProductListPerCustomer> getCollection(SelectionCriteria selectionCriteria, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity) throws ServerArchipelException {
        ArrayList<ProductListPerCustomer> list = dynamicGetCollection(selectionCriteria, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, today(), false);
        // the copy to a consumption point sorts and reports the rows by product, size and finishing method code
        for (ProductListPerCustomer plpc : list) {
            loadReferences(plpc);
        }
        return list;
    }

    @Override
    public ArrayList getActivePLPCForCustomer(long customerID) throws ServerArchipelException {
        Date d = today();
        // Rows valid today, by product.
        return queryPLPCs("where plpc.customer_id = ? and " + ACTIVE_AT + " order by plpc.product_id", customerID, d, d);
    }

    @Override
    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        // The other rows of the same customer, product and size.
        String select = SELECT_PLPC + ", PRODUCTLISTPERCUSTOMER own where own.productlistpercustomer_id = ? and plpc.customer_id = own.customer_id "
                + "and plpc.product_id = own.product_id and plpc.sizedefinition_id = own.sizedefinition_id and plpc.productlistpercustomer_id <> own.productlistpercustomer_id";
        String where = sc != null ? getSQLWhere(sc) : null;
        ArrayList<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(select + (where != null ? " and " + where : "") + " order by plpc.dateactive");
            // The id goes to placeholder 1, so the criteria values start at 2.
            stmt.setLong(1, plpcID);
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                readDataIntoObject(rs, plpc, 1);
                result.add(plpc);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        // Newest start first.
        return queryWithCriteria(SELECT_PLPC, sc, " order by plpc.dateactive desc");
    }

    @Override
    public ArrayList getPLPCToInvoice(Customer customer, Date invoiceDate, long plantLanguageID) throws ServerArchipelException {
        Date d = sqlDate(invoiceDate);
        // Only rows marked to invoice and valid at the date.
        ArrayList<ProductListPerCustomer> list = queryPLPCs("where plpc.customer_id = ? and plpc.dateactive <= ? and (plpc.dateinactive is null or plpc.dateinactive > ?) "
                + "and plpc.shouldinvoice = 'Y' order by plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id", customer.getID(), d, d);
        for (ProductListPerCustomer plpc : list) {
            // The caller's customer object replaces the id-only one read from the row.
            plpc.setCustomer(customer);
        }
        return list;
    }

    @Override
    public ArrayList getPLPCForLossChargesToInvoice(Customer customer, Date invoiceDate, long plantLanguageID) throws ServerArchipelException {
        // Rows with a residual value scheme that were active at some time up to the date.
        ArrayList<ProductListPerCustomer> list = queryPLPCs("where plpc.customer_id = ? and plpc.dateactive <= ? and plpc.residualvaluescheme_id is not null "
                + "order by plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id", customer.getID(), sqlDate(invoiceDate));
        for (ProductListPerCustomer plpc : list) {
            plpc.setCustomer(customer);
        }
        return list;
    }

    @Override
    public ArrayList getSoilPLPC(Customer customer, Date invoiceDate) throws ServerArchipelException {
        Date d = sqlDate(invoiceDate);
        // Rows that count soil and are valid at the date.
        ArrayList<ProductListPerCustomer> list = queryPLPCs("where plpc.customer_id = ? and plpc.soilcountmethod <> 0 and " + ACTIVE_AT
                + " order by plpc.product_id, plpc.sizedefinition_id", customer.getID(), d, d);
        for (ProductListPerCustomer plpc : list) {
            plpc.setCustomer(customer);
        }
        return list;
    }

    @Override
    public ArrayList getPLPCForGDABSStandardInitialUpload(long customerID) throws ServerArchipelException {
        Date d = today();
        // Uniquely coded rows valid today.
        return queryPLPCs("where plpc.customer_id = ? and " + ACTIVE_AT + " and plpc.codeuniquely = 'Y' order by plpc.product_id, plpc.sizedefinition_id", customerID, d, d);
    }

    @Override
    public ArrayList getProductListsForExportToIndaut(long plantID) throws ServerArchipelException {
        Date d = today();
        // the customers of the plant: those whose default business unit belongs to it
        ArrayList<ProductListPerCustomer> list = queryPLPCs(", CUSTOMER c, BUSINESSUNIT bu where c.customer_id = plpc.customer_id "
                + "and bu.businessunit_id = c.defaultbusinessunit_id and bu.plant_id = ? and " + ACTIVE_AT + " order by plpc.customer_id, plpc.product_id",
                plantID, d, d);
        // the export writes the customer number, the product code and the finishing method code
        // (blank for a line without finishing method) of every line
        HashMap<Long, Object[]> codes = new HashMap<Long, Object[]>();
        for (Object[] r : SqlRows.rows("select plpc.productlistpercustomer_id, c.customernumber, p.code, fm.code from PRODUCTLISTPERCUSTOMER plpc "
                + "join CUSTOMER c on c.customer_id = plpc.customer_id join BUSINESSUNIT bu on bu.businessunit_id = c.defaultbusinessunit_id "
                + "left outer join PRODUCT p on p.product_id = plpc.product_id left outer join FINISHINGMETHOD fm on fm.finishingmethod_id = plpc.finishingmethod_id "
                + "where bu.plant_id = ? and " + ACTIVE_AT, plantID, d, d)) {
            // Codes are keyed by row id, so each exported row finds its customer number and codes.
            codes.put(Long.valueOf(SqlRows.toLong(r[0])), r);
        }
        for (ProductListPerCustomer plpc : list) {
            Object[] r = codes.get(Long.valueOf(plpc.getID()));
            // A row with no code entry is left unchanged.
            if (r == null) {
                continue;
            }
            plpc.getCustomer().setNumber(SqlRows.toLong(r[1]));
            if (plpc.getProduct() != null) {
                plpc.getProduct().setCode(SqlRows.toStr(r[2]));
            }
            if (plpc.getFinishingMethod() == null) {
                // A finishing method with id -1 is created to carry the blank code for a row that
                // has none.
                plpc.setFinishingMethod(new FinishingMethod(-1));
            }
            plpc.getFinishingMethod().setCode(r[3] == null ? " " : SqlRows.toStr(r[3]));
        }
        return list;
    }

    @Override
    public StandardDeliveryLine getMinFrequencyPerPLPC(long plpcID, Date drivingDate) throws ServerArchipelException {
        Date d = sqlDate(drivingDate);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select sdl.standarddeliveryline_id, ds.deliveryscheme_id, ds.code, ds.frequency, ds.offsetweek, sdl.dateactive, sdl.dateinactive "
                    + "from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT plpd, DELIVERYSCHEME ds where plpd.productlistpercustomer_id = ? "
                    + "and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and ds.deliveryscheme_id = sdl.deliveryscheme_id "
                    + "and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive > ?) order by ds.frequency, ds.code");
            // Delivery lines of all the row's distribution points valid at the date. The lowest
            // frequency wins, then the lowest scheme code.
            bind(stmt, plpcID, d, d);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // null when no delivery line is valid.
                return null;
            }
            StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
            CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
            ds.setCode(rs.getString(3));
            ds.setFrequency(rs.getInt(4));
            ds.setOffsetWeek(rs.getInt(5));
            sdl.setDeliveryScheme(ds);
            sdl.setDateActive(rs.getDate(6));
            sdl.setDateInactive(rs.getDate(7));
            sdl.setProductListPerCustomerID(plpcID);
            return sdl;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Writes one report parameter row per active contract row of the customers in the number
     * range into REPORTPARAMS and returns the id of the run.
     */
    @Override
    public long createReportParamsForCustomerPrices(ProxyCallbackProgressListener proxyPL, Date forDate, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        long reportParamID;
        try {
            // One id marks every parameter row of this run. A failure returns 0 and writes
            // nothing.
            reportParamID = getTableNextID("REPORTPARAMS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        }
        Date d = sqlDate(forDate);
        // Writes one row per contract line valid at the date, for customer numbers in the
        // inclusive range. A buID of 0 or less takes every processing business unit.
        int rows = execute("insert into REPORTPARAMS (reportparams_id, productlistpercustomer_id, timestamp) select ?, plpc.productlistpercustomer_id, ? "
                + "from PRODUCTLISTPERCUSTOMER plpc, CUSTOMER c where c.customer_id = plpc.customer_id and c.customernumber between ? and ? and "
                + ACTIVE_AT + " and (? <= 0 or plpc.processbusinessunit_id = ?)",
                reportParamID, new Timestamp(System.currentTimeMillis()), minCustomerNumber, maxCustomerNumber, d, d, buID, buID);
        if (proxyPL != null) {
            proxyPL.setMessage(rows + " " + TABLENAME);
        }
        return reportParamID;
    }

    /**
     * The price lists of own prices (no general price list) that the source customer has at the
     * date and the destination customer lacks (none of the price type that has not ended), one
     * " &lt;price type&gt;" each: the copy of customer specific prices skips a destination
     * customer with any.
     */
    @Override
    public ArrayList<String> runCheckPriceListPerCustomer(long fromCustomerID, Customer destinationCustomer, Date currentDate) throws ServerArchipelException {
        ArrayList<String> messages = new ArrayList<String>();
        Date d = sqlDate(currentDate);
        // Binds the source customer, the date twice, the destination customer and the date. A
        // destination price list counts while it has not ended, even if it starts later.
        for (Long priceType : queryLongs("select distinct s.pricetype from PRICELISTPERCUSTOMER s where s.customer_id = ? and s.generalpricelist_id is null "
                + "and s.dateactive <= ? and (s.dateinactive is null or s.dateinactive >= ?) and not exists (select 1 from PRICELISTPERCUSTOMER t "
                + "where t.customer_id = ? and t.pricetype = s.pricetype and t.generalpricelist_id is null and (t.dateinactive is null or t.dateinactive >= ?)) "
                + "order by s.pricetype", fromCustomerID, d, d, destinationCustomer.getID(), d)) {
            messages.add(" " + priceType);
        }
        return messages;
    }

    /**
     * When the old row had merchandise buyout (inventory billing type) and ended, the open
     * buyout rows of the customer are ended at the same date.
     */
    @Override
    public void checkAndProcessForMBYO(ProductListPerCustomer plpcOld) throws ServerArchipelException {
        // Does nothing for a row without an end date or for a customer without the merchandise
        // buyout flag.
        if (plpcOld.getDateInactive() == null || !isMerchandiseBuyoutCharge(plpcOld.getCustomer() != null ? plpcOld.getCustomer().getID() : plpcOld.getCustomerID())) {
            return;
        }
        // Buyout rows still open after the end date are ended on it.
        execute("update MERCHANDISEBUYOUT set dateinactive = ?, timestamp = ? where productlistpercustomer_id = ? and (dateinactive is null or dateinactive > ?)",
                plpcOld.getDateInactive(), new Timestamp(System.currentTimeMillis()), plpcOld.getID(), plpcOld.getDateInactive());
    }
    // ------------------------------------------------------------------ invoicing

    @Override
    public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID) throws ServerArchipelException {
        // Defaults: only rows to invoice, no activity filter, a period end equal to endDate and no
        // corrections filter.
        return getPLPCToInvoice(customer, startDate, endDate, plantLanguageID, invoiceBUID, true, null, endDate, false);
    }

    @Override
    public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID, boolean onlyShouldInvoice) throws ServerArchipelException {
        return getPLPCToInvoice(customer, startDate, endDate, plantLanguageID, invoiceBUID, onlyShouldInvoice, null, endDate, false);
    }

    @Override
    public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID, boolean onlyShouldInvoice, boolean correctionsOnly) throws ServerArchipelException {
        return getPLPCToInvoice(customer, startDate, endDate, plantLanguageID, invoiceBUID, onlyShouldInvoice, null, endDate, correctionsOnly);
    }

    /**
     * Rows of the customer active at some day of the period startDate to endDate (inclusive).
     * invoiceBUID above 0: only products whose activity the business unit invoices for the
     * customer; onlyShouldInvoice: only rows marked to invoice; customerActivities (when given):
     * only products of those activities; correctionsOnly: only rows that started or ended inside
     * the period up to periodEndDate.
     */
    @Override
    public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long plantLanguageID, long invoiceBUID, boolean onlyShouldInvoice,
            ArrayList<CustomerActivities> customerActivities, Date periodEndDate, boolean correctionsOnly) throws ServerArchipelException {
        List<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder(", PRODUCT p, PRODUCTGROUP pg where p.product_id = plpc.product_id and pg.productgroup_id = p.productgroup_id "
                + "and plpc.customer_id = ? and plpc.dateactive <= ? and (plpc.dateinactive is null or plpc.dateinactive > ?)");
        // A row is kept when it overlaps the period: it starts on or before endDate and ends after
        // startDate. For a period from Jan 1 to Jan 31, a row from Jan 20 and a row ended on Jan 2
        // are included, but not one that ended on Jan 1.
        params.add(customer.getID());
        params.add(sqlDate(endDate));
        params.add(sqlDate(startDate));
        if (onlyShouldInvoice) {
            where.append(" and plpc.shouldinvoice = 'Y'");
        }
        if (invoiceBUID > 0) {
            where.append(" and exists (select 1 from CUSTOMERACTIVITIES ca where ca.customer_id = plpc.customer_id and ca.activity_id = pg.activity_id and ca.invoicebusinessunit_id = ?)");
            params.add(invoiceBUID);
        }
        if (customerActivities != null) {
            // An empty activity list returns nothing without a query; null means no activity
            // filter.
            if (customerActivities.isEmpty()) {
                return new ArrayList();
            }
            where.append(" and pg.activity_id in (").append(getParams(customerActivities.size())).append(")");
            for (CustomerActivities ca : customerActivities) {
                params.add(ca.getActivity().getID());
            }
        }
        if (correctionsOnly) {
            // The row's start or end must fall between startDate and the period end, both
            // inclusive.
            Date periodEnd = sqlDate(periodEndDate != null ? periodEndDate : endDate);
            where.append(" and ((plpc.dateactive >= ? and plpc.dateactive <= ?) or (plpc.dateinactive >= ? and plpc.dateinactive <= ?))");
            params.add(sqlDate(startDate));
            params.add(periodEnd);
            params.add(sqlDate(startDate));
            params.add(periodEnd);
        }
        where.append(" order by plpc.product_id, plpc.sizedefinition_id, plpc.finishingmethod_id, plpc.dateactive");
        ArrayList<ProductListPerCustomer> list = queryPLPCs(where.toString(), params.toArray());
        for (ProductListPerCustomer plpc : list) {
            plpc.setCustomer(customer);
            // the generators print the codes and choose the rent path by the product's type of
            // merchandise and the "*" size code
            genericLoadInfo(plpc.getProduct());
            // Size and finishing method are loaded only when present.
            if (plpc.getSizeDefinition() != null) {
                genericLoadInfo(plpc.getSizeDefinition());
            }
            if (plpc.getFinishingMethod() != null) {
                genericLoadInfo(plpc.getFinishingMethod());
            }
        }
        return list;
    }

    @Override
    public ArrayList getPLPCForLossChargesToInvoice(Customer customer, Date invoiceDate, long plantLanguageID, ArrayList<CustomerActivities> customerActivities) throws ServerArchipelException {
        ArrayList all = getPLPCForLossChargesToInvoice(customer, invoiceDate, plantLanguageID);
        // Without activities, every row is returned.
        if (customerActivities == null) {
            return all;
        }
        List<Long> activityIDs = new ArrayList<Long>();
        for (CustomerActivities ca : customerActivities) {
            activityIDs.add(Long.valueOf(ca.getActivity().getID()));
        }
        ArrayList result = new ArrayList();
        for (Object o : all) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) o;
            // One query per row finds the activity of the product's group; rows outside the given
            // activities are dropped.
            long activityID = queryLong("select pg.activity_id from PRODUCT p, PRODUCTGROUP pg where p.product_id = ? and pg.productgroup_id = p.productgroup_id",
                    plpc.getProduct().getID());
            if (activityIDs.contains(Long.valueOf(activityID))) {
                result.add(plpc);
            }
        }
        return result;
    }

    /**
     * Delivery days of the row on which the customer is delivered at the date (active customer
     * delivery scheme days). The other ids are those of the row; they are used when plpcID is 0
     * or less.
     */
    @Override
    public ArrayList loadActiveDeliveryDays(java.sql.Connection conn, long plpcID, Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        long id = plpcID;
        // Without a row id, the row valid at the date is looked up; when none is found the list is
        // empty.
        if (id <= 0) {
            ProductListPerCustomer plpc = getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);
            if (plpc == null) {
                return new ArrayList();
            }
            id = plpc.getID();
        }
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Uses the connection passed in, not the transaction's, for this query.
            stmt = conn.prepareStatement("select distinct d.day_id, d.daynumber, pdd.deliverytype from PRODUCTDELIVERYDAY pdd, DAY d, CUSTOMERDELIVERYSCHEME cds "
                    + "where pdd.productlistpercustomer_id = ? and d.day_id = pdd.day_id and cds.customer_id = ? and cds.day_id = pdd.day_id "
                    + "and cds.deliveryscheme_id = pdd.deliveryscheme_id and cds.active = 'Y' order by d.daynumber");
            bind(stmt, id, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryDay dd = new DeliveryDay(new Day(rs.getLong(1)));
                dd.setDayNumber(rs.getByte(2));
                String type = rs.getString(3);
                if (type != null && type.length() > 0) {
                    dd.setDeliveryType(type.charAt(0));
                }
                // Every day returned is marked active for the customer, because the join keeps
                // only active scheme days.
                dd.setActiveCustomerDeliveryDay(true);
                result.add(dd);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean existMultipleProductDeliveryDays(long plpcID) throws ServerArchipelException {
        // More than one distinct day means multiple delivery days.
        return queryLong("select count(distinct pdd.day_id) from PRODUCTDELIVERYDAY pdd where pdd.productlistpercustomer_id = ?", plpcID) > 1;
    }

    /**
     * True when a product conversion to the product, for the customer or for all customers,
     * started in the seven days up to the date.
     */
    @Override
    public boolean isProductConversionInThePastWeek(long productID, long customerID, Date date) throws ServerArchipelException {
        Date d = sqlDate(date);
        // The window runs from the day after date minus 7 through the date: for Mar 8 it covers
        // Mar 2 to Mar 8. A conversion without a customer link counts for every customer.
        return exists("select 1 from PRODUCTCONVERSION pc where pc.destinationproduct_id = ? and (pc.customer_link_id is null or pc.customer_link_id = ?) "
                + "and pc.startdate > ? and pc.startdate <= ?", productID, customerID, obvatia.util.ABSUtil.getDatePlusDays(d, -7), d);
    }

    @Override
    public boolean existProductConversionLines(long plpcID, Date date) throws ServerArchipelException {
        Date d = sqlDate(date);
        // Same seven-day window, for conversion lines whose destination is the row.
        return exists("select 1 from PRODUCTCONVERSIONLINE pcl, PRODUCTCONVERSION pc where pcl.destinationplpc_id = ? and pc.productconversion_id = pcl.productconversion_id "
                + "and pc.startdate > ? and pc.startdate <= ?", plpcID, obvatia.util.ABSUtil.getDatePlusDays(d, -7), d);
    }

    /** The source row of the latest conversion line that converted into the row up to the date. */
    @Override
    public ProductListPerCustomer retrieveProductConversionSourcePLPC(long plpcID, Date date) throws ServerArchipelException {
        // Latest start first, so the source row of the most recent conversion is returned.
        return queryPLPC(", PRODUCTCONVERSIONLINE pcl, PRODUCTCONVERSION pc where pcl.destinationplpc_id = ? and pc.productconversion_id = pcl.productconversion_id "
                + "and pc.startdate <= ? and plpc.productlistpercustomer_id = pcl.sourceplpc_id order by pc.startdate desc", plpcID, sqlDate(date));
    }
}
