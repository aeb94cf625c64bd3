/*
 * Registers three build steps with the QuickBuild host. getExtensions returns an array of
 * anonymous StepProvider objects, one each for DeployStep, PromoteStep and CleanupStep, and each
 * provider only reports its Step class through getStepClass. The four settings overrides return
 * the AbstractPlugin result unchanged, so the plugin's settings and edit page are whatever the
 * base class supplies.
 */
package com.dalmelix.qbplugin;

import com.pmease.quickbuild.extensionpoint.StepProvider;
import com.pmease.quickbuild.pluginsupport.AbstractPlugin;
import com.pmease.quickbuild.stepsupport.Step;
import com.pmease.quickbuild.web.page.administration.plugin.AbstractPluginSettingEditPage;
import com.dalmelix.qbplugin.cleanup.CleanupStep;
import com.dalmelix.qbplugin.deploy.DeployStep;
import com.dalmelix.qbplugin.promote.PromoteStep;

public class Activator extends AbstractPlugin {
    @Override
    public Object[] getExtensions() {
        // A Step class not listed in this array is not offered by the plugin, so a new step needs
        // another provider here.
        return new Object[]{
                new StepProvider() {
                    @Override
                    public Class<? extends Step> getStepClass() {
                        return DeployStep.class;
                    }
                }
                , new StepProvider() {
                    @Override
                    public Class<? extends Step> getStepClass() {
                        return PromoteStep.class;
                    }
                }
                , new StepProvider() {
                    @Override
                    public Class<? extends Step> getStepClass() {
                        return CleanupStep.class;
                    }
                }
        };
    }

    @Override
    public Class<?> getSettingClass() {
        return super.getSettingClass();
    }

    @Override
    public Class<?> getConfigurationSettingClass() {
        return super.getConfigurationSettingClass();
    }

    @Override
    public Class<?> getUserSettingClass() {
        return super.getUserSettingClass();
    }

    @Override
    public AbstractPluginSettingEditPage getSettingEditPage() {
        return super.getSettingEditPage();
    }


}
