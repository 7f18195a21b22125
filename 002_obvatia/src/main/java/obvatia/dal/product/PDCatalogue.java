/*
 * Reads and writes catalogue rows in CATALOGUE, with their per-language texts kept through a
 * DescriptionObjectPDHelper bound to CATALOGUE_DESC. The constructor fills the inherited SQL
 * fields, and the placeholder order of those strings is the order in which createOrStore and
 * loadInfo bind values. getCollection lists catalogues joined to their catalogue type and user in
 * the session's current language, filtered by a SelectionCriteria whose property names
 * getDBColumnByProperty turns into column aliases of that query. getAllProductsByCatalogue reads
 * the products linked through PRODUCTCATALOGUE, each with its group, supplier, color and fabric.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Catalogue;
import obvatia.bl.product.CatalogueType;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.Supplier;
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
public final class PDCatalogue extends PersistenceDelegate<Catalogue> implements IPDCatalogue {

    /**
     * Reads and writes the description rows of each catalogue; it must have its table name from
     * initialize before any load or store.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDCatalogue(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;

        // Each string's placeholder positions must match the binding code: CREATE and STORE for
        // createOrStore, LOAD for loadInfo, so changing a column list means changing that code
        // too.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

    }

    @PostConstruct
    public void initialize() {
        // Runs after injection, so the shared helper is pointed at CATALOGUE_DESC before this
        // repository serves any call.
        pdDescriptionObject.initialize("CATALOGUE_DESC");
    }

    @Override
    public ArrayList<Catalogue> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Catalogue> al = null;

        // Read once and bound twice below, once for each outer join's LANGUAGE_ID condition.
        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // The outer joins keep catalogues and types with no text in the current language,
            // whose description column then reads null. The plain joins leave out any catalogue
            // whose CATALOGUETYPE_ID or SYSTEMUSER_ID matches no row. SYSTEMUSER is joined so that
            // the systemUser criterion can use SU.USERNAME.
            String sqlStatement = "select C.CATALOGUE_ID, "
                    + //1
                    "				C.CODE, "
                    + //2
                    "				CD.DESCRIPTION, "
                    + //3				
                    "				C.STARTDATE, "
                    + //4				
                    "				C.ENDDATE, "
                    + //5
                    "			C.SYSTEMUSER_ID, "
                    + //6
                    "				C.TIMESTAMP, "
                    + //7
                    //for catalogue type				
                    "       CT.CATALOGUETYPE_ID, "
                    + //8
                    "       CT.CODE, "
                    + //9				
                    "				CTD.DESCRIPTION, "
                    + //10
                    "       CT.ACTIVE "
                    + //11
                    "	 from CATALOGUE C "
                    + "	 			LEFT OUTER JOIN CATALOGUE_DESC CD ON CD.CATALOGUE_ID = C.CATALOGUE_ID AND CD.LANGUAGE_ID = ?, "
                    + "				CATALOGUETYPE CT "
                    + "				LEFT OUTER JOIN CATALOGUETYPE_DESC CTD ON CTD.CATALOGUETYPE_ID = CT.CATALOGUETYPE_ID AND CTD.LANGUAGE_ID = ?,"
                    + "				SYSTEMUSER SU "
                    + "	where CT.CATALOGUETYPE_ID = C.CATALOGUETYPE_ID  "
                    + "	AND SU.SYSTEMUSER_ID = C.SYSTEMUSER_ID ";

            // With no criteria getSQLWhere yields null, and the query lists every catalogue that
            // has a matching type and user.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // The two language placeholders come first in the SQL text, so criteria values are
            // bound from position 3 onward.
            int index = 1;
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize is used only as the starting capacity; the list grows as rows are
            // added, and a size of 0 is harmless.
            al = new ArrayList<Catalogue>(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);

                index = 1;

                // Column 1 was already read into id, so reading starts at column 2 (C.CODE) and
                // follows the numbered select list.
                index++;//skip the first one

                Catalogue catalogue = new Catalogue(id);
                catalogue.setCode(rs.getString(index++));
                // Holds only the current-language text from the join, which is null when no such
                // description exists.
                catalogue.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                catalogue.setStartDate(rs.getDate(index++));
                catalogue.setEndDate(rs.getDate(index++));
                catalogue.setSystemUserID(rs.getLong(index++));
                catalogue.setTimestamp(rs.getTimestamp(index++));

                //load catalogue type 
                catalogue.setCatalogueType(new CatalogueType(rs.getLong(index++)));

                // Columns 8 to 11 fill the type created on the previous line, so the type ID must
                // be read before its code, text and flag.
                catalogue.getCatalogueType().setCode(rs.getString(index++));
                catalogue.getCatalogueType().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                // ACTIVE counts as true for "Y" or "y"; any other text is false.
                catalogue.getCatalogueType().setActive(rs.getString(index++).equalsIgnoreCase("Y"));

                //load the descriptions for the catalogue
                catalogue.setAllDescriptions(pdDescriptionObject.loadDescriptions(catalogue.getID()));
                // Each catalogue also makes one loadDescriptions call on the helper, so the helper
                // is called once for every row returned.
                al.add(catalogue);

            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns the partly filled
            // list, or null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection came from
            // Transaction.getConnection and is left open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnByProperty(String property) {

        // Maps criteria property names to the aliases used in getCollection's query. Matching is
        // case-sensitive, so "catalogueType.Code" needs its capital C. An unknown name throws
        // IllegalArgumentException, and a null property fails on equals with NullPointerException.
        if (property.equals("code")) {
            return "C.CODE";
        } else if (property.equals("description")) {
            return "CD.DESCRIPTION";
        } else if (property.equals("startDate")) {
            return "C.STARTDATE";
        } else if (property.equals("endDate")) {
            return "C.ENDDATE";
        } else if (property.equals("systemUser")) {
            // Filters and sorts on the user name through the SU join, not on SYSTEMUSER_ID.
            return "SU.USERNAME";
        } else if (property.equals("timeStamp")) {
            return "C.TIMESTAMP";
        } else if (property.equals("catalogueType.Code")) {
            return "CT.CODE";
        } else if (property.equals("catalogueType.description")) {
            return "CTD.DESCRIPTION";
        } else if (property.equals("catalogueType.active")) {
            return "CT.ACTIVE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * This method loads all the products belonging to the catalogue.
     *
     * @param catalogueID the ID of the catalogue
     * @return a collection of products
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {

        // Uses the connection from Transaction.getConnection and closes only the statement and
        // result set it opens.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            // The binding below assumes each of the four description sub-selects holds one
            // language placeholder, all ahead of the catalogue_id placeholder in the WHERE clause.
            // Plain joins mean a product missing its group, supplier, color or fabric row is left
            // out.
            String sqlStatement =
                    "      select p.product_id, "
                    + "             p.code, "
                    + getCFsDescriptionSubSelect("p.product_id", "product") + ", "
                    + "             p.typeofmerchandise, "
                    + "             pg.productgroup_id, "
                    + "             pg.code, "
                    + getCFsDescriptionSubSelect("pg.productgroup_id", "productgroup") + ", "
                    + "             s.supplier_id, "
                    + "             s.suppliernumber, "
                    + "             s.name, "
                    + "             c.color_id, "
                    + "             c.code, "
                    + getCFsDescriptionSubSelect("c.color_id", "color") + ", "
                    + "             f.fabric_id, "
                    + "             f.code, "
                    + getCFsDescriptionSubSelect("f.fabric_id", "fabric")
                    + "        from productcatalogue pc, product p, productgroup pg,  "
                    + "             supplier s, color c, fabric f "
                    + "       where pc.catalogue_id = ? "
                    + "         and p.product_id = pc.product_id "
                    + "         and pg.productgroup_id = p.productgroup_id "
                    + "         and s.supplier_id = p.supplier_id "
                    + "         and c.color_id = p.color_id "
                    + "         and f.fabric_id = p.fabric_id ";

            //set bind variables
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            // Position 5 follows the four language values; with a different number of sub-selects
            // this position would shift.
            stmt.setLong(index++, catalogueID);

            rs = stmt.executeQuery();
            // Raw list that only ever receives Product objects.
            al = new ArrayList(rs.getFetchSize());

            Product prod = null;

            while (rs.next()) {
                index = 1;

                // Columns come in select order: product 1–4, group 5–7, supplier 8–10, color
                // 11–13, fabric 14–16. Java evaluates constructor arguments left to right, so the
                // index++ calls inside one constructor call read adjacent columns in order.
                prod = new Product(rs.getLong(index++));
                prod.setCode(rs.getString(index++));
                prod.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                prod.setTypeOfMerchandise(rs.getInt(index++));

                //load the product group
                prod.setProductGroup(new ProductGroup(rs.getLong(index++), rs.getString(index++), new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++))));

                //load the supplier
                prod.setSupplier(new Supplier(rs.getLong(index++), true, rs.getInt(index++), rs.getString(index++)));

                //load the color
                prod.setColor(new Color(rs.getLong(index++), rs.getString(index++), new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++))));

                //load the fabric
                prod.setFabric(new Fabric(rs.getLong(index++)));
                // The fabric is filled through setters from columns 15 and 16 after its ID from
                // column 14.
                prod.getFabric().setCode(rs.getString(index++));
                prod.getFabric().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));

                al.add(prod);
            }

        } catch (Exception e) {
            // As in getCollection, a returning handler leaves the method returning the partial
            // list or null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The statement comes prepared from LOAD, so the catalogue ID is its only placeholder.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Catalogue po) throws Exception {
        ResultSet rs = null;

        try {
            int index = 1;

            //set the bind variables using java.sql.PreparedStatement methods.                         
            Catalogue catalogue = po;

            stmt.setLong(1, catalogue.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // A missing row is reported with NO_DATA_FOUND as the SQLException's vendor code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Starts at column 2 because the ID is already known; order follows
            // getSQLSelectOneRecord: CODE, CATALOGUETYPE_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID,
            // TIMESTAMP.
            index = 2;

            catalogue.setCode(rs.getString(index++));
            // Only the type's ID is set here; loadDetails fills in the rest of the type.
            catalogue.setCatalogueType(new CatalogueType(rs.getLong(index++)));
            catalogue.setStartDate(rs.getDate(index++));
            catalogue.setEndDate(rs.getDate(index++));
            catalogue.setSystemUserID(rs.getLong(index++));
            catalogue.setTimestamp(rs.getTimestamp(index++));

            catalogue.setAllDescriptions(pdDescriptionObject.loadDescriptions(catalogue.getID()));

        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            if (rs != null) {
                rs.close();
            }
        }
    }

    @Override
    public void loadDetails(Catalogue po) throws ServerArchipelException {
        Catalogue catalogue = po;

        // Skipped when there is no type; otherwise the type holding just its ID from loadInfo is
        // loaded in full through the inherited genericLoadInfo.
        if (catalogue.getCatalogueType() != null) {
            genericLoadInfo(catalogue.getCatalogueType());
        }
    }

    /**
     * Shared by create and store. For the insert the positions are 1 ID, 2 code, 3 type, 4 start,
     * 5 end, 6 user, 7 timestamp; for the update everything shifts down by one, so code is 1 and
     * the ID moves to 7. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;

        int index = 1;

        //set the bind variables using java.sql.PreparedStatement methods.                                 
        Catalogue catalogue = (Catalogue) po;

        if (createOperation) {
            try {
                // Any failure to get the next ID is raised as an SQLException carrying the
                // resource-bundle message.
                id = getTableNextID(Transaction.getConnection(), "CATALOGUE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The ID is set on the object before the descriptions are stored, so they are saved
            // under the new key.
            catalogue.setID(id);
            stmt.setLong(1, catalogue.getID());
            index++;
        }

        stmt.setString(index++, catalogue.getCode());
        if (catalogue.getCatalogueType() == null) {
            // A catalogue without a type is written as SQL NULL, and the index advances once after
            // either branch.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, catalogue.getCatalogueType().getID());
        }
        index++;

        stmt.setDate(index++, catalogue.getStartDate());
        stmt.setDate(index++, catalogue.getEndDate());
        // The row records the caller's sysUserID and, on the next line, the current time, not the
        // user and timestamp held by the object.
        stmt.setLong(index++, sysUserID);
        //set timestamp
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            // The update's WHERE ID is the last placeholder, position 7.
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // For an update, zero rows means no row has that ID, reported as NO_DATA_FOUND. An
        // insert's row count is not checked.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        //persist all the descriptions for the catalogue    
        pdDescriptionObject.storeDescriptions(catalogue.getID(), sysUserID, catalogue.getAllDescriptions());

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, Catalogue po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Catalogue po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * loadInfo reads these columns by position, so their order must stay in step with it.
     */
    private static String getSQLSelectOneRecord() {
        return "select CATALOGUE_ID, "
                + "CODE, "
                + "CATALOGUETYPE_ID, "
                + "STARTDATE, "
                + "ENDDATE, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + "from CATALOGUE where CATALOGUE_ID = ?";
    }

    private static String getSQLInsert() {
        // getParams(7) must supply one placeholder for each of the seven listed columns, in the
        // order createOrStore binds them.
        return "insert into CATALOGUE (CATALOGUE_ID, "
                + "CODE, "
                + "CATALOGUETYPE_ID, "
                + "STARTDATE, "
                + "ENDDATE, "
                + "SYSTEMUSER_ID, "
                + "TIMESTAMP "
                + ") values ( "
                + getParams(7)
                + " )";
    }

    private static String getSQLUpdate() {
        return "update CATALOGUE set "
                + "CODE = ?, "
                + "CATALOGUETYPE_ID = ?, "
                + "STARTDATE = ?, "
                + "ENDDATE = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ?  "
                + "where CATALOGUE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CATALOGUE where CATALOGUE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Locks the row with FOR UPDATE and returns its recorded user and timestamp.
        return "select SYSTEMUSER_ID, TIMESTAMP from CATALOGUE where CATALOGUE_ID = ? for update ";
    }
}
