package com.db.android.api.bitmap.core;

import android.graphics.Bitmap;

import com.db.android.api.AppConfig;
import com.db.android.api.utils.AesEncryptor;
import com.db.android.api.utils.BitmapCommonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 图片缓存
 */
public class HttpParamsEncoder{
	private static final boolean MEMORY_CACHE_ENABLED = true;		//是否开启内存缓存
	private static final boolean DISK_CACHE_ENABLED = true;			//是否开启磁盘缓存
	private static final int MEMORY_MAX_BYTES = 1024 * 1024 * 8;		//内存最大缓存=8M
	private static final int DISK_MAX_COUNT = 10 * 1000;				//磁盘文件最大数量=1W
	private static final int DISK_MAX_BYTES = 1024 * 1024 * 50;		//磁盘最大缓存=50M
	private DiskLruCache diskCache; 						// 磁盘缓存实例化
	private MemoryCache memoryCache; 						// 内存缓存实例化
	private CacheConfig config; 								// 缓存配置
	
	/**
	 * Leaves both caches unset. The disk and clear methods then do nothing, but putBitmap requires
	 * a memory cache.
	 */
	public HttpParamsEncoder(){}

	public HttpParamsEncoder(CacheConfig config) {
		//setCacheConfig
		applyConfig(config);
	}
	
	/**
	 * 设置缓存配置
	 * @param config
	 */
	private void applyConfig(CacheConfig config) {
		this.config = config;
		// memory cache
		if (this.config.memoryCacheEnabled) {
			if (this.config.unboundedMemoryCache) {
				memoryCache = new UnboundedMemoryCache();// 无限制内存缓存
			} else {
				memoryCache = new BitmapMemoryCache(this.config.memoryCacheSize);
			}
		} else {
			// 不使用内存缓存
		}

		// disk cache
		if (config.diskCacheEnabled) {
			// If opening fails, diskCache stays null and every disk method becomes a no-op.
			try {
				String cacheDir = this.config.diskCacheDir.getAbsolutePath();
				diskCache = new DiskLruCache(cacheDir, this.config.diskCacheMaxEntries,
						this.config.diskCacheMaxBytes, false);
			} catch (final IOException e) {
				// 磁盘缓存打开失败时不使用磁盘缓存
			}
		} else {
			// 不使用磁盘缓存
		}
	}
	
	/**
	 * 图片加入内存缓存
	 * @param url 图片url
	 * @param bitmap 图片
	 */
	public final void putBitmap(final String url, final Bitmap bitmap) {
		if (url == null || bitmap == null) {
			return;
		}
		memoryCache.put(url, bitmap);
	}
	
	/**
	 * 将图片保存磁盘缓存
	 * @param url 图片url
	 * @param data 图片数据
	 */
	public final void writeToDisk(final String url, final byte[] data) {
		if (diskCache == null || url == null || data == null) {
			return;
		}
		//对url进行crc64码转换
		final byte[] keyBytes = BitmapCommonUtils.stringToBytes(url);
		final long key = BitmapCommonUtils.crc64(keyBytes);
		
		final ByteBuffer buf = ByteBuffer.allocate(keyBytes.length + data.length);
		buf.put(keyBytes);
		buf.put(data);
		
		// All disk cache access is serialized on the cache object itself.
		synchronized (diskCache) {
			try {
				diskCache.insert(key, buf.array());
			} catch (final IOException e) {
				//忽略写入异常
			}
		}
	}
	
