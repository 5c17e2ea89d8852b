// Stand-in for LitePal's entry point: keeps the application context and opens the SQLite database
// ("litepal.db" in the app's databases) that the DataSupport rows live in.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LitePal {
    private static final String DB_NAME = "litepal.db";
    private static Context context;
    private static SQLiteOpenHelper helper;

    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == null) {
            app = ctx;
        }
        if (app != context && helper != null) {
            // A new application (e.g. a fresh test run in the same process) gets its own database.
            helper.close();
            helper = null;
        }
        context = app;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(context) was not called");
            }
            // Tables are created on demand by DataSupport, so the helper itself creates nothing.
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
