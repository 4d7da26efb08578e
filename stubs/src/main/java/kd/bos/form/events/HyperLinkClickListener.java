/* Stand-in for the host platform: listens to the hyperlink clicks of an entry. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
