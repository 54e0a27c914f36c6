/*
 * Holds a database superuser's name and password as strings in the inherited key-value store, and
 * each getter reads back the key its setter wrote. validate accepts any state.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DatabaseSuperuserCredentialsContextImpl extends TypedContext implements IDatabaseSuperuserCredentialsContext {

	private static final String	USER_NAME		= "user_name";
	/**
	 * The password key is separate from the name key, so setting one never overwrites the other.
	 */
	private static final String	USER_PASSWORD	= "user_passowrd";

	public IStatus validate() {
		return Status.OK_STATUS;
	}
	
	public void setUserName(String userName) {
		data.setData(USER_NAME, userName);
	}

	public String getUserName() {
		return (String) data.getData(USER_NAME);
	}

	public void setUserPassword(String password) {
		data.setData(USER_PASSWORD, password);
	}

	public String getUserPassword() {
		return (String) data.getData(USER_PASSWORD);
	}

}
