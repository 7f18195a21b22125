package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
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
public class PricesPDHelper implements IPricesPDHelper,MethodObject {
    /**
     * This is read through hasPriceRatification(). It chooses both the SQL column list and the
     * constructor used, so both must see the same value.
     */
    private boolean hasPriceRatification;

    private PersistentObject findCustomerWeightPriceDiscount(
            WeighingCategoryPerCustomer weighCategPerCustomer,
            Date date,
            boolean price) throws ServerArchipelException {

        return findCustomerWeightPriceDiscount(weighCategPerCustomer,
                                               date,
                                               price,
                                               true);

    }

    private PreparedStatement selectCustomerWeightPriceDiscount(
            WeighingCategoryPerCustomer weighCategPerCustomer,
            Date date,
            boolean price,
            boolean searchPriorTo,
            boolean soil) throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();

        String text = (price ? "PRICE" : "DISCOUNT");

        try {


            // The ratification columns are appended after CREATIONTIMESTAMP, so they are columns 8
            // to 10 only when hasPriceRatification() is true. The readers depend on this order.
            String sqlStatement = "select CUSTOMERWEIGHT" + text +
                                  "_ID, " +
                                  text +
                                  ", " +
                                  "STARTDATE, SYSTEMUSER_ID, TIMESTAMP " + " , CREATIONUSER_ID \n" + " , CREATIONTIMESTAMP \n" +
                                  (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " :
                                   "") +
                                  "from CUSTOMERWEIGHT" + text + " " +
                                  "where WEIGHINGCATEGPERCUSTOMER_ID = ? ";

            if (searchPriorTo) {
                sqlStatement += "and STARTDATE <= ? ";
            }
            sqlStatement += "and SOIL = ? ";
            // Newest STARTDATE first, so with searchPriorTo the first row is the entry in force at
            // date.
            sqlStatement = sqlStatement + "order by STARTDATE desc ";
            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, weighCategPerCustomer.getID());

            if (searchPriorTo) {
                stmt.setDate(i++, date);
            }
            // This bind comes after the optional date, matching the order of the placeholders in
            // the SQL.
            stmt.setString(i++, soil ? "Y" : "N");

