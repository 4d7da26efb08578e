/* Stand-in for the host platform: what to open on a mobile page. */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;
}
