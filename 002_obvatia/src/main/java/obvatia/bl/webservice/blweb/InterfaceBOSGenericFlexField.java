/*
 * Looks up and checks the records that flex-field web-service requests refer to: a dialog by code,
 * a characteristics template within a dialog, and a characteristic within a dialog. Each lookup
 * turns failures into ABSWebServiceException codes the same way. Service errors pass through
 * unchanged, and any other error becomes ABS999, logged unless levelLog is 2. The FLEXFIELDS
 * module flag is read once after construction.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.garment.IPDCharacteristic;
import obvatia.dal.garment.IPDCharacteristicPredefValue;
import obvatia.dal.garment.IPDCharacteristicsTemplate;
import obvatia.dal.garment.IPDCharacteristicsTemplateLine;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSGenericFlexField extends InterfaceBOSGenericWebSrv {

	/**
	 * Data-access objects for the validation helpers; of these, only pdCharacteristicsTemplate and
	 * pdCharacteristic are used by the methods shown here.
	 */
	protected IPDCharacteristic pdCharacteristic;
	protected IPDCharacteristicsTemplate pdCharacteristicsTemplate;
	protected IPDCharacteristicsTemplateLine pdCharacteristicTemplateLine;
	protected IPDCharacteristicPredefValue pdCharacteristicPredefValue;
	protected IPDDialogFlexFields pdDialogFlexFields;

	/**
	 * Stays false until initialize runs, and also when the module check fails.
	 */
	protected boolean hasFLEXFIELDS = false;

	protected final static int MAX_DEFAULT_STRING_VALUE_LENGTH = 99;
	protected final static int MAX_FLEX_FIELD_GROUP_CODE_LENGTH = 12;

	@PostConstruct
	private void initialize(){
		try {
			// Any exception from this chain, for example no current business unit or plant, is
			// swallowed and the module is treated as absent rather than failing construction.
			hasFLEXFIELDS= AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
		} catch (Exception e){
			hasFLEXFIELDS = false;
		}
	} 

	protected Dialogs validateDialog(String dialogCode) throws ABSWebServiceException {
		Dialogs dialog = null;
		try {
			dialog = pdDialogs.getDialogForCode(dialogCode);     
			if (dialog == null) {
				// FLX001 means no dialog has this code, and FLX007 means the dialog exists but is
				// not marked for flex fields; the null check must come first so isFlexFields is
				// not called on null.
				throw new ABSWebServiceException ("FLX001");
			}
			if (!dialog.isFlexFields()) {
				throw new ABSWebServiceException ("FLX007");
			}
		} catch (Exception ex) { 
			// Service errors always pass through unchanged. Other errors become ABS999, and are
			// logged unless levelLog is 2.
			if (levelLog == 2 || ex instanceof ABSWebServiceException ){
		    	if (ex instanceof ABSWebServiceException){
		    		throw (ABSWebServiceException)ex;
		    	}
		    	throw new ABSWebServiceException("ABS999");
		      } else {
		    	  ExceptionHandlerServer.handleWithLogOnly(ex, "");
		    	  throw new ABSWebServiceException("ABS999");
		      }
		}
		return dialog;
	}

	protected CharacteristicsTemplate validateCharacteristicTemplate(String characteristicTemplateCode, long dialogID) throws ABSWebServiceException {
		CharacteristicsTemplate characteristicsTemplate = null;
		try {
			
			// The result is not checked for null here, so a code with no template in this dialog
			// reaches the caller as null rather than as an error code.
			characteristicsTemplate = pdCharacteristicsTemplate.getCharacteristicsTemplateForCodeAndDialog(characteristicTemplateCode, dialogID);
			
		} catch (Exception ex) { 
			if (levelLog == 2 || ex instanceof ABSWebServiceException ){
		    	if (ex instanceof ABSWebServiceException){
		    		throw (ABSWebServiceException)ex;
		    	}
		    	throw new ABSWebServiceException("ABS999");
		      } else {
		    	  ExceptionHandlerServer.handleWithLogOnly(ex, "");
		    	  throw new ABSWebServiceException("ABS999");
		      }
		}
		return characteristicsTemplate;
	}

	protected Characteristic validateCharacteristicOfDialog(String characteristicCode,  Dialogs dialog) throws ABSWebServiceException {
		Characteristic characteristic = null;
		try {
			long characteristicID = -1;
			try {
				// The characteristic code is looked up only among characteristics of the given
				// dialog, so the same code under another dialog is not found.
				characteristicID = HelperService.getIDByCode( "CHARACTERISTIC", "CHARACTERISTIC_ID", "CODE", 
						characteristicCode, "DIALOG_ID", dialog.getID());
			} catch (ExhaustedResultSetException  e) {
				// An empty result is logged and then treated as not found, so the method returns
				// null instead of throwing.
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				characteristicID = -1;
			}
			// Only a positive ID counts as found; the characteristic is then filled by loadInfo
			// followed by loadCharacteristicDetails.
			if (characteristicID > 0){
				characteristic = new Characteristic(characteristicID);
				pdCharacteristic.loadInfo(characteristic);
				pdCharacteristic.loadCharacteristicDetails(characteristic, false);
			}
	
		} catch (Exception ex) { 
			if (levelLog == 2 || ex instanceof ABSWebServiceException ){
		    	if (ex instanceof ABSWebServiceException){
		    		throw (ABSWebServiceException)ex;
		    	}
		    	throw new ABSWebServiceException("ABS999");
		      } else {
		    	  ExceptionHandlerServer.handleWithLogOnly(ex, "");
		    	  throw new ABSWebServiceException("ABS999");
		      }
		}
		return characteristic;
	}

	
}
