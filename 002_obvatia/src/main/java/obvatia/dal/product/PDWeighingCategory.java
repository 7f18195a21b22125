/*
 * Persists weighing categories through JDBC for the generic persistence delegate. The constructor
 * supplies the statements, and create and store share bindAndRun, because the insert and the
 * update take the same 14 values in the same order with the ID last. Every select begins with
 * COLUMNS, whose description subquery holds marker 1, so the session language is always bound
 * first. The query helper serves the lookups by ID and the export selection, and getCollection
 * serves criteria-based lists, which the combo and link lists reuse. The remaining methods run
 * single statements for EAN uniqueness, tax-change counts, the export date, activity details and
 * minimal info.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.Activity;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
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
 * Persistence of weighing categories (table WEIGHINGCATEGORY, descriptions in
 * WEIGHINGCATEGORY_DESC): goods charged by weight, with their activity, turnover group and
 * registration unit. The EAN number of a category is unique.
 */
@Repository
public class PDWeighingCategory extends PersistenceDelegate<WeighingCategory> implements IPDWeighingCategory {

    /**
     * read walks these columns from index 2 in exactly this order, so adding or moving one means
     * changing read as well.
     */
    private static final String COLUMNS = "WC.WEIGHINGCATEGORY_ID, WC.CODE, WC.ACTIVE, WC.ACTIVITY_ID, WC.EANNUMBER, WC.EXPORTDATE, WC.LEGACYWEIGHINGCATEGORYCODE, "
            + "WC.PROCESSBU_ID, WC.REGISTRATIONUNIT_ID, WC.RESIDENTIALLAUNDRY, WC.TURNOVERGROUP_ID, WC.WEIGHTINGUSE, WC.SYSTEMUSER_ID, WC.TIMESTAMP, "
            + "(select D.DESCRIPTION from WEIGHINGCATEGORY_DESC D where D.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and D.LANGUAGE_ID = ?) ";

