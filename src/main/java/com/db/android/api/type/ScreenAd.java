/*
 * Shows a full-screen splash ad from the locally cached position-2 ad list and refreshes that
 * cache from the server for later launches. open() first shows the cached list through getFromLoc,
 * then starts getDataFromNet, which only saves and downloads and never displays. Display and
 * timing run through handler messages: a loaded image sends its seconds count to handleCmd, which
 * counts down, rotates to the next cached image and reports each finished showing with
 * postDatatoNet. The shared state is entry, picIndex, urls, showTime and the isShowing flag, which
 * decides whether a load failure closes quietly or takes the exit path.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.Toast;

import com.db.android.api.AdManager;
import com.db.android.api.AdSystem;
import com.db.android.api.AdDatabase;
import com.db.android.api.AppConfig;
import com.db.android.api.utils.AesEncryptor;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.ImageLoader;
import com.db.android.api.url.ApiUrl;
import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.bitmap.core.HttpParamsEncoder;
import com.db.android.api.callback.ImageCallback;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.view.PictureAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 闪屏广告
 * 
 */
public class ScreenAd extends BaseAd {
	/**
	 * Countdown length in seconds for the current entry; the default is replaced by each entry's
	 * own seconds before its image is loaded.
	 */
	public int showTime = 6;
	/**
	 * Cached ads for position 2, loaded once per getFromLoc and walked in order by picIndex.
	 */
	List<InfoEntity> mData;
	/**
	 * Index of the next entry to show, always one past the entry currently on screen.
	 */
	public int picIndex = 0;
	InfoEntity entry;
	/**
	 * Media URLs of the current entry; only the first one is displayed or reported.
	 */
	private List<String> urls;

	public ScreenAd(Activity context) {
		super(context);
	}

	public ScreenAd(Activity context, ViewGroup viewParent) {
		super(context, viewParent);
	}

