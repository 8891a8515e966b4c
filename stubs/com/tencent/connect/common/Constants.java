// Stand-in for QQ's SDK, which no registry here serves: the keys of the login's parameters.
package com.tencent.connect.common;

/**
 * Only the login's two keys exist here, whereas QQ's Constants class defines many more.
 */
public class Constants {

    public static final String KEY_SCOPE = "scope";
    public static final String KEY_RESTORE_LANDSCAPE = "restoreLandscape";
}
