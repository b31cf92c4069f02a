// Stand-in for the host platform's ListSelectedRowCollection: rows picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
