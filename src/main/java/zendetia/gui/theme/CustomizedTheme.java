/*
 * Builds NimROD look-and-feel themes from a numeric id. getTheme starts from a fresh NimRODTheme
 * and, for each id, overwrites some of its colours and its menu and frame opacities; any setter a
 * case doesn't call keeps the theme's own default. Id -1 loads a custom.theme file from the
 * program folder. Id 0, and any failure of that load, use getDefaultTheme. Ids outside -1 to 16
 * return the new theme untouched. Callers such as ThemeSelector install the returned theme
 * themselves.
 */
package zendetia.gui.theme;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;

import java.awt.Color;
import java.io.File;

public class CustomizedTheme {

	/**
	 * Cases 2 to 9, 13 and 14 call only setPrimary, cases 10 to 12, 15 and 16 set primary1 to
	 * primary3 one by one, and case 1 does both.
	 */
	public static NimRODTheme getTheme(int id) {
		// This is the starting value for every case, so an id with no matching case, such as 17 or
		// -2, gets this theme back unchanged.
		NimRODTheme nt = new NimRODTheme();

		switch (id) {
		case -1:
			// The path is built by plain concatenation, so UI.programFolder must already end with
			// a separator for custom.theme to sit inside it. Unlike every other case, this one
			// also makes the loaded theme the look-and-feel's current theme before returning it.
			try {
				final File f = new File(UI.programFolder + "custom.theme");
				nt = new NimRODTheme(f.toString());
				new NimRODLookAndFeel();
				NimRODLookAndFeel.setCurrentTheme(nt);
			} catch (Exception ex) {
				// Any exception while reading or applying the file gives the same theme as id 0.
				nt = getDefaultTheme();
			}

			break;
		case 0:
			nt = getDefaultTheme();
			break;
		case 1:
			nt.setPrimary(new Color(212, 203, 233));
			nt.setPrimary1(new Color(212, 203, 233));
			nt.setPrimary3(new Color(203, 190, 168));
			nt.setPrimary2(new Color(222, 186, 122));
			nt.setSecondary1(new Color(180, 170, 160));
			nt.setBlack(new Color(0, 0, 0));
			// Color.brighter divides each channel by 0.7 and caps it at 255, so (180, 170, 160)
			// becomes (255, 242, 228). Cases 2 to 6 and 13 also derive their white with brighter,
			// while cases 7 to 9 give an explicit colour.
			nt.setWhite(new Color(180, 170, 160).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);

			break;

		case 2:
			nt.setPrimary(new Color(233, 123, 0));
			nt.setSecondary1(new Color(233, 123, 0));
			nt.setSecondary2(new Color(242, 178, 100));
			nt.setSecondary3(new Color(242, 178, 100));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(242, 178, 100).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;

		case 3:
			nt.setPrimary(new Color(99, 191, 229));
			nt.setSecondary1(new Color(99, 191, 229));
			nt.setSecondary2(new Color(171, 221, 241));
			nt.setSecondary3(new Color(171, 221, 241));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(171, 221, 241).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 4:
			nt.setPrimary(new Color(255, 60, 158));
			nt.setSecondary1(new Color(255, 60, 158));
			nt.setSecondary2(new Color(255, 150, 202));
			nt.setSecondary3(new Color(255, 150, 202));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(255, 150, 202).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 5:
			nt.setPrimary(new Color(53, 204, 137));
			nt.setSecondary1(new Color(53, 204, 137));
			nt.setSecondary2(new Color(152, 255, 152));
			nt.setSecondary3(new Color(152, 255, 152));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(152, 255, 152).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 6:
			nt.setPrimary(new Color(173, 173, 173));
			nt.setSecondary1(new Color(173, 173, 173));
			nt.setSecondary2(new Color(211, 211, 211));
			nt.setSecondary3(new Color(211, 211, 211));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(211, 211, 211).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 7:
			nt.setPrimary(new Color(218, 165, 32));
			nt.setSecondary1(new Color(218, 165, 32));
			nt.setSecondary2(new Color(255, 215, 0));
			nt.setSecondary3(new Color(255, 215, 0));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(245, 245, 131));
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 8:
			nt.setPrimary(new Color(33, 105, 165));
			nt.setSecondary1(new Color(33, 105, 165));
			nt.setSecondary2(new Color(126, 168, 202));
			nt.setSecondary3(new Color(126, 168, 202));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(180, 210, 218));
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 9:
			nt.setPrimary(new Color(255, 7, 7));
			nt.setSecondary2(new Color(255, 121, 121));
			nt.setSecondary1(new Color(255, 7, 7));
			nt.setSecondary3(new Color(255, 121, 121));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(249, 210, 210));
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;

		case 10:
			// These cases use the Color(int) constructor, which reads its argument as a packed
			// 0xRRGGBB value and makes an opaque colour, so each colour is written as a single
			// integer.
			nt.setPrimary1(new Color(34283));
			nt.setPrimary2(new Color(36853));
			nt.setPrimary3(new Color(39423));

			nt.setSecondary1(new Color(14474460));
			nt.setSecondary2(new Color(15132390));
			nt.setSecondary3(new Color(15790320));

			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(16448250));
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);

			break;
		case 11:
			nt.setPrimary1(new Color(5408235));
			nt.setPrimary2(new Color(6066165));
			nt.setPrimary3(new Color(6724095));

			nt.setSecondary1(new Color(1646119));
			nt.setSecondary2(new Color(2304049));
			nt.setSecondary3(new Color(2961979));

			// Cases 11, 14, 15 and 16 and getDefaultTheme give setBlack a value other than (0, 0,
			// 0); every other colour case uses pure black.
			nt.setBlack(new Color(16777215));
			nt.setWhite(new Color(96, 105, 120));

			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);

			break;
		case 12:
			nt.setPrimary1(new Color(15448064));
			nt.setPrimary2(new Color(16105984));
			nt.setPrimary3(new Color(16763904));

			nt.setSecondary1(new Color(10197092));
			nt.setSecondary2(new Color(10855022));
			nt.setSecondary3(new Color(11512952));

			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(13683606));
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 13:
			nt.setPrimary(new Color(140, 0, 249));
			nt.setSecondary2(new Color(218, 189, 246));
			nt.setSecondary1(new Color(140, 0, 249));
			nt.setSecondary3(new Color(218, 189, 246));
			nt.setBlack(new Color(0, 0, 0));
			nt.setWhite(new Color(249, 210, 210).brighter());
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 14:
			nt.setPrimary(new Color(11012365));
			nt.setSecondary2(new Color(8342605));
			nt.setSecondary1(new Color(60, 60, 60));
			nt.setSecondary3(new Color(0, 0, 0));
			nt.setBlack(new Color(16777215));
			nt.setWhite(new Color(40, 40, 40));
			nt.setMenuOpacity(195);
			nt.setFrameOpacity(180);
			break;
		case 15:
			nt.setPrimary1(new Color(12399650));
			nt.setPrimary2(new Color(13057580));
			nt.setPrimary3(new Color(13715510));

			nt.setSecondary1(new Color(11184810));
			nt.setSecondary2(new Color(11184810));
			nt.setSecondary3(new Color(15066597));

			nt.setBlack(new Color(1579032));
			nt.setWhite(new Color(16448250));
			// These opacities differ from the 195 menu and 180 frame pair that cases 1 to 14 all
			// use; case 16 and getDefaultTheme use 127 for both.
			nt.setMenuOpacity(153);
			nt.setFrameOpacity(158);
			break;

		case 16:
			nt.setPrimary1(new Color(16737792));
			nt.setPrimary2(new Color(16724736));
			nt.setPrimary3(new Color(16724736));

			nt.setSecondary1(new Color(0));
			nt.setSecondary2(new Color(11039053));
			nt.setSecondary3(new Color(1973790));

			nt.setBlack(new Color(16777215));
			nt.setWhite(new Color(4737096));
			nt.setMenuOpacity(127);
			nt.setFrameOpacity(127);

			break;

		// Also reached for any id below -1 or above 16.
		default:
			break;
		}

		return nt;
	}

	/**
	 * Builds a new theme on each call, so a caller can change the result without affecting any
	 * other theme. It sets all three primaries, all three secondaries, black, white and both
	 * opacities. It shares secondary1, secondary3 and the 127 opacities with case 16.
	 */
	public static NimRODTheme getDefaultTheme() {
		final NimRODTheme nt = new NimRODTheme();
		nt.setPrimary1(new Color(16763904));
		nt.setPrimary2(new Color(16711680));
		nt.setPrimary3(new Color(16711680));

		nt.setSecondary1(new Color(0));
		nt.setSecondary2(new Color(12632256));
		nt.setSecondary3(new Color(1973790));

		nt.setBlack(new Color(16777215));
		nt.setWhite(new Color(6974058));

		nt.setMenuOpacity(127);
		nt.setFrameOpacity(127);


		return nt;

	}
}
