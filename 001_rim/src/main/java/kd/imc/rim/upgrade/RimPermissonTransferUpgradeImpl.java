/*
 * Runs a permission migration during upgrade by building a list of mapping rows. The rows go to
 * PermissionServiceHelper.appendPermItemAuthUpgrade when that method exists, or to
 * RimPermissonTransferUpgradeUtil when it does not. The outcome is judged from the returned
 * PermResult, and any error thrown along the way is caught and reported as a failed result.
 */
package kd.imc.rim.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

public class RimPermissonTransferUpgradeImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(RimPermissonTransferUpgradeImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try{
            result.setLog(ResManager.loadKDString("【权限迁移】升级开始","RimPermissonTransferUpgradeImpl_1", "imc-rim-formplugin", new Object[0]));
            //无变更
            Long[] arr = new Long[]{};
            // Each row has five items: a form number, a permission item id, a form number, a
            // second id and an empty Long array. The first five rows reuse the view permission id
            // from RimPermItemEnum.
            List<Object[]> perItem2NewMapList = new ArrayList<>(200);
            perItem2NewMapList.add(new Object[]{"rim_invoice",RimPermItemEnum.ITEM_VIEW.getPermId(),"rim_invoice","4XHZEMD6GM0=",arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice",RimPermItemEnum.ITEM_VIEW.getPermId(),"rim_invoice","4XHZN0MRD2RI",arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice",RimPermItemEnum.ITEM_VIEW.getPermId(),"rim_invoice","4XI+2KABPSE7",arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice",RimPermItemEnum.ITEM_VIEW.getPermId(),"rim_invoice","4XI+65QZEGGD",arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice",RimPermItemEnum.ITEM_VIEW.getPermId(),"rim_agric_down","4XI/A6VQ8=6J",arr});
            //根据数据权限单独添加
            perItem2NewMapList.add(new Object[]{"rim_invoice","23+Y3P5F6LEE","rim_invoice","4XIC9/G1M+EX",arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice","23+Y3P5F6LEE","rim_invoice","4XIC=U3/INF=",arr});
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult;
            try {
                // The helper method is looked up by reflection, so this code compiles and runs
                // whether or not the platform provides it. Only NoSuchMethodException triggers the
                // fallback; errors raised inside the invoked method reach the outer catch.
                Method method = PermissionServiceHelper.class.getMethod("appendPermItemAuthUpgrade", List.class, StringBuilder.class );
                upgradeResult = (PermResult)method.invoke(PermissionServiceHelper.class.newInstance(),perItem2NewMapList,pProcessInfo);
            } catch (NoSuchMethodException ex){
                logger.info("没有权限迁移方法" + ex.getMessage());
                upgradeResult = new RimPermissonTransferUpgradeUtil().upgrade(perItem2NewMapList,pProcessInfo);
            }
            // Success requires a non-null result whose code equals 0. Otherwise the text gathered
            // in pProcessInfo becomes the error info.
            if(null != upgradeResult && Objects.equals(0,upgradeResult.getCode())){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("【权限迁移】升级执行完毕","RimPermissonTransferUpgradeImpl_2", "imc-rim-formplugin", new Object[0]));
        }catch (Throwable e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【权限迁移】升级执行异常","RimPermissonTransferUpgradeImpl_3", "imc-rim-formplugin", new Object[0]);
            logger.error(errorInfo,e);
        }
        return result;
    }
}
