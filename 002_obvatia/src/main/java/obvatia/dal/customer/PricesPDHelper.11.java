package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

    private IPDSizeBillingGroup pdSizeBillingGroup;

    /**
     * Builds a union of up to four sub-queries for one customer, product, size and finishing
     * method. It returns a prepared statement, not a result; callers execute it and close it.
     */
    private PreparedStatement selectCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                                    Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try {
            // The size billing check depends on a system option and changes the column count (9 or
            // 10) as well as the number of bind parameters per sub-query.
            boolean checkStandardSizeBilling = PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions());
            long standardSizeBillingGroupID = checkStandardSizeBilling ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

            // column 9 tells which sub-query of the union produced the row
            int idx = 1;
            String sqlStatement = "select CRP.CUSTOMERRENTPRICE_ID, " +
                    "CRP.PRICE, " +
                    "CRP.STARTDATE, " +
                    "CRP.SYSTEMUSER_ID, " +
                    "CRP.TIMESTAMP, " +
                    "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                    "CRP.CHANGESPERWEEK, " +
                    "CRP.CONTRACTCOEFFICIENT, " +
                    idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                    " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                    " where PLPC.CUSTOMER_ID = ? and " +
                    "PLPC.PRODUCT_ID = ? and " +
                    "PLPC.SIZEDEFINITION_ID = ? and " +
                    "PLPC.FINISHINGMETHOD_ID = ? and ";
            if (date != null)
                sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
            sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                    "CRP.TYPEOFRENT = ? ";
            // With best fit, any price for this many changes or fewer qualifies. The change count
            // then sorts descending so the closest lower tier comes first.
            if (findBestFitPriceForGivenNoOfChanges)
                sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
            else
                sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
            if (searchPriorTo)
                sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
            if (checkStandardSizeBilling)
                sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
            if (useSysSettingSetPricePerChange) {
                idx++;
                // This sub-query takes price-per-change rows, stored with rent type 2 and -1
                // changes per week. It has no typeOfRent or noOfChanges placeholders, so its bind
                // block below skips those two values.
                sqlStatement += "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " +
                        "CRP.PRICE, " +
                        "CRP.STARTDATE, " +
                        "CRP.SYSTEMUSER_ID, " +
                        "CRP.TIMESTAMP, " +
                        "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                        "CRP.CHANGESPERWEEK, " +
                        "CRP.CONTRACTCOEFFICIENT, " +
                        idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                        " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                        "where PLPC.CUSTOMER_ID = ? and " +
                        "PLPC.PRODUCT_ID = ? and " +
                        "PLPC.SIZEDEFINITION_ID = ? and " +
                        "PLPC.FINISHINGMETHOD_ID = ? and ";
                if (date != null)
                    sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
                sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                        "CRP.TYPEOFRENT = 2 and " +
                        "CRP.CHANGESPERWEEK = -1 ";
                if (searchPriorTo)
                    sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
                if (checkStandardSizeBilling)
                    sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
            }
            if (searchAny) {
                idx++;
                sqlStatement += "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " +
                        "CRP.PRICE, " +
                        "CRP.STARTDATE, " +
                        "CRP.SYSTEMUSER_ID, " +
                        "CRP.TIMESTAMP, " +
                        "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                        "CRP.CHANGESPERWEEK, " +
                        "CRP.CONTRACTCOEFFICIENT, " +
                        idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                        " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                        "where PLPC.CUSTOMER_ID = ? and " +
                        "PLPC.PRODUCT_ID = ? and " +
                        "PLPC.SIZEDEFINITION_ID = ? and " +
                        "PLPC.FINISHINGMETHOD_ID = ? and ";
                if (date != null)
                    sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
                sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                        "CRP.TYPEOFRENT = ? ";
                if (findBestFitPriceForGivenNoOfChanges)
                    sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
                else
                    sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
                if (searchPriorTo)
                    sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
                if (checkStandardSizeBilling)
                    sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
                if (useSysSettingSetPricePerChange) {
                    idx++;
                    sqlStatement += "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " +
                            "CRP.PRICE, " +
                            "CRP.STARTDATE, " +
                            "CRP.SYSTEMUSER_ID, " +
                            "CRP.TIMESTAMP, " +
                            "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                            "CRP.CHANGESPERWEEK, " +
                            "CRP.CONTRACTCOEFFICIENT, " +
                            idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                            " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                            "where PLPC.CUSTOMER_ID = ? and " +
                            "PLPC.PRODUCT_ID = ? and " +
                            "PLPC.SIZEDEFINITION_ID = ? and " +
                            "PLPC.FINISHINGMETHOD_ID = ? and ";
                    if (date != null)
                        sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
                    sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                            "CRP.TYPEOFRENT = 2 and " +
                            "CRP.CHANGESPERWEEK = -1 ";
                    if (searchPriorTo)
                        sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
                    if (checkStandardSizeBilling)
                        sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
                }
                if (findBestFitPriceForGivenNoOfChanges) {
                    // Column 9 holds the sub-query number, so ascending order puts rows from
                    // earlier sub-queries first, and the exact size definition wins over the
                    // special size star. Column 10 exists only when size billing is checked, so
                    // the extra sort key is appended only then.
                    sqlStatement += "order by 9 asc, 7 desc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", 10";
                } else {
                    sqlStatement += "order by 9 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", 10";
                }
            } else {
                if (findBestFitPriceForGivenNoOfChanges) {
                    // Without a union, column names can be used directly; with one, ordering must
                    // be by position, which is why the two branches differ.
                    sqlStatement += "order by CRP.CHANGESPERWEEK desc, CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", nvl(SIZEBILLINGGROUP_ID , 0)";
                } else {
                    sqlStatement += "order by CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", nvl(SIZEBILLINGGROUP_ID , 0)";
                }
            }
            // Bind order must mirror the SQL text exactly: for each sub-query, customer, product,
            // size, finishing method, then two dates if date is non-null, then typeOfRent and
            // changes (first and third sub-queries only), then the start date if searchPriorTo,
            // then 0 and the standard group ID if size billing applies. Adding a condition to one
            // sub-query without adding its bind here shifts every later parameter.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            if (date != null) {
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
            }
            stmt.setInt(index++, typeOfRent);
            stmt.setInt(index++, noOfChanges);
            // The same date bounds both the product list active range and the start date. If
            // searchPriorTo is set while date is null, this binds a null, so no rows match the
            // start date condition.
            if (searchPriorTo)
                stmt.setDate(index++, date);
            if (checkStandardSizeBilling) {
                stmt.setLong(index++, 0l);
                stmt.setLong(index++, standardSizeBillingGroupID);
            }
            if (useSysSettingSetPricePerChange) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                if (date != null) {
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                }
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (checkStandardSizeBilling) {
                    stmt.setLong(index++, 0l);
                    stmt.setLong(index++, standardSizeBillingGroupID);
                }
            }
            if (searchAny) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                // The searchAny sub-queries bind the special size star ID in place of the caller's
                // sizeDefinitionID, so they act as a fallback for products priced under that
                // generic size.
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, finishingMethodID);
                if (date != null) {
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                }
                stmt.setInt(index++, typeOfRent);
                stmt.setInt(index++, noOfChanges);
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (checkStandardSizeBilling) {
                    stmt.setLong(index++, 0l);
                    stmt.setLong(index++, standardSizeBillingGroupID);
                }
                if (useSysSettingSetPricePerChange) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, productID);
                    stmt.setLong(index++, getSpecialSizeStarID());
                    stmt.setLong(index++, finishingMethodID);
                    if (date != null) {
                        stmt.setDate(index++, date);
                        stmt.setDate(index++, date);
                    }
                    if (searchPriorTo)
                        stmt.setDate(index++, date);
                    if (checkStandardSizeBilling) {
                        stmt.setLong(index++, 0l);
                        stmt.setLong(index++, standardSizeBillingGroupID);
                    }
                }
            }
            return stmt;
        } catch (Exception e) {
            // On failure the handler is invoked and null is returned, so callers can receive a
            // null statement.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    @Override
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                                Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, searchPriorTo, searchAny, orderStartDateDesc, false);
    }

    @Override
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
                                                boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, orderStartDateDesc, false, false);
    }

    @Override
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
                                                boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, orderStartDateDesc, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
    }

    /**
     * Returns only the first row of the ordered query, or null when nothing matches or an error is
     * handled. Changes per week comes from the row, while the rent type is copied from the
     * argument.
     */
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                                Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges,
                                                boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                    date, searchPriorTo, searchAny, orderStartDateDesc, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, exactMatchStartDate);
            rs = stmt.executeQuery();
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
            } else
                return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Defaults to newest start date first, which the stop rule in the loop below relies on to end
     * at the price in effect on date.
     */
    public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                         Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, endDate, priority, true);
    }

    public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                         Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority,
                                         boolean orderStartDateDesc) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, endDate, priority, orderStartDateDesc, false);
    }

    @Override
    public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                         Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority,
                                         boolean orderStartDateDesc, boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // endDate, not date, is passed as the query date, so the product list activity window
            // and the start date bound both use endDate. date is used only below, to stop the
            // scan.
            stmt = selectCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                    endDate, searchPriorTo, searchAny, orderStartDateDesc, false, useSysSettingSetPricePerChange, false);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            CustomerRentPrice crp = null;
            boolean found = false;
            // Rows are collected until the first one that starts before date; that row is included
            // and then the loop stops. With the default descending order, for example, starts of
            // March, February and January against a February 15 date give March and February,
            // stopping after February. Because the condition checks rs.next() first, one row past
            // the stop is still fetched but not used.
            while (rs.next() && !found) {
                crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setTypeOfRent(typeOfRent);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                // This list variant stamps the caller's priority on each price and does not set
                // changes per week.
                crp.setPriority (priority);
                crp.setCoefficient(rs.getDouble(8));
                result.add(crp);
                if (ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0)
                    found = true;
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
                                                           Date date, boolean price) throws ServerArchipelException {
        // The default searches prior to the date and falls back to the special size star
        // (searchAny).
        return findCustomerRentPriceDiscount(plpc, date, price, true, true);
    }

    private PreparedStatement selectCustomerRentPriceDiscount(ProductListPerCustomer plpc, Date date,
                                                              boolean price, boolean searchPriorTo, boolean searchAny, int typeOfRent, boolean orderStartDateDesc) throws ServerArchipelException {
        // -999 and false fill the remaining parameters of the fuller overload.
        return selectCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, typeOfRent, orderStartDateDesc, -999, false);
    }

}
