/*
 * Shows one month of the ledger at a time. A scrolling header holds the balance, budget, carry,
 * income/expense line and per-category rows, and below it the month's transactions fill a ListView
 * with an empty-state footer. Changing the month (buttons or a horizontal swipe) updates
 * year/month and calls reloadIfNeeded. That passes a compare flag to loadMonthData, which queries
 * the repository on the single IO thread and posts back to onMonthDataLoaded; stale results are
 * dropped there before rendering. While the web service runs, a 5-second handler loop reloads and
 * compares a snapshot of the adapter's id→amount map and budgetAmount against fresh data, then
 * toasts the differences. Menu actions open other screens (setting refreshPending so the reload on
 * return skips the toast), start or switch the LAN server on a probed port, and export or restore
 * backups on plain threads after storage permission checks.
 */
package com.brivotra.wallet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.adapter.EntryAdapter;
import app.backup.DatabaseBackup;
import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;
import app.model.CategoryTotal;
import app.model.MonthSummary;
import app.model.Transaction;

import com.brivotra.wallet.R;
import com.brivotra.wallet.web.WalletWebServer;
import com.brivotra.wallet.web.WebPanDialog;
import com.brivotra.wallet.web.WebServerService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用首页：按月展示余额、预算、收支、分类统计与流水列表。
 * <ul>
 *   <li>顶部按钮（← 上月 / 下月 →）或左右滑动：切换月份并重新拉取当月汇总和流水；</li>
 *   <li>菜单：记一笔、预算、历史、分类管理、备份导出/恢复、局域网与 PAN 网页服务；</li>
 *   <li>网页服务运行期间每 5 秒刷新，并提示网页端的增删改与预算变化。</li>
 * </ul>
 */
public class MainActivity extends BaseActivity {

    /**
     * monthLabel comes from the activity layout; the text views below, up to txnListView, come
     * from the inflated header, so they scroll together with the list.
     */
    private TextView monthLabel;
    private TextView balanceView;
    private TextView budgetUnsetView;
    private TextView budgetLineView;
    private TextView flowLineView;
    private TextView statsEmptyView;
    private LinearLayout categoryStatsLayout;
    private ListView txnListView;
    private View emptyFooter;
    /**
     * Displayed year and 1-based month (1–12). They start from today and change only in
     * shiftMonth. They are read both when a load starts and when its result arrives.
     */
    private int year;
    private int month;
    /** 流水适配器 */
    private EntryAdapter txnAdapter;
    /** 滑动切月阈值（像素），在 dispatchTouchEvent 阶段拦截滑动 */
    private int swipeThreshold;
    /**
     * Finger position at the last ACTION_DOWN, the origin for both swipe detection and the release
     * distance.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * True once a drag qualifies as a horizontal swipe; while set, dispatchTouchEvent consumes
     * events instead of passing them to the views.
     */
    private boolean swiping;
    /** 缓存 onCreateOptionsMenu 引用，便于动态更新菜单项文字 */
    private Menu optionsMenu;
    /** 从本机编辑/预算/分类等页面返回时，下一次刷新不提示网页端变化 */
    private boolean refreshPending;
    /** 本月预算额（与汇总同步，供网页端预算变化对比） */
    private Double budgetAmount;
    /** 后台 IO 线程，避免首页拉取汇总/流水时阻塞主线程 */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /** 最近一次快照所属的年月 */
    private int cachedYear = -1;
    /**
     * -1 means no snapshot has been taken yet; onMonthDataLoaded compares only when a result's
     * year and month equal these values.
     */
    private int cachedMonth = -1;

