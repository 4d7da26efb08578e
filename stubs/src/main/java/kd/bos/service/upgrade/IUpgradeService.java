/*
 * Stand-in for the host platform: an upgrade service that the host runs after it has executed an
 * upgrade's SQL file.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
