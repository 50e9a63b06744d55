/*
 * Fills a caller-supplied LinearLayout with a fixed changelog. It adds one TextView for each
 * version header or feature note, running from the newest release to the oldest. The single static
 * method builds every view the same way, with 20-pixel padding and 8-point text, and adds it
 * straight away, so the on-screen order matches the call order. Two entries are worked out at call
 * time rather than fixed. The HD saving note reads the screen size from Camera to compute an
 * export size, and the web search note picks its wording from the Main.amazon flag. Nothing is
 * kept between calls, so each call appends a full new set of views.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.id.Main;
import com.drabelio.sketch.Camera;

import custom.utils.UsefulMethods;

/**
 * Holds no fields and is used only through its static method. The caller supplies and owns the
 * container that shows the entries, and whatever window hosts it.
 */
public class NewFeaturesDialog
{
    /**
     * linear must be non-null, since addView is called on it with no check, and context must be
     * able to create views. As with any view change, this must run on the thread that owns
     * linear's hierarchy. Views go after any children linear already has, so calling this twice on
     * the same container shows every entry twice.
     */
    public static void create(Context context,LinearLayout linear)
    {
        // desc only points at the view being built. Each new assignment drops the reference, but
        // the earlier TextView stays alive because linear holds it once added.
        TextView desc = new TextView(context);

        desc = new TextView(context);

        // Version headers use the same padding and text size as the notes below them. They stand
        // apart only by their wording, and the trailing space after the colon is part of the shown
        // text.
        desc.setText("Version 2.4: ");
        // setPadding takes raw pixels, not dp, so the gap shrinks on dense screens. For example,
        // 20 px at a 3x density is about 6.7 dp on each side.
        desc.setPadding(20,20,20,20);
        // COMPLEX_UNIT_PT means points of 1/72 inch, measured from the screen's physical dpi. So 8
        // pt is about 0.11 inch on any device, and unlike sp it does not follow the user's font
        // scale setting.
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        // addView(View) with no params gives the child LinearLayout's default layout params. In
        // vertical orientation that is full width with wrapped height, so long notes break into
        // several lines. In horizontal orientation each entry only wraps its own content.
        linear.addView(desc);

        // Every entry needs a new TextView, because a view can have only one parent. Adding an
        // instance that is already attached to linear would throw IllegalStateException.
        desc = new TextView(context);

        // All text is hard-coded English in setText calls, not string resources. Changing a note
        // means editing this method, and the text is not picked per locale.
        desc.setText("This is a very large update. I have redesigned the menu system, added some new features, and fixed many bugs. Let me know if you have any issues.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Every note repeats the same four steps: create, set text, set padding, set size, then
        // add. A style change, such as a new text size, must be made in every block to keep the
        // entries matching.
        desc.setText("Redesigned Menu System - I have moved all of the menu options to the left side of the screen. Some of the items have multiple items (Example: the eraser also contains the knife and the clear options). You can open up the alternate options by longpressing on the icon or sweeping out to the right. The top bar will contain any contextual options associated with the current tool you are using.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // The order of blocks within a release is the order the notes appear, so a new note for a
        // release goes between that release's header and the next older header.
        desc.setText("Fill Bucket - The fill bucket will fill in an enclosed area with color. I am still polishing this tool so let me know if you are experiencing any bugs.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Boolean Operations - If you select two paths you can Union, Intersect, Subtract or Xor the two paths together to create one path. I am still fine-tuning these options.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Each note is a single view. A note's heading such as "Text and Image Manipulation" and
        // its body are one string, so they cannot be styled apart without splitting the view.
        desc.setText("Text and Image Manipulation - I have removed the awkward controls used to place text or an image. You can now move, scale or rotate the image or text with two fingers.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);


        desc = new TextView(context);

        desc.setText("Project Images - You can now add in a project from Infinite Design or Infinite Painter as if it was an image from your gallery.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Snap to Grid - When the grid is enabled, you can toggle on or off the ability to snap to the grid.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Relative Size - The brush size is now relative to the amount you are zoomed in and out. This makes it easier to interpret the actual size of the brush.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Older releases follow in falling order. Notes for a new release belong above the
        // "Version 2.4" header at the start of the method, so the list stays newest first.
        desc.setText("Version 2.3: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Feature claims such as an internet requirement are display text only. Nothing in this
        // method checks or enforces them.
        desc.setText("PSD Export - You can now export to PSD. It will preserve all of your layers. This requires an internet connection.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("New Color Manager - The new color manager is much more powerful, offering a color history, the ability to define RGB or HSB values, a mixer, and the ability to create, save and load swatches.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("JPEG Export for Free Version - To help open up the app and to promote sharing content, free users can now export in the JPEG format. The full version lets you save PNG or PSD images and supports HD saving.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // The 2.2 section has a single note. Only the blocks between this header and the "Version
        // 2.1" header belong to it.
        desc.setText("Version 2.2: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Recover Past Sessions - I have added the ability to recover past sessions if a project gets messed up. This will load the project from a previous save point.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Header for the 2.1 section. Its four notes run up to the "Version 2.0" header below.
        desc.setText("Version 2.1: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Redesigned Pen - I have redesigned the pen to make it easier to construct a path. It offers a relative menu system around the head of the path or when selecting a previously set point. This new pen automatically smooths the path for you. You can delete a point or toggle between a smooth curve and sharp corner by pressing on a previously set point.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Define Image Size - You can now define the size of the image when first creating a project or by clicking on the grid icon at the bottom of the layers bar.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Text Bar - You can now define the alignment, the text size, the font and certain styles when adding text. Next, I will be adding support for text along a path.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Layers Tab - Added a tab on the top-right of the screen to quickly open layers.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // The 2.0 section is the longest. It opens with a general note, then a run of feature
        // notes, and ends with a closing note just before the 1.9.5 header.
        desc.setText("Version 2.0: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Like the note after the 2.4 header, this general note has no "Name -" prefix. It sits
        // directly under its header so it reads as that release's introduction.
        desc.setText("This is a major update. I have completely restructured the application according to user feedback. Please read all of the changes and let me know what you think or if you find any bugs. Hope you enjoy the new changes.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);


        desc = new TextView(context);

        desc.setText("Project Manager \u2013 When you open up the application, instead of automatically opening the last project, you will now be brought to a project manager. Here you will be able to choose to continue your last project, start a new one, or open an old one. You can also duplicate or delete projects, edit settings or open up the Help Center. This new activity is designed to help separate project management from the painting experience in a more intuitive way and make it easier to start new projects. Projects created before this update will need to be converted to the new format. This format is designed to be much more flexible, allowing you to have very large projects.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Redesigned Menu \u2013 The menu system has been completely overhauled to help you get what you need faster. If you press on the menu button at the bottom of the screen, the menu will wrap around your finger and you can sweep to the menu item you need. For example, if you want to undo an action: simply press on the menu and swipe your finger to the left of the screen and lift your finger. This allows you to get to nearly any feature of the application in only one swipe.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Redesigned Layer Bar \u2013 The Layer Bar has also been completely redesigned for easier layer management. You can now open up the layers with the sweep of your finger and all of the options are available on each of the layer thumbnails. Check out the Help Center for a detailed description of the layer thumbs and how to use them.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Grid Guide \u2013 Located at the bottom of the new Layer Bar, there is an option to set a grid. This allows you to set a width and height for the grid\u2019s cells. This is excellent for quick alignments.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Coming Soon List \u2013 I have added a new Coming Soon feature list in the Settings, giving users a preview of what I am planning for future updates.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Crosshairs and Snapping \u2013 I have moved Snapping to the Brush Options menu and also added a new crosshairs option , which displays the current Y-Axis and X-Axis relative to your cursor\u2019s position. This can also help with aligning points when working with the pen tools.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Image and SVG Importing \u2013 You can now start a new project from blank, an image, or an SVG document. In order to open SVG documents, place them in the SVG folder under the Infinite Design Folder in your file system. Pressing on Import SVG will load up the SVG document and allow you to edit the path data. I am still stabalizing this feature. SVG is a pretty robust format which offers many various features that are not supported in this framework yet.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Lock Bottom Buttons \u2013 I have added a preference in the Settings allowing you to keep the bottom controls from hiding whenever you are drawing.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("New Help Center \u2013 At the top right of the Project Manager, you can access the Help Center. This goes over most of the basics of the application. If you cannot find the answers you are looking for there then please email me. You can find my email in the Settings.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Redesigned Styles \u2013 I have redesigned both styles and the Style Manager. You can now have a fill and a stroke when drawing a path. A style is a two-layer paint applied to the path. There are five different types of styles: stroke no fill, fill no stroke, stroke then fill, fill then stroke, or stroke then stroke. Each style can be used for different purposes. Each tool saves and loads the last style that they used. You can feel free to create your own styles.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Added Swatches \u2013 At the bottom of the Color Wheel, I have added a new swatch bar. It displays the current swatch being used by the project. You can add new colors to the swatch, save and load swatches, replace full colors of the project with a new color, or create a swatch from pre-existing colors in the project. This is a pretty robust and flexible implementation of swatches. I hope you enjoy.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Redesigned Shape Alignment \u2013 When adding shapes, I have improved the relative alignment feature, making it easier to line up rectangles or nest circles.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Each note is built and added on its own. A long note like this only affects its own
        // view's height and does not change how other entries lay out.
        desc.setText("Major Glitches Fixed \u2013 There was a major glitch where large projects could not be re-opened and where some parts of a design would get screwed up when zooming in and out. I have created a new file format to handle extremely large projects, and I have fixed the other glitch as well.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("Lasso Select \u2013 I have added new selection options, letting you add and remove paths as well as lasso a group of paths to work with. The lasso will retrieve any paths that are inside or that intersect the lassoed region.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("New Edit Options \u2013 I have added a slew of new edit options to make object editing much more robust. You can now transform, duplicate, flip, or move an object up and down the current layer\u2019s object stack. By selecting one type of object, you are also given special editing capabilities. You can change the image, change the text, or edit a path.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setText("New Tools \u2013 Lastly, I have redesigned the Constructor, added a Line Pen, a Smart Pen, and three new Shape Tools. The Line Pen is similar to the regular pen except it lays out lines instead of curves. The Smart Pen lets you draw out your shape freely, and it will walk the shape afterward and attempt to interpret and simplify the path for you. The three Shape Tools use any shapes you have created. They are the Shape Roller, the Shape Sprayer, and the Shape Warper. The Shape Roller stamps the shape at a defined interval along a path. The Shape Sprayer lets you stamp shapes at varying distances and sizes along a path. The Shape Warper takes a shape and warps it along the spine of a path.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // This closing note belongs to 2.0 only by its position, after the 2.0 features and before
        // the 1.9.5 header. Moving the block would show it under another release.
        desc.setText("I want to thank you again for all your support. You guys have been great! Let me know if you have any new problems with the new update.");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Header for 1.9.5. The export size is computed after this header is added, and only the
        // HD saving note below uses it.
        desc.setText("Version 1.9.5: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);
        // Largest HD export size, keeping the screen's aspect ratio
        int MAX = 10000;
        // Both branches below overwrite these starting zeros, so 0 never reaches the displayed
        // text.
        int IMAGE_WIDTH = 0;
        int IMAGE_HEIGHT = 0;

        // The screen size is read from Camera's static fields once per call. The note shows
        // whatever those fields hold when the list is built, not when it is later scrolled or
        // shown again.
        int ratio_width = Camera.screen_w;
        int ratio_height = Camera.screen_h;

        // The test is strictly greater. A landscape 1920x1080 screen takes this branch and pins
        // the width to MAX. A square 1080x1080 screen, a portrait one, or both sizes 0 go to the
        // else branch and pin the height instead.
        if (ratio_width > ratio_height)
        {
            IMAGE_WIDTH = MAX;
            // The longer side gets MAX, and the shorter side comes from getAdjustedValue with the
            // arguments longer side, MAX, shorter side. For 1920x1080 that is
            // getAdjustedValue(1920, 10000, 1080).
            IMAGE_HEIGHT = UsefulMethods.getAdjustedValue(ratio_width,MAX,ratio_height);
        }
        else
        {
            IMAGE_HEIGHT = MAX;
            // The arguments swap roles so the longer side is still passed first. A 1080x1920
            // screen also calls getAdjustedValue(1920, 10000, 1080), but stores the result as the
            // width, so portrait and landscape show the same two numbers in swapped order.
            IMAGE_WIDTH = UsefulMethods.getAdjustedValue(ratio_height,MAX,ratio_width);
        }

        // From here on, padding is set before the text. The order of these setters has no effect
        // on the result; only the order of addView calls places the entry.
        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // The two ints are joined into the text in decimal, with " x " between them. A landscape
        // screen therefore reads "10000 x " followed by the computed height, and a portrait screen
        // puts 10000 second.
        desc.setText("HD Saving - When saving as a PNG, you can now save upward of "+IMAGE_WIDTH+" x "+IMAGE_HEIGHT+" without any pixellation! No other program on the market lets you save images even close to this large.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Notes for 1.9.5 continue after the computed HD entry. The calculation above has no
        // effect on any block from here on.
        desc.setText("Basic Text Support - You can now add text to your designs. This feature is fairly basic, but I will be adding to it over the next few updates to make it more robust.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Redesigned Basic Edit Options - I have removed the recolor icon from the Edit Menu. After selecting a stroke, you can now change the attributes of the stroke with the bottom controls. You can recolor the stroke by using the Color Wheel, Shade Wheel, or the Eyedropper. You can also change the style of the stroke by pressing on the Style Button. If the stroke is a stroked path and not a filled path, you can also change the size of the stroke with the Size control. Using the bottom controls for post-editing will decrease the menu options in the menu bar and should make editing more fluid.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Long notes like this one rely on the view's width to wrap. In a horizontal container
        // they would not break into lines and would run off the side.
        desc.setText("Point Options - When editing a path or using the Pen Tool, you can now click on a point to see a set of available options which can be done to that point. There are two possible options: Delete and Convert. The Delete button looks like an X and it will remove the point from the path. The Convert button looks like a curve with a handle bar on top. If you press on it and drag out, you will convert the corner to a curve. If you tap on the Convert button, the corner or curve will turn to a sharp corner. Dragging outward will allow you to change the control points on both sides of the point simultaneously.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Closing or Opening a Set Path - You can now close an open path or open a closed path when editing it, simply by linking or unlinking the head and tail of the path.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Header for 1.9. Only the web search note in this section depends on a runtime flag.
        desc.setText("Version 1.9: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Site names are plain text. A TextView with no autoLink or movement method shows no links
        // and handles no taps on the text.
        desc.setText("Inspire Stream - I have integrated Inspire Stream into Infinite Design. Inspire Stream allows you to search and browse images from popular websites such as Google Images, 500px, Flickr, Picasa, Photobucket, Instagram, and DeviantArt. You can create your own galleries of images that inspire you to be used as reference images, upload your designs (only in the Full Version), and view uploaded images in an animated gallery.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Main.amazon is read at call time and chooses the service named. True shows "Google
        // Images" and false shows "Inspire Stream.", and only the false wording carries a closing
        // period.
        desc.setText("Web Search - You can now search for images all across the web through "+(Main.amazon?"Google Images":"Inspire Stream."));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Stamps - I had temporarily taken out Stamps as I was redesigning the user interface, but they can now be found under Images. Stamps are like images but they also save your path and paint data, allowing you to reuse complex patterns and shapes.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Connective Snapping - Added three types of Connective Snapping to Guides. These are excellent for connecting paths together and creating clean outlines. You can now snap to pre-existing paths as if they were guides. You can snap to the end points of paths, snap to the control points of a path, or snap to an arbitrary point along a path. Please note that this feature only works on paths that are on the same layer which you are currently working on. Also, since it has to consider all paths on the layer, this operation can become heavy on complex layers so it's best to use this feature on simple layers.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Notes may describe behaviour that later sections change, such as how the pen path is
        // set. The list shows each release's text as written, so later entries above may replace
        // it.
        desc.setText("Changed setting the pen path to the canvas from longpressing to pressing the head of the path. Just press inside the circle at the head of the path to set the path to the canvas.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Dot Support for the Simple brush.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Added a Two-Finger Rotation Lock and Use Current Brush setting for the Eraser in the Settings.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Header for 1.8. Its notes follow the same pattern, with padding set before the text.
        desc.setText("Version 1.8: ");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("The Path Selection feature has been simplified and now allows you to edit path data.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("You can now view, and import SVG documents in Infinite Design. This feature works for most documents, but I am still error-checking it. Let me know if you have troubles with it.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("The Paint Manager has been moved to a button beside the Color Button on the bottom left. This will display your current style settings and allow you to access it easier.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Entries have no bullet or indent that separates notes from headers. The same 20-pixel
        // padding is the only spacing between blocks.
        desc.setText("The Strict Poly and Strict Line brushes have been combined into a new Pen brush. This allows you to edit a path while constructing it simultaneously. You can also undo while constructing the path. Connect the head and tail of the path in order to close it. When you are finished, hold down on the head of the path in order to set it on the canvas and to start a new one.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Guides have been completely overhauled and redesigned. There is an elliptical guide and a linear guide.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Moved Shapes to the menu bar for easier access and better usability.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Added two new attributes to the Tapered brush. You can now define the initial size and add calligraphy pinching to it.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Consolidated brushes into a visual brush picker.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        // Header for 1.7. It has no trailing space after the colon, unlike most headers, which
        // changes only the shown string.
        desc.setText("Version 1.7:");
        desc.setPadding(20,20,20,20);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("New Help System - Long press on any of the menu items to see a description of what they do.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("New Layer Bar - A dedicated layer bar to easily navigate between layers.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // This older HD note has a fixed text, unlike the 1.9.5 HD note above, which shows sizes
        // computed from the screen.
        desc.setText("HD Image Saving - You can now save the image in an high-resolution format.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // Header for 1.6, the oldest section. Its three notes are the last views added.
        desc.setText("Version 1.6:");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Online Gallery (Full Version) - You can now look at user uploaded content for inspiration by clicking on the View Online Gallery option in the Share menu.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        desc.setText("Share (Full Version) - You can now share between applications such as Facebook, Instagram and Pixlr-o-matic and share back into Infinite Design.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);

        desc = new TextView(context);

        desc.setPadding(20,20,20,20);
        // This is the last view the method adds, and it is not followed by any footer view. Notes
        // for releases older than 1.6 would go after this block to keep the newest-first order.
        desc.setText("Export your image to Infinite Painter to add natural looking strokes and blending. Just click on Save and then Export to Painter.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
        linear.addView(desc);
    }
}
