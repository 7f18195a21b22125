package obvatia.dal.contract;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import org.springframework.stereotype.Repository;

@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements IPDContract {
	
	private String getMessageUpdateContractPrices(String contractCode,String priceListCode,String priceType,double perc,int nbRows,Date nextScheduledDate,String difference,ABSResourceBundle absResourceBundle){
		// A null price list code produces the "no percentages" line instead of the padded columns.
		if (priceListCode==null) {
			return contractCode + " " + this.getResourceBundle().getString("msgNo_percentages");	
		}else  {
			// Column widths 15, 10, 6, 12, 12, 6 and 20 plus six separating spaces add up to 87,
			// the same width as the header and the dashed line. Change them together.
			return ABSUtil.rightPad(contractCode, 15, ' ')+" "+
			ABSUtil.rightPad(priceListCode,10,' ')+" "+
			ABSUtil.rightPad("  "+difference,6,' ')+" "+
			ABSUtil.rightPad(priceType,12,' ')+" "+
			ABSUtil.LeftPad(ABSUtil.formatDoubleValue(perc,2,4)+"%",12,' ')+" "+
			ABSUtil.LeftPad(nbRows+"",6,' ')+" "+
			ABSUtil.LeftPad(nextScheduledDate+"",20,' ');
		}
		
	}	

	private String getMessageDuplicateIndex(String contractCode,String priceListCode,String priceType,ABSResourceBundle absResourceBundle){
			return this.getResourceBundle().getString("msgDuplicatePrice")+" "+contractCode +
								"/" + priceListCode + "/"+ priceType;
	}
	
	private String getMessageSkipContractPrices(String contractCode,String priceListCode,String priceType,String difference){
	// The first four columns use the same widths as the update line, so a skipped row lines up
	// under the header.
	return ABSUtil.rightPad(contractCode, 15, ' ')+" "+
	ABSUtil.rightPad(priceListCode,10,' ')+" "+
	ABSUtil.rightPad("  "+difference,6,' ')+" "+
	ABSUtil.rightPad(priceType,12,' ')+" "+
	"===== skipped ===== ";
}
	
	private String getHeaderUpdateContractPrices(ABSResourceBundle absResourceBundle){
		return ABSUtil.rightPad(this.getResourceBundle().getString("msgContract"),15,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("msgPrice_List"),10,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("colAgreed"),6,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("msgPrice_Type"),12,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgPercentage"),12,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgNo_rows"),6,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("msgNext_Scheduled_Date"),20,' ');		
	}
	
	private String getLineUpdateContractPrices(){
		// The width of 87 equals the total width of the update-prices columns.
		return ABSUtil.rightPad("-",87,'-');
	}
	
	// 10 raised to the number of decimals, 1 when decimals is below 1
	private int getRoundFactor(int decimals){
		int val=1;
		if (decimals<1) return val;
		for(int i=1;i<=decimals;i++){
			val=val*10;
		}
		return val;
	}
	
	private PreparedStatement prepareWashUpdateContractPrices(Connection con) throws Exception{
		// The new price is round(price*(100+p)*f/100)/f, where p is a percentage and f is a
		// rounding factor from getRoundFactor. For example, with price 12.34, p 5 and f 100:
		// 12.34*105*100/100 = 1295.7, which rounds to 1296 and divides back to 12.96.
		return con.prepareStatement(	
		"insert into generalwashprice (generalwashprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"                              price, startdate, pricetype, systemuser_id, timestamp)\n"+
		"select seq_generalwashprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?, ? \n" +
		"from generalwashprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalwashprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id and\n"+
		"                            ww.finishingmethod_id = w.finishingmethod_id and\n"+
		"                            ww.pricetype = w.pricetype)\n"+
		"and w.generalpricelist_id = ? and w.pricetype = ? ");		
	}
	
	private PreparedStatement prepareRentUpdateContractPrices(Connection con) throws Exception{
		
		return con.prepareStatement(	
		"insert into generalrentprice (generalrentprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"                              price, startdate, changesperweek, typeofrent, systemuser_id, timestamp, INVOICEFREQUENCYNUMBER)\n"+
		"select seq_generalrentprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, changesperweek, typeofrent, ?, ?, INVOICEFREQUENCYNUMBER\n" +
		"from generalrentprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalrentprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id and\n"+
		"                            ww.finishingmethod_id = w.finishingmethod_id and\n"+
		"                            ww.changesperweek = w.changesperweek and\n"+
		"                            ww.typeofrent = w.typeofrent and "+
		"                            ww.INVOICEFREQUENCYNUMBER = w.INVOICEFREQUENCYNUMBER)\n"+
		"and w.generalpricelist_id = ?");
	}
	
	private PreparedStatement prepareReplacementUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalreplacementprice (generalreplacementprice_id, generalpricelist_id, product_id, sizedefinition_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalreplacementprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +
		"from generalreplacementprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalreplacementprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id)\n"+
		"and w.generalpricelist_id = ?");
	}
	
	private PreparedStatement prepareSalesUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalsalesprice (generalsalesprice_id, generalpricelist_id, product_id, sizedefinition_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalsalesprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +
		"from generalsalesprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalsalesprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id)\n"+
		"and w.generalpricelist_id = ?");
	}
	
	private PreparedStatement prepareWeightUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalweightprice (generalweightprice_id, generalpricelist_id, weighingcategory_id, \n"+ 
		"                              price, startdate, soil, systemuser_id, timestamp)\n"+
		"select seq_generalweightprice.nextval, generalpricelist_id, weighingcategory_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, soil, ?, ?\n" +
		"from generalweightprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalweightprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.weighingcategory_id = w.weighingcategory_id and\n"+
		"                            ww.soil = w.soil)\n"+
		"and w.generalpricelist_id = ?");		
	}
	
	private PreparedStatement prepareRepairUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalrepairprice (generalrepairprice_id, generalpricelist_id, repairtype_id, \n"+ 
		"                              price, startdate, priceperminute, systemuser_id, timestamp)\n"+
		"select seq_generalrepairprice.nextval, generalpricelist_id, repairtype_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, round(priceperminute*(100 + ?)*?/100)/?, ?, ?\n" +
		"from generalrepairprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalrepairprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.repairtype_id = w.repairtype_id)\n"+
		"and w.generalpricelist_id = ?");	
	}
	
	private PreparedStatement prepareEmblemUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalemblemprice (generalemblemprice_id, generalpricelist_id, product_id, sizedefinition_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalemblemprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +
		"from generalemblemprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalemblemprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id)\n"+
		"and w.generalpricelist_id = ?");		
	}
	
	private PreparedStatement prepareInsuranceUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalinsuranceprice (generalinsuranceprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"                              price, startdate, systemuser_id, timestamp)\n"+
		"select seq_generalinsuranceprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n"+ 
		"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" +	
		"from generalinsuranceprice w\n"+
		"where w.startdate = (select max(ww.startdate) from generalinsuranceprice ww\n"+
		"                      where ww.startdate < ? and\n"+
		"                            ww.generalpricelist_id = w.generalpricelist_id and\n"+
		"                            ww.product_id = w.product_id and\n"+
		"                            ww.sizedefinition_id = w.sizedefinition_id and\n"+
		"                            ww.finishingmethod_id = w.finishingmethod_id)\n"+
		"and w.generalpricelist_id = ?");				
	}
	
	private PreparedStatement prepareSpecialUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement(	
		"insert into generalspecialchargeprice (generalspecialchargeprice_id, generalpricelist_id, specialcharge_id,\n"+
		"                              price, percentage, startdate, minimumamount, maximumamount, systemuser_id, timestamp)\n"+
		"select seq_generalspecialchargeprice.nextval, generalpricelist_id, specialcharge_id,\n"+
		"        round(price*(100 + ?)*?/100)/?, percentage, ?, minimumamount, maximumamount, ?, ?\n"+
		"from generalspecialchargeprice gs\n"+
		"where gs.startdate = (select max(ms.startdate) from generalspecialchargeprice ms\n"+
		"                      where ms.startdate < ? and\n"+
		"                            ms.generalpricelist_id = gs.generalpricelist_id and\n"+
		"                            ms.specialcharge_id = gs.specialcharge_id)\n"+
		"and gs.generalpricelist_id = ?");		
	}
	
	@Override
	public void automaticExtendContracts(PlantProcess plantProcess)throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk=null;
		
		Date today = new Date(System.currentTimeMillis());
		long sysUserID=getSession().getSysUserProfile().getID();
		String msg="";
		int contractsUpd=0;
		AbsLogProcessJob absLogProcessJob=plantProcess.getAbsLogProcessJob();
		long absLogProcessJobID=-1;
		// Destination stays 1 when there is no job. With a job it is 2 if the job also writes to a
		// file and 0 otherwise.
		int systemSettingLogDestination=1;
		try{
			if(absLogProcessJob!=null){
				absLogProcessJobID=absLogProcessJob.getID();
				systemSettingLogDestination=(absLogProcessJob.isWriteAlsoInFile())?2:0;
			}
			
			logOk=new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName()
					,ABSUtil.getTimestampToString(plantProcess.getLastRun())
					,null
					,3
					,absLogProcessJobID
					,systemSettingLogDestination);
			// The blank line keeps this run's header apart from earlier output in the same log.
			logOk.addMessageLine("");
			logOk.addMessageLine(getHeaderAutomaticExtendContracts(res));
			logOk.addMessageLine(getLineAutomaticExtendContracts());
						
			stmtUpd = con.prepareStatement("update contract set enddate = ?, "
					+ "systemuser_id = ?, "
					+ "timestamp = ? "
					+ "where contract_id = ?");
			
			// Open contracts whose notice period has begun; the new end date adds whole extension periods
			stmt = con.prepareStatement("select c.contract_id, c.code, c.startdate, c.duration, \n"+
								"       c.termofnotice, c.autextensionperiod, c.enddate, \n"+
								"       last_day(add_months(c.enddate,  \n"+
								"                           (case c.autextensionperiod when 0 then 1 else c.autextensionperiod end)*  \n"+
								"                            trunc(1 +months_between(add_months(?, c.termofnotice) , c.enddate)/ \n"+
								"                                     (case c.autextensionperiod when 0 then 1 else c.autextensionperiod end)))) newEndDate \n"+
								"from contract c\n"+
								"where c.terminationdate = ? and\n"+
								"      add_months(c.enddate, -c.termofnotice) < ? \n"+
								"order by c.code, c.startdate");
			
			// Parameter 1 is the reference date for the notice window in the newEndDate
			// expression, parameter 2 selects only contracts whose termination date is still the
			// maximum date, and parameter 3 is today for the notice-period test. The three must
			// stay in this order to match the placeholders.
			stmt.setDate(1, today);
			stmt.setDate(2, ABSUtil.getABSMaxDate());
			stmt.setDate(3, today);
			rs=stmt.executeQuery();
			
			while(rs.next()){
				// Column 8 is the computed newEndDate alias, not the stored enddate in column 7.
				stmtUpd.setDate(1, rs.getDate(8));
				stmtUpd.setLong(2, sysUserID);
				// A fresh timestamp is taken for every updated contract, so rows in one run can
				// carry slightly different times.
				stmtUpd.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
				stmtUpd.setLong(4, rs.getLong(1));
				stmtUpd.executeUpdate();
				contractsUpd++;
				msg =getMessageAutomaticExtendContracts(rs.getString(2),rs.getDate(3),rs.getInt(4),rs.getInt(5),rs.getInt(6),rs.getDate(8),res);
				logOk.addMessageLine(msg);
			}
			
			logOk.addMessageLine(getLineAutomaticExtendContracts());
			// The count is padded to 35 characters so it lines up after the label.
			logOk.addMessageLine(
					ABSUtil.rightPad(getResourceBundle().getString("msgNumber_of_contracts_updated")+":",35,' ')+
					contractsUpd+"");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				logOk.end();
				DbUtils.close(rs,stmt);
				if (stmtUpd!=null) stmtUpd.close();
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}

	private String getMessageAutomaticExtendContracts(String contractCode,Date startDate,int duration,int terms,int extension,Date newEndDate,ABSResourceBundle res) {
		// Widths 15, 10 and four times 15 plus five spaces add up to 90, the same as the header
		// and getLineAutomaticExtendContracts.
		return ABSUtil.rightPad(contractCode, 15, ' ')+" "+
		       ABSUtil.rightPad(startDate+"",10,' ')+" "+
		       ABSUtil.LeftPad(duration+" "+this.getResourceBundle().getString("lblMonths"),15,' ')+" "+
		       ABSUtil.LeftPad(terms+" "+this.getResourceBundle().getString("lblMonths"),15,' ')+" "+
		       ABSUtil.LeftPad(extension+" "+this.getResourceBundle().getString("lblMonths"),15,' ')+" "+
		       ABSUtil.LeftPad(newEndDate+"",15,' ');   
		
	}

	private String getHeaderAutomaticExtendContracts(ABSResourceBundle res) {
		return ABSUtil.rightPad(this.getResourceBundle().getString("msgContract"),15,' ')+" "+
		ABSUtil.rightPad(this.getResourceBundle().getString("lblStartDate"),10,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("lblDuration"),15,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("lblTermOfNotice"),15,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgAutomatic_ext"),15,' ')+" "+
		ABSUtil.LeftPad(this.getResourceBundle().getString("msgNew_End_Date"),15,' ')+"";	
	}

	private String getLineAutomaticExtendContracts() {
		// The width of 90 equals the total width of the extend-contracts columns.
		return ABSUtil.rightPad("-",90,'-');
	}
	
	@Override
	public void endContractPriceList(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try{
			// Only price lists that run past the termination date are shortened to it. Lists that
			// already end on or before that date keep their own end date.
			stmt = conn.prepareStatement("update CONTRACTPRICELIST set ENDDATE = ?, "
					+ "SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? "
					+ "where CONTRACT_ID = ? and ENDDATE > ?");
			stmt.setDate(1, contract.getTerminationDate());
			stmt.setLong(2,sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contract.getID());
			// The termination date is bound twice: once as the new end date and once as the bound
			// for rows to change.
			stmt.setDate(5, contract.getTerminationDate());
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
		
	}
	
}
