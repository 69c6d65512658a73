/*
 * Gson target for the category-list response: a status and a list of recipe entries whose field
 * names match the JSON keys, every value a String.
 */
package com.evnoto.marecipebook.category;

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
