package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOCountLine;
import obvatia.dto.garment.DTOMoveItemLine;
import obvatia.dto.garment.DTOMoveItems;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate class for StockQuantity
 */
@Repository
public final class PDStockQuantity extends PersistenceDelegate<StockQuantity> implements IPDStockQuantity {
    /**
     * Service that processWorkOrderToMove calls to create the stock transaction for each quantity
     * moved out of, and then into, a location; the id it returns is passed straight on to
     * pdStockTransaction.updateStockTransaction together with the same transaction type id and
     * reservation id.
     */
    private StockRoomService stockRoomService;
    /**
     * Delegate whose updateStockTransaction is called right after each transaction that
     * processWorkOrderToMove creates, once for the outgoing leg and once for the incoming leg of
     * every moved quantity.
     */
    private IPDStockTransaction pdStockTransaction;
    /**
     * Delegate that supplies the check-in put-away lines of a location and reservation;
     * getCheckinMonitorLines adds up their open quantities to get how many items still wait to be
     * put away.
     */
    private IPDReceiveInStockHistory pdReceiveInStockHistory;

    {
        // Insert template used when createOrStore runs with createOperation true. The two key ids
        // are parameters 1 and 2, followed by the nine data columns in exactly the order
        // createOrStore binds them, so a column added here needs a bind at the matching position
        // there.
        CREATE = "insert into STOCKQUANTITY (stockreservationpergrade_id, stockroomlocation_id, qtyunique,"
                + " qtyuniquewithmodifications, systemuser_id, timestamp, QTYCOUNTED, DATECOUNTED ,qtynonunique,"
                + " stockdifference, lastcountuser_id ) values (?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?)";

        // Update template in which the nine data parameters come first and the composite key
        // (reservation, location) comes last as parameters 10 and 11. createOrStore binds the key
        // after the data when createOperation is false and turns an update of zero rows into a
        // no-data error.
        STORE = "update STOCKQUANTITY set qtyunique = ?,  qtyuniquewithmodifications = ?, systemuser_id = ?,"
                + " timestamp = ?, QTYCOUNTED = ?, DATECOUNTED = ? ,qtynonunique =?, stockdifference = ?,"
                + " lastcountuser_id = ? where stockreservationpergrade_id = ? and stockroomlocation_id = ? ";

        // Keyed select prepared by loadInfoIfExists. loadInfo skips the two key columns and reads
        // from column 3 onward in this order, so a change in the column list here must be mirrored
        // in loadInfo's reads.
        LOAD = "select stockreservationpergrade_id, stockroomlocation_id, qtyunique, qtyuniquewithmodifications,"
                + " systemuser_id, timestamp, QTYCOUNTED, DATECOUNTED ,qtynonunique,"
                + " stockdifference, lastcountuser_id"
                + " from STOCKQUANTITY where stockreservationpergrade_id = ? and stockroomlocation_id = ? ";

        // Used by removeStockQuantity with the reservation id as parameter 1 and the location id
        // as parameter 2; both are needed because neither id alone identifies a row.
        REMOVE = "delete from STOCKQUANTITY where stockreservationpergrade_id = ? and stockroomlocation_id = ?";

        // SELECT ... FOR UPDATE takes a row lock on the one keyed row, held until the surrounding
        // transaction ends; lockAndGetUpdateInfo returns the stored user id and timestamp from it.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOCKQUANTITY"
                + " where stockreservationpergrade_id = ? and stockroomlocation_id = ? for update";

        // Each entry lists display column indexes, numbered as in getDBColumnNameByIndex, followed
        // by the id column they belong to: 10 and 11 (customer number and name) go with the
        // customer id, 4, 5 and 20 (product code, description and size sequence) with the product
        // id, 6 and 7 with the size definition id, 8 and 9 with the quality grade id.
        // dynamicGetCollection reads the id columns in this entry order as extraColumns[0] to [3],
        // so reordering entries shifts that reader.
        additionalColumnsByRowNum = new Object[][]{{10, 11, "SDPI.CUSTOMER_ID"}, {4, 5, 20, "PRODUCT.PRODUCT_ID"},
                {6, 7, "SD.SIZEDEFINITION_ID"}, {8, 9, "QG.QUALITYGRADE_ID"}};
    }

    /**
     * Returns the resultset of objects, creates ArrayList of objects
     *
     * @param sc SelectionCriteria
     * @return list
     * @throws ServerArchipelException
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Lists stock quantity rows joined to their location and location type, with the standard
        // location priority per row. The selection criteria object passed in is changed, because
        // the useForPurchReqCalculation condition is removed from it.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean useForPurchReqCalculation = false;

        // useForPurchReqCalculation is not a column: it is removed from the criteria before
        // getSQLWhere runs, so neither the generated clause nor doBindVariables sees it, and it
        // instead adds the location type filter below. Its value is ignored; only its presence
        // counts.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("useForPurchReqCalculation");
        if (co != null) {
            sc.removeCondition(co);
            useForPurchReqCalculation = true;
        }

        try {
            // The reader loop depends on this column order: 1-2 keys, 3-6 quantities and audit
            // data, 7-9 row, location and area code, 10-12 counted quantity, count date and non
            // unique quantity, 13-14 location type id and code, 15 the standard location priority
            // sub-select, 16-17 stock difference and last count user. The priority sub-select
            // gives null when no standard location links the product to this location, which
            // rs.getInt reads as 0.
            String sqlStatement = "SELECT A.STOCKRESERVATIONPERGRADE_ID,A.STOCKROOMLOCATION_ID,A.QTYUNIQUE,A.QTYUNIQUEWITHMODIFICATIONS,A.SYSTEMUSER_ID,"
                    + "A.TIMESTAMP,  STOCKROOMLOCATION.ROWCODE, STOCKROOMLOCATION.LOCATIONCODE,STOCKROOMLOCATION.AREACODE, A.QTYCOUNTED, A.DATECOUNTED ,A.QTYNONUNIQUE "
                    + " ,L.LOCATIONTYPE_ID,L.CODE, "
                    + " (SELECT SLP.PRIORITY  FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI , STANDARDLOCATIONPERPRODUCT SLP "
                    + "WHERE   A.STOCKRESERVATIONPERGRADE_ID=SRG.STOCKRESERVATIONPERGRADE_ID AND SRG.STOCKDEFINITIONPERITEM_ID=SDI.STOCKDEFINITIONPERITEM_ID "
                    + "AND SDI.PRODUCT_ID=SLP.PRODUCT_ID AND STOCKROOMLOCATION.STOCKROOMLOCATION_ID=SLP.STOCKROOMLOCATION_ID ) ," +
                    "A.STOCKDIFFERENCE, A.LASTCOUNTUSER_ID FROM STOCKQUANTITY A,STOCKROOMLOCATION, LOCATIONTYPE L "
                    + "WHERE A.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID  "
                    + "AND STOCKROOMLOCATION.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID ";

            if (useForPurchReqCalculation) {
                sqlStatement += " AND L.USEFORPURCHREQCALCULATION = 1 ";
            }

            // The remaining criteria are appended with AND; getSQLWhere returning null means there
            // are no further conditions, and then no variables are bound.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity of the list; the list grows as rows
            // are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Column 1 is already in id, and index is pre-incremented before each read, so the
                // first getter below reads column 2 and the last reads column 17.
                long id = rs.getLong(1);
                int index = 1;

                StockQuantity stockquantity = new StockQuantity();
                stockquantity.setStockReservationPerGrade(new StockReservationPerGrade(id));
                stockquantity.setStockRoomLocation(new StockRoomLocation(rs.getLong(++index)));
                stockquantity.setQtyUnique(rs.getLong(++index));
                stockquantity.setQtyUniqueWithModifications(rs.getLong(++index));
                stockquantity.setSystemUserID(rs.getLong(++index));
                stockquantity.setTimestamp(rs.getTimestamp(++index));
                stockquantity.getStockRoomLocation().setRowCode(rs.getString(++index));
                stockquantity.getStockRoomLocation().setLocationCode(rs.getString(++index));
                stockquantity.getStockRoomLocation().setAreaCode(rs.getString(++index));
                stockquantity.setQtyCounted(rs.getLong(++index));

                // getLong returns 0 for a SQL NULL, so wasNull is what separates a row that was
                // never counted from a count of 0; for a never-counted row the count and the last
                // count user are set to null.
                if (rs.wasNull()) {
                    stockquantity.setQtyCounted(null);
                    stockquantity.setLastCountUserID(null);
                }

                stockquantity.setDateCounted(rs.getTimestamp(++index));

                if (rs.wasNull()) {
                    stockquantity.setDateCounted(null);
                }

                stockquantity.setQtyNonUnique(rs.getLong(++index));
                stockquantity.getStockRoomLocation().setLocationType(new LocationType(rs.getLong(++index)));
                stockquantity.getStockRoomLocation().getLocationType().setCode(rs.getString(++index));
                stockquantity.getStockRoomLocation().setPriority(rs.getInt(++index));
                // A null stock difference is not copied, so setStockDifference is called only when
                // the column holds a value, including 0.
                long diff = rs.getLong(++index);
                if (!rs.wasNull()) {
                    stockquantity.setStockDifference(diff);
                }
                stockquantity.setLastCountUserID(rs.getLong(++index));

                al.add(stockquantity);
            }
        } catch (Exception e) {
            // Any failure, SQL or otherwise, goes to ExceptionHandlerServer.handle; if that
            // returns normally, the method returns the list built so far, or null when the query
            // never produced a result set.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here; the connection obtained from
            // Transaction.getConnection is not closed by this method.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a criteria property name to the SQL expression used in WHERE clauses. The alias of
        // each result must exist in the query that uses it: SRL, SDPI, SRPG, PRODUCT, SD, QG and C
        // appear in getCollectionForCorrection and dynamicGetCollection, while L appears in
        // getCollection and getSumQtyUniqueAndNonUnique. Names match case-sensitively with the
        // exact spelling shown, including the space in "Grade Code"; any other name throws
        // IllegalArgumentException.
        if (property.equals("stockReservationPerGrade")) {
            return "A.STOCKRESERVATIONPERGRADE_ID";
        } else if (property.equals("stockRoomLocation")) {
            return "A.STOCKROOMLOCATION_ID";
        } else if (property.equals("stockRoom")) {
            return "SRL.STOCKROOM_ID";
        } else if (property.equals("qtyCounted")) {
            return "A.QTYCOUNTED";

        } else if (property.equals("product")) {
            return "SDPI.PRODUCT_ID";
        } else if (property.equals("sizeDefinition")) {
            return "SDPI.SIZEDEFINITION_ID";
        } else if (property.equals("Grade Code")) {
            return "SRPG.QUALITYGRADE_ID";
        } else if (property.equals("customer")) {
            return "SDPI.CUSTOMER_ID";
        } else if (property.equals("customerOwned")) {
            return "SDPI.CUSTOMEROWNED";
        } else if (property.equals("rowCode")) {
            return "SRL.ROWCODE";
        } else if (property.equals("locationCode")) {
            return "SRL.LOCATIONCODE";
        } else if (property.equals("cycleCountGroup")) {
            return "SRL.CYCLECOUNTGROUP";
        } else if (property.equals("Product.CODE")) {
            return "PRODUCT.CODE";
        } else if (property.equals("SizeDefinition.CODE")) {
            return "SD.CODE";
        } else if (property.equals("QualityGrade.CODE")) {
            return "QG.CODE";
        } else if (property.equals("customernumber")) {
            return "C.CUSTOMERNUMBER";
        } else if (property.equals("dateCounted")) {
            return "A.DATECOUNTED";
        } else if (property.equals("qtyNonUnique")) {
            // qtyNonUnique is filtered on the reservation's non unique quantity plus the location
            // row's, the same sum that display index 14 of getDBColumnNameByIndex shows.
            return "(SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE)";
        } else if (property.equals("pickingSequence")) {
            return "SRL.PICKINGSEQUENCE";
        } else if (property.equals("LocationType.CODE")) {
            return "L.CODE";
        } else if (property.equals("LastCountUser")) {
            return "A.LASTCOUNTUSER_ID";
        } else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Loads an object from result set
     *
     * @param stmt Preparedstatement
     * @param po   po
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, StockQuantity po) throws Exception {
        // Reading starts at column 3 because columns 1 and 2 of LOAD are the two key ids that po
        // already holds; index then advances by one per column in LOAD's order.
        int index = 3;

        StockQuantity stockquantity = po;

        // The statement must be LOAD, or a select with the same two parameters and column order,
        // since only the two key ids are bound and columns are read by position.
        stmt.setLong(1, stockquantity.getStockReservationPerGrade().getID());
        stmt.setLong(2, stockquantity.getStockRoomLocation().getID());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();

            // A missing row is reported as an SQLException carrying NO_DATA_FOUND as its vendor
            // code, so po is left with the values it had before the call.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            stockquantity.setQtyUnique(rs.getLong(index++));
            stockquantity.setQtyUniqueWithModifications(rs.getLong(index++));
            stockquantity.setSystemUserID(rs.getLong(index++));
            stockquantity.setTimestamp(rs.getTimestamp(index++));
            // wasNull right after getLong separates a never-counted row, which gets a null count
            // and a null last count user, from a count of 0.
            stockquantity.setQtyCounted(rs.getLong(index++));

            if (rs.wasNull()) {
                stockquantity.setQtyCounted(null);
                stockquantity.setLastCountUserID(null);
            }

            stockquantity.setDateCounted(rs.getTimestamp(index++));

            if (rs.wasNull()) {
                stockquantity.setQtyCounted(null);
                stockquantity.setLastCountUserID(null);

            }

            stockquantity.setQtyNonUnique(rs.getLong(index++));


            // Unlike getCollection, a null difference is written back as null here, so reloading
            // clears any difference the object held before.
            long diff = rs.getLong(index++);
            if (!rs.wasNull()) {
                stockquantity.setStockDifference(diff);
            } else {
                stockquantity.setStockDifference(null);
            }

            // getLong gives 0 for a null LASTCOUNTUSER_ID.
            stockquantity.setLastCountUserID(rs.getLong(index++));


        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Inserts or updates a StockQuantity (depending on createOperation)
     *
     * @param stmt            Preparedstatement
     * @param po              po
     * @param sysUserID       sysuser
     * @param createOperation true to insert, false to update
     * @return the stock reservation per grade id
     * @throws Exception
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {
        StockQuantity stockquantity = (StockQuantity) po;
        // idx walks the parameters in template order. With createOperation true the keys go to 1
        // and 2 and the data to 3 through 11 (CREATE); with false the data go to 1 through 9 and
        // the keys to 10 and 11 (STORE). If the statement passed in does not match the flag, every
        // value lands two positions off.
        int idx = 1;

        if (createOperation) {
            stmt.setLong(idx++, stockquantity.getStockReservationPerGrade().getID());
            stmt.setLong(idx++, stockquantity.getStockRoomLocation().getID());
        }
        stmt.setLong(idx++, stockquantity.getQtyUnique());
        stmt.setLong(idx++, stockquantity.getQtyUniqueWithModifications());
        // The audit user comes from the sysUserID argument and the timestamp is the server's
        // current time, so the object's own systemUserID and timestamp are not written.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

        // Nullable wrapper fields are written as typed SQL NULLs when absent, whereas the three
        // quantity columns are bound with setLong and no null check.
        if (stockquantity.getQtyCounted() != null) {
            stmt.setLong(idx++, stockquantity.getQtyCounted());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }

        if (stockquantity.getDateCounted() != null) {
            stmt.setTimestamp(idx++, stockquantity.getDateCounted());
        } else {
            stmt.setNull(idx++, Types.DATE);
        }

        stmt.setLong(idx++, stockquantity.getQtyNonUnique());
        if (stockquantity.getStockDifference() != null) {
            stmt.setLong(idx++, stockquantity.getStockDifference());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }

        if (stockquantity.getLastCountUserID() != null) {
            stmt.setLong(idx++, stockquantity.getLastCountUserID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }

        if (!createOperation) {
            stmt.setLong(idx++, stockquantity.getStockReservationPerGrade().getID());
            stmt.setLong(idx++, stockquantity.getStockRoomLocation().getID());
        }
        // For an update, zero affected rows means the key pair does not exist and is raised as a
        // NO_DATA_FOUND SQLException; the row count of an insert is not checked.
        int rows = stmt.executeUpdate();

        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }

        // The key is composite, so the reservation id is returned for both insert and update; on
        // its own it does not identify the row, which also needs the location id.
        return stockquantity.getStockReservationPerGrade().getID();
    }

    /**
     * Creates an StockQuantity
     *
     * @param stmt      Preparedstatement
     * @param po        po
     * @param sysUserID sysuser
     * @return id
     * @throws Exception
     */
    @Override
    public long create(PreparedStatement stmt, StockQuantity po, long sysUserID) throws Exception {
        // Insert path: po must carry both key ids, because they become parameters 1 and 2 of
        // CREATE.
        return createOrStore(stmt, po, sysUserID, true);
    }


