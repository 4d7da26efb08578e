/*
 * Reads and maintains the links between expense reports and invoices in rim_expense_relation, and
 * builds the payload that shows an expense report. For display, queryExpenseMessage gathers
 * invoice serial numbers (from the caller or from the relation rows), turns external serials into
 * local ones, verifies them through VerifyUtil and sorts them into electronic, paper and overseas
 * groups. It adds covers from rim_cover_relation/rim_cover and attachments from
 * AttachQueryService. For writing, saveExpenseInfo builds an ExpenseDTO for ExpenseService, first
 * deleting the old links when the expense id has changed, and then pushes the status through
 * syncAwsExpense to the remote msg_status_update endpoint. An expense id may be stored bare or as
 * entityId + "_" + id, so several lookups try both forms. The class keeps no instance state.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 全电发票与报销单关联数据业务处理类
 */
public class ExpenseRelationService {

    private static Log LOGGER = LogFactory.getLog(ExpenseRelationService.class);

    /**
     * Columns returned by queryMainExpenseRelation, and so by queryExpenseRelationData.
     */
    private static final String mainFields = "expense_id, expense_num, create_time, status";

    /**
     * Relation status column, written by batchUpdateStatus and read by canEdit.
     */
    private static final String statusField = "status";

    /**
     * Columns returned by queryByExpenseId.
     */
    private static final String Base_Columns = "id, expense_num, expense_id, status, serial_no, create_time, entry_id";

    // 封面关联字段
    private static final String cover_field = "id,cover_no,cover_type,resource,cover_url,snapshot_url,create_time";

    private static final String INVOICE_INFO_CACHE = "invoice_info_cache";

    /**
     * 根据报销单编号查询全电发票关联数据及报销单台账数据
     *
     * @param expenseId 报销单编号
     * @return
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, List<Object> serialList,
            Map<String, Object> param, String pageId) {
        // A null attachList means "no attachment filter", so every attachment of the expense is
        // returned; this differs from an empty list, which returns none.
        return queryExpenseMessage(expenseId, resurce, entityId, serialList, param, pageId, null);
    }

    /**
     * 根据报销单编号查询全电发票关联数据及报销单台账数据
     *
     * @param expenseId 报销单编号
     * @return
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, List<Object> serialList,
            Map<String, Object> param, String pageId, List<Object> attachList) {
        // 处理返回结果
        JSONObject result = new JSONObject();
        // The success code is set up front and is never changed here; failures from the queries
        // surface as exceptions instead of an error code.
        result.put("errcode", "0000");
        result.put("description",
                ResManager.loadKDString("成功", "ExpenseRelationService_0", "imc-rim-common", new Object[0]));
        // 处理合计
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        // 返回封面
        JSONArray cover = new JSONArray();
        JSONArray electronicInvoice = new JSONArray();
        JSONArray paperInvoice = new JSONArray();
        JSONArray overSeaInvoice = new JSONArray();
        JSONArray attachment = new JSONArray();

        // The JSON round trip turns each serial entry into a String, so numeric serials can be
        // compared with the String serials used further on.
        List<String> serialNoList = JSON.parseArray(SerializationUtils.toJsonString(serialList), String.class);
        // 处理发票数据
        JSONArray invoices = queryInvoice(expenseId, resurce, entityId, serialNoList, param);
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                // Counts every verified invoice, so invoiceCount ends equal to invoices.size().
                invoiceCount += 1;
                JSONObject invoiceJson = invoices.getJSONObject(i);
                invoiceJson.put("viewIndex", StringUtils.lowerCase(invoiceJson.getString("serialNo")));

                // 合计金额
                if (StringUtils.isNotEmpty(invoiceJson.getString("totalAmount"))) {
                    totalAmount = totalAmount.add(invoiceJson.getBigDecimal("totalAmount"));
                }
                // 合计税额
                if (StringUtils.isNotEmpty(invoiceJson.getString("taxAmount"))) {
                    totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("taxAmount"));
                } else if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
                    totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("totalTaxAmount"));
                }

                String invoiceType = invoiceJson.getString("invoiceType");
                // Maps the remote type string to the local numeric invoice type, which decides the
                // group. Electronic types get type "2". Overseas invoices and receipts get "3" in
                // overSeaInvoice, and every other type also gets "3" but goes into paperInvoice.
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                invoiceJson.put("invoice_type", invoice_type);
                if (InputInvoiceTypeEnum.isElectricInvoice(invoice_type)) { // 电子发票
                    invoiceJson.put("type", "2");
                    electronicInvoice.add(invoiceJson);
                } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoice_type)
                        || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoice_type)) { // 海外发票(海外票据不区分电子和纸质)
                    invoiceJson.put("type", "3");
                    overSeaInvoice.add(invoiceJson);
                } else {
                    invoiceJson.put("type", "3");
                    paperInvoice.add(invoiceJson);
                }
            }
        }
        // 添加封面
        cover = queryCover(expenseId, entityId);
        // 添加附件
        attachment = queryAttach(expenseId, entityId, resurce, serialList, attachList);
        result.put("totalAmount", totalAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("invoiceCount", invoiceCount);
        result.put("attachmentCount", attachment.size());
        result.put("coverCount", cover.size());
        JSONObject data = new JSONObject();
        data.put("cover", cover);
        data.put("electronicInvoice", electronicInvoice);
        data.put("paperInvoice", paperInvoice);
        data.put("overSeaInvoice", overSeaInvoice);
        // 返回全部发票
        data.put("allInvoice", invoices);
        data.put("attachment", attachment);
        result.put("data", data);
        LOGGER.info("查询报销单返回:{}", result);
        return result;
    }

    /**
     * 获取指定报销单下面的封面
     *
     * @param expenseId
     * @return
     */
    public JSONArray queryCover(String expenseId) {
        return queryCover(expenseId, null);
    }

