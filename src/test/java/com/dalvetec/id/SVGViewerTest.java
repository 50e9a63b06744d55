package com.dalvetec.id;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGViewerTest {

	static final String SVG_TEXT = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"50\">"
			+ "<rect x=\"10\" y=\"10\" width=\"30\" height=\"20\" fill=\"#ff0000\"/></svg>";
}
