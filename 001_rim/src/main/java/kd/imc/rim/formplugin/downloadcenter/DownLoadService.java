/*
 * Runs background download-center work and cleans up expired download files. dealSync starts two
 * separate jobs: InvoiceFileDownloadService.deal for batch invoice files and
 * InvoiceExportService.deal for large report exports. deal itself is empty here, so the work lies
 * in those subclasses. clearSync runs clear on a pool thread; under a distributed lock, clear
 * deletes the stored files of rim and bdm download-center records older than seven days and then
 * marks those records as deleted. upload and doZip are helpers that write zip entries and store
 * the finished bytes in the attachment file service.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;

import org.apache.commons.lang3.StringUtils;

public class DownLoadService {

    private static Log logger = LogFactory.getLog(DownLoadService.class);

    /**
     * 异步执行处理事务
     */
    public void dealSync() {
        // The batch download and the report export are submitted as two separate tasks, so neither
        // waits for the other to finish.
        ThreadPools.executeOnce("DownLoadService_deal", () -> {
            // 发票批量下载
            new InvoiceFileDownloadService().deal();
        });
        ThreadPools.executeOnce("DownLoadService_export", () -> {
            // 报表大数据量导出
            new InvoiceExportService().deal();
        });
    }

    /**
     * 清理过期的下载文件
     */
    public void clearSync() {
        ThreadPools.executeOnce("DownLoadService_clear", () -> {
            clear();
        });
    }

    /**
     * 处理
     */
    public void deal() {
    }


    /**
     * 清理
     */
    public void clear() {
        // The lock is released by try-with-resources. If tryLock fails because another caller
        // holds it, this call skips both cleanups and does nothing.
        try (DLock lock = DLock.create("downFile_clear")) {
            if (lock.tryLock()) {
                // 清理rim发票中心下载
                deleteRimFile();
                // 清理bdm下载
                deleteBdmFile();
            }
        }
    }

    /**
     * 删除bdm下载中心文件
     */
    private void deleteBdmFile() {
        // Any exception not caught per file ends the whole pass and is only logged, so the pool
        // thread never sees it. Records already changed in memory are then not saved.
        try {
            // The cutoff is now minus seven days. A run at noon on a given day selects records
            // applied for before noon seven days earlier.
            Date lastDate = DateUtils.addDay(new Date(), -7);
            QFilter filter1 = new QFilter("applytime", "<", lastDate);
            QFilter filter2 = new QFilter("handlestate", "=", "2");
            QFilter filter3 = new QFilter("delstate", "=", "1");
            DynamicObjectCollection collect = QueryServiceHelper.query("bdm_download_center", "id", new QFilter[]{filter1, filter2, filter3});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            List<DynamicObject> updateList = new ArrayList<>(8);
            for (DynamicObject object : collect) {
                // The query fetches only ids, so each record is loaded in full to reach its
                // file_detail entries and to be saved back.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(object.get("id"), "bdm_download_center");
                DynamicObjectCollection fileDetail = obj.getDynamicObjectCollection("file_detail");
                //总包url
                String fileurl = obj.getString("fileurl");
                boolean flag = true;
                if (!StringUtils.isEmpty(fileurl)) {
                    // If deleting the package file fails, the record is skipped with continue. Its
                    // detail files are not tried, and delstate stays "1", so a later run selects
                    // the record again.
                    try {
                        fileService.delete(fileurl);
                    } catch (Exception e) {
                        flag = false;
                        continue;
                    }
                }
                // A failed detail deletion clears the flag but the loop goes on with the other
                // files. Only a record whose every deletion succeeded gets delstate "2".
                for (DynamicObject file : fileDetail) {
                    try {
                        fileService.delete(file.getString("detail_url"));
                    } catch (Exception e) {
                        flag = false;
                    }
                }
                if (flag) {
                    // 标识已删除
                    obj.set("delstate", "2");
                    updateList.add(obj);
                }

            }
            // All marked records are written in one batch update, and none is written when the
            // list is empty.
            if (!updateList.isEmpty()) {
                //更新
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("删除下载文件记录失败", e);
        }
    }

    /**
     * 删除rim发票中心文件
     */
    private void deleteRimFile() {
        try {
            Date lastDate = DateUtils.addDay(new Date(), -7);
            QFilter filter1 = new QFilter("applytime", "<", lastDate);
            QFilter filter2 = new QFilter("state", "=", "2");
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_download_center", "id", new QFilter[]{filter1, filter2});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            List<DynamicObject> updateList = new ArrayList<>(8);
            for (DynamicObject object : collect) {
                // The detail rows are cleared only in memory. The change is saved only if the
                // record reaches updateList, that is, if every upload_detail file was deleted.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_download_center");
                DynamicObjectCollection fileDetail = obj.getDynamicObjectCollection("upload_detail");
                DynamicObjectCollection detail = obj.getDynamicObjectCollection("detail");
                // 清除关联业务数据
                detail.clear();
                boolean flag = true;
                for (DynamicObject file : fileDetail) {
                    try {
                        fileService.delete(file.getString("service_url"));
                    } catch (Exception e) {
                        flag = false;
                    }
                }
                // A record with any failed deletion keeps state "2" and is picked up again by the
                // next run.
                if (flag) {
                    // 标识已删除
                    obj.set("state", "4");
                    updateList.add(obj);
                }

            }
            if (!updateList.isEmpty()) {
                //更新
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("删除下载文件记录失败", e);
        }
    }

    /**
     * 将文件上传到服务器
     *
     * @param fileName
     * @param zipByte
     * @return
     */
    public String upload(String fileName, byte[] zipByte) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The store path is the invoice "temp" directory plus the file name, so uploading the same
        // name twice reaches the same path. The old file is deleted first, and the method returns
        // whatever path the file service's upload returns.
        String storePath = FileUploadUtils.getInvoiceDir("temp") + fileName;
        FileItem fileItem = new FileItem(fileName, storePath, new ByteArrayInputStream(zipByte));
        if(fileService.exists(storePath)){
            fileService.delete(storePath);
        }
        return fileService.upload(fileItem);
    }

    /**
     * 向压缩文件中写入文件
     *
     * @param buffer
     * @param out
     * @param dir
     * @param entryName
     * @throws IOException
     */
    public void doZip(byte[] buffer, ZipOutputStream out, String dir, String entryName) throws IOException {
        // An empty dir puts the entry at the zip root. Otherwise dir "pdf" and entry "a.pdf" give
        // "pdf/a.pdf". Only the entry is closed here; the caller owns the stream and must finish
        // and close it.
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        logger.info("文件类型-压缩包{}", entryName);
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        out.write(buffer);
        out.closeEntry();
    }
}
