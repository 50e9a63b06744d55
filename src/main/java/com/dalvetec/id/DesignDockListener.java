/*
 * Supplies Gallery as the root class for this dock listener.
 */
package com.dalvetec.id;

import com.dalvetec.infinitestudio.DockListener;

public class DesignDockListener extends DockListener {

	public Class getRootClass() {
		return Gallery.class;
	}

}
