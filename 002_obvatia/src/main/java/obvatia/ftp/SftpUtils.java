package obvatia.ftp;

import java.io.File;
import java.util.Properties;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import org.apache.log4j.Logger;

/**
 * SFTP access through JSch, with password login.
 */
public final class SftpUtils {

    private static final Logger logger = Logger.getLogger(SftpUtils.class);

    /** Port used when the caller gives none. */
    public static final int DEFAULT_PORT = 22;

    /** Connect timeout, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 30000;

    private SftpUtils() {
    }

    /**
     * Logs in on the SFTP server, opens the sftp channel, reads the home folder and logs out again.
     * A port of 0 or less means the standard port 22. Host keys are checked against the user's
     * ~/.ssh/known_hosts when it exists; an unknown host key is accepted, a changed one refused.
     *
     * @throws AbsSftpException with the reason when the host cannot be reached, the login is
     *         refused or the sftp channel cannot be used
     */
    public static void testConnection(String host, int port, String userName, String password) throws AbsSftpException {
        if (host == null || host.trim().isEmpty()) {
            throw new AbsSftpException("No SFTP host given");
        }
        if (userName == null || userName.trim().isEmpty()) {
            throw new AbsSftpException("No SFTP user name given for host " + host);
        }
        // A port of 0 or less becomes 22, e.g. port -1 connects to host:22.
        int usedPort = port > 0 ? port : DEFAULT_PORT;
        Session session = null;
        ChannelSftp channel = null;
        try {
            JSch jsch = new JSch();
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            // A missing known_hosts file is skipped instead of being an error.
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getPath());
            }
            session = jsch.getSession(userName.trim(), host.trim(), usedPort);
            // A null password is sent as an empty one.
            session.setPassword(password == null ? "" : password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "accept-new");
            // Only password and keyboard-interactive are offered; public key login is not tried.
            config.put("PreferredAuthentications", "password,keyboard-interactive");
            session.setConfig(config);
            // The same 30 s limit holds for socket reads, the session connect and the channel
            // connect.
            session.setTimeout(TIMEOUT_MILLIS);
            session.connect(TIMEOUT_MILLIS);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT_MILLIS);
            // pwd needs a round trip, so a channel that opens but cannot run commands still fails
            // the test.
            String home = channel.pwd();
            logger.info("SFTP connection to " + host + ":" + usedPort + " as " + userName + " succeeded, home folder " + home);
        } catch (JSchException e) {
            throw new AbsSftpException("SFTP connection to " + host + ":" + usedPort + " as " + userName + " failed: "
                    + e.getMessage(), e);
        } catch (SftpException e) {
            throw new AbsSftpException("SFTP command on " + host + ":" + usedPort + " failed: " + e.getMessage(), e);
        } finally {
            // Channel before session; both are closed on success and on failure.
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
