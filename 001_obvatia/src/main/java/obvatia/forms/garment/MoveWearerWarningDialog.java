package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.MainFrame;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Asks whether an item with a flag may be moved: Yes removes the flag and moves the item, No
 * keeps the item where it is.
 */
public class MoveWearerWarningDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Answer: the dialog was closed without an answer. */
    public static final int SETTING_NONE = 0;
    /** Answer: do not move the item. */
    public static final int SETTING_NO = 1;
    /** Answer: delete the flag and move the item. */
    public static final int SETTING_YES = 3;

    private final ABSResourceBundle res = ABSResourceBundle.getBundle("MoveWearerWarning_Res");
    /**
     * Only the Yes and No buttons call answer, so closing the window by its frame leaves
     * SETTING_NONE.
     */
    private int setting = SETTING_NONE;

    public MoveWearerWarningDialog(Flag flag, UniqueItemNonPool item) {
        // The dialog is modal on the main frame, so setVisible(true) blocks until an answer or a
        // close; getSetting is meant to be read after that.
        super(MainFrame.getInstance(), true);
        setTitle(res.getString("title"));
        JLabel message = new JLabel(MessageFormat.format(res.getString("msgFlagOnItem"), item.getPrimaryID(),
                flag.getCode(), describe(flag)), SwingConstants.CENTER);
        JButton btnYes = new JButton(res.getString("btnYes"));
        btnYes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                answer(SETTING_YES);
            }
        });
        JButton btnNo = new JButton(res.getString("btnNo"));
        btnNo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                answer(SETTING_NO);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(btnYes);
        buttons.add(btnNo);
        getContentPane().setLayout(new BorderLayout(10, 10));
        getContentPane().add(message, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private static String describe(Flag flag) {
        DescriptionObject description = flag.getDescription(ABSSettings.getCurrentLanguage());
        // A missing description or missing text gives an empty string, so MessageFormat never
        // shows the word "null" in the message.
        return (description == null || description.getDescription() == null) ? "" : description.getDescription();
    }

    /**
     * The answer is stored before dispose, which ends the modal wait, so the caller already sees
     * it in getSetting.
     */
    private void answer(int value) {
        setting = value;
        dispose();
    }

    /**
     * The answer: SETTING_YES (3), SETTING_NO (1) or SETTING_NONE (0).
     */
    public int getSetting() {
        return setting;
    }
}
