/*
 * Runs in a thread pool to store uploaded file bytes and report where they went. The task uploads
 * the bytes and computes their SHA-256. For pdf and ofd it also has SnapshotService render a
 * snapshot. It returns a JSON object: errcode 0000 with a FileConvertResult, or errcode 0001 with
 * a description. call() never throws; every failure becomes an 0001 result.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 在线程池中上传文件字节并生成快照；成功时 data 为 FileConvertResult（原文件、图片和快照地址）
 */
public class FileByteUploadTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileByteUploadTask.class);

    /**
     * Request context captured from the submitting thread and installed on the pool thread when
     * call() starts.
     */
    private final RequestContext ctx;

    private final byte[] fileContent;

    private final String fileType;

    public FileByteUploadTask(RequestContext ctx, byte[] fileContent, String fileType) {
        this.ctx = ctx;
        this.fileContent = fileContent;
        this.fileType = fileType;
    }

    @Override
    public JSONObject call() {
        // The pool thread has no context of its own; the caller's is used for file storage.
        RequestContext.copyAndSet(ctx);
        JSONObject result = new JSONObject();
        // Empty or null content is reported as 0001 without any upload.
        if (fileContent == null || fileContent.length == 0) {
            result.put("errcode", "0001");
            result.put("description", "file content is empty");
            return result;
        }
        try {
            String fileUrl = FileConvertUtils.upload(fileContent, fileType);
            String fileHash = FileConvertUtils.getSHA256(fileContent);
            FileConvertResult convertResult = new FileConvertResult();
            // pdf and ofd need a rendered snapshot. Any other type, such as an image, serves
            // directly as its own image and snapshot.
            if ("pdf".equalsIgnoreCase(fileType) || "ofd".equalsIgnoreCase(fileType)) {
                SnapshotService snapshotService = new SnapshotService();
                JSONObject snapshot = snapshotService.createSnapshot(fileContent, fileHash, fileUrl,
                        UUID.randomUUID() + "." + fileType, fileType, true);
                // A pdf is its own PDF. An ofd keeps its upload as the OFD and takes its PDF
                // address from the snapshot result.
                if ("pdf".equalsIgnoreCase(fileType)) {
                    convertResult.setPdfUrl(fileUrl);
                } else {
                    convertResult.setOfdUrl(fileUrl);
                    convertResult.setPdfUrl(snapshot.getString("pdfUrl"));
                }
                convertResult.setImageUrl(snapshot.getString("snapshotUrl"));
                convertResult.setSnapshotUrl(snapshot.getString("snapshotUrl"));
            } else {
                convertResult.setImageUrl(fileUrl);
                convertResult.setSnapshotUrl(fileUrl);
            }
            // errcode stays 0000 even when upload returns an empty URL. Only success tells whether
            // a file was actually stored.
            convertResult.setSuccess(StringUtils.isNotEmpty(fileUrl));
            result.put("errcode", "0000");
            result.put("data", convertResult);
        } catch (Exception e) {
            logger.error("文件上传失败", e);
            // Exceptions from upload, hashing or snapshot creation all end here with the exception
            // message as the description.
            result.put("errcode", "0001");
            result.put("description", e.getMessage());
        }
        return result;
    }
}
