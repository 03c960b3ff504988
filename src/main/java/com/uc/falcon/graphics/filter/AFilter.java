/*
 * Abstract filter base that supplies an empty onEvent.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.model.FalconEvent;

/**
 * Base of falcon's filters: a filter that ignores events needs not say so.
 */
public abstract class AFilter implements IFilter {
    /**
     * The body is empty, so events reach a subclass only if it overrides this method.
     */
    @Override
    public void onEvent(FalconEvent event) {
    }
}
