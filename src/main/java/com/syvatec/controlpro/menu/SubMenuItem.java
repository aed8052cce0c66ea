/*
 * Pairs a display name with an activity name string, both changeable through setters; toString
 * returns only the name, so any list built from these items shows that text.
 */
package com.syvatec.controlpro.menu;

public class SubMenuItem {
    private String _name;
    private String _activityToLaunch;

    public SubMenuItem(String name, String activityToLaunch){
       this._name = name;
       this._activityToLaunch = activityToLaunch;
    }

    public String getName(){
       return this._name;
    }

    public void setName(String name){
        this._name = name;
    }

    public String getActivityName(){
        return this._activityToLaunch;
    }

    public void setActivityName(String activity){
        this._activityToLaunch = activity;
    }

    public void launchActivity(){
    }

    @Override
    public String toString(){
        return this._name;
    }
}
