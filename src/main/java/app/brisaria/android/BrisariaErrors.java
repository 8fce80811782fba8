/*
 * Error kinds, each holding a fixed message string exposed as message.
 */
package app.brisaria.android;

public enum BrisariaErrors {
  NULL_PARAMETER("Parameter is null"),
  NOT_IMPLEMENTED("Not implemented: ");
  
  public final String message;
  
  BrisariaErrors(String msg) {
    this.message = msg;
  }
}
