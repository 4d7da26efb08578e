/*
 * Defines invoice check status codes and groups them into failure and success sets. It also turns
 * Aisino error codes into this system's own check error codes and gives localized descriptions for
 * those codes. getCustomErrorCode looks up an external code in the rim_error_code table. Callers
 * are expected to run convertAisinoErrCode before getCheckResultDesc, because every code the
 * converter produces has a description entry.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckContant {

    /**查验成功*/
    public static final String CHECK_STATUS_SUCCESS = "1";
    /**查验失败*/
    public static final String CHECK_STATUS_FAIL = "2";
    /**未查验*/
    public static final String CHECK_STATUS_UNCHECK = "3";
    /**全电发票，报销无需查验*/
    public static final String CHECK_TYPE_1 = "1";
    /**非全电发票，均需查验*/
    public static final String CHECK_TYPE_2 = "2";

    /**无需查验*/
    public static final String CHECK_STATUS_NOT_CHECK = "4";
    /**
     * This is a prefix that ends in a hyphen; a key part is appended to it to form a cache key.
     */
    public static final String CHECK_FAIL_CACHE_KEY = "check_fail-";

    /**
     * Unchecked ("3") is grouped with failed ("2"). A new array is built on each call, so a caller
     * that changes it does not affect other callers.
     */
    public static final String[] getFailStatus(){
        return new String[]{CHECK_STATUS_FAIL,CHECK_STATUS_UNCHECK};
    }
    /**
     * Not required ("4") is grouped with success ("1"), so invoices that need no check pass the
     * same test as invoices that were checked successfully.
     */
    public static String[] getSuccessStatus(){
        return new String[]{CHECK_STATUS_SUCCESS,CHECK_STATUS_NOT_CHECK};
    }

    /**
     * 将航信返回的错误码转换为统一的查验错误码，未匹配的原样返回
     * @param errCode
     * @return
     */
    public static String convertAisinoErrCode(String errCode){
        // A null or empty input returns "" rather than null. This guard also keeps the string
        // switch below from throwing on null.
        if(StringUtils.isEmpty(errCode)){
            return "";
        }
        String prodErrCode = errCode;
        // Only seven Aisino codes are rewritten. For example, "4000" becomes "1004", and both
        // "4010" and "4011" become "0314". Any other code, such as "9999", is returned unchanged.
        switch (errCode){
            case "4000" :
                prodErrCode = "1004";
                break;
            case "0002" :
                prodErrCode = "1001";
                break;
            case "4001" :
                prodErrCode = "1006";
                break;
            case "4002" :
                prodErrCode = "0315";
                break;
            case "4004" :
                prodErrCode = "0316";
                break;
            case "4009" :
                prodErrCode = "0313";
                break;
            case "4011" :
            case "4010" :
                prodErrCode = "0314";
                break;
            default:
        }
        return prodErrCode;
    }

    public static String getCheckResultDesc(String checkResult){
        // A switch on a null String throws NullPointerException, so null is returned as "" first.
        if(checkResult == null){
            return "";
        }
        // An unlisted code leaves this empty, so the method never returns null. Several codes
        // share a resource key, for example 1004 and 3109 both use CheckContant_2.
        String desc = "";
        switch (checkResult){
            case "1001" :desc = ResManager.loadKDString("该发票今日已查验5次，超过税局当日查验次数，请明日再上传","CheckContant_0","imc-rim-common");break;
            case "1002" :desc = ResManager.loadKDString("地方税局网络不稳定，请稍后再试","CheckContant_1","imc-rim-common");break;
            case "3109" :desc = ResManager.loadKDString("该企业查验次数已用完，请联系管理员","CheckContant_2","imc-rim-common");break;
            case "0005" :desc = ResManager.loadKDString("请求参数不合法","CheckContant_3","imc-rim-common");break;
            case "0006" :desc = ResManager.loadKDString("数据不符，请点【编辑】检查*号项与票面是否一致，不一致项可修改后再查验","CheckContant_4","imc-rim-common");break;
            case "0009" :desc = ResManager.loadKDString("所查发票不存在，请联系开票方确认","CheckContant_5","imc-rim-common");break;
            case "1007" :desc = ResManager.loadKDString("鉴权失败，请联系管理员确认企业有可用权益","CheckContant_6","imc-rim-common");break;
            case "1004" :desc = ResManager.loadKDString("该企业查验次数已用完，请联系管理员","CheckContant_2","imc-rim-common");break;
            case "1005" :desc = ResManager.loadKDString("发票不规范，请点编辑按钮检查必填字段是否正确","CheckContant_7","imc-rim-common");break;
            case "1006" :desc = ResManager.loadKDString("地方税局网络不稳定，请稍后再试","CheckContant_1","imc-rim-common");break;
            case "1008" :desc = ResManager.loadKDString("必传参数不能为空","CheckContant_8","imc-rim-common");break;
            case "1009" :desc = ResManager.loadKDString("参数长度不正确","CheckContant_9","imc-rim-common");break;
            case "1021" :desc = ResManager.loadKDString("网络超时","CheckContant_10","imc-rim-common");break;
            case "3110" :desc = ResManager.loadKDString("地区税局发票查验服务暂停，请联系管理员","CheckContant_11","imc-rim-common");break;
            case "1015" :desc = ResManager.loadKDString("抱歉，超过5年的发票不可查验！若发票信息有误可编辑保存后再查验","CheckContant_12","imc-rim-common");break;
            case "1014" :desc = ResManager.loadKDString("该发票暂未上传税局底账库，请明天再试","CheckContant_13","imc-rim-common");break;
            case "0301" :desc = ResManager.loadKDString("查验服务异常，请联系管理员","CheckContant_14","imc-rim-common");break;
            case "0313" :desc = ResManager.loadKDString("发票日期格式错误","CheckContant_15","imc-rim-common");break;
            case "0314" :desc = ResManager.loadKDString("校验码与不含税金额不能同时为空","CheckContant_16","imc-rim-common");break;
            case "0315" :desc = ResManager.loadKDString("发票代码不能为空","CheckContant_17","imc-rim-common");break;
            case "0316" :desc = ResManager.loadKDString("发票号码不能为空","CheckContant_18","imc-rim-common");break;
            case "0001" :desc = ResManager.loadKDString("该应用没有查验权限","CheckContant_19","imc-rim-common");break;
            // A raw "0002" gets its own text here, but once passed through convertAisinoErrCode it
            // becomes "1001" and shows the daily-limit text instead.
            case "0002" :desc = ResManager.loadKDString("该应用查验权限过期","CheckContant_20","imc-rim-common");break;
            case "1132" :desc = ResManager.loadKDString("调用接口服务错误，请稍后再试","CheckContant_21","imc-rim-common");break;
            case "4003" :desc = ResManager.loadKDString("发票代码长度只能为12或者10","CheckContant_22","imc-rim-common");break;
            case "4005" :desc = ResManager.loadKDString("发票号码长度只能为8","CheckContant_23","imc-rim-common");break;
            case "4006" :desc = ResManager.loadKDString("发票类型不能为空","CheckContant_24","imc-rim-common");break;
            case "4007" :desc = ResManager.loadKDString("发票类型内容错误","CheckContant_25","imc-rim-common");break;
            case "4008" :desc = ResManager.loadKDString("开票日期不能为空","CheckContant_26","imc-rim-common");break;
            case "4012" :desc = ResManager.loadKDString("校验码长度必须为6","CheckContant_27","imc-rim-common");break;
            case "3999" :desc = ResManager.loadKDString("税局端口异常，请稍后重新进行查验","CheckContant_28","imc-rim-common");break;
            // Code 4999 gives a "not checked" description, not an error message.
            case "4999" :desc = ResManager.loadKDString("不查验","CheckContant_29","imc-rim-common");break;
            case "1022" :desc = ResManager.loadKDString("查验请求超时，请稍后再试","CheckContant_30","imc-rim-common");break;
            case "A0201" :desc = ResManager.loadKDString("非法的客户ID，请联系管理员","CheckContant_31","imc-rim-common");break;
            default:break;
        }
        return desc;
    }

    public static ErrorCode getCustomErrorCode(String errCode){
        // A null or blank code skips the database query and falls through to return null.
        if(StringUtils.isNotBlank(errCode)){
            QFilter filter1 = new QFilter("interface", "=", "check");
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            // Only rows whose interface field is "check" and whose out_code equals the given code
            // are matched. Only rim_code and rim_desc are read.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code","rim_code,rim_desc",new QFilter[]{filter1,filter2});
            if(obj != null){
                // The internal rim_code becomes the error code and rim_desc becomes its message.
                return new ErrorCode(obj.getString("rim_code"),obj.getString("rim_desc"));
            }
        }

        // This is reached for blank input and for codes with no configured row, so callers must
        // handle null.
        return null;
    }

}
