/*
 * Carries its own error code, message and details, which ApiRegistrar.reply passes to Dart instead
 * of a class name.
 */
package webview.all;

/** An error that reaches Dart with its own code, message and details. */
public class ApiError extends RuntimeException {
  public final String code;
  public final Object details;

  public ApiError(String code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
