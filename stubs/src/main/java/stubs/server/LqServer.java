/*
 * Replacement of outside servers (the Leqi tax platform's deduction service): an HTTP server on this
 * machine that takes the Leqi deduction requests (a JSON body with api_type and the platform's
 * fields: nsrsbh, pclsh, fpxx, ...) and answers {errcode, description, data} from the tax
 * authority's books (TaxAuthority). Selections, statistics, entry markings (入账) and agricultural
 * handling are accepted under a batch serial number (pclsh) whose result is asked for later, as the
 * platform works. The bdm app's deduction service forwards to it through the setting that names its
 * address; started with start(port) by the launcher or test that needs it.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LqServer {

    private final HttpServer server;

    private final TaxAuthority books = TaxAuthority.get();

    private LqServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
    }

    public static LqServer start(int port) throws IOException {
        LqServer lq = new LqServer(port);
        lq.server.start();
        return lq;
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
            reply = request == null ? fail("2002", "参数错误") : answer(request);
        } catch (RuntimeException e) {
            reply = fail("69500", "服务接入异常:" + e.getMessage());
        }
        InvoiceCloudServer.writeJson(exchange, reply);
    }

    private JSONObject answer(JSONObject request) {
        String taxNo = request.getString("nsrsbh");
        if (taxNo == null || taxNo.isEmpty()) {
            return fail("2002", "纳税人识别号不能为空");
        }
        String apiType = String.valueOf(request.getString("api_type"));
        switch (apiType) {
            case "CXSKSSQ":
                return success(period(taxNo));
            case "BGSKSSQ": {
                String refusal = books.changeTaxPeriod(taxNo, request.getString("skssq"));
                return refusal == null ? success(period(taxNo)) : fail("0202", refusal);
            }
            case "FPGXSQ":
                return selectApply(taxNo, request);
            case "CXFPGXJG":
            case "CXTJJG":
            case "CXFPRZJG":
            case "CXNCPCLJG":
            case "WGXSJCSHQDXZSQDKGXFK":
                return batchResult(request);
            case "SQTJ":
                return statisticApply(books.createStatistics(taxNo), "统计表已生成");
            case "CXTJ":
                return statisticApply(books.cancelStatistics(taxNo), "统计表未生成，不能撤销");
            case "QRTJ":
                return statisticApply(books.confirmStatistics(taxNo), "统计表未生成或已确认，不能确认");
            case "CXYGXFPQD":
                return selectedList(taxNo, request);
            case "WGXSJCSHQDXZSQDKGX":
                return initApply(taxNo, request);
            case "FPRZSQ":
                return recordApply(taxNo, request);
            case "NCPCLSQ":
                return agricApply(taxNo, request);
            default:
                return fail("3104", "不支持的接口类型:" + apiType);
        }
    }

    private JSONObject period(String taxNo) {
        JSONObject data = new JSONObject();
        data.put("skssq", books.getTaxPeriod(taxNo));
        data.put("zt", books.getDeclareState(taxNo));
        return data;
    }

    /**
     * Takes the selection: every invoice is handled in order and the outcome is kept under the
     * batch serial number.
     */
    private JSONObject selectApply(String taxNo, JSONObject request) {
        JSONArray fpxx = request.getJSONArray("fpxx");
        if (fpxx == null || fpxx.isEmpty()) {
            return fail("2002", "发票信息不能为空");
        }
        String selectFlag = "0".equals(request.getString("gxbz")) ? "0" : "1";
        String purpose = toPurpose(request.getString("fpyt"));
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < fpxx.size(); i++) {
            JSONObject item = fpxx.getJSONObject(i);
            JSONObject select = new JSONObject();
            String invoiceNo = item.getString("fphm");
            if (invoiceNo == null || invoiceNo.isEmpty()) {
                invoiceNo = item.getString("hgjkshm") != null ? item.getString("hgjkshm") : item.getString("sdphm");
            }
            select.put("invoiceCode", item.getString("fpdm"));
            select.put("invoiceNo", invoiceNo);
            select.put("effectiveTaxAmount", item.get("yxdkse"));
            select.put("notDeductibleType", item.getString("bdkyy"));
            select.put("lqType", item.getString("fplx"));
            JSONObject result = books.select(taxNo, select, selectFlag, purpose);
            JSONObject line = (JSONObject) item.clone();
            line.put("fphm", invoiceNo);
            if ("1".equals(result.getString("selectResult"))) {
                line.put("gxsj", result.getString("selectTime"));
                line.put("skssq", books.getTaxPeriod(taxNo));
                line.put("fpyt", "1".equals(selectFlag) ? request.getString("fpyt") : null);
                line.put("yxdkse", result.getString("effectiveTaxAmount"));
                success.add(line);
            } else {
                line.put("gxjg", result.getString("selectResult"));
                line.put("sbyy", result.getString("description"));
                fail.add(line);
            }
        }
        JSONObject batch = handledBatch(success, fail);
        batch.put("skssq", books.getTaxPeriod(taxNo));
        JSONObject data = new JSONObject();
        data.put("pclsh", books.saveBatch(batch));
        data.put("sbmx", new JSONArray());
        return success(data);
    }

    /**
     * Entry marking (入账): each invoice of rzxx gets its entry state (rzzt) at the tax authority now;
     * the outcome is kept under the batch serial number.
     */
    private JSONObject recordApply(String taxNo, JSONObject request) {
        JSONArray rzxx = request.getJSONArray("rzxx");
        if (rzxx == null || rzxx.isEmpty()) {
            return fail("2002", "入账信息不能为空");
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; i < rzxx.size(); i++) {
            JSONObject item = rzxx.getJSONObject(i);
            JSONObject mark = new JSONObject();
            mark.put("invoiceCode", item.getString("fpdm"));
            mark.put("invoiceNo", item.getString("fphm"));
            mark.put("etaxInvoiceNo", item.getString("sdphm"));
            mark.put("entryMarkDate", item.getString("rzrq"));
            String status = item.getString("rzzt") != null ? item.getString("rzzt") : request.getString("rzzt");
            JSONObject result = books.markEntry(taxNo, mark, status);
            JSONObject line = (JSONObject) item.clone();
            if ("1".equals(result.getString("result"))) {
                success.add(line);
            } else {
                line.put("sbyy", result.getString("description"));
                fail.add(line);
            }
        }
        JSONObject batch = handledBatch(success, fail);
        JSONObject data = new JSONObject();
        data.put("pclsh", books.saveBatch(batch));
        return success(data);
    }

    /**
     * Agricultural invoice handling (农产品处理): each invoice of fpxx that the tax authority has on
     * record for the buyer, not yet selected, is confirmed as sent (yxdkse, nczfpbfje); the outcome
     * is kept under the batch serial number.
     */
    private JSONObject agricApply(String taxNo, JSONObject request) {
        JSONArray fpxx = request.getJSONArray("fpxx");
        if (fpxx == null || fpxx.isEmpty()) {
            return fail("2002", "发票信息不能为空");
        }
        JSONObject batch = handledBatch(new JSONArray(), new JSONArray());
        for (int i = 0; i < fpxx.size(); i++) {
            JSONObject line = (JSONObject) fpxx.getJSONObject(i).clone();
            JSONObject invoice = books.findInvoice(line.getString("fpdm"), line.getString("fphm"));
            String refused = invoice == null ? "税局无此发票" : !taxNo.equals(invoice.getString("buyerTaxNo")) ? "发票购方不是本纳税人"
                    : !"0".equals(invoice.getString("authenticateFlag")) ? "发票已勾选" : null;
            line.put("skssq", books.getTaxPeriod(taxNo));
            line.put("sbyy", refused);
            batch.getJSONArray(refused == null ? "cgmx" : "sbmx").add(line);
        }
        JSONObject data = new JSONObject();
        data.put("pclsh", books.saveBatch(batch));
        return success(data);
    }

    /** A handled batch (clzt 1): its succeeded (cgmx) and failed (sbmx) lines, none in handling (clzmx). */
    private static JSONObject handledBatch(JSONArray success, JSONArray fail) {
        JSONObject batch = new JSONObject();
        batch.put("clzt", "1");
        batch.put("cgmx", success);
        batch.put("sbmx", fail);
        batch.put("clzmx", new JSONArray());
        return batch;
    }

    /**
     * Leqi usage to deduction purpose: 1 deduct, 2 drawback, 4 and 6 not deducted.
     */
    private static String toPurpose(String fpyt) {
        if ("2".equals(fpyt)) {
            return "3";
        } else if ("4".equals(fpyt) || "6".equals(fpyt)) {
            return "2";
        }
        return "1";
    }

    private JSONObject statisticApply(JSONObject statistics, String refusal) {
        if (statistics == null) {
            return fail("0202", refusal);
        }
        JSONObject batch = new JSONObject();
        batch.put("clzt", "1");
        // the period the request was for and the state it left that period in
        batch.put("zt", statistics.getString("zt"));
        batch.put("skssq", statistics.getString("taxPeriod"));
        batch.put("czsj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JSONObject data = new JSONObject();
        data.put("pclsh", books.saveBatch(batch));
        return success(data);
    }

    private JSONObject batchResult(JSONObject request) {
        String pclsh = request.getString("pclsh");
        JSONObject batch = pclsh == null ? null : books.getBatch(pclsh);
        if (batch == null) {
            return fail("0202", "批次流水号不存在");
        }
        if ("WGXSJCSHQDXZSQDKGXFK".equals(request.getString("api_type"))) {
            JSONArray all = batch.getJSONArray("fpmx");
            int pageSize = 200;
            JSONObject data = new JSONObject();
            data.put("zys", (all.size() + pageSize - 1) / pageSize);
            data.put(batch.getString("listName"), TaxAuthority.page(all, request.getIntValue("pageno"), pageSize));
            return success(data);
        }
        return success(batch);
    }

    /**
     * The invoices selected in the period, of the document kind (pzzl 01 invoices, 03 customs, 05
     * withholding), in the platform's fields.
     */
    private JSONObject selectedList(String taxNo, JSONObject request) {
        JSONObject criteria = new JSONObject();
        criteria.put("taxPeriod", request.getString("skssq"));
        criteria.put("selected", "1");
        JSONObject data = new JSONObject();
        data.put(listName(request.getString("pzzl")), toLqItems(books.queryInvoices(taxNo, criteria), request.getString("pzzl")));
        return success(data);
    }

    /**
     * Initialisation of the unselected invoices of a month: the list is taken now and handed out
     * page by page under the batch serial number.
     */
    private JSONObject initApply(String taxNo, JSONObject request) {
        String month = request.getString("kpyf");
        if (month == null || !month.matches("\\d{6}")) {
            return fail("2002", "开票月份格式错误");
        }
        JSONObject criteria = new JSONObject();
        criteria.put("selected", "0");
        criteria.put("startTime", month.substring(0, 4) + "-" + month.substring(4) + "-01");
        criteria.put("endTime", month.substring(0, 4) + "-" + month.substring(4) + "-31");
        JSONObject batch = new JSONObject();
        batch.put("listName", listName(request.getString("pzzl")));
        batch.put("fpmx", toLqItems(books.queryInvoices(taxNo, criteria), request.getString("pzzl")));
        JSONObject data = new JSONObject();
        data.put("pclsh", books.saveBatch(batch));
        return success(data);
    }

    private static String listName(String pzzl) {
        if ("03".equals(pzzl)) {
            return "hgjksgxcljgmx";
        } else if ("05".equals(pzzl)) {
            return "dkdjmx";
        }
        return "fpmx";
    }

    private static JSONArray toLqItems(JSONArray invoices, String pzzl) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String invoiceType = invoice.getString("invoiceType");
            boolean customs = "21".equals(invoiceType);
            boolean withholding = invoice.getString("voucherNo") != null;
            if ("03".equals(pzzl) != customs || "05".equals(pzzl) != withholding) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("fplx", invoice.getString("lqType") != null ? invoice.getString("lqType") : invoiceType);
            item.put("fpdm", invoice.getString("invoiceCode"));
            item.put("fphm", invoice.getString("invoiceNo"));
            item.put("jkshm", invoice.getString("invoiceNo"));
            item.put("dkdjwspzh", invoice.getString("voucherNo"));
            item.put("bkjnsrsbh", invoice.getString("salerTaxNo"));
            item.put("kprq", invoice.getString("invoiceDate"));
            item.put("tfrq", invoice.getString("invoiceDate"));
            item.put("je", invoice.get("invoiceAmount"));
            item.put("se", invoice.get("totalTaxAmount"));
            item.put("yxdkse", invoice.get("effectiveTaxAmount"));
            item.put("fpzt", invoice.getString("invoiceStatus"));
            item.put("skssq", invoice.getString("taxPeriod"));
            item.put("gxsj", invoice.getString("selectTime"));
            String flag = invoice.getString("authenticateFlag");
            String purpose = invoice.getString("deductionPurpose");
            if ("2".equals(purpose)) {
                item.put("hxyt", "2".equals(flag) ? "4" : "6");
            } else if ("1".equals(purpose)) {
                item.put("hxyt", "1");
            }
            items.add(item);
        }
        return items;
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