            return stmt;

        } catch (Exception e) {
            // The handler may throw; if it returns, the caller gets a null statement.
            ExceptionHandlerServer.handle(e);
            // Returning null here leaves the statement open, since the caller only closes the
            // statement it receives.
            return null;
        }

    }

    @Override
    public PersistentObject findCustomerWeightPriceDiscount(
            WeighingCategoryPerCustomer weighCategPerCustomer,
            Date date,
            boolean price,
            boolean searchPriorTo) throws ServerArchipelException {


        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Invoice methods 2 and 4 select the SOIL = 'Y' rows; every other method selects the 'N'
        // rows.
        boolean soil = (weighCategPerCustomer.getInvoiceMethod() == 2) ||
                       (weighCategPerCustomer.getInvoiceMethod() == 4);

        try {

            stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer,
                                                     date,
                                                     price,
                                                     searchPriorTo,
                                                     soil);

            // If building the statement failed, stmt is null here; the NullPointerException is
            // caught below and null is returned.
            rs = stmt.executeQuery();

            // When there is no matching row, null is returned rather than an object.
            if (!rs.next()) {
                return null;
            }

            PersistentObject po = null;

            // Columns 1 to 7 are always present; 8 to 10 are read only when the ratification
            // columns were selected with the same flag.
            if (price) {
                // Timestamps idx = 7 & 10
                if (hasPriceRatification()) {
                    po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                } else {
                    po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                }
            } else {
                if (hasPriceRatification()) {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                } else {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                }


            }

            // Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP, set after construction for every
            // row type.
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;

        } catch (Exception e) {
            //there was exception
            ExceptionHandlerServer.handle(e);
            // Null is also returned for an empty result, so callers cannot tell a failure from a
            // missing row.
            return null;

        } finally {

            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }

    }

    public ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 || weighCategPerCustomer.getInvoiceMethod() == 4;

        try {
            // The STARTDATE upper bound comes from endDate, not date; date only decides where the
            // loop stops.
            stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer, endDate, price, searchPriorTo, soil);

            rs = stmt.executeQuery();

            PersistentObject po = null;

            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            // The loop stops after the first row that closes the run. Rows come newest STARTDATE
            // first, so for a price the result holds every row down to and including the first one
            // starting before date. With date 2024-03-01 and rows starting 05-01, 03-01 and 01-01,
            // all three are returned. For a discount only the first row is returned.
            while (rs.next() && !found) {
                dt = rs.getDate( 3 );
                if( price ) {
                    // Timestamps idx = 7 & 10
                    if (hasPriceRatification()) {
                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    } else {
                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                    }
                    // A row starting exactly on date does not end the loop; only a strictly
                    // earlier start does, so the row in force at date is always included.
                    if( ABSUtil.compareSQLDates( dt, date ) < 0 ) {
                        found = true;
                    }
                } else {

                    found = true;
                    if (hasPriceRatification()) {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    }
                    else {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                    }
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add( po );
            }

            return result;
        } catch (Exception e) {
            // there was exception
            ExceptionHandlerServer.handle(e);
            // A failure returns null, while an empty result returns an empty list.
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PersistentObject findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price) throws ServerArchipelException {


        // Searches on or before date, so the result is the entry in force at that date.
        return findGeneralWeightPriceDiscount(priceDiscountList,
                                              weighCategPerCust,
                                              date,
                                              price,
                                              true);

    }

    private ArrayList findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price,
            Date endDate) throws ServerArchipelException {



        // The search passes searchPriorTo as false, so endDate does not bound the rows.
        return findGeneralWeightPriceDiscount(priceDiscountList,
                                              weighCategPerCust,
                                              date,
                                              price,
                                              false,
                                              endDate);



    }

    private PreparedStatement selectGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price,
            boolean searchPriorTo,
            boolean soil) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String text = (price ? "PRICE" : "DISCOUNT");

        try {


            String sqlStatement = "select GENERALWEIGHT" + text +
                                  "_ID, " +
                                  text + ", " +
                                  "STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                                  "from GENERALWEIGHT" + text + " " +
                                  "where GENERAL" + text +"LIST_ID = ? and " +
                                  "WEIGHINGCATEGORY_ID = ? and " +
                                  "SOIL = ? ";
            if (searchPriorTo) {
                sqlStatement += "and STARTDATE <= ? ";
            }
            sqlStatement += "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, priceDiscountList.getID());
            // The category id comes from the general weighing category, not from the per-customer
            // link.
            stmt.setLong(index++, weighCategPerCust.getWeighingCategory().getID());
            // Here SOIL is bound before the optional date, because the SOIL condition comes first
            // in this SQL.
            stmt.setString(index++, soil ? "Y" : "N");

            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }

            return stmt;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        }

    }

    @Override
    public PersistentObject findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price,
            boolean searchPriorTo) throws ServerArchipelException {

        ResultSet rs = null;
        PreparedStatement stmt = null;

        boolean soil = (weighCategPerCust.getInvoiceMethod() == 2) ||
                       (weighCategPerCust.getInvoiceMethod() == 4);

        try {

            stmt = selectGeneralWeightPriceDiscount(priceDiscountList,
                                                    weighCategPerCust,
                                                    date,
                                                    price,
                                                    searchPriorTo,
                                                    soil);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            PersistentObject po = null;

            if (price) {
                // General rows carry no creation or ratification columns, so only columns 1 to 5
                // are read.
                po =
 new GeneralWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCust.getWeighingCategory(),soil,(GeneralPriceList)priceDiscountList);
            } else {
                po =
 new GeneralWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCust.getWeighingCategory(),soil,(GeneralDiscountList)priceDiscountList);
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

    public ArrayList findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        boolean soil = (weighCategPerCust.getInvoiceMethod() == 2) ||
                      (weighCategPerCust.getInvoiceMethod() == 4);

        try {
            // The STARTDATE upper bound comes from endDate; date only decides where the loop
            // stops.
            stmt = selectGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, endDate, price, searchPriorTo, soil);

            rs = stmt.executeQuery();

            PersistentObject po = null;

            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;

            // Rows come newest STARTDATE first. For a price every row down to the first one
            // starting before date is kept; for a discount only the first row is kept.
            while (rs.next() && !found) {
                dt = rs.getDate( 3 );
                if( price ) {
                    po =
 new GeneralWeightPrice(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCust.getWeighingCategory(),soil,(GeneralPriceList)priceDiscountList);
                    // A row starting exactly on date does not end the loop; only a strictly
                    // earlier start does.
                    if( ABSUtil.compareSQLDates( dt, date ) < 0 ) {
                        found = true;
                    }
                } else {
                    found = true;
                    po =
 new GeneralWeightDiscount(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCust.getWeighingCategory(),soil,(GeneralDiscountList)priceDiscountList);
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));

                result.add( po );
            }

            return result;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        } finally {

            DbUtils.close(rs, stmt);

        }

    }


    /**
     * Returns every row for the category and soil flag, in no set order.
     */
    private ArrayList getAllCustomerWeighPriceDiscounts(WeighingCategoryPerCustomer wCatPerCust, boolean price) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String text = (price ? "PRICE" : "DISCOUNT");

        boolean soil = wCatPerCust.getInvoiceMethod() == 2 ||
                       wCatPerCust.getInvoiceMethod() == 4;

        try {
            String sqlStatement = "select CUSTOMERWEIGHT" + text +
                                  "_ID, " +
                                  text +
                                  ", " +
                                  "STARTDATE, SYSTEMUSER_ID, TIMESTAMP " + " , CREATIONUSER_ID \n" + " , CREATIONTIMESTAMP \n" +
                                  (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " :
                                   "") +
                                  "from CUSTOMERWEIGHT" + text + " " +
                                  "where WEIGHINGCATEGPERCUSTOMER_ID = ? and " +
                                  "SOIL = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wCatPerCust.getID());
            stmt.setString(2, soil ? "Y" : "N");

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                PersistentObject po = null;

                if (price) {
                    if (hasPriceRatification()) {

                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    } else {
                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7));
                    }
                }

                else {
                    if (hasPriceRatification()) {

                        po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    } else {
                        po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7));
                    }


                }

                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));

                al.add(po);

            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned, or null if the query never ran.
            return al;

        } finally {

            DbUtils.close(rs, stmt);

        }

    }

    private PersistentObject findCustomerWashPriceDiscount(
            ProductListPerCustomer plpc,
            Date date,
            boolean price,
            int priceType) throws ServerArchipelException {

        // Both searchPriorTo-style flags are passed as true.
        return findCustomerWashPriceDiscount(plpc,
                                             date,
                                             price,
                                             true,
                                             true,
                                             priceType);

    }

        @Override
        public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price,
                                                       int priceType, Date endDate) throws ServerArchipelException {

            // Passes the same two true flags as the single-result overload and adds endDate.
            return findCustomerWashPriceDiscount(plpc,
                                                 date,
                                                 price,
                                                 true,
                                                 true,
                                                 priceType,
                                                 endDate);
        }

}
