/*
 * Lists planned features in a dialog built on PlannedFeaturesDialog, with one text item per string
 * resource.
 */
package com.dalvetec.design;

import android.content.Context;
import android.widget.LinearLayout;

import com.dalvetec.id.R;
import com.dalvetec.infinitestudio.PlannedFeaturesDialog;
import com.dalvetec.infinitestudio.Strings;

public class DesignPlannedFeaturesDialog extends PlannedFeaturesDialog {

    @Override
    public void addItems(Context context, LinearLayout linear) {
        // Thirteen plain entries, cs_1 to cs_13, added in resource order and with no version
        // heading, unlike the new-features dialog.
        addTextItem(context, linear, Strings.get(R.string.cs_1));
        addTextItem(context, linear, Strings.get(R.string.cs_2));
        addTextItem(context, linear, Strings.get(R.string.cs_3));
        addTextItem(context, linear, Strings.get(R.string.cs_4));
        addTextItem(context, linear, Strings.get(R.string.cs_5));
        addTextItem(context, linear, Strings.get(R.string.cs_6));
        addTextItem(context, linear, Strings.get(R.string.cs_7));
        addTextItem(context, linear, Strings.get(R.string.cs_8));
        addTextItem(context, linear, Strings.get(R.string.cs_9));
        addTextItem(context, linear, Strings.get(R.string.cs_10));
        addTextItem(context, linear, Strings.get(R.string.cs_11));
        addTextItem(context, linear, Strings.get(R.string.cs_12));
        addTextItem(context, linear, Strings.get(R.string.cs_13));
    }
}
