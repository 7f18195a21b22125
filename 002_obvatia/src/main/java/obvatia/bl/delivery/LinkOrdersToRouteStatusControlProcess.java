/*
 * Links work orders to the stops of the route controls whose IDs are given. The callback-facing
 * startProcess wraps the callback in a logging proxy and calls the worker overload, which writes a
 * header, loads the stops through pdStop and, for each stop, fetches matching orders through
 * pdWorkOrder, copies the stop's route data onto each order and stores it. Every result line goes
 * through showMessage, which feeds both the proxy and an optional FileWriter. pdStop and
 * pdWorkOrder are used without null checks, so they must be set before startProcess runs.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * <b>This class is the link between the WorkOrders (the orders) and the RouteControls (the routes launched),
 * called with the IDs of the launched routes.</b> 
 */

@Service
@Scope(value="prototype")
public class LinkOrdersToRouteStatusControlProcess implements MethodObject{
	/**
	 * Passed to the logging proxy as its file prefix and also used by createLogFile to build the
	 * log file name.
	 */
	private static final String LOG_FILE_NAME_PREFIX = "LinkOrdersToRouteStatusControl";
	
	/**
	 * Appended by addToLog after every message and embedded inside some messages so that one
	 * message spans two lines.
	 */
	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String SPACE = " ";
	private static final String TAB = "\t";
	private static final char DASH = '-';
	
	
	private ABSResourceBundle res;
	/**
	 * Captured once when the instance is built; it supplies the language for the bundle, the user
	 * name for the header and the argument to endProcess.
	 */
	private Session session = AppServer.getCurrentSession();
	
	private IPDStop pdStop;
	private IPDWorkOrder pdWorkOrder;
	
	public LinkOrdersToRouteStatusControlProcess() throws ServerArchipelException {
		super();
		// Messages come from a bundle picked by the session's current language code, so every
		// label in the output follows that language.
		res =ABSResourceBundle.getBundle("LinkOrdersToRouteStatusControlProcess_Res",ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
	}
	
	/**
	 * Method that will start the link Orders to RouteStatusControl process.
	 * 
	 * @param pl. The CallbackObject to update UI progress
	 * @param routeStatusControlIDs. The routeStatusControl to link routes. Can be null.
	 * @param dialogCode
	 * @throws ServerArchipelException
	 */
	public void startProcess(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode) throws ServerArchipelException{
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		// Stays null in this flow, so showMessage skips its file branch and messages reach only
		// the proxy.
		FileWriter logProcessing = null; //no log file is written

		try{
			if(pl != null){
				// A proxy exists only when a callback is given; the worker overload and
				// showMessage check for null before each use.
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, LOG_FILE_NAME_PREFIX, session,true);
				proxyPL.startProcess();
			}else{
				proxyPL = null;
			}
			startProcess(proxyPL, logProcessing, routeStatusControlIDs);
		}catch(Exception ex){
			// Exceptions from the worker are handed to the handler here and are not rethrown to
			// the caller.
			ExceptionHandlerServer.handle(ex);
		}finally{
			// Running endProcess in finally closes the proxy even when the worker threw.
			if(proxyPL != null){
				proxyPL.endProcess(session);
			}
		}
	}
	
	/**
	 * Method for writing initial info of the process.
	 *
	 * @param proxyPL
	 * @param logProcessing
	 * @param routeStatusControlIDs
	 *
	 */
	private void writeSelectionInfo(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, ArrayList routeStatusControlIDs){
		
		showMessage(logProcessing, proxyPL, res.getString("msgProcessTitle"));
		showMessage(logProcessing, proxyPL, SPACE);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH:mm:ss");
		showMessage(logProcessing, proxyPL, res.getString("msgStartDateTime") + SPACE 
					+ sdf.format(new Timestamp(System.currentTimeMillis())));

		showMessage(logProcessing, proxyPL, res.getString("msgUser") + SPACE 
							+session.getSysUserProfile().getName());
		showMessage(logProcessing, proxyPL, SPACE);
		
		showMessage(logProcessing, proxyPL, res.getString("msgSelectedRoutes"));
		// IDs are cast to Long, so the list must hold only Long values.
		if(routeStatusControlIDs != null && routeStatusControlIDs.size() > 0){
			StringBuilder line = new StringBuilder("");
			ArrayList lines = new ArrayList();
			Iterator itRoute = routeStatusControlIDs.iterator();
			while(itRoute.hasNext()){
				line = new StringBuilder("");
				// The length check comes before each append, so a line can pass 80 characters;
				// with 7-character entries such as "12345, " the loop appends at 77 and stops at
				// 84.
				while(line.length() < 80 && itRoute.hasNext()){
					ABSUtil.concatenateStringsToStringBuilder(line, new String[]{String.valueOf(((Long)itRoute.next()).longValue()), ",", SPACE});
				}
				lines.add(line);
			}
			itRoute = null;
			for(int i=0; i< lines.size(); i++){
				line = (StringBuilder)lines.get(i);
				// Trimming drops the trailing space, leaving the comma as the last character, so
				// for "1, 2, " the trim gives "1, 2," and the cut below yields "1, 2".
				line = new StringBuilder(line.toString().trim());
				if(i==lines.size()-1){
					//drop the trailing comma of the last line
					line.setLength(line.length() - 1);
				}
				showMessage(logProcessing, proxyPL, line.toString());
			}
		}
		showMessage(logProcessing, proxyPL, SPACE);
	}
	
