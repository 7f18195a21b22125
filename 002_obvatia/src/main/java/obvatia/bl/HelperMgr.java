/*
 * Service for lookups and small writes addressed by table and column name: finding IDs or objects
 * by code values, single-column updates, sequence values and row counts. Most of these forward to
 * the application-server or sort-session-location delegates, or to HelperService. It also merges a
 * client-sent user session into the server's current session. Its longest method builds a
 * localized description of a database constraint violation from an error message and an error
 * code. That description draws on constraint metadata read through the log delegate and on two
 * resource bundles.
 */
package obvatia.bl;

import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDAbsLog;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.pwb.IPDLTXSortSessionLocation;
import obvatia.dto.util.FileFlags;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(
  proxyMode = ScopedProxyMode.TARGET_CLASS
)
@AbsTransactional
public class HelperMgr extends GenericManager implements IHelperMgr {
	//-----------------------------------------------------------------------------
	private transient IPDLTXSortSessionLocation pdLTXSortSessionLocation;
	private transient IPDApplicationServer pdApplicationServer;
	private transient IPDLanguage pdLanguage;
	//-----------------------------------------------------------------------------
	public HelperMgr() {
		super();		
	}
	//-----------------------------------------------------------------------------
	public @Override long getFirstID(String tableName, String idFieldName, String fieldName, Object value) throws ServerArchipelException{
		return pdApplicationServer.getFirstID(tableName, idFieldName, fieldName, value);
	}	

	public @Override @AbsTransactional(throwToCaller=ServerArchipelException.class) long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException{
		// Unlike the other overloads, this one takes fieldName before idFieldName and goes through
		// the helperService instance.
		return helperService.getIdByCode(tableName, fieldName, idFieldName, value);
	}
	
