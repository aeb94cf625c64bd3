// Stand-in for QuickBuild, the CI server that loads this plugin: only the members that the plugin and the stand-in host call.
package com.pmease.quickbuild.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Password {
}
