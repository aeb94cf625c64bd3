// Stand-in for QuickBuild, the CI server that loads this plugin: only the members that the plugin and the stand-in host call.
package com.pmease.quickbuild.pluginsupport;

import com.pmease.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;

public abstract class AbstractPlugin {
    private String classpath;

    public abstract Object[] getExtensions();

    public Class<?> getSettingClass() {
        return null;
    }

    public Class<?> getConfigurationSettingClass() {
        return null;
    }

    public Class<?> getUserSettingClass() {
        return null;
    }

    public AbstractPluginSettingEditPage getSettingEditPage() {
        return null;
    }

    /** The path of the plugin's jar. */
    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }
}
