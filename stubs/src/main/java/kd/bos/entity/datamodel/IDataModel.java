// Stand-in for the host platform's IDataModel: the data of a form (implemented by kd.bos.mvc.base.FormModel).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    void deleteEntryData(String entryKey);

    int createNewEntryRow(String entryKey);

    int getEntryRowCount(String entryKey);

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
