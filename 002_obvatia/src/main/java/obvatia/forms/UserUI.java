/*
 * Serializable row for one connected session in the users tab. The constructor fixes the name,
 * session id and single-task flag; only the workstation can be changed later, through its setter.
 */
package obvatia.forms;

import java.io.Serializable;

/**
 * A row of the users tab of the server window: a connected session.
 */
public class UserUI implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private long sessionID;
    private boolean singleTaskUser;
    private String workstation;

    public UserUI(String name, long sessionID, boolean singleTaskUser, String workstation) {
        this.name = name;
        this.sessionID = sessionID;
        this.singleTaskUser = singleTaskUser;
        this.workstation = workstation;
    }

    public String getName() {
        return name;
    }

    public long getSessionID() {
        return sessionID;
    }

    public boolean isSingleTaskUser() {
        return singleTaskUser;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    @Override
    public String toString() {
        // Session 42 of user ADMIN on workstation WS1 prints as "42 ADMIN WS1"; a null workstation
        // prints as "null".
        return sessionID + " " + name + " " + workstation;
    }
}
