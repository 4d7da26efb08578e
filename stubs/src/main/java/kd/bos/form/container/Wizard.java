/* Stand-in for the host platform: a step wizard; its current step is set by a map (step index, status). */
package kd.bos.form.container;

import java.util.Map;

public class Wizard extends Container {

    private Map<String, Object> currentStep;

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
        record("setWizardCurrentStep", currentStep);
    }
}
