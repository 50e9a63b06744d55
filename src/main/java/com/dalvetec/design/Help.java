/*
 * Builds and shows a help dialog whose content depends on the requested type. The dialog's root
 * comes from the help_dialog layout, and every view created in code is added to that layout's
 * inner container, so the call order of the addView calls is the display order. For WELCOME the
 * method adds a logo and a greeting. It then adds four titled sections, each a header, a picture
 * and numbered captions, followed by a closing note, a signature picture and a button that opens a
 * web page. The finished layout goes into an AlertDialog with a single Close button.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.Strings;

/**
 * Only static members, and each call to show builds fresh views and a new builder, so no state
 * carries over from one dialog to the next.
 */
public class Help {

	/**
	 * The two constants are the values of the type argument to show; only WELCOME adds views to
	 * the container.
	 */
	public static final int WELCOME = 0;

	/**
	 * With TEXT, or with any value other than WELCOME, the switch adds nothing and the dialog
	 * shows only what the help_dialog layout itself holds.
	 */
	public static final int TEXT = -1;

	/**
	 * Takes an Activity rather than a plain Context because the dialog builder and the web
	 * button's startActivity both use it.
	 */
	public static void show(Activity activity, int type) {
		// The views below are built with the base context while the dialog uses the activity. Each
		// text view sets its own color and size, so its look does not rest on that context's
		// theme.
		Context context = activity.getBaseContext();

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		// Inflating with a null parent drops the root's layout_* attributes; the dialog supplies
		// its own when setView attaches it.
		RelativeLayout items = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.help_dialog, null);
		LinearLayout linear = (LinearLayout) items.findViewById(R.id.help_linear);

		// Only the bold section headers are added with these params. The full width lets their
		// Gravity.CENTER place the text in the middle of the dialog; the other views get the
		// container's default params instead.
		LinearLayout.LayoutParams center = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		switch(type) {
		case WELCOME:

			// FIT_CENTER scales the drawable to fit the view while keeping its aspect ratio. The
			// same holds for every ImageView below.
			ImageView welcome = new ImageView(context);
			welcome.setPadding(20, 10, 20, 0);
			welcome.setImageResource(R.drawable.icon);
			welcome.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(welcome);

			TextView message = new TextView(context);
			message.setGravity(Gravity.CENTER);
			// setPadding takes raw pixels, so the 20 px side margins look narrower on denser
			// screens.
			message.setPadding(20, 10, 20, 0);
			message.setText("Welcome to Infinite Design!");
			message.setTextColor(Color.rgb(100, 100, 100));
			// Point units are physical (1/72 inch), so 8 pt body text is about 0.11 inch tall on
			// any screen density. Headers use 10 pt.
			message.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(message);

			// Each section header follows this pattern: darker gray (60 against the body's 100),
			// bold, 10 pt, centered, full width.
			TextView help = new TextView(context);
			help.setPadding(20, 10, 20, 0);
			help.setText("Interface");
			help.setTextColor(Color.rgb(60, 60, 60));
			help.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
			help.setGravity(Gravity.CENTER);
			help.setTypeface(null, Typeface.BOLD);
			linear.addView(help, center);

			// A section picture has 5 px top padding so it sits just under its header.
			ImageView help1 = new ImageView(context);
			help1.setPadding(20, 5, 20, 0);
			help1.setImageResource(R.drawable.help_interface);
			help1.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(help1);

			// Only the first caption after a picture gets 5 px top padding; the later ones use 0
			// so the list stays tight.
			TextView help1_1 = new TextView(context);
			help1_1.setPadding(20, 5, 20, 0);
			// The numbers are typed into each string rather than counted, so inserting an entry
			// means renumbering every later caption by hand.
			help1_1.setText("1. Move layer or objects");
			help1_1.setTextColor(Color.rgb(100, 100, 100));
			help1_1.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_1);

