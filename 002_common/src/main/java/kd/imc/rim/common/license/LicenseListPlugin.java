package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the licensed lists: the list opens only when the host's licence answer grants it.
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base handling runs first; the licence check can still cancel the opening after it.
        super.preOpenForm(e);
        LicenseCheckService.preOpenForm(e);
    }
}
