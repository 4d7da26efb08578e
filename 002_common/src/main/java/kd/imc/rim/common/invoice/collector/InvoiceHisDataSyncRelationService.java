/*
 * Links invoices to users' personal invoice folders and prepares attachments of synced
 * invoice-folder data for download. checkNeedSave turns a list of phone numbers into user ids, but
 * only when the sync_aws_ticket option is "1". saveUserInvoiceRelation appends those users as
 * collectors on a rim_invoice record. dealAwsAttachment registers each attachment with
 * FileHandleService and either downloads it at once or starts a background run. The two static
 * helpers mask phone numbers.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票关联个人发票夹
 */
public class InvoiceHisDataSyncRelationService {

    private static Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncRelationService.class);

    /**
     * 保存发票关联到个人发票夹
     */
    public void saveUserInvoiceRelation(JSONObject param) {
        // userIds is cast from the parameter without a check. The filter below removes entries
        // from that same list, so it must be a modifiable List<Long>, and the caller sees it
        // shrink.
        Object mainId = param.get("mainId");
        List<Long> userIds = (List<Long>) param.get("userIds");
        if (mainId == null || CollectionUtils.isEmpty(userIds)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mainId, "rim_invoice");
        if (dynamicObject == null) {
            return;
        }

        // Ids already on the invoice's collector entry are dropped so a user is not added twice.
        // Duplicates within userIds itself are not removed and would each add a row.
        DynamicObjectCollection collectUsers = dynamicObject.getDynamicObjectCollection("collect_user_entry");
        //  过滤掉已经存在的收集人
        if (CollectionUtils.isNotEmpty(collectUsers)) {
            Set<Long> collectUserSet = collectUsers.stream()
                    .map(t -> DynamicObjectUtil.getDynamicObjectLongValue(t.get("collect_user"))).collect(Collectors.toSet());
            Iterator<Long> iterator = userIds.iterator();
            while (iterator.hasNext()) {
                if (collectUserSet.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }

        //  说明去除了已经存在的用户以后，还有有未处理的用户
        if (CollectionUtils.isNotEmpty(userIds)) {
            // All rows added in one call share this timestamp, and the invoice is saved only when
            // at least one new collector was added.
            Date now = new Date();
            for (Long userId : userIds) {
                DynamicObject object = collectUsers.addNew();
                //  设置收集人
                object.set("collect_user", userId);
                //设置收集时间
                object.set("collect_user_time", now);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 判断是否需要保存
     *
     * @param param userPhoneList
     * @return key 是否需要保存，value-返回对应收集用户
     */
    public Pair<Boolean, List<Long>> checkNeedSave(JSONObject param) {
        Set<Long> userIds = new HashSet<>();
        if (param == null) {
            LOGGER.info("参数为空");
            return Pair.of(false, new ArrayList<>(0));
        }
        // 判断是否开启了配置项
        String originalConfig = RimConfigUtils.getConfig("rim_config", "sync_aws_ticket");
        if (!StringUtils.equals("1", originalConfig)) {
            LOGGER.info("同步AWS票夹数据至个人票夹， 配置未开启");
            return Pair.of(false, new ArrayList<>(0));
        }
        JSONArray userPhoneList = param.getJSONArray("userPhoneList");
        if (CollectionUtils.isEmpty(userPhoneList)) {
            LOGGER.info("手机信息为空");
            return Pair.of(false, new ArrayList<>(0));
        }

        // Users are matched on phone with an in filter. Ids are collected in a set, so the
        // returned list has no duplicates and follows the set's iteration order.
        QFilter qFilter = new QFilter("phone", "in", userPhoneList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_user",
                "id,username,phone,number",
                new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            LOGGER.info("用户不存在");
            return Pair.of(false, new ArrayList<>(0));
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            userIds.add(dynamicObject.getLong("id"));
        }

        if (CollectionUtils.isEmpty(userIds)) {
            LOGGER.info("不能存在对应手机号的用户");
            return Pair.of(false, new ArrayList<>(0));
        }

        LOGGER.info("满足要求的用户id" + userIds.toString());
        return Pair.of(true, userIds.stream().collect(Collectors.toList()));
    }

    /**
     * 处理票夹数据中的附件
     *
     * @param attachParam (attachment, userId, serialNo)
     */
    public void dealAwsAttachment(JSONObject attachParam) {
        JSONArray attachmentArr = attachParam.getJSONArray("attachment");
        if (kd.bos.orm.util.CollectionUtils.isEmpty(attachmentArr)) {
            return;
        }
        Long userId = attachParam.getLong("userId");
        String serialNo = attachParam.getString("serialNo");
        // 是否同步下载附件
        String isSyncDownload = RimConfigUtils.getConfig("rim_config", "sync_download_aws_invoice_file");
        for (int i = 0; i < attachmentArr.size(); i++) {
            JSONObject attachment = attachmentArr.getJSONObject(i);
            if (attachment == null) {
                continue;
            }
            // Before being stored, each attachment is tagged with the parent serial number as
            // expenseId, the user id as text when positive, and relationType "1".
            attachment.put("expenseId", serialNo);
            if (userId > 0) {
                attachment.put("userId", userId.toString());
            }
            attachment.put("relationType", "1");
            // The file id is the MD5 of the parent and attachment serial numbers concatenated, so
            // the same pair always yields the same id.
            String fileId = MD5.md5Hex(serialNo + attachment.getString("serialNo"));

            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_ATT);
            service.insert(fileId, attachment);
            // 是否需要同步下载发票附件
            if ("1".equals(isSyncDownload)){
                LOGGER.info("同步下载发票的附件：{}", fileId);
                FileHandleService fileHandleService = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_ATT);
                InvoiceHisDataSyncService.downloadCurrentFileById(fileHandleService, fileId);
            }
        }
        if (!"1".equals(isSyncDownload)) {
            FileHandleService.startDownAwsFile("0");
        }
    }

    /**
     * 根据手机号码脱敏
     *
     * @param number  原始手机号码
     * @return 返回脱敏后的手机号码
     */
    public static String desensitizationPhone(String number) {
        // Numbers that are blank or shorter than 11 characters return an empty string rather than
        // a masked value.
        if (StringUtils.isBlank(number) || number.length() < 11) {
            return "";
        }
        Map<Integer, int[]> desensitizeRules = new HashMap<>();
        // 对长度为11的手机号应用规则
        desensitizeRules.put(11, new int[]{3, 7, 4});
        int length = number.length();
        // An 11-character number uses {3, 7, 4}: "12345678901" keeps "123", gets four stars and
        // keeps "8901", giving "123****8901". Longer numbers use {n/3, 2*(n/3), 8}. For n = 15
        // that is {5, 10, 8}, which masks five characters and keeps the length.
        int[] rules = desensitizeRules.getOrDefault(length, new int[]{length / 3, 2 * (length / 3), 8});
        return applyDesensitization(number, rules);
    }

    /**
     * 根据规则对号码进行脱敏处理。
     *
     * @param idNumber 原始号码
     * @param rules    脱敏规则
     * @return 脱敏后的号码
     */
    private static String applyDesensitization(String idNumber, int[] rules) {
        int start = rules[0];
        int end = rules[1];
        // The star count is capped at the cut width. When rules[2] is the smaller value the output
        // is shorter than the input: a 30-character number has ten characters cut and eight stars
        // inserted.
        int maskLength = Math.min(rules[2], end - start); // 确保不越界

        StringBuilder sb = new StringBuilder();
        // Requires 0 <= start <= end <= length, which both rule sets above satisfy for numbers of
        // 11 or more characters.
        sb.append(idNumber.substring(0, start));
        for (int i = 0; i < maskLength; i++) {
            sb.append('*');
        }
        sb.append(idNumber.substring(end));
        return sb.toString();
    }
}