    /**
     * Returns an empty array when expenseId is empty. Covers are found in two steps: relation rows
     * give cover ids, then rim_cover gives the cover rows.
     */
    public JSONArray queryCover(String expenseId, String entityId) {
        JSONArray coverArray = new JSONArray();
        if (!StringUtils.isEmpty(expenseId)) {
            // 查询封面关联，先拼接查询条件 bos+_+报销单id
            Set<String> idSet = new HashSet<>(2);
            idSet.add(expenseId);
            String awsExpenseId = null;
            // The prefixed form is added only when expenseId does not already start with entityId.
            // For example, entityId "E" and expenseId "123" search both "123" and "E_123".
            if (StringUtils.isNotEmpty(entityId) && !expenseId.startsWith(entityId)) {
                awsExpenseId = entityId + '_' + expenseId;
                idSet.add(awsExpenseId);
            }
            QFilter filter = new QFilter("expense_id", QCP.in, idSet);

            DynamicObjectCollection collection = QueryServiceHelper.query("rim_cover_relation",
                    "expense_id,cover_id", new QFilter[] {filter});

            LOGGER.info("查询封面，参数：{}，返回：{}", filter, collection);
            if (!CollectionUtils.isEmpty(collection)) {
                Map<String, List<Long>> coverIdMap = new HashMap<>(2);

                for (DynamicObject obj : collection) {
                    String expnseId = obj.getString("expense_id");
                    // Non-positive cover ids are skipped, so relation rows with an empty cover_id
                    // add nothing.
                    Long coverId = BigDecimalUtil.transDecimal(obj.get("cover_id")).longValue();
                    if (coverId > 0) {
                        List<Long> list = coverIdMap.get(expnseId);
                        if (list == null) {
                            list = new ArrayList<Long>(4);
                        }
                        list.add(coverId);
                        coverIdMap.put(expnseId, list);
                    }
                }
                // 然后根据封面ID查询封面
                filter = new QFilter("id", QCP.in,
                        coverIdMap.get(expenseId) != null ? coverIdMap.get(expenseId) : coverIdMap.get(awsExpenseId));
                collection = QueryServiceHelper.query("rim_cover", cover_field, new QFilter[] {filter});

                LOGGER.info("查询封面，参数：{}，返回：{}", filter, collection);
                // 组装返回结果
                JSONObject json = null;
                for (DynamicObject dynamicObject : collection) {
                    json = new JSONObject();
                    // A new random UUID is made on every call, so a cover's serialNo and viewIndex
                    // differ between queries and cannot serve as a lasting key.
                    String serialNo = UUID.randomUUID();
                    json.put("serialNo", serialNo);
                    json.put("viewIndex", serialNo);
                    json.put("coverNo", fieldToString(dynamicObject.get("cover_no")));
                    json.put("fileType", fieldToString(dynamicObject.get("cover_type")));
                    json.put("resource", fieldToString(dynamicObject.get("resource")));
                    json.put("localUrl", fieldToString(dynamicObject.get("cover_url")));
                    json.put("snapshotUrl", fieldToString(dynamicObject.get("snapshot_url")));
                    json.put("createTime", fieldToString(dynamicObject.get("create_time"), "yyyy-MM-dd"));
                    // Type codes in the payload: "1" cover, "2" electronic invoice, "3" paper or
                    // overseas invoice, "4" attachment.
                    json.put("type", "1");
                    json.put("coverId", fieldToString(dynamicObject.get("id")));
                    coverArray.add(json);
                }
            }
        }
        return coverArray;
    }

    /**
     * 根据报销单编号查询封面和附件关联数据
     *
     * @param expenseId 报销单编号
     * @return
     */
    public JSONObject queryCoverAndAttach(String expenseId, String entityId, String resurce, List<Object> serialList) {
        // Covers are looked up once, and that lookup already handles the prefixed id. Attachments
        // are looked up twice, by the bare id and by entityId + "_" + expenseId, and both results
        // are concatenated.
        JSONObject info = new JSONObject();
        JSONArray cover = queryCover(expenseId, entityId);
        JSONArray attachment = queryAttach(expenseId, entityId, resurce, serialList, null);
        // 兼容appid + 报销单id问题，查询时，兼容查询
        JSONArray attachment2 = queryAttach(entityId + "_" + expenseId, entityId, resurce, serialList, null);
        if (!attachment2.isEmpty()) {
            attachment.addAll(attachment2);
        }
        info.put("cover", cover);
        info.put("attachment", attachment);
        return info;
    }

