/*
 * Shows a short toast centred on screen with an icon placed before the message text, using the
 * stored context both to build the toast and to create the icon view.
 */
package net.privalio.devel.radioplayerandroid.Utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ToastCreator {

    private Context context;

    public ToastCreator(Context context) {
        this.context = context;
    }

    public void show(int resource, String message) {
        Toast toast = Toast.makeText(this.context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // This relies on the toast's default view being a LinearLayout, so the icon can be
        // inserted as its first child.
        LinearLayout lay = (LinearLayout) toast.getView();
        ImageView iconImageView = new ImageView(this.context);
        iconImageView.setImageResource(resource);
        // Put the icon before the message text
        lay.addView(iconImageView, 0);
        toast.show();
    }

}
