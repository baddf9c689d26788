/*
 * Holds fixed code strings: two menu codes, and the reasons for rejecting received goods, each
 * mapped to its display text.
 */
package com.ixlevia.fron.android_wms.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Constants {

    public static class MenuMap {

        public static final String check = "01";

        public static final String maint = "02";

    }

    public static class rejectType {

        public final static String ONE = "1";
        public final static String TWO = "2";
        public final static String THREE = "3";
        public final static String FOUR = "4";
        public final static String FIVE = "5";
        public final static String SIX = "0";

        /**
         * LinkedHashMap keeps insertion order, so iterating yields codes 1 to 5 and then 0, the
         * free-text other reason, last.
         */
        public final static Map<String, String> MAP = new LinkedHashMap<String, String>();

        static {
            MAP.put(ONE, "包装破损变形严重");
            MAP.put(TWO, "包装污染、潮湿");
            MAP.put(THREE, "生产日期超出可收货效期");
            MAP.put(FOUR, "到货垛码混乱");
            MAP.put(FIVE, "到货数量大于收货订单数量");
            MAP.put(SIX, "其他原因（自定义填写）");

        }

    }

}
