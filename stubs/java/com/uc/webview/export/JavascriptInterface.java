// Stand-in for the UC WebView SDK's marker of methods that page scripts may call
// (com.uc.webview.export.JavascriptInterface). The code marks the same methods with
// android.webkit.JavascriptInterface, which android.webkit.WebView honours.
package com.uc.webview.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
