package kd.imc.rim.common.invoice.input;

public class InputInvoiceDataService {
}