	/**
	 * Method that will exercise the link Orders to RouteStatusControl process.
	 * 
	 * @param proxyPL. The CallbackObject to update UI progress
	 * @param logProcessing. The log file to write progress, or error info. 
	 * @throws Exception
	 */
	public void startProcess(ProxyCallbackProgressListenerWithLogger proxyPL, FileWriter logProcessing, ArrayList routeStatusControlIDs) throws Exception{
		
		writeSelectionInfo(proxyPL, logProcessing, routeStatusControlIDs);
		
		// A route header is printed whenever a stop's route control ID differs from the previous
		// one, so the output is grouped only if stops of one route control come together in this
		// list.
		ArrayList stops = pdStop.getStopsForLinkOrdersToRouteControl(routeStatusControlIDs);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		String order = null;
		if(stops != null && stops.size() > 0){//will link the orders to each stop
			if(proxyPL != null){
				// One bar unit per stop; subunits are reset per stop to that stop's order count.
				proxyPL.setNoOfUnitsBar(stops.size());
			}
			Stop stop = null;
			Stop stopToProcess = null;
			ArrayList orders = null; 
			Iterator ordersIt = null;
			WorkOrder wo = null;
			// -1 makes the first stop always print its route header.
			long prevRscId = -1;
			Iterator stopIt = stops.iterator();
			while(stopIt.hasNext()){
				stop = (Stop)stopIt.next();
				if(stop.getRouteControl().getID() != prevRscId){
					showMessage(logProcessing, proxyPL, SPACE);
					showMessage(logProcessing, proxyPL, res.getString("msgDrivingDate") + SPACE + sdf.format(stop.getRouteControl().getDrivingDate()) + SPACE 
							+ res.getString("msgRoute") + SPACE + stop.getRouteControl().getRoute().getRouteNumber() + SPACE 
							+ stop.getRouteControl().getRoute().getDescription());
					prevRscId = stop.getRouteControl().getID();
				}
				// For status 3, orders are searched with the route and driving date of the stop
				// found below, but they are still linked to the original stop.
				if(stop.getStatus() == 3){
					//the stop was moved: take the linked moved stop
					stopToProcess = pdStop.getMoveOutStopForLinkOrdersToRouteStatusControl(stop.getID());
					if(stopToProcess == null){//shouldn't have happened but - just in case...
						showMessage(logProcessing, proxyPL, TAB + res.getString("msgStop") + SPACE + stop.getStopNumber() +  SPACE 
						+ res.getString("msgCustomer") + SPACE + stop.getCustomer().getNumber() + SPACE 
						+ stop.getCustomer().getName() + CRLF + TAB + res.getString("msgNoMovedStopFound"), true);
						// Skipping here also skips the stop's iterator removal and bar increment.
						continue;
					}
					showMessage(logProcessing, proxyPL, TAB + res.getString("msgStop") + SPACE + stop.getStopNumber() +  SPACE 
							+ res.getString("msgCustomer") + SPACE + stop.getCustomer().getNumber() + SPACE 
							+ stop.getCustomer().getName()+ CRLF + TAB 
							+ "(" + res.getString("movedInFrom") + SPACE 
							+ res.getString("msgDrivingDate") + SPACE + sdf.format(stopToProcess.getRouteControl().getDrivingDate()) + SPACE 
							+ res.getString("msgRoute") + SPACE + stopToProcess.getRouteControl().getRoute().getRouteNumber() + SPACE 
							+ res.getString("msgStop") + SPACE + stopToProcess.getStopNumber() + ")");
				}
				else{
					stopToProcess = stop;
					showMessage(logProcessing, proxyPL, TAB + res.getString("msgStop") + SPACE + stop.getStopNumber() +  SPACE 
							+ res.getString("msgCustomer") + SPACE + stop.getCustomer().getNumber() + SPACE 
							+ stop.getCustomer().getName());
				}
				// -1 is passed when the stop has no delivery point.
				long delPointID = -1;
				if(stop.getDeliveryPoint() != null){
					delPointID = stop.getDeliveryPoint().getID();
				}
				
				// Customer and delivery point come from the stop itself, while route and driving
				// date come from stopToProcess, which differ only for status 3.
				orders = pdWorkOrder.getAllOrdersToLinkToRouteStatusControl(
						stop.getCustomer().getID(), 
						delPointID, 
						stopToProcess.getRouteControl().getRoute().getID(),
						stopToProcess.getRouteControl().getDrivingDate());
				
				if(orders != null && orders.size() > 0){
					if(proxyPL != null){
						proxyPL.setNoOfSubunitsBar(orders.size());
					}
					ordersIt = orders.iterator();
					while(ordersIt.hasNext()){
						wo = (WorkOrder)ordersIt.next();
						// All link fields are copied from stop, not stopToProcess, so moved stops
						// keep their own route control.
						wo.setRouteControl(stop.getRouteControl());
						wo.setStop(stop);
						wo.setStopNumber(stop.getStopNumber());
						wo.setRoute(stop.getRouteControl().getRoute());
						wo.setRouteStop(stop.getRouteStop());
						order = "";
						// Origins other than 6, 10 and 11 leave the label empty, so the message
						// starts with the order number.
						switch(wo.getOrigin()){
						case 6:
							order = res.getString("msgSalesNote");
							break;
						case 10:
							order = res.getString("msgMountingOrder");
							break;
						case 11:
							order = res.getString("msgDismountingOrder");
							break;
						}
						try{
							// Each order is stored on its own; a failure is logged and reported,
							// and the loop goes on with the next order.
							pdWorkOrder.store(wo);
							showMessage(logProcessing, proxyPL, TAB + TAB + order + SPACE + wo.getWorkOrderNumber() + SPACE +
									res.getString("msgWasLinkedTo") + SPACE + res.getString("msgRoute2") + SPACE + 
									wo.getRoute().getRouteNumber() + res.getString("msgStop2") + SPACE + wo.getStopNumber().intValue());
						}catch(Exception e){
							ExceptionHandlerServer.handleWithLogOnly(e, "");
							showMessage(logProcessing, proxyPL, TAB + TAB + res.getString("msgCouldNotLink") + SPACE + order + SPACE + 
									wo.getWorkOrderNumber() + SPACE + res.getString("msgRoute2") + SPACE + 
									wo.getRoute().getRouteNumber() + res.getString("msgStop2") + SPACE + wo.getStopNumber().intValue());
							// The error detail line is added only when the exception carries a
							// non-blank message.
							if(e != null && e.getMessage() != null && !"".equals(e.getMessage().trim())){
								showMessage(logProcessing, proxyPL, TAB + TAB + e.getMessage(), true);
							}
						}
						// Each processed order is removed from the list returned by the lookup
						// through its iterator.
						ordersIt.remove();
						if(proxyPL != null){
							proxyPL.incrementSubUnitsBar();
						}
					}
				}else{
					showMessage(logProcessing, proxyPL, TAB + TAB + res.getString("msgNoOrdersFoundForStop"));
				}
				// Processed stops are likewise removed from the stops list.
				stopIt.remove();
				if(proxyPL != null){
					proxyPL.incrementBar();
				}
			}
			// This adds one increment beyond the per-stop increments after the loop ends.
			if(proxyPL != null){
				proxyPL.incrementBar();
			}
		}else{
			// With no stops, the bar is set to one unit and filled so the progress still
			// completes.
			showMessage(logProcessing, proxyPL, TAB + res.getString("msgStopsFound"));
			if(proxyPL != null){
				proxyPL.setNoOfUnitsBar(1);
				proxyPL.incrementBar();
			}
		}
	}
	
