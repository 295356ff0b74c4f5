/*
 * Reads layout data from a container that uses GridBagLayout, and returns null or 0 when the
 * container uses any other layout manager.
 */
package com.pelvivo.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;

public class Constraint {

	public static GridBagConstraints get(Container self,Component com) {
		LayoutManager lay = self.getLayout();
		if(lay instanceof GridBagLayout) {
			return ((GridBagLayout) lay).getConstraints(com);
		}
		return null;
	}

	public static int getLastGridY(Container self) {
		LayoutManager lay = self.getLayout();
		if(lay instanceof GridBagLayout) {
			// Index 1 holds the row heights, so length minus one is the last row index; for
			// example, three rows give 2.
			return ((GridBagLayout) lay).getLayoutDimensions()[1].length-1;
		}
		return 0;
	}

}
