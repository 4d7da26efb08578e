/*
 * Turns PDF bytes into a snapshot image and returns the stored image's URL, or null when the
 * remote path fails. A config value read once at construction decides the path: when it is "aws",
 * the PDF is posted as form data to a remote snapshot endpoint and the returned snapshot is
 * downloaded and re-uploaded; otherwise the PDF is rendered locally to JPG and uploaded.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 文件转换
 */
public class FileConvertService {

    private static final Log logger = LogFactory.getLog(FileConvertService.class);

    /**
     * 转换类型
     */
    private boolean isAws = false;
    /**
     * 连接超时时间（毫秒）
     */
    private static final int connectionTimeout = 3000;
    /**
     * 读取超时时间（毫秒）
     */
    private static final int readTimeout = 60000;

    /**
     * 初始化
     */
    public FileConvertService() {
        // The conversion mode is fixed when the instance is created, so later config changes
        // affect only new instances.
        isAws = "aws".equals(RimConfigUtils.getConfig("rim_fpzs", "converttype"));
    }

    /**
     * 快照
     *
     * @return url
     */
    public String pdf2imageByte(byte[] byteArray, String imageUrl) {

        if (isAws()) {
            try {
                Map<String, Object> bodyMap = Maps.newHashMap();

                // A random name with a .pdf suffix is given as the uploaded file's name in the
                // multipart request.
                String file = UUID.randomUUIDZero() + ".pdf";
                ByteArrayInputStream valueInputStream = new ByteArrayInputStream(byteArray);
                AwsFpyService service = AwsFpyService.newInstance();
                String token = service.getAccessToken(Long.valueOf(-1L));
                String url = service.getUrl("msg_generate_snapshots", token);

                // The form post uses a 3-second connect timeout and a 60-second read timeout, and
                // the body map adds no extra fields.
                String result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(), null,valueInputStream, file, bodyMap, connectionTimeout, readTimeout);
                // An empty or null response body yields null with no log entry.
                if (!StringUtils.isNotEmpty(result)) {
                    return null;
                }
                JSONObject json = JSONObject.parseObject(result);
                String snapshotPreUrl = json.getString("snapshotPreUrl");
                // A response without snapshotPreUrl is logged in full and yields null.
                if (!StringUtils.isNotEmpty(snapshotPreUrl)) {
                    logger.info("远程生成快照:{}",result);
                    return null;
                }
                // The result may be a JSONObject, whose file_url is returned, null, or any other
                // object, whose toString is returned.
                Object imageObject = FileUtils.downLoadAndUpload(snapshotPreUrl, UUID.randomUUIDZero());
                if (imageObject instanceof JSONObject) {
                    return ((JSONObject) imageObject).getString("file_url");
                } else if (imageObject == null) {
                    return null;
                } else {
                    return imageObject.toString();
                }

            } catch (Exception e) {
                logger.error("远程生成快照失败", e);
                return null;
            }
        } else {
            // imageUrl is used only by this local path, as the third argument of the upload.
            byte[] imageArray = FileConvertUtils.pdf2imageByte(byteArray, "jpg");
            String imageResult = FileConvertUtils.upload(imageArray, null, imageUrl);
            return imageResult;
        }
    }

    public boolean isAws() {
        return isAws;
    }
}