	@Override
	public void handleCmd(Message msg) {
		// Once onClear has set the view to null, any messages still arriving are ignored.
		if (mAdView == null) {
			return;
		}
		final int cmd = msg.what;
		AdLog.log("handleCmd:" + cmd);
		// A positive command re-sends itself one lower a second later, so a showTime of 6 gives
		// the chain 6, 5, 4, 3, 2, 1, 0 across six seconds.
		if (isShowing && (cmd > 0)) {
			// 倒计时
			mHandler.sendEmptyMessageDelayed(cmd - 1, 1000);
		} else if (isShowing && (cmd == AD_END)) {
			// 倒计时结束
			if (entry != null) {
				AdManager.getInstance(mContext).retryFromJson(
						entry.getOnposeUrls());
				// The show count is raised and stored before the report, so the server receives
				// the count that includes this showing.
				entry.setShowTimes(entry.getShowTimes() + 1);
				AdDatabase.getInstance(mContext).updateIfExists(entry);
				postDatatoNet(entry);
			}
			// With three cached ads, the first showing leaves picIndex at 1, so ads 1 and 2
			// follow; after the third, picIndex is 3 and the ad ends.
			if (picIndex < mData.size()) {// 多闪屏图片时用
				if (mListener != null) {
					mListener.onAdCloseed();
					if (!BitmapCommonUtils.isListEmpty(urls) && entry != null) {
						mListener.onAdCloseed(urls.get(0), entry.getSeconds());
					}
				}
				picIndex %= mData.size();
				// The same view is reused, and the countdown for the next entry starts only when
				// loadData's image callback fires.
				entry = mData.get(picIndex++);
				showTime = entry.getSeconds();
				loadData();
				return;
			}
			// When auto-remove is off, the view stays attached after the ad ends and the caller
			// must clear it.
			if (isAutoRemove) {// 是否真正的去清除资源
				onClear();
			}
			isShowing = false;
			if (mListener != null && !BitmapCommonUtils.isListEmpty(urls)
					&& entry != null) {
				mListener.onAdScreenEnd(urls.get(0), entry.getSeconds());
			}
		} else if (cmd == NO_AD_MESSAGE) {
			// 无法展示，清除广告
			isShowing = false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
			mHandler.removeCallbacksAndMessages(null);
		} else if (cmd == AD_EXIT && isShowing) {
			// 按键、触摸或加载失败时退出
			if (mListener != null) {
				mListener.onAdKeyDownExit();
			}
			isShowing = false;
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			if (isAutoRemove) {
				onClear();
			}
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Defaults to removing the view when the ad ends or is exited.
	 */
	@Override
	public void open() {
		open(true);

	}

	@Override
	public void open(boolean isAutoRemove) {
		this.isAutoRemove = isAutoRemove;
		// Cached ads are shown right away, and the network fetch only refreshes the database for
		// the next open.
		getFromLoc();
		getDataFromNet();
	}

	@Override
	public void getFromLoc() {
		// Clearing first resets any earlier view and pending messages, and picIndex starts over
		// from the first cached ad.
		picIndex = 0;
		onClear();
		// Position 2 matches the adposition "2" and the parser type used when saving in
		// getDataFromNet.
		mData = AdDatabase.getInstance(mContext).getAdList(2);
		if (mData != null && mData.size() > 0) {
			openTime = System.currentTimeMillis();
			entry = mData.get(picIndex++);
			// The view is built from the first entry's type only; later entries in the rotation
			// reuse it.
			initView(entry.getAdType());
			mAdView.setAdLabelVisible(entry.getIscloseadtag() == 1);
			showTime = entry.getSeconds();
			urls = InfoEntity.parJSONArray(entry.getAdMediaUrls());
			if (entry.getAdType() == 1 && !BitmapCommonUtils.isListEmpty(urls)) {
				loadData();
			} else {// 视频忽略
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
		// Recomputed here because handleCmd changes entry without updating urls.
		urls = InfoEntity.parJSONArray(entry.getAdMediaUrls());
		ImageLoader.getInstance(mContext).releaseLoader();
		if (entry.getAdType() == 1 && !BitmapCommonUtils.isListEmpty(urls)) {

			ImageLoader.getInstance(mContext).displayImageWithCallback(
					((PictureAdView) mAdView).pictureView, urls.get(0),
					new ImageCallback() {
						public void onImageSuccess(String url,
								ImageView view,
								Bitmap bitmap) {
							if (!isShowing) {// 第一次加载成功后回调给主程序
								isShowing = true;
								openTime = System.currentTimeMillis();
								if (mListener != null) {
									mListener.onAdOpened(true);
								}
							}
							// Both the first and each later image start a new countdown from the
							// current showTime.
							mHandler.sendEmptyMessage(showTime);

						}

						public void onFail(int code, String message) {
							// isShowing separates a failure before anything was shown, which
							// reports onAdOpened(false), from a failure during rotation, which
							// exits. Either way the broken ad is deleted from the cache.
							if (!isShowing) {
								AdDatabase.getInstance(mContext).deleteByAdId(
										entry.getAdId());
								mHandler.sendEmptyMessage(NO_AD_MESSAGE);
								if (mListener != null) {
									mListener.onAdOpened(false);
								}
							} else {// 多图片中途加载失败走退出流程
								AdDatabase.getInstance(mContext).deleteByAdId(
										entry.getAdId());
								mHandler.sendEmptyMessage(AD_EXIT);
							}
						}
					});
		} else {
			// A non-image entry reached during rotation is deleted and the ad exits; AD_EXIT only
			// acts while isShowing is true.
			AdDatabase.getInstance(mContext).deleteByAdId(entry.getAdId());
			mHandler.sendEmptyMessage(AD_EXIT);
		}
	}

	@Override
	public void initView(int type) {
		super.initView(type);
		// Without a given parent, the view is added over the activity's content root, filled to
		// match it.
		if (mViewParent == null) {
			mViewParent = (ViewGroup) mContext
					.findViewById(android.R.id.content);
		}
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 禁止子控件抢焦点
		mAdView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View view, int keyCode,
					KeyEvent event) {
				// Keys and touches during the first FORBIDDEN_TIME after openTime are consumed
				// without effect. Later, any key or touch exits the ad. Both listeners return
				// true, so no event reaches views below.
				if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {// 防止启动时跳出
					return true;
				}
				mHandler.sendEmptyMessage(AD_EXIT);
				return true;
			}
		});
		mAdView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {
					return true;
				}
				mHandler.sendEmptyMessage(AD_EXIT);
				return true;
			}
		});
		mAdView.hideTimer();

	}

	@Override
	public boolean onKeyMenuDown(View view, int keyCode, KeyEvent event) {
		// Returning false leaves the menu key unconsumed.
		return false;
	}

	@Override
	public void onClear() {
		// Pending countdown messages are dropped along with the view, so a cleared ad cannot fire
		// later commands.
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
		// Requests position 2, the same position getFromLoc reads.
		map.put("adposition", "2");
		AdManager.getInstance(mContext).postWithParams(ApiUrl.materialsUrl,
				HttpParamsEncoder.encryptParams(map), new RequestCallback() {

					@Override
					public void onSuccess(String key, String data) {
						AdLog.log("rawJson:" + data);
						if (AppConfig.logEnabled) {
							Toast.makeText(mContext, "rawJson:" + data,
									Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject jsonObject = new JSONObject(data);
							JSONArray jsonArray = jsonObject.optJSONArray("ads");
							String adKey = jsonObject.optString("adkey");
							// A response without "ads" saves nothing, and a malformed element
							// stops the loop and skips every ad after it.
							for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
								JSONObject object = (JSONObject) jsonArray
										.get(i);
								String adid = object.optString("adid");
								// The stored entity for this adid is reused when one exists, so
								// saving updates that record rather than adding a second one.
								InfoEntity entity = AdDatabase.getInstance(
										mContext).findByAdId(adid);
								if (entity == null) {
									entity = new InfoEntity();
								}
								entity.setAdId(adid);
								AdLog.log("adid:" + adid);
								entity.parser(object, adKey, 2);
								AdDatabase.getInstance(mContext).save(
										entity);
								// Image ads are downloaded by ad id. Other types download their
								// media to the local path derived from the media URLs.
								if (entity.getAdType() == 1) {// 图片下载
									ImageLoader.getInstance(mContext)
											.downloadImages(mContext,
													entity.getAdId());
								} else {// 视频下载
									AdManager.getInstance(mContext)
											.downloadAdMedia(
													mContext,
													BitmapCommonUtils
															.getLocalPathForUrl(entity
																	.getAdMediaUrls()),
													entity);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(int errorcode, String msg) {
						// Error code 2 with the message "appkey not exist" drops the ad table. Any
						// other failure leaves the cache as it is.
						if (errorcode == 2) {
							if (!TextUtils.isEmpty(msg)
									&& "appkey not exist".equals(msg)) {
								AdDatabase.getInstance(mContext).dropTable();
							}
						}
						if (AppConfig.logEnabled) {
							Toast.makeText(mContext, "onfail: code:"
									+ errorcode + ",msg:" + msg,
									Toast.LENGTH_LONG).show();
						}
						AdLog.log("onfail: code:" + errorcode + ",msg:" + msg);

					}
				});

	}

	/**
	 * Reports the entry's show and click counts, and the server's answer decides whether the ad
	 * stays cached.
	 */
	public void postDatatoNet(final InfoEntity entity) {
		Map<String, String> map = new HashMap<String, String>();
		AdManager.getInstance(mContext).fillCommonParams(map);
		map.put("adid", entity.getAdId());
		map.put("showtimes", entity.getShowTimes() + "");
		map.put("clicktimes", entity.getClicktimes() + "");
		map.put("adposition", entity.getAdPosition() + "");
		try {
			// The validation field is added only when AdSystem.isLoadLib is set, and if encryption
			// throws, the report is still sent without it.
			if (AdSystem.isLoadLib) {
				map.put("dbadvalidate", AesEncryptor.encrypt(
						entity.getCipherkey(), AdSystem.getParams()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdManager.getInstance(mContext).postWithParams(
				ApiUrl.transmitResultUrl, HttpParamsEncoder.encryptParams(map),
				new RequestCallback() {
					@Override
					public void onSuccess(String key, String data) {
						AdLog.log("postDatatoNet success" + data);
						if (AppConfig.logEnabled) {
							Toast.makeText(
									mContext,
									new StringBuilder("adId:")
											.append(entity.getAdId())
											.append("postDatatoNet success")
											.append(data).toString(),
									Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject jsonObject = new JSONObject(data);
							String msg = jsonObject.optString("msg");
							// "available" keeps the ad and zeroes its counters, so the next report
							// counts from zero. Any other message deletes the ad and its media.
							if (!TextUtils.isEmpty(msg)
									&& msg.equals("available")) {
								entity.setShowTimes(0);
								entity.setClicktimes(0);
								AdDatabase.getInstance(mContext).updateIfExists(
										entity);
							} else {
								AdDatabase.getInstance(mContext).deleteAdWithMedia(
										entity);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(int errorcode, String msg) {
						// Apart from the appkey case, a failed report keeps the raised counters
						// stored, so a later report can resend them.
						if (errorcode == 2) {
							if (!TextUtils.isEmpty(msg)
									&& "appkey not exist".equals(msg)) {
								AdDatabase.getInstance(mContext).dropTable();
							}
						} else {
							AdDatabase.getInstance(mContext).updateIfExists(
									entity);
						}
						AdLog.log("postDatatoNet failcode:" + errorcode
								+ ",msg:" + msg);
						if (AppConfig.logEnabled) {
							Toast.makeText(
									mContext,
									new StringBuilder("adId:")
											.append(entity.getAdId())
											.append("postDatatoNet failcode:")
											.append(errorcode).append(",msg:")
											.append(msg).toString(),
									Toast.LENGTH_LONG).show();
						}
						AdDatabase.getInstance(mContext).updateIfExists(entity);
					}
				});
	}
}
