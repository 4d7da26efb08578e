/*
 * Replacement of outside servers (the Baiwang deduction service): an HTTP server on this machine
 * that takes the Baiwang requests (POST <url>/<method> with a JSON body in its snake_case fields)
 * and answers {code, message, data} from the tax authority's books (TaxAuthority). A selection
 * gives one task number per invoice, whose outcome is asked for later. Reached through the setting
 * rim_bw/url; started with start(port) by the launcher or test that needs it.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BwServer {

    private final HttpServer server;

    private final TaxAuthority books = TaxAuthority.get();

    private BwServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
    }

    public static BwServer start(int port) throws IOException {
        BwServer bw = new BwServer(port);
        bw.server.start();
        return bw;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            reply = request == null ? fail("参数错误") : answer(path, request);
        } catch (RuntimeException e) {
            reply = fail("处理请求失败:" + e.getMessage());
        }
        InvoiceCloudServer.writeJson(exchange, reply);
    }

    private JSONObject answer(String path, JSONObject request) {
        String taxNo = request.getString("tax_no");
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("税号不能为空");
        }
        if (path.endsWith("/period/query")) {
            JSONObject data = new JSONObject();
            data.put("tax_period", books.getTaxPeriod(taxNo));
            data.put("declare_status", books.getDeclareState(taxNo));
            return success(data);
        } else if (path.endsWith("/invoice/query")) {
            JSONObject criteria = new JSONObject();
            criteria.put("taxPeriod", request.getString("tax_period"));
            criteria.put("invoiceType", request.getString("invoice_type"));
            criteria.put("startTime", request.getString("start_date"));
            criteria.put("endTime", request.getString("end_date"));
            JSONArray invoices = books.queryInvoices(taxNo, criteria);
            JSONArray data = new JSONArray();
            for (int i = 0; i < invoices.size(); i++) {
                data.add(toBwInvoice(invoices.getJSONObject(i)));
            }
            return success(data);
        } else if (path.endsWith("/statistic/query")) {
            return success(toBwStatistic(books.statistics(taxNo, request.getString("tax_period"))));
        } else if (path.endsWith("/statistic/create")) {
            return statistic(books.createStatistics(taxNo), "统计表已生成");
        } else if (path.endsWith("/statistic/cancel")) {
            return statistic(books.cancelStatistics(taxNo), "统计表未生成，不能撤销");
        } else if (path.endsWith("/statistic/confirm")) {
            return statistic(books.confirmStatistics(taxNo), "统计表未生成或已确认，不能确认");
        } else if (path.endsWith("/select/apply")) {
            return selectApply(taxNo, request);
        } else if (path.endsWith("/select/query")) {
            JSONObject task = books.getBatch(request.getString("task_no"));
            if (task == null) {
                return fail("任务号不存在");
            }
            JSONArray data = new JSONArray();
            data.add(task);
            return success(data);
        }
        return fail("不支持的接口:" + path);
    }

    private JSONObject selectApply(String taxNo, JSONObject request) {
        JSONArray invoices = request.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return fail("发票不能为空");
        }
        String selectFlag = "0".equals(request.getString("select_flag")) ? "0" : "1";
        String purpose = request.getString("purpose") == null ? "1" : request.getString("purpose");
        JSONArray data = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            JSONObject select = new JSONObject();
            select.put("invoiceCode", item.getString("invoice_code"));
            select.put("invoiceNo", item.getString("invoice_number"));
            select.put("effectiveTaxAmount", item.get("effective_tax_amount"));
            select.put("notDeductibleType", item.getString("undeductible_reason"));
            JSONObject result = books.select(taxNo, select, selectFlag, purpose);
            JSONObject task = new JSONObject();
            task.put("invoice_code", item.getString("invoice_code"));
            task.put("invoice_number", item.getString("invoice_number"));
            task.put("invoice_date", item.getString("invoice_date"));
            boolean success = "1".equals(result.getString("selectResult"));
            task.put("status", success ? "1" : "2");
            task.put("message", result.getString("description"));
            if (success) {
                task.put("tax_period", books.getTaxPeriod(taxNo));
                task.put("select_time", result.getString("selectTime"));
                task.put("purpose", result.getString("deductionPurpose"));
                task.put("effective_tax_amount", result.getString("effectiveTaxAmount"));
            }
            JSONObject accepted = new JSONObject();
            accepted.put("task_no", books.saveBatch(task));
            accepted.put("invoice_number", item.getString("invoice_number"));
            data.add(accepted);
        }
        return success(data);
    }

    private JSONObject statistic(JSONObject statistics, String refusal) {
        if (statistics == null) {
            return fail(refusal);
        }
        return success(toBwStatistic(statistics));
    }

    private static JSONObject toBwStatistic(JSONObject statistics) {
        JSONObject data = new JSONObject();
        data.put("tax_period", statistics.getString("taxPeriod"));
        data.put("status", statistics.getString("createTjbbStatus"));
        data.put("update_time", statistics.getString("updateTime"));
        data.put("operate_time", statistics.getString("operateTime"));
        data.put("allow_select", statistics.getBoolean("isAllowGxInvoice"));
        data.put("allow_cancel", statistics.getBoolean("isAllowQxTj"));
        data.put("allow_confirm", statistics.getBoolean("isAllowQrtj"));
        JSONArray items = new JSONArray();
        JSONArray rows = statistics.getJSONArray("tjxx");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("invoice_type", row.getString("invoiceType"));
            item.put("deductible_count", row.getIntValue("deductibleNum"));
            item.put("deductible_amount", row.get("deductibleAmount"));
            item.put("deductible_tax", row.get("deductibleTax"));
            item.put("undeductible_count", row.getIntValue("unDeductibleNum"));
            item.put("undeductible_amount", row.get("unDeductibleAmount"));
            item.put("undeductible_tax", row.get("unDeductibleTax"));
            items.add(item);
        }
        data.put("items", items);
        return data;
    }

    private static JSONObject toBwInvoice(JSONObject invoice) {
        JSONObject item = new JSONObject();
        item.put("invoice_type", invoice.getString("invoiceType"));
        item.put("invoice_code", invoice.getString("invoiceCode"));
        item.put("invoice_number", invoice.getString("invoiceNo"));
        item.put("invoice_date", invoice.getString("invoiceDate"));
        item.put("amount", invoice.get("invoiceAmount"));
        item.put("tax_amount", invoice.get("totalTaxAmount"));
        item.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
        item.put("seller_tax_no", invoice.getString("salerTaxNo"));
        item.put("seller_name", invoice.getString("salerName"));
        item.put("tax_period", invoice.getString("taxPeriod"));
        item.put("select_time", invoice.getString("selectTime"));
        item.put("purpose", invoice.getString("deductionPurpose"));
        item.put("select_status", invoice.getString("authenticateFlag"));
        item.put("invoice_status", invoice.getString("invoiceStatus"));
        return item;
    }

    private static JSONObject success(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", "0");
        reply.put("message", "成功");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", "1");
        reply.put("message", message);
        return reply;
    }
}
