package custom.utils;

import com.dalvetec.design.Layer;

import java.util.List;

/**
 * The result of EPSUtils.load: the drawing already converted into design layers.
 */
public class EPS {
	
	public List<Layer> layers;
	
}
