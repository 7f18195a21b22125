/*
 * Reads and writes catalogue types in CATALOGUETYPE, storing the active flag as "Y" or "N" and the
 * per-language texts through a DescriptionObjectPDHelper bound to CATALOGUETYPE_DESC. The
 * constructor fills the inherited SQL fields, whose placeholder order createOrStore and loadInfo
 * follow when binding. getCollection lists types with their current-language description, filtered
 * by a SelectionCriteria mapped through getDBColumnByProperty.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.CatalogueType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDCatalogueType extends PersistenceDelegate<CatalogueType> implements IPDCatalogueType {

    /**
     * Reads and writes type descriptions once initialize has given it its table name.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDCatalogueType(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;

        // The placeholder order of these strings sets the bind positions used in createOrStore and
        // loadInfo.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

    }

    @PostConstruct
    public void initialize() {
        // Points the helper at CATALOGUETYPE_DESC once injection is done and before any load or
        // store.
        pdDescriptionObject.initialize("CATALOGUETYPE_DESC");
    }

    @Override
    public ArrayList<CatalogueType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CatalogueType> al = null;

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // The outer join keeps types with no text in the current language, so their
            // description reads null; the plain SYSTEMUSER join leaves out types whose user row is
            // missing and lets the systemUser criterion use SU.USERNAME.
            String sqlStatement = "select CT.CATALOGUETYPE_ID, "//1
                    + "				CT.CODE, "  //2                      
                    + "       CTD.DESCRIPTION, " //3
                    + "				CT.ACTIVE, " //4
                    + "				CT.SYSTEMUSER_ID, " //5
                    + "				CT.TIMESTAMP "//6
                    + "	 from CATALOGUETYPE CT "
                    + "       LEFT OUTER JOIN CATALOGUETYPE_DESC CTD ON CTD.CATALOGUETYPE_ID = CT.CATALOGUETYPE_ID "
                    + "																													AND CTD.LANGUAGE_ID = ?, "
                    + "				SYSTEMUSER SU "
                    + "	where SU.SYSTEMUSER_ID = CT.SYSTEMUSER_ID ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // The single language placeholder comes first, so criteria values are bound from
            // position 2.
            int index = 1;
            stmt.setLong(index++, languageID);

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<CatalogueType>(rs.getFetchSize());

            while (rs.next()) {
                index = 1;

                long id = rs.getLong(index++);

                CatalogueType catalogueType = new CatalogueType(id);
                catalogueType.setCode(rs.getString(index++));
                catalogueType.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                // Only an exact uppercase "Y" counts as active, and a null ACTIVE gives false; the
                // catalogue query also accepts lowercase "y".
                catalogueType.setActive("Y".equals(rs.getString(index++)));
                catalogueType.setSystemUserID(rs.getLong(index++));
                catalogueType.setTimestamp(rs.getTimestamp(index++));

                al.add(catalogueType);
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the partial list, or
            // null when the failure came before it was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CatalogueType po) throws Exception {
        ResultSet rs = null;

        try {
            int index = 1;

            //set the bind variables using java.sql.PreparedStatement methods.                         
            CatalogueType catalogueType = po;

            stmt.setLong(1, catalogueType.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row is reported with NO_DATA_FOUND as the vendor code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 2 onward, following getSQLSelectOneRecord: CODE, ACTIVE, SYSTEMUSER_ID,
            // TIMESTAMP.
            index = 2;

            catalogueType.setCode(rs.getString(index++));
            catalogueType.setActive("Y".equals(rs.getString(index++)));
            catalogueType.setSystemUserID(rs.getLong(index++));
            catalogueType.setTimestamp(rs.getTimestamp(index++));

            catalogueType.setAllDescriptions(pdDescriptionObject.loadDescriptions(catalogueType.getID()));

        } finally {
            // Only the result set is closed; the statement stays with the caller.
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public void loadDetails(CatalogueType po) throws ServerArchipelException {
        // Loads nothing beyond what loadInfo has set.
        CatalogueType catalogueType = po;
    }

    /**
     * For the insert the positions are 1 ID, 2 code, 3 active, 4 user, 5 timestamp; for the update
     * code is 1 and the ID moves to 5. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;

        int index = 1;

        //set the bind variables using java.sql.PreparedStatement methods.       
        CatalogueType catalogueType = (CatalogueType) po;

        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "CATALOGUETYPE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // Set before storing descriptions so that they are saved under the new key.
            catalogueType.setID(id);
            stmt.setLong(1, catalogueType.getID());
            index++;
        }

        stmt.setString(index++, catalogueType.getCode());
        // Stored as "Y" or "N", matching the "Y" test used when reading.
        stmt.setString(index++, (catalogueType.isActive()) ? "Y" : "N");
        // The caller's sysUserID and the current time are written, not the object's own values.
        stmt.setLong(index++, sysUserID);
        //set timestamp
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // Zero rows updated means no row has that ID, reported as NO_DATA_FOUND; insert counts are
        // not checked.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        //persist all the descriptions for the catalogue type
        pdDescriptionObject.storeDescriptions(catalogueType.getID(), sysUserID, catalogueType.getAllDescriptions());

        return id;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Case-sensitive: "Code" is capitalized while the other names are lower-case, and a null
        // property throws NullPointerException on equals.
        if (property.equals("Code")) {
            return "CT.CODE";
        } else if (property.equals("active")) {
            return "CT.ACTIVE";
        } else if (property.equals("description")) {
            return "CTD.DESCRIPTION";
        } else if (property.equals("timeStamp")) {
            return "CT.TIMESTAMP";
        } else if (property.equals("systemUser")) {
            return "SU.USERNAME";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    @Override
    public long create(PreparedStatement stmt, CatalogueType po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CatalogueType po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectOneRecord() {
        return "select CATALOGUETYPE_ID, "
                + "CODE, "
                + "ACTIVE, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + "from CATALOGUETYPE where CATALOGUETYPE_ID = ?";
    }

    /**
     * getParams(5) must yield one placeholder for each of the five listed columns.
     */
    private static String getSQLInsert() {
        return "insert into CATALOGUETYPE (CATALOGUETYPE_ID, "
                + "CODE, "
                + "ACTIVE, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + ") values ( "
                + getParams(5)
                + " )";
    }

    private static String getSQLUpdate() {
        return "update CATALOGUETYPE set "
                + "CODE = ?, "
                + "ACTIVE = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ?  "
                + "where CATALOGUETYPE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CATALOGUETYPE where CATALOGUETYPE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Locks the row with FOR UPDATE and returns its recorded user and timestamp.
        return "select SYSTEMUSER_ID, TIMESTAMP from CATALOGUETYPE where CATALOGUETYPE_ID = ? for update ";
    }
}
