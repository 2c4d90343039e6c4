/*
 * Tests ImageResizeService and ImageUtils.createThumbnail on a generated 200 x 100 PNG with
 * coloured bands. The result sizes and the pixel colours near the edges show whether the image was
 * fitted, stretched or cropped. resize builds an ImageResizeRequest for 50 x 50, writes a JPEG
 * beside the source and reads it back.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageResizeServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 200 x 100 image: red left quarter, blue right quarter, green between. */
	File wide() throws Exception {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 200, 100);
		g.setColor(Color.RED);
		g.fillRect(0, 0, 50, 100);
		g.setColor(Color.BLUE);
		g.fillRect(150, 0, 50, 100);
		g.dispose();
		File f = tmp.newFile("wall.png");
		ImageIO.write(img, "png", f);
		return f;
	}

	BufferedImage resize(File src, boolean aspect, boolean crop, ImageResizeAction action) throws Exception {
		ImageResizeRequest r = new ImageResizeRequest();
		r.setSourceFilePath(src.getPath());
		// Every call writes the same wall.jpg, overwriting the previous result.
		r.setDestinationFilePath(src.getPath().replace(".png", ".jpg"));
		r.setTargetWidth(50);
		r.setTargetHeight(50);
		r.setMaintainAspect(aspect);
		r.setCropToAspect(crop);
		r.setResizeAction(action);
		new ImageResizeService().resize(r);
		return ImageIO.read(new File(src.getPath().replace(".png", ".jpg")));
	}

	@Test
	public void resizeFitsStretchesOrCropsToTheTarget() throws Exception {
		File src = wide();
		// Keeping aspect scales by 50/200 = 0.25, so 200 x 100 becomes 50 x 25.
		BufferedImage fit = resize(src, true, false, ImageResizeAction.ALWAYS);
		assertEquals(50, fit.getWidth());
		assertEquals(25, fit.getHeight());
		BufferedImage stretched = resize(src, false, false, ImageResizeAction.ALWAYS);
		assertEquals(50, stretched.getHeight());
		// Stretched to 50 wide, the red band covers x 0 to 12, so x = 2 is red. Colours are
		// checked against a threshold because JPEG does not keep them exactly.
		assertTrue(new Color(stretched.getRGB(2, 25)).getRed() > 200);
		// Cropped: the 100 x 100 centre is kept, so no red or blue is left at the edges.
		BufferedImage cropped = resize(src, true, true, ImageResizeAction.ALWAYS);
		assertEquals(50, cropped.getWidth());
		assertEquals(50, cropped.getHeight());
		// x = 1 and x = 48 sit next to both edges, where the fit and stretch results would show
		// red or blue.
		assertTrue(new Color(cropped.getRGB(1, 25)).getGreen() > 200);
		assertTrue(new Color(cropped.getRGB(48, 25)).getGreen() > 200);
		// With IF_SMALLER this larger source is not resized and keeps its height of 100.
		assertEquals(100, resize(src, true, false, ImageResizeAction.IF_SMALLER).getHeight());
	}

	@Test
	public void thumbnailKeepsAspectOnlyWhenAsked() throws Exception {
		File src = wide();
		// The icon folder may not exist yet (a folder icon chosen before any download).
		String dest = tmp.getRoot() + "/MoviesIcons/icon.png";
		// With aspect kept, a 60 x 50 box for a 2:1 image gives 60 x 30.
		new ImageUtils().createThumbnail(src.getPath(), dest, 60, 50, true, 2);
		BufferedImage t = ImageIO.read(new File(dest));
		assertEquals(60, t.getWidth());
		assertEquals(30, t.getHeight());
		new ImageUtils().createThumbnail("file://" + src.getPath(), dest, 50, 73, false, 0);
		assertEquals(73, ImageIO.read(new File(dest)).getHeight());
	}
}
