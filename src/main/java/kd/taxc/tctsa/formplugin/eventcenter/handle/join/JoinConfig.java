/*
 * Describes how a write-back reads detail records. It names the left table and field to join from,
 * the right table with its fields and filter, and the field linking the two. It also holds a
 * mapper for primary ids and a cell or row mapper that reshapes the fetched records. The holder
 * runs nothing itself; its mappers are lambdas that callers invoke.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * 数据关联设置
 */
public class JoinConfig implements Serializable {

    /**
     * 主表 tpo_declare_main_tsc、分表
     */
    private String leftTable;
    /**
     * Field of the left table used in the join; buildCommonJoinConfig sets it to id.
     */
    private String leftTableField;
    // 右表，即分录明细
    private String rightTable;
    /**
     * 关联字段 entryid、报表主表id（分录的父表）
     */
    private String pkField;
    /**
     * Comma-separated list of right-table fields to fetch, for example
     * entryid,cellnumber,index,value in buildCommonJoinConfig.
     */
    private String rightTableField;
    /**
     * 右边表的查询条件，查询分录明细封装前的数据集
     */
    private QFilter rightTableFilter;
    /**
     * 主键id转换
     */
    private PkMapper pkMapper;
    /**
     * 分录明细的一些特殊处理，包装单元格、行的数据
     */
    private DetailCellMapper detailCellMap;
    /**
     * Row-shaped counterpart of detailCellMap; the builder sets one or the other, so the unused
     * one stays null.
     */
    private DetailRowMapper detailRowMapper;


    public String getLeftTable() {
        return leftTable;
    }

    public void setLeftTable(String leftTable) {
        this.leftTable = leftTable;
    }

    public String getLeftTableField() {
        return leftTableField;
    }

    public void setLeftTableField(String leftTableField) {
        this.leftTableField = leftTableField;
    }

    public String getRightTable() {
        return rightTable;
    }

    public void setRightTable(String rightTable) {
        this.rightTable = rightTable;
    }

    public String getRightTableField() {
        return rightTableField;
    }

    public void setRightTableField(String rightTableField) {
        this.rightTableField = rightTableField;
    }

    public QFilter getRightTableFilter() {
        return rightTableFilter;
    }

    public void setRightTableFilter(QFilter rightTableFilter) {
        this.rightTableFilter = rightTableFilter;
    }

    public PkMapper getPkMapper() {
        return pkMapper;
    }

    public void setPkMapper(PkMapper pkMapper) {
        this.pkMapper = pkMapper;
    }

    public String getPkField() {
        return pkField;
    }

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    public DetailCellMapper getDetailCellMap() {
        return detailCellMap;
    }

    public void setDetailCellMap(DetailCellMapper detailCellMap) {
        this.detailCellMap = detailCellMap;
    }

    public DetailRowMapper getDetailRowMapper() {
        return detailRowMapper;
    }

    public void setDetailRowMapper(DetailRowMapper detailRowMapper) {
        this.detailRowMapper = detailRowMapper;
    }

    public JoinConfig() {
    }

    /**
     * Leaves both detail mappers null, so set them afterwards when records need reshaping.
     */
    public JoinConfig(String leftTable, String leftTableField, String rightTable, String pkField, String rightTableField, QFilter rightTableFilter, PkMapper pkMapper) {
        this.leftTable = leftTable;
        this.leftTableField = leftTableField;
        this.rightTable = rightTable;
        this.pkField = pkField;
        this.rightTableField = rightTableField;
        this.rightTableFilter = rightTableFilter;
        this.pkMapper = pkMapper;
    }

    /**
     * Each call returns a new builder with no fields, so configs from different calls share
     * nothing.
     */
    public static JoinConfigBuilder builder(){
        return new JoinConfigBuilder();
    }
}
