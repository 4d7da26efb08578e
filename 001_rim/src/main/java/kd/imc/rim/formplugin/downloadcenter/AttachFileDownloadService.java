/*
 * Downloads one attachment for a form. It reads the attachment's path and name from the parameter
 * map and turns the stored path into a real path with the attachment file service. It reads the
 * bytes through FileUtils, saves them in the temp file cache under a name that ends in the
 * returned file type, and opens the cache URL in the plugin's view. Each failed step shows a tip
 * notification in that view and returns early.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AttachFileDownloadService extends DownLoadService {

    public static String ATTACH_URL = "attachUrl";
    public static String ATTACH_NAME = "attachName";
    private static Log LOGGER = LogFactory.getLog(AttachFileDownloadService.class);


    /**
     * The map is read only through the ATTACH_URL and ATTACH_NAME keys. An empty map or a blank
     * URL stops here with a tip, and nothing is read from the file service.
     */
    public void downloadAttachFile(Map<String, String> params, AbstractFormPlugin plugin) {
        if (MapUtils.isEmpty(params)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("附件参数为空", "FpzsViewAttachPlugin_1", "imc-rim-formplugin"));
            return;
        }
        String attachUrl = params.get(ATTACH_URL);
        String attachName = params.get(ATTACH_NAME);

        if (StringUtils.isBlank(attachUrl)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("附件地址为空", "FpzsViewAttachPlugin_2", "imc-rim-formplugin"));
            return;
        }

        // 路径解析
        attachUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(attachUrl);

        // The pair's left side is used as the file type for the name's extension, and its right
        // side is the content. A null pair or null content is logged and shown as an
        // empty-download tip.
        Pair<String, byte[]> fileContent = FileUtils.getFileContent(attachUrl);
        if (fileContent == null || fileContent.getRight() == null) {
            LOGGER.info("downloadFiles-" + attachUrl + "下载内容为空");
            plugin.getView().showTipNotification(ResManager.loadKDString("下载内容为空", "FpzsViewAttachPlugin_3", "imc-rim-formplugin"));
            return;
        }
        // An empty name is replaced by a random UUID string, so getFileName always gets a base
        // name to attach the file type to.
        if(org.apache.commons.lang3.StringUtils.isEmpty(attachName)){
            attachName = UUID.randomUUID();
        }
        boolean isSuccess = false;
        new InvoiceFileDownloadService();
        // The cached file is given a timeout of 30000. An empty URL from the cache leaves
        // isSuccess false and leads to the generic failure tip below.
        String downloadUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                getFileName(attachName,fileContent.getLeft()), new ByteArrayInputStream(fileContent.getRight()), 30000);
        if (StringUtils.isNotEmpty(downloadUrl)) {
            isSuccess = true;
            plugin.getView().openUrl(downloadUrl);
        }
        if (!isSuccess) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin"));
        }
    }



    /**
     * 按文件类型替换或追加文件后缀
     *
     * @param defaultFile
     * @param fileType
     * @return
     */
    public static String getFileName(String defaultFile, String fileType) {
        // 文件类型或文件名为空时返回原文件名
        if (org.apache.commons.lang3.StringUtils.isEmpty(fileType)
                || org.apache.commons.lang3.StringUtils.isEmpty(defaultFile)) {
            return defaultFile;
        }
        // The last dot is the one that counts. With "pdf", "a.b.ofd" becomes "a.b.pdf", "invoice"
        // with no dot becomes "invoice.pdf", and "x." keeps its dot and becomes "x.pdf".
        int index = defaultFile.lastIndexOf('.');
        if (index < 0) {
            return defaultFile + "." + fileType;
        }
        return defaultFile.substring(0, index+1) + fileType;
    }
}
