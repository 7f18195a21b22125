/*
 * Reads and writes application server messages in table APPLICATIONSERVERMESSAGE. Each message has
 * a type, a factory description and per-language descriptions that DescriptionObjectPDHelper keeps
 * in a separate description table. The constructor fills the inherited SQL fields, and initialize
 * then binds the helper to its table once Spring has built the bean. getCollection and loadInfo
 * read rows and then load descriptions per message, while createOrStore writes the row and then
 * stores the descriptions. Lookup by type filters getCollection on MESSAGETYPE and takes the first
 * match, falling back from a language description to the factory description.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ApplicationServerMessage;
import obvatia.bl.customer.Language;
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
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDApplicationServerMessage extends PersistenceDelegate<ApplicationServerMessage> implements IPDApplicationServerMessage{

	private final DescriptionObjectPDHelper pdDescriptionObject;

	/*SQL Statements*/    
	private static String getSQLSelectAll(){ //PreparedStatment - select all records

		// The always-true 0=0 lets getCollection append any extra filter with a plain AND.
		return " select APPLICATIONSERVERMESSAGE_ID, MESSAGETYPE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " + 
				" from APPLICATIONSERVERMESSAGE " + 
				" where 0=0";

	}

	private static String getSQLSelectOneRecord(){ // LOAD
		
		return " select APPLICATIONSERVERMESSAGE_ID, MESSAGETYPE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " + 
				" from APPLICATIONSERVERMESSAGE " + 
				" where APPLICATIONSERVERMESSAGE_ID = ? ";

	}

	private static String getSQLInsert(){ // CREATE

		return new StringBuilder(" insert into APPLICATIONSERVERMESSAGE ")
		.append(" (APPLICATIONSERVERMESSAGE_ID, MESSAGETYPE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) ").append(" values ( ")
		.append(PersistenceDelegate.getParams(5))
		.append(" )").toString();

	}

	private static String getSQLUpdate(){ // STORE

		return " update APPLICATIONSERVERMESSAGE " +	
				" set  MESSAGETYPE = ?," + 
				" FACTORYDESCRIPTION = ?," + 
				" SYSTEMUSER_ID = ?," + 
				" TIMESTAMP = ? " + 
				" where APPLICATIONSERVERMESSAGE_ID = ? ";

	}

	private static String getSQLDelete(){ // REMOVE

		return " delete from APPLICATIONSERVERMESSAGE where APPLICATIONSERVERMESSAGE_ID = ? ";

	}
	
	private static String getLockAndGetUpdateInfo(){
	    
		// FOR UPDATE locks the selected row until the transaction ends and returns the user and
		// timestamp of the last write.
		return " select SYSTEMUSER_ID, TIMESTAMP from APPLICATIONSERVERMESSAGE where APPLICATIONSERVERMESSAGE_ID = ? for update ";	    
		
	}
	
	@Autowired
	public PDApplicationServerMessage(DescriptionObjectPDHelper pdDescriptionObject){
		
		this.pdDescriptionObject = pdDescriptionObject;		
		// These assign the SQL text fields inherited from PersistenceDelegate, so the superclass
		// holds each statement for this table.
		CREATE = getSQLInsert();
         STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
          LOAD = getSQLSelectOneRecord();
          LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		
	}
	
	@PostConstruct
	public void initialize(){		

		// Runs once after injection, so the helper is bound to its description table before any
		// load or store uses it.
		pdDescriptionObject.initialize("APPLICATIONSERVERMESSAGE_DESC");
		
	}	

	@Override
	public ArrayList<ApplicationServerMessage> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ApplicationServerMessage> list = null;

		try {

			String sqlStatement = PDApplicationServerMessage.getSQLSelectAll();

			// A null filter leaves the select-all query unchanged and skips binding, since the
			// query then has no placeholders.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());

			stmt = con.prepareStatement(sqlStatement);

			if(sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size serves only as an initial capacity; the list grows as rows are added.
			list = new ArrayList<ApplicationServerMessage>(rs.getFetchSize());

			while(rs.next()) {

				int index = 1;

				// The ID is read by position, and index is then stepped past it so reading
				// continues at column 2.
				long id = rs.getLong(1);  
				index ++;

				ApplicationServerMessage applicationservermessage = new ApplicationServerMessage(id);

				applicationservermessage.setType(rs.getInt(index ++));
				applicationservermessage.setFactoryDescription(rs.getString(index ++));
				applicationservermessage.setSystemUserID(rs.getLong(index ++));
				applicationservermessage.setTimestamp(rs.getTimestamp(index ++));
                // Each message costs one more description query through the helper, so N rows mean
                // N extra queries.
                applicationservermessage.setAllDescriptions(pdDescriptionObject.loadDescriptions(applicationservermessage.getID()));

                list.add(applicationservermessage);
			}

			return list;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If handle returns, the partly filled list is returned, or null if the failure came
			// before the list was made.
			return list;
		}finally{          
			DbUtils.close(rs, stmt);
		}          

	}

	@Override
	public void loadInfo(PreparedStatement stmt, ApplicationServerMessage applicationservermessage) throws SQLException {

		int index = 1;

		ResultSet rs = null; 

		try{

			// Only the ID is bound, so the caller-supplied statement must take the message ID as
			// its single parameter.
			stmt.setLong(1, applicationservermessage.getID());

			rs = stmt.executeQuery();

			if(rs.next()){

				// Column 1 is the ID, which is already known, so reading starts at column 2.
				index = 2;

				applicationservermessage.setType(rs.getInt(index ++));
				applicationservermessage.setFactoryDescription(rs.getString(index ++));
				applicationservermessage.setSystemUserID(rs.getLong(index ++));
				applicationservermessage.setTimestamp(rs.getTimestamp(index ++));
                applicationservermessage.setAllDescriptions(pdDescriptionObject.loadDescriptions(applicationservermessage.getID()));

            }else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);	

		}finally{
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}

	}

    @Override
    public void loadDetails(ApplicationServerMessage applicationservermessage) throws ServerArchipelException{

    }    
    
    /*************************************************************************************************/
	//	CREATE AND STORE
	/*************************************************************************************************/	

	public long createOrStore(PreparedStatement stmt, ApplicationServerMessage applicationservermessage, long sysUserID, boolean createOperation) throws SQLException{

		long id = 0;		
		int index = 1;

		if(createOperation) {

			try{
				// A new ID is taken for each insert and set on the object before binding, so the
				// description store below uses it. Any failure here becomes an SQLException with
				// the bundle's message.
				id = getTableNextID("APPLICATIONSERVERMESSAGE");

			}catch (Exception ex){
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));

			}

			applicationservermessage.setID(id);

			stmt.setLong(index ++, applicationservermessage.getID());

		}
        
		stmt.setInt(index ++, applicationservermessage.getType());
		stmt.setString(index ++, applicationservermessage.getFactoryDescription());
		stmt.setLong(index ++, sysUserID);
		stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));
		
		// On store the ID fills the last placeholder, matching the WHERE clause of the update.
		if(!createOperation)
			stmt.setLong(index ++, applicationservermessage.getID());

        
		int rows = stmt.executeUpdate();
		if(!createOperation && rows==0)
        		throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);		

			
		// Descriptions are written on both create and store, after the main row, under the same
		// user ID.
		pdDescriptionObject.storeDescriptions(applicationservermessage.getID(), sysUserID, applicationservermessage.getAllDescriptions());

		return id;

	}

	@Override
	public long create(PreparedStatement stmt, ApplicationServerMessage applicationservermessage, long sysUserID) throws SQLException{

		return createOrStore(stmt, applicationservermessage, sysUserID, true);

	}
	
	@Override
	public void store(PreparedStatement stmt, ApplicationServerMessage applicationservermessage, long sysUserID) throws SQLException{

		createOrStore(stmt, applicationservermessage, sysUserID, false);

	}
	
    @Override
    public String getDBColumnByProperty(String property){

    // Only MESSAGETYPE and FACTORYDESCRIPTION are accepted; any other name, including one in
    // different letter case, raises IllegalArgumentException.
    if (property.equals("MESSAGETYPE"))
		return "APPLICATIONSERVERMESSAGE.MESSAGETYPE";
    else if (property.equals("FACTORYDESCRIPTION"))
		return "APPLICATIONSERVERMESSAGE.FACTORYDESCRIPTION";
    else
    {        
    	throw new IllegalArgumentException("Wrong property : " + property);    	    	
    }
}

    private List<ApplicationServerMessage> getApplicationServerMessagesByType(ApplicationServerMessage.Type messageType)
        throws ServerArchipelException {
    
    SelectionCriteria criteria = new SelectionCriteria();
    
    SelectionCriteria.ConditionObject condition = new SelectionCriteria.ConditionObject();
    // The field is the property name that getDBColumnByProperty maps to
    // APPLICATIONSERVERMESSAGE.MESSAGETYPE; the two operator codes are passed to SelectionCriteria
    // as they stand.
    condition.field = "MESSAGETYPE";
    condition.relOperator = 1;
    condition.value = messageType.getInt();
    condition.boolOperator = 9;
    
    criteria.addCondition(condition);
    
    return getCollection(criteria);
    
    }
    
    public String getApplicationServerMessageFactoryDescriptionByType(ApplicationServerMessage.Type messageType)
        throws ServerArchipelException {
    
    List<ApplicationServerMessage> applicationServerMessages = getApplicationServerMessagesByType(messageType);
    
    if (!applicationServerMessages.isEmpty()) {
        // Only the first match counts; if several messages share a type, the unordered result of
        // getCollection decides which one is used.
        return applicationServerMessages.get(0).getFactoryDescription();
    }
    
    return null;
    
    }
    
    @Override
    public String getApplicationServerMessageByTypeAndLanguage(ApplicationServerMessage.Type messageType, long languageID)
        throws ServerArchipelException {

    List<ApplicationServerMessage> applicationServerMessages = getApplicationServerMessagesByType(messageType);
    
    if (!applicationServerMessages.isEmpty()) {
        // Example: if the first message has no description for language 2, its factory description
        // is returned instead; null comes back when the type has no message at all.
        DescriptionObject languageDescription = applicationServerMessages.get(0).getDescription(new Language(languageID));
        
        //If there is a description for the language in description, return it
        if (languageDescription != null) 
            return languageDescription.getDescription();
        else
            return applicationServerMessages.get(0).getFactoryDescription();
    }
    
    return null;
    
    }
    
}
