/*
 * Checks a country base-data record by its number field, and a null record is simply false.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区
 */
public class CountryHelper {

    /**
     * 是否中国大陆（国家编码 CN）
     */
    public static boolean isChina(DynamicObject country) {
        return country != null && "CN".equals(country.getString("number"));
    }
}
