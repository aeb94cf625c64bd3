// Stand-in for QuickBuild, the CI server that loads this plugin: only the members that the plugin and the stand-in host call.
package com.pmease.quickbuild;

public class QuickbuildException extends RuntimeException {
    public QuickbuildException(String message) {
        super(message);
    }

    public QuickbuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
