package kd.taxc.tctsa.common.constant;

/**
 * 统计税金表字段常量的基类，反写服务继承此类（目前没有成员被使用）
 */
public class TjsjbFieldConstant {
}
