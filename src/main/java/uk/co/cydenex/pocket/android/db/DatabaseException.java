/*
 * Checked failure for catalogue setup, built from a message or a wrapped cause.
 */
package uk.co.cydenex.pocket.android.db;

public class DatabaseException extends Exception {

  public DatabaseException(String msg) {
    super(msg);
  }
  
  public DatabaseException(Exception inner) {
    super(inner);
  }

}
