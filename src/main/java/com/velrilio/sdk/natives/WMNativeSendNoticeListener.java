package com.velrilio.sdk.natives;

import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.WMBidResult;

/**
 * 通用的自渲染 通知接口
 */
public interface WMNativeSendNoticeListener {

  /**
   *
   * @param instanceId Windmill后台统计需要
   * @param currentAd 当前Ad要被渲染的对象
   * @param bidResult 竞价结果
   * @return 是否发送通知
   */
  boolean shouldSendNotice(String instanceId, AdInfo currentAd, WMBidResult bidResult);


}
