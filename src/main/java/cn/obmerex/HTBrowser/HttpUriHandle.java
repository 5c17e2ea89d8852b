/*
 * A trampoline activity for incoming http/https links. It stores the link under the "url" key in
 * ACache, where WebViewActivity can read it. It then starts or fronts WebViewActivity and finishes
 * at once, so it leaves no screen in the back stack.
 */
package cn.obmerex.HTBrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * 处理http和https uri
 */

public class HttpUriHandle extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACache cache = ACache.get(this);
        Intent intent;
        Uri uri = getIntent().getData();
        if (uri!=null){
            cache.put("url",uri.toString());
        }
        intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        Toast.makeText(this, "正在打开", Toast.LENGTH_SHORT).show();
        startActivity(intent);
        finish();
    }
}
