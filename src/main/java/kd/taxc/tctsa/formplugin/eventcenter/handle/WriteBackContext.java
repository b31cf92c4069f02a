/*
 * Holds the inputs and intermediate results of one write-back run and picks the service that
 * carries it out. A caller fills type, extendInputMap and the declaration ids, then calls
 * getWriteBackService. That method tests each trigger in the shared static strategyMap against
 * this context and hands a fresh instance of the matching service a reference to the context. The
 * service and its caller then read and fill the same lists and maps held here, such as
 * mainDyoList, mainDyosMap, detailMaps, transferResult and failSbbIds.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.DetailMap;
import kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep.DkdjV2WriteBackServiceImpl;
import kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep.DkdjV3WriteBackServiceImpl;
import kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep.KjqysdsV2WriteBackServiceImpl;
import kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep.KjqysdsV3WriteBackServiceImpl;
import kd.taxc.tctsa.formplugin.eventcenter.handle.totf.CjrjybzjWriteBackServiceImpl;

/**
 * @describe: 回写上下文，存储每一次回写操作的相关数据
 */
public class WriteBackContext {

    /**
     * Used only to record that no trigger matched a context.
     */
    private static final Log logger = LogFactory.getLog(WriteBackContext.class);

    /**
     * 根据WriteBackTrigger内定义的条件筛选回写策略的实现类
     */
    private static Map<WriteBackTrigger, BaseWriteBackService> strategyMap = Collections.unmodifiableMap(
            new HashMap<WriteBackTrigger, BaseWriteBackService>() {

                {
                    // 代扣代缴回写，V2版本的模型
                    put(context -> {
                        // Each trigger first checks the business type, and any other type makes it
                        // return false at once, so a trigger only ever matches its own type.
                        if ("dkdj".equals(context.getType())) {
                            // When a caller names the V2 declaration model in metadataId, V2 is
                            // chosen without consulting the model flag.
                            if ("tcnfep_dkdj_declare_main".equals(context.getExtendInputMap().get("metadataId"))) {
                                return true;
                            } else {
                                // With no metadataId, or an unknown one, the model flag decides
                                // between V2 and V3, so the two triggers pick opposite services;
                                // the V3 metadataId never picks V2.
                                return !"tcnfep_dkdj_decl_main_new".equals(context.getExtendInputMap().get("metadataId"))
                                        && !MultiDeclareBizBusiness.isModelUpdated(context.getType());
                            }
                        }
                        return false;
                    }, new DkdjV2WriteBackServiceImpl());
                    // 代扣代缴回写，V3版本的模型
                    put(context -> {
                        if ("dkdj".equals(context.getType())) {
                            if ("tcnfep_dkdj_decl_main_new".equals(context.getExtendInputMap().get("metadataId"))) {
                                return true;
                            } else {
                                // This is the mirror of the V2 trigger: with no V3 metadataId, V3
                                // is chosen only once the model is updated, and never for the V2 id.
                                return !"tcnfep_dkdj_declare_main".equals(context.getExtendInputMap().get("metadataId"))
                                        && MultiDeclareBizBusiness.isModelUpdated(context.getType());
                            }
                        }
                        return false;
                    }, new DkdjV3WriteBackServiceImpl());
                    // 跨境预提所得税，V2版本的模型
                    put(context ->{
                        if ("kjqysds".equals(context.getType())) {
                            if ("tcnfep_kj_declare_main".equals(context.getExtendInputMap().get("metadataId"))) {
                                return true;
                            } else {
                                // When metadataId is absent, V2 is chosen only while the kjqysds
                                // model is not updated, and never for the V3 id.
                                return !"tcnfep_kj_decl_main_new".equals(context.getExtendInputMap().get("metadataId"))
                                        && !MultiDeclareBizBusiness.isModelUpdated(context.getType());
                            }
                        }
                        return false;
                    }, new KjqysdsV2WriteBackServiceImpl());
                    // 跨境预提所得税，V3版本的模型
                    put(context -> {
                        if ("kjqysds".equals(context.getType())) {
                            if ("tcnfep_kj_decl_main_new".equals(context.getExtendInputMap().get("metadataId"))) {
                                return true;
                            } else {
                                // When metadataId is absent, V3 is chosen only once the kjqysds
                                // model is updated, and never for the V2 id.
                                return !"tcnfep_kj_declare_main".equals(context.getExtendInputMap().get("metadataId"))
                                        && MultiDeclareBizBusiness.isModelUpdated(context.getType());
                            }
                        }
                        return false;
                    }, new KjqysdsV3WriteBackServiceImpl());
                    // Unlike the triggers above, this one matches on type alone and never reads
                    // metadataId or the model flag.
                    put(context -> "totf_cjrjybzj".equals(context.getType()), new CjrjybzjWriteBackServiceImpl());
                }
            });
    /**
     * 回写申报表
     */
    private List<Long> sbbIds = new ArrayList<>();
    /**
     * 是否全量回写
     */
    private Boolean allUpdate;
    /**
     * 具体业务类型
     */
    private String type;
    /**
     * 扩展入参
     */
    public Map<String, String> extendInputMap = new LinkedHashMap<>(8);
    /**
     * 扩展出参
     */
    public Map<String, Map<String, String>> extendOutputMap = new HashMap<>(8);
    /**
     * 中转对象
     */
    public List<DynamicObject> transferResult = new ArrayList<>();

