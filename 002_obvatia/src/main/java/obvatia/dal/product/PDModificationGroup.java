/*
 * Maps modification groups to MODIFICATIONGROUP rows, to one description row per language in
 * MODIFICATIONGROUP_DESC, and to MODIFICATIONSPERGROUP rows that link modifications to a group.
 * The constructor sets the insert, update, delete and load SQL, and create, store and loadInfo
 * bind the prepared statements they receive in the column order of those strings. Descriptions
 * always use the session language: reads bind it as the first parameter of the COLUMNS subselect,
 * and writes go through storeDescription after the main row is written. remove deletes link and
 * description rows before the group row.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.ModificationsPerGroup;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ModificationGroupDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of modification groups (table MODIFICATIONGROUP with the repair types used
 * for normal and cost-of-goods repairs, descriptions in MODIFICATIONGROUP_DESC); the modifications
 * of a group are its MODIFICATIONSPERGROUP rows.
 */
@Repository
public class PDModificationGroup extends PersistenceDelegate<ModificationGroup> implements IPDModificationGroup {

    /**
     * The description subselect holds the first ? of every query built on COLUMNS, so the language
     * is bound before any other parameter. It becomes column 7, and is null when the group has no
     * description in that language.
     */
    private static final String COLUMNS = "MG.MODIFICATIONGROUP_ID, MG.CODE, MG.REPAIRTYPE_ID, MG.REPAIRTYPECOG_ID, MG.SYSTEMUSER_ID, MG.TIMESTAMP, "
            + "(select D.DESCRIPTION from MODIFICATIONGROUP_DESC D where D.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID and D.LANGUAGE_ID = ?) ";

    public PDModificationGroup() {
        // MODIFICATIONGROUP_ID comes last here, as it does in the where clause of STORE, so
        // bindAndRun can fill both statements with the same parameter order.
        CREATE = "insert into MODIFICATIONGROUP (CODE, REPAIRTYPE_ID, REPAIRTYPECOG_ID, SYSTEMUSER_ID, TIMESTAMP, MODIFICATIONGROUP_ID) values (" + getParams(6) + ")";
        STORE = "update MODIFICATIONGROUP set CODE = ?, REPAIRTYPE_ID = ?, REPAIRTYPECOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATIONGROUP_ID = ?";
        REMOVE = "delete from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ?";
        LOAD = "select " + COLUMNS + "from MODIFICATIONGROUP MG where MG.MODIFICATIONGROUP_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ? for update";
    }

