package obvatia.dal.billing;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction
{
	   @Override
		public void exportInvoicesToAxapta(PlantProcess plantprocess) throws ServerArchipelException
		{
			Connection conn = null;
	        PreparedStatement stmt = null;
	        PreparedStatement stmtUpdate = null;
	        ResultSet rs = null;
	        ScheduledProcessLogFile logOk = null;
	        ScheduledProcessLogFile logFailed = null;
	        File exportFile = null;
	        BufferedWriter buf = null;
	        String msgError = "";
	        int explines = 0;
	        
	        try
			{
		        conn = Transaction.getConnection();
		        // Two logs share the process log name and last-run stamp, differing by the "_Ok"
		        // and "_Failed" suffix; both are ended in the finally block.
		        logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
				logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
		        logOk.addMessageLine("");
		        
		        String exportDirName = null;
		        // get directory to save to
		        try
		        {
		        	exportDirName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
		        }
		        catch (Exception ex)
		        {
					logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " " + "FINEXPORTDIRECTORY");
					ExceptionHandlerServer.handle(ex," ");
					// Returning here still runs the finally block, which closes the logs; no file
					// exists yet, so nothing is deleted.
					return;
		        }
		        
		        // define export file name
		        java.text.SimpleDateFormat sdf1 = 
		            new java.text.SimpleDateFormat("yyyyMMdd_hhmmss");
		        String exportFileName = "INV_" + plantprocess.getPlant().getCode() + "_" + sdf1.format(new java.sql.Timestamp(System.currentTimeMillis())) + ".csv";
		        
		        // open file
		        File dir = new File(exportDirName);
		        
		        // A failed mkdirs is not checked; opening the writer then fails and is logged as a
		        // file-creation error.
		        if (!dir.isDirectory()) 
		         dir.mkdirs();
		        exportFile = new File(dir.getPath() + File.separatorChar + exportFileName);
		        try
		        {
					buf = new BufferedWriter(new FileEncodingWriter(exportFile));
		        }
		        catch (Exception ex)
		        {
					logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
					ExceptionHandlerServer.handle(ex," ");
					return;
				}
		        
		        String sqlStatement = "select distinct bu.code, a.artransaction_id, a.billtocustomer_link_id, ";
		        sqlStatement += " COALESCE( (SELECT h.invoicedate FROM invoiceheader h WHERE h.invoiceheader_id = a.invoiceheader_id), A.ARTRANSACTIONDATE)  , a.invoicenumber, a.amount, p.code , c.customernumber  ";
		        sqlStatement += "  from artransaction a, plantprocess pp, businessunit bu , plant p, customer c "; 
		        sqlStatement += "  where p.plant_id = pp.plant_id and pp.plant_id = bu.plant_id and "; 
		        sqlStatement += " bu.businessunit_id = a.businessunit_id and "; 
		        sqlStatement += " a.debitcredit = ? and "; //1
		        sqlStatement += " a.exportstatus = 1 and pp.plant_id = ? and a.artransactiondate <= ? and " ; //2, 3 
		        // The parent test keeps only standalone transactions (no parent, or parent 0) and
		        // parents that point to themselves, so child lines are not exported twice; zero
		        // amounts are skipped.
		        sqlStatement += " c.customer_id = a.billtocustomer_link_id  and ( nvl(a.parentartransaction_id, 0) = 0 OR a.parentartransaction_id = a.artransaction_id)   and a.amount <> 0"; 
		        
		        stmt = conn.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setString(idx++,"D");
				stmt.setLong(idx++, plantprocess.getPlant().getID());
				stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
				rs = stmt.executeQuery();
				java.text.SimpleDateFormat sdf = 
		            new java.text.SimpleDateFormat("dd-MM-yyyy");
				
				while (rs.next()) 
				{
					// Set before each write so that an IOException from the writer is logged with
					// the file path rather than the earlier or later message.
					msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + exportFile.getPath();
					// writing 
					String line = "";
					String strDouble = ABSUtil.getDouble(rs.getDouble(6), '.', 2);

					  // fix for comma
					  strDouble = strDouble.replace('.', ',');
					// Each line is customer number; invoice number; amount; invoice date; plant
					// code. Column 4 is the invoice header's date, or the transaction date when
					// there is no header.
					line = line + rs.getLong(8) + ";" + rs.getLong(5) + ";" 
					+ strDouble + ";" + sdf.format(rs.getDate(4)) + ";" + 
					rs.getLong(7);
					buf.write(line);
					buf.newLine();
					explines += 1;
				}
				buf.flush();
				logOk.addMessageLine(getResourceBundle().getString("msgExportInvLines") + explines);
				
				if (explines > 0)
				{
					// Only reached when at least one line was written; with nothing exported no
					// row is touched and no commit is made.
					msgError = getResourceBundle().getString("msgFailToUpdateARTransaction");
					// update
					sqlStatement = "update artransaction set exportstatus = 2 ,  systemuser_id = ?, timestamp = ?  where  debitcredit = ? and artransactiondate <= ? and exportstatus =1 and businessunit_id in (select b.businessunit_id from  plant p, plantprocess pp, businessunit b where  p.plant_id = pp.plant_id and p.plant_id = b.plant_id and p.plant_id = ?)";		        
					stmtUpdate = conn.prepareStatement(sqlStatement);
					idx = 1;
					stmtUpdate.setLong(idx++, getSysUserID());
					stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmtUpdate.setString(idx++,"D");
					stmtUpdate.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
					stmtUpdate.setLong(idx++, plantprocess.getPlant().getID());
					stmtUpdate.execute();
					Transaction.commit();
				}			
			}
	        catch (SQLException|IOException ex)
			{
				// The message reflects the last step that set it; an SQL error while preparing the
				// first query logs an empty line because msgError still holds "".
				logFailed.addMessageLine(msgError);
				ExceptionHandlerServer.handle(ex," ");
				return;
			}
			finally
			{
				try
				{
					if (buf != null)
					 buf.close();			
					// delete file if empty
					if (explines == 0 && exportFile != null) 
					{
						exportFile.delete();
					}
					DbUtils.close(rs, stmt);
					if (stmtUpdate != null)
				      stmtUpdate.close();		

					if (logFailed != null) 
						logFailed.end();
					if (logOk != null) 
						logOk.end();
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex," ");
				}						
			}
		};
		
		@Override
		public ArrayList getAllChildTransactions(long parentID, int status) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList allChilds = new ArrayList();						
			try
			{		            
				String sqlStatement = "SELECT a.artransaction_id FROM artransaction a WHERE a.parentartransaction_id = ? ";
	
				// check export if needed
				if (status != -1)
					sqlStatement += " and a.exportstatus = ? ";
	
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, parentID);
				
				// check export if needed
				if (status != -1)
					stmt.setLong(idx++, status);
					
				long artransaction_id = -1;
				rs = stmt.executeQuery();
				while (rs.next())
				{
					artransaction_id = rs.getLong(1);
	
					ARTransaction artrans = new ARTransaction(artransaction_id);	
					// Each child is loaded by its own query, so N children cost N further round
					// trips.
					load(artrans);
					allChilds.add(artrans);
				}
				return allChilds;
			}
			catch (Exception e)
			{
				// Errors are handed to the handler and whatever was gathered so far is returned,
				// so callers may get a partial list instead of an exception.
				ExceptionHandlerServer.handle(e);
				return allChilds;
			}
			finally 
			{		            

				DbUtils.close(rs, stmt);
			}	  
		};


	
		private void loadAdditionalPwbMinimalInfo(ARTransaction artransaction) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{		            
				// Nothing is loaded when neither a client link nor an invoice header is set.
				if (artransaction.getClientLink() == null && artransaction.getInvoiceHeader() == null)
					return;
				String sqlStatement = "";
				int idx = 1;
				
				if (artransaction.getClientLink() != null)
				{
					sqlStatement = "select cl.clientnumber, cl.name from client_link cl where cl.client_link_id = ? ";
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					stmt.setLong(idx++, artransaction.getClientLink().getID());
					rs = stmt.executeQuery();
					if (rs.next())
					{
						idx = 1;
						artransaction.getClientLink().setClientNumber(rs.getLong(idx++));
						artransaction.getClientLink().setClientName(rs.getString(idx++));
					}
					// Closed here so the same variables can hold the invoice header query; the
					// finally close then acts on already closed objects.
					DbUtils.close(rs, stmt);				
				}
				if (artransaction.getInvoiceHeader() != null)
				{
					sqlStatement = "select ihc.CLIENT_LINK_ID, ihc.CLIENTNUMBER, ihc.NAME, ihc.SENDINVOICETO, ihc.CLIENTTYPE, ih.contactpersonname from INVOICEHEADERCLIENT ihc, invoiceheader ih where ihc.INVOICEHEADER_ID = ih.invoiceheader_id and ih.invoiceheader_id = ? ";
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					stmt.setLong(idx++, artransaction.getInvoiceHeader().getID());
					rs = stmt.executeQuery();
					if (rs.next())
					{
						idx = 1;
						// INVOICEHEADERCLIENT
						artransaction.getInvoiceHeader().setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID()));					
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().setClient(new Client(rs.getLong(idx++)));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(idx++));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().getClient().setName(rs.getString(idx++));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().setSendInvoiceTo(rs.getInt(idx++));
						artransaction.getInvoiceHeader().getInvoiceHeaderClient().setClientType(rs.getInt(idx++));	
						// contact person (not client!)
						artransaction.getInvoiceHeader().setContactPerson(new ContactPerson());
						artransaction.getInvoiceHeader().getContactPerson().setName(rs.getString(idx++));
					}
					DbUtils.close(rs, stmt);				
					
				}			
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		};

	    @Override
	    public ArrayList getCreditTransactionsForPosImport(java.sql.Date transDate, long debtorID, String ref, long type1, long type2) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList all = new ArrayList();						
			try
			{		            
				String sqlStatement = 
				" select a.artransaction_id, bu.plant_id, p.code, bu.code \n" + 
	            " from artransaction a, artransactiontype t, businessunit bu, plant p \n" + 
	            " where a.artransactiontype_id = t.artransactiontype_id and a.artransactiontype_id in (?, ?) and \n" + 
	            "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" + 
				"       a.debitcredit = 'C' and \n" +
	            "       a.invoicenumber = 0 and \n" +		            		            
	            "       a.artransactiondate = ? and \n " +
	            (ref == null ? "      nvl(a.remitidentification, ' ') = ' ' and \n " : "      a.remitidentification = ? and \n ") + 
	            "      a.billtocustomer_link_id = ? \n " + 	            
	            "order by t.typenumber desc, a.closingtransaction_id desc ";
			
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, type1);
				stmt.setLong(idx++, type2);
				stmt.setDate(idx++, transDate);
				if (ref != null)
					stmt.setString(idx++, ref);
				stmt.setLong(idx++, debtorID);				
					
				rs = stmt.executeQuery();
				while (rs.next())
				{
					ARTransaction artrans = new ARTransaction(rs.getLong(1));	
					loadInfo(artrans);
					// loadInfo must have set a business unit, because its plant and code are
					// overwritten here from the join.
					artrans.getBusinessUnit().setPlant(new Plant(rs.getLong(2)));
					artrans.getBusinessUnit().getPlant().setCode(rs.getString(3));
					artrans.getBusinessUnit().setCode(rs.getString(4));
					all.add(artrans);
				}
				return all;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return all;
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		};
	    
	    @Override
	    public ArrayList getDebitTransactionsForPosImport(long debtorID, long invoiceNr, long type1, long type2) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList all = new ArrayList();						
			try
			{		            
				String sqlStatement = 
				" select a.artransaction_id, bu.plant_id, p.code, bu.code \n" + 
	            " from artransaction a, artransactiontype t, businessunit bu, plant p \n" + 
	            " where a.artransactiontype_id = t.artransactiontype_id and \n" + 
	            "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" + 
	            "       a.artransactiontype_id in (?, ?) and \n" + 
	            "       a.debitcredit = 'D' and \n" + 
	            "       a.invoicenumber = ? and \n" +		            		            
	            "       a.billtocustomer_link_id = ? \n " + 	            
	            "order by t.typenumber asc, a.closingtransaction_id desc ";
			
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, type1);
				stmt.setLong(idx++, type2);
				stmt.setLong(idx++, invoiceNr);
				stmt.setLong(idx++, debtorID);				
					
				rs = stmt.executeQuery();
				while (rs.next())
				{
					ARTransaction artrans = new ARTransaction(rs.getLong(1));	
					loadInfo(artrans);
					artrans.getBusinessUnit().setPlant(new Plant(rs.getLong(2)));
					artrans.getBusinessUnit().getPlant().setCode(rs.getString(3));
					artrans.getBusinessUnit().setCode(rs.getString(4));
					all.add(artrans);
				}
				return all;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return all;
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		};
	    
		@Override
	    public Customer updateForTransferBillTo(ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheader_ids) throws ServerArchipelException
		{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Customer cust = null;
			long paybyCustOfNewDebtor_id = -1;
			try
			{		            
				String sqlStatement = 
				" select c.customernumber, c.name, cbi.paybycustomer_link_id \n " + 
	            " from customer c, customerbillinginfo cbi \n" + 
	            " where c.customer_id = ? \n" + 
	            "   and c.customer_id = cbi.customer_id ";

			
				// get some info of new customer
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setLong(idx++, newDebtorID);
				rs = stmt.executeQuery();
				if (rs.next())
				{
					cust = new Customer(newDebtorID);
						
					idx = 1;
					cust.setNumber(rs.getLong(idx++));
					cust.setName(rs.getString(idx++));	
					// A null paybycustomer_link_id reads as 0, which the invoice header update
					// later turns into SQL NULL.
					paybyCustOfNewDebtor_id = rs.getLong(idx++); // check for null!
				}
				// An unknown customer, or one without a billing info row, returns null and leaves
				// every table unchanged.
				if (cust == null)
				{
					return null;
				}				
					
				String artransactionIDList = "(";
				// change artransactions for this new customer
				if (arTransactionIDs != null && arTransactionIDs.size() > 0)
				{					
					DbUtils.close(rs, stmt);
					
					Iterator it = arTransactionIDs.iterator();
					StringBuilder artransactionIDListSB = new StringBuilder();
					while (it.hasNext())
						artransactionIDListSB.append(((Long) it.next()).toString() + ",");
					
					artransactionIDList += artransactionIDListSB.toString();
					// The trailing comma is cut off before closing the list, e.g. [5, 7] gives
					// "(5,7)". The IDs are cast to Long, so any other element type throws
					// ClassCastException and the method returns null.
					artransactionIDList = artransactionIDList.substring(0, artransactionIDList.length() - 1) + ")";				
					
					sqlStatement = "update artransaction set billtocustomer_link_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where artransaction_id in " + artransactionIDList;
									
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					
					stmt.setLong(idx++, newDebtorID);
					stmt.setLong(idx++, getSysUserID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
				}
				StringBuilder ihIDList = new StringBuilder("(");
				if (invoiceheader_ids != null && invoiceheader_ids.size() > 0)
				{
					DbUtils.close(rs, stmt);
					// update is done with a new query here: invoiceheaderextrainfo
					Iterator it = invoiceheader_ids.iterator();
					while (it.hasNext())
						ABSUtil.concatenateStringsToStringBuilder(ihIDList, new String[]{((Long)it.next()).toString(), ","});

					String ihIDListString = ihIDList.toString().substring(0, ihIDList.toString().length() - 1) + ")";
					
					sqlStatement = 
					"   update invoiceheaderextrainfo ihe \n " +
					"     set ihe.paybycustomer_link_id = ? " + 
					"    where ihe.invoiceheader_id in " + ihIDListString;
					
					stmt = con.prepareStatement(sqlStatement);
					
					// Any value of 0 or below, including the -1 default, is stored as NULL.
					if (paybyCustOfNewDebtor_id <= 0)
						stmt.setNull(1, Types.NUMERIC);
					else
						stmt.setLong(1, paybyCustOfNewDebtor_id);
					
					stmt.executeUpdate();
					// No commit happens here; the updates stay in the shared connection's
					// transaction for the caller to commit.
					return cust;
				}
				return cust;
			}
			catch (Exception e)
			{
				// A failure after the first update returns null even though that update may
				// already have run on the uncommitted connection.
				ExceptionHandlerServer.handle(e);
				return null;
			}
			finally 
			{		            
				DbUtils.close(rs, stmt);
			}	  
		}

}
