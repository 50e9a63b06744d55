/*
 * Fills the new-features dialog with localized release notes. Each release gets a version heading
 * from addVersionItem followed by its entries from addTextItem. All text is looked up through
 * Strings.get from string resources, and both helpers come from NewFeaturesDialog.
 */
package com.dalvetec.design;

import android.content.Context;
import android.widget.LinearLayout;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.NewFeaturesDialog;
import com.dalvetec.infinitestudio.Strings;

public class DesignNewFeaturesDialog extends NewFeaturesDialog {
    @Override
    public void addItems(Context context, LinearLayout linear) {
        // First group: one heading and five entries, numbered 1 to 5 in their resource names.
        addVersionItem(context, linear, Strings.get(R.string.version_2_5_3));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_3_1));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_3_2));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_3_3));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_3_4));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_3_5));

        // Second group: one heading and nineteen entries, numbered 1 to 19; adding a line here
        // needs a matching string resource.
        addVersionItem(context, linear, Strings.get(R.string.version_2_5));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_1));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_2));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_3));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_4));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_5));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_6));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_7));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_8));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_9));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_10));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_11));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_12));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_13));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_14));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_15));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_16));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_17));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_18));
        addTextItem(context, linear, Strings.get(R.string.v_2_5_19));
    }
}
