// Stand-in for QuickBuild, the CI server that loads this plugin: only the members that the plugin and the stand-in host call.
package com.pmease.quickbuild.stepsupport;

import com.pmease.quickbuild.pluginsupport.AbstractPlugin;

import java.io.Serializable;

public abstract class Step implements Serializable {
    private StepRuntime.Status status;
    private final StepRuntime runtime = new StepRuntime();
    private transient AbstractPlugin plugin;

    public abstract void run();

    public StepRuntime.Status getStatus() {
        return status;
    }

    public void setStatus(StepRuntime.Status status) {
        this.status = status;
    }

    public StepRuntime getRuntime() {
        return runtime;
    }

    public AbstractPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractPlugin plugin) {
        this.plugin = plugin;
    }
}
