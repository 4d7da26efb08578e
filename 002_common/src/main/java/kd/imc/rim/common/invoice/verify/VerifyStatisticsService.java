package kd.imc.rim.common.invoice.verify;

public class VerifyStatisticsService {
}
