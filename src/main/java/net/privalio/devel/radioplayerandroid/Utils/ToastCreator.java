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
        CharSequence text = message;
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this.context, text, duration);
        // Offsets of zero keep the toast exactly centred on screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The cast assumes the default toast view is a LinearLayout, which only holds when no
        // custom view was set.
        LinearLayout lay = (LinearLayout) toast.getView();
        ImageView imageCodeImageView = new ImageView(this.context);
        imageCodeImageView.setImageResource(resource);
        // Put the icon before the message text
        lay.addView(imageCodeImageView, 0);
        toast.show();
    }

}
