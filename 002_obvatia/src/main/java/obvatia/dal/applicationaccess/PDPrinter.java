/*
 * Reads and writes Printer rows in the PRINTER table for the persistence framework it extends. The
 * constructor fills the inherited SQL strings, whose column order must match the bind and read
 * order in createOrStore and loadInfo. create and store both go through createOrStore, which binds
 * the printer id first for inserts and last for updates. getCollection and
 * getPrintersAndPrinterPerWorkstation build their queries from the SelectionCriteria, using
 * getDBColumnByProperty's property-to-column mapping via the inherited getSQLWhere. The second of
 * them returns both Printer and PrinterPerWorkstation objects in one list.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This class manages persistence for objects of type Printer.<br>
 */
@Repository
public final class PDPrinter extends PersistenceDelegate<Printer>
        implements IPDPrinter {
    /**
     * CREATE takes the id first and STORE takes it last; createOrStore relies on exactly this
     * placeholder order.
     */
    public PDPrinter() {
        CREATE = "insert into PRINTER "
                + "(printer_id, plant_id, description, name, systemuser_id, timestamp) values "
                + "(?, ?, ?, ?, ?, ?) ";
        STORE = "update PRINTER set plant_id = ?, description = ?, name = ?, systemuser_id = ?,  "
                + "\ttimestamp = ?  " + " where printer_id = ? ";
        LOAD = "select printer_id, plant_id, description, name, systemuser_id, "
                + "timestamp from PRINTER where printer_id = ? ";
        REMOVE = "delete from PRINTER where printer_id = ? ";
        // Locks the row and reads the last modifying user and timestamp in the same transaction.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from PRINTER where printer_id = ? " +
                " for update";
    }

    /**
     * Recover all persistent objects from the database.<br>
     * 
     * @param sc
     *            SelectionCriteria describing the condition to be used in the
     *            sql statement that recovers all persistent objects
     * @return Collection containing all the DataLayer objects
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            // The always-true 0=0 condition lets optional criteria be appended with a plain AND.
            String sqlStatement = "SELECT printer_id, plant_id, description, name, systemuser_id, " +
                    "timestamp FROM printer WHERE 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                Printer printer = new Printer(id);
                long parentID;
                parentID = rs.getLong(index++);
                // A NULL plant_id reads as 0 from getLong, so wasNull is what separates "no plant"
                // from a plant with id 0.
                if (rs.wasNull()) {
                    printer.setPlant(null);
                } else {
                    printer.setPlant(new Plant(parentID));
                }

                printer.setDescription(rs.getString(index++));
                printer.setName(rs.getString(index++));

                printer.setSystemUserID(rs.getLong(index++));
                printer.setTimestamp(rs.getTimestamp(index++));
                al.add(printer);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns printers matching the criteria plus this workstation's own printers whose names are
     * not already printers under the same criteria. Entries are told apart by a leading 1/0 tag
     * column.
     */
    @Override
    public ArrayList getPrintersAndPrinterPerWorkstation(SelectionCriteria sc, long id)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            // The constant 1 marks rows from PRINTER so the reading loop can build Printer
            // objects.
            String sqlStatement = "SELECT 1, printer.printer_id, printer.name, printer.description FROM printer  ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
            }
            // The second branch tags rows with 0 and fills the fourth column with a literal,
            // because only a name is kept for PrinterPerWorkstation entries. UNION also drops
            // duplicate rows.
            sqlStatement += " UNION " +
                    "SELECT 0, P.PRINTERPERWORKSTATION_ID, P.PRINTERNAME, 'desc' FROM PRINTERPERWORKSTATION P " +
                    " WHERE P.WORKSTATION_ID  = ? AND  " +
                    " not exists (SELECT * FROM PRINTER where NAME = P.PRINTERNAME  ";
            // The same criteria are applied inside NOT EXISTS, so a workstation printer is hidden
            // only when a printer with its name passes the filter.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement += " ) ";

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            // The workstation id follows the first copy of the criteria placeholders. With 2
            // conditions: criteria bind 1 and 2, the id binds 3, and the second copy binds 4 and
            // 5. With no criteria, the id is parameter 1.
            int i = 1;
            if (sc != null) {
                i = sc.getNoConditions() + 1;
            }
            stmt.setLong(i, id);
            if (sqlWhere != null) {
                doBindVariables(i + 1, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Tag 1 builds a Printer with name and description; tag 0 builds a
                // PrinterPerWorkstation whose id comes from PRINTERPERWORKSTATION_ID.
                int type = rs.getInt(1);
                long printerId = rs.getLong(2);
                String name = rs.getString(3);
                if (type == 1) {
                    Printer printer = new Printer(printerId);
                    printer.setName(name);
                    printer.setDescription(rs.getString(4));
                    al.add(printer);
                } else {
                    PrinterPerWorkstation printerPerWorkstation = new PrinterPerWorkstation(printerId);
                    printerPerWorkstation.setPrinterName(name);
                    al.add(printerPerWorkstation);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Loads the rest of the information.<br>
     * <br>
     * 
     * @param stmt
     *            PreparedStatement.
     * @param po
     *            the object to retrieve information to.
     * @throws Exception
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Printer po) throws Exception {
        int index = 1;

        Printer printer = po;

        // The statement is expected to be the LOAD query, with the printer id as its only
        // parameter.
        stmt.setLong(index++, printer.getID());

        ResultSet rs = null;
        try {

            rs = stmt.executeQuery();

            if (rs.next()) {
                // Reading starts at column 2, since column 1 is the id already held by the object.
                index = 2;
                long parentID;
                parentID = rs.getLong(index++);
                if (rs.wasNull()) {
                    printer.setPlant(null);
                } else {
                    printer.setPlant(new Plant(parentID));
                }

                printer.setDescription(rs.getString(index++));
                printer.setName(rs.getString(index++));

                printer.setSystemUserID(rs.getLong(index++));
                printer.setTimestamp(rs.getTimestamp(index++));
            } else {
                // The NO_DATA_FOUND value is passed as the vendor error code so the handler can
                // recognise a missing row.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Creates or stores the data of a printer.<br>
     * 
     * @param stmt
     *            PreparedStatement
     * @param po
     *            PersistentObject
     * @param sysUserID
     *            the id of the user that generated this action.
     * @param createOperation
     *            true: the object will be created (insert SQL)
     * @return created id
     */
    public long createOrStore(PreparedStatement stmt,
                              PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;

        int index = 1;

        Printer printer = (Printer) po;

        // On insert a new id comes from getTableNextID and is set on the object before the
        // statement runs. Example order: 1 id, 2 plant, 3 description, 4 name, 5 user, 6
        // timestamp.
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "PRINTER");
            stmt.setLong(index++, id);
            po.setID(id);
        }

        // A missing plant is written as SQL NULL so the row stores no plant reference.
        if (printer.getPlant() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, printer.getPlant().getID());
        }

        stmt.setString(index++, printer.getDescription());
        stmt.setString(index++, printer.getName());

        stmt.setLong(index++, sysUserID);
        // The timestamp is always the current server time, not the one held by the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // For updates the id binds last, matching the WHERE clause of STORE (parameter 6).
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        if (!createOperation) {

            // An update that touches no row means the printer no longer exists, reported as
            // NO_DATA_FOUND.
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        // Returns the new id after an insert and 0 after an update.
        return id;
    }

    /**
     * Creates a new printer.<br>
     * 
     * @param stmt
     *            PreparedStatement
     * @param po
     *            PersistentObject
     * @param sysUserID
     *            the id of the user that generated this action.
     * @return created id
     */
    @Override
    public long create(PreparedStatement stmt,
                       Printer po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Store data for an object that is already persistent.<br>
     * 
     * @param stmt
     *            PreparedStatement
     * @param po
     *            PersistentObject
     * @param sysUserID
     *            the id of the user that generated this action.
     */
    @Override
    public void store(PreparedStatement stmt,
                      Printer po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);

    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only plant, name and description map to columns; any other property throws, and a null
        // property throws NullPointerException.
        if (property.equals("plant")) {
            return "plant_id";
        } else if (property.equals("name")) {
            return "name";
        } else if (property.equals("description")) {
            return "description";
        }

        throw new IllegalArgumentException("Wrong property : " + property);
    }

}
