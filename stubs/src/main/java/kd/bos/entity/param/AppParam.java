/*
 * Stand-in for the host platform: which app parameters to read: app, org, org view, account book.
 */
package kd.bos.entity.param;

/**
 * Its two-argument constructor fills app and org, leaving view type and account book null.
 */
public class AppParam {

    private String appId;
    private Long orgId;
    private String viewType;
    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }
}
