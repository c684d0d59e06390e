package com.calteto.ktstcentro;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's stand-in for toasts: below API 30 a device's Toast.makeText gives the toast a
 * LinearLayout holding its text, which Robolectric's toasts lack.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Builds the toast the way a device below API 30 does. ToastCreator's toast is then read
        // back as a LinearLayout in MainActivityTest.
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