    /**
     * 主对象集合
     */
    private List<DynamicObject> mainDyoList = new ArrayList<>();
    /**
     * 主对象集合
     */
    private Map<Long, DynamicObject> mainDyosMap = new HashMap<>(8);
    /**
     * 分录明细存值集合
     */
    private List<DetailMap> detailMaps = new ArrayList<>();
    /**
     * 转换失败的申报表id，其旧数据保留
     */
    private List<String> failSbbIds = new ArrayList<>();

    /**
     * Initially returns the unmodifiable map built above, so putting into it throws
     * UnsupportedOperationException.
     */
    public static Map<WriteBackTrigger, BaseWriteBackService> getStrategyMap() {
        return strategyMap;
    }

    /**
     * The field is static, so this replaces the strategy map for every context, and later
     * getWriteBackService calls on any context use the new map.
     */
    public static void setStrategyMap(Map<WriteBackTrigger, BaseWriteBackService> strategyMap) {
        WriteBackContext.strategyMap = strategyMap;
    }

    public List<DynamicObject> getMainDyoList() {
        return mainDyoList;
    }

    public void setMainDyoList(List<DynamicObject> mainDyoList) {
        this.mainDyoList = mainDyoList;
    }

    public Map<Long, DynamicObject> getMainDyosMap() {
        return mainDyosMap;
    }

    public void setMainDyosMap(Map<Long, DynamicObject> mainDyosMap) {
        this.mainDyosMap = mainDyosMap;
    }

    public List<DetailMap> getDetailMaps() {
        return detailMaps;
    }

    public void setDetailMaps(List<DetailMap> detailMaps) {
        this.detailMaps = detailMaps;
    }

    /**
     * There is no setter, so callers record failed ids by adding to the list this returns, which
     * is the context's own list.
     */
    public List<String> getFailSbbIds() {
        return failSbbIds;
    }

    public List<Long> getSbbIds() {
        return sbbIds;
    }

    public void setSbbIds(List<Long> sbbIds) {
        this.sbbIds = sbbIds;
    }

    /**
     * The field is boxed and stays null until set, so unboxing it before setAllUpdate is called
     * throws NullPointerException.
     */
    public Boolean getAllUpdate() {
        return allUpdate;
    }

    public void setAllUpdate(Boolean allUpdate) {
        this.allUpdate = allUpdate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The dkdj and kjqysds triggers read the metadataId key from this map, so it must not be null
     * when getWriteBackService runs.
     */
    public Map<String, String> getExtendInputMap() {
        return extendInputMap;
    }

    public void setExtendInputMap(Map<String, String> extendInputMap) {
        this.extendInputMap = extendInputMap;
    }

    public Map<String, Map<String, String>> getExtendOutputMap() {
        return extendOutputMap;
    }

    public void setExtendOutputMap(Map<String, Map<String, String>> extendOutputMap) {
        this.extendOutputMap = extendOutputMap;
    }

    public List<DynamicObject> getTransferResult() {
        return transferResult;
    }

    public void setTransferResult(List<DynamicObject> transferResult) {
        this.transferResult = transferResult;
    }

    /**
     * For the first matching trigger, returns a new service bound to this context; when nothing
     * matches, it logs and returns null, so callers must check for null. The map value serves only
     * to supply a class, which needs a no-argument constructor, and any reflection failure is
     * rethrown as IllegalStateException.
     */
    public BaseWriteBackService getWriteBackService() {
        // strategyMap is a HashMap, so entries come in no fixed order. Checked case by case, at
        // most one trigger matches any context: each V2/V3 pair splits every metadataId and flag
        // value between its two triggers, and the types differ, so the first match is the only
        // match.
        for (Map.Entry<WriteBackTrigger, BaseWriteBackService> entry : strategyMap.entrySet()) {
            if (entry.getKey().canStartWriteBack(this)) {
                BaseWriteBackService service;
                try {
                    // Each context gets a new instance of the matched service class, so write-backs
                    // running at the same time never share one service and its context.
                    service = entry.getValue().getClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // Binding happens before the return, so the service can read this context as soon
                // as the caller receives it.
                service.setContext(this);
                return service;
            }
        }
        logger.info("没有匹配到对应服务");
        return null;
    }
}
