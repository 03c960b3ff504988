/*
 * Row for a list that mixes a positioning item, index headers and countries, told apart by the
 * negative itemType constants.
 */
package com.uc.vadda.entity;

public class Country {
    //定位条目
    public static final int ITEM_TYPE_POSITIONING = -1;
    //索引
    public static final int ITEM_TYPE_INDEX = -2;
    //国家条目
    public static final int ITEM_TYPE_COUNTRY = -3;

    //由于类型不同，定义的值也不同，用于区分
    public int itemType;

    public String id; //国家ID

    public String code; //国家代码

    public String name; //国家名

    public String index;
}
