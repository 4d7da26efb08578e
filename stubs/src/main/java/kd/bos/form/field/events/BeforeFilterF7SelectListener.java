/* Stand-in for the host platform: listens before a filter field opens its selection list. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
