/*
 * A Session for mobile users that can also hold the device it came from or a UUID string; each
 * constructor passes the id and user profile to Session and sets at most one of the two extras.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.MobileDevice;

public class MobileUserSession extends Session {

	private MobileDevice mobileDevice = null;

	private String uuid = null;

	public MobileUserSession(long objectID, SysUserProfile userProfile) {
		super(objectID, userProfile);
	}

	public MobileUserSession(long objectID, SysUserProfile userProfile, MobileDevice userDevice) {
		super(objectID, userProfile);
		this.mobileDevice = userDevice;
	}

	public MobileUserSession(long objectID, SysUserProfile userProfile, String uuid) {
		super(objectID, userProfile);
		this.uuid = uuid;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

}
