/*
 * Maps cash-application shadow records between the CASHAPPLICATIONSHADOW table and
 * CashApplicationShadow objects. The constructor builds the insert, update, delete, single-row
 * select and lock statements once and stores them in inherited fields. The inherited code is
 * expected to prepare those statements and pass them to create, store and loadInfo. getCollection
 * instead prepares its own filtered select on the current Transaction connection. Both readers map
 * columns by position and skip the two export columns, so any change to the select lists must keep
 * those offsets in step.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionShadow;
import obvatia.bl.billing.CashApplicationShadow;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCashApplicationShadow extends PersistenceDelegate<CashApplicationShadow> implements IPDCashApplicationShadow
{   

    /**
     * Value bound to EXPORTED on every create and store, so each saved row is marked "N" whatever
     * its previous export state.
     */
    public static final String NO = "N";
    
    /**
     * The SQL text is built once per instance; the inherited CREATE, STORE, REMOVE, LOAD and
     * LOCK_AND_GET_UPD_INFO fields then hold it for the statements passed into the methods below.
     */
    public PDCashApplicationShadow() {
            CREATE = getSQLInsert();
            STORE = getSQLUpdate();
            REMOVE = getSQLDelete();
            LOAD = getSQLSelectOneRecord();
            LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<CashApplicationShadow> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        // The connection belongs to the current Transaction and is not closed here; only the
        // result set and statement are released in finally.
        final Connection con = Transaction.getConnection() ;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<CashApplicationShadow> al = null;

	try {
		//получаем запрос на получение коллекции объектов
		String sqlStatement = getSQLSelectAll();	
		final String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null) {
			// Prefixing the filter with " AND " is valid only because the base select already ends
			// in "where 0=0".
			sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());	
		}
		stmt= con.prepareStatement(sqlStatement);		
		
		//заносим в запрос параметры
		if (sqlWhere != null) {
			// Parameters are bound only when getSQLWhere produced a clause, so a null or empty
			// criteria object runs the plain select with no placeholders.
			doBindVariables(stmt, sc);
		}
		rs = stmt.executeQuery();
		// The fetch size is only a capacity hint; a driver reporting 0 still yields a growable
		// list.
		al = new ArrayList<CashApplicationShadow>(rs.getFetchSize());
		while(rs.next()){//делаем цикл по строкам полученным в ResultSet из таблицы базы данных
			long id = rs.getLong(1);
			// Pre-increment from 1 reads columns 2 to 7: debit transaction, credit shadow, apply
			// date, apply timestamp, apply user and amount.
			int index = 1;
			CashApplicationShadow cashapplicationshadow = new CashApplicationShadow(id);
			cashapplicationshadow.setDebitARTransaction(new ARTransaction(rs.getLong(++index)));
			cashapplicationshadow.setCreditARTransactionShadow(new ARTransactionShadow(rs.getLong(++index)));
			cashapplicationshadow.setApplyDate(rs.getDate(++index));
			cashapplicationshadow.setApplyTimestamp(rs.getTimestamp(++index));
			cashapplicationshadow.setApplySystemUserID(rs.getLong(++index));
			cashapplicationshadow.setAmount(rs.getDouble(++index));
			// Skips EXPORTTIMESTAMP (8) and EXPORTED (9): index goes from 7 to 9, so the next two
			// reads hit 10 (SYSTEMUSER_ID) and 11 (TIMESTAMP).
			index += 2;
			cashapplicationshadow.setSystemUserID(rs.getLong(++index));
			cashapplicationshadow.setTimestamp(rs.getTimestamp(++index));
			al.add(cashapplicationshadow);
		}
		//загрузить по необходимости данные по связанным объектам - НЕ ДОЛЖЕН ЗАГРУЖАТЬСЯ!
		
	} catch (Exception e){
		// If a failure happens before the list is created and the handler returns, the method
		// returns null rather than an empty list.
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return al;
    }

    @Override
    //инициализация объекта из БД
    public void loadInfo(PreparedStatement stmt, CashApplicationShadow cashapplicationshadow)
                throws SQLException {
	ResultSet rs = null;
        
        int index = 1;
	try {
		// The statement is expected to be the prepared LOAD query, whose only placeholder is the
		// record ID.
		stmt.setLong(index, cashapplicationshadow.getID());

		rs = stmt.executeQuery();
		// An empty result is reported as a SQLException carrying NO_DATA_FOUND, so callers can
		// tell a missing row from other SQL errors.
		if (rs.next() == false) 
                    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
                // Post-increment starting at 2 reads the same columns as getCollection: 2 to 7,
                // then the jump from 8 to 10 skips both export columns before reading 10 and 11.
                index = 2;
                cashapplicationshadow.setDebitARTransaction(new ARTransaction(rs.getLong(index++)));
                cashapplicationshadow.setCreditARTransactionShadow(new ARTransactionShadow(rs.getLong(index++)));
                cashapplicationshadow.setApplyDate(rs.getDate(index++));
                cashapplicationshadow.setApplyTimestamp(rs.getTimestamp(index++));
                cashapplicationshadow.setApplySystemUserID(rs.getLong(index++));
                cashapplicationshadow.setAmount(rs.getDouble(index++));
                index += 2;
                cashapplicationshadow.setSystemUserID(rs.getLong(index++));
                cashapplicationshadow.setTimestamp(rs.getTimestamp(index++));

	} finally {
            // Only the result set is closed; the statement was supplied by the caller and stays
            // its responsibility.
            DbUtils.close(rs);
	}
    }
 
    /**
     * No related objects are loaded; the debit and credit references stay as ID-only instances.
     */
    @Override
    public void loadDetails(CashApplicationShadow po) throws ServerArchipelException
    {

    }

    
    
    
    /**
     * Shared binder for insert and update. createOperation selects both the placeholder layout and
     * whether a new key is taken; sysUserID is accepted but no value is bound from it.
     */
    public long createOrStore(PreparedStatement stmt, CashApplicationShadow shadow,
                                                long sysUserID, boolean createOperation)
	throws SQLException
    {  
        long id = 0;
        int index = 1;
	if (createOperation) {
            try {
                // A new key is reserved from the table's ID source before any parameter is bound;
                // any failure becomes a SQLException with a localized message.
                id = getTableNextID("CASHAPPLICATIONSHADOW");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            //резервированный id присваиваем текущему объекту
            shadow.setID(id);
            //вносим информацию о объекте в запрос
            stmt.setLong(index++, shadow.getID());
	}
	// The eight data values are bound in the same order for both statements. An insert starts at
	// index 2 after the ID, filling 2 to 9; an update starts at 1, filling 1 to 8, and leaves 9
	// for the WHERE key.
	stmt.setLong(index++, shadow.getDebitARTransaction().getID());
        stmt.setLong(index++, shadow.getCreditARTransactionShadow().getID());
        stmt.setDate(index++, shadow.getApplyDate());
        stmt.setTimestamp(index++, shadow.getApplyTimestamp());
        stmt.setLong(index++, shadow.getApplySystemUserID());
        stmt.setDouble(index++, shadow.getAmount());
        // The stored export timestamp is written back as is, while EXPORTED is always reset to NO.
        stmt.setTimestamp(index++, shadow.getExportTimestamp());
        stmt.setString(index++, NO);
        // For an update the ID fills the last placeholder, matching "where
        // CASHAPPLICATIONSHADOW_ID = ?".
        if (createOperation == false) 
            stmt.setLong(index++, shadow.getID());
        //если при обновлении не изменена ни одна строка - записи в БД нет
	int rows = stmt.executeUpdate();
	// Only updates are checked for affected rows; zero rows means no record has this ID.
	if ((createOperation == false) && (rows == 0)) 
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        // Returns the new key on insert and 0 on update.
        return id;
    }
    
    
    /**
     * <p>Сохранение объекта в БД
     *                                       
     * @return идентификатор только что созданного объекта отражения транзакции в БД                                      
     * @exception SQLException
     */    
    @Override
    public long create(PreparedStatement stmt, CashApplicationShadow shadow,
                                                    long sysUserID)
	throws SQLException
    {  
        // Delegates with createOperation true, so the object's ID is replaced by a newly reserved
        // key.
        return createOrStore(stmt, shadow, sysUserID, true);
    }

    /**
     * <p>Изменение данных объекта в БД
     *                                           
     * @exception SQLException
     */    
    @Override
    public void store(PreparedStatement stmt, CashApplicationShadow shadow, long sysUserID) throws SQLException {
        // Delegates with createOperation false; the returned 0 is discarded.
        createOrStore(stmt, shadow, sysUserID, false);
    }

    /**
     * <p>sql запрос на получение списка CashApplicationShadow
     * 
     * @return sql запрос
     */
    private static String getSQLSelectAll() {
	// Eleven columns are selected; the reading code maps them by position.
	return new StringBuilder(" select ")
            .append("CASHAPPLICATIONSHADOW_ID, DEBITARTRANSACTION_ID, CREDITARTRANSACTIONSHADOW_ID, ")
            .append("APPLYDATE, APPLYTIMESTAMP, APPLYSYSTEMUSER_ID, AMOUNT, ")
            .append("EXPORTTIMESTAMP, EXPORTED, SYSTEMUSER_ID, TIMESTAMP  from CASHAPPLICATIONSHADOW  where 0=0").toString();
    }
    /**
     * Same eleven columns as getSQLSelectAll, so loadInfo can use the same positional mapping,
     * restricted to one ID.
     */
    private static String getSQLSelectOneRecord() {
	return new StringBuilder(" select ")
            .append("CASHAPPLICATIONSHADOW_ID, DEBITARTRANSACTION_ID, CREDITARTRANSACTIONSHADOW_ID, ")
            .append("APPLYDATE, APPLYTIMESTAMP, APPLYSYSTEMUSER_ID, AMOUNT, ")
            .append("EXPORTTIMESTAMP, EXPORTED, SYSTEMUSER_ID, TIMESTAMP  from CASHAPPLICATIONSHADOW  where ")
            .append("CASHAPPLICATIONSHADOW_ID = ? ").toString();
    }

    /**
     * <p>sql запрос на вставку данных по CashApplicationShadow
     * 
     * @return sql запрос на вставку
     */
    private static String getSQLInsert() {		
	// Nine placeholders, ID first. SYSTEMUSER_ID and TIMESTAMP are not in the column list, so this
	// insert leaves them to whatever the table supplies.
	return new StringBuilder(" insert into CASHAPPLICATIONSHADOW  (")
            .append("CASHAPPLICATIONSHADOW_ID, DEBITARTRANSACTION_ID, CREDITARTRANSACTIONSHADOW_ID, ")
            .append("APPLYDATE, APPLYTIMESTAMP, APPLYSYSTEMUSER_ID, AMOUNT, ")
            .append("EXPORTTIMESTAMP, EXPORTED )  values ( ")
            .append(getParams(9))
            .append(" )").toString();
    }
    
    /**
     * <p>sql запрос на обновление данных по CashApplicationShadow
     * 
     * @return sql запрос на обновление
     */
    private static String getSQLUpdate() {
	// Eight SET placeholders followed by the key. SYSTEMUSER_ID and TIMESTAMP are not updated by
	// this statement.
	return new StringBuilder(" update CASHAPPLICATIONSHADOW  set  ")
            .append("DEBITARTRANSACTION_ID = ?, CREDITARTRANSACTIONSHADOW_ID = ?, APPLYDATE = ?, ")
            .append("APPLYTIMESTAMP = ?, APPLYSYSTEMUSER_ID = ?, AMOUNT = ?, ")
            .append("EXPORTTIMESTAMP = ?, EXPORTED = ?  where ")
            .append("CASHAPPLICATIONSHADOW_ID = ? ").toString();
    }
    
    /**
     * <p>sql запрос на удаление по CashApplicationShadow
     * 
     * @return sql запрос на удаление
     */
    private static String getSQLDelete() {
	// Single placeholder: the record ID.
	return new StringBuilder(" delete from CASHAPPLICATIONSHADOW where CASHAPPLICATIONSHADOW_ID = ? ").toString();
    }
    
    /**
     * Reads the row's user and timestamp with FOR UPDATE, which holds a row lock until the
     * surrounding transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return new StringBuilder(" select ").append("SYSTEMUSER_ID, TIMESTAMP from CASHAPPLICATIONSHADOW where ")
                .append("CASHAPPLICATIONSHADOW_ID = ? ").append("for update ").toString();
    }

}
