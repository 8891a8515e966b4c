// Stand-in for QQ's SDK, which no registry here serves.
package com.tencent.tauth;

public abstract class DefaultUiListener implements IUiListener { }
