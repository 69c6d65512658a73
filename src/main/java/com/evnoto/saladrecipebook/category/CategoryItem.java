/*
 * Gson target for the categoryList response: a status string plus recipe entries, each field a
 * string matched to its JSON key by name.
 */
package com.evnoto.saladrecipebook.category;

import java.util.ArrayList;

public class CategoryItem {

    public String status;
    public ArrayList<Data> data;

    public class Data
    {
        public String id;
        public String name;
        public String calory;
        public String time_preparation;
        public String time_cook;
        public String type;
        public String photo;
        public String incredient;
        public String method;
    }
}
