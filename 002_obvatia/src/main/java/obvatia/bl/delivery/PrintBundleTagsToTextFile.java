/*
 * Writes bundle tags as fixed-width text to a print-job file and sends that file to print, either
 * for flatware packing note lines (printBundleTags) or for garments (printGarmentBundleTags). Each
 * entry point loads its records and sorts them with its own comparator, so that lines of one day,
 * route, stop and customer sit together. It then walks the list comparing each element with the
 * next, and writes a block of text whenever a product group ends. The header builders read shared
 * fields (driving day, delivery address, tag counters, cached header strings) that the walk
 * switches on each customer change, so these must be set before the line that prints. The file is
 * written under a temporary name and renamed after closing; only the non-empty case passes it to
 * ABSUtil.printAsciiFile.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, which matters because the tag counters,
 * current address and day, and the open streams are all instance fields used across the methods of
 * one run.
 */
@Service
@Scope("prototype")
public class PrintBundleTagsToTextFile implements MethodObject {

	/**
	 * Taken when the instance is created, so workstation, plant, language and settings come from
	 * the session current at construction time, not at call time.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * Message bundle for the session language, used for progress and error texts; it is built in
	 * the constructor.
	 */
	ABSResourceBundle res;
	/**
	 * Line end written after every text line of a tag.
	 */
	public static final String CRLF = "\r\n";
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	/**
	 * Progress listener for the flatware run; it is null when the caller passes no callback, so
	 * every use checks for null first.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL;
	private ProxyCallbackProgressListenerWithLogger proxyPL1;
	/**
	 * Temporary names of the flatware and garment outputs; after writing, the .~~~ part is
	 * replaced by .TXT and the field keeps the renamed name that is then printed.
	 */
	private String printFileName;
	private String printFileName1;
	/**
	 * Encoding for both output writers, chosen from the EXPORTCHARSET plant setting.
	 */
	private Charset asciiCharset;
	private File directory = null;
	/**
	 * Streams for the flatware file (fos, osw) and the garment file (fos1, osw1); they are closed
	 * after writing and again in the finally block of each run.
	 */
	private FileOutputStream fos, fos1;
	private OutputStreamWriter osw, osw1;
	/**
	 * Data-access objects for the packing note lines and unique items to print, per-line and
	 * per-customer delivery scheme codes, day descriptions and addresses.
	 */
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDAddress pdAddress;
	private IPDDay pdDay;
	private IPDUniqueItem pdUniqueItem;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	/**
	 * Formats the date on each tag's counter line as month, day and two-digit year separated by
	 * spaces.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Running tag count printed on every tag; it is only ever incremented, so it numbers tags
	 * across everything this instance writes, flatware and garments alike.
	 */
	private int bundles_per_Route = 0;
	/**
	 * Address of the customer being printed; the header builders read it, so it must point to the
	 * current customer before a tag is built.
	 */
	private Address delAddress = null;
	/**
	 * Weekday of the current group as a Day; it supplies the day text in headers and the day ID
	 * for the delivery scheme lookup, which fails if it is null.
	 */
	private Day drivingDay = null;
	/**
	 * Number of tags the current customer will get, computed before printing so that each tag can
	 * show c_bundle out of this total.
	 */
	private int totalBundlesPerCustomer = 0;
	/**
	 * Number of the current tag within its customer; it is reset to 0 on a customer change and
	 * raised by one before each tag header is built, so the first tag shows 1.
	 */
	private int c_bundle = 0;
	/**
	 * Garment header parts cached per customer or wearer, because only the counter line between
	 * them changes from tag to tag.
	 */
	private String reportHeaderGarments1 = "";
	private String reportHeaderGarments2 = "";
	/**
	 * Finishing method code printed in the garment header, taken from the item the header was
	 * built from.
	 */
	private String firstFinMethodCode = "";
	/**
	 * Body lines written on the current garment tag, headers not counted; a value of 0, or of 10
	 * or more, makes printGarmentLine start a new tag.
	 */
	private int totalPrintedLines = 0;
	protected String charsetName = "";
	/**
	 * Batch path passed to the print call; it is null if the setting could not be read.
	 */
	private String printBatchPath = null;

	/**
	 * Builds both temporary file names from the workstation code, picks the message bundle, and
	 * reads the charset and batch path settings; a failure on either setting is logged and
	 * replaced by 0 or null instead of being thrown.
	 */
	public PrintBundleTagsToTextFile() {
		printFileName = "BUNDLETAGS";
		printFileName = ABSUtil.getReportFileNameTemp("BUNDLETAGS_FLATWARE", session.getWorkstation().getCode());
		printFileName1 = ABSUtil.getReportFileNameTemp("BUNDLETAGS_GARMENTS", session.getWorkstation().getCode());
		
		simpleDateFormat = new SimpleDateFormat("MM dd yy");
		
		// The session language code is lower-cased and combined with the country of the JVM
		// default locale to choose the bundle.
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		res = ABSResourceBundle.getBundle("ServerMessages_Res",new Locale(languageCode,country));
		//Read charset
		int chset = 0;
		try {
			// 0 is also the fallback after a failure; ABSUtil maps the number to a charset name,
			// and Charset.forName throws if that name is unknown or unsupported.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant() ,"EXPORTCHARSET");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(this.charsetName);
		//get the path used for printing the batch files
		try {
			// A failed read leaves the path null, and it is passed to printAsciiFile as it is.
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant() ,"PRINTBATCHPATH");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting PRINTBATCHPATH");
			printBatchPath = null;
		}
	}

	/**
	 * Shorthand for formatString that keeps the leftmost characters when the text is too long.
	 */
	private String formatString(String hlp, boolean leftAlign, int positions) {
		return this.formatString(hlp, leftAlign, positions, false);
	}

	/**
	 * Fits text into a fixed-width column: null becomes empty, the text is trimmed, cut to
	 * positions characters and padded with spaces through ABSUtil, using rightPad when leftAlign
	 * is set and LeftPad otherwise.
	 */
	private String formatString(String hlp, boolean leftAlign, int positions, boolean trimRight) {
		String hlpStr = "";
		if (hlp != null)
			hlpStr = hlp.trim();
		// trimRight keeps the end of the text instead of the start; for example, route 1234 in a
		// 3-wide field gives 234.
		if (hlpStr.length() > positions) {
			if (trimRight)
				hlpStr = hlpStr.substring(hlpStr.length() - positions, hlpStr.length());
			else
				hlpStr = hlpStr.substring(0, positions);
		}
		if (leftAlign)
			hlpStr = ABSUtil.rightPad(hlpStr, positions, ' ');
		else
			hlpStr = ABSUtil.LeftPad(hlpStr, positions, ' ');

		return hlpStr;
	}
	
	//this method retrieves the code of the most frequent delivery scheme of a given customer for the driving day
	//this will be used in the printed text file
	private String getCustomerDeliverySchemeMinFreq(Customer c) throws ServerArchipelException {

		String minDelSchemeCode = "";

		if (c == null)
			return minDelSchemeCode;
	
		//find the most frequent delivery scheme for this customer on the driving day
		DeliveryScheme ds = pdCustomerDeliveryScheme.getMaxFreqCustomerDeliverySchemeForDay(c.getID(), (int) drivingDay.getID());
		if (ds != null)
			minDelSchemeCode = ds.getCode();
		
		return minDelSchemeCode;
	}
	
	/**
	 * Counts the tags printGarmentLine will produce for one day, route, stop and customer by
	 * replaying its paging. Each new product, size and finishing method group of a wearer adds two
	 * body lines, a tag holds five groups, and a wearer change closes the tag. The list must be
	 * sorted with MyGarmentsComparator so the matching items are adjacent. Example: one wearer
	 * with 7 groups then another with 2 gives 1 + 1 + 1 = 3 tags.
	 */
	private int getTotalGarmentBundlesPerCustomer(ArrayList garments, int day, long route, int stop, long cust) {
		
		Iterator i = garments.iterator();
		UniqueItemNonPool ui;
		boolean found = false;
		long prev_wearer = -1;
		long c_wearer;
		String prev_product = ""; 
		String prev_size = "";
		String prev_fm = "";
		String c_product;
		String c_size;
		String c_fm;
		boolean first_product = true;
		int itemsPerWearer = 0;
		int count = 0;
		
		while (i.hasNext()) {
			
			ui = (UniqueItemNonPool) i.next();
			
			// Only the weekday of the planned out date is compared, the same form the caller
			// passes as day.
			int c_day = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
			long c_route = ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
			int c_stop = ui.getGarmentSequenceNumber();
			long c_customer = ui.getCustomer().getNumber();
			c_wearer = ui.getWearerEmployment().getWearer().getWearerNumber();
			c_product = ui.getProduct().getCode(); 
			c_size = ui.getSizeDefinition().getCode();
			c_fm = ui.getFinishingMethod().getCode();
			
			if (c_day == day && c_route == route && c_stop == stop && c_customer == cust) {
				
				found = true;
				
				// The first matching item seeds the wearer and, through first_product, the product
				// group, so it counts as the first group.
				if (prev_wearer == -1) 
					prev_wearer = c_wearer;
				
				if (first_product) {
					prev_product = c_product;
					prev_size = c_size;
					prev_fm = c_fm;
				}
				
				if (prev_wearer == c_wearer) {
					// A group is counted only when product, size or finishing method differs from
					// the previous item, so several items of one group count once.
					if (!prev_product.equals(c_product) || !prev_size.equals(c_size) || !prev_fm.equals(c_fm) || first_product) {
						itemsPerWearer += 1;
						prev_product = c_product;
						prev_size = c_size;
						prev_fm = c_fm;
						first_product = false;
					}
					// Five groups fill a tag (ten body lines in printGarmentLine), so the count
					// moves on and the next group starts a fresh tag.
					if (itemsPerWearer == 5) {
						count += 1;
						itemsPerWearer = 0;
					}
					
				}
				else {
					// A new wearer closes any partly filled tag and starts its own tag, with this
					// item as its first group.
					if (itemsPerWearer != 0) {
						count += 1;
						itemsPerWearer = 0;
					}
					
					itemsPerWearer = 1;
					
					prev_product = c_product;
					prev_size = c_size;
					prev_fm = c_fm;	
					
					prev_wearer = c_wearer;
				}
			}
			else {
				// Leaving the matching run ends the scan at once, after closing a partly filled
				// tag; items before the run are skipped because found is still false.
				if (found) {
					if (itemsPerWearer != 0) {
						count += 1;
						itemsPerWearer = 0;
					}
					
					return count;
				}
			}
			
		}
		
		// Reached when the run goes to the end of the list, or when nothing matched, in which case
		// count stays 0.
		if (itemsPerWearer != 0) {
			count += 1;
			itemsPerWearer = 0;
		}
		
		return count;
	}
	
