/*
 * Specializes WacomSetup by returning a new DesignMainControls each time getMainControls is
 * called.
 */
package com.dalvetec.design.settings;

import com.dalvetec.design.DesignMainControls;
import com.dalvetec.infinitestudio.MainControls;
import com.dalvetec.infinitestudio.settings.WacomSetup;

public class DesignWacomSetup extends WacomSetup {
	@Override
	public MainControls getMainControls(){
		return new DesignMainControls();
	}
}