	public @Override @AbsTransactional(throwToCaller=ServerArchipelException.class) long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1, String fieldName2, Object value2) throws ServerArchipelException{
		// The two field/value pairs are packed into parallel arrays and passed on with their
		// count, so each name keeps the same index as its value.
		String[] fieldNames = new String[]{fieldName1,fieldName2};
		Object[] values = new Object[]{value1,value2};
		return( getIDByCode(tableName, idFieldName,2, fieldNames, values) );
	}
	
	public @Override @AbsTransactional(throwToCaller=ServerArchipelException.class) long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1, String fieldName2, Object value2, String fieldName3, Object value3) throws ServerArchipelException{
		String[] fieldNames = new String[]{fieldName1,fieldName2,fieldName3};
		Object[] values = new Object[]{value1,value2,value3};
		return( getIDByCode(tableName, idFieldName,3, fieldNames, values) );
	}	
	
	/**
	 * The two- and three-pair overloads above always pass a pairs count equal to the length of
	 * both arrays.
	 */
	public @Override @AbsTransactional(throwToCaller=ServerArchipelException.class) long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values) throws ServerArchipelException{
		return pdApplicationServer.getIdByCode(tableName, idFieldName, pairs, fieldNames, values);
	}
	//-----------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public @Override <T extends PersistentObject> T getPersistentObjectByCode(java.lang.Class<T> c, String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
		T po = null;
		try{
			// Uses the static HelperService lookup, not the helperService field that the
			// four-argument getIDByCode uses.
			long id = HelperService.getIDByCode(tableName, fieldName, idFieldName, value);
			IPersistenceDelegate<T> pdTable = PersistenceDelegate.getPersistenceDelegateByPO(c);
			po = c.newInstance();
			po.setID(id);
			pdTable.load(po);
			return po;
		}catch(Exception e){
			ExceptionHandlerServer.addToLog(e.getMessage());
			return null;
		}
	}
	//-----------------------------------------------------------------------------
	public @Override @AbsTransactional(throwToCaller=ServerArchipelException.class) long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values, Object[] operators) throws ServerArchipelException{
		return pdApplicationServer.getIDByCode(tableName, idFieldName, pairs, fieldNames, values, operators);
	}
	//-----------------------------------------------------------------------------
	@AbsTransactional(doCommit=true)
	public @Override void updateColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException {
		// Column updates for any table name go through the sort-session-location delegate.
		pdLTXSortSessionLocation.updateColumn(tableName, columnName, id, value);
	}
	//-----------------------------------------------------------------------------
	@AbsTransactional(doCommit=true)
	public @Override void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
		pdLTXSortSessionLocation.updateColumn(tableName, columnName, id, value, sqlType);
	}
	//-----------------------------------------------------------------------------
	public @Override Object getObjectByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values) throws ServerArchipelException {
		return HelperService.getObjectByCode(tableName, idFieldName, pairs, fieldNames, values);
	}
	//-----------------------------------------------------------------------------
	@AbsTransactional(doCommit=true)
	public @Override long getSequenceNextVal(String tableName) throws ServerArchipelException {
		return pdLTXSortSessionLocation.getSequenceNextVal(tableName);
	}
	//-----------------------------------------------------------------------------
	public @Override long getNumberOfLines(String tableName, String fieldName, Object value) throws ServerArchipelException {
		return (pdApplicationServer.getNumberOfLines( tableName, fieldName,value));
	}
	//-----------------------------------------------------------------------------
	public @Override UserSession updateUserSession(UserSession newSession) throws SessionLockedException {
		
		// The server-side session is the one that is changed and returned; newSession only
		// supplies values.
		Session session = AppServer.getCurrentSession();
		
		// The business unit and the language fallback are handled only when the client sent a
		// business unit.
		if( newSession.getBusinessUnit() != null ){
			// fall back to the plant's language when the current one does not translate descriptions
			if( !newSession.getCurrentLanguage().isTranslateDescription() ) {
				try {
					// Builds a Language holding only the plant's language ID and loads the rest;
					// if anything fails, the error is logged and newSession keeps its own
					// language.
					Language language = new Language( newSession.getBusinessUnit().getPlant().getLanguage().getID() );
					pdLanguage.load(language);				
					newSession.setCurrentLanguage( language );
				}catch(Exception sqle) {
					ExceptionHandlerServer.handleWithLogOnly(sqle, sqle.getMessage());
				}
			}
						
			// The session's business unit is replaced only when the new one differs from it.
			if (!newSession.getBusinessUnit().equals(session.getCurrentBusinessUnit())) 
				session.setBusinessUnit(newSession.getBusinessUnit());		
		}
		
		// The menu language and the user profile are copied every time, with no comparison.
		session.setCurrentLanguageForMenu(newSession.getCurrentLanguageForMenu());
		
		// This comparison comes after the plant fallback above, so a substituted plant language is
		// what reaches the session.
		if( !session.getCurrentLanguage().equals(newSession.getCurrentLanguage()) ) 
				session.setCurrentLanguage(newSession.getCurrentLanguage());		

		session.setSysUserProfile(newSession.getSysUserProfile());
		// Returns the updated server session in its toUserSession form, not newSession.
		return ( session.toUserSession() );
	}
	//-----------------------------------------------------------------------------
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public @Override FileFlags getFileFlags(String fileName) {
		File file = new File(fileName);		
		FileFlags flags = new FileFlags();				
		// For a missing file both flags are false, since File.canWrite returns false when the file
		// does not exist.
		flags.setFilePresent(file.exists());
		flags.setWriteAllowed(file.canWrite());		
		return flags;
	}
	//-----------------------------------------------------------------------------
	@AbsTransactional
	public @Override String getConstraintDescriptionOracle(String detailsMessage, int sqlErrorCode, Locale locale) {
		// Returns an empty string for a null message, an unhandled code or no constraint name.
		// Otherwise it returns the main part, then "#", then the additional part. Only the
		// unique-index branch fills the part after the hash.
		String constraintDescriptionMsg = "";
		String addConstraintDescriptionMsg = "";
		IPDAbsLog pdAbsLog = Main.getBean(IPDAbsLog.class);
		String constraintName;		
		if (detailsMessage == null){
			return constraintDescriptionMsg;
		}
		
		// Only the three ExceptionHandlerServer codes and 2290 and 2293 get a description; any
		// other code returns the empty string.
		if ((sqlErrorCode != ExceptionHandlerServer.DUP_VAL_ON_INDEX) && 
			      (sqlErrorCode != ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT) &&
			      (sqlErrorCode != ExceptionHandlerServer.INTEGRITY_CONSTRAINT_CHILD) && 
			      (sqlErrorCode != 2290) && 
			      (sqlErrorCode != 2293)) {
				return constraintDescriptionMsg;
			}		
		
		try {
			// Takes the text between the first dot and the first ") ": for "x (S.UK_A) violated"
			// that is "UK_A". If ") " is missing or comes before the dot, substring throws and the
			// name becomes null. With no dot at all, the text starts at the beginning.
			constraintName = detailsMessage.substring(detailsMessage.indexOf(".") + 1, detailsMessage.indexOf(") "));
		}catch (Exception ex) {
			constraintName = null;
		}
		
		if (constraintName == null) {
			return constraintDescriptionMsg;
		}
		
		// Messages come from one bundle and table display names from another, both in the caller's
		// locale.
		ABSResourceBundle res=ABSResourceBundle.getBundle("ExceptionHandlerServer_Res",  locale);		
		ABSResourceBundle resDB= ABSResourceBundle.getBundle("DatabaseTables_Res",  locale);
		////////////////////////////////////
		// parameter for the constraint logging
		String tableName = null;
		String referencedTableName = null;
		String indexColumnList = null;
		String constraintType = null;		// constraint type
		String searchCondition = null;
		// end of parameter for the constraint logging
		////////////////////////////////////
		try{					
			//the constraint type is unique
			tableName = pdAbsLog.getTableNameFromUserIndexes(constraintName);
			if(tableName != null){				
				constraintType = "I";				
				indexColumnList = pdAbsLog.getColumnNameFromUserIndexes(constraintName);
			}else{
				//get the constraintType, table name and referenced table name for the constraint with the name constraintName
				ArrayList<String> details = pdAbsLog.getDetailsForConstraintDescriptionLogging(constraintName);
				// details holds, in order, the constraint type, the table name, the search
				// condition and the referenced constraint name.
				if(details != null){
					constraintType = details.get(0);
					tableName = details.get(1);					
					searchCondition = details.get(2);
					String rConstraintName = details.get(3);
					
					// Only a constraint that references another one looks up a referenced table
					// name; otherwise that name stays null.
					if(rConstraintName!=null && !rConstraintName.equals("")){
						referencedTableName = pdAbsLog.getReferencedTableNameForLogging(constraintName);					
					}
				}
			}	
			/// logging			
			//////unique constraint
			if(constraintType.equals("I")){
				constraintDescriptionMsg = "\n" + resDB.getString(tableName) + " " + res.getString("msgUniqueConstraint_1");
				addConstraintDescriptionMsg = res.getString("msgUniqueConstraint_2") + " (" + indexColumnList + ") " + 
						res.getString("msgUniqueConstraint_3") + " " + resDB.getString(tableName) + " " + res.getString("msgConstraintTable") + "\n";
				
			}
			//////foreign key constraint
			if(constraintType.equals("R")){					
					
				// For a foreign key, the integrity code decides whether the message names the
				// child table or the referenced table; any other code leaves the main part empty.
				if(sqlErrorCode == ExceptionHandlerServer.INTEGRITY_CONSTRAINT_CHILD){
					constraintDescriptionMsg = "\n" + res.getString("msgFKConstraint_1") + " " +
					 resDB.getString(tableName) + " " + res.getString("msgConstraintTable");
				}
				if(sqlErrorCode == ExceptionHandlerServer.INTEGRITY_CONSTRAINT_PARENT){
					constraintDescriptionMsg = "\n" + res.getString("msgFKConstraint_2") + " " + 
					resDB.getString(referencedTableName)+ " " + res.getString("msgConstraintTable");
				}
				
			}
			//////////check constraint
			if(constraintType.equals("C")){
					// A check constraint shows its search condition in parentheses next to the
					// table's display name.
					constraintDescriptionMsg = "\n" + res.getString("msgCheckConstraint_1") + " " + 
					" (" + searchCondition + ") " + res.getString("msgCheckConstraint_2") + " " + resDB.getString(tableName) + " " + res.getString("msgConstraintTable");
			}			
			}
		catch (Exception e) {
			// Any exception part-way through returns whatever parts were built so far, in the same
			// hash-separated form.
			return constraintDescriptionMsg + "#" + addConstraintDescriptionMsg;
		}		
		return (constraintDescriptionMsg + "#" + addConstraintDescriptionMsg);
	}
	//-----------------------------------------------------------------------------
	public @Override long getDefaultForTable(String table, Locale locale) throws ServerArchipelException{
		return helperService.getDefaultForTable(table, locale);
	}	
	//-----------------------------------------------------------------------------
}
