/*
 * Typed context contract for a database superuser's name and password, each with a setter and a
 * getter.
 */
package com.privavik.pulse.installer.server.delivery.context;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDatabaseSuperuserCredentialsContext extends ITypedContext {
	
	public void setUserName(String userName);
	public String getUserName();

	public void setUserPassword(String password);
	public String getUserPassword();
}
