package kd.imc.rim.common.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 电子会计凭证（凭单应用）: for organisations that use it, an invoice file that carries its
 * electronic accounting voucher (the XBRL XML inside an OFD or ZIP package, or embedded in a PDF)
 * is read through that XML, and the voucher is kept with the invoice (rim_invoice_voucher).
 */
public class ElectAccVoucherService {

    private static final Log LOGGER = LogFactory.getLog(ElectAccVoucherService.class);

    /** The organisation's system parameter that turns the voucher application on. */
    private static final String PARAM_ELECT_ACC_VOUCHER = "elect_acc_voucher";

    private static final String VOUCHER_ENTITY = "rim_invoice_voucher";

    /**
     * Whether the organisation uses the electronic accounting voucher application.
     */
    public static boolean checkOrg(Long orgId) {
        return SysParamUtil.getSysParamByOrgId(orgId, PARAM_ELECT_ACC_VOUCHER);
    }

    /**
     * Keeps the voucher XML of the invoice (one row per serial number, replaced when saved again).
     */
    public static void saveVoucher(String serialNo, String xbrlName, String xbrlUrl, String xbrlType) {
        // A blank serial number stores nothing, so a row always has a serial number to be found
        // by.
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(VOUCHER_ENTITY,
            "serial_no,xbrl_name,xbrl_url,xbrl_type,create_time,update_time",
            new QFilter[] {new QFilter("serial_no", "=", serialNo)});
        Date now = new Date();
        // create_time is set only when the row is first made; update_time is set on every save.
        if (voucher == null) {
            voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER_ENTITY);
            voucher.set("serial_no", serialNo);
            voucher.set("create_time", now);
        }
        voucher.set("xbrl_name", xbrlName);
        voucher.set("xbrl_url", xbrlUrl);
        voucher.set("xbrl_type", xbrlType);
        voucher.set("update_time", now);
        SaveServiceHelper.save(new DynamicObject[] {voucher});
    }

    /**
     * Reads the file as an electronic accounting voucher: when the organisation uses vouchers and
     * the file carries the voucher XML, the XML is stored and read, checked and saved as the
     * digital invoice XML is; else the answer is a failure (not 0000) so the file is recognised
     * the usual way.
     */
    public JSONObject dealVoucher(String fileUrl, String fileName, Long orgId, JSONObject businessParam,
        IRecognitionListener recognitionListener) {
        if (!checkOrg(orgId)) {
            return ResultContant.createJSONObject("0001",
                ResManager.loadKDString("组织未启用电子会计凭证", "ElectAccVoucherService_0", "imc-rim-common"));
        }
        if (StringUtils.isBlank(fileUrl) || StringUtils.isBlank(fileName)) {
            return ResultContant.createJSONObject("0001",
                ResManager.loadKDString("文件路径或文件名为空", "EInvoiceZipXmlDealService_0", "imc-rim-common"));
        }
        // fileByte is optional: a missing businessParam or key passes null along with the stored
        // stream.
        byte[] fileByte = businessParam == null ? null : businessParam.getBytes("fileByte");
        try (InputStream inputStream = UrlServiceUtils.getAttachmentDecodedStream(
            FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl), fileByte)) {
            byte[] content = FileUtils.getByte(inputStream);
            // Only a name of type pdf is searched for an embedded file; every other type goes to
            // the package extractor.
            JSONObject xbrl = "pdf".equalsIgnoreCase(FileUtils.getFileType(fileName)) ? extractFromPdf(content)
                : ZipExtractUtil.extractXbrl(content, false);
            // A voucher without XML text counts as none. 0003 is not 0000, so the file is then
            // recognised the usual way.
            if (xbrl == null || StringUtils.isBlank(xbrl.getString("message"))) {
                return ResultContant.createJSONObject("0003",
                    ResManager.loadKDString("文件中没有电子会计凭证", "ElectAccVoucherService_1", "imc-rim-common"));
            }
            String xbrlName = xbrl.getString("name");
            // The XML is stored as UTF-8 bytes so the check below reads it by URL, as it reads the
            // digital invoice XML.
            String xmlUrl = FileConvertUtils.upload(xbrl.getString("message").getBytes(StandardCharsets.UTF_8), "xml");
            // The copy keeps the remove below from changing the caller's businessParam. The
            // package bytes are not passed on with the XML.
            JSONObject param = businessParam == null ? new JSONObject() : (JSONObject) businessParam.clone();
            param.remove("fileByte");
            return EInvoiceZipXmlDealService.analysisAndCheckSave(xmlUrl, xbrlName, orgId, param, recognitionListener);
        } catch (IOException e) {
            LOGGER.error("电子会计凭证处理失败:" + fileUrl, e);
            return ResultContant.createJSONObject("9999",
                ResManager.loadKDString("电子会计凭证处理失败", "ElectAccVoucherService_2", "imc-rim-common"));
        }
    }

    /**
     * The voucher XML embedded in the PDF (name and text); null when there is none.
     */
    private static JSONObject extractFromPdf(byte[] content) throws IOException {
        // The document is closed on every path, found or not.
        try (PDDocument document = PDDocument.load(content)) {
            PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
            PDEmbeddedFilesNameTreeNode embeddedFiles = names == null ? null : names.getEmbeddedFiles();
            if (embeddedFiles == null || embeddedFiles.getNames() == null) {
                return null;
            }
            for (Map.Entry<String, PDComplexFileSpecification> entry : embeddedFiles.getNames().entrySet()) {
                // The file name of the file specification wins over the key in the name tree.
                String name = entry.getValue().getFilename() != null ? entry.getValue().getFilename() : entry.getKey();
                PDEmbeddedFile file = entry.getValue().getEmbeddedFile();
                // The first embedded file whose name ends in .xml, in any case, is taken; the rest
                // are not read.
                if (name == null || file == null || !name.toLowerCase().endsWith(".xml")) {
                    continue;
                }
                JSONObject xbrl = new JSONObject();
                xbrl.put("name", name);
                // The embedded bytes are read as UTF-8 whatever encoding the XML declares.
                xbrl.put("message", new String(file.toByteArray(), StandardCharsets.UTF_8));
                return xbrl;
            }
            return null;
        }
    }
}
