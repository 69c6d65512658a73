/*
 * Gson target for the category response: status plus entries of id, name and logo.
 */
package com.evnoto.hinrecipebook.menu;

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