    /**
     * Created while the activity is constructed on the main thread, so its posted polling and menu
     * tasks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /** 服务运行期间每 5 秒轮询刷新 */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Passes true so every poll compares against the snapshot. It reschedules only while
            // the service runs and the activity isn't finishing, so stopping the service ends the
            // loop after this last load.
            loadMonthData(true);
            if (WebServerService.isRunning() && !isFinishing()) {
                handler.postDelayed(this, 5000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 48 dp converted to pixels; at density 3.0 the threshold is 144 px.
        swipeThreshold = (int) (48 * getResources().getDisplayMetrics().density);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so +1 yields the 1–12 month used everywhere else in this
        // class.
        month = calendar.get(Calendar.MONTH) + 1;

        monthLabel = findViewById(R.id.tv_month_label);
        txnListView = findViewById(R.id.lv_txn);
        // 首页：汇总区 + 流水列表合并滚动；无流水时在列表末尾展示空状态脚注
        LayoutInflater inflater = LayoutInflater.from(this);
        // Passing the list as parent with attachToRoot false gives correct layout params without
        // attaching; addHeaderView attaches it later.
        View headerView = inflater.inflate(R.layout.view_main_header, txnListView, false);
        balanceView = headerView.findViewById(R.id.tv_balance);
        budgetUnsetView = headerView.findViewById(R.id.tv_budget_unset);
        budgetLineView = headerView.findViewById(R.id.tv_budget_line);
        flowLineView = headerView.findViewById(R.id.tv_flow_line);
        statsEmptyView = headerView.findViewById(R.id.tv_stats_empty);
        categoryStatsLayout = headerView.findViewById(R.id.ll_category_stats);

        emptyFooter = inflater.inflate(R.layout.view_list_empty_footer, txnListView, false);
        emptyFooter.findViewById(R.id.tv_empty_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                boolean isCurrentMonth = year == now.get(Calendar.YEAR)
                        && month == now.get(Calendar.MONTH) + 1;
                // An entry added from the empty state is a local change, so the reload on return
                // must not report it as a web-side edit.
                refreshPending = true;
                // For the current month the new entry defaults to today; for any other month it
                // defaults to that month's first day, so it lands in the displayed month.
                openEntry(isCurrentMonth ? DateUtil.today()
                        : DateUtil.firstDayOfMonth(year, month));
            }
        });

        // Header and footer are added before setAdapter and marked unselectable, so taps on them
        // never count as entry clicks.
        txnListView.addHeaderView(headerView, null, false);
        txnListView.addFooterView(emptyFooter, null, false);

