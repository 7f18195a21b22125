package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This is a prototype scope, so each injection gets its own instance. hasUnderUse is per-instance
 * state, and instances are not shared between callers.
 */
@Service()
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
    ABSResourceBundle resServer = null;

    private IPDCustomer pdCustomer;
    private IPDProductSize pdProductSize;
    private IPDSizeBillingGroup pdSizeBillingGroup;

    private boolean hasUnderUse;

    @Override
    public void fillSalesSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        int noSizeBillingGroup;
        if (priceLists == null || priceLists.size() == 0) {
            return;
        }

        if (!shouldChargeSpecialSalesPrice(plpc.getCustomer().getID())) {
            return;
        }

        // No special billing groups for the product means no special-size prices, so the method
        // returns without changing plpc.
        List<SizeBillingGroup> specialSizeBillingGroupList =
                pdSizeBillingGroup.getSpecialSizeBillingGroupsForProduct(plpc.getProduct().getID());

        if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) {
            return;
        }

        // Each price list is tried against every special billing group. The counter restarts per
        // list, so the n-th group that yields a price maps to the n-th special-size slot.
        for (Iterator it = priceLists.iterator(); it.hasNext();) {
            noSizeBillingGroup = 1;
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
            for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {

                GenericPrice price = null;
                if (priceListPerCustomer.getGeneralPriceList() == null) {
                    // The third flag differs from the sales variant: false here selects sales
                    // pricing, while the replacement method passes true.
                    price = price = findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(plpc,
                            date,
                            false,
                            false,
                            true,
                            sizeBillingGroup.getID());
                } else {
                    price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                            priceListPerCustomer.getGeneralPriceList(),
                            plpc,
                            date,
                            false,
                            sizeBillingGroup.getID());
                }

                // The counter advances only when a price is found. A group without a price
                // therefore shifts later groups into earlier slots.
                if (price != null) {
                    // 1. set the priority to the price
                    price.setPriority(priceListPerCustomer.getPriority());

                    // 2. put it to where it needs to go under currentPrices
                    switch (noSizeBillingGroup) {
                    // Slots 204–207 hold the first four special sizes. A fifth or later group is
                    // ignored by the default branch.
                    case 1:
                        GenericPrice currentPrice1 = plpc.getCurrentPrice(204);
                        // A lower priority value wins. On a tie the price already stored is kept,
                        // so earlier price lists win ties.
                        if (currentPrice1 == null || currentPrice1.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(204, price);
                        }
                        break;
                    case 2:
                        GenericPrice currentPrice2 = plpc.getCurrentPrice(205);
                        if (currentPrice2 == null || currentPrice2.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(205, price);
                        }
                        break;
                    case 3:
                        GenericPrice currentPrice3 = plpc.getCurrentPrice(206);
                        if (currentPrice3 == null || currentPrice3.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(206, price);
                        }
                        break;
                    case 4:
                        GenericPrice currentPrice4 = plpc.getCurrentPrice(207);
                        if (currentPrice4 == null || currentPrice4.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(207, price);
                        }
                        break;
                    default:
                        break;
                    }
                    noSizeBillingGroup++;
                }
            }
        }
    }

    @Override
    public void fillReplacementSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        int noSizeBillingGroup;

        if (priceLists == null || priceLists.size() == 0) {
            return;
        }

        if (!shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
            return;
        }

        List<SizeBillingGroup> specialSizeBillingGroupList =
                pdSizeBillingGroup.getSpecialSizeBillingGroupsForProduct(plpc.getProduct().getID());

        if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) {
            return;
        }

        // This has the same slot mapping as the sales variant, but replacement prices go to slots
        // 208–211.
        for (Iterator it = priceLists.iterator(); it.hasNext();) {
            noSizeBillingGroup = 1;
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
            for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {

                GenericPrice price = null;
                if (priceListPerCustomer.getGeneralPriceList() == null) {
                    price = findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(plpc,
                            date,
                            true,
                            false,
                            true,
                            sizeBillingGroup.getID());
                } else {
                    price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                            priceListPerCustomer.getGeneralPriceList(),
                            plpc,
                            date,
                            true,
                            sizeBillingGroup.getID());
                }

                if (price != null) {
                    // 1. set the priority to the price
                    price.setPriority(priceListPerCustomer.getPriority());

                    // 2. put it to where it needs to go under currentPrices
                    switch (noSizeBillingGroup) {
                    // This is the first special-size replacement slot. Only four groups are
                    // mapped; further groups fall through to the default branch.
                    case 1:
                        GenericPrice currentPrice1 = plpc.getCurrentPrice(208);
                        if (currentPrice1 == null || currentPrice1.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(208, price);
                        }
                        break;
                    case 2:
                        GenericPrice currentPrice2 = plpc.getCurrentPrice(209);
                        if (currentPrice2 == null || currentPrice2.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(209, price);
                        }
                        break;
                    case 3:
                        GenericPrice currentPrice3 = plpc.getCurrentPrice(210);
                        if (currentPrice3 == null || currentPrice3.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(210, price);
                        }
                        break;
                    case 4:
                        GenericPrice currentPrice4 = plpc.getCurrentPrice(211);
                        if (currentPrice4 == null || currentPrice4.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(211, price);
                        }
                        break;
                    default:
                        break;
                    }
                    noSizeBillingGroup++;
                }
            }
        }
    }

    /**
     * True only when the system setting enables special-size charging for sales and the customer
     * uses size surcharge pricing. Any failure is logged and treated as "do not charge".
     */
    public boolean shouldChargeSpecialSalesPrice(long customerID) {
        try {
            boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customerID);
            if (PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
            return false;
        }
    }

    /**
     * This is the replacement-price counterpart of shouldChargeSpecialSalesPrice. Errors are
     * logged and yield false.
     */
    public boolean shouldChargeSpecialReplacementPrice(long customerID) {
        try {
            boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customerID);
            if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
            return false;
        }
    }

    /***********************************************************************************************
    *                                    SIZE BILLING PRICING
    ************************************************************************************************/

    private CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date,
                                                                        boolean exactMatchPLPC,
                                                                        boolean orderStartDateDesc,
                                                                        boolean exactMatchStartDate) throws ServerArchipelException {
        // Lookup order is: the product size's own billing group, then the standard group (if it
        // differs), then the discount price search.
        long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
        CustomerRentPrice customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc,
                                                                                      date,
                                                                                      exactMatchPLPC,
                                                                                      orderStartDateDesc,
                                                                                      exactMatchStartDate,
                                                                                      sizeBillingGroupID);
        if (customerRentPrice != null) {
            return customerRentPrice;
        }

        // When no standard group is defined, -1 is used, so the fallback query runs against group
        // -1.
        long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ?
                                                                pdSizeBillingGroup.getStandardSizeBillingGroup().getID() :
                                                                -1;
        // Re-querying the same group would only repeat a miss, so this step is skipped when the
        // size already belongs to the standard group.
        if (sizeBillingGroupID != standardSizeBillingGroupID) {
            customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc,
                                                                            date,
                                                                            exactMatchPLPC,
                                                                            orderStartDateDesc,
                                                                            exactMatchStartDate,
                                                                            standardSizeBillingGroupID);

            if (customerRentPrice != null) {
                return customerRentPrice;
            }
        }

        return (CustomerRentPrice) findCustomerRentPriceDiscount(plpc, date, true, true, true,
                                                                exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
    }

    public CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date,
                                                                    boolean exactMatchPLPC,
                                                                    boolean orderStartDateDesc,
                                                                    boolean exactMatchStartDate,
                                                                    long sizeBillingGroupID) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        CustomerRentPrice crp = null;
        long plpcID;
        // The rent type depends on the under-use flag. The same value is bound into the query and
        // stored on the result, so both agree.
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {
            stmt = selectCustomerRentPriceBySizeBillingGroup(plpc,
                                                                date,
                                                                typeOfRent,
                                                                orderStartDateDesc,
                                                                exactMatchStartDate,
                                                                sizeBillingGroupID);

            rs = stmt.executeQuery();

            // Rows arrive in priority and start-date order. The first row that survives the
            // exactMatchPLPC filter is the answer, so the loop returns on its first accepted row.
            while(rs.next()) {
                // Column 6 is the product-list entry ID. It is compared against this entry to
                // apply exactMatchPLPC and to decide whether to reuse plpc.
                plpcID = rs.getLong(6);
                if (exactMatchPLPC && plpcID != plpc.getID()) {
                    continue;
                }
                crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                // A match from another product-list entry gets a new object holding only its ID. A
                // match from this entry keeps the caller's fully loaded object.
                if (plpcID != plpc.getID()) {
                    crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                } else {
                    crp.setProductListPerCustomer(plpc);
                }

                crp.setTypeOfRent((byte) typeOfRent);
                crp.setCoefficient(rs.getDouble(8));

                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                return crp;
            }
            return null;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private  PreparedStatement selectCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc,
            Date date, int typeOfRent, boolean orderStartDateDesc,
            boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();

        try {
            String selectStmt;
            boolean hasFinishingMethod = (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getID() > 0) ||
                                         (plpc.getDTOFinMethod() != null && plpc.getDTOFinMethod().getID() > 0);
            long specialFMID = getSpecialFinishingMethodID();

            // Branch 1 of the UNION ALL: rows for this customer, product, size and finishing
            // method. The literal priority in column 7 drives the later ordering.
            selectStmt = getSqlStatementCustomerRentPrice(1, hasFinishingMethod, exactMatchStartDate, plpc.getID());

            // 2. plpc parameters but with special size
            selectStmt += " UNION ALL \n";
            selectStmt += getSqlStatementCustomerRentPrice(2, hasFinishingMethod, exactMatchStartDate, plpc.getID());

            // Branches 3 and 4 are added only when a special finishing method is configured. The
            // parameter binding below uses the same condition, so the placeholder count matches.
            if (specialFMID > 0) {
                // 3. Special finishing method
                selectStmt += " UNION ALL \n";
                selectStmt += getSqlStatementCustomerRentPrice(3, hasFinishingMethod, exactMatchStartDate, plpc.getID());

                // 4. Special finishing method + special size
                selectStmt += " UNION ALL \n";
                selectStmt += getSqlStatementCustomerRentPrice(4, hasFinishingMethod, exactMatchStartDate, plpc.getID());
            }
            // lowest priority first, then by start date
            selectStmt += "order by 7 asc, 3 ";
            if (orderStartDateDesc) {
                selectStmt += " desc ";
            } else {
                selectStmt += " asc ";
            }
            stmt = con.prepareStatement(selectStmt);

            long customerID = plpc.getCustomerID();
            // A missing entity falls back to the DTO. This assumes at least one of the two is
            // present for the product and the finishing method.
            long productID = plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID();
            // Without a size definition on either the entity or the DTO, -1 is bound for branches
            // 1 and 3.
            long sizeDefinitionID = plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition() != null ? plpc.getDTOSizeDefinition().getID() : -1;
            long finishingMethodID = plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID();

            int index = 1;
            // 1. The PLPC entry
            index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, sizeDefinitionID, finishingMethodID,
                    typeOfRent, date, sizeBillingGroupID);

            // 2. plpc parameters but with special size
            index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, getSpecialSizeStarID(), finishingMethodID,
                    typeOfRent, date, sizeBillingGroupID);
            if (specialFMID > 0) {
                // 3. Special finishing method
                index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, sizeDefinitionID, specialFMID,
                        typeOfRent, date, sizeBillingGroupID);

                // 4. Special finishing method + special size
                index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, getSpecialSizeStarID(), specialFMID,
                        typeOfRent, date, sizeBillingGroupID);
            }

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }

        return stmt;
    }

    private String getSqlStatementCustomerRentPrice(int priority, boolean hasFinishingMethod,
                                                    boolean exactMatchStartDate, long plpcID) {
        String sqlStatement =  "select CRP.CUSTOMERRENTPRICE_ID, \n";
        sqlStatement += "       CRP.PRICE, \n";
        sqlStatement += "       CRP.STARTDATE, \n";
        sqlStatement += "       CRP.SYSTEMUSER_ID, \n";
        sqlStatement += "       CRP.TIMESTAMP, \n";
        sqlStatement += "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n";
        sqlStatement += priority + ", \n";
        sqlStatement += "       CRP.CONTRACTCOEFFICIENT \n";
        sqlStatement += "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC \n";
        sqlStatement += " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n";
        sqlStatement += "   and PLPC.CUSTOMER_ID = ? \n";
        sqlStatement += "   and PLPC.PRODUCT_ID = ? \n";
        sqlStatement += "   and PLPC.SIZEDEFINITION_ID = ? \n";
        sqlStatement += ((hasFinishingMethod) ? "   and PLPC.FINISHINGMETHOD_ID = ? \n" :"");
        sqlStatement += "   and CRP.TYPEOFRENT = ? \n";
        // With exactMatchStartDate only a price starting on the given date qualifies; otherwise
        // any price already started by that date qualifies, and the caller picks among them by the
        // ordering.
        sqlStatement += "   and CRP.STARTDATE " + ((exactMatchStartDate) ? " = ": " <= ")+ " ? \n";
        // The placeholder order here must match setCustomerRentPriceSqlStatementParams exactly,
        // because both sides skip the same optional parameters.
        if (plpcID > 0) {
            sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? \n";
        }

        sqlStatement += " and CRP.SIZEBILLINGGROUP_ID = ? \n";
        return sqlStatement;
    }

    private int setCustomerRentPriceSqlStatementParams(PreparedStatement stmt, int index,
                                                        long plpcID, long customerID, long productID,
                                                        long sizeDefinitionID, long finishingMethodID,
                                                        int typeOfRent, Date date, long sizeBillingGroupID)
                                                                throws SQLException {

        stmt.setLong(index++, customerID);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, sizeDefinitionID);
        // This placeholder is added only when the SQL was built with hasFinishingMethod. That flag
        // is true when either finishing method has an ID above zero. The ID bound here comes from
        // getFinishingMethod() first, so the two checks must keep agreeing or the parameter count
        // shifts.
        if (finishingMethodID > 0) {
            stmt.setLong(index++, finishingMethodID);
        }
        stmt.setInt(index++, typeOfRent);
        stmt.setDate(index++, date);
        // This mirrors the plpcID > 0 filter in getSqlStatementCustomerRentPrice. Both sides must
        // use the same test.
        if (plpcID > 0) {
            stmt.setLong(index++, plpcID);
        }
        // A group ID of 0 binds SQL NULL. The condition "= NULL" never matches, so that branch of
        // the union returns no rows.
        if (sizeBillingGroupID != 0) {
            stmt.setLong(index++, sizeBillingGroupID);
        } else {
            stmt.setNull(index++, Types.NULL);
        }

        // The next free parameter index is returned so that each UNION ALL branch continues
        // numbering where the previous one stopped. For example, with a finishing method and a
        // plpc ID, each branch binds 8 parameters, so branch 2 starts at index 9.
        return index;
    }

    private CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent,
                                                                                    int noOfChanges,
                                                                                    long customerID,
                                                                                    long productID,
                                                                                    long sizeDefinitionID,
                                                                                    long finishingMethodID,
                                                                                    Date date,
                                                                                    boolean findBestFitPriceForGivenNoOfChanges,
                                                                                    boolean useSysSettingSetPricePerChange)
                                                                                        throws ServerArchipelException {
        // This uses the same fallback chain as the rent price lookup: own billing group, then the
        // standard group, then the general changes-per-week price search.
        long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(productID, sizeDefinitionID);
        CustomerRentPrice customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent,
                                                                                                   noOfChanges,
                                                                                                   customerID,
                                                                                                   productID,
                                                                                                   sizeDefinitionID,
                                                                                                   finishingMethodID,
                                                                                                   date,
                                                                                                   findBestFitPriceForGivenNoOfChanges,
                                                                                                   useSysSettingSetPricePerChange,
                                                                                                   sizeBillingGroupID);
        if (customerRentPrice != null) {
            return customerRentPrice;
        }

        long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ?
                                                                pdSizeBillingGroup.getStandardSizeBillingGroup().getID() :
                                                                -1;
        if (sizeBillingGroupID != standardSizeBillingGroupID) {
            customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent,
                                                                                             noOfChanges,
                                                                                             customerID,
                                                                                             productID,
                                                                                             sizeDefinitionID,
                                                                                             finishingMethodID,
                                                                                             date,
                                                                                             findBestFitPriceForGivenNoOfChanges,
                                                                                             useSysSettingSetPricePerChange,
                                                                                             standardSizeBillingGroupID);
        }
        if (customerRentPrice != null) {
            return customerRentPrice;
        }

        return (CustomerRentPrice) findCustomerCWPrice(typeOfRent,
                                                       noOfChanges,
                                                       customerID,
                                                       productID,
                                                       sizeDefinitionID,
                                                       finishingMethodID,
                                                       date,
                                                       true,
                                                       true,
                                                       true,
                                                       findBestFitPriceForGivenNoOfChanges,
                                                       useSysSettingSetPricePerChange);
    }

    public CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent,
                                                                                    int noOfChanges,
                                                                                    long customerID,
                                                                                    long productID,
                                                                                    long sizeDefinitionID,
                                                                                    long finishingMethodID,
                                                                                    Date date,
                                                                                    boolean findBestFitPriceForGivenNoOfChanges,
                                                                                    boolean useSysSettingSetPricePerChange,
                                                                                    long sizeBillingGroupID)
                                                                                throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerChangesPerWeekPriceBySizeBillingGroup(typeOfRent,
                                                                noOfChanges,
                                                                customerID,
                                                                productID,
                                                                sizeDefinitionID,
                                                                finishingMethodID,
                                                                date,
                                                                findBestFitPriceForGivenNoOfChanges,
                                                                useSysSettingSetPricePerChange,
                                                                sizeBillingGroupID);
            rs = stmt.executeQuery();
            // Only the first row is used, so the order defined by the statement builder decides
            // which price wins.
            if (rs.next()) {
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setTypeOfRent(typeOfRent);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                crp.setChangesPerWeek(rs.getInt(7));
                crp.setCoefficient(rs.getDouble(8));
                return crp;
            } else {
                return null;
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
