/*
 * Reads and writes per-language rows of one description table over the connection supplied by
 * Transaction. initialize must run first: it picks the parent-id column, or a global layout keyed
 * by language, and builds the SQL texts that later calls reuse. The storeDescriptions overloads
 * dispatch each DescriptionObject's db flag to insert, update or delete helpers, retrying a
 * duplicate insert as an update and an unmatched update as an insert. The loaders turn rows back
 * into DescriptionObjects, and loadDescriptions caches loadDecs per transaction. Tables with extra
 * columns make builders and binding helpers branch on the table name, so placeholder positions
 * must stay aligned.
 */
package obvatia.dal;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * DescriptionObjectPDHelper-Class is a delegate to maintain Description-lists.
 */
@Service
@Scope("prototype")
public class DescriptionObjectPDHelper implements MethodObject {
    /**
     * SQL texts built once by initialize for this instance's table and reused by every store,
     * remove and load call. They stay null until initialize runs, so initialize must precede every
     * other public call except the static getDescription. With prototype scope, each instance the
     * Spring container hands out has its own set.
     */
    private String create, store, remove, loadAll, loadDescription;
    /**
     * Upper-cased table name, assigned at the end of initialize. The binding helpers and
     * loadCodesAndDescriptions compare it against fixed table names to choose a column layout.
     */
    private String tableName;

    /**
     * Used by several loaders to fill a Language from its ID. Its ServerArchipelException is
     * swallowed, leaving a Language with only the ID set.
     */
    private IPDLanguage pdLanguage;
    /**
     * Name of the single value column in the global layout. It is assigned only when initialize
     * receives a non-empty name and is never reset. When set, the builders produce statements
     * keyed by language_id without a parent-id column.
     */
    private String globalDescColName;

    /**
     * Initializes the per-parent layout, in which each row is keyed by parent ID and language.
     */
    public void initialize(String tableName) {
        initialize(tableName, null);
    }

    /**
     * ID of the system user in the current session's profile. The storeDescriptions overloads that
     * take no user ID stamp rows with it.
     */
    private long getSysUserID() {
        return AppServer.getCurrentSession().getSysUserProfile().getID();
    }

    /**
     * Builds the five SQL texts for tableName. Without a global column, the parent-id column is
     * the table name minus its last four characters plus ID: DAY_DESC gives DAY_ + ID = DAY_ID,
     * and PRODUCT_DESC gives PRODUCT_ID. tableName must be non-null and at least four characters
     * long, otherwise toUpperCase or substring throws.
     */
    public void initialize(String tableName, String globalDescColumnName) {
        // Upper-casing lets the switch in loadCodesAndDescriptions match its upper-case literals
        // exactly.
        tableName = tableName.toUpperCase();
        String columnName = "";
        if (!(globalDescColumnName == null || "".equals(globalDescColumnName))) {
            globalDescColName = globalDescColumnName;
            columnName = globalDescColName;
        } else {
            // The stem rule would give PLANTINVOICEREMARK_ID and DIALOGS_ID for these two tables,
            // so the overrides below replace it with their real id columns.
            columnName = tableName.substring(0, tableName.length() - 4) + "ID";
            if (tableName.equalsIgnoreCase("PLANTINVOICEREMARK_DESC")) {
                columnName = "PLANT_ID";
            }
            if (tableName.equalsIgnoreCase("DIALOGS_DESC")) {
                columnName = "DIALOG_ID";
            }
        }

        // The builders read globalDescColName directly, so it has to be assigned above before
        // these calls.
        create = buildCreateStatement(tableName, columnName);
        store = buildStoreStatement(tableName, columnName);
        remove = buildRemoveStatement(tableName, columnName);
        loadAll = buildLoadAllStatement(tableName, columnName);
        loadDescription = buildLoadDescriptionStatement(tableName, columnName);

        // The builders get the name as a parameter and do not read this field, so storing it last
        // changes nothing for them.
        this.tableName = tableName;
    }

    /**
     * Extracts a table name from text containing a package call such as " PACK_DAY_DESC.store":
     * the part from PACK_ up to the next dot loses its PACK_ prefix, giving DAY_DESC. Two package
     * names that differ from their table are mapped explicitly. Without " PACK_", indexOf returns
     * -1 and the cut starts at the beginning of the text; without a following dot, substring
     * throws.
     */
    private String getTableName(String text) {
        int ind1 = text.indexOf(" PACK_");
        int ind2 = text.indexOf(".", ind1);
        String packName = text.substring(ind1 + 1, ind2);
        if (packName.toUpperCase().equals("PACK_CONTACTPERSFUNCTION_DESC")) {
            return "CONTACTPERSONFUNCTION_DESC";
        }
        if (packName.toUpperCase().equals("PACK_WEIGHINGCATEGORY_LINK_DSC")) {
            return "WEIGHINGCATEGORY_LINK_DESC";
        }

        return packName.substring("PACK_".length());
    }