	/**
	 * Counts the tags printPackingNoteLine will write for one day, route, stop, customer and plant
	 * department. Adjacent lines that also share product, size and finishing method are summed. At
	 * each group end the sum is divided by the bundle size of the group's last line, rounding up,
	 * and a bundle size of 1 or less gives one tag. Each call scans the whole list, which must be
	 * non-empty and sorted with MyPackingNoteComparator.
	 */
	private int getTotalBundlesPerCustomer(ArrayList pnLines, 
			                               int day,
			                               long route, 
			                               int stop,
			                               long cust,
			                               String plant) {
		
		int count = 0;
		boolean addCondition=false;
		int total_amount1 = 0;
		PackingNoteLine c_line, n_line;
		PackingNote c_pn, n_pn;
		boolean dayChanged, routeChanged, stopChanged, customerChanged, productChanged, sizeChanged,finmethChanged,plantChanged;
		int c_day;
		long c_route;
		int c_stop;
		long c_cust;
		String c_plant;
		
		// Compares each line with its successor; the last line has none and is handled after the
		// loop.
		for (int it = 0; it < pnLines.size() - 1; it++) {
			
			//add the amounts
			c_line = (PackingNoteLine) pnLines.get(it);
			c_pn = c_line.getPackingNote();
			
			n_line = (PackingNoteLine) pnLines.get(it + 1);
			n_pn = n_line.getPackingNote();
			
			//check what is different between the current pnLine to the next
			dayChanged = (ABSUtil.getABSDayOfWeek(c_pn.getRouteControl().getOriginalDrivingDate()) != ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate())) ? true : false; 
			routeChanged = c_pn.getRouteControl().getRoute().getRouteNumber() != n_pn.getRouteControl().getRoute().getRouteNumber(); 
			stopChanged = (c_pn.getStopNumber() != n_pn.getStopNumber()) ? true : false;
			customerChanged = (c_pn.getDistributionPoint().getDepartment().getCustomer().getNumber() != n_pn.getDistributionPoint().getDepartment().getCustomer().getNumber()) ? true : false;
			plantChanged = !((c_pn.getPlantDepartment().getCode()).equals(n_pn.getPlantDepartment().getCode())) ? true : false;
			productChanged = !(c_line.getProduct().getCode().equals(n_line.getProduct().getCode())) ? true : false; 
			sizeChanged = !(c_line.getSizeDefinition().getCode().equals(n_line.getSizeDefinition().getCode())) ? true : false;
			
			finmethChanged = !(c_line.getFinishingMethod().getCode().equals(n_line.getFinishingMethod().getCode())) ? true : false;
			
			//set the input parameters in the proper format
			//the driving date is reduced to its day of the week
			c_day = ABSUtil.getABSDayOfWeek(c_pn.getRouteControl().getOriginalDrivingDate());
			c_route = c_pn.getRouteControl().getRoute().getRouteNumber();
			c_stop = c_pn.getStopNumber();
			c_cust = c_pn.getDistributionPoint().getDepartment().getCustomer().getNumber();
			c_plant = c_pn.getPlantDepartment().getCode();
			
			//only lines of the requested day, route, stop, customer and plant department are counted
			addCondition = (c_day==day && c_route==route && c_stop==stop && c_cust==cust  && c_plant.equals(plant))	?	true : false;
			
			// The amount is added in both branches; the else branch also closes the group, and
			// total_amount1 is reset whether or not that group matched the request.
			if (!dayChanged && !routeChanged && !stopChanged && !customerChanged && !plantChanged && !productChanged && !sizeChanged && !finmethChanged) {
				total_amount1 += c_line.getToBeDeliveredAmount();
			} else {
				total_amount1 += c_line.getToBeDeliveredAmount();
				
				// addCondition comes from the current line, the last of the finished group, so the
				// group counts only if it has the requested key.
				if (addCondition) {
				
					int bundle = c_line.getUpdateRentQty();
					// A bundle size of 1 is treated like 0, meaning no split: the whole group is
					// one tag.
					if (bundle == 1)
						bundle = 0;
					
					int totalBundles = 1;
					if (bundle > 1) {
						
						// Ceiling division: 23 pieces in bundles of 10 gives 23/10 = 2, and 2*10 <
						// 23 raises it to 3. A sum of 0 gives 0 tags, as printPackingNoteLine
						// writes nothing for it.
						totalBundles = total_amount1/bundle;
						if (totalBundles * bundle < total_amount1)
							totalBundles += 1;
						
					}	
					
					count += totalBundles;
				}
				
				total_amount1 = 0;
			}
		}
		
		//work with the last n_line now
		n_line = (PackingNoteLine) pnLines.get(pnLines.size() - 1);
		n_pn = n_line.getPackingNote();
		
		//add the amounts
		total_amount1 += n_line.getToBeDeliveredAmount();
		
