/*
 * File chooser filter that shows directories, so the user can move through them, and files whose
 * names end in .dat in any letter case.
 */
package zendetia.gui.objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DatFilter extends FileFilter
{
    @Override
    public boolean accept(final File f)
    {
        if (!f.getName().toLowerCase().endsWith(".dat") && !f.isDirectory())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public String getDescription()
    {
        return "Dat file";
    }
}
