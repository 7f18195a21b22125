package obvatia.dal.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence of the standard delivery lines (STANDARDDELIVERYLINE): one line per product list per
 * distribution point below a standard delivery, active from DATEACTIVE until DATEINACTIVE, with its
 * amounts per weekday in STANDARDDELIVERYAMOUNT (DAY_ID 1 = Monday .. 7 = Sunday).
 */
@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine {

    private static final Logger logger = Logger.getLogger(PDStandardDeliveryLine.class);

    private IPDSeason pdSeason;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    private static final String COLUMNS = "sdl.standarddeliveryline_id, sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, "
            + "sdl.deliveryscheme_id, sdl.dateactive, sdl.dateinactive, sdl.season_id, sdl.fixedrentquantity, sdl.location, "
            + "sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.noshifts, sdl.remarkforpackinginstructions, sdl.averagebasedstandard, "
            + "sdl.renewalstddeliveryline_id, sdl.systemuser_id, sdl.timestamp, plpd.productlistpercustomer_id, "
            + "coalesce(plpd.product_id, plpc.product_id), coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id), "
            + "coalesce(plpd.finishingmethod_id, plpc.finishingmethod_id), plpd.orderingmethod";

    /** Lines with their standard delivery, distribution point, department (customer) and product. */
    private static final String SELECT = "select " + COLUMNS + " from STANDARDDELIVERYLINE sdl "
            + "join STANDARDDELIVERY sd on sd.standarddelivery_id = sdl.standarddelivery_id "
            + "join DISTRIBUTIONPOINT dp on dp.distributionpoint_id = sd.distributionpoint_id "
            + "join DEPARTMENT d on d.department_id = dp.department_id "
            + "left join PLANTDEPARTMENT pd on pd.plantdepartment_id = sd.plantdepartment_id "
            + "left join PRODUCTLISTPERDISTRIBPOINT plpd on plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
            + "left join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = plpd.productlistpercustomer_id "
            + "where 1 = 1 ";

    private static final String ACTIVE_ON = "and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) ";
    private static final String CUSTOMER = "and d.customer_id = ? ";
    private static final String PLANT = "and (? <= 0 or pd.plant_id = ?) ";
    private static final String DEPARTMENT = "and (? <= 0 or d.department_id = ?) ";
    private static final String PRODUCT = "and (? <= 0 or plpc.product_id = ?) ";
    private static final String WEEKDAY = "and exists (select 1 from STANDARDDELIVERYAMOUNT sda where sda.standarddeliveryline_id = "
            + "sdl.standarddeliveryline_id and sda.day_id = ? and sda.amount > 0) ";

    /** The ids of the customer's lines, of the products of the activity when the activity id (bound twice) is above 0. */
    private static final String CUSTOMER_LINES = "select sdl.standarddeliveryline_id" + SELECT.substring(SELECT.indexOf(" from ")) + CUSTOMER
            + "and (? <= 0 or exists (select 1 from PRODUCT p, PRODUCTGROUP pg where p.product_id = coalesce(plpd.product_id, plpc.product_id) "
            + "and pg.productgroup_id = p.productgroup_id and pg.activity_id = ?)) ";

    private static final String ORDER = "order by sdl.standarddelivery_id, sdl.standarddeliveryline_id";

    private static final String FIELDS = "standarddeliveryline_id, standarddelivery_id, productlistperdistribpoint_id, deliveryscheme_id, "
            + "dateactive, dateinactive, season_id, fixedrentquantity, location, qtyfreeofcharge, freeqtyfrequency, noshifts, "
            + "remarkforpackinginstructions, averagebasedstandard, renewalstddeliveryline_id, systemuser_id, timestamp";

    public PDStandardDeliveryLine() {
        super("insert into STANDARDDELIVERYLINE (" + FIELDS + ") values (" + getParams(17) + ")",
                "update STANDARDDELIVERYLINE set standarddelivery_id = ?, productlistperdistribpoint_id = ?, deliveryscheme_id = ?, "
                        + "dateactive = ?, dateinactive = ?, season_id = ?, fixedrentquantity = ?, location = ?, qtyfreeofcharge = ?, "
                        + "freeqtyfrequency = ?, noshifts = ?, remarkforpackinginstructions = ?, averagebasedstandard = ?, "
                        + "renewalstddeliveryline_id = ?, systemuser_id = ?, timestamp = ? where standarddeliveryline_id = ?",
                "delete from STANDARDDELIVERYLINE where standarddeliveryline_id = ?");
        TABLENAME = "STANDARDDELIVERYLINE";
        TABLENAME_ID = "STANDARDDELIVERYLINE_ID";
        TABLE_FIELDS = FIELDS;
        LOAD = SELECT + "and sdl.standarddeliveryline_id = ?";
        REMOVE_ALL = "delete from STANDARDDELIVERYLINE where standarddelivery_id = ?";
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STANDARDDELIVERYLINE where standarddeliveryline_id = ? for update";
    }

    // ------------------------------------------------------------------ persistence

    private int bindFields(PreparedStatement stmt, int index, long parentID, StandardDeliveryLine sdl, long sysUserID) throws SQLException {
        setId(stmt, index++, parentID);
        setId(stmt, index++, sdl.getProductListPerDistrPoint() == null ? 0 : sdl.getProductListPerDistrPoint().getID());
        setId(stmt, index++, sdl.getDeliveryScheme() == null ? 0 : sdl.getDeliveryScheme().getID());
        stmt.setDate(index++, sdl.getDateActive());
        stmt.setDate(index++, sdl.getDateInactive());
        setId(stmt, index++, sdl.getSeason() == null ? 0 : sdl.getSeason().getID());
        stmt.setInt(index++, sdl.getFixedRentQuantity());
        stmt.setString(index++, sdl.getLocation());
        stmt.setInt(index++, sdl.getQtyFreeOfCharge());
        stmt.setInt(index++, sdl.getFreeQtyFrequency());
        stmt.setDouble(index++, sdl.getNoShifts());
        stmt.setString(index++, sdl.getRemarkForPackingInstructions());
        stmt.setString(index++, sdl.isAverageBasedStandard() ? "Y" : "N");
        setId(stmt, index++, sdl.getRenewalStandardDeliveryLineID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, StandardDeliveryLine po, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), TABLENAME);
        po.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, 2, parentID, po, sysUserID);
        stmt.execute();
        storeAmounts(po, sysUserID);
        createTemporaryStops(po);
        return id;
    }

    /**
     * Creates the temporary delivery stops the new line carries as new children (flag 'I', as the
     * copy of a consumption point's logistics marks the stops it takes along) under the line.
     */
    private void createTemporaryStops(StandardDeliveryLine sdl) throws ServerArchipelException {
        if (sdl.getTemporaryDeliveryStops() == null) {
            return;
        }
        ArrayList<TemporaryDeliveryStop> stops = new ArrayList<TemporaryDeliveryStop>();
        for (Object o : sdl.getTemporaryDeliveryStops()) {
            if (o instanceof TemporaryDeliveryStop && ((TemporaryDeliveryStop) o).getDbFlag() == 'I') {
                ((TemporaryDeliveryStop) o).setStandardDeliveryLine(sdl);
                stops.add((TemporaryDeliveryStop) o);
            }
        }
        pdTemporaryDeliveryStop.storeAll(sdl.getID(), stops);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, StandardDeliveryLine po, long sysUserID) throws Exception {
        int index = bindFields(stmt, 1, parentID, po, sysUserID);
        stmt.setLong(index, po.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        storeAmounts(po, sysUserID);
    }

    @Override
    public long create(PreparedStatement stmt, StandardDeliveryLine obj, long sysUserID) throws Exception {
        return create(stmt, getParentID(obj), obj, sysUserID);
    }

    @Override
    public void store(PreparedStatement stmt, StandardDeliveryLine obj, long sysUserID) throws Exception {
        store(stmt, getParentID(obj), obj, sysUserID);
    }

    /** Rewrites the amounts per weekday of the line (when the line carries them). */
    private void storeAmounts(StandardDeliveryLine sdl, long sysUserID) throws SQLException {
        if (sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty()) {
            return;
        }
        PreparedStatement del = null;
        PreparedStatement ins = null;
        try {
            del = Transaction.getConnection().prepareStatement("delete from STANDARDDELIVERYAMOUNT where standarddeliveryline_id = ?");
            del.setLong(1, sdl.getID());
            del.executeUpdate();
            ins = Transaction.getConnection().prepareStatement("insert into STANDARDDELIVERYAMOUNT "
                    + "(standarddeliveryline_id, day_id, amount, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
            for (AmountPerDay apd : sdl.getAllAmounts()) {
                ins.setLong(1, sdl.getID());
                ins.setLong(2, apd.getID());
                ins.setInt(3, apd.getAmount());
                ins.setLong(4, sysUserID);
                ins.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                ins.executeUpdate();
            }
        } finally {
            DbUtils.close(del);
            DbUtils.close(ins);
        }
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, StandardDeliveryLine po) throws SQLException {
        removeAmounts(po.getID());
        stmt.setLong(1, po.getID());
        stmt.execute();
    }

    /** remove(id) deletes the line's amounts per weekday first, as the grid's remove does. */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        try {
            removeAmounts(id);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private static void removeAmounts(long lineId) throws SQLException {
        PreparedStatement amounts = Transaction.getConnection().prepareStatement(
                "delete from STANDARDDELIVERYAMOUNT where standarddeliveryline_id = ?");
        try {
            amounts.setLong(1, lineId);
            amounts.executeUpdate();
        } finally {
            DbUtils.close(amounts);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, StandardDeliveryLine obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        StandardDeliveryLine sdl = (StandardDeliveryLine) po;
        return sdl.getStandardDelivery() == null ? 0 : sdl.getStandardDelivery().getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return getResourceBundle().getString("cannot_be_saved_1") + " " + po.getID();
    }

    private static void read(ResultSet rs, StandardDeliveryLine sdl) throws SQLException {
        int idx = 1;
        sdl.setID(rs.getLong(idx++));
        sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
        ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(rs.getLong(idx++));
        sdl.setProductListPerDistrPoint(plpd);
        long dsId = rs.getLong(idx++);
        sdl.setDeliveryScheme(dsId > 0 ? new CustomerDeliverySchemePerWeek(dsId) : null);
        sdl.setDateActive(rs.getDate(idx++));
        sdl.setDateInactive(rs.getDate(idx++));
        long seasonId = rs.getLong(idx++);
        sdl.setSeason(seasonId > 0 ? new Season(seasonId) : null);
        sdl.setFixedRentQuantity(rs.getInt(idx++));
        sdl.setLocation(rs.getString(idx++));
        sdl.setQtyFreeOfCharge(rs.getInt(idx++));
        sdl.setFreeQtyFrequency(rs.getInt(idx++));
        sdl.setNoShifts(rs.getDouble(idx++));
        sdl.setRemarkForPackingInstructions(rs.getString(idx++));
        sdl.setAverageBasedStandard("Y".equals(rs.getString(idx++)));
        sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
        sdl.setSystemUserID(rs.getLong(idx++));
        sdl.setTimestamp(rs.getTimestamp(idx++));
        long plpcId = rs.getLong(idx++);
        plpd.setPlpcID(plpcId);
        sdl.setProductListPerCustomerID(plpcId);
        // the product, size and finishing method of the distribution point's product line, which
        // the packing note generation reads from the line
        long productId = rs.getLong(idx++);
        plpd.setProduct(productId > 0 ? new obvatia.bl.product.Product(productId) : null);
        long sizeId = rs.getLong(idx++);
        plpd.setSizeDefinition(sizeId > 0 ? new obvatia.bl.product.SizeDefinition(sizeId) : null);
        long fmId = rs.getLong(idx++);
        plpd.setFinishingMethod(fmId > 0 ? new obvatia.bl.product.FinishingMethod(fmId) : null);
        // the web's standard delivery keeps only the norm-stock lines (ordering method 1)
        plpd.setOrderingMethod((byte) rs.getInt(idx++));
    }

    // ------------------------------------------------------------------ loading

    /**
     * The line with its product line of the distribution point (the line dialog edits both) and its
     * amounts per weekday (PDPOChild.loadInfo comes here, so it must not go back to loadInfo).
     */
    @Override
    public void load(StandardDeliveryLine obj) throws ServerArchipelException {
        loadInfoFromPersistenceDelegate(obj);
        loadProductLine(obj);
        try {
            fillAllAmounts(Arrays.asList(obj), 0);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /** Loads the line's product line of the distribution point (count sequence, settings) over the ids the line query read. */
    private void loadProductLine(StandardDeliveryLine obj) throws ServerArchipelException {
        ProductListPerDistributionPoint plpd = obj.getProductListPerDistrPoint();
        if (plpd != null && plpd.getID() > 0) {
            obvatia.bl.product.Product product = plpd.getProduct();
            obvatia.bl.product.SizeDefinition size = plpd.getSizeDefinition();
            obvatia.bl.product.FinishingMethod fm = plpd.getFinishingMethod();
            pdProductListPerDistributionPoint.loadInfo(plpd);
            // a product line without its own product, size or finishing method keeps the one of its product list per customer
            plpd.setProduct(plpd.getProduct() != null ? plpd.getProduct() : product);
            plpd.setSizeDefinition(plpd.getSizeDefinition() != null ? plpd.getSizeDefinition() : size);
            plpd.setFinishingMethod(plpd.getFinishingMethod() != null ? plpd.getFinishingMethod() : fm);
            plpd.setPlpcID(plpd.getPlpcID() > 0 ? plpd.getPlpcID() : obj.getProductListPerCustomerID());
        }
    }

    /**
     * The lines of the standard delivery (the callers pass the owner), each with its amounts per
     * weekday, its product line of the distribution point with the norm stock per weekday, and its
     * temporary delivery stops: the copy of a consumption point's logistics sorts the lines by
     * count sequence and carries these over to the other point.
     */
    @Override
    public ArrayList<StandardDeliveryLine> loadAll(long standardDeliveryId) throws ServerArchipelException {
        ArrayList<StandardDeliveryLine> result = lines(SELECT + "and sdl.standarddelivery_id = ? " + ORDER, standardDeliveryId);
        try {
            fillAllAmounts(result, 0);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        for (StandardDeliveryLine sdl : result) {
            loadProductLine(sdl);
            ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
            if (plpd != null && plpd.getID() > 0) {
                pdProductListPerDistributionPoint.loadDetails(plpd);
                loadCodes(plpd);
            }
            sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
        }
        return result;
    }

    /** The codes of the product, size and finishing method of the product line, which the copy reports lines by. */
    private static void loadCodes(ProductListPerDistributionPoint plpd) throws ServerArchipelException {
        if (plpd.getProduct() != null) {
            plpd.getProduct().setCode(SqlRows.firstString("select code from PRODUCT where product_id = ?", plpd.getProduct().getID()));
        }
        if (plpd.getSizeDefinition() != null) {
            plpd.getSizeDefinition().setCode(SqlRows.firstString("select code from SIZEDEFINITION where sizedefinition_id = ?",
                    plpd.getSizeDefinition().getID()));
        }
        if (plpd.getFinishingMethod() != null) {
            plpd.getFinishingMethod().setCode(SqlRows.firstString("select code from FINISHINGMETHOD where finishingmethod_id = ?",
                    plpd.getFinishingMethod().getID()));
        }
    }

    /**
     * The lines of one standard delivery (id; with line set: of one product list per customer),
     * active on the date when one is given, with their amounts per weekday; loadPLPC also sets the
     * product list per customer of each line.
     */
    @Override
    public ArrayList<StandardDeliveryLine> loadAll(DTOStandardDeliveryLineLoadParameters parms) throws ServerArchipelException {
        ArrayList<StandardDeliveryLine> result;
        String owner = parms.isLine() ? "and plpd.productlistpercustomer_id = ? " : "and sdl.standarddelivery_id = ? ";
        if (parms.getDate() != null) {
            result = lines(SELECT + owner + ACTIVE_ON + ORDER, parms.getId(), parms.getDate(), parms.getDate());
        } else {
            result = lines(SELECT + owner + ORDER, parms.getId());
        }
        try {
            fillAllAmounts(result, 0);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        if (parms.isLoadPLPC() || parms.isLoadAditional()) {
            for (StandardDeliveryLine sdl : result) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
                // the additional load fills the customer's row and the point's line (rental quantity)
                if (parms.isLoadAditional() && plpc.getID() > 0) {
                    genericLoadInfo(plpc);
                    genericLoadInfo(sdl.getProductListPerDistrPoint());
                }
                sdl.setProductListPerCustomer(plpc);
            }
        }
        // a load for a web user (ContractMgr.getStandardDeliveryMinInfoForWeb) shows the lines by
        // their product, size and finishing method codes, the customer's own code replacing the product's
        if (parms.getWebUserLanguageID() > 0) {
            for (StandardDeliveryLine sdl : result) {
                if (sdl.getProductListPerDistrPoint() != null) {
                    loadCodes(sdl.getProductListPerDistrPoint());
                }
            }
        }
        return result;
    }

    @Override
    public void fillAllAmounts(List<StandardDeliveryLine> lines, long excludedCustdelStopId) throws SQLException {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "select sda.day_id, sda.amount, coalesce(d.daynumber, sda.day_id) from STANDARDDELIVERYAMOUNT sda left join DAY d on "
                + "d.day_id = sda.day_id where sda.standarddeliveryline_id = ? order by sda.day_id");
        try {
            for (StandardDeliveryLine sdl : lines) {
                ArrayList<AmountPerDay> amounts = new ArrayList<AmountPerDay>(7);
                int total = 0;
                stmt.setLong(1, sdl.getID());
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        obvatia.bl.customer.Day day = new obvatia.bl.customer.Day(rs.getLong(1));
                        // the weekday number (1 = Monday) the packing note generation matches the amounts on
                        day.setDayNumber((byte) rs.getInt(3));
                        AmountPerDay apd = new AmountPerDay(day, rs.getInt(2));
                        total += apd.getAmount();
                        amounts.add(apd);
                    }
                } finally {
                    DbUtils.close(rs);
                }
                sdl.setAllAmounts(amounts);
                sdl.setTotal(total);
            }
        } finally {
            DbUtils.close(stmt);
        }
    }

    // ------------------------------------------------------------------ lookups

    @Override
    public boolean existsLinesForPLPC(long ptatcpId, boolean active) throws ServerArchipelException {
        Date today = today();
        String activeCond = active ? "and (sdl.dateinactive is null or sdl.dateinactive >= ?) "
                : "and sdl.dateinactive is not null and sdl.dateinactive < ? ";
        return count(SELECT + "and plpd.productlistpercustomer_id = ? " + activeCond, ptatcpId, today) > 0;
    }

    @Override
    public ArrayList getSDLToInvoice(long customerId, Date fromDate, Date toDate) throws ServerArchipelException {
        return getSDLToInvoice(customerId, fromDate, toDate, false, 0);
    }

    /**
     * Lines of a product list per customer (all invoice generators pass plpc.getID() as the first
     * id) active somewhere in the interval with a fixed rent quantity (any line with includeDivers).
     */
    @Override
    public ArrayList getSDLToInvoice(long customerId, Date fromDate, Date toDate, boolean includeDivers, int noOfRows)
            throws ServerArchipelException {
        ArrayList<StandardDeliveryLine> all = lines(SELECT + "and plpd.productlistpercustomer_id = ? and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) "
                + "and (? = 'Y' or sdl.fixedrentquantity > 0) " + ORDER, customerId, toDate, fromDate, includeDivers ? "Y" : "N");
        // the rent lines are made per delivery scheme (code, frequency, offset week) and per cost
        // center of the line's distribution point
        fillDeliverySchemes(all);
        for (StandardDeliveryLine sdl : all) {
            for (Object[] r : SqlRows.rows("select dp.distributionpoint_id, dp.costcenter_id from STANDARDDELIVERY sd join DISTRIBUTIONPOINT dp "
                    + "on dp.distributionpoint_id = sd.distributionpoint_id where sd.standarddelivery_id = ?", sdl.getStandardDelivery().getID())) {
                DistributionPoint dp = new DistributionPoint(SqlRows.toLong(r[0]));
                dp.setCostCenter(r[1] == null ? null : new obvatia.bl.customer.CostCenter(SqlRows.toLong(r[1])));
                sdl.getProductListPerDistrPoint().setDistributionPoint(dp);
            }
        }
        return noOfRows > 0 && all.size() > noOfRows ? new ArrayList<StandardDeliveryLine>(all.subList(0, noOfRows)) : all;
    }

    /**
     * The lines follow the lifespan of their product list per customer: the caller (the product
     * list update) passes the id of the product list per customer; without a start date only the
     * end date changes.
     */
    @Override
    public void updateSDLLifespan(long standardDeliveryLineId, Date startDate, Date endDate) throws ServerArchipelException {
        update("update STANDARDDELIVERYLINE set dateactive = coalesce(cast(? as date), dateactive), dateinactive = ? where productlistperdistribpoint_id in "
                + "(select productlistperdistribpoint_id from PRODUCTLISTPERDISTRIBPOINT where productlistpercustomer_id = ?)",
                startDate, endDate, standardDeliveryLineId);
    }

    @Override
    public ArrayList getAllDeliverySchemes(long customerId) throws ServerArchipelException {
        return getAllDeliverySchemes(customerId, today());
    }

    @Override
    public ArrayList getAllDeliverySchemes(long customerId, Date dateActive) throws ServerArchipelException {
        ArrayList<DeliveryScheme> result = new ArrayList<DeliveryScheme>();
        for (Long id : ids("select distinct sdl.deliveryscheme_id from STANDARDDELIVERYLINE sdl "
                + "join STANDARDDELIVERY sd on sd.standarddelivery_id = sdl.standarddelivery_id "
                + "join DISTRIBUTIONPOINT dp on dp.distributionpoint_id = sd.distributionpoint_id "
                + "join DEPARTMENT d on d.department_id = dp.department_id where sdl.deliveryscheme_id is not null "
                + CUSTOMER + "and (sdl.dateinactive is null or sdl.dateinactive >= ?) order by 1", customerId, dateActive)) {
            result.add(new DeliveryScheme(id));
        }
        return result;
    }

    /*
     * The delivery scheme lookups take their ids in the order the delivery manager passes them:
     * customer, delivery scheme, then the distribution point (or the weekday and the plant for the
     * ...AndDay forms); an id <= 0 matches any.
     */

    @Override
    public boolean existsStandardDeliveryForDeliveryScheme(long customerId, long deliverySchemeId, long deliveryPointId)
            throws ServerArchipelException {
        return !getStandardDeliveriesForDeliveryScheme(customerId, deliverySchemeId, deliveryPointId).isEmpty();
    }

    @Override
    public boolean existsStandardDeliveryForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long weekDay, long plantId)
            throws ServerArchipelException {
        return !getStandardDeliveriesForDeliverySchemeAndDay(customerId, deliverySchemeId, weekDay, plantId).isEmpty();
    }

    @Override
    public boolean existsStandardDeliveryForStandardDeliveryLine(long deliverySchemeId, long standardDeliveryLineId) throws ServerArchipelException {
        return count(SELECT + "and sdl.deliveryscheme_id = ? and sdl.standarddeliveryline_id = ? ", deliverySchemeId, standardDeliveryLineId) > 0;
    }

    @Override
    public boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(long customerId, long deliverySchemeId, long weekDay,
            long plantId, long productId, long processingMethodId) throws ServerArchipelException {
        return count(SELECT + "and sdl.deliveryscheme_id = ? " + CUSTOMER + PLANT + PRODUCT + WEEKDAY,
                deliverySchemeId, customerId, plantId, plantId, productId, productId, weekDay) > 0;
    }

    /** The lines of the customer with the delivery scheme that have not ended (of one distribution point when given). */
    @Override
    public ArrayList getStandardDeliveriesForDeliveryScheme(long customerId, long deliverySchemeId, long deliveryPointId)
            throws ServerArchipelException {
        // the delivery point (of the distribution points) the scheme is removed for, -1 for all
        return lines(SELECT + "and sdl.deliveryscheme_id = ? " + CUSTOMER + "and (? <= 0 or dp.deliverypoint_id = ?) "
                + "and (sdl.dateinactive is null or sdl.dateinactive >= ?) " + ORDER,
                deliverySchemeId, customerId, deliveryPointId, deliveryPointId, today());
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long weekDay, long plantId)
            throws ServerArchipelException {
        return getStandardDeliveriesForDeliverySchemeAndDay(customerId, deliverySchemeId, weekDay, plantId, false);
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(long customerId, long deliverySchemeId, long weekDay, long plantId,
            boolean searchInActiveSDLinesToo) throws ServerArchipelException {
        return lines(SELECT + "and sdl.deliveryscheme_id = ? " + CUSTOMER + PLANT + WEEKDAY
                + "and (? = 'Y' or sdl.dateinactive is null or sdl.dateinactive >= ?) " + ORDER,
                deliverySchemeId, customerId, plantId, plantId, weekDay, searchInActiveSDLinesToo ? "Y" : "N", today());
    }

    @Override
    public int getLineCountPerPLPDP(long ptatcpdpId) throws ServerArchipelException {
        return (int) queryLong("select count(*) from STANDARDDELIVERYLINE where productlistperdistribpoint_id = ?", ptatcpdpId);
    }

    @Override
    public ArrayList getAllActiveForStorageScan(long customerId, long plantId, long customerDepartmentId) throws ServerArchipelException {
        Date today = today();
        return lines(SELECT + CUSTOMER + PLANT + DEPARTMENT + ACTIVE_ON + ORDER,
                customerId, plantId, plantId, customerDepartmentId, customerDepartmentId, today, today);
    }

    /** The amount on the weekday of the date, summed over the matching active lines. */
    @Override
    public int getStandardAmount(long customerId, long plantId, long customerDepartmentId, long productId, Date date, boolean isBasketAtCP)
            throws ServerArchipelException {
        return (int) queryLong("select coalesce(sum(sda.amount), 0) from STANDARDDELIVERYAMOUNT sda where sda.day_id = ? "
                + "and sda.standarddeliveryline_id in (select sdl.standarddeliveryline_id " + SELECT.substring(SELECT.indexOf(" from "))
                + CUSTOMER + PLANT + DEPARTMENT + PRODUCT + ACTIVE_ON + ")",
                weekDay(date), customerId, plantId, plantId, customerDepartmentId, customerDepartmentId, productId, productId, date, date);
    }

    @Override
    public ArrayList getMatchingSDL(long plpcId, long deliverySchemeId, long distributionPointId, Date date) throws ServerArchipelException {
        return getMatchingSDL(plpcId, deliverySchemeId, distributionPointId, date, false);
    }

    @Override
    public ArrayList getMatchingSDL(long plpcId, long deliverySchemeId, long distributionPointId, Date date, boolean searchInActiveSDLinesToo)
            throws ServerArchipelException {
        // the callers pass the product list per customer, the delivery scheme (-999: any) and the
        // distribution point of the lines they look for
        String matching = "and plpd.productlistpercustomer_id = ? and (? <= 0 or sdl.deliveryscheme_id = ?) and sd.distributionpoint_id = ? ";
        ArrayList<StandardDeliveryLine> result;
        if (searchInActiveSDLinesToo) {
            result = lines(SELECT + matching + "and sdl.dateactive <= ? " + ORDER,
                    plpcId, deliverySchemeId, deliverySchemeId, distributionPointId, date);
        } else {
            result = lines(SELECT + matching + ACTIVE_ON + ORDER,
                    plpcId, deliverySchemeId, deliverySchemeId, distributionPointId, date, date);
        }
        // the weeks the lines deliver in follow the frequency and offset week of their scheme
        fillDeliverySchemes(result);
        return result;
    }

    /** The amount of the line on today's weekday (what the inscan still has to deliver). */
    @Override
    public int getQtyToBeDeliveredForInscan(long standardDeliveryLineId) throws ServerArchipelException {
        return (int) queryLong("select coalesce(sum(amount), 0) from STANDARDDELIVERYAMOUNT where standarddeliveryline_id = ? and day_id = ?",
                standardDeliveryLineId, weekDay(today()));
    }

    @Override
    public StandardDeliveryLine getStandardDeliveryLine(long customerId, long plantId, long customerDepartmentId, long productId, Date arrivalDate)
            throws ServerArchipelException {
        return first(lines(SELECT + CUSTOMER + PLANT + DEPARTMENT + PRODUCT + ACTIVE_ON + ORDER,
                customerId, plantId, plantId, customerDepartmentId, customerDepartmentId, productId, productId, arrivalDate, arrivalDate));
    }

    /**
     * The lines of the distribution point for the product, size and finishing method active on the
     * date with a free-of-charge quantity, when the point belongs to the cost center (the wash
     * invoicing passes product, size, finishing method, cost center, distribution point, the
     * invoice's end date and its invoice frequency).
     */
    @Override
    public ArrayList getSDLinesWithFreeOfCharge(long productId, long sizeId, long finishingMethodId, long costCenterId, long distributionPointId,
            Date date, int invoiceFrequencyId) throws ServerArchipelException {
        return freeOfChargeLines(productId, sizeId, finishingMethodId, costCenterId, distributionPointId, date, date, invoiceFrequencyId);
    }

    /** As getSDLinesWithFreeOfCharge, for the lines active on at least one day from startDate to endDate. */
    @Override
    public ArrayList getSDLinesWithFreeOfChargeInCplPerDate(long productId, long sizeId, long finishingMethodId, long costCenterId,
            long distributionPointId, Date startDate, Date endDate, int invoiceFrequencyId) throws ServerArchipelException {
        return freeOfChargeLines(productId, sizeId, finishingMethodId, costCenterId, distributionPointId, startDate, endDate, invoiceFrequencyId);
    }

    /**
     * The lines with a free-of-charge quantity of the distribution point (of the cost center) for
     * the product, size and finishing method active in the period, each with its delivery scheme,
     * its product list per customer and per distribution point, the point with its cost center, and
     * as frequency of the free quantity the number (10 weekly, 40 four-weekly, else monthly) and
     * description of the invoice frequency.
     */
    private ArrayList<StandardDeliveryLine> freeOfChargeLines(long productId, long sizeId, long finishingMethodId, long costCenterId,
            long distributionPointId, Date startDate, Date endDate, int invoiceFrequencyId) throws ServerArchipelException {
        ArrayList<StandardDeliveryLine> result = lines(SELECT + "and sd.distributionpoint_id = ? and dp.costcenter_id = ? "
                + "and coalesce(plpd.product_id, plpc.product_id) = ? and coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id) = ? "
                + "and coalesce(plpd.finishingmethod_id, plpc.finishingmethod_id) = ? and sdl.qtyfreeofcharge > 0 " + ACTIVE_ON + ORDER,
                distributionPointId, costCenterId, productId, sizeId, finishingMethodId, endDate, startDate);
        fillDeliverySchemes(result);
        List<Object[]> frequency = SqlRows.rows("select invoicefrequencynumber, factorydescription from INVOICEFREQUENCY where invoicefrequency_id = ?",
                invoiceFrequencyId);
        for (StandardDeliveryLine sdl : result) {
            ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
            if (plpc.getID() > 0) {
                genericLoadInfo(plpc);
            }
            sdl.setProductListPerCustomer(plpc);
            ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
            genericLoadInfo(plpd);
            DistributionPoint dp = new DistributionPoint(distributionPointId);
            dp.setCostCenter(new obvatia.bl.customer.CostCenter(costCenterId));
            plpd.setDistributionPoint(dp);
            for (Object[] r : frequency) {
                plpd.setFreeQtyFrequencyFromCustomerActivities(SqlRows.toInt(r[0]));
                plpd.setFreeQtyFrequencyDescriptionFromCustomerActivities(SqlRows.toStr(r[1]));
            }
        }
        return result;
    }

    @Override
    public ArrayList getLinesToRecordLostCustomer(long customerId, Date lastOrderDate) throws ServerArchipelException {
        return lines(SELECT + CUSTOMER + "and (sdl.dateinactive is null or sdl.dateinactive >= ?) " + ORDER, customerId, lastOrderDate);
    }

    @Override
    public int getAmountForStdDeliveryLine(long standardDeliveryLineId, long productId) throws ServerArchipelException {
        return (int) queryLong("select coalesce(sum(sda.amount), 0) from STANDARDDELIVERYAMOUNT sda, STANDARDDELIVERYLINE sdl, "
                + "PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc where sda.standarddeliveryline_id = sdl.standarddeliveryline_id "
                + "and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
                + "and plpc.productlistpercustomer_id = plpd.productlistpercustomer_id and sdl.standarddeliveryline_id = ? "
                + "and (? <= 0 or plpc.product_id = ?)", standardDeliveryLineId, productId, productId);
    }

    /**
     * Sets the amount of the average based lines of the distribution point, product, size and
     * finishing method active on the date to the average, for the day number or for every day when
     * it is -1 (the average calculation of ContractService passes these, in this order); returns
     * the number of amounts set.
     */
    @Override
    public int updateStdDelAmntForAvgCalculation(long distributionPointId, long productId, long sizeId, long finishingMethodId,
            int dayNumber, int average, Date date) throws ServerArchipelException {
        int rows = 0;
        for (StandardDeliveryLine sdl : lines(SELECT + "and sd.distributionpoint_id = ? and plpc.product_id = ? "
                + "and plpc.sizedefinition_id = ? and plpc.finishingmethod_id = ? " + ACTIVE_ON + "and sdl.averagebasedstandard = 'Y' " + ORDER,
                distributionPointId, productId, sizeId, finishingMethodId, date, date)) {
            rows += update("update STANDARDDELIVERYAMOUNT set amount = ? where standarddeliveryline_id = ? and (? = -1 or day_id = ?)",
                    average, sdl.getID(), dayNumber, dayNumber);
        }
        return rows;
    }

    // ------------------------------------------------------------------ route info export, renewal

    /**
     * The lines of the route planning export (its only caller, ExportRoutePlanningInfo, passes the
     * customer, the first and the last day of the exported weeks, whether the company is MER and
     * STE, and the legacy codes "1".."10"): one list per legacy code, in the order of the codes, of
     * the customer's lines active on at least one day of the period whose product size carries that
     * legacy code. Each line comes with its amounts per weekday, the frequency and offset week of its
     * delivery scheme, the weeks of its season and its temporary delivery stops, which the export
     * checks day by day; an open end is read as the application's maximum date, which the export
     * compares the period's end with. For MER only the products of product group 30 count, as in its
     * customer selection; STE takes the same lines as the other companies.
     */
    @Override
    public ArrayList[] getLinesForRouteInfoExport(long customerId, Date minDate, Date maxDate, boolean isMer,
            boolean isSte, String[] legacyCodes) throws ServerArchipelException {
        int count = legacyCodes == null ? 0 : legacyCodes.length;
        ArrayList[] result = new ArrayList[count];
        String sql = SELECT + CUSTOMER + "and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) "
                + "and exists (select 1 from PRODUCTSIZE ps where ps.product_id = coalesce(plpd.product_id, plpc.product_id) "
                + "and ps.sizedefinition_id = coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id) and ps.legacycode = ?) "
                + (isMer ? "and exists (select 1 from PRODUCT p, PRODUCTGROUP pg where p.product_id = coalesce(plpd.product_id, "
                        + "plpc.product_id) and pg.productgroup_id = p.productgroup_id and pg.code = '30') " : "")
                + ORDER;
        for (int i = 0; i < count; i++) {
            ArrayList<StandardDeliveryLine> lines = lines(sql, customerId, maxDate, minDate, legacyCodes[i]);
            try {
                fillAllAmounts(lines, 0);
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            }
            fillDeliverySchemes(lines);
            for (StandardDeliveryLine sdl : lines) {
                if (sdl.getSeason() != null) {
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
                }
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
                if (sdl.getDateInactive() == null) {
                    sdl.setDateInactive(ABSUtil.getABSMaxDate());
                }
            }
            result[i] = lines;
        }
        return result;
    }

    @Override
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(boolean incDepartureLocation, boolean incDeliveryInstructions,
            String[] columnNames) throws Exception {
        return Transaction.getConnection().prepareStatement("select sd.distributionpoint_id, sd.sequencenumber"
                + (incDepartureLocation ? ", sdl.location" : "") + (incDeliveryInstructions ? ", sdl.remarkforpackinginstructions" : "")
                + SELECT.substring(SELECT.indexOf(" from ")) + CUSTOMER + ACTIVE_ON + ORDER);
    }

    @Override
    public ArrayList getMinMaxDateActiveForExternalRouteOptimizationForGarments(long customerId, long plantId) throws ServerArchipelException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        Date start = new Date(c.getTimeInMillis());
        c.add(Calendar.YEAR, 2);
        c.add(Calendar.DAY_OF_MONTH, 2);
        Date end = new Date(c.getTimeInMillis());
        ArrayList result = new ArrayList();
        for (StandardDeliveryLine sdl : lines(SELECT + CUSTOMER + PLANT + "and (sdl.dateinactive is null or sdl.dateinactive >= ?) " + ORDER,
                customerId, plantId, plantId, today())) {
            Date from = sdl.getDateActive() == null || sdl.getDateActive().before(start) ? start : sdl.getDateActive();
            Date to = sdl.getDateInactive() == null || sdl.getDateInactive().after(end) ? end : sdl.getDateInactive();
            result.add(new Date[] {from, to});
        }
        return result;
    }

    @Override
    public ArrayList getDateActiveAndInactiveForExternalRouteOptimizationForNonGarments(long customerId, long plantId)
            throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (StandardDeliveryLine sdl : lines(SELECT + CUSTOMER + PLANT + ORDER, customerId, plantId, plantId)) {
            result.add(new Date[] {sdl.getDateActive(), sdl.getDateInactive()});
        }
        return result;
    }

    /**
     * CPL renewal (the only caller is CPLRenewal.processRenewal, which passes its selection in this
     * order): every standard delivery line ending between fromDate and toDate, of a customer numbered
     * custMin..custMax and a product coded prodMin..prodMax (an empty code is no limit), of a customer
     * in a cluster coded minCluster..maxCluster (empty: no limit) and with invoice frequency freq (-1:
     * any), gets a follow-up line from the day after its end, open-ended, with the same amounts per day.
     * A line whose product at the distribution point already has a line starting after that end is
     * left as it is (statusExists). A test run only logs. One log row per line (customer, distribution
     * point, product, size, finishing method, end date, new start date, status); returns the number of
     * lines renewed (that a test run would renew).
     */
    @Override
    public long processRenewal(long custMin, long custMax, Date fromDate, Date toDate, String prodMin, String prodMax,
            String minCluster, String maxCluster, long freq, boolean testRun, FileWriter log, String statusOk,
            String statusExists, ProxyCallbackProgressListener listener) throws ServerArchipelException {
        StringBuilder sql = new StringBuilder("select sdl.standarddeliveryline_id, sdl.productlistperdistribpoint_id, sdl.dateinactive, "
                + "c.customernumber, dp.distributionpointnumber, p.code, sz.code, fm.code from STANDARDDELIVERYLINE sdl "
                + "join STANDARDDELIVERY sd on sd.standarddelivery_id = sdl.standarddelivery_id "
                + "join DISTRIBUTIONPOINT dp on dp.distributionpoint_id = sd.distributionpoint_id "
                + "join DEPARTMENT d on d.department_id = dp.department_id "
                + "join CUSTOMER c on c.customer_id = d.customer_id "
                + "join PRODUCTLISTPERDISTRIBPOINT plpd on plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
                + "join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = plpd.productlistpercustomer_id "
                + "join PRODUCT p on p.product_id = plpc.product_id "
                + "left join SIZEDEFINITION sz on sz.sizedefinition_id = plpc.sizedefinition_id "
                + "left join FINISHINGMETHOD fm on fm.finishingmethod_id = plpc.finishingmethod_id "
                + "where sdl.dateinactive >= ? and sdl.dateinactive <= ? and c.customernumber >= ? and c.customernumber <= ? ");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(fromDate);
        params.add(toDate);
        params.add(custMin);
        params.add(custMax);
        if (prodMin != null && prodMin.trim().length() > 0) {
            sql.append("and p.code >= ? ");
            params.add(prodMin.trim());
        }
        if (prodMax != null && prodMax.trim().length() > 0) {
            sql.append("and p.code <= ? ");
            params.add(prodMax.trim());
        }
        if (freq != -1) {
            sql.append("and c.invoicefrequency_id = ? ");
            params.add(freq);
        }
        boolean fromCluster = minCluster != null && minCluster.trim().length() > 0;
        boolean toCluster = maxCluster != null && maxCluster.trim().length() > 0;
        if (fromCluster || toCluster) {
            sql.append("and exists (select 1 from CUSTOMERSPERCLUSTER cpc join CUSTOMERCLUSTER cc on cc.cluster_id = cpc.cluster_id "
                    + "where cpc.customer_id = c.customer_id" + (fromCluster ? " and cc.code >= ?" : "") + (toCluster ? " and cc.code <= ?" : "") + ") ");
            if (fromCluster) {
                params.add(minCluster.trim());
            }
            if (toCluster) {
                params.add(maxCluster.trim());
            }
        }
        sql.append("order by c.customernumber, dp.distributionpointnumber, p.code, sdl.standarddeliveryline_id");
        ArrayList<Object[]> rows = rows(sql.toString(), params.toArray());
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        long count = 0;
        for (Object[] row : rows) {
            long lineId = ((Number) row[0]).longValue();
            Date end = new Date(((java.util.Date) row[2]).getTime());
            Date newStart = ABSUtil.getDatePlusDays(end, 1);
            boolean exists = queryLong("select count(*) from STANDARDDELIVERYLINE where productlistperdistribpoint_id = ? and dateactive > ?",
                    row[1], end) > 0;
            if (!exists) {
                count++;
                if (!testRun) {
                    renew(lineId, newStart);
                }
            }
            String text = ABSUtil.rightPad(String.valueOf(row[3]), 15, ' ') + ABSUtil.rightPad(String.valueOf(row[4]), 7, ' ')
                    + ABSUtil.rightPad(String.valueOf(row[5]), 15, ' ') + ABSUtil.rightPad(row[6] == null ? "" : row[6].toString(), 15, ' ')
                    + ABSUtil.rightPad(row[7] == null ? "" : row[7].toString(), 15, ' ') + ABSUtil.rightPad(df.format(end), 12, ' ')
                    + ABSUtil.rightPad(df.format(newStart), 12, ' ') + ABSUtil.rightPad(exists ? statusExists : statusOk, 12, ' ');
            try {
                if (log != null) {
                    log.write(text + "\r\n");
                }
                if (listener != null) {
                    listener.setMessage(text);
                }
            } catch (Exception e) {
                logger.warn("renewal log not written", e);
            }
        }
        return count;
    }

    /** Copies the line (and its amounts per day) as a new open-ended line starting on newStart. */
    private void renew(long lineId, Date newStart) throws ServerArchipelException {
        long newId = 0;
        try {
            newId = getTableNextID(Transaction.getConnection(), TABLENAME);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        update("insert into STANDARDDELIVERYLINE (" + FIELDS + ") select ?, standarddelivery_id, productlistperdistribpoint_id, "
                + "deliveryscheme_id, ?, null, season_id, fixedrentquantity, location, qtyfreeofcharge, "
                + "freeqtyfrequency, noshifts, remarkforpackinginstructions, averagebasedstandard, standarddeliveryline_id, systemuser_id, "
                + "current_timestamp from STANDARDDELIVERYLINE where standarddeliveryline_id = ?", newId, newStart, lineId);
        update("insert into STANDARDDELIVERYAMOUNT (standarddeliveryline_id, day_id, amount, systemuser_id, timestamp) "
                + "select ?, day_id, amount, systemuser_id, current_timestamp from STANDARDDELIVERYAMOUNT where standarddeliveryline_id = ?",
                newId, lineId);
    }

    /** All rows of the query as arrays of their column values. */
    private ArrayList<Object[]> rows(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Object[]> result = new ArrayList<Object[]>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                result.add(row);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    // ------------------------------------------------------------------ searches and updates

    /**
     * The lines of the customer, narrowed to the department, product code, size code and
     * distribution point when given, with their amounts per weekday and the frequency and offset
     * week of their delivery scheme, which the delivered amounts per week are worked out by (the
     * delivery manager passes customer, department, product code, size code and distribution point).
     */
    @Override
    public ArrayList getStandardDeliveriesLines(long customerId, long departmentId, String productCode, String sizeCode, long distributionPointId)
            throws ServerArchipelException {
        StringBuilder sql = new StringBuilder(SELECT + CUSTOMER + DEPARTMENT + "and (? <= 0 or sd.distributionpoint_id = ?) ");
        List<Object> params = new ArrayList<Object>(Arrays.asList(customerId, departmentId, departmentId, distributionPointId, distributionPointId));
        if (productCode != null && productCode.trim().length() > 0) {
            sql.append("and coalesce(plpd.product_id, plpc.product_id) in (select p.product_id from PRODUCT p where p.code = ?) ");
            params.add(productCode.trim());
        }
        if (sizeCode != null && sizeCode.trim().length() > 0) {
            sql.append("and coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id) in (select s.sizedefinition_id from SIZEDEFINITION s "
                    + "where s.code = ?) ");
            params.add(sizeCode.trim());
        }
        ArrayList<StandardDeliveryLine> result = lines(sql.append(ORDER).toString(), params.toArray());
        try {
            fillAllAmounts(result, 0);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        fillDeliverySchemes(result);
        return result;
    }

    @Override
    public ArrayList getAllOverlapSDL(long customerId, long plantId, long customerDepartmentId, long weekdayId) throws ServerArchipelException {
        return lines(SELECT + CUSTOMER + PLANT + DEPARTMENT + WEEKDAY + "and exists (select 1 from STANDARDDELIVERYLINE o where "
                + "o.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id and o.standarddeliveryline_id <> sdl.standarddeliveryline_id "
                + "and o.dateactive <= coalesce(sdl.dateinactive, date '9999-12-31') and sdl.dateactive <= coalesce(o.dateinactive, date '9999-12-31')) "
                + ORDER, customerId, plantId, plantId, customerDepartmentId, customerDepartmentId, weekdayId);
    }

    @Override
    public void updateStandardDeliveryLineEndDate(long standardDeliveryLineId, Date endDate) throws ServerArchipelException {
        update("update STANDARDDELIVERYLINE set dateinactive = ?, timestamp = current_timestamp where standarddeliveryline_id = ?",
                endDate, standardDeliveryLineId);
    }

    /**
     * The open lines of the customer (the lost-business run passes the customer's id), of the
     * products of the activity when one is given, end on the date.
     */
    @Override
    public void updateStandardDeliveryLineEndDate(long customerId, Date endDate, Activity activity) throws ServerArchipelException {
        long activityId = activity == null ? -1L : activity.getID();
        update("update STANDARDDELIVERYLINE set dateinactive = ?, timestamp = current_timestamp where (dateinactive is null or dateinactive > ?) "
                + "and standarddeliveryline_id in (" + CUSTOMER_LINES + ")", endDate, endDate, customerId, activityId, activityId);
    }

    /** The id of the mounting order link is the product list per distribution point of the line. */
    @Override
    public void updateStartDateForConfirmMountingOrder(long prodctDefinitionFinishingMethodId, Date startDate) throws ServerArchipelException {
        update("update STANDARDDELIVERYLINE set dateactive = ? where productlistperdistribpoint_id = ? and dateactive > ?",
                startDate, prodctDefinitionFinishingMethodId, startDate);
    }

    @Override
    public void updateStandardDeliveryLineLocation(long standardDeliveryLineId, String location, String floor) throws ServerArchipelException {
        update("update STANDARDDELIVERYLINE set location = ?, floor = ? where standarddeliveryline_id = ?", location, floor, standardDeliveryLineId);
    }

    @Override
    public StandardDelivery getStartDeliveryForConfirmMountingOrder(long productDefinitionFinishingMethodId) throws ServerArchipelException {
        long id = queryLong("select min(standarddelivery_id) from STANDARDDELIVERYLINE where productlistperdistribpoint_id = ?",
                productDefinitionFinishingMethodId);
        return id > 0 ? new StandardDelivery(id) : null;
    }

    @Override
    public ArrayList getStandardDeliveriesLines(long customerId, long plantId, long customerDepartmentId, int originalWeekDay,
            Timestamp originalDepartureDate) throws ServerArchipelException {
        Date date = originalDepartureDate == null ? today() : new Date(originalDepartureDate.getTime());
        return lines(SELECT + CUSTOMER + PLANT + DEPARTMENT + WEEKDAY + ACTIVE_ON + ORDER,
                customerId, plantId, plantId, customerDepartmentId, customerDepartmentId, (long) originalWeekDay, date, date);
    }

    @Override
    public ArrayList getStandardDeliveriesLinesForCancellation(long customerId, long minDepartmentNumber, long maxDepartmentNumber,
            long minDistributionPointNumber, long maxDistributionPointNumber, String minProductCode, String maxProductCode,
            String minSizeCode, String maxSizeCode, String minFinishingMethodCode, String maxFinishingMethodCode) throws ServerArchipelException {
        // The caller (CalculateCancellationFee) passes the customer and the ranges of department and distribution
        // point numbers and of product, size and finishing method codes; an empty or non-positive bound is open.
        // The lines still active today come by department and distribution point, with what the fee reads of the
        // distribution point's product line: department, contract, prolongation and cancel advance periods.
        StringBuilder sql = new StringBuilder(SELECT + CUSTOMER + "and (sdl.dateinactive is null or sdl.dateinactive >= ?) ");
        List<Object> params = new ArrayList<Object>(Arrays.asList((Object) customerId, today()));
        range(sql, params, "d.departmentnumber", minDepartmentNumber, maxDepartmentNumber);
        range(sql, params, "dp.distributionpointnumber", minDistributionPointNumber, maxDistributionPointNumber);
        range(sql, params, "(select code from PRODUCT where product_id = coalesce(plpd.product_id, plpc.product_id))", minProductCode, maxProductCode);
        range(sql, params, "(select code from SIZEDEFINITION where sizedefinition_id = coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id))",
                minSizeCode, maxSizeCode);
        range(sql, params, "(select code from FINISHINGMETHOD where finishingmethod_id = coalesce(plpd.finishingmethod_id, plpc.finishingmethod_id))",
                minFinishingMethodCode, maxFinishingMethodCode);
        ArrayList<StandardDeliveryLine> result = lines(sql.append("order by d.departmentnumber, d.department_id, dp.distributionpointnumber, "
                + "dp.distributionpoint_id, sdl.standarddeliveryline_id").toString(), params.toArray());
        for (StandardDeliveryLine sdl : result) {
            ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
            if (plpd.getSizeDefinition() == null) {
                plpd.setSizeDefinition(new obvatia.bl.product.SizeDefinition(-1));
            }
            if (plpd.getFinishingMethod() == null) {
                plpd.setFinishingMethod(new obvatia.bl.product.FinishingMethod(-1));
            }
            for (Object[] r : SqlRows.rows("select dp.distributionpoint_id, dp.department_id, plpd.contractperiod, plpd.prolongationperiod, "
                    + "plpd.canceladvanceperiod from STANDARDDELIVERYLINE sdl join STANDARDDELIVERY sd on sd.standarddelivery_id = sdl.standarddelivery_id "
                    + "join DISTRIBUTIONPOINT dp on dp.distributionpoint_id = sd.distributionpoint_id left join PRODUCTLISTPERDISTRIBPOINT plpd "
                    + "on plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id where sdl.standarddeliveryline_id = ?", sdl.getID())) {
                DistributionPoint dp = new DistributionPoint(SqlRows.toLong(r[0]));
                dp.setDepartment(new Department(SqlRows.toLong(r[1])));
                plpd.setDistributionPoint(dp);
                plpd.setContractPeriod(SqlRows.toInt(r[2]));
                plpd.setProlongationPeriod(SqlRows.toInt(r[3]));
                plpd.setCancelAdvancePeriod(SqlRows.toInt(r[4]));
            }
        }
        return result;
    }

    /** Adds the bounds of a number range; a non-positive bound is open. */
    private static void range(StringBuilder sql, List<Object> params, String column, long min, long max) {
        if (min > 0) {
            sql.append("and ").append(column).append(" >= ? ");
            params.add(min);
        }
        if (max > 0) {
            sql.append("and ").append(column).append(" <= ? ");
            params.add(max);
        }
    }

    /** Adds the bounds of a code range; an empty bound is open. */
    private static void range(StringBuilder sql, List<Object> params, String column, String min, String max) {
        if (min != null && min.trim().length() > 0) {
            sql.append("and ").append(column).append(" >= ? ");
            params.add(min.trim());
        }
        if (max != null && max.trim().length() > 0) {
            sql.append("and ").append(column).append(" <= ? ");
            params.add(max.trim());
        }
    }

    @Override
    public void deleteFutureSDLofCustomer(long customerId, Date endDate) throws ServerArchipelException {
        deleteFutureSDLofCustomer(customerId, endDate, null);
    }

    /** Only the lines of the products of the cancelled activity when one is given. */
    @Override
    public void deleteFutureSDLofCustomer(long customerId, Date endDate, Activity cancelActivity) throws ServerArchipelException {
        long activityId = cancelActivity == null ? -1L : cancelActivity.getID();
        String lines = CUSTOMER_LINES + "and sdl.dateactive > ?";
        update("delete from STANDARDDELIVERYAMOUNT where standarddeliveryline_id in (" + lines + ")", customerId, activityId, activityId, endDate);
        update("delete from STANDARDDELIVERYLINE where standarddeliveryline_id in (" + lines + ")", customerId, activityId, activityId, endDate);
        updateStandardDeliveryLineEndDate(customerId, endDate, cancelActivity);
    }

    @Override
    public StandardDeliveryLine getDeliverySchemeForMountingOrder(long mountingOrderId) throws ServerArchipelException {
        return first(lines(SELECT + "and sdl.productlistperdistribpoint_id = ? and sdl.deliveryscheme_id is not null " + ORDER, mountingOrderId));
    }

    /** A line must start on or before its end. */
    @Override
    public void checkLifespan(StandardDeliveryLine sd) throws ServerArchipelException {
        if (sd.getDateActive() == null || (sd.getDateInactive() != null && sd.getDateInactive().before(sd.getDateActive()))) {
            throw new ServerArchipelException("invalid lifespan " + sd.getDateActive() + " - " + sd.getDateInactive());
        }
    }

    @Override
    public void storeStandardDeliveryLine(StandardDeliveryLine sdl, Date tomorrowDate, boolean validateTempDelStop) throws ServerArchipelException {
        checkLifespan(sdl);
        if (sdl.getID() > 0) {
            store(sdl);
        } else {
            sdl.setID(create(sdl));
        }
    }

    /**
     * The lines of the customer's product (any product when productId <= 0), size and finishing
     * method (ContractMgr passes these, in this order) active in the period, without the lines one
     * of the given temporary delivery stops already covers.
     */
    @Override
    public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(long customerId, long productId, long sizeId,
            long finishingMethodId, Date sdlStartDate, Date sdlEndDate, ArrayList overlappingTempDelStopsIds) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>(Arrays.asList(customerId, productId, productId, sizeId, sizeId,
                finishingMethodId, finishingMethodId, sdlEndDate == null ? Date.valueOf("9999-12-31") : sdlEndDate, sdlStartDate));
        StringBuilder sql = new StringBuilder(SELECT + CUSTOMER + PRODUCT + "and (? <= 0 or plpc.sizedefinition_id = ?) "
                + "and (? <= 0 or plpc.finishingmethod_id = ?) and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) ");
        if (overlappingTempDelStopsIds != null && !overlappingTempDelStopsIds.isEmpty()) {
            sql.append("and not exists (select 1 from TEMPORARYDELIVERYSTOP tds where tds.standarddeliveryline_id = sdl.standarddeliveryline_id "
                    + "and tds.temporarydeliverystop_id in (");
            for (int i = 0; i < overlappingTempDelStopsIds.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(overlappingTempDelStopsIds.get(i));
            }
            sql.append(")) ");
        }
        return lines(sql.append(ORDER).toString(), params.toArray());
    }

    @Override
    public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentId, long distId) throws ServerArchipelException {
        return count(SELECT + "and d.department_id = ? and sd.distributionpoint_id = ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) ",
                departmentId, distId, today()) > 0;
    }

    @Override
    public void inactivateSDLForDepartmentDistributionPoint(long departmentId, long distId) throws ServerArchipelException {
        Date today = today();
        update("update STANDARDDELIVERYLINE set dateinactive = ? where (dateinactive is null or dateinactive > ?) and standarddeliveryline_id in ("
                + "select sdl.standarddeliveryline_id" + SELECT.substring(SELECT.indexOf(" from "))
                + "and d.department_id = ? and sd.distributionpoint_id = ?)", today, today, departmentId, distId);
    }

    @Override
    public boolean existsLinesForProductListDistributionPoint(long distId) throws ServerArchipelException {
        return queryLong("select count(*) from STANDARDDELIVERYLINE where productlistperdistribpoint_id = ?", distId) > 0;
    }

    @Override
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(Date date, long daysInterval) throws ServerArchipelException {
        return getLinesForAddAverageOrders(date, daysInterval, 0);
    }

    /**
     * Average based lines active on the date, of the distribution point when above 0, without the
     * lines of product lists with billing method plpcToBeSkipped when above 0 (the delivery manager's
     * average orders pass date, distribution point and the billing method to skip, as the zero lines
     * do to retrieveAllDeliveryStandards).
     */
    @Override
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(Date date, long distributionPointId, int plpcToBeSkipped)
            throws ServerArchipelException {
        return lines(SELECT + "and sdl.averagebasedstandard = 'Y' " + ACTIVE_ON + "and (? <= 0 or sd.distributionpoint_id = ?) "
                + "and (? <= 0 or coalesce(plpc.billingmethod, 0) <> ?) " + ORDER,
                date, date, distributionPointId, distributionPointId, plpcToBeSkipped, plpcToBeSkipped);
    }

    @Override
    public StandardDeliveryLine getDataForPDAExchangeCartAssistant(long plpdId, Date orderDate) throws ServerArchipelException {
        // the exchange cart assistant passes the product line of the distribution point and reads the first amount as the
        // standard quantity of the order date, so the line keeps the amount of that weekday only (0 when it has none)
        StandardDeliveryLine sdl = first(lines(SELECT + "and sdl.productlistperdistribpoint_id = ? " + ACTIVE_ON + ORDER, plpdId, orderDate, orderDate));
        if (sdl != null) {
            try {
                ArrayList<StandardDeliveryLine> one = new ArrayList<StandardDeliveryLine>();
                one.add(sdl);
                fillAllAmounts(one, 0);
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            }
            int day = ABSUtil.getABSDayOfWeek(orderDate);
            AmountPerDay ofDay = new AmountPerDay(new obvatia.bl.customer.Day(day), 0);
            for (AmountPerDay amount : sdl.getAllAmounts()) {
                if (amount.getDayNumber() == day) {
                    ofDay = amount;
                }
            }
            ArrayList<AmountPerDay> amounts = new ArrayList<AmountPerDay>(1);
            amounts.add(ofDay);
            sdl.setAllAmounts(amounts);
            // the packing note it builds reads the standard delivery (plant department, transport article, clean return) and the product
            genericLoadInfo(sdl.getStandardDelivery());
            if (sdl.getStandardDelivery().getPlantDepartment() != null) {
                genericLoadInfo(sdl.getStandardDelivery().getPlantDepartment());
            }
            if (sdl.getProductListPerDistrPoint().getProduct() != null) {
                genericLoadInfo(sdl.getProductListPerDistrPoint().getProduct());
            }
        }
        return sdl;
    }

    /**
     * Whether the distribution point of the customer has a standard delivery line for the product,
     * size and finishing method active on the date (the packing note generation and the adding of
     * variations to an existing packing note pass customer, product, size, finishing method,
     * distribution point and date).
     */
    @Override
    public boolean checkActiveSDLForPNGeneration(long customerId, long productId, long sizeDefinitionId, long finishingMethodId,
            long distributionPointId, Date date) throws ServerArchipelException {
        return count(SELECT + CUSTOMER + "and sd.distributionpoint_id = ? and coalesce(plpd.product_id, plpc.product_id) = ? "
                + "and coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id) = ? "
                + "and coalesce(plpd.finishingmethod_id, plpc.finishingmethod_id) = ? " + ACTIVE_ON, customerId, distributionPointId,
                productId, sizeDefinitionId, finishingMethodId, date, date) > 0;
    }

    /**
     * Lines of the customer in the delivery schemes of the route stop on the driving day (the
     * delivery manager passes customer, route stop, driving day, the stop's new start date and its
     * previous one) that start between the two dates and not yet on the new one.
     */
    private static final String STOP_LINES_BETWEEN = CUSTOMER + "and sdl.deliveryscheme_id in (select dss.deliveryscheme_id from "
            + "DELIVERYSCHEMESPERSTOP dss where dss.routestop_id = ? and dss.day_id = ? and dss.customer_id = d.customer_id) "
            + "and sdl.dateactive between ? and ? and sdl.dateactive <> ? ";

    /** The values of STOP_LINES_BETWEEN, the earlier of the two dates first. */
    private static Object[] stopLinesBetween(long customerId, long routeStopId, long drivingDayId, Date newActiveDate, Date prevDateActive) {
        boolean newFirst = prevDateActive == null || (newActiveDate != null && newActiveDate.before(prevDateActive));
        return new Object[] { Long.valueOf(customerId), Long.valueOf(routeStopId), Long.valueOf(drivingDayId),
                newFirst ? newActiveDate : prevDateActive, newFirst ? prevDateActive : newActiveDate, newActiveDate };
    }

    @Override
    public boolean existsDeliveryStandardLinesStartDate(long customerId, long routeStopId, long drivingDayId, Date newActiveDate,
            Date prevDateActive) throws ServerArchipelException {
        return count(SELECT + STOP_LINES_BETWEEN, stopLinesBetween(customerId, routeStopId, drivingDayId, newActiveDate, prevDateActive)) > 0;
    }

    /** Moves the start of those lines to the stop's new start date. */
    @Override
    public void updateAllDeliveryStandardLinesStartDate(long customerId, long routeStopId, long drivingDayId, Date newActiveDate,
            Date prevDateActive) throws ServerArchipelException {
        Object[] between = stopLinesBetween(customerId, routeStopId, drivingDayId, newActiveDate, prevDateActive);
        Object[] values = new Object[between.length + 1];
        values[0] = newActiveDate;
        System.arraycopy(between, 0, values, 1, between.length);
        update("update STANDARDDELIVERYLINE set dateactive = ?, timestamp = current_timestamp where standarddeliveryline_id in ("
                + "select sdl.standarddeliveryline_id" + SELECT.substring(SELECT.indexOf(" from ")) + STOP_LINES_BETWEEN + ")", values);
    }

    @Override
    public String getPackingInstructionsForProduct(long customerId, long plantId, long departmentId, long productId) throws ServerArchipelException {
        StandardDeliveryLine sdl = getStandardDeliveryLine(customerId, plantId, departmentId, productId, today());
        return sdl == null ? null : sdl.getRemarkForPackingInstructions();
    }

    /** True when the customer has lines but none is active on the date (and no delivery variation replaces them). */
    @Override
    public boolean isSDLOnlyNotActive(long customerId, DeliveryVariations deliveryVariationsInOrder, Date date) throws ServerArchipelException {
        return deliveryVariationsInOrder == null && count(SELECT + CUSTOMER, customerId) > 0
                && count(SELECT + CUSTOMER + ACTIVE_ON, customerId, date, date) == 0;
    }

    /**
     * The lines of the distribution points of the delivery point active on the date, each with its
     * distribution point and department, the frequency and offset week of its delivery scheme and
     * the product group of its product with the group's description in the language (the service
     * days web service passes delivery point, date and language).
     */
    @Override
    public List<StandardDeliveryLine> getMatchingSDLForDeliverypoint(long deliveryPointId, Date requirementDate, long languageId)
            throws ServerArchipelException {
        ArrayList<StandardDeliveryLine> result = lines(SELECT + "and dp.deliverypoint_id = ? " + ACTIVE_ON + ORDER, deliveryPointId,
                requirementDate, requirementDate);
        fillDeliverySchemes(result);
        for (StandardDeliveryLine sdl : result) {
            ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
            for (Object[] r : SqlRows.rows("select dp.distributionpoint_id, dp.department_id, pg.productgroup_id, pg.code, pgd.description "
                    + "from STANDARDDELIVERY sd join DISTRIBUTIONPOINT dp on dp.distributionpoint_id = sd.distributionpoint_id "
                    + "left join PRODUCT p on p.product_id = ? left join PRODUCTGROUP pg on pg.productgroup_id = p.productgroup_id "
                    + "left join PRODUCTGROUP_DESC pgd on pgd.productgroup_id = pg.productgroup_id and pgd.language_id = ? "
                    + "where sd.standarddelivery_id = ?", plpd.getProduct() == null ? 0 : plpd.getProduct().getID(), languageId,
                    sdl.getStandardDelivery().getID())) {
                DistributionPoint dp = new DistributionPoint(SqlRows.toLong(r[0]));
                dp.setDepartment(new Department(SqlRows.toLong(r[1])));
                plpd.setDistributionPoint(dp);
                if (plpd.getProduct() != null && r[2] != null) {
                    obvatia.bl.product.ProductGroup pg = new obvatia.bl.product.ProductGroup(SqlRows.toLong(r[2]));
                    pg.setCode(SqlRows.toStr(r[3]));
                    pg.setDescription(SqlRows.toStr(r[4]));
                    plpd.getProduct().setProductGroup(pg);
                }
            }
        }
        return result;
    }

    /**
     * The lines of a product list per distribution point still open on the date (active) or closed
     * before it, with their amounts per weekday and the frequency and offset week of their delivery
     * scheme, which the exchange cart par works out the delivery week by.
     */
    @Override
    public List<StandardDeliveryLine> getStandardDeliveryLineForPLPD(long plpdId, Date minDate, boolean active) throws ServerArchipelException {
        String cond = active ? "and (sdl.dateinactive is null or sdl.dateinactive >= ?) " : "and (sdl.dateinactive is not null and sdl.dateinactive < ?) ";
        ArrayList<StandardDeliveryLine> result = lines(SELECT + "and sdl.productlistperdistribpoint_id = ? " + cond + ORDER, plpdId, minDate);
        try {
            fillAllAmounts(result, 0);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        fillDeliverySchemes(result);
        return result;
    }

    /** Sets the frequency and offset week of the lines' delivery schemes. */
    private static void fillDeliverySchemes(List<StandardDeliveryLine> lines) throws ServerArchipelException {
        for (StandardDeliveryLine sdl : lines) {
            if (sdl.getDeliveryScheme() != null) {
                for (Object[] row : obvatia.dal.SqlRows.rows("select FREQUENCY, OFFSETWEEK, CODE from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?",
                        sdl.getDeliveryScheme().getID())) {
                    sdl.getDeliveryScheme().setFrequency(obvatia.dal.SqlRows.toInt(row[0]));
                    sdl.getDeliveryScheme().setOffsetWeek(obvatia.dal.SqlRows.toInt(row[1]));
                    sdl.getDeliveryScheme().setCode(obvatia.dal.SqlRows.toStr(row[2]));
                }
            }
        }
    }

    /** A line for the product list of the product on each standard delivery of the department that lacks one. */
    @Override
    public void createNotExistingSDL(long customerId, long plantId, long departmentId, long productId) throws ServerArchipelException {
        if (getStandardDeliveryLine(customerId, plantId, departmentId, productId, today()) != null) {
            return;
        }
        ArrayList<Long> plpds = ids("select plpd.productlistperdistribpoint_id from PRODUCTLISTPERDISTRIBPOINT plpd "
                + "join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = plpd.productlistpercustomer_id "
                + "join DISTRIBUTIONPOINT dp on dp.distributionpoint_id = plpd.distributionpoint_id "
                + "where plpc.product_id = ? and dp.department_id = ?", productId, departmentId);
        for (Long plpdId : plpds) {
            long sdId = queryLong("select min(sd.standarddelivery_id) from STANDARDDELIVERY sd, PRODUCTLISTPERDISTRIBPOINT plpd "
                    + "where sd.distributionpoint_id = plpd.distributionpoint_id and plpd.productlistperdistribpoint_id = ?", plpdId);
            if (sdId <= 0) {
                continue;
            }
            StandardDeliveryLine sdl = new StandardDeliveryLine();
            sdl.setStandardDelivery(new StandardDelivery(sdId));
            sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(plpdId));
            sdl.setDateActive(today());
            create(sdl);
        }
    }

    /** Here the first id is the product list per distribution point of the line. */
    @Override
    public StandardDeliveryLine getStandardDeliveryLine(long customerId, Date dateActive, boolean useDeleted) throws ServerArchipelException {
        if (useDeleted) {
            return first(lines(SELECT + "and sdl.productlistperdistribpoint_id = ? " + ORDER, customerId));
        }
        return first(lines(SELECT + "and sdl.productlistperdistribpoint_id = ? " + ACTIVE_ON + ORDER, customerId, dateActive, dateActive));
    }

    /** Here the id is the product list per distribution point whose open lines end on the new date. */
    @Override
    public void updateDateInactiveOnStandardDeliveryLines(long customerId, Date newDateInactive, boolean forUnlimitedTempStop, Date todayDate)
            throws ServerArchipelException {
        update("update STANDARDDELIVERYLINE set dateinactive = ? where productlistperdistribpoint_id = ? "
                + "and (dateinactive is null or dateinactive > ?)", newDateInactive, customerId, newDateInactive);
    }

    @Override
    public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(long productSizeId, long productDefinitionId,
            long finishingMethodId, long distributionPointId) throws ServerArchipelException {
        long id = queryLong("select min(sdl.deliveryscheme_id) from STANDARDDELIVERYLINE sdl, STANDARDDELIVERY sd, PRODUCTLISTPERDISTRIBPOINT plpd "
                + "left join PRODUCTLISTPERCUSTOMER plpc on plpc.productlistpercustomer_id = plpd.productlistpercustomer_id where "
                + "sd.standarddelivery_id = sdl.standarddelivery_id and sd.distributionpoint_id = ? and sdl.deliveryscheme_id is not null "
                + "and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id and coalesce(plpd.product_id, plpc.product_id) = ? "
                + "and coalesce(plpd.sizedefinition_id, plpc.sizedefinition_id) = ? and coalesce(plpd.finishingmethod_id, plpc.finishingmethod_id) = ? "
                + "and (sdl.dateinactive is null or sdl.dateinactive >= ?)", distributionPointId, productSizeId, productDefinitionId, finishingMethodId,
                today());
        return id > 0 ? new DeliveryScheme(id) : null;
    }

    @Override
    public long getAllSDLAmountInInterval(long customerId, long plantId, long departmentId, long productId, Date startDate, Date endDate)
            throws ServerArchipelException {
        long total = 0;
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        while (!c.getTime().after(endDate)) {
            total += getStandardAmount(customerId, plantId, departmentId, productId, new Date(c.getTimeInMillis()), false);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return total;
    }

    @Override
    public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(long plpcId, Date date) throws ServerArchipelException {
        return lines(SELECT + "and plpd.productlistpercustomer_id = ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) " + ORDER,
                plpcId, date);
    }

    @Override
    public List<StandardDeliveryLine> getStandardDeliveryLineList(long plpd, Date endDate) throws ServerArchipelException {
        return lines(SELECT + "and sdl.productlistperdistribpoint_id = ? and sdl.dateactive <= ? " + ORDER, plpd, endDate);
    }

    @Override
    public void updateSDLsForQuitPLPC(Date yesterdayDateNoLatest, long plpcId) throws ServerArchipelException {
        update("update STANDARDDELIVERYLINE set dateinactive = ? where (dateinactive is null or dateinactive > ?) and productlistperdistribpoint_id in "
                + "(select productlistperdistribpoint_id from PRODUCTLISTPERDISTRIBPOINT where productlistpercustomer_id = ?)",
                yesterdayDateNoLatest, yesterdayDateNoLatest, plpcId);
    }

    // ------------------------------------------------------------------ helpers

    private static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Date(c.getTimeInMillis());
    }

    /** 1 = Monday .. 7 = Sunday. */
    private static long weekDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    private static StandardDeliveryLine first(List<StandardDeliveryLine> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
        if (id > 0) {
            stmt.setLong(index, id);
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
    }

    private ArrayList<StandardDeliveryLine> lines(String sql, Object... params) throws ServerArchipelException {
        ArrayList<StandardDeliveryLine> result = new ArrayList<StandardDeliveryLine>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine();
                read(rs, sdl);
                result.add(sdl);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private long count(String select, Object... params) throws ServerArchipelException {
        return queryLong("select count(*) from (" + select + ") x", params);
    }

    private ArrayList<Long> ids(String sql, Object... params) throws ServerArchipelException {
        ArrayList<Long> result = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private long queryLong(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0L;
    }

    private int update(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }
}
