/* Stand-in for the Tencent X5 browser engine (not rebuilt here): the framework's ValueCallback. */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
