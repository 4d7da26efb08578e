/*
 * Stores one invoice as two linked records. One is a type-specific row found by tenant, code and
 * number. The other is a rim_invoice row found by tenant and the serial number that the first row
 * carries. Unchecked saves also insert or update a rim_invoice_uncheck row under the same key.
 * newInstance picks a subclass by invoice type, and save or saveUncheckInvoice set the check
 * status. saveInvoice then runs doSave under a lock keyed on type, code and number and inside one
 * transaction. doSave passes state between its steps through the invoice JSON itself
 * (prev_check_status, prev_collect_type, serialNo, invoiceType), so the caller's object holds
 * those keys afterwards.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.invoice.save.impl.CustomSaveService;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.GeneralSaveService;
import kd.imc.rim.common.invoice.save.impl.MotorEleSaveService;
import kd.imc.rim.common.invoice.save.impl.MotorSaveService;
import kd.imc.rim.common.invoice.save.impl.OverSeaSaveService;
import kd.imc.rim.common.invoice.save.impl.OverseaReceiptSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainEleSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainSaveService;
import kd.imc.rim.common.invoice.save.impl.TransportSaveService;
import kd.imc.rim.common.invoice.save.impl.UsedCarEleSaveService;
import kd.imc.rim.common.invoice.save.impl.UserCarSaveService;
import kd.imc.rim.common.invoice.save.impl.WithHoldSaveService;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票保存：发票按类型存入分表（rim_inv_*），发票主表 rim_invoice 保存各类型的公共信息，两者以序列号关联；
 * 未查验成功的发票同时登记到待查验表 rim_invoice_uncheck。各类型的字段映射由 save/impl 下的子类实现。
 */
public class InvoiceSaveService {

    /**
     * Used by doSave for failed file saves and by getExtInfo for unparseable ext_info.
     */
    private static final Log logger = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * Main table keyed by tenant_no and serial_no, shared by every invoice type.
     */
    protected static final String MAIN_ENTITY = "rim_invoice";

    /**
     * Pending-check table, written only by saveUncheckRecord.
     */
    protected static final String UNCHECK_ENTITY = "rim_invoice_uncheck";

    /**
     * Largest absolute amount getObject keeps: 13 integer digits and 10 fraction digits. Any
     * BigDecimal beyond it is stored as zero.
     */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.9999999999");

    /**
     * 发票种类
     */
    protected Long invoiceType;

