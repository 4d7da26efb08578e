/*
 * Maps a channel code (dkType) to the service object that handles one kind of deduction work for
 * that channel. Every factory method compares the code against string literals and returns null
 * for a code it does not handle, so callers must null-check the result. Some channels get an
 * anonymous adapter instead of a dedicated class. These adapters route the synchronous part back
 * through newInstanceForDeduct and the result polling through newInstanceForAsyncDeductSelect or
 * an async agricultural service.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.collector.impl.NewEtaxInvoiceDownService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.BwAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncAgrichandleService;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewAsyncAgrichandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;

import java.util.List;

/**
 * 按收票通道(dkType，来自税号的企业配置)创建对应的抵扣服务：
 * 1-税盘，2-证书(Holytax)，3-航信，4-新电子税局，5-乐企，6-百望。
 * 通道不支持的服务返回null，由调用方提示“税局接口配置错误”。
 */
public class DeductServiceFactory {

    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        return newInstanceForDeduct(dkType, orgId, null);
    }

    /**
     * A null or unknown dkType matches no branch and yields null rather than an exception, for
     * example "7" returns null.
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId, AbstractFormPlugin plugin) {
        DeductService deductService = null;
        if ("1".equals(dkType)) {
            deductService = new ShuipanNewDeductService(orgId);
        } else if ("2".equals(dkType)) {
            deductService = new HolytaxDeductService(orgId);
        } else if ("3".equals(dkType)) {
            deductService = new AisinoDeductService(orgId);
        } else if ("4".equals(dkType)) {
            deductService = new NewEtaxDeductService(orgId);
        } else if ("5".equals(dkType)) {
            // Channels 5 and 6 are obtained from the static forChannel methods of their classes,
            // while the other channels are built with a constructor.
            deductService = LqDeductService.forChannel(orgId);
        } else if ("6".equals(dkType)) {
            deductService = BwDeductService.forChannel(orgId);
        }
        // The plugin is attached only after a service exists. The field is written directly, so
        // any of the six channel services carries the calling form plugin, or null when the
        // two-argument overload was used.
        if (deductService != null) {
            deductService.plugin = plugin;
        }
        return deductService;
    }

    /**
     * 税局入账只有新电子税局和乐企支持，入账按当前请求的组织发起
     */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        // Only codes "4" and "5" pass this check. The organisation is read from the current
        // RequestContext, so the call needs a request context with an organisation set.
        if (!"4".equals(dkType) && !"5".equals(dkType)) {
            return null;
        }
        return newInstanceForDeduct(dkType, RequestContext.get().getOrgId());
    }

    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        if ("4".equals(dkType)) {
            return new NewEtaxDeductSelectService();
        } else if ("5".equals(dkType)) {
            return new LqDeductSelectService();
        } else if ("6".equals(dkType)) {
            return new BwDeductSelectService();
        } else if ("1".equals(dkType) || "2".equals(dkType) || "3".equals(dkType)) {
            // 税盘、证书、航信通道勾选同步返回结果
            return new DeductSelectService() {
                @Override
                public DeductService getDeductServiceImpl(Long orgId) {
                    // The synchronous side of selection for channels 1 to 3 is delegated to the
                    // ordinary deduct service for the same code and organisation, without a
                    // plugin.
                    return newInstanceForDeduct(dkType, orgId);
                }

                @Override
                public void queryAsyncSelectResult(List<String> batchNoList) {
                    // For code "3" newInstanceForAsyncDeductSelect has no branch and returns null,
                    // so polling a batch on that channel does nothing. Codes "1" and "2" forward
                    // the batch numbers to their async services.
                    AsyncDeductSelectService asyncService = newInstanceForAsyncDeductSelect(dkType);
                    if (asyncService != null) {
                        asyncService.queryAsyncSelectResultByBatchNo(batchNoList);
                    }
                }
            };
        }
        return null;
    }

    /**
     * Code "3" is absent here, unlike in newInstanceForDeductSelect, so callers get null for that
     * channel.
     */
    public static AsyncDeductSelectService newInstanceForAsyncDeductSelect(String dkType) {
        if ("1".equals(dkType)) {
            return new ShuipanNewAsyncDeductSelectService();
        } else if ("2".equals(dkType)) {
            return new HolytaxAsyncDeductSelectService();
        } else if ("4".equals(dkType)) {
            return new NewEtaxAsyncDeductSelectService();
        } else if ("5".equals(dkType)) {
            return new LqAsyncDeductSelectService();
        } else if ("6".equals(dkType)) {
            return new BwAsyncDeductSelectService();
        }
        return null;
    }

    /**
     * Polling of recorded-handle results uses the same async selection classes as
     * newInstanceForAsyncDeductSelect, but only for codes "4" and "5", matching
     * newInstanceForRecordedHandle.
     */
    public static AsyncDeductSelectService newInstanceForAsyncQueryResultRecorded(String dkType) {
        if ("4".equals(dkType)) {
            return new NewEtaxAsyncDeductSelectService();
        } else if ("5".equals(dkType)) {
            return new LqAsyncDeductSelectService();
        }
        return null;
    }

    public static AsyncDeductSelectService newInstanceForAsyncAgricHandle(String dkType) {
        if ("4".equals(dkType)) {
            return new NewAsyncAgrichandleService();
        } else if ("5".equals(dkType)) {
            return new LqAsyncAgrichandleService();
        }
        return null;
    }

    public static AgricInvoiceHandleService newInstanceForAgricInvoiceHandle(String dkType) {
        if ("4".equals(dkType)) {
            return new NewAgricInvoiceHandleService();
        } else if ("5".equals(dkType)) {
            // 乐企农产品处理提交后由乐企异步结果查询服务取回结果
            return new NewAgricInvoiceHandleService() {
                @Override
                public DeductService getDeductServiceImpl(Long orgId) {
                    // Channel 5 reuses the handling flow of the code-4 class and swaps in a
                    // channel-5 deduct service, built directly with its constructor rather than
                    // through forChannel.
                    return new LqDeductService(orgId);
                }

                @Override
                public void queryAsyncSelectResult(List<String> batchNoList) {
                    // A null or empty batch list is skipped, so no channel-5 async query is made
                    // for it.
                    if (batchNoList != null && !batchNoList.isEmpty()) {
                        new LqAsyncAgrichandleService().queryAsyncSelectResultByBatchNo(batchNoList);
                    }
                }
            };
        }
        return null;
    }

    /**
     * 发票主信息下载：新电子税局向税局提交表头下载申请；税盘、证书、航信通道登记下载日志，由下载任务按通道取回
     */
    public static InvoiceMainInfoDownService newInstanceForInvoiceMainInfoDown(String dkType, Long orgId,
            AbstractFormPlugin plugin) {
        if ("4".equals(dkType)) {
            return new NewEtaxInvoiceDownService(orgId);
        } else if ("1".equals(dkType) || "2".equals(dkType) || "3".equals(dkType)) {
            // The parameter is copied to a local so the instance initializer below can assign it
            // to the inherited orgId field. Inside the anonymous class the name orgId refers to
            // that field.
            Long downOrgId = orgId;
            return new InvoiceMainInfoDownService() {
                {
                    this.orgId = downOrgId;
                    this.plugin = plugin;
                }

                @Override
                public DeductService getDeductServiceImpl(Long orgId) {
                    // The deduct service for the download is built with the same dkType and plugin
                    // captured from the enclosing call, while orgId is the value the caller passes
                    // at that time.
                    return newInstanceForDeduct(dkType, orgId, plugin);
                }
            };
        }
        return null;
    }
}
