/*
 * Implemented by RecognitionCheckParentTask, whose handle caches each page's invoices.
 */
package kd.imc.rim.common.invoice.recognition.listener;

/**
 * 识别进度监听：文件每识别完一页（或识别失败时）通知一次
 */
public interface IRecognitionListener {

    void handle(RecognitionListenerResult result);
}
