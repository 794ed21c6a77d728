/*
 * Shows one stored ad for ad position 3 inside a parent layout, choosing a picture, video or GIF
 * view from the stored entity's type, and in the same call fetches fresh ad records from the
 * server for later opens. A Handler drives everything through msg.what: positive values count the
 * seconds down, AD_END closes and counts the showing, and NO_AD_MESSAGE tears the view down.
 * getFromLoc sets the shared state (adId, urls, showTime, openTime). handleCmd, loadData, the
 * input listeners, the video listeners and postDataToNet all read that state. Because open runs
 * getFromLoc before getDataFromNet, the ad shown comes from what was already stored.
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
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.db.android.api.AdSystem;
import com.db.android.api.AdManager;
import com.db.android.api.AppConfig;
import com.db.android.api.AdDatabase;
import com.db.android.api.ImageLoader;
import com.db.android.api.bitmap.core.HttpParamsEncoder;
import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.callback.ImageCallback;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.ui.factory.ViewConfig;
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

/**
 * 标题广告
 */
public class TitleAd extends BaseAd {
	/**
	 * Seconds the ad stays up; getFromLoc replaces the default with the entity's seconds. The
	 * video key and touch checks use it as showTime*1000 ms.
	 */
	public int showTime = 6;// type:second
	//当开始暂停播放视频的时候，需要记录播放的当前时间，看过几秒钟了
	private int mVideoLength;
	/**
	 * Builds the ad without a parent view or config, so initView falls back to the activity's
	 * content view and full-size layout.
	 */
	private TitleAd(Activity context) {
		super(context);
	}
	/**
	 * A null config gives MATCH_PARENT layout params in initView and resize.
	 */
	public TitleAd(Activity context, RelativeLayout view, ViewConfig config) {
		super(context, view);
		setConfig(config);
	}
	/**
	 * Media URLs parsed from the entity; only the first is used, as the image, as the video path
	 * and in the close callback.
	 */
	private List<String> urls;
	@Override
	public void handleCmd(Message msg) {
		if (mAdView == null) {
			return;
		}
		// While showing, a positive what is the number of seconds left; any other value is
		// compared with AD_END and NO_AD_MESSAGE.
		int cmd = msg.what;
		AdLog.log("Titled time:" + cmd);
		InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
		if (isShowing && cmd > 0) {
			// Example: with showTime 6 and a position of 2600 ms, 2600/1000 gives 2, and 600 > 500
			// bumps it to 3, so 3 is shown and 2 is posted for one second later.
			if (entity != null && entity.getAdType()==2) {
				//视频广告按当前播放进度计算已播放的秒数（超过半秒进一）
				mVideoLength = ((VideoAdView) mAdView).videoView.getCurrentPosition() / 1000;
				AdLog.log("mVideoLength:" + mVideoLength);
				if (((VideoAdView) mAdView).videoView.getCurrentPosition() % 1000 > 500) {
					mVideoLength++;
				}
				//更新倒计时显示
				mAdView.setText(showTime - mVideoLength);
				// The next tick is derived from playback rather than from cmd - 1, so the
				// countdown stays tied to the video even if ticks arrive late.
				mHandler.sendEmptyMessageDelayed(showTime - mVideoLength - 1, 1000);
				return;
			}
			// Picture or GIF: what 6 shows 6 and posts 5, and so on down, until what 1 shows 1 and
			// posts 0, which no longer takes this branch.
			mAdView.setText(cmd);
			mHandler.sendEmptyMessageDelayed(cmd - 1, 1000);
			return;
		} else if(isShowing&&cmd==AD_END){
			// isShowing is cleared first so that a second AD_END, from a key, a touch or video
			// completion, fails this branch's guard and does nothing.
			isShowing=false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			if (isAutoRemove) {
				onClear();
			}
			if(entity!=null){
				// The show count is saved before postDataToNet, because that method reloads the
				// entity by adId and sends the stored count.
				AdManager.getInstance(mContext).retryFromJson(entity.getOnposeUrls());
				entity.setShowTimes(1+entity.getShowTimes());
				AdDatabase.getInstance(mContext).save(entity);
				postDataToNet();
			}
			// Both close callbacks fire; the two-argument one only when urls is non-empty and the
			// entity exists, passing the first URL and the entity's seconds.
			if (mListener != null) {
				mListener.onAdCloseed();
				if(!BitmapCommonUtils.isListEmpty(urls)&&entity!=null){
					mListener.onAdCloseed(urls.get(0),entity.getSeconds());
				}
			}
			// Drops countdown ticks still queued so none reach a closed ad.
			mHandler.removeCallbacksAndMessages(null);
			return;
		} else if(cmd==NO_AD_MESSAGE) {
			// Unlike AD_END, this always removes the view, whatever isAutoRemove or isShowing is.
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	@Override
	public void open() {
		// Defaults to removing the view when the ad ends.
		open(true);
	}
	@Override
	public void open(boolean isAutoRemove) {
		// Read later on AD_END and video completion to decide whether the view and player are
		// released.
		this.isAutoRemove = isAutoRemove;
		getFromLoc();
		getDataFromNet();
	}
	@Override
	public void getFromLoc() {
		// Position 3 matches the adposition sent by getDataFromNet. Every path that cannot show an
		// ad sends NO_AD_MESSAGE and reports onAdOpened(false).
		InfoEntity entity = AdDatabase.getInstance(mContext).getAvailableAd(3);
		if (entity != null) {
			// Starts the window during which keys and touches are swallowed; it is reset once the
			// ad actually shows.
			openTime=System.currentTimeMillis();
			initView(entity.getAdType());
			mAdView.setAdLabelVisible(entity.getIscloseadtag()==1);
			adId = entity.getAdId();
			showTime = entity.getSeconds();
			urls = InfoEntity.parJSONArray(entity.getAdMediaUrls());
			if (entity.getAdType() == 1 && !BitmapCommonUtils.isListEmpty(urls)) {
				loadData();
			} else if(entity.getAdType()==2&&!BitmapCommonUtils.isListEmpty(urls)){
				// When DeviceInfo reports network type "0", the video is not played and the open
				// fails.
				if (DeviceInfo.getNetworkType(mContext).equals("0")) {
					mHandler.sendEmptyMessage(NO_AD_MESSAGE);
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
					return;
				}
				// Set before playback, so once showTime has passed since openTime, a key or touch
				// can end the video even before onPrepared.
				isShowing=true;
				// The full time shows until onPrepared starts the countdown.
				mAdView.setText(showTime);
				((VideoAdView)mAdView).videoView.setVideoPath(urls.get(0));
				((VideoAdView)mAdView).videoView.setOnErrorListener(mOnErrorListener);
				((VideoAdView)mAdView).videoView.setOnPreparedListener(mOnPreparedListener);
				((VideoAdView)mAdView).videoView.setOnCompletionListener(onCompletionListener);
				((VideoAdView)mAdView).videoView.start();
			} else if(entity.getAdType()==3){
				// File.length() is 0 for a missing file, so a missing or empty GIF is deleted with
				// its media. Otherwise the file's MD5 must equal the first stored md5 entry before
				// its bytes are shown.
				File gifFile = new File(BitmapCommonUtils.getLocalPathForUrl(entity.getAdMediaUrls()));
				if (gifFile.length() > 0) {
					String fileMd5 = BitmapCommonUtils.getFileMd5(gifFile);
					if (!BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(entity.getMd5s()))
							&& InfoEntity.parJSONArray(entity.getMd5s()).get(0).equals(fileMd5)) {
						((GifAdView) mAdView).gifView.setBytes(BitmapCommonUtils.readFileBytes(gifFile));
						loadData();
					} else {
						//当广告不合法的时候
						AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
						mHandler.sendEmptyMessage(NO_AD_MESSAGE);
						if (mListener != null) {
							mListener.onAdOpened(false);
						}
					}
				} else {
					//当广告不合法的时候
					AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
					mHandler.sendEmptyMessage(NO_AD_MESSAGE);
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
				}
			} else{
				// Reached for an unknown type, or for type 1 or 2 with no URLs.
				mHandler.sendEmptyMessage(NO_AD_MESSAGE);
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			}
		} else {
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}
	}
	@Override
	public void loadData() {
		final InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
		// findByAdId's result is dereferenced without a check, so adId must name a stored entity
		// when this runs.
		if (entity.getAdType() == 1) {
			// The image loads asynchronously and the countdown starts only on success. The
			// isShowing guard stops a repeated callback from starting a second countdown.
			ImageLoader.getInstance(mContext).displayImageWithCallback(((PictureAdView) mAdView).pictureView, urls.get(0), new ImageCallback() {
				@Override
				public void onImageSuccess(String url, ImageView view, Bitmap bitmap) {
					if(!isShowing){
						isShowing=true;
						openTime=System.currentTimeMillis();
						mHandler.sendEmptyMessage(showTime);
						if(mListener!=null){
							mListener.onAdOpened(true);
						}
					}
				}
				@Override
				public void onFail(int errCode, String errMsg) {
					// Deletion on failure only happens when the ad is not already showing.
					if(!isShowing){
						//当广告不合法的时候
						AdDatabase.getInstance(mContext).deleteByAdId(entity.getAdId());
						mHandler.sendEmptyMessage(NO_AD_MESSAGE);
						if(mListener!=null){
							mListener.onAdOpened(false);
						}
					}
				}
			});
		}else if(entity.getAdType()==3){
			((GifAdView) mAdView).gifView.start();
			if(!isShowing){
				isShowing=true;
				openTime=System.currentTimeMillis();
				mHandler.sendEmptyMessage(showTime);
				if(mListener!=null){
					mListener.onAdOpened(true);
				}
			}
		}
	}
	@Override
	public void initView(int adType) {
		super.initView(adType);
		if(mViewParent==null){
			// Used when no parent was supplied, so the ad covers the activity's content area.
			mViewParent=(ViewGroup) mContext.findViewById(android.R.id.content);
		}
		LayoutParams params=null;
		if(config!=null){
			params=new LayoutParams(config.width, config.height);
		}else{
			params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		mAdView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//打开后1.2秒内屏蔽按键；视频广告超过展示时长后按键即关闭
				if((System.currentTimeMillis()-openTime<FORBIDDEN_TIME)){
					return true;
				}else if((System.currentTimeMillis()-openTime>showTime*1000)&&mAdType==2){
					if(isShowing){
						mHandler.sendEmptyMessage(AD_END);
					}
					return true;
				}
				return false;
			}
		});
		// Setting a listener, even an empty one, makes the view clickable.
		mAdView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		mAdView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//打开后1.2秒内屏蔽触摸；视频广告超过展示时长后触摸即关闭
				if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {
					return true;
				} else if ((System.currentTimeMillis() - openTime > showTime * 1000) && mAdType == 2) {
					if (isShowing) {
						mHandler.sendEmptyMessage(AD_END);
					}
					return true;
				} else {
					return false;
				}
			}
		});
	}
	/**在全屏与配置尺寸之间切换广告大小**/
	public void resize() {
		if(mAdView==null||mViewParent==null){
			return;
		}
		if(config!=null){
			config.isFullScreen=!config.isFullScreen;
		}
		LayoutParams params=null;
		if(mViewParent==null){
			mViewParent=(ViewGroup) mContext.findViewById(android.R.id.content);
		}
		if(config!=null&&!config.isFullScreen){
			params=new LayoutParams(config.width, config.height);
		}else{
			params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mAdView.setLayoutParams(params);
		mAdView.invalidate();
		mViewParent.invalidate();
	}
	@Override
	public void onClear() {
		// Nulling mAdView makes later handleCmd calls return at once.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mViewParent.removeView(mAdView);
			mAdView.clear();
			mAdView=null;
		}
		ImageLoader.getInstance(mContext).releaseLoader();
	}
	@Override
	public void getDataFromNet() {
		// Sends the common parameters plus adposition 3, encrypted by HttpParamsEncoder.
		Map<String,String> params=new HashMap<String,String>();
		AdManager.getInstance(mContext).fillCommonParams(params);
		params.put("adposition", "3");
		AdManager.getInstance(mContext).postWithParams(ApiUrl.materialsUrl, HttpParamsEncoder.encryptParams(params), new RequestCallback() {
			@Override
			public void onSuccess(String url, String rawJson) {
				JSONObject root;
				AdLog.log("rawJson:" + rawJson);
				if(AppConfig.logEnabled){
					Toast.makeText(mContext, "rawJson:" + rawJson, Toast.LENGTH_LONG).show();
				}
				try {
					root = new JSONObject(rawJson);
					JSONArray json = root.optJSONArray("ads");
					String adKey=root.optString("adkey");
					// A missing "ads" array skips the loop. A JSONException stops the remaining
					// entries, but entries already saved stay stored.
					for (int i = 0; json != null && i < json.length(); i++) {
						JSONObject jsonObject = (JSONObject) json.get(i);
						String adid = jsonObject.optString("adid");
						InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adid);
						if (entity == null) {
							entity = new InfoEntity();
						}
						entity.setAdId(adid);
						AdLog.log("adid:" + adid);
						entity.parser(jsonObject
								,adKey
								, 3);
						AdDatabase.getInstance(mContext).save(entity);
						// Type 1 images are fetched by ad id; other media are downloaded to the
						// local path from getLocalPathForUrl, the same path getFromLoc checks for
						// a GIF.
						if(entity.getAdType()==1){
							ImageLoader.getInstance(mContext).downloadImages(mContext, entity.getAdId());
						}else{
							AdManager.getInstance(mContext).downloadAdMedia(mContext, BitmapCommonUtils.getLocalPathForUrl(entity.getAdMediaUrls()), entity);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFail(int failCode, String msg) {
				// Only failure code 2 with the message "appkey not exist" clears all stored ads.
				if(failCode==2&&!TextUtils.isEmpty(msg)){
					//请求错误
					if("appkey not exist".equals(msg)){
						//appkey不存在时清空本地广告
						AdDatabase.getInstance(mContext).dropTable();
					}
				}
				AdLog.log("onfail: code:"+failCode+",msg:"+msg);
				if(AppConfig.logEnabled){
					Toast.makeText(mContext, "onfail: code:"+failCode+",msg:"+msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	/**
	 * 当广告行为产生后，将广告的展示次数与点击次数回传到服务器
	 **/
	@Override
	public void postDataToNet() {
		// The entity is reloaded by adId, so it carries the show count just saved by handleCmd.
		final InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
		Map<String,String> params=new HashMap<String,String>();
		AdManager.getInstance(mContext).fillCommonParams(params);
		params.put("adid", entity.getAdId());
		params.put("showtimes", entity.getShowTimes() + "");
		params.put("clicktimes", entity.getClicktimes() + "");
		params.put("adposition", entity.getAdPosition() + "");
		try {
			if (AdSystem.isLoadLib) {
				// The dbadvalidate value is added only when AdSystem.isLoadLib is set; if
				// encryption throws, the request is still sent without it.
				params.put("dbadvalidate", AesEncryptor.encrypt(entity.getCipherkey(), AdSystem.getParams()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdManager.getInstance(mContext).postWithParams(ApiUrl.transmitResultUrl,HttpParamsEncoder.encryptParams(params), new RequestCallback() {
			@Override
			public void onSuccess(String url, String rawJson) {
				AdLog.log("postDatatoNet success"+rawJson);
				if (AppConfig.logEnabled) {
					Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet success" + rawJson, Toast.LENGTH_LONG).show();
				}
				JSONObject root;
				try {
					root = new JSONObject(rawJson);
					String msg = root.optString("msg");
					// A "available" reply resets both counters for the next report; any other
					// reply deletes the ad and its media.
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
			public void onFail(int failCode, String msg) {
				if(failCode==2){
					//请求错误
					if(!TextUtils.isEmpty(msg)){
						if("appkey not exist".equals(msg)){
							//appkey不存在时清空本地广告
							AdDatabase.getInstance(mContext).dropTable();
						}
					}
				}else{
					// For failures other than code 2, the entity is saved again so its counts are
					// kept for a later report.
					AdDatabase.getInstance(mContext).save(entity);
				}
				AdLog.log("postDatatoNet failcode:"+failCode+",msg:"+msg);
				if(AppConfig.logEnabled){
					Toast.makeText(mContext, "adId:"+entity.getAdId()+"postDatatoNet failcode:"+failCode+",msg:"+msg, Toast.LENGTH_LONG).show();
				}
				AdDatabase.getInstance(mContext).updateIfExists(entity);
			}
		});
	}
	
	//video监听
	private MediaPlayer.OnCompletionListener onCompletionListener=new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The player is released only in auto-remove mode, but AD_END is sent either way.
			if (isAutoRemove) {
				((VideoAdView) mAdView).videoView.stopPlayback();
				mp.release();
			}
			AdLog.log("clear:onCompletionListener");
			AdManager.reportError(mContext,"AdId:"+adId +" OnCompletion", 0);
			mHandler.sendEmptyMessage(AD_END);
			AdLog.log("onCompletion:");
		}
	};
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			AdLog.log("onPrepared: length:"+mp.getDuration());
			AdManager.reportError(mContext,"AdId:"+adId +" onPrepared", 0);
			// The countdown starts from the full show time once the video is ready.
			mHandler.sendEmptyMessageDelayed(showTime, 1000);
			isShowing = true;
			openTime=System.currentTimeMillis();
			if(mListener!=null){
				mListener.onAdOpened(true);
			}
			mp.start();
		}
	};
	private MediaPlayer.OnErrorListener mOnErrorListener=new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			((VideoAdView) mAdView).videoView.pause();
			((VideoAdView) mAdView).videoView.stopPlayback();
			isShowing = false;
			AdLog.log("clear:mOnErrorListener");
			AdLog.log("onError: what:"+what +",extra:"+extra);
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			AdManager.reportError(mContext,"AdId:"+adId +"onError: what:"+what +" extra:"+extra , 1);
			//错误的时候对当前广告进行删除，下次不在显示该广告 
			if (!TextUtils.isEmpty(adId)) {
				AdDatabase.getInstance(mContext).deleteByAdId(adId);
			}
			return true;
		}
	};
}
