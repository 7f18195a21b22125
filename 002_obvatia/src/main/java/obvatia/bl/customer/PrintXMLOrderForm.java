/*
 * Builds one XML order form file per route stop, for stops whose customer has weighing categories.
 * A public export method loads the stops of one or more route controls, loads each stop's weighing
 * categories and skips stops that have none. For each remaining stop, exportOneStopToXML names and
 * opens the file, and printOneStop loads the products, departments and address. The chain of
 * getXML* builders then returns string fragments that are joined in document order. The output
 * stream fields are shared instance state: they are opened and closed once per stop, so one
 * instance writes one file at a time.
 */
package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PrintXMLOrderForm implements MethodObject
{
	/**
	 * Not read anywhere in this class.
	 */
	private static final boolean DEBUG = false;

	private static final String CRLF = "\r\n"; // CRLF in the XML file
	private static final String TAB = "\t"; // TAB in the XML file
	private static final String BLANK = " "; // BLANK in the XML file

	/**
	 * Built once in the constructor from charsetName, and used by the writer in
	 * exportOneStopToXML.
	 */
	private Charset asciiCharset;

	/**
	 * The same name goes into the XML declaration, so the declared encoding always matches the
	 * encoding the writer uses.
	 */
	protected String charsetName = "";

	/**
	 * Instance fields rather than locals, so calls on the same instance share them; each stop
	 * export opens them and closes them in its finally block.
	 */
	private FileOutputStream fos;
	private OutputStreamWriter osw;

	/**
	 * Taken when the instance is created. Every business unit, workstation and language lookup
	 * below uses this session, not whichever session is current later.
	 */
	private Session session = AppServer.getCurrentSession();

	private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd"); // for delivery dates
	/**
	 * Combined with the business unit, route, stop, customer and delivery point to make file names
	 * distinct. Two exports of the same stop within the same second get the same name.
	 */
	private SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMdd_hhmmss"); // for filename
	private SimpleDateFormat tsTime = new SimpleDateFormat("HH:mm"); // for packing time

	/**
	 * Configured in the constructor to print whole numbers without grouping, e.g. 12345 becomes
	 * "12345". It is used for route, stop, driver, customer and department numbers.
	 */
	private NumberFormat nf0 = NumberFormat.getInstance();
	/**
	 * Dutch locale with grouping, so the customer number 1234567 is printed as "1.234.567" in the
	 * Customer Nr attribute. The file name uses nf0 instead, giving "1234567".
	 */
	private NumberFormat nfCust0;

	/**
	 * Data access objects used by this class. None of them is assigned in the code shown here, so
	 * they must be set before any export runs.
	 */
	private IPDStop pdStop;
	private IPDAddress pdAddres;
	private IPDDepartment pdDepartment;
	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	ABSResourceBundle res;

	public PrintXMLOrderForm()
	{
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		// Grouping is on here and off in nf0. Only the customer number attribute is meant to carry
		// thousands separators.
		nfCust0 = NumberFormat.getInstance(new Locale("NL", "NL"));
		nfCust0.setMinimumFractionDigits(0);
		nfCust0.setMaximumFractionDigits(0);
		nfCust0.setParseIntegerOnly(true);
		nfCust0.setGroupingUsed(true);

		res = ABSResourceBundle.getBundle("PrintOrderForm_Res");

		int chset = 0;
		try
		{
			// If reading the plant setting fails, the error is only logged and code 0 is used.
			// ABSUtil then maps that code to a charset name.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}

		this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws if the name is unknown or unsupported, so a bad mapping makes
		// construction fail.
		this.asciiCharset = Charset.forName(this.charsetName);

	}

	/**
	 * Export an XML order form for every stop of the given route controls that has weighing categories
	 */
	public void exportOrderFormReportsToXML(ArrayList routeControls, String printerLocation) throws ServerArchipelException
	{
		// Check the parameters
		if (routeControls == null || routeControls.size() == 0 || printerLocation == null || printerLocation.trim().length() == 0)
		{
			// Missing input returns silently. No file is written and nothing is reported.
			return;
		}

		// This single try wraps both loops. An exception that reaches the catch ends processing of
		// all remaining route controls and stops.
		try
		{
			// variables set.
			Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();

			// Reused across iterations. Each pass overwrites them with the lists for the current
			// route control or stop.
			ArrayList stops = null;
			ArrayList weights = null;
			RouteControl rc = null;
			Stop stop = null;
			Iterator it = routeControls.iterator();
			while (it.hasNext())
			{
				rc = (RouteControl) it.next();

				// The stops for this route
				stops = pdStop.getStopsForASCIIOrderForm(rc.getID(), plantLanguage.getID(), rc.getRoute().getPrintOrderForm());
				// A route control without stops contributes no files, and the loop moves on to the
				// next one.
				if (stops == null || stops.size() == 0)
				{
					continue;
				}

				// for each stop
				Iterator stopIt = stops.iterator();
				while (stopIt.hasNext())
				{
					stop = (Stop) stopIt.next();

					// The weighingcategories for this customer
					weights = pdWeighingCategoryPerCustomer.getAllWeighingCategoriesForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());
					// The weighing category list is also the first check for writing a file. Stops
					// of customers without categories produce no order form.
					if (weights == null || weights.size() <= 0)
					{
						continue;
					}

					// write the XML information for a stop
					exportOneStopToXML(stop, rc, plantLanguage, printerLocation, weights);
				}// for
			}// while stops

		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	} // exportOrderFormReportsToXML()

	// ------------------------------------------------------------------------
	private String getPrintLocation() throws ServerArchipelException
	{
		// Reads the export directory from the plant setting EXPDIRXMLORDERFORM. The
		// printerLocation argument of the export methods only ends up inside the XML, not in the
		// path.
		String printLocation = null;

		try
		{
			printLocation = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRXMLORDERFORM");
		} catch (Exception ex)
		{
			// Any failure to read the setting is replaced by a generic "setting does not exist"
			// error; the cause is dropped.
			throw new ServerArchipelException(res.getString("msgSettingNotExist"));
		}

		if (printLocation != null)
		{
			// A value of "-" counts as an unset setting and is rejected.
			if (printLocation.equals("-"))
			{
				throw new ServerArchipelException(res.getString("msgSettingValueBlank"));
			}

			File file = new File(printLocation);
			// Only an existing directory is accepted. A null setting skips these checks and is
			// returned as null.
			if (!file.exists() || !file.isDirectory())
			{
				throw new ServerArchipelException(res.getString("msgDirectoryNotExist"));
			}
		} // if
		return printLocation;
	}

	// ------------------------------------------------------------------------
	/**
	 * Print a sorted list of stops selected by user
	 */
	public boolean exportOrderFormReportsToXML(RouteControl rc, String printerLocation, ArrayList stopIDs) throws ServerArchipelException
	{
		// Check the parameters
		if (rc == null || stopIDs == null || stopIDs.size() == 0 || printerLocation == null || printerLocation.trim().length() == 0)
		{
			// Unlike the first overload, this one reports bad input as false instead of returning
			// silently.
			return false;
		}
		boolean hasDataToExport = false;
		try
		{
			// variables set.
			Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();

			ArrayList stops = null;
			ArrayList weights = null;

			// The selected stops for this route
			stops = pdStop.getStopsForASCIIOrderForm(rc.getID(), plantLanguage.getID(), rc.getRoute().getPrintOrderForm(), stopIDs);
			if (stops == null || stops.size() == 0)
			{
				return false;
			}

			Stop stop = null;

			// for each stop
			Iterator stopIt = stops.iterator();
			while (stopIt.hasNext())
			{
				stop = (Stop) stopIt.next();

				// The weigh categories for this customer
				weights = pdWeighingCategoryPerCustomer.getAllWeighingCategoriesForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());
				if (weights == null || weights.size() <= 0)
				{
					// Stops without weighing categories are skipped.
					continue;
				} else
				{
					// Set before the write. The result shows that some stop had data, not that a
					// file was written; write failures are handled inside exportOneStopToXML.
					hasDataToExport = true;
					// write the XML information for a stop
					exportOneStopToXML(stop, rc, plantLanguage, printerLocation, weights);
				}
			}// while stops

		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		return hasDataToExport;
	} // exportOrderFormReportsToXML()

	/**
	 * Writes the XML order form for a stop to a file
	 */
	private void exportOneStopToXML(Stop stop, RouteControl routeControl, Language plantLanguage, String printerLocation, ArrayList weights) throws ServerArchipelException
	{
		// generate Orderform_HTS_Suisse_SA_BU<bu>_<time>_<route>_<stop>_<customer>_<deliverypoint>.XML

		String hlpStr = "";

		// Example name for business unit code "01", route 7, stop 3, customer 1234 and no delivery
		// point: Orderform_HTS_Suisse_SA_BU01_<time>_7_3_1234_-.XML.
		String printFileName = "";
		try
		{
			Calendar cal = Calendar.getInstance();
			Timestamp time = new Timestamp(cal.getTime().getTime());
			// create filename
			printFileName = "Orderform_HTS_Suisse_SA_BU";
			printFileName = printFileName + session.getCurrentBusinessUnit().getCode().trim();

			hlpStr = dfTime.format(time);
			printFileName = printFileName + "_" + hlpStr.trim();
			printFileName = printFileName + "_" + nf0.format(routeControl.getRoute().getRouteNumber());
			printFileName = printFileName + "_" + nf0.format(stop.getStopNumber());
			printFileName = printFileName + "_" + nf0.format(stop.getCustomer().getNumber());
			if (stop.getDeliveryPoint() != null)
			{

				printFileName = printFileName + "_" + stop.getDeliveryPoint().getCode().trim();
			} else
			{
				// "-" stands in when there is no delivery point, so the name always has the same
				// number of underscore-separated parts.
				printFileName = printFileName + "_-";
			}

			printFileName = printFileName + ".XML";

			// The directory is checked again for every stop, so a directory removed partway
			// through a run makes the later stops fail.
			String printLocation = getPrintLocation();
			File file = new File(printLocation, printFileName);
			file.createNewFile();

			// createNewFile leaves an existing file untouched, but the stream does not open in
			// append mode. A second export with the same name in the same second replaces the
			// file instead of adding a second XML document to it.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			// Everything is written in the configured charset. Characters that charset cannot
			// encode are replaced by the encoder's default replacement.
			osw = new OutputStreamWriter(fos, this.asciiCharset);
			// write the XML content
			String sbuff = printOneStop(stop, routeControl.getDrivingDate(), plantLanguage, weights, printerLocation);
			osw.write(sbuff);
			osw.flush();
		} catch (IOException ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			try
			{
				// The writer is closed before the stream it wraps. A failure while closing is only
				// logged, so it cannot hide an earlier exception.
				if (osw != null)
				{
					osw.close();
				}
				if (fos != null)
				{
					fos.close();
				}
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
	}

	/**
	 * Establishing XML information for a stop
	 */
	private String printOneStop(Stop stop, Date date, Language plantLanguage, ArrayList weights, String printerLocation) throws ServerArchipelException
	{
		String sbuf = "";

		// Returns early with an empty document. The callers here never pass null, since they skip
		// stops without weights.
		if (weights == null)
		{
			return "";
		}

		String instructions = null;
		// The instructions are read here, but getXMLContentRecord decides whether they are
		// printed, based on the instruction date range.
		if (stop.getRouteStop() != null && stop.getRouteStop().getRoutListInstructions() != null)
		{
			instructions = stop.getRouteStop().getRoutListInstructions();
		}

		// The product information for this customer
		// plantLanguage language of customer
		ArrayList plpcList = pdProductListPerCustomer.getAllProductsForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());
		// A null product or department list is replaced with an empty one, so the builders
		// downstream see an empty list, never null.
		if (plpcList == null)
		{
			plpcList = new ArrayList();
		}
		// The departments for this customer-deliverypoint
		ArrayList departments = new ArrayList();
		if (stop.getDeliveryPoint() != null)
		{
			// Departments are loaded per customer and delivery point. Without a delivery point the
			// list stays empty.
			departments = pdDepartment.getAllDepartmentsForASCIIOrderForm(stop.getCustomer().getID(), stop.getDeliveryPoint().getID());
		}

		if (departments == null)
		{
			departments = new ArrayList();
		}

		DeliveryPoint deliveryPoint = null;
		if (stop.getDeliveryPoint() != null)
		{
			deliveryPoint = stop.getDeliveryPoint();
		}

		// Same rule as in getXMLContentRecord: the delivery address wins over the customer's visit
		// address when there is one.
		Address address = stop.getCustomer().getVisitAddress();
		if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null)
		{
			address = deliveryPoint.getDeliveryAddress();
		}

		// Loads the address details before the XML is built, so the address builder can read
		// street, zip code and city from it.
		pdAddres.loadInfo(address);

		// get all XML information for the stop
		sbuf = getXMLOrderFormRecord(stop, plantLanguage, instructions, printerLocation, weights, plpcList, departments);

		return sbuf;
	}

	/**
	 * Format the customer number with grouping
	 */
	private String getCustomerNumber(long customerNr)
	{
		String cust = "";
		cust = nfCust0.format(customerNr);
		return cust;
	}

	/**
	 * Generates the XML-data file for a customer-stop
	 */
	private String getXMLOrderFormRecord(Stop stop, Language plantLanguage, String instructions, String printerLocation, ArrayList weights, ArrayList products,
			ArrayList departments)
	{
		String sbuff = "";

		// The declared encoding is charsetName, the same name used to create the writer.
		sbuff = "<?xml version=\"1.0\" encoding=\"" + charsetName + "\"?>" + CRLF;

		sbuff = sbuff + "<Form>" + CRLF;

		sbuff = sbuff + getXMLHeaderInfoRecord(printerLocation);

		sbuff = sbuff + getXMLContentRecord(stop, plantLanguage, instructions, weights, products, departments);

		sbuff = sbuff + "</Form>" + CRLF;

		return sbuff;
	}

	/**
	 * Builds the header info block with source and print target
	 */
	private String getXMLHeaderInfoRecord(String printerLocation)
	{
		String sbuff = TAB + "<HeaderInfo>" + CRLF;

		// The form number is a fixed value, so every file carries the same FormNr.
		sbuff = sbuff + TAB + TAB + getXMLNode("FormNr", "0000000001") + CRLF;

		sbuff = sbuff + TAB + TAB + getXMLNode("BusinessUnitCode", session.getCurrentBusinessUnit().getCode()) + CRLF;
		sbuff = sbuff + TAB + TAB + getXMLNode("WorkStationCode", session.getWorkstation().getCode()) + CRLF;

		sbuff = sbuff + TAB + TAB + "<Source>" + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("Host", AppServer.getInstance().getHostName()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("App", "ABSSolute") + CRLF;
		// df2 prints only the date, so TimeStamp has no time of day, even though the file name
		// includes one.
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("TimeStamp", df2.format(Calendar.getInstance().getTime())) + CRLF;
		sbuff = sbuff + TAB + TAB + "</Source>" + CRLF;
		sbuff = sbuff + TAB + TAB + "<Target>" + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("PrintType", "PCL") + CRLF;
		// The caller's printerLocation goes here unchanged, after escaping.
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("PrintLocation", printerLocation) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("Copies", "1") + CRLF;
		sbuff = sbuff + TAB + TAB + "</Target>" + CRLF;

		sbuff = sbuff + TAB + "</HeaderInfo>" + CRLF;

		return sbuff;
	}

	private String getXMLContentRecord(Stop stop, Language plantLanguage, String instructions, ArrayList weights, ArrayList products, ArrayList departments)
	{
		Customer customer = stop.getCustomer();
		DeliveryPoint deliveryPoint = null;
		if (stop.getDeliveryPoint() != null)
		{
			deliveryPoint = stop.getDeliveryPoint();
		}

		// A blank DeliveryPoint stands in for a missing one, so the DeliveryPoint node is still
		// written, with whatever its getters return.
		if (deliveryPoint == null)
		{
			deliveryPoint = new DeliveryPoint();
		}

		Address address = stop.getCustomer().getVisitAddress();
		if (deliveryPoint != null && deliveryPoint.getDeliveryAddress() != null)
		{
			address = deliveryPoint.getDeliveryAddress();
		}

		// A blank Address stands in for a missing one, so the Address node and its three children
		// are always written.
		if (address == null)
		{
			address = new Address();
		}

		// Child order is fixed: customer, tour, weighing categories, products, then optional
		// instruction, then departments.
		String sbuff = TAB + "<Content>" + CRLF;

		sbuff = sbuff + getXMLCustomerRecord(customer, deliveryPoint, address);

		sbuff = sbuff + getXMLRouteRecord(stop, plantLanguage);

		sbuff = sbuff + getXMLWeighingCategoryRecords(weights, plantLanguage);

		sbuff = sbuff + getXMLProductRecords(products, plantLanguage);

		/*
		 * Driver remarks should not be on page on date where instruction does not count
		 */

		if (stop.getRouteStop() != null && stop.getRouteStop().getInstructionsStartDate() != null && stop.getRouteStop().getInstructionsEndDate() != null
				&& ABSUtil.compareSQLDates(stop.getRouteControl().getDrivingDate(), stop.getRouteStop().getInstructionsStartDate()) == 1
				&& ABSUtil.compareSQLDates(stop.getRouteStop().getInstructionsEndDate(), stop.getRouteControl().getDrivingDate()) == 1)
		{
			sbuff = sbuff + getXMLInstructionRecord(instructions);
		}

		sbuff = sbuff + getXMLDepartmentRecords(departments);

		sbuff = sbuff + TAB + "</Content>" + CRLF;

		return sbuff;
	}

	private String getXMLCustomerRecord(Customer cust, DeliveryPoint dp, Address address)
	{
		String sbuff = "";

		// The customer number goes into an attribute with Dutch grouping, e.g. 1234567 gives
		// Nr="1.234.567".
		sbuff = sbuff + TAB + TAB + "<Customer Nr=\"" + formatXMLString(getCustomerNumber(cust.getNumber())) + "\">" + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("CustomerNrOld", cust.getLegacyCustomerNumber()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("Name", cust.getName()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + "<DeliveryPoint>" + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("Description", dp.getDescription()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("Id", dp.getCode()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + "</DeliveryPoint>" + CRLF;

		sbuff = sbuff + TAB + TAB + TAB + "<Address>" + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("StreetNo", address.getStreet()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("ZipCode", address.getZipCode()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("City", address.getCity()) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + "</Address>" + CRLF;

		sbuff = sbuff + TAB + TAB + "</Customer>" + CRLF;

		return sbuff;
	}

	private String getXMLRouteRecord(Stop stop, Language plantLanguage)
	{
		String hlpStr = "";

		Route drivingRoute = stop.getRouteControl().getRoute();
		// The return route is optional. Without a route stop, every WayBack child and DeliveryDay
		// are written as empty nodes.
		Route returnRoute = stop.getRouteStop() != null ? stop.getRouteStop().getReturnRoute() : null;

		String sbuff = "";

		sbuff = sbuff + TAB + TAB + "<Tour Date=\"" + formatXMLString(df2.format(stop.getRouteControl().getDrivingDate())) + "\">" + CRLF;

		// DeliveryDay comes from the return route's driving day, described in the plant language.
		// If there is no code, hlpStr keeps its starting empty value.
		if (returnRoute != null && returnRoute.getDrivingDay().getCode(plantLanguage) != null)
		{
			hlpStr = returnRoute.getDrivingDay().getCode(plantLanguage).getDescription();
		}
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("DeliveryDay", hlpStr) + CRLF;

		// Waypart
		sbuff = sbuff + TAB + TAB + TAB + "<Way>" + CRLF;

		hlpStr = nf0.format(drivingRoute.getRouteNumber());
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("TourID", hlpStr) + CRLF;

		hlpStr = drivingRoute.getDriver() == null ? "" : nf0.format(drivingRoute.getDriver().getEmployeeNumber());
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("DriverID", hlpStr) + CRLF;

		hlpStr = drivingRoute.getDescription();
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("Route-Desciption", hlpStr) + CRLF;

		// A depot whose code is "-" is treated as no depot, so both depot nodes are left empty.
		hlpStr = drivingRoute.getDepot() != null && !drivingRoute.getDepot().getCode().equals("-") ? drivingRoute.getDepot().getCode() : "";
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("Depot-Id", hlpStr) + CRLF;

		hlpStr = drivingRoute.getDepot() != null && !drivingRoute.getDepot().getCode().equals("-") ? drivingRoute.getDepot().getDescription() : "";
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("Depot-Description", hlpStr) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + "</Way>" + CRLF;
		// end waypart

		// Returnpart
		sbuff = sbuff + TAB + TAB + TAB + "<WayBack>" + CRLF;

		hlpStr = (returnRoute != null) ? nf0.format(returnRoute.getRouteNumber()) : "";
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("TourID", hlpStr) + CRLF;

		hlpStr = (returnRoute != null && returnRoute.getDriver() != null) ? nf0.format(returnRoute.getDriver().getEmployeeNumber()) : "";
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("DriverID", hlpStr) + CRLF;

		// Unlike the other descriptions here, the packing day uses the session's current language
		// rather than the plant language.
		DescriptionObject dObj = returnRoute != null && returnRoute.getPackingDay() != null ? returnRoute.getPackingDay().getDescription(session.getCurrentLanguage())
				: null;

		hlpStr = dObj != null ? dObj.getDescription() : "";
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("PackingDay", hlpStr) + CRLF;

		// A packing deadline is printed in 24-hour form, e.g. half past two in the afternoon gives
		// "14:30".
		hlpStr = returnRoute != null && returnRoute.getPackingDeadLine() != null ? tsTime.format(returnRoute.getPackingDeadLine()) : "";
		sbuff = sbuff + TAB + TAB + TAB + TAB + getXMLNode("PackingStartTime", hlpStr) + CRLF;
		sbuff = sbuff + TAB + TAB + TAB + "</WayBack>" + CRLF;
		// end returnpart

		sbuff = sbuff + TAB + TAB + "</Tour>" + CRLF;

		return sbuff;
	}

	private String getXMLWeighingCategoryRecords(ArrayList weights, Language plantLanguage)
	{
		StringBuilder sbuff = new StringBuilder("");
		// An empty or null list gives an empty string, so no WeighingCategory nodes appear.
		if ((weights == null) || (weights.size() == 0))
		{
			return "";
		}

		WeighingCategory wc = null;
		Iterator it = weights.iterator();
		while (it.hasNext())
		{
			wc = (WeighingCategory) it.next();
			sbuff.append(getXMLWeighingCategoryRecord(wc, plantLanguage));
		}

		return sbuff.toString();
	}

	private String getXMLWeighingCategoryRecord(WeighingCategory wc, Language plantLanguage)
	{
		String hlp = "";
		String sbuff = "";

		// Descreption is defined in the plantlanguage

		sbuff = sbuff + TAB + TAB + "<WeighingCategory Code=\"" + formatXMLString(wc.getCode()) + "\">" + CRLF;

		// Falls back to an empty Description when the category has no text in the plant language.
		if (wc.getDescription(plantLanguage) != null)
		{
			hlp = wc.getDescription(plantLanguage).getDescription();
		}

		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("Description", hlp) + CRLF;

		// The Remark node holds the category's legacy code, not free text.
		sbuff = sbuff + TAB + TAB + TAB + getXMLNode("Remark", wc.getLegacyWeighingCategoryCode()) + CRLF;

		sbuff = sbuff + TAB + TAB + "</WeighingCategory>" + CRLF;

		return sbuff;
	}

	private String getXMLProductRecords(ArrayList products, Language plantLanguage)
	{
		StringBuilder sbuff = new StringBuilder("");
		String hlp = "";

		if ((products == null) || (products.size() == 0))
		{
			return "";
		}

		Product p = null;
		Iterator it = products.iterator();
		while (it.hasNext())
		{
			p = (Product) it.next();

			// Descreption is defined in the plantlanguage
			hlp = "";
			// hlp is reset for each product, so a product without a description in the plant
			// language never reuses the previous product's text.
			if (p.getDescription(plantLanguage) != null)
			{
				hlp = p.getDescription(plantLanguage).getDescription();
			}
			// One line per product: the code goes in an attribute and the escaped description is
			// the element text, e.g. <Product Code="A1">Shirt</Product>.
			ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{ TAB, TAB, "<Product Code=\"", formatXMLString(p.getCode()), "\">", formatXMLString(hlp),
					"</Product>", CRLF });
		}

		return sbuff.toString();
	}

	private String getXMLInstructionRecord(String instructions)
	{

		StringBuilder sbuff = new StringBuilder("");
		// The instructions string may be null; getXMLNode then writes an empty Instruction
		// element.
		ABSUtil.concatenateStringsToStringBuilder(sbuff, new String[]{ TAB, TAB, getXMLNode("Instruction", instructions), CRLF });
		return sbuff.toString();
	}

	private String getXMLDepartmentRecords(ArrayList departments)
	{
		String sbuff = "";

		if ((departments == null) || (departments.size() == 0))
		{
			return "";
		}

		Department dep = null;
		Iterator it = departments.iterator();
		while (it.hasNext())
		{
			dep = (Department) it.next();

			// The department number is printed without grouping and the description is escaped,
			// e.g. <Department Nr="12">Kitchen</Department>.
			sbuff = sbuff + TAB + TAB + "<Department Nr=\"" + formatXMLString(nf0.format(dep.getNumber())) + "\">" + formatXMLString(dep.getDescription()) + "</Department>"
					+ CRLF;
		}

		return sbuff;
	}

	/**
	 * Only the value is escaped. The node name is inserted as is, so callers must pass a valid XML
	 * element name, e.g. ("City", "A&B") gives <City>A&amp;B</City>.
	 */
	private String getXMLNode(String nodeName, String nodeValue)
	{
		String sbuff = "<" + nodeName + ">";
		sbuff = sbuff + formatXMLString(nodeValue);
		sbuff = sbuff + "</" + nodeName + ">";
		return sbuff;
	}

	/**
	 * Cleanup of string for use in XML-file
	 */
	private String formatXMLString(String str)
	{
		// A missing value becomes an empty string, so any node or attribute built from it is still
		// written.
		if (str == null)
		{
			return "";
		}

		// The ampersand must be escaped first; doing it after the other replacements would turn
		// "&lt;" into "&amp;lt;". Null becomes an empty string, so every node and attribute is
		// always written even when the value is missing. The result is trimmed, so leading and
		// trailing blanks in data never reach the file.
		str = str.replaceAll("&", "&amp;");
		// replaceAll takes a regular expression, but none of these four characters is special in
		// one, so each replacement is literal. Example: A & "B" becomes A &amp; &quot;B&quot;.
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");

		return str.trim();
	}
}
