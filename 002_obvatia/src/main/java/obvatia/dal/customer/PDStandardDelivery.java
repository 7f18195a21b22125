package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence of standard deliveries (STANDARDDELIVERY): one per distribution point of a customer,
 * with its transport articles, sterile/clean return, corrections and linen reduction. The lines
 * (STANDARDDELIVERYLINE, amounts per day in STANDARDDELIVERYAMOUNT) hang below a standard delivery
 * through the product list per distribution point.
 */
@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> implements IPDStandardDelivery {

    /**
     * readDataIntoObject reads these columns in this order: 18 of STANDARDDELIVERY, then
     * dp.department_id, dp.combinedtransportationnr and d.customer_id, 21 in all. A column added
     * here must be added there at the same place.
     */
    private static final String FIELDS = "sd.standarddelivery_id, sd.distributionpoint_id, sd.plantdepartment_id, sd.transportarticle_id, "
            + "sd.sequencenumber, sd.deliversterile, sd.cleanreturn, sd.generatingzerolines, sd.numberoftransportarticles, sd.lastpackingdate, "
            + "sd.correctshortages, sd.correctoverdeliveries, sd.truckloadposition, sd.linenreduction, sd.weighingcategory_id, "
            + "sd.maxdaysbeforetogenpackn, sd.systemuser_id, sd.timestamp, dp.department_id, dp.combinedtransportationnr, d.customer_id";

    /** Standard deliveries with their distribution point and department. */
    private static final String SELECT = "select " + FIELDS + " from STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp, DEPARTMENT d "
            + "where dp.distributionpoint_id = sd.distributionpoint_id and d.department_id = dp.department_id ";

    /** The amount of the active standard delivery lines of a product on a weekday. */
    private static final String LINE_AMOUNTS = " from STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp, DEPARTMENT d, STANDARDDELIVERYLINE sdl, "
            + "PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc, STANDARDDELIVERYAMOUNT sda "
            + "where dp.distributionpoint_id = sd.distributionpoint_id and d.department_id = dp.department_id "
            + "and sdl.standarddelivery_id = sd.standarddelivery_id and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
            + "and plpc.productlistpercustomer_id = plpd.productlistpercustomer_id and sda.standarddeliveryline_id = sdl.standarddeliveryline_id "
            + "and d.customer_id = ? and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive > ?) ";

    public PDStandardDelivery() {
        TABLENAME = "STANDARDDELIVERY";
        TABLENAME_ID = "STANDARDDELIVERY_ID";
        // CREATE binds these 18 columns in this order: id first, then the 17 bindFields writes.
        // getParams(18) must match the count.
        TABLE_FIELDS = "standarddelivery_id,distributionpoint_id,plantdepartment_id,transportarticle_id,sequencenumber,deliversterile,cleanreturn,"
                + "generatingzerolines,numberoftransportarticles,lastpackingdate,correctshortages,correctoverdeliveries,truckloadposition,"
                + "linenreduction,weighingcategory_id,maxdaysbeforetogenpackn,systemuser_id,timestamp";
        CREATE = "insert into STANDARDDELIVERY (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
        // Same order as bindFields without the id, which comes last as parameter 18.
        STORE = "update STANDARDDELIVERY set distributionpoint_id = ?, plantdepartment_id = ?, transportarticle_id = ?, sequencenumber = ?, "
                + "deliversterile = ?, cleanreturn = ?, generatingzerolines = ?, numberoftransportarticles = ?, lastpackingdate = ?, "
                + "correctshortages = ?, correctoverdeliveries = ?, truckloadposition = ?, linenreduction = ?, weighingcategory_id = ?, "
                + "maxdaysbeforetogenpackn = ?, systemuser_id = ?, timestamp = ? where standarddelivery_id = ?";
        LOAD = SELECT + "and sd.standarddelivery_id = ?";
        REMOVE = "delete from STANDARDDELIVERY where standarddelivery_id = ?";
        // Reads the row's user and timestamp while locking the row.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STANDARDDELIVERY where standarddelivery_id = ? for update";
    }

    // ------------------------------------------------------------------ persistence

    private int bindFields(PreparedStatement stmt, int index, StandardDelivery sd, long sysUserID) throws SQLException {
        // Binds the 17 columns after the id in TABLE_FIELDS order and returns the next index. In
        // create it fills 2 to 18 and returns 19; in store it fills 1 to 17 and returns 18, the
        // index of the id. Missing references and ids of 0 or less are bound as NULL.
        setId(stmt, index++, sd.getDistributionPoint() == null ? 0 : sd.getDistributionPoint().getID());
        setId(stmt, index++, sd.getPlantDepartment() == null ? 0 : sd.getPlantDepartment().getID());
        setId(stmt, index++, sd.getTransportArticle() == null ? 0 : sd.getTransportArticle().getID());
        stmt.setInt(index++, sd.getSequenceNumber());
        // Flags are written as "Y" or "N" and read back with "Y".equals, so any other stored value
        // reads as false.
        stmt.setString(index++, sd.isDeliverSterile() ? "Y" : "N");
        stmt.setString(index++, sd.isCleanReturn() ? "Y" : "N");
        stmt.setString(index++, sd.isGeneratingZeroLines() ? "Y" : "N");
        stmt.setInt(index++, sd.getNumberOfTransportArticles());
        stmt.setDate(index++, sd.getLastPackingDate());
        stmt.setString(index++, sd.isCorrectShortages() ? "Y" : "N");
        stmt.setString(index++, sd.isCorrectOverDeliveries() ? "Y" : "N");
        stmt.setString(index++, sd.getTruckLoadPosition());
        stmt.setInt(index++, sd.getLinenReduction());
        setId(stmt, index++, sd.getWeighingCategory() == null ? 0 : sd.getWeighingCategory().getID());
        stmt.setInt(index++, sd.getMaxDaysBeforeToGenPackN());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
        // The object carries the new id from here on, even if the insert then fails.
        long id = getTableNextID(Transaction.getConnection(), TABLENAME);
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, 2, obj, sysUserID);
        // execute gives no row count, so nothing checks how many rows the insert wrote.
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
        int index = bindFields(stmt, 1, obj, sysUserID);
        stmt.setLong(index, obj.getID());
        // Zero updated rows means the row is gone, which is reported as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, StandardDelivery obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readDataIntoObject(rs, obj, 1);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the FIELDS columns starting at idx (the standard delivery, its distribution point with
     * department and customer ids); returns the index after the last one read.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, StandardDelivery sd, int idx) throws SQLException {
        sd.setID(rs.getLong(idx++));
        DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
        sd.setDistributionPoint(dp);
        long plantDepartmentID = rs.getLong(idx++);
        // A NULL id reads as 0 and gives a null reference; the same holds for the transport
        // article and weighing category.
        sd.setPlantDepartment(plantDepartmentID > 0 ? new PlantDepartment(plantDepartmentID) : null);
        long transportArticleID = rs.getLong(idx++);
        sd.setTransportArticle(transportArticleID > 0 ? new TransportArticle(transportArticleID) : null);
        // Sequence number and number of transport articles are written with setInt but read with
        // getByte, so they have to stay within -128 to 127.
        sd.setSequenceNumber(rs.getByte(idx++));
        sd.setDeliverSterile("Y".equals(rs.getString(idx++)));
        sd.setCleanReturn("Y".equals(rs.getString(idx++)));
        sd.setGeneratingZeroLines("Y".equals(rs.getString(idx++)));
        sd.setNumberOfTransportArticles(rs.getByte(idx++));
        sd.setLastPackingDate(rs.getDate(idx++));
        sd.setCorrectShortages("Y".equals(rs.getString(idx++)));
        sd.setCorrectOverDeliveries("Y".equals(rs.getString(idx++)));
        sd.setTruckLoadPosition(rs.getString(idx++));
        sd.setLinenReduction(rs.getInt(idx++));
        long weighingCategoryID = rs.getLong(idx++);
        sd.setWeighingCategory(weighingCategoryID > 0 ? new WeighingCategory(weighingCategoryID) : null);
        sd.setMaxDaysBeforeToGenPackN(rs.getInt(idx++));
        sd.setSystemUserID(rs.getLong(idx++));
        sd.setTimestamp(rs.getTimestamp(idx++));
        Department department = new Department(rs.getLong(idx++));
        // The combined transportation number is put on both the distribution point and the
        // standard delivery.
        int combinedTransportationNr = rs.getInt(idx++);
        dp.setCombinedTransportationNr(combinedTransportationNr);
        sd.setCombinedTransportationNr(combinedTransportationNr);
        department.setCustomer(new Customer(rs.getLong(idx++)));
        dp.setDepartment(department);
        return idx;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, StandardDelivery po, int idx, boolean loadAll) throws SQLException {
        // loadAll changes nothing; every read is the same.
        return readDataIntoObject(rs, po, idx);
    }

    @Override
    public ArrayList<StandardDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // The criteria are added after SELECT's join conditions. query binds them from index 1,
        // since no other parameters come first.
        return query(SELECT + (where != null ? "and " + where : "") + " order by d.customer_id, sd.sequencenumber, sd.standarddelivery_id", sc);
    }

    // ------------------------------------------------------------------ collections of a customer

    @Override
    public List<StandardDelivery> getCollection(long customerOrBuId, boolean active) throws ServerArchipelException {
        // Defaults: no plant filter (-1), no row limit, no criteria.
        return getCollection(customerOrBuId, active, false, -1L, 0, null);
    }

    @Override
    public List<StandardDelivery> getCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines, long customerPlantId)
            throws ServerArchipelException {
        return getCollection(customerOrBuId, active, includeStandardDeliveryLines, customerPlantId, 0, null);
    }

    @Override
    public List<StandardDelivery> getCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines, long customerPlantId,
            int noOfRows) throws ServerArchipelException {
        return getCollection(customerOrBuId, active, includeStandardDeliveryLines, customerPlantId, noOfRows, null);
    }

    /**
     * The standard deliveries of the customer (only those of active distribution points when
     * <code>active</code>), of the plant of their plant department when customerPlantId is above
     * 0, at most noOfRows when above 0, narrowed by the selection criteria. A StandardDelivery
     * carries no line list, so includeStandardDeliveryLines loads nothing more.
     */
    @Override
    public List<StandardDelivery> getCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines, long customerPlantId,
            int noOfRows, SelectionCriteria selectionCriteria) throws ServerArchipelException {
        return dynamicGetCollection(customerOrBuId, active, includeStandardDeliveryLines, customerPlantId, noOfRows, selectionCriteria);
    }

    @Override
    public ArrayList dynamicGetCollection(long customerOrBuId, boolean active, boolean includeStandardDeliveryLines, long customerPlantId,
            int noOfRows, SelectionCriteria selectionCriteria) throws ServerArchipelException {
        String where = selectionCriteria == null ? null : getSQLWhere(selectionCriteria);
        // Placeholders are bound in the order they are appended: customer at 1, plant at 2 when
        // above 0, then the criteria. Changing the order of the appends means changing the binds
        // below.
        StringBuilder sql = new StringBuilder(SELECT).append("and d.customer_id = ").append("? ");
        if (active) {
            sql.append("and dp.active = 'Y' ");
        }
        if (customerPlantId > 0) {
            sql.append("and sd.plantdepartment_id in (select pd.plantdepartment_id from PLANTDEPARTMENT pd where pd.plant_id = ?) ");
        }
        if (where != null) {
            sql.append("and ").append(where).append(' ');
        }
        sql.append("order by sd.sequencenumber, sd.standarddelivery_id");
        if (noOfRows > 0) {
            // The limit is written into the SQL as a number, after the ordering, so the first rows
            // by sequence number are kept.
            sql.append(" fetch first ").append(noOfRows).append(" rows only");
        }
        ArrayList<StandardDelivery> result = new ArrayList<StandardDelivery>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql.toString());
            int index = 1;
            stmt.setLong(index++, customerOrBuId);
            if (customerPlantId > 0) {
                stmt.setLong(index++, customerPlantId);
            }
            if (where != null) {
                // The criteria bind from the index after the customer and plant parameters.
                doBindVariables(index, stmt, selectionCriteria);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDelivery sd = new StandardDelivery();
                readDataIntoObject(rs, sd, 1);
                result.add(sd);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The standard deliveries of the distribution point in the order of their sequence number (the
     * stop order of the deliveries); ContractMgr.getAllSequencesStandardDelivery passes the point,
     * whose delivery of a sequence getDeliveryStandard then gives.
     */
    @Override
    public ArrayList getAllSequences(long distributionPointId) throws ServerArchipelException {
        // With no criteria, only the point id is bound.
        return query(SELECT + "and sd.distributionpoint_id = ? order by sd.sequencenumber, sd.standarddelivery_id", null, distributionPointId);
    }

    /**
     * The standard deliveries of the customer for the packing notes, within the packing department
     * code range (a null or empty code leaves that side open) and the department and distribution
     * point number ranges (0 or less leaves that side open). With a date only the active
     * distribution points count, and the customer must be active on it unless
     * includeInactiveCustomer.
     */
    @Override
    public ArrayList<StandardDelivery> getStandardDeliveries(long customerId, Date date, boolean includeInactiveCustomer, String minPackingDepartmentCode,
            String maxPackingDepartmentCode, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
            boolean truckPosSort, long deliveryPoint) throws ServerArchipelException {
        StringBuilder sql = new StringBuilder(SELECT);
        List<Object> params = new ArrayList<Object>();
        if (customerId > 0) {
            sql.append("and d.customer_id = ? ");
            params.add(customerId);
        }
        if (date != null) {
            sql.append("and dp.active = 'Y' ");
            if (!includeInactiveCustomer) {
                // The date is bound only on this path. A customer with an inactive date on or
                // before the date is left out.
                sql.append("and exists (select 1 from CUSTOMER c where c.customer_id = d.customer_id and c.active = 'Y' "
                        + "and (c.dateinactive is null or c.dateinactive > ?)) ");
                params.add(date);
            }
        }
        // Added only when at least one code is non-empty. nvl opens a side whose bound is null.
        // With a code range, standard deliveries without a plant department drop out, since the
        // exists needs a matching PLANTDEPARTMENT row.
        if ((minPackingDepartmentCode != null && minPackingDepartmentCode.length() > 0) || (maxPackingDepartmentCode != null && maxPackingDepartmentCode.length() > 0)) {
            sql.append("and exists (select 1 from PLANTDEPARTMENT pd where pd.plantdepartment_id = sd.plantdepartment_id "
                    + "and pd.code between nvl(?, pd.code) and nvl(?, pd.code)) ");
            params.add(minPackingDepartmentCode);
            params.add(maxPackingDepartmentCode);
        }
        // Each bound is bound twice, once for the "? <= 0" test and once for the comparison;
        // params below must follow this order. For example, min 0 and max 50 keep department
        // numbers up to 50.
        sql.append("and (? <= 0 or d.departmentnumber >= ?) and (? <= 0 or d.departmentnumber <= ?) "
                + "and (? <= 0 or dp.distributionpointnumber >= ?) and (? <= 0 or dp.distributionpointnumber <= ?) ");
        params.addAll(java.util.Arrays.<Object>asList(minDepartmentCode, minDepartmentCode, maxDepartmentCode, maxDepartmentCode,
                minDistributionPointNo, minDistributionPointNo, maxDistributionPointNo, maxDistributionPointNo));
        if (deliveryPoint > 0) {
            sql.append("and dp.deliverypoint_id = ? ");
            params.add(deliveryPoint);
        }
        sql.append("order by d.customer_id, sd.sequencenumber, sd.standarddelivery_id");
        // params.toArray keeps the order in which the conditions were appended.
        return query(sql.toString(), null, params.toArray());
    }

    @Override
    public ArrayList getDeliveryStandardsForPackingNote(long customerId, int weekday, Date today) throws ServerArchipelException {
        // No plant (-1), only deliveries with a line amount on the weekday, no row limit.
        return deliveryStandardsOfCustomer(customerId, weekday, today, -1L, true, 0, true);
    }

    /**
     * The first standard delivery of the customer (lowest sequence number); -1 when it has none.
     */
    @Override
    public long getDeliveryStandardForCustomer(long customerId) throws ServerArchipelException {
        // The lowest sequence number wins, and the lower id breaks ties.
        StandardDelivery sd = first(query(SELECT + "and d.customer_id = ? order by sd.sequencenumber, sd.standarddelivery_id", null, customerId));
        return sd == null ? -1L : sd.getID();
    }

    @Override
    public StandardDelivery getDeliveryStandard(long distributionPointId, byte sequenceNumber) throws ServerArchipelException {
        return getDeliveryStandard(distributionPointId, sequenceNumber, true);
    }

    /**
     * The standard delivery of the distribution point with the sequence number (of an active
     * distribution point when onlyActiveDeliveryStandards). Null when there is none.
     */
    @Override
    public StandardDelivery getDeliveryStandard(long distributionPointId, byte sequenceNumber, boolean onlyActiveDeliveryStandards) throws ServerArchipelException {
        // The byte sequence number is bound as an int.
        return first(query(SELECT + "and sd.distributionpoint_id = ? and sd.sequencenumber = ? " + (onlyActiveDeliveryStandards ? "and dp.active = 'Y' " : "")
                + "order by sd.standarddelivery_id", null, distributionPointId, (int) sequenceNumber));
    }

    /**
     * The product of the first line (by line id) of the standard delivery; -1 when it has no
     * lines.
     */
    @Override
    public long getFirstProductOfDeliveryStandard(long standardDeliveryId, byte gender) throws ServerArchipelException {
        // gender does not narrow the lines. A NULL or missing product reads as 0 and gives -1.
        long id = queryLong("select plpc.product_id from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc "
                + "where sdl.standarddelivery_id = ? and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
                + "and plpc.productlistpercustomer_id = plpd.productlistpercustomer_id order by sdl.standarddeliveryline_id fetch first 1 rows only",
                standardDeliveryId);
        return id > 0 ? id : -1L;
    }

    /**
     * The standard delivery of the distribution point; -1 when it has none.
     */
    @Override
    public long getDeliveryStandardForDistributionPoint(long distPointId) throws ServerArchipelException {
        // min() gives one NULL row when the point has none, which reads as 0 and becomes -1.
        // Several deliveries give the lowest id.
        long id = queryLong("select min(standarddelivery_id) from STANDARDDELIVERY where distributionpoint_id = ?", distPointId);
        return id > 0 ? id : -1L;
    }

    /**
     * The standard delivery with only its distribution point, department and customer ids.
     */
    @Override
    public PersistentObject getStandardDeliveryMinInfoForWeb(long standardDeliveryId) throws ServerArchipelException {
        // LOAD's only parameter is the standard delivery id.
        return first(query(LOAD, null, standardDeliveryId));
    }

    /**
     * Completes a line with its standard delivery (with distribution point, department and
     * customer).
     */
    @Override
    public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
        if (sdl == null) {
            return null;
        }
        // The line's own standard delivery is used when set; otherwise it is looked up by the line
        // id. A line that is not found gives 0, no delivery is found, and sdl comes back
        // unchanged.
        long sdID = sdl.getStandardDelivery() != null ? sdl.getStandardDelivery().getID()
                : queryLong("select standarddelivery_id from STANDARDDELIVERYLINE where standarddeliveryline_id = ?", sdl.getID());
        StandardDelivery sd = first(query(LOAD, null, sdID));
        if (sd != null) {
            sdl.setStandardDelivery(sd);
        }
        return sdl;
    }

    /**
     * The code of the transport article of the standard delivery of the distribution point that
     * delivers the article (size and finishing method: any when not above 0), as the Luumaki export
     * (DeliveryMgr.getSortBatchContentsForLuumakiExport) passes them: point, product, size,
     * finishing method; null when there is none.
     */
    @Override
    public String getTransportArticleForLuumakiExport(long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId)
            throws ServerArchipelException {
        // With several matching deliveries the lowest code is returned. When none match, min()
        // gives NULL, which comes back as null.
        return queryString("select min(ta.code) from STANDARDDELIVERY sd, TRANSPORTARTICLE ta "
                + "where ta.transportarticle_id = sd.transportarticle_id and sd.distributionpoint_id = ? "
                + "and exists (select 1 from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT plpd "
                + "where sdl.standarddelivery_id = sd.standarddelivery_id and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
                + "and plpd.product_id = ? and (? <= 0 or plpd.sizedefinition_id = ?) and (? <= 0 or plpd.finishingmethod_id = ?))",
                distributionPointId, productId, sizeDefinitionId, sizeDefinitionId, finishingMethodId, finishingMethodId);
    }

    @Override
    public TransportArticle getTransportArticleForOutscanScreen(long id) throws ServerArchipelException {
        return loadTransportArticle(id);
    }

    @Override
    public TransportArticle getTransportArticleForOutscanPool(long id) throws ServerArchipelException {
        return loadTransportArticle(id);
    }

    private TransportArticle loadTransportArticle(long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select transportarticle_id, code, volumefactor, maxfillpercentage "
                    + "from TRANSPORTARTICLE where transportarticle_id = ?");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                TransportArticle ta = new TransportArticle(rs.getLong(1));
                ta.setCode(rs.getString(2));
                ta.setVolumeFactor(rs.getDouble(3));
                ta.setMaxFillPercentage(rs.getInt(4));
                return ta;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * The number of transport articles of the standard delivery of the distribution point (the
     * delivery manager passes the point; at least 1, one sticker each).
     */
    @Override
    public int getNoOfTransportArticlesForPrintingStickers(long distributionPointId) throws ServerArchipelException {
        // No standard delivery gives NULL, which reads as 0 and is raised to 1. A point whose
        // deliveries have 3 gives 3.
        return (int) Math.max(1L, queryLong("select max(numberoftransportarticles) from STANDARDDELIVERY where distributionpoint_id = ?",
                distributionPointId));
    }

    /**
     * The sum of the amounts of the active standard delivery lines of the product for the customer
     * (and department) on the weekday of the date, of the lines in the delivery scheme of the route
     * (the delivery manager passes customer, department, route, product and date).
     */
    @Override
    public int getStandardDelProductAmountSum(long customerId, long departmentId, long routeId, long productId, Date date)
            throws ServerArchipelException {
        // Without a date there is no weekday, so the sum is 0.
        if (date == null) {
            return 0;
        }
        // LINE_AMOUNTS takes customer, date, date first. Then come the day, and department,
        // product and route twice each for the "? <= 0" tests. Here a line counts when dateactive
        // <= date and dateinactive > date, so the end date itself is excluded.
        // retrieveAllDeliveryStandards includes it.
        return (int) queryLong("select nvl(sum(sda.amount), 0)" + LINE_AMOUNTS + "and sda.day_id = ? and (? <= 0 or d.department_id = ?) "
                + "and (? <= 0 or plpc.product_id = ?) "
                + "and (? <= 0 or sdl.deliveryscheme_id in (select r.deliveryscheme_id from ROUTE r where r.route_id = ?))",
                customerId, date, date, ABSUtil.getABSDayOfWeek(date), departmentId, departmentId, productId, productId, routeId, routeId);
    }

    @Override
    public int getAmountStandardDelivery(long customerId, Date date, long plantId, long departmentId, long productId)
            throws ServerArchipelException {
        if (date == null) {
            return 0;
        }
        // Same binding order as getStandardDelProductAmountSum, with the plant narrowing through
        // its plant departments instead of the route.
        return (int) queryLong("select nvl(sum(sda.amount), 0)" + LINE_AMOUNTS + "and sda.day_id = ? and (? <= 0 or d.department_id = ?) "
                + "and (? <= 0 or plpc.product_id = ?) "
                + "and (? <= 0 or sd.plantdepartment_id in (select pd.plantdepartment_id from PLANTDEPARTMENT pd where pd.plant_id = ?))",
                customerId, date, date, ABSUtil.getABSDayOfWeek(date), departmentId, departmentId, productId, productId, plantId, plantId);
    }

    /**
     * The products (ids, Long) with an amount on the active standard delivery lines of the
     * customer on the weekday of the date.
     */
    @Override
    public ArrayList getAllStandardDeliveryScansForOutscanSort(Date date, long customerId, long plantId, long departmentId, long productId)
            throws ServerArchipelException {
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select distinct plpc.product_id" + LINE_AMOUNTS
                    + "and sda.day_id = ? and sda.amount > 0 and (? <= 0 or d.department_id = ?) and (? <= 0 or plpc.product_id = ?) "
                    + "and (? <= 0 or sd.plantdepartment_id in (select pd.plantdepartment_id from PLANTDEPARTMENT pd where pd.plant_id = ?)) "
                    + "order by plpc.product_id");
            // The order must match the placeholders: LINE_AMOUNTS's three, then the day and the
            // three optional filters twice each.
            DbUtils.bind(stmt, customerId, date, date, ABSUtil.getABSDayOfWeek(date), departmentId, departmentId, productId, productId, plantId, plantId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void loadDetailsForConsumptionPoint(PersistentObject pO) throws ServerArchipelException {
        loadDetailsForConsumptionPoint(pO, -1L);
    }

    /**
     * Fills a standard delivery (or a distribution point's standard delivery, looked up by the
     * point id) from the database; the plant narrows it to the plant's plant departments when
     * above 0.
     */
    @Override
    public void loadDetailsForConsumptionPoint(PersistentObject pO, long plantId) throws ServerArchipelException {
        StandardDelivery found = null;
        if (pO instanceof StandardDelivery) {
            found = first(query(LOAD, null, pO.getID()));
        } else if (pO instanceof DistributionPoint) {
            // The plant id is added as the second parameter only when the plant condition is
            // appended.
            found = first(query(SELECT + "and sd.distributionpoint_id = ? " + (plantId > 0
                    ? "and sd.plantdepartment_id in (select pd.plantdepartment_id from PLANTDEPARTMENT pd where pd.plant_id = " + "?) " : "")
                    + "order by sd.standarddelivery_id", null, plantId > 0 ? new Object[] { pO.getID(), plantId } : new Object[] { pO.getID() }));
        }
        // When nothing is found, pO is left unchanged.
        if (found == null) {
            return;
        }
        if (pO instanceof StandardDelivery) {
            copy(found, (StandardDelivery) pO);
        }
    }

    /**
     * Links the standard deliveries of the customer without plant department to the plant
     * department.
     */
    @Override
    public void updateStandardDeliveryPlantDepartmentForCustomer(long customerId, long plpdId) throws ServerArchipelException {
        // nvl covers both NULL and 0, so existing links to a plant department are kept. Every
        // distribution point of the customer counts, active or not.
        update("update STANDARDDELIVERY set plantdepartment_id = ? where nvl(plantdepartment_id, 0) = 0 and distributionpoint_id in "
                + "(select dp.distributionpoint_id from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id "
                + "and d.customer_id = ?)", plpdId, customerId);
    }

    /**
     * Description, number of the distribution point and name of the customer of the standard
     * delivery; empty when it does not exist.
     */
    @Override
    public ArrayList getInfoForLog(long id) throws ServerArchipelException {
        // Holds three strings in order: description, point number (read as a string) and customer
        // name. The list is empty when the delivery does not exist.
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select dp.description, dp.distributionpointnumber, c.name "
                    + "from STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp, DEPARTMENT d, CUSTOMER c where sd.standarddelivery_id = ? "
                    + "and dp.distributionpoint_id = sd.distributionpoint_id and d.department_id = dp.department_id and c.customer_id = d.customer_id");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result.add(rs.getString(1));
                result.add(rs.getString(2));
                result.add(rs.getString(3));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The latest created standard delivery of the plant department (customers may be inactive);
     * null when there is none.
     */
    @Override
    public PersistentObject getDeliveryStandardforPLPD(long plpdId) throws ServerArchipelException {
        // create, store and updateSDForPlannedData all write the timestamp, so this gives the most
        // recently written delivery. The higher id breaks ties.
        return first(query(SELECT + "and sd.plantdepartment_id = ? order by sd.timestamp desc, sd.standarddelivery_id desc", null, plpdId));
    }

    @Override
    public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay, Date date, long plantId) throws ServerArchipelException {
        // Without line data, no row limit.
        return deliveryStandardsOfCustomer(customerId, weekDay, date, plantId, true, 0, false);
    }

    @Override
    public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay, Date date, long plantId, boolean includeDeliveries)
            throws ServerArchipelException {
        return deliveryStandardsOfCustomer(customerId, weekDay, date, plantId, includeDeliveries, 0, false);
    }

    /** The reason code does not narrow standard deliveries. */
    @Override
    public ArrayList getAllDeliveryStandardsFor(long customerId, int weekDay, Date date, long plantId, boolean includeDeliveries, int noOfRows,
            ReasonCode reasonCode) throws ServerArchipelException {
        // Only includeDeliveries and noOfRows narrow the result.
        return deliveryStandardsOfCustomer(customerId, weekDay, date, plantId, includeDeliveries, noOfRows, false);
    }

    /**
     * The standard deliveries with the sequence number (every one when 0 or less) of the
     * distribution point, with their lines as retrieveAllDeliveryStandards gives them: the delivery
     * manager's copy of the standard delivery passes distribution point, sequence, date, business
     * unit, excludeTM3, the billing method to skip, reason code and addRQA.
     */
    @Override
    public ArrayList getAllDeliveryStandardsFor(long distributionPointId, int sequence, Date date, long businessUnitId, boolean excludeTM3,
            int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException {
        ArrayList<StandardDelivery> result = new ArrayList<StandardDelivery>();
        // All deliveries of the point are loaded with their lines first and filtered by sequence
        // afterwards.
        for (StandardDelivery sd : retrieveAllDeliveryStandards(distributionPointId, date, businessUnitId, excludeTM3, plpcToBeSkipped, reasonCode,
                addRQA)) {
            if (sequence <= 0 || sd.getSequenceNumber() == sequence) {
                result.add(sd);
            }
        }
        return result;
    }

    /**
     * The standard deliveries of the active distribution points of the customer that have an
     * active line on the date with an amount on the weekday (every weekday when weekDay is 0 or
     * less); without includeDeliveries also those without such a line.
     */
    private ArrayList deliveryStandardsOfCustomer(long customerId, int weekDay, Date date, long plantId, boolean includeDeliveries, int noOfRows,
            boolean includeStandardDeliveryLines) throws ServerArchipelException {
        SelectionCriteria none = null;
        // active=true keeps only active distribution points. The plant id narrows by plant
        // department when above 0.
        List<StandardDelivery> all = getCollection(customerId, true, includeStandardDeliveryLines, plantId, 0, none);
        ArrayList result = new ArrayList();
        for (StandardDelivery sd : all) {
            // The limit counts kept deliveries, so at most noOfRows are returned.
            if (noOfRows > 0 && result.size() >= noOfRows) {
                break;
            }
            // Without includeDeliveries or without a date every delivery is kept. Otherwise one
            // count query per delivery checks for an active line with an amount on the weekday.
            // The end date is excluded here too.
            if (!includeDeliveries || date == null || queryLong("select count(*) from STANDARDDELIVERYLINE sdl, STANDARDDELIVERYAMOUNT sda "
                    + "where sdl.standarddelivery_id = ? and sda.standarddeliveryline_id = sdl.standarddeliveryline_id "
                    + "and (? <= 0 or sda.day_id = ?) and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive > ?)",
                    sd.getID(), weekDay, weekDay, date, date) > 0) {
                result.add(sd);
            }
        }
        return result;
    }

    /**
     * The standard deliveries of the (active) distribution point, as the zero lines of the
     * delivery manager ask for them, each with its lines active on the date (all lines without a
     * date), loaded with their product line of the point: only those of product lists processed by
     * the business unit when above 0, without merchandise type 3 when excludeTM3, without billing
     * method plpcToBeSkipped when above 0; with addRQA a line carries the total in circulation of
     * its product list. A line without end date runs to the ABS max date. The reason code does not
     * narrow them.
     */
    @Override
    public ArrayList<StandardDelivery> retrieveAllDeliveryStandards(long distributionPointId, Date returnDate, long businessUnitId,
            boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException {
        IPDStandardDeliveryLine pdLine = getPD(IPDStandardDeliveryLine.class);
        ArrayList<StandardDelivery> result = query(SELECT + "and sd.distributionpoint_id = ? and dp.active = 'Y' "
                + "order by sd.sequencenumber, sd.standarddelivery_id", null, distributionPointId);
        for (StandardDelivery sd : result) {
            // One line query per delivery, then one pdLine.load per line.
            StringBuilder sql = new StringBuilder("select sdl.standarddeliveryline_id, plpc.totalincirculation from STANDARDDELIVERYLINE sdl, "
                    + "PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc where sdl.standarddelivery_id = ? "
                    + "and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id "
                    + "and plpc.productlistpercustomer_id = plpd.productlistpercustomer_id ");
            List<Object> params = new ArrayList<Object>();
            params.add(sd.getID());
            if (returnDate != null) {
                // Here the end date itself still counts as active. Without a return date, lines of
                // every date are taken.
                sql.append("and sdl.dateactive <= ? and (sdl.dateinactive is null or sdl.dateinactive >= ?) ");
                params.add(returnDate);
                params.add(returnDate);
            }
            if (businessUnitId > 0) {
                // Lines with no processing business unit are always included.
                sql.append("and (plpc.processbusinessunit_id is null or plpc.processbusinessunit_id = ?) ");
                params.add(businessUnitId);
            }
            if (excludeTM3) {
                sql.append("and plpc.product_id not in (select p.product_id from PRODUCT p where p.typeofmerchandise = 3) ");
            }
            if (plpcToBeSkipped > 0) {
                // A product list with a NULL billing method is dropped as well, since <> with NULL
                // is never true in SQL.
                sql.append("and plpc.billingmethod <> ? ");
                params.add(plpcToBeSkipped);
            }
            ArrayList<StandardDeliveryLine> lines = new ArrayList<StandardDeliveryLine>();
            for (Object[] r : SqlRows.rows(sql.append("order by sdl.standarddeliveryline_id").toString(), params.toArray())) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(SqlRows.toLong(r[0]));
                pdLine.load(sdl);
                if (sdl.getDateInactive() == null) {
                    // Callers never see a null end date on these lines.
                    sdl.setDateInactive(ABSUtil.getABSMaxDate());
                }
                if (addRQA) {
                    sdl.setRqaDTO(SqlRows.toInt(r[1]));
                }
                lines.add(sdl);
            }
            sd.setAllStandardDeliveryHistories(lines);
        }
        return result;
    }

    /**
     * Marks the standard deliveries of the customer as changed (new timestamp), so the planned
     * data is calculated again from them.
     */
    @Override
    public void updateSDForPlannedData(long customerid) throws ServerArchipelException {
        // Only the timestamp changes, on every delivery of every distribution point of the
        // customer, active or not.
        update("update STANDARDDELIVERY set timestamp = ? where distributionpoint_id in (select dp.distributionpoint_id "
                + "from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id and d.customer_id = ?)",
                new Timestamp(System.currentTimeMillis()), customerid);
    }

    /**
     * The number of the customer's distribution points with the combined transportation number,
     * other than the one of the given standard delivery. The contract manager, the only caller,
     * passes the customer id first and the standard delivery id last.
     */
    @Override
    public int noOfCPSameCombinedTransportationNr(long customerID, int transportationNumber, long standardDeliveryID) throws ServerArchipelException {
        // Counts distribution points, not deliveries. The point that holds the given standard
        // delivery is left out. For example, with points P1 and P2 both on number 5 and the
        // delivery on P1, the answer is 1. An unknown delivery id counts every matching point.
        return (int) queryLong("select count(*) from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.department_id = dp.department_id "
                + "and d.customer_id = ? and dp.combinedtransportationnr = ? and not exists (select 1 from STANDARDDELIVERY sd "
                + "where sd.standarddelivery_id = ? and sd.distributionpoint_id = dp.distributionpoint_id)",
                customerID, transportationNumber, standardDeliveryID);
    }

    /**
     * The linen reduction of the standard delivery of the distribution point (the packing note
     * generator passes the point's id); a standard delivery has one linen reduction for every
     * weekday. 0 when the point has no standard delivery.
     */
    @Override
    public int getLinenReduction(long distributionPointID, int weekDay) throws ServerArchipelException {
        // weekDay does not narrow the query. With several deliveries on the point, the highest
        // reduction is returned.
        return (int) queryLong("select nvl(max(sd.linenreduction), 0) from STANDARDDELIVERY sd where sd.distributionpoint_id = ?",
                distributionPointID);
    }

    /**
     * The standard delivery amount of the product of the internet order line over amountOfDays
     * days from the date of its internet order.
     */
    @Override
    public int getStandardDeliveryAmountForIOL(long customerId, int amountOfDays, InternetOrderLine iol) throws ServerArchipelException {
        if (iol == null || iol.getProduct() == null) {
            return 0;
        }
        java.util.Date orderDate = iol.getInternetOrder() == null ? null : iol.getInternetOrder().getDate();
        // Without an order date, counting starts today.
        Date start = orderDate != null ? new Date(orderDate.getTime()) : new Date(System.currentTimeMillis());
        int total = 0;
        // At least the start day is counted. For example, amountOfDays 3 sums the start day and
        // the two days after; 0 or less counts only the start day. Each day is one query.
        for (int i = 0; i < Math.max(1, amountOfDays); i++) {
            // A plant and department of -1 do not narrow the amount.
            total += getAmountStandardDelivery(customerId, ABSUtil.getDatePlusDays(start, i), -1L, -1L, iol.getProduct().getID());
        }
        return total;
    }

    // ------------------------------------------------------------------ helpers

    private static void copy(StandardDelivery from, StandardDelivery to) {
        // The id is not copied, and the referenced objects are shared, not duplicated.
        to.setDistributionPoint(from.getDistributionPoint());
        to.setPlantDepartment(from.getPlantDepartment());
        to.setTransportArticle(from.getTransportArticle());
        to.setSequenceNumber(from.getSequenceNumber());
        to.setDeliverSterile(from.isDeliverSterile());
        to.setCleanReturn(from.isCleanReturn());
        to.setGeneratingZeroLines(from.isGeneratingZeroLines());
        to.setNumberOfTransportArticles(from.getNumberOfTransportArticles());
        to.setLastPackingDate(from.getLastPackingDate());
        to.setCorrectShortages(from.isCorrectShortages());
        to.setCorrectOverDeliveries(from.isCorrectOverDeliveries());
        to.setTruckLoadPosition(from.getTruckLoadPosition());
        to.setLinenReduction(from.getLinenReduction());
        to.setWeighingCategory(from.getWeighingCategory());
        to.setMaxDaysBeforeToGenPackN(from.getMaxDaysBeforeToGenPackN());
        to.setCombinedTransportationNr(from.getCombinedTransportationNr());
        to.setSystemUserID(from.getSystemUserID());
        to.setTimestamp(from.getTimestamp());
    }

    private static StandardDelivery first(List<StandardDelivery> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
        if (id > 0) {
            stmt.setLong(index, id);
        } else {
            // Ids of 0 or less are stored as NULL; readDataIntoObject turns NULL back into a null
            // reference.
            stmt.setNull(index, Types.NUMERIC);
        }
    }

    private ArrayList<StandardDelivery> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
        ArrayList<StandardDelivery> result = new ArrayList<StandardDelivery>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            // The criteria are bound after the positional params, so the caller must have appended
            // the where text of the same criteria after those placeholders.
            if (sc != null && getSQLWhere(sc) != null) {
                doBindVariables(params.length + 1, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDelivery sd = new StandardDelivery();
                readDataIntoObject(rs, sd, 1);
                result.add(sd);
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
            // Both no row and an SQL NULL come back as 0, so an empty count, sum or min reads as
            // 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled exception the result is 0.
        return 0L;
    }

    private String queryString(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            rs = stmt.executeQuery();
            // No row gives null.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    private void update(String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            DbUtils.bind(stmt, params);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
