/*
 * Persists dialog definitions in the DIALOGS table and answers the lookup queries built on it,
 * keeping per-language descriptions in DIALOGS_DESC through a shared description helper. The
 * constructor fills the inherited REMOVE, CREATE, LOAD and STORE statements. The callbacks store,
 * create and loadInfo bind or read columns in exactly the order those statements list them, so the
 * SQL text and the index sequences must change together. The query methods take their connection
 * from Transaction, close their own result sets and statements, and pass failures to
 * ExceptionHandlerServer. Licence checks compare dialog codes with the per-plant list from
 * ServerMgr.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.session.AppServer;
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
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; several queries read the session language, business unit, plant or user
 * through getSession, so those need an active session.
 */
@Repository
public class PDDialogs extends PersistenceDelegate<Dialogs> implements IPDDialogs {   

	/**
	 * Reads and writes the DIALOGS_DESC rows; initialize binds it to that table before any
	 * description call.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	/**
	 * Statement texts are assigned here. CREATE and STORE each take 23 values, and for STORE the
	 * 23rd is dialog_id in the where clause, so store binds the id last.
	 */
	@Autowired
	public PDDialogs(DescriptionObjectPDHelper pdDescriptionObject) throws Exception {
		super();
		this.pdDescriptionObject = pdDescriptionObject; 	
	
		// Deletes one DIALOGS row by key; this statement does not touch DIALOGS_DESC.
		REMOVE = "delete from DIALOGS where dialog_id = ? ";  
		
		// Column order here is the binding order in create: dialog_id first, then code, three
		// descriptions, the Y/N flags, user, timestamp, three more descriptions, the two type
		// ints, the cluster key, the instruction setting and flexfields. getParams(23) supplies
		// the value list for these 23 columns.
		CREATE = new StringBuilder()
		.append("insert into DIALOGS (dialog_id, code, endescription, nldescription, gedescription, active \t, gridonly, dialogonly, garmentscan, orpackscan, containerscan, confprintpreview, residentialitemscan \t, systemuser_id, timestamp, FRDESCRIPTION, DKDESCRIPTION, SPDESCRIPTION, dialogtype, reporttype, REPORTSERVERCLUSTER_ID, defineUserInstructions, flexfields ) values (")
		.append(getParams(23))
		.append(")")
		.toString(); 
		
		// loadInfo reads these columns by position starting from 2, so code must stay second and
		// flexfields last.
		LOAD =
				"select dialog_id, code, endescription, nldescription, gedescription, active \t, gridonly, dialogonly, garmentscan, orpackscan, containerscan, confprintpreview, residentialitemscan \t, systemuser_id, timestamp, FRDESCRIPTION, DKDESCRIPTION, SPDESCRIPTION, dialogtype, reporttype, REPORTSERVERCLUSTER_ID, defineUserInstructions, flexfields from DIALOGS where dialog_id = ? ";
		
		// Twenty-two SET columns in the order store binds them, followed by the key.
		STORE =
				"update DIALOGS set code = ?, endescription = ?, nldescription = ?, gedescription = ?, "
				+ " \tactive = ?, gridonly = ?, dialogonly = ?, garmentscan = ?, orpackscan = ?, containerscan = ?, "
				+ " \tconfprintpreview = ?, residentialitemscan = ?, systemuser_id = ?, timestamp = ?, FRDESCRIPTION = ?, DKDESCRIPTION = ?, SPDESCRIPTION = ? "
				+ " , dialogtype = ?, reporttype = ?, REPORTSERVERCLUSTER_ID = ?, defineUserInstructions = ?, flexfields = ? "
				+ "  where dialog_id = ? ";
	}
	  	
	/**
	 * Runs once after construction, so the helper knows its table before store, loadInfo or
	 * getCollection asks it for descriptions.
	 */
	@PostConstruct
	public void initialize(){
		pdDescriptionObject.initialize("DIALOGS_DESC");
	}
		
	/**
	 * Binds the STORE parameters on a statement the caller prepared from STORE. Booleans are
	 * written as the strings Y and N, and the timestamp is always the current time, not a value
	 * taken from the object.
	 */
	@Override
	public void store(PreparedStatement stmt, Dialogs obj, long sysUserID) throws Exception{ 
    	
    	Dialogs d = obj;
    	int idx = 1;
    	
		stmt.setString(idx++, d.getCode()); 
		stmt.setString(idx++, d.getDescription());
		stmt.setString(idx++, d.getDescription2()); 
		stmt.setString(idx++, d.getDescription3()); 
		// Deactivating the DeliveryNote dialog is only logged; the update still goes through.
		if (d.getCode().equals("DeliveryNote") && !d.isActive())
			ExceptionHandlerServer.handleWithLogOnly(new Exception("DeliveryNote turned into INACTIVE"), "PDDialogs.store");
		stmt.setString(idx++, d.isActive()? "Y":"N"); 
		stmt.setString(idx++, d.isGridOnly()? "Y":"N"); 
		stmt.setString(idx++, d.isDialogOnly()? "Y":"N"); 
		stmt.setString(idx++, d.isGarmentscan()? "Y":"N"); 
		stmt.setString(idx++, d.isOrpackscan()? "Y":"N"); 
		stmt.setString(idx++, d.isContainerscan()? "Y":"N"); 
		stmt.setString(idx++, d.isConfPrintPreview()? "Y":"N"); 
		stmt.setString(idx++, d.isResidentialItemScan()? "Y":"N"); 
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
		stmt.setString(idx++, d.getDescription4());
		stmt.setString(idx++, d.getDescription5());
		stmt.setString(idx++, d.getDescription6());
		stmt.setInt(idx++, d.getDialogType());
		stmt.setInt(idx++, d.getReportType());
		// A missing cluster is written as SQL NULL so the column stays empty instead of holding an
		// id.
		if (d.getReportServerCluster() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, d.getReportServerCluster().getID());
		stmt.setInt(idx++, d.getDefineUserInstructions());
		stmt.setString(idx++, d.isFlexFields() ? "Y":"N"); 
		
    	// After 22 values idx is 23, the slot of dialog_id in the where clause.
    	stmt.setLong(idx++, obj.getID());
    	
    	
    	// Zero affected rows means no dialog has this id. Raising NO_DATA_FOUND before the
    	// description step keeps descriptions from being written for a row that does not exist.
    	int rows = stmt.executeUpdate();
    	if (rows == 0) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);	

