package zendetia.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Thumbnails and colour helpers.
 */
public class ImageUtils {

	/** Interpolation for the quality levels 0, 1 and 2. */
	static final Object[] QUALITY = { RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR, RenderingHints.VALUE_INTERPOLATION_BICUBIC };

	/**
	 * Writes a w x h thumbnail of the image at src (a file path or a URL) to dest, in the format
	 * its extension names. With keepAspect the image is fitted inside w x h instead of stretched.
	 * quality 0 to 2 picks nearest, bilinear or bicubic scaling.
	 */
	public void createThumbnail(String src, String dest, int w, int h, boolean keepAspect, int quality) throws IOException {
		BufferedImage img = src.contains("://") ? ImageIO.read(new URL(src)) : ImageIO.read(new File(src));
		if (img == null)
			throw new IOException("Unreadable image: " + src);
		Object q = QUALITY[quality];
		write(keepAspect ? fit(img, w, h, dest, q) : scale(img, 0, 0, img.getWidth(), img.getHeight(), w, h, dest, q), dest);
	}

	/** src scaled to the largest size inside w x h that keeps its aspect. */
	static BufferedImage fit(BufferedImage src, int w, int h, String dest, Object interpolation) {
		int iw = src.getWidth(), ih = src.getHeight();
		double f = Math.min((double) w / iw, (double) h / ih);
		return scale(src, 0, 0, iw, ih, Math.max(1, (int) Math.round(iw * f)), Math.max(1, (int) Math.round(ih * f)), dest, interpolation);
	}

	/**
	 * Draws the part x, y, sw, sh of src into a new w x h image, opaque when dest is a JPEG or BMP
	 * (those formats hold no alpha).
	 */
	static BufferedImage scale(BufferedImage src, int x, int y, int sw, int sh, int w, int h, String dest, Object interpolation) {
		boolean opaque = dest.toLowerCase().matches(".*\\.(jpe?g|bmp)");
		BufferedImage out = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.drawImage(src, 0, 0, w, h, x, y, x + sw, y + sh, null);
		g.dispose();
		return out;
	}

	/**
	 * Writes img in the format dest's extension names, or as PNG when there is no writer for it
	 * (e.g. ".ico"); readers detect the format from the content. Missing folders are created.
	 */
	static void write(BufferedImage img, String dest) throws IOException {
		File f = new File(dest);
		f.getAbsoluteFile().getParentFile().mkdirs();
		if (!ImageIO.write(img, dest.substring(dest.lastIndexOf('.') + 1).toLowerCase(), f))
			ImageIO.write(img, "png", f);
	}

	/**
	 * Perceived brightness of a colour, 0 (black) to 255 (white).
	 */
	public static int getBrightness(Color c) {
		return (int) Math.sqrt(c.getRed() * c.getRed() * .241 + c.getGreen() * c.getGreen() * .691 + c.getBlue() * c.getBlue() * .068);
	}
}
