package tools;

/** Callback handed to the optional VideoUtilExt.transCoder (looked up by reflection). */
public interface TransCodeCallback {
}
