/*
 * Expects drawableToBitmap to return a bitmap 100 pixels wide even when it is given no drawable.
 */
package com.db.android.api.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCommonUtilsTest {

	@Test
	public void noDrawableGivesAnEmptyBitmap() {
		assertEquals(100, BitmapCommonUtils.drawableToBitmap(null).getWidth());
	}
}
