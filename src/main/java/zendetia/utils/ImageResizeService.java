package zendetia.utils;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Resizes an image file as an ImageResizeRequest says and writes the result.
 */
public class ImageResizeService {

	static final Object BICUBIC = RenderingHints.VALUE_INTERPOLATION_BICUBIC;

	/**
	 * Reads the source, scales it (stretched, fitted inside the target, or filled and cropped
	 * around the centre) and writes the destination in the format its extension names. Source and
	 * destination may be the same file. NEVER, or IF_LARGER/IF_SMALLER when the image is not
	 * larger/smaller than the target, copies the image unchanged.
	 * @throws ImageResizeException when the source cannot be read or the result not written
	 */
	public void resize(ImageResizeRequest r) {
		try {
			BufferedImage src = ImageIO.read(new File(r.sourceFilePath));
			if (src == null)
				throw new ImageResizeException("Unreadable image: " + r.sourceFilePath);
			int w = src.getWidth(), h = src.getHeight();
			boolean larger = w > r.targetWidth || h > r.targetHeight;
			boolean resize = r.resizeAction == ImageResizeAction.ALWAYS
					|| (r.resizeAction == ImageResizeAction.IF_LARGER && larger)
					|| (r.resizeAction == ImageResizeAction.IF_SMALLER && !larger);
			BufferedImage out = src;
			if (resize && !r.maintainAspect) {
				out = ImageUtils.scale(src, 0, 0, w, h, r.targetWidth, r.targetHeight, r.destinationFilePath, BICUBIC);
			} else if (resize && r.cropToAspect) {
				// Scaled to cover the target; the centre part of the target's size is kept.
				double f = Math.max((double) r.targetWidth / w, (double) r.targetHeight / h);
				int cw = (int) Math.round(r.targetWidth / f), ch = (int) Math.round(r.targetHeight / f);
				out = ImageUtils.scale(src, (w - cw) / 2, (h - ch) / 2, cw, ch, r.targetWidth, r.targetHeight, r.destinationFilePath, BICUBIC);
			} else if (resize) {
				out = ImageUtils.fit(src, r.targetWidth, r.targetHeight, r.destinationFilePath, BICUBIC);
			}
			ImageUtils.write(out, r.destinationFilePath);
		} catch (ImageResizeException e) {
			throw e;
		} catch (Exception e) {
			throw new ImageResizeException(e.getMessage());
		}
	}
}
