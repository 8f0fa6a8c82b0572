package incredible.apps.snipnshare.utils;

/**
 * The interface that both services implement; they read none of its members, so it holds none.
 */
public interface IConstants {
}
