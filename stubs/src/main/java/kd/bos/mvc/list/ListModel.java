/* Stand-in for the host platform: the data side of a list (the result of its last query). */
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryResult;

public class ListModel {

    private QueryResult queryResult;

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
    }
}
