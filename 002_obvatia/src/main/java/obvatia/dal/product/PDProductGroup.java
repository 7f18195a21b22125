/*
 * Maps product groups between ProductGroup objects and the database, splitting each save into
 * three writes in this order: the PRODUCTGROUP row, the current plant's PRODUCTGROUPPLANT row,
 * then the descriptions held by the description helper. Every select is COLUMNS plus FROM. Its
 * first placeholder is the session language, its second the plant from plantID(), and any key or
 * criteria are bound from the third on. The static read method turns one such row into a
 * ProductGroup and is shared by loadInfo, query and getCollection. The plant is a session
 * variable, so setPlantID must be called before the loads and saves it is meant to affect.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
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
 * Persistence delegate of product groups. PRODUCTGROUP holds the code, the activity and the
 * defaults (DEF... columns); PRODUCTGROUPPLANT holds what a plant sets for the group (turnover
 * groups, tax group, departments, active, corrections, legacy code). A plant without a row of
 * its own reads the defaults. The plant is the one given to {@link #setPlantID} in the session,
 * otherwise the plant of the session's business unit.
 */
@Repository
public class PDProductGroup extends PersistenceDelegate<ProductGroup> implements IPDProductGroup {

    /**
     * Name of the session variable holding the plant as a Long; setPlantID writes it and plantID()
     * reads it.
     */
    private static final String PLANT_KEY = "plantID";

    /** Columns in read order; bound: language, plant. */
    private static final String COLUMNS = "PG.PRODUCTGROUP_ID, PG.CODE, PG.ACTIVITY_ID, PG.DEFACTIVE, PG.DEFEXCLUDECORRSHORTAGES, PG.DEFEXCLUDECORROVERDELIVERIES, "
            + "PG.DEFLEGACYCODE, PG.SYSTEMUSER_ID, PG.TIMESTAMP, "
            + "(select D.DESCRIPTION from PRODUCTGROUP_DESC D where D.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and D.LANGUAGE_ID = ?), "
            + "PGP.PRODUCTGROUP_ID, PGP.ACTIVE, PGP.CORRECTIONSHORTAGES, PGP.CORRECTIONOVERDELIVERIES, PGP.LEGACYPRODUCTGROUPCODE, PGP.FIXEDSTOCKROOM, "
            + "PGP.RENTTURNOVERGROUP_ID, PGP.WASHTURNOVERGROUP_ID, PGP.REPLACEMENTTURNOVERGROUP_ID, PGP.SALESTURNOVERGROUP_ID, PGP.LOSSTURNOVERGROUP_ID, "
            + "PGP.ADVANCETURNOVERGROUP_ID, PGP.CORRECTIONSTURNOVERGROUP_ID, PGP.WASHCOGTURNOVERGROUP_ID, PGP.TAXGROUP_ID, "
            + "PGP.SOILRECEIVINGPLANTDEPT_ID, PGP.PLANTDEPARTMENT_ID ";

    /**
     * The plant condition sits in the join, not in a where clause, so a group without a row for
     * that plant still comes back, with every PGP column null.
     */
    private static final String FROM = " from PRODUCTGROUP PG left outer join PRODUCTGROUPPLANT PGP on PGP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PGP.PLANT_ID = ? ";

    /**
     * Stores and loads the descriptions in all languages; initialize() points it at
     * PRODUCTGROUP_DESC.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDProductGroup(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // CREATE and STORE touch only PRODUCTGROUP; create and store write the plant row and the
        // descriptions separately after these statements have run.
        CREATE = "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID, DEFACTIVE, DEFEXCLUDECORRSHORTAGES, DEFEXCLUDECORROVERDELIVERIES, DEFLEGACYCODE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
        STORE = "update PRODUCTGROUP set CODE = ?, ACTIVITY_ID = ?, DEFACTIVE = ?, DEFEXCLUDECORRSHORTAGES = ?, DEFEXCLUDECORROVERDELIVERIES = ?, DEFLEGACYCODE = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ?";
        REMOVE = "delete from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
        // LOAD binds language, plant and group ID, in that order, as loadInfo does.
        LOAD = "select " + COLUMNS + FROM + "where PG.PRODUCTGROUP_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUP where PRODUCTGROUP_ID = ? for update";
    }

    @PostConstruct
    public void initialize() {
        // Runs once the bean is constructed and injected, so the helper knows its table before
        // create, store or load call it.
        pdDescriptionObject.initialize("PRODUCTGROUP_DESC");
    }

    /** The plant whose values the session reads and writes from now on; 0 goes back to the plant of the business unit. */
    @Override
    public void setPlantID(long plantID) {
        // Stored as given, including 0 or negative values; plantID() treats anything not above 0
        // as unset.
        setSessionVariable(PLANT_KEY, Long.valueOf(plantID));
    }

