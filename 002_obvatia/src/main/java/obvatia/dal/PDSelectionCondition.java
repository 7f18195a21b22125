/*
 * Maps SelectionCondition objects to rows of the SELECTIONCONDITION table through JDBC statements
 * that the caller prepares and passes in. The constructor fills the inherited CREATE, LOAD, STORE
 * and REMOVE SQL strings, and the create, store and loadInfo overrides bind parameters to, or read
 * results from, statements built from them. Insert and update share one binding routine whose
 * parameter order differs between the two cases. New rows get their key from a next-ID lookup on
 * the transaction connection.
 */
package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for SELECTIONCONDITION table
 *
 */
@Repository
public class PDSelectionCondition extends PersistenceDelegate<SelectionCondition> implements IPDSelectionCondition{
    
    public PDSelectionCondition() {
        // The insert names five columns and passes the same count to getParams, so adding a column
        // means changing both.
        CREATE = new StringBuilder("insert into SELECTIONCONDITION ")
        .append("(SELECTIONCONDITION_ID, SELECTIONCRITERIA_ID, FIELD, OPERATOR, ")
                .append("VALUE ) values ( ").append(getParams(5)).append(" )").toString();
        LOAD   = "select SELECTIONCONDITION_ID, SELECTIONCRITERIA_ID, FIELD, OPERATOR, VALUE from SELECTIONCONDITION where SELECTIONCONDITION_ID=? ";
        // Unlike the insert, the key is bound last here, in the WHERE clause, and createOrStore
        // depends on that position.
        STORE  = "update SELECTIONCONDITION set " +
              "SELECTIONCRITERIA_ID = ?, FIELD=?, OPERATOR = ?, VALUE = ? where SELECTIONCONDITION_ID = ? ";
        REMOVE = "delete from SELECTIONCONDITION where SELECTIONCONDITION_ID=? ";
    }
    
    /**
     * Always throws UnsupportedOperationException; the conditions of one criteria can be read with
     * getSelectionConditionsForSelectionCriteriaByID in PDSelectionCriteria.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
      throw new java.lang.UnsupportedOperationException("Method PDSelectionCondition().getCollection() not yet implemented.");
    }

    /**
     * On create the bind order is ID, criteria ID, field, operator, value (positions 1 to 5). On
     * store the four data values take positions 1 to 4 and the ID moves to position 5. Returns the
     * new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        SelectionCondition selectioncondition = (SelectionCondition) po;

        if (createOperation) {
            try{
                // Any failure of the ID lookup is rethrown as an SQLException with a
                // resource-bundle message, before anything is bound.
                id = getTableNextID(Transaction.getConnection(), "SELECTIONCONDITION");
            }catch(Exception ex){
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new key is written into the object before binding, so the caller's object
            // carries it after the insert.
            selectioncondition.setID(id);
            stmt.setLong(index++, selectioncondition.getID());
        }

        stmt.setLong(index++, selectioncondition.getSelectionCriteria());
        stmt.setString(index++, selectioncondition.getField());
        stmt.setInt(index++, selectioncondition.getOperator());
        stmt.setString(index++, selectioncondition.getValue());
        
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that matches no row, for example because the ID was already deleted, is
        // reported as NO_DATA_FOUND. The row count of inserts is not checked.
        if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, SelectionCondition po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, SelectionCondition po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

   
    @Override
    public void loadInfo(PreparedStatement stmt, SelectionCondition po) throws Exception {
        int index = 1;
        SelectionCondition selectioncondition = po;
        ResultSet rs = null;
        
        try{
            stmt.setLong(1, selectioncondition.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the ID the object already holds, so reading starts at column 2.
            index = 2;

            // SELECTIONCONDITION_ID, SELECTIONCRITERIA_ID, FIELD, OPERATOR,
            // VALUE
            selectioncondition.setSelectionCriteria(rs.getLong(index++));
            selectioncondition.setField(rs.getString(index++));
            selectioncondition.setOperator(rs.getInt(index++));
            selectioncondition.setValue(rs.getString(index++));
        }finally{
            DbUtils.close(rs);
        }
    }

}
