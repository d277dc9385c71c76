/*
 * Runs the manual Bluetooth-sharing flow in a dialog that polls every 1.5 s on the main thread.
 * Each poll reads the Bluetooth IP from WalletWebServer and the state WebServerService publishes,
 * then starts the service in "pan" mode once an IP appears. All state is static and shared between
 * calls. reset() cancels the poll, dismisses any earlier dialog and bumps generation, so only the
 * newest dialog's Runnable keeps running. For each IP the flow goes from waiting, to starting
 * (findFreePort then startPanService), to ready once the service reports pan mode. It ends in
 * failed after 7 s or when no port is free, and failedAddress blocks retries for that IP until
 * reset.
 */
package com.brivotra.wallet.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivotra.wallet.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * 蓝牙共享手动流程的 Dialog 状态机。
 */
public final class WebPanDialog {
    /**
     * Bound to the main looper, so the refresh Runnable and the dialog callbacks all touch the
     * static fields on one thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static AlertDialog dialog;
    private static Runnable refreshTask;
    /**
     * Incremented by every reset(); each refresh task captures it and stops once it no longer
     * matches.
     */
    private static long generation;
    /**
     * starting and startTime track a launch that is still waiting for the service to report pan
     * mode.
     */
    private static boolean starting;
    private static long startTime;
    /**
     * Last port chosen by findFreePort; reset() leaves it alone, so it carries over to later
     * dialogs.
     */
    private static int port = 8080;
    /**
     * IP whose launch failed; the poll will not launch again for this same IP.
     */
    private static String failedAddress;

