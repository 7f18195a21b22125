/*
 * Holds one menu record as it is loaded and stored: its plant, position, default and visible
 * flags, a change flag and the groups under it. The group list grows only through setMenuGroup,
 * which also remembers the last group set. setMenuGroups replaces the list as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Menu as loaded and stored by its persistence delegate.
 */
public class Menu extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private char dbUserFlag;
	/**
	 * Never null after construction unless setMenuGroups passes null. setMenuGroup appends to
	 * whatever list is current at that moment.
	 */
	private ArrayList menuGroups = new ArrayList();
	private long plantID;
	private int sequenceNumber;
	private boolean defaultMenu;
	private MenuGroup menuGroup;
	private boolean visible;

	public Menu() {
		super();
	}

	public Menu(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public char getDbUserFlag() {
		return dbUserFlag;
	}

	public void setDbUserFlag(char dbUserFlag) {
		this.dbUserFlag = dbUserFlag;
	}

	public ArrayList getMenuGroups() {
		return menuGroups;
	}

	public void setMenuGroups(ArrayList menuGroups) {
		this.menuGroups = menuGroups;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isDefaultMenu() {
		return defaultMenu;
	}

	public void setDefaultMenu(boolean defaultMenu) {
		this.defaultMenu = defaultMenu;
	}

	public MenuGroup getMenuGroup() {
		return menuGroup;
	}

	/**
	 * Besides storing the group, appends it to menuGroups. Calling it twice with the same group
	 * lists that group twice, and a null argument is appended as well.
	 */
	public void setMenuGroup(MenuGroup menuGroup) {
		this.menuGroup = menuGroup;
		menuGroups.add(menuGroup);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
