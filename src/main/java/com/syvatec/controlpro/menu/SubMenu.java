/*
 * Keeps a named, ordered list of SubMenuItem entries and refuses duplicates on add. Duplicate
 * checks use equals, which SubMenuItem does not override, so two separate items with the same name
 * both stay.
 */
package com.syvatec.controlpro.menu;

import android.util.Log;

import java.util.ArrayList;

public class SubMenu{
    private String _name;
    private ArrayList<SubMenuItem> _menuItems;

    public SubMenu(String name){
        this._name = name;
        this._menuItems = new ArrayList<SubMenuItem>();
    }

    public String getName(){
        return this._name;
    }

    public void setName(String name){
        this._name = name;
    }

    public void addMenuItem(SubMenuItem item){
        if(!_menuItems.contains(item)){
            _menuItems.add(item);
        }
    }

    public void removeMenuItem(SubMenuItem item){
        if(_menuItems.contains(item)){
            _menuItems.remove(item);
        }
    }

    /**
     * Returns the live internal list, so changes made through it skip the duplicate check.
     */
    public ArrayList<SubMenuItem> getMenuItems(){
        return this._menuItems;
    }

    public void setMenuItems(ArrayList<SubMenuItem> items){
        // Copying first protects the input when a caller passes this menu's own list, which
        // removeAll would otherwise empty before addAll; duplicates inside items are kept.
        items = new ArrayList<SubMenuItem>(items);
        if(!this._menuItems.isEmpty()){
            Log.d("MENU", "List is not empty, all times will be removed");
            this._menuItems.removeAll(this._menuItems);
        }
        this._menuItems.addAll(items);
    }
}
