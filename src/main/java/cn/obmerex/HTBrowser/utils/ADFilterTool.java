package cn.obmerex.HTBrowser.utils;

import android.content.Context;
import android.net.Uri;

import cn.obmerex.HTBrowser.R;

public class ADFilterTool {
    /**
     * True when the URL's host is a listed ad host (R.array.adBlockUrl) or one of its subdomains.
     */
    public static boolean hasAd(Context context, String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (String adHost : context.getResources().getStringArray(R.array.adBlockUrl)) {
            if (host.equals(adHost) || host.endsWith("." + adHost)) {
                return true;
            }
        }
        return false;
    }
}
