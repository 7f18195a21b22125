package obvatia.forms;

import obvatia.exceptions.ExceptionHandlerServer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a log file (e.g. the spool log of an update script that failed) in a modal dialog.
 */
public class LogViewer extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Opens the dialog on the log file and waits until the user closes it.
     *
     * @param owner   the server window, may be null
     * @param logName path of the log file
     */
    public LogViewer(Frame owner, String logName) {
        // The file path is the dialog title.
        super(owner, logName, true);
        JTextArea text = new JTextArea(25, 90);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        File file = new File(logName);
        try {
            // Reads the whole file at once with the platform charset; the caret is set to 0 so the
            // view starts at the top.
            text.setText(new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
            text.setCaretPosition(0);
        } catch (IOException e) {
            // A read error is logged and shown in the text area instead; the dialog still opens.
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read log " + logName);
            text.setText("The log " + logName + " cannot be read: " + e.getMessage());
        }
        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnClose);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(text), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(owner);
        // Modal, so the constructor returns only after the user closed the dialog.
        setVisible(true);
    }
}
