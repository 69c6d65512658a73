/*
 * Gson target for the menu response: a status and categories, each with an id, a name and a logo.
 */
package com.evnoto.marecipebook.menu;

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
