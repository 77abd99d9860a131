/*
 * Tracks native-ad video playback and turns player events into callbacks on a weakly held
 * `WMCustomNativeAdData`, adding periodic progress reports. Event methods move `playState` between
 * `IDLE`, `PLAYING`, `PAUSED` and `COMPLETED` and start or stop a self-reposting runnable on a
 * main-looper `Handler`. Each tick calls `syncFromChannel`, which either re-sends the position
 * last pushed through `onVideoProgressUpdate` or pulls duration and position from an
 * `IVideoInfoFromChannel`. `notifyProgress` forwards only positions that differ from the previous
 * one. `initialize` must run before any method that uses `handler` or `progressRunnable`, and
 * `destroy` ends all further callbacks.
 */
package com.velrilio.sdk.natives;

import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 视频播放监听器包装类
 * 用于统一处理不同模板的视频进度回调，并支持从渠道侧主动获取视频信息
 *
 */
public class WMNativeAdMediaListenerWrapper {

  // 播放状态枚举
  public enum PlaybackState {
    IDLE,
    PLAYING,
    PAUSED,
    COMPLETED
  }

  // 默认本地定时回调间隔：1s
  public static final int DEFAULT_PROGRESS_INTERVAL = 1000;
  // 本地定时回调间隔最小值：500ms
  public static final int MIN_PROGRESS_INTERVAL = 500;

  // 弱引用持有AdData，防止内存泄漏
  public WeakReference<WMCustomNativeAdData> adDataRef;
  // 播放状态
  public final AtomicReference<PlaybackState> playState = new AtomicReference<>(PlaybackState.IDLE);
  // 视频总时长(ms)，默认 -1 表示未知
  public final AtomicLong videoDuration = new AtomicLong(-1);
  // 当前播放位置(ms)
  public final AtomicLong currentPosition = new AtomicLong(0);
  // 播放开始时间(ms)
  public final AtomicLong playStartTime = new AtomicLong(0);
  // 保存的位置
  public final AtomicLong savedPosition = new AtomicLong(0);
  // 保存的总时长
  public final AtomicLong savedDuration = new AtomicLong(0);
  // 主线程Handler
  public Handler handler;
  // 进度更新Runnable
  public Runnable progressRunnable;
  // 进度更新间隔(ms)
  public int progressUpdateInterval = DEFAULT_PROGRESS_INTERVAL;
  // 销毁标志
  public final AtomicBoolean destroyed = new AtomicBoolean(false);
  // 是否已经收到过渠道回调（优先使用渠道回调）
  public boolean progressReported = false;
  // 是否设置了渠道侧视频信息获取接口
  public boolean hasVideoInfoChannel=false;
  // 主动获取接口
  public IVideoInfoFromChannel videoInfoChannel;
  // 上次回调的进度值，用于避免重复回调相同值
  public long lastNotifiedProgress = -1;

  /**
   * 渠道侧视频信息获取接口,提供视频总时长和当前播放进度的主动获取能力
   */
  public interface IVideoInfoFromChannel {

    /**
     * 获取视频总时长
     * @return 视频总时长(ms)，小于等于0表示未知
     */
    long getVideoDuration();

    /**
     * 获取当前播放进度
     * @return 当前播放进度(ms)，小于0表示未知
     */
    long getVideoProgress();
  }

  /**
   * The channel is not set here, so hasVideoInfoChannel stays false until setVideoInfoFromChannel
   * is called.
   */
  public WMNativeAdMediaListenerWrapper(WMCustomNativeAdData adData) {
    // No channel is attached here, so progress comes only from `onVideoProgressUpdate` until
    // `setVideoInfoFromChannel` is called.
    initialize(adData);
  }

  public WMNativeAdMediaListenerWrapper(WMCustomNativeAdData adData, IVideoInfoFromChannel videoInfoChannel) {
    setVideoInfoFromChannel(videoInfoChannel);
    initialize(adData);
  }

