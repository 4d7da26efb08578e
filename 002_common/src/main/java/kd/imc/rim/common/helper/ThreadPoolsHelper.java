/*
 * Holds one shared cached thread pool for async select-result queries, created when the class
 * loads.
 */
package kd.imc.rim.common.helper;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadPoolsHelper {

    public static ThreadPool queryAsyncSelectResultThreadPool = ThreadPools
            .newCachedThreadPool("rim_query_aysnc_select_result_thread", 3, 100);

}
