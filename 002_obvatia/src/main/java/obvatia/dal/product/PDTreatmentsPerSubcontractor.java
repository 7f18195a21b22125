/*
 * Stores the links between a subcontractor and the treatment types it performs, one
 * TREATMENTSPERSUBCONTRACTOR row per pair, keyed by subcontractor and treatment type together.
 * create, store and remove receive the parent subcontractor id and bind it in the order of the
 * statements given to the super constructor. owner lets an object's own subcontractor id win over
 * the passed parent id, and create records the parent id on the object so later calls find it.
 * Reads go through query, which builds new objects from rows fetched with SqlRows.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the treatments a subcontractor carries out (table
 * TREATMENTSPERSUBCONTRACTOR, child of the subcontractor's SUPPLIER row). The id of a
 * TreatmentsPerSubcontractor is the id of the treatment type.
 */
@Repository
public class PDTreatmentsPerSubcontractor extends PDPOChild<TreatmentsPerSubcontractor> implements IPDTreatmentsPerSubcontractor {

    private static final String SELECT = "select TREATMENTTYPE_ID, SUBCONTRACTOR_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTSPERSUBCONTRACTOR ";

    public PDTreatmentsPerSubcontractor() {
        // The insert binds subcontractor before treatment type. Update and delete name the same
        // pair in their where clauses, after any set values.
        super("insert into TREATMENTSPERSUBCONTRACTOR (SUBCONTRACTOR_ID, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
                "update TREATMENTSPERSUBCONTRACTOR set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUBCONTRACTOR_ID = ? and TREATMENTTYPE_ID = ?",
                "delete from TREATMENTSPERSUBCONTRACTOR where SUBCONTRACTOR_ID = ? and TREATMENTTYPE_ID = ?");
        REMOVE_ALL = "delete from TREATMENTSPERSUBCONTRACTOR where SUBCONTRACTOR_ID = ?";
        // LOAD filters on treatment type alone, while loadInfo runs its own query that also uses
        // the subcontractor when one is known.
        LOAD = SELECT + "where TREATMENTTYPE_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, TreatmentsPerSubcontractor po, long sysUserID) throws Exception {
        // The parent id is stored on po so owner and getParentID return it afterwards. No new id
        // is generated, because the treatment type id is the key.
        po.setSubcontractorID(parentID);
        DbUtils.bind(stmt, parentID, po.getID(), sysUserID, now());
        stmt.executeUpdate();
        return po.getID();
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, TreatmentsPerSubcontractor po, long sysUserID) throws Exception {
        // Set values bind first, then the key: owner resolves the subcontractor and po.getID()
        // gives the treatment type.
        DbUtils.bind(stmt, sysUserID, now(), owner(po, parentID), po.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, TreatmentsPerSubcontractor po) throws SQLException {
        DbUtils.bind(stmt, owner(po, parentID), po.getID());
        // If no row is deleted, the pair did not exist and NO_DATA_FOUND is raised.
        if (stmt.executeUpdate() < 1) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Example: subcontractor 7 on the object with parentID 9 gives 7, and a subcontractor id of 0
     * gives 9.
     */
    private static long owner(TreatmentsPerSubcontractor po, long parentID) {
        return po.getSubcontractorID() > 0 ? po.getSubcontractorID() : parentID;
    }

    @Override
    protected long getParentID(PersistentObject po) {
        return ((TreatmentsPerSubcontractor) po).getSubcontractorID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        // Subcontractor 7 and treatment type 3 give "treatment type 3 of subcontractor 7"; null
        // gives an empty string.
        return po == null ? "" : "treatment type " + po.getID() + " of subcontractor " + getParentID(po);
    }

    private ArrayList<TreatmentsPerSubcontractor> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<TreatmentsPerSubcontractor> list = new ArrayList<TreatmentsPerSubcontractor>();
        for (Object[] row : rows(SELECT + where, params)) {
            TreatmentsPerSubcontractor po = new TreatmentsPerSubcontractor(toLong(row[0]));
            po.setSubcontractorID(toLong(row[1]));
            po.setSystemUserID(toLong(row[2]));
            po.setTimestamp(toTimestamp(row[3]));
            po.setDbFlag('X');
            list.add(po);
        }
        return list;
    }

    @Override
    public void loadInfo(TreatmentsPerSubcontractor po) throws ServerArchipelException {
        // Without a subcontractor id the match is by treatment type alone, and the first row the
        // database returns decides which subcontractor the object takes.
        ArrayList<TreatmentsPerSubcontractor> found = po.getSubcontractorID() > 0
                ? query("where TREATMENTTYPE_ID = ? and SUBCONTRACTOR_ID = ?", po.getID(), po.getSubcontractorID())
                : query("where TREATMENTTYPE_ID = ?", po.getID());
        if (found.isEmpty()) {
            // An empty result goes to the handler as NO_DATA_FOUND, and po keeps its values if the
            // handler returns.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        po.setSubcontractorID(found.get(0).getSubcontractorID());
        po.setSystemUserID(found.get(0).getSystemUserID());
        po.setTimestamp(found.get(0).getTimestamp());
    }

    @Override
    public ArrayList<TreatmentsPerSubcontractor> loadAll(long parentID) throws ServerArchipelException {
        // Rows come back ordered by treatment type id.
        return query("where SUBCONTRACTOR_ID = ? order by TREATMENTTYPE_ID", parentID);
    }

    @Override
    public void removeAllTreatmentsForSubcontractor(long id) throws ServerArchipelException {
        removeAll(id, false);
    }
}
