package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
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
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
    private IPDSizeBillingGroup pdSizeBillingGroup;
    private boolean hasUnderUse;
    private boolean hasPriceRatification;

    private PreparedStatement selectGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int typeOfRent, boolean orderStartDateDesc, int invoiceFrequencyNumber, boolean exactMatchStartDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // The same builder serves both tables; text picks the table, id column and value column
        // names, so both tables must keep parallel column names.
        String text = price == true ? "PRICE" : "DISCOUNT";
        // Rent types 2 and 4 select CHANGESPERWEEK as an extra trailing column, so its position
        // depends on whether the price-only column 11 is also present.
        String changesPerWeek = ((typeOfRent == 2) || (typeOfRent == 4)) ? ", CHANGESPERWEEK " : "";
        try {
            // Builds up to four UNION ALL branches over GENERALRENTPRICE or GENERALRENTDISCOUNT.
            // Branch 1 matches the exact size and finishing method, branch 2 the special size id,
            // branch 3 the special finishing method id and branch 4 both. The constant in column 6
            // records which branch a row came from.
            String sqlStatement = new StringBuilder("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 1, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ")
                    .append(" UNION ALL ")
                    .append("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 2, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? " " : new StringBuilder(" UNION ALL ").append("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 3, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ")
                    .append(" UNION ALL ")
                    .append("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 4, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID  ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE  ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ").toString())
                    .append("order by 6 asc, 3 ")
                    .append(orderStartDateDesc == true ? "desc " : "asc ")
                    .append(price == true ? ",11 asc" : "").toString();

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in text order, so each branch below must mirror the
            // conditional fragments of the query above; adding a condition to one without the
            // other shifts every later index and binds values to the wrong columns.
            int index = 1;
            // 1st SELECT
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition().getID());
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                stmt.setLong(index++, plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID());
            }
            stmt.setInt(index++, typeOfRent);
            // -999 means no invoice frequency filter; the same test decides whether the query text
            // contains the INVOICEFREQUENCYNUMBER placeholder, so the two must stay identical.
            if (price == true && invoiceFrequencyNumber != -999) {
                stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
            }
            stmt.setDate(index++, date);
            // 2nd SELECT
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            // Branch 2 differs from branch 1 only in using the special size id instead of the
            // entry's own size.
            stmt.setLong(index++, getSpecialSizeStarID());
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                stmt.setLong(index++, plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID());
            }
            stmt.setInt(index++, typeOfRent);
            if (price == true && invoiceFrequencyNumber != -999) {
                stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
            }
            stmt.setDate(index++, date);
            // Branches 3 and 4 exist only when the product list entry has a finishing method, the
            // same condition that adds the FINISHINGMETHOD_ID placeholder in branches 1 and 2.
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                // 3rd SELECT
                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition().getID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, typeOfRent);
                if (price == true && invoiceFrequencyNumber != -999) {
                    stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                }
                stmt.setDate(index++, date);
                // 4th SELECT
                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, typeOfRent);
                if (price == true && invoiceFrequencyNumber != -999) {
                    stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                }
                stmt.setDate(index++, date);
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Returns only the first row of the ordered union, which is the most specific branch (lowest
     * column 6), then the start date in the requested direction. Prices for rent types 2 and 4 are
     * never looked up here and give null.
     */
    private PersistentObject findGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        if (price == true && (plpc.getRentType(hasUnderUse()) == 2 || plpc.getRentType(hasUnderUse()) == 4)) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        // A discount lookup replaces the entry's rent type with 1, so only type 1 discounts are
        // ever found.
        if (price == false) {
            typeOfRent = 1;
        } // discounts always use rent type 1
        try {
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, price, typeOfRent, orderStartDateDesc, -999, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            PersistentObject po = null;
            if (price == true) {
                GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                // The product is copied from the entry, not read from the row; every branch
                // filters on the same product id, so they agree.
                grp.setProduct(plpc.getProduct()); // taken from the ProductListPerCustomer
                // Size and finishing method come from the row, so a match from a special-id branch
                // carries that special id rather than the entry's own.
                grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                grp.setCreationTimestamp(rs.getTimestamp(9));
                grp.setCreationUserID(rs.getLong(10));
                grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                grp.setTypeOfRent(typeOfRent);
                po = grp;
            } else {
                GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
                grd.setDiscount(rs.getDouble(2));
                grd.setStartDate(rs.getDate(3));
                grd.setProduct(plpc.getProduct());  // taken from the ProductListPerCustomer
                grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                grd.setCreationTimestamp(rs.getTimestamp(9));
                grd.setCreationUserID(rs.getLong(10));
                grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                grd.setTypeOfRent((byte) typeOfRent);
                po = grd;

            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existsGeneralRentPriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // Unlike findGeneralRentPriceDiscount, this does not skip rent types 2 and 4 and
            // passes the rent type straight to the query.
            stmt = selectGeneralRentPriceDiscount(priceList, plpc, date, true, plpc.getRentType(hasUnderUse()), orderStartDateDesc, -999, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    public boolean existsGeneralReplacePriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // Returns true when the query yields at least one row; any exception is handled and
            // reported as false.
            stmt = selectGeneralReplacePrice(priceList, plpc, date, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /**
     * Collects every row of the ordered union up to and including a stopping row. The endDate, not
     * date, bounds the query, so rows starting after date but on or before endDate are included
     * too.
     */
    private ArrayList findGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, Date endDate, boolean forContractProduct) throws ServerArchipelException {
        if (price == true && (plpc.getRentType(hasUnderUse()) == 2 || plpc.getRentType(hasUnderUse()) == 4)) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        if (price == false) {
            typeOfRent = 1;
        } // discounts always use rent type 1
        try {
            // The rows come sorted by branch, then start date descending, then size billing group,
            // so the first match is the most specific and most recent.
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, endDate, price, typeOfRent, true);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // The HashSet drops entries only by the price objects' own equality, and rebuilding
            // the list from it does not keep the query order.
            HashSet result = new HashSet();
            boolean found = false;

            // Because found is checked after next() has already advanced, the cursor moves one row
            // past the stop, but that row is not added.
            while (rs.next() && !found) {
                if (price == true) {
                    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setStartDate(rs.getDate(3));
                    grp.setProduct(plpc.getProduct()); // taken from the ProductListPerCustomer
                    grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    grp.setCreationTimestamp(rs.getTimestamp(9));
                    grp.setCreationUserID(rs.getLong(10));
                    long sizeBillingGroupID = rs.getLong(11);
                    // nvl maps a null SIZEBILLINGGROUP_ID to 0 in the query, so 0 here means no
                    // size billing group.
                    if (sizeBillingGroupID != 0) {
                        grp.setSizeBillingGroup(new SizeBillingGroup(rs.getLong(11)));
                        pdSizeBillingGroup.load(grp.getSizeBillingGroup());
                    }
                    grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                    grp.setTypeOfRent(typeOfRent);
                    // Outside contract products, collection stops at the first price starting
                    // strictly before date. For example, with date 1 March and prices on 1 April,
                    // 1 March and 1 Feb, all three are kept and the loop stops after 1 Feb.
                    // Contract products keep every row up to endDate.
                    if (ABSUtil.compareSQLDates(grp.getStartDate(), date) < 0 && forContractProduct == false) {
                        found = true; // stop at the first price starting before the given date
                    }
                    po = grp;
                } else {
                    // A non-contract discount lookup keeps only the first row.
                    if (forContractProduct == false) {
                        found = true;
                    }
                    GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
                    grd.setDiscount(rs.getDouble(2));
                    grd.setStartDate(rs.getDate(3));
                    grd.setProduct(plpc.getProduct());  // taken from the ProductListPerCustomer
                    grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    grd.setCreationTimestamp(rs.getTimestamp(9));
                    grd.setCreationUserID(rs.getLong(10));
                    grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                    grd.setTypeOfRent((byte) typeOfRent);
                    po = grd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            // Returns an empty list when nothing matches, but null on an error or for price rent
            // types 2 and 4.
            return new ArrayList(result);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllCustomerChangesPerWeekPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Returns null when the entry uses none of changes per week, rent price frequency or
        // invoice-frequency prices, which is different from an empty list.
        if (plpc.isChangesPerWeek() == false && plpc.isRentPriceFrequency() == false && plpc.isInvoiceFreqRelatedRentPrice() == false) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = new StringBuilder("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT  , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n")
                    .append((hasPriceRatification() == false ? "" : ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "))
                    .append(" , SIZEBILLINGGROUP_ID \n")
                    .append("from CUSTOMERRENTPRICE ")
                    .append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
                    .append("TYPEOFRENT = ?")
                    .append(isSetPricePerChange() == false ? " and CHANGESPERWEEK <> -1 " : "")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setInt(2, plpc.getRentType(hasUnderUse()));
            rs = stmt.executeQuery();
            // The fetch size only sets the initial list capacity; the list still grows with every
            // row.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // The columns are read in select order with a running index, so the optional
                // ratification columns shift SIZEBILLINGGROUP_ID from position 11 to 14.
                byte index = 1;
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
                crp.setPrice(rs.getDouble(index++));
                crp.setStartDate(rs.getDate(index++));
                crp.setProductListPerCustomer(plpc);
                crp.setChangesPerWeek(rs.getShort(index++));
                crp.setTypeOfRent((byte) plpc.getRentType(hasUnderUse()));
                crp.setSystemUserID(rs.getLong(index++));
                crp.setTimestamp(rs.getTimestamp(index++));
                crp.setInvoiceFrequencyNumber(rs.getInt(index++));
                crp.setCoefficient(rs.getDouble(index++));
                crp.setCreationUserID(rs.getLong(index++));
                crp.setCreationTimestamp(rs.getTimestamp(index++));
                if (hasPriceRatification() == true) {
                    crp.setRatificationStartDate(rs.getDate(index++));
                    crp.setRatificationUserID(rs.getLong(index++));
                    crp.setRatificationTimestamp(rs.getTimestamp(index++));
                }
                long sizeBillingGroupID = rs.getLong(index++);
                // Here a null group id is detected with wasNull, unlike the general price query,
                // which maps it to 0 with nvl.
                if (rs.wasNull() == false) {
                    crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    pdSizeBillingGroup.load(crp.getSizeBillingGroup());
                }
                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the rows read so far are returned, and that list may be partial or null.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
