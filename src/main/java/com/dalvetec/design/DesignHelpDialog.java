/*
 * Fills a help dialog with the editor's usage guide, one section after another: a title, an image
 * resource and its numbered text captions. Each item is added to the given layout in display order
 * through the inherited add helpers.
 */
package com.dalvetec.design;

import android.content.Context;
import android.widget.LinearLayout;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.HelpDialog;

public class DesignHelpDialog extends HelpDialog {

	/**
	 * Items appear in the layout in the order these calls add them, so reordering the calls
	 * reorders the help.
	 */
	@Override
	public void addItems(Context context, LinearLayout linear) {
		// The app icon and welcome line come first, without a section title.
		addImageItem(context, linear, R.drawable.icon);
		addTextItem(context, linear, "Welcome to Infinite Design!");
		addTitleItem(context, linear, "Interface");
		addImageItem(context, linear, R.drawable.help_interface);
		// Numbering is typed into each string, so inserting an item means renumbering the
		// following strings by hand.
		addTextItem(context, linear, "1. Move layer or objects");
		addTextItem(context,  linear, "2. Select objects for editing");
		addTextItem(context,  linear, "3. Hand and navigation tools");
		addTextItem(context,  linear, "4. Brushes");
		addTextItem(context,  linear, "5. Path-contruction pen");
		addTextItem(context,  linear, "6. Paint bucket or free fill");
		addTextItem(context,  linear, "7. Eraser and knife");
		addTextItem(context,  linear, "8. Shapes");
		addTextItem(context,  linear, "9. Text");
		addTextItem(context,  linear, "10. Image");
		addTextItem(context,  linear, "11. Color station");
		addTextItem(context,  linear, "12. Undo");
		addTextItem(context,  linear, "13. Hide or show menu bars");
		addTextItem(context,  linear, "14. Redo");
		addTextItem(context,  linear, "15. Brush station");
		addTextItem(context,  linear, "16. Objects");
		addTextItem(context,  linear, "17. Layers");
		addTextItem(context,  linear, "18. Relative options (these options can change based on the selected tool)");
		addTextItem(context,  linear, "19. Grid");
		addTextItem(context,  linear, "20. Options");
		// This note closes the interface section before the next title.
		addTextItem(context, linear, "Notes: Some tools have multiple options. You can access these options by longpressing on the tool or by sweeping out of the tool.");
		addTitleItem(context,  linear, "Color station");
		addImageItem(context, linear, R.drawable.help_colors);
		addTextItem(context, linear, "1. Change color");
		// Matches the stroke circle the color button shows only under the fill-then-stroke style.
		addTextItem(context, linear, "2. Change stroke color (when using pen or shape with fill and stroke style)");
		addTextItem(context, linear, "3. Sweep out to change color brightness");
		// Sweeping beyond the wheel starts the eyedropper.
		addTextItem(context, linear, "4. Sweep out farther to pick a color");
		addTitleItem(context, linear, "Brush station");
		addImageItem(context, linear, R.drawable.help_brushes);
		addTextItem(context, linear, "1. Open brush settings");
		addTextItem(context, linear, "2. Sweep out to change brush size");
		addTitleItem(context, linear, "Layers");
		addImageItem(context, linear, R.drawable.help_layers);
		addTextItem(context, linear, "1. Add layer");
		addTextItem(context, linear, "2. Duplicate");
		addTextItem(context, linear, "3. Merge down");
		addTextItem(context, linear, "4. Transform");
		// Last item; nothing follows the layers section.
		addTextItem(context, linear, "5. Delete");
	}
}
