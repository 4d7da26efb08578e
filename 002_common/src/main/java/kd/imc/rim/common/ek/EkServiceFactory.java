/*
 * Hands out the three deprecated hook implementations, for invoice selection, query and save. Each
 * getter calls getConfig, which reads the "rim_ek" configuration afresh. If the slot's class name
 * is non-empty, the getter loads that class by name and creates it through its no-argument
 * constructor. When no name is set, or loading, creating or casting throws, it logs the error and
 * returns the built-in default implementation. Nothing is cached, so every call returns a new
 * instance.
 */
package kd.imc.rim.common.ek;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.model.EkServiceConfig;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * EK服务工厂：按配置的类名创建实现，未配置或创建失败时使用默认实现
 */
@SdkDeprecated
public class EkServiceFactory {

    private static Log logger = LogFactory.getLog(EkServiceFactory.class);

    @SdkDeprecated
    public static InvoiceSelectService getInvoiceSelectService() {
        // The config is re-read on each call, so a changed class name takes effect on the next
        // request.
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getAfterSelect())) {
            try {
                // The named class needs an accessible no-argument constructor and must implement
                // the interface. A wrong type throws ClassCastException, which the catch below
                // also handles.
                return (InvoiceSelectService) Class.forName(config.getAfterSelect()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getAfterSelect() + " error:", t);
            }
        }

        // Reached both when no class is configured and when the configured one failed.
        return new InvoiceSelectServiceImpl();
    }

    @SdkDeprecated
    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceQuery())) {
            try {
                return (InvoiceQueryEkService) Class.forName(config.getInvoiceQuery()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getInvoiceQuery() + " error:", t);
            }
        }

        return new InvoiceQueryEkServiceImpl();
    }

    @SdkDeprecated
    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceSave())) {
            try {
                return (InvoiceSaveEkService) Class.forName(config.getInvoiceSave()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getInvoiceSave() + " error:", t);
            }
        }

        return new InvoiceSaveEkServiceImpl();
    }

    private static EkServiceConfig getConfig() {
        // Each slot maps to one key: after_select, invoice_query and invoice_save. trimToEmpty
        // turns a missing or blank value into "", which the getters' isNotEmpty rejects, and
        // strips padding, so " a.B " becomes "a.B".
        Map<String, String> map = ImcConfigUtil.getValue("rim_ek");
        EkServiceConfig config = new EkServiceConfig();
        config.setAfterSelect(StringUtils.trimToEmpty(map.get("after_select")));
        config.setInvoiceQuery(StringUtils.trimToEmpty(map.get("invoice_query")));
        config.setInvoiceSave(StringUtils.trimToEmpty(map.get("invoice_save")));

        return config;
    }

}