        txnAdapter = new EntryAdapter(this);
        txnListView.setAdapter(txnAdapter);
        txnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerCount = txnListView.getHeaderViewsCount();
                // ListView positions include the header row, so the header count is subtracted.
                // Tapping the first transaction gives position 1 and index 0; the header and
                // footer map outside the adapter range and are ignored.
                int entryIndex = position - headerCount;
                if (entryIndex < 0 || entryIndex >= txnAdapter.getCount()) {
                    return;
                }
                Transaction transaction = txnAdapter.getEntry(entryIndex);
                refreshPending = true;
                Intent intent = new Intent(MainActivity.this, EntryActivity.class);
                // Opens EntryActivity with the transaction id under extra_txn_id, unlike
                // openEntry, which passes only a default date.
                intent.putExtra("extra_txn_id", transaction.id);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_previous_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(-1);
            }
        });

        findViewById(R.id.btn_next_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(1);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so onResume, toggleWebServer and startLanServer can retitle items; it stays null
        // until the menu is created, which updateMenuTitles tolerates.
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued loads and interrupts the IO thread; any result that still posts
        // back is discarded by the isFinishing/isDestroyed check in loadMonthData.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_entry) {
            refreshPending = true;
            openEntry(DateUtil.today());
            return true;
        }
        if (item.getItemId() == R.id.action_budget) {
            refreshPending = true;
            Intent budgetIntent = new Intent(this, BudgetActivity.class);
            budgetIntent.putExtra("extra_calendar_year", year);
            budgetIntent.putExtra("extra_month", month);
            startActivity(budgetIntent);
            return true;
        }
        // History does not set refreshPending, so the reload on return still compares against the
        // web snapshot when the server runs.
        if (item.getItemId() == R.id.action_history) {
            startActivity(new Intent(this, HistoryActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_category) {
            refreshPending = true;
            startActivity(new Intent(this, CategoryManagerActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_export_backup) {
            // Both backup actions go through permission checks first; if a request is needed, the
            // flow resumes in onRequestPermissionsResult.
            exportWithPermission();
            return true;
        }
        if (item.getItemId() == R.id.action_import_backup) {
            importWithPermission();
            return true;
        }
        if (item.getItemId() == R.id.action_web_server) {
            toggleWebServer();
            return true;
        }
        if (item.getItemId() == R.id.action_web_pan) {
            WebPanDialog.showPanDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 回到前台时刷新菜单标题与当月数据；服务运行中按 5 秒轮询刷新。 */
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the menu may not exist yet, so this call does nothing then.
        updateMenuTitles(optionsMenu);
        reloadIfNeeded();
        // Removing before re-posting keeps repeated resumes from stacking several polling loops.
        handler.removeCallbacks(refreshTask);
        if (WebServerService.isRunning()) {
            handler.postDelayed(refreshTask, 5000);
        }
    }

    /** 进入后台（含息屏）时停止轮询，避免无意义查询并节省电量。 */
    @Override
    protected void onPause() {
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    protected void onStop() {
        WebPanDialog.reset();
        super.onStop();
    }

    private void reloadIfNeeded() {
        // 切换月份、从本机页面返回或本机恢复数据后：只刷新，不对比网页端变化；
        // 其余情况：服务运行时对比并提示网页端的改动。
        loadMonthData(!refreshPending);
        // Clearing the flag after one use limits suppression to a single refresh. Returning from
        // BudgetActivity reloads without a toast, and the next poll compares again.
        refreshPending = false;
    }

    private void shiftMonth(int delta) {
        // The helper returns the shifted year and month as a two-element array, index 0 the year
        // and index 1 the month.
        int[] yearMonth = DateUtil.normalizeYearMonth(year, month, delta);
        year = yearMonth[0];
        month = yearMonth[1];
        // The list still shows the old month, so the new month's first load skips the comparison.
        refreshPending = true;
        reloadIfNeeded();
        // Scrolls back to the top so the header of the newly selected month is visible.
        txnListView.setSelection(0);
    }

    /** 后台读取当月汇总、分类统计与流水；需要对比且服务运行时先记录当前快照。 */
    private void loadMonthData(boolean checkChanges) {
        // Captured on the UI thread so the result can later be matched against the month that was
        // requested.
        final int targetYear = year;
        final int targetMonth = month;
        // Comparison runs only when the caller asks for it and the server is running; otherwise no
        // snapshot is taken and the result just renders.
        final boolean runChecks = checkChanges && WebServerService.isRunning();
        // The snapshot is read from the adapter on the UI thread before the load is queued, and it
        // also records cachedYear/cachedMonth.
        final Map<Long, Double> snapshotForCheck = runChecks ? snapshotVisibleEntries() : null;
        final Double budgetForCheck = runChecks ? budgetAmount : null;
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // All three queries run in sequence on the one IO thread, so loads finish in the
                // order they were requested.
                final MonthSummary summary = LedgerCalc.lastEntry(repository, targetYear, targetMonth);
                final List<CategoryTotal> breakdown = repository.listCategoryStatsOfMonth(targetYear, targetMonth);
                final List<Transaction> transactions = repository.listTxnsOfMonth(targetYear, targetMonth);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isDestroyed exists only from API 17, hence the version guard; results
                        // for a finished or destroyed activity are dropped.
                        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                && isDestroyed())) {
                            return;
                        }
                        onMonthDataLoaded(targetYear, targetMonth, summary, breakdown,
                                transactions, snapshotForCheck, budgetForCheck);
                    }
                });
            }
        });
    }

    /** 记录当前年月及列表中各流水的 id 与金额，供刷新后对比。 */
    private Map<Long, Double> snapshotVisibleEntries() {
        cachedYear = year;
        cachedMonth = month;
        // Keys are transaction ids and values are amounts; with a duplicate id, the later entry's
        // amount wins.
        Map<Long, Double> snapshot = new HashMap<>();
        for (int i = 0; i < txnAdapter.getCount(); i++) {
            Transaction txn = txnAdapter.getEntry(i);
            snapshot.put(txn.id, txn.amount);
        }
        return snapshot;
    }

    /**
     * 仅当加载结果仍属于当前显示的月份时应用；带快照时对比网页端的增删改与预算变化并提示。
     */
    void onMonthDataLoaded(int pendingYear, int pendingMonth, MonthSummary summary,
                           List<CategoryTotal> breakdown, List<Transaction> transactions,
                           Map<Long, Double> snapshotForCheck, Double budgetToCheck) {
        // Results for a month no longer shown are dropped. After quick swipes from March to May,
        // the March and April results arrive while month is May and are ignored; only May renders.
        if (pendingYear != year || pendingMonth != month) {
            return;
        }
        renderMonthData(summary, breakdown, transactions);
        if (snapshotForCheck == null) {
            return;
        }
        // Comparing also requires the snapshot to have been taken for this same month; otherwise
        // the render stands without a toast.
        if (pendingYear != cachedYear || pendingMonth != cachedMonth) {
            return;
        }
        // Builds the same id→amount map from the fresh list so the two can be compared by id.
        Map<Long, Double> currentVisible = new HashMap<>();
        for (Transaction txn : transactions) {
            currentVisible.put(txn.id, txn.amount);
        }
        int newCount = 0;
        int updateCount = 0;
        // Ids only in the fresh map count as new; ids in both with unequal boxed amounts count as
        // updated. Snapshot {1:500, 2:300} against fresh {1:500, 2:350, 3:100} gives 1 new and 1
        // updated.
        for (long id : currentVisible.keySet()) {
            if (!snapshotForCheck.containsKey(id)) {
                newCount++;
            } else if (!snapshotForCheck.get(id).equals(currentVisible.get(id))) {
                updateCount++;
            }
        }
        int deleteCount = 0;
        // Ids present only in the snapshot count as deleted; in the example above, none.
        for (long id : snapshotForCheck.keySet()) {
            if (!currentVisible.containsKey(id)) {
                deleteCount++;
            }
        }
        Double summaryBudget = summary.hasBudget ? summary.budget : null;
        // The budget counts as changed when exactly one side is null (set or cleared), or both are
        // set with different values: null→1000 changed, 1000→1000 unchanged.
        boolean budgetChanged = (budgetToCheck == null) != (summaryBudget == null)
                || (summaryBudget != null && budgetToCheck != null
                && summaryBudget.doubleValue() != budgetToCheck.doubleValue());
        // Nothing changed, so no toast is shown.
        if (newCount + updateCount + deleteCount == 0 && !budgetChanged) {
            return;
        }
        StringBuilder sb = new StringBuilder("网页端：");
        if (newCount > 0) sb.append("新增 ").append(newCount).append(" 笔，");
        if (updateCount > 0) sb.append("更新 ").append(updateCount).append(" 笔，");
        if (deleteCount > 0) sb.append("删除 ").append(deleteCount).append(" 笔，");
        if (budgetChanged) sb.append("预算已更新，");
        // Every appended part ends with the full-width comma, and at least one part exists here,
        // so this drops the trailing separator.
        sb.deleteCharAt(sb.length() - 1);
        showToast(sb.toString());
    }

    private void renderMonthData(MonthSummary summary, List<CategoryTotal> breakdown,
                                 List<Transaction> transactions) {
        monthLabel.setText(LedgerCalc.formatYearMonth(year, month));
        boolean balanceNonNegative = LedgerCalc.isNonNegative(summary.balance);
        // The sign goes in the prefix and the amount is formatted from the absolute value: a
        // balance of -250 shows as "-¥ " followed by the formatted 250, in the expense colour.
        balanceView.setText((balanceNonNegative ? "¥ " : "-¥ ") + LedgerCalc.formatAmount(Math.abs(summary.balance)));
        balanceView.setTextColor(getResources().getColor(
                balanceNonNegative ? R.color.text_primary : R.color.expense_color));

        budgetUnsetView.setVisibility(summary.hasBudget ? View.GONE : View.VISIBLE);
        // The budget part is either the formatted amount or the unset text, followed by the signed
        // carry.
        budgetLineView.setText(getString(R.string.summary_budget,
                summary.hasBudget
                        ? "¥" + LedgerCalc.formatAmount(summary.budget)
                        : getString(R.string.summary_budget_unset))
                + getString(R.string.summary_carry, LedgerCalc.formatSigned(summary.carry)));
        flowLineView.setText(getString(R.string.summary_flow,
                LedgerCalc.formatAmount(summary.income),
                LedgerCalc.formatAmount(summary.expense)));

        // Kept in step with what is shown, so the next snapshot compares the budget against this
        // value.
        budgetAmount = summary.hasBudget ? summary.budget : null;

        // Category rows are rebuilt from scratch on every render.
        categoryStatsLayout.removeAllViews();
        if (breakdown.isEmpty()) {
            statsEmptyView.setVisibility(View.VISIBLE);
        } else {
            statsEmptyView.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < breakdown.size(); i++) {
                CategoryTotal item = breakdown.get(i);
                View row = inflater.inflate(R.layout.list_item_category_stat, categoryStatsLayout, false);
                TextView nameView = row.findViewById(R.id.tv_stat_name);
                TextView valueView = row.findViewById(R.id.tv_stat_value);
                TextView percentView = row.findViewById(R.id.tv_stat_percent);
                ProgressBar percentBar = row.findViewById(R.id.pb_stat_percent);

                nameView.setText(item.name);
                valueView.setText(getString(R.string.category_stat_value,
                        LedgerCalc.formatAmount(item.total),
                        item.count));
                // Each category's share of the month's expense, as computed by
                // LedgerCalc.percentage, feeds both the label and the bar.
                int percent = LedgerCalc.percentage(item.total, summary.expense);
                percentView.setText(percent + "%");
                percentBar.setProgress(percent);

                categoryStatsLayout.addView(row);
            }
        }

        txnAdapter.setItems(transactions);
        // The footer appears only when the month has no transactions.
        emptyFooter.setVisibility(txnAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** 局域网服务开关：局域网模式运行中则停止；PAN 模式运行中先确认再切换；未运行则启动。 */
    private void toggleWebServer() {
        // Three states: LAN mode running stops it, PAN mode running asks before switching, and no
        // server starts LAN.
        if (WebServerService.isRunning() && !WebServerService.isPanMode()) {
            stopService(new Intent(this, WebServerService.class));
            // Stopping ends polling immediately instead of waiting for the next tick to see the
            // service gone.
            handler.removeCallbacks(refreshTask);
            // The service is destroyed later, so the menu is rebuilt with its default (open)
            // titles instead of being read from isRunning now.
            invalidateOptionsMenu();
            showToast("局域网服务已停止，电脑端将自动退回登录页");
        } else if (WebServerService.isRunning() && WebServerService.isPanMode()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.web_pan_title)
                    .setMessage(R.string.web_lan_switch_confirm)
                    .setPositiveButton(R.string.web_pan_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming goes through the same start path as a fresh LAN start.
                            startLanServer();
                        }
                    })
                    .setNegativeButton(R.string.web_pan_cancel, null)
                    .show();
        } else {
            startLanServer();
        }
    }

    /** 探测空闲端口并以局域网模式启动服务，随后启动轮询、刷新菜单并提示访问地址。 */
    private void startLanServer() {
        int port = findFreePort();
        // -1 from findFreePort means every probed port failed to bind.
        if (port < 0) {
            showToast("8080 起至 65535 的端口均被占用，无法开启服务");
            return;
        }
        String pairingCode = WalletWebServer.generateLoginCode();
        Intent intent = new Intent(this, WebServerService.class);
        // Port, pairing code and mode are handed to the service through extras; the same port and
        // code are shown in the dialog.
        intent.putExtra("server_port", port);
        intent.putExtra("pairing_code", pairingCode);
        intent.putExtra("server_mode", "lan");
        // From API 26, starting a service that will run in the foreground goes through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        handler.removeCallbacks(refreshTask);
        // Polling starts here because onResume does not run again after starting the server.
        handler.postDelayed(refreshTask, 5000);
        updateMenuTitles(optionsMenu);
        // 500 毫秒后再刷新一次菜单标题
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    updateMenuTitles(optionsMenu);
                }
            }
        }, 500);
        showLanDialog(port, pairingCode);
    }

    /** 按服务运行状态与模式切换两个菜单项的标题。 */
    private void updateMenuTitles(Menu menu) {
        if (menu == null) {
            return;
        }
        boolean running = WebServerService.isRunning();
        boolean panMode = WebServerService.isPanMode();
        MenuItem webItem = menu.findItem(R.id.action_web_server);
        if (webItem != null) {
            // The web item reads "stop" only while LAN mode runs and the PAN item only while PAN
            // mode runs; in every other state both offer to open.
            int title = (running && !panMode) ? R.string.menu_stop_service : R.string.menu_open_service;
            webItem.setTitle(title);
        }
        MenuItem panItem = menu.findItem(R.id.action_web_pan);
        if (panItem != null) {
            int title = (running && panMode) ? R.string.menu_stop_pan_service : R.string.menu_open_pan_service;
            panItem.setTitle(title);
        }
    }

    /** 启动服务成功后的提示弹窗，告知网址和登录方式。 */
    private void showLanDialog(int port, String code) {
        String ip = WalletWebServer.getLocalIpAddress();
        String url;
        // Without a local IP the message sends the user to the notification for the address.
        if (ip != null) {
            url = "http://" + ip + ":" + port;
        } else {
            url = "（IP 获取失败，请查看通知栏中的地址）";
        }
        String methodHint = "登录：配对码\n";
        methodHint += "配对码：" + code;
        methodHint += "\n\n提示：停止服务后，电脑端会自动退回登录页。";
        new AlertDialog.Builder(this)
                .setTitle("局域网服务已开启")
                .setMessage("在电脑浏览器中访问：\n" + url + "\n\n" + methodHint)
                .setPositiveButton("知道了", null)
                .create()
                .show();
    }

    /** 从 8080 起顺序探测，返回第一个未被占用的端口；若 8080–65535 均被占用则返回 -1。 */
    private int findFreePort() {
        // Probes by actually binding each port on all interfaces; the first successful bind
        // returns, and finally closes the probe socket so the service can take it. With 8080 busy
        // and 8081 free, 8081 is returned.
        for (int port = 8080; port <= 65535; port++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                // SO_REUSEADDR is set before bind so a port left in TIME_WAIT can still be probed
                // as free.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
                return port;
            } catch (IOException ignored) {
            } finally {
                try {
                    if (socket != null) socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // While a swipe is active, events never reach the views until the gesture ends.
        if (swiping) {
            // A new DOWN while the flag is still set starts a fresh, normally dispatched gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                swiping = false;
                touchDownX = event.getX();
                touchDownY = event.getY();
                return super.dispatchTouchEvent(event);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The month changes only on release. Moving left (negative deltaX) goes forward
                // and moving right goes back, if the distance reaches the threshold: with 144 px,
                // 600→400 gives -200, which moves to the next month.
                float deltaX = event.getX() - touchDownX;
                swiping = false;
                if (Math.abs(deltaX) >= swipeThreshold) {
                    shiftMonth(deltaX < 0 ? 1 : -1);
                }
            }
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX() - touchDownX;
            float deltaY = event.getY() - touchDownY;
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            // A swipe begins when horizontal travel exceeds twice the touch slop and 1.5 times the
            // vertical travel. With slop 24, dx 60 and dy 30 qualifies; dx 60 and dy 45 doesn't,
            // since 60 < 67.5.
            if (Math.abs(deltaX) > slop * 2 && Math.abs(deltaX) > Math.abs(deltaY) * 1.5f) {
                swiping = true;
                // A CANCEL copy is sent down so the list and buttons abandon their current press
                // or scroll; the copy is recycled once dispatched.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void openEntry(String defaultDate) {
        Intent intent = new Intent(this, EntryActivity.class);
        intent.putExtra("extra_default_date", defaultDate);
        startActivity(intent);
    }

    private void exportWithPermission() {
        // The write permission is checked at runtime only from API 23; request code 1001 resumes
        // export in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1001);
            return;
        }
        exportBackup();
    }

    /** 后台导出数据库备份，完成后提示结果 */
    private void exportBackup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null file means the backup failed, and the toast reports that.
                File file = DatabaseBackup.createBackup(MainActivity.this, database);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(file == null ? "导出失败" : "已导出到 " + file.getAbsolutePath());
                    }
                });
            }
        }).start();
    }

    private void importWithPermission() {
        // API 23–32 需动态申请读存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1002 resumes at pickBackupFile once the permission is granted.
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1002);
            return;
        }
        pickBackupFile();
    }

    /** 后台枚举已导出的备份文件，再弹窗由用户选择恢复目标。 */
    private void pickBackupFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listing happens off the UI thread; the dialog is built back on the UI thread.
                final List<File> backups = DatabaseBackup.listBackups();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (backups.isEmpty()) {
                            showToast("没有可用的备份文件，请先导出备份");
                            return;
                        }
                        String[] labels = new String[backups.size()];
                        for (int i = 0; i < backups.size(); i++) {
                            File f = backups.get(i);
                            // Labels add each file's modification date and time so backups with
                            // similar names can be told apart.
                            labels[i] = f.getName() + "（"
                                    + DateUtil.formatDate(new Date(f.lastModified()))
                                    + " " + DateUtil.formatTime(f.lastModified()) + "）";
                        }
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("选择要恢复的备份")
                                .setItems(labels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes labels, which were built in the same order
                                        // as backups.
                                        confirmRestore(backups.get(which));
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                });
            }
        }).start();
    }

    /** 恢复是破坏性操作（覆盖全部数据），二次确认后再执行。 */
    private void confirmRestore(final File file) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("恢复确认")
                .setMessage("将用「" + file.getName() + "」覆盖当前全部数据，且无法撤销。确定继续吗？")
                .setPositiveButton("恢复", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreBackup(file);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 后台恢复数据库，完成后回主线程提示；成功时刷新首页且不提示网页端变化。 */
    private void restoreBackup(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean restored = DatabaseBackup.restoreBackup(MainActivity.this, database, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (restored) {
                            // Setting the flag right before reloadIfNeeded makes that reload skip
                            // the comparison and clear the flag at once.
                            refreshPending = true;
                            reloadIfNeeded();
                            showToast("已恢复，请查看首页");
                        } else {
                            showToast("恢复失败：备份文件无效或已损坏");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request codes match those in the two permission methods; each request asks for one
        // permission, so only the first result is checked.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportBackup();
            } else {
                showToast("未授予存储权限，无法导出备份");
            }
        }
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickBackupFile();
            } else {
                showToast("未授予存储权限，无法读取备份");
            }
        }
    }
}