    	//Store the description details
    	pdDescriptionObject.storeDescriptions(d.getID(), sysUserID, d.getAllDescriptions());
	}	
	/**
	 * No licence filtering; the plant id -1 is never used because bLicensedOnly is false.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException{
		return getCollection(sc, false, -1);}
	/**
	 * Licence filter for the plant of the session's current business unit.
	 */
	@Override
	public ArrayList getCollectionLicensed(SelectionCriteria sc) throws ServerArchipelException{
		return getCollection(sc, true, getSession().getCurrentBusinessUnit().getPlant().getID());}
	@Override
	public ArrayList getCollectionLicensedForPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException{
		return getCollection(sc, true,plantID);}
	/**
	 * Builds a dialog query from the selection criteria and maps each row. Two pseudo conditions
	 * are handled here and removed from sc before getSQLWhere turns the rest into SQL, so the call
	 * modifies sc. With bLicensedOnly, rows whose code matches no licensed dialog of plantID are
	 * dropped, and so are Presort and OutscanSort.
	 */
	public ArrayList<Dialogs> getCollection(SelectionCriteria sc, boolean bLicensedOnly, long plantID) throws ServerArchipelException{
	

		ArrayList<Dialogs> dataArray = new ArrayList<Dialogs>();
		// The connection belongs to the current Transaction and is not closed here; only rs and
		// stmt are closed in finally.
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String whereIsNull = "";
		// Starts as WHERE and becomes and once the security-dialog filter has added its own where
		// clause, so later conditions join correctly.
		String sqlKeyword = "WHERE ";
	   	String sqlWhere="";
	   	// Column order differs from LOAD: NLDESCRIPTION comes before ENDESCRIPTION, flexfields is
	   	// not selected, and SYSTEMUSER_ID and TIMESTAMP come last. The reads below follow this
	   	// order.
	   	String sqlStatement = "select d.DIALOG_ID, d.CODE, d.NLDESCRIPTION, d.ENDESCRIPTION, d.GEDESCRIPTION, d.ACTIVE, d.GRIDONLY, d.DIALOGONLY, "
	   						+	"d.GARMENTSCAN, d.ORPACKSCAN, d.CONTAINERSCAN, d.CONFPRINTPREVIEW, d.RESIDENTIALITEMSCAN, d.FRDESCRIPTION, "
	   						+ 	"d.DKDESCRIPTION, d.SPDESCRIPTION, d.DIALOGTYPE, d.REPORTTYPE, d.REPORTSERVERCLUSTER_ID, "
	   						+ 	"d.DEFINEUSERINSTRUCTIONS,d.SYSTEMUSER_ID, d.TIMESTAMP "
	   						+ 	"from DIALOGS d ";
	   		// OnlySecurityDialogs keeps only dialogs that have rows in fieldsperdialog. The
	   		// condition is removed so getSQLWhere does not also treat it as a column filter.
	   		if(sc != null && sc.getConditionForField("OnlySecurityDialogs") != null)	{
	   			sqlStatement += ("where exists (select 1 from fieldsperdialog fpd where fpd.dialog_id = d.dialog_id) ");
	   			sqlKeyword = "and ";
	   			sc.removeCondition("OnlySecurityDialogs", 1, true, 9);
	   		}
	   		
	      	try{  	      		
	   			// Check of op IS NULL
	   			if (sc != null) {
		   			// reportClusterIsNull is likewise turned into a literal is-null test and
		   			// dropped from sc.
		   			SelectionCriteria.ConditionObject condObj = sc.getConditionForField(
		   																					"reportClusterIsNull");
					if (condObj != null) {
			   			whereIsNull = " REPORTSERVERCLUSTER_ID is null ";
			   			sc.removeCondition(condObj);
					}
	   			}
				sqlWhere = getSQLWhere(sc);
			   
		      	// Joins the pieces. Example: OnlySecurityDialogs plus reportClusterIsNull with no
		      	// other condition gives where exists (...) and REPORTSERVERCLUSTER_ID is null
		      	// order by CODE. With only reportClusterIsNull it gives WHERE
		      	// REPORTSERVERCLUSTER_ID is null order by CODE.
		      	if(sqlWhere!=null){
		      		sqlStatement += sqlKeyword + sqlWhere;
		      		if ((whereIsNull != null) && !whereIsNull.equals("")) {
		      			sqlStatement += "and " + whereIsNull;
		      		}
		      	} else {
		      		if ((whereIsNull != null) && !whereIsNull.equals("")) {
		      			sqlStatement += sqlKeyword + whereIsNull;
		      		}
		      	}
		      	sqlStatement += " order by CODE";
		      	stmt=con.prepareStatement(sqlStatement);
		      	// Bind variables exist only when getSQLWhere produced a clause; the hand-written
		      	// fragments have no placeholders.
		      	if(sqlWhere!=null)doBindVariables(stmt, sc);
		      	rs = stmt.executeQuery();
				Dialogs d;
				List<Dialogs> licensedDialogs = new ArrayList<Dialogs>();;
		   		// The licence list is fetched once per call, not once per row.
		   		if (bLicensedOnly)
		   			licensedDialogs =ServerMgr.getInstance().getDialogsPerPlant(plantID);
		      	int idx = 1;
		      	while(rs.next()){
		      		// idx is reset for each row because every row is read again from column 1.
		      		idx = 1;
		      		d = new Dialogs(rs.getLong(idx++));
		      		d.setCode(rs.getString(idx++));
		      		// In licensed mode these two codes are excluded even when they are licensed.
		      		if(bLicensedOnly && (d.getCode().equals("Presort") || d.getCode().equals("OutscanSort"))){
		      			continue;
		      		}
		      		// Unlicensed mode treats every row as allowed. Licensed mode starts at false,
		      		// and only a matching licence entry sets it.
		      		boolean bIsLicensed = !bLicensedOnly;
		      		if (bLicensedOnly) {
		      			Iterator it = licensedDialogs.iterator();
		   				while (it.hasNext()) {
		   					Dialogs dLic = (Dialogs) it.next();
		   					// The first matching entry wins and copies its demo flag, demo end
		   					// date and single-task flag onto the dialog.
		   					if ((dLic.getCode().equals(d.getCode())) 
		   							// any licensed Issue variant also licenses the generic Issue dialog of type 5
		   							|| ((d.getDialogType() == 5)
		   						    && (d.getCode().equals("Issue")) && (dLic.getCode().startsWith("Issue")))){
		   						bIsLicensed = true;
		   						d.setDemo(dLic.isDemo());
		   						d.setDemoEndDate(dLic.getDemoEndDate());
		   						d.setSingleTask(dLic.isSingleTask());
		   						break;
		   					}
		   				}  		   					  
		      		}
		      		// Rows that fail the licence check are skipped before their remaining columns
		      		// are read.
		      		if (bIsLicensed) { 	      			
			      		// Column 3 is NLDESCRIPTION and goes to description2, and column 4,
			      		// ENDESCRIPTION, goes to description, matching how store writes them.
			      		d.setDescription2(rs.getString(idx++));
			      		d.setDescription(rs.getString(idx++));    
			      		d.setDescription3(rs.getString(idx++));    
			      		// The Y/N columns are compared by calling equals on the fetched string, so
			      		// each must be non-null; any value other than Y reads as false.
			      		d.setActive(rs.getString(idx++).equals("Y"));
			      		d.setGridOnly(rs.getString(idx++).equals("Y"));
			      		d.setDialogOnly(rs.getString(idx++).equals("Y"));
			      		d.setGarmentscan(rs.getString(idx++).equals("Y"));
			      		d.setOrpackscan(rs.getString(idx++).equals("Y"));
			      		d.setContainerscan(rs.getString(idx++).equals("Y"));
			      		d.setConfPrintPreview(rs.getString(idx++).equals("Y"));
			      		d.setResidentialItemScan(rs.getString(idx++).equals("Y"));
			      		d.setDescription4(rs.getString(idx++));
			      		d.setDescription5(rs.getString(idx++));    
			      		d.setDescription6(rs.getString(idx++));     
			      		d.setDialogType(rs.getInt(idx++));
			      		d.setReportType(rs.getInt(idx++));
			      		// wasNull tells an empty cluster key apart from id 0; only a real key
			      		// creates a ReportServerCluster holding just that id.
			      		long id = rs.getLong(idx++);
			      		if (!rs.wasNull()){
			      			d.setReportServerCluster(new ReportServerCluster(id));
			      		}
			      		d.setDefineUserInstructions(rs.getInt(idx++));
			    		// The user id is set only when present; otherwise the object keeps its
			    		// default.
			    		id = rs.getLong(idx++);
			      		if (!rs.wasNull()){
			      			d.setSystemUserID(id);
			      		}
			      		d.setTimestamp(rs.getTimestamp(idx++));
			      		
			      		// Set current language description
			      		
			      		String desc=pdDescriptionObject.getDescription(d.getID(), getSession().getCurrentLanguage().getID());
			      		// Only a non-empty description in the session language is added to the
			      		// dialog.
			      		if(desc!=null && !desc.equals("")){
			      				d.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), desc));
			      		}
			      		
			      		dataArray.add(d);

		      		}
		      	}
		    }catch (Exception e) {
		    	ExceptionHandlerServer.handle(e);   
		    }  
	      	finally{
	      		try{
	      			DbUtils.close(rs, stmt);
	      		} catch (Exception e) {
	      			ExceptionHandlerServer.handle(e);
	      		}
	      	}
	      	return dataArray;
	    }
	/**
	 * Fills obj from a statement the caller prepared from LOAD. The caller owns that statement, so
	 * only the result set is closed here.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Dialogs obj) throws Exception{
    	
    	Dialogs d = obj;
    	int idx = 1;
    	// After binding the key, idx is 2, which is also the result column of code, since column 1
    	// is dialog_id. The same counter then walks the remaining columns.
    	stmt.setLong(idx++, d.getID());
    	
    	ResultSet rs = null;
    	try{
	    	rs = stmt.executeQuery();
	    	// No row means the id is unknown, and NO_DATA_FOUND is raised.
	    	if(!rs.next())throw new SQLException ("","",ExceptionHandlerServer.NO_DATA_FOUND);			
	    	
	    	d.setCode(rs.getString(idx++));
	    	// Here ENDESCRIPTION goes to description and NLDESCRIPTION to description2, following
	    	// the LOAD column order.
	    	d.setDescription(rs.getString(idx++));
	    	d.setDescription2(rs.getString(idx++));
	    	d.setDescription3(rs.getString(idx++));
	    	d.setActive(rs.getString(idx++).equals("Y"));
	    	d.setGridOnly(rs.getString(idx++).equals("Y"));
	    	d.setDialogOnly(rs.getString(idx++).equals("Y"));
	    	d.setGarmentscan(rs.getString(idx++).equals("Y"));
	    	d.setOrpackscan(rs.getString(idx++).equals("Y"));
	    	d.setContainerscan(rs.getString(idx++).equals("Y"));
	    	d.setConfPrintPreview(rs.getString(idx++).equals("Y"));
	    	d.setResidentialItemScan(rs.getString(idx++).equals("Y"));
	    	// Unlike getCollection, a null user id is read as 0 here, because getLong returns 0
	    	// for SQL NULL.
	    	d.setSystemUserID(rs.getLong(idx++));
	    	d.setTimestamp(rs.getTimestamp(idx++));
	    	d.setDescription4(rs.getString(idx++));
	    	d.setDescription5(rs.getString(idx++));
	    	d.setDescription6(rs.getString(idx++));
	    	d.setDialogType(rs.getInt(idx++));
	    	d.setReportType(rs.getInt(idx++));
	    	// The cluster is explicitly cleared when the column is null, so a reload overwrites
	    	// any cluster set earlier on obj.
	    	long id = rs.getLong(idx++);
	    	if (rs.wasNull())
	    		d.setReportServerCluster(null);
	    	else
	    		d.setReportServerCluster(new ReportServerCluster(id));
    		d.setDefineUserInstructions(rs.getInt(idx++));
    		// Comparing with the Y literal first means a null flexfields column reads as false.
    		d.setFlexFields("Y".equals(rs.getString(idx++)));
	    	// Set current language description
			String desc=pdDescriptionObject.getDescription(d.getID(), getSession().getCurrentLanguage()
					.getID());

			if(desc!=null && !desc.equals("")){
				d.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), desc));
			}

	    	
    	} finally{
    		DbUtils.close(rs);
    	}
    }
	/**
	 * Takes the next DIALOGS id, binds it first and sets it on obj, so obj already carries the new
	 * id when execute runs. The remaining values follow the CREATE column order. This method does
	 * not write descriptions to DIALOGS_DESC.
	 */
	@Override
	public long create(PreparedStatement stmt, Dialogs obj, long sysUserID) throws Exception{
		Dialogs d = obj;
		long id = 0;
		// Get next set of id's
		id=getTableNextID("DIALOGS");
		
    	int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);
		stmt.setString(idx++, d.getCode()); 
		stmt.setString(idx++, d.getDescription());
		stmt.setString(idx++, d.getDescription2()); 
		stmt.setString(idx++, d.getDescription3()); 
		stmt.setString(idx++, d.isActive() ? "Y":"N"); 
		stmt.setString(idx++, d.isGridOnly()? "Y":"N"); 
		stmt.setString(idx++, d.isDialogOnly()? "Y":"N"); 
		stmt.setString(idx++, d.isGarmentscan()? "Y":"N"); 
		stmt.setString(idx++, d.isOrpackscan()? "Y":"N"); 
		stmt.setString(idx++, d.isContainerscan()? "Y":"N"); 
		stmt.setString(idx++, d.isConfPrintPreview()? "Y":"N"); 
		stmt.setString(idx++, d.isResidentialItemScan()? "Y":"N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
		stmt.setString(idx++, d.getDescription4());
		stmt.setString(idx++, d.getDescription5());
		stmt.setString(idx++, d.getDescription6());
		stmt.setInt(idx++, d.getDialogType());
		stmt.setInt(idx++, d.getReportType());
		if (d.getReportServerCluster() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, d.getReportServerCluster().getID());
		stmt.setInt(idx++, d.getDefineUserInstructions());
		stmt.setString(idx++, d.isFlexFields() ? "Y":"N"); 
		
		
    	stmt.execute();
    	// The returned id is the same value now held by obj.
    	return id;
	}
   /**
    * Marks every dialog whose id is not in idList as inactive, or every dialog when idList is null
    * or empty, then commits. Each dialog is reloaded through load, its active flag is cleared, and
    * it is written back through store.
    */
   @Override
   public void setDialogsToInactive(ArrayList idList) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = null; 
			// Elements must be Long. They are joined as literal numbers into a not in list; for
			// example, ids 4, 7 and 9 give select dialog_id from dialogs where not dialog_id in (
			// 4,7,9 ).
			if (idList != null && idList.size() > 0){
				sqlStatement = "select dialog_id from dialogs where not dialog_id in ( ";
				boolean first = true;
				Iterator it = idList.iterator();
				while (it.hasNext()) {
					Long l = (Long) it.next();
					if (first){
						first = false;
						sqlStatement += l.toString();
					}else{
						sqlStatement += "," + l.toString();
					}
				}
				sqlStatement += " )";
				// The built statement is only written to the log through handleWithLogOnly; this
				// call throws nothing.
				ExceptionHandlerServer.handleWithLogOnly(new Exception("PDDialogs.setDialogsToInactive"), "SQL=" + sqlStatement);
			} else{
				sqlStatement = "select dialog_id from dialogs ";
				
			}

			stmt=con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			long id = 0;
			while (rs.next()){
				id = rs.getLong(1);
				Dialogs diag= new Dialogs(id);
				load(diag);
				diag.setActive(false);
				store(diag);
			}
			
			// The commit follows the whole loop, after every listed dialog has been stored.
			Transaction.commit();

	     } catch (Exception e) {
	         ExceptionHandlerServer.handle(e);
	     }
	     finally {
	            DbUtils.close(rs, stmt);

	     }
		return;	    	
   }

	/**
	 * Lists each dialog that has at least one predefined report; distinct collapses dialogs joined
	 * to several reports. The session-language description comes from a correlated subquery on
	 * DIALOGS_DESC, bound to the current language id.
	 */
	@Override
	public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException{
		//get all dialogs  code, endescription, id from DIALOGS where dialog is linked to a predefined report.
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Dialogs> al = new ArrayList<Dialogs>();
		try{
			String sqlStatement = "select distinct d.DIALOG_ID, d.CODE, d.ENDESCRIPTION, d.NLDESCRIPTION, d.GEDESCRIPTION, d.FRDESCRIPTION, d.DKDESCRIPTION, d.SPDESCRIPTION, (select DESCRIPTION from DIALOGS_DESC where DIALOG_ID = d.DIALOG_ID and LANGUAGE_ID = ?), " +
				"d.DIALOGTYPE, d.REPORTTYPE, ACTIVE, ORPACKSCAN, CONFPRINTPREVIEW, DEFINEUSERINSTRUCTIONS from DIALOGS d, PREDEFINEDREPORT r where d.DIALOG_ID = r.DIALOG_ID order by d.CODE";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				Dialogs dlg = new Dialogs();
				dlg.setID(rs.getLong(idx++));
				dlg.setCode(rs.getString(idx++));
				// Columns 3 to 8 are ENDESCRIPTION through SPDESCRIPTION in select order, assigned
				// to description and then description2 to description6.
				dlg.setDescription(rs.getString(idx++));
	      		dlg.setDescription2(rs.getString(idx++));
	      		dlg.setDescription3(rs.getString(idx++));
	      		dlg.setDescription4(rs.getString(idx++));
	      		dlg.setDescription5(rs.getString(idx++));
	      		dlg.setDescription6(rs.getString(idx++));
	      		// Set current language description
	      		
	      		String desc=rs.getString(idx++);
	      		if(desc!=null && !desc.equals("")){
	      				dlg.addDescription( new DescriptionObject(' ', getSession().getCurrentLanguage(), desc));
	      		}
	      		dlg.setDialogType(rs.getInt(idx++));
	      		dlg.setReportType(rs.getInt(idx++));
	      		// The flags compare against the Y literal first, so null columns read as false.
	      		dlg.setActive("Y".equals(rs.getString(idx++)));
	      		dlg.setOrpackscan("Y".equals(rs.getString(idx++)));
	      		dlg.setConfPrintPreview("Y".equals(rs.getString(idx++)));
	      		dlg.setDefineUserInstructions(rs.getInt(idx++));
				al.add(dlg);
			}

		} catch (Exception e) {
       		ExceptionHandlerServer.handle(e);
		}

		finally {
        	DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns null for a non-positive id rather than an empty list. Otherwise lists the reports
	 * linked to the dialog, sorted by report file name, each carrying a new Dialogs with the given
	 * id and its code.
	 */
	@Override
	public ArrayList getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException{
		if (dialogID <= 0) {return null;}
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
				
		// If the module check throws, the error is logged and the flag stays false, so the packing
		// report stays hidden.
		boolean hasLoadOptimizer = false;
		try{
			hasLoadOptimizer = AppServer.getInstance().hasModule("LOADOPTIMIZER");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Generate_packing"));
		}
		
		try{
			String sqlStatement = "select PR.PREDEFINEDREPORT_ID, PR.RPTFILENAME, PR.ENDESCRIPTION, PR.NLDESCRIPTION, PR.GEDESCRIPTION, D.CODE from PREDEFINEDREPORT PR, DIALOGS D where PR.DIALOG_ID = D.DIALOG_ID AND PR.DIALOG_ID = ? order by PR.RPTFILENAME ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dialogID);
			rs = stmt.executeQuery();
			
			
			
			while (rs.next()) {
				PredefinedReport reportSettings = new PredefinedReport();
				reportSettings.setID(rs.getLong(1));
				reportSettings.setRptFileName(rs.getString(2));
				reportSettings.setEnDescription(rs.getString(3));
				reportSettings.setNlDescription(rs.getString(4));
				reportSettings.setGeDescription(rs.getString(5)); 
				reportSettings.setDialogs(new Dialogs(dialogID));
				reportSettings.getDialogs().setCode(rs.getString(6));
				// OptimizedLoadPackingDoc is listed only when the LOADOPTIMIZER module is present;
				// the empty branch skips it.
				if ((!hasLoadOptimizer)&& (reportSettings.getRptFileName().equals("OptimizedLoadPackingDoc"))){
				} else {
					al.add(reportSettings);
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
	
  	/**
  	 * Maps a criteria property name to its DIALOGS column for where clauses. Matching is
  	 * case-sensitive, and only reporttype accepts both cases. code maps to D.CODE, the table alias
  	 * used by the dialog queries. Any other name throws IllegalArgumentException.
  	 */
  	@Override
  	public String getDBColumnByProperty(String property){
  		if (property.equals("active")) {
  			return "active";
  		}
  		if (property.equals("code")) {
  			return "D.CODE";
  		}
  		if (property.equals("confprintpreview")) {
  			return "CONFPRINTPREVIEW";
  		}
  		if (property.equals("DIALOGTYPE")) {
  			return "DIALOGTYPE";
  		}
  		if (property.equals("reporttype") || property.equals("REPORTTYPE")) {
  			return "REPORTTYPE";
  		}
  		if (property.equals("REPORTSERVERCLUSTER_ID")) {
  			return "REPORTSERVERCLUSTER_ID";
  		}
  		if (property.equals("NLDESCRIPTION")) {
  			return "NLDESCRIPTION";
  		}
		if (property.equals("ENDESCRIPTION")) {
			return "ENDESCRIPTION";
		}
		if (property.equals("FRDESCRIPTION")) {
			return "FRDESCRIPTION";
		}
  		if (property.equals("GEDESCRIPTION")) {
  			return "GEDESCRIPTION";
  		}
  		if (property.equals("DKDESCRIPTION")) {
  			return "DKDESCRIPTION";
  		}
  		if (property.equals("DEFINEUSERINSTRUCTIONS")) {
  			return "DEFINEUSERINSTRUCTIONS";
  		}
  		if (property.equals("FLEXFIELDS")) {
  			return "FLEXFIELDS";
  		}
  		else throw new IllegalArgumentException("Wrong property : " + property);
 
  	}

   /**
    * Chooses which DIALOGS description column to read, based on the language of the plant of the
    * session's business unit. It stays ENDESCRIPTION when there is no session, no business unit, a
    * non-positive unit id, no matching row, or an unlisted code.
    */
   @Override
   public String getDescriptionType() throws ServerArchipelException{
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		String descriptionLanguage = "ENDESCRIPTION";

		if (getSession() != null){
			if(getSession().getCurrentBusinessUnit() != null) {
				if(getSession().getCurrentBusinessUnit().getID() > 0){
					try{
						Connection con = Transaction.getConnection();
						String sqlStatement = "SELECT L.CODE " +
							  			"FROM BUSINESSUNIT BU, PLANT P, LANGUAGES L \n" +
							  			"WHERE BU.BUSINESSUNIT_ID = ? " +
							  			"AND BU.PLANT_ID = P.PLANT_ID " +
							  			"AND P.LANGUAGE_ID = L.LANGUAGE_ID ";
						
						stmt = con.prepareStatement(sqlStatement);
						stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
						String lCode = null; 
						rs = stmt.executeQuery();
						
						if (rs.next()){
							// Only the first two characters of the language code count. For
							// example, a code starting with FR selects FRDESCRIPTION, and one
							// starting with DA selects DKDESCRIPTION.
							lCode = rs.getString(1).substring(0,2);
							if (lCode != null) {
								switch(lCode){
									case "EN" : descriptionLanguage = "ENDESCRIPTION";
									break;
									case "NL" : descriptionLanguage = "NLDESCRIPTION";
									break;
									case "DE" : descriptionLanguage = "GEDESCRIPTION";
									break;
									case "FR" : descriptionLanguage = "FRDESCRIPTION";
									break;
									case "DA" : descriptionLanguage = "DKDESCRIPTION";
									break;
									case "SP" : descriptionLanguage = "SPDESCRIPTION";
									break;
									default : descriptionLanguage = "ENDESCRIPTION";
									break;
					
								}
								
							}
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					
					finally{
						DbUtils.close(rs, stmt);
					}
				}
			}
		}

		return descriptionLanguage;

	}
	
	/**
	 * Lists the dialogs the current system user can reach through the menus of its user group,
	 * leaving out menu groups and menu items the group has set invisible. Descriptions come from
	 * the column chosen by getDescriptionType.
	 */
	@Override
	public ArrayList<Dialogs> getDialogsForComboBox(SelectionCriteria sc) throws ServerArchipelException{		
				
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Dialogs> al = new ArrayList<Dialogs>();
		
		String descriptionLanguage = "ENDESCRIPTION";
		descriptionLanguage = getDescriptionType();
		
		String sqlWhere = "";
		try{		
	      	
			// With no criteria, a dialog must also have an abslogprocessjob in the plant of a
			// business unit linked to the user group. When sc is given, this test is dropped and
			// the criteria apply instead.
			String sqlStatement = " select distinct d.dialog_id, d.code, d.nldescription, d.endescription, d.gedescription, " +
					"d.frdescription, d.dkdescription, d.spdescription\n" +
					"from   dialogs d, usergroup ug, systemuser su, menusperusergroup mu, menu m, menugroup mg,\n" +
					"       menuitem mi, businessunitsperusergroup buperu, businessunit bu\n" +
					"where  not exists (select 1\n" +
					"        from   menugroupsperusergroup msg\n" +
					"        where  msg.usergroup_id = mu.usergroup_id\n" +
					"        and    msg.menugroup_id = mg.menugroup_id\n" +
					"        and    msg.visible = 'N')\n" +
					"and    not exists (select 1\n" +
					"        from   accessrightsperusergroup arug\n" +
					"        where  arug.usergroup_id = mu.usergroup_id\n" +
					"        and    arug.menuitem_id = mi.menuitem_id\n" +
					"        and    arug.visible = 'N')\n" +
					"and    su.usergroup_id = ug.usergroup_id\n" +
					"and    su.systemuser_id = ?\n" +
					"and    mu.usergroup_id = ug.usergroup_id\n" +
					"and    mu.menu_id = m.menu_id\n" +
					"and    mg.menu_id = m.menu_id\n" +
					"and    mi.menugroup_id = mg.menugroup_id\n" +
					"and    d.dialog_id = mi.dialog_id\n" +
					"and    buperu.usergroup_id = ug.usergroup_id\n" +
					"and    buperu.businessunit_id = bu.businessunit_id\n"+
					(sc==null? "and    exists (select 1 from abslogprocessjob j where j.dialog_id = d.dialog_id and bu.plant_id = j.Plant_Id )":"");
			
			sqlWhere = getSQLWhere(sc);
		   	if(sqlWhere!=null) sqlStatement += (" and "+  sqlWhere);   
			stmt=con.prepareStatement(sqlStatement);
			// Parameter 1 is the user id, so the criteria bind from index 2.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			if(sqlWhere!=null)doBindVariables(2, stmt, sc);

		   	rs = stmt.executeQuery();
			while (rs.next()) {
				Dialogs dlg = new Dialogs();
				dlg.setID(rs.getLong(1));
				dlg.setCode(rs.getString(2));
				// The description column is read by name, which is why the select lists every
				// language column.
				dlg.setDescription(rs.getString(descriptionLanguage));
				al.add(dlg);
			}	
			
		} catch (Exception e) {
       		ExceptionHandlerServer.handle(e);
		}

		finally {
        	DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Lists the active dialogs of one dialog type. Each description comes from
	 * getDialogDescription for the session language code, which costs one extra query per row.
	 */
	@Override
	public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException{		
		
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Dialogs> al = new ArrayList<Dialogs>();
		try{		
	      	
				
				String sqlStatement = "select d.dialog_id, d.code\n" +
							"  from dialogs d\n" +
							" where d.dialogtype = ?\n" +
							"   and d.active = 'Y'";
				stmt=con.prepareStatement(sqlStatement);
				stmt.setInt(1,type);
				
				rs = stmt.executeQuery();
				while (rs.next()) {
					Dialogs dlg = new Dialogs();
					dlg.setID(rs.getLong(1));
					dlg.setCode(rs.getString(2));
					dlg.setDialogType(type);
					dlg.setDescription(getDialogDescription(Transaction.getConnection(), 
													getSession().getCurrentLanguage().getCode(),
					        						dlg.getID()));
					al.add(dlg);
				}
				
			
		} catch (Exception e) {
       		ExceptionHandlerServer.handle(e);
		}

		finally {
        	DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Lists the active web menu dialogs of active web menu groups, each wrapped in a WebMenuDialog
	 * whose Dialogs holds only the type and a display description.
	 */
	@Override
	public ArrayList getAllWebDialogsForComboBox() throws ServerArchipelException{		
		
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try{		
	      	
				
				String sqlStatement = "select wmd.webmenudialog_id, dlg.dialogtype, " +
										"            (SELECT wmdd.description\n" +
										"              FROM webmenudialog_desc wmdd\n" +
										"              WHERE wmdd.webmenudialog_id = wmd.webmenudialog_id\n" +
										"              AND wmdd.language_id = ?),\n " +
										"\tdlg.endescription,\n" +
										"       (SELECT wmgd.description\n" +
										"          FROM webmenugroup_desc wmgd\n" +
										"         WHERE wmgd.webmenugroup_id = wmg.webmenugroup_id\n" + 
										"           AND wmgd.language_id = ?)\n" +
										"  from webmenudialog wmd\n" +
										"  join dialogs dlg\n" +
										"    on dlg.dialog_id = wmd.dialog_id , webmenugroup wmg\n" +
										"where wmd.webmenugroup_id = wmg.webmenugroup_id\n" +
										"and wmg.active = 'Y' \n" + 
										"and wmd.active = 'Y' ";
				stmt=con.prepareStatement(sqlStatement);
				
				stmt.setLong(1, getSession().getCurrentLanguage().getID());
				// Both language placeholders take the same current language id.
				stmt.setLong(2, getSession().getCurrentLanguage().getID());
				
				rs = stmt.executeQuery();
				while (rs.next()) {
					WebMenuDialog dlg = new WebMenuDialog();
					dlg.setID(rs.getLong(1));
					dlg.setDialog(new Dialogs());
					dlg.getDialog().setDialogType(rs.getInt(2));
					// The web menu description in the session language wins; when it is null, the
					// dialog's ENDESCRIPTION is used.
					String desc = rs.getString(3);
					if ( rs.wasNull()){
						dlg.getDialog().setDescription(rs.getString(4));	
					} else {
						dlg.getDialog().setDescription(desc);
					}
					// A group description, when present, is appended in brackets; for example,
					// Receive in group Inbound becomes Receive (Inbound).
					desc = rs.getString(5);
					if (!rs.wasNull()){
						dlg.getDialog().setDescription(dlg.getDialog().getDescription() + " (" + desc + ")");
					}
					al.add(dlg);
				}
				
			
		} catch (Exception e) {
       		ExceptionHandlerServer.handle(e);
		}

		finally {
        	DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns a dialog's description for a language code, using the caller's connection. The first
	 * two characters of langCode pick the column, and nvl falls back to ENDESCRIPTION when that
	 * column is null; codes other than DK, FR, DE and NL always get ENDESCRIPTION. Example: NL_BE
	 * reads nldescription, or endescription if that is null. Returns an empty string when no row
	 * matches.
	 */
	@Override
	public String getDialogDescription(Connection con, String langCode, long dialogID) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select case (substr(?, 1, 2))\n" +
					"         when 'DK' then nvl(d.dkdescription, d.endescription)\n" +
					"         when 'FR' then nvl(d.frdescription, d.endescription)\n" +
					"         when 'DE' then nvl(d.gedescription, d.endescription)\n" +
					"         when 'NL' then nvl(d.nldescription, d.endescription)\n" +
					"         else d.endescription\n" +
					"       end DESCRIPTION\n" +
					"  from dialogs d\n" +
					" where d.dialog_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, langCode);
			stmt.setLong(2, dialogID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
		
		finally {
	    	DbUtils.close(rs, stmt);
		}
		return "";	
	}

	/**
	 * Replaces obj's description list with all DIALOGS_DESC rows for its id. A SQLException is
	 * only logged, and the list is then set to null.
	 */
	@Override
	public void loadDetails(Dialogs obj) throws ServerArchipelException{      
		
		Dialogs dialog;
		
		dialog = obj;
		ArrayList descriptions = null;
		
		try {
			descriptions = (ArrayList) pdDescriptionObject.loadDescriptions(dialog.getID());
		} catch (SQLException s) {
			ExceptionHandlerServer.handleWithLogOnly(s, s.getMessage());
		}
				
		dialog.setAllDescriptions(descriptions);		
	}
	
	/**
	 * Finds a dialog by code, filling only id, flexfields and code. Returns null when no row
	 * matches, and takes the first row if several share the code.
	 */
	@Override
	public Dialogs getDialogForCode(String code) throws ServerArchipelException{
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		Dialogs dialog = null;
		try{
			
			Connection con = Transaction.getConnection();
			String sqlStatement = "SELECT D.DIALOG_ID, D.FLEXFIELDS " +
					"  FROM DIALOGS D " +
					" WHERE D.CODE = ? ";
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()){
				dialog = new Dialogs(rs.getLong(1));
				dialog.setFlexFields("Y".equals(rs.getString(2)));
				dialog.setCode(code);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return dialog;		
	}
	
	/**
	 * Returns the code for an id, or an empty string when the id is unknown.
	 */
	@Override
	public String getDialogCode(long dialogID) throws ServerArchipelException{
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		String code = "";
		try{
			
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CODE from DIALOGS where DIALOG_ID= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dialogID);
			rs = stmt.executeQuery();
			if (rs.next()){
				code = rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return code;		
	}
	
	/**
	 * Copies the demo flag, demo end date and single-task setting from the first licence entry for
	 * the session plant that matches the dialog, using the same Issue rule as getCollection. With
	 * no match, the dialog is left unchanged. The dialog's code and type must already be set.
	 */
	@Override
	public void loadInfoFromLicense(Dialogs dialog){
		List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
		for (Dialogs dialogFromLicense : licensedDialogs) {
			if ((dialogFromLicense.getCode().equals(dialog.getCode())) 
					// any licensed Issue variant also licenses the generic Issue dialog of type 5
					|| ((dialog.getDialogType() == 5)
				    && (dialog.getCode().equals("Issue")) && (dialogFromLicense.getCode().startsWith("Issue")))){
				dialog.setDemo(dialogFromLicense.isDemo());
				dialog.setDemoEndDate(dialogFromLicense.getDemoEndDate());
				dialog.setSingleTask(dialogFromLicense.isSingleTask());
				break;
			}
		} 
	}	
}
