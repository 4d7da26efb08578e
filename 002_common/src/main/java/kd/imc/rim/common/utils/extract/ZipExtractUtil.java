/*
 * Reads a zip archive held in memory into a map from entry name to text content, then picks an XML
 * entry out of it as a JSON object with name and message keys. extractXbrl takes any entry whose
 * name contains one of four fixed name parts and ends in xml. extractXml instead goes through a
 * stricter reader that throws MsgException on entries that are not xml or sign, or on xml lacking
 * an expected marker, and returns null when more than one file is present. Both readers decode
 * entries as UTF-8 lines joined without separators, and log and swallow other failures.
 */
package kd.imc.rim.common.utils.extract;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUtils;

/**
 * zip解析
 */
public class ZipExtractUtil {

	private static Log logger = LogFactory.getLog(ZipExtractUtil.class);
	
	/**
	 * Name fragments matched by substring against entry names in extractXbrl, so an entry such as
	 * inv_spcl_issuer_1.xml matches.
	 */
	private static final List<String> XBRLNAME_LIST=Stream.of("inv_ord_issuer","inv_ord_receiver","inv_spcl_issuer","inv_spcl_receiver").collect(Collectors.toList());
	/**
	 * xbrl解析
	 * 
	 * @param fileBytes
	 * @param verifySign
	 * @return
	 */
	public static JSONObject extractXbrl(byte[] fileBytes, boolean verifySign) {
		JSONObject xbrlInfo = null;
		// 压缩包解析
		Map<String, String> zipResult = extractFile(fileBytes);
		logger.info("解析出的附件：{}", zipResult.keySet());
		String source="";
		// 拿到xbrl和sign
		for (Map.Entry<String, String> zipItem : zipResult.entrySet()) {
			for (String xbrlName : XBRLNAME_LIST) {
				// Substring match, so the entry name may carry a prefix or folder path in front of
				// the fragment.
				if (zipItem.getKey().contains(xbrlName)) {
					// Each match replaces xbrlInfo, so with several matching xml entries the one
					// the HashMap iterates last wins, and HashMap order is not the order inside
					// the archive.
					if (zipItem.getKey().endsWith("xml")) {
						source=zipItem.getValue();
						xbrlInfo = new JSONObject();
						xbrlInfo.put("name", zipItem.getKey());
						xbrlInfo.put("message", source);
					} else if (verifySign && zipItem.getKey().endsWith("sign")) {
					}
				}
			}
		}
		// 多个匹配的xml时取最后一个
		logger.info("xbrl解析结果：" + xbrlInfo);
		// Null when no entry matched, including when the archive could not be read at all.
		return xbrlInfo;
	}

	/**
	 * 压缩包解析
	 * 
	 * @param fileBytes
	 * @return
	 */
	public static Map<String, String> extractFile(byte[] fileBytes) {
		Map<String, String> result = new HashMap<>();
		// readLine pulls from the zip stream, which yields only the current entry's data until
		// getNextEntry moves on; closing the reader also closes the zip stream.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(fileBytes));
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"))
		) {
			ZipEntry ze;
			while ((ze = in.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				} else {
					String line;
					StringBuilder sb = new StringBuilder();
					// Line terminators are dropped, so an entry holding the lines a and b is
					// stored as ab.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					result.put(ze.getName(), sb.toString());
				}
			}
		} catch (Exception ex) {
			// Any failure, such as a corrupt archive, is logged and the entries read before it are
			// still returned.
			logger.error("zip解析失败", ex);
		}
		return result;
	}
	
	/**
	 * 压缩包解析
	 * 对xml进行校验
	 * @param fileBytes
	 * @return
	 */
	public static Map<String, String> extractFileForXml(byte[] fileBytes) {
		Map<String, String> result = new HashMap<>(1);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(fileBytes));
				BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)) 
		) {
			ZipEntry ze;
		    while ((ze = in.getNextEntry()) != null) {
		      if (ze.isDirectory()) {
		        continue;
		      } else {
		    	// Only xml and sign extensions are accepted, ignoring case; any other file aborts
		    	// the whole parse.
		    	String fileType = FileUtils.getFileType(ze.getName());
		    	if(!"xml".equalsIgnoreCase(fileType) && !"sign".equalsIgnoreCase(fileType)){
		    		throw new MsgException(ResManager.loadKDString("压缩包内文件格式错误", 
		    		    "ZipExtractUtil_1", "imc-rim-common", new Object[0]));
		    	}
		        String line;
		        int row = 0;
		        StringBuilder sb = new StringBuilder();
		        boolean flag = false;
		        while ((line = br.readLine()) != null) {
		        	sb.append(line);
		        	if("xml".equalsIgnoreCase(fileType)){
		        		if(!flag && line != null){
		        			// The marker counts only at position 1 or later in a line; once found,
		        			// flag stays true for the rest of the entry.
		        			flag = line.indexOf("xbrl") > 0 || line.indexOf("EInvoice") > 0;
		        		}
		        		if(row > 50 && !flag){
				    		throw new MsgException(ResManager.loadKDString("压缩包内文件内容错误", 
				    				    "ZipExtractUtil_2", "imc-rim-common", new Object[0]));
		        		}
		        	}
		        	row++;
		        }
		        result.put(ze.getName(), sb.toString());
		      } 
		    } 
	    }catch (MsgException e){
	    	// Format and content errors reach the caller; other failures are only logged.
	    	throw e;
	    }catch (Exception ex) {
	    	logger.error("zip解析失败", ex);
	    }
		return result;
	}

	/**
	 * xml解析
	 * 
	 * @param fileBytes
	 * @param verifySign
	 * @return
	 */
	public static JSONObject extractXml(byte[] fileBytes, boolean verifySign) {
		JSONObject xmlInfo = null;
		// 压缩包解析
		Map<String, String> zipResult = extractFileForXml(fileBytes);
		logger.info("解析出的附件：{}", zipResult.keySet());
		// 压缩包内多于一个文件时不解析
		if(zipResult.size() > 1){
			return xmlInfo;
		}
		String source="";
		// 拿到xml和sign
		for (Map.Entry<String, String> zipItem : zipResult.entrySet()) {
			// With a single entry, a name not ending in xml, such as a lone sign file, leaves the
			// result null.
			if (zipItem.getKey().endsWith("xml")) {
				source=zipItem.getValue();
				xmlInfo = new JSONObject();
				xmlInfo.put("name", zipItem.getKey());
				xmlInfo.put("message", source);
			} else if (verifySign && zipItem.getKey().endsWith("sign")) {
				String value=zipItem.getValue();
			}
		}
		logger.info("xml解析结果：" + xmlInfo);
		return xmlInfo;
	}

}
