/*
 * Maps Color objects to and from the COLOR table using SQL strings that the constructor stores in
 * the inherited CREATE, LOAD, STORE and REMOVE fields. loadInfo, create and store receive a
 * statement already prepared from those strings and bind or read its columns by position, so each
 * column list and its binding code must stay in step. Per-language descriptions live in COLOR_DESC
 * and go through a shared helper that initialize sets up after construction. Sort addresses and
 * business-unit assignments go through further delegates in the after-create and after-store
 * hooks. The two listing queries first pull the emblem and embroidery flags out of the
 * SelectionCriteria, and these flags decide whether CUSTOMER is joined and colors are limited to
 * the customer's country and default business unit.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDSortAddressColor;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDColor extends PersistenceDelegate<Color> implements IPDColor {
    /**
     * Bound to the COLOR_DESC table in initialize, then used to load and store every language's
     * description under the color id.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    /**
     * Reads and writes the address that sorted product of a color is sent to; used in
     * getCollection, loadDetails and actionsAfterCreatePO.
     */
    private PDSortAddressColor pdSortAddressColor;
    /**
     * Consulted by loadInfo only for colors flagged as available to selected business units only.
     */
    private IPDBusinessUnit pdBusinessUnits;
    
    @Autowired
    public PDColor(
            DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;

        // Column order fixes the create binding order in createOrStore: color_id first, then the
        // thirteen value columns, with getParams(14) giving one placeholder per column.
        CREATE = new StringBuilder("insert into COLOR")
                .append(" (color_id, code, ralcode, systemuser_id, timestamp, usedforemblem, pantonecode, emblembackground, emblemtext, emblemborder, usedforembroidery, country_id, onlyinbusinessunit, useforresidentialservices)")
                .append(" values (").append(getParams(14)).append(")").toString();
                
        // loadInfo binds color_id as parameter 1 and then reads columns from index 2 onward, so
        // this select order must match the order of its reads.
        LOAD = "select color_id, code, ralcode, systemuser_id, timestamp, usedforemblem, pantonecode, emblembackground, emblemtext, emblemborder, usedforembroidery, country_id, onlyinbusinessunit, useforresidentialservices" 
                + "  from COLOR where color_id = ? ";
        
        // color_id is last here, so on update createOrStore binds the thirteen value columns first
        // and the id as parameter 14.
        STORE = "update COLOR set code = ?, ralcode = ?, systemuser_id = ?, timestamp = ?, " + " usedforemblem = ?, pantonecode = ?, emblembackground = ?, emblemtext = ?, emblemborder = ?, usedforembroidery = ?, country_id = ?, onlyinbusinessunit = ?, useforresidentialservices = ? where color_id = ?";
        REMOVE = "delete from COLOR where color_id = ?";
    }

    @PostConstruct
    public void initialize() {
        // Runs after construction, so the helper is tied to COLOR_DESC before any load or store
        // asks it for descriptions.
        pdDescriptionObject.initialize("COLOR_DESC");
    }
    
    /**
     * Short list of colors with their description in the current language
     */
    @Override
    public ArrayList<Color> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {

        // The connection belongs to the current Transaction, so the finally block closes only the
        // result set and statement.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Color> ret = null;

        boolean isForEmblem = false;
        boolean isForEmbroidery = false;
        
        if(sc != null){
            // isForEmblem is a switch, not a column filter: its value is cast to Boolean and the
            // condition is removed from the caller's criteria, so getSQLWhere never renders it.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("isForEmblem");
            if(co != null){
                isForEmblem = (Boolean)co.value;
                sc.removeCondition(co);
            }

            // The usedforembroidery condition stays in the criteria and is rendered as
            // color.usedforembroidery; only a value of "Y" also turns on the customer join below.
            co = sc.getConditionForField("usedforembroidery");
            if(co != null){
                isForEmbroidery = co.value.equals("Y");
            }
            
        }
        
        try {
            // Selects the id, the code and a subselect for the description in the session's
            // current language, giving three columns per row.
            String sqlStatement = new StringBuilder("SELECT color.COLOR_ID, color.CODE \n, ")
                   .append(PersistenceDelegate.getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR", 
                            String.valueOf(getSession().getCurrentLanguage().getID()))).append(" \n")
                   .append(" FROM COLOR color ").toString();

            if(isForEmblem || isForEmbroidery){
                // getDBColumnByProperty maps customer_id to customer.customer_id, so a criteria
                // condition on that property selects which customer row the restriction below
                // compares against.
                sqlStatement += " , CUSTOMER customer";
            }
            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" WHERE ").append(sqlWhere).toString());
            }

                    // restrict to the customer's country and default business unit
                    if(isForEmblem || isForEmbroidery) {
                           // A color passes when it has no country or the customer's country, and
                           // when it is either unrestricted ('N') or listed in
                           // businessunitspercolor for the customer's default business unit.
                           sqlStatement += "   and (color.country_id is null or color.country_id = customer.country_id)\n" 
                        + "   and (color.onlyinbusinessunit = 'N' or\n"
                        + "       (color.onlyinbusinessunit = 'Y' and\n"
                        + "       customer.defaultbusinessunit_id in\n"
                        + "       (select bupc.businessunit_id\n"
                        + "            from businessunitspercolor bupc\n"
                        + "           where bupc.color_id = color.color_id)))";
                    }
                
            stmt = conn.prepareStatement(sqlStatement);

            // Placeholders exist only when getSQLWhere returned text, so the criteria values are
            // bound only in that case.
            if (sqlWhere != null) // apply where-clause when true
            {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();

            // The fetch size is only a driver hint, used here as the initial capacity; the list
            // grows as rows arrive.
            ret = new ArrayList<>(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) {
                // The column index restarts at 1 for every row, so each row reads columns 1, 2 and
                // 3.
                idx=1;
                Color color = new Color(rs.getLong(idx++));
                color.setCode(rs.getString(idx++));
                // Description
                color.setAllDescriptions(getSession().getCurrentLanguage(),
                                           rs.getString(idx++));
                ret.add(color);
            }
            return ret;
        } catch (Exception e) {
            // Any exception goes to ExceptionHandlerServer. If handle returns, ret comes back null
            // when the failure came before the list was created, and as a partial list otherwise.
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Gives a fuller list than getCollectionForCombo, with RAL and Pantone codes, audit fields,
     * flags, all descriptions and the sort address. Each row costs two extra lookups.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        boolean isForEmblem = false;
        boolean isForEmbroidery = false;
        
        if(sc != null){
            SelectionCriteria.ConditionObject co = sc.getConditionForField("isForEmblem");
            if(co != null){
                isForEmblem = (Boolean)co.value;
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("usedforembroidery");
            if(co != null){
                isForEmbroidery = co.value.equals("Y");
            }
            
        }      
        
        try {
            String sqlStatement = "SELECT color.COLOR_ID, color.CODE, color.RALCODE, color.SYSTEMUSER_ID, color.TIMESTAMP, color.USEDFOREMBLEM, color.PANTONECODE, color.USEFORRESIDENTIALSERVICES " 
                                + " FROM COLOR color ";
                    if(isForEmblem || isForEmbroidery) {
                        sqlStatement += " , CUSTOMER customer";
                    }
                        
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" WHERE ").append(sqlWhere).toString());
            }
                    if(isForEmblem || isForEmbroidery) {
                           sqlStatement += "   and (color.country_id is null or color.country_id = customer.country_id)\n" 
                        + "   and (color.onlyinbusinessunit = 'N' or\n"
                        + "       (color.onlyinbusinessunit = 'Y' and\n"
                        + "       customer.defaultbusinessunit_id in\n"
                        + "       (select bupc.businessunit_id\n"
                        + "            from businessunitspercolor bupc\n"
                        + "           where bupc.color_id = color.color_id)))";
                    }
		    // Orders by code using Oracle's BINARY_AI sort, which compares codes without regard to
		    // case or accents.
		    sqlStatement = sqlStatement.concat("ORDER BY NLSSORT(CODE,'NLS_SORT=BINARY_AI') ");
            stmt = conn.prepareStatement(sqlStatement);

            if (sqlWhere != null) // apply where-clause when true
            {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                String code = rs.getString(2);
                Color color = new Color(id);
                color.setCode(code);
                color.setRalCode(rs.getString(3));
                color.setSystemUserID(rs.getLong(4));
                color.setTimestamp(rs.getTimestamp(5));
                // Flags are stored as 'Y' or 'N'. Any other value, including null, reads as false.
                color.setUsedForEmblem("Y".equals(rs.getString(6)));
                color.setPantoneCode(rs.getString(7));
                color.setUseForResidentialServices(rs.getByte(8));
                
                // Loads every language's description, not just the session language as the combo
                // list does.
                color.setAllDescriptions(pdDescriptionObject.loadDescriptions(color.getID()));

                // Address to send sorted product to
                color.setRepairAddress(pdSortAddressColor.getSortAddress(id));

                al.add(color);
            }
            return al;
        } catch (SQLException e) {
            // Only SQLException is caught here; any other exception propagates to the caller.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Color obj) throws Exception {
        // stmt is the statement prepared from LOAD. A missing row raises SQLException carrying
        // NO_DATA_FOUND instead of leaving the object partly filled.
        Color color = obj;
        ResultSet rs = null;
        try {
            int index = 1;
            stmt.setLong(index++, color.getID());
            rs = stmt.executeQuery();


            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // The same counter bound parameter 1 and now stands at 2, which skips the color_id
            // column; every later read depends on that.
            color.setCode(rs.getString(index++));
            
            String ralCode = rs.getString(index++);
            if(rs.wasNull()){
                ralCode = null;
            }
            color.setRalCode(ralCode);
            color.setSystemUserID(rs.getLong(index++));
            color.setTimestamp(rs.getTimestamp(index++));
            // These flag columns must be non-null for the loaded row, because equals is called on
            // the string returned for each one.
            color.setUsedForEmblem(rs.getString(index++).equals("Y"));
            color.setPantoneCode(rs.getString(index++));
            color.setIsForBackground(rs.getString(index++).equals("Y"));
            color.setIsForText(rs.getString(index++).equals("Y"));
            color.setIsForBorder(rs.getString(index++).equals("Y"));
            color.setIsEmbroideryColor(rs.getString(index++).equals("Y"));
            // A null country_id is read as -1, which createOrStore writes back as null.
            long countryId = rs.getLong(index++);
            if(rs.wasNull()){
                countryId = -1;
            }
            color.setCountryId(countryId);
            color.setIsOnlyAvailableForBUs(rs.getString(index++).equals("Y"));
            color.setUseForResidentialServices(rs.getByte(index++));
            
            // Business units are loaded only for restricted colors. For the others, the object's
            // business-unit list is left as it was.
            if(color.isOnlyAvailableForBUs()){
                // Passes the transaction's connection so the lookup runs inside the same
                // transaction as the load.
                ArrayList selectedBusinessUnits = pdBusinessUnits.getAllAvailableBusinessUnitsForColor(Transaction.getConnection(), color.getID());
                color.setAllBusinesssUnitsPerColor(selectedBusinessUnits);
            }
            
            
            color.setAllDescriptions(pdDescriptionObject.loadDescriptions(color.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(Color obj) throws ServerArchipelException {
        // Loads only the sort address. loadInfo fills the row data, business units and
        // descriptions separately.
        Color color = obj;
        // Address to send sorted product to
        color.setRepairAddress(pdSortAddressColor.getSortAddress(color.getID()));
    }

    @Override
    public long create(PreparedStatement stmt, Color obj, long sysUserID) throws Exception {
        return createOrStore(stmt, obj, sysUserID, true);
    }
    
/**
 * Shared by create and store, and the binding order follows the column lists of CREATE and STORE.
 * On create, a new id from getTableNextID for COLOR is set on the object and bound first, then the
 * 13 values (14 parameters). On store, the 13 values come first and the object's existing id is
 * bound last, again 14 parameters.
 */
protected long createOrStore(PreparedStatement stmt, Color obj, long sysUserID, boolean createOperation) throws SQLException, ServerArchipelException {
        Color color = obj;
        long id = 0;
        int index = 1;
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "COLOR");
            color.setID(id);
            stmt.setLong(index++, id);
        } else {
            id = color.getID();
        }

        stmt.setString(index++, color.getCode());
        
        // RalCode can be NULL
        String ralCode = color.getRalCode();
        if(ralCode == null){
            stmt.setNull(index++, Types.VARCHAR);
        }else
            stmt.setString(index++, ralCode);
        
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time, never the timestamp carried by
        // the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        stmt.setString(index++, color.isUsedForEmblem()?"Y":"N");
        
        String pantoneCode = color.getPantoneCode();
        if(pantoneCode == null){
            stmt.setNull(index++, Types.VARCHAR);
        }else
            stmt.setString(index++, pantoneCode);
        stmt.setString(index++, color.isForBackground()?"Y":"N");
        stmt.setString(index++, color.isForText()?"Y":"N");
        stmt.setString(index++, color.isForBorder()?"Y":"N");
        stmt.setString(index++, color.isEmbroideryColor()?"Y":"N");
        // -1 is the no-country value set by loadInfo and is written back as NULL, so reading and
        // saving a color keeps its country empty.
        if(color.getCountryId() == -1)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, color.getCountryId());
        stmt.setString(index++, color.isOnlyAvailableForBUs()?"Y":"N");
        stmt.setByte(index++, color.getUseForResidentialServices());
        
        if (!createOperation) {
            stmt.setLong(index++, color.getID());
        }
        
        int rows = stmt.executeUpdate();

        // On update, zero affected rows means no row has this id, and that is reported as
        // NO_DATA_FOUND. On create the row count is not checked.
        if ((!createOperation) && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Descriptions are written after the color row, under the new or existing id, for both
        // create and store.
        pdDescriptionObject.storeDescriptions(id, sysUserID, color.getAllDescriptions());
    
        return id;
    }


    @Override
    public void store(PreparedStatement stmt, Color obj, long sysUserID) throws Exception {
        createOrStore(stmt, obj, sysUserID, false);
    }

 

    @Override
    protected void actionsAfterCreatePO(Color obj) throws ServerArchipelException {
        Color color = obj;

        // Address to send sorted product to
        pdSortAddressColor.storeSortAddress(color.getID(), color.getRepairAddress());
        genericStoreAll(color.getID(), color.getAllBusinesssUnitsPerColor());
    }

    @Override
    protected void actionsAfterStorePO(Color obj) throws ServerArchipelException {
        actionsAfterCreatePO(obj);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code")) {
            return "COLOR.CODE";
        } else if (property.equals("usedForEmblem")) {
            return "COLOR.USEDFOREMBLEM";
        } else if (property.equals("emblembackground")) {
            return "COLOR.emblembackground";
        } else if (property.equals("emblemtext")) {
            return "COLOR.emblemtext";
        } else if (property.equals("emblemborder")) {
            return "COLOR.emblemborder";
        } else if (property.equals("customer_id")) {
            return "customer.customer_id";
        } else if (property.equals("usedforembroidery")) {
            return "color.usedforembroidery";
        } else if (property.equals("useForResidentialServices")) {
            return "color.useforresidentialservices";
        }
        else {
            throw new IllegalArgumentException("Wrong column property" + property);
        }
    }

    @Override
    public ArrayList<Color> getAllColorsForWeb(long languageID, boolean useForResidential) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        ArrayList<Color> list = null;
        try{
            String sqlStatement = "select c.color_id,c.code,\n" +
                             "       (select description from color_desc where color_desc.color_id = c.color_id\n" +
                             "        and color_desc.language_id = ?) as descr\n" +
                             "        from color c\n" +
                             "        where\n" +
                             "            exists (select 1 from color_desc where color_desc.color_id = c.color_id\n" +
                             "            and color_desc.language_id = ?)";
            
            if (useForResidential) {
                // When useForResidential is true, only colors whose useforresidentialservices
                // value equals 1 are kept.
                sqlStatement += " and c.useforresidentialservices = 1";
            }
                         
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            rs = stmt.executeQuery();
            list = new ArrayList<>();
            while(rs.next()){
                index =1;
                Color col = new Color(rs.getLong(index++));
                col.setCode(rs.getString(index++));
                // Each color gets just the one description for the requested language, not the
                // full set that getCollection loads.
                col.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
                list.add(col);
            }
            return list;
        }catch(SQLException sqle){
            ExceptionHandlerServer.handle(sqle);
            // Unlike the other listing methods, this returns null on a handled SQLException even
            // when some rows were already read.
            return null;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

}
