/*
 * Data holder for mail settings: SMTP server, port, user credentials, recipient, a sender, a
 * secure-SMTP flag and a check result. Its fields are package-private, so classes in the same
 * package can read or change them directly as well as through the accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.mail.MailSender;
import obvatia.util.ABSUtil;

public class DTOEmail
	extends PersistentObject
{
    /**
     * Set by the two-argument constructor from its name parameter and shown by toString.
     */
    String description;    
    MailSender mailSender;

	/**
	 * The server, user and password start as empty strings and the port as 0, while mailTo and
	 * mailSender stay null until they are set.
	 */
	String smtpServerName = "";
    String mailUserName = "";
    String mailUserPass = "";
    String mailTo;
    int mailPort = 0;
    boolean checkPassed;
	private boolean emailViaSecureSMTPs;
	
    public DTOEmail()
    {
        // A new, unsaved object has ID -1 and a null description.
        this(-1L, null);
    }

    public DTOEmail(long ID, String name)
    {
        super(ID);
        this.description = name;
    }

	public void fillDefaultValues() {

	}


	public String toString()
    {
        // Joins the ID, passed through ABSUtil.rightPad with width 7 and a space fill, then two
        // spaces and the description. A null description appears as the text "null".
        return (new StringBuilder(String.valueOf(ABSUtil.rightPad(String.valueOf(getID()), 7, ' ')))).append("  ").append(description).toString();
    }
    
    public void setDescription(String s)
    {
        description = s;
    }

    public String getDescription()
    {
        return description;
    }

    public void setSmtpServerName(String string)
    {
        smtpServerName = string;
    }

    public String getSmtpServerName()
    {
        return smtpServerName;
    }

    public void setMailUserName(String string)
    {
        mailUserName = string;
    }

    public String getMailUserName()
    {
        return mailUserName;
    }

    public void setMailUserPass(String string)
    {
        mailUserPass = string;
    }

    public String getMailUserPass()
    {
        return mailUserPass;
    }

    public void setMailPort(int i)
    {
        mailPort = i;
    }

    public int getMailPort()
    {
        return mailPort;
    }

    public void setCheckPassed(boolean b)
    {
        checkPassed = b;
    }

    public boolean isCheckPassed()
    {
        return checkPassed;
    }

    public void setMailSender(MailSender sender)
    {
        mailSender = sender;
    }

    public MailSender getMailSender()
    {
        return mailSender;
    }

    public void setMailTo(String to)
    {
        mailTo = to;
    }

    public String getMailTo()
    {
        return mailTo;
    }

	public boolean isEmailViaSecureSMTPs() {
		return emailViaSecureSMTPs;
	}

	public void setEmailViaSecureSMTPs(boolean emailViaSecureSMTPs) {
		this.emailViaSecureSMTPs = emailViaSecureSMTPs;
	}
		
}
