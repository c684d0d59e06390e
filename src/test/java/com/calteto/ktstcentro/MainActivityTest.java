/*
 * Checks the first screen and an offline Play tap, each on a fresh Host: name, slogan, logo and
 * play icon at start; offline, the tap only shows the no_connection toast, starts no service and
 * leaves the button enabled.
 */
package com.calteto.ktstcentro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithNameSloganLogoAndPlay() {
        Host host = new Host();
        assertEquals(host.app.getString(R.string.radio_name), host.text(R.id.tv_title));
        assertEquals(host.app.getString(R.string.radio_slogan), host.text(R.id.tv_artist));
        assertEquals(R.drawable.logo, shadowOf(MainActivity.coverImage.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_play, shadowOf(MainActivity.BtnPlayStop.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void playWithoutConnectionOnlyShowsTheToast() {
        Host host = new Host();
        // With no active network the tap must take the offline branch.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity.BtnPlayStop.performClick();
        assertEquals(host.app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // ToastCreator's icon is expected as the first child of the layout that DeviceToast's
        // makeText supplies.
        assertTrue(((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0) instanceof ImageView);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(MainActivity.BtnPlayStop.isEnabled());
    }
}
