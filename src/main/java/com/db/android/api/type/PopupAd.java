/*
 * Shows a pop-up ad for ad position 5 in a corner of an activity, counts down its display time and
 * reports the result to the server. open stores the auto-remove flag. getFromLoc then shows an ad
 * already cached in AdDatabase, and getDataFromNet fetches fresh ads for the same position and
 * downloads their media for later opens. The countdown runs through mHandler messages whose what
 * field holds the remaining seconds, and handleCmd handles them. When the countdown ends, the show
 * count is raised and postDataToNet sends the counts, then keeps, resets or deletes the stored ad
 * based on the reply.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupAd extends BaseAd {

	/**
	 * Seconds the ad stays up. getFromLoc replaces the default 6 with the stored ad's seconds, and
	 * loadData sends this value as the first countdown message.
	 */
	public int showTime = 6;

	/**
	 * Media URLs parsed from the stored ad. Only the first is shown as a picture and passed to the
	 * close callback.
	 */
	private List<String> urls;

	private PopupAd(Activity context) {
		super(context);
		setmModel(2);
	}

	public PopupAd(Activity context, RelativeLayout container) {
		super(context, container);
		setmModel(2);
	}

	/**
	 * msg.what is the remaining seconds. While the ad is showing, each positive value reschedules
	 * itself one lower after 1000 ms, so showTime 6 sends 6, 5, 4, 3, 2, 1 and 0 about a second
	 * apart. A value that is not positive acts only if it equals AD_END or NO_AD_MESSAGE. Once
	 * onClear has set mAdView to null, every message is ignored.
	 */
	@Override
	public void handleCmd(Message msg) {
		int time = msg.what;
		AdLog.log("Titled time:" + time);
		if (mAdView == null) {
			return;
		}
		// Read before the branches so the end branch can count the show; it is null if the row has
		// been deleted.
		InfoEntity infoEntity = AdDatabase.getInstance(mContext).findByAdId(adId);
		if (isShowing && time > 0) {
			AdLog.log("time:" + time);
			mHandler.sendEmptyMessageDelayed(time - 1, 1000);
		} else if (isShowing && time == AD_END) {
			isShowing = false;
			/* 关闭广告 */
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			// With auto-remove off, the view stays attached and only loses focus.
			if (isAutoRemove) {
				onClear();
			}
			/* 广告播放次数+1 */
			if (infoEntity != null) {
				AdManager.getInstance(mContext).retryFromJson(infoEntity.getOnposeUrls());
				// The raised show count is saved before postDataToNet, which reads the ad back by
				// adId and sends that count.
				int showTimes = infoEntity.getShowTimes() + 1;
				infoEntity.setShowTimes(showTimes);
				AdDatabase.getInstance(mContext).save(infoEntity);
				postDataToNet();
			}
			
			if (mListener != null) {
				mListener.onAdCloseed();
				// The second callback needs both a media URL and the stored row, so it is skipped
				// when either is missing.
				if (!BitmapCommonUtils.isListEmpty(urls) && infoEntity != null) {
					mListener.onAdCloseed(urls.get(0), infoEntity.getSeconds());
				}
			}
		} else if (time == NO_AD_MESSAGE) {
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
		}
	}

	@Override
	public void open() {
		this.open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		// Shows a cached ad first, then refreshes the cache; ads fetched in this call are only
		// stored and downloaded, not shown.
		this.isAutoRemove = isAutoRemove;
		getFromLoc();
		getDataFromNet();
	}

	@Override
	public void getFromLoc() {
		// Position 5 matches the "adposition" value sent in getDataFromNet and the position passed to
		// the parser.
		InfoEntity entity = AdDatabase.getInstance(mContext).getAvailableAd(5);
		// The PictureAdView cast marks type 1 as a picture and the GifAdView cast marks type 3 as
		// a GIF file. Type 2 and a missing ad post NO_AD_MESSAGE, which clears any added view, and
		// report onAdOpened(false).
		if (entity != null) {
			openTime = System.currentTimeMillis();
			initView(entity.getAdType());
			// The label is shown only when iscloseadtag equals 1.
			mAdView.setAdLabelVisible(entity.getIscloseadtag() == 1);
			adId = entity.getAdId();
			mAdmediaurl = entity.getAdMediaUrls();
			showTime = entity.getSeconds();
			urls = InfoEntity.parJSONArray(entity.getAdMediaUrls());
			if (entity.getAdType() == 1 && !BitmapCommonUtils.isListEmpty(urls)) {
				loadData();
			} else if (entity.getAdType() == 2) {
				mHandler.sendEmptyMessage(NO_AD_MESSAGE);
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			} else if (entity.getAdType() == 3) {
				File file = new File(BitmapCommonUtils.getLocalPathForUrl(entity.getAdMediaUrls()));
				// File.length returns 0 for a missing file, so media that was never downloaded
				// takes the delete path below.
				if (file.length() > 0) {
					String filemd5 = BitmapCommonUtils.getFileMd5(file);
					// The GIF is used only if its MD5 matches the first stored checksum. A
					// mismatch or an empty checksum list deletes the ad and its media.
					if (!BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(entity.getMd5s()))
							&& InfoEntity.parJSONArray(entity.getMd5s()).get(0).equals(filemd5)) {
						((GifAdView) mAdView).gifView.setBytes(BitmapCommonUtils.readFileBytes(file));
						// The bytes are already set on the view when loadData starts the GIF.
						loadData();
					} else {
						AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
						mHandler.sendEmptyMessage(NO_AD_MESSAGE);
						if (mListener != null) {
							mListener.onAdOpened(false);
						}
					}
				} else {
					AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
					mHandler.sendEmptyMessage(NO_AD_MESSAGE);
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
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
		// Re-reads the ad by the adId that getFromLoc stored, so this must run after getFromLoc.
		final InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
		if (entity.getAdType() == 1) {
			ImageLoader.getInstance(mContext).displayImageWithCallback(((PictureAdView) mAdView).pictureView, urls.get(0),
					new ImageCallback() {
						@Override
						public void onImageSuccess(String imageUrl, ImageView iv, Bitmap bitmap) {
							// The isShowing check keeps a repeated success callback from starting
							// a second countdown.
							if (!isShowing) {
								isShowing = true;
								openTime = System.currentTimeMillis();
								mHandler.sendEmptyMessage(showTime);
								if (mListener != null) {
									mListener.onAdOpened(true);
								}
							}
						}

						@Override
						public void onFail(int failType, String failDescription) {
							// 加载图片不出现
							// A failure after the ad is already showing is ignored.
							if (!isShowing) {
								// 删除广告数据库条目
								AdDatabase.getInstance(mContext).deleteByAdId(entity.getAdId());
								mHandler.sendEmptyMessage(NO_AD_MESSAGE);
								if (mListener != null) {
									mListener.onAdOpened(false);
								}
							}
						}
					});
		} else if (entity.getAdType() == 2) {

		} else if (entity.getAdType() == 3) {
			((GifAdView) mAdView).gifView.start();
			// Same start sequence as a loaded picture: mark as showing, record openTime, start the
			// countdown at showTime.
			if (!isShowing) {
				isShowing = true;
				openTime = System.currentTimeMillis();
				mHandler.sendEmptyMessage(showTime);
				if (mListener != null) {
					mListener.onAdOpened(true);
				}
			}
		}
	}

	@Override
	public void initView(int type) {
		super.initView(type);
		// An already set parent is kept; otherwise the activity's content view hosts the ad.
		if (mViewParent == null) {
			mViewParent = (ViewGroup) mContext.findViewById(android.R.id.content);
		}
		RelativeLayout.LayoutParams relaLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Anchors the ad to the bottom-right corner of its parent.
		relaLayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relaLayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mAdView.setLayoutParams(relaLayParams);
		mViewParent.addView(mAdView);
		// 阻止子View获取焦点
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Blocking descendant focus keeps focus on the ad container, and this listener returns
		// false, so key events are not consumed here.
		mAdView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mAdView.hideTimer();
	}

	@Override
	public void onClear() {
		// Removing all handler messages first stops the countdown before the view is detached.
		// mAdView then becomes null, so later handleCmd calls return early.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mViewParent.removeView(mAdView);
			mAdView.clear();
			mAdView = null;
		}
		ImageLoader.getInstance(mContext).releaseLoader();
	}

	@Override
	public void getDataFromNet() {
		Map<String, String> map = new HashMap<String, String>();
		AdManager.getInstance(mContext).fillCommonParams(map);
		// Asks for ads at position 5, the same slot getFromLoc reads from the cache.
		map.put("adposition", "5");
		AdManager.getInstance(mContext).postWithParams(ApiUrl.materialsUrl, HttpParamsEncoder.encryptParams(map), new RequestCallback() {
			@Override
			public void onSuccess(String url, String json) {
				AdLog.log("rawJson:" + json);
				if (AppConfig.logEnabled) {
					Toast.makeText(mContext, "rawJson:" + json, Toast.LENGTH_LONG).show();
				}
				try {
					JSONObject jo = new JSONObject(json);
					JSONArray ja = jo.optJSONArray("ads");
					String adkey = jo.optString("adkey");
					// A null ads array skips the loop. A JSONException on any item stops the
					// remaining items, while items already saved stay stored.
					for (int i = 0; ja != null && i < ja.length(); i++) {
						JSONObject jobj = (JSONObject) ja.get(i);
						String id = jobj.optString("adid");
						// An ad already stored under this adid is updated; a new entity is created
						// only when none exists.
						InfoEntity infoEntity = AdDatabase.getInstance(mContext).findByAdId(id);
						if (infoEntity == null) {
							infoEntity = new InfoEntity();
						}
						infoEntity.setAdId(id);
						AdLog.log("adid:" + id);
						infoEntity.parser(jobj, adkey, 5);
						AdDatabase.getInstance(mContext).save(infoEntity);
						// 解析完成，下载数据
						if (infoEntity.getAdType() == 1) {
							ImageLoader.getInstance(mContext).downloadImages(mContext, infoEntity.getAdId());
						} else {
							String filePath = BitmapCommonUtils.getLocalPathForUrl(infoEntity.getAdMediaUrls());
							AdManager.getInstance(mContext).downloadAdMedia(mContext, filePath, infoEntity);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(int failCode, String msg) {
				// Only failure code 2 with the message appkey not exist drops the ad table; other
				// failures are just logged.
				if (failCode == 2 && !TextUtils.isEmpty(msg) && "appkey not exist".equals(msg)) {
					AdDatabase.getInstance(mContext).dropTable();
				}
				AdLog.log("onfail: code:" + failCode + ",msg:" + msg);
				if (AppConfig.logEnabled) {
					Toast.makeText(mContext, "onfail: code:" + failCode + ",msg:" + msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void postDataToNet() {
		// Reads the counts saved by handleCmd. The entity is captured for both callbacks.
		final InfoEntity entity = AdDatabase.getInstance(mContext).findByAdId(adId);
		Map<String, String> map = new HashMap<String, String>();
		AdManager.getInstance(mContext).fillCommonParams(map);
		map.put("adid", entity.getAdId());
		map.put("showtimes", entity.getShowTimes() + "");
		map.put("clicktimes", entity.getClicktimes() + "");
		map.put("adposition", entity.getAdPosition() + "");
		try {
			// dbadvalidate is added only when AdSystem.isLoadLib is set; if encryption throws, the
			// request goes out without it.
			if (AdSystem.isLoadLib) {
				map.put("dbadvalidate", AesEncryptor.encrypt(entity.getCipherkey(), AdSystem.getParams()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdManager.getInstance(mContext).postWithParams(ApiUrl.transmitResultUrl, HttpParamsEncoder.encryptParams(map), new RequestCallback() {
			@Override
			public void onSuccess(String url, String json) {
				AdLog.log("postDatatoNet success" + json);
				if (AppConfig.logEnabled) {
					Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet success" + json, Toast.LENGTH_LONG).show();
				}
				try {
					JSONObject jo = new JSONObject(json);
					String msg = jo.optString("msg");
					// Only the reply msg available keeps the ad, with its show and click counts
					// reset to 0. Any other or missing msg deletes the ad and its media.
					if (!TextUtils.isEmpty(msg) && msg.equals("available")) {
						/* 可用广告 */
						entity.setShowTimes(0);
						entity.setClicktimes(0);
						AdDatabase.getInstance(mContext).save(entity);
					} else {
						/* 不可再用广告:删除广告数据 */
						AdDatabase.getInstance(mContext).deleteAdWithMedia(entity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFail(int failCode, String msg) {
				// Code 2 with appkey not exist drops the table. Any other code saves the entity so
				// its counts are kept for a later report. updateIfExists then runs after every
				// failure.
				if (failCode == 2) {
					if (!TextUtils.isEmpty(msg) && "appkey not exist".equals(msg)) {
						AdDatabase.getInstance(mContext).dropTable();
					}
				} else {
					AdDatabase.getInstance(mContext).save(entity);
				}
				if (AppConfig.logEnabled) {
					Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet failcode:" + failCode + ",msg:" + msg, Toast.LENGTH_LONG)
							.show();
				}
				/* 发送广告数据失败，保存该条数据 */
				AdLog.log("postDatatoNet failcode:" + failCode + ",msg:" + msg);
				AdDatabase.getInstance(mContext).updateIfExists(entity);
			}
		});
	}

}