    /** The plant set for the session, else the plant of the current business unit (0 without one). */
    private long plantID() {
        Long plant = getSessionVariable(PLANT_KEY);
        // A session plant above 0 wins. For example, after setPlantID(5) this returns 5 even if
        // the business unit's plant is 3, and after setPlantID(0) it returns 3.
        if (plant != null && plant.longValue() > 0) {
            return plant.longValue();
        }
        if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
            return getSession().getCurrentBusinessUnit().getPlant().getID();
        }
        // 0 means no plant: storePlantPart then writes nothing, and loads bind 0 as PLANT_ID in
        // the join.
        return 0;
    }

    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, ProductGroup pg, long sysUserID) throws Exception {
        // The ID is taken before the insert and set on pg, because the insert binds it and
        // storePlantPart and storeDescriptions key their rows by it.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTGROUP");
        pg.setID(id);
        // Bind order follows the CREATE column list; a group without an activity passes 0 through
        // fk.
        DbUtils.bind(stmt, id, pg.getCode(), fk(pg.getActivity() != null ? pg.getActivity().getID() : 0), yn(pg.isDefActive()),
                yn(pg.isDefExcludeCorrShortages()), yn(pg.isDefExcludeCorrOverDeliveries()), yn(pg.isDefLegacyCode()), sysUserID, now());
        stmt.executeUpdate();
        // The plant row and descriptions come after the group row, so they are written under the
        // ID just inserted.
        storePlantPart(pg, sysUserID);
        pdDescriptionObject.storeDescriptions(id, sysUserID, pg.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductGroup pg, long sysUserID) throws Exception {
        DbUtils.bind(stmt, pg.getCode(), fk(pg.getActivity() != null ? pg.getActivity().getID() : 0), yn(pg.isDefActive()),
                yn(pg.isDefExcludeCorrShortages()), yn(pg.isDefExcludeCorrOverDeliveries()), yn(pg.isDefLegacyCode()), sysUserID, now(), pg.getID());
        // Zero updated rows means the group ID does not exist; it is reported as NO_DATA_FOUND
        // before the plant row or descriptions are touched.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        storePlantPart(pg, sysUserID);
        pdDescriptionObject.storeDescriptions(pg.getID(), sysUserID, pg.getAllDescriptions());
    }

    /** Writes the plant's row of the group (update, else insert); nothing without a plant. */
    private void storePlantPart(ProductGroup pg, long sysUserID) throws ServerArchipelException {
        long plant = plantID();
        if (plant <= 0) {
            return;
        }
        // The array order fits both statements below: the sixteen plant fields, user and
        // timestamp, then group ID and plant ID. The update binds those last two as its where
        // clause and the insert as its last two columns, so a change to either column list must
        // keep this order (20 values, 20 placeholders).
        Object[] values = {yn(pg.isActive()), yn(pg.isCorrectionShortages()), yn(pg.isCorrectionOverDeliveries()), pg.getLegacyProductGroupCode(),
            yn(pg.isFixedStockroom()), id(pg.getRentTurnoverGroup()), id(pg.getWashTurnoverGroup()), id(pg.getReplacementTurnoverGroup()),
            id(pg.getSalesTurnoverGroup()), id(pg.getLossTurnoverGroup()), id(pg.getAdvanceTurnoverGroup()), id(pg.getCorrectionsTurnoverGroup()),
            id(pg.getWashCOGTurnoverGroup()), id(pg.getTaxGroup()), id(pg.getSoilReceivingPlantDepartment()), id(pg.getPlantDepartment()),
            sysUserID, now(), pg.getID(), plant};
        int n = execute("update PRODUCTGROUPPLANT set ACTIVE = ?, CORRECTIONSHORTAGES = ?, CORRECTIONOVERDELIVERIES = ?, LEGACYPRODUCTGROUPCODE = ?, "
                + "FIXEDSTOCKROOM = ?, RENTTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, SALESTURNOVERGROUP_ID = ?, "
                + "LOSSTURNOVERGROUP_ID = ?, ADVANCETURNOVERGROUP_ID = ?, CORRECTIONSTURNOVERGROUP_ID = ?, WASHCOGTURNOVERGROUP_ID = ?, TAXGROUP_ID = ?, "
                + "SOILRECEIVINGPLANTDEPT_ID = ?, PLANTDEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ? and PLANT_ID = ?", values);
        // No updated row means this plant had no row yet, so the same values are inserted; the
        // next save for the same plant then finds the row and updates it.
        if (n == 0) {
            execute("insert into PRODUCTGROUPPLANT (ACTIVE, CORRECTIONSHORTAGES, CORRECTIONOVERDELIVERIES, LEGACYPRODUCTGROUPCODE, FIXEDSTOCKROOM, "
                    + "RENTTURNOVERGROUP_ID, WASHTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, LOSSTURNOVERGROUP_ID, "
                    + "ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID, WASHCOGTURNOVERGROUP_ID, TAXGROUP_ID, SOILRECEIVINGPLANTDEPT_ID, "
                    + "PLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTGROUP_ID, PLANT_ID) values (" + getParams(20) + ")", values);
        }
    }

    private static Long id(obvatia.bl.PersistentObject po) {
        // Null for a missing object, so the plant column is written as null; otherwise the
        // object's ID goes through fk.
        return po == null ? null : fk(po.getID());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductGroup pg) throws Exception {
        ResultSet rs = null;
        try {
            // Placeholder order is the language (in COLUMNS), the plant (in FROM), then the group
            // ID (in LOAD's where).
            DbUtils.bind(stmt, languageID(), plantID(), pg.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An empty result means the group ID does not exist.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, pg);
            // read sets only the session-language description; the descriptions in every language
            // come from the helper.
            pg.setAllDescriptions(pdDescriptionObject.loadDescriptions(pg.getID()));
        } finally {
            // Only the result set is closed here; the statement is passed in and stays open.
            DbUtils.close(rs);
        }
    }

    @Override
    public void remove(long id) throws ServerArchipelException {
        // Plant rows for every plant and all descriptions go first, so no row keyed by this group
        // ID remains once super.remove deletes the PRODUCTGROUP row.
        execute("delete from PRODUCTGROUPPLANT where PRODUCTGROUP_ID = ?", id);
        execute("delete from PRODUCTGROUP_DESC where PRODUCTGROUP_ID = ?", id);
        super.remove(id);
    }

    /** Reads COLUMNS; without a plant row the plant values are the group's defaults. */
    private static void read(ResultSet rs, ProductGroup pg) throws SQLException {
        // Starts at column 2 because column 1 is the group ID, which the callers have already put
        // into pg.
        int i = 2;
        pg.setCode(rs.getString(i++));
        long activity = rs.getLong(i++);
        // A null ACTIVITY_ID reads as 0 and gives no activity.
        pg.setActivity(activity > 0 ? new Activity(activity) : null);
        // Only "Y" counts as true; "N", any other text or null gives false.
        pg.setDefActive("Y".equals(rs.getString(i++)));
        pg.setDefExcludeCorrShortages("Y".equals(rs.getString(i++)));
        pg.setDefExcludeCorrOverDeliveries("Y".equals(rs.getString(i++)));
        pg.setDefLegacyCode("Y".equals(rs.getString(i++)));
        pg.setSystemUserID(rs.getLong(i++));
        pg.setTimestamp(rs.getTimestamp(i++));
        String desc = rs.getString(i++);
        // A null description (none in the session language) leaves pg's description as it was.
        if (desc != null) {
            pg.setDescription(desc);
        }
        // PGP.PRODUCTGROUP_ID is null when the outer join found no plant row, and getLong turns
        // that into 0.
        boolean plantRow = rs.getLong(i++) > 0;
        if (!plantRow) {
            pg.setActive(pg.isDefActive());
            // The defaults are stored as exclusions, so they are inverted: DEFEXCLUDECORRSHORTAGES
            // 'Y' gives correctionShortages false, and 'N' gives true.
            pg.setCorrectionShortages(!pg.isDefExcludeCorrShortages());
            pg.setCorrectionOverDeliveries(!pg.isDefExcludeCorrOverDeliveries());
            // In this branch the legacy code, fixed stockroom, turnover groups, tax group and
            // departments are not set and keep whatever pg held.
            return;
        }
        // From here each getter matches the next PGP column of COLUMNS, so a new plant column must
        // be added at the same position in both.
        pg.setActive("Y".equals(rs.getString(i++)));
        pg.setCorrectionShortages("Y".equals(rs.getString(i++)));
        pg.setCorrectionOverDeliveries("Y".equals(rs.getString(i++)));
        pg.setLegacyProductGroupCode(rs.getString(i++));
        pg.setFixedStockroom("Y".equals(rs.getString(i++)));
        pg.setRentTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setWashTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setReplacementTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setSalesTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setLossTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setAdvanceTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setCorrectionsTurnoverGroup(turnover(rs.getLong(i++)));
        pg.setWashCOGTurnoverGroup(turnover(rs.getLong(i++)));
        long tax = rs.getLong(i++);
        // 0 from a null column gives null rather than a tax group with ID 0.
        pg.setTaxGroup(tax > 0 ? new TaxGroup(tax) : null);
        long soil = rs.getLong(i++);
        pg.setSoilReceivingPlantDepartment(soil > 0 ? new PlantDepartment(soil) : null);
        long dept = rs.getLong(i++);
        // As for the soil-receiving department above, 0 from a null column means no department.
        pg.setPlantDepartment(dept > 0 ? new PlantDepartment(dept) : null);
    }

    private static TurnoverGroup turnover(long id) {
        // 0 from a null column means no turnover group, so every turnover setter may receive null.
        return id > 0 ? new TurnoverGroup(id) : null;
    }

    /**
     * Runs select COLUMNS FROM plus where, which must bring its own "where" keyword. The language
     * and plant are put in front of params so they fill the first two placeholders. For example,
     * getProductGroupForProduct passes one param, giving the bind array (language, plant,
     * productID).
     */
    private ArrayList<ProductGroup> query(long languageID, String where, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProductGroup> list = new ArrayList<ProductGroup>();
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + FROM + where);
            Object[] all = new Object[params.length + 2];
            all[0] = languageID;
            all[1] = plantID();
            System.arraycopy(params, 0, all, 2, params.length);
            DbUtils.bind(stmt, all);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The ID comes from column 1; read fills the rest of the row.
                ProductGroup pg = new ProductGroup(rs.getLong(1));
                read(rs, pg);
                list.add(pg);
            }
        } catch (Exception e) {
            // Any failure, from prepare to reading, goes to ExceptionHandlerServer.handle; both
            // resources are closed in finally either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList<ProductGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProductGroup> list = new ArrayList<ProductGroup>();
        try {
            String sql = "select " + COLUMNS + FROM;
            // The condition comes without the where keyword, which is added here only when it is
            // not null.
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += "where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by PG.CODE");
            // Positions 1 and 2 are language and plant, so criteria variables are bound from 3 on.
            stmt.setLong(1, languageID());
            stmt.setLong(2, plantID());
            if (where != null) {
                doBindVariables(3, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductGroup pg = new ProductGroup(rs.getLong(1));
                read(rs, pg);
                list.add(pg);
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
        if (property.equals("id")) return "PG.PRODUCTGROUP_ID";
        if (property.equals("code")) return "PG.CODE";
        if (property.equals("activity")) return "PG.ACTIVITY_ID";
        // Active is filtered by the plant's value when it has a row and by the default otherwise,
        // the same choice read makes.
        if (property.equals("active")) return "coalesce(PGP.ACTIVE, PG.DEFACTIVE)";
        // Only the plant's own code is used; groups without a plant row have null here.
        if (property.equals("legacyProductGroupCode")) return "PGP.LEGACYPRODUCTGROUPCODE";
        if (property.equals("description")) {
            // The language ID is written into the text as a number instead of a placeholder, so
            // the criteria's placeholders keep starting at position 3.
            return "(select D.DESCRIPTION from PRODUCTGROUP_DESC D where D.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and D.LANGUAGE_ID = " + languageID() + ")";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The column of property, for SelectionCriteria and sorting of statements that join
     * PRODUCTGROUP under its table name.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        // Only id, code and activity are mapped; plant values and the description exist only under
        // the PG and PGP aliases of the instance method.
        if (property.equals("id")) return "PRODUCTGROUP.PRODUCTGROUP_ID";
        if (property.equals("code")) return "PRODUCTGROUP.CODE";
        if (property.equals("activity")) return "PRODUCTGROUP.ACTIVITY_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public ProductGroup getProductGroupForProduct(long productID) throws ServerArchipelException {
        // The subquery picks the product's group; when nothing matches, null is returned.
        ArrayList<ProductGroup> found = query(languageID(), "where PG.PRODUCTGROUP_ID = (select P.PRODUCTGROUP_ID from PRODUCT P where P.PRODUCT_ID = ?)", productID);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public ArrayList<ProductGroup> getProductGroupsForExportToIndaut(long languageID) throws ServerArchipelException {
        // Uses the language passed in, not the session's, while the plant still comes from the
        // session; a group counts as active by its plant value, or else by its default.
        return query(languageID, "where coalesce(PGP.ACTIVE, PG.DEFACTIVE) = 'Y' order by PG.CODE");
    }
}
