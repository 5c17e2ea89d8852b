package cn.obmerex.HTBrowser;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * VIEW intent for a downloaded file, typed by its extension, or by the any-type wildcard when the
 * extension is unknown.
 */
public class OpenFileUtil {
    public static Intent openFile(String path) {
        File file = new File(path);
        String name = file.getName();
        // No dot: the whole name is looked up, finds nothing and falls back to "*/*".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }
}
