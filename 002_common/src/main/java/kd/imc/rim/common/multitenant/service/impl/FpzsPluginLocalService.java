/*
 * Implements the invoice-assistant plugin service against the local database. It saves pushed
 * invoices, which arrive either as full JSON records or as serial numbers synced through
 * FpzsAwsService. It creates rim_attach records from pushed attachment metadata or from uploaded
 * files. It also answers lookups for attachments, configuration, verification and the invoice and
 * attachment ids linked to a bill. afterCloseAttachUpload ends by calling getFpzsAttachList, and
 * both getFpzsAttachList and loadAttachById rely on getCategoryName normalising each record's
 * attach_category before they read it. The only instance state is the static logger, so calls need
 * no set order.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsAttachmentService;
import kd.imc.rim.common.invoice.fpzs.FpzsAwsService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手local服务类
 *
 */
public class FpzsPluginLocalService extends AbstractFpzsPluginService {

    private static final Log logger = LogFactory.getLog(FpzsPluginLocalService.class);

    /**
     * Chooses the path by input: full invoice records in invoiceData win, and fids is read only
     * when invoiceData is null or empty. When both are empty nothing is saved and an empty list
     * comes back.
     */
    @Override
    public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        if (!CollectionUtils.isEmpty(invoiceData)) {
            //微信小程序推送数据
            return dealWxPushInvoiceData(invoiceData, businessParam);
        } else if (!CollectionUtils.isEmpty(fids)) {
            //aws推送fid
            return dealWxPushInvoiceSerial(fids, businessParam);
        }
        return new ArrayList<>(0);
    }

    /**
     * 通过微信推送过来的发票数据保存发票
     *
     * @param invoiceData
     * @param businessParam
     * @return
     */
    private List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONObject businessParam) {
        // Each record is converted, merged with businessParam and saved one by one. MsgException
        // failures are collected and reported together at the end. Because that final throw
        // replaces the return value, callers get no ids when any record fails, even for records
        // saved before the failure.
        List<Long> invoiceIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoiceJson = invoiceData.getJSONObject(i);
            // A record whose invoiceType yields no save service is skipped without an error
            // message, so the returned list can hold fewer ids than invoiceData has items.
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
            if (null == service) {
                continue;
            }
            // Maps the service's numeric invoice type, concatenated into a string, to the
            // input-invoice type code used by every branch below.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType() + "");
            Date trainTime = null;
            String departureTime = "";
            // For train electronic invoices, trainTime and departureTime are captured before
            // conversion so they can be restored after the converted fields are merged over the
            // record. A trainTime that fails to parse is ignored and stays null.
            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                try {
                    trainTime = invoiceJson.getDate("trainTime");
                }catch (Exception e){
                }
                departureTime = invoiceJson.getString("departureTime");
            }
            String checkStatus = invoiceJson.getString("checkStatus");
            Class<?> entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            if (entityClazz != null) {
                JSONObject covertObj;
                // Conversion mode "2" is used only when the type needs checking and checkStatus is
                // "1"; every other record uses mode "1".
                if (InputInvoiceTypeEnum.needCheck(invoiceType) && "1".equals(checkStatus)) {
                    covertObj = ConvertFieldUtil.convert(entityClazz, invoiceJson, "2");
                }else {
                    covertObj = ConvertFieldUtil.convert(entityClazz, invoiceJson, "1");
                }
                // Converted fields overwrite same-named originals. The train values captured above
                // are put back only when they are present (non-null date, non-empty text).
                invoiceJson.putAll(covertObj);
                if (trainTime != null){
                    invoiceJson.put("trainTime", trainTime);
                }
                if (StringUtils.isNotEmpty(departureTime)) {
                    invoiceJson.put("departureTime", departureTime);
                }
            }
            // businessParam is merged after conversion, so its keys override any same-named
            // invoice field. The wxPush marker is then set on top of that.
            invoiceJson.putAll(businessParam);
            invoiceJson.put("wxPush", "1");

            // For air invoices, seatGradeName is derived from the seatGrade code only when the
            // record does not already carry a name.
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                String seatName = invoiceJson.getString("seatGradeName");

                if (kd.bos.dataentity.utils.StringUtils.isEmpty(seatName)) {
                    invoiceJson.put("seatGradeName", AirConvertService.convertSeatName(invoiceJson.getString("seatGrade")));
                }
            }

            // Stays true unless this is a sale-list invoice whose originalState is "1". In that
            // case the list is flagged salelistComplete "0" and the attachment relation step after
            // saving is skipped.
            boolean dealAttachRelation = true;
            if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                // A checked record ("1") is marked from its check result; any other record is
                // marked by the plain sale-list rule. Either call may change the isSaleListInvoice
                // flag read after saving.
                if ("1".equals(checkStatus)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                } else {
                    RecognitionCheckHelper.markSaleListInvoice(invoiceJson);
                }

                String originalState = invoiceJson.getString("originalState");
                if ("1".equals(originalState)) {
                    //设置清单标识为未处理状态
                    invoiceJson.put("salelistComplete", "0");
                    //未处理状态，不用重新关联明细
                    dealAttachRelation = false;
                }
            }
            try {
                logger.info("小程序推送save：{}", invoiceJson);
                InvoiceSaveResult saveResult = service.save(invoiceJson);
                // Attachment relations are rebuilt only after a successful save, and only when the
                // marking step left isSaleListInvoice as "1".
                if (dealAttachRelation && "1".equals(invoiceJson.getString("isSaleListInvoice"))) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }
                invoiceIds.add((Long) saveResult.getMainId());
            } catch (MsgException e) {
                // Only MsgException is caught here; any other exception leaves the loop at once.
                // The position in the message is 1-based, so a failure on the third record reports
                // 3.
                String msg = String.format(ResManager.loadKDString("第%1$s个发票处理失败:%2$s", "FpzsPluginLocalService_0", "imc-rim-common", new Object[0]), i + 1, e.getMessage());
                sb.append(msg).append(';');
            }
        }
        //如果存在错误，则向外抛异常
        if (sb.length() > 0) {
            // Joins every collected message, each ending with ';', into a single exception.
            throw new KDException(sb.toString());
        }
        return invoiceIds;
    }

    /**
     * aws推送过来的fid
     *
     * @param fids
     * @param businessParam
     * @return
     */
    private List<Long> dealWxPushInvoiceSerial(JSONArray fids, JSONObject businessParam) {
        // Copies each fid as a string and syncs them all in one call for the org_id taken from
        // businessParam. The ids come back in the iteration order of the returned map, not
        // necessarily in fid order.
        List<String> awsSerialList = new ArrayList<>(fids.size());
        List<Long> invoiceIds = new ArrayList<>(fids.size());
        for (int i = 0; i < fids.size(); i++) {
            String seri = fids.getString(i);
            awsSerialList.add(seri);
        }

        FpzsAwsService awsService = new FpzsAwsService();
        try {
            Map<String, InvoiceSaveResult> syncResult = awsService.syncInvoiceFromAws(businessParam.getLong("org_id"), awsSerialList, businessParam);
            // A null sync result is treated as nothing synced and yields an empty list rather than
            // an error.
            if (syncResult == null) {
                return invoiceIds;
            }
            for (Map.Entry<String, InvoiceSaveResult> entry : syncResult.entrySet()) {
                InvoiceSaveResult result = entry.getValue();
                invoiceIds.add((Long) result.getMainId());
            }
            return invoiceIds;
        } catch (IOException e) {
            // An IOException from the sync is rethrown as a KDException carrying its message.
            throw new KDException(String.format(ResManager.loadKDString("同步发票失败%1$s", "FpzsPluginLocalService_1", "imc-rim-common", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Builds one rim_attach record per non-empty entry and returns their ids in input order. A
     * null or empty input returns an empty list.
     */
    @Override
    public List<Long> saveAwsAttach(JSONArray attachmentDatas, Long rimUser) {
        List<Long> newAttachIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(attachmentDatas)) {
            for (int i = 0; i < attachmentDatas.size(); i++) {
                //保存附件，返回附件id集合
                JSONObject attachmentData = (JSONObject) attachmentDatas.get(i);
                if (!ObjectUtils.isEmpty(attachmentData)) {
                    // Deduplicates on attach_no: if a record with this serialNo already exists,
                    // its id is returned and nothing is downloaded or saved.
                    QFilter attachNoFilter = new QFilter("attach_no", "=", attachmentData.getString("serialNo"));
                    DynamicObject attachObj = QueryServiceHelper.queryOne("rim_attach", "id", attachNoFilter.toArray());
                    if (!ObjectUtils.isEmpty(attachObj)) {
                        newAttachIds.add(attachObj.getLong("id"));
                        continue;
                    }
                    attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                    attachObj.set("attach_no", attachmentData.getString("serialNo"));
                    attachObj.set("attach_type", attachmentData.getString("attachmentType"));
                    attachObj.set("create_time", attachmentData.getDate("gatherTime"));
                    attachObj.set("attach_name", attachmentData.getString("attachmentName"));
                    attachObj.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                    //下载保存发票助手传过来的附件
                    //保存原始文件名
                    String originalFileName = null;
                    //附件文件地址
                    String awsLocalUrl = attachmentData.getString("localUrl");
                    //截图
                    String awsSnapshotUrl = attachmentData.getString("snapshotUrl");
                    String url = null;
                    String fileExtension = "";
                    // Both the file and its snapshot are downloaded and re-uploaded before either
                    // is checked for emptiness. The returned addresses are what get stored as
                    // attach_url and snapshot_url.
                    String localUrl = FileUtils.downLoadAndUpload(awsLocalUrl);
                    String snapshotUrl = FileUtils.downLoadAndUpload(awsSnapshotUrl);

                    // The stored name starts from originalFileName when it is non-blank, otherwise
                    // from attachmentName. An extension is then appended from whichever source URL
                    // is present. For example, attachmentName "inv" with localUrl ".../a.pdf"
                    // gives "inv.pdf".
                    if (StringUtils.isNotBlank(attachmentData.getString("originalFileName"))) {
                        originalFileName = attachmentData.getString("originalFileName");
                    } else {
                        originalFileName = attachmentData.getString("attachmentName");
                    }
                    if (!StringUtils.isEmpty(awsLocalUrl)) {
                        // Takes the text after the last '.'. A URL without any dot yields the
                        // whole URL as the extension.
                        fileExtension = awsLocalUrl.substring(awsLocalUrl.lastIndexOf('.') + 1);
                        originalFileName = originalFileName.concat(".").concat(fileExtension);
                        //优先根据明细去计算hash
                        url = awsLocalUrl;
                    } else if (!StringUtils.isEmpty(awsSnapshotUrl)) {
                        fileExtension = awsSnapshotUrl.substring(awsSnapshotUrl.lastIndexOf('.') + 1);
                        originalFileName = originalFileName.concat(".").concat(fileExtension);
                        url = snapshotUrl;
                    }
                    // A read or hash failure is only logged. The record is still saved, with a
                    // null attach_hash_value.
                    String fileHash = null;
                    if (StringUtils.isNotBlank(url)) {
                        InputStream inputStream = null;
                        try {
                            inputStream = FileUtils.getInputStreamByGet(url);
                            fileHash = FileUtils.getSHA256(inputStream);
                        } catch (Exception e) {
                            logger.error("读取附件失败", e);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    logger.error("获取aws文件的hash值失败", e);
                                }
                            }
                        }
                    }

                    attachObj.set("attach_hash_value", fileHash);
                    attachObj.set("original_name", originalFileName);
                    attachObj.set("update_time", new Date());
                    attachObj.set("snapshot_url", snapshotUrl);
                    attachObj.set("attach_url", localUrl);
                    // The platform user comes from the request context, while rim_user is the
                    // caller-supplied id.
                    attachObj.set("user", RequestContext.get().getUserId());
                    attachObj.set("rim_user", rimUser);
                    // Only the first element of the save result is used, which matches the single
                    // record passed in.
                    DynamicObject saveObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObj})[0];
                    if (!ObjectUtils.isEmpty(saveObj)) {
                        newAttachIds.add(saveObj.getLong("id"));
                    }
                }
            }
        }
        return newAttachIds;
    }

    @Override
    public JSONObject getFpzsConfig(Long orgId) {
        // Combines the global rim_fpzs configuration values with the per-org configuration, under
        // the keys "rim_fpzs" and "aws_config".
        JSONObject map = new JSONObject();
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject config = service.getAwsConfig(orgId);
        map.put("rim_fpzs", fpzsConfig);
        map.put("aws_config", config);
        return map;
    }

    @Override
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos) {
        // Returns one map per loaded attachment, each enriched with attach_category_name and
        // serial_no. An empty attachIds gives an empty array even when serial numbers are passed.
        JSONArray list = new JSONArray();
        // The set removes duplicate ids so that each attachment is loaded and listed once.
        Set<Long> attachLongSet = new HashSet<>(16);
        Map<String, String> attachRelaion = new HashMap<>(16);

        if (!CollectionUtils.isEmpty(attachIds)) {
            for (Long id : attachIds) {
                attachLongSet.add(id);
            }
        }

        // Builds attach_id to relation_id for relation_type "3" rows that point at the given
        // serial numbers. If one attachment has several such rows, the last row read wins.
        if(invoiceSerialNos != null && !invoiceSerialNos.isEmpty()) {
            QFilter serialFilter = new QFilter("relation_id", "in", invoiceSerialNos);
            QFilter typeFilter = new QFilter("relation_type", "=", "3");
            DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id",
                    new QFilter[]{serialFilter, typeFilter});
            for (DynamicObject obj : attachCollection) {
                String attaId = obj.getString("attach_id");
                attachRelaion.put(attaId, obj.getString("relation_id"));
            }
        }

        if (!CollectionUtils.isEmpty(attachLongSet)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(attachLongSet.toArray(), mainEntityType);
            // Must run before the loop below: getCategoryName writes the normalised
            // attach_category back onto each loaded object, and the loop reads that field.
            Map<Long, String> categoryNameMap = getCategoryName(dynamicObject);
            for (DynamicObject obj : dynamicObject) {
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(obj);
                Long categoryId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("attach_category"));
                String cateName = categoryNameMap.get(categoryId);
                // Attachments whose category has no bdm_attach_type row get the literal fallback
                // name.
                if (cateName != null) {
                    map.put("attach_category_name", cateName);
                } else {
                    map.put("attach_category_name", "其他");
                }
                // Keys in the relation map are attach_id strings, so the id is matched as a
                // string. Attachments with no relation get a null serial_no.
                map.put("serial_no", attachRelaion.get(map.get("id").toString()));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 根据附件分类查询简化名称
     *
     * @param dynamicObject
     * @return
     */
    private Map<Long, String> getCategoryName(DynamicObject[] dynamicObject) {
        // Normalises each record in place. If both attach_category and attach_category.id are
        // empty, the default other-category id is set; if only the direct field is empty, it is
        // copied from attach_category.id. The method then returns simplify_name keyed by category
        // id, for every category found.
        Set<Long> attachCategorySet = new HashSet<>(8);
        for (DynamicObject obj : dynamicObject) {
            if (obj.get("attach_category") == null && obj.get("attach_category.id") == null) {
                obj.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
            }
            if (obj.get("attach_category") == null) {
                obj.set("attach_category", obj.get("attach_category.id"));
            }
            Long categoryId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("attach_category"));
            attachCategorySet.add(categoryId);
        }
        QFilter categoryFilter = new QFilter("id", "in", attachCategorySet);
        DynamicObjectCollection attachCategory = QueryServiceHelper.query("bdm_attach_type", "id,name,simplify_name", categoryFilter.toArray());
        Map<Long, String> nameMap = new HashMap<>(attachCategory.size());
        // Categories missing from bdm_attach_type are absent from the map, so callers' lookups for
        // them return null.
        attachCategory.forEach(cate -> nameMap.put(cate.getLong("id"), cate.getString("simplify_name")));
        return nameMap;
    }

    @Override
    public JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds, List<Long> uncheckInvoiceIds) {
        // Delegates with the final flag fixed to true; the result is whatever VerifyUtil returns.
        return VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
    }

    @Override
    public Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialList) {
        return FpzsMainService.queryAttachBySerialNos(serialList);
    }

    @Override
    public JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson) {
        return VerifyService.verifySequenceNo(customParam, dataJson);
    }

    @Override
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
        // Each entry of uploadUrls is a map with url, name, optional resource and description.
        // Every valid entry is saved as one attachment, then the saved set is returned in
        // getFpzsAttachList form. Validation failures throw and stop the remaining entries.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        /**
         * 附件表主键id集合
         */
        List<Long> fileArray = new ArrayList<>(8);
        for (int i = 0; i < uploadUrls.size(); i++) {
            // Entries that are null or empty maps are skipped without creating a record.
            Map<String, Object> urlObj = (Map<String, Object>) uploadUrls.get(i);
            if (CollectionUtils.isEmpty(urlObj)) {
                continue;
            }

            //附件来源
            Object resource = urlObj.get("resource");
            DynamicObject attachObject = null;
            //获取上传地址
            String strUrl = urlObj.get("url").toString();
            //原始附件全名
            String originalName = urlObj.get("name").toString();
            //获取文件名称
            String fileName = StringUtils.substring(originalName.substring(0, originalName.lastIndexOf('.')), 0, 80);
            // The base name is everything before the last '.', cut to 80 characters. For example,
            // "receipt.PDF" gives fileName "receipt" and extension "PDF", and a name like ".pdf"
            // fails here because the base is empty.
            if (StringUtils.isEmpty(fileName)) {
                throw new KDException(ResManager.loadKDString("请注意，文件名称不能为空", "FpzsPluginLocalService_2", "imc-rim-common", new Object[0]));
            }
            //获取文件扩展类型
            String fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
            if (StringUtils.isEmpty(fileExtension)) {
                throw new KDException(ResManager.loadKDString("无法识别文件格式，请确认文件是否正常", "FpzsPluginLocalService_3", "imc-rim-common", new Object[0]));
            }
            // The allow-list check lowercases the extension and is bypassed entirely when
            // FpzsConstant.isAttachAallType() returns true.
            if (!FpzsConstant.isAttachAallType()&& !Arrays.asList(InputInvoiceConstant.ALLOW_FILE_TYPE).contains(fileExtension.toLowerCase())) {
                throw new KDException(ResManager.loadKDString("目前只支持图片/PDF/office文档/txt等格式作为附件", "FpzsAttachService_2", "imc-rim-formplugin", new Object[0]));
            }
            // The detected format can differ from the name's extension. It drives the attach_type
            // mapping and the uploaded file name, while the extension itself is stored in
            // file_extension.
            String fileFormat = FileUtils.getFileType(originalName);

            String attachHash = null;
            boolean isTempFile = false;
            //扫描仪上传
            if (!ObjectUtils.isEmpty(resource) && "scanner".equals(resource.toString())) {
                attachObject = FpzsAttachmentService.newAttachDynamicObj(customParam);
                //网络文件获取
                attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                logger.info("【发票助手上传附件】-url地址：{}hash值：{},文件名：{}", strUrl, attachHash, originalName);
            } else {
                //web附件上传
                try {
                    // For other sources, a URL starting with "http" is treated as a platform temp
                    // file: it is hashed from the cache and then re-uploaded. Any other URL is
                    // hashed as a network file and kept unchanged.
                    isTempFile = strUrl.startsWith("http");
                } catch (Exception e) {
                    logger.error("临时文件判断异常:", e);
                    isTempFile = false;
                }
                if (isTempFile) {
                    //从云缓存获取文件内容;
                    attachHash = FileUploadUtils.getSHA256FromCache(strUrl);
                } else {
                    //网络文件获取
                    attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                }
                attachObject = FpzsAttachmentService.newAttachDynamicObj(customParam);
                logger.info("上传附件临时文件，isTempFlie:{}，url:{}", isTempFile, strUrl);
                // The temp file is stored under the attach directory as hash + '.' + format, so
                // identical content maps to the same path. The uploaded address replaces strUrl
                // for everything saved below.
                if (isTempFile) {
                    //先上传
                    InputStream inputStream = null;
                    try {
                        //仅对平台内的临时文件有效
                        inputStream = tempFileCache.getInputStream(strUrl);
                        //使用hash值作为文件名
                        strUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + attachHash + '.' + fileFormat, originalName, inputStream);
                        if (StringUtils.isEmpty(strUrl)) {
                            throw new KDException(String.format(ResManager.loadKDString("%1$s文件上传失败，请重试", "FpzsPluginLocalService_5", "imc-rim-common", new Object[0]), originalName));
                        }
                    } catch (Exception e) {
                        logger.error("临时文件上传异常:", e);
                        throw new KDException(String.format(ResManager.loadKDString("%1$s文件上传超时，请重试", "FpzsPluginLocalService_4", "imc-rim-common", new Object[0]), originalName));
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                logger.error("附件文件流关闭失败:", e);
                            }
                        }
                    }
                }
            }

            attachObject.set("update_time", new Date());
            attachObject.set("attach_hash_value", attachHash);
            attachObject.set("attach_url", strUrl);
            // Category normalisation follows the same rule as getCategoryName: the default
            // other-category id when both fields are empty, otherwise the value of
            // attach_category.id when present.
            if (ObjectUtils.isEmpty(attachObject.get("attach_category")) && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
            } else if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                attachObject.set("attach_category", attachObject.getLong("attach_category.id"));
            }
            // Sets attach_type from the detected format: pdf "1" (also setting icon and snapshot),
            // ofd "4", doc/docx "5", xls/xlsx "6", pptx "7", txt "8", images "2" (using the file
            // itself as snapshot). Anything else stores the lowercase format, or the lowercase
            // extension when the format is empty.
            String iconImage = "";
            if ("pdf".equalsIgnoreCase(fileFormat)) {
                iconImage = FpzsAttachmentService.getAttachIconUrl(strUrl, fileFormat);
                attachObject.set("icon_url", iconImage);
                attachObject.set("snapshot_url", iconImage);
                attachObject.set("attach_type", "1");
            } else if ("ofd".equalsIgnoreCase(fileFormat)) {
                attachObject.set("attach_type", "4");
            } else if ("doc".equalsIgnoreCase(fileFormat) || "docx".equalsIgnoreCase(fileFormat)) {
                attachObject.set("attach_type", "5");
            } else if ("xls".equalsIgnoreCase(fileFormat) || "xlsx".equalsIgnoreCase(fileFormat)) {
                attachObject.set("attach_type", "6");
            } else if ("pptx".equalsIgnoreCase(fileFormat)) {
                attachObject.set("attach_type", "7");
            } else if ("txt".equalsIgnoreCase(fileFormat)) {
                attachObject.set("attach_type", "8");
            } else {
                if (FileUtils.isImage(fileFormat)) {
                    attachObject.set("attach_type", "2");
                    attachObject.set("snapshot_url", strUrl);
                }else {
                    attachObject.set("attach_type", StringUtils.isEmpty(fileFormat) ? fileExtension.toLowerCase() : fileFormat.toLowerCase());
                }
            }
            attachObject.set("file_extension", fileExtension);
            attachObject.set("attach_name", fileName);
            attachObject.set("remark", urlObj.get("description"));
            // Rebuilt from the truncated base, so a name longer than 80 characters before the dot
            // is stored shortened here as well.
            attachObject.set("original_name", fileName + '.' + fileExtension);
            SaveServiceHelper.save(new DynamicObject[]{attachObject});
            // The relation is written after the save so that the primary key it references already
            // exists.
            if (!StringUtils.isEmpty(serialNo)) {
                FpzsAttachmentService.saveAttachRelation(serialNo, attachObject.getPkValue().toString());
            }
            fileArray.add(attachObject.getLong("id"));
        }
        // Passing the serial number lets getFpzsAttachList fill serial_no for these attachments.
        // Without it, every returned serial_no is null.
        if (!StringUtils.isEmpty(serialNo)) {
            Set<String> invoiceSerialNos = new HashSet<>();
            invoiceSerialNos.add(serialNo);
            return getFpzsAttachList(fileArray, invoiceSerialNos);
        } else {
            return getFpzsAttachList(fileArray, null);
        }
    }

    @Override
    public JSONObject loadAttachById(Long attachId) {
        QFilter filter = new QFilter("id", "=", attachId);
        // Returns null when no attachment has this id. Otherwise the result carries the queried
        // fields plus attach_sum and simplify_name.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach", "attach_category, attach_name, attach_type,remark,create_time,id,attach_url,file_extension, attach_no, snapshot_url",
                filter.toArray());
        if (dynamicObject == null) {
            return null;
        }
        // Called before the JSON conversion because it rewrites attach_category on the queried
        // object, so the result's attach_category is already normalised.
        Map<Long, String> nameMap = getCategoryName(new DynamicObject[]{dynamicObject});
        JSONObject result = DynamicObjectUtil.dynamicObject2Json(dynamicObject);
        String attach_no = dynamicObject.getString("attach_no");
        QFilter attachNoFilter = new QFilter("attach_no", "=", attach_no);
        // attach_sum counts bindings across every rim_attach row sharing this record's attach_no,
        // not just this id. It is 0 when the query finds none.
        DynamicObjectCollection attachCollect = QueryServiceHelper.query("rim_attach", "id", new QFilter[]{attachNoFilter});
        if (!CollectionUtils.isEmpty(attachCollect)) {
            List<String> list = new ArrayList<>(4);
            attachCollect.forEach(obj -> {
                list.add(obj.get("id").toString());
            });
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            int bindNum = recognitionCheckHelper.queryAttachNum(list);
            result.put("attach_sum", bindNum);
        }else {
            result.put("attach_sum", 0);
        }
        Long attach_category = result.getLong("attach_category");
        // simplify_name is null when the category has no bdm_attach_type row.
        result.put("simplify_name", nameMap.get(attach_category));
        return result;
    }

    @Override
    public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
        // Returns an empty object when billId is empty. Otherwise the result may hold invoiceIds
        // and attachIds, each key present only when something was found.
        JSONObject result = new JSONObject();
        String billId = (String) param.get("billId");
        if (StringUtils.isEmpty(billId)) {
            return result;
        }
        ExpenseDTO expenseDTO = new ExpenseDTO();
        expenseDTO.setExpenseId(billId);
        expenseDTO.setEntityId((String) param.get("entityId"));
        expenseDTO.setResource((String) param.get("resource"));
        //1.query cache
        String cachekey = FpzsMainService.getPushInvoiceKey(expenseDTO.getExpenseId(), expenseDTO.getEntityId(), expenseDTO.getResource());
        String incoiceCache = CacheHelper.get(cachekey);

        //2.query attach
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray attachArray = attachQueryService.queryFpzsAttach(billId, expenseDTO.getEntityId(), expenseDTO.getResource(), false);

        // The database fallback is used only when both the cache and the first attachment lookup
        // come back empty. For example, a cache miss with attachments found leaves invoiceIds
        // unset.
        boolean isQueryDb = StringUtils.isEmpty(incoiceCache) && CollectionUtils.isEmpty(attachArray);

        //3.query db
        List<String> serialNos = null;
        if (StringUtils.isNotEmpty(incoiceCache)) {
            // The cached value is read as a JSON array of serial-number strings and takes priority
            // over the database.
            serialNos = JSONArray.parseArray(incoiceCache, String.class);
        } else if (isQueryDb) {
            ExpenseService expenseService = new ExpenseService();
            QFilter idfilter = expenseService.getExpenseRelationQFilter(expenseDTO, "expense_id", "entityid", "resource");

            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{idfilter});
            serialNos = collection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
        }
        if (!ObjectUtils.isEmpty(serialNos)) {
            result.put("invoiceIds", getMainIdBySerialNo(serialNos));
        }
        // The second attachment lookup, with the flag set to true, runs only on the
        // database-fallback path.
        if (CollectionUtils.isEmpty(attachArray) && isQueryDb) {
            attachArray = attachQueryService.queryFpzsAttach(billId, expenseDTO.getEntityId(), expenseDTO.getResource(), true);
        }

        if (!CollectionUtils.isEmpty(attachArray)) {
            List<Long> attachIds = new ArrayList<>(attachArray.size());
            for (int i = 0; i < attachArray.size(); i++) {
                // Each attachId is read as a string and parsed as a long.
                attachIds.add(Long.parseLong(attachArray.getJSONObject(i).getString("attachId")));
            }
            result.put("attachIds", attachIds);
        }

        return result;
    }

    @Override
    public List<Long> getMainIdBySerialNo(List<String> serialNos) {
        // Null or empty input returns an empty list without querying.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Lists.newArrayList();
        }
        QFilter mainFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "id", new QFilter[]{mainFilter});
        // Only serial numbers with a matching rim_invoice row produce an id, so the result can be
        // shorter than the input and is not in input order.
        return mainCollection.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

}
