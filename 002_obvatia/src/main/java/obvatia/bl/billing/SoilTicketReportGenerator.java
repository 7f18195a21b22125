package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class generates a text report for a list of soil tickets <br>
 **/

@Service
@Scope("prototype")
public class SoilTicketReportGenerator implements MethodObject {

	private static final String SP = " ";
	public static final String NEWLINE = "\r\n";
	private static final String TAB = "\t";
	private static final String BLANK = " ";

	private ProxyCallbackProgressListenerWithLogger proxyPL;

	/* constants for padding */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;

	/* constants */
	public static final int REPORTLINES = 56;

	public static final int DATALINES = 14;
	public static final int FOOTERLINES = 5; // lines after DATALINES
	private Session session;

	private static final String days[] = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	/* private - public properties */
	ArrayList alHeader = new ArrayList();
	ArrayList alFooter = new ArrayList();

	NumberFormat fmt = NumberFormat.getInstance();

	/**
	 * Counts every line ever written through writeline, across all pages and copies. The page
	 * arithmetic relies on all output going through writeline.
	 */
	int linesWritten = 0; // for the headers & footers we need to keep the no of the lines that are written

	/* interfaces */
	IPDSoilTicket pdSoilTicket;
	IPDProduct pdProduct;
	IPDSizeDefinition pdSizeDefinition;
	IPDRouteControl pdRouteControl;
	IPDRoute pdRoute;
	IPDRouteStop pdRouteStop;
	IPDBusinessUnit pdBusinessUnit;
	IPDPlant pdPlant;
	IPDDepot pdDepot;
	IPDCustomer pdCustomer;
	IPDAddress pdAddress;

	String fileName = "SOILTICKET";
	int soilTicketNo = 1;
	int soilTicketNoBag = 0;
	int reportsPrinted = 0;

	// character set
	protected String charsetName = "";
	boolean splitSoilTickets = false; // split the soil Ticket to multiple - one for each bag(noOfCopies)

	/* constructors */
	public SoilTicketReportGenerator() {
		session = AppServer.getCurrentSession();
	}

	@PostConstruct
	private void initialize() throws ServerArchipelException {

		// Set filename
		String ws = null;
		// Without a workstation, "localhost" is used to build the temp file name.
		if (session.getWorkstation() == null) {
			ws = "localhost"; // no workstation in the session
		} else {
			ws = session.getWorkstation().getCode();
		}
		fileName = ABSUtil.getReportFileNameTemp(fileName, ws);

		// Get the character set for printing

		int chset = 0;

		// A missing or unreadable EXPORTCHARSET falls back to 0 instead of stopping construction.
		try {
			// Find the system setting
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			// it may throw error here if the EXPORTCHARSET system setting is missing
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		splitSoilTickets = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SPLITSOILTICKETS");
	}

	// Generates a file with all the Soil Tickets in it
	// Each Soil Ticket is printed on separate page (form)
	public void printSoilTicket(CallbackObject pl, ArrayList soilTicketIDList, long languageID, String dialogCode)
			throws ServerArchipelException {

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, fileName, session, true);
		} else {
			proxyPL = null;
		}

		// set the reference of the ProxyCallbackProgressListener to the attribute
		if (proxyPL != null)
			proxyPL.startProcess();

		// Character set to print
		Charset asciiCharset = Charset.forName(charsetName);

		// Language to print
		Language language = new Language(languageID);

		File dir = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		ArrayList soilTicketList = null;
		// Reset for each call, because the generator keeps its counters as fields.
		reportsPrinted = 0;
		try {
			// we write it to a temp file first
			File file = new File(dir, fileName);

			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);

