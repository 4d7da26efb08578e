package kd.imc.rim.common.invoice.fpzs;

public class FpzsAwsService {
}
