/*
 * Gson target for the category response: a status string and a list of categories, each with an
 * id, a name and a logo.
 */
package com.evnoto.ricerecipebook.menu;

import java.util.ArrayList;

/**********************
 * GSON Classes
 ********************************/

public class MenuItem {
    public String status;
    public ArrayList<Data> data;

    public class Data {
        public String id;
        public String name;
        public String logo;
    }
}
