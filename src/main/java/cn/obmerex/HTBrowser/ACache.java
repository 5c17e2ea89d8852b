/*
 * Stores strings in files under the app cache directory's ACache folder, one file per key, so
 * values survive the activity. get builds an instance, and its constructor creates the folder.
 * put, getAsString and remove reach a key's file through file(key), and clear deletes whatever
 * files the folder lists.
 */
package cn.obmerex.HTBrowser;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * String cache kept as one file per key in the app's cache dir, so its values outlive the
 * activity.
 */
public class ACache {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    private File file(String key) {
        // The file name is the key's hashCode in decimal, e.g. key "a" becomes file "97". A null
        // key throws here.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value.getBytes(UTF_8));
        } catch (IOException e) {
            // On failure the error is only printed, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public String getAsString(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[(int) f.length()];
            int read = 0;
            while (read < buffer.length) {
                // A read may return fewer bytes than asked, so this loops until the buffer, sized
                // from the file length, is full.
                read += in.read(buffer, read, buffer.length - read);
            }
            return new String(buffer, UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean remove(String key) {
        return file(key).delete();
    }

    public void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
