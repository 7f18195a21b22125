/*
 * Persists delivery schemes, each a code, a frequency in weeks and an offset week, with their
 * descriptions stored through a helper bound to the description table after injection. The
 * constructor builds the SQL strings, and create, store and loadInfo run them, binding values in
 * FIELDS order. readDataIntoObject then turns a row back into a scheme using that same column
 * order. Most lookups go through querySchemes, whose select lists must begin with DS_FIELDS so
 * that rows can be read the same way. The remaining methods derive delivery weeks from frequency
 * and offset: the next delivery date after a driving date, matching routes, and whether two
 * schemes deliver in the same weeks.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence of delivery schemes (table DELIVERYSCHEME, descriptions in DELIVERYSCHEME_DESC):
 * delivery every n-th week (frequency) starting at an offset week.
 */
@Repository
public class PDDeliveryScheme extends PersistenceDelegate<DeliveryScheme> implements IPDDeliveryScheme {

    /**
     * Column order here is the bind order in create and the read order in readDataIntoObject;
     * changing it means changing both.
     */
    private static final String FIELDS = "deliveryscheme_id, code, frequency, offsetweek, systemuser_id, timestamp";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDDeliveryScheme(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        TABLENAME = "DELIVERYSCHEME";
        TABLENAME_ID = "DELIVERYSCHEME_ID";
        // The same column list with the spaces removed, e.g. "deliveryscheme_id,code,...".
        TABLE_FIELDS = FIELDS.replace(" ", "");
        // The placeholders come from getParams(6), one for each of the six FIELDS columns.
        CREATE = new StringBuilder("insert into DELIVERYSCHEME (").append(FIELDS).append(") values (").append(getParams(6)).append(")").toString();
        STORE = "update DELIVERYSCHEME set code = ?, frequency = ?, offsetweek = ?, systemuser_id = ?, timestamp = ? where deliveryscheme_id = ? ";
        LOAD = "select " + FIELDS + " from DELIVERYSCHEME where deliveryscheme_id = ? ";
        REMOVE = "delete from DELIVERYSCHEME where deliveryscheme_id = ? ";
    }