  /**
   * The handler is bound to the main looper, so every posted progress tick, and the callbacks it
   * triggers, runs on the main thread.
   */
  public final void initialize(WMCustomNativeAdData adData) {
    this.adDataRef = new WeakReference<>(adData);
    this.handler = new Handler(Looper.getMainLooper());
    createProgressRunnable();
  }

  /**
   * 销毁资源，取消所有回调
   */
  public void destroy() {
    // `compareAndSet` lets the teardown run only once. Afterwards `adDataRef.get()` returns null,
    // so later event calls fire no callbacks, and a tick already queued exits on the `destroyed`
    // check.
    if (destroyed.compareAndSet(false, true)) {
      handler.removeCallbacks(progressRunnable);
      adDataRef.clear();
      handler.removeCallbacksAndMessages(null);
      progressRunnable = null;
      videoInfoChannel = null;
    }
  }
  /**
   * 视频开始播放
   * @param totalDuration 视频总时长(ms)
   */
  public void onVideoStart(long totalDuration) {
    // The previous state is captured before `reset()` sets it to `IDLE`. This lets the branch
    // below still tell a restart after `COMPLETED` or `IDLE` apart from a resume after `PAUSED`.
    PlaybackState currentState = playState.get();
    // 重置进度回调（允许重新播放）
    // 如果是从IDLE或COMPLETED状态开始播放，完全重置状态
    if (currentState == PlaybackState.IDLE || currentState == PlaybackState.COMPLETED) {
      // The reset clears position and duration but keeps `progressReported`,
      // `lastNotifiedProgress` and the channel, which all carry over to the next play.
      reset();
    }
    // 直接赋值，不考虑并发情况
    videoDuration.set(totalDuration);
    WMCustomNativeAdData adData = adDataRef.get();
    if (adData != null) {
      adData.callNativeAdVideoStart();
    }
    // 如果已经收到过回调或已设置主动获取接口，直接启动定时器
    if (progressReported || hasVideoInfoChannel) {
      // When a progress source exists, any previous state goes straight to `PLAYING` with an
      // immediate tick, and no resume callback is fired even when the state was `PAUSED`.
      playState.set(PlaybackState.PLAYING);
      scheduleProgressUpdate();
      return;
    }
    // 启动定时器回调
    if (currentState != PlaybackState.PLAYING) {
      if (currentState == PlaybackState.PAUSED) {
        // 从暂停状态恢复播放
        onVideoResume();
      } else {
        // 开始新的播放
        playState.set(PlaybackState.PLAYING);
        playStartTime.set(System.currentTimeMillis());
        // This starts nothing when `totalDuration` is 0 or negative, for example
        // `onVideoStart(0)`, because `scheduleProgressUpdate` needs a positive duration.
        scheduleProgressUpdate();
      }
    }
  }

  /**
   * 视频播放进度更新（由渠道回调）
   *
   * @param currentPosition 当前播放位置(ms)
   * @param totalDuration   视频总时长(ms)
   */
  public void onVideoProgressUpdate(long currentPosition, long totalDuration) {
    // 直接赋值，不考虑并发情况
    if (videoDuration.get() != totalDuration) {
      // A changed duration restarts the tick chain with an immediate run. An unchanged duration
      // leaves the running chain alone.
      videoDuration.set(totalDuration);
      // 重新调度更新，确保使用最新的时长
      scheduleProgressUpdate();
    }
    // The position is only stored here. The next tick forwards it through `syncFromChannel`. For
    // example, a report of 3000/15000 is sent once, and later ticks send nothing until the
    // position changes.
    this.currentPosition.set(currentPosition);
    // 标记已收到渠道进度回调
    progressReported = true;
    playState.set(PlaybackState.PLAYING);
  }

  /**
   * 视频离屏通知：更新播放状态，停止进度回调（但不释放资源）
   */
  public void onVideoPause() {
    WMCustomNativeAdData adData = adDataRef.get();
    if (adData != null) {
      adData.callNativeAdVideoPause();
    }
    // The pause callback always fires, but the state and the timer only change when a progress
    // source exists.
    if (!progressReported && !hasVideoInfoChannel) {
      return;
    }
    // Only the pending ticks are removed and the position is kept, so `onVideoResume` continues
    // from the same point.
    playState.set(PlaybackState.PAUSED);
    // 停止定时更新，但保留状态
    handler.removeCallbacks(progressRunnable);
  }

