/*
 * Checked exception for vMsg failures, created with or without a message.
 */
package com.quadato.datamigration.data.exception;

public class VMsgException extends Exception {
  public VMsgException() {
    super();
  }

  public VMsgException(String message) {
    super(message);
  }

}