    /**
     * Binds the description helper to DELIVERYSCHEME_DESC once injection is done.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("DELIVERYSCHEME_DESC");
    }

    @Override
    public long create(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
        // The id is fetched before binding because deliveryscheme_id is the first insert column;
        // it is also set on obj so the caller sees it.
        long id = getTableNextID(Transaction.getConnection(), TABLENAME);
        obj.setID(id);
        int index = 1;
        stmt.setLong(index++, id);
        stmt.setString(index++, obj.getCode());
        stmt.setInt(index++, obj.getFrequency());
        stmt.setInt(index++, obj.getOffsetWeek());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.execute();
        // Descriptions are written after the scheme row, keyed by the new id.
        pdDescriptionObject.storeDescriptions(id, obj.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DeliveryScheme obj, long sysUserID) throws Exception {
        int index = 1;
        stmt.setString(index++, obj.getCode());
        stmt.setInt(index++, obj.getFrequency());
        stmt.setInt(index++, obj.getOffsetWeek());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // The id is bound last because it fills the WHERE placeholder that follows the five SET
        // columns.
        stmt.setLong(index++, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Descriptions are rewritten only after the update found the row; a missing row throws
        // first and skips them.
        pdDescriptionObject.storeDescriptions(obj.getID(), obj.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DeliveryScheme obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readDataIntoObject(rs, obj, 1);
            obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
        } finally {
            // Only the result set is closed here; stmt was passed in by the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the FIELDS columns starting at idx; returns the index after the last one read.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, DeliveryScheme ds, int idx) throws SQLException {
        ds.setID(rs.getLong(idx++));
        ds.setCode(rs.getString(idx++));
        ds.setFrequency(rs.getInt(idx++));
        ds.setOffsetWeek(rs.getInt(idx++));
        ds.setSystemUserID(rs.getLong(idx++));
        ds.setTimestamp(rs.getTimestamp(idx++));
        // Six columns are read, so a call starting at 1 returns 7.
        return idx;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, DeliveryScheme po, int idx, boolean loadAll) throws SQLException {
        // loadAll is ignored: a scheme has no child data to read beyond its own row.
        return readDataIntoObject(rs, po, idx);
    }

    @Override
    public ArrayList<DeliveryScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = getSQLWhere(sc);
        String sql = "select " + getTableFields("DELIVERYSCHEME") + " from DELIVERYSCHEME " + (where != null ? "where " + where : "")
                + " order by DELIVERYSCHEME.code";
        ArrayList<DeliveryScheme> result = new ArrayList<DeliveryScheme>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            // Without a where clause the statement has no placeholders, so nothing is bound.
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryScheme ds = new DeliveryScheme();
                readDataIntoObject(rs, ds, 1);
                ds.setAllDescriptions(pdDescriptionObject.loadDescriptions(ds.getID()));
                result.add(ds);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Runs a select whose first columns are FIELDS (with alias ds) and returns the schemes, with
     * their descriptions loaded when withDescriptions is set.
     */
    private ArrayList<DeliveryScheme> querySchemes(String sql, boolean withDescriptions, Object... params) throws ServerArchipelException {
        ArrayList<DeliveryScheme> result = new ArrayList<DeliveryScheme>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                // Parameters are bound in order to placeholders 1, 2, ... via setObject, so params
                // must follow the order of the ? in sql.
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryScheme ds = new DeliveryScheme();
                readDataIntoObject(rs, ds, 1);
                if (withDescriptions) {
                    ds.setAllDescriptions(pdDescriptionObject.loadDescriptions(ds.getID()));
                }
                result.add(ds);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static final String DS_FIELDS = "ds.deliveryscheme_id, ds.code, ds.frequency, ds.offsetweek, ds.systemuser_id, ds.timestamp";

    @Override
    public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return querySchemes("select distinct " + DS_FIELDS + " from DELIVERYSCHEME ds, PRODUCTLISTPERDISTRIBPOINT plpdp, "
                + "PRODUCTLISTPERCUSTOMER plpc, PRODUCTDELIVERYDAY pdd where plpdp.distributionpoint_id = ? "
                + "and plpdp.productlistpercustomer_id = plpc.productlistpercustomer_id and plpc.product_id = ? "
                + "and plpc.sizedefinition_id = ? and plpc.finishingmethod_id = ? "
                + "and pdd.productlistpercustomer_id = plpc.productlistpercustomer_id and pdd.deliveryscheme_id = ds.deliveryscheme_id "
                + "order by ds.frequency, ds.code", true, distribPointID, prodID, sizeID, fmID);
    }

