/*
 * Province entry for a picker view; it shows its name and holds the cities under it.
 */
package com.uc.vadda.entity;

import com.uc.vadda.pickerview.data.PickerViewData;

import java.util.List;

public class Province implements PickerViewData {

    public String name;
    public List<City> cityList;

    /**
     * Pickerview 相关回调函数
     * 重载getPickerViewText方法以返回给Pikcerview展示的文本
     */
    @Override
    public String getPickerViewText() {
        return name;
    }
}
