/*
 * Stand-in for the host platform: the host's licence answer for an app's business object.
 */
package kd.bos.license.api;

public class LicenseCheckResult {

    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
