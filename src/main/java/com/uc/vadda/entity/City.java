/*
 * City entry for a picker view, which shows the city's name as its item text.
 */
package com.uc.vadda.entity;

import com.uc.vadda.pickerview.data.PickerViewData;

public class City implements PickerViewData {
    public String id;
    public String name;

    /**
     * Pickerview 相关回调函数
     * 重载getPickerViewText方法以返回给Pikcerview展示的文本
     */
    @Override
    public String getPickerViewText() {
        return name;
    }
}
