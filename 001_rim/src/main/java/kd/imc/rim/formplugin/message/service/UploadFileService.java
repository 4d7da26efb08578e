/*
 * Takes a file sent as base64 text, stores it on the file server and returns its name with the
 * stored address. The request is turned into JSON first. The content is read from base64, or from
 * fileContent when base64 is blank, and both the name and the content must be present before the
 * upload runs. An empty upload address ends the call with a failure error instead of a success
 * result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUploadUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口,上传文件：把base64文件存到文件服务器，返回文件地址(可作识别查验接口的fileDownUrl)
 */
public class UploadFileService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(UploadFileService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // Serialising and reparsing turns whatever object the API layer passed in into a
        // JSONObject; a null result is reported as a parameter-null error.
        JSONObject jsonObj = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        if (jsonObj == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String fileName = jsonObj.getString("fileName");
        String base64 = jsonObj.getString("base64");
        if (StringUtils.isBlank(base64)) {
            base64 = jsonObj.getString("fileContent");
        }
        // StringUtils.length gives 0 when neither content field was sent, so this log line runs
        // safely before the blank check below.
        LOGGER.info("上传文件接口文件名：{}，文件大小：{}", fileName, StringUtils.length(base64));
        if (StringUtils.isBlank(fileName) || StringUtils.isBlank(base64)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("文件名和文件内容不能为空", "UploadFileService_0", "imc-rim-formplugin", new Object[0]));
        }
        // The file is stored under the day's api directory by its own name; a file with the same
        // content is not stored twice.
        String url = FileUploadUtils.uploadBase64(FileUploadUtils.getInvoiceDir("api") + fileName, fileName, base64);
        // An empty address is treated as a failed upload and is reported with the FAIL error code.
        if (StringUtils.isEmpty(url)) {
            throw new MsgException(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("文件上传失败", "UploadFileService_2", "imc-rim-formplugin", new Object[0]));
        }
        JSONObject data = new JSONObject();
        data.put("fileName", fileName);
        data.put("fileUrl", url);
        ApiResult result = successResult();
        result.setData(data);
        return result;
    }
}
