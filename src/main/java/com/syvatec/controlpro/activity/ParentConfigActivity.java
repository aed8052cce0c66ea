/*
 * Abstract configuration screen holding a char config array and car and radio strings, with
 * parseConfig left to subclasses.
 */
package com.syvatec.controlpro.activity;

public abstract class ParentConfigActivity extends ControlProActivity {

	public char [] config;
	
	public String carMake;
	public String carModel;
	public String carYear;
	public String radioMake;
	public String radioModel;
	
	public abstract void parseConfig();
}
