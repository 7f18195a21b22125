package obvatia.util;

import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Collects and checks the mail settings of the plant of a session before mails are sent.
 */
@Service
@Scope("prototype")
public class ABSEmailUtil {

    @Autowired
    private IPDSysUserProfile pdSysUserProfile;

    @Autowired
    private IPDEmployee pdEmployee;

    /**
     * The mail settings (SMTPSERVERNAME, MAILUSERNAME, MAILUSERPASSWORD, MAILPORT,
     * EMAILVIASECURESMTPS) of the session's plant, a new mail sender and, as recipient, the
     * e-mail address of the employee linked to the system user (null when the user is -1, has
     * no employee or the employee no address).
     *
     * @throws ServerArchipelException when the SMTP server name or the port is not set; the
     *                                 message names the missing setting
     */
    public DTOEmail emailSettingValidations(Session session, long systemUserID) throws ServerArchipelException {
        // Precondition: the session has a current business unit with a plant.
        Plant plant = session.getCurrentBusinessUnit().getPlant();
        AppServer appServer = AppServer.getInstance();
        DTOEmail dtoEmail = new DTOEmail();

        String smtpServerName = appServer.getStringSettingValue(plant, "SMTPSERVERNAME");
        // A blank value counts as not set. The name is trimmed before it is stored.
        if (smtpServerName == null || smtpServerName.trim().length() == 0) {
            throw new ServerArchipelException("System setting SMTPSERVERNAME is not defined for plant " + plant.getCode(), "");
        }
        int mailPort = appServer.getIntSettingValue(plant, "MAILPORT");
        // Zero and negative ports count as not set.
        if (mailPort <= 0) {
            throw new ServerArchipelException("System setting MAILPORT is not defined for plant " + plant.getCode(), "");
        }
        // User name and password are optional; null is stored as "".
        String mailUserName = appServer.getStringSettingValue(plant, "MAILUSERNAME");
        String mailUserPass = appServer.getStringSettingValue(plant, "MAILUSERPASSWORD");

        dtoEmail.setSmtpServerName(smtpServerName.trim());
        dtoEmail.setMailPort(mailPort);
        dtoEmail.setMailUserName(mailUserName == null ? "" : mailUserName);
        dtoEmail.setMailUserPass(mailUserPass == null ? "" : mailUserPass);
        dtoEmail.setEmailViaSecureSMTPs(appServer.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
        dtoEmail.setMailSender(new MailSender());
        // The recipient lookup never throws. Any failure only leaves the recipient null.
        dtoEmail.setMailTo(getEmailOfSystemUser(systemUserID));
        // Every failed check throws before this point, so a returned DTO always has checkPassed
        // true.
        dtoEmail.setCheckPassed(true);
        return dtoEmail;
    }

    private String getEmailOfSystemUser(long systemUserID) {
        // 0 and negative ids, including -1, give no recipient without reading the database.
        if (systemUserID <= 0) {
            return null;
        }
        try {
            long employeeID = pdSysUserProfile.getEmployeeByID(systemUserID);
            if (employeeID <= 0) {
                return null;
            }
            Employee employee = new Employee(employeeID);
            pdEmployee.load(employee);
            String email = employee.getEmail();
            return email == null || email.trim().length() == 0 ? null : email.trim();
        } catch (Exception ex) {
            // Read errors are only logged, so the mail settings are still returned.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read e-mail address of system user " + systemUserID);
            return null;
        }
    }
}
