package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Splash window shown while the server window starts: the logo, the program name and a running
 * progress bar, centred on the screen.
 */
public class StartScreen extends JWindow {

    private static final long serialVersionUID = 1L;

    /**
     * This label is a field because setMessage replaces its text after the window is built. The
     * text here shows until the first call.
     */
    private final JLabel lblMessage = new JLabel("Starting server console...", SwingConstants.CENTER);

    public StartScreen() {
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBackground(Color.white);
        content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        JLabel logo = new JLabel(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png"));
        JLabel title = new JLabel("ABSSolute Server", SwingConstants.CENTER);
        title.setFont(new Font("Dialog", Font.BOLD, 18));
        JProgressBar progress = new JProgressBar();
        // The bar is indeterminate because the start-up steps report no count; it keeps moving
        // without updates.
        progress.setIndeterminate(true);
        JPanel south = new JPanel(new BorderLayout(2, 2));
        // The panel is not opaque, so the white background of the content panel shows through.
        south.setOpaque(false);
        south.add(lblMessage, BorderLayout.NORTH);
        south.add(progress, BorderLayout.SOUTH);
        content.add(logo, BorderLayout.WEST);
        content.add(title, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(new Dimension(360, 140));
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centred on the screen. Example: on a 1920x1080 screen the 360x140 window
        // goes to (780, 470).
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }

    /**
     * Changes the line under the title.
     */
    public void setMessage(String message) {
        // Swing components are to be changed on the event dispatch thread. Start-up code on
        // another thread goes through SwingUtilities.invokeLater.
        lblMessage.setText(message);
    }
}
