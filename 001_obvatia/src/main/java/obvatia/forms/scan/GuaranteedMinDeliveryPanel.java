/*
 * Builds and fills a set of read-only text panes that tell a checkpoint scanner where a scanned
 * item goes when the GUARANTEEDMINIMUMDELIVERY module is active for the current business unit's
 * plant. initialize() reads the module flag and creates the panes, jbInit() colours them and nests
 * them in a fading label, addToPanel() places that label, and mapObjectToPanel() fills the panes
 * on each scan, so calls must come in that order. When the module flag is false, every public
 * method except isPutOnShelf() returns at once and the panes stay null, so isPutOnShelf() stays
 * false.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.DeliveryLoad;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Panel to show delivery load code and sequence nr for GuaranteedMinimumDelivery
 */
public class GuaranteedMinDeliveryPanel extends JPanel {
	
    /**
     * Shows characters 11 to 22 of the delivery load code. All panes below are created in
     * initialize() and stay null while the module is off.
     */
    private JTextPane txtDeliveryLoadCode;
    private JTextPane txtSequenceNr;
    /**
     * Shows the lot part of the load code with the same 40-point paragraph style as
     * txtDeliveryLoadCode.
     */
    private JTextPane txtLotNr;
    /**
     * Holds either the load code from character 23 on, or a pool or put-on-shelf label. Every
     * branch of mapObjectToPanel() sets it, which is why it is not cleared there.
     */
    private JTextPane txtDeliveryPointCode;
    /**
     * Created in jbInit() to wrap all panes and placed by addToPanel(), so it is null until
     * jbInit() has run.
     */
    private JABSFaddingLabel msgDeliveryLoadCodePanel;
    /**
     * Read once by initModules() and stays false if the server lookup fails.
     */
    private boolean hasGuaranteedMinimumDelivery; //if has module guaranteedMinimumDelivery

	//reason why the item is put on shelf
    private JTextPane txtReason; 
    
    /**
     * Reset to false on each mapObjectToPanel() call and set true only in the stay 40,
     * enough-on-load and not-requested branches; pool items leave it false.
     */
    private boolean putOnShelf; //indicates whether the item will be put on shelf
    
	//resource bundle to fetch labels
	private ABSResourceBundle res = ABSResourceBundle.getBundle("CheckPointScan_Res");

	/**
	 * Looks up the item, then a delivery load by item id, then one by wearer inventory. A found
	 * code is split at fixed offsets: for a 26-character code, characters 0-8 give the lot number,
	 * 9-10 the sequence, 11-22 the load code and 23-25 the delivery point. A code shorter than 23
	 * characters makes substring throw, and that exception, like server errors, reaches the
	 * caller.
	 */
	public void mapObjectToPanel(UniqueItemScanInfo uniqueItemScanInfo) throws Exception{
	
		//module is not active
		if(!hasGuaranteedMinimumDelivery)
			return;

			//reset text fields
		txtDeliveryLoadCode.setText("");
		txtSequenceNr.setText("");
		txtLotNr.setText("");
		txtReason.setText("");
		putOnShelf = false;
		
		// Pool items get only the pool label, and no server lookup is made for them.
		if(uniqueItemScanInfo.isPoolItem()){
			txtDeliveryPointCode.setText(res.getString("txtPool"));
		}else{
			// Non-pool items are fetched by id so that their stay and wearer inventory can be
			// checked.
			UniqueItem uniqueItem =ProxyAppServer.getInstance().getScanMgr().getUniqueItem(uniqueItemScanInfo.getId());
			
			if(uniqueItem.getStay().getStayNr() == 40){
				//item in stay 40 -> put on shelf
				putOnShelf=true;
				txtDeliveryPointCode.setText(res.getString("txtPutOnShelf"));
			}else{
				//try to get delivery load out of delivery lot
				DeliveryLoad dl =ProxyAppServer.getInstance().getScanMgr().getDeliveryLoadForCheckPointScan(uniqueItem!=null?uniqueItem.getID():-1);
				
				if(dl != null){
					//delivery lot found
					txtLotNr.setText(res.getString("txtLotNr") + ": " + dl.getCode().substring(0, 9));
					txtSequenceNr.setText(dl.getCode().substring(9, 11));
					txtDeliveryLoadCode.setText(dl.getCode().substring(11,23));
					txtDeliveryPointCode.setText(dl.getCode().substring(23));
				}else{
					//try to get Deliveryloads for wearer inventory
					dl =ProxyAppServer.getInstance().getScanMgr().getDeliveryLoadForCheckPointScanWI(((UniqueItemNonPool)uniqueItem).getWearerInventory()!=null?((UniqueItemNonPool)uniqueItem).getWearerInventory().getID():-1);
					
					if(dl != null){
						//delivery load found for the wearer inventory
						if(ProxyAppServer.getInstance().getScanMgr().hasEnoughOnDeliveryLoad(((UniqueItemNonPool)uniqueItem).getWearerInventory()!=null?((UniqueItemNonPool)uniqueItem).getWearerInventory().getID():-1,uniqueItem!=null?uniqueItem.getID():-1)){
							putOnShelf=true;
							txtDeliveryPointCode.setText(res.getString("txtPutOnShelf"));
							txtReason.setText(res.getString("txtEnoughOnDeliveryLot"));
						}else{
							txtLotNr.setText(res.getString("txtLotNr")+ ": "+dl.getCode().substring(0, 9));
							txtSequenceNr.setText(dl.getCode().substring(9, 11));
							txtDeliveryLoadCode.setText(dl.getCode().substring(11,23));
							txtDeliveryPointCode.setText(dl.getCode().substring(23));
						}
					}else{
						//not requested in any deliveryLoad -> put on shelf
						putOnShelf=true;
						txtDeliveryPointCode.setText(res.getString("txtPutOnShelf"));
						txtReason.setText(res.getString("txtNotRequested"));
					}
				}
			}
		}
			

			
	}

	
	public boolean isPutOnShelf() {
		return putOnShelf;
	}


