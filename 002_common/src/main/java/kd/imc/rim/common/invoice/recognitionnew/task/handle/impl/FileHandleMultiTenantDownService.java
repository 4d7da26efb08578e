/*
 * Registers file URLs found in multi-tenant invoice responses as pending download records, and
 * rewrites those URLs in responses to local URLs. insert(JSONArray) gathers every non-empty value
 * under the fixed URL keys, saves one rim_invoice_file_aws record per URL with down_type
 * DOWN_TYPE_TENANT and status "0", then calls startDownAwsFile("0"). The record id is the MD5 hex
 * of the URL, so a URL already pending is not registered twice. convertInvoiceUrl asks
 * MultiTenantService for a map from original URL to local URL and overwrites matching values in
 * place. doBusiness reports success when a local URL can be obtained for a record's download_url.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**   
* 类说明   从多租户返回的url需要先从多租户下载到本地
*/
public class FileHandleMultiTenantDownService extends FileHandleService {
    
    private static final Log logger = LogFactory.getLog(FileHandleMultiTenantDownService.class);

    /**
     * Keys read from each invoice or attachment object; both "pdfUrl" and "pdfurl" are listed, so
     * either spelling is picked up.
     */
    private static String[] invoiceUrls = new String[]{
            "localUrl", "snapshotUrl", "pdfUrl", "pdfurl", "downloadUrl",
            "xmlUrl", "imageUrl", "snapshotUrl", "xbrlUrl"};
    
    /**
     * invoiceList 返回的发票列表
     * @param invoiceList
     */
    public void insert(JSONArray invoiceList) {
        // Values from all entries go into one set, so a URL shared by several invoices or keys is
        // registered once.
        Set<String> urlList = getUrl(invoiceList,invoiceUrls);

        // With no URLs, nothing is saved and the download is not started.
        if (urlList.isEmpty()) {
            return;
        }

        insert(urlList);

        // Runs only after the new records have been saved.
        startDownAwsFile("0");
    }
    
    public void insert(final Set<String> fileUrls) {

        Set<String> fileIdList = new HashSet<>(fileUrls.size());
        fileUrls.forEach((fileUrl) -> {
            if (StringUtils.isNotEmpty(fileUrl)) {
                // The id is derived from the URL alone, so the same URL always maps to the same
                // record id.
                String fileId = MD5.md5Hex(fileUrl);
                fileIdList.add(fileId);
            }
        });
        if (fileIdList.isEmpty()) {
            return;
        }

        QFilter filter1 = new QFilter("id", "in", fileIdList);
        // Only records of the tenant download type are considered, so records of other down_type
        // values are neither kept nor deleted here.
        QFilter filter2 = new QFilter("down_type", "=", DOWN_TYPE_TENANT);

        DynamicObjectCollection list = QueryServiceHelper.query("rim_invoice_file_aws", "id,status",
                new QFilter[] {filter1, filter2});
        Set<String> existsFile = new HashSet<>(8);
        Set<String> deleteFile = new HashSet<>(8);
        for (DynamicObject obj : list) {
            // 状态 0 为待下载
            if ("0".equals(obj.getString("status"))) {
                existsFile.add(obj.getString("id"));
            } else {
                deleteFile.add(obj.getString("id"));
            }
        }
        // 非待下载状态的记录先删除，再重新登记
        if (!deleteFile.isEmpty()) {
            // For example, a URL whose record has status "1" is deleted here and then saved again
            // below with status "0" and deal_times 0.
            DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter("id", "in", deleteFile).toArray());
        }

