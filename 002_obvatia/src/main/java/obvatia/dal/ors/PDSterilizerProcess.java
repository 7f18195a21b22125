/*
 * Maps SterilizerProcess objects to STERILIZERPROCESS rows as a PDPOChild delegate whose parent is
 * a sterilizer. The constructor passes the insert, update and delete statements to the base class
 * and sets its table name, remove-all and row-lock statements. create and store bind values in the
 * column order of those statements, then copy the id, user and timestamp back into the object.
 * Every read goes through query: load copies its first row into the caller's object, and loadAll
 * lists the processes of one sterilizer.
 */
package obvatia.dal.ors;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.ors.SterilizerProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the processes of a sterilizer (table STERILIZERPROCESS, child of
 * STERILIZER). New rows get their id from SEQ_STERILIZERPROCESS; a store keeps the row with its
 * sterilizer. The treatment type of a process (TREATMENTTYPE_ID, read by PDCart) is not carried by
 * SterilizerProcess and is left as it is.
 */
@Repository
public class PDSterilizerProcess extends PDPOChild<SterilizerProcess> implements IPDSterilizerProcess {

    /**
     * Column order here fixes the row indexes 0 to 6 that query reads. The trailing space lets a
     * where clause be appended directly.
     */
    private static final String SELECT = "select STERILIZERPROCESS_ID, STERILIZER_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from STERILIZERPROCESS ";

    public PDSterilizerProcess() {
        // getParams(7) must match the seven columns listed and the seven values that create binds,
        // in the same order.
        super("insert into STERILIZERPROCESS (STERILIZERPROCESS_ID, STERILIZER_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")",
                "update STERILIZERPROCESS set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STERILIZERPROCESS_ID = ?",
                "delete from STERILIZERPROCESS where STERILIZERPROCESS_ID = ?");
        TABLENAME = "STERILIZERPROCESS";
        TABLENAME_ID = "STERILIZERPROCESS_ID";
        REMOVE_ALL = "delete from STERILIZERPROCESS where STERILIZER_ID = ?";
        // Reads the last user and timestamp of one process and locks its row, through the SQL for
        // update clause.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STERILIZERPROCESS where STERILIZERPROCESS_ID = ? for update";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, SterilizerProcess po, long sysUserID) throws Exception {
        long sterilizerID = sterilizer(po, parentID);
        long id;
        try {
            id = getTableNextID(Transaction.getConnection(), TABLENAME);
        } catch (Exception ex) {
            // Any failure of the id lookup surfaces as an SQLException carrying the
            // msgFail_to_get_nextID text from the resource bundle.
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        Timestamp now = now();
        // Values follow the insert column order. yn turns the active flag into the stored form
        // that isYes reads back in query.
        DbUtils.bind(stmt, id, sterilizerID, po.getCode(), po.getDescription(), yn(po.isActive()), sysUserID, now);
        stmt.executeUpdate();
        po.setID(id);
        // Replaces the object's sterilizer with a new one that holds only the id, as query does
        // for loaded rows.
        po.setSterilizer(new Sterilizer(sterilizerID));
        po.setSystemUserID(sysUserID);
        po.setTimestamp(now);
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, SterilizerProcess po, long sysUserID) throws Exception {
        Timestamp now = now();
        // The update never sets STERILIZER_ID, so store cannot move a process to another
        // sterilizer, and parentID is not used.
        DbUtils.bind(stmt, po.getCode(), po.getDescription(), yn(po.isActive()), sysUserID, now, po.getID());
        // Zero updated rows means no row has this id, and that is raised as NO_DATA_FOUND. User
        // and time are copied only after a successful update.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        po.setSystemUserID(sysUserID);
        po.setTimestamp(now);
    }

    /**
     * A positive parentID wins; otherwise the object's own sterilizer is used, or 0 when it has
     * none. Example: parentID 0 with sterilizer 12 gives 12, and parentID 5 gives 5 whatever the
     * object holds.
     */
    private static long sterilizer(SterilizerProcess po, long parentID) {
        return parentID > 0 ? parentID : (po.getSterilizer() != null ? po.getSterilizer().getID() : 0);
    }

    @Override
    protected long getParentID(PersistentObject po) {
        Sterilizer sterilizer = ((SterilizerProcess) po).getSterilizer();
        return sterilizer != null ? sterilizer.getID() : 0;
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        // Example: code P1 under sterilizer 12 gives "Sterilizer process P1 of sterilizer 12". A
        // null object gives an empty text.
        return po == null ? "" : "Sterilizer process " + ((SterilizerProcess) po).getCode() + " of sterilizer " + getParentID(po);
    }

    private ArrayList<SterilizerProcess> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<SterilizerProcess> list = new ArrayList<SterilizerProcess>();
        // params are bound in order to the placeholders of where. Each row becomes a new object
        // whose sterilizer holds only its id.
        for (Object[] row : rows(SELECT + where, params)) {
            SterilizerProcess po = new SterilizerProcess(toLong(row[0]));
            po.setSterilizer(new Sterilizer(toLong(row[1])));
            po.setCode(toStr(row[2]));
            po.setDescription(toStr(row[3]));
            po.setActive(isYes(row[4]));
            po.setSystemUserID(toLong(row[5]));
            po.setTimestamp(toTimestamp(row[6]));
            list.add(po);
        }
        return list;
    }

    /** One process by its id (with the id of its sterilizer). */
    @Override
    public void load(SterilizerProcess po) throws ServerArchipelException {
        ArrayList<SterilizerProcess> found = query("where STERILIZERPROCESS_ID = ?", po.getID());
        if (found.isEmpty()) {
            // A missing row is passed to ExceptionHandlerServer.handle. The return leaves po
            // untouched if handle comes back normally.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        SterilizerProcess row = found.get(0);
        // Fields are copied into the caller's object rather than handing back the loaded one, so
        // the caller's references see the data.
        po.setSterilizer(row.getSterilizer());
        po.setCode(row.getCode());
        po.setDescription(row.getDescription());
        po.setActive(row.isActive());
        po.setSystemUserID(row.getSystemUserID());
        po.setTimestamp(row.getTimestamp());
    }

    /** The processes of the sterilizer, by code; loaded rows keep the unchanged db flag. */
    @Override
    public ArrayList<SterilizerProcess> loadAll(long sterilizerID) throws ServerArchipelException {
        // Sorting by id after code keeps processes that share a code in a fixed order.
        return query("where STERILIZER_ID = ? order by CODE, STERILIZERPROCESS_ID", sterilizerID);
    }

    /** A sterilizer without processes is normal: removing none is no error. */
    @Override
    public void removeAll(long sterilizerID) throws ServerArchipelException {
        removeAll(sterilizerID, false);
    }
}
