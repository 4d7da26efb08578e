/*
 * Stand-in for the host platform: the high-availability switches asked for with a distributed
 * cache. The stand-in's cache is a single in-process copy, so the switches are only kept.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean clusterAvailable;
    private final boolean failover;

    public DistributeCacheHAPolicy(boolean clusterAvailable, boolean failover) {
        this.clusterAvailable = clusterAvailable;
        this.failover = failover;
    }

    public boolean isClusterAvailable() {
        return clusterAvailable;
    }

    public boolean isFailover() {
        return failover;
    }
}
