/*
 * Exports the stock counts scheduled for one customer on one date to a fixed-width text file, and
 * imports counted stock back as delivery variations. The export walks the departments scheduled
 * for the count date's weekday, then their distribution points, then their products. For each
 * point it writes an "A" header line, one line per product and an "E" trailer into import.dat. The
 * import reads export.dat, renames it to export.old and then parses its blocks. For each block it
 * resolves the customer, department and distribution point, marks matching older variations
 * processed and works out a delivery date. It then creates one variation per product line and
 * registers an internet order. Both methods share the session and the localized bundle res built
 * in the constructor. The persistence fields must be set before either method runs, because both
 * use them directly.
 */
package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the session and bundle
 * captured in the constructor belong to the session that was current when the instance was
 * created.
 */
@Service
@Scope("prototype")
public class EasyMobiDikImportExport implements MethodObject
{
	/**
	 * Separator placed between localized message fragments and values in progress and log lines.
	 */
	private static final String SPACE = " ";
	/**
	 * Captured once from the current server session. It supplies the plant for settings and the
	 * log destination, and it is passed to every endProcess call.
	 */
	private Session session;
	private HelperService helperService;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDStockCountSchedule pdStockCountSchedule;
	private IPDInternetOrder pdInternetOrder;
	/**
	 * Server message bundle localized to the session language and the JVM default country. Keys
	 * are looked up exactly as written, including the ones that begin with a space.
	 */
	ABSResourceBundle res;

	/**
	 * Builds the locale from the lowercased session language code plus the JVM default country, so
	 * language code "NL" with default country BE resolves the bundle for nl_BE.
	 */
	public EasyMobiDikImportExport() throws ServerArchipelException
	{
		session = AppServer.getCurrentSession();
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();

		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
	}
	
	/**
	 * Writes one export file for customerID. The two schedule strings bound the department query,
	 * and countDate supplies the weekday used to pick departments and products. Recoverable
	 * problems are reported through progress and the log and end the method early. Progress is
	 * ended in the finally block on every path.
	 */
	public void exportStockCountScheduleToEasyMobiDik(CallbackObject progress, long customerID,String minStockCountSchedule, String maxStockCountSchedule,
			Date countDate) throws ServerArchipelException
	{
		int daynr;
		String path = "";
		ArrayList departments, distributionpoints, products;
		Iterator it1, it2, it3;
		String depCode;
		String dep_nr;
		String dep_descr;
		String dpoint_nr;
		String dpoint_descr;
		String descr, productCode;
		String amount;
		StringBuilder sb;
		// Wraps the callback. A ProcessCancelledException raised while the whole export runs ends
		// up in the outer catch, which ends the run without a message.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		BufferedWriter file = null;
		try
		{
			proxyPL.startProcess();
			// Setup inline logging
			ScheduledProcessLogFile log = null;
			// The log name carries the start time, and the log goes to the destination configured
			// for the session's plant.
			log = new ScheduledProcessLogFile("ExportStockCountsToEasy&MobiDik", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "", 3, 
					ScheduledProcessLogFile.getSettingLogDestination(this.session.getCurrentBusinessUnit().getPlant()));
			try
			{
				// Without the EXPDIRSTOCKCOUNT setting the export stops before any directory or
				// file is touched.
				path = AppServer.getInstance().getStringSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "EXPDIRSTOCKCOUNT");
			}
			catch (Exception e)
			{
				proxyPL.setMessage(res.getString(" proxyPL_Message6") 
						+ SPACE + "EXPDIRSTOCKCOUNT" + res.getString(" proxyPL_Message8"));
				log.addMessageLine(res.getString(" proxyPL_Message6") 
						+ SPACE + "EXPDIRSTOCKCOUNT" + res.getString(" proxyPL_Message8"));
			
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			// A missing directory is created together with its parents. If creation fails, the
			// ServerArchipelException is not caught here and reaches the caller after the finally
			// block runs.
			File dir = new File(path);
			if (!dir.isDirectory())
			{
				boolean isCreated;
			
				isCreated = dir.mkdirs();
				if (!isCreated)
				{
					ServerArchipelException eae;
					
					eae=new ServerArchipelException("Error creating directory!");
					throw eae;
				}
			}
			path = dir.getPath();
			// The file name is fixed, so each run overwrites the previous export in the same
			// directory.
			String fileName = path + File.separatorChar + "import.dat";
			Customer customer;
			try
			{
				customer = helperService.genericLoad(customerID, Customer.class);
			}
			catch (Exception e)
			{
				proxyPL.setMessage(res.getString("tproxyPL_Message"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(new java.util.Date(System.currentTimeMillis()));

			String timestamp;
			// Builds a 12-character timestamp from two digits each of year, month, day, hour,
			// minute and second. For example, Calendar.MONTH 2 becomes "03" and a minute of 7
			// becomes "07".
			timestamp = String.valueOf(cal.get(Calendar.YEAR)).substring(2);
			// Month is numbered 0..11
			timestamp += ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)));
			timestamp += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			timestamp += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
			timestamp += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
			timestamp += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));

