/*
 * Replacement of outside code (the Ruiqi invoice recognition service, OCR): an HTTP server on this
 * machine that takes the recognition requests of RuiqiRecognitionService and of the sale-list
 * recognition (multipart form fields app_key, token = md5(app_key+timestamp+secret joined by "+"),
 * timestamp, image_data = the file in Base64) and answers {"response":{"data":{"identify_results":
 * [{type, details, orientation, image_size}], "extra":{"barcode":[]}}}}, or {"error", "message"}.
 * It reads the document it is sent: the text of a PDF (through the served package pdfbox), of an
 * OFD (through ofdrw's reader), of a PNG (text chunks) or JPEG (comment segments), or a plain text
 * file; and finds the invoice's fields in that text by their printed labels (发票代码, 发票号码,
 * 开票日期, 校验码, 名称, 纳税人识别号, 合计, 价税合计, ...) or, where a label is missing, by their shape.
 * A path ending in "salelist" recognises sale-list pages (the invoice code, number and page of
 * each page). Reached through the settings rim_recog_check/rposturl and
 * salelistposturl; started with start(port) by the launcher or test that needs it, which also
 * registers the app keys and secrets that rim_recog_check/rappkey and rappsecret name.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;

public final class RecognitionServer {

    private final HttpServer server;

    private final ExecutorService executor;

    /** app key to app secret */
    private final Map<String, String> apps = new ConcurrentHashMap<>();

    private RecognitionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task, "recognition-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
    }

    public static RecognitionServer start(int port) throws IOException {
        RecognitionServer recognition = new RecognitionServer(port);
        recognition.server.start();
        return recognition;
    }

    /** An app that may call the service (rim_recog_check/rappkey and rappsecret). */
    public RecognitionServer register(String appKey, String appSecret) {
        apps.put(appKey, appSecret);
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, byte[]> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            reply = answer(exchange.getRequestURI().getPath(), form);
        } catch (RuntimeException e) {
            reply = fail("500", "识别服务异常:" + e.getMessage());
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, byte[]> form) {
        String appKey = text(form.get("app_key"));
        String timestamp = text(form.get("timestamp"));
        String token = text(form.get("token"));
        String secret = appKey == null ? null : apps.get(appKey);
        if (secret == null) {
            return fail("40001", "app_key不存在");
        }
        if (timestamp == null || token == null || !token.equalsIgnoreCase(InvoiceCloudServer.md5Hex(appKey + "+" + timestamp + "+" + secret))) {
            return fail("40002", "token校验失败");
        }
        String imageData = text(form.get("image_data"));
        byte[] file;
        if (imageData != null && !imageData.isEmpty()) {
            try {
                file = Base64.getMimeDecoder().decode(imageData);
            } catch (IllegalArgumentException e) {
                return fail("40003", "image_data不是Base64编码");
            }
        } else {
            file = form.get("file");
        }
        if (file == null || file.length == 0) {
            return fail("40004", "缺少图像数据");
        }
        Document document = Document.read(file);
        JSONArray identifyResults = new JSONArray();
        if (path != null && path.endsWith("salelist")) {
            for (int page = 0; page < document.pages.size(); page++) {
                JSONObject saleList = saleListPage(document.pages.get(page), page + 1);
                if (saleList != null) {
                    identifyResults.add(result("10900", saleList, document));
                }
            }
        } else {
            for (String pageText : document.pages) {
                JSONObject invoice = invoicePage(pageText);
                if (invoice != null) {
                    String type = (String) invoice.remove("type");
                    identifyResults.add(result(type, invoice, document));
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("identify_results", identifyResults);
        JSONObject extra = new JSONObject();
        extra.put("barcode", new JSONArray());
        data.put("extra", extra);
        JSONObject response = new JSONObject();
        response.put("data", data);
        JSONObject reply = new JSONObject();
        reply.put("response", response);
        return reply;
    }

    private static JSONObject result(String type, JSONObject details, Document document) {
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("details", details);
        // The document is read as it is stored, so it is taken as upright.
        result.put("orientation", 0);
        if (document.width > 0 && document.height > 0) {
            result.put("image_size", "[" + document.width + "," + document.height + "]");
        }
        return result;
    }

    private static JSONObject fail(String error, String message) {
        JSONObject reply = new JSONObject();
        reply.put("error", error);
        reply.put("message", message);
        return reply;
    }

    // ------------------------------------------------------------------ the invoice in the text

    private static final String AMOUNT = "(-?\\d+(?:,\\d{3})*(?:\\.\\d{1,2})?)";

    private static final Pattern CODE = Pattern.compile("发票代码[:：]?(\\d{10,12})");
    private static final Pattern NUMBER = Pattern.compile("发票号码[:：]?(\\d{8,20})");
    private static final Pattern DATE = Pattern.compile("(\\d{4})年(\\d{1,2})月(\\d{1,2})日");
    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    private static final Pattern CHECK_CODE = Pattern.compile("校验码[:：]?(\\d{20})");
    private static final Pattern MACHINE_NO = Pattern.compile("机器编号[:：]?(\\d{12})");
    private static final Pattern NAME = Pattern.compile("名称[:：](.+?)(?=统一社会信用代码|纳税人识别号|地址|开户行|销售方|购买方|名称[:：]|$)");
    private static final Pattern TAX_ID = Pattern.compile("(?:统一社会信用代码/纳税人识别号|纳税人识别号)[:：]?([0-9A-Z]{15,20})");
    private static final Pattern BARE_TAX_ID = Pattern.compile("(?<![0-9A-Za-z])([0-9A-HJ-NP-RTUW-Y]{2}\\d{6}[0-9A-HJ-NP-RTUW-Y]{10})(?![0-9A-Za-z])");
    private static final Pattern SUM = Pattern.compile("合计[¥￥]?" + AMOUNT + "[¥￥]" + AMOUNT);
    private static final Pattern TOTAL = Pattern.compile("[(（]小写[)）][¥￥]?" + AMOUNT);
    private static final Pattern YUAN = Pattern.compile("[¥￥]" + AMOUNT);
    private static final Pattern REMARK = Pattern.compile("备注[:：]?(.+?)(?=开票人|收款人|复核|销售方[(（]章|$)");
    private static final Pattern ISSUER = Pattern.compile("开票人[:：]([^:：]{1,10}?)(?=收款人|复核|销售方|$)");
    private static final Pattern ITEM = Pattern.compile("^(\\*[^*\\s]+\\*\\S*)(?:\\s+(.*?))?\\s+(-?\\d+(?:\\.\\d+)?)\\s+(\\d+(?:\\.\\d+)?%|免税|不征税)\\s+(-?\\d+(?:\\.\\d+)?|\\*+)$");
    private static final Pattern PAGES = Pattern.compile("共(\\d+)页");
    private static final Pattern SALE_LIST_CODE = Pattern.compile("代码[:：]?(\\d{10,12})");
    private static final Pattern SALE_LIST_NUMBER = Pattern.compile("号码[:：]?(\\d{8,20})");

    /**
     * The invoice on one page: its Ruiqi type under "type" and the fields found; null when the page
     * has no invoice on it (no number, no date and no amount).
     */
    static JSONObject invoicePage(String pageText) {
        String compact = compact(pageText);
        if (compact.isEmpty() || compact.contains("清单")) {
            return null;
        }
        JSONObject details = new JSONObject(true);
        String[] type = invoiceType(compact);
        details.put("type", type[0]);
        if (type[1] != null) {
            details.put("electronic_mark", type[1]);
        }
        if (type[2] != null) {
            details.put("transit_mark", type[2]);
        }
        String title = title(pageText);
        if (title != null) {
            details.put("title", title);
        }

        boolean allElectric = "10107".equals(type[0]) || "10108".equals(type[0]);
        String code = first(CODE, compact);
        String number = first(NUMBER, compact);
        if (number == null) {
            number = bareNumber(pageText, allElectric);
        }
        if (code == null && !allElectric) {
            code = bareCode(pageText, number);
        }
        put(details, "code", code);
        put(details, "number", number);
        put(details, "date", date(compact));
        put(details, "check_code", first(CHECK_CODE, compact));
        put(details, "machine_code", first(MACHINE_NO, compact));

        List<String> names = all(NAME, compact);
        List<String> taxIds = all(TAX_ID, compact);
        if (taxIds.isEmpty()) {
            taxIds = all(BARE_TAX_ID, pageText);
        }
        // The buyer is printed above (or left of) the seller.
        put(details, "buyer", names.size() > 0 ? names.get(0) : null);
        put(details, "seller", names.size() > 1 ? names.get(1) : null);
        put(details, "buyer_tax_id", taxIds.size() > 0 ? taxIds.get(0) : null);
        put(details, "seller_tax_id", taxIds.size() > 1 ? taxIds.get(1) : null);

        amounts(details, compact);
        put(details, "remark", first(REMARK, compact));
        put(details, "issuer", first(ISSUER, compact));
        JSONArray items = items(pageText);
        if (!items.isEmpty()) {
            details.put("items", items);
        }
        if (details.get("number") == null && details.get("date") == null && details.get("total") == null) {
            return null;
        }
        return details;
    }

    /**
     * A sale-list page: the code and number of the invoice it belongs to and the page's number; null
     * when the page is no sale list.
     */
    static JSONObject saleListPage(String pageText, int page) {
        String compact = compact(pageText);
        if (!compact.contains("清单")) {
            return null;
        }
        JSONObject details = new JSONObject(true);
        put(details, "code", first(SALE_LIST_CODE, compact));
        put(details, "number", first(SALE_LIST_NUMBER, compact));
        String pageOf = first(Pattern.compile("第(\\d+)页"), compact);
        details.put("page_num", pageOf == null ? String.valueOf(page) : pageOf);
        put(details, "page_count", first(PAGES, compact));
        return details;
    }

    /** {Ruiqi type, electronic mark, transit mark} from the title printed on the invoice. */
    private static String[] invoiceType(String compact) {
        String text = compact.replace('（', '(').replace('）', ')');
        if (text.contains("电子发票(增值税专用发票)")) {
            return new String[]{"10107", "1", null};
        }
        if (text.contains("电子发票(普通发票)")) {
            return new String[]{"10108", "1", null};
        }
        if (text.contains("增值税电子专用发票")) {
            return new String[]{"10100", "1", null};
        }
        if (text.contains("增值税专用发票")) {
            return new String[]{"10100", null, null};
        }
        if (text.contains("增值税电子普通发票")) {
            return new String[]{"10102", "1", text.contains("通行费") ? "1" : null};
        }
        if (text.contains("增值税普通发票")) {
            return new String[]{text.contains("卷票") ? "10103" : "10101", null, null};
        }
        if (text.contains("二手车销售统一发票")) {
            return new String[]{"10105", null, null};
        }
        if (text.contains("机动车销售统一发票")) {
            return new String[]{"10104", null, null};
        }
        if (text.contains("航空运输电子客票行程单")) {
            return new String[]{"10506", "1", null};
        }
        if (text.contains("行程单")) {
            return new String[]{"10506", null, null};
        }
        if (text.contains("铁路电子客票")) {
            return new String[]{"10503", "1", null};
        }
        if (text.contains("火车票") || text.contains("中国铁路")) {
            return new String[]{"10503", null, null};
        }
        if (text.contains("出租汽车") || text.contains("出租车")) {
            return new String[]{"10500", null, null};
        }
        if (text.contains("定额发票")) {
            return new String[]{"10200", null, null};
        }
        if (text.contains("过路") || text.contains("过桥")) {
            return new String[]{"10507", null, null};
        }
        if (text.contains("通用机打")) {
            return new String[]{"10400", null, null};
        }
        return new String[]{"10900", null, null};
    }

    /** The first line that names a kind of invoice or receipt. */
    private static String title(String pageText) {
        for (String line : pageText.split("\n")) {
            String title = line.replaceAll("\\s+", "");
            if (title.endsWith("发票") || title.endsWith("发票)") || title.endsWith("发票）") || title.endsWith("票据")
                    || title.endsWith("行程单") || title.endsWith("客票")) {
                return title;
            }
        }
        return null;
    }

    /**
     * An invoice number without its label, standing alone in the text: the 20 digits of an
     * all-electric invoice, else 8 digits.
     */
    private static String bareNumber(String pageText, boolean allElectric) {
        Matcher matcher = Pattern.compile("(?<![0-9A-Za-z])(\\d{20}|\\d{8})(?![0-9A-Za-z])").matcher(pageText);
        while (matcher.find()) {
            String digits = matcher.group(1);
            if (allElectric == (digits.length() == 20)) {
                return digits;
            }
        }
        return null;
    }

    /** An invoice code without its label: 10 or 12 digits standing alone in the text. */
    private static String bareCode(String pageText, String number) {
        Matcher matcher = Pattern.compile("(?<![0-9A-Za-z])(\\d{12}|\\d{10})(?![0-9A-Za-z])").matcher(pageText);
        while (matcher.find()) {
            if (!matcher.group(1).equals(number)) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private static String date(String compact) {
        Matcher matcher = DATE.matcher(compact);
        if (!matcher.find()) {
            matcher = ISO_DATE.matcher(compact);
            if (!matcher.find()) {
                return null;
            }
        }
        return String.format("%s-%02d-%02d", matcher.group(1), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)));
    }

    /**
     * pretax_amount and tax from the sum line, total from the amount in figures; where a label is
     * missing, from the amounts marked ¥: the largest is the total and two others adding up to it
     * are the amount and the tax.
     */
    private static void amounts(JSONObject details, String compact) {
        BigDecimal pretax = null;
        BigDecimal tax = null;
        BigDecimal total = null;
        Matcher sum = SUM.matcher(compact);
        if (sum.find()) {
            pretax = decimal(sum.group(1));
            tax = decimal(sum.group(2));
        }
        String totalText = first(TOTAL, compact);
        if (totalText != null) {
            total = decimal(totalText);
        }
        List<BigDecimal> marked = new ArrayList<>();
        for (String amount : all(YUAN, compact)) {
            marked.add(decimal(amount));
        }
        if (total == null && !marked.isEmpty()) {
            total = marked.stream().max(BigDecimal::compareTo).orElse(null);
        }
        if (pretax == null && total != null) {
            for (int i = 0; i < marked.size() && pretax == null; i++) {
                for (int j = 0; j < marked.size(); j++) {
                    if (i != j && marked.get(i).compareTo(total) != 0
                            && marked.get(i).add(marked.get(j)).compareTo(total) == 0
                            && marked.get(i).compareTo(marked.get(j)) >= 0) {
                        pretax = marked.get(i);
                        tax = marked.get(j);
                        break;
                    }
                }
            }
        }
        if (total == null && pretax != null && tax != null) {
            total = pretax.add(tax);
        }
        if (pretax != null) {
            details.put("pretax_amount", pretax.toPlainString());
        }
        if (tax != null) {
            details.put("tax", tax.toPlainString());
        }
        if (total != null) {
            details.put("total", total.toPlainString());
        }
    }

    /**
     * The goods lines: a line that begins with the tax category (*餐饮服务*餐费) and ends with the
     * amount, the rate and the tax; the figures between are the quantity and the unit price.
     */
    private static JSONArray items(String pageText) {
        JSONArray items = new JSONArray();
        for (String line : pageText.split("\n")) {
            Matcher matcher = ITEM.matcher(line.trim());
            if (!matcher.matches()) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("name", matcher.group(1));
            List<String> words = new ArrayList<>();
            if (matcher.group(2) != null) {
                for (String word : matcher.group(2).trim().split("\\s+")) {
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
            }
            List<String> figures = new ArrayList<>();
            List<String> others = new ArrayList<>();
            for (String word : words) {
                if (word.matches("-?\\d+(?:\\.\\d+)?")) {
                    figures.add(word);
                } else {
                    others.add(word);
                }
            }
            if (!others.isEmpty()) {
                item.put("specification", others.get(0));
            }
            if (others.size() > 1) {
                item.put("unit", others.get(1));
            }
            if (figures.size() >= 2) {
                item.put("quantity", figures.get(0));
                item.put("price", figures.get(1));
            }
            item.put("total", matcher.group(3));
            String rate = matcher.group(4);
            item.put("tax_rate", rate.endsWith("%")
                    ? new BigDecimal(rate.substring(0, rate.length() - 1)).movePointLeft(2).stripTrailingZeros().toPlainString()
                    : "0");
            String tax = matcher.group(5);
            item.put("tax", tax.startsWith("*") ? "0" : tax);
            items.add(item);
        }
        return items;
    }

    private static String compact(String text) {
        return text.replaceAll("\\s+", "").replace('：', ':');
    }

    private static BigDecimal decimal(String text) {
        return new BigDecimal(text.replace(",", ""));
    }

    private static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static List<String> all(Pattern pattern, String text) {
        List<String> values = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static void put(JSONObject details, String key, String value) {
        if (value != null && !value.isEmpty()) {
            details.put(key, value);
        }
    }

    // ------------------------------------------------------------------ the request

    /** The fields of a multipart/form-data body, by name (a file part under its field name). */
    private static Map<String, byte[]> parseForm(String contentType, byte[] body) {
        Map<String, byte[]> form = new HashMap<>();
        String boundary = null;
        if (contentType != null) {
            Matcher matcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (matcher.find()) {
                boundary = matcher.group(1);
            }
        }
        if (boundary == null) {
            return form;
        }
        // ISO-8859-1 keeps one char per byte, so the positions found are byte positions.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = raw.indexOf(delimiter);
        while (start >= 0) {
            int partStart = start + delimiter.length();
            if (raw.startsWith("--", partStart)) {
                break;
            }
            int next = raw.indexOf(delimiter, partStart);
            if (next < 0) {
                break;
            }
            String part = raw.substring(partStart, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    String value = part.substring(headerEnd + 4);
                    if (value.endsWith("\r\n")) {
                        value = value.substring(0, value.length() - 2);
                    }
                    form.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            start = next;
        }
        return form;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8).trim();
    }

    // ------------------------------------------------------------------ the document's text

    /** The text of a document, page by page, and the size of an image. */
    static final class Document {

        final List<String> pages = new ArrayList<>();

        int width;

        int height;

        /**
         * Only text already stored in the file is read here, never the image itself. A PDF without
         * a text layer, or a PNG or JPEG without text chunks or comments, therefore yields pages
         * with no invoice on them, whereas the OCR service reads what is printed in the image.
         */
        static Document read(byte[] file) {
            Document document = new Document();
            if (startsWith(file, "%PDF")) {
                document.pages.addAll(pdfPages(file));
            } else if (startsWith(file, "PK")) {
                document.pages.addAll(ofdPages(file));
            } else if (file.length > 8 && (file[0] & 0xFF) == 0x89 && startsWith(file, 1, "PNG")) {
                document.pages.add(document.png(file));
            } else if (file.length > 2 && (file[0] & 0xFF) == 0xFF && (file[1] & 0xFF) == 0xD8) {
                document.pages.add(document.jpeg(file));
            } else {
                String text = utf8(file);
                if (text != null) {
                    // A form feed separates the pages of a text document.
                    for (String page : text.split("\f")) {
                        document.pages.add(page);
                    }
                }
            }
            return document;
        }

        private static boolean startsWith(byte[] file, String prefix) {
            return startsWith(file, 0, prefix);
        }

        private static boolean startsWith(byte[] file, int offset, String prefix) {
            if (file.length < offset + prefix.length()) {
                return false;
            }
            for (int i = 0; i < prefix.length(); i++) {
                if (file[offset + i] != prefix.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private static String utf8(byte[] bytes) {
            try {
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                return null;
            }
        }

        /** OFD: the TextCode of each page (through ofdrw's reader), one to a line, in the order of the pages. */
        private static List<String> ofdPages(byte[] file) {
            List<String> pages = new ArrayList<>();
            try (OFDReader reader = new OFDReader(new ByteArrayInputStream(file))) {
                ContentExtractor extractor = new ContentExtractor(reader);
                for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                    StringBuilder text = new StringBuilder();
                    for (String shown : extractor.getPageContent(page)) {
                        text.append(shown).append('\n');
                    }
                    pages.add(text.toString());
                }
            } catch (IOException | RuntimeException e) {
                return new ArrayList<>();
            }
            return pages;
        }

        /**
         * PDF: the text of each page (pdfbox), sorted by position so that what is printed on one line,
         * a label and its value, stays on one line.
         */
        private static List<String> pdfPages(byte[] file) {
            List<String> pages = new ArrayList<>();
            try (PDDocument pdf = PDDocument.load(file)) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setSortByPosition(true);
                stripper.setLineSeparator("\n");
                for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    pages.add(stripper.getText(pdf));
                }
            } catch (IOException e) {
                return new ArrayList<>();
            }
            return pages;
        }

        /** PNG: the size from IHDR and the text of the tEXt, zTXt and iTXt chunks. */
        private String png(byte[] file) {
            StringBuilder text = new StringBuilder();
            int pos = 8;
            while (pos + 8 <= file.length) {
                int length = readInt(file, pos);
                String type = new String(file, pos + 4, 4, StandardCharsets.ISO_8859_1);
                int data = pos + 8;
                if (length < 0 || data + length > file.length) {
                    break;
                }
                if ("IHDR".equals(type) && length >= 8) {
                    width = readInt(file, data);
                    height = readInt(file, data + 4);
                } else if ("tEXt".equals(type)) {
                    int zero = indexOf(file, data, data + length, (byte) 0);
                    if (zero > 0) {
                        text.append(decodeText(java.util.Arrays.copyOfRange(file, zero + 1, data + length))).append('\n');
                    }
                } else if ("zTXt".equals(type)) {
                    int zero = indexOf(file, data, data + length, (byte) 0);
                    if (zero > 0 && zero + 2 <= data + length) {
                        byte[] inflated = inflate(java.util.Arrays.copyOfRange(file, zero + 2, data + length));
                        if (inflated != null) {
                            text.append(decodeText(inflated)).append('\n');
                        }
                    }
                } else if ("iTXt".equals(type)) {
                    text.append(internationalText(file, data, data + length)).append('\n');
                } else if ("IEND".equals(type)) {
                    break;
                }
                pos = data + length + 4;
            }
            return text.toString();
        }

        /** iTXt: keyword, compression flag and method, language tag, translated keyword, UTF-8 text. */
        private static String internationalText(byte[] file, int start, int end) {
            int keywordEnd = indexOf(file, start, end, (byte) 0);
            if (keywordEnd < 0 || keywordEnd + 3 > end) {
                return "";
            }
            boolean compressed = file[keywordEnd + 1] == 1;
            int languageEnd = indexOf(file, keywordEnd + 3, end, (byte) 0);
            int translatedEnd = languageEnd < 0 ? -1 : indexOf(file, languageEnd + 1, end, (byte) 0);
            if (translatedEnd < 0) {
                return "";
            }
            byte[] value = java.util.Arrays.copyOfRange(file, translatedEnd + 1, end);
            if (compressed) {
                value = inflate(value);
            }
            return value == null ? "" : new String(value, StandardCharsets.UTF_8);
        }

        /** JPEG: the size from the frame header and the text of the comment segments. */
        private String jpeg(byte[] file) {
            StringBuilder text = new StringBuilder();
            int pos = 2;
            while (pos + 4 <= file.length && (file[pos] & 0xFF) == 0xFF) {
                int marker = file[pos + 1] & 0xFF;
                if (marker == 0xD9 || marker == 0xDA) {
                    break;
                }
                int length = ((file[pos + 2] & 0xFF) << 8) | (file[pos + 3] & 0xFF);
                int data = pos + 4;
                if (length < 2 || pos + 2 + length > file.length) {
                    break;
                }
                if (marker == 0xFE) {
                    text.append(decodeText(java.util.Arrays.copyOfRange(file, data, pos + 2 + length))).append('\n');
                } else if (marker >= 0xC0 && marker <= 0xC3 && length >= 7) {
                    height = ((file[data + 1] & 0xFF) << 8) | (file[data + 2] & 0xFF);
                    width = ((file[data + 3] & 0xFF) << 8) | (file[data + 4] & 0xFF);
                }
                pos += 2 + length;
            }
            return text.toString();
        }

        private static String decodeText(byte[] bytes) {
            String text = utf8(bytes);
            return text == null ? new String(bytes, StandardCharsets.ISO_8859_1) : text;
        }

        private static int readInt(byte[] bytes, int pos) {
            return ((bytes[pos] & 0xFF) << 24) | ((bytes[pos + 1] & 0xFF) << 16) | ((bytes[pos + 2] & 0xFF) << 8)
                    | (bytes[pos + 3] & 0xFF);
        }

        private static int indexOf(byte[] bytes, int from, int to, byte value) {
            for (int i = from; i < to; i++) {
                if (bytes[i] == value) {
                    return i;
                }
            }
            return -1;
        }
    }

    static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            return out.size() > 0 ? out.toByteArray() : null;
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
