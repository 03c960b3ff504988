package com.uc.vadda.ui.ugc.paster;

/**
 * 验证接口
 */
public interface Validatable {
    /**
     * 验证
     */
    boolean validate();
}
