// Stand-in for QQ's SDK, which no registry here serves.
package com.tencent.tauth;

/**
 * Lacks the errorDetail field and the third constructor argument that QQ's UiError has.
 */
public class UiError {

    public final int errorCode;
    public final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