    /**
     * 按发票种类创建保存服务，种类可为发票云类型（如 "4"）或系统类型编码；无法识别的种类返回null
     */
    public static InvoiceSaveService newInstance(String invoiceTypeStr) {
        // The input is trimmed, and null becomes an empty string before lookup. A lookup result of
        // null or 0 yields no service at all.
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(StringUtils.trimToEmpty(invoiceTypeStr));
        if (type == null || type == 0L) {
            return null;
        }
        InvoiceSaveService service;
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)) {
            service = new ElectricSaveService();
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
            service = new AirEleSaveService();
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {
            service = new TrainEleSaveService();
        } else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(type)) {
            service = new MotorEleSaveService();
        } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(type)) {
            service = new UsedCarEleSaveService();
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type) || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type)) {
            service = new GeneralSaveService();
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
            service = new MotorSaveService();
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
            service = new UserCarSaveService();
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {
            service = new TrainSaveService();
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type)) {
            service = new TransportSaveService();
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            service = new CustomSaveService();
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
            service = new OverSeaSaveService();
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
            service = new OverseaReceiptSaveService();
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            service = new WithHoldSaveService();
        } else {
            // 增值税普票、专票、通行费及其它票种由本类按通用字段保存
            service = new InvoiceSaveService();
        }
        // Assigned after construction, so invoiceType is still null inside any subclass
        // constructor. An instance created with new instead of this factory resolves its type
        // lazily in saveInvoice.
        service.invoiceType = type;
        return service;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * 保存查验通过（或无需查验）的发票
     */
    public InvoiceSaveResult save(JSONObject invoiceJson) {
        // A missing status defaults to "1". A status supplied by the caller is kept as is.
        String checkStatus = invoiceJson.getString("checkStatus");
        if (StringUtils.isEmpty(checkStatus)) {
            invoiceJson.put("checkStatus", "1");
        }
        // The JSON's own resource is passed as the override, so saveInvoice leaves the resource
        // field unchanged.
        return saveInvoice(invoiceJson, InvoiceSaveConstant.SAVE_METHOD_SAVE, invoiceJson.getString("resource"));
    }

    /**
     * 保存未查验成功的发票：发票仍写入发票表，并登记到待查验列表
     */
    public InvoiceSaveResult saveUncheckInvoice(JSONObject invoiceJson, String resource) {
        String checkStatus = invoiceJson.getString("checkStatus");
        // Both an empty status and "1" become "3". Any other status sent by the caller is kept.
        if (StringUtils.isEmpty(checkStatus) || "1".equals(checkStatus)) {
            invoiceJson.put("checkStatus", "3");
        }
        return saveInvoice(invoiceJson, InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK, resource);
    }

    private InvoiceSaveResult saveInvoice(JSONObject invoiceJson, String saveMethod, String resource) {
        // An instance without a type takes it from the JSON's invoiceType. The JSON's invoiceType
        // is then replaced by the resolved system type, which later readers of invoiceJson see.
        if (invoiceType == null) {
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        }
        invoiceJson.put("invoiceType", invoiceType);
        // An empty resource leaves whatever the JSON already carries.
        if (StringUtils.isNotEmpty(resource)) {
            invoiceJson.put("resource", resource);
        }
        // One invoice is saved by one thread at a time, so two uploads of the same invoice update
        // the same records instead of creating two.
        try (DLock lock = DLock.create("rim_invoice_save_" + getLockKey(invoiceJson),
                ResManager.loadKDString("发票保存", "InvoiceSaveService_0", "imc-rim-common"))) {
            // Acquired before the transaction opens, so two saves of the same type, code and
            // number never overlap in their database reads.
            lock.lock();
            // The transaction handle closes before the outer finally, so its commit or rollback
            // finishes while the lock is still held. A waiting save of the same invoice therefore
            // sees the committed rows.
            try (TXHandle tx = TX.required()) {
                try {
                    return doSave(invoiceJson, saveMethod);
                } catch (Throwable e) {
                    // Any throwable, errors included, marks the whole unit for rollback. The body,
                    // main and uncheck writes are then undone together before the exception
                    // propagates.
                    tx.markRollback();
                    throw e;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private InvoiceSaveResult doSave(JSONObject invoiceJson, String saveMethod) {
        // Loads the existing type row by tenant, code and number, or builds a new one that already
        // has a serial number.
        DynamicObject body = getInvoiceDynamicObject(invoiceJson);
        // Captured before any save, because after SaveServiceHelper.save the object would have a
        // primary key.
        boolean bodyNew = checkIdIsNull(body.getPkValue());
        // Subclasses keep checked values when the stored invoice was already checked and the new
        // value is blank; they read the stored status from this key.
        invoiceJson.put("prev_check_status", body.getString("check_status"));
        // Only an existing row stored without a serial number gets one here. New rows received
        // theirs in getInvoiceDynamicObject.
        if (StringUtils.isEmpty(body.getString("serial_no"))) {
            setSerialNo(invoiceJson, body);
        }
        String serialNo = body.getString("serial_no");
        String tenantNo = TenantUtils.getTenantNo();

        // The main row is found through the body's serial number, which is the only link between
        // the two tables.
        DynamicObject main = getMainDynamicObject(tenantNo, serialNo);
        // Captured before the save for the same reason as bodyNew.
        boolean mainNew = checkIdIsNull(main.getPkValue());
        // setMainFieldValue writes the request's collect type over the stored one, which
        // setDeductionFlag compares with; the stored one is kept under this key.
        invoiceJson.put("prev_collect_type", main.getString("collect_type"));

        // Runs first, while prev_check_status still reflects the stored state. setMainFieldValue
        // then copies the shared fields onto the main row.
        setInvoiceFieldValue(invoiceJson, body);
        setMainFieldValue(invoiceJson, main);
        // Deduction fields are written only when the request carries authenticateFlag or
        // deductionPurpose; otherwise both rows keep their stored values.
        if (StringUtils.isNotEmpty(invoiceJson.getString("authenticateFlag"))
                || StringUtils.isNotEmpty(invoiceJson.getString("deductionPurpose"))) {
            setDeductionFieldValue(invoiceType, body, invoiceJson);
            setDeductionFieldValue(invoiceType, main, invoiceJson);
        }
        // The flag is decided once on the main row and copied to the body, so both tables always
        // carry the same deduction flag.
        setDeductionFlag(invoiceJson, main);
        body.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, main.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
        setSourceAndRiskLevel(invoiceJson, main);
        setSourceAndRiskLevel(invoiceJson, body);

        // 组织：新发票或未要求保留原组织时按发票确定
        boolean keepOrg = "1".equals(invoiceJson.getString("notOverrideOrg"))
                && DynamicObjectUtil.getDynamicObjectLongValue(main.get("org")) > 0;
        Long orgId = keepOrg ? DynamicObjectUtil.getDynamicObjectLongValue(main.get("org")) : getOrgId(invoiceJson);
        if (!keepOrg) {
            // The tax org is resolved from the chosen org and the buyer tax number, and written to
            // both rows together with the org.
            Long taxOrgId = TenantUtils.getTaxOrgId(orgId, invoiceJson.getString("buyerTaxNo"));
            main.set("org", orgId);
            main.set("org_id", orgId);
            main.set("tax_org", taxOrgId);
            body.set("org", orgId);
            body.set("tax_org", taxOrgId);
        }
        // 采集人：needUserRelation 为 0 时只记录采集组织
        Long rimUser = BigDecimalUtil.transDecimal(invoiceJson.get("rim_user")).longValue();
        String userId = getOperateUserId(invoiceJson);
        // Any value other than "0", including a missing one, links the operating user to the
        // invoice.
        boolean needUserRelation = !"0".equals(invoiceJson.getString("needUserRelation"));
        setUserAndOrg(userId, String.valueOf(orgId), rimUser, main, needUserRelation);
        // The extension hook runs after the collector entries exist, so it can read or adjust them
        // before info tags are built.
        EkServiceFactory.getInvoiceSaveEkService().afterSetUserAndOrg(main);

        String resource = invoiceJson.getString("resource");
        if (StringUtils.isNotEmpty(resource)) {
            // The resource is also kept in ext_info under its own key, alongside any flags already
            // stored there.
            setExtInfo(main, InvoiceSaveConstant.EXT_INVOICE_RESOURCE, resource);
        }
        // Built after every status field is final, so the tags match what is saved. beforeSave
        // runs after this, so any changes it makes are not reflected in the tags.
        setMainInvoiceInfo(main);

        EkServiceFactory.getInvoiceSaveEkService().beforeSave(main, body, invoiceJson);
        // The body is saved before the main row; both are inside the same transaction, so a
        // failure in either rolls back both.
        SaveServiceHelper.save(new DynamicObject[]{body});
        SaveServiceHelper.save(new DynamicObject[]{main});

        Object unCheckId = null;
        if (InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK.equals(saveMethod)) {
            // Only unchecked saves touch the pending table; the returned id is reported in the
            // result, and stays null otherwise.
            unCheckId = saveUncheckRecord(invoiceJson, main);
        }
        // 带文件地址的发票（识别上传等）同时保存发票文件；文件保存失败只记日志，不影响已保存的发票
        if (StringUtils.isNotEmpty(CommonUtils.getJsonValue(invoiceJson, String.class, true, "snapshotUrl", "imageUrl",
                "pdfUrl", "ofdUrl", "kdcloudUrl", "localUrl"))) {
            try {
                // Runs synchronously inside the lock and transaction. Its exceptions are caught,
                // so a file failure neither rolls back the invoice nor fails the save.
                new FileSaveTask(RequestContext.get(), serialNo, invoiceJson).call();
            } catch (Exception e) {
                logger.error("发票文件保存失败：" + serialNo, e);
            }
        }

        InvoiceSaveResult result = new InvoiceSaveResult();
        result.setSerialNo(serialNo);
        result.setAwsSerialNo(invoiceJson.getString("awsSerialNo"));
        result.setTenantNo(tenantNo);
        result.setInvoiceInfo(main.getString("invoice_info"));
        // True only when neither row existed before. An invoice whose main row survived while its
        // type row did not is reported as not new.
        result.setNewFlag(mainNew && bodyNew);
        result.setMainId(main.getPkValue());
        result.setInvoiceId(body.getPkValue());
        result.setUnCheckId(unCheckId);
        result.setInvoiceEntity(InputInvoiceTypeEnum.getEntity(invoiceType));
        result.setInvoiceType(invoiceType);
        result.setInvoiceJson(invoiceJson);
        result.setInvoiceUniqueKey(invoiceJson.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY));
        result.setSaveMethod(saveMethod);
        // Written back so callers that reuse invoiceJson see the serial number actually stored,
        // which may differ from the one they sent.
        invoiceJson.put("serialNo", serialNo);
        EkServiceFactory.getInvoiceSaveEkService().afterSave(result);
        return result;
    }

    /**
     * 待查验表按序列号登记一条记录
     */
    private Object saveUncheckRecord(JSONObject invoiceJson, DynamicObject main) {
        // Tenant and serial number come from the saved main row, so the pending record shares the
        // main table's key.
        String tenantNo = main.getString("tenant_no");
        String serialNo = main.getString("serial_no");
        DynamicObject idObject = QueryServiceHelper.queryOne(UNCHECK_ENTITY, "id",
                new QFilter[]{new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
        DynamicObject uncheck;
        // create_time, check_times and expense_status are set only on a new record. An existing
        // record keeps its counts and creation time.
        if (idObject == null) {
            uncheck = BusinessDataServiceHelper.newDynamicObject(UNCHECK_ENTITY);
            uncheck.set("serial_no", serialNo);
            uncheck.set("tenant_no", tenantNo);
            uncheck.set("create_time", new Date());
            uncheck.set("check_times", 0);
            uncheck.set("expense_status", "1");
        } else {
            uncheck = BusinessDataServiceHelper.loadSingle(idObject.get("id"), UNCHECK_ENTITY);
        }
        // Every other field is refreshed from the main row just saved, so the pending entry
        // mirrors the current invoice.
        uncheck.set("update_time", new Date());
        uncheck.set("org", main.get("org"));
        uncheck.set("creater", getOperateUserId(invoiceJson));
        uncheck.set("resource", invoiceJson.getString("resource"));
        uncheck.set("collect_type", main.get("collect_type"));
        uncheck.set("invoice_type", invoiceType);
        uncheck.set("invoice_code", main.getString("invoice_code"));
        uncheck.set("invoice_no", main.getString("invoice_no"));
        uncheck.set("invoice_date", main.get("invoice_date"));
        uncheck.set("check_code", invoiceJson.getString("checkCode"));
        uncheck.set("buyer_name", main.getString("buyer_name"));
        uncheck.set("buyer_tax_no", main.getString("buyer_tax_no"));
        uncheck.set("saler_name", main.getString("saler_name"));
        uncheck.set("saler_tax_no", main.getString("saler_tax_no"));
        uncheck.set("invoice_amount", main.get("invoice_amount"));
        uncheck.set("total_tax_amount", main.get("total_tax_amount"));
        uncheck.set("total_amount", main.get("total_amount"));
        uncheck.set("check_status", main.getString("check_status"));
        // The check result field takes the request's errcode, not a status from the main row.
        uncheck.set("check_result", invoiceJson.getString("errcode"));
        uncheck.set("delete", main.getString("delete"));
        SaveServiceHelper.save(new DynamicObject[]{uncheck});
        return uncheck.getPkValue();
    }

    private DynamicObject getMainDynamicObject(String tenantNo, String serialNo) {
        // Looks up the main row by tenant and serial number only; the invoice type plays no part
        // in this match.
        DynamicObject idObject = QueryServiceHelper.queryOne(MAIN_ENTITY, "id",
                new QFilter[]{new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
        if (idObject == null) {
            // A new main row is only built in memory. It gets its primary key when doSave saves
            // it.
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN_ENTITY);
            main.set("tenant_no", tenantNo);
            main.set("serial_no", serialNo);
            main.set("createtime", new Date());
            return main;
        }
        return BusinessDataServiceHelper.loadSingle(idObject.get("id"), MAIN_ENTITY);
    }

    /**
     * 按发票代码、号码查找已存在的发票分表对象，不存在时新建并分配序列号
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // The type table depends on invoiceType, so the type must be resolved before this is
        // called.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceCode = invoiceJson.getString("invoiceCode");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // getBillNo chooses the number key by type, for example the e-ticket number for air
        // tickets.
        String invoiceNo = getBillNo(invoiceJson);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // Invoices without a code (fully digital ones) are matched by number alone.
        QFilter invoiceCodeFilter = StringUtils.isEmpty(invoiceCode) ? null : new QFilter("invoice_code", "=", invoiceCode);
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter});
        DynamicObject invoiceDynamicObject;
        if (idObject == null) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            invoiceDynamicObject.set("invoice_code", invoiceCode);
            invoiceDynamicObject.set("invoice_no", invoiceNo);
            // Only newly built rows get a serial number here; a loaded row keeps the one it
            // already has.
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            // The full row is loaded so the field setters can compare against and keep stored
            // values.
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    /**
     * 保存前判断发票是否已存在
     */
    public boolean checkInvoiceExists(JSONObject invoiceJson) {
        // Resolves the type as saveInvoice does, but without writing it back into the JSON.
        if (invoiceType == null) {
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        }
        // On a miss this builds an unsaved row and runs setSerialNo's lookup; nothing is
        // persisted.
        DynamicObject invoice = getInvoiceDynamicObject(invoiceJson);
        return !checkIdIsNull(invoice.getPkValue());
    }

    /**
     * 主键为空（未入库）时返回true
     */
    public boolean checkIdIsNull(Object pkValue) {
        // Example: a null key, a blank string, Long 0 and "0" all count as not yet stored; 8101
        // does not.
        return pkValue == null || StringUtils.isBlank(pkValue.toString()) || "0".equals(pkValue.toString());
    }

    /**
     * 新发票的序列号：沿用传入的序列号，已被其他发票使用或为空时重新生成
     */
    protected void setSerialNo(JSONObject invoiceJson, DynamicObject invoiceDynamicObject) {
        // The caller's serial number is reused only if no row of the same type table in this
        // tenant already holds it. Otherwise a fresh UUID is used, so two invoices never share one
        // serial number.
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
            if (QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter, serialFilter}) != null) {
                serialNo = null;
            }
        }
        if (StringUtils.isEmpty(serialNo)) {
            serialNo = UUID.randomUUID();
        }
        invoiceDynamicObject.set("serial_no", serialNo);
    }

    /**
     * 加锁key：发票种类 + 代码 + 号码
     */
    public String getLockKey(JSONObject invoiceJson) {
        // Example: type 10, code " A " and number "B" give "10AB". Null code and number become
        // empty strings, so the key never contains "null" for them.
        return invoiceType + StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")) + StringUtils.trimToEmpty(getBillNo(invoiceJson));
    }

    /**
     * 单据编号：发票号码
     */
    public String getBillNo(JSONObject invoiceJson) {
        // Each special type falls back through its own keys in order; every other type reads
        // invoiceNo directly.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return getJSONValue(invoiceJson, String.class, "electronicTicketNum", "eticketNo", "invoiceNo");
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return getJSONValue(invoiceJson, String.class, "taxPaidProofNo", "invoiceNo");
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            return getJSONValue(invoiceJson, String.class, "invoiceNo", "number");
        }
        return invoiceJson.getString("invoiceNo");
    }

    /**
     * 分表公共字段，以及没有专门保存实现的票种（增值税普票、专票、通行费、机票、出租车、定额、其它等）的字段
     */
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {
        Date now = new Date();
        // The tenant is filled only when the row has none, so a loaded row keeps its own tenant.
        if (StringUtils.isEmpty(invoice.getString("tenant_no"))) {
            invoice.set("tenant_no", TenantUtils.getTenantNo());
        }
        // Creation fields are set only on rows without a key; modification fields are refreshed on
        // every save.
        if (checkIdIsNull(invoice.getPkValue())) {
            invoice.set("createtime", now);
            invoice.set("creater", getOperateUserId(invoiceJson));
        }
        invoice.set("modifytime", now);
        invoice.set("modifier", getOperateUserId(invoiceJson));
        invoice.set("billno", getBillNo(invoiceJson));
        invoice.set("invoice_type", invoiceType);
        // check_status always takes the request's value, overwriting the stored status that doSave
        // has already saved as prev_check_status.
        invoice.set("check_status", invoiceJson.getString("checkStatus"));
        invoice.set("delete", getDelete(invoiceJson, invoice));
        if (StringUtils.isNotEmpty(invoiceJson.getString("awsSerialNo"))) {
            invoice.set("aws_serial_no", invoiceJson.getString("awsSerialNo"));
        }
        invoice.set("is_revise", StringUtils.defaultIfEmpty(invoiceJson.getString("isRevise"), "0"));
        setSpecialTypeMark(invoice, invoiceJson);
        setFileField(invoiceJson, invoice);

        // At most one type branch runs; a type matching none of the three gets only the common
        // fields set above.
        if (isVatWithoutService()) {
            setVatFieldValue(invoiceJson, invoice);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            setAirFieldValue(invoiceJson, invoice);
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            setCommonTicketFieldValue(invoiceJson, invoice);
        }
    }

    private boolean isVatWithoutService() {
        // The six VAT-style types whose fields setVatFieldValue writes; setMainFieldValue also
        // uses this test to decide whether the remark goes onto the main row.
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType);
    }

    /**
     * 增值税普票、专票及通行费电子发票
     */
    private void setVatFieldValue(JSONObject json, DynamicObject invoice) {
        invoice.set("invoice_code", json.getString("invoiceCode"));
        invoice.set("invoice_no", json.getString("invoiceNo"));
        setInvoiceDate(json.getDate("invoiceDate"), invoice);
        invoice.set("check_code", json.getString("checkCode"));
        invoice.set("machine_no", json.getString("machineNo"));
        invoice.set("electronic_no", json.getString("etaxInvoiceNo"));
        // Names, addresses and accounts are cut to their column lengths; a shorter value passes
        // unchanged.
        invoice.set("buyer_name", subStringByLength(json.getString("buyerName"), 150));
        invoice.set("buyer_tax_no", subString(json.getString("buyerTaxNo"), 20));
        // Each address or account field is written only when InvoiceConvertUtils.canUpdateData
        // accepts the stored check status and the new value; otherwise the stored value stays.
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"), json.getString("buyerAddressPhone"))) {
            invoice.set("buyer_address_phone", subStringByLength(json.getString("buyerAddressPhone"), 300));
        }
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"), json.getString("buyerAccount"))) {
            invoice.set("buyer_account", subStringByLength(json.getString("buyerAccount"), 250));
        }
        invoice.set("saler_name", subStringByLength(json.getString("salerName"), 150));
        invoice.set("saler_tax_no", json.getString("salerTaxNo"));
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"), json.getString("salerAddressPhone"))) {
            invoice.set("saler_address_phone", subStringByLength(json.getString("salerAddressPhone"), 300));
        }
        if (InvoiceConvertUtils.canUpdateData(json.getString("prev_check_status"), json.getString("salerAccount"))) {
            invoice.set("saler_account", subStringByLength(json.getString("salerAccount"), 250));
        }
        // The pre-tax amount and the tax each take the first key present: invoiceAmount before
        // amount, and totalTaxAmount before taxAmount.
        invoice.set("invoice_amount", getJSONValue(json, BigDecimal.class, "invoiceAmount", "amount"));
        invoice.set("total_amount", getObject(json, "totalAmount", BigDecimal.class));
        invoice.set("total_tax_amount", getJSONValue(json, BigDecimal.class, "totalTaxAmount", "taxAmount"));
        invoice.set("remark", subStringByLength(json.getString("remark"), 1024));
        invoice.set("drawer", json.getString("drawer"));
        invoice.set("reviewer", json.getString("reviewer"));
        invoice.set("payee", json.getString("payee"));
        invoice.set("proxy_mark", json.getString("proxyMark"));
        invoice.set("proxy_saler_name", json.getString("proxySalerName"));
        invoice.set("proxy_saler_tax_no", json.getString("proxySalerTaxNo"));
        setSalerType(invoice, json);
        // A missing invoice status is stored as "0" on the type row. setMainFieldValue keeps a
        // stored main status instead.
        invoice.set("invoice_status", StringUtils.defaultIfEmpty(json.getString("invoiceStatus"), "0"));
        invoice.set("cancellation_mark", json.getString("cancellationMark"));
        invoice.set("invalid_date", json.getDate("invalidDate"));
        invoice.set("original_invoice_code", json.getString("originalInvoiceCode"));
        invoice.set("original_invoice_no", json.getString("originalInvoiceNo"));
        invoice.set("continuous_no", json.getString("continuousNo"));
        invoice.set("salelist_complete", json.getString("salelistComplete"));
        invoice.set("salelist_sum", json.getString("salelistSum"));
        // 红字发票：价税合计为负
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(json.get("totalAmount"));
        // A negative total forces type "1" whatever the request says. Example: -100 gives "1"; 100
        // with no type gives "0".
        invoice.set("type", totalAmount.compareTo(BigDecimal.ZERO) < 0 ? "1" : StringUtils.defaultIfEmpty(json.getString("type"), "0"));
        setInvoiceItemsValue(json, invoice);
    }

    /**
     * 航空运输电子客票行程单
     */
    private void setAirFieldValue(JSONObject json, DynamicObject invoice) {
        invoice.set("eticket_no", getJSONValue(json, String.class, "electronicTicketNum", "eticketNo", "invoiceNo"));
        // The number column mirrors the e-ticket number, so lookups by invoice_no find air tickets
        // too.
        invoice.set("invoice_no", invoice.getString("eticket_no"));
        invoice.set("print_num", json.getString("printNum"));
        invoice.set("air_num", json.getString("airNum"));
        // Falls back to issueDate; a null date leaves the stored date unchanged.
        setInvoiceDate(getJSONValue(json, Date.class, "invoiceDate", "issueDate"), invoice);
        invoice.set("customer_name", getJSONValue(json, String.class, "customerName", "passengerName"));
        invoice.set("customer_id_no", getJSONValue(json, String.class, "customerIdentityNum", "customerIdNo"));
        invoice.set("place_of_departure", json.getString("placeOfDeparture"));
        invoice.set("destination", json.getString("destination"));
        invoice.set("carrier", json.getString("carrier"));
        invoice.set("flight_num", json.getString("flightNum"));
        invoice.set("seat_grade", json.getString("seatGrade"));
        invoice.set("seatgrade_name", json.getString("seatGradeName"));
        invoice.set("air_time", json.getString("airTime"));
        invoice.set("filling_unit", json.getString("fillingUnit"));
        invoice.set("agent_code", json.getString("agentCode"));
        invoice.set("endorsement", json.getString("endorsement"));
        invoice.set("international_flag", json.getString("internationalFlag"));
        invoice.set("ticket_changes", json.getString("ticketChanges"));
        invoice.set("invoice_amount", getObject(json, "invoiceAmount", BigDecimal.class));
        invoice.set("airport_construction_fee", getObject(json, "airportConstructionFee", BigDecimal.class));
        invoice.set("fuel_surcharge", getObject(json, "fuelSurcharge", BigDecimal.class));
        invoice.set("other_amount", getJSONValue(json, BigDecimal.class, "otherAmount", "otherTotalTaxAmount"));
        invoice.set("insurance_premium", getObject(json, "insurancePremium", BigDecimal.class));
        invoice.set("total_amount", getObject(json, "totalAmount", BigDecimal.class));
        invoice.set("total_tax_amount", getJSONValue(json, BigDecimal.class, "totalTaxAmount", "taxAmount"));
        invoice.set("tax_rate", getObject(json, "taxRate", BigDecimal.class));
        JSONArray items = json.getJSONArray("items");
        // Legs are replaced only when the request carries items. A missing array keeps the stored
        // legs, while an empty one clears them.
        if (items != null) {
            DynamicObjectCollection collection = invoice.getDynamicObjectCollection("items");
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                // seq is the position in the request array, starting at 0.
                itemObject.set("seq", i);
                itemObject.set("entry_place_of_departure", item.getString("placeOfDeparture"));
                itemObject.set("entry_destination", item.getString("destination"));
                itemObject.set("entry_carrier", item.getString("carrier"));
                itemObject.set("entry_flight_num", item.getString("flightNum"));
                itemObject.set("entry_seat_grade", item.getString("seatGrade"));
                itemObject.set("entry_carrier_date", item.getDate("carrierDate"));
                itemObject.set("entry_air_time", item.getString("airTime"));
                itemObject.set("entry_fare_basis", item.getString("fareBasis"));
                itemObject.set("entry_free_bag_allowance", item.getString("freeBaggageAllowance"));
            }
        }
    }

    /**
     * 出租车票、定额发票、其它票据、火车退票凭证、财政电子票据、完税证明
     */
    private void setCommonTicketFieldValue(JSONObject json, DynamicObject invoice) {
        String invoiceNo = json.getString("invoiceNo");
        // Tax proofs and train refunds take their number from their own keys first; the chosen
        // number is written to invoice_no below.
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            invoiceNo = getJSONValue(json, String.class, "taxPaidProofNo", "invoiceNo");
            invoice.set("tax_paid_proof_no", invoiceNo);
            invoice.set("tax_authority_name", json.getString("taxAuthorityName"));
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            invoiceNo = getJSONValue(json, String.class, "invoiceNo", "number");
            invoice.set("passenger_name", json.getString("passengerName"));
            invoice.set("customer_id_no", getJSONValue(json, String.class, "customerIdNo", "customerIdentityNum"));
            invoice.set("train_num", json.getString("trainNum"));
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            invoice.set("time_get_on", json.getString("timeGetOn"));
            invoice.set("time_get_off", json.getString("timeGetOff"));
            invoice.set("mileage", json.getString("mileage"));
            invoice.set("license_plate_number", json.getString("licensePlateNumber"));
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            invoice.set("check_code", json.getString("checkCode"));
            invoice.set("invoicing_party_code", json.getString("invoicingPartyCode"));
            invoice.set("invoicing_party_name", json.getString("invoicingPartyName"));
            invoice.set("payer_party_code", json.getString("payerPartyCode"));
            invoice.set("payer_party_name", json.getString("payerPartyName"));
            invoice.set("payee", json.getString("payee"));
            invoice.set("reviewer", json.getString("reviewer"));
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            invoice.set("title", json.getString("title"));
        }
        // Only taxi and quota tickets store a place.
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            invoice.set("place", json.getString("place"));
        }
        invoice.set("invoice_code", json.getString("invoiceCode"));
        invoice.set("invoice_no", invoiceNo);
        setInvoiceDate(json.getDate("invoiceDate"), invoice);
        // Financial tickets name the buyer as payer party and the seller as invoicing party, so
        // those keys fill the names when buyerName or salerName is missing.
        invoice.set("buyer_name", getJSONValue(json, String.class, "buyerName", "payerPartyName"));
        invoice.set("buyer_tax_no", json.getString("buyerTaxNo"));
        invoice.set("saler_name", getJSONValue(json, String.class, "salerName", "invoicingPartyName"));
        invoice.set("saler_tax_no", json.getString("salerTaxNo"));
        invoice.set("total_amount", getObject(json, "totalAmount", BigDecimal.class));
        invoice.set("total_tax_amount", getObject(json, "totalTaxAmount", BigDecimal.class));
        invoice.set("remark", subStringByLength(json.getString("remark"), 1024));
    }

    /**
     * 商品明细（增值税发票）：整体替换已有明细，保留原明细中已补充的商品编码
     */
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject invoice) {
        JSONArray items = invoiceJson.getJSONArray("items");
        // Without an items array the stored lines stay untouched; an empty array clears them.
        if (items == null) {
            return;
        }
        DynamicObjectCollection collection = invoice.getDynamicObjectCollection("items");
        // Read before clear, since the map is the only copy of goods codes that were added to the
        // old lines.
        Map<String, String> goodsCodeMap = getGoodsCodeMap(collection);
        collection.clear();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A row that ignoreGoodsName flags is dropped only when other rows exist, so a one-row
            // invoice keeps it.
            if (ignoreGoodsName(item.getString("goodsName"), getObject(item, "num", BigDecimal.class),
                    item.getString("unit"), getObject(item, "unitPrice", BigDecimal.class)) && items.size() > 1) {
                continue;
            }
            // The first row actually kept becomes the main goods name. Example: a flagged row
            // followed by row A makes A the main goods name.
            if (collection.isEmpty()) {
                invoice.set("main_goods_name", item.getString("goodsName"));
            }
            DynamicObject itemObject = collection.addNew();
            // seq keeps the request index, so skipped rows leave gaps: in the example above, A
            // gets seq 1.
            itemObject.set("seq", i);
            setGoodsCode(itemObject, goodsCodeMap, item);
            itemObject.set("goods_name", item.getString("goodsName"));
            itemObject.set("spec_model", item.getString("specModel"));
            itemObject.set("unit", item.getString("unit"));
            itemObject.set("num", getObject(item, "num", BigDecimal.class));
            itemObject.set("unit_price", getObject(item, "unitPrice", BigDecimal.class));
            itemObject.set("detail_amount", getObject(item, "detailAmount", BigDecimal.class));
            itemObject.set("tax_rate", getObject(item, "taxRate", BigDecimal.class));
            itemObject.set("tax_amount", getObject(item, "taxAmount", BigDecimal.class));
            itemObject.set("discount_type", item.getString("discountType"));
            itemObject.set("zerotaxrate_flag", item.getString("zeroTaxRateFlag"));
            itemObject.set("preferential_policy", item.getString("preferentialPolicy"));
            itemObject.set("vat_exception", item.getString("vatException"));
            itemObject.set("version_no", item.getString("versionNo"));
            // Only toll invoices record a plate and a travel period per line.
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
                itemObject.set("veh_plate", item.getString("vehPlate"));
                itemObject.set("start_date", item.getDate("startDate"));
                itemObject.set("end_date", item.getDate("endDate"));
            }
        }
    }

    /**
     * 发票主表公共字段
     */
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject main) {
        Date now = new Date();
        main.set("invoice_type", invoiceType);
        // invoice_code is written even when absent, which clears the stored code.
        main.set("invoice_code", getJSONValue(invoiceJson, String.class, "invoiceCode"));
        main.set("invoice_no", getBillNo(invoiceJson));
        setInvoiceDate(getJSONValue(invoiceJson, Date.class, "invoiceDate", "issueDate"), main);
        BigDecimal totalAmount = getObject(invoiceJson, "totalAmount", BigDecimal.class);
        BigDecimal totalTaxAmount = getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount");
        // A quota invoice has no tax: its amount follows its (possibly edited) total.
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            invoiceJson.put("invoiceAmount", invoiceJson.get("totalAmount"));
        }
        BigDecimal invoiceAmount = getJSONValue(invoiceJson, BigDecimal.class, "invoiceAmount", "amount");
        // Tickets without a pre-tax amount show the total less the tax.
        if (invoiceAmount == null) {
            // Example: total 110 with tax 10 and no pre-tax amount gives 100; without a tax value
            // the total itself is used.
            invoiceAmount = totalTaxAmount == null ? totalAmount : totalAmount.subtract(totalTaxAmount);
        }
        main.set("invoice_amount", invoiceAmount);
        main.set("total_amount", totalAmount);
        main.set("total_tax_amount", totalTaxAmount);
        // Each name and tax number falls back to the purchaser or seller keys when the first key
        // is missing.
        main.set("buyer_name", subStringByLength(getJSONValue(invoiceJson, String.class, "buyerName", "purchaserName"), 150));
        main.set("buyer_tax_no", getJSONValue(invoiceJson, String.class, "buyerTaxNo", "purchaserUnifiedSocialCreditCode"));
        main.set("saler_name", subStringByLength(getJSONValue(invoiceJson, String.class, "salerName", "sellerName"), 150));
        main.set("saler_tax_no", getJSONValue(invoiceJson, String.class, "salerTaxNo", "sellerUnifiedSocialCreditCode"));
        // Only the VAT-style types carry a remark on the main row.
        if (isVatWithoutService()) {
            main.set("remark", subStringByLength(invoiceJson.getString("remark"), 1024));
        }
        main.set("check_status", invoiceJson.getString("checkStatus"));
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        // A request without a status keeps a stored one and sets "0" only on a row that has none.
        if (StringUtils.isNotEmpty(invoiceStatus) || StringUtils.isEmpty(main.getString("invoice_status"))) {
            main.set("invoice_status", StringUtils.defaultIfEmpty(invoiceStatus, "0"));
        }
        main.set("electronic_no", invoiceJson.getString("etaxInvoiceNo"));
        main.set("delete", getDelete(invoiceJson, main));
        main.set("is_revise", StringUtils.defaultIfEmpty(invoiceJson.getString("isRevise"), "0"));
        // Set to "1" only on first save; later saves keep whatever status the row has.
        if (StringUtils.isEmpty(main.getString("expense_status"))) {
            main.set("expense_status", "1");
        }
        // An empty stored state gets the request value or "0"; a stored state is replaced only by
        // a non-empty request value.
        if (StringUtils.isEmpty(main.getString("original_state"))) {
            main.set("original_state", StringUtils.defaultIfEmpty(invoiceJson.getString("originalState"), "0"));
        } else if (StringUtils.isNotEmpty(invoiceJson.getString("originalState"))) {
            main.set("original_state", invoiceJson.getString("originalState"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
            main.set("company_seal", invoiceJson.getString("companySeal"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("sourceArea"))) {
            main.set("source_area", invoiceJson.getString("sourceArea"));
            main.set("dest_area", invoiceJson.getString("destArea"));
        }
        if (invoiceJson.get("currencyId") != null) {
            main.set("currencyid", invoiceJson.get("currencyId"));
        }
        // Written only when given, so a stored collect type survives a save that does not send
        // one.
        if (StringUtils.isNotEmpty(invoiceJson.getString("collect_type"))) {
            main.set("collect_type", invoiceJson.getString("collect_type"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("awsSerialNo"))) {
            main.set("aws_serial_no", invoiceJson.getString("awsSerialNo"));
        }
        main.set("resource", invoiceJson.getString("resource"));
        main.set("special_type_mark", invoiceJson.getString("specialTypeMark"));
        main.set("modifytime", now);
        main.set("modifier", getOperateUserId(invoiceJson));
        // The creator is set only on a main row without a key, so resaving keeps the original
        // creator.
        if (checkIdIsNull(main.getPkValue())) {
            main.set("creater", getOperateUserId(invoiceJson));
        }
    }

    /**
     * 抵扣相关字段（勾选、认证、所属期、用途、有效税额等）
     */
    public void setDeductionFieldValue(Long invoiceType, DynamicObject invoice, JSONObject invoiceJson) {
        String authenticateFlag = invoiceJson.getString("authenticateFlag");
        // Transport-deductible types keep the flag in transport_deduction, and the other types in
        // authenticate_flag. An empty flag changes neither field.
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            // Passenger transport invoices record their deduction state separately.
            if (StringUtils.isNotEmpty(authenticateFlag)) {
                invoice.set("transport_deduction", authenticateFlag);
            }
        } else if (StringUtils.isNotEmpty(authenticateFlag)) {
            invoice.set("authenticate_flag", authenticateFlag);
        }
        // Each time takes the first key with a value, and selectAuthenticateTime serves as a
        // fallback for both. Times that are absent leave the stored value.
        Date selectTime = getJSONValue(invoiceJson, Date.class, "selectTime", "selectAuthenticateTime");
        if (selectTime != null) {
            invoice.set("select_time", selectTime);
        }
        Date authenticateTime = getJSONValue(invoiceJson, Date.class, "authenticateTime", "selectAuthenticateTime", "scanAuthenticateTime");
        if (authenticateTime != null) {
            invoice.set("authenticate_time", authenticateTime);
        }
        String taxPeriod = invoiceJson.getString("taxPeriod");
        if (StringUtils.isNotEmpty(taxPeriod)) {
            // Dashes are removed and the first six characters are parsed as yyyyMM. A value with
            // fewer than six characters stores null and clears the field.
            String period = taxPeriod.replace("-", "");
            Date periodDate = period.length() >= 6 ? DateUtils.stringToDate(period.substring(0, 6), "yyyyMM") : null;
            invoice.set("tax_period", periodDate);
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("deductionPurpose"))) {
            invoice.set("deduction_purpose", invoiceJson.getString("deductionPurpose"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("notDeductibleType"))) {
            invoice.set("not_deductible_type", invoiceJson.getString("notDeductibleType"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("manageStatus"))) {
            invoice.set("manage_status", invoiceJson.getString("manageStatus"));
        }
        // Checked as a string so that an empty value leaves the stored amount alone.
        if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
            invoice.set("effective_tax_amount", getObject(invoiceJson, "effectiveTaxAmount", BigDecimal.class));
        }
    }

    /**
     * 抵扣标志：人工或单据已设置的标志保留，否则按发票和组织判断是否可抵扣
     */
    public void setDeductionFlag(JSONObject invoiceJson, DynamicObject invoice) {
        String collectType = invoiceJson.getString("collect_type");
        // In a save the invoice already holds the request's collect type: its own flag counts as
        // set only when it was stored under that type before.
        if (invoiceJson.containsKey("prev_collect_type") && !StringUtils.equals(collectType, invoiceJson.getString("prev_collect_type"))) {
            collectType = null;
        }
        // A manual, bill or matching-collect-type flag wins and is written back unchanged.
        // ext_info's deduction key is not refreshed in that case.
        String extFlag = getBillDeductionFlag(invoice, collectType);
        if (extFlag != null) {
            invoice.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, extFlag);
            return;
        }
        String deductionFlag = invoiceJson.getString("deductionFlag");
        if (StringUtils.isEmpty(deductionFlag)) {
            // Within doSave the org has not been assigned yet, so a new main row has org 0 and the
            // org comes from getOrgId.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org"));
            if (orgId == 0L) {
                orgId = getOrgId(invoiceJson);
            }
            // The copy carries the cloud type code that DeductionConstant expects, because
            // saveInvoice replaced invoiceType in the JSON with the system type.
            JSONObject param = new JSONObject();
            param.putAll(invoiceJson);
            param.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            deductionFlag = DeductionConstant.getDeductionFlag(param, orgId);
        }
        invoice.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
        // The computed or requested flag is also recorded in ext_info under its own key.
        setExtInfo(invoice, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, deductionFlag);
    }

    /**
     * 已由人工修改或单据设置的抵扣标志；由指定采集方式采集的发票，其自身的抵扣标志也视为已设置。未设置时返回null
     */
    public static String getBillDeductionFlag(DynamicObject invoice, String collectType) {
        JSONObject extInfo = getExtInfo(invoice);
        // Priority order: the manually modified flag, then the bill's flag, then the invoice's own
        // flag. The own flag counts only when collectType is given and equals the stored collect
        // type.
        String flag = extInfo.getString(InvoiceSaveConstant.EXT_MODIFY_DEDUCTION_FLAG);
        if (StringUtils.isEmpty(flag)) {
            flag = extInfo.getString(InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG);
        }
        if (StringUtils.isEmpty(flag) && StringUtils.isNotEmpty(collectType)
                && collectType.equals(invoice.getString("collect_type"))) {
            flag = invoice.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG);
        }
        return StringUtils.isEmpty(flag) ? null : flag;
    }

    /**
     * 发票来源和风险等级，有值时才覆盖
     */
    public void setSourceAndRiskLevel(JSONObject invoiceJson, DynamicObject invoice) {
        // Source and risk level are overwritten only by non-empty values, so a resave without them
        // keeps the stored ones.
        String invoiceSource = invoiceJson.getString("invoiceSource");
        if (StringUtils.isNotEmpty(invoiceSource)) {
            invoice.set("invoice_source", invoiceSource);
        }
        String invoiceRiskLevel = invoiceJson.getString("invoiceRiskLevel");
        if (StringUtils.isNotEmpty(invoiceRiskLevel)) {
            invoice.set("invoice_risk_level", invoiceRiskLevel);
        }
    }

    /**
     * 特殊票种标识
     */
    protected void setSpecialTypeMark(DynamicObject invoice, JSONObject invoiceJson) {
        String specialTypeMark = invoiceJson.getString("specialTypeMark");
        if (StringUtils.isNotEmpty(specialTypeMark)) {
            invoice.set("special_type_mark", specialTypeMark);
        }
    }

    /**
     * 销方类型
     */
    protected void setSalerType(DynamicObject invoice, JSONObject invoiceJson) {
        String salerType = invoiceJson.getString("salerType");
        if (StringUtils.isNotEmpty(salerType)) {
            invoice.set("saler_type", salerType);
        }
    }

    /**
     * 文件所在页码及文件名
     */
    private void setFileField(JSONObject invoiceJson, DynamicObject invoice) {
        // The file name is cut to 200 characters; empty values keep the stored page and name.
        if (StringUtils.isNotEmpty(invoiceJson.getString("pageNo"))) {
            invoice.set("page_no", invoiceJson.getString("pageNo"));
        }
        if (StringUtils.isNotEmpty(invoiceJson.getString("fileName"))) {
            invoice.set("file_name", subStringByLength(invoiceJson.getString("fileName"), 200));
        }
    }

    /**
     * 农产品加计扣除数据
     */
    public void setAgricData(DynamicObject invoice, DynamicObject original, JSONObject invoiceJson) {
        String handleStatus = invoiceJson.getString("agricHandleStatus");
        // Each agricultural value falls back to the original row when the request has none.
        // Without any handle status nothing is written.
        if (StringUtils.isEmpty(handleStatus) && original != null) {
            handleStatus = original.getString("agric_handle_status");
        }
        if (StringUtils.isEmpty(handleStatus)) {
            return;
        }
        invoice.set("agric_handle_status", handleStatus);
        String prehandleType = invoiceJson.getString("agricPrehandleType");
        if (StringUtils.isEmpty(prehandleType) && original != null) {
            prehandleType = original.getString("agric_prehandletype");
        }
        invoice.set("agric_prehandletype", prehandleType);
        Object partialAmount = invoiceJson.get("agricPartialAmount");
        Object partialTaxAmount = invoiceJson.get("agricPartialTaxAmount");
        // The partial amount and partial tax are taken from the original together, and only when
        // the request has no partial amount. A request with an amount but no tax gets a tax from
        // transDecimal of null.
        if (partialAmount == null && original != null) {
            partialAmount = original.get("agric_partial_amount");
            partialTaxAmount = original.get("agric_partial_taxamount");
        }
        invoice.set("agric_partial_amount", BigDecimalUtil.transDecimal(partialAmount));
        invoice.set("agric_partial_taxamount", BigDecimalUtil.transDecimal(partialTaxAmount));
    }

    /**
     * 税局下载的农产品发票数据，并标记为下载所得
     */
    public void setDownAgricData(Long invoiceType, DynamicObject invoice, JSONObject invoiceJson) {
        // No original is passed, so only request values are used; the download mark is stored in
        // ext_info.
        setAgricData(invoice, null, invoiceJson);
        setDeductionFieldValue(invoiceType, invoice, invoiceJson);
        invoice.set("modifytime", new Date());
        setExtInfo(invoice, InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG, "1");
    }

    /**
     * 红字发票按备注中的原蓝票代码、号码把原发票标记为红冲
     */
    public void updateInvoiceStatusByRedRemark(Long invoiceType, DynamicObject main, JSONObject invoiceJson) {
        // Only a red-letter invoice (negative total) with a remark is handled. The request remark
        // wins over the stored one.
        String remark = StringUtils.defaultIfEmpty(invoiceJson.getString("remark"), main.getString("remark"));
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(main.get("total_amount"));
        if (StringUtils.isEmpty(remark) || totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }
        // The blue invoice's number is required; its code is optional, and without a code the
        // lookup matches on number only.
        String blueCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, RimConstellationUntrans.InvoiceSaveService_109);
        String blueNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, RimConstellationUntrans.InvoiceSaveService_100);
        if (StringUtils.isEmpty(blueNo)) {
            return;
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter noFilter = new QFilter("invoice_no", "=", blueNo);
        QFilter codeFilter = StringUtils.isEmpty(blueCode) ? null : new QFilter("invoice_code", "=", blueCode);
        DynamicObject blueId = QueryServiceHelper.queryOne(MAIN_ENTITY, "id", new QFilter[]{tenantFilter, codeFilter, noFilter});
        if (blueId == null) {
            return;
        }
        DynamicObject blueMain = BusinessDataServiceHelper.loadSingle(blueId.get("id"), MAIN_ENTITY);
        // The blue main row is marked "3" and its tags are rebuilt so the new status shows in
        // invoice_info.
        blueMain.set("invoice_status", "3");
        setMainInvoiceInfo(blueMain);
        // The blue type table is found from the blue invoice's own type, and the row within it by
        // the shared serial number.
        String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(blueMain.get("invoice_type")));
        DynamicObject blueBodyId = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{tenantFilter, new QFilter("serial_no", "=", blueMain.getString("serial_no"))});
        if (blueBodyId != null) {
            DynamicObject blueBody = BusinessDataServiceHelper.loadSingle(blueBodyId.get("id"), entity);
            blueBody.set("invoice_status", "3");
            SaveServiceHelper.save(new DynamicObject[]{blueBody});
        }
        SaveServiceHelper.save(new DynamicObject[]{blueMain});
        // These two fields are set only in memory; the caller must save the red main row to keep
        // them.
        main.set("original_invoice_code", blueCode);
        main.set("original_invoice_no", blueNo);
    }

    /**
     * 发票主表标签（invoice_info）：以逗号结尾的标签列表，如 "ty_4,ch_1,au_0,ex_1,"
     */
    public void setMainInvoiceInfo(DynamicObject main) {
        StringBuilder info = new StringBuilder();
        Long type = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
        String awsType = InputInvoiceTypeEnum.getAwsType(type);
        // Example: no cloud type, check "1", expense "1", status "0" and original state "0" give
        // "ch_1,ex_1,or_0,".
        if (StringUtils.isNotEmpty(awsType)) {
            info.append("ty_").append(awsType).append(',');
        }
        appendTag(info, "ch_", main.getString("check_status"));
        // Deductible types always get an au_ tag, defaulting to 0. Transport-deductible types get
        // td_1 only when that deduction is "1".
        if (InputInvoiceTypeEnum.canDeduction(type)) {
            info.append("au_").append(StringUtils.defaultIfEmpty(main.getString("authenticate_flag"), "0")).append(',');
        } else if (InputInvoiceTypeEnum.canTransportDeduction(type) && "1".equals(main.getString("transport_deduction"))) {
            info.append("td_1,");
        }
        appendTag(info, "ex_", main.getString("expense_status"));
        String invoiceStatus = main.getString("invoice_status");
        // Only these statuses produce a st_ tag; "0" and any other value add none.
        if (Arrays.asList("2", "3", "4", "6", "7", "8").contains(invoiceStatus)) {
            info.append("st_").append(invoiceStatus).append(',');
        }
        if ("1".equals(main.getString("is_revise"))) {
            info.append("mo_1,");
        }
        if ("1".equals(main.getString("isvoucher"))) {
            info.append("vc_1,");
        }
        appendTag(info, "or_", main.getString("original_state"));
        main.set("invoice_info", info.toString());
    }

    private static void appendTag(StringBuilder info, String prefix, String value) {
        // Empty values add no tag, so a missing status leaves its prefix out entirely.
        if (StringUtils.isNotEmpty(value)) {
            info.append(prefix).append(value).append(',');
        }
    }

    /**
     * 采集人和采集组织：采集人按云之家用户（rimUser>0）或系统用户匹配，已存在时只更新组织
     */
    public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject main, boolean needUserRelation) {
        Date now = new Date();
        if (needUserRelation) {
            DynamicObjectCollection userEntry = main.getDynamicObjectCollection("collect_user_entry");
            DynamicObject exists = null;
            // A rimUser above 0 matches on rim_user, and otherwise the match is on collect_user
            // against userId. The first match is reused.
            for (DynamicObject userObj : userEntry) {
                if (rimUser != null && rimUser > 0) {
                    if (rimUser.equals(DynamicObjectUtil.getDynamicObjectLongValue(userObj.get("rim_user")))) {
                        exists = userObj;
                        break;
                    }
                } else if (userId.equals(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(userObj.get("collect_user"))))) {
                    exists = userObj;
                    break;
                }
            }
            // A new entry records the user, the rimUser (0 when null) and the time; any matched or
            // new entry then takes the given org.
            if (exists == null) {
                exists = userEntry.addNew();
                exists.set("collect_user", Long.valueOf(userId));
                exists.set("rim_user", rimUser == null ? 0L : rimUser);
                exists.set("collect_user_time", now);
            }
            exists.set("collect_user_org", Long.valueOf(orgId));
        }
        DynamicObjectCollection orgEntry = main.getDynamicObjectCollection("collect_org_entry");
        boolean orgExists = false;
        for (DynamicObject orgObj : orgEntry) {
            if (orgId.equals(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("collect_org"))))) {
                orgExists = true;
                break;
            }
        }
        // An org is added once and only when it is above 0, so org 0 never enters the org entries.
        if (!orgExists && Long.parseLong(orgId) > 0) {
            DynamicObject orgObj = orgEntry.addNew();
            orgObj.set("collect_org", Long.valueOf(orgId));
            orgObj.set("collect_org_time", now);
        }
        // org_id is set only while unset, so an existing org_id survives here; doSave assigns
        // org_id itself when it is not keeping the org.
        if (DynamicObjectUtil.getDynamicObjectLongValue(main.get("org_id")) == 0L) {
            main.set("org_id", Long.valueOf(orgId));
        }
    }

    /**
     * 删除发票与采集人的关联；发票已无采集人时同时去掉当前组织的采集关系，都没有时软删除
     */
    public void deleteRelation(Long invoiceId, Long userId, Long rimUser) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(invoiceId, MAIN_ENTITY);
        if (main == null) {
            return;
        }
        // With no user given, the request's user is removed.
        if (userId == null || userId <= 0) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        DynamicObjectCollection userEntry = main.getDynamicObjectCollection("collect_user_entry");
        // Iterates backwards so that removing an entry does not shift the ones still to be
        // checked.
        for (int i = userEntry.size() - 1; i >= 0; i--) {
            DynamicObject userObj = userEntry.get(i);
            boolean match = rimUser != null && rimUser > 0
                    ? rimUser.equals(DynamicObjectUtil.getDynamicObjectLongValue(userObj.get("rim_user")))
                    : userId.equals(DynamicObjectUtil.getDynamicObjectLongValue(userObj.get("collect_user")));
            if (match) {
                userEntry.remove(i);
            }
        }
        DynamicObjectCollection orgEntry = main.getDynamicObjectCollection("collect_org_entry");
        // Org links are dropped only when no collector remains, and only for the request's current
        // org; other orgs stay linked.
        if (userEntry.isEmpty()) {
            long orgId = RequestContext.get().getOrgId();
            for (int i = orgEntry.size() - 1; i >= 0; i--) {
                if (orgId == DynamicObjectUtil.getDynamicObjectLongValue(orgEntry.get(i).get("collect_org"))) {
                    orgEntry.remove(i);
                }
            }
        }
        // Status "3" is set only when both the user and org entries are empty; getDelete turns it
        // back to "1" on the next save.
        if (userEntry.isEmpty() && orgEntry.isEmpty()) {
            main.set("delete", "3");
        }
        main.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /**
     * 待查验发票已被其他用户关联时不再设置归属人（needUserRelation=0）
     */
    public static void notSetUserRelationIfExist(JSONObject invoiceJson) {
        // oldSerialNo wins over serialNo when both are set.
        String serialNo = StringUtils.defaultIfEmpty(invoiceJson.getString("oldSerialNo"), invoiceJson.getString("serialNo"));
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        DynamicObject idObject = QueryServiceHelper.queryOne(MAIN_ENTITY, "id",
                new QFilter[]{tenantFilter, new QFilter("serial_no", "=", serialNo)});
        if (idObject == null) {
            return;
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle(idObject.get("id"), MAIN_ENTITY);
        // Any existing collector makes the next save skip user linking; only the org entry is
        // recorded then.
        if (!main.getDynamicObjectCollection("collect_user_entry").isEmpty()) {
            invoiceJson.put("needUserRelation", "0");
        }
    }

    /**
     * 已存在的发票保存时不改变其组织
     */
    public void notOverrideOrg(JSONObject invoiceJson) {
        // Honored by doSave only when the stored main row already has an org above 0.
        invoiceJson.put("notOverrideOrg", "1");
    }

    /**
     * 按单据签收时发票的删除状态：已入库的发票保持原状态，新发票按传入值（默认正常）
     */
    public String setInvoiceFiled(JSONObject invoiceJson) {
        // A stored row's delete value wins. A new invoice, or a stored one without a value, uses
        // the request's delete value or "1".
        if (checkInvoiceExists(invoiceJson)) {
            DynamicObject body = getInvoiceDynamicObject(invoiceJson);
            String delete = body.getString("delete");
            if (StringUtils.isNotEmpty(delete)) {
                return delete;
            }
        }
        return StringUtils.defaultIfEmpty(invoiceJson.getString("delete"), "1");
    }

    /**
     * 发票所属组织：传入的组织，否则购方税号对应的组织，否则当前组织
     */
    public Long getOrgId(JSONObject invoiceJson) {
        // Either org key above 0 wins. Then the org matching the buyer tax number is used, and
        // finally the request's org.
        Long orgId = BigDecimalUtil.transDecimal(CommonUtils.getJsonValue(invoiceJson, Object.class, "org_id", "orgId")).longValue();
        if (orgId > 0) {
            return orgId;
        }
        String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
        if (StringUtils.isNotEmpty(buyerTaxNo)) {
            Long taxOrgId = TenantUtils.getOrgByNumberOrTaxNo(null, buyerTaxNo);
            if (taxOrgId != null && taxOrgId > 0) {
                return taxOrgId;
            }
        }
        return RequestContext.get().getOrgId();
    }

    private String getOperateUserId(JSONObject invoiceJson) {
        String userId = invoiceJson.getString(InvoiceSaveConstant.OPERATE_USER_ID);
        // An empty or "0" user id falls back to the request's user.
        if (StringUtils.isEmpty(userId) || "0".equals(userId)) {
            userId = RequestContext.get().getUserId();
        }
        return userId;
    }

    private String getDelete(JSONObject invoiceJson, DynamicObject invoice) {
        String delete = invoiceJson.getString("delete");
        if (StringUtils.isNotEmpty(delete)) {
            return delete;
        }
        // A soft-deleted invoice that is saved again becomes visible; otherwise the stored state
        // stays.
        String stored = invoice.getString("delete");
        // Example: with no delete value in the request, a stored "3" becomes "1", a stored "2"
        // stays "2", and an empty one becomes "1".
        return StringUtils.isEmpty(stored) || "3".equals(stored) ? "1" : stored;
    }

    /**
     * 开票日期
     */
    protected void setInvoiceDate(Date invoiceDate, DynamicObject invoice) {
        setInvoiceDate(invoiceDate, invoice, "invoice_date");
    }

    /**
     * 日期字段：为空时不覆盖已有值
     */
    public void setInvoiceDate(Date invoiceDate, DynamicObject invoice, String field) {
        // A null date never clears a stored one.
        if (invoiceDate != null) {
            invoice.set(field, invoiceDate);
        }
    }

    /**
     * 扩展信息（ext_info，JSON）中写入一项，值为null时删除该项
     */
    public static void setExtInfo(DynamicObject invoice, String key, String value) {
        // A null value removes the key; the whole object is serialized back on every call.
        JSONObject extInfo = getExtInfo(invoice);
        if (value == null) {
            extInfo.remove(key);
        } else {
            extInfo.put(key, value);
        }
        invoice.set("ext_info", extInfo.toJSONString());
    }

    private static JSONObject getExtInfo(DynamicObject invoice) {
        String extInfoStr = invoice.getString("ext_info");
        JSONObject extInfo = null;
        if (StringUtils.isNotEmpty(extInfoStr)) {
            try {
                // Unparseable text is logged and replaced by an empty object, so the next
                // setExtInfo overwrites it with only the new key.
                extInfo = JSONObject.parseObject(extInfoStr);
            } catch (Exception e) {
                logger.info("ext_info解析失败：{}", extInfoStr);
            }
        }
        return extInfo == null ? new JSONObject() : extInfo;
    }

    /**
     * 原明细中按商品名称记录的商品编码
     */
    protected Map<String, String> getGoodsCodeMap(DynamicObjectCollection items) {
        Map<String, String> goodsCodeMap = new HashMap<>(8);
        if (items != null) {
            for (DynamicObject item : items) {
                String goodsName = item.getString("goods_name");
                String goodsCode = item.getString("goods_code");
                // Lines without a name or a code are skipped. When names repeat, the last line's
                // code is kept.
                if (StringUtils.isNotEmpty(goodsName) && StringUtils.isNotEmpty(goodsCode)) {
                    goodsCodeMap.put(goodsName, goodsCode);
                }
            }
        }
        return goodsCodeMap;
    }

    /**
     * 商品编码：传入值优先，没有时沿用原明细中同名商品的编码
     */
    protected void setGoodsCode(DynamicObject itemObject, Map<String, String> goodsCodeMap, JSONObject itemJson) {
        String goodsCode = itemJson.getString("goodsCode");
        // An empty incoming code takes the code of an old line with the same goods name.
        if (StringUtils.isEmpty(goodsCode) && goodsCodeMap != null) {
            goodsCode = goodsCodeMap.get(itemJson.getString("goodsName"));
        }
        itemObject.set("goods_code", goodsCode);
    }

    /**
     * 需忽略的明细行：无数量、单位、单价的"合计"行
     */
    protected boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        // A row without a goods name is never ignored.
        if (StringUtils.isEmpty(goodsName)) {
            return false;
        }
        // The row counts as empty only when the quantity is missing or zero, the unit is empty and
        // the unit price is missing or zero. It is ignored only if its name, with whitespace
        // removed, also starts with the RimConstellationUntrans.InvoiceSaveService_104 prefix.
        boolean emptyLine = (num == null || num.compareTo(BigDecimal.ZERO) == 0) && StringUtils.isEmpty(unit)
                && (unitPrice == null || unitPrice.compareTo(BigDecimal.ZERO) == 0);
        return emptyLine && goodsName.replaceAll("\\s", "").startsWith(RimConstellationUntrans.InvoiceSaveService_104);
    }

    /**
     * 按类型取值：金额超出系统最大值或无法转换时为0，日期无法转换时为null
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject(JSONObject json, String key, Class<T> clazz) {
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            BigDecimal value = BigDecimalUtil.transDecimal(json.get(key));
            // Example: 10000000000000 (14 integer digits) exceeds MAX_AMOUNT and becomes 0;
            // 9999999999999 is kept.
            return (T) (value.abs().compareTo(MAX_AMOUNT) <= 0 ? value : BigDecimal.ZERO);
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                // A date fastjson cannot convert returns null instead of failing the save.
                return (T) json.getDate(key);
            } catch (Exception e) {
                return null;
            }
        }
        return json.getObject(key, clazz);
    }

    /**
     * 按顺序取第一个有值的key，字符串跳过空白值
     */
    public <T> T getJSONValue(JSONObject json, Class<T> clazz, String... keys) {
        // Blank values are skipped only when a String is requested.
        return CommonUtils.getJsonValue(json, clazz, String.class.equals(clazz), keys);
    }

    /**
     * 取第一个非空的字符串值
     */
    protected String getJSONStringValue(JSONObject json, String key, String otherKey) {
        return getJSONValue(json, String.class, key, otherKey);
    }

    /**
     * 按字符数截取
     */
    protected String subString(String value, int length) {
        return subStringByLength(value, length);
    }

    /**
     * 按字符数截取，超长部分丢弃
     */
    public static String subStringByLength(String value, int length) {
        // Counts UTF-16 chars. A value exactly as long as the limit is kept whole, and null passes
        // through.
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }
}
