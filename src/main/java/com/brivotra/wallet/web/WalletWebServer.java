/*
 * Serves a small web page and JSON API over the wallet ledger, so another device can view and edit
 * months, budgets, categories and transactions. Requests enter serve, and route sends them by
 * method and path to one handler each. Every handler except login, logout and status first checks
 * the x-token value against tokenExpiries. Replies go through jsonResponse with caching disabled.
 * A client must POST the six-digit pairing code to /api/login for a token valid twelve hours, then
 * send it on later calls; static helpers find a site-local IPv4 address on ordinary or Bluetooth
 * PAN interfaces.
 */
package com.brivotra.wallet.web;

import android.content.Context;

import com.brivotra.wallet.activity.MyApplication;

import app.backup.WalletDataHelper;
import app.model.CategoryItem;
import app.model.CategoryTotal;
import app.model.MonthSummary;
import app.model.Transaction;
import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletWebServer extends NanoHTTPD {

    /**
     * Application context, so the server does not hold an activity; used only to open the bundled
     * page asset.
     */
    private final Context appContext;
    /**
     * Repository taken from the application singleton at construction; every read and write of
     * ledger data goes through it.
     */
    private final WalletDataHelper ledger;
    /**
     * Fixed for the server's lifetime and compared exactly with the trimmed submitted code.
     */
    private final String loginCode;
    /**
     * Token to expiry time in epoch milliseconds. It is concurrent because logout and the auth
     * check read and remove entries outside login's lock. pruneTokens keeps it at no more than 32
     * entries after each successful login.
     */
    private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<String, Long>();
    /**
     * Consecutive wrong codes since the last success or lockout; like lockoutUntil it is read and
     * written only inside login's synchronized block.
     */
    private int failedLoginAttempts;
    /**
     * Epoch milliseconds before which every login is refused; zero means no lockout has happened
     * yet.
     */
    private long lockoutUntil;
    /**
     * Page text shared by all instances once first loaded; volatile so the unlocked fast path in
     * loadIndexHtml sees a fully built string.
     */
    private static volatile String cachedIndexHtml;
    /**
     * Sessions whose body readJsonBody has read during the request now being served; serve reads
     * the body of any other.
     */
    private final Set<IHTTPSession> sessionsWithBodyRead = ConcurrentHashMap.newKeySet();

    /**
     * Outcome of parseTransaction: either txn or error is set, and callers test error first.
     */
    private static class TxnParseResult {
        Transaction txn;
        String error;
    }

    /**
     * Delegates with a null hostname.
     */
    public WalletWebServer(Context context, int port, String loginCode) {
        this(context, null, port, loginCode);
    }

    /**
     * Reads the repository from MyApplication here, so the application instance must exist before
     * any server is built.
     */
    public WalletWebServer(Context context, String hostname, int port, String loginCode) {
        super(hostname, port);
        this.appContext = context.getApplicationContext();
        this.ledger = MyApplication.getInstance().repository;
        this.loginCode = loginCode;
    }

    /** 生成 6 位数字配对码 */
    public static String generateLoginCode() {
        // nextInt(900000) yields 0 to 899999, so the code spans 100000 to 999999 and always has
        // six digits without padding; a draw of 42 gives 100042.
        SecureRandom random = new SecureRandom();
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** 获取当前登录配对码 */
    public String getLoginCode() {
        return loginCode;
    }

    /**
     * Answers one request through route. A body that the handler left unread would be taken for
     * the next request on a kept-alive connection, so it is read here.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response response = route(session);
        if (!sessionsWithBodyRead.remove(session)) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (Exception ignored) {
            }
        }
        return response;
    }

    /**
     * Exact path matches are tried before prefix ones, and anything unmatched falls through to a
     * JSON 404. Any exception from a handler, including malformed JSON in a body, is logged and
     * becomes a JSON 500 instead of escaping.
     */
    private Response route(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        try {
            if (Method.GET == method) {
                // The page needs no token, so a browser can load the login form before pairing;
                // no-store keeps it out of caches.
                if ("/".equals(uri) || "/index.html".equals(uri)) {
                    Response response = newFixedLengthResponse(
                            Response.Status.OK,
                            "text/html;charset=UTF-8",
                            loadIndexHtml()
                    );
                    response.addHeader("Cache-Control", "no-store");
                    return response;
                }
                if ("/api/status".equals(uri)) {
                    return getStatus(session);
                }
                if ("/api/month".equals(uri)) {
                    return getMonthSummary(session);
                }
                if ("/api/categories".equals(uri)) {
                    return listCategories(session);
                }
                // A GET to /api/txns/5/update also lands here and gets 400, because the id part
                // does not parse as a number.
                if (uri.startsWith("/api/txns/")) {
                    return getTransaction(session, uri);
                }
            } else if (Method.POST == method) {
                if ("/api/login".equals(uri)) {
                    return login(session);
                }
                if ("/api/logout".equals(uri)) {
                    return logout(session);
                }
                if ("/api/txns".equals(uri)) {
                    return createTransaction(session);
                }
                if (uri.startsWith("/api/txns/") && uri.endsWith("/update")) {
                    return updateTransaction(session, uri);
                }
                if ("/api/budget".equals(uri)) {
                    return saveBudget(session);
                }
            } else if (Method.DELETE == method) {
                if (uri.startsWith("/api/txns/")) {
                    return deleteTransaction(session, uri);
                }
            }
            return jsonResponse(Response.Status.NOT_FOUND, errorJson("接口不存在"));
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("服务器内部错误"));
        }
    }

    /**
     * Needs no token. authenticated is true only for a live token, because isAuthenticated returns
     * null rather than false otherwise.
     */
    private Response getStatus(IHTTPSession session) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("running", true);
        json.put("ver", 2);
        json.put("authenticated", Boolean.TRUE.equals(isAuthenticated(session)));
        return jsonResponse(Response.Status.OK, json);
    }

    private Response login(IHTTPSession session) throws ResponseException, IOException, JSONException {
        // The whole body is locked so the failure count, lockout time and token insert stay
        // consistent when logins race.
        synchronized (this) {
            long nowTime = System.currentTimeMillis();
            if (nowTime < lockoutUntil) {
                // Whole seconds left, rounded down but at least 1, so a 400 ms remainder still
                // reports 1 second.
                long remain = Math.max(1, (lockoutUntil - nowTime) / 1000);
                return jsonResponse(Response.Status.UNAUTHORIZED,
                        errorJson("尝试次数过多，请 " + remain + " 秒后再试"));
            }
            JSONObject body = readJsonBody(session);
            // An empty, oversized or missing body yields null and is handled like a blank code.
            String code = body != null ? body.optString("code", "").trim() : "";
            if (code.isEmpty()) {
                return jsonResponse(Response.Status.BAD_REQUEST, errorJson("请输入配对码"));
            }
            if (!loginCode.equals(code)) {
                failedLoginAttempts++;
                // The fifth wrong code in a row starts a 60 000 ms lockout and resets the count,
                // so five more tries are allowed once it ends.
                if (failedLoginAttempts >= 5) {
                    lockoutUntil = nowTime + 60L * 1000L;
                    failedLoginAttempts = 0;
                }
                return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("配对码不正确"));
            }

            // A success clears the count, so only consecutive failures lead to a lockout.
            failedLoginAttempts = 0;
            String token = UUID.randomUUID().toString();
            // Pruning before the insert keeps the map at no more than 32 entries after it.
            pruneTokens(nowTime);
            // 12 × 60 × 60 × 1000 = 43 200 000 ms, so a token lives twelve hours from login.
            tokenExpiries.put(token, nowTime + 12L * 60L * 60L * 1000L);

            JSONObject json = new JSONObject();
            json.put("token", token);
            return jsonResponse(Response.Status.OK, json);
        }
    }

    /**
     * Needs no valid token; removing an unknown or absent token changes nothing and still answers
     * OK.
     */
    private Response logout(IHTTPSession session) {
        String token = session.getHeaders().get("x-token");
        if (token != null) {
            tokenExpiries.remove(token);
        }
        return jsonResponse(Response.Status.OK, okJson("已退出登录"));
    }

    /**
     * Returns true or null, never false, so callers test for null. An expired token is removed the
     * first time it is checked after its expiry.
     */
    private Boolean isAuthenticated(IHTTPSession session) {
        String token = session.getHeaders().get("x-token");
        if (token == null) {
            return null;
        }
        Long expiresAt = tokenExpiries.get(token);
        if (expiresAt == null) {
            return null;
        }
        if (expiresAt < System.currentTimeMillis()) {
            tokenExpiries.remove(token);
            return null;
        }
        return true;
    }

    /**
     * First drops expired entries. Then, while 32 or more remain, evicts the one expiring soonest,
     * which is the earliest issued because every token gets the same lifetime. ConcurrentHashMap
     * iterators allow removal during iteration. Example: 32 live tokens are cut to 31, so the
     * following put makes 32.
     */
    private void pruneTokens(long nowTime) {
        for (Map.Entry<String, Long> entry : tokenExpiries.entrySet()) {
            Long expiresAt = entry.getValue();
            if (expiresAt == null || expiresAt < nowTime) {
                tokenExpiries.remove(entry.getKey());
            }
        }
        final int MAX_TOKENS = 32;
        while (tokenExpiries.size() >= MAX_TOKENS) {
            String oldest = null;
            long oldestExp = Long.MAX_VALUE;
            for (Map.Entry<String, Long> entry : tokenExpiries.entrySet()) {
                Long exp = entry.getValue();
                if (exp != null && exp < oldestExp) {
                    oldestExp = exp;
                    oldest = entry.getKey();
                }
            }
            // Reached only if every remaining value is null; it stops the loop from running
            // forever.
            if (oldest == null) {
                break;
            }
            tokenExpiries.remove(oldest);
        }
    }

    /**
     * With both year and month missing, the current month is used. Giving only one, or a month
     * outside 1 to 12, is refused. Example: a year alone leaves month at -1, the inner check sees
     * y >= 0, and the reply is 400.
     */
    private Response getMonthSummary(IHTTPSession session) throws JSONException {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }

        int y = getIntParam(session, "year", -1);
        int m = getIntParam(session, "month", -1);
        if (y < 0 || m < 1 || m > 12) {
            Calendar calendar = Calendar.getInstance();
            if (y >= 0 || m >= 0) {
                return jsonResponse(Response.Status.BAD_REQUEST, errorJson("年月超出可查询范围"));
            }
            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH) + 1;
        } else if (!LedgerCalc.isValidYearMonth(y, m)) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("年月超出可查询范围"));
        }

        // Summary, transactions and category stats are three separate repository reads for the
        // same year and month.
        MonthSummary summary = LedgerCalc.lastEntry(ledger, y, m);
        List<Transaction> list = ledger.listTxnsOfMonth(y, m);
        List<CategoryTotal> stats = ledger.listCategoryStatsOfMonth(y, m);

        JSONObject summaryJson = new JSONObject();
        summaryJson.put("hasBudget", summary.hasBudget);
        summaryJson.put("budgetAmount", summary.budget);
        summaryJson.put("carryIn", summary.carry);
        summaryJson.put("income", summary.income);
        summaryJson.put("expense", summary.expense);
        summaryJson.put("balance", summary.balance);

        JSONArray txnArr = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            txnArr.put(transactionToJson(list.get(i)));
        }

        JSONArray statArr = new JSONArray();
        for (int i = 0; i < stats.size(); i++) {
            CategoryTotal c = stats.get(i);
            JSONObject item = new JSONObject();
            item.put("categoryId", c.id);
            // Null names become empty strings, so the client always gets a string.
            item.put("categoryName", c.name == null ? "" : c.name);
            item.put("totalValue", c.total);
            item.put("txnCount", c.count);
            statArr.put(item);
        }

        JSONObject json = new JSONObject();
        json.put("year", y);
        json.put("month", m);
        json.put("summary", summaryJson);
        json.put("txns", txnArr);
        json.put("stats", statArr);
        return jsonResponse(Response.Status.OK, json);
    }

    /**
     * Year and month default to the current ones when absent. A missing or non-numeric amount
     * reads as -1 and is refused as negative, while zero deletes the month's budget instead of
     * storing it.
     */
    private Response saveBudget(IHTTPSession session) throws ResponseException, IOException, JSONException {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }
        JSONObject body = readJsonBody(session);
        if (body == null) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("请求体不能为空"));
        }
        Calendar calendar = Calendar.getInstance();
        int y = body.optInt("year", calendar.get(Calendar.YEAR));
        int m = body.optInt("month", calendar.get(Calendar.MONTH) + 1);
        if (!LedgerCalc.isValidYearMonth(y, m)) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("年月无效"));
        }
        double amount = body.optDouble("amount", -1d);
        if (Double.isNaN(amount) || amount < 0) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("预算不能为负数"));
        }
        if (amount == 0d) {
            ledger.deleteBudget(y, m);
            return jsonResponse(Response.Status.OK, okJson("已清除预算"));
        }
        // 金额上限
        if (Double.isInfinite(amount) || amount > 9.9999999E07) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("金额超出范围"));
        }
        ledger.saveBudget(y, m, amount);
        return jsonResponse(Response.Status.OK, okJson("预算已保存"));
    }

    /**
     * Builds a two-level tree from one query for parents and then one subcategory query per
     * parent.
     */
    private Response listCategories(IHTTPSession session) throws JSONException {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }
        List<CategoryItem> parents = ledger.listParentCategories();
        JSONArray arr = new JSONArray();
        for (int i = 0; i < parents.size(); i++) {
            CategoryItem parent = parents.get(i);
            JSONObject item = new JSONObject();
            item.put("id", parent.id);
            item.put("name", parent.name == null ? "" : parent.name);

            JSONArray subs = new JSONArray();
            List<CategoryItem> subList = ledger.listSubCategories(parent.id);
            for (int j = 0; j < subList.size(); j++) {
                JSONObject sub = new JSONObject();
                sub.put("id", subList.get(j).id);
                sub.put("name", subList.get(j).name == null ? "" : subList.get(j).name);
                subs.put(sub);
            }
            item.put("subs", subs);
            arr.put(item);
        }
        JSONObject json = new JSONObject();
        json.put("categories", arr);
        return jsonResponse(Response.Status.OK, json);
    }

    /**
     * The id comes from the path after /api/txns/; a non-numeric id gives 400 and an unknown one
     * 404.
     */
    private Response getTransaction(IHTTPSession session, String uri) throws JSONException {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }
        Long id = parseTxnId(uri);
        if (id == null) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("记录ID无效"));
        }
        Transaction txn = ledger.findTransactionById(id);
        if (txn == null) {
            return jsonResponse(Response.Status.NOT_FOUND, errorJson("记录不存在"));
        }
        return jsonResponse(Response.Status.OK, transactionToJson(txn));
    }

    /**
     * parseTransaction builds a new Transaction, so no id or times from the body are used; both
     * times are set to the same now. A non-positive id from insertTransaction is reported as a
     * save failure.
     */
    private Response createTransaction(IHTTPSession session) throws ResponseException, IOException, JSONException {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }
        JSONObject body = readJsonBody(session);
        TxnParseResult parsed = parseTransaction(body);
        if (parsed.error != null) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson(parsed.error));
        }
        long now = System.currentTimeMillis();
        parsed.txn.createTime = now;
        parsed.txn.updateTime = now;
        long id = ledger.insertTransaction(parsed.txn);
        if (id <= 0) {
            return jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("保存失败"));
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        return jsonResponse(Response.Status.OK, json);
    }

    private Response updateTransaction(IHTTPSession session, String uri) throws ResponseException, IOException, JSONException {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }
        // Strips the /update suffix so parseTxnId sees /api/txns/42 and returns 42.
        String idPart = uri.substring(0, uri.length() - "/update".length());
        Long id = parseTxnId(idPart);
        if (id == null) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("记录ID无效"));
        }
        // Existence is checked before the body is read, so an unknown id gives 404 even with an
        // invalid body.
        Transaction exist = ledger.findTransactionById(id);
        if (exist == null) {
            return jsonResponse(Response.Status.NOT_FOUND, errorJson("记录不存在"));
        }
        JSONObject body = readJsonBody(session);
        TxnParseResult parsed = parseTransaction(body);
        if (parsed.error != null) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson(parsed.error));
        }
        // The id always comes from the path, never from the body.
        parsed.txn.id = id;
        parsed.txn.updateTime = System.currentTimeMillis();
        // Zero rows means the record disappeared after the lookup above, so the reply is 404.
        if (ledger.updateTransaction(parsed.txn) > 0) {
            return jsonResponse(Response.Status.OK, okJson("已保存"));
        }
        return jsonResponse(Response.Status.NOT_FOUND, errorJson("记录已不存在"));
    }

    private Response deleteTransaction(IHTTPSession session, String uri) {
        if (isAuthenticated(session) == null) {
            return jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        }
        Long id = parseTxnId(uri);
        if (id == null) {
            return jsonResponse(Response.Status.BAD_REQUEST, errorJson("记录ID无效"));
        }
        if (ledger.findTransactionById(id) == null) {
            return jsonResponse(Response.Status.NOT_FOUND, errorJson("记录不存在"));
        }
        // The lookup first separates an unknown id from a delete that changed no rows; both answer
        // 404 with different messages.
        int rows = ledger.deleteTransaction(id);
        return rows > 0 ? jsonResponse(Response.Status.OK, okJson("已删除")) : jsonResponse(Response.Status.NOT_FOUND, errorJson("记录已不存在"));
    }

    /**
     * Any failure, such as a path shorter than the prefix or a non-numeric tail, gives null;
     * Long.parseLong accepts a leading sign.
     */
    private static Long parseTxnId(String uri) {
        try {
            String idPart = uri.substring("/api/txns/".length());
            return Long.parseLong(idPart);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for an empty body or one over 64 KiB (65 536), judged first by the declared
     * content-length in bytes and again by text length in characters. An unparseable
     * content-length also gives null. Invalid JSON throws JSONException, which the router turns
     * into 500.
     */
    private JSONObject readJsonBody(IHTTPSession session) throws ResponseException, IOException, JSONException {
        String contentLength = session.getHeaders().get("content-length");
        if (contentLength != null) {
            try {
                long len = Long.parseLong(contentLength.trim());
                if (len > 64L * 1024L) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // The body text is taken from the postData entry of the map passed to session.parseBody.
        Map<String, String> files = new HashMap<String, String>();
        sessionsWithBodyRead.add(session);
        session.parseBody(files);
        String postData = files.get("postData");
        if (postData == null || postData.trim().isEmpty()) {
            return null;
        }
        if (postData.length() > 64 * 1024) {
            return null;
        }
        return new JSONObject(postData);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, returning its message. Type 2
     * always stores category 0, whatever was sent.
     */
    private TxnParseResult parseTransaction(JSONObject body) {
        TxnParseResult result = new TxnParseResult();
        if (body == null) {
            result.error = "请求体不能为空";
            return result;
        }
        // 类型只能是 1 或 2，类型 1 须带有效的支出分类
        int type = body.optInt("type", 0);
        if (type != 1 && type != 2) {
            result.error = "类型无效";
            return result;
        }
        // The NaN default marks a missing or non-numeric value.
        double value = body.optDouble("value", Double.NaN);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            result.error = "金额格式不正确";
            return result;
        }
        if (value <= 0) {
            result.error = "金额必须大于 0";
            return result;
        }
        // Accepted values lie above 0 and up to 99 999 999.
        if (value > 9.9999999E07) {
            result.error = "金额超出范围";
            return result;
        }
        long categoryId = body.optLong("categoryId", 0);
        if (type == 1) {
            if (categoryId == 0 || ledger.findCategoryById(categoryId) == null) {
                result.error = "请选择有效的支出分类";
                return result;
            }
        } else {
            categoryId = 0;
        }
        String note = body.optString("note", "").trim();
        // The limit counts UTF-16 chars after trimming.
        if (note.length() > 200) {
            result.error = "备注不超过 200 字";
            return result;
        }
        String date = body.optString("date", "").trim();
        // The pattern checks only the shape, so a month of 13 passes here and is left to
        // DateUtil.parseDate.
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            result.error = "日期格式不正确";
            return result;
        }
        if (DateUtil.parseDate(date) == null) {
            result.error = "日期格式不正确";
            return result;
        }
        Transaction t = new Transaction();
        t.type = type;
        t.amount = value;
        t.categoryId = categoryId;
        // Blank notes are stored as null; transactionToJson turns null back into an empty string.
        t.note = note.isEmpty() ? null : note;
        t.date = date;
        // Year, month and day are derived from the date string so they always agree with it.
        t.year = DateUtil.year(date);
        t.month = DateUtil.month(date);
        t.dayOfMonth = DateUtil.dayOfMonth(date);
        result.txn = t;
        return result;
    }

    /**
     * Null text fields become empty strings so the client always receives strings.
     */
    private JSONObject transactionToJson(Transaction txn) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", txn.id);
        json.put("type", txn.type);
        json.put("value", txn.amount);
        json.put("categoryId", txn.categoryId);
        json.put("categoryName", txn.categoryName == null ? "" : txn.categoryName);
        json.put("note", txn.note == null ? "" : txn.note);
        json.put("date", txn.date == null ? "" : txn.date);
        json.put("createTime", txn.createTime);
        json.put("updateTime", txn.updateTime);
        return json;
    }

    /**
     * Reads only the first value of the parameter; missing or unparseable input gives def.
     */
    private static int getIntParam(IHTTPSession session, String key, int def) {
        List<String> list = session.getParameters().get(key);
        if (list == null || list.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(list.get(0));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Every API reply is JSON with no-store caching.
     */
    private static Response jsonResponse(Response.IStatus status, JSONObject json) {
        Response response = newFixedLengthResponse(status, "application/json;charset=UTF-8", json.toString());
        response.addHeader("Cache-Control", "no-store");
        return response;
    }

    private static JSONObject okJson(String message) {
        return resultJson(true, message);
    }

    private static JSONObject errorJson(String message) {
        return resultJson(false, message);
    }

    /**
     * A JSONException from put is only logged; the object is still returned.
     */
    private static JSONObject resultJson(boolean ok, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", ok);
            json.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Double-checked lazy load: the unlocked read returns the cached page, and the class lock lets
     * only one thread read the asset. The text is decoded as UTF-8 and the stream is closed even
     * on failure. A failed read caches nothing, so the next request tries again.
     */
    private String loadIndexHtml() throws IOException {
        String html = cachedIndexHtml;
        if (html != null) {
            return html;
        }
        synchronized (WalletWebServer.class) {
            if (cachedIndexHtml != null) {
                return cachedIndexHtml;
            }
            InputStream in = null;
            try {
                in = appContext.getAssets().open("web/index.html");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                cachedIndexHtml = out.toString("UTF-8");
                return cachedIndexHtml;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Null and Bluetooth names are skipped, as are names starting with any listed prefix.
     * Lower-casing in Locale.US keeps the prefix match independent of the device locale; the short
     * ap prefix matches any name beginning with those letters.
     */
    private static boolean isIgnoredInterface(String name) {
        if (name == null) {
            return true;
        }
        if (isBluetoothInterface(name)) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.startsWith("tun")
                || lower.startsWith("ppp")
                || lower.startsWith("rmnet")
                || lower.startsWith("ccmni")
                || lower.startsWith("rndis")
                || lower.startsWith("usb")
                || lower.startsWith("ap")
                || lower.startsWith("p2p");
    }

    /**
     * 局域网 IPv4（排除蓝牙网卡及隧道、蜂窝、USB 等网卡）
     */
    public static String getLocalIpAddress() {
        // Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) on an up,
        // non-loopback, non-ignored interface, in enumeration order. Gives null when none exists
        // or on any exception.
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                if (isIgnoredInterface(networkInterface.getName())) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        if (!address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 蓝牙 PAN 网卡 IPv4（bt-pan / bnep 等）
     */
    public static String getBluetoothIpAddress() {
        // Same scan as getLocalIpAddress, but it keeps only interfaces whose names
        // isBluetoothInterface accepts.
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                if (!isBluetoothInterface(networkInterface.getName())) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        if (!address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs a full interface scan on every call.
     */
    public static boolean hasBluetoothIp() {
        return getBluetoothIpAddress() != null;
    }

    /**
     * Any name starting with pan also counts, so isIgnoredInterface skips such interfaces as well.
     */
    private static boolean isBluetoothInterface(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.startsWith("bt-pan")
                || lower.startsWith("bt_pan")
                || lower.startsWith("bnep")
                || lower.startsWith("pan");
    }
}
