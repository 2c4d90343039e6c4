package zendetia.series.getglue;

import java.util.ArrayList;

/**
 * Outcome of a GetGlue check-in: whether it succeeded and the stickers it unlocked.
 */
public class CheckInResult
{
	private final boolean status;
	private final ArrayList<Sticker> stickers;

	public CheckInResult(boolean status, ArrayList<Sticker> stickers)
	{
		this.status = status;
		this.stickers = stickers;
	}

	public boolean isStatus()
	{
		return status;
	}

	public ArrayList<Sticker> getStickers()
	{
		return stickers;
	}
}