    // 查询附件
    private JSONArray queryAttach(String expenseId, String entityId, String resurce, List<Object> serialList,
            List<Object> attachList) {
        // Two modes. With an expenseId, attachments are looked up by expense, and an empty but
        // non-null attachList means "return none". Without one, attachments are looked up by id
        // only when attachList has entries; otherwise the result is empty.
        AttachQueryService attachQueryService = new AttachQueryService();

        JSONArray attaches = new JSONArray();
        JSONArray res = new JSONArray();
        if (!StringUtils.isEmpty(expenseId)) {
            // 指定了空的附件列表时不返回附件
            if (attachList != null && CollectionUtils.isEmpty(attachList)) {
                return res;
            }
            // 按报销单查询附件
            attaches = attachQueryService.queryFpzsAttach(expenseId, entityId, resurce, true);
        } else {
            if (!CollectionUtils.isEmpty(attachList)) {
                attaches = attachQueryService.queryFpzsAttach(attachList);
            }
        }
        if (!CollectionUtils.isEmpty(attaches)) {
            JSONObject attJson = null;
            // 处理附件关联数据
            Set<String> attachIdSet = attachList != null ? attachList.stream().map(Object::toString).collect(Collectors.toSet()) : new HashSet<String>(0);

            for (int i = 0; i < attaches.size(); i++) {
                JSONObject att = attaches.getJSONObject(i);
                attJson = new JSONObject();
                attJson.put("type", "4");
                // relationType 1 marks an attachment that stands alone. It becomes 2, with
                // relationId set to the invoice serial, when the attachment is tied to an invoice.
                attJson.put("relationType", 1);
                // 关联了发票的附件，只保留流水号列表中的
                if (StringUtils.isNotEmpty(att.getString("serialNo"))) {
                    String relationId = att.getString("serialNo");
                    attJson.put("relationType", 2);
                    attJson.put("relationId", relationId);
                    // The serial filter applies only when serialList is non-empty; with no serial
                    // list, all invoice-linked attachments are kept.
                    if (!CollectionUtils.isEmpty(serialList) && !serialList.contains(relationId)) {
                        continue;
                    }
                }
                // The id used for the attachList filter is attachNo_1 when present, else attachNo.
                // The serialNo written out below always uses attachNo.
                String attachNo_1 = att.getString("attachNo_1");
                if(StringUtils.isEmpty(attachNo_1)){
                    attachNo_1 = att.getString("attachNo");
                }
                if (!CollectionUtils.isEmpty(attachIdSet) && !attachIdSet.contains(attachNo_1)) {
                    continue;
                }
                String attachNo = att.getString("attachNo");
                attJson.put("serialNo", attachNo);
                attJson.put("viewIndex", StringUtils.lowerCase(attachNo));

                attJson.put("fileType", att.getString("attachType"));
                attJson.put("attachName", fieldToString(att.getString("attachName")));
                attJson.put("localUrl", fieldToString(att.getString("attachUrl")));
                attJson.put("snapshotUrl", fieldToString(att.get("snapshotUrl")));

                // When there is no snapshot, the attachment icon URL is used as the preview.
                if (StringUtils.isEmpty(attJson.getString("snapshotUrl"))) {
                    attJson.put("snapshotUrl", fieldToString(att.get("attachIcon")));
                }
                attJson.put("attachIcon", fieldToString(att.get("attachIcon")));
                Long attachCategory = DynamicObjectUtil.getDynamicObjectLongValue(att.get("attachCategory"));
                attJson.put("attachCategory", attachCategory);
                // One rim category lookup runs per attachment that has a category. Any exception
                // is ignored, which leaves attachCategoryNo and attachCategoryName unset while the
                // attachment is still returned.
                if(attachCategory > 0L){
                    try {
                        QFilter filte = new QFilter("id", "=", attachCategory);
                        DynamicObject obj = QueryServiceHelper.queryOne("bdm_attach_type", "name,number",
                                new QFilter[] {filte});
                        if(obj != null){
                            attJson.put("attachCategoryNo",obj.getString("number"));
                            attJson.put("attachCategoryName",obj.getString("name"));
                        }
                    } catch (Exception e) {
                    }
                }
                attJson.put("remark", fieldToString(att.getString("remark")));
                attJson.put("originalFileName", fieldToString(att.getString("originalFileName")));
                attJson.put("fileExtension", fieldToString(att.getString("fileExtension")));
                String createTime = att.getString("createTime");
                // A missing creation time is replaced by the current time in DateUtils' default
                // format.
                if (StringUtils.isEmpty(createTime)) {
                    createTime = DateUtils.format(new Date());
                }
                attJson.put("createTime", createTime);
                // Echoes the id this call was given; in queryCoverAndAttach's second call that is
                // the prefixed form.
                attJson.put("expenseId", expenseId);

                res.add(attJson);
            }
        }
        return res;
    }

