/*
 * Gson shape of the menu response: status plus categories, each with an id, name and logo.
 */
package com.evnoto.icreamrecipebook.menu;

import java.util.ArrayList;

public class MenuItem {

    public String status;

    public ArrayList<Data> data;

    public class Data{
        public String id;
        public String name;
        public String logo;
    }
}
