/*
 * Reads and writes Stay rows in the STAY table and keeps their language descriptions in step
 * through a DescriptionObjectPDHelper pointed at STAY_DESC. create, store and loadInfo bind or
 * read the SQL strings set in the constructor by fixed column position, then save or load the
 * descriptions for the same stay id. getCollection builds its query at run time from a
 * SelectionCriteria: it takes out two special conditions before the normal WHERE clause is built,
 * and it adds a license-based filter on stay type. The other methods are direct lookups: a
 * type-to-number-to-id map, a single id, the stays used by special scans, and the stay used for
 * label printing.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDStay extends PersistenceDelegate<Stay> implements IPDStay {
    /**
     * Shared by create, store, loadInfo and getCollection; it only works on the description table
     * once initialize has set it up.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDStay(final DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The column order here matches the parameter indices 1 to 8 in create. LOAD's column
        // positions 2 to 8 are the ones loadInfo reads. STORE puts stay_id in its where clause, so
        // store binds the id last, at index 8.
        CREATE =
                "insert into STAY (stay_id, staytype, staynr, factorydescription, systemuser_id, timestamp, includedraginbatch, location) values (?, ?, ?, ?, ?, ?, ?, ?)";
        LOAD =
                "select stay_id, staytype, staynr, factorydescription, systemuser_id, timestamp, includedraginbatch, location from STAY where stay_id = ? ";
        STORE =
                "update STAY set staytype = ?, staynr = ?, factorydescription = ?, systemuser_id = ?,  timestamp = ?, includedraginbatch = ?, location = ? where stay_id = ?";
        REMOVE = "delete from STAY where stay_id = ?";
    }

    @PostConstruct
    public void initialize() {
        // Runs after constructor injection, so the helper knows its table before any description
        // is stored or loaded.
        pdDescriptionObject.initialize("STAY_DESC");
    }

    /**
     * Method store.
     *
     * @param stmt      PreparedStatement
     * @param obj       PersistentObject
     * @param sysUserID long
     */
    @Override
    public void store(PreparedStatement stmt, Stay obj, long sysUserID) throws Exception {
        Stay stay = obj;
        // The index counter follows the STORE placeholders in order; the id comes last because it
        // belongs to the where clause.
        int index = 1;
        stmt.setShort(index++, stay.getStayType());
        stmt.setInt(index++, stay.getStayNr());
        stmt.setString(index++, stay.getFactoryDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // The flag is stored as the character Y or N; readers use equalsIgnoreCase, so a
        // lower-case y also reads as true.
        stmt.setString(index++, (stay.isIncludedRagInBatch() ? "Y" : "N"));
        stmt.setShort(index++, stay.getLocation());
        stmt.setLong(index++, obj.getID());

        int rows = stmt.executeUpdate();
        // No updated row means no STAY row has this id; the exception is raised before any
        // description is written.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        pdDescriptionObject.storeDescriptions(stay.getID(), sysUserID, stay.getAllDescriptions());
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            boolean hasBagTags = false;

            try {
                // If the license check fails, it is only logged and the module counts as missing,
                // so stays of type 6 are then filtered out.
                hasBagTags = AppServer.getInstance().hasModule("BAGTAGS");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module BAGTAGS");
            }

            String sqlStatement = "SELECT st.STAY_ID, st.STAYTYPE, st.STAYNR, st.FACTORYDESCRIPTION,  " + //2345
                    "st.SYSTEMUSER_ID, st.TIMESTAMP, st.INCLUDEDRAGINBATCH, st.LOCATION ";//6 7 8

            // A pseudo-field whose presence alone, whatever its value, limits the result to stay
            // types 1 and 3. It is removed so that getSQLWhere does not treat it as a column;
            // getDBColumnByProperty has no entry for it.
            SelectionCriteria.ConditionObject condition = sc.getConditionForField("staytype_is_GARMENT_or_OR_PACK");
            StringBuilder additionalCondition = new StringBuilder();
            if (condition != null) {
                ABSUtil.concatenateStringsToStringBuilder(
                        additionalCondition,
                        new String[]{" (st.staytype = 1", " or st.staytype = 3", ") "});

                // Remove this condition
                sc.removeCondition(condition);
            }

            // without the BAGTAGS module, stays of type 6 are left out
            if (!hasBagTags) {
                // With both filters active, the text becomes " (st.staytype = 1 or st.staytype =
                // 3)  and  st.staytype <> 6".
                if (!"".equals(additionalCondition.toString())) {
                    additionalCondition.append(" and ");
                }
                additionalCondition.append(" st.staytype <> ").append(6);
            }


            // check if we also need the description of stay in a specific language
            SelectionCriteria.ConditionObject languageCondition = sc.getConditionForField("webUserLanguageId");
            long webUserLanguageId = -1;
            if (languageCondition != null) {
                // The condition value must be a Long. It adds a ninth column through a subquery
                // whose placeholder comes before the WHERE clause, so it has to be bound first.
                webUserLanguageId = (Long) languageCondition.value;
                // add it to the select list
                sqlStatement = new StringBuilder(
                        sqlStatement)
                        .append(", (SELECT sd.description FROM stay_desc sd WHERE sd.stay_id = st.stay_id AND sd.language_id = ?) ")
                        .toString();
                // clean the condition from being interpreted as normal select clause
                sc.removeCondition(languageCondition);
            }

            sqlStatement = new StringBuilder(sqlStatement)
                    .append(" FROM STAY st ").toString();

            // When getSQLWhere returns text, the extra filter is appended after " and"; the
            // leading space in additionalCondition keeps the two words apart.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement =
                        sqlStatement.concat(new StringBuilder("WHERE ")
                                .append(sqlWhere).append(
                                        !"".equals(additionalCondition.toString()) ?
                                                new StringBuilder(" and")
                                                        .append(additionalCondition.toString()).toString() :
                                                "")
                                .toString());
            } else {
                if (!"".equals(additionalCondition.toString())) {
                    sqlStatement = sqlStatement.concat(new StringBuilder("WHERE ")
                            .append(additionalCondition.toString()).toString());
                }
            }

            stmt = conn.prepareStatement(sqlStatement);

            int idx = 1;
            //add the parameter for web user language
            if (webUserLanguageId > 0) {
                // Taking index 1 here moves every WHERE bind variable along by one.
                stmt.setLong(idx++, webUserLanguageId);
            }

            if (sqlWhere != null) {
                // Binding starts at idx, so at 2 when the language placeholder is present and at 1
                // otherwise.
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size serves only as an initial capacity hint; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            // the results
            while (rs.next()) {
                idx = 1;
                Stay stay = new Stay(rs.getLong(idx++)); // 1
                stay.setStayType(rs.getShort(idx++));  // 2
                stay.setStayNr(rs.getInt(idx++));  // 3
                stay.setFactoryDescription(rs.getString(idx++));  // 4
                stay.setSystemUserID(rs.getLong(idx++));  // 5
                stay.setTimestamp(rs.getTimestamp(idx++));  // 6
                stay.setIncludedRagInBatch("Y".equalsIgnoreCase(rs.getString(idx++)));  //7
                stay.setLocation(rs.getShort(idx++)); // 8

                // With a language given, the subquery result becomes a single DescriptionObject
                // tagged 'X' with a null second argument. Otherwise the ninth column is skipped
                // and all descriptions are loaded, which is one extra lookup for each stay row.
                if (webUserLanguageId > 0) {
                    stay.addDescription(new DescriptionObject(
                            'X', null, rs.getString(idx++)));
                } else {
                    // load all descriptions
                    idx++;
                    stay.setAllDescriptions(pdDescriptionObject.loadDescriptions(stay.getID()));
                }
                //put in the collection
                al.add(stay);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Method loadInfo.
     *
     * @param stmt PreparedStatement
     * @param obj  PersistentObject
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Stay obj) throws Exception {
        Stay stay = obj;
        stmt.setLong(1, stay.getID());

        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();
            // Only the first row is used; if no row has the id, NO_DATA_FOUND is raised and no
            // field is changed.
            if (rs.next()) {
                stay.setStayType(rs.getShort(2));
                stay.setStayNr(rs.getInt(3));
                stay.setFactoryDescription(rs.getString(4));
                stay.setSystemUserID(rs.getLong(5));
                stay.setTimestamp(rs.getTimestamp(6));
                stay.setIncludedRagInBatch("Y".equalsIgnoreCase(rs.getString(7)));
                stay.setLocation(rs.getShort(8));

                // load the descriptions
                stay.setAllDescriptions(pdDescriptionObject.loadDescriptions(stay.getID()));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Method create.
     *
     * @param stmt      PreparedStatement
     * @param obj       PersistentObject
     * @param sysUserID long
     *
     * @return long
     */
    @Override
    public long create(PreparedStatement stmt, Stay obj, long sysUserID) throws Exception {
        Stay stay = obj;
        long id = 0;

        // The new key is taken before the insert and set on the object at once, so the description
        // rows below use the same id.
        id = getTableNextID(Transaction.getConnection(), "STAY");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setShort(2, stay.getStayType());
        stmt.setInt(3, stay.getStayNr());
        stmt.setString(4, stay.getFactoryDescription());
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.setString(7, (stay.isIncludedRagInBatch() ? "Y" : "N"));
        stmt.setShort(8, stay.getLocation());

        stmt.execute();

        // Descriptions are stored only after the STAY insert has run, keyed by the new id.
        pdDescriptionObject.storeDescriptions(id, sysUserID, stay.getAllDescriptions());

        return id;
    }

    /**
     * Method getDBColumnByProperty.
     *
     * @param property String
     *
     * @return String
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // The returned names carry the "st." alias used in getCollection's FROM clause; any other
        // property name throws IllegalArgumentException.
        if (property.equals("stayType")) {
            return "st.STAYTYPE";
        } else if (property.equals("stayNr")) {
            return "st.STAYNR";
        } else if (property.equals("includedRagInBatch")) {
            return "st.INCLUDEDRAGINBATCH";
        } else if (property.equals("location")) {
            return "st.LOCATION";
        }
        throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property)
                .append(" in PDStay").toString());
    }

    /**
     * Method getInnitialCollection.
     *
     * @return Hashtable
     *
     * @throws Exception
     */
    @Override
    public Hashtable<Integer, Hashtable<Integer, Long>> getInnitialCollection() throws Exception {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable<Integer, Hashtable<Integer, Long>> hashtable = null;

        try {
            // Ordering by type makes all rows of one type arrive together, which the grouping loop
            // below depends on.
            stmt = conn.prepareStatement("SELECT STAY_ID, STAYTYPE, STAYNR FROM STAY " + "ORDER BY STAYTYPE ");
            rs = stmt.executeQuery();
            //initial size = 0 cos it does not make sense use a big initial size
            hashtable = new Hashtable<Integer, Hashtable<Integer, Long>>(0);
            Hashtable<Integer, Long> innerHT = new Hashtable<Integer, Long>(0);
            short stayType = 0;

            while (rs.next()) {
                // A change of type closes the previous group. For example, rows (10,1,1),
                // (11,1,2), (20,3,10) as (id,type,nr) give {1:{1:10, 2:11}, 3:{10:20}}. The value
                // 0 is the starting marker, so rows whose STAYTYPE is 0 never reach the result.
                if (stayType != rs.getShort(2)) {
                    // do not add if stayType is zero - innitial value
                    if (stayType != 0) {
                        hashtable.put((int) stayType, innerHT);
                    }

                    //the inner collection (index : stay nr)
                    innerHT = new Hashtable<Integer, Long>(0);

                    // change the stayType
                    stayType = rs.getShort(2);
                }

                // A duplicate stay number within one type overwrites the earlier id.
                innerHT.put(rs.getInt(3), rs.getLong(1));
            }

            //add the last one
            if (stayType != 0) {
                // The last group is never closed by a type change inside the loop, so it is added
                // here.
                hashtable.put((int) stayType, innerHT);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hashtable;
    }

    /**
     * getStayID
     *
     * @param stayType integer
     * @param stayNr   integer
     *
     * @return long value
     *
     * @throws ServerArchipelException
     */
    @Override
    public long getStayID(int stayType, int stayNr) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Returns the id from the first matching row, or -1 when no stay has this type and
            // number.
            String sqlStatement = "SELECT STAY_ID FROM STAY " +
                    "WHERE STAYTYPE = ? AND STAYNR = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, stayType);
            stmt.setInt(2, stayNr);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * getAllStaysForSpecialScans
     *
     * @return String value
     *
     * @throws ServerArchipelException
     */
    @Override
    public String getAllStaysForSpecialScans() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String stays = "";

        try {
            // Each id is added with a ", " prefix and the first comma is then removed, so ids 4
            // and 7 give " 4, 7" with a leading space; no rows give an empty string.
            String sqlStatement = "select distinct ss.stay_id " +
                    "  from specialscans ss " +
                    " where ss.stay_id is not null";

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();
            StringBuilder stayBuilder = new StringBuilder();
            while (rs.next()) {
                ABSUtil.concatenateStringsToStringBuilder(stayBuilder, new String[]{", " + rs.getLong(1)});
            }
            stays = stayBuilder.toString();

            stays = stays.replaceFirst(",", "");


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stays;
    }

    /**
     * Returns the stay id of the entry that should be used for printing the labels
     *
     * @return the stay id, or -1 if there is none
     *
     * @throws SQLException
     */
    @Override
    public long getStayForPrintLabels() throws SQLException {

        Connection con = Transaction.getConnection();
        String sqlString = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long stayID = -1;

        try {
            // The stay for label printing is fixed as number 10 of type 3; -1 is returned if that
            // row does not exist.
            sqlString = "select stay_id from stay where staynr = 10 and staytype = 3";
            stmt = con.prepareStatement(sqlString);
            rs = stmt.executeQuery();

            if (rs.next()) {
                stayID = rs.getLong(1);
            }

        } finally {
            // Only the resources are closed here; an SQLException reaches the caller directly and
            // does not go through ExceptionHandlerServer.
            DbUtils.close(rs, stmt);
        }

        return stayID;
    }
}
