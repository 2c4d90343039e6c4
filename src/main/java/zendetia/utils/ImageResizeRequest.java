package zendetia.utils;

/**
 * What ImageResizeService should do: source and destination files, target size and how to fit
 * the image to it.
 */
public class ImageResizeRequest {

	String sourceFilePath;
	String destinationFilePath;
	int targetWidth;
	int targetHeight;
	boolean maintainAspect = true;
	boolean cropToAspect = false;
	ImageResizeAction resizeAction = ImageResizeAction.ALWAYS;

	public void setSourceFilePath(String sourceFilePath) {
		this.sourceFilePath = sourceFilePath;
	}

	public void setDestinationFilePath(String destinationFilePath) {
		this.destinationFilePath = destinationFilePath;
	}

	public void setTargetWidth(int targetWidth) {
		this.targetWidth = targetWidth;
	}

	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	/** Keep the width to height ratio of the source. */
	public void setMaintainAspect(boolean maintainAspect) {
		this.maintainAspect = maintainAspect;
	}

	/** With the aspect kept: fill the whole target and cut what overflows, rather than fit inside it. */
	public void setCropToAspect(boolean cropToAspect) {
		this.cropToAspect = cropToAspect;
	}

	public void setResizeAction(ImageResizeAction resizeAction) {
		this.resizeAction = resizeAction;
	}
}
