/*
 * Collects invoices into the store. The external check service verifies an invoice, its result is
 * merged with the fields sent at collection time, and the invoice is saved to the unchecked table
 * or the main invoice table depending on checkStatus. checkAndSaveInvoice is the main path: it
 * calls getEtaxInvoiceNo, the air and train merge helpers, convertUnVatInvoice (which in turn
 * calls setTicketChange and convertPlace), then the delete helpers keyed by the invoice's previous
 * serial number. The two sign methods update original_state on rim_invoice rows and on their
 * per-type detail rows inside one transaction. delOldInvoice removes the current collector from an
 * invoice and soft-deletes it with delete "3" when no collector is left.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Has no instance fields apart from the static logger, so one instance can serve any number of
 * calls in any order. The tenant, org and user come either from the invoice JSON of each call or
 * from the RequestContext of the calling thread.
 */
public class InvoiceCollectService {
    private static Log logger = LogFactory.getLog(InvoiceCollectService.class);

    /**
     * 保存采集的发票：未查验成功的存入待查验表，查验成功的存入发票表，并返回是否重复
     *
     * @param invoice  查验结果
     * @param filePath 文件路径
     * @param fileHash 文件hash
     */
    public JSONObject saveInvoice(JSONObject invoice, String filePath, String fileHash) {
        // A null invoice is returned as null with no logging. For a non-null invoice the same
        // object is updated in place and returned.
        if (null != invoice) {
            long start = System.currentTimeMillis();

            // repeat is set to false first so the key is always present, even when there is no
            // serialNo or no save service matches the type and nothing is persisted.
            invoice.put("repeat", Boolean.FALSE);
            // Only invoices that already carry a serialNo are saved. Without one, the JSON comes
            // back with repeat false as its only change.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                // The save service is chosen from the invoiceType string. A null service means the
                // type has no saver, and the invoice is returned unsaved.
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    // The duplicate check has to run before either save, because after the save
                    // the invoice's own record would count as existing.
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoice);
                    invoice.put("repeat", repeatFlag);
                    // Only a checkStatus of exactly "1" counts as checked. Any other value,
                    // including a missing one, sends the invoice to the unchecked table.
                    if (!"1".equals(invoice.getString("checkStatus"))) {
                        InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoice, invoice.getString("resource"));
                        // When the unchecked save reports that the record was already in the
                        // database, putAll copies the stored invoice JSON over the request. Stored
                        // values then win for every key the two share.
                        if (saveResult.getReturnDBFlag()) {
                            //将库中已有的发票信息合并到返回json
                            JSONObject invoiceChild = new JSONObject();
                            invoiceChild = saveResult.getInvoiceJson();
                            invoice.putAll(invoiceChild);
                        }
                        // The serial number from the save replaces the one sent in, because the
                        // save service may assign or reuse a different one.
                        invoice.put("serialNo", saveResult.getSerialNo());
                        invoice.put("unCheckId", saveResult.getUnCheckId());
                    } else {
                        // Checked invoices go to the main invoice table. The returned serialNo,
                        // invoice_info, mainId and invoiceId are copied back so the caller can
                        // find the saved record.
                        InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);
                        invoice.put("serialNo", saveResult.getSerialNo());
                        invoice.put("invoice_info", saveResult.getInvoiceInfo());
                        invoice.put("mainId", saveResult.getMainId());
                        invoice.put("invoiceId", saveResult.getInvoiceId());
                    }
                }
            }
            // Logs the file name, page index, resulting serial number and elapsed milliseconds
            // from start.
            logger.info(invoice.getString("fileName") + "第" + invoice.getString("fileIndex") + "页，InvoiceCollectService.saveInvoice发票入库统计信息:" + invoice.getString("serialNo") + ",耗时：" + (System.currentTimeMillis() - start));
        }

        return invoice;
    }


    /**
     * 查验并保存发票
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoiceData, boolean unChangedFlag) {
        // start feeds both timing log lines at the end of this method.
        long start = System.currentTimeMillis();
        //返回是否发票重复信息
        JSONObject result = new JSONObject();
        //保存成功/失败标志
        boolean saveFlag = false;
        //发票来源
        String resource = invoiceData.getString("resource");
        //删除标识
        String delete = invoiceData.getString("delete");
        //修改发票未查验列表
        Boolean uncheckListFlag = invoiceData.getBoolean("uncheckListFlag");
        //先记录已经存在的发票序列号，保存后序列号变化时删除原记录
        String oldSerialNo = invoiceData.getString("serialNo");


        // Normalises invoiceType before anything else uses it. The value must be numeric, or
        // Long.parseLong throws NumberFormatException. Codes below 1000 are mapped through
        // InputInvoiceTypeEnum.getInvoiceType, and codes from 1000 up are kept but stored as a
        // Long.
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))) {
            //存在大于1000类型的发票
            Long invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
            //小于1000的类型按对应关系转换
            if (invoiceType < 1000) {
                invoiceData.put("invoiceType", InputInvoiceTypeEnum.getInvoiceType(String.valueOf(invoiceType)).getCode());
            } else {
                invoiceData.put("invoiceType", invoiceType);
            }
        }
        // rim_user, the user id and the org are read now, before the request object may be
        // replaced by check data, because the save and delOldInvoice later still need them.
        Long rimUser = BigDecimalUtil.transDecimal(invoiceData.get("rim_user")).longValue();
        Long userId = FpzsMainService.getUserId(invoiceData);
        Long org_id = invoiceData.getLong("org_id");
        // A missing or non-positive org_id falls back to the org of the current request context.
        // For example, org_id 0 becomes RequestContext.get().getOrgId().
        if (org_id == null || org_id <= 0) {
            org_id = RequestContext.get().getOrgId();
        }

        // checkStatus in the result defaults to true. It turns false only when a check was
        // attempted and returned an error code other than "0000"; invoice types that skip checking
        // keep true.
        result.put("checkStatus", Boolean.TRUE);

        // Invoice types that skip checking keep this empty CheckResult. Its errcode is still
        // compared with "0000" after saving.
        CheckResult checkResult = new CheckResult();
        //需要查验的发票类型
        if (InputInvoiceTypeEnum.needCheck(invoiceData.getLong("invoiceType"))) {
            // Chooses the amount sent to the check. Used-car and replace-amount types use
            // totalAmount; every other type uses invoiceAmount and falls back to totalAmount when
            // that is empty. For example, invoiceAmount "" and totalAmount "113.00" give
            // checkAmount "113.00".
            String totalAmount = invoiceData.getString("totalAmount");
            String invoiceAmount = invoiceData.getString("invoiceAmount");
            String checkAmount = "0";
            if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceData.getLong("invoiceType")) ||
                    InputInvoiceTypeEnum.needReplaceAmountType(invoiceData.getLong("invoiceType"))) {
                checkAmount = totalAmount;
            } else {
                checkAmount = invoiceAmount;
                if (StringUtils.isEmpty(invoiceAmount)) {
                    checkAmount = totalAmount;
                }
            }
            String invoiceCode = invoiceData.getString("invoiceCode");
            String invoiceNo = invoiceData.getString("invoiceNo");
            Long invoiceType = invoiceData.getLong("invoiceType");
            // The check parameters come from the normalised request fields, with checkAmount
            // converted to BigDecimal by BigDecimalUtil.transDecimal.
            CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType,
                    invoiceData.getString("invoiceDate"), BigDecimalUtil.transDecimal(checkAmount), invoiceData.getString("checkCode"), null);
            //纸电专，查电票
            if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                // For paper special, paper ordinary and motor invoices, the electronic number
                // already stored in rim_invoice for the same code and number is attached to the
                // check. When no row exists, null is attached.
                checkParam.setEtaxInvoiceNo(getEtaxInvoiceNo(invoiceCode, invoiceNo));
            }

            // extMap passes the org, the tax number and the operator's user id to the check
            // service.
            Map<String, Object> extMap = Maps.newHashMap();
            extMap.put("orgId", org_id);
            // The tax number comes from buyerTaxNo first, then tax_no, then the tax number
            // registered for the org.
            String taxNo = invoiceData.getString("buyerTaxNo");
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = StringUtils.isEmpty(invoiceData.getString("tax_no")) ? TenantUtils.getTaxNoByOrgId(org_id) : invoiceData.getString("tax_no");
            }
            extMap.put("taxNo", taxNo);
            //传入操作人
            extMap.put("eid", RequestContext.get().getUserId());
            checkParam.setExtMap(extMap);

            // The external check runs here. Everything after it depends on
            // checkResult.getErrcode(), where "0000" means the check succeeded.
            checkResult = SimplyCheckService.checkInvoice(checkParam, org_id, taxNo);
            // File, image and position fields are captured before a successful check can replace
            // invoiceData with check data, so that they can be written back afterwards.
            String snapshotUrl = invoiceData.getString("snapshotUrl");
            String pdfurl = CommonUtils.getJsonValue(invoiceData, String.class, "pdfurl", "pdfUrl");
            String fileName = invoiceData.getString("fileName");
            String fileType = invoiceData.getString("fileType");
            String fileIndex = invoiceData.getString("fileIndex");
            String kdcloudUrl = invoiceData.getString("kdcloudUrl");
            String imageUrl = invoiceData.getString("imageUrl");
            String downloadUrl = invoiceData.getString("downloadUrl");
            String ofdUrl = invoiceData.getString("ofdUrl");
            String localUrl = invoiceData.getString("localUrl");
            String rotationAngle = invoiceData.getString("rotationAngle");
            String region = invoiceData.getString("region");
            String pixel = invoiceData.getString("pixel");
            //电子发票信息
            Object originalState = invoiceData.get("originalState");
            Object companySeal = invoiceData.get("companySeal");
            Object continuousNo = invoiceData.get("continuousNo");
            //查验后还原原始的org_id
            String orgId = invoiceData.getString("org_id");
            String sourceArea = invoiceData.getString("sourceArea");
            String destArea = invoiceData.getString("destArea");
            // errcode is written to the request object before any replacement. On the failure path
            // this object is what gets saved.
            invoiceData.put("errcode", checkResult.getErrcode());
            //imageType 图片类型
            String imageType = invoiceData.getString("imageType");
            String barcode = null;
            String expenseNum = null;
            //其他发票取条码信息
            if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
                JSONArray barcodeArray = invoiceData.getJSONArray("barcode");
                if (!CollectionUtils.isEmpty(barcodeArray)) {
                    barcode = invoiceData.getString("barcode");
                    String expenseNumTemp = (String) barcodeArray.get(0);
                    //第一个条码不为空时作为单据编号
                    if (StringUtils.isNotEmpty(expenseNumTemp)) {
                        expenseNum = expenseNumTemp;
                    }
                }
            }
            //查验成功，保存查验来源和发票状态
            if ("0000".equals(checkResult.getErrcode())) {
                //采集时传入的字段保留
                String collectType = invoiceData.getString("collect_type");
                // Collection-time fields that the check service does not return are saved here and
                // put back after the swap to check data.
                Object authenticateFlag = invoiceData.get("authenticateFlag");
                Object authenticateTime = invoiceData.get("authenticateTime");
                Object selectTime = invoiceData.get("selectTime");
                Object taxPeriod = invoiceData.get("taxPeriod");
                Object deductionPurpose = invoiceData.get("deductionPurpose");
                Object effectiveTaxAmount = invoiceData.get("effectiveTaxAmount");
                Object manageStatus = invoiceData.get("manageStatus");
                String needUserRelation = invoiceData.getString("needUserRelation");
                //查验获取发票数据
                Object invoiceEntity = checkResult.getData();
                // Serialising and re-parsing the check data produces a fresh JSONObject, so later
                // puts never touch the CheckResult's own object.
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                //数电飞机票、火车票合并请求数据与查验数据
                Long checkInvoiceType = invoiceData.getLong("invoiceType");
                // For electronic air and train tickets, the check data is laid over the request
                // and then merged with any stored rim_invoice row, so request-only fields survive.
                // For every other type, invoiceData is replaced outright and only the fields
                // restored below remain.
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)
                        || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    invoiceData.putAll(JSON.parseObject(invoiceCheckStr));
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                        invoiceData = putDbAirEleInfo(checkInvoiceType, invoiceData);
                    }
                    if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                        invoiceData = putDbTrainEleInfo(checkInvoiceType, invoiceData);
                    }
                } else {
                    invoiceData = JSON.parseObject(invoiceCheckStr);
                }
                //查验后的发票重新设置采集字段
                invoiceData.put("resource", resource);
                // A resource of "9" or the tax-disk label marks the invoice as allowed for
                // deduction.
                if ("9".equals(resource) || "税盘".equals(resource)) {
                    invoiceData.put("allowDeduction", "1");
                }
                // A successful check always leaves checkStatus at "1", whatever the check data
                // held, so the save below goes to the main table.
                String checkStatus = invoiceData.getString("checkStatus");
                if (StringUtils.isEmpty(checkStatus) || !"1".equals(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                invoiceData.put("collect_type", collectType);
                invoiceData.put("authenticateFlag", authenticateFlag);
                invoiceData.put("authenticateTime", authenticateTime);
                invoiceData.put("selectTime", selectTime);
                invoiceData.put("taxPeriod", taxPeriod);
                invoiceData.put("deductionPurpose", deductionPurpose);
                invoiceData.put("effectiveTaxAmount", effectiveTaxAmount);
                invoiceData.put("manageStatus", manageStatus);
                invoiceData.put("imageType", imageType);
                invoiceData.put("barcode", barcode);
                invoiceData.put("expenseNum", expenseNum);
                invoiceData.put("fileIndex", fileIndex);
                invoiceData.put("delete", delete);
                invoiceData.put("kdcloudUrl", kdcloudUrl);
                invoiceData.put("fileName", fileName);
                // needUserRelation is restored only when the request had a value, so an empty
                // request value never overwrites one from the check data.
                if (StringUtils.isNotEmpty(needUserRelation)) {
                    invoiceData.put("needUserRelation", needUserRelation);
                }

            } else {
                //没有查验成功的情况，返回错误描述
                invoiceData.put("description", checkResult.getDescription());
                //保留行程信息
                invoiceData.put("sourceArea", sourceArea);
                invoiceData.put("destArea", destArea);
                // This flag is only reported in the result. The choice of table is driven by the
                // invoice's own checkStatus.
                result.put("checkStatus", Boolean.FALSE);
            }
            //有文件地址时单独设置文件信息
            if (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(downloadUrl) || StringUtils.isNotEmpty(pdfurl) || StringUtils.isNotEmpty(localUrl) || StringUtils.isNotEmpty(ofdUrl)) {
                invoiceData.put("fileName", fileName);
                invoiceData.put("fileIndex", fileIndex);
                invoiceData.put("snapshotUrl", snapshotUrl);
                invoiceData.put("imageUrl", imageUrl);
                invoiceData.put("downloadUrl", downloadUrl);
                invoiceData.put("pdfurl", pdfurl);
                invoiceData.put("ofdUrl", ofdUrl);
                invoiceData.put("localUrl", localUrl);
                invoiceData.put("rotationAngle", rotationAngle);
                invoiceData.put("region", region);
                invoiceData.put("pixel", pixel);
                invoiceData.put("kdcloudUrl", kdcloudUrl);
                invoiceData.put("fileType", fileType);
            }
            // Restores the request org on both paths. When the request had no org_id, null is
            // stored.
            invoiceData.put("org_id", orgId);
            //电子发票信息
            if (null != originalState) {
                invoiceData.put("originalState", originalState);
            }
            if (null != companySeal) {
                invoiceData.put("companySeal", companySeal);
            }
            if (null != continuousNo) {
                invoiceData.put("continuousNo", continuousNo);
            }

        } else {
            //不需要查验的发票特殊处理
            convertUnVatInvoice(invoiceData, true);
        }
        // For customs import payment certificates (HGJKS), totalTaxAmount is set to totalAmount.
        // For example, totalAmount 500.00 also becomes totalTaxAmount 500.00.
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))) {
            Long invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoiceData.remove("totalTaxAmount");
                invoiceData.put("totalTaxAmount", invoiceData.getBigDecimal("totalAmount"));
            }
        }
        try {
            logger.info("InvoiceCollectService.checkAndSaveInvoice查验发票统计信息结果："
                    + result + ",耗时：" + (System.currentTimeMillis() - start));
            // The save service is picked from the final invoiceType, which after a successful
            // check comes from the check data.
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
            if (invoiceSaveService != null) {
                // rim_user captured at the start is restored because the check data may have
                // replaced the object that held it.
                invoiceData.put("rim_user", rimUser);
                //保存前判断是否重复发票
                boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                result.put("repeat", repeatFlag);
                // When the caller reports that the invoice was edited, isRevise "2" is stored with
                // it.
                if (!unChangedFlag) {
                    //发票被修改
                    invoiceData.put("isRevise", "2");
                }
                //checkCode长度过长时取后6位
                String checkCode = invoiceData.getString("checkCode");
                // A checkCode longer than six characters keeps only its last six. For example,
                // "12345678901234567890" becomes "567890".
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
                    invoiceData.put("checkCode", checkCode.substring(checkCode.length() - 6));
                }
                //从待查验列表修改时，按参数决定是否设置归属人
                if (uncheckListFlag != null && uncheckListFlag) {
                    boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_collectowner");
                    if (isCollectOwner) {
                        boolean isHit = SysParamUtil.isHitValue(RequestContext.get().getOrgId(), "collectowner_config", "3");
                        if (!isHit) {
                            //不需要归属人
                            invoiceData.put("needUserRelation", "0");
                        } else {
                            //待查验发票没有被其他人关联过才找归属人
                            invoiceData.put("oldSerialNo", oldSerialNo);
                            InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                        }
                    } else {
                        invoiceData.put("needUserRelation", "0");
                    }
                }
                //未查验成功存待查验表，否则存发票表
                if (!"1".equals(invoiceData.getString("checkStatus"))) {
                    InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoiceData, resource);
                    invoiceData.put("mainId", saveResult.getMainId());
                    invoiceData.put("unCheckId", saveResult.getUnCheckId());
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    // When the unchecked save assigns a different serial number, the unchecked row
                    // under the old one is updated or removed. With an empty oldSerialNo, that
                    // call returns without doing anything.
                    if (!invoiceData.getString("serialNo").equals(oldSerialNo)) {
                        //处理原序列号的待查验记录
                        deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
                    }
                } else {
                    // Checked invoices are saved to the main table. The saved serial number
                    // replaces the request's value and is then compared with oldSerialNo.
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    invoiceData.put("mainId", saveResult.getMainId());
                }
                String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                //是销售清单发票，处理销售清单关联发票
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                }

                // When the invoice was already known under another serial number, the current
                // collector is removed from the old record using the org, user and rimUser
                // captured at the start. An unchecked result under the new number is then not
                // reported as a repeat.
                if (StringUtils.isNotEmpty(oldSerialNo)
                        && !invoiceData.getString("serialNo").equals(oldSerialNo)) {
                    //序列号有变化，就将原发票记录删除
                    delOldInvoice(oldSerialNo, org_id, userId, rimUser);
                    //未查验成功的新发票不算重复发票
                    if (!"1".equals(invoiceData.getString("checkStatus"))) {
                        result.put("repeat", false);
                    }
                }
                // Only after a successful check is the unchecked row under the old serial number
                // marked checked or removed. A failed check leaves it as the saved unchecked copy.
                if ("0000".equals(checkResult.getErrcode())) {
                    //查验成功后处理原待查验记录
                    deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
                }
                //数电飞机票的发票日期取开票日期
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
                    // For electronic air tickets, the returned invoiceDate is taken from
                    // issueDate. This happens after the save, so it changes only the response.
                    invoiceData.put("invoiceDate", invoiceData.get("issueDate"));
                }
                // data and saveFlag true are set only when a save service exists. For an
                // unsupported type the result has no data and saveFlag is false.
                result.put("data", invoiceData);
                saveFlag = true;
            }
        } catch (MsgException e) {
            saveFlag = false;
            //业务校验失败，返回错误信息
            result.put("saveMsg", e.getMessage());

        }
        result.put("saveFlag", saveFlag);
        logger.info("InvoiceCollectService.checkAndSaveInvoice查验修改保存发票统计信息结果："
                + result + ",耗时：" + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Looks up the electronic number stored in rim_invoice for a paper invoice code and number.
     * Returns null when no row matches.
     */
    private String getEtaxInvoiceNo(String invoiceCode, String invoiceNo) {
        QFilter filterCode = new QFilter("invoice_code", "=", invoiceCode);
        QFilter filterNo = new QFilter("invoice_no", "=", invoiceNo);

        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice", "electronic_no", new QFilter[]{filterCode, filterNo});
        if (object != null) {
            return object.getString("electronic_no");
        }
        return null;
    }

    /**
     * 调查验接口查验单张发票
     *
     * @param invoiceCode   发票代码
     * @param invoiceNo     发票号码
     * @param invoiceType   发票类型
     * @param date          开票日期
     * @param invoiceAmount 发票金额
     * @param checkCode     校验码
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType,
                                   String date, BigDecimal invoiceAmount, String checkCode) {
        // Same check and save as the full overload, with no business parameters merged in.
        return checkInvoice(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
    }

    /**
     * Checks one invoice using the context org and its registered tax number, and saves it to the
     * main table when the check succeeds. The result always holds errcode and description, and
     * holds data, repeat and the saved ids only after a successful save.
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType,
                                   String date, BigDecimal invoiceAmount, String checkCode, JSONObject businessParam) {
        JSONObject result = new JSONObject();
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType,
                date, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", RequestContext.get().getOrgId());
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, RequestContext.get().getOrgId(), taxNo);
        // The check's code and description are returned as they are. A MsgException during the
        // save replaces them below.
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());
        try {
            //查验成功，保存查验来源和发票状态
            if ("0000".equals(checkResult.getErrcode())) {
                //查验获取发票数据
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                // Here invoiceData holds only the check data. Unlike checkAndSaveInvoice, no
                // request fields exist to merge in.
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);

                // Electronic air and train tickets are merged with any existing rim_invoice row
                // that has the same invoice number.
                Long checkInvoiceType = invoiceData.getLong("invoiceType");
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    invoiceData = putDbAirEleInfo(checkInvoiceType, invoiceData);
                }
                if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    invoiceData = putDbTrainEleInfo(checkInvoiceType, invoiceData);
                }

                // A successful check always stores the invoice as checked.
                String checkStatus = invoiceData.getString("checkStatus");
                if (StringUtils.isEmpty(checkStatus) || !"1".equals(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //转换标准字段
                ConvertFieldUtil.getStandardInvoice(invoiceData);
                result.put("data", invoiceData);

                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    // businessParam keys overwrite check fields with the same name. A non-empty
                    // isSetUser makes notSetUserRelationIfExist adjust the owner relation before
                    // saving.
                    if (null != businessParam) {
                        invoiceData.putAll(businessParam);
                        //判断可能存在其他归属人设置
                        if (StringUtils.isNotEmpty(businessParam.getString("isSetUser"))) {
                            InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                        }
                    }

                    //是否保存查验正常的发票：0-否
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }
                    //保存前判断是否重复发票
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                    result.put("repeat", repeatFlag);

                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    //判断是否需要处理销售清单关联关系
                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");

                    //是销售清单发票，处理销售清单关联发票
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }
                    result.put("serialNo", saveResult.getSerialNo());
                    result.put("mainId", saveResult.getMainId());
                    result.put("invoiceId", saveResult.getInvoiceId());
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    //软删除待查验表发票信息
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }
            }
        } catch (MsgException e) {
            // A business error from the save replaces the check's errcode and description with the
            // exception's code and message.
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getMessage());
        }
        return result;
    }

    /**
     * Merges an electronic train ticket's check data with any rim_invoice row that has the same
     * invoice number. Without a stored row or a save service, the input is returned unchanged.
     */
    private JSONObject putDbTrainEleInfo(Long checkInvoiceType, JSONObject invoiceData) {
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
        DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{invoiceNoFilter});
        //合并库中已有数据与查验返回数据
        if (mainObject != null) {
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(checkInvoiceType + "");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(checkInvoiceType);
            if (saveService != null) {
                // The check data is turned into an entity object so the convert service can
                // combine it with the stored row into a JSON.
                DynamicObject invoiceDynamicObject = saveService.getInvoiceDynamicObject(invoiceData);
                JSONObject convert = convertService.convert(mainObject, invoiceDynamicObject, null);
                //查验返回数据覆盖库中数据
                convert.putAll(invoiceData);
                // totalTaxAmount is copied from taxAmount after the overlay. For example,
                // taxAmount 5.66 gives totalTaxAmount 5.66.
                convert.put("totalTaxAmount", convert.get("taxAmount"));
                invoiceData = convert;
            }
        }
        return invoiceData;
    }

    /**
     * Prepares an electronic air ticket: derives invoiceAmount, merges with any stored rim_invoice
     * row of the same number the same way the train helper does, then copies first-item values
     * onto the header.
     */
    private JSONObject putDbAirEleInfo(Long checkInvoiceType, JSONObject invoiceData) {
        try {
            //按照价税合计减税额计算不含税金额
            BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoiceData.get("totalAmount"));
            BigDecimal taxAmount = CommonUtils.getJsonValue(invoiceData, BigDecimal.class, "taxAmount", "totalTaxAmount");
            BigDecimal invoiceAmount = totalAmount.subtract(taxAmount);
            invoiceData.put("invoiceAmount", invoiceAmount);
        } catch (Exception e) {
            logger.error("数电飞机票，设置不含税金额报错, 发票号码：" + invoiceData.getString("invoiceNo"), e);
        }

        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
        DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{invoiceNoFilter});
        //合并库中已有数据与查验返回数据
        if (mainObject != null) {
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(checkInvoiceType + "");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(checkInvoiceType);
            if (saveService != null) {
                DynamicObject invoiceDynamicObject = saveService.getInvoiceDynamicObject(invoiceData);
                JSONObject convert = convertService.convert(mainObject, invoiceDynamicObject, null);
                //查验返回数据覆盖库中数据
                convert.putAll(invoiceData);
                convert.put("totalTaxAmount", convert.get("taxAmount"));
                invoiceData = convert;
            }
        }
        // When items is non-empty, the first item's values are copied to the header through
        // setFirstItemValue.
        JSONArray items = invoiceData.getJSONArray("items");
        if (items.size() > 0) {
            RecognitionCheckHelper.setFirstItemValue(items.getJSONObject(0), invoiceData);
        }
        return invoiceData;
    }

    /**
     * Checks and saves like checkInvoice, with four differences: no air or train merge,
     * checkStatus replaced only when empty, pdf, image and snapshot URLs taken from checkInfo, and
     * businessParam merged without the isSetUser handling.
     */
    public JSONObject checkInvoiceOfWx(String invoiceCode, String invoiceNo, Long invoiceType,
                                       String date, BigDecimal invoiceAmount, String checkCode,
                                       JSONObject checkInfo, JSONObject businessParam) {
        JSONObject result = new JSONObject();
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType,
                date, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", RequestContext.get().getOrgId());
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, RequestContext.get().getOrgId(), taxNo);
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());
        try {
            //查验成功，保存查验来源和发票状态
            if ("0000".equals(checkResult.getErrcode())) {
                //查验获取发票数据
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                // Only an empty checkStatus becomes "1". A non-empty value from the check data is
                // kept, which may send the save into either table, depending on the save service.
                String checkStatus = invoiceData.getString("checkStatus");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //转换标准字段
                ConvertFieldUtil.getStandardInvoice(invoiceData);
                result.put("data", invoiceData);

                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    if (null != businessParam) {
                        // businessParam keys overwrite check fields with the same name.
                        invoiceData.putAll(businessParam);
                    }

                    //保存前判断是否重复发票
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                    // The URLs are added after the duplicate check, so they play no part in it.
                    // checkInfo is read only when a save service exists, and must then be
                    // non-null.
                    invoiceData.put("pdfUrl", checkInfo.getString("pdfUrl"));
                    invoiceData.put("imageUrl", checkInfo.getString("imageUrl"));
                    invoiceData.put("snapshotUrl", checkInfo.getString("snapshotUrl"));
                    result.put("repeat", repeatFlag);

                    //是否保存查验正常的发票：0-否
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // When verify_save is "0", the invoice is still saved but with delete "2".
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                    //是销售清单发票，处理销售清单关联发票
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }
                    result.put("serialNo", saveResult.getSerialNo());
                    result.put("mainId", saveResult.getMainId());
                    result.put("invoiceId", saveResult.getInvoiceId());
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    //软删除待查验表发票信息
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }
            }
        } catch (MsgException e) {
            result.put("errcode", e.getErrorCode());
            // Unlike checkInvoice, the description comes from getErrorMsg instead of getMessage.
            result.put("description", e.getErrorMsg());
        }
        return result;
    }

    /**
     * 发票批量签收，返回签收成功的序列号
     *
     * @param serialNosList 序列号list
     * @param status        状态
     */
    public Pair<Boolean, List<String>> signInvoiceSuccessResult(List<String> serialNosList, String status) {
        boolean signFlag = false;
        List<String> successList = Lists.newArrayList();
        // TX.required runs everything in one transaction. Any Throwable is logged, the transaction
        // is marked for rollback and the error is rethrown, so either all rows are saved or none
        // are.
        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
                //查询数据库数据
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
                // Primary keys are limited to as many as the input list holds and filtered by the
                // current tenant.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialNosFilter}, null, serialNosList.size());
                RequestContext request = RequestContext.get();
                // The receiver is the context user id parsed as a long, so it must be numeric.
                Long receiver = Long.parseLong(request.getUserId());
                // When no rows match, nothing is saved or logged and the result is (false, empty
                // list).
                if (!CollectionUtils.isEmpty(idList)) {
                    Map<String, List<String>> typeMap = new HashMap<>(8);
                    DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject invoice : invoiceArray) {
                        // Status "1" signs: it stamps the time, sets delete "1" and records the
                        // receiver. Any other status clears the time and receiver and leaves
                        // delete unchanged.
                        invoice.set("original_state", status);
                        //签收时设置签收时间和签收人，取消签收时清空
                        if ("1".equals(status)) {
                            invoice.set("original_time", new Date());
                            invoice.set("delete", "1");
                            invoice.set("receiver", receiver);
                        } else {
                            invoice.set("original_time", null);
                            invoice.set("receiver", null);
                        }
                        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                        // setMainInvoiceInfo runs on each row before it is saved, through a new
                        // InvoiceSaveService per invoice.
                        invoiceSaveService.setMainInvoiceInfo(invoice);
                        saveList.add(invoice);
                        //按发票类型实体分组序列号
                        String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
                        List<String> invoiceList = typeMap.get(entity);
                        if (invoiceList == null) {
                            invoiceList = new ArrayList<>(4);
                        }
                        invoiceList.add(invoice.getString("serial_no"));
                        typeMap.put(entity, invoiceList);
                        //记录签收成功的序列号
                        successList.add(invoice.getString("serial_no"));
                    }

                    for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                        //同时更新分表
                        DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                        if (invoiceBodys != null) {
                            for (DynamicObject body : invoiceBodys) {
                                body.set("original_state", status);
                            }
                            ImcSaveServiceHelper.save(invoiceBodys);
                        }
                    }

                    if ("1".equals(status)) {
                        // The log records every requested serial number, including ones that
                        // matched no row.
                        InvoiceLog.insert("sign", serialNosList, "");
                    } else {
                        InvoiceLog.insert("unsign", serialNosList, "");
                    }
                    // 签收发票自动为收票人建立数据
                    setUserAndOrg(saveList);
                    // Main rows are saved last, after the detail rows and the log, all inside the
                    // same transaction.
                    ImcSaveServiceHelper.save(saveList);
                    signFlag = true;
                }
            } catch (Throwable e) {
                logger.error("发票签收失败", e);
                h.markRollback();
                throw e;
            }
        }
        return Pair.of(signFlag, successList);
    }


    /**
     * 发票批量签收
     *
     * @param serialNosList 序列号list
     * @param status        状态
     * @return boolean
     */
    public boolean signInvoice(List<String> serialNosList, String status) {
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                // saveList collects the loaded main rows so they can be saved together at the end.
                List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
                //查询数据库数据
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
                // At most as many keys are fetched as serial numbers were given, limited to the
                // current tenant.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialNosFilter}, null, serialNosList.size());
                RequestContext request = RequestContext.get();
                Long receiver = Long.parseLong(request.getUserId());
                if (!CollectionUtils.isEmpty(idList)) {
                    Map<String, List<String>> typeMap = new HashMap<>(8);
                    DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject invoice : invoiceArray) {
                        // Status "1" stamps the time, delete "1" and the receiver; any other
                        // status clears the time and receiver.
                        invoice.set("original_state", status);
                        //签收时设置签收时间和签收人，取消签收时清空
                        if ("1".equals(status)) {
                            invoice.set("original_time", new Date());
                            invoice.set("delete", "1");
                            invoice.set("receiver", receiver);
                        } else {
                            invoice.set("original_time", null);
                            invoice.set("receiver", null);
                        }
                        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                        invoiceSaveService.setMainInvoiceInfo(invoice);
                        saveList.add(invoice);
                        //按发票类型实体分组序列号
                        String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
                        List<String> invoiceList = typeMap.get(entity);
                        if (invoiceList == null) {
                            invoiceList = new ArrayList<>(4);
                        }
                        invoiceList.add(invoice.getString("serial_no"));
                        typeMap.put(entity, invoiceList);
                    }

                    for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                        //同时更新分表
                        DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                        if (invoiceBodys != null) {
                            for (DynamicObject body : invoiceBodys) {
                                body.set("original_state", status);
                            }
                            ImcSaveServiceHelper.save(invoiceBodys);
                        }
                    }

                    if ("1".equals(status)) {
                        // The trace id ties the sign or unsign log entry to the current request.
                        InvoiceLog.insert("sign", serialNosList, "trace:" + RequestContext.get().getTraceId());
                    } else {
                        InvoiceLog.insert("unsign", serialNosList, "trace:" + RequestContext.get().getTraceId());
                    }

                    // The current user is added as a collector only when is_collectowner is on for
                    // the context org and collectowner_config matches "1".
                    if (SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_collectowner")) {
                        if (SysParamUtil.isHitValue(RequestContext.get().getOrgId(), "collectowner_config", "1")) {
                            // 签收发票自动为收票人建立数据
                            setUserAndOrg(saveList);
                        }
                    }

                    // Main rows are saved last inside the transaction. A failure at any step rolls
                    // back everything saved before it.
                    ImcSaveServiceHelper.save(saveList);
                    signFlag = true;
                }
            } catch (Throwable e) {
                logger.error("发票签收失败", e);
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * Makes the current user a collector of each invoice in the list, in memory only; the caller
     * saves the rows. A null or empty list returns at once.
     */
    private void setUserAndOrg(List<DynamicObject> saveList) {
        if (saveList == null || saveList.size() == 0) {
            return;
        }

        for (DynamicObject mainObj : saveList) {

            DynamicObjectCollection userEntry = mainObj.getDynamicObjectCollection("collect_user_entry");
            boolean curUserFlag = Boolean.FALSE;
            // The user id is compared as a string because collector primary keys are turned into
            // strings below.
            String userId = RequestContext.get().getCurrUserId() + "";

            if (!CollectionUtils.isEmpty(userEntry)) {

                for (DynamicObject userObj : userEntry) {
                    DynamicObject user = userObj.getDynamicObject("collect_user");
                    if (null != user) {
                        // Matching by string means a Long key 100 equals the id "100". On a match
                        // only collect_user_org is updated and the search stops.
                        String pk = user.getPkValue() + "";
                        if (pk.equals(userId)) {
                            userObj.set("collect_user_org", RequestContext.get().getOrgId());
                            curUserFlag = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }

            // Without a match, a new collector entry is added with rim_user 0, the context org and
            // the current time.
            if (!curUserFlag) {
                DynamicObject item = userEntry.addNew();
                item.set("collect_user", userId);
                item.set("rim_user", 0);
                item.set("collect_user_org", RequestContext.get().getOrgId());
                item.set("collect_user_time", new Date());
            }
        }
    }


    /**
     * 删除发票与用户的关联关系
     *
     * @param serialNo 序列号
     */
    public boolean delInvoice(String serialNo) {
        // Removes the relation with user id 0 and rimUser 0, leaving the choice of relation to
        // deleteRelation.
        return delInvoice(serialNo, 0L, 0L);
    }

    /**
     * 删除发票与用户的关联关系
     *
     * @param serialNo 序列号
     */
    public boolean delInvoice(String serialNo, Long userId, Long rimUser) {
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(serialNo)) {
                    QFilter filter = new QFilter("serial_no", "=", serialNo);
                    // This lookup filters on serial_no only, not on tenant.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice", "id", filter.toArray());
                    if (dynamicObject == null) {
                        return signFlag;
                    }
                    Long primaryKeyValue = dynamicObject.getLong("id");
                    InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                    invoiceSaveService.deleteRelation(primaryKeyValue, userId, rimUser);
                }
                signFlag = true;
            } catch (Throwable e) {
                // Any failure marks the transaction for rollback and is rethrown, so a partial
                // relation delete is not kept.
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }


    /**
     * 删除原发票中当前用户的采集关系，没有采集人或采集企业时软删除发票
     *
     * @param serialNo 序列号
     * @return boolean
     */
    public boolean delOldInvoice(String serialNo) {
        // Passing 0 for org, user and rimUser makes the full overload use the context org and
        // user.
        return delOldInvoice(serialNo, 0L, 0L, 0L);
    }

    /**
     * 删除原发票中当前用户的采集关系，没有采集人或采集企业时软删除发票
     *
     * @param serialNo 序列号
     * @return boolean
     */
    public boolean delOldInvoice(String serialNo, Long orgid, Long userId, Long rimUser) {
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(serialNo)) {
                    //查询数据库数据
                    String tenantNo = TenantUtils.getTenantNo();
                    //未传入用户和组织时取当前上下文
                    if (userId == null || userId <= 0) {
                        // A null or non-positive userId or orgid is taken from the request
                        // context. For example, userId 0 becomes the logged-in user's id.
                        userId = Long.parseLong(RequestContext.get().getUserId());
                    }
                    if (orgid == null || orgid <= 0) {
                        orgid = RequestContext.get().getOrgId();
                    }
                    String orgId = orgid + "";

                    QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                    QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                    // Up to 100 keys are fetched and all of them are loaded, but only the first
                    // loaded invoice is edited.
                    List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialNoFilter}, null, 100);

                    if (!CollectionUtils.isEmpty(idList)) {
                        DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        DynamicObject mainDynamicObject = mainDynamicObjects[0];
                        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
                        // The loop walks backwards so that removing an entry does not shift the
                        // ones still to be visited. For example, with three entries, index 2 is
                        // removed before index 1 is read.
                        for (int userIndex = userEntry.size() - 1; userIndex >= 0; userIndex--) {
                            DynamicObject userDynamicObject = (DynamicObject) userEntry.get(userIndex);
                            DynamicObject user = userDynamicObject.getDynamicObject("collect_user");
                            Long rim_user = userDynamicObject.getLong("rim_user");
                            // A positive rimUser matches on the entry's rim_user. Otherwise the
                            // entry's collect_user key is compared with userId.
                            if (rimUser > 0) {
                                if (Objects.equals(rimUser, rim_user)) {
                                    userEntry.remove(userIndex);
                                }
                            } else {
                                if (user != null && Objects.equals(userId, user.getPkValue())) {
                                    userEntry.remove(userIndex);
                                }
                            }

                        }
                        //没有采集人时把当前企业也去掉
                        DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
                        // The org entry is removed only when it is the given org and no collector
                        // entry remains. Other orgs are always kept.
                        for (int orgIndex = orgEntry.size() - 1; orgIndex >= 0; orgIndex--) {
                            DynamicObject orgDynamicObject = (DynamicObject) orgEntry.get(orgIndex);
                            DynamicObject org = orgDynamicObject.getDynamicObject("collect_org");
                            if (org != null) {
                                String pk = org.getPkValue() + "";
                                if (pk.equals(orgId) && userEntry.size() == 0) {
                                    orgEntry.remove(orgIndex);
                                }
                            }
                        }
                        boolean isDeleted = false;
                        //没有采集人或没有采集企业时软删除
                        if (userEntry.size() == 0 || orgEntry.size() == 0) {
                            //软删除
                            mainDynamicObject.set("delete", "3");
                            mainDynamicObject.set("tax_org", 0L);
                            mainDynamicObject.set("org_id", 0L);
                            isDeleted = true;
                        }

                        // The main row is saved whether or not it was soft-deleted, so collector
                        // removals persist either way.
                        SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                        //删除关联的未查验记录
                        DeleteServiceHelper.delete("rim_invoice_uncheck", new QFilter[]{tenantFilter, serialNoFilter});
                        // When the main row was soft-deleted, the matching rows in the type's
                        // detail entity get the same delete "3", zeroed orgs, and the modifier and
                        // time.
                        if (isDeleted) {
                            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type"));
                            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                            List<String> serialNos = new ArrayList<>();
                            serialNos.add(serialNo);
                            DynamicObject[] objList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, serialNos);
                            if (objList != null && objList.length > 0) {
                                for (DynamicObject obj : objList) {
                                    obj.set("delete", "3");
                                    obj.set("tax_org", 0L);
                                    obj.set("org", 0L);
                                    obj.set("modifytime", new Date());
                                    obj.set("modifier", userId);
                                }
                                SaveServiceHelper.save(objList);
                            }
                        }
                    }
                }
                // Returns true whenever no exception occurred, including when no invoice matched.
                signFlag = true;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * 非增值税发票信息转换，按开票日期计算可抵扣税额和税率
     *
     * @param invoiceData   发票信息
     * @param isNeedConvert 是否需要发票字段转换
     */
    public void convertUnVatInvoice(JSONObject invoiceData, boolean isNeedConvert) {
        // Codes below 1000 are mapped through the recognition-type mapping before any type
        // comparison.
        Long invoiceType = invoiceData.getLong("invoiceType");
        //小于1000的类型按aws类型转换
        if (invoiceType != null && invoiceType < 1000) {
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType.toString());
        }

        // The deduction calculation runs only for types accepted by countDeductionType.
        // invoiceDate may be epoch milliseconds as a Long or a date string.
        if (DeductionUtils.countDeductionType(invoiceType)) {
            Object date = invoiceData.get("invoiceDate");
            Date invoiceDate;
            if (date instanceof Long) {
                invoiceDate = new Date((Long) date);
            } else {
                invoiceDate = DateUtils.stringToDate(date.toString());
            }
            BigDecimal taxRate = null;
            BigDecimal totalTaxAmount = null;
            // Train tickets take the passenger id from customerIdentityNum, or customerIdNo when
            // that is empty. The deductible tax depends on the date, total, passenger, stations
            // and businessType.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                String customerIdentityNum = invoiceData.getString("customerIdentityNum");
                if (StringUtils.isEmpty(customerIdentityNum)) {
                    customerIdentityNum = invoiceData.getString("customerIdNo");
                }
                totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(invoiceDate, invoiceData.getBigDecimal("totalAmount"),
                        invoiceData.getString("passengerName"), customerIdentityNum,
                        invoiceData.getString("stationGetOn"), invoiceData.getString("stationGetOff"),
                        invoiceData.getString("businessType"));

                // The renames copy printingSequenceNo, seat and customerIdentityNum into the field
                // names used when saving.
                if (isNeedConvert) {
                    invoiceData.put("sequenceNo", invoiceData.getString("printingSequenceNo"));
                    invoiceData.put("seatGrade", invoiceData.getString("seat"));
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                //设置特殊票务改签信息
                setTicketChange(invoiceData);

                String ticketChanges = invoiceData.getString("ticketChanges");
                String endorsement = invoiceData.getString("endorsement");
                // isRebook is true when the endorsement is one of the two refund-fee labels and
                // ticketChanges is "1". Together with internationalFlag "2", it gives zero
                // deductible tax.
                boolean isRebook = ("退票费".equals(endorsement) || "退票手续费".equals(endorsement)) && "1".equals(ticketChanges);
                String internationalFlag = invoiceData.getString("internationalFlag");

                if (!"2".equals(internationalFlag) && !isRebook) {
                    BigDecimal otherAmount = invoiceData.getBigDecimal("otherAmount");
                    // When otherAmount is missing, otherTotalTaxAmount is used.
                    if (otherAmount == null) {
                        otherAmount = (invoiceData.getBigDecimal("otherTotalTaxAmount"));
                    }
                    totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate, invoiceData.getBigDecimal("invoiceAmount"), invoiceData.getBigDecimal("fuelSurcharge"),
                            invoiceData.getString("customerName"), otherAmount,
                            invoiceData.getBigDecimal("totalAmount"), invoiceData.getBigDecimal("airportConstructionFee"),
                            invoiceData.getString("placeOfDeparture"), invoiceData.getString("destination"));
                } else {
                    totalTaxAmount = BigDecimal.ZERO;
                }
                if (isNeedConvert) {
                    invoiceData.put("eticketNo", invoiceData.getString("electronicTicketNum"));
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
            } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
                // customerIdNo is copied before the calculation so that the calculation reads the
                // copied passenger id.
                if (isNeedConvert) {
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
                totalTaxAmount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(invoiceDate, invoiceData.getBigDecimal("totalAmount"), invoiceData.getString("passengerName"),
                        invoiceData.getString("customerIdNo"), invoiceData.getBigDecimal("insurancePremium"), invoiceData.getString("stationGetOn"), invoiceData.getString("stationGetOff"));
            } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                // Boat tickets use the passenger-transport calculation that takes no insurance
                // premium.
                totalTaxAmount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(invoiceDate, invoiceData.getBigDecimal("totalAmount"), invoiceData.getString("passengerName"),
                        invoiceData.getString("customerIdNo"), invoiceData.getString("stationGetOn"), invoiceData.getString("stationGetOff"));
            }

            // A tax rate is looked up only when a tax amount was computed. Otherwise taxRate,
            // totalTaxAmount and taxAmount are all stored as null.
            if (null != totalTaxAmount) {
                taxRate = DeductionUtils.taxRateByInvoiceDateAndInvoiceType(invoiceDate, invoiceType);
            }
            invoiceData.put("taxRate", taxRate);
            invoiceData.put("totalTaxAmount", totalTaxAmount);
            invoiceData.put("taxAmount", totalTaxAmount);
        }

        // Every invoice passed in is marked as checked, whatever its type.
        invoiceData.put("checkStatus", "1");

        // convertPlace runs only when the recognition implementation config is empty or names
        // AwsRecognitionService, and convertplace is "1".
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        //未配置识别实现时默认为aws识别
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if (isAwsRecognition && isConvertPlace) {
            convertPlace(invoiceData);
        }
    }

    /**
     * 设置特殊票务改签信息
     *
     * @param invoiceJson 发票信息
     */
    public void setTicketChange(JSONObject invoiceJson) {
        //是否特殊票务改签：1正常开具，2特殊票务改签
        invoiceJson.put("ticketChanges", 1);
        // Both the camel-case and snake-case keys are set so that either naming convention finds
        // the value.
        invoiceJson.put("ticket_changes", 1);

        //各项费用之和
        BigDecimal totalAmountTemp = new BigDecimal("0");

        //超过系统最大金额的机建费不计入
        String airportConstructionFeeStr = CommonUtils.getJsonValue(invoiceJson, String.class, "airportConstructionFee", "airport_construction_fee");
        // Each part is added only when it parses and does not exceed FpzsConstant.sysMaxAmount. A
        // parse failure leaves that part out.
        if (StringUtils.isNotEmpty(airportConstructionFeeStr)) {
            try {
                BigDecimal airportConstructionFee = new BigDecimal(airportConstructionFeeStr);
                if (airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                }
            } catch (Exception ignored) {

            }
        }

        //超过系统最大金额的燃油费不计入
        String fuelSurchargeStr = CommonUtils.getJsonValue(invoiceJson, String.class, "fuelSurcharge", "fuel_surcharge");
        // Fuel surcharge follows the same rule: it is skipped when unparseable or above
        // sysMaxAmount.
        if (StringUtils.isNotEmpty(fuelSurchargeStr)) {
            try {
                BigDecimal fuelSurcharge = new BigDecimal(fuelSurchargeStr);
                if (fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
                }
            } catch (Exception ignored) {

            }
        }

        //其它费用
        String otherAmount = CommonUtils.getJsonValue(invoiceJson, String.class, "otherAmount", "other_amount");
        // Other fees are converted with BigDecimalUtil and added under the same limit.
        if (StringUtils.isNotEmpty(otherAmount)) {
            try {
                BigDecimal otherTotalTaxAmount = BigDecimalUtil.transDecimal(otherAmount);
                if (otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            } catch (Exception ignored) {

            }
        }

        // The fare amount itself is the fourth part of the sum.
        String invoiceAmountStr = CommonUtils.getJsonValue(invoiceJson, String.class, "invoiceAmount", "invoice_amount");
        if (StringUtils.isNotEmpty(invoiceAmountStr)) {
            try {
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoiceAmountStr);
                if (invoiceAmount.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(invoiceAmount);
                }
            } catch (Exception ignored) {

            }
        }

        BigDecimal totalAmount = null;
        String totalAmountStr = CommonUtils.getJsonValue(invoiceJson, String.class, "totalAmount", "total_amount");
        // totalAmount is parsed without a catch, so a non-numeric value propagates as
        // NumberFormatException. An empty total leaves ticketChanges at 1.
        if (StringUtils.isNotEmpty(totalAmountStr)) {
            totalAmount = new BigDecimal(totalAmountStr);
        }

        //各项费用之和大于价税合计时视为特殊票务改签
        if (null != totalAmount && null != totalAmountTemp && totalAmountTemp.compareTo(totalAmount) > 0) {
            invoiceJson.put("ticketChanges", 2);
            invoiceJson.put("ticket_changes", 2);
        }
    }

    /**
     * 调用省市区接口，设置发票的出发地和目的地
     *
     * @param invoiceJson 发票信息
     */
    public void convertPlace(JSONObject invoiceJson) {

        JSONArray cityArrayParam = new JSONArray();

        // Without an invoiceType, no request is built and the method ends without calling the
        // service.
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceType"))) {
            //sourceArea，destArea
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            // VAT types other than electronic air and train tickets send one request, and only
            // when invoiceCode is present. The key is the seller name plus address and phone, with
            // placeType 61.
            if ((InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                //增值税发票，key为销售方名称+销售方地址电话
                if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
                    JSONObject cityParam = new JSONObject();
                    cityParam.put("invoiceCode", invoiceJson.getString("invoiceCode"));
                    // nullToK turns missing parts and the text "null" into empty strings. For
                    // example, salerName "A" and no address give the key "A".
                    String salerAddressPhone = nullToK(invoiceJson.getString("salerName")) + nullToK(invoiceJson.getString("salerAddressPhone"));
                    cityParam.put("salerAddressPhone", salerAddressPhone);
                    cityParam.put("placeType", 61);
                    cityArrayParam.add(cityParam);
                }
            } else {
                // Paper and electronic air tickets send the departure and destination airports
                // with placeType 3.
                if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    //航空运输电子客票行程单
                    if (StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("placeOfDeparture"));
                        cityParam.put("key", "机场");
                        //机场为3
                        cityParam.put("placeType", 3);
                        cityArrayParam.add(cityParam);
                    }
                    if (StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("destination"));
                        cityParam.put("key", "机场");
                        //机场为3
                        cityParam.put("placeType", 3);
                        cityArrayParam.add(cityParam);
                    }

                } else {
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                        //机打火车票
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
                            JSONObject cityParam = new JSONObject();
                            // Train stations get a trailing "站" when they lack one, so "北京" is
                            // sent as "北京站". The lookup later adds the suffix the same way so that
                            // the keys match.
                            cityParam.put("place", invoiceJson.getString("stationGetOn").contains("站") ? invoiceJson.getString("stationGetOn") : invoiceJson.getString("stationGetOn") + "站");
                            cityParam.put("key", "火车站");
                            //火车站为1
                            cityParam.put("placeType", 1);
                            cityArrayParam.add(cityParam);
                        }
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
                            JSONObject cityParam = new JSONObject();
                            cityParam.put("place", invoiceJson.getString("stationGetOff").contains("站") ? invoiceJson.getString("stationGetOff") : invoiceJson.getString("stationGetOff") + "站");
                            cityParam.put("key", "火车站");
                            //火车站为1
                            cityParam.put("placeType", 1);
                            cityArrayParam.add(cityParam);
                        }
                    } else {
                        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                            //数电火车票
                            if (StringUtils.isNotEmpty(invoiceJson.getString("departureStation"))) {
                                // Electronic train tickets use departureStation and
                                // destinationStation instead of the paper ticket's station fields.
                                JSONObject cityParam = new JSONObject();
                                cityParam.put("place", invoiceJson.getString("departureStation").contains("站") ? invoiceJson.getString("departureStation") : invoiceJson.getString("departureStation") + "站");
                                cityParam.put("key", "火车站");
                                //火车站为1
                                cityParam.put("placeType", 1);
                                cityArrayParam.add(cityParam);
                            }
                            if (StringUtils.isNotEmpty(invoiceJson.getString("destinationStation"))) {
                                JSONObject cityParam = new JSONObject();
                                cityParam.put("place", invoiceJson.getString("destinationStation").contains("站") ? invoiceJson.getString("destinationStation") : invoiceJson.getString("destinationStation") + "站");
                                cityParam.put("key", "火车站");
                                //火车站为1
                                cityParam.put("placeType", 1);
                                cityArrayParam.add(cityParam);
                            }
                        } else {
                            // Road and boat tickets send the raw station names with placeType 2.
                            if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                                //公路/水路
                                if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
                                    JSONObject cityParam = new JSONObject();
                                    cityParam.put("place", invoiceJson.getString("stationGetOn"));
                                    cityParam.put("key", "交通");
                                    //交通为2
                                    cityParam.put("placeType", 2);
                                    cityArrayParam.add(cityParam);
                                }
                                if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
                                    JSONObject cityParam = new JSONObject();
                                    cityParam.put("place", invoiceJson.getString("stationGetOff"));
                                    cityParam.put("key", "交通");
                                    //交通为2
                                    cityParam.put("placeType", 2);
                                    cityArrayParam.add(cityParam);
                                }
                            }
                        }
                    }
                }
            }
        }

        // When no requests were built, no call is made and sourceArea and destArea are left
        // untouched.
        if (cityArrayParam.size() > 0) {
            Map<String, Object> placeParam = new HashMap<>();
            placeParam.put("data", cityArrayParam);
            // The result starts as a success object. If the call throws, the exception is logged
            // and this default is checked below in the same way.
            JSONObject placeMapResult = ResultContant.createSuccessJSONObject();
            try {
                placeMapResult = AwsFpyService.newInstance().postAppJson("msg_placemap",
                        RequestContext.get().getOrgId(),
                        placeParam);

                logger.info("aws省市区接口返回：" + placeMapResult);
            } catch (Exception e) {
                logger.info("调用aws省市区接口异常：{}", e);
            }
            // placeMap stays empty unless errcode is "0000" and data is present. Missing entries
            // then give empty name parts.
            JSONObject placeMap = new JSONObject();
            if (placeMapResult != null && StringUtils.isNotEmpty(placeMapResult.getString("errcode")) && "0000".equals(placeMapResult.getString("errcode"))) {
                if (null != placeMapResult.get("data")) {
                    placeMap = placeMapResult.getJSONObject("data");
                }
            }
            // The type is recomputed with the same mapping used when building the requests, so the
            // same branch is taken.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));

            if ((InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                String cityName = "";
                String areaName = "";
                String provinceName = "";
                String salerAddressPhone = nullToK(invoiceJson.getString("salerName")) + nullToK(invoiceJson.getString("salerAddressPhone"));
                // A non-empty seller key reads city, area and province. Otherwise only the city is
                // read, keyed by invoiceCode.
                if (StringUtils.isNotEmpty(salerAddressPhone)) {
                    JSONObject place = placeMap.getJSONObject(salerAddressPhone);
                    if (null != place) {
                        if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                            cityName = place.getString("cityName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                            areaName = place.getString("areaName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                            provinceName = place.getString("provinceName");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
                        JSONObject place = placeMap.getJSONObject(invoiceJson.getString("invoiceCode"));
                        if (null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                cityName = place.getString("cityName");
                            }
                        }
                    }
                }
                //如发票城市为福建省厦门市湖里区，sourceArea存储为福建_厦门_湖里区
                //如发票城市为深圳市福田区，sourceArea存储为广东_深圳_福田区
                invoiceJson.put("sourceArea", provinceName + "_" + cityName + "_" + areaName);
                // VAT invoices have no destination, so destArea is cleared.
                invoiceJson.put("destArea", "");
            } else {
                if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    //机场
                    String placeOfDepartureCityName = "";
                    String placeOfDepartureAreaName = "";
                    String placeOfDepartureProvinceName = "";
                    String destinationCityName = "";
                    String destinationAreaName = "";
                    String destinationProvinceName = "";
                    // Departure and destination airports are each looked up by their raw names,
                    // which were the keys sent.
                    if (StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
                        JSONObject place = placeMap.getJSONObject(invoiceJson.getString("placeOfDeparture"));
                        if (null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                placeOfDepartureCityName = place.getString("cityName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                placeOfDepartureAreaName = place.getString("areaName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                placeOfDepartureProvinceName = place.getString("provinceName");
                            }
                        }
                    }
                    if (StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
                        JSONObject place = placeMap.getJSONObject(invoiceJson.getString("destination"));
                        if (null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                destinationCityName = place.getString("cityName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                destinationAreaName = place.getString("areaName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                destinationProvinceName = place.getString("provinceName");
                            }
                        }
                    }
                    //如出发城市为福建省厦门市湖里区，sourceArea存储为福建_厦门_湖里区
                    //如目的城市为深圳市福田区，destArea存储为广东_深圳_福田区
                    invoiceJson.put("sourceArea", placeOfDepartureProvinceName + "_" + placeOfDepartureCityName + "_" + placeOfDepartureAreaName);
                    invoiceJson.put("destArea", destinationProvinceName + "_" + destinationCityName + "_" + destinationAreaName);
                } else {
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                        //机打火车票/数电火车票/公路水路
                        String stationGetOnCityName = "";
                        String stationGetOnAreaName = "";
                        String stationGetOnProvinceName = "";
                        String stationGetOffCityName = "";
                        String stationGetOffAreaName = "";
                        String stationGetOffProvinceName = "";
                        // stationGetOn is preferred over departureStation. For the two train types
                        // a missing "站" suffix, compared through the localized resource, is
                        // appended before the lookup.
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn")) || StringUtils.isNotEmpty(invoiceJson.getString("departureStation"))) {
                            String stationGetOn = StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn")) ? invoiceJson.getString("stationGetOn") : invoiceJson.getString("departureStation");
                            if ((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) && !stationGetOn.contains(ResManager.loadKDString("站", "InvoiceCollectService_0", "imc-rim-common"))) {
                                stationGetOn = stationGetOn + "站";
                            }
                            JSONObject place = placeMap.getJSONObject(stationGetOn);
                            if (null != place) {
                                if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                    stationGetOnCityName = place.getString("cityName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                    stationGetOnAreaName = place.getString("areaName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                    stationGetOnProvinceName = place.getString("provinceName");
                                }
                            }
                        }

                        // The arrival station follows the same order and suffix rule as the
                        // departure station.
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff")) || StringUtils.isNotEmpty(invoiceJson.getString("destinationStation"))) {
                            String stationGetOff = StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff")) ? invoiceJson.getString("stationGetOff") : invoiceJson.getString("destinationStation");
                            if ((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) && !stationGetOff.contains(ResManager.loadKDString("站", "InvoiceCollectService_0", "imc-rim-common"))) {
                                stationGetOff = stationGetOff + "站";
                            }
                            JSONObject place = placeMap.getJSONObject(stationGetOff);
                            if (null != place) {
                                if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                    stationGetOffCityName = place.getString("cityName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                    stationGetOffAreaName = place.getString("areaName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                    stationGetOffProvinceName = place.getString("provinceName");
                                }
                            }
                        }
                        //如出发城市为福建省厦门市湖里区，sourceArea存储为福建_厦门_湖里区
                        //如目的城市为深圳市福田区，destArea存储为广东_深圳_福田区
                        invoiceJson.put("sourceArea", stationGetOnProvinceName + "_" + stationGetOnCityName + "_" + stationGetOnAreaName);
                        invoiceJson.put("destArea", stationGetOffProvinceName + "_" + stationGetOffCityName + "_" + stationGetOffAreaName);
                    }
                }
            }
        }
    }

    /**
     * 根据序列号查询发票文件
     *
     * @param serialNo 发票序列号
     * @return DynamicObject
     */
    public DynamicObject getFileBySerial(String serialNo) {
        DynamicObject mainDynamicObject = null;

        if (StringUtils.isNotEmpty(serialNo)) {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_file", new QFilter[]{tenantFilter, serialNoFilter}, null, 1);
            if (!CollectionUtils.isEmpty(idList)) {
                mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice_file");
            }
        }
        return mainDynamicObject;
    }

    /**
     * 软删除待查验表中的发票
     *
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     */
    public void deleteUncheckInvoice(String invoiceCode, String invoiceNo) {
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        QFilter deleteFilter = new QFilter("delete", "!=", "3");
        // Up to 100 keys are fetched, but only the first loaded row is considered.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, deleteFilter}, null, 100);
        if (!CollectionUtils.isEmpty(idList)) {
            DynamicObject[] uncheckDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
            //存在已用且查验失败的费用关联时不删除
            DynamicObject uncheckInvoice = uncheckDynamicObjectsTemp[0];
            QFilter serialFilte = new QFilter("serial_no", "=", uncheckInvoice.getString("serial_no"));
            QFilter statusFilte = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            QFilter checkStatusFilte = new QFilter("check_status", "in", CheckContant.getFailStatus());
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num", new QFilter[]{serialFilte, statusFilte, checkStatusFilte});

            // With no blocking expense relation, the row gets delete "3" and is saved. Any other
            // matching rows are left as they are.
            if (CollectionUtils.isEmpty(collect)) {
                uncheckInvoice.set("delete", "3");
                SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
            }
        }
    }

    /**
     * Settles the unchecked row for a serial number after a save. Rows with an expense status
     * other than "1" are kept and updated; all others are physically deleted. An empty serial
     * number or no matching row does nothing.
     */
    private void deleteUncheckInvoiceBySerialNo(String serialNo, String checkStatus) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        //查询待查验表中此序列号的发票
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);

        DynamicObject unCheckObject = QueryServiceHelper.queryOne("rim_invoice_uncheck", "id", new QFilter[]{tenantFilter, serialNoFilter});
        if (unCheckObject == null) {
            return;
        }
        Long unCheckId = unCheckObject.getLong("id");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("rim_invoice_uncheck");
        unCheckObject = BusinessDataServiceHelper.loadSingle(unCheckId, entityType);
        String expense_status = unCheckObject.getString("expense_status");

        //有报销状态且不为1时更新查验状态时间和结果，否则直接删除
        if (!StringUtils.isEmpty(expense_status) && !"1".equals(expense_status)) {
            if ("1".equals(checkStatus)) {
                unCheckObject.set("check_status", "1");
                unCheckObject.set("check_time", new Date());
                unCheckObject.set("check_result", "0000");
            }

            unCheckObject.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
        } else {
            // An empty expense status or status "1" deletes the row by id.
            DeleteServiceHelper.delete(entityType, new Object[]{unCheckId});
        }

    }


    /**
     * null转空字符串
     */
    public String nullToK(Object input) {
        if (input != null && !input.equals("null")) {
            return input.toString();
        }
        return "";
    }


    /**
     * 根据rim_collect_field配置，获取界面上的自定义字段值
     *
     * @param plugin 表单插件
     */
    public Map<String, Object> addCustomField(AbstractFormPlugin plugin) {
        String entityId = plugin.getView().getEntityId();
        String fieldStr = RimConfigUtils.getConfig("rim_collect_field", entityId);
        if (StringUtils.isNotEmpty(fieldStr)) {
            Map<String, Object> customField = new HashMap<>(4);
            String[] fields = fieldStr.split(",");
            // Empty entries and fields with no control on the view are skipped. For example,
            // "a,,b" reads only a and b when both controls exist.
            for (String field : fields) {
                if (StringUtils.isNotEmpty(field) && plugin.getControl(field) != null) {
                    Object obj = plugin.getView().getModel().getValue(field);
                    // Reference values are stored as their id, and plain values as they are.
                    if (obj instanceof DynamicObject) {
                        customField.put(field, ((DynamicObject) obj).get("id"));
                    } else {
                        customField.put(field, obj);
                    }
                }
            }
            return customField;
        }
        return null;
    }

}
