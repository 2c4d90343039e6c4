// Stand-in for com.ucware.icontools.IconTools (not served by any Maven registry): reads the
// images of an .ico file through image4j's ICODecoder.
package com.ucware.icontools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.sf.image4j.codec.ico.ICODecoder;

public class IconTools {

	/** Every image of the .ico file, in file order. */
	public static Icon[] readIcons(File f) throws IOException {
		List<BufferedImage> images = ICODecoder.read(f);
		Icon[] icons = new Icon[images.size()];
		for (int i = 0; i < icons.length; i++)
			icons[i] = new ImageIcon(images.get(i));
		return icons;
	}
}