		//set the input parameters in the proper format
		c_day = ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate());
		c_route = n_pn.getRouteControl().getRoute().getRouteNumber();
		c_stop = n_pn.getStopNumber();
		c_cust = n_pn.getDistributionPoint().getDepartment().getCustomer().getNumber();
		c_plant = n_pn.getPlantDepartment().getCode();
		
		//only lines of the requested day, route, stop, customer and plant department are counted
		addCondition = (c_day==day && c_route==route && c_stop==stop && c_cust==cust  && c_plant.equals(plant))	?	true : false;
		
		// The last line always ends a group; total_amount1 still holds the earlier lines of that
		// group because it is only reset at group ends, and the same rounding rule applies.
		if (addCondition) {
		
			int bundle = n_line.getUpdateRentQty();
			if (bundle == 1)
				bundle = 0;
			
			int totalBundles = 1;
			if (bundle > 1) {
				
				totalBundles = total_amount1/bundle;
				if (totalBundles * bundle < total_amount1)
					totalBundles += 1;
				
			}	
			
			count += totalBundles;
		}
		
		return count;
	}
	
	/**
	 * Writes flatware bundle tags for the packing note lines of the given route controls and plant
	 * range, then prints the file. Adjacent lines equal in day, route, stop, customer, plant
	 * department, product, size and finishing method are summed. Each group is printed by
	 * printPackingNoteLine, which may split it into several tags. Before a customer's first group,
	 * the day, address, tag total and tag counter are set for it. Cancellation is only logged,
	 * other failures go to ExceptionHandlerServer, and the streams and progress are closed in
	 * finally.
	 */
	public void printBundleTags(CallbackObject pl, ArrayList routeControlIDs, String minPlantCode, String maxPlantCode, String dialogCode
			) throws ServerArchipelException {

		try {
			
			if (pl != null) 
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, printFileName ,session);
			else
				proxyPL = null;
	
			if(proxyPL !=null) 
				proxyPL.startProcess();
			
			//CREATE FILE OF THE SAME NAME 
			directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));   				
			File file= new File(directory, printFileName);
			// createNewFile leaves an existing file in place, and the stream opens in append mode
			// because the file exists by then, so text goes after whatever a file of this name
			// already holds.
			file.createNewFile();
			fos = new FileOutputStream(file.getAbsolutePath(),file.exists());
			osw = new OutputStreamWriter(fos,asciiCharset);
			
			ArrayList allPNLines = pdPackingNote.getBundlePackingNotesForRouteControls(routeControlIDs, minPlantCode, maxPlantCode);
			
			// Null and empty results are treated alike: the empty file is renamed and nothing is
			// printed.
			if ((allPNLines!=null) && (!allPNLines.isEmpty())) {
				
				if(proxyPL !=null) 
					proxyPL.setNoOfUnitsBar(allPNLines.size());
				
				// sort collection using my comparator
				Collections.sort(allPNLines, new MyPackingNoteComparator());
				
				// The walk below depends on the sort order: lines of one customer key and of one
				// product group must be adjacent for the next-line comparisons to find group ends.
				PackingNoteLine c_line;
				PackingNoteLine n_line;
				PackingNote c_pn ;
				PackingNote n_pn;
				boolean routeChanged;
				boolean dayChanged;
				boolean stopChanged;
				boolean customerChanged;
				boolean plantChanged;
				boolean productChanged;
				boolean sizeChanged;
				boolean finmethChanged;
				String sbuff;
				
				// Counts printed groups; the file is sent to print only when it is above 0.
				int cou = 0;
				
				drivingDay = null;
				int total_Amount = 0;
				// Stays true until the first group end, where the shared state is set from the
				// current line because no earlier change has set it.
				boolean firstTime = true;
				
				// Pairs each line with its successor; a group ends when any key differs, and the
				// last line is printed after the loop.
				for (int it=0; it<allPNLines.size()-1;it++) {
					
					//get the current line and its PN
					c_line = (PackingNoteLine)allPNLines.get(it);
					c_pn = c_line.getPackingNote();
					
					//get the next line and its PN
					n_line = (PackingNoteLine) allPNLines.get(it+1);
					n_pn = n_line.getPackingNote();
					
					//check what is different between the current pnLine to the next
					dayChanged = (ABSUtil.getABSDayOfWeek(c_pn.getRouteControl().getOriginalDrivingDate()) != ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate())) ? true : false; 
					routeChanged = c_pn.getRouteControl().getRoute().getRouteNumber() != n_pn.getRouteControl().getRoute().getRouteNumber(); 
					stopChanged = (c_pn.getStopNumber() != n_pn.getStopNumber()) ? true : false;
					customerChanged = (c_pn.getDistributionPoint().getDepartment().getCustomer().getNumber() != n_pn.getDistributionPoint().getDepartment().getCustomer().getNumber()) ? true : false;
					plantChanged = !((c_pn.getPlantDepartment().getCode()).equals(n_pn.getPlantDepartment().getCode())) ? true : false;
					productChanged = !(c_line.getProduct().getCode().equals(n_line.getProduct().getCode())) ? true : false; 
					sizeChanged = !(c_line.getSizeDefinition().getCode().equals(n_line.getSizeDefinition().getCode())) ? true : false;
					
					finmethChanged = !(c_line.getFinishingMethod().getCode().equals(n_line.getFinishingMethod().getCode())) ? true : false;
					
					// Same key as the next line: only accumulate, because the group is printed
					// when the key changes.
					if (!dayChanged && !routeChanged && !stopChanged && !customerChanged && !plantChanged && !productChanged && !sizeChanged && !finmethChanged) {
						total_Amount += c_line.getToBeDeliveredAmount();
					} 
					else {
						if (firstTime) {
							// drivingDay must be set before printPackingNoteLine, because the
							// delivery scheme lookup and the header day text read it.
							drivingDay = new Day(ABSUtil.getABSDayOfWeek(c_pn.getRouteControl().getOriginalDrivingDate()));
							pdDay.loadInfo(drivingDay);
							totalBundlesPerCustomer = getTotalBundlesPerCustomer(allPNLines, 
									                                             ABSUtil.getABSDayOfWeek(c_pn.getRouteControl().getOriginalDrivingDate()), 
									                                             c_pn.getRouteControl().getRoute().getRouteNumber(),
									                                             c_pn.getStopNumber(),
									                                             c_pn.getDistributionPoint().getDepartment().getCustomer().getNumber(),
									                                             c_pn.getPlantDepartment().getCode());
							
							delAddress = c_pn.getCustomer().getVisitAddress();
							
							pdAddress.load(c_pn.getCustomer().getVisitAddress());
							c_bundle = 0;
							
							if(proxyPL !=null) proxyPL.setMessage(res.getString("msgRoute") + " " + c_pn.getRouteControl().getRoute().getRouteNumber() + " "
									                + drivingDay.getCode(session.getCurrentLanguage()).getDescription() +","+
							    			        " " + res.getString("Stop") + " "	+ c_pn.getStopNumber() + ","+
							    			        " " + res.getString("Customer") + " " + c_pn.getCustomer().getNumber()+", "+			    			      
							    			      	res.getString("Plant_department")+" "+c_pn.getPlantDepartment().getCode() );
							
							if(proxyPL !=null) proxyPL.setMessage(TAB+res.getString("msgProduct")+" "+c_line.getProduct().getCode()+ "," +" " +
							   			       res.getString("Size1")+" "+c_line.getSizeDefinition().getCode()+","+" "+
							    			   res.getString("Finishing_Method")+" "+c_line.getFinishingMethod().getCode() );
							
							firstTime = false;
						}
						// The current line's amount completes the group total; this last line of
						// the group supplies the bundle size and delivery scheme for its tags.
						total_Amount += c_line.getToBeDeliveredAmount();
						
						sbuff = printPackingNoteLine(c_line, total_Amount);
						
						osw.write(sbuff);

						cou++;
						total_Amount = 0;
						
						// A change above product level means the next group has another customer
						// key, so day, tag total, address and counter switch to the next line's
						// values before that group prints; c_bundle back at 0 restarts tag
						// numbering.
						if (dayChanged || routeChanged || stopChanged || customerChanged || plantChanged) {
							
							drivingDay = new Day(ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate()));
							pdDay.loadInfo(drivingDay);
							
							totalBundlesPerCustomer = getTotalBundlesPerCustomer(allPNLines, 
									                                             ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate()), 
									                                             n_pn.getRouteControl().getRoute().getRouteNumber(),
									                                             n_pn.getStopNumber(),
									                                             n_pn.getDistributionPoint().getDepartment().getCustomer().getNumber(),
									                                             n_pn.getPlantDepartment().getCode());
							
							delAddress = n_pn.getCustomer().getVisitAddress();

							pdAddress.load(n_pn.getCustomer().getVisitAddress());
							c_bundle = 0;
							
							if(proxyPL !=null) proxyPL.setMessage(res.getString("msgRoute") + " " + n_pn.getRouteControl().getRoute().getRouteNumber() + " "
	                								+ drivingDay.getCode(session.getCurrentLanguage()).getDescription() +","+
	                								" " + res.getString("Stop") + " "	+ n_pn.getStopNumber() + ","+
	                				    			" " + res.getString("Customer") + " " + n_pn.getCustomer().getNumber()+","+
	                				    			" "+res.getString("Plant_department")+" "+n_pn.getPlantDepartment().getCode() );
						}
						// Announces the next group's product in the progress log on every group
						// end.
						if(proxyPL !=null) proxyPL.setMessage(TAB+res.getString("msgProduct")+" "+n_line.getProduct().getCode()+ "," +" " +
		                    			res.getString("Size1")+" "+n_line.getSizeDefinition().getCode()+","+" "+
		                				res.getString("Finishing_Method")+" "+n_line.getFinishingMethod().getCode() );
					}
					
					if(proxyPL !=null) proxyPL.incrementBar();
				}
				
				//
				//work now with the last packing note line
				//
				
				
				//get the last line and its PN
				n_line = (PackingNoteLine)allPNLines.get(allPNLines.size() - 1);
				// firstTime is still true here only if no group end was found, that is, all lines
				// form one group, so the shared state is set from this last line.
				n_pn = n_line.getPackingNote();
				
				if (firstTime) {
					drivingDay = new Day(ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate()));
					pdDay.loadInfo(drivingDay);
						totalBundlesPerCustomer = getTotalBundlesPerCustomer(allPNLines, 
								                                             ABSUtil.getABSDayOfWeek(n_pn.getRouteControl().getOriginalDrivingDate()), 
								                                             n_pn.getRouteControl().getRoute().getRouteNumber(),
								                                             n_pn.getStopNumber(),
								                                             n_pn.getDistributionPoint().getDepartment().getCustomer().getNumber(),
								                                             n_pn.getPlantDepartment().getCode());
						
						delAddress = n_pn.getCustomer().getVisitAddress();

						pdAddress.load(n_pn.getCustomer().getVisitAddress());
						c_bundle = 0;
						// The route number in the message defaults to 0 when the route control has
						// no route.
						long route = 0;
						if (n_pn.getRouteControl().getRoute() != null)
							route = n_pn.getRouteControl().getRoute().getRouteNumber();
						if(proxyPL !=null)
							proxyPL.setMessage(res.getString("msgRoute") + " " + route + " "
										+ drivingDay.getCode(session.getCurrentLanguage()).getDescription() +","+
										" " + res.getString("Stop") + " "	+ n_pn.getStopNumber() + ","+
										" " + res.getString("Customer") + " " + n_pn.getCustomer().getNumber()+","+
										" "+res.getString("Plant_department") + " " +n_pn.getPlantDepartment().getCode() );
						
				    	if(proxyPL !=null) proxyPL.setMessage(TAB+res.getString("msgProduct")+" "+n_line.getProduct().getCode()+ "," +" " +
				       			res.getString("Size1") + " " + n_line.getSizeDefinition().getCode()+","+" "+
								res.getString("Finishing_Method")+" "+n_line.getFinishingMethod().getCode() );
				}
				// total_Amount still holds the earlier lines of this last group, because it is
				// reset only at group ends.
				total_Amount += n_line.getToBeDeliveredAmount();
				sbuff = printPackingNoteLine(n_line, total_Amount);

				osw.write(sbuff);
				
				if(proxyPL !=null) proxyPL.incrementBar();

				cou++;
				
				
				// Streams are closed before the rename so the complete text is in the file; the
				// finally block closes them again.
				if (osw != null) osw.close();
				if (fos != null) fos.close();

				//Rename file to ...TXT
				printFileName = printFileName.replaceAll(".~~~",".TXT");				
		 		// The name was changed with replaceAll, whose pattern is a regular expression: its
		 		// dot matches any one character before ~~~, and the whole match becomes .TXT.
		 		File fdest = new File(directory, printFileName);
		 		file.renameTo(fdest);
		 		
		 		//print the file
		 		if (cou > 0) {
					// printAsciiFile gets the renamed name and the PRINTBATCHPATH value, which may
					// be null if reading the setting failed.
					ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath,
							               session.getWorkstation().getCode(), "BUNDLETAGS", 
								           printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
				}
		 		
		 		
			}
			else {
				// No lines found: the progress message is shown and the still empty file is
				// renamed without printing.
				if(proxyPL !=null) proxyPL.setMessage(res.getString(" proxyPL_Message81"));
				
				//rename file to TXT
				printFileName = printFileName.replaceAll(".~~~",".TXT");				
		 		File fdest = new File(directory, printFileName);
		 		file.renameTo(fdest);
			}
			
		}
		
		catch (ProcessCancelledException pce) { 
			// A cancelled process is only logged; the error message and
			// ExceptionHandlerServer.handle are used for other exceptions.
			ExceptionHandlerServer.handleWithLogOnly(pce,res.getString("msgPrintCangelled"));
		} 
		catch (Exception ex) {
			if(proxyPL !=null) proxyPL.setErrorMessage(res.getString("Error")+" "+ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			// Also runs after the normal close; closing an already closed stream has no effect,
			// and errors here are ignored so endProcess still runs.
			try {
				if (osw != null) osw.close();
				if (fos != null) fos.close();
			} catch (Exception ignore) {}
			if(proxyPL !=null) proxyPL.endProcess(session);
		}
	}
	
	/**
	 * Each change helper compares one attribute of two adjacent garments without failing on
	 * missing data: a missing route, date, customer, wearer or code becomes -1 or an empty string,
	 * so two items that both lack it count as unchanged.
	 */
	private boolean dayChanged (UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		
		int d1 = -1;
		int d2 = -1;
		
		if (current_ui.getUniqueItemRoute() != null && 
			current_ui.getUniqueItemRoute().getPlannedOutDate() != null)
			d1 = ABSUtil.getABSDayOfWeek(current_ui.getUniqueItemRoute().getPlannedOutDate());
		
		if (next_ui.getUniqueItemRoute() != null &&  
			next_ui.getUniqueItemRoute().getPlannedOutDate() != null)
			d2 = ABSUtil.getABSDayOfWeek(next_ui.getUniqueItemRoute().getPlannedOutDate());
		
		if (d1 != d2)
			return true;
		else
			return false;
	}
	
	private boolean routeChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		
		long r1 = -1;
		long r2 = -1;

		if (current_ui.getUniqueItemRoute() != null && 
			current_ui.getUniqueItemRoute().getPlannedOutRoute() != null)
			r1 = current_ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
		
		if (next_ui.getUniqueItemRoute() != null && 
			next_ui.getUniqueItemRoute().getPlannedOutRoute() != null)
			r2 = next_ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
		
		if (r1 != r2)
			return true;
		else
			return false;
	}

	/**
	 * A sequence number of -999 is mapped to -1 before comparing, so -999 and -1 compare equal.
	 */
	private boolean stopChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		int s1 = -1;
		
		if (current_ui.getGarmentSequenceNumber() != -999) 
			s1 = current_ui.getGarmentSequenceNumber();
		
		int s2 = -1;
		
		if (next_ui.getGarmentSequenceNumber() != -999)
			s2 = next_ui.getGarmentSequenceNumber();
		
		if (s1 != s2)
			return true;
		else
			return false;
	}
	
	private boolean customerChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		long c1 = -1;

		if (current_ui.getCustomer() != null) 
			c1 = current_ui.getCustomer().getNumber();
		
		long c2 = -1;

		if (next_ui.getCustomer() != null)
			c2 = next_ui.getCustomer().getNumber();
		
		if (c1 != c2)
			return true;
		else
			return false;
	}
	
	/**
	 * The wearer number is read only when both the employment and its wearer are present.
	 */
	private boolean wearerChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {

		long w1 = -1;

		if (current_ui.getWearerEmployment()!=null && current_ui.getWearerEmployment().getWearer() != null) 
			w1 = current_ui.getWearerEmployment().getWearer().getWearerNumber();
		
		long w2 = -1;

		if (next_ui.getWearerEmployment() != null && next_ui.getWearerEmployment().getWearer() != null)
			w2 = next_ui.getWearerEmployment().getWearer().getWearerNumber();

		if (w1 != w2)
			return true;
		else
			return false;
		
	}
	
	private boolean productChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {

		String s1 = "";

		if (current_ui.getProduct() != null) 
			s1 = current_ui.getProduct().getCode();
		
		String s2 = "";

		if (next_ui.getProduct() != null)
			s2 = next_ui.getProduct().getCode();

		return !(s1.equals(s2));
		
	}
	
	private boolean sizeChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		
		String s1 = "";
		if (current_ui.getSizeDefinition() != null)
			s1 = current_ui.getSizeDefinition().getCode();
		
		String s2 = "";
		if (next_ui.getSizeDefinition() != null)
			s2 = next_ui.getSizeDefinition().getCode();
		
		return !(s1.equals(s2));
		
	}
	
	private boolean finmethChanged(UniqueItemNonPool current_ui, UniqueItemNonPool next_ui) {
		
		String s1 = "";
		if (current_ui.getFinishingMethod() != null)
			s1 = current_ui.getFinishingMethod().getCode();
		
		String s2 = "";
		if (next_ui.getFinishingMethod() != null)
			s2 = next_ui.getFinishingMethod().getCode();
		
		return !(s1.equals(s2));
		
	}
	
	/**
	 * Writes garment bundle tags for the unique items of the given route controls and prints the
	 * file. Adjacent items equal in day, route, stop, customer, wearer, product, size and
	 * finishing method form a group counted in totals_per_product, and each group becomes one
	 * two-line entry from printGarmentLine. Customer changes reset the counter and recount the
	 * customer's tags; customer and wearer changes rebuild the cached header strings. A wearer,
	 * stop, route, day or customer change closes the tag. Errors are handled as in
	 * printBundleTags.
	 */
	public void printGarmentBundleTags(CallbackObject pl, ArrayList routeControlIDs, String minPlantCode, String maxPlantCode, String dialogCode) throws ServerArchipelException {
		
		try {
			
			if (pl != null) 
				proxyPL1 = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "BUNDLETAGS_GARMENTS" ,session, true);
			else
				proxyPL1 = null;
	
			if(proxyPL1 !=null) 
				proxyPL1.startProcess();
			
			//CREATE FILE OF THE SAME NAME 
			directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));   				
			File file1 = new File(directory, printFileName1);
			file1.createNewFile();
			
			// Opens in append mode for the same reason as the flatware file, since the file exists
			// after createNewFile.
			fos1 = new FileOutputStream(file1.getAbsolutePath(),file1.exists());
			osw1 = new OutputStreamWriter(fos1,asciiCharset);
			
			ArrayList garments = pdUniqueItem.getBundleGarmentsForRouteControls(routeControlIDs);
			
			if ((garments != null) && (!garments.isEmpty())) {
				
				if(proxyPL1 != null) 
					proxyPL1.setNoOfUnitsBar(garments.size());
				
				// Sorting puts each customer's items together and, within them, each wearer's
				// items and groups, which group detection and getTotalGarmentBundlesPerCustomer
				// rely on.
				Collections.sort(garments, new MyGarmentsComparator());
				
				UniqueItemNonPool current_uinp, next_uinp, uinp;
				boolean dayChanged, routeChanged, stopChanged, customerChanged, productChanged, sizeChanged,finmethChanged, wearerChanged;
				String sbuff;
				int totals_per_product;
				int cou = 0;
				
				// Starts at 1 because the current item belongs to its own group; each equal next
				// item adds 1.
				totals_per_product = 1;
				
				for (int it=0; it<garments.size()-1;it++) {
					
					current_uinp = (UniqueItemNonPool) garments.get(it);
					next_uinp = (UniqueItemNonPool) garments.get(it+1);
					
					dayChanged = this.dayChanged(current_uinp, next_uinp);
					routeChanged = this.routeChanged(current_uinp, next_uinp);
					stopChanged = this.stopChanged(current_uinp, next_uinp);
					customerChanged = this.customerChanged(current_uinp, next_uinp);
					wearerChanged = this.wearerChanged(current_uinp, next_uinp);
					productChanged = this.productChanged(current_uinp, next_uinp); 
					sizeChanged = this.sizeChanged(current_uinp,next_uinp);
					finmethChanged = this.finmethChanged(current_uinp,next_uinp);
					
					// On the first pair, and whenever current and next differ in day, route, stop
					// or customer, address, counter, tag total and day are set from the current
					// item's key.
					if (it == 0 || dayChanged || routeChanged || stopChanged || customerChanged) {
						
						delAddress = current_uinp.getCustomer().getVisitAddress();
						
						pdAddress.load(current_uinp.getCustomer().getVisitAddress());
						c_bundle = 0;
						
						totalBundlesPerCustomer = getTotalGarmentBundlesPerCustomer (garments,  
								      ABSUtil.getABSDayOfWeek(current_uinp.getUniqueItemRoute().getPlannedOutDate()), 
								      current_uinp.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber(),
								      current_uinp.getGarmentSequenceNumber(),
								      current_uinp.getCustomer().getNumber());
						
						drivingDay = new Day(ABSUtil.getABSDayOfWeek(current_uinp.getUniqueItemRoute().getPlannedOutDate()));
						pdDay.loadInfo(drivingDay);
						
					}
					
					// The header strings and their finishing method code are rebuilt from the
					// current item on the first pair and on any customer or wearer change;
					// getReportHeaderGarments1 reads drivingDay and delAddress, so the block above
					// has to run first.
					if (it == 0 || dayChanged || routeChanged || stopChanged || customerChanged || wearerChanged) {
						
						firstFinMethodCode = current_uinp.getFinishingMethod().getCode();
						
						String delSchemeCode = this.getCustomerDeliverySchemeMinFreq(current_uinp.getCustomer()); 

						reportHeaderGarments1 = this.getReportHeaderGarments1(current_uinp, delSchemeCode);
						
						reportHeaderGarments2 = this.getReportHeaderGarments2(current_uinp);
						
						// The first customer and wearer are announced here once; later ones are
						// announced when the next item is switched in below.
						if (it == 0) {
							if(proxyPL1 !=null) 
								proxyPL1.setMessage(res.getString("msgRoute") + " " + current_uinp.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber() + " "
	                								+ drivingDay.getCode(session.getCurrentLanguage()).getDescription() +","+
	                								" " + res.getString("Stop") + " "	+ current_uinp.getGarmentSequenceNumber() + ","+
	                				    			" " + res.getString("Customer") + " " + current_uinp.getCustomer().getNumber());
	
	                		if(proxyPL1 !=null)
	                			proxyPL1.setMessage(TAB + "Wearer " + current_uinp.getWearerEmployment().getWearer().getWearerNumber());	                							
						}
					}
					
					// Example for items A, A, B of one wearer: the first pair matches, so
					// totals_per_product becomes 2; the second pair differs, so A is printed with
					// 2 and the count restarts at 1 for B, which is printed after the loop.
					if ( ( !dayChanged && !routeChanged && !stopChanged && !customerChanged && !wearerChanged && !productChanged && !sizeChanged && !finmethChanged)) {
						totals_per_product += 1;
					}
					else {
						// Sets day, address and tag total from the current item when they are
						// still null, so the line and header built next have them.
						if (drivingDay == null) {
							drivingDay = new Day(ABSUtil.getABSDayOfWeek(current_uinp.getUniqueItemRoute().getPlannedOutDate()));
							pdDay.loadInfo(drivingDay);
						}
							
						if (delAddress == null) {
							delAddress = current_uinp.getCustomer().getVisitAddress();
							
							pdAddress.load(current_uinp.getCustomer().getVisitAddress());
							c_bundle = 0;
							
							totalBundlesPerCustomer = getTotalGarmentBundlesPerCustomer (garments,  
									      ABSUtil.getABSDayOfWeek(current_uinp.getUniqueItemRoute().getPlannedOutDate()), 
									      current_uinp.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber(),
									      current_uinp.getGarmentSequenceNumber(),
									      current_uinp.getCustomer().getNumber());
						}
					
						if(proxyPL1 !=null)
							proxyPL1.setMessage(TAB+TAB+res.getString("msgProduct")+" "+current_uinp.getProduct().getCode()+ "," +" " +
		    			       	res.getString("Size1") + " " + current_uinp.getSizeDefinition().getCode()+","+" "+
								res.getString("Finishing_Method") + " " + current_uinp.getFinishingMethod().getCode() );
						
						// A change of wearer, day, route, stop or customer decides whether the tag
						// is padded and closed after this line. That makes a new wearer always start on a fresh tag.
						sbuff = printGarmentLine(current_uinp, totals_per_product, wearerChanged || dayChanged || routeChanged || stopChanged || customerChanged);
						
						//write the text
						osw1.write(sbuff);
						
						// Each printed group counts toward cou; totals_per_product restarts at 1
						// for the next item's group.
						cou++;
						totals_per_product = 1;
						
						// drivingDay switches to the next item's weekday before the progress text
						// and the next header read it.
						if (dayChanged) {
							int day = ABSUtil.getABSDayOfWeek(next_uinp.getUniqueItemRoute().getPlannedOutDate());
							drivingDay = new Day(day);
							pdDay.loadInfo(drivingDay);
						}
						
						// The next item starts a new customer key, so address and counter switch
						// now, ready for the next tag header.
						if (dayChanged || routeChanged || stopChanged || customerChanged) {
							
							delAddress = next_uinp.getCustomer().getVisitAddress();
							
							pdAddress.load(next_uinp.getCustomer().getVisitAddress());
							c_bundle = 0;
							
							if(proxyPL1 !=null) 
								proxyPL1.setMessage(res.getString("msgRoute") + " " + next_uinp.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber() + " "
		                								+ drivingDay.getCode(session.getCurrentLanguage()).getDescription() +","+
		                								" " + res.getString("Stop") + " "	+ next_uinp.getGarmentSequenceNumber() + ","+
		                				    			" " + res.getString("Customer") + " " + next_uinp.getCustomer().getNumber());
						}
						
						// Rebuilds the header strings, delivery scheme code and tag total from the
						// next item, which starts a new customer key.
						if (dayChanged || routeChanged || stopChanged || customerChanged) {
							
							firstFinMethodCode = next_uinp.getFinishingMethod().getCode();
							
							String delSchemeCode = this.getCustomerDeliverySchemeMinFreq(next_uinp.getCustomer()); 

							reportHeaderGarments1 = this.getReportHeaderGarments1(next_uinp, delSchemeCode);
							
							reportHeaderGarments2 = this.getReportHeaderGarments2(next_uinp);
							
							c_bundle = 0;
							
							totalBundlesPerCustomer = getTotalGarmentBundlesPerCustomer (garments,  
								      ABSUtil.getABSDayOfWeek(next_uinp.getUniqueItemRoute().getPlannedOutDate()), 
								      next_uinp.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber(),
								      next_uinp.getGarmentSequenceNumber(),
								      next_uinp.getCustomer().getNumber());
							
							if(proxyPL1 !=null) 
								proxyPL1.setMessage(TAB + "Wearer " + next_uinp.getWearerEmployment().getWearer().getWearerNumber());
						}
					}

					if(proxyPL1 !=null) 
						proxyPL1.incrementBar();
				}
					
				//
				//work now with the last garment
				//
					
					
				//get the last garment
				uinp = (UniqueItemNonPool) garments.get(garments.size() - 1);
					
					
				// With one garment the loop never runs, so the header strings, address, day and
				// counters are the field values already present (empty strings, null and 0 on a
				// fresh instance).
				if(proxyPL1 !=null)
					proxyPL1.setMessage(TAB+TAB+res.getString("msgProduct")+" "+uinp.getProduct().getCode()+ "," +" " +
		    			res.getString("Size1") + " " + uinp.getSizeDefinition().getCode()+","+" "+
						res.getString("Finishing_Method") + " " + uinp.getFinishingMethod().getCode() );
				
				// The last item always ends its group and closes its tag; totals_per_product
				// already includes it.
				sbuff = this.printGarmentLine(uinp, totals_per_product, true);
				
				osw1.write(sbuff);

				if(proxyPL1 !=null) 
					proxyPL1.incrementBar();

				cou++;
					
					
				// Closed before the rename, as in the flatware run.
				if (osw1 != null) osw1.close();
				if (fos1 != null) fos1.close();

				//Rename file to ...TXT
				printFileName1 = printFileName1.replaceAll(".~~~",".TXT");			
		 		File fdest = new File(directory, printFileName1);
		 		file1.renameTo(fdest);
				
		 		
		 		//print the file
		 		if (cou > 0) {
					// The garment file goes to print under the same BUNDLETAGS label as the
					// flatware file.
					ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath,
							               session.getWorkstation().getCode(), "BUNDLETAGS", 
								           printFileName1, session.getCurrentBusinessUnit().getPlant().getCode());
				}
		 		
			}
			else {
				if(proxyPL1 !=null) 
					proxyPL1.setMessage(res.getString("msgNoGarmentsFound"));
				
				//rename file to TXT
				printFileName1 = printFileName1.replaceAll(".~~~",".TXT");				
		 		File fdest = new File(directory, printFileName1);
		 		file1.renameTo(fdest);
			}
			
		}
		
		catch (ProcessCancelledException pce) { 
			ExceptionHandlerServer.handleWithLogOnly(pce,res.getString("msgPrintCangelled"));
		} 
		catch (Exception ex) {
			if(proxyPL1 !=null) 
				proxyPL1.setErrorMessage(res.getString("Error")+" "+ex.getMessage());
			
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			try {
				if (osw1 != null) 
					osw1.close();
				if (fos1 != null) 
					fos1.close();
			} 
			catch (Exception ignore) {}
			
			if(proxyPL1 !=null) 
				proxyPL1.endProcess(session);
		}
	}
	
	/**
	 * Writes a number as ten zero-padded digits separated by single spaces, keeping the rightmost
	 * positions characters. Example: 1234 becomes 0000001234, then 0 0 0 0 0 0 1 2 3 4 (19
	 * characters); with positions 16 the first three are cut, leaving a leading space and eight
	 * digits.
	 */
	private String formatNumber(long inputNr, int positions) {
		// This local res hides the message bundle field of the same name.
		StringBuilder res = new StringBuilder("");
		String hlpStr = String.valueOf(inputNr);
		hlpStr = ABSUtil.LeftPad(hlpStr, 10, '0');

		for (int k = 0; k < hlpStr.length(); k++) {
			// No space follows the last digit, so ten digits give 19 characters.
			if (k + 1 == hlpStr.length()) {
				ABSUtil.concatenateStringsToStringBuilder(res,
						new String[] { hlpStr.substring(k, k + 1) });
			} else {
				ABSUtil.concatenateStringsToStringBuilder(res,
						new String[] { hlpStr.substring(k, k + 1), " " });
			}
		}
		String returnedValue = res.toString();
		if (returnedValue.length() > positions)
			returnedValue = returnedValue.substring(
					returnedValue.length() - positions,
					returnedValue.length());
		return returnedValue;
	}

	/**
	 * Builds the customer part of a garment tag header: three empty lines, then the delivery
	 * scheme code indented 27 columns. Next come name (26), CHG or COD, route (3, rightmost digits
	 * kept), day text (3), stop (6, blank for -999), spaced customer number (16), then street and
	 * street2 (30 each). It reads drivingDay and delAddress, which must already belong to this
	 * customer. With no closing line end, the counter line from getReportHeaderGarments12
	 * continues the street2 line.
	 */
	private String getReportHeaderGarments1(UniqueItemNonPool ui, String minDeliverySchemeCode) {
		String returnValue = "";
		String hlpStr = "";

		//page 1 : line 1
		returnValue += CRLF;
		
		//page 1 : line 2
		returnValue += CRLF;
		
		//page 1 : line 3
		returnValue += CRLF;
		
		//page 2 : line 1
		returnValue += ABSUtil.LeftPad(" ", 27, ' ');
		returnValue += minDeliverySchemeCode;
		returnValue += CRLF;
		
		//page 2 : line 2
		//customer Name + paymentMethod
		returnValue += formatString(ui.getCustomer().getName(), true, 26);
		returnValue += " ";
		//paymethod
		//if pay method = 1 then CHG else COD
		if (ui.getCustomer().getPaymentType() == 1) {
			returnValue += "CHG";
		} else {
			returnValue += "COD";
		}

		//space page1/page2
		returnValue += ABSUtil.LeftPad(" ", 10, ' ');
		
		//route nr
		hlpStr = " ";
		// Without a planned out route the field holds a single blank, right-aligned into three
		// columns.
		if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null)
			hlpStr = String.valueOf(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
		returnValue += formatString(hlpStr, false, 3, true);
		returnValue += " ";
		
		//day
		hlpStr = "";
		// The day text falls back to empty when no day is set or its description is null.
		if (drivingDay != null)
			hlpStr = drivingDay.getCode(session.getCurrentLanguage()).getDescription();
		if (hlpStr == null)
			hlpStr = "";
		returnValue += formatString(hlpStr, true, 3);
		returnValue += " ";

		hlpStr = " ";
		if (ui.getGarmentSequenceNumber() != -999) 
			hlpStr = String.valueOf(ui.getGarmentSequenceNumber());
		returnValue += formatString(hlpStr, false, 6);
		returnValue += " ";

		returnValue += formatNumber(ui.getCustomer().getNumber(), 16);

		returnValue += CRLF;

		hlpStr = "";
		if (delAddress != null && delAddress.getStreet() != null)
			hlpStr = delAddress.getStreet();
		
		returnValue += formatString(hlpStr, true, 30);

		returnValue += CRLF;
		
		//page 2 : line 4
		
		hlpStr = "";
		if (delAddress != null && delAddress.getStreet2() != null)
			hlpStr = delAddress.getStreet2();
		returnValue += formatString(hlpStr, true, 30);
		
		return returnValue;
	}

	/**
	 * Flatware version of the same header, built from a customer, route and stop number;
	 * delAddress must not be null here, because street2 is read from it without a check.
	 */
	private String getReportHeader1(Customer c, Route r, int stopNr, String minDeliverySchemeCode) {
		String returnValue = "";
		String hlpStr = "";

		//page 1 : line 1
		returnValue += CRLF;
		
		//page 1 : line 2
		returnValue += CRLF;
		
		//page 1 : line 3
		returnValue += CRLF;
		
		//page 2 : line 1
		returnValue += ABSUtil.LeftPad(" ", 27, ' ');
		returnValue += minDeliverySchemeCode;
		returnValue += CRLF;
		
		//page 2 : line 2
		//customer Name + paymentMethod
		returnValue += formatString(c.getName(), true, 26);
		returnValue += " ";
		//paymethod
		//if pay method = 1 then CHG else COD
		if (c.getPaymentType() == 1) {
			returnValue += "CHG";
		} else {
			returnValue += "COD";
		}

		//space page1/page2
		returnValue += ABSUtil.LeftPad(" ", 10, ' ');
		
		//route nr
		hlpStr = " ";
		// A null route leaves a single blank in the three-column route field.
		if (r != null)
			hlpStr = String.valueOf(r.getRouteNumber());
		returnValue += formatString(hlpStr, false, 3, true);
		returnValue += " ";
		
		//day
		hlpStr = "";
		if (drivingDay != null)
			hlpStr = drivingDay.getCode(session.getCurrentLanguage()).getDescription();
		if (hlpStr == null)
			hlpStr = "";
		returnValue += formatString(hlpStr, true, 3);
		returnValue += " ";

		hlpStr = " ";
		if (stopNr != -999) 
			hlpStr = String.valueOf(stopNr);
		returnValue += formatString(hlpStr, false, 6);
		returnValue += " ";

		returnValue += formatNumber(c.getNumber(), 16);

		returnValue += CRLF;

		hlpStr = "";
		if (delAddress != null && delAddress.getStreet() != null)
			hlpStr = delAddress.getStreet();
		
		returnValue += formatString(hlpStr, true, 30);

		returnValue += CRLF;
		
		//page 2 : line 4
		
		hlpStr = "";
		if (delAddress.getStreet2() != null)
			hlpStr = delAddress.getStreet2();
		returnValue += formatString(hlpStr, true, 30);
		
		return returnValue;
	}
	
	/**
	 * Builds the part below the counter line: city (16), state (2) and zip (15) from delAddress,
	 * then firstFinMethodCode right-aligned in 35 columns, then two line ends; a null city or zip
	 * is turned into blanks by formatString.
	 */
	private String getReportHeaderGarments2(UniqueItemNonPool ui) {
		String returnValue = "";
		String hlpStr = "";
		
		//page 2 : line 5
		hlpStr = "";
		if (delAddress != null)
			hlpStr = delAddress.getCity();
		returnValue += formatString(hlpStr, true, 16);
		returnValue += " ";

		hlpStr = "";
		if (delAddress != null && delAddress.getState() != null)
			hlpStr = delAddress.getState();
		returnValue += formatString(hlpStr, true, 2);
		returnValue += " ";

		hlpStr = "";
		if (delAddress != null)
			hlpStr = delAddress.getZipCode();
		returnValue += formatString(hlpStr, true, 15);

		returnValue += CRLF;

		returnValue += formatString(firstFinMethodCode,false,35);
		
		returnValue += CRLF;
		
		returnValue += CRLF;
		
		return returnValue;
	}

	/**
	 * Flatware address block: city, state and zip of delAddress, then two empty lines.
	 */
	private String getReportHeader2(Customer c, Route r, int stopNr) {
		String returnValue = "";
		String hlpStr = "";
		
		//page 2 : line 5
		hlpStr = "";
		if (delAddress != null)
			hlpStr = delAddress.getCity();
		returnValue += formatString(hlpStr, true, 16);
		returnValue += " ";

		hlpStr = "";
		if (delAddress != null && delAddress.getState() != null)
			hlpStr = delAddress.getState();
		returnValue += formatString(hlpStr, true, 2);
		returnValue += " ";

		hlpStr = "";
		if (delAddress != null)
			hlpStr = delAddress.getZipCode();
		returnValue += formatString(hlpStr, true, 15);

		returnValue += CRLF;

		returnValue += CRLF;
		
		returnValue += CRLF;
		
		return returnValue;
	}

	/**
	 * Address block used by printPackingNoteLine; it reads delAddress with no null check, so
	 * delAddress must be set for the customer being printed.
	 */
	private String getReportHeader2() {
		String returnValue = "";
		String hlpStr = "";
		
		//page 2 : line 5
		hlpStr = "";
		hlpStr = delAddress.getCity();
		returnValue += formatString(hlpStr, true, 16);
		returnValue += " ";

		hlpStr = "";
		if (delAddress.getState() != null)
			hlpStr = delAddress.getState();
		returnValue += formatString(hlpStr, true, 2);
		returnValue += " ";

		hlpStr = "";
		hlpStr = delAddress.getZipCode();
		returnValue += formatString(hlpStr, true, 15);

		returnValue += CRLF;

		returnValue += CRLF;
		
		returnValue += CRLF;
		
		return returnValue;
	}
	
	/**
	 * Builds the counter line of a garment tag: the customer's tag number right-aligned in 8, a
	 * slash, the tag total left-aligned in 6, the planned out date, a fixed G-4 in the department
	 * field and the running tag count. Example: the second of three tags gives seven spaces, 2, a
	 * slash, 3 and five spaces. It is rebuilt for every tag because c_bundle changes.
	 */
	private String getReportHeaderGarments12(UniqueItemNonPool ui) {
		String hlpStr = "";
		
		//page 2 : line 6
		//bundle number
		
		hlpStr = "";
		if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutDate() != null)
			hlpStr = simpleDateFormat.format(ui.getUniqueItemRoute().getPlannedOutDate());
		
		hlpStr = " " + formatString(String.valueOf(c_bundle),false,8) + "/" + formatString(String.valueOf(totalBundlesPerCustomer),true,6) + " " + 
	      		 hlpStr +
	             ABSUtil.LeftPad(" ",4,' ') +
	             formatString("G-4",true,6) + " " + formatString(String.valueOf(bundles_per_Route),false,6);
		
		hlpStr += CRLF;
		
		return hlpStr;
	}

	/**
	 * Flatware counter line with the same layout, using the route control's original driving date
	 * and the plant department code.
	 */
	private String getReportHeader12(PackingNote pn) {
		String hlpStr = "";
		
		//page 2 : line 6
		//bundle number
		
		hlpStr = "";
		if (pn.getRouteControl() != null && pn.getRouteControl().getOriginalDrivingDate() != null)
			hlpStr = simpleDateFormat.format(pn.getRouteControl().getOriginalDrivingDate());
		
		hlpStr = " " + formatString(String.valueOf(c_bundle),false,8) + "/" + formatString(String.valueOf(totalBundlesPerCustomer),true,6) + " " + 
	      		 hlpStr +
	             ABSUtil.LeftPad(" ",4,' ') +
	             formatString(pn.getPlantDepartment().getCode(),true,6) + " " + formatString(String.valueOf(bundles_per_Route),false,6);
		
		hlpStr += CRLF;
		
		return hlpStr;
	}

	/**
	 * Writes one product group of a wearer as two body lines: description, W with the item count,
	 * and product code; then wearer number, name, size and the product's finishing code. A header
	 * comes first when totalPrintedLines is 0 or at least 10, raising c_bundle and
	 * bundles_per_Route. When lastWearer is set the tag is filled to 11 lines and closed by one
	 * more line end, so the next call starts a new tag. Example: two groups give 4 lines, then 7
	 * empty ones.
	 */
	private String printGarmentLine(UniqueItemNonPool uinp,int totals_per_product, boolean lastWearer) throws ServerArchipelException {
		String returnValue = "";
		String hlpStr = "";
		
		// Header lines are not counted, so five two-line groups fill a tag body;
		// getTotalGarmentBundlesPerCustomer replays this rule.
		if (totalPrintedLines >= 10 || totalPrintedLines == 0) {

			c_bundle += 1;
			bundles_per_Route += 1;

			returnValue += reportHeaderGarments1 +
						getReportHeaderGarments12(uinp) + 
						reportHeaderGarments2; 
			
			totalPrintedLines = 0;
		}
		
		returnValue += ABSUtil.LeftPad(" ", 21, ' ');
		
		hlpStr = uinp.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
		returnValue += formatString(hlpStr, true, 30);
		
		returnValue += ABSUtil.LeftPad(" ", 3, ' ');
		returnValue += "W";
		
		hlpStr = String.valueOf(totals_per_product);
		returnValue += formatString(hlpStr, false, 8);
		
		returnValue += ABSUtil.LeftPad(" ", 3, ' ');
		hlpStr = uinp.getProduct().getCode();
		returnValue += formatString(hlpStr, true, 6);

		returnValue += CRLF;
		totalPrintedLines += 1;
		
		returnValue += formatString(String.valueOf(uinp.getWearerEmployment().getWearer().getWearerNumber()), false, 20);
		
		returnValue += " ";
		hlpStr = String.valueOf(uinp.getWearerEmployment().getWearer().getFullName());
		returnValue += formatString(hlpStr, true, 30);
		
		returnValue += ABSUtil.LeftPad(" ", 2, ' ');
		hlpStr = uinp.getSizeDefinition().getCode();
		returnValue += formatString(hlpStr, true, 10);
		
		returnValue += ABSUtil.LeftPad(" ", 2, ' ');
		// The code printed here is the product's finishing code, not the item finishing method
		// used for grouping.
		hlpStr = uinp.getProduct().getFinishingCode().getCode();
		returnValue += formatString(hlpStr, true, 6);
		
		returnValue += CRLF;
		totalPrintedLines += 1;
		
		
		if (lastWearer) {
			// With a full body of 10 lines one empty line is added; the extra line end after it is
			// not counted.
			returnValue += printExtraEmptyLines(11 - totalPrintedLines);
			returnValue += CRLF;
		}
		
		return returnValue;
	}
	
	/**
	 * Writes the tags for one flatware group of totalAmount pieces, using the group's last line
	 * for product, bundle size and delivery scheme. With a bundle size above 1 every full bundle
	 * gets its own tag and any smaller remainder one more; otherwise the whole amount goes on one
	 * tag. Each tag is header, counter line, address block, one item line and 11 empty lines.
	 * Example: 23 pieces in bundles of 10 give tags of 10, 10 and 3.
	 */
	private String printPackingNoteLine(PackingNoteLine pnl, int totalAmount) throws ServerArchipelException {
		StringBuilder returnValue = new StringBuilder("");
		int bundle = 0;
		String del_sch_code = "";
		
		PackingNote pn = pnl.getPackingNote();
		
		// Delivery scheme code for the item line, looked up by customer, product, size, finishing
		// method and delivery date; an empty result prints W instead.
		del_sch_code = pdPackingNoteLine.getDelSchemeCodeForPackingNoteLine(pnl.getPackingNote().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), 
				                                                pnl.getFinishingMethod().getID(), pn.getDeliveryDate());
		
		// The header code is the customer's scheme for drivingDay, so drivingDay must already be
		// set.
		String deliverySchemeCode = this.getCustomerDeliverySchemeMinFreq(pn.getCustomer()); 
		
		// The header parts are built once and reused for every tag of this group; only the counter
		// line is rebuilt per tag.
		String pageHeader1 = getReportHeader1(pn.getCustomer(),pn.getRouteControl().getRoute(), pn.getStopNumber(), deliverySchemeCode);
		String pageHeader2 = getReportHeader2();
		
		bundle = pnl.getUpdateRentQty();
		if (bundle == 1)
			bundle = 0;
		
		int b = bundle;
		int toBeDeliveredAmount = totalAmount;
		if (bundle > 1) {
			
			// b is the running end of the bundles written: for 23 and 10 it is 10, then 20, then
			// 30, which ends the loop.
			while (b <= toBeDeliveredAmount) {

				c_bundle += 1;
				bundles_per_Route += 1;

				ABSUtil.concatenateStringsToStringBuilder(returnValue, 
						new String[] {  
						pageHeader1,
						getReportHeader12(pn),
						pageHeader2
						}
	               );
				
				ABSUtil.concatenateStringsToStringBuilder(returnValue, 
						new String[] {  
						printLine(pnl, bundle, true, del_sch_code, totalAmount)
						}
	               );

				ABSUtil.concatenateStringsToStringBuilder(returnValue, 
						new String[] { printExtraEmptyLines(11)
						}
	               );

				b += bundle;
			}	
		}	
		
		// Remainder tag: with b = 30 the full bundles cover b - bundle = 20 < 23, so 23 - 30 + 10
		// = 3 go on this tag. With bundle 0 (also from a size of 1) b is 0 and the full amount
		// goes on one tag. An exact fit such as 20 adds no remainder, and an amount of 0 with a
		// bundle above 1 writes nothing.
		if (b - bundle < totalAmount || bundle == 0) {
				
				c_bundle += 1;
				bundles_per_Route += 1;

				ABSUtil.concatenateStringsToStringBuilder(returnValue, 
						new String[] {  
						pageHeader1,
						getReportHeader12(pn),
						pageHeader2
						}
	               );
				
				ABSUtil.concatenateStringsToStringBuilder(returnValue, 
						new String[] {  
						printLine(pnl, (totalAmount - b + bundle), bundle > 1, del_sch_code, totalAmount)
						}
	               );

				ABSUtil.concatenateStringsToStringBuilder(returnValue, 
						new String[] { printExtraEmptyLines(11)
						}
	               );
		}
		
		return returnValue.toString();
	}

	/**
	 * Builds the item line of a flatware tag: 21-column indent, description (23), then T= and the
	 * group total when the group is split into bundles, or 9 blanks of the same width. Next come
	 * the delivery scheme code or W in 6 columns, the quantity on this tag right-aligned in 3, and
	 * the product code (7).
	 */
	private String printLine(PackingNoteLine pnl, int bundleQty, boolean bundleBiggerThanOne, String del_sch_code,int totalAmount) {
		
		String retValue = "";
		String hlpStr = "";
		
		retValue += ABSUtil.LeftPad(" ",21,' ');
		
		hlpStr = pnl.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
		retValue += formatString(hlpStr, true, 23);

		if (bundleBiggerThanOne) {
			retValue += "T=";
			retValue += formatString(String.valueOf(totalAmount), true, 7);
		} else {
			retValue += ABSUtil.LeftPad(" ", 9, ' ');
		}
		
		if (del_sch_code.equals("")) {
			retValue += ABSUtil.LeftPad("W", 6, ' ');
		}
		else {
			retValue += formatString(del_sch_code, true, 6);
		}
		
		retValue += " ";
		
		retValue += formatString(String.valueOf(bundleQty),false,3);
		
		retValue += "  ";
		
		hlpStr = pnl.getProduct().getCode();
		retValue += formatString(hlpStr, true ,7);
		
		retValue += CRLF;
		
		return retValue;
	}
	
	
	/**
	 * Returns noOfLines line ends and adds them to totalPrintedLines; zero or a negative count
	 * gives an empty string.
	 */
	private String printExtraEmptyLines(int noOfLines) {

		StringBuilder returnValue = new StringBuilder("");

		for (int k = 1; k <= noOfLines; k++) {
			ABSUtil.concatenateStringsToStringBuilder(returnValue,
					new String[] { CRLF });
			totalPrintedLines += 1;
		}

		return returnValue.toString();

	}

	/**
	 * Orders packing note lines by weekday of the original driving date, route number, stop,
	 * customer number, plant department, product, size and finishing method; missing dates and
	 * routes and a stop of -999 sort as 0. Only the weekday is used, so lines of different dates
	 * on the same weekday sort together.
	 */
	private static class MyPackingNoteComparator implements Comparator {
		
        @Override
        public int compare(Object o1, Object o2) {
			
			PackingNoteLine l1 = (PackingNoteLine)o1;
			PackingNoteLine l2 = (PackingNoteLine)o2;
			
			PackingNote pn1 = l1.getPackingNote();
			PackingNote pn2 = l2.getPackingNote();

			long type1 = -1;
			long type2 = -1;
            String s1 = "";
            String s2 = "";

			//route control day
			if (pn1.getRouteControl() != null)
				if (pn1.getRouteControl().getOriginalDrivingDate() != null)
					type1 = ABSUtil.getABSDayOfWeek(pn1.getRouteControl().getOriginalDrivingDate());
				else
					type1 = 0;
			else
				type1 = 0;

			if (pn2.getRouteControl() != null)
				if (pn2.getRouteControl().getOriginalDrivingDate() != null)
					type2 = ABSUtil.getABSDayOfWeek(pn2.getRouteControl().getOriginalDrivingDate());
				else
					type2 = 0;
			else
				type2 = 0;
			
			// Each key returns at its first difference; later keys only break ties.
			int compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;            			

			//route number
			if (pn1.getRouteControl() != null)
				if (pn1.getRouteControl().getRoute() != null)
					type1 = pn1.getRouteControl().getRoute().getRouteNumber();
				else
					type1 = 0;
			else
				type1 = 0;
			
			if (pn2.getRouteControl() != null)
				if (pn2.getRouteControl().getRoute() != null)
					type2 = pn2.getRouteControl().getRoute().getRouteNumber();
				else
					type2 = 0;
			else
				type2 = 0;
			
			compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;            			

			//stop number
			
			if (pn1.getStopNumber() != -999) 
				type1 = pn1.getStopNumber();
			else
				type1 = 0;

			if (pn2.getStopNumber() != -999)  
				type2 = pn2.getStopNumber();
			else 
				type2 = 0;
			
			// Route numbers are already equal here, so the direction is read from the first line's
			// route: getBundleTagsFlatw() == 1 or no route means ascending stops, any other value
			// descending.
			boolean sortASC = true;
			if (pn1.getRouteControl() != null && pn1.getRouteControl().getRoute() != null)
				sortASC = pn1.getRouteControl().getRoute().getBundleTagsFlatw() == 1;
			
			if (sortASC)
				compValue = compareNumbers(type1,type2);
			else
				compValue = compareNumbers(type2, type1);
			
			if (compValue!=0)
	        	return compValue;            			

			//customer number
			type1 = pn1.getDistributionPoint().getDepartment().getCustomer().getNumber();
			// From here on nothing is null-checked: distribution point, department, customer,
			// plant department and the line's codes must all be present.
			type2 = pn2.getDistributionPoint().getDepartment().getCustomer().getNumber();
			compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;            			

			//Plant department
			s1 = pn1.getPlantDepartment().getCode();
			s2 = pn2.getPlantDepartment().getCode();
			compValue = this.compareStrings(s1,s2);
			if (compValue!=0)
	        	return compValue;            			

			//product code
			s1 = l1.getProduct().getCode();
			s2 = l2.getProduct().getCode();
			compValue = this.compareStrings(s1,s2);
			if (compValue!=0)
	        	return compValue;            			

			//size code
			s1 = l1.getSizeDefinition().getCode();
			s2 = l2.getSizeDefinition().getCode();
			compValue = this.compareStrings(s1,s2);
			if (compValue!=0)
	        	return compValue;            			

			//finishing method code
			s1 = l1.getFinishingMethod().getCode();
			s2 = l2.getFinishingMethod().getCode();
			compValue = this.compareStrings(s1,s2);
			return compValue;            			
		
		}
				
        /**
         * null sorts before any string, and two nulls are equal.
         */
        private int compareStrings(String s1, String s2) {
        	
         	if (s1 == null && s2 == null)
        		return 0;
        	if (s1 == null)
        		return -1;
        	if (s2 == null)
        		return 1;
        	return s1.compareTo(s2);
        }
		

        /**
         * Compares instead of subtracting, so a long difference is never cast to int.
         */
        private int compareNumbers(long n1, long n2) {
        	
        	if (n1 == n2)
        		return 0;
        	return (n1 < n2) ? -1 : 1;
        }
        

    }
	
	/**
	 * Same scheme for garments: weekday of the planned out date, route number, garment sequence,
	 * customer, wearer, product, size and finishing method. Sorting by wearer before product keeps
	 * each wearer's items together, so one wearer change closes a tag only once.
	 */
	private static class MyGarmentsComparator implements Comparator {
		
        @Override
        public int compare(Object o1, Object o2) {
			
        	UniqueItemNonPool uinp1 = (UniqueItemNonPool)o1; 
        	UniqueItemNonPool uinp2 = (UniqueItemNonPool)o2;
			
			long type1 = -1;
			long type2 = -1;
            String s1 = "";
            String s2 = "";

			//route control day
			if (uinp1.getUniqueItemRoute() != null)
				if (uinp1.getUniqueItemRoute().getPlannedOutDate() != null)
					type1 = ABSUtil.getABSDayOfWeek(uinp1.getUniqueItemRoute().getPlannedOutDate());
				else
					type1 = 0;
			else
				type1 = 0;

			if (uinp2.getUniqueItemRoute() != null)
				if (uinp2.getUniqueItemRoute().getPlannedOutDate() != null)
					type2 = ABSUtil.getABSDayOfWeek(uinp2.getUniqueItemRoute().getPlannedOutDate());
				else
					type2 = 0;
			else
				type2 = 0;
			
			int compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;            			

			//route number
			if (uinp1.getUniqueItemRoute() != null)
				if (uinp1.getUniqueItemRoute().getPlannedOutRoute() != null)
					type1 = uinp1.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
				else
					type1 = 0;
			else
				type1 = 0;
			
			if (uinp2.getUniqueItemRoute() != null)
				if (uinp2.getUniqueItemRoute().getPlannedOutRoute() != null)
					type2 = uinp2.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber();
				else
					type2 = 0;
			else
				type2 = 0;
			
			compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;            			

			//garment sequence number
			if (uinp1.getGarmentSequenceNumber() != -999)
				type1 = uinp1.getGarmentSequenceNumber();
			else
				type1 = 0;

			if (uinp2.getGarmentSequenceNumber() != -999)
				type2 = uinp2.getGarmentSequenceNumber();
			else
				type2 = 0;
			
			// The direction comes from getBundleTagsGarm() of the first item's planned out route;
			// with no route the order is ascending.
			boolean sortASC = true;
			if (uinp1.getUniqueItemRoute() != null && uinp1.getUniqueItemRoute().getPlannedOutRoute() != null)
				sortASC = uinp1.getUniqueItemRoute().getPlannedOutRoute().getBundleTagsGarm() == 1;
			
			if (sortASC)
				compValue = compareNumbers(type1,type2);
			else
				compValue = compareNumbers(type2, type1);
			if (compValue!=0)
	        	return compValue;
			
			//customer number
			type1 = uinp1.getCustomer().getNumber();
			type2 = uinp2.getCustomer().getNumber();
			compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;      
			
			//wearer number
			type1 = uinp1.getWearerEmployment().getWearer().getWearerNumber();
			type2 = uinp2.getWearerEmployment().getWearer().getWearerNumber();
			compValue = compareNumbers(type1,type2);
			if (compValue!=0)
	        	return compValue;            			

			//product code
			s1 = uinp1.getProduct().getCode();
			s2 = uinp2.getProduct().getCode();
			compValue = this.compareStrings(s1,s2);
			if (compValue!=0)
	        	return compValue;            			

			//size code
			s1 = uinp1.getSizeDefinition().getCode();
			s2 = uinp2.getSizeDefinition().getCode();
			compValue = this.compareStrings(s1,s2);
			if (compValue!=0)
	        	return compValue;            			

			//finishing method code
			s1 = uinp1.getFinishingMethod().getCode();
			s2 = uinp2.getFinishingMethod().getCode();
			compValue = this.compareStrings(s1,s2);
			return compValue;            			
		
		}
				
        /**
         * null sorts before any string, and two nulls are equal.
         */
        private int compareStrings(String s1, String s2) {
        	
         	if (s1 == null && s2 == null)
        		return 0;
        	if (s1 == null)
        		return -1;
        	if (s2 == null)
        		return 1;
        	return s1.compareTo(s2);
        }
		

        /**
         * Compares instead of subtracting, so a long difference is never cast to int.
         */
        private int compareNumbers(long n1, long n2) {
        	
        	if (n1 == n2)
        		return 0;
        	return (n1 < n2) ? -1 : 1;
        }
        

    }
}
