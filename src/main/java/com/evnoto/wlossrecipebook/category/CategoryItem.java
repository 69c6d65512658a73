/*
 * Gson shape of the recipe-list reply: a status and recipe entries that fill list rows and
 * RecipeActivity extras.
 */
package com.evnoto.wlossrecipebook.category;

import java.util.ArrayList;

public class CategoryItem {
	public String status;
	public ArrayList<Data> data;

	public class Data {
		public String id;
		public String name;
		public String incredient;
		public String method;
		public String photo;
		public String time_cook;
		public String calory;
		public String time_preparation;
		public String type;
	}
}