    /**
     * 根据报销单编号查询全电发票关联数据及报销单台账数据
     *
     * @param expenseId 报销单编号
     * @return
     */
    private JSONArray queryInvoice(String expenseId, String resource, String entityId, List<String> serialList,
            Map<String, Object> param) {

        // 一个报销单号相同，但是来源不同，应该是不同的报销单
        DynamicObjectCollection serialCollection = null;

        // 默认值
        Date expenseDate = DateUtils.stringToDate("1970-01-01");
        // Relation rows are looked up only when an expenseId is given. Resource and entityid
        // narrow the search only when they are non-empty; otherwise their filters stay null.
        if (StringUtils.isNotEmpty(expenseId)) {
            // 按条件查询出报销单号为expenseID的发票关联表
            QFilter filter = new QFilter("expense_id", QCP.equals, expenseId);
            QFilter filter2 = null;
            QFilter resourceFilter = null;
            QFilter entityidFilter = null;
            if (StringUtils.isNotEmpty(resource)) {
                resourceFilter = new QFilter("resource", QCP.equals, resource);
            }
            if (StringUtils.isNotEmpty(entityId)) {
                // 兼容 bos + 报销单号情况
                entityidFilter = new QFilter("entityid", QCP.equals, entityId);
                // The prefixed fallback id is prepared only when expenseId is not already prefixed
                // with entityId.
                if (!expenseId.startsWith(entityId)) {
                    // 另一种兼容，报销单长id = bos+_+报销单id
                    filter2 = new QFilter("expense_id", QCP.equals, entityId + '_' + expenseId);
                }
            }

            serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no,create_time",
                    new QFilter[] {filter, resourceFilter, entityidFilter});

            // The prefixed id is queried only if the bare id found nothing; the resource and
            // entity filters still apply to it.
            if (CollectionUtils.isEmpty(serialCollection) && filter2 != null) {
                serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no,create_time",
                        new QFilter[] {filter2, resourceFilter, entityidFilter});
            }