	/**
	 * 获取本地磁盘缓存
	 * @param url
	 * @param out
	 * @return
	 */
	public final boolean readFromDisk(final String url, final CacheResult out) {
		if (diskCache == null) {
			return false;
		}

		final byte[] keyBytes = BitmapCommonUtils.stringToBytes(url);
		final long key = BitmapCommonUtils.crc64(keyBytes);
		try {
			final DiskCacheRecord record = new DiskCacheRecord();
			record.key =key;
			record.buffer = out.data;
			boolean hasKey = false;
			synchronized (diskCache) {
			       hasKey = diskCache.lookup(record);
			}
			if(!hasKey){
				return false;
			}
			// Verify the record data buffer starts with our key: we don't deal with hash collisions...
			if (BitmapCommonUtils.startsWith(keyBytes, record.buffer)) {
				// We had the record, and the array has at least our key
				out.data = record.buffer;
				// The offset skips the stored URL. For example, a 20-byte URL in a 1020-byte
				// record gives offset 20 and length 1000.
				out.offset = keyBytes.length;
				out.length = record.length - out.offset;
				return true;
			} else {
				return false;
			}
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * get bitmap from memory cache
	 * @param url 
	 * @return bitmap or null
	 */
	public final Bitmap getBitmap(final String url) {
		//from memory cache
		if(memoryCache!=null){
			return memoryCache.get(url);
		}
		return null;
	}
	
	/**
	 * Clears the memory and disk caches.
	 */
	public final void clearCache() {
		clearMemory();
		clearDisk();
	}
	
	/**
     * Removes all data in the disk cache
     */
    public final void clearDisk(){
        if (diskCache != null)
        {
            diskCache.delete();
        }
    }
    
    /**
	 * clear mem cache
	 */
    public final void clearMemory(){
    	if(memoryCache != null)
    	{
    		memoryCache.evictAll();
    	}
    }

    /**
     * Removes the given URI from both the memory and disk cache.
     *
     * @param uri The URI to remove.
     */
    public final void removeEntry(final String uri)
    {
        removeFromMemory(uri);
        invalidateDisk(uri);
    }
    
    /**
     * Writes zero length byte array to the disk cache.
     *
     * @param uri The URI to remove from the disk cache.
     */
    public final void invalidateDisk(final String uri)
    {
        // The record is not deleted. A later readFromDisk still returns true, with length 0.
        writeToDisk(uri, new byte[0]);
    }
    
    /**
     * Removes the given URI from the memory cache.
     *
     * @param uri The URI to remove.
     */
    public final void removeFromMemory(final String uri)
    {
    	if(memoryCache != null)
    	{
    		memoryCache.remove(uri);
    	}
    }

	/**
	 * 关闭磁盘缓存
	 */
    public final void close(){
		if (diskCache != null) {
			diskCache.close();
		}
	}
    
    /**
     * 将Map集合转换为字符串
     */
    public static String mapToString(Map<String, String> params)
    {

		// The output has the form {a:1,b:2}, in the map's iteration order. A null value is written
		// as "null".
		Set<String> s = params.keySet();
		Iterator<String> it = s.iterator();
		String key = null;
		String value = null;
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		while (it.hasNext()) {

			key = it.next();
			value = params.get(key);
			sb.append(key + ":" + value);
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");
		
		return sb.toString();
    }
    
    /**
     * 打包加密所有参数
     * 
     * @param params
     * @return
     */
    public static Map<String, String> encryptParams(Map<String, String> params)
    {

		// Mutates and returns the same map: every entry is replaced by "key" (the encrypted text)
		// and "appkey". If encryption throws, the map is left empty.
		Set<String> s = params.keySet();
		Iterator<String> it = s.iterator();
		String key = null;
		String value = null;
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		while (it.hasNext()) {

			key = it.next();
			value = params.get(key);
			sb.append(key + ":" + value);
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");
		
		String cleartext = sb.toString();
		AdLog.logParams("value:"+cleartext);
		
		params.clear();
		
		try {
			params.put("key", AesEncryptor.encrypt(AppConfig.getAppSecret(), cleartext));
			params.put("appkey", AppConfig.getAppKey());
			AdLog.logParams("encrypt value:"+AesEncryptor.encrypt(AppConfig.getAppSecret(), cleartext));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return params;
	}
}
