package com.velrilio.sdk.natives;

import com.velrilio.sdk.models.AdInfo;

/**
 * 通用的自渲染 高亏接口
 */
public interface WMNativeLossHighestListener {

  /**
   *
   * @param instanceId Windmill后台统计需要
   * @param currentAd 当前Ad要被渲染的对象
   * @param highestAd 被填充的最高价的那个广告（可能等于currentAd）
   * @return true 表示保留该广告
   */
  boolean keepLossAd(String instanceId, AdInfo currentAd, AdInfo highestAd);

  /**
   * 获取亏损次数
   * @param instanceId
   * @return 亏损次数
   */
  int getLossHighestCount(String instanceId);
}
