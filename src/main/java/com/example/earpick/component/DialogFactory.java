/*
 * Builds and shows the app's AlertDialogs. The progress, GPS and Wi-Fi dialogs inflate a custom
 * layout and go through createDialog, which shows the dialog and then puts the layout and a
 * drawable background into its window; the confirm and info dialogs use the builder's standard
 * title, message and buttons. Every method returns a dialog that is already showing. The GPS
 * dialog hands off to GPSUtils.openLocationSettings and the Wi-Fi dialog starts the system Wi-Fi
 * picker.
 */
package com.example.earpick.component;

import androidx.core.util.Consumer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.earpick.utils.GPSUtils;
import com.zengge.smartotoscope.R;

@SuppressLint("InflateParams")
public class DialogFactory {
    /**
     * backgroundResId is a drawable resource id. If getWindow returns null, the dialog gets
     * neither that background nor the given content.
     */
    private static AlertDialog createDialog(Context context, View contentMessage, int backgroundResId, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        builder.create();
        // show() creates and displays the dialog, so its window exists when the custom content
        // replaces the builder's default layout below.
        AlertDialog dialog = builder.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(backgroundResId);
            window.setContentView(contentMessage);
        }
        return dialog;
    }

    public static AlertDialog createProgressDialog(Context context) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied.
        View content = LayoutInflater.from(context).inflate(R.layout.progress_item, null);
        // Passes false for cancelable and blocks outside touches, so this dialog can only be
        // closed from code.
        AlertDialog dialog = createDialog(context, content, R.drawable.transparent_background, false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static AlertDialog createGpsDialog(final Context context) {
        View content = LayoutInflater.from(context).inflate(R.layout.gps_item, null);
        Button cancel = content.findViewById(R.id.btn_cancel);
        Button open = content.findViewById(R.id.btn_open);
        final AlertDialog dialog = createDialog(context, content, R.drawable.radius_dialog_background, false);
        dialog.setCanceledOnTouchOutside(false);
        // Cancel only dismisses; as the dialog is not cancelable, this button or the open button
        // is the way out of it.
        cancel.setOnClickListener(view -> dialog.dismiss());
        open.setOnClickListener(view -> {
            // The dialog is dismissed before the location settings screen is opened.
            dialog.dismiss();
            GPSUtils.openLocationSettings(context);
        });
        return dialog;
    }

    /**
     * The callback gets true for the positive button and false for the negative one; closing the
     * dialog with back or an outside touch calls neither.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String message, Consumer<Boolean> callback) {
        return new AlertDialog
                .Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.open, (dialog, which) -> callback.accept(true))
                .setNegativeButton(R.string.cancel, (dialog, which) -> callback.accept(false))
                .show();
    }

    /**
     * The single button does nothing beyond the dialog's own dismissal on click.
     */
    public static AlertDialog createInfoDialog(Context context, String title, String message) {
        return new AlertDialog
                .Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .show();
    }

    public static AlertDialog createWifiDialog(final Context context, String signalStrength) {
        View content = LayoutInflater.from(context).inflate(R.layout.select_wifi_alert_dialog_view, null);
        Button openWifiSetting = content.findViewById(R.id.btn_open_wifi_setting);
        TextView signal = content.findViewById(R.id.tv_signal);
        // A null or empty strength keeps whatever text the layout sets.
        if (!TextUtils.isEmpty(signalStrength)) {
            // 设置wifi信号强度
            signal.setText(signalStrength);
        }
        // This is the only dialog here that passes true for cancelable.
        final AlertDialog dialog = createDialog(context, content, R.drawable.radius_dialog_background, true);
        // 打开wifi选择界面
        openWifiSetting.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            // The picker is started with the given context, and the dialog is dismissed
            // afterwards.
            context.startActivity(intent);
            dialog.dismiss();
        });
        return dialog;
    }
}
