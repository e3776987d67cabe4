/*
 * Checked exception whose only content is a message, handed straight to Exception.
 */
package de.lanlenix.firecapture.ascom;

public class AscomException extends Exception {
  
  public AscomException(String string) {
    super(string);
  }

}
