/*
 * Maps EMPLOYEEFUNCTIONDIALOG rows to and from EmployeeFunctionDialogs objects, keyed by the pair
 * of employee function ID and dialog ID; each row marks whether a dialog is selectable for an
 * employee function. The constructor's SQL goes into the inherited CREATE, STORE, LOAD and REMOVE
 * fields. createOrStore and loadInfo bind parameters in the order that SQL expects and store
 * SELECTABLE as Y or N. getCollection returns only rows whose dialog is licensed for the session's
 * current plant. For a new employee function, the dialog set is copied from an existing function:
 * fillDialogsPerEmployeeFunctionTable inserts it, while getDialogsForNewEmployeeFunction only
 * builds it in memory.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.EmployeeFunctionDialogs;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDEmployeeFunctionDialogs  extends PersistenceDelegate <EmployeeFunctionDialogs>
	implements IPDEmployeeFunctionDialogs{
	
	public PDEmployeeFunctionDialogs(){
		CREATE = "insert into EMPLOYEEFUNCTIONDIALOG "
			+ "(EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE, systemuser_id, timestamp) values ("
			+ getParams(5)
			+ ")" ;
		STORE = "update EMPLOYEEFUNCTIONDIALOG set SELECTABLE = ?, systemuser_id = ?, timestamp = ? "
			+ "where EMPLOYEEFUNCTION_ID = ? and DIALOG_ID = ? ";
		LOAD = "select EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE, systemuser_id, timestamp "
			+ "from EMPLOYEEFUNCTIONDIALOG where EMPLOYEEFUNCTION_ID = ? and DIALOG_ID = ? ";
		REMOVE = "delete from EMPLOYEEFUNCTIONDIALOG " +
            "where EMPLOYEEFUNCTION_ID = ? and DIALOG_ID = ?";
	}
	
	/**
	 * Joins DIALOGS so criteria can name DIALOGS columns, such as CODE, through
	 * getDBColumnByProperty. Matching rows are kept only when their dialog ID is in the plant's
	 * licensed list, which is fetched once per call. Errors go to ExceptionHandlerServer.handle;
	 * if it returns before the query ran, the list is null.
	 */
	public ArrayList getCollection(SelectionCriteria sc)
		throws obvatia.exceptions.ServerArchipelException {
    	
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	    ArrayList al = null;

		try {
			String sqlStatement = "SELECT EMPLOYEEFUNCTIONDIALOG.EMPLOYEEFUNCTION_ID, " 
				+ "EMPLOYEEFUNCTIONDIALOG.DIALOG_ID, "
				+ " EMPLOYEEFUNCTIONDIALOG.SELECTABLE, "
				+ " EMPLOYEEFUNCTIONDIALOG.SYSTEMUSER_ID, EMPLOYEEFUNCTIONDIALOG.TIMESTAMP "
				+ " FROM EMPLOYEEFUNCTIONDIALOG, DIALOGS "
				+ " WHERE EMPLOYEEFUNCTIONDIALOG.DIALOG_ID = DIALOGS.DIALOG_ID ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			/* Comprobamos acceso (Diálogos licenciados) */
			List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
		    EmployeeFunctionDialogs efd = null;
			int idx = -1;
			while (rs.next()) {
				idx = 1;
				efd = new EmployeeFunctionDialogs();
				efd.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				efd.setDialogs(new Dialogs (rs.getLong(idx++)));
				
				boolean bIsLicensed = false;
				Dialogs d = null;
				// Searches the licensed dialogs one by one for each row; a row whose dialog is
				// absent is dropped without its other columns being read.
				Iterator it = licensedDialogs.iterator();
				while(it.hasNext()){
					d = (Dialogs)it.next();
					if(d.getID()==efd.getDialogs().getID()){
						bIsLicensed = true;
						break;
					}
				}
				
				if(bIsLicensed){
					genericLoadInfo(efd.getDialogs());
					// Columns 3 to 5 are read only for kept rows. Any SELECTABLE value other than
					// Y, including null, becomes not selectable.
					efd.setSelectable("Y".equals(rs.getString(idx++)));
					efd.setSystemUserID(rs.getLong(idx++));
					efd.setTimestamp(rs.getTimestamp(idx++));
					al.add(efd);	
				}					
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}
    
	public void loadInfo(PreparedStatement stmt, EmployeeFunctionDialogs po) throws Exception {
	          
	          // Binds both key parts to the LOAD statement's two placeholders. Reading starts at
	          // column 3, since columns 1 and 2 repeat the key already in po. A missing row raises
	          // SQLException with NO_DATA_FOUND as vendor code; other exceptions pass through
	          // unchanged.
	          EmployeeFunctionDialogs efd = po;
	          int idx = 1;
	          stmt.setLong(idx++, efd.getEmployeeFunction().getID());
	          stmt.setLong(idx++, efd.getDialogs().getID());
	          ResultSet rs = null;
	          try {
	              rs = stmt.executeQuery();
	              if (rs.next()){
	                  idx = 3;
	                  efd.setSelectable("Y".equals(rs.getString(idx++)));
	                  efd.setSystemUserID(rs.getLong(idx++));
	                  efd.setTimestamp(rs.getTimestamp(idx++)); 
	              }else
	                  throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
	          } catch (Exception e){
	              throw e;
	          }
	          finally {
	              DbUtils.close(rs);
	          }
	      }

    
	public void loadDetails(EmployeeFunctionDialogs po) throws ServerArchipelException {
	    
		EmployeeFunctionDialogs efd = po;
	    // Only the dialog is loaded; the employee function stays an object holding just its ID.
	    genericLoadInfo(efd.getDialogs());	    
	}

    /**
     * Accepts any PersistentObject but casts it to EmployeeFunctionDialogs, so another type fails
     * with ClassCastException. An insert binds the key first, then SELECTABLE, user and time (1 to
     * 5). An update binds SELECTABLE, user and time as 1 to 3, and the key as 4 and 5 for its
     * where clause. There is no generated ID, so it always returns 0, and an update matching no
     * row raises NO_DATA_FOUND.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
      long id = 0;
      EmployeeFunctionDialogs efd = (EmployeeFunctionDialogs) po;
      int idx = 1;
      if (createOperation) {
          stmt.setLong(idx++, efd.getEmployeeFunction().getID());
          stmt.setLong(idx++, efd.getDialogs().getID());
      }
      stmt.setString(idx++, efd.isSelectable()?"Y":"N");
      stmt.setLong(idx++, sysUserID);
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      if (!createOperation) {
          stmt.setLong(idx++, efd.getEmployeeFunction().getID());
          stmt.setLong(idx++, efd.getDialogs().getID());
      }

      int rows = stmt.executeUpdate();
      if (!createOperation && rows == 0)
          throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
      
      return id;
    }
    
	public long create(PreparedStatement stmt, EmployeeFunctionDialogs po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }
    
	public void store(PreparedStatement stmt, EmployeeFunctionDialogs po, long sysUserID) throws Exception {
         createOrStore(stmt, po, sysUserID, false);
     }

	/* A partir del nombre del atributo obtenemos el campo de la base de datos que le corresponde */
	public String getDBColumnByProperty(String property){		
		// Property names are given as upper-case column names. DIALOGCODE and DIALOG_ID point at
		// the DIALOGS table, so they only work in a query that joins it, as getCollection does.
		// Unknown names throw IllegalArgumentException.
		if(property.equals("EMPLOYEEFUNCTION_ID"))
			return "EMPLOYEEFUNCTIONDIALOG.EMPLOYEEFUNCTION_ID";
		else if(property.equals("SELECTABLE"))
			return "EMPLOYEEFUNCTIONDIALOG.SELECTABLE";
		else if(property.equals("DIALOGCODE"))
			return "DIALOGS.CODE";
		else if(property.equals("DIALOG_ID"))
			return "DIALOGS.DIALOG_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property + " in class PDEmployeeFunctionDialogs");
	}
	
	public void fillDialogsPerEmployeeFunctionTable(long employeeFunctionID)
	throws ServerArchipelException{
		// Inserts one selectable row per dialog of the template function chosen by
		// getDialogIDsForNewEmployeeFunction; a null or empty result inserts nothing.
		ArrayList dialogs = getDialogIDsForNewEmployeeFunction(employeeFunctionID);			
		if(dialogs!=null && dialogs.size()>0){
			Iterator it = dialogs.iterator();
			long id = -1;
			EmployeeFunctionDialogs efd = null;
			while(it.hasNext()){
				id = ((Long) it.next()).longValue();
				efd = new EmployeeFunctionDialogs();
				efd.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
			    efd.setDialogs(new Dialogs (id));
			    efd.setSelectable(true);
			    
			    try {
					// A duplicate key is swallowed for that row only, so existing pairs are kept
					// and the loop goes on with the remaining dialogs.
					create(efd, false);
				} catch (UniqueConstrainedException e) {
					/* Ignoramos el error. Si ya existe el registro no lo añadimos */
				}				
			}
		}		    
	}
    
	public ArrayList getDialogsForNewEmployeeFunction(long employeeFunctionID) throws ServerArchipelException {
		// Builds unsaved EmployeeFunctionDialogs, each with its dialog's data loaded and
		// selectable set to true, without writing anything. It returns null, never an empty list,
		// when no template dialogs are found.
		ArrayList dialogs = getDialogIDsForNewEmployeeFunction(employeeFunctionID);	
	    ArrayList dlgs = null;
		if(dialogs!=null && dialogs.size()>0){
			Iterator it = dialogs.iterator();
			long id = -1;
			EmployeeFunctionDialogs efd = null;
			Dialogs d = null;
			while(it.hasNext()){
				id = ((Long) it.next()).longValue();
				
				d = new Dialogs(id);
				genericLoadInfo(d);
				
				efd = new EmployeeFunctionDialogs();
				efd.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
				efd.setDialogs(d);
			    efd.setSelectable(true);
			    
			    if(dlgs==null)
			    	dlgs = new ArrayList();
			    dlgs.add(efd);			    
			}
			return dlgs;
		}
		
		return dlgs;		
	}

	/* Copies the dialog IDs of the lowest-numbered other employee function that already has dialogs */
	private ArrayList getDialogIDsForNewEmployeeFunction(long employeeFunctionID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		ResultSet rs = null;
	    ArrayList dialogs = null;

		try {
			// For example, when the new function is 7 and functions 3 and 5 have dialog rows, MIN
			// yields 3 and function 3's dialog IDs are returned.
			String sqlStatement = " select min(e.employeefunction_id) from employeefunction e "
								+ "where e.employeefunction_id <> ? "
								+ "and        exists (select d.dialog_id from employeefunctiondialog d "
								+ "               where d.employeefunction_id = e.employeefunction_id) ";

			stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, employeeFunctionID);	        
	        rs = stmt.executeQuery();
	        if(rs.next()){
	        	long id = rs.getLong(1);
	        	// MIN over no rows gives one NULL row, for which getLong returns 0. wasNull maps
	        	// that to -1, so the method returns null.
	        	if(rs.wasNull())
	        		id = -1;
	        	if(id>0){
	        		// The first result set and statement are closed before the variables are
	        		// reused. The finally block then closes the second pair, including on the
	        		// early return below.
	        		DbUtils.close(rs, stmt);
	        		sqlStatement = " select d.dialog_id from employeefunctiondialog d where d.employeefunction_id = ? ";
	        		stmt = con.prepareStatement(sqlStatement);
	    	        stmt.setLong(1, id); 
	    	        rs = stmt.executeQuery();
	    	        dialogs = new ArrayList();
	    	        while(rs.next()){
	    	        	dialogs.add(Long.valueOf(rs.getLong(1)));
	    	        }
	    	        return dialogs;
	    	        
	        	}
	        }
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return dialogs;
     }
}
