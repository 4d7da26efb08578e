/*
 * Runs, as a Callable, the per-file work of checking a file's signature and producing its snapshot
 * URLs, returning them in a JSONObject. call() takes one of three paths: sign-only, which loads
 * the bytes by localUrl if absent and returns just isOriginal; no content, which returns localUrl
 * as image and snapshot with fileType "2"; or full processing. Full processing fills a missing
 * hash with SHA-256, optionally checks the signature, then either uploads the content directly
 * when totalPage exceeds 1 or delegates to convert(), which asks SnapshotService for pdf and ofd
 * URLs. setSignOnly and setTotalPage steer these paths, so they must be called before call().
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.PdfVerifyResult;
import kd.imc.rim.file.utils.PdfVerifyUtils;
import kd.imc.rim.file.utils.SignatureUtils;

public class FileUploadAndSignTask implements Callable<JSONObject> {
	private final static Log logger = LogFactory.getLog(FileUploadAndSignTask.class);
	private String localUrl;
	private byte[] fileContent;
	private String fileType;
	private String fileName;
	private String fileHash;
	boolean signFlag = false;
	private RequestContext ctx;
	/**
	 * Defaults to 1, so convert() is used unless setTotalPage sets a value above one.
	 */
	private int totalPage = 1;
	boolean signOnly = false;
	private String syncFlag;

	public FileUploadAndSignTask(String localUrl, byte[] fileContent, String fileName, String fileType, String fileHash,
			boolean signFlag, String syncFlag, RequestContext ctx) {
		this.localUrl = localUrl;
		this.fileContent = fileContent;
		this.fileType = fileType;
		this.signFlag = signFlag;
		this.syncFlag = syncFlag;
		this.ctx = ctx;
		this.fileHash = fileHash;
		this.fileName = fileName;
	}

	@Override
	public JSONObject call() throws Exception {
		JSONObject result = new JSONObject();
		boolean isOriginal = false;
		// Sign-only needs both flags; with signOnly set but signFlag false, execution falls
		// through to the other paths.
		if (signOnly && signFlag) {
			if (fileContent == null) {
				// The decoded stream is closed by try-with-resources, and the bytes are kept in
				// fileContent for sign() to read.
				try (InputStream fileInputStream = UrlServiceUtils
						.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(localUrl))) {
					fileContent = FileUtils.getByte(fileInputStream);
				}
			}
			isOriginal = sign();
			result.put("isOriginal", isOriginal);
			return result;
		} else if (fileContent == null) {
			result.put("fileType", "2");
			result.put("imageUrl", localUrl);
			result.put("snapshotUrl", localUrl);
			return result;
		}

		// The hash is computed only when the caller passed none; convert() hands it to
		// SnapshotService.
		if (fileHash == null) {
			fileHash = FileConvertUtils.getSHA256(fileContent);
		}

		if (signFlag) {
			isOriginal = this.sign();
		}
		result.put("isOriginal", isOriginal);

		long start = System.currentTimeMillis();
		FileConvertResult convertResult = null;

		// For multi-page files the raw content is uploaded and that URL serves as image and
		// snapshot. localUrl becomes pdfUrl, fileType is "1" whatever the type, and ofdUrl stays
		// null.
		if (this.totalPage > 1) {
			convertResult = new FileConvertResult();
			String url = FileConvertUtils.upload(fileContent, fileType);
			convertResult.setImageUrl(url);
			convertResult.setSnapshotUrl(url);
			convertResult.setPdfUrl(localUrl);
			result.put("fileType", "1");
		} else {
			convertResult = this.convert(result);
			if ("ofd".equals(fileType)) {
				result.put("fileType", "4");
			} else if ("pdf".equals(fileType)) {
				result.put("fileType", "1");
			} else {
				result.put("fileType", "2");
			}
		}
		result.put("ofdUrl", convertResult.getOfdUrl());
		result.put("pdfUrl", convertResult.getPdfUrl());
		result.put("imageUrl", convertResult.getImageUrl());
		result.put("snapshotUrl", convertResult.getSnapshotUrl());
		logger.info("快照生成耗时:{},{},{},{}", fileType, ctx.getTraceId(), System.currentTimeMillis() - start, result);
		return result;
	}

	// 验签, 判断文件是否为原件
	private boolean sign() {
		boolean isOriginal = false;
		long start = System.currentTimeMillis();
		// Catching Throwable, Errors included, turns any check failure into false instead of
		// failing the task.
		try {
			isOriginal = SignatureUtils.isOriginal(fileContent, fileType, getOriginType(fileType));
			String closeNewSign = ImcConfigUtil.getValue("rim_invoice_sign", "close_new_sign");
			// pdf验签未通过且未关闭新验签时，使用新的pdf验签组件再次校验
			if ("pdf".equalsIgnoreCase(fileType) && !isOriginal && !"1".equals(closeNewSign)) {
				PdfVerifyResult verify = PdfVerifyUtils.verifyWithCerInfo(fileContent);
				logger.info("新的pdf验签结果：{}", verify);
				if (verify != null && verify.isVerify()) {
					isOriginal = true;
				}

			}
		} catch (Throwable t) {
			isOriginal = false;
			logger.info("SignatureUtils.isOriginal error:{}", t);
		}
		logger.info("验签耗时:{},{},{}", fileType, ctx.getTraceId(), System.currentTimeMillis() - start);
		return isOriginal;
	}

	/**
	 * Reads the field fileType, not the parameter. For pdf, a sign_type whose integer value is
	 * nonzero is returned (e.g. "3" gives 3); zero and all other types give 1.
	 */
	private int getOriginType(String type) {
		int originType = 1;
		if ("pdf".equalsIgnoreCase(fileType)) {
			Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
			String recognitionImplStr = configMap.get("sign_type");
			int signType = BigDecimalUtil.transDecimal(recognitionImplStr).intValue();
			if (signType != 0) {
				return signType;
			}
		}
		return originType;
	}

	private FileConvertResult convert(JSONObject returnResult) {
		FileConvertResult result = new FileConvertResult();
		// Types other than pdf and ofd, compared ignoring case, reuse localUrl as image and
		// snapshot without calling SnapshotService.
		if (!"pdf".equalsIgnoreCase(fileType) && !"ofd".equalsIgnoreCase(fileType)) {
			result.setImageUrl(localUrl);
			result.setSnapshotUrl(result.getImageUrl());
			result.setSuccess(true);
			return result;
		}

		SnapshotService service = new SnapshotService();
		JSONObject obj = service.createSnapshot(fileContent, fileHash, localUrl, fileName, fileType, isSynConvert(syncFlag));
		// For pdf, localUrl is the pdfUrl; for ofd, localUrl is the ofdUrl and pdfUrl comes from
		// the service.
		if ("pdf".equalsIgnoreCase(fileType)) {
			result.setPdfUrl(localUrl);
			result.setImageUrl(obj.getString("snapshotUrl"));
			result.setSnapshotUrl(obj.getString("snapshotUrl"));
		} else {
			result.setOfdUrl(localUrl);
			result.setPdfUrl(obj.getString("pdfUrl"));
			result.setImageUrl(obj.getString("snapshotUrl"));
			result.setSnapshotUrl(obj.getString("snapshotUrl"));
		}

		// An empty snapshot URL sets synConvert true in the caller's result object, not in this
		// FileConvertResult.
		if (StringUtils.isEmpty(result.getSnapshotUrl())) {
			returnResult.put("synConvert", true);
		}
		return result;
	}

	/**
	 * Any non-empty syncFlag gives true; otherwise the result is true unless config synconvert
	 * equals "2".
	 */
	private boolean isSynConvert(String syncFlag) {
		if (StringUtils.isEmpty(syncFlag)) {
			return !"2".equals(RimConfigUtils.getConfig("rim_recog_check", "synconvert"));
		} else {
			return true;
		}
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public RequestContext getCtx() {
		return ctx;
	}

	public void setCtx(RequestContext ctx) {
		this.ctx = ctx;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isSignFlag() {
		return signFlag;
	}

	public void setSignFlag(boolean signFlag) {
		this.signFlag = signFlag;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setSignOnly(boolean signOnly) {
		this.signOnly = signOnly;
	}
}
