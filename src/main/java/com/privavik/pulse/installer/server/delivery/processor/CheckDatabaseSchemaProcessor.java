/*
 * Reads the installed schema version over the stored connection and compares it with the
 * configured expected version. It enters the installed-schema-is-newer branch when the installed
 * version is higher and the schema-already-installed branch when they match. It relies on the
 * connection and schema-existence flag that CheckDatabaseConnectivityProcessor provides, so it has
 * to run after that processor. A lower or missing installed version moves straight to the next
 * step.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionContext;
import com.privavik.pulse.installer.server.delivery.context.IDatabaseConnectionSettingsContext;
import com.privavik.pulse.installer.server.delivery.context.ISchemaExistanceContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Processor which checks for database schema installed during initial configuration
 * of the server.
 */
@ContextConsumer(
        {
                IDatabaseConnectionContext.class,
                IConfigurationContext.class,
                IDatabaseConnectionSettingsContext.class,
                ISchemaExistanceContext.class
        })
@Branches(required =
        {
                CheckDatabaseSchemaProcessor.InstalledSchemaIsNewerBranch.class,
                CheckDatabaseSchemaProcessor.SchemaAlreadyInstalledBranch.class
        })
@ConfigurationConsumer(CheckDatabaseSchemaKeys.class)
public class CheckDatabaseSchemaProcessor extends
        ProcessorWithFatalErrorHandling {

    // The extra data that a schema-already-installed branch must return for the run to continue
    // past an existing schema.
    public static final Object FLAG_OVERWRITE = "overwrite";

    @Override
    protected boolean describeError(IStatus status,
            IUnexpectedErrorContext context) {
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
            throws Exception {
        int currentSchemaVersion = getCurrentSchemaVersion();
        // This value is unboxed in the comparisons below, so a null expected version would throw
        // NullPointerException.
        Integer expectedVersion = getContextProvider().getContext(
                IConfigurationContext.class).get(CheckDatabaseSchemaKeys.VERSION);
        if (currentSchemaVersion > expectedVersion) {
            getContextProvider().getContext(IUnexpectedErrorContext.class)
                    .setSimpleErrorDescription(
                            getContextProvider()
                                    .getContext(IConfigurationContext.class)
                                    .get(CheckDatabaseSchemaKeys.ERROR_NEWER_VERSION_INSTALLED));
            // The branch result is not inspected here. Once the branch returns, the method falls
            // through and, because the versions differ, returns next.
            branch(new InstalledSchemaIsNewerBranch());
        }
        if (currentSchemaVersion == expectedVersion) {
            // For example, with expected 7 and installed 7, the run continues only if the branch
            // returns "overwrite" as extra data; anything else, including null, goes back a step.
            SequenceResult result = branch(new SchemaAlreadyInstalledBranch());
            if (!FLAG_OVERWRITE.equals(result.getExtraData())) {
                return SequenceResult.createBack();
            }
        }
        return SequenceResult.createNext();
    }

    // Returns 0 when the schema is known to be absent, when the query fails (for example, because
    // the table does not exist) or when the table has no row; otherwise it returns the first row's
    // VERSION. A null existence flag counts as unknown, so the query is still tried.
    private int getCurrentSchemaVersion() throws SQLException {
        Boolean schemaExists = getContextProvider().getContext(
                ISchemaExistanceContext.class).doesSchemaExist();
        if (schemaExists != null && !schemaExists) {
            return 0;
        }
        // This may be the schema-bound connection that the connectivity check put in place.
        Statement statement = getContextProvider().getContext(
                IDatabaseConnectionContext.class).getConnection()
                .createStatement();
        try {
            ResultSet resultSet = statement
                    .executeQuery("SELECT VERSION FROM PULSE2.PULSE2SCHEMAVERSION"); //$NON-NLS-1$
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        } catch (SQLException e) {
            return 0;
        } finally {
            // Closing the statement also closes its result set, on every return path.
            statement.close();
        }
    }

    // Inner classes, so each branch hands its flow this processor's own scoped context provider;
    // the BranchID strings name the flows.
    @BranchID("installed-schema-is-newer")
    public class InstalledSchemaIsNewerBranch implements IBranch {

        @Override
        public IScopedContextProvider getContextProvider() {
            return CheckDatabaseSchemaProcessor.this.getContextProvider();
        }

    }

    @BranchID("schema-already-installed")
    public class SchemaAlreadyInstalledBranch implements IBranch {

        @Override
        public IScopedContextProvider getContextProvider() {
            return CheckDatabaseSchemaProcessor.this.getContextProvider();
        }

    }

}
