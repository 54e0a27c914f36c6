package com.privavik.pulse.installer.server.delivery.common;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Tool to run database scripts
 */
public class ScriptRunner {

    /**
     * Statements end where a trimmed line ends with this text, or equals it in full-line mode.
     */
    private static final String DEFAULT_DELIMITER = ";";
    /**
     * These defaults are the literal texts that replaceFirst swaps out of matching INSERT
     * statements, so they are read as regular expressions. The host name and the setup password
     * stand there as quoted SQL literals, which become a parameter holding the value.
     */
    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final String DEFAULT_PORT_NUMBER = "1203";
    private static final String DEFAULT_HTTPS_PORT_NUMBER = "1204";
    private static final String DEFAULT_SETUP_PASSWORD = "_default_password_";

    private static final String HOSTNAME_PROPERTY_NAME = "com.privavik.pulse.server.server.hostname";
    private static final String HTTP_PROPERTY_NAME = "com.privavik.pulse.server.http.listening.port";
    private static final String HTTPS_PROPERTY_NAME = "com.privavik.pulse.server.https.listening.port";
    private static final CharSequence SETUP_PASSWORD_PROPERTY_NAME = "com.privavik.pulse.server.setupuser.localhost.password";

    private Connection connection;

    private boolean stopOnError;
    private boolean autoCommit;

    private PrintWriter logWriter;
    private PrintWriter errorLogWriter;

    private String delimiter = DEFAULT_DELIMITER;
    private boolean fullLineDelimiter = false;
    private String hostName;
    private Integer portNumber;
    private Integer httpsPortNumber;
    private String setupPassword;


