/*
 * Form plugin that passes each form's pre-open event to FpzsAnonymousUserService, which may cancel
 * the open for anonymous users.
 */
package kd.imc.rim.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

public class FpzsAnonymousUserPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FpzsAnonymousUserService.preOpenForm(e);
    }
}
