package com.syvatec.controlpro.util;

// Placeholder logger; every method currently just returns true.
public class Logger {
	
	public String logfile;
	public String filename;
	boolean fileset;
	
	public boolean createLog(){
		return true;
	}
	
	public boolean clearLog(){
		return true;
	}
	
	/**
	 * Takes no name and leaves filename and fileset unchanged.
	 */
	public boolean setFileName(){
		return true;
	}
	
	public boolean log(){
		return true;
	}
}
