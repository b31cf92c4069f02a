// Stand-in for the host platform's OrgViewServiceHelper (only its class name is used, as a query key).
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
