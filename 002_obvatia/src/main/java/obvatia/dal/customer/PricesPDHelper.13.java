package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A prototype scope makes Spring create a new instance for each lookup or injection. The bean is
 * therefore not shared between callers.
 */
@Service
@Scope("prototype")
public class PricesPDHelper
    implements IPricesPDHelper, MethodObject
{
    private IPDSizeBillingGroup pdSizeBillingGroup;

    /*
     * The four parts of the union (ranked by column 7) look up the price for the given size and
     * finishing method, then for the special size, the special finishing method and both.
     */
    private PreparedStatement selectGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date date, boolean includeStartDate, boolean getDTO, boolean useSysSetting, boolean equalStartDate)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            boolean isRentPrice = PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions());
            // -1 is never bound. standartSize is used only when isRentPrice adds the SBG
            // placeholders.
            long standartSize = -1L;
            if(isRentPrice)
                standartSize = pdSizeBillingGroup.getStandardSizeBillingGroup().getID();
            String baseQuery = "select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 1 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            else
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? ";
            baseQuery = baseQuery + " UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 2 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            else
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? ";
            baseQuery = baseQuery + " UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 3 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            else
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? ";
            baseQuery = baseQuery + " UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 4 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            // Unlike the first three parts, there is no else branch here. The DTO filter for the
            // fourth part is added together with the order by clause below.
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            if(!getDTO)
            {
                // Rows sort by union part (column 7) first, so a row from an earlier lookup always
                // wins. Within a part, STARTDATE runs newest first when includeStartDate is set,
                // otherwise oldest first. With useSysSetting, "6 desc" puts an exact
                // CHANGESPERWEEK row ahead of a -1 row whenever changesPerWeek is above -1.
                // Remaining ties are ordered by SBG ascending.
                baseQuery = baseQuery + " order by 7 asc, 3 " + (includeStartDate ? "desc " : "asc ") + (useSysSetting ? ", 6 desc" : "");
                baseQuery = baseQuery + (isRentPrice ? ", SBG " : "");
            } else
            {
                // In DTO mode the fourth part's CHANGESPERWEEK filter is appended here rather than
                // in the block above, so every part still ends with one changesPerWeek
                // placeholder. "6 desc" puts the highest changes per week not above the request
                // first.
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? order by 7 asc, 6 desc,  3 " + (includeStartDate ? "desc " : "asc ");
                baseQuery = baseQuery + (isRentPrice ? ", SBG " : "");
            }
            stmt = con.prepareStatement(baseQuery);
            // Bindings must follow the placeholder order of each part: list, product, size,
            // finishing method, type of rent, an optional date, two SBG values for rent prices,
            // then changesPerWeek. That is 6 to 9 values per part, or 24 to 36 in all, and any
            // change to the query text must be mirrored here.
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, sizeDefinition);
            stmt.setLong(index++, finishingMethod);
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                // SBG is matched against 0 or the standard size billing group. nvl maps a null
                // group to 0, so rows without a group match the 0.
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, finishingMethod);
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, sizeDefinition);
            stmt.setLong(index++, getSpecialFinishingMethodID());
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, getSpecialFinishingMethodID());
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * A shortcut with getDTO, useSysSetting and equalStartDate all false, so only exact
     * changes-per-week rows are matched.
     */
    private GeneralRentPrice findGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date date, boolean includeStartDate)
        throws ServerArchipelException
    {
        return findGeneralCWPrice(typeOfRent, changesPerWeek, generalPriceList, product, sizeDefinition, finishingMethod, date, includeStartDate, false, false, false);
    }

    /**
     * Returns one price per the ranking below, or null when no row matches or an error occurs.
     */
    private GeneralRentPrice findGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date date, boolean includeStartDate, boolean getDTO, boolean useSysSetting, boolean equalStartDate)
        throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        GeneralRentPrice price = null;
        GeneralRentPrice defaultFirstPrice = null;
        try
        {
            stmt = selectGeneralCWPrice(typeOfRent, changesPerWeek, generalPriceList, product, sizeDefinition, finishingMethod, date, includeStartDate, getDTO, useSysSetting, equalStartDate);
            rs = stmt.executeQuery();
            // The update clause resets price after every pass that does not break, so price is
            // non-null only when a break follows a match.
            for(; rs.next(); price = null)
            {
                GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setProduct(new Product(product));
                grp.setSizeDefinition(new SizeDefinition(sizeDefinition));
                grp.setFinishingMethod(new FinishingMethod(finishingMethod));
                grp.setGeneralPriceList(generalPriceList);
                grp.setSystemUserID(rs.getLong(4));
                grp.setTimestamp(rs.getTimestamp(5));
                grp.setChangesPerWeek(rs.getInt(6));
                if(defaultFirstPrice == null)
                {
                    defaultFirstPrice = grp;
                    // With system settings in non-DTO mode the query order already ranks the best
                    // row first, so the first row is taken without further checks.
                    if(!getDTO && useSysSetting)
                        break;
                }
                // An exact changes-per-week row is taken first, then a -1 row. If neither turns
                // up, the first row returned by the query is used.
                if(changesPerWeek == grp.getChangesPerWeek())
                {
                    price = grp;
                    break;
                }
                if(grp.getChangesPerWeek() == -1)
                {
                    price = grp;
                    break;
                }
            }

            // Reaching this line with no rows at all leaves price null.
            if(price == null)
                price = defaultFirstPrice;
        }
        catch(Exception e)
        {
            // Any failure yields null, provided the handler returns instead of throwing.
            ExceptionHandlerServer.handle(e);
            price = null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return price;
    }

    /**
     * Collects the prices in effect over startDate..endDate. Rows start on or before endDate,
     * newest first within each union part, and every row gets the given priority.
     */
    private ArrayList findGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date startDate, Date endDate, int priority, boolean useSysSetting)
        throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = selectGeneralCWPrice(typeOfRent, changesPerWeek, generalPriceList, product, sizeDefinition, finishingMethod, endDate, true, false, useSysSetting, false);
            rs = stmt.executeQuery();
            boolean ended = false;
            GeneralRentPrice grp = null;
            ArrayList result = new ArrayList();
            // The row whose start date lies before startDate is still added, because it is the
            // price in effect on startDate. Reading stops after it. If a part never reaches such a
            // row, reading continues into the next part.
            for(; rs.next() && !ended;)
            {
                grp = new GeneralRentPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setProduct(new Product(product));
                grp.setSizeDefinition(new SizeDefinition(sizeDefinition));
                grp.setFinishingMethod(new FinishingMethod(finishingMethod));
                grp.setGeneralPriceList(generalPriceList);
                grp.setSystemUserID(rs.getLong(4));
                grp.setTimestamp(rs.getTimestamp(5));
                grp.setPriority(priority);
                result.add(grp);
                if(ABSUtil.compareSQLDates(grp.getStartDate(), startDate) < 0)
                    ended = true;
            }

            // An empty list means nothing starts on or before endDate. Null means an error was
            // handled.
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    private PreparedStatement selectGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean isPrice, int typeOfDiscount, boolean equalStartDate)
        throws ServerArchipelException
    {
        // Defaults the two trailing arguments to -999 and false.
        return selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, isPrice, typeOfDiscount, equalStartDate, -999, false);
    }

    private PreparedStatement selectGeneralReplacePrice(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean equalStartDate)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Column 5 is a constant rank of 1 in the same position as the union rank of the rent
            // query. equalStartDate selects an exact start date; otherwise any start on or before
            // the date matches.
            String baseQuery = "select GENERALREPLACEMENTPRICE_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP," + " 1, CREATIONTIMESTAMP, CREATIONUSER_ID" + " from GENERALREPLACEMENTPRICE" + " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" + " STARTDATE " + (equalStartDate ? "=" : "<=") + " ? ";
            stmt = con.prepareStatement(baseQuery);
            int index = 1;
            stmt.setLong(index++, priceDiscountList.getID());
            // The product comes from plpc when it is set, otherwise from its DTO product, so one
            // of the two must be non-null.
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            stmt.setDate(index++, date);
            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }
}
