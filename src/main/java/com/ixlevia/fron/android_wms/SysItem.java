/*
 * Plain serializable record of one entry, whose fields SysAdapter reads directly.
 */
package com.ixlevia.fron.android_wms;

public class SysItem implements java.io.Serializable {

    String title;
    String url;
    String appId;
    String wareId;
    String appTag;

}
