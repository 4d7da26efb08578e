package kd.imc.rim.common.invoice.collector;

public class InvoiceHisDataSyncThread {
}
