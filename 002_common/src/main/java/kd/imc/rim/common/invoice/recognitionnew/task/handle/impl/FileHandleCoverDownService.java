package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

public class FileHandleCoverDownService {
}
