package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {
	protected	ABSResourceBundle				res;
	protected	Session							session = AppServer.getCurrentSession();
	
	protected	IPDARTransactionType			pdARTransactionType;
	protected	IPDCountry						pdCountry;
	protected	IPDInvoiceLineType				pdInvoiceLineType;			
	protected	IPDPlant						pdPlant;
	
	protected	InvoiceLineType[]				invoiceLineTypes;
	protected	TurnoverGroup[]					turnoverGroups;
	protected	TurnoverGroup					tgCreditSqueeze;
	protected	TurnoverGroup					tgRoundInvoiceAmnt;
	protected	int[]							taxTypes;
	protected	ARTransactionType				invARTransactionType;		
	
	protected	boolean							useTurnoverGroup;
	protected	boolean							creditSqueezeToAR		= false;
	protected	int								roundTotalAmntInvoice	= 0;
	
	protected Language plantLanguage;
	protected Currency plantCurrency;
	
	
	protected void initLogNotProcessedNotes	(ScheduledProcessLogFile logNotProcessedNotes) throws IOException {
		addToLog(logNotProcessedNotes, res.getString("_Type_of_Note_")+";"+res.getString("Note_")+";"+res.getString("Customer_")+";"+res.getString("date")+";"+res.getString("status"), 3);
	}	

	protected void 	initLogNotClosedBatches	(ScheduledProcessLogFile logNotClosedBatches) throws IOException {

		addToLog(logNotClosedBatches, 
			ABSUtil.rightPad(res.getString("BusinessUnit"), 16, ' ')				+
			ABSUtil.rightPad(res.getString("Year"), 6, ' ')			+
			ABSUtil.rightPad(res.getString("Week"), 5, ' ')				+
			ABSUtil.rightPad(res.getString("Batch"), 10, ' ')				+
			ABSUtil.rightPad(res.getString("Day"), 12, ' ')				+
			ABSUtil.rightPad(res.getString("Customer"), 30, ' ')				+
			ABSUtil.rightPad(res.getString("NumberOfNotes"), 10, ' '),
			3);
		
		addToLog(logNotClosedBatches, ABSUtil.rightPad("-", 90, '-'));
	}	
	
	protected void initLogNotInvoicedActivities	(ScheduledProcessLogFile logNotInvoicedActivities) throws IOException {
		addToLog(logNotInvoicedActivities, res.getString("Customer_")+";"+res.getString("msgActivityCode")+";"+res.getString("msgInvoicedTill"), 3);
	}	
	
	protected void initLogNotInvoicedCustomers	(ScheduledProcessLogFile logNotInvoicedCustomers) throws IOException {
		addToLog(logNotInvoicedCustomers, "\r\n", 1);
		
		addToLog(logNotInvoicedCustomers, 
				res.getString("logCustomer")+";"+
				res.getString("logName")+";"+
				res.getString("logLastInvoiceDate")+";"+
				res.getString("logReason"),
					3);
	}	
	
	protected boolean initializeGeneralData	(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean alsoAdditional) throws ServerArchipelException {
		pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
		this.plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		
		//pdcountry
		Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
		pdCountry.loadInfo(plantCountry);
		plantCurrency	= plantCountry.getDefaultCurrency();
		if (!retrievePlantInvoiceLineTypes(proxyPL)) 
			return false;
		
		//get status IDs
		retrieveStatuses();

		if (alsoAdditional) {
			//retrieve turnover groups and tax types, indexed by invoice line type ID
	 		ArrayList l = pdInvoiceLineType.getCollection(null);
	 		turnoverGroups = new TurnoverGroup[l.size()+1];
	 		taxTypes = new int[l.size()+1];
	 		for (int i=0; i<turnoverGroups.length; i++) {
	 			turnoverGroups[i] = null;
	 			taxTypes[i] = 0;
	 		}
	 		if (l!=null) 
		 		for (Iterator it=l.iterator(); it.hasNext(); ) {
		 			InvoiceLineType ilt = (InvoiceLineType)it.next();
		 			turnoverGroups[(int)ilt.getID()] = ilt.getTurnoverGroup();
		 			taxTypes[(int)ilt.getID()] = ilt.getTaxType();
		 		}
	 		
	 		//retrieve credit squeeze turnover group
	 		if (useTurnoverGroup && creditSqueezeToAR) {
	 			tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
	 			if (tgCreditSqueeze == null)
	 				throw new ServerArchipelException(res.getString("Turnover_Group_for"),res.getString("Turnover_Group_for"));
	 		}
	 		
	 		if (useTurnoverGroup && roundTotalAmntInvoice>0) {
	 			tgRoundInvoiceAmnt = session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();	 			
	 			if (tgRoundInvoiceAmnt==null)
	 				throw new ServerArchipelException(res.getString("Turnover_Group_for_round"),res.getString("Turnover_Group_for_round"));
	 		}
	 		
	 		invARTransactionType = (ARTransactionType)pdARTransactionType.getARTransactionType("D", 1);
		}
 		
		logSystemSettingsAndModules(proxyPL, logProcessing);
		logStatusIDs(proxyPL, logProcessing);
		return true;
	}	


}