    /**
     * Returns the INSERT text. Its placeholder order is the order in which the createDescription
     * overloads bind their parameters. The named tables are tested before the global-column check,
     * so they keep their own column lists.
     */
    private String buildCreateStatement(String tableName, String columnName) {
        if (tableName.equalsIgnoreCase("DAY_DESC")) {
            // DAY_DESC stores a code next to the description. The code/description overloads fill
            // these at positions 3 and 4.
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, code, description, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("PRODUCT_DESC")) {
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, description, longdescription, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            // The create helpers fill registrationunitdescription from a lookup on the product's
            // registration unit, not from caller text.
            return "insert into " + tableName
                    + " (" + columnName + ", language_id, description, longdescription,"
                    + " registrationunitdescription, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("REPAIRTYPE_DESC")) {
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, description, repairpointerbutton1,"
                    + " repairpointerbutton2, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("GENERALUSERINSTRUCTION_DESC")) {
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, description, instruction, systemuser_id,"
                    + " timestamp) " + "values (?, ?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("CUSTOMERUSERINSTRUCTION_DESC")) {
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, instruction, systemuser_id,"
                    + " timestamp) " + "values (?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("PLANTINVOICEREMARK_DESC")) {
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, invoiceremark, systemuser_id, timestamp) "
                    + " values (?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("TOUCHSCREENBUTTON_DESC")) {
            return ("insert into " + tableName) + " (" + columnName + ", language_id, "
                    + "description1, description2, description3, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?, ?, ?)";
        } else if (tableName.equalsIgnoreCase("ACTIVITY_DESC")) {
            return "insert into " + tableName + " (" + columnName + ", language_id, "
                    + "description, longdescription, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?, ?)";
        } else if ((globalDescColName != null) && (!"".equals(globalDescColName))) {
            // Global layout: no parent-id column and four placeholders, for language, value, user
            // and timestamp.
            return "insert into " + tableName + " (language_id," + globalDescColName
                    + ", systemuser_id, timestamp) " + "values (?, ?, ?, ?)";
        } else {
            // Default layout with five placeholders: parent id, language, description, user,
            // timestamp.
            return "insert into " + tableName + " (" + columnName
                    + ", language_id, description, systemuser_id, timestamp) "
                    + "values (?, ?, ?, ?, ?)";
        }
    }

    /**
     * Returns the UPDATE text. Every per-parent variant sets the parent id and language to the
     * same values along with the data columns, then repeats them in the WHERE clause. The
     * storeDescription overloads therefore bind parent id and language twice: at positions 1 and
     * 2, and again at the last two positions.
     */
    private String buildStoreStatement(String tableName, String columnName) {
        if (tableName.equalsIgnoreCase("DAY_DESC")) {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, code = ?, "
                    + "description = ?, systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("PRODUCT_DESC")) {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, "
                    + "description = ?, longdescription = ?, systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            // The registration unit description is computed in the database. The subquery takes
            // the description of the product's registration unit in the given language, or '-'
            // when there is none. Its two placeholders, product id and language, sit at positions
            // 5 and 6 of ten.
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?," + " description = ?, longdescription = ?, "
                    + " registrationunitdescription = coalesce((select b.description from product a, registrationunit_desc b "
                    + " \t\t\t\t                                where a.registrationunit_id = b.registrationunit_id and "
                    + " \t\t\t\t\t                              a.product_id = ? and b.language_id = ?), '-'), "
                    + " systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("REPAIRTYPE_DESC")) {
            return "update " + tableName + " set " + columnName
                    + " = ?, language_id = ?, description = ?, repairpointerbutton1 = ?, "
                    + "repairpointerbutton2 = ?, " + " systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("GENERALUSERINSTRUCTION_DESC")) {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?,"
                    + " description = ?, instruction = ?,"
                    + " systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("CUSTOMERUSERINSTRUCTION_DESC")) {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?, instruction = ?,"
                    + " systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("PLANTINVOICEREMARK_DESC")) {
            return "update " + tableName + " set " + columnName + " = ?, language_id = ?,"
                    + " invoiceremark = ?, systemuser_id = ?, timestamp = ? "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("TOUCHSCREENBUTTON_DESC")) {
            return "update " + tableName + " set " + columnName
                    + " = ?, language_id = ?, description1 = ?, description2 = ?, "
                    + "description3 = ?, systemuser_id = ?, timestamp = ? "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if (tableName.equalsIgnoreCase("ACTIVITY_DESC")) {
            return "update " + tableName + " set " + columnName
                    + " = ?, language_id = ?, description = ?, longdescription = ?, "
                    + "systemuser_id = ?, timestamp = ? "
                    + "where " + columnName + " = ? and language_id = ?";
        } else if ((globalDescColName != null) && (!"".equals(globalDescColName))) {
            // Global layout with five placeholders: language, value, user and timestamp, then the
            // language again in the WHERE clause. It updates every row of that language.
            return "update " + tableName + " set language_id = ?, " + globalDescColName
                    + "= ?, systemuser_id = ?, timestamp = ?  " + " where  language_id = ?";
        } else {
            // Default layout with seven placeholders: parent id, language, description, user and
            // timestamp, then parent id and language for the WHERE clause.
            return "update " + tableName + " set " + columnName
                    + " = ?, language_id = ?, description = ?, systemuser_id = ?, timestamp = ?  "
                    + "where " + columnName + " = ? and language_id = ?";
        }
    }

    /**
     * Returns the SELECT used by loadDecs, loadDescList and loadCodesAndDescriptionsDefault. Every
     * layout starts with the key columns and ends with systemuser_id and timestamp, which loadDecs
     * finds by counting columns from the end.
     */
    private String buildLoadAllStatement(String tableName, String columnName) {
        if (tableName.equalsIgnoreCase("DAY_DESC")) {
            return "select " + columnName + ", language_id, code,"
                    + " description, systemuser_id, timestamp from " + tableName
                    + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("PRODUCT_DESC")) {
            return "select " + columnName + ", language_id, description, longdescription, "
                    + "systemuser_id, timestamp from " + tableName + " where " + columnName
                    + " = ? ";
        } else if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            return "select " + columnName + ", language_id, description, longdescription, "
                    + "registrationunitdescription, systemuser_id, timestamp from "
                    + tableName + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("REPAIRTYPE_DESC")) {
            return "select " + columnName + ", language_id, description,"
                    + " repairpointerbutton1, repairpointerbutton2, systemuser_id,"
                    + " timestamp from " + tableName + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("GENERALUSERINSTRUCTION_DESC")) {
            return "select " + columnName
                    + ", language_id, description, instruction, systemuser_id,"
                    + " timestamp from " + tableName + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("CUSTOMERUSERINSTRUCTION_DESC")) {
            return "select " + columnName
                    + ", language_id, instruction, systemuser_id, timestamp from "
                    + tableName + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("PLANTINVOICEREMARK_DESC")) {
            return "select " + columnName + ", language_id, invoiceremark, systemuser_id,"
                    + " timestamp from " + tableName + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("TOUCHSCREENBUTTON_DESC")) {
            return "select " + columnName
                    + ", language_id, description1, description2, description3, "
                    + "systemuser_id, timestamp from " + tableName
                    + " where " + columnName + " = ? ";
        } else if (tableName.equalsIgnoreCase("ACTIVITY_DESC")) {
            return "select " + columnName
                    + ", language_id, description, longdescription, "
                    + "systemuser_id, timestamp from " + tableName
                    + " where " + columnName + " = ? ";
        } else if ((globalDescColName != null) && (!"".equals(globalDescColName))) {
            // Global layout: no WHERE clause and no placeholder, so every row comes back with
            // language_id as column 1 and the value as column 2. This is why loadDecs shifts its
            // indexes down by one when parentID is -1.
            return "select language_id, " + globalDescColName + ", systemuser_id, timestamp from " + tableName;
        } else {
            return "select " + columnName
                    + ", language_id,  description,  systemuser_id, timestamp from "
                    + tableName + " where " + columnName + " = ? ";
        }
    }

    /**
     * Returns the DELETE text. The global variant removes every row of one language; the
     * per-parent variant removes one parent's row in one language.
     */
    private String buildRemoveStatement(String tableName, String columnName) {
        if ((globalDescColName != null) && (!"".equals(globalDescColName))) {
            return "delete from " + tableName + " where language_id = ?";
        } else {
            return "delete from " + tableName + " where "
                    + columnName + " = ? and language_id = ?";
        }
    }

    /**
     * Returns the single-value SELECT used by getDescription. The global variant reads the global
     * column for a language; the per-parent variant reads the description column.
     */
    private String buildLoadDescriptionStatement(String tableName, String columnName) {
        if ((globalDescColName != null) && (!"".equals(globalDescColName))) {
            return "select " + globalDescColName + " from " + tableName + " where language_id = ?";
        } else {
            return "select description from " + tableName + " where "
                    + columnName + " = ? and language_id = ?";
        }
    }

    /**
     * get Description for parent's code
     */
    public String getDescription(
            long parentID,
            long languageID)
            throws SQLException {
        // Binds only the language in the global layout, and parent id plus language otherwise.
        // Returns the first column of the first matching row, or an empty string when no row
        // matches; an SQL NULL comes back as null.
        PreparedStatement stmtGetDescription = null;
        ResultSet rsGetDescription = null;
        String desc = "";
        // The connection belongs to the current Transaction. The finally block closes only the
        // result set and statement, never the connection.
        Connection con = Transaction.getConnection();
        try {
            stmtGetDescription = con.prepareStatement(loadDescription);

            if ((globalDescColName != null) && (!"".equals(globalDescColName))) {
                stmtGetDescription.setLong(1, languageID);
            } else {
                stmtGetDescription.setLong(1, parentID);
                stmtGetDescription.setLong(2, languageID);
            }

            rsGetDescription = stmtGetDescription.executeQuery();

            if (rsGetDescription.next()) {
                desc = rsGetDescription.getString(1);
            }
        } finally {
            DbUtils.close(rsGetDescription, stmtGetDescription);
        }
        return desc;
    }

    /**
     * store Descriptions for parent's code
     */
    public void storeDescriptions(
            long parentID,
            long sysUserID,
            Collection<DescriptionObject> descrObjects)
            throws SQLException {
        // -1 turns truncation off, because the size check below needs a positive maximum.
        storeDescriptions(parentID, sysUserID, descrObjects, -1);
    }

    /**
     * store Descriptions for parent's code
     */
    public void storeDescriptions(
            long parentID,
            long sysUserID,
            Collection<DescriptionObject> descrObjects,
            int maxDescriptionSize)
            throws SQLException {
        // A null collection is a no-op: no statement is prepared and nothing is written.
        if (descrObjects == null) {
            return;
        }
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;

        Connection con = Transaction.getConnection();
        try {
            // Prepare Statements
            stmtCreate = con.prepareStatement(create);
            // The three statements are prepared once and reused for every object. Each helper sets
            // its parameters anew before executing.
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);

            for (DescriptionObject descrObj : descrObjects) {
                // Truncation changes the caller's DescriptionObject itself. Example: with
                // maxDescriptionSize 5, "Mondays" becomes "Monda". A description of exactly five
                // characters, or a null one, stays as it is.
                if ((maxDescriptionSize > 0) && (descrObj.getDescription() != null)) {
                    if (descrObj.getDescription().length() > maxDescriptionSize) {
                        descrObj.setDescription(descrObj.getDescription().substring(0, maxDescriptionSize));
                    }
                }
                switch (descrObj.getDbFlag()) {
                    // removeDescription throws with the NO_DATA_FOUND code when no row of that
                    // language existed. It is not caught here, so it ends the whole loop.
                    case 'D':
                        // RemoveStatement
                        removeDescription(stmtRemove, parentID,
                                descrObj.getLanguage().getID());
                        break;

                    case 'I':
                        // An insert that hits an existing key, reported as DUP_VAL_ON_INDEX or
                        // PRIMARY_KEY_VIOLATED, is retried as an update of the same row. Any other
                        // error code is rethrown.
                        try {
                            createDescription(stmtCreate, parentID, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if ((sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) && (sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
                                throw sqle;
                            storeDescription(stmtStore, parentID, descrObj, sysUserID);
                        }
                        break;

                    case 'U':
                        // A U object with a null or empty description removes that language's row
                        // instead of storing an empty text.
                        if ((descrObj.getDescription() != null) && (!descrObj.getDescription().isEmpty())) {
                            // Change ==> Create
                            try {
                                // If the update matched no row, storeDescription throws with
                                // NO_DATA_FOUND and the object is inserted instead. U therefore
                                // also covers languages that are not stored yet.
                                storeDescription(stmtStore, parentID, descrObj, sysUserID);
                            } catch (SQLException sqle) {
                                if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
                                    throw sqle;
                                createDescription(stmtCreate, parentID, descrObj, sysUserID);
                            }
                        } else {
                            // RemoveStatement
                            removeDescription(stmtRemove, parentID,
                                    descrObj.getLanguage().getID());
                        }
                        break;

                    default:
                        // NOTHING
                }
            }
        } finally {
            // The statements are closed even when a helper throws. The exception still propagates,
            // and rows written for earlier objects are not undone here.
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * store Descriptions for parent's code with the corresponding codes
     */
    @SuppressWarnings("unchecked")
    public void storeDescriptions(
            long parentID,
            long sysUserID,
            Collection codeObjects,
            Collection descrObjects)
            throws SQLException {
        // Only descrObjects is checked for null. codeObjects is read in step with it, so it must
        // be non-null.
        if (descrObjects == null) {
            return;
        }
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;

        Connection con = Transaction.getConnection();
        try {
            // Prepare Statements
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);

            Iterator it = descrObjects.iterator();
            // The collections are paired by position: the n-th code object goes with the n-th
            // description object. codeObjects needs at least as many elements, otherwise
            // itCode.next() throws NoSuchElementException.
            Iterator itCode = codeObjects.iterator();

            while (it.hasNext()) {
                DescriptionObject descrObj = (DescriptionObject) it.next();
                DescriptionObject codeObj = (DescriptionObject) itCode.next();
                // The flag comes from the description object; the code object's flag is not read.
                // Unlike the single-collection overload, U always stores (update, then insert) and
                // never deletes for an empty text, and nothing is truncated.
                switch (descrObj.getDbFlag()) {
                    case 'U':
                        // StoreStatement
                        try {
                            storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
                                throw sqle;
                            createDescription(stmtCreate, parentID, codeObj, descrObj, sysUserID);
                        }
                        break;

                    case 'D':
                        // RemoveStatement
                        removeDescription(stmtRemove, parentID, descrObj
                                .getLanguage().getID());
                        break;

                    case 'I':
                        try {
                            createDescription(stmtCreate, parentID, codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if ((sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) && (sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
                                throw sqle;
                            storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                        }
                        break;
                    default:
                        // NOTHING
                }
            }
        } finally {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * store Descriptions for parent's code from three description columns;
     * the second column drives the language and the db flag
     */
    public void storeDescriptions(
            long parentID,
            long sysUserID,
            Collection descriptionsColumn1,
            Collection descriptionsColumn2,
            Collection descriptionsColumn3)
            throws SQLException {
        // Only column 2 is checked for null and only its size ends the loop. Columns 1 and 3 must
        // be non-null and at least as long.
        if (descriptionsColumn2 == null) {
            return;
        }
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;

        Connection con = Transaction.getConnection();
        try {
            // Prepare Statements
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);

            Iterator itColumns1 = descriptionsColumn1.iterator();
            Iterator itColumns2 = descriptionsColumn2.iterator();
            Iterator itColumns3 = descriptionsColumn3.iterator();

            // The three iterators advance together, so the n-th elements of the three collections
            // form one row. A shorter column 1 or 3 makes next() throw NoSuchElementException.
            while (itColumns2.hasNext()) {
                DescriptionObject descObj1 = (DescriptionObject) itColumns1.next();
                DescriptionObject descObj2 = (DescriptionObject) itColumns2.next();
                DescriptionObject descObj3 = (DescriptionObject) itColumns3.next();
                switch (descObj2.getDbFlag()) {
                    case 'U':
                        // StoreStatement
                        try {
                            storeDescription(stmtStore, parentID, descObj1, descObj2, descObj3, sysUserID);
                        } catch (SQLException sqle) {
                            if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
                                throw sqle;
                            createDescription(stmtCreate, parentID, descObj1, descObj2, descObj3, sysUserID);
                        }
                        break;

                    case 'D':
                        // RemoveStatement
                        removeDescription(stmtRemove, parentID, descObj2
                                .getLanguage().getID());
                        break;

                    case 'I':
                        try {
                            createDescription(stmtCreate, parentID, descObj1, descObj2, descObj3, sysUserID);
                        } catch (SQLException sqle) {
                            if ((sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) && (sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
                                throw sqle;
                            storeDescription(stmtStore, parentID, descObj1, descObj2, descObj3, sysUserID);
                        }
                        break;
                    default:
                        // NOTHING
                }
            }
        } finally {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * Load All-Statement
     */

    public Collection loadDecs(long parentID)
            throws SQLException {
        // Loads every row of one parent, or of the whole table in the global layout, where
        // parentID -1 binds nothing. Each row becomes a DescriptionObject with language,
        // description, system user and timestamp. The list is empty when no row matches.
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try {
            stmtLoadAll = con.prepareStatement(loadAll);

            // The global SELECT has no placeholder, so -1 skips binding.
            if (parentID != -1) {
                stmtLoadAll.setLong(1, parentID);
            }

            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();
            DescriptionObject descrObj;
            while (rs.next()) {
                descrObj = new DescriptionObject();
                Language language = new Language();
                // With a parent id, column 1 is the parent id, so the language is in column 2 and
                // the first data column is 3. The global layout has no id column, so both move
                // down by one. Example: a global row (7, "Hello", 12, ts) yields language 7 and
                // description "Hello".
                language.setID(rs.getLong(parentID != -1 ? 2 : 1));
                // If the language cannot be loaded, the object keeps a Language with only its ID.
                try {
                    pdLanguage.load(language);
                } catch (ServerArchipelException e) {
                }
                descrObj.setLanguage(language);
                descrObj.setDescription(rs.getString(parentID != -1 ? 3 : 2));
                try {
                    // Every loadAll layout ends with systemuser_id and timestamp, so they are read
                    // as the last two columns whatever the table. A DAY_DESC row has six columns,
                    // giving user at 5 and timestamp at 6; a global row has four, giving 3 and 4.
                    int lastColumnIdx = stmtLoadAll.getMetaData().getColumnCount();
                    descrObj.setSystemUserID(rs.getLong(lastColumnIdx - 1));
                    descrObj.setTimestamp(rs.getTimestamp(lastColumnIdx));
                } catch (SQLException sqlEx) {
                    // An INVALID_COLUMN_TYPE error leaves user and timestamp unset, and the row is
                    // still returned. Any other error code ends the method with an exception.
                    if (sqlEx.getErrorCode() != ExceptionHandlerServer.INVALID_COLUMN_TYPE) {
                        descrObj.setSystemUserID(rs.getLong(1));
                        descrObj.setTimestamp(rs.getTimestamp(null));
                        throw sqlEx;
                    }
                }
                // X marks the object as loaded and unchanged. The store loops skip it until the
                // caller sets I, U or D.
                descrObj.setDbFlag('X');

                descrObjects.add(descrObj);
            }
            return descrObjects;
        } finally {
            // Closed in finally, also when reading a row throws; the connection stays open for the
            // transaction.
            DbUtils.close(stmtLoadAll);
            DbUtils.close(rs);
        }
    }

    /**
     * Create-Statement
     */
    private void createDescription(
            PreparedStatement stmt,
            long parentID,
            DescriptionObject descrObj,
            long sysUserID)
            throws SQLException {
        // Binds and runs the INSERT for one DescriptionObject. parentID -1 selects the global
        // layout, which has no id placeholder: language at 1, value at 2, user at 3, timestamp at
        // 4. The timestamp is the current server time, not one carried by the object.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        if (parentID != -1) {
            stmt.setLong(1, parentID);
        }
        stmt.setLong(parentID != -1 ? 2 : 1, descrObj.getLanguage().getID());
        // CUSTOMERUSERINSTRUCTION_DESC keeps its instruction in a CLOB. The text is passed as a
        // character stream of its length, or as a CLOB-typed NULL.
        if (tableName.equalsIgnoreCase("CUSTOMERUSERINSTRUCTION_DESC")) {
            if (descrObj.getDescription() != null) {
                stmt.setCharacterStream(parentID != -1 ? 3 : 2,
                        new StringReader(descrObj.getDescription()),
                        descrObj.getDescription().length());
            } else {
                stmt.setNull(parentID != -1 ? 3 : 2, Types.CLOB);
            }
        } else {
            stmt.setString(parentID != -1 ? 3 : 2, descrObj.getDescription());
        }
        // Tables with extra columns bind them from the object's description list. For
        // TOUCHSCREENBUTTON_DESC, positions 3 to 5 are first cleared, then filled from entries 0
        // to 2, replacing the description bound above. A two-entry list leaves description3 NULL;
        // an empty list makes get(0) throw IndexOutOfBoundsException.
        if (tableName.equalsIgnoreCase("TOUCHSCREENBUTTON_DESC")) {
            stmt.setString(3, null);
            stmt.setString(4, null);
            stmt.setString(5, null);
            if (descrObj.getDescriptionList() != null) {
                stmt.setString(3, descrObj.getDescriptionList().get(0));
                if (descrObj.getDescriptionList().size() >= 2) {
                    stmt.setString(4, descrObj.getDescriptionList().get(1));
                }
                if (descrObj.getDescriptionList().size() >= 3) {
                    stmt.setString(5, descrObj.getDescriptionList().get(2));
                }
            }
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
        } else if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            // The long description is copied from the PRODUCT_DESC row of the same product and
            // language, or '-' when that row is absent.
            stmt.setString(4, getLongDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));

            // Registration unit description of the product in this language, or '-' when there is
            // none.
            stmt.setString(5, getExtraDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
        } else if (tableName.equalsIgnoreCase("REPAIRTYPE_DESC")) {
            // The button texts come from list entries 0 and 1. A missing list, or a one-entry
            // list, leaves the missing buttons NULL.
            if (descrObj.getDescriptionList() != null) {
                stmt.setString(4, descrObj.getDescriptionList().get(0));
                if (descrObj.getDescriptionList().size() >= 2) {
                    stmt.setString(5, descrObj.getDescriptionList().get(1));
                } else {
                    stmt.setString(5, null);
                }
            } else {
                stmt.setString(4, null);
                stmt.setString(5, null);
            }
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
        } else if (tableName.equalsIgnoreCase("ACTIVITY_DESC")) {
            // The long description comes from list entry 0, or is NULL without a list.
            if (descrObj.getDescriptionList() != null) {
                stmt.setString(4, descrObj.getDescriptionList().get(0));
            } else {
                stmt.setString(4, null);
            }
            stmt.setLong(5, sysUserID);
            stmt.setTimestamp(6, sysDate);
        } else {
            // Default layout: user at 4 and timestamp at 5, or 3 and 4 in the global layout.
            stmt.setLong(parentID != -1 ? 4 : 3, sysUserID);
            stmt.setTimestamp(parentID != -1 ? 5 : 4, sysDate);
        }
        stmt.executeUpdate();
    }

    private void createDescription(
            PreparedStatement stmt,
            long parentID,
            DescriptionObject codeObj,
            DescriptionObject descrObj,
            long sysUserID)
            throws SQLException {
        // Binds and runs the INSERT for a code/description pair: parent id, the description
        // object's language, the code text at 3 and the description text at 4. This fits two-text
        // layouts such as DAY_DESC (code, description) and GENERALUSERINSTRUCTION_DESC
        // (description, instruction). parentID is always bound at 1, with no global-layout branch.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        stmt.setLong(1, parentID);
        stmt.setLong(2, descrObj.getLanguage().getID());
        stmt.setString(3, codeObj.getDescription());
        // The instruction of GENERALUSERINSTRUCTION_DESC is passed as a character stream, or as a
        // CLOB-typed NULL.
        if (tableName.equalsIgnoreCase(
                "GENERALUSERINSTRUCTION_DESC")) {
            if (descrObj.getDescription() != null) {
                stmt.setCharacterStream(4,
                        new StringReader(descrObj.getDescription()),
                        descrObj.getDescription().length());
            } else {
                stmt.setNull(4, Types.CLOB);
            }
        } else {
            stmt.setString(4, descrObj.getDescription());
        }

        // PRODUCT_LINK_DESC has seven placeholders. Its registration unit text goes at 5, and user
        // and timestamp move to 6 and 7.
        if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            stmt.setString(5, getExtraDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
        } else {
            stmt.setLong(5, sysUserID);
            stmt.setTimestamp(6, sysDate);
        }

        stmt.executeUpdate();
    }

    private String getExtraDescription(String tableName, long productID, long languageID)
            throws SQLException {
        // Runs a separate query on the transaction's connection while the caller's statement stays
        // open. Only PRODUCT_LINK_DESC is handled; for any other table no query runs and null is
        // returned. Otherwise the first matching registration unit description is returned, or '-'
        // when the product has none in that language.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;

        Connection conn = Transaction.getConnection();
        try {
            if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
                stmt = conn.prepareStatement("select b.description from product a, registrationunit_desc b "
                        + "where a.registrationunit_id = b.registrationunit_id and "
                        + "       a.product_id = ? and b.language_id = ?");
                stmt.setLong(1, productID);
                stmt.setLong(2, languageID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    value = rs.getString(1);
                } else {
                    value = "-";
                }
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return value;
    }

    private void createDescription(
            PreparedStatement stmt,
            long parentID,
            DescriptionObject descObj1,
            DescriptionObject descObj2,
            DescriptionObject descObj3,
            long sysUserID)
            throws SQLException {
        // Binds and runs the INSERT for one row spread over three objects: column 1, 2 and 3 texts
        // at 3, 4 and 5, the language from the column 2 object, user at 6 and timestamp at 7. This
        // fits seven-placeholder layouts such as TOUCHSCREENBUTTON_DESC and REPAIRTYPE_DESC.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        stmt.setLong(1, parentID);
        stmt.setLong(2, descObj2.getLanguage().getID());
        stmt.setString(3, descObj1.getDescription());
        if (tableName.equalsIgnoreCase(
                "GENERALUSERINSTRUCTION_DESC")) {
            if (descObj2.getDescription() != null) {
                stmt.setCharacterStream(4,
                        new StringReader(descObj2.getDescription()),
                        descObj2.getDescription().length());
            } else {
                stmt.setNull(4, Types.CLOB);
            }
        } else {
            stmt.setString(4, descObj2.getDescription());
            stmt.setString(5, descObj3.getDescription());
        }

        // For PRODUCT_LINK_DESC, position 5 is overwritten with the looked-up registration unit
        // description, so the column 3 text is not stored.
        if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            stmt.setString(5, getExtraDescription("PRODUCT_LINK_DESC", parentID, descObj2.getLanguage().getID()));
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
        } else {
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
        }

        stmt.executeUpdate();
    }

    private String getLongDescription(String tableName, long productID, long languageID)
            throws SQLException {
        // Reads the long description of the product in the given language from PRODUCT_DESC.
        // Returns '-' when no row exists, and null without querying when tableName is not
        // PRODUCT_LINK_DESC.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;

        Connection conn = Transaction.getConnection();
        try {
            if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
                stmt = conn.prepareStatement("select a.longdescription from product_desc a "
                        + " where a.product_id = ? and a.language_id = ?");
                stmt.setLong(1, productID);
                stmt.setLong(2, languageID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    value = rs.getString(1);
                } else {
                    value = "-";
                }
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return value;
    }

    /**
     * Remove Statement
     */
    private void removeDescription(
            PreparedStatement stmt,
            long parentID,
            long languageID)
            throws SQLException {
        // Binds the parent id at 1 and the language at 2. With parentID -1 (global layout) only
        // the language is bound, at 1, and every row of that language is deleted.
        if (parentID != -1) {
            stmt.setLong(1, parentID);
        }
        stmt.setLong(parentID != -1 ? 2 : 1, languageID);
        int result = stmt.executeUpdate();
        // Deleting nothing is reported as an SQLException with an empty message and SQL state and
        // the NO_DATA_FOUND vendor code. The update helpers use the same signal when no row
        // matched.
        if (result < 1) {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Store SingleObject
     */
    private void storeDescription(
            PreparedStatement stmt,
            long parentID,
            DescriptionObject descrObj,
            long sysUserID)
            throws SQLException {
        // Binds and runs the UPDATE for one DescriptionObject. Default layout: parent id 1,
        // language 2, description 3, user 4, timestamp 5, then parent id 6 and language 7 for the
        // WHERE clause. With parentID -1 the global layout applies: language 1, value 2, user 3,
        // timestamp 4, language 5.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        if (parentID != -1) {
            stmt.setLong(1, parentID);
        }
        stmt.setLong(parentID != -1 ? 2 : 1, descrObj.getLanguage().getID());
        // The CLOB instruction of CUSTOMERUSERINSTRUCTION_DESC goes at position 3. The remaining
        // positions follow the default branch below.
        if (tableName.equalsIgnoreCase("CUSTOMERUSERINSTRUCTION_DESC")) {
            if (descrObj.getDescription() != null) {
                stmt.setCharacterStream(3,
                        new StringReader(descrObj.getDescription()),
                        descrObj.getDescription().length());
            } else {
                stmt.setNull(3, Types.CLOB);
            }
        } else if (parentID != -1) {
            stmt.setString(3, descrObj.getDescription());
        } else {
            stmt.setString(2, descrObj.getDescription());
        }
        // TOUCHSCREENBUTTON_DESC takes its three texts from the description list, overwriting
        // position 3. The list must be non-null and non-empty here, since get(0) is called without
        // a check.
        if (tableName.equalsIgnoreCase("TOUCHSCREENBUTTON_DESC")) {
            stmt.setString(3, descrObj.getDescriptionList().get(0));
            stmt.setString(4, null);
            stmt.setString(5, null);
            if (descrObj.getDescriptionList().size() >= 2) {
                stmt.setString(4,
                        descrObj.getDescriptionList().get(1));
            }
            if (descrObj.getDescriptionList().size() >= 3) {
                stmt.setString(5,
                        descrObj.getDescriptionList().get(2));
            }
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
            stmt.setLong(8, parentID);
            stmt.setLong(9, descrObj.getLanguage().getID());
        } else if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            // PRODUCT_LINK_DESC: long description from PRODUCT_DESC at 4, product id and language
            // at 5 and 6 for the registration subquery, user 7, timestamp 8, and the WHERE keys at
            // 9 and 10.
            stmt.setString(4, getLongDescription("PRODUCT_LINK_DESC", parentID, descrObj.getLanguage().getID()));
            stmt.setLong(5, parentID);
            stmt.setLong(6, descrObj.getLanguage().getID());

            stmt.setLong(7, sysUserID);
            stmt.setTimestamp(8, sysDate);
            stmt.setLong(9, parentID);
            stmt.setLong(10, descrObj.getLanguage().getID());
        } else if (tableName.equalsIgnoreCase("REPAIRTYPE_DESC")) {
            // REPAIRTYPE_DESC: buttons at 4 and 5 from list entries 0 and 1, NULL when missing;
            // user 6, timestamp 7, keys 8 and 9.
            if (descrObj.getDescriptionList() != null) {
                stmt.setString(4,
                        descrObj.getDescriptionList().get(0));
                if (descrObj.getDescriptionList().size() >= 2) {
                    stmt.setString(5,
                            descrObj.getDescriptionList().get(1));
                } else {
                    stmt.setString(5, null);
                }
            } else {
                stmt.setString(4, null);
                stmt.setString(5, null);
            }
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
            stmt.setLong(8, parentID);
            stmt.setLong(9, descrObj.getLanguage().getID());
        } else if (tableName.equalsIgnoreCase("ACTIVITY_DESC")) {
            // ACTIVITY_DESC: long description at 4 from list entry 0; user 5, timestamp 6, keys 7
            // and 8.
            if (descrObj.getDescriptionList() != null) {
                stmt.setString(4,
                        descrObj.getDescriptionList().get(0));
            } else {
                stmt.setString(4, null);
            }
            stmt.setLong(5, sysUserID);
            stmt.setTimestamp(6, sysDate);
            stmt.setLong(7, parentID);
            stmt.setLong(8, descrObj.getLanguage().getID());
        } else if (parentID != -1) {
            stmt.setLong(4, sysUserID);
            stmt.setTimestamp(5, sysDate);
            stmt.setLong(6, parentID);
            stmt.setLong(7, descrObj.getLanguage().getID());
        } else {
            // Global layout: user 3, timestamp 4, and the language for the WHERE clause at 5.
            stmt.setLong(3, sysUserID);
            stmt.setTimestamp(4, sysDate);
            stmt.setLong(5, descrObj.getLanguage().getID());
        }
        int result = stmt.executeUpdate();
        // An update count below 1 means no row had this key. The NO_DATA_FOUND exception lets the
        // store loops insert instead.
        if (result < 1) {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Store Statement
     */
    private void storeDescription(
            PreparedStatement stmt,
            long parentID,
            DescriptionObject codeObj,
            DescriptionObject descrObj,
            long sysUserID)
            throws SQLException {
        // Binds and runs the UPDATE for a code/description pair: parent id 1, language 2 from the
        // description object, code text 3, and description text 4 (a CLOB stream for
        // GENERALUSERINSTRUCTION_DESC). User, timestamp and the two WHERE keys follow, eight
        // placeholders in all, or ten for PRODUCT_LINK_DESC.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        stmt.setLong(1, parentID);
        stmt.setLong(2, descrObj.getLanguage().getID());
        stmt.setString(3, codeObj.getDescription());
        if (tableName.equalsIgnoreCase(
                "GENERALUSERINSTRUCTION_DESC")) {
            if (descrObj.getDescription() != null) {
                stmt.setCharacterStream(4,
                        new StringReader(descrObj.getDescription()),
                        descrObj.getDescription().length());
            } else {
                stmt.setNull(4, Types.CLOB);
            }
        } else {
            stmt.setString(4, descrObj.getDescription());
        }
        // The product link update needs the registration subquery's product id and language at 5
        // and 6, ahead of user, timestamp and keys.
        if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            stmt.setLong(5, parentID);
            stmt.setLong(6, descrObj.getLanguage().getID());

            stmt.setLong(7, sysUserID);
            stmt.setTimestamp(8, sysDate);
            stmt.setLong(9, parentID);
            stmt.setLong(10, descrObj.getLanguage().getID());
        } else {
            stmt.setLong(5, sysUserID);
            stmt.setTimestamp(6, sysDate);
            stmt.setLong(7, parentID);
            stmt.setLong(8, descrObj.getLanguage().getID());
        }
        int result = stmt.executeUpdate();
        // Zero rows updated becomes NO_DATA_FOUND, so the caller can fall back to an insert.
        if (result < 1) {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private void storeDescription(
            PreparedStatement stmt,
            long parentID,
            DescriptionObject descObj1,
            DescriptionObject descObj2,
            DescriptionObject descObj3,
            long sysUserID)
            throws SQLException {
        // Binds and runs the UPDATE for one row spread over three objects: column 1, 2 and 3 texts
        // at 3, 4 and 5, the language from the column 2 object, user 6, timestamp 7, and keys 8
        // and 9. This matches the nine-placeholder TOUCHSCREENBUTTON_DESC and REPAIRTYPE_DESC
        // updates.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        stmt.setLong(1, parentID);
        stmt.setLong(2, descObj2.getLanguage().getID());
        stmt.setString(3, descObj1.getDescription());
        if (tableName.equalsIgnoreCase(
                "GENERALUSERINSTRUCTION_DESC")) {
            if (descObj2.getDescription() != null) {
                stmt.setCharacterStream(4,
                        new StringReader(descObj2.getDescription()),
                        descObj2.getDescription().length());
            } else {
                stmt.setNull(4, Types.CLOB);
            }
        } else {
            stmt.setString(4, descObj2.getDescription());
            stmt.setString(5, descObj3.getDescription());
        }
        if (tableName.equalsIgnoreCase("PRODUCT_LINK_DESC")) {
            // In the product link layout, positions 5 and 6 feed the registration subquery, in
            // place of descObj3's text.
            stmt.setLong(5, parentID);
            stmt.setLong(6, descObj2.getLanguage().getID());

            stmt.setLong(7, sysUserID);
            stmt.setTimestamp(8, sysDate);
            stmt.setLong(9, parentID);
            stmt.setLong(10, descObj2.getLanguage().getID());
        } else {
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, sysDate);
            stmt.setLong(8, parentID);
            stmt.setLong(9, descObj2.getLanguage().getID());
        }
        int result = stmt.executeUpdate();
        if (result < 1) {
            throw new SQLException("", "",
                    ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * the same functionality as storeDescriptions(long, long, Collection)
     * with the system user of the current session
     */
    public void storeDescriptions(long parentID, Collection descrObjects)
            throws SQLException {
        if (descrObjects == null) {
            return;
        }

        Connection con = Transaction.getConnection();
        // The system user is read from the current session once, before any statement is prepared,
        // and stamped on every row this call writes.
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        try {
            // Prepare Statements
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);

            Iterator it = descrObjects.iterator();
            while (it.hasNext()) {
                DescriptionObject descrObj = (DescriptionObject) it.next();
                switch (descrObj.getDbFlag()) {
                    case 'U':
                        // StoreStatement
                        try {
                            storeDescription(stmtStore, parentID, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
                                throw sqle;
                            createDescription(stmtCreate, parentID, descrObj, sysUserID);
                        }
                        break;
                    case 'D':
                        // RemoveStatement
                        removeDescription(stmtRemove, parentID, descrObj
                                .getLanguage().getID());
                        break;
                    case 'I':
                        try {
                            createDescription(stmtCreate, parentID, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if ((sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) && (sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
                                throw sqle;
                            storeDescription(stmtStore, parentID, descrObj, sysUserID);
                        }
                        break;
                    default:
                        // NOTHING
                }
            }
        } finally {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * the same functionality as storeDescriptions(long, long, Collection, Collection)
     * with the system user of the current session
     */
    @SuppressWarnings("unchecked")
    public void storeDescriptions(
            long parentID,
            Collection codeObjects,
            Collection descrObjects)
            throws SQLException {
        if (descrObjects == null) {
            return;
        }

        Connection con = Transaction.getConnection();
        // The session user is read once for the whole batch.
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        try {
            // Prepare Statements
            stmtCreate = con.prepareStatement(create);
            stmtStore = con.prepareStatement(store);
            stmtRemove = con.prepareStatement(remove);

            Iterator it = descrObjects.iterator();
            // codeObjects must be non-null and at least as long as descrObjects, since it is read
            // in step with it.
            Iterator itCode = codeObjects.iterator();
            while (it.hasNext()) {
                DescriptionObject descrObj = (DescriptionObject) it.next();
                DescriptionObject codeObj = (DescriptionObject) itCode.next();
                switch (descrObj.getDbFlag()) {
                    case 'U':
                        // StoreStatement
                        try {
                            storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
                                throw sqle;
                            createDescription(stmtCreate, parentID, codeObj, descrObj, sysUserID);
                        }
                        break;
                    case 'D':
                        // RemoveStatement
                        removeDescription(stmtRemove, parentID, descrObj
                                .getLanguage().getID());
                        break;
                    case 'I':
                        try {
                            createDescription(stmtCreate, parentID, codeObj, descrObj, sysUserID);
                        } catch (SQLException sqle) {
                            if ((sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX) && (sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))
                                throw sqle;
                            storeDescription(stmtStore, parentID, codeObj, descrObj, sysUserID);
                        }
                        break;
                    default:
                        // NOTHING
                }
            }
        } finally {
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
        }
    }

    /**
     * the same functionality as loadDecs(long), using the transaction cache when caching is enabled
     */
    public Collection loadDescriptions(long parentID)
            throws SQLException {
        Collection result = null;
        String cacheSufix;
        // The cache key is the table name plus either the global column name or the parent id,
        // wrapped with the class. Example: DAY_DESC with parent 42 gives "#class
        // obvatia.dal.DescriptionObjectPDHelper#DAY_DESC42#". In the global layout the parent id
        // is left out, so every call shares one entry, which matches the unfiltered global SELECT.
        cacheSufix = tableName + ((globalDescColName != null) && (!"".equals(globalDescColName)) ? globalDescColName : String.valueOf(parentID));
        Object cacheKey = "#" + DescriptionObjectPDHelper.class + "#" + cacheSufix + "#";
        try {
            // The cache is consulted only when Transaction reports caching on. A hit returns the
            // cached collection without touching the database.
            if (Transaction.isCaching() && (AppServer.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey))) {
                result = (Collection) AppServer.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                return result;
            }
        } catch (Exception ex) {
            // Any cache failure is only logged and the method goes on to the database, so the
            // cache never makes a load fail.
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        // On a miss, or with caching off, the rows come from loadDecs and are then cached under
        // the same key.
        result = loadDecs(parentID);
        try {
            if (Transaction.isCaching()) {
                AppServer.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, result);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        return result;
    }

    /**
     * Loads the descriptions of columns 3 to 5 into the description lists
     */
    public Collection loadDescList(long parentID)
            throws SQLException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            // The parameter is always bound, so this needs a per-parent layout. The language comes
            // from column 2 and is loaded through pdLanguage; for TOUCHSCREENBUTTON_DESC, columns
            // 3 to 5 are description1 to description3.
            stmtLoadAll = Transaction.getConnection().prepareStatement(loadAll);

            stmtLoadAll.setLong(1, parentID);

            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjectsList = new ArrayList<DescriptionObject>();
            DescriptionObject descrObj;
            while (rs.next()) {

                descrObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                try {
                    pdLanguage.load(language);
                } catch (ServerArchipelException e) {
                }
                descrObj.setLanguage(language);
                // The instruction of CUSTOMERUSERINSTRUCTION_DESC is a CLOB. It is read through a
                // character stream and turned into a string by
                // PersistenceDelegate.getStrFromReader.
                if (tableName.equalsIgnoreCase("CUSTOMERUSERINSTRUCTION_DESC")) {
                    descrObj.setDescriptionListAtPos(PersistenceDelegate.getStrFromReader(rs.getCharacterStream(3)), 0);
                } else {
                    descrObj.setDescriptionListAtPos(rs.getString(3), 0);
                }
                descrObj.setDescriptionListAtPos(rs.getString(4), 1);
                descrObj.setDescriptionListAtPos(rs.getString(5), 2);

                descrObjectsList.add(descrObj);
            }
            return descrObjectsList;
        } finally {
            DbUtils.close(stmtLoadAll);
            DbUtils.close(rs);
        }
    }

    public Collection loadCodesAndDescriptions(long parentID)
            throws SQLException {
        // The switch compares the exact upper-case name set by initialize; a null tableName makes
        // it throw NullPointerException. The result shape depends on the table. The repair type
        // and activity loaders return a flat list of DescriptionObjects; the others return a
        // two-element list of code collection and description collection.
        switch (tableName) {
            case "REPAIRTYPE_DESC":
                return loadCodesAndDescriptionsForRepairType(parentID);
            case "PRODUCT_DESC":
                return loadCodesAndDescriptionsForProduct(parentID);
            case "ACTIVITY_DESC":
                return loadCodesAndDescriptionsForActivity(parentID);
            case "GENERALUSERINSTRUCTION_DESC":
                return loadCodesAndDescriptionsForGeneralInstr(parentID);
        }
        // Every other table, DAY_DESC among them, goes through the generic loader over the table's
        // loadAll statement.
        return loadCodesAndDescriptionsDefault(parentID);
    }

    private Collection loadCodesAndDescriptionsForActivity(long parentID)
            throws SQLException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Returns one object per language, with DESCRIPTION as its description and a one-entry
            // list holding LONGDESCRIPTION. That list entry is what the ACTIVITY_DESC helpers bind
            // at position 4. The Language is not loaded, so it carries only its ID.
            stmtLoadAll = Transaction.getConnection().prepareStatement("select ACTIVITY_ID, LANGUAGE_ID, "
                    + " DESCRIPTION, LONGDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from ACTIVITY_DESC where ACTIVITY_ID = ?");
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next()) {
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
                ArrayList allDescriptions = new ArrayList(2);
                allDescriptions.add(rs.getString(4));
                codeObj.setDescriptionList(allDescriptions);
            }
            return codeObjects;
        } finally {
            // The statement is closed before the result set; closing a JDBC statement also closes
            // its open result set.
            if (stmtLoadAll != null)
                stmtLoadAll.close();
            DbUtils.close(rs);
        }
    }

    private Collection loadCodesAndDescriptionsForRepairType(long parentID)
            throws SQLException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Returns one object per language, with DESCRIPTION as its description and the two
            // pointer-button texts as list entries 0 and 1. That is the order in which the
            // REPAIRTYPE_DESC helpers bind positions 4 and 5. Languages carry only their IDs.
            stmtLoadAll = Transaction.getConnection().prepareStatement("select REPAIRTYPE_ID, LANGUAGE_ID, "
                    + " DESCRIPTION, REPAIRPOINTERBUTTON1, REPAIRPOINTERBUTTON2, SYSTEMUSER_ID,"
                    + " TIMESTAMP from REPAIRTYPE_DESC where REPAIRTYPE_ID = ?");
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next()) {
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
                ArrayList allDescriptions = new ArrayList(2);
                allDescriptions.add(rs.getString(4));
                allDescriptions.add(rs.getString(5));
                codeObj.setDescriptionList(allDescriptions);
            }
            return codeObjects;
        } finally {
            if (stmtLoadAll != null)
                stmtLoadAll.close();
            DbUtils.close(rs);
        }
    }

    private Collection loadCodesAndDescriptionsForProduct(long parentID)
            throws SQLException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Splits each PRODUCT_DESC row into a code object holding DESCRIPTION and a
            // description object holding LONGDESCRIPTION. Both objects share one Language
            // instance, loaded through pdLanguage.
            stmtLoadAll = Transaction.getConnection().prepareStatement("select PRODUCT_ID, LANGUAGE_ID, "
                    + " DESCRIPTION, LONGDESCRIPTION, SYSTEMUSER_ID, "
                    + "TIMESTAMP from PRODUCT_DESC where PRODUCT_ID = ?");
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next()) {
                DescriptionObject descrObj = new DescriptionObject();
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                try {
                    pdLanguage.load(language);
                } catch (ServerArchipelException e) {
                }
                descrObj.setLanguage(language);
                descrObj.setDescription(rs.getString(4));
                descrObjects.add(descrObj);
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
            }
            ArrayList codeAndDescription = new ArrayList(2);
            codeAndDescription.add(codeObjects);
            codeAndDescription.add(descrObjects);
            return codeAndDescription;
        } finally {
            if (stmtLoadAll != null)
                stmtLoadAll.close();
            DbUtils.close(rs);
        }
    }

    private Collection loadCodesAndDescriptionsForGeneralInstr(long parentID)
            throws SQLException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Same pair shape for GENERALUSERINSTRUCTION_DESC. DESCRIPTION goes to the code
            // objects, and the CLOB INSTRUCTION, read through a character stream, to the
            // description objects. Languages are not loaded and carry only their IDs.
            stmtLoadAll = Transaction.getConnection().prepareStatement("select GENERALUSERINSTRUCTION_ID, LANGUAGE_ID, "
                    + " DESCRIPTION, INSTRUCTION, SYSTEMUSER_ID, "
                    + "TIMESTAMP from GENERALUSERINSTRUCTION_DESC where GENERALUSERINSTRUCTION_ID = ?");
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next()) {
                DescriptionObject descrObj = new DescriptionObject();
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                descrObj.setLanguage(language);
                descrObj.setDescription(PersistenceDelegate.getStrFromReader(rs.getCharacterStream(4)));
                descrObjects.add(descrObj);
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
            }
            ArrayList codeAndDescription = new ArrayList(2);
            codeAndDescription.add(codeObjects);
            codeAndDescription.add(descrObjects);
            return codeAndDescription;
        } finally {
            if (stmtLoadAll != null)
                stmtLoadAll.close();
            DbUtils.close(rs);
        }
    }

    private Collection loadCodesAndDescriptionsDefault(long parentID)
            throws SQLException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Uses the table's loadAll SELECT, with column 3 as the code and column 4 as the
            // description; for DAY_DESC these are code and description. Both objects of a row
            // share one Language loaded through pdLanguage.
            stmtLoadAll = Transaction.getConnection().prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            Collection<DescriptionObject> descrObjects = new ArrayList<DescriptionObject>();
            Collection<DescriptionObject> codeObjects = new ArrayList<DescriptionObject>();
            while (rs.next()) {
                DescriptionObject descrObj = new DescriptionObject();
                DescriptionObject codeObj = new DescriptionObject();
                Language language = new Language();
                language.setID(rs.getLong(2));
                try {
                    pdLanguage.load(language);
                } catch (ServerArchipelException e) {
                }
                descrObj.setLanguage(language);
                if (tableName.equalsIgnoreCase(
                        "GENERALUSERINSTRUCTION_DESC")) {
                    descrObj.setDescription(PersistenceDelegate.getStrFromReader(rs.getCharacterStream(4)));
                } else {
                    descrObj.setDescription(rs.getString(4));
                }
                descrObjects.add(descrObj);
                codeObj.setLanguage(language);
                codeObj.setDescription(rs.getString(3));
                codeObjects.add(codeObj);
            }
            // Codes come first and descriptions second, the order in which the storeDescriptions
            // overloads take codeObjects and descrObjects.
            ArrayList<Collection<DescriptionObject>> codeAndDescription = new ArrayList<Collection<DescriptionObject>>(2);
            codeAndDescription.add(codeObjects);
            codeAndDescription.add(descrObjects);
            return codeAndDescription;
        } finally {
            DbUtils.close(stmtLoadAll);
            DbUtils.close(rs);
        }
    }

    /**
     * Reads the DESCRIPTION of table <name>_DESC for the given id and language
     */
    public static String getDescription(
            String name, long id, long languageID, Locale locale)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try {
            // Needs no initialize call, because name is spliced into the SQL text as given.
            // Example: name PRODUCT reads DESCRIPTION from PRODUCT_DESC where PRODUCT_ID and
            // LANGUAGE_ID match. Returns the first row's description; returns null when no row
            // matches, and also null after passing any exception to ExceptionHandlerServer.handle.
            stmt = con.prepareStatement("select DESCRIPTION "
                    + "from " + name + "_DESC "
                    + "where " + name + "_ID = ? and "
                    + "LANGUAGE_ID = ?");
            stmt.setLong(1, id);
            stmt.setLong(2, languageID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
