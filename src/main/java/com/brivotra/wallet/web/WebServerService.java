/*
 * Runs the wallet's web server as a foreground service and publishes its state through static
 * volatile fields, so other classes such as WebPanDialog can poll isRunning, getPort, getAddress,
 * getPairingCode and isPanMode without binding. onStartCommand picks "lan" or "pan" mode from the
 * intent. When a server is already running in that mode it is kept, and otherwise it is torn down
 * and a new one is built on the IP for the mode. Port, mode and pairing code are written to shared
 * preferences, so a sticky restart with a null intent can restore them. onDestroy clears the same
 * fields in the same order.
 */
package com.brivotra.wallet.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

/**
 * 网页界面 Web 服务的前台服务。
 * <p>
 * 真正的 HTTP 交互由 {@link WalletWebServer} 处理，这个 Service 只负责管理
 * 服务的生命周期并显示前台通知。
 */
public class WebServerService extends Service {

    /**
     * Shared across threads; readers copy it into a local before the null check because another
     * thread may null it between reads.
     */
    private static volatile WalletWebServer server;
    private static volatile String mode = "lan";
    private static volatile String address;
    private static volatile String pairingCode;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String startMode = intent != null ? intent.getStringExtra("server_mode") : null;
        // Any value other than "pan", including a missing extra or a null intent, becomes "lan".
        String requestedMode = "pan".equals(startMode) ? "pan" : "lan";

        if (isRunning()) {
            // Same mode requested: the live server is kept and only the notification is refreshed.
            if (requestedMode.equals(mode)) {
                showNotification(server.getListeningPort(), server.getLoginCode(), mode);
                return START_STICKY;
            }
            // The fields are cleared before old.stop() is called, so the static getters already
            // report "not running" while the old server is being shut down.
            WalletWebServer old = server;
            server = null;
            mode = "lan";
            address = null;
            pairingCode = null;
            if (old != null) old.stop();
        }

        int port;
        String code;
        if (intent != null) {
            port = intent.getIntExtra("server_port", 8080);
            // With no pairing code supplied, a new one is generated; it is saved below so a sticky
            // restart reuses it.
            code = intent.getStringExtra("pairing_code") != null ? intent.getStringExtra("pairing_code") : WalletWebServer.generateLoginCode();
            getSharedPreferences("web_server_state", MODE_PRIVATE)
                .edit().putInt("port", port).putString("mode", requestedMode)
                    .putString("pairing_code", code).apply();
        } else {
            // A null intent means the system restarted the sticky service, so port, mode and code
            // come from the values saved on the last explicit start; an unrecognised stored mode
            // falls back to "lan".
            SharedPreferences prefs = getSharedPreferences("web_server_state", MODE_PRIVATE);
            port = prefs.getInt("port", 8080);
            requestedMode = prefs.getString("mode", "lan");
            if (!"pan".equals(requestedMode)) requestedMode = "lan";
            code = prefs.getString("pairing_code", null);
            if (code == null || code.length() == 0) code = WalletWebServer.generateLoginCode();
        }

        try {
            String ip = "pan".equals(requestedMode)
                ? WalletWebServer.getBluetoothIpAddress()
                : WalletWebServer.getLocalIpAddress();
            // With no IP for the mode, the constructor without an address is used.
            WalletWebServer candidate = ip == null
                ? new WalletWebServer(this, port, code)
                : new WalletWebServer(this, ip, port, code);
            candidate.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            // The static fields are assigned only after candidate.start returns without
            // throwing, so a failed start leaves them cleared and isRunning stays false.
            server = candidate;
            mode = requestedMode;
            pairingCode = code;
            address = ip;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this,
                "端口 " + port + " 被占用，网页服务启动失败",
                Toast.LENGTH_LONG).show();
            // A service started with startForegroundService must go foreground even when it stops
            // at once; the notification goes with the service. START_NOT_STICKY keeps the system
            // from restarting a service that could not start its server.
            showNotification(port, code, requestedMode);
            stopSelf();
            return START_NOT_STICKY;
        }
        showNotification(server.getListeningPort(), code, requestedMode);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        WalletWebServer old = server;
        server = null;
        mode = "lan";
        address = null;
        pairingCode = null;
        if (old != null) old.stop();
        super.onDestroy();
    }

    /**
     * The IP is looked up again here rather than read from the address field; when it is null the
     * message shows only the port and pairing code.
     */
    private void showNotification(int port, String code, String mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "web_server_channel", "网页服务", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ch);
        }

        boolean pan = "pan".equals(mode);
        String ip = pan ? WalletWebServer.getBluetoothIpAddress() : WalletWebServer.getLocalIpAddress();
        String msg = ip != null
                ? "http://" + ip + ":" + port + "　配对码 " + code
                : "IP 获取失败，端口 " + port + "　配对码 " + code;

        Notification.Builder builder = new Notification.Builder(this, "web_server_channel")
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("MineWallet " + (pan ? "蓝牙共享服务" : "局域网服务") + "运行中")
                .setContentText(msg)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setOngoing(true);

        // On API 26+ a service started with startForegroundService must call startForeground, and
        // every onStartCommand path reaches this call.
        startForeground(1001, builder.build());
    }
    
    /**
     * True only when a server is held and it is alive.
     */
    public static boolean isRunning() {
        WalletWebServer current = server;
        return current != null && current.isAlive();
    }
    
    public static int getPort() {
        WalletWebServer current = server;
        return current == null ? 0 : current.getListeningPort();
    }

    public static String getAddress() {
        // The address and code are hidden unless the server is running, so stale values are never
        // reported.
        return isRunning() ? address : null;
    }

    public static String getPairingCode() {
        return isRunning() ? pairingCode : null;
    }

    public static boolean isPanMode() {
        return isRunning() && "pan".equals(mode);
    }
}
