// Stand-in for the host platform's ShowType: how a shown form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
