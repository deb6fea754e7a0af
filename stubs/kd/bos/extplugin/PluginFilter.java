// Stand-in for the host platform's extension filter.
package kd.bos.extplugin;

public interface PluginFilter {
}
