/*
 * Provides the base for modal or modeless selection dialogs: a title label on top, a
 * subclass-built main panel in the centre and OK/Cancel buttons at the bottom. Each constructor
 * builds the layout through jbInit, which calls the abstract initializeMainPanel, then wires
 * Ctrl+F1 context help and tooltips, centres the dialog on its owner frame and optionally shows
 * it. OK runs the abstract actionOk and disposes only when it returns true; Cancel, Escape and
 * window closing all go through actionCancel, which restores the saved label font, tears down the
 * panels' components and reports the closed form to the application server. Pairs of "from/to"
 * fields can be linked so a value chosen in the first is copied into the second.
 */
package obvatia.forms;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.garment.MoveWearerWarningDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSContainerOrderFocusTraversalPolicy;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSHelpKeysGenerator;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.IABSButton;
import obvatia.swing.IABSComboBox;
import obvatia.swing.ISearchField;
import obvatia.swing.IToolTipEnabledForm;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 *  <p/>
 *  Java class ABSSelectionDialog - osnovni dijalog selekcije sa Ok i Cancel dugmicima.
 * </p>
 */
public abstract class ABSSelectionDialog extends JDialog implements ActionListener, IToolTipEnabledForm {

    protected Logger logger = Logger.getLogger(this.getClass());
    /**
     * When true, OK and Cancel also tell MainFrame to unmark its menu button and dispose its last
     * dialog; setting it to true also moves focus to the first focusable control.
     */
    private boolean isFormOpenedFromMenu = false;
    /**
     * When true, every dispose asks MainFrame to advance the workflow wizard, whether the dialog
     * closed through OK or Cancel.
     */
    private boolean isFormOpenedFromWorkflowMenu = false;
    /*zavisi li selektovanje help polja od settings-a*/
    private boolean helpFieldActivated = false;
    /*label za iscrtavanje naziva dijaloga*/
    protected JABSFaddingLabel titleFaddingLabel;
    /**
     * @aggregation composite
     */
    public ABSGridBagPanel mainPanel;
    /**
     * Holds the OK and Cancel buttons; closeSearchDialogs strips and destroys its children, so it
     * is empty after a cancel.
     */
    protected JPanel southPanel;
    protected JABSOKButton btnOk;
    protected JABSCancelButton btnCancel;
    /**
     * Mapa koja cuva polja koja su ukljucena u akciju from to.
     */
    private HashMap fromToLinkedFields = new HashMap();
    /**
     * Shared by all linked combo, search and number fields; it finds the target field by looking
     * up the event source as a key in fromToLinkedFields, whose values are the "to" fields.
     */
    private MyFromToListener fromToListener = new MyFromToListener();
    /**
     * Registered on linked date fields; closeSearchDialogs sets it to null, after which
     * destroyComponents skips removing it from date fields.
     */
    DateListener fromToDateListener = new DateListener();
    /*korisnicki kreirani dijalog*/
    private ABSSelectionDialog selDlg;
    /**
     * Label font read from UIManager before the default font is applied, so OK and Cancel can put
     * it back when the dialog closes.
     */
    protected Font prevFont;
    
    /**
     * Owner frame kept only for the callFromTS case, where centring uses it instead of MainFrame.
     */
    private Frame parentframeTS;
    /**
     * When true, the dialog skips MainFrame bookkeeping: memory-usage updates, menu-button
     * handling, port reopening and the search-dialog cleanup on WINDOW_CLOSED.
     */
    private boolean callTS;
    
    /**
     * Polje koja je akcija koja je uradjena akcija 0 ili 1
     */
    protected int action;
    /**
     * Values stored in action: actionOkPressed sets 1 before calling actionOk, actionCancel sets
     * 0.
     */
    protected int ACTION_OK = 1;
    protected int ACTION_CANCEL = 0;
    /*ime dijaloga*/
    protected String dialogName = null;
    /**
     * Filled lazily by getControls with the first search field or focus-capable component of
     * mainPanel; stays null until getControls has been called.
     */
    private Component firstFocusableComp = null;
    /**
     * Defaults to true, so dispose reopens MainFrame's ports for the current form unless a
     * subclass or caller turns this off.
     */
    private boolean openComportsOnCurrentForm = true;

    /**
     * Uses MainFrame as owner and shows immediately, non-modal and without a title, through the
     * chain ending in the five-argument constructor.
     */
    public ABSSelectionDialog() {
        this(MainFrame.getInstance());
    }

