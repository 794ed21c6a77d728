/*
 * Shared base for ad types: it holds the activity, parent layout, listener, ad id, show state and
 * the view, and builds that view from a numeric type. Each constructor wraps the instance in a
 * CommandHandler, so messages posted to mHandler come back to handleCmd. The two constructors that
 * take an Activity first call RetryScheduler.retryPending with it. The data, open, clear and key
 * hooks are empty or return false here and are overridden by subclasses. initView records the type
 * and hands the build to generateAd.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.db.android.api.factory.AdViewFactory;
import com.db.android.api.inter.PageLifecycle;
import com.db.android.api.listener.AdListener;
import com.db.android.api.retry.RetryScheduler;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.view.BaseAdView;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

/**
 * 广告基类
 */
public class BaseAd implements AdViewFactory, PageLifecycle {
	
	/**
	 * 默认广告禁止显示时间
	 */
	public static final int FORBIDDEN_TIME = 1200;
	/**
	 * 错误的关闭指令
	 */
	public static final int NO_AD_MESSAGE = -1;
	/**
	 * 正常关闭广告
	 */
	public static final int AD_END = 0;
	/**
	 * 强制退出广告
	 */
	public static final int AD_EXIT = -2;
	
	/**
	 * Read by generateAd only when mModel is not 2, so it must be set before initView to affect
	 * the built view.
	 */
	protected ViewConfig config;
	/**
	 * Null until initView runs, and stays null if generateAd gets a type other than 1, 2 or 3.
	 */
	protected BaseAdView mAdView;
	protected Activity mContext;
	/**
	 * 指令处理对象
	 */
	protected Handler mHandler;
	/**
	 * 广告事件监听器
	 */
	protected AdListener mListener;
	/**
	 * 广告显示模式
	 */
	protected int mModel;
	/**
	 * 广告是否正在显示
	 */
	protected boolean isShowing;
	
	/**
	 * 广告父布局，根据不同类型广告，可以设置不同的父布局，也由此决定广告的显示位置
	 */
	protected ViewGroup mViewParent;
	
	/**
	 * 广告类型，用于区分
	 */
	protected int mAdType;
	
	/**
	 * 广告是否允许自动清除，如果要多次操作广告，尽量不允许自动清除，否则下次使用时，要重新初始化
	 */
	protected boolean isAutoRemove;
	
	/**
	 * 广告打开的那一刻，记录时间
	 */
	protected long openTime;
	
	/**
	 * 广告数据识别号
	 */
	protected String adId;
	
	/**
	 * 广告图片的链接地址
	 */
	protected String mAdmediaurl;
	
	/**
	 * Leaves mContext null and skips the retry check, so views built afterwards receive a null
	 * context.
	 */
	public BaseAd() {
		mHandler = new CommandHandler(this);
	}

	public BaseAd(Activity context) {
		//检查是否有需要重试的记录
		RetryScheduler.retryPending(context);
		mHandler = new CommandHandler(this);
		this.mContext = context;
	}
	
	public BaseAd(Activity context, ViewGroup parent) {
		//检查是否有需要重试的记录
		RetryScheduler.retryPending(context);
		mHandler = new CommandHandler(this);
		this.mViewParent = parent;
		this.mContext = context;
	}
	
	public void setmModel(int mModel) {
		this.mModel = mModel;
	}

	public void setConfig(ViewConfig config) {
		this.config = config;
	}

	public void setmListener(AdListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public void loadData() {

	}

	@Override
	public void getFromLoc() {

	}

	@Override
	public void getDataFromNet() {

	}

	@Override
	public void postDataToNet() {

	}

	@Override
	public void initView(int adType) {
		mAdType = adType;
		mAdView = generateAd(adType);
	}

	@Override
	public void handleCmd(Message msg) {

	}

	@Override
	public void open() {
		// The no-argument open defaults to automatic removal.
		open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		
	}

	@Override
	public void onClear() {
		
	}

    @Override
	public boolean onKeyMenuDown(View view, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyBackDown(View view, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyOkDown(View view, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * 根据广告类型生成广告view：1 图片，2 视频，3 gif
	 */
	@Override
	public BaseAdView generateAd(int adType) {
		BaseAdView view = null;
		// mModel 2 takes precedence: with mModel 2 and a config set, type 1 still builds
		// PictureAdView(mContext, 2) and config is ignored. mModel defaults to 0, so without
		// setmModel the config or plain constructors are used.
		if (mModel == 2) {
			switch (adType) {
			case 1:
				view = new PictureAdView(mContext, mModel);
				break;
			case 2:
				view = new VideoAdView(mContext, mModel);
				break;
			case 3:
				view = new GifAdView(mContext, mModel);
				break;
			default:
				break;
			}
		} else {
			if (config != null) {
				switch (adType) {
				case 1:
					view = new PictureAdView(mContext, config);
					break;
				case 2:
					view = new VideoAdView(mContext, config);
					break;
				case 3:
					view = new GifAdView(mContext, config);
					break;
				default:
					break;
				}
			} else {
				switch (adType) {
				case 1:
					view = new PictureAdView(mContext);
					break;
				case 2:
					view = new VideoAdView(mContext);
					break;
				case 3:
					view = new GifAdView(mContext);
					break;
				default:
					break;
				}
			}
		}
		return view;
	}

}
