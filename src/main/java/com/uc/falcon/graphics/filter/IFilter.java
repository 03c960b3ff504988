/*
 * Contract for a filter stage: glInit prepares GL state, glProcess draws into a Texture target,
 * and onEvent receives events.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.base.Texture;
import com.uc.falcon.base.model.FalconEvent;

/**
 *
 * <p>
 *     定义GL资源初始化, 处理GL数据, 生命周期管理, 数据传递接口
 * </p>
 */
public interface IFilter extends Disposable {
    int glInit();
    void glProcess(Texture texture, int width, int height, int input);
    void onEvent(FalconEvent event);
}