        List<DynamicObject> addList = new ArrayList<>(8);
        for (String url : fileUrls) {
            String fileId = MD5.md5Hex(url);
            // existsFile.add returns false when the id is already pending or was added earlier in
            // this loop, so pending records are left untouched and each id is saved at most once.
            if (StringUtils.isNotEmpty(url) && existsFile.add(fileId)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
                // 使用md5作为id
                obj.set("id", fileId);
                obj.set("serial_no", fileId);
                obj.set("deal_times", 0);
                obj.set("update_time", new Date());
                obj.set("status", "0");
                obj.set("create_time", new Date());
                obj.set("download_url", url);
                obj.set("down_type", DOWN_TYPE_TENANT);
                addList.add(obj);
            }
        }
        if (!addList.isEmpty()) {
            // All new records are saved in one batch call.
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }
        
    }
    
    private Set<String> getUrl(JSONArray result,String[] urlKeys){
        
        Set<String> urlList = new HashSet<>(8);
        // A null array gives an empty set.
        if(result != null){
            for(int i = 0; i < result.size();i++) {
                JSONObject object = result.getJSONObject(i);
                for(String type : urlKeys) {
                    String url = object.getString(type);
                    if(StringUtils.isNotEmpty(url)){
                        urlList.add(url);
                    }
                }
            }                
        }
        return urlList;
        
    }
    
    /**
     * 转换为本地url
     * @param result
     */
    public JSONObject convertInvoiceUrl(JSONObject result){
        
        if(result == null){
            // A null response is returned unchanged.
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        JSONArray cover = data.getJSONArray("cover");
        JSONArray allInvoice = data.getJSONArray("allInvoice");
        JSONArray attachment = data.getJSONArray("attachment");

        // Invoice and attachment URLs are resolved in one lookup, and that single map is used for
        // every list below.
        Set<String> fileList = getUrl(allInvoice,invoiceUrls);
        
        Set<String> attachList = getUrl(attachment,invoiceUrls);
        if(!attachList.isEmpty()) {
            fileList.addAll(attachList);
        }
        
        logger.info("获取本地文件1:{}",fileList);
        MultiTenantService multiTenantService = new MultiTenantService();
        Map<String,String> fileMap = multiTenantService.queryLocalUrl(fileList,true);
        logger.info("获取本地文件2:{}",fileList);
        
        convertUrl(allInvoice, fileMap, invoiceUrls);

        convertUrl(data.getJSONArray("allInvoice"), fileMap, invoiceUrls);
        // electronicInvoice, paperInvoice and overSeaInvoice are not part of the lookup set, so
        // their values change only when the same URL also appeared in allInvoice or attachment.
        convertUrl(data.getJSONArray("electronicInvoice"), fileMap, invoiceUrls);
        convertUrl(data.getJSONArray("paperInvoice"), fileMap, invoiceUrls);
        convertUrl(data.getJSONArray("overSeaInvoice"), fileMap, invoiceUrls);
        
        convertUrl(attachment, fileMap, invoiceUrls);
        
        // Cover URLs get a lookup of their own, and the resulting map is applied to the cover list
        // only.
        Set<String> coverfileList = getUrl(cover, invoiceUrls);
        
        Map<String,String> coverfileMap = multiTenantService.queryLocalUrl(coverfileList,true);
        
        convertUrl(cover, coverfileMap, invoiceUrls);

        
        // The response is modified in place and the same object is returned.
        return result;
        
    }
    
    public JSONArray convertInvoiceUrl(JSONArray array){
        
        // A null array is returned as is, without any lookup.
        if(array != null){
            Set<String> fileList = getUrl(array,invoiceUrls);
            
            MultiTenantService multiTenantService = new MultiTenantService();
            Map<String,String> fileMap = multiTenantService.queryLocalUrl(fileList,true);

            convertUrl(array, fileMap, invoiceUrls);
        }
        
        return array;
        
    }
    
    /**
     * Replaces a value only when the map holds a non-null entry for it, so unmapped URLs stay
     * unchanged. For example, pdfUrl "u1" with the map {u1 → l1} becomes "l1".
     */
    private JSONArray convertUrl(final JSONArray arry,final Map<String,String> fileMap,final String[] keys){
        if(arry != null){
            for(int i = 0; i < arry.size();i++) {
                JSONObject invoice = arry.getJSONObject(i);
                
                for(String urlkey : keys) {
                    String keyValue = invoice.getString(urlkey);
                    if(StringUtils.isNotEmpty(keyValue) && fileMap.get(keyValue) != null) {
                        invoice.put(urlkey, fileMap.get(keyValue));
                    }
                }
            }                
        }
        return arry;
        
    }
    
    @Override
    public boolean doBusiness(DynamicObject object) {
        /**
         * 
         1.如果返回本地url，返回true
         2.如果获取本地url，处理失败，返回false。
         
         */
        MultiTenantService service = new MultiTenantService();
        
        // The URL that was registered on the record is resolved; any non-empty result counts as
        // success.
        String url = service.getLocalUrl(object.getString("download_url"));
        if(StringUtils.isNotEmpty(url)){
            return true;
        }
        return false;
    }
    
    @Override
    public void insert(final String fileId, final com.alibaba.fastjson.JSONObject message) {
        // 不实现
    }
}
