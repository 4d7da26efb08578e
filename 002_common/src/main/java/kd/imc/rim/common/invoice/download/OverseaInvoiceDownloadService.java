/*
 * Reads comma-separated tax numbers for oversea invoice download from rim_config; when none are
 * configured it logs that and returns.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 海外发票下载
 */
public class OverseaInvoiceDownloadService {
    private static Log LOGGER = LogFactory.getLog(OverseaInvoiceDownloadService.class);

    public void download() {
        List<String> taxNos = getDownloadTaxNos();
        if (taxNos == null || taxNos.size() == 0) {
            // 未配置下载组织
            LOGGER.info("海外发票下载-未配置下载组织");
            return;
        }

    }
    private List<String> getDownloadTaxNos() {
        String taxNos = RimConfigUtils.getConfig("rim_config", "download_oversea_taxnos");
        if (StringUtils.isEmpty(taxNos)) {
          return null;
        }
        // Entries are split on commas without trimming, and an empty setting gives null rather
        // than an empty list.
        String[] result = taxNos.split(",");
        return Arrays.asList(result);
    }

}
