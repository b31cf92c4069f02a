// Stand-in for the host platform's IFormPlugin: a form plugin (all plugins extend AbstractFormPlugin).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
