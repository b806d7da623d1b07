package com.example.earpick.component;

import a.g.l.b_2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.AppCompatButton;

import com.example.earpick.utils.GPSUtils;
import com.zengge.smartotoscope.R;

@SuppressLint("InflateParams")
public class DialogFactory {
    /**
     * backgroundColor is passed on as a drawable resource id. If getWindow returns null, the
     * dialog gets neither that background nor the given content.
     */
    private static c_2 createDialog(Context context, View contentMessage, int backgroundColor, boolean cancelButton) {
        c_2.a_2 builder = new c_2.a_2(context);
        builder.d(cancelButton);
        builder.a();
        c_2 dialog = builder.O();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(backgroundColor);
            window.setContentView(contentMessage);
        }
        return dialog;
    }

    public static c_2 createProgressDialog(Context context) {
        View activity = LayoutInflater.from(context).inflate(R.layout.progress_item, null);
        // Passes false for cancelButton and blocks outside touches, so this dialog can only be
        // closed from code.
        c_2 dialog = createDialog(context, activity, R.drawable.transparent_background, false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static c_2 createGpsDialog(final Context context) {
        View content = LayoutInflater.from(context).inflate(R.layout.gps_item, null);
        Button cancel = (AppCompatButton) content.findViewById(R.id.btn_cancel);
        Button open = (AppCompatButton) content.findViewById(R.id.btn_open);
        final c_2 dialog = createDialog(context, content, R.drawable.radius_dialog_background, false);
        dialog.setCanceledOnTouchOutside(false);
        // Both buttons dismiss the dialog; the open button then also opens location settings.
        cancel.setOnClickListener(view -> dialog.dismiss());
        open.setOnClickListener(view -> {
            dialog.dismiss();
            GPSUtils.openLocationSettings(context);
        });
        return dialog;
    }

    /**
     * The callback gets true from the open button and false from the cancel button.
     */
    public static c_2 createConfirmDialog(Context context, String title, String message, b_2<Boolean> callback) {
        return new c_2
                .a_2(context)
                .K(title)
                .n(message)
                .B(R.string.open, (dialog, which) -> callback.a(true))
                .r(R.string.cancel, (dialog, which) -> callback.a(false))
                .O();
    }

    /**
     * The only button's handler is empty.
     */
    public static c_2 createInfoDialog(Context context, String title, String message) {
        return new c_2
                .a_2(context)
                .K(title)
                .n(message)
                .r(R.string.cancel, (dialog, which) -> {
                })
                .O();
    }

    public static c_2 createWifiDialog(final Context context, String signalStrength) {
        View activity = LayoutInflater.from(context).inflate(R.layout.select_wifi_alert_dialog_view, null);
        Button openWifiSetting = activity.findViewById(R.id.btn_open_wifi_setting);
        TextView signal = activity.findViewById(R.id.tv_signal);
        // A null or empty strength leaves the layout's own text in the view.
        if (!TextUtils.isEmpty(signalStrength)) {
            // 设置wifi信号强度
            signal.setText(signalStrength);
        }
        // This is the only dialog here that passes true for cancelButton.
        final c_2 dialog = createDialog(context, activity, R.drawable.radius_dialog_background, true);
        // 打开wifi选择界面
        openWifiSetting.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_PICK_WIFI_NETWORK);
            // No FLAG_ACTIVITY_NEW_TASK is set, so the context passed in has to be one that can
            // start an activity without it, such as an Activity.
            context.startActivity(intent);
            dialog.dismiss();
        });
        return dialog;
    }
}
