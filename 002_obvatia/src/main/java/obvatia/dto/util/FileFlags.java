/*
 * Pairs two flags for one file, present and write allowed; both start false and are set
 * independently, so nothing stops writeAllowed being true for an absent file.
 */
package obvatia.dto.util;

import java.io.Serializable;

/**
 * Presence and write permission of a file.
 */
public class FileFlags implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean filePresent;
	private boolean writeAllowed;

	public FileFlags() {
	}

	public boolean isFilePresent() {
		return filePresent;
	}

	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}

	public boolean isWriteAllowed() {
		return writeAllowed;
	}

	public void setWriteAllowed(boolean writeAllowed) {
		this.writeAllowed = writeAllowed;
	}
}
