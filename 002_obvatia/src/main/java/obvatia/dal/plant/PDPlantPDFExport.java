/*
 * Keeps the PDF export entries of a plant, one row per report, as children of the plant under the
 * PDPOChild base class, which receives the insert, update and delete SQL through its constructor.
 * Each entry gets its own id from the table sequence on create. The parent plant id links an entry
 * to its plant and also deletes all entries of a plant at once. Every read path turns a row into
 * an Object array in SELECT column order and builds the entry through toExport, so single loads,
 * per-plant loads and criteria lists fill entries the same way.
 */
package obvatia.dal.plant;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantPDFExport;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the reports a plant exports as PDF for archiving (table PLANTPDFEXPORT,
 * child of PLANT): report number, format of the keyword file and whether the PDF is exported.
 */
@Repository
public class PDPlantPDFExport extends PDPOChild<PlantPDFExport> implements IPDPlantPDFExport {

    /**
     * Ends with a space so a where clause can be appended directly; toExport expects exactly this
     * column order.
     */
    private static final String SELECT = "select PLANTPDFEXPORT_ID, PLANT_ID, REPORTNUMBER, KEYWORDFILEFORMAT, EXPORTPDF, SYSTEMUSER_ID, TIMESTAMP from PLANTPDFEXPORT ";

    public PDPlantPDFExport() {
        super("insert into PLANTPDFEXPORT (PLANTPDFEXPORT_ID, PLANT_ID, REPORTNUMBER, KEYWORDFILEFORMAT, EXPORTPDF, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?, ?)",
                "update PLANTPDFEXPORT set PLANT_ID = ?, REPORTNUMBER = ?, KEYWORDFILEFORMAT = ?, EXPORTPDF = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where PLANTPDFEXPORT_ID = ?",
                "delete from PLANTPDFEXPORT where PLANTPDFEXPORT_ID = ?");
        // Deletes every export entry of one plant, keyed by the parent id.
        REMOVE_ALL = "delete from PLANTPDFEXPORT where PLANT_ID = ?";
        LOAD = SELECT + "where PLANTPDFEXPORT_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, PlantPDFExport po, long sysUserID) throws Exception {
        // Takes the next id for this table on the current transaction's connection before binding,
        // because the insert supplies the id itself.
        long id = getTableNextID(Transaction.getConnection(), "PLANTPDFEXPORT");
        // Points the entry at its parent plant, so getParentID later returns parentID.
        po.setPlant(new Plant(parentID));
        // The export flag is written through yn rather than as a boolean.
        DbUtils.bind(stmt, id, parentID, po.getReportNumber(), po.getKeywordFileFormat(), yn(po.isExportPDF()), sysUserID, now());
        stmt.executeUpdate();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, PlantPDFExport po, long sysUserID) throws Exception {
        // An entry that already names a plant keeps it; otherwise the caller's parent is used. For
        // example, an entry of plant 12 stored under parent 7 binds 12, while an entry with no
        // plant binds 7.
        long plant = getParentID(po) > 0 ? getParentID(po) : parentID;
        DbUtils.bind(stmt, plant, po.getReportNumber(), po.getKeywordFileFormat(), yn(po.isExportPDF()), sysUserID, now(), po.getID());
        // No matching row raises NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        Plant plant = ((PlantPDFExport) po).getPlant();
        // Zero stands for no plant, which makes store fall back to the given parent id.
        return plant != null ? plant.getID() : 0;
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        // Names the report number for error messages and gives an empty text when there is no
        // object.
        return po == null ? "" : "PDF export of report " + ((PlantPDFExport) po).getReportNumber();
    }

    private static PlantPDFExport toExport(Object[] row) {
        PlantPDFExport po = new PlantPDFExport(toLong(row[0]));
        po.setPlant(new Plant(toLong(row[1])));
        po.setReportNumber(toLong(row[2]));
        po.setKeywordFileFormat(toInt(row[3]));
        po.setExportPDF(isYes(row[4]));
        po.setSystemUserID(toLong(row[5]));
        po.setTimestamp(toTimestamp(row[6]));
        // Every entry built from a row gets the same db flag, whichever query read it.
        po.setDbFlag('X');
        return po;
    }

    @Override
    public void loadInfo(PlantPDFExport po) throws ServerArchipelException {
        // Reads through the rows helper with the id as its only parameter, not through the
        // prepared LOAD statement.
        ArrayList<Object[]> found = rows(SELECT + "where PLANTPDFEXPORT_ID = ?", po.getID());
        if (found.isEmpty()) {
            // A missing row goes to the handler as NO_DATA_FOUND; if the handler returns, the
            // entry is left unchanged.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        PlantPDFExport loaded = toExport(found.get(0));
        // Copies the fields into the caller's object instead of replacing it, so references held
        // elsewhere see the loaded values; the id stays as given.
        po.setPlant(loaded.getPlant());
        po.setReportNumber(loaded.getReportNumber());
        po.setKeywordFileFormat(loaded.getKeywordFileFormat());
        po.setExportPDF(loaded.isExportPDF());
        po.setSystemUserID(loaded.getSystemUserID());
        po.setTimestamp(loaded.getTimestamp());
    }

    @Override
    public ArrayList<PlantPDFExport> loadAll(long parentID) throws ServerArchipelException {
        ArrayList<PlantPDFExport> list = new ArrayList<PlantPDFExport>();
        // Entries of one plant come back ordered by report number, and a plant without entries
        // gives an empty list.
        for (Object[] row : rows(SELECT + "where PLANT_ID = ? order by REPORTNUMBER", parentID)) {
            list.add(toExport(row));
        }
        return list;
    }

    @Override
    public ArrayList<PlantPDFExport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PlantPDFExport> list = new ArrayList<PlantPDFExport>();
        try {
            String where = getSQLWhere(sc);
            stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by PLANT_ID, REPORTNUMBER");
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Converts the typed columns into the array layout that toExport reads. The export
                // flag stays the stored string so that isYes can test it.
                list.add(toExport(new Object[] {rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getInt(4), rs.getString(5), rs.getLong(6), rs.getTimestamp(7)}));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps the five properties that selection criteria may use; any other name throws
        // IllegalArgumentException.
        if (property.equals("id")) return "PLANTPDFEXPORT_ID";
        if (property.equals("plant")) return "PLANT_ID";
        if (property.equals("reportNumber")) return "REPORTNUMBER";
        if (property.equals("keywordFileFormat")) return "KEYWORDFILEFORMAT";
        if (property.equals("exportPDF")) return "EXPORTPDF";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
