package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.impl.ExpenseRelationServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsViewInvoiceServiceAdapter;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.downloadcenter.AttachFileDownloadService;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;

public class FpzsViewInvoicesPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    private static Log LOGGER = LogFactory.getLog(FpzsViewInvoicesPlugin.class);
    /**
     * Static, so a value written while one page's layout is built is visible to every other
     * instance of the plugin; createGroupPanel sets it to the prefixed view index of the first
     * card in group 1.
     */
    private static String defaultTypeId;
    /**
     * Page-cache key, always suffixed with the page id, under which one JSON object maps each raw
     * view index to its document JSON; insertDataToCache writes it and getExpenseCacheData reads
     * it.
     */
    private static final String INVOICES_CACHE_KEY = "viewdata";
    private static final String CUSTOM_PARAMS_CACHE_KEY = "customParams";
    private static final String INVOICE_IMAGEAP = "invoice_imageap";
    private static final String COVER_IMAGEAP = "cover_imageap";
    private static final String KEY_TYPE_TREE = "treeviewap";
    private static final String TABAP = "tabap";
    /**
     * Tab key; together with the Invoice suffix it also names the thumbnail navigation array
     * inside the indexList cache entry, giving image_tabInvoice.
     */
    private static final String IMAGE_TAB = "image_tab";
    /**
     * Child key of the file buttons inside each mixture card row; the _v variant below is the
     * matching button of the single-document panel.
     */
    private static final String CREATE_IMAGE_FILE = "create_image_file";
    private static final String CREATE_IMAGE_FILE_V = "create_image_file_v";
    /**
     * setValueToUrlMap and isShowSnapshotImg test operation names with contains, so both this key
     * and its _v variant select the original-file branch.
     */
    private static String VIEW_ORIGINAL_FILE = "view_original_file";
    private static String VIEW_ORIGINAL_FILE_V = "view_original_file_v";
    private static String SHOW_SALESLIST_V = "v_show_saleslist";
    private static String SHOW_IMAGE_V = "v_show_image";
    private static String DOWNLOAD_INVOICE_FILE = "download_invoice_file";
    private static String DOWN_ATTACH_FILE = "down_attach_file";
    private static String DOWNLOAD_INVOICE_MULFILE = "download_invoice_mulfile";
    private static String DOWNLOAD_INVOICE_VOUCHER = "download_invoice_voucher";
    private static String DOWNLOAD_ALL_FILE = "download_all_file";
    /**
     * Prefix of the single-panel field keys, so v_serial_no is the field that holds the currently
     * shown view index.
     */
    private static String PERFIX_SINGLE = "v_";
    /**
     * Same contains-matching applies here: view_snapshot_file_v also counts as a snapshot
     * operation.
     */
    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
    private static String VIEW_SNAPSHOT_FILE_V = "view_snapshot_file_v";
    /**
     * Tab key of the list tab; with the Invoice suffix it names the list navigation array inside
     * the indexList cache entry.
     */
    private static final String LIST_TAB = "list_tab";
    private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";
    private static final String ATTACH_ENTRYENTITY = "attach_entryentity";
    private static final String TITLE_LABELAP = "title_labelap";
    private static final String CAHCE_CUSTOM_PARAM = "cahce_custom_param";
    private static final String CURRENT_SERIAL_NO = "current_serial_no";
    /**
     * Page-cache key, suffixed with the page id, of a JSON object that maps a relationId to the
     * attachments grouped under it; getAttachCacheData looks it up with an invoice serial number.
     */
    private static final String INVOICE_ATTACH_CACHE_KEY = "invoice_attach";
    private static final String TREE_NODE_CACHE_KEY = "tree_nodeid";
    /**
     * Exactly two characters long: invoiceRowClick and tabSelected cut control keys at fixed
     * offsets, so a longer prefix would shift the bill index and view index parts.
     */
    private static final String PERFIX_IMAGE = "1_";
    private static final String PERFIX_LIST = "2_";
    /**
     * The four display flags are sent to the front-end preview control as displayFlag;
     * setValueToUrlMap chooses among them.
     */
    private static final String DISPLAY_FLAG_SHOWIMAGE = "showImage";
    private static final String DISPLAY_FLAG_CUTEIMAGE = "cuteImage";
    private static final String DISPLAY_FLAG_MARKIMAGE = "markImage";
    private static final String DISPLAY_FLAG_SHOWOTHER = "showOther";
    /**
     * Followed by a number from 1 to 19, names a field row of the single panel; the mixture prefix
     * below does the same for child panels of a card row.
     */
    private static final String SINGLE_FLEX_PERFIX = "k_flex_";
    private static final String MIXTURE_FLEX_PERFIX = "f_flex_";
    /**
     * Exclusive upper bound of the field-row loops, so rows 1 to 19 can be shown or hidden.
     */
    private static final int FIELD_FLEX_MAX_INDEX = 20;
    /**
     * First bill index; bill indexes are put into control keys and read back as exactly four
     * characters, which holds for values from 1001 up to 9999.
     */
    private static final int INDEX_START = 1001;
    /**
     * The next five keys serve both as page-cache keys for running totals and as control keys of
     * the summary fields that initView fills.
     */
    private static final String KEY_TOTAL_TAX_AMOUNT = "total_tax_amount";
    private static final String KEY_INVOICE_TOTAL_AMOUNT = "invoice_total_amount";
    private static final String KEY_INVOICE_COUNT = "invoice_count";
    private static final String KEY_ATTACH_COUNT = "attach_count";
    private static final String KEY_COVER_COUNT = "cover_count";
    /**
     * Holds the prefixed view index of the first document laid out; because it is read back before
     * being set, only the first bill contributing a document decides it.
     */
    private static final String FIRST_SERIAL_NO = "first_serial_no";
    /**
     * Set to 1 once any bill has overseas invoices, and never cleared afterwards.
     */
    private static final String KEY_EXIST_OVERSEA = "exist_oversea";
    private static final String KEY_MULTI_CURRENCY = "multi_currency";

    @Override
    public void initialize() {
    }

    /**
     * Attaches listeners to the static controls only; cards created at runtime receive their click
     * listener in onGetControl instead.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab1 = this.getView().getControl(TABAP);
        tab1.addTabSelectListener(this);

        // Hyperlink fields inside the mixture card rows arrive at hyperLinkClick.
        EntryGrid entryGrid = getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        entryGrid.addHyperClickListener(this);

        // Every key listed here is dispatched by click, which compares the source control's key.
        addClickListeners("show_saleslist", "show_image",
                CREATE_IMAGE_FILE_V,
                VIEW_ORIGINAL_FILE_V,
                VIEW_SNAPSHOT_FILE_V,
                SHOW_SALESLIST_V,
                SHOW_IMAGE_V,
                DOWNLOAD_INVOICE_FILE,
                DOWNLOAD_ALL_FILE,
                DOWNLOAD_INVOICE_VOUCHER,
                DOWN_ATTACH_FILE
        );
        // Rows of the single panel's attachment grid open the attachment's original file through
        // entryRowClick.
        EntryGrid attachEntryGrid = getView().getControl(ATTACH_ENTRYENTITY);
        attachEntryGrid.addRowClickListener(this);
    }

    /**
     * 加载完毕，
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the sales-list area before selection so the preview area is what shows first.
        getView().setVisible(Boolean.FALSE, "saleslist_flex");
        // initView depends on the page-cache entries that loadCustomControlMetas wrote for this
        // page; without them every count is zero and only a notice is shown.
        initView();
    }

    /**
     * 设置布局
     *
     * @param e 加载自定义控件的数据源
     */
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {

        // The page id comes from the show parameter, and every cache write during layout goes
        // through a PageCache built from it.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String pageId = showParameter.getPageId();
        Map<String, Object> customParams = showParameter.getCustomParams();
        LOGGER.info("查看发票参数{}", JSONObject.toJSONString(customParams));
        String eventCode = (String) customParams.get("eventCode");
        String expenseId = (String) customParams.get("expenseId");
        String expenseNum = (String) customParams.get("expenseNum");
        String resource = (String) customParams.get("resource");
        String bussinSysCode = (String) customParams.get("bussinSysCode");
        // A non-blank business system code takes the place of resource.
        if (StringUtils.isNotBlank(bussinSysCode)) {
            resource = bussinSysCode;
        }
        // billId is accepted as another name for expenseId, and serialNos below as another name
        // for serialList.
        if (StringUtils.isEmpty(expenseId)) {
            expenseId = (String) customParams.get("billId");
        }
        String entityId = (String) customParams.get("entityId");
        //需要查询的数据serialNo list
        List<Object> serialList = (List<Object>) customParams.get("serialList");
        if (CollectionUtils.isEmpty(serialList)) {
            serialList = (List<Object>) customParams.get("serialNos");
        }
        // A list of objects with expenseId and expenseNum requests several bills at once; each
        // becomes its own top-level panel.
        List<JSONObject> expenseIdList = (List<JSONObject>) customParams.get("expenseIdList");
        List<Object> attachList = (List<Object>) customParams.get("attachList");
        // An event code replaces every lookup parameter with the body cached under rim_event_code
        // plus the code; a missing body means the code has expired, and no layout is built.
        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("eventCode已失效", "FpzsViewInvoicesPlugin_0", "imc-rim-formplugin"));
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            expenseId = bodyJson.getString("billId");
            resource = FpzsCommonService.getResource(bodyJson);
            entityId = bodyJson.getString("billType");
            // The cached body's lists replace those of the request even when the request also gave
            // them.
            serialList = bodyJson.getJSONArray("serialList");
            attachList = bodyJson.getJSONArray("attachList");
            expenseIdList = (List<JSONObject>) bodyJson.get("expenseIdList");
            expenseNum = bodyJson.getString("expenseNum");
        }
        if (StringUtils.isBlank(expenseId) && CollectionUtils.isEmpty(serialList)
                && CollectionUtils.isEmpty(expenseIdList)
                && CollectionUtils.isEmpty(attachList)) {
            //无查询条件时不构建自定义控件，提示在initView中处理
            return;
        }
        // Two root panels collect one collapsible panel per bill, one for the thumbnail tab and
        // one for the list tab; only their items are handed to the form.
        FlexPanelAp rootImgPanelAp = new FlexPanelAp();
        rootImgPanelAp.setKey("typeflexpanel_img_root");
        FlexPanelAp rootListPanelAp = new FlexPanelAp();
        rootListPanelAp.setKey("typeflexpanel_list_root");
        // Without a bill list the single bill gets index 1001; with a list each bill gets the next
        // number, e.g. three bills get 1001, 1002 and 1003, and that number becomes part of every
        // card key of the bill.
        int index = INDEX_START;
        if (CollectionUtils.isEmpty(expenseIdList)) {
            createRootMeuns(rootImgPanelAp, rootListPanelAp, expenseId, expenseNum, resource, entityId, serialList, customParams, pageId, index, attachList);
        } else {
            for (JSONObject expense : expenseIdList) {
                String expenseId2 = expense.getString("expenseId");
                String expenseNum2 = expense.getString("expenseNum");
                // The same serialList and attachList are passed unchanged for every bill in the
                // list.
                createRootMeuns(rootImgPanelAp, rootListPanelAp, expenseId2, expenseNum2, resource, entityId, serialList, customParams, pageId, index, attachList);
                index++;
            }
        }
        //根folder的下级可以是多个分类的组，也就是typegroup
        Map<String, Object> mapHead = new HashMap<String, Object>();
        //可以是任意Key,可以与组件的key不一致
        mapHead.put("id", "image_flex");
        // createControl turns the metadata tree into a map; only its items list is placed under
        // the image_flex container, and likewise under list_flex below.
        mapHead.put("items", rootImgPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
        Map<String, Object> mapListHead = new HashMap<>();
        mapListHead.put("id", "list_flex");
        mapListHead.put("items", rootListPanelAp.createControl().get("items"));
        e.getItems().add(mapListHead);
    }

    /**
     * Loads one bill's documents, records them and running totals in the page cache, and appends
     * that bill's thumbnail and list panels to the two roots. A query that does not report success
     * adds nothing and leaves the cache untouched; a bill with no cover, invoice or attachment
     * adds no panel, although its totals are already added. Repeated calls accumulate: the merged
     * message, document map, totals, navigation order and first selection all build on what
     * earlier calls stored.
     */
    private void createRootMeuns(FlexPanelAp rootImgPanelAp, FlexPanelAp rootListPanelAp
            , String expenseId, String expenseNum, String resource, String entityId
            , List<Object> serialList, Map<String, Object> customParams, String pageId, int index, List<Object> attachList) {
        PageCache pageCache = new PageCache(pageId);
        ExpenseRelationServiceAdapter expenseRelationService = new ExpenseRelationServiceAdapter();
        JSONObject viewCustomParam = FpzsMainService.getViewCustomParam(customParams);
        JSONObject expenseMessage = expenseRelationService.queryExpenseMessage(expenseId, resource, entityId, serialList, viewCustomParam, pageId, attachList);
        if (!ResultContant.isSuccess(expenseMessage)) {
            return;
        }
        // The merged message is what downloadAllFile zips; it is stored before paper invoices are
        // grouped below, so it keeps one entry per invoice.
        pageCache.put("expenseMessage", mergeExpenseMessage(pageCache.get("expenseMessage"), expenseMessage));
        JSONObject expenseData = expenseMessage.getJSONObject("data");
        JSONArray coverArray = expenseData.getJSONArray("cover");
        JSONArray attachmentArray = expenseData.getJSONArray("attachment");
        JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
        JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
        JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
        JSONArray allInvoiceArray = expenseData.getJSONArray("allInvoice");
        // Totals are added before the emptiness check, so a bill without displayable documents
        // still counts.
        updateTotalData(expenseMessage, pageId);
        if (CollectionUtils.isEmpty(overSeaInvoiceArray) && CollectionUtils.isEmpty(coverArray)
                && CollectionUtils.isEmpty(electronicInvoiceArray) && CollectionUtils.isEmpty(paperInvoiceArray)
                && CollectionUtils.isEmpty(attachmentArray)) {
            return;
        }
        // The bill number is looked up only when the caller gave an id without a number, and
        // cached because downloadAllFile names its zip after it; a number given by the caller is
        // not cached, so the zip then gets a random name.
        if (StringUtils.isEmpty(expenseNum) && StringUtils.isNotEmpty(expenseId)) {
            expenseNum = expenseRelationService.queryExpenseNumByExpenseId(expenseId);
            pageCache.put("expenseNum", expenseNum);
        }
        // With no number at all, the panel title falls back to a localized word for bill, while
        // the cache gets a timestamp plus a random suffix that serves as the zip name.
        if (StringUtils.isEmpty(expenseNum)) {
            expenseNum = ResManager.loadKDString("单据", "FpzsViewInvoicesPlugin_1", "imc-rim-formplugin");
            pageCache.put("expenseNum", System.currentTimeMillis() + UUID.getRandom(3));
        }
        // Both bill panels share style1 (a top border, no right padding and a -20px left margin)
        // and show the bill number as title; the thumbnail panel opens expanded, the list panel
        // starts collapsed.
        FlexPanelAp imgPanelAp = new FlexPanelAp();
        imgPanelAp.setKey("typeflexpanel_img" + index);
        imgPanelAp.setCollapsible(true);
        imgPanelAp.setName(new LocaleString(expenseNum));
        imgPanelAp.setDirection("column");
        imgPanelAp.setAlignItems("stretch");
        imgPanelAp.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-20px");
        style1.setMargin(margin1);
        imgPanelAp.setStyle(style1);
        imgPanelAp.setOverflow("scroll");
        imgPanelAp.setCollapsible(true);
        imgPanelAp.setDefaultcollapse(false);
        FlexPanelAp listPanelAp = new FlexPanelAp();
        listPanelAp.setKey("typeflexpanel_list" + index);
        listPanelAp.setCollapsible(true);
        listPanelAp.setName(new LocaleString(expenseNum));
        listPanelAp.setDirection("column");
        listPanelAp.setAlignItems("stretch");
        listPanelAp.setGrow(0);
        listPanelAp.setStyle(style1);
        listPanelAp.setOverflow("scroll");
        listPanelAp.setDefaultcollapse(true);
        // Maps a group title to its card maps in insertion order: covers, domestic invoices,
        // overseas invoices, attachments; this order also decides group numbers and the navigation
        // order.
        Map<String, List<Map<String, String>>> imageGroupMap = new LinkedHashMap<>(8);
        Map<String, List<Map<String, String>>> listGroupMap = new LinkedHashMap<>(8);
        String imgSerialNo = pageCache.get(FIRST_SERIAL_NO);
        if (!CollectionUtils.isEmpty(coverArray)) {
            // Each group title carries its document count, e.g. two covers give a cover title
            // containing 2.
            String coverName = String.format(ResManager.loadKDString("封面(%s张)", "FpzsViewInvoicesPlugin_2", "imc-rim-formplugin"), coverArray.size());
            //下级元素树
            createMenus(imageGroupMap, coverArray, coverName, false, PERFIX_IMAGE, index);
            createMenus(listGroupMap, coverArray, coverName, false, PERFIX_LIST, index);
            insertDataToCache(coverArray, pageId);
            if (StringUtils.isEmpty(imgSerialNo)) {
                imgSerialNo = coverArray.getJSONObject(0).getString("viewIndex");
            }
        }
        // Electronic and paper invoices form one domestic group; both are stored in the document
        // map one by one before paper invoices sharing a picture are merged, so the comma-joined
        // ids of a merged card can still be looked up singly.
        if (!CollectionUtils.isEmpty(electronicInvoiceArray) || !CollectionUtils.isEmpty(paperInvoiceArray)) {
            // The title counts invoices before merging: 3 electronic and 4 paper invoices give 7
            // even if some paper cards are merged into one.
            String invoiceName = String.format(ResManager.loadKDString("国内发票(%s张)", "FpzsViewInvoicesPlugin_3", "imc-rim-formplugin"), electronicInvoiceArray.size() + paperInvoiceArray.size());
            insertDataToCache(electronicInvoiceArray, pageId);
            insertDataToCache(paperInvoiceArray, pageId);
            JSONArray paperInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(paperInvoiceArray);
            // Merged paper cards are appended after the electronic ones, which changes the array
            // inside expenseData; the cached message was serialized earlier and keeps the unmerged
            // lists.
            electronicInvoiceArray.addAll(paperInvoiceArrayGroup);
            createMenus(imageGroupMap, electronicInvoiceArray, invoiceName, true, PERFIX_IMAGE, index);
            createMenus(listGroupMap, electronicInvoiceArray, invoiceName, true, PERFIX_LIST, index);
            if (StringUtils.isEmpty(imgSerialNo)) {
                imgSerialNo = electronicInvoiceArray.getJSONObject(0).getString("viewIndex");
            }
        }
        if (!CollectionUtils.isEmpty(overSeaInvoiceArray)) {
            // Overseas invoices are merged the same way, but the title counts them before merging
            // and the document map receives the unmerged entries.
            JSONArray overSeaInvoiceArrayGroup = paperInvoiceGroupByLocalUrl(overSeaInvoiceArray);
            String overSeaName = String.format(ResManager.loadKDString("海外发票(%s张)", "FpzsViewInvoicesPlugin_4", "imc-rim-formplugin"), overSeaInvoiceArray.size());
            createMenus(imageGroupMap, overSeaInvoiceArrayGroup, overSeaName, true, PERFIX_IMAGE, index);
            createMenus(listGroupMap, overSeaInvoiceArrayGroup, overSeaName, true, PERFIX_LIST, index);
            insertDataToCache(overSeaInvoiceArray, pageId);
            if (StringUtils.isEmpty(imgSerialNo)) {
                imgSerialNo = overSeaInvoiceArrayGroup.getJSONObject(0).getString("viewIndex");
            }
        }
        //附件
        if (!CollectionUtils.isEmpty(attachmentArray)) {
            String attachName = String.format(ResManager.loadKDString("附件(%s张)", "FpzsViewInvoicesPlugin_5", "imc-rim-formplugin"), attachmentArray.size());
            createMenus(imageGroupMap, attachmentArray, attachName, false, PERFIX_IMAGE, index);
            createMenus(listGroupMap, attachmentArray, attachName, false, PERFIX_LIST, index);
            // Attachments that carry a relationId are grouped under it, so an invoice panel can
            // list its related attachments.
            attachGroupFpSerialNo(attachmentArray, pageId);
            insertDataToCache(attachmentArray, pageId);
            if (StringUtils.isEmpty(imgSerialNo)) {
                imgSerialNo = attachmentArray.getJSONObject(0).getString("viewIndex");
            }
        }

        if (StringUtils.isNotEmpty(imgSerialNo)) {
            pageCache.put(FIRST_SERIAL_NO, imgSerialNo);
        }

        // Thumbnail groups are numbered from 1 within the bill; the same loop records each card's
        // prefixed view index, which gives the order that prev/next navigation walks.
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = imageGroupMap.entrySet().iterator();
        int num = 0;
        JSONArray imageIndexList = new JSONArray(16);
        while (iterator.hasNext()) {
            num++;
            Map.Entry<String, List<Map<String, String>>> entry = iterator.next();
            List<Map<String, String>> invoiceList = entry.getValue();
            FlexPanelAp taxArchivesGroup = createGroupPanel(num, index, entry.getKey(), invoiceList);
            imgPanelAp.getItems().add(taxArchivesGroup);
            for (Map<String, String> invoiceMap : invoiceList) {
                imageIndexList.add(invoiceMap.get("viewIndex"));
            }
        }
        rootImgPanelAp.getItems().add(imgPanelAp);

        // 列表布局
        int num2 = 10000;
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator2 = listGroupMap.entrySet().iterator();
        JSONArray listIndexList = new JSONArray();
        while (iterator2.hasNext()) {
            num2++;
            Map.Entry<String, List<Map<String, String>>> entry2 = iterator2.next();
            List<Map<String, String>> invoiceList = entry2.getValue();
            FlexPanelAp taxArchivesGroup2 = createListGroupPanel(num2, index, entry2.getKey(), invoiceList, pageId);
            listPanelAp.getItems().add(taxArchivesGroup2);
            for (Map<String, String> invoiceMap : invoiceList) {
                listIndexList.add(invoiceMap.get("viewIndex"));
            }
        }
        // Orders cached by earlier bills are put in front of this bill's, so navigation follows
        // bill order, e.g. all cards of bill 1001 before those of bill 1002.
        String indexListCache = pageCache.get("indexList");
        if (StringUtils.isNotEmpty(indexListCache)) {
            JSONObject cachedIndexList = JSONObject.parseObject(indexListCache);
            imageIndexList.addAll(0, cachedIndexList.getJSONArray(IMAGE_TAB + "Invoice"));
            listIndexList.addAll(0, cachedIndexList.getJSONArray(LIST_TAB + "Invoice"));
        }
        JSONObject indexList = new JSONObject();
        indexList.put(IMAGE_TAB + "Invoice", imageIndexList);
        indexList.put(LIST_TAB + "Invoice", listIndexList);
        // indexList is rewritten as a whole, holding both the image_tabInvoice and list_tabInvoice
        // arrays.
        pageCache.put("indexList", indexList.toJSONString());

        // invoiceSize counts thumbnail cards of all bills so far, a merged card counting once;
        // showImg offers prev/next buttons only when it exceeds 1.
        pageCache.put("invoiceSize", String.valueOf(imageIndexList.size()));
        rootListPanelAp.getItems().add(listPanelAp);
    }

    /**
     * Returns the JSON text to cache: the first message as given, or the cached one with the new
     * message's attachment and three invoice lists appended. Other fields, including covers and
     * the totals, stay as in the first message; lists that are empty in the new message are
     * skipped, and a list missing from the cached data is created before appending.
     */
    private String mergeExpenseMessage(String cached, JSONObject expenseMessage) {
        if (StringUtils.isEmpty(cached)) {
            return expenseMessage.toJSONString();
        }
        JSONObject merged = JSONObject.parseObject(cached);
        JSONObject mergedData = merged.getJSONObject("data");
        JSONObject data = expenseMessage.getJSONObject("data");
        for (String name : new String[]{"attachment", "electronicInvoice", "paperInvoice", "overSeaInvoice"}) {
            JSONArray array = data.getJSONArray(name);
            if (CollectionUtils.isEmpty(array)) {
                continue;
            }
            JSONArray mergedArray = mergedData.getJSONArray(name);
            if (mergedArray == null) {
                mergedArray = new JSONArray();
                mergedData.put(name, mergedArray);
            }
            mergedArray.addAll(array);
        }
        return merged.toJSONString();
    }

    /**
     * Adds each document to the page's document map under its raw view index, parsing and
     * rewriting the whole map on every call; a repeated view index replaces the earlier document,
     * and an empty or null array leaves the cache untouched.
     */
    private void insertDataToCache(JSONArray array, String pageId) {
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        PageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(INVOICES_CACHE_KEY + pageId);
        JSONObject invoiceMap = null;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceMap = JSONObject.parseObject(cache);
        } else {
            invoiceMap = new JSONObject();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject electronic = array.getJSONObject(i);
            invoiceMap.put(electronic.getString("viewIndex"), electronic);
        }
        pageCache.put(INVOICES_CACHE_KEY + pageId, SerializationUtils.toJsonString(invoiceMap));
    }

    /**
     * 设置页面统计金额
     *
     * @param expenseMessage
     */
    private void updateTotalData(JSONObject expenseMessage, String pageId) {
        // Adds one bill's amounts and counts to the values already cached for the page and writes
        // the sums back, so after three bills the cache holds the total of all three; e.g. a
        // cached tax of 10.00 plus a new 5.50 stores 15.50 through BigDecimalUtil.format.
        PageCache pageCache = new PageCache(pageId);
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        int attachmentCount = 0;
        int coverCount = 0;
        String totalTaxAmountCache = pageCache.get(KEY_TOTAL_TAX_AMOUNT);
        String totalAmountCache = pageCache.get(KEY_INVOICE_TOTAL_AMOUNT);
        String invoiceCountCache = pageCache.get(KEY_INVOICE_COUNT);
        String attachmentCountCache = pageCache.get(KEY_ATTACH_COUNT);
        String coverCountCache = pageCache.get(KEY_COVER_COUNT);
        if (StringUtils.isNotEmpty(totalTaxAmountCache)) {
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(totalTaxAmountCache));
        }
        if (StringUtils.isNotEmpty(totalAmountCache)) {
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(totalAmountCache));
        }
        if (StringUtils.isNotEmpty(invoiceCountCache)) {
            invoiceCount += Integer.parseInt(invoiceCountCache);
        }
        if (StringUtils.isNotEmpty(attachmentCountCache)) {
            attachmentCount += Integer.parseInt(attachmentCountCache);
        }
        if (StringUtils.isNotEmpty(coverCountCache)) {
            coverCount += Integer.parseInt(coverCountCache);
        }
        // The query result is expected to carry all five totals; a missing count would reach the
        // int addition as null.
        totalTaxAmount = totalTaxAmount.add(expenseMessage.getBigDecimal("totalTaxAmount"));
        totalAmount = totalAmount.add(expenseMessage.getBigDecimal("totalAmount"));
        invoiceCount += expenseMessage.getInteger("invoiceCount");
        attachmentCount += expenseMessage.getInteger("attachmentCount");
        coverCount += expenseMessage.getInteger("coverCount");
        pageCache.put(KEY_TOTAL_TAX_AMOUNT, BigDecimalUtil.format(totalTaxAmount));
        pageCache.put(KEY_INVOICE_TOTAL_AMOUNT, BigDecimalUtil.format(totalAmount));
        pageCache.put(KEY_INVOICE_COUNT, String.valueOf(invoiceCount));
        pageCache.put(KEY_ATTACH_COUNT, String.valueOf(attachmentCount));
        pageCache.put(KEY_COVER_COUNT, String.valueOf(coverCount));

        //海外发票存在标识
        JSONObject data = expenseMessage.getJSONObject("data");
        JSONArray overSeaInvoice = data.getJSONArray("overSeaInvoice");
        // The flag is only ever set, so a single bill with overseas invoices hides the related
        // summary fields for the whole page.
        if (overSeaInvoice != null && overSeaInvoice.size() > 0) {
            pageCache.put(KEY_EXIST_OVERSEA, "1");
        }
        JSONArray allInvoice = data.getJSONArray("allInvoice");
        Set<Long> currencyIds = new HashSet<>();
        // Currency ids accumulate across bills in the cache as a JSON array of longs.
        String currencyIdsCache = pageCache.get("currency_ids");
        if (StringUtils.isNotEmpty(currencyIdsCache)) {
            currencyIds.addAll(JSONArray.parseArray(currencyIdsCache, Long.class));
        }
        if (allInvoice != null) {
            for (Object invoiceObj : allInvoice) {
                JSONObject invoice = (JSONObject) invoiceObj;
                String invoiceType = invoice.getString("invoiceType");
                // Invoice types that carry no currency of their own, by numeric type or by type
                // code, count as the currency held in CurrencyUtils.FpzsMainService_100_id; all
                // others contribute their own currencyId.
                if (!InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) &&
                        !InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType)) {
                    currencyIds.add(CurrencyUtils.FpzsMainService_100_id);
                } else {
                    currencyIds.add(invoice.getLong("currencyId"));
                }
            }
        }
        pageCache.put("currency_ids", JSONArray.toJSONString(currencyIds));
        LOGGER.info("查看多张发票的币别id:{}", currencyIds);
        // More than one distinct currency sets the multi-currency flag that initView uses to hide
        // the amount panels; a single currency removes it again.
        if (currencyIds.size() > 1) {
            pageCache.put(KEY_MULTI_CURRENCY, "1");
        } else {
            pageCache.remove(KEY_MULTI_CURRENCY);
        }
        // With exactly one currency the totals are rewritten with that currency's amount
        // precision, replacing the text written above; an empty set, when no invoice is present,
        // keeps the BigDecimalUtil.format text.
        if (currencyIds.size() == 1) {
            Long currencyId = currencyIds.iterator().next();
            //总税额/总金额需要按照币别精度取值
            int precision = CurrencyUtils.getAmtPrecision(currencyId);
            String format = CurrencyUtils.getFormatByPrecision(precision);
            pageCache.put(KEY_TOTAL_TAX_AMOUNT, DynamicObjectUtil.fieldToString(totalTaxAmount, format));
            pageCache.put(KEY_INVOICE_TOTAL_AMOUNT, DynamicObjectUtil.fieldToString(totalAmount, format));
        }
    }

    /**
     * 初始化页面数据
     */
    private void initView() {
        // Resolves the same parameters as loadCustomControlMetas only to report a missing or
        // expired request, then fills the summary from the page cache and selects the first
        // document. The figures come from entries createRootMeuns wrote; when every count is 0,
        // because queries failed or found nothing, the form asks for documents to be imported
        // first.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String eventCode = (String) customParams.get("eventCode");
        String expenseId = (String) customParams.get("expenseId");
        String expenseNum = (String) customParams.get("expenseNum");
        String resource = (String) customParams.get("resource");
        if (StringUtils.isEmpty(expenseId)) {
            expenseId = (String) customParams.get("billId");
        }
        String entityId = (String) customParams.get("entityId");
        List<Object> serialList = (List<Object>) customParams.get("serialList");
        if (CollectionUtils.isEmpty(serialList)) {
            serialList = (List<Object>) customParams.get("serialNos");
        }
        List<JSONObject> expenseIdList = (List<JSONObject>) customParams.get("expenseIdList");
        List<Object> attachList = (List<Object>) customParams.get("attachList");
        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("eventCode已失效", "FpzsViewInvoicesPlugin_0", "imc-rim-formplugin"));
                return;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            expenseId = bodyJson.getString("billId");
            resource = bodyJson.getString("resource");
            entityId = bodyJson.getString("billType");
            serialList = bodyJson.getJSONArray("serialList");
            attachList = bodyJson.getJSONArray("attachList");
            expenseIdList = (List<JSONObject>) bodyJson.get("expenseIdList");
            expenseNum = bodyJson.getString("expenseNum");
        }

        // No id, serial list, bill list or attachment list means loadCustomControlMetas built
        // nothing, so the message is shown here and the single panel hidden.
        if (StringUtils.isBlank(expenseId) && CollectionUtils.isEmpty(serialList)
                && CollectionUtils.isEmpty(expenseIdList)
                && CollectionUtils.isEmpty(attachList)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请传入报销单ID或发票流水号", "FpzsViewInvoicesPlugin_6", "imc-rim-formplugin"));
            this.getView().setVisible(false, "flex_single");
            return;
        }
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        int invoiceCount = 0;
        int attachmentCount = 0;
        int coverCount = 0;
        String totalTaxAmountCache = getPageCache().get(KEY_TOTAL_TAX_AMOUNT);
        String totalAmountCache = getPageCache().get(KEY_INVOICE_TOTAL_AMOUNT);
        String invoiceCountCache = getPageCache().get(KEY_INVOICE_COUNT);
        String attachmentCountCache = getPageCache().get(KEY_ATTACH_COUNT);
        String coverCountCache = getPageCache().get(KEY_COVER_COUNT);
        String existOverseaCache = getPageCache().get(KEY_EXIST_OVERSEA);
        String multiCurrencyCache = getPageCache().get(KEY_MULTI_CURRENCY);

        if (StringUtils.isNotEmpty(totalTaxAmountCache)) {
            // Here the cached text replaces zero instead of being added to, since the cache
            // already holds the sums over all bills.
            totalTaxAmount = BigDecimalUtil.transDecimal(totalTaxAmountCache);
        }
        if (StringUtils.isNotEmpty(totalAmountCache)) {
            totalAmount = BigDecimalUtil.transDecimal(totalAmountCache);
        }
        if (StringUtils.isNotEmpty(invoiceCountCache)) {
            invoiceCount = Integer.parseInt(invoiceCountCache);
        }
        if (StringUtils.isNotEmpty(attachmentCountCache)) {
            attachmentCount = Integer.parseInt(attachmentCountCache);
        }
        if (StringUtils.isNotEmpty(coverCountCache)) {
            coverCount = Integer.parseInt(coverCountCache);
        }
        if (invoiceCount == 0 && attachmentCount == 0 && coverCount == 0) {
            this.getView().setVisible(false, "flex_single");
            this.getView().showErrorNotification(ResManager.loadKDString("请先导入发票再操作", "FpzsViewInvoicesPlugin_7", "imc-rim-formplugin"));
            return;
        }
        if ("1".equals(existOverseaCache)) {
            //隐藏部分统计字段
            this.getView().setVisible(false, "labelap13", "labelap132");
        }
        // Mixed currencies hide the two amount panels, since the summed totals then span
        // currencies.
        if ("1".equals(multiCurrencyCache)) {
            this.getView().setVisible(false, "flexpanelap4", "flexpanelap5");
        }
        // The scale of the cached text drives the field precision, e.g. 15.50 has scale 2, so each
        // field is set to two decimals before its value is written.
        int taxScale = totalTaxAmount.scale();
        int amountScale = totalAmount.scale();
        //字段精度设置
        CurrencyUtils.modifyScaleDynamically(this, KEY_TOTAL_TAX_AMOUNT, taxScale);
        CurrencyUtils.modifyScaleDynamically(this, KEY_INVOICE_TOTAL_AMOUNT, amountScale);

        getModel().setValue(KEY_TOTAL_TAX_AMOUNT, totalTaxAmount);
        getModel().setValue(KEY_INVOICE_TOTAL_AMOUNT, totalAmount);
        Label invoiceCountLabel = this.getControl(KEY_INVOICE_COUNT);
        invoiceCountLabel.setText(String.valueOf(invoiceCount));

        Label attachCountLabel = this.getControl(KEY_ATTACH_COUNT);
        attachCountLabel.setText(String.valueOf(attachmentCount));

        // The first selection is taken to belong to bill index 1001, matching the keys that
        // createRootMeuns builds for the first bill.
        String imgSerialNo = getPageCache().get(FIRST_SERIAL_NO);
        setImageStyle(imgSerialNo, PERFIX_IMAGE, String.valueOf(INDEX_START));
        showInvoiceInfo(imgSerialNo, PERFIX_IMAGE);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Each tab keeps its own selection: the selected card key is cached per prefix, so
        // switching tabs reopens the card last chosen in that tab; with no selection yet only
        // currentTab is recorded.
        String tabKey = tabSelectEvent.getTabKey();
        String serialNo = "";
        String index = "";
        String perfix = PERFIX_IMAGE;
        if (IMAGE_TAB.equals(tabKey)) {
            serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_IMAGE);
        }
        if (LIST_TAB.equals(tabKey)) {
            serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_LIST);
        }
        // currentTab tells customEvent which navigation order to walk.
        getPageCache().put("currentTab", tabKey);
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        // Cached keys have the form typeflexpanel1_ plus prefix, bill index and view index; the
        // fixed offsets take them apart, e.g. typeflexpanel1_2_1001abc gives prefix 2_, index 1001
        // and view index abc.
        perfix = serialNo.substring(15, 17);
        index = serialNo.substring(17, 21);
        serialNo = serialNo.substring(21);
        setImageStyle(serialNo, perfix, index);
        this.getView().setVisible(Boolean.FALSE, "saleslist_flex");
        this.getView().setVisible(Boolean.TRUE, "invoice_flex_show");
        showInvoiceInfo(serialNo, perfix);
    }

    /**
     * 树形节点展开
     *
     * @param init
     * @param num
     */
    private void changeFlexPanel(int init, String num) {
        // Expands the group containers numbered from init to num inclusive, skipping numbers with
        // no control; an empty num does nothing and a non-numeric one throws
        // NumberFormatException.
        if (StringUtils.isEmpty(num)) {
            return;
        }
        int limit = Integer.parseInt(num);
        for (int i = init; i <= limit; i++) {
            Container imageFlex = this.getView().getControl("groupflexpanel" + i);
            if (imageFlex == null) {
                continue;
            }
            imageFlex.setCollapse(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        // Runs card selection first, so a click on a generated card updates the single panel and
        // its v_serial_no value before the button dispatch below reads it.
        String key = ((Control) evt.getSource()).getKey();
        invoiceRowClick(((Control) evt.getSource()));
        // v_serial_no holds the raw view index set by showSingleInfo, not the serial number; the
        // invoice downloads convert it through getInvoiceSerialNo.
        String serialNo = (String) this.getModel().getValue(PERFIX_SINGLE + "serial_no");
        if (VIEW_ORIGINAL_FILE_V.equals(key) || VIEW_SNAPSHOT_FILE_V.equals(key)) {
            showSingleImg(key, serialNo);
        } else if (CREATE_IMAGE_FILE_V.equals(key)) {
            createImgFile(0, null, serialNo);
        } else if (StringUtils.equals(SHOW_SALESLIST_V, key)) {
            InvoiceSalesListService.clickChange("show_saleslist", this.getView(), PERFIX_SINGLE);
        } else if (StringUtils.equals(SHOW_IMAGE_V, key)) {
            InvoiceSalesListService.clickChange("show_image", this.getView(), PERFIX_SINGLE);
        } else if (StringUtils.equals(DOWNLOAD_INVOICE_FILE, key)) {
            downloadInvoiceFile(getInvoiceSerialNo(serialNo));
        } else if (StringUtils.equals(DOWN_ATTACH_FILE, key)) {
            downloadAttachFile(serialNo);
        } else if (StringUtils.equals(DOWNLOAD_ALL_FILE, key)) {
            downloadAllFile();
        } else if (StringUtils.equals(DOWNLOAD_INVOICE_VOUCHER, key)) {
            downEleVoucherXML(getInvoiceSerialNo(serialNo));
        }
    }

    /**
     * Maps a view index to the document's serialNo; an empty index or one missing from the
     * document map gives null, which the download methods treat as nothing to do.
     */
    private String getInvoiceSerialNo(String viewIndex) {
        JSONObject invoice = StringUtils.isEmpty(viewIndex) ? null : getExpenseCacheData(viewIndex);
        return invoice == null ? null : invoice.getString("serialNo");
    }

    /**
     * Downloads the attachment with the given view index, using its localUrl as location and
     * originalFileName as saved name; only an index absent from an existing document map gives the
     * notice.
     */
    private void downloadAttachFile(String serialNo) {
        JSONObject invoice = getExpenseCacheData(serialNo);
        if (invoice == null) {
            this.getView().showTipNotification(ResManager.loadKDString("附件参数为空", "FpzsViewAttachPlugin_1", "imc-rim-formplugin"));
            return;
        }
        String originalFileName = invoice.getString("originalFileName");
        String localUrl = invoice.getString("localUrl");
        Map<String, String> map = new HashMap<>(2);
        map.put(AttachFileDownloadService.ATTACH_URL, localUrl);
        map.put(AttachFileDownloadService.ATTACH_NAME, originalFileName);
        AttachFileDownloadService downloadService = new AttachFileDownloadService();
        downloadService.downloadAttachFile(map, this);
    }

    /**
     * Opens a download link for the voucher XML stored against the invoice's serial number; no
     * voucher row gives a notice, and an empty converted URL does nothing.
     */
    private void downEleVoucherXML(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "xbrl_name, xbrl_url", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (voucherObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该发票无凭证XML", "FpzsViewInvoicesPlugin_31", "imc-rim-formplugin"));
            return;

        }
        String xbrlUrl = voucherObject.getString("xbrl_url");
        String downloadUrl = UrlServiceUtils.getDownloadUrl(xbrlUrl);
        if (StringUtils.isNotEmpty(downloadUrl)) {
            this.getView().openUrl(downloadUrl);
        }
    }

    /**
     * Zips the files of every invoice in the merged message, plus one nested zip of all
     * attachments, into an archive named after the cached bill number, stores it in the temporary
     * file cache and opens its URL. Invoices whose file cannot be fetched are skipped; if neither
     * invoices nor attachments produced a stream, the user is told there is nothing to download.
     */
    private void downloadAllFile() {
        // The merged message from createRootMeuns keeps paper invoices unmerged, so each invoice
        // contributes its own file.
        String expenseMessage = this.getView().getPageCache().get("expenseMessage");
        if (StringUtils.isEmpty(expenseMessage)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先导入发票再操作", "FpzsViewInvoicesPlugin_7", "imc-rim-formplugin"));
            return;
        }
        String expenseNum = this.getView().getPageCache().get("expenseNum");
        JSONObject expenseMessageObj = JSONObject.parseObject(expenseMessage);
        JSONObject expenseData = expenseMessageObj.getJSONObject("data");
        JSONArray attachmentArray = expenseData.getJSONArray("attachment");
        JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
        JSONArray paperInvoiceArray = expenseData.getJSONArray("paperInvoice");
        JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
        JSONArray invoices = new JSONArray();
        if (electronicInvoiceArray != null) {
            invoices.addAll(electronicInvoiceArray);
        }
        if (paperInvoiceArray != null) {
            invoices.addAll(paperInvoiceArray);
        }
        if (overSeaInvoiceArray != null) {
            invoices.addAll(overSeaInvoiceArray);
        }
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        boolean isSuccess = false;
        if (invoices.size() > 0 || (attachmentArray != null && attachmentArray.size() > 0)) {
            // Maps serialNo to a fallback file name; Collectors.toMap throws IllegalStateException
            // if two invoices share a serialNo.
            Map<String, String> resultMap = IntStream.range(0, invoices.size()).mapToObj(invoices::getJSONObject)
                    .collect(Collectors.toMap(jsonObject -> jsonObject.getString("serialNo"), this::getNormalFileName));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean isAllEmpty = true;
            // The archive is built in memory; leaving this block closes the stream and finishes
            // the zip, which has to happen before baos is read below.
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                if (attachmentArray != null && attachmentArray.size() > 0) {
                    // Attachments are keyed by location, so two attachments with the same localUrl
                    // keep only the later name; entries without localUrl are left out.
                    Map<String, String> attachUrlInfo = Maps.newHashMap();
                    for (int i = 0; i < attachmentArray.size(); i++) {
                        JSONObject attachObj = attachmentArray.getJSONObject(i);
                        if (StringUtils.isNotEmpty(attachObj.getString("localUrl"))) {
                            attachUrlInfo.put(attachObj.getString("localUrl"), attachObj.getString("attachName"));
                        }
                    }
                    // A null pair means no attachment stream; a true left part means the
                    // attachments exceed the size limit, in which case a notice is shown and no
                    // nested zip is added.
                    Pair<Boolean, InputStream> attachZipStream = downloadService.downloadFilesZip(attachUrlInfo);
                    if (attachZipStream !=null){
                        isAllEmpty = false;
                        if (attachZipStream.getLeft()) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前单据的附件大小超过最大限制50M,暂不支持下载", "FpzsViewInvoicesPlugin_32", "imc-rim-formplugin"));
                        } else {
                            // The attachments go in as one nested zip with a random name.
                            downloadService.addZipEntry(zos, "attach_" + UUID.randomUUID() + ".zip", attachZipStream.getRight());
                        }
                    }
                }
                // Names already used get a counter suffix, e.g. three invoices named 123_456
                // become 123_456, 123_456_1 and 123_456_2, before the extension is appended.
                Map<String, Integer> fileNameIndexMap = Maps.newHashMapWithExpectedSize(8);
                for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                    InputStream zipStream = downloadService.downloadInvoiceOneFilesUrl(entry.getKey());
                    if (zipStream == null) {
                        continue;
                    }
                    isAllEmpty = false;
                    // A name from the configured naming rule wins; the code and number name from
                    // getNormalFileName is the fallback.
                    String fileName = downloadService.getDownloadInvoiceFiLeNameByConfig(entry.getKey());
                    if (StringUtils.isEmpty(fileName)) {
                        fileName = entry.getValue();
                    }
                    if (fileNameIndexMap.containsKey(fileName)) {
                        int index = fileNameIndexMap.get(fileName) + 1;
                        fileNameIndexMap.put(fileName, index);
                        fileName = fileName + '_' + index;
                    } else {
                        fileNameIndexMap.put(fileName, 0);
                    }
                    // The extension comes from getFileType, which queries the invoice's file
                    // record separately for each entry.
                    String suffix = getFileType(entry.getKey());
                    LOGGER.info("{}文件后缀为：{}", entry.getKey(), suffix);
                    downloadService.addZipEntry(zos, fileName + "." + suffix, zipStream);
                }
            } catch (IOException ex) {
                // An IOException is logged and the archive written so far is still saved below if
                // anything was added.
                LOGGER.error("downloadAllFile IOException:", ex);
            }
            if (isAllEmpty) {
                this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin"));
                return;
            }
            String url = null;
            try (InputStream in = new ByteArrayInputStream(baos.toByteArray())) {
                // Without a cached bill number the zip gets a random name.
                if (StringUtils.isEmpty(expenseNum)) {
                    expenseNum = UUID.randomUUID();
                }
                url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(expenseNum + ".zip", in, 5000);
            } catch (Exception exception) {
                LOGGER.info("downloadAllFile-download exception:{}", exception);
            }
            if (StringUtils.isNotEmpty(url)) {
                isSuccess = true;
                this.getView().openUrl(url);
            }
        }
        // Every path that did not open a URL, including an empty document list or a failed save,
        // ends in the same notice.
        if (!isSuccess) {
            this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin"));
        }
    }

    /**
     * Chooses the original file's location from the invoice's file record by original_type: 4
     * selects ofd_url, 1 pdf_url, 2 image_url and 9 xml_url; any other type, or an empty choice,
     * falls back to tax_pdf_url. The left part returned by FileUtils.getFileContent for that
     * location is used as the extension; with no location at all the result is null.
     */
    private String getFileType(String serialNo) {
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file", "pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url,original_type", new QFilter[]{filter});
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
        String originType = CommonUtils.getJsonValue(fileMap, String.class, "original_type");
        String originUrl = "";
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(originType)) {
            if ("4".equals(originType)) {//OFD
                originUrl = CommonUtils.getJsonValue(fileMap, String.class, "ofd_url");
            }
            if ("1".equals(originType)) {
                originUrl = CommonUtils.getJsonValue(fileMap, String.class, "pdf_url");
            }
            if ("2".equals(originType)) {
                originUrl = CommonUtils.getJsonValue(fileMap, String.class, "image_url");
            }
            if ("9".equals(originType)) {
                originUrl = CommonUtils.getJsonValue(fileMap, String.class, "xml_url");
            }
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(originUrl)) {
            originUrl = CommonUtils.getJsonValue(fileMap, String.class, "tax_pdf_url");
        }

        if (StringUtils.isNotEmpty(originUrl)) {
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(originUrl);
            return fileContent.getLeft();
        } else {
            return null;
        }
    }

    /**
     * Builds code_number, e.g. code 123 and number 456 give 123_456, or just the number when the
     * code is empty. When both are empty and the type code maps to a paper train invoice, the
     * printing sequence number and train number take their places; a still empty result becomes a
     * random UUID.
     */
    private String getNormalFileName(JSONObject jsonObject) {
        String invoiceCode = jsonObject.getString("invoiceCode");
        String invoiceNo = jsonObject.getString("invoiceNo");
        if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(invoiceNo)) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(jsonObject.getString("invoiceType"));
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoiceCode = jsonObject.getString("printingSequenceNo");
                invoiceNo = jsonObject.getString("trainNum");
            }
        }
        String result = StringUtils.isEmpty(invoiceCode) ? invoiceNo : invoiceCode + "_" + invoiceNo;
        if (StringUtils.isEmpty(result)) {
            result = UUID.randomUUID();
        }
        return result;
    }

    /**
     * Opens the single download URL that InvoiceFileDownloadService builds for the serial number;
     * an empty URL gives the notice, an empty serial number does nothing.
     */
    private void downloadInvoiceFile(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        boolean isSuccess = false;
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        String downloadUrl = downloadService.downloadInvoiceFile(serialNo);
        if (StringUtils.isNotEmpty(downloadUrl)) {
            isSuccess = true;
            this.getView().openUrl(downloadUrl);
        }
        if (!isSuccess) {
            this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败", "InvoiceCollectEditPlugin_14", "imc-rim-formplugin"));
        }
    }

    /**
     * Selects a card from the clicked control: image keys start with typeimage1_ (11 characters)
     * and container keys with typeflexpanel1_ (15 characters), each followed by the two-character
     * prefix, the four-digit bill index and the raw view index. Controls that are neither images
     * nor containers, such as labels, are ignored.
     */
    private void invoiceRowClick(Control control) {
        String typeId = "";
        String index = "";
        String perfix = PERFIX_IMAGE;
        if (control instanceof Image || control instanceof Container) {
            if (control instanceof Image) {
                Image image = (Image) control;
                // E.g. typeimage1_1_1001abc gives view index abc, bill index 1001 and prefix 1_.
                typeId = image.getKey().substring(17, image.getKey().length());
                index = image.getKey().substring(13, 17);
                perfix = image.getKey().substring(11, 13);
            } else if (control instanceof Container) {
                Container imageContainer = (Container) control;
                typeId = imageContainer.getKey().substring(21, imageContainer.getKey().length());
                index = imageContainer.getKey().substring(17, 21);
                perfix = imageContainer.getKey().substring(15, 17);
            }
            setImageStyle(typeId, perfix, index);
            showInvoiceInfo(typeId, perfix);
            this.getView().setVisible(Boolean.FALSE, "saleslist_flex");
            this.getView().setVisible(Boolean.TRUE, "invoice_flex_show");
        }
    }

    /**
     * Previews each comma-separated view index with the given operation and swaps the single
     * panel's view-original and view-snapshot buttons; the display flag sent is the one returned
     * for the last index.
     */
    private void showSingleImg(String opName, String serialNo) {
        String[] serialNos = serialNo.split(",");
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        Map<String, Object> urlMap = null;
        String serialNo1 = null;
        JSONObject invoice = null;
        String showPdf = DISPLAY_FLAG_MARKIMAGE;
        for (String serial : serialNos) {
            invoice = getExpenseCacheData(serial);
            urlMap = new HashMap<>();
            showPdf = setValueToUrlMap(urlMap, invoice, opName);
            urlList.add(urlMap);
            invoice.put("showpdfonly", urlMap.get("showpdfonly"));
        }
        showImg(urlList, PERFIX_IMAGE, showPdf);
        isShowSnapshotImg(null, 0, opName);
    }

    /**
     * A single view index opens the single-document panel; a comma-joined one, produced when
     * several paper or overseas invoices share a picture, switches to the mixture panel with one
     * card row per invoice, numbered from 1.
     */
    private void showInvoiceInfo(String serialNo, String perfix) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        String[] serialNos = serialNo.split(",");
        if (serialNos.length == 1) {
            showSingleInfo(serialNo, perfix);
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "flex_mixture");
        this.getView().setVisible(Boolean.FALSE, "flex_single");
        JSONObject invoice = null;
        // Rows from the previous selection are removed before the new ones are added.
        this.getModel().deleteEntryData(INVOICE_DETAIL_ENTRYENTITY);
        int index = 1;
        Map<String, Object> urlMap = null;
        List<Map<String, Object>> urlList = new ArrayList<>(serialNos.length);
        String showOther = DISPLAY_FLAG_MARKIMAGE;
        for (String serial : serialNos) {
            invoice = getExpenseCacheData(serial);
            urlMap = new HashMap<>();
            showOther = setValueToUrlMap(urlMap, invoice, null);
            urlList.add(urlMap);
            // The flag is put on this parsed copy so showInfo can choose the row's file button
            // from it.
            invoice.put("showpdfonly", urlMap.get("showpdfonly"));
            showInfo(invoice, index);
            index++;
        }
        // All invoices of the merged card are sent together; the flag of the last one decides the
        // display mode.
        showImg(urlList, perfix, showOther);
    }

    /**
     * @param urlList     地址
     * @param perfix      1发票2列表
     * @param displayFlag 怎么展示的
     */
    private void showImg(List<Map<String, Object>> urlList, String perfix, String displayFlag) {
        // Sends the preview list to the front-end control as one JSON payload with the page id and
        // target flex key; showBtn enables prev/next when the page holds more than one card, and
        // displayFlag defaults to markImage when none is given. showImgExt runs first and can
        // adjust urlList.
        showImgExt(urlList);
        CustomControl customcontrol = (CustomControl) getControl("invoice_customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("showBtn", BigDecimalUtil.transDecimal(getPageCache().get("invoiceSize")).intValue() > 1);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", DISPLAY_FLAG_MARKIMAGE);
        if (StringUtils.isNotEmpty(displayFlag)) {
            map.put("displayFlag", displayFlag);
        }

        // The timestamp makes consecutive payloads differ even when the same list is sent again.
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }

    /**
     * 业财拓展点
     *
     * @param urlList
     */
    protected void showImgExt(List<Map<String, Object>> urlList) {
    }

    /**
     * 上一张 下一张
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the front-end prev/next event: the args must contain type after their first
        // character, and next found after the first character moves forward while anything else
        // moves back. The current card is found by matching the cached order of the current tab
        // against the end of the selected panel key, position 0 being assumed when nothing
        // matches. Stepping past either end only shows a notice and keeps the selection; otherwise
        // the neighbour is selected through invoiceRowClick.
        if (!"imageIndex".equals(e.getEventName()) || e.getEventArgs().indexOf("type") <= 0) {
            return;
        }
        String indexListStr = getPageCache().get("indexList");
        JSONObject indexJson = null;
        if (!StringUtils.isEmpty(indexListStr)) {
            indexJson = JSONObject.parseObject(indexListStr);
        }
        if (indexJson == null) {
            return;
        }
        String currentTab = getPageCache().get("currentTab");
        String serialNo = null;
        JSONArray indexList = null;
        // The list tab navigates by container keys and the thumbnail tab by image keys;
        // invoiceRowClick parses both forms.
        String controlType = "typeflexpanel1_";
        if (LIST_TAB.equals(currentTab)) {
            serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_LIST);
            indexList = indexJson.getJSONArray(LIST_TAB + "Invoice");
        } else {
            serialNo = this.getView().getPageCache().get("selectpanel" + PERFIX_IMAGE);
            indexList = indexJson.getJSONArray(IMAGE_TAB + "Invoice");
            controlType = "typeimage1_";
        }
        int idx = 0;
        for (int i = 0; i < indexList.size(); i++) {
            String ss = indexList.getString(i);
            // Each order entry is the prefix, bill index and view index that end a panel key, so
            // the suffix test finds the selected card.
            if (serialNo != null && serialNo.endsWith(ss)) {
                idx = i;
                break;
            }
        }
        if (e.getEventArgs().indexOf("next") > 0) {
            idx++;
        } else {
            idx--;
        }
        if (idx >= indexList.size()) {
            idx = 0;
            this.getView().showTipNotification(ResManager.loadKDString("已经是最后一个", "FpzsViewInvoicesPlugin_8", "imc-rim-formplugin"), 1000);
            return;
        }
        if (idx < 0) {
            idx = indexList.size() - 1;
            this.getView().showTipNotification(ResManager.loadKDString("已经是第一个", "FpzsViewInvoicesPlugin_9", "imc-rim-formplugin"), 1000);
            return;
        }
        // E.g. entry 1_1001abc in the thumbnail tab yields typeimage1_1_1001abc, which
        // onGetControl turns into an Image control.
        Control control = this.getControl(controlType + indexList.getString(idx));
        invoiceRowClick(control);
    }

    /**
     * Fills one preview entry for the front-end control and returns the display flag. A file type
     * that cannot be previewed gets only a placeholder page carrying a localized message.
     * Otherwise the source is chosen in order: the whole PDF when allowed, the snapshot picture,
     * else the local file; rotation, pixel and region hints follow. An operation naming
     * view_original_file replaces the preview with the original file except for file type 6, and
     * markColor reflects verify_level.
     */
    private String setValueToUrlMap(Map<String, Object> urlMap, JSONObject data, String opName) {
        String showPdf = DISPLAY_FLAG_MARKIMAGE;
        String snapshotUrl = data.getString("snapshotUrl");
        String fileType = data.getString("fileType");
        //若是发票最终统一前端展示的类型枚举类型
        if (!FileUtils.isAllowPreviewFileType(fileType)) {
            String domain = UrlService.getDomainContextUrl();
            String text = String.format(ResManager.loadKDString("暂不支持该格式预览，可点击下载文件按钮下载文件至本地", "FpzsViewInvoicesPlugin_33", "imc-rim-formplugin"));
            urlMap.put("url", domain.concat("/kingdee/imc/viewinvoice/default.html?text=").concat(text));
            showPdf = DISPLAY_FLAG_SHOWOTHER;
            return showPdf;
        }
        if (("1".equalsIgnoreCase(fileType) || "7".equalsIgnoreCase(fileType) || "6".equalsIgnoreCase(fileType) || "8".equalsIgnoreCase(fileType) || "5".equalsIgnoreCase(fileType)) && StringUtils.isEmpty(snapshotUrl)) {
            //文件类型为1、5、6、7、8且无截图的，展示原文件
            showPdf = DISPLAY_FLAG_SHOWOTHER;
            // downloadUrl is preferred, localUrl is the fallback.
            snapshotUrl = Optional.ofNullable(data.getString("downloadUrl")).orElseGet(() -> data.getString("localUrl"));
        }

        // An OFD file, given as code 4 or as ofd, whose snapshot is missing or only a local icon
        // is shown through its PDF counterpart; with no PDF the placeholder is returned.
        if (("4".equalsIgnoreCase(fileType) || "ofd".equalsIgnoreCase(fileType))
                && (StringUtils.isEmpty(snapshotUrl) || AttachConstant.isLocalIcon(snapshotUrl))) {
            //文件类型为ofd的，展示原文件
            showPdf = DISPLAY_FLAG_SHOWOTHER;
            snapshotUrl = FpzsConstant.getPdfUrl(data);
            if (StringUtils.isEmpty(FpzsConstant.getPdfUrl(data))) {
                String domain = UrlService.getDomainContextUrl();
                String text = String.format(ResManager.loadKDString("暂不支持该格式预览，可点击下载文件按钮下载文件至本地", "FpzsViewInvoicesPlugin_33", "imc-rim-formplugin"));
                urlMap.put("url", domain.concat("/kingdee/imc/viewinvoice/default.html?text=").concat(text));
                showPdf = DISPLAY_FLAG_SHOWOTHER;
                return showPdf;
            }
        }

        String ofdUrl1 = CommonUtils.getJsonValue(data, String.class, true, "ofdurl", "ofdUrl");
        String pdfUrl1 = CommonUtils.getJsonValue(data, String.class, true, "pdfUrl", "pdfurl");
        // Whole-PDF mode needs a PDF URL, an operation that is neither view-snapshot nor
        // view-original, and the FpzsConstant.isShowPdf switch; getInvoiceUrlCount must then
        // report at most one URL among the OFD and PDF ones.
        boolean showPdfOnly = !StringUtils.isBlank(pdfUrl1) && !StringUtils.contains(opName, VIEW_SNAPSHOT_FILE) && !StringUtils.contains(opName, VIEW_ORIGINAL_FILE)
                && FpzsConstant.isShowPdf();
        if (showPdfOnly) {
            int count = new FpzsViewInvoiceServiceAdapter().getInvoiceUrlCount(ofdUrl1, pdfUrl1);
            showPdfOnly = count <= 1;
        }

        if (showPdfOnly) {
            // The PDF goes out with type 1 and the name invoice.pdf; the snapshot below goes out
            // with type 2 and invoice.jpg.
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(FpzsConstant.getPdfUrl(data), "1", "invoice.pdf");
            urlMap.putAll(map);
            showPdf = DISPLAY_FLAG_SHOWOTHER;
            // pdf统一按照凭证样式反显,标记当前展示为完整pdf
            urlMap.put("showpdfonly", "1");
        } else if (StringUtils.isNotEmpty(snapshotUrl)) {
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(snapshotUrl, "2", "invoice.jpg");
            urlMap.putAll(map);
        } else {
            //若尚未生成截图，则使用原文件作为封面，并且不标记当前展示为完整pdf
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(data.getString("localUrl"), fileType, null);
            urlMap.putAll(map);
        }
        // A missing rotation defaults to 0 degrees, missing pixel and region to empty text.
        urlMap.put("rotateDeg", Optional.ofNullable(data.getString("rotationAngle")).orElse("0"));
        urlMap.put("pixel", Optional.ofNullable(data.getString("pixel")).orElse(""));
        urlMap.put("region", Optional.ofNullable(data.getString("region")).orElse(""));
        // Both view_original_file and view_original_file_v contain the tested key, so card rows
        // and the single panel share this branch.
        if (StringUtils.contains(opName, VIEW_ORIGINAL_FILE) && !"6".equals(fileType)) {
            //查看基础文件
            String pdfUrl = CommonUtils.getJsonValue(data, String.class, true, "pdfurl", "pdfUrl", "localUrl", "downloadUrl");
            if (StringUtils.isEmpty(pdfUrl)) {
                pdfUrl = data.getString("imageUrl");
            }
            MultiTenantService service = new MultiTenantService();
            if (service.isMultiTenant()) {
                String newUrl = service.getLocalUrl(pdfUrl);
                if (newUrl != null) {
                    pdfUrl = newUrl;
                }
            }
            // With no original location the flag stays showImage and the earlier preview remains.
            // Both branches below send the same preview and differ only in the flag: showImage for
            // a non-PDF URL whose file type is none of 1, 4, 5, 7 and 8, showOther otherwise.
            showPdf = DISPLAY_FLAG_SHOWIMAGE;
            if (StringUtils.isNotEmpty(pdfUrl) && !"6".equalsIgnoreCase(fileType)) {
                String fType = FileUtils.getFileType(pdfUrl);
                //非pdf、ofd和图片格式按照fileType展示原文件
                if (!"pdf".equalsIgnoreCase(fType) && !"1".equals(fileType)
                        && !"4".equals(fileType) && !"5".equals(fileType)
                        && !"8".equals(fileType) && !"7".equals(fileType)) {
                    Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdfUrl, fType, null);
                    urlMap.putAll(map);
                } else {
                    showPdf = DISPLAY_FLAG_SHOWOTHER;
                    Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdfUrl, fType, null);
                    urlMap.putAll(map);
                }
            }
        }
        // Levels 0 and 1 both mark red, 2 marks orange; any other level sends a null colour.
        String verify_level = data.getString("verify_level");
        String markColor = null;
        if ("0".equals(verify_level)) {
            markColor = "#EB5D5D";
        } else if ("1".equals(verify_level)) {
            markColor = "#EB5D5D";
        } else if ("2".equals(verify_level)) {
            markColor = "#FF933D";
        }
        urlMap.put("markColor", markColor);
        return showPdf;
    }

    /**
     * Fills the single-document panel for one raw view index: preview, title and fields by
     * document type, field rows, verification messages, related attachments and the file buttons.
     * Types 2 and 3 are invoices, 1 is a cover and anything else an attachment; only type 4 is
     * also previewed as its original file and gets the attachment download button. An index absent
     * from the document map is shown as an empty document.
     */
    private void showSingleInfo(String viewIndex, String perfix) {
        if (StringUtils.isEmpty(viewIndex)) {
            return;
        }
        // Attachment rows are cleared first, because the panel is reused for every selection.
        this.getModel().deleteEntryData(ATTACH_ENTRYENTITY);
        this.getView().setVisible(Boolean.TRUE, "flex_single");
        this.getView().setVisible(Boolean.FALSE, "flex_mixture");
        List<Map<String, Object>> urlList = new ArrayList<>(1);
        JSONObject invoice = getExpenseCacheData(viewIndex);
        if (invoice == null) {
            invoice = new JSONObject();
        }
        // Resets the view-original label and may add a page count to it.
        showViewOriginalFilePageNo(invoice);
        String serialNo = invoice.getString("serialNo");
        Map<String, Object> urlMap = new HashMap<>();
        // invoice_type is the numeric type used for field lists, renaming and buttons; when absent
        // it is null, which getFieldName answers with default names.
        Long invoiceType = invoice.getLong("invoice_type");
        String type = invoice.getString("type");
        String showPdf = DISPLAY_FLAG_SHOWOTHER;
        boolean isAttach = "4".equals(type);
        if (isAttach) {
            // Attachments preview as their original file straight away and get the attachment
            // download button in place of the invoice one.
            showPdf = setValueToUrlMap(urlMap, invoice, VIEW_ORIGINAL_FILE_V);
            this.getView().setVisible(Boolean.FALSE, DOWNLOAD_INVOICE_FILE);
            this.getView().setVisible(Boolean.TRUE, DOWN_ATTACH_FILE);
        } else {
            showPdf = setValueToUrlMap(urlMap, invoice, null);
            this.getView().setVisible(Boolean.TRUE, DOWNLOAD_INVOICE_FILE);
            this.getView().setVisible(Boolean.FALSE, DOWN_ATTACH_FILE);
        }

        urlList.add(urlMap);
        showImg(urlList, perfix, showPdf);
        // The raw view index goes into v_serial_no, which click reads for every button action.
        this.getModel().setValue(PERFIX_SINGLE + "serial_no", viewIndex);

        // Invoices start from the field list of their type; covers and attachments replace it
        // below.
        FpzsViewFieldEnum[] fpzsViewFieldEnums = FpzsViewFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = this.getControl("title_labelap");
        boolean isZhCn = InvoiceConfigUtils.isZhCn();
        if ("2".equals(type) || "3".equals(type)) {
            this.getView().setVisible(Boolean.TRUE, "k_expense_status", "l_expense_status", "v_expense_status", "l_invoice_type", "k_invoice_type", "v_invoice_type");
            this.getView().setVisible(Boolean.FALSE, "k_attach_category");
            // When isZhCn is false the expense status value is hidden instead of being filled.
            if (!isZhCn) {
                this.getView().setVisible(Boolean.FALSE, "v_expense_status");
            } else {
                this.getModel().setValue("v_expense_status", invoice.getString("expenseStatus"));
            }
            this.getModel().setValue("v_invoice_type", invoiceType);
            // The voucher label and download button appear only when rim_invoice_voucher has a row
            // for the serial number.
            boolean isHaveVoucher = voucherIsExist(serialNo);
            if (isHaveVoucher) {
                this.getView().setVisible(Boolean.TRUE, "voucher_lab", DOWNLOAD_INVOICE_VOUCHER);
            } else {
                this.getView().setVisible(Boolean.FALSE, "voucher_lab", DOWNLOAD_INVOICE_VOUCHER);
            }
            label.setText(ResManager.loadKDString("发票信息", "FpzsViewInvoicesPlugin_10", "imc-rim-formplugin"));
            // Check icons appear only when isZhCn is true and the type needs checking: checkStatus
            // 1 shows the checked icon, any other value the unchecked one.
            if (isZhCn && InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    this.getView().setVisible(Boolean.FALSE, "v_uncheck_imageap");
                    this.getView().setVisible(Boolean.TRUE, "v_check_imageap");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "v_check_imageap");
                    this.getView().setVisible(Boolean.TRUE, "v_uncheck_imageap");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, "v_uncheck_imageap", "v_check_imageap");
            }
            //清单
            this.getPageCache().put("list_serial_no", serialNo);
            InvoiceSalesListService.getInstance().initSaleslist(getView(), PERFIX_SINGLE);
        } else if ("1".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, "k_expense_status", "l_expense_status", "v_expense_status"
                    , "l_invoice_type", "k_invoice_type", "v_invoice_type"
                    , "v_uncheck_imageap", "v_check_imageap", SHOW_IMAGE_V, SHOW_SALESLIST_V, "k_attach_category");
            label.setText(ResManager.loadKDString("封面信息", "FpzsViewInvoicesPlugin_11", "imc-rim-formplugin"));
            fpzsViewFieldEnums = FpzsViewFieldEnum.getCoverViewFields();
            this.getView().setVisible(Boolean.FALSE, DOWNLOAD_INVOICE_FILE);
            this.getView().setVisible(Boolean.FALSE, "voucher_lab", DOWNLOAD_INVOICE_VOUCHER);
        } else {
            this.getView().setVisible(Boolean.FALSE, "l_expense_status", "v_expense_status"
                    , "l_invoice_type", "v_invoice_type"
                    , "v_uncheck_imageap", "v_check_imageap", SHOW_IMAGE_V, SHOW_SALESLIST_V);
            label.setText(ResManager.loadKDString("附件信息", "FpzsViewInvoicesPlugin_12", "imc-rim-formplugin"));
            this.getView().setVisible(Boolean.TRUE, "k_attach_category");
            this.getModel().setValue("v_attach_category", invoice.getLong("attachCategory"));
            fpzsViewFieldEnums = FpzsViewFieldEnum.getAttachViewFields();
            this.getView().setVisible(Boolean.FALSE, "voucher_lab", DOWNLOAD_INVOICE_VOUCHER);
        }
        if (!ObjectUtils.isEmpty(fpzsViewFieldEnums)) {
            int index = 1;
            // Field i fills l_key_i and l_value_i and shows k_flex_i; for types that carry a
            // currency, amount fields are then rewritten with that currency's precision, replacing
            // the generic format just written.
            for (FpzsViewFieldEnum fpzsViewFieldEnum : fpzsViewFieldEnums) {
                String fieldName = getFieldName(invoiceType, fpzsViewFieldEnum);
                setSingleLabel(index, fieldName, getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz()));
                if (InputInvoiceTypeEnum.containCurrencyId(invoiceType) && BigDecimal.class.equals(fpzsViewFieldEnum.getClazz())) {
                    setSingleLabel(index, fieldName, getDecimalValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz()));
                }
                index++;
            }

            // Paper and electronic train invoices each get one more row with the business type
            // name, looked up from the combo items of their own entity.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                String value = MetadataUtil.getComboItemName("rim_inv_train", "business_type", invoice.getString("businessType"));
                setSingleLabel(index, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin"), value);
                index++;
            }
            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                String value = MetadataUtil.getComboItemName("rim_inv_train_ele", "business_type", invoice.getString("businessType"));
                setSingleLabel(index, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin"), value);
                index++;
            }
            // Rows left from a previous selection are hidden from the next free index up to 19,
            // stopping at the first row key the form lacks.
            for (int i = index; i < FIELD_FLEX_MAX_INDEX; i++) {
                Control control = getControl(SINGLE_FLEX_PERFIX + i);
                if (control == null) {
                    break;
                }
                this.getView().setVisible(Boolean.FALSE, SINGLE_FLEX_PERFIX + i);
            }
        }
        // A null card entry tells showVerify to use the single panel's labels.
        showVerify(invoice, null, 0);
        // Related attachments are found by the invoice's serial number among the relationId groups
        // that attachGroupFpSerialNo cached.
        JSONArray attachArray = getAttachCacheData(serialNo);
        if (!CollectionUtils.isEmpty(attachArray)) {
            this.getView().setVisible(Boolean.TRUE, "flex_s_attach");
            Label attachCountLabel = this.getControl("s_attach_count");
            attachCountLabel.setText(String.format(ResManager.loadKDString("查看关联附件(%s张)", "FpzsViewInvoicesPlugin_14", "imc-rim-formplugin"), attachArray.size()));
            String domain = UrlService.getDomainContextUrl();
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject data = attachArray.getJSONObject(i);
                int row = this.getModel().createNewEntryRow(ATTACH_ENTRYENTITY);
                this.getModel().setValue("attach_serial_no", data.getString("viewIndex"), row);
                String fileType = data.getString("fileType");
                String snapshotUrl = data.getString("snapshotUrl");
                // Thumbnail choice for each attachment row: its snapshot, then for file type 2 its
                // own file, then the type icon prefixed with the domain URL, then localUrl; the
                // result is turned into a download URL.
                if (StringUtils.isEmpty(snapshotUrl) && "2".equals(fileType)) {
                    snapshotUrl = CommonUtils.getJsonValue(data, String.class, true, "localUrl", "downloadUrl");
                }
                if (StringUtils.isEmpty(snapshotUrl)) {
                    snapshotUrl = getAttachIconUrl(fileType);
                    if (StringUtils.isNotEmpty(snapshotUrl)) {
                        snapshotUrl = domain.concat(snapshotUrl);
                    }
                }
                if (StringUtils.isEmpty(snapshotUrl)) {
                    snapshotUrl = data.getString("localUrl");
                }
                snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
                this.getModel().setValue("picturefield", snapshotUrl, row);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "flex_s_attach");
        }

        // imgUrl is the first value among the snapshot, download, local and PDF URLs; it decides
        // between offering to create a picture and offering the original.
        String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
        String localUrl = invoice.getString("localUrl");
        // Button choice, first match wins: whole-PDF mode offers view snapshot; a type that can
        // generate a PDF but has no file offers create picture; an attachment PDF or OFD (file
        // type 1 or 4) with a local file offers view snapshot; any file offers view original;
        // otherwise the buttons are hidden.
        if ("1".equals(urlMap.get("showpdfonly"))) {
            this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V);
            this.getView().setVisible(Boolean.TRUE, VIEW_SNAPSHOT_FILE, VIEW_SNAPSHOT_FILE_V);
        } else if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            this.getView().setVisible(Boolean.TRUE, CREATE_IMAGE_FILE_V);
            this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V);
        } else if (isAttach && StringUtils.isNotEmpty(localUrl)
                && ("1".equals(invoice.getString("fileType")) || "4".equals(invoice.getString("fileType")))) {
            this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V);
            this.getView().setVisible(Boolean.TRUE, VIEW_SNAPSHOT_FILE_V);
        } else if (StringUtils.isNotEmpty(imgUrl)) {
            this.getView().setVisible(Boolean.TRUE, VIEW_ORIGINAL_FILE_V);
            this.getView().setVisible(Boolean.FALSE, CREATE_IMAGE_FILE_V, VIEW_SNAPSHOT_FILE_V);
        } else {
            this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE_V, CREATE_IMAGE_FILE_V, VIEW_SNAPSHOT_FILE);
        }
        //不支持预览的附件隐藏查看文件按钮
        if (isAttach && !FileUtils.isAllowPreviewFileType(invoice.getString("fileType"))) {
            this.getView().setVisible(Boolean.FALSE, VIEW_ORIGINAL_FILE_V, VIEW_SNAPSHOT_FILE_V);
        }
    }

    /**
     * True when rim_invoice_voucher has a row for the serial number; an empty serial number gives
     * false without a query.
     */
    private boolean voucherIsExist(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return false;
        }
        DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (voucherObject != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the view-original label to its default text, then, when the invoice file has two or
     * more pages, to a text with the page count, e.g. 3 for a three-page file. Only electric
     * special or ordinary invoices, or documents with an OFD or PDF URL, are checked, the OFD URL
     * winning when both exist, and existInvoiceUrl must confirm the file first. The file is read
     * fully into memory and loaded with PDFBox; content PDFBox cannot load keeps the default text,
     * and a read failure is logged.
     */
    private void showViewOriginalFilePageNo(JSONObject invoice) {
        Label attachCountLabel = this.getControl("view_original_file_v");
        attachCountLabel.setText(String.format(ResManager.loadKDString("查看源文件", "FpzsViewInvoicesPlugin_30", "imc-rim-formplugin")));
        // The type here comes from the invoiceType code, whereas showSingleInfo reads
        // invoice_type.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String pdfUrl = CommonUtils.getJsonValue(invoice, String.class, true, "pdfurl", "pdfUrl");
        String ofdUrl = CommonUtils.getJsonValue(invoice, String.class, true, "ofdurl", "ofdUrl");
        if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                && StringUtils.isEmpty(ofdUrl) && StringUtils.isEmpty(pdfUrl)) {
            return;
        }
        String originalFileUrl = pdfUrl;
        if (StringUtils.isNotEmpty(ofdUrl)) {
            originalFileUrl = ofdUrl;
        }
        if (!new FpzsViewInvoiceServiceAdapter().existInvoiceUrl(ofdUrl, pdfUrl)) {
            return;
        }
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(originalFileUrl))) {
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            if (streamByte == null || streamByte.length == 0) {
                return;
            }
            try (PDDocument document = PDDocument.load(streamByte)) {
                int numberOfPages = document.getNumberOfPages();
                if (numberOfPages >= 2) {
                    attachCountLabel.setText(String.format(ResManager.loadKDString("查看源文件 共(%s)页", "FpzsViewInvoicesPlugin_29", "imc-rim-formplugin"), numberOfPages));
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            LOGGER.error("下载文件失败" + originalFileUrl, e);
        }
    }

    /**
     * Shows row k_flex plus index and writes the name and value into l_key and l_value with the
     * same index; the form has to define both labels for every index used, up to 19.
     */
    private void setSingleLabel(int index, String fieldName, String value) {
        this.getView().setVisible(Boolean.TRUE, SINGLE_FLEX_PERFIX + index);
        Label labelKey = this.getControl("l_key_" + index);
        Label labelValue = this.getControl("l_value_" + index);
        labelKey.setText(fieldName);
        labelValue.setText(value);
    }

    /**
     * Returns the field's default name unless the invoice type renames the date or total-amount
     * field, e.g. a taxi invoice's date becomes a ride date and an air invoice's total becomes a
     * total amount. A null type keeps the default name.
     */
    private String getFieldName(Long invoiceType, FpzsViewFieldEnum fpzsViewFieldEnum) {
        String fieldKey = fpzsViewFieldEnum.getNumber();
        String fieldName = fpzsViewFieldEnum.getName();
        if (invoiceType == null) {
            return fieldName;
        }
        //根据不同发票类型字段特殊处理
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin");
            } else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额(含税)", "FpzsViewInvoicesPlugin_16", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘机日期", "FpzsViewInvoicesPlugin_17", "imc-rim-formplugin");
            } else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "FpzsViewInvoicesPlugin_18", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("乘车日期", "FpzsViewInvoicesPlugin_15", "imc-rim-formplugin");
            } else if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("票价", "FpzsViewInvoicesPlugin_19", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("金额", "FpzsViewInvoicesPlugin_20", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("填发日期", "FpzsViewInvoicesPlugin_21", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.INVOICE_DATE.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("日期", "FpzsViewInvoicesPlugin_22", "imc-rim-formplugin");
            }
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            if (FpzsViewFieldEnum.TOTAL_AMOUNT.getNumber().equals(fieldKey)) {
                fieldName = ResManager.loadKDString("总金额", "FpzsViewInvoicesPlugin_18", "imc-rim-formplugin");
            }
        }
        return fieldName;
    }

    /**
     * Formats one field as text: BigDecimal through BigDecimalUtil.format, Date through
     * DateUtils.format, anything else as the raw string; fields flagged by
     * FpzsViewFieldEnum.encryptField are passed through InvoiceConvertService.encrypt before
     * display.
     */
    private String getValue(JSONObject invoice, String fieldKey, Class clazz) {
        String value = "";
        if (BigDecimal.class.equals(clazz)) {
            value = BigDecimalUtil.format(invoice.getBigDecimal(fieldKey));
        } else if (Date.class.equals(clazz)) {
            value = DateUtils.format(invoice.getDate(fieldKey));
        } else {
            value = invoice.getString(fieldKey);
        }
        if (FpzsViewFieldEnum.encryptField(fieldKey, false)) {
            value = (String) InvoiceConvertService.encrypt(value);
        }
        return value;
    }

    /**
     * Like getValue, but amounts use the amount precision of the invoice's own currencyId, and
     * every other field, dates included, comes back as the raw string.
     */
    private String getDecimalValue(JSONObject invoice, String fieldKey, Class clazz) {
        String value = "";
        if (BigDecimal.class.equals(clazz)) {
            Long currencyId = BigDecimalUtil.transDecimal(invoice.getString("currencyId")).longValue();
            int precision = CurrencyUtils.getAmtPrecision(currencyId);
            String format = CurrencyUtils.getFormatByPrecision(precision);
            value = DynamicObjectUtil.fieldToString(invoice.getBigDecimal(fieldKey), format);
        } else {
            value = invoice.getString(fieldKey);
        }
        if (FpzsViewFieldEnum.encryptField(fieldKey, false)) {
            value = (String) InvoiceConvertService.encrypt(value);
        }
        return value;
    }

    /**
     * Appends one card row for a document in the mixture panel, numbered by index, and fills it
     * the way showSingleInfo fills the single panel, except that children are hidden with
     * setChildVisible on that row only. Only TRAIN_INVOICE, not TRAIN_ELE_INVOICE, gets the extra
     * business-type row here.
     */
    private void showInfo(JSONObject invoice, int index) {
        CardEntry cardEntry = getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        Long invoiceType = invoice.getLong("invoice_type");
        int row = this.getModel().createNewEntryRow(INVOICE_DETAIL_ENTRYENTITY);
        String serialNo = invoice.getString("serialNo");
        // The row keeps the raw view index, which hyperLinkClick reads back to find the document.
        getModel().setValue("serial_no", invoice.getString("viewIndex"), row);
        getModel().setValue("seqno", index, row);
        String type = invoice.getString("type");
        FpzsViewFieldEnum[] fpzsViewFieldEnums = FpzsViewFieldEnum.getInvoiceViewFields(invoiceType);
        Label label = this.getControl("title_labelap");
        if ("2".equals(type) || "3".equals(type)) {
            getModel().setValue("expense_status", invoice.getString("expenseStatus"), row);
            getModel().setValue("invoice_type", invoiceType, row);
            label.setText(ResManager.loadKDString("发票信息", "FpzsViewInvoicesPlugin_10", "imc-rim-formplugin"));
            // Unlike the single panel, the check icons do not depend on the language; only the
            // icon that does not match checkStatus is hidden.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("1".equals(invoice.getString("checkStatus"))) {
                    cardEntry.setChildVisible(Boolean.FALSE, row, "uncheck_imageap");
                } else {
                    cardEntry.setChildVisible(Boolean.FALSE, row, "check_imageap");
                }
            } else {
                cardEntry.setChildVisible(Boolean.FALSE, row, "uncheck_imageap", "check_imageap");
            }
            cardEntry.setChildVisible(Boolean.FALSE, row, "f_attach_category");

        } else if ("1".equals(type)) {
            cardEntry.setChildVisible(Boolean.FALSE, row, "f_expense_status", "f_invoice_type", "uncheck_imageap", "check_imageap", "f_attach_category");
            label.setText(ResManager.loadKDString("封面信息", "FpzsViewInvoicesPlugin_11", "imc-rim-formplugin"));
            fpzsViewFieldEnums = FpzsViewFieldEnum.getCoverViewFields();
        } else {
            cardEntry.setChildVisible(Boolean.FALSE, row, "f_expense_status", "f_invoice_type", "uncheck_imageap", "check_imageap");
            label.setText(ResManager.loadKDString("附件信息", "FpzsViewInvoicesPlugin_12", "imc-rim-formplugin"));
            getModel().setValue("attach_category", invoice.getLong("attachCategory"), row);
            fpzsViewFieldEnums = FpzsViewFieldEnum.getAttachViewFields();
        }
        showVerify(invoice, cardEntry, row);
        if (!ObjectUtils.isEmpty(fpzsViewFieldEnums)) {
            int seq = 1;
            for (FpzsViewFieldEnum fpzsViewFieldEnum : fpzsViewFieldEnums) {
                String fieldName = getFieldName(invoiceType, fpzsViewFieldEnum);
                getModel().setValue("f_key_" + seq, fieldName, row);
                String value = getValue(invoice, fpzsViewFieldEnum.getNumber(), fpzsViewFieldEnum.getClazz());
                getModel().setValue("f_value_" + seq, value, row);
                seq++;
            }
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                String value = MetadataUtil.getComboItemName("rim_inv_train", "business_type", invoice.getString("businessType"));
                getModel().setValue("f_key_" + seq, ResManager.loadKDString("业务类型", "FpzsViewInvoicesPlugin_13", "imc-rim-formplugin"), row);
                getModel().setValue("f_value_" + seq, value, row);
                seq++;
            }
            // Hides the child panels from seq to 19 for this row only.
            for (int i = seq; i < FIELD_FLEX_MAX_INDEX; i++) {
                cardEntry.setChildVisible(false, row, MIXTURE_FLEX_PERFIX + i);
            }
        }
        JSONArray attachArray = getAttachCacheData(serialNo);
        if (!CollectionUtils.isEmpty(attachArray)) {
            getModel().setValue("fp_attach_count", String.format(ResManager.loadKDString("关联附件: %s 份", "FpzsViewInvoicesPlugin_23", "imc-rim-formplugin"), attachArray.size()), row);
        } else {
            cardEntry.setChildVisible(false, row, "f_fp_attach_count");
            cardEntry.setChildVisible(false, row, "fp_attach_count");
        }
        InvoiceSalesListService.getInstance().initShow(serialNo, row, getView(), cardEntry);
        String showpdfonly = invoice.getString("showpdfonly");
        // All three file buttons start hidden; the chain below shows one, create picture winning
        // when a PDF can be generated but no file exists.
        cardEntry.setChildVisible(false, row, CREATE_IMAGE_FILE, VIEW_ORIGINAL_FILE, VIEW_SNAPSHOT_FILE);
        //按是否有图片及是否仅展示pdf决定显示的按钮
        String imgUrl = CommonUtils.getJsonValue(invoice, String.class, true, "snapshotUrl", "downloadUrl", "localUrl", "pdfurl");
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType) && StringUtils.isEmpty(imgUrl)) {
            isShowCreateImg(cardEntry, row, CREATE_IMAGE_FILE);
        } else if (StringUtils.isNotEmpty(imgUrl) && !"1".equals(showpdfonly)) {
            isShowCreateImg(cardEntry, row, VIEW_ORIGINAL_FILE);
        } else if ("1".equals(showpdfonly)) {
            cardEntry.setChildVisible(true, row, VIEW_SNAPSHOT_FILE);
            cardEntry.setChildVisible(false, row, VIEW_ORIGINAL_FILE);
        } else {
            // With no file at all the view-original slot's container is hidden as well.
            cardEntry.setChildVisible(false, row, "f_" + VIEW_ORIGINAL_FILE);
        }
    }

    /**
     * 明细分录中展示验证未通过的信息
     *
     * @param invoice   发票缓存数据
     * @param cardEntry 发票明细分录
     * @param row       当前正查看的发票所在明细分录的index
     */
    private void showVerify(JSONObject invoice, CardEntry cardEntry, int row) {
        // Groups verification messages by their config level, 0 for import-blocking errors, 1 for
        // moderate warnings and 2 for light hints, each group starting with a localized header and
        // a line break followed by numbered messages. With a card entry the texts go into that
        // row's fields and empty groups hide their slots; without one the single panel's labels
        // are used. No results hide the whole verification area, and other levels are dropped.
        JSONArray verifyArray = invoice.getJSONArray("verifyResult");
        if (!CollectionUtils.isEmpty(verifyArray)) {
            // Messages wrap at the configured width, 38 being passed as the default.
            final int showLength = InvoiceDownloadConstant.getPageSizeFromConfig(38, "fpzs_mixture_show_length");
            if (cardEntry == null) {
                this.getView().setVisible(Boolean.TRUE, "l_verify_flex");
            }
            StringBuilder errorFilter = null;
            StringBuilder errorWarn = null;
            StringBuilder errorHint = null;
            int errorIndex = 1;
            int warIndex = 1;
            int hintIndex = 1;
            for (int i = 0; i < verifyArray.size(); i++) {
                JSONObject verify = verifyArray.getJSONObject(i);
                String level = verify.getString("config");
                if ("0".equals(level)) {
                    errorFilter = Optional.ofNullable(errorFilter).orElseGet(
                            () -> new StringBuilder(ResManager.loadKDString("【错误提示（禁止导入）】", "FpzsViewInvoicesPlugin_24", "imc-rim-formplugin")));
                    // E.g. two blocking errors give the header, a line break, 1. with the first
                    // message and 2. with the second, each ending with a line break.
                    if (errorIndex == 1) {
                        errorFilter.append('\n');
                    }
                    errorFilter.append(getVerifyMsg(verify, errorIndex, showLength));
                    errorIndex++;
                } else if ("1".equals(level)) {
                    errorWarn = Optional.ofNullable(errorWarn).orElseGet(
                            () -> new StringBuilder(ResManager.loadKDString("【中度警示】", "FpzsViewInvoicesPlugin_25", "imc-rim-formplugin")));
                    if (warIndex == 1) {
                        errorWarn.append('\n');
                    }
                    errorWarn.append(getVerifyMsg(verify, warIndex, showLength));
                    warIndex++;
                } else if ("2".equals(level)) {
                    errorHint = Optional.ofNullable(errorHint).orElseGet(
                            () -> new StringBuilder(ResManager.loadKDString("【轻度提醒】", "FpzsViewInvoicesPlugin_26", "imc-rim-formplugin")));
                    if (hintIndex == 1) {
                        errorHint.append('\n');
                    }
                    errorHint.append(getVerifyMsg(verify, hintIndex, showLength));
                    hintIndex++;
                }
            }
            if (errorFilter != null) {
                if (cardEntry != null) {
                    getModel().setValue("labelap_filter", errorFilter.toString(), row);
                } else {
                    this.getView().setVisible(Boolean.TRUE, "l_verify_filter");
                    this.getModel().setValue("l_verify_filter", errorFilter.toString());
                }
            } else {
                if (cardEntry != null) {
                    cardEntry.setChildVisible(false, row, "f_verify_filter");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "l_verify_filter");
                }
            }
            if (errorWarn != null) {
                if (cardEntry != null) {
                    getModel().setValue("labelap_warn", errorWarn.toString(), row);
                } else {
                    this.getView().setVisible(Boolean.TRUE, "l_verify_warn");
                    this.getModel().setValue("l_verify_warn", errorWarn.toString());
                }
            } else {
                if (cardEntry != null) {
                    cardEntry.setChildVisible(false, row, "f_verify_warn");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "l_verify_warn");
                }
            }
            if (errorHint != null) {
                if (cardEntry != null) {
                    getModel().setValue("labelap_hint", errorHint.toString(), row);
                } else {
                    this.getView().setVisible(Boolean.TRUE, "l_verify_hint");
                    this.getModel().setValue("l_verify_hint", errorHint.toString());
                }
            } else {
                if (cardEntry != null) {
                    cardEntry.setChildVisible(false, row, "f_verify_hint");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "l_verify_hint");
                }
            }
        } else {
            if (cardEntry != null) {
                cardEntry.setChildVisible(false, row, "f_verify_flex");
            } else {
                this.getView().setVisible(Boolean.FALSE, "l_verify_flex");
            }
        }
    }

    /**
     * Numbers a message and wraps it, e.g. index 2 and msg abc give 2.abc; continuation lines are
     * indented with a tab and the last line ends with a line break.
     */
    private String getVerifyMsg(JSONObject verify, int index, int showLength) {
        String msg = verify.getString("msg");
        msg = String.valueOf(index) + '.' + msg;
        StringBuilder msgSb = new StringBuilder();
        List<String> msgs = getStrList(msg, showLength);
        for (int i = 0; i < msgs.size(); i++) {
            msgSb.append(msgs.get(i));
            if (i == msgs.size() - 1) {
                msgSb.append('\n');
            } else {
                msgSb.append('\n').append('\t');
            }
        }
        return msgSb.toString();
    }

    /**
     * 将超过一定长度的超长字符串按每行展示文本长度分割，区别于按list长度分割，需要适配中文
     *
     * @param inputString 原始字符串
     * @param length      每一行展示的文本长度
     * @return 分隔后的字符串
     */
    public List<String> getStrList(String inputString, int length) {
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        List<String> list = new ArrayList<>(size);
        int valueLength = 0;
        int end = 0, start = 0;
        String chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < inputString.length(); i++) {
            String temp = inputString.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
            if (valueLength >= length) {
                end = i + 1;
                list.add(substring(inputString, start, end));
                start = end;
                valueLength = 0;
            }
        }
        if (valueLength > 0) {
            end = end + valueLength;
            list.add(substring(inputString, start, end));
        }
        return list;
    }

    /**
     * 将超过一定长度的超长字符串分割成多个，每一个字符串长度是length
     *
     * @param inputString 原始字符串
     * @param length      每行展示的字符串长度
     * @param size        最多展示几行
     * @return 分隔后的字符串
     */
    public List<String> getStrList(String inputString, int length,
                                   int size) {
        // Cuts fixed slices from i*length to (i+1)*length for i below size, clamping the last one;
        // e.g. abcde, length 2 and size 4 give ab, cd, e and null, because a slice starting beyond
        // the string is null, while one starting exactly at its end is empty.
        List<String> list = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length,
                    (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    /**
     * Returns null when f lies past the end and clamps t to the length; otherwise behaves like
     * String.substring, which still throws for a negative f or a t below f.
     */
    public static String substring(String str, int f, int t) {
        if (f > str.length()) {
            return null;
        }
        if (t > str.length()) {
            return str.substring(f, str.length());
        } else {
            return str.substring(f, t);
        }
    }

    /**
     * Looks a raw view index up in the page's document map: no map yet gives an empty object, an
     * index missing from an existing map gives null. Each call parses the cached text anew, so
     * changes to the result stay local until written back.
     */
    private JSONObject getExpenseCacheData(String serialNo) {
        String cache = getView().getPageCache().get(INVOICES_CACHE_KEY + getView().getPageId());
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONObject(serialNo);
        }
        return new JSONObject();
    }

    private JSONArray getAttachCacheData(String serialNo) {
        return getAttachCacheData(serialNo, getView().getPageId());
    }

    /**
     * Returns the attachments cached under the given key for that page: an empty array if the map
     * was never written, null if the key is absent.
     */
    private JSONArray getAttachCacheData(String serialNo, String pageId) {
        PageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(INVOICE_ATTACH_CACHE_KEY + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            JSONObject invoiceMap = JSONObject.parseObject(cache);
            return invoiceMap.getJSONArray(serialNo);
        }
        return new JSONArray();
    }

    /**
     * 构建分类下的组
     *
     * @param groupMap
     * @param array
     * @param menusName
     */
    private void createMenus(Map<String, List<Map<String, String>>> groupMap, JSONArray array, String menusName,
                             boolean isInvoice, String perfix, int index) {
        // Turns documents into card maps under one group title, prefixing each view index with the
        // tab prefix and bill index, e.g. 1_, 1001 and abc give 1_1001abc. Invoices also get a
        // count text, total amount, verify flag 1 when verification results exist, and a file
        // name; covers and attachments take their name from coverNo, originalName or attachName. A
        // title already present in groupMap is replaced.
        List<Map<String, String>> groupList = new ArrayList<>(4);
        JSONArray verifyArray = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            Map<String, String> map = new HashMap<>(8);
            String serialNo = invoice.getString("viewIndex");
            map.put("viewIndex", perfix + index + serialNo);
            //用于列表模式
            map.put("serial_no", invoice.getString("serialNo"));
            String snapshotUrl = invoice.getString("snapshotUrl");
            String fileType = invoice.getString("fileType");
            // Picture choice: the snapshot; for file type 2 its own file; for non-invoices an icon
            // first (attachIcon, else the snapshot if any, else the file-type icon); finally
            // localUrl.
            if (StringUtils.isEmpty(snapshotUrl) && "2".equals(fileType)) {
                snapshotUrl = CommonUtils.getJsonValue(invoice, String.class, true, "localUrl", "downloadUrl");
            }
            String iconUrl = invoice.getString("attachIcon");
            if (StringUtils.isEmpty(iconUrl)) {
                iconUrl = getAttachIconUrl(fileType, snapshotUrl);
            }
            // 非发票优先使用图标
            if (!isInvoice && StringUtils.isNotEmpty(iconUrl)) {
                snapshotUrl = iconUrl;
            }
            if (StringUtils.isEmpty(snapshotUrl)) {
                snapshotUrl = invoice.getString("localUrl");
            }
            String type = invoice.getString("type");
            map.put("type", type);
            map.put("picture", snapshotUrl);
            //用来判断文件类型
            map.put("fileType", fileType);
            String fileName = "";
            if (isInvoice) {
                // Merged cards carry their count from paperInvoiceGroupByLocalUrl; other invoices
                // default to 1.
                String count = invoice.getString("count");
                if (StringUtils.isEmpty(count)) {
                    count = "1";
                }
                map.put("count", String.format(ResManager.loadKDString("共%1$s份", "FpzsViewInvoicesPlugin_27", "imc-rim-formplugin"), count));
                map.put("total_amount", invoice.getString("totalAmount"));
                String verify = "0";
                verifyArray = invoice.getJSONArray("verifyResult");
                if (!CollectionUtils.isEmpty(verifyArray)) {
                    verify = "1";
                }
                map.put("verify", verify);
                fileName = invoice.getString("originalFileName");
                if (StringUtils.isEmpty(fileName)) {
                    // Without an original file name, invoices fall back through invoice,
                    // electronic ticket, printing sequence, tax-paid proof and customs declaration
                    // numbers, then serialNo.
                    fileName = CommonUtils.getJsonValue(invoice, String.class, true, "invoiceNo", "electronicTicketNum", "printingSequenceNo", "taxPaidProofNo", "customDeclarationNo", "serialNo");
                }

            } else {
                fileName = CommonUtils.getJsonValue(invoice, String.class, true, "coverNo", "originalName", "attachName");
            }
            if (StringUtils.isEmpty(fileName)) {
                fileName = "";
            }
            map.put("fileName", fileName);
            groupList.add(map);
        }
        groupMap.put(menusName, groupList);
    }

    private String getAttachIconUrl(String fileType) {
        return getAttachIconUrl(fileType, "");
    }

    /**
     * A non-empty snapshot is returned unchanged; otherwise AttachConstant supplies the icon for
     * the file type.
     */
    private String getAttachIconUrl(String fileType, String snapshotUrl) {
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            return snapshotUrl;
        }
        return AttachConstant.getAttachIconUrl(fileType);
    }

    /**
     * 构建树状组的布局
     *
     * @param billIndex
     * @param grouName
     * @param groupList
     * @return
     */
    private FlexPanelAp createGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList) {
        // Builds one collapsible thumbnail group keyed groupflexpanel plus bill index plus group
        // number, e.g. groupflexpanel10011 for the first group of bill 1001. Each card is a
        // clickable 196x152 row typeflexpanel1_ plus the prefixed view index, holding a narrow
        // column with its 1-based position and a column with the picture, or a grey placeholder
        // label when there is none. Picture and placeholder share the typeimage1_ key, so clicks
        // on either are parsed alike.
        FlexPanelAp taxArchivesGroup = new FlexPanelAp();
        //单据序号+分组序号
        taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
        //分类名称
        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-30px");
        style1.setMargin(margin1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDefaultcollapse(false);
        int index = 1;
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Style styleLeft = null;
            for (Iterator<Map<String, String>> pictureIterator = groupList.iterator(); pictureIterator.hasNext(); ) {
                Map<String, String> pictureRow = pictureIterator.next();
                //typeid作为panel的锚点和下标
                String typeid = pictureRow.get("viewIndex");
                // Only group 1 sets defaultTypeId, and only from its first card.
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                String total_amount = pictureRow.get("total_amount");
                if (StringUtils.isNotEmpty(total_amount)) {
                    total_amount = "¥" + BigDecimalUtil.decimalFormat(new BigDecimal(total_amount));
                }
                String typepicture = pictureRow.get("picture");
                String fileType = pictureRow.get("fileType");
                String verify = pictureRow.get("verify");
                FlexPanelAp typeFlexAp = new FlexPanelAp();
                // The card key is what setImageStyle highlights and what tabSelected and
                // customEvent parse back.
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);
                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("196px"));
                typeFlexAp.setHeight(new LocaleString("152px"));
                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                Margin margin = new Margin();
                margin.setLeft("54px");
                style.setMargin(margin);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);
                typeFlexAp.setClickable(true);
                FlexPanelAp typeFlexApLeft = new FlexPanelAp();
                typeFlexApLeft.setKey("typeflexpanel2_" + typeid);
                typeFlexApLeft.setCollapsible(false);
                typeFlexApLeft.setDirection("column");
                typeFlexApLeft.setWidth(new LocaleString("15px"));
                typeFlexApLeft.setOverflow("scroll");
                typeFlexApLeft.setAlignItems("center");
                typeFlexApLeft.setAlignContent("center");
                styleLeft = new Style();
                Margin marginLeft = new Margin();
                marginLeft.setLeft("5px");
                marginLeft.setRight("5px");
                styleLeft.setMargin(marginLeft);
                typeFlexApLeft.setClickable(true);
                typeFlexApLeft.setGrow(0);
                typeFlexApLeft.setShrink(0);
                FlexPanelAp typeFlexApMiddle = new FlexPanelAp();
                typeFlexApMiddle.setKey("typeflexpanel3_" + typeid);
                typeFlexApMiddle.setCollapsible(false);
                typeFlexApMiddle.setDirection("column");
                typeFlexApMiddle.setWidth(new LocaleString("161px"));
                typeFlexApMiddle.setOverflow("scroll");
                typeFlexApMiddle.setAlignItems("center");
                typeFlexApMiddle.setAlignContent("center");
                typeFlexApMiddle.setClickable(true);
                FlexPanelAp typeFlexApError = new FlexPanelAp();
                typeFlexApError.setKey("typeflexpanel5_" + typeid);
                typeFlexApError.setCollapsible(false);
                typeFlexApError.setDirection("column");
                typeFlexApError.setWidth(new LocaleString("28px"));
                typeFlexApError.setHeight(new LocaleString("28px"));
                typeFlexApError.setOverflow("scroll");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setTop("5px");
                marginlabel3.setBottom("30px");
                style3.setMargin(marginlabel3);
                typeFlexApError.setStyle(style3);
                typeFlexApError.setClickable(true);
                LabelAp labelApSeq = new LabelAp();
                labelApSeq.setKey("typelabel1_" + typeid);
                labelApSeq.setName(new LocaleString(String.valueOf(index)));
                labelApSeq.setFontSize(12);
                Style styleSeq = new Style();
                Border borderSeq = new Border();
                borderSeq.setLeft("4px");
                styleSeq.setBorder(borderSeq);
                labelApSeq.setStyle(styleSeq);
                labelApSeq.setForeColor("#666666");
                typeFlexApLeft.getItems().add(labelApSeq);

                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage1_" + typeid);
                imageAp.setWidth(new LocaleString("161px"));
                imageAp.setHeight(new LocaleString("89.5px"));
                imageAp.setName(new LocaleString(typename));
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                // Local icon paths are used as they are; other locations go through
                // getDownloadUrl.
                if (AttachConstant.isLocalIcon(typepicture)) {
                    imageAp.setImageKey(typepicture);
                } else {
                    imageAp.setImageKey(UrlServiceUtils.getDownloadUrl(typepicture));
                }

                LabelAp imageLabel = new LabelAp();
                imageLabel.setKey("typeimage1_" + typeid);
                imageLabel.setName(new LocaleString(typename));
                imageLabel.setFontSize(14);
                imageLabel.setHeight(new LocaleString("100px"));
                imageLabel.setWidth(new LocaleString("100px"));
                imageLabel.setTextAlign("center");
                Style imageStyle = new Style();
                Border imageBorder = new Border();
                imageBorder.setBottom("1px solid #DCDCDC");
                imageBorder.setLeft("1px solid #DCDCDC");
                imageBorder.setRight("1px solid #DCDCDC");
                imageBorder.setTop("1px solid #DCDCDC");
                imageStyle.setBorder(imageBorder);
                imageLabel.setStyle(imageStyle);
                imageLabel.setLabelStyle("2");
                imageLabel.setRadius("0");
                imageLabel.setForeColor("#BEBEBE");
                imageLabel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IHNwYW57XG7CoCAgIHRleHQtb3ZlcmZsb3c6IGVsbGlwc2lzO1xuICAgIHdpZHRoOiAxMDAlO1xuICAgIG92ZXJmbG93OiBoaWRkZW47XG7CoH1cblxuIn0=");

                // An empty picture location shows the placeholder label in place of the image.
                if (ObjectUtils.isEmpty(typepicture)) {
                    typeFlexApMiddle.getItems().add(imageLabel);
                } else {
                    typeFlexApMiddle.getItems().add(imageAp);
                }
                typeFlexAp.getItems().add(typeFlexApLeft);
                typeFlexAp.getItems().add(typeFlexApMiddle);
                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }
        }
        return taxArchivesGroup;
    }

    /**
     * Builds the list-tab group for the same documents: each card is a 50px row whose upper line
     * shows the position and file name. Cards with a count, which createMenus gives only to
     * invoices, get a lower line with the type icon and count text, plus a clip icon and number
     * when related attachments exist. Group keys follow the same pattern as createGroupPanel.
     */
    private FlexPanelAp createListGroupPanel(int num, int billIndex, String grouName, List<Map<String, String>> groupList, String pageId) {
        FlexPanelAp taxArchivesGroup = new FlexPanelAp();
        //单据序号+分组序号
        taxArchivesGroup.setKey("groupflexpanel" + billIndex + num);
        //分类名称
        taxArchivesGroup.setName(new LocaleString(grouName));
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDirection("column");
        taxArchivesGroup.setAlignItems("stretch");
        taxArchivesGroup.setGrow(0);
        Style style1 = new Style();
        Border border1 = new Border();
        border1.setTop("1px solid #e2e7ef");
        style1.setBorder(border1);
        Padding padding1 = new Padding();
        padding1.setRight("0px");
        style1.setPadding(padding1);
        Margin margin1 = new Margin();
        margin1.setLeft("-30px");
        style1.setMargin(margin1);
        taxArchivesGroup.setStyle(style1);
        taxArchivesGroup.setOverflow("scroll");
        taxArchivesGroup.setCollapsible(true);
        taxArchivesGroup.setDefaultcollapse(false);
        int index = 1;
        if (!ObjectUtils.isEmpty(groupList)) {
            boolean groupFlexOne = true;
            Style styleLeft = null;
            for (Iterator<Map<String, String>> pictureIterator = groupList.iterator(); pictureIterator.hasNext(); ) {
                Map<String, String> pictureRow = pictureIterator.next();
                //typeid作为panel的锚点和下标
                String typeid = pictureRow.get("viewIndex");
                String serialNo = pictureRow.get("serial_no");
                if (groupFlexOne && num == 1) {
                    defaultTypeId = typeid;
                    groupFlexOne = false;
                }
                String type = pictureRow.get("type");
                String typename = pictureRow.get("typename");
                String count = pictureRow.get("count");
                // "&nbsp;" keeps two visible spaces between the sequence number and the file name
                // in the label.
                String fileName = index + "&nbsp;&nbsp;" + pictureRow.get("fileName");
                String typepicture = pictureRow.get("picture");
                String verify = pictureRow.get("verify");
                String typeName = "";
                // Types 2 and 3 use different icon images; other types get no icon path.
                if ("2".equals(type)) {
                    typeName = "/icons/pc/label/fpy_dp.png";
                } else if ("3".equals(type)) {
                    typeName = "/icons/pc/label/fpy_zp.png";
                }
                // A merged card's serial number holds several numbers; related attachments are
                // summed over all of them, and only for types 2 and 3.
                List<String> serialNoList = CommonUtils.getMultiValues(serialNo);
                int attachCount = 0;
                if (StringUtils.isNotEmpty(typeName)) {
                    for (String serial : serialNoList) {
                        JSONArray attachCacheData = getAttachCacheData(serial, pageId);
                        attachCount += CollectionUtils.isEmpty(attachCacheData) ? 0 : attachCacheData.size();
                    }
                }
                FlexPanelAp typeFlexAp = new FlexPanelAp();
                typeFlexAp.setKey("typeflexpanel1_" + typeid);
                typeFlexAp.setCollapsible(false);
                typeFlexAp.setDirection("row");
                typeFlexAp.setWidth(new LocaleString("196px"));
                typeFlexAp.setHeight(new LocaleString("50px"));
                typeFlexAp.setGrow(0);
                Style style = new Style();
                Border border = new Border();
                border.setTop("1px solid #e2e7ef");
                style.setBorder(border);
                Padding padding = new Padding();
                padding.setTop("8px");
                padding.setBottom("8px");
                style.setPadding(padding);
                Margin margin = new Margin();
                margin.setLeft("54px");
                style.setMargin(margin);
                typeFlexAp.setStyle(style);
                typeFlexAp.setOverflow("scroll");
                typeFlexAp.setAlignItems("center");
                typeFlexAp.setAlignContent("center");
                typeFlexAp.setWrap(false);
                typeFlexAp.setClickable(true);
                typeFlexAp.setGrow(1);
                typeFlexAp.setShrink(0);

                FlexPanelAp typeFlexApRight = new FlexPanelAp();
                typeFlexApRight.setKey("typeflexpanel3_" + typeid);
                typeFlexApRight.setCollapsible(false);
                typeFlexApRight.setDirection("column");
                typeFlexApRight.setWidth(new LocaleString("100%"));
                typeFlexApRight.setHeight(new LocaleString("100%"));
                typeFlexApRight.setAlignSelf("stretch");
                typeFlexApRight.setOverflow("scroll");
                typeFlexApRight.setAlignItems("center");
                typeFlexApRight.setJustifyContent("center");
                typeFlexApRight.setClickable(true);
                typeFlexApRight.setGrow(1);
                typeFlexApRight.setShrink(0);

                FlexPanelAp typeFlexApUp = new FlexPanelAp();
                typeFlexApUp.setKey("typeflexpanel4_" + typeid);
                typeFlexApUp.setCollapsible(false);
                typeFlexApUp.setDirection("row");
                typeFlexApUp.setWidth(new LocaleString("100%"));
                typeFlexApUp.setHeight(new LocaleString("50%"));
                typeFlexApUp.setAlignSelf("stretch");
                typeFlexApUp.setOverflow("scroll");
                typeFlexApUp.setJustifyContent("default");
                typeFlexApUp.setAlignItems("center");
                typeFlexApUp.setGrow(0);
                typeFlexApUp.setShrink(0);
                typeFlexApUp.setClickable(true);

                FlexPanelAp typeFlexApDown = new FlexPanelAp();
                typeFlexApDown.setKey("typeflexpanel5_" + typeid);
                typeFlexApDown.setCollapsible(false);
                typeFlexApDown.setDirection("row");
                typeFlexApDown.setWidth(new LocaleString("100%"));
                typeFlexApDown.setHeight(new LocaleString("50%"));
                typeFlexApDown.setOverflow("scroll");
                typeFlexApDown.setJustifyContent("default");
                typeFlexApDown.setAlignItems("center");
                Style style3 = new Style();
                Margin marginlabel3 = new Margin();
                marginlabel3.setLeft("2px");
                style3.setMargin(marginlabel3);
                typeFlexApDown.setStyle(style3);
                typeFlexApDown.setClickable(true);

                LabelAp labelAp = new LabelAp();
                labelAp.setKey("typelabel6_" + typeid);
                labelAp.setName(new LocaleString(count));
                labelAp.setFontSize(12);
                Style stylelabel = new Style();
                Margin marginlabel = new Margin();
                marginlabel.setTop("4px");
                marginlabel.setLeft("4px");
                stylelabel.setMargin(marginlabel);
                labelAp.setStyle(stylelabel);
                labelAp.setForeColor("#3598FF");

                VectorAp vectorAp = new VectorAp();
                vectorAp.setKey("vectorAp_" + typeid);
                vectorAp.setfontClass("kdfont kdfont-fujian");
                Style vectorStyle = new Style();
                Margin marginvector = new Margin();
                marginvector.setTop("4px");
                marginvector.setLeft("2px");
                marginvector.setRight("4px");
                vectorStyle.setMargin(marginvector);
                vectorAp.setStyle(vectorStyle);

                ImageAp imageAp = new ImageAp();
                imageAp.setKey("typeimage2_" + typeid);
                imageAp.setWidth(new LocaleString("24px"));
                imageAp.setHeight(new LocaleString("14px"));
                imageAp.setName(new LocaleString(typename));
                Margin marginlabeImage = new Margin();
                marginlabeImage.setLeft("4px");
                marginlabeImage.setTop("4px");
                Style styleImage = new Style();
                styleImage.setMargin(marginlabeImage);
                imageAp.setStyle(styleImage);
                imageAp.setImageZoom(true);
                imageAp.setClickable(true);
                imageAp.setImageKey(typeName);

                LabelAp labelApFj = new LabelAp();
                labelApFj.setKey("typelabelFj_" + typeid);
                labelApFj.setName(new LocaleString(String.valueOf(attachCount)));
                labelApFj.setFontSize(12);
                labelApFj.setStyle(stylelabel);
                labelApFj.setForeColor("#666666");

                LabelAp labelAp2 = new LabelAp();
                labelAp2.setKey("typelabel7_" + typeid);
                labelAp2.setName(new LocaleString(fileName));
                labelAp2.setFontSize(12);
                labelAp2.setStyle(stylelabel);
                labelAp2.setForeColor("#666666");

                typeFlexApUp.getItems().add(labelAp2);
                // Covers and attachments have no count, so their card shows only the name line.
                if (!StringUtils.isEmpty(count)) {
                    typeFlexApDown.getItems().add(imageAp);
                    typeFlexApDown.getItems().add(labelAp);
                    if (attachCount > 0) {
                        typeFlexApDown.getItems().add(vectorAp);
                        typeFlexApDown.getItems().add(labelApFj);
                    }
                    typeFlexApRight.getItems().add(typeFlexApUp);
                    typeFlexApRight.getItems().add(typeFlexApDown);
                } else {
                    typeFlexApRight.getItems().add(typeFlexApUp);
                }
                typeFlexAp.getItems().add(typeFlexApRight);
                index++;
                taxArchivesGroup.getItems().add(typeFlexAp);
            }
        }
        return taxArchivesGroup;
    }

    /**
     * Creates controls on demand for keys generated at runtime, since they are absent from the
     * form's static metadata, and registers this plugin for their clicks. The contains checks run
     * in this order, so typeflexpanel keys become containers, typeimage keys images, typelabel
     * keys labels and groupflexpanel keys containers; any other key is left untouched.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.contains("typeflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains("typeimage")) {
            Image image = new Image();
            image.setKey(key);
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        } else if (key.contains("typelabel")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains("groupflexpanel")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);
        }
    }

    /**
     * Highlights the card typeflexpanel1_ plus prefix, bill index and view index with a blue
     * frame, a thicker left bar and a grey background, after restoring the card previously
     * selected under the same prefix. The new key is cached as selectpanel plus prefix, which
     * tabSelected and customEvent read back. An empty id does nothing.
     */
    private void setImageStyle(String typeId, String perfix, String index) {
        if (StringUtils.isEmpty(typeId)) {
            return;
        }
        String typeFlexPanelKey = "typeflexpanel1_" + perfix + index + typeId;
        String cacheKey = "selectpanel" + perfix;
        String oldPanel = getPageCache().get(cacheKey);
        //恢复上一个选中面板的样式
        if (!typeFlexPanelKey.equals(oldPanel) && StringUtils.isNotEmpty(oldPanel)) {
            restoreImageStyle(oldPanel);
        }
        getPageCache().put(cacheKey, typeFlexPanelKey);
        Map<String, Object> colorMap = new HashMap<String, Object>();
        // Border values in metadata updates are written with underscores, unlike the spaces used
        // when the panels were built.
        String linestyle = "1px_solid_#3761ca";
        colorMap.put("followTheme", true);
        Map<String, Object> style = new HashMap<String, Object>();
        Map<String, Object> border = new HashMap<String, Object>();
        border.put("t", linestyle);
        border.put("l", "4px_solid_#5582F3");
        border.put("r", linestyle);
        border.put("b", linestyle);
        colorMap.put("bc", "#f5f5f5");
        style.put("b", border);
        colorMap.put("s", style);
        getView().updateControlMetadata(typeFlexPanelKey, colorMap);
    }

    /**
     * Returns a card to the unselected look: only the top border and a white background.
     */
    private void restoreImageStyle(String key) {
        if (!ObjectUtils.isEmpty(key)) {
            Map<String, Object> colorMap = new HashMap<String, Object>();
            String linestyle = "";
            colorMap.put("followTheme", true);
            Map<String, Object> style = new HashMap<String, Object>();
            Map<String, Object> border = new HashMap<String, Object>();
            border.put("t", "1px_solid_#e2e7ef");
            border.put("l", linestyle);
            border.put("r", linestyle);
            border.put("b", linestyle);
            style.put("b", border);
            colorMap.put("bc", "#fff");
            colorMap.put("s", style);
            getView().updateControlMetadata(key, colorMap);
        }
    }

    /**
     * 纸票合并数据
     *
     * @param array
     * @return
     */
    private JSONArray paperInvoiceGroupByLocalUrl(JSONArray array) {
        // Merges documents sharing a non-empty snapshotUrl into one entry: the first gets the
        // summed totalAmount, comma-joined view indexes and serial numbers and a count, and the
        // rest are dropped; unshared documents get count 1. E.g. a with 10 and b with 20 on one
        // picture leave one entry with viewIndex a,b in HashSet order, totalAmount 30 and count 2.
        // It works on a parsed copy, so the input array keeps its entries.
        List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> userGroupMap = list.stream().filter(s -> StringUtils.isNotEmpty(s.getString("snapshotUrl")))
                .collect(Collectors.groupingBy(s -> s.getString("snapshotUrl")));
        Iterator<JSONObject> iterator = list.iterator();
        Set<String> deleteIds = new HashSet<>();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            int count = 0;
            BigDecimal totalAmount = BigDecimal.ZERO;
            Set<String> ids = new HashSet<>();
            Set<String> serialNos = new HashSet<>();
            List<JSONObject> groupList = userGroupMap.get(json.getString("snapshotUrl"));
            //同一截图对应多份发票时合并为一条
            if (!CollectionUtils.isEmpty(groupList) && groupList.size() > 1
                    && !deleteIds.contains(json.getString("viewIndex"))) {
                for (JSONObject object : groupList) {
                    serialNos.add(object.getString("serialNo"));
                    ids.add(object.getString("viewIndex"));
                    count++;
                    totalAmount = totalAmount.add(object.getBigDecimal("totalAmount"));
                }
                json.put("totalAmount", totalAmount);
                json.put("viewIndex", String.join(",", ids));
                json.put("serialNo", String.join(",", serialNos));
                deleteIds.addAll(ids);
            } else {
                count = 1;
            }
            json.put("count", count);
        }
        list.removeIf(s -> deleteIds.contains(s.getString("viewIndex")));
        return JSONArray.parseArray(SerializationUtils.toJsonString(list));
    }

    /**
     * Groups attachments by relationId and merges the groups into the page's attachment map, a
     * relationId already stored for an earlier bill being replaced by the new group; attachments
     * without relationId are not recorded.
     */
    private void attachGroupFpSerialNo(JSONArray attachArray, String pageId) {
        List<JSONObject> list = JSONArray.parseArray(attachArray.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> attachGroupMap = list.stream().filter(s -> StringUtils.isNotEmpty(s.getString("relationId")))
                .collect(Collectors.groupingBy(s -> s.getString("relationId")));
        if (!CollectionUtils.isEmpty(attachGroupMap)) {
            PageCache pageCache = new PageCache(pageId);
            String cache = pageCache.get(INVOICE_ATTACH_CACHE_KEY + pageId);
            JSONObject attachMap = StringUtils.isNotEmpty(cache) ? JSONObject.parseObject(cache) : new JSONObject();
            attachMap.putAll(attachGroupMap);
            pageCache.put(INVOICE_ATTACH_CACHE_KEY + pageId, SerializationUtils.toJsonString(attachMap));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowEntity = getModel().getEntryRowEntity(INVOICE_DETAIL_ENTRYENTITY, index);
        CardEntry cardEntry = (CardEntry) getView().getControl(INVOICE_DETAIL_ENTRYENTITY);
        String viewIndex = rowEntity.getString("serial_no");
        JSONObject invoice = getExpenseCacheData(viewIndex);
        String serialNo = invoice.getString("serialNo");
        // The related-attachment count opens a modal attachment viewer that receives the
        // attachments as a custom parameter; with none, nothing happens.
        if ("fp_attach_count".equals(fieldName)) {
            JSONArray attachArray = getAttachCacheData(serialNo);
            if (CollectionUtils.isEmpty(attachArray)) {
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("attachArray", attachArray);
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_view_attach");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the modal calls back this plugin with the action id actionid.
            CloseCallBack closeCallBack = new CloseCallBack(this, "actionid");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("show_saleslist", fieldName) || StringUtils.equals("show_image", fieldName)) {
            InvoiceSalesListService.clickChange(fieldName, index, cardEntry, this.getView());
            //只需要初始化右侧的
            InvoiceSalesListService.getInstance().initSaleslist(serialNo, getView());
            //隐藏其他小卡片的清单，其他小卡片影响此表也要重设置，但是其他重新setChildVisible因为值相同保持展开
            int size = getModel().getEntryRowCount(INVOICE_DETAIL_ENTRYENTITY);
            for (int i = 0; i < size; i++) {
                if (index == i) {
                    continue;
                }
                String serialNoOther = (String) getModel().getValue("serial_no", i);
                InvoiceSalesListService.getInstance().initShow(serialNoOther, i, getView(), cardEntry);
            }
        } else if (CREATE_IMAGE_FILE.equals(fieldName)) {
            // Creating a picture works on the clicked row's document and updates that row's
            // buttons.
            createImgFile(index, cardEntry, viewIndex);
        } else if (VIEW_ORIGINAL_FILE.equals(fieldName) || VIEW_SNAPSHOT_FILE.equals(fieldName)) {
            // Viewing original or snapshot rebuilds the preview of every row with the clicked
            // operation and flips each row's buttons, so all rows show the same kind of file.
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = null;
            InvoiceSalesListService.clickChange("show_image", index, cardEntry, getView());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(INVOICE_DETAIL_ENTRYENTITY);
            String serialNo1 = null;
            JSONObject invoice1 = null;
            String showPdf = DISPLAY_FLAG_MARKIMAGE;
            for (int i = 0; i < entryEntity.size(); i++) {
                isShowSnapshotImg(cardEntry, i, fieldName);
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                serialNo1 = dynamicObject.getString("serial_no");
                invoice1 = getExpenseCacheData(serialNo1);
                urlMap = new HashMap<>();
                showPdf = setValueToUrlMap(urlMap, invoice1, fieldName);
                urlList.add(urlMap);
            }
            String perfix = PERFIX_IMAGE;
            showImg(urlList, perfix, showPdf);
        } else if (DOWNLOAD_INVOICE_MULFILE.equals(fieldName)) {
            // Downloads the file of this row's own invoice by its serial number.
            downloadInvoiceFile(serialNo);
        }
    }

    /**
     * Generates a picture for the document synchronously through FileGenerateTask.call, copies the
     * returned locations into the document, previews it and writes it back into the page's
     * document map under its view index; the map is rewritten only if it already exists. On
     * success the create button gives way to view original; on failure the task's description is
     * shown.
     */
    private void createImgFile(int index, CardEntry cardEntry, String viewIndex) {
        JSONObject invoice = getExpenseCacheData(viewIndex);
        String serialNo = invoice.getString("serialNo");
        FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), serialNo, invoice);
        JSONObject result = fileGenerateTask.call();
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String snapshotUrl = data.getString("snapshotUrl");
            invoice.put("snapshotUrl", snapshotUrl);
            invoice.put("localUrl", data.getString("localUrl"));
            invoice.put("pdfUrl", data.getString("pdfUrl"));
            invoice.put("kdcloudUrl", data.getString("kdcloudUrl"));
            invoice.put("downloadUrl", data.getString("downloadUrl"));
            invoice.put("fileType", data.getString("fileType"));
            List<Map<String, Object>> urlList = new ArrayList<>(8);
            Map<String, Object> urlMap = new HashMap<>();
            String showPdf = setValueToUrlMap(urlMap, invoice, null);
            urlList.add(urlMap);
            showImg(urlList, "", showPdf);
            String cache = getView().getPageCache().get(INVOICES_CACHE_KEY + getView().getPageId());
            if (StringUtils.isNotEmpty(cache)) {
                JSONObject invoiceMap = JSONObject.parseObject(cache);
                invoiceMap.put(viewIndex, invoice.toJSONString());
                getView().getPageCache().put(INVOICES_CACHE_KEY + getView().getPageId(), SerializationUtils.toJsonString(invoiceMap));
            }
            // VIEW_ORIGINAL_FILE does not contain create_image_file, so isShowCreateImg hides
            // create and shows view original; a null card entry changes the single panel's
            // buttons.
            isShowCreateImg(cardEntry, index, VIEW_ORIGINAL_FILE);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("生成底账图片失败:%1$s", "FpzsViewInvoicesPlugin_28", "imc-rim-formplugin"), result.get("description")));
        }
    }

    /**
     * After the original file is shown, the row or panel offers view snapshot instead; after any
     * other operation it offers view original. A null card entry targets the single panel.
     */
    private void isShowSnapshotImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, VIEW_ORIGINAL_FILE);
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, VIEW_SNAPSHOT_FILE);
            cardEntry.setChildVisible(!value, index, VIEW_ORIGINAL_FILE);
        } else {
            this.getView().setVisible(value, VIEW_SNAPSHOT_FILE_V);
            this.getView().setVisible(!value, VIEW_ORIGINAL_FILE_V);
        }
    }

    /**
     * An operation containing create_image_file shows the create button and hides both view
     * buttons; any other operation hides create and shows view original, leaving view snapshot as
     * it was.
     */
    private void isShowCreateImg(CardEntry cardEntry, int index, String opName) {
        boolean value = StringUtils.contains(opName, CREATE_IMAGE_FILE);
        if (cardEntry != null) {
            cardEntry.setChildVisible(value, index, CREATE_IMAGE_FILE);
            cardEntry.setChildVisible(!value, index, VIEW_ORIGINAL_FILE);
        } else {
            this.getView().setVisible(value, CREATE_IMAGE_FILE_V);
            this.getView().setVisible(!value, VIEW_ORIGINAL_FILE_V);
        }
        if (value) {
            if (cardEntry != null) {
                cardEntry.setChildVisible(!value, index, VIEW_SNAPSHOT_FILE);
            } else {
                this.getView().setVisible(!value, VIEW_SNAPSHOT_FILE_V);
            }
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A row of the single panel's attachment grid previews that attachment's original file,
        // using the view index stored in the row; other grids are ignored.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int row = evt.getRow();
        if (ATTACH_ENTRYENTITY.equals(key)) {
            String serialNo = (String) this.getModel().getValue("attach_serial_no", row);
            showSingleImg(VIEW_ORIGINAL_FILE_V, serialNo);
        }
    }
}
