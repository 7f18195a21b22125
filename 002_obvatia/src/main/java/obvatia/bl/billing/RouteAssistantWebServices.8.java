package obvatia.bl.billing;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, so xmlFileReturned and exportedProducts
 * filled by one export run are not shared with another.
 */
@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

	/**
	 * 
	 * @param pl
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void exportFlags (Plant pl) throws Exception {
		if (!BKLModuleActive) return;
		try {
			String filename = "Flags.xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportFlagsZipXML(pl);
				} else {
					// The plain variant returns null when the module is inactive; wrapping null in
					// a StringBuffer throws, which the catch below only logs, leaving line as the
					// empty buffer.
					line = new StringBuffer (this.exportFlagsXML(pl));
				}
			}
			catch (Exception e) {
				writeInLog(e.getMessage());
			}
			// Only a null result stops the export here; an empty Flags document is still added,
			// unlike the finishing method, product and wearer exports, which also skip an empty
			// string.
			if (line == null) return;
			// xmlFileReturned holds pairs: a file name followed directly by its content, so both
			// adds must stay together and in this order.
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
		}
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public StringBuffer exportFlagsZipXML (Plant pl) throws ServerArchipelException {
		// Returns null when the module is off, which the callers treat as "nothing to export".
		if (!BKLModuleActive) return null;
		Language plantLanguage = pl.getLanguage();
		StringBuffer line = null;
		try
		{
			// The compact format builds tags from ST and ED instead of literal angle brackets and
			// uses short element names, keeping the payload small.
			line = new StringBuffer (IRouteAssistantBasicWebServices.ST + "Flags" + IRouteAssistantBasicWebServices.ED);
			ArrayList flags = new ArrayList();
			try {
				flags = this.pdFlag.getAllFlagsNoAutomatic((short)1, true);
			} 
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				writeInLog(ex.getMessage());
			}
			//adding all flags
			if (flags != null) {
				Flag flag = null;
				Iterator it = flags.iterator();
				while (it.hasNext()){
					flag = (Flag)it.next();
					line.append(IRouteAssistantBasicWebServices.ST + "Flag" + IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "ID" + IRouteAssistantBasicWebServices.ED + flag.getID() + IRouteAssistantBasicWebServices.ST + "/ID" + 
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "Des" + IRouteAssistantBasicWebServices.ED + this.getDescriptionToExport(flag, plantLanguage) + IRouteAssistantBasicWebServices.ST + "/Des" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "/Flag" + IRouteAssistantBasicWebServices.ED);
				}
				line.append(IRouteAssistantBasicWebServices.ST + "/Flags" + IRouteAssistantBasicWebServices.ED);
				flags.clear();
				flags = null;
				return line;
			}
			else {
				return line;
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			// On failure an empty buffer is returned, which exportFlags still adds as a file
			// because it only checks for null.
			return new StringBuffer("");
		}
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public String exportFlagsXML (Plant pl) throws ServerArchipelException {
		// Returns null rather than an empty string when the module is off, which differs from the
		// other plain exports.
		if (!BKLModuleActive) return null;
		String line;
		Language plantLanguage = pl.getLanguage();
		try {
			line = "<Flags>"+"\r\n";
			ArrayList flags = new ArrayList();
			try {
				flags = this.pdFlag.getAllFlagsNoAutomatic((short)1, true);
			} catch (Exception ex){
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			if (flags != null) {
				Flag flag;
				Iterator it = flags.iterator();
				StringBuilder lineSB = new StringBuilder();
				while (it.hasNext()){
					flag = (Flag)it.next();
					lineSB.append("\t<Flag>"+"\r\n"+
								  "\t\t<FlagID>" + flag.getID() + "</FlagID>"+"\r\n");
					String desc = getTextToExport(this.getDescriptionToExport(flag, plantLanguage));
					lineSB.append("\t\t<Description>" + desc + "</Description>"+"\r\n"+
								   "\t"+"</Flag>"+"\r\n");
				}
				line += lineSB.toString();
				line += "</Flags>"+"\r\n";
				return line;
			}
			else {
				// A null list yields an empty string, but an empty list still yields an opening
				// and closing Flags pair.
				return "";
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}


	/**
	 * 
	 * @param pl
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void exportFinishingMethods (Plant pl) throws Exception {
		if (!BKLModuleActive) return;
		try {
			String filename = "FinishingMethods.xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportFinishingMethodsZipXML(pl);
				} else {
					line = new StringBuffer (this.exportFinishingMethodsXML(pl));
				}
			}
			catch (Exception e) {
				writeInLog(e.getMessage());
			}
			// Both null and empty output are skipped, so no file pair is added for an inactive
			// module or a failed build.
			if (line == null || line.toString().equals("")) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
		}		
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public StringBuffer exportFinishingMethodsZipXML (Plant pl) throws ServerArchipelException {
		if (!BKLModuleActive) return null;
		Language plantLanguage = pl.getLanguage();
		StringBuffer line = null;
		try
		{
			line = new StringBuffer (IRouteAssistantBasicWebServices.ST + "FMS" + IRouteAssistantBasicWebServices.ED);
			try {
				// The finishing method data comes preformatted from getPDACollection in the plant
				// language; if it fails, the section is still closed and returned empty.
				line.append(this.pdFinishingMethod.getPDACollection(plantLanguage));
			} 
			catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			line.append(IRouteAssistantBasicWebServices.ST + "/FMS" + IRouteAssistantBasicWebServices.ED);
			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			// Null here makes exportFinishingMethods skip the file entirely.
			return null;
		}
	}


	/**
	 * 
	 * @param pl
	 * @return
	 * @throws ServerArchipelException
	 */
	public String exportFinishingMethodsXML (Plant pl) throws ServerArchipelException {
		if (!BKLModuleActive) return "";
		String line;
		Language plantLanguage = pl.getLanguage();
		try {
			line = "<FinishingMethods>"+"\r\n";
			ArrayList finMethods = new ArrayList();
			try {
				SelectionCriteria sc = new SelectionCriteria();
				// Only finishing methods whose active field equals "Y" are exported.
				sc.addCondition("active", 1, "Y", 9);
				finMethods = this.pdFinishingMethod.getCollection(sc);
			} catch (Exception ex){
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			// Unlike the flag export, an empty collection also returns an empty string, so no file
			// is produced.
			if (finMethods != null && finMethods.size () > 0) {
				FinishingMethod finMethod;
				Iterator it = finMethods.iterator();
				StringBuilder lineSB = new StringBuilder();
				while (it.hasNext()){
					finMethod = (FinishingMethod)it.next();
					lineSB.append(
							 "\t<FinMethod>"+"\r\n"+
							 "\t\t<ID>" + finMethod.getID() + "</ID>"+"\r\n");
					// Descriptions are passed through getTextToExport before being placed between
					// the Desc tags.
					String desc = this.getTextToExport(getDescriptionToExport(finMethod, plantLanguage));
					lineSB.append( "\t\t<Desc>" + desc + "</Desc>"+"\r\n"+
								   "\t"+"</FinMethod>"+"\r\n");
				}
				line += lineSB.toString();
				line += "</FinishingMethods>"+"\r\n";
				return line;
			}
			else {
				return "";
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}


	/**
	 * 
	 * @throws Exception
	 */
	public void exportProducts () throws Exception {
		if (!BKLModuleActive) return;
		try {
			String filename = "Products.xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					line = this.exportProductsZipXML();
				} else {
					line = new StringBuffer (this.exportProductsXML());
				}
			}
			catch (Exception ex) {
				writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			// exportProductsZipXML returns null and exportProductsXML returns an empty string when
			// exportedProducts is null; both cases skip the file.
			if (line == null || line.toString().equals("")) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}



	/** Builds the compact Products section from the exported products,
	 * including the sizes of each product.
	 * @throws Exception 
	 */
	@SuppressWarnings("deprecation")
	public StringBuffer exportProductsZipXML () throws Exception {
		if (!BKLModuleActive) return null;
		try
		{
			StringBuffer line = new StringBuffer (IRouteAssistantBasicWebServices.ST + "Products" + IRouteAssistantBasicWebServices.ED);
			// exportedProducts must be filled earlier in the same run; this method exports only
			// that list and never loads products itself.
			if (this.exportedProducts != null) {
				Iterator it = exportedProducts.iterator();
				Product p = null;
				ProductSize ps = null;
				while (it.hasNext()){
					p = (Product)it.next();
					line.append(IRouteAssistantBasicWebServices.ST + "P" + IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "PID" + IRouteAssistantBasicWebServices.ED + p.getID() + IRouteAssistantBasicWebServices.ST + "/PID" + 
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "C" + IRouteAssistantBasicWebServices.ED + getTextToExport(p.getCode()) + IRouteAssistantBasicWebServices.ST + "/C" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "D" + IRouteAssistantBasicWebServices.ED + getTextToExport(p.getStrDescription()) + IRouteAssistantBasicWebServices.ST + "/D" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "Ss" +
							IRouteAssistantBasicWebServices.ED);
					Iterator its = p.getAllProductSizes().iterator();
					StringBuffer sizeLine = new StringBuffer("");
					while (its.hasNext()){
						ps = (ProductSize)its.next();
						sizeLine.append(IRouteAssistantBasicWebServices.ST + "S I=\"" + ps.getID() + "\"" + " C=\"" + getTextToExport(ps.getCode()) + "\" /" + IRouteAssistantBasicWebServices.ED);
					}
					line.append(sizeLine.toString() +
							IRouteAssistantBasicWebServices.ST + "/Ss" +
							IRouteAssistantBasicWebServices.ED + IRouteAssistantBasicWebServices.ST + "/P" + IRouteAssistantBasicWebServices.ED);
				}
				line.append(IRouteAssistantBasicWebServices.ST + "/Products" + IRouteAssistantBasicWebServices.ED);
				return line;
			}
			else {
				return null;
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}		
	}


	/**
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public String exportProductsXML () throws Exception {
		if (!BKLModuleActive) return "";
		try {
			String line = "<Products>" + "\r\n";
			if (this.exportedProducts != null) {
				Iterator it = this.exportedProducts.iterator();
				StringBuilder lineSB = new StringBuilder();
				StringBuilder sizeLineSB = new StringBuilder();
				while (it.hasNext()){
					// each product is written with its own header and sizes only
					lineSB.setLength(0);
					sizeLineSB.setLength(0);
					Product p = (Product)it.next();
					lineSB.append("\t<Product>"+"\r\n"+
								  "\t<ProductID>" + p.getID() + "</ProductID>"+"\r\n" +
								  "\t"+"<Code>" + getTextToExport(p.getCode()) + "</Code>"+"\r\n"+
								  "\t"+"<Description>" + getTextToExport(p.getStrDescription()) + "</Description>"+"\r\n"+
								  "\t"+"<Sizes>"+"\r\n");
					Iterator its = p.getAllProductSizes().iterator();
					while (its.hasNext()) {
						ProductSize ps = (ProductSize)its.next();
						sizeLineSB.append("\t\t<Size SizeID=\"" + ps.getID() + "\"" + " Code=\"" + getTextToExport(ps.getCode()) + "\" />"+"\r\n");
					}

					// Appending to a String in the loop copies the whole document once per
					// product, so cost grows with the square of the product count.
					line += lineSB.toString() +
							sizeLineSB.toString() +
							"\t"+"</Sizes>"+"\r\n"+
							"\t"+"</Product>"+"\r\n";
				}
				line += "</Products>"+"\r\n";
				return line;
			}
			else {
				return "";
			}
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}		
	}


	/**
	 * 
	 * @param custID
	 * @param dateRoute
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void exportWearer (long custID, Date dateRoute) throws Exception {
		if (!BKLModuleActive) return;
		try {
			// The customer ID is part of the file name, so each customer exported in one run gets
			// its own Wearer file pair.
			String filename =  "Wearer_"+ String.valueOf(custID) +".xml";
			StringBuffer line = new StringBuffer("");
			try {
				if (isUsedZip()) {
					// The third argument is true for both formats; its meaning is defined in the
					// called methods.
					line = this.exportWearerZipXML(custID, dateRoute, true);
				} else {
					line = new StringBuffer (this.exportWearerXML(custID, dateRoute, true));
				}
			}
			catch (Exception e) {
				writeInLog(e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			if (line == null || line.toString().equals("")) return;
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
}
