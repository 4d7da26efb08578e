package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSaveEkService;

/**
 * 发票保存EK的默认实现：保存前后不做扩展处理，沿用接口的默认行为。
 */
public class InvoiceSaveEkServiceImpl implements InvoiceSaveEkService {
}
