// Stand-in for QuickBuild, the CI server that loads this plugin: only the members that the plugin and the stand-in host call.
package com.pmease.quickbuild.web.page.administration.plugin;

public abstract class AbstractPluginSettingEditPage {
}
