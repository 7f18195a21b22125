package obvatia.forms;

import obvatia.bl.ServerMgr;
import obvatia.dal.H2TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Admin tool of the server window: connects to the database with the administrator account of
 * the settings and lists, creates and drops database users (schemas). User names and passwords
 * are checked against the database naming rules before they go into the DDL (Oracle DDL takes no
 * bind parameters; on H2 the password is bound).
 */
public class DlgAdminTool extends JDialog {

    private static final long serialVersionUID = 1L;

    /** names and passwords allowed in the DDL: letter first, then letters, digits, _ $ # */
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]{0,29}");

    /** passwords allowed in the DDL */
    private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9_$#]{1,30}");

    private final boolean h2;
    private final Connection connection;
    private final DefaultListModel<String> users = new DefaultListModel<String>();
    private final JList<String> lstUsers = new JList<String>(users);
    private final JTextField txtUser = new JTextField(15);
    private final JPasswordField txtPassword = new JPasswordField(15);
    private final JCheckBox chkAdmin = new JCheckBox("Grant administration rights");

    /**
     * Opens the connection and shows the dialog.
     *
     * @throws SQLException when the database cannot be reached with the account
     * @throws IOException when the server settings cannot be read
     */
    public DlgAdminTool(Frame owner, String dbSID, String dbUser, String dbPassword, String dbServerName) throws SQLException, IOException {
        super(owner, "Admin Tool - " + dbSID, true);
        Properties props = ServerMgr.getRefreshedPropertiesFile();
        // The driver type fixes the URL form, the user catalog queried and the DDL dialect for the
        // whole life of the dialog.
        h2 = H2TransactionManager.isH2DriverType(props.getProperty("DBDriverType", "thin"));
        String url;
        if (h2) {
            // A missing port falls back to 0 and is passed to buildUrl; a non-numeric value throws
            // NumberFormatException out of the constructor.
            int port = Integer.parseInt(props.getProperty("DBPortNumber", "0").trim());
            url = H2TransactionManager.buildUrl(props.getProperty("DBThinUrl", ""), dbServerName, port, dbSID);
        } else {
            String thinUrl = props.getProperty("DBThinUrl", "");
            // A configured thin URL wins; otherwise the host:port/SID form is built with port 1521
            // by default, e.g. jdbc:oracle:thin:@//dbhost:1521/ORCL.
            url = thinUrl.length() > 0 ? thinUrl
                    : "jdbc:oracle:thin:@//" + dbServerName + ":" + props.getProperty("DBPortNumber", "1521").trim() + "/" + dbSID;
        }
        // This connection stays open while the dialog is shown and is closed only in close().
        connection = DriverManager.getConnection(url, dbUser, dbPassword);
        buildDialog();
        loadUsers();
        pack();
        setLocationRelativeTo(owner);
        // Modal, so the constructor returns only after the dialog was closed.
        setVisible(true);
    }

    private void buildDialog() {
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(lstUsers), BorderLayout.CENTER);
        JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
        fields.add(new JLabel("User"));
        fields.add(txtUser);
        fields.add(new JLabel("Password"));
        fields.add(txtPassword);
        fields.add(new JLabel(""));
        fields.add(chkAdmin);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnCreate = new JButton("Create user");
        JButton btnDrop = new JButton("Drop user");
        JButton btnClose = new JButton("Close");
        btnCreate.addActionListener(e -> createUser());
        btnDrop.addActionListener(e -> dropUser());
        btnClose.addActionListener(e -> close());
        buttons.add(btnCreate);
        buttons.add(btnDrop);
        buttons.add(btnClose);
        JPanel south = new JPanel(new BorderLayout());
        south.add(fields, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        // Both the window close and the Close button go through close(), which releases the
        // connection.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    private void loadUsers() {
        // Cleared first so a reload shows only the current catalog; after a read error the list
        // stays empty.
        users.clear();
        String sql = h2 ? "SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS ORDER BY USER_NAME"
                : "SELECT USERNAME FROM ALL_USERS ORDER BY USERNAME";
        try (PreparedStatement stmt = connection.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                users.addElement(rs.getString(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithDialog(this, e, "Cannot read the database users");
        }
    }

    private String checkedPassword(char[] value) {
        // An empty password fails the pattern, which needs at least one character.
        String password = new String(value);
        if (!PASSWORD.matcher(password).matches()) {
            throw new IllegalArgumentException("The password must contain only letters, digits, _ $ # (1 to 30)");
        }
        return password;
    }

    private String checkedName(String value, String what) {
        if (value == null || !NAME.matcher(value).matches()) {
            throw new IllegalArgumentException(what + " must start with a letter and contain only letters, digits, _ $ # (max. 30)");
        }
        // Upper-cased because the name is used quoted and quoted identifiers are case-sensitive,
        // e.g. "appUser" becomes APPUSER.
        return value.toUpperCase();
    }

    private void createUser() {
        try {
            String user = checkedName(txtUser.getText().trim(), "The user name");
            String password = checkedPassword(txtPassword.getPassword());
            // On H2 the password is bound as a parameter; only the checked user name is
            // concatenated.
            if (h2) {
                try (PreparedStatement create = connection.prepareStatement("CREATE USER \"" + user + "\" PASSWORD ?"
                        + (chkAdmin.isSelected() ? " ADMIN" : ""))) {
                    create.setString(1, password);
                    create.execute();
                }
            }
            // Statements run one by one; if a later one fails, what the earlier ones created
            // stays, the error dialog is shown and the list is not reloaded.
            try (Statement stmt = connection.createStatement()) {
                if (h2) {
                    // The user already exists at this point, so AUTHORIZATION can name it; IF NOT
                    // EXISTS reuses a schema of that name that is already there.
                    stmt.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\" AUTHORIZATION \"" + user + "\"");
                } else {
                    // Oracle DDL takes no bind parameters, so the checked password is inlined in
                    // double quotes.
                    stmt.execute("CREATE USER \"" + user + "\" IDENTIFIED BY \"" + password + "\"");
                    stmt.execute("GRANT CONNECT, RESOURCE, CREATE VIEW, CREATE SYNONYM TO \"" + user + "\"");
                    // Gives the new user space to store data in the USERS tablespace.
                    stmt.execute("ALTER USER \"" + user + "\" QUOTA UNLIMITED ON USERS");
                    if (chkAdmin.isSelected()) {
                        stmt.execute("GRANT DBA TO \"" + user + "\"");
                    }
                }
            }
            ExceptionHandlerServer.addToLog("Database user " + user + " created");
            loadUsers();
        } catch (IllegalArgumentException e) {
            // Validation runs before any DDL, so on this path nothing was executed.
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithDialog(this, e, "Cannot create the user");
        }
    }

    private void dropUser() {
        String selected = lstUsers.getSelectedValue();
        if (selected == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Drop user " + selected + " with all its objects?", getTitle(),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // Names from the database list are checked like typed ones; a name outside the pattern
            // is refused with a warning and nothing is dropped.
            String user = checkedName(selected, "The user name");
            try (Statement stmt = connection.createStatement()) {
                if (h2) {
                    // On H2 the schema with its objects goes first, then the user that owned it;
                    // on Oracle DROP USER CASCADE removes both in one statement.
                    stmt.execute("DROP SCHEMA IF EXISTS \"" + user + "\" CASCADE");
                    stmt.execute("DROP USER \"" + user + "\"");
                } else {
                    stmt.execute("DROP USER \"" + user + "\" CASCADE");
                }
            }
            ExceptionHandlerServer.addToLog("Database user " + user + " dropped");
            loadUsers();
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithDialog(this, e, "Cannot drop the user");
        }
    }

    private void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // A close failure is only logged; the dialog is disposed either way.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        dispose();
    }
}
