package obvatia.bl.billing;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

	/**
	 * Only when the BKL module is active, builds the emblem-template export for one customer and
	 * appends two entries to xmlFileReturned: the file name, then the XML content. Errors are
	 * logged, not rethrown.
	 */
	public void exportEmblemTemplate(long custID) throws ServerArchipelException {
		if (!BKLModuleActive) {
			return;
		}
		try {
			StringBuffer line = new StringBuffer();
			try {
				if (this.isUsedZip())
					line = exportEmblemTemplateZipXML(custID, true);
				else
					line = new StringBuffer(exportEmblemTemplateXML(custID, true));
			} catch (Exception e) {
				this.writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			// The ZIP builder returns null when the module is off, the template data is null, or
			// an error occurs, and nothing is exported then. The plain builder returns "" instead,
			// which is not caught here, so an entry with empty content is still added.
			if (line == null) {
				return;
			}
			String filename = "EmblemTemplate_" + String.valueOf(custID) + ".xml";
			// Name and content are always added as a consecutive pair, so the list alternates file
			// name and file content.
			this.xmlFileReturned.add(filename);
			this.xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		
	}

	/**
	 * exportLockerXML
	 * Exportar una coleccion de lockers en formato XML
	 *
	 * @param custID
	 * @return String
	 */
	public String exportLockerXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// With createFileYN the output is a standalone document with a <Lockers> root; otherwise
		// it is a <LockerData CustID="..."> fragment. An inactive module, no matching lockers or
		// any error all give "", so callers cannot tell these cases apart.
		if (!BKLModuleActive) {
			return "";
		}
		try {
			String line;
			if (createFileYN) {
				line = "<Lockers>" + "\r\n";
			}
			else {
				line = "<LockerData CustID =\"" + custID + "\"" + ">" + "\r\n";
			}
			SelectionCriteria sc = new SelectionCriteria();
			// Only lockers of this customer with lockerStatus 1 are exported.
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			sc.addCondition("lockerStatus", 1, Integer.valueOf(1), 9);
			ArrayList lockers = this.pdLocker.getCollection(sc);
			if ((lockers == null) || (lockers.size() <= 0)) {
				return "";
			}
			Iterator it = lockers.iterator();
			StringBuilder lineSB = new StringBuilder();
			while (it.hasNext()) {
				Locker locker = (Locker)it.next();
		        // Bank and locker text go through getTextToExport before they are placed between
		        // XML tags.
		        lineSB.append("\t<Locker>" + "\r\n" + "\t" + "\t" + "<LockerID>" + locker.getID() + "</LockerID>" + "\r\n" + "\t" + "\t" + "<Bank>" + this.getTextToExport(locker.getBank()) + "</Bank>" + "\r\n" + "\t" + "\t" + "<Locker>" + this.getTextToExport(locker.getLocker()) + "</Locker>" + "\r\n" + "\t" + "</Locker>" + "\r\n");
			}
			line = line + lineSB.toString();

			if (createFileYN) {
				line += "</Lockers>" + "\r\n";
			}
			else {
				line += "</LockerData>" + "\r\n";
			}

			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return "";
	}

	/**
	 * exportLockerZipXML
	 * Exportar una coleccion de lockers en formato XML optimizado basado en ZIP
	 *
	 * @param custID
	 * @return StringBuffer
	 */
	public StringBuffer exportLockerZipXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// This is the compact form of exportLockerXML: short tag names (LkD, Lok) and attributes
		// I, B and L instead of child elements, with ST and ED wrapping each tag. It returns null
		// where the plain form returns "".
		if (!BKLModuleActive) {
			return null;
		}
		try {
			StringBuffer line = new StringBuffer();
			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "Lockers" + IRouteAssistantBasicWebServices.ED);
			}
			else {
				line.append(IRouteAssistantBasicWebServices.ST + "LkD CustID =\"" + custID + "\"" + IRouteAssistantBasicWebServices.ED);
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			sc.addCondition("lockerStatus", 1, Integer.valueOf(1), 9);
			ArrayList lockers = this.pdLocker.getCollection(sc);
			if ((lockers == null) || (lockers.size() <= 0)) {
				return null;
			}
			Iterator it = lockers.iterator();
			Locker locker = null;
			while (it.hasNext()) {
				locker = (Locker)it.next();
				line.append(IRouteAssistantBasicWebServices.ST + "Lok I=\"" + locker.getID() + "\" " + "B=\"" + this.getTextToExport(locker.getBank()) + "\" " + "L=\"" + this.getTextToExport(locker.getLocker()) + "\" " + "/" + IRouteAssistantBasicWebServices.ED);
			}
			// The locker list is no longer needed once the buffer is built.
			lockers.clear();
			lockers = null;
			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "Lockers" + IRouteAssistantBasicWebServices.ED);
			} else {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "LkD" + IRouteAssistantBasicWebServices.ED);
			}
			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}

	/**
	 * exportEmblemTemplateZipXML
	 * Exportar una coleccion de templateEmblem en formato XML optimizado basado en ZIP
	 *
	 * @param custID
	 * @return StringBuffer
	 * @throws ServerArchipelException
	 */
	public StringBuffer exportEmblemTemplateZipXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// If getPDACollection throws, the error is logged and the wrapper is still closed, so an
		// empty root element is returned. A null result instead makes the whole call return null.
		if (!BKLModuleActive) {
			return null;
		}
		try {
			StringBuffer line = new StringBuffer();
			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "EmblemTemplates" + IRouteAssistantBasicWebServices.ED);
			}
			else {
				line.append(IRouteAssistantBasicWebServices.ST + "EmbTD CustID =\"" + custID + "\"" + IRouteAssistantBasicWebServices.ED);
			}
			try {
				StringBuffer lineEmb = this.pdEmblemTemplate.getPDACollection(custID);
				if  (lineEmb == null) {
					return null;
				}
                line.append(lineEmb);
			} catch (Exception ex) {
				this.writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			if (createFileYN) {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "EmblemTemplates" + IRouteAssistantBasicWebServices.ED);
			}
			else {
				line.append(IRouteAssistantBasicWebServices.ST + "/" + "EmbTD" + IRouteAssistantBasicWebServices.ED);
			}
			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return null;
	}
	
	/**
	 * exportEmblemTemplateXML
	 * Exportar una coleccion de templateEmblem en formato XML
	 */
	public String exportEmblemTemplateXML(long custID, boolean createFileYN) throws ServerArchipelException {
		// Templates with a null description are skipped. Active is written as Y or N. If the
		// lookup throws, the list stays empty and "" is returned.
		if (!BKLModuleActive) {
			return "";
		}
		try {
			String line;
			if (createFileYN) {
				line = "<EmblemTemplates>" + "\r\n";
			}
			else {
				line = "<EmblemTmpData CustID =\"" + custID + "\"" + ">" + "\r\n";
			}
			String active = "";
			ArrayList emblemTemplates = new ArrayList();
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			try {
				emblemTemplates = this.pdEmblemTemplate.getInfoCollection(sc);
			} catch (Exception ex) {
				this.writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}

			if ((emblemTemplates == null) || (emblemTemplates.size() <= 0)) {
				return "";
			}
			Iterator it = emblemTemplates.iterator();
			StringBuilder lineSB = new StringBuilder();
			while (it.hasNext()) {
				EmblemTemplate emblem = (EmblemTemplate)it.next();
		        if (emblem.getDescription() == null) {
		            continue;
		        }
		        lineSB.append("\t<EmblemTemplate>" + "\r\n" + "\t" + "\t" + "<EmblemTemplateID>" + emblem.getID() + "</EmblemTemplateID>" + "\r\n" + "\t" + "\t" + "<Description>" + this.getTextToExport(emblem.getDescription()) + "</Description>" + "\r\n");
		        active = emblem.isActive() ? "Y" : "N";
		        lineSB.append("\t\t<Active>" + active + "</Active>" + "\r\n" + "\t" + "</EmblemTemplate>" + "\r\n");
			}
			line = line + lineSB.toString();

			if (createFileYN) {
				line += "</EmblemTemplates>" + "\r\n";
			}
			else {
				line += "</EmblemTmpData>" + "\r\n";
			}

			return line;
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return "";
	}
	
	
	/**
	 * The file name uses the invoice number, for example Inv_1234.xml. Nothing is added when the
	 * builder gives null or an empty string, which differs from exportEmblemTemplate. Errors are
	 * only logged, despite the throws clause.
	 */
	public void exportInvoice(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges) throws Exception {
		try {
			StringBuffer line = new StringBuffer("");
			try {
				if (this.isUsedZip())
					line = exportInvoiceZipXML(invoiceHeader, invoiceSpecialCharges, true);
				else {
					line = new StringBuffer(exportInvoiceXML(invoiceHeader, invoiceSpecialCharges, true));
				}
			} catch (Exception ex) {
				// This uses the single-argument writeInLog overload, unlike the level-3 calls
				// elsewhere.
				this.writeInLog(ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			if (
				(line == null) ||
				(line.toString().equals(""))
			){
				return;
			}
			this.xmlFileReturned.add("Inv_" + invoiceHeader.getInvoiceNumber() + ".xml");
			this.xmlFileReturned.add(line.toString());
		} catch (Exception ex) {
			this.writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		
	}
}
