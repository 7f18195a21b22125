/*
 * Reads and writes size types: a SIZETYPE row with its code and audit columns, its descriptions
 * per language through a DescriptionObjectPDHelper bound to SIZETYPE_DESC, and the sizes linked to
 * it in SIZETYPESIZEDEFINITION. create, store and loadInfo bind the statement they are given in
 * the parameter order of the matching CREATE, STORE and LOAD text set in the constructor. Every
 * select built on COLUMNS takes the current session language as its first parameter, so the
 * description subquery returns text in that language. The list and lookup methods run their own
 * queries and build new SizeType or SizeTypeSizeDefinition objects from the rows.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.product.SizeType;
import obvatia.bl.product.SizeTypeSizeDefinition;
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
 * Persistence of size types (table SIZETYPE, descriptions in SIZETYPE_DESC): the set of sizes a
 * kind of product comes in, in SIZETYPESIZEDEFINITION with their sequence and active flag.
 */
@Repository
public class PDSizeType extends PersistenceDelegate<SizeType> implements IPDSizeType {

    /**
     * The correlated subquery makes the first ? of every statement built on COLUMNS the language
     * id, and the fifth column is null when no description exists in that language.
     */
    private static final String COLUMNS = "ST.SIZETYPE_ID, ST.CODE, ST.SYSTEMUSER_ID, ST.TIMESTAMP, "
            + "(select D.DESCRIPTION from SIZETYPE_DESC D where D.SIZETYPE_ID = ST.SIZETYPE_ID and D.LANGUAGE_ID = ?) ";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDSizeType(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // SIZETYPE_ID is the first insert parameter but the last update parameter, and create and
        // store bind in exactly these orders.
        CREATE = "insert into SIZETYPE (SIZETYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
        STORE = "update SIZETYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZETYPE_ID = ?";
        REMOVE = "delete from SIZETYPE where SIZETYPE_ID = ?";
        LOAD = "select " + COLUMNS + " from SIZETYPE ST where ST.SIZETYPE_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SIZETYPE where SIZETYPE_ID = ? for update";
    }

    /**
     * Spring runs this once the helper is injected, pointing it at SIZETYPE_DESC before any
     * description is stored or loaded.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("SIZETYPE_DESC");
    }

    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, SizeType st, long sysUserID) throws Exception {
        // The next SIZETYPE id is fetched and set on st before binding, so st carries its id even
        // if the insert later fails.
        long id = getTableNextID(Transaction.getConnection(), "SIZETYPE");
        st.setID(id);
        DbUtils.bind(stmt, id, st.getCode(), sysUserID, now());
        stmt.executeUpdate();
        // Descriptions are written only after the SIZETYPE row is inserted, keyed by the new id.
        pdDescriptionObject.storeDescriptions(id, sysUserID, st.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SizeType st, long sysUserID) throws Exception {
        DbUtils.bind(stmt, st.getCode(), sysUserID, now(), st.getID());
        // Zero updated rows means no row has this id; it is raised as NO_DATA_FOUND before any
        // description is touched.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(st.getID(), sysUserID, st.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SizeType st) throws Exception {
        ResultSet rs = null;
        try {
            // LOAD has two parameters: the language for the COLUMNS subquery first, then the id.
            DbUtils.bind(stmt, languageID(), st.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            st.setCode(rs.getString(2));
            st.setSystemUserID(rs.getLong(3));
            st.setTimestamp(rs.getTimestamp(4));
            // Column 5 holds only the current-language text, so all languages are loaded through
            // the helper instead.
            st.setAllDescriptions(pdDescriptionObject.loadDescriptions(st.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public ArrayList<SizeType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SizeType> list = new ArrayList<SizeType>();
        try {
            String sql = "select " + COLUMNS + " from SIZETYPE ST";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by ST.CODE");
            // Index 1 is always the language of the COLUMNS subquery, which is why the criteria
            // variables start at index 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeType st = new SizeType(rs.getLong(1));
                st.setCode(rs.getString(2));
                st.setSystemUserID(rs.getLong(3));
                st.setTimestamp(rs.getTimestamp(4));
                // Only the session language's description is set here; a size type without text in
                // that language gets none, unlike loadInfo, which loads every language.
                if (rs.getString(5) != null) {
                    st.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(5));
                }
                list.add(st);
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
        // Returns columns under the ST alias used by this class's statements;
        // getDBColumnByPropertyName serves statements that use the bare table name.
        if (property.equals("id")) return "ST.SIZETYPE_ID";
        if (property.equals("code")) return "ST.CODE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The column of property, for SelectionCriteria and sorting of statements that join SIZETYPE
     * under its table name (for example the product list of {@link PDProduct}).
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("id")) return "SIZETYPE.SIZETYPE_ID";
        if (property.equals("code")) return "SIZETYPE.CODE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public ArrayList<SizeTypeSizeDefinition> loadAllSizeDefinitions(long sizeTypeID, boolean onlyActive, long languageID) throws ServerArchipelException {
        ArrayList<SizeTypeSizeDefinition> list = new ArrayList<SizeTypeSizeDefinition>();
        // languageID binds the description subquery and sizeTypeID the link-table filter. With
        // onlyActive true only rows with ACTIVE = 'Y' remain. Rows sort by sequence number, and
        // the size code breaks ties.
        for (Object[] row : rows("select SD.SIZEDEFINITION_ID, SD.CODE, STSD.SEQUENCENUMBER, STSD.ACTIVE, "
                + "(select D.DESCRIPTION from SIZEDEFINITION_DESC D where D.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and D.LANGUAGE_ID = ?) "
                + "from SIZETYPESIZEDEFINITION STSD, SIZEDEFINITION SD where STSD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and STSD.SIZETYPE_ID = ?"
                + (onlyActive ? " and STSD.ACTIVE = 'Y'" : "") + " order by STSD.SEQUENCENUMBER, SD.CODE", languageID, sizeTypeID)) {
            SizeTypeSizeDefinition size = new SizeTypeSizeDefinition(toLong(row[0]));
            size.setCode(toStr(row[1]));
            size.setSequenceNumber(toInt(row[2]));
            size.setActive(isYes(row[3]));
            size.setDescription(toStr(row[4]));
            list.add(size);
        }
        return list;
    }

    @Override
    public String getSizeTypeCodeForProduct(long productID) throws ServerArchipelException {
        // Reaches the code through the product's SIZETYPE_ID, so no size type is read for a
        // product without one.
        return firstString("select ST.CODE from SIZETYPE ST, PRODUCT P where P.SIZETYPE_ID = ST.SIZETYPE_ID and P.PRODUCT_ID = ?", productID);
    }
}
