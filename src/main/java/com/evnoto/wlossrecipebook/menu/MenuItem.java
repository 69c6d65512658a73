/*
 * Gson shape of the category reply: a status plus id, name, logo entries.
 */
package com.evnoto.wlossrecipebook.menu;

import java.util.ArrayList;

public class MenuItem {
	public String status;
	public ArrayList<Data> data;

	public class Data {
		public String id;
		public String name;
		public String logo;
	}

}
