package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;

/**
 * 发票查询EK的默认实现：标准列表配置、过滤和转换，沿用接口的默认行为。
 */
public class InvoiceQueryEkServiceImpl implements InvoiceQueryEkService {
}