    /**
     * Session language id, used both to read descriptions and to write them.
     */
    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, ModificationGroup group, long sysUserID) throws Exception {
        // The new id is set on the group before binding, because bindAndRun binds g.getID() as the
        // last parameter and storeDescription keys its rows by it.
        long id = getTableNextID(Transaction.getConnection(), "MODIFICATIONGROUP");
        group.setID(id);
        bindAndRun(stmt, group, sysUserID);
        storeDescription(group, sysUserID);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ModificationGroup group, long sysUserID) throws Exception {
        // Zero updated rows means no group has this id. NO_DATA_FOUND is raised before the
        // description is touched.
        if (bindAndRun(stmt, group, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        storeDescription(group, sysUserID);
    }

    private static int bindAndRun(PreparedStatement stmt, ModificationGroup g, long sysUserID) throws SQLException {
        // A missing repair type binds SQL null, and an existing one binds its id through fk. The
        // timestamp is taken from now() at each write.
        DbUtils.bind(stmt, g.getCode(), g.getRepairType() != null ? fk(g.getRepairType().getID()) : null,
                g.getRepairTypeCOG() != null ? fk(g.getRepairTypeCOG().getID()) : null, sysUserID, now(), g.getID());
        return stmt.executeUpdate();
    }

    /** The description in the session language: updated, inserted, or removed when empty. */
    private void storeDescription(ModificationGroup group, long sysUserID) throws ServerArchipelException {
        long language = languageID();
        // A null or empty description deletes only the session-language row, and descriptions in
        // other languages stay.
        if (group.getDescription() == null || group.getDescription().isEmpty()) {
            execute("delete from MODIFICATIONGROUP_DESC where MODIFICATIONGROUP_ID = ? and LANGUAGE_ID = ?", group.getID(), language);
            return;
        }
        // The update runs first, and the insert follows only when it matched 0 rows. For example,
        // the first description saved in a language updates nothing, so a new row is inserted;
        // later saves update that row.
        if (execute("update MODIFICATIONGROUP_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATIONGROUP_ID = ? and LANGUAGE_ID = ?",
                group.getDescription(), sysUserID, now(), group.getID(), language) == 0) {
            execute("insert into MODIFICATIONGROUP_DESC (MODIFICATIONGROUP_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
                    group.getID(), language, group.getDescription(), sysUserID, now());
        }
    }

    @Override
    public void remove(long id) throws ServerArchipelException {
        // Rows keyed by the group id are deleted first, so super.remove deletes the group row
        // last.
        execute("delete from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ?", id);
        execute("delete from MODIFICATIONGROUP_DESC where MODIFICATIONGROUP_ID = ?", id);
        super.remove(id);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ModificationGroup group) throws Exception {
        ResultSet rs = null;
        try {
            // The language fills the subselect's ? in LOAD, and the group id fills the where
            // clause.
            DbUtils.bind(stmt, languageID(), group.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, group);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Column 1, the id, is skipped because the caller already set it.
     */
    private static void read(ResultSet rs, ModificationGroup group) throws SQLException {
        group.setCode(rs.getString(2));
        long repairType = rs.getLong(3);
        // getLong returns 0 for SQL NULL, so a null REPAIRTYPE_ID gives 0 and the group gets no
        // repair type rather than a RepairType with id 0.
        group.setRepairType(repairType > 0 ? new RepairType(repairType) : null);
        long repairTypeCOG = rs.getLong(4);
        group.setRepairTypeCOG(repairTypeCOG > 0 ? new RepairType(repairTypeCOG) : null);
        group.setSystemUserID(rs.getLong(5));
        group.setTimestamp(rs.getTimestamp(6));
        group.setDescription(rs.getString(7));
    }

    @Override
    public ArrayList<ModificationGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ModificationGroup> list = new ArrayList<ModificationGroup>();
        try {
            // A null where clause means no condition is appended and every group is returned.
            String where = getSQLWhere(sc);
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from MODIFICATIONGROUP MG" + (where != null ? " where " + where : "")
                    + " order by MG.CODE");
            // The language takes parameter 1, so the criteria variables are bound from index 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ModificationGroup group = new ModificationGroup(rs.getLong(1));
                read(rs, group);
                list.add(group);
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
        // Maps the property names of selection criteria to columns under the MG alias that
        // getCollection's query uses. Any other name throws IllegalArgumentException.
        if (property.equals("id")) return "MG.MODIFICATIONGROUP_ID";
        if (property.equals("code")) return "MG.CODE";
        if (property.equals("repairType")) return "MG.REPAIRTYPE_ID";
        if (property.equals("repairTypeCOG")) return "MG.REPAIRTYPECOG_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /** Adds the modifications to the group with their sequence numbers; one already in the group keeps its row. */
    @Override
    public void addAllModifications(long groupId, ArrayList<ModificationsPerGroup> modifications) throws ServerArchipelException {
        long sysUserID = getSysUserID();
        for (ModificationsPerGroup mpg : modifications) {
            // The modification id comes from the nested modification when it is set, otherwise
            // from the entry's own id.
            long modification = mpg.getModification() != null ? mpg.getModification().getID() : mpg.getID();
            // Within one list, a modification that appears twice is inserted once, because its
            // later entry finds the row the first entry inserted.
            if (!exists("select 1 from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ? and MODIFICATION_ID = ?", groupId, modification)) {
                execute("insert into MODIFICATIONSPERGROUP (MODIFICATIONGROUP_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
                        groupId, modification, mpg.getSequenceNumber(), sysUserID, now());
            }
        }
    }

    @Override
    public void removeAllModifications(long groupId, ArrayList<ModificationsPerGroup> modifications) throws ServerArchipelException {
        for (ModificationsPerGroup mpg : modifications) {
            long modification = mpg.getModification() != null ? mpg.getModification().getID() : mpg.getID();
            // Deleting a pair that is not in the group affects no row and raises no error.
            execute("delete from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ? and MODIFICATION_ID = ?", groupId, modification);
        }
    }

    @Override
    public List<ModificationGroupDTO> getAllModificationGroupsForRA() throws ServerArchipelException {
        List<ModificationGroupDTO> list = new ArrayList<ModificationGroupDTO>();
        // Takes the groups in code order, as getCollection sorts them, and copies only id, code
        // and session-language description into each DTO.
        for (ModificationGroup group : getCollection(null)) {
            ModificationGroupDTO dto = new ModificationGroupDTO();
            dto.setID(group.getID());
            dto.setCode(group.getCode());
            dto.setDescription(group.getDescription());
            list.add(dto);
        }
        return list;
    }
}
