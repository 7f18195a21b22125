/*
 * Starts an SSH server with the SFTP subsystem on the loopback address, then runs the
 * configuration manager's SFTP connection test against it. The correct user and password must pass
 * without an exception. A wrong password, an unknown user, an empty host and a blank user must
 * each raise a ServerArchipelException whose message holds an expected fragment. The SSH server
 * and the nested server session are class-wide state, opened in startServers and closed in
 * stopServers.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J9: the SFTP connection test of the configuration manager (ftp.SftpUtils over JSch) against an
 * SFTP server started on this machine.
 */
public class SftpConnectionTest {

    private static SshServer sftpServer;
    private static IConfigurationMgr configurationMgr;

    @BeforeClass
    public static void startServers() throws Exception {
        TestServer.start();
        Path home = Files.createTempDirectory("obvatia-sftp");
        sftpServer = SshServer.setUpDefaultServer();
        sftpServer.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which the tests read back with getPort once the
        // server has started.
        sftpServer.setPort(0);
        // The host key is kept in a fixed file in the temp directory, so a key generated on an
        // earlier run can be reused.
        sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                new File(System.getProperty("java.io.tmpdir"), "obvatia-sftp-test-hostkey.ser").toPath()));
        // Only this exact user and password pair authenticates, so changing either one makes the
        // login fail.
        sftpServer.setPasswordAuthenticator((user, password, session) -> "sftpuser".equals(user) && "sftp-pw".equals(password));
        sftpServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(home));
        sftpServer.start();
        // The configuration manager is looked up and called inside this nested server session,
        // which stopServers ends.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        configurationMgr = Main.getBean(IConfigurationMgr.class);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        AppServer.endNestedSession();
        sftpServer.stop(true);
    }

    @Test
    public void connectionTestLogsInOnTheSftpServer() throws Exception {
        configurationMgr.testSftpConnection("127.0.0.1", sftpServer.getPort(), "sftpuser", "sftp-pw");
    }

    @Test
    public void refusedLoginsAndMissingSettingsAreReported() throws Exception {
        assertFails("127.0.0.1", sftpServer.getPort(), "sftpuser", "wrong-pw", "failed");
        assertFails("127.0.0.1", sftpServer.getPort(), "otheruser", "sftp-pw", "failed");
        assertFails("", sftpServer.getPort(), "sftpuser", "sftp-pw", "No SFTP host");
        // A user name of a single space must be reported as missing, the same as an empty one.
        assertFails("127.0.0.1", sftpServer.getPort(), " ", "sftp-pw", "No SFTP user");
    }

    /**
     * Passes only when the call throws a ServerArchipelException containing the expected text. A
     * call that returns normally reaches fail, whose AssertionError is not caught here.
     */
    private static void assertFails(String host, int port, String user, String password, String expected) {
        try {
            configurationMgr.testSftpConnection(host, port, user, password);
            fail("connection test passed for " + user + "@" + host);
        } catch (ServerArchipelException e) {
            // The actual message is passed as the assertion text, so a mismatch shows what was
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }
}
