/*
 * Checked exception that carries the error text of a failed CLI execution.
 */
package com.privavik.pulse.installer.server.delivery.processor;

public class CLIExecutionException extends Exception {
    private static final long serialVersionUID = -8644685956738890586L;

    private final String errorMessage;

    /**
     * The text is not passed to Exception, so getMessage() returns null; read it through
     * getExecutionMessage().
     */
    public CLIExecutionException(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getExecutionMessage() {
        return errorMessage;
    }
}
