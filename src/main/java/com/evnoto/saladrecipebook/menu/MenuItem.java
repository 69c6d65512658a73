/*
 * Gson target for the category response: a status plus entries with an id, a name and a logo file
 * name.
 */
package com.evnoto.saladrecipebook.menu;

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
