/*
 * Holds one security action: an int action code such as the ACTION_ constants and a string value
 * set by the constructor, plus an alert, restart flag, id and scope that callers fill in through
 * setters afterwards.
 */
package com.cytavex.hss.data;

public class SecurityAction
{

	public final static int ACTION_NONE = 1;
	public final static int ACTION_RESET_ALL = 2;
	public final static int ACTION_UPDATE_LIBS = 3;
	public final static int ACTION_REMOVE_MOVIE = 4;
	public final static int ACTION_REMOVE_ALL_MOVIES = 5;
	
	
	private int action = 0;
	private String value = null;
	private HSSAlert alert = null;
	private boolean restart = false;
	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;
	private String scope = null;
	
	public SecurityAction(int action, String value)
	{
		this.action = action;
		this.value = value;
	}
	
	public int getAction() {
		return action;
	}
	
	public String getValue() {
		return value;
	}
	
	public HSSAlert getAlert() {
		return alert;
	}
	
	public void setAction(int action)
	{
		this.action = action;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public void setAlert(HSSAlert alert)
	{
		this.alert = alert;
	}
	
	public void setRestart(boolean restart)
	{
		this.restart = restart;
	}
	
	/**
	 * Returns the flag from setRestart, which is false when it was never set.
	 */
	public boolean shouldRestart()
	{
		return this.restart;
	}
	
	public void setId(int identifier)
	{
		this.id = identifier;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setScope(String scope) {
		this.scope = scope;
	}
	
	public String getScope() {
		return this.scope;
	}

}
