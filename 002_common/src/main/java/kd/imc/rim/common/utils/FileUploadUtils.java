/*
 * Stores files in the attachment file service and records each stored path as a bos_attachment
 * row, with an optional SHA-256 lookup so identical Base64 content is uploaded once. Each upload
 * variant first strips any directory part from fileName, uploads, then passes the record to
 * saveBasAttachmentSync, which runs saveBasAttachment on a thread pool with the request context;
 * uploads return the stored path, or null on failure. The rim_invoice_file_aws table maps a
 * content hash to a path: queryFileAwsPathByFileHash reads it before upload and saveFileAws writes
 * it after. Other helpers build dated storage directories, derive file ids, delete or move files,
 * and publish temporary cache URLs.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 文件上传工具类
 */
public class FileUploadUtils {
	private static final Log logger = LogFactory.getLog(FileUploadUtils.class);

	/**
	 * 文件存储路径
	 */
	private static final String FMT_ATT_PATH = "/%s/%s/%s%s/rim/%s/%s/";

	/**
	 * 文件上传（base64）
	 * @param storePath
     * @param fileName
     * @param base64
     * @return
	 */
	public static String uploadBase64(String storePath, String fileName, String base64) {
		// Hash-based reuse is on by default.
		return uploadBase64(storePath,fileName,base64,true);
	}
		/**
         * 文件上传（base64）
         * @param storePath
         * @param fileName
         * @param base64
         * @return
         */
	public static String uploadBase64(String storePath, String fileName, String base64, boolean cacheAwsFile) {
		// Backslashes are turned into slashes first, so both separators are handled; "a\b/c.pdf"
		// ends as "c.pdf".
		fileName = fileName.replaceAll("\\\\", "/");
		int index = fileName.lastIndexOf('/');
		if (index != -1) {
			fileName = fileName.substring(index + 1);
		}

		InputStream stream = null;
		try {
			// Invalid Base64 throws IllegalArgumentException, which the catch below turns into a
			// null result.
			byte[] decodedBytes = Base64.getDecoder().decode(base64);
			String fileHash = null;
			if(cacheAwsFile) {
				fileHash = FileConvertUtils.getSHA256(decodedBytes);
				// On a hash hit the stored path is returned at once: nothing is uploaded, no
				// bos_attachment row is written, and storePath is not used.
				String fileAwsPath = queryFileAwsPathByFileHash(fileHash);
				if(org.apache.commons.lang.StringUtils.isNotEmpty(fileAwsPath)){
					logger.info("exists-file-aws return path:{}",fileAwsPath);
					return fileAwsPath;
				}
			}


			FileService fileService = FileServiceFactory.getAttachmentFileService();

			stream = new ByteArrayInputStream(decodedBytes);
			FileItem fileItem = new FileItem(fileName, storePath, stream);
			//删除重复储存
			if (fileService.exists(storePath)) {
				logger.info("delete-file-uploadBase64:{}",storePath);
				fileService.delete(storePath);
			}
			String path = fileService.upload(fileItem);
			//保存到bos_attachment中
			saveBasAttachmentSync(path, fileName, "rim_fpzs_main", "", decodedBytes.length);
			if(cacheAwsFile) {
				//保存关系
				saveFileAws(path, fileHash);
			}

			return path;
		} catch (Exception e) {
			logger.error("上传文件失败：" + storePath, e);
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 保存
	 * @param filePath
	 * @param fileSerial
	 */
	private static void saveFileAws(String filePath, String fileSerial) {
		// Nothing is saved unless both the path and the hash are present.
		if(org.apache.commons.lang.StringUtils.isEmpty(filePath) || org.apache.commons.lang.StringUtils.isEmpty(fileSerial)){
			return;
		}
		DynamicObject fileAws= BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
		fileAws.set("download_url", filePath);
		fileAws.set("serial_no", fileSerial);
		fileAws.set("down_type", "cachePathByFileHash");
		SaveServiceHelper.save(new DynamicObject[]{fileAws});
	}

	/**
	 * 查询
	 * @param fileHash
	 * @return
	 */
	private static String queryFileAwsPathByFileHash(String fileHash){
		if(org.apache.commons.lang.StringUtils.isEmpty(fileHash)){
			return null;
		}
		// Only download_url is read, from one row whose serial_no equals the hash.
		DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file_aws", "download_url", new QFilter[]{new QFilter("serial_no", "=",fileHash)});
		if(object!= null){
			return object.getString("download_url");
		}
		return null;
	}

	/**
	 * 文件上传（byte[]）
	 * @param storePath
	 * @param fileName
	 * @param bytes
	 * @return
	 */
	public static String uploadBytes(String storePath, String fileName, byte[] bytes) {
		// Unlike uploadBase64 there is no hash reuse and no deletion of an existing file at
		// storePath.
		fileName = fileName.replaceAll("\\\\", "/");
		int index = fileName.lastIndexOf('/');
		if (index != -1) {
			fileName = fileName.substring(index + 1);
		}

		InputStream stream = null;
		try {
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			logger.info("上传文件:{}大小{}",storePath,bytes.length);
			stream = new ByteArrayInputStream(bytes);
			FileItem fileItem = new FileItem(fileName, storePath, stream);
			String path = fileService.upload(fileItem);
			//保存到bos_attachment中
			saveBasAttachmentSync(path, fileName, "rim_fpzs_main", "", bytes.length);
			return path;
		} catch (Exception e) {
			logger.error("上传文件失败：" + storePath, e);
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 文件上传（流）
	 * @param storePath
	 * @param fileName
	 * @param in
	 * @return
	 */
	@SdkDeprecated
	public static String upload(String storePath, String fileName, InputStream in) {
		fileName = fileName.replaceAll("\\\\", "/");
		int index = fileName.lastIndexOf('/');
		if (index != -1) {
			fileName = fileName.substring(index + 1);
		}

		try {
			// The size is read before upload consumes the stream; the caller still owns and must
			// close in.
			int length = in.available();
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			FileItem fileItem = new FileItem(fileName, storePath, in);
			String path = fileService.upload(fileItem);
			//保存到bos_attachment中
            saveBasAttachmentSync(path, fileName, "rim_fpzs_main", "", length);
			return path;
		} catch (Exception e) {
			logger.error("上传文件失败：" + storePath, e);
			return null;
		}
	}

	/**
	 * An existence check runs before the delete, and any error is logged rather than thrown.
	 */
	public static void delete(String fileFullName) {
		try {
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			if (fileService.exists(fileFullName)) {
				logger.info("delete-file-delete:{}",fileFullName);
				fileService.delete(fileFullName);
			}
		} catch (Exception e) {
			logger.info("删除文件异常", e);
		}
	}

	/**
	 * 不建议使用
	 * @param url
	 * @return
	 */
	@SdkDeprecated
	public static String getSHA256FromCache(String url) {
		// Hashes the cached content at url, or returns null when the cache has no such entry.
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		if (tempFileCache.exists(url)) {
			String fileHash = FileUtils.getSHA256(tempFileCache.getInputStream(url));
			return fileHash;
		}
		return null;
	}

	/**
	 * 不建议使用
	 * @param url
	 * @return
	 */
	@SdkDeprecated
	public static String getSHA256FromAttach(String url) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		// No existence check is made before the stream is opened.
		String fileHash = FileUtils.getSHA256(service.getInputStream(url));
		return fileHash;
	}

	public static void moveToNewPath(String oldFileFullName, String newFileFullName) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		// The old file is deleted only after the new one was read and uploaded.
		try (InputStream fileInputStream = service.getInputStream(oldFileFullName)) {
			// The new file name is the text after the last slash, or the whole path when there is
			// none.
			String fileName = newFileFullName.substring(newFileFullName.lastIndexOf('/') + 1, newFileFullName.length());
			// A null result means the upload failed, so the old file is kept.
			if (upload(newFileFullName, fileName, fileInputStream) == null) {
				return;
			}
		} catch (Exception e) {
			logger.error("移动文件失败：" + oldFileFullName, e);
			return;
		}
		// This delete runs outside the try, so its exceptions reach the caller.
		if (service.exists(oldFileFullName)) {
			logger.info("delete-file-moveToNewPath:{}",oldFileFullName);
			service.delete(oldFileFullName);
		}
	}	

	/**
	 * 生成快照路径
	 * @param uploadUrl
	 * @return
	 */
	public static String getSnapshotPathByUploadUrl(String uploadUrl) {
		// Combines today's "inv" directory with the file id derived from the url.
		String invoiceDir = FileUploadUtils.getInvoiceDir("inv");
		return invoiceDir + FileUploadUtils.getFileIdByUploadUrl(uploadUrl);
	}

	/**
	 * 生成fileId
	 * @param uploadUrl
	 * @return
	 */
	public static String getFileIdByUploadUrl(String uploadUrl) {
		// An empty url gets a new value from UUID.randomUUIDZero on each call; any other url gets
		// MD5.md5Hex of the url.
		if (org.apache.commons.lang.StringUtils.isEmpty(uploadUrl)) {
			return UUID.randomUUIDZero();
		}
		return MD5.md5Hex(uploadUrl);
	}

	/**
	 * 文件上传路径
	 * @param type
	 * @return
	 */
	@SdkDeprecated
	public static String getInvoiceDir(String type) {
		RequestContext context = RequestContext.get();
		Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        int tempMonth = calendar.get(Calendar.MONTH) + 1;
        // The month is padded to two digits, while the day is not padded, so day 7 stays "7".
        String month = tempMonth >= 10 ? String.valueOf(tempMonth) : "0" + tempMonth;
		int date = calendar.get(Calendar.DATE);
        return String.format(FMT_ATT_PATH, context.getTenantId(), context.getAccountId(), year, month, date, type);
	}

    public static void saveBasAttachmentSync(String path, String fileName, String billtype, String interid, int fileSize) {
        // Fire and forget: the caller neither waits nor sees failures of the save.
        ThreadPools.executeOnceIncludeRequestContext("saveBasAttachmentSync", () -> saveBasAttachment(path, fileName, billtype, interid, fileSize));
    }

    public static void saveBasAttachment(String path, String fileName, String billtype, String interid, int fileSize) {
        try {
            logger.info("保存bos_attachment,{},{}", path, fileName);
            QFilter billIdsFilter = new QFilter("ffileid", "=", path);
            // If a bos_attachment row already has this ffileid, nothing is saved, so repeated
            // saves of one path add no duplicate rows.
            DynamicObject idObject = QueryServiceHelper.queryOne("bos_attachment", "id", billIdsFilter.toArray());
            DynamicObject dynamicObject = null;
            Date today = new Date();
            if (idObject != null){
                return;
            }
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynamicObject.set("fcreatetime", today);
            // finterid defaults to a generated value and is replaced by interid when interid is
            // not empty.
            dynamicObject.set("finterid", UUID.randomUUIDZero());
            if (org.apache.commons.lang.StringUtils.isEmpty(billtype)){
                billtype = "rim_fpzs_main";
            }
            if (!org.apache.commons.lang.StringUtils.isEmpty(interid)) {
                dynamicObject.set("finterid", interid);
            }
            dynamicObject.set("fbilltype", billtype);
            dynamicObject.set("fmodifytime", today);
            dynamicObject.set("faliasfilename", fileName);
            dynamicObject.set("fattachmentname", fileName);
            // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
            // the whole name is used, and "scan.PDF" gives "PDF".
            dynamicObject.set("fextname", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
            // The size is stored in whole kilobytes rounded down, with a minimum of 1: 500 bytes
            // gives 1 and 2050 bytes gives 2.
            int size = fileSize / 1024;
            if (size > 0) {
                dynamicObject.set("fattachmentsize", size);
            } else {
                dynamicObject.set("fattachmentsize", 1);
            }
            dynamicObject.set("fcreatemen", RequestContext.get().getUserId());
            dynamicObject.set("fattachmentpanel", "attachmentpanel");
            dynamicObject.set("ffileid", path);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Throwable e) {
            logger.info("保存bos_attachment1失败:{},{}", path, fileName);
        }
    }

    /**
     * 得到临时文件URL
     * @param inputStream
     * @param timeout
     * @return
     */
    public static String getTempFileUrl(String fileName, InputStream inputStream, int timeout) {
        // This overload registers no permission for the URL.
        return getTempFileUrl(fileName, inputStream, timeout, false, null, null);
    }
    /**
     * 得到临时文件URL
     * @param inputStream
     * @param timeout
     * @return
     */
    public static String getTempFileUrl(String fileName, InputStream inputStream, int timeout, String entityId, String permissionItemId) {
        // This overload always registers a permission for the entity and permission item.
        return getTempFileUrl(fileName, inputStream, timeout, true, entityId, permissionItemId);
    }
    /**
     * 得到临时文件URL
     * @param inputStream
     * @param timeout
     * @return
     */
    public static String getTempFileUrl(String fileName, InputStream inputStream, int timeout, boolean isPermission, String entityId, String permissionItemId) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The stream is stored in the temp file cache, and the URL it returns stays valid for
        // timeout.
        String urls = tempFileCache.saveAsUrl(fileName, inputStream, timeout);
        if (isPermission) {
            // The permission is given the same timeout as the cached file.
            PermissionUtils.addTempFilePermission(urls, entityId, permissionItemId, timeout);
        }
        return urls;
    }
}
