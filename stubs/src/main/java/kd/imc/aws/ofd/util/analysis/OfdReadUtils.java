/*
 * Replacement of outside code (the invoice cloud's OFD invoice reader): an electronic invoice in
 * OFD carries custom tags that name, for each invoice field, the text objects of the page holding
 * it; the served package org.ofdrw (ofdrw-reader) reads the tags and the page texts.
 */
package kd.imc.aws.ofd.util.analysis;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.ofdrw.core.basicStructure.doc.Document;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.core.customTags.CustomTag;
import org.ofdrw.core.customTags.CustomTags;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.ResourceLocator;

import com.alibaba.fastjson.JSONObject;

public class OfdReadUtils {

    /** The custom tag element names of the electronic invoice and the invoice keys they give. */
    private static final Map<String, String> TAG_KEYS = new LinkedHashMap<>();

    static {
        TAG_KEYS.put("InvoiceCode", "invoiceCode");
        TAG_KEYS.put("InvoiceNo", "invoiceNo");
        TAG_KEYS.put("IssueDate", "invoiceDate");
        TAG_KEYS.put("InvoiceCheckCode", "checkCode");
        TAG_KEYS.put("MachineNo", "machineNo");
        TAG_KEYS.put("TaxControlCode", "cipherArea");
        TAG_KEYS.put("BuyerName", "buyerName");
        TAG_KEYS.put("BuyerTaxID", "buyerTaxNo");
        TAG_KEYS.put("SellerName", "salerName");
        TAG_KEYS.put("SellerTaxID", "salerTaxNo");
        TAG_KEYS.put("TaxExclusiveTotalAmount", "invoiceAmount");
        TAG_KEYS.put("TaxTotalAmount", "totalTaxAmount");
        TAG_KEYS.put("TaxInclusiveTotalAmount", "totalAmount");
        TAG_KEYS.put("Note", "remark");
        TAG_KEYS.put("InvoiceClerk", "drawer");
        TAG_KEYS.put("Payee", "payee");
        TAG_KEYS.put("Checker", "reviewer");
    }

    private OfdReadUtils() {
    }

    /**
     * The invoice of the OFD file under "invoice" (its fields, and invoiceType in the cloud's
     * code: 1 electronic ordinary, 2 electronic special, 26 and 27 the digital ones), with the
     * number of pages under "pageCount"; "invoice" is left out when the file carries no invoice
     * tags, and a file that cannot be read gives its error under "errorMsg".
     */
    public static JSONObject readData(byte[] ofdBytes) {
        JSONObject result = new JSONObject();
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofdBytes))) {
            result.put("pageCount", reader.getNumberOfPages());
            Map<String, String> texts = new HashMap<>();
            StringBuilder allText = new StringBuilder();
            List<TextObject> textObjects = new ContentExtractor(reader).extractAllTextObject();
            for (TextObject textObject : textObjects) {
                StringBuilder text = new StringBuilder();
                for (TextCode code : textObject.getTextCodes()) {
                    if (code.getContent() != null) {
                        text.append(code.getContent());
                    }
                }
                if (textObject.getID() != null) {
                    texts.put(textObject.getID().toString(), text.toString());
                }
                allText.append(text);
            }
            Document document = reader.cdDefaultDoc();
            ResourceLocator locator = reader.getResourceLocator();
            ST_Loc tagsLoc = document.getCustomTags();
            if (tagsLoc == null) {
                return result;
            }
            CustomTags customTags = locator.get(tagsLoc, CustomTags::new);
            JSONObject invoice = new JSONObject(true);
            for (CustomTag tag : customTags.getCustomTags()) {
                ST_Loc fileLoc = tag.getFileLoc();
                if (fileLoc == null) {
                    continue;
                }
                ST_Loc tagLoc = fileLoc.isRootPath() ? fileLoc : tagsLoc.parentLoc().cat(fileLoc);
                Element root = locator.get(tagLoc, element -> element);
                readTagElement(root, texts, invoice);
            }
            if (invoice.isEmpty()) {
                return result;
            }
            String invoiceNo = invoice.getString("invoiceNo");
            boolean digital = invoiceNo != null && invoiceNo.length() == 20
                && (invoice.getString("invoiceCode") == null || invoice.getString("invoiceCode").isEmpty());
            boolean special = allText.indexOf("专用发票") >= 0;
            invoice.put("invoiceType", digital ? (special ? "27" : "26") : (special ? "2" : "1"));
            result.put("invoice", invoice);
        } catch (Exception e) {
            result.put("errorMsg", e.getMessage());
        }
        return result;
    }

    /**
     * Each known element of the tag file that refers to page objects gives its field the text of
     * those objects, in the order referred.
     */
    private static void readTagElement(Element element, Map<String, String> texts, JSONObject invoice) {
        for (Element child : element.elements()) {
            List<Element> refs = child.elements("ObjectRef");
            String key = TAG_KEYS.get(child.getName());
            if (key != null && !refs.isEmpty()) {
                StringBuilder value = new StringBuilder();
                for (Element ref : refs) {
                    String text = texts.get(ref.getTextTrim());
                    if (text != null) {
                        value.append(text);
                    }
                }
                if (value.length() > 0 && !invoice.containsKey(key)) {
                    invoice.put(key, value.toString().trim());
                }
            } else {
                readTagElement(child, texts, invoice);
            }
        }
    }
}
