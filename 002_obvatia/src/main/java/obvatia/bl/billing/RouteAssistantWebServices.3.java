package obvatia.bl.billing;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WearerFunction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service 
@Scope("prototype") 
public class RouteAssistantWebServices extends RouteAssistantEUWS {
	
	public StringBuffer exportSafetyChecksZipXML(@SuppressWarnings("rawtypes") ArrayList safetyChecks) throws ServerArchipelException{
		try{
			// Compact form uses ST/ED as tag delimiters and short element names. The TruckID
			// element is always written empty.
			StringBuffer line = new StringBuffer(ST + "SafetyChecks" + ED + ST + "TruckID/" + ED);
			
			@SuppressWarnings({ "rawtypes"})
			Iterator it = safetyChecks.iterator();
			SafetyCheck sc = null;
			while(it.hasNext()){
				sc = (SafetyCheck)it.next();
				// Ok and NM are always exported as "N", so every check starts out unanswered and
				// needing no maintenance.
				line.append(ST + "SafCk" + ED + ST + "Code" + ED + getTextToExport(sc.getCode()) + ST + "/Code" + ED + ST + "Des" + ED + 
							getTextToExport(sc.getDescription()) + ST + "/Des" + ED +
							ST + "Ok" + ED + "N" + ST + "/Ok" + ED + 
							ST + "NM" + ED + "N" + ST + "/NM" + ED + 
							ST + "/SafCk" + ED);
			}
			
			line.append(ST + "/SafetyChecks" + ED);
			
			return line;
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return null;
		}
	}		

	public String exportSafetyChecksXML(@SuppressWarnings("rawtypes") ArrayList safetyChecks) throws ServerArchipelException{
		try{
			String line = "";
			line = "<SafetyChecks>\r\n<TruckID></TruckID>\r\n";
			
			@SuppressWarnings({ "rawtypes"})
			Iterator it = safetyChecks.iterator();
			StringBuilder lineSB = new StringBuilder();
			while(it.hasNext()){
				SafetyCheck sc = (SafetyCheck)it.next();
				
				// Plain-XML twin of the compact form. Element names and order must stay in step
				// with exportSafetyChecksZipXML.
				lineSB.append("\t<SafetyCheck" +
							  ">\r\n\t\t<Code>" + getTextToExport(sc.getCode()) + "</Code>\r\n" +
							  "\t" + "\t" + 
							  "<Description>" + getTextToExport(sc.getDescription()) + "</Description>\r\n" + 
							  "\t" + "\t" + "<Ok>" + "N" + "</Ok>\r\n" + 
							  "\t" + "\t" + "<NeedMaintenance>" + "N" + "</NeedMaintenance>\r\n" + 
							  "\t" + "</SafetyCheck>\r\n");
			}
			
			line = line + lineSB.toString() + "</SafetyChecks>\r\n";
			
			return line;
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
			return "";
		}
	}
	
	public void exportCall(@SuppressWarnings("rawtypes") Contact call) throws ServerArchipelException{
		try{
			StringBuffer line=new StringBuffer("");
			
			// If building the XML throws, line stays empty and an empty Call file is still
			// registered. This differs from the department, function and locker exports, which
			// skip empty results.
			try{
				if(isUsedZip()){
					line = exportCallZipXML(call);
				}else{
					line = new StringBuffer(exportCallXML(call));
				}
			}catch(Exception e){
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				writeInLog(e.getMessage());
			}
			
			// xmlFileReturned holds alternating entries: a file name, then that file's content.
			// Callers rely on that pairing, so always add both, name first.
			xmlFileReturned.add("Call_" + call.getCallNumber() + ".xml");
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			writeInLog(ex.getMessage());
		}
	}

