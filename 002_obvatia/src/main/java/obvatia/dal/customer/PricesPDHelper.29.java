package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PricesPDHelper
        implements IPricesPDHelper, MethodObject {

    private boolean hasPriceRatification;

    private PreparedStatement selectGeneralEmblemSalesPrice(GeneralPriceList generalPriceList,
            EmblemTemplateLine etl,
            Date date)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // With a date the query filters STARTDATE <= date but adds no ordering; without a date
            // it returns every start date, newest first. The caller receives the prepared
            // statement unexecuted and must close it.
            String sqlStatement = "select "
                    + "GENERALSALESPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP, "
                    + "SIZEDEFINITION_ID "
                    + "from GENERALSALESPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID = ?  "
                    + (date != null ? " and STARTDATE <= ? " : " order by STARTDATE desc");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, etl.getProduct().getID());
            stmt.setLong(index++, etl.getSizeDefinition().getID());

            // The date parameter is bound only when the date clause was appended; the placeholder
            // count must stay in step with the SQL text built above. With a date there is no ORDER
            // BY, so rows come back in no defined STARTDATE order.
            if (date != null) {
                stmt.setDate(index++, date);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return stmt;
    }

    @Override
    public ArrayList getAllCustomerLoanPrices(ProductListPerCustomer plpc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerRentPrice> al = null;
        try {
            // Only rows with TYPEOFRENT 10 (loan rent) are selected. The same value is set on each
            // built object, so the filter and the setter must change together.
            String sqlStatement = "select "
                    + "CUSTOMERRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRENTPRICE "
                    + "where PRODUCTLISTPERCUSTOMER_ID = ? and "
                    + "TYPEOFRENT = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // loan rent type
            stmt.setInt(2, 10);
            rs = stmt.executeQuery();

            // getFetchSize() is only a driver hint and may be zero; it sizes the list's initial
            // capacity and does not cap the number of rows read.
            al = new ArrayList<>(rs.getFetchSize());
            CustomerRentPrice crp;
            while (rs.next()) {
                // Columns are read strictly by position, so the order of the getters must match
                // the SELECT list exactly, including the three ratification columns that are
                // present only when hasPriceRatification() is true.
                byte columnIndex = 1;
                crp = new CustomerRentPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                crp.setProductListPerCustomer(plpc);
                crp.setTypeOfRent(10);
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setCreationUserID(rs.getLong(columnIndex++));
                crp.setCreationTimestamp(rs.getTimestamp(columnIndex++));

                // This check must agree with the one used when building the SQL; if the two
                // disagree, the reads run past the selected columns or skip them.
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(columnIndex++));
                    crp.setRatificationUserID(rs.getLong(columnIndex++));
                    crp.setRatificationTimestamp(rs.getTimestamp(columnIndex++));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns every customer wash price for the given price type, in no defined order. The
     * washType is both the filter and the value stamped on each result.
     */
    public ArrayList getAllCustomerWashPricesType(ProductListPerCustomer plpc, int washType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerWashPrice> al = null;
        try {
            String sqlStatement = "select "
                    + "CUSTOMERWASHPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERWASHPRICE "
                    + "where PRODUCTLISTPERCUSTOMER_ID = ? and "
                    + "PRICETYPE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setInt(2, washType);
            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            CustomerWashPrice crp;
            while (rs.next()) {
                byte columnIndex = 1;
                crp = new CustomerWashPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                crp.setProductListPerCustomer(plpc);
                crp.setPriceType(washType);
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setCreationUserID(rs.getLong(columnIndex++));
                crp.setCreationTimestamp(rs.getTimestamp(columnIndex++));
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(columnIndex++));
                    crp.setRatificationUserID(rs.getLong(columnIndex++));
                    crp.setRatificationTimestamp(rs.getTimestamp(columnIndex++));
                }
                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private GenericPrice findCustomerLoanPrice(ProductListPerCustomer plpc, Date startDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po = null;
        try {
            // The newest price whose STARTDATE is on or before startDate wins, because rows are
            // sorted descending and only the first is read. For example, rows starting 1 Jan and 1
            // Mar with startDate 15 Feb yield the 1 Jan price.
            String sqlStatement
                    = "select "
                    + "CUSTOMERRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + "from CUSTOMERRENTPRICE "
                    + "where PRODUCTLISTPERCUSTOMER_ID = ? and "
                    + "STARTDATE <= ? and "
                    + "TYPEOFRENT = ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setDate(2, startDate);
            // loan rent type
            stmt.setInt(3, 10);
            rs = stmt.executeQuery();
            if (rs.next()) {
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setProductListPerCustomer(plpc);
                crp.setTypeOfRent(10);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                po = crp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return po;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    private GenericPrice findGeneralLoanRentPrice(GeneralPriceList generalPriceList,
            ProductListPerCustomer plpc,
            Date date)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralRentPrice grp;
        GenericPrice po;
        try {
            // Looks up the general loan price for the exact product, size and finishing method of
            // the customer's product line. The newest start date on or before the given date wins.
            String sqlStatement
                    = "select "
                    + "GENERALRENTPRICE_ID, "
                    + "GENERALPRICELIST_ID, "
                    + "TIMESTAMP, "
                    + "SYSTEMUSER_ID, "
                    + "PRICE, "
                    + "STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and "
                    + "PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID =? and "
                    + "FINISHINGMETHOD_ID = ? and "
                    + "STARTDATE <= ? and "
                    + "TYPEOFRENT = ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // loan rent type
            stmt.setInt(6, 10);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Columns are read by fixed position; column 2, the price list id, is skipped
                // because the passed-in list object is attached instead.
                grp = new GeneralRentPrice(rs.getLong(1));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(plpc.getProduct());
                grp.setSizeDefinition(plpc.getSizeDefinition());
                grp.setFinishingMethod(plpc.getFinishingMethod());
                grp.setTimestamp(rs.getTimestamp(3));
                grp.setSystemUserID(rs.getLong(4));
                grp.setPrice(rs.getDouble(5));
                grp.setStartDate(rs.getDate(6));
                grp.setTypeOfRent(10);
                po = grp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    /**
     * Every residential rent price for the customer, product, size and finishing method is
     * returned, in no defined order. TYPEOFRENT is not filtered here; 9 is stamped on each result.
     */
    public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(
            ResidentialRent rentParent) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerResidentialRentPrice> al = null;
        try {
            String sqlStatement
                    = "select "
                    + "CUSTOMERRESIDENTALRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRESIDENTIALRENTPRICE "
                    + "where CUSTOMER_ID = ? "
                    + "AND PRODUCT_ID = ? "
                    + "AND SIZEDEFINITION_ID = ? "
                    + "AND FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            CustomerResidentialRentPrice crp;
            while (rs.next()) {
                byte columnIndex = 1;
                crp = new CustomerResidentialRentPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                // residential rent type
                crp.setTypeOfRent(9);
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setProduct(rentParent.getProduct());
                crp.setSizeDefinition(rentParent.getSizedefinition());
                crp.setFinishingMethod(rentParent.getFinishingMethod());
                crp.setCustomer(rentParent.getCustomer());
                crp.setCreationUserID(rs.getLong(columnIndex++));
                crp.setCreationTimestamp(rs.getTimestamp(columnIndex++));
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(columnIndex++));
                    crp.setRatificationUserID(rs.getLong(columnIndex++));
                    crp.setRatificationTimestamp(rs.getTimestamp(columnIndex++));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the newest residential rent price effective on or before startDate, or null if there
     * is none. The ratification columns are not loaded here, and the type of rent is not set on
     * the result.
     */
    @Override
    public GenericPrice findCustomerResidentialRentPrice(ResidentialRent rentParent, Date startDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerResidentialRentPrice price = null;
        try {
            String sqlStatement= "select "
                    + "CUSTOMERRESIDENTALRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + "from CUSTOMERRESIDENTIALRENTPRICE "
                    + "where CUSTOMER_ID = ? "
                    + "AND PRODUCT_ID = ? "
                    + "AND SIZEDEFINITION_ID = ? "
                    + "AND FINISHINGMETHOD_ID = ? "
                    + "and STARTDATE <= ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, startDate);
            rs = stmt.executeQuery();
            byte columnIndex;
            if (rs.next()) {
                columnIndex = 1;
                CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setProduct(rentParent.getProduct());
                crp.setSizeDefinition(rentParent.getSizedefinition());
                crp.setFinishingMethod(rentParent.getFinishingMethod());
                crp.setCustomer(rentParent.getCustomer());
                return (GenericPrice) crp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return (GenericPrice) price;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Same lookup as the general loan price, but for rent type 9 (residential) and keyed by the
     * residential rent's product, size and finishing method.
     */
    private GenericPrice findGeneralResidentialRentPrice(GeneralPriceList generalPriceList,
            ResidentialRent rentParent,
            Date date)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralRentPrice grp;
        GenericPrice po;
        try {
            String sqlStatement
                    = "select "
                    + "GENERALRENTPRICE_ID, "
                    + "GENERALPRICELIST_ID, "
                    + "TIMESTAMP, "
                    + "SYSTEMUSER_ID, "
                    + "PRICE, "
                    + "STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and "
                    + "PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID =? and "
                    + "FINISHINGMETHOD_ID = ? and "
                    + "STARTDATE <= ? and "
                    + "TYPEOFRENT = ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // residential rent type
            stmt.setInt(6, 9);
            rs = stmt.executeQuery();
            if (rs.next()) {
                grp = new GeneralRentPrice(rs.getLong(1));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(rentParent.getProduct());
                grp.setSizeDefinition(rentParent.getSizedefinition());
                grp.setFinishingMethod(rentParent.getFinishingMethod());
                grp.setTimestamp(rs.getTimestamp(3));
                grp.setSystemUserID(rs.getLong(4));
                grp.setPrice(rs.getDouble(5));
                grp.setStartDate(rs.getDate(6));
                grp.setTypeOfRent(9);
                po = grp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    @Override
    public ArrayList loadBothPricelists(long contractID,
            int pricetype,
            long custID,
            Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        GeneralPriceList gpl = null;
        try {
            // Selects the price lists linked both to the contract and to the customer, keeping
            // only contract lines whose start and end dates enclose the date. Both date
            // placeholders take the same date.
            String sqlStatement
                    = "select cpl.generalpricelist_id,\n"
                    + "       gpl.pricetype,\n"
                    + "       gpl.code,\n"
                    + "       gpl.description,\n"
                    + "       gpl.active,\n"
                    + "       gpl.autopriceupdate,\n"
                    + "       gpl.priceindexcode,\n"
                    + "       gpl.currency_id,\n"
                    + "       gpl.systemuser_id,\n"
                    + "       gpl.timestamp,\n"
                    + "       gpl.USAGE,\n"
                    + "       gpl.USERGROUP_ID,\n"
                    + "       gpl.AUTHORISED_ID,\n"
                    + "       gpl.AUTHORISEDTIMESTAMP \n"
                    + "  from contractpricelist cpl, GENERALPRICELIST gpl, pricelistpercustomer pricelpc\n"
                    + " where cpl.contract_id = ?\n"
                    + "   and gpl.generalpricelist_id = cpl.generalpricelist_id\n"
                    + "   and pricelpc.generalpricelist_id = gpl.generalpricelist_id\n"
                    + "   and pricelpc.customer_id = ?\n"
                    + "   and cpl.startdate <= ? "
                    + "  and cpl.enddate >= ?"
                    + (pricetype > -1 ? " and gpl.pricetype = ? "
                                    : "")
                    + "   order by pricelpc.priority asc, cpl.startdate desc";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setLong(idx++, custID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (pricetype > -1) {
                stmt.setInt(idx++, pricetype);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                gpl = new GeneralPriceList(rs.getLong(idx++), false);
                gpl.setPriceType(rs.getShort(idx++));
                gpl.setCode(rs.getString(idx++));
                gpl.setDescription(rs.getString(idx++));
                // ACTIVE and AUTOPRICEUPDATE are treated as "Y" flags; any other value means
                // false. A null column value throws here and goes to the catch block.
                gpl.setActive(rs.getString(idx++).equals("Y"));
                gpl.setAutoPriceUpdate(rs.getString(idx++).equals("Y"));
                gpl.setPriceIndexCode(rs.getString(idx++));
                gpl.setCurrency(new Currency(rs.getLong(idx++)));
                gpl.setSystemUserID(rs.getLong(idx++));
                gpl.setTimestamp(rs.getTimestamp(idx++));
                gpl.setUsage(rs.getInt(idx++));
                // USERGROUP_ID and AUTHORISED_ID may be null; wasNull() keeps a SQL null from
                // turning into an id of 0, and the reference is left unset.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setUserGroup(new UserGroup(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setAuthorisedUser(new SysUserProfile(id));
                }
                gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));
                // Each loaded list is flagged 'X' so it is marked as having come from the
                // database.
                gpl.setDbFlag('X');
                all.add(gpl);
            }
        } catch (Exception e) {
            // On failure, the lists already read are returned rather than an empty or null result.
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

}