    /**
     * Stores an StockQuantity
     *
     * @param stmt      Preparedstatement
     * @param po        po
     * @param sysUserID sysuser
     * @throws Exception
     */
    @Override
    public void store(PreparedStatement stmt, StockQuantity po, long sysUserID) throws Exception {
        // Update path: a row that does not exist surfaces as the NO_DATA_FOUND SQLException raised
        // in createOrStore.
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Removes from the database the stock quantity of the given reservation and location.
     *
     * @param stockReservationPerGradeID
     * @param stockRoomLocationID
     */
    @Override
    public void removeStockQuantity(long stockReservationPerGradeID,
            long stockRoomLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, stockReservationPerGradeID);
            stmt.setLong(2, stockRoomLocationID);
            // Deleting zero rows is treated as missing data and passed to the handler in the same
            // way as any SQL failure.
            int rows = stmt.executeUpdate();
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Returns the quantity in stock for the specified search criteria.
     *
     * @return the quantity, or -1 if no stock was found
     * @throws ServerArchipelException
     */
    @Override
    public int getAvailableStockQuantity(long stockRoomID, long productID, long sizeDefinitionID,
            long qualityGradeID, boolean customerOwned, long relatedCustomerID,
            boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The reader below uses this column order: 1 reservation id, 2 reserved unique
            // quantity, 3 reserved unique-with-modifications quantity, 4 summed unique quantity
            // and 5 summed unique-with-modifications quantity over all location rows of the
            // reservation. CUSTOMEROWNED is compared with the bound text "Y" or "N".
            String sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED, SRG.QTYUNIQUEWIITHMODIFRESERVED, " +
                    "SUM(SQ.QTYUNIQUE), SUM(SQ.QTYUNIQUEWITHMODIFICATIONS) from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, " +
                    "STOCKDEFINITIONPERITEM SDI where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and " +
                    "SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.STOCKROOM_ID = ? and " +
                    "SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and " +
                    "SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and ";
            // A relatedCustomerID of -1 selects stock without a customer, matching a null or 0
            // CUSTOMER_ID through nvl, and then only five parameters are bound; any other value
            // adds the customer id as parameter 6.
            if (relatedCustomerID == -1) {
                sqlStatement += "nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            } else {
                sqlStatement += " SDI.CUSTOMER_ID = ? ";
            }
            sqlStatement += "group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED, " +
                    "SRG.QTYUNIQUEWIITHMODIFRESERVED ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, qualityGradeID);
            stmt.setString(5, customerOwned ? "Y" : "N");
            if (relatedCustomerID != -1) {
                stmt.setLong(6, relatedCustomerID);
            }
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());

            // No group at all means that no location row matched, which is reported as -1 so
            // callers can tell it apart from a stock of 0. Rows are grouped per reservation, and
            // only the first group is read if more than one reservation matches.
            if (!rs.next()) {
                return -1;
            }

            // Example: locations holding 4 and 8 unique pieces sum to 12; with 5 reserved and
            // subtractReserved true the result is 12 - 5 = 7, and the result goes negative when
            // more is reserved than is in stock.
            if (qtyWithModifications) {
                if (subtractReserved) {
                    return (rs.getInt(5) - rs.getInt(3));
                } else {
                    return rs.getInt(5);
                }
            } else {
                if (subtractReserved) {
                    return (rs.getInt(4) - rs.getInt(2));
                } else {
                    return rs.getInt(4);
                }
            }
        } catch (Exception e) {
            // After a handled failure the method returns 0, unlike the -1 it returns when no rows
            // match.
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the quantity in stock for the specified search criteria if combination exists
     * else throws NoDataFoundException.
     *
     * @throws ServerArchipelException
     */
    @Override
    public int getAvailableStockQuantityIfExists(long stockRoomID, long productID, long sizeDefinitionID,
            long qualityGradeID, boolean customerOwned, long relatedCustomerID,
            boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, ";
            // Same filters as getAvailableStockQuantity, but only the reserved and summed columns
            // of the requested kind are selected, so the reader always uses column 2 for the
            // reserved quantity and column 3 for the sum whichever kind is chosen.
            if (qtyWithModifications) {
                sqlStatement += "SRG.QTYUNIQUEWIITHMODIFRESERVED, ";
                sqlStatement += "SUM(SQ.QTYUNIQUEWITHMODIFICATIONS) ";
            } else {
                sqlStatement += "SRG.QTYUNIQUERESERVED, SUM(SQ.QTYUNIQUE) ";
            }
            sqlStatement += "from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI ";
            sqlStatement += "where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and ";
            sqlStatement += "SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and ";
            sqlStatement += "SDI.STOCKROOM_ID = ? and ";
            sqlStatement += "SDI.PRODUCT_ID = ? and ";
            sqlStatement += "SDI.SIZEDEFINITION_ID = ? and ";
            sqlStatement += "SRG.QUALITYGRADE_ID = ? and ";
            sqlStatement += "SDI.CUSTOMEROWNED = ? and ";
            // As in getAvailableStockQuantity, -1 selects stock without a customer and needs no
            // sixth bind.
            if (relatedCustomerID == -1) {
                sqlStatement += " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            } else {
                sqlStatement += " SDI.CUSTOMER_ID = ? ";
            }

            if (qtyWithModifications) {
                sqlStatement += "group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUEWIITHMODIFRESERVED ";
            } else {
                sqlStatement += "group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, qualityGradeID);
            stmt.setString(5, customerOwned ? "Y" : "N");
            if (relatedCustomerID != -1) {
                stmt.setLong(6, relatedCustomerID);
            }
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());

            // The NoDataFoundException is thrown inside the try, so it goes to
            // ExceptionHandlerServer.handle like any other failure rather than leaving the method
            // directly.
            if (!rs.next()) {
                throw new NoDataFoundException("", "");
            }

            // Example: a sum of 10 with 3 reserved gives 7 when subtractReserved is true and 10
            // when it is false.
            if (subtractReserved) {
                return (rs.getInt(3) - rs.getInt(2));
            } else {
                return (rs.getInt(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads an object from the database if it exists.
     *
     * @param obj the stock quantity to load
     * @throws Exception
     */
    @Override
    public void loadInfoIfExists(StockQuantity obj) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // Prepares LOAD and delegates to loadInfo; the NO_DATA_FOUND SQLException that
            // loadInfo raises for a missing row goes to the handler here, and obj keeps its
            // previous values because nothing was set before the check.
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            loadInfo(stmt, obj);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Performs locking and retrieves the time stamp. This is necessary because sometimes
     * both the systemuser_id and the time stamp are needed. Because systemuser_id is
     * dropped on the client side, the actual value needs to be retrieved more or
     * less "on location". In this way the striping process at least is complete
     * between the GetUpdateInfo and the StoreUpdateInfo action.
     *
     * @param obj
     * @return the update info of the locked row
     * @throws ServerArchipelException
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(StockQuantity obj) throws ServerArchipelException {
        // Guard for a missing lock template; this class's instance initializer sets it.
        if (LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in "
                    + getClass().getName(), null);
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            StockQuantity stockquantity = obj;

            // Binding the full composite key locks exactly one row. The lock lasts until the
            // surrounding transaction commits or rolls back, so this belongs in the same
            // transaction as the store that follows.
            stmt.setLong(1, stockquantity.getStockReservationPerGrade().getID());
            stmt.setLong(2, stockquantity.getStockRoomLocation().getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // The user id and timestamp returned are the values stored in the row, not the current
            // user or time.
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // Closing is wrapped in its own try so that a failure while closing also goes to the
            // handler instead of leaving the finally block.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns the quantity in stock for the specified search criteria.
     *
     * @return the unique quantity (with and without modifications) in the location
     * @throws ServerArchipelException
     */
    @Override
    public int getStockQuantityPerLocation(long stockRoomLocationID,
            long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
            long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Sums unique plus unique-with-modifications quantity over the matching rows at one
            // location; non unique quantity is not included. There is no stockroom parameter, and
            // the location id is bound first.
            String sqlStatement = "select  SUM(SQ.QTYUNIQUE+SQ.QTYUNIQUEWITHMODIFICATIONS) from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, "
                    + "STOCKDEFINITIONPERITEM SDI where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                    + "and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and "
                    + "SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and "
                    + "SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and ";
            if (customerID == -1) {
                sqlStatement += " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            } else {
                sqlStatement += " SDI.CUSTOMER_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, qualityGradeID);
            stmt.setString(5, customerOwned ? "Y" : "N");
            if (customerID != -1) {
                stmt.setLong(6, customerID);
            }
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());

            // An aggregate without GROUP BY returns one row even when nothing matches, with a null
            // SUM, and getInt reads that null as 0. Example: rows with 3 + 1 and 2 + 0 give 6.
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the resultset of objects, creates ArrayList of objects
     *
     * @param sc SelectionCriteria
     * @return list
     * @throws ServerArchipelException
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionForCorrection(SelectionCriteria sc) throws ServerArchipelException {
        // Builds the correction list: each stock row joined with its location, reservation, item
        // definition, optional customer, product, size, grade and product size, with descriptions
        // in the session language. Special criteria are taken out of sc before getSQLWhere handles
        // the rest.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long productGroupID = -1;
        String rowCode = null;

        try {
            // The reader relies on this order of 35 columns. Each of the three description
            // sub-selects takes one parameter, so three language ids are bound first. The left
            // outer join keeps definitions without a customer, with null customer columns. The
            // joins keep only rows whose location lies in the definition's stockroom and whose
            // product and size have a PRODUCTSIZE row.
            String sqlStatement = "SELECT A.STOCKRESERVATIONPERGRADE_ID, A.STOCKROOMLOCATION_ID, A.QTYUNIQUE,"
                    + "A.QTYUNIQUEWITHMODIFICATIONS, A.SYSTEMUSER_ID, A.TIMESTAMP, A.QTYCOUNTED, A.DATECOUNTED, " +
                    "SRL.ROWCODE, SRL.LOCATIONCODE,SRL.AREACODE, " +
                    " SDPI.STOCKDEFINITIONPERITEM_ID, SDPI.CUSTOMEROWNED, SDPI.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, "
                    + "SRPG.QTYNONUNIQUE, SRPG.QTYUNIQUERESERVED, SRPG.QTYNONUNIQUERESERVED, "
                    + "SRPG.QTYUNIQUEWIITHMODIFRESERVED, "
                    + "PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")
                    + ", "
                    + "SD.SIZEDEFINITION_ID, SD.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
                    + ", "
                    + "QG.QUALITYGRADE_ID, QG.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE")
                    + ", "
                    + "SRL.PICKINGSEQUENCE, PS.SEQUENCENUMBER, SRL.STOCKROOM_ID, A.QTYNONUNIQUE, A.STOCKDIFFERENCE, A.LASTCOUNTUSER_ID "
                    + "FROM STOCKQUANTITY A, STOCKROOMLOCATION SRL, STOCKRESERVATIONPERGRADE SRPG, "
                    + "STOCKDEFINITIONPERITEM SDPI "
                    + "left outer join CUSTOMER C ON C.CUSTOMER_ID = SDPI.CUSTOMER_ID "
                    + ", PRODUCT, SIZEDEFINITION SD, QUALITYGRADE QG, PRODUCTSIZE PS "
                    + "where A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND "
                    + "A.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID and "
                    + "SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID and "
                    + "SDPI.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
                    + "SDPI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and "
                    + " SDPI.stockroom_id = srl.stockroom_id and "
                    + "PS.PRODUCT_ID = SDPI.PRODUCT_ID and "
                    + "SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";

            if (sc != null) {
                SelectionCriteria.ConditionObject co = null;
                // differencesOnStock only adds a filter on a nonzero stock difference; its value
                // is ignored. showzeroqty below likewise keeps only rows whose four quantities add
                // up to 0. Both are removed so getSQLWhere never sees them.
                co = sc.getConditionForField("differencesOnStock");
                if (co != null) {
                    sqlStatement += " AND A.STOCKDIFFERENCE <> 0 ";
                    sc.removeCondition(co);
                }
                // productgroup_id and rowCode are taken out and bound by hand below; the
                // productgroup_id value must be a Long, and a value of 0 or less drops the product
                // group filter.
                if (sc.getConditionForField("productgroup_id") != null) {
                    productGroupID = ((Long) sc.getConditionForField("productgroup_id").value).longValue();
                    sc.removeCondition(sc.getConditionForField("productgroup_id"));
                }
                if (sc.getConditionForField("rowCode") != null) {
                    rowCode = (String) sc.getConditionForField("rowCode").value;
                    sc.removeCondition(sc.getConditionForField("rowCode"));
                }
                if (sc.getConditionForField("showzeroqty") != null) {
                        sqlStatement += " AND (SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE + A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS ) = 0 ";
                        sc.removeCondition(sc.getConditionForField("showzeroqty"));
                }
            }

            String sqlWhere = "";
            if (productGroupID > 0) {
                sqlWhere += " and ProductGroup_ID = ? ";
            }

            if (rowCode != null) {
                // A single space as the row code means no row code: it matches a null or blank
                // rowcode with a literal, so it needs no bind, which is why the bind below skips
                // this case.
                if (rowCode.equals(" ")) {
                    sqlWhere += " and nvl(srl.rowcode, ' ') = ' ' ";
                } else {
                    sqlWhere += " and srl.rowcode = ? ";
                }
            }

            if (!sqlWhere.isEmpty()) {
                sqlStatement = sqlStatement.concat(sqlWhere);
            }

            String sqlWhereAdditional = null;
            sqlWhereAdditional = getSQLWhere(sc);
            if (sqlWhereAdditional != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhereAdditional);
            }

            // TYPE_SCROLL_INSENSITIVE and CONCUR_READ_ONLY are static ResultSet constants, so
            // reading them through the still-null rs variable does not dereference it.
            stmt = con.prepareStatement(sqlStatement, rs.TYPE_SCROLL_INSENSITIVE, rs.CONCUR_READ_ONLY);
            int indexBind = 1;
            // Parameters follow the SQL text: the three language ids for the description
            // sub-selects, then the product group, then the row code, and finally the criteria
            // variables starting at indexBind.
            stmt.setLong(indexBind++, getSession().getCurrentLanguage().getID());
            stmt.setLong(indexBind++, getSession().getCurrentLanguage().getID());
            stmt.setLong(indexBind++, getSession().getCurrentLanguage().getID());

            if (productGroupID > 0) {
                stmt.setLong(indexBind++, productGroupID);
            }

            if (rowCode != null && !rowCode.equals(" ")) {
                stmt.setString(indexBind++, rowCode);
            }
            if (sqlWhere != null) {
                doBindVariables(indexBind++, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                int index = 1;
                StockQuantity stockquantity = new StockQuantity();
                stockquantity.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(index++)));
                stockquantity.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
                stockquantity.setQtyUnique(rs.getLong(index++));
                stockquantity.setQtyUniqueWithModifications(rs.getLong(index++));
                stockquantity.setSystemUserID(rs.getLong(index++));
                stockquantity.setTimestamp(rs.getTimestamp(index++));
                // Unlike getCollection, a never-counted row is shown here with a count of 0 rather
                // than null.
                stockquantity.setQtyCounted(rs.getLong(index++));
                if (rs.wasNull() == true) {
                    stockquantity.setQtyCounted(0l);
                }

                stockquantity.setDateCounted(rs.getTimestamp(index++));
                if (rs.wasNull() == true) {
                    stockquantity.setDateCounted(null);
                }

                stockquantity.getStockRoomLocation().setRowCode(rs.getString(index++));
                stockquantity.getStockRoomLocation().setLocationCode(rs.getString(index++));
                stockquantity.getStockRoomLocation().setAreaCode(rs.getString(index++));

                stockquantity.getStockReservationPerGrade().
                        setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(index++)));
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                        setCustomerOwned(rs.getString(index++).equals("Y"));

                // getLong gives 0 for a missing customer, so wasNull decides: without a customer
                // the definition gets null, and index steps over the number and name columns to
                // keep the following reads aligned.
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                        setCustomer(new Customer(rs.getLong(index++)));
                if (rs.wasNull() == true) {
                    stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomer(null);
                    index++;
                    index++;
                } else {
                    stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().
                            setNumber(rs.getLong(index++));
                    stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().
                            setName(rs.getString(index++));
                }

                stockquantity.getStockReservationPerGrade().setQtyNonUnique(rs.getLong(index++));
                stockquantity.getStockReservationPerGrade().setQtyUniqueReserved(rs.getLong(index++));
                stockquantity.getStockReservationPerGrade().setQtyNonUniqueReserved(rs.getLong(index++));
                stockquantity.getStockReservationPerGrade().setQtyUniqueWithModifReserved(rs.getLong(index++));
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                        setProduct(new Product(rs.getLong(index++)));
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().
                        setCode(rs.getString(index++));
                // Descriptions come from the sub-selects in the current session language and are
                // added as DescriptionObjects tagged with that language.
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().
                        addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                        setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().
                        setCode(rs.getString(index++));
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().
                        addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(index++)));

                stockquantity.getStockReservationPerGrade().setQualityGrade(new QualityGrade(rs.getLong(index++)));
                stockquantity.getStockReservationPerGrade().getQualityGrade().setCode(rs.getString(index++));
                stockquantity.getStockReservationPerGrade().getQualityGrade().
                        addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(index++)));

                stockquantity.getStockRoomLocation().setPickingSequence(rs.getInt(index++));

                // Only the size's sequence number is selected, so the product gets a list with one
                // ProductSize that holds just that number, set through setAllProductSizes.
                ProductSize ps = new ProductSize();
                ps.setSequenceNumber(rs.getShort(index++));
                ArrayList pSizes = new ArrayList();
                pSizes.add(ps);
                stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().setAllProductSizes(pSizes);

                stockquantity.getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(index++)));
                stockquantity.setQtyNonUnique(rs.getLong(index++));
                long diff = rs.getLong(index++);
                if (!rs.wasNull()) {
                    stockquantity.setStockDifference(diff);
                }
                stockquantity.setLastCountUserID(rs.getLong(index++));

                al.add(stockquantity);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return al;
    }

    @Override
    public String getDBColumnNameByIndex(int idx) {
        // Maps a display column index to the select expression used by the dynamic query;
        // dynamicGetCollection reads the visible columns in this index order. Index 13 yields two
        // columns and index 21 three, and the reader consumes them together. The language id is
        // passed to the description sub-select builders as text, and dynamicGetCollection binds no
        // language parameters. Index 24 and any index above 25 map to an empty string.
        switch (idx) {
            case 0:
                return "SRL.ROWCODE";
            case 1:
                return "SRL.LOCATIONCODE";
            case 2:
                return "SRL.CYCLECOUNTGROUP";
            case 3:
                return "SRL.AREACODE";
            case 4:
                return "PRODUCT.CODE";
            case 5:
                return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String
                        .valueOf(getSession().getCurrentLanguage().getID()));
            case 6:
                return "SD.CODE";
            case 7:
                return PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID",
                        "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()));
            case 8:
                return "QG.CODE";
            case 9:
                return PersistenceDelegate.getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID",
                        "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID()));
            case 10:
                return "C.CUSTOMERNUMBER";
            case 11:
                return "C.NAME";
            case 12:
                return "SDPI.CUSTOMEROWNED";
            case 13:
                return "A.QTYUNIQUE, A.QTYUNIQUEWITHMODIFICATIONS";
            case 14:
                return "(SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE)";
            case 15:
                return "A.QTYCOUNTED";
            case 16:
                return "A.DATECOUNTED";
            case 17:
                return "A.SYSTEMUSER_ID";
            case 18:
                return "A.TIMESTAMP";
            case 19:
                return "SRL.PICKINGSEQUENCE";
            case 20:
                return "PS.SEQUENCENUMBER";
            case 21:
                return "SRPG.QTYUNIQUERESERVED, SRPG.QTYNONUNIQUERESERVED, SRPG.QTYUNIQUEWIITHMODIFRESERVED";
            case 22:
                return PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
                        String.valueOf(getSession().getCurrentLanguage().getID()));
            case 23:
                return "A.STOCKDIFFERENCE";
            case 25:
                return "A.LASTCOUNTUSER_ID";
            default:
                return "";
        }
    }

    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long productGroupID = -1;
        String rowCode = null;
        try {
            // Only the FROM and WHERE part is built here;
            // persistenceDelegateHelper.prepareDynamicSql adds the select list, starting with the
            // five fixed columns passed to it and followed by the visible columns chosen by the
            // criteria.
            String sqlStatement =
                    " FROM STOCKQUANTITY A, STOCKROOMLOCATION SRL, STOCKRESERVATIONPERGRADE SRPG, "
                            + "STOCKDEFINITIONPERITEM SDPI "
                            + "left outer join CUSTOMER C ON C.CUSTOMER_ID = SDPI.CUSTOMER_ID "
                            + ", PRODUCT, SIZEDEFINITION SD, QUALITYGRADE QG, PRODUCTSIZE PS ";

            // Rows are joined to their location, reservation, definition, product, size, grade and
            // product size; the left outer join keeps definitions without a customer.
            String sqlWhere = " where A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND "
                    + "A.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID and "
                    + "SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID and "
                    + "SDPI.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
                    + "SDPI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
                    + " and ((A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS + SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE > 0) OR "
                    + "EXISTS (SELECT 1 FROM PRODUCTSIZE PS "
                    + "WHERE PS.PRODUCT_ID = SDPI.PRODUCT_ID "
                    + "and SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID))"
                    + "AND PS.PRODUCT_ID = SDPI.PRODUCT_ID and "
                    + "SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";

            if (sc != null) {
                SelectionCriteria.ConditionObject co = null;
                co = sc.getConditionForField("differencesOnStock");
                if (co != null) {
                    sqlWhere += " AND A.STOCKDIFFERENCE <> 0 ";
                    sc.removeCondition(co);
                }

                // max1000 caps the result with Oracle's ROWNUM <= 1000; like the other flag
                // conditions, only its presence counts and it is removed before getSQLWhere.
                co = sc.getConditionForField("max1000");
                if (co != null) {
                    sqlWhere += " AND ROWNUM <= 1000 ";
                    sc.removeCondition(co);
                }

                if (sc.getConditionForField("productgroup_id") != null) {
                    productGroupID = ((Long) sc.getConditionForField("productgroup_id").value).longValue();
                    sc.removeCondition(sc.getConditionForField("productgroup_id"));
                }
                if (sc.getConditionForField("rowCode") != null) {
                    rowCode = (String) sc.getConditionForField("rowCode").value;
                    sc.removeCondition(sc.getConditionForField("rowCode"));
                }
                if (sc.getConditionForField("showzeroqty") != null) {
                    sqlWhere += " AND (SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE + A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS ) = 0 ";
                    sc.removeCondition(sc.getConditionForField("showzeroqty"));
                }
            }

            // ProductGroup_ID is written without an alias, so it must resolve to exactly one of
            // the joined tables.
            if (productGroupID > 0) {
                sqlWhere += " and ProductGroup_ID = ? ";
            }
            if (rowCode != null) {
                if (rowCode.equals(" ")) {
                    sqlWhere += " and nvl(srl.rowcode, ' ') = ' ' ";
                } else {
                    sqlWhere += " and srl.rowcode = ? ";
                }
            }
            String whereClause = getSQLWhere(sc);
            if (whereClause != null) {
                sqlWhere += " and " + whereClause;
            }
            sqlStatement += sqlWhere;

            // columns holds one visibility flag per display index and extraColumns one flag per
            // entry of additionalColumnsByRowNum. Each true flag means one more column in the
            // result, which is why each read below sits behind the same flag.
            boolean[] columns = getVisibleColumns(sc, 65);
            boolean[] extraColumns = getVisibleAdditionalColumns(sc);

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement,
                    "A.STOCKRESERVATIONPERGRADE_ID, SDPI.STOCKDEFINITIONPERITEM_ID, A.STOCKROOMLOCATION_ID, " +
                            "SRL.STOCKROOM_ID, SRL.AREACODE",
                    "A.STOCKRESERVATIONPERGRADE_ID", this);
            stmt = con.prepareStatement(sqlToExecute);

            // Binding order follows the text: product group, row code, the criteria variables from
            // index onward, then the row-load variables added by doBindRowLoadVariables.
            int index = 1;
            if (productGroupID > 0) {
                stmt.setLong(index++, productGroupID);
            }
            if (rowCode != null && !rowCode.equals(" ")) {
                stmt.setString(index++, rowCode);
            }
            doBindVariables(index, stmt, sc);
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            // For a count request the statement yields one number, which is returned in the list
            // as a Long instead of StockQuantity objects.
            if (isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }

            while (rs.next()) {
                // The first five columns are always present, in the order passed to
                // prepareDynamicSql: reservation, item definition, location, stockroom and area
                // code.
                int idx = 1;

                StockQuantity stockquantity = new StockQuantity();
                stockquantity.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(idx++)));
                stockquantity.getStockReservationPerGrade().
                        setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(idx++)));
                stockquantity.setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));

                stockquantity.getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(idx++)));
                stockquantity.getStockRoomLocation().setAreaCode(rs.getString(idx++));
                // Each id column becomes a new object, or null on SQL NULL; the later columns that
                // depend on it test for that null and only step past their value.
                if (extraColumns[0]) {
                    long id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomer(null);
                    } else {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                setCustomer(new Customer(id));
                    }
                }

                if (extraColumns[1]) {
                    long id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(null);
                    } else {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                setProduct(new Product(id));
                    }
                }

                if (extraColumns[2]) {
                    long id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(null);
                    } else {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                setSizeDefinition(new SizeDefinition(id));
                    }
                }

                if (extraColumns[3]) {
                    long id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        stockquantity.getStockReservationPerGrade().setQualityGrade(null);
                    } else {
                        stockquantity.getStockReservationPerGrade().setQualityGrade(new QualityGrade(id));
                    }
                }

                if (columns[0]) {
                    stockquantity.getStockRoomLocation().setRowCode(rs.getString(idx++));
                }
                if (columns[1]) {
                    stockquantity.getStockRoomLocation().setLocationCode(rs.getString(idx++));
                }
                if (columns[2]) {
                    stockquantity.getStockRoomLocation().setCycleCountGroup(rs.getString(idx++));
                }
                if (columns[3]) {
                    stockquantity.getStockRoomLocation().setAreaCode(rs.getString(idx++));
                }
                if (columns[4]) {
                    // When the product is null the column is stepped over with idx++ instead of
                    // read, so that every later column keeps its position; the same pattern
                    // follows for size, grade and customer.
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getProduct() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getProduct().setCode(rs.getString(idx++));
                    } else {
                        idx++;
                    }
                }
                if (columns[5]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getProduct() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getProduct().addDescription(new DescriptionObject(' ',
                                getSession().getCurrentLanguage(), rs.getString(idx++)));
                    } else {
                        idx++;
                    }
                }
                if (columns[6]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getSizeDefinition() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getSizeDefinition().setCode(rs.getString(idx++));
                    } else {
                        idx++;
                    }
                }
                if (columns[7]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getSizeDefinition() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getSizeDefinition().addDescription(new DescriptionObject(' ',
                                getSession().getCurrentLanguage(), rs.getString(idx++)));
                    } else {
                        idx++;
                    }
                }
                if (columns[8]) {
                    if (stockquantity.getStockReservationPerGrade().getQualityGrade() != null) {
                        stockquantity.getStockReservationPerGrade().getQualityGrade().
                                setCode(rs.getString(idx++));
                    } else {
                        idx++;
                    }
                }
                if (columns[9]) {
                    if (stockquantity.getStockReservationPerGrade().getQualityGrade() != null) {
                        stockquantity.getStockReservationPerGrade().getQualityGrade().
                                addDescription(new DescriptionObject(' ',
                                getSession().getCurrentLanguage(), rs.getString(idx++)));
                    } else {
                        idx++;
                    }
                }
                if (columns[10]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getCustomer() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getCustomer().setNumber(rs.getLong(idx++));
                    } else {
                        idx++;
                    }
                }
                if (columns[11]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getCustomer() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getCustomer().setName(rs.getString(idx++));
                    } else {
                        idx++;
                    }
                }
                if (columns[12]) {
                    stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            setCustomerOwned(rs.getString(idx++).equals("Y"));
                }
                // Display index 13 covers two columns, unique and unique-with-modifications, so
                // both are read under one flag.
                if (columns[13]) {
                    stockquantity.setQtyUnique(rs.getLong(idx++));
                    stockquantity.setQtyUniqueWithModifications(rs.getLong(idx++));
                }
                if (columns[14]) {
                    // This value is the expression SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE, the
                    // reservation's non unique quantity added to the location row's, not the row
                    // column alone.
                    stockquantity.setQtyNonUnique(rs.getLong(idx++));
                }
                if (columns[15]) {
                    long id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        // A null count is shown as 0, as in getCollectionForCorrection.
                        stockquantity.setQtyCounted(0l);
                    } else {
                        stockquantity.setQtyCounted(id);
                    }
                }
                if (columns[16]) {
                    Timestamp timeStamp = rs.getTimestamp(idx++);
                    if (rs.wasNull()) {
                        stockquantity.setDateCounted(null);
                    } else {
                        stockquantity.setDateCounted(timeStamp);
                    }
                }

                if (columns[17]) {
                    stockquantity.setSystemUserID(rs.getLong(idx++));
                }
                if (columns[18]) {
                    stockquantity.setTimestamp(rs.getTimestamp(idx++));
                }
                if (columns[19]) {
                    stockquantity.getStockRoomLocation().setPickingSequence(rs.getInt(idx++));
                }
                // The size sequence number is stored the same way as in
                // getCollectionForCorrection, as a one-element size list on the product.
                if (columns[20]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getProduct() != null) {
                        ProductSize ps = new ProductSize();
                        ps.setSequenceNumber(rs.getShort(idx++));
                        ArrayList pSizes = new ArrayList();
                        pSizes.add(ps);
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().
                                setAllProductSizes(pSizes);
                    } else {
                        idx++;
                    }
                }
                // Index 21 yields the three reserved quantities in the order unique, non unique,
                // unique-with-modifications.
                if (columns[21]) {
                    stockquantity.getStockReservationPerGrade().setQtyUniqueReserved(rs.getLong(idx++));
                    stockquantity.getStockReservationPerGrade().setQtyNonUniqueReserved(rs.getLong(idx++));
                    stockquantity.getStockReservationPerGrade().setQtyUniqueWithModifReserved(rs.getLong(idx++));
                }
                if (columns[22]) {
                    if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                            getProduct() != null) {
                        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().
                                getProduct().addLongDescription(new DescriptionObject(' ',
                                getSession().getCurrentLanguage(), rs.getString(idx++)));
                    } else {
                        idx++;
                    }
                }

                if (columns[23]) {
                    long diff = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        stockquantity.setStockDifference(diff);
                    }
                }

                // There is no branch for index 24, matching the empty mapping in
                // getDBColumnNameByIndex.
                if (columns[25]) {
                    stockquantity.setLastCountUserID(rs.getLong(idx++));
                }

                al.add(stockquantity);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void correctStockQty(StockQuantity stockQuantity) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = Transaction.getConnection();
            // Writes a count result: the counted quantity and the difference come from the object,
            // while the count date, audit user, audit timestamp and last count user are set to the
            // current time and the session user. The number of affected rows is not checked.
            String sqlStatement = "UPDATE STOCKQUANTITY SET "
                    + "QTYCOUNTED = ?, DATECOUNTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, STOCKDIFFERENCE = ?,"
                    + "LASTCOUNTUSER_ID = ?  WHERE STOCKRESERVATIONPERGRADE_ID = ? AND STOCKROOMLOCATION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            if (stockQuantity.getQtyCounted() != null) {
                stmt.setLong(1, stockQuantity.getQtyCounted());
            } else {
                stmt.setNull(1, Types.NUMERIC);
            }

            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            if (stockQuantity.getStockDifference() != null) {
                stmt.setLong(5, stockQuantity.getStockDifference());
            } else {
                stmt.setNull(5, Types.NUMERIC);
            }
            stmt.setLong(6, getSysUserID()); // lastCountUserID
            stmt.setLong(7, stockQuantity.getStockReservationPerGrade().getID());
            stmt.setLong(8, stockQuantity.getStockRoomLocation().getID());
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean existAnotherStockQuantityForReservation(StockQuantity stockQuantity)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            // Only the first row returned is examined: any other location row of the same
            // reservation counts as another one, provided its location id is positive.
            String sqlStatement = "SELECT STOCKROOMLOCATION_ID FROM STOCKQUANTITY "
                    + " WHERE STOCKRESERVATIONPERGRADE_ID = ? AND STOCKROOMLOCATION_ID != ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockQuantity.getStockReservationPerGrade().getID());
            stmt.setLong(2, stockQuantity.getStockRoomLocation().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void decreaseQtyNonUniqueForMoveStock(long fromLocationID, long fromStockResID)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            // The source row's non unique quantity is set to 0 outright rather than reduced by an
            // amount; apart from that, only the audit columns change.
            String sqlUpdate = "update stockquantity set QTYNONUNIQUE = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "\nwhere stockroomlocation_id = ? " + "and stockreservationpergrade_id = ? ";
            stmt = con.prepareStatement(sqlUpdate);
            int idx = 1;
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, fromLocationID);
            stmt.setLong(idx++, fromStockResID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Removes the stock quantity rows of the reservation (only at the given location unless it is -1)
     * whose unique quantities are 0.
     *
     * isStoreNonUniqueQtyPerLocationSysSetting = true deletes them even when a non unique qty remains
     */
    @Override
    public void deleteOldLocationFromStock(long fromLocationID, long fromStockResID, boolean isStoreNonUniqueQtyPerLocationSysSetting) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            // Rows are deleted only when both unique quantities are 0; when the setting is false,
            // the non unique quantity must be 0 as well. Example: a row holding 0, 0 and 3 non
            // unique survives with the setting false and is deleted with it true.
            String sqlDelete = "delete from stockquantity s "
                    + "where s.qtyunique = 0 "
                    + "and s.qtyuniquewithmodifications = 0 ";

            if (!isStoreNonUniqueQtyPerLocationSysSetting) {
                sqlDelete += " and s.qtynonunique = 0 ";
            }

            // A location id of -1 drops the location filter, so every emptied row of the
            // reservation is removed, and the reservation id becomes parameter 1.
            if (fromLocationID != -1) {
                sqlDelete += " and s.stockroomlocation_id = ? "
                        + "  ";
            }
            sqlDelete += " and s.stockreservationpergrade_id = ? ";

            stmt = con.prepareStatement(sqlDelete);
            int idx = 1;
            if (fromLocationID != -1) {
                stmt.setLong(idx++, fromLocationID);
            }
            stmt.setLong(idx, fromStockResID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the summed quantities of the reservation: the quantity with modifications in qtyNonUnique,
     * the unique quantity in qtyUniqueOrdered and the non unique quantity in qtyNonUniqueOrdered.
     *
     * @param sgrID
     * @param usePickingLocation only count picking locations
     * @return the reservation, or null if no stock was found
     * @throws ServerArchipelException
     */
    @Override
    public PersistentObject getAvailableStockQuantity(long sgrID, boolean usePickingLocation)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockReservationPerGrade srg = null;

        try {
            String sqlStatement = " select SRG.STOCKRESERVATIONPERGRADE_ID, "
                    + "SRG.QTYUNIQUERESERVED, "
                    + "SUM(SQ.QTYUNIQUEWITHMODIFICATIONS), "
                    + "SUM(SQ.QTYUNIQUE),  "
                    + "sum(SQ.QTYNONUNIQUE)   "
                    + "from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG   "
                    + "where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and "
                    + " SRG.STOCKRESERVATIONPERGRADE_ID = ? ";
            // The picking filter looks up the PICKINGLOCATION flag of each stock row's location
            // type, so rows at other locations drop out of all three sums. Example: 2 unique at a
            // picking location and 5 at a storage location give 2 with the flag and 7 without.
            if (usePickingLocation) {
                sqlStatement += " and (select lt.pickinglocation "
                        + " from STOCKROOMLOCATION srl, LOCATIONTYPE lt "
                        + "where srl.STOCKROOMLOCATION_ID=SQ.STOCKROOMLOCATION_ID "
                        + " and srl.LOCATIONTYPE_ID = lt.LOCATIONTYPE_ID "
                        + " )='Y' ";
            }
            sqlStatement += " group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sgrID);
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());
            if (rs.next()) {
                srg = new StockReservationPerGrade(rs.getLong(1));
                //1 srgid
                //2 qtyuniquereserved
                srg.setQtyNonUnique(rs.getLong(3));
                srg.setQtyUniqueOrdered(rs.getLong(4));
                srg.setQtyNonUniqueOrdered(rs.getLong(5));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Null is returned both when no stock row matches and after a handled failure.
        return srg;
    }

    /**
     * Returns the sum of all quantities in the location, limited to the reservation when its id is positive
     *
     * @param stockRoomLocationID
     * @param stockReservationPerGradeID
     * @return the summed quantity
     * @throws ServerArchipelException
     */
    @Override
    public int getAllStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Adds all three quantity kinds per row. Example: a row with 2 unique, 1 with
            // modifications and 4 non unique counts as 7. A reservation id of 0 or less sums every
            // reservation at the location.
            String sqlStatement = "SELECT SUM(SQ.QTYUNIQUE+SQ.QTYUNIQUEWITHMODIFICATIONS+ SQ.QTYNONUNIQUE) "
                    + "FROM STOCKQUANTITY SQ WHERE SQ.STOCKROOMLOCATION_ID = ? ";
            if (stockReservationPerGradeID > 0) {
                sqlStatement += " AND SQ.STOCKRESERVATIONPERGRADE_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            if (stockReservationPerGradeID > 0) {
                stmt.setLong(2, stockReservationPerGradeID);
            }
            rs = stmt.executeQuery();
            // The SUM query returns one row even when nothing matches, and getInt reads its null
            // sum as 0.
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public StockQuantity getStockQuantityPerFields(long stockRoomLocationID,
            long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
            long customerID, long stockroomID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockQuantity sq = null;

        try {
            // Filters on the item definition's stockroom as well and returns the first matching
            // row as an object, or null when none match. Parameter 4 is the stockroom and
            // parameter 5 the grade, an order that differs from the argument list.
            String sqlStatement = "SELECT  SQ.STOCKRESERVATIONPERGRADE_ID, SQ.STOCKROOMLOCATION_ID, SQ.QTYUNIQUE, "
                    + " SQ.QTYUNIQUEWITHMODIFICATIONS, SQ.SYSTEMUSER_ID, SQ.TIMESTAMP, SQ.QTYCOUNTED,"
                    + " SQ.DATECOUNTED ,SQ.QTYNONUNIQUE "
                    + "FROM STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, "
                    + "STOCKDEFINITIONPERITEM SDI "
                    + "WHERE SQ.STOCKROOMLOCATION_ID = ? "
                    + "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                    + "AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                    + "AND SDI.PRODUCT_ID = ? "
                    + "AND SDI.SIZEDEFINITION_ID = ? AND SDI.STOCKROOM_ID = ?"
                    + " AND SRG.QUALITYGRADE_ID = ? AND SDI.CUSTOMEROWNED = ? AND ";
            if (customerID == -1) {
                sqlStatement += " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            } else {
                sqlStatement += " SDI.CUSTOMER_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, stockroomID);
            stmt.setLong(5, qualityGradeID);
            stmt.setString(6, customerOwned ? "Y" : "N");
            if (customerID != -1) {
                stmt.setLong(7, customerID);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                sq = new StockQuantity();
                sq.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
                sq.setStockRoomLocation(new StockRoomLocation(rs.getLong(2)));
                sq.setQtyUnique(rs.getLong(3));
                sq.setQtyUniqueWithModifications(rs.getLong(4));
                sq.setSystemUserID(rs.getLong(5));
                sq.setTimestamp(rs.getTimestamp(6));
                // QTYCOUNTED is read with getLong and no wasNull check, so a never-counted row
                // comes back with a count of 0; the difference and last count user are not
                // selected.
                sq.setQtyCounted(rs.getLong(7));
                sq.setDateCounted(rs.getTimestamp(8));
                sq.setQtyNonUnique(rs.getLong(9));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sq;
    }

    /**
     * Returns the non-unique quantity in stock for the specified search criteria.
     *
     * @return the summed non unique quantity
     * @throws ServerArchipelException
     */
    @Override
    public int getAvailableStockQuantityForMounting(long productID, long sizeDefinitionID,
            int qualityGradePriority, boolean customerOwned, long relatedCustomerID,
            boolean isBillToCustomer, long mountingOrderStockroomId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean useStockroomPriority = false;
        boolean usePickingLocation = false;
        String sqlStatement = "";
        long stockroomID = -1;

        try {
            try {
                // Settings are read leniently: a failure is only logged and both flags stay false.
                // STORENONUNIQUEPERLOCATION is the flag that limits the sum below to picking
                // locations.
                useStockroomPriority = AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");
                usePickingLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            // Stockroom choice: an explicit mounting order stockroom comes first; otherwise,
            // without stockroom priority and with a related customer, the customer's ordering
            // stockroom is used. In any other case, or when that customer has no ordering
            // stockroom, stockroomID stays -1 and all stockrooms servicing the session's business
            // unit are searched.
            if (mountingOrderStockroomId > 0) {
                stockroomID = mountingOrderStockroomId;
            } else if (!useStockroomPriority && relatedCustomerID > 0) {
                sqlStatement = "SELECT ORDERINGSTOCKROOM_ID FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, relatedCustomerID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    stockroomID = rs.getLong(1);
                    if (rs.wasNull()) {
                        stockroomID = -1;
                    }
                }
                // The customer lookup is closed here because stmt and rs are reused for the main
                // query, and the finally block closes only the last pair.
                rs.close();
                stmt.close();
            }

            sqlStatement = "SELECT SUM(SQ.QTYNONUNIQUE),SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUE "
                    + "FROM STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, "
                    + "STOCKDEFINITIONPERITEM SDI, QUALITYGRADE Q ";
            if (stockroomID == -1) {
                sqlStatement += ", STOCKROOMSSERVICINGBU SRBU ";
            }
            if (usePickingLocation) {
                sqlStatement += " , STOCKROOMLOCATION SL, LOCATIONTYPE LT ";
            }

            sqlStatement += " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND "
                    + "SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND ";
            if (stockroomID == -1) {
                sqlStatement += " SRBU.BUSINESSUNIT_ID = ? AND SDI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ";
            } else {
                sqlStatement += " SDI.STOCKROOM_ID = ? AND ";
            }
            // Quality grades with a priority at or below the given value are included, so a higher
            // qualityGradePriority admits more grades.
            sqlStatement += "SDI.PRODUCT_ID = ? AND "
                    + "SDI.SIZEDEFINITION_ID = ? AND "
                    + " SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID AND "
                    + "Q.PRIORITY <= ? AND "
                    + "SDI.CUSTOMEROWNED = ? AND ";

            // isBillToCustomer, not relatedCustomerID, decides the customer filter: when it is
            // false only stock without a customer counts, even if a customer id was given.
            if (!isBillToCustomer) {
                sqlStatement += " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            } else {
                sqlStatement += " SDI.CUSTOMER_ID = ? ";
            }

            if (usePickingLocation) {
                sqlStatement += " AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID " +
                        " AND SL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID " +
                        " AND LT.PICKINGLOCATION = 'Y' ";
            }

            sqlStatement += " GROUP BY SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUE ";

            stmt = con.prepareStatement(sqlStatement);
            if (stockroomID == -1) {
                stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmt.setLong(1, stockroomID);
            }
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setInt(4, qualityGradePriority);
            stmt.setString(5, customerOwned ? "Y" : "N");
            if (isBillToCustomer) {
                stmt.setLong(6, relatedCustomerID);
            }

            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());

            int qtyNonUnique = 0;
            while (rs.next()) {
                // Each group is one reservation, and its location sum is added to the
                // reservation's own non unique quantity. Example: two reservations with location
                // sums 5 and 2 and own quantities 1 and 0 give 5 + 1 + 2 + 0 = 8.
                qtyNonUnique = qtyNonUnique + rs.getInt(1) + rs.getInt(3);
            }

            return qtyNonUnique;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void decreaseQtyUniqueOrNotUnique(long srgID, long truckLocationID, long qty, boolean unique)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        String sqlStatement = "";
        String field = "";
        String value = "";
        try {
            con = Transaction.getConnection();
            // The column name comes from a fixed pair and is concatenated into the SQL; only the
            // quantity is bound. Unique quantity is reduced plainly and can drop below 0, while
            // non unique quantity is clamped at 0 with a CASE that needs the quantity bound twice.
            // Example: non unique 3 minus 5 gives 0; unique 3 minus 5 gives -2.
            field = unique ? "QTYUNIQUE" : "QTYNONUNIQUE";
            value = field + " - ? ";
            if (!unique) {
                value = " case when (" + field + " - ? < 0) then 0 else " + field + " - ? end ";
            }
            sqlStatement = " UPDATE STOCKQUANTITY "
                    + "    SET " + field + " = " + value + ", "
                    + "        SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "  WHERE STOCKRESERVATIONPERGRADE_ID = ? "
                    + "    AND STOCKROOMLOCATION_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, qty);
            if (!unique) {
                stmt.setLong(idx++, qty);
            }
            stmt.setLong(idx++, getSysUserID());
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, srgID);
            stmt.setLong(idx++, truckLocationID);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity)
            throws ServerArchipelException {
        // Replaces rather than adds to the non unique quantity and passes no location, so the
        // lookup in the full overload decides which rows change.
        updateQtyNONUniqueSQ(stockReservationPerGradeID, quantity, 0l, false);
    }

    @Override
    public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity, long stockRoomLocationID,
            boolean addQuantity) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long locationID = stockRoomLocationID;
        String sqlStatement = "";
        try {
            con = Transaction.getConnection();

            // With a positive quantity and no location, the first row of this reservation at a
            // location whose LOCATIONTYPE_ID is 4 becomes the target. If none is found, or the
            // quantity is 0 or less, locationID stays 0 and the update applies to every location
            // row of the reservation. Example: quantity 0 with no location writes 0 into all of
            // its rows.
            if (quantity > 0 && locationID == 0l) {
                sqlStatement = "SELECT SQ.STOCKROOMLOCATION_ID FROM STOCKQUANTITY SQ, STOCKROOMLOCATION SRL " +
                        "WHERE SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " +
                        "AND SQ.STOCKRESERVATIONPERGRADE_ID = ? " +
                        "AND SRL.LOCATIONTYPE_ID = 4";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, stockReservationPerGradeID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    locationID = rs.getLong(1);
                }
                rs.close();
                stmt.close();
            }

            // addQuantity chooses between adding the quantity to the current value and replacing
            // the value with it.
            sqlStatement = "UPDATE STOCKQUANTITY SET QTYNONUNIQUE = " + (addQuantity ? "QTYNONUNIQUE + " : "")
                    + " ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + " WHERE STOCKRESERVATIONPERGRADE_ID = ? ";
            if (locationID > 0l) {
                sqlStatement += "AND STOCKROOMLOCATION_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, quantity);
            stmt.setLong(2, getSysUserID());
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            stmt.setLong(4, stockReservationPerGradeID);

            if (locationID > 0l) {
                stmt.setLong(5, locationID);
            }

            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void processWorkOrderToMove(long woID, int origin, long sourceStockroomLocID, long targetStockromLocID,
            boolean packingNote, java.sql.Date destDate) throws ServerArchipelException {
        // Moves the picked quantities of a work order, or the to-pick quantities of a packing
        // note, from a source location to a target location. Quantities are summed per stock type
        // and reservation; each sum is taken out of the source row, never below 0, and added to
        // the target row, with an outgoing and an incoming stock transaction written for it.
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;

        String reasonCode = null;

        try {
            // A missing or failing REASONCODEMOVETRUCKSTOCK setting is logged with the plant id
            // and passed to the handler; if the handler returns, the move continues with
            // reasonCodeID -1.
            reasonCode = AppServer.getStringSettingValue("REASONCODEMOVETRUCKSTOCK");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLog("Error when determine reasoncode based on REASONCODEMOVETRUCKSTOCK system setting " +
                    "for plantID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " please check !");
            ExceptionHandlerServer.handle(ex);
            reasonCode = null;
        }

        long reasonCodeID = -1;
        try {
            if (reasonCode != null) {
                reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error when determine reasoncode based on REASONCODEMOVETRUCKSTOCK " +
                    "system setting for plantID = " + getSession().getCurrentBusinessUnit().getPlant().getID()
                    + " please check !");
        }

        try {
            // Stock transaction type id passed to createOrStoreStockTransaction and
            // updateStockTransaction for both legs of every move.
            final long moveTruckStockTransID = 493;
            // packingNote switches both the summed column (QTYTOPICK instead of QTYPICKED) and the
            // base line table joined to the pick list origins; the base line table name is bound
            // as text, and origin is bound as the base line type.
            String sqlStatement = "SELECT PL.STOCKTYPE,       PL.STOCKRESERVATIONPERGRADE_ID,";
            if (!packingNote) {
                sqlStatement += " SUM(PLO.QTYPICKED) QTYTOMOVE ";
            } else {
                sqlStatement += " SUM(PLO.QTYTOPICK) QTYTOMOVE ";
            }
            sqlStatement += " FROM PICKLISTLINE PL, PICKLISTLINEORIGIN PLO, ";

            if (!packingNote) {
                sqlStatement += "WORKORDERLINE WOL";
            } else {
                sqlStatement += "PACKINGNOTELINE PNL";
            }

            sqlStatement += " WHERE PLO.PICKLISTLINE_ID = PL.PICKLISTLINE_ID";
            if (!packingNote) {
                sqlStatement += "  AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID";
            } else {
                sqlStatement += "  AND PLO.BASELINETABLE_LINK_ID = PNL.PACKINGNOTELINE_ID";
            }
            sqlStatement += " AND PLO.BASELINETABLE = ?" + "   AND PLO.BASELINETYPE = ?";

            if (!packingNote) {
                sqlStatement += " AND WOL.WORKORDER_ID = ?";
            } else {
                sqlStatement += " AND PNL.PACKINGNOTE_ID = ?";
            }
            sqlStatement += " GROUP BY PL.STOCKTYPE, PL.STOCKRESERVATIONPERGRADE_ID ";

            stmt = con.prepareStatement(sqlStatement);
            if (!packingNote) {
                stmt.setString(1, "WORKORDERLINE");
            } else {
                stmt.setString(1, "PACKINGNOTELINE");
            }
            stmt.setInt(2, origin);
            stmt.setLong(3, woID);

            rs = stmt.executeQuery();
            Date dateNow = new Date(System.currentTimeMillis());

            // Each quantity column is reduced with DECODE(SIGN(x - q), -1, 0, x - q), which yields
            // 0 when q exceeds x. Example: 3 in stock minus 5 moved gives 0, and 7 minus 5 gives
            // 2.
            sqlStatement = "UPDATE STOCKQUANTITY SQ SET SQ.QTYUNIQUE = DECODE(SIGN(SQ.QTYUNIQUE - ?),"
                    + "-1,0,SQ.QTYUNIQUE -?), SQ.QTYNONUNIQUE = DECODE(SIGN(SQ.QTYNONUNIQUE - ?),-1,0,SQ.QTYNONUNIQUE -?), "
                    + "SQ.QTYUNIQUEWITHMODIFICATIONS = DECODE(SIGN(SQ.QTYUNIQUEWITHMODIFICATIONS - ?),"
                    + "-1,0,SQ.QTYUNIQUEWITHMODIFICATIONS -?) "
                    + "WHERE SQ.STOCKROOMLOCATION_ID = ? AND SQ.STOCKRESERVATIONPERGRADE_ID = ? ";

            stmt2 = con.prepareStatement(sqlStatement);

            String sqlStatement1 = "UPDATE STOCKQUANTITY SQ SET "
                    + "SQ.QTYUNIQUE = SQ.QTYUNIQUE +?, SQ.QTYNONUNIQUE = SQ.QTYNONUNIQUE +?, "
                    + "SQ.QTYUNIQUEWITHMODIFICATIONS = SQ.QTYUNIQUEWITHMODIFICATIONS +? "
                    + "WHERE SQ.STOCKROOMLOCATION_ID = ? AND SQ.STOCKRESERVATIONPERGRADE_ID = ? ";

            stmt1 = con.prepareStatement(sqlStatement1);

            while (rs.next()) {
                // Stock type 2 moves unique quantity, 1 non unique quantity and any other value
                // unique-with-modifications quantity; the other two columns get 0, which leaves
                // them unchanged in both updates.
                int stockType = rs.getInt(1);
                long qtyToMove = rs.getLong(3);

                // First decrease the quantity in the source location (never below 0)
                int i = 1;
                // Parameters come in pairs because each DECODE uses the quantity twice: the first
                // pair is for QTYUNIQUE, the second for QTYNONUNIQUE and the third for
                // QTYUNIQUEWITHMODIFICATIONS, followed by the location and the reservation.
                stmt2.setLong(i++, stockType == 2 ? qtyToMove : 0);
                stmt2.setLong(i++, stockType == 2 ? qtyToMove : 0);
                stmt2.setLong(i++, stockType == 1 ? qtyToMove : 0);
                stmt2.setLong(i++, stockType == 1 ? qtyToMove : 0);
                stmt2.setLong(i++, (stockType != 1) && (stockType != 2) ? qtyToMove : 0);
                stmt2.setLong(i++, (stockType != 1) && (stockType != 2) ? qtyToMove : 0);
                stmt2.setLong(i++, sourceStockroomLocID);
                stmt2.setLong(i++, rs.getLong(2));
                stmt2.executeUpdate();

                // The outgoing transaction records the moved quantity as a negative number; a
                // failure here goes to the handler and does not undo the source update.
                try {
                    long stockTransactionID = stockRoomService.createOrStoreStockTransaction(rs.getLong(2),
                            reasonCodeID, (-1) * qtyToMove, stockType == 2, moveTruckStockTransID, false, destDate,
                            new Timestamp(System.currentTimeMillis()), sourceStockroomLocID, targetStockromLocID, -1l, "");
                    pdStockTransaction.updateStockTransaction(stockTransactionID, moveTruckStockTransID, rs.getLong(2));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // Second Raise the stock in truck destination
                i = 1;

                stmt1.setLong(i++, stockType == 2 ? qtyToMove : 0);
                stmt1.setLong(i++, stockType == 1 ? qtyToMove : 0);
                stmt1.setLong(i++, (stockType != 1) && (stockType != 2) ? qtyToMove : 0);
                stmt1.setLong(i++, targetStockromLocID);
                stmt1.setLong(i++, rs.getLong(2));
                int row = stmt1.executeUpdate();

                // the target location has no stock quantity row yet
                if (row == 0) {
                    // The new target row gets the moved quantity in the column that matches the
                    // stock type and 0 in the others, and is inserted through create.
                    StockQuantity sq = new StockQuantity();
                    sq.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(2)));
                    sq.setStockRoomLocation(new StockRoomLocation(targetStockromLocID));
                    sq.setQtyUnique(stockType == 2 ? qtyToMove : 0);
                    sq.setQtyNonUnique(stockType == 1 ? qtyToMove : 0);
                    sq.setQtyUniqueWithModifications((stockType != 1) && (stockType != 2) ? qtyToMove : 0);
                    create(sq);
                }

                try {
                    // The incoming transaction is stamped one second after the current time, so it
                    // carries a later timestamp than the outgoing one written just before.
                    long stockTransactionID = stockRoomService.createOrStoreStockTransaction(rs.getLong(2),
                            reasonCodeID, qtyToMove, stockType == 2, moveTruckStockTransID, false, destDate,
                            new Timestamp(System.currentTimeMillis() + 1000), sourceStockroomLocID,
                            targetStockromLocID, -1l, "");
                    pdStockTransaction.updateStockTransaction(stockTransactionID, moveTruckStockTransID, rs.getLong(2));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // DbUtils.close handles rs and stmt, while the two update statements are closed by
            // hand.
            try {
                DbUtils.close(rs, stmt);
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void existsStockQuantityPerLocation(long stockRoomLocationID,
            long stockReservationPerGradeID) throws ServerArchipelException {

        // Makes sure a row exists for the location and reservation: if the SELECT finds none, a
        // new StockQuantity with only the two keys set is inserted through create. Nothing is
        // returned either way.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "SELECT 1 FROM STOCKQUANTITY SQ WHERE SQ.STOCKROOMLOCATION_ID = ? AND "
                    + " SQ.STOCKRESERVATIONPERGRADE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.setLong(2, stockReservationPerGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return;
            } else {
                StockQuantity sq = new StockQuantity();
                sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
                sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
                create(sq);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void getSumQtyUniqueAndNonUnique(SelectionCriteria sc, StockReservationPerGrade srpg)
            throws ServerArchipelException {
        // Applies the same join, useForPurchReqCalculation handling and criteria as getCollection,
        // but stores two sums on srpg instead of returning rows; unique-with-modifications
        // quantity is not summed. With no matching rows the sums are null, and getLong stores 0
        // for them.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean useForPurchReqCalculation = false;

        SelectionCriteria.ConditionObject co = sc.getConditionForField("useForPurchReqCalculation");
        if (co != null) {
            sc.removeCondition(co);
            useForPurchReqCalculation = true;
        }

        try {
            String sqlStatement = "SELECT SUM(A.QTYUNIQUE), SUM(A.QTYNONUNIQUE) FROM STOCKQUANTITY A,"
                    + "STOCKROOMLOCATION, LOCATIONTYPE L "
                    + "WHERE A.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID  "
                    + "AND STOCKROOMLOCATION.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID ";
            if (useForPurchReqCalculation) {
                sqlStatement += " AND L.USEFORPURCHREQCALCULATION = 1 ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                srpg.setSumQtyUnique(rs.getLong(1));
                srpg.setSumQtyNonUnique(rs.getLong(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    public String checkStockroomForSQ(long srgID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Builds one text line per stock row whose location lies in a different stockroom than its
        // item definition, listing both stockroom ids, the reservation id and the location id. The
        // condition added to sc limits it to srgID, and selectOneColumnGeneric returns the value
        // as a String.
        String sql = " select ' sdi.stockroom_id / srl.Stockroom_Id / a.stockreservationpergrade_id / srl.stockroomlocation_id = ' || " +
                "       sdi.stockroom_id || ' / ' || srl.Stockroom_Id || ' / ' || " +
                "   a.stockreservationpergrade_id || ' / ' || srl.stockroomlocation_id " +
                "   from stockreservationpergrade srg, " +
                "       stockdefinitionperitem   sdi, " +
                "       STOCKQUANTITY            A, " +
                "       STOCKROOMLOCATION        SRL " +
                " WHERE A.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID " +
                "   and a.stockreservationpergrade_id = srg.stockreservationpergrade_id " +
                "   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id " +
                "          and sdi.stockroom_id != srl.Stockroom_Id  " +
                "      ";

        sc.addCondition("srg.stockreservationpergrade_id", 1, Long.valueOf(srgID), 9);
        String s = (String) selectOneColumnGeneric(sql, sc);

        return s;
    }

    @Override
    public StockQuantity getStockQuantityInfoForPickingAssistant(long stockRoomLocationID, long stockReservationPerGradeID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockQuantity sq = null;
        try {
            // Reads one row by its composite key. QTYCOUNTED is read with getLong alone, so a
            // never-counted row comes back with a count of 0; null is returned when the row does
            // not exist.
            String sqlStatement = " select sq.qtycounted, \n" +
                    "       sq.qtynonunique, sq.qtyunique, sq.qtyuniquewithmodifications, sq.systemuser_id, sq.timestamp \n" +
                    "  from stockquantity sq \n" +
                    " where sq.stockroomlocation_id = ? \n" +
                    "   and sq.stockreservationpergrade_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.setLong(2, stockReservationPerGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                sq = new StockQuantity();
                sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
                sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
                sq.setQtyCounted(rs.getLong(1));
                sq.setQtyNonUnique(rs.getLong(2));
                sq.setQtyUnique(rs.getLong(3));
                sq.setQtyUniqueWithModifications(rs.getLong(4));
                sq.setSystemUserID(rs.getLong(5));
                sq.setTimestamp(rs.getTimestamp(6));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sq;
    }


    @Override
    public boolean getNextStockQuantityForStockroomLocationID(DTOCountLine dtoCountLine, long stockroomLocationID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (dtoCountLine == null) {
            dtoCountLine = new DTOCountLine();
        }
        boolean foundProduct = false;
        try {
            // Only the first row is used: rows not counted today (count date null or before
            // today's date), ordered by product, size and grade code. Because correctStockQty sets
            // the count date to now, each finished count moves the next call on to the following
            // item. Descriptions use the language of the plant whose business unit manages the
            // item's stockroom, not the session language.
            String sqlStatement = "select sq.stockreservationpergrade_id,\n" +
                    "       p.code,\n" +
                    "       (select pd.description\n" +
                    "          from product_desc pd\n" +
                    "         where pd.product_id = p.product_id\n" +
                    "           and pd.language_id = pl.language_id) productdesc,\n" +
                    "       sd.code,\n" +
                    "       (select sdd.description\n" +
                    "          from sizedefinition_desc sdd\n" +
                    "         where sdd.sizedefinition_id = sd.sizedefinition_id\n" +
                    "           and sdd.language_id = pl.language_id) sizedesc,\n" +
                    "       qg.code,\n" +
                    "       (select qgd.description\n" +
                    "          from qualitygrade_desc qgd\n" +
                    "         where qgd.qualitygrade_id = qg.qualitygrade_id\n" +
                    "           and qgd.language_id = pl.language_id) qualitygradedesc,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       sq.qtyunique,\n" +
                    "       sq.qtyuniquewithmodifications,\n" +
                    "       sq.qtynonunique,\n" +
                    "       (sq.qtyunique + sq.qtyuniquewithmodifications + sq.qtynonunique) qtyExpected,\n" +
                    "       sq.qtycounted\n" +
                    "  from stockquantity            sq,\n" +
                    "       stockreservationpergrade srg,\n" +
                    "       stockdefinitionperitem   sdi " +
                    " left outer join customer c on sdi.customer_id = c.customer_id,\n" +
                    "       product p, \n" +
                    "       sizedefinition sd,\n" +
                    "       qualitygrade qg, \n" +
                    "       stockroom s, \n" +
                    "       businessunit bu, \n" +
                    "       plant pl\n" +
                    " where sq.stockroomlocation_id = ?\n" +
                    "   and sq.stockreservationpergrade_id = srg.stockreservationpergrade_id\n" +
                    "   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n" +
                    "   and sdi.product_id = p.product_id\n" +
                    "   and sdi.sizedefinition_id = sd.sizedefinition_id\n" +
                    "   and srg.qualitygrade_id = qg.qualitygrade_id\n" +
                    "   and (sq.datecounted is null or trunc(sq.datecounted) < trunc(sysdate))\n" +
                    "   and s.stockroom_id = sdi.stockroom_id\n" +
                    "   and bu.businessunit_id = s.managedbybu_id\n" +
                    "   and pl.plant_id = bu.plant_id\n" +
                    " order by p.code, sd.code, qg.code asc\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomLocationID);
            rs = stmt.executeQuery();

            int idx = 1;
            if (rs.next()) {
                foundProduct = true;
                dtoCountLine.setStockReservationPerGradeID(rs.getLong(idx++));
                dtoCountLine.setProductCode(rs.getString(idx++));
                dtoCountLine.setProductDescription(rs.getString(idx++));
                dtoCountLine.setSizeCode(rs.getString(idx++));
                dtoCountLine.setSizeDescription(rs.getString(idx++));
                dtoCountLine.setGradeCode(rs.getString(idx++));
                dtoCountLine.setGradeDescription(rs.getString(idx++));
                // A missing customer reads as customer number 0, because getLong returns 0 for
                // NULL.
                Long customerNumber = rs.getLong(idx++);
                dtoCountLine.setCustomerNumber(customerNumber);
                dtoCountLine.setCustomerName(rs.getString(idx++));
                dtoCountLine.setQtyUnique(rs.getInt(idx++));
                dtoCountLine.setQtyUniqueMonif(rs.getInt(idx++));
                dtoCountLine.setQtyNonUnique(rs.getInt(idx++));
                // The expected quantity is the sum of the three quantity columns, computed in the
                // SQL.
                dtoCountLine.setQtyExpected(rs.getInt(idx++));
                dtoCountLine.setQtyCounted(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return foundProduct;
    }

    @Override
    public void getStockItemsToBeMovedForStockroomLocationID(DTOMoveItems dtoMoveItemsList, long stockroomLocationID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (dtoMoveItemsList == null) {
            dtoMoveItemsList = new DTOMoveItems();
        }

        DTOMoveItemLine itemLine = null;

        try {
            // Lists every stock row at the location whose grade is a new garment, or neither new
            // nor a defect item, ordered by product and size code. The location is bound twice:
            // once inside the unique item count and once in the outer filter. The count covers
            // unique items at that location matching product, size, grade, customer and ownership,
            // whose status is the one of type 'UI' with code '10'.
            String sqlStatement = "select srg.stockreservationpergrade_id,\n" +
                    "       p.code,\n" +
                    "       (select pd.description\n" +
                    "          from product_desc pd\n" +
                    "         where pd.product_id = p.product_id\n" +
                    "           and pd.language_id = pl.language_id) product_desc,\n" +
                    "       sd.code,\n" +
                    "       (select szd.description\n" +
                    "          from sizedefinition_desc szd\n" +
                    "         where szd.sizedefinition_id = sd.sizedefinition_id\n" +
                    "           and szd.language_id = pl.language_id) sizedescription,\n" +
                    "       qg.code,\n" +
                    "       (select qgd.description\n" +
                    "          from qualitygrade_desc qgd\n" +
                    "         where qgd.qualitygrade_id = qg.qualitygrade_id\n" +
                    "           and qgd.language_id = pl.language_id) gradedescription,\n" +
                    "       c.customernumber,\n" +
                    "       c.name,\n" +
                    "       sdi.customerowned,\n" +
                    "       sq.qtyunique,\n" +
                    "       sq.qtyuniquewithmodifications,\n" +
                    "       sq.qtynonunique,\n" +
                    "       (select count(1)\n" +
                    "          from uniqueitem ui, uniqueitemfixedinfo uifo, status st\n" +
                    "         where uifo.uniqueitem_id = ui.uniqueitem_id\n" +
                    "           and ui.product_id = sdi.product_id\n" +
                    "           and ui.sizedefinition_id = sdi.sizedefinition_id\n" +
                    "           and uifo.qualitygrade_id = srg.qualitygrade_id\n" +
                    "           and ui.relatedcustomer_id = sdi.customer_id\n" +
                    "           and ui.customerowned = sdi.customerowned\n" +
                    "           and st.status_id = ui.status_id\n" +
                    "           and ui.status_id = (select s.status_id\n" +
                    "                                 from status s\n" +
                    "                                where s.statustype = 'UI'\n" +
                    "                                  and s.code = '10')\n" +
                    "           and uifo.stockroomlocation_id = ?) qtyuniquecalculated\n" +
                    "  from stockquantity            sq,\n" +
                    "       stockreservationpergrade srg,\n" +
                    "       stockdefinitionperitem   sdi " +
                    " left outer join customer c on sdi.customer_id = c.customer_id,\n" +
                    "        qualitygrade qg, product p,\n" +
                    " sizedefinition sd, stockroom s, businessunit bu, plant pl\n" +
                    " where sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n" +
                    "   and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id\n" +
                    "   and qg.qualitygrade_id = srg.qualitygrade_id\n" +
                    "   and sdi.product_id = p.product_id\n" +
                    "   and sdi.sizedefinition_id = sd.sizedefinition_id\n" +
                    "   and sq.stockroomlocation_id = ?\n" +
                    "   and s.stockroom_id = sdi.stockroom_id\n" +
                    "   and bu.businessunit_id = s.managedbybu_id\n" +
                    "   and pl.plant_id = bu.plant_id\n" +
                    "   and ((qg.newgarment = 'Y') or\n" +
                    "       (qg.newgarment = 'N' and qg.defectitem = 'N'))\n" +
                    " order by p.code, sd.code\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomLocationID);
            stmt.setLong(2, stockroomLocationID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                itemLine = new DTOMoveItemLine();
                itemLine.setStockReservationPerGradeID(rs.getLong(idx++));
                itemLine.setProductCode(rs.getString(idx++));
                itemLine.setProductDescription(rs.getString(idx++));
                itemLine.setSizeCode(rs.getString(idx++));
                itemLine.setSizeDescription(rs.getString(idx++));
                itemLine.setGradeCode(rs.getString(idx++));
                itemLine.setGradeDescription(rs.getString(idx++));
                itemLine.setCustomerNumber(rs.getLong(idx++));
                itemLine.setCustomerName(rs.getString(idx++));
                itemLine.setCustomerOwned(rs.getString(idx++));
                itemLine.setQtyUnique(rs.getInt(idx++));
                itemLine.setQtyUniqueMonif(rs.getInt(idx++));
                itemLine.setQtyNonUnique(rs.getInt(idx++));
                itemLine.setQtyUniqueCalculated(rs.getInt(idx++));

                // The line list is created on the first row, so when no rows match the DTO's list
                // is left as it was.
                if (dtoMoveItemsList.getMoveItemLines() == null) {
                    dtoMoveItemsList.setMoveItemLines(new ArrayList<DTOMoveItemLine>());
                }
                dtoMoveItemsList.getMoveItemLines().add(itemLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateStockDifference(StockQuantity stockQuantity, long difference)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = Transaction.getConnection();
            // Adds the difference to the stored STOCKDIFFERENCE instead of replacing it, so
            // repeated calls accumulate. Example: a stored 2 with a difference of -5 becomes -3.
            String sqlStatement = "UPDATE STOCKQUANTITY SET "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, STOCKDIFFERENCE = STOCKDIFFERENCE + ?"
                    + "  WHERE STOCKRESERVATIONPERGRADE_ID = ? AND STOCKROOMLOCATION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, difference);
            stmt.setLong(4, stockQuantity.getStockReservationPerGrade().getID());
            stmt.setLong(5, stockQuantity.getStockRoomLocation().getID());
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void reduceItemsOnStockInLocation(int stockType, int qtyPicked, long stockReservationPerGradeID)
            throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String sqlStockQty = "";
        // Stock type selects the column: 1 non unique, 2 unique, 3 unique-with-modifications.
        // greatest(coalesce(x, 0) - q, 0) reads a null quantity as 0 and never goes below 0.
        // Example: 4 minus 6 gives 0. The WHERE has no location filter, so every location row of
        // the reservation is reduced by the full picked quantity.
        if (stockType == 1) {
            sqlStockQty = " sq.qtynonunique ";
        } else if (stockType == 2) {
            sqlStockQty = " sq.qtyunique ";
        } else if (stockType == 3) {
            sqlStockQty = " sq.qtyuniquewithmodifications ";
        }

        String sqlStatement = "update stockquantity sq\n" +
                "   set " + sqlStockQty + " = greatest(coalesce(" + sqlStockQty + ", 0) - ?, 0),\n" +
                "   sq.systemuser_id = ?,\n" +
                "   sq.timestamp = ? \n" +
                " where sq.stockreservationpergrade_id = ?";
        // Failures are not passed to ExceptionHandlerServer here: an SQLException goes straight to
        // the caller, and only the statement is closed.
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, qtyPicked);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.executeUpdate();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Returns the reserved non unique quantity and the non unique quantity on picking locations
     * of the reservation.
     *
     * @param sgrID
     * @return the reservation, or null if no stock was found
     * @throws ServerArchipelException
     */
    @Override
    public StockReservationPerGrade getAvailableStockQuantityForEmblemReservations(long sgrID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockReservationPerGrade srg = null;

        try {
            // Only picking locations count, by binding 'Y' for PICKINGLOCATION. The reservation's
            // reserved non unique quantity is copied from its own row, and the summed location
            // quantity goes into qtyNonUnique. Example: 3 and 4 at two picking locations give 7.
            // Null is returned when none match.
            String sqlStatement = " SELECT SRG.STOCKRESERVATIONPERGRADE_ID, "
                    + "       SRG.QTYNONUNIQUERESERVED, "
                    + "       SUM(SQ.QTYNONUNIQUE) "
                    + "  FROM STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKROOMLOCATION SRL, LOCATIONTYPE LT "
                    + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                    + "   AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID "
                    + "   AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID "
                    + "\t\tAND LT.PICKINGLOCATION = ? "
                    + "   AND SRG.STOCKRESERVATIONPERGRADE_ID = ? "
                    + " GROUP BY SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUERESERVED";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "Y");
            stmt.setLong(index++, sgrID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                srg = new StockReservationPerGrade(rs.getLong(index++));
                srg.setQtyNonUniqueReserved(rs.getLong(index++));
                srg.setQtyNonUnique(rs.getLong(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return srg;
    }

    /**
     * Returns the resultset of objects, creates ArrayList of objects
     *
     * @param stockroomID
     * @param showCompletedLines
     * @param stockroomLocationID
     * @return list
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines,
            long stockroomLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOCheckinMonitor> al = null;
        try {
            // Per location row, the check-in quantity is the three quantities added together,
            // minus what is prepared but not yet filled on work order line preparations and emblem
            // preparations whose receive history points at the same location and reservation; nvl
            // makes an absent sum 0. Example: 10 in stock, a preparation of 6 prepared and 2
            // filled, and an emblem preparation of 1 prepared and 0 filled give 10 - 4 - 1 = 5.
            String sqlStatement = new StringBuilder("select sdi.product_id, ")
                    .append("       (select p.code from product p where sdi.product_id = p.product_id) prodcode, ")
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("sdi.product_id", "PRODUCT"))
                    .append(" pdesc,").append("       sd.sizedefinition_id, ").append("       sd.code sizecode, ")
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("sd.sizedefinition_id", "SIZEDEFINITION"))
                    .append(" szdesc,").append(" \t\t\tqg.qualitygrade_id, ").append("       qg.code, ")
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("qg.qualitygrade_id", "qualitygrade"))
                    .append(",")
                    .append("\t\t\t\t(sq.qtyunique + sq.qtyuniquewithmodifications + sq.qtynonunique) - \r\n")
                    .append("       NVL((select sum(wolp.qtyprepared - wolp.qtyfilled)\r\n")
                    .append("             from workorderlinepreparation wolp, receiveinstockhistory ris\r\n")
                    .append("            where wolp.receiveinstockhistory_id =\r\n")
                    .append("                  ris.receiveinstockhistory_id\r\n")
                    .append("              and ris.stockroomlocation_id = sq.stockroomlocation_id\r\n")
                    .append("              and ris.stockreservationpergrade_id = sq.stockreservationpergrade_id),\r\n")
                    .append("           0) -\r\n")
                    .append("       NVL((select sum(wolpe.qtyprepared - wolpe.qtyfilled)\r\n")
                    .append("             from workorderlineemblemprep wolpe, receiveinstockhistory ris\r\n")
                    .append("            where wolpe.receiveinstockhistory_id =\r\n")
                    .append("                  ris.receiveinstockhistory_id\r\n")
                    .append("              and ris.stockroomlocation_id = sq.stockroomlocation_id\r\n")
                    .append("              and ris.stockreservationpergrade_id = sq.stockreservationpergrade_id),\r\n")
                    .append("           0) Qtycheckin, ").append(" \t\t\tsrg.stockreservationpergrade_id, ")
                    .append(" \t\t\t(select p.typeofmerchandise from product p ")
                    .append(" where sdi.product_id = p.product_id), ")
                    .append("      \tsq.timestamp, ").append("       sq.systemuser_id ")
                    .append(" from  stockquantity            sq, ").append("       stockreservationpergrade srg, ")
                    .append("       stockdefinitionperitem   sdi, ").append("       stockroomlocation        sl, ")
                    .append("       stockroom                sr, ").append("       sizedefinition           sd, ")
                    .append("       qualitygrade             qg ")
                    .append(" where sq.stockreservationpergrade_id = srg.stockreservationpergrade_id ")
                    .append("   and sq.stockroomlocation_id = sl.stockroomlocation_id ")
                    .append("   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id ")
                    .append("   and sdi.stockroom_id = sr.stockroom_id ")
                    .append("   and sdi.sizedefinition_id = sd.sizedefinition_id ")
                    .append("   and srg.qualitygrade_id = qg.qualitygrade_id ")
                    .append("   and sl.stockroomlocation_id = ? ").append("   and sr.stockroom_id = ? ").toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The three description sub-selects each take the session language id, so those three
            // parameters come before the location and stockroom ids.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, stockroomLocationID);
            stmt.setLong(idx++, stockroomID);
            rs = stmt.executeQuery();
            al = new ArrayList<DTOCheckinMonitor>(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;
                DTOCheckinMonitor line = new DTOCheckinMonitor();
                // DTOCode takes id, code and description, in that order, from three consecutive
                // columns.
                line.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setSize(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));

                line.setQuantityInCheckIn(rs.getInt(index++));
                line.setStockReservationPerGradeID(rs.getLong(index++));
                line.setTypeOfMerchandise(rs.getInt(index++));

                // getting the prepare lines for the above orders and quantity missing

                int qtyToIssue = 0;
                // For each purchase order line received at this location in the last 14 days, the
                // outstanding backorder quantities are added to the quantity to issue; each call
                // runs its own statement while rs stays on the current row.
                ArrayList<DTOPurchaseOrderInformation> infoList = getPurchaseOrderInformations(stockroomLocationID,
                                                                                line.getProduct().getID(),
                                                                                line.getSize().getID(),
                                                                                line.getGrade().getID());
                for (DTOPurchaseOrderInformation info : infoList) {
                    qtyToIssue += getCheckinWOLinesQuantities(stockroomLocationID, info.getID(),
                                                    line.getStockReservationPerGradeID(),
                                                line.getTypeOfMerchandise());
                }
                line.setQuantityToIssue(qtyToIssue);

                //getting no of available checkin putaway lines
                int qtyToPutAway = 0;
                ArrayList<DTOCheckinMonitorReplenishment> putAwaylines = pdReceiveInStockHistory.getCheckinPutAwayLines(stockroomLocationID, line.getStockReservationPerGradeID());
                for (DTOCheckinMonitorReplenishment info : putAwaylines) {
                    // The put-away quantity still due on a line is the replenished quantity minus
                    // the cancelled and already put-away quantities. Example: 10 - 1 - 6 = 3.
                    qtyToPutAway += (info.getReplenishmentQty() - info.getCancelledQty() - info.getPutAwayQty());
                }
                line.setQuantityToPutAway(qtyToPutAway);

                line.setTimestamp(rs.getTimestamp(index++));
                line.setSystemUserID(rs.getLong(index++));

                // Unless completed lines are requested, a line whose quantity to issue equals its
                // quantity to put away is left out. Example: issue 3 and put away 3 hides the
                // line; 3 and 0 shows it.
                if (!showCompletedLines) {
                    if (line.getQuantityToIssue() == line.getQuantityToPutAway()) {
                        continue;
                    }
                }

                al.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID,
            long productID,
            long sizeDefinitionID,
            long qualityGradeID) throws ServerArchipelException {

        // Returns the ids of purchase order lines that have a receive history at the location for
        // this product, size and grade with a receive date on or after today minus 14 days; only
        // the id of each DTO is set.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOPurchaseOrderInformation> list = new ArrayList<DTOPurchaseOrderInformation>();

        try {
            String sqlStatement = " select \t\t        pol.purchaseorderline_id  " +
                    " from stockreservationpergrade srg,\r\n" +
                    "       purchaseorderline        pol,\r\n" +
                    "       purchaseorderheader      poh\r\n" +
                    " where poh.purchaseorderheader_id = pol.purchaseorderheader_id\r\n" +
                    "   and exists\r\n" +
                    " (select 1\r\n" +
                    "          from receiveinstockhistory ris\r\n" +
                    "         where ris.stockroomlocation_id = ?\r\n" +
                    "           and ris.stockreservationpergrade_id =\r\n" +
                    "               srg.stockreservationpergrade_id\r\n" +
                    "           and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" +
                    "           and ris.qualitygrade_id = ?\r\n" +
                    "           and ris.product_link_id = ?\r\n" +
                    "           and ris.sizedefinition_link_id = ?\r\n" +
                    "           and ris.receivedate >= ? )\r\n" +
                    "";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomLocationID);
            stmt.setLong(2, qualityGradeID);
            stmt.setLong(3, productID);
            stmt.setLong(4, sizeDefinitionID);
            stmt.setDate(5, ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -14));

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                DTOPurchaseOrderInformation line = new DTOPurchaseOrderInformation();
                line.setID(rs.getLong(index++));

                list.add(line);
            }
            return list;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getCheckinWOLinesQuantities(long stockroomLocationID, long purchaseOrderLineID,
                                           long stockReservationPerGradeID, int typeOfMerchandise)throws ServerArchipelException {
        // Follows purchase order line details through backorder links to work order lines and
        // returns, per backorder execution, the open ordered quantity beside what is prepared but
        // not filled for that work order line from receipts of this purchase order line. Rows are
        // limited to receipts at the location in the last 14 days that are not fully checked out,
        // to the given reservation and purchase order line, and to work orders whose origin is not
        // 12.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int quantity = 0;
        try {
            String sqlStatement = "select        boe.quantityordered - boe.quantityfilled qtyBackorder,\r\n" +
                    "       nvl((select sum(wolp.qtyprepared - wolp.qtyfilled)\r\n" +
                    "             from workorderlinepreparation wolp, receiveinstockhistory rsh\r\n" +
                    "            where wolp.receiveinstockhistory_id =\r\n" +
                    "                  rsh.receiveinstockhistory_id\r\n" +
                    "              and rsh.purchaseorderline_id = pol.purchaseorderline_id\r\n" +
                    "\t\t\t\t\t\t\tand wolp.workorderline_id = wol.workorderline_id),\r\n" +
                    "           0) qtyPrepared\r\n" +
                    "  from stockreservationpergrade  srg,\r\n" +
                    "       purchaseorderline         pol,\r\n" +
                    "       BackOrderPurchaseOrderWOL bopo,\r\n" +
                    "       purchaseorderlinedetail pold,\r\n" +
                    "       BackOrderExecutionWOL   boe,\r\n" +
                    "       BackOrderWOL            bol,\r\n" +
                    "       workorderline           wol, \r\n" +
                    "       workorder wo\r\n" +
                    "  left outer join customer cu\r\n" +
                    "    on wo.customer_link_id = cu.customer_id\r\n" +
                    "  left outer join customerranking cr\r\n" +
                    "    on cu.customerranking_id = cr.customerranking_id\r\n" +
                    " where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" +
                    "   and bopo.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" +
                    "   and boe.backorderexecutionwol_id = bopo.backorderexecutionwol_id\r\n" +
                    "   and boe.quantityordered - boe.quantityfilled >= 0\r\n" +
                    "   and bol.backorderwol_id = boe.backorderwol_id\r\n" +
                    "   and wol.workorderline_id = bol.workorderline_id\r\n" +
                    "   and wo.workorder_id = wol.workorder_id\r\n" +
                    "   and wo.origin != 12\r\n" +
                    "   and exists\r\n" +
                    "  (select 1 from receiveinstockhistory ris\r\n" +
                    "         where ris.stockroomlocation_id = ?\r\n" +
                    "      and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" +
                    "      and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" +
                    "      and ris.receivedate >= ?\r\n" +
                    "      and ris.checkedoutcompletely = 0)\r\n" +
                    "   and srg.stockreservationpergrade_id = ?\r\n" +
                    "   and pol.purchaseorderline_id = ?\r\n";

            // emblem merchandise also counts the emblem work order lines
            if(typeOfMerchandise == 4) {
                // The emblem branch repeats the query through the emblem backorder tables and has
                // its own four parameters, bound as 5 to 8 with the same values as 1 to 4.
                sqlStatement += "union all \r\n" +
                                "select        boee.quantityordered - boee.quantityfilled qtyBackorder,\r\n" +
                                "       nvl((select sum(wolep.qtyprepared - wolep.qtyfilled)\r\n" +
                                "             from workorderlineemblemprep wolep, receiveinstockhistory rsh\r\n" +
                                "            where wolep.receiveinstockhistory_id =\r\n" +
                                "                  rsh.receiveinstockhistory_id\r\n" +
                                "              and rsh.purchaseorderline_id = pol.purchaseorderline_id\r\n" +
                                " \t\t\t\t\t\t\tand wolep.workorderlineemblem_id = wole.workorderlineemblem_id),\r\n" +
                                "           0) qtyPrepared\r\n" +
                                "  from stockreservationpergrade  srg,\r\n" +
                                "       purchaseorderline         pol,\r\n" +
                                "       BackOrderPurchaseOrderWOLE bopoe,\r\n" +
                                "       purchaseorderlinedetail pold,\r\n" +
                                "       BackOrderExecutionWOLE   boee,\r\n" +
                                "       BackOrderWOLE            bole,\r\n" +
                                "       workorderlineemblem           wole, \r\n" +
                                "        workorderline          wol, \r\n" +
                                "       workorder wo\r\n" +
                                "  left outer join customer cu\r\n" +
                                "    on wo.customer_link_id = cu.customer_id\r\n" +
                                "  left outer join customerranking cr\r\n" +
                                "    on cu.customerranking_id = cr.customerranking_id\r\n" +
                                " where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" +
                                "   and bopoe.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" +
                                "   and boee.backorderexecutionwole_id = bopoe.backorderexecutionwole_id\r\n" +
                                "   and boee.quantityordered - boee.quantityfilled >= 0\r\n" +
                                "   and bole.backorderwole_id = boee.backorderwole_id\r\n" +
                                "   and wole.workorderlineemblem_id = bole.workorderlineemblem_id\r\n" +
                                "   and wole.workorderline_id = wol.workorderline_id\r\n" +
                                "   and wo.workorder_id = wol.workorder_id\r\n" +
                                "   and wo.origin != 12\r\n" +
                                "   and exists\r\n" +
                                "  (select 1 from receiveinstockhistory ris\r\n" +
                                "         where ris.stockroomlocation_id = ?\r\n" +
                                "      and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" +
                                "      and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" +
                                "      and ris.receivedate >= ?\r\n" +
                                "      and ris.checkedoutcompletely = 0)\r\n" +
                                "   and srg.stockreservationpergrade_id = ?\r\n" +
                                "   and pol.purchaseorderline_id = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomLocationID);
            stmt.setDate(2, ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -14));
            stmt.setLong(3, stockReservationPerGradeID);
            stmt.setLong(4, purchaseOrderLineID);
            if(typeOfMerchandise == 4) {
                stmt.setLong(5, stockroomLocationID);
                stmt.setDate(6, ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -14));
                stmt.setLong(7, stockReservationPerGradeID);
                stmt.setLong(8, purchaseOrderLineID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                // The first column is the open backorder quantity and the second the open prepared
                // quantity; their absolute difference is added, so the order of the subtraction
                // does not change the total. Example: 6 open and 2 prepared add 4; 1 open and 3
                // prepared add 2.
                int qtyToPrepare = rs.getInt(index++);
                int qtyBackorder = rs.getInt(index++);

                quantity += Math.abs(qtyBackorder - qtyToPrepare);
            }
            return quantity;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public StockQuantity getStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockQuantity stockQuantity = null;
        try {
            // Loads only the non unique quantity of the keyed row; every other field of the
            // returned object keeps its default, and null means the row does not exist.
            String sqlStatement = "select SQ.QTYNONUNIQUE \n" +
                    "  from STOCKQUANTITY SQ \n" +
                    " where SQ.STOCKROOMLOCATION_ID = ? \n" +
                    "   and SQ.STOCKRESERVATIONPERGRADE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.setLong(2, stockReservationPerGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                stockQuantity = new StockQuantity();
                stockQuantity.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
                stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
                stockQuantity.setQtyNonUnique(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockQuantity;
    }
}
