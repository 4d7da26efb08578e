package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 发票勾选EK的默认实现：勾选结果不做扩展处理，沿用接口的默认行为。
 */
public class InvoiceSelectServiceImpl implements InvoiceSelectService {
}
