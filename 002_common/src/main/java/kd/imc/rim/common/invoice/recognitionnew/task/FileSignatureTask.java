/*
 * Decides whether a file's bytes carry a valid original signature and returns JSON with errcode
 * "0000", a description and the boolean isOriginal. SignatureUtils checks first. A PDF that fails
 * is rechecked with PdfVerifyUtils unless config close_new_sign is "1". Any Throwable leaves
 * isOriginal false, and null or empty bytes return an empty JSON.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.PdfVerifyResult;
import kd.imc.rim.file.utils.PdfVerifyUtils;
import kd.imc.rim.file.utils.SignatureUtils;

public class FileSignatureTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileSignatureTask.class);

    private byte[] streamByte;

    private String fileType;

    /**
     * Null is treated as true. Only an explicit false skips checking, and isOriginal is then
     * reported as false.
     */
    private Boolean signatureFlag;

    public FileSignatureTask(byte[] streamByte, String fileType, Boolean signatureFlag) {
        this.streamByte = streamByte;
        this.fileType = fileType;
        this.signatureFlag = signatureFlag;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject result = new JSONObject();
        logger.info("验签任务开始");
        if (streamByte == null || streamByte.length == 0) {
            // Returns with no errcode at all, unlike every other outcome.
            return result;
        }
        result.put("errcode", "0000");

        result.put("description", ResManager.loadKDString("操作成功", "FileSignatureTask_0", "imc-rim-common", new Object[0]));

        Boolean isOriginal = Boolean.FALSE;
        if (signatureFlag == null || signatureFlag) {
            try {
                //获取原文签名检测结果
                isOriginal = SignatureUtils.isOriginal(streamByte, fileType, getOriginType(fileType));
                String closeNewSign = ImcConfigUtil.getValue("rim_invoice_sign", "close_new_sign");
                // The second check runs only for a PDF that the first one rejected, and it can
                // only turn false into true.
                if ("pdf".equalsIgnoreCase(fileType) && !isOriginal && !"1".equals(closeNewSign)) {
                    //新的验签
                    PdfVerifyResult verify = PdfVerifyUtils.verifyWithCerInfo(streamByte);
                    logger.info("新的pdf验签结果：{}", verify);
                    if (verify != null && verify.isVerify()){
                        //如果验签通过，返回原文
                        isOriginal = true;
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps a failing verifier from failing the Future; the result
                // reports false instead.
                logger.info("SignatureUtils.isOriginal error:{}", t);
            }
        }

        result.put("isOriginal", isOriginal);
        return result;
    }

    /**
     * PDF takes sign_type from the rim_recog_check config and uses any non-zero value, for example
     * "2" gives 2. Otherwise, and for every other type, the result is 1.
     */
    private int getOriginType(String type) {
        int originType = 1;
        if ("pdf".equalsIgnoreCase(fileType)) {
            //pdf按配置的验签方式，未配置时用默认方式
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String recognitionImplStr = configMap.get("sign_type");
            int originType1 = BigDecimalUtil.transDecimal(recognitionImplStr).intValue();
            if (originType1 != 0) {
                return originType1;
            }
        }
        return originType;
    }
}
