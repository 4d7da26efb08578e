/*
 * Maps each permission or operation item to a permission id string and a multilingual label. Each
 * constant pairs the id returned by getPermId with a MultiLangEnumBridge, whose loadKDString
 * supplies the text returned by getDescription. The id is a fixed string, while the label is
 * resolved through the bridge on each call. The enum has no lookup from an id back to a constant,
 * so callers must start from a constant and read its id.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * @DESC : 增票权限、操作默认常量（列举权限id）
 **/

public enum RimPermItemEnum {
    /**单据隐藏**/
    ACTION_HIDE("hide", new MultiLangEnumBridge("隐藏", "RimPermItemEnum_0", "imc-rim-common")),
    /**编辑**/
    ITEM_EDIT("0AQ3YJ2LET+U", new MultiLangEnumBridge("编辑", "RimPermItemEnum_1", "imc-rim-common")),
    /**查看**/
    ITEM_VIEW("47150e89000000ac", new MultiLangEnumBridge("查看", "RimPermItemEnum_2", "imc-rim-common")),
    /**新增**/
    ITEM_NEW("47156aff000000ac", new MultiLangEnumBridge("新增", "RimPermItemEnum_3", "imc-rim-common")),
    /**修改**/
    ITEM_MODIFY("4715a0df000000ac", new MultiLangEnumBridge("修改", "RimPermItemEnum_4", "imc-rim-common")),
    /**删除**/
    ITEM_DELETE("4715e1f1000000ac", new MultiLangEnumBridge("删除", "RimPermItemEnum_5", "imc-rim-common")),
    /**审核**/
    ITEM_AUDIT("47162f66000000ac", new MultiLangEnumBridge("审核", "RimPermItemEnum_6", "imc-rim-common")),
    /**启用**/
    ITEM_ENABLE("4730fc5d000000ac", new MultiLangEnumBridge("启用", "RimPermItemEnum_7", "imc-rim-common")),
    /**禁用**/
    ITEM_DISABLE("47160c2b000000ac", new MultiLangEnumBridge("禁用", "RimPermItemEnum_8", "imc-rim-common")),
    /**打印**/
    ITEM_PRINT("4730fc9e000000ac", new MultiLangEnumBridge("打印", "RimPermItemEnum_9", "imc-rim-common")),
    /**提交**/
    ITEM_SUBMIT("804f6478000000ac", new MultiLangEnumBridge("提交", "RimPermItemEnum_10", "imc-rim-common")),
    /**撤销**/
    ITEM_UNSUBMIT("80513207000000ac", new MultiLangEnumBridge("撤销", "RimPermItemEnum_11", "imc-rim-common")),
    /**下载**/
    ITEM_DOWNLOAD("4730fc9f000007ae", new MultiLangEnumBridge("下载", "RimPermItemEnum_12", "imc-rim-common")),
    /**上传**/
    ITEM_UPLOAD("0ZCQQZQINKF8", new MultiLangEnumBridge("上传", "RimPermItemEnum_13", "imc-rim-common")),
    /**发票管理-发票下载**/
    BTN_DOWNLOAD("1A06M53D=BCH", new MultiLangEnumBridge("发票下载", "RimPermItemEnum_14", "imc-rim-common")),
    /**发票管理-发票解绑**/
    RIM_INV_DEBINDING("22XRYGRH7JEB", new MultiLangEnumBridge("发票解绑", "RimPermItemEnum_15", "imc-rim-common")),
    /**发票管理-修改发票报销状态**/
    RIM_UPDATE_EXP_STATUS("22XS2XAN5OT2", new MultiLangEnumBridge("修改发票报销状态", "RimPermItemEnum_16", "imc-rim-common")),
    /**发票管理-批量下载**/
    RIM_BATCH_DOWNLOAD("23+Y3P5F6LEE", new MultiLangEnumBridge("批量下载", "RimPermItemEnum_17", "imc-rim-common")),
    /**导出**/
    ITEM_DERIVE("1O2SPYDXPUDW", new MultiLangEnumBridge("导出", "RimPermItemEnum_18", "imc-rim-common")),
    /**作废任务**/
    ITEM_DOWN_DISCARD_TASK("4T7Q38LN+QCY", new MultiLangEnumBridge("作废任务", "RimPermItemEnum_34", "imc-rim-common")),
    /**作废任务，编辑态按钮**/
    ITEM_SELECT_DISCARD_TASK("4T+52B3Z55EA", new MultiLangEnumBridge("作废任务", "RimPermItemEnum_34", "imc-rim-common")),
    /**手工重试**/
    ITEM_DOWN_REAPPLY("4TE8G3J5RSSD", new MultiLangEnumBridge("手工重试", "RimPermItemEnum_35", "imc-rim-common")),
    /**手工重试，编辑态按钮**/
    ITEM_SELECT_REAPPLY("4UNYC+QN19NJ", new MultiLangEnumBridge("手工重试", "RimPermItemEnum_35", "imc-rim-common")),
    /**忽略**/
    ITEM_IGNORE("1PO9HRJU2F0J", new MultiLangEnumBridge("忽略", "RimPermItemEnum_19", "imc-rim-common")),
    /**签收**/
    ITEM_SIGN("4730fc9f000033ae", new MultiLangEnumBridge("签收", "RimPermItemEnum_20", "imc-rim-common")),
    /**批量查验**/
    RIM_BATCH_CHECK("23/40QTRX11Y", new MultiLangEnumBridge("批量查验", "RimPermItemEnum_21", "imc-rim-common")),
    /**Excel导入提交*/
    RIM_EXCEL_SUBMIT("23/62PGTF0FY", new MultiLangEnumBridge("EXCEL导入提交", "RimPermItemEnum_22", "imc-rim-common")),
    /**Excel模板下载*/
    RIM_EXCEL_TEMP_DOWN("23/6H74NBNNY", new MultiLangEnumBridge("EXCEL模板下载", "RimPermItemEnum_23", "imc-rim-common")),
    /**列表数据提交*/
    RIM_LIST_SUBMIT("23/5V=G2RUCF", new MultiLangEnumBridge("列表数据提交", "RimPermItemEnum_24", "imc-rim-common")),
    /**扫描仪提交*/
    RIM_SCANNER_SUBMIT("23/6/9H4CZAV", new MultiLangEnumBridge("扫描仪提交", "RimPermItemEnum_25", "imc-rim-common")),
    /**取消预勾选*/
    RIM_CANCEL_PRE_CHECK("23/6B4TR10C8", new MultiLangEnumBridge("撤销预勾选", "RimPermItemEnum_26", "imc-rim-common")),
    /**提交勾选确认*/
    RIM_SELECT_CONFIRM("23/9875BB9E9", new MultiLangEnumBridge("提交勾选确认", "RimPermItemEnum_27", "imc-rim-common")),
    /**单据类型维护**/
    RIM_EXP_STATUS_UPDATE("23/PEG+R76+A", new MultiLangEnumBridge("单据类型维护", "RimPermItemEnum_28", "imc-rim-common")),
    /**手工同步**/
    RIM_MANUAL_SYNC("23/RBRAS0S=S", new MultiLangEnumBridge("手工同步", "RimPermItemEnum_29", "imc-rim-common")),
    /**失败重新处理**/
    RIM_FAIL_RETRY("23/S+X51PPQZ", new MultiLangEnumBridge("失败重新处理", "RimPermItemEnum_30", "imc-rim-common")),
    /**文件上传**/
    RIM_PC_UPLOAD("1PAF60J9M7WZ", new MultiLangEnumBridge("文件上传", "RimPermItemEnum_31", "imc-rim-common")),
    /**补扫**/
    RIM_INVOICE_RESCAN("29B4AD6HDLDV", new MultiLangEnumBridge("补扫", "RimPermItemEnum_32", "imc-rim-common")),
    /**停止同步任务-停止**/
    RIM_SYNC_STOP("2334G42Y762K", new MultiLangEnumBridge("停止", "RimPermItemEnum_33", "imc-rim-common")),
    /**
     * Two pairs share a resource key and Chinese text: RimPermItemEnum_34 is used by both
     * discard-task items, and RimPermItemEnum_35 by both retry items. getDescription therefore
     * gives the same label within each pair, while getPermId still tells them apart. ACTION_HIDE
     * carries the plain word hide rather than an id in the form the other constants use.
     */
    ;

    /**
     * Returned unchanged by getPermId. The values are opaque strings and must be kept exactly as
     * written, including characters such as plus, equals and slash.
     */
    private String permId;
    /**
     * Holds the default Chinese text, the resource key and the resource project, and is the only
     * source of the description.
     */
    private MultiLangEnumBridge bridge;

    /**
     * Both fields are set only here and have no setters, so each constant keeps its id and bridge
     * for its whole lifetime.
     */
    RimPermItemEnum(String permId, MultiLangEnumBridge bridge) {
        this.permId = permId;
        this.bridge = bridge;
    }

    public String getPermId() {
        return permId;
    }

    /**
     * Calls loadKDString on the bridge every time instead of caching the result, so the returned
     * text is whatever the bridge resolves at that moment.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }
}
