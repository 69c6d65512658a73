/*
 * Gson target for the categoryList response: a status string and a list of recipes, each holding
 * only string fields from the reply.
 */
package com.evnoto.ricerecipebook.category;

import java.util.ArrayList;

/**********************
 * GSON Classes
 ********************************/

public class CategoryItem {
    public String status;
    public ArrayList<Data> data;

    public class Data {
        public String id;
        public String name;
        public String photo;
        public String time_cook;
        public String time_preparation;
        public String calory;
        public String incredient;
        public String type;
        public String method;
    }
}
