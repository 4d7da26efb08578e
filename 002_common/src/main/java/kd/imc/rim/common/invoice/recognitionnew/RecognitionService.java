/*
 * Declares invoice recognition as an interface and adds a database cache for the raw responses in
 * rim_recognition_result. Implementations perform recognition and name their service type. The two
 * default methods key the cache on the same three fields: file hash, page number and service type.
 * A result saved with a given parameter and service type can therefore be read back by a later
 * call with the same values, until it is older than the parameter's cache hours.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;

import org.apache.commons.lang3.StringUtils;

public interface RecognitionService {

    /**
     * 发票识别
     *
     * @param recognitionParam 识别参数
     * @return 识别结果
     */
    RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) throws Exception;

    /**
     * 识别服务类型，识别结果缓存按此区分
     */
    String getServiceType(RecognitionParam recognitionParam);

    /**
     * 识别缓存中获取结果（rim_recognition_result，按文件hash、页码、服务类型，缓存小时数内有效）
     *
     * @return 识别接口原始返回，不存在时返回null
     */
    default String getRecognitionResultFromDb(RecognitionParam recognitionParam, String serviceType) {
        // Without a hash the file cannot be matched, and a cache lifetime of zero or less turns
        // the cache read off.
        if (StringUtils.isEmpty(recognitionParam.getLocalHash()) || recognitionParam.getCacheHour() <= 0) {
            return null;
        }
        // The cutoff is now minus cacheHour hours. For example, with cacheHour 6 at 15:00, only
        // rows created at 09:00 or later match.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, -recognitionParam.getCacheHour());

        QFilter filter1 = new QFilter("file_hash", "=", recognitionParam.getLocalHash());
        QFilter filter2 = new QFilter("page_no", "=", recognitionParam.getPageNo());
        QFilter filter3 = new QFilter("service_type", "=", serviceType);
        // Expiry is enforced only by this filter. Older rows stay in the table and are ignored
        // here; they are removed when a new result for the same key is saved.
        QFilter filter4 = new QFilter("create_time", ">=", calendar.getTime());
        DynamicObject obj = QueryServiceHelper.queryOne("rim_recognition_result", "result_tag",
                new QFilter[]{filter1, filter2, filter3, filter4});
        if (obj == null) {
            return null;
        }
        String result = obj.getString("result_tag");
        // A row holding an empty result counts as a miss, the same as no row.
        return StringUtils.isEmpty(result) ? null : result;
    }

    /**
     * 识别结果存入数据库，同一文件同一页同一服务类型只保留最新一条
     */
    default void saveRecognition(RecognitionParam recognitionParam, String serviceType, String result, long costTime) {
        // Without a hash there is no key to store under, and an empty result would be read back as
        // a miss anyway. cacheHour is not checked, so rows are written even when reads are turned
        // off.
        if (StringUtils.isEmpty(recognitionParam.getLocalHash()) || StringUtils.isEmpty(result)) {
            return;
        }
        // A failed write only loses the cache entry; the recognition result itself is still used.
        try {
            QFilter filter1 = new QFilter("file_hash", "=", recognitionParam.getLocalHash());
            QFilter filter2 = new QFilter("page_no", "=", recognitionParam.getPageNo());
            QFilter filter3 = new QFilter("service_type", "=", serviceType);
            // Older rows with the same key are removed first, so the single-row query in the read
            // finds this new row rather than an earlier one.
            DeleteServiceHelper.delete("rim_recognition_result", new QFilter[]{filter1, filter2, filter3});

            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_recognition_result");
            obj.set("file_hash", recognitionParam.getLocalHash());
            obj.set("page_no", recognitionParam.getPageNo());
            obj.set("service_type", serviceType);
            obj.set("file_name", recognitionParam.getFileName());
            obj.set("file_url", recognitionParam.getLocalUrl());
            obj.set("result_tag", result);
            obj.set("cost_time", costTime);
            // create_time is the value the read compares with its cutoff, so a cached row's age
            // starts here.
            obj.set("create_time", new Date());
            // The user is taken from the current thread's request context, so this method relies
            // on one being set.
            obj.set("creater", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[]{obj});
        } catch (Exception e) {
            LogFactory.getLog(RecognitionService.class).error("保存识别结果失败", e);
        }
    }
}
