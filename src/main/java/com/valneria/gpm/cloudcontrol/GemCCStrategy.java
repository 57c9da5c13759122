package com.valneria.gpm.cloudcontrol;

import com.valneria.gpm.template.CCStrategyTemplate;

/** GEM's cloud control: features are on unless the cached data turns them off. */
public class GemCCStrategy extends CCStrategyTemplate {
    @Override
    protected boolean isEnabledByDefault(String key) {
        return true;
    }
}
