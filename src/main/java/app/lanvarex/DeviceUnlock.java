/*
 * Shows the system's device-credential screen before the app's account features open. The result
 * returns to the activity's onActivityResult under the given request code; only a device with no
 * secure lock answers at once, through the callback.
 */
package app.lanvarex;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

final class DeviceUnlock {
    /**
     * Matches MainActivity.finishDeviceUnlock(boolean, String).
     */
    interface Callback { void done(boolean unlocked, String status); }

    static void request(Activity activity, int requestCode, Callback callback) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        Intent prompt = keyguard == null || !keyguard.isDeviceSecure() ? null
                : keyguard.createConfirmDeviceCredentialIntent(null, null);
        if (prompt == null) {
            callback.done(false, "deviceLockRequired");
            return;
        }
        activity.startActivityForResult(prompt, requestCode);
    }
}
