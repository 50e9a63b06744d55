/*
 * Click handler that opens one gallery project when its view is tapped; the fragment reference is
 * stored but only the project is used.
 */
package com.dalvetec.id;

import android.view.View;

class ProjectClickListener implements View.OnClickListener {
    final Gallery.ProjectFragment projectFragment;
    private final Gallery.Project project;

    ProjectClickListener(Gallery.ProjectFragment projectFragment, Gallery.Project project){
        this.projectFragment = projectFragment;
        this.project = project;
    }

    @Override
    public void onClick(View v){
        project.open();
    }
}
