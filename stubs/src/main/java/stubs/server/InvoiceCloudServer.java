/*
 * Replacement of outside servers (the invoice cloud's tax-platform gateway): an HTTP server on this
 * machine that speaks the invoice cloud protocol the deduction channels use (AwsFpyService): the
 * client token (/base/oauth/token), the certificate edition's events (/m3/bill/firmament/img/handle
 * ?eventType=1..9; 11 checks an invoice against the invoices on record; 17 gives the invoices
 * the cloud holds for its users, put there with holdInvoice), the invoices of an expense bill
 * among them (/m4/bill/expense/message/query/expenseId/thirdparty), the pushes to the e-tax
 * bureau and to the tax disk (request_path in an AES encrypted body) and the e-tax bureau's
 * asynchronous select, entry marking (入账), farm-produce handling (农产品处理), header and file
 * download apply messages (the file apply also with the tenant token of event 37, whose access
 * token and body key come encrypted). It answers from the tax authority's books (TaxAuthority), which
 * the requests change. For the mobile pages: the DingTalk link (/m4/fpzs/getLinkKey), the WeChat
 * card's user key and mini program link (/m4/fpzs/getUserKey, .../url/scheme), the long poll of
 * what the user picked there (/polling/fpzs/invoice/data/v2, put there with pickForLink), the
 * user's mailboxes (event 24, bindMail), the mail and SMS collect tasks (events 26 and 31,
 * holdCollectTask; event 30 adds a running SMS task) and the WeChat folder of a phone
 * (/m6/bill/invoice/queryInvoiceByPhone, holdWechatInvoice). Reached through the setting
 * dim_imc_config_fpy/url; started with start(port) by the launcher or test that needs it, which
 * also registers the clients (id, secret, 16-character encrypt key) the settings name.
 */
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class InvoiceCloudServer {

    private final HttpServer server;

    /** client id to {secret, encryptKey} */
    private final Map<String, String[]> clients = new ConcurrentHashMap<>();

    /** access token to client id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final TaxAuthority books = TaxAuthority.get();

    /** The invoices the cloud holds for its users, by the cloud's serial number. */
    private final Map<String, JSONObject> held = new LinkedHashMap<>();

    /** The user keys given out, with the request that asked for them. */
    private final Map<String, JSONObject> userKeys = new ConcurrentHashMap<>();

    /** What the users picked in the DingTalk or WeChat page, by link key, until it is polled. */
    private final Map<String, String> picked = new ConcurrentHashMap<>();

    /** The mailboxes bound by each user (openId). */
    private final Map<String, JSONArray> mailboxes = new ConcurrentHashMap<>();

    /** The collect tasks by "mail" or "msg" and openId: {id, content, updateTime, failReason or serialNo}. */
    private final Map<String, JSONArray> collectTasks = new ConcurrentHashMap<>();

    /** The WeChat folder of each phone: {serialNo, collectTime}. */
    private final Map<String, JSONArray> wechatFolders = new ConcurrentHashMap<>();

    private InvoiceCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static InvoiceCloudServer start(int port) throws IOException {
        InvoiceCloudServer cloud = new InvoiceCloudServer(port);
        cloud.server.start();
        return cloud;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    /**
     * Registers a client of the cloud: its id, its secret (for the token's signature) and its
     * 16-character key for encrypted bodies.
     */
    public InvoiceCloudServer registerClient(String clientId, String clientSecret, String encryptKey) {
        clients.put(clientId, new String[]{clientSecret, encryptKey});
        return this;
    }

    /**
     * Puts an invoice into the cloud's collection (fields as the cloud gives them: serialNo,
     * invoiceType as the cloud's type code, checkStatus, invoiceCode, invoiceNo, invoiceDate,
     * amounts, buyer and seller, items), for the invoice query (event 17).
     */
    public synchronized InvoiceCloudServer holdInvoice(JSONObject invoice) {
        held.put(invoice.getString("serialNo"), (JSONObject) invoice.clone());
        return this;
    }

    /** Puts an invoice into the WeChat folder of a phone, collected on collectTime (yyyy-MM-dd...). */
    public synchronized InvoiceCloudServer holdWechatInvoice(String phone, String collectTime, JSONObject invoice) {
        holdInvoice(invoice);
        JSONObject entry = new JSONObject();
        entry.put("serialNo", invoice.getString("serialNo"));
        entry.put("collectTime", collectTime);
        wechatFolders.computeIfAbsent(phone, k -> new JSONArray()).add(entry);
        return this;
    }

    /** Binds a mailbox to a user (openId). */
    public InvoiceCloudServer bindMail(String openId, String mailUser) {
        JSONObject mail = new JSONObject();
        mail.put("mailUser", mailUser);
        mailboxes.computeIfAbsent(openId, k -> new JSONArray()).add(mail);
        return this;
    }

    /**
     * Puts a mail or SMS ("mail", "msg") collect task of a user: {id, content, updateTime}, with
     * failReason when it failed or serialNo (of a held invoice) when it got its invoice.
     */
    public synchronized InvoiceCloudServer holdCollectTask(String kind, String openId, JSONObject task) {
        collectTasks.computeIfAbsent(kind + openId, k -> new JSONArray()).add(task.clone());
        return this;
    }

    /** What the user picked in the page of a link (the poll's key), for the next poll. */
    public InvoiceCloudServer pickForLink(String key, String data) {
        picked.put(key, data);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            reply = route(exchange.getRequestURI().getPath(), query, body);
        } catch (RuntimeException e) {
            reply = fail("9999", "处理请求失败:" + e.getMessage());
        }
        writeJson(exchange, reply);
    }

    /** Answers the request with the reply as JSON (UTF-8); the other servers answer with it too. */
    static void writeJson(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                query.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private JSONObject route(String path, Map<String, String> query, String body) {
        if ("/base/oauth/token".equals(path)) {
            return token(JSONObject.parseObject(body));
        }
        if ("/m4/fpzs/getLinkKey".equals(path) || "/m4/fpzs/getUserKey".equals(path)) {
            return appKey(path.endsWith("LinkKey"), JSONObject.parseObject(body));
        }
        if ("/m4/fpzs/expense/mini/program/url/scheme".equals(path)) {
            return urlScheme(query);
        }
        String clientId = tokens.get(String.valueOf(query.get("access_token")));
        if (clientId == null) {
            return fail("1300", "TOKEN已经失效");
        }
        String encryptKey = clients.get(clientId)[1];
        if ("/m3/bill/firmament/img/handle".equals(path) && "11".equals(query.get("eventType"))) {
            return check(JSONObject.parseObject(body));
        }
        if ("/m3/bill/firmament/img/handle".equals(path) && "17".equals(query.get("eventType"))) {
            return queryHeld(JSONObject.parseObject(body));
        }
        if ("/m3/bill/firmament/img/handle".equals(path) && "24".equals(query.get("eventType"))) {
            JSONArray mails = mailboxes.get(String.valueOf(JSONObject.parseObject(body).getString("openId")));
            return success(mails == null ? new JSONArray() : mails);
        }
        if ("/m3/bill/firmament/img/handle".equals(path) && ("26".equals(query.get("eventType")) || "31".equals(query.get("eventType")))) {
            return collectTaskList("26".equals(query.get("eventType")) ? "mail" : "msg", JSONObject.parseObject(body).getString("openId"));
        }
        if ("/m3/bill/firmament/img/handle".equals(path) && "30".equals(query.get("eventType"))) {
            JSONObject request = JSONObject.parseObject(body);
            JSONObject task = new JSONObject();
            task.put("id", UUID.randomUUID().toString().replace("-", ""));
            task.put("content", request.getString("content"));
            task.put("updateTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            holdCollectTask("msg", request.getString("openId"), task);
            return success(task);
        }
        if ("/m3/bill/firmament/img/handle".equals(path) && "37".equals(query.get("eventType"))) {
            return tenantToken(clientId, encryptKey);
        }
        if ("/polling/fpzs/invoice/data/v2".equals(path)) {
            return poll(query.get("key"));
        }
        if ("/m3/bill/firmament/img/handle".equals(path)) {
            return certEvent(query.get("eventType"), JSONObject.parseObject(body));
        }
        if ("/m4/bill/expense/message/query/expenseId/thirdparty".equals(path)) {
            return heldByExpense(JSONObject.parseObject(body).getString("expenseId"));
        }
        if (path.startsWith("/m6/bill/sync/invoices/drawback/")) {
            return drawback(path.endsWith("confirm"), JSONObject.parseObject(body));
        }
        if ("/m6/bill/invoice/queryInvoiceByPhone".equals(path)) {
            return wechatFolder(JSONObject.parseObject(decrypt(body, encryptKey)));
        }
        if ("/bill-websocket/v2/invoicewebsocket/push".equals(path)) {
            JSONObject wrapper = JSONObject.parseObject(body);
            JSONObject request = JSONObject.parseObject(decrypt(wrapper.getString("data"), encryptKey));
            String taxNo = query.get("taxNo");
            return push(taxNo != null ? taxNo : request.getString("taxNo"), request);
        }
        // 密文请求：税盘推送与电子税局异步消息
        JSONObject request = JSONObject.parseObject(decrypt(body, encryptKey));
        String taxNo = query.get("taxNo") != null ? query.get("taxNo") : request.getString("taxNo");
        if ("/bill-websocket/invoicewebsocket/push".equals(path)) {
            return push(taxNo, request);
        }
        if (path.startsWith("/etax-bill/") && path.endsWith("/deduction/check/apply")) {
            return asyncSelectApply(taxNo, request);
        }
        if (path.startsWith("/etax-bill/") && path.endsWith("/deduction/check/query")) {
            return asyncSelectQuery(request);
        }
        // 发票入账（提交、调整）：受理后按批次号查询结果
        if (path.startsWith("/etax-bill/invoice/entry/mark/") && path.endsWith("/apply")) {
            return entryMarkApply(taxNo, request);
        }
        if (path.startsWith("/etax-bill/invoice/entry/mark/") && path.endsWith("/query")) {
            return asyncSelectQuery(request);
        }
        // 税局文件下载申请：受理税局有记录的本方发票，答复其批次号
        if ("/etax-bill/invoice/file/download/apply".equals(path)) {
            return fileDownloadApply(taxNo, request);
        }
        if ("/etax-bill/invoice/file/download/query".equals(path)) {
            return fileDownloadQuery(request);
        }
        // 农产品处理：受理后按批次号查询结果
        if ("/etax-bill/farm-product/invoice/check/apply".equals(path)) {
            return agricApply(taxNo, request);
        }
        if ("/etax-bill/farm-product/invoice/check/query".equals(path)) {
            return asyncSelectQuery(request);
        }
        // 表头下载申请：登记下载任务，答复其批次号
        if (path.startsWith("/etax-bill/") && path.endsWith("/header/apply")) {
            return headerApply(taxNo, path.contains("/confirmed/"), request);
        }
        // 进销项全量下载：申请登记下载任务答复批次号，查询按批次号分页答复发票
        if ("/etax-bill/invoice/full/apply".equals(path)) {
            return fullApply(taxNo, request);
        }
        if ("/etax-bill/invoice/full/query".equals(path)) {
            return downloadQuery(request.getString("batchNo"), request.getIntValue("currentPage"), request.getIntValue("pageSize"));
        }
        return fail("0404", "不支持的接口:" + path);
    }

    private JSONObject token(JSONObject request) {
        String clientId = request.getString("client_id");
        String[] client = clientId == null ? null : clients.get(clientId);
        if (client == null) {
            return fail("0001", "客户端未注册");
        }
        String sign = md5Hex(clientId + client[0] + request.getString("timestamp"));
        if (!sign.equals(request.getString("sign"))) {
            return fail("0001", "签名错误");
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, clientId);
        JSONObject reply = success(null);
        reply.put("access_token", accessToken);
        return reply;
    }

    /**
     * The DingTalk link or the WeChat card's user key for a signed client request: the link of
     * the cloud's DingTalk page for the request's linkKey, or a new user key kept with the request.
     */
    private JSONObject appKey(boolean dingTalk, JSONObject request) {
        String[] client = clients.get(String.valueOf(request.getString("client_id")));
        if (client == null || !md5Hex(request.getString("client_id") + client[0] + request.getString("timestamp")).equals(request.getString("sign"))) {
            return fail("0001", "签名错误");
        }
        if (request.getString("linkKey") == null || request.getString("linkKey").isEmpty()) {
            return fail("0201", "linkKey不能为空");
        }
        JSONObject data = new JSONObject();
        if (dingTalk) {
            data.put("url", "http://127.0.0.1:" + getPort() + "/m4-web/dd/invoice?linkKey=" + request.getString("linkKey")
                    + "&tin=" + request.getString("tin"));
        } else {
            String userKey = UUID.randomUUID().toString().replace("-", "");
            userKeys.put(userKey, request);
            data.put("userKey", userKey);
        }
        return success(data);
    }

    /** The WeChat mini program link for a user key given out for the same linkKey. */
    private JSONObject urlScheme(Map<String, String> query) {
        JSONObject request = userKeys.get(String.valueOf(query.get("userKey")));
        if (request == null || !request.getString("linkKey").equals(query.get("linkKey"))) {
            return fail("0202", "userKey无效");
        }
        JSONObject data = new JSONObject();
        data.put("miniUrlLink", "http://127.0.0.1:" + getPort() + "/m4-web/wx/mini?userKey=" + query.get("userKey")
                + "&sourceType=" + query.get("sourceType"));
        return success(data);
    }

    /** Long poll: what was picked for the key, waiting up to a second; 0002 when nothing came. */
    private JSONObject poll(String key) {
        for (int i = 0; i < 10 && key != null; i++) {
            String data = picked.remove(key);
            if (data != null) {
                JSONObject reply = new JSONObject();
                reply.put("data", data);
                return success(reply);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return fail("0002", "暂无数据");
    }

    /**
     * The collect tasks of a user: failInfo (with failReason), finishInfo (the held invoices the
     * tasks got) and runningInfo (the others).
     */
    private synchronized JSONObject collectTaskList(String kind, String openId) {
        JSONObject data = new JSONObject();
        data.put("runningInfo", new JSONArray());
        data.put("finishInfo", new JSONArray());
        data.put("failInfo", new JSONArray());
        JSONArray tasks = collectTasks.get(kind + openId);
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONObject invoice = task.getString("serialNo") == null ? null : held.get(task.getString("serialNo"));
            if (task.getString("failReason") != null) {
                data.getJSONArray("failInfo").add(task);
            } else if (invoice != null) {
                data.getJSONArray("finishInfo").add(invoice.clone());
            } else {
                data.getJSONArray("runningInfo").add(task);
            }
        }
        return success(data);
    }

    /** The page pageNo of pageSize of the invoices in the phone's WeChat folder collected in the days asked. */
    private synchronized JSONObject wechatFolder(JSONObject request) {
        JSONArray folder = wechatFolders.get(String.valueOf(request.getString("userPhone")));
        String start = String.valueOf(request.getString("collectTimeStart"));
        String end = String.valueOf(request.getString("collectTimeEnd"));
        JSONArray all = new JSONArray();
        for (int i = 0; folder != null && i < folder.size(); i++) {
            String day = folder.getJSONObject(i).getString("collectTime").substring(0, 10);
            JSONObject invoice = held.get(folder.getJSONObject(i).getString("serialNo"));
            if (invoice != null && day.compareTo(start) >= 0 && day.compareTo(end) <= 0) {
                all.add(invoice.clone());
            }
        }
        return success(TaxAuthority.page(all, request.getIntValue("pageNo"), request.getIntValue("pageSize")));
    }

    /**
     * Certificate edition: 1 period, 2 invoices, 3 statistics, 4 create, 5 cancel, 6 confirm,
     * 7 select, 8 download apply, 9 download result.
     */
    private JSONObject certEvent(String eventType, JSONObject request) {
        String taxNo = request.getString("taxNo");
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("0201", "税号不能为空");
        }
        switch (String.valueOf(eventType)) {
            case "1":
                return success(period(taxNo));
            case "2":
                return certInvoices(taxNo, request);
            case "3":
                return success(books.statistics(taxNo, request.getString("taxPeriod")));
            case "4":
                return statisticResult(books.createStatistics(taxNo), "统计表已生成");
            case "5":
                return statisticResult(books.cancelStatistics(taxNo), "统计表未生成，不能撤销");
            case "6":
                return statisticResult(books.confirmStatistics(taxNo), "统计表未生成或已确认，不能确认");
            case "7":
                return select(taxNo, request.getJSONArray("invoices"), request.getString("authenticateFlag"),
                        request.getString("deductionPurpose"));
            case "8":
                return downloadApply(taxNo, request);
            case "9":
                return downloadQuery(request.getString("rwh"), request.getIntValue("currentPage"),
                        request.getIntValue("pageSize"));
            default:
                return fail("0404", "不支持的事件:" + eventType);
        }
    }

    private JSONObject period(String taxNo) {
        JSONObject data = new JSONObject();
        data.put("skssq", books.getTaxPeriod(taxNo));
        data.put("zt", books.getDeclareState(taxNo));
        return data;
    }

    private JSONObject certInvoices(String taxNo, JSONObject request) {
        String synctype = request.getString("synctype");
        if ("06".equals(synctype)) {
            JSONObject heads = books.takeNewHeads(taxNo, 500);
            JSONObject reply = success(heads.getJSONArray("data"));
            reply.put("taskNo", heads.getString("taskNo"));
            reply.put("continueFlag", heads.getString("continueFlag"));
            return reply;
        }
        if ("07".equals(synctype)) {
            return books.acknowledgeHeads(taxNo, request.getString("synccondition")) ? success(null)
                    : fail("0202", "任务号不存在");
        }
        JSONArray all = books.queryInvoices(taxNo, request.getJSONObject("searchOpt"));
        JSONObject reply = success(TaxAuthority.page(all, request.getIntValue("pageNo"), request.getIntValue("pageSize")));
        reply.put("totalElement", all.size());
        return reply;
    }

    private JSONObject statisticResult(JSONObject data, String refusal) {
        return data == null ? fail("0202", refusal) : success(data);
    }

    /**
     * Selects or cancels each invoice; the reply lists them under success and fail.
     */
    private JSONObject select(String taxNo, JSONArray invoices, String authenticateFlag, String purpose) {
        if (invoices == null || invoices.isEmpty()) {
            return fail("0201", "发票不能为空");
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        String selectFlag = "0".equals(authenticateFlag) ? "0" : "1";
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject result = books.select(taxNo, invoices.getJSONObject(i), selectFlag, purpose == null ? "1" : purpose);
            JSONObject item = new JSONObject();
            item.put("invoiceCode", result.getString("invoiceCode") == null ? "" : result.getString("invoiceCode"));
            item.put("invoiceNo", result.getString("invoiceNo"));
            item.put("invoiceDate", result.getString("invoiceDate"));
            item.put("selectResult", result.getString("selectResult"));
            item.put("description", result.getString("description"));
            if ("1".equals(result.getString("selectResult"))) {
                item.put("selectDate", result.getString("selectTime"));
                item.put("operateTime", result.getString("selectTime"));
                item.put("taxPeriod", "1".equals(selectFlag) ? result.getString("taxPeriod") : books.getTaxPeriod(taxNo));
                item.put("effectiveTaxAmount", result.getString("effectiveTaxAmount"));
                item.put("deductionPurpose", result.getString("deductionPurpose"));
                item.put("notDeductibleType", result.getString("notDeductibleType"));
                success.add(item);
            } else {
                fail.add(item);
            }
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        data.put("taxPeriod", books.getTaxPeriod(taxNo));
        return success(data);
    }

    private JSONObject downloadApply(String taxNo, JSONObject request) {
        JSONObject criteria = new JSONObject();
        criteria.put("invoiceType", request.getString("fplxs"));
        criteria.put("dataType", request.getString("sjlxs"));
        criteria.put("startTime", request.getString("kprqq"));
        criteria.put("endTime", request.getString("kprqz"));
        String taskNo = books.applyDownload(taxNo, criteria);
        JSONObject apply = new JSONObject();
        apply.put("rwh", taskNo);
        apply.put("invoiceType", request.getString("fplxs"));
        apply.put("sjlx", request.getString("sjlxs"));
        apply.put("kprqq", request.getString("kprqq"));
        apply.put("kprqz", request.getString("kprqz"));
        apply.put("sqrq", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        JSONArray data = new JSONArray();
        data.add(apply);
        return success(data);
    }

    private JSONObject downloadQuery(String taskNo, int pageNo, int pageSize) {
        JSONObject task = taskNo == null ? null : books.getDownloadTask(taskNo);
        if (task == null) {
            return fail("0202", "任务号不存在");
        }
        JSONArray all = books.queryInvoices(task.getString("taxNo"), task);
        JSONObject reply = success(TaxAuthority.page(all, pageNo, pageSize));
        reply.put("totalElement", all.size());
        reply.put("totalPage", pageSize <= 0 ? 1 : (all.size() + pageSize - 1) / pageSize);
        return reply;
    }

    /**
     * The e-tax bureau's header download apply: the buyer's invoices of the asked type (one of
     * invoiceTypes, -1 all), unselected (checkStatus 0, in startDate..endDate) or selected (checkStatus
     * 1, or confirmed in taxPeriod) are kept as a download task under the batch number the reply gives.
     */
    private JSONObject headerApply(String taxNo, boolean confirmed, JSONObject request) {
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("0201", "税号不能为空");
        }
        JSONObject criteria = new JSONObject();
        JSONArray types = request.getJSONArray("invoiceTypes");
        criteria.put("invoiceType", types == null || types.size() != 1 ? null : types.getString(0));
        criteria.put("startTime", request.getString("startDate"));
        criteria.put("endTime", request.getString("endDate"));
        criteria.put("taxPeriod", request.getString("taxPeriod"));
        criteria.put("selected", confirmed || "1".equals(request.getString("checkStatus")) ? "1" : "0");
        JSONObject data = new JSONObject();
        data.put("batchNo", books.applyDownload(taxNo, criteria));
        return success(data);
    }

    /**
     * The e-tax bureau's full download apply: the invoices of the buyer (dataType 1) or the seller
     * (2) of the asked type (invoiceTypes, one type or -1 all) dated startDate..endDate are kept as a
     * download task under the batch number the reply gives.
     */
    private JSONObject fullApply(String taxNo, JSONObject request) {
        JSONObject criteria = new JSONObject();
        JSONArray types = request.getJSONArray("invoiceTypes");
        criteria.put("invoiceType", types == null || types.size() != 1 ? null : types.getString(0));
        criteria.put("dataType", request.getString("dataType"));
        criteria.put("startTime", request.getString("startDate"));
        criteria.put("endTime", request.getString("endDate"));
        JSONObject data = new JSONObject();
        data.put("batchNo", books.applyDownload(taxNo, criteria));
        return success(data);
    }

    private JSONObject drawback(boolean confirm, JSONObject request) {
        String taxNo = request.getString("taxNo");
        JSONObject criteria = new JSONObject();
        criteria.put("taxPeriod", books.getTaxPeriod(taxNo));
        criteria.put("selected", "1");
        JSONArray invoices = books.queryInvoices(taxNo, criteria);
        invoices.removeIf(s -> !"3".equals(((JSONObject) s).getString("deductionPurpose")));
        JSONObject data = new JSONObject();
        data.put("taxPeriod", books.getTaxPeriod(taxNo));
        data.put("invoiceNum", invoices.size());
        data.put("invoices", invoices);
        data.put("confirmed", confirm);
        return success(data);
    }

    /**
     * The pushes of the e-tax bureau and the tax disk, by request_path.
     */
    private JSONObject push(String taxNo, JSONObject request) {
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("0201", "税号不能为空");
        }
        String path = String.valueOf(request.getString("request_path"));
        JSONObject searchOpt = request.getJSONObject("searchOpt");
        switch (path) {
            case "/fpdk/getSkssq":
                return success(period(taxNo));
            case "/fpdk/etax/login/status":
                return success(new JSONObject());
            case "/fpdk/taxPeriod": {
                String refusal = books.changeTaxPeriod(taxNo, request.getString("Bghskssq"));
                return refusal == null ? success(period(taxNo)) : fail("0202", refusal);
            }
            case "/fpdk/queryInvoice":
            case "/fpdk/customBill/query":
            case "/fpdk/query/ygxInvoices":
            case "/fpdk/query/ygxCustomBill":
            case "/fpdk/tsgx/queryInvoices":
            case "/fpdk/tsyt/ygxInvoices": {
                JSONObject criteria = searchOpt == null ? new JSONObject() : (JSONObject) searchOpt.clone();
                if (path.contains("ygx")) {
                    criteria.put("selected", "1");
                }
                JSONArray invoices = books.queryInvoices(taxNo, criteria);
                if (path.startsWith("/fpdk/tsgx") || path.startsWith("/fpdk/tsyt")) {
                    invoices.removeIf(s -> !"0".equals(((JSONObject) s).getString("authenticateFlag"))
                            && !"3".equals(((JSONObject) s).getString("deductionPurpose")));
                }
                JSONObject reply = success(invoices);
                reply.put("endFlag", "true");
                return reply;
            }
            case "/fpdk/queryFullInvoices":
            case "/fpdk/customBill/queryFull": {
                JSONArray all = books.queryInvoices(taxNo, searchOpt);
                int pageNo = searchOpt == null ? 0 : searchOpt.getIntValue("pageNo");
                int pageSize = searchOpt == null ? 0 : searchOpt.getIntValue("pageSize");
                JSONObject reply = success(TaxAuthority.page(all, pageNo, pageSize));
                reply.put("totalElement", all.size());
                return reply;
            }
            case "/fpdk/dkgx/gxInvoices":
            case "/fpdk/customBill/dkgx":
                return select(taxNo, request.getJSONArray("invoices"), request.getString("authenticateFlag"), "1");
            case "/fpdk/bdkgx/gxInvoices":
            case "/fpdk/customBill/bdkgx":
                return select(taxNo, request.getJSONArray("invoices"), request.getString("authenticateFlag"), "2");
            case "/fpdk/tsgx/gxInvoices":
                return select(taxNo, request.getJSONArray("invoices"), request.getString("authenticateFlag"), "3");
            case "/fpdk/dkgx/dqtjcx":
                return success(books.statistics(taxNo, null));
            case "/fpdk/dkgx/wqtjcx":
                return success(books.statistics(taxNo, request.getString("taxPeriod")));
            case "/fpdk/dkgx/scdktjbb":
                return statisticResult(books.createStatistics(taxNo), "统计表已生成");
            case "/fpdk/dkgx/qxdktjbb":
                return statisticResult(books.cancelStatistics(taxNo), "统计表未生成，不能撤销");
            case "/fpdk/dkgx/gxConfirm":
                return statisticResult(books.confirmStatistics(taxNo), "统计表未生成或已确认，不能确认");
            default:
                return fail("0404", "不支持的请求:" + path);
        }
    }

    /**
     * The e-tax bureau's asynchronous select: every invoice is handled now, the reply of the later
     * query is kept under the batch number.
     */
    private JSONObject asyncSelectApply(String taxNo, JSONObject request) {
        JSONObject selectResult = select(taxNo, request.getJSONArray("invoices"),
                request.getString("authenticateFlag"), request.getString("deductionPurpose"));
        if (!"0000".equals(selectResult.getString("errcode"))) {
            return selectResult;
        }
        String batchNo = books.saveBatch(selectResult.getJSONObject("data"));
        JSONObject data = new JSONObject();
        data.put("batchNo", batchNo);
        return success(data);
    }

    /**
     * The e-tax bureau's entry marking (入账): each invoice gets the asked entry state now; the
     * success and fail lists are kept under the batch number the reply gives.
     */
    private JSONObject entryMarkApply(String taxNo, JSONObject request) {
        JSONArray invoices = request.getJSONArray("invoices");
        if (taxNo == null || taxNo.isEmpty() || invoices == null || invoices.isEmpty()) {
            return fail("0201", "税号和发票不能为空");
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject result = books.markEntry(taxNo, invoices.getJSONObject(i), request.getString("nextEntryMarkStatus"));
            ("1".equals(result.getString("result")) ? success : fail).add(result);
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        JSONObject batch = new JSONObject();
        batch.put("batchNo", books.saveBatch(data));
        return success(batch);
    }

    /**
     * The e-tax bureau's file download apply: accepted when every invoice asked is on record with
     * the buyer (dataType 1) or the seller (2); the invoices are kept under the batch number the reply gives.
     */
    private JSONObject fileDownloadApply(String taxNo, JSONObject request) {
        JSONArray invoices = request.getJSONArray("invoices");
        if (taxNo == null || taxNo.isEmpty() || invoices == null || invoices.isEmpty()) {
            return fail("0201", "税号和发票不能为空");
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = books.findInvoice(invoices.getJSONObject(i).getString("invoiceCode"), invoices.getJSONObject(i).getString("invoiceNo"));
            if (invoice == null || !taxNo.equals(invoice.getString("2".equals(request.getString("dataType")) ? "salerTaxNo" : "buyerTaxNo"))) {
                return fail("0202", "税局无此发票:" + invoices.getJSONObject(i).getString("invoiceNo"));
            }
            found.add(invoice);
        }
        JSONObject batch = new JSONObject();
        batch.put("invoices", found);
        JSONObject data = new JSONObject();
        data.put("batchNo", books.saveBatch(batch));
        return success(data);
    }

    /**
     * The e-tax bureau's file download query: the page currentPage of pageSize of the batch's
     * invoices, each done (status 1) with the links of its pdf and ofd files on this server.
     */
    private JSONObject fileDownloadQuery(JSONObject request) {
        JSONObject batch = books.getBatch(request.getString("batchNo"));
        if (batch == null) {
            return fail("0202", "批次号不存在");
        }
        JSONArray all = batch.getJSONArray("invoices");
        int pageSize = request.getIntValue("pageSize");
        for (int i = 0; i < all.size(); i++) {
            String link = "http://127.0.0.1:" + getPort() + "/etax-bill/invoice/file/" + request.getString("batchNo") + "/" + all.getJSONObject(i).getString("invoiceNo");
            all.getJSONObject(i).put("status", "1");
            all.getJSONObject(i).put("pdfFile", link + ".pdf");
            all.getJSONObject(i).put("ofdFile", link + ".ofd");
        }
        JSONObject reply = success(TaxAuthority.page(all, request.getIntValue("currentPage"), pageSize));
        reply.put("totalPage", pageSize <= 0 ? 1 : (all.size() + pageSize - 1) / pageSize);
        return reply;
    }

    /**
     * The tenant token (event 37): a new access token of the client and the key of its encrypted
     * bodies (tenantEncKey), encrypted with the client's key.
     */
    private JSONObject tenantToken(String clientId, String encryptKey) {
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, clientId);
        JSONObject token = new JSONObject();
        token.put("access_token", accessToken);
        token.put("tenantEncKey", encryptKey);
        return success(encrypt(token.toJSONString(), encryptKey));
    }

    /**
     * The e-tax bureau's farm-produce handling (农产品处理): each invoice that the tax authority has
     * on record for the buyer, not yet selected, is handled in the current period; the success and
     * fail lists are kept under the batch number the reply gives.
     */
    private JSONObject agricApply(String taxNo, JSONObject request) {
        JSONArray invoices = request.getJSONArray("invoices");
        if (taxNo == null || taxNo.isEmpty() || invoices == null || invoices.isEmpty()) {
            return fail("0201", "税号和发票不能为空");
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = (JSONObject) invoices.getJSONObject(i).clone();
            JSONObject invoice = books.findInvoice(item.getString("invoiceCode"), item.getString("invoiceNo"));
            String refused = invoice == null ? "税局无此发票" : !taxNo.equals(invoice.getString("buyerTaxNo")) ? "发票购方不是本纳税人"
                    : !"0".equals(invoice.getString("authenticateFlag")) ? "发票已勾选" : null;
            item.put("invoiceDate", invoice == null ? null : invoice.getString("invoiceDate"));
            item.put("selectResult", refused == null ? "1" : "34");
            item.put("description", refused == null ? "成功" : refused);
            item.put("taxPeriod", books.getTaxPeriod(taxNo));
            item.put("selectDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            (refused == null ? success : fail).add(item);
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        JSONObject batch = new JSONObject();
        batch.put("batchNo", books.saveBatch(data));
        return success(batch);
    }

    private JSONObject asyncSelectQuery(JSONObject request) {
        JSONObject data = books.getBatch(request.getString("batchNo"));
        return data == null ? fail("0202", "批次号不存在") : success(data);
    }

    /**
     * Invoice check (event 11): the invoice on record with the same code and number, when its date,
     * amount (the total for 20-digit numbers, else the amount without tax) and the last six digits
     * of its check code agree with the request, with its serial number at the cloud (one made from
     * its code and number when none was booked); 0009 when there is no such invoice, 0006 when a
     * field differs, 1008 when the number or date is missing.
     */
    private JSONObject check(JSONObject request) {
        String invoiceNo = request.getString("invoiceNo");
        String date = String.valueOf(request.get("invoiceDate")).replaceAll("[^0-9]", "");
        if (invoiceNo == null || invoiceNo.trim().isEmpty() || date.length() < 8) {
            return fail("1008", "必传参数不能为空");
        }
        JSONObject record = books.findInvoice(request.getString("invoiceCode"), invoiceNo);
        if (record == null) {
            return fail("0009", "所查发票不存在");
        }
        boolean total = invoiceNo.trim().length() == 20;
        BigDecimal asked = amountOf(request.get(total ? "totalAmount" : "invoiceMoney"));
        BigDecimal onRecord = amountOf(record.get(total ? "totalAmount" : "invoiceAmount"));
        String code = request.getString("checkCode");
        String recordCode = record.getString("checkCode");
        boolean codeDiffers = code != null && !code.trim().isEmpty() && !"null".equals(code) && recordCode != null
                && !recordCode.endsWith(code.trim().length() > 6 ? code.trim().substring(code.trim().length() - 6) : code.trim());
        if (!date.substring(0, 8).equals(String.valueOf(record.get("invoiceDate")).replaceAll("[^0-9]", ""))
                || asked == null || onRecord == null || asked.compareTo(onRecord) != 0 || codeDiffers) {
            return fail("0006", "数据不符");
        }
        record.put("checkStatus", "1");
        if (record.getString("serialNo") == null) {
            record.put("serialNo", md5Hex(TaxAuthority.key(record.getString("invoiceCode"), invoiceNo)));
        }
        return success(record);
    }

    /**
     * Invoice query (event 17): the held invoices with the asked serial numbers, in the asked
     * order; without serial numbers, the page pageNo (from 1) of pageSize of all held invoices.
     */
    private synchronized JSONObject queryHeld(JSONObject request) {
        JSONArray data = new JSONArray();
        Object serials = request.get("serialNo");
        if (serials != null) {
            JSONArray asked = serials instanceof JSONArray ? (JSONArray) serials : new JSONArray(Collections.singletonList(serials));
            for (Object serialNo : asked) {
                JSONObject invoice = held.get(String.valueOf(serialNo));
                if (invoice != null) {
                    data.add(invoice.clone());
                }
            }
            return success(data);
        }
        JSONArray all = new JSONArray(new ArrayList<>(held.values()));
        int pageSize = request.getIntValue("pageSize") > 0 ? request.getIntValue("pageSize") : all.size();
        return success(TaxAuthority.page(all, Math.max(1, request.getIntValue("pageNo")), Math.max(1, pageSize)));
    }

    /**
     * The invoices of an expense bill (the bills are in the held invoices' expenseArray, their ids
     * with or without the bill type prefix): {invoice: [{serialNo}]}.
     */
    private synchronized JSONObject heldByExpense(String expenseId) {
        JSONArray invoices = new JSONArray();
        for (JSONObject invoice : held.values()) {
            JSONArray bills = invoice.getJSONArray("expenseArray");
            for (int i = 0; bills != null && i < bills.size(); i++) {
                String billId = bills.getJSONObject(i).getString("expenseId");
                if (billId != null && expenseId != null && (billId.equals(expenseId) || billId.endsWith("_" + expenseId))) {
                    JSONObject item = new JSONObject();
                    item.put("serialNo", invoice.getString("serialNo"));
                    invoices.add(item);
                    break;
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("invoice", invoices);
        return success(data);
    }

    private static BigDecimal amountOf(Object value) {
        try {
            return value == null ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject success(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", "0000");
        reply.put("description", "成功");
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    private static JSONObject fail(String errcode, String description) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", errcode);
        reply.put("description", description);
        return reply;
    }

    private static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("无法加密", e);
        }
    }

    private static String decrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(content.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("密文无法解密", e);
        }
    }

    /** The MD5 digest of the text (UTF-8) in lower-case hex; the other servers sign with it too. */
    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
