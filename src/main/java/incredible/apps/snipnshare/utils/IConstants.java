package incredible.apps.snipnshare.utils;

/**
 * Implemented by both services; they use none of its members yet.
 */
public interface IConstants {
}
