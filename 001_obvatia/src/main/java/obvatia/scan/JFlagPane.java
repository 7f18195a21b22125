package obvatia.scan;

import obvatia.bl.garment.Flag;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog of the scan panels that puts flags on a scanned item: the user selects flags from the
 * list, OK puts them on the item on the server.
 */
public class JFlagPane extends JDialog {

    private static final long serialVersionUID = 1L;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("GenericScan_Res");
    private final JList flagList;
    /**
     * -1 until showSelectFlags sets the item the flags are put on.
     */
    private long uniqueItemID = -1;
    private boolean flagsPut = false;

    /**
     * @param owner         the window of the scan panel
     * @param flags         the flags that can be put (Flag objects)
     * @param multiSelection more than one flag may be selected
     */
    public JFlagPane(Frame owner, ArrayList flags, boolean multiSelection) {
        super(owner, true);
        setTitle(res.getString("titleFlags"));
        DefaultListModel model = new DefaultListModel();
        // A null list gives an empty dialog; OK then puts nothing and closes.
        if (flags != null) {
            for (Object flag : flags) {
                model.addElement(flag);
            }
        }
        flagList = new JList(model);
        flagList.setFont(ABSScanSettings.BUTTON_FONT);
        flagList.setSelectionMode(multiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        if (model.getSize() > 0) {
            // The first flag is preselected, so OK alone puts one flag.
            flagList.setSelectedIndex(0);
        }
        JButton btnOk = new JButton(res.getString("btnOk"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                putSelectedFlags();
            }
        });
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(flagList), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(400, 300);
    }

    /**
     * Shows the dialog for the item (modal); the selected flags are put on it with OK.
     */
    public void showSelectFlags(long uniqueItemID) {
        // Reset on every show, so isFlagsPut reports only this showing.
        this.uniqueItemID = uniqueItemID;
        this.flagsPut = false;
        // Modal: blocks until OK succeeds, or until Cancel or the window is closed.
        setVisible(true);
    }

    private void putSelectedFlags() {
        List selected = flagList.getSelectedValuesList();
        try {
            // Flags are put one by one. If one fails, the earlier ones stay on the item, flagsPut
            // stays false, and the dialog stays open to retry or cancel.
            for (Object obj : selected) {
                ProxyAppServer.getInstance().getScanMgr().addUniqueItemFlag(uniqueItemID, ((Flag) obj).getID());
            }
            // OK with nothing selected closes with flagsPut false, so the caller does not show the
            // item again.
            flagsPut = !selected.isEmpty();
            dispose();
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgFlagNotPut"));
        }
    }

    /**
     * True when the last showSelectFlags put at least one flag on the item.
     */
    public boolean isFlagsPut() {
        return flagsPut;
    }
}
