/* Stand-in for the host platform: the filters a list is opened with (one filter and a list of further ones). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /** Every filter held: the single filter, then the list. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        if (getFilter() != null) {
            all.add(getFilter());
        }
        for (QFilter filter : qFilters) {
            if (filter != null) {
                all.add(filter);
            }
        }
        return all;
    }
}
