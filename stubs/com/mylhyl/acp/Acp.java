// Stand-in for Acp, the runtime permission helper. request() checks each permission; if all are
// held it calls onGranted. Otherwise it asks the system for the missing ones (when the context is
// an Activity) and reports them at once through onDenied: the answer arrives later in the
// activity's onRequestPermissionsResult, which this helper does not see.
package com.mylhyl.acp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    public static final int REQUEST_CODE = 0xACB;

    private final Context context;

    private Acp(Context context) {
        this.context = context;
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> missing = new ArrayList<String>();
        for (String p : options.getPermissions()) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        if (context instanceof Activity) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
        listener.onDenied(missing);
    }
}
