package android.support.v4.app;

/**
 * Empty replacement for the support library's Fragment (not served); Glide 3.7.0 names it.
 */
public class Fragment {
}