    @Override
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        // The highest delivery frequency is the scheme with the smallest week interval.
        ArrayList<DeliveryScheme> list = querySchemes("select distinct " + DS_FIELDS + " from DELIVERYSCHEME ds, PRODUCTLISTPERCUSTOMER plpc, "
                + "PRODUCTDELIVERYDAY pdd where plpc.customer_id = ? and plpc.product_id = ? and plpc.sizedefinition_id = ? "
                + "and plpc.finishingmethod_id = ? and pdd.productlistpercustomer_id = plpc.productlistpercustomer_id "
                + "and pdd.deliveryscheme_id = ds.deliveryscheme_id order by ds.frequency, ds.code", false, customerID, prodID, sizeID, fmID);
        if (list.isEmpty()) {
            list = querySchemes("select distinct " + DS_FIELDS + " from DELIVERYSCHEME ds, CUSTOMERDELIVERYSCHEME cds "
                    + "where cds.customer_id = ? and cds.active = 'Y' and cds.deliveryscheme_id = ds.deliveryscheme_id "
                    + "order by ds.frequency, ds.code", false, customerID);
        }
        // Rows are sorted by ascending frequency, so the first row is the smallest week interval;
        // null when neither the product-specific nor the active customer schemes give one.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Date getDeliveryDateExchangeMethod4(long routeID, long customerID, Date drivingDate, Calendar cal) throws ServerArchipelException {
        // The schemes of the customer's stop on the route decide in which following week the next
        // delivery falls; the weekday stays the one of the driving date.
        ArrayList<DeliveryScheme> schemes = querySchemes("select distinct " + DS_FIELDS + " from DELIVERYSCHEME ds, DELIVERYSCHEMESPERSTOP dsps, ROUTESTOP rs "
                + "where rs.route_id = ? and rs.customer_id = ? and dsps.routestop_id = rs.routestop_id and dsps.customer_id = rs.customer_id "
                + "and dsps.deliveryscheme_id = ds.deliveryscheme_id order by ds.frequency", false, routeID, customerID);
        // The search starts one week after the driving date; without schemes that date is returned
        // and cal is left unchanged.
        Date candidate = ABSUtil.getDatePlusDays(drivingDate, 7);
        if (schemes.isEmpty()) {
            return candidate;
        }
        // One year of weeks is searched at most.
        for (int i = 0; i < 53; i++) {
            int year = ABSUtil.getYearNumberOfWeek(candidate);
            int week = ABSUtil.getWeekNumber(candidate);
            for (DeliveryScheme ds : schemes) {
                // The first week in which any of the stop's schemes delivers wins. For example,
                // with frequency 2 and offset 1, a candidate in week 11 gives (11 - 1) mod 2 = 0
                // and is returned.
                if (isDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
                    cal.setTime(candidate);
                    return candidate;
                }
            }
            candidate = ABSUtil.getDatePlusDays(candidate, 7);
        }
        // When no week matches, candidate has moved 53 further weeks, ending 54 weeks after the
        // driving date; cal is set to it.
        cal.setTime(candidate);
        return candidate;
    }

    /** A week is a delivery week when (week - offsetWeek) is a multiple of frequency, as in DeliverySchemeProceduresUtil. */
    private static boolean isDeliveryWeek(int year, int week, int frequency, int offsetWeek) {
        // Frequencies 0 and 1 deliver every week.
        if (frequency <= 1) {
            return true;
        }
        // floorMod keeps the remainder non-negative when the week is before the offset. For
        // example, week 1, offset 3, frequency 4 gives floorMod(-2, 4) = 2, which is not a
        // delivery week.
        return Math.floorMod(week - offsetWeek, frequency) == 0;
    }

    @Override
    public ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
        // The active flag is the one of the customer's scheme day the stop row was stored for.
        return querySchemes("select distinct " + DS_FIELDS + " from DELIVERYSCHEME ds, DELIVERYSCHEMESPERSTOP dsps, CUSTOMERDELIVERYSCHEME cds "
                + "where dsps.routestop_id = ? and dsps.deliveryscheme_id = ds.deliveryscheme_id and cds.customer_id = dsps.customer_id "
                + "and cds.day_id = dsps.day_id and cds.deliveryscheme_id = dsps.deliveryscheme_id and cds.active = 'Y' "
                + "order by ds.frequency, ds.code", true, routeStopID);
    }

    @Override
    public ArrayList getDeliverySchemesPerRouteStop(long routeStopID) throws ServerArchipelException {
        return querySchemes("select distinct " + DS_FIELDS + " from DELIVERYSCHEME ds, DELIVERYSCHEMESPERSTOP dsps "
                + "where dsps.routestop_id = ? and dsps.deliveryscheme_id = ds.deliveryscheme_id order by ds.frequency, ds.code", true, routeStopID);
    }

    /**
     * Routes driving on the day that have a stop delivered with a scheme of the same frequency and
     * offset week as dScheme.
     */
    @Override
    public ArrayList getDeliverySchemesAndRoutesForCustomerScreen(long dayID, DeliveryScheme dScheme) throws ServerArchipelException {
        // The list holds Route objects, not schemes, filled with only id, number and description.
        ArrayList<Route> result = new ArrayList<Route>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select distinct r.route_id, r.routenumber, r.description "
                    + "from ROUTE r, ROUTESTOP rs, DELIVERYSCHEMESPERSTOP dsps, DELIVERYSCHEME ds "
                    + "where rs.route_id = r.route_id and dsps.routestop_id = rs.routestop_id and dsps.day_id = ? "
                    + "and dsps.deliveryscheme_id = ds.deliveryscheme_id and ds.frequency = ? and ds.offsetweek = ? order by r.routenumber");
            stmt.setLong(1, dayID);
            stmt.setInt(2, dScheme.getFrequency());
            // Offset week is compared exactly here, so frequency 2 with offsets 1 and 3 do not
            // match in this query, while matchDeliveryScheme counts them equal.
            stmt.setInt(3, dScheme.getOffsetWeek());
            rs = stmt.executeQuery();
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                result.add(route);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getAllDeliveryFrequencies() throws ServerArchipelException {
        return querySchemes("select " + DS_FIELDS + " from DELIVERYSCHEME ds order by ds.frequency, ds.offsetweek, ds.code", true);
    }

    /**
     * All schemes with only the description in the given language, as the PDA export writes them.
     */
    @Override
    public ArrayList getCollectionForPDA(Language language) throws ServerArchipelException {
        ArrayList<DeliveryScheme> result = new ArrayList<DeliveryScheme>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select ds.deliveryscheme_id, ds.code, "
                    + getCFsDescriptionSubSelect("ds.deliveryscheme_id", "DELIVERYSCHEME") + " from DELIVERYSCHEME ds order by ds.code");
            // The description sub-select holds the statement's only placeholder, which takes the
            // language id.
            stmt.setLong(1, language.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                String description = rs.getString(3);
                // A scheme with no description in that language gets an empty string instead of
                // null.
                result.add(new DeliveryScheme(rs.getLong(1), rs.getString(2), new DescriptionObject('N', language, description == null ? "" : description)));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public int getDeliverySchemeFrequencyForCode(String deliverySchemeCode) throws ServerArchipelException {
        ArrayList<DeliveryScheme> list = querySchemes("select " + DS_FIELDS + " from DELIVERYSCHEME ds where ds.code = ?", false, deliverySchemeCode);
        // An unknown code yields frequency 0; if the code appears more than once, the first row
        // returned is used.
        return list.isEmpty() ? 0 : list.get(0).getFrequency();
    }

    /**
     * Two schemes match when they deliver in the same weeks: same frequency and, for frequencies
     * above one, the same offset week modulo the frequency.
     */
    @Override
    public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException {
        if (dScheme1 == null || dScheme2 == null) {
            // Two nulls match; one null alone does not.
            return dScheme1 == dScheme2;
        }
        // A frequency of 0 on a scheme with an id is taken to mean it was not loaded yet, so its
        // row is read before the comparison.
        if (dScheme1.getFrequency() == 0 && dScheme1.getID() > 0) {
            loadInfo(dScheme1);
        }
        if (dScheme2.getFrequency() == 0 && dScheme2.getID() > 0) {
            loadInfo(dScheme2);
        }
        if (dScheme1.getFrequency() != dScheme2.getFrequency()) {
            return false;
        }
        int freq = dScheme1.getFrequency();
        if (freq <= 1) {
            return true;
        }
        // Adding freq before the second modulo keeps the result non-negative. For example, with
        // frequency 4, offsets 1 and 5 give (-4 % 4 + 4) % 4 = 0, a match, while offsets 1 and 3
        // give (-2 + 4) % 4 = 2, no match.
        return ((dScheme1.getOffsetWeek() - dScheme2.getOffsetWeek()) % freq + freq) % freq == 0;
    }
}