    public static void showPanDialog(final Activity activity) {
        if (!isActivityUsable(activity)) return;
        if (WebServerService.isRunning() && WebServerService.isPanMode()) {
            showDialog(activity);
            return;
        }
        // A server running in LAN mode: starting pan mode makes WebServerService stop that server,
        // so the user is asked first.
        if (WebServerService.isRunning()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.web_pan_title)
                    .setMessage(R.string.web_pan_switch_confirm)
                    .setPositiveButton(R.string.web_pan_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(activity);
                        }
                    })
                    .setNegativeButton(R.string.web_pan_cancel, null)
                    .show();
            return;
        }
        showDialog(activity);
    }

    private static void showDialog(final Activity activity) {
        // reset() runs first so any earlier dialog and its poll are stopped before the new dialog
        // takes over the static state.
        reset();
        if (!isActivityUsable(activity)) return;
        final long runGeneration = generation;
        View view = activity.getLayoutInflater()
                .inflate(R.layout.dialog_web_pan, null);
        final TextView status = view.findViewById(R.id.tv_web_pan_status);
        final TextView address = view.findViewById(R.id.tv_web_pan_address);
        final TextView code = view.findViewById(R.id.tv_web_pan_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.web_pan_title)
                .setView(view)
                .setPositiveButton(WebServerService.isPanMode()
                        ? R.string.web_pan_stop : R.string.web_pan_close, null)
                .setNeutralButton(R.string.web_pan_open_settings, null)
                .setNegativeButton(R.string.web_pan_copy, null);
        final AlertDialog alertDialog = builder.create();
        dialog = alertDialog;
        // Listeners are attached in onShow because getButton returns null until the dialog is
        // shown. Setting them directly on the buttons also bypasses AlertDialog's auto-dismiss, so
        // "open settings" and "copy" leave the dialog open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                tintButton(alertDialog, DialogInterface.BUTTON_POSITIVE);
                tintButton(alertDialog, DialogInterface.BUTTON_NEUTRAL);
                tintButton(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            // The service is stopped only when it runs in pan mode; in any other
                            // state the button just closes the dialog.
                            if (WebServerService.isRunning() && WebServerService.isPanMode()) {
                                activity.stopService(new Intent(activity, WebServerService.class));
                                showToast(activity, R.string.web_pan_stopped);
                                activity.invalidateOptionsMenu();
                            }
                            alertDialog.dismiss();
                        }
                    });
                }
                Button neutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (neutral != null) {
                    neutral.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            openTetherSettings(activity);
                        }
                    });
                }
                Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negative != null) {
                    negative.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            String value = address.getText().toString();
                            if (value.startsWith("http://")) {
                                ClipboardManager clipboard = (ClipboardManager)
                                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard == null) return;
                                clipboard.setPrimaryClip(ClipData.newPlainText("MineWallet", value));
                                showToast(activity, R.string.web_pan_copied);
                            } else {
                                showToast(activity, R.string.web_pan_waiting);
                            }
                        }
                    });
                }
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dismissed) {
                // The identity check stops the dismissal of an older dialog from clearing the
                // newer one's state. reset() nulls dialog before dismissing, so its own dismissal
                // also skips this.
                if (dialog == alertDialog) {
                    dialog = null;
                    if (refreshTask != null) {
                        handler.removeCallbacks(refreshTask);
                        refreshTask = null;
                    }
                }
            }
        });
        // Paints the initial state before the first poll; 8080 is only the port shown while
        // waiting.
        updateStatus(activity, status, address, code, 8080);
        refreshTask = new Runnable() {
            public void run() {
                // A stale task returns without reposting, which ends its loop.
                if (dialog != alertDialog || generation != runGeneration
                        || !isActivityUsable(activity)) return;
                String ip = WalletWebServer.getBluetoothIpAddress();
                boolean running = WebServerService.isRunning() && WebServerService.isPanMode();
                if (running) {
                    // Service confirmed in pan mode: any pending launch or earlier failure is
                    // cleared.
                    starting = false;
                    failedAddress = null;
                    int actualPort = WebServerService.getPort();
                    // If the service reports no port yet, the last port chosen here is shown
                    // instead.
                    if (actualPort <= 0) actualPort = port;
                    String actualAddress = WebServerService.getAddress();
                    String displayAddress = actualAddress != null ? actualAddress : ip;
                    status.setText(R.string.web_pan_ready);
                    status.setTextColor(activity.getResources().getColor(R.color.web_ok));
                    if (displayAddress != null) {
                        address.setText(activity.getString(R.string.web_pan_address,
                                displayAddress, actualPort));
                    } else {
                        address.setText(activity.getString(R.string.web_pan_pending_address,
                                actualPort));
                    }
                    String panCode = WebServerService.getPairingCode();
                    if (panCode != null) {
                        code.setText(activity.getString(R.string.web_pan_code, panCode));
                        code.setVisibility(View.VISIBLE);
                    }
                    setButtonText(alertDialog, R.string.web_pan_stop);
                } else {
                    boolean hasAddress = ip != null;
                    // No Bluetooth IP yet. WalletWebServer.hasBluetoothIp() decides between
                    // "starting" and "waiting", and the dialog keeps polling.
                    if (!hasAddress) {
                        starting = false;
                        status.setText(WalletWebServer.hasBluetoothIp()
                                ? R.string.web_pan_starting : R.string.web_pan_waiting);
                        status.setTextColor(activity.getResources().getColor(
                                R.color.web_text_secondary));
                        address.setText(activity.getString(R.string.web_pan_pending_address,
                                8080));
                        code.setVisibility(View.GONE);
                        setButtonText(alertDialog, R.string.web_pan_close);
                    } else if (starting) {
                        address.setText(activity.getString(R.string.web_pan_address,
                                ip, port));
                        status.setText(R.string.web_pan_starting);
                        status.setTextColor(activity.getResources().getColor(R.color.web_warn));
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed > 7000) {
                            starting = false;
                            failedAddress = ip;
                            status.setText(R.string.web_pan_start_failed);
                            status.setTextColor(activity.getResources().getColor(R.color.web_warn));
                        }
                    } else if (!ip.equals(failedAddress)) {
                        int candidate = findFreePort();
                        if (candidate >= 0) {
                            port = candidate;
                            starting = true;
                            startTime = System.currentTimeMillis();
                            status.setText(R.string.web_pan_starting);
                            status.setTextColor(activity.getResources().getColor(R.color.web_warn));
                            address.setText(activity.getString(R.string.web_pan_address,
                                    ip, candidate));
                            startPanService(activity, candidate);
                        } else {
                            starting = false;
                            failedAddress = ip;
                            status.setText(R.string.web_pan_start_failed);
                            status.setTextColor(activity.getResources().getColor(R.color.web_warn));
                        }
                    } else {
                        status.setText(R.string.web_pan_start_failed);
                        status.setTextColor(activity.getResources().getColor(R.color.web_warn));
                    }
                }
                // Reposts every 1500 ms; the loop ends only through the guard above or
                // removeCallbacks.
                handler.postDelayed(this, 1500);
            }
        };
        alertDialog.show();
        // Posted rather than run directly, so the first poll runs after show() returns.
        handler.post(refreshTask);
    }

    /**
     * Shows either the ready state or the waiting state; unlike the poll, it never starts the
     * service.
     */
    private static void updateStatus(Activity activity, TextView status,
                                     TextView address, TextView code, int port) {
        if (WebServerService.isRunning() && WebServerService.isPanMode()) {
            status.setText(R.string.web_pan_ready);
            status.setTextColor(activity.getResources().getColor(R.color.web_ok));
            int actualPort = WebServerService.getPort();
            if (actualPort <= 0) actualPort = port;
            String actualAddress = WebServerService.getAddress();
            if (actualAddress == null) actualAddress = WalletWebServer.getBluetoothIpAddress();
            address.setText(actualAddress == null
                    ? activity.getString(R.string.web_pan_pending_address, actualPort)
                    : activity.getString(R.string.web_pan_address, actualAddress, actualPort));
            String actualCode = WebServerService.getPairingCode();
            if (actualCode != null) {
                code.setText(activity.getString(R.string.web_pan_code, actualCode));
                code.setVisibility(View.VISIBLE);
            }
        } else {
            status.setText(R.string.web_pan_waiting);
            status.setTextColor(activity.getResources().getColor(R.color.web_text_secondary));
            address.setText(activity.getString(R.string.web_pan_pending_address, port));
            code.setVisibility(View.GONE);
        }
    }

    private static void startPanService(Activity activity, int desiredPort) {
        Intent service = new Intent(activity, WebServerService.class);
        service.putExtra("server_port", desiredPort);
        // Each launch sends a freshly generated pairing code, so the service does not reuse a
        // saved one.
        service.putExtra("pairing_code", WalletWebServer.generateLoginCode());
        service.putExtra("server_mode", "pan");
        // On API 26+ startForegroundService is used, and the service then calls startForeground in
        // showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(service);
        } else {
            activity.startService(service);
        }
    }

    /**
     * Scans upward from 8080, binding each candidate on all interfaces and closing the socket in
     * finally, so the port is released again before it is returned. Returns -1 only after every
     * port up to 65535 fails to bind.
     */
    private static int findFreePort() {
        for (int candidate = 8080; candidate <= 65535; candidate++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(candidate));
                return candidate;
            } catch (IOException ignored) {
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return -1;
    }

    public static void reset() {
        AlertDialog toDismiss = dialog;
        // dialog is nulled before dismiss(), so the onDismiss identity check does nothing for this
        // dialog.
        dialog = null;
        if (toDismiss != null && toDismiss.isShowing()) toDismiss.dismiss();
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        generation++;
        starting = false;
        startTime = 0;
        failedAddress = null;
    }

    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    private static void setButtonText(AlertDialog target, int resourceId) {
        Button button = target.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) button.setText(resourceId);
    }

    private static void showToast(Activity activity, int resourceId) {
        Toast.makeText(activity, resourceId, Toast.LENGTH_SHORT).show();
    }

    private static void tintButton(AlertDialog target, int which) {
        Button button = target.getButton(which);
        if (button != null) {
            button.setTextColor(target.getContext().getResources()
                    .getColor(R.color.web_link));
        }
    }

    private static void openTetherSettings(Activity activity) {
        if (!isActivityUsable(activity)) return;
        String[] actions = {
                "android.settings.TETHER_SETTINGS",
                "android.settings.WIRELESS_SETTINGS",
                "android.settings.BLUETOOTH_SETTINGS"
        };
        // Tries each settings action in order and stops at the first that launches; startActivity
        // throws when nothing handles an action, which moves on to the next one. If all fail, a
        // hint toast is shown.
        for (String action : actions) {
            try {
                activity.startActivity(new Intent(action));
                return;
            } catch (Exception ignored) {
            }
        }
        showToast(activity, R.string.web_pan_settings_hint);
    }
}
