/*
 * Tests the app's side of the web service: the menu item that starts and stops the LAN server, the
 * pan-mode dialog, the foreground notification, toasts for changes made while serving, and a start
 * on a busy port. Each test builds WebServerService itself from a recorded or hand-made intent.
 * The service's running state is read through the static isRunning, getPort and isPanMode. The
 * controller is destroyed after each test so that state does not reach the next one.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toolbar;

import app.model.Transaction;

import app.wallet.data.DateUtil;

import com.brivotra.wallet.activity.MainActivity;
import com.brivotra.wallet.web.WebServerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class WebServiceScreenTest extends AppTestBase {
    private ServiceController<WebServerService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Does the host's part for the service that the app asked to start. */
    private Intent runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(WebServerService.class, started).create().startCommand(0, 1);
        return started;
    }

    private static String menuTitle(MainActivity main, int id) {
        // The options menu sits on the platform's action_bar Toolbar, found by its system resource
        // id, so the item's current title can be read.
        Toolbar bar = main.getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        return bar.getMenu().findItem(id).getTitle().toString();
    }

    @Test
    public void lanServiceStartsFromTheMenuAndTheNextTapStopsIt() {
        MainActivity main = startMain().get();
        assertEquals("开启局域网网页服务", menuTitle(main, R.id.action_web_server));
        shadowOf(main).clickMenuItem(R.id.action_web_server);
        Intent started = runStartedService();
        // The activity picks the port and pairing code and passes them as extras; they are read
        // back to compare with the dialog and the notification.
        int port = started.getIntExtra("server_port", 0);
        String code = started.getStringExtra("pairing_code");
        assertEquals("lan", started.getStringExtra("server_mode"));
        assertTrue(WebServerService.isRunning());
        assertEquals(port, WebServerService.getPort());
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("配对码：" + code));
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("IP 获取失败，端口 " + port + "　配对码 " + code,
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The menu title is expected to switch to the stop wording only after the main looper has
        // run on for 500 ms.
        advance(500);
        assertEquals("停止局域网网页服务", menuTitle(main, R.id.action_web_server));

        // A second tap on the same item stops the service instead of starting another.
        shadowOf(main).clickMenuItem(R.id.action_web_server);
        assertEquals(WebServerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        until(() -> lastToast() != null);
        assertEquals("局域网服务已停止，电脑端将自动退回登录页", lastToast());
        // The stop is only recorded, so the service is destroyed here by hand; isRunning turns
        // false only after that.
        service.destroy();
        service = null;
        assertFalse(WebServerService.isRunning());
        until(() -> true);
        assertEquals("开启局域网网页服务", menuTitle(main, R.id.action_web_server));
    }

    @Test
    public void panDialogWaitsThenShowsTheRunningPanServiceAndStopsIt() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_web_pan);
        AlertDialog panDialog = dialog();
        View view = shadowOf(panDialog).getView();
        until(() -> true);
        assertEquals(main.getString(R.string.web_pan_waiting), text(view, R.id.tv_web_pan_status));
        // Before any service runs, the dialog shows the waiting text and port 8080, and it hides
        // the code.
        assertEquals("端口 8080（等待获取地址）", text(view, R.id.tv_web_pan_address));
        assertEquals(View.GONE, view.findViewById(R.id.tv_web_pan_code).getVisibility());

        Intent pan = new Intent(app, WebServerService.class).putExtra("server_mode", "pan")
                .putExtra("server_port", 0).putExtra("pairing_code", "654321");
        service = Robolectric.buildService(WebServerService.class, pan).create().startCommand(0, 1);
        assertTrue(WebServerService.isPanMode());
        // After 1.5 s the open dialog has picked up the running service, showing the ready text,
        // the real port and the code.
        advance(1500);
        assertEquals(main.getString(R.string.web_pan_ready), text(view, R.id.tv_web_pan_status));
        assertEquals("端口 " + WebServerService.getPort() + "（等待获取地址）", text(view, R.id.tv_web_pan_address));
        assertEquals("配对码：654321", text(view, R.id.tv_web_pan_code));
        assertEquals("停止服务", panDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The positive button, now labelled 停止服务, stops the service, shows a toast and closes the
        // dialog.
        panDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WebServerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(main.getString(R.string.web_pan_stopped), lastToast());
        assertFalse(panDialog.isShowing());
    }

    @Test
    public void changesMadeMeanwhileAreToastedAtTheNextPoll() {
        long food = categoryId("餐饮");
        addTxn(1, 10, food, DateUtil.formatYmd(year, month, 1), null);
        long changed = addTxn(1, 20, food, DateUtil.formatYmd(year, month, 1), null);
        long deleted = addTxn(1, 30, food, DateUtil.formatYmd(year, month, 1), null);
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_web_server);
        runStartedService();

        // The four changes go through the repository after the service has started, not through
        // the screen.
        Transaction t = repo.findTransactionById(changed);
        t.amount = 25;
        repo.updateTransaction(t);
        repo.deleteTransaction(deleted);
        addTxn(2, 100, 0, DateUtil.formatYmd(year, month, 1), null);
        repo.saveBudget(year, month, 700);
        advance(5000);
        until(() -> String.valueOf(lastToast()).startsWith("网页端"));
        // One add, one update, one delete and the budget change are reported together in a single
        // toast.
        assertEquals("网页端：新增 1 笔，更新 1 笔，删除 1 笔，预算已更新", lastToast());
        // The screen has reloaded: 10, the updated 25 and the 100 income make 3 entries, with the
        // 30 deleted.
        assertEquals(3, entryCount(main));
    }

    @Test
    public void switchingMonthWhileServingToastsNothing() {
        addTxn(1, 10, categoryId("餐饮"), DateUtil.formatYmd(year, month, 1), null);
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_web_server);
        runStartedService();
        String before = lastToast();
        assertEquals(1, entryCount(main));
        // A month change made on the screen while serving is expected to bring no new toast.
        main.findViewById(R.id.btn_next_month).performClick();
        until(() -> entryCount(main) == 0);
        advance(500);
        assertEquals(before, lastToast());
    }

    @Test
    public void busyPortStopsTheServiceAfterGoingForeground() throws Exception {
        // Holding an open ServerSocket on a free port makes that port busy for the service.
        try (java.net.ServerSocket busy = new java.net.ServerSocket(0)) {
            Intent start = new Intent(app, WebServerService.class).putExtra("server_port", busy.getLocalPort());
            service = Robolectric.buildService(WebServerService.class, start).create().startCommand(0, 1);
            assertFalse(WebServerService.isRunning());
            assertEquals("端口 " + busy.getLocalPort() + " 被占用，网页服务启动失败", lastToast());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            // The service went to the foreground with a notification before the failed start made
            // it stop itself.
            assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        }
    }
}
