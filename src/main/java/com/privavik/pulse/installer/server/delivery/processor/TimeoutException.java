package com.privavik.pulse.installer.server.delivery.processor;

/**
 * Indicates that a timeout has occurred and the current operation cannot proceed as expected.
 * 
 */
public class TimeoutException
  extends Exception {
    
  private static final long serialVersionUID = 5583032923701059294L;

  /**
   * Keeps the underlying cause so it stays in the stack trace.
   */
  public TimeoutException( String message, Throwable cause ) {
    super( message, cause );
  }

}