  /**
   * 视频从离屏恢复屏幕，重新开始进度回调
   */
  public void onVideoResume() {
    WMCustomNativeAdData adData = adDataRef.get();
    if (adData != null) {
      adData.callNativeAdVideoResume();
    }
    if (!progressReported && !hasVideoInfoChannel) {
      return;
    }
    playState.set(PlaybackState.PLAYING);
    // 重新调度进度更新，会从当前位置继续计算
    scheduleProgressUpdate();
  }

  /**
   * 视频播放完成
   */
  public void onVideoCompleted() {
    // This guard lets the completed callback fire once per play, even when both a channel tick and
    // a direct call report completion.
    if (playState.get() != PlaybackState.COMPLETED) {
      playState.set(PlaybackState.COMPLETED);
      // Ticks stop before the final notify, so no later tick can send a position after completion.
      handler.removeCallbacks(progressRunnable);
      // The reported position snaps to the full duration, when known, so the last progress
      // matches the total. For example, 14200 of 15000 is reported as 15000.
      if(videoDuration.get()>0 && currentPosition.get()!=videoDuration.get()){
        currentPosition.set(videoDuration.get());
        //回调当前播放进度
        notifyProgress(currentPosition.get(),videoDuration.get());
      }
      // The completed callback comes after the snapped final progress, so listeners see the full
      // position first.
      WMCustomNativeAdData adData = adDataRef.get();
      if (adData != null) {
        adData.callNativeAdVideoCompleted();
      }
    }
  }

  /**
   * 视频加载完成
   */
  public void onVideoLoad() {
    WMCustomNativeAdData adData = adDataRef.get();
    if (adData != null) {
      adData.callNativeAdVideoLoad();
    }
  }

  /**
   * 视频播放错误
   *
   * @param error 错误信息
   */
  public void onVideoError(WMAdapterError error) {
    WMCustomNativeAdData adData = adDataRef.get();
    if (adData != null) {
      adData.callNativeAdVideoError(error);
    }
    // Returning to `IDLE` makes the next `onVideoStart` perform a full reset.
    playState.set(PlaybackState.IDLE);
    handler.removeCallbacks(progressRunnable);
  }

  /**
   * 设置渠道侧视频信息获取接口
   */
  public void setVideoInfoFromChannel(IVideoInfoFromChannel videoInfoChannel) {
    // Passing null clears both the flag and the channel, so `syncFromChannel` stops querying it.
    hasVideoInfoChannel = videoInfoChannel != null;
    this.videoInfoChannel = videoInfoChannel;
  }

  /**
   * 获取当前播放进度（ms）
   * @return 当前播放进度(ms)
   */
  public long getCurrentPosition() {
    return currentPosition.get();
  }

  /**
   * 获取视频总时长（ms）
   * @return 视频总时长(ms)，未知为 -1
   */
  public long getVideoDuration() {
    return videoDuration.get();
  }

  /**
   * 获取是否正在播放
   *
   * @return true 正在播放，false 未播放 或 暂停
   */
  public boolean isPlaying() {
    return playState.get() == PlaybackState.PLAYING;
  }

  /**
   * 获取是否已暂停
   *
   * @return true 暂停，false 未播放 或 播放
   */
  public boolean isPaused() {
    return playState.get() == PlaybackState.PAUSED;
  }

  /**
   * 获取是否已完成（如果视频播放完成则直接返回true）
   *
   * @return true 完成，false 未播放 或 播放 或 暂停
   */
  public boolean isCompleted() {
    return playState.get() == PlaybackState.COMPLETED;
  }

  /**
   * 获取监听是否已经销毁
   *
   * @return true 已销毁，false 未销毁
   */
  public boolean isDestroyed() {
    return destroyed.get();
  }
  /**
   * 重置状态
   */
  public final void reset() {
    currentPosition.set(0);
    savedPosition.set(0);
    savedDuration.set(0);
    playState.set(PlaybackState.IDLE);
    // A duration of -1 means unknown, and it blocks `scheduleProgressUpdate` until a positive
    // duration is set.
    videoDuration.set(-1);
  }