    public ABSSelectionDialog(Frame frame) {
        this(frame, true);
    }

    /**
     * Non-modal with an empty title; the title is applied only for modal dialogs, so "" has no
     * effect here.
     */
    public ABSSelectionDialog(Frame frame, boolean showImediately) {
        this(frame, showImediately, false, "");
    }

    public ABSSelectionDialog(Frame frame, boolean showImediately, boolean modal, String title) {
        this(frame, showImediately, modal, title, false);
    }

    /**
     * Order matters: the font is captured before ABSSettings changes it, extra objects are created
     * before jbInit so subclasses can prepare fields used in initializeMainPanel, and pack must
     * follow jbInit so centerDialog sees the real size. Exceptions during setup are only printed,
     * so a dialog with a partly built panel can still be packed and shown.
     */
    public ABSSelectionDialog(Frame frame, boolean showImediately, boolean modal, String title, boolean callFromTS) {
        super(frame, modal);
        parentframeTS = frame;
        callTS = callFromTS;
        // postavlja defaultni font i uzima prethodni
        prevFont = (Font) UIManager.get("Label.font");
        ABSSettings.setDefaultFont();
        try {
            initAditionalObjects();
            jbInit();
            initPO();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sizing before centring gives centerDialog the preferred size of the finished layout.
        pack();
        centerDialog();
        // A non-modal dialog keeps the JDialog default title, so the title label also stays empty.
        if (modal) {
            setTitle(title);
        }
        // For a modal dialog setVisible blocks here until it closes, so selDlg is assigned only
        // after that point; the from/to listener returns early while selDlg is null.
        if (showImediately) {
            setVisible(true);
        }
        selDlg = this;
        
        // Dialogs opened from TS skip the MainFrame status update, because MainFrame may not be
        // the owner in that case.
        if (!callTS) {
            MainFrame.getInstance().updateClientMemoryUsageInformation();
        }
    }

    public void setVisible(boolean b) {
        // Hides all application warning message dialogs before a modal dialog blocks input, so
        // they cannot sit over or compete with it.
        if (isModal()) {
            ApplicationMessageWarningDlg.setAllInvisible();
        }
        super.setVisible(b);
    }

    /**
     * Hook called before the components are initialized.
     */
    public void initAditionalObjects() {
    }

    /**
     * Inicijalizacija POL
     */
    private void initPO() {
        
        // Strips any inner-class suffix from the runtime class and drops the package, so the help
        // context file and the Ctrl+F1 help use the plain class name of the concrete dialog.
        Class presentationClass = JABSPresentationObject.getClassNoDollar(this.getClass());
        final String className = ABSHelpKeysGenerator.getClassNameNoPackage(presentationClass);
        try {
            // A NullPointerException from tooltip creation is swallowed, so a dialog without a
            // help context file still opens.
            JABSPresentationObject.createToolTips(MainFrame.getInstance().getHelpContextFileForDialogs(className), this);
        } catch (NullPointerException npe) {
        };
        JABSPresentationObject.setHelpFieldActivated(ABSSettings.isShowFieldHelp(), this);

        // Ctrl+F1 opens MainFrame's context help for this dialog's class name; the binding is on
        // the root pane for the whole window and fires on key release.
        AbstractAction contextHelpAction = new AbstractAction("contextHelp") {
            
            public void actionPerformed(ActionEvent e) {
                MainFrame.getInstance().helpContextForDialogs(className);
            }
        };
        
        JComponent comp = this.getRootPane();
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_MASK, true), "contextHelp");
        comp.getActionMap().put("contextHelp", contextHelpAction);
    }

    /**
     * @param helpFieldActivated the helpFieldActivated to set
     */
    public void setHelpFieldActivated(boolean helpFieldActivated) {
        this.helpFieldActivated = helpFieldActivated;
    }

    /**
     * @return the helpFieldActivated
     */
    public boolean isHelpFieldActivated() {
        return helpFieldActivated;
    }

    /**
     * 
     * @return komponente glavnog panela
     */
    public ArrayList getControls() {
        // Returns null rather than an empty list when the subclass has not created mainPanel;
        // callers must check for it.
        if (mainPanel == null) {
            return null;
        }
        ArrayList controls = new ArrayList(mainPanel.getComponentCount());
        Component comp;
        for (int i = 0; i < mainPanel.getComponentCount(); i++) {
            comp = mainPanel.getComponent(i);
            controls.add(comp);
            // Only the first match is kept; later calls do not replace it, so a component removed
            // afterwards can still be referenced.
            if (firstFocusableComp == null && (comp instanceof JABSSearchField || ABSContainerOrderFocusTraversalPolicy.componentIsAbleToReceiveFocus(comp))) {
                firstFocusableComp = comp;
            }
        }
        return controls;
    }

    /**
     * 
     * @return the dialogName
     */
    public String getDialogName() {
        // Falls back to the form name ABSSettings holds for the report engine and caches it, so
        // later calls return the same name even if that setting changes; every call writes the
        // name to the log.
        if (dialogName == null) {
            dialogName = ABSSettings.getOpenedFormForReportEngine();
        }
        ExceptionHandler.addToLog("set SelectionDialog dialogName = " + dialogName + " class name " + this.getClass().getName());
        return dialogName;
    }

    /**
     * Metoda koja vraca da li je dijalog pozvan iz TS
     * @return callTS
     */
    public boolean getCallFromTS() {
        return callTS;
    }

    /**
     * Konstruktor sa prosledjenim parentom Dialog
     * @param modal
     * @param title
     */
    public ABSSelectionDialog(Dialog dialog, boolean showImediately, boolean modal, String title) {
        // Unlike the Frame constructors, this one skips initAditionalObjects and leaves callTS
        // false, so centring still uses MainFrame rather than the owning dialog.
        super(dialog, modal);
        try {
            jbInit();
            initPO();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        centerDialog();
        if (modal) {
            setTitle(title);
        }
        if (showImediately) {
            setVisible(true);
        }
        selDlg = this;
    }

    /**
     * Shows the dialog immediately through the two-argument constructor below.
     */
    public ABSSelectionDialog(Dialog dialog) {
        this(dialog, true);
    }

    public ABSSelectionDialog(Dialog dialog, boolean showImediately) {
        // Uses the JDialog(Dialog) constructor, which creates a non-modal dialog; no title is set.
        super(dialog);
        try {
            jbInit();
            initPO();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        centerDialog();
        if (showImediately) {
            setVisible(true);
        }
        selDlg = this;
    }

    /**
     * @param isFormOpenedFromMenu the isFormOpenedFromMenu to set
     */
    public void setFormOpenedFromMenu(boolean isFormOpenedFromMenu) {
        // Focus is requested only when the flag is turned on and getControls has already found a
        // component; for a search field the request goes to its editor component.
        this.isFormOpenedFromMenu = isFormOpenedFromMenu;
        if (this.isFormOpenedFromMenu) {
            if (firstFocusableComp != null) {
                if (firstFocusableComp instanceof JABSSearchField) {
                    ((JABSSearchField) firstFocusableComp).getEditor().getEditorComponent().requestFocus();
                } else {
                    firstFocusableComp.requestFocus();
                }
            }
        }
        
    }

    /**
     * @return the isFormOpenedFromMenu
     */
    public boolean isFormOpenedFromMenu() {
        return this.isFormOpenedFromMenu;
    }

    /**
     * Povezuje dva datumska polja u FromTo akciji.
     */
    protected void linkFromToField(JABSDateField from, JABSDateField to) {
        // The date listener copies the from date into the to field on every change, with no
        // minimum-value check.
        from.addDateChangeListener(fromToDateListener);
        fromToLinkedFields.put(from, to);
    }

    /**
     * Povezuje dva combo boxa
     */
    protected void linkFromToField(JABSComboBox from, JABSComboBox to) {
        // The same map entry and shared listener are used for combo, search and number fields;
        // MyFromToListener chooses the copy rule by the type of the "to" field.
        from.addActionListener(fromToListener);
        fromToLinkedFields.put(from, to);
    }

    /**
     * Povezuje dva search polja u FromTo akciji.
     */
    protected void linkFromToField(JABSSearchField from, JABSSearchField to) {
        from.addActionListener(fromToListener);
        fromToLinkedFields.put(from, to);
    }

    /**
     * Povezuje dva polja u FromTo akciji.
     */
    protected void linkFromToField(JABSNumberTextField from, JABSNumberTextField to) {
        from.addActionListener(fromToListener);
        fromToLinkedFields.put(from, to);
    }

    /**
     * Centrira dijalog na prozor
     */
    protected void centerDialog() {
        // Centres on the TS frame when called from TS, otherwise on MainFrame. Example: frame
        // 1000x800 at (100,50), dialog 400x300 gives x = 100 + (1000-400)/2 = 400 and y = 50 +
        // (800-300)/2 = 300.
        Dimension frameSize;
        if (callTS) {
            frameSize = parentframeTS.getSize();
        } else {
            frameSize = MainFrame.getInstance().getSize();
        }
        Dimension dlgSize = getSize();
        
        Point p;
        if (callTS) {
            p = parentframeTS.getLocation();
        } else {
            p = MainFrame.getInstance().getLocation();
        }
        
        // Clamping a dialog larger than the frame to the frame size makes its offset zero, so it
        // is aligned with the frame's top-left corner; the clamp only affects this position
        // calculation, because setSize is never called.
        if (dlgSize.height > frameSize.height) {
            dlgSize.height = frameSize.height;
        }
        if (dlgSize.width > frameSize.width) {
            dlgSize.width = frameSize.width;
        }
        setLocation((int) p.getX() + (frameSize.width - dlgSize.width) / 2, (int) p.getY() + (frameSize.height - dlgSize.height) / 2);
    }

    /**
     * Setuje naslov forme konvencionalnim pristupom.
     * @param title
     */
    public void setTitle(String title) {
        // Keeps the window title and the fading label text in sync; the label is null after
        // closeSearchDialogs.
        super.setTitle(title);
        if (titleFaddingLabel != null) {
            titleFaddingLabel.setText(title);
        }
        
    }

    /**
     * Metoda koja se akumulira kada je akcija SelectionDialoga cancel
     */
    public void actionCancel() {
        // Sets the action, restores the font and releases the MainFrame menu state before
        // disposing, then removes the Ctrl+F1 binding and destroys the child components.
        // Registering the form as closed with the application server comes last, and any failure
        // there is only logged.
        action = ACTION_CANCEL;
        // vracamo stari font, zbog izgleda aplikacije
        ABSSettings.setFont(prevFont);
        if (!callTS) {
            if (isFormOpenedFromMenu) {
                MainFrame.getInstance().markButtonSelected(false);
                MainFrame.getInstance().disposeLastDlg();
            }
        }
        // dispose may reopen ports or advance a workflow before the components below are torn
        // down.
        dispose();
        JComponent comp = this.getRootPane();
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_MASK, true));
        comp.getActionMap().remove("contextHelp");
        closeSearchDialogs();
        
        try {
            ProxyAppServer proxyAppServer = ProxyAppServer.getInstance();
            // Passing false to registerFormName reports the currently opened form as closed for
            // this user, plant and workstation before MainFrame refreshes its current form.
            proxyAppServer.getApplicationAccessMgr().registerFormName(proxyAppServer.getCurrentSysUserID(), false, ABSSettings.getCurrentOpenedForm(), proxyAppServer.getCurrentPlant().getID(), proxyAppServer.getWorkstationID());
            MainFrame.getInstance().setCurrentOpenForm();
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        
    }

    /**
     * Dispose dialog
     */
    public void dispose() {
        // Runs on every close path: OK, Cancel and window closing. Port reopening is skipped for
        // TS dialogs and when openComportsOnCurrentForm is false.
        super.dispose();
        
        if (isOpenComportsOnCurrentForm() && !callTS) {
            MainFrame.getInstance().openComportsOnCurrentForm();
        }
        
        if (isFormOpenedFromWorkflowMenu) {
            MainFrame.getInstance().actionNextStepWizardWorkflow();
        }
    }

    /**
     * Unistava komponentu i uklanja njene slusaoce.
     * @param comp
     */
    private void destroyComponents(JComponent comp) {
        //check for JABSSearcheField or JABSSearchSetField
        if (comp instanceof ISearchField) {
            ((ISearchField) comp).closeDialog();
            ((ISearchField) comp).actionDestroy();
        } else if (comp instanceof IABSComboBox) {
            ((JABSComboBox) comp).actionDestroy();
        } else if (comp instanceof JABSExternalField) {
            ((JABSExternalField) comp).closeDialog();
            ((JABSExternalField) comp).actionDestroy();
        } else if (comp instanceof IABSButton) {
            // IABSButton, IABSComboBox and JABSTablePanel are tested by interface or class but
            // cast to concrete types, so components must be those concrete classes.
            JABSButton btn = (JABSButton) comp;
            btn.actionDestroy();
        } else if (comp instanceof JABSCheckBox) {
            JABSCheckBox cb = (JABSCheckBox) comp;
            cb.actionDestroy();
        } else if (comp instanceof JABSRadioButton) {
            JABSRadioButton rb = (JABSRadioButton) comp;
            // A radio button in a group destroys the whole group once and clears its link, so
            // later buttons of that group are destroyed on their own.
            if (rb.getParentRadioGroup() != null) {
                rb.getParentRadioGroup().actionDestroy();
                rb.setParentRadioGroup(null);
            } else {
                rb.actionDestroy();
            }
        } else if (comp instanceof JABSDateField) {
            JABSDateField date = (JABSDateField) comp;
            if (fromToDateListener != null) {
                date.removeDateChangeListener(fromToDateListener);
            }
            date.actionDestroy();
        } else if (comp instanceof ABSRBBtnGroup) {
            ABSRBBtnGroup btn = (ABSRBBtnGroup) comp;
            btn.actionDestroy();
        } else if (JABSTablePanel.class.isAssignableFrom(comp.getClass())) {
            JABSTablePanel tblPanel = (JABSTablePanel) comp;
            tblPanel.actionDestroy(false);
        }
    }

    /**
     * Zatvaranje search dijaloga
     */
    protected void closeSearchDialogs() {
        
        // Always takes index 0 and removes it, so the loop ends when the panel is empty; each
        // child must be a JComponent, or the cast throws.
        if (mainPanel != null) {
            while (mainPanel.getComponentCount() > 0) {
                JComponent comp = (JComponent) mainPanel.getComponent(0);
                destroyComponents(comp);
                mainPanel.remove(comp);
            }
        }
        if (southPanel != null) {
            while (southPanel.getComponentCount() > 0) {
                JComponent comp = (JComponent) southPanel.getComponent(0);
                destroyComponents(comp);
                southPanel.remove(comp);
            }
        }
        if (titleFaddingLabel != null) {
            titleFaddingLabel = null;
        }
        // Listeners are re-read on each pass, so removal continues until none are left.
        while (getPropertyChangeListeners().length > 0) {
            removePropertyChangeListener(getPropertyChangeListeners()[0]);
        }
        while (getKeyListeners().length > 0) {
            removeKeyListener(getKeyListeners()[0]);
        }
        // After this the from/to links can no longer copy values, because MyFromToListener is only
        // reachable through these fields.
        fromToListener = null;
        fromToDateListener = null;
        // menjamo status informaciju klinetu 
        MainFrame.getInstance().updateClientMemoryUsageInformation();
    }

    /**
     * Akcija za dugme Ok.
     * @return true ako dijalog treba zatvoriti
     */
    public abstract boolean actionOk();

    /**
     * Metoda koja se zove kada se klikne na dugme Ok
     */
    public void actionOkPressed() {
        // action is set to OK before actionOk runs, so the subclass can read it; if actionOk
        // returns false the dialog stays open and action stays OK. The font and MainFrame state
        // are reset only on a successful close, and component cleanup relies on the WINDOW_CLOSED
        // event.
        debugUserAction("actionOkPressed");
        action = ACTION_OK;
        if (actionOk()) {
            ABSSettings.setFont(prevFont);
            if (!callTS) {
                if (isFormOpenedFromMenu) {
                    MainFrame.getInstance().markButtonSelected(false);
                    MainFrame.getInstance().disposeLastDlg();
                }
            }
            dispose();
        }
    }

    /**
     * Override-ovati i vratiti kod tastera na koji Ok dugme treba da reaguje.
     * @return kod tastera ili -1
     */
    protected int getKeyEventForBtnOK() {
        // Returning zero or less, as the default does, leaves OK without a keyboard shortcut.
        return -1;
    }

    /**
     * Base initialization method
     * @throws Exception
     */
    private void jbInit() throws Exception {
        // The buttons must exist before paintSouthPanel adds them, and initializeMainPanel must
        // create mainPanel before addPanels puts it in the CENTER region.
        titleFaddingLabel = new JABSFaddingLabel();
        titleFaddingLabel.setFont(UIManager.getFont("ABSTitleLabel.font"));
        
        setFont(UIManager.getFont("ABSTitleLabel.font"));
        
        // dugmici
        btnOk = new JABSOKButton(false);
        btnOk.setPreferredSize(new Dimension(120, 35));
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionOkPressed();
            }
        });
        // inicijalizacija okidanja dugmeta btnOK
        int keyEvent = getKeyEventForBtnOK();
        // The shortcut is bound on key release with no modifiers and works anywhere in the window.
        if (keyEvent > 0) {
            Action okPressed = new AbstractAction("okPressed") {
                
                public void actionPerformed(ActionEvent e) {
                    actionOkPressed();
                }
            };
            btnOk.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(keyEvent, 0, true), "okPressed");
            btnOk.getActionMap().put(okPressed.getValue(Action.NAME), okPressed);
        }
        
        btnCancel = new JABSCancelButton(false);
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                actionCancel();
                debugUserAction("Cancel pressed");
            }
        });
        // Escape on release triggers the same cancel path as the Cancel button, bound window-wide
        // on the button so it works whatever control has focus.
        Action closeAction = new AbstractAction("close") {
            
            public void actionPerformed(ActionEvent e) {
                actionCancel();
                debugUserAction("Cancel pressed");
            }
        };
        // Tab navigation skips Cancel, so tabbing through the form does not land on it.
        btnCancel.setTABTraverseable(false);
        btnCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "close");
        btnCancel.getActionMap().put(closeAction.getValue(Action.NAME), closeAction);
        btnCancel.setPreferredSize(new Dimension(120, 35));
        // Catches Escape when the dialog itself has key focus; closeSearchDialogs later removes
        // this listener.
        addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                e.consume();
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    actionCancel();
                    debugUserAction("Escape pressed");
                }
            }
        });
        
        paintSouthPanel();
        initializeMainPanel();
        getContentPane().setLayout(new BorderLayout());
        addPanels();
    }

    /**
     * Dodavanje panela na BorderLayout
     */
    protected void addPanels() {
        // The title label is skipped if a subclass cleared it, while mainPanel and southPanel are
        // always added, so both must be non-null by now.
        if (titleFaddingLabel != null) {
            getContentPane().add(titleFaddingLabel, BorderLayout.NORTH);
        }
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Kreira Ok i Cancel dugmice na jpanel.
     */
    protected void paintSouthPanel() {
        southPanel = new JPanel();
        southPanel.add(btnOk);
        southPanel.add(btnCancel);
    }

    /**
     * Inicijalizuje glavni panel.
     * @throws Exception
     */
    public abstract void initializeMainPanel() throws Exception;

    /**
     * Poziva se kada se promeni vrednost povezanog from polja.
     */
    
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Ukljucuje i iskljucuje kontrolne elemente od/do.
     * 
     * @param fromComponent
     * @param toComponent
     * @param enabled
     */
    protected void setControlsSelectionEnabled(ABSDataEntryField fromComponent, ABSDataEntryField toComponent, boolean enabled) {
        // Disabling clears both fields and drops their not-null requirement. Enabling makes both
        // mandatory, selects the first combo item in "from" and, when there are at least two
        // items, the last in "to". For example, five items select index 0 and index 4, which gives
        // the widest range by default.
        if (!enabled) {
            fromComponent.clearField();
            toComponent.clearField();
        }
        fromComponent.setNotNull(enabled);
        ((JComponent) fromComponent).setEnabled(enabled);
        toComponent.setNotNull(enabled);
        ((JComponent) toComponent).setEnabled(enabled);
        if (enabled) {
            if (fromComponent instanceof JABSComboBox) {
                ((JABSComboBox) fromComponent).setSelectedIndex(0);
            }
            
            if (toComponent instanceof JABSComboBox) {
                if (((JABSComboBox) toComponent).getModel() != null && ((JABSComboBox) toComponent).getModel().getSize() > 1) {
                    ((JABSComboBox) toComponent).setSelectedIndex(((JABSComboBox) toComponent).getModel().getSize() - 1);
                }
            }
        }
    }

    /**
     * Poziva se posle prenosa vrednosti iz from u to polje.
     * @param fromField
     * @param toField
     */
    protected void actionAfterLinkFromToFields(JComponent fromField, JComponent toField) {
    }

    /**
     * @param action the action to set
     */
    public void setAction(int action) {
        this.action = action;
    }

    /**
     * @return the action
     */
    public int getAction() {
        return action;
    }

    /**
     * Used as the prefix of every debug line: class, opening quote and title.
     */
    protected String getLoggingIdentificationString() {
        return this.getClass().toString() + " \"" + getTitle() + "\t" + "...";
    }

    /**
     * @param actionName
     */
    protected void debugUserAction(String actionName) {
        // Only logs when debug is enabled on the Swing logger, so the string is not built
        // otherwise.
        if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
            ABSSettings.SWING_LOGGER.debug(getLoggingIdentificationString() + " " + actionName + " ");
        }
    }

    /**
     * 
     * @param openComportsOnCurrentForm the openComportsOnCurrentForm to set
     */
    public void setOpenComportsOnCurrentForm(boolean openComportsOnCurrentForm) {
        this.openComportsOnCurrentForm = openComportsOnCurrentForm;
    }

    /**
     * 
     * @return the openComportsOnCurrentForm
     */
    public boolean isOpenComportsOnCurrentForm() {
        return openComportsOnCurrentForm;
    }

    /**
     * Slusalac na sve tipove polja od/do kada se menja vrednost komponente.
     */
    private class MyFromToListener extends AbstractAction {
        
        /**
         * Copies the "from" value into the "to" field according to the "to" field's type, calls
         * the actionAfterLinkFromToFields hook, then forwards a new event with the "to" field as
         * source to this dialog's actionPerformed.
         */
        public void actionPerformed(ActionEvent e) {
            
            JComponent toField = (JComponent) fromToLinkedFields.get(e.getSource());
            
            if (toField instanceof JABSComboBox) {
                Object fromObject = ((JABSComboBox) e.getSource()).getSelectedItem();
                // A null combo selection, or one equal to the field's minimum value, is not
                // copied, so the "to" field keeps its value.
                if (fromObject != null && !fromObject.equals(((JABSComboBox) e.getSource()).getMinValue())) {
                    ((JABSComboBox) toField).setSelectedItem(fromObject);
                }
            }
            
            if (JABSSearchField.class.isAssignableFrom(toField.getClass())) {
                PersistentObject fromObject = ((JABSSearchField) e.getSource()).getPersistentObject();
                // A null search value is copied, which clears the "to" field; a value equal to the
                // minimum is not copied.
                if (fromObject == null || !fromObject.equals(((JABSSearchField) e.getSource()).getMinValue())) {
                    ((JABSSearchField) toField).setPersistentObject(fromObject);
                }
            }
            
            if (toField instanceof JABSNumberTextField) {
                String fromObject = ((JABSNumberTextField) e.getSource()).getText();
                // Blank number text is not copied, so clearing "from" leaves "to" unchanged.
                if (fromObject != null && !"".equals(fromObject)) {
                    ((JABSNumberTextField) toField).setText(fromObject);
                }
            }
            
            if (toField instanceof JABSDateField) {
            }
            actionAfterLinkFromToFields((JComponent) e.getSource(), toField);
            if (selDlg == null) {
                return;
            }
            // Forwarding is skipped while selDlg is still null, which for a modal dialog lasts
            // until the constructor's setVisible returns.
            selDlg.actionPerformed(new ActionEvent(toField, e.getID(), e.getActionCommand()));
        }
    }

    /**
     * Prenosi datum iz from u povezano to polje.
     */
    public class DateListener implements DateChangeListener {
        
        /**
         * The source must have been linked with a JABSDateField target; its SQL date, including
         * null, is written to that target.
         */
        public void dateChanged(DateChangeEvent e) {
            
            JComponent toField = (JComponent) fromToLinkedFields.get(e.getSource());
            ((JABSDateField) toField).setDate(((JABSDateField) e.getSource()).getSQLDate());
        }
    }

    /**
     * @param e 
     */
    protected void processWindowEvent(WindowEvent e) {
        // Closing runs actionCancel, which disposes and so leads to WINDOW_CLOSED;
        // closeSearchDialogs then runs again on panels that are already empty.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            debugUserAction("window closing");
            actionCancel();
            
        }
        if (e.getID() == WindowEvent.WINDOW_CLOSED) {
            if (callTS) {
                // nece da se poziva closeSearch Dialogs
            } else {
                closeSearchDialogs();

            }
        }
        if (e.getID() == WindowEvent.WINDOW_ACTIVATED) {
            debugUserAction("window activated");
            
        }
        // The superclass still gets every event, so the default close behaviour and the registered
        // window listeners run after this handling.
        super.processWindowEvent(e);
    }

    public JPanel getButtonPanel() {
        return southPanel;
    }

    /**
     * validate moving or reserving for production Unique Item that has flag that cannot be transfered
     * @param items
     * @return false or true
     * @throws java.lang.Exception 
     */
    protected boolean validateFlagAttached(ArrayList items, ABSResourceBundle res) throws Exception {
        // A Boolean in items sets the transfer mode for the objects after it and consumes the next
        // element, so each Boolean must be followed by an item. Items under false, or before any
        // Boolean, only have their IDs added to the error text. Under true, flag transfer values
        // are checked: any 0 marks the batch as blocked. Otherwise a 1 deletes the flag, and a 3
        // opens a modal question whose setting 3 deletes the flag and whose setting 1 returns
        // false without a message. A null or empty list returns true.
        boolean transferable = false;
        boolean nontransferableFlag = false;
        StringBuilder mesage = new StringBuilder();
        ABSUtil.concatenateStringsToStringBuilder(mesage, new String[]{res.getString("UniqueItem") + " - "});
        if (items != null && items.size() > 0) {
            Iterator itemsIt = items.iterator();
            while (itemsIt.hasNext()) {
                Object obj = itemsIt.next();
                // The local transferable keeps the last Boolean seen, and the final check after
                // the loop uses that last value.
                if (obj instanceof Boolean) {
                    transferable = (Boolean) obj;
                    obj = itemsIt.next();
                }
                if (obj instanceof UniqueItemNonPool && !transferable) {
                    ABSUtil.concatenateStringsToStringBuilder(mesage, new String[]{((UniqueItemNonPool) obj).getPrimaryID() + " - "});
                }
                if (obj instanceof UniqueItemNonPool && transferable) {
                    ArrayList flags = ((UniqueItemNonPool) obj).getAllUniqueItemFlags();
                    if (flags != null && flags.size() > 0) {
                        Iterator flagsIt = flags.iterator();
                        while (flagsIt.hasNext()) {
                            Flag flag = (Flag) flagsIt.next();
                            // Every flag with transfer 0 appends the item's ID once more, so an
                            // item with two such flags is listed twice.
                            if (flag.getTransfer() == 0) {
                                ABSUtil.concatenateStringsToStringBuilder(mesage, new String[]{((UniqueItemNonPool) obj).getPrimaryID() + " - "});
                                nontransferableFlag = true;
                            }
                        }
                        // Once nontransferableFlag is set it stays true for the remaining items,
                        // so their flags are checked but none are deleted or asked about.
                        if (nontransferableFlag) {
                            continue;
                        } else {
                            flagsIt = flags.iterator();
                            while (flagsIt.hasNext()) {
                                Flag flag = (Flag) flagsIt.next();
                                if (flag.getTransfer() == 1) {
                                    ProxyAppServer.getInstance().getScanMgr().deleteUniqueItemFlag(((UniqueItemNonPool) obj).getID(), flag.getID());
                                } else if (flag.getTransfer() == 3) {
                                    JDialog questionDialog = new MoveWearerWarningDialog(flag, (UniqueItemNonPool) obj);
                                    questionDialog.setModal(true);
                                    questionDialog.setVisible(true);
                                    // This local action is separate from the dialog's action
                                    // field; settings other than 3 and 1 leave the flag and go on
                                    // to the next one.
                                    int action = ((MoveWearerWarningDialog) questionDialog).getSetting();
                                    switch (action) {
                                        case 3:
                                            //user answered yes, therefore delete flag and move uni
                                            ProxyAppServer.getInstance().getScanMgr().deleteUniqueItemFlag(((UniqueItemNonPool) obj).getID(), flag.getID());
                                            break;
                                        case 1:
                                            //user answered no, do not move uniItem
                                            return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // For example, [TRUE, item with flags 1 and 0] deletes nothing, shows an error and
            // returns false, while [TRUE, item with flag 1] deletes that flag and returns true.
            if (!transferable) {
                ABSUtil.concatenateStringsToStringBuilder(mesage, new String[]{res.getString("No_Falg_trasferable")});
                JOptionPane.showMessageDialog(this, mesage, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (nontransferableFlag) {
                ABSUtil.concatenateStringsToStringBuilder(mesage, new String[]{" " + res.getString("No_Falg_trasferable")});
                JOptionPane.showMessageDialog(this, mesage, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // Reached with no message shown when the list is null or empty, or when the last Boolean
        // was true and no flag had transfer 0.
        return true;
    }

    public boolean isFormOpenedFromWorkflowMenu() {
        return isFormOpenedFromWorkflowMenu;
    }

    /**
     * Read by dispose, so it must be set before the dialog closes to advance the workflow wizard.
     */
    public void setFormOpenedFromWorkflowMenu(boolean isFormOpenedFromWorkflowMenu) {
        this.isFormOpenedFromWorkflowMenu = isFormOpenedFromWorkflowMenu;
    }
}
