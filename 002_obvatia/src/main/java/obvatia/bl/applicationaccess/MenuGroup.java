/*
 * Holds one menu group as it is loaded and stored: its parent menu, position, visible flag, a
 * change flag and the items under it. The item list grows only through setMenuItem, which also
 * remembers the last item set. setMenuItems replaces the list as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Menu group as loaded and stored by its persistence delegate.
 */
public class MenuGroup extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private char dbUserFlag;
	private Menu menu;
	/**
	 * Never null after construction unless setMenuItems passes null. setMenuItem appends to
	 * whatever list is current at that moment.
	 */
	private ArrayList menuItems = new ArrayList();
	private int sequenceNumber;
	private boolean visible;
	private MenuItem menuItem;

	public MenuGroup() {
		super();
	}

	public MenuGroup(long id) {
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

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public ArrayList getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(ArrayList menuItems) {
		this.menuItems = menuItems;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	/**
	 * Besides storing the item, appends it to menuItems, so setting the same item twice lists it
	 * twice and a null is appended too.
	 */
	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
		menuItems.add(menuItem);
	}

}