  /**
   * 调度进度更新
   */
  public final void scheduleProgressUpdate() {
    // 总时长未知时不启动定时更新
    if (videoDuration.get() <= 0) {
      return;
    }
    // 移除旧的回调，避免多个Runnable同时运行
    handler.removeCallbacks(progressRunnable);
    // 立即执行一次更新，确保有初始回调
    handler.post(progressRunnable);
  }

  /**
   * 取消进度更新
   */
  public final void cancelProgressUpdate() {
    // Only the pending ticks are removed; `playState` and the stored position are left unchanged.
    handler.removeCallbacks(progressRunnable);
  }

  /**
   * 设置进度更新间隔
   *
   * @param interval 进度更新间隔(ms)，要求大于500ms，否则默认为500ms
   */
  public void setVideoProgressUpdateInterval(int interval) {
    // For example, 300 becomes 500, 500 stays 500 and 800 stays 800. The new value is used at the
    // next repost.
    if (interval <= MIN_PROGRESS_INTERVAL) {
      progressUpdateInterval = MIN_PROGRESS_INTERVAL;
    } else {
      progressUpdateInterval = interval;
    }
  }

  /**
   * 同步最新的播放进度并补发一次进度回调
   */
  public final void syncFromChannel() {
    PlaybackState state = playState.get();
    // 如果已经收到过渠道回调，使用当前状态的进度并补发一次回调
    if (progressReported) {
      notifyProgress(currentPosition.get(), videoDuration.get());
      return;
    }
    // 检查是否可以主动获取进度和时长
    long duration = videoDuration.get();
    if (videoInfoChannel == null) {
      // With neither reports nor a channel, this returns without notifying, while the runnable
      // keeps reposting until `COMPLETED` or `destroy`.
      return;
    }
    // 获取渠道侧视频总时长
    long channelDuration = videoInfoChannel.getVideoDuration();
    // A non-positive channel duration keeps the stored one, which may still be -1.
    if (channelDuration > 0) {
      duration = channelDuration;
      videoDuration.set(channelDuration);
    }
    // 获取当前播放进度
    long channelPosition = videoInfoChannel.getVideoProgress();
    if (channelPosition >= 0) {
      // 主动获取到数据时，更新保存的状态信息
      currentPosition.set(channelPosition);
      // 如果进度已完成，按播放完成处理（回调完成并停止定时器）
      if (channelPosition >= duration) {
        // For example, a channel position of 15000 with a duration of 15000 fires the completed
        // callback, and then the 15000 progress notify below is sent. Completion also stops the
        // repost in the runnable.
        onVideoCompleted();
      }
      // 统一回调通知
      notifyProgress(channelPosition, duration);
    }
  }


  /**
   * 创建进度更新Runnable
   */
  public final void createProgressRunnable() {
    progressRunnable = new Runnable() {
      @Override
      public void run() {
        // 检查监听是否已销毁
        if (destroyed.get()) {
          return;
        }
        // 主动获取或使用上次保存的位置
        syncFromChannel();
        // 更新下次检查的间隔（播放完成后不再检查）
        if (playState.get() != PlaybackState.COMPLETED) {
          // `progressUpdateInterval` is read at every repost, so a changed interval applies from
          // the next tick.
          handler.postDelayed(this, progressUpdateInterval);
        }
      }
    };
  }

  /**
   * 回调进度
   */
  public final void notifyProgress(long position, long duration) {
    WMCustomNativeAdData adData = adDataRef.get();
    if (adData != null) {
      // Progress is deduplicated by position only, so a new duration with the same position is not
      // re-sent. While `adData` is gone, `lastNotifiedProgress` is not updated.
      if (position != lastNotifiedProgress) {
        lastNotifiedProgress = position;
        adData.callNativeAdVideoProgressUpdate(position, duration);
      }
    }
  }
}
