// Stand-in for the host platform's IUpgradeService: a data-upgrade step.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