			// creating the list i will work on
			soilTicketList = new ArrayList();
			for (int i = 0; i < soilTicketIDList.size(); i++) {
				long soilTicketID = ((Long) soilTicketIDList.get(i)).longValue();

				// IDs of zero or less are skipped without a message.
				if (soilTicketID > 0) {
					SoilTicket st = new SoilTicket(soilTicketID);
					try {
						pdSoilTicket.load(st);
					} catch (NoDataFoundException e) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " " + "Not Found");
						throw e;
					}
					soilTicketList.add(st);

				} // if
			} // for

			if (proxyPL != null)
				proxyPL.setNoOfUnitsBar(soilTicketList.size());

			// Sort by soil ticket number
			Collections.sort(soilTicketList, new ComparatorSoilTickets());
			int cou = 0;

			// Go through all the Soil Tickets and print all the lines
			// for each Soil Ticket in the list..
			for (int reportNo = 0; reportNo < soilTicketList.size(); reportNo++) {
				SoilTicket st = (SoilTicket) soilTicketList.get(reportNo);
				cou++;
				if (proxyPL != null)
					proxyPL.setMessage("Printing Soil Ticket: " + ABSUtil.LeftPad(String.valueOf(st.getSoilTicketNumber()), 12, ' '));

				// and read the lines to be printed
				ArrayList soilTicketsLines = st.getAllSoilTicketsLines();

				// Lines print in invoice line number order.
				Collections.sort(soilTicketsLines, new ComparatorSoilTicketsLines());

				soilTicketNoBag = 0;
				soilTicketNo = 0;
				boolean hasRouteNumber = false;
				boolean hasDepotCode = false;
				boolean hasCustomer = false;
				boolean hasPlant = false;
				if (st.getRouteControl() != null) {
					pdRouteControl.loadInfo(st.getRouteControl());
					pdRoute.loadInfo(st.getRouteControl().getRoute());
					hasRouteNumber = true;
					if (st.getRouteControl().getRoute().getDepot() != null) {
						pdDepot.loadInfo(st.getRouteControl().getRoute().getDepot());
						hasDepotCode = true;
					}
				}

				if (st.getProcessBusinessUnit() != null) {
					pdBusinessUnit.loadInfo(st.getProcessBusinessUnit());
					pdPlant.loadInfo(st.getProcessBusinessUnit().getPlant());
					hasPlant = true;
				}

				if (st.getCustomer() != null) {
					pdCustomer.loadInfo(st.getCustomer());
					pdAddress.loadInfo(st.getCustomer().getVisitAddress());
					hasCustomer = true;
				}

				// When SPLITSOILTICKETS is set, the copy count comes from the soil ticket itself.
				// Otherwise it comes from the matching route stop, which needs both a route and a
				// customer. Without them the count stays 0 and nothing is printed.
				if (splitSoilTickets) {
					soilTicketNo = pdSoilTicket.getNoOfCopiesToPrint(st.getID());
				} else {
					if (hasRouteNumber && hasCustomer) {
						// get from the routeStop
						long routeStopID = 0;
						try {
							routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID", new Long(st.getCustomer().getID()),
									"ROUTE_ID", new Long(st.getRouteControl().getRoute().getID()), "STOPNUMBER", new Integer(st.getRouteStopNumber()));

							RouteStop rs = new RouteStop(routeStopID);
							pdRouteStop.loadInfo(rs);
							soilTicketNo = rs.getSoilTickets();
						} catch (ExhaustedResultSetException e) {
							// no route stop found, nothing is printed for this soil ticket
						}
					} // has route and customer
				} // not splitSoilTickets

				/* write header information */
				// all the headers are written in ONE page
				if (soilTicketNo != 0)
				{
					String line = "";
					alHeader.clear();
					alHeader.add(line);

					// getABSDayOfWeek is used as a 1-based index into days. A value of 1 gives
					// "MON", and 7 gives "SUN".
					String day3 = days[ABSUtil.getABSDayOfWeek(st.getInvoiceDate()) - 1];

					line = (hasRouteNumber ? fill(st.getRouteControl().getRoute().getRouteNumber() + "", 2, LEFT) : fill(2)) + fill(1) + fill(day3, 3, LEFT) + fill(1) + fill((st.getRouteStopNumber() + ""), 3, RIGHT) + fill(getDateFormatted(st.getInvoiceDate()), 9, LEFT)

							+ fill(1) + (hasPlant ? fill((st.getProcessBusinessUnit().getPlant().getCode()), 3, CENTER) : fill(3))

							+ fill(3) + (hasDepotCode ? fill((st.getRouteControl().getRoute().getDepot().getCode()), 3, LEFT) : fill(3))

							+ fill(1) + (hasCustomer ? fill(st.getCustomer().getMarkingGarment(), 8, RIGHT) : fill(8)) + fill(1) + (hasCustomer ? fill(st.getCustomer().getNumber() + "", 8, RIGHT) : fill(8));

					// Write the line
					alHeader.add(line);
					alHeader.add("");
					alHeader.add("");

					// Customer name, stop number, day and number of soil tickets
					line = (hasCustomer ? fill(st.getCustomer().getName(), 31, RIGHT) : fill(31)) + fill(fmtNo(st.getRouteStopNumber(), false), 4, LEFT) + fill(1) + fill(day3, 3) + fill(7) + fill((soilTicketNo + ""), 3, CENTER);

					// Write the line
					alHeader.add(line);

					// Customer address line 1
					String s = "";
					if (hasCustomer) {
						s = st.getCustomer().getVisitAddress().getStreet();
						if (s == null)
							s = "";
					}
					line = (hasCustomer ? s : "");

					// Write the line
					alHeader.add(line + "");

					// Customer address line 2
					if (hasCustomer) {
						s = st.getCustomer().getVisitAddress().getStreet2();
						if (s == null)
							s = "";
					}
					line = (hasCustomer ? s : "");

					// Write the line
					alHeader.add(line + "");

					if (hasCustomer) {
						s = st.getCustomer().getVisitAddress().getState();
						if (s == null)
							s = "";
					}
					// Customer address line 3 - city, state, zip code, invoice number
					line = (hasCustomer ? fill((st.getCustomer().getVisitAddress().getCity()), 15, RIGHT) : fill(15)) + fill(1) + (hasCustomer ? fill(s, 6, RIGHT) : fill(6)) + fill(1) + (hasCustomer ? fill((st.getCustomer().getVisitAddress().getZipCode()), 15, RIGHT) : fill(15)) + fill(1);

					NumberFormat nf0 = NumberFormat.getIntegerInstance();
					nf0.setGroupingUsed(false);
					String hlp = nf0.format(st.getInvoiceNumber());
					// Need to keep only the last 6 Digits
					if (hlp.length() > 6) {
						hlp = hlp.substring(hlp.length() - 6, hlp.length());
					}

					line += fill(hlp, 6, LEFT); // The Invoice No is printed

					// Write the line
					alHeader.add(line);

					// Empty line
					alHeader.add("");

					// now write all the headers

					soilTicketNoBag = 1;
					// Each copy, from 1 up to soilTicketNo, is printed on its own page with the
					// same header. soilTicketNoBag is the copy number that writeFooter prints as
					// "copy of total".
					while (soilTicketNoBag <= soilTicketNo) {
						// Write Header info - for each copy because each is printed on its own page
						writeHeader(osw);

						// Run through all the lines of the current Soil Ticket
						// Print the data lines for each Soil Ticket
						int row;
						for (row = 0; row < soilTicketsLines.size(); row++) {

							// A page break comes before every DATALINES-th line except the first.
							// With DATALINES 14, rows 14, 28, ... close the current page with a
							// footer and open a new page with the header again. Each data line
							// takes three file lines: blank, data, blank.
							if (row > 0 && (row / DATALINES) * DATALINES == row) {
								// Print Footer info at bottom of page (after every DATALINES data lines)
								writeFooter(osw);

								// Write Header info - for each copy because each is printed on its own page
								writeHeader(osw);
							}

							// each data line is preceded by a blank line
							writeline(osw, "");

							// Data Line
							SoilTicketLine sline;
							sline = (SoilTicketLine) soilTicketsLines.get(row);

							boolean hasProduct = false;
							boolean hasSizeDefinition = false;

							if (sline.getProduct() != null) {
								pdProduct.loadInfo(sline.getProduct());
								hasProduct = true;
							}

							String sizeDefinition = "";
							if (sline.getSizeDefinition() != null) {
								pdSizeDefinition.loadInfo(sline.getSizeDefinition());
								sizeDefinition = sline.getSizeDefinition().getCode();
								// A size code of "-" is printed as blank.
								if (sizeDefinition.equals("-"))
									sizeDefinition = "";
								hasSizeDefinition = true;
							}

							String productDesc = "";
							String serviceDescription = "";

							if (hasProduct) {
								if (sline.getProduct().getDescription(language) != null) {
									productDesc = sline.getProduct().getDescription(language).getDescription();
									if (productDesc == null)
										productDesc = "";
									serviceDescription = productDesc.trim();
									if (hasSizeDefinition) {
										serviceDescription = serviceDescription + " " + sizeDefinition.trim();
									}

									// A description over 31 characters is cut into two fixed
									// columns: 18 for the product text and 12 for the size. This
									// keeps the line number column in place.
									if (serviceDescription.length() > 31) {
										// Split the service description to 2 coloumns
										serviceDescription = fill(productDesc, 18, RIGHT) + " ";
										serviceDescription += fill(sizeDefinition, 12, RIGHT);
									}
								} // if descrition is not null
							} // if hasProduct
							else // product is null
							{
								if (hasSizeDefinition) {
									serviceDescription = sizeDefinition.trim();
								}
							}

							line = (hasProduct ? fill((sline.getProduct().getCode()), 6, LEFT) : fill(6)) + fill(2) + serviceDescription + fill(1);

							// Pads the line so the invoice line number starts at column 40. If the
							// line is already longer than 40, fill of a negative count adds
							// nothing and the number is pushed right.
							int coldiff = 40 - line.length();
							line += fill(coldiff) + fill((sline.getInvoiceLineNumber() + ""), 3, LEFT);

							// Write the line
							writeline(osw, line);

							// Empty line
							writeline(osw, "");
						} // for - rows

						// Line count within the current page, relative to the REPORTLINES-line
						// pages. Because every page is exactly REPORTLINES lines long,
						// linesWritten modulo REPORTLINES is the position on the page. With
						// linesWritten 130 and REPORTLINES 56, the value is 130 - 2*56 = 18.
						int linesWrittenCurrentReport = linesWritten - (linesWritten / REPORTLINES) * REPORTLINES;

						// Complete the page with empty lines for the missing Soil Ticket lines
						writeEmptyLines(osw, REPORTLINES - (FOOTERLINES + linesWrittenCurrentReport));

						// Write the footer line
						writeFooter(osw);

						reportsPrinted++;
						soilTicketNoBag++;
					} // for - soilTicketNo

					// at this point the soil ticket has been printed..
					if (proxyPL != null)
						proxyPL.incrementBar();
				} // If soilTicketNo not zero
				else
					// no soil tickets to print for this one
				{
					if (proxyPL != null)
						proxyPL.incrementBar();
				}
			} // for - soilTicketsList

			osw.flush();

			alHeader.clear();
			alFooter.clear();
			if (osw != null) {
				osw.close();
				osw = null;
			}
			if (fos != null) {
				fos.close();
				fos = null;
			}

			// Print Total Soil Tickets
			if (proxyPL != null) {
				String msgTotal = "Total Soil Tickets printed: " + ABSUtil.LeftPad(String.valueOf(cou), 12, ' ');
				proxyPL.setMessage(msgTotal);
			}

			// Save file - Rename the temp file (.~~~) to .TXT
			fileName = fileName.replaceAll(".~~~", ".TXT");
			File fdest = new File(dir, fileName);
			file.renameTo(fdest);

			// The print job is sent only if at least one page was written. An empty file is still
			// renamed but not printed.
			if (reportsPrinted > 0)
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), session.getWorkstation() == null ? "localhost" : session.getWorkstation().getCode(), "SOILTICKET", fileName, session.getCurrentBusinessUnit().getPlant().getCode());

		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.handleWithLogOnly(pce, "Printing of Soil Tickets has been canceled by the user!");
		} catch (Exception ex) {
			// If you fail, report the exception message to the progress listener
			if (proxyPL != null)
				proxyPL.setErrorMessage("Error " + ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (Exception logex) {
				ExceptionHandlerServer.handle(logex);
			}

			// Send the process ended event/msg to PL
			if (proxyPL != null)
				proxyPL.endProcess(session);
		}
	}

	// *********** Helper Methods ***********

	// Write the header lines to output file
	private void writeHeader(OutputStreamWriter osw) throws Exception {
		write(osw, alHeader);
	}

	/* write footer */
	private void writeFooter(OutputStreamWriter osw) throws Exception {
		writeline(osw, "");

		// Copy number right-aligned in 18 columns, then the total copy count in 6 columns.
		String line = fill(fmtNo(soilTicketNoBag, false), 18, LEFT) + fill(fmtNo(soilTicketNo, false), 6, LEFT);

		writeline(osw, line);

		for (int i = 0; i < 3; i++) {
			writeline(osw, "");
		}

	}

	// **********************************
	/* write header/footer lines stored in ArrayList */
	private void write(OutputStreamWriter osw, ArrayList lines) throws Exception {
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			writeline(osw, line);
		}
	}

	// ************************************************
	public String fill(int no) {
		StringBuilder s = new StringBuilder("");
		for (int i = 0; i < no; i++) {
			s.append(SP);
		}
		return s.toString();
	}

	public String fill(String value, int columns) {
		return fill(value, columns, LEFT);
	}

	/**
	 * Fill with SP (spaces) to a specified column length Pad LEFT for LEFT align. Pad RIGHT for RIGHT align.
	 */
	public String fill(String value, int columns, int padding) {
		// A null value becomes all spaces, so the column widths stay fixed.
		if (value == null) {
			return fill(columns);
		}

		String s = "";

		// trim the value
		s = value.trim();

		// trim the length
		if (s.length() > columns) {
			// Values longer than the column are cut. Spaces are then added according to the
			// alignment. Note that LEFT pads on the left, which right-aligns the text.
			s = s.substring(0, columns);
		}

		// calc available columns
		int spaces = columns - s.length();

		switch (padding) {
		case LEFT:
			s = ABSUtil.LeftPad(s, columns, ' ');
			break;
		case RIGHT:
			s = ABSUtil.rightPad(s, columns, ' ');
			break;
		case CENTER: {
			// calc the SP (=spaces) left/right
			s = fill(spaces - spaces / 2) + s + fill(spaces / 2);
			break;
		}
		}
		return s;

	}

	// **********************************

	/* writes line to the file */
	public void writeline(OutputStreamWriter osw, String line) throws Exception {
		osw.write(line + NEWLINE);
		linesWritten++;
	}

	/* writes empty lines to a file (completes the page) */
	public void writeEmptyLines(OutputStreamWriter osw, int linesNo) throws Exception {
		for (int i = 0; i < linesNo; i++) {
			writeline(osw, "");
		}
	}

	/* format numbers */
	public String fmtNo(double d) {
		return fmtNo(d, true);
	}

	public String fmtNo(double d, boolean suppressIfZero) {
		if (suppressIfZero) {
			if (d == 0)
				return "";
		}

		String s = fmt.format(d);
		// Strips grouping commas so large numbers take no extra columns.
		s = s.replaceAll(",", "");
		return s;
	}

	public String fmtNo(long l) {
		return fmtNo(l, true);
	}

	public String fmtNo(long l, boolean suppressIfZero) {
		if (suppressIfZero) {
			if (l == 0)
				return "";
		}

		String s = fmt.format(l);
		s = s.replaceAll(",", "");
		return s;
	}

	public String fmtNo2(double d) {
		return fmtNo2(d, true);
	}

	public String fmtNo2(double d, boolean suppressIfZero) {
		if (suppressIfZero) {
			if (d == 0)
				return "";
		}

		String s = fmt.format(d);
		s = s.replaceAll(",", "");
		return s;
	}

	/* format a date */
	public String getDateFormatted(java.sql.Date date) {

		// Month without a leading zero, then a two-digit day and year. For example, 3/05/24 is 7
		// or 8 characters, which fits the 9-column field.
		SimpleDateFormat fmt = new SimpleDateFormat("M/dd/yy");
		return fmt.format(date);

	}

	/* Comparator to sort soil tickets by soil ticket number */
	private static class ComparatorSoilTickets implements Comparator {
		public ComparatorSoilTickets() {
		}

		public int compare(Object obj1, Object obj2) {
			SoilTicket st1 = (SoilTicket) obj1;
			SoilTicket st2 = (SoilTicket) obj2;
			if (st1.getSoilTicketNumber() == st2.getSoilTicketNumber())
				return 0;
			if (st1.getSoilTicketNumber() < st2.getSoilTicketNumber())
				return -1;
			return 1;
		}
	}

	/* Comparator to sort soil ticket lines by invoice line number */
	private static class ComparatorSoilTicketsLines implements Comparator {
		public ComparatorSoilTicketsLines() {
		}

		public int compare(Object obj1, Object obj2) {
			SoilTicketLine st1 = (SoilTicketLine) obj1;
			SoilTicketLine st2 = (SoilTicketLine) obj2;
			if (st1.getInvoiceLineNumber() == st2.getInvoiceLineNumber())
				return 0;
			if (st1.getInvoiceLineNumber() < st2.getInvoiceLineNumber())
				return -1;
			return 1;
		}
	}

}
