/*
 * Checks each DialogFactory method on a plain AppCompatActivity: that the dialog is showing when
 * returned, what its buttons report or launch, and that launching buttons close the dialog.
 * Started intents are read from the activity's shadow and are not run.
 */
package com.example.earpick.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zengge.smartotoscope.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void progressAndInfoDialogsShow() {
        AlertDialog progress = DialogFactory.createProgressDialog(activity);
        assertTrue(progress.isShowing());
        // Both factory methods return the dialog already shown, so callers never call show
        // themselves.
        assertTrue(DialogFactory.createInfoDialog(activity, "Title", "Message").isShowing());
    }

    @Test
    public void confirmGivesTrueFromOpenAndFalseFromCancel() {
        List<Boolean> answers = new ArrayList<>();
        // One dialog is answered with the positive button and one with the negative; idling runs
        // any posted click handling before the list is checked, and the answers must arrive as
        // true then false.
        DialogFactory.createConfirmDialog(activity, "Title", "Message", answers::add)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFactory.createConfirmDialog(activity, "Title", "Message", answers::add)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void gpsDialogOpensLocationSettings() {
        AlertDialog dialog = DialogFactory.createGpsDialog(activity);
        assertTrue(dialog.isShowing());
        // The Open button both dismisses the dialog and starts the location-source settings
        // screen.
        dialog.findViewById(R.id.btn_open).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiDialogShowsSignalAndOpensWifiPicker() {
        AlertDialog dialog = DialogFactory.createWifiDialog(activity, "-70 dBm");
        assertEquals("-70 dBm", ((TextView) dialog.findViewById(R.id.tv_signal)).getText().toString());
        // The Wi-Fi button likewise dismisses the dialog and starts the Wi-Fi network picker.
        dialog.findViewById(R.id.btn_open_wifi_setting).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK,
                shadowOf(activity).getNextStartedActivity().getAction());

        // An empty signal text is replaced by the signal_unknown string instead of being shown
        // blank.
        AlertDialog unknown = DialogFactory.createWifiDialog(activity, "");
        assertEquals(activity.getString(R.string.signal_unknown),
                ((TextView) unknown.findViewById(R.id.tv_signal)).getText().toString());
    }
}
