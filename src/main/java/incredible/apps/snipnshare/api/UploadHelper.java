/*
 * Declares an empty public class with no fields or methods.
 */
package incredible.apps.snipnshare.api;

public class UploadHelper {
}