            if (!CollectionUtils.isEmpty(serialCollection)) {
                // Decided before any null replacement. Serials come from the relation rows only
                // when the caller gave none, so a caller-supplied list is used as is, even if
                // those serials are not linked to this expense.
                boolean addSerialNo = CollectionUtils.isEmpty(serialList);
                if (serialList == null) {
                    serialList = new ArrayList<>(8);
                }
                for (DynamicObject obj : serialCollection) {
                    // expenseDate ends as the create_time of the last row that has a non-null
                    // date. If no row has one, it stays 1970-01-01 and is passed on to
                    // verification that way.
                    Date date = obj.getDate("create_time");
                    if (date != null) {
                        expenseDate = date;
                    }
                    if (addSerialNo) {
                        serialList.add(obj.getString("serial_no"));
                    }
                }
            }
        }

        JSONArray invoiceArray = new JSONArray();

        // With no serials the result is an empty array. Caller-supplied serials are still verified
        // even when expenseId is empty.
        if (!CollectionUtils.isEmpty(serialList)) {
            // 查询发票
            // 发票数据以查询条件中传过来的为准，校验和jsonArray中订单保持一致
            // 如果发票表没有的话就不处理，进行下一张发票的处理
            // 将AWS流水号转换为本地流水号
            serialList = getInvoiceAwsSerial(serialList);

            Map<String, JSONObject> serialMap = new HashMap<>(serialList.size());
            // param must be non-null once there are serials to verify, and the caller's map is
            // changed: it gains the expenseDate entry.
            param.put("expenseDate", expenseDate);
            // Verification results are indexed by serialNo; serials with no result are left out of
            // the returned array.
            JSONArray verifyResult = VerifyUtil.verifyBySerialNos(param, serialList, true);
            for (int i = 0; i < verifyResult.size(); i++) {
                JSONObject invoice = verifyResult.getJSONObject(i);
                serialMap.put(invoice.getString("serialNo"), invoice);
            }

            // 流水号去重，避免重复返回同一张发票
            Set<String> existsNoSet = new HashSet<>(serialList.size());

            for (String serial : serialList) {
                if (existsNoSet.add(serial)) {
                    JSONObject invoice = serialMap.get(serial);
                    if (invoice != null) {
                        invoiceArray.add(invoice);
                    }
                }
            }
        }

        return invoiceArray;
    }

    /**
     * Maps aws_serial_no to serial_no through rim_invoice_serial. Entries with no match are kept
     * unchanged, so the output has the same length and order. For example, ["X1","L2"] with X1
     * mapped to "S1" gives ["S1","L2"]. When no row matches, the input list itself is returned.
     */
    private List<String> getInvoiceAwsSerial(List<String> serialList) {
        Map<String, String> serialMap = new HashMap<>(serialList.size());
        QFilter filter = new QFilter("aws_serial_no", QCP.in, serialList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice_serial", "serial_no,aws_serial_no",
                new QFilter[] {filter});
        if (collect == null || collect.isEmpty()) {
            return serialList;
        }
        List<String> list = new ArrayList<>(serialList.size());
        for (DynamicObject obj : collect) {
            String awsSerialNo = obj.getString("aws_serial_no");
            String serialNo = obj.getString("serial_no");
            // Rows with an empty local serial are not put in the map, so the external value is
            // kept for them.
            if (!StringUtils.isEmpty(serialNo)) {
                serialMap.put(awsSerialNo, obj.getString("serial_no"));
            }
        }
        for (String str : serialList) {
            String serial_no = serialMap.get(str);
            if (!StringUtils.isEmpty(serial_no)) {
                list.add(serial_no);
            } else {
                list.add(str);
            }
        }
        return list;
    }

    /**
     * 根据报销单号或者发票流水号，查询报销发票关联表中数据
     *
     * @param expenseNum 报销单号
     * @param serialNo 发票流水号
     * @return
     */
    public List<Map<String, Object>> queryExpenseRelationData(String expenseNum, String serialNo) {
        // Needs at least one criterion; with both blank it returns an empty immutable list without
        // querying.
        if (StringUtils.isBlank(expenseNum) && StringUtils.isBlank(serialNo)) {
            return Collections.emptyList();
        }

        List<QFilter> qFilters = Lists.newLinkedList();

        if (StringUtils.isNotBlank(serialNo)) {
            qFilters.add(new QFilter("serial_no", QCP.equals, serialNo));
        }
        if (StringUtils.isNotBlank(expenseNum)) {
            // A comma-separated value becomes an IN filter with empty pieces dropped. For example,
            // "A,,B" filters on [A, B].
            if (expenseNum.contains(",")) {
                List<String> expenseNums = Arrays.stream(expenseNum.split(",")).filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toList());

                qFilters.add(new QFilter("expense_num", QCP.in, expenseNums));
            } else {
                qFilters.add(new QFilter("expense_num", QCP.equals, expenseNum));
            }
        }

        DynamicObjectCollection mainCollection = queryMainExpenseRelation(qFilters.stream().toArray(QFilter[]::new));

        return DynamicObjectUtil.dynamicObjectColletction2ListMap(mainCollection);
    }

    /**
     * 查询主表关联信息表
     *
     * @param qFilters
     * @return
     */
    public DynamicObjectCollection queryMainExpenseRelation(QFilter[] qFilters) {
        // Returns read-only query rows with the mainFields columns only.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", mainFields, qFilters);
        return collection;
    }

    /**
     * Expense number is matched exactly with no blank check; an empty number is queried as given.
     */
    public List<Map<String, Object>> querySerialNoByExpenseNum(String expenseNum) {
        // 根据报销单查询流水号
        QFilter expenseNumFilter = new QFilter("expense_num", QCP.equals, expenseNum);
        DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[] {expenseNumFilter});
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }

    /**
     * 根据报销单号查询流水号
     *
     * @param expenseNums
     * @return
     */
    public List<Map<String, Object>> querySerialNoByExpenseNums(List<String> expenseNums) {
        // 根据报销单查询流水号
        QFilter expenseNumFilter = new QFilter("expense_num", QCP.in, expenseNums);
        DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[] {expenseNumFilter});
        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }

    /**
     * 根据报销单号或流水号查询全电发票报销关联信息
     *
     * @param expenseNums
     * @param serialNos
     * @return
     */
    public JSONArray queryByExpenseNumAndSerialNo(List<String> expenseNums, List<String> serialNos) {
        // Returns an empty array when both lists are empty. Each list adds its filter only when
        // non-empty, so giving both returns rows that match both.
        JSONArray expenseRelationArray = new JSONArray();
        if (CollectionUtils.isEmpty(expenseNums) && CollectionUtils.isEmpty(serialNos)) {
            return expenseRelationArray;
        }
        QFilter expenseNumFilter = null;
        QFilter serialNoFilter = null;
        if (!CollectionUtils.isEmpty(expenseNums)) {
            // Despite the parameter name, the values are matched against expense_id, not
            // expense_num.
            expenseNumFilter = new QFilter("expense_id", QCP.in, expenseNums);
        }
        if (!CollectionUtils.isEmpty(serialNos)) {
            serialNoFilter = new QFilter("serial_no", QCP.in, serialNos);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation",
                "expense_id, expense_num, serial_no, status, entry_id", new QFilter[] {expenseNumFilter, serialNoFilter});

        JSONObject json = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            json = new JSONObject();
            json.put("expense_id", dynamicObject.get("expense_id"));
            json.put("expense_num", dynamicObject.get("expense_num"));
            json.put("serial_no", dynamicObject.get("serial_no"));
            // status is returned under the key prev_status.
            json.put("prev_status", dynamicObject.get("status"));
            json.put("entry_id", dynamicObject.get("entry_id"));

            expenseRelationArray.add(json);
        }
        return expenseRelationArray;
    }

    /**
     * 根据报销单号查询信息
     *
     * @param expenseId 全电报销单主键
     * @return
     */
    public List<Map<String, Object>> queryByExpenseId(String expenseId) {
        // A blank id gives an empty immutable list without querying.
        if (StringUtils.isBlank(expenseId)) {
            return Collections.emptyList();
        }
        QFilter expenseIdFilter = new QFilter("expense_id", QCP.equals, expenseId);
        DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("rim_expense_relation", Base_Columns, new QFilter[] {expenseIdFilter});

        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }

    /**
     * 根据报销单号查询信息
     *
     * @param expenseId 全电报销单主键
     * @return
     */
    public String queryExpenseNumByExpenseId(String expenseId) {
        // Reads the expense table rim_expense, not the relation table. Returns "" for a blank id
        // and when no row matches.
        if (StringUtils.isBlank(expenseId)) {
            return "";
        }
        QFilter expenseIdFilter = new QFilter("expense_id", QCP.equals, expenseId);
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("rim_expense", "expense_num", expenseIdFilter.toArray());
        if (!ObjectUtils.isEmpty(dynamicObject)) {
            return dynamicObject.getString("expense_num");
        }
        return "";
    }

    /**
     * The expense id is always required in the filter; entity and resource narrow it only when
     * non-empty. Returns null when no expense row matches.
     */
    public JSONObject queryExpenseInfo(String expenseId, String entityId, String resurce) {
        QFilter expenseIdFilter = new QFilter("expense_id", QCP.equals, expenseId);
        if (StringUtils.isNotEmpty(entityId)) {
            expenseIdFilter = expenseIdFilter.and(new QFilter("entityid", QCP.equals, entityId));
        }
        if (StringUtils.isNotEmpty(resurce)) {
            expenseIdFilter = expenseIdFilter.and(new QFilter("resource", QCP.equals, resurce));
        }
        String fields = "expense_num,expense_id,status,expense_type,invoice_amount,expense_amount,"
                + "approve_amount,creator_id,creator_name,creator_phone,creator_email,remark,create_time";

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_expense", fields, expenseIdFilter.toArray());
        if (dynamicObject != null) {
            JSONObject result = new JSONObject();
            result.put("expenseNum", dynamicObject.getString("expense_num"));
            result.put("expenseId", dynamicObject.getString("expense_id"));
            result.put("expenseType", dynamicObject.getString("expense_type"));
            result.put("creatorId", dynamicObject.getString("creator_id"));
            result.put("creatorName", dynamicObject.getString("creator_name"));
            result.put("creatorPhone", dynamicObject.getString("creator_phone"));
            result.put("creatorEmail", dynamicObject.getString("creator_email"));
            result.put("remark", dynamicObject.getString("remark"));
            // The creation time is formatted to second precision.
            result.put("createTime", DateUtils.format(dynamicObject.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            return result;
        }
        return null;
    }

    /**
     * 批量更新流水号关联状态
     *
     * @param serialNos
     * @param expenseStatus
     */
    public void batchUpdateStatus(List<String> serialNos, Integer expenseStatus, String expenseId) {
        // The query only yields relation ids, and only rows matching both a serial and the expense
        // id are changed. The entities are then loaded in full so their status can be set and
        // saved. With no match, an empty array is saved.
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);
        QFilter expenseIdFilter = new QFilter("expense_id", QCP.equals, expenseId);

        DynamicObjectCollection billList = QueryServiceHelper.query("rim_expense_relation", "id",
                new QFilter[] {serialFilter, expenseIdFilter});
        List<Object> pkList =
                billList.stream().map(obj -> ((DynamicObject) obj).get("id")).collect(Collectors.toList());

        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(),
                EntityMetadataCache.getDataEntityType("rim_expense_relation"));

        // 更新状态
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            obj.set(statusField, expenseStatus);
        }
        // 更新
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /**
     * 根据流水号和报销单id来删除报销发票关系
     *
     * @param serialList 流水号
     * @param expenseIdList 报销单id
     */
    public void deleteBySerialNoAndExpenseId(List<String> serialList, List<String> expenseIdList) {
        // Both lists are required; if either is empty, nothing is cleared or deleted.
        if (CollectionUtils.isEmpty(serialList) || CollectionUtils.isEmpty(expenseIdList)) {
            return;
        }
        QFilter serialNoFlilter = new QFilter("serial_no", QCP.in, serialList);
        QFilter expenseIdFlilter = new QFilter("expense_id", QCP.in, expenseIdList);
        // A row matches when its serial is in serialList and its expense id is in expenseIdList,
        // in any pairing.
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_expense_relation", "id, serial_no",
                new QFilter[] {serialNoFlilter, expenseIdFlilter});
        List<Object> pkList =
                billList.stream().map(obj -> ((DynamicObject) obj).get("id")).collect(Collectors.toList());
        // 清除{发票}上 扣减标识
        List<String> delteSerialList =
                billList.stream().map(obj -> ((DynamicObject) obj).getString("serial_no")).collect(Collectors.toList());
        // Before the links are deleted, the bill-deduction flag in ext_info is cleared on every
        // invoice whose serial had a matching link.
        DynamicObject[] mainObjects =
                BusinessDataServiceHelper.load("rim_invoice", "ext_info", new QFilter[] {
                        new QFilter("serial_no", QCP.in, delteSerialList)});
        if (mainObjects.length > 0) {

            for (DynamicObject main : mainObjects) {
                InvoiceSaveService.setExtInfo(main, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, "");
            }
            SaveServiceHelper.update(mainObjects);
        }

        // Only the relation rows found above are deleted, by primary key.
        QFilter deleteFlilter = new QFilter("id", QCP.in, pkList);
        DeleteServiceHelper.delete("rim_expense_relation", deleteFlilter.toArray());
    }

    /**
     * Formats display values. null gives "", Strings are returned as is, and Dates default to
     * yyyy-MM-dd.
     */
    private String fieldToString(Object value) {
        return fieldToString(value, null);
    }

    private String fieldToString(Object value, String format) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return value.toString();
        }
        if (value instanceof Date) {
            if (StringUtils.isEmpty(format)) {
                format = "yyyy-MM-dd";
            }
            return DateUtils.format((Date) value, format);
        }
        // BigDecimals default to "#0.##", which drops trailing zeros and keeps at most two
        // decimals. For example, 12.50 gives "12.5" and 3.00 gives "3".
        if (value instanceof BigDecimal) {
            if (StringUtils.isEmpty(format)) {
                format = "#0.##";
            }
            DecimalFormat decimalFormat = new DecimalFormat(format);
            return decimalFormat.format(value);
        }
        return value.toString();
    }

    /**
     * 根据条件查询报销主表关联信息
     *
     * @param mainFields
     * @param qFilter
     */
    public DynamicObjectCollection findByFilter(final String mainFields, final QFilter qFilter) {
        // Returns read-only query rows; findByFilter2 below loads full entities that can be
        // modified and saved.
        return QueryServiceHelper.query("rim_expense_relation", mainFields, new QFilter[] {qFilter});
    }

    public DynamicObject[] findByFilter2(final String mainFields, final QFilter qFilter) {
        return BusinessDataServiceHelper.load("rim_expense_relation", mainFields, new QFilter[] {qFilter});
    }

    /**
     * 判断是否可以编辑
     * 
     * @param expenseNum
     * @return
     */
    public Boolean canEdit(final String expenseNum) {
        // An empty number, or a number with no relation rows, is editable.
        if (StringUtils.isEmpty(expenseNum)) {
            return Boolean.TRUE;
        }
        final QFilter expenseRelationFilters = new QFilter("expense_num", QCP.equals, expenseNum);
        final DynamicObjectCollection collection = findByFilter(statusField, expenseRelationFilters);
        if (CollectionUtils.isEmpty(collection)) {
            return Boolean.TRUE;
        }
        // Only the first relation row's status is checked. A numeric status above 1 blocks
        // editing: "2" gives false, while "1" or empty gives true. A non-numeric status makes
        // parseInt throw.
        final String status = collection.get(0).getString(statusField);
        if (StringUtils.isNotEmpty(status) && Integer.parseInt(status) > 1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * 保存数据
     * 
     * @param param
     */
    public void saveExpenseInfo(Map<String, Object> param, String serials) {
        // A null param does nothing. Resource "1", status "60" and type invoice_pool_enter are
        // fixed for every expense saved here.
        if (param == null) {
            return;
        }
        ExpenseDTO dto = new ExpenseDTO();
        // 处理关联关系
        dto.setExpenseId((String) param.get("expense_id"));
        dto.setExpenseNum((String) param.get("expense_num"));
        dto.setRemark((String) param.get("remark"));
        dto.setCreatorName((String) param.get("creator_name"));
        dto.setExpenseTime((Date) param.get("create_time"));
        dto.setResource("1");

        dto.setStatus("60");
        dto.setExpenseType("invoice_pool_enter");
        List<String> serialList = CommonUtils.getMultiValues(serials);
        List<ExpenseInvoiceDTO> list = new ArrayList<>(serialList.size());
        for (String serialNo : serialList) {
            ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
            invoiceDto.setSerialNo(serialNo);
            list.add(invoiceDto);

        }
        // The invoice log entry is written before the save, so it exists even if the save then
        // fails.
        InvoiceLog.insert("expense", serialList, dto.getExpenseNum());
        // 关联发票
        dto.setInvoiceList(list);
        ExpenseService service = new ExpenseService();
        // 处理入口报销单号修改的情况
        String oldExpenseId = (String) param.get("old_expense_id");
        // The expense id has changed. The listed serials are unlinked from the old id, then saved
        // under the new id with repeats allowed, whatever the configuration says.
        if (StringUtils.isNotEmpty(oldExpenseId) && !oldExpenseId.equals(dto.getExpenseId())) {
            // 先删除原报销单的关联，再建立新关系
            // 当前报销单允许重复报销，不受配置影响
            List<String> expenseIdList = new ArrayList<>(2);
            expenseIdList.add(oldExpenseId);
            // 删除关联表
            deleteBySerialNoAndExpenseId(serialList, expenseIdList);
            // 插入新的报销单
            dto.setAllowRepeat(true);
            service.save(dto);
        } else {
            // 查询老的关联的所有数据
            if (StringUtils.isNotEmpty(oldExpenseId)) {
                // The id is unchanged, or there is no old id. Serials already linked to the old id
                // with resource "1" but missing from the new list are appended to the invoice list
                // that was set on the DTO, so they are not dropped.
                QFilter idfilter = new QFilter("expense_id", "=", oldExpenseId).and("resource", "=", dto.getResource());
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                        new QFilter[] {idfilter});
                for (DynamicObject dynamicObject : collection) {
                    String serialNo = dynamicObject.getString("serial_no");
                    // 新的列表中没有老的发票数据，补充带入，防止遗漏
                    if (!serialList.contains(serialNo)) {
                        ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                        invoiceDto.setSerialNo(serialNo);
                        list.add(invoiceDto);
                    }
                }
            }
            // 是否允许重复，根据配置来看
            String flag = RimConfigUtils.getConfig("rim_fpzs", "pool_not_allow_repeat");
            // Repeats are disallowed only when pool_not_allow_repeat is exactly "0"; any other
            // value, including a missing one, allows repeats.
            dto.setAllowRepeat(!"0".equals(flag));
            service.save(dto);
        }
        // 添加aws数据同步
        if (StringUtils.isNotEmpty(oldExpenseId) && !oldExpenseId.equals(dto.getExpenseId())) {
            // 处理原来的报销单，关联记录已被删除，同步状态为"1"
            syncAwsExpense(oldExpenseId, (String) param.get("old_expense_num"),
                    "1", String.join(",", serialList));
        }
        // 添加aws数据同步
        syncAwsExpense(dto.getExpenseId(), dto.getExpenseNum(), dto.getStatus(), String.join(",", serialList));
    }

    /**
     * 保存或更新报销单信息
     * 
     * @param returnData
     * @param serialNo
     */
    public void updateEnterExpense(Map<String, Object> returnData, String serialNo) {
        // A null map does nothing. When old and new ids match, only creator_name, remark,
        // expense_time and update_time on rim_expense change; invoice links are not touched and no
        // sync runs. Otherwise, including when there is no old id, the full save path runs.
        if (returnData == null) {
            return;
        }
        // 报销单ID未修改时更新原报销单，否则走创建逻辑
        String oldExpenseId = (String) returnData.get("old_expense_id");
        String expenseId = (String) returnData.get("expense_id");
        if (StringUtils.isNotEmpty(oldExpenseId) && oldExpenseId.equals(expenseId)) {
            // 修改内容
            QFilter filter = new QFilter("expense_id", "=", expenseId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_expense",
                    "id,expense_id,expense_num,creator_name,expense_time,remark,update_time", filter.toArray());
            // 修改
            if (dynamicObject != null) {
                // 更新
                dynamicObject.set("update_time", new Date());
                dynamicObject.set("creator_name", (String) returnData.get("creator_name"));
                dynamicObject.set("remark", (String) returnData.get("remark"));
                dynamicObject.set("expense_time", (Date) returnData.get("create_time"));
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            } else {
                // A matching id with no expense row is reported as error 0101, not silently
                // created.
                throw new MsgException("0101", ResManager.loadKDString("报销单信息数据为空",
                        "ExpenseRelationService_1", "imc-rim-common-rim-common", new Object[0]));
            }
        } else {
            // 处理新增
            saveExpenseInfo(returnData, serialNo);
        }
    }

    /**
     * An empty expense id skips the sync. Every exception is caught and logged, so a failed remote
     * update never undoes or blocks the local save that came before it.
     */
    public void syncAwsExpense(String expenseId, String expenseNum, String status, String serials) {
        if (StringUtils.isEmpty(expenseId)) {
            return;
        }
        try {
            // 更新到AWS
            updateInvoiceToAWS(expenseId, expenseNum, status, serials);
        } catch (MsgException e) {
            LOGGER.info("全票池更新发票状态失败：{}", e);
        } catch (Exception e) {
            LOGGER.info("全票池更新发票状态失败：{}", e);
        }

    }

    /** 更新发票到AWS */
    private void updateInvoiceToAWS(String expenseId, String expenseNum, String status, String serials)
            throws IOException, MsgException {
        // 判断是否需要同步
        if (!InvoiceHisDataSyncService.needSync()) {
            return;
        }
        LOGGER.info("全票池更新发票状态，expenseId：{}，expenseNum:{},status:{},serials:{}", expenseId, expenseNum, status,
                serials);
        List<String> serialnos = CommonUtils.getMultiValues(serials);
        // Local serials are turned into remote serials through rim_invoice; invoices with a blank
        // aws_serial_no are left out of invoiceData.
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialnos);
        // 查询aws流水号
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "aws_serial_no", new QFilter[] {serialFilter});
        JSONArray invoiceDates = new JSONArray();
        mainCollection.forEach(v -> {
            String awsSerialNo = v.getString("aws_serial_no");
            if(StringUtils.isNotBlank(awsSerialNo)){
                JSONObject invoiceDate = new JSONObject();
                invoiceDate.put("serialNo",awsSerialNo);
                invoiceDates.add(invoiceDate);
            }
        });
        // The creator details come from the current request user, not from the expense's
        // creator_name; parseLong throws if the user id is not numeric.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
        JSONObject data = new JSONObject();
        data.put("billNumber", expenseNum);
        data.put("bxd_key", expenseId);
        data.put("creatorEmail", userInfoByID.get("email"));
        data.put("creatorId", userId.toString());
        data.put("creatorName", userInfoByID.get("name"));
        data.put("creatorPhone", userInfoByID.get("phone"));
        data.put("invoiceData", invoiceDates);
        // 报销单来源固定为"4"
        data.put("resource", "4");
        data.put("ticketParam", "11111");
        data.put("invoiceStatus", status);
        post(JSONObject.toJSONString(data));
    }

    private void post(String data) throws IOException, MsgException {
        // The access token is fetched for the current organisation. With no token, nothing is sent
        // and nothing is reported.
        long orgId = RequestContext.get().getOrgId();
        String token = AwsFpyService.newInstance().getAccessToken(Long.valueOf(orgId));
        if (StringUtils.isNotEmpty(token)) {
            String url = AwsFpyService.newInstance().getUrl("msg_status_update", token);
            String result =
                    HttpUtil.doPostJson(url, AwsFpyService.newInstance().getProxy(), null, data);
            // The response is only parsed and logged; its content does not affect the outcome.
            JSONObject resultJson = JSONObject.parseObject(result);
            LOGGER.info("全票池更新发票状态，URL：{}，json:{}，result：{}", url, data, resultJson);
        }
    }

    public String queryFileBagNo(String expenseId, String entityId) {
        LOGGER.info("查询文件袋:{},{}", expenseId, entityId);
        // entityId is matched against the expense_type column. Returns null when no expense row
        // matches.
        DynamicObject object = QueryServiceHelper.queryOne("rim_expense", "file_bag_no",
                new QFilter[] {new QFilter("expense_id", "=", expenseId), new QFilter("expense_type", "=", entityId)});
        if (object == null) {
            return null;
        }
        LOGGER.info("文件袋:{},{}", expenseId, object.getString("file_bag_no"));
        return object.getString("file_bag_no");
    }

}
