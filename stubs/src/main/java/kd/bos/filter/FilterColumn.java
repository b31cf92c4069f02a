// Stand-in for the host platform's FilterColumn: a list filter column and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        defaultValues.addAll(Arrays.asList(values));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
