/*
 * Gson target for the category-list response: a status string and recipe entries whose public
 * fields take their JSON key names.
 */
package com.evnoto.hinrecipebook.category;

import java.util.ArrayList;

public class CategoryItem {
    public String status;
    public ArrayList<Data> data;

    public class Data {
        public String id;
        public String name;
        public String incredient;
        public String calory;
        public String photo;
        public String method;
        public String time_cook;
        public String time_preparation;
        public String type;
    }
}