	/***********************************************************************************************
	 * 
	 * initialization 
	 ***********************************************************************************************/
	public void initialize(){
		// The flag must be known first, since it decides whether any pane is built.
		initModules();
		
		if(!hasGuaranteedMinimumDelivery)
			return;
		
		txtDeliveryLoadCode = new JTextPane();
		txtDeliveryLoadCode.setEditable(false);
		
		// This style is shared by txtDeliveryLoadCode and txtLotNr: centred, bold, MESSAGE_FONT_40
		// family and size, and COLOR_ISSUE_3.
		SimpleAttributeSet set = new SimpleAttributeSet(txtDeliveryLoadCode.getCharacterAttributes());
		StyleConstants.setAlignment(set,StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(set,true);
		StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT_40.getFamily());
		StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT_40.getSize());
		StyleConstants.setForeground(set, ABSScanSettings.COLOR_ISSUE_3);
		txtDeliveryLoadCode.setParagraphAttributes(set, true);
		
		txtSequenceNr = new JTextPane();
		txtSequenceNr.setEditable(false);
		
		// This second shared style is used by txtSequenceNr and txtDeliveryPointCode: the same
		// centring and bold, but MESSAGE_FONT_44 and COLOR_ISSUE_1.
		SimpleAttributeSet setSeq = new SimpleAttributeSet(txtSequenceNr.getCharacterAttributes());
		StyleConstants.setAlignment(setSeq,StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(setSeq,true);
		StyleConstants.setFontFamily(setSeq, ABSScanSettings.MESSAGE_FONT_44.getFamily());
		StyleConstants.setFontSize(setSeq, ABSScanSettings.MESSAGE_FONT_44.getSize());
		StyleConstants.setForeground(setSeq, ABSScanSettings.COLOR_ISSUE_1);
		txtSequenceNr.setParagraphAttributes(setSeq, true);
		
		txtLotNr = new JTextPane();
		txtLotNr.setEditable(false);
		
		txtLotNr.setParagraphAttributes(set, true);
		
		txtDeliveryPointCode = new JTextPane();
		txtDeliveryPointCode.setEditable(false);
		
		txtDeliveryPointCode.setParagraphAttributes(setSeq, true);
		
		//reason text
		txtReason = new JTextPane();
		txtReason.setEditable(false);
		
		SimpleAttributeSet setReason = new SimpleAttributeSet(txtReason.getCharacterAttributes());
		StyleConstants.setAlignment(setReason,StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(setReason,true);
		StyleConstants.setFontFamily(setReason, ABSScanSettings.MESSAGE_FONT.getFamily());
		StyleConstants.setFontSize(setReason, ABSScanSettings.MESSAGE_FONT.getSize());
		StyleConstants.setForeground(setReason, ABSScanSettings.COLOR_ISSUE_1);
		txtReason.setParagraphAttributes(setReason, true);
		
	}
	
	private void initModules() {
		try {
			// Module availability is asked per plant of the current business unit. An exception is
			// reported and leaves the flag false, which disables the whole panel.
			hasGuaranteedMinimumDelivery = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "GUARANTEEDMINIMUMDELIVERY");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Needs initialize() first, because it dereferences the panes; savColor becomes the background
	 * of all five panes.
	 */
	public void jbInit(Color savColor){
		
		if(!hasGuaranteedMinimumDelivery)
			return;

		txtDeliveryLoadCode.setBackground(savColor);
		txtSequenceNr.setBackground(savColor);
		txtLotNr.setBackground(savColor);
		txtDeliveryPointCode.setBackground(savColor);
		txtReason.setBackground(savColor);
		
		// lotPanel keeps JPanel's default FlowLayout, so the four panes line up in the order lot,
		// sequence, load code, delivery point.
		JPanel lotPanel = new JPanel();
		JPanel deliveryLoadPanel = new JPanel(new BorderLayout());
		JPanel reasonPanel = new JPanel();
		
		lotPanel.add(txtLotNr);
		lotPanel.add(txtSequenceNr);
		lotPanel.add(txtDeliveryLoadCode);
		lotPanel.add(txtDeliveryPointCode);
		
		reasonPanel.add(txtReason);
		
		deliveryLoadPanel.add(reasonPanel,BorderLayout.NORTH);
		// AFTER_LAST_LINE puts the lot row below the reason row in the BorderLayout.
		deliveryLoadPanel.add(lotPanel,BorderLayout.AFTER_LAST_LINE);	
		
		
		msgDeliveryLoadCodePanel= new JABSFaddingLabel();
		// Equal minimum, maximum and preferred heights fix the height at 100 pixels, while the
		// width may range from 10 to 5000.
		msgDeliveryLoadCodePanel.setMinimumSize(new Dimension(10,100));
		msgDeliveryLoadCodePanel.setMaximumSize(new Dimension(5000,100));
		msgDeliveryLoadCodePanel.setPreferredSize(new Dimension(700,100));
		msgDeliveryLoadCodePanel.setLayout(new BorderLayout());
		msgDeliveryLoadCodePanel.add(deliveryLoadPanel,BorderLayout.CENTER);
	}
	
	public void addToPanel(JPanel innerPanel){
	
		if(!hasGuaranteedMinimumDelivery)
			return;
		
		// The CENTER constraint assumes innerPanel uses a BorderLayout, and jbInit() must have run
		// first so that the label exists.
		innerPanel.add(msgDeliveryLoadCodePanel,BorderLayout.CENTER);
	}
		
	
}
