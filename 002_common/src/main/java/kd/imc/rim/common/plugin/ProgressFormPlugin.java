package kd.imc.rim.common.plugin;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the forms that run a long task in the background and poll for its result behind a
 * progress dialog. startProcess shows the dialog and asks the client to send the custom event
 * "dialogProcess" to this form at a fixed interval; every such event reaches dialogProcess until
 * the subclass calls stopProcess.
 */
public abstract class ProgressFormPlugin extends AbstractFormPlugin {

    /** key of the client-side control that sends the polling events */
    public static final String PROCESS_KEY = "rim_progress_dialog";

    /** name of the polling event */
    public static final String PROCESS_EVENT = "dialogProcess";

    /** polling interval in milliseconds */
    public static final int PROCESS_INTERVAL = 1000;

    private static final String PROCESS_RUNNING = "rim_progress_running";

    private static final String CMD_START = "startProgressDialog";

    private static final String CMD_STOP = "stopProgressDialog";

    /**
     * Shows the progress dialog with the given tips and starts polling.
     */
    public void startProcess(String[] tips) {
        // Null tips give an empty text; several tips are joined with one space.
        String tip = tips == null ? "" : StringUtils.join(tips, " ");
        // The flag is set before the client is told to start, so the first polling event already
        // finds it set.
        getPageCache().put(PROCESS_RUNNING, "1");
        getView().showLoading(new LocaleString(tip));
        // Arguments: control key, event name, interval (1000 ms) and the tip text.
        getView().executeClientCommand(CMD_START, PROCESS_KEY, PROCESS_EVENT, PROCESS_INTERVAL, tip);
    }

    /**
     * Closes the progress dialog and stops polling; later polling events are ignored.
     */
    public void stopProcess() {
        // Calling it twice, or without a start, does nothing, so the stop command is never sent
        // twice.
        if (!isProcessing()) {
            return;
        }
        // The flag is removed first, so polling events already on their way are dropped by
        // customEvent.
        getPageCache().remove(PROCESS_RUNNING);
        getView().executeClientCommand(CMD_STOP, PROCESS_KEY);
        getView().hideLoading();
    }

    public boolean isProcessing() {
        return "1".equals(getPageCache().get(PROCESS_RUNNING));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events from other controls or with other names pass through untouched, and polling that
        // arrives after stopProcess is ignored.
        if (PROCESS_KEY.equals(e.getKey()) && PROCESS_EVENT.equals(e.getEventName()) && isProcessing()) {
            dialogProcess(e.getEventArgs());
        }
    }

    /**
     * One polling round while the progress dialog is shown.
     *
     * @param eventArgs arguments sent by the client with the polling event
     */
    public abstract void dialogProcess(String eventArgs);
}
