/*
 * Writes purchase orders to one fixed-width text file in the directory named by the plant setting
 * EXPDIRPURCHASEORDER: one "H" record per order, followed by that order's "L" records, each ended
 * by CRLF. Both public entry points call the private exportPurchaseOrders. It reads the settings,
 * opens the file, and loads each header with its supplier, status and shipment type. It then
 * writes lines either in the plain layout or in the personalized layout, which adds work order,
 * customer, wearer and seven emblem blocks. A first export stamps each order with a batch number,
 * export date and user, while a re-export rereads an earlier batch and stores nothing.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup from the Spring container a new instance, so the session
 * captured in the field initializer belongs to the request that created the bean.
 */
@Service
@Scope("prototype")
public class ExportPurchaseOrders implements MethodObject {

	/**
	 * Separator between the parts of the progress messages.
	 */
	private static final String SPACE = " ";
    private static final String TAB = "\t";
    /**
     * Record terminator written after every header and line record.
     */
    private static final String CRLF = "\r\n"; 

    /**
     * Width of the purchase order number field in both record types; a longer number keeps its
     * first eight characters, e.g. 123456789 becomes 12345678.
     */
    private static final int NO_OF_CHARS_FOR_PO_NR = 8;
    /**
     * Width of the buyer code field in the header record; the fixed code "AC" for poType "P" fills
     * it exactly.
     */
    private static final int NO_OF_CHARS_BUYER_CODE = 2;

    /**
     * Captured once at construction; settings, business unit, language and user lookups all read
     * this session.
     */
    private Session session = AppServer.getCurrentSession();
	private ABSResourceBundle res;
	/**
	 * The export calls these data access objects without null checks, so they must be set before
	 * an export runs.
	 */
	IPDShipmentType pdShipmentType;
    private IPDAddress pdAddress;
    private IPDSupplier pdSupplier;
	private IPDContactPerson pdContactPerson;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDFinishingCode pdFinishingCode;
    private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDStatus pdStatus;
	

