/*
 * Exports the electronic invoice files of the rows selected in an invoice list. operate checks
 * permission and the selection, then opens a modal file-type picker whose close event comes back
 * to closedCallBack. For more than ten rows closedCallBack hands the work to
 * InvoiceFileDownloadService. Otherwise getAllTypeInvoice builds a zip in memory, stores it and
 * returns a URL, which the view opens. Invoice rows supply naming fields, file rows supply URLs,
 * and the two are joined by serial number. The stored zip is read back through
 * getZipFileCountFromUrl to report how many invoices were exported.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DownloadOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    public DownloadOperateService() {
    }

    /**
     * The type string becomes the action id of the picker's close callback and of the confirm
     * listener, so the callbacks below only react when it matches the ids they test.
     */
    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 校验导出发票文件权限
        if (!checkPermission()) {
            // Without the permission nothing else runs: no selection is read and no picker is
            // shown.
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“导出发票文件”权限，请" +
                    "联系管理员。", "DownloadOperateService_3", "imc-rim-formplugin"));
            return;
        }
        // 获取选中的行
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        int size = selectCollection.size();
        // Selections above 2000 rows are rejected before the picker opens, so closedCallBack never
        // sees more than that.
        if (size > 2000) {
            plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000", "DownloadOperateService_1", "imc-rim-formplugin"));
            return;
        }
        //弹出选择类型框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_get_filetype");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker's result comes back through closedCallBack with this.type as action id; the
        // chosen file types arrive as a comma-separated return value.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);

        showParameter.setCloseCallBack(closeCallBack);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("350");
        styleCss.setHeight("150");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        //跳转到下载中心
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // The selection is read again here rather than kept from operate, so it reflects the rows
        // selected when the picker closes.
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        int size = selectCollection.size();
        if ("download_invoice".equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                String[] types = returnData.split(",");
                // Empty items left by doubled or trailing commas are dropped, e.g.
                // "pdf_url,,ofd_url," becomes ["pdf_url", "ofd_url"].
                types = Arrays.stream(types).filter(s -> !s.isEmpty()).toArray(String[]::new);
                try {
                    int count;
                    // More than ten rows go to the download-center service with the raw return
                    // string, and this method returns without any summary dialog.
                    if (size > 10) {
                        InvoiceFileDownloadService.downloadFile(plugin, this.type, selectCollection.getPrimaryKeyValues(), "", returnData);
                        return;
                    } else {
                        // 下载文件
                        String url = "";
                        url = getAllTypeInvoice(selectCollection.getPrimaryKeyValues(), null, types);
                        if (!StringUtils.isEmpty(url)) {
                            // 统计zip包中的文件数量
                            count = getZipFileCountFromUrl(url);
                            //打开下载链接
                            plugin.getView().openUrl(url);
                            Map<Integer, String> btnNameMaps = new HashMap<>(1);
                            btnNameMaps.put(MessageBoxResult.OK.getValue(),
                                    ResManager.loadKDString("我知道了", "DownloadCenterHelper_5", "imc-rim-formplugin"));
                            plugin.getView().showConfirm(String.format(ResManager.loadKDString("成功导出发票[%1$s]份，未导出发票[%2$s]份，请检查未导出的发票是否不存在所选类型的文件。", "DownloadCenterHelper_4", "imc-rim-formplugin"), count, size - count),
                                    "", MessageBoxOptions.OK,
                                    ConfirmTypes.Default,
                                    new ConfirmCallBackListener(this.type),
                                    btnNameMaps);
                            return;
                        } else {
                            plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件", "InvoiceFileDownloadService_0", "imc-rim-formplugin"), 3000);
                        }
                    }
                } catch (Exception e) {
                    // Message exceptions are shown to the user as a tip; any other failure is only
                    // logged, so the user gets no notice.
                    if (e instanceof MsgException) {
                        plugin.getView().showTipNotification(e.getMessage(), 3000);
                    } else {
                        LOGGER.info("DownloadInvoiceAttachOperateService", e);
                    }
                }
            }
        }

    }

    /**
     * <p>
     * 根据文件下载的URL，统计压缩文件中的文件数量。
     * </p>
     *
     * @param zipUrl 压缩文件的URL
     * @return 压缩文件中的文件数量
     * @throws Exception 如果读取压缩文件过程中发生错误，则抛出异常
     */
    public int getZipFileCountFromUrl(String zipUrl) throws Exception {
        int count = 0;
        // 从临时文件缓存中获取输入流
        InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(zipUrl);
        // 使用ZipInputStream来读取压缩文件
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    count++;
                }
                zipIn.closeEntry();
            }
        }
        return count;
    }

    /**
     * <p>
     * 根据文件类型，生成发票文件字段的查询字符串。
     * </p>
     *
     * @param types 文件类型数组，包括 pdf_url, ofd_url, image_url, xml_url
     * @return 查询字符串，包括 serial_no, original_filename 和对应的电子发票文件类型字段
     */
    private String getfield(String[] types) {
        StringBuilder sb = new StringBuilder("serial_no,original_filename");
        for (String type : types) {
            switch (type) {
                case "pdf_url":
                    // 增加pdf_url字段和tax_pdf_url字段
                    sb.append(",pdf_url,tax_pdf_url");
                    break;
                case "ofd_url":
                    // 增加ofd_url字段和tax_ofd_url字段
                    sb.append(",ofd_url,tax_ofd_url");
                    break;
                case "image_url":
                    // 增加image_url字段
                    sb.append(",image_url");
                    break;
                case "xml_url":
                    // 增加xml_url字段和tax_xml_url字段
                    sb.append(",xml_url,tax_xml_url");
                    break;
                default:
                    // 其他类型不作处理
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 统计发票文件中存在的所选文件类型数量
     *
     * @param types 所选文件类型
     * @param invoice 发票文件
     * @return 存在的文件类型数量
     */
    public static int getInvoiceFileCount(String[] types, DynamicObject invoice) {
        int count = 0;
        for (String type : types) {
            switch (type) {
                case "pdf_url":
                    // 存在pdf或税局pdf时计数器加1
                    String pdfUrl = invoice.getString("pdf_url");
                    String taxPdfUrl = invoice.getString("tax_pdf_url");
                    if (StringUtils.isNotEmpty(pdfUrl) || StringUtils.isNotEmpty(taxPdfUrl)) {
                        count += 1;
                    }
                    break;
                case "ofd_url":
                    // 存在ofd或税局ofd时计数器加1
                    String ofdUrl = invoice.getString("ofd_url");
                    String taxOfdUrl = invoice.getString("tax_ofd_url");
                    if (StringUtils.isNotEmpty(ofdUrl) || StringUtils.isNotEmpty(taxOfdUrl)) {
                        count += 1;
                    }
                    break;
                case "image_url":
                    // 如果存在一个图片，则计数器加1
                    String imageUrl = invoice.getString("image_url");
                    if (StringUtils.isNotEmpty(imageUrl)) {
                        count += 1;
                    }
                    break;
                case "xml_url":
                    // 存在xml或税局xml时计数器加1
                    String xmlUrl = invoice.getString("xml_url");
                    String taxXmlUrl = invoice.getString("tax_xml_url");
                    if (StringUtils.isNotEmpty(xmlUrl) || StringUtils.isNotEmpty(taxXmlUrl)) {
                        count += 1;
                    }
                    break;
                default: // 不处理其他类型的文件
                    break;
            }
        }
        return count;
    }

    /**
     * 将指定id发票的所选类型文件打包为zip并返回下载地址
     *
     * @param pkList 发票id
     * @param name 压缩包名称，为空时按发票类型和当前时间生成
     * @param types 所选文件类型
     * @return 下载地址，失败时为空字符串
     */
    public String getAllTypeInvoice(Object[] pkList, String name, String[] types) {
        //是否所有发票只有一个文件或者都是选择一样的文件类型
        boolean oneFileFlag = true; //每张发票最多只有1种所选类型的文件
        // A single chosen type means every invoice yields at most one file, so files can be added
        // to the outer zip directly.
        boolean oneTypeFlag = false; //只选择了一个附件类型
        if (types != null && types.length > 0) {
            oneTypeFlag = types.length <= 1;
        }
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        // The naming rule and separator are organisation parameters. A missing separator falls
        // back to "_" and a missing rule to invoice number then invoice code.
        String nowinvoicenamerule = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "nowinvoicenamerule");
        String invoicenameseparator = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "invoicenameseparator");
        if (StringUtils.isEmpty(invoicenameseparator)) {
            invoicenameseparator = "_";
        }
        if (nowinvoicenamerule == null) {
            nowinvoicenamerule = "invoice_no,invoice_code";
        }
        String selectfields = "id,serial_no," + nowinvoicenamerule;
        // An empty (not null) rule queries no naming fields. Splitting it later yields one empty
        // item, which sends every invoice to the original-filename branch.
        if (StringUtils.isEmpty(nowinvoicenamerule)) {
            selectfields = "id,serial_no";
        }
        QFilter filter = new QFilter("id", "in", pkList);
        // Invoice rows supply the naming fields; their serial numbers are then used to find the
        // matching file rows in a second query.
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", selectfields, new QFilter[]{filter});
        String fileName;
        Map<String, DynamicObject> fileNameMap = new HashMap(collect.size());
        List<String> serialNoList = new ArrayList<>(collect.size());
        for (DynamicObject invoice : collect) {
            serialNoList.add(invoice.getString("serial_no"));
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        // Without chosen types all URL columns are read. getInvoiceFileCount is still called with
        // the types array, so callers pass a non-null array.
        String selectField = "serial_no,original_filename,pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url";
        //判断是否指定了下载的文件类型
        if (types != null && types.length > 0) {
            // 根据文件类型拼接字段
            selectField = getfield(types);
        }
        // 查询电子发票文件实体的数据
        DynamicObjectCollection obtainFileName = QueryServiceHelper.query("rim_invoice_file", selectField, new QFilter[]{serialFilter});
        for (DynamicObject fileNameAndUrl : obtainFileName) {
            String serialNo = fileNameAndUrl.getString("serial_no");
            int invoiceFileCount = getInvoiceFileCount(types, fileNameAndUrl);
            // One row with two or more of the chosen types clears oneFileFlag for the whole batch,
            // so every invoice is then packed as a nested zip unless only one type was chosen.
            if (invoiceFileCount > 1) {
                // 存在两种以上电子发票文件类型
                oneFileFlag = false;
            }
            if (fileNameAndUrl != null) {
                //用于下载当前选择的文件类型电子发票文件
                fileNameMap.put(serialNo, fileNameAndUrl);
            }
        }
        // When true, each invoice's stream is one file added under its own extension; when false,
        // each invoice's stream is itself a zip and is added as a nested .zip entry.
        boolean noZipFlag = oneFileFlag || oneTypeFlag;
        Map<String, Integer> fileNameIndexMap = new HashMap(collect.size());
        //文件命名规则中配置的字段
        String[] items = nowinvoicenamerule.split(",");
        List<String> itemList = new ArrayList(Arrays.asList(items));
        //判断所有发票的设置字段是否均为空 
        boolean isAllEmpty = true;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole archive is built in memory in baos and only uploaded after this block, so its
        // size is bounded by memory.
        try (ZipOutputStream zos = new ZipOutputStream(baos);) {
            for (DynamicObject invoice : collect) {
                String serialNo = invoice.getString("serial_no");
                for (String field : itemList) {
                    //未配置命名字段时使用原始文件名
                    if (itemList.size() == 1 && StringUtils.isEmpty(field)) {
                        isAllEmpty = true;
                        break;
                    }
                    // The scan stops at the first non-empty naming field; one such value is enough
                    // to name by the rule.
                    String val = invoice.getString(field);
                    if (!StringUtils.isEmpty(val)) {
                        isAllEmpty = false;
                        break;
                    }
                }
                StringBuilder fileNameSb = new StringBuilder();
                //按配置的命名字段拼接发票文件名
                if (!isAllEmpty) {
                    for (int i = 0; i < itemList.size(); i++) {
                        Object val = invoice.get(itemList.get(i));
                        String fieldvalue = "";
                        // Dates go through DateUtils.format and decimals keep two places, e.g.
                        // 1234.5 becomes "1234.50". Empty values are skipped, so no doubled
                        // separators appear.
                        if (val instanceof Date) {
                            fieldvalue = DateUtils.format((Date) val);
                        } else if (val instanceof BigDecimal) {
                            DecimalFormat decimalFormat = new DecimalFormat("#.00");
                            fieldvalue = decimalFormat.format(val);
                        } else if (val != null) {
                            fieldvalue = val.toString();
                        }
                        if (StringUtils.isNotEmpty(fieldvalue)) {
                            if (fileNameSb.length() > 0) {
                                fileNameSb.append(invoicenameseparator);
                            }
                            fileNameSb.append(fieldvalue);
                        }
                    }
                } else {
                    //获取流水号对应的原始文件名作为发票文件名 
                    DynamicObject fileNameAndUrl = fileNameMap.get(serialNo);
                    if (fileNameAndUrl != null) {
                        String orginalname = fileNameAndUrl.getString("original_filename");
                        if (StringUtils.isNotEmpty(orginalname)) {
                            fileNameSb.append(FilenameUtils.removeExtension(orginalname));
                        }
                    }
                }
                // When neither the rule nor the original file name gives anything, the serial
                // number is the name.
                if (fileNameSb.length() < 1) {
                    fileNameSb.append(serialNo);
                }
                //文件名重复时追加序号
                fileName = fileNameSb.toString();
                // A repeated name gets the separator and a running number, counted from the base
                // name. Three invoices named "A" with separator "_" become "A", "A_2" and "A_3".
                Integer index = fileNameIndexMap.get(fileName);
                if (index == null) {
                    index = 1;
                } else {
                    index++;
                    fileNameSb.append(invoicenameseparator).append(index);
                }
                fileNameIndexMap.put(fileName, index);
                String finalName = fileNameSb.toString();
                // 下载文件，返回 InputStream 对象
                InputStream downloadStream = downloadService.downloadAllTypeInvoiceInputStream(serialNo, finalName, fileNameMap.get(serialNo), noZipFlag);
                if (downloadStream != null) {
                    // 单一文件时直接按原后缀添加到zip
                    if (noZipFlag) {
                        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileNameMap.get(serialNo));
                        // The extension comes from the first non-empty URL in the order pdf, ofd,
                        // image, xml. The row only holds the fields queried for the chosen types.
                        String suffix = getFileType(fileMap);
                        LOGGER.info("{}文件后缀为：{}", serialNo, suffix);
                        // 添加文件到 ZIP
                        downloadService.addZipEntry(zos, finalName + "." + suffix, downloadStream);
                    } else {
                        //如果是多种类型 需要和其他文件一起打包    
                        downloadService.addZipEntry(zos, finalName + ".zip", downloadStream);
                    }
                }
            }
        } catch (Exception e) {
            // A message exception is rethrown with its text to the caller. Any other error is only
            // logged, and whatever was already written to the zip is still uploaded below.
            LOGGER.error("downloadAllFile IOException:", e);
            if (e instanceof MsgException) {
                throw new MsgException(e.getMessage());
            }
        }
        //压缩包上传
        String url = null;
        if (StringUtils.isBlank(name)) {
            // 根据发票类型生成压缩包名称
            Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
            // With no name given, the zip is named after the invoice type from the form's custom
            // parameter "invoicetype", plus the current time. That parameter must hold a value
            // that parses as a long.
            name = InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(String.valueOf(invoiceType))).getName();

            String format = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            try (InputStream in = new ByteArrayInputStream(baos.toByteArray())) {
                // The zip is stored in the temporary file cache. getZipFileCountFromUrl later
                // reads it back from the same cache by this URL.
                url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + format + ".zip", in, 5000);
            } catch (Exception e) {
                LOGGER.info("downloadAllFile-download exception:{}", e);
            }
        } else {
            InvoiceFileDownloadService invoiceFileDownloadService = new InvoiceFileDownloadService();
            // A caller-supplied name is uploaded through InvoiceFileDownloadService instead of the
            // temporary cache.
            url = invoiceFileDownloadService.upload(name + ".zip", baos.toByteArray());
        }
        if (StringUtils.isNotEmpty(url)) {
            return url;
        }
        // A failed save or upload leaves url null or empty, and callers receive an empty string,
        // never null.
        return "";
    }

    /**
     * Picks the first non-empty URL, checking own then tax URL for pdf, ofd and xml, and image
     * alone. It returns the left part of the pair FileUtils.getFileContent gives for that URL,
     * which is used as the entry's extension.
     */
    private String getFileType(Map<String, Object> fileMap) {
        String pdfurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"pdf_url", "tax_pdf_url"});
        String orfurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"ofd_url", "tax_ofd_url"});
        String imageurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"image_url"});
        String xmleurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"xml_url", "tax_xml_url"});

        // 从左到右遍历，找到第一个不为空的URL
        Optional<String> firstNonEmpty = Arrays.asList(pdfurl, orfurl, imageurl, xmleurl).stream()
                .filter(s -> s!= null && !s.isEmpty())
                .findFirst();
        if (firstNonEmpty.isPresent()) {
            String trueUrl = firstNonEmpty.get();
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(trueUrl);
            return fileContent.getLeft();
        }
        // With no URL at all the suffix is null, so the entry name ends in ".null".
        return null;
    }

}