    /**
     * Creates a runner for the given connection
     */
    public ScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
        this.connection = connection;
        this.autoCommit = autoCommit;
        this.stopOnError = stopOnError;

    }

    public void setDelimiter(String delimiter, boolean fullLineDelimiter) {
        this.delimiter = delimiter;
        this.fullLineDelimiter = fullLineDelimiter;
    }


    /**
     * Setter for logWriter property
     *
     * @param logWriter - the new value of the logWriter property
     */
    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    /**
     * Setter for errorLogWriter property
     *
     * @param errorLogWriter - the new value of the errorLogWriter property
     */
    public void setErrorLogWriter(PrintWriter errorLogWriter) {
        this.errorLogWriter = errorLogWriter;
    }

    /**
     * Set the host name to be inserted
     *
     * @param hostName
     */
    public void setHostNameInsertValue( String hostName) {
        this.hostName = hostName;
    }


    /**
     * Set the http port number to be inserted
     *
     * @param portNumber
     */
    public void setHttpPortInsertValue(Integer portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Set the https port number to be inserted
     *
     * @param portNumber
     */
    public void setHttpsPortInsertValue(Integer portNumber) {
        this.httpsPortNumber = portNumber;
    }

    /**
     * Set the setup password to be inserted
     *
     * @param password
     */
    public void setSetupPasswordInsertValue( String password ) {
        this.setupPassword = password;
    }

    /**
     * Run a script
     *
     * @param reader the source of the script
     */
    public void runScript(Reader reader) throws IOException, SQLException {
        try {
            // The connection's own auto-commit setting is restored on every exit, including
            // failures.
            boolean originalAutoCommit = connection.getAutoCommit();
            try {
                if (originalAutoCommit != this.autoCommit) {
                    connection.setAutoCommit(this.autoCommit);
                }
                runScript(connection, reader);
            } finally {
                connection.setAutoCommit(originalAutoCommit);
            }
        } catch (IOException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error running script.  Cause: " + e, e);
        }
    }

    /**
     * Runs an SQL script (read in using the Reader parameter)
     *
     * @param conn - the connection to use for the script
     * @param reader - the source of the script
     */
    private void runScript(Connection conn, Reader reader) throws IOException, SQLException {
        // Stays null between statements, so the error messages show "null" when a failure happens
        // outside a command.
        StringBuffer command = null;
        try {
            LineNumberReader lineReader = new LineNumberReader(reader);
            String line = null;
            while ((line = lineReader.readLine()) != null) {
                if (command == null) {
                    command = new StringBuffer();
                }
                String trimmedLine = line.trim();
                // Comment lines starting with "--" are echoed to the log but never sent to the
                // database.
                if (trimmedLine.startsWith("--")) {
                    println(trimmedLine);
                } else if (trimmedLine.length() < 1
                        || trimmedLine.startsWith("//")) {
                    // Do nothing
                } else if (trimmedLine.length() < 1
                        || trimmedLine.startsWith("/")) {
                    // Do nothing
                } else if (trimmedLine.length() < 1
                        || trimmedLine.startsWith("#")) {
                    // Do nothing
                } else if (trimmedLine.length() < 1
                        || trimmedLine.startsWith("--")) {
                    // Do nothing
                } else if ((!fullLineDelimiter && trimmedLine.endsWith(getDelimiter()))
                        || (fullLineDelimiter && trimmedLine.equals(getDelimiter()))) {
                    // Only the text before the last delimiter is kept; in full-line mode the line
                    // is just the delimiter, so at most its leading whitespace is added.
                    command.append(line.substring(0, line .lastIndexOf(getDelimiter())));
                    command.append(" ");
                    Statement statement = conn.createStatement();

                    println(command);

                    boolean hasResults = false;
                    String sql = command.toString();
                    // At most one substitution per statement because the checks are chained with
                    // else-if. For example, with hostName "db1", an INSERT containing the hostname
                    // property has its first 'localhost' replaced by a parameter holding "db1".
                    String insertValue = null;
                    if( hostName != null && sql.startsWith( "INSERT" ) && sql.contains( HOSTNAME_PROPERTY_NAME ) ) {
                        sql = sql.replaceFirst( "'" + DEFAULT_HOSTNAME + "'", "?" );
                        insertValue = hostName;
                    } else if( portNumber != null && sql.startsWith( "INSERT" ) && sql.contains( HTTP_PROPERTY_NAME ) ) {
                        sql = sql.replaceFirst( DEFAULT_PORT_NUMBER, portNumber.toString() );
                    } else if( httpsPortNumber != null && sql.startsWith( "INSERT" ) && sql.contains( HTTPS_PROPERTY_NAME ) ) {
                        sql = sql.replaceFirst( DEFAULT_HTTPS_PORT_NUMBER, httpsPortNumber.toString() );
                    } else if( setupPassword != null && sql.startsWith( "INSERT" ) && sql.contains( SETUP_PASSWORD_PROPERTY_NAME ) ) {
                        sql = sql.replaceFirst( "'" + DEFAULT_SETUP_PASSWORD + "'", "?" );
                        insertValue = setupPassword;
                    }
                    // Where a default gave way to a parameter, the statement is prepared with the
                    // value, so quotes, '$' and '\' reach the table as given.
                    if (insertValue != null && !sql.equals(command.toString())) {
                        statement.close();
                        statement = conn.prepareStatement(sql);
                        ((PreparedStatement) statement).setString(1, insertValue);
                    }
                    if (stopOnError) {
                        try {
                            hasResults = execute(statement, sql);
                        } catch (SQLException e) {
                            statement.close();
                            throw e;
                        }
                    } else {
                        // Without stop-on-error a failing statement is logged and the script
                        // continues; hasResults stays false, so no result rows are printed in this
                        // mode.
                        try {
                            execute(statement, sql);
                        } catch (SQLException e) {
                            e.fillInStackTrace();
                            printlnError("Error executing: " + command);
                            printlnError(e);
                        }
                    }
                    // When auto-commit was requested but the connection is not in auto-commit,
                    // each statement is committed on its own.
                    if (autoCommit && !conn.getAutoCommit()) {
                        conn.commit();
                    }
                    ResultSet rs = statement.getResultSet();
                    if (hasResults && rs != null) {
                        ResultSetMetaData md = rs.getMetaData();
                        int cols = md.getColumnCount();
                        for (int i = 1; i <= cols; i++) {
                            String name = md.getColumnLabel(i);
                            print(name + "\t");
                        }
                        println("");
                        while (rs.next()) {
                            for (int i = 1; i <= cols; i++) {
                                String value = rs.getString(i);
                                print(value + "\t");
                            }
                            println("");
                        }
                    }
                    // Resetting here makes the next non-comment line start a new command.
                    command = null;
                    try {
                        statement.close();
                    } catch (Exception e) {
                    }
                    Thread.yield();
                } else {
                    command.append(line);
                    command.append(" ");
                }
            }
            // Reached only if no statement threw; text after the last delimiter is never executed.
            if (!autoCommit) {
                conn.commit();
            }
        } catch (SQLException e) {
            // fillInStackTrace resets the exception's stack trace to this point before it is
            // logged and rethrown.
            e.fillInStackTrace();
            printlnError("Error executing: " + command);
            printlnError(e);
            throw e;
        } catch (IOException e) {
            e.fillInStackTrace();
            printlnError("Error executing: " + command);
            printlnError(e);
            throw e;
        } finally {
            // Runs on every exit; after a successful commit there is nothing left to undo, so it
            // only discards work from a failed run. In auto-commit mode there is nothing to undo.
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
            flush();
        }
    }

    /**
     * Runs the statement: a prepared one with its parameter set, any other with this text.
     */
    private boolean execute(Statement statement, String sql) throws SQLException {
        if (statement instanceof PreparedStatement) {
            return ((PreparedStatement) statement).execute();
        }
        return statement.execute(sql);
    }

    private String getDelimiter() {
        return delimiter;
    }

    /**
     * The logging helpers do nothing when the matching writer is null.
     */
    private void print(Object o) {
        if (logWriter != null) {
            logWriter.print(o);
        }
    }

    private void println(Object o) {
        if (logWriter != null) {
            logWriter.println(o);
        }
    }

    private void printlnError(Object o) {
        if (errorLogWriter != null) {
            errorLogWriter.println(o);
        }
    }

    private void flush() {
        if (logWriter != null) {
            logWriter.flush();
        }
        if (errorLogWriter != null) {
            errorLogWriter.flush();
        }
    }

    /**
     * Get an output writer for the script
     */
    public PrintWriter getLogWriter() {
        return logWriter;
    }
}
