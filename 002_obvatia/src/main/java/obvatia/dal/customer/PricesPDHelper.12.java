package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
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

    private boolean hasUnderUse;

    // invoiceFrequencyNumber -999 means no filter on the invoice frequency
    private PreparedStatement selectCustomerRentPriceDiscount(
            ProductListPerCustomer plpc, java.sql.Date date, boolean price, boolean searchPriorTo,
            boolean searchAny, int typeOfRent, boolean orderStartDateDesc, int invoiceFrequencyNumber, boolean exactMatchStartDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        String text = price ? "PRICE" : "DISCOUNT";
        // For a discount with rent type 7 or 1, both types are matched together by a literal IN
        // list. No TYPEOFRENT parameter is bound in that case.
        boolean specialDiscount = !price && (typeOfRent == 7 || typeOfRent == 1);
        try {
            String sqlStatement = new StringBuilder("select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).
                    append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 1 ")
                    .append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " "))
                    .append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").
                    append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").
                    append("PLPC.CUSTOMER_ID = ? and ").
                    append("PLPC.PRODUCT_ID = ? and ").
                    append((plpc.getSizeDefinition() == null && plpc.getDTOSizeDefinition() == null ? "" : "PLPC.SIZEDEFINITION_ID = ? and ")).
                    append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).
                    append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).
                    append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").
                    toString();
            if (searchPriorTo) {
                // With exactMatchStartDate only rows starting on that date qualify. Otherwise any
                // row starting on or before it qualifies.
                sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
            }
            // When the entry already has an ID, price rows are limited to that entry. Discount
            // rows are never limited this way.
            if (plpc.getID() > 0 && price) {
                sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
            }
            // Branch 2 repeats branch 1 but always binds the special size ID in place of the
            // entry's own size. Branch 3 and branch 4 are added only when a finishing method is
            // set.
            if (searchAny) {
                sqlStatement = new StringBuilder(sqlStatement).
                        append(" UNION ALL select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 2  ").append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")).append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").append("PLPC.CUSTOMER_ID = ? and ").append("PLPC.PRODUCT_ID = ? and ").append("PLPC.SIZEDEFINITION_ID = ? and ").append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").toString();
                if (searchPriorTo) {
                    sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
                }
                if (plpc.getID() > 0 && price) {
                    sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
                }
                // Branch 3 uses the entry's own size with the special finishing method, and branch
                // 4 uses both special IDs. Their binds follow the same order further down.
                if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                    sqlStatement = new StringBuilder(sqlStatement).
                            append(" UNION ALL select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 3  ").append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")).append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").append("PLPC.CUSTOMER_ID = ? and ").append("PLPC.PRODUCT_ID = ? and ").append((plpc.getSizeDefinition() == null && plpc.getDTOSizeDefinition() == null ? "" : "PLPC.SIZEDEFINITION_ID = ? and ")).append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").toString();
                    if (searchPriorTo) {
                        sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
                    }
                    if (plpc.getID() > 0 && price) {
                        sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
                    }
                    sqlStatement = new StringBuilder(sqlStatement).
                            append(" UNION ALL select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 4 ").append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")).append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").append("PLPC.CUSTOMER_ID = ? and ").append("PLPC.PRODUCT_ID = ? and ").append("PLPC.SIZEDEFINITION_ID = ? and ").append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").toString();
                    if (searchPriorTo) {
                        sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
                    }
                    if (plpc.getID() > 0 && price) {
                        sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
                    }
                }
                // The constant in column 7 (1 to 4) tags each UNION branch, so ordering by it
                // first puts rows that match this exact size and finishing method ahead of the
                // special-size and special-finishing rows. Start date only breaks ties within a
                // branch.
                sqlStatement = new StringBuilder(sqlStatement).append("order by 7 asc, 3 ").append(orderStartDateDesc ? "desc " : "asc ").toString();
            } else {
                sqlStatement = new StringBuilder(sqlStatement).append("order by CRP.STARTDATE ").append(orderStartDateDesc ? "desc " : "asc ").toString();
            }
            // Every "?" added above must be bound below in the same order, branch by branch. Any
            // new condition needs a matching bind at the same position in each branch that uses
            // it, or the parameters shift.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            if (plpc.getSizeDefinition() != null) {
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
            } else if (plpc.getDTOSizeDefinition() != null) {
                stmt.setLong(index++, plpc.getDTOSizeDefinition().getID());
            }
            if (plpc.getFinishingMethod() != null) {
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
            } else if (plpc.getDTOFinMethod() != null) {
                stmt.setLong(index++, plpc.getDTOFinMethod().getID());
            }
            if (!specialDiscount) {
                stmt.setInt(index++, typeOfRent);
            }
            if (price && invoiceFrequencyNumber != -999) {
                // The number is converted before binding, so the stored column is compared against
                // the converted value, not the raw argument.
                stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
            }
            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }
            if (plpc.getID() > 0 && price) {
                stmt.setLong(index++, plpc.getID());
            }
            if (searchAny) {
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                // Branch 2 deliberately binds the special size ID here, not the entry's size.
                stmt.setLong(index++, getSpecialSizeStarID());
                if (plpc.getFinishingMethod() != null) {
                    stmt.setLong(index++, plpc.getFinishingMethod().getID());
                } else if (plpc.getDTOFinMethod() != null) {
                    stmt.setLong(index++, plpc.getDTOFinMethod().getID());
                }
                if (!specialDiscount) {
                    stmt.setInt(index++, typeOfRent);
                }
                if (price && invoiceFrequencyNumber != -999) {
                    stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (plpc.getID() > 0 && price) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                    stmt.setLong(index++, plpc.getCustomerID());
                    stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                    if (plpc.getSizeDefinition() != null) {
                        stmt.setLong(index++, plpc.getSizeDefinition().getID());
                    } else if (plpc.getDTOSizeDefinition() != null) {
                        stmt.setLong(index++, plpc.getDTOSizeDefinition().getID());
                    }
                    stmt.setLong(index++, getSpecialFinishingMethodID());
                    if (!specialDiscount) {
                        stmt.setInt(index++, typeOfRent);
                    }
                    if (price && invoiceFrequencyNumber != -999) {
                        stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                    }
                    if (searchPriorTo) {
                        stmt.setDate(index++, date);
                    }
                    if (plpc.getID() > 0 && price) {
                        stmt.setLong(index++, plpc.getID());
                    }
                    stmt.setLong(index++, plpc.getCustomerID());
                    stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                    stmt.setLong(index++, getSpecialSizeStarID());
                    stmt.setLong(index++, getSpecialFinishingMethodID());
                    if (!specialDiscount) {
                        stmt.setInt(index++, typeOfRent);
                    }
                    if (price && invoiceFrequencyNumber != -999) {
                        stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                    }
                    if (searchPriorTo) {
                        stmt.setDate(index++, date);
                    }
                    if (plpc.getID() > 0 && price) {
                        stmt.setLong(index++, plpc.getID());
                    }
                }
            }

            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Uses the defaults: any entry matches, newest start date first, and the start date is matched
     * with "<=".
     */
    @Override
    public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
            java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
        return findCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, false, true, false);
    }

    /**
     * Returns a single CustomerRentPrice or CustomerRentDiscount, or null when no row qualifies.
     */
    public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
            java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny,
            boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {
            // Passing -999 leaves the invoice frequency unfiltered.
            stmt = selectCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, typeOfRent, orderStartDateDesc, -999, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                PersistentObject po = null;
                long plpcID = 0;
                // With exactMatchPLPC, rows belonging to other entries are skipped. If none
                // belongs to this entry, the result is null even though other rows matched.
                while (exactMatchPLPC && ((plpcID = rs.getLong(6)) != plpc.getID())) {
                    if(!rs.next()) {
                        return null;
                    }
                }
                // Without the exact match, the first row in sort order wins, which may come from a
                // special-size or special-finishing branch.
                if (!exactMatchPLPC) {
                    plpcID = rs.getLong(6);
                }
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    // A row from another entry gets a new entry holding only that ID. The caller's
                    // own object is attached only when the IDs are equal.
                    if (plpcID != plpc.getID()) {
                        crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crp.setProductListPerCustomer(plpc);
                    }
                    // The rent type comes from the caller's entry, not from the row. A combined
                    // 7/1 discount row is therefore tagged with the caller's type.
                    crp.setTypeOfRent((byte) typeOfRent);
                    // Columns 8 and 9 exist only in price queries, so they are read only on this
                    // path.
                    crp.setInvoiceFrequencyNumber(rs.getInt(8));
                    crp.setCoefficient(rs.getDouble(9));
                    po = crp;
                } else {
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    if (plpcID != plpc.getID()) {
                        crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crd.setProductListPerCustomer(plpc);
                    }
                    crd.setTypeOfRent((byte) typeOfRent);
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                return po;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Both the result set and the statement are closed on every path, including the early
            // null return inside the loop.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns a list of every price row, newest first, down to and including the first one that
     * starts before date; endDate bounds the search. For example, with start dates D3 > D2 > D1
     * and date falling between D2 and D3, the result is D3 and D2. For discounts, only the first
     * row is returned.
     */
    @Override
    public ArrayList findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
            java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny, java.sql.Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {
            // endDate, not date, is bound as the start-date limit. date is used only to decide
            // where the price scan stops.
            stmt = selectCustomerRentPriceDiscount(plpc, endDate, price, searchPriorTo, searchAny, typeOfRent, true);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            // found is checked after rs.next(), so one extra row is fetched but never added once
            // found is set.
            while (rs.next() && !found) {
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    long plpcID = rs.getLong(6);
                    if (plpcID != plpc.getID()) {
                        crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crp.setProductListPerCustomer(plpc);
                    }
                    crp.setTypeOfRent((byte) typeOfRent);
                    crp.setInvoiceFrequencyNumber(rs.getInt(8));
                    crp.setCoefficient(rs.getDouble(9));
                    // A start date that compares below date ends the scan, and this row is still
                    // added to the result.
                    if (ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0) {
                        found = true;
                    }
                    po = crp;
                } else {
                    // Discounts stop after the first row, so the list holds at most one entry.
                    found = true; //we're picking the first one
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    long plpcID = rs.getLong(6);
                    if (plpcID != plpc.getID()) {
                        crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crd.setProductListPerCustomer(plpc);
                    }
                    crd.setTypeOfRent((byte) typeOfRent);
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
