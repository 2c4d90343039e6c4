package zendetia;

import zendetia.core.PrefManager;
import zendetia.core.StartupUtils;
import zendetia.core.UI;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary program folder with its own settings (a portable settings file in it), set in UI for
 * each test.
 */
public class ProgramFolder extends TemporaryFolder {

	@Override
	protected void before() throws Throwable {
		super.before();
		UI.programFolder = getRoot().getPath() + "/";
		StartupUtils.portable = true;
		UI.node = new PrefManager();
	}
}
