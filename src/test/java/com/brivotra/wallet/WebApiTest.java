/*
 * Runs the embedded web server on the loopback address, talks to it over real HTTP, and checks
 * each JSON reply against the repository. The fields carry state between helpers. login() stores
 * the token that call() sends in the x-token header. Every call() overwrites status and
 * contentType, so they describe only the latest request. Tests cover the open endpoints,
 * pairing-code login and lockout, month data, the category tree, entry create, read, update and
 * delete with their validation messages, budgets and logout.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.Transaction;

import com.brivotra.wallet.web.WalletWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebApiTest extends AppTestBase {
    private WalletWebServer server;
    private String token;
    private int status;
    private String contentType;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which call() reads back from getListeningPort.
        // 123456 is the pairing code that login() sends.
        server = new WalletWebServer(app, "127.0.0.1", 0, "123456");
        server.start(5000, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends one request on 127.0.0.1 with the current token; returns the body text. */
    private String call(String method, String path, String json) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getListeningPort() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            if (token != null) conn.setRequestProperty("x-token", token);
            if (json != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = conn.getResponseCode();
            contentType = conn.getContentType();
            // HttpURLConnection throws from getInputStream on error statuses, so the bodies of
            // replies with status 400 or above are read from the error stream.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            in.close();
            // Bodies are decoded as UTF-8, which the Chinese messages need.
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private JSONObject json(String method, String path, String body) throws Exception {
        return new JSONObject(call(method, path, body));
    }

    private void login() throws Exception {
        // Sends the right code and keeps the returned token for all later calls in the test.
        token = json("POST", "/api/login", "{\"code\":\"123456\"}").getString("token");
    }

    /** Asserts the status and the message of a refused call. */
    private void refused(int expected, String message, String method, String path, String body) throws Exception {
        // Also used for successful calls with an expected 200, since those replies carry a message
        // too. The path and body label any status mismatch.
        JSONObject reply = json(method, path, body);
        assertEquals(path + " " + body, expected, status);
        assertEquals(message, reply.getString("message"));
    }

    @Test
    public void pageAndStatusAreServedWithoutLogin() throws Exception {
        String page = call("GET", "/", null);
        assertEquals(200, status);
        assertTrue(contentType.startsWith("text/html"));
        assertTrue(page.contains("/api/login"));
        // The status endpoint answers without a token and reports authenticated as false until
        // login.
        assertEquals(false, json("GET", "/api/status", null).getBoolean("authenticated"));
        login();
        JSONObject st = json("GET", "/api/status", null);
        assertEquals(true, st.getBoolean("running"));
        assertEquals(true, st.getBoolean("authenticated"));
        refused(404, "接口不存在", "GET", "/api/nothing", null);
    }

    @Test
    public void loginRefusesWrongCodesAndLocksOutAfterFive() throws Exception {
        // A code of only spaces gets 400 with the prompt to enter a code, not the wrong-code 401.
        refused(400, "请输入配对码", "POST", "/api/login", "{\"code\":\" \"}");
        login();
        assertEquals(36, token.length());
        // Cleared so that the wrong-code attempts go out without a token.
        token = null;
        for (int i = 0; i < 5; i++) {
            refused(401, "配对码不正确", "POST", "/api/login", "{\"code\":\"000000\"}");
        }
        // After five wrong codes, even the right one is refused with 401.
        JSONObject locked = json("POST", "/api/login", "{\"code\":\"123456\"}");
        assertEquals(401, status);
        assertTrue(locked.getString("message").startsWith("尝试次数过多"));
    }

    @Test
    public void monthMatchesTheDatabase() throws Exception {
        long food = categoryId("餐饮");
        long lunch = repo.insertCategory("午餐", food);
        repo.saveBudget(2024, 2, 1000);
        addTxn(1, 200, food, "2024-02-10", null);
        addTxn(1, 50.5, lunch, "2024-03-05", "面");
        addTxn(1, 30, categoryId("交通"), "2024-03-06", null);
        addTxn(2, 10, 0, "2024-03-07", null);
        refused(401, "未登录或登录已失效", "GET", "/api/month?year=2024&month=3", null);
        login();

        JSONObject m = json("GET", "/api/month?year=2024&month=3", null);
        JSONObject s = m.getJSONObject("summary");
        assertEquals(false, s.getBoolean("hasBudget"));
        // February: 1000 − 200 = 800 carried into March, which has no budget of its own. Then 800
        // + 10 income − (50.5 + 30) spent = 729.5.
        assertEquals(800, s.getDouble("carryIn"), 0);
        assertEquals(10, s.getDouble("income"), 0);
        assertEquals(80.5, s.getDouble("expense"), 0);
        assertEquals(729.5, s.getDouble("balance"), 0);
        JSONArray stats = m.getJSONArray("stats");
        // 午餐's 50.5 is reported under its parent 餐饮, which is listed before 交通's 30.
        assertEquals("餐饮", stats.getJSONObject(0).getString("categoryName"));
        assertEquals(50.5, stats.getJSONObject(0).getDouble("totalValue"), 0);
        assertEquals("交通", stats.getJSONObject(1).getString("categoryName"));
        JSONArray txns = m.getJSONArray("txns");
        assertEquals(3, txns.length());
        // Entries come newest date first, so the 03-05 lunch is last. Unlike the stats, an entry
        // names its own child category.
        assertEquals("2024-03-07", txns.getJSONObject(0).getString("date"));
        assertEquals("面", txns.getJSONObject(2).getString("note"));
        assertEquals("午餐", txns.getJSONObject(2).getString("categoryName"));

        // A missing month and a year as early as 1800 get the same refusal as month 13.
        refused(400, "年月超出可查询范围", "GET", "/api/month?year=2024&month=13", null);
        refused(400, "年月超出可查询范围", "GET", "/api/month?year=2024", null);
        refused(400, "年月超出可查询范围", "GET", "/api/month?year=1800&month=1", null);
    }

    @Test
    public void categoriesComeAsATree() throws Exception {
        long food = categoryId("餐饮");
        repo.insertCategory("午餐", food);
        login();
        JSONArray cats = json("GET", "/api/categories", null).getJSONArray("categories");
        // Only the seven seeded parents are at the top level. Children sit in each parent's subs
        // array, which is empty for a parent without any.
        assertEquals(7, cats.length());
        assertEquals("餐饮", cats.getJSONObject(0).getString("name"));
        assertEquals("午餐", cats.getJSONObject(0).getJSONArray("subs").getJSONObject(0).getString("name"));
        assertEquals(0, cats.getJSONObject(1).getJSONArray("subs").length());
    }

    @Test
    public void entriesAreCreatedReadUpdatedAndDeleted() throws Exception {
        long food = categoryId("餐饮");
        refused(401, "未登录或登录已失效", "POST", "/api/txns", "{}");
        login();
        JSONObject created = json("POST", "/api/txns",
                "{\"type\":1,\"value\":12.5,\"categoryId\":" + food + ",\"date\":\"2024-05-06\",\"note\":\" 午饭 \"}");
        assertEquals(200, status);
        long id = created.getLong("id");
        Transaction stored = repo.findTransactionById(id);
        assertEquals(12.5, stored.amount, 0);
        assertEquals("午饭", stored.note);
        // The date is stored split into year, month and day: 2024·10000 + 5·100 + 6.
        assertEquals(2024 * 10000 + 5 * 100 + 6, stored.year * 10000 + stored.month * 100 + stored.dayOfMonth);

        JSONObject got = json("GET", "/api/txns/" + id, null);
        assertEquals(12.5, got.getDouble("value"), 0);
        assertEquals(food, got.getLong("categoryId"));

        json("POST", "/api/txns/" + id + "/update",
                "{\"type\":2,\"value\":99,\"categoryId\":" + food + ",\"date\":\"2024-06-01\"}");
        assertEquals(200, status);
        stored = repo.findTransactionById(id);
        assertEquals(2, stored.type);
        // Switching to income sets the category to 0, although the request sent one.
        assertEquals(0, stored.categoryId);
        assertEquals(6, stored.month);

        String base = ",\"categoryId\":" + food + ",\"date\":\"2024-05-06\"";
        refused(400, "类型无效", "POST", "/api/txns", "{\"type\":3,\"value\":1" + base + "}");
        refused(400, "金额格式不正确", "POST", "/api/txns", "{\"type\":1,\"value\":\"x\"" + base + "}");
        refused(400, "金额必须大于 0", "POST", "/api/txns", "{\"type\":1,\"value\":0" + base + "}");
        refused(400, "金额超出范围", "POST", "/api/txns", "{\"type\":1,\"value\":100000000" + base + "}");
        // Id 9999 names no category, so an expense with it is refused.
        refused(400, "请选择有效的支出分类", "POST", "/api/txns",
                "{\"type\":1,\"value\":1,\"categoryId\":9999,\"date\":\"2024-05-06\"}");
        refused(400, "日期格式不正确", "POST", "/api/txns",
                "{\"type\":1,\"value\":1,\"categoryId\":" + food + ",\"date\":\"2024-02-30\"}");
        refused(400, "备注不超过 200 字", "POST", "/api/txns",
                "{\"type\":1,\"value\":1" + base + ",\"note\":\"" + "字".repeat(201) + "\"}");
        refused(400, "请求体不能为空", "POST", "/api/txns", "");
        // An unknown id gives 404 even with an empty object as body, so the record lookup is
        // answered before the fields are validated.
        refused(404, "记录不存在", "POST", "/api/txns/9999/update", "{}");
        refused(404, "记录不存在", "GET", "/api/txns/9999", null);
        // A non-numeric id gives 400, not 404.
        refused(400, "记录ID无效", "GET", "/api/txns/abc", null);

        refused(200, "已删除", "DELETE", "/api/txns/" + id, null);
        assertEquals(null, repo.findTransactionById(id));
        // A second delete of the same id finds nothing and gets 404.
        refused(404, "记录不存在", "DELETE", "/api/txns/" + id, null);
    }

    @Test
    public void budgetIsSavedClearedOrRefused() throws Exception {
        login();
        refused(200, "预算已保存", "POST", "/api/budget", "{\"year\":2024,\"month\":4,\"amount\":1500}");
        assertEquals(1500d, repo.listBudgetAmounts().get(202404), 0);
        refused(400, "预算不能为负数", "POST", "/api/budget", "{\"year\":2024,\"month\":4,\"amount\":-1}");
        refused(400, "金额超出范围", "POST", "/api/budget", "{\"year\":2024,\"month\":4,\"amount\":1e9}");
        refused(400, "年月无效", "POST", "/api/budget", "{\"year\":2024,\"month\":0,\"amount\":1}");
        // The three refusals above left the stored 1500 unchanged.
        assertEquals(1500d, repo.listBudgetAmounts().get(202404), 0);
        // An amount of 0 clears the month's budget, so its key disappears from the map.
        refused(200, "已清除预算", "POST", "/api/budget", "{\"year\":2024,\"month\":4,\"amount\":0}");
        assertEquals(null, repo.listBudgetAmounts().get(202404));
    }

    @Test
    public void logoutEndsTheToken() throws Exception {
        login();
        refused(200, "已退出登录", "POST", "/api/logout", "{}");
        refused(401, "未登录或登录已失效", "GET", "/api/categories", null);
        // After logout, the old token is still sent but no longer counts.
        assertEquals(false, json("GET", "/api/status", null).getBoolean("authenticated"));
    }
}
