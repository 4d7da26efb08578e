package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the licensed forms: the form opens only when the host's licence answer grants it.
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base handling runs first; the licence check can still cancel the opening after it.
        super.preOpenForm(e);
        LicenseCheckService.preOpenForm(e);
    }
}