    /**
     * Thirteen set markers; with the trailing ID this gives the 14 values that bindAndRun binds
     * for both statements.
     */
    private static final String SET = "CODE = ?, ACTIVE = ?, ACTIVITY_ID = ?, EANNUMBER = ?, EXPORTDATE = ?, LEGACYWEIGHINGCATEGORYCODE = ?, PROCESSBU_ID = ?, "
            + "REGISTRATIONUNIT_ID = ?, RESIDENTIALLAUNDRY = ?, TURNOVERGROUP_ID = ?, WEIGHTINGUSE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDWeighingCategory(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The ID comes last here on purpose, so the insert's markers line up with SET followed by
        // the where ID, and bindAndRun fits both statements. The values list needs 14 markers to
        // match the 14 columns.
        CREATE = "insert into WEIGHINGCATEGORY (CODE, ACTIVE, ACTIVITY_ID, EANNUMBER, EXPORTDATE, LEGACYWEIGHINGCATEGORYCODE, PROCESSBU_ID, REGISTRATIONUNIT_ID, "
                + "RESIDENTIALLAUNDRY, TURNOVERGROUP_ID, WEIGHTINGUSE, SYSTEMUSER_ID, TIMESTAMP, WEIGHINGCATEGORY_ID) values (" + getParams(14) + ")";
        STORE = "update WEIGHINGCATEGORY set " + SET + " where WEIGHINGCATEGORY_ID = ?";
        REMOVE = "delete from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?";
        // The language marker of the subquery comes before the ID marker.
        LOAD = "select " + COLUMNS + " from WEIGHINGCATEGORY WC where WC.WEIGHINGCATEGORY_ID = ?";
        // The for update clause locks the category row for the rest of the transaction.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ? for update";
    }

    @PostConstruct
    public void initialize() {
        // Spring calls this after construction, which points the description helper at
        // WEIGHINGCATEGORY_DESC before any use.
        pdDescriptionObject.initialize("WEIGHINGCATEGORY_DESC");
    }

    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, WeighingCategory wc, long sysUserID) throws Exception {
        // The ID is set on the object before bindAndRun, which binds wc.getID() as the last value.
        long id = getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGORY");
        wc.setID(id);
        bindAndRun(stmt, wc, sysUserID);
        pdDescriptionObject.storeDescriptions(id, sysUserID, wc.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, WeighingCategory wc, long sysUserID) throws Exception {
        // Zero updated rows means the ID is unknown. The exception is raised before any
        // description is written.
        if (bindAndRun(stmt, wc, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(wc.getID(), sysUserID, wc.getAllDescriptions());
    }

    private static int bindAndRun(PreparedStatement stmt, WeighingCategory wc, long sysUserID) throws SQLException {
        // The order must match SET followed by the ID. An absent activity, registration unit or
        // turnover group binds NULL instead of dereferencing it. For example, a category without a
        // turnover group binds NULL as the tenth value.
        DbUtils.bind(stmt, wc.getCode(), yn(wc.isActive()), wc.getActivity() != null ? fk(wc.getActivity().getID()) : null, wc.getEANNumber(),
                wc.getExportDate(), wc.getLegacyWeighingCategoryCode(), fk(wc.getProcessBU_ID()),
                wc.getRegistrationUnit() != null ? fk(wc.getRegistrationUnit().getID()) : null, yn(wc.isResidentialLaundry()),
                wc.getTurnoverGroup() != null ? fk(wc.getTurnoverGroup().getID()) : null, wc.getWeightingUse(), sysUserID, now(), wc.getID());
        // The row count returned here is what store checks for the missing-row case.
        return stmt.executeUpdate();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WeighingCategory wc) throws Exception {
        ResultSet rs = null;
        try {
            // The language comes first for the subquery marker, then the ID.
            DbUtils.bind(stmt, languageID(), wc.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, wc);
            // This overwrites the current-language description set by read with all the stored
            // languages.
            wc.setAllDescriptions(pdDescriptionObject.loadDescriptions(wc.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, WeighingCategory wc) throws SQLException {
        // The index starts at 2 because column 1 is the ID, which the callers pass to the
        // constructor.
        int i = 2;
        wc.setCode(rs.getString(i++));
        // Only the exact string "Y" counts as true; NULL or any other value gives false.
        wc.setActive("Y".equals(rs.getString(i++)));
        long activity = rs.getLong(i++);
        // getLong returns 0 for SQL NULL, so both a NULL and a zero foreign key leave the activity
        // null. The same holds for the registration unit and turnover group below.
        wc.setActivity(activity > 0 ? new Activity(activity) : null);
        wc.setEANNumber(rs.getLong(i++));
        wc.setExportDate(rs.getDate(i++));
        wc.setLegacyWeighingCategoryCode(rs.getString(i++));
        wc.setProcessBU_ID(rs.getLong(i++));
        long unit = rs.getLong(i++);
        wc.setRegistrationUnit(unit > 0 ? new RegistrationUnit(unit) : null);
        wc.setResidentialLaundry("Y".equals(rs.getString(i++)));
        long turnover = rs.getLong(i++);
        wc.setTurnoverGroup(turnover > 0 ? new TurnoverGroup(turnover) : null);
        wc.setWeightingUse(rs.getInt(i++));
        wc.setSystemUserID(rs.getLong(i++));
        wc.setTimestamp(rs.getTimestamp(i++));
        // This is the COLUMNS subquery: NULL when the current language has no description.
        String desc = rs.getString(i++);
        if (desc != null) {
            wc.setAllDescriptions(getSession().getCurrentLanguage(), desc);
        }
    }

    /** Weighing categories of the condition after "from WEIGHINGCATEGORY WC"; the language is bound first. */
    private ArrayList<WeighingCategory> query(String where, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WeighingCategory> list = new ArrayList<WeighingCategory>();
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from WEIGHINGCATEGORY WC " + where);
            // The language goes into slot 0 for the COLUMNS marker, and the caller's values
            // follow. For example, query("where WC.WEIGHINGCATEGORY_ID = ?", 5) binds [language,
            // 5].
            Object[] all = new Object[params.length + 1];
            all[0] = languageID();
            System.arraycopy(params, 0, all, 1, params.length);
            DbUtils.bind(stmt, all);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategory wc = new WeighingCategory(rs.getLong(1));
                read(rs, wc);
                list.add(wc);
            }
        } catch (Exception e) {
            // Errors go to the exception handler, while the result set and statement are still
            // closed in finally.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList<WeighingCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WeighingCategory> list = new ArrayList<WeighingCategory>();
        try {
            String sql = "select " + COLUMNS + " from WEIGHINGCATEGORY WC";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by WC.CODE");
            // The language fills marker 1, which pushes the criteria values to start at marker 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WeighingCategory wc = new WeighingCategory(rs.getLong(1));
                read(rs, wc);
                list.add(wc);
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
        if (property.equals("id")) return "WC.WEIGHINGCATEGORY_ID";
        if (property.equals("code")) return "WC.CODE";
        if (property.equals("active")) return "WC.ACTIVE";
        if (property.equals("activity")) return "WC.ACTIVITY_ID";
        // Both spellings of the EAN property map to the same column.
        if (property.equals("EANNumber") || property.equals("eanNumber")) return "WC.EANNUMBER";
        if (property.equals("residentialLaundry")) return "WC.RESIDENTIALLAUNDRY";
        if (property.equals("weightingUse")) return "WC.WEIGHTINGUSE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The column of property, for SelectionCriteria and sorting of statements that join
     * WEIGHINGCATEGORY under its table name.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("id")) return "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID";
        if (property.equals("code")) return "WEIGHINGCATEGORY.CODE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public ArrayList<WeighingCategory> getCollectionForCombo(SelectionCriteria criteria) throws ServerArchipelException {
        ArrayList<WeighingCategory> combo = new ArrayList<WeighingCategory>();
        for (WeighingCategory wc : getCollection(criteria)) {
            // Each entry is a reduced copy holding only the ID, the code and the description in
            // the session language.
            combo.add(new WeighingCategory(wc.getID(), wc.getCode(), wc.getDescription(getSession().getCurrentLanguage())));
        }
        return combo;
    }

    @Override
    public ArrayList getAllLinkWeighingCategorys(SelectionCriteria criteria) throws ServerArchipelException {
        ArrayList<WeighingCategoryLink> links = new ArrayList<WeighingCategoryLink>();
        for (WeighingCategory wc : getCollection(criteria)) {
            // Each link carries only the category ID.
            links.add(new WeighingCategoryLink(wc.getID()));
        }
        return links;
    }

    /** Code, description, activity, turnover group and registration unit of the category, for a manual invoice line. */
    @Override
    public void loadAdditionalInfoForManualInvoice(WeighingCategory weighingCategory, long customerId, long prodCat) throws ServerArchipelException {
        // Reuses query, so the description comes in the current language only.
        ArrayList<WeighingCategory> found = query("where WC.WEIGHINGCATEGORY_ID = ?", weighingCategory.getID());
        // For an unknown ID the passed category is left unchanged.
        if (found.isEmpty()) {
            return;
        }
        WeighingCategory wc = found.get(0);
        weighingCategory.setCode(wc.getCode());
        weighingCategory.setAllDescriptions(wc.getAllDescriptions());
        weighingCategory.setActivity(wc.getActivity());
        weighingCategory.setTurnoverGroup(wc.getTurnoverGroup());
        weighingCategory.setRegistrationUnit(wc.getRegistrationUnit());
        // The process BU is copied as well, though the method comment does not name it.
        weighingCategory.setProcessBU_ID(wc.getProcessBU_ID());
    }

    /** Whether no other category (id excluded) has the EAN number. */
    @Override
    public boolean isEANNumberUnique(long id, long eanNumber) throws ServerArchipelException {
        // The category's own ID is excluded, so saving a category with its unchanged EAN still
        // counts as unique.
        return !exists("select 1 from WEIGHINGCATEGORY where EANNUMBER = ? and WEIGHINGCATEGORY_ID <> ?", eanNumber, id);
    }

    /** Customers whose general definition of the category has a tax group other than the new one. */
    @Override
    public long getNoOfCustGDefTaxChangedForWeighingCategory(long weCatId, long newTaxId) throws ServerArchipelException {
        // Rows with a NULL tax group are not counted, and distinct counts a customer with several
        // rows once.
        return firstLong("select count(distinct CUSTOMER_ID) from WEIGHINGCATEGPERCUSTOMER where WEIGHINGCATEGORY_ID = ? "
                + "and TAXGROUP_ID is not null and TAXGROUP_ID <> ?", weCatId, newTaxId);
    }

    /**
     * Categories for the export, as the product export selects products: codes from fromExtID to
     * toExtID when both are given; export 2 only categories never exported, 3 also those changed
     * since their export; onlyActive only the active ones.
     */
    @Override
    public ArrayList getWeighingCategoryForProteusExport(String fromExtID, String toExtID, int export, boolean onlyActive) throws ServerArchipelException {
        // Starting with 1 = 1 lets every filter below be appended with " and ", whichever of them
        // apply.
        StringBuilder where = new StringBuilder("where 1 = 1");
        ArrayList<Object> params = new ArrayList<Object>();
        // The code range is applied only when both bounds are given; a single bound is ignored.
        if (fromExtID != null && toExtID != null) {
            where.append(" and WC.CODE >= ? and WC.CODE <= ?");
            params.add(fromExtID);
            params.add(toExtID);
        }
        // Export values other than 2 and 3 add no export filter. Value 3 also takes rows whose
        // export date is older than their last change timestamp.
        if (export == 2) {
            where.append(" and WC.EXPORTDATE is null");
        } else if (export == 3) {
            where.append(" and (WC.EXPORTDATE is null or WC.EXPORTDATE < WC.TIMESTAMP)");
        }
        if (onlyActive) {
            where.append(" and WC.ACTIVE = 'Y'");
        }
        // For example, export 2 with onlyActive gives "where 1 = 1 and WC.EXPORTDATE is null and
        // WC.ACTIVE = 'Y' order by WC.CODE" and binds only the language.
        return query(where.append(" order by WC.CODE").toString(), params.toArray());
    }

    @Override
    public void updateExportDate(long weighingCategoryId) throws ServerArchipelException {
        // A java.sql.Date built from the current time, so the column receives today's date.
        execute("update WEIGHINGCATEGORY set EXPORTDATE = ? where WEIGHINGCATEGORY_ID = ?", new java.sql.Date(System.currentTimeMillis()), weighingCategoryId);
    }

    @Override
    public void loadActivityDetails(PersistentObject object) throws ServerArchipelException {
        WeighingCategory wc = (WeighingCategory) object;
        // The outer join keeps the activity even when it has no description in the session
        // language. The inner condition on WC.ACTIVITY_ID drops categories without an activity.
        ArrayList<Object[]> found = rows("select A.ACTIVITY_ID, A.CODE, A.ACTIVE, D.DESCRIPTION from WEIGHINGCATEGORY WC, ACTIVITY A "
                + "left outer join ACTIVITY_DESC D on D.ACTIVITY_ID = A.ACTIVITY_ID and D.LANGUAGE_ID = ? "
                + "where A.ACTIVITY_ID = WC.ACTIVITY_ID and WC.WEIGHINGCATEGORY_ID = ?", languageID(), wc.getID());
        // No row means the category has no matching activity, so any loaded activity is cleared.
        if (found.isEmpty()) {
            wc.setActivity(null);
            return;
        }
        Object[] row = found.get(0);
        Activity activity = new Activity(toLong(row[0]));
        activity.setCode(toStr(row[1]));
        activity.setActive(isYes(row[2]));
        // A NULL description leaves the activity's description unset.
        if (row[3] != null) {
            activity.setDescription(toStr(row[3]));
        }
        wc.setActivity(activity);
    }

    @Override
    public void loadWeighingCategoryMinimalInfo(PersistentObject object) throws ServerArchipelException {
        WeighingCategory wc = (WeighingCategory) object;
        // The outer join returns the code even when no description exists in the session language.
        ArrayList<Object[]> found = rows("select WC.CODE, D.DESCRIPTION from WEIGHINGCATEGORY WC left outer join WEIGHINGCATEGORY_DESC D "
                + "on D.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and D.LANGUAGE_ID = ? where WC.WEIGHINGCATEGORY_ID = ?", languageID(), wc.getID());
        // An unknown ID leaves the object untouched.
        if (!found.isEmpty()) {
            wc.setCode(toStr(found.get(0)[0]));
            if (found.get(0)[1] != null) {
                wc.setAllDescriptions(getSession().getCurrentLanguage(), toStr(found.get(0)[1]));
            }
        }
    }
}
