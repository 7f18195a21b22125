package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.product.SizeBillingGroup;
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
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

    private IPDSizeBillingGroup pdSizeBillingGroup;
    private boolean hasUnderUse;
    private boolean hasPriceRatification;

    /**
     * Reads every rent price (price true) or rent discount (price false) of a
     * product-list-per-customer for its current rent type. The table name and id column are both
     * built from the word PRICE or DISCOUNT, so CUSTOMERRENTPRICE and CUSTOMERRENTDISCOUNT must
     * keep parallel column names.
     */
    private ArrayList getAllCustomerRentPriceDiscounts(ProductListPerCustomer plpc, boolean price) throws ServerArchipelException
    {
        Connection con                  = Transaction.getConnection();
        PreparedStatement stmt          = null;
        ResultSet rs                    = null;
        ArrayList al                    = null;
        String text                     = price ? "PRICE" : "DISCOUNT";
        int typeOfRent                  = plpc.getRentType(hasUnderUse());
        // discounts of rent types 7 and 1 are read together
        boolean specialDiscount         = !price && (typeOfRent == 7 || typeOfRent == 1);
        try
        {
            String sqlStatement =
            new StringBuilder("select CUSTOMERRENT").append(text).append("_ID, ").append(text).append(", STARTDATE, SYSTEMUSER_ID, TIMESTAMP ")
                                                                                             .append(" , CREATIONUSER_ID \n")
                                                                                             .append(" , CREATIONTIMESTAMP \n")
                                                                                             .append(price ? " , CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID \n" : "")
                                                                                             .append(hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                                                                                             .append("from CUSTOMERRENT").append(text).append(" ")
                                                                                             .append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
                                                                                             .append(specialDiscount ? " TYPEOFRENT in (7, 1) " : " TYPEOFRENT = ? ").toString();
            if (price)
            {
                // Only price rows with CHANGESPERWEEK = 0 are read, and this clause goes after the
                // TYPEOFRENT condition. Callers get only the base price per start date, not the
                // per-frequency variants.
                sqlStatement = new StringBuilder(sqlStatement).append(" and CHANGESPERWEEK = 0").toString();
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plpc.getID());
            // The combined 7/1 query has no TYPEOFRENT placeholder, so binding it here would shift
            // the parameter count.
            if (!specialDiscount)
            {
                stmt.setInt(idx++, typeOfRent);
            }
            rs   = stmt.executeQuery();

            // getFetchSize is only a capacity hint. A value of 0 still gives a valid, growable
            // list.
            al   = new ArrayList(rs.getFetchSize());
            while(rs.next())
            {
                int index = 1;
                PersistentObject po = null;
                if(price)
                {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
                    crp.setPrice(rs.getDouble(index++));
                    crp.setStartDate(rs.getDate(index++));
                    crp.setProductListPerCustomer(plpc);
                    crp.setTypeOfRent( (byte) typeOfRent );
                    // Skips SYSTEMUSER_ID and TIMESTAMP, which are read by position after the
                    // branch. The price select therefore keeps them in positions 4 and 5, as the
                    // discount branch does.
                    index += 2;
                    crp.setCreationUserID(rs.getLong(index++));
                    crp.setCreationTimestamp(rs.getTimestamp(index++));
                    crp.setCoefficient(rs.getDouble(index++));
                    long sizeBillingGroupID = rs.getLong(index++);
                    // A null SIZEBILLINGGROUP_ID reads as 0 from getLong, so wasNull is what marks
                    // "no group". Only a non-null id creates and loads a SizeBillingGroup.
                    if(!rs.wasNull())
                    {

                        crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                        pdSizeBillingGroup.load(crp.getSizeBillingGroup());
                    }
                    // The ratification columns sit after SIZEBILLINGGROUP_ID, so they must be read
                    // after it. The select adds them under the same hasPriceRatification() test,
                    // so the column count and the reads agree only while both checks see the same
                    // flag value.
                    if(hasPriceRatification())
                    {
                        crp.setRatificationStartDate(rs.getDate(index++));
                        crp.setRatificationUserID(rs.getLong(index++));
                        crp.setRatificationTimestamp(rs.getTimestamp(index++));
                    }

                    po = crp;
                }
                else
                {
                    // Discount rows are read by fixed position. This matches the select only
                    // because the price-only columns are left out when price is false, so the
                    // ratification columns start at 8.
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    crd.setProductListPerCustomer(plpc);
                    // With the combined 7/1 query, every discount gets the plpc's own rent type,
                    // never the TYPEOFRENT of its row.
                    crd.setTypeOfRent( (byte) typeOfRent );
                    crd.setCreationUserID(rs.getLong(6));
                    crd.setCreationTimestamp(rs.getTimestamp(7));
                    if(hasPriceRatification())
                    {
                        crd.setRatificationStartDate(rs.getDate(8));
                        crd.setRatificationUserID(rs.getLong(9));
                        crd.setRatificationTimestamp(rs.getTimestamp(10));
                    }
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
            return al;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // After a handled exception this returns whatever was built so far, or null if the
            // failure came before the list was made. Callers must allow for both.
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Same check as below, comparing changes per week only.
     */
    private boolean isChangesPerWeekPriceFound(GenericRentPrice grp, ArrayList result)
    {
        return isChangesPerWeekPriceFound(grp, result, false, false);
    }
    /**
     * Tells whether result already holds a price with the same changes per week. With checkFreq, a
     * type-8 entry must also match the invoice frequency number; other types ignore frequency.
     * With checkSizeBillingGroup, both must have no group, or groups with equal ids. A group on
     * one side only is never a match.
     */
    private boolean isChangesPerWeekPriceFound(GenericRentPrice grp, ArrayList result, boolean checkFreq, boolean checkSizeBillingGroup)
    {
        for (Iterator it = result.iterator(); it.hasNext();)
        {
            GenericRentPrice grp1 = (GenericRentPrice)it.next();
            if( grp1.getChangesPerWeek() == grp.getChangesPerWeek() &&
                    (!checkFreq || grp1.getTypeOfRent() != 8 || grp1.getInvoiceFrequencyNumber() == grp.getInvoiceFrequencyNumber()) &&
                    (!checkSizeBillingGroup || (
                            (grp1.getSizeBillingGroup() != null && grp.getSizeBillingGroup() != null &&
                                    grp1.getSizeBillingGroup().getID() == grp.getSizeBillingGroup().getID()) ||
                                            (grp1.getSizeBillingGroup() == null && grp.getSizeBillingGroup() == null))))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds, but does not run, the query for general emblem prices of one product and size,
     * newest start date first. A null date drops the date bound, so every start date is returned.
     * The caller owns the statement and must close it. After a handled exception this returns
     * null.
     */
    private PreparedStatement selectGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) throws ServerArchipelException
    {
        Connection con         = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement =
                new StringBuilder("select GENERALEMBLEMPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ").append
                        ("from   GENERALEMBLEMPRICE ").append
                        ("where  GENERALPRICELIST_ID = ? and ").append
                        ("   PRODUCT_ID = ? and ").append
                        ("   SIZEDEFINITION_ID = ? ")
                        .append(date != null ? " and STARTDATE <= ? " : "")
                        .append("order by STARTDATE desc")
                        .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, emblem.getProduct().getID());
            stmt.setLong(index++, emblem.getSizeDefinition().getID());
            if(date != null)
            {
                stmt.setDate(index++, date);
            }
            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }
    private GenericPrice findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) throws ServerArchipelException
    {
        // An emblem line without a product has no general price, so no query runs.
        if (emblem.getProduct() == null)
        {
            return null;
        }
        ResultSet rs           = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = selectGeneralEmblemPrice(generalPriceList, emblem, date);
            // If the select failed and returned null, this throws. The catch below then handles it
            // and the method returns null.
            rs = stmt.executeQuery();
            // Rows are ordered newest first, so the first row is the latest price starting on or
            // before date.
            if(!rs.next())
            {
                return null;
            }
            GenericPrice po = null;
            GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
            gep.setPrice(rs.getDouble(2));
            gep.setStartDate(rs.getDate(3));
            gep.setGeneralPriceList(generalPriceList);
            gep.setProduct(emblem.getProduct());
            gep.setSizeDefinition(emblem.getSizeDefinition());
            po = gep;
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Collects the prices in force from date through endDate, newest first. It takes every row
     * starting on or before endDate and stops after the first row that starts before date, since
     * that row is still in force at date. Example: with starts on the 1st, 10th and 20th, date on
     * the 15th and endDate on the 25th, it returns the 20th and the 10th. The 1st is never read.
     * The list is empty when nothing starts by endDate.
     */
    private ArrayList findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date, Date endDate) throws ServerArchipelException
    {
        if (emblem.getProduct() == null)
        {
            return null;
        }
        ResultSet rs           = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = selectGeneralEmblemPrice(generalPriceList, emblem, endDate);
            rs = stmt.executeQuery();
            GenericPrice po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            // The loop test reads !found after rs.next(), so one extra row is fetched before the
            // loop ends. That row is discarded.
            while(rs.next() && !found)
            {
                GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
                gep.setPrice(rs.getDouble(2));
                gep.setStartDate(rs.getDate(3));
                gep.setGeneralPriceList(generalPriceList);
                gep.setProduct(emblem.getProduct());
                gep.setSizeDefinition(emblem.getSizeDefinition());
                po = gep;
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                if(ABSUtil.compareSQLDates(gep.getStartDate(), date) < 0)
                {
                    found = true;
                }
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    private PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date) throws ServerArchipelException
    {
        return findCustomerEmblemTemplatePrice(emblem, date, true);
    }
    private ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, Date endDate) throws ServerArchipelException
    {
        return findCustomerEmblemTemplatePrice(emblem, date, true, endDate);
    }
    /**
     * Builds the emblem template price query, newest start date first. With searchPriorTo false no
     * date is bound, so date is ignored and all rows come back. The caller closes the statement.
     * After a handled exception this returns null.
     */
    private PreparedStatement selectCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATEPRICE " +
                "where EMBLEMTEMPLATE_ID = ? ";
            
            if(searchPriorTo)
            {
                sqlStatement = new StringBuilder(sqlStatement).append("and STARTDATE <= ? ").toString();
            }
            sqlStatement = new StringBuilder(sqlStatement).append("order by STARTDATE desc ").toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, emblem.getID());
            if(searchPriorTo)
            {
                stmt.setDate(index++, date);
            }

            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Returns the latest template price starting on or before date, or the newest of all when
     * searchPriorTo is false. Returns null when there are no rows or on a handled error.
     */
    public PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemTemplatePrice(emblem, date, searchPriorTo);
            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            EmblemTemplatePrice po = new EmblemTemplatePrice(rs.getLong(1));
            po.setPrice(rs.getDouble(2));
            po.setStartDate(rs.getDate(3));
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Same windowing as the emblem-price list: the bound is endDate, and the scan stops after the
     * first price that starts before date. With searchPriorTo false, all rows are scanned from the
     * newest down until that point. The result objects get no EmblemTemplate set.
     */
    public ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemTemplatePrice(emblem, endDate, searchPriorTo);
            rs = stmt.executeQuery();

            EmblemTemplatePrice po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            while(rs.next() && !found)
            {
                po = new EmblemTemplatePrice(rs.getLong(1));
                po.setPrice(rs.getDouble(2));
                po.setStartDate(rs.getDate(3));
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                // A start date exactly equal to date does not stop the scan. The scan goes on
                // until a row starts strictly earlier.
                if(ABSUtil.compareSQLDates(po.getStartDate(), date) < 0)
                {
                    found = true;
                }
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Loads every price of one emblem template in database order, with no date filter and no
     * sorting. Each price is linked back to the template.
     */
    private ArrayList getAllCustomerEmblemTemplatePrices(EmblemTemplate emblem) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt          = null;
        ResultSet rs                    = null;
        ArrayList al                    = null;
        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATEPRICE " +
                "where EMBLEMTEMPLATE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblem.getID());

            rs   = stmt.executeQuery();

            al   = new ArrayList(rs.getFetchSize());
            while(rs.next())
            {
                PersistentObject po = null;
                EmblemTemplatePrice tep = new EmblemTemplatePrice(rs.getLong(1));
                tep.setPrice(rs.getDouble(2));
                tep.setStartDate(rs.getDate(3));
                tep.setEmblemTemplate(emblem);
                po = tep;
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
            return al;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Partial or null result after a handled exception, as in the rent price reader.
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    private PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date) throws ServerArchipelException
    {
        return findCustomerEmblemPrice(emblem, date, true);
    }
    private ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, Date endDate) throws ServerArchipelException
    {
        return findCustomerEmblemPrice(emblem, date, true, endDate);
    }
    /**
     * Same shape as the template price query, but for template line prices. When searchPriorTo is
     * false, date is ignored.
     */
    private PreparedStatement selectCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATELINEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATELINEPRICE " +
                "where EMBLEMTEMPLATELINE_ID = ? ";
            if(searchPriorTo)
            {
                sqlStatement = new StringBuilder(sqlStatement).append("and STARTDATE <= ? ").toString();
            }
            sqlStatement = new StringBuilder(sqlStatement).append("order by STARTDATE desc ").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, emblem.getID());
            if(searchPriorTo)
            {
                stmt.setDate(index++, date);
            }

            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Latest line price on or before date, or the newest of all when searchPriorTo is false.
     * Returns null if there is none. The result has no EmblemTemplateLine set.
     */
    @Override
    public PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemPrice(emblem, date, searchPriorTo);
            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            EmblemTemplateLinePrice po = new EmblemTemplateLinePrice(rs.getLong(1));
            po.setPrice(rs.getDouble(2));
            po.setStartDate(rs.getDate(3));
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Line price window from date to endDate, newest first, built the same way as the template
     * version.
     */
    public ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemPrice(emblem, endDate, searchPriorTo);
            rs = stmt.executeQuery();

            EmblemTemplateLinePrice po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            while(rs.next() && !found)
            {
                po = new EmblemTemplateLinePrice(rs.getLong(1));
                po.setPrice(rs.getDouble(2));
                po.setStartDate(rs.getDate(3));
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                if(ABSUtil.compareSQLDates(po.getStartDate(), date) < 0)
                {
                    found = true;
                }
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Loads all prices of one template line in database order, with no date filter. Each price is
     * linked back to its line.
     */
    private ArrayList getAllCustomerEmblemPrices(EmblemTemplateLine emblem) throws ServerArchipelException
    {

        Connection con                  = Transaction.getConnection();
        PreparedStatement stmt          = null;
        ResultSet rs                    = null;
        ArrayList al                    = null;

        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATELINEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATELINEPRICE " +
                "where EMBLEMTEMPLATELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblem.getID());
            rs   = stmt.executeQuery();

            al   = new ArrayList(rs.getFetchSize());
            while(rs.next())
            {
                PersistentObject po = null;
                EmblemTemplateLinePrice tep = new EmblemTemplateLinePrice(rs.getLong(1));
                tep.setPrice(rs.getDouble(2));
                tep.setStartDate(rs.getDate(3));
                tep.setEmblemTemplateLine(emblem);
                po = tep;
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
            return al;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Partial or null result after a handled exception.
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public int getSpecificPriceListPriority(long customerID, int priceType, Date date) throws ServerArchipelException
    {
        // The one-argument form queries PRICELISTPERCUSTOMER with GENERALPRICELIST_ID.
        String text             = "PRICE";
        return getSpecificPriceListPriority(customerID, priceType, date, text);
    }
    @Override
    public int getSpecificPriceListPriority(long customerID, int priceType, Date date, String text) throws ServerArchipelException
    {
        Connection con         = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            String sqlStatement =
                new StringBuilder("select PRIORITY from ").append(text).append("LISTPERCUSTOMER ").append
                        ("where CUSTOMER_ID = ? and ").append
                        ("nvl(GENERAL").append(text).append("LIST_ID, 0) = 0 and ").append
                        ("DATEACTIVE <= ? and ").append
                        ("DATEINACTIVE >= ? and ").append
                        ("PRICETYPE = ? ")
                        .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            stmt.setDate(3, date);
            stmt.setInt(4, priceType);

            rs   = stmt.executeQuery();

            // -1 means that no specific price list was found
            if(!rs.next())
            {
                return -1;
            }
            // If more than one list matches, the priority of whichever row the database returns
            // first is used, since there is no ordering.
            return rs.getInt(1);
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // A handled error reads the same as "no specific list".
            return -1;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

}