	public StringBuffer exportCallZipXML(@SuppressWarnings("rawtypes") Contact call) throws ServerArchipelException{
		try{
			// getContactCategory() is dereferenced without a check, so a contact with no category
			// ends in the catch block and returns null. A missing contact person just gives an
			// empty P element.
			StringBuffer line = new StringBuffer(ST + "Call" + ED + 
								   ST + "ND" + ED + sdf.format(call.getNewDate()) + ST + "/ND" + ED + 
								   ST + "P" + ED + (call.getContactPerson() == null ? "" : String.valueOf(call.getContactPerson().getContactPersonNumber())) + ST + "/P" + ED +  
								   ST + "Cat" + ED + getTextToExport(call.getContactCategory().getCode()) + ST + "/Cat" + ED + 
								   ST + "S" + ED + call.getStatus() + ST + "/S" + ED + 
								   ST + "N" + ED + getTextToExport(call.getContactNotes()) + ST + "/N" + ED + 
								   ST + "FN" + ED + getTextToExport(call.getFollowUpNotes()) + ST + "/FN" + ED + 
								   ST + "/Call" + ED);				

			return line;
		}catch(Exception ex){
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}	
	
	public String exportCallXML(@SuppressWarnings("rawtypes") Contact call) throws ServerArchipelException{
		try{
			String line = "";
			// Same fields and order as exportCallZipXML, with full element names and CRLF/tab
			// layout.
			line = "<Call>\r\n" +
					   "\t<NewDate>" + sdf.format(call.getNewDate()) + "</NewDate>\r\n" +
					   "\t" + "<Person>" + (call.getContactPerson() == null ? "" : String.valueOf(call.getContactPerson().getContactPersonNumber())) + "</Person>\r\n" +  
					   "\t" + "<Category>" + getTextToExport(call.getContactCategory().getCode()) + "</Category>\r\n" + 
					   "\t" + "<Status>" + call.getStatus() + "</Status>\r\n" + 
					   "\t" + "<Notes>" + getTextToExport(call.getContactNotes()) + "</Notes>\r\n" + 
					   "\t" + "<FollowupNotes>" + getTextToExport(call.getFollowUpNotes()) + "</FollowupNotes>\r\n" + 
					   "</Call>\r\n" ;
			
			return line;
		}catch(Exception ex){
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}
	
	@SuppressWarnings("unchecked")
	public void exportDepartment(long custID) throws ServerArchipelException{
		// When the BKL module is inactive, no department, function or locker data is exported.
		if(!BKLModuleActive) return;
		try{
			StringBuffer line=new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportDepartmentZipXML(custID, true); //crea file
				}else{
					line = new StringBuffer( exportDepartmentXML(custID, true) ); //crea file
				}
				
			}catch(Exception e){
				writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			// A null (compact form) or empty (plain form) result means nothing to export, so no
			// Department file is registered.
			if((line == null) || (line.toString().equals(""))) return;
			
			String filename = "Department_" + String.valueOf(custID) + ".xml";
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			writeInLog(ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	@SuppressWarnings("unchecked")
	public String exportDepartmentXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return "";
		try{
			String line = "";
			
			// With createFileYN true the output is a standalone file with a <Departments> root.
			// Otherwise it is a fragment tagged with the customer ID, meant to be embedded in
			// another document.
			if(createFileYN)
				line += "<Departments>\r\n";
			else
				line += "<DeptData CustID =\"" + custID + "\"" + ">" + "\r\n";
			

			String active = "";
			
			ArrayList departments = new ArrayList();
			try{
				// A failed lookup is only logged. departments stays an empty list, so the wrapper
				// is still produced.
				departments = pdDepartment.getInfoCollection(custID, false);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				writeInLog(ex.getMessage());
			}
			
			// An empty but non-null list still produces the wrapper with no Dept rows. Only a null
			// list yields "".
			if(departments != null){
				
				Iterator it = departments.iterator();
				StringBuilder lineSB = new StringBuilder();
				Department dept = null;
				
				while(it.hasNext()){
					dept = (Department)it.next();
					// Departments without a description are left out entirely, not exported with
					// an empty description.
					if(dept.getDescription() == null) continue;
					
					lineSB.append("\t<Dept>\r\n" + "\t\t<DeptID>" + dept.getID() + "</DeptID>\r\n" + 
								  "\t" + "\t" + "<Description>" + getTextToExport(dept.getDescription()) + "</Description>\r\n");
				
					// Active is exported as Y/N.
					active = (dept.isActive() ? "Y" : "N");
					
					lineSB.append("\t\t<Active>" + active + "</Active>\r\n" +
							"\t" + "</Dept>\r\n");
				}
				
				line += lineSB.toString();
				
				if(createFileYN){
					line += "</Departments>\r\n";
					return line;
				}else{
					line += "</DeptData>" + "\r\n";
					return line;
				}
			}else{
				return "";
			}
			
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}	
	
	@SuppressWarnings("unchecked")
	public StringBuffer exportDepartmentZipXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return null;
		try{
			StringBuffer line = new StringBuffer("");
			
			if(createFileYN)
				line.append(ST + "Departments" + ED);
			else
				line.append(ST + "DpD CustID =\"" + custID + "\"" + ED);
			
			try{
				StringBuffer lineDept = pdDepartment.getInfoPDACollection(custID);
				
				// A null collection from getInfoPDACollection makes the whole export null, so the
				// caller registers no file. If the call throws instead, the wrapper is still
				// returned with no rows.
				if(lineDept == null) return null;
				
				line.append(lineDept);
			}catch(Exception ex){
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			if(createFileYN)
				line.append(ST + "/Departments" + ED);
			else
				line.append(ST + "/DpD" + ED);
				
			return line;
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void exportFunction(long custID) throws ServerArchipelException{
		if(!BKLModuleActive) return;
		try{
			StringBuffer line = new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportFunctionZipXML(custID, true); //crea file
				}else{
					line = new StringBuffer( exportFunctionXML(custID, true) ); //crea file
				}
				
			}catch(Exception e){
				writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			if((line == null) || (line.toString().equals(""))) return;
			
			String filename = "Function_" + String.valueOf(custID) + ".xml";
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
	
	@SuppressWarnings("unchecked")
	public String exportFunctionXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return "";
		try{
			String line = "";
			
			if(createFileYN)
				line += "<Functions>\r\n";
			else
				line += "<FctData CustID =\"" + custID + "\"" + ">";
			
			
			ArrayList functions = new ArrayList();
			
			SelectionCriteria sc = new SelectionCriteria();
			// Restricts wearer functions to the given customer ID.
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			try{
				functions = pdWearerFunction.getShortCollection(sc);
			}catch(Exception ex){
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			// Unlike departments, an empty function list yields "" even when a file was requested,
			// so exportFunction writes no Function file.
			if((functions != null) && (functions.size() > 0)){
				Iterator it = functions.iterator();
				StringBuilder lineSB = new StringBuilder();
				WearerFunction wf = null;
				
				while(it.hasNext()){
					wf = (WearerFunction)it.next();
					if(wf.getDescription() == null) continue;
					lineSB.append("\t<Function>\r\n" + "\t\t<FunctionID>" + wf.getID() + "</FunctionID>\r\n" + 
								  "\t" + "\t" + "<Description>" + 
								  getTextToExport(wf.getDescription()) + "</Description>\r\n" + 
								  "\t" + "</Function>\r\n");
				}
				
				line += lineSB.toString();
				
				if(createFileYN){
					line += "</Functions>\r\n";
					return line;
				}else{
					line += "</FctData>";
					return line;
				}
			}else{
				return "";
			}
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return "";
		}
	}

	@SuppressWarnings("unchecked")
	public StringBuffer exportFunctionZipXML(long custID, boolean createFileYN) throws ServerArchipelException{
		if(!BKLModuleActive) return null;
		try{
			StringBuffer line = new StringBuffer("");
			
			if(createFileYN)
				line.append(ST + "Functions" + ED);
			else
				line.append(ST + "FctD CustID =\"" + custID + "\"" + ED);
			
			ArrayList functions = new ArrayList();
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer", 1, Long.valueOf(custID), 9);
			try{
				functions = pdWearerFunction.getShortCollection(sc);
			}catch(Exception ex){
				writeInLog(ex.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			// No functions gives null, which exportFunction treats as nothing to export.
			if((functions != null) && (functions.size() > 0)){
				Iterator it = functions.iterator();
				WearerFunction wf = null;
				
				while(it.hasNext()){
					wf = (WearerFunction)it.next();
					if(wf.getDescription() == null) continue;
					// The compact form puts ID and description in attributes of one self-closing
					// element, rather than in child elements.
					line.append(ST + 
					 			  "Fun I=\"" + wf.getID() + "\" " + 
							  	  "D=\"" + getTextToExport(wf.getDescription()) + "\" " + 
							  	  "/" +  ED);
				}
				
				if(createFileYN)
					line.append(ST + "/Functions" + ED);
				else
					line.append(ST + "/FctD" + ED);
				
				// The list is cleared and dropped before returning. The caller only receives the
				// built buffer.
				functions.clear();
				functions = null;
				return line;
			}else{
				return null;
			}
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}	
	
	@SuppressWarnings("unchecked")
	public void exportLocker(long custID) throws ServerArchipelException{
		if(!BKLModuleActive) return;
		try{
			StringBuffer line=new StringBuffer("");
			
			try{
				if(isUsedZip()){
					line = exportLockerZipXML(custID, true); //crea file
				}else{
					line = new StringBuffer( exportLockerXML(custID, true) ); //crea file
				}
				
			}catch(Exception e){
				writeInLog(e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			// Same rule as departments: null or empty output registers no Locker file.
			if((line == null) || (line.toString().equals(""))) return;
			
			String filename = "Locker_" + String.valueOf(custID) + ".xml";
			xmlFileReturned.add(filename);
			xmlFileReturned.add(line.toString());
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}

}
