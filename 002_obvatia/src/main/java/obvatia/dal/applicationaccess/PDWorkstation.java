/*
 * Maps rows of the WORKSTATION table to Workstation objects over JDBC and answers many narrower
 * workstation queries. The instance initializer gives the PersistenceDelegate base class its
 * CREATE, STORE, LOAD and REMOVE statements. create and store bind Workstation fields in the
 * column order of CREATE and STORE, and loadInfo reads them back in the column order of LOAD, so a
 * column added to one statement must go in at the same position in the matching method. The create
 * and store hooks save the workstation's child collections and HF reader configuration after the
 * main row is written, and loadDetails loads those collections and the referenced objects back.
 * The other methods run their own SQL on the connection from Transaction.getConnection for count
 * totals, order-label quantities, signal lights, UHF monitor graphs and print settings, and pass
 * SQL failures to ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPrinter;
import obvatia.bl.delivery.District;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.DTOOrLabelsPerWorkstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.WorkstationBoxPosition;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.bl.scan.SignalLightsSet;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.bl.session.AppServer;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.scan.IPDWorkstationSpecialScans;
import obvatia.dal.uhf.IPDHFReaderConfiguration;
import obvatia.dto.pa.PAPrinterDTO;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for the Workstation class.
 */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> implements IPDWorkstation {
	
	/**
	 * Looks up the default plant department for a new workstation; its only use is in
	 * actionsBeforeCreatePO.
	 */
	private IPDPlantDepartment pdPlantDepartment;
	
	/**
	 * Turns a last-used special scan ID into a full SpecialScan object in
	 * getWorkstationForSpecialScan, where loadInfo would only build an ID-only SpecialScan.
	 */
	private IPDWorkstationSpecialScans pdWorkstationSpecialScans;
	
	/**
	 * Handles the HF reader configuration, which is kept apart from the generic child collections:
	 * it is found in loadDetails and updated in actionsAfterStorePO when it already has an ID.
	 */
	private IPDHFReaderConfiguration pdHFReaderConfiguration;
	
	/**
	 * The column order fixes the indexes 1 to 5 that getCountInfo reads: count date, batch total,
	 * day total, current batch number, current batch weight.
	 */
	private final String LOAD_COUNT_INFO = "select COUNTDATE, BATCHTOTAL, DAYTOTAL, CURRENTBATCHNO, CURRENTBATCHWEIGHT from WORKSTATION where WORKSTATION_ID = ? ";
	
	/**
	 * Positions 1 to 8 are bound in updateCountInfo. The workstation ID is the last one, in the
	 * WHERE clause, and SYSTEMUSER_ID and TIMESTAMP are stamped on each count update.
	 */
	private final String STORE_COUNT_INFO = "update WORKSTATION set COUNTDATE=?,BATCHTOTAL=?,DAYTOTAL=?,SYSTEMUSER_ID=?,TIMESTAMP=?,CURRENTBATCHNO=?,CURRENTBATCHWEIGHT=? where WORKSTATION_ID=? ";

	
	{
		// The insert has 24 placeholders, then the literal zeros for DAYTOTAL and BATCHTOTAL, then
		// 84 more placeholders. create binds its 108 values in this column order, from
		// workstation_id to printStrapLabel, so a new column needs a placeholder here, a changed
		// count in the matching getParams call and a binding at the same position in create. The
		// day and batch totals of a new workstation start at zero because they are never bound.
		CREATE = new StringBuilder(
		"insert into WORKSTATION (workstation_id, plant_id, code, ").append(
		" description, delnoterecemployeeno \t, businessunit_id, delnotehistoryconsult, ").append(
		"delnoteallowallproducts, delnoteaddforcounting, delnoteaddfromdelstd, datelastused ").append(
		"\t, delnoterecordweight, weighchangepast, weighchangedate, weighcreateinpastweek, weighrecemployeeno, weighsoil ").append(
		"\t, weighonlyprocessing, plantdepartment_id, automaticaddprefix, touchscreenconnected, startclientmaximized, systemuser_id ").append(
		"\t, timestamp, DAYTOTAL,BATCHTOTAL,addoutscans, outscanpoolitems, confirmclosingclient, printorderform, allowscancontainers ").append(
		"\t, allowfreeofchargedelivery, keyboardscannerattached, PRINTCONTAINERSTICKER, multireadscannerattached, createdelscanatinscan  ").append(
		", currentbatchno, currentbatchweight, timezone, delnoteprintandprocess, defaultdeptno, defaultweighingcategcode, printCrSticker, ").append(
		"FinalizeDeliveryNote , stockroom_id, delnoteallowdelvariations, putUpDocuments,").append(
		"ipaddress, portnumber, outscanorpacks, copydelnote, delnoteallplantdepartments, signallightsset_id, ").append(
		"specificreportservercluster_id, confirmmultireadscans , tagvalidationinterval, tagvalidationmaxbatchsize, ").append(
		"minimumtimestabletagcount, multireadoperationmode, lastspecialscans_id, specialscanstartup, digitaloutputportnumber, ").append(
		"digitaloutputcardnumber, digitaloutputchannelnumber , socketprotocol, garmentBatchScan, cgptablenumber, cgpdistrict_id, ").append(
		"cgphicare, cgpboxvolume, cgphicarenrofboxes, cgpweightlevelmin, cgpweightlevelmax, cgpsoilreceiving, cgpcleansortscandlg, ").append(
		"cgproutecollection, cgpsealscandlg, cgpsealoutscandlg , closeBatch, printSortList, printClientDeliveryNote, printCompiledDelList, ").append(
		"printCustomerSticker, deleteproductfromcpl, deletecirculatinginv, UHFCLEARSCREENDELAYTIME  ").append(
		", imageSize, webCamDriverName, webCamDeviceName, preferenceOpenLastUsed, UNATTENDEDUHFSCANSTATION, SHOWATUHFMONITOR, UHFCONCENTRATOR_ID, ").append(
		"UNATTENDEDSCANTRANSACTTYPE_ID, unattendedkntscantranstype_id, ProductionProcessBuffer_ID ").append(
		"\n , rsSortingIPAddress, rsSortingPortNumber, rsSortingRackNumber, rsSortingErrorBoxNumber, autoCloseReportScr, delnoteallowaddproducts, plcIPAddress, plcPortNumber  ").append(
		", hideMPDNCancelButton, hideMPDNEmailButton, hideMPDNAssignButton, LOCALPRINTSERVER_ID, autoPrintCntSticker, printStrapLabel) values (").append(
		getParams(24)).append(",0,0,").append(getParams(84)).append(") ").toString();

		// Sets the same columns as CREATE except workstation_id and the two totals, and takes
		// workstation_id last for the WHERE clause. store follows this SET list position by
		// position, so the two must change together. COUNTDATE, DAYTOTAL and BATCHTOTAL are not
		// written here; updateCountInfo keeps them.
		STORE = "update WORKSTATION set plant_id = ?, code = ?, description = ?,  \tdelnoterecemployeeno = ?, " +
		"businessunit_id = ?, delnotehistoryconsult = ?, delnoteallowallproducts = ?, delnoteaddforcounting = ?, " +
		"delnoteaddfromdelstd = ?,  \tdatelastused = ?, delnoterecordweight = ?, weighchangepast = ?, weighchangedate = ?, " +
		"weighcreateinpastweek = ?, weighrecemployeeno = ?,  \tweighsoil = ?, weighonlyprocessing = ?, " +
		"plantdepartment_id = ?, automaticaddprefix = ?, touchscreenconnected = ?, startclientmaximized = ?,  \t" +
		"systemuser_id = ?, timestamp = ?, addoutscans = ?, outscanpoolitems = ?, confirmclosingclient = ?, printorderform = ?,  \t" +
		"allowscancontainers = ?, allowfreeofchargedelivery = ?, keyboardscannerattached = ?, PRINTCONTAINERSTICKER = ? " +
		",  multireadscannerattached = ?, createdelscanatinscan = ?, currentbatchno = ?, currentbatchweight = ?, timezone = ? , delnoteprintandprocess = ?, " +
		" defaultdeptno = ? , defaultweighingcategcode = ?, printCrSticker = ? , FinalizeDeliveryNote = ?, stockroom_id = ?, delnoteallowdelvariations = ?, putUpDocuments = ? , ipaddress = ?, portnumber = ?, outscanorpacks = ?, copydelnote = ?, delnoteallplantdepartments = ?, " +
		" signallightsset_id = ?, specificreportservercluster_id = ?, confirmmultireadscans = ? " +
		" , tagvalidationinterval = ?, tagvalidationmaxbatchsize = ?, minimumtimestabletagcount = ?, multireadoperationmode = ?, lastspecialscans_id = ?, specialscanstartup = ?, digitaloutputportnumber = ?, " +
		" digitaloutputcardnumber = ?, digitaloutputchannelnumber = ?, socketprotocol = ?, garmentBatchScan = ?," +
		" cgptablenumber = ?, cgpdistrict_id = ?, cgphicare = ?, cgpboxvolume = ?, cgphicarenrofboxes = ?, " +
		" cgpweightlevelmin = ?, cgpweightlevelmax = ?, cgpsoilreceiving = ?, cgpcleansortscandlg = ?, cgproutecollection = ?, cgpsealscandlg = ?, cgpsealoutscandlg = ?, " +
		" closeBatch = ?, printSortList = ?, printClientDeliveryNote = ?, printCompiledDelList = ?, printCustomerSticker = ?, deleteproductfromcpl = ?, deletecirculatinginv = ?, " +
		"UHFCLEARSCREENDELAYTIME = ? , imageSize = ?, webCamDriverName = ?, webCamDeviceName = ?, preferenceOpenLastUsed = ?," +
		" UNATTENDEDUHFSCANSTATION = ?, SHOWATUHFMONITOR = ?, UHFCONCENTRATOR_ID = ?, UNATTENDEDSCANTRANSACTTYPE_ID = ?, unattendedkntscantranstype_id = ?, ProductionProcessBuffer_ID = ? " +
		", rsSortingIPAddress = ?, rsSortingPortNumber = ?, rsSortingRackNumber = ?, rsSortingErrorBoxNumber = ?, autoclosereportscr = ?, delnoteallowaddproducts = ?, plcIPAddress = ?, plcPortNumber = ? " +
		", hideMPDNCancelButton = ?, hideMPDNEmailButton = ?, hideMPDNAssignButton = ?, LOCALPRINTSERVER_ID = ?, autoPrintCntSticker = ?, printStrapLabel = ?  where workstation_id = ? ";

		// Returns workstation_id first and the stored fields after it. Its order differs from
		// CREATE in places: ipaddress and portnumber come before putUpDocuments, and
		// operatingsystem, osarchitecture and maxmemory are read here even though create and store
		// never write them. loadInfo follows this order, not CREATE's.
		LOAD = new StringBuilder()
		.append("select workstation_id, plant_id, code, description, delnoterecemployeeno ")
		.append("\t, businessunit_id, delnotehistoryconsult, delnoteallowallproducts, delnoteaddforcounting, delnoteaddfromdelstd, datelastused ")
		.append("\t, delnoterecordweight, weighchangepast, weighchangedate, weighcreateinpastweek, weighrecemployeeno, weighsoil ")
		.append("\t, weighonlyprocessing, plantdepartment_id, automaticaddprefix, touchscreenconnected, startclientmaximized, systemuser_id ")
		.append("\t, timestamp, addoutscans, outscanpoolitems, confirmclosingclient, printorderform, allowscancontainers ")
		.append("\t, allowfreeofchargedelivery, keyboardscannerattached, PRINTCONTAINERSTICKER, multireadscannerattached, createdelscanatinscan  ")
		.append(", currentbatchno, currentbatchweight, timezone , delnoteprintandprocess, defaultdeptno, defaultweighingcategcode, printCrSticker, ")
		.append("FinalizeDeliveryNote , stockroom_id, delnoteallowdelvariations, ipaddress, portnumber, putUpDocuments, outscanorpacks, copydelnote, ").append(
		"delnoteallplantdepartments, signallightsset_id, specificreportservercluster_id, confirmmultireadscans  ").append(
		", tagvalidationinterval, tagvalidationmaxbatchsize, minimumtimestabletagcount, multireadoperationmode, lastspecialscans_id, specialscanstartup, digitaloutputportnumber, ").append(
		"digitaloutputcardnumber, digitaloutputchannelnumber  , socketprotocol, garmentBatchScan, cgptablenumber, cgpdistrict_id, cgphicare, cgpboxvolume, cgphicarenrofboxes, ").append(
		"cgpweightlevelmin, cgpweightlevelmax, cgpsoilreceiving, cgpcleansortscandlg, cgproutecollection, cgpsealscandlg, cgpsealoutscandlg ").append(
		" , closeBatch, printSortList, printClientDeliveryNote, printCompiledDelList, printCustomerSticker, deleteproductfromcpl, deletecirculatinginv, ").append(
		"UHFCLEARSCREENDELAYTIME , imageSize, webCamDriverName, webCamDeviceName, preferenceOpenLastUsed, UNATTENDEDUHFSCANSTATION, SHOWATUHFMONITOR, UHFCONCENTRATOR_ID, ").append(
		"UNATTENDEDSCANTRANSACTTYPE_ID, unattendedkntscantranstype_id, ProductionProcessBuffer_ID  , rsSortingIPAddress, rsSortingPortNumber, rsSortingRackNumber, rsSortingErrorBoxNumber, autoclosereportscr, delnoteallowaddproducts, plcIPAddress, plcPortNumber  ").append(
		", hideMPDNCancelButton, hideMPDNEmailButton, hideMPDNAssignButton, operatingsystem, osarchitecture, maxmemory, LOCALPRINTSERVER_ID, autoPrintCntSticker, printStrapLabel")
		.append(" from WORKSTATION where workstation_id = ? ").toString();
		// Deletes only the WORKSTATION row by ID; the child rows that actionsAfterStorePO saves
		// are not part of this statement.
		REMOVE = "delete from WORKSTATION where workstation_id = ? ";
	}


	/**
	* Stores all the collections of the workstation and its HF reader configuration.
	* @param obj The workstation that was stored.
	* @throws ServerArchipelException
	*/
	@Override
	protected void actionsAfterStorePO(Workstation obj) throws ServerArchipelException {
		// Each collection is saved under the workstation's ID. For a new workstation, create sets
		// that ID on the object before the insert runs, so the child rows get the new key when
		// actionsAfterCreatePO calls this hook.
		Workstation ws = obj;
		genericStoreAll(ws.getID(), ws.getComportConfigurations());
		genericStoreAll(ws.getID(), ws.getFormPrintConfigurations());
		genericStoreAll(ws.getID(), ws.getWorkstationUHFReaders());
		genericStoreAll(ws.getID(), ws.getWorkstationLabelPrinters());
		genericStoreAll(ws.getID(), ws.getPrinterPerWorkstation());	
		genericStoreAll(ws.getID(), ws.getWorkstationSpecialScans());	
		// The HF reader configuration is optional. A positive ID marks an existing configuration,
		// which is updated through pdHFReaderConfiguration with the whole workstation passed in.
		// An ID of zero or below makes it a new record, created through the generic path.
		if(ws.getHfReaderConfiguration() != null) {
			if(ws.getHfReaderConfiguration().getID() > 0) {
				pdHFReaderConfiguration.updateHFConfigurationForWorkstation(ws);
			} else {
				genericCreate(ws.getHfReaderConfiguration());
			}
		}
	}

	/**
	 * A new workstation gets the same child saving as an update, so collections and an HF
	 * configuration built before the first save are written right after the insert.
	 */
	@Override
	protected void actionsAfterCreatePO(Workstation obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
	}
	
	/**
	 * Fills two defaults that the insert binds, the timezone and the plant department. Both
	 * branches call ws.getPlant(), so the workstation must carry a plant before it is created.
	 */
	@Override
	protected void actionsBeforeCreatePO(Workstation obj) throws ServerArchipelException {
		Workstation ws = obj;
		// A null timezone is replaced by the plant's timezone. The plant's info is loaded first so
		// that the timezone comes from the stored plant.
		if (ws.getTimezone() == null){
			// fill timezone field per default
			genericLoadInfo(ws.getPlant());
			ws.setTimezone(ws.getPlant().getTimezone());
		}
		if (ws.getPlantDepartment() == null) {
			// The lookup signals "no department" with a value below zero. In that case the field
			// stays null and create binds NULL for plantdepartment_id.
			long plantDepID = this.pdPlantDepartment.getPlantDepartmentForWorstation(ws.getPlant().getID());
			if (plantDepID > -1) {
				ws.setPlantDepartment(new PlantDepartment(plantDepID));
			} 
		}
	}
		
	/**
	* Returns all the records that respect the selection criteria.
	* Each workstation is loaded together with its referenced objects.
	* @param sc The selection criteria.
	* @return ArrayList containing all the records that pass the selection.
	* @throws ServerArchipelException 
	*/
	@Override
	public ArrayList<Workstation> getCollection (SelectionCriteria sc) throws ServerArchipelException {
		// Builds the list from a join that supplies the plant name, the signal lights set and the
		// client OS info. Each row's other fields are then loaded through loadInfo, and up to
		// eight referenced objects are loaded, so every result row costs several extra queries.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Workstation> al = null;
		try{
			// The inner joins to BUSINESSUNIT and PLANT keep only workstations whose business unit
			// exists, and the plant name comes from the business unit's plant, not from
			// WORKSTATION.PLANT_ID. The signal lights set is outer-joined, so workstations without
			// one still appear. The aliases a, b and c are the prefixes that getDBColumnByProperty
			// returns.
			String sqlStatement = (" SELECT A.WORKSTATION_ID, C.NAME, SS.SIGNALLIGHTSSET_ID, SS.CODE, SS.DESCRIPTION, \r\n"
					+ "       a.osarchitecture, a.operatingsystem, a.maxmemory\r\n"
					+ "  FROM WORKSTATION A\r\n"
					+ "  LEFT OUTER JOIN SIGNALLIGHTSSET SS\r\n"
					+ "    ON SS.SIGNALLIGHTSSET_ID = A.SIGNALLIGHTSSET_ID, BUSINESSUNIT B, PLANT C\r\n"
					+ " WHERE A.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\r\n"
					+ "   AND B.PLANT_ID = C.PLANT_ID ") ;
		    // Selection criteria are appended after the fixed joins with a leading AND. When
		    // getSQLWhere yields null, no filter is added and doBindVariables is skipped, because
		    // there are no placeholders to fill.
		    String sqlWhere = getSQLWhere(sc);
		    if (sqlWhere != null) {
		    	sqlStatement = sqlStatement.concat("AND " + sqlWhere);
		    }
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}		
			rs = stmt.executeQuery();

			// getFetchSize only sets the initial capacity of the list, which grows as rows are
			// read.
			al = new ArrayList<Workstation> (rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);
				Workstation ws = new Workstation (id);
				// loadInfo runs LOAD for this ID. It sets the plant, the signal lights set and the
				// other references that the lines below either load further or replace.
				loadInfo(ws);
				if(ws.getReportServerCluster() != null) {
					genericLoadInfo(ws.getReportServerCluster());
				}
				if(ws.getLocalPrintServer() != null) {
					genericLoadInfo(ws.getLocalPrintServer());
				}
				// The business unit is loaded without a null check, so every workstation needs one
				// after loadInfo.
				genericLoadInfo(ws.getBusinessUnit());
				if(ws.getPlantDepartment() !=  null) {
					// The plant department gets a full genericLoad here, while loadDetails loads
					// only its info.
					genericLoad(ws.getPlantDepartment());
				}
				if(ws.getUhfConcentrator() !=  null) {
					genericLoadInfo(ws.getUhfConcentrator());
				}
				if(ws.getUnattendedScanTransactType() !=  null) {
					genericLoadInfo(ws.getUnattendedScanTransactType());
				}
				if(ws.getUnattendedScanTransactTypeKnt() !=  null) {
					genericLoadInfo(ws.getUnattendedScanTransactTypeKnt());
				}
				if(ws.getProductionProcessBuffer() !=  null) {
					genericLoadInfo(ws.getProductionProcessBuffer());
				}
				// Column 2 is the joined plant name. It is written into the plant object that
				// loadInfo created.
				ws.getPlant().setName(rs.getString(idx++));
				// Column 3 is the signal lights set ID. When it is NULL, the set's code and
				// description columns are skipped: idx goes from 4 to 6, which is the
				// osarchitecture column. When an ID is present, a new SignalLightsSet replaces the
				// one from loadInfo and takes its code and description from columns 4 and 5.
				id = rs.getLong(idx++);
				if (rs.wasNull()){
					idx += 2;
				}
				else {
					ws.setSignalLightsSet(new SignalLightsSet(id));
					ws.getSignalLightsSet().setCode(rs.getString(idx++));
					ws.getSignalLightsSet().setDescription(rs.getString(idx++));
				}
				// Columns 6 to 8 are the client OS fields in this query's order (architecture,
				// system, memory), which differs from the order in LOAD.
				ws.setOsArchitecture(rs.getInt(idx++));
				ws.setOperatingSystem(rs.getString(idx++));
				ws.setMaxMemory(rs.getLong(idx++));
				al.add(ws);
			}
		}
		catch (SQLException e){
			// A failed query goes to the handler. If the handler returns, the method returns the
			// rows built so far, or null when the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public long create (PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {

			Workstation ws = obj;
			long id = 0L;
			// The new ID is taken from getTableNextID for WORKSTATION and written to the object
			// before any value is bound. The returned value, the inserted row and the children
			// saved afterwards therefore share one ID.
			id = getTableNextID(Transaction.getConnection(), "WORKSTATION");
			int idx = 1;
			stmt.setLong(idx++, id);
			obj.setID(id);
			stmt.setLong(idx++, ws.getPlant().getID());
			stmt.setString(idx++, ws.getCode());
			stmt.setString(idx++, ws.getDescription());
			// Boolean settings are stored as the strings Y and N; loadInfo turns only an exact Y
			// back into true.
			stmt.setString(idx++, ws.isDelNoteReqEmployeeNumber() ? "Y" : "N");
			stmt.setLong(idx++, ws.getBusinessUnit().getID());
			stmt.setInt(idx++, ws.getDelNoteHistoryConsult());
			stmt.setString(idx++, ws.isDelNoteAllowAllProducts() ? "Y" : "N");
			stmt.setString(idx++, ws.isDelNoteAddForCounting() ? "Y" : "N");
			stmt.setString(idx++, ws.isDelNoteAddFromDelStd() ? "Y" : "N");
			stmt.setDate(idx++, ws.getDateLastUsed());
			stmt.setString(idx++, ws.isDelNoteRecordWeight() ? "Y" : "N");
			stmt.setString(idx++, ws.isWeightChangePast() ? "Y" : "N");
			stmt.setString(idx++, ws.isWeightChangeDate() ? "Y" : "N");
			stmt.setString(idx++, ws.isWeightCreateInPastWeek() ? "Y" : "N");
			stmt.setString(idx++, ws.isWeightRecEmployeeNo() ? "Y" : "N");
			stmt.setString(idx++, ws.isWeightSoil() ? "Y" : "N");
			stmt.setString(idx++, ws.isWeightOnlyProcessing() ? "Y" : "N");
			// Optional references are bound as NUMERIC NULL when absent and as their ID otherwise.
			// The nullable foreign keys below follow the same pattern.
			if (ws.getPlantDepartment() != null) {
				stmt.setLong(idx++, ws.getPlantDepartment().getID());				
			}
			else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			stmt.setString(idx++, ws.isAutomaticAddPrefix() ? "Y" : "N");
			stmt.setString(idx++, ws.isTouchScreenConnected() ? "Y" : "N");
			stmt.setString(idx++, ws.isStartClientMaximized() ? "Y" : "N");
			// Each insert of the row stamps the acting system user and the current time.
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));  //timestamp
			stmt.setLong(idx++, ws.getAddOutscans());
			// The pool setting is a code 0, 1 or 2, written as N, Y or B; loadInfo maps the
			// letters back. idx advances inside each matching case, so for these three codes the
			// later positions stay aligned with CREATE.
			int wsOutscanPoolItems = ws.getOutscanPoolItems();
			switch (wsOutscanPoolItems) {
				case 0: stmt.setString(idx++, "N"); break;
				case 1: stmt.setString(idx++, "Y"); break;
				case 2: stmt.setString(idx++, "B"); break;
				default: //nothing to do
			}
			stmt.setString(idx++, ws.isConfirmClosingClient() ? "Y" : "N");
			stmt.setInt(idx++, ws.getPrintOrderForm());
			stmt.setString(idx++, ws.isAllowScanContainers() ? "Y" : "N");
			stmt.setString(idx++, ws.isAllowFreeOfChargeDeliv() ? "Y" : "N");
			stmt.setString(idx++, ws.isKeyboardScannerAttached() ? "Y" : "N");
			stmt.setString(idx++, ws.isPrintContainerSticker() ? "Y" : "N");
			stmt.setString(idx++, ws.isMultiReadScannerAttached() ? "Y" : "N");
			stmt.setString(idx++, ws.isCreateDelScanAtInscan() ? "Y" : "N");
			// The batch number and weight are the starting values of the counters that
			// getCountInfo and updateCountInfo handle later. DAYTOTAL and BATCHTOTAL start at zero
			// from the statement text.
			stmt.setString(idx++, ws.getCurrentBatchNo());
			stmt.setDouble(idx++, ws.getCurrentBatchWeight());
			stmt.setString(idx++, ws.getTimezone());
			stmt.setInt(idx++, ws.getDelNotePrintAndProcessing());
			stmt.setLong(idx++, ws.getDefaultDeptNo());
			stmt.setString(idx++, ws.getDefaultWeighingCategCode());
			stmt.setString(idx++, ws.isPrintCrSticker() ? "Y" : "N");
			stmt.setString(idx++, ws.getFinalizingPackingNotes() ? "Y" : "N");
			if (ws.getStockRoom() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			else {
				stmt.setLong(idx++, ws.getStockRoom().getID());
			}
			stmt.setString(idx++, ws.isDelNoteAllowDeliveryVariations() ? "Y" : "N");
			stmt.setInt(idx++, ws.getPutUpDocuments());
			stmt.setString(idx++, ws.getIPAddress());
			stmt.setInt(idx++, ws.getPortNumber());
			stmt.setLong(idx++, ws.getOutscanORPacks());
			// Three flags use 1 and 0 instead of Y and N: copydelnote here, and
			// confirmmultireadscans and autoPrintCntSticker below. loadInfo tests them with == 1.
			stmt.setInt(idx++, (ws.isAllowCopyDeliveryNote()? 1 : 0));		
			stmt.setInt(idx++, ws.getDelNoteAllPlantDepartments());
			if (ws.getSignalLightsSet() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			else {
				stmt.setLong(idx++, ws.getSignalLightsSet().getID());
			}
			if (ws.getReportServerCluster() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			else {
				stmt.setLong(idx++, ws.getReportServerCluster().getID());
			}
			stmt.setInt(idx++, (ws.isConfirmMultiReadScans()? 1 : 0));
			stmt.setLong(idx++, ws.getTagValidationInterval());
			stmt.setLong(idx++, ws.getTagValidationMaxBatchSize());
			stmt.setLong(idx++, ws.getMinimumTimeStableTagCount());
			stmt.setInt(idx++, ws.getMultiReadOperationMode());
			if(ws.getLastUsedSpecialScan() != null) {
				stmt.setLong(idx++, ws.getLastUsedSpecialScan().getID());
			}
			else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			stmt.setInt(idx++, ws.getSpecialScanStartup());
			stmt.setInt(idx++, ws.getDigitalOutputPortNumber());
			stmt.setInt(idx++, ws.getDigitalOutputCardNumber());
			stmt.setInt(idx++, ws.getDigitalOutputChannelNumber());
			stmt.setInt(idx++, ws.getSocketProtocol());
			stmt.setInt(idx++, ws.getGarmentBatchScan());
			stmt.setInt(idx++, ws.getCgpTableNumber());
			if(ws.getCgpDistrict() != null) {
				stmt.setLong(idx++, ws.getCgpDistrict().getID());
			}
			else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			// cgpHiCare and closeBatch are byte values, written with setByte and read back with
			// getByte.
			stmt.setByte(idx++, ws.getCgpHiCare());
			stmt.setFloat(idx++, ws.getCgpBoxVolume());
			stmt.setInt(idx++, ws.getCgpHiCareNrOfBoxes());
			stmt.setDouble(idx++, ws.getCgpWeightLevelMin());
			stmt.setDouble(idx++, ws.getCgpWeightLevelMax());
			stmt.setString(idx++, ws.isCgpSoilReceiving() ? "Y" : "N");
			stmt.setString(idx++, ws.isCgpCleanSortScan() ? "Y" : "N");
			stmt.setString(idx++, ws.isCgpRouteCollection() ? "Y" : "N");
			stmt.setString(idx++, ws.isCgpSealScan() ? "Y" : "N");
			stmt.setString(idx++, ws.isCgpSealOutscan() ? "Y" : "N");
			stmt.setByte(idx++, ws.getCloseBatch());
			stmt.setInt(idx++, ws.getPrintSortList());
			stmt.setInt(idx++, ws.getPrintClientDeliveryNote());
			stmt.setInt(idx++, ws.getPrintCompiledDelList());
			stmt.setInt(idx++, ws.getPrintCustomerSticker());
			stmt.setString(idx++, ws.isDelProductFromCPL() ? "Y" : "N");
			stmt.setString(idx++, ws.isDelCirculatingInventories() ? "Y" : "N");
			stmt.setInt(idx++, ws.getUhfClearScreenDelayTime());
			stmt.setInt(idx++, ws.getImageSize());
			stmt.setString(idx++, ws.getWebCamDriverName());
			stmt.setString(idx++, ws.getWebCamDeviceName());
			stmt.setString(idx++, ws.isPreferenceOpenLastUsed() ? "Y" : "N");
			stmt.setString(idx++, ws.isUnattendedUHFScanStation() ? "Y" : "N");
			stmt.setString(idx++, ws.isShowAtUHFMonitor() ? "Y" : "N");
			if (ws.getUhfConcentrator() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(idx++, ws.getUhfConcentrator().getID());
			}
			if (ws.getUnattendedScanTransactType() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(idx++, ws.getUnattendedScanTransactType().getID());
			}
			if (ws.getUnattendedScanTransactTypeKnt() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(idx++, ws.getUnattendedScanTransactTypeKnt().getID());
			}
			if (ws.getProductionProcessBuffer() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(idx++, ws.getProductionProcessBuffer().getID());
			}
			
			// The three sorting numbers are nullable Integer objects. A null becomes NUMERIC NULL,
			// which loadInfo detects with wasNull and turns back into null instead of the 0 that
			// getInt would give.
			stmt.setString(idx++, ws.getRsSortingIPAddress());
			if (ws.getRsSortingPortNumber() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setInt(idx++, ws.getRsSortingPortNumber());
			}
			if (ws.getRsSortingRackNumber() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setInt(idx++, ws.getRsSortingRackNumber());
			}
			if (ws.getRsSortingErrorBoxNumber() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setInt(idx++, ws.getRsSortingErrorBoxNumber());
			}
			stmt.setString(idx++, ws.isAutoCloseReportScr() ? "Y" : "N");
			stmt.setInt(idx++, ws.getDelNoteAllowAddProducts());
			stmt.setString(idx++, ws.getPlcIPAddress());
			stmt.setInt(idx++, ws.getPlcPortNumber());	
			stmt.setString(idx++, ws.isHideMPDNCancelButton() ? "Y" : "N");
			stmt.setString(idx++, ws.isHideMPDNEmailButton() ? "Y" : "N");
			stmt.setString(idx++, ws.isHideMPDNAssignlButton() ? "Y" : "N");
			if (ws.getLocalPrintServer() == null) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(idx++, ws.getLocalPrintServer().getID());
			}
			stmt.setInt(idx++, (ws.isAutoPrintCntSticker()? 1 : 0));	
			stmt.setString(idx++, ws.isPrintStrapLabel() ? "Y" : "N");
			
			// The insert's row count is not checked; a failed insert shows up as an SQLException
			// from the driver, and the ID is returned only after a successful execute.
			stmt.execute();
			return ws.getID();
	}

	@Override
	public void store (PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {

			Workstation ws = obj;
			// The binding order is the same as create without the ID, which goes last for the
			// WHERE clause. Each position must match the STORE text.
			int index = 1;
			stmt.setLong(index++, ws.getPlant().getID());
			stmt.setString(index++, ws.getCode());
			stmt.setString(index++, ws.getDescription());
			stmt.setString(index++, ws.isDelNoteReqEmployeeNumber() ? "Y" : "N");
			stmt.setLong(index++, ws.getBusinessUnit().getID());
			stmt.setInt(index++, ws.getDelNoteHistoryConsult());
			stmt.setString(index++, ws.isDelNoteAllowAllProducts() ? "Y" : "N");
			stmt.setString(index++, ws.isDelNoteAddForCounting() ? "Y" : "N");
			stmt.setString(index++, ws.isDelNoteAddFromDelStd() ? "Y" : "N");
			stmt.setDate(index++, ws.getDateLastUsed());
			stmt.setString(index++, ws.isDelNoteRecordWeight() ? "Y" : "N");
			stmt.setString(index++, ws.isWeightChangePast() ? "Y" : "N");
			stmt.setString(index++, ws.isWeightChangeDate() ? "Y" : "N");
			stmt.setString(index++, ws.isWeightCreateInPastWeek() ? "Y" : "N");
			stmt.setString(index++, ws.isWeightRecEmployeeNo() ? "Y" : "N");
			stmt.setString(index++, ws.isWeightSoil() ? "Y" : "N");
			stmt.setString(index++, ws.isWeightOnlyProcessing() ? "Y" : "N");
			if (ws.getPlantDepartment() != null){
				stmt.setLong(index++, ws.getPlantDepartment().getID());
			}
			else{
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			stmt.setString(index++, ws.isAutomaticAddPrefix() ? "Y" : "N");
			stmt.setString(index++, ws.isTouchScreenConnected() ? "Y" : "N");
			stmt.setString(index++, ws.isStartClientMaximized() ? "Y" : "N");
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(index++, ws.getAddOutscans());
			// index is advanced once after the switch, so the following positions stay aligned
			// whatever code the pool setting holds. For a code outside 0 to 2, this call leaves
			// that position unbound.
			int wsOutscanPoolItems = ws.getOutscanPoolItems();
			switch (wsOutscanPoolItems) {
				case 0: stmt.setString(index, "N"); break;
				case 1: stmt.setString(index, "Y"); break;
				case 2: stmt.setString(index, "B"); break;
				default: //nothing to do
			}
			index++;
			stmt.setString(index++, ws.isConfirmClosingClient() ? "Y" : "N");
			stmt.setInt(index++, ws.getPrintOrderForm());
			stmt.setString(index++, ws.isAllowScanContainers() ? "Y" : "N");
			stmt.setString(index++, ws.isAllowFreeOfChargeDeliv() ? "Y" : "N");
			stmt.setString(index++, ws.isKeyboardScannerAttached() ? "Y" : "N");
			stmt.setString(index++, ws.isPrintContainerSticker() ? "Y" : "N");
			stmt.setString(index++, ws.isMultiReadScannerAttached() ? "Y" : "N");
			stmt.setString(index++, ws.isCreateDelScanAtInscan() ? "Y" : "N");
			stmt.setString(index++, ws.getCurrentBatchNo());
			stmt.setDouble(index++, ws.getCurrentBatchWeight());
			stmt.setString(index++, ws.getTimezone());
			stmt.setInt(index++, ws.getDelNotePrintAndProcessing());
			stmt.setLong(index++, ws.getDefaultDeptNo());
			stmt.setString(index++, ws.getDefaultWeighingCategCode());
			stmt.setString(index++, ws.isPrintCrSticker() ? "Y" : "N");
			stmt.setString(index++, ws.getFinalizingPackingNotes() ? "Y" : "N");
			if (ws.getStockRoom() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			else {
				stmt.setLong(index++, ws.getStockRoom().getID());
			}
			stmt.setString(index++, ws.isDelNoteAllowDeliveryVariations() ? "Y" : "N");
			stmt.setInt(index++, ws.getPutUpDocuments());
			stmt.setString(index++, ws.getIPAddress());
			stmt.setInt(index++, ws.getPortNumber());
			stmt.setInt(index++, ws.getOutscanORPacks());
			stmt.setInt(index++, (ws.isAllowCopyDeliveryNote()? 1 : 0));
			stmt.setInt(index++, ws.getDelNoteAllPlantDepartments());
			if (ws.getSignalLightsSet() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			else {
				stmt.setLong(index++, ws.getSignalLightsSet().getID());
			}
			if (ws.getReportServerCluster() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			else {
				stmt.setLong(index++, ws.getReportServerCluster().getID());
			}
			stmt.setInt(index++, (ws.isConfirmMultiReadScans()? 1 : 0));
			stmt.setLong(index++, ws.getTagValidationInterval());
			stmt.setLong(index++, ws.getTagValidationMaxBatchSize());
			stmt.setLong(index++, ws.getMinimumTimeStableTagCount());
			stmt.setInt(index++, ws.getMultiReadOperationMode());
			if(ws.getLastUsedSpecialScan() != null) {
				stmt.setLong(index++, ws.getLastUsedSpecialScan().getID());
			}
			else {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			stmt.setInt(index++, ws.getSpecialScanStartup());
			stmt.setInt(index++, ws.getDigitalOutputPortNumber());
			stmt.setInt(index++, ws.getDigitalOutputCardNumber());
			stmt.setInt(index++, ws.getDigitalOutputChannelNumber());
			stmt.setInt(index++, ws.getSocketProtocol());
			stmt.setInt(index++, ws.getGarmentBatchScan());
			stmt.setInt(index++, ws.getCgpTableNumber());
			if(ws.getCgpDistrict() != null) {
				stmt.setLong(index++, ws.getCgpDistrict().getID());
			}
			else {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			}
			stmt.setByte(index++, ws.getCgpHiCare());
			stmt.setFloat(index++, ws.getCgpBoxVolume());
			stmt.setInt(index++, ws.getCgpHiCareNrOfBoxes());
			stmt.setDouble(index++, ws.getCgpWeightLevelMin());
			stmt.setDouble(index++, ws.getCgpWeightLevelMax());
			stmt.setString(index++, ws.isCgpSoilReceiving() ? "Y" : "N");
			stmt.setString(index++, ws.isCgpCleanSortScan() ? "Y" : "N");
			stmt.setString(index++, ws.isCgpRouteCollection() ? "Y" : "N");
			stmt.setString(index++, ws.isCgpSealScan() ? "Y" : "N");
			stmt.setString(index++, ws.isCgpSealOutscan() ? "Y" : "N");
			stmt.setByte(index++, ws.getCloseBatch());			
			stmt.setInt(index++, ws.getPrintSortList());
			stmt.setInt(index++, ws.getPrintClientDeliveryNote());
			stmt.setInt(index++, ws.getPrintCompiledDelList());
			stmt.setInt(index++, ws.getPrintCustomerSticker());
			stmt.setString(index++, ws.isDelProductFromCPL() ? "Y" : "N");
			stmt.setString(index++, ws.isDelCirculatingInventories() ? "Y" : "N");
			stmt.setInt(index++, ws.getUhfClearScreenDelayTime());
			stmt.setInt(index++, ws.getImageSize());
			stmt.setString(index++, ws.getWebCamDriverName());
			stmt.setString(index++, ws.getWebCamDeviceName());
			stmt.setString(index++, ws.isPreferenceOpenLastUsed() ? "Y" : "N");
			stmt.setString(index++, ws.isUnattendedUHFScanStation() ? "Y" : "N");
			stmt.setString(index++, ws.isShowAtUHFMonitor() ? "Y" : "N");
			if (ws.getUhfConcentrator() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, ws.getUhfConcentrator().getID());
			}
			if (ws.getUnattendedScanTransactType() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, ws.getUnattendedScanTransactType().getID());
			}
			if (ws.getUnattendedScanTransactTypeKnt() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, ws.getUnattendedScanTransactTypeKnt().getID());
			}
			if (ws.getProductionProcessBuffer() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, ws.getProductionProcessBuffer().getID());
			}
			
			stmt.setString(index++, ws.getRsSortingIPAddress());
			if (ws.getRsSortingPortNumber() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setInt(index++, ws.getRsSortingPortNumber());
			}
			if (ws.getRsSortingRackNumber() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setInt(index++, ws.getRsSortingRackNumber());
			}
			if (ws.getRsSortingErrorBoxNumber() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setInt(index++, ws.getRsSortingErrorBoxNumber());
			}
			stmt.setString(index++, ws.isAutoCloseReportScr() ? "Y" : "N");
			stmt.setInt(index++, ws.getDelNoteAllowAddProducts());
			stmt.setString(index++, ws.getPlcIPAddress());
			stmt.setInt(index++, ws.getPlcPortNumber());	
			stmt.setString(index++, ws.isHideMPDNCancelButton() ? "Y" : "N");
			stmt.setString(index++, ws.isHideMPDNEmailButton() ? "Y" : "N");
			stmt.setString(index++, ws.isHideMPDNAssignlButton() ? "Y" : "N");
			if (ws.getLocalPrintServer() == null) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, ws.getLocalPrintServer().getID());
			}
			stmt.setInt(index++, (ws.isAutoPrintCntSticker()? 1 : 0));
			stmt.setString(index++, ws.isPrintStrapLabel() ? "Y" : "N");
			// The last placeholder is the key in the WHERE clause.
			stmt.setLong(index++, obj.getID());			
			// Zero updated rows means no row has this ID. This is reported as an SQLException
			// carrying NO_DATA_FOUND as its vendor code, the same signal that loadInfo and
			// getCountInfo use for a missing row.
			int rows = stmt.executeUpdate();
			if (rows == 0){
				throw new SQLException ("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Workstation obj) throws Exception {

			Workstation ws = obj;
			int idx = 1;
			// idx binds the ID at position 1 and is then 2, which is where the first data column,
			// plant_id, sits in LOAD. The same counter walks the result columns, so reordering the
			// LOAD columns means reordering these reads.
			stmt.setLong(idx++, ws.getID());
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery();
				// A missing row becomes an SQLException with NO_DATA_FOUND as its vendor code. The
				// finally block closes the result set and leaves the statement to the caller.
				if (!rs.next()){
					throw new SQLException ("","",ExceptionHandlerServer.NO_DATA_FOUND);
				}
				// The plant and business unit are created with their ID only; getCollection and
				// loadDetails load their details where needed.
				ws.setPlant(new Plant(rs.getLong(idx++)));
				ws.setCode(rs.getString(idx++));
				ws.setDescription(rs.getString(idx++));
				ws.setDelNoteReqEmployeeNumber("Y".equals(rs.getString(idx++)));
				ws.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				ws.setDelNoteHistoryConsult(rs.getInt(idx++));
				ws.setDelNoteAllowAllProducts("Y".equals(rs.getString(idx++)));
				ws.setDelNoteAddForCounting("Y".equals(rs.getString(idx++)));
				ws.setDelNoteAddFromDelStd("Y".equals(rs.getString(idx++)));
				ws.setDateLastUsed(rs.getDate(idx++));
				ws.setDelNoteRecordWeight("Y".equals(rs.getString(idx++)));
				ws.setWeightChangePast("Y".equals(rs.getString(idx++)));
				ws.setWeightChangeDate("Y".equals(rs.getString(idx++)));
				ws.setWeightCreateInPastWeek("Y".equals(rs.getString(idx++)));
				ws.setWeightRecEmployeeNo("Y".equals(rs.getString(idx++)));
				// From here on, many flags call equals on the fetched string, so those columns
				// must not be NULL: a NULL there raises NullPointerException. The "Y".equals form
				// used above and further down reads NULL as false.
				ws.setWeightSoil(rs.getString(idx++).equals("Y"));
				ws.setWeightOnlyProcessing(rs.getString(idx++).equals("Y"));
				// getLong returns 0 for SQL NULL, so only wasNull tells a missing plant department
				// apart from an ID of 0. The same check guards each nullable reference below.
				long id = rs.getLong(idx++);
				if (rs.wasNull()){
					ws.setPlantDepartment(null);
				}
				else{
					ws.setPlantDepartment(new PlantDepartment(id));
				}
				ws.setAutomaticAddPrefix(rs.getString(idx++).equals("Y"));
				ws.setTouchScreenConnected(rs.getString(idx++).equals("Y"));
				ws.setStartClientMaximized(rs.getString(idx++).equals("Y"));
				ws.setSystemUserID(rs.getLong(idx++));
				ws.setTimestamp(rs.getTimestamp(idx++));
				ws.setAddOutscans(rs.getInt(idx++));
				
				// Upper-casing accepts lower-case letters. A value other than N, Y or B leaves the
				// field as it was, and a NULL column raises NullPointerException at toUpperCase.
				String wsOutscanPoolItems = rs.getString(idx++).toUpperCase();
				switch (wsOutscanPoolItems) {
					case "N": ws.setOutscanPoolItems(0); break;
					case "Y": ws.setOutscanPoolItems(1); break;
					case "B": ws.setOutscanPoolItems(2); break;
				}
				ws.setConfirmClosingClient(rs.getString(idx++).equals("Y"));				
				ws.setPrintOrderForm(rs.getInt(idx++));
				ws.setAllowScanContainers(rs.getString(idx++).equals("Y"));
				ws.setAllowFreeOfChargeDeliv(rs.getString(idx++).equals("Y"));
				ws.setKeyboardScannerAttached(rs.getString(idx++).equals("Y"));
				ws.setPrintContainerSticker(rs.getString(idx++).equals("Y"));
				ws.setMultiReadScannerAttached(rs.getString(idx++).equals("Y"));
				ws.setCreateDelScanAtInscan(rs.getString(idx++).equals("Y"));
				ws.setCurrentBatchNo(rs.getString(idx++));
				ws.setCurrentBatchWeight(rs.getDouble(idx++));
				ws.setTimezone(rs.getString(idx++));
				ws.setDelNotePrintAndProcessing(rs.getInt(idx++));
				ws.setDefaultDeptNo(rs.getLong(idx++));
				ws.setDefaultWeighingCategCode(rs.getString(idx++));
				ws.setPrintCrSticker(rs.getString(idx++).equals("Y"));
				ws.setFinalizingPackingNotes(rs.getString(idx++).equals("Y"));
				long idStockroom = rs.getLong(idx++);
				if (rs.wasNull()){
					ws.setStockRoom(null);
				}
				else{
					ws.setStockRoom(new StockRoom(idStockroom));
				}
				ws.setDelNoteAllowDeliveryVariations(rs.getString(idx++).equals("Y"));
				// The IP address, port and put-up documents are read in LOAD's order, where
				// ipaddress and portnumber come before putUpDocuments; CREATE has a different
				// order.
				ws.setIPAddress(rs.getString(idx++));
				ws.setPortNumber(rs.getInt(idx++));
				ws.setPutUpDocuments(rs.getInt(idx++));
				ws.setOutscanORPacks(rs.getInt(idx++));
				ws.setAllowCopyDeliveryNote(rs.getInt(idx++) == 1);
				ws.setDelNoteAllPlantDepartments(rs.getInt(idx++));
				long idSignal = rs.getLong(idx++);
				if (rs.wasNull()){
					ws.setSignalLightsSet(null);
				}
				else{
					ws.setSignalLightsSet(new SignalLightsSet(idSignal));
				}
				long idReportServ = rs.getLong(idx++);
				if (rs.wasNull()){
					ws.setReportServerCluster(null);
				}
				else{
					ws.setReportServerCluster(new ReportServerCluster(idReportServ));
				}
				ws.setConfirmMultiReadScans(rs.getInt(idx++) == 1);
				ws.setTagValidationInterval(rs.getLong(idx++));
				ws.setTagValidationMaxBatchSize(rs.getLong(idx++));
				ws.setMinimumTimeStableTagCount(rs.getLong(idx++));
				ws.setMultiReadOperationMode(rs.getInt(idx++));

				long idSpecialScan = rs.getLong(idx++);
				if (rs.wasNull()){
					ws.setLastUsedSpecialScan(null);
				}
				else{
					ws.setLastUsedSpecialScan(new SpecialScan(idSpecialScan));
				}
				ws.setSpecialScanStartup(rs.getInt(idx++));
				ws.setDigitalOutputPortNumber(rs.getInt(idx++));
				ws.setDigitalOutputCardNumber(rs.getInt(idx++));
				ws.setDigitalOutputChannelNumber(rs.getInt(idx++));
				ws.setSocketProtocol(rs.getInt(idx++));
				ws.setGarmentBatchScan(rs.getInt(idx++));
				ws.setCgpTableNumber(rs.getInt(idx++));
				long idCgpDistrict = rs.getLong(idx++);
				if (rs.wasNull()){
					ws.setCgpDistrict(null);
				}
				else{
					ws.setCgpDistrict(new District(idCgpDistrict));
				}
				ws.setCgpHiCare(rs.getByte(idx++));
				ws.setCgpBoxVolume(rs.getFloat(idx++));
				ws.setCgpHiCareNrOfBoxes(rs.getInt(idx++));
				ws.setCgpWeightLevelMin(rs.getDouble(idx++));
				ws.setCgpWeightLevelMax(rs.getDouble(idx++));
				ws.setCgpSoilReceiving(rs.getString(idx++).equals("Y"));
				ws.setCgpCleanSortScan(rs.getString(idx++).equals("Y"));
				ws.setCgpRouteCollection(rs.getString(idx++).equals("Y"));
				ws.setCgpSealScan(rs.getString(idx++).equals("Y"));
				ws.setCgpSealOutscan(rs.getString(idx++).equals("Y"));
				ws.setCloseBatch(rs.getByte(idx++));
				ws.setPrintSortList(rs.getInt(idx++));
				ws.setPrintClientDeliveryNote(rs.getInt(idx++));
				ws.setPrintCompiledDelList(rs.getInt(idx++));
				ws.setPrintCustomerSticker(rs.getInt(idx++));
				ws.setDelProductFromCPL("Y".equals(rs.getString(idx++)));
				ws.setDelCirculatingInventories("Y".equals(rs.getString(idx++)));
				ws.setUhfClearScreenDelayTime(rs.getInt(idx++));
				ws.setImageSize(rs.getInt(idx++));
				ws.setWebCamDriverName(rs.getString(idx++));
				ws.setWebCamDeviceName(rs.getString(idx++));
				ws.setPreferenceOpenLastUsed("Y".equals(rs.getString(idx++)));
				ws.setUnattendedUHFScanStation("Y".equals(rs.getString(idx++)));
				ws.setShowAtUHFMonitor("Y".equals(rs.getString(idx++)));
				long idUhfConcentrator = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setUhfConcentrator(null);
				} else {
					ws.setUhfConcentrator(new UHFConcentrator(idUhfConcentrator));
				}
				long idUnattendedTransactType = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setUnattendedScanTransactType(null);
				} else {
					ws.setUnattendedScanTransactType(new TransactionType(idUnattendedTransactType));
				}
				long idUnattendedTransactTypeknt = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setUnattendedScanTransactTypeKnt(null);
				} else {
					ws.setUnattendedScanTransactTypeKnt(new TransactionType(idUnattendedTransactTypeknt));
				}
				long idProductionProcessBuffer = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setProductionProcessBuffer(null);
				} else {
					ws.setProductionProcessBuffer(new ProductionProcessBuffer(idProductionProcessBuffer));
				}
				
				ws.setRsSortingIPAddress(rs.getString(idx++));			
				// The reused int is only meaningful together with wasNull: a NULL column reads as
				// 0 and is stored as null instead.
				int number = rs.getInt(idx++);
				if (rs.wasNull()){
					ws.setRsSortingPortNumber(null);
				}
				else{
					ws.setRsSortingPortNumber(number);
				}
				number = rs.getInt(idx++);
				if (rs.wasNull()){
					ws.setRsSortingRackNumber(null);
				}
				else{
					ws.setRsSortingRackNumber(number);
				}
				number = rs.getInt(idx++);
				if (rs.wasNull()){
					ws.setRsSortingErrorBoxNumber(null);
				}
				else{
					ws.setRsSortingErrorBoxNumber(number);
				}	
				ws.setAutoCloseReportScr("Y".equals(rs.getString(idx++)));
				ws.setDelNoteAllowAddProducts(rs.getInt(idx++));
				String plcIPAddres = rs.getString(idx++);
				if (rs.wasNull()) {
					ws.setPlcIPAddress(null);
				} else {
					ws.setPlcIPAddress(plcIPAddres);
				}
				// A NULL PLC port leaves the workstation's current port value as it is rather than
				// writing 0.
				int plcPortNumber = rs.getInt(idx++);
				if(!rs.wasNull()) {
					ws.setPlcPortNumber(plcPortNumber);
				}
				ws.setHideMPDNCancelButton("Y".equals(rs.getString(idx++)));
				ws.setHideMPDNEmailButton("Y".equals(rs.getString(idx++)));
				ws.setHideMPDNAssignlButton("Y".equals(rs.getString(idx++)));
				// The client OS fields are written only by storeClientInfoWorkstation; create and
				// store do not change them.
				ws.setOperatingSystem(rs.getString(idx++));
				ws.setOsArchitecture(rs.getInt(idx++));
				ws.setMaxMemory(rs.getLong(idx++));
				long idLocalPrintServer = rs.getLong(idx++);
				if (rs.wasNull()) {
					ws.setLocalPrintServer(null);
				} else {
					ws.setLocalPrintServer(new LocalPrintServer(idLocalPrintServer));
				}
				ws.setAutoPrintCntSticker(rs.getInt(idx++) == 1);
				ws.setPrintStrapLabel("Y".equals(rs.getString(idx++)));
			}
			finally {
				DbUtils.close(rs);
			}
	}

	@Override
	public void loadDetails(Workstation obj) throws ServerArchipelException {
		// Runs after the row itself is loaded. Each child collection is fetched by workstation ID,
		// the HF configuration is looked up for the workstation, and each reference that loadInfo
		// set as an ID-only object gets its info loaded. Null references are skipped.
		Workstation ws = obj;		
		ws.setComportConfigurations(genericLoadAll(ws.getID(), ComportConfiguration.class));
		ws.setFormPrintConfigurations(genericLoadAll(ws.getID(), FormPrintConfiguration.class));			
		ws.setWorkstationUHFReaders(genericLoadAll(ws.getID(), WorkstationUHFReader.class));			
		ws.setWorkstationLabelPrinters(genericLoadAll(ws.getID(), WorkstationPrinter.class));
		ws.setPrinterPerWorkstation(genericLoadAll(ws.getID(), PrinterPerWorkstation.class));
		ws.setHfReaderConfiguration(this.pdHFReaderConfiguration.findHFConfigurationForWorkstation(ws));
		if(ws.getStockRoom() != null) {
			// The stock room is the only reference in this method that gets a full genericLoad;
			// the others get genericLoadInfo.
			genericLoad(ws.getStockRoom());
		}
		if(ws.getSignalLightsSet() != null) {
			genericLoadInfo(ws.getSignalLightsSet());
		}	
		// loadInfo always assigns a business unit, so this call has no null check.
		genericLoadInfo(ws.getBusinessUnit());
		if(ws.getReportServerCluster() != null) {
			genericLoadInfo(ws.getReportServerCluster());
		}
		if(ws.getLocalPrintServer() != null) {
			genericLoadInfo(ws.getLocalPrintServer());
		}
		ws.setWorkstationSpecialScans(genericLoadAll(ws.getID(), WorkstationSpecialScans.class));
		if(ws.getCgpDistrict() != null) {
			genericLoadInfo(ws.getCgpDistrict());
		}
		if(ws.getPlantDepartment() != null) {
			genericLoadInfo(ws.getPlantDepartment());
		}
		if(ws.getPlant() != null) {
			genericLoadInfo(ws.getPlant());
		}
		if(ws.getUhfConcentrator() !=  null) {
			genericLoadInfo(ws.getUhfConcentrator());
		}
		if(ws.getUnattendedScanTransactType() !=  null) {
			genericLoadInfo(ws.getUnattendedScanTransactType());
		}
		if(ws.getUnattendedScanTransactTypeKnt() !=  null) {
			genericLoadInfo(ws.getUnattendedScanTransactTypeKnt());
		}
		if(ws.getProductionProcessBuffer() !=  null) {
			genericLoadInfo(ws.getProductionProcessBuffer());
		}
	}

	/**
	 * Returns a database colum name for the specified property.
	 * @param property The property for which the database column name is needed.
	 * @return A database column name.
	 * @throws IllegalArgumentException if the property is not defined.
	 */
	@Override
	public String getDBColumnByProperty (String property) {
		// Maps a property name to a qualified column for selection criteria. Matching is exact and
		// case-sensitive; for example "plant_name" gives "c.name". The a, b and c prefixes refer
		// to WORKSTATION, BUSINESSUNIT and PLANT as aliased in getCollection.
		if (property.equals("plant")){
			return "a.PLANT_ID";
		}
		if (property.equals("businessunit")){
			return "a.businessunit_id";
		}
		if (property.equals("code")){
			return "a.code";
		}
		if (property.equals("description")){
			return "a.description";
		}
		if(property.equals("bu_description")){
			return "b.description";
		}
		if(property.equals("bu_code")){
			return "b.code";
		}
		if(property.equals("plant_name")){
			return "c.name";
		}
		if(property.equals("cgptablenumber")) {
			return "a.cgptablenumber";
		}
		if(property.equals("cgpboxvolume")) {
			return "a.cgpboxvolume";
		}
		if(property.equals("cgpdistrict_id")) {
			return "a.cgpdistrict_id";
		}
		// Any other name, including a differently cased one such as "Code", throws; a null
		// property already fails at the first equals call with NullPointerException.
		throw new IllegalArgumentException ("Wrong property : " + property);
	}

	@Override
	public long getPlantDepartmentIdForWorkstation(long workstationId) throws ServerArchipelException {
		// An ID of zero or below skips the query and returns -1, the same value as for an ID with
		// no row. A row whose plantdepartment_id is NULL returns 0, because getLong maps SQL NULL
		// to 0.
		if (workstationId <= 0) {
			return -1L;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long plantDepartmentId = -1L;
		try {
			conn = Transaction.getConnection();
			String sqlStatement = "SELECT w.plantdepartment_id FROM workstation w WHERE w.workstation_id = ?";
			stmt = conn.prepareStatement(sqlStatement);		
			stmt.setLong(1, workstationId);
			rs = stmt.executeQuery();	
			if (rs.next()){
				plantDepartmentId = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return plantDepartmentId;
	}

	@Override
	public long getLastCandidateWorkstationIdentifier(Locale locale) throws Exception {
		// The bundle supplies the message for the no-row case.
		ABSResourceBundle res = ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res", locale);
		String sqlSelect = null;
		// Takes the largest code for which ISNUMERIC gives 1 and adds one; other codes count as 0,
		// so the numeric codes 7 and 12 plus the code AB give 13. With no workstations, MAX yields
		// NULL, the sum is NULL and getLong returns 0. An aggregate without GROUP BY returns one
		// row, so the exception branch below is reached only if the driver returns none.
		sqlSelect= "select MAX(case ISNUMERIC(code) WHEN 1 THEN to_number(code) ELSE 0 END)+1 from workstation";
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		long lastWorkstationNumber = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelect);
			if (rs.next() == false) {
				throw new ExhaustedResultSetException(res.getString("No_data_found"));
			} else {
				lastWorkstationNumber = rs.getLong(1);
			}
		} catch (Exception ex) {
			// Errors are rethrown unchanged instead of going to ExceptionHandlerServer, and the
			// finally block still closes the result set and the statement.
			throw ex;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastWorkstationNumber;
	}

	@Override
	public PersistentObject getWorkstation(String code) throws ServerArchipelException {
		// Searches by code, not by description.
		return getWorkstation(code, false);
	}

	@Override
	public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return getWorkstation(code, searchSettingsByComputerName, false);
	}
	
	@Override
	public PersistentObject getWorkstation(String code, boolean searchSettingsByComputerName, boolean fromLogin) throws ServerArchipelException {
		// The cache key joins the class, the lookup string and the search mode. For example, code
		// WS01 searched by code gives #class
		// obvatia.dal.applicationaccess.PDWorkstation#WS01#false#, and the same string searched by
		// description is a separate entry.
		Object cacheKey = new StringBuilder("#").append(PDWorkstation.class).append("#").append(code).append("#").append(searchSettingsByComputerName).append("#").toString();
		try {
			// The cache is used only when Transaction.isCaching() is true. Any failure while
			// reading it is logged, and the lookup goes on to the database.
			if (Transaction.isCaching()	&& AppServer.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
				return (Workstation) AppServer.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		try {
			long idWorkstation = 0;
			if(searchSettingsByComputerName) {
				// Both searches compare the upper-cased column with the upper-cased input, so the
				// match ignores case. With searchSettingsByComputerName the input is matched
				// against DESCRIPTION, otherwise against CODE. A null code throws
				// NullPointerException here, which the empty catch below turns into a null return.
				idWorkstation = HelperService.getIDByCode("WORKSTATION", "upper(DESCRIPTION)", "WORKSTATION_ID", code.toUpperCase());
			} else {
				idWorkstation = HelperService.getIDByCode("WORKSTATION", "upper(CODE)", "WORKSTATION_ID", code.toUpperCase());
			}
			Workstation ws = new Workstation(idWorkstation);			
			// The full load goes through the inherited load, and the fully loaded workstation is
			// the object that gets cached.
			load(ws);
			try {
				// A failed cache write is only logged; the loaded workstation is still returned.
				if (Transaction.isCaching()) {
					AppServer.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, ws);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}
			return ws;
		} catch (NullPointerException npe){
		} catch (ServerArchipelException sae){
			// A ServerArchipelException passes through unchanged. Other exceptions go to the
			// handler with a retrieval message, and null is returned if the handler returns.
			throw sae;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, getResourceBundle().getString("Fail_to_retrieve_the"));		
		}
		return null;
	}	

	@Override
	public CountInfo getCountInfo (long workStationID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD_COUNT_INFO);
			stmt.setLong(1, workStationID);
			rs = stmt.executeQuery();
			// The missing-row SQLException is thrown inside the try, so the catch below gives it
			// to the handler like any other failure, and the method then returns null.
			if (!rs.next()){
				throw new SQLException ("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Builds a detached CountInfo; changes to it reach the database only through
			// updateCountInfo.
			CountInfo ci = new CountInfo();
			ci.setWorkStationID(workStationID);
			ci.setCountDate(rs.getDate(1));
			ci.setBatchTotal(rs.getInt(2));
			ci.setDayTotal(rs.getLong(3));
			ci.setCurrentBatchNo(rs.getString(4));
			ci.setCurrentBatchWeight(rs.getDouble(5));
			return ci;
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			try{
				// The result set is closed directly and the statement through DbUtils; errors
				// while closing also go to the handler.
				if (rs!= null) rs.close();
				DbUtils.close(stmt);
			}
			catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public void updateCountInfo (CountInfo ci) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(STORE_COUNT_INFO);
			// Writes the five counter values from the CountInfo and stamps the current user and
			// time; position 8 picks the row by the CountInfo's workstation ID. The update count
			// is not checked, so a CountInfo for a missing workstation changes no row and raises
			// no error.
			stmt.setDate(1, ci.getCountDate());
			stmt.setInt(2, ci.getBatchTotal());
			stmt.setLong(3, ci.getDayTotal());
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5,new Timestamp(System.currentTimeMillis()));
			stmt.setString(6, ci.getCurrentBatchNo());
			stmt.setDouble(7,ci.getCurrentBatchWeight());
			stmt.setLong(8, ci.getWorkStationID());
			stmt.execute();
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateDateLastUsed(long workstationID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = Transaction.getConnection();
			// Sets the last-used date to the current moment as a full timestamp and records who
			// touched the row. The two timestamps come from separate clock reads and may differ by
			// a few milliseconds.
			stmt = conn.prepareStatement("update WORKSTATION set DATELASTUSED = ?, " +	"SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? where WORKSTATION_ID = ?");
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			//adjust the where clause to point to the correct workstation
			stmt.setLong(4, workstationID);
			stmt.executeUpdate();
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isSortingSystemAtached(long workstationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = null;
			// A workstation has a sorting system when any of its comport configurations uses a
			// serial device of type SRT. One row is enough, so only rs.next is checked.
			sqlStatement = "select a.comportconfiguration_id from comportconfiguration a,serialdevice b where a.workstation_id = ? and a.serialdevice_id = b.serialdevice_id and b.devicetype = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			stmt.setString(2, "SRT");
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			// On error the handler runs, and the method answers false if the handler returns.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	@Override
	public String getFirstWorkstationCode(long plantID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = null;
			// Without ORDER BY, the database may return any of the plant's workstations first.
			// That row's code is used when it is not null.
			sqlStatement = "select w.code from workstation w where w.plant_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				if(rs.getString(1) != null) {
					return rs.getString(1);
				}
			}
			// The first statement and result set are closed before the variables are reused; the
			// finally block closes the second pair.
			DbUtils.close(rs, stmt);
			// The fallback is the smallest code over all workstations. If the table is empty, MIN
			// still returns one row holding NULL and the method returns null. The empty string
			// comes back only after a handled error.
			sqlStatement = "select min(w.code) from workstation w";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
	}
	
	@Override
	public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = null;
			// SUM over no rows returns one NULL row, which getInt turns into 0, so a workstation
			// without labels yields 0.
			sqlStatement = "select sum(orlw.quantity) from orlabelsperworkstation orlw where orlw.workstation_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	@Override
	public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = null;
			// Removes the workstation's label rows for every delivery point, including rows whose
			// delivery point is NULL.
			sqlStatement = "delete from orlabelsperworkstation orlw where orlw.workstation_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * A delivery point of -1 selects the rows whose delivery point is NULL.
	 */
	public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows) throws ServerArchipelException {
		updateORLabelsPerWorkstation(rows, -1);
	}
	
	@Override
	public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> rows, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		DTOOrLabelsPerWorkstation label;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// For each DTO, adds its quantity to the stored label row with the same workstation,
			// product, size definition and finishing method, or inserts a new row when none
			// exists. The three statements are prepared once and rebound for each DTO.
			sqlStatement =	"select orlw.quantity from orlabelsperworkstation orlw\n" +
							" where orlw.workstation_id = ? " +
							"   and orlw.product_id = ? " +
							"   and orlw.sizedefinition_id = ? " +
							"   and orlw.finishingmethod_id = ? ";
			// A positive delivery point is matched through an extra placeholder; otherwise the
			// clause uses IS NULL, because = NULL would match no row. The update and the insert
			// make the same choice, so all three statements target the same key.
			if(deliveryPointID > 0) {
				sqlStatement += " and orlw.deliverypoint_id = ?";
			} else {
				sqlStatement += " and orlw.deliverypoint_id is NULL";
			}
			
			stmt1 = con.prepareStatement(sqlStatement);

			String sqlStatement2 = "update orlabelsperworkstation orlw" +
					" set orlw.quantity = ? " +
					", systemuser_id =?" +
					",  timestamp =? " +
					" where orlw.workstation_id = ? " +
					"   and orlw.product_id = ? " +
					"   and orlw.sizedefinition_id = ? " +
					"   and orlw.finishingmethod_id = ? ";	
			if(deliveryPointID > 0) {
				sqlStatement2 += " and orlw.deliverypoint_id = ?";
			} else {
				sqlStatement2 += " and orlw.deliverypoint_id is NULL";
			}
			
			stmt2 = con.prepareStatement(sqlStatement2);

			// The insert always has eight placeholders. The delivery point is the last one and is
			// bound to NULL when deliveryPointID is not positive.
			String sqlStatement3 = "insert into orlabelsperworkstation orlw(workstation_id,product_id,sizedefinition_id,quantity,finishingmethod_id, systemuser_id, timestamp, deliverypoint_id) values (?,?,?,?,?,?,?,?)";

			stmt3 = con.prepareStatement(sqlStatement3);
			int i, j;
			double quant;
			// The same deliveryPointID applies to every DTO, while the workstation, product, size
			// and finishing method come from each DTO.
			for(i = 0; i < rows.size(); i++) {
				label = rows.get(i);
				j = 1;
				stmt1.clearParameters();
				stmt1.setLong(j++, label.getWorkstationID());
				stmt1.setLong(j++, label.getProductID());
				stmt1.setLong(j++, label.getSizeDefinitionID());
				stmt1.setLong(j++, label.getFinishingMethodID());
				// This value is bound only when the clause above contains its placeholder, so the
				// positions stay in step with the SQL text.
				if(deliveryPointID > 0) {
					stmt1.setLong(j++,deliveryPointID);
				}
				rs = stmt1.executeQuery();
				if(rs.next()) {
					// The stored quantity plus the new one: a stored 3 and a DTO quantity of 2
					// give 5. Two DTOs with the same key in one call also add up, because the
					// second select runs on the same connection and sees the first one's write.
					quant = rs.getDouble(1);				
					j = 1;
					stmt2.clearParameters();
					stmt2.setDouble(j++, quant + label.getQuantity());
					// The acting user for the label rows comes from the session's system user
					// profile.
					stmt2.setLong(j++, getSession().getSysUserProfile().getID());
					stmt2.setTimestamp(j++, new Timestamp(System.currentTimeMillis()));
					stmt2.setLong(j++, label.getWorkstationID());
					stmt2.setLong(j++, label.getProductID());
					stmt2.setLong(j++, label.getSizeDefinitionID());
					stmt2.setLong(j++, label.getFinishingMethodID());
					if(deliveryPointID > 0) {
						stmt2.setLong(j++,deliveryPointID);
					}
					stmt2.executeUpdate();
				} else {
					j = 1;
					stmt3.clearParameters();
					stmt3.setLong(j++, label.getWorkstationID());
					stmt3.setLong(j++, label.getProductID());
					stmt3.setLong(j++, label.getSizeDefinitionID());
					stmt3.setDouble(j++, label.getQuantity());
					stmt3.setLong(j++, label.getFinishingMethodID());
					stmt3.setLong(j++, getSession().getSysUserProfile().getID());
					stmt3.setTimestamp(j++, new Timestamp(System.currentTimeMillis()));
					if(deliveryPointID > 0) {
						stmt3.setLong(j++,deliveryPointID);
					} else {
						stmt3.setNull(j++, java.sql.Types.NUMERIC);
					}
					stmt3.executeUpdate();
				}
			}
		} catch (Exception e) {
			// A failure stops the loop; DTOs before the failing one have already been written on
			// the connection.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt1 != null) {
					stmt1.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	@Override
	public ArrayList<SignalLightsPosition> getSignalsComponentsPerWS (long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		ArrayList<SignalLightsPosition> signalsComponents = new ArrayList<SignalLightsPosition>();
		try {
			// Collects one SignalLightsPosition per position of the workstation's signal lights
			// set, holding the events of its components and the flags attached to them. Flags are
			// outer-joined, so a component without a flag still contributes its event with a NULL
			// flag ID.
			sqlStatement = "select distinct sc.position, sc.event, f.flag_id, f.code \n" +
						   "  from workstation    ws,\n" +
						   "       signallightsset  ss,\n" +
						   "       signallightssetcomponent sc   \n" +
						   "\t\t\t left outer join ( signallightssetcomponentflag scf \n" +
						   "       left outer join   flag   f on  f.flag_id = scf.flag_id)\n" +
						   "       on sc.signallightssetcomponent_id = scf.signallightssetcomponent_id\n"+
						   " where ws.signallightsset_id = ss.signallightsset_id\n" +
						   "   and ss.signallightsset_id = sc.signallightsset_id and ws.workstation_id = ? " + 
						   " order by sc.position, sc.event";	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			short positionPrev = 0;
			SignalLightsPosition slp = null;
			while (rs.next()) {
				// rows are ordered by position; one entry is collected per position
				if (slp == null || positionPrev != rs.getShort(1)) {
					// The slp == null test makes the first row start an entry even when its
					// position equals the initial positionPrev of 0. Example: rows (1, 10, flag
					// 5), (1, 11, none), (2, 10, flag 6) give two entries: position 1 with events
					// 10 and 11 and flag 5, and position 2 with event 10 and flag 6.
					slp = new SignalLightsPosition();
					slp.setPosition(rs.getShort(1));
					positionPrev = rs.getShort(1);
					signalsComponents.add(slp);
				} 
				// A component linked to two flags yields two distinct rows, so its event is passed
				// to addEvents once per flag.
				slp.addEvents(rs.getInt(2));
				// wasNull tells a missing flag apart from flag ID 0.
				long flagID = rs.getLong(3);
				if (!rs.wasNull()) {
					slp.addFlags(new Flag(flagID, rs.getString(4)));	
				}
			}
			// After success the list is returned here. After a handled error, the final return
			// gives it back, possibly only partly filled.
			return signalsComponents;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return signalsComponents;
	}
		
	@Override
	public ArrayList<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		ArrayList<Workstation> collection = new ArrayList<Workstation>();
		try {
			int idx;
			ArrayList<?> IDs = null;
			SelectionCriteria.ConditionObject co;
			long plantID = -1;
			// WHERE 0=0 lets each optional condition start with AND. The excludedItems and plantID
			// conditions are removed from the criteria and written by hand, so getSQLWhere renders
			// only the rest; the removal changes the caller's SelectionCriteria object.
			sqlStatement = "SELECT a.workstation_id, a.code, a.description FROM workstation a WHERE 0=0 ";
	        if (sc != null) {
	        	co = sc.getConditionForField("excludedItems");
	        	if(co != null) {
	        		// The excluded IDs must be Long values, because they are bound one by one
	        		// below with a Long cast.
	        		IDs = (ArrayList<?>) co.value;
	        		sc.removeCondition(co);	        		
	        	}
	        	if (IDs != null && IDs.size() > 0) {
	        		// The helper gets the ID count so that its placeholders match the binding loop
	        		// below; 999 is passed as its last argument.
	        		sqlStatement += " AND " + ABSUtil.prepareConditionsForSqlNotInSplitted("a.workstation_id", IDs.size(), 999);
	        	}
	        	co = sc.getConditionForField("plantID");
	        	if(co != null) {
	        		// A plantID value that is not a Long raises ClassCastException, which reaches
	        		// the handler. A plant ID of zero or below adds no filter.
	        		plantID =(Long) co.value;
	        		sc.removeCondition(co);	        		
	        	}
	        	if (plantID > 0) {
	        		sqlStatement += " AND a.plant_id = ? ";
	        	}
	        }
	        String sqlWhere = getSQLWhere(sc);
		    if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat (" AND " + sqlWhere);
		    }
			stmt = con.prepareStatement(sqlStatement);
			// Binding follows the SQL text: excluded IDs first, then the plant, then the remaining
			// criteria from the next free index.
			idx = 1;
			if (IDs != null) {
				for (Object id : IDs) {
					stmt.setLong(idx++, (Long) id);
				}
			}
			if (plantID > 0) {
				stmt.setLong(idx++, plantID);
			}
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}		
			rs = stmt.executeQuery();
			// Only the ID, code and description are filled in.
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);
				Workstation ws = new Workstation (id);
				ws.setCode(rs.getString(idx++));
				ws.setDescription(rs.getString(idx++));
				collection.add(ws);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return collection;
	}
	
	@Override
	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Workstation workStation = null;
		try {
			// Returns a workstation holding only its special-scan settings, or null when the ID
			// has no row or the query fails.
			sqlStatement = "select ws.lastspecialscans_id, ws.specialscanstartup\n" +
						   "from workstation ws\n" +
						   "where ws.workstation_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			int idx = 1;
			long id = -1;
			if (rs.next()) {
				workStation = new Workstation(workstationID);
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					// The last-used special scan is fetched as a full object through
					// pdWorkstationSpecialScans, whereas loadInfo stores only its ID.
					workStation.setLastUsedSpecialScan(pdWorkstationSpecialScans.getSpecialScan(id));
				}
				workStation.setSpecialScanStartup(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return workStation;
	}
	
	@Override
	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
		String sqlStatement;
		Connection conn = null;
		PreparedStatement stmt = null;
		int idx = 1;
		try{
			conn = Transaction.getConnection();
			sqlStatement = "update WORKSTATION set LASTSPECIALSCANS_ID = ?, " +
						   "SYSTEMUSER_ID = ?, " + 
						   "TIMESTAMP = ? where WORKSTATION_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			// An ID of zero or below clears the last special scan by writing NULL.
			if (specialScanID <= 0) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(idx++, specialScanID);
			}
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, workstationID);
			stmt.executeUpdate();
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public void unblockAllWOinProcessAtWorkstation(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
		// Releases every work order held in process at this workstation by clearing both the
		// holding workstation and the start time.
		sqlStatement = "update WORKORDER WO\n" +
			   		   "   set WO.INPROCESSATWORKSTATION_ID = ?, WO.INPROCESSSTARTED = ?\n" +
			   		   " where WO.INPROCESSATWORKSTATION_ID = ?";
		stmt = con.prepareStatement(sqlStatement);
		// The query may run for at most 5 seconds. A timeout is only logged, so the method returns
		// normally without the update having completed; other errors go to the handler.
		stmt.setQueryTimeout(5);
        int idx = 1;
        stmt.setNull(idx++, java.sql.Types.NUMERIC);
        stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
		stmt.setLong(idx++, workstationID);
		stmt.executeUpdate();
		} catch (SQLTimeoutException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Query to release the workorder from the workstation timed out: " + ex.getMessage());
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = Transaction.getConnection();
			// True when at least one mobile device names this workstation as its packing assistant
			// workstation; false when none does, or after a handled SQL error.
			String sqlStatement = "select md.mobiledevice_id  from mobiledevice md  where md.packingassistantworkstation_id = ? " ;
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			if (!rs.next()){
				return false;
			}
		} catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return true;
	}

	@Override
	public ArrayList<String> getWorkstationCodeAndDescription(long workstationID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<String> al = new ArrayList<String>();
		try{
			conn = Transaction.getConnection();
			// Returns [code, description] when the row exists and an empty list otherwise, so
			// callers must check the size before reading by index.
			String sqlStatement = "select ws.code, ws.description\n" +
								  "  from workstation ws\n" +
								  " where ws.workstation_id = ?\n";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			if (rs.next()){
				String code = rs.getString(1);
				String description = rs.getString(2);
				al.add(code);
				al.add(description);
			}
			return al;
		} catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return al;
	}
	
	
	@Override
	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException {
		// -1 drops the workstation filter and counts over the whole plant.
		return getNoOfWorkstationsWithPaterNoster(plantID, -1);
	}
	
	@Override
	public int getNoOfWorkstationsWithPaterNoster(long plantID, long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Counts comport configurations of the plant's workstations whose serial device has the
		// fixed brand type bound below, optionally for one workstation. COUNT counts joined rows,
		// so a workstation with two such devices counts twice.
		String sqlStatement = "select count(ws.workstation_id) " +
				  "  from workstation ws, comportconfiguration cc, serialdevice sd " +
				  " where ws.workstation_id = cc.workstation_id " +
				  "   and cc.serialdevice_id = sd.serialdevice_id " +
				  "   and sd.brandtype = ? " +
				  "   and ws.plant_id = ? " +
				  		(workstationID >= 0 ? "   and ws.workstation_id = ? " : "");
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "PNTechnico");
			stmt.setLong(2, plantID);
			// The third value is bound only when its clause was added, so the placeholder count
			// matches.
			if(workstationID >= 0 ) {
				stmt.setLong(3, workstationID);
			}
			rs = stmt.executeQuery();
			if(rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// COUNT always returns a row, so -1 comes back only after a handled error.
		return -1;
	}
	
	@Override
	public void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized, boolean autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute, boolean autoCloseReportSelection) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// Writes only the four menu flags, as Y or N, plus the audit columns; the other
			// workstation settings are left as they are.
			sqlStatement = "UPDATE workstation w \n" +
						   "SET w.startclientmaximized = ?, w.preferenceopenlastused = ?, w.confirmclosingclient = ?, w.autoclosereportscr = ? \n" +
						   "    , w.systemuser_id = ?, w.timestamp = ? \n" +
						   "WHERE w.workstation_id = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, startAbssoluteMaximized ? "Y" : "N");
			stmt.setString(idx++, autoOpenLastUsedDialogUponStart ? "Y" : "N");
			stmt.setString(idx++, confirmClosingAbssolute ? "Y" : "N");
			stmt.setString(idx++, autoCloseReportSelection ? "Y" : "N");
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, workstationId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException {
		ArrayList<Workstation> workstations = new ArrayList<Workstation>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Lists the current business unit's workstations that have the socket protocol value bound
		// below and no sterilizer, with their IP address and port.
		// getWorkstationsForTCPListenForSterilizers requires an active sterilizer instead, so a
		// workstation whose sterilizers are all inactive appears in neither list.
		String sqlStatement = "SELECT W.workstation_id, W.Ipaddress, W.Portnumber\n" +
                "  FROM WORKSTATION W\n" +
                " WHERE W.Socketprotocol = ?\n" +
                " AND W.Businessunit_Id = ? " +
                "   AND NOT EXISTS\n" +
                " (SELECT 1 FROM STERILIZER S WHERE S.Workstation_Id = W.Workstation_Id)";
		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, 6L);
			// The business unit comes from the session, so the result depends on the caller's
			// current business unit.
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while(rs.next()) {
				Workstation w = new Workstation(rs.getLong(1));
				w.setIPAddress(rs.getString(2));
				w.setPortNumber(rs.getInt(3));
				workstations.add(w);				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return workstations;
	}
	
	@Override
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException {
		ArrayList<Workstation> workstations = new ArrayList<Workstation>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Same columns and filters as getWorkstationsForTCPListen, but only workstations with at
		// least one sterilizer marked ACTIVE = 'Y'.
		String sqlStatement = "SELECT W.workstation_id, W.Ipaddress, W.Portnumber\n" +
                "  FROM WORKSTATION W\n" +
                " WHERE W.Socketprotocol = ?\n" +
                " AND W.Businessunit_Id = ? " +
                "   AND EXISTS\n" +
                " (SELECT 1 FROM STERILIZER S WHERE S.Workstation_Id = W.Workstation_Id AND S.ACTIVE = 'Y')";
		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, 6L);
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while(rs.next()) {
				Workstation w = new Workstation(rs.getLong(1));
				w.setIPAddress(rs.getString(2));
				w.setPortNumber(rs.getInt(3));
				workstations.add(w);				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return workstations;
	}
	
	@Override
	public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		HashMap<Integer, WorkstationBoxPosition> res = new HashMap<Integer, WorkstationBoxPosition>();
		WorkstationBoxPosition wbp = null;
		try {
			// A negative boxNumber reads every box of the workstation; zero or above adds the box
			// filter and its second placeholder.
			sqlStatement = "select wbp.boxnumber, wbp.rownumber, wbp.position, wbp.systemuser_id, wbp.timestamp \n" +
						   " from WORKSTATIONBOXPOSITION wbp where wbp.workstation_id = ?" + (boxNumber >= 0 ? " and wbp.boxnumber = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			if(boxNumber >= 0) {
				stmt.setInt(2, boxNumber);
			}
			rs = stmt.executeQuery();
			while(rs.next()) {
				wbp = new WorkstationBoxPosition(workstationID);
				int idx = 1;
				wbp.setBoxNumber(rs.getInt(idx++));
				wbp.setRowNumber(rs.getInt(idx++));
				wbp.setPosition(rs.getInt(idx++));
				wbp.setSystemUserID(rs.getLong(idx++));
				wbp.setTimestamp(rs.getTimestamp(idx++));
				// The map is keyed by box number, so when several rows share a box number, the
				// last one read replaces the earlier ones.
				res.put(wbp.getBoxNumber(), wbp);
			}
			return res;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return res;
	}
	
	@Override
	public List<Workstation> getWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID) throws ServerArchipelException {
		// Gathers the workstations shown on the UHF monitor for a plant from three sources, in
		// this order: unattended stations whose UHF concentrator is set up for this transaction
		// type, attended stations with standard scans of that type in the last day, and attended
		// stations with production-process scans. The shared reader skips workstations already in
		// the list.
		List<Workstation> workstations = new ArrayList<>();
		addUnatendedWorkstationsByMultiReadTransactionType(transactionTypeID, plantID, workstations);
		addAtendedWorkstationsByMultiReadTransactionType(transactionTypeID, plantID, workstations);
		addAtendedWorkstationsByProductionProcess(transactionTypeID, plantID, workstations);
		return workstations;
	}

	private void addUnatendedWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID, List<Workstation> workstations) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Unattended stations are those with a UHF concentrator; the concentrator's host, port and
		// central-access flag come from the join.
		String sql = "SELECT W.WORKSTATION_ID,\r\n" +
					 "       W.CODE,\r\n" +
					 "       W.DESCRIPTION,\r\n" +
					 "       UC.UHFCONCENTRATOR_ID,\r\n" +
					 "       UC.HOSTNAME,\r\n" +
					 "       UC.HTTPPORTNUMBER,\r\n" +
					 "       UC.ACCESSIBLEFROMCENTRAL\r\n" +
					 "  FROM WORKSTATION W, UHFCONCENTRATOR UC\r\n" +
					 " WHERE W.UHFCONCENTRATOR_ID IS NOT NULL\r\n" +
					 "   AND UC.UHFCONCENTRATOR_ID = W.UHFCONCENTRATOR_ID\r\n" +
					 "   AND W.PLANT_ID = ?\r\n" +
					 "   AND W.SHOWATUHFMONITOR = 'Y'\r\n" +
					 "   AND W.UNATTENDEDSCANTRANSACTTYPE_ID = ?\r\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, transactionTypeID);
			rs = stmt.executeQuery();
			addWorkstationByTransactionTypeForUHFMonitor(workstations, rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	private void addAtendedWorkstationsByMultiReadTransactionType(long transactionTypeID, long plantID, List<Workstation> workstations) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Attended stations have no concentrator, so the same seven columns are filled with NULL
		// and 'N' to fit the shared reader. SCANTIMESTAMP > SYSDATE - 1 keeps the scans of the
		// last 24 hours, because date arithmetic here counts in days, and scans are matched to
		// workstations by code.
		String sql = "SELECT DISTINCT W.WORKSTATION_ID,\r\n" +
					 "                W.CODE,\r\n" +
					 "                W.DESCRIPTION,\r\n" +
					 "                null UHFCONCENTRATOR_ID,\r\n" +  
					 "                null HOSTNAME,\r\n" +
					 "                null HTTPPORTNUMBER,\r\n" +
					 "                'N' ACCESSIBLEFROMCENTRAL\r\n" +
					 "  FROM SCAN S\r\n" + 
					 "  JOIN WORKSTATION W\r\n"  +
					 "    ON W.CODE = S.SCANSTATION\r\n" +
					 " WHERE S.SCANTIMESTAMP > SYSDATE - 1\r\n" + 
					 "   AND W.SHOWATUHFMONITOR = 'Y'\r\n" +
					 "   AND W.UHFCONCENTRATOR_ID IS NULL\r\n" +
					 "   AND W.PLANT_ID = ?\r\n" +
					 "   AND S.TRANSACTIONTYPE_ID = ?\r\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, transactionTypeID);
			rs = stmt.executeQuery();
			addWorkstationByTransactionTypeForUHFMonitor(workstations, rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	private void addAtendedWorkstationsByProductionProcess(long transactionTypeID, long plantID, List<Workstation> workstations) throws ServerArchipelException {
		// trunc(SYSDATE) - 1 starts at midnight of the previous day, so this window covers between
		// 24 and 48 hours, depending on the time of day.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Not filtered by transaction type: every attended monitor station of the plant with a
		// production-process scan since the start of yesterday is included, whatever transaction
		// type was passed.
		String sql = "SELECT DISTINCT W.WORKSTATION_ID,\r\n" +
					 "                W.CODE,\r\n" +
					 "                W.DESCRIPTION,\r\n" +
					 "                null UHFCONCENTRATOR_ID,\r\n" +  
					 "                null HOSTNAME,\r\n" +
					 "                null HTTPPORTNUMBER,\r\n" +
					 "                'N' ACCESSIBLEFROMCENTRAL\r\n" +
					 "  FROM PRODUCTIONPROCESSSCAN S\r\n" + 
					 "  JOIN WORKSTATION W\r\n"  +
					 "    ON W.CODE = S.SCANSTATION\r\n" +
					 " WHERE S.SCANDATE >= trunc(SYSDATE) - 1\r\n" + 
					 "   AND W.SHOWATUHFMONITOR = 'Y'\r\n" +
					 "   AND W.UHFCONCENTRATOR_ID IS NULL\r\n" +
					 "   AND W.PLANT_ID = ?\r\n";
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			addWorkstationByTransactionTypeForUHFMonitor(workstations, rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Reads the seven columns shared by the three monitor queries. For attended rows, the NULL
	 * concentrator ID and port read as 0, so those workstations carry a UHFConcentrator with ID 0,
	 * no host name and accessibleFromCentral false rather than a null concentrator.
	 */
	private void addWorkstationByTransactionTypeForUHFMonitor(List<Workstation> workstations, ResultSet rs) throws SQLException {
		while (rs.next()) {
			int index = 1;
			Workstation w = new Workstation(rs.getLong(index++));
			w.setCode(rs.getString(index++));
			w.setDescription(rs.getString(index++));
			UHFConcentrator uc = new UHFConcentrator(rs.getLong(index++));
			uc.setHostName(rs.getString(index++));
			uc.setHttpPortNumber(rs.getInt(index++));
			uc.setAccessibleFromCentral("Y".equalsIgnoreCase(rs.getString(index++))); 
			w.setUhfConcentrator(uc);
			// contains relies on Workstation.equals, so a workstation found by an earlier query
			// keeps its first entry and its concentrator data.
			if(!workstations.contains(w)) {
				workstations.add(w);
			}
		}
	}
		
	
	@Override
	public Map<Workstation, Integer> getTimeLastScanUhfMonitorStandardScan(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException {
		// The plant's UHFMONITORGRAPHTIMEWINDOW setting is taken in hours. It is written into the
		// SQL as window / 24 days, so a setting of 8 covers the last 8 hours.
		int systemSettingUhfMonitorGraphTimeWindow = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		Connection con = Transaction.getConnection();
		Map<Workstation, Integer> minutesScannedPerWorkstation = new HashMap<>();
		// The minutes since the newest matching scan: (sysdate - max) is in days, times 24 * 60,
		// truncated, so a last scan 0.05 days ago gives 72. Workstations with no scan inside the
		// window are not in the map.
		String sql = "select w.workstation_id, trunc((sysdate - max(s.scantimestamp)) * 24 * 60) minutes_ago \n" +
					 "  from scan s  \n" +					
					 "  join workstation w \n" +
					 "    on w.code = s.scanstation \n" +
					 " where s.scantimestamp > sysdate - " + systemSettingUhfMonitorGraphTimeWindow + " / 24 \n" +
					 "   and s.transactiontype_ID = ?\n" + 
					 "   and " + ABSUtil.prepareConditionsForSqlInSplitted("w.workstation_id", workstations.size()) + "\n" + 
					 "   group by w.workstation_id";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = con.prepareStatement(sql);
			// The transaction type is the first placeholder, followed by one per workstation in
			// list order, matching the IN condition built for workstations.size() IDs.
			int index = 1;
			stmt.setLong(index++, transactionTypeID);
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while(rs.next()) {
				// Keys are new Workstation objects built from the ID, so callers find entries
				// through Workstation equality, not through their own instances.
				minutesScannedPerWorkstation.put(new Workstation(rs.getInt(1)), rs.getInt(2));
			}
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return minutesScannedPerWorkstation;
	}
	
	@Override
	public Map<Workstation, Integer> getTimeLastScanUhfMonitorProductionProcessScan(List<Workstation> workstations, long plantID) throws ServerArchipelException {
		// Works like the standard-scan version but over production-process scans and without a
		// transaction type placeholder, so binding starts with the first workstation ID.
		int systemSettingUhfMonitorGraphTimeWindow = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		Map<Workstation, Integer> minutesScannedPerWorkstation = new HashMap<>();
		String sql = "select w.workstation_id, trunc((sysdate - max(s.scantimestamp)) * 24 * 60) minutes_ago \n" +
					 "  from productionprocessscan s \n" +					
					 "  join workstation w \n" +
					 "    on w.code = s.scanstation \n" +
					 " where s.scantimestamp > sysdate - " + systemSettingUhfMonitorGraphTimeWindow + " / 24 \n" +
					 "   and " + ABSUtil.prepareConditionsForSqlInSplitted("w.workstation_id", workstations.size()) + "\n" +
					 " group by w.workstation_id";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = con.prepareStatement(sql);			
			int index = 1;
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while(rs.next()) {
				minutesScannedPerWorkstation.put(new Workstation(rs.getInt(1)), rs.getInt(2));
			}
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return minutesScannedPerWorkstation;
	}
	
	@Override
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValues(List<Workstation> workstations, long plantID, long transactionTypeID) throws ServerArchipelException {
		int systemSettingUhfMonitorGraphTimeWindow = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		List<ReaderViewWorkstationGraphValueDTO> graphValues = new ArrayList<>();
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation = new HashMap<>();
		// Splits a window of W hours into 24 buckets of W/24 hours and counts scans per
		// workstation and bucket: bucket = trunc(whole minutes ago / 60 / (W/24)). With W = 8, a
		// bucket is 20 minutes long, and a scan 50 minutes ago lands in bucket 2. The union adds a
		// zero row for buckets 0 to 23 of every workstation, so the outer sum yields 24 rows per
		// workstation, including empty buckets.
		String sql = "select z.workstation_id, \n" +
					 "       24 - z.x_axis_value as x_axis_value, \n" +
					 "       sysdate - (z.x_axis_value + 1) * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - \n" +
					 "       z.timezonehrsdiff / 24 x_axis_interval_start_time, \n" +
					 "       sysdate - z.x_axis_value * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - z.timezonehrsdiff / 24 x_axis_interval_end_time, \n" +
					 "       sum(z.qty) qty \n" +
					 "  from (select w.workstation_id, \n" +
					 "               p.timezonehrsdiff, \n" +
					 "               trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 /  \n" +
					 "                     (" + systemSettingUhfMonitorGraphTimeWindow + " / 24)) as x_axis_value, \n" +
					 "               count(*) qty \n" +
					 "          from scan s \n" +
					 "          join workstation w \n" +
					 "            on w.code = s.scanstation \n" +
					 "          join plant p \n" +
					 "            on p.plant_id = w.plant_id \n" +
					 "         where s.scantimestamp between sysdate - " + systemSettingUhfMonitorGraphTimeWindow  + " / 24 and sysdate \n" +
					 "           and s.transactiontype_id = ? \n" +
					 "         group by w.workstation_id, \n" +
					 "                  p.timezonehrsdiff, \n" +
					 "                  trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 / \n" +
					 "                        (" + systemSettingUhfMonitorGraphTimeWindow  + " / 24)) \n" +
					 "        union\r\n" +
					 "        select w.workstation_id, p.timezonehrsdiff, y.x_axis_value, 0 qty \n" +
					 "          from workstation w \n" +
					 "          join plant p \n" +
					 "            on p.plant_id = w.plant_id, (select rownum - 1 as x_axis_value \n" +
					 "                  from dual \n" +
					 "                connect by rownum <= 24) y) z \n" +
					 "  where " + ABSUtil.prepareConditionsForSqlInSplitted("z.workstation_id", workstations.size()) + "\n" +
 					 "  group by z.workstation_id, z.timezonehrsdiff, z.x_axis_value \n" +
					 "  order by 1, 2 \n";
		// Bucket b is reported as x value 24 - b, with interval start sysdate - (b + 1) * W/24
		// hours and end sysdate - b * W/24 hours, both moved back by the plant's timezonehrsdiff
		// hours. For W = 8 and b = 2, that is 60 to 40 minutes ago before the shift.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = con.prepareStatement(sql);
			int index = 1;
			// The transaction type is the first placeholder, in the inner scan query; the
			// workstation IDs follow for the outer IN condition.
			stmt.setLong(index++, transactionTypeID);
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReaderViewWorkstationGraphValueDTO value = new ReaderViewWorkstationGraphValueDTO();
				// Column 2, the x value, is not read. The ORDER BY on it still puts each
				// workstation's rows from the oldest bucket (x = 1) to the newest (x = 24).
				value.setWorkStationID(rs.getInt(1));
				value.setxAxisIntervalStartTime(rs.getString(3));
				value.setxAxisIntervalEndTime(rs.getString(4));
				value.setQuantity(rs.getInt(5));
				graphValues.add(value);
			}
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Rows are grouped in Java: one Workstation key per distinct ID, each mapped to its rows
		// in query order. Workstations without any row, for example after a handled query error,
		// are not in the map.
		Set<Workstation> uniqueWS = graphValues.stream()
							 .map(ReaderViewWorkstationGraphValueDTO::getWorkStationID)
							 .map(Workstation::new)
							 .collect(Collectors.toSet());
		for (Workstation w : uniqueWS) {
			graphPerWorkstation.put(w, graphValues.stream().filter(g -> g.getWorkStationID() == w.getID()).collect(Collectors.toList()));
		}
		return graphPerWorkstation;
	}

	@Override
	public Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> getUnattendedWorkstationScannedGraphValuesForProductionProcessScan(
			List<Workstation> workstations, long plantID) throws ServerArchipelException {
		int systemSettingUhfMonitorGraphTimeWindow = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "UHFMONITORGRAPHTIMEWINDOW");
		List<ReaderViewWorkstationGraphValueDTO> graphValues = new ArrayList<>();
		Map<Workstation, List<ReaderViewWorkstationGraphValueDTO>> graphPerWorkstation = new HashMap<>();
		// Uses the same bucketing as getUnattendedWorkstationScannedGraphValues, over
		// production-process scans and without a transaction type filter.
		String sql = "select z.workstation_id, \n" +
					 "       24 - z.x_axis_value as x_axis_value, \n" +
					 "       sysdate - (z.x_axis_value + 1) * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - \n" +
					 "       z.timezonehrsdiff / 24 x_axis_interval_start_time, \n" +
					 "       sysdate - z.x_axis_value * (" + systemSettingUhfMonitorGraphTimeWindow + " / 24) / 24 - z.timezonehrsdiff / 24 x_axis_interval_end_time, \n" +
					 "       sum(z.qty) qty \n" +
					 "  from (select w.workstation_id, \n" +
					 "               p.timezonehrsdiff, \n" +
					 "               trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 / \n" +
					 "                     ( " + systemSettingUhfMonitorGraphTimeWindow + " / 24)) as x_axis_value, \n" +
					 "               count(*) qty \n" +
					 "          from productionprocessscan s \n" +
					 "          join workstation w \n" +
					 "            on w.code = s.scanstation \n" +
					 "          join plant p \n" +
					 "            on p.plant_id = w.plant_id \n" +
					 "         where s.scantimestamp between sysdate - " + systemSettingUhfMonitorGraphTimeWindow  + " / 24 and sysdate \n" +
					 "         group by w.workstation_id, \n" +
					 "                  p.timezonehrsdiff, \n" +
					 "                  trunc(trunc((sysdate - s.scantimestamp) * 24 * 60) / 60 / \n" +
					 "                        (" + systemSettingUhfMonitorGraphTimeWindow  + " / 24)) \n" +
					 "        union \n" +
					 "        select w.workstation_id, p.timezonehrsdiff, y.x_axis_value, 0 qty \n" +
					 "          from workstation w \n" +
					 "          join plant p \n" +
					 "            on p.plant_id = w.plant_id, (select rownum - 1 as x_axis_value \n" +
					 "                  from dual \n" +
					 "                connect by rownum <= 24) y) z \n" +
					 " where " + ABSUtil.prepareConditionsForSqlInSplitted("z.workstation_id", workstations.size()) + "\n" +
 					 " group by z.workstation_id, z.timezonehrsdiff, z.x_axis_value \n" +
					 " order by 1, 2";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			int index = 1;
			// Only workstation IDs are bound, starting at position 1.
			for (Workstation workstation : workstations) {
				stmt.setLong(index++, workstation.getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReaderViewWorkstationGraphValueDTO value = new ReaderViewWorkstationGraphValueDTO();
				value.setWorkStationID(rs.getInt(1));
				value.setxAxisIntervalStartTime(rs.getString(3));
				value.setxAxisIntervalEndTime(rs.getString(4));
				value.setQuantity(rs.getInt(5));
				graphValues.add(value);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		Set<Workstation> uniqueWS = graphValues.stream().map(ReaderViewWorkstationGraphValueDTO::getWorkStationID)
				.map(Workstation::new).collect(Collectors.toSet());
		for (Workstation w : uniqueWS) {
			graphPerWorkstation.put(w, graphValues.stream().filter(g -> g.getWorkStationID() == w.getID()).collect(Collectors.toList()));
		}
		return graphPerWorkstation;
	}

	@Override
	public void storeClientInfoWorkstation(long workstationID, String osSystem, long maxMemory, int osArchitecture) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			// Records the client's operating system, memory and architecture, which LOAD and
			// getCollection read back.
			stmt = conn.prepareStatement("update WORKSTATION w\r\n" + 
										 "   set w.operatingsystem = ?,\r\n" + 
										 "       w.maxmemory       = ?,\r\n" +
										 "       w.osarchitecture  = ?,\r\n" +
										 "       w.timestamp       = ?,\r\n" +
										 "       w.systemuser_id   = ?\r\n" +
										 " where w.workstation_id = ?");
			int indx = 1;
			stmt.setString(indx++, osSystem);
			stmt.setLong(indx++, maxMemory);
			stmt.setInt(indx++, osArchitecture);
			stmt.setTimestamp(indx++, new Timestamp(System.currentTimeMillis()));  
			stmt.setLong(indx++, getSysUserID());
			stmt.setLong(indx++, workstationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isWorkstationCodeValid(String workstationCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = null;
			// Uses an exact match with =, whereas getWorkstation compares upper-cased values. The
			// result is true as soon as one row exists, and false when none does or after a
			// handled error.
			sqlStatement = "select 1 from workstation w where w.code = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			if(rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	@Override
	public boolean isContainerTracking(String workstationCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = null;
			// True only when the workstation's ALLOWSCANCONTAINERS column is exactly Y; an unknown
			// code or a NULL value gives false.
			sqlStatement = "select W.ALLOWSCANCONTAINERS from WORKSTATION W WHERE W.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, workstationCode);
			rs = stmt.executeQuery();
			if(rs.next()) {
				return "Y".equals(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public List<Workstation> getServicedWorkstations(long localPrintServerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Workstation> resultCollection = new ArrayList<Workstation>();
		try {
			// Lists the workstations served by one local print server with ID, code and
			// description only; the list is empty when there are none.
			String sqlStatement = "select w.WORKSTATION_ID,w.CODE, w.DESCRIPTION from"
					+ "\tWORKSTATION w where w.LOCALPRINTSERVER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, localPrintServerID);
			rs = stmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				idx = 1;
				Workstation w = new Workstation(rs.getLong(idx++));
				w.setCode(rs.getString(idx++));
				w.setDescription(rs.getString(idx++));
				resultCollection.add(w);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultCollection;
	}
	
	@Override
	public ReportServerCluster getSpecificReportServerCluster(String wsCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReportServerCluster rsc = null;
		try {
			// Returns the report server cluster assigned to the workstation with this code, or
			// null when the workstation has none or does not exist.
			String sqlStatement = "select rsc.reportservercluster_id,\r\n" + 
					"       rsc.description,\r\n" + 
					"       rsc.reporttype,\r\n" + 
					"       rsc.active,\r\n" + 
					"       rsc.defaultservercluster\r\n" + 
					"  from reportservercluster rsc, workstation w\r\n" + 
					" where w.specificreportservercluster_id = rsc.reportservercluster_id\r\n" + 
					"   and w.code = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wsCode);
			rs = stmt.executeQuery();
			int idx = 0;
			if (rs.next()) {
				idx = 1;
				rsc = new ReportServerCluster(rs.getLong(idx++));
				rsc.setDescription(rs.getString(idx++));
				rsc.setReportType(rs.getInt(idx++));
				rsc.setActive("Y".equals(rs.getString(idx++)));
				rsc.setDefaultServerCluster("Y".equals(rs.getString(idx++)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsc;
	}
	
	@Override
	public PAPrinterDTO getPrintingAndProcessingInfo(String wsCode, String dialogCode, String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPrinterDTO paPrinterDTO = null;
		try {
			// The business unit join is inner, so a workstation without a matching business unit
			// yields no DTO. The print server join is outer, so without a server the host name is
			// null and the server ID reads as 0.
			String sqlStatement = "select WS.CODE,\r\n" + 
					"       WS.DELNOTEPRINTANDPROCESS,\r\n" + 
					"       BU.CODE,\r\n" + 
					"       WS.LOCALPRINTSERVER_ID,\r\n" + 
					"       LPS.HOSTNAME,\r\n" + 
					"       LPS.WEBSRVPORTNUMBER\r\n" + 
					"  from WORKSTATION WS\r\n" + 
					"  join BUSINESSUNIT BU\r\n" + 
					"    on WS.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
					"  left outer join LOCALPRINTSERVER LPS\r\n" + 
					"    on WS.LOCALPRINTSERVER_ID = LPS.LOCALPRINTSERVER_ID\r\n" + 
					" where WS.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, wsCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				paPrinterDTO = new PAPrinterDTO();
				paPrinterDTO.setWorkstationCode(rs.getString(index++));
				paPrinterDTO.setDelNotePrintAndProcess(rs.getInt(index++));
				paPrinterDTO.setBusinessUnitCode(rs.getString(index++));
				paPrinterDTO.setLocalPrintServerID(rs.getLong(index++));
				paPrinterDTO.setHostname(rs.getString(index++));
				paPrinterDTO.setWebSrvPort(rs.getString(index++));
				// The DTO is filled further in place; the helper returns that same object, so its
				// return value is not needed.
				getWorkstationPrintFormForPA(paPrinterDTO, dialogCode, reportName);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paPrinterDTO;
	}

	private PAPrinterDTO getWorkstationPrintFormForPA(PAPrinterDTO paPrinterDTO, String dialogCode, String reportName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Adds the dialog code, report file name and preview flag from the workstation's form
			// print configuration for this dialog and report. With no matching configuration,
			// those fields stay unset.
			String sqlStatement = "select D.CODE, PD.RPTFILENAME, FC.PREVIEW\r\n" + 
					"  from FORMPRINTCONFIGURATION FC,\r\n" + 
					"       WORKSTATION            WS,\r\n" + 
					"       PREDEFINEDREPORT       PD,\r\n" + 
					"       DIALOGS                D\r\n" + 
					" where FC.WORKSTATION_ID = WS.WORKSTATION_ID\r\n" + 
					"   and PD.PREDEFINEDREPORT_ID = FC.PREDEFINEDREPORT_ID\r\n" + 
					"   and PD.DIALOG_ID = D.DIALOG_ID\r\n" + 
					"   and WS.CODE = ?\r\n" + 
					"   and D.CODE = ?" + 
					"   and PD.RPTFILENAME = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, paPrinterDTO.getWorkstationCode());
			stmt.setString(index++, dialogCode);
			stmt.setString(index++, reportName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				paPrinterDTO.setDialogCode(rs.getString(index++));
				paPrinterDTO.setReportName(rs.getString(index++));
				// Preview is on for Y in either case.
				paPrinterDTO.setPreview("Y".equalsIgnoreCase(rs.getString(index++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paPrinterDTO;
	}

}