			// The legacy customer number is preferred, and the internal number is used when the
			// legacy one is null or empty. Either way customer_nr is non-empty afterwards.
			String customer_nr = customer.getLegacyCustomerNumber();
			if (customer_nr == null || customer_nr.equals(""))
			{
				customer_nr = String.valueOf(customer.getNumber());
			}
			// filler is the last character of the number before padding, so "12345" gives "5". It
			// opens every product line and follows the customer number in the header and trailer.
			String filler = customer_nr.substring(customer_nr.length() - 1);
			proxyPL.setMessage(res.getString(" proxyPL_Message9") + SPACE + customer_nr + SPACE + customer.getName());
			proxyPL.setMessage(res.getString(" proxyPL_Message57") + SPACE + minStockCountSchedule + SPACE + res.getString(" proxyPL_Message58") + SPACE + maxStockCountSchedule);
			proxyPL.setMessage(res.getString("Date_") + SPACE + countDate);
			log.addMessageLine(res.getString(" proxyPL_Message9") + SPACE + customer_nr + SPACE + customer.getName());
			log.addMessageLine(res.getString(" proxyPL_Message57") + SPACE + minStockCountSchedule + SPACE + res.getString(" proxyPL_Message58") + SPACE + maxStockCountSchedule);
			log.addMessageLine(res.getString("Date_") + SPACE + countDate);
			proxyPL.setMessage("");
			log.addMessageLine("");
			// Left-pads to the 7-character field, so "12345" becomes "0012345". A longer number
			// cannot fit, and the export stops before the file is opened.
			while (customer_nr.length() < 7)
			{
				customer_nr = "0" + customer_nr;
			}
			if (customer_nr.length() > 7)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message281") + SPACE + res.getString("tproxyPL_Message2") + SPACE + customer_nr + SPACE + res.getString("proxyPL_Message291"));
				log.addMessageLine(res.getString("proxyPL_Message281") + SPACE + res.getString("tproxyPL_Message2") + SPACE + customer_nr + SPACE + res.getString("proxyPL_Message291"));
				proxyPL.endProcess(session);
				return;
			}
			try
			{
				// The output is UTF-8 and replaces any existing file.
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fileName),StandardCharsets.UTF_8);
				file = new BufferedWriter(osw);
			}
			catch (Exception ex)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301") + SPACE + fileName + SPACE + ex.getMessage());
				log.addMessageLine(res.getString("proxyPL_Message301") + SPACE + fileName + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}
			// The weekday number of the count date. It selects the departments and the products,
			// and it loads the Day whose description appears in the skip messages.
			daynr = ABSUtil.getABSDayOfWeek(countDate);
			Day day = helperService.genericLoad(daynr, Day.class);
			// For all departments for which stockcounting is to be carried out
			// on this date
			try
			{
				departments = null;
				try
				{
					// A failed query is only reported, so departments stays null. The run then
					// closes an empty file and still reports success.
					departments = pdStockCountSchedule.getAllDeptScheduledForCustomer(customerID, minStockCountSchedule, maxStockCountSchedule, daynr);
				}
				catch (ServerArchipelException e)
				{
					proxyPL.setMessage(res.getString("tproxyPL_Message21") + SPACE + res.getString(" proxyPL_Message60"));
					log.addMessageLine(res.getString("tproxyPL_Message21") + SPACE + res.getString(" proxyPL_Message60"));
				}
				if (departments != null)
				{
					it1 = departments.iterator();
					while (it1.hasNext())
					{
						Department dep = (Department) it1.next();
						depCode = dep.getLegacyDepartmentCode();
						if (depCode == null || depCode.equals(""))
						{
							dep_nr = String.valueOf(dep.getNumber());
						}
						else
						{
							dep_nr = depCode;
						}
						dep_descr = dep.getDescription();
						// Truncates or space-pads the department description to exactly 16
						// characters for the header field.
						if (dep_descr.length() > 16)
						{
							dep_descr = dep_descr.substring(0, 16);
						}
						sb = new StringBuilder(dep_descr);
						while (sb.length() < 16)
						{
							sb.append(" ");
						}
						dep_descr = sb.toString();
						proxyPL.setMessage(res.getString("Department_") + SPACE + dep_nr + SPACE + dep.getDescription());
						log.addMessageLine(res.getString("Department_") + SPACE + dep_nr + SPACE + dep.getDescription());
						try
						{
							// Only checks that the number is numeric; the parsed value is
							// discarded. Non-numeric departments are skipped with a message.
							Integer.parseInt(dep_nr);
						}
						catch (NumberFormatException e)
						{
							proxyPL.setMessage(res.getString("proxyPL_Message281") + SPACE + res.getString("tproxyPL_Message10") + SPACE + dep_nr + SPACE + res.getString("tproxyPL_Message22") + SPACE
									+ day.getDescription(customer.getLanguage()) + SPACE + res.getString("tproxyPL_Message23"));
							log.addMessageLine(res.getString("proxyPL_Message281") + SPACE + res.getString("tproxyPL_Message10") + SPACE + dep_nr + SPACE + res.getString("tproxyPL_Message22") + SPACE
									+ day.getDescription(customer.getLanguage()) + SPACE + res.getString("tproxyPL_Message23"));
							continue;
						}
						// Numbers longer than 3 digits are skipped. Shorter ones are zero-padded,
						// so "7" becomes "007".
						if (dep_nr.length() > 3)
						{
							proxyPL.setMessage(res.getString("proxyPL_Message281") + SPACE + res.getString("tproxyPL_Message10") + SPACE + dep_nr + SPACE + res.getString("tproxyPL_Message22") + SPACE
									+ day.getDescription(customer.getLanguage()) + SPACE + res.getString("tproxyPL_Message24"));
							log.addMessageLine(res.getString("proxyPL_Message281") + SPACE + res.getString("tproxyPL_Message10") + SPACE + dep_nr + SPACE + res.getString("tproxyPL_Message22") + SPACE
									+ day.getDescription(customer.getLanguage()) + SPACE + res.getString("tproxyPL_Message24"));
							continue;
						}
						// Fill dep_nr with zeros so its length will be 3
						while (dep_nr.length() < 3)
						{
							dep_nr = "0" + dep_nr;
						}
						// For all distribution points of this department
						distributionpoints = dep.getDistributionPoints();
						if (distributionpoints != null)
						{
							it2 = distributionpoints.iterator();
							while (it2.hasNext())
							{
								DistributionPoint dp = (DistributionPoint) it2.next();
								// The legacy point number is preferred, and the internal number is
								// used when the legacy one is null or empty.
								dpoint_nr = dp.getLegacyDistributionPointNumber();
								if (dpoint_nr == null || dpoint_nr.equals(""))
								{
									dpoint_nr = String.valueOf(dp.getDistributionPointNumber());
								}
								proxyPL.setMessage("\t" + res.getString(" proxyPL_Message73") + SPACE + dpoint_nr + SPACE + dp.getDescription());
								log.addMessageLine("\t" + res.getString(" proxyPL_Message73") + SPACE + dpoint_nr + SPACE + dp.getDescription());
								// The field holds only 2 digits, so longer numbers are skipped.
								// Shorter ones are padded, so "5" becomes "05".
								if (dpoint_nr.length() > 2)
								{
									proxyPL.setMessage("\t" + res.getString("proxyPL_Message281") + SPACE
											+ res.getString(" proxyPL_Message74"));
									log.addMessageLine("\t" + res.getString("proxyPL_Message281") + SPACE
											+ res.getString(" proxyPL_Message74"));
									continue;
								}
								// Fill dpoint_nr with zeros so its length will
								// be 2
								sb = new StringBuilder(dpoint_nr);
								while (sb.length() < 2)
								{
									sb.insert(0, "0");
								}
								dpoint_nr = sb.toString();				
								dpoint_descr = dp.getDescription();
								// Truncates or space-pads the point description to exactly 9
								// characters.
								if (dpoint_descr.length() > 9)
								{
									dpoint_descr = dpoint_descr.substring(0, 9);
								}
								// Fill dpoint_descr with spaces so its length
								// will be 9
								while (dpoint_descr.length() < 9)
								{
									dpoint_descr += " ";
								}
								// For all products of this point
								products = pdProductListPerDistributionPoint.getAllProductsForExportToEasyMobiDik(dp.getID(), daynr);
								// The header is written only when products exist, so a point with
								// no products leaves no block in the file.
								if (products != null && products.size() > 0)
								{
									// Header layout: "A" (1), customer (7), filler (1), department
									// (3), department description (16), point description (9),
									// "LO:" (3), point number (2) and timestamp (12), which makes
									// 54 characters.
									file.write("A" + customer_nr + filler + dep_nr + dep_descr + dpoint_descr + "LO:" + dpoint_nr + timestamp);
									file.newLine();
									it3 = products.iterator();
									while (it3.hasNext())
									{
										ArrayList p = (ArrayList) it3.next();
										productCode = (String) p.get(0);
										if (productCode == null || productCode.equals(""))
										{
											// When element 0 is empty, the fallback code from
											// element 1 is used and reported.
											productCode = (String) p.get(1);
											proxyPL.setMessage("\t" + res.getString(" proxyPL_Message75") + SPACE + productCode);
											log.addMessageLine("\t" + res.getString(" proxyPL_Message75") + SPACE + productCode);
										}
										descr = (String) p.get(2);
										if (descr == null)
										{
											descr = "";
										}
										// Truncates or space-pads the product description to
										// exactly 30 characters.
										if (descr.length() > 30)
										{
											descr = descr.substring(0, 30);
										}
										while (descr.length() < 30)
										{
											descr = descr + " ";
										}
										// Zero-pads the amount to at least 4 digits, so 25 becomes
										// "0025". Values of 10000 or more are not shortened.
										amount = String.valueOf(((Integer) p.get(3)).intValue());
										while (amount.length() < 4)
										{
											amount = '0' + amount;
										}
										// Fill productCode with zeros so its
										// length will be 9
										while (productCode.length() < 9)
										{
											productCode = "0" + productCode;
										}
										try
										{
											// A numeric 9-digit code fits in an int, so this parse
											// rejects only non-numeric codes or codes longer than
											// 9 digits. Those products are skipped with a message.
											Integer.parseInt(productCode);
										}
										catch (NumberFormatException e)
										{
											proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message77") + SPACE
													+ (String) p.get(1) + SPACE + descr + SPACE + res.getString(" proxyPL_Message78") + SPACE + amount);
											log.addMessageLine("\t\t" + res.getString(" proxyPL_Message77") + SPACE
													+ (String) p.get(1) + SPACE + descr + SPACE + res.getString(" proxyPL_Message78") + SPACE + amount);
											proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message79"));
											log.addMessageLine("\t\t" + res.getString(" proxyPL_Message79"));
											continue;
										}
										if (productCode.length() > 9)
										{
											proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message77") + SPACE
													+ (String) p.get(1) + SPACE + descr + SPACE + res.getString(" proxyPL_Message78") + SPACE + amount);
											log.addMessageLine("\t\t" + res.getString(" proxyPL_Message77") + SPACE
													+ (String) p.get(1) + SPACE + descr + SPACE + res.getString(" proxyPL_Message78") + SPACE + amount);
											proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message80"));
											log.addMessageLine("\t\t" + res.getString(" proxyPL_Message80"));
											continue;
										}
										// Product line layout: filler (1), department (3), product
										// code (9), description (30) and amount (4), which makes
										// 47 characters.
										file.write(filler + dep_nr + productCode + descr + amount);
										file.newLine();
									}
									// The trailer repeats the header with "E" in place of "A",
									// which closes the block for this point.
									file.write("E" + customer_nr + filler + dep_nr + dep_descr + dpoint_descr + "LO:" + dpoint_nr + timestamp);
									file.newLine();
								}
								else
								{
									// No products found
									proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message81"));
									log.addMessageLine("\t\t" + res.getString(" proxyPL_Message81"));
								}
							}
						}
					}
				}
			}
			catch (ProcessCancelledException | IOException e)
			{
				// A write error or cancellation inside the loops stops the export. The part
				// already written is kept, and the finally block closes the file.
				proxyPL.setMessage(res.getString(" proxyPL_Message82") + SPACE + e.getMessage());
				log.addMessageLine(res.getString(" proxyPL_Message82") + SPACE + e.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			// The success message shows the internal customer number, not the padded number
			// written into the file.
			proxyPL.setMessage(res.getString("msgExport_files_for_customer") + SPACE + customer.getNumber() + SPACE
					+ res.getString("msgcreated_succesfully_in") + SPACE + fileName);
			log.addMessageLine(res.getString("msgExport_files_for_customer") + SPACE + customer.getNumber() + SPACE
					+ res.getString("msgcreated_succesfully_in") + SPACE + fileName);
		}
		catch (ProcessCancelledException e)
		{
			//Method interruption
		}
		finally
		{
			try
			{
				// Closing the writer flushes the buffered lines. A close failure is passed to the
				// handler and does not stop progress from being ended.
				if (file != null)
				{
					file.close();
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Imports one export.dat from the plant's IMPDIRSTOCKCOUNT directory. The log destination
	 * comes from the session's plant, while the settings come from plantprocess.getPlant(). A
	 * missing setting, a missing or unreadable file, or a failed rename is logged and thrown.
	 * Problems inside a block only skip that block or that product.
	 */
	public void importStockCountsFromEasyMobiDik(PlantProcess plantprocess) throws Exception
	{
		String path = "";
		String customer_code;
		long custId;
		String dep_nr;
		long depId;
		String dpoint_nr;
		long dpointId;
		String date;
		String product_code;
		String amount;
		long productId;
		int settingProductLength;
		BufferedReader bufIn = null;

		// The default code length of 6 stays in effect when PRODUCTCODELENGTH cannot be read.
		settingProductLength = 6;

		ScheduledProcessLogFile log = new ScheduledProcessLogFile("ImportStockCountsFromEasy&MobiDik", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "", 3, 
				ScheduledProcessLogFile.getSettingLogDestination(this.session.getCurrentBusinessUnit().getPlant()));
		try
		{
			path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "IMPDIRSTOCKCOUNT");
		}
		catch (Exception e)
		{
			log.addMessageLine(res.getString(" proxyPL_Message6") + SPACE + "IMPDIRSTOCKCOUNT" + SPACE + res.getString("not_found_2"));
			throw e;
		}
		try
		{
			settingProductLength = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "PRODUCTCODELENGTH");
		}
		catch (Exception e)
		{
			log.addMessageLine(res.getString(" proxyPL_Message6") + SPACE + "PRODUCTCODELENGTH" + SPACE + res.getString("not_found_2"));
		}
		String fileName = path + File.separatorChar + "export";
		String fileNameExt;
		fileNameExt=fileName + ".dat";
		File f = new File(fileNameExt);
		// Opening the stream sits outside the try blocks, so a missing export.dat throws straight
		// to the caller without a log line.
		InputStreamReader inp = new InputStreamReader(new FileInputStream(f),StandardCharsets.UTF_8);
		try
		{
			 bufIn = new BufferedReader(inp);
			 // Reads and discards one line only to prove the file is readable before it is
			 // renamed. Both readers are then closed.
			 bufIn.readLine();
		}
		catch (Exception ex)
		{
			log.addMessageLine(res.getString("Error") + SPACE + ex.getMessage());
			throw ex;
		}
		finally
		{
			try
			{
				if (bufIn != null)
				{
					bufIn.close();
				}
				if (inp != null)
				{
					inp.close();
				}
			}
			catch (IOException ex)
			{
				log.addMessageLine(res.getString("Error") + SPACE + ex.getMessage());
			}
		}
		try
		{
			// Any existing export.old is deleted and export.dat is renamed to it. A file is
			// therefore picked up only once, and the next run fails until a new export.dat
			// arrives.
			File fold = new File(fileName + ".old");
			boolean isDeleted;
			
			isDeleted = !fold.exists() || fold.delete();
			if (!isDeleted)
			{
				ServerArchipelException eae;
				
				eae=new ServerArchipelException("Error deleting file!");
				throw eae;
			}
			
			boolean isRenamed;
			
			isRenamed=f.renameTo(new File(fileName + ".old"));
			if (!isRenamed)
			{
				ServerArchipelException eae;
				
				eae=new ServerArchipelException("Error renaming file!");
				throw eae;
			}
		}
		catch (Exception ex)
		{
			log.addMessageLine(res.getString("Failed_to_rename_file"));
			throw ex;
		}
		f = new File(fileName + ".old");
		FileReader fr = null;
		String line = null;
		try
		{
			// The renamed file is read through FileReader, which uses the platform default
			// charset.
			fr = new FileReader(f);
			bufIn =  new BufferedReader(fr);
			boolean legacyProduct;

			try
			{
				while ((line = bufIn.readLine()) != null)
				{
					// Only lines starting with 'A' open a block, and lines outside a block are
					// ignored. An empty line makes charAt throw, which is logged by the outer
					// catch and aborts the import.
					if (line.charAt(0) == 'A')
					{
						// Characters 1 to 7 hold the customer number with leading zeros, so
						// "0012345" becomes "12345".
						customer_code = line.substring(1, 8);
						customer_code = HelperTools.trimLeadingChar(customer_code, '0');
					
						log.addMessageLine(res.getString("Customer_") + SPACE + customer_code);
						custId = 0;
						try
						{
							// Tries the legacy customer number first and then the regular number.
							// If neither matches, the block is skipped, and its product lines then
							// fall through the outer loop as ignored lines.
							custId = HelperService.getIDByCode("CUSTOMER", "LEGACYCUSTOMERNUMBER", "CUSTOMER_ID", customer_code);
						}
						catch (ExhaustedResultSetException e)
						{
							try
							{
								custId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customer_code);
							}
							catch (ExhaustedResultSetException e2)
							{
								log.addMessageLine(res.getString("Not_imported_Reason"));
								continue;
							}
						}
						// Characters 9 to 11 hold the department number; character 8, the filler,
						// is not read. The lookup is limited to the resolved customer.
						dep_nr = line.substring(9, 12);
						dep_nr = HelperTools.trimLeadingChar(dep_nr, '0');
						log.addMessageLine(res.getString("Department_") + SPACE + dep_nr);
						depId = 0;
						try
						{
							depId = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "LEGACYDEPARTMENTCODE", dep_nr, "CUSTOMER_ID", custId);
						}
						catch (ExhaustedResultSetException e)
						{
							try
							{
								depId = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER", dep_nr, "CUSTOMER_ID", custId);
							}
							catch (ExhaustedResultSetException e2)
							{
								log.addMessageLine(res.getString("Not_imported_Reason1"));
								continue;
							}
						}
						// Everything from character 18 to the end of the line is the distribution
						// point number. It is resolved within the found department, first as a
						// legacy number and then as a regular one.
						dpoint_nr = line.substring(18);
						dpoint_nr = HelperTools.trimLeadingChar(dpoint_nr, '0');
						log.addMessageLine("\t" + res.getString(" proxyPL_Message73") + SPACE + dpoint_nr);
						dpointId = 0;
						try
						{
							dpointId = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "LEGACYDISTRIBUTIONPOINTNUMBER", dpoint_nr, "DEPARTMENT_ID", depId);
						}
						catch (ExhaustedResultSetException e)
						{
							try
							{
								dpointId = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DISTRIBUTIONPOINTNUMBER", dpoint_nr, "DEPARTMENT_ID", depId);
							}
							catch (ExhaustedResultSetException e2)
							{
								log.addMessageLine("\t" + res.getString("Not_imported_Reason2"));
								continue;
							}
						}
						// Characters 12 to 17 hold the count date as YYMMDD. Two-digit years below
						// 70 get 2000 added, and the others get 1900 added.
						date = line.substring(12, 18);
						int year = Integer.parseInt(date.substring(0, 2));
						if (year < 70)
						{
							year += 2000;
						}
						else
						{
							year += 1900;
						}
						int month = Integer.parseInt(date.substring(2, 4));
						int daynr = Integer.parseInt(date.substring(4, 6));
						// Only year, month and day are set, so countDate keeps the current time of
						// day. The 1-based month from the file is converted to Calendar's 0-based
						// month.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, month - 1);
						cal.set(Calendar.DAY_OF_MONTH, daynr);
						Date countDate = new Date(cal.getTime().getTime());
						// Selects this point's existing variations that match the listed origins.
						// Each one is marked processed and committed on its own, so one failure
						// rolls back only that variation and the loop continues.
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("distributionpoint_id", 1, Long.valueOf(dpointId), 9);
						sc.addCondition("origin", 2, Integer.valueOf(1), 9);
						sc.addCondition("origin", 2, Integer.valueOf(3), 9);
						sc.addCondition("origin", 2, Integer.valueOf(6), 9);
						sc.addCondition("origin", 2, Integer.valueOf(7), 9);
						ArrayList delVar = pdDeliveryVariations.getCollection(sc);
						Iterator itd = delVar.iterator();
						while (itd.hasNext())
						{
							DeliveryVariations deliveryVariations = (DeliveryVariations)itd.next();
							deliveryVariations.setProcessed(true);
							try
							{
								pdDeliveryVariations.store(deliveryVariations);
								Transaction.commit();
							}
							catch (Exception ex)
							{
								Transaction.rollback();
								log.addMessageLine(res.getString("Failed_to_update") + SPACE + ex.getMessage());
							}
						}
						Date deliveryDate;
						// Picks the count day for this block from the sorted counting days: the
						// last one whose number is not above the count date's weekday, wrapping to
						// the last entry when none qualifies. With counting days 2 and 5, weekday
						// 4 gives 2 and weekday 1 gives 5. The loop relies on the sort putting
						// days in ascending day number order.
						int currentDayNo = ABSUtil.getABSDayOfWeek(countDate);
						int countDayNo = 0;
						try
						{
							ArrayList countDays = pdStockCountScheduleDist.getCountingDaysForDistribuionPoint(dpointId);
							Collections.sort(countDays);
							Iterator itday = countDays.iterator();
							Day day = null;
							countDayNo = 0;
							while (itday.hasNext())
							{
								Day nextDay = (Day)itday.next();
								if (nextDay.getDayNumber() > currentDayNo)
								{
									break;
								}
								day = nextDay;
								countDayNo = day.getDayNumber();
							}
							// When the point has no counting days, get(-1) throws, and the catch
							// below skips the whole block.
							if (countDayNo == 0)
							{
								countDayNo = ((Day)countDays.get(countDays.size() - 1)).getDayNumber();
							}
							if (countDayNo > 0)
							{
								// Delivery defaults to the count date. It moves to the next day
								// only when the count falls on the counting day itself and the
								// point is not packed on that day.
								deliveryDate = countDate;
								// Delivery must be the next day if it is counted today and today is a countday but that has not been packed
								if (countDayNo == currentDayNo)
								{
									// This uses the Day from the loop. When countDayNo equals
									// currentDayNo, day holds the matching counting day.
									if (!pdStockCountScheduleDist.isDistribuionPointPackedOnDay(dpointId, day.getID()))
									{
										deliveryDate = HelperTools.getDatePlusDays(countDate, 1);
									}
								}
							}
							else
							{
								deliveryDate = null;
							}
						}
						catch (Exception e)
						{
							log.addMessageLine("\t\t" + res.getString("Error_determining1"));
							// After this continue, the block's product lines are read by the outer
							// loop and ignored, because they do not start with 'A'.
							continue;
						}
						// Reads product lines until one starts with 'A' or 'E', so every block is
						// expected to end with an "E" line. Hitting the end of file first makes
						// readLine return null, and the exception aborts the import through the
						// outer catch.
						while ("AE".indexOf((line = bufIn.readLine()).charAt(0)) < 0)
						{
							// Characters 4 to 12 hold the 9-digit product code and characters 13
							// to 16 the counted amount. An amount of all zeros trims to empty and
							// becomes "0".
							product_code = line.substring(4, 13);
							amount = line.substring(13, 17);
							amount = HelperTools.trimLeadingChar(amount, '0');
							if (amount == null || amount.equals(""))
							{
								amount = "0";
							}
							productId = 0;
							legacyProduct = true;
							try
							{
								// Tries three lookups in turn: the legacy code as read, the legacy
								// code without leading zeros, then the regular code padded to
								// settingProductLength. With length 6, "000012345" becomes "12345"
								// and then "012345". legacyProduct is false only when the third
								// lookup matches.
								productId = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", product_code);
							}
							catch (ExhaustedResultSetException e)
							{
								try
								{
									product_code = HelperTools.trimLeadingChar(product_code, '0');
									productId = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", product_code);
								}
								catch (ExhaustedResultSetException e2)
								{
									try
									{
										while (product_code.length() < settingProductLength)
										{
											product_code = '0' + product_code;
										}
										productId = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", product_code);
										legacyProduct = false;
									}
									catch (ExhaustedResultSetException e3)
									{
										log.addMessageLine("\t\t" + res.getString("Product_1") + SPACE + product_code
												+ SPACE + res.getString(" proxyPL_Message78") + SPACE + amount);
										log.addMessageLine("\t\t" + res.getString("Not_imported_Reason3"));
										continue;
									}
								}
							}
							ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
							plpdp.setProduct(new Product(productId));
							plpdp.setDistributionPoint(new DistributionPoint(dpointId));
							int productAmount = 0;
							try
							{
								// Determine how much this dip for this day can handle
								productAmount = pdProductListPerDistributionPoint.getTotalAmountForDay(plpdp, countDayNo);
							}
							catch (Exception ex)
							{
								log.addMessageLine("\t\t" + res.getString("Error_getting_total") + SPACE + countDayNo);
							}

							try
							{
								// Replaces plpdp with the norm-stock record, which supplies the
								// size definition and finishing method. A missing record skips the
								// product.
								plpdp = pdProductListPerDistributionPoint.getNormStockForDipAndProduct(dpointId, productId);
							}
							catch (Exception ex)
							{
								log.addMessageLine("\t\t" + res.getString("Error_getting_product") + SPACE + res.getString("with1") + SPACE + (legacyProduct ? res.getString("legacycode") : res.getString("code1")) + SPACE + product_code + SPACE + ex.getMessage());
								continue;
							}
							if (plpdp == null)
							{
								log.addMessageLine("\t\t" + res.getString("Error_getting_product") + SPACE + res.getString("with1") + SPACE + (legacyProduct ? res.getString("legacycode") : res.getString("code1")) + SPACE + product_code);
								continue;
							}
							DeliveryVariations dv = new DeliveryVariations();
							dv.setDistributionPoint(new DistributionPoint(dpointId));
							dv.setProduct(new Product(productId));
							dv.setSizeDefinition(plpdp.getSizeDefinition());
							dv.setFinishingMethod(plpdp.getFinishingMethod());
							// Origin 2 is not among the origins marked processed above, so these
							// new rows are left untouched by that step in later runs.
							dv.setOrigin(2);
							// The variation is the day's total minus the counted amount, so a
							// total of 40 and a count of "0015" store 25.
							dv.setAmount(productAmount - Integer.parseInt(amount));
							dv.setDeliveryDate(deliveryDate);
							dv.setProcessed(false);
							try
							{
								// Each variation is committed on its own. A failure rolls back
								// only that product, and the loop continues with the next line.
								dv.setID(pdDeliveryVariations.create(dv));
								Transaction.commit();
							}
							catch (Exception e)
							{
								Transaction.rollback();
								log.addMessageLine("\t\t" + res.getString("Failed_to_create") + SPACE + e.getMessage());					
							}
						}
						// Register the stock count for this distribution point
						InternetOrder io = new InternetOrder();
						// One internet order per block records the count date for the point. A
						// unique-constraint failure means it is already recorded, so it is not
						// logged.
						io.setStatus(3);
						io.setDate(countDate);
						io.setDistributionPoint(new DistributionPoint(dpointId));
						try
						{
							pdInternetOrder.create(io);
							Transaction.commit();
						}
						catch (UniqueConstrainedException e)
						{
							// Since it is unique if it fails it exists
						}
						catch (ServerArchipelException e)
						{
							Transaction.rollback();
							log.addMessageLine("\t\t" + res.getString("Error_creating2") + SPACE + e.getMessage());					
						}
					}
				}
			}
			catch (IOException ex)
			{
				// A read error is logged and ends processing, but it is not rethrown, so the
				// method returns normally.
				log.addMessageLine(res.getString("Error_reading_import"));
			}
		}
		catch (Exception ex)
		{
			// Any other failure, including the ones raised by charAt on an empty or missing line,
			// is logged and rethrown to the caller after the finally block closes the reader.
			log.addMessageLine(res.getString("Error") + SPACE + ex.getMessage());
			throw ex;
		}
		finally
		{
			try
			{
				// Closing the buffered reader and then the FileReader releases the renamed file.
				// Close errors are only logged.
				if (bufIn != null)
				{
					bufIn.close();
				}
				if (fr != null)
				{
					fr.close();
				}
			}
			catch (IOException ex)
			{
				log.addMessageLine(res.getString("Error") + SPACE + ex.getMessage());
			}
		}
	}
}
