// Stand-in for Acp's result callback: onGranted when every requested permission is held,
// onDenied with the ones that are not.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
