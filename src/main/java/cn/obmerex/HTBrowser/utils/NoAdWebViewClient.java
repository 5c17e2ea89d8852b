/*
 * A WebViewClient that blanks out subresource requests which ADFilterTool judges to be ads. URLs
 * containing the home URL always bypass the filter. Every other request is checked in lowercase.
 * Non-ad requests fall through to the default handling, so the WebView loads them normally.
 */
package cn.obmerex.HTBrowser.utils;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 拦截广告请求的WebViewClient
 */
public class NoAdWebViewClient extends WebViewClient {

    private String homeurl;
    private Context context;

    public NoAdWebViewClient(Context context, String homeurl) {
        this.context = context;
        this.homeurl=homeurl;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The lowercased URL is used both for matching and for the call to super, so homeurl must
        // itself be lowercase to match.
        String lowerCaseUrl=url.toLowerCase();
        WebResourceResponse response;
        if (!lowerCaseUrl.contains(homeurl)){
            if (!ADFilterTool.hasAd(context, lowerCaseUrl)) {
                response = super.shouldInterceptRequest(view, lowerCaseUrl);
            } else {
                Log.d("广告", "发现广告");
                // Returning a response with no MIME type, encoding or data stops the WebView from
                // fetching the resource, so the ad loads as empty.
                response = new WebResourceResponse(null, null, null);
            }
        } else {
            response = super.shouldInterceptRequest(view, lowerCaseUrl);
        }
        return response;
    }

}
