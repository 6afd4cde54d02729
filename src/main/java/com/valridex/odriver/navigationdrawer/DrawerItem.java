package com.valridex.odriver.navigationdrawer;

/**
 * One row of the navigation drawer: the key that MainToolBar switches on, its icon and its title.
 */
public class DrawerItem {
	private String itemName;
	private int imgResID;
	private String title;

	public DrawerItem(String itemName, int imgResID, String title) {
		// itemName is the key acted on and title is only shown, so changing titles changes no
		// behaviour.
		this.itemName = itemName;
		this.imgResID = imgResID;
		this.title = title;
	}

	public String getItemName() {
		return itemName;
	}

	public int getImgResID() {
		return imgResID;
	}

	public String getTitle() {
		return title;
	}
}