			TextView help1_2 = new TextView(context);
			help1_2.setPadding(20, 0, 20, 0);
			help1_2.setText("2. Select objects for editing");
			help1_2.setTextColor(Color.rgb(100, 100, 100));
			help1_2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_2);

			TextView help1_3 = new TextView(context);
			help1_3.setPadding(20, 0, 20, 0);
			help1_3.setText("3. Hand and navigation tools");
			help1_3.setTextColor(Color.rgb(100, 100, 100));
			help1_3.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_3);

			TextView help1_4 = new TextView(context);
			help1_4.setPadding(20, 0, 20, 0);
			help1_4.setText("4. Brushes");
			help1_4.setTextColor(Color.rgb(100, 100, 100));
			help1_4.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_4);

			TextView help1_5 = new TextView(context);
			help1_5.setPadding(20, 0, 20, 0);
			help1_5.setText("5. Path-contruction pen");
			help1_5.setTextColor(Color.rgb(100, 100, 100));
			help1_5.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_5);

			TextView help1_6 = new TextView(context);
			help1_6.setPadding(20, 0, 20, 0);
			help1_6.setText("6. Paint bucket or free fill");
			help1_6.setTextColor(Color.rgb(100, 100, 100));
			help1_6.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_6);

			TextView help1_7 = new TextView(context);
			help1_7.setPadding(20, 0, 20, 0);
			help1_7.setText("7. Eraser and knife");
			help1_7.setTextColor(Color.rgb(100, 100, 100));
			help1_7.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_7);

			TextView help1_8 = new TextView(context);
			help1_8.setPadding(20, 0, 20, 0);
			help1_8.setText("8. Shapes");
			help1_8.setTextColor(Color.rgb(100, 100, 100));
			help1_8.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_8);

			TextView help1_9 = new TextView(context);
			help1_9.setPadding(20, 0, 20, 0);
			help1_9.setText("9. Text");
			help1_9.setTextColor(Color.rgb(100, 100, 100));
			help1_9.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_9);

			TextView help1_10 = new TextView(context);
			help1_10.setPadding(20, 0, 20, 0);
			help1_10.setText("10. Image");
			help1_10.setTextColor(Color.rgb(100, 100, 100));
			help1_10.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_10);

			TextView help1_11 = new TextView(context);
			help1_11.setPadding(20, 0, 20, 0);
			help1_11.setText("11. Color station");
			help1_11.setTextColor(Color.rgb(100, 100, 100));
			help1_11.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_11);

			TextView help1_12 = new TextView(context);
			help1_12.setPadding(20, 0, 20, 0);
			help1_12.setText("12. Undo");
			help1_12.setTextColor(Color.rgb(100, 100, 100));
			help1_12.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_12);

			TextView help1_13 = new TextView(context);
			help1_13.setPadding(20, 0, 20, 0);
			help1_13.setText("13. Hide or show menu bars");
			help1_13.setTextColor(Color.rgb(100, 100, 100));
			help1_13.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_13);

			TextView help1_14 = new TextView(context);
			help1_14.setPadding(20, 0, 20, 0);
			help1_14.setText("14. Redo");
			help1_14.setTextColor(Color.rgb(100, 100, 100));
			help1_14.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_14);

			TextView help1_15 = new TextView(context);
			help1_15.setPadding(20, 0, 20, 0);
			help1_15.setText("15. Brush station");
			help1_15.setTextColor(Color.rgb(100, 100, 100));
			help1_15.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_15);

			TextView help1_16 = new TextView(context);
			help1_16.setPadding(20, 0, 20, 0);
			help1_16.setText("16. Objects");
			help1_16.setTextColor(Color.rgb(100, 100, 100));
			help1_16.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_16);

			TextView help1_17 = new TextView(context);
			help1_17.setPadding(20, 0, 20, 0);
			help1_17.setText("17. Layers");
			help1_17.setTextColor(Color.rgb(100, 100, 100));
			help1_17.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_17);

			TextView help1_18 = new TextView(context);
			help1_18.setPadding(20, 0, 20, 0);
			help1_18.setText("18. Relative options (these options can change based on the selected tool)");
			help1_18.setTextColor(Color.rgb(100, 100, 100));
			help1_18.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_18);

			TextView help1_19 = new TextView(context);
			help1_19.setPadding(20, 0, 20, 0);
			help1_19.setText("19. Grid");
			help1_19.setTextColor(Color.rgb(100, 100, 100));
			help1_19.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_19);

			TextView help1_20 = new TextView(context);
			help1_20.setPadding(20, 0, 20, 0);
			help1_20.setText("20. Options");
			help1_20.setTextColor(Color.rgb(100, 100, 100));
			help1_20.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_20);

			// The 20 px padding on all sides sets this toolbar picture apart from the numbered
			// list above it.
			ImageView help1_21 = new ImageView(context);
			help1_21.setPadding(20, 20, 20, 20);
			help1_21.setImageResource(R.drawable.toolbar);
			help1_21.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(help1_21);

			TextView help1_22 = new TextView(context);
			help1_22.setPadding(20, 20, 20, 20);
			// This paragraph covers the long-press and sweep gestures that the numbered list does
			// not explain.
			help1_22.setText("Some tools have multiple options. You can access these options by longpressing on the tool or by sweeping out of the tool.");
			help1_22.setTextColor(Color.rgb(100, 100, 100));
			help1_22.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help1_22);

			// The second section has the same header, picture and caption pattern, with its own
			// numbering starting again at 1.
			TextView help2 = new TextView(context);
			help2.setPadding(20, 10, 20, 0);
			help2.setText("Color station");
			help2.setTextColor(Color.rgb(60, 60, 60));
			help2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
			help2.setGravity(Gravity.CENTER);
			help2.setTypeface(null, Typeface.BOLD);
			linear.addView(help2, center);

			ImageView help2_1 = new ImageView(context);
			help2_1.setPadding(20, 5, 20, 0);
			help2_1.setImageResource(R.drawable.help_colors);
			help2_1.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(help2_1);

			TextView help2_2 = new TextView(context);
			help2_2.setPadding(20, 5, 20, 0);
			help2_2.setText("1. Change color");
			help2_2.setTextColor(Color.rgb(100, 100, 100));
			help2_2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help2_2);

			TextView help2_3 = new TextView(context);
			help2_3.setPadding(20, 0, 20, 0);
			help2_3.setText("2. Change stroke color (when using pen or shape with fill and stroke style)");
			help2_3.setTextColor(Color.rgb(100, 100, 100));
			help2_3.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help2_3);

			TextView help2_4 = new TextView(context);
			help2_4.setPadding(20, 0, 20, 0);
			help2_4.setText("3. Sweep out to change color brightness");
			help2_4.setTextColor(Color.rgb(100, 100, 100));
			help2_4.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help2_4);

			TextView help2_5 = new TextView(context);
			help2_5.setPadding(20, 0, 20, 0);
			help2_5.setText("4. Sweep out farther to pick a color");
			help2_5.setTextColor(Color.rgb(100, 100, 100));
			help2_5.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help2_5);

			// The brush section uses the same pattern with two captions.
			TextView help3 = new TextView(context);
			help3.setPadding(20, 10, 20, 0);
			help3.setText("Brush station");
			help3.setTextColor(Color.rgb(60, 60, 60));
			help3.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
			help3.setGravity(Gravity.CENTER);
			help3.setTypeface(null, Typeface.BOLD);
			linear.addView(help3, center);

			ImageView help3_1 = new ImageView(context);
			help3_1.setPadding(20, 5, 20, 0);
			help3_1.setImageResource(R.drawable.help_brushes);
			help3_1.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(help3_1);

			TextView help3_2 = new TextView(context);
			help3_2.setPadding(20, 5, 20, 0);
			help3_2.setText("1. Open brush settings");
			help3_2.setTextColor(Color.rgb(100, 100, 100));
			help3_2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help3_2);

			TextView help3_3 = new TextView(context);
			help3_3.setPadding(20, 0, 20, 0);
			help3_3.setText("2. Sweep out to change brush size");
			help3_3.setTextColor(Color.rgb(100, 100, 100));
			help3_3.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help3_3);

			// The layers section uses the same pattern with five captions.
			TextView help4 = new TextView(context);
			help4.setPadding(20, 10, 20, 0);
			help4.setText("Layers");
			help4.setTextColor(Color.rgb(60, 60, 60));
			help4.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
			help4.setGravity(Gravity.CENTER);
			help4.setTypeface(null, Typeface.BOLD);
			linear.addView(help4, center);

			ImageView help4_1 = new ImageView(context);
			help4_1.setPadding(20, 5, 20, 0);
			help4_1.setImageResource(R.drawable.help_layers);
			help4_1.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(help4_1);

			TextView help4_2 = new TextView(context);
			help4_2.setPadding(20, 5, 20, 0);
			help4_2.setText("1. Add layer");
			help4_2.setTextColor(Color.rgb(100, 100, 100));
			help4_2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help4_2);

			TextView help4_3 = new TextView(context);
			help4_3.setPadding(20, 0, 20, 0);
			help4_3.setText("2. Duplicate");
			help4_3.setTextColor(Color.rgb(100, 100, 100));
			help4_3.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help4_3);

			TextView help4_4 = new TextView(context);
			help4_4.setPadding(20, 0, 20, 0);
			help4_4.setText("3. Merge down");
			help4_4.setTextColor(Color.rgb(100, 100, 100));
			help4_4.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help4_4);

			TextView help4_5 = new TextView(context);
			help4_5.setPadding(20, 0, 20, 0);
			help4_5.setText("4. Transform");
			help4_5.setTextColor(Color.rgb(100, 100, 100));
			help4_5.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help4_5);

			TextView help4_6 = new TextView(context);
			help4_6.setPadding(20, 0, 20, 0);
			help4_6.setText("5. Delete");
			help4_6.setTextColor(Color.rgb(100, 100, 100));
			help4_6.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(help4_6);

			TextView question = new TextView(context);
			question.setPadding(20, 10, 20, 0);
			question.setText("If you have any questions, comments, or suggestions, you can find my email in the Settings. Thank you for your time. Enjoy!");
			question.setTextColor(Color.rgb(100, 100, 100));
			question.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

			linear.addView(question);

			// The signature picture has no top padding, so it sits right under the closing note.
			ImageView help5 = new ImageView(context);
			help5.setPadding(20, 0, 20, 0);
			help5.setImageResource(R.drawable.sig);
			help5.setScaleType(ScaleType.FIT_CENTER);

			linear.addView(help5);

			// The only interactive view inside the content. Its background comes from
			// border_button instead of the default button style.
			Button help6 = new Button(context);
			help6.setPadding(20, 10, 20, 10);
			help6.setText("Get Help Online");

			// The anonymous listener below can only capture final locals, so the non-final
			// activity parameter is copied here.
			final Activity context2 = activity;
			help6.setOnClickListener(new OnClickListener() {

				// ACTION_VIEW with a web address hands the page to whichever app the system
				// resolves for that kind of link.
				public void onClick(View v) {
					String url = "http://www.help-site.example/idhelp.html";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context2.startActivity(i);
				}
			});

			help6.setTextColor(Color.rgb(100, 100, 100));
			help6.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
			help6.setBackgroundResource(R.drawable.border_button);

			linear.addView(help6);

			break;
		case TEXT:
			break;
		}

		// The whole inflated root becomes the dialog body, including the container filled above.
		alert.setView(items);

		alert.setCancelable(true);
		// The label comes from a string resource through Strings.get. Pressing the button just
		// dismisses the dialog; nothing else is saved or reset.
		alert.setNegativeButton(Strings.get(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		// Being cancelable, the dialog also closes on the back key or on a tap outside it, as well
		// as through the Close button.
		alert.setCancelable(true);
		// show builds and displays the dialog, then returns at once; this method never waits for
		// the user.
		alert.show();
	}

}
