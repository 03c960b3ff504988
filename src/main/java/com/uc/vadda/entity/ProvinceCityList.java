/*
 * Plain holder that pairs a province list with a list of city lists.
 */
package com.uc.vadda.entity;

import java.util.ArrayList;
import java.util.List;

public class ProvinceCityList {
    public List<Province> provinceList;
    public ArrayList<ArrayList<City>> cityArrayList;
}
