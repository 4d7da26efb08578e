/*
 * Decides how an uploaded PDF is handled: either passed on whole as a recognised or importable
 * document, or rendered page by page to JPG images that are uploaded and attached as sub-files.
 * extractpdf reads the decoded bytes, returns a cached result keyed by their SHA-256 when one
 * exists, runs invoice recognition through analysis for files under 20 MB, and falls back to text
 * checks on page two for multi-page files. Both the whole-file and the split outcome are stored
 * through cacheSplitResult with a timeout argument of 3600. Configuration entries switch
 * recognition off, set the render DPI, cap the number of split pages and steer
 * setOriginalStateDefault.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.pdfanalysis.utils.analysis.digital.VatInvoice;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * pdf内容相关处理工具类
 */
public class ItextPdfUtils {

	private static Log logger = LogFactory.getLog(ItextPdfUtils.class);
	/**
	 * Set once at class load and only used as a log tag, so every call logs the same value.
	 */
	private static String id = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
    /**
     * pdf文件处理：识别发票，或按页拆分为图片
     *
     * @param fileUrl
     * @param fileName
     * @param fileByte
     * @return
     * @throws java.io.IOException
     */
    public static FormFileEntity extractpdf(String fileUrl, String fileName, byte[] fileByte) throws IOException {
		logger.info("pdf处理{},{}", id, fileName);
		boolean signatureFlag = false;
		FormFileEntity formFileEntity = new FormFileEntity(fileUrl, fileName);
		formFileEntity.setFileByte(fileByte);
		// Everything below works on the bytes read from this decoded stream rather than on
		// fileByte directly.
		try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl), fileByte)) {
			byte[] byt = FileUtils.getByte(fileInputStream);
			// 校验是否是空文件
			if(byt == null || byt.length == 0){
				formFileEntity.setSuccess(false);
				formFileEntity.setMessage("");
				return formFileEntity;
			}
			String fileHash = FileConvertUtils.getSHA256(byt);
			// A hit skips all parsing; only the original-state value is recomputed on the cached
			// entity from the current bytes.
			FormFileEntity cacheResult = getSplitResultCache(fileHash);
			if (cacheResult != null) {
				setOriginalStateDefault(byt, cacheResult);
				return cacheResult;
			}
			formFileEntity.setFileHash(fileHash);
			formFileEntity.setFileSize(byt.length);
			try (PDDocument document = PDDocument.load(byt)) {
				long startTime = System.currentTimeMillis();
				int numberOfPages = document.getNumberOfPages();
				if (numberOfPages == 0) {
					// A zero-page document returns null rather than an entity, so callers must
					// handle null.
					return null;
				}
				int length = byt.length;
				JSONObject invoice = null;
				// Files of 20 * 1024 * 1024 = 20971520 bytes or more skip recognition and the text
				// checks, leaving signatureFlag false and invoice null, so they go straight to the
				// page limit and splitting.
				if (length < 20 * 1024 * 1024) {
					// 如果页数大于一直接进入多发票识别
					boolean isMore = false;
					if(numberOfPages > 1) {
						isMore = true;
					}
					// Multi-page files are always analysed here; a single page only when the
					// analysis switch is on.
					if (numberOfPages > 1 || isAnalysis()) {
						invoice = analysis(byt, isMore);
					}
					if (invoice != null) {
						// A result with no invoice but type 2 returns the entity whole, without
						// marking success and without caching it.
						if(invoice.get("invoice") == null && "2".equals(invoice.getString("type"))) {
							formFileEntity.setFileType("pdf");
							formFileEntity.setFileName(fileName);
							formFileEntity.setFileUrl(fileUrl);
							return formFileEntity;
						}
						Long invoiceType = 0L;
						//如果为多票则取第一张发票的类型，其余数据无用
						if(isMore) {
							// In multi mode analysis has already turned the list into a JSONArray,
							// so the first element's converted type stands for the whole file; an
							// empty list leaves the type at 0.
							JSONArray array = invoice.getJSONArray("invoice");
							if(array != null && array.size() > 0) {
								invoiceType = array.getJSONObject(0).getLong("invoiceType");
							}
						}else {
							invoiceType = invoice.getLong("invoiceType");
						}
						// 如果为电子票种则直接导入
						signatureFlag = !InputInvoiceTypeEnum.isEleInvoice(invoiceType);
					} else if (numberOfPages == 1) {
						// 单页pdf默认直接导入
						signatureFlag = true;
					} else if (numberOfPages > 1) {
						// 静态文字识别清单，其他页text携带到识别
						PDFTextStripper stripper = new PDFTextStripper();
						// Only page two is examined: a fixed marker word at position 2 or later,
						// or five fixed phrases all present, lets the file pass whole; otherwise
						// its text is kept on the entity.
						stripper.setStartPage(2);
						stripper.setEndPage(2);
						String textFromPage = stripper.getText(document);
						if (textFromPage.indexOf("清单") > 1) {
							signatureFlag = true;
						} else if (textFromPage.indexOf("所属增值税") > 0 && textFromPage.indexOf("发票代码") > 0 && textFromPage.indexOf("页") > 0
								&& textFromPage.indexOf("第") > 0 && textFromPage.indexOf("者提") > 0) {
							signatureFlag = true;
						} else {
							signatureFlag = false;
							formFileEntity.setSecondPageText(textFromPage);
						}
					} else {
						signatureFlag = false;
					}
				}
				// 校验源文件状态
				setOriginalStateDefault(byt, formFileEntity);
				// A file passes whole when signatureFlag is set or recognition returned a result,
				// so an electronic invoice with signatureFlag false still passes through invoice
				// being non-null.
				if (signatureFlag || invoice != null) {
					formFileEntity.setFileType("pdf");
					formFileEntity.setInvoiceInfo(invoice);
					formFileEntity.setSignatureFlag(signatureFlag);
					formFileEntity.setSuccess(true);
					// Cleared on the whole-file path so page-two text is not stored with the
					// cached result.
					formFileEntity.setSecondPageText(null);
					logger.info("pdf文件处理{}页,{}kb,耗时{}", numberOfPages, length / 1024,
							System.currentTimeMillis() - startTime);
					cacheSplitResult(fileHash, formFileEntity);
					return formFileEntity;
				}
				int maxPdfPage = 50;
				// 尝试去配置表获取配置的pdf拆分页数限制
				String maxPdfPageStr = ImcConfigUtil.getValue("rim_fpzs", "maxpdfpage");
				if(StringUtils.isNotBlank(maxPdfPageStr)) {
					// A non-numeric config value throws NumberFormatException, which the generic
					// catch below turns into an unsplit entity.
					maxPdfPage = Integer.parseInt(maxPdfPageStr);
				}
				// With the default limit, a 60-page file fails with code 0300 instead of being
				// rendered.
				if (numberOfPages > maxPdfPage) {
					throw new MsgException("0300", String.format(ResManager.loadKDString("解析失败,多页pdf超过%1$s页","ItextPdfUtils_0", "imc-rim-common", new Object[] {}), maxPdfPage));
				}
				formFileEntity.setFileType("pdf");
				formFileEntity.setSignatureFlag(false);
				PDFRenderer pdfRenderer = new PDFRenderer(document);
				//默认100dpi进行降低图片分辨率
				float dpi = getSplitPdfDpi();
				//按页切割
				for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
					BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
					// Page indexes are zero-based, so scan.pdf gives scan_0.jpg, scan_1.jpg; a
					// name without a dot makes substring throw, which the generic catch handles.
					String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + pageIndex + ".jpg";
					try (ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
						ImageIO.write(bufferedImage, "jpg", imageOs);
						String subUrl = FileConvertUtils.upload(imageOs.toByteArray(),"jpg");
						FormFileEntity subformFileEntity = new FormFileEntity(subUrl, imageName);
						subformFileEntity.setFileType("jpg");
						subformFileEntity.setSignatureFlag(false);
						formFileEntity.addSubFile(subformFileEntity);
					}
				}
				logger.info("pdf切割与提取图片{}页,{}kb,耗时{}", numberOfPages, length / 1024,
						System.currentTimeMillis() - startTime);
				cacheSplitResult(fileHash, formFileEntity);
				return formFileEntity;
			}catch (MsgException e){
				// Page-limit errors reach the caller; any other failure returns the entity as
				// built so far, possibly with some sub-files already attached.
				throw e;
			} catch (Exception ex) {
				formFileEntity.setFileType("pdf");
				formFileEntity.setFileName(fileName);
				formFileEntity.setFileUrl(fileUrl);
				logger.error("校验源文件异常异常:" + ex.getMessage(), ex);
			}
		}
		return formFileEntity;
	}

	/**
	 * With sign_type 1, text on page 1 or any error while extracting it sets the value 1, and
	 * empty page text leaves the field unchanged; any other sign_type, or a PDF that cannot be
	 * opened, sets the empty string.
	 */
	private static void setOriginalStateDefault(byte[] pdfInput, FormFileEntity formFileEntity) throws IOException {
		try {
			PdfReader reader = new PdfReader(pdfInput);
			PdfTextExtractor pdfTextExtractor = new PdfTextExtractor(reader);
			String signType = RimConfigUtils.getConfig("rim_recog_check", "sign_type");
			logger.info("signType:{}", signType);
			if("1".equals(signType)) {
				try {//默认获取第一页
					// PdfTextExtractor numbers pages from 1.
					String textFromPage = pdfTextExtractor.getTextFromPage(1);
					logger.info("textFromPage:{}", textFromPage);
					if (!StringUtils.isEmpty(textFromPage)) {
						//非图片
						formFileEntity.setOriginalStateDefault("1");
					}
				} catch (Throwable ignore) {
					formFileEntity.setOriginalStateDefault("1");
				}
			}else {
				formFileEntity.setOriginalStateDefault("");
			}
		} catch (Exception ignore) {
			formFileEntity.setOriginalStateDefault("");
		}
	}


    /**
     * 解析pdf中的发票
     *
     * @param fileStreamByte
     * @param more
     * @return
     */
    public static JSONObject analysis(byte[] fileStreamByte,boolean more) {
		long start = System.currentTimeMillis();
		JSONObject pdfInvoice = PdfAnalysisService.analysis(fileStreamByte, more);
		logger.info("pdf解析结果耗时{}：{}",System.currentTimeMillis()-start,pdfInvoice);
		// A null from the service passes through; a missing invoice gives null unless type is 2,
		// in which case the raw result is returned.
		if(pdfInvoice != null) {
			Object invoice = pdfInvoice.get("invoice");
			if(invoice == null) {
				if("2".equals(pdfInvoice.getString("type"))) {
					return pdfInvoice;
				}
				return null;
			}
			// In multi mode each VatInvoice is round-tripped through JSON, fixed and
			// type-converted, then written back into the outer result; in single mode the fixed
			// invoice replaces the outer object, which is why extractpdf reads invoiceType at the
			// top level.
			if(more) {
				List<VatInvoice> array = (List<VatInvoice>) invoice;
				JSONArray result = new JSONArray();
				for (int i = 0; i < array.size(); i++) {
					JSONObject jsonObject = PdfAnalysisService.fixInvoiceInfo(JSONObject.parseObject(JSON.toJSONString(array.get(i))));
					result.add(putInvoiceType(jsonObject));
				}
				pdfInvoice.put("invoice", result);
			}else {
				JSONObject jsonObject = PdfAnalysisService.fixInvoiceInfo(JSONObject.parseObject(JSON.toJSONString(invoice)));
				pdfInvoice = putInvoiceType(jsonObject);
			}
		}
		return pdfInvoice;
    }

	/**
	 * 发票类型转换
	 *
	 * @param invoice
	 * @return
	 */
	private static JSONObject putInvoiceType(JSONObject invoice) {
		if (invoice != null) {
			// Replaces the recognised type string with the Long code from InputInvoiceTypeEnum,
			// changing the given object in place.
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
			invoice.put("invoiceType", invoiceType);
		}
		return invoice;
	}

	/**
	 * 获取要生成pdf图片的dpi
	 *
	 * @return
	 */
	public static float getSplitPdfDpi() {
		//默认100
		String dipStr = RimConfigUtils.getConfig("rim_pdf_split", "dpi");
		// Examples: 450 gives 300, 150 gives 150, and 1, anything below it or a blank value gives
		// 100.
		if (!StringUtils.isEmpty(dipStr)) {
			float dpi = BigDecimalUtil.transDecimal(dipStr).floatValue();
			//最大300
			if (dpi >= 300) {
				return 300;
			} else if (dpi > 1) {
				return dpi;
			}
		}
		return 100;
	}
	/**
	 * 识别开关校验
	 */
	private static boolean isAnalysis() {
		String dipStr = RimConfigUtils.getConfig("rim_pdf_split", "analysis");
		// Recognition stays on unless the value is exactly 0, so a missing setting counts as on.
		return !"0".equals(dipStr);
	}

	/**
	 * 文件缓存
	 *
	 * @param fileHash
	 * @param formFileEntity
	 */
	public static void cacheSplitResult(String fileHash, FormFileEntity formFileEntity) {
		// The split_ prefix matches the key built in getSplitResultCache; the entity is stored as
		// a JSON string.
		CacheHelper.put("split_" + fileHash, SerializationUtils.toJsonString(formFileEntity), 3600);
	}

	/**
	 * 获取文件缓存
	 *
	 * @param fileHash
	 * @return
	 */
	public static FormFileEntity getSplitResultCache(String fileHash) {
		String cacheKey = "split_" + fileHash;
		String cache = CacheHelper.get(cacheKey);
		// A missing or empty entry counts as a miss and returns null.
		if (!StringUtils.isEmpty(cache)) {
			logger.info("文件缓存key:{}",cacheKey);
			return SerializationUtils.fromJsonString(cache, FormFileEntity.class);
		}
		return null;
	}

}
