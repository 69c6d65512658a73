/*
 * Gson target for the category recipe response: status is compared with "success", and data holds
 * one Data per recipe, all fields read as strings.
 */
package com.evnoto.icreamrecipebook.category;

import java.util.ArrayList;

public class CategoryItem {

    public String status;

    public ArrayList<Data> data;

    public class Data{
        public String id;
        public String name;
        public String incredient;
        public String method;
        public String calory;
        public String time_cook;
        public String time_preparation;
        public String photo;
        public String type;
    }
}
