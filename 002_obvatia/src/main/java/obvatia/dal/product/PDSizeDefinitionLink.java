/*
 * Reads and writes SIZEDEFINITION_LINK rows, each pairing a code with a size definition. A link's
 * descriptions are filled from the linked size definition's rows in SIZEDEFINITION_DESC through
 * the description helper. create and store bind the size definition, code, user and timestamp in
 * that order, with the link id last in both statements. loadInfo and getCollection map rows
 * through read, which depends on the column positions of COLUMNS.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.now;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of size definition links (table SIZEDEFINITION_LINK, the size codes that
 * lines keep under SIZEDEFINITION_LINK_ID); the descriptions are those of the linked size
 * definition (SIZEDEFINITION_DESC).
 */
@Repository
public class PDSizeDefinitionLink extends PersistenceDelegate<SizeDefinitionLink> implements IPDSizeDefinitionLink {

    /**
     * Positions 1 to 5 are read by index. The trailing space is needed because "from" is appended
     * directly after this string.
     */
    private static final String COLUMNS = "SL.SIZEDEFINITION_LINK_ID, SL.SIZEDEFINITION_ID, SL.CODE, SL.SYSTEMUSER_ID, SL.TIMESTAMP ";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDSizeDefinitionLink(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The id comes last in the insert, as in the update, so create and store bind in the same
        // order.
        CREATE = "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_LINK_ID) values (?, ?, ?, ?, ?)";
        STORE = "update SIZEDEFINITION_LINK set SIZEDEFINITION_ID = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_LINK_ID = ?";
        LOAD = "select " + COLUMNS + "from SIZEDEFINITION_LINK SL where SL.SIZEDEFINITION_LINK_ID = ?";
    }

    @PostConstruct
    public void initialize() {
        // The helper works on size definition descriptions, since links keep none of their own.
        pdDescriptionObject.initialize("SIZEDEFINITION_DESC");
    }

    @Override
    public long create(PreparedStatement stmt, SizeDefinitionLink link, long sysUserID) throws Exception {
        // The id is set on the link before binding, so the caller sees the same id as the inserted
        // row.
        long id = getTableNextID(Transaction.getConnection(), "SIZEDEFINITION_LINK");
        link.setID(id);
        // A link without a size definition writes a null SIZEDEFINITION_ID.
        DbUtils.bind(stmt, sizeDefinitionID(link), link.getCode(), sysUserID, now(), id);
        stmt.executeUpdate();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SizeDefinitionLink link, long sysUserID) throws Exception {
        DbUtils.bind(stmt, sizeDefinitionID(link), link.getCode(), sysUserID, now(), link.getID());
        // Zero updated rows means no link has this id; it is raised as NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static Long sizeDefinitionID(SizeDefinitionLink link) {
        return link.getSizeDefinition() != null ? link.getSizeDefinition().getID() : null;
    }

    /** Loads code and size definition; the descriptions are those of the size definition. */
    @Override
    public void loadInfo(PreparedStatement stmt, SizeDefinitionLink link) throws Exception {
        ResultSet rs = null;
        try {
            DbUtils.bind(stmt, link.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, link);
        } finally {
            DbUtils.close(rs);
        }
        // Descriptions are loaded after the result set is closed, and only when the link has a
        // size definition; otherwise they are left as they were.
        if (link.getSizeDefinition() != null) {
            link.setAllDescriptions(new ArrayList(pdDescriptionObject.loadDescriptions(link.getSizeDefinition().getID())));
        }
    }

    private void read(ResultSet rs, SizeDefinitionLink link) throws SQLException {
        // wasNull tells a SQL null apart from an id of 0; only a null column leaves the link
        // without a size definition.
        long sizeDefinitionID = rs.getLong(2);
        link.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
        link.setCode(rs.getString(3));
        link.setSystemUserID(rs.getLong(4));
        link.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public ArrayList<SizeDefinitionLink> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SizeDefinitionLink> list = new ArrayList<SizeDefinitionLink>();
        try {
            String where = getSQLWhere(sc);
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from SIZEDEFINITION_LINK SL"
                    + (where != null ? " where " + where : "") + " order by SL.CODE");
            if (where != null) {
                // Criteria variables start at position 1, because no other parameter comes before
                // the where clause.
                doBindVariables(1, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeDefinitionLink link = new SizeDefinitionLink(rs.getLong(1));
                read(rs, link);
                list.add(link);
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
        // Maps selection-criteria property names to columns; any other name throws
        // IllegalArgumentException.
        if (property.equals("id")) return "SL.SIZEDEFINITION_LINK_ID";
        if (property.equals("code")) return "SL.CODE";
        if (property.equals("sizeDefinition")) return "SL.SIZEDEFINITION_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
