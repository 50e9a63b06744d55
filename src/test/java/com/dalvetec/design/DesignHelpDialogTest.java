/*
 * Shows the help dialog on a Robolectric activity, then walks the dialog's view tree depth first
 * to collect every non-empty text and count every image that has a drawable. The test checks the
 * first two texts, the last two and the picture count.
 */
package com.dalvetec.design;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The help dialog shows its pictures and texts in order, with a Close button.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignHelpDialogTest {

	@Test
	public void showsItsItems() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Strings.init(activity);
		new DesignHelpDialog().show(activity);
		List<String> texts = new ArrayList<String>();
		// A one-element array so the recursive collect can add to a single shared count, since
		// Java passes an int by value.
		int[] images = {0};
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, images);
		assertEquals("Welcome to Infinite Design!", texts.get(0));
		assertEquals("Interface", texts.get(1));
		// In depth-first order the last item's text comes just before the Close button's label.
		assertEquals("5. Delete", texts.get(texts.size() - 2));
		assertEquals("Close", texts.get(texts.size() - 1));
		assertEquals(5, images[0]);
	}

	/**
	 * Pre-order walk, so texts arrive in the order of the view tree. Empty texts and images
	 * without a drawable are skipped, so blank labels and spacers don't shift the indices checked
	 * above.
	 */
	private static void collect(View view, List<String> texts, int[] images) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) images[0]++;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, images);
		}
	}
}
