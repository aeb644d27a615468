/*
 * Shows a full-screen WebView whose content is chosen by intent extras. The "loadUrl_1" method
 * loads the URL in "method_param_1". A missing or unknown method name, or a missing URL, becomes
 * an exception. The exception's message is shown as HTML in the same view, so the activity
 * displays an error page rather than closing.
 */
package com.evlavan.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * usage
 *   Intent toOpenWebUrl = new Intent(getBaseContext(), CWebViewActivity.class);
 *   toOpenWebUrl.putExtra("method_name_param", "loadUrl_1");
 *   toOpenWebUrl.putExtra("method_param_1", l_strUrl);
 *   startActivity(toOpenWebUrl);
 */
public class CWebViewActivity extends AppCompatActivity
{

    private WebView webView;
    @Override
    protected void onCreate(final Bundle _savedInstanceState)  {
        super.onCreate(_savedInstanceState);
        final String methodNameParam = getIntent().getStringExtra("method_name_param");
        webView = new WebView(this);

        try   {

            if (methodNameParam == null)   {
                throw new Exception("activity can't receive [method_name_param]");
            } else {
                // This is the only method name handled; any other value goes to the error page.
                if (methodNameParam.equals("loadUrl_1"))  {
                    final String l_strUrl = getIntent().getStringExtra("method_param_1");
                    if (l_strUrl != null) {
                        webView.loadUrl(l_strUrl);
                    } else {
                        throw new Exception("method_param_1 is null while loadUrl_1");
                    }
                } else   {
                    throw new Exception("invalid method_name_param<br /> must one of loadUrl_1");
                }
            }


        }   catch (final Exception e)   {
            // The message becomes the page body, so the <br /> in one message renders as a line
            // break.
            final String html = e.getMessage();
            final String mimeType = "text/html";
            final String encodingString = "null";
            webView.loadData(html, mimeType, encodingString);
        }

        // Set after either path has loaded content, so success and error pages use the same view.
        setContentView(webView);
    }
}
