/* Stand-in for the host platform: a control showing a QR code of a url. */
package kd.bos.form.control;

public class QRCode extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        record("setUrl", url);
    }
}
