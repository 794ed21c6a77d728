/*
 * Shows a cached picture or gif ad for ad position 4 inside a parent layout and reports its
 * showing to the server. open first runs getFromLoc, which picks an ad already stored in
 * AdDatabase, builds the view and starts display through loadData. It then runs getDataFromNet,
 * which fetches fresh ads into the database. close posts AD_END or NO_AD_MESSAGE to mHandler, and
 * handleCmd then removes the view; on a normal end it also counts the showing and sends it through
 * postDataToNet.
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

import com.db.android.api.AdManager;
import com.db.android.api.AdDatabase;
import com.db.android.api.AdSystem;
import com.db.android.api.AppConfig;
import com.db.android.api.ImageLoader;
import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.bitmap.core.HttpParamsEncoder;
import com.db.android.api.callback.ImageCallback;
import com.db.android.api.callback.RequestCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.ui.factory.ViewConfig;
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

/**
 * 暂停广告类型</br>
 * 
 * 支持图片和gif广告，不支持视频
 */
public class PauseAd extends BaseAd {
	/**
	 * 存放该广告图片的链接地址
	 */
	private List<String> urls;

	/**
	 * 构造函数，但不能直接使用，使用必须带config参数
	 */
	private PauseAd(Activity context) {
		super(context);
	}

	/**
	 * 构造函数，但不能直接使用，使用必须带config参数
	 * 
	 * @param context
	 * @param parent
	 */
	private PauseAd(Activity context, RelativeLayout parent) {
		super(context, parent);
	}

	/**
	 * 广告api构造函数，推荐使用此函数
	 * 
	 * @param context
	 * @param parent
	 *            广告父布局
	 * @param config
	 *            广告view自定义设置，广告样式设置
	 */
	public PauseAd(Activity context, RelativeLayout parent, ViewConfig config) {
		// config is set after super and mModel keeps its default of 0, so generateAd takes the
		// config branch whenever config is non-null.
		super(context, parent);
		this.setConfig(config);
	}

	@Override
	public void handleCmd(Message msg) {
		// After onClear mAdView is null, so a NO_AD_MESSAGE sent when no ad could be built does
		// nothing here.
		if (mAdView == null) {
			return;
		}
		int cmd = msg.what;
		// 取出广告数据
		InfoEntity item = AdDatabase.getInstance(mContext).findByAdId(adId);
		// A normal end is acted on only while the ad is showing; NO_AD_MESSAGE removes the view
		// whether or not it was shown, without counting or reporting.
		if (isShowing && cmd == AD_END) {
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			isShowing = false;
			if (isAutoRemove) {
				onClear();
			}
			if (item != null) {
				//开始上报展示统计
				AdManager.getInstance(mContext).retryFromJson(item.getOnposeUrls());
				// The incremented count is saved before postDataToNet, which reads the record
				// again by adId, so the report includes this showing.
				item.setShowTimes(item.getShowTimes() + 1);
				AdDatabase.getInstance(mContext).save(item);
				//开始上报关闭数据
				postDataToNet();
			}
			if (mListener != null) {
				mListener.onAdCloseed();
				// The second close callback also needs a non-empty url list and a stored record.
				if (!BitmapCommonUtils.isListEmpty(urls) && item != null) {
					mListener.onAdCloseed(urls.get(0), item.getSeconds());
				}
			}
		} else if (cmd == NO_AD_MESSAGE) {
			mAdView.clearFocus();
			mAdView.setFocusable(false);
			onClear();
		}
	}

	@Override
	public void open() {
		open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		// Kept for handleCmd, which removes the view on a normal end only when this is true.
		this.isAutoRemove = isAutoRemove;
		// 先初始化广告界面，不管有没有，然后获取广告数据
		getFromLoc();// 从本地获取广告
		// getFromLoc has already chosen from the database before this request is made, so newly
		// fetched ads only serve later opens.
		getDataFromNet();// 从网络获取广告
	}