	/**
	 * Method for creating the log file.
	 *
	 * @return
	 *
	 */
	private File createLogFile(){
		Calendar cal = Calendar.getInstance();
		// Minute resolution means two runs in the same minute produce the same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		String fileName = LOG_FILE_NAME_PREFIX+"_"+logMask+".log";
		String folder = ABSFolders.getInstance().getLogFolder()+ File.separatorChar +"processes";
		// The processes folder is created under the log folder before the File is built.
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);		
	}
	
	/**
	 * Method for closing the log file.
	 *
	 * @param fw
	 *
	 */
	private void closeLog(FileWriter fw){
		try {
			// A null writer is skipped; close failures are logged and not thrown.
			if(fw != null){
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("cannotCloseLogFile"));
		}
	}
	
	/**
	 * Method for writing a string into both the log file, and the callback listener.
	 *
	 * @param fw
	 * @param proxyPL
	 * @param message
	 *
	 */
	private void showMessage(FileWriter fw, ProxyCallbackProgressListener proxyPL, String message){
		// Delegates as a normal, non-error message.
		showMessage(fw, proxyPL, message, false);
	}
	
	/**
	 * Method for writing a string into both the log file, and the callback listener.
	 *
	 * @param fw
	 * @param proxyPL
	 * @param message
	 *
	 */
	private void showMessage(FileWriter fw, ProxyCallbackProgressListener proxyPL, String message, boolean isError){
		// The proxy receives errors and normal messages through different calls, while the file
		// gets the same text either way.
		if(proxyPL != null){
			if(isError){
				proxyPL.setErrorMessage(message);
			}else{
				proxyPL.setMessage(message);
			}
		}
		if(fw != null){
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				// A write failure is only logged; the proxy has already received the message.
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}
	
	/**
	 * Method for writing a string into the log file.
	 *
	 * @param fw
	 * @param message
	 * @throws IOException
	 *
	 */
	private void addToLog(FileWriter fw, String message) throws IOException{
		// Every entry ends with CRLF regardless of the platform's line separator.
		fw.write(message + CRLF);
	}

}
