/*
 * Replacement of outside servers (the Aisino tax platform): an HTTP server on this machine that
 * takes the platform's signed requests (POST <url>/<method> with method, nsrsbh, appKey, timestamp,
 * content and sign = MD5(appKey + timestamp + content + appSecret)) and answers {errcode,
 * description, data} from the tax authority's books (TaxAuthority): jx.invoiceDownload lists the
 * invoices of a taxpayer in an invoice date range (or selected in a period) page by page,
 * jx.invoiceCheck checks an invoice against the invoices on record, and the deduction calls
 * (tax period, statistics, selection) work on the taxpayer's period. Reached through the setting rim_deduction/aisino_url; started
 * with start(port) by the launcher or test that needs it, which also registers the app keys.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AisinoServer {

    /** The platform's invoice type codes (fplx) of the invoice types the books keep. */
    private static final Map<String, String> FPLX = new HashMap<>();

    static {
        FPLX.put("1", "10");
        FPLX.put("26", "10xdp");
        FPLX.put("2", "08");
        FPLX.put("27", "08xdp");
        FPLX.put("3", "04");
        FPLX.put("4", "01");
        FPLX.put("5", "11");
        FPLX.put("12", "03");
        FPLX.put("13", "15");
        FPLX.put("21", "17");
        FPLX.put("15", "14");
        FPLX.put("29", "51");
        FPLX.put("28", "71");
    }

    private final HttpServer server;

    private final Map<String, String> apps = new ConcurrentHashMap<>();

    private final TaxAuthority books = TaxAuthority.get();

    private AisinoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
    }

    public static AisinoServer start(int port) throws IOException {
        AisinoServer aisino = new AisinoServer(port);
        aisino.server.start();
        return aisino;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    /**
     * Registers an app of the platform: its key and the secret its requests are signed with.
     */
    public AisinoServer registerApp(String appKey, String appSecret) {
        apps.put(appKey, appSecret);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            reply = request == null ? fail("0001", "参数错误") : answer(request);
        } catch (RuntimeException e) {
            reply = fail("9999", "处理请求失败:" + e.getMessage());
        }
        InvoiceCloudServer.writeJson(exchange, reply);
    }

    private JSONObject answer(JSONObject request) {
        String appKey = request.getString("appKey");
        String secret = appKey == null ? null : apps.get(appKey);
        String content = request.getString("content");
        if (secret == null) {
            return fail("0003", "应用未注册");
        }
        String sign = InvoiceCloudServer.md5Hex(appKey + request.getString("timestamp") + content + secret);
        if (!sign.equals(request.getString("sign"))) {
            return fail("0004", "签名错误");
        }
        JSONObject params = content == null ? new JSONObject() : JSONObject.parseObject(content);
        String method = String.valueOf(request.getString("method"));
        if ("jx.invoiceDownload".equals(method)) {
            return download(request.getString("nsrsbh"), params);
        } else if ("jx.invoiceCheck".equals(method)) {
            return check(params);
        }
        return deduct(method, request.getString("nsrsbh"), params);
    }

    /**
     * Deduction calls: the tax period (skssq, zt), the period's statistics and their creation,
     * cancelling and confirmation, and the selection of invoices, all worked at once on the books.
     */
    private JSONObject deduct(String method, String taxNo, JSONObject params) {
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("0001", "纳税人识别号不能为空");
        }
        switch (method) {
            case "jx.taxPeriodQuery": {
                JSONObject data = new JSONObject();
                data.put("skssq", books.getTaxPeriod(taxNo));
                data.put("zt", books.getDeclareState(taxNo));
                return success(data);
            }
            case "jx.statisticQuery":
                return success(books.statistics(taxNo, params.getString("skssq")));
            case "jx.statisticCreate":
                return statistic(books.createStatistics(taxNo), "统计表已生成");
            case "jx.statisticCancel":
                return statistic(books.cancelStatistics(taxNo), "统计表未生成，不能撤销");
            case "jx.statisticConfirm":
                return statistic(books.confirmStatistics(taxNo), "统计表未生成或已确认，不能确认");
            case "jx.invoiceSelect":
                return select(taxNo, params);
            default:
                return fail("0404", "不支持的接口:" + method);
        }
    }

    private static JSONObject statistic(JSONObject data, String refusal) {
        return data == null ? fail("0202", refusal) : success(data);
    }

    /**
     * Selects (gxbz 1) or cancels (gxbz 0) each invoice of fpxx for the use yt; the handled lines
     * come back under cgmx and the refused ones, with jg and ms, under sbmx.
     */
    private JSONObject select(String taxNo, JSONObject params) {
        JSONArray fpxx = params.getJSONArray("fpxx");
        if (fpxx == null || fpxx.isEmpty()) {
            return fail("0001", "发票信息不能为空");
        }
        String selectFlag = "0".equals(params.getString("gxbz")) ? "0" : "1";
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < fpxx.size(); i++) {
            JSONObject item = fpxx.getJSONObject(i);
            JSONObject asked = new JSONObject();
            asked.put("invoiceCode", item.getString("fpdm"));
            asked.put("invoiceNo", item.getString("fphm"));
            asked.put("effectiveTaxAmount", item.get("yxse"));
            asked.put("notDeductibleType", item.getString("bdkyy"));
            JSONObject result = books.select(taxNo, asked, selectFlag, params.getString("yt"));
            JSONObject line = (JSONObject) item.clone();
            line.put("jg", result.getString("selectResult"));
            line.put("ms", result.getString("description"));
            if ("1".equals(result.getString("selectResult"))) {
                line.put("gxrq", result.getString("selectTime"));
                line.put("skssq", books.getTaxPeriod(taxNo));
                line.put("yxse", result.getString("effectiveTaxAmount"));
                line.put("yt", result.getString("deductionPurpose"));
                success.add(line);
            } else {
                fail.add(line);
            }
        }
        JSONObject data = new JSONObject();
        data.put("skssq", books.getTaxPeriod(taxNo));
        data.put("cgmx", success);
        data.put("sbmx", fail);
        return success(data);
    }

    private JSONObject download(String taxNo, JSONObject params) {
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("0001", "纳税人识别号不能为空");
        }
        JSONObject criteria = new JSONObject();
        criteria.put("dataType", params.getString("sjlx"));
        criteria.put("startTime", params.getString("kprqq"));
        criteria.put("endTime", params.getString("kprqz"));
        criteria.put("taxPeriod", params.getString("skssq"));
        String fplx = params.getString("fplx");
        if (fplx != null && !fplx.isEmpty()) {
            for (Map.Entry<String, String> entry : FPLX.entrySet()) {
                if (entry.getValue().equals(fplx)) {
                    criteria.put("invoiceType", entry.getKey());
                }
            }
        }
        JSONArray all = books.queryInvoices(taxNo, criteria);
        JSONArray page = TaxAuthority.page(all, params.getIntValue("yh"), params.getIntValue("mysl"));
        JSONArray invoiceList = new JSONArray();
        for (int i = 0; i < page.size(); i++) {
            JSONObject invoice = page.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("fplx", FPLX.get(invoice.getString("invoiceType")));
            item.put("fpdm", invoice.getString("invoiceCode"));
            item.put("fphm", invoice.getString("invoiceNo"));
            item.put("kprq", invoice.getString("invoiceDate"));
            item.put("je", invoice.get("invoiceAmount"));
            item.put("se", invoice.get("totalTaxAmount"));
            item.put("jshj", invoice.get("totalAmount"));
            item.put("xfsbh", invoice.getString("salerTaxNo"));
            item.put("xfmc", invoice.getString("salerName"));
            item.put("gfsbh", invoice.getString("buyerTaxNo"));
            item.put("gfmc", invoice.getString("buyerName"));
            item.put("fpzt", invoice.getString("invoiceStatus"));
            item.put("gxzt", "0".equals(invoice.getString("authenticateFlag")) ? "0" : "1");
            item.put("gxrq", invoice.getString("selectTime"));
            item.put("skssq", invoice.getString("taxPeriod"));
            item.put("yxse", invoice.get("effectiveTaxAmount"));
            invoiceList.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("total", all.size());
        data.put("invoiceList", invoiceList);
        return success(data);
    }

    /**
     * Checks the invoice against the record: it must exist and its date, amount (invoice amount,
     * or total for fully digital invoices) and the last six digits of the check code (when both
     * are known) must agree.
     */
    private JSONObject check(JSONObject params) {
        JSONObject invoice = books.findInvoice(params.getString("fpdm"), params.getString("fphm"));
        if (invoice == null) {
            return fail("0009", "查无此票");
        }
        String date = String.valueOf(invoice.getString("invoiceDate"));
        String kprq = String.valueOf(params.getString("kprq"));
        if (!date.substring(0, Math.min(10, date.length())).replace("-", "")
                .equals(kprq.substring(0, Math.min(10, kprq.length())).replace("-", ""))) {
            return fail("0005", "开票日期不一致");
        }
        String je = params.getString("je");
        if (je != null && !je.isEmpty()) {
            BigDecimal amount = new BigDecimal(je);
            boolean matches = amount.compareTo(amount(invoice.get("invoiceAmount"))) == 0
                    || amount.compareTo(amount(invoice.get("totalAmount"))) == 0;
            if (!matches) {
                return fail("0005", "金额不一致");
            }
        }
        String checkCode = invoice.getString("checkCode");
        String jym = params.getString("jym");
        if (checkCode != null && jym != null && !jym.isEmpty() && !checkCode.endsWith(jym)) {
            return fail("0005", "校验码不一致");
        }
        JSONObject info = new JSONObject();
        info.put("invoiceCode", invoice.getString("invoiceCode"));
        info.put("invoiceNo", invoice.getString("invoiceNo"));
        info.put("invoiceType", params.getString("fplx") != null ? params.getString("fplx")
                : FPLX.get(invoice.getString("invoiceType")));
        info.put("invoiceDate", date);
        info.put("invoiceAmount", invoice.get("invoiceAmount"));
        info.put("totalTaxAmount", invoice.get("totalTaxAmount"));
        info.put("totalAmount", invoice.get("totalAmount"));
        info.put("salerName", invoice.getString("salerName"));
        info.put("salerTaxNo", invoice.getString("salerTaxNo"));
        info.put("buyerName", invoice.getString("buyerName"));
        info.put("buyerTaxNo", invoice.getString("buyerTaxNo"));
        info.put("checkCode", checkCode);
        info.put("cancellationMark", "2".equals(invoice.getString("invoiceStatus")) ? "Y" : "N");
        info.put("detailList", invoice.get("items") == null ? new JSONArray() : invoice.get("items"));
        JSONObject entry = new JSONObject();
        entry.put("invoiceInfo", info);
        JSONArray invoiceList = new JSONArray();
        invoiceList.add(entry);
        JSONObject data = new JSONObject();
        data.put("invoiceList", invoiceList);
        return success(data);
    }

    private static BigDecimal amount(Object value) {
        try {
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static JSONObject success(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", "0000");
        reply.put("description", "成功");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(String errcode, String description) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", errcode);
        reply.put("description", description);
        return reply;
    }
}
