/*
 * Checks small helpers one at a time, each test calling a helper with fixed inputs and asserting
 * its exact output. The context field holds the Robolectric application, which the resource, Wi-Fi
 * and view tests need.
 */
package com.example.earpick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.example.earpick.component.TestView;
import com.example.earpick.utils.AesCipher;
import com.example.earpick.utils.AesHolder;
import com.example.earpick.utils.DurationFormat;
import com.example.earpick.utils.PrefixMasker;
import com.example.earpick.utils.ResourceUtils;
import com.example.videoframesparse.network.HexUtil;
import com.example.videoframesparse.network.WifiHelper;
import com.zengge.smartotoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aesEncryptThenDecryptGivesTheTextBack() throws Exception {
        // A round trip through the shared cipher: the ciphertext must differ from the input and
        // decrypt back to it exactly; the key and output format are not checked.
        AesCipher cipher = AesHolder.getCipher();
        String encrypted = cipher.encryptString("earpick 01");
        assertNotEquals("earpick 01", encrypted);
        assertEquals("earpick 01", cipher.decryptString(encrypted));
    }

    @Test
    public void hexUtilConvertsBothWays() {
        // toHexSpaced writes each byte as two upper-case digits separated by spaces, while toHex
        // with a count of 2 converts only the first two bytes and drops the trailing 00; a null
        // array gives the text "is null" instead of an exception.
        assertEquals("0A FF 00", HexUtil.toHexSpaced(new byte[]{0x0A, (byte) 0xFF, 0}));
        assertEquals("0AFF", HexUtil.toHex(new byte[]{0x0A, (byte) 0xFF, 0}, 2));
        assertEquals("is null", HexUtil.toHexSpaced(null));
        // fromHex accepts mixed case but returns null for an odd digit count such as "abc" or a
        // non-hex digit such as "zz".
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, HexUtil.fromHex("0aFF"));
        assertNull(HexUtil.fromHex("abc"));
        assertNull(HexUtil.fromHex("zz"));
    }

    @Test
    public void durationsShowMinutesAndSeconds() {
        // Seconds become zero-padded mm:ss: 65 is 1 minute 5 seconds, 720 is 12 minutes.
        assertEquals("00:00", DurationFormat.formatDuration(0));
        assertEquals("01:05", DurationFormat.formatDuration(65));
        assertEquals("12:00", DurationFormat.formatDuration(720));
    }

    @Test
    public void onlyTheCameraSsidIsMasked() {
        // The SSID arrives wrapped in Android's quotes. A camera SSID keeps its prefix and gets
        // eight X, here for a 4-character suffix and in MainActivityTest for a 6-character one,
        // while any other SSID or null gives null.
        assertEquals("HavabborXXXXXXXX", PrefixMasker.maskPrefix("\"Havabbor12AB\""));
        assertNull(PrefixMasker.maskPrefix("\"Home\""));
        assertNull(PrefixMasker.maskPrefix(null));
    }

    @Test
    public void resourceStringsResolve() {
        // Resolved against the app's resources, so this fails if the open string's English text
        // changes.
        assertEquals("Open", ResourceUtils.getString(context, R.string.open));
    }

    @Test
    public void wifiHelperReadsStateAndSortsScanResults() {
        // The shadow WifiManager reports the connection info and scan results set here, and Wi-Fi
        // counts as enabled until it is switched off below.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("Havabbor1");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        ScanResult weak = new ScanResult();
        weak.level = -80;
        ScanResult strong = new ScanResult();
        strong.level = -40;
        shadowOf(wifiManager).setScanResults(Arrays.asList(weak, strong));

        WifiHelper helper = new WifiHelper(context);
        assertTrue(helper.isWifiEnabled());
        assertEquals("Havabbor1", helper.getSsid());
        // After startScan the results come back strongest first, -40 before -80, and the formatted
        // listing numbers them from Index_1.
        helper.startScan();
        assertEquals(Arrays.asList(strong, weak), helper.getScanResults());
        assertTrue(helper.formatScanResults().toString().startsWith("Index_1:"));
        // With Wi-Fi disabled getSsid returns an empty string, not null.
        wifiManager.setWifiEnabled(false);
        assertEquals("", helper.getSsid());
    }

    @Test
    public void testViewDrawsTheMaskedCircle() {
        // Laid out at exactly 100 x 100 so pixel (70, 70) falls inside the drawn yellow circle and
        // (2, 2) in the transparent corner outside the mask.
        TestView view = new TestView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.YELLOW, bitmap.getPixel(70, 70));
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
    }
}