	@Override
	public void getFromLoc() {
		// A view from an earlier open is removed before a new one is built.
		onClear();
		// Position 4 matches the adposition sent in getDataFromNet and the position passed to the
		// parser.
		InfoEntity item = AdDatabase.getInstance(mContext).getAvailableAd(4);
		if (item != null) {
			openTime = System.currentTimeMillis();
			// 添加一个广告界面
			initView(item.getAdType());
			// The ad label is visible only when the stored flag equals 1.
			boolean showable = (item.getIscloseadtag() == 1);
			mAdView.setAdLabelVisible(showable);
			// 广告数据识别号
			adId = item.getAdId();
			// 解析地址列表
			urls = InfoEntity.parJSONArray(item.getAdMediaUrls());
			// 读取图片类型
			if (item.getAdType() == 1
					&& !BitmapCommonUtils.isListEmpty(urls)) {
				// 加载图片
				loadData();
			} else if (item.getAdType() == 2) {
				// 不支持视频
				mHandler.sendEmptyMessage(NO_AD_MESSAGE);
				//通知加载失败
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			} else if (item.getAdType() == 3) {
				
				//本地缓存的gif文件
				File gifFile = new File(BitmapCommonUtils
						.getLocalPathForUrl(item.getAdMediaUrls()));
				// File.length is 0 for a missing or empty file, so a gif that is not yet
				// downloaded is deleted together with its record. Otherwise the first stored
				// checksum must equal the file's MD5, and a record with no checksums is treated as
				// failing.
				if (gifFile.length() > 0) {
					/**
					 * 本地文件的md5
					 */
					String fileMd5 = BitmapCommonUtils.getFileMd5(gifFile);
					//sdk中没有下载校验码，也删掉，重新下载
					if (BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(item.getMd5s()))
							|| !InfoEntity.parJSONArray(item.getMd5s()).get(0).equals(fileMd5)) {
						//校验通不过就删除广告，重新下载
						AdDatabase.getInstance(mContext).deleteAdWithMedia(item);
						mHandler.sendEmptyMessage(NO_AD_MESSAGE);
						//通知加载失败
						if (mListener != null) {
							mListener.onAdOpened(false);
						}
						return;
					}
					((GifAdView) mAdView).gifView.setBytes(BitmapCommonUtils
							.readFileBytes(gifFile));
					// 显示gif
					loadData();
				} else {
					//没有数据即删除
					AdDatabase.getInstance(mContext).deleteAdWithMedia(item);
					mHandler.sendEmptyMessage(NO_AD_MESSAGE);
					//通知加载失败
					if (mListener != null) {
						mListener.onAdOpened(false);
					}
				}
			}
		} else {
			// No stored ad is available; onClear has already nulled the view, so handleCmd ignores
			// this message and only the listener reports failure.
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			//通知加载失败
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}
	}

	@Override
	public void loadData() {
		InfoEntity item = AdDatabase.getInstance(mContext).findByAdId(adId);
		if (item.getAdType() == 1) {
			// 加载广告图片
			ImageLoader.getInstance(mContext).displayImageWithCallback(
					((PictureAdView) mAdView).pictureView,
					urls.get(0),
					new ImageCallback() {
						@Override
						public void onImageSuccess(String uri, ImageView imageView,
								Bitmap bitmap) {
							// Repeated success callbacks after the ad is showing change nothing.
							if (!isShowing) {
								//将广告标记为可用
								item.setIsSave(1);
								//保存此广告信息
								AdDatabase.getInstance(mContext).save(item);
								isShowing = true;
								// openTime is reset to the moment of display, so close's 1200 ms
								// window counts from when the image appeared.
								openTime = System.currentTimeMillis();
								if (mListener != null) {
									mListener.onAdOpened(true);
								}
							}
						}

						@Override
						public void onFail(int failType, String failedMsg) {
							// Failure is only acted on before the ad is showing.
							if (!isShowing) {
								// A failed image deletes the record by id, and the queued
								// NO_AD_MESSAGE then removes the view.
								AdDatabase.getInstance(mContext).deleteByAdId(item.getAdId());
								mHandler.sendEmptyMessage(NO_AD_MESSAGE);
								if (mListener != null) {
									mListener.onAdOpened(false);
								}
							}
						}

					});
		} else if (item.getAdType() == 2) {
			// 不支持视频
			
		} else if (item.getAdType() == 3) {
			((GifAdView) mAdView).gifView.start();// 播放
			if (!isShowing) {
				isShowing = true;
				openTime = System.currentTimeMillis();
				if (mListener != null) {
					mListener.onAdOpened(true);
				}
			}
		}

	}

	@Override
	public void initView(int adType) {
		super.initView(adType);
		if (mViewParent == null) {
			mViewParent = (ViewGroup) mContext
					.findViewById(android.R.id.content);
		}
		RelativeLayout.LayoutParams params;
		// Size comes from config when present; otherwise the view fills the parent. Either way it
		// is centered.
		if (config != null) {
			params = new RelativeLayout.LayoutParams(config.width, config.height);
		} else {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		if (adType == 1) {
			((PictureAdView) mAdView).pictureView
					.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((PictureAdView) mAdView).pictureView.setBackgroundColor(0);
		}
		mAdView.hideTimer();
	}

	public void close() {
		// Example: an ad opened at time t and closed at t+800 ms gives 800, which is not over
		// 1200, so NO_AD_MESSAGE removes the view without counting a show. Closed at t+1500 while
		// showing, it sends AD_END.
		long elapsed = System.currentTimeMillis() - openTime;
		if (elapsed > FORBIDDEN_TIME && isShowing) {
			// 关闭广告
			mHandler.sendEmptyMessage(AD_END);
		} else {
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
		}
	}
	
    @Override
	public boolean onKeyMenuDown(View view, int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public void onClear() {
		// All queued messages are dropped first, so a message posted before a reopen cannot act on
		// the new view.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mViewParent.removeView(mAdView);
			mAdView.clear();
			// Nulling the view makes later handleCmd calls return at once.
			mAdView = null;
		}
	}

	@Override
	public void getDataFromNet() {
		Map<String, String> params = new HashMap<String, String>();
		AdManager.getInstance(mContext).fillCommonParams(params);
		params.put("adposition", "4");
		AdManager
				.getInstance(mContext)
				.postWithParams(
						ApiUrl.materialsUrl,
						HttpParamsEncoder.encryptParams(params),
						new RequestCallback() {
							@Override
							public void onSuccess(String url, String rawJson) {
								AdLog.log("rawJson:" + rawJson);
								if(AppConfig.logEnabled){
									Toast.makeText(mContext, "rawJson:" + rawJson,
										Toast.LENGTH_LONG).show();
								}
								try {
									JSONObject json = new JSONObject(rawJson);
									JSONArray adArray = json.optJSONArray("ads");
									String cipherKey = json.optString("adkey");
									// A response without an "ads" array stores nothing.
									for (int i = 0; adArray != null && i < adArray.length(); i++) {
										JSONObject adObject = (JSONObject) adArray.get(i);
										String entityId = adObject.optString("adid");
										// An existing record with the same adid is updated instead
										// of a second one being added.
										InfoEntity item = AdDatabase.getInstance(mContext)
												.findByAdId(entityId);
										if (item == null) {
											item = new InfoEntity();
										}
										item.setAdId(entityId);
										AdLog.log("adid:" + entityId);
										item.parser(adObject, cipherKey, 4);
										AdDatabase.getInstance(mContext).save(item);
										// Pictures are fetched by ad id through ImageLoader. Other
										// types go to the local path derived from the media URLs,
										// which is the same path getFromLoc reads a gif from.
										if (item.getAdType() == 1) {
											// 下载广告图片
											ImageLoader.getInstance(mContext)
													.downloadImages(mContext, item.getAdId());
										} else {// 其他文件直接下载
											AdManager.getInstance(mContext).downloadAdMedia(
													mContext,
													BitmapCommonUtils.getLocalPathForUrl(item
															.getAdMediaUrls()), item);
										}
									}
								} catch (JSONException e) {
									// A parse error ends the loop; ads saved before the bad entry
									// stay stored.
									e.printStackTrace();
								}
							}

							@Override
							public void onFail(int failType, String failedMsg) {
								// Only failType 2 with the message appkey not exist drops the
								// whole ad table; other failures are just logged.
								if(failType == 2 && !TextUtils.isEmpty(failedMsg) && "appkey not exist".equals(failedMsg)){
									//删除所有广告
									AdDatabase.getInstance(mContext).dropTable();
								}
								
								if(AppConfig.logEnabled){
									Toast.makeText(mContext, "onfail: code:" + failType + ",msg:" + failedMsg,
										Toast.LENGTH_LONG).show();
								}
								AdLog.log("onfail: code:" + failType + ",msg:" + failedMsg);
							}
						});
	}

	@Override
	public void postDataToNet() {
		// Read from the database so that the counts saved in handleCmd are sent.
		final InfoEntity item = AdDatabase.getInstance(mContext).findByAdId(adId);
		// 上报显示的是否成功数据
		Map<String, String> params = new HashMap<String, String>();
		AdManager.getInstance(mContext).fillCommonParams(params);
		params.put("adid", item.getAdId());
		params.put("showtimes", item.getShowTimes() + "");
		params.put("clicktimes", item.getClicktimes() + "");
		params.put("adposition", item.getAdPosition() + "");

		try {
			// The validation field is added only when the library is loaded; if encryption throws,
			// the request is sent without it.
			if (AdSystem.isLoadLib) {
				params.put(
						"dbadvalidate",
						AesEncryptor.encrypt(item.getCipherkey(),
								AdSystem.getParams()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdManager.getInstance(mContext).postWithParams(
				ApiUrl.transmitResultUrl,
				HttpParamsEncoder.encryptParams(params),
				new RequestCallback() {
					@Override
					public void onSuccess(String url, String rawJson) {
						AdLog.log("postDatatoNet success" + rawJson);
						if(AppConfig.logEnabled){
							Toast.makeText(
									mContext,
									"adId:" + item.getAdId() + "postDatatoNet success"
											+ rawJson, Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject json = new JSONObject(rawJson);
							String msg = json.optString("msg");
							// An available reply resets both counters to 0 so the next report
							// starts fresh; any other msg, including none, deletes the record and
							// its media.
							if (!TextUtils.isEmpty(msg) && msg.equals("available")) {// 有效
								item.setShowTimes(0);
								item.setClicktimes(0);
								AdDatabase.getInstance(mContext).save(item);
							} else {
								/*
								 * 无效则从数据库删除此数据
								 */
								AdDatabase.getInstance(mContext).deleteAdWithMedia(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(int failType, String failedMsg) {
						// failType 2 drops the table only for appkey not exist; other failures
						// save the record so its counts are reported next time.
						if(failType == 2){
							if(!TextUtils.isEmpty(failedMsg) && "appkey not exist".equals(failedMsg)){
								//删除所有广告
								AdDatabase.getInstance(mContext).dropTable();
							}
						}else{
							// 获取失败，则保存，以便下次上报数据
							AdDatabase.getInstance(mContext).save(item);
						}
						AdLog.log("postDatatoNet failcode:" + failType + ",msg:" + failedMsg);
						if(AppConfig.logEnabled){
							Toast.makeText(
									mContext,
									"adId:" + item.getAdId() + "postDatatoNet failcode:" + failType + 
									",msg:"+ failedMsg, Toast.LENGTH_LONG).show();
						}
						// 更新到数据库
						AdDatabase.getInstance(mContext).updateIfExists(item);
					}
				});
	}

}
