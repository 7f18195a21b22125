/*
 * Maps Activity objects to the ACTIVITY table and their translated descriptions to ACTIVITY_DESC.
 * The constructor fills the inherited SQL strings, and create, store and loadInfo bind their
 * values in the placeholder order of CREATE, STORE and LOAD. Descriptions are written and read
 * through a DescriptionObjectPDHelper, which initialize points at ACTIVITY_DESC once injection is
 * done. Every read selects the description in the session's current language through a subquery,
 * so the language id is bound before any other parameter. getActivityDefined resolves the activity
 * that applies to a product or a weighing category.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.product.Activity;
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
 * Persistence delegate of activities (table ACTIVITY, descriptions in ACTIVITY_DESC). A product
 * belongs to the activity of its product group, weighed goods to the activity of their weighing
 * category.
 */
@Repository
public class PDActivity extends PersistenceDelegate<Activity> implements IPDActivity {

    /**
     * The description subquery holds the first placeholder of every query built from COLUMNS, so
     * the language id is bound first. An activity with no description in that language gets null
     * in column 6.
     */
    private static final String COLUMNS = "A.ACTIVITY_ID, A.CODE, A.ACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP, "
            + "(select D.DESCRIPTION from ACTIVITY_DESC D where D.ACTIVITY_ID = A.ACTIVITY_ID and D.LANGUAGE_ID = ?) ";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDActivity(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // CREATE puts the id first while STORE puts it last in its where clause, so create and
        // store bind in different orders.
        CREATE = "insert into ACTIVITY (ACTIVITY_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update ACTIVITY set CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVITY_ID = ?";
        REMOVE = "delete from ACTIVITY where ACTIVITY_ID = ?";
        LOAD = "select " + COLUMNS + " from ACTIVITY A where A.ACTIVITY_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ACTIVITY where ACTIVITY_ID = ? for update";
    }

    @PostConstruct
    public void initialize() {
        // Points the helper at ACTIVITY_DESC, the table that storeDescriptions and
        // loadDescriptions use below.
        pdDescriptionObject.initialize("ACTIVITY_DESC");
    }

    private long languageID() {
        // Asks the session on every call, so loads follow the session's current language rather
        // than a cached one.
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, Activity activity, long sysUserID) throws Exception {
        // The id comes from getTableNextID and is set on the object before the insert, so the
        // descriptions stored afterwards attach to the same id.
        long id = getTableNextID(Transaction.getConnection(), "ACTIVITY");
        activity.setID(id);
        // ACTIVE is written through yn; read treats only "Y" as active.
        DbUtils.bind(stmt, id, activity.getCode(), yn(activity.isActive()), sysUserID, now());
        stmt.executeUpdate();
        pdDescriptionObject.storeDescriptions(id, sysUserID, activity.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Activity activity, long sysUserID) throws Exception {
        DbUtils.bind(stmt, activity.getCode(), yn(activity.isActive()), sysUserID, now(), activity.getID());
        // Zero updated rows means no ACTIVITY row has this id. Throwing NO_DATA_FOUND here stops
        // descriptions from being stored for a missing activity.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(activity.getID(), sysUserID, activity.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Activity activity) throws Exception {
        ResultSet rs = null;
        try {
            // Binds the language id for the description subquery, then the activity id for the
            // where clause of LOAD.
            DbUtils.bind(stmt, languageID(), activity.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, activity);
            // Besides the single description read from the row, all translations are loaded from
            // the helper.
            activity.setAllDescriptions(pdDescriptionObject.loadDescriptions(activity.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Column 1 (the id) is not read, because the object already carries its id. A null description
     * is skipped, so a missing translation leaves the object's existing description in place.
     */
    private static void read(ResultSet rs, Activity activity) throws SQLException {
        activity.setCode(rs.getString(2));
        activity.setActive("Y".equals(rs.getString(3)));
        activity.setSystemUserID(rs.getLong(4));
        activity.setTimestamp(rs.getTimestamp(5));
        if (rs.getString(6) != null) {
            activity.setDescription(rs.getString(6));
        }
    }

    @Override
    public ArrayList<Activity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Activity> list = new ArrayList<Activity>();
        try {
            String sql = "select " + COLUMNS + " from ACTIVITY A";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by A.CODE");
            // The language id takes parameter 1, so the criteria variables start binding at index
            // 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Activity activity = new Activity(rs.getLong(1));
                read(rs, activity);
                list.add(activity);
            }
        } catch (Exception e) {
            // Exceptions are passed to ExceptionHandlerServer.handle. If handle returns normally,
            // the list built so far is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only these three properties can appear in selection criteria. Any other name raises
        // IllegalArgumentException.
        if (property.equals("id")) return "A.ACTIVITY_ID";
        if (property.equals("code")) return "A.CODE";
        if (property.equals("active")) return "A.ACTIVE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The activity of the product's product group; without a product (or one without a group
     * activity) the activity of the weighing category; 0 when neither has one.
     */
    @Override
    public long getActivityDefined(long productId, long weighingCategoryId) throws ServerArchipelException {
        // A non-positive result from the product query falls through to the weighing category.
        // Example: productId 5, whose group yields 0, with weighingCategoryId 3 returns the
        // activity of category 3. With both ids 0 neither query runs and 0 is returned.
        long activity = 0;
        if (productId > 0) {
            activity = firstLong("select PG.ACTIVITY_ID from PRODUCT P, PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = ?", productId);
        }
        if (activity <= 0 && weighingCategoryId > 0) {
            activity = firstLong("select ACTIVITY_ID from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?", weighingCategoryId);
        }
        return activity;
    }
}
