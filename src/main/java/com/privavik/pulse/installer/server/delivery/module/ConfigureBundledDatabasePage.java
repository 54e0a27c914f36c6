/*
 * Password page for a PostgreSQL server on the local machine. The user enters and confirms a
 * password, and going forward writes that password into the database connection context together
 * with fixed type, user, URL, host and port values. Reopening the page refills both fields from
 * any password already stored.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.server.delivery.context.DatabaseType;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;

public class ConfigureBundledDatabasePage extends AbstractPasswordSetupPage {

	public ConfigureBundledDatabasePage() {
		super(ConfigureBundledDatabaseKeys.TITLE);	
	}
	
	private static final String POSTGRES_PORT = "5432"; //$NON-NLS-1$
	private static final String LOCALHOST = "localhost"; //$NON-NLS-1$
	private static final String POSTGRES_USER_NAME = "postgres"; //$NON-NLS-1$
	private static final String POSTGRES_JDBC_URL = "jdbc:postgresql://" + LOCALHOST //$NON-NLS-1$ 
			+ "/?charset=UTF-8"; //$NON-NLS-1$

	@Override
	public SequenceResult goForward() {
		IDatabaseConnectionSettingsContext ctx = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
		ctx.setDatabaseType(DatabaseType.POSTGRESQL);
		ctx.setUserName(POSTGRES_USER_NAME);
		ctx.setPassword(getPassword());
		ctx.setConnectionURL(POSTGRES_JDBC_URL);
		ctx.setHostname(LOCALHOST);
		ctx.setPort(POSTGRES_PORT);
		return SequenceResult.createNext();
	}

	@Override
	protected void initializeFromContext() {
        IDatabaseConnectionSettingsContext ctx = getContextProvider().getContext(IDatabaseConnectionSettingsContext.class);
        // Both fields get the stored password, so the confirm check passes at once; nothing is
        // filled when no password is stored.
        if (ctx.getPassword() != null) {
        	userPassword.setText(ctx.getPassword());
        	confirmPassword.setText(ctx.getPassword());
        }
	}
	
	@Override
	protected TextKey getPageDescription() {
		return ConfigureBundledDatabaseKeys.MESSAGE;
	}
	
	@Override
	protected TextKey getPasswordLabel() {
		return ConfigureBundledDatabaseKeys.PASSWORD_LABEL;
	}
	
	@Override
	protected TextKey getConfirmLabel() {
		return ConfigureBundledDatabaseKeys.CONFIRM_LABEL;
	}
	
	@Override
	protected TextKey getErrorMessage() {
		return ConfigureBundledDatabaseKeys.ERROR_MESSAGE;
	}
	
}
