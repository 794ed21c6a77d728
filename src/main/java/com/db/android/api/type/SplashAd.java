/*
 * Shows a full-screen splash ad from the local ad database, runs its on-screen countdown, and
 * keeps the cached ads and their counters in step with the server. open first shows a cached ad
 * through getFromLoc, then starts getDataFromNet, which saves and pre-downloads ads for later
 * opens. Picture, video and GIF ads (types 1, 2 and 3, going by the view casts) start the
 * countdown in different ways. All of them feed integer message codes into mHandler, which
 * handleCmd reads as seconds left, the picture-switch code, AD_END or NO_AD_MESSAGE. Ending the ad
 * counts a show and reports the counters through postDataToNet, whose reply decides whether the ad
 * is kept.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.db.android.api.AdDatabase;
import com.db.android.api.AdManager;
import com.db.android.api.AdSystem;
import com.db.android.api.AppConfig;
import com.db.android.api.ImageLoader;
import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.bitmap.core.HttpParamsEncoder;
import com.db.android.api.callback.ImageCallback;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.url.ApiUrl;
import com.db.android.api.utils.AesEncryptor;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.DeviceInfo;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashAd extends BaseAd {
    /**
     * Total display time in seconds. getFromLoc replaces the default 5 with the ad's own seconds
     * value, and this value is also the first countdown code sent.
     */
    public int showTime = 5;
    /**
     * Milliseconds each picture stays up. It is used both as the delay and as the message code
     * that switches to the next picture. Example: showTime 5 with 3 pictures gives 5000 / 3 = 1666
     * by integer division.
     */
    public int perShowTime;
    /**
     * Number of picture URLs; once picIndex reaches it, handleCmd schedules no further picture
     * switch.
     */
    public int picNum;
    /**
     * Index of the next picture loadData will request; loadData increments it on each request.
     */
    public int picIndex = 0;

    /**
     * Seconds of video already played, rounded to the nearest second, so the countdown label
     * follows playback.
     */
    private int mVideoLength;


    /**
     * Media URLs parsed from the current ad; pictures use each entry in turn, while video plays
     * only the first.
     */
    private List<String> urls;

    /**
     * Fires when the video plays to its end and ends the ad through AD_END, as the countdown
     * would.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // With auto removal, the player is stopped and released here, before handleCmd's
            // onClear removes the view.
            if (isAutoRemove) {
                ((VideoAdView) mAdView).videoView.stopPlayback();
                mp.release();
            }
            AdManager.reportError(mContext, "AdId:" + adId + " OnCompletion", 0);
            AdLog.log("clear:onCompletionListener");
            mHandler.sendEmptyMessage(AD_END);
            AdLog.log("onCompletion:");
        }
    };
    /**
     * The countdown starts only once playback is ready, so buffering time is not counted against
     * the ad.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            AdLog.log("onPrepared: length:" + mp.getDuration());
            AdManager.reportError(mContext, "AdId:" + adId + " onPrepared", 0);
            // The first countdown message carries showTime as its code and is delayed one second,
            // like each later step.
            mHandler.sendEmptyMessageDelayed(showTime, 1000);
            isShowing = true;
            openTime = System.currentTimeMillis();
            if (mListener != null)
                mListener.onAdOpened(true);
            mp.start();


        }
    };
    /**
     * A playback error abandons the ad: it is reported, deleted from the database by id so it is
     * not offered again, and the view is cleared through NO_AD_MESSAGE.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            ((VideoAdView) mAdView).videoView.pause();
            ((VideoAdView) mAdView).videoView.stopPlayback();
            isShowing = false;
            AdLog.log("clear:mOnErrorListener");
            AdLog.log("onError: what:" + what + ",extra:" + extra);
            mHandler.sendEmptyMessage(NO_AD_MESSAGE);
            AdManager.reportError(mContext, "AdId:" + adId
                    + "onError: what:" + what + " extra:" + extra, 1);
            if (!TextUtils.isEmpty(adId))
                AdDatabase.getInstance(mContext).deleteByAdId(adId);
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener and send AD_END.
            return true;
        }
    };

    public SplashAd(Activity context) {
        super(context);
    }


    public SplashAd(Activity context, ViewGroup viewGroup) {
        super(context, viewGroup);
    }

    /**
     * Dispatches every handler message by its integer code. Messages that arrive after onClear has
     * nulled mAdView are dropped. The entity is looked up again on each message, so the ad type
     * comes from the stored ad.
     */
    @Override
    public void handleCmd(Message msg) {
        if (mAdView == null) return;
        int cmd = msg.what;
        AdLog.log("splash handleCmd:" + cmd);
        InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
        // Example with showTime 5 and 2 pictures: perShowTime is 2500. The first loadData showed
        // picture 0 and left picIndex at 1, so code 2500 arriving 2.5 s later shows picture 1 and
        // sets picIndex to 2. It also schedules one more 2500, which then matches the next branch
        // and does nothing.
        if (entity != null && entity.getAdType() == 1 && cmd == perShowTime && picIndex != picNum) {
            mAdView.setFocusable(true);
            mAdView.requestFocus();
            loadData();
            mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
        } else if (entity != null && entity.getAdType() == 1 && cmd == perShowTime && picIndex == picNum) {
            // all pictures shown: the countdown messages close the ad
        } else if (isShowing && cmd > 0) {
            mAdView.setFocusable(true);
            mAdView.requestFocus();
            if (entity != null && entity.getAdType() == 2) {
                // The video countdown is recomputed from the playback position instead of from
                // cmd. Example: a position of 2600 ms gives 2 seconds, and the 600 ms remainder
                // above 500 rounds it up to 3. With showTime 5, the label then shows 2 and the
                // next code is 1.
                mVideoLength = ((VideoAdView) mAdView).videoView.getCurrentPosition() / 1000;//转换成秒为单位
                AdLog.log("mVideoLength:" + mVideoLength);
                if (((VideoAdView) mAdView).videoView.getCurrentPosition() % 1000 > 500) {
                    mVideoLength += 1;
                }
                mAdView.setText(showTime - mVideoLength);
                mHandler.sendEmptyMessageDelayed((showTime - mVideoLength - 1), 1000);
            } else {
                // Pictures and GIFs count down from the code itself: 5, 4, 3 and so on, one second
                // apart.
                mAdView.setText(cmd);
                mHandler.sendEmptyMessageDelayed(cmd - 1, 1000);
            }

        } else if (isShowing && cmd == AD_END) {
            isShowing = false;
            mAdView.clearFocus();
            mAdView.setFocusable(false);
            // onClear nulls mAdView, so every view call in this branch must come before it.
            if (isAutoRemove) {
                onClear();
            }
            if (entity != null) {

                // The show is counted and reported only while the entity still exists; the
                // server's reply to postDataToNet then resets or deletes it.
                AdManager.getInstance(mContext).retryFromJson(entity.getOnposeUrls());
                int showTimes = entity.getShowTimes() + 1;
                entity.setShowTimes(showTimes);
                AdDatabase.getInstance(mContext).save(entity);
                postDataToNet();
            }

            if (mListener != null) {
                mListener.onAdCloseed();
                // The second close callback also passes the first media URL and the ad's seconds,
                // and runs only when both are available.
                if (!BitmapCommonUtils.isListEmpty(urls) && entity != null)
                    mListener.onAdCloseed(urls.get(0), entity.getSeconds());
            }
            // Clearing all pending messages keeps leftover countdown or picture-switch codes from
            // reaching handleCmd after the ad has ended.
            mHandler.removeCallbacksAndMessages(null);
        } else if (cmd == NO_AD_MESSAGE) {
            mAdView.clearFocus();
            mAdView.setFocusable(false);
            onClear();
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void open() {
        open(true);
    }

    /**
     * Shows a cached ad first, then asks the server for fresh ads. The fetched ads are saved for
     * later opens and do not replace the one on screen.
     */
    @Override
    public void open(boolean isAutoRemove) {
        this.isAutoRemove = isAutoRemove;
        getFromLoc();
        getDataFromNet();
    }

    @Override
    public void getFromLoc() {
        InfoEntity entity = AdDatabase.getInstance(mContext).getAvailableAd(1);
        if (entity != null) {
            AdLog.log("times:" + entity.getTimes());
            // openTime is set before anything is on screen, so the input lock in the key and touch
            // listeners counts from now. It is set again when display really starts.
            openTime = System.currentTimeMillis();
            initView(entity.getAdType());
            mAdView.setAdLabelVisible(entity.getIscloseadtag() == 1);
            adId = entity.getAdId();
            urls = InfoEntity.parJSONArray(entity.getAdMediaUrls());
            showTime = entity.getSeconds();
            if (entity.getAdType() == 1 && !BitmapCommonUtils.isListEmpty(urls)) {
                picNum = urls.size();
                // picNum is non-zero here because the URL list was checked as non-empty.
                perShowTime = (showTime * 1000) / picNum;
                loadData();
            } else if (entity.getAdType() == 2 && !BitmapCommonUtils.isListEmpty(urls)) {

                // Video streams from urls.get(0), so it is attempted only when the network type is
                // not "0" (no network). The full time shows until onPrepared starts the countdown.
                if (!DeviceInfo.getNetworkType(mContext).equals("0")) {
                    isShowing = true;
                    mAdView.setText(showTime);
                    ((VideoAdView) mAdView).videoView.setVideoPath(urls.get(0));
                    ((VideoAdView) mAdView).videoView.setOnErrorListener(mOnErrorListener);
                    ((VideoAdView) mAdView).videoView.setOnPreparedListener(mOnPreparedListener);
                    ((VideoAdView) mAdView).videoView.setOnCompletionListener(onCompletionListener);
                    ((VideoAdView) mAdView).videoView.start();
                } else {
                    mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                    if (mListener != null)
                        mListener.onAdOpened(false);
                }
            } else if (entity.getAdType() == 3) {
                // GIF media is read from the local path that getDataFromNet downloads to, not
                // streamed.
                File file = new File(BitmapCommonUtils.getLocalPathForUrl(entity.getAdMediaUrls()));
                if (file.length() > 0) {

                    // The file is used only when its MD5 equals the first stored checksum. An
                    // empty file or a mismatched one is deleted along with its ad, and no ad is
                    // shown.
                    String md5 = BitmapCommonUtils.getFileMd5(file);
                    if (!BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(entity.getMd5s()))
                            && InfoEntity.parJSONArray(entity.getMd5s()).get(0).equals(md5)) {
                        ((GifAdView) mAdView).gifView.setBytes(BitmapCommonUtils.readFileBytes(file));
                        loadData();
                    } else {
                        AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
                        mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                        if (mListener != null)
                            mListener.onAdOpened(false);
                    }
                } else {
                    AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
                    mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                    if (mListener != null)
                        mListener.onAdOpened(false);
                }

            } else {
                mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                if (mListener != null)
                    mListener.onAdOpened(false);
            }
        } else {
            mHandler.sendEmptyMessage(NO_AD_MESSAGE);
            if (mListener != null)
                mListener.onAdOpened(false);
        }

    }

    @Override
    public void loadData() {
        final InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
        if (entity.getAdType() == 1) {

            // picIndex++ runs when the request is made, so after the first call it already names
            // the next picture.
            ImageLoader.getInstance(mContext).displayImageWithCallback(((PictureAdView) mAdView).pictureView, urls.get(picIndex++), new ImageCallback() {
                @Override
                public void onImageSuccess(String imageUrl, ImageView imageView, Bitmap bitmap) {
                    // Only the first successful picture starts the countdown (showTime, sent now)
                    // and the picture-switch timer; later pictures only refocus the view.
                    if (!isShowing) {
                        isShowing = true;
                        openTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessage(showTime);
                        mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
                        if (mListener != null)
                            mListener.onAdOpened(true);
                    }

                    // mAdView can already be null if the ad was cleared while the image was
                    // loading.
                    if (mAdView != null) {
                        mAdView.setFocusable(true);
                        mAdView.requestFocus();
                    }

                }

                @Override
                public void onFail(int code, String errorMsg) {
                    // A failure counts only before the ad is showing: the ad is deleted and no ad
                    // is reported. A failing later picture changes nothing here.
                    if (!isShowing) {
                        AdDatabase.getInstance(mContext).deleteByAdId(entity.getAdId());
                        mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                        if (mListener != null)
                            mListener.onAdOpened(false);
                    }
                }
            });

        } else if (entity.getAdType() == 2) {
            // video playback is driven by the player listeners
        } else if (entity.getAdType() == 3) {
            ((GifAdView) mAdView).gifView.start();
            // The GIF bytes were already set in getFromLoc, so playback and the countdown start at
            // once.
            if (!isShowing) {
                isShowing = true;
                openTime = System.currentTimeMillis();
                mHandler.sendEmptyMessage(showTime);
                if (mListener != null)
                    mListener.onAdOpened(true);
            }

        }


    }

    @Override
    public void initView(int adType) {
        super.initView(adType);
        // When no parent was given, the ad covers the activity's content view.
        if (mViewParent == null)
            mViewParent = (ViewGroup) mContext.findViewById(android.R.id.content);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mAdView.setLayoutParams(params);
        mViewParent.addView(mAdView);
        // Blocking descendant focus keeps key events on the ad view itself, where the key listener
        // below receives them.
        mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mAdView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Input in the first FORBIDDEN_TIME ms after openTime is consumed and ignored.
                if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME)
                    return true;

                // Once a video has run past showTime, any key closes it through code 0, unless
                // it has closed already.
                if (System.currentTimeMillis() - openTime > showTime * 1000 && mAdType == 2) {
                    if (isShowing)
                        mHandler.sendEmptyMessage(AD_END);//视频播放中允许直接关闭

                    return true;
                }

                //OK键的keyCode为23，而Enter键的keyCode为66，获取ok键是否被按下
                switch (keyCode) {
                    // The OK key (DPAD_CENTER) and ENTER both act as a click.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        return onKeyOkDown(v, keyCode, event);
                    default:
                        // Other keys are not consumed, so they reach the activity's normal key
                        // handling.
                        return false;
                }
            }
        });
        mAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mAdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch uses the same input lock and the same video close rule as the key
                // listener.
                if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME)
                    return true;

                if (System.currentTimeMillis() - openTime > showTime * 1000 && mAdType == 2) {
                    if (isShowing)
                        mHandler.sendEmptyMessage(AD_END);

                    return true;
                }

                // A tap counts once, on release. The touch is consumed even when no click is
                // performed.
                if (mListener != null && !TextUtils.isEmpty(adId) && MotionEvent.ACTION_UP == event.getAction()) {

                    InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);

                    if (entity != null) {

                        // The click acts only when the package named in clickparams is installed;
                        // otherwise the tap is consumed and nothing is launched.
                        if (BitmapCommonUtils.isPackageInstalled(mContext, entity.getClickparams())) {
                            if (mListener != null)
                                mListener.onAdClick();
                            BitmapCommonUtils.launchIntent(mContext, entity.getClickparams());
                            AdManager.getInstance(mContext).retryFromJson(entity.getClickUrls());
                            int clickTime = entity.getClicktimes() + 1;
                            entity.setClicktimes(clickTime);
                            AdDatabase.getInstance(mContext).save(entity);
                            // The view is removed before AD_END, so the ad disappears at once
                            // while handleCmd counts the show and reports it.
                            mViewParent.removeView(mAdView);
                            mHandler.sendEmptyMessage(AD_END);
                        }

                    }

                    return true;
                }
                return false;
            }

        });

    }

    /**
     * Applies the same click rule as the touch listener, acting on key release. It returns true in
     * every case, so both the press and the release of OK or ENTER are consumed.
     */
    @Override
    public boolean onKeyOkDown(View v, int keyCode, KeyEvent event) {
        if (mListener != null && !TextUtils.isEmpty(adId) && KeyEvent.ACTION_UP == event.getAction()) {

            InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);

            if (entity != null) {
                if (BitmapCommonUtils.isPackageInstalled(mContext, entity.getClickparams())) {
                    if (mListener != null)
                        mListener.onAdClick();
                    BitmapCommonUtils.launchIntent(mContext, entity.getClickparams());
                    AdManager.getInstance(mContext).retryFromJson(entity.getClickUrls());
                    int clickTime = entity.getClicktimes() + 1;
                    entity.setClicktimes(clickTime);
                    AdDatabase.getInstance(mContext).save(entity);
                    mViewParent.removeView(mAdView);
                    mHandler.sendEmptyMessage(AD_END);
                }

            }
            return true;
        }
        return true;
    }

    /**
     * The menu key is not handled here and passes on.
     */
    @Override
    public boolean onKeyMenuDown(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Tears down the ad. Pending messages are removed first so no queued code touches the view;
     * then the view is detached, cleared and nulled, which makes handleCmd ignore any later
     * messages.
     */
    @Override
    public void onClear() {
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mViewParent.removeView(mAdView);
            mAdView.clear();
            mAdView = null;
        }

        ImageLoader.getInstance(mContext).releaseLoader();

    }

    /**
     * Fetches the ad list for position "1" and stores it for later opens; it does not touch the ad
     * currently shown.
     */
    @Override
    public void getDataFromNet() {
        Map<String, String> mapParams = new HashMap<String, String>();
        AdManager.getInstance(mContext).fillCommonParams(mapParams);
        mapParams.put("adposition", "1");

        AdManager.getInstance(mContext).postWithParams(ApiUrl.materialsUrl, HttpParamsEncoder.encryptParams(mapParams), new RequestCallback() {

            @Override
            public void onSuccess(String method, String rawJson) {
                AdLog.log("rawJson:" + rawJson);
                if (AppConfig.logEnabled)
                    Toast.makeText(mContext, "rawJson:" + rawJson, Toast.LENGTH_LONG).show();

                try {
                    JSONObject rootobj = new JSONObject(rawJson);
                    JSONArray array = rootobj.optJSONArray("ads");
                    String cipherKey = rootobj.optString("adkey");
                    // Each ad is merged into the stored row with the same adid, or into a new
                    // entity, so repeated fetches update rows rather than duplicate them. A
                    // JSONException ends the loop, and ads saved before it stay in place.
                    for (int i = 0; array != null && i < array.length(); i++) {

                        JSONObject obj = (JSONObject) array.get(i);

                        String adId = obj.optString("adid");
                        InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(
                                adId);
                        if (entity == null) {
                            entity = new InfoEntity();
                        }

                        entity.setAdId(adId);
                        AdLog.log("adid:" + adId);
                        entity.parser(obj, cipherKey, 1);
                        AdDatabase.getInstance(mContext).save(entity);
                        // Media is pre-downloaded right away: pictures by ad id through the image
                        // loader, other types to the local path that getFromLoc reads for GIFs.
                        if (entity.getAdType() == 1) {
                            ImageLoader.getInstance(mContext).downloadImages(mContext, entity.getAdId());

                        } else {
                            AdManager.getInstance(mContext).downloadAdMedia(mContext, BitmapCommonUtils.getLocalPathForUrl(entity.getAdMediaUrls()), entity);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int failcode, String msg) {
                // Failure code 2 with the message "appkey not exist" drops the whole ad table;
                // other failures are only logged.
                if (failcode == 2 && !TextUtils.isEmpty(msg)) {
                    if ("appkey not exist".equals(msg)) {
                        AdDatabase.getInstance(mContext).dropTable();
                    }
                }
                AdLog.log("onfail: code:" + failcode + ",msg:" + msg);
                if (AppConfig.logEnabled)
                    Toast.makeText(mContext, "onfail: code:" + failcode + ",msg:" + msg, Toast.LENGTH_LONG).show();
            }

        });
    }

    @Override
    public void postDataToNet() {
        final InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);

        Map<String, String> mapParams = new HashMap<String, String>();
        AdManager.getInstance(mContext).fillCommonParams(mapParams);
        mapParams.put("adid", entity.getAdId());
        mapParams.put("showtimes", entity.getShowTimes() + "");
        mapParams.put("clicktimes", entity.getClicktimes() + "");
        mapParams.put("adposition", entity.getAdPosition() + "");
        try {
            // dbadvalidate is added only when AdSystem.isLoadLib is set. An encryption error is
            // printed, and the request goes out without that field.
            if (AdSystem.isLoadLib)
                mapParams.put("dbadvalidate", AesEncryptor.encrypt(entity.getCipherkey(), AdSystem.getParams()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdManager.getInstance(mContext).postWithParams(ApiUrl.transmitResultUrl, HttpParamsEncoder.encryptParams(mapParams), new RequestCallback() {

            @Override
            public void onSuccess(String method, String rawJson) {
                AdLog.log("postDatatoNet success" + rawJson);
                if (AppConfig.logEnabled)
                    Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet success" + rawJson, Toast.LENGTH_LONG).show();
                try {
                    JSONObject obj = new JSONObject(rawJson);
                    String msg = obj.optString("msg");
                    // A reply with msg "available" keeps the ad and resets both counters to 0,
                    // since they were just reported. Any other reply, including one with no msg,
                    // deletes the ad and its media. A reply that is not JSON leaves the entity
                    // unchanged.
                    if (!TextUtils.isEmpty(msg) && msg.equals("available")) {
                        entity.setShowTimes(0);
                        entity.setClicktimes(0);
                        AdDatabase.getInstance(mContext).save(entity);
                    } else {
                        AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int failcode, String msg) {
                // On code 2 the table may be dropped, as in getDataFromNet. On other codes the
                // entity is saved, so its counts remain for the next report.
                if (failcode == 2) {
                    if (!TextUtils.isEmpty(msg)) {
                        if ("appkey not exist".equals(msg)) {
                            AdDatabase.getInstance(mContext).dropTable();
                        }
                    }
                } else {
                    AdDatabase.getInstance(mContext).save(entity);
                }
                AdLog.log("postDatatoNet failcode:" + failcode + ",msg:" + msg);
                if (AppConfig.logEnabled)
                    Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet failcode:" + failcode + ",msg:" + msg, Toast.LENGTH_LONG).show();
                AdDatabase.getInstance(mContext).updateIfExists(entity);
            }
        });
    }

}
