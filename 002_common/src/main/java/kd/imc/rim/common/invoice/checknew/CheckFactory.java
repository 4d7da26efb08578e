/*
 * Creates the CheckService used for invoice verification. The default and LqCheckService instances
 * are built directly. getCheckService instead builds an instance from a configured class name, and
 * uses AwsCheckService when that name is null or empty.
 */
package kd.imc.rim.common.invoice.checknew;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.checknew.impl.AwsCheckService;
import kd.imc.rim.common.invoice.checknew.impl.LqCheckService;
import kd.imc.rim.common.message.exception.MsgException;

public class CheckFactory {

    /**
     * 默认的aws查验
     * @return
     */
    public static CheckService getDefaultCheckService() {
        return new AwsCheckService();
    }

    public static CheckService getLqCheckService() {
        return new LqCheckService();
    }

    /**
     * 根据类配置查验
     *
     * @return
     */
    public static CheckService getCheckService(String checkImplStr) {

        if (StringUtils.isEmpty(checkImplStr)) {
            return getDefaultCheckService();
        }
        try {
            // The name must be a fully qualified class that implements CheckService and has an
            // accessible no-argument constructor. Any failure, including a failed cast, is
            // rethrown as a MsgException with the FAIL code and a message pointing to the
            // recognition check configuration.
            return (CheckService) Class.forName(checkImplStr).newInstance();
        } catch (Exception e) {
            throw new MsgException(e, ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("查验方式配置有误，请检查进项配置-收票管理配置-识别查验方式配置。",
                            "CheckFactory_0", "imc-rim-common", new Object[0]));
        }
    }

}
