/*
 * Handles the spinner for the second paint effect: the position goes into PaintManager.special2
 * and the preview redraws at once. A new position 0 rebuilds the paint; 1, 2 and 3 open the blur,
 * emboss or shadow dialog with index 1, each redrawing items when it closes.
 */
package com.dalvetec.design.views;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.dalvetec.design.PaintManager;

class SecondEffectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Passed to PaintDialog.refresh, both here and from each sub-dialog's dismiss listener.
     */
    private final View items;

    SecondEffectListener(final View items) {
        super();
        this.items = items;
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        // special2 is set before refreshing so the preview shows the choice immediately. Only a
        // changed choice goes on, as the spinner also reports the value it was set to.
        boolean changed = position != PaintManager.special2;
        PaintManager.special2 = position;
        PaintDialog.refresh(this.items);
        if (!changed) return;
        switch (position) {
            case 0:
                // Position 0 opens no dialog, so the paint is rebuilt now and the preview redrawn
                // with it.
                PaintManager.create();
                PaintDialog.refresh(this.items);
                break;
            case 1:
                BlurDialog.show(PaintDialog.activity, 1, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        PaintDialog.refresh(items);
                    }
                });
                break;
            case 2:
                EmbossDialog.show(PaintDialog.activity, 1, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        PaintDialog.refresh(items);
                    }
                });
                break;
            case 3:
                // Index 1 makes ShadowDialog edit shadowRadius2; its own dismiss listener applies
                // the style before calling this one, so items redraws with the result.
                ShadowDialog.show(PaintDialog.activity, 1, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        PaintDialog.refresh(items);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