	/**
	 * Picks the message bundle from the session language, lowercased, plus the JVM default
	 * country; a session language code "EN" therefore looks up ServerMessages_Res for "en" and the
	 * default country.
	 */
	public ExportPurchaseOrders() throws ServerArchipelException
	{
            String languageCode = session.getCurrentLanguage().getCode();
            Locale defaultLocale = Locale.getDefault();
            String country = defaultLocale.getCountry();
            languageCode = languageCode.toLowerCase();
            res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country)); 	    
	}

	/**
	 * 
	 * @param progress
	 * @param purchaseOrders
	 * 					with Collection of Longs with id's of POHeader's
	 * @throws ServerArchipelException 
	 */
	public void exportPurchaseOrders(CallbackObject progress, ArrayList purchaseOrders) throws ServerArchipelException
	{
		// Batch number 0 marks a first export, so the private method draws a fresh batch number;
		// the date passed here is only used for the product-list lookup in the personalized
		// layout.
		exportPurchaseOrders(progress, purchaseOrders, 0, new Date(System.currentTimeMillis()));
	}

	/**
	 * batchnr above zero means re-export: the order list is replaced by the IDs stored for that
	 * batch and export date, and headers are not stored. Otherwise the list must hold Long header
	 * IDs, and each header is stamped after its records are written. The order of steps is
	 * settings, directory, batch number, file, then header record, line records and store for each
	 * order.
	 */
	private void exportPurchaseOrders(CallbackObject progress, ArrayList purchaseOrders, int batchnr, Date exportDate) throws ServerArchipelException
	{

		String path = "";
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		BufferedWriter file = null;
		// Decided once here, because batchnr is overwritten below for a new export and can't be
		// tested again afterwards.
		boolean reExport = batchnr > 0;

		try
		{
			// Looked up once before the loop and applied later only to orders whose status code is
			// "10" on a first export.
			long statusID = AppServer.getInstance().getStatusID("PO", "20", session.getLocale());
			Status status = new Status(statusID);

			proxyPL.startProcess();
			proxyPL.setMessage(SPACE);
			// 0 is also the fallback if the setting is missing; writeHeaderRecord compares the
			// order's wearer count against it.
			int nrOfWearersExportToApparel = 0;

			try
			{
				// Without a directory nothing can be written, so a missing setting posts a message
				// and returns; the finally block still runs with file still null.
				path = AppServer.getInstance().getStringSettingValue(
						session.getCurrentBusinessUnit().getPlant(), 
						"EXPDIRPURCHASEORDER");
			}
			catch (Exception e)
			{
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + SPACE + "PATHFORTRANSFERGDINFO" + SPACE + res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
			    ExceptionHandlerServer.handle(e);
				return;
			}

			try
			{
				// This setting is optional. On failure an error is posted and 0 is kept, which
				// turns every order reaching the wearer test with at least one wearer into a "P"
				// order.
				nrOfWearersExportToApparel = AppServer.getInstance().getIntSettingValue(
						session.getCurrentBusinessUnit().getPlant(), 
						"NROFWEARERSEXPORTAPPAREL");
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(res.getString(" proxyPL_Message6") + SPACE + "NROFWEARERSEXPORTAPPAREL" + SPACE + res.getString("msgnot_defined_"));
			    ExceptionHandlerServer.handleWithLogOnly(e, "");
			    nrOfWearersExportToApparel = 0;
			}

			
			int ssAPPARELEXPORTLAYOUT = 0;

			try
			{
				// This setting is optional too. Only the value 1 forces the personalized layout
				// for all orders; any other value, including the fallback 0, leaves the choice to
				// the order type.
				ssAPPARELEXPORTLAYOUT = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "APPARELEXPORTLAYOUT");
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(res.getString(" proxyPL_Message6") + SPACE + "APPARELEXPORTLAYOUT" + SPACE + res.getString("msgnot_defined_"));
			    ExceptionHandlerServer.handleWithLogOnly(e, "");
			    ssAPPARELEXPORTLAYOUT = 0;
			}

			// Creates the directory tree when it is missing; path is then replaced by the File's
			// normalized form before the file name is appended to it.
			File dir = new java.io.File(path);
			if (!dir.isDirectory())
				dir.mkdirs();
			path = dir.getPath();

			// A new export takes the next batch number for the current date; a re-export keeps the
			// number it was called with.
			if (!reExport)
				batchnr = pdPurchaseOrderHeader.getNextBatchNr(new Date(System.currentTimeMillis()));

			Plant plant = session.getCurrentBusinessUnit().getPlant();
			// Loads the plant address so that writeHeaderRecord can read its street, city, state
			// and zip.
			pdAddress.loadInfo(plant.getAddress());

			String buCode = session.getCurrentBusinessUnit().getCode();
			// Limits the business unit code to three characters, e.g. "ABCD" becomes "ABC". It is
			// used as the file extension and as the header's 3-character field.
			buCode = (buCode.length() > 3) ? buCode.substring(0,3) : buCode;
			
			Calendar cal = Calendar.getInstance();
			// The name is "PO", then month, day, four-digit year, hour, minute and second, then
			// "." and the business unit code. Calendar.MONTH counts from 0, hence the +1, so month
			// index 0 becomes "01".
			String fileName1 = 	"PO" + 
								ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) + 
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) +
								String.valueOf(cal.get(Calendar.YEAR)) +
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
								ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND))) +
								"." + buCode;
			// fileName1, the name without directory, is also written in lower case at the end of
			// every record.
			String fileName = path + File.separatorChar + fileName1;
			try
			{
				// If the file can't be created, the process ends with a message and returns before
				// any order is touched.
				file = new BufferedWriter(new FileEncodingWriter(fileName));
			}
			catch (Exception ex)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301") + SPACE + fileName + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
			    ExceptionHandlerServer.handle(ex);
				return;
			}

			if (reExport)
			{
				// reExportPurchaseOrders passes null, so the list always comes from the stored
				// batch. A null result becomes an empty list, and the loop then writes nothing.
				purchaseOrders = pdPurchaseOrderHeader.getExportedPurchaseOrders(batchnr, exportDate);
				if (purchaseOrders == null)
					purchaseOrders = new ArrayList();
			}
			// The bar is sized to the number of orders and advanced once at the end of each
			// order's iteration.
			proxyPL.setNoOfUnitsBar(purchaseOrders.size());

			Iterator it = purchaseOrders.iterator();
			while (it.hasNext())
			{
				// Every element must be a Long; anything else fails the cast and lands in the
				// outer catch, which stops the remaining orders.
				long id = ((Long) it.next()).longValue();

				PurchaseOrderHeader po = new PurchaseOrderHeader(id);
				pdPurchaseOrderHeader.loadInfo(po);

				// Supplier, status and optional shipment type are loaded into the header's objects
				// before writeHeaderRecord reads them.
				pdSupplier.loadInfo(po.getSupplier());
				pdStatus.loadInfo(po.getStatus());
				if(po.getShipmentType()!=null)
				{
					pdShipmentType.loadInfo(po.getShipmentType());
				}
				
				proxyPL.setMessage(res.getString("msgExport_purchase_order") + SPACE + 
									String.valueOf(po.getPurchaseOrderNumber()));

				String ponr = String.valueOf(po.getPurchaseOrderNumber());
				// An over-long number is cut with a warning rather than failing, and the cut value
				// is used in the header and in every line of this order.
				if (ponr.length() > NO_OF_CHARS_FOR_PO_NR)
				{
					proxyPL.setMessage(TAB + res.getString("Purchase_order_number") + SPACE + 
							ponr + SPACE + res.getString("longer_than") + SPACE + 
							NO_OF_CHARS_FOR_PO_NR + "." + SPACE + 
							res.getString("Export_only_first") + SPACE + NO_OF_CHARS_FOR_PO_NR + 
							SPACE + res.getString(" proxyPL_Message106"));
					ponr = ponr.substring(0,NO_OF_CHARS_FOR_PO_NR);
				}
				// The header record is written first, so that each order's L records directly
				// follow its H record.
				writeHeaderRecord(file, proxyPL, plant, po, fileName1, buCode, ponr, nrOfWearersExportToApparel);

				SelectionCriteria sc = new SelectionCriteria();
				// Builds a condition on the purchaseOrderHeader field with this header's ID, to
				// fetch only this order's lines.
				sc.addCondition("purchaseOrderHeader",1,Long.valueOf(po.getID()),9);

				ArrayList lines = pdPurchaseOrderLine.getCollection(sc, true);
				// A null collection leaves the order with its header record only.
				if (lines != null)
				{
					// The personalized layout is used when the order type is 1 or the layout
					// setting is 1, e.g. an order of type 0 under setting 1 is still personalized.
					if ( (po.getOrdertype() == 1) || (ssAPPARELEXPORTLAYOUT == 1))
					{
						WorkOrderLine wol = null;
						ContactPerson cp = null;
						ArrayList emblems = null;
						ProductListPerCustomer plpc = null;
						FinishingCode finishingCode = null;

						PurchaseOrderLine pol = null;
						Iterator it2 = lines.iterator();
						// Counts only the lines actually written: if the second of three lines has
						// no export information, the written lines are numbered 0001 and 0002.
						int counter = 0;
						while (it2.hasNext())
						{
							pol = (PurchaseOrderLine) it2.next();
							wol = pdPurchaseOrderLine.getExportInformation(pol.getID());
							// A line without a work order line gets no record at all.
							if (wol == null)
								continue;
								
							// Modifications are loaded here so that getModification(1..3) in
							// writeLineRecordPersonalized can return them.
							wol.setAllWorkOrderLineModification(pdWorkOrderLine.loadAllModifications(wol.getID()));
							
							// Reset on every line so that the previous line's contact person is
							// not reused when this customer has no debtor.
							cp = null;
							if (wol.getWorkOrder().getCustomer() != null && wol.getWorkOrder().getCustomer().getDebtor() != null)
								cp = pdContactPerson.getInvoiceContactPerson(wol.getWorkOrder().getCustomer().getDebtor().getID());
							// Loaded fresh for each line, because writeLineRecordPersonalized
							// removes emblems from this list as it places them.
							emblems = pdWorkOrderLineEmblem.loadAll(wol.getID());

							// Looks up the product list entry for this customer, product, size
							// definition and finishing method at exportDate.
							plpc = pdProductListPerCustomer.getProductListPerCustomer(
									exportDate, 
									wol.getWorkOrder().getCustomer().getID(), 
									wol.getProduct().getID(), 
									wol.getSizeDefinition().getID(), 
									wol.getFinishingMethod().getID());
							// The finishing code from the product list entry takes precedence over
							// the product's own. Whichever is chosen is loaded before writing; if
							// neither exists, it stays null and the sort-code field is written
							// blank.
							finishingCode = (plpc != null) ? (plpc.getFinishingCode()) : null;
							if (finishingCode == null)
							{
								finishingCode = wol.getProduct().getFinishingCode();
								if (finishingCode != null)
									pdFinishingCode.load(finishingCode);
							}
							else
								pdFinishingCode.load(finishingCode);
							
							counter++;
							writeLineRecordPersonalized(file, proxyPL, po, pol, wol, cp, emblems, finishingCode, counter, ponr, fileName1);
						}
					}
					else
					{
						// The plain layout writes every line, numbered from 0001 in the
						// collection's order.
						PurchaseOrderLine pol = null;
						
						Iterator it2 = lines.iterator();
						int counter = 0;
						while (it2.hasNext())
						{
							pol = (PurchaseOrderLine) it2.next();
							counter++;
							writeLineRecord(file, proxyPL, po, pol, counter, ponr, fileName1);
						}
					}
				}

				// Only a first export stamps the header. Each order is stored right after its
				// records are written, so an exception later on leaves the earlier orders already
				// stored as exported.
				if ( ! reExport)
				{
					po.setExportBatchnumber(batchnr);
					po.setExportDate(new Date(System.currentTimeMillis()));
					// Only status code "10" is replaced by the status fetched before the loop;
					// every other code is kept.
					if (po.getStatus().getCode().equals("10"))
						po.setStatus(status);
                    po.setExportUser_id(session.getSysUserProfile().getID());
					pdPurchaseOrderHeader.store(po);
				}
				proxyPL.incrementBar();
			}
			// Reached only when every order has been processed without an exception.
			proxyPL.setMessage(res.getString(" proxyPL_Message147") + SPACE + res.getString("msgcreated_succesfully_in") + SPACE + fileName);
		}
		catch (Exception e)
		{
			// Any exception stops the remaining orders. Records already written stay in the file,
			// because the finally block closes it.
			proxyPL.setMessage(res.getString(" proxyPL_Message87") + SPACE + e.getMessage());
			proxyPL.endProcess(session);
		    ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closing the BufferedWriter flushes the buffered records; a failure while closing is
			// only logged.
			if (file != null)
				try
				{
                    file.close();
				}
				catch (Exception e)
				{
				    ExceptionHandlerServer.handleWithLogOnly(e, "");
				}

			// Runs on every path, including the early returns above.
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Returns the template line of the first emblem whose template line has emblem type 1 and
	 * removes that emblem from the list, so the next call finds the following one. Returns null
	 * for a null or empty list or when nothing matches. The method returns right after remove, so
	 * the iterator is not advanced again.
	 */
	private EmblemTemplateLine getFirstCompanyEmblemTemplateLine(ArrayList emblems)
	{
		WorkOrderLineEmblem wole;
		if (emblems == null || emblems.size() == 0)
			return null;

		Iterator it = emblems.iterator();
		while (it.hasNext())
		{
			wole  = (WorkOrderLineEmblem) it.next();
			if (wole.getEmblemTemplateLine() != null && wole.getEmblemTemplateLine().getEmblemType() == 1)
			{
				emblems.remove(wole);
				return wole.getEmblemTemplateLine();
			}
		}
		return null;
	}

	/**
	 * Works like getFirstCompanyEmblemTemplateLine, but for emblem type 2; it also removes the
	 * match so repeated calls walk through the type-2 emblems.
	 */
	private EmblemTemplateLine getFirstNameEmblemTemplateLine(ArrayList emblems)
	{
		WorkOrderLineEmblem wole;
		if (emblems == null || emblems.size() == 0)
			return null;

		Iterator it = emblems.iterator();
		while (it.hasNext())
		{
			wole  = (WorkOrderLineEmblem) it.next();
			if (wole.getEmblemTemplateLine() != null && wole.getEmblemTemplateLine().getEmblemType() == 2)
			{
				emblems.remove(wole);
				return wole.getEmblemTemplateLine();
			}
		}
		return null;
	}

	/**
	 * Works the same way for emblem type 3, removing each match so that up to three successive
	 * calls return distinct emblems.
	 */
	private EmblemTemplateLine getFirstOtherEmblemTemplateLine(ArrayList emblems)
	{
		WorkOrderLineEmblem wole;
		if (emblems == null || emblems.size() == 0)
			return null;

		Iterator it = emblems.iterator();
		while (it.hasNext())
		{
			wole  = (WorkOrderLineEmblem) it.next();
			if (wole.getEmblemTemplateLine() != null && wole.getEmblemTemplateLine().getEmblemType() == 3)
			{
				emblems.remove(wole);
				return wole.getEmblemTemplateLine();
			}
		}
		return null;
	}

	/**
	 * Writes one 110-character block: description 80, fabric code 6, font 6, three 4-character
	 * colors (12) and placement 6. A null emblem writes 110 blanks, so the fields after it keep
	 * their positions.
	 */
	private void writeEmblem(ProxyCallbackProgressListener proxyPL, BufferedWriter file, EmblemTemplateLine emblem, String header) throws IOException
	{
		if(emblem!= null)
		{
			String hlp = emblem.getDescription();
			if (hlp == null)
				hlp = "";
			// A description longer than 80 characters is cut, with a warning naming the slot given
			// in header.
			if (hlp.length() > 80)
			{
				proxyPL.setMessage(TAB + header + SPACE + res.getString(" proxyPL_Message148")	 + 
						SPACE + hlp + SPACE + res.getString("longer_than") + SPACE + 80 + "." + SPACE + 
						res.getString("Export_only_first") + SPACE + "80 " + 
						res.getString(" proxyPL_Message106"));
				hlp = hlp.substring(0,80);
			}
			file.write( ABSUtil.rightPad(hlp, 80, ' '));

			// The fabric code is cut to 6 characters with a warning.
			hlp = emblem.getFabric().getCode();
			if (hlp.length() > 6)
			{
				proxyPL.setMessage(TAB + header + SPACE + res.getString(" proxyPL_Message151") +
						SPACE + hlp + SPACE + res.getString("longer_than") + SPACE + 6 + "." + SPACE + 
						res.getString("Export_only_first") + SPACE + "6 " + 
						res.getString(" proxyPL_Message106"));
				hlp = hlp.substring(0,6);
			}
			file.write( ABSUtil.rightPad(hlp, 6, ' '));

			// The font is optional; an absent font or a null description gives an empty field.
			hlp = (emblem.getFont() != null) ? (emblem.getFont().getDescription()) : ("");
			if (hlp == null)
				hlp = "";
			if (hlp.length() > 6)
			{
			    proxyPL.setMessage(TAB + header + SPACE + res.getString("msgEmblemFont") +
						SPACE + hlp + SPACE + res.getString("longer_than") + SPACE + 6 + "." + SPACE + 
						res.getString("Export_only_first") + SPACE + "6" + SPACE + 
						res.getString(" proxyPL_Message106"));
			    hlp = hlp.substring(0,6);
			}
			file.write( ABSUtil.rightPad(hlp, 6, ' '));

			hlp    = "";
			// Each color code is cut silently to 4 characters and padded, e.g. border "RED",
			// background "NAVY1" and no text color give "RED NAVY    ".
			String c14    = (emblem.getBorderColor() != null) ? (emblem.getBorderColor().getCode()) : "";
			if (c14 == null)
				c14 = "";
			if (c14.length() > 4)
				c14 = c14.substring(0,4);
			hlp    = ABSUtil.rightPad(c14, 4, ' ');
			String c58 = (emblem.getBkgColor() != null) ? (emblem.getBkgColor().getCode()) : "";
			if (c58 == null)
				c58 = "";
			if (c58.length() > 4)
				c58 = c58.substring(0,4);
			hlp    += ABSUtil.rightPad(c58, 4, ' ');
			String c912 = (emblem.getTextColor() != null) ? (emblem.getTextColor().getCode()) : "";
			if (c912 == null)
				c912 = "";
			if (c912.length() > 4)
				c912 = c912.substring(0,4);
			hlp    += ABSUtil.rightPad(c912, 4, ' ');
			file.write(ABSUtil.rightPad(hlp, 12, ' '));

			// The placement code is optional and becomes empty when absent.
			hlp = (emblem.getPlacement() != null) ? (emblem.getPlacement().getCode()) : "";
			if (hlp == null)
				hlp = "";
			file.write( ABSUtil.rightPad(hlp, 6, ' '));
		}
		else
			file.write( ABSUtil.rightPad("", 110, ' '));
	}

	/**
	 * Exports again the purchase orders of the given batch and export date.
	 * @param progress
	 * @param batchnr
	 * @param exportDate
	 * @throws ServerArchipelException 
	 */
	public void reExportPurchaseOrders(CallbackObject progress, int batchnr, Date exportDate) throws ServerArchipelException
	{
		// The list is null because the private method fetches the order IDs from batchnr and
		// exportDate; headers are not updated.
		exportPurchaseOrders(progress, null, batchnr, exportDate);
	}

	/**
	 * Writes one H record: "H", poType, PO number padded to 8, a space, order date, buyer code 2,
	 * business unit code 3, plant name 25, business unit description 25, plant name 30, street 30,
	 * city/state/zip 30, shipment type 30, phone 30, lower-case file name 20, then CRLF.
	 */
	private void writeHeaderRecord(
									BufferedWriter file, 
									ProxyCallbackProgressListener proxyPL, 
									Plant plant, 
									PurchaseOrderHeader po, 
									String fileName1,
									String buCode,
									String ponr,
									int nrOfWearersExportToApparel
								  ) 
					throws IOException, ServerArchipelException
	{
		// The same plant name appears twice, cut to 25 and to 30 characters for the two fields.
		String buDescr = (session.getCurrentBusinessUnit().getDescription().length() > 25) ?
				session.getCurrentBusinessUnit().getDescription().substring(0,25) : session.getCurrentBusinessUnit().getDescription() ;
		String plantName1 = (plant.getName().length() > 25) ? (plant.getName().substring(0,25)) : plant.getName();
		String plantName2 = (plant.getName().length() > 30) ? (plant.getName().substring(0,30)) : plant.getName();
		Address address = plant.getAddress();
		String street = address.getStreet();
		if (street.length() > 30)
			street = street.substring(0,30);
		// City, state and zip are joined by spaces and then cut to 30 characters; a null zip
		// becomes empty, but its preceding space remains.
		String city_state_zipcode = address.getCity() + SPACE + 
		address.getState() + SPACE + 
		((address.getZipCode() != null) ? (address.getZipCode()) : "");
		if (city_state_zipcode.length() > 30)
			city_state_zipcode = city_state_zipcode.substring(0,30);
		// The shipment type description is taken in the session language; it is empty when there
		// is no shipment type or no description.
		String shipmentTypeDesc = (po.getShipmentType() != null && po.getShipmentType().getDescription(session.getCurrentLanguage()) != null ) ?
				po.getShipmentType().getDescription(session.getCurrentLanguage()).getDescription() : "";
		if (shipmentTypeDesc.length() > 30)
			shipmentTypeDesc = shipmentTypeDesc.substring(0,30);
			
		// Status code "50" wins as "X". Otherwise order type 0 gives "M" and type 2 gives "S". Any
		// other type compares the wearer count with the setting: with a setting of 5, 3 wearers
		// give "L" and 6 give "P".
		String poType = ""; 
		if (po.getStatus().getCode().equals("50"))
			poType = "X";
		else
			if (po.getOrdertype() == 0)
				poType = "M";
			else 
				if (po.getOrdertype() == 2)
					poType = "S"; 
				else
				{
					int nrWearers = pdPurchaseOrderHeader.getNoWearersForPurchaseOrder(po.getID());
					if (nrWearers <= nrOfWearersExportToApparel)
						poType = "L";
					else
						poType = "P";
				}
			
        Calendar cal2 = Calendar.getInstance();
      
        
        // The order date is written as MM/DD/YYYY, ten characters for a four-digit year.
        cal2.setTime(po.getOrderDate());
        file.write("H");
        file.write(poType);
        file.write(ABSUtil.LeftPad(String.valueOf(ponr), NO_OF_CHARS_FOR_PO_NR, '0'));
        file.write(" ");
        file.write( ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + "/" +   ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))) + "/" + String.valueOf(cal2.get(Calendar.YEAR)));
		String suppliernr = "";
		// A "P" order always gets the buyer code "AC". Others use the stored buyer code, trimmed,
		// with null as empty, and cut to two characters with a warning.
		if (poType.equals("P"))
			suppliernr = "AC";
		else
		{
	        suppliernr = pdPurchaseOrderHeader.getBuyerCodeForPurchaseOrder(po.getID());
	        if (suppliernr == null)
	            suppliernr = "";
	        suppliernr = suppliernr.trim();
	        if (suppliernr.length() > NO_OF_CHARS_BUYER_CODE)
	        {
	            proxyPL.setMessage(TAB + res.getString("msgBuyerCode") + SPACE + suppliernr + SPACE + 
	                    res.getString("longer_than") + SPACE +	NO_OF_CHARS_BUYER_CODE + "." + SPACE + 
	                    res.getString("Export_only_first") + SPACE + NO_OF_CHARS_BUYER_CODE + SPACE +
	                    res.getString(" proxyPL_Message106"));
	            suppliernr = suppliernr.substring(0, NO_OF_CHARS_BUYER_CODE);
	        }
		}
        file.write( ABSUtil.LeftPad(suppliernr, NO_OF_CHARS_BUYER_CODE, '0'));
        
        file.write( ABSUtil.rightPad(buCode, 3, ' '));
        file.write( ABSUtil.rightPad(plantName1, 25, ' '));
        file.write( ABSUtil.rightPad(buDescr, 25, ' '));
        file.write( ABSUtil.rightPad(plantName2, 30, ' '));
        file.write( ABSUtil.rightPad(street, 30, ' '));
        file.write( ABSUtil.rightPad(city_state_zipcode, 30, ' '));
        file.write( ABSUtil.rightPad(shipmentTypeDesc, 30, ' '));
        file.write( ABSUtil.rightPad(plant.getPhoneNo(), 30, ' '));
        file.write( ABSUtil.rightPad(fileName1.toLowerCase(), 20, ' '));
        file.write(CRLF);
	}

	/**
	 * Writes one plain L record: "L", line counter 4, PO number 8, a space, order date, 169
	 * blanks, product code 12, size code 10, quantity 4, three 10-character modification codes,
	 * 256 blanks, file name 20, then CRLF.
	 */
	private void writeLineRecord(
									BufferedWriter file, 
									ProxyCallbackProgressListener proxyPL, 
									PurchaseOrderHeader po, 
									PurchaseOrderLine pol,
									int counter,
									String ponr,
									String fileName1
								) 
					throws IOException
    {
		Calendar cal2 = Calendar.getInstance();
        cal2.setTime(po.getOrderDate());
        file.write("L");
        // The counter is padded to four digits, e.g. 7 becomes "0007".
        file.write(ABSUtil.LeftPad(String.valueOf(counter), 4, '0'));
        file.write(ABSUtil.LeftPad(String.valueOf(ponr), NO_OF_CHARS_FOR_PO_NR, '0'));
        file.write(" ");
        file.write(ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + "/" +   ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))) + "/" + String.valueOf(cal2.get(Calendar.YEAR)));
        
        // fill: workordernumber,borderdate,openingsdate,route,reasonCode, customernumber, second three columns,Name,secondname,streetname,city, state,	zip
        file.write(ABSUtil.rightPad("",169,' '));
        // The product code is cut to 12 characters and the size code to 10, each with a warning.
        String productCode = pol.getProduct().getCode();
        if (productCode.length() > 12)
        {
            proxyPL.setMessage(TAB + res.getString(" proxyPL_Message110") + SPACE +	productCode + SPACE + 
                    res.getString("longer_than") + SPACE + 12 + "." + SPACE + 
                    res.getString("Export_only_first") + SPACE + 12 + SPACE + 
                    res.getString(" proxyPL_Message106"));
            productCode = productCode.substring(0,12);
        }
        String sizeCode = pol.getSizeDefinition().getCode();
        if (sizeCode.length() > 10)
        {
            proxyPL.setMessage(TAB + res.getString(" proxyPL_Message113") + SPACE +	sizeCode + SPACE + 
                    res.getString("longer_than") + SPACE + 10 + "." + SPACE + 
                    res.getString("Export_only_first") + SPACE + 10 + SPACE + 
                    res.getString(" proxyPL_Message106"));
            sizeCode = sizeCode.substring(0,10);
        }
        file.write( ABSUtil.LeftPad(productCode, 12, '0') + 
                ABSUtil.rightPad(sizeCode, 10, ' '));
        // amount from product (total)   
        int qty = pol.getQuantityOrdered() - pol.getQuantityCancelled();
        // Normally the quantity is ordered minus cancelled, e.g. 10 and 3 give 7; under status
        // code "50" the full ordered 10 is written.
        if (po.getStatus().getCode().equals("50"))
        	qty = pol.getQuantityOrdered();
	    file.write(ABSUtil.LeftPad(String.valueOf(qty),4, '0'));
	    // Each of the line's three modifications writes its code padded to 10, or 10 blanks when
	    // it is absent.
	    if (pol.getModification1() != null)
	    	file.write( ABSUtil.LeftPad(pol.getModification1().getCode(), 10, '0'));
	    else
	    	file.write( ABSUtil.rightPad("", 10, ' '));
	    if (pol.getModification2() != null)
	    	file.write( ABSUtil.LeftPad(pol.getModification2().getCode(), 10, '0'));
	    else
	    	file.write( ABSUtil.rightPad("", 10, ' '));
	    if (pol.getModification3() != null)
	    	file.write( ABSUtil.LeftPad(pol.getModification3().getCode(), 10, '0'));
	    else
	    	file.write( ABSUtil.rightPad("", 10, ' '));
	    // 256 blanks come before the file name.
	    file.write(ABSUtil.rightPad("", 256, ' '));
	    file.write( ABSUtil.rightPad(fileName1.toLowerCase(), 20, ' '));
        file.write(CRLF);
    }

	/**
	 * Writes one personalized L record: the common prefix, then work order, customer and wearer
	 * fields, product, size and quantity, seven emblem blocks, remarks, flags, driving day and
	 * three modifications, then the file name and CRLF.
	 */
	private void writeLineRecordPersonalized(
											BufferedWriter file, 
											ProxyCallbackProgressListener proxyPL, 
											PurchaseOrderHeader po, 
											PurchaseOrderLine pol,
											WorkOrderLine wol, 
											ContactPerson cp,
											ArrayList emblems,
											FinishingCode finishingCode,
											int counter,
											String ponr,
											String fileName1
											)
					throws IOException
	{
		Calendar cal2 = Calendar.getInstance();
        cal2.setTime(po.getOrderDate());
        file.write("L");
        file.write( ABSUtil.LeftPad(String.valueOf(counter), 4, '0'));
        file.write( ABSUtil.LeftPad(String.valueOf(ponr), NO_OF_CHARS_FOR_PO_NR, '0'));
        file.write( " ");
        file.write( ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + "/" +   ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))) + "/" + String.valueOf(cal2.get(Calendar.YEAR)));
		// The work order number is cut to 9 characters with a warning, then padded with '0'.
		String workordernr = String.valueOf(wol.getWorkOrder().getWorkOrderNumber());
		if (workordernr.length() > 9)
		{
			proxyPL.setMessage(TAB + res.getString(" proxyPL_Message116") + SPACE +	workordernr + SPACE + 
					res.getString("longer_than") + SPACE + 9 + "." + SPACE + 
					res.getString("Export_only_first") + SPACE + 9 + SPACE + 
					res.getString(" proxyPL_Message106"));
			workordernr = workordernr.substring(0,9);
		}
		file.write( ABSUtil.LeftPad(String.valueOf(workordernr), 9, '0')); // workordernumber
	
        // The customer's active date and the work order request date follow, each as MM/DD/YYYY.
        cal2.setTime(wol.getWorkOrder().getCustomer().getDateActive());
        file.write( ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + "/" +   ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))) + "/" + String.valueOf(cal2.get(Calendar.YEAR)));
        cal2.setTime(wol.getWorkOrder().getRequestDate());
	
        file.write( ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH))) + "/" +   ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DAY_OF_MONTH))) + "/" + String.valueOf(cal2.get(Calendar.YEAR)));
		// The route number is cut to 3 characters and padded with '0'.
		String hlp = String.valueOf(wol.getWorkOrder().getRoute().getRouteNumber());
		if (hlp.length() > 3)
		{
		    proxyPL.setMessage(TAB + res.getString("msgRouteNumber") + SPACE + hlp + SPACE + 
	                res.getString("longer_than") + SPACE + 3 + "." + SPACE + 
	                res.getString("Export_only_first") + SPACE + 3 + SPACE + 
	                res.getString(" proxyPL_Message106"));
		    hlp = hlp.substring(0,3);
		}
	
		file.write( ABSUtil.LeftPad(hlp, 3, '0')); // route
	    // The reason code is cut to 2 characters.
	    hlp = wol.getReasonCode().getCode();
	    if (hlp.length() > 2)
	    {
	        proxyPL.setMessage(TAB + res.getString(" proxyPL_Message119") + SPACE +	hlp + SPACE + 
	                res.getString("longer_than") + SPACE + 2 + "." + SPACE + 
	                res.getString("Export_only_first") + SPACE + 2 + SPACE + 
	                res.getString(" proxyPL_Message106"));
	        hlp = hlp.substring(0,2);
	    }
	
	    file.write( ABSUtil.rightPad(hlp, 2, ' ')); // reasoncode
	    // The customer number is cut to 10 characters and padded with '0'.
	    hlp = String.valueOf(wol.getWorkOrder().getCustomer().getNumber());
	    if (hlp.length() > 10)
	    {
	        proxyPL.setMessage(TAB + res.getString(" proxyPL_Message120") + SPACE +	hlp + SPACE + 
	                res.getString("longer_than") + SPACE + 10 + "." + SPACE + 
	                res.getString("Export_only_first") + SPACE + 10 + SPACE + 
	                res.getString(" proxyPL_Message106"));
	        hlp = hlp.substring(0,10);
	    }
	
	    file.write( ABSUtil.LeftPad(String.valueOf(hlp), 10, '0')); // customernumber
	    hlp = wol.getFinishingMethod().getCode();
	    // The finishing method code and the requested grade are padded to 6 and 5 characters
	    // without a length check.
	    file.write( ABSUtil.rightPad(hlp, 6, ' ')); // sizinggroup
	    hlp = wol.getRequestedGrade().getCode();
	    file.write( ABSUtil.rightPad(hlp, 5, ' ')); // grade
	    hlp = wol.getWorkOrder().getCustomer().getName();
	    // The customer name is cut to 23 characters with a warning.
	    if (hlp.length() > 23)
	    {
	        proxyPL.setMessage(TAB + res.getString(" proxyPL_Message124") + SPACE +	hlp + SPACE + 
	                res.getString("longer_than") + SPACE + 23 + "." + SPACE + 
	                res.getString("Export_only_first") + SPACE + 23 + SPACE + 
	                res.getString(" proxyPL_Message106"));
	        hlp = hlp.substring(0,23);
	    }
	
	    file.write( ABSUtil.rightPad(hlp, 23, ' ')); // name customer
	    // The invoice contact person's name is cut to 23 characters; with no contact person the
	    // field is blank.
	    if (cp != null)
	    {
	        hlp = cp.getName();
	        if (hlp.length() > 23)
	        {
	            proxyPL.setMessage(TAB + res.getString(" proxyPL_Message127") + SPACE +	hlp + SPACE + 
	                    res.getString("longer_than") + SPACE + 23 + "." + SPACE + 
	                    res.getString("Export_only_first") + SPACE + 23 + SPACE + 
	                    res.getString(" proxyPL_Message106"));
	            hlp = hlp.substring(0,23);
	        }
	    }
	    else
	    	hlp    = "";
	    file.write( ABSUtil.rightPad(hlp, 23, ' '));
		// Visit address fields are optional; a missing address or field writes blanks: street 23,
		// city 16, state 2, zip 10.
		hlp    = (wol.getWorkOrder().getCustomer().getVisitAddress() != null && wol.getWorkOrder().getCustomer().getVisitAddress().getStreet()!= null) ? (wol.getWorkOrder().getCustomer().getVisitAddress().getStreet()) : "";
		if (hlp.length() > 23)
		{
			proxyPL.setMessage(TAB + res.getString(" proxyPL_Message128") + SPACE +	hlp + SPACE + 
					res.getString("longer_than") + SPACE + 23 + "." + SPACE + 
					res.getString("Export_only_first") + SPACE + 23 + SPACE + 
					res.getString(" proxyPL_Message106"));
			hlp = hlp.substring(0,23);
		}
		file.write( ABSUtil.rightPad(hlp, 23, ' '));

		hlp    = (wol.getWorkOrder().getCustomer().getVisitAddress() != null && wol.getWorkOrder().getCustomer().getVisitAddress().getCity()!= null) ? (wol.getWorkOrder().getCustomer().getVisitAddress().getCity()) : "";
		if (hlp.length() > 16)
		{
			proxyPL.setMessage(TAB + res.getString(" proxyPL_Message129") + SPACE +	hlp + SPACE + 
					res.getString("longer_than") + SPACE + 16 + "." + SPACE + 
					res.getString("Export_only_first") + SPACE + 16 + SPACE + 
					res.getString(" proxyPL_Message106"));
			hlp = hlp.substring(0,16);
		}
		file.write( ABSUtil.rightPad(hlp, 16, ' '));

		hlp    = (wol.getWorkOrder().getCustomer().getVisitAddress() != null && wol.getWorkOrder().getCustomer().getVisitAddress().getState()!= null) ? (wol.getWorkOrder().getCustomer().getVisitAddress().getState()) : "";
		if (hlp == null)
			hlp = "";
		if (hlp.length() > 2)
		{
		    proxyPL.setMessage(TAB + res.getString(" proxyPL_Message132") + SPACE +	hlp + SPACE + 
		            res.getString("longer_than") + SPACE + 2 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 2 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    hlp = hlp.substring(0,2);
		}
		file.write( ABSUtil.rightPad(hlp, 2, ' '));

		hlp    = (wol.getWorkOrder().getCustomer().getVisitAddress() != null && wol.getWorkOrder().getCustomer().getVisitAddress().getZipCode()!= null) ? (wol.getWorkOrder().getCustomer().getVisitAddress().getZipCode()) : "";
		if (hlp.length() > 10)
		{
		    proxyPL.setMessage(TAB + res.getString(" proxyPL_Message133") + SPACE +	hlp + SPACE + 
		            res.getString("longer_than") + SPACE + 10 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 10 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    hlp = hlp.substring(0,10);
		}
		file.write( ABSUtil.rightPad(hlp, 10, ' '));

		// The wearer number is cut to 5 characters and the first name to 15; the emblem name is
		// padded to 40.
		hlp    = String.valueOf(wol.getWorkOrder().getWearerEmployment().getWearer().getWearerNumber());
		if (hlp.length() > 5)
		{
		    proxyPL.setMessage(TAB + res.getString(" proxyPL_Message136") + SPACE +	hlp + SPACE + 
		            res.getString("longer_than") + SPACE + 5 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 5 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    hlp = hlp.substring(0,5);
		}
		file.write( ABSUtil.rightPad(hlp, 5, ' '));

		hlp    = wol.getWorkOrder().getWearerEmployment().getWearer().getFirstName();
		if (hlp.length() > 15)
		{
		    proxyPL.setMessage(TAB + res.getString("proxyPL_Message13713") + SPACE +	hlp + SPACE + 
		            res.getString("longer_than") + SPACE + 15 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 15 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    hlp = hlp.substring(0,15);
		}
		file.write(ABSUtil.rightPad(hlp, 15, ' '));

		hlp    = wol.getWorkOrder().getWearerEmployment().getWearer().getEmblemName();
		file.write(ABSUtil.rightPad(hlp, 40, ' '));

		// podetails
		String productCode = pol.getProduct().getCode();
		// Product and size codes follow the same 12 and 10 character rules as in writeLineRecord.
		if (productCode.length() > 12)
		{
		    proxyPL.setMessage(TAB + res.getString(" proxyPL_Message110") + SPACE +	productCode + SPACE + 
		            res.getString("longer_than") + SPACE + 12 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 12 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    productCode = productCode.substring(0,12);
		}
		String sizeCode = pol.getSizeDefinition().getCode();
		if (sizeCode.length() > 10)
		{
		    proxyPL.setMessage(TAB + res.getString(" proxyPL_Message113") + SPACE +	sizeCode + SPACE + 
		            res.getString("longer_than") + SPACE + 10 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 10 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    sizeCode = sizeCode.substring(0,10);
		}
		file.write( ABSUtil.LeftPad(productCode, 12, '0') + 
		        ABSUtil.rightPad(sizeCode, 10, ' '));

		// Quantity follows the same rule as the plain layout: ordered minus cancelled, or the full
		// ordered quantity under status code "50".
		int qty = pol.getQuantityOrdered() - pol.getQuantityCancelled();
		if (po.getStatus().getCode().equals("50"))
        	qty = pol.getQuantityOrdered();

		    file.write(ABSUtil.LeftPad(String.valueOf(qty),4, '0'));
		EmblemTemplateLine emblem = null;
		// Seven fixed slots are filled: two of type 1, two of type 2, three of type 3. Emblems of
		// types [3,1,3] fill company slot one and other slots one and two; the other four slots
		// get blanks, and extra emblems of a type are not written.
		emblem = getFirstCompanyEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("First_company_emblem"));
		emblem = getFirstCompanyEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("Second_company_emblem"));
		emblem = getFirstNameEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("First_name_emblem"));
		emblem = getFirstNameEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("Second_name_emblem"));
		emblem = getFirstOtherEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("First_other_emblem"));
		emblem = getFirstOtherEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("Second_other_emblem"));
		emblem = getFirstOtherEmblemTemplateLine(emblems);
		writeEmblem(proxyPL, file, emblem, res.getString("Third_other_emblem"));

		// Remark and instructions are joined by a space and cut to 60 characters with a warning.
		hlp    = wol.getWorkOrder().getRemark() + ((wol.getInstructions() != null) ? (SPACE + wol.getInstructions()): "");
		if (hlp.length() > 60)
		{
		    proxyPL.setMessage(TAB + res.getString(" proxyPL_Message140") + SPACE +	hlp + SPACE + 
		            res.getString("longer_than") + SPACE + 60 + "." + SPACE + 
		            res.getString("Export_only_first") + SPACE + 60 + SPACE + 
		            res.getString(" proxyPL_Message106"));
		    hlp = hlp.substring(0,60);
		}
		file.write( ABSUtil.rightPad(hlp, 60, ' '));
		// A single Y/N flag taken from isCodeUniquely.
		file.write( (wol.isCodeUniquely()) ? "Y" : "N");
		// The finishing method's sort address is 1 character; null becomes blank, and anything
		// longer is cut with a warning.
		hlp = wol.getFinishingMethod().getSortAddress();
		if (hlp == null)
			hlp = "";
		if (hlp.length() > 1)
		{
			proxyPL.setMessage(TAB + res.getString(" proxyPL_Message143") + SPACE + hlp + SPACE + 
					res.getString("longer_than") + SPACE + 1 + "." + SPACE + 
					res.getString("Export_only_first") + SPACE + 1 + SPACE + 
					res.getString(" proxyPL_Message106"));
			hlp = hlp.substring(0,1);
		}
		file.write( ABSUtil.rightPad(hlp, 1, ' '));
	    
		// The finishing code's sort code is 1 character, blank when no finishing code was found.
		hlp = "";
	    if (finishingCode != null)
	    	hlp = finishingCode.getSortCode();
	    if (hlp == null)
	    	hlp = "";
	    if (hlp.length() > 1)
	    {
		proxyPL.setMessage(TAB + res.getString(" proxyPL_Message146") + SPACE + hlp + SPACE + 
			res.getString("longer_than") + SPACE + 1 + "." + SPACE + 
			res.getString("Export_only_first") + SPACE + 1 + SPACE + 
			res.getString(" proxyPL_Message106"));
		hlp = hlp.substring(0,1);
	    }
	    file.write(ABSUtil.rightPad(hlp, 1, ' '));
	    
	    // The driving day ID is written, unpadded, only when the route ID is positive; otherwise
	    // "0".
	    if(wol.getWorkOrder().getRoute().getID()>0)
	    {
	    	file.write(String.valueOf(wol.getWorkOrder().getRoute().getDrivingDay().getID()));
	    } 
	    else 
	    {
	    	file.write("0");
	    }
	    
	    
	    // The work order line's modifications 1 to 3 each write a code padded to 10, or 10 blanks
	    // when absent.
	    if (wol.getModification((short) 1)!= null)
	    	file.write( ABSUtil.LeftPad(wol.getModification((short) 1).getCode(), 10, '0'));
	    else
	    	file.write( ABSUtil.rightPad("", 10, ' '));
	    if (wol.getModification((short) 2) != null)
	    	file.write( ABSUtil.LeftPad(wol.getModification((short) 2).getCode(), 10, '0'));
	    else
	    	file.write( ABSUtil.rightPad("", 10, ' '));
	    if (wol.getModification((short) 3) != null)
	    	file.write( ABSUtil.LeftPad(wol.getModification((short) 3).getCode(), 10, '0'));
	    else
	    	file.write( ABSUtil.rightPad("", 10, ' '));
	    // Ends the record with the lower-case file name padded to 20 and CRLF.
	    file.write( ABSUtil.rightPad(fileName1.toLowerCase(), 20, ' '));
	    file.write(CRLF);
	}
}
