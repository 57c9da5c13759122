package com.valneria.gpm.cloudcontrol;

import com.valneria.gpm.template.CCStrategyTemplate;

/** The agent's own gate: every feature is on. */
public class DefaultCCStrategy extends CCStrategyTemplate {
    @Override
    protected boolean isEnabledByDefault(String key) {
        return true;
    }
}
